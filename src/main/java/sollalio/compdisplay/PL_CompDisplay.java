package sollalio.compdisplay;

import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.util.Controller;

import java.util.Map;

import javax.script.ScriptException;

public class PL_CompDisplay extends Plugin {
    private CompDisplay panel;
    public static final PType ptype = PType.DISPLAY;

    public PL_CompDisplay(String id, Map<String, Object> props, Map<String, Object> sysProps) {
        super(id, "CompDisplay", props);
    }

    @Override
    public void build(Simulator sim) throws ScriptException {
        super.build(sim);
        // Defaults are caption "", lo 0 and hi 100. A non-numeric lo or hi fails the cast.
        String caption = (String) getProp("caption", "");
        double lo = ((Number) getProp("lo", 0.0)).doubleValue();
        double hi = ((Number) getProp("hi", 100.0)).doubleValue();

        boolean pinned = (Boolean) getProp("pinned", false);
        // A pinned display is prefixed with the simulator name so it stays identifiable.
        if (pinned) {
            caption = sim.getName() + "." + caption;
        }

        Controller controller;
        // Without a controller no panel is built, and panel stays null.
        if ((controller = sim.getController()) != null) {
            panel = new CompDisplay(qualifiedName(), caption, lo, hi, levNo, seqNo);
            panel.initFX();
            controller.addToCanvas(panel);
        }
    }
}
