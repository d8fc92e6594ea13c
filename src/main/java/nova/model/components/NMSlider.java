/*
 * Model for a slider component. Size, value and unit are JavaFX properties, while the range and
 * step live in an NMSliderParams, and a list of MSCEntry rows holds per-entry values for
 * multi-slider displays. initialize attaches an NVSlider view and passes the properties to
 * dirtify. duplicate builds a copy with a random name from the current settings. toNS, toJSON and
 * toWebJSON write the settings out in text formats.
 */
package nova.model.components;

import MIRITO.comp.MultiSlider;
import MIRITO.display.jfx.MultiEntry;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.NMSliderParams;
import nova.util.CanvasConnectorManager;
import nova.util.MultiDisplayable;
import nova.util.NMMEntry;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVSlider;
import nova.view.components.util.ValueSource;

@XmlRootElement(name = "NMSlider")
public class NMSlider extends IOComponent<NVSlider> implements ConnectorSource, MultiDisplayable, ValueSource {
    private DoubleProperty size;
    private DoubleProperty value;

    /**
     * The range and step are persisted through this element, which is why the min, max and step
     * accessors are transient.
     */
    @XmlElement(name = "sliderParams")
    private NMSliderParams sliderParams;

    /**
     * The list is persisted through the field as repeated MEntry elements, since its getter is
     * marked transient.
     */
    @XmlElement(name = "MEntry")
    private ObservableList<MSCEntry> mEntries;
    private StringProperty unit;

    public NMSlider() {
        super();
        mEntries = FXCollections.observableArrayList();
        componentType = NMComponent.ComponentType.SLIDER;
        // Defaults: size 6, range 0 to 100, value 0, step 1, empty caption and unit, not pinned.
        init("", 6.0, 0.0, 100.0, 0.0, false, 1.0, "");
    }

    /**
     * Creates new property objects each time, so listeners or bindings on the previous objects are
     * not carried over. duplicate depends on this, because it calls init on the copy.
     */
    public void init(String caption, double size, double min, double max, double val, boolean pin, double step, String unit) {
        // Width and height start at 0.
        super.init(caption, 0.0, 0.0, pin);
        this.size = new SimpleDoubleProperty(size);
        sliderParams = new NMSliderParams(min, max, step);
        value = new SimpleDoubleProperty(val);
        this.unit = new SimpleStringProperty(unit);
    }

    /**
     * The view and main app must be set before dirtify, which receives size, value and unit and
     * then the range parameters.
     */
    @Override
    public void initialize(MainApp mainApp, NMCapsule capsule) {
        initialize(capsule);
        setView(new NVSlider());
        setMainApp(mainApp);
        dirtify(capsule, size, value, unit);
        sliderParams.dirtify(capsule);
    }

    @Override
    public void setCurrent(CanvasController canvasController) {
        view.init(this, mainApp, canvasController, getX(), getY());
    }

    /**
     * Size and value are written as XML attributes; min, max and step are persisted through
     * sliderParams instead.
     */
    @XmlAttribute(name = "size")
    public Double getSize() {
        return size.get();
    }
    public void setSize(Double size) {
        this.size.set(size);
    }
    public DoubleProperty sizeProperty() {
        return size;
    }

    @XmlAttribute(name = "value")
    public Double getValue() {
        return value.get();
    }
    public void setValue(Double value) {
        this.value.set(value);
    }
    public DoubleProperty valueProperty() {
        return value;
    }

    @XmlTransient
    public Double getMin() { return sliderParams.getMin(); }
    public void setMin(Double min) { sliderParams.setMin(min); }
    public DoubleProperty minProperty() {
        return sliderParams.minProperty();
    }

    @XmlTransient
    public Double getMax() { return sliderParams.getMax(); }
    public void setMax(Double max) { sliderParams.setMax(max); }
    public DoubleProperty maxProperty() { return sliderParams.maxProperty(); }

    @XmlTransient
    public Double getStep() { return sliderParams.getStep(); }
    public void setStep(Double step) { sliderParams.setStep(step); }
    public DoubleProperty stepProperty() { return sliderParams.stepProperty(); }

    @XmlAttribute(name = "unit")
    public String getUnit() { return unit.get(); }
    public void setUnit(String unit) {this.unit.set(unit);}
    public StringProperty unitProperty() {return unit;}

    /**
     * Recreates the list if the field is null, so callers never receive null.
     */
    @Override @XmlTransient
    public ObservableList<? extends NMMEntry> getMEntries() {
        if (mEntries == null) {
            mEntries = FXCollections.observableArrayList();
        }
        return mEntries;
    }

