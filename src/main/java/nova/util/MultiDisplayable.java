/*
 * Contract for objects shown with multiple entries: a name, an observable entry list and an entry
 * factory.
 */
package nova.util;

import MIRITO.display.jfx.MultiEntry;

import javafx.collections.ObservableList;

public interface MultiDisplayable {
  public Object getName();
  public ObservableList<? extends NMMEntry> getMEntries();
  public NMMEntry newNMMEntry(String columnName, MultiEntry e);
}
