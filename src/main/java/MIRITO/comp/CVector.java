/*
 * Holds a vector-valued stock whose whole history is kept in a map from simulation time to an
 * Object[] of values. reset evaluates the initial expression in the parent's scope and stores the
 * result at the current time. Each iterate asks process, which calls doFlows, for the next array
 * and stores it at current + dt. doFlows builds one entry per index up to count, so setCount must
 * be called before iterating. trail returns every stored array in time order.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.comp.util.StockLike;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;


import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class CVector extends Iterable<Object[]> implements StockLike {
	private Flow[] inFlow = new Flow[0];
	private Flow[] outFlow = new Flow[0];
	/**
	 * Keyed by double time values, so a lookup must use exactly the same double that was stored.
	 */
	private HashMap<Double, Object[]> values = new HashMap<>();
	private int count;

	public CVector(String name) throws ScriptException {
		super(name);

	}

	public void reset(Clock clck) throws ScriptException {
		clock = clck;
		clearStore();
		Object o;
		// The initial expression may yield a JS function, which is called in the parent scope; any
		// resulting JS array is converted to Object[].
		if((o = initial.eval(getParent().scope)) instanceof ScriptObjectMirror) {
			if(((ScriptObjectMirror) o).isFunction()) {
				o = ((ScriptObjectMirror)o).call(getParent().scope);
			}
			if(o instanceof ScriptObjectMirror) {
				o = ((ScriptObjectMirror)o).to(Object[].class);
			}
		}
		values.put(clock.current,(Object[]) o);
	}

	public void iterate() throws ScriptException {
		Object[] flows =  process();
		values.put(clock.current+clock.dt,flows);
		trailify(flows);
	}

	public Object value() throws ScriptException {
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

	public Object at(double pos) {
		return values.get(pos);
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
	 * Each index i sums the in-flows' results for (i, current values, count-1); a uniflow flow
	 * contributes only when its result is non-negative.
	 */
	public Double[] doFlows() throws ScriptException {
		Double[] flows = new Double[count];
		for(int i=0;i<count;i++) {
			flows[i] = 0.0;
			for(Flow f:inFlow) {
				double theFlow =  ((Number) f.call(i,value(),count-1)).doubleValue();  // hack to count dimension...
				if(!f.uniflow || theFlow>=0)  {
					flows[i]+=theFlow;
				}
			}		
		}
		return flows;
	}
	@Override
	public void debug() throws ScriptException {
		valueProp.set(value());
		flowProp.set(super.eval());
	}

	@Override
	public Object[] process() throws ScriptException {
		return doFlows();
	}

	@Override
	public void addInFlow(Flow f) throws ScriptException {
		inFlow = addToFlows(f,inFlow);
		f.outp = this;
	}

	@Override
	public void addOutFlow(Flow f) throws ScriptException {
		outFlow = addToFlows(f,outFlow);
		f.inp = this;
	}
	
	/**
	 * Builds a new array one element longer rather than mutating the old one.
	 */
	private Flow[] addToFlows(Flow f,Flow[] ff) {
		// place in vector to avoid OOB error in Java
		Vector<Flow> flows = new Vector<>();
		flows.addAll(Arrays.asList(ff));
		flows.add(f);
		return flows.toArray(new Flow[0]); 
	}
	public boolean isNonNeg() {
		return nonNegative;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public Collection<Object[]> trail()
	{
		ArrayList<Double> keys = new ArrayList<>();
		keys.addAll(values.keySet());
		// Sorts time keys ascending by the sign of their difference, so trail lists the values
		// oldest first.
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
