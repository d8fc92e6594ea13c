/*
 * A stock that accumulates a value over time. reset builds an integrator for this stock, and
 * iterate hands each step to it. The integrator reads the net rate from process: the sum of
 * inflows minus outflows once any flow is attached, or otherwise the stock's own expression. It
 * writes results back through update and setCrib. Stored values live in a time-keyed history, and
 * last tracks the latest one. Values can be clamped at zero.
 */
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

public class Stock extends Iterable<Double> implements StockLike
{

	protected TimeFunc<Double> values = new TimeFunc<>();
	protected Double last;
	protected EnumMap<Integrator.Epoch, Double> crib
											  = new EnumMap<>(Integrator.Epoch.class);

	private Flow[] inFlow = new Flow[0];
	private Flow[] outFlow = new Flow[0];
	private boolean doFlows = false;

	private Integrator<Double> integrator = null;


	public Stock(String name) throws ScriptException
	{
		super(name);
	}


	@Override
	public void reset(Clock clock) throws ScriptException
	{
		super.reset(clock);
		// reset must run before iterate, since the integrator is null until this point.
		integrator = Integrator.integratorForStock(this, clock);
	}


	@Override
	public Double valueAt(double time)
	{
		return values.get(Double.valueOf(time));
	}



	@Override	// same as valueAt, different contexts
	public Double at(double time)
	{
		return values.get(Double.valueOf(time));
	}


	@Override
	public Double value(double time)
	{
		return values.rawGet(Double.valueOf(time));
	}


	@Override
	public Double value() throws ScriptException
	{
		// Reading before a clock is set returns 0.0.
		if (clock == null)
			return 0.0;
		if (clock.epoch == Integrator.Epoch.K0) {
			return values.rawGet(Double.valueOf(clock.current));
		} else {
			// Outside epoch K0 the value comes from the crib entry for the current epoch. That
			// entry is null if setCrib was not called for it.
			return crib.get(clock.epoch);
		}
	}


	@Override
	public void update(Double time, Double delt, Double inc)
	{
		// last must already hold a stored value. For example, last 10.0, inc 2.5, time 4.0 and
		// delt 0.5 store 12.5 at time 4.5.
		Double next = last + inc;
		trailify(next);
		store(time + delt, next);
	}


	@Override
	public void setHistory(int history)
	{
		values.setHistory(history);
	}


	@Override
	public void setCrib(Integrator.Epoch epoch, Double delta)
	{
		// Each epoch's value is an offset from the last stored value: last 10.0 with delta 1.0
		// records 11.0.
		crib.put(epoch, last + delta);
	}

	public Double getCrib(String epoch)
	{
		// Epoch.valueOf throws IllegalArgumentException for a name that is not an Epoch constant.
		return crib.get(Integrator.Epoch.valueOf(epoch));
	}


	@Override
	public void iterate() throws ScriptException
	{
		integrator.integrate();
	}


	@Override
	public void clearStore() {values.clear();}

	@Override
	public void store(double time, Double v)
	{
		// When nonNegative is set, a negative result such as -3.0 is stored as 0.0, and last
		// becomes 0.0 too.
		double value = nonNegative ? Math.max(0, v) : v;
		last = value;
		values.rawPut(time, value);
	}


	@Override
	public Double process() throws ScriptException
	{
		// doFlows switches on with the first added flow and stays on.
		return doFlows
			? doFlows()
			  // if the stock is a parameter
			: ((Number)eval()).doubleValue();
	}


	@Override
	public void debug() throws ScriptException
	{
		valueProp.set(value());
		flowProp.set(
			doFlows
				? doFlows()
				: ((Number)eval()).doubleValue());
	}


	public Double doFlows() throws ScriptException
	{
		Double acc = 0.0;
		for (Flow f : inFlow) {
			Double value = ((Number)f.value()).doubleValue();
			// A uniflow flow counts only when its value is non-negative. For example, an inflow of
			// 5, a uniflow inflow of -2 and an outflow of 3 give 5 - 3 = 2.
			if (!f.uniflow || value >= 0) acc += value;
		}
		for (Flow f : outFlow) {
			Double value = ((Number)f.value()).doubleValue();
			if (!f.uniflow || value >= 0) acc -= value;
		}
		return acc;
	}


    @Override
    public boolean isNonNeg() {return nonNegative;}


    public void setDeriv(Object p) throws ScriptException
	{
		setExp(p);
	}

	public Object getDeriv() { return getExp(); }


	@Override
	public void addInFlow(Flow f) throws ScriptException
	{
		inFlow = addToFlows(f, inFlow);
		// As an inflow, this stock becomes the flow's outp; addOutFlow sets inp instead.
		f.outp = this;
		doFlows = true;
	}

	@Override
	public void addOutFlow(Flow f) throws ScriptException
	{
		outFlow = addToFlows(f, outFlow);
		f.inp = this;
		doFlows = true;
	}

	/**
	 * Returns a new array with f appended, leaving the old one unchanged; the same flow added
	 * twice is counted twice.
	 */
	private Flow[] addToFlows(Flow f, Flow[] flows)
	{
		Vector<Flow> fvector = new Vector<>();
		fvector.addAll(Arrays.asList(flows));
		fvector.add(f);
		return fvector.toArray(new Flow[0]);
	}


	@Override
	public String toString()
	{
		return String.format("[Stock %s]", name);
	}

	@Override
	public Collection<Double> trail()
	{
		return values.trail();
	}

	public int getCount()
	{
		return 1;
	}
}
