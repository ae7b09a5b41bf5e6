/*
 * Runs a batch receiving page for delivery bills. allotDynamicData loads bills through extension
 * hooks into a head grid and a hidden all-entries grid, and clicking head rows copies their
 * entries into a detail grid and a per-material summary grid. Toolbar operations validate the
 * detail rows and open a conversion page. Its close callback then calls an external API, a
 * conversion helper or an auto-push for goods-type orders, writes bill numbers and errors back
 * into the rows, writes back reject data and reloads. Two application caches share the per-entry
 * receivable quantities, the remaining map keyed by page id and the original ceiling keyed by page
 * id plus entry id. propertyChanged reads that ceiling to cap edits, so head and all grids must be
 * filled before row clicks and edits.
 */
package kd.scm.pur.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.SupplierChatEngineUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurBatchStockHelper;
import kd.scm.pur.common.ReceiptUtil;
import kd.scm.pur.formplugin.batchreceive.BatchFillEntryHelper;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetData;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetEASTransferProperty;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetFilter;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetSelector;
import kd.scm.pur.formplugin.batchreceive.IBatchReceiveGetXHTransferProperty;
import kd.scm.pur.formplugin.batchreceive.PluginExtendHelper;
import kd.scm.pur.formplugin.batchreceive.PurBatchReceiveContext;
import kd.scm.pur.formplugin.info.SumMaterailInfo;

/**
 * Registers itself as the tree node, hyperlink and row click listener for its own controls, so one
 * instance handles both data loading and user events for a page.
 */
