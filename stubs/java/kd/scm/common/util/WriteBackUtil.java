// Replacement of the supply-chain common library's WriteBackUtil: writes rejected quantities back.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class WriteBackUtil {

  /**
   * For each key of rejDataMap (a shipment line id, else an order line id): with op "add" the
   * shipment line's rejectqty grows by rejectqty_rej and takes the reason and bill number; the
   * order line of poentryid_rej gets the same rejectqty change.
   */
  public static void partRejWriteBack(List<Object> poEntryIds, List<Object> saloutIds,
      Map<String, HashMap<String, Object>> rejDataMap, Object unused, String op) {
    if (!"add".equals(op)) {
      return;
    }
    rejDataMap.forEach((key, rej) -> {
      BigDecimal qty = CommonUtil.getBigDecimalPro(rej.get("rejectqty_rej"));
      List<DynamicObject[]> lines = DynamicObjectUtil.findLines("pur_saloutstock", "id", key);
      if (lines.isEmpty()) {
        lines = DynamicObjectUtil.findLines("pur_saloutstock", "poentryid", key);
      }
      DynamicObject line = lines.get(0)[1];
      DynamicObjectUtil.add(line, "rejectqty", qty);
      DynamicObjectUtil.put(line, "rejectreason", rej.get("rejectreason_rej"));
      DynamicObjectUtil.put(line, "rejectbillno", rej.get("inbillno_rej"));
      for (DynamicObject[] order :
          DynamicObjectUtil.findLines("pur_order", "id", rej.get("poentryid_rej"))) {
        DynamicObjectUtil.add(order[1], "rejectqty", qty);
      }
    });
  }
}
