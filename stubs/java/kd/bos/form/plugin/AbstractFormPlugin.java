// Stand-in for the host platform's AbstractFormPlugin: base of form plug-ins and their events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractFormPlugin {

  private IFormView view;

  public void setView(IFormView view) {
    this.view = view;
  }

  public IFormView getView() {
    return view;
  }

  public IDataModel getModel() {
    return view.getModel();
  }

  public IPageCache getPageCache() {
    return view.getPageCache();
  }

  public <T extends Control> T getControl(String key) {
    return view.getControl(key);
  }

  /** The stand-in's toolbar tells the form's plug-in of every item click. */
  public void addItemClickListeners(String... toolbarKeys) {
  }

  /**
   * This stub has only these hooks, and FormView calls only these; the platform's plug-in base
   * also has others, such as afterDoOperation.
   */
  public void initialize() {
  }

  public void registerListener(EventObject e) {
  }

  public void afterCreateNewData(EventObject e) {
  }

  public void afterBindData(EventObject e) {
  }

  public void beforeItemClick(BeforeItemClickEvent evt) {
  }

  public void itemClick(ItemClickEvent evt) {
  }

  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
  }

  public void closedCallBack(ClosedCallBackEvent evt) {
  }

  public void propertyChanged(PropertyChangedArgs e) {
  }

  public void beforeClosed(BeforeClosedEvent e) {
  }
}
