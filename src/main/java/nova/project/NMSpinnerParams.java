/*
 * Holds six observable settings for a numeric spinner: a range, a step, a string exponent field
 * and a second pair of bounds. Each one is exposed as a plain value, as a JavaFX property for
 * binding, and as an XML attribute through its annotated getter. init builds fresh property
 * objects, and duplicate copies the current values into a new independent instance. dirtify
 * registers every property with a capsule through NMComponent.
 */
package nova.project;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import javax.xml.bind.annotation.XmlAttribute;

import nova.model.components.NMComponent;

public class NMSpinnerParams {
	private DoubleProperty min;
	private DoubleProperty max;
	private DoubleProperty step;
	private DoubleProperty emin;
	private DoubleProperty emax;
	private StringProperty expo;

	public NMSpinnerParams() {
		init(0, 100, 1, "1", 0, 0);
	}

	public NMSpinnerParams(double min, double max, double step, String expo, double emin, double emax) {
		init(min, max, step, expo, emin, emax);
	}

	/**
	 * Replaces all six property objects rather than setting their values, so any listeners or
	 * bindings attached to the old properties stay on the discarded objects.
	 */
	public void init(double min, double max, double step, String expo, double emin, double emax) {
		this.min = new SimpleDoubleProperty(min);
		this.max = new SimpleDoubleProperty(max);
		this.step = new SimpleDoubleProperty(step);
		this.expo = new SimpleStringProperty(expo);
		this.emin = new SimpleDoubleProperty(emin);
		this.emax = new SimpleDoubleProperty(emax);
	}

	/**
	 * Passes all six properties, including the string one, so a change to any of them is reported
	 * for the given capsule.
	 */
	public void dirtify(NMCapsule capsule) {
		NMComponent.dirtify(capsule, (ObservableValue) min, (ObservableValue) max, (ObservableValue) step,
				(ObservableValue) expo, (ObservableValue) emin, (ObservableValue) emax);
	}

	@XmlAttribute(name = "min")
	public Double getMin() {
		return min.get();
	}

	public DoubleProperty minProperty() {
		return min;
	}

	/**
	 * The boxed argument is unboxed by set(double), so a null value throws a NullPointerException;
	 * the same holds for the other Double setters here.
	 */
	public void setMin(Double min) {
		this.min.set(min);
	}

	@XmlAttribute(name = "max")
	public Double getMax() {
		return max.get();
	}

	public DoubleProperty maxProperty() {
		return max;
	}

	public void setMax(Double max) {
		this.max.set(max);
	}

	@XmlAttribute(name = "step")
	public Double getStep() {
		return step.get();
	}

	public DoubleProperty stepProperty() {
		return step;
	}

	public void setStep(Double step) {
		this.step.set(step);
	}

	@XmlAttribute(name = "emin")
	public Double getEmin() {
		return emin.get();
	}

	public DoubleProperty eminProperty() {
		return emin;
	}

	public void setEmin(Double emin) {
		this.emin.set(emin);
	}

	@XmlAttribute(name = "emax")
	public Double getEmax() {
		return emax.get();
	}

	public DoubleProperty emaxProperty() {
		return emax;
	}

	public void setEmax(Double emax) {
		this.emax.set(emax);
	}

	@XmlAttribute(name = "expo")
	public String getExpo() {
		return expo.get();
	}

	public StringProperty expoProperty() {
		return expo;
	}

	public void setExpo(String expo) {
		this.expo.set(expo);
	}
	
	/**
	 * Copies values, not properties: the copy starts equal, but later changes to either instance
	 * never reach the other.
	 */
	public NMSpinnerParams duplicate() {
		return new NMSpinnerParams(getMin(), getMax(), getStep(), 
				getExpo(), getEmin(), getEmax());
	}
}
