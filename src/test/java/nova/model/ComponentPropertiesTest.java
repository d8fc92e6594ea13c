package nova.model;

import static nova.model.ModelTestSupport.click;
import static nova.model.ModelTestSupport.control;
import static nova.model.ModelTestSupport.enter;
import static nova.model.ModelTestSupport.name;
import static nova.model.ModelTestSupport.newCapsule;
import static nova.model.ModelTestSupport.onFx;
import static nova.model.ModelTestSupport.openCapsule;
import static nova.model.ModelTestSupport.opens;
import static nova.model.ModelTestSupport.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import MIRITO.Clock;
import MIRITO.comp.plugin.jfx.BarchartPanel1;
import MIRITO.comp.plugin.jfx.LinechartPanel1;
import MIRITO.comp.plugin.jfx.TablePanel1;
import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.*;
import nova.model.components.NMComponent.ComponentType;
import nova.project.NMCapsule;
import nova.runtime.NRTMain;
import nova.runtime.schema.SchemaWriter;
import nova.view.properties.PropertyController;
import plugins.NMStats;

/**
 * Each kind of component the palette offers is dropped on the canvas, clicked, and edited in the
 * property pane the click opens; the edit reaches the component's model.
 */
class ComponentPropertiesTest extends AppTestBase {

    /** A palette label, the pane control set, what is put into it, and where the model shows it. */
    record Case(ComponentType type, String label, String control, Object input,
            Function<NMComponent<?>, Object> model, Object expected) {
    }

    private static final List<Case> CASES = List.of(
            new Case(ComponentType.CHIP, "%CHIP%Sub", "clockedChipBox", null, c -> ((NMChip) c).isClocked(), true),
            new Case(ComponentType.STATE, null, "nonNegBox", null, c -> ((NMState) c).isNonNeg(), true),
            new Case(ComponentType.TERM, null, "constantBox", null, c -> ((NMTerm) c).isConstant(), true),
            new Case(ComponentType.FLOW, null, "uniflowBut", null, c -> ((NMFlow) c).isBiflow(), false),
            new Case(ComponentType.COMMAND, null, "preBut", null, c -> ((NMCommand) c).isPre(), true),
            new Case(ComponentType.EVENT, null, "multiBut", null, c -> ((NMEvent) c).isOneTime(), false),
            new Case(ComponentType.DISCRETE, null, "initArea", "'first'", c -> ((NMDiscreteState) c).getInitial(), "'first'"),
            new Case(ComponentType.CELLMATRIX, null, "rowSpin", 7, c -> ((NMCellMatrix) c).getRows(), 7),
            new Case(ComponentType.CELLMATRIX3D, null, "planeSpin", 4, c -> ((NMCellMatrix3D) c).getPlanes(), 4),
            new Case(ComponentType.AGENTVECTOR, null, "countSpin", 12, c -> ((NMAgentVector) c).getCount(), 12),
            new Case(ComponentType.SIMWORLD, null, "collisionBox", null, c -> ((NMSimWorld) c).isCollisions(), true),
            new Case(ComponentType.NODENETWORK, null, "countSpin", 9, c -> ((NMNodeNetwork) c).getCount(), 9),
            new Case(ComponentType.NETWORLD, null, "agentCountSpin", 11, c -> ((NMNetWorld) c).getAgentCount(), 11),
            new Case(ComponentType.CODECHIP, "%CODE%Calc", "nameField", "Calc_chip", NMComponent::getName, "Calc_chip"),
            new Case(ComponentType.TABLE, null, "arrayInputBox", null, c -> ((NMTable) c).isArrayInput(), true),
            new Case(ComponentType.GRAPH, null, "multiAxesBox", null, c -> ((NMGraph) c).isMultiAxes(), true),
            new Case(ComponentType.SCATTERCHART, null, "connectBox", null, c -> ((NMScatterChart) c).isConnectDots(), true),
            new Case(ComponentType.BARCHART, null, "ylowField", -5, c -> ((NMBarChart) c).getYAxisLo(), -5.0),
            new Case(ComponentType.HISTOGRAM, null, "yAutoBox", null, c -> ((NMHistogram) c).isYAuto(), true),
            new Case(ComponentType.SLIDER, null, "maxField", 50, c -> ((NMSlider) c).getMax(), 50.0),
            new Case(ComponentType.SPINNER, null, "stepField", 0.5, c -> ((NMSpinner) c).getStep(), 0.5),
            new Case(ComponentType.TOGGLE, null, "onLabelField", "Go", c -> ((NMToggle) c).getOn(), "Go"),
            new Case(ComponentType.COMMENT, null, "sizeSpin", 18, c -> ((NMComment) c).getSize(), 18),
            new Case(ComponentType.PLUGIN, "Stats", "includeGraphBox", null, c -> ((NMStats) c).isDoGraph(), false),
            new Case(ComponentType.AGENTMAKER, null, "speedField", "2", c -> ((NMAgentMaker) c).getSpeed(), "2"),
            new Case(ComponentType.CELLMAKER, null, "rowSpin", 6, c -> ((NMCellMaker) c).getRows(), 6),
            new Case(ComponentType.NODEMAKER, null, "countSpin", 8, c -> ((NMNodeMaker) c).getCount(), 8),
            new Case(ComponentType.SIMMAKER, null, "countSpin", 15, c -> ((NMSimMaker) c).getCount(), 15));

