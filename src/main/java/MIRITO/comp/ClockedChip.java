/*
 * A Capsule that advances its components on a private CCClock built from cparams: each outer
 * iterate pushes that clock onto Primops.clockStack, resets it against this chip, runs it, then
 * pops it.
 */
package MIRITO.comp;

import MIRITO.Primops;
import MIRITO.CCClock;
import MIRITO.comp.util.ClockParams;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

public class ClockedChip extends Capsule {
	/*
	 * Effectively a capsule with a private clock. 
	 */
	CCClock myClock;
	
	public ClockedChip(
			String name, 
			List<CompProto> 	comps, 
			Map<String, Object> properties, 
			Map<String, Object> methods,
			Map<String, Object> locals, 
			Object ctrl, 
			EnumMap<CompType, Integer> counts,
			ClockParams cparams, 
			String type)
					throws ScriptException {
		super(name, comps, properties, methods, locals, ctrl, counts, type);
		this.myClock = new CCClock(cparams);
	}
	
	@Override
	public void iterate() throws ScriptException {
		Primops.clockStack.push(myClock);
		myClock.reset(this);
		myClock.run();
		Primops.clockStack.pop();
	}
	
	/**
	 * Delegates to the Capsule's own iterate, bypassing the private clock run.
	 */
	public void iterate1() throws ScriptException {
		super.iterate();
	}
	
	
}
