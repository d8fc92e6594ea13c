package MIRITO.comp;

import MIRITO.display.jfx.InputRec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.script.ScriptException;

/**
 * Holds data and processing methods associated with sliders.
 */
public class Slider extends Input<Slider, MultiSlider> {

    public static Object sliders = null;

    public static HashMap<String, Slider> idToSlider = new HashMap<>();

    public InputRec.SliderRec sliderRec = null;

    public Slider(String inpName, Map<String, Object> sliderProps)
        throws ScriptException {

        super(inpName, sliderProps, idToSlider);
        try {
            // A bad "value" expression is printed and the slider is still built.
            setExp(sliderProps.get("value"));
        } catch (ScriptException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * sliderRec is only set by processSliders, so calling this earlier throws
     * NullPointerException.
     */
    public void setValue(Double val) throws ScriptException {
        setExp(val);
        sliderRec.sliderPane.setSlider(val);
        // The cache is cleared so expressions that read this slider are computed again.
        cache.reset();
    }

    /**
     * Create Slider instances for each MultiSlider instance. Tie the model expression to
     * the value in the Slider each time the Slider is moved. Create
     * {@link InputRec.SliderRec} objects for each Slider for use in display
     * construction.
     */
    public static Collection<InputRec.SliderRec> processSliders(Capsule cap) {
        ArrayList<InputRec.SliderRec> sliderDefs = new ArrayList<>();
        for (Slider si : processInputs(cap, sliders, MultiSlider.getMultiSliders(), idToSlider)) {
            InputRec.SliderRec sr = new InputRec.SliderRec(si.properties);
            si.sliderRec = sr;
            sliderDefs.add(sr);
        }
        return sliderDefs;
    }

    /**
     * id must be a registered slider; an unknown id throws NullPointerException, which is not
     * caught here.
     */
    public static Function<String, Consumer<Double>> call = id -> (d) -> {
        try {
            idToSlider.get(id).setExp(d);
        } catch (ScriptException ex) {
            ex.printStackTrace();
        }
    };
}
