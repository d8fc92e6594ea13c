/*
 * Marks a connection source that gives sweet-spot coordinate bindings. getEndPoints combines them
 * with a target's bindings to place a connector line.
 */
package nova.view.components.util;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Pair;

import nova.util.CanvasConnectorManager;

public interface ValueSource extends ValuePoint {
    /**
     * Pairs two empty label strings with four bindings. The source position uses from and the
     * target position uses to.
     */
    default Pair<StringProperty[], NumberBinding[]> getEndPoints(CanvasConnectorManager.Locus from, CanvasConnectorManager.Locus to, ValueTarget tgt ) {
        return new Pair<>(new StringProperty[] {new SimpleStringProperty(""), new SimpleStringProperty("")},
                new NumberBinding[] {  // return a quad - source x, source y, target x, target y
                getSweetXCenter(from),
                getSweetYCenter(),
                tgt.getSweetXCenter(to),
                tgt.getSweetYCenter()
        });
    }

    NumberBinding getSweetXCenter(CanvasConnectorManager.Locus from);

    NumberBinding getSweetYCenter();
}
