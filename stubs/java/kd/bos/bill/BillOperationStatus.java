// Stand-in for the host platform's BillOperationStatus: the status a bill opens in.
package kd.bos.bill;

public enum BillOperationStatus {
  ADDNEW, EDIT, VIEW
}
