// Stand-in for the host platform's BusinessDataServiceHelper: loads records from the DataStore.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class BusinessDataServiceHelper {

  /** Copies of the records meeting every filter; the select list is accepted, whole records come back. */
  public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
    List<DynamicObject> result = new ArrayList<>();
    for (DynamicObject record : DataStore.records(entity)) {
      if (QueryServiceHelper.meets(record, filters)) {
        result.add(DataStore.copy(record));
      }
    }
    return result.toArray(new DynamicObject[0]);
  }

  public static DynamicObject newDynamicObject(String entity) {
    return new DynamicObject(DataStore.type(entity));
  }
}
