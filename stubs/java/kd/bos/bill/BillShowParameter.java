// Stand-in for the host platform's BillShowParameter: opens one bill.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

  private BillOperationStatus billStatus;
  private Object pkId;

  public BillOperationStatus getBillStatus() {
    return billStatus;
  }

  public void setBillStatus(BillOperationStatus billStatus) {
    this.billStatus = billStatus;
  }

  public Object getPkId() {
    return pkId;
  }

  public void setPkId(Object pkId) {
    this.pkId = pkId;
  }

  @Override
  public String toString() {
    return super.toString() + " pk=" + pkId + " status="
        + (billStatus != null ? billStatus : getStatus());
  }
}
