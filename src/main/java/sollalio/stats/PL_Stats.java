/*
 * Computes the mean and sample standard deviation of an array read from another component's output
 * pin and exposes them on four output pins. On its first call only, prereset resolves the source
 * component by name and binds each output to a script closure that reads one slot of the shared
 * bucket array. reset looks up the source's pin named by the In handle and zeroes the bucket. Each
 * strobe then rewrites all four slots from the current array.
 */
package sollalio.stats;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.OutPin;
import MIRITO.comp.Plugin;
import MIRITO.util.ArrayInput;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class PL_Stats extends Plugin{
	
	
	public static PType ptype = PType.COMP;
	
	private Object source, sourceHandle, inHandle;
	private InPin sourcePin;
	private InPin inPin;
	private boolean fstTime = true;
	private JSObject bucket;
	private HashMap<String,OutPin> outPins = new HashMap<String,OutPin>();
	private OutPin other = null;
	private String[] outKeys;
	
	
	public PL_Stats(String id, Map<String,Object> p, Map<String,Object> h) throws ScriptException{
		super(id, "Stats", p);
		
		
		sourceHandle = h.get("source");
		inHandle = h.get("In");
				
		
		bucket = Engine.newArray();
		
		
		String[] pinNames = {"source", "In"};
		
	    outKeys = new String[] {"Mean", "Std", "M_Plus_S", "M_Minus_S"};
	    	    
	    init(pinNames, outKeys);
	    
	    sourcePin = (InPin)get("source");
	    sourcePin.setExp(sourceHandle);
	    
	    inPin = (InPin)get("In");
	    inPin.setExp(inHandle);
	    
	    for (String outKey : outKeys){
	    	outPins.put(outKey, (OutPin)this.get(outKey));
	    }

	    properties = p;

	}
	
	@SuppressWarnings("resource")
	public void prereset(Clock clk, NSScope scope) throws ScriptException{
		
		
		if (fstTime == true){
			fstTime = false;
			source = (sourceHandle instanceof String) ? 
					getParent().get(sourceHandle) : null;	
			
			
			// Every closure captures the same bucket, so output i returns whatever strobe last
			// wrote to slot i: 0 Mean, 1 Std, 2 M_Plus_S, 3 M_Minus_S.
			for (int i = 0; i < outKeys.length; i++){
		    	ScriptObjectMirror fn = (ScriptObjectMirror)Engine.eval(
		    			new StringBuilder().append("function(bucket){").append("  return function(){")
		    			.append("return bucket[" + i + "];}}").toString());
		    	ScriptObjectMirror exp = (ScriptObjectMirror)fn.call(this, bucket);
		    	outPins.get(outKeys[i]).setExp(exp);
		    	this.put(outKeys[i], exp);
		    }
		    
		    this.put("bucket", bucket);
		    this.put("in", inPin);
		    this.put("source", sourcePin);	    
		}
	}
	
	
	public void reset(Clock clk) throws ScriptException{
		
		super.reset(clk);
		
		// The source pin is looked up only once. If the cast or lookup throws, the trace is
		// printed and other stays null, so strobe does nothing.
		if ((source != null) && (other == null)){
			
			
			try {
				other = (OutPin)((HashMap)source).get(inHandle);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		for (int i = 0; i < outKeys.length; i++){
			bucket.setSlot(i, 0);
		}
		
		
	}
	
	public void strobe(double clk, NSScope scope) throws ScriptException{
		
	    if (other == null) return;
	    
		ArrayInput arr = new ArrayInput(other.value());
		
		double m, m2, n, d, v, _std, _mean; 
		_mean = _std = 0.0;
		n = arr.getSize().intValue();
		d = n - 1.0;
		m = m2 = 0.0;
		
		if (n == 0){			
			_mean = 0;
			_std = 0;
		}
		else if (n == 1.0){
			// A single value is its own mean and is handled apart, because d = n - 1 would be 0.
			_mean = ((Number)arr.get(0, scope)).doubleValue();
			_std = 0.0;
			
		}else{
			// m sums v/n, which gives the mean. m2 sums v²/(n-1), so m2 - m²·n/(n-1) is the sample
			// variance. For 1, 2, 3: m = 2, m2 = 7, and 7 - 4·3/2 = 1, so the outputs are 2, 1, 3,
			// 1.
			Iterator it = arr.iterator(scope);
			while (it.hasNext()) {
				v = ((Number)it.next()).doubleValue();
				m += v/n;
				m2 += v*v/d;
			}
			// Clamping at 0 keeps rounding error from passing a small negative value to sqrt.
			_std = Math.sqrt(Math.max(m2 - m*m*n/d, 0.0));
			_mean = m;
		}
		
		bucket.setSlot(0, _mean);
		bucket.setSlot(1, _std);
		bucket.setSlot(2, _mean + _std);
		bucket.setSlot(3, _mean - _std);
	}

}
