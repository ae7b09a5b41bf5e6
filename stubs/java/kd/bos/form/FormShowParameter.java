// Stand-in for the host platform's FormShowParameter: what a form is opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

  private String formId;
  private Map<String, Object> customParams = new HashMap<>();
  private final OpenStyle openStyle = new OpenStyle();
  private CloseCallBack closeCallBack;
  private OperationStatus status = OperationStatus.ADDNEW;

  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public Map<String, Object> getCustomParams() {
    return customParams;
  }

  public void setCustomParams(Map<String, Object> customParams) {
    this.customParams = customParams;
  }

  public void setCustomParam(String key, Object value) {
    customParams.put(key, value);
  }

  public OpenStyle getOpenStyle() {
    return openStyle;
  }

  public CloseCallBack getCloseCallBack() {
    return closeCallBack;
  }

  public void setCloseCallBack(CloseCallBack closeCallBack) {
    this.closeCallBack = closeCallBack;
  }

  public FormShowParameter getShowParameter() {
    return this;
  }

  public OperationStatus getStatus() {
    return status;
  }

  public void setStatus(OperationStatus status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return formId + " " + openStyle.getShowType() + " " + customParams;
  }

  public static class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
      return showType;
    }

    public void setShowType(ShowType showType) {
      this.showType = showType;
    }
  }
}
