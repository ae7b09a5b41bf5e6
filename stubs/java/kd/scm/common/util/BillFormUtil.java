// Replacement of the supply-chain common library's BillFormUtil: builds the parameters to open a form.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class BillFormUtil {

  public static FormShowParameter assembleShowDynamicFormParam(String formId,
      Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
    FormShowParameter parameter = new FormShowParameter();
    return fill(parameter, formId, params, closeCallBack, showType);
  }

  public static BillShowParameter assembleShowBillFormParam(String entity, ShowType showType,
      OperationStatus status, Long pk, Map<String, Object> params, CloseCallBack closeCallBack) {
    BillShowParameter parameter = new BillShowParameter();
    parameter.setStatus(status);
    parameter.setPkId(pk);
    return fill(parameter, entity, params, closeCallBack, showType);
  }

  private static <T extends FormShowParameter> T fill(T parameter, String formId,
      Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
    parameter.setFormId(formId);
    parameter.setCustomParams(params);
    parameter.setCloseCallBack(closeCallBack);
    parameter.getOpenStyle().setShowType(showType);
    return parameter;
  }
}
