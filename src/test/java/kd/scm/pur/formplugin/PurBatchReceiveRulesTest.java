/*
 * Checks the rules the jobs rest on: how the remainder is computed, the limits on edits, the
 * checks that refuse a push before the conversion form opens, rejection, how results of the
 * external ERP are written back, and errors of lookups and batch fill. The nested groups inherit
 * the base class's hooks, so every test starts from a freshly loaded DB.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.FormView;

/** The rules, checks and error paths the jobs of the batch-receipt screen rest on. */
class PurBatchReceiveRulesTest extends BatchReceiveTestBase {

  @Nested
  class Quantities {

    @Test
    void remainderIsQtyLessTheLargerOfReceivedAndStockedLessRejected() {
      open();
      view.rowClick(HEAD, 0);
      assertEquals(10, cell(DETAIL, "receiveqty1", 1));
      assertEquals(2, cell(DETAIL, "rejqty1", 1));
    }

    @Test
    void closedLinesAndLinesWithNothingLeftAreNotListed() {
      open();
      view.rowClick(HEAD, 1);
      assertEquals(list("2004", "2008"), column(DETAIL, "entryid1"));
    }

    @Test
    void editAboveTheLimitIsResetToTheLimitWithOneMessage() {
      open();
      view.rowClick(HEAD, 0);
      view.setCell("receiveqty1", 0, 4);
      view.setCell("receiveqty1", 1, 4);
      // 99 is over the limit of 10 on row 1, so the cell goes back to 10, the message names row 2,
      // and the summary becomes 4 + 10 = 14.
      view.setCell("receiveqty1", 1, 99);
      assertEquals(list(4, 10), column(DETAIL, "receiveqty1"));
      assertEquals(1, view.getShown().size());
      assertTrue(shown().contains("第2行收货数量不允许大于的发货数量"));
      assertEquals(14, column(SUM, "receiveqty2").stream().mapToInt(v -> (Integer) v).sum());
    }

    @Test
    void anotherPageClickingAShipmentKeepsTheLimitsOfThisPage() {
      FormView first = open();
      view.rowClick(HEAD, 0);
      // Clicking SO2 on a second page must not replace the first page's limit of 10 on row 1.
      open().rowClick(HEAD, 1);
      view = first;
      view.setCell("receiveqty1", 1, 99);
      assertEquals(10, cell(DETAIL, "receiveqty1", 1));
    }

    @Test
    void receivedPlusRejectedAboveTheLimitZeroesTheRejected() {
      open();
      view.rowClick(HEAD, 0);
      // With a limit of 10, 5 + 4 = 9 is accepted. Then 8 + 4 = 12 and 8 + 3 = 11 are each over
      // the limit, so the rejected quantity is zeroed and a message is shown each time, two in
      // all.
      view.setCell("receiveqty1", 0, 5);
      view.setCell("newrejqty1", 0, 4);
      assertEquals(4, cell(DETAIL, "newrejqty1", 0));
      view.setCell("receiveqty1", 0, 8);
      assertEquals(0, cell(DETAIL, "newrejqty1", 0));
      view.setCell("newrejqty1", 0, 3);
      assertEquals(0, cell(DETAIL, "newrejqty1", 0));
      assertEquals(2, view.getShown().stream()
          .filter(line -> line.contains("收货数量和不合格数量之和不允许大于")).count());
    }
  }

  @Nested
  class ChecksBeforeAPush {

    /**
     * A refused push shows the message and never opens the conversion form.
     */
    private void pushRefused(String message) {
      view.clickItem("baritemap1");
      assertTrue(shown().contains(message), shown());
      assertEquals(0, formsOf("pbd_common_botp"));
    }

    @Test
    void noRowSelected() {
      open();
      view.rowClick(HEAD, 0);
      // Selecting with no row indexes clears the detail selection.
      view.select(DETAIL);
      pushRefused("请选中一条数据才能下推。");
    }

