/*
 * Collects input pin values into a table panel and a CSV text buffer as the simulation runs. build
 * reads the display properties and creates the panel, and reset clears the state, writes the CSV
 * header and adds a first row, so reset must run before any strobe. On each strobe, map-valued
 * inputs rebuild the whole table from their sorted keys. Any other input appends one row stamped
 * with the clock time, either sent at once or buffered in rows until dump flushes it. stop and
 * terminate flush the buffer, and toCSV writes the collected text to a file.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.TablePanel1;
import MIRITO.comp.util.Controller;
import MIRITO.util.ArrayInput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class PL_Table extends Plugin {

    public static final PType ptype = PType.DISPLAY;

    /**
     * Width given to a column with no width or a zero width, also used to size the panel when no
     * widths are set.
     */
    public final static Double DEFCOLWIDTH = 50.;
    public final static Double DEFWIDTH = 1000.;
    public final static Double DEFHEIGHT = 800.;

    private static final int DEFPLOTINTERVAL = 1;
    private static final int DEFPLOTFREQUENCY = 1;

    private InPin[] inpts;
    private Map<String, Object> pins;
    private TablePanel1 panel;
    private int plotInterval;
    private int arrayDim;
    private int plotFrequency;
    private boolean blockData = false;
    private boolean arrayInput;
    private boolean contplot;
    /**
     * Rows built but not yet handed to the panel; dump flushes them.
     */
    private ArrayList<TablePanel1.MyTableColumn> rows = new ArrayList<>();
    /**
     * freqCtr counts buffered rows toward plotFrequency, and intervalCtr counts skipped samples
     * toward plotInterval; dump zeroes both.
     */
    private int freqCtr = 0;
    private int intervalCtr = 0;

    /**
     * Created in reset (unless silent or pinless) and rebuilt on each block strobe.
     */
    private StringBuffer csv;
    private String[] columns;
    private Double[] colWidth = null;

    public PL_Table(String name, Map<String, Object> properties, Map<String, Object> pins) throws ScriptException {
        super(name, "Table", properties);
        this.pins = pins;
        this.properties = properties;
    }

    @Override
    protected void build(Simulator sim) throws ScriptException {
        super.build(sim);
        Controller ctlr = sim.getController();
        inpts = pinSetup(pins);

        plotInterval = ((Number) getProp("plotInterval", DEFPLOTINTERVAL)).intValue();
        plotFrequency = ((Number) getProp("plotFrequency", DEFPLOTFREQUENCY)).intValue();
        contplot = getProp("contplot", true);

        Object prop = properties.get("columns");
        // Without a columns property the table gets two headers, a time column and one data
        // column.
        columns = prop == null ? new String[]{"Time", "data"} : ((ScriptObjectMirror) prop).to(String[].class); // column headers
        Double w;
        if ((prop = getProp("columnWidths", null)) != null) {
            colWidth = ((ScriptObjectMirror) prop).to(Double[].class);
            // Zero entries count as the default width, so widths [0, 80, 120] sum to 50 + 80 + 120
            // = 250.
            w = Arrays.asList(colWidth).stream().collect(Collectors.summingDouble(v -> v == 0. ? DEFCOLWIDTH : v));
        } else w = DEFCOLWIDTH * columns.length;
        // 29 pixels are added to the column total, so the example above gives a panel 279 wide.
        Double width = w + 10.0 + 19.0;
        Double height = ((Number) getProp("height", DEFHEIGHT)).doubleValue();
        arrayInput = (boolean) getProp("arrayInput", false);
        arrayDim = (int) getProp("arrayDim", 0);
        boolean si = (boolean) getProp("sortInitial", false);
        boolean sc = (boolean) getProp("sortIndex", false);
        String caption = getProp("caption", "");

        boolean pinned = (boolean) getProp("pinned", false);
        // A pinned table prefixes its caption with the simulator name.
        if (pinned) caption = sim.getName() + "." + caption;
             
        panel = new TablePanel1(qualifiedName(), width.intValue(), height.intValue(), columns, colWidth, si, sc, caption, seqNo, levNo);
        panel.initFX();
        // The panel is added to the canvas only when the simulator has a controller.
        if (ctlr != null) ctlr.addToCanvas(panel);
    }

 
    @Override
    public void terminate(double currentTime, NSScope scope) {
        dump();
    }

    @Override
    public void stop(double currentTime, NSScope scope) { 
        dump();
    }
    
    /**
     * Hands every buffered row to the panel at once, then empties the buffer and restarts both
     * counters.
     */
    private void dump() {
        panel.addToData(rows);    
        rows.clear();
        freqCtr = 0;
        intervalCtr = 0;
    }

    @Override
    public void reset(@SuppressWarnings("exports") Clock clock) throws ScriptException {
        super.reset(clock);
        rows.clear(); // rows buffered for the panel but not yet shown belong to the previous reset
        for (InPin pin: inpts) pin.reset(clock);
        if (arrayInput) {
          // The size of the last pin's array sets arrayDim, and a positive size is passed on to
          // the panel reset.
          arrayDim = new ArrayInput(inpts[inpts.length-1].value()).getSize();
          if (arrayDim > 0) panel.reset(arrayDim); else panel.reset();
        } else panel.reset();
        // A silent or pinless table gets no CSV buffer and no initial row.
        if (isSilent()) return;
        if (inpts.length == 0) return;
        csv = new StringBuffer();
        // Header line, e.g. {"Time","data"} gives "Time,data\n".
        for (int i=0; i<columns.length; i++)  csv.append(columns[i]).append(i<columns.length-1 ? "," : "\n");
        // The value type of the first pin at reset decides block mode, which strobe then uses for
        // the rest of the run.
        if (inpts[0].value() instanceof HashMap) {
            blockData = true;
            addBlockToTable();
        } else addToTable(getParent().scope);
    }

    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    public void addBlockToTable() throws ScriptException {
        if (isSilent() || inpts.length == 0) return;
        @SuppressWarnings("rawtypes")
        HashMap[] map = new HashMap[inpts.length];
        for (int i=0; i<inpts.length; i++) map[i] = (HashMap) inpts[i].value();
        // Keys come from the first map only and are sorted ascending; every other map is read with
        // the same key, and the CSV line holds only the pin values, not the key.
        Double [] keys = (Double[]) map[0].keySet().toArray(new Double[0]);
        Arrays.sort(keys);
        // A null or non-numeric value is reported once and ends the loop, keeping the rows already
        // added.
        try {
            for (Double key: keys) {
                TablePanel1.TableRowBuilder row = panel.createTableRow();
                row.add(key);
                for (int i=0; i<map.length; i++) {
                    double d = ((Number) defunc(map[i].get(key))).doubleValue();
                    row.add(d);
                    csv.append(d).append(i<map.length-1 ? "," : "\n");
                }
                panel.addToData(row.build());
            }
        } catch (NullPointerException exc) {
            getErrorReporter().reportError("Attempted null entry to table "+getName(), "Runtime Error");
        }
        catch (NumberFormatException exc){ getErrorReporter().reportError("Attempted non-numerical entry to table "+getName(), "Runtime Error");}     
    }

    public void addToTable(NSScope scope) throws ScriptException {
        if (isSilent() || inpts.length == 0) return;
        // Samples after the clock's upper bound are dropped.
        if (clock.current > clock.getHi()) return; // disallow anything after simulated clock expired
        // The sample at the lower bound is always kept; after it, plotInterval 3 skips two strobes
        // and keeps the third, since intervalCtr reaches 1, 2, then 3.
        if (clock.current > clock.getLo() && ++intervalCtr < plotInterval) return; // skip samples until the plot interval is reached
        intervalCtr = 0; // reset
        TablePanel1.TableRowBuilder row = panel.createTableRow();
        row.add(clock.current);
        csv.append(clock.current).append(",");
        // A Double[] on the first pin fills the row from its elements; with three headers and one
        // element, zeros are added for indexes 1 and 2.
        if (inpts[0].value() instanceof Double[]) {
            Double[] vals = (Double[]) inpts[0].value();
            for (int i=0; i < vals.length; i++) {
                row.add(vals[i]);
                csv.append(vals[i]).append(i<vals.length-1 || vals.length<columns.length ? "," : "\n");
            }
            if (vals.length < columns.length) // pad with zeros
                for (int i=vals.length; i<columns.length; i++) {
                    row.add(0.);
                    csv.append("0.0").append(i<columns.length-1 ? "," : "\n");
                }
            } else
            if (arrayInput && arrayDim >= 0) {
            try {
                for (int i=0; i<inpts.length-1; i++) {
                    double d = ((Number) defunc(inpts[i].value())).doubleValue();
                    row.add(d);
                    csv.append(d).append(i<inpts.length-1 ? "," : "\n");
                }
                ArrayInput arr = new ArrayInput(inpts[inpts.length-1].value());
                int upd = arrayDim;
                // The array size may change between strobes, so it is re-read each time.
                arrayDim = arr.getSize();
                if (arrayDim != upd) panel.reset(arrayDim); // columns will have changed
                int i = 0;
                for (Iterator<? extends Number> iter = arr.iterator(scope); iter.hasNext();) {
                    Number val = iter.next();
                    row.add(val.doubleValue());
                    csv.append(val).append(i++<arrayDim-1 ? "," : "\n");
                }
            } catch (NullPointerException exc) {
                getErrorReporter().reportError("Attempted null entry to table "+getName(), "Runtime Error");
            } catch (NumberFormatException exc) {
                 getErrorReporter().reportError("Attempted non-numerical entry to table "+getName(), "Runtime Error");
            }        
        } else 
            for (int i=0; i<inpts.length; i++) {
                try {
                    double d = ((Number) defunc(inpts[i].value())).doubleValue();
                    row.add(d);
                    csv.append(d).append(i<inpts.length-1 ? "," : "\n");
                } catch (NullPointerException exc) {
                    getErrorReporter().reportError("Attempted null entry to table "+getName(), "Runtime Error");
                }
                catch (NumberFormatException exc) {
                     getErrorReporter().reportError("Attempted non-numerical entry to table "+getName(), "Runtime Error");
                }
            }
        // With plotFrequency 3, freqCtr goes 0 to 4 over five calls, and the fifth call flushes
        // five rows together; with contplot off, rows wait for stop or terminate.
        if (contplot) {
            if (plotFrequency == 1) panel.addToData(row.build()); 
            else if (freqCtr++ > plotFrequency) { rows.add(row.build()); dump(); freqCtr = 0; }
            else rows.add(row.build());
        } else rows.add(row.build());
    }

    /** <p> Publishes the current input values to the table panel. Block data replace the table contents
     *  on each strobe.
     */ 
    @Override
    public void strobe(double startTime, NSScope scope) throws ScriptException {
        if (isSilent()) return;
        if (blockData) {
            // Block mode clears the panel and restarts the CSV text, so both hold only the latest
            // block.
            panel.reset();
            csv = new StringBuffer();
            for (int i=0; i<columns.length; i++)  csv.append(columns[i]).append(i<columns.length-1 ? "," : "\n");
            addBlockToTable();
        } else addToTable(scope);    
    }

    @Override
    public String toCSV(File directory) {
        super.toCSV(directory);
        try {
            // The argument is opened as the output file itself; null is returned on success and
            // the exception message on failure.
            PrintWriter pout = new PrintWriter(new FileWriter(directory));
            pout.print(csv.toString());
            pout.close();
        } catch (IOException e) {
            return e.getMessage();
        }
        return null;
    }

}
