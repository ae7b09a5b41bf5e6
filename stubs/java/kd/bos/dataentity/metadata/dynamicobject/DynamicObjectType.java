// Stand-in for the host platform's DynamicObjectType: a named, ordered set of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

  private final String name;
  private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

  public DynamicObjectType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public List<DynamicProperty> getProperties() {
    return new ArrayList<>(properties.values());
  }

  public DynamicProperty findProperty(String propertyName) {
    return propertyName == null ? null : properties.get(propertyName);
  }

  /** Adds the property unless one of that name exists; returns the one the type holds. */
  public DynamicProperty addProperty(DynamicProperty property) {
    properties.putIfAbsent(property.getName(), property);
    return properties.get(property.getName());
  }
}
