/*
 * Turns a delay setting into a script function that can be called again on demand. A script
 * function is kept as given. Anything else is wrapped in source text that returns it, then
 * evaluated in the supplied context.
 */
package MIRITO.comp.util;

import MIRITO.Engine;
import MIRITO.NSScope;

import java.util.Locale;
import java.util.Objects;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

public class Delay {
    private JSObject dobj;
    
    public Delay(Object delay, ScriptContext ctx) throws ScriptException {
        if (Objects.isNull(delay)) delay = 0.0; // default
        if ((delay instanceof JSObject) && ((JSObject)delay).isFunction()) {
            this.dobj = (JSObject)delay; 
        } else {
            String wrapper = "function(){return %s}";
            String dval;
            if (delay instanceof Double) {
                // Locale.ROOT keeps a dot as the decimal point, as script source needs. %f prints
                // six decimals, so 0.25 becomes "return 0.250000".
                dval = String.format(Locale.ROOT, "function(){return %f}", (Double)delay);
            } else if (delay instanceof Integer) {
                dval = String.format("function(){return %d}", (Integer)delay);
            } else if (delay instanceof String) {
                // A string is spliced in as script source, not as a quoted literal, so "2*x" is
                // re-evaluated on every call.
                dval = String.format(wrapper, (String)delay);
            } else {
                Object conv = ScriptUtils.convert(delay, String.class);
                dval = String.format(wrapper, (String)conv);
            }
            this.dobj = (JSObject)Engine.eval(dval, ctx);
        }
    }
    
    public Object force(NSScope self) {
        // Calls the function with self as its this value.
        return dobj.call(self);
    }
}
