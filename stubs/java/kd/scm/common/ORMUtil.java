// Replacement of the supply-chain common library's ORMUtil: record look-ups on the DataStore.
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {

  /** The first record whose properties equal all the given values, or null. */
  public static DynamicObject queryOneByPro(String entity, String select,
      Map<String, Object> equalities) {
    List<QFilter> filters = new ArrayList<>();
    equalities.forEach((k, v) -> filters.add(new QFilter(k, "=", v)));
    DynamicObject[] records =
        BusinessDataServiceHelper.load(entity, select, filters.toArray(new QFilter[0]));
    return records.length == 0 ? null : records[0];
  }
}
