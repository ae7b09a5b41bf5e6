package kd.scm.pur.formplugin.batchreceive;

import java.util.HashMap;
import java.util.Map;

/**
 * Standard XH transfer property: detail fields -> entry fields of the platform's stock bills.
 */
public class BatchReceiveGetXHTransferProperty implements IBatchReceiveGetXHTransferProperty {

  @Override
  public void getTransferProperty(PurBatchReceiveContext context) {
    Map<String, String> propertyMap = new HashMap<>();
    propertyMap.put("material", "material");
    propertyMap.put("unit", "unit");
    propertyMap.put("warehouse", "warehouse");
    propertyMap.put("location", "location");
    propertyMap.put("lot", "lotnumber");
    context.setTransferPropertyMap(propertyMap);
  }
}
