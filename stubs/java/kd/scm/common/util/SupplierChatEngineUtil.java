// Stand-in for the chat service behind the supply-chain common library's SupplierChatEngineUtil.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SupplierChatEngineUtil {

  /** {succed: "true", data: the supplier's number as chat id}, or {succed: "false", message}. */
  public static Map<String, Object> createSupplierChat(DynamicObject supplier) {
    Map<String, Object> result = new HashMap<>();
    if (supplier == null) {
      result.put("succed", "false");
      result.put("message", "No supplier to chat with.");
    } else {
      result.put("succed", "true");
      result.put("data", supplier.getString("number"));
    }
    return result;
  }
}
