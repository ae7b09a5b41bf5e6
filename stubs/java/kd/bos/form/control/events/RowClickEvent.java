// Stand-in for the host platform's RowClickEvent: a grid row was clicked; the source is the grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

  public RowClickEvent(Object source) {
    super(source);
  }
}
