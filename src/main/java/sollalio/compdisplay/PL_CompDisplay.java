/*
 * Plugin that reads two input pins, base and value, and shows them on a CompDisplay panel. build
 * wires the pin expressions, reads caption, range and pinned from the properties, and creates the
 * panel only when the simulator has a controller. reset and strobe each call show, which evaluates
 * both pins and schedules the panel update through Clock.scheduleFX.
 */
package sollalio.compdisplay;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.util.Controller;

import java.util.Map;

import javax.script.ScriptException;

public class PL_CompDisplay extends Plugin {
    private CompDisplay panel;
    /**
     * System properties; only the base and value entries are read, as pin expressions.
     */
    private Map<String, Object> pins;
    private InPin basePin, valuePin;
    public static final PType ptype = PType.DISPLAY;

    public PL_CompDisplay(String id, Map<String, Object> props, Map<String, Object> sysProps) {
        super(id, "CompDisplay", props);
        this.pins = sysProps;
    }

    @Override
    public void build(Simulator sim) throws ScriptException {
        super.build(sim);
        // The pins base and value carry the expressions written by the model ("this.<source>").
        init(new String[] {"base", "value"});
        basePin = (InPin) get("base");
        basePin.setExp(pins.get("base"));
        valuePin = (InPin) get("value");
        valuePin.setExp(pins.get("value"));
        String caption = getProp("caption", "");
        // The range defaults to 0 to 100, and the properties may hold any Number.
        double lo = ((Number) getProp("lo", 0.0)).doubleValue();
        double hi = ((Number) getProp("hi", 100.0)).doubleValue();

        boolean pinned = getProp("pinned", false);
        // A pinned display prefixes the simulator name, so caption x in simulator S becomes S.x.
        if (pinned) {
            caption = sim.getName() + "." + caption;
        }

        Controller controller;
        if ((controller = sim.getController()) != null) {
            panel = new CompDisplay(qualifiedName(), caption, lo, hi, seqNo, levNo);
            panel.initFX();
            controller.addToCanvas(panel);
        }
    }

    @Override
    public void reset(Clock clock) throws ScriptException {
        super.reset(clock);
        basePin.reset(clock);
        valuePin.reset(clock);
        show();
    }

    @Override
    public void strobe(double time, NSScope scope) throws ScriptException {
        show();
    }

    /** Shows the current base and value on the panel. */
    private void show() throws ScriptException {
        // Without a controller no panel exists, so there is nothing to show.
        if (panel == null) return;
        // Both values are evaluated and converted here, before scheduling, so the deferred task
        // only uses the captured numbers.
        double base = ((Number) defunc(basePin.value())).doubleValue();
        double value = ((Number) defunc(valuePin.value())).doubleValue();
        Clock.scheduleFX(() -> {
            panel.setBase(base);
            panel.setNew(value);
        });
    }
}
