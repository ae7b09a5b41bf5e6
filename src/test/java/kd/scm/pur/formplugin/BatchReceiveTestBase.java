/*
 * Shared base of the batch-receipt form tests. Before each test the data store is cleared and
 * loaded from DB, and after each test the scm.erp system property is cleared. open() starts a
 * pur_batchreceive form and keeps its view for the helpers. column and cell turn base data into
 * its number and BigDecimal into int, so tests compare plain lists. shipmentLine returns the
 * stored record, so tests can change or inspect it behind the form.
 */
package kd.scm.pur.formplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormView;

/** Opens the batch-receipt form through the host stand-in on a small database of its own. */
abstract class BatchReceiveTestBase {

  /**
   * Grid keys: detail fields end in 1, summary fields in 2 and fields of the all-lines grid in 4,
   * as in entryid1, receiveqty2 and entryid4.
   */
  static final String HEAD = "head_entryentity";
  static final String DETAIL = "detail_entryentity";
  static final String ALL = "all_entryentity";
  static final String SUM = "sum_matentryentity";

  private static final String O1 = "{id:1,number:'O1',name:'Org1'}";
  private static final String O2 = "{id:2,number:'O2',name:'Org2'}";
  private static final String M1 = "{id:31,number:'M1',name:'Glue'}";
  private static final String M2 = "{id:32,number:'M2',name:'Bolt'}";
  private static final String U = "{id:41,number:'PCS',name:'Piece'}";
  private static final String MAT = "{id:21,number:'110',name:'Material'}";
  private static final String GOODS = "{id:22,number:'GOODS',name:'Goods'}";

  static final String DB = ("{bos_org:[" + O1 + "," + O2 + "],"
      + "bd_supplier:[{id:11,number:'S1',name:'Acme'},{id:12,number:'S2',name:'Best'}],"
      + "bd_biztype:[" + MAT + "," + GOODS + "],bd_material:[" + M1 + "," + M2 + "],"
      + "bd_measureunits:[" + U + "],"
      + "bd_location:[{id:71,number:'L1',name:'L1'},{id:72,number:'L2',name:'L2'}],"
      + "bd_warehouse:[{id:51,number:'W1',name:'W1',createorg:" + O1
      + ",entryentity:[{id:61,location:{id:71,number:'L1',name:'L1'}}]},"
      + "{id:52,number:'W2',name:'W2',createorg:" + O2
      + ",entryentity:[{id:62,location:{id:72,number:'L2',name:'L2'}}]}],"
      + "pur_saloutstock:["
      + bill(1001, "SO1", O1, "{id:11,number:'S1',name:'Acme'}", MAT,
          line(2001, M1, 10, 0, 0, 0, "A", 3001, 5001)
          + ",proddate:'2024-01-01',duedate:'2025-01-01',lot:'L'}",
          line(2002, M2, 20, 5, 8, 2, "A", 3001, 5002) + "}",
          line(2003, M2, 5, 0, 0, 0, "B", 3001, 5002) + "}")
      + "," + bill(1002, "SO2", O2, "{id:12,number:'S2',name:'Best'}", MAT,
          line(2004, M2, 4, 0, 0, 0, "A", 3002, 5003) + "}",
          line(2008, M2, 2, 0, 0, 0, "A", 3002, 5003) + "}",
          line(2005, M2, 3, 0, 0, 4, "A", 3002, 5003) + "}")
      + "," + bill(1003, "SO3", O1, "{id:12,number:'S2',name:'Best'}", GOODS,
          line(2006, M2, 6, 0, 0, 0, "A", 3003, 5004) + "}",
          line(2007, M2, 2, 0, 0, 0, "A", 3003, 5004) + "}")
      + "," + bill(1004, "SO4", O1, "{id:11,number:'S1',name:'Acme'}", MAT,
          line(2009, M2, 5, 5, 0, 0, "A", 3002, 5003) + "}")
      + "],pur_order:[{id:3001,billno:'PO1',materialentry:[{id:5001,material:" + M1 + ",unit:" + U
      + ",qty:10},{id:5002,material:" + M2 + ",unit:" + U + ",qty:20}]},"
      + "{id:3002,billno:'PO2',materialentry:[{id:5003,material:" + M2 + ",unit:" + U + ",qty:9}]},"
      + "{id:3003,billno:'PO3',materialentry:[{id:5004,material:" + M2 + ",unit:" + U + ",qty:8}]}],"
      + "bd_materialinventoryinfo:[{id:81,materialid:" + M1 + ",createorg:" + O1
      + ",enablelot:true,enableshelflifemgr:true}],"
      + "scm_param:[{id:91,appid:'eae607fb000143ac',key:'recbillstatus',value:'A'},"
      + "{id:92,appid:'eae607fb000143ac',key:'recbillstatus',org:2,value:'C'}],"
      + "scm_botprule:[{id:93,name:'Rule1',srctype:'order',targettype:'receive'}]}")
      .replaceAll("(\\w+):", "\"$1\":").replace('\'', '"');