    @Test
    void allQuantitiesZero() {
      open();
      view.rowClick(HEAD, 0);
      view.setCell("receiveqty1", 0, 0);
      view.setCell("receiveqty1", 1, 0);
      pushRefused("请输入数量信息。");
    }

    @Test
    void rejectedQuantityWithoutReason() {
      open();
      view.rowClick(HEAD, 0);
      // Row index 1 is named as row 2 in the message.
      view.setCell("receiveqty1", 1, 5);
      view.setCell("newrejqty1", 1, 1);
      pushRefused("请输入第2行不合格原因");
    }

    @Test
    void shelfLifeMaterialWithoutDatesOrProducedAfterExpiry() {
      open();
      view.rowClick(HEAD, 0);
      // Row 0 is M1, which has shelf life enabled. A missing due date is refused first; a due date
      // before the production date is refused next.
      view.setCell("duedate1", 0, null);
      pushRefused("第1行物料已开启保质期管理，生产日期和到期日期不允许为空");
      view.setCell("duedate1", 0, "2023-12-31");
      pushRefused("第1行物料已开启保质期管理，生产日期不能大于到期日期");
    }

    @Test
    void goodsAndMaterialLinesMixed() {
      open();
      // SO1 is of material type and SO3 of goods type.
      view.rowClick(HEAD, 0, 2);
      pushRefused("选中的记录中存在商品类采购，请重新选择。");
    }

    @Test
    void goodsLinesToStockIn() {
      open();
      view.rowClick(HEAD, 2);
      view.clickItem("bar_to_inware");
      assertTrue(shown().contains("选中的行包含商品类采购，不支持生成入库单。"));
      assertEquals(0, formsOf("pbd_common_botp"));
    }
  }

  @Nested
  class Rejection {

    @Test
    void moreThanOneShipmentSelected() {
      open();
      view.rowClick(HEAD, 1, 2);
      view.clickItem("rejected");
      assertTrue(shown().contains("一次只能拒收一张发货单，请重新选择。"));
      assertEquals(0, formsOf("pur_rejectreson"));
    }

    @Test
    void shipmentAlreadyReceived() {
      open();
      view.rowClick(HEAD, 0);
      view.clickItem("rejected");
      assertTrue(shown().contains("该发货单已收货或已入库，不允许拒收。"));
      assertEquals(0, formsOf("pur_rejectreson"));
    }

    @Test
    void onlyRejectedQuantitiesAreWrittenBackAndNothingPushed() {
      open();
      view.rowClick(HEAD, 0);
      view.setCell("receiveqty1", 0, 0);
      view.setCell("receiveqty1", 1, 0);
      view.setCell("newrejqty1", 0, 2);
      view.setCell("rejreason1", 0, "dented");
      view.clickItem("baritemap1");
      assertEquals(2, shipmentLine(2001).getBigDecimal("rejectqty").intValue());
      assertEquals("dented", shipmentLine(2001).getString("rejectreason"));
      assertEquals(2, shipmentLine(2002).getBigDecimal("rejectqty").intValue());
      assertEquals(0, formsOf("pbd_common_botp"));
      assertTrue(shown().contains("操作成功。"));
    }
  }

  @Nested
  class ResultsOfTheExternalErp {

    @Test
    void refusedLinesKeepTheErrorAsReasonAndTheMessageListsItOnce() {
      open();
      view.rowClick(HEAD, 0, 1);
      shipmentLine(2001).set("sumreceiptqty", new BigDecimal(9));
      shipmentLine(2002).set("sumreceiptqty", new BigDecimal(17));
      view.clickItem("baritemap1");
      view.returnData(map("botpdata", "R1", "targetentity", "inware"));
      String reason = (String) cell(DETAIL, "reason1", 0);
      assertEquals(reason, cell(DETAIL, "reason1", 1));
      String message = shown().substring(shown().indexOf("单据生成失败。"));
      assertEquals(message.indexOf(reason), message.lastIndexOf(reason));
      assertNull(cell(DETAIL, "tobillno1", 0));
      assertEquals(0, shipmentLine(2001).getBigDecimal("suminstockqty").intValue());
      assertTrue(((String) cell(DETAIL, "tobillno1", 2)).startsWith("IN-"));
      assertEquals(4, shipmentLine(2004).getBigDecimal("suminstockqty").intValue());
    }

