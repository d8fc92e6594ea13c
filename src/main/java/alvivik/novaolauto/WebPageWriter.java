/*
 * Builds, as one JavaScript text, the description of a simulation web page: a call
 * Alvivik.recordJSON({...}) holding header metadata, grouped model controls, a function that lays
 * out visual components with chained append/style/attr calls, an optional map from component names
 * to type strings, and a function returning component parameters, optionally followed by a
 * __external__ variable holding CSV file contents. The constructor captures the web settings and
 * the component lists, and generate then runs each section in a fixed order. Every section appends
 * to the single shared buffer output, and the components write their own fragments into that same
 * buffer through toWebJSON.
 */
package alvivik.novaolauto;

import MIRITO.Clock;

import common.CsvReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

import nova.model.components.IOComponent;
import nova.model.components.NMBarChart;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMParamSet;
import nova.model.components.NMPlugIn;
import nova.model.components.NMScatterChart;
import nova.model.components.NMSlider;
import nova.model.components.NMTable;
import nova.model.components.NMToggle;
import nova.project.NMClockParams;
import nova.project.NMProject;
import nova.project.WebParams;
import nova.runtime.schema.SchemaWriter;

public class WebPageWriter
{
    /**
     * Indent widths for the indent helper: level 1 is used for top-level properties of the
     * recorded object, level 2 for their contents, and level 3 is passed to toWebJSON as the inner
     * indent for nested component fields.
     */
    private static int indentLevel1 = 4;
    private static int indentLevel2 = 8;
    private static int indentLevel3 = 12;
    private static int indentLevel4 = 16;

    private String outputPrefix;

    private static String[] headerKeys;

    static
    {
        String[] __headerKeys = 
        { 
            "vizid", "width", "height", "margin", "autogen", "caption",

            "connect", "radius", "xLabel", "yLabel"
        };
    }

    private static String[] functionKeys;

    static
    {
        String[] __functionKeys =
        { 
            "vizid", "width", "height", "margin", "autogen", "caption",

            "valueFunc", "textFunc", "lo", "hi",

            "stream", "streams", "stroke", "strokes", "init"
        };
    }

    private static String[] boolKeys;

    static
    {
        String[] __boolKeys =
        { 
            "vizid", "width", "height", "autogen", "caption",
        };
    }

    private static String[] rangeKeys;

    static
    {
        String[] __rangeKeys =
        { 
            "start", "size"
        };
    }

    private int pending;

    protected NMProject project;

    private String webTitle;
    private String webAuthor;
    private Boolean webAccel;
    private Boolean showEndSlider;
    private Boolean showDtSlider;
    private Boolean showDelaySlider;
    private Double dtSliderMin;
    private Double dtSliderMax;
    private Double dtSliderStep;
    private Integer webInterval;
    protected ArrayList<NMParamSet.NMParam> params;
    protected ArrayList<NMSlider> sliders;
    protected ArrayList<NMToggle> toggles;
    protected ArrayList<NMGraph> graphs;
    protected ArrayList<NMTable> tables;
    protected ArrayList<NMPlugIn> plugIns;
    protected ArrayList<NMScatterChart> scatterCharts;
    protected ArrayList<NMBarChart> barCharts;
    protected ArrayList<NMHeadless> headlessList;
    /**
     * Shared by this class and by every component's toWebJSON call, so the sections appear in the
     * buffer in exactly the order they are called.
     */
    protected StringBuffer output = new StringBuffer();

    /**
     * Controls and visuals are grouped three to a row; both writeModControls and writeVisuals
     * count across all their component kinds with this value.
     */
    private int columnsPerRow = 3;
    /**
     * Optional free text; when it is null the header has no info property.
     */
    private String info;