  FormView view;

  /**
   * Joins the given line objects into one shipment's materialentry array.
   */
  private static String bill(long id, String no, String org, String supplier, String type,
      String... lines) {
    return "{id:" + id + ",billno:'" + no + "',org:" + org + ",supplier:" + supplier
        + ",businesstype:" + type + ",materialentry:[" + String.join(",", lines) + "]}";
  }

  private static String line(long id, String material, int qty, int received, int stocked,
      int rejected, String status, long poBill, long poEntry) {
    return "{id:" + id + ",material:" + material + ",unit:" + U + ",materialnametext:'',qty:" + qty
        + ",sumreceiptqty:" + received + ",suminstockqty:" + stocked + ",rejectqty:" + rejected
        + ",entrystatus:'" + status + "',pobillno:'PO" + (poBill - 3000) + "',pobillid:" + poBill
        + ",poentryid:" + poEntry;
  }

  @BeforeEach
  void loadDatabase() throws Exception {
    // Clearing first keeps bills created by an earlier test, such as receipts, out of the next
    // one.
    DataStore.clear();
    DataStore.load(DB);
  }

  @AfterEach
  void resetErp() {
    // A test that sets CQ or XK would otherwise change the buttons and the bill grouping of later
    // tests.
    System.clearProperty("scm.erp");
  }

  FormView open() {
    return open(new HashMap<>());
  }

  FormView open(Map<String, Object> params) {
    view = FormView.open("pur_batchreceive", params);
    return view;
  }

  /**
   * Reads the model's current rows, so it reflects edits and resets made by the form's events.
   */
  List<Object> column(String grid, String field) {
    return view.getModel().getEntryEntity(grid).stream().map(row -> row.get(field))
        .map(value -> value instanceof DynamicObject ? ((DynamicObject) value).get("number")
            : value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).intValue()
            : value)
        .collect(Collectors.toList());
  }

  Object cell(String grid, String field, int row) {
    return column(grid, field).get(row);
  }

  String shown() {
    return String.join("\n", view.getShown());
  }

  /**
   * Counts the forms opened so far with this form id, in any order.
   */
  long formsOf(String formId) {
    return view.getForms().stream().filter(form -> formId.equals(form.getFormId())).count();
  }

  /** The live shipment line of the database. */
  static DynamicObject shipmentLine(long id) {
    // Returns the live record, so set() on it changes what a refresh or push reads; returns null
    // when no line has the id.
    for (DynamicObject bill : DataStore.records("pur_saloutstock")) {
      for (DynamicObject line : bill.getDynamicObjectCollection("materialentry")) {
        if (line.getLong("id") == id) {
          return line;
        }
      }
    }
    return null;
  }

  /**
   * Arguments alternate between key and value; an odd count throws ArrayIndexOutOfBoundsException.
   */
  static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  static List<Object> list(Object... values) {
    return Arrays.asList(values);
  }
}
