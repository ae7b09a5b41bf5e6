package kd.scm.pur.formplugin.batchreceive;

/**
 * Extension point of the batch receipt: the filters of the shipment query.
 */
public interface IBatchReceiveGetFilter {

  /**
   * Must set the context's filters from its cache parameters and custom filter.
   */
  void getFilter(PurBatchReceiveContext context);
}
