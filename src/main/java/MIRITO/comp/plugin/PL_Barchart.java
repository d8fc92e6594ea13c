package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.BarchartPanel1;
import MIRITO.comp.util.Controller;
import MIRITO.util.ArrayInput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Barchart display plugin: each strobe reads every input pin, appends one CSV row of time and
 * values, and passes the values to the panel as one set of bars.
 */
public class PL_Barchart extends Plugin {
    /* Identifies this class type to the plug-in manager. */
    public static final PType ptype = PType.DISPLAY;

    private static final int DEFWIDTH = 1000;
    private static final int DEFHEIGHT = 800;
    private static final int DEFPLOTINTERVAL = 1;

    private Map<String, Object> pins;
    private NSScope scope;

    private InPin []inpts;
    private BarchartPanel1 panel;
    private int plotInterval;
    private int arrayDim;
    private int ctr;
    private boolean arrayInput;
    private boolean contplot;
    private String []colors = null;
    private String []xaxis = null;
    private Double lo = null, hi = null;

    private StringBuffer csv;
    private String []legends;

    /**
     * Creates a minimal Barchart. Many inputs to be plotted. Many features controlled by properties.
     *
     * @param name   name of the plot for display purposes
     * @param properties  property map
     * @param pins        input pins
     * @throws ScriptException if invalid expressions found
     */
    public PL_Barchart(String name, Map<String, Object> properties, Map<String, Object> pins) throws ScriptException {
        super(name, "Barchart", properties);
        this.pins = pins;
        this.properties = properties;
    }

    /**
     * Build the model.
     *
     * @param sim calling simulator
     * @throws ScriptException if invalid expressions found
     */
    @Override
    protected void build(Simulator sim) throws ScriptException {
        super.build(sim);
        inpts = pinSetup(pins);
        this.scope = getParent().scope;
        contplot = getProp("contplot", true);
        Controller controller = sim.getController();
        Object temp;

        Map<String, Object> properties = this.properties;

        // These are Java arrays, so convert them from JS arrays.
        if ((temp = properties.get("XAxis")) != null) {
            xaxis = ((ScriptObjectMirror) temp).to(String[].class);
        }
        if ((temp = properties.get("YAxis")) != null) {
            Double[] axis = ((ScriptObjectMirror) temp).to(Double[].class);
            lo = axis[0];
            hi = axis[1];
        }


        // For an array of strings, we have to do some gymnastics to get the values out.
        colors = properties.get("strokes") != null
                ? ((ScriptObjectMirror) properties.get("strokes")).to(String[].class)
                : null;

        arrayInput = getProp("arrayInput", false);
        arrayDim = getProp("arrayDim", 0);

        // other characteristics
        plotInterval = getProp("plotInterval", DEFPLOTINTERVAL);
        int width = getProp("width", DEFWIDTH);
        int height = getProp("height", DEFHEIGHT);
        String caption = getProp("caption", "");
        boolean pinned = getProp("pinned", false);
        if (pinned) {
            caption = sim.getName() + "." + caption;
        }

        ScriptObjectMirror temp1 = getProp("legend", null);
        legends = temp1 == null ? null : temp1.to(String[].class);
        panel = new BarchartPanel1(qualifiedName(), pid, width, height, colors, lo, hi, xaxis,
                caption, legends, seqNo, levNo, controller);
        panel.initFX();
        if (controller != null) controller.addToCanvas(panel);
    }

    /**
     * Clear and reconfigure.
     *
     * @param clock simulation clock
     * @throws ScriptException if invalid expressions found
     */
    @Override
    public void reset(Clock clock) throws ScriptException {
        super.reset(clock);
        if (isSilent()) {
            return;
        }
        ctr = 0;
        for (InPin pin : inpts) {
            pin.reset(clock);
        }
        if (arrayInput) {
            // The bar count is taken from the last pin's value at reset time; a negative size
            // makes the panel reset without a fixed dimension.
            arrayDim = (new ArrayInput<>(inpts[inpts.length-1].value())).getSize();
            if (arrayDim >= 0) {
                panel.reset(arrayDim);
            } else {
                panel.reset();
            }
        } else {
            panel.reset();
        }
        csv = new StringBuffer();
        if (xaxis != null) {
            csv.append("Time,");
            for (int i = 0; i < xaxis.length; i++) {
                csv.append(xaxis[i]).append(i < xaxis.length - 1 ? "," : "\n");
            }
        }
        // The initial values are read and plotted so the chart shows the state at the reset time
        // before any strobe.
        Vector<Double> data = addToChart(clock.current);
        this.panel.setData(clock.current, data.toArray(new Double[0]));
    }

