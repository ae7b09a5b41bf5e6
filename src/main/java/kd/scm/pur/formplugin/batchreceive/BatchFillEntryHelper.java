package kd.scm.pur.formplugin.batchreceive;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * Batch fill of a grid's focused column.
 */
public class BatchFillEntryHelper {

  /**
   * Copies the focused column of the current row into the other selected rows (into every other
   * row when none is selected).
   */
  public static void batchFillRow(IFormView view, String entryKey) {
    EntryGrid grid = view.getControl(entryKey);
    IDataModel model = view.getModel();
    // The focused column decides which field is filled. The value always comes from the current
    // row.
    String field = grid.getEntryState().getFocusField();
    int currentRow = model.getEntryCurrentRowIndex(entryKey);
    Object value = model.getEntryRowEntity(entryKey, currentRow).get(field);
    int[] rows = grid.getSelectRows();
    // With nothing selected, every row index from 0 to size - 1 is filled.
    if (rows.length == 0) {
      rows = new int[model.getEntryEntity(entryKey).size()];
      for (int i = 0; i < rows.length; i++) {
        rows[i] = i;
      }
    }
    // setValue fires propertyChanged, which checks each filled row.
    for (int row : rows) {
      // The source row is skipped, so no change event fires for it.
      if (row != currentRow) {
        model.setValue(field, value, row);
      }
    }
  }
}
