package plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import MIRITO.Engine;
import MIRITO.comp.Plugin;
import MIRITO.comp.plugin.jfx.LinechartPanel1;
import MIRITO.util.external.ExtDataManager;
import MIRITO.util.external.InitializeGridManager;
import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMCellMatrix;
import nova.model.components.NMComponent;
import nova.model.components.NMDiscreteState;
import nova.model.components.NMEnum;
import nova.model.components.NMState;
import nova.runtime.NRTMain;
import nova.view.util.codemirror.CodeEditor;

/**
 * Plug-ins at work in a run: the model is drawn and set in the editor, the Run button builds it
 * into the run window, and the run window's Step button advances it.
 */
class PlugInRunTest extends AppTestBase {

    @Test
    void compDisplayShowsItsCompartmentAgainstItsBase() throws Exception {
        MainApp app = openMainWindow();
        NMComponent<?> stock = PlugInTestSupport.place(app, "State", 100, 100);
        NMComponent<?> base = PlugInTestSupport.place(app, "Term", 100, 250);
        fxRun(() -> {
            ((NMState) stock).setInitial("30");
            base.setCode("20");
        });
        NMComponent<?> display = PlugInTestSupport.place(app, "CompDisplay", 300, 150);
        Object pane = PlugInTestSupport.open(app, display);
        PlugInTestSupport.enter(pane, "baseField", base.getName());
        PlugInTestSupport.enter(pane, "compField", stock.getName());
        PlugInTestSupport.enter(pane, "captionField", "Pool");

        NRTMain rt = PlugInTestSupport.run(app);
        Object panel = PlugInTestSupport.field(rt.getCapsule().get(display.getName()), "panel");
        Rectangle baseBar = PlugInTestSupport.field(panel, "baseRect");
        Rectangle valueBar = PlugInTestSupport.field(panel, "newRect");
        // The bars are 110 high for lo..hi = 0..100.
        assertEquals(22.0, fx(baseBar::getHeight), 1e-9, "base bar");
        assertEquals(33.0, fx(valueBar::getHeight), 1e-9, "compartment bar");
        assertEquals("Pool", PlugInTestSupport.field(panel, "caption"));
        PlugInTestSupport.snapshot(rt.getScene(), "plugins-compdisplay-run");
    }

    @Test
    void graphInputsDrawnSeriesDrivesTheModel() throws Exception {
        MainApp app = openMainWindow();
        NMComponent<?> input = PlugInTestSupport.place(app, "GraphInput", 100, 100);
        NMComponent<?> twice = PlugInTestSupport.place(app, "Term", 300, 100);
        fxRun(() -> twice.setCode(input.getName() + " * 2"));

        NRTMain rt = PlugInTestSupport.run(app);
        Object panel = PlugInTestSupport.field(rt.getCapsule().get(input.getName()), "panel");
        List<Slider> series = PlugInTestSupport.field(panel, "sliders");
        // Five steps over the clock's 0..20: 0-4, 4-8, 8-12, 12-16, 16-20.
        fxRun(() -> {
            for (int i = 0; i < series.size(); i++) series.get(i).setValue(10 * (i + 1));
        });
        PlugInTestSupport.step(rt, 5);
        assertEquals(5.0, rt.getClock().current);
        assertEquals(40.0, PlugInTestSupport.value(rt, "this." + twice.getName()), "2 x the second step's 20");
        PlugInTestSupport.step(rt, 4);
        assertEquals(60.0, PlugInTestSupport.value(rt, "this." + twice.getName()), "2 x the third step's 30");
        PlugInTestSupport.snapshot(rt.getScene(), "plugins-graphinput-run");
    }