    @Test
    void everyKindIsPlacedAndEditedThroughItsPane() throws Exception {
        MainApp app = openMainWindow();
        // A capsule for the chip and a code model for the code chip, made in the left panel.
        NMCapsule main = app.getMainCapsule();
        newCapsule(app, "Sub");
        openCapsule(app, main);
        onFx(() -> {
            ModelTestSupport.<TextField>control(app.getCapsuleBuilder(), "cmField").setText("Calc");
            ModelTestSupport.<Button>control(app.getCapsuleBuilder(), "addCm").fire();
        });

        Set<ComponentType> seen = EnumSet.noneOf(ComponentType.class);
        double x = 80;
        for (Case c : CASES) {
            NMComponent<?> comp = place(app, c.label() != null ? c.label() : c.type().name, x, 120 + (x % 480));
            x += 45;
            name(comp, comp.getName());
            click(comp.getView());

            PropertyController<?> pane = fx(() -> (PropertyController<?>) app.getPropertyPane().getCurrent());
            assertTrue(fx(() -> app.getCapsuleBuilder().getPropPane().getChildren().contains(pane.getPane())),
                    c.type() + ": the click shows its pane");
            Object before = fx(() -> c.model().apply(comp));
            assertNotEquals(c.expected(), before, c.type() + " starts elsewhere");
            onFx(() -> enter(control(pane, c.control()), c.input()));
            assertEquals(c.expected(), fx(() -> c.model().apply(comp)), c.type() + "." + c.control());
            assertTrue(c.type() == ComponentType.PLUGIN || c.type().clazz.isInstance(comp.getView()),
                    c.type() + " is drawn by " + c.type().clazz.getSimpleName());
            seen.add(c.type());
        }
        assertEquals(EnumSet.allOf(ComponentType.class), seen);
        ModelTestSupport.snapshot(app.getPrimaryStage().getScene(), "model-components");
    }

