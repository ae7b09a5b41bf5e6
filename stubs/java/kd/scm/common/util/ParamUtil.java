// Replacement of the supply-chain common library's ParamUtil: application parameters (scm_param records).
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class ParamUtil {

  /** The value of the parameter that has no org, or null. */
  public static String getParam(String appId, String key) {
    return find(appId, key, null);
  }

  /** Org id -> the value of that org's parameter, else the one without org. */
  public static Map<String, String> getParam(String appId, String key, Set<String> orgIds) {
    Map<String, String> values = new HashMap<>();
    for (String orgId : orgIds) {
      String value = find(appId, key, orgId);
      values.put(orgId, value != null ? value : getParam(appId, key));
    }
    return values;
  }

  private static String find(String appId, String key, String orgId) {
    for (DynamicObject param : DataStore.records("scm_param")) {
      long org = DynamicObjectUtil.getDynamicObjectPk(param, "org");
      if (appId.equals(param.getString("appid")) && key.equals(param.getString("key"))
          && (orgId == null ? org == 0L : orgId.equals(String.valueOf(org)))) {
        return param.getString("value");
      }
    }
    return null;
  }
}
