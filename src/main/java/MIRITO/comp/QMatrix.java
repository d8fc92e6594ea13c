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
 * Sequence matrix: each entry is a rows x cols array of values keyed by simulation time. Once per
 * step, in the last epoch, "next" gives the new matrix from the current one.
 */
public class QMatrix extends Iterable<Object[][]> {
	/**
	 * Keys are times and lookups need the exact double, so an entry stored at current + dt is
	 * found only if the clock later holds that same value (0.1 + 0.2 gives 0.30000000000000004).
	 */
	private HashMap<Double, Object[][]> values = new HashMap<>();
	private int rows = 1;
	private int cols = 1;

	public QMatrix(String name) throws ScriptException {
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
		Object[][] init = toMatrix(o);
		trail.add(init);
		values.put(clock.current, init);
	}

	public void iterate() throws ScriptException {
		// Only on the last epoch of a step is the next matrix computed, stored at current + dt.
		if (clock.lastEpoch()) {
			Object[][] next = process();
			// value() keeps returning the current matrix until the clock moves on, so every
			// element of this step sees the pre-step matrix.
			values.put(clock.current+clock.dt, next);
			trailify(next);
		}
	}

	public Object[][] value() throws ScriptException {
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

	public Object[][] value(double n) throws ScriptException {
		return values.get(n);
	}

	public Object[][] valueAt(double t) {
		return values.get(t);
	}

	public void store(double pos, Object[][] series) {
		values.put(pos,series);
	}

	public void clearStore() {
		values.clear();
	}

	public String toString() {
		return String.format("[QMatrix %s]", name);
	}

	/**
	 * The new matrix, element by element: "next" is called with the row, the column and the whole
	 * current matrix. A function result is called the same way, a nested array result gives its
	 * element (i, j) and any other value is the element itself.
	 */
	@Override
	public Object[][] process() throws ScriptException {
		Object[][] cur = value();
		Object[][] next = new Object[rows][cols];
		for(int i=0;i<rows;i++) {
			for(int j=0;j<cols;j++) {
				Object o = sexp.isFun() ? call(i, j, cur) : eval();
				if(o instanceof ScriptObjectMirror && ((ScriptObjectMirror) o).isFunction()) {
					o = ((ScriptObjectMirror) o).call(getParent().scope, i, j, cur);
				}
				// A nested array is indexed by row, then column; a flat array gives its element i
				// to every column of row i, and a number passes both lookups unchanged.
				next[i][j] = num(element(element(o, i), j));
			}
		}
		return next;
	}

	private static Object element(Object o, int i) {
		if(o instanceof ScriptObjectMirror && ((ScriptObjectMirror) o).isArray()) {
			return ((ScriptObjectMirror) o).getSlot(i);
		}
		if(o instanceof Object[]) {
			return ((Object[]) o)[i];
		}
		return o;
	}

	private Object[][] toMatrix(Object o) {
		Object[][] mat;
		if(o instanceof ScriptObjectMirror) {
			mat = ((ScriptObjectMirror)o).to(Object[][].class);
		}
		else if(o instanceof Object[][]) {
			// Rows are cloned too, so the number conversion below never writes into the caller's
			// arrays.
			mat = ((Object[][]) o).clone();
			for(int i=0;i<mat.length;i++) {
				mat[i] = mat[i].clone();
			}
		}
		else {
			// A single value fills rows x cols as set before this reset.
			mat = new Object[rows][cols];
			for(Object[] row:mat) {
				Arrays.fill(row, o);
			}
		}
		for(Object[] row:mat) {
			for(int j=0;j<row.length;j++) {
				row[j] = num(row[j]);
			}
		}
		return mat;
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

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	/**
	 * This returns the stored matrices in ascending time order.
	 */
	public Collection<Object[][]> trail()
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
		ArrayList<Object[][]> order = new ArrayList<>();
		for(Double k:keys) {
			order.add(values.get(k));
		}
		return order;
	}

}