    @Test
    void graphInputWithOneLinearNodeFeedsThatNodesValue() throws Exception {
        MainApp app = openMainWindow();
        NMComponent<?> input = PlugInTestSupport.place(app, "GraphInput", 100, 100);
        Object pane = PlugInTestSupport.open(app, input);
        PlugInTestSupport.enter(pane, "sizeSpin", 1);
        PlugInTestSupport.enter(pane, "linearBut", null);
        NMComponent<?> twice = PlugInTestSupport.place(app, "Term", 300, 100);
        fxRun(() -> twice.setCode(input.getName() + " * 2"));

        NRTMain rt = PlugInTestSupport.run(app);
        List<Slider> nodes = PlugInTestSupport.field(PlugInTestSupport.field(rt.getCapsule().get(input.getName()), "panel"), "sliders");
        fxRun(() -> nodes.get(0).setValue(30));
        PlugInTestSupport.step(rt, 2);
        assertEquals(60.0, PlugInTestSupport.value(rt, "this." + twice.getName()), "2 x the node's 30 at time 2");
        // And at the clock's end, 20.
        PlugInTestSupport.step(rt, 18);
        assertEquals(60.0, PlugInTestSupport.value(rt, "this." + twice.getName()), "2 x the node's 30 at time 20");
    }

    @Test
    void externalAndGisLayerGiveTheGridValueAtAPoint(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        List<NMComponent<?>> layers = layers(app, grids(dir, "grid"));
        NMComponent<?> external = layers.get(0), gis = layers.get(1);
        Object pane = PlugInTestSupport.open(app, external);
        PlugInTestSupport.enter(pane, "widthField", 30);
        PlugInTestSupport.enter(pane, "heightField", 20);
        NMComponent<?> fromCsv = PlugInTestSupport.place(app, "Term", 300, 100);
        NMComponent<?> fromAsc = PlugInTestSupport.place(app, "Term", 300, 250);
        fxRun(() -> {
            fromCsv.setCode(external.getName() + ".getContent().apply({x: 25, y: 15})");
            fromAsc.setCode(gis.getName() + ".getContent().apply({x: 15, y: 5})");
        });

        NRTMain rt = PlugInTestSupport.run(app);
        // 30 x 20 over 3 x 2 cells: (25, 15) lies in row 1, column 2.
        assertEquals(6.0, PlugInTestSupport.value(rt, "this." + fromCsv.getName()), "External at (25, 15)");
        // Cells of 10: (15, 5) lies in row 0, column 1.
        assertEquals(8.0, PlugInTestSupport.value(rt, "this." + fromAsc.getName()), "GIS layer at (15, 5)");
    }

    @Test
    void initializedGridManagersGiveTheirGridsCellSizes(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        List<NMComponent<?>> layers = layers(app, grids(dir, "grid"));
        Object pane = PlugInTestSupport.open(app, layers.get(0));
        PlugInTestSupport.enter(pane, "widthField", 30);
        PlugInTestSupport.enter(pane, "heightField", 40);

        NRTMain rt = PlugInTestSupport.run(app);
        InitializeGridManager csv = PlugInTestSupport.field(rt.getCapsule().get(layers.get(0).getName()), "gridExtern");
        InitializeGridManager asc = PlugInTestSupport.field(rt.getCapsule().get(layers.get(1).getName()), "gis");
        // 30 x 40 over 3 x 2 cells gives cells 10 wide and 20 high; the ESRI grid's cellsize is 10.
        assertEquals(10.0, csv.getCellwidth(), "External's cell width");
        assertEquals(20.0, csv.getCellheight(), "External's cell height");
        assertEquals(10.0, asc.getCellsize(), "GIS layer's cell size");
        assertEquals(10.0, asc.getCellwidth(), "GIS layer's cell width");
        assertEquals(10.0, asc.getCellheight(), "GIS layer's cell height");
    }

    @Test
    void externalAndGisLayerWithAMissingFileAreBrokenAndGiveNodata(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        List<NMComponent<?>> layers = layers(app, dir.resolve("gone.csv"), dir.resolve("gone.asc"));
        NMComponent<?> external = layers.get(0), gis = layers.get(1);
        NMComponent<?> fromCsv = PlugInTestSupport.place(app, "Term", 300, 100);
        NMComponent<?> fromAsc = PlugInTestSupport.place(app, "Term", 300, 250);
        fxRun(() -> {
            fromCsv.setCode(external.getName() + ".getContent().apply({x: 25, y: 15})");
            fromAsc.setCode(gis.getName() + ".getContent().apply({x: 15, y: 5})");
        });

        NRTMain rt = PlugInTestSupport.run(app);
        PlugInTestSupport.step(rt, 2);
        assertEquals(2.0, rt.getClock().current, "the run goes on");
        for (NMComponent<?> layer : layers)
            assertTrue((Boolean) PlugInTestSupport.field(rt.getCapsule().get(layer.getName()), "broken"), layer.getName() + " is broken");
        assertEquals(ExtDataManager.NOVALUE, PlugInTestSupport.value(rt, "this." + fromCsv.getName()), "External's nodata");
        // The layer's nodata comes from its grid; with none read it stays 0.
        assertEquals(0.0, PlugInTestSupport.value(rt, "this." + fromAsc.getName()), "GIS layer's nodata");
    }

