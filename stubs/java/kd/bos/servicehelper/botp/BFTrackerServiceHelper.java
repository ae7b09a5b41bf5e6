// Stand-in for the host platform's BFTrackerServiceHelper: reads the botp_tracker records pushes write.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

public class BFTrackerServiceHelper {

  /**
   * Target entity -> ids of the bills pushed from these source bills; a botp_tracker record holds
   * srcentity, srcbillid, targetentity and targetbillid.
   */
  public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] ids) {
    Map<String, HashSet<Long>> targets = new HashMap<>();
    for (DynamicObject tracker : DataStore.records("botp_tracker")) {
      if (srcEntity.equals(tracker.getString("srcentity"))
          && Arrays.asList(ids).contains(tracker.getLong("srcbillid"))) {
        targets.computeIfAbsent(tracker.getString("targetentity"), k -> new HashSet<>())
            .add(tracker.getLong("targetbillid"));
      }
    }
    return targets;
  }
}
