/*
 * Abstract StackPane base for tokens drawn on the canvas. It holds public layout, center, phantom
 * and selection fields, and the owning NVComponent in comp. The tooltip, image and sweet-bias
 * accessors return null, and the hooks do nothing, unless a subclass overrides them.
 */
package nova.view.components.util;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.WritableDoubleValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;

import nova.view.components.NVComponent;

public abstract class ViewToken extends StackPane {

    public double x, y;       // layout x and y
    public double centerX, centerY;
    /**
     * Starts as a null string value.
     */
    public StringProperty phantomId = new SimpleStringProperty(null);
    public boolean phantom = false;
    public boolean selected = false;
    protected NVComponent<?> comp;

    public abstract StringProperty nameProperty();


    /**
     * Reinitialize.
     */
    public abstract void reInit();

    public abstract NumberBinding[] getSweetX();

    public abstract NumberBinding getSweetY();

    /**
     * A null return means the token offers no tooltip text.
     */
    public Property<String> toolTipTextProperty() { return null; }

    public void removeToolTip() { }

    public void unInstallToolTip() { }

    public ObjectProperty<Image> imageProperty() {return null;}

    /**
     * A null return means the token has no adjustable vertical sweet bias.
     */
    public WritableDoubleValue sweetYBiasProperty() { return null; }

    /**
     * relocate sets the layout position so that the token's layout bounds start at x,y.
     */
    public void relocateInit(double x, double y) {
        relocate( x,y );
    }

    /**
     * Calling toFront after the add draws the token above the container's other children.
     */
    public void addTo( ObservableList<Node> container  ) {
        container.add( this );
        this.toFront();
    }

    public void removeFrom(ObservableList<Node> children) {
        children.remove( this );
    }

    public void newname() {
    }

    public boolean isNameChanging() { return false;}

    /**
     * Whether this token is a phantom
     * @return true if this token is a phantom
     */
    public boolean isPhantom() {
        // Reads the public field, so a direct write to phantom changes the result.
        return phantom;
    }

    public NVComponent<?> getComp() {
        return comp;
    }

    public void colorName(Boolean ok) {
    }

}
