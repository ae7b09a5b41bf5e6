package kd.scm.pur.formplugin.batchreceive;

import kd.scm.common.util.DynamicObjectUtil;

/**
 * Standard selector: the header fields and the materialentry fields of the context's entity.
 */
public class BatchReceiveGetSelector implements IBatchReceiveGetSelector {

  @Override
  public void getSelector(PurBatchReceiveContext context) {
    String entityKey = context.getEnttityKey();
    // Header fields come first, then the materialentry fields are appended. The filter step tells
    // them apart by the ".".
    String selectFields = DynamicObjectUtil.getSelectfields(entityKey, false);
    selectFields =
        DynamicObjectUtil.getEntrySelectfields(selectFields, entityKey, "materialentry", false);
    context.setSelectFields(selectFields);
  }
}
