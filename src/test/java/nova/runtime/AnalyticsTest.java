package nova.runtime;

import static nova.runtime.RuntimeTestSupport.DECAY;
import static nova.runtime.RuntimeTestSupport.await;
import static nova.runtime.RuntimeTestSupport.awaitQuit;
import static nova.runtime.RuntimeTestSupport.awaitSearch;
import static nova.runtime.RuntimeTestSupport.click;
import static nova.runtime.RuntimeTestSupport.decay;
import static nova.runtime.RuntimeTestSupport.field;
import static nova.runtime.RuntimeTestSupport.item;
import static nova.runtime.RuntimeTestSupport.later;
import static nova.runtime.RuntimeTestSupport.launch;
import static nova.runtime.RuntimeTestSupport.model;
import static nova.runtime.RuntimeTestSupport.press;
import static nova.runtime.RuntimeTestSupport.run;
import static nova.runtime.RuntimeTestSupport.snapshot;
import static nova.runtime.RuntimeTestSupport.titled;
import static nova.runtime.RuntimeTestSupport.value;
import static nova.runtime.RuntimeTestSupport.window;
import static nova.runtime.RuntimeTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.analytics.NMCurveFit;
import nova.model.analytics.NMOptimize;
import nova.runtime.view.NRTAnalytics;

/**
 * The runtime's analytics on the decay model, each saved with the model and opened from its
 * launcher: batch runs, a parameter sweep, the optimizer and the curve fitter; and the display
 * output saved to files.
 */
class AnalyticsTest extends AppTestBase {

    /** The k that leaves S at 10 after one run: 100 * (1 - k/2)^40 = 10. */
    private static final double K_FOR_10 = 2 * (1 - Math.pow(0.1, 1.0 / 40));

    private MainApp app;
    private File dir;

    @AfterEach
    void close() throws Exception {
        RuntimeTestSupport.closeAll(app);
    }

    private NRTMain open(String analytics) throws Exception {
        return open(DECAY, analytics);
    }

    private NRTMain open(String xml, String analytics) throws Exception {
        app = openMainWindow();
        dir = RuntimeTestSupport.folder("analytics");
        return launch(app, model(dir, xml, analytics.replace("%DIR%", dir.getPath())));
    }

    /** Opens the launcher's analytic (in the runtime's titled pane of that fx:id) by a click on it. */
    private Stage openAnalytic(NRTMain rt, String pane, String name) throws Exception {
        return openAnalytic(rt, pane, name, name + " - ");
    }

    private Stage openAnalytic(NRTMain rt, String pane, String name, String title) throws Exception {
        @SuppressWarnings("unchecked")
        ListView<Object> list = fx(() -> (ListView<Object>) ((Node) field(rt.getController(), pane)).lookup("#analyticView"));
        fxRun(() -> {
            for (Object analytic : list.getItems())
                if (name.equals(String.valueOf(((nova.model.analytics.NMAnalytic) analytic).nameProperty().get())))
                    list.getSelectionModel().select(analytic);
        });
        click(list, 1);
        return (Stage) window(w -> w instanceof Stage && ((Stage) w).getTitle() != null
                && ((Stage) w).getTitle().startsWith(title));
    }

    /**
     * Clicks the analytic window's Run and waits until its runs are done: the click disables Run,
     * the end of the last run enables it again.
     */
    private static void runAnalytic(NRTAnalytics view) throws Exception {
        Button runBut = field(view, "runBut");
        assertTrue(fx(() -> {
            RuntimeTestSupport.mouseClick(runBut, 1);
            return runBut.isDisabled();
        }), "the analytic's runs started");
        until("the analytic's runs done", () -> !runBut.isDisabled());
        settle();
    }

    /** The last value of each of the view's series, by name. */
    private static Map<String, Double> finals(Map<String, XYChart.Series<Number, Number>> byKey) throws Exception {
        return fx(() -> {
            Map<String, Double> out = new TreeMap<>();
            for (Map.Entry<String, XYChart.Series<Number, Number>> e : byKey.entrySet()) {
                List<XYChart.Data<Number, Number>> d = e.getValue().getData();
                out.put(e.getKey(), d.isEmpty() ? Double.NaN : d.get(d.size() - 1).getYValue().doubleValue());
            }
            return out;
        });
    }

