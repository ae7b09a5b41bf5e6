// Stand-in for the host platform's DynamicObject: a record of values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

  private final DynamicObjectType type;
  private final Map<String, Object> values = new HashMap<>();

  public DynamicObject(DynamicObjectType type) {
    this.type = type;
  }

  public DynamicObjectType getDynamicObjectType() {
    return type;
  }

  /** A path "a.b" reads b of the record referenced by a. */
  public Object get(String name) {
    int dot = name.indexOf('.');
    if (dot < 0) {
      return values.get(name);
    }
    Object ref = values.get(name.substring(0, dot));
    return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
  }

  public void set(String name, Object value) {
    values.put(name, value);
  }

  public Object getPkValue() {
    return values.get("id");
  }

  public String getString(String name) {
    Object value = get(name);
    return value == null ? null : value.toString();
  }

  public BigDecimal getBigDecimal(String name) {
    Object value = get(name);
    if (value == null || "".equals(value)) {
      return BigDecimal.ZERO;
    }
    return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
  }

  public long getLong(String name) {
    Object value = get(name);
    if (value == null || "".equals(value)) {
      return 0L;
    }
    return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
  }

  public Date getDate(String name) {
    Object value = get(name);
    if (value == null || "".equals(value) || value instanceof Date) {
      return "".equals(value) ? null : (Date) value;
    }
    try {
      return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
    } catch (ParseException e) {
      throw new IllegalArgumentException(name + ": " + value, e);
    }
  }

  public boolean getBoolean(String name) {
    Object value = get(name);
    return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
  }

  public DynamicObject getDynamicObject(String name) {
    return (DynamicObject) get(name);
  }

  public DynamicObjectCollection getDynamicObjectCollection(String name) {
    return (DynamicObjectCollection) get(name);
  }
}
