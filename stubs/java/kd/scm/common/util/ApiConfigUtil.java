// Replacement of the supply-chain common library's ApiConfigUtil: the ERP connection, from -Dscm.erp.
package kd.scm.common.util;

public class ApiConfigUtil {

  public static boolean hasCQScmConfig() {
    return is("CQ");
  }

  public static boolean hasEASScmConfig() {
    return is("EAS");
  }

  public static boolean hasXKScmConfig() {
    return is("XK");
  }

  private static boolean is(String erp) {
    return erp.equalsIgnoreCase(System.getProperty("scm.erp"));
  }
}