    /** Locations holding backslashes, as Windows paths do, reach the run as they were typed. */
    @Test
    void externalAndGisLayerReadALocationHoldingBackslashes(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        List<NMComponent<?>> layers = layers(app, grids(dir, "C:\\maps\\grid"));

        NRTMain rt = PlugInTestSupport.run(app);
        for (NMComponent<?> layer : layers)
            assertFalse((Boolean) PlugInTestSupport.field(rt.getCapsule().get(layer.getName()), "broken"), layer.getName() + " read its file");
    }

    /** A grid of 3 x 2 values written as name.csv and name.asc in dir; returns the two files. */
    private static Path[] grids(Path dir, String name) throws Exception {
        return new Path[] {Files.writeString(dir.resolve(name + ".csv"), "1,2,3\n4,5,6\n"),
                Files.writeString(dir.resolve(name + ".asc"), "ncols 3\nnrows 2\nxllcorner 0\nyllcorner 0\n"
                        + "cellsize 10\nNODATA_value -9999\n7 8 9\n10 11 12\n")};
    }

    /** An External on the first file and a GIS layer on the second, each located and initialized in its pane. */
    private static List<NMComponent<?>> layers(MainApp app, Path... files) throws Exception {
        NMComponent<?> external = PlugInTestSupport.place(app, "External", 100, 100);
        NMComponent<?> gis = PlugInTestSupport.place(app, "GISLayer", 100, 250);
        List<NMComponent<?>> layers = List.of(external, gis);
        for (int i = 0; i < 2; i++) {
            Object pane = PlugInTestSupport.open(app, layers.get(i));
            PlugInTestSupport.enter(pane, "locationField", files[i].toString());
            PlugInTestSupport.enter(pane, "initializeBut", null);
        }
        return layers;
    }

    /** A new External refreshes: its folder's vector files are read in name order, one per tick. */
    @Test
    void externalReadsAgentDataFilesInRefreshMode(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "1 2 3\n");
        Files.writeString(dir.resolve("b.txt"), "4, 5, 6\n");
        MainApp app = openMainWindow();
        NMComponent<?> external = PlugInTestSupport.place(app, "External", 100, 100);
        Object pane = PlugInTestSupport.open(app, external);
        PlugInTestSupport.enter(pane, "locationField", dir.toString());
        PlugInTestSupport.enter(pane, "agentBut", null);
        assertTrue(fx(((NMExternal) external)::isRefresh), "a new External refreshes");
        NMComponent<?> second = PlugInTestSupport.place(app, "Term", 300, 100);
        fxRun(() -> second.setCode(external.getName() + ".getContent().apply(1)"));

