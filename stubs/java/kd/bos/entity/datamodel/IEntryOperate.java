// Stand-in for the host platform's IEntryOperate: row access of a form's grids.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {

  int getEntryCurrentRowIndex(String entryKey);

  DynamicObject getEntryRowEntity(String entryKey, int row);
}
