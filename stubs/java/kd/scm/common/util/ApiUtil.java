// Replacement of the supply-chain common library's ApiUtil: the external ERP's receiving service.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.standin.DataStore;

public class ApiUtil {

  public static String purSaloutToRec(Map<String, Object> param) {
    return purSaloutTo(param, "sumreceiptqty", "REC-");
  }

  public static String purSaloutToInware(Map<String, Object> param) {
    return purSaloutTo(param, "suminstockqty", "IN-");
  }

  /**
   * One target bill per group of lines in param.data; each line within what its shipment line
   * still has is received. Returns {srcEntryId: {billnumber, billtype, billstatus, error}} as JSON.
   */
  @SuppressWarnings("unchecked")
  private static String purSaloutTo(Map<String, Object> param, String sumField, String prefix) {
    Map<String, Object> data = (Map<String, Object>) param.get("data");
    Map<String, Object> statusByOrg = (Map<String, Object>) data.get("billstatus1");
    Map<String, Object> result = new LinkedHashMap<>();
    for (Object group : data.values()) {
      if (!(group instanceof List)) {
        continue;
      }
      String billNumber = prefix + DataStore.newId();
      for (Map<String, Object> line : (List<Map<String, Object>>) group) {
        DynamicObject[] found =
            DynamicObjectUtil.findLines("pur_saloutstock", "id", line.get("srcEntryId")).get(0);
        BigDecimal qty = CommonUtil.getBigDecimalPro(line.get("qty"));
        BigDecimal rest = DynamicObjectUtil.restQty(found[1]);
        String error = "";
        if (qty.signum() <= 0) {
          error = MessageFormat.format("Shipment {0}: the quantity must be above 0",
              found[0].getString("billno"));
        } else if (qty.compareTo(rest) > 0) {
          error = MessageFormat.format("Shipment {0}: only {1} left to receive",
              found[0].getString("billno"), rest.toPlainString());
        } else {
          DynamicObjectUtil.add(found[1], sumField, qty);
        }
        Object status = statusByOrg == null ? null
            : statusByOrg.get(found[0].getString("org.number"));
        if (status == null) {
          status = data.get("billstatus") != null ? data.get("billstatus") : "A";
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("billnumber", billNumber);
        answer.put("billtype", param.get("action"));
        answer.put("billstatus", status);
        answer.put("error", error);
        result.put(String.valueOf(line.get("srcEntryId")), answer);
      }
    }
    return SerializationUtils.toJsonString(result);
  }

  /** JSON list of the scm_botprule records from data.srctype to data.targetBillType. */
  @SuppressWarnings("unchecked")
  public static String botpQuery(Map<String, Object> param) {
    Map<String, Object> data = (Map<String, Object>) param.get("data");
    List<Map<String, Object>> rules = new ArrayList<>();
    for (DynamicObject rule : DataStore.records("scm_botprule")) {
      if (String.valueOf(data.get("srctype")).equals(rule.getString("srctype"))
          && String.valueOf(data.get("targetBillType")).equals(rule.getString("targettype"))) {
        rules.add(DynamicObjectUtil.object2MapByQuery(rule));
      }
    }
    if (rules.isEmpty()) {
      Map<String, Object> error = new HashMap<>();
      error.put("error", MessageFormat.format("no conversion rule from {0} to {1}",
          data.get("srctype"), data.get("targetBillType")));
      rules.add(error);
    }
    return SerializationUtils.toJsonString(rules);
  }
}
