// Stand-in for the host platform's chat client plug-in: opens the chat form with the given data.
package kd.bos.form.plugin;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {

  public void yzjInterface(String method, Map<String, Object> data) {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId("yzj_chat");
    parameter.setCustomParams(data);
    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    getView().showForm(parameter);
  }
}
