// Stand-in for the host platform's IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel extends IEntryOperate {

  DynamicObjectCollection getEntryEntity(String key);

  /** The field's value at the current row of its grid. */
  Object getValue(String field);

  void setValue(String field, Object value, int row);

  void deleteEntryData(String key);

  void beginInit();

  void endInit();

  void setDataChanged(boolean changed);

  DynamicObjectType getDataEntityType();
}
