package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point of the batch receipt: detail field key (no suffix) -> field of the external ERP.
 */
public interface IBatchReceiveGetEASTransferProperty {

  /**
   * Must set the context's transfer property map, keyed by detail field without suffix.
   */
  void getTransferProperty(PurBatchReceiveContext context);
}
