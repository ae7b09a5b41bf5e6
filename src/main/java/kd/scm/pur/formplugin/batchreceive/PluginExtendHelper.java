/*
 * Maps each extension interface's simple name to a method of its standard implementation. The map
 * is filled once, in the static block. runExtend looks the name up and runs that method on the
 * context the extensions share.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs the batch-receipt extension registered under an extension interface's simple name.
 */
public class PluginExtendHelper {

  /**
   * Keys are names such as IBatchReceiveGetSelector. Each value is bound to one instance that
   * every call reuses.
   */
  private static final Map<String, Consumer<PurBatchReceiveContext>> EXTENDS = new HashMap<>();

  static {
    EXTENDS.put(IBatchReceiveGetSelector.class.getSimpleName(),
        new BatchReceiveGetSelector()::getSelector);
    EXTENDS.put(IBatchReceiveGetFilter.class.getSimpleName(),
        new BatchReceiveGetFilter()::getFilter);
    EXTENDS.put(IBatchReceiveGetData.class.getSimpleName(), new BatchReceiveGetData()::getData);
    EXTENDS.put(IBatchReceiveGetEASTransferProperty.class.getSimpleName(),
        new BatchReceiveGetEASTransferProperty()::getTransferProperty);
    EXTENDS.put(IBatchReceiveGetXHTransferProperty.class.getSimpleName(),
        new BatchReceiveGetXHTransferProperty()::getTransferProperty);
  }

  private final PurBatchReceiveContext context;

  public PluginExtendHelper(PurBatchReceiveContext context) {
    this.context = context;
  }

  public static void runExtend(String interfaceName, PurBatchReceiveContext context) {
    // A name with no entry gets null from the map, so accept throws NullPointerException.
    EXTENDS.get(interfaceName).accept(context);
  }
}
