// Stand-in for the host platform's EntryGrid: a grid showing one entry of the form's model.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

  private final AbstractFormDataModel model;
  private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
  private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

  public EntryGrid(String key, AbstractFormDataModel model) {
    super(key);
    this.model = model;
  }

  public IDataModel getModel() {
    return model;
  }

  public int[] getSelectRows() {
    return model.getSelectRows(getKey());
  }

  /** Selects the rows and makes focusRow the current row. */
  public void selectRows(int[] rows, int focusRow) {
    model.setSelectRows(getKey(), rows);
    model.setEntryCurrentRowIndex(getKey(), focusRow);
  }

  public EntryState getEntryState() {
    return new EntryState();
  }

  public EntryData getEntryData() {
    return new EntryData();
  }

  public void clearEntryState() {
    model.setSelectRows(getKey(), new int[0]);
    model.setFocusField(getKey(), null);
  }

  public void addRowClickListener(RowClickEventListener listener) {
    rowClickListeners.add(listener);
  }

  public void addHyperClickListener(HyperLinkClickListener listener) {
    hyperClickListeners.add(listener);
  }

  /** Tells the row-click listeners (stand-in machinery). */
  public void fireRowClick() {
    for (RowClickEventListener listener : rowClickListeners) {
      listener.entryRowClick(new RowClickEvent(this));
    }
  }

  /** Tells the hyperlink listeners (stand-in machinery). */
  public void fireHyperLinkClick(String fieldName, int row) {
    for (HyperLinkClickListener listener : hyperClickListeners) {
      listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
    }
  }

  /** The grid's selection and focused column (null while none has the focus). */
  public class EntryState {

    public int[] getSelectedRows() {
      return getSelectRows();
    }

    public String getFocusField() {
      return model.getFocusField(getKey());
    }
  }

  public class EntryData {

    public DynamicObject[] getDataEntitys() {
      return model.getEntryEntity(getKey()).toArray(new DynamicObject[0]);
    }
  }
}
