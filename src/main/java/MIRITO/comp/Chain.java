/*
 * Holds a time-indexed series of values fed by attached flows. Each iterate takes the combined
 * inflow from doFlows, stores it one time-step ahead in a TimeFunc and passes it to trailify.
 * store writes a value directly, clamping negative doubles to zero when nonNegative is set, and
 * records it as last, which doFlows returns when no inflow is attached. Flows are linked both
 * ways: the add methods append to the chain's arrays and set the flow's outp or inp to this chain.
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

import javafx.beans.property.ObjectProperty;

import javax.script.ScriptException;

public class Chain extends Iterable<Object> implements StockLike {		
	protected TimeFunc<Object> values = new TimeFunc<Object>();
	/**
	 * Last value given to store; doFlows returns it when there are no inflows.
	 */
	protected Object last;
	protected EnumMap<Integrator.Epoch, Object> crib= new EnumMap<>(Integrator.Epoch.class);
	/**
	 * Start empty so the length checks in doFlows hold before any flow is added.
	 */
	private Flow[] inFlow = new Flow[0];
	private Flow[] outFlow = new Flow[0];
	
	public Chain(String name) throws ScriptException {
		super(name);
	}

	@Override
	public void reset(Clock clock) throws ScriptException {
		super.reset(clock);
	}
	
	@Override
	public Object valueAt(double time) {
		return values.get(time);
	}
	
	@Override
	public Object at(double time) {
		return values.get(time);
	}

	@Override
	public Object value(double time) {
		return values.rawGet(time);
	}
	
	@Override
	public Object value() throws ScriptException {
		return values.rawGet(clock.current);
	}
	
	@Override
	public void iterate() throws ScriptException {
		Object derivInput = this.doFlows();
		/*
		 * The new value takes effect at the end of the next time-step.
		 */
		values.put(clock.current + clock.dt, derivInput);
		this.trailify(derivInput);
	}
	
	
	@Override
	public void clearStore() {
		values.clear();
	}
	
	public void store(double time, Object value) {
		// Only Double values are clamped, so -2.5 becomes 0.0, while an Integer passes unchanged.
		if (nonNegative && value instanceof Double) {
			value = Math.max(0d, (Double)value);
		}
		this.last = value;
		values.rawPut(time, value);
	}

	@Override
	public void debug() throws ScriptException {
		((ObjectProperty)this.valueProp).set(value());
		((ObjectProperty)this.flowProp).set(this.doFlows());
	}
	
	/*
	 *  FLOWS
	 */
	public Object doFlows() throws ScriptException {
		if (this.inFlow.length == 0) return last;
		// A single inflow is returned as is, without the numeric cast or uniflow filtering applied
		// below.
		if (this.inFlow.length == 1) return this.inFlow[0].value();
		Double sum = 0d;
		for (Flow flow : inFlow) {
			double val = ((Number)flow.value()).doubleValue();
			// Uniflow flows add only non-negative values, and the negated test also drops NaN;
			// inflows 3.0, uniflow -1.0 and plain -2.0 sum to 1.0.
			if (flow.uniflow && !(val >= 0)) continue;
			sum += val;
		}
		return sum;
	}
	
	public boolean isNonNeg() {
		return nonNegative;
	}
	
	public void setDeriv (Object aDeriv) throws ScriptException {
		setExp(aDeriv);
	}

	public Object getDeriv() {
		return this.getExp();
	}
	
	public void addInFlow(Flow flow) throws ScriptException {
		inFlow = addToFlows(flow, inFlow);
		flow.outp = this;		
	}
	
	public void addOutFlow(Flow flow) throws ScriptException {
		outFlow = addToFlows(flow, outFlow);
		flow.inp = this;
	}
	
	/**
	 * Returns a new array one longer on each call, keeping insertion order.
	 */
	private Flow[] addToFlows(Flow flow, Flow[] flows) {
		Vector<Flow> lst = new Vector<Flow>();
		lst.addAll(Arrays.asList(flows));
		lst.add(flow);
		return lst.toArray(new Flow[0]);		
	}

	@Override
	public String toString() {
		return String.format("[Chain %s]", name);
	}

	@Override
	public Collection<Object> trail() {
		return values.trail();
	}

}
