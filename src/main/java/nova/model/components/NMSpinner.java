/*
 * Models a spinner component on the design canvas: size, current value, exponent value and unit
 * live in JavaFX properties, while range, step and exponent settings are delegated to an
 * NMSpinnerParams object. The no-argument constructor fills defaults, and JAXB then overwrites
 * them through the annotated setters. initialize(mainApp, capsule) must run next to attach the
 * capsule, create the NVSpinner view and register the properties with the capsule. After that,
 * setCurrent, duplicate and the geometry getters can use the view. The to* methods write the
 * component as script or JSON text, and MSPCEntry stores per-source mantissa/exponent pairs tied
 * to MultiSpinner entries.
 */
package nova.model.components;

import MIRITO.comp.MultiSpinner;
import MIRITO.display.jfx.MultiEntry;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.NMSpinnerParams;
import nova.util.CanvasConnectorManager;
import nova.util.MultiDisplayable;
import nova.util.NMMEntry;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVSpinner;
import nova.view.components.util.ValueSource;

@XmlRootElement(name = "NMSpinner")
public class NMSpinner extends IOComponent<NVSpinner> implements ConnectorSource, MultiDisplayable, ValueSource {
  /**
   * Each init call replaces these with new property objects, so anything bound to or listening on
   * the earlier objects stops tracking this component.
   */
  private DoubleProperty size, value, evalue;
  /**
   * Min, max, step, expo, emin and emax are saved only inside this element, because their getters
   * below are XmlTransient.
   */
  @XmlElement(name = "spinnerParams") private NMSpinnerParams spinnerParams;
  /**
   * Saved as repeated MEntry elements; getMEntries is XmlTransient, so the list is not written
   * twice.
   */
  @XmlElement(name = "MEntry") private ObservableList<MSPCEntry> mEntries = FXCollections.observableArrayList();
  private StringProperty unit;

  /**
   * Defaults: empty caption, size 6, range 0–100, value 0, step 1, expo "1", emin/emax/evalue 0,
   * unpinned, empty unit.
   */
  public NMSpinner() {
    componentType = NMComponent.ComponentType.SPINNER;
    init("", 6., 0., 100., 0., 1., "1", 0., 0., 0., false, "");
  }

  /**
   * Position is always reset to 0,0 here. A fresh NMSpinnerParams is built, so a component
   * re-initialised from another one's values never shares its params object.
   */
  public void init(String caption, double size, double min, double max, double value, double step, String expo, double emin, double emax, double evalue, boolean pinned, String unit) {
    super.init(caption, 0, 0, pinned);
    this.size = new SimpleDoubleProperty(size);
    spinnerParams = new NMSpinnerParams(min, max, step, expo, emin, emax);
    this.value = new SimpleDoubleProperty(value);
    this.evalue = new SimpleDoubleProperty(evalue); 
    this.unit = new SimpleStringProperty(unit);
  }

  @Override
  public void initialize(MainApp mainApp, NMCapsule capsule) {
    // The capsule is set before the view is created, and the dirtify calls come last, so they
    // register the property objects as they stand after the last init.
    initialize(capsule);
    setView(new NVSpinner());
    setMainApp(mainApp);
    
    dirtify(capsule, (ObservableValue) size, (ObservableValue) value, (ObservableValue) evalue, (ObservableValue) unit);
    spinnerParams.dirtify(capsule);
  }
  
  @Override
  public void setCurrent(CanvasController canvasController) {
    // Relies on view having been set by initialize; calling this first would dereference a null
    // view.
    view.init(this, mainApp, canvasController, getX(), getY());
  }

  @XmlAttribute(name="size")
  public Double getSize() { return size.get();}
  public void setSize(Double size) {this.size.set(size);}
  public DoubleProperty sizeProperty() { return size;}

  @XmlAttribute(name="value")
  public Double getValue() { return value.get();}
  public void setValue(Double value) {this.value.set(value);}
  public DoubleProperty valueProperty() { return value;}

  @XmlAttribute(name="evalue")
  public Double getEvalue() { return evalue.get();}
  public void setEvalue(Double evalue) {this.evalue.set(evalue);}
  public DoubleProperty evalueProperty() { return evalue;}

