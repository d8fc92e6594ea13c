/*
 * Models a graph-style numeric input plug-in whose settings are a size, a precision, a current
 * value, a lo/hi range, a norm, a linear flag and a unit. Each setting is held in a JavaFX
 * property and exposed through a getter and a setter, and the getters are the XML attributes of
 * the GraphInput element. init is the single place that builds the properties, so both the
 * constructor and duplicate go through it. Output is written as JSON-like text: toJSON and
 * toWebJSON each write the parent's part first and then share toJSON1 for the plug-in's own fields
 * and the closing brace.
 */
package plugins;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMPlugIn;
import nova.project.NMCapsule;
import nova.view.CanvasController;
import nova.view.components.NVPlugIn;

import plugins.graphinput.NVGraphInput;

@XmlRootElement(name = "GraphInput")
public class NMGraphInput extends NMPlugIn {

	private BooleanProperty linear;
	private IntegerProperty size;
	private IntegerProperty precision;
	private DoubleProperty value;
	private DoubleProperty lo;
	private DoubleProperty hi;
	private DoubleProperty norm;
	private StringProperty unit;

	/**
	 * Defaults are size 5, precision 2, value 0.0, a range of -50.0 to 100.0, norm 0.0, not linear
	 * and an empty unit.
	 */
	public NMGraphInput() {

		componentType = ComponentType.PLUGIN;
		init(5, 2, 0.0, -50.0, 100.0, 0.0, false, "");
	}

	/**
	 * Each call replaces every property with a new object, so listeners or bindings attached to
	 * the previous objects stay on those and stop seeing this component's values.
	 */
	public void init(int size, int precision, double value, double lo, double hi, double norm, Boolean linear,
			String unit) {
		this.size = new SimpleIntegerProperty(size);
		this.precision = new SimpleIntegerProperty(precision);
		this.value = new SimpleDoubleProperty(value);
		this.lo = new SimpleDoubleProperty(lo);
		this.hi = new SimpleDoubleProperty(hi);
		this.norm = new SimpleDoubleProperty(norm);
		this.linear = new SimpleBooleanProperty(linear);
		this.unit = new SimpleStringProperty(unit);
	}

	@XmlAttribute
	public Integer getSize() {
		return size.get();
	}

	public void setSize(Integer v) {
		size.set(v);
	}

	public IntegerProperty sizeProperty() {
		return size;
	}

	@XmlAttribute
	public Integer getPrecision() {
		return precision.get();
	}

	public void setPrecision(Integer v) {
		precision.set(v);
	}

	public IntegerProperty precisionProperty() {
		return precision;
	}

	@XmlAttribute
	public Double getValue() {
		return value.get();
	}

	public void setValue(Double v) {
		value.set(v);
	}

	public DoubleProperty valueProperty() {
		return value;
	}

	@XmlAttribute
	public Double getLo() {
		return lo.get();
	}

	public void setLo(Double v) {
		lo.set(v);
	}

	public DoubleProperty loProperty() {
		return lo;
	}

	@XmlAttribute
	public Double getHi() {
		return hi.get();
	}

	public void setHi(Double v) {
		hi.set(v);
	}

	public DoubleProperty hiProperty() {
		return hi;
	}

	@XmlAttribute
	public Double getNorm() {
		return norm.get();
	}

	public void setNorm(Double v) {
		norm.set(v);
	}

	public DoubleProperty normProperty() {
		return norm;
	}

	@XmlAttribute
	public Boolean isLinear() {
		return linear.get();
	}

	public void setLinear(Boolean v) {
		linear.set(v);
	}

	public BooleanProperty linearProperty() {
		return linear;
	}

	@XmlAttribute
	public String getUnit() {
		return unit.get();
	}

	public void setUnit(String v) {
		unit.set(v);
	}

	public StringProperty unitProperty() {
		return unit;
	}

	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		super.initialize(mainApp, capsule);
		if (view == null)
			setView(new NVGraphInput());
	}

	@Override
	public void setCurrent(CanvasController canvasController) {
		super.setCurrent(canvasController);
	}

	@Override
	public NMComponent<NVPlugIn> duplicate(Collection<NMComponent<?>> components, Map<NMComponent<?>, NMComponent<?>> map) {

		NMGraphInput nm = (NMGraphInput) super.duplicate(name.get(), components, map);
		nm.init(getSize(), getPrecision(), getValue(), getLo(), getHi(), getNorm(), isLinear(), getUnit());
		return nm;
	}

	@Override
	public void toNS(StringBuffer buf, int offset, Capturing capturing) {
		super.toNS(buf, offset, capturing);
	}

	@Override
	public void toJSON(StringBuffer buf, Capturing capturing, Integer... offsets) {
		super.toJSON(buf, capturing, offsets);
		toJSON1(buf, offsets);
	}

	/**
	 * offsets[0] is the indent for the closing brace and offsets[1] the indent for each field, so
	 * at least two offsets must be passed or the array access throws.
	 */
	public void toJSON1(StringBuffer buf, Integer... offsets) {

		int offset = offsets[0];
		int deltaOffset = offsets[1];

		line(buf, deltaOffset, "size: %d,", getSize());
		line(buf, deltaOffset, "precision: %d,", getPrecision());
		line(buf, deltaOffset, "value: %f,", getValue());
		line(buf, deltaOffset, "lo: %f,", getLo());
		line(buf, deltaOffset, "hi: %f,", getHi());
		line(buf, deltaOffset, "norm: %f,", getNorm());
		line(buf, deltaOffset, "linear: %s,", isLinear());
		line(buf, deltaOffset, "unit: \"%s\",", getUnit());
		line(buf, deltaOffset, "caption: \"%s\",", getCaption());
		// The pinned key is written only when the capsule is pinable; otherwise it is left out
		// rather than written as false.
		if (capsule.isPinable()) line(buf, deltaOffset, "pinned: true,");

		// The closing brace uses the outer offset, while the fields above use deltaOffset.
		line(buf, offset, "},");
	}

	@Override
	public void toWebJSON(StringBuffer buf, Integer... offsets) {

		// This calls the parent's toJSON overload that takes no Capturing argument.
		super.toJSON(buf, offsets);
		int deltaOffset = offsets[1];

		// The vizid value is written as an expression that joins the quoted name plus an
		// underscore with the bare identifiers project and index, so those two names stay
		// unresolved in the text.
		line(buf, deltaOffset, "vizid: \"%s_\"+project+\"_\"+index,", name.get());

		toJSON1(buf, offsets);
	}
}
