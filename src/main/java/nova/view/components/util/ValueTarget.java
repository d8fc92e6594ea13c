package nova.view.components.util;

import javafx.beans.binding.NumberBinding;

import nova.util.CanvasConnectorManager;

/**
 * A point that can receive a connection.
 */
public interface ValueTarget extends Targetable, ValuePoint {


    void connect(ValueSource source);

    /**
     * Pull the X sweet position from the component node
     * @param from the locus of the source point
     */
    default NumberBinding getSweetXCenter(CanvasConnectorManager.Locus from, ValueSource source) {
        return getSweetXCenter(from);
    }

    NumberBinding getSweetXCenter(CanvasConnectorManager.Locus from);

    /**
     * Pull the Y sweet position from the component node
     */
    default NumberBinding getSweetYCenter(ValueSource source) {
        return getSweetYCenter();
    }

    NumberBinding getSweetYCenter();

}
