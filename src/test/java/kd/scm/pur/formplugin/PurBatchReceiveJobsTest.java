/*
 * Drives each job of the batch-receipt screen through the form's events and checks the grids, the
 * shown messages, the opened forms and the records written to the data store. The expected values
 * come from the numbers in DB, so a change there changes these results. Tests that open a form
 * from a button then call returnData, which plays the closed form's answer back into the plugin.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.DataStore;

/** One test a job of the batch-receipt screen, driven as the host drives the form. */
class PurBatchReceiveJobsTest extends BatchReceiveTestBase {

  @Test
  void openListsPendingShipmentsTheirSuppliersAndTheButtonsOfTheErp() {
    open();
    // SO4 is absent because its only line has 5 - 5 = 0 left; the tree holds root 0 plus the
    // supplier ids 11 and 12.
    assertEquals(list("SO1", "SO2", "SO3"), column(HEAD, "billno"));
    assertEquals(list("0", "11", "12"),
        view.getTree().getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
    // The all-lines grid lists only open lines with a positive rest, so 2003, 2005 and 2009 are
    // missing.
    assertEquals(list("2001", "2002", "2004", "2008", "2006", "2007"), column(ALL, "entryid4"));
    assertTrue(view.isVisible("baritemap1"));
    assertFalse(view.isVisible("bartocqreceipt"));
  }

  @Test
  void refreshReloadsFromTheDatabase() {
    open();
    shipmentLine(2004).set("sumreceiptqty", new BigDecimal(4));
    shipmentLine(2008).set("suminstockqty", new BigDecimal(2));
    view.clickItem("barrefresh");
    assertEquals(list("SO1", "SO3"), column(HEAD, "billno"));
  }

  @Test
  void supplierTreeFiltersTheShipments() {
    open();
    // Supplier 12 is on SO2 and SO3; the tree keeps its three nodes, and node 0 removes the
    // supplier filter.
    view.treeClick("12");
    assertEquals(list("SO2", "SO3"), column(HEAD, "billno"));
    assertEquals(3, view.getTree().getNodes().size());
    view.treeClick("0");
    assertEquals(3, column(HEAD, "billno").size());
  }

  @Test
  void queryFilterKeepsTheShipmentsItReturns() {
    open();
    view.doOperation("queryfilter");
    assertEquals(1, formsOf("pur_sendquery"));
    view.returnData(map("billno", "SO2"));
    assertEquals(list("SO2"), column(HEAD, "billno"));
  }

  @Test
  void openedFromAMallOrderShowsOnlyItsOrderLines() {
    open(map("sourceBill", "mal_order", "purOrderEntryIds", list("5001", "5004")));
    assertEquals(list("SO1", "SO3"), column(HEAD, "billno"));
    assertEquals(list("2001", "2006", "2007"), column(ALL, "entryid4"));
  }

  @Test
  void headerRowClickFillsDetailAndSummary() {
    open();
    view.rowClick(HEAD, 0);
    assertEquals(list("2001", "2002"), column(DETAIL, "entryid1"));
    assertEquals(list(10, 10), column(DETAIL, "receiveqty1"));
    assertEquals(2, view.getModel().getSelectRows(DETAIL).length);
    // The stored name text is empty, so the shown name comes from the material, Glue.
    assertEquals("Glue", cell(DETAIL, "materialnametext1", 0));
    // Only M1 has lot and shelf life enabled in org 1, so row 0 enables these fields and the M2
    // row does not.
    assertTrue(view.isEnabled("proddate1", 0) && view.isEnabled("lot1", 0));
    assertFalse(view.isEnabled("duedate1", 1) || view.isEnabled("lot1", 1));
    assertEquals(list("M1", "M2"), column(SUM, "material2").stream().sorted().collect(
        Collectors.toList()));
    assertEquals(20, column(SUM, "receiveqty2").stream().mapToInt(v -> (Integer) v).sum());
  }

  @Test
  void editingQuantitiesKeepsLimitsAndSummaryAndWarehouseClearsLocation() {
    open();
    view.rowClick(HEAD, 1);
    view.setCell("receiveqty1", 0, 1);
    assertEquals(list(1, 2), column(DETAIL, "receiveqty1"));
    assertEquals(list(3), column(SUM, "receiveqty2"));
    view.setCell("receiveqty1", 1, 9);
    assertEquals(list(1, 2), column(DETAIL, "receiveqty1"));
    assertEquals(list(3), column(SUM, "receiveqty2"));
    assertEquals(1, view.getShown().size());
    view.setCell("warehouse1", 0, 52);
    view.setCell("location1", 0, 72);
    assertEquals("L2", cell(DETAIL, "location1", 0));
    // Going back to warehouse 51 clears the L2 location, which belongs to W2.
    view.setCell("warehouse1", 0, 51);
    assertNull(cell(DETAIL, "location1", 0));
  }

  @Test
  void lookupsOfferWarehousesOfTheOrgAndLocationsOfTheWarehouse() {
    open();
    view.rowClick(HEAD, 0);
    // Org 1 owns only W1, and W1's entry holds only L1.
    assertEquals(list("W1"), numbers(view.f7("warehouse1", 0)));
    view.setCell("warehouse1", 0, 51);
    assertEquals(list("L1"), numbers(view.f7("location1", 0)));
  }

  @Test
  void batchFillCopiesTheFocusedCellIntoTheSelectedRows() {
    open();
    view.rowClick(HEAD, 0);
    view.setCell("receiveqty1", 0, 3);
    view.focus(DETAIL, "receiveqty1", 0);
    view.select(DETAIL, 0, 1);
    // The value 3 from focused row 0 is copied into the other selected row, row 1.
    view.doOperation("batchfillentry");
    assertEquals(list(3, 3), column(DETAIL, "receiveqty1"));
  }

  @Test
  void wholeRejectionWritesBackAndTheShipmentLeaves() {
    open();
    view.rowClick(HEAD, 1);
    view.clickItem("rejected");
    assertEquals(1, formsOf("pur_rejectreson"));
    view.returnData("broken");
    assertEquals(4, shipmentLine(2004).getBigDecimal("rejectqty").intValue());
    assertEquals("broken", shipmentLine(2008).getString("rejectreason"));
    assertTrue(shown().contains("操作成功。"));
    assertEquals(list("SO1", "SO3"), column(HEAD, "billno"));
  }

  @Test
  void receiptThroughTheExternalErpLeavesNumberStatusAndRemainder() {
    open();
    view.rowClick(HEAD, 0);
    view.setCell("receiveqty1", 0, 4);
    view.clickItem("baritemap1");
    assertEquals(1, formsOf("pbd_common_botp"));
    view.returnData(map("botpdata", "R1", "targetentity", "receive"));
    assertEquals(4, shipmentLine(2001).getBigDecimal("sumreceiptqty").intValue());
    // Row 0 now offers 10 - 4 = 6, and row 1 offers 0. The status A comes from the default
    // parameter for org 1.
    assertEquals(list(6, 0), column(DETAIL, "receiveqty1"));
    assertTrue(((String) cell(DETAIL, "tobillno1", 0)).startsWith("REC-"));
    assertEquals(list("A", "A"), column(DETAIL, "tobillstatus1"));
    assertTrue(shown().contains("[success] 生成成功。"));
    view.clickItem("barrefresh");
    assertEquals(list(6), column(ALL, "receiveqty4").subList(0, 1));
  }

  @Test
  void platformStockInCreatesTheBillAndOpensIt() {
    // CQ shows the platform stock-in button.
    System.setProperty("scm.erp", "CQ");
    open();
    assertTrue(view.isVisible("bar_to_cq_instock"));
    view.rowClick(HEAD, 0);
    view.clickItem("bar_to_cq_instock");
    view.returnData(map("botpdata", "R1", "sourceentity", "pm_purorderbill",
        "targetentity", "im_purinbill"));
    List<DynamicObject> bills = DataStore.records("im_purinbill");
    assertEquals(1, bills.size());
    assertEquals(2, bills.get(0).getDynamicObjectCollection("billentry").size());
    assertEquals(10, shipmentLine(2002).getBigDecimal("suminstockqty").intValue() - 8);
    // Index 0 is the conversion form, and index 1 is the new stock bill opened by its id.
    BillShowParameter opened = (BillShowParameter) view.getForms().get(1);
    assertEquals(bills.get(0).getPkValue(), opened.getPkId());
    assertEquals(list("SO2", "SO3"), column(HEAD, "billno"));
  }

  @Test
  void goodsLinesArePushedIntoReceiptsInRounds() {
    open();
    // Row 2 is SO3, of goods type, so the target is the purchase receipt. The test expects two
    // receipts, each named in the message, and receipts totalling 6 + 2 = 8.
    view.rowClick(HEAD, 2);
    view.clickItem("baritemap1");
    Map<String, Object> params = view.getForms().get(0).getCustomParams();
    assertEquals("pur_receipt", params.get("targetentity"));
    view.returnData(map("botpdata", "R1", "targetentity", "pur_receipt"));
    List<DynamicObject> receipts = DataStore.records("pur_receipt");
    assertEquals(2, receipts.size());
    for (DynamicObject receipt : receipts) {
      assertTrue(shown().contains("采购收货单：" + receipt.getString("billno")));
    }
    assertEquals(8, shipmentLine(2006).getBigDecimal("sumreceiptqty").intValue()
        + shipmentLine(2007).getBigDecimal("sumreceiptqty").intValue());
    assertEquals(list("SO1", "SO2"), column(HEAD, "billno"));
  }

  @Test
  void goodsPushThatCreatesNoReceiptShowsOnlyTheFailure() {
    open();
    view.rowClick(HEAD, 2);
    view.clickItem("baritemap1");
    // With no orders left the push creates no receipt, so only the failure message may appear.
    DataStore.records("pur_order").clear();
    view.returnData(map("botpdata", "R1", "targetentity", "pur_receipt"));
    assertTrue(shown().contains("[tip] 采购收货单下推失败"), shown());
    assertFalse(shown().contains("生成收货单成功"));
    assertEquals(0, DataStore.records("pur_receipt").size());
  }

  @Test
  void receiptListOpens() {
    open();
    view.doOperation("goto_receive");
    assertEquals("pur_receipt", ((ListShowParameter) view.getForms().get(0)).getBillFormId());
  }

  @Test
  void chatOpensWithTheSupplierOfTheCurrentShipment() {
    open();
    view.rowClick(HEAD, 1);
    view.doOperation("wechat");
    assertEquals("yzj_chat", view.getForms().get(0).getFormId());
    // SO2's supplier is S2, whose number is passed to the chat form.
    assertEquals("S2", view.getForms().get(0).getCustomParams().get("openId"));
  }

  @Test
  void linksOpenTheShipmentAndTheOrder() {
    open();
    view.rowClick(HEAD, 0);
    view.linkClick(HEAD, "billno", 0);
    view.linkClick(DETAIL, "pobillno1", 1);
    assertEquals(1001L, ((BillShowParameter) view.getForms().get(0)).getPkId());
    assertEquals("pur_order", view.getForms().get(1).getFormId());
    assertEquals(3001L, ((BillShowParameter) view.getForms().get(1)).getPkId());
  }

  @Test
  void closingDropsThePagesRemainders() {
    open();
    // The page's remainders sit in the app cache under the page id until the page closes.
    assertTrue(AppCache.get("restOfReceiveQty").get(view.getPageId(), Map.class) != null);
    view.close();
    assertNull(AppCache.get("restOfReceiveQty").get(view.getPageId(), Map.class));
  }

  @Test
  void helpersLeftForExtensionsWorkOnTheOpenPage() {
    open();
    view.rowClick(HEAD, 0);
    PurBatchReceiveEditPlugin extension = new PurBatchReceiveEditPlugin();
    extension.setView(view);
    // The plugin is attached to the open view, so its helpers read that page's state.
    assertTrue(extension.assembleSelectFilds("pur_saloutstock").contains("materialentry.qty"));
    Map<String, Object> groups = extension.getBillInfo();
    // The two selected rows of SO1 are grouped under bill id 1001.
    assertEquals(2, ((List<?>) groups.get("1001")).size());
    assertTrue(extension.getBotpRule("receive").contains("Rule1"));
    // A rule map with an error shows the reason instead of opening the rule list.
    extension.openBotpListPage(list(map("error", "none")), "inware");
    assertTrue(shown().contains("未找到转换规则，原因：none"));
    extension.openBotpListPage(Collections.singletonList(map("name", "Rule1")), "receive");
    assertEquals(1, formsOf("pur_botp_list"));
  }

  private static List<Object> numbers(List<DynamicObject> records) {
    return records.stream().map(r -> r.get("number")).collect(Collectors.toList());
  }
}
