// The host stand-in's open page: a form built from its view file, its plug-in, the user's actions.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {

  private static int lastPageId;

  private final String pageId = "page" + (++lastPageId);
  private final FormShowParameter showParameter = new FormShowParameter();
  private final Map<String, Control> controls = new HashMap<>();
  // toolbar item -> its operation ("" when none)
  private final Map<String, String> items = new LinkedHashMap<>();
  private final Map<String, String> cache = new HashMap<>();
  private final List<String> shown = new ArrayList<>();
  private final List<FormShowParameter> forms = new ArrayList<>();
  private final List<FormShowParameter> openModals = new ArrayList<>();
  private final Set<String> hidden = new TreeSet<>();
  private final Set<String> disabled = new TreeSet<>();
  private AbstractFormDataModel model;
  private AbstractFormPlugin plugin;
  private TreeView tree;

  private final IPageCache pageCache = new IPageCache() {
    public void put(String key, String value) {
      cache.put(key, value);
    }

    public String get(String key) {
      return cache.get(key);
    }

    public void remove(String key) {
      cache.remove(key);
    }

    public Map<String, String> getAll() {
      return new HashMap<>(cache);
    }
  };

  /** Opens form/<formId>.properties; then initialize, registerListener, afterCreate/BindData. */
  public static FormView open(String formId, Map<String, Object> customParams) {
    // The platform builds a form from its designed metadata; here only a properties file gives the
    // plug-in class, the entry grids and their fields, the tree key and the toolbar items.
    Properties form = new Properties();
    FormView view = new FormView();
    try (InputStream in = FormView.class.getResourceAsStream("/form/" + formId + ".properties")) {
      if (in == null) {
        throw new IllegalArgumentException("no form " + formId);
      }
      form.load(in);
      view.plugin = (AbstractFormPlugin) Class.forName(form.getProperty("plugin")).newInstance();
    } catch (IOException | ReflectiveOperationException e) {
      throw new IllegalStateException("form " + formId, e);
    }
    view.showParameter.setFormId(formId);
    view.showParameter.setCustomParams(new HashMap<>(customParams));
    view.showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    view.model = new AbstractFormDataModel(formId);
    for (String name : new TreeSet<>(form.stringPropertyNames())) {
      if (name.startsWith("entry.")) {
        DynamicObjectType rowType = new DynamicObjectType(name.substring("entry.".length()));
        for (String field : form.getProperty(name).split(",")) {
          // name or name:type; a field without a type is text
          String[] parts = (field.trim() + ":text").split(":");
          rowType.addProperty(new DynamicProperty(parts[0], parts[1]));
          if (!Arrays.asList("text", "decimal", "date").contains(parts[1])) {
            view.controls.put(parts[0], new BasedataEdit(parts[0]));
          }
        }
        view.model.addEntry(rowType);
        view.controls.put(rowType.getName(), new EntryGrid(rowType.getName(), view.model));
      }
    }
    view.tree = new TreeView(form.getProperty("tree"));
    view.controls.put(view.tree.getKey(), view.tree);
    for (String item : form.getProperty("toolbar").split(",")) {
      String[] parts = item.trim().split(":");
      view.items.put(parts[0], parts.length > 1 ? parts[1] : "");
    }
    view.plugin.setView(view);
    view.model.addPlugin(view.plugin);
    // Only these four lifecycle hooks run, in this order; the platform calls others in between as
    // well, such as preOpenForm and beforeBindData.
    EventObject e = new EventObject(view);
    view.plugin.initialize();
    view.plugin.registerListener(e);
    view.plugin.afterCreateNewData(e);
    view.plugin.afterBindData(e);
    return view;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends Control> T getControl(String key) {
    // Only the grids, base-data fields and tree made in open can be found; any other key, toolbar
    // keys included, gives null, where the platform returns that form control.
    return (T) controls.get(key);
  }

  @Override
  public AbstractFormDataModel getModel() {
    return model;
  }

  @Override
  public IPageCache getPageCache() {
    return pageCache;
  }

  @Override
  public String getPageId() {
    return pageId;
  }

  @Override
  public FormShowParameter getFormShowParameter() {
    return showParameter;
  }

  @Override
  public void showForm(FormShowParameter parameter) {
    // Nothing opens here: the parameter is recorded and printed, and a modal one waits in
    // openModals until returnData takes it off, whereas the platform shows the form.
    forms.add(parameter);
    if (parameter.getOpenStyle().getShowType() == ShowType.Modal) {
      openModals.add(parameter);
    }
    shown.add("[form] " + parameter);
  }

  @Override
  public void showMessage(String message) {
    // Messages and notifications are only recorded as text lines for the console, and no user ever
    // sees them as on the platform.
    shown.add("[message] " + message.trim());
  }

  @Override
  public void showMessage(String message, String detail, MessageTypes type) {
    shown.add("[message] " + (message + " " + detail).trim());
  }

  @Override
  public void showTipNotification(String message) {
    shown.add("[tip] " + message);
  }

  @Override
  public void showSuccessNotification(String message) {
    shown.add("[success] " + message);
  }

  @Override
  public void setVisible(Boolean visible, String... keys) {
    mark(hidden, !visible, keys);
  }

  @Override
  public void setEnable(Boolean enable, String... keys) {
    mark(disabled, !enable, keys);
  }

  @Override
  public void setEnable(Boolean enable, int row, String... keys) {
    for (String key : keys) {
      mark(disabled, !enable, key + "@" + row);
    }
  }

  /** Nothing to refresh: the console prints from the model. */
  @Override
  public void updateView() {
  }

  @Override
  public void updateView(String key) {
  }

  private static void mark(Set<String> keys, boolean add, String... changed) {
    if (add) {
      keys.addAll(Arrays.asList(changed));
    } else {
      keys.removeAll(Arrays.asList(changed));
    }
  }

  // ---- the user's actions, one per console command

  /** Toolbar item: beforeItemClick; unless cancelled itemClick, then the item's operation. */
  public void clickItem(String item) {
    if (!items.containsKey(item) || !isVisible(item) || !isEnabled(item)) {
      throw new IllegalArgumentException("no item to click: " + item);
    }
    BeforeItemClickEvent before = new BeforeItemClickEvent(this, item);
    plugin.beforeItemClick(before);
    if (!before.isCancel()) {
      plugin.itemClick(new ItemClickEvent(this, item));
      if (!items.get(item).isEmpty()) {
        doOperation(items.get(item));
      }
    }
  }

  /** Form operation: beforeDoOperation; false when the plug-in cancelled it. */
  public boolean doOperation(String operateKey) {
    // Only beforeDoOperation fires: no operation runs and afterDoOperation is never called,
    // whereas the platform runs an uncancelled operation and then calls afterDoOperation.
    BeforeDoOperationEventArgs args =
        new BeforeDoOperationEventArgs(new AbstractOperate(operateKey));
    plugin.beforeDoOperation(args);
    return !args.isCancel();
  }

  /** Selects the rows, makes the first current, fires the grid's row-click listeners. */
  public void rowClick(String grid, int... rows) {
    grid(grid, rows).selectRows(rows, rows[0]);
    grid(grid).fireRowClick();
  }

  public void select(String grid, int... rows) {
    model.setSelectRows(grid(grid, rows).getKey(), rows);
  }

  /** Edits a cell; a change fires propertyChanged. */
  public void setCell(String field, int row, Object value) {
    editable(field, row);
    model.setValue(field, value, row);
  }

  /** Puts the cell focus on that column and row. */
  public void focus(String grid, String field, int row) {
    grid(grid, row);
    model.setFocusField(grid, field);
    model.setEntryCurrentRowIndex(grid, row);
  }

  /** Closes the modal form opened last with this data: its callback's closedCallBack. */
  public void returnData(Object data) {
    if (openModals.isEmpty()) {
      throw new IllegalStateException("no modal form open");
    }
    CloseCallBack callBack = openModals.remove(openModals.size() - 1).getCloseCallBack();
    if (callBack != null) {
      ((AbstractFormPlugin) callBack.getPlugin())
          .closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
    }
  }

  public void treeClick(String nodeId) {
    if (tree.getNodes().stream().noneMatch(node -> node.getId().equals(nodeId))) {
      throw new IllegalArgumentException("no tree node " + nodeId);
    }
    tree.fireNodeClick(nodeId);
  }

  /** Makes the row current, then fires the grid's hyperlink listeners. */
  public void linkClick(String grid, String field, int row) {
    grid(grid, row);
    model.setEntryCurrentRowIndex(grid, row);
    grid(grid).fireHyperLinkClick(field, row);
  }

  /** Base-data lookup: beforeF7Select; null when cancelled, else the records its filters pass. */
  public List<DynamicObject> f7(String field, int row) {
    editable(field, row);
    model.setEntryCurrentRowIndex(model.getEntryKey(field), row);
    ListShowParameter list = new ListShowParameter();
    list.setBillFormId(model.getDataEntityType().findProperty(field).getFieldType());
    BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(field), row, list);
    ((BasedataEdit) getControl(field)).fireBeforeF7Select(event);
    if (event.isCancel()) {
      return null;
    }
    // No list form opens; the records of the base-data entity that pass every QFilter the
    // listeners added are returned directly, as live records.
    List<DynamicObject> offered = new ArrayList<>(DataStore.records(list.getBillFormId()));
    offered.removeIf(
        r -> !list.getListFilterParameter().getQFilters().stream().allMatch(f -> f.matches(r)));
    return offered;
  }

  public void close() {
    // Only beforeClosed fires, and the page stays open; the platform also closes the page.
    plugin.beforeClosed(new BeforeClosedEvent(this));
  }

  private EntryGrid grid(String key, int... rows) {
    if (model.getEntryEntity(key) == null) {
      throw new IllegalArgumentException("no grid " + key);
    }
    for (int row : rows) {
      if (row < 0 || row >= model.getEntryEntity(key).size()) {
        throw new IllegalArgumentException("no row " + row + " in " + key);
      }
    }
    return getControl(key);
  }

  private void editable(String field, int row) {
    grid(model.getEntryKey(field), row);
    if (!isVisible(field) || !isEnabled(field) || !isEnabled(field, row)) {
      throw new IllegalStateException(field + " cannot be edited at row " + row);
    }
  }

  // ---- what the page shows

  /** Every line the page showed: [message], [tip], [success], [form]. */
  public List<String> getShown() {
    return shown;
  }

  public List<FormShowParameter> getForms() {
    return forms;
  }

  public boolean isVisible(String key) {
    return !hidden.contains(key);
  }

  public boolean isEnabled(String key) {
    return !disabled.contains(key);
  }

  public boolean isEnabled(String field, int row) {
    return !disabled.contains(field + "@" + row);
  }

  public TreeView getTree() {
    return tree;
  }

  /** A grid's rows, one a line: '*' marks the selected ones; base data shows by number. */
  public String printGrid(String key) {
    DynamicObjectCollection rows = model.getEntryEntity(grid(key).getKey());
    StringBuilder text = new StringBuilder(key + ": " + rows.size() + " rows, current "
        + model.getEntryCurrentRowIndex(key) + "\n");
    for (int i = 0; i < rows.size(); i++) {
      int row = i;
      text.append(Arrays.stream(model.getSelectRows(key)).anyMatch(s -> s == row) ? "*" : " ")
          .append(i);
      for (DynamicProperty property : rows.getDynamicObjectType().getProperties()) {
        Object value = rows.get(i).get(property.getName());
        if (value != null && !"".equals(value) && !"id".equals(property.getName())) {
          text.append(' ').append(property.getName()).append('=').append(text(value));
        }
      }
      text.append('\n');
    }
    return text.toString();
  }

  /** The tree, children indented under their parent; '*' marks the focused node. */
  public String printTree() {
    return printNodes("", "");
  }

  private String printNodes(String parentId, String indent) {
    StringBuilder text = new StringBuilder();
    for (TreeNode node : tree.getNodes()) {
      if (parentId.equals(node.getParentid())) {
        text.append(node.getId().equals(tree.getFocusNodeId()) ? "*" : " ").append(indent)
            .append(node.getId()).append(' ').append(node.getText()).append('\n')
            .append(printNodes(node.getId(), indent + "  "));
      }
    }
    return text.toString();
  }

  /** The hidden and disabled keys ("field@row" for a row's field) and the open modal forms. */
  public String printState() {
    StringBuilder modals = new StringBuilder();
    openModals.forEach(form -> modals.append(' ').append(form.getFormId()));
    return "hidden: " + hidden + "\ndisabled: " + disabled + "\nopen modal forms:" + modals + "\n";
  }

  /** A value as the page shows it: base data by number, decimals plain, dates yyyy-MM-dd. */
  static String text(Object value) {
    if (value instanceof DynamicObject) {
      DynamicObject record = (DynamicObject) value;
      return String.valueOf(
          record.get("number") != null ? record.get("number") : record.getPkValue());
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }
    return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value)
        : value.toString();
  }
}