    /**
     * The web settings are read from the project once, here, so later changes to them are not seen
     * by generate, while the clock parameters and the rendering mode are read again at generation
     * time. The lists are stored as given, not copied.
     */
    public WebPageWriter(NMProject project, ArrayList<NMSlider> sliders, ArrayList<NMToggle> toggles,
            ArrayList<NMGraph> graphs, ArrayList<NMTable> tables,
            ArrayList<NMBarChart> barCharts, ArrayList<NMScatterChart> scatterCharts,
            ArrayList<NMHeadless> headlessList, ArrayList<NMPlugIn> plugIns, 
            ArrayList<NMParamSet.NMParam> params, String info)
    {
        this.project = project;
        this.webTitle = project.getWebParams().getWebTitle();
        this.webAuthor = project.getWebParams().getWebAuthor();
        this.webAccel = project.getWebParams().isWebAccelMode();
        this.webInterval = project.getWebParams().getWebInterval();
        this.showEndSlider = project.getWebParams().isEndSlider();
        this.showDtSlider = project.getWebParams().isDtSlider();
        this.showDelaySlider = project.getWebParams().isDelaySlider();
        this.dtSliderMin = project.getWebParams().getDtSliderMin();
        this.dtSliderMax = project.getWebParams().getDtSliderMax();
        this.dtSliderStep = project.getWebParams().getDtSliderStep();
        this.sliders = sliders;
        this.toggles = toggles;
        this.graphs = graphs;
        this.tables = tables;
        this.barCharts = barCharts;
        this.scatterCharts = scatterCharts;
        this.headlessList = headlessList;
        this.params = params;
        this.plugIns = plugIns;
        this.info = info;
    }

    /**
     * The output buffer is never reset, so a second call appends a second full copy after the
     * first and returns both.
     */
    public final String generate()
    {
        writeHeader();
        writeModControls();
        writeVisuals();
        // With Auto rendering no plugins map is written, and the page receives only the visuals
        // and params sections.
        if (project.getWebParams().getWebRendering() != WebParams.WebRendering.Auto)
            writePlugins();
        writeParams();
        finalize();
        writeExternalFiles();
        return getOutput();
    }

    /**
     * Writes the opening of the recordJSON call and its scalar properties; the object stays open
     * for the later sections.
     */
    private void writeHeader()
    {
        NMClockParams clockParams = project.getClockParams();
        Double tmax = clockParams.getTop();
        // The upper bound is never below 1000, so a top of 250 gives max 1000.0 while a top of
        // 5000 gives 5000.0.
        Double max  = Math.max(1000.0, tmax);
        Clock.Method m  = clockParams.getMethod();
        Double lo   = clockParams.getBot().doubleValue();
        Double hi   = tmax;
        Double dt   = clockParams.getDelta();

        writeLine(0, "Alvivik.recordJSON({", new Object[]{});
        writeLine(indentLevel1, "title: \"%s\",", new Object[]{webTitle});
        // A missing author is written as an empty string, so the property is always present.
        writeLine(indentLevel1, "address: \"%s\",",
                new Object[]{webAuthor == null ? "" : webAuthor});
        // Date.toString uses the JVM's default time zone in its fixed text format.
        writeLine(indentLevel1, "date: \"%s\",", new Object[]{new Date().toString()});
        // The clock values go through %f with Locale.US via appendIndented. Discrete is written
        // as Euler, and any other method is written by its toString name.
        appendIndented(indentLevel1, "clock: {lo: %f, hi: %f, max: %f, dt: %f, method: \"%s\", step: 1},\n",
            new Object[]{
                lo, hi, max, 
                dt,
                (m.equals(Clock.Method.Euler) || m.equals(Clock.Method.Discrete)) ?  
                    "Euler" : m.toString()});
        // Boolean.toString yields true or false, which is written unquoted so the page reads a
        // real boolean.
        writeLine(indentLevel1, "accel: %s,",
            new Object[]{webAccel.toString()});
        writeLine(indentLevel1, "interval: %d,",
            new Object[]{webInterval});
        // Built by hand because the entries are optional; with end and delay on and dt off this
        // yields "simcontrols: {end: true, delay: true, },". The dt bounds are formatted with
        // Locale.US so the decimal separator is always a dot.
        StringBuffer b = new StringBuffer("simcontrols: {");
        if(showEndSlider) b.append("end: true, ");
        if(showDelaySlider) b.append("delay: true, ");
        if(showDtSlider) b.append(String.format(Locale.US, "dt:  {min: %f, max: %f, step: %f}", dtSliderMin, dtSliderMax, dtSliderStep));
        b.append("},");
        writeLine(indentLevel1, b.toString(), new Object[]{});

        if (info != null) 
        {   
            // Only double quotes are escaped here, so a backslash in info reaches the page
            // unchanged.
            String[] s = escapeQuotes(info).split("\n");
            // A one-line info becomes a single string literal; several lines become literals
            // joined with +, so "a\nb\nc" yields info: "a"+, "b"+, "c", with the newlines
            // themselves dropped.
            if(s.length == 1)
            {
                writeLine(indentLevel1, "info: \"%s\",", escapeQuotes(info));
            }
            else
            {
                writeLine(indentLevel1, "info: \"%s\"+", s[0]);
                // Continuation pieces use a fixed indent of 10, and only the last piece ends with
                // a comma instead of a plus.
                for(int i = 1; i < s.length; i++)
                    if(i < s.length -1)
                        writeLine(10, "\"%s\"+", s[i]);
                    else
                        writeLine(10, "\"%s\",", s[i]);
            }
                
        }
    }

