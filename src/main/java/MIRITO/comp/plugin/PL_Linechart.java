/*
 * Plots one line per input pin against simulation time on a JavaFX line-chart panel, and records
 * the same values as CSV text for export. build reads the properties, remaps pins across capsules
 * when multipin is set, and creates the panel. reset must run before strobe: it fixes the x range,
 * decides between per-step points and whole-array streams, writes the CSV header and plots the
 * first point. strobe then adds one point per step, plotted at once, buffered in entries until
 * dump, or redrawn whole; terminate and stop flush the buffer, and toCSV or toIMG write files.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.Capsule;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.LinechartPanel1;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.EntryBuilder;
import MIRITO.util.ArrayInput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import javax.imageio.ImageIO;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class PL_Linechart extends Plugin {
    //--- paraminitS
    public static final PType ptype = PType.DISPLAY;
    private static final int DEFWIDTH              = 1000;
    private static final int DEFHEIGHT             =  800;
    private static final int DEFPLOTINTERVAL       =    1;
    //--- paraminitE

    //--- classspecific instance data fields
    private InPin[] inpts;

    private Double lo = null;              // lower bound
    private Double hi = null;              // upper bound
    /**
     * Placeholder only; build always overwrites it with the "tolerance" property, which defaults
     * to 0.001.
     */
    private Double tolerance = 0.0201d;  // tolerance interval accepted
    private LinechartPanel1 panel;
    private int plotInterval;
    private int arrayDim;
    private boolean multi;
    private boolean contplot;
    private Double[] ylo = null; // lowerbound
    private Double[] yhi = null; // upperbound
    /**
     * X-axis range chosen in reset, either the clock's lo/hi or the configured lo/hi; it is reused
     * when a strobe resizes the array streams.
     */
    private double clo, chi;
    private String[] strokes = null;
    private Map<String, Object> pins;
    private boolean compareMode;
    private boolean arrayInput;
    private boolean arrayMode;
    private boolean fixedXAxis;
    /**
     * Points built by strobe but not yet handed to the panel; dump flushes and clears them.
     */
    private ArrayList<EntryBuilder.Entry<Double>> entries = new ArrayList();
    /**
     * ctr counts strobes for plotInterval and is shared by array-mode throttling and contplot
     * batching, with dump resetting it; cctr counts legend headers written across resets so
     * compare-mode columns get distinct names.
     */
    private int ctr = 0, cctr = 0;
    /**
     * CSV text of the current run, restarted on each reset that gets past the early returns.
     */
    private StringBuffer csv;
    /**
     * CSV texts of earlier runs, kept only in compare mode and joined beside the current run by
     * toCSV.
     */
    private ArrayList<String> csvs;
    private String[] legends;

    public PL_Linechart (String iname, Map<String, Object> properties, Map<String, Object> initPins)
        throws ScriptException {
        super(iname, "Linechart", properties);
        pins = initPins;
        //---paraminits
        if (properties.get("lo") != null) {
            // Bounds arrive as script values, so they are read through Number and may be integers
            // or doubles.
            lo = ((Number) properties.get("lo")).doubleValue();
        }
        if (properties.get("hi") != null) {
            hi = ((Number) properties.get("hi")).doubleValue();
        }
        if (properties.get("ylow") != null) {
            // Per-stream y bounds come from script arrays and are converted to Java arrays through
            // the mirror.
            ylo = ((ScriptObjectMirror) properties.get("ylow")).to(Double[].class);
        }
        if (properties.get("yhigh") != null) {
            yhi = ((ScriptObjectMirror) properties.get("yhigh")).to(Double[].class);
        }
        //---paraminitE
        this.properties = properties;
    }

    @Override
    protected void build(Simulator sim)
        throws ScriptException {
        super.build(sim);
        ScriptObjectMirror legendProp = getProp("legend", null);
        legends = legendProp == null ? null : legendProp.to(String[].class);
        // With multipin, the pin and legend sets are rebuilt for every capsule found, so pinSetup
        // below sees the expanded map.
        if (multipin) {
            Pair<Map<String, Object>, String[]> combo = 
                buildEntries((Capsule) sim, legends, pins);
            pins = combo.getKey();
            legends = combo.getValue();
        }
        inpts = pinSetup(pins);
        // The field records whether runs are compared from the "initialMode" property; the
        // separate local below reads "compareMode", and the panel receives both.
        compareMode = properties.get("initialMode") == null ? false : 
            ((String) properties.get("initialMode")).equalsIgnoreCase("compare");
        if (compareMode) {
            csvs = new ArrayList<>();
        }
        Controller c = sim.getController();
        //---paraminittraceS Linechart
        plotInterval = getProp ("plotInterval", DEFPLOTINTERVAL);
        strokes = new String[inpts.length];
        tolerance = getProp ("tolerance", 0.001d);
        multi = getProp ("multi", false);
        for (int i = 0; i < strokes.length; i ++) {
            strokes[i] = null;
        }
        Object tmp;
        // A single "stroke" sets only the first stream's style and leaves the others null;
        // otherwise "strokes" replaces the whole array, or strokes becomes null.
        if (properties.get("stroke") == null) {
            if ((tmp = properties.get("strokes")) != null) {
                strokes = ((ScriptObjectMirror) tmp).to(String[].class);
            } else {
                strokes = null;
            }
        } else {
            strokes[0] = (String) properties.get("stroke");
        }
        fixedXAxis = getProp("fixedXAxis", false);
        arrayInput = getProp("arrayInput", false);
        contplot = getProp("contplot", false);
        arrayDim = 0;
        int width = getProp ("width", DEFWIDTH);
        int height = getProp ("height", DEFHEIGHT);
        // arrayDim was just set to 0, so streams here is the "streams" property or the pin count;
        // array sizes are applied later in reset and strobe.
        int streams = arrayInput && arrayDim > 0 ? 
            getProp("streams", pins.size()) - 1 + arrayDim: getProp("streams", pins.size());
        boolean compareMode = getProp("compareMode", false);
        String caption = getProp("caption", "");
        boolean pinned;
        // A pinned chart's caption is prefixed with the simulator's name.
        if (pinned = getProp("pinned", false)) {
            caption = sim.getName() + "." + caption;
        }
        panel = new LinechartPanel1(qualifiedName(), pid, 
                                    width, height, streams, 
                                    strokes, 
                                    lo, 
                                    hi, 
                                    ylo, 
                                    yhi, 
                                    tolerance, 
                                    compareMode, this.compareMode, 
                                    caption, legends, multi, seqNo, 
                                    levNo, c);
        panel.initFX();
        //---paraminittraceE
        if (c != null) c.addToCanvas(panel);
    }

    @Override
    public void reset (Clock clock)
        throws ScriptException {
        super.reset(clock);
        
        // A silent chart or one without pins does no work, and a controller-wide reset in progress
        // also skips this one.
        if (isSilent() || inpts.length == 0) return;
        if (parent.getController() != null && parent.getController().isResetFlag()) {
            return;
        }
        arrayMode = false;
        for (InPin p : inpts) {
            p.reset(clock);
        }
        // A hard clock with a free x axis takes the clock's range; otherwise the configured lo/hi
        // are used and must be set.
        if (clock.hard && !fixedXAxis) {
            // If hard, use clock settings; soft, use lo, hi
            clo = clock.lo;
            chi = clock.hi;
        } else {
            clo = lo;
            chi = hi;
        }
        if (arrayInput) {
            arrayDim = (new ArrayInput(inpts[inpts.length - 1].value())).getSize();
            if (arrayDim > 0) {
                // With array input, the last pin is split into arrayDim streams, and the legends
                // are renamed to match.
                String[] _legends = retitle(arrayDim);
                panel.reset(clo, chi, arrayDim, _legends);
            } else panel.reset(clo, chi);
        } else panel.reset(clo, chi);

        // initialize linechart.
        Double xpt = fixedXAxis ? lo.doubleValue() : clock.lo;
        // In compare mode the finished run's CSV is stored before a new one starts, so each reset
        // after the first adds one entry to csvs.
        if (compareMode && csv != null) {
            csvs.add(csv.toString());
        }
        csv = new StringBuffer();
        // cctr counts legends, not runs: with legends {a, b} the first header is "a,b-1" and the
        // next reset writes "a-2,b-3".
        if (legends != null) {
            for (int i = 0; i < legends.length; i ++) {
                String l = legends[i];
                if (compareMode && cctr > 0)
                    l += "-" + cctr;
                csv.append(l).append(i < legends.length - 1 ? "," : "\n");
                cctr ++;
            }
        }
        // A non-empty script array on the first pin switches to array mode, where each pin's array
        // is drawn as one whole stream instead of one point per step.
        if (!arrayInput && inpts[0].value() instanceof ScriptObjectMirror && ((ScriptObjectMirror) inpts[0].value()).size() > 0) {
            arrayMode = true;
            for (int i = 0; i < inpts.length; i ++) {
                // X values start at the left edge and step by clock.dt, so element j is drawn at
                // start + j*dt.
                double x = fixedXAxis ? lo.doubleValue(): clock.lo;
                EntryBuilder eb = EntryBuilder.createEntryBuilder(xpt);
                EntryBuilder eby = EntryBuilder.createEntryBuilder(xpt);
                ScriptObjectMirror arr = (ScriptObjectMirror) inpts[i].value();
                for (int j = 0; j < arr.size(); j++) {
                    Object val = defunc(arr, j);
                    eb.add(x);
                    eby.add((Number) val); // triggers a npe potentially
                    x += clock.dt;
                    // The separator depends on the pin index, not the element index, so the last
                    // pin's values each end a line.
                    csv.append(val).append(i < inpts.length - 1 ? "," : "\n");
                }
                panel.setStream(i, eb.build(), eby.build());
            }
            return;
        }
        EntryBuilder e = EntryBuilder.createEntryBuilder(xpt);
        // Row layout for array input: the scalar pins first, always comma-separated, then each
        // element of the last pin's array, with a newline after the last element.
        if (arrayInput && arrayDim >= 0) {
            try {
                for (int i = 0; i < inpts.length - 1; i++) {
                    Object val = defunc(inpts[i].value());
                    e.add((Number) val);
                    csv.append(val).append(i < inpts.length - 1 ? "," : "\n");
                }
                Object objVal = inpts[inpts.length - 1].value();
                ArrayInput ai = new ArrayInput(objVal);
                Iterator itr = ai.iterator(getParent().scope);
                int px = ai.getSize() - 1, x = 0;
                while (itr.hasNext()) {
                    Number p = (Number) itr.next();
                    e.add(p.doubleValue());
                    csv.append(p).append(x++ < px ? ",":"\n");
                }
            } catch (NullPointerException npe) {
                getErrorReporter().reportError
                    ("Attempted null entry to linechart "+getName(), "Runtime Error");
            } catch (NumberFormatException nfe) {
                getErrorReporter().reportError
                    ("Attempted non-numerical entry to linechart "+getName(), "Runtime Error");
            }
        } else {
            for (int i = 0; i < inpts.length; i++) {
                try {
                    Object val = defunc(inpts[i].value());
                    e.add((Number) val); // triggers a npe potentially
                    csv.append(val).append(i < inpts.length - 1 ? "," : "\n");
                } catch (NullPointerException npe) {
                    getErrorReporter().reportError
                        ("Attempted null entry to linechart "+getName(), "Runtime Error");
                } catch (NumberFormatException nfe) {
                    getErrorReporter().reportError
                        ("Attempted non-numerical entry to linechart "+getName(), "Runtime Error");
                }
            }
        }
        // The first point is plotted at the start x even if some values were reported as errors.
        panel.addToData(e.build());
        return;
    }

    /**
     * Plots one point into a chosen stream directly, bypassing the entries buffer.
     */
    public void addToData (int stream, double xpt, double ypt) {
        panel.addToData(stream, xpt, ypt);
    }

    @Override
    public void terminate(double tts, NSScope runscope /*not used*/) {
        dump();
    }

    @Override
    public void stop (double notused, NSScope runscope /*not used*/) {
        dump();
    }
    
    /**
     * Sends all buffered points to the panel and resets the plot counter, so it is called on
     * terminate, on stop and each time contplot fills a batch.
     */
    private void dump () {
        panel.addToData(entries);
        entries.clear();
        ctr = 0;
        return;
    }
    
    /**
     * Keeps every legend but the last and expands the last into nu numbered names: {t, v} with nu
     * = 3 gives {t, v-0, v-1, v-2}, a length of 2 + 3 - 1; legends must not be null.
     */
    private String[] retitle (int nu) {
        String[] _legends = new String[legends.length + nu - 1];
        for (int i = 0; i < legends.length - 1; i ++) _legends[i] = legends[i];
        String last = legends[legends.length - 1];
        for (int i = 0; i < nu; i ++) {
            _legends[legends.length - 1 + i] = String.format("%s-%d", last, i);
        }
        return _legends;
    }

    public int addStream (Color c, String n) {
        return panel.addStream (c, n);
    }

    public void removeStream (int id) {
        panel.removeStream (id);
    }

    public void shift () {
        panel.shift();
    }

    @Override
    public void strobe (double notused, NSScope runscope) throws ScriptException {
        if (isSilent() || inpts.length == 0) {
            return;
        }
        // Points of this step are placed at the clock's current time; array mode ignores it and
        // redraws from the left edge.
        Double xpt = clock.current;
        if (arrayMode) {
            // Array mode redraws only every plotInterval-th strobe: with 3, the first two strobes
            // return and the third redraws and resets ctr.
            if (++ctr < plotInterval) return;
            ctr = 0;
            for (int i = 0; i < inpts.length; i++) {
                EntryBuilder eb = EntryBuilder.createEntryBuilder(xpt);
                EntryBuilder eby = EntryBuilder.createEntryBuilder(xpt);
                ScriptObjectMirror arr = (ScriptObjectMirror) inpts[i].value();
                double x = fixedXAxis ? lo.doubleValue() : clock.lo;
                for (int j = 0; j < arr.size(); j++) {
                    Object val = defunc(arr, j);
                    eb.add(x);
                    eby.add((Number) val); // triggers a npe potentially
                    x += clock.dt;
                    csv.append(val).append(i < inpts.length - 1 ? "," : "\n");
                }
                panel.setStream(i, eb.build(), eby.build());

            }
            panel.buildTable();
            return;
        } 
        EntryBuilder e = EntryBuilder.createEntryBuilder(xpt);
        if (arrayInput && arrayDim >= 0) {
            for (int i = 0; i < inpts.length - 1; i++) {
                Object val = defunc(inpts[i].value());
                e.add((Number) val);
                csv.append(val).append(i < inpts.length - 1 ? "," : "\n");
            }
            Object objVal = inpts[inpts.length - 1].value();
            ArrayInput ai = new ArrayInput(objVal);
            // A change in the last pin's array size since the previous step resets the panel with
            // retitled legends for the new stream count.
            int pcnt = arrayDim; arrayDim = ai.getSize();
            if (arrayDim != pcnt) {
                String[] _legends = retitle (arrayDim);
                panel.reset(clo, chi, arrayDim, _legends);
            }
            Iterator itr = ai.iterator(runscope);
            int x = 0;
            while (itr.hasNext()) {
                Number p = (Number) itr.next();
                e.add(p);
                csv.append(p).append(x++ < arrayDim - 1 ? ",":"\n");
            }
        } else {
            for (int i = 0; i < inpts.length; i++) {
                Object val = defunc(inpts[i].value());
                e.add((Number) val); // triggers a npe potentially
                csv.append(val).append(i < inpts.length - 1 ? "," : "\n");
            }
        }
        // With contplot and plotInterval 1 each point is drawn at once; with a larger interval ctr
        // is checked before it is incremented, so with 3 the fourth strobe flushes four buffered
        // points.
        if (contplot) {
            if (plotInterval == 1) {
                panel.addToData(e.build());
            } else {
                if (ctr++ >= plotInterval) { // time to plot
                    entries.add(e.build());
                    dump();
                } else entries.add(e.build()); // schedule for plot
            }
        } else {
            // Without contplot points only accumulate, and appear when terminate or stop calls
            // dump.
            entries.add(e.build());
        }
    }

    /** return val==null to overwrite csv */
    @Override
    public String toCSV (File f) {
        super.toCSV(f);
        String ncsv;
        // Stored compare-mode runs are written side by side with the current run; otherwise only
        // the current run is written.
        if (csvs != null && csvs.size() > 0) {
            ncsv = stitch(csvs, csv.toString());
        } else {
            ncsv = csv.toString();
        }
        // Any IOException becomes the returned message; null means the file was written.
        try {
            PrintWriter p = new PrintWriter(new FileWriter(f));
            p.print(ncsv.toString());
            p.close();
        } catch (IOException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Joins the runs column-wise, line by line; the line count of the longest run decides how many
     * rows come out, and a shorter run leaves its missing lines empty.
     */
    private String stitch (List<String> prevs, String current) {
        StringBuffer rval = new StringBuffer();
        ArrayList<String[]> al = new ArrayList<>();
        for (String ps : prevs) {
            al.add(ps.split("\n"));
        }
        al.add(current.split("\n")); // last
        int rows = 0;
        // Rows come from the longest run: runs "a\n1\n2" and "b\n3" give "a,b", "1,3" and "2," as
        // lines.
        for (String[] a : al) rows = Math.max(rows, a.length);
        for (int i = 0; i < rows; i++) {
            for (int ix = 0; ix < al.size(); ix ++) {
                rval.append(i < al.get(ix).length ? al.get(ix)[i] : "").append(ix < al.size() - 1 ? "," : "\n");
            }
        }
        return rval.toString();
    }

    /** Return val must indicate error to overwrite dest; null to continue */
    @Override
    public String toIMG (File f) {
        super.toIMG(f);
        // Snapshots the panel, converts it to an AWT image and writes it as PNG.
        WritableImage wim = panel.snapshot();
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(wim, null), "png", f);
        } catch (IOException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Copies pins inpt0..inpt(n-1) once per capsule found by findWrapper, prefixing each pin's
     * path and legend with that capsule's name and numbering the new pins in sequence: pin "x"
     * over capsules p1 and p2 gives inpt0 "p1.x" and inpt1 "p2.x".
     */
    private Pair<Map<String, Object>, String[]> buildEntries (Capsule d, String[] names, Map<String, Object> pins) {
        Map<String, Object> cpins = new HashMap();
        ArrayList<String> lgs = new ArrayList<>();
        ArrayList nc = new ArrayList<>();
        d.findWrapper(wrapper, nc);
        int pidx = 0;
        for (Simulator n : (ArrayList<Simulator>) nc) {
            if (n instanceof Capsule) {
                // The prefix drops the first five characters of the qualified name.
                String pfx = n.qualifiedName().get().substring(5); // hack, not really pluggable
                for (int i = 0; i < pins.size(); i ++) {
                    Object std;
                    // Only pins whose value is a String are copied; others are dropped, and the
                    // loop reads only keys named inpt0 up to the map size minus one.
                    if ((std = pins.get("inpt" + i)) != null && std instanceof String) {
                        String stdx = (String) std;
                        stdx = pfx + "." + stdx;
                        cpins.put("inpt"+(pidx++), stdx);
                        if (names != null) lgs.add(pfx + "." + names[i]);
                    }
                }
            }
        }
        return new Pair<>(cpins, names == null ? null : lgs.toArray(new String[0]));
    }
}
