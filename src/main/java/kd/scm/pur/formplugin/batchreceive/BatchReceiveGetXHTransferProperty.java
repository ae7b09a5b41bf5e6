package kd.scm.pur.formplugin.batchreceive;

/**
 * Standard transfer property for the platform's stock bills: the same fields, and the lot as
 * lotnumber.
 */
public class BatchReceiveGetXHTransferProperty extends BatchReceiveGetEASTransferProperty
    implements IBatchReceiveGetXHTransferProperty {

  @Override
  public void getTransferProperty(PurBatchReceiveContext context) {
    // The super call must run first because it replaces the map; "lot" is then added to it.
    super.getTransferProperty(context);
    context.getTransferPropertyMap().put("lot", "lotnumber");
  }
}