    /**
     * Writes a nested array of control groups: sliders first, then toggles, then params, counted
     * as one sequence.
     */
    protected void writeModControls()
    {
        // With no controls of any kind the modcontrols property is left out entirely rather than
        // written empty.
        if(params.size() + sliders.size() + toggles.size() == 0)
        {
            return;
        }

        writeLine(indentLevel1, "modcontrols: [[", new Object[]{});
        int count = 0;

        for(NMSlider slider : sliders)
        {
            // A separator is written before every item whose position is a nonzero multiple of
            // three, so 2 sliders, 2 toggles and 1 param give [[s1,s2,t1],[t2,p1]] with no empty
            // leading group.
            if(count > 0 && count % columnsPerRow == 0)
            {
                writeLine(indentLevel1, "],[", new Object[]{});
            }

            count++;

            slider.toWebJSON(output, indentLevel2, indentLevel3);
        }

        for(NMToggle toggle : toggles)
        {
            if(count > 0 && count % columnsPerRow == 0)
            {
                writeLine(indentLevel1, "],[", new Object[]{});
            }

            count++;

            toggle.toWebJSON(output, indentLevel2, indentLevel3);
        }

        for(NMParamSet.NMParam param : params)
        {
            if(count > 0 && count % columnsPerRow == 0)
            {
                writeLine(indentLevel1, "],[", new Object[]{});
            }

            count++;

            param.toWebJSON(output, indentLevel2, indentLevel3);
        }

        writeLine(indentLevel1, "]],", new Object[]{});
    }

