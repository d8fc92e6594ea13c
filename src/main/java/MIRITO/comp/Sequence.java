package MIRITO.comp;

import MIRITO.comp.util.TimeFunc;

import java.util.Collection;


import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Scalar discrete sequence: x(t+dt) = next, evaluated once per step in the last epoch from the
 * current values, like DiscreteState.
 */
public class Sequence extends Iterable<Object> {
	/**
	 * Keys are times; the value for a step is stored under current + dt and read back under the
	 * clock's next current.
	 */
	protected TimeFunc<Object> values = new TimeFunc<Object>();

	public Sequence(String name) throws ScriptException {
		super(name);
	}

	@Override
	public void iterate() throws ScriptException {
		// The new value is stored under the next time key, so value() still returns the current
		// one for the rest of the step.
		if (clock.lastEpoch()) {
			Object next = eval();
			if (next instanceof ScriptObjectMirror && ((ScriptObjectMirror) next).isFunction()) {
				// A function result is called with no arguments in the parent's scope.
				next = ((ScriptObjectMirror) next).call(getParent().scope);
			}
			if (next instanceof Number) {
				// Numbers are kept as Double whatever the script returned, like the initial
				// values.
				next = ((Number) next).doubleValue();
			}
			values.put(clock.current + clock.dt, next);
			trailify(next);
		}
	}

	@Override
	public Object value() throws ScriptException {
		// With no clock yet, reading clock.current throws, and reset then takes the parent's clock
		// before the read is repeated.
		try {
			return values.rawGet(clock.current);
		}
		catch (NullPointerException npe) {
			reset(getParent().getClock());
			return values.rawGet(clock.current);
		}
	}

	@Override
	public Object value(double time) {
		return values.rawGet(time);
	}

	@Override
	public Object valueAt(double time) {
		return values.get(time);
	}

	@Override
	public void store(double time, Object value) {
		values.rawPut(time, value);
	}

	@Override
	public void clearStore() {
		values.clear();
	}

	@Override
	public void debug() throws ScriptException {
		valueProp.set(value());
	}

	@Override
	public String toString() {
		return String.format("[Sequence %s]", name);
	}

	@Override
	public Collection<Object> trail() {
		return values.trail();
	}
}
