/*
 * Base class giving subclasses such as NMBatch a legend flag. The flag is a JavaFX BooleanProperty
 * that defaults to true and is written as the XML attribute legend.
 */
package nova.model.analytics;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base class for graphable items (including Analytics); holds the legend flag
 *
 */

public class NMGraphable {

    private BooleanProperty legend;

    public NMGraphable() {
        super();
        legend = new SimpleBooleanProperty(true);
    }

    @XmlAttribute(name="legend")
    public Boolean isLegend() {
        return legend.get();
    }

    public void setLegend(Boolean newValue) {
        legend.set(newValue);
    }

    public BooleanProperty legendProperty() {
        return legend;
    }


}