    /**
     * A value picked after the Add button of a table's, a line graph's and a bar chart's pane is
     * kept (the pane shows it when opened again) and shown by the display in a run.
     */
    @Test
    void valuesAddedInTheDisplayPanesAreKeptAndShownInARun() throws Exception {
        MainApp app = openMainWindow();
        ModelRunTest.clock(app, 2, Clock.Method.Euler);
        NMTerm x = (NMTerm) place(app, "Term", 100, 100);
        name(x, "x");
        ModelTestSupport.edit(app, x, "codeArea", "7");
        double at = 150;
        for (ComponentType type : List.of(ComponentType.TABLE, ComponentType.GRAPH, ComponentType.BARCHART)) {
            NMComponent<?> display = place(app, type.name, at, 300);
            at += 250;
            name(display, display.getName());
            click(display.getView());
            Object pane = fx(() -> app.getPropertyPane().getCurrent());
            // Add, then x picked in the value box's list (the box as drawn: its skin fires the
            // pick), then Add again to end adding.
            ComboBox<Object> values = control(pane, "selectBox");
            onFx(() -> enter(control(pane, "addCLBut"), null));
            onFx(() -> {
                values.applyCss();
                values.getSelectionModel().select(x);
            });
            onFx(() -> enter(control(pane, "addCLBut"), null));
            click(x.getView());
            click(display.getView());
            TableView<?> kept = control(app.getPropertyPane().getCurrent(), "content");
            assertEquals(1, (int) fx(() -> kept.getItems().size()), type + " keeps x");
        }

        NRTMain runtime = ModelTestSupport.run(app);
        List<Node> shown = fx(() -> new ArrayList<>(runtime.getNRTCanvas().lookupAll("*")));
        TableView<?> table = control(shown.stream().filter(TablePanel1.class::isInstance).findFirst().get(), "table");
        assertEquals("x", fx(() -> table.getColumns().get(1).getText()));
        assertEquals(7, Double.parseDouble(fx(() -> String.valueOf(table.getColumns().get(1).getCellData(2)))));
        XYChart.Series<Number, Number>[] lines = control(
                shown.stream().filter(LinechartPanel1.class::isInstance).findFirst().get(), "seriesList");
        assertEquals(7, fx(() -> lines[0].getData().get(2).getYValue()).doubleValue());
        XYChart.Series<String, Number> bars = control(
                shown.stream().filter(BarchartPanel1.class::isInstance).findFirst().get(), "series");
        assertEquals("x", fx(() -> bars.getData().get(0).getXValue()));
        assertEquals(7, fx(() -> bars.getData().get(0).getYValue()).doubleValue());
        ModelTestSupport.snapshot(runtime.getScene(), "model-display-values");
    }

    /** An owner of display settings, and where its settings are kept. */
    record Display(ComponentType type, String title, Function<NMComponent<?>, NMHeadless> settings) {
    }

    @Test
    void displaySettingsKeepWhatIsSet() throws Exception {
        MainApp app = openMainWindow();
        List<Display> owners = List.of(
                new Display(ComponentType.CELLMATRIX, "Configure CellMatrix Display", c -> ((NMCellMatrix) c).getRaster(0)),
                new Display(ComponentType.CELLMATRIX3D, "Configure CellMatrix3D Display", c -> ((NMCellMatrix3D) c).getRaster(0)),
                new Display(ComponentType.AGENTVECTOR, "Configure AgentVector Display", c -> ((NMAgentVector) c).getAgentViewer(0)),
                new Display(ComponentType.SIMWORLD, "Configure SimWorld Display", c -> ((NMSimWorld) c).getAgentViewerX()),
                new Display(ComponentType.NODENETWORK, "Configure NodeNetwork Display", c -> ((NMNodeNetwork) c).getNetViewer()),
                new Display(ComponentType.NETWORLD, "Configure NetWorld Display", c -> ((NMNetWorld) c).getNetViewerX()));
        double x = 100;
        for (Display d : owners) {
            NMComponent<?> comp = place(app, d.type().name, x, 200);
            x += 120;
            name(comp, comp.getName());
            click(comp.getView());
            Object pane = fx(() -> app.getPropertyPane().getCurrent());
            Button configure = control(pane, "configDisplayBut");

            // OK keeps the caption typed in the dialog.
            Stage dialog = opens(configure::fire, d.title());
            fxRun(() -> {
                ((TextField) dialog.getScene().lookup("#captionField")).setText("Shown " + d.type());
                ModelTestSupport.button(dialog, "OK").fire();
            });
            assertEquals("Shown " + d.type(), fx(() -> d.settings().apply(comp).getCaption()), d.title());

            // Opened again it shows the kept caption; Cancel drops a new edit.
            Stage again = opens(configure::fire, d.title());
            assertEquals("Shown " + d.type(), fx(() -> ((TextField) again.getScene().lookup("#captionField")).getText()));
            if (d.type() == ComponentType.SIMWORLD)
                ModelTestSupport.snapshot(again.getScene(), "model-display-settings");
            fxRun(() -> {
                ((TextField) again.getScene().lookup("#captionField")).setText("dropped");
                ModelTestSupport.button(again, "Cancel").fire();
            });
            assertEquals("Shown " + d.type(), fx(() -> d.settings().apply(comp).getCaption()), d.title() + " after Cancel");
        }
    }

