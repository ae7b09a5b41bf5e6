package kd.scm.pur.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * Receipt helpers of the purchasing application.
 */
public class ReceiptUtil {

  /**
   * The rows that can still be pushed, in order: a received quantity above 0 and an entry id.
   */
  public static List<DynamicObject> getAvailableData(List<DynamicObject> rows, String suffix) {
    List<DynamicObject> available = new ArrayList<>();
    for (DynamicObject row : rows) {
      // A row is kept only if its received quantity is strictly above zero and its entry id is not
      // empty. Input order is kept.
      if (row.getBigDecimal("receiveqty" + suffix).compareTo(BigDecimal.ZERO) > 0
          && StringUtils.isNotEmpty(row.getString("entryid" + suffix))) {
        available.add(row);
      }
    }
    return available;
  }
}
