package MIRITO.comp.util;

import javafx.beans.property.ObjectProperty;

/** Debugable is a component that exposes details of its values
 *  to monitor its state as the simulation runs.
 * 
 */

public interface Debugable {

    // Returns an observable object value for debug purposes.
    
    public ObjectProperty<?> valueProperty();
    
}
