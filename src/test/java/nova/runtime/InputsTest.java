package nova.runtime;

import static nova.runtime.RuntimeTestSupport.DECAY;
import static nova.runtime.RuntimeTestSupport.await;
import static nova.runtime.RuntimeTestSupport.awaitRun;
import static nova.runtime.RuntimeTestSupport.click;
import static nova.runtime.RuntimeTestSupport.decay;
import static nova.runtime.RuntimeTestSupport.eval;
import static nova.runtime.RuntimeTestSupport.item;
import static nova.runtime.RuntimeTestSupport.later;
import static nova.runtime.RuntimeTestSupport.launch;
import static nova.runtime.RuntimeTestSupport.model;
import static nova.runtime.RuntimeTestSupport.node;
import static nova.runtime.RuntimeTestSupport.press;
import static nova.runtime.RuntimeTestSupport.run;
import static nova.runtime.RuntimeTestSupport.snapshot;
import static nova.runtime.RuntimeTestSupport.titled;
import static nova.runtime.RuntimeTestSupport.value;
import static nova.runtime.RuntimeTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import MIRITO.comp.MultiToggle.MultiToggleEntry;
import MIRITO.comp.Toggle;
import MIRITO.display.jfx.InputControlPanel;
import MIRITO.display.jfx.InputPane;
import MIRITO.display.jfx.MultiTogglePane;
import MIRITO.display.jfx.SliderPane;
import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMParamSet;
import nova.model.components.NMSlider;
import nova.model.components.NMSpinner;

/**
 * The runtime's inputs: sliders, spinners, toggles and their multi forms change the model; slider
 * values can be saved into the project; the controls can be rearranged; the parameter table
 * changes and restores parameters.
 */
class InputsTest extends AppTestBase {

    /**
     * A chip type whose multipin slider, spinner and toggle each show one row per chip; its state
     * starts at their sum. The main capsule holds two such chips.
     */
    private static final String MULTI = """
            <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
            <project enableR="false" name="Multi" paramIdx="0">
                <clockParams bot="0.0" delay="0" delta="1" method="Euler" top="5.0"/>
                <paramSet name="Param_set_1"/>
                <capsule mainCapsule="false" name="Part">
                    <components>
                        <Slider size="6.0" value="0.0" multipin="true" pinned="true" name="Sl" nameBase="Slider" x="130" y="120"><sliderParams max="100.0" min="0.0" step="1.0"/></Slider>
                        <Spinner evalue="0.0" size="6.0" value="0.0" multipin="true" pinned="true" name="Sp" nameBase="Spinner" x="270" y="120"><spinnerParams emax="0.0" emin="0.0" expo="1" max="100.0" min="0.0" step="1.0"/></Spinner>
                        <Toggle off="0" on="1" value="false" multipin="true" pinned="true" name="Tg" nameBase="Toggle" x="430" y="120"/>
                        <State history="100" initial="Sl + Sp + Tg" typeOf="STOCK" name="X" nameBase="State" x="130" y="270">Sl + Sp + Tg</State>
                    </components>
                    <bindings/>
                </capsule>
                <capsule mainCapsule="true" name="Multi">
                    <components>
                        <Chip clocked="false" initializer="&quot;Part&quot;" name="A" nameBase="Part" x="200" y="200"/>
                        <Chip clocked="false" initializer="&quot;Part&quot;" name="B" nameBase="Part" x="400" y="200"/>
                    </components>
                    <bindings/>
                </capsule>
                <rtParams height="700.0" inputColumnSize="3" splitLocation="0.2" width="1150.0"/>
            </project>
            """;

    private MainApp app;

    @AfterEach
    void close() throws Exception {
        RuntimeTestSupport.closeAll(app);
    }

    private NRTMain open() throws Exception {
        app = openMainWindow();
        return launch(app, model(RuntimeTestSupport.folder("inputs"), DECAY, ""));
    }

    private static <T extends Node> T in(Node pane, String selector) throws Exception {
        @SuppressWarnings("unchecked")
        T node = fx(() -> (T) pane.lookup(selector));
        if (node == null) throw new AssertionError("no " + selector);
        return node;
    }

    private static InputPane<?> input(NRTMain rt, String id) throws Exception {
        return fx(() -> {
            for (InputPane<?> pane : rt.getNRTCanvas().getInputPanel().getIPanes())
                if (pane.getMyId().equals(id)) return pane;
            throw new AssertionError("no input " + id);
        });
    }

