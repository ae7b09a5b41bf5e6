// Replacement of the supply-chain common library's MalNewOrderUtils: the goods business type.
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;

public class MalNewOrderUtils {

  /** Whether the business type's number is GOODS. */
  public static boolean checkIsGoodsBizType(DynamicObject bizType) {
    return bizType != null && "GOODS".equals(bizType.getString("number"));
  }
}