    /** A display dialog and the colour ranges (low and high bound, in pairs) of its settings. */
    record Ranges(ComponentType type, String title, Function<NMComponent<?>, List<DoubleProperty>> bounds) {
    }

    /** A colour range above the dialog's starting values is kept when the dialog opens and OK closes it. */
    @Test
    void displayDialogsKeepTheStoredColourRange() throws Exception {
        MainApp app = openMainWindow();
        List<Ranges> owners = List.of(
                new Ranges(ComponentType.CELLMATRIX, "Configure CellMatrix Display", c -> {
                    NMRaster r = ((NMCellMatrix) c).getRaster(0);
                    return List.of(r.loValProperty(), r.hiValProperty());
                }),
                new Ranges(ComponentType.CELLMATRIX3D, "Configure CellMatrix3D Display", c -> {
                    NMRaster3D r = ((NMCellMatrix3D) c).getRaster(0);
                    return List.of(r.loValProperty(), r.hiValProperty());
                }),
                new Ranges(ComponentType.AGENTVECTOR, "Configure AgentVector Display", c -> {
                    NMAgentViewer v = ((NMAgentVector) c).getAgentViewer(0);
                    return List.of(v.loColorValProperty(), v.hiColorValProperty());
                }),
                new Ranges(ComponentType.SIMWORLD, "Configure SimWorld Display", c -> {
                    NMAgentViewerX v = ((NMSimWorld) c).getAgentViewerX();
                    return List.of(v.agentLoValProperty(), v.agentHiValProperty(), v.cellLoValProperty(), v.cellHiValProperty());
                }),
                new Ranges(ComponentType.NETWORLD, "Configure NetWorld Display", c -> {
                    NMNetViewerX v = ((NMNetWorld) c).getNetViewerX();
                    return List.of(v.agentLoValProperty(), v.agentHiValProperty(), v.nodeLoColorValProperty(), v.nodeHiColorValProperty());
                }));
        double x = 100;
        for (Ranges r : owners) {
            NMComponent<?> comp = place(app, r.type().name, x, 200);
            x += 120;
            name(comp, comp.getName());
            onFx(() -> {
                List<DoubleProperty> bounds = r.bounds().apply(comp);
                for (int i = 0; i < bounds.size(); i += 2) {
                    bounds.get(i).set(2.0);
                    bounds.get(i + 1).set(10.0);
                }
            });
            click(comp.getView());
            Button configure = control(fx(() -> app.getPropertyPane().getCurrent()), "configDisplayBut");
            Stage dialog = opens(configure::fire, r.title());
            fxRun(() -> ModelTestSupport.button(dialog, "OK").fire());
            List<Double> kept = fx(() -> r.bounds().apply(comp).stream().map(DoubleProperty::get).toList());
            for (int i = 0; i < kept.size(); i += 2)
                assertEquals(List.of(2.0, 10.0), kept.subList(i, i + 2), r.title());
        }
    }