    /** Moving the slider, stepping the spinner down and switching the toggle on each change the run. */
    @Test
    void sliderSpinnerAndToggleChangeTheRun() throws Exception {
        NRTMain rt = open();
        Slider rate = in(input(rt, "main:rate").getPane(), ".slider");
        Spinner<Double> sp = in(input(rt, "main:sp").getPane(), "#mantissaSpin");
        Button tg = in(input(rt, "main:tg").getPane(), ".button");

        fxRun(() -> rate.setValue(0.5));
        run(rt);
        assertEquals(decay(0.1), value(rt, "S"), 1e-9);

        fxRun(sp::decrement);
        run(rt);
        assertEquals(0.5, value(rt, "sp"));
        assertEquals(decay(0.05), value(rt, "S"), 1e-9);

        fxRun(tg::fire);
        run(rt);
        assertEquals(1, value(rt, "tg"));
        assertEquals(decay(0.1), value(rt, "S"), 1e-9);
        snapshot(rt, "runtime-inputs");
    }

    /** With Auto ticked, a slider move runs the model again at once. */
    @Test
    void autoModeRunsOnEachChange() throws Exception {
        NRTMain rt = open();
        Slider rate = in(input(rt, "main:rate").getPane(), ".slider");
        CheckBox auto = node(rt, "autoBox");
        fxRun(() -> auto.setSelected(true));
        fxRun(() -> rate.setValue(0.5));
        awaitRun(rt);
        assertEquals(decay(0.1), value(rt, "S"), 1e-9);
        fxRun(() -> rate.setValue(1.5));
        awaitRun(rt);
        assertEquals(decay(0.3), value(rt, "S"), 1e-9);
    }

    /** A multi slider, spinner and toggle set the value of the chip whose row is picked. */
    @Test
    @SuppressWarnings("unchecked")
    void multiInputsSetTheChipOfTheRowPicked() throws Exception {
        app = openMainWindow();
        NRTMain rt = launch(app, RuntimeTestSupport.model(RuntimeTestSupport.folder("multi"), MULTI, ""));
        InputControlPanel panel = fx(() -> rt.getNRTCanvas().getInputPanel());
        Node slider = fx(() -> panel.getMPanes().iterator().next().getPane());
        Node spinner = fx(() -> panel.getMSPanes().iterator().next().getPane());
        Node toggle = fx(() -> panel.getMTPanes().iterator().next().getPane());

        pick(slider, 0);
        fxRun(() -> ((Slider) slider.lookup(".slider")).setValue(40));
        pick(spinner, 1);
        fxRun(() -> ((Spinner<Double>) spinner.lookup("#mantissaSpin")).getValueFactory().setValue(5.0));
        pick(toggle, 0);
        fxRun(() -> ((Button) toggle.lookup(".button")).fire());

        click(rt, "reset");
        assertEquals(41, ((Number) eval(rt, "A.X")).doubleValue(), 1e-9);
        assertEquals(5, ((Number) eval(rt, "B.X")).doubleValue(), 1e-9);
        snapshot(rt, "runtime-multi");
    }

    /** A multi toggle switches the entry of the chip whose row is picked, not the toggle itself. */
    @Test
    void multiToggleSwitchesOnlyTheEntryOfTheRowPicked() throws Exception {
        app = openMainWindow();
        NRTMain rt = launch(app, RuntimeTestSupport.model(RuntimeTestSupport.folder("multi"), MULTI, ""));
        MultiTogglePane pane = fx(() -> rt.getNRTCanvas().getInputPanel().getMTPanes().iterator().next());
        Toggle toggle = fx(() -> Toggle.idToToggle.get(pane.getMyId()));
        Object own = fx(toggle::getExp);

        pick(pane.getPane(), 1);
        fxRun(() -> ((Button) pane.getPane().lookup(".button")).fire());

        assertEquals(own, fx(toggle::getExp));
        List<MultiToggleEntry> rows = fx(() -> pane.getMEntries().stream()
                .map(e -> (MultiToggleEntry) e).collect(Collectors.toList()));
        assertEquals(0, ((Number) fx(rows.get(0)::getExp)).intValue());
        assertEquals(1, ((Number) fx(rows.get(1)::getExp)).intValue());
    }

