package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point of the batch receipt: the shipments to show.
 */
public interface IBatchReceiveGetData {

  /**
   * Reads entity key, select fields and filters; must set the context's dynamic objects.
   */
  void getData(PurBatchReceiveContext context);
}