        NRTMain rt = PlugInTestSupport.run(app);
        List<Double> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (i > 0) PlugInTestSupport.step(rt, 1);
            seen.add(PlugInTestSupport.value(rt, "this." + second.getName()));
        }
        assertEquals(List.of(2.0, 5.0, 2.0), seen, "the second value of each file in turn");
    }

    @Test
    void statsGivesTheMeanAndDeviationOfItsInput() throws Exception {
        MainApp app = openMainWindow();
        String cells = cellMatrix(app);
        NMComponent<?> stats = PlugInTestSupport.place(app, "Stats", 300, 100);
        PlugInTestSupport.enter(PlugInTestSupport.open(app, stats), "inputField", cells);

        NRTMain rt = PlugInTestSupport.run(app);
        PlugInTestSupport.step(rt, 1);
        // The cells hold the whole numbers 1 2 1 / 1 2 1: mean 4/3, sample deviation sqrt(4/15).
        Plugin plugin = (Plugin) rt.getCapsule().get(stats.getName());
        assertEquals(4.0 / 3, out(plugin, "Mean"), 1e-12, "mean");
        assertEquals(Math.sqrt(4.0 / 15), out(plugin, "Std"), 1e-12, "deviation");
        assertEquals(4.0 / 3 + Math.sqrt(4.0 / 15), out(plugin, "M_Plus_S"), 1e-12, "mean + deviation");
    }

    @Test
    void tabulatorCountsTheStatesOfACellMatrix() throws Exception {
        MainApp app = openMainWindow();
        String cells = cellMatrix(app);
        NMComponent<?> tabulator = PlugInTestSupport.place(app, "Tabulator", 300, 250);
        Object pane = PlugInTestSupport.open(app, tabulator);
        PlugInTestSupport.enter(pane, "inputField", cells);
        // States 1 and 2: base 1, size 2, so the pins are Out_01 and Out_02.
        PlugInTestSupport.enter(pane, "baseSpin", 1);
        PlugInTestSupport.enter(pane, "sizeSpin", 2);
        assertEquals(List.of("Out_01", "Out_02"), fx(((NMTabulator) tabulator)::getOutPins), "the token's pins");

        NRTMain rt = PlugInTestSupport.run(app);
        PlugInTestSupport.step(rt, 1);
        Plugin plugin = (Plugin) rt.getCapsule().get(tabulator.getName());
        assertEquals(List.of(4.0, 2.0), List.of(out(plugin, "Out_01"), out(plugin, "Out_02")), "cells in states 1 and 2");
        PlugInTestSupport.snapshot(rt.getScene(), "plugins-tabulator-run");
    }

    /** A tabulator whose input names a term itself, not one of its pins, is built and run. */
    @Test
    void tabulatorOfATermRuns() throws Exception {
        MainApp app = openMainWindow();
        NMComponent<?> term = PlugInTestSupport.place(app, "Term", 100, 100);
        fxRun(() -> term.setCode("1"));
        NMComponent<?> tabulator = PlugInTestSupport.place(app, "Tabulator", 300, 100);
        PlugInTestSupport.enter(PlugInTestSupport.open(app, tabulator), "inputField", term.getName());

        NRTMain rt = PlugInTestSupport.run(app);
        PlugInTestSupport.step(rt, 1);
        assertEquals(1.0, rt.getClock().current);
    }

    /**
     * Counted as states 1 and 2 and shown as a line graph ("Use discrete group" untouched), then
     * given a value set, whose names become the legend that is saved with the project.
     */
    @Test
    void tabulatorPlotsItsCountsAsALineGraphAndKeepsAValueSetsLegend(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        String cells = cellMatrix(app);
        NMComponent<?> tabulator = PlugInTestSupport.place(app, "Tabulator", 300, 250);
        Object pane = PlugInTestSupport.open(app, tabulator);
        PlugInTestSupport.enter(pane, "inputField", cells);
        PlugInTestSupport.enter(pane, "baseSpin", 1);
        PlugInTestSupport.enter(pane, "sizeSpin", 2);
        PlugInTestSupport.enter(pane, "lineGraphBut", null);

        NRTMain rt = PlugInTestSupport.run(app);
        PlugInTestSupport.step(rt, 1);
        LinechartPanel1 graph = fx(() -> (LinechartPanel1) rt.getNRTCanvas().lookupAll("*").stream()
                .filter(LinechartPanel1.class::isInstance).findFirst().orElseThrow());
        XYChart.Series<Number, Number>[] series = PlugInTestSupport.field(graph, "seriesList");
        List<Double> plotted = fx(() -> {
            List<Double> last = new ArrayList<>();
            for (XYChart.Series<Number, Number> s : series) last.add(s.getData().get(s.getData().size() - 1).getYValue().doubleValue());
            return last;
        });
        assertEquals(List.of(4.0, 2.0), plotted, "the plotted counts of cells in states 1 and 2");
        PlugInTestSupport.snapshot(rt.getScene(), "plugins-tabulator-line");

        NMEnum level = new NMEnum("Level", "None Low High");
        fxRun(() -> app.getProject().getEnumList().getEnums().add(level));
        pane = PlugInTestSupport.open(app, tabulator);
        PlugInTestSupport.enter(pane, "discreteGroupBox", null);
        PlugInTestSupport.enter(pane, "discreteGroupField", "Level");
        assertEquals(pane, fx(() -> app.getPropertyPane().getCurrent()), "the pane stays open");
        File file = dir.resolve("tabulator.nva").toFile();
        assertTrue(fx(() -> app.saveProjectFile(file)), "saved");
        fxRun(() -> app.openProjectFile(file));
        settle();
        NMTabulator reopened = fx(() -> (NMTabulator) app.getCurrentCapsule().getComponents().stream()
                .filter(c -> c.getName().equals(tabulator.getName())).findFirst().orElseThrow());
        assertEquals("None Low High", fx(reopened::getGraphLegend), "the value set's legend after reopening");
    }

    /**
     * The palette's DiscreteState (the built-in one, which took over from the DiscreteState
     * plug-in) over a value set made in the project: it moves along its next expressions once a tick.
     */
    @Test
    void discreteStateStepsThroughItsStates() throws Exception {
        MainApp app = openMainWindow();
        NMEnum light = new NMEnum("Light", "Red Green Amber");
        fxRun(() -> app.getProject().getEnumList().getEnums().add(light));
        NMDiscreteState state = (NMDiscreteState) PlugInTestSupport.place(app, "DiscreteState", 100, 100);
        Object pane = PlugInTestSupport.open(app, state);
        TextField group = PlugInTestSupport.field(pane, "discreteStateField");
        fxRun(group::requestFocus);
        PlugInTestSupport.enter(pane, "discreteStateField", "Light");
        CodeEditor initial = PlugInTestSupport.field(pane, "initArea");
        TabPane nexts = PlugInTestSupport.field(pane, "nextPane");
        Map<String, String> next = Map.of("Red", "Green", "Green", "Amber", "Amber", "Red");
        fxRun(() -> {
            initial.setText("Red");
            for (Tab tab : nexts.getTabs()) ((CodeEditor) tab.getContent()).setText(next.get(tab.getText()));
        });
        assertEquals(List.of("Red", "Green", "Amber"), fx(state::getStateNames), "the pane took the value set's states");

        NRTMain rt = PlugInTestSupport.run(app);
        List<Object> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            if (i > 0) PlugInTestSupport.step(rt, 1);
            seen.add(Engine.eval("String(this." + state.getName() + ")", rt.getCapsule().scope));
        }
        assertEquals(List.of("Red", "Green", "Amber", "Red"), seen);
    }

    /**
     * Makes a cell capsule whose out-pin term is 1 in even and 2 in odd columns (whole numbers,
     * which Nashorn hands on as Integer), drops it on a 2 x 3 CellMatrix of the main capsule, and
     * gives back the matrix pin's name.
     */
    private static String cellMatrix(MainApp app) throws Exception {
        Button addCapsule = PlugInTestSupport.field(app.getCapsuleBuilder(), "addCapBut");
        fxRun(addCapsule::fire);
        settle();
        String cellType = fx(() -> app.getCurrentCapsule().getModelName());
        NMComponent<?> state = PlugInTestSupport.place(app, "Term", 100, 100);
        PlugInTestSupport.enter(PlugInTestSupport.open(app, state), "outpinBox", null);
        fxRun(() -> state.setCode("this.col % 2 == 0 ? 1 : 2"));
        fxRun(() -> app.switchCapsule(app.getMainCapsule()));
        settle();
        NMComponent<?> matrix = PlugInTestSupport.place(app, "CellMatrix", 100, 100);
        assertTrue(fx(() -> ((NMCellMatrix) matrix).processDrop(cellType)), "the cell capsule dropped on the matrix");
        Object pane = PlugInTestSupport.open(app, matrix);
        PlugInTestSupport.enter(pane, "rowSpin", 2);
        PlugInTestSupport.enter(pane, "colSpin", 3);
        return matrix.getName() + "." + state.getName();
    }

    /** The value on the plug-in's out pin. */
    private static double out(Plugin plugin, String pin) {
        Object value = plugin.get(pin);
        if (value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isFunction())
            value = ((ScriptObjectMirror) value).call(null);
        return ((Number) value).doubleValue();
    }
}
