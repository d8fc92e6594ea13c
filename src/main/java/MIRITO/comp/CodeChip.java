/*
 * Builds a script call expression from a method name and parameter list and evaluates it as a
 * Converter. When the arc's initial member is undefined, the expression calls this.<methName>;
 * otherwise it calls a per-chip method <methName>_<name>, which reset creates in the parent's
 * scope by applying <methName>_init to the initial value. The arc also sets cacheable and post.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.comp.util.Resetable;
import MIRITO.comp.util.ValueProvider;

import java.util.Arrays;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A form of Converter whose expression calls a named script method
 * with a fixed list of parameters.
 */
public class CodeChip extends Converter implements Resetable, ValueProvider {
	private Object initial = null;
	private boolean cacheable = true;
	public String methodname;
	public String method0;
	public boolean post = true;
	private String initString = null;

	public CodeChip(String name, JSObject arc, Object[] params, String methName)
			throws ScriptException {
		super(name);
		this.initial = arc.getMember("initial");
		String[] paramStrs = Arrays
				.<Object> asList(params)
				.stream()
				.map((o) -> {
					// Null parameters become "0.0"; with methName f, params {x, null} and no
					// initial, the expression is this.f.call(this, x, 0.0).
					if (o == null) {
						return "0.0";
					}
					;
					return o.toString();
				})
				.<String> toArray(n -> new String[n]);
		StringBuffer buff = new StringBuffer();
		if (ScriptObjectMirror.isUndefined(this.initial)) {
			buff.append("this.").append(methName).append(".call(this")
					.append(paramStrs.length > 0 ? ", " : "");
		} else {
			this.method0 = String.format("%s_%s", methName, name);
			buff.append(String.format("this.%s.call(this", method0)).append(
					paramStrs.length > 0 ? ", " : "");
			this.initString = String.format("this.%s_init.apply(this, %s)",
					methName, this.initial);
		}
		for (int i = 0; i < paramStrs.length; i++) {
			buff.append(paramStrs[i]).append(i < paramStrs.length - 1 ? ", " : "");
		}
		buff.append(")");
		this.setExp(buff.toString());
		// Both flags end up false when the arc lacks the key, overriding the true initializers.
		this.cacheable = arc.keySet().contains("cacheable")
				&& (boolean) arc.getMember("cacheable");
		this.post = arc.keySet().contains("preOrPost") 
				&& "post".equalsIgnoreCase((String) arc
						.getMember("preOrPost"));
	}
	
	@Override
	public void reset(Clock clock) throws ScriptException {
		super.reset(clock);
		if (this.initString != null) {
			// Defines method0 in the parent's scope so the constructor's expression can call it.
			Object initer = Engine.eval(this.initString, getParent().scope);
			getParent().scope.put(method0, initer);
		}
	}
	
	public Object value() throws ScriptException {
		if (this.cacheable)
			return super.value();
		// Non-cacheable chips re-evaluate the expression on each call through cacheValue.
		return cacheValue(this.getParent().clock);
	}
	
	public boolean isCacheable() {
		return this.cacheable;
	}

}
