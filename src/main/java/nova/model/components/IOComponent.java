/*
 * Base for input and output components that share a caption, a size and three flags. Each is kept
 * in a JavaFX property and written as a JAXB attribute, while a web row and column are kept out of
 * XML. The properties are created in init rather than at declaration, so every constructor and
 * duplicate goes through init before any getter runs. JSON output writes the component name and a
 * pinned flag derived from two of the flags.
 */
package nova.model.components;

import MIRITO.display.jfx.MultiSliderPane;
import MIRITO.display.jfx.MultiSpinnerPane;
import MIRITO.display.jfx.MultiTogglePane;

import common.Capturing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.view.components.NVComponent;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

@XmlRootElement(name = "IOComponent")
public abstract class IOComponent<T extends NVComponent<?>> extends NMComponent<T> implements JSONable {

    private BooleanProperty webInclude;
    private BooleanProperty pinned;
    private BooleanProperty multiPin;
    private DoubleProperty width;
    private DoubleProperty height;
    private StringProperty caption;

    /**
     * The web grid position is 0 until set and is not stored in XML.
     */
    private int webRow;
    private int webCol;

    /**
     * The connection hooks have empty bodies, so connecting or disconnecting does nothing unless a
     * subclass overrides them.
     */
    @Override
    public void connect(final ValueSource source) {

    };

    public void connect(final ValueTarget target) {

    };

    public void disconnect(final ValueSource source) {

    };

    public void disconnect(final ValueTarget target) {

    };

    /**
     * Starts with an empty caption and zero size, with webInclude true and pinned and multiPin
     * false.
     */
    public IOComponent() {
        init("", 0, 0);
    }

    protected void init(final String caption, final double width, final double height) {
        init(caption, width, height, true, false, false);
    }

    protected void init(final String caption, final double width, final double height, final boolean pinned) {
        init(caption, width, height, true, pinned, false);
    }

    /**
     * Makes new property objects on each call, so calling it again on a live component leaves
     * bindings and listeners on the old properties behind.
     */
    protected void init(final String caption, final double width, final double height, final boolean webInclude, final boolean pinned, final boolean multiPin) {

        this.caption = new SimpleStringProperty(caption);
        this.width = new SimpleDoubleProperty(width);
        this.height = new SimpleDoubleProperty(height);
        this.webInclude = new SimpleBooleanProperty(webInclude);
        this.pinned = new SimpleBooleanProperty(pinned);
        this.multiPin = new SimpleBooleanProperty(multiPin);

    }

    @XmlAttribute(name = "width")
    public Double getWidth() {
        return width.get();
    }

    public void setWidth(final Double width) {
        this.width.set(width);
    }

    public DoubleProperty widthProperty() {
        return width;
    }

    @XmlAttribute(name = "height")
    public Double getHeight() {
        return height.get();
    }

    public void setHeight(final Double height) {
        this.height.set(height);
    }

    public DoubleProperty heightProperty() {
        return height;
    }

    @XmlAttribute(name = "caption")
    public String getCaption() {
        return caption.get();
    }

    public void setCaption(final String caption) {
        this.caption.set(caption);
    }

    public StringProperty captionProperty() {
        return caption;
    }

    @XmlAttribute(name = "webInclude")
    public Boolean isWebInclude() {
        return webInclude.get();
    }

    public void setWebInclude(final Boolean webInclude) {
        this.webInclude.set(webInclude);
    }

    public BooleanProperty webIncludeProperty() {
        return webInclude;
    }

    @XmlAttribute(name = "pinned")
    public Boolean isPinned() {
        return pinned.get();
    }

    public void setPinned(final Boolean pinned) {
        this.pinned.set(pinned);
    }

    public BooleanProperty pinnedProperty() {
        return pinned;
    }

    @XmlAttribute(name = "multipin")
    public Boolean isMultiPin() {
        return multiPin.get();
    }

    public void setMultiPin(final Boolean multiPin) {
        this.multiPin.set(multiPin);
    }

    public BooleanProperty multiPinProperty() {
        return multiPin;
    }

    /**
     * The copy gets fresh properties holding this component's caption, width and height. Its
     * webInclude is reset to true and pinned and multiPin to false, whatever this component holds.
     */
    @Override
    public NMComponent<T> duplicate(final String newName, final Collection<NMComponent<?>> existingComponents, final Map<NMComponent<?>, NMComponent<?>> originalToDuplicate) {
        final IOComponent<T> ioComponent = (IOComponent<T>) super.duplicate(newName, existingComponents, originalToDuplicate);
        ioComponent.init(getCaption(), getWidth(), getHeight());
        return ioComponent;
    }

    /**
     * A public, mutable static map from each multi-pane class to a component class. The static
     * block fills three entries when the class loads.
     */
    public static HashMap<Class<?>, Class<? extends IOComponent<?>>> multiToComp = new HashMap<>();
    static {
        multiToComp.put(MultiSliderPane.class, NMSlider.class);
        multiToComp.put(MultiSpinnerPane.class, NMSpinner.class);
        multiToComp.put(MultiTogglePane.class, NMToggle.class);
    }

    @Override
    public void toJSON(StringBuffer buf, Integer... indent) {
        toJSON(buf, null, indent);
    }

    /**
     * indent needs at least two entries, indent[0] for the name line and indent[1] for the field
     * line, or it throws ArrayIndexOutOfBoundsException. captures is not read here, and the
     * opening brace is not closed.
     */
    public void toJSON(StringBuffer buf, Capturing captures, Integer... indent) {
        line(buf, indent[0], "%s: {", getName());
        // add pinned field:
        line(buf, indent[1], "pinned: %s,", !isWebInclude() ? "false" : isPinned() ? "true" : "false");
    }

    /**
     * Web output is the plain JSON form, and because it goes through the overridable overload, a
     * subclass override applies here too.
     */
    @Override
    public void toWebJSON(StringBuffer buf, Integer... indent) {
        toJSON(buf, indent);
    }

    @Override
    @XmlTransient
    public int getWebRow() {
        return webRow;
    }

    @Override
    public void setWebRow(int row) {
        webRow = row;
    }

    @Override
    @XmlTransient
    public int getWebCol() {
        return webCol;
    }

    @Override
    public void setWebCol(int col) {
        webCol = col;
    }

}
