// Replacement of the supply-chain common library's ScmcUtil: pushes lines into platform stock bills.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.util.StringUtils;

public class ScmcUtil {

  /**
   * One im_purreceivebill / im_purinbill per shipment (billid1) of the detail rows, an entry
   * billentry line per row; the shipment lines' received or stocked quantity grows.
   */
  public static Map<String, Object> toImPurInBill(String sourceEntity, String targetEntity,
      String botpData, List<DynamicObject> rows, Map<String, String> transferPropertyMap,
      Map<String, String> batchExtEntryPro) {
    Map<String, Object> result = new HashMap<>();
    for (DynamicObject row : rows) {
      if (StringUtils.isBlank(row.getString("poentryid1"))) {
        result.put("succed", false);
        result.put("message", "Shipment " + row.getString("billno1")
            + ": a line has no purchase order line.");
        return result;
      }
    }
    boolean isReceipt = "im_purreceivebill".equals(targetEntity);
    Map<String, DynamicObject> bills = new LinkedHashMap<>();
    for (DynamicObject row : rows) {
      DynamicObject bill = bills.get(row.getString("billid1"));
      if (bill == null) {
        bill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        long id = DataStore.newId();
        DynamicObjectUtil.put(bill, "id", id);
        DynamicObjectUtil.put(bill, "billno", (isReceipt ? "PRB" : "PIB") + id);
        DynamicObjectUtil.put(bill, "billstatus", "A");
        DynamicObjectUtil.put(bill, "org", row.get("org1"));
        DynamicObjectUtil.put(bill, "supplier", row.get("supplier1"));
        DynamicObjectUtil.newEntry(bill, "billentry");
        bills.put(row.getString("billid1"), bill);
      }
      DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
      DynamicObject line = new DynamicObject(entry.getDynamicObjectType());
      DynamicObjectUtil.put(line, "mainbillentryid", row.get("poentryid1"));
      DynamicObjectUtil.put(line, "mainbillid", row.get("pobillid1"));
      DynamicObjectUtil.put(line, "srcsysbillentryid", row.get("entryid1"));
      DynamicObjectUtil.put(line, "qty", row.getBigDecimal("receiveqty1"));
      Map<String, String> fields = new HashMap<>(transferPropertyMap);
      fields.putAll(batchExtEntryPro);
      fields.forEach((key, field) -> DynamicObjectUtil.put(line, field, row.get(key + "1")));
      entry.add(line);
      DynamicObject salout =
          DynamicObjectUtil.findLines("pur_saloutstock", "id", row.get("entryid1")).get(0)[1];
      DynamicObjectUtil.add(salout, isReceipt ? "sumreceiptqty" : "suminstockqty",
          row.getBigDecimal("receiveqty1"));
    }
    SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
    List<Object> ids = new ArrayList<>();
    bills.values().forEach(bill -> ids.add(bill.getPkValue()));
    result.put("succed", true);
    result.put("data", ids);
    return result;
  }
}
