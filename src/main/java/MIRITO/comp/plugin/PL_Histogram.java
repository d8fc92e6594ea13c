/*
 * Collects one numeric input over a simulation run and shows it as a histogram of equal-width
 * buckets spanning an X range. build reads the properties, computes the bucket edges and labels,
 * creates the panel and wires its range fields, bucket spinner and save button to reconfigure.
 * reset clears the counts and CSV record, and each strobe, stop or terminate samples the input
 * through addToChart, which keeps the raw sample, appends a CSV row and counts it into a bucket.
 * Because every sample is kept, reconfigure can rebin the whole run after the clock has reached
 * its end.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.HistogramPanel;
import MIRITO.comp.util.Controller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class PL_Histogram extends Plugin {
    /* Identifies this class type to the plug-in manager. */
    public static final PType ptype = PType.DISPLAY;

    private static final int DEFWIDTH = 1000;
    private static final int DEFHEIGHT = 800;
    private static final int DEFPLOTINTERVAL = 1;

    private Map<String, Object> pins;

    /**
     * Only the first input pin is sampled; stays null when no pins are given, and then addToChart
     * records nothing.
     */
    private InPin inpt;
    private HistogramPanel panel;
    private int plotInterval;
    private int arrayDim;
    /**
     * Number of samples recorded since reset, or since the last plot when plotInterval is above
     * one.
     */
    private int ctr;
    private String []colors = null;
    private String []xaxis = new String[0];
    private Double ylo = null, yhi = null;
    private Double xlo = null, xhi = null;

    private StringBuffer csv;
    private String []legends;

    private Integer bucketSize;
    private Double []buckets;
    /**
     * Bucket edges, one more than the bucket count: bucket i holds values from ranges[i] up to but
     * not including ranges[i+1].
     */
    private double []ranges;
    private NumberFormat nf;
    private boolean contplot;
    private boolean yAuto;
    /**
     * Every recorded sample of the run, kept so reconfigure can recount the buckets without
     * rerunning.
     */
    private ArrayList<Double> data;

    /**
     * Process the general purpose display node.
     *
     * @param name       name of plot for display purposes
     * @param properties property map
     * @param pins       input pins
     * @throws ScriptException if invalid expressions found
     */
    public PL_Histogram(String name, Map<String, Object> properties, Map<String, Object> pins) throws ScriptException {
        super(name, "Barchart", properties);
        this.pins = pins;
        this.properties = properties;
        nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(3);
        data = new ArrayList<>();
    }

    @Override
    protected void build(Simulator sim) throws ScriptException {
        super.build(sim);
        inpt = (pins.size() == 0) ? null: pinSetup(pins)[0];
        contplot = getProp("contplot", true);
        // yAuto and strokes are the keys the histogram component writes.
        yAuto = getProp("yAuto", false);
        bucketSize = getProp("bucketSize", 1);
        buckets = new Double[bucketSize];
        ranges = new double[bucketSize+1];
        Controller controller = sim.getController();
        Object temp;

        // These are Java arrays, so convert them from JS arrays.
        if ((temp = properties.get("YAxis")) != null) {
            Double[] axis = ((ScriptObjectMirror) temp).to(Double[].class);
            ylo = axis[0];
            yhi = axis[1];
        }
        if ((temp = properties.get("X")) != null) {
            Double[] axis = ((ScriptObjectMirror) temp).to(Double[].class);
            xlo = axis[0];
            xhi = axis[1];
        }
        // Edges are evenly spaced from xlo to xhi; for example X of [0, 10] with bucketSize 4
        // gives step 2.5, edges 0, 2.5, 5, 7.5, 10 and labels "0+", "2.5+", "5+", "7.5+".
        double step = (xhi-xlo)/bucketSize;
        ranges[0] = xlo;
        for (int i = 1; i <= bucketSize; i++) {
            ranges[i] = xlo + i*step;
        }
        xaxis = new String[ranges.length-1];
        for (int i = 0; i < ranges.length-1; i++) {
            // Each label is the bucket's lower edge, with at most three fraction digits, followed
            // by "+".
            xaxis[i] = nf.format(ranges[i]) + "+";
        }

        // A single "color" property takes precedence over a "strokes" array.
        if (properties.get("color") == null) {
            Object strokes;
            if ((strokes = properties.get("strokes")) != null) {
                colors = ((ScriptObjectMirror) strokes).to(String[].class);
            }
        } else {
            colors = new String[] { (String) properties.get("color") };
        }

        // other characteristics
        plotInterval = getProp("plotInterval", DEFPLOTINTERVAL);
        int width = getProp("width", DEFWIDTH);
        int height = getProp("height", DEFHEIGHT);
        String caption = getProp("caption", "");
        boolean pinned = getProp("pinned", false);
        if (pinned) {
            caption = sim.getName() + "." + caption;
        }
        panel = new HistogramPanel(qualifiedName(), pid, width, height, colors, ylo, yhi, xlo, xhi, yAuto,
                bucketSize, xaxis, caption, legends, seqNo, levNo, controller);
        panel.initFX();
        if (controller != null) controller.addToCanvas(panel);
        // Any change to the low or high X field, or to the bucket spinner, rebuilds the buckets
        // from the panel's current three values; reconfigure ignores these while the run is still
        // in progress.
        panel.getLoXField().setOnAction(e->{
            reconfigure(panel.getLoXField().getValue().doubleValue(), panel.getHiXField().getValue().doubleValue(),
                    panel.getBucketSpin().getValue());
        });
        panel.getHiXField().setOnAction(e->{
            reconfigure(panel.getLoXField().getValue().doubleValue(), panel.getHiXField().getValue().doubleValue(),
                    panel.getBucketSpin().getValue());
        });
        panel.getBucketSpin().valueProperty().addListener((observableValue, aInteger, t1) -> {
            reconfigure(panel.getLoXField().getValue().doubleValue(), panel.getHiXField().getValue().doubleValue(),
                    t1);
        });
        // Save applies the current field values before the panel stores its settings.
        panel.getSaveBut().setOnAction(e->{
            reconfigure(panel.getLoXField().getValue().doubleValue(), panel.getHiXField().getValue().doubleValue(),
                    panel.getBucketSpin().getValue());
            panel.saveSettings();
        });
    }

    @Override
    public void reset(Clock clock) throws ScriptException {
        super.reset(clock);
        if (isSilent()) {
            return;
        }
        for (int i = 0; i < bucketSize; i++) {
            buckets[i] = 0.0;
        }
        // Keeps the range and bucket controls disabled while the run is in progress; dump enables
        // them again.
        panel.setParamBoxDisable(true);
        ctr = 0;
        // The header starts with Time and then the legends, or the component name when there are
        // none, so each later row is a time and one value.
        csv = new StringBuffer("Time,");
        if (legends != null) {
            for (int i = 0; i < legends.length; i++) {
                csv.append(legends[i]).append(i < legends.length - 1 ? "," : "\n");
            }
        } else {
            csv.append(getName()).append("\n");
        }
        if (inpt != null) {
            inpt.reset(clock);
        }
        data.clear();
        panel.reset();
        // Records the input's value at the reset time, so that sample is counted before any
        // strobe.
        addToChart();
    }

    /**
     * Reads the current input value, records it and counts it into its bucket.
     *
     * @throws ScriptException if errors in model
     */
    public void addToChart() throws ScriptException {
        if (isSilent()) {
            return;
        }
        Object value;
        try {
            if (inpt == null || (value = defunc(inpt.value())) == null) {
                return;
            }
            Double point;
            // For an array value only its last element is taken; an empty array, or a value that
            // is neither an array nor a Number, is skipped without counting.
            if (value instanceof Object[]) {
                Object[] arr = (Object[]) value;
                if (arr.length == 0) {
                    return;
                }
                point = ((Number) arr[arr.length-1]).doubleValue();
            } else if (value instanceof Number) {
                point = ((Number) value).doubleValue();
            } else {
                return;
            }
            // The sample goes into data and the CSV even if it falls outside every bucket.
            data.add(point);
            csv.append(clock.current).append(",").append(point).append("\n");
            // With edges 0, 2.5, 5, 7.5, 10, a point of 5 lands in bucket 2, while a point below 0
            // or at 10 or above matches no interval and is counted nowhere.
            for (int i = 0; i < bucketSize; i++) {
                if (point >= ranges[i] && point < ranges[i+1]) {
                    buckets[i]++;
                    break;
                }
            }
            ctr++;
        } catch (NullPointerException ex) {
            getErrorReporter().reportError("Attempted null entry to linechart " + getName(), "Runtime Error");
        } catch (NumberFormatException ex) {
            getErrorReporter().reportError("Attempted non-numerical entry to linechart " + getName(), "Runtime Error");
        }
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
        // The run has ended, so the reconfiguration controls are enabled again.
        panel.setParamBoxDisable(false);
        // Adds a final sample and plot only when the last plot was not already at this time, so a
        // stop right after a plotted strobe does not count the same moment twice.
        if (panel.getLastPlot() != time) {
            addToChart();
            panel.setData(time, buckets);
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
        addToChart();
        // With contplot off, strobes still collect samples but nothing is drawn until stop or
        // terminate.
        if (!contplot) {
            return;
        }
        if (plotInterval == 1) {
            panel.setData(time, buckets);
        } else if (ctr > plotInterval) {
            ctr = 1;
            panel.setData(time, buckets);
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
            // Writes the whole CSV record built since the last reset; returns null on success, or
            // the IOException message.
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
            // Writes the panel's current snapshot as a PNG; returns null on success, or the
            // IOException message.
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    private void reconfigure(Double lo, Double hi, Integer b) {
        // Rebinning is allowed only once the clock has reached its end time, so a running
        // simulation never has its buckets swapped out.
        if (clock.current < clock.hi) {
            return;
        }
        double step = (hi - lo) / b;
        // Replaces the bucket and edge arrays with b buckets using the same equal-width rule as
        // build.
        this.buckets = new Double[b];
        ranges = new double[b + 1];
        ranges[0] = lo;
        for (int i = 1; i <= b; i++) {
            ranges[i] = lo + i * step;
        }
        xaxis = new String[ranges.length - 1];
        for (int i = 0; i < ranges.length - 1; i++) {
            xaxis[i] = nf.format(ranges[i]) + "+";
        }

        panel.reconfigure(lo, hi, xaxis);
        // The panel is reset after it takes the new axis, then the counts are rebuilt from every
        // stored sample and drawn at the current time.
        panel.reset();
        for (int i = 0; i < b; i++) {
            buckets[i] = 0.0;
        }
        for (Double point: data) {
            for (int i = 0; i < b; i++) {
                if (point >= ranges[i] && point < ranges[i + 1]) {
                    buckets[i]++;
                    break;
                }
            }
        }
        panel.setData(clock.current, buckets);
    }
}