    /** Picks the batch mode in the batch's configuration dialog and closes it. */
    private static void configure(NRTAnalytics batch, String modeButton) throws Exception {
        MenuItem configure = item(batch, "Batch Run...");
        CompletableFuture<Void> done = later(configure::fire);
        Window dialog = window(titled("Configure Batch Run"));
        RadioButton mode = RuntimeTestSupport.node(dialog, modeButton);
        fxRun(mode::fire);
        fxRun(() -> {
            dialog.fireEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSE_REQUEST));
            dialog.hide();
        });
        await(done);
    }

    /**
     * A batch run of k from 0.1 to 0.3 in 3 runs plots each run (normal), their mean, the mean
     * and a standard deviation either side, or writes the runs to a CSV file; the runtime's own
     * run is as before.
     */
    @Test
    void batchRunPlotsRunsMeanStdAndWritesCsv() throws Exception {
        NRTMain rt = open("""
                <BatchRun file="%DIR%/batch.csv" finval="0.3" initval="0.1" mode="NORMAL" name="batch" parameter="k"
                          plotInterval="1" runs="3" seriestype="ARITHMETIC"><variables>S</variables></BatchRun>""");
        NRTAnalytics batch = (NRTAnalytics) openAnalytic(rt, "batchPane", "batch");
        Map<String, XYChart.Series<Number, Number>> series = field(batch, "seriesByKey");
        double[] runs = {decay(0.1), decay(0.2), decay(0.3)};
        double mean = (runs[0] + runs[1] + runs[2]) / 3;
        double std = Math.sqrt(((runs[0] - mean) * (runs[0] - mean) + (runs[1] - mean) * (runs[1] - mean)
                + (runs[2] - mean) * (runs[2] - mean)) / 3);

        List<String> offFx = offFx(field(field(batch, "chart"), "chart"));
        runAnalytic(batch);
        Map<String, Double> last = finals(series);
        assertEquals(3, last.size(), last.toString());
        assertEquals(runs[0], last.get("S(k=0.100000)"), 1e-9);
        assertEquals(runs[1], last.get("S(k=0.200000)"), 1e-9);
        assertEquals(runs[2], last.get("S(k=0.300000)"), 1e-9);
        snapshot(batch, "runtime-batch");

        configure(batch, "meanBut");
        runAnalytic(batch);
        last = finals(series);
        assertEquals(List.of("S(Mean)"), List.copyOf(last.keySet()));
        assertEquals(mean, last.get("S(Mean)"), 1e-9);

        configure(batch, "stdBut");
        runAnalytic(batch);
        last = finals(series);
        assertEquals(mean, last.get("S(Mean)"), 1e-9);
        assertEquals(mean + std, last.get("S(Mean+Std)"), 1e-9);
        assertEquals(mean - std, last.get("S(Mean-Std)"), 1e-9);
        assertEquals(List.of(), offFx, "points drawn off the FX thread");

        configure(batch, "CSVBut");
        runAnalytic(batch);
        List<String> csv = Files.readAllLines(new File(dir, "batch.csv").toPath());
        assertEquals("Time,S(k=0.100000),S(k=0.200000),S(k=0.300000)", csv.get(0).trim());
        assertEquals(42, csv.size());
        String[] end = csv.get(41).split(",");
        assertEquals(20, Double.parseDouble(end[0]), 1e-9);
        for (int i = 0; i < 3; i++)
            assertEquals(runs[i], Double.parseDouble(end[i + 1]), 1e-5);

        run(rt);
        assertEquals(decay(0.2), value(rt, "S"), 1e-9);
    }

    /** The threads other than the FX thread that change the points of the chart's series, where the chart can't take them. */
    private static List<String> offFx(XYChart<Number, Number> chart) throws Exception {
        List<String> offFx = new CopyOnWriteArrayList<>();
        fxRun(() -> chart.getData().addListener((ListChangeListener<XYChart.Series<Number, Number>>) c -> {
            while (c.next())
                for (XYChart.Series<Number, Number> s : c.getAddedSubList())
                    s.getData().addListener((ListChangeListener<XYChart.Data<Number, Number>>) d -> {
                        if (!Platform.isFxApplicationThread()) offFx.add(Thread.currentThread().getName());
                    });
        }));
        return offFx;
    }

    /**
     * A sweep of k from 0.1 to 0.3 in 3 runs plots the final S of each run against k; the
     * runtime's own run is as before.
     */
    @Test
    void parameterSweepPlotsTheFinalValueOfEachRun() throws Exception {
        NRTMain rt = open("""
                <ParamSweep finval="0.3" initval="0.1" name="sweep" parameter="k" runs="3" seriestype="ARITHMETIC" xAxis="k">
                    <variable plottype="FINAL" var="S"/></ParamSweep>""");
        NRTAnalytics sweep = (NRTAnalytics) openAnalytic(rt, "sweepPane", "sweep");
        runAnalytic(sweep);
        XYChart.Series<Number, Number>[] series = field(sweep, "seriesLists");
        assertEquals(1, series.length);
        List<XYChart.Data<Number, Number>> points = new ArrayList<>(fx(series[0]::getData));
        assertEquals(3, points.size(), points.toString());
        for (XYChart.Data<Number, Number> p : points)
            assertEquals(decay(p.getXValue().doubleValue()), p.getYValue().doubleValue(), 1e-9, "at k " + p.getXValue());
        assertEquals(0.1, points.get(0).getXValue().doubleValue(), 1e-9);
        assertEquals(0.3, points.get(2).getXValue().doubleValue(), 1e-9);
        snapshot(sweep, "runtime-sweep");

        run(rt);
        assertEquals(decay(0.2), value(rt, "S"), 1e-9);
    }

    /**
     * A sweep's statistics of several variables: the initial k, and the means of S and of T over
     * the 41 samples of each run.
     */
    @Test
    void parameterSweepPlotsTheInitialValueAndMeansOfEachRun() throws Exception {
        NRTMain rt = open("""
                <ParamSweep finval="0.3" initval="0.1" name="stats" parameter="k" runs="3" seriestype="ARITHMETIC" xAxis="k">
                    <variable plottype="INITIAL" var="k"/><variable plottype="MEAN" var="S"/><variable plottype="MEAN" var="T"/></ParamSweep>""");
        NRTAnalytics sweep = (NRTAnalytics) openAnalytic(rt, "sweepPane", "stats");
        runAnalytic(sweep);
        XYChart.Series<Number, Number>[] series = field(sweep, "seriesLists");
        for (int p = 0; p < 3; p++) {
            XYChart.Data<Number, Number>[] at = new XYChart.Data[3];
            for (int v = 0; v < 3; v++) at[v] = fx(series[v]::getData).get(p);
            double k = at[0].getXValue().doubleValue(), mean = 0;
            for (int i = 0; i <= 40; i++) mean += 100 * Math.pow(1 - k / 2, i) / 41;
            assertEquals(k, at[0].getYValue().doubleValue(), 1e-9, "initial k at k " + k);
            assertEquals(mean, at[1].getYValue().doubleValue(), 1e-9, "mean S at k " + k);
            assertEquals(mean / 2, at[2].getYValue().doubleValue(), 1e-9, "mean T at k " + k);
        }
    }

    /** The optimizer "opt" over k in [0, 1] for the objective, its search run to the end. */
    private Stage search(String objective) throws Exception {
        NRTMain rt = open("""
                <Optimizer expr="%s" name="opt" tolerance="1.0E-10">
                    <param guess1="0.05" guess2="0.3" maxval="1.0" minval="0.0" name="k" value="0.2"/></Optimizer>""".formatted(objective));
        Stage opt = openAnalytic(rt, "optPane", "opt", "Optimizer");
        fxRun(((Button) RuntimeTestSupport.node(opt, "runBut"))::fire);
        awaitSearch(opt);
        return opt;
    }

    /** A search whose objective fails at every point still ends, and the optimizer can run again. */
    @Test
    void optimizerWhoseObjectiveFailsEnds() throws Exception {
        Stage opt = search("(nothing-10)*(nothing-10)");
        Button runBut = RuntimeTestSupport.node(opt, "runBut");
        assertTrue(fx(() -> !runBut.isDisabled()), "Run is enabled again");
    }

    /** Nelder-Mead finds the k where (S-10)^2 is least; Accept puts it into the parameters. */
    @Test
    void optimizerFindsTheKnownMinimum() throws Exception {
        Stage opt = search("(S-10)*(S-10)");
        NRTMain rt = app.getRuntime();
        NMOptimize model = field(opt, "model");
        assertEquals(K_FOR_10, model.getParams().get(0).getValue(), 1e-5);
        snapshot(opt, "runtime-optimize");

        Button accept = RuntimeTestSupport.node(opt, "acceptBut");
        fxRun(accept::fire);
        assertEquals(K_FOR_10, Double.parseDouble(fx(() -> app.getProject().getCurrentParams().getParams().get(0).getValue())), 1e-5);
        run(rt);
        assertEquals(10, value(rt, "S"), 1e-3);
    }

    /** The optimizer and the curve fitter take whole-number guesses (0 and 1), which the script gives as integers. */
    @Test
    void wholeNumberGuessesAreTaken() throws Exception {
        StringBuilder data = new StringBuilder();
        for (int t = 0; t <= 20; t++)
            data.append(t).append(',').append(100 * Math.pow(1 - 0.075, 2 * t)).append('\n');
        NRTMain rt = open("""
                <Optimizer expr="(S-10)*(S-10)" name="opt" tolerance="1.0E-10">
                    <param guess1="0" guess2="1" maxval="1.0" minval="0.0" name="k" value="0.2"/></Optimizer>
                <CurveFit method="LSE" name="fit" offset="0" selectedDataset="%DIR%/fit.csv" tolerance="1.0E-10" variable="S">
                    <dataset>%DIR%/fit.csv</dataset>
                    <param guess1="0" guess2="1" maxval="1.0" minval="0.0" name="k" value="0.2"/></CurveFit>""");
        write(new File(dir, "fit.csv"), data.toString());
        Stage opt = openAnalytic(rt, "optPane", "opt", "Optimizer");
        fxRun(((Button) RuntimeTestSupport.node(opt, "runBut"))::fire);
        awaitSearch(opt);
        assertEquals(K_FOR_10, ((NMOptimize) field(opt, "model")).getParams().get(0).getValue(), 1e-5);

        Stage fit = openAnalytic(rt, "curvePane", "fit", "Curve Fitter");
        fxRun(((Button) RuntimeTestSupport.node(fit, "runBut"))::fire);
        awaitSearch(fit);
        assertEquals(0.15, ((NMCurveFit) field(fit, "model")).getParams().get(0).getValue(), 1e-5);
    }

    /**
     * On data made by the model with k = 0.15, least squares and maximum likelihood both find
     * k = 0.15.
     */
    @Test
    void curveFitRecoversTheParameterOfTheData() throws Exception {
        StringBuilder data = new StringBuilder();
        for (int t = 0; t <= 20; t++)
            data.append(t).append(',').append(100 * Math.pow(1 - 0.075, 2 * t)).append('\n');
        NRTMain rt = open("""
                <CurveFit method="LSE" name="fit" offset="0" selectedDataset="%DIR%/fit.csv" tolerance="1.0E-10" variable="S">
                    <dataset>%DIR%/fit.csv</dataset>
                    <param guess1="0.05" guess2="0.3" maxval="1.0" minval="0.0" name="k" value="0.2"/></CurveFit>""");
        write(new File(dir, "fit.csv"), data.toString());
        Stage fit = openAnalytic(rt, "curvePane", "fit", "Curve Fitter");
        NMCurveFit model = field(fit, "model");
        Button runBut = RuntimeTestSupport.node(fit, "runBut");
        // The search runs the model from its own thread; the run window's time field changes on the FX thread only.
        Set<String> offFx = new CopyOnWriteArraySet<>();
        TextField time = fx(() -> rt.getController().getCurrent());
        fxRun(() -> time.textProperty().addListener(o -> {
            if (!Platform.isFxApplicationThread()) offFx.add(Thread.currentThread().getName());
        }));

        fxRun(runBut::fire);
        awaitSearch(fit);
        assertEquals(0.15, model.getParams().get(0).getValue(), 1e-5);
        assertEquals(Set.of(), offFx, "the time field changed off the FX thread");
        snapshot(fit, "runtime-curvefit-lse");

        RadioButton mle = RuntimeTestSupport.node(fit, "MLE");
        fxRun(mle::fire);
        assertEquals(NMCurveFit.FitMethod.MLE, model.getMethod());
        fxRun(runBut::fire);
        awaitSearch(fit);
        assertEquals(0.15, model.getParams().get(0).getValue(), 1e-5);
    }

    /** A term is fitted like a stock: on data made by T = S/2 with k = 0.15, the fit of T finds k = 0.15. */
    @Test
    void curveFitOfATermRecoversTheParameterOfTheData() throws Exception {
        StringBuilder data = new StringBuilder();
        for (int t = 0; t <= 20; t++)
            data.append(t).append(',').append(50 * Math.pow(1 - 0.075, 2 * t)).append('\n');
        NRTMain rt = open("""
                <CurveFit method="LSE" name="fit" offset="0" selectedDataset="%DIR%/fit.csv" tolerance="1.0E-10" variable="T">
                    <dataset>%DIR%/fit.csv</dataset>
                    <param guess1="0.05" guess2="0.3" maxval="1.0" minval="0.0" name="k" value="0.2"/></CurveFit>""");
        write(new File(dir, "fit.csv"), data.toString());
        Stage fit = openAnalytic(rt, "curvePane", "fit", "Curve Fitter");
        NMCurveFit model = field(fit, "model");
        fxRun(((Button) RuntimeTestSupport.node(fit, "runBut"))::fire);
        awaitSearch(fit);
        assertEquals(0.15, model.getParams().get(0).getValue(), 1e-5);
        snapshot(fit, "runtime-curvefit-term");
    }

    /**
     * Save Output writes each display's data to its file (the histogram's too), Save Snapshot the
     * charts' images and the canvas's.
     */
    @Test
    void saveOutputAndSnapshotWriteFiles() throws Exception {
        NRTMain rt = open(DECAY.replace("</components>", """
                <Histogram input="S" yaxislo="0.0" yaxishi="50.0" xlo="0.0" xhi="100.0" bucketSize="10" plotInterval="1" contplot="true" yauto="true" caption="Spread" height="200.0" width="250.0" name="H" nameBase="Histogram" x="800" y="120" dataSave="%DIR%/H.csv" imgSave="%DIR%/H.png"/>
                </components>""").replace("<bindings/>", "<bindings/><connection source=\"S\" target=\"H\" conArrow=\"true\"><mline color=\"#4b87cb\"/></connection>"), "");
        run(rt);
        snapshot(rt, "runtime-histogram");

        saveAndConfirm(rt, "Save Output");
        List<String> graph = Files.readAllLines(new File(dir, "G.csv").toPath());
        assertEquals("S,T", graph.get(0).trim());
        String[] end = graph.get(graph.size() - 1).split(",");
        assertEquals(decay(0.2), Double.parseDouble(end[0]), 1e-9);
        assertEquals(decay(0.2) / 2, Double.parseDouble(end[1]), 1e-9);
        List<String> table = Files.readAllLines(new File(dir, "Tb.csv").toPath());
        assertEquals(decay(0.2), Double.parseDouble(table.get(table.size() - 1).split(",")[1]), 1e-9);
        assertTrue(Files.readString(new File(dir, "H.csv").toPath()).startsWith("Time"));

        saveAndConfirm(rt, "Save Output");
        assertTrue(new File(dir, "G_00.csv").isFile(), "a second save goes to a new file");

        saveAndConfirm(rt, "Save Snapshot");
        // charts have images (a table has none), and so has the whole canvas
        for (String image : new String[] {"G.png", "H.png", "canvas.png"})
            assertTrue(javax.imageio.ImageIO.read(new File(dir, image)).getWidth() > 50, image);
    }

    /** Save Snapshot with no canvas image file set still reports a chart image that could not be written. */
    @Test
    void aSnapshotThatCannotBeWrittenIsReported() throws Exception {
        NRTMain rt = open(DECAY.replace("<imageFile>%DIR%/canvas.png</imageFile>", "")
                .replace("%DIR%/G.png", "%DIR%/missing/G.png"), "");
        CompletableFuture<Void> done = later(item(rt, "Save Snapshot")::fire);
        Window error = window(titled("Error"));
        String content = fx(((javafx.scene.control.DialogPane) error.getScene().getRoot())::getContentText);
        assertTrue(content.startsWith("G: "), content);
        press(error, ButtonType.OK);
        awaitQuit(done);
    }

    /** Fires the runtime's Output menu item and closes the success message it shows. */
    private static void saveAndConfirm(NRTMain rt, String text) throws Exception {
        MenuItem save = item(rt, text);
        CompletableFuture<Void> done = later(save::fire);
        Window success = window(w -> w.getScene().getRoot() instanceof javafx.scene.control.DialogPane
                && "Success!".equals(((javafx.scene.control.DialogPane) w.getScene().getRoot()).getHeaderText()));
        press(success, ButtonType.OK);
        await(done);
    }

    /** A batch of fewer than two runs is refused with a message, and nothing is plotted. */
    @Test
    void batchRunRefusesFewerThanTwoRuns() throws Exception {
        NRTMain rt = open("""
                <BatchRun finval="0.3" initval="0.1" mode="NORMAL" name="one" parameter="k"
                          plotInterval="1" runs="1" seriestype="ARITHMETIC"><variables>S</variables></BatchRun>""");
        NRTAnalytics batch = (NRTAnalytics) openAnalytic(rt, "batchPane", "one");
        Button runBut = field(batch, "runBut");
        CompletableFuture<Void> pressed = later(() -> RuntimeTestSupport.mouseClick(runBut, 1));
        Window error = window(titled("Configuration Error"));
        assertEquals("Runs Error", fx(((javafx.scene.control.DialogPane) error.getScene().getRoot())::getHeaderText));
        press(error, ButtonType.OK);
        await(pressed);
        Map<String, XYChart.Series<Number, Number>> series = field(batch, "seriesByKey");
        assertTrue(fx(() -> series.values().stream().allMatch(s -> s.getData().isEmpty())));
    }
}
