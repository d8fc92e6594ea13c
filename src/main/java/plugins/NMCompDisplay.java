package plugins;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMPlugIn;
import nova.project.NMCapsule;
import nova.util.CanvasConnectorManager;
import nova.view.components.NVPlugIn;
import nova.view.components.util.ValueSource;

import plugins.compdisplay.NVCompDisplay;

/**
 * The Class NMCompDisplay holds data for plug-in CompDisplay.
 *
 */
@XmlRootElement(name = "CompDisplay")
public class NMCompDisplay extends NMPlugIn {

	/** The lo value. */
	private DoubleProperty lo;

	/** The hi value. */
	private DoubleProperty hi;

	/** The base name. */
	private StringProperty baseName;
	
	/** The value name. */
	private StringProperty valueName;

	/** The base value source. */
	private ObjectProperty<ValueSource> base;

	/** The value value source. */
	private ObjectProperty<ValueSource> value;

	/** The unit. */
	private StringProperty unit;

	/** The converter to convert base and value to string and vice versa. */
	private ValueSourceConverter converter;
	
	/**
	 * The instantiates a new NMCompDisplay.
	 */
	public NMCompDisplay() {
		// The component type is set before init so that anything reading it during property setup
		// sees PLUGIN; init then builds every property, so the accessors never meet a null field.
		super();
		componentType = ComponentType.PLUGIN;
		// Defaults are a 0 to 100 range with no base, value or unit; the names stay null until a
		// project file or the UI fills them in.
		init(0.0, 100.0, null, null, null, null, null);
	}
	
	/**
	 * Initialize.
	 *
	 * @param lo the lo
	 * @param hi the hi
	 * @param baseName the base name
	 * @param valueName the value name
	 * @param base the base
	 * @param value the value
	 * @param unit the unit
	 */
	public void init(double lo, double hi, String baseName, String valueName, ValueSource base, ValueSource value, String unit) {
		// init replaces every property object instead of setting values, so any binding made to
		// the old properties stays on the old objects and no longer tracks this component.
		this.lo = new SimpleDoubleProperty(lo);
		this.hi = new SimpleDoubleProperty(hi);
		this.baseName = new SimpleStringProperty(baseName);
		this.valueName = new SimpleStringProperty(valueName);
		this.base = new SimpleObjectProperty<ValueSource>(base);
		this.value = new SimpleObjectProperty<ValueSource>(value);
		this.unit = new SimpleStringProperty(unit);
	    // A fresh converter is made per init call, so it holds no main app or capsule until
	    // setMainApp or initialize supplies them.
	    converter = new ValueSourceConverter();
		// The bidirectional bindings keep each name and its ValueSource in step: setting a name
		// from the XML attribute resolves it through the converter, and setting a source writes
		// its name back.
		Bindings.bindBidirectional(this.baseName, this.base, converter);
		Bindings.bindBidirectional(this.valueName, this.value, converter);
	}
	
	/**
	 * LoProperty for adaptation to UI.
	 *
	 * @param loValue the lo value
	 */
	@XmlAttribute(name="lo")
	public void setLo(Double loValue) {
		this.lo.set(loValue);
	}

	/**
	 * Gets the lo value.
	 *
	 * @return the lo value
	 */
	public Double getLo() {
		return lo.get();
	}
	
	/**
	 * Lo.
	 *
	 * @return the double property
	 */
	public DoubleProperty loProperty() {
		return lo;
	}
	
	/**
	 * HiProperty for adaptation to UI.
	 *
	 * @param hiValue the hi value
	 */
	@XmlAttribute(name="hi")
	public void setHi(Double hiValue) {
		this.hi.set(hiValue);
	}

	/**
	 * Gets the hi value.
	 *
	 * @return the hi value
	 */
	public Double getHi() {
		return hi.get();
	}

	/**
	 * Hi.
	 *
	 * @return the double property
	 */
	public DoubleProperty hiProperty() {
		return hi;
	}
	
	/**
	 * BaseNameProperty for adaptation to UI.
	 *
	 * @param baseValue the base value
	 */
	@XmlAttribute(name="base")
	public void setBaseName(String baseValue) {
		this.baseName.set(baseValue);
	}

	/**
	 * Gets the base name.
	 *
	 * @return the base name
	 */
	public String getBaseName() {
		// With no resolved source, such as before initialize has run, the stored name is returned
		// so an unresolved reference still survives a save.
		if (base.get() == null) {
			return baseName.get();
		}
		return base.get().getName();
	}
	
	/**
	 * Base name.
	 *
	 * @return the string property
	 */
	public StringProperty baseNameProperty() {
		return baseName;
	}

	/**
	 * ValueNameProperty for adaptation to UI.
	 *
	 * @param valueValue the value value
	 */
	@XmlAttribute(name="value")
	public void setValueName(String valueValue) {
		this.valueName.set(valueValue);
	}

	/**
	 * Gets the value name.
	 *
	 * @return the value name
	 */
	public String getValueName() {
		if (value.get() == null) {
			return valueName.get();
		}
		return value.get().getName();
	}
	
	/**
	 * Value name.
	 *
	 * @return the string property
	 */
	public StringProperty valueNameProperty() {
		return valueName;
	}
	
	/**
	 * UnitProperty for adaptation to UI.
	 *
	 * @return the unit value
	 */
	@XmlAttribute
	public String getUnit() {
		return unit.get();
	}

	/**
	 * Sets the unit value.
	 *
	 * @param unitValue the new unit value
	 */
	public void setUnit(String unitValue) {
		unit.set(unitValue);
	}

