/*
 * Holds a simulation clock's settings as JavaFX properties that other code can bind to, while the
 * getters and setters give JAXB plain values written as attributes of a ClockParams element. The
 * range defaults to 0 through 20 with step 1.0, delay 0, no unit and the Discrete method. unbind
 * detaches all six properties from their bindings, and duplicate builds a fresh copy carrying the
 * current values but no bindings.
 */
package nova.project;

import MIRITO.Clock.Method;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ClockParams")
public class NMClockParams {

	private DoubleProperty bot = new SimpleDoubleProperty(0);
	private DoubleProperty top = new SimpleDoubleProperty(20);

	private DoubleProperty delta = new SimpleDoubleProperty(1.0);
	private IntegerProperty delay = new SimpleIntegerProperty(0);
	private StringProperty unit = new SimpleStringProperty();
	private ObjectProperty<Method> method = new SimpleObjectProperty<Method>(Method.Discrete);

	public NMClockParams(Double bot, Double top, Double delta, String method) {
		setBot(bot);
		setTop(top);
		setDelta(delta);
		// Method names match ignoring case, and any name other than Discrete, Euler, RK2 or RK4
		// falls back to RK4; for example "euler" gives Euler and "leapfrog" gives RK4. A null
		// method string throws NullPointerException here.
		String m = "RK4";
		if(method.equalsIgnoreCase("DISCRETE")) m = "Discrete";
		else if(method.equalsIgnoreCase("EULER")) m = "Euler";
		else if(method.equalsIgnoreCase("RK4")) m = "RK4";
		else if(method.equalsIgnoreCase("RK2")) m = "RK2";
		setMethod(Method.valueOf(m));
	}

	/**
	 * Keeps the field defaults; JAXB needs a no-argument constructor to create the object before
	 * it sets the attributes.
	 */
	public NMClockParams() {
	}

	@XmlAttribute
	public Double getBot() {
		return bot.doubleValue();
	}

	public void setBot(Double aDouble) {
		bot.set(aDouble);
	}

	public DoubleProperty botProperty() {
		return bot;
	}

	@XmlAttribute
	public Double getTop() {
		return top.doubleValue();
	}

	public void setTop(Double aDouble) {
		top.set(aDouble);
	}

	public DoubleProperty topProperty() {
		return top;
	}

	@XmlAttribute
	public Double getDelta() {
		return delta.doubleValue();
	}

	public void setDelta(Double aDouble) {
		delta.set(aDouble);
	}

	public DoubleProperty deltaProperty() {
		return delta;
	}

	@XmlAttribute
	public Integer getDelay() {
		return delay.intValue();
	}

	public void setDelay(Integer i) {
		delay.set(i);
	}

	public IntegerProperty delayProperty() {
		return delay;
	}

	@XmlAttribute
	public String getUnit() {
		return unit.get();
	}

	public void setUnit(String s) {
		unit.set(s);
	}

	public StringProperty unitProperty() {
		return unit;
	}

	@XmlAttribute
	public Method getMethod() {
		return method.get();
	}

	public void setMethod(Method method) {
		this.method.set(method);
	}

	public ObjectProperty<Method> methodProperty() {
		return method;
	}

	/**
	 * Prints bot, top, delta, delay, method and unit separated by spaces; a null method throws,
	 * and a missing unit prints as null.
	 */
	@Override
	public String toString() {
		return String.format("%f %f %f %d %s %s",
				bot.get(), top.get(), delta.get(), delay.get(), method.get().toString(), unit.get());
	}

	public void unbind() {
		bot.unbind();
		top.unbind();
		delta.unbind();
		delay.unbind();
		method.unbind();
		unit.unbind();
	}

	public NMClockParams duplicate() {
		// The method is passed as its toString text, so the copy keeps it only when that text is
		// one of the four names the constructor matches.
		NMClockParams cp = new NMClockParams(getBot(), getTop(), getDelta(), getMethod().toString());
		cp.setDelay(getDelay());
		cp.setUnit(getUnit());
		return cp;
	}
}
