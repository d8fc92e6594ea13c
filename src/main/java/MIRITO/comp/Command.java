/*
 * Wraps a script command to run before or after the simulator update cycle, as prepost selects,
 * and flags commands starting with initial or final.
 */
package MIRITO.comp;

import MIRITO.Engine;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class Command extends Expr {
	/**
	 * pre- (ie before) or post- 'simulator update cycle'
	 */
	public boolean post = true;
	public boolean isInitCom = false;
	public boolean isFinalCom = false;
	public String[] Rcmds;
	
	public Command(String rcmd, String prepost) throws ScriptException {
		super(rcmd);
		if ((prepost != null) 
				&& (!ScriptObjectMirror.isUndefined(prepost))
		 		&& prepost.equalsIgnoreCase("pre")) {
			this.post = false;
		}
		// Only a lowercase or capitalized first letter matches.
		isInitCom = rcmd.startsWith("initial")
				|| rcmd.startsWith("Initial");
		isFinalCom = rcmd.startsWith("final")
				|| rcmd.startsWith("Final");
	}
	
	public void execute() throws ScriptException {
		if (isJS) {
			Object res;
			// A JS result that is a function is then called with the parent's scope as its this.
			if ((res = eval()) instanceof ScriptObjectMirror) {
				ScriptObjectMirror som = (ScriptObjectMirror)res;
				if (som.isFunction()) {
					som.call(this.getParent().scope);
				}
			}
			return;
		}
			// Non-JS commands evaluate R_POKE() before the command itself.
			Engine.eval("R_POKE()");
			this.eval();
	}
	
	@Override
	public CompType getCompType() {
		return (this.post) ? CompType.Postcom : CompType.Precom;
	}

}
