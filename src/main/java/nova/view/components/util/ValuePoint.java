/*
 * Common view of any connection endpoint: its name, capsule, view component and position.
 * isHeadless is false unless a type overrides it.
 */
package nova.view.components.util;

import javafx.beans.property.StringProperty;

import nova.project.NMCapsule;
import nova.view.components.NVComponent;

public interface ValuePoint {

    String getName();

    NMCapsule getCapsule();

    StringProperty nameProperty();

    NVComponent<?> getView();

    Double getX();

    Double getY();

    default Boolean isHeadless() { return false;}
}