  /**
   * Derived from spinnerParams, so it is excluded from attribute serialisation.
   */
  @XmlTransient
  public Double getMin() { return spinnerParams.getMin();}
  public void setMin(Double min) { spinnerParams.setMin(min);}
  public DoubleProperty minProperty() { return spinnerParams.minProperty();}

  @XmlTransient
  public Double getMax() { return spinnerParams.getMax();}
  public void setMax(Double max) { spinnerParams.setMax(max);}
  public DoubleProperty maxProperty() { return spinnerParams.maxProperty();}

  @XmlTransient
  public Double getStep() { return spinnerParams.getStep();}
  public void setStep(Double step) { spinnerParams.setStep(step);}
  public DoubleProperty stepProperty() { return spinnerParams.stepProperty();}

  @XmlTransient
  public String getExpo() { return spinnerParams.getExpo();}
  public void setExpo(String expo) { spinnerParams.setExpo(expo);}
  public StringProperty expoProperty() { return spinnerParams.expoProperty();}

  @XmlTransient
  public Double getEmin() { return spinnerParams.getEmin();}
  public void setEmin(Double emin) {spinnerParams.setEmin(emin);}
  public DoubleProperty eminProperty() { return spinnerParams.eminProperty();}

  @XmlTransient
  public Double getEmax() { return spinnerParams.getEmax();}
  public void setEmax(Double emax) { spinnerParams.setEmax(emax);}
  public DoubleProperty emaxProperty() { return spinnerParams.emaxProperty();}

  @XmlAttribute(name="unit")
  public String getUnit() { return unit.get();}
  public void setUnit(String unit) {this.unit.set(unit);}
  public StringProperty unitProperty() { return unit;}

  @Override
  @XmlTransient public ObservableList<? extends NMMEntry> getMEntries() {
    // Recreates the list if deserialisation left the field null, so callers never receive null.
    if (mEntries == null) mEntries = FXCollections.observableArrayList();
    return mEntries; 
  }

  @Override
  public NMComponent<NVSpinner> duplicate(Collection<NMComponent<?>> initComponents, Map<NMComponent<?>, NMComponent<?>> umap) {
    // The copy gets a fresh random name in the same capsule. init then overwrites all of its
    // values with this spinner's current ones.
    NMSpinner newNMSpinner = (NMSpinner)super.duplicate(NVUtil.randomName(getNameBase(), capsule), initComponents, umap);
    // fixCaption receives both the old and new names, so a caption that embeds this component's
    // name can follow the rename.
    newNMSpinner.init(NVUtil.fixCaption(getCaption(), getName(), newNMSpinner.getName()), getSize(), getMin(), getMax(), getValue(), getStep(), getExpo(), getEmin(), getEmax(), getEvalue(), isPinned(), getUnit());
    // The view is duplicated last, after the copy's properties exist, so the new view is built
    // against the initialised copy.
    newNMSpinner.view = view.duplicate(newNMSpinner);
    return newNMSpinner;
  }

  @Override
  public void toNS(StringBuffer sb, int indent, Capturing mode) {
    // The type line is always emitted. The line that looks up properties by project name and
    // component name is added only in desktop mode.
    line(sb, indent, "specifies: \"Spinner\",");
    if(isDesktop(mode)) {
      line(sb, indent, "properties: __props__[\"%s\"][\"%s\"],", capsule.getProjectName(), getName());
    }
  }  

  @Override
  public void toJSON(StringBuffer sb, Integer... indent) {
    // indent must hold at least two values: indent[0] for the closing brace and indent[1] for the
    // body. Passing fewer throws ArrayIndexOutOfBoundsException.
    int outdent = indent[0], indent2 = indent[1];
    super.toJSON(sb, indent);
    // %f prints six decimals, so a size of 6 appears as 6.000000. The id combines project name and
    // component name, e.g. "proj:spinner1".
    line(sb, indent2, 
        "type: \"spinner\", id: \"%s:%s\", text: \"%s\", size: %f, min: %f, max: %f, value: %f, step: %f, "
        + "expo: \"%s\", emin: %f, emax: %f, evalue: %f, unit: \"%s\"",
        getCapsule().getProjectName(), 
        getName(), getCaption(), getSize(), getMin(), getMax(), getValue(), getStep(), getExpo(), getEmin(), getEmax(), getEvalue(),
        getUnit());
    line(sb, outdent, "},");
  }

