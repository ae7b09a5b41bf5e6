// The host stand-in's in-memory database: records per entity, loaded from a JSON file.
package kd.bos.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class DataStore {

  private static final Map<String, List<DynamicObject>> RECORDS = new LinkedHashMap<>();
  private static final Map<String, DynamicObjectType> TYPES = new LinkedHashMap<>();
  private static long lastId = 0L;

  private DataStore() {
  }

  /** Loads the records of a JSON object: entity name -> array of records. */
  public static void load(String json) throws IOException {
    JsonNode root = new ObjectMapper()
        .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readTree(json);
    Iterator<Map.Entry<String, JsonNode>> entities = root.fields();
    while (entities.hasNext()) {
      Map.Entry<String, JsonNode> entity = entities.next();
      for (JsonNode record : entity.getValue()) {
        records(entity.getKey()).add(toObject(type(entity.getKey()), record));
      }
    }
  }

  public static void clear() {
    RECORDS.clear();
    TYPES.clear();
    lastId = 0L;
  }

  /** The live records of an entity. */
  public static List<DynamicObject> records(String entity) {
    return RECORDS.computeIfAbsent(entity, k -> new ArrayList<>());
  }

  public static DynamicObjectType type(String entity) {
    return TYPES.computeIfAbsent(entity, DynamicObjectType::new);
  }

  /** The live record of an entity with this id (compared as text), or null. */
  public static DynamicObject get(String entity, Object id) {
    for (DynamicObject record : records(entity)) {
      if (String.valueOf(record.getPkValue()).equals(String.valueOf(id))) {
        return record;
      }
    }
    return null;
  }

  /** A new id above every id loaded or given before. */
  public static long newId() {
    // Ids here count up by one from the highest id loaded or given so far, and clear starts them
    // again at one, unlike the platform's generated long ids.
    return ++lastId;
  }

  /** Gives the record and its entry rows new ids where they have none, and keeps it. */
  public static void save(DynamicObject record) {
    assignIds(record);
    String entity = record.getDynamicObjectType().getName();
    DynamicObject old = get(entity, record.getPkValue());
    List<DynamicObject> list = records(entity);
    if (old == null) {
      // The saved object itself is stored rather than a copy, so later edits to it reach the store
      // without another save, unlike saving to the platform's database.
      list.add(record);
    } else if (old != record) {
      list.set(list.indexOf(old), record);
    }
  }

  /** A deep copy: entry rows are copied, referenced records are shared. */
  public static DynamicObject copy(DynamicObject record) {
    DynamicObject copy = new DynamicObject(record.getDynamicObjectType());
    for (DynamicProperty property : record.getDynamicObjectType().getProperties()) {
      Object value = record.get(property.getName());
      if (value instanceof DynamicObjectCollection) {
        DynamicObjectCollection rows = (DynamicObjectCollection) value;
        DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType());
        rows.forEach(row -> rowsCopy.add(copy(row)));
        value = rowsCopy;
      }
      copy.set(property.getName(), value);
    }
    return copy;
  }

  private static void assignIds(DynamicObject record) {
    if (record.getLong("id") == 0L) {
      record.getDynamicObjectType().addProperty(new DynamicProperty("id", "value"));
      record.set("id", newId());
    }
    for (DynamicProperty property : record.getDynamicObjectType().getProperties()) {
      Object value = record.get(property.getName());
      if (value instanceof DynamicObjectCollection) {
        ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
      }
    }
  }

  /**
   * Entity types come from the data rather than from metadata: a JSON array becomes an entry, a
   * nested object becomes a referenced record typed by its field name, and anything else becomes a
   * plain value.
   */
  private static DynamicObject toObject(DynamicObjectType type, JsonNode node) {
    DynamicObject record = new DynamicObject(type);
    Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> field = fields.next();
      String name = field.getKey();
      JsonNode value = field.getValue();
      if (value.isArray()) {
        DynamicProperty property = type.addProperty(new DynamicProperty(name, "entry"));
        if (property.getItemType() == null) {
          property.setItemType(new DynamicObjectType(name));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
        value.forEach(row -> rows.add(toObject(property.getItemType(), row)));
        record.set(name, rows);
      } else if (value.isObject()) {
        record.set(name, toObject(new DynamicObjectType(name), value));
        type.addProperty(new DynamicProperty(name, "value"));
      } else {
        type.addProperty(new DynamicProperty(name, "value"));
        record.set(name, toValue(value));
      }
    }
    lastId = Math.max(lastId, record.getLong("id"));
    return record;
  }

  private static Object toValue(JsonNode value) {
    if (value.isNull()) {
      return null;
    }
    if (value.isIntegralNumber()) {
      return value.longValue();
    }
    if (value.isNumber()) {
      return new BigDecimal(value.asText());
    }
    return value.isBoolean() ? value.booleanValue() : value.asText();
  }
}
