package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.comp.util.Integrator;
import MIRITO.comp.util.StockLike;
import MIRITO.comp.util.TimeFunc;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Vector;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Vector stock: count values stepped together. With "prime" (stockish) the flows, or the
 * expression when no flow is attached, give the rate of each element and are integrated by the
 * clock's method. With "next" (not stockish) they give the element's new value, taken once per
 * step in the last epoch.
 */
public class SVector extends Iterable<Double[]> implements StockLike {

	/**
	 * Values are kept per time key; last always holds the value most recently passed to store.
	 */
	protected TimeFunc<Double[]> values = new TimeFunc<>();
	protected Double[] last;
	protected EnumMap<Integrator.Epoch, Double[]> crib = new EnumMap<>(Integrator.Epoch.class);

	private Flow[] inFlow = new Flow[0];
	private Flow[] outFlow = new Flow[0];
	private boolean doFlows = false;
	private int count = 1;
	private boolean stockish = true;

	private Integrator<Double[]> integrator = null;

	public SVector(String name) throws ScriptException {
		super(name);
	}

	@Override
	public void reset(Clock clock) throws ScriptException {
		this.clock = clock;
		clearStore();
		trail.clear();
		// Estimates from an earlier run are dropped so that none can be read before the integrator
		// sets it anew.
		crib.clear();
		Double[] init = toVector(initial.eval(getParent().scope));
		trail.add(init);
		store(clock.current, init);
		// The integrator is made after the initial value is stored, so last is already set when it
		// first runs.
		integrator = Integrator.integratorForVector(this, clock);
	}

	@Override
	public Double[] valueAt(double time) {
		return values.get(Double.valueOf(time));
	}

	@Override
	public Double[] value(double time) {
		return values.rawGet(Double.valueOf(time));
	}

	@Override
	public Double[] value() throws ScriptException {
		// Before the first reset there is no clock, so the value reads as zeros.
		if (clock == null)
			return toVector(0.0);
		// In later epochs the value is the integrator's estimate for that epoch, not the stored
		// value.
		if (!stockish || clock.epoch == Integrator.Epoch.K0) {
			return values.rawGet(Double.valueOf(clock.current));
		} else {
			return crib.get(clock.epoch);
		}
	}

	@Override
	public void iterate() throws ScriptException {
		if (stockish) {
			// In stock form the integrator drives the step through process(delt), setCrib and
			// update.
			integrator.integrate();
		} else if (clock.lastEpoch()) {
			// difference form: the new value itself, stored under the next time key
			Double[] next = process();
			trailify(next);
			store(clock.current + clock.dt, next);
		}
	}

	/**
	 * The rates (or new values) scaled by delt: the increment for this epoch.
	 */
	@Override
	public Double[] process(Double delt) throws ScriptException {
		// Example: a rate of 2.0 with delt 0.5 gives an increment of 1.0.
		Double[] rates = process();
		Double[] inc = new Double[rates.length];
		for (int i = 0; i < rates.length; i++)
			inc[i] = rates[i] * delt;
		return inc;
	}

	@Override
	public Double[] process() throws ScriptException {
		return doFlows ? doFlows() : evaluate();
	}

	/**
	 * The increment is added to last, which is the value stored at the start of this step, already
	 * clamped when non-negative.
	 */
	@Override
	public void update(Double time, Double delt, Double[] inc) {
		Double[] next = new Double[last.length];
		for (int i = 0; i < last.length; i++)
			next[i] = last[i] + inc[i];
		trailify(next);
		store(time + delt, next);
	}

	@Override
	public void setCrib(Integrator.Epoch epoch, Double[] inc) {
		// Crib values are offsets from the last stored value, as in Stock.
		Double[] est = new Double[last.length];
		for (int i = 0; i < last.length; i++)
			est[i] = last[i] + inc[i];
		crib.put(epoch, est);
	}

	@Override
	public void setHistory(int history) {
		values.setHistory(history);
	}

	@Override
	public void clearStore() {
		values.clear();
	}

	@Override
	public void store(double time, Double[] v) {
		// A non-negative vector is clamped at 0 element by element.
		Double[] value = v;
		if (nonNegative) {
			// The clamp builds a new array, so v itself is not changed; -0.3 is stored as 0.0.
			value = new Double[v.length];
			for (int i = 0; i < v.length; i++)
				value[i] = Math.max(0, v[i]);
		}
		// last must be set together with the store; update and setCrib both build on it.
		last = value;
		values.rawPut(time, value);
	}