  @Override
  public void toWebJSON(StringBuffer sb, Integer... indent) {
    // The web form is one self-closed object that omits expo, emin, emax and evalue. Its id is the
    // bare component name, with no project prefix.
    line(sb, indent[0], "{type: \"spinner\", id: \"%s\", text: \"%s\", size: %f, min: %f, max: %f, value: %f, step: %f, unit: \"%s\"},", 
        getName(), getCaption(), getSize(), getMin(), getMax(), getValue(), getStep(), getUnit());    
  }
  
  /**
   * Connector anchor points come entirely from the view, so they are only valid after initialize.
   */
  @Override
  public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus) {return getView().getSweetXCenter(locus);}

  @Override
  public NumberBinding getSweetYCenter() {return getView().getSweetYCenter();}

// ****************************************************************************************** ValueSource/MSPC Methods

    @Override
    public NMMEntry newNMMEntry(String source, MultiEntry multiEntry) {
      // The cast throws ClassCastException if given any MultiEntry other than a MultiSpinnerEntry.
      // The new entry starts with the multi-entry's current mantissa and exponent strings.
      MultiSpinner.MultiSpinnerEntry mtEntry = (MultiSpinner.MultiSpinnerEntry)multiEntry;
      return new MSPCEntry(source, mtEntry.getMantissa(), mtEntry.getExponent());
    }

    /**
     * One saved mantissa/exponent pair per source ident. The values are kept as strings, exactly
     * as the MultiSpinner entry supplies them.
     */
    public static class MSPCEntry implements NMMEntry {
      private StringProperty ident, mantissa, exponent;
      /**
       * Not serialised. bindWith sets it to true, and otherwise it changes only through setFlag.
       */
      @XmlTransient public boolean flag = false;

      /**
       * Used by JAXB, which then fills the three attributes through the setters.
       */
      public MSPCEntry() {init("", "", "");}
      public MSPCEntry(String ident, String mantissa, String exponent) {init(ident, mantissa, exponent);}
      private void init(String ident, String mantissa, String exponent) {
        this.ident = new SimpleStringProperty(ident);
        this.mantissa = new SimpleStringProperty(mantissa);
        this.exponent = new SimpleStringProperty(exponent);
      }
      
      @Override
      @XmlAttribute public String getIdent() {return ident.get();}
      public void setIdent(String ident) {this.ident.set(ident);}
      public StringProperty identProperty() {return ident;}
      
      @XmlAttribute
      public String getMantissa() {return mantissa.get();}
      public void setMantissa(String mantissa) {this.mantissa.set(mantissa);}
      public StringProperty mantissaProperty() {return mantissa;}

      @XmlAttribute public String getExponent() {return exponent.get();}
      public void setExponent(String exponent) {this.exponent.set(exponent);}
      public StringProperty exponentProperty() {return exponent;}

      @Override
      public void setFlag(boolean flag) {this.flag = flag;}
      @Override
      public boolean getFlag() {return flag;}

      @Override
      public void bindWith(MultiEntry multiEntry) {
        MultiSpinner.MultiSpinnerEntry newEntry= (MultiSpinner.MultiSpinnerEntry)multiEntry;
        flag = true;
        // Drops any binding to a previously bound entry, so the getters below return the value
        // this entry currently holds.
        mantissaProperty().unbind();
        exponentProperty().unbind();
        // The stored values are pushed into the widget entry before binding. Binding first would
        // overwrite them with whatever the widget entry held.
        newEntry.setMantissa(getMantissa());
        newEntry.setExponent(getExponent());
        // From now on this entry mirrors the widget entry one way, so later edits in the spinner
        // are what gets saved.
        mantissaProperty().bind((ObservableValue) newEntry.mantissaProperty());
        exponentProperty().bind((ObservableValue) newEntry.exponentProperty());
      }
    }
}
