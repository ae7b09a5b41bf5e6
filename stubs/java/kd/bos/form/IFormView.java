// Stand-in for the host platform's IFormView: an open form as its plug-in sees it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

  <T extends Control> T getControl(String key);

  IDataModel getModel();

  IPageCache getPageCache();

  String getPageId();

  FormShowParameter getFormShowParameter();

  void showForm(FormShowParameter parameter);

  void showMessage(String message);

  void showMessage(String message, String detail, MessageTypes type);

  void showTipNotification(String message);

  void showSuccessNotification(String message);

  void setVisible(Boolean visible, String... keys);

  void setEnable(Boolean enable, String... keys);

  /** Enables or disables fields of one grid row. */
  void setEnable(Boolean enable, int row, String... keys);

  void updateView();

  void updateView(String key);
}