    /**
     * A cell type with two pinned sliders, made into a 1 x 2 cell matrix by the main capsule, which
     * has a slider of its own.
     */
    private static final String CELLS = """
            <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
            <project enableR="false" name="Cells" paramIdx="0">
                <clockParams bot="0.0" delay="0" delta="1" method="Euler" top="5.0"/>
                <paramSet name="Param_set_1"/>
                <capsule mainCapsule="false" name="Patch">
                    <components>
                        <Slider size="6.0" value="1.0" pinned="true" name="a" nameBase="Slider" x="130" y="120"><sliderParams max="10.0" min="0.0" step="1.0"/></Slider>
                        <Slider size="6.0" value="2.0" pinned="true" name="b" nameBase="Slider" x="270" y="120"><sliderParams max="10.0" min="0.0" step="1.0"/></Slider>
                        <Term name="s" nameBase="Term" x="130" y="270">a + b</Term>
                    </components>
                    <bindings/>
                    <connection source="a" target="s" conArrow="true"><mline color="#4b87cb"/></connection>
                    <connection source="b" target="s" conArrow="true"><mline color="#4b87cb"/></connection>
                </capsule>
                <capsule mainCapsule="true" name="Cells">
                    <components>
                        <CellMatrix rows="1" cols="2" mode="CARTESIAN" orient="FLAT" inclDisplay="false" initializer="&quot;Patch&quot;" name="G" nameBase="CellMatrix" x="200" y="200"/>
                        <Slider size="6.0" value="1.0" caption="rate" name="rate" nameBase="Slider" x="124" y="370"><sliderParams max="2.0" min="0.0" step="0.1"/></Slider>
                    </components>
                    <bindings/>
                </capsule>
                <rtParams height="700.0" inputColumnSize="3" splitLocation="0.2" width="1150.0"/>
            </project>
            """;

    /** The sliders inside cells stay out of the input panel, the second one of a cell as the first. */
    @Test
    void slidersOfCellsStayOutOfThePanel() throws Exception {
        app = openMainWindow();
        NRTMain rt = launch(app, RuntimeTestSupport.model(RuntimeTestSupport.folder("cells"), CELLS, ""));
        assertEquals(List.of("main:rate"), fx(() -> rt.getNRTCanvas().getInputPanel().getIPanes().stream()
                .map(InputPane::getMyId).collect(Collectors.toList())));
    }

    /** Picks the row of the multi input's table, as a click on it does. */
    private static void pick(Node multi, int row) throws Exception {
        TableView<?> table = in(multi, ".table-view");
        fxRun(() -> table.getSelectionModel().select(row));
        click(table, 1);
    }

    /** Save Slider Values writes the inputs' values into the model; the next launch starts from them. */
    @Test
    void savedSliderValuesStartTheNextLaunch() throws Exception {
        NRTMain rt = open();
        Slider rate = in(input(rt, "main:rate").getPane(), ".slider");
        Spinner<Double> sp = in(input(rt, "main:sp").getPane(), "#mantissaSpin");
        fxRun(() -> rate.setValue(0.5));
        fxRun(sp::decrement);

        MenuItem save = item(rt, "Save Slider Values");
        CompletableFuture<Void> done = later(save::fire);
        press(window(titled("Save Sliders")), ButtonType.OK);
        await(done);
        assertEquals(0.5, fx(() -> ((NMSlider) app.findInCapsule("main", "rate")).getValue()), 1e-9);
        assertEquals(0.5, fx(() -> ((NMSpinner) app.findInCapsule("main", "sp")).getValue()), 1e-9);

        NRTMain again = launch(app);
        SliderPane saved = (SliderPane) input(again, "main:rate");
        assertEquals(0.5, fx(saved::getValue), 1e-9);
        run(again);
        assertEquals(decay(0.05), value(again, "S"), 1e-9);
    }

