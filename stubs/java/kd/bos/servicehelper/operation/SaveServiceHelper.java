// Stand-in for the host platform's SaveServiceHelper: keeps records in the DataStore.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class SaveServiceHelper {

  /** Gives new records and entry rows ids from the DataStore and keeps them. */
  public static Object[] save(DynamicObject[] records) {
    for (DynamicObject record : records) {
      DataStore.save(record);
    }
    return records;
  }
}