	/**
	 * Unit.
	 *
	 * @return the string property
	 */
	public StringProperty unitProperty() {
		return unit;
	}

	/**
	 * BaseProperty for adaptation to UI.
	 *
	 * @param baseValue the base value
	 */
	@XmlTransient
	public void setBase(ValueSource baseValue) {
		this.base.set(baseValue);
	}

	/**
	 * Gets the base value.
	 *
	 * @return the base value
	 */
	public ValueSource getBase() {
		return base.get();
	}

	/**
	 * Base.
	 *
	 * @return the object property
	 */
	public ObjectProperty<ValueSource> baseProperty() {
		return base;
	}

	/**
	 * ValueProperty for adaptation to UI.
	 *
	 * @param valueValue the value value
	 */
	@XmlTransient
	public void setValue(ValueSource valueValue) {
		this.value.set(valueValue);
	}

	/**
	 * Gets the value value.
	 *
	 * @return the value value
	 */
	public ValueSource getValue() {
		return value.get();
	}

	/**
	 * Value.
	 *
	 * @return the object property
	 */
	public ObjectProperty<ValueSource> valueProperty() {
		return value;
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#setMainApp(nova.MainApp)
	 */
	@Override
	public void setMainApp(MainApp mainApp) {
		super.setMainApp(mainApp);
		// The converter needs the main app to look up value sources by name.
		converter.setMainApp(mainApp);
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#initialize(nova.project.NMCapsule)
	 */
	@Override
	public void initialize(NMCapsule capsule) {
		super.initialize(capsule);
		// The converter needs the capsule to resolve names against the capsule's contents.
		converter.setCapsule(capsule);
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#initialize(nova.MainApp, nova.project.NMCapsule)
	 */
	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		super.initialize(mainApp, capsule);
		converter.setMainApp(mainApp);
		converter.setCapsule(capsule);
		// Names read from XML arrive before the converter knows the app and capsule, so both
		// sources are resolved again here once the context is set.
		base.set(converter.fromString(baseName.get()));
		value.set(converter.fromString(valueName.get()));
		// The view is created only once, so a repeated initialize keeps the existing view.
		if (view == null) {
			setView(new NVCompDisplay());
		}
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#duplicate(java.util.Collection, java.util.Map)
	 */
	@Override
	public NMComponent<NVPlugIn> duplicate(Collection<NMComponent<?>> componentList,
			Map<NMComponent<?>, NMComponent<?>> duplicates) {
		NMCompDisplay dup = (NMCompDisplay) super.duplicate(name.get(), componentList, duplicates);
		// init gives the copy its own property objects and converter, so later edits to either
		// component do not reach the other; the ValueSource objects themselves are shared.
		dup.init(getLo(), getHi(), getBaseName(), getValueName(), getBase(), getValue(), getUnit());
		return dup;
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#touch()
	 */
	@Override
	public void touch() {
		CanvasConnectorManager connManager = mainApp.getCanvas().getConnectorManager();
		// All existing connectors of this component are dropped first, so a changed base or value
		// does not leave a stale line on the canvas.
		connManager.disconnect(this);
		connManager.addConnection(getBase(), this, CanvasConnectorManager.Locus.NEUTRAL);
		connManager.addConnection(getValue(), this, CanvasConnectorManager.Locus.NEUTRAL);
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#toNS(java.lang.StringBuffer, int, common.Capturing)
	 */
	@Override
	public void toNS(StringBuffer sb, int indent, Capturing wrapper) {
		super.toNS(sb, indent, wrapper);
		line(sb, indent, "pins: {");
		// Each pin is written as a quoted "this.<source>" reference built from the ValueSource's
		// string form.
		line(sb, indent+4, "base: \"this.%s\",", getBase());
		line(sb, indent+4, "value: \"this.%s\"", getValue());
		line(sb, indent, "}");
	}

	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#toJSON(java.lang.StringBuffer, common.Capturing, java.lang.Integer[])
	 */
	@Override
	public void toJSON(StringBuffer sb, Capturing wrapper, Integer... indents) {
		super.toJSON(sb, wrapper, indents);
		toJSON1(sb, indents);
	}
	
	/**
	 * Writes lo, hi and unit at the GUI indent, then closes the component block opened by the
	 * super call at this component's own indent; indents[0] and indents[1] must both be present.
	 */
	public void toJSON1(StringBuffer sb, Integer... indents) {
		int iMyIndent = indents[0];
		int iGuiIndent = indents[1];

		// %f prints six decimal places, so 100.0 becomes 100.000000.
		line(sb, iGuiIndent, "lo: %f,", getLo());
		line(sb, iGuiIndent, "hi: %f,", getHi());
		line(sb, iGuiIndent, "unit: \"%s\",", getUnit());
		line(sb, iGuiIndent, "caption: \"%s\",", getCaption());
		if (capsule.isPinable()) line(sb, iGuiIndent, "pinned: true,");
		line(sb, iMyIndent, "},");
	}
	
	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#toWebJSON(java.lang.StringBuffer, java.lang.Integer[])
	 */
	@Override
	public void toWebJSON(StringBuffer sb, Integer... indents) {
		// The web output uses the plain super.toJSON without a Capturing wrapper, then adds a
		// vizid expression that joins the name with the runtime project and index variables.
		super.toJSON(sb, indents);
		line(sb, indents[1], "vizid: \"%s_\"+project+\"_\"+index,", name.get());
		toJSON1(sb, indents);
	}


}
