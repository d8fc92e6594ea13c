/*
 * Steps a finite-state variable once per tick. States are numbered by their position in
 * stateNames, and for each state a script in the next property yields the index of the following
 * state. reset evaluates the initial state and stores it at the current clock time; strobe
 * computes the next state and stores it at current plus dt. Each step also publishes the state
 * name as the state output, counts the transition in transCount and notes when the state last
 * changed.
 */
package sollalio.discretestate;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.Plugin;
import MIRITO.comp.util.ScriptValue;
import MIRITO.comp.util.ValueProvider;
import MIRITO.util.NSScriptException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class PL_DiscreteState extends Plugin implements ValueProvider {
	// whether this is a pre- or post-compute plugin
	public static final Plugin.PType ptype = Plugin.PType.COMP;
	
	/**
	 * State names by index, in stateNames order.
	 */
	public String[] stateAt;
	/**
	 * Next-state script for each state index; index i belongs to the i-th name in stateNames.
	 */
	private HashMap<Integer, ScriptValue> stateToNext = new HashMap<>();
	/**
	 * State index by clock time; a lookup needs the exact double key stored by reset or strobe.
	 */
	private HashMap<Double, Integer> values = new HashMap<>();
	
	private ScriptObjectMirror next;
	private ScriptObjectMirror jStateNames;
	private ScriptValue initial;
	public int stateSize;
	public Integer[][] transCount; // transCount[i][j] is the number of ticks that went from state i to j

	private ArrayList<String> stateNames = new ArrayList<>();
	private double timeAtTransition = 0.0; // time of the last state change, used by ageOfCurrentState
	private boolean fstTime = true;
	
	protected ObjectProperty<Object> valueProp = new SimpleObjectProperty();
	
	
	public Plugin.PType getPType() {
		return Plugin.PType.COMP;
	}

	@SuppressWarnings("unchecked")
	public PL_DiscreteState(String id, Map<String, Object> props, Map<String, Object> sysProps) throws ScriptException {
		super(id, "DiscreteState", props);
		// Defaults to 2 and sizes transCount; every state index used must be below it.
		stateSize = ((Number)getProp("stateSize", 2)).intValue();

		initial = ScriptValue.create(getProp("initial", null),
				parent == null ? null : parent.scope);
        next = (ScriptObjectMirror) getProp("next", null);
        jStateNames = (ScriptObjectMirror) getProp("stateNames", null);

        // The stateNames and next properties must be present, and each name should be a key of
        // next.
        for (int i = 0; i < jStateNames.size(); i++) {
        	String s = (String)jStateNames.getSlot(i);
        	stateNames.add(s);
        	stateToNext.put(i, ScriptValue.create(next.get(s), parent == null ? null : parent.scope));
        }

		transCount = new Integer[stateSize][stateSize];
		stateAt = stateNames.toArray(new String[0]);
	}
	
	public void reset(Clock clock) throws ScriptException {
		this.clock = clock;
		Object startV;
		values.clear();
		timeAtTransition = 0.0;
		
		// Each name becomes a global holding its index, so scripts can return a name instead of a
		// number; this happens on the first reset only.
		if(fstTime) { //Register state names as script variables
			fstTime = false;
			for(int i = 0; i < stateNames.size(); i++) {
		    	Engine.putGlobal(stateNames.get(i), i);
			}
		}
		
		startV = initial.eval(getParent().scope);
		// An initial function is called, and any Number is truncated to an int index, so 1.9
		// becomes 1.
		if((startV instanceof ScriptObjectMirror) && ((ScriptObjectMirror)startV).isFunction()) {
			startV = ((ScriptObjectMirror)startV).call(getParent().scope);
		}
		if(startV instanceof Number) {
			startV = ((Number)startV).intValue();
		}
		values.put(clock.current, (Integer)startV);
		put("state", (Object)stateAt[(int)startV]);
		// Transition counts restart at every reset.
		for(int i = 0; i < transCount.length; i++) {
			for(int j = 0; j < transCount[i].length; j++) {
				transCount[i][j] = 0;
			}
		}
	}	
	
	public void strobe(double t, NSScope scope) throws ScriptException {
		// The next state is stored one step ahead, so value() finds it once the clock reaches that
		// time.
		values.put(this.clock.current + this.clock.dt, eval());
	}
	
	public Integer eval() throws ScriptException {
		Integer currentVal;
		Integer futureVal = null;
		Object nextOb;
		currentVal = value();
		
		try {
			// Failures are reported and rethrown by handleException, which never returns normally.
			nextOb =  stateToNext.get(currentVal).eval(getParent().scope);

		} catch(Exception e) {
			return handleException(e);
		}

		try {
			if((nextOb instanceof ScriptObjectMirror) && ((ScriptObjectMirror)nextOb).isFunction()) {
				futureVal = ((Number)((ScriptObjectMirror)nextOb).call(getParent().scope)).intValue();
			} else {
				futureVal = ((Number)nextOb).intValue();
			}
		} catch(Exception e) {
			handleException(e);
		}
		
		// Records the tick that computes a change: at current 3 with dt 1, a change stored for
		// time 4 sets timeAtTransition to 3.
		if(!currentVal.equals(futureVal)) {
			timeAtTransition = this.clock.current;
		}

		put("state", (Object) stateAt[futureVal]);
		transCount[currentVal][futureVal] += 1;
		return futureVal;
	}
	
	public ObjectProperty<?> valueProperty() {
		return valueProp;
	}

    public Integer value() throws ScriptException {
        try {
        	// Reads the state stored for the current clock time.
        	return values.get(this.clock.current);
        } catch (NullPointerException e) {
            this.reset(getParent().getClock());
            return values.get(this.clock.current);
        }
    }
    
    public Object value(double t) throws ScriptException {
    	return values.get(t);
    }
	
    public Double ageOfCurrentState() {
    	// Time since the tick that computed the last change, or since 0 after a reset.
    	return this.clock.current - timeAtTransition;
    } 
    
	public Object valueAt(double time) {
        return values.get(time);
    }

    public boolean isPost() {
    	return false;
    }
    
	protected Integer handleException(Exception e) {
		String msg, trace;
		int n;
		
		if((msg = e.getMessage())==null || (n = msg.indexOf("in <eval>"))<0) {
			getErrorReporter().reportError(e, "Script Error in "+getName());
		} else {
			trace = msg.substring(0, n).trim();
			getErrorReporter().reportError(trace, "Script Error in "+getName());
		}
		
		// Always throws, wrapping any other exception with this plugin's name.
		if(e instanceof NSScriptException) {
			throw (NSScriptException)e;
		} else {
			throw new NSScriptException(e, getName());
		}
	}
	
}
