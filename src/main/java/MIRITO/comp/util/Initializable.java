package MIRITO.comp.util;

import javax.script.ScriptException;

/** Initializable is a Resetable than can set/reset its initial value to a new value.
 *  
 * 
 */

public interface Initializable extends Resetable {
    
    /** Set the initial value for your internal use. If you need to modify this value, 
     *  you must make a copy. 
     */

    public void setInitial(Object obj) throws ScriptException;
    
    /** get the initial value of this component 
     */
    
    public Object getInitial();
    
    /** get the name of this component
     */
    public String getName();
}