public class PurBatchReceiveEditPlugin extends AbstractFormPlugin
    implements TreeNodeClickListener, HyperLinkClickListener, RowClickEventListener {

  private static Log log = LogFactory.getLog(PurBatchReceiveEditPlugin.class);
  private static final String HEAD_ENTRY_ENTITY = "head_entryentity";
  private static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";
  /**
   * Detail grid fields are the source field names plus this suffix, for example receiveqty1; the
   * all grid uses 4 and the summary grid 2, so one source key maps onto each grid by appending its
   * suffix.
   */
  private static final String SUFFIX__DETAIL = "1";
  private static final String ALL_ENTRY_ENTITY = "all_entryentity";
  private static final String SUFFIX_ALL = "4";
  private static final String SUM_ENTRY_ENTITY = "sum_matentryentity";
  private static final String SUFFIX_SUM = "2";
  private static final String ACTION_QUERYFILTER = "queryfilter";
  private static final String ACTION_REJECTED = "rejected";
  private static final String ACTION_BOTPLIST = "botpList";
  private static final String TO_INWARE = "toInware";
  private static final String TO_RECEIVE = "toReceive";
  /**
   * Base name of the receive quantity field; every grid reads it with its own suffix appended.
   */
  private static String RECEIVEQTY = "receiveqty";
  private static final String IS_FIRST = "isFirst";
  /**
   * The only detail columns the batchfillentry operation accepts as the focused column.
   */
  private static final String[] NEED_BATCH_FILL_PRO = {"receiveqty1", "warehouse1", "location1",
    "lot1"};

  // <pur_salOutStock.entryId,receiveQty>

  protected IAppCache restOfReceiveQtyCache = AppCache.get("restOfReceiveQty");
  /**
   * Holds the receivable ceiling per detail row under page id plus entry id; addDetailData fills
   * it, dealDataByMsg lowers it after a successful generation, and propertyChanged checks edits
   * against it.
   */
  protected IAppCache originReceiveQtyCache = AppCache.get("originReceiveQty");

  /**
   * Format for the per-page flag that marks the first load as done; the page id is filled in
   * upper-cased by %S.
   */
  private static final String poped_flag = "scm_pur_bacthreceive_%S";

  /**
   * Created once per plugin instance by getPluginExtendHelper and kept for later loads.
   */
  private PluginExtendHelper pluginExtendHelper = null;

  /**
   * Switches the toolbar between the CQ and the non-CQ variant each time data is bound.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    setVisible(ApiConfigUtil.hasCQScmConfig());
  }

  /**
   * With CQ the two CQ push items are shown and the receive button, the inware button and the
   * warehouse, location and lot columns are hidden; without CQ the opposite set is shown.
   */
  private void setVisible(boolean isCQ) {
    getView().setVisible(isCQ, new String[]{"bar_to_cq_instock", "bartocqreceipt"});
    getView().setVisible(!isCQ,
        new String[]{"baritemap1", "bar_to_inware", "location1", "warehouse1", "lot1"});
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    IPageCache cache = this.getPageCache();
    super.afterCreateNewData(e);
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    Map<String, Object> customParams = formShowParameter.getCustomParams();
    // Marking the source in the page cache makes later loads in allotDynamicData keep only the
    // order entries passed in purOrderEntryIds.
    if ("mal_order".equals(customParams.get("sourceBill"))) {
      cache.put("sourceBill", "mal_order");
    }
    // 构造左侧树形
    if (!"1".equals(cache.get("isTreeNodeClick"))) {
      // A fresh root node "0" is set up here, unless a tree click is in progress, because a click
      // keeps the supplier nodes already shown.
      TreeView treeView = this.getControl("treeviewap");
      TreeNode node = new TreeNode("", "0", ResManager.loadKDString("全部",
          "PurBatchReceiveEditPlugin_0", "scm-pur-formplugin", new Object[0]));
      treeView.deleteAllNodes();
      treeView.addNode(node);
      treeView.focusNode(node);
    }
    // The flag key is per page, so the initial load runs once for this page even if new data is
    // created again.
    String cacheKey = String.format(poped_flag, this.getView().getPageId());
    cache.put("cacheKey", cacheKey);
    String poped = cache.get(cacheKey);
    if (!"1".equals(poped)) {
      allotDynamicData(false);
      this.getPageCache().put(cacheKey, "1");
    }
    // The grids were filled by code, so the model is marked unchanged.
    this.getModel().setDataChanged(false);
  }


  /**
   * Only the first call builds the helper, so the context passed on later calls is ignored and the
   * first context stays attached.
   */
  protected PluginExtendHelper getPluginExtendHelper(PurBatchReceiveContext context) {
    if (pluginExtendHelper == null) {
      pluginExtendHelper = new PluginExtendHelper(context);
    }
    return pluginExtendHelper;
  }

  /**
   * Runs before toolbar clicks and cancels them when the checks fail, so the matching operations
   * and forms never start.
   */
  public void beforeItemClick(BeforeItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    if ("rejected".equals(itemKey)) {
      // 表头选中数不等于1或发货单已收货入库时，不允许拒收
      checkIsRejected(evt);
    }

    // 校验选中的行不能混有商品类与物料类的行
    if ("baritemap1".equals(itemKey) || "bartocqreceipt".equals(itemKey)
        || "bar_to_inware".equals(itemKey) || "bar_to_cq_instock".equals(itemKey)) {
      // Rows mixing goods and material business types, or goods rows sent to an inware button,
      // cancel the click.
      if (!receiveCheckIsGoodsBizTypeOnly(itemKey)) {
        evt.setCancel(true);
      }
    }
  }

  /**
   * Dispatches on the operation key; cancelling args in a branch stops the operation.
   */
  @Override
  public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
    AbstractOperate operate = (AbstractOperate) args.getSource();
    final String key = operate.getOperateKey();
    // An operation without a key needs no handling.
    if (key.isEmpty()) {
      return;
    }
    IFormView view = this.getView();
    String sourceentityname = "";
    String targetentityname = "";
    switch (key) {
      case ACTION_QUERYFILTER:
        openQueryFilterPage();
        break;
      // Opens the pur_receipt list in a new main tab with no filter.
      case "goto_receive": {
        Map<String, Object> param = new HashMap<>();
        ListShowParameter listpar = new ListShowParameter();
        listpar.setBillFormId("pur_receipt");
        listpar.setCustomParams(param);
        listpar.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(listpar);
        break;
      }

      // Non-CQ receive: order to receive, with display names for the conversion page and the
      // botpList callback.
      case "to_receive": {
        String sourceentity = "order";
        String targetEntity = "receive";
        sourceentityname =
            ResManager.loadKDString("采购订单", "PurBatchReceiveEditPlugin_25",
                "scm-pur-formplugin", new Object[0]);
        targetentityname =
            ResManager.loadKDString("采购收货单", "PurBatchReceiveEditPlugin_26",
                "scm-pur-formplugin", new Object[0]);
        doReceiveAndInware(args, sourceentity, targetEntity, sourceentityname, targetentityname,
            ACTION_BOTPLIST);
        break;
      }

      // Non-CQ inware: same flow as to_receive but with inware as the target.
      case "to_inware": {
        String sourceentity = "order";
        String targetEntity = "inware";
        sourceentityname =
            ResManager.loadKDString("采购订单", "PurBatchReceiveEditPlugin_25",
                "scm-pur-formplugin", new Object[0]);
        targetentityname =
            ResManager.loadKDString("采购入库单", "PurBatchReceiveEditPlugin_27",
                "scm-pur-formplugin", new Object[0]);
        doReceiveAndInware(args, sourceentity, targetEntity, sourceentityname, targetentityname,
            ACTION_BOTPLIST);
        break;
      }

      // CQ push to the receive bill: no display names, and the tocqreceipt callback routes the
      // result in closedCallBack.
      case "to_cq_receive": {
        String sourceentity = "pm_purorderbill";
        String targetEntity = "im_purreceivebill";
        doReceiveAndInware(args, sourceentity, targetEntity, null, null, "tocqreceipt");
        break;
      }

      // CQ push to the in-stock bill, handled by the tocqinstock callback.
      case "to_cq_instock": {
        String sourceentity = "pm_purorderbill";
        String targetEntity = "im_purinbill";
        doReceiveAndInware(args, sourceentity, targetEntity, null, null, "tocqinstock");
        break;
      }

      // Batch fill only runs after the focused column is checked against NEED_BATCH_FILL_PRO.
      case "batchfillentry":
        valideBatchFillPro(args);
        break;
      case "wechat":
        weChat();
        break;
      default:
        break;
    }
  }

  /**
   * Runs the checks in order: shelf-life dates, reject data on all detail rows, then selected rows
   * with a positive receive quantity. Only then does it open the conversion page; any failure
   * cancels the operation.
   */
  private void doReceiveAndInware(BeforeDoOperationEventArgs e, String sourceEntity,
      String targetEntity, String sourceentityname, String targetEntityName, String callback) {
    if (checkMaterialEnableshelflife()) {
      e.setCancel(true);
      return;
    }
    if (!checkPartRej()) {
      e.setCancel(true);
      return;
    }
    List<DynamicObject> entryList = getSelectedData(DETAIL_ENTRY_ENTITY);
    // With no row to push, reject quantities are still written back with no bill numbers;
    // writePartRejData then shows success and reloads, so reject-only input is saved.
    if (entryList == null || entryList.size() <= 0) {
      writePartRejData(null, null);
      e.setCancel(true);
      return;
    }

    // 如果选中的行数据里有商品类的采购订单，只允许推单至采购收货单
    boolean isGoodsBizTypeOrder = checkIsGoodsBizTypeOrder();
    // Any goods-type row in the detail grid redirects the push to pur_order to pur_receipt with
    // the botpList callback, whatever the button was.
    if (isGoodsBizTypeOrder) {
      sourceEntity = "pur_order";
      targetEntity = "pur_receipt";
      sourceentityname =
          ResManager.loadKDString("协同采购订单", "PurBatchReceiveEditPlugin_31", "scm-pur-formplugin",
              new Object[0]);
      targetEntityName =
          ResManager.loadKDString("采购收货单", "PurBatchReceiveEditPlugin_26",
              "scm-pur-formplugin", new Object[0]);
      callback = ACTION_BOTPLIST;
    }
    openBotpListPage(sourceEntity, targetEntity, sourceentityname, targetEntityName, entryList,
        callback);
  }

  /**
   * Opens the common conversion form as a modal; the callback id passed in decides which
   * closedCallBack branch handles the result.
   */
  private void openBotpListPage(String sourceEntity, String targetEntity, String sourceentityname,
      String targetentityname, List<DynamicObject> entryList, String callback) {
    // 选中的行数据里有商品类的采购订单时，向转换页面传递商品类标识
    boolean isGoodsBizTypeOrder = checkIsGoodsBizTypeOrder();
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    formShowParameter.setFormId("pbd_common_botp");
    formShowParameter.setCustomParam("sourceentity", sourceEntity);
    formShowParameter.setCustomParam("targetentity", targetEntity);
    formShowParameter.setCustomParam("sourceentityname", sourceentityname);
    formShowParameter.setCustomParam("targetentityname", targetentityname);
    // The replenishtype element of the conversion form is passed as invisible.
    List<String> element = new ArrayList<>();
    element.add("replenishtype");
    formShowParameter.setCustomParam("invisible", element);
    // Carries the sets of order bill ids and order entry ids of the rows being pushed.
    Map<String, Object> billInfoMap = getBillIdInfo(entryList);
    if (isGoodsBizTypeOrder) {
      billInfoMap.put("isGoodsBizType", "true");
    }
    formShowParameter.setCustomParam("customParams", billInfoMap);
    formShowParameter.setCloseCallBack(new CloseCallBack(this, callback));
    getView().showForm(formShowParameter);
  }

  /**
   * Allows rejection only when exactly one head row is selected and that bill has nothing received
   * or in stock; otherwise it cancels the click and shows a message.
   */
  public void checkIsRejected(BeforeItemClickEvent evt) {
    IFormView view = this.getView();
    EntryGrid grid = view.getControl(HEAD_ENTRY_ENTITY);
    int[] selectRows = grid.getSelectRows();
    if (selectRows.length > 1) {
      evt.setCancel(true);
      this.getView().showMessage(ResManager.loadKDString("一次只能拒收一张发货单，请重新选择。",
          "PurBatchReceiveEditPlugin_1", "scm-pur-formplugin", new Object[0]));
    } else if (selectRows.length == 1) {
      IEntryOperate entryOperate = this.getModel();
      int currentIndex = entryOperate.getEntryCurrentRowIndex(HEAD_ENTRY_ENTITY);
      DynamicObject dyn = entryOperate.getEntryRowEntity(HEAD_ENTRY_ENTITY,
          currentIndex);
      if (!isRejected(dyn)) {
        evt.setCancel(true);
        this.getView().showMessage(
            ResManager.loadKDString("该发货单已收货或已入库，不允许拒收。",
                "PurBatchReceiveEditPlugin_2", "scm-pur-formplugin", new Object[0]));
      }
    } else if (selectRows.length == 0) {
      evt.setCancel(true);
      view.showMessage(
          ResManager.loadKDString("请选中一条数据才能下推！",
              "PurBatchReceiveEditPlugin_3", "scm-pur-formplugin", new Object[0]));
    }
  }

  /**
   * Loads the delivery bill by bill number and returns false as soon as any entry has a nonzero
   * cumulative in-stock or receipt quantity. It returns true when no bill matches or every entry
   * is zero.
   */
  public boolean isRejected(DynamicObject dyn) {
    boolean isreject = true;
    String billno = (dyn.getString("billno"));
    QFilter prodfilter = new QFilter("billno", "=", billno);
    // 累计入库数量，累计收货数量
    DynamicObject[] prodArray = BusinessDataServiceHelper.load("pur_saloutstock",
        "billno,number,materialentry.suminstockqty,materialentry.sumreceiptqty",
        new QFilter[] {prodfilter});
    if (prodArray.length > 0) {
      DynamicObjectCollection entryCol = prodArray[0].getDynamicObjectCollection("materialentry");
      DynamicObject entry = null;
      for (int i = 0; i < entryCol.size(); i++) {
        entry = entryCol.get(i);
        if (entry.getBigDecimal("suminstockqty").compareTo(BigDecimal.ZERO) != 0
            || entry.getBigDecimal("sumreceiptqty").compareTo(BigDecimal.ZERO) != 0) {
          isreject = false;
          return isreject;
        }
      }
    }
    return isreject;
  }

  /**
   * Handles toolbar clicks that need no pre-check; refresh and reject are handled here.
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    switch (itemKey) {
      // Refresh drops the supplier filter from the tree before reloading, so all suppliers come
      // back.
      case "barrefresh":
        this.getPageCache().remove("supplier");
        allotDynamicData(false);
        break;
      // Opens the reject reason form as a modal; its return value reaches updateResonToPurSalout
      // through the rejected callback.
      case "rejected":
        this.getView().showForm(
            BillFormUtil.assembleShowDynamicFormParam("pur_rejectreson", new HashMap<>(),
                new CloseCallBack(this, ACTION_REJECTED), ShowType.Modal));
        break;

      default:
        break;

    }

  }

  /**
   * Opens a chat with the supplier of the current head row. On success the returned data is used
   * as the openId for createAndChat; otherwise the returned message is shown.
   */
  protected void weChat() {
    IEntryOperate entryOperate = this.getModel();
    int currentIndex = entryOperate.getEntryCurrentRowIndex(HEAD_ENTRY_ENTITY);
    DynamicObject supplier = (DynamicObject) entryOperate
        .getEntryRowEntity(HEAD_ENTRY_ENTITY, currentIndex).get("supplier");

    Map<String, Object> resultMap = SupplierChatEngineUtil.createSupplierChat(supplier);
    // Success is signalled by the string "true" under succed, not by a boolean.
    if ("true".equals(resultMap.get("succed"))) {
      YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
      yzj.setView(getView());
      Map<String, Object> mData = new HashMap<>();
      mData.put("openId", resultMap.get("data"));
      mData.put("userName", "");
      mData.put("chattype", "chat_pc");
      yzj.yzjInterface("createAndChat", mData);
    } else {
      getView().showMessage(resultMap.get("message").toString());
    }
  }

  /**
   * Reads the focused column of the detail grid; only the four listed fields can be batch filled,
   * any other focus cancels with a tip.
   */
  private void valideBatchFillPro(BeforeDoOperationEventArgs evt) {
    EntryGrid grid = this.getControl(DETAIL_ENTRY_ENTITY);
    String fieldKey = grid.getEntryState().getFocusField();
    boolean isValide = false;
    for (String pro : NEED_BATCH_FILL_PRO) {
      // Batch fill works only on the focused column, and only for the listed fields.
      if (pro.equals(fieldKey)) {
        isValide = true;
        break;
      }
    }
    // The tip names the column's display name when the model knows the field, the raw key when it
    // does not, or asks to pick a column when nothing has focus.
    if (!isValide) {
      DynamicProperty pro =
          getModel().getDataEntityType().findProperty(fieldKey);
      if (null != pro) {
        getView().showTipNotification(MessageFormat.format(ResManager.loadKDString(
            "此列【{0}】不支持批量填充,只支持填充【收货数量】【仓库】【库位】【批号】",
            "PurBatchReceiveEditPlugin_5", "scm-pur-formplugin", new Object[0]),
            pro.getDisplayName().toString()));
      } else {
        if (!StringUtils.isBlank(fieldKey)) {
          getView().showTipNotification(MessageFormat.format(ResManager.loadKDString(
              "此列【{0}】不支持批量填充,只支持填充【收货数量】【仓库】【库位】【批号】",
              "PurBatchReceiveEditPlugin_5", "scm-pur-formplugin", new Object[0]), fieldKey));
        } else {
          getView().showTipNotification(ResManager.loadKDString(
              "请选择列,只支持填充【收货数量】【仓库】【库位】【批号】",
              "PurBatchReceiveEditPlugin_28", "scm-pur-formplugin", new Object[0]));
        }
      }
      evt.setCancel(true);
    } else {
      // For an allowed column the fill itself is done by BatchFillEntryHelper on the detail grid.
      BatchFillEntryHelper.batchFillRow(this.getView(), DETAIL_ENTRY_ENTITY);
    }

  }

  /**
   * Adds the toolbar item listener, F7 filters for the detail warehouse and location fields, and
   * row click and hyperlink listeners on both grids.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    IDataModel dataModel = this.getModel();
    IFormView formView = this.getView();
    this.addItemClickListeners("tbmain");
    // 仓库
    BasedataEdit warehouse1 = this.getControl("warehouse1");
    // Limits the warehouse list to warehouses whose createorg is the row's receiving org (org1).
    warehouse1.addBeforeF7SelectListener(new BeforeF7SelectListener() {
      @Override
      public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 仓库数据源基于收货组织
        int row = beforeF7SelectEvent.getRow();

        DynamicObject rowEntity =
            dataModel.getEntryRowEntity(DETAIL_ENTRY_ENTITY, row);
        if (null != rowEntity) {

          // 取收货组织
          Object org = rowEntity.get("org" + SUFFIX__DETAIL);

          if (null != org) {
            ListShowParameter formShowParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // A non-null org1 that is not a data object cancels the F7 with a message; when org1
            // is null the list opens without this filter.
            if (org instanceof DynamicObject) {
              formShowParameter.getListFilterParameter().getQFilters()
                  .add(new QFilter("createorg", "=", ((DynamicObject) org).getPkValue()));

            } else {
              beforeF7SelectEvent.setCancel(true);
              formView.showMessage(
                  ResManager.loadKDString("单据无收货方不能添加仓库", "PurBatchReceiveEditPlugin_6",
                      "scm-pur-formplugin", new Object[0]));
            }


          }

        }

      }
    });

    // 库位
    BasedataEdit location1 = this.getControl("location1");

    // Limits the location list to the locations listed in the entries of the row's selected
    // warehouse.
    location1.addBeforeF7SelectListener(new BeforeF7SelectListener() {

      @Override
      public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        int row = beforeF7SelectEvent.getRow();
        DynamicObject rowEntity =
            dataModel.getEntryRowEntity(DETAIL_ENTRY_ENTITY, row);

        ListShowParameter formShowParameter =
            (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        // 根据所选仓库过滤库位

        Object warehouse = rowEntity.get("warehouse1");
        // The chosen warehouse is reloaded to read its location entries; their ids form the
        // filter, and an empty set still becomes an "in" filter.
        if (warehouse instanceof DynamicObject) {
          QFilter destFilter = new QFilter("id", "=", ((DynamicObject) warehouse).getPkValue());
          DynamicObject[] destArray =
              BusinessDataServiceHelper.load("bd_warehouse", "id,name,number,entryentity.id,entryentity.location", new QFilter[] {destFilter});
          Set<Long> idSet = new HashSet<>();
          if (destArray.length > 0) {
            for (int i = 0; i < destArray.length; i++) {
              DynamicObjectCollection entry = destArray[i].getDynamicObjectCollection("entryentity");
              for (int j = 0; j < entry.size(); j++) {
                DynamicObject location = entry.get(j).getDynamicObject("location");
                if(null != location){
                  idSet.add(location.getLong("id"));
                }
              }
            }
          }
          formShowParameter.getListFilterParameter().getQFilters()
              .add(new QFilter("id", "in", idSet));
        } else {
          // Without a warehouse the location F7 is cancelled and the user is asked to set one.
          beforeF7SelectEvent.setCancel(true);
          formView.showMessage(ResManager.loadKDString("请设置仓库",
              "PurBatchReceiveEditPlugin_7", "scm-pur-formplugin", new Object[0]));
        }

      }
    });

    // Row clicks on the head grid fill the detail grid; hyperlinks on both grids open the linked
    // bills.
    EntryGrid headGrid = getView().getControl(HEAD_ENTRY_ENTITY);
    headGrid.addRowClickListener(this);
    headGrid.addHyperClickListener(this);
    EntryGrid detailGrid = getView().getControl(DETAIL_ENTRY_ENTITY);
    detailGrid.addHyperClickListener(this);
    detailGrid.addRowClickListener(this);
  }

  /**
   * Routes each closed form by its callback id; the goods flag is computed once up front from the
   * whole detail grid.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    Map<String, Object> result;
    Object returnData = closedCallBackEvent.getReturnData();
    boolean isGoodsBizTypeOrder = checkIsGoodsBizTypeOrder();
    switch (closedCallBackEvent.getActionId()) {
      // The query filter form returns a map of filter values; a null return leaves the page
      // unchanged.
      case ACTION_QUERYFILTER:
        if (returnData == null) {
          return;
        }
        IPageCache cache = getPageCache();
        Map<String, Object> map;

        // A return that is not a map is treated as an empty map, so nothing is cached but the
        // reload below still runs.
        if (!(returnData instanceof Map)) {
          map = new HashMap<>();
        } else {
          map = (Map<String, Object>) returnData;
        }

        // Each value is stored as text in the page cache; allotDynamicData passes the whole page
        // cache to the extension hooks, which turns these values into the filter.
        for (Map.Entry<String, Object> entry : map.entrySet()) {

          cache.put(entry.getKey(),
              entry.getValue() == null ? null : entry.getValue().toString());

        }

        allotDynamicData(false);
        // The supplier is removed only after the reload, so that reload still uses a supplier set
        // by an earlier tree click.
        this.getPageCache().remove("supplier");
        this.getView().updateView();
        break;
      // Non-CQ results carry the conversion rule under botpdata and the chosen target under
      // targetentity; both must be present.
      case ACTION_BOTPLIST:
        result = (Map<String, Object>) returnData;
        if (returnData != null && !CollectionUtils.isEmpty(result)) {

          Object botpDataObject = result.get("botpdata");
          Object targetEntityObject = result.get("targetentity");
          if (botpDataObject != null && targetEntityObject != null) {
            String botpData = botpDataObject.toString();
            String targetEntity = targetEntityObject.toString();
            // The inware and receive targets go to the external API flow; pur_receipt is handled
            // only when goods rows exist.
            if ("inware".equals(targetEntityObject)) {
              toInware(botpData);
            } else if ("receive".equals(targetEntityObject)) {
              toRecive(botpData);
            } else {
              // 商品类采购订单生成采购收货单
              if ("pur_receipt".equals(targetEntity)) {
                if (isGoodsBizTypeOrder) {
                  goodsBizTypeOrderPushReceipt();
                }
              }
            }
          }
        }
        break;
      // Goods rows are pushed by the auto-push path and the case ends; otherwise control falls
      // through to the tocqinstock branch.
      case "tocqreceipt":
        if (isGoodsBizTypeOrder) {
          goodsBizTypeOrderPushReceipt();
          break;
        }
      // CQ results are converted by ScmcUtil.toImPurInBill from the selected rows, with the
      // transfer properties supplied by the IBatchReceiveGetXHTransferProperty hook and the batch
      // extension field map.
      case "tocqinstock":
        result = (Map<String, Object>) returnData;
        if (returnData != null && !CollectionUtils.isEmpty(result)) {

          Object botpDataObject = result.get("botpdata");
          Object sourceEntityObject = result.get("sourceentity");
          Object targetEntityObject = result.get("targetentity");
          if (botpDataObject != null && targetEntityObject != null) {
            String botpData = botpDataObject.toString();
            String sourceentity = sourceEntityObject.toString();
            String targetEntity = targetEntityObject.toString();
            PurBatchReceiveContext context = new PurBatchReceiveContext();
            PluginExtendHelper.runExtend(
                IBatchReceiveGetXHTransferProperty.class.getSimpleName(), context);
            Map<String, String> transferPropertyMap = context.getTransferPropertyMap();

            Map<String, String> batchExtEntryPro =
                    PurBatchStockHelper.assembleBatchExtEntryPro();
            Map<String, Object> resultMap =
                ScmcUtil.toImPurInBill(sourceentity, targetEntity, botpData,
                    getSelectedData(DETAIL_ENTRY_ENTITY), transferPropertyMap, batchExtEntryPro);
            // succed is read as a Boolean here; a missing value counts as failure without a
            // message.
            Object resObj = resultMap.get("succed");
            if (resObj != null && (Boolean) resObj) {
              List<Object> pkIds = (List<Object>) resultMap.get("data");
              // Maps each delivery or order entry id to the new bill number so the reject
              // write-back can record it.
              HashMap<String, String> inOrRecNoMap =
                  queryInwareOrReciveNo("pur_saloutstock", pkIds, null, true, targetEntity);
              writePartRejData(inOrRecNoMap, null);
              // One new bill opens in edit mode; several open as a list filtered to their ids.
              if (!pkIds.isEmpty() && pkIds.size() == 1) {
                BillShowParameter billShowParameter = new BillShowParameter();

                billShowParameter.setFormId(targetEntity);
                billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                billShowParameter.setPkId(pkIds.get(0));
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(billShowParameter);
              } else if (!pkIds.isEmpty() && pkIds.size() > 1) {
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(targetEntity);
                listShowParameter.setFormId("bos_list");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", pkIds));
                getView().showForm(listShowParameter);

              }

              // The page reloads so the generated quantities drop out of the grids.
              allotDynamicData(false);
            } else {
              if (resObj != null) {
                getView().showMessage(resultMap.get("message").toString());
              }
            }
          }
        }
        break;
      // The reject reason form's return is applied to every row as a whole-bill rejection.
      case ACTION_REJECTED:
        updateResonToPurSalout(closedCallBackEvent);
        break;

      default:
        break;
    }
  }

  /**
   * Inware and receive share toReciveOrInware and differ only in the action, the target type text
   * and the target entity.
   */
  public void toInware(String botpNumber) {
    toReciveOrInware(botpNumber, TO_INWARE, "inware", "pur_outstock", "pur_instock");
  }

  public void toRecive(String botpNumber) {
    toReciveOrInware(botpNumber, TO_RECEIVE, "receive", "pur_outstock", "pur_receipt");
  }

  /**
   * A null return, when the reason form is closed without a value, skips the write-back; otherwise
   * the reason replaces every row's own reason.
   */
  private void updateResonToPurSalout(ClosedCallBackEvent closedCallBackEvent) {

    if (null != closedCallBackEvent.getReturnData()) {
      String reason = String.valueOf(closedCallBackEvent.getReturnData());
      writePartRejData(null, reason);
    }

  }

  /**
   * Builds a map from delivery entry id, or order entry id, to the generated bill number. The CQ
   * path reads the target bills by id; the non-CQ path reads the API response.
   */
  private HashMap<String, String> queryInwareOrReciveNo(String entityNumber,
      List<Object> pkIds, Map<String, Object> retMap, boolean isCQ, String targetEntity) {
    HashMap<String, String> billNoMap = new HashMap<>();
    // An empty target entity returns null, which writePartRejData treats like an empty map.
    if (StringUtils.isEmpty(targetEntity)) {
      return null;
    }
    // For CQ the target bills are queried by the new ids; srcsysbillentryid is used as the key
    // when set, else mainbillentryid.
    if (isCQ) {
      if (null != pkIds && pkIds.size() > 0 && StringUtils.isNotEmpty(entityNumber)) {
        QFilter qFilter = new QFilter("id", "in", pkIds);
        DynamicObjectCollection colObj = QueryServiceHelper.query(targetEntity,
            "id,billno,"
                + " billentry.mainbillentryid entryid,billentry.srcsysbillentryid saloutentryid",
            new QFilter[] {qFilter});
        // No matching target rows gives null rather than an empty map.
        if (null == colObj || colObj.size() == 0) {
          return null;
        }
        for (DynamicObject obj : colObj) {
          String saloutEntryId = obj.getString("saloutentryid");
          if (StringUtils.isNotEmpty(saloutEntryId)) {
            billNoMap.put(saloutEntryId, obj.getString("billno"));
          } else {
            billNoMap.put(obj.getString("entryid"), obj.getString("billno"));
          }
        }
      }
    } else {
      // The response map is keyed by entry id, and each value holds error and billnumber.
      if (null != retMap && retMap.size() > 0) {
        retMap.forEach((k, v) -> {
          if (null != v) {
            Map<String, Object> tempMap = (Map<String, Object>) v;
            String errorMsg = String.valueOf(tempMap.get("error"));
            // String.valueOf turns a missing error into the text "null", so only responses whose
            // error is an empty string are taken.
            if (StringUtils.isEmpty(errorMsg)) {
              billNoMap.put(k, tempMap.get("billnumber").toString());
            }
          }
        });
      }
    }
    return billNoMap;
  }

  /**
   * 校验不合格数量大于0的行已填写不合格原因，且收货数量和不合格数量不全为空
   */
  public boolean checkPartRej() {
    IFormView view = this.getView();
    EntryGrid grid = view.getControl(DETAIL_ENTRY_ENTITY);
    DynamicObject[] datas = grid.getEntryData().getDataEntitys();
    if (null == datas || datas.length == 0) {
      return true;
    }
    StringBuilder sBuilder = new StringBuilder();
    boolean allEmptyFlag = true;
    for (int i = 0; i < datas.length; i++) {
      DynamicObject tempObject = datas[i];
      BigDecimal rejQty = tempObject.getBigDecimal("newrejqty1");
      BigDecimal receiveQty = tempObject.getBigDecimal(RECEIVEQTY + SUFFIX__DETAIL);
      Object reasonObj = tempObject.get("rejreason1");
      // Empty quantities count as zero, so a row with neither value takes part only in the
      // all-empty check.
      rejQty = null == rejQty ? BigDecimal.ZERO : rejQty;
      receiveQty = null == receiveQty ? BigDecimal.ZERO : receiveQty;
      // Each row with a reject quantity above zero and no reason adds one line naming its 1-based
      // row number; all such lines are shown together.
      if ((rejQty.compareTo(BigDecimal.ZERO) > 0)
          && (null == reasonObj || StringUtils.isEmpty(reasonObj.toString()))) {
        // 如果发现不合格数量大于0，但是不合格原因字段为空的话提示维护不合格原因
        sBuilder.append(MessageFormat.format(ResManager.loadKDString(
            "请输入第{0}行不合格原因", "PurBatchReceiveEditPlugin_9", "scm-pur-formplugin", new Object[0]),
            new String[] {String.valueOf(i + 1)}));
        sBuilder.append("\r\n");
      }

      // One nonzero reject or receive quantity anywhere clears the all-empty flag; for example
      // rows with (0,0) and (0,2) pass this check.
      if (rejQty.compareTo(BigDecimal.ZERO) != 0 || receiveQty.compareTo(BigDecimal.ZERO) != 0) {
        allEmptyFlag = false;
      }
    }

    // The all-empty message takes precedence over the missing-reason messages.
    if (allEmptyFlag) {
      getView().showMessage(ResManager.loadKDString("请输入数量信息。",
          "PurBatchReceiveEditPlugin_10", "scm-pur-formplugin", new Object[0]));
      return false;
    }

    String msg = sBuilder.toString();
    if (!StringUtils.isEmpty(msg)) {
      getView().showMessage(msg);
      return false;
    }

    return true;
  }

  /**
   * 写入订单或发货单的不合格数量、不合格原因、拒收单据号
   */
  @SuppressWarnings("unchecked")
  public void writePartRejData(HashMap<String, String> inOrRecBillNoMap, String wholeRejReason) {
    IDataModel model = getModel();
    DynamicObjectCollection entryCols =
        model.getEntryEntity(DETAIL_ENTRY_ENTITY);
    if (null == entryCols || entryCols.isEmpty()) {
      return;
    }
    // <sourceentryid,dataMap>
    HashMap<String, HashMap<String, Object>> rejDataMap = new HashMap<>();
    ArrayList<Object> poOrderIdList = new ArrayList<>();
    ArrayList<Object> saloutIdList = new ArrayList<>();
    HashMap<String, Object> detailDataMap = null;
    DynamicObject obj = null;
    Object orderId = null;
    Object revQtyObj = null;
    Object unitObj = null;
    Object entryId = null;
    Object materialObj = null;
    Object rejQty = null;
    Object poEntryId = null;
    String saloutEntryId = null;
    String rejReason = null;
    String poEntryIdStr = null;
    String orderNoStr = null;
    boolean onlyRejFlag = true;
    for (int i = 0; i < entryCols.size(); i++) {
      obj = entryCols.get(i);
      if (null == obj) {
        continue;
      }

      // Any non-empty bill map means bills were generated, which suppresses the success message
      // and reload at the end.
      if (null != inOrRecBillNoMap && !inOrRecBillNoMap.isEmpty()) {
        // 不是只有不合格数量
        onlyRejFlag = false;
      }

      rejQty = obj.get("newrejqty1");
      revQtyObj = obj.get("qty" + SUFFIX__DETAIL);
      rejReason = obj.getString("rejreason1");
      // A whole-bill reason replaces both the row's reason and its reject quantity, which becomes
      // the row's full qty1.
      if (!StringUtils.isEmpty(wholeRejReason)) {
        rejReason = wholeRejReason;
        rejQty = revQtyObj;
      }

      if (null != rejQty) {
        BigDecimal rejQtyDecimal = new BigDecimal(rejQty.toString());
        // Rows with zero or negative reject quantity are not written back.
        if (rejQtyDecimal.compareTo(BigDecimal.ZERO) <= 0) {
          continue;
        }

        // reason1 holds the generation error set by dealDataByMsg, so rows that failed to generate
        // keep their reject input.
        if (StringUtils.isEmpty(obj.getString("reason1"))) {
          detailDataMap = new HashMap<>();

          // 采购订单编号
          orderNoStr = obj.getString("pobillno1");

          // 销售出库单ID
          saloutIdList.add(Long.valueOf(obj.getLong("billid1")));

          poEntryId = obj.getString("poentryid1");
          materialObj = obj.get("material" + SUFFIX__DETAIL);
          // 销售出库单分录id
          entryId = obj.getString("entryid1");
          unitObj = obj.get("unit" + SUFFIX__DETAIL);
          orderId = obj.getString("pobillid1");
          poOrderIdList.add(poEntryId);
          String inOrRecBillNo = null;
          saloutEntryId = null == entryId ? "" : entryId.toString();
          poEntryIdStr = null == poEntryId ? "" : poEntryId.toString();

          // The bill number is found by delivery entry id first and by order entry id when that
          // gives nothing.
          if (null != inOrRecBillNoMap && !inOrRecBillNoMap.isEmpty() && null != entryId) {
            inOrRecBillNo = inOrRecBillNoMap.get(entryId.toString());
            if (StringUtils.isEmpty(inOrRecBillNo)) {
              inOrRecBillNo = inOrRecBillNoMap.get(poEntryIdStr);
            }
          }

          detailDataMap.put("pobillno_rej", orderNoStr);
          detailDataMap.put("inbillno_rej", inOrRecBillNo);
          detailDataMap.put("materialid_rej", materialObj);
          detailDataMap.put("rejdate_rej", TimeServiceHelper.now());
          detailDataMap.put("rejectqty_rej", rejQtyDecimal);
          detailDataMap.put("rejectreason_rej", rejReason);
          detailDataMap.put("poentryid_rej", poEntryId);
          detailDataMap.put("pobillid_rej", orderId);
          detailDataMap.put("unitid_rej", unitObj);

          // A row with neither a delivery nor an order entry id still adds its ids to the lists
          // but has no entry in rejDataMap.
          if (!StringUtils.isEmpty(saloutEntryId)) {
                    rejDataMap.put(saloutEntryId, detailDataMap);
          } else if (!StringUtils.isEmpty(poEntryIdStr)) {
                    rejDataMap.put(poEntryIdStr, detailDataMap);
          }

          // 清除不合格数量和不合格原因
          model.setValue("newrejqty1", BigDecimal.ZERO, i);
          model.setValue("rejreason1", "", i);
        }
      }
    }

    // Called even when rejDataMap is empty.
    WriteBackUtil.partRejWriteBack(poOrderIdList, saloutIdList, rejDataMap, null, "add");

    // Only a whole-bill rejection or a call with no generated bills shows success and reloads;
    // after generation the reload is left to the caller.
    if (!StringUtils.isEmpty(wholeRejReason) || onlyRejFlag) {
      getView().showMessage(ResManager.loadKDString("操作成功。",
          "PurBatchReceiveEditPlugin_11", "scm-pur-formplugin", new Object[0]));
      this.getPageCache().remove("supplier");
      allotDynamicData(false);
    }
  }

  /**
   * Builds the grouped row data, adds bill status parameters and the rule number, calls the
   * external API by action, then writes results into the grids and records rejects.
   */
  public void toReciveOrInware(String botpNumber, String action, String tobilltype,
      String billtype, String targetEntity) {

    // The receive button stays disabled while the external call runs and is enabled again
    // afterwards, also when handleResult throws.
    setButtonEnableStatus("baritemap1", false);
    try {
      Map<String, String> batchExtEntryPro =
              PurBatchStockHelper.assembleBatchExtEntryPro();
      Map<String, Object> billInfoMap = getBillInfo(batchExtEntryPro);
      // When no selected row qualifies the map is empty and no call is made.
      if (0 < billInfoMap.size()) {
        // billstatus1 carries the receive bill status per receiving org number; billstatus carries
        // the value without an org set.
        billInfoMap.put("billstatus1", getParamByrecOrg("recbillstatus"));
        billInfoMap.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));

        billInfoMap.put("botpNumber", botpNumber);
        Map<String, Object> param = new HashMap();
        param.put("tobilltype", tobilltype);
        param.put("billtype", billtype);
        param.put("data", billInfoMap);
        param.put("action", action);
        param.put("code", "200");
        log.info(param.toString());
        String msg = null;
        if (TO_INWARE.equals(action)) {
          msg = ApiUtil.purSaloutToInware(param);
        } else {
          msg = ApiUtil.purSaloutToRec(param);
        }

        // handleResult updates the detail and all grids; its map then yields the bill numbers for
        // the reject write-back.
        Map<String, Object> map = this.handleResult(msg);
        HashMap<String, String> inOrRecNoMap =
            queryInwareOrReciveNo("pur_saloutstock", null, map, false, targetEntity);
        writePartRejData(inOrRecNoMap, null);

      }
    } finally {
      setButtonEnableStatus("baritemap1", true);
    }

  }

  /**
   * Enables or disables one toolbar item by key.
   */
  private void setButtonEnableStatus(String btnKey, boolean isEnable) {
    this.getView().setEnable(isEnable, new String[] {btnKey});
  }

  // 获取单据主键信息
  public Map<String, Object> getBillIdInfo(List<DynamicObject> entryList) {
    Map<String, Object> dataMap = new HashMap<>(8);
    if (entryList.size() == 0) {
      return dataMap;
    }

    Set<String> entryIdSet = new HashSet<>();
    Set<String> billIdSet = new HashSet<>();
    for (DynamicObject entry : entryList) {
      String srcEntryId = entry.getString("poentryid" + SUFFIX__DETAIL);
      if (StringUtils.isNotEmpty(srcEntryId)) {
        entryIdSet.add(srcEntryId);
      } else {
        continue;
      }

      String billId = String.valueOf(entry.get("pobillid" + SUFFIX__DETAIL));
      billIdSet.add(billId);
    }

    dataMap.put("billId", billIdSet);
    dataMap.put("entryId", entryIdSet);

    return dataMap;
  }

  // 获取单据主键信息
  public Map<String, Object> getBillIdInfo() {
    List<DynamicObject> entryList = getSelectedData(DETAIL_ENTRY_ENTITY);

    return getBillIdInfo(entryList);
  }

  /**
   * 判断下方列表中是否没有可下推的行
   */
  @Deprecated
  public boolean isAllEntryIsZero() {
    List<DynamicObject> entryList = getSelectedData(DETAIL_ENTRY_ENTITY);

    return entryList == null || entryList.size() <= 0;
  }

  /**
   * 根据收货方获取参数值
   */
  public Map getParamByrecOrg(String billtype) {
    IFormView view = this.getView();
    EntryGrid grid = view.getControl(HEAD_ENTRY_ENTITY);
    int[] selectRows = grid.getSelectRows();
    Set<String> recOrgIdSet = new HashSet<>(1024);
    Map<String, String> org_IdMap = new HashMap<>(1024);
    DynamicObject orgDyn = null;
    IDataModel model = this.getModel();
    DynamicObjectCollection headCols =
        model.getEntryEntity(HEAD_ENTRY_ENTITY);
    DynamicObject dyn = null;
    // Each selected head row adds its org id for the parameter lookup and its number-to-id pair.
    for (int index : selectRows) {
      dyn = headCols.get(index);
      orgDyn = dyn.getDynamicObject("org");
      recOrgIdSet.add(orgDyn.getString("id"));
      org_IdMap.put(orgDyn.getString("number"), orgDyn.getString("id"));
    }

    // The parameter service is asked once for all collected org ids and answers keyed by org id.
    Map<String, String> paramMap =
        ParamUtil.getParam("eae607fb000143ac", billtype, recOrgIdSet);
    // Each org id value is replaced by its parameter value in place; for example org number 100
    // with id 5 and an answer {5: A} gives {100: A}.
    for (Map.Entry<String, String> map : org_IdMap.entrySet()) {
      org_IdMap.put(map.getKey(), paramMap.get(map.getValue()));
    }

    return org_IdMap;
  }

  /**
   * 获取可下推行的行信息，按来源单据分组
   */
  public Map<String, Object> getBillInfo(Map<String, String> batchExtEntryPro) {
    // 先获取所有可用的数据，排除掉数量是零的分录
    List<DynamicObject> entryList = getSelectedData(DETAIL_ENTRY_ENTITY);
    // 订单单据主键信息
    Map<String, Object> dataMap = new HashMap<>(8);
    for (DynamicObject entry : entryList) {
      Map<String, Object> detailMap = new HashMap<>();

      Object srcEntryId = entry.get("poentryid" + SUFFIX__DETAIL);
      if (srcEntryId == null || srcEntryId.toString().trim().isEmpty()) {
        continue;
      }

      // The IBatchReceiveGetEASTransferProperty hook runs once per row and returns a map from
      // detail field base names to the property names the receiving side expects.
      PurBatchReceiveContext context = new PurBatchReceiveContext();
      PluginExtendHelper.runExtend(
          IBatchReceiveGetEASTransferProperty.class.getSimpleName(), context);
      Map<String, String> transferPropertyMap = context.getTransferPropertyMap();

      // Base data values are sent as their number, missing values as an empty string and other
      // values as they are.
      for (Map.Entry<String, String> row : transferPropertyMap.entrySet()) {
        Object val = entry.get(row.getKey() + SUFFIX__DETAIL);
        String property = row.getValue();
        if (null == val) {
          detailMap.put(property, "");
        } else if (val instanceof DynamicObject) {
          Object number = DynamicObjectUtil.getBDNumberOfValue((DynamicObject) val);
          detailMap.put(property, number);
        } else {
          detailMap.put(property, val);
        }

      }

      BigDecimal recieveQty = CommonUtil.getBigDecimalPro(entry.get(RECEIVEQTY + SUFFIX__DETAIL));
      String entryIdStr = entry.getString("entryid1");
      String billIdStr = entry.getString("billid1");
      String billNoStr = entry.getString("billno1");
      // 生产日期
      Date proddate = entry.getDate("proddate" + SUFFIX__DETAIL);
      // 有效期至
      Date duedate = entry.getDate("duedate" + SUFFIX__DETAIL);
      String lot = entry.getString("lot" + SUFFIX__DETAIL);
      String suplot = entry.getString("suplot" + SUFFIX__DETAIL);
      detailMap.put("entryId", srcEntryId);
      detailMap.put("billid", entry.get("pobillid" + SUFFIX__DETAIL));
      detailMap.put("qty", recieveQty);
      detailMap.put("srcEntryId", entryIdStr);
      detailMap.put("srcBillId", billIdStr);
      detailMap.put("srcBillNo", billNoStr);
      // Dates go out twice, as yyyy-MM-dd text under proddate and duedate and as Date objects
      // under mfg and exp.
      detailMap.put("proddate",
          proddate == null ? "" : DateUtil.date2str(proddate, "yyyy-MM-dd"));
      detailMap.put("mfg", proddate == null ? "" : proddate);
      detailMap.put("duedate",
          duedate == null ? "" : DateUtil.date2str(duedate, "yyyy-MM-dd"));
      detailMap.put("exp", duedate == null ? "" : duedate);
      detailMap.put("lot", lot);
      detailMap.put("suplot", suplot);
      // With EAS configuration the names of the batch extension fields are sent as well.
      if (ApiConfigUtil.hasEASScmConfig()) {
        detailMap.put("extFieldSet", batchExtEntryPro.values());
      }
      // The extension stock values of the row are merged last, so they override keys with the same
      // name set above.
      detailMap.putAll(
              PurBatchStockHelper.assembleExtStockData(entry, batchExtEntryPro));
      dataMap.put(entryIdStr, detailMap);
    }
    
    return groupDataBySrcBillId(dataMap);
  }

  /**
   * Builds the batch extension field map itself and delegates.
   */
  @Deprecated
  public Map<String, Object> getBillInfo() {
    Map<String, String> batchExtEntryPro =
            PurBatchStockHelper.assembleBatchExtEntryPro();
    return getBillInfo(batchExtEntryPro);
  }

  /**
   * 按来源单据分组，启用XK配置时同一来源分录拆到不同分组
   */
  public Map<String, Object> groupDataBySrcBillId(Map<String, Object> dataMap) {
    Map<String, Object> groupedData = new HashMap<>();

    // An empty map also takes this branch and returns an empty result.
    if (!(ApiConfigUtil.hasXKScmConfig()) || dataMap.isEmpty()) {
      dataMap.forEach((key, val) -> {
        Map<String, Object> data = (Map<String, Object>) val;
        String srcBillId = String.valueOf(data.get("srcBillId"));
        List<Map<String, Object>> list =
            (List<Map<String, Object>>) groupedData.get(srcBillId);
        if (list == null) {
          list = new ArrayList<>();
        }
        list.add(data);
        groupedData.put(srcBillId, list);
      });
    } else {
      Collection<Object> values = dataMap.values();
      List<Object> valueList = new ArrayList<>(values);
      int num = 0;
      // With the XK configuration, entries that share a source entry id cannot sit in one group.
      // Each round places at most one of them under srcBillId_round number, and the rest wait for
      // the next round. For example, three rows with the same entryId on bill B end up in groups
      // B_1, B_2 and B_3.
      while (!valueList.isEmpty()) {
        num++;
        valueList = setGroupedData(valueList, groupedData, num);
      }
    }
    return groupedData;
  }

  /**
   * Places each row in group srcBillId_num unless that group already has a row with the same
   * entryId, which here holds the order entry id; the skipped rows are returned for the next
   * round.
   */
  private List<Object> setGroupedData(List<Object> values, Map<String, Object> groupedData, int num) {
    List<Object> unDoData = new ArrayList<>();
    for (Object o : values) {
      Map<String, Object> data = (Map<String, Object>) o;
      String srcBillId = String.valueOf(data.get("srcBillId"));
      String entryId = String.valueOf(data.get("entryId"));
      // The round number is joined to the bill id with a separator, so bill "1" in round 12 and
      // bill "11" in round 2 stay apart.
      String srcBillIdStr = srcBillId + "_" + num;
      List<Map<String, Object>> list =
          (List<Map<String, Object>>) groupedData.get(srcBillIdStr);
      // The first row for a group creates it.
      if (list == null) {
        list = new ArrayList<>();
        list.add(data);
        groupedData.put(srcBillIdStr, list);
        continue;
      }
      boolean present = list.stream().filter(l -> l.get("entryId").equals(entryId)).findAny()
          .isPresent();
      if (!present) {
        // 分组中没有该分录时加入，否则留待下一轮分组
        list.add(data);
        groupedData.put(srcBillIdStr, list);
        continue;
      }

      unDoData.add(data);
    }
    return unDoData;
  }

  /**
   * 获取下方列表中收货数量大于0的可用行
   */
  public List<DynamicObject> getSelectedData(String entryKey) {
    IFormView view = this.getView();
    EntryGrid grid = view.getControl(entryKey);
    int[] selectRows = grid.getSelectRows();
    List<DynamicObject> selectDynaObj = new ArrayList<>();
    if (selectRows == null || selectRows.length == 0) {
      view.showMessage(
          ResManager.loadKDString("请选中一条数据才能下推。", "PurBatchReceiveEditPlugin_3",
              "scm-pur-formplugin", new Object[0]));
      return selectDynaObj;
    }

    IDataModel model = this.getModel();
    DynamicObjectCollection entryCols =
        model.getEntryEntity(entryKey);

    // Only the selected rows with a receive quantity above zero are taken.
    for (int row : selectRows) {
      DynamicObject entry = entryCols.get(row);
      BigDecimal qty = entry.getBigDecimal(RECEIVEQTY + SUFFIX__DETAIL);
      if (qty.compareTo(BigDecimal.ZERO) > 0) {
        selectDynaObj.add(entry);
      }
    }
    return ReceiptUtil.getAvailableData(selectDynaObj, SUFFIX__DETAIL);
  }

  /**
   * Parses the API response into a map keyed by delivery entry id and applies it to the detail
   * grid, then the all grid. A null response returns null.
   */
  public Map<String, Object> handleResult(String msg) {
    if (msg == null) {
      return null;
    }
    try {
      Map<String, Object> map = (Map<String, Object>) JacksonJsonUtil.fromJson(msg, Map.class);
      log.info("解析成功");
      // The detail pass must run first: it lowers the remaining quantities in the cache, and the
      // all pass then copies the lowered values without subtracting again.
      this.dealDataByMsg(map, DETAIL_ENTRY_ENTITY, SUFFIX__DETAIL);
      log.info("详情解析成功");
      this.dealDataByMsg(map, ALL_ENTRY_ENTITY, SUFFIX_ALL);
      log.info("所有解析成功");
      return map;
    } catch (Exception e) {
      log.info("errordetail" + e.getMessage());
      log.info("errordetail start");
      StackTraceElement[] stacks = e.getStackTrace();
      for (int i = 0; i < stacks.length; i++) {
        log.info(stacks[i].toString());
      }
      log.info("errordetail end");
      throw new KDBizException(
          MessageFormat.format(ResManager.loadKDString("返回数据{0}{1}",
              "PurBatchReceiveEditPlugin_13", "scm-pur-formplugin", new Object[0]), "==>",
              msg));
    }
  }

  /**
   * 处理服务端返回的消息
   * 
   * @param map 消息
   * @param entryKey 标示下方的子单据体
   * @param index 标示下方单据体的字段名后缀
   */
  private void dealDataByMsg(Map<String, Object> map, String entryKey, String index) {
    IDataModel model = this.getModel();
    DynamicObjectCollection cols =
        model.getEntryEntity(entryKey);

    StringBuilder msgSB = new StringBuilder();
    BigDecimal receiveQty = BigDecimal.ZERO;
    BigDecimal restOfReceiveQty = BigDecimal.ZERO;
    BigDecimal rejQty = BigDecimal.ZERO;
    DynamicObject col = null;
    Object mapObj = null;
    Map<String, Object> msgMap = null;
    String errorMsg = null;
    String srcEntryIdStr = null;
    Object billNumber = null;

    // Holds the remaining receivable per entry id for this page, as stored by
    // bindDetailEntityData.
    Map<String, BigDecimal> restOfQtyMap = restOfReceiveQtyCache.get(getView().getPageId(), Map.class);

    for (int i = 0; i < cols.size(); i++) {
      col = cols.get(i);

      Long srcEntryId = col.getLong("entryid" + index);
      srcEntryIdStr = String.valueOf(srcEntryId);

      errorMsg = null;
      billNumber = null;
      mapObj = map.get(srcEntryIdStr);
      if (mapObj != null) {
        msgMap = (Map<String, Object>) mapObj;
        // A missing error becomes the text "null", which is neither empty nor null, so such a row
        // goes to the error branch.
        errorMsg = String.valueOf(msgMap.get("error"));

        if (errorMsg.isEmpty()) {
          billNumber = msgMap.get("billnumber");
          model.setValue("tobillno" + index, billNumber, i);
        }

        // The bill type column shows receipt text for toReceive and in-stock text for toInware;
        // other types leave it unchanged.
        if (TO_RECEIVE.equals(msgMap.get("billtype"))) {
          model.setValue("tobilltype" + index,
              ResManager.loadKDString("收货单", "PurBatchReceiveEditPlugin_14",
                  "scm-pur-formplugin", new Object[0]),
              i);
        } else if (TO_INWARE.equals(msgMap.get("billtype"))) {
          model.setValue("tobilltype" + index,
              ResManager.loadKDString("入库单", "PurBatchReceiveEditPlugin_15",
                  "scm-pur-formplugin", new Object[0]),
              i);
        }

        Object billstatus = msgMap.get("billstatus");
        if (billstatus != null && !billstatus.toString().isEmpty()) {
          model.setValue("tobillstatus" + index, msgMap.get("billstatus"), i);
        }

        // Success clears the row's reason, which also lets writePartRejData pick the row up.
        if (errorMsg == null || errorMsg.length() == 0) {
          model.setValue("reason" + index, null, i);

          receiveQty = col.getBigDecimal(RECEIVEQTY + index);
          if (DETAIL_ENTRY_ENTITY.equals(entryKey)) {
            // Only detail rows have a reject input; for the all grid the reject stays zero.
            rejQty = col.getBigDecimal("newrejqty1");
          }

          if (null != restOfQtyMap) {
            restOfReceiveQty = restOfQtyMap.get(srcEntryIdStr);
            // In the detail pass the remainder drops by receive plus reject; for example remainder
            // 10, receive 6 and reject 1 leave 3, and the receive field is reset to 3 for the next
            // push.
            if (restOfReceiveQty != null && !ALL_ENTRY_ENTITY.equals(entryKey)) {
              restOfQtyMap.put(srcEntryIdStr, restOfReceiveQty.subtract(receiveQty)
                  .subtract(rejQty));
            }

            if (restOfReceiveQty != null) {
              model.setValue(RECEIVEQTY + index, restOfQtyMap.get(srcEntryIdStr), i);
            }

            if (DETAIL_ENTRY_ENTITY.equals(entryKey)
                && null != originReceiveQtyCache.get(getView().getPageId() + srcEntryIdStr,
                    BigDecimal.class)) {
              // The original receivable cache is keyed by page id and entry id. It is reduced by
              // the same received plus rejected amounts so that the later limit checks in
              // propertyChanged use the new ceiling.
              originReceiveQtyCache.put(getView().getPageId() + srcEntryIdStr,
                  originReceiveQtyCache.get(getView().getPageId() + srcEntryIdStr, BigDecimal.class)
                      .subtract(receiveQty).subtract(rejQty));
            }

          }
        } else {
          // Failure stores the error in the row's reason; each distinct error text is added to the
          // summary once.
          model.setValue("reason" + index, errorMsg, i);

          if (!msgSB.toString().contains(errorMsg)) {
            if (billNumber != null && !msgSB.toString().contains(billNumber.toString())) {
              msgSB.append(billNumber);
            }
            msgSB.append(errorMsg).append(";\n");
          }
        }
      }
    }

    // The map is written back even when it was never in the cache.
    restOfReceiveQtyCache.put(getView().getPageId(), restOfQtyMap);

    // 所有下方的列表不提示消息
    if (ALL_ENTRY_ENTITY.equals(entryKey)) {
      return;
    }

    IFormView view = this.getView();
    if (msgSB.length() == 0) {
      view.showSuccessNotification(ResManager.loadKDString("生成成功。",
          "PurBatchReceiveEditPlugin_16", "scm-pur-formplugin", new Object[0]));
    } else {
      view.showMessage(ResManager.loadKDString("单据生成失败。",
          "PurBatchReceiveEditPlugin_17", "scm-pur-formplugin", new Object[0]),
          msgSB.toString(), MessageTypes.Default);
    }
  }

  /**
   * 查询并加载数据，取数逻辑可通过扩展插件覆写
   */
  private void allotDynamicData(Boolean isGoodsOrderPush) {
    log.info("###batchReceive 开始查询数据");
    IFormView view = this.getView();
    PurBatchReceiveContext context = new PurBatchReceiveContext();
    getPluginExtendHelper(context);
    // The whole page cache, including query filter values and the supplier chosen in the tree,
    // goes to the hooks.
    context.setCacheParams(view.getPageCache().getAll());
    // isFirst is absent on the first load of a page and "1" from then on, so hooks can tell the
    // first load apart.
    context.setIsFirst(getPageCache().get(IS_FIRST));
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    context.setCustomfilter(customParams.get("customfilter"));
    context.setEnttityKey(assembleShowEntryKey());
    this.getPageCache().put(IS_FIRST, "1");

    // The hooks run in this order because the filter and data steps read what the selector step
    // put in the context.
    PluginExtendHelper.runExtend(IBatchReceiveGetSelector.class.getSimpleName(), context);
    PluginExtendHelper.runExtend(IBatchReceiveGetFilter.class.getSimpleName(), context);
    PluginExtendHelper.runExtend(IBatchReceiveGetData.class.getSimpleName(), context);

    DynamicObject[] dynamicObjects = context.getDynamicObjects();

    // 其他过滤
    dynamicObjects = doOtherFilter(dynamicObjects);

    //malorder单跳转采购收货单处理
    String  sourceBill = this.getPageCache().get("sourceBill");
    // Mall order pages keep only entries whose order entry id was passed in by the caller.
    if("mal_order".equals(sourceBill)){
      List<String> purOrderEntryId = (List<String>) customParams.get("purOrderEntryIds");
      dynamicObjects = this.doFromMalOrderJumpFilter(dynamicObjects, purOrderEntryId);
    }

    log.info("###batchReceive 查询数据结束");

    // With no data the grids are cleared and the tree is reset to its root alone.
    if (dynamicObjects == null || dynamicObjects.length == 0) {

      clearData();
      bindTreeData(null);
      view.updateView();

      if (!isGoodsOrderPush) {
        view.showTipNotification(ResManager.loadKDString("对不起，暂无相关数据。",
            "PurBatchReceiveEditPlugin_18", "scm-pur-formplugin", new Object[0]));

      }

      return;
    }

    clearData();
    // 构造左侧树形
    if (!"1".equals(getPageCache().get("isTreeNodeClick"))) {
      bindTreeData(dynamicObjects);
    }

    log.info("###开始构造数据!");

    // Fills the head grid and, inside bindEntityData, the all grid from the same bills; the detail
    // grid stays empty until a head row is clicked.
    bindEntityData(dynamicObjects, HEAD_ENTRY_ENTITY, "");

    EntryGrid  headEntry  = this.getControl(HEAD_ENTRY_ENTITY);

    // Clears the grid state so no selection from before the reload applies to the new rows.
    headEntry.clearEntryState();
  }

  /**
   * Returns an empty map.
   */
  @Deprecated
  public Map<String, Map<String, Object>> assembleQueryFilterMap() {
    Map<String, Map<String, Object>> queryFilterMap =
        new HashMap<String, Map<String, Object>>();
    return queryFilterMap;
  }

  /**
   * Uses the ENTRY_KEY custom parameter as the entity to load, with pur_saloutstock as the
   * default.
   */
  protected String assembleShowEntryKey() {
    Map<String, Object> showParameterMap = this.getView().getFormShowParameter()
        .getShowParameter().getCustomParams();
    if (showParameterMap != null) {
      String keyStr = (String) showParameterMap.get("ENTRY_KEY");
      if (keyStr != null) {
        return keyStr;
      }
    }

    return "pur_saloutstock";

  }

  /**
   * Returns head and materialentry select fields for pur_saloutstock and an empty string for any
   * other entity.
   */
  @Deprecated
  public String assembleSelectFilds(String entityKey) {
    String selectFields = "";
    if (entityKey.equals("pur_saloutstock")) {
      selectFields = DynamicObjectUtil.getSelectfields(entityKey, false);
      selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields,
          "pur_saloutstock",
          "materialentry", false);
    }
    return selectFields;
  }

  /**
   * Returns its input; subclasses can override it to drop bills before they are shown.
   */
  public DynamicObject[] doOtherFilter(DynamicObject[] dynamicObjects) {
    return dynamicObjects;
  }

  /**
   * Clears all four grids, so a reload also drops detail and summary rows the user was editing.
   */
  private void clearData() {
    IDataModel model = this.getModel();
    model.deleteEntryData(HEAD_ENTRY_ENTITY);
    model.deleteEntryData(DETAIL_ENTRY_ENTITY);
    model.deleteEntryData(SUM_ENTRY_ENTITY);
    model.deleteEntryData(ALL_ENTRY_ENTITY);
  }

  /**
   * Adds one row per distinct bill id, copying each value whose key plus suffix is a field of the
   * grid. A source id goes to billid plus suffix, and only when id plus suffix is a field. The all
   * grid is then filled from the same bills.
   */
  public void bindEntityData(DynamicObject[] dynamicObjects, String entryEntityKey, String index) {
    if (dynamicObjects == null || dynamicObjects.length <= 0) {
      return;
    }
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(
        model.getEntityEntity(entryEntityKey).getDynamicObjectType());

    int rowCount = 0;
    TableValueSetter vs = new TableValueSetter();
    Set<Object> idSet = new HashSet<Object>();
    for (DynamicObject dynamicObject : dynamicObjects) {
      if (!idSet.contains(dynamicObject.get("id"))) {
        idSet.add(dynamicObject.get("id"));
      } else {
        continue;
      }

      Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
      Iterator<Map.Entry<String, Object>> iterator = objectMap.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, Object> entry = iterator.next();
        if (propertiesentity.contains(entry.getKey() + index)
            && !("id".equals(entry.getKey()))) {
          vs.set(entry.getKey() + index, entry.getValue(), rowCount);
        } else if (propertiesentity.contains(entry.getKey() + index)
            && "id".equals(entry.getKey())) {
          vs.set("billid" + index, entry.getValue(), rowCount);
        }
      }

      rowCount++;
    }

    model.batchCreateNewEntryRow(entryEntityKey, vs);

    bindDetailEntityData(dynamicObjects, ALL_ENTRY_ENTITY, SUFFIX_ALL);
  }

  /**
   * Adds one all-grid row per distinct entry that still has something to receive and is not
   * closed, and stores each row's remainder as this page's remaining map in the cache.
   */
  protected void bindDetailEntityData(DynamicObject[] dynamicObj, String entryEntityKey,
      String index) {
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

    List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(
        model.getEntityEntity(entryEntityKey).getDynamicObjectType());

    if (dynamicObj == null || dynamicObj.length <= 0) {
      return;
    }

    int rowCount = 0;
    Set<Object> entryIdSet = new HashSet<>();
    TableValueSetter vs = new TableValueSetter();
    Map<String, BigDecimal> restOfQtyMap = new HashMap<>();
    for (DynamicObject bill : dynamicObj) {
      DynamicObjectCollection entryDynamicObjects =
          DynamicObjectUtil.getEntryEntityData(bill);
      for (DynamicObject entry : entryDynamicObjects) {
        // An entry seen in an earlier bill is not added twice.
        if (entryIdSet.contains(entry.getPkValue())) {
          continue;
        }
        entryIdSet.add(entry.getPkValue());
        BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get("qty"));
        BigDecimal sumInstockQty =
            CommonUtil.getBigDecimalPro(entry.get("suminstockqty"));
        BigDecimal sumReceiptQty =
            CommonUtil.getBigDecimalPro(entry.get("sumreceiptqty"));

        // 剩余收货数量 = 数量 - (累计收货数量、累计入库数量两个值取大值)
        BigDecimal receiveQty =
            qty.subtract(sumReceiptQty.compareTo(sumInstockQty) >= 0 ? sumReceiptQty
                : sumInstockQty);

        // The remainder is qty minus the larger of cumulative receipt and in-stock, minus total
        // rejects; for example 100 - max(30, 40) - 5 = 55.
        BigDecimal totalRejQty = CommonUtil.getBigDecimalPro(entry.get("rejectqty"));
        receiveQty = receiveQty.subtract(totalRejQty);

        // Rows with nothing left and closed entries are skipped before any value goes into the
        // setter.
        if (receiveQty.compareTo(BigDecimal.ZERO) <= 0
            || entry.getString("entrystatus").equals(BillEntryStatusEnum.CLOSED.getVal())) {
          continue;
        }
        Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(entry);
        Iterator<Map.Entry<String, Object>> iterator = objectMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, Object> entryMap = iterator.next();
          if (propertiesentity.contains(entryMap.getKey() + index)
              && !("id".equals(entryMap.getKey()))) {
            vs.set(entryMap.getKey() + index, entryMap.getValue(), rowCount);
          } else if (propertiesentity.contains(entryMap.getKey() + index)
              && "id".equals(entryMap.getKey())) {
            vs.set("billid" + index, entryMap.getValue(), rowCount);
          }
        }

        // Entry and bill keys are set after the copy, so they override anything the copy wrote to
        // those fields.
        vs.set("entryid" + index, entry.getPkValue(), rowCount);
        vs.set("billid" + index, bill.getPkValue(), rowCount);

        restOfQtyMap.put(String.valueOf(entry.getPkValue()), receiveQty);
        vs.set(RECEIVEQTY + index, receiveQty, rowCount);
        vs.set("rejqty" + index, totalRejQty, rowCount);

        DynamicObject org = bill.getDynamicObject("org");
        // A bill without an org writes 0L into org.
        vs.set("org" + index, org != null ? org.getPkValue() : 0l, rowCount);
        // 订单单据编号
        vs.set("billno" + index, bill.get("billno"), rowCount);

        vs.set("supplier" + index,
            DynamicObjectUtil.getDynamicObjectPk(bill, "supplier"),
            rowCount);

        vs.set("businesstype" + index,
                DynamicObjectUtil.getDynamicObjectPk(bill, "businesstype"), rowCount);

        // 加入分录
        rowCount++;
      }
    }

    // Replaces this page's whole remaining map, so quantities from before the reload are dropped.
    restOfReceiveQtyCache.put(getView().getPageId(), restOfQtyMap);
    model.batchCreateNewEntryRow(entryEntityKey, vs);
  }

  /**
   * Always resets the tree to the root "0" and adds one child per distinct supplier of the bills;
   * null or empty input leaves only the root.
   */
  public void bindTreeData(DynamicObject[] dynamicObjects) {
    TreeView treeView = this.getControl("treeviewap");
    TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部",
        "PurBatchReceiveEditPlugin_0", "scm-pur-formplugin", new Object[0]));
    treeView.deleteAllNodes();
    treeView.addNode(rootNode);
    treeView.focusNode(rootNode);
    if (dynamicObjects == null || dynamicObjects.length <= 0) {
      return;
    }
    List<TreeNode> treeNodes = new ArrayList<>();
    Set<String> nodeIdSet = new HashSet<>();
    for (DynamicObject obj : dynamicObjects) {
      DynamicObject supplier = obj
          .getDynamicObject("supplier");
      if (null != supplier) {
        String supplierPk = String.valueOf(supplier.getPkValue());
        if (!nodeIdSet.contains(supplierPk)) {
          nodeIdSet.add(supplierPk);
          TreeNode node = new TreeNode("0", supplierPk, supplier.getString("name"));
          treeNodes.add(node);
        }
      }
    }
    treeView.addNodes(treeNodes);
    treeView.expand("0");
  }

  /**
   * Adds the node click listener once the tree control exists.
   */
  @Override
  public void initialize() {
    super.initialize();
    TreeView treeView = this.getControl("treeviewap");
    treeView.addTreeNodeClickListener(this);
  }

  /**
   * Opens the bill behind a clicked link: the head billno opens the delivery bill, detail billno1
   * the delivery bill and pobillno1 the order. Other fields leave the entity key null and nothing
   * opens.
   */
  @Override
  public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {
    EntryGrid grid = (EntryGrid) heperLinkEvent.getSource();
    String gridKey = grid.getKey();
    Object val = null;
    String entityKey = null;
    String property = heperLinkEvent.getFieldName();
    if (gridKey.equals(HEAD_ENTRY_ENTITY)) {
      val = grid.getModel().getValue(property);
      if ("billno".equals(property)) {
        entityKey = "pur_saloutstock";
      }
      showBillForm(val, entityKey);
    } else if (gridKey.equals(DETAIL_ENTRY_ENTITY)) {
      val = grid.getModel().getValue(property);
      if ("billno1".equals(property)) {
        entityKey = "pur_saloutstock";
      } else if ("pobillno1".equals(property)) {
        entityKey = "pur_order";
      }
      showBillForm(val, entityKey);
    }
  }

  /**
   * Looks up the bill id by bill number and opens the bill read-only in a new main tab; a null
   * value or entity key does nothing.
   */
  public void showBillForm(Object val, String entityKey) {
    if (val == null || entityKey == null || entityKey.isEmpty()) {
      return;
    }
    Map<String, Object> param = new HashMap<>();
    param.put("billno", val);
    DynamicObject dynaObject = ORMUtil.queryOneByPro(entityKey, "id,billno", param);
    getView()
        .showForm(
            BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage,
                OperationStatus.VIEW, (Long) dynaObject.getPkValue(), new HashMap(), null));
  }

  /**
   * A supplier node sets the supplier filter and the click flag, so the reload keeps the tree; the
   * root node clears the filter. The flag is reset after the reload.
   */
  @Override
  public void treeNodeClick(TreeNodeEvent evt) {
    Object nodeId = evt.getNodeId();
    if (!nodeId.equals("0")) {

      this.getPageCache().put("isTreeNodeClick", "1");
      this.getPageCache().put("supplier", nodeId.toString());
    } else {
      this.getPageCache().remove("supplier");
    }

    allotDynamicData(false);
    TreeView treeView = this.getControl("treeviewap");
    // The clicked node is focused again after the reload.
    treeView.focusNode(new TreeNode("0", evt.getNodeId().toString(), ""));
    this.getPageCache().put("isTreeNodeClick", "0");
    this.getView().updateView();

  }



  /**
   * Only head grid clicks act: the detail grid is rebuilt from all selected head rows, then the
   * summary grid from the detail grid.
   */
  @Override
  public void entryRowClick(RowClickEvent evt) {
    EntryGrid grid = (EntryGrid) evt.getSource();
    IDataModel model = grid.getModel();
    String entryKey = grid.getKey();

    if (HEAD_ENTRY_ENTITY.equals(entryKey)) {
      int[] selectedIndexs = grid.getEntryState().getSelectedRows();
      List<DynamicObject> selectedRows = new ArrayList<>(selectedIndexs.length);
      DynamicObjectCollection col =
          model.getEntryEntity(entryKey);
      for (int i = 0; i < selectedIndexs.length; i++) {
        selectedRows.add(col.get(selectedIndexs[i]));
      }
      model.deleteEntryData(DETAIL_ENTRY_ENTITY);
      addDetailData(selectedRows, DETAIL_ENTRY_ENTITY, SUFFIX__DETAIL);
      sumMaterialQty(SUM_ENTRY_ENTITY, SUFFIX_SUM);

    }

  }

  /**
   * Copies the all-grid rows of the clicked bills into the detail grid, resets their receivable
   * ceilings in the cache, caches shelf-life and lot flags per org and material, and selects every
   * new row.
   */
  public void addDetailData(List<DynamicObject> selectedRows, String entryKey, String index) {
    getModel().beginInit();
    int rowCount = 0;
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    DynamicObjectCollection allEntryEntityCol =
        model.getEntryEntity(ALL_ENTRY_ENTITY);

    // The original-quantity cache is shared by every page and keyed by page id and entry id. This
    // page's entries are removed, and then only the entries of the clicked bills are added back.
    for (DynamicObject row : allEntryEntityCol) {
      originReceiveQtyCache.remove(getView().getPageId() + row.get("entryid" + SUFFIX_ALL));
    }

    List<String> propertiesentity = DynamicObjectUtil
        .getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
    TableValueSetter vs = new TableValueSetter();
    for (DynamicObject selectRow : selectedRows) {
      // A head row's billid matches the billid4 of its entries in the all grid.
      String billId = selectRow.get("billid").toString();
      for (DynamicObject row : allEntryEntityCol) {
        String currBillId = row.get("billid" + SUFFIX_ALL).toString();
        String entryId = row.get("entryid" + SUFFIX_ALL).toString();
        if (billId.equals(currBillId)) {

          Map<String, Object> objectMap = DynamicObjectUtil.object2MapByQuery(row);
          Iterator<Map.Entry<String, Object>> iterator = objectMap.entrySet().iterator();
          BigDecimal receiveQty = BigDecimal.ZERO;
          while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            // Field keys are renamed from the all suffix to the detail suffix; for example
            // entryid4 becomes entryid1.
            String newKey = key.replaceAll(SUFFIX_ALL, SUFFIX__DETAIL);

            // Only receiveqty4 maps to this key, so the sum is that row's current remainder, which
            // becomes its ceiling.
            if (("receiveqty1").equals(newKey)) {
              receiveQty = receiveQty.add(new BigDecimal(value.toString()));
            }

            if (propertiesentity.contains(newKey) && !("id".equals(newKey))
                && !("seq".equals(newKey))) {
              vs.set(newKey, value, rowCount);
            }

            // 物料名称文本为空时取物料名称
            if (("materialnametext1").equals(newKey)
                && (value == null || value.equals(""))) {
              vs.set(newKey,
                  row.getString("material" + SUFFIX_ALL + ".name"), rowCount);
            }
          }

          setMaterialEnableshelflifeMap(row.getString("org" + SUFFIX_ALL + ".id"),
              row.getString("material" + SUFFIX_ALL + ".id"));
          // The ceiling is the remainder at the time the row is shown.
          originReceiveQtyCache.put(getView().getPageId() + entryId, receiveQty);
          // 加入分录
          rowCount++;
        }
      }
    }
    model.batchCreateNewEntryRow(entryKey, vs);
    this.getView().updateView(entryKey);
    // Row enabling reads the flags that setMaterialEnableshelflifeMap just cached.
    setRowEnable();
    // An empty key selects every row, so the new detail rows start out selected for a push.
    setSelect(entryKey, index, "");
    getModel().endInit();

  }

  /**
   * Caches, once per org and material, whether shelf-life and lot management are enabled; material
   * without inventory info counts as false for both.
   */
  private void setMaterialEnableshelflifeMap(String orgid, String materialid) {
    if (StringUtils.isEmpty(orgid) || StringUtils.isEmpty(materialid)) {
      return;
    }
    if (getPageCache().get("enableshelflifemgr" + orgid + materialid) != null) {
      return;
    }
    Set<Long> materialSet = new HashSet<>(1);
    materialSet.add(Long.parseLong(materialid));
    Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialSet,
        Long.parseLong(orgid), "materialid,id,enablelot,enableshelflifemgr");
    boolean enableshelflifemgr = false;
    boolean enablelot = false;
    if (materialMap.get(Long.parseLong(materialid)) != null) {
      DynamicObject materialInvInfo = materialMap.get(Long.parseLong(materialid));
      enableshelflifemgr = materialInvInfo.getBoolean("enableshelflifemgr");
      enablelot = materialInvInfo.getBoolean("enablelot");
    }

    getPageCache().put("enableshelflifemgr" + orgid + materialid,
        String.valueOf(enableshelflifemgr));
    getPageCache().put("enablelot" + orgid + materialid, String.valueOf(enablelot));

  }

  /**
   * Selects the rows whose billid plus suffix equals the key, or every row when the key is empty.
   */
  public void setSelect(String entryKey, String index, String key) {
    IDataModel model = this.getModel();
    DynamicObjectCollection col =
        model.getEntryEntity(entryKey);

    EntryGrid grid = this.getView().getControl(entryKey);
    List<Integer> selectedList = new ArrayList<>();
    for (int i = 0; i < col.size(); i++) {
      String rowKey = col.get(i).get("billid" + index).toString();
      if (key.equals(rowKey)) {
        selectedList.add(i);
        continue;
      } else if (key.isEmpty()) {
        selectedList.add(i);

        continue;
      }
    }
    if (selectedList.size() > 0) {
      int[] selected = CommonUtil.list2Array(selectedList);
      grid.selectRows(selected, 1);
    }
  }

  /**
   * Rebuilds the summary grid with one row per material and unit pair, summing qty and receive
   * quantity; for example rows of material 7 and unit 3 with qty 10 and 5 and receive 8 and 5 give
   * 7_3 with 15 and 13.
   */
  public void sumMaterialQty(String entryKey, String index) {
    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    model.deleteEntryData(entryKey);
    DynamicObjectCollection detailEntryEntityCol =
        model.getEntryEntity(DETAIL_ENTRY_ENTITY);
    Map<String, SumMaterailInfo> sumMaterialMap = new HashMap<>();
    for (DynamicObject col : detailEntryEntityCol) {
      long materialId = DynamicObjectUtil.getDynamicObjectPk(col, "material" + SUFFIX__DETAIL);
      long unitId = DynamicObjectUtil.getDynamicObjectPk(col, "unit" + SUFFIX__DETAIL);
      // The summary key joins the material id and unit id with a separator. propertyChanged
      // builds groupkey2 the same way, so both must stay identical.
      String key = materialId + "_" + unitId;

      BigDecimal qty = CommonUtil.getBigDecimalPro(col.get("qty" + SUFFIX__DETAIL));
      BigDecimal receiveQty =
          CommonUtil.getBigDecimalPro(col.get(RECEIVEQTY + SUFFIX__DETAIL));
      String materialnametext = col.getString("materialnametext" + SUFFIX__DETAIL);
      SumMaterailInfo sumMaterial = sumMaterialMap.get(key);
      if (sumMaterial == null) {
        sumMaterial = new SumMaterailInfo();
        sumMaterial.setKey(key).setMaterialId(materialId).setUnitId(unitId)
            .setMaterialnametext(materialnametext);
        sumMaterial.addQty(qty).addReceiveQty(receiveQty);
        sumMaterialMap.put(key, sumMaterial);
        continue;
      }
      sumMaterial.addQty(qty).addReceiveQty(receiveQty);
    }
    TableValueSetter vs = new TableValueSetter();
    int rowCount = 0;
    for (Map.Entry<String, SumMaterailInfo> entry : sumMaterialMap.entrySet()) {
      vs.set("groupkey" + index, entry.getValue().getKey(), rowCount);
      vs.set("material" + index, entry.getValue().getMaterialId(), rowCount);
      vs.set("unit" + index, entry.getValue().getUnitId(), rowCount);
      vs.set("qty" + index, entry.getValue().getQty(), rowCount);
      vs.set(RECEIVEQTY + index, entry.getValue().getReceiveQty(), rowCount);
      vs.set("materialnametext" + index, entry.getValue().getMaterialnametext(), rowCount);

      rowCount++;
    }

    model.batchCreateNewEntryRow(entryKey, vs);

  }

  /**
   * The query form's result is handled by the queryfilter branch of closedCallBack.
   */
  public void openQueryFilterPage() {
    this.getView().showForm(
        BillFormUtil.assembleShowDynamicFormParam("pur_sendquery", new HashMap<>(),
            new CloseCallBack(this, ACTION_QUERYFILTER), ShowType.Modal));

  }

  /**
   * 数量变化的时候校验并更新汇总
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String property = e.getProperty().getName();
    IDataModel model = this.getModel();
    if ("receiveqty1".equals(property)) {
      ChangeData[] changedData = e.getChangeSet();
      DynamicObjectCollection sumCols =
          model.getEntryEntity(SUM_ENTRY_ENTITY);
      for (ChangeData data : changedData) {
        boolean isOverMaxRece = false;
        boolean isOverMaxReceAndRej = false;
        DynamicObject dynamicObj = data.getDataEntity();
        BigDecimal oldVal = CommonUtil.getBigDecimalPro(data.getOldValue());
        BigDecimal newVal = CommonUtil.getBigDecimalPro(data.getNewValue());
        int rowIndex = data.getRowIndex();
        // 取缓存的可收货数量
        String entryid1 = dynamicObj.getString("entryid" + SUFFIX__DETAIL);
        // The ceiling comes from the cache filled in addDetailData; with no ceiling neither the
        // checks nor the summary update run.
        BigDecimal receiveQty =
            originReceiveQtyCache.get(getView().getPageId() + entryid1, BigDecimal.class);
        BigDecimal rejQtyBigDecimal =
            dynamicObj.getBigDecimal("newrejqty1");
        if (receiveQty != null) {
          // A receive above the ceiling is reset to the ceiling; for example ceiling 10 and input
          // 12 reset to 10.
          if (newVal.compareTo(receiveQty) > 0) {
            getView().showMessage(MessageFormat.format(ResManager.loadKDString(
                "第{0}行收货数量不允许大于的发货数量",
                "PurBatchReceiveEditPlugin_19", "scm-pur-formplugin", new Object[0]),
                String.valueOf(rowIndex + 1)));
            isOverMaxRece = true;
          } else if (null != receiveQty && null != rejQtyBigDecimal && (rejQtyBigDecimal
              .add(newVal).compareTo(receiveQty) > 0)) {
            getView().showMessage(MessageFormat.format(ResManager.loadKDString(
                "第{0}行收货数量和不合格数量之和不允许大于的发货数量",
                "PurBatchReceiveEditPlugin_20", "scm-pur-formplugin", new Object[0]),
                String.valueOf(rowIndex + 1)));
            // When receive plus reject exceeds the ceiling the reject is cleared; for example
            // ceiling 10, reject 3 and receive 8 give 11, so reject becomes 0.
            isOverMaxReceAndRej = true;
          }
          long materialId = DynamicObjectUtil.getDynamicObjectPk(dynamicObj, "material1");
          long unitId = DynamicObjectUtil.getDynamicObjectPk(dynamicObj, "unit1");
          // The summary row with the same key as sumMaterialQty gets the difference; for example 5
          // changed to 8 adds 3.
          String groupKey = materialId + "_" + unitId;
          for (int i = 0; i < sumCols.size(); i++) {
            String sumGroupKey = sumCols.get(i).getString("groupkey2");
            if (groupKey.equals(sumGroupKey)) {
              BigDecimal sumReceiveQty = CommonUtil.getBigDecimalPro(
                  sumCols.get(i).get(RECEIVEQTY + SUFFIX_SUM));
              // 在变化的值的基础上加上差值
              model.setValue(RECEIVEQTY + SUFFIX_SUM, sumReceiveQty.add(newVal.subtract(oldVal)),
                  i);
            }
          }
        }
        if (isOverMaxRece) {
          getModel().setValue("receiveqty1", receiveQty, rowIndex);
        }
        if (isOverMaxReceAndRej) {
          getModel().setValue("newrejqty1", BigDecimal.ZERO,
              rowIndex);
        }
      }
    }

    if ("newrejqty1".equals(property)) {
      ChangeData[] changedData = e.getChangeSet();
      for (ChangeData data : changedData) {
        DynamicObject dynamicObj = data.getDataEntity();
        int rowIndex = data.getRowIndex();
        // A reject edit is checked against the same ceiling; for example ceiling 10 and receive 7
        // allow a reject of up to 3.
        String entryid1 = dynamicObj.getString("entryid" + SUFFIX__DETAIL);
        BigDecimal receiveQty =
            originReceiveQtyCache.get(getView().getPageId() + entryid1, BigDecimal.class);
        BigDecimal rejQtyBigDecimal =
            dynamicObj.getBigDecimal("newrejqty1");
        BigDecimal recQty = dynamicObj.getBigDecimal("receiveqty1");
        if (receiveQty != null && null != rejQtyBigDecimal
            && (rejQtyBigDecimal.add(recQty).compareTo(receiveQty) > 0)) {
          getView().showMessage(MessageFormat.format(ResManager.loadKDString(
              "第{0}行收货数量和不合格数量之和不允许大于的发货数量", "PurBatchReceiveEditPlugin_20",
              "scm-pur-formplugin", new Object[0]), String.valueOf(rowIndex + 1)));
          getModel().setValue("newrejqty1", BigDecimal.ZERO,
              rowIndex);
        }
      }
    }

    if ("warehouse1".equals(property)) {
      // Only the first changed row clears its location, since a location belongs to one warehouse.
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      // 更改仓库重置库位
      model.setValue("location1", null, rowIndex);
    }
    // Edits in this form are not treated as unsaved changes.
    getModel().setDataChanged(false);
  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    // The remaining cache is keyed by page id, but the original cache is keyed by page id and entry
    // id, so the second remove matches no key that this class writes.
    restOfReceiveQtyCache.remove(getView().getPageId());
    originReceiveQtyCache.remove(getView().getPageId());
  }

  /**
   * 校验明细行物料启用保质期管理时是否同时满足 条件1：生产日期、到期日期不能为空 条件2：生产日期不能大于到期日期
   */
  private boolean checkMaterialEnableshelflife() {
    DynamicObjectCollection col =
        this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
    StringBuilder msg = new StringBuilder();
    boolean enableshelflife = false;
    int rowIndex = 1;
    for (DynamicObject row : col) {
      boolean enableshelflifemgr = Boolean.parseBoolean(getPageCache().get(
          "enableshelflifemgr" + row.getString("org1.id") + row.getString("material1.id")));
      Date proddate = row.getDate("proddate" + SUFFIX__DETAIL);
      Date duedate = row.getDate("duedate" + SUFFIX__DETAIL);
      if (enableshelflifemgr && (proddate == null || duedate == null)) {
        msg.append(MessageFormat.format(ResManager.loadKDString(
            "第{0}行物料已开启保质期管理，生产日期和到期日期不允许为空,请输入\n",
            "PurBatchReceiveEditPlugin_21", "scm-pur-formplugin", new Object[0]),
            String.valueOf(rowIndex)));
        enableshelflife = true;
      }

      if (enableshelflifemgr && proddate != null && duedate != null
          && (proddate.after(duedate))) {
        msg.append(MessageFormat.format(ResManager.loadKDString(
            "第{0}行物料已开启保质期管理，生产日期不能大于到期日期,请输入\n",
            "PurBatchReceiveEditPlugin_22", "scm-pur-formplugin", new Object[0]),
            String.valueOf(rowIndex)));
        enableshelflife = true;
      }

      rowIndex++;
    }

    String message = ResManager.loadKDString("单据生成失败。",
        "PurBatchReceiveEditPlugin_17", "scm-pur-formplugin", new Object[0]);

    if (enableshelflife) {
      this.getView().showMessage(message, msg.toString(), MessageTypes.Default);
    }

    return enableshelflife;
  }

  /**
   * 根据物料是否启用保质期和批号管理，设置行是否可编辑
   */
  private void setRowEnable() {
    DynamicObjectCollection col =
        this.getModel().getEntryEntity(DETAIL_ENTRY_ENTITY);
    IFormView view = this.getView();
    int rowIndex = 0;

    for (DynamicObject row : col) {
      boolean enableshelflifemgr = Boolean.parseBoolean(getPageCache().get(
          "enableshelflifemgr" + row.getString("org1.id") + row.getString("material1.id")));
      boolean enablelot = Boolean.parseBoolean(getPageCache().get(
          "enablelot" + row.getString("org1.id") + row.getString("material1.id")));
      view.setEnable(enableshelflifemgr, rowIndex, new String[] {"proddate" + SUFFIX__DETAIL});
      view.setEnable(enableshelflifemgr, rowIndex, new String[] {"duedate" + SUFFIX__DETAIL});
      view.setEnable(enablelot, rowIndex, new String[] {"lot1"});
      rowIndex++;
    }
  }

  /**
   * Asks the external API for conversion rules of the selected rows to the given target type; with
   * no qualifying row it returns an empty string.
   */
  @Deprecated
  public String getBotpRule(String targetBillType) {
    Map<String, Object> billInfoMap = getBillIdInfo();
    String rules = "";
    if (0 < billInfoMap.size()) {
      Map<String, Object> param = new HashMap<>();
      billInfoMap.put("targetBillType", targetBillType);
      billInfoMap.put("srctype", "order");
      param.put("data", billInfoMap);
      param.put("code", "200");
      rules = ApiUtil.botpQuery(param);
    }

    return rules;
  }

  /**
   * Opens the rule list form unless the only rule returned carries an error.
   */
  @Deprecated
  public void openBotpListPage(List<Object> ruleList, String toBillType) {
    IFormView view = this.getView();
    if (ruleList.size() == 1) {
      Map<String, Object> ruleMap = (Map<String, Object>) ruleList.get(0);
      Object error = ruleMap.get("error");

      if (null != error && error.toString().trim().length() > 0) {
        view.showMessage(
            MessageFormat.format(ResManager.loadKDString("未找到转换规则，原因：{0}",
                "PurBatchReceiveEditPlugin_12", "scm-pur-formplugin", new Object[0]),
                error));
        return;
      }
    }

    Map<String, Object> param = new HashMap<>();
    param.put("rules", ruleList);
    param.put("tobilltype", toBillType);
    view.showForm(BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param,
        new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal));
  }

  /**
   * <p>
   * 校验明细行中商品类协同采购订单行 <br>
   * 不能同时包含商品类和物料类的采购订单行，商品类行不支持生成入库单
   * </p>
   */
  private boolean receiveCheckIsGoodsBizTypeOnly(String itemKey) {
    IFormView view = this.getView();
    EntryGrid grid = view.getControl(DETAIL_ENTRY_ENTITY);
    DynamicObject[] datas = grid.getEntryData().getDataEntitys();
    if (null == datas || datas.length == 0) {
      return true;
    }
    boolean hasGoodsType = false;
    boolean hasMaterialType = false;
    for (DynamicObject data : datas) {
      DynamicObject businesstype = data.getDynamicObject(
          "businesstype" + SUFFIX__DETAIL);
      boolean checkIsGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(businesstype);
      if (checkIsGoodsBizType) {
        hasGoodsType = true;
        if ("bar_to_inware".equals(itemKey) || "bar_to_cq_instock".equals(itemKey)) {
          getView().showMessage(ResManager.loadKDString(
              "选中的行包含商品类采购，不支持生成入库单。",
              "PurBatchReceiveEditPlugin_30", "scm-pur-formplugin", new Object[0]));
          return false;
        }
      } else {
        hasMaterialType = true;
      }
      if (hasGoodsType && hasMaterialType) {
        getView().showMessage(ResManager.loadKDString(
            "选中的记录中存在商品类采购，请重新选择。",
            "PurBatchReceiveEditPlugin_29", "scm-pur-formplugin", new Object[0]));
        return false;
      }
    }
    return true;
  }

  /**
   * 判断明细行中是否有商品类协同采购订单
   */
  private boolean checkIsGoodsBizTypeOrder() {
    IFormView view = this.getView();
    EntryGrid grid = view.getControl(DETAIL_ENTRY_ENTITY);
    DynamicObject[] datas = grid.getEntryData().getDataEntitys();
    for (DynamicObject data : datas) {
      DynamicObject businesstype = data.getDynamicObject(
          "businesstype" + SUFFIX__DETAIL);
      boolean checkIsGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(businesstype);
      if (checkIsGoodsBizType) {
        return true;
      }
    }
    return false;
  }

  /**
   * 商品类采购订单下推采购收货单
   */
  private void goodsBizTypeOrderPushReceipt() {
    List<DynamicObject> dataList = getSelectedData(DETAIL_ENTRY_ENTITY);
    Map<String, Object> resData = handleGoodsBizTypeOrderData(dataList);
    StringBuilder sb = (StringBuilder) resData.get("resMessage");
    // No round created a receipt: the failure was already shown and the page reloaded.
    if (sb == null) {
      return;
    }
    getView().showMessage(ResManager.loadKDString("生成收货单成功",
        "PurBatchReceiveEditPlugin_33", "scm-pur-formplugin",
        new Object[] {}),sb.toString(), MessageTypes.Default);
    this.getPageCache().remove("supplier");
    // The supplier filter is dropped before the reload.
    allotDynamicData(true);
  }

  /**
   * 处理商品类采购订单并生成收货单
   */
  private Map<String, Object> handleGoodsBizTypeOrderData(List<DynamicObject> dataList) {
    Map<String, Object> returnMap = new HashMap(2);
    while (dataList.size() > 0 && !Boolean.FALSE.equals(returnMap.get("succed"))) {
      dataList = pushGoodsBizTypeOrder(dataList, returnMap);
    }
    return returnMap;
  }

  /**
   * 商品类采购订单下推收货单处理，返回本轮未下推的数据
   */
  private List<DynamicObject> pushGoodsBizTypeOrder(List<DynamicObject> dataList,
      Map<String, Object> returnMap) {
    // Set first, so an early return leaves the round marked as failed and stops the loop.
    returnMap.put("succed",Boolean.FALSE);
    List<DynamicObject> undoData = new ArrayList<>(dataList.size());
    List<String> entryIds = new ArrayList<>(dataList.size());
    Map<String, String> entryIdsAndReceiptNum = new HashMap(dataList.size());
    Set<Long> poBillIdSet = new HashSet<>(dataList.size());
    // 一对多情况处理，同一采购订单分录每轮只下推一行
    for (DynamicObject dynamicObject : dataList) {
      // 下推数量为0不下推
      if (0 < dynamicObject.getBigDecimal(RECEIVEQTY + SUFFIX__DETAIL)
              .compareTo(BigDecimal.ZERO)) {
          String poentryId = dynamicObject.getString("poentryid" + SUFFIX__DETAIL);
          // A second row for the same order entry waits for the next round.
          if(entryIdsAndReceiptNum.get(poentryId) != null ){
              undoData.add(dynamicObject);
              continue;
          }
          entryIds.add(poentryId);
            // The receive quantity per order entry goes to the push as realNum, serialized as
            // JSON.
            entryIdsAndReceiptNum.put(poentryId,
                    dynamicObject.getString(RECEIVEQTY + SUFFIX__DETAIL));
          poBillIdSet.add(dynamicObject.getLong("pobillid" + SUFFIX__DETAIL));
        }
    }
    String selectFields = "id, materialentry.id";
    Map<String, String> customParams = new HashMap<>();
    customParams.put("isGoodsBizTypeOrder", "true");
    customParams.put("realNum",
            SerializationUtils.toJsonString(entryIdsAndReceiptNum));
    // The time before the push bounds the later search for receipts this round created.
    Date now = TimeServiceHelper.now();
    List<DynamicObject> targetData = MalOrderUtil.doAutoPushAndAudit("pur_order", "pur_receipt",
        "materialentry", new ArrayList<>(entryIds), selectFields, true,
            customParams);
    // A failed push shows a tip and reloads; in the first round no message exists, so the caller
    // returns, while after earlier rounds their numbers are still shown.
    if (targetData == null || targetData.size() == 0) {
        getView().showTipNotification(ResManager.loadKDString("采购收货单下推失败",
                "PurBatchReceiveEditPlugin_34", "scm-pur-formplugin",
                new Object[] {}));
        this.getPageCache().remove("supplier");
        allotDynamicData(false);
        return undoData;
    }
    Set<Long> idSet = new HashSet<>();
    for (DynamicObject dynamicObject : targetData) {
      // Zero ids are left out of the query.
      if (dynamicObject.getLong("id") != 0) {
          idSet.add(dynamicObject.getLong("id"));
      }
    }

    DynamicObjectCollection purReceiptDynColl = QueryServiceHelper.query("pur_receipt",
        "id,billno,materialentry.poentryid poentryid",
        new QFilter[] {new QFilter("id", "in", idSet)});

    StringBuilder sb = returnMap.get("resMessage") == null ? new StringBuilder()
            : (StringBuilder) returnMap.get("resMessage");
        Set<String> hasIdSet = new HashSet<>();
        //同一张收货单明细行做拆分时，避免重复提示信息
        Set<String> billNoSet = new HashSet<>();
        // Each receipt number is listed once even when the receipt has several entries.
        for (DynamicObject dynamicObject : purReceiptDynColl) {
            if (!billNoSet.contains(dynamicObject.getString("billno"))) {
                sb.append(String.format(ResManager.loadKDString("采购收货单：%s\n",
                        "PurBatchReceiveEditPlugin_32", "scm-pur-formplugin", new Object[0]), dynamicObject.getString("billno")));
                billNoSet.add(dynamicObject.getString("billno"));
            }
            hasIdSet.add(dynamicObject.getString("poentryid"));
        }
    // When fewer order entries were found than targets returned, the remaining entries are
    // searched among this order's downstream receipts created after the push began.
    if (hasIdSet.size() < targetData.size()) {
        for(String id : hasIdSet){
            entryIds.remove(id);
        }

        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("pur_order",
                poBillIdSet.toArray(new Long[0]));
        Set<Long> trackDownIdSet = targetBills.get("pur_receipt");
        QFilter qFilter = new QFilter("id", "in", trackDownIdSet);
        qFilter.and(new QFilter("materialentry.poentryid", "in", entryIds));
        qFilter.and(new QFilter("createtime", ">", now));
        DynamicObjectCollection trackDownPurReceiptDynColl = QueryServiceHelper.query("pur_receipt",
            "id,billno,createtime,materialentry.qty qty,materialentry.poentryid poentryid", new QFilter[] {qFilter});
        for(DynamicObject dynamicObject : trackDownPurReceiptDynColl){
            // A receipt is listed only when its entry quantity equals the quantity requested for
            // that order entry.
            BigDecimal receiptQty = new BigDecimal(entryIdsAndReceiptNum.get(dynamicObject.getString("poentryid")));
            if(dynamicObject.getBigDecimal("qty").compareTo(receiptQty) == 0
                    && !billNoSet.contains(dynamicObject.getString("billno"))){
                sb.append(String.format(ResManager.loadKDString("采购收货单：%s\n",
                        "PurBatchReceiveEditPlugin_32", "scm-pur-formplugin", new Object[0]), dynamicObject.getString("billno")));
                billNoSet.add(dynamicObject.getString("billno"));
            }
        }

    }
    // Reaching here marks the round successful and stores the numbers gathered so far.
    returnMap.put("succed",Boolean.TRUE);
    returnMap.put("resMessage",sb);
    return undoData;
  }

  /**
   * 商城订单跳转时，按采购订单分录过滤数据
   */
  private DynamicObject[] doFromMalOrderJumpFilter(DynamicObject[] dynamicObjects,
      List<String> purOrderEntryIds) {
    List<DynamicObject> newDynList = new ArrayList<>();
    for (DynamicObject dynamicObject : dynamicObjects) {
      DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection(
          "materialentry");
      Iterator<DynamicObject> iterator = entryCol.iterator();
      while (iterator.hasNext()) {
        DynamicObject entry = iterator.next();
        String poEntryId = entry.getString("poentryid");
        if (!purOrderEntryIds.contains(poEntryId)) {
          iterator.remove();
        }
      }
      if (!entryCol.isEmpty()) {
        newDynList.add(dynamicObject);
      }
    }
    return newDynList.toArray(new DynamicObject[0]);
  }

}
