package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.OutPin;
import MIRITO.comp.Plugin;

import java.util.Map;

import javax.script.ScriptException;

/**
 * Collector plugin: it builds a fixed-width text table of time and input values, one row per
 * strobe, and publishes it as a string expression on outpt.
 */
public class PL_Collector extends Plugin {
    /* Identifies this class type to the plug-in manager. */
    public static final PType ptype = PType.COMP;

    private Map<String, Object> properties;
    private InPin []inpts;
    public OutPin outpt;
    private StringBuffer report;

    /**
     * Create a new collector.
     *
     * @param name       name of collector
     * @param properties properties
     * @param pins       associated input pins.
     * @throws ScriptException if invalid expressions found
     */
    public PL_Collector(String name, Map<String, Object> properties, Map<String, Object> pins) throws ScriptException {
        super(name, "Collector");
        // The order of the input columns follows the iteration order of the pins map.
        String []pinnames = new String[pins.keySet().size()];
        int k = 0;
        for (String s: pins.keySet()) {
            pinnames[k++] = s;
        }
        init(pinnames, new String[] {"outpt"});
        inpts = new InPin[pinnames.length];
        outpt = (OutPin) get("outpt");
        for (int i = 0; i < pinnames.length; i++) {
            inpts[i] = (InPin) get(pinnames[i]);
            inpts[i].setExp(pins.get(pinnames[i]));
        }
        this.properties = properties;

    }

    @Override
    public void reset(Clock clock) throws ScriptException {
        super.reset(clock);
        report = new StringBuffer();
        for (InPin pin: inpts) {
            pin.reset(clock);
        }
        StringBuffer sb = new StringBuffer();
        // The first row uses clock.lo; the strobe rows use clock.current.
        sb.append(String.format("%5.3f    ", clock.lo));
        for (InPin pin : inpts) {
            sb.append(String.format("%10.3f   ", ((Number) defunc(pin.value())).doubleValue()));
        }
        // The "\\n" is appended as a backslash and n, not a line break, so the escape is resolved
        // when outpt's expression is evaluated as a string literal.
        report.append(sb.toString()).append("\\n");
        // The text is wrapped in quotes, so a quote inside the report would end the literal early.
        outpt.setExp("\"" + report.toString() + "\"");
    }

    /**
     * Process strobe event.
     * @param time simulation time of strobe
     * @param scope scope of simulator
     * @throws ScriptException if expression errors in model
     */
    @Override
    public void strobe(double time, NSScope scope) throws ScriptException {
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("%5.3f    ", clock.current));
        for (InPin pin : inpts) {
            sb.append(String.format("%10.3f   ", ((Number) defunc(pin.value())).doubleValue()));
        }
        report.append(sb.toString()).append("\\n");
        outpt.setExp("\"" + report.toString() + "\"");
    }
}