	@Override
	public void debug() throws ScriptException {
		valueProp.set(value());
		flowProp.set(process());
	}

	/**
	 * Inflows add and outflows subtract, element by element.
	 */
	public Double[] doFlows() throws ScriptException {
		Double[] flows = new Double[count];
		// Read once, so every flow of every element sees the same vector.
		Double[] v = value();
		for (int i = 0; i < count; i++) {
			flows[i] = 0.0;
			for (Flow f : inFlow) {
				double theFlow = element(f, i, v);
				// A uniflow that comes out negative adds nothing and is not reversed. Otherwise a
				// flow of -2 adds -2 as an inflow and +2 as an outflow.
				if (!f.uniflow || theFlow >= 0) flows[i] += theFlow;
			}
			for (Flow f : outFlow) {
				double theFlow = element(f, i, v);
				if (!f.uniflow || theFlow >= 0) flows[i] -= theFlow;
			}
		}
		return flows;
	}

	private Double[] evaluate() throws ScriptException {
		Double[] rates = new Double[count];
		Double[] v = value();
		for (int i = 0; i < count; i++)
			rates[i] = element(this, i, v);
		return rates;
	}

	/**
	 * The value of an expression or flow for element i. It is called with the index, the whole
	 * current vector and the last index, as CVector calls its flows; a function result is called
	 * the same way, an array result gives its element i and a number counts for every element.
	 */
	private double element(Expr e, int i, Double[] v) {
		Object o = e.sexp.isFun() ? e.call(i, v, count - 1) : e.eval();
		if (o instanceof ScriptObjectMirror && ((ScriptObjectMirror) o).isFunction())
			o = ((ScriptObjectMirror) o).call(getParent().scope, i, v, count - 1);
		return element(o, i);
	}

	private static double element(Object o, int i) {
		if (o instanceof ScriptObjectMirror && ((ScriptObjectMirror) o).isArray())
			o = ((ScriptObjectMirror) o).getSlot(i);
		else if (o instanceof Object[])
			o = ((Object[]) o)[i];
		// An empty slot counts as 0.0; a value that is not a Number throws ClassCastException.
		return o == null ? 0.0 : ((Number) o).doubleValue();
	}

	/**
	 * Initial value as a vector: a function is called first, an array is converted and a number
	 * fills every element.
	 */
	private Double[] toVector(Object o) {
		if (o instanceof ScriptObjectMirror && ((ScriptObjectMirror) o).isFunction())
			o = ((ScriptObjectMirror) o).call(getParent().scope);
		if (o instanceof ScriptObjectMirror)
			return ((ScriptObjectMirror) o).to(Double[].class);
		if (o instanceof Object[]) {
			Object[] arr = (Object[]) o;
			Double[] vec = new Double[arr.length];
			for (int i = 0; i < arr.length; i++)
				vec[i] = element(arr, i);
			return vec;
		}
		// A number fills count elements; null fills them with 0.0.
		Double[] vec = new Double[count];
		Arrays.fill(vec, o == null ? 0.0 : ((Number) o).doubleValue());
		return vec;
	}

	@Override
	public boolean isNonNeg() {
		return nonNegative;
	}

	@Override
	public void addInFlow(Flow f) throws ScriptException {
		inFlow = addToFlows(f, inFlow);
		f.outp = this;
		// Once any flow is attached, the flows give the rates and the expression no longer does.
		doFlows = true;
	}

	@Override
	public void addOutFlow(Flow f) throws ScriptException {
		outFlow = addToFlows(f, outFlow);
		f.inp = this;
		doFlows = true;
	}

	private Flow[] addToFlows(Flow f, Flow[] flows) {
		Vector<Flow> fvector = new Vector<>();
		fvector.addAll(Arrays.asList(flows));
		// The same flow added twice is counted twice.
		fvector.add(f);
		return fvector.toArray(new Flow[0]);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setStockish(boolean stockish) {
		this.stockish = stockish;
	}

	@Override
	public Collection<Double[]> trail() {
		return values.trail();
	}
}
