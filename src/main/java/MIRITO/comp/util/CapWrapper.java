/*
 * Makes a Simulator's named entries readable from Nashorn scripts as a JS object. A property read
 * resolves the name against the simulator's keys and, for a ValueProvider, returns its computed
 * value instead of the provider itself.
 */
package MIRITO.comp.util;

import MIRITO.comp.Simulator;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

public class CapWrapper extends AbstractJSObject {
    public Simulator cap;
    
    public CapWrapper(Simulator cap) {
        this.cap = cap;
    }
    
    /**
     * Unknown names give null, not undefined. If value() throws, the trace is printed and the
     * provider object itself is returned, so the script gets the raw object instead of an error.
     */
    public Object getMember(String name) {
        if (cap.keySet().contains(name)) {
            Object target = cap.get(name);
            if (target instanceof ValueProvider) {
                try {
                    return ((ValueProvider)target).value();
                } catch (ScriptException ex) {
                    ex.printStackTrace();
                    return target;
                }
            } else {
                return target;
            }
        } else {
            return null;
        }
    }
    
    @Override
    public boolean hasMember(String name) {
        // Uses the same key test as getMember, so the two agree on which names exist.
        return cap.keySet().contains(name);
    }
}