    /**
     * An interactive cell display whose default colour is the second: a cell clicked to the first
     * colour in the Initialize dialog is kept in the display's init string.
     */
    @Test
    void aCellSetToTheFirstColourIsKept() throws Exception {
        MainApp app = openMainWindow();
        NMComponent<?> matrix = place(app, ComponentType.CELLMATRIX.name, 100, 200);
        name(matrix, matrix.getName());
        click(matrix.getView());
        Stage dialog = opens(ModelTestSupport.<Button>control(fx(() -> app.getPropertyPane().getCurrent()),
                "configDisplayBut")::fire, "Configure CellMatrix Display");
        fxRun(() -> {
            ((CheckBox) dialog.getScene().lookup("#interactiveBox")).setSelected(true);
            ((Spinner<Integer>) dialog.getScene().lookup("#colorSpin")).getValueFactory().setValue(2);
            ((Spinner<Integer>) dialog.getScene().lookup("#defColorSpin")).getValueFactory().setValue(2);
        });
        Stage init = opens(((Button) dialog.getScene().lookup("#initBut"))::fire, "Initialize Display");
        fxRun(() -> {
            for (Node cell : ((Pane) ((Pane) init.getScene().getRoot()).getChildren().get(0)).getChildren())
                if ("C0:0".equals(cell.getId())) ModelTestSupport.clicks(cell);
            init.close();
        });
        settle();
        fxRun(() -> ModelTestSupport.button(dialog, "OK").fire());
        String kept = fx(() -> ((NMCellMatrix) matrix).getRaster(0).getInitString());
        assertTrue(kept.contains(String.format("\"%1.3f\":[\"C0:0\"]", 0.0)), kept);
    }

    /**
     * A node network's display made interactive in its dialog, its default colour left at the
     * dialog's 0: the model written for a run names the first colour, index 0, as the default.
     */
    @Test
    void anInteractiveNetDisplayLeftAtTheDefaultColourWritesTheFirst() throws Exception {
        MainApp app = openMainWindow();
        NMComponent<?> net = place(app, ComponentType.NODENETWORK.name, 100, 200);
        name(net, net.getName());
        click(net.getView());
        Stage dialog = opens(ModelTestSupport.<Button>control(fx(() -> app.getPropertyPane().getCurrent()),
                "configDisplayBut")::fire, "Configure NodeNetwork Display");
        fxRun(() -> {
            ((CheckBox) dialog.getScene().lookup("#interactiveBox")).setSelected(true);
            ModelTestSupport.button(dialog, "OK").fire();
        });
        assertEquals(0, (int) fx(() -> ((NMNodeNetwork) net).getNetViewer().getDefColor()));
        String props = fx(() -> new SchemaWriter(app, app.getProject()).buildOutput()[1]);
        assertTrue(props.contains("defCellColor: 0,"), props);
    }

    /**
     * A saved node network of two connected nodes: a click on the second node in the Initialize
     * dialog deletes it, and the map keeps just the first.
     */
    @Test
    void aConnectedNodeIsDeleted() throws Exception {
        MainApp app = openMainWindow();
        NMNodeNetwork net = (NMNodeNetwork) place(app, ComponentType.NODENETWORK.name, 100, 200);
        name(net, net.getName());
        onFx(() -> {
            net.createMap();
            net.getMap().setFullConnect(false);
            net.getMap().setInitString("C0:0,C0:2");
            net.getMap().setConnects("C0:0$C0:2");
            net.setInclDisplay(true);
        });
        click(net.getView());
        Stage init = opens(ModelTestSupport.<Button>control(fx(() -> app.getPropertyPane().getCurrent()),
                "initBut")::fire, "Configure Node Network");
        fxRun(() -> {
            for (Node cell : ((Pane) init.getScene().lookup("#grid")).getChildren())
                if ("C0:2".equals(cell.getId())) ModelTestSupport.clicks(cell);
            init.close();
        });
        settle();
        assertEquals("C0:0", fx(() -> net.getMap().getInitString()));
        assertEquals("", fx(() -> net.getMap().getConnects()));
    }