    /**
     * Reads the current input values and appends them to the csv record.
     *
     * @param time simulation time of plot
     * @return the values read
     * @throws ScriptException if errors in model
     */
    public Vector<Double> addToChart(Double time) throws ScriptException {
        double val;
        Vector<Double> retval = new Vector<>();


        if (isSilent()) {
            return retval;
        }
        csv.append(time).append(",");
        try {
            // Only the last pin may carry an array; all earlier pins must yield scalars. A
            // negative arrayDim falls through to the scalar branch below.
            if (arrayInput && arrayDim >= 0) {
                /* If we have an array input, we need to process all the non-array inputs specially.
                 * That means the only arrayInput is the last one.
                 */
                for (int i = 0; i < inpts.length-1; i++) {
                    val = ((Number) defunc(inpts[i].value())).doubleValue();
                    retval.add(val);
                    // Here i never reaches inpts.length - 1, so every scalar is followed by a
                    // comma and the array values complete the row.
                    csv.append(val).append(i < inpts.length - 1 ? "," : "\n");
                }
                Object v = inpts[inpts.length - 1].value();
                /* Now we handle the last arrayInput. */
                ArrayInput<Number> array = new ArrayInput<>(v);
                Iterator<Number> s = array.iterator(scope);

                int len = array.getSize();
                // The panel is retitled on every read because the array length can change between
                // strobes.
                panel.retitle(len);
                int k = 0;
                int lx = len-1;
                while (s.hasNext()) {
                    Number n = s.next();
                    retval.add(n.doubleValue());
                    // For example, with len 3 the separators are ",", "," and then "\n".
                    csv.append(n).append(k++ < lx ? "," : "\n");
                }
            } else {
                // A Double[] on the first pin is plotted on its own and any other pins are
                // ignored.
                if (inpts.length > 0 && inpts[0].value() instanceof Double[]) {
                    Double[] data = (Double[]) inpts[0].value();
                    for (int i = 0; i < data.length; i++) {
                        retval.add(data[i]);
                        csv.append(data[i]).append(i < data.length - 1 ? "," : "\n");
                    }
                } else {
                    for (int i = 0; i < inpts.length; i++) {
                        val = ((Number) defunc(inpts[i].value())).doubleValue();
                        retval.add(val);
                        csv.append(val).append(i < inpts.length - 1 ? "," : "\n");
                    }
                }
            }
            // ctr is only advanced when the read succeeds, so failed reads do not count toward
            // plotInterval.
            ctr++;
        } catch (NullPointerException ex) {
            // A reported error leaves a partial CSV row without a line end, and the values read so
            // far are still returned.
            getErrorReporter().reportError("Attempted null entry to linechart " + getName(), "Runtime Error");
        } catch (NumberFormatException ex) {
            getErrorReporter().reportError("Attempted non-numerical entry to linechart " + getName(), "Runtime Error");
        }
        return retval;
    }

    /**
     * Process terminate event.
     * @param time simulation time of stop
     * @param scope scope of simulator
     * @throws ScriptException if errors in expressions
     */
    @Override
    public void terminate(double time, NSScope scope) throws ScriptException  {
        dump(time);
    }

    /** Process stop event.
     *
     * @param time simulation time of stop
     * @param scope scope of simulator
     * @throws ScriptException if errors in expressions
     */
    @Override
    public void stop(double time, NSScope scope) throws ScriptException {
        dump(time);
    }

    private void dump(Double time) throws ScriptException {
        // This compares the Double with the panel's last plot time by reference, not by value.
        if (panel.getLastPlot() != time) {
            Vector<Double> data = addToChart(time);
            this.panel.setData(time, data.toArray(new Double[0]));
        }
    }

    /**
     * Process strobe event.
     * @param time simulation time of strobe
     * @param scope scope of simulator
     * @throws ScriptException if expression errors in model
     */
    @Override
    public void strobe(double time, NSScope scope) throws ScriptException {
        Vector<Double> data = addToChart(time);
        if (!contplot) {
            return;
        }
        // With plotInterval 1, every strobe redraws the chart.
        if (plotInterval == 1) {
            this.panel.setData(time, data.toArray(new Double[0]));
        } else {
            // ctr is reset to 1 rather than 0, so with plotInterval 3 the first redraw comes on
            // the fourth read and each later one on every third read.
            if (ctr > plotInterval) {
                ctr = 1;
                this.panel.setData(time, data.toArray(new Double[0]));
            }
        }
    }

    /** Dumps the data to a CSV file.
     *
     * @param file Output file for csv data
     * @return null on success, otherwise the error message
     */
    @Override
    public String toCSV(File file) {
        super.toCSV(file);
        try {
            // The file is overwritten with the whole CSV text collected since the last reset.
            PrintWriter pw = new PrintWriter(new FileWriter(file));
            pw.print(csv.toString());
            pw.close();
            return null;
        } catch (IOException ex) {
            return ex.getMessage();
        }
    }

    @Override
    public String toIMG(File file) {
        super.toIMG(file);
        WritableImage image = panel.snapshot();
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

}
