package kd.scm.pur.formplugin.batchreceive;

import java.util.HashMap;
import java.util.Map;

/**
 * Standard transfer property for the external ERP: the base data fields go under their own names.
 */
public class BatchReceiveGetEASTransferProperty implements IBatchReceiveGetEASTransferProperty {

  @Override
  public void getTransferProperty(PurBatchReceiveContext context) {
    // Key is the detail field without suffix, value the target field. A fresh map replaces the
    // context's.
    Map<String, String> propertyMap = new HashMap<>();
    propertyMap.put("material", "material");
    propertyMap.put("unit", "unit");
    propertyMap.put("warehouse", "warehouse");
    propertyMap.put("location", "location");
    context.setTransferPropertyMap(propertyMap);
  }
}
