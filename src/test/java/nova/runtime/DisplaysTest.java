package nova.runtime;

import static nova.runtime.RuntimeTestSupport.DECAY;
import static nova.runtime.RuntimeTestSupport.await;
import static nova.runtime.RuntimeTestSupport.decay;
import static nova.runtime.RuntimeTestSupport.field;
import static nova.runtime.RuntimeTestSupport.item;
import static nova.runtime.RuntimeTestSupport.later;
import static nova.runtime.RuntimeTestSupport.launch;
import static nova.runtime.RuntimeTestSupport.menu;
import static nova.runtime.RuntimeTestSupport.model;
import static nova.runtime.RuntimeTestSupport.node;
import static nova.runtime.RuntimeTestSupport.run;
import static nova.runtime.RuntimeTestSupport.snapshot;
import static nova.runtime.RuntimeTestSupport.titled;
import static nova.runtime.RuntimeTestSupport.value;
import static nova.runtime.RuntimeTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import MIRITO.comp.plugin.jfx.LinechartPanel1;
import MIRITO.comp.plugin.jfx.TablePanel1;
import nova.AppTestBase;
import nova.MainApp;
import nova.runtime.view.DisplayHost;
import nova.runtime.view.NRTPopup;

/** The runtime canvas's displays, its zoom, and the variable graph popup. */
class DisplaysTest extends AppTestBase {

    private MainApp app;

    @AfterEach
    void close() throws Exception {
        RuntimeTestSupport.closeAll(app);
    }

    private NRTMain open() throws Exception {
        app = openMainWindow();
        return launch(app, model(RuntimeTestSupport.folder("displays"), DECAY, ""));
    }

    /** The displays on the runtime's canvas, each as its host holds it. */
    private static List<Node> displays(NRTMain rt) throws Exception {
        return fx(() -> {
            List<Node> list = new ArrayList<>();
            // Each DisplayHost wraps one display as its first child.
            for (Node node : rt.getNRTCanvas().lookupAll("*"))
                if (node instanceof DisplayHost) list.add(((DisplayHost) node).getChildren().get(0));
            return list;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T display(NRTMain rt, Class<T> type) throws Exception {
        for (Node node : displays(rt))
            if (type.isInstance(node)) return (T) node;
        throw new AssertionError("no " + type.getSimpleName() + " on the canvas");
    }

    /** The table, the line graph and the info pane are on the canvas and take the run's values. */
    @Test
    void displaysShowOnTheCanvasAndFollowTheRun() throws Exception {
        NRTMain rt = open();
        Set<String> kinds = new TreeSet<>();
        for (Node node : displays(rt)) kinds.add(node.getClass().getSimpleName());
        // Compared as sorted simple class names, so the order on the canvas doesn't matter.
        assertEquals(Set.of("JNSWebView", "LinechartPanel1", "TablePanel1"), kinds);

        run(rt);
        LinechartPanel1 graph = display(rt, LinechartPanel1.class);
        XYChart.Series<Number, Number>[] series = field(graph, "seriesList");
        assertEquals(2, series.length);
        for (int k = 0; k < 2; k++) {
            List<XYChart.Data<Number, Number>> points = new ArrayList<>(fx(series[k]::getData));
            // 41 points: time 0 to 20 in steps of 0.5.
            assertEquals(41, points.size());
            // Series 0 is S, starting at 100; series 1 is T = S/2, starting at 50.
            assertEquals(100.0 / (k + 1), points.get(0).getYValue().doubleValue(), 1e-9);
            XYChart.Data<Number, Number> last = points.get(40);
            assertEquals(20, last.getXValue().doubleValue(), 1e-9);
            assertEquals(decay(0.2) / (k + 1), last.getYValue().doubleValue(), 1e-9);
        }
        TableView<?> table = field(display(rt, TablePanel1.class), "table");
        List<String> lastRow = fx(() -> {
            List<String> row = new ArrayList<>();
            int r = table.getItems().size() - 1;
            for (TableColumn<?, ?> c : table.getColumns()) row.add(String.valueOf(c.getCellData(r)));
            return row;
        });
        assertEquals(41, (int) fx(() -> table.getItems().size()));
        assertEquals(20, Double.parseDouble(lastRow.get(0)), 1e-9);
        // The table shows values formatted for the default locale, so they are parsed the same
        // way; the displayed rounding allows only 1e-6.
        assertEquals(decay(0.2), java.text.NumberFormat.getInstance().parse(lastRow.get(1)).doubleValue(), 1e-6);
        snapshot(rt, "runtime-displays");
    }

    /** Shift and the wheel zoom the canvas; Reset Zoom brings it back. */
    @Test
    void shiftWheelZoomsAndResetZoomRestores() throws Exception {
        NRTMain rt = open();
        NRTCanvas canvas = fx(rt::getNRTCanvas);
        // Shift held (the sixth argument) with a wheel delta of 40 is one zoom step, from 1.0 to
        // 1.1.
        fxRun(() -> canvas.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 10, 10, 10, 10, true, false, false, false,
                false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
        assertEquals(1.1, fx(canvas::getScaleX), 1e-9);
        snapshot(rt, "runtime-zoomed");
        menu(rt, "Reset Zoom");
        assertEquals(1.0, fx(canvas::getScaleX), 1e-9);
    }

    /** A new variable graph records the variables chosen for it while the model runs. */
    @Test
    @SuppressWarnings("unchecked")
    void variableGraphRecordsTheChosenVariables() throws Exception {
        NRTMain rt = open();
        Button newGraph = fx(() -> (Button) ((Node) field(rt.getController(), "graphPane")).lookup("#newBut"));
        fxRun(newGraph::fire);
        // The first new graph is numbered 0.
        NRTPopup popup = (NRTPopup) window(titled("-Variable Graph 0-"));

        MenuItem variables = item(popup, "Variables...");
        // The Variables action waits while its chooser is open, so it is fired through later().
        CompletableFuture<Void> chosen = later(variables::fire);
        // The chooser is the Stage owned by the popup.
        Window chooser = window(w -> w instanceof Stage && ((Stage) w).getOwner() == popup);
        ListView<String> list = field(popup, "vlist");
        assertEquals(List.of("S", "T"), fx(() -> new ArrayList<>(list.getItems())));
        fxRun(() -> list.getSelectionModel().select("S"));
        // Hiding the chooser keeps the selection, and the graph then records S only.
        fxRun(chooser::hide);
        await(chosen);

        run(rt);
        Map<String, XYChart.Series<Number, Number>> plots = field(popup, "plots");
        assertEquals(Set.of("S"), fx(() -> Set.copyOf(plots.keySet())));
        List<XYChart.Data<Number, Number>> points = new ArrayList<>(fx(plots.get("S")::getData));
        assertEquals(41, points.size());
        assertEquals(0, points.get(0).getXValue().doubleValue(), 1e-9);
        assertEquals(100, points.get(0).getYValue().doubleValue(), 1e-9);
        XYChart.Data<Number, Number> last = points.get(40);
        assertEquals(20, last.getXValue().doubleValue(), 1e-9);
        // The last point matches S at the end of the run.
        assertEquals(value(rt, "S"), last.getYValue().doubleValue(), 1e-9);
        snapshot(popup, "runtime-variable-graph");
    }
}
