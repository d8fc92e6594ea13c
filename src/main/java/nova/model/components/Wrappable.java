/*
 * Describes a model shared by wrapper components, which register through addWrapper and
 * removeWrapper and read the model's in-pin and out-pin name lists.
 */
package nova.model.components;

import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public interface Wrappable {

	String getModelName();

	StringProperty modelNameProperty();

	void addWrapper(NMPinComponent<?> child);

	void removeWrapper(NMPinComponent<?> child);

	ObservableList<String> getInPins();

	ObservableList<String> getOutPins();

	default ObservableList<String> getViewables() {
		return FXCollections.observableArrayList();
	}
}
