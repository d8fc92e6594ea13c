/*
 * Queries a connection target must answer: selection, arrow state and name.
 */
package nova.view.components.util;

import javafx.beans.property.BooleanProperty;

public interface Targetable {
    boolean isSelected();

    boolean isArrowOn();

    BooleanProperty arrowOnProperty();

    String getName();
}