    @Test
    void onlyTheSelectedLinesArePushed() {
      open();
      view.rowClick(HEAD, 0);
      view.select(DETAIL, 1);
      view.clickItem("baritemap1");
      view.returnData(map("botpdata", "R1", "targetentity", "receive"));
      assertEquals(0, shipmentLine(2001).getBigDecimal("sumreceiptqty").intValue());
      assertEquals(15, shipmentLine(2002).getBigDecimal("sumreceiptqty").intValue());
    }

    @Test
    void partialRejectionGoesWithThePushAndTheOrgStatusIsUsed() {
      open();
      view.rowClick(HEAD, 1);
      view.setCell("receiveqty1", 0, 3);
      view.setCell("newrejqty1", 0, 1);
      view.setCell("rejreason1", 0, "wet");
      view.clickItem("baritemap1");
      view.returnData(map("botpdata", "R1", "targetentity", "receive"));
      assertEquals("C", cell(DETAIL, "tobillstatus1", 0));
      assertEquals(1, shipmentLine(2004).getBigDecimal("rejectqty").intValue());
      assertEquals(cell(DETAIL, "tobillno1", 0), shipmentLine(2004).getString("rejectbillno"));
      assertEquals(list(0, 0), column(DETAIL, "receiveqty1"));
    }

    @Test
    void withXkLinesOfOneOrderLineGoIntoSeparateBills() {
      System.setProperty("scm.erp", "XK");
      open();
      view.rowClick(HEAD, 1);
      view.clickItem("baritemap1");
      view.returnData(map("botpdata", "R1", "targetentity", "receive"));
      assertNotEquals(cell(DETAIL, "tobillno1", 0), cell(DETAIL, "tobillno1", 1));
      System.clearProperty("scm.erp");
      // The hook runs once per test, so the second run clears and reloads the store itself.
      DataStore.clear();
      loadDatabaseQuietly();
      open();
      view.rowClick(HEAD, 1);
      view.clickItem("baritemap1");
      view.returnData(map("botpdata", "R1", "targetentity", "receive"));
      assertEquals(cell(DETAIL, "tobillno1", 0), cell(DETAIL, "tobillno1", 1));
    }
  }

  @Nested
  class LookupsAndBatchFill {

    @Test
    void locationLookupWithoutWarehouseIsCancelled() {
      open();
      view.rowClick(HEAD, 0);
      // Without a warehouse the lookup returns nothing and asks for one.
      assertNull(view.f7("location1", 0));
      assertTrue(shown().contains("请设置仓库"));
    }

    @Test
    void unsupportedOrNoFocusedColumnIsNotFilled() {
      open();
      view.rowClick(HEAD, 0);
      view.setCell("receiveqty1", 0, 3);
      // With no focused column, and then with qty1 focused, the fill is refused and the values
      // stay 3 and 10.
      assertFalse(view.doOperation("batchfillentry"));
      assertTrue(shown().contains("请选择列,只支持填充"));
      view.focus(DETAIL, "qty1", 0);
      assertFalse(view.doOperation("batchfillentry"));
      assertTrue(shown().contains("此列【qty1】不支持批量填充"));
      assertEquals(list(3, 10), column(DETAIL, "receiveqty1"));
    }

    @Test
    void openWithNothingPendingSaysSo() {
      // An empty store leaves nothing pending, so the tip is shown and the header grid is empty.
      DataStore.clear();
      open();
      assertTrue(shown().contains("[tip] 对不起，暂无相关数据。"));
      assertEquals(0, column(HEAD, "billno").size());
    }
  }

  /**
   * Turns the checked exception from load into an unchecked one, so a test method can call it
   * without declaring it.
   */
  private void loadDatabaseQuietly() {
    try {
      DataStore.load(DB);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
