// Replacement of the supply-chain common library's CommonUtil: number and array conversions.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.List;

public class CommonUtil {

  /** null is 0; numbers and numeric strings as BigDecimal. */
  public static BigDecimal getBigDecimalPro(Object value) {
    if (value == null) {
      return BigDecimal.ZERO;
    }
    return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
  }

  public static int[] list2Array(List<Integer> list) {
    return list.stream().mapToInt(Integer::intValue).toArray();
  }
}
