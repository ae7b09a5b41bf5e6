// Stand-in for the host platform's DynamicProperty: one property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

  private final String name;
  // "text", "decimal", "date", "entry", "value", or the base entity a reference field points to
  private final String fieldType;
  private DynamicObjectType itemType;

  public DynamicProperty(String name, String fieldType) {
    this.name = name;
    this.fieldType = fieldType;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return name;
  }

  public String getFieldType() {
    return fieldType;
  }

  public DynamicObjectType getItemType() {
    return itemType;
  }

  public void setItemType(DynamicObjectType itemType) {
    this.itemType = itemType;
  }
}
