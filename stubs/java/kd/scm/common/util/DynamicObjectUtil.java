// Replacement of the supply-chain common library's DynamicObjectUtil: reading records and their types.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.DataStore;

public class DynamicObjectUtil {

  public static String getBDNumberOfValue(DynamicObject record) {
    return record.getString("number");
  }

  /** The entity's header property names, comma separated (entry collections left out). */
  public static String getSelectfields(String entity, boolean withEntry) {
    List<String> names = new ArrayList<>();
    for (DynamicProperty property : DataStore.type(entity).getProperties()) {
      if (!"entry".equals(property.getFieldType())) {
        names.add(property.getName());
      }
    }
    return String.join(",", names);
  }

  /** Appends ",entryKey.property" for each property of the entry's rows. */
  public static String getEntrySelectfields(String fields, String entity, String entryKey,
      boolean withId) {
    StringBuilder select = new StringBuilder(fields);
    DynamicProperty entry = DataStore.type(entity).findProperty(entryKey);
    // an entity without records has no entry yet
    if (entry != null) {
      for (String name : getEntryentityProperties(entry.getItemType())) {
        select.append(',').append(entryKey).append('.').append(name);
      }
    }
    return select.toString();
  }

  public static List<String> getEntryentityProperties(DynamicObjectType type) {
    List<String> names = new ArrayList<>();
    type.getProperties().forEach(property -> names.add(property.getName()));
    return names;
  }

  /** Property name -> value, in the type's order. */
  public static Map<String, Object> object2MapByQuery(DynamicObject record) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (String name : getEntryentityProperties(record.getDynamicObjectType())) {
      map.put(name, record.get(name));
    }
    return map;
  }

  /** The bill's (first) entry collection. */
  public static DynamicObjectCollection getEntryEntityData(DynamicObject bill) {
    for (DynamicProperty property : bill.getDynamicObjectType().getProperties()) {
      if ("entry".equals(property.getFieldType())) {
        return bill.getDynamicObjectCollection(property.getName());
      }
    }
    return new DynamicObjectCollection(new DynamicObjectType("entry"));
  }

  /** Id of the referenced record (or the plain id held), 0 when none. */
  public static long getDynamicObjectPk(DynamicObject record, String property) {
    Object value = record.get(property);
    if (value instanceof DynamicObject) {
      return ((DynamicObject) value).getLong("id");
    }
    return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
  }

  // What the replacement services share.

  /** Sets a value, declaring the property on the record's type. */
  static void put(DynamicObject record, String name, Object value) {
    record.getDynamicObjectType().addProperty(new DynamicProperty(name, "value"));
    record.set(name, value);
  }

  static void add(DynamicObject record, String name, BigDecimal qty) {
    put(record, name, record.getBigDecimal(name).add(qty));
  }

  /** A new empty entry collection on the bill. */
  static DynamicObjectCollection newEntry(DynamicObject bill, String key) {
    DynamicProperty property =
        bill.getDynamicObjectType().addProperty(new DynamicProperty(key, "entry"));
    if (property.getItemType() == null) {
      property.setItemType(new DynamicObjectType(key));
    }
    DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
    bill.set(key, rows);
    return rows;
  }

  /** {bill, line} of each live entry line of the entity whose property equals the value as text. */
  static List<DynamicObject[]> findLines(String entity, String property, Object value) {
    List<DynamicObject[]> found = new ArrayList<>();
    for (DynamicObject bill : DataStore.records(entity)) {
      for (DynamicObject line : getEntryEntityData(bill)) {
        Object actual = line.get(property);
        if (actual instanceof DynamicObject) {
          actual = ((DynamicObject) actual).getPkValue();
        }
        if (String.valueOf(actual).equals(String.valueOf(value))) {
          found.add(new DynamicObject[] {bill, line});
        }
      }
    }
    return found;
  }

  /** What a shipment line still has: qty less the larger of received and stocked, less rejected. */
  static BigDecimal restQty(DynamicObject line) {
    return line.getBigDecimal("qty")
        .subtract(line.getBigDecimal("sumreceiptqty").max(line.getBigDecimal("suminstockqty")))
        .subtract(line.getBigDecimal("rejectqty"));
  }
}
