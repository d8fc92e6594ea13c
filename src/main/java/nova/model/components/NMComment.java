/*
 * Models a canvas annotation holding text, a size, runtime and transparent flags, and fill and
 * background colours, each kept as a JavaFX property and exposed to XML through annotated
 * accessors. init builds all properties from scratch. The constructors feed it defaults (size 10,
 * not runtime, transparent, black on white), and duplicate feeds it the current values for a
 * renamed copy. toNS exports the comment as the PL_Comment plugin and, on desktop only, points to
 * a properties table. toJSON writes the display values themselves.
 */
package nova.model.components;

import common.Capturing;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVComment;

/**
 * Simple canvas objects that can be used for annotations.
 */
public class NMComment extends NMComponent<NVComment> {

    private BooleanProperty transparent;
    private BooleanProperty runtime;
    /**
     * fill receives the pen colour passed to init, and background receives the brush colour.
     */
    private ObjectProperty<Color> fill, background;
    private IntegerProperty size;

    public NMComment() {
        // The cast is needed because a bare null would match both the String and the Color
        // constructors.
        this((String) null);
    }

    public NMComment(String copy) {
        // Default comment: size 10, runtime off, transparent, black fill on a white background.
        init(copy, 10, false, true, Color.BLACK, Color.WHITE);
    }

    // no text; the background contrasts with the given fill
    public NMComment(Color color) {
        // A white fill gives a black background; any other colour gives white.
        init(null, 10, false, true, color, color == Color.WHITE ? Color.BLACK : Color.WHITE);
    }

    public void init(String copy, Integer size, Boolean showRuntime, Boolean createTransparent, Color pen, Color brush) {
        // Every call creates new properties, so bindings or listeners on the previous ones are
        // left behind.
        this.code = new SimpleStringProperty(copy);
        this.size = new SimpleIntegerProperty(size);
        transparent = new SimpleBooleanProperty(createTransparent);
        this.runtime = new SimpleBooleanProperty(showRuntime);
        fill = new SimpleObjectProperty(pen);
        background = new SimpleObjectProperty(brush);
        componentType = ComponentType.COMMENT;
    }

    @Override
    public void initialize(MainApp m, NMCapsule p) {
        initialize(p);
        setView(new NVComment());
        setMainApp(m);
        dirtify(p, this.code); // track changes to code
    }

    @Override
    public void setCurrent(CanvasController cv) {
        view.init(this, mainApp, cv, getX(), getY());
    }

    @XmlAttribute
    public Integer getSize() {
        return size.get();
    }

    public void setSize(Integer size) {
        this.size.set(size);
    }

    public IntegerProperty sizeProperty() {
        return size;
    }

    @XmlAttribute
    public Boolean isRuntime() {
        return runtime.get();
    }

    public void setRuntime(Boolean runtime) {
        this.runtime.set(runtime);
    }

    public BooleanProperty runtimeProperty() {
        return runtime;
    }

    @XmlAttribute
    public Boolean isTransparent() {
        return transparent.get();
    }

    public void setTransparent(Boolean transparent) {
        this.transparent.set(transparent);
    }

    public BooleanProperty transparentProperty() {
        return transparent;
    }

    /**
     * Colours go through ColorAdapter to be written as XML attributes; toJSON uses the same
     * adapter's Marshal.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(NMHeadless.ColorAdapter.class)
    public Color getFill() {
        return fill.get();
    }

    public void setFill(Color fill) {
        this.fill.set(fill);
    }

    public ObjectProperty<Color> fillProperty() {
        return fill;
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(NMHeadless.ColorAdapter.class)
    public Color getBackground() {
        return background.get();
    }

    public void setBackground(Color background) {
        this.background.set(background);
    }

    public ObjectProperty<Color> backgroundProperty() {
        return background;
    }

    @Override
    public NMComponent<NVComment> duplicate(Collection<NMComponent<?>> children, Map<NMComponent<?>, NMComponent<?>> dupMap) {
        String newName = NVUtil.randomName(getNameBase(), capsule);
        // super.duplicate creates the copy, and init then overwrites all its properties.
        NMComment dupe = (NMComment) super.duplicate(newName, children, dupMap);
        // Argument order follows init: the runtime value goes into showRuntime and transparent
        // into createTransparent, so the copy keeps the same flags.
        dupe.init(code.get(), size.get(), runtime.get(), transparent.get(), fill.get(), background.get());
        // The view is duplicated last and handed the new model.
        dupe.view = view.duplicate(dupe);
        return dupe;
    }

    @Override
    public void toNS(StringBuffer buff, int indent, Capturing cables) {
        line(buff, indent, "specifies: \"Plugin\",");
        line(buff, indent, "base: \"PL_Comment\",");

        // Only the desktop target gets a properties line; it indexes the __props__ table by
        // project name and then by comment name.
        if (isDesktop(cables)) {
            line(buff, indent, "properties: __props__[\"%s\"][\"%s\"],",
                    capsule.getProjectName(), getName());
        }
    }

    @Override
    public void toJSON(StringBuffer buff, Integer... indent) {
        // Needs at least two indent values, the outer one and then the inner one. Fewer raise
        // ArrayIndexOutOfBoundsException.
        int id1 = indent[0]; int id2 = indent[1];
        line(buff, indent[0], "%s: {", getName());
        try {
            // The text is URL-encoded so quotes and newlines cannot break the quoted string.
            // A comment with no text is written as an empty string.
            line(buff, id2, "text: \"%s\",", URLEncoder.encode(code.get() == null ? "" : code.get(), "UTF-8"));
            // Written as a bare number, while the colours below are quoted strings.
            line(buff, id2, "size: %d,", getSize());
            line(buff, id2, "fill: \"%s\",", NMHeadless.ColorAdapter.Marshal(getFill()));
            line(buff, id2, "background: \"%s\",", NMHeadless.ColorAdapter.Marshal(getBackground()));
            // Written as a bare true or false.
            line(buff, id2, "transparent: %s,", isTransparent());
            line(buff, id1, "},");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
