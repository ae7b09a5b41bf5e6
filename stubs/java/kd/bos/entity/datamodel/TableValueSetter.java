// Stand-in for the host platform's TableValueSetter: values for new grid rows, by field and row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

  private final List<Map<String, Object>> rows = new ArrayList<>();

  public void set(String field, Object value, int row) {
    while (rows.size() <= row) {
      rows.add(new LinkedHashMap<>());
    }
    rows.get(row).put(field, value);
  }

  /** The highest row set plus one. */
  public int getCount() {
    return rows.size();
  }

  public Map<String, Object> getRow(int row) {
    return rows.get(row);
  }
}
