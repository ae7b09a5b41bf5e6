// Stand-in for the host platform's QFilter: a condition on a record's property.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

  private final String property;
  private final String cp;
  private final Object value;
  private final List<QFilter> ands = new ArrayList<>();

  public QFilter(String property, String cp, Object value) {
    this.property = property;
    this.cp = cp;
    this.value = value;
  }

  public QFilter and(QFilter filter) {
    ands.add(filter);
    return this;
  }

  /** Whether the record meets this condition and every one joined to it. */
  public boolean matches(DynamicObject record) {
    if (!matches(record, property)) {
      return false;
    }
    for (QFilter filter : ands) {
      if (!filter.matches(record)) {
        return false;
      }
    }
    return true;
  }

  // A path "a.b" reads through a reference, or into an entry, where any row may match.
  private boolean matches(DynamicObject record, String path) {
    int dot = path.indexOf('.');
    if (dot > 0) {
      Object first = record.get(path.substring(0, dot));
      if (first instanceof DynamicObjectCollection) {
        for (DynamicObject row : (DynamicObjectCollection) first) {
          if (matches(row, path.substring(dot + 1))) {
            return true;
          }
        }
        return false;
      }
      return first instanceof DynamicObject
          && matches((DynamicObject) first, path.substring(dot + 1));
    }
    return compare(record.get(path));
  }

  private boolean compare(Object actual) {
    if (actual instanceof DynamicObject) {
      actual = ((DynamicObject) actual).getPkValue();
    }
    // Only "=", "in", ">" and "<" are handled here, all compared in memory; any other operator
    // throws IllegalArgumentException, while the platform's QFilter also accepts others such as
    // "!=", ">=" and "like".
    switch (cp) {
      case "=":
        return String.valueOf(actual).equals(String.valueOf(value));
      case "in":
        if (value == null) {
          return false;
        }
        // The value has to be a Collection here, so an array value fails this cast, although the
        // platform's "in" also takes arrays.
        for (Object item : (Collection<?>) value) {
          if (String.valueOf(actual).equals(String.valueOf(item))) {
            return true;
          }
        }
        return false;
      case ">":
        return actual != null && order(actual, value) > 0;
      case "<":
        return actual != null && order(actual, value) < 0;
      default:
        throw new IllegalArgumentException("compare operator " + cp);
    }
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
    ands.forEach(filter -> text.append(" and ").append(filter));
    return text.toString();
  }

  private static int order(Object left, Object right) {
    if (left instanceof Date && right instanceof Date) {
      return ((Date) left).compareTo((Date) right);
    }
    return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
  }
}
