// Stand-in for the host platform's QueryServiceHelper: flat rows of the selected paths.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class QueryServiceHelper {

  /**
   * Each selected "path [alias]" becomes a property named by the alias or the path; when a path
   * goes into an entry, each entry row that meets the filters gives a row.
   */
  public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
    String[] fields = select.split(",");
    DynamicObjectType rowType = new DynamicObjectType(entity);
    String entryKey = null;
    for (int i = 0; i < fields.length; i++) {
      String[] pathAlias = fields[i].trim().split("\\s+");
      fields[i] = pathAlias[0];
      rowType.addProperty(new DynamicProperty(pathAlias[pathAlias.length - 1], "value"));
      DynamicProperty first = DataStore.type(entity).findProperty(pathAlias[0].split("\\.")[0]);
      if (first != null && "entry".equals(first.getFieldType())) {
        entryKey = first.getName();
      }
    }
    DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
    for (DynamicObject record : DataStore.records(entity)) {
      DynamicObjectCollection entry = entryKey == null ? null
          : record.getDynamicObjectCollection(entryKey);
      int count = entry == null ? 1 : entry.size();
      for (int r = 0; r < count; r++) {
        DynamicObject view = record;
        if (entry != null) {
          // the record with only this entry row, so that filters and paths see that row alone
          view = DataStore.copy(record);
          DynamicObjectCollection one = new DynamicObjectCollection(entry.getDynamicObjectType());
          one.add(entry.get(r));
          view.set(entryKey, one);
        }
        if (meets(view, filters)) {
          DynamicObject row = new DynamicObject(rowType);
          for (int i = 0; i < fields.length; i++) {
            row.set(rowType.getProperties().get(i).getName(), read(view, fields[i]));
          }
          rows.add(row);
        }
      }
    }
    return rows;
  }

  static boolean meets(DynamicObject record, QFilter[] filters) {
    if (filters != null) {
      for (QFilter filter : filters) {
        if (filter != null && !filter.matches(record)) {
          return false;
        }
      }
    }
    return true;
  }

  private static Object read(DynamicObject record, String path) {
    String[] parts = path.split("\\.", 2);
    Object value = record.get(parts[0]);
    if (value instanceof DynamicObjectCollection) {
      DynamicObjectCollection rows = (DynamicObjectCollection) value;
      return rows.isEmpty() ? null : read(rows.get(0), parts[1]);
    }
    if (parts.length > 1) {
      return value instanceof DynamicObject ? read((DynamicObject) value, parts[1]) : null;
    }
    return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
  }
}