    /** Controls dragged to new places in Arrange Controls keep them, also in the next launch. */
    @Test
    void rearrangedControlsKeepTheirPlaces() throws Exception {
        NRTMain rt = open();
        MenuItem arrange = item(rt, "Arrange Controls...");
        CompletableFuture<Void> done = later(arrange::fire);
        Window dialog = window(titled("Control Panel Setup"));
        Parent root = fx(() -> dialog.getScene().getRoot());
        Spinner<Integer> rows = in(root, "#rowSpin");
        GridPane grid = in(root, "#grid");
        fxRun(rows::increment);
        settle();
        Label rate = fx(() -> {
            for (Node n : grid.getChildren())
                if (n instanceof Label && "rate".equals(((Label) n).getText())) return (Label) n;
            throw new AssertionError("no rate label");
        });
        drag(rate, 0, fx(grid::getHeight) * 0.6);
        snapshot(dialog, "runtime-controlmap");
        press(dialog, ButtonType.OK);
        await(done);

        Node pane = input(rt, "main:rate").getPane();
        assertEquals(Integer.valueOf(1), fx(() -> GridPane.getRowIndex(pane)));
        assertEquals(Integer.valueOf(0), fx(() -> GridPane.getColumnIndex(pane)));
        NRTMain again = launch(app);
        Node moved = input(again, "main:rate").getPane();
        assertEquals(Integer.valueOf(1), fx(() -> GridPane.getRowIndex(moved)));
        snapshot(again, "runtime-rearranged");
    }

    /** A user's drag of the node by dx,dy: press, drag, release at scene points. */
    private static void drag(Node node, double dx, double dy) throws Exception {
        Point2D at = fx(() -> node.localToScene(5, 5));
        fxRun(() -> Event.fireEvent(node, mouse(MouseEvent.MOUSE_PRESSED, at.getX(), at.getY(), true)));
        fxRun(() -> Event.fireEvent(node, mouse(MouseEvent.MOUSE_DRAGGED, at.getX() + dx, at.getY() + dy, true)));
        fxRun(() -> Event.fireEvent(node, mouse(MouseEvent.MOUSE_RELEASED, at.getX() + dx, at.getY() + dy, false)));
        settle();
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y, boolean down) {
        return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, down, false, false,
                true, false, true, null);
    }

    /** A parameter edited in the table changes the run; Restore Parameters brings its value back. */
    @Test
    @SuppressWarnings("unchecked")
    void parameterTableChangesAndRestores() throws Exception {
        NRTMain rt = open();
        TableView<NMParamSet.NMParam> table = node(rt, "paramView");
        fxRun(() -> table.edit(0, (TableColumn<NMParamSet.NMParam, ?>) table.getColumns().get(1)));
        settle();
        TextField cell = in(table, ".text-field");
        fxRun(() -> {
            cell.setText("0.1");
            cell.fireEvent(new ActionEvent());
        });
        run(rt);
        assertEquals("0.1", fx(() -> table.getItems().get(0).getValue()));
        assertEquals(decay(0.1), value(rt, "S"), 1e-9);

        Button restore = node(rt, "paramRestoreBtn");
        fxRun(restore::fire);
        assertEquals("0.2", fx(() -> table.getItems().get(0).getValue()));
        run(rt);
        assertEquals(decay(0.2), value(rt, "S"), 1e-9);
    }

    /**
     * A value the model cannot take ("abc") is reported and goes out of the cell and the project: k
     * stays 0.2 and the model runs with it, also after Reload.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aBadParameterValueIsReportedAndNotKept() throws Exception {
        NRTMain rt = open();
        TableView<NMParamSet.NMParam> table = node(rt, "paramView");
        fxRun(() -> table.edit(0, (TableColumn<NMParamSet.NMParam, ?>) table.getColumns().get(1)));
        settle();
        TextField cell = in(table, ".text-field");
        CompletableFuture<Void> done = later(() -> {
            cell.setText("abc");
            cell.fireEvent(new ActionEvent());
        });
        Window error = window(titled("Error"));
        String header = fx(((DialogPane) error.getScene().getRoot())::getHeaderText);
        assertTrue(header.startsWith("Parameter Error in k"), header);
        snapshot(error, "runtime-param-error");
        press(error, ButtonType.OK);
        await(done);
        assertEquals("0.2", fx(() -> app.getProject().getCurrentParams().getParams().get(0).getValue()));
        fxRun(() -> rt.getScene().getRoot().layout()); // the cell shows its item again at the next layout
        assertTrue(fx(() -> table.lookupAll(".table-cell").stream().noneMatch(c -> "abc".equals(((Labeled) c).getText()))));

        run(rt);
        assertEquals(decay(0.2), value(rt, "S"), 1e-9);
        fxRun(((Button) node(rt, "reload"))::fire);
        settle();
        run(rt);
        assertEquals(decay(0.2), value(rt, "S"), 1e-9);
    }
}
