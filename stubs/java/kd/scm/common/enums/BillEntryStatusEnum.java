// Replacement of the supply-chain common library's BillEntryStatusEnum: the status of a bill line.
package kd.scm.common.enums;

public enum BillEntryStatusEnum {
  CLOSED("B");

  private final String val;

  BillEntryStatusEnum(String val) {
    this.val = val;
  }

  public String getVal() {
    return val;
  }
}
