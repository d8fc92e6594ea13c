package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.comp.util.Initializable;
import MIRITO.comp.util.Integrator;
import MIRITO.comp.util.Resetable;
import MIRITO.comp.util.ScriptValue;
import MIRITO.comp.util.ValueProvider;
import MIRITO.r.R;
import MIRITO.util.JNSTools;

import java.util.ArrayList;
import java.util.Collection;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Abstract class from which iterable objects inherit
 * 
 *
 * @param <T> - type of computed object - specific derived classes can over-ride
 */

@SuppressWarnings("restriction")
public abstract class Iterable<T> extends Expr implements Initializable, Resetable, ValueProvider {

	/**
	 * model clock - set on reset
	 */
	protected Clock clock = null;

	/**
	 * initial / seed options
	 */
	protected ScriptValue initial;

	/**
	 * value must be >= 0
	 */
	protected boolean nonNegative;

	/**
	 * number of values to store (size of history)
	 */
	protected int history;

	/**
	 * value object accessor
	 */
	protected ObjectProperty<Object> valueProp = new SimpleObjectProperty<Object>();

	/**
	 * flow value object accessor
	 */
	protected ObjectProperty<Object> flowProp = new SimpleObjectProperty<Object>();

	/**
	 * a data trail of values
	 */
	protected ArrayList<T> trail = new ArrayList<T>();

	/**
	 * constructor
	 * 
	 * @param name
	 * @throws ScriptException
	 */
	public Iterable(String name) throws ScriptException {
		super(name);
	}

	/**
	 * clears Iterables result store
	 */
	public abstract void clearStore();

	/**
	 * used to store computed values in the overridden derived classes
	 * 
	 * @param t
	 *            model time
	 * @param value
	 *            to store
	 */
	public abstract void store(double t, T value);

	/**
	 * computes the next value - iterates a previously computed value
	 * 
	 * @throws ScriptException
	 */
	public abstract void iterate() throws ScriptException;

	/**
	 * computes the value for the input
	 * 
	 * @param x
	 *            is the input
	 * @return the computed value
	 * @throws ScriptException
	 */
	public abstract T value(double x) throws ScriptException;

	/**
	 * Provides data trail from history values
	 *
	 * @return data trail
	 */
	public abstract Collection<T> trail();

	/**
	 * Required method for all classes implementing ValueProvider - implemented
	 * by derived classes
	 * 
	 * @param x
	 *            is the input
	 * @return the provided value
	 */
	@Override
	public abstract T valueAt(double x);

	/**
	 * Clears stored values and evaluates the initial value before a new run
	 * 
	 * @param x
	 *            is the model clock
	 */
	@Override
	public void reset(Clock x) throws ScriptException {
		// The clock is stored and the stores are cleared before evaluating, so the initial value
		// is the only entry after a reset. setInitial must have run first.
		clock = x;
		clearStore();
		trail.clear();
		// The initial value is evaluated in the parent's scope.
		Object init = initial.eval(getParent().scope);
		if (init instanceof ScriptObjectMirror) {
			ScriptObjectMirror mirror = (ScriptObjectMirror) init;
			// A mirror with an isEnum member passes through unconverted.
			if (mirror.get("isEnum") != null) {
				;
			} else if (mirror.isFunction()) {
				// A function is called with the parent scope as its this and no arguments, and its
				// result becomes the initial value.
				init = mirror.call(getParent().scope);
			} else {
				if (mirror.isArray()) {
					try {
						// A script array is tried as a 2-D Double array first, and falls back to
						// 1-D when that cast fails.
						init = JNSTools.jsToJava2DArray(init, Double[][].class);
					} catch (ClassCastException cce) {
						init = JNSTools.jsToJava1DArray(init, Double[].class);
					}
				} else {
					// Any other script object is converted to Double[].
					init = mirror.to(Double[].class);
				}
			}
		}
		// Every Number becomes a Double, so an initial value of 3 is stored as 3.0.
		if (init instanceof Number) {
			init = ((Number) init).doubleValue();
		}
		// The initial value is the first trail entry and is stored at the clock's current time.
		trail.add((T) init);
		store(x.current, (T) init);
	}

	/**
	 * default implementation does nothing
	 * 
	 * @param epoch
	 *            - time step in integration or iteration
	 * @param t
	 *            - value associated with Epoch
	 */
	public void setCrib(Integrator.Epoch epoch, T t) {}

	/**
	 * default implementation - processes with a step of 1.0
	 * 
	 * @return result of process(1.0)
	 * @throws ScriptException
	 */
	public T process() throws ScriptException {
		return process(1.);
	}

	/**
	 * default implementation for iterable classes using a step for integration
	 * 
	 * @param delt
	 *            - integration step size
	 * @return null - must be implemented in derived class
	 * @throws ScriptException
	 */
	public T process(Double delt) throws ScriptException {
		// Derived classes that integrate must override this, because callers get null from the
		// default.
		return null;
	}

	/**
	 * update instance
	 * 
	 * @param time
	 * @param delt
	 * @param t
	 */
	public void update(Double time, Double delt, T t) {}

	/**
	 * sets the initial value(s)
	 * 
	 * @param x
	 * @throws ScriptException
	 */
	@Override
	public void setInitial(Object x) throws ScriptException {
		Simulator parent = getParent();
		// Without a parent, the value is created with a null scope.
		initial = ScriptValue.create(x, parent == null ? null : parent.scope);
	}

	/**
	 * sets nonNegative flag
	 * 
	 * @param onoff
	 */
	public void setNonNegative(boolean onoff) {
		nonNegative = onoff;
	}

	/**
	 * sets value history
	 * 
	 * @param hist
	 */
	public void setHistory(int hist) {
		history = hist;
	}

	@Override
	public Object getInitial() {
		return initial.getExp();
	}

	/**
	 * adds computed value to data trail
	 * @param t
	 */
	protected void trailify(T t) {
		trail.add(t);
	}

	/**
	 * returns data trail
	 * @return data trail
	 */
	public ArrayList<T> getTrail() {
		return trail;
	}

	/**
	 * builds R vector from calculation data
	 * @param dataName
	 */
	public void rPublish(final String dataName) {
		// For example, dataName "run" and name "x" give the R name "run_x".
		String rName = String.format("%s_%s", dataName, name);
		R.assignVector(rName, trail);
	}

	public ObjectProperty<?> valueProperty() {
		return valueProp;
	}

	public ObjectProperty<?> flowProperty() {
		return flowProp;
	}

	public CompProto.CompType getCompType() {
		return CompProto.CompType.Initializable;
	}
	
	@SuppressWarnings("unchecked")
	public JSObject result() throws ScriptException {
		// Copies trail(), not the trail field, into a new script array in iteration order.
		JSObject rv = Engine.newArray();
		Collection<T> ts = trail();
		int i=0;
		for (T t : ts) {
			rv.setSlot(i++, t);
		}
		return rv;
	}

}
