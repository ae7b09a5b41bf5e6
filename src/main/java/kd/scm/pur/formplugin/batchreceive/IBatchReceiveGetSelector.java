package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point of the batch receipt: the select fields of the shipment entity.
 */
public interface IBatchReceiveGetSelector {

  /**
   * Must set the context's comma-separated select fields for its entity key.
   */
  void getSelector(PurBatchReceiveContext context);
}
