package nova.model.components;

import javafx.beans.property.StringProperty;

import nova.project.NMCapsule;
import nova.view.components.NVComponent;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;

/**
 * A component that exposes labelled pins at a position so wires can be drawn to and from it.
 */
public interface Pinnable {

	PinPoint getPin(String label);

	/**
	 * Ignores dest unless overridden, so pins that depend on the wire's far end must override this
	 * form.
	 */
	default PinPoint getPin(String label, String dest) { return getPin(label); }

	Double getX();

	Double getY();

	NVComponent<?> getView();

	// A Pinnable may belong to a container component.
	default NMComponent<?> getContainer() { return null; }

	// Upon pulling a wire from a pin, we tell the pinnable to connect to the other 
	// endpoint. This action depends on what type of object it is.
	void connect(ValueSource source);

	StringProperty nameProperty();

	NMCapsule getCapsule(); // grab a pointer to the context we are in.

	// Rebuilds the pins of this component.
	default void rebuildPins() {}
}
