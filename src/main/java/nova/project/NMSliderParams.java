/*
 * Holds a slider's min, max and step as JavaFX properties and saves them as XML attributes. Both
 * constructors go through init, so the no-argument form used by JAXB gives a range of 0 to 100
 * with a step of 1.
 */
package nova.project;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;

import javax.xml.bind.annotation.XmlAttribute;

import nova.model.components.NMComponent;

/**
 *	Class	NMSliderParams
 *
 *	XML serializable slider range parameters
 */
public class NMSliderParams
{
	private DoubleProperty min;
	private DoubleProperty max;
	private DoubleProperty step;

	public NMSliderParams()
	{
		init(0, 100, 1);
	}

	/**
	 * 	Constructor with explicit range
	 *
	 *	@param 	min min number
	 *	@param 	max max number
	 *	@param 	step step size
	 */
	public NMSliderParams(double min, double max, double step)
	{
		init(min, max, step);
	}

	/**
	 * Replaces all three property objects rather than setting their values, so bindings or
	 * listeners attached to the old properties no longer follow this object.
	 */
	public void init(double min, double max, double step)
	{
		this.min = new SimpleDoubleProperty(min);
		this.max = new SimpleDoubleProperty(max);
		this.step = new SimpleDoubleProperty(step);
	}

	/**
	 *	Set the capsule as dirty
	 */
	public void dirtify(NMCapsule capsule)
	{
		// Hands the three properties to NMComponent.dirtify together with the capsule, with raw
		// ObservableValue casts.
		NMComponent.dirtify(capsule, (ObservableValue) min, (ObservableValue) max, (ObservableValue) step);
	}

	////////////////////////////////////////////////
	// Accessor methods
	////////////////////////////////////////////////

	@XmlAttribute(name="min")
	public Double getMin() { return min.get(); }
	public DoubleProperty minProperty() { return min; }
	public void setMin(Double val) { min.set(val); }

	@XmlAttribute(name="max")
	public Double getMax() { return max.get(); }
	public DoubleProperty maxProperty() { return max; }
	public void setMax(Double val) { max.set(val); }

	@XmlAttribute(name="step")
	public Double getStep() { return step.get(); }
	public DoubleProperty stepProperty() { return step; }
	public void setStep(Double val) { step.set(val); }

	/**
	 * Copies the current values into new properties, so later changes to the copy do not reach
	 * this object.
	 */
	public NMSliderParams duplicate()
	{
		return new NMSliderParams(getMin(), getMax(), getStep());
	}

}
