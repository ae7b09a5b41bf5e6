// Replacement of the supply-chain common library's MalOrderUtil: pushes order lines into audited receipts.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;

public class MalOrderUtil {

  /**
   * One target bill per source order, an entryKey line per entry id with the quantity of
   * customParams.realNum (JSON line id -> quantity); a botp_tracker record per bill. Returns the
   * new bills, or an empty list when a line is not found.
   */
  @SuppressWarnings("unchecked")
  public static List<DynamicObject> doAutoPushAndAudit(String srcEntity, String targetEntity,
      String entryKey, List<Object> entryIds, String select, boolean audit,
      Map<String, String> customParams) {
    Map<String, Object> realNum = JacksonJsonUtil.fromJson(customParams.get("realNum"), Map.class);
    List<DynamicObject[]> lines = new ArrayList<>();
    for (Object entryId : entryIds) {
      List<DynamicObject[]> found = DynamicObjectUtil.findLines(srcEntity, "id", entryId);
      if (found.isEmpty()) {
        return new ArrayList<>();
      }
      lines.add(found.get(0));
    }
    Map<DynamicObject, DynamicObject> targets = new LinkedHashMap<>();
    for (DynamicObject[] line : lines) {
      DynamicObject bill = targets.get(line[0]);
      if (bill == null) {
        bill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        long id = DataStore.newId();
        DynamicObjectUtil.put(bill, "id", id);
        DynamicObjectUtil.put(bill, "billno", "PR" + id);
        DynamicObjectUtil.put(bill, "billstatus", audit ? "C" : "A");
        DynamicObjectUtil.put(bill, "createtime", TimeServiceHelper.now());
        DynamicObjectUtil.newEntry(bill, entryKey);
        targets.put(line[0], bill);
      }
      BigDecimal qty = CommonUtil.getBigDecimalPro(realNum.get(line[1].getString("id")));
      DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
      DynamicObject row = new DynamicObject(entry.getDynamicObjectType());
      DynamicObjectUtil.put(row, "poentryid", line[1].getPkValue());
      DynamicObjectUtil.put(row, "material", line[1].get("material"));
      DynamicObjectUtil.put(row, "unit", line[1].get("unit"));
      DynamicObjectUtil.put(row, "qty", qty);
      entry.add(row);
      for (DynamicObject[] salout :
          DynamicObjectUtil.findLines("pur_saloutstock", "poentryid", line[1].getPkValue())) {
        if (DynamicObjectUtil.restQty(salout[1]).compareTo(qty) >= 0) {
          DynamicObjectUtil.add(salout[1], "sumreceiptqty", qty);
          break;
        }
      }
    }
    List<DynamicObject> records = new ArrayList<>(targets.values());
    targets.forEach((order, bill) -> {
      DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("botp_tracker");
      DynamicObjectUtil.put(tracker, "srcentity", srcEntity);
      DynamicObjectUtil.put(tracker, "srcbillid", order.getPkValue());
      DynamicObjectUtil.put(tracker, "targetentity", targetEntity);
      DynamicObjectUtil.put(tracker, "targetbillid", bill.getPkValue());
      records.add(tracker);
    });
    SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    return new ArrayList<>(targets.values());
  }
}
