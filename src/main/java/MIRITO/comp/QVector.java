package MIRITO.comp;

import MIRITO.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;


import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Sequence vector: each entry is an array of values keyed by simulation time. Once per step, in
 * the last epoch, "next" gives the new array from the current one.
 */
public class QVector extends Iterable<Object[]> {
	/**
	 * Keys are times and lookups need the exact double, so the array stored at current + dt is
	 * found only if the clock later holds that same value.
	 */
	private HashMap<Double, Object[]> values = new HashMap<>();
	private int count = 1;

	public QVector(String name) throws ScriptException {
		super(name);

	}

	/**
	 * Clears the values and trail of any earlier run first; a function initial value is called
	 * with no arguments.
	 */
	public void reset(Clock clck) throws ScriptException {
		clock = clck;
		clearStore();
		trail.clear();
		Object o = initial.eval(getParent().scope);
		if(o instanceof ScriptObjectMirror && ((ScriptObjectMirror) o).isFunction()) {
			o = ((ScriptObjectMirror)o).call(getParent().scope);
		}
		Object[] init = toVector(o);
		trail.add(init);
		values.put(clock.current, init);
	}

	public void iterate() throws ScriptException {
		// Only on the last epoch of a step is the next array computed, stored at current + dt,
		// so value() still returns the pre-step array during the step.
		if (clock.lastEpoch()) {
			Object[] next = process();
			values.put(clock.current+clock.dt, next);
			trailify(next);
		}
	}

	public Object[] value() throws ScriptException {
		// With no clock yet, reading clock.current throws, and reset then takes the parent's
		// clock.
		try {
			return values.get(clock.current);
		}
		catch(NullPointerException ne) {
			reset(getParent().clock);
			return values.get(clock.current);
		}
	}

	public Object[] value(double n) throws ScriptException {
		return values.get(n);
	}

	public Object[] valueAt(double t) {
		return values.get(t);
	}

	public void store(double pos, Object[] series) {
		values.put(pos,series);

	}
	public void clearStore() {
		values.clear();
	}

	public String toString() {
		return String.format("[QVector %s]", name);
	}

	/**
	 * The new array, element by element: "next" is called with the index, the whole current array
	 * and the last index, as CVector calls its flows. A function result is called the same way,
	 * an array result gives its element i and any other value is the element itself.
	 */
	@Override
	public Object[] process() throws ScriptException {
		Object[] cur = value();
		Object[] next = new Object[count];
		for(int i=0;i<count;i++) {
			// Index, array and last index are passed, so for count 5 the arguments run from (0,
			// cur, 4) to (4, cur, 4).
			Object o = sexp.isFun() ? call(i, cur, count-1) : eval();
			if(o instanceof ScriptObjectMirror && ((ScriptObjectMirror) o).isFunction()) {
				o = ((ScriptObjectMirror) o).call(getParent().scope, i, cur, count-1);
			}
			// An array result is read at i; a number is used as it stands.
			if(o instanceof ScriptObjectMirror && ((ScriptObjectMirror) o).isArray()) {
				o = ((ScriptObjectMirror) o).getSlot(i);
			}
			else if(o instanceof Object[]) {
				o = ((Object[]) o)[i];
			}
			next[i] = num(o);
		}
		return next;
	}

	private Object[] toVector(Object o) {
		Object[] vec;
		if(o instanceof ScriptObjectMirror) {
			vec = ((ScriptObjectMirror)o).to(Object[].class);
		}
		else if(o instanceof Object[]) {
			// The clone keeps the number conversion below from writing into the caller's array.
			vec = ((Object[]) o).clone();
		}
		else {
			// A single value fills count elements as set before this reset.
			vec = new Object[count];
			Arrays.fill(vec, o);
		}
		for(int i=0;i<vec.length;i++) {
			vec[i] = num(vec[i]);
		}
		return vec;
	}

	/**
	 * Every Number becomes a Double, as Iterable.reset does for initial values.
	 */
	private static Object num(Object o) {
		return o instanceof Number ? (Object) ((Number) o).doubleValue() : o;
	}

	@Override
	public void debug() throws ScriptException {
		valueProp.set(value());
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * This returns the stored arrays in ascending time order.
	 */
	public Collection<Object[]> trail()
	{
		ArrayList<Double> keys = new ArrayList<>();
		keys.addAll(values.keySet());
		keys.sort(new Comparator<Double>() {
			@Override
			public int compare(Double arg0, Double arg1) {
				double res;
				if((res = arg0-arg1)<0)
					return -1;
				else if(res>0)
					return 1;
				return 0;
			}
		});
		ArrayList<Object[]> order = new ArrayList<>();
		for(Double k:keys) {
			order.add(values.get(k));
		}
		return order;
	}

}
