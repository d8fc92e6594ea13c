/*
 * An input whose model value is mantissa × base^exponent. The constructor reads "value", "evalue"
 * and "expo" from the properties, where "expo" is either "e" or a numeric base, and it sets the
 * expression from the computed product. processSpinners turns each processed spinner into a
 * display record. call gives a per-id handler that stores a new mantissa, exponent and final
 * value.
 */
package MIRITO.comp;

import MIRITO.display.jfx.InputRec;
import MIRITO.util.TriConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.script.ScriptException;

/**
 * Holds data and processing methods associated with spinners.
 */
public class Spinner extends Input<Spinner, MultiSpinner> {

    public static Object spinners = null;
    public final static int SPINNERWIDTH = 3;

    public double mantissa;
    public int exponent;

    public static HashMap<String, Spinner> idToSpinner = new HashMap<>();

    public Spinner(String inpName, Map<String, Object> spinnerProps)
        throws ScriptException {

        super(inpName, spinnerProps, idToSpinner);
        // The "value" and "evalue" properties must be Numbers and "expo" must be a non-null
        // String, or a cast or null error is thrown.
        mantissa = ((Number) spinnerProps.get("value")).doubleValue();
        exponent = ((Number) spinnerProps.get("evalue")).intValue();
        String expo = (String) spinnerProps.get("expo");
        double base;
        if (expo.equals("e")) {
            base = Math.E;
        } else {
            // A non-numeric expo other than "e" throws NumberFormatException.
            base = Double.parseDouble(expo);
        }
        // A script error here is printed and not rethrown, so the spinner is still constructed.
        try {
            setExp(computeValue(mantissa, exponent, base));
        } catch (ScriptException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Create Spinner instances for each MultiSpinner instance. Tie the model expression to
     * the value in the Spinner each time the Spinner is moved. Create
     * {@link InputRec.SpinnerRec} objects for each Spinner for use in display
     * construction.
     */
    public static Collection<InputRec.SpinnerRec> processSpinners(Capsule cap) {
        ArrayList<InputRec.SpinnerRec> sr = new ArrayList<>();
        for (Spinner s : processInputs(cap, spinners,
                                       MultiSpinner.getMultiSpinners(),
                                       idToSpinner))
            sr.add(new InputRec.SpinnerRec(s.properties));
        return sr;
    }

    public static Double computeValue(double mantissa, int exponent, double base) {
        double factor;
        // Base 1 skips the power. For example, mantissa 2.5, exponent 3 and base 10 give 2.5 ×
        // 1000 = 2500.0. Base e uses Math.exp, so exponent 2 gives 2.5 × e².
        if (base == 1) {
            factor = 1;
        } else if (base == Math.E) {
            factor = Math.exp(exponent);
        } else {
            factor = Math.pow(base, exponent);
        }
        return mantissa * factor;
    }

    public void setMantissa(Double val) {mantissa = val;}

    public Double getMantissa() {return mantissa;}

    public void setExponent(Integer val) {exponent = val;}

    public Integer getExponent() {return exponent;}

    /**
     * The handler stores d as given; it does not recompute d from m and e. An id that is not in
     * idToSpinner makes get return null and throws NullPointerException.
     */
    public static Function<String, TriConsumer<Double, Integer, Double>> call = id -> (m, e, d) -> {
        try {
            idToSpinner.get(id).setMantissa(m);
            idToSpinner.get(id).setExponent(e);
            idToSpinner.get(id).setExp(d);

        } catch (ScriptException ex) {
            ex.printStackTrace();
        }
    };
}
