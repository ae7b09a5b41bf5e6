package kd.scm.pur.business;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * Extension fields of the batch receipt that are carried into the stock bills.
 */
public class PurBatchStockHelper {

  /**
   * Detail-grid fields carry this suffix, so a properties key such as "lot" is read from the row
   * as "lot1".
   */
  private static final String SUFFIX_DETAIL = "1";

  /**
   * Detail field key without suffix -> stock bill field, from batchextentrypro.properties.
   */
  public static Map<String, String> assembleBatchExtEntryPro() {
    Properties properties = new Properties();
    try (InputStream in =
        PurBatchStockHelper.class.getResourceAsStream("/batchextentrypro.properties")) {
      properties.load(in);
    } catch (IOException e) {
      // Rethrown unchecked so callers need no throws clause.
      throw new UncheckedIOException(e);
    }
    Map<String, String> pro = new HashMap<>();
    // Only keys and values found in the resource go into the map.
    for (String key : properties.stringPropertyNames()) {
      pro.put(key, properties.getProperty(key));
    }
    return pro;
  }

  /**
   * Stock bill field -> the detail row's value (base data as its number, null as "").
   */
  public static Map<String, Object> assembleExtStockData(DynamicObject row,
      Map<String, String> pro) {
    Map<String, Object> data = new HashMap<>();
    for (Map.Entry<String, String> entry : pro.entrySet()) {
      // Every key in the mapping must exist on the row with the suffix added; for example, key
      // "lot" reads field "lot1".
      Object val = row.get(entry.getKey() + SUFFIX_DETAIL);
      if (val == null) {
        val = "";
      } else if (val instanceof DynamicObject) {
        // Base data is passed on as its number, not as the object.
        val = DynamicObjectUtil.getBDNumberOfValue((DynamicObject) val);
      }
      data.put(entry.getValue(), val);
    }
    return data;
  }
}