    /**
     * The copy gets a random name from the same name base. Its caption goes through fixCaption
     * with the old and new names, and its other settings are copied one by one. The multi entries
     * are not copied.
     */
    @Override
    public NMComponent<NVSlider> duplicate(Collection<NMComponent<?>> svComps, Map<NMComponent<?>, NMComponent<?>> dsCompsMap) {
        NMSlider dup = (NMSlider) super.duplicate(NVUtil.randomName(getNameBase(), capsule), svComps, dsCompsMap);
        dup.init(NVUtil.fixCaption(getCaption(), getName(), dup.getName()),
                getSize(),
                getMin(),
                getMax(),
                getValue(),
                isPinned(),
                getStep(),
                getUnit());
        dup.view = view.duplicate(dup);
        return dup;
    }

    @Override
    public void toNS(StringBuffer sb, int ind, Capturing cap) {
        line(sb, ind, "specifies: \"Slider\",");
        // The properties reference is written only when the capture is for the desktop.
        if (isDesktop(cap)) {
            line(sb, ind, "properties: __props__[\"%s\"][\"%s\"],", capsule.getProjectName(), getName());
        }
    }

    /**
     * Requires at least two indents: inds[1] for the body line and inds[0] for the closing brace.
     * The id has the form "project:name", and %f writes six decimals, so a max of 100 appears as
     * 100.000000.
     */
    @Override
    public void toJSON(StringBuffer sbuf, Integer... inds) {
        int ind0 = inds[0];
        int ind1 = inds[1];
        super.toJSON(sbuf, inds);
        line(sbuf, ind1, "type: \"slider\", id: \"%s:%s\", text: \"%s\", size: %f, min: %f, max: %f, value: %f, step: %f, unit: \"%s\"",
                getCapsule().getProjectName(), getName(), getCaption(), getSize(), getMin(), getMax(), getValue(), getStep(), getUnit());
        line(sbuf, ind0,"},");
    }

    /**
     * Writes the whole entry on a single line at inds[0]; unlike toJSON, the id is the bare name
     * without the project prefix.
     */
    @Override
    public void toWebJSON(StringBuffer sbuf, Integer... inds) {
        int ind1 = inds[0];
        line(sbuf, ind1,"{type: \"slider\", id: \"%s\", text: \"%s\", size: %f, min: %f, max: %f, value: %f, step: %f, unit: \"%s\"},",
                     getName(), getCaption(), getSize(), getMin(), getMax(), getValue(), getStep(), getUnit());
    }

    @Override
    public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus) {
        return getView().getSweetXCenter(locus);
    }

    @Override
    public NumberBinding getSweetYCenter() {
        return getView().getSweetYCenter();
    }

    /*
     * Overrides from MultiDisplayable
     */

    @Override
    public NMMEntry newNMMEntry(String ident, MultiEntry entry) {
        return new MSCEntry(ident, ((MultiSlider.MultiSliderEntry) entry).getVal());
    }

    /*
     * XML adapter class to persist an entry row
     */
    public static class MSCEntry implements NMMEntry {
        private StringProperty ident;
        private StringProperty val;
        @XmlTransient
        public boolean flag = false;

        public MSCEntry() {
            init("", "");
        }
        public MSCEntry(String id, String v) {
            init(id, v);
        }

        private void init(String id, String v) {
            this.ident = new SimpleStringProperty(id);
            this.val = new SimpleStringProperty(v);
        }

        @Override
        @XmlAttribute
        public String getIdent() {
            return ident.get();
        }
        public void setIdent(String ident) {
            this.ident.set(ident);
        }
        public StringProperty identProperty() {return ident;}

        @XmlAttribute
        public String getVal() {
            return val.get();
        }
        public void setVal(String val) {
            this.val.set(val);
        }
        public StringProperty valProperty() {return val;}

        @Override
        public void setFlag(boolean value) { flag = value; }

        @Override
        public boolean getFlag() { return flag; }

        /*
         * Overrides from NMMEntry
         */

        @Override
        public void bindWith(MultiEntry entry) {
            MultiSlider.MultiSliderEntry sliderEntry = (MultiSlider.MultiSliderEntry) entry;
            flag = true;
            valProperty().unbind();
            sliderEntry.setVal(getVal());
            valProperty().bind(sliderEntry.valProperty());
        }
    }
}