    /**
     * A term, then a flow, left with a bad equation by a click on a good term: the syntax alert
     * shows, the component left is marked and the clicked one is not; Run names just those left.
     */
    @Test
    void aBadEquationLeftByAClickMarksItsOwnComponent() throws Exception {
        MainApp app = openMainWindow();
        NMComponent<?> term = place(app, "Term", 150, 150);
        NMComponent<?> good = place(app, "Term", 350, 150);
        NMComponent<?> flow = place(app, "Flow", 250, 300);
        for (NMComponent<?> comp : List.of(term, good, flow))
            name(comp, comp.getName());
        for (NMComponent<?> left : List.of(term, flow)) {
            ModelTestSupport.edit(app, left, "codeArea", "1 +");
            Stage alert = opens(() -> ModelTestSupport.clicks(good.getView().getNode()), "Error");
            assertEquals("Syntax Errors", fx(() -> ((DialogPane) alert.getScene().getRoot()).getHeaderText()));
            onFx(() -> ModelTestSupport.button(alert, "OK").fire());
            settle();
            assertFalse(fx(left::isCodeOK), left.getName() + " is marked");
            assertTrue(fx(good::isCodeOK), "the clicked term is not");
        }
        AssertionError refused = assertThrows(AssertionError.class, () -> ModelTestSupport.run(app));
        assertEquals("Code Errors: These components have code errors:\n" + app.getMainCapsule().getModelName() + ": "
                + term.getName() + ", " + flow.getName() + "\n", refused.getMessage());
    }

    /** Two toggles clicked, the second with Shift: the initial-value button sets both values. */
    @Test
    void theInitialValueButtonSetsEverySelectedToggle() throws Exception {
        MainApp app = openMainWindow();
        NMToggle a = (NMToggle) place(app, ComponentType.TOGGLE.name, 150, 150);
        NMToggle b = (NMToggle) place(app, ComponentType.TOGGLE.name, 350, 150);
        name(a, a.getName());
        name(b, b.getName());
        click(a.getView());
        shiftClick(b.getView().getNode());
        onFx(() -> enter(control(app.getPropertyPane().getCurrent(), "initValBut"), null));
        assertEquals(List.of(true, true), fx(() -> List.of(a.getValue(), b.getValue())));
    }

    /** Two graph-function terms selected together: Edit Graph opens nothing and leaves no window behind. */
    @Test
    void editGraphWithSeveralTermsSelectedLeavesNoWindowBehind() throws Exception {
        MainApp app = openMainWindow();
        NMTerm a = (NMTerm) place(app, "Term", 150, 150);
        NMTerm b = (NMTerm) place(app, "Term", 350, 150);
        for (NMTerm t : List.of(a, b)) {
            name(t, t.getName());
            ModelTestSupport.edit(app, t, "graphFuncBox", null);
        }
        click(a.getView());
        shiftClick(b.getView().getNode());
        Object pane = fx(() -> app.getPropertyPane().getCurrent());
        onFx(() -> enter(control(pane, "graphFuncButton"), null));
        assertNull(fx(() -> control(pane, "graphFuncStage")));
    }

    /** A Shift-click on the node: press, release, click with Shift held. */
    private static void shiftClick(Node node) throws Exception {
        fxRun(() -> {
            for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED,
                    MouseEvent.MOUSE_CLICKED)) {
                Point2D at = node.localToScene(5, 5);
                Event.fireEvent(node, new MouseEvent(node, node, type, at.getX(), at.getY(), 5, 5, MouseButton.PRIMARY,
                        1, true, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, true, false,
                        true, null));
            }
        });
        settle();
    }
}
