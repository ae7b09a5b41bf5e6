// Replacement of the supply-chain common library's MaterialUtil: material inventory settings per org.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialUtil {

  /** Material id (Long) -> its bd_materialinventoryinfo record for that org. */
  public static Map<Object, DynamicObject> getMaterialInventoryinfo(Set<Long> materialIds,
      long orgId, String select) {
    QFilter filter = new QFilter("materialid", "in", materialIds)
        .and(new QFilter("createorg", "=", orgId));
    Map<Object, DynamicObject> infos = new HashMap<>();
    for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialinventoryinfo", select,
        new QFilter[] {filter})) {
      infos.put(DynamicObjectUtil.getDynamicObjectPk(info, "materialid"), info);
    }
    return infos;
  }
}
