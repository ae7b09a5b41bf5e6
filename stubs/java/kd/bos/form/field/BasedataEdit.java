// Stand-in for the host platform's BasedataEdit: a base-data field with a lookup (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

  private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

  public BasedataEdit(String key) {
    super(key);
  }

  public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
    listeners.add(listener);
  }

  /** Tells the listeners that the lookup opens (stand-in machinery). */
  public void fireBeforeF7Select(BeforeF7SelectEvent event) {
    for (BeforeF7SelectListener listener : listeners) {
      listener.beforeF7Select(event);
    }
  }
}