    /**
     * Emits a JavaScript function of (hook, project, index) that builds the layout at page load,
     * with plug-ins first, then graphs, bar charts, scatter charts, tables and headless
     * components.
     */
    protected void writeVisuals()
    {
        // This condition matches the one in writeParams, so visuals and params are either both
        // present or both absent.
        if(graphs.size() + tables.size() + barCharts.size() + scatterCharts.size() + headlessList.size()
                + plugIns.size() == 0)
        {
            return;
        }

        // hook, project and index are parameters of the emitted function, so element ids are
        // completed in the browser, not here.
        writeLine(indentLevel1, "visuals: function(hook, project, index){", new Object[]{});
        writeLine(indentLevel2, "var main = hook.append(\"div\").attr(\"class\", \"nova-flex-column\");", new Object[]{});

        int count = 0;

        for(NMPlugIn plugIn : plugIns)
        {
            // Positions 0, 3, 6 and so on start a new flex row by reassigning the JS variable row,
            // and the next two items append to that row.
            if(count++ % columnsPerRow == 0)
            {
                writeLine(indentLevel2, "var row = main.append(\"div\").attr('class', 'nova-flex-row');", new Object[]{});
            }
            String plotName = plugIn.getName();
            String className = plugIn.getClassName();
            writeLine(indentLevel2, "var row1 = row.append('div')", new Object[]{});
            writeLine(indentLevel2, ".style('vertical-align', 'top')", new Object[]{});
            writeLine(indentLevel2, ".style('text-align', 'center')", new Object[]{});
            writeLine(indentLevel2, ".style('display', 'table')", new Object[]{});
            writeLine(indentLevel2, ".style('padding', '15px')", new Object[]{});
            writeLine(indentLevel2, "row1.append(\"div\")", new Object[]{});
            // The id becomes name_project_index in the browser, for example plot_2_0 for a plug-in
            // named plot with project 2 and index 0.
            writeLine(indentLevel2, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", new Object[]{plotName});
            writeLine(indentLevel2, ".attr('class', '%s')", new Object[]{className});
        }

        // writeComponentRow returns the advanced count, so graphs, bar charts and scatter charts
        // continue the same row sequence as the plug-ins before them.
        for(NMGraph graph : graphs)
            count = writeComponentRow(graph, "linechart", count);

        for(NMBarChart bare : barCharts)
            count = writeComponentRow(bare, "barchart", count);

        for(NMScatterChart scatter : scatterCharts)
            count = writeComponentRow(scatter, "scatterchart", count);

        // Tables get a table-display wrapper and the fixed class table instead of a per-component
        // class name.
        for(NMTable table : tables)
        {
            if(count++ % columnsPerRow == 0)
            {
                writeLine(indentLevel2, "var row = main.append(\"div\").attr('class', 'nova-flex-row');", new Object[]{});
            }
            writeLine(indentLevel2, "row.append('div')", new Object[]{});
            writeLine(indentLevel2, ".style('vertical-align', 'top')", new Object[]{});
            writeLine(indentLevel2, ".style('display', 'table')", new Object[]{});
            writeLine(indentLevel2, ".style('padding', '15px')", new Object[]{});
            writeLine(indentLevel2, ".append(\"div\")", new Object[]{});
            writeLine(indentLevel2, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", new Object[]{table.getName()});
            writeLine(indentLevel2, ".attr('class', 'table')", new Object[]{});
        }

        // Headless components put their caption as a text element above the div that carries the
        // id and class.
        for(NMHeadless headless : headlessList)
        {
            if(count++ % columnsPerRow == 0)
            {
                writeLine(indentLevel2, "var row = main.append(\"div\").attr('class', 'nova-flex-row');", new Object[]{});
            }

            String plotName = headless.getCaption();
            String name = headless.getName();
            String className = headless.getClassName();
            writeLine(indentLevel2, "var row1 = row.append('div')", new Object[]{});
            writeLine(indentLevel2, ".style('vertical-align', 'top')", new Object[]{});
            writeLine(indentLevel2, ".style('text-align', 'center')", new Object[]{});
            writeLine(indentLevel2, ".style('display', 'table')", new Object[]{});
            writeLine(indentLevel2, ".style('padding', '15px')", new Object[]{});
            writeLine(indentLevel2, "row1.append(\"text\").text(\"%s\");", new Object[]{plotName});
            writeLine(indentLevel2, "row1.append(\"div\")", new Object[]{});
            writeLine(indentLevel2, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", new Object[]{name});
            writeLine(indentLevel2, ".attr('class', '%s')", new Object[]{className});
        }

        writeLine(indentLevel1, "},", new Object[]{});
    }

    /**
     * Writes one wrapped div for a chart whose class is the given cname and returns count plus
     * one; a new row is opened when the incoming count is a multiple of three.
     */
    private int writeComponentRow(IOComponent<?> ioc, String cname, int count)
    {
        if(count++ % columnsPerRow == 0)
        {
            writeLine(indentLevel2, "var row = main.append(\"div\").attr('class', 'nova-flex-row');", new Object[]{});
        }
        writeLine(indentLevel2, "row.append('div')", new Object[]{});
        writeLine(indentLevel2, ".style('vertical-align', 'top')", new Object[]{});
        writeLine(indentLevel2, ".style('padding', '15px')", new Object[]{});
        writeLine(indentLevel2, ".append(\"div\")", new Object[]{});
        writeLine(indentLevel2, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", new Object[]{ioc.getName()});
        writeLine(indentLevel2, ".attr('class', '%s')", new Object[]{cname});
        return count;
    }

    private int writeTableRow(NMTable table, int count)
    {
        if(count++ % columnsPerRow == 0)
        {
            writeLine(indentLevel2, "var row = main.append(\"div\").attr('class', 'nova-flex-row');", new Object[]{});
        }
        writeLine(indentLevel2, "row.append('div')", new Object[]{});
        writeLine(indentLevel2, ".style('vertical-align', 'top')", new Object[]{});
        writeLine(indentLevel2, ".style('display', 'table')", new Object[]{});
        writeLine(indentLevel2, ".style('padding', '15px')", new Object[]{});
        writeLine(indentLevel2, ".append(\"div\")", new Object[]{});
        writeLine(indentLevel2, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", new Object[]{table.getName()});
        writeLine(indentLevel2, ".attr('class', 'table')", new Object[]{});
        return count;
    }

    private int writeHeadlessRow(NMHeadless headless, int count)
    {
        if(count++ % columnsPerRow == 0)
        {
            writeLine(indentLevel2, "var row = main.append(\"div\").attr('class', 'nova-flex-row');", new Object[]{});
        }

        String plotName = headless.getCaption();
        String name = headless.getName();
        String className = headless.getClassName();
        writeLine(indentLevel2, "var row1 = row.append('div')", new Object[]{});
        writeLine(indentLevel2, ".style('vertical-align', 'top')", new Object[]{});
        writeLine(indentLevel2, ".style('text-align', 'center')", new Object[]{});
        writeLine(indentLevel2, ".style('display', 'table')", new Object[]{});
        writeLine(indentLevel2, ".style('padding', '15px')", new Object[]{});
        writeLine(indentLevel2, "row1.append(\"text\").text(\"%s\");", new Object[]{plotName});
        writeLine(indentLevel2, "row1.append(\"div\")", new Object[]{});
        writeLine(indentLevel2, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", new Object[]{name});
        writeLine(indentLevel2, ".attr('class', '%s')", new Object[]{className});
        return count;
    }

    private int writePlugInRow(NMPlugIn plugIn, int count)
    {
        if(count++ % columnsPerRow == 0)
        {
            writeLine(indentLevel2, "var row = main.append(\"div\").attr('class', 'nova-flex-row');", new Object[]{});
        }

        String plotName = plugIn.getName();
        String className = plugIn.getClassName();
        writeLine(indentLevel2, "var row1 = row.append('div')", new Object[]{});
        writeLine(indentLevel2, ".style('vertical-align', 'top')", new Object[]{});
        writeLine(indentLevel2, ".style('text-align', 'center')", new Object[]{});
        writeLine(indentLevel2, ".style('display', 'table')", new Object[]{});
        writeLine(indentLevel2, ".style('padding', '15px')", new Object[]{});
        writeLine(indentLevel2, "row1.append(\"div\")", new Object[]{});
            writeLine(indentLevel2, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", new Object[]{plotName});
            writeLine(indentLevel2, ".attr('class', '%s')", new Object[]{className});
        return count;
    }

    /**
     * Maps each component name to its type string, in an order different from the one used for
     * visuals.
     */
    private void writePlugins()
    {
        writeLine(indentLevel1, "plugins: {", new Object[]{});
        
        for(NMGraph g : graphs)
            writeLine(indentLevel2, "%s: \"%s\",", new Object[]{g.getName(), "linechart"});

        for(NMScatterChart s : scatterCharts)
            writeLine(indentLevel2, "%s: \"%s\",", new Object[]{s.getName(), "scatterchart"});

        for(NMBarChart b : barCharts)
            writeLine(indentLevel2, "%s: \"%s\",", new Object[]{b.getName(), "barchart"});

        for(NMTable t : tables)
        {
            writeLine(indentLevel2, "%s: \"%s\",", new Object[]{t.getName(), "table"});
        }

        for(NMHeadless h : headlessList)
                writeLine(indentLevel2, "%s: \"%s\",", new Object[]{h.getName(), "headless"});

        // A plug-in's type is its class's simple name without its first two characters, so a
        // simple name NMGauge would give Gauge.
        for(NMPlugIn p : plugIns)
                writeLine(indentLevel2, "%s: \"%s\",", new Object[]{p.getName(), 
                    p.getClass().getSimpleName().substring(2)});

        writeLine(indentLevel1, "},", new Object[]{});
    }

    /**
     * Emits a JavaScript function of (project, index) returning one object, whose entries come
     * entirely from each component's toWebJSON.
     */
    private void writeParams()
    {
        if(graphs.size() + tables.size() + headlessList.size() + barCharts.size() + 
                scatterCharts.size() + plugIns.size() == 0)
        {
            return;
        }

        writeLine(indentLevel1, "params: function(project, index){return {", new Object[]{});

        for(NMGraph g : graphs)
            g.toWebJSON(output, indentLevel2, indentLevel3);

        for(NMScatterChart s : scatterCharts)
            s.toWebJSON(output, indentLevel2, indentLevel3);

        for(NMBarChart b : barCharts)
            b.toWebJSON(output, indentLevel2, indentLevel3);

        for(NMTable t : tables)
            t.toWebJSON(output, indentLevel2, indentLevel3);

        for(NMHeadless h : headlessList)
            h.toWebJSON(output, indentLevel2, indentLevel3);

        for(NMPlugIn p : plugIns)
            p.toWebJSON(output, indentLevel2, indentLevel3);

        // The closing "}}" carries no comma because finalize's closing of the recorded object
        // follows directly.
        writeLine(indentLevel1, "}}", new Object[]{});
    }

    /**
     * Appends a separate __external__ statement that maps each CSV path to its rows as nested
     * arrays; it must come after finalize because it is not part of the recorded object.
     */
    private void writeExternalFiles()
    {
        Collection<String> csvFiles = project.getCSVFiles(); 

        // With no CSV files, nothing is written after the recordJSON call.
        if(csvFiles.isEmpty())
            return;

        // The leading newline separates this statement from the closing line written by finalize.
        writeLine(0, "\nvar __external__ = {", new Object[]{});

        for(String file : csvFiles)
        {
            try 
            {
                String[][] table = CsvReader.readTable(file);
                // A file read as null is skipped without a key, and no alert is shown for it.
                if(table == null)
                    continue;
                writeLine(indentLevel1, "\"%s\": [", new Object[]{file});

                for(int i = 0; i < table.length; i++)
                {
                    // Each row is written as one array ending in "],", so the file's array carries
                    // a trailing comma after its last row.
                    appendIndented(indentLevel2, "[");

                    for(int j = 0; j < table[i].length; j++)
                    {
                        String s = table[i][j];

                        try 
                        {
                            // Values that parse as doubles are written unquoted, exactly as read.
                            // Values that are already wrapped in double quotes keep that wrapping
                            // with their content escaped, and all other values are escaped and
                            // wrapped in quotes.
                            Double d = Double.parseDouble(s);
                            // Double.parseDouble also accepts text such as NaN, Infinity and 1e3,
                            // and these are written unquoted as they appear in the file.
                            output.append(s).append(j < table[i].length - 1 ? "," : "");
                        }
                        catch(NumberFormatException n) // must be a String
                        {
                            // A length above one is required so that a single lone quote character
                            // is not treated as an empty quoted value.
                            if(s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
                                output.append("\"").append(escapeJs(s.substring(1, s.length() - 1))).append("\"")
                                    .append(j < table[i].length - 1 ? "," : "");
                            else
                                output.append(String.format(Locale.US, "\"%s\"", escapeJs(s)))
                                    .append(j < table[i].length - 1 ? "," : "");
                        }
                        
                    }

                    output.append("],\n");
                }

                writeLine(indentLevel1, "],", new Object[]{});
            }
            catch(IOException e)
            {
                // Reading happens before anything is written for the file, so a failed file leaves
                // no partial entry; showAndWait blocks generation until the dialog is closed, and
                // then the next file is tried.
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Error");
                alert.setHeaderText("External File Error");
                alert.setContentText(e.getMessage() + "\n\nThis file will not be included.");
                Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
                stage.setAlwaysOnTop(true);
                alert.showAndWait();
            }
        }

        // Closes the __external__ object, which is only opened when at least one CSV file is
        // listed.
        output.append("};\n");
    }

    @Override
    public void finalize()
    {
        // Closes the object opened by "Alvivik.recordJSON({" in writeHeader. It has to run after
        // every section and before writeExternalFiles, because __external__ is a separate
        // statement that follows the call.
        output.append(String.format("});\n", new Object[]{}));
    }

    private static String indent(int level)
    {
        return SchemaWriter.indent(level);
    }

    /**
     * Escapes only double quotes, leaving backslashes and newlines as they are.
     */
    private static String escapeQuotes(String s)
    {
        return s.replace("\"","\\\"");
    }

    /**
     * Backslashes are replaced first so that the backslashes added by later replacements are not
     * doubled again; for example a"b becomes a\"b, and "</" becomes "<\/", so the data cannot
     * close an enclosing script tag.
     */
    private static String escapeJs(String s)
    {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("</", "<\\/");
    }

    /**
     * Adds no newline, and formats with Locale.US so that %f always uses a dot, for example 0.1
     * becomes 0.100000.
     */
    private void appendIndented(int level, String format, Object... args)
    {
        output.
            append(indent(level)).
            append(String.format(Locale.US, format, args));
    }

    /**
     * Appends a newline to the format and formats with the default locale. Text passed as an
     * argument is not interpreted as format syntax, but any % inside the format string itself is.
     */
    protected final void writeLine(int level, String format, Object... args)
    {
        output.
            append(indent(level)).
            append(String.format(format + "\n", args));
    }

    /**
     * Returns everything appended so far, including output from earlier calls to generate.
     */
    private String getOutput()
    {
        return output.toString();
    }
}
