// Stand-in for the host platform's ListShowParameter: opens a list of an entity's records.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {

  private String billFormId;
  private final ListFilterParameter listFilterParameter = new ListFilterParameter();

  public ListShowParameter() {
    setFormId("bos_list");
  }

  public String getBillFormId() {
    return billFormId;
  }

  public void setBillFormId(String billFormId) {
    this.billFormId = billFormId;
  }

  public ListFilterParameter getListFilterParameter() {
    return listFilterParameter;
  }

  @Override
  public String toString() {
    return super.toString() + " list=" + billFormId + " filters="
        + listFilterParameter.getQFilters();
  }

  public static class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
      return qFilters;
    }
  }
}
