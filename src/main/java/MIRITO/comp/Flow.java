/*
 * A converter linking two stocks: the constructor registers it as an outflow of the source and an
 * inflow of the destination, either of which may be null. When the source reports itself
 * non-negative, numeric results are capped at the current value of inp, whole for cacheValue and
 * per element for call. Non-numeric results and flows from sources that may go negative pass
 * through unchanged.
 */
package MIRITO.comp;

import MIRITO.comp.util.StockLike;
import MIRITO.comp.util.ValueProvider;
import MIRITO.util.NSQuitException;

import javax.script.ScriptException;

public class Flow extends Converter implements ValueProvider {
    
    public StockLike outp, inp;
    public boolean uniflow;
    public boolean inputIsPos = false;

    public Flow(String name, StockLike in, StockLike out) throws ScriptException {
        super(name);
        if (in != null) {
            in.addOutFlow(this);
            inputIsPos = in.isNonNeg();
        }
        if (out != null) {
            out.addInFlow(this);
        }
    }

    @Override
    public Object cacheValue(Object slot, Object... args) throws ScriptException {
        Object value = eval();
        // No cap applies unless the source stock reported isNonNeg when the flow was built.
        if (!inputIsPos) {
            return value;
        }
        if (value instanceof Number) {
            Double valueF = ((Number) value).doubleValue();
            Double nonNegInputF = ((Number) ((ValueProvider) inp).value()).doubleValue();
            // A computed rate of 5 against an input value of 3 returns 3; a rate of 2 stays 2.
            return Math.min(valueF, nonNegInputF);
        }
        else {
            return value;
        }
    }


    @Override
    public Object call(Object... args) {
        
        try {
            Object value = sexp.call(getParent().scope, args);
            if (!inputIsPos) {
                return value;
            }
            if (value instanceof Number) {
                Double valueF = ((Number) value).doubleValue();
                // For vector flows the first argument is the element index, so index 2 is capped
                // by element 2 of the input vector.
                Double nonNegInputF = ((SVector) inp).value()[((Integer) args[0]).intValue()];
                return Math.min(valueF, nonNegInputF);
            }
            else {
                return value;
            }
        }
        catch (NSQuitException qe) {
            throw qe;
        }
        catch (Exception e) {
            return handleException(e);
        }
    }

    public String toString() {
        return String.format("[Flow %s]", name);
    }

    public void setUniflow(boolean uniflow) {
        this.uniflow = uniflow;
    }

}
