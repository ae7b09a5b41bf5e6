package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point of the batch receipt: detail field key (no suffix) -> stock bill entry field.
 */
public interface IBatchReceiveGetXHTransferProperty {

  /**
   * Must set the context's transfer property map, keyed by detail field without suffix.
   */
  void getTransferProperty(PurBatchReceiveContext context);
}
