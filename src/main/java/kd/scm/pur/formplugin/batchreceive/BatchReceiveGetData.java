/*
 * Loads the shipments of the context's entity with the select fields and filters that earlier
 * extensions put in the context, so the selector and filter must run first. It keeps a bill when
 * at least one materialentry line is not closed and still has a positive rest to receive. The kept
 * bills go back into the context in load order.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;

/**
 * Standard data: the shipments meeting the filters that still have a line to receive.
 */
public class BatchReceiveGetData implements IBatchReceiveGetData {

  @Override
  public void getData(PurBatchReceiveContext context) {
    // getFilters must already be set, or toArray throws on null.
    DynamicObject[] bills = BusinessDataServiceHelper.load(context.getEnttityKey(),
        context.getSelectFields(), context.getFilters().toArray(new QFilter[0]));
    List<DynamicObject> pending = new ArrayList<>();
    for (DynamicObject bill : bills) {
      for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
        // Rest to receive = qty - max(received, stocked in) - rejected.
        BigDecimal done =
            entry.getBigDecimal("sumreceiptqty").max(entry.getBigDecimal("suminstockqty"));
        BigDecimal rest =
            entry.getBigDecimal("qty").subtract(done).subtract(entry.getBigDecimal("rejectqty"));
        if (!BillEntryStatusEnum.CLOSED.getVal().equals(entry.getString("entrystatus"))
            && rest.compareTo(BigDecimal.ZERO) > 0) {
          pending.add(bill);
          // One open line is enough, and the break stops a bill from being added once per open
          // line.
          break;
        }
      }
    }
    context.setDynamicObjects(pending.toArray(new DynamicObject[0]));
  }
}
