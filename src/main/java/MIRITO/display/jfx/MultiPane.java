/*
 * Specializes InputPane so each listener maps a String to a Consumer of T, and exposes its
 * MultiEntry items as an observable list.
 */
package MIRITO.display.jfx;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.ObservableList;

public interface MultiPane<T> extends InputPane<Function<String,Consumer<T>>>{
	public String getWrapper();

	public String getMyId();

	public ObservableList<? extends MultiEntry> getMEntries();
}
