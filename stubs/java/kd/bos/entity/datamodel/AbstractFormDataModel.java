// Stand-in for the host platform's form data model: an open form's grids, rows and states.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.DataStore;

public class AbstractFormDataModel implements IDataModel {

  private final DynamicObjectType dataEntityType;
  private final Map<String, DynamicObjectCollection> entries = new HashMap<>();
  private final Map<String, String> fieldEntries = new HashMap<>();
  private final Map<String, Integer> currentRows = new HashMap<>();
  private final Map<String, int[]> selectedRows = new HashMap<>();
  private final Map<String, String> focusFields = new HashMap<>();
  private final List<AbstractFormPlugin> plugins = new ArrayList<>();
  private int initDepth;

  public AbstractFormDataModel(String formId) {
    dataEntityType = new DynamicObjectType(formId);
  }

  /** Adds a grid: its key is the row type's name; every row also has an "id" property. */
  public void addEntry(DynamicObjectType rowType) {
    String key = rowType.getName();
    dataEntityType.addProperty(new DynamicProperty(key, "entry")).setItemType(rowType);
    for (DynamicProperty property : rowType.getProperties()) {
      dataEntityType.addProperty(property);
      fieldEntries.put(property.getName(), key);
    }
    rowType.addProperty(new DynamicProperty("id", "value"));
    entries.put(key, new DynamicObjectCollection(rowType));
  }

  /** A plug-in told of every value change made outside beginInit/endInit. */
  public void addPlugin(AbstractFormPlugin plugin) {
    plugins.add(plugin);
  }

  @Override
  public DynamicObjectCollection getEntryEntity(String key) {
    return entries.get(key);
  }

  public DynamicObjectCollection getEntityEntity(String key) {
    return getEntryEntity(key);
  }

  @Override
  public int getEntryCurrentRowIndex(String entryKey) {
    return currentRows.getOrDefault(entryKey, -1);
  }

  public void setEntryCurrentRowIndex(String entryKey, int row) {
    currentRows.put(entryKey, row);
  }

  @Override
  public DynamicObject getEntryRowEntity(String entryKey, int row) {
    DynamicObjectCollection rows = entries.get(entryKey);
    return row >= 0 && row < rows.size() ? rows.get(row) : null;
  }

  public int[] getSelectRows(String entryKey) {
    return selectedRows.getOrDefault(entryKey, new int[0]);
  }

  public void setSelectRows(String entryKey, int[] rows) {
    selectedRows.put(entryKey, rows);
  }

  public String getFocusField(String entryKey) {
    return focusFields.get(entryKey);
  }

  public void setFocusField(String entryKey, String field) {
    focusFields.put(entryKey, field);
  }

  /** The grid that holds this field. */
  public String getEntryKey(String field) {
    return fieldEntries.get(property(field).getName());
  }

  @Override
  public Object getValue(String field) {
    String key = getEntryKey(field);
    DynamicObject row = getEntryRowEntity(key, getEntryCurrentRowIndex(key));
    return row == null ? null : row.get(field);
  }

  @Override
  public void setValue(String field, Object value, int row) {
    DynamicProperty property = property(field);
    DynamicObject entity = entries.get(getEntryKey(field)).get(row);
    Object oldValue = entity.get(field);
    Object newValue = convert(property, value);
    entity.set(field, newValue);
    if (initDepth == 0 && !same(oldValue, newValue)) {
      ChangeData[] changeSet = {new ChangeData(entity, row, oldValue, newValue)};
      for (AbstractFormPlugin plugin : plugins) {
        plugin.propertyChanged(new PropertyChangedArgs(property, changeSet));
      }
    }
  }

  /** Appends as many rows as the setter's highest row plus one. */
  public void batchCreateNewEntryRow(String key, TableValueSetter setter) {
    DynamicObjectCollection rows = entries.get(key);
    for (int i = 0; i < setter.getCount(); i++) {
      DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
      for (DynamicProperty property : rows.getDynamicObjectType().getProperties()) {
        if ("decimal".equals(property.getFieldType())) {
          row.set(property.getName(), BigDecimal.ZERO);
        }
      }
      for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
        row.set(value.getKey(), convert(property(value.getKey()), value.getValue()));
      }
      rows.add(row);
    }
    if (!rows.isEmpty() && getEntryCurrentRowIndex(key) < 0) {
      setEntryCurrentRowIndex(key, 0);
    }
  }

  @Override
  public void deleteEntryData(String key) {
    entries.get(key).clear();
    selectedRows.remove(key);
    currentRows.remove(key);
  }

  @Override
  public void beginInit() {
    initDepth++;
  }

  @Override
  public void endInit() {
    initDepth--;
  }

  @Override
  public void setDataChanged(boolean changed) {
    // nothing asks whether the page has unsaved changes
  }

  @Override
  public DynamicObjectType getDataEntityType() {
    return dataEntityType;
  }

  private DynamicProperty property(String field) {
    DynamicProperty property = dataEntityType.findProperty(field);
    if (property == null || "entry".equals(property.getFieldType())) {
      throw new IllegalArgumentException("no field " + field);
    }
    return property;
  }

  // text: toString(); decimal: BigDecimal, null 0; date: Date or yyyy-MM-dd; base data: a record,
  // or its primary key turned into the stored record (null, "" or 0 give null)
  private static Object convert(DynamicProperty property, Object value) {
    switch (property.getFieldType()) {
      case "value":
        return value;
      case "text":
        return value == null ? null : value.toString();
      case "decimal":
        if (value == null || "".equals(value)) {
          return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
      case "date":
        if (value == null || "".equals(value) || value instanceof Date) {
          return "".equals(value) ? null : value;
        }
        try {
          return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException e) {
          throw new IllegalArgumentException(property.getName() + ": " + value, e);
        }
      default:
        if (value instanceof DynamicObject) {
          return value;
        }
        if (value == null || "".equals(value) || "0".equals(value.toString())) {
          return null;
        }
        return DataStore.get(property.getFieldType(), value);
    }
  }

  private static boolean same(Object a, Object b) {
    if (a instanceof BigDecimal && b instanceof BigDecimal) {
      return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
    }
    return Objects.equals(a, b);
  }
}
