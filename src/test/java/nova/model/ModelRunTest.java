package nova.model;

import static nova.model.ModelTestSupport.control;
import static nova.model.ModelTestSupport.edit;
import static nova.model.ModelTestSupport.enter;
import static nova.model.ModelTestSupport.name;
import static nova.model.ModelTestSupport.onFx;
import static nova.model.ModelTestSupport.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import MIRITO.Clock;
import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMComponent;
import nova.runtime.NRTMain;
import nova.view.CapsuleBuilderController;
import nova.view.properties.PropertyController;

/**
 * A model built in the editor is written as a schema script and run by the engine, as the Run
 * button does; the values come out as its equations give them.
 */
public class ModelRunTest extends AppTestBase {

    @Test
    void modelBuiltInTheEditorRunsToItsValues() throws Exception {
        // Every test opens its own main window, so the components and clock settings below start
        // from a fresh project.
        MainApp app = openMainWindow();
        // The end is typed as a double, so the builder's end field receives "5.0" through enter().
        clock(app, 5, Clock.Method.Euler);

        NMComponent<?> pool = place(app, "State", 200, 200);
        name(pool, "Pool");
        edit(app, pool, "initialArea", "100");
        NMComponent<?> drain = place(app, "Flow", 400, 200);
        name(drain, "drain");
        // Choosing Pool as the flow's source makes drain take its value out of Pool at each step.
        edit(app, drain, "flowIn", pool);
        edit(app, drain, "codeArea", "0.1 * Pool");
        NMComponent<?> half = place(app, "Term", 200, 350);
        name(half, "half");
        edit(app, half, "codeArea", "Pool / 2");
        // A power written over two lines is a power all the same.
        NMComponent<?> square = place(app, "Term", 400, 350);
        name(square, "square");
        edit(app, square, "codeArea", "Pool ^\n2");

        NRTMain runtime = ModelTestSupport.run(app);

        // Each of the five steps takes a tenth of Pool, so Pool keeps 0.9 of itself: 100 * 0.9^5 =
        // 59.049, which makes half 29.5245 and square about 3486.78.
        double expected = 100 * Math.pow(0.9, 5);
        assertEquals(expected, ModelTestSupport.value(runtime, "Pool"), 1e-9);
        assertEquals(expected / 2, ModelTestSupport.value(runtime, "half"), 1e-9);
        assertEquals(expected * expected, ModelTestSupport.value(runtime, "square"), 1e-9);
        // The snapshot is written under target and is not compared against anything.
        ModelTestSupport.snapshot(runtime.getScene(), "model-run");
    }

    /** A flow picked "From" one stock "To" another in its pane drains the first and fills the second. */
    @Test
    void flowFromOneStockToAnotherDrainsTheFirstAndFillsTheSecond() throws Exception {
        MainApp app = openMainWindow();
        clock(app, 3, Clock.Method.Euler);
        NMComponent<?> tub = place(app, "State", 150, 200);
        name(tub, "Tub");
        edit(app, tub, "initialArea", "10");
        NMComponent<?> tank = place(app, "State", 450, 200);
        name(tank, "Tank");
        NMComponent<?> pipe = place(app, "Flow", 300, 200);
        name(pipe, "pipe");
        edit(app, pipe, "codeArea", "2");
        // From and To are found by the text of their labels, not by field name, so a renamed label
        // fails here with "no label".
        onFx(() -> {
            enter(labelled(app, "From"), tub);
            enter(labelled(app, "To"), tank);
        });

        NRTMain runtime = ModelTestSupport.run(app);
        // Three steps of 2 out of 10 leave 4 in Tub. Tank is given no initial value, and the
        // assertion expects it to start at 0 and receive the same 6.
        assertEquals(4, ModelTestSupport.value(runtime, "Tub"), 1e-9);
        assertEquals(6, ModelTestSupport.value(runtime, "Tank"), 1e-9);
    }

    /** The control that follows the label of that text in the open property pane. */
    private static Node labelled(MainApp app, String text) {
        // Every node carrying the label style class is cast to Label, so any other node with that
        // class would throw ClassCastException here.
        for (Node label : ((PropertyController<?>) app.getPropertyPane().getCurrent()).getPane().lookupAll(".label"))
            if (text.equals(((Label) label).getText())) {
                List<Node> row = label.getParent().getChildrenUnmodifiable();
                // The control must be the next sibling of its label in the same parent. A label
                // that is last in its row would throw IndexOutOfBoundsException.
                return row.get(row.indexOf(label) + 1);
            }
        throw new AssertionError("no label " + text);
    }

    /**
     * An agent maker whose agents turn (a Heading sequence) runs: its generated agent schema
     * carries the initialisation order the engine needs.
     */
    @Test
    void agentMakerWithAHeadingRuns() throws Exception {
        MainApp app = openMainWindow();
        clock(app, 5, Clock.Method.Euler);
        NMComponent<?> maker = place(app, "AgentMaker", 300, 300);
        name(maker, "Walker");
        edit(app, maker, "headingField", "Heading + 1");
        edit(app, maker, "speedField", "0");
        // The maker is clicked again so that its pane is the installed one when the output
        // controls are read from it.
        ModelTestSupport.click(maker.getView());
        onFx(() -> {
            Object pane = app.getPropertyPane().getCurrent();
            // Output h is what the run is read back through, as Walker.h(0).
            ModelTestSupport.<TextField>control(pane, "outputIdent").setText("h");
            ModelTestSupport.<TextField>control(pane, "outputValue").setText("Heading");
            ModelTestSupport.<Button>control(pane, "addOutput").fire();
        });

        NRTMain runtime = ModelTestSupport.run(app);
        // Heading starts at init_heading (0) and turns by one a step: 5 after five steps.
        assertEquals(5.0, ModelTestSupport.value(runtime, "Walker.h(0)"));
    }

    /**
     * A maker's variables are initialised in the order their initial expressions need (a uses
     * b, so b comes first); variables that need each other in a circle are refused by the engine.
     */
    @Test
    void makerVariablesInitialiseInTheirOrderAndACircleIsRefused() throws Exception {
        MainApp app = openMainWindow();
        clock(app, 2, Clock.Method.Euler);
        NMComponent<?> maker = place(app, "AgentMaker", 300, 300);
        name(maker, "Walker");
        // Two continuous variables give the pane two tabs, numbered 0 and 1 for variable().
        edit(app, maker, "contsCountSpin", 2);
        // a is listed first but its initial value uses b. The value 3 (b = 2, plus one) only comes
        // out if b is initialised first. The next expression "a" keeps a at 3 through both steps.
        variable(app, 0, "a", "b + 1", "a");
        variable(app, 1, "b", "2", "b");
        onFx(() -> {
            Object pane = app.getPropertyPane().getCurrent();
            ModelTestSupport.<TextField>control(pane, "outputIdent").setText("h");
            ModelTestSupport.<TextField>control(pane, "outputValue").setText("a");
            ModelTestSupport.<Button>control(pane, "addOutput").fire();
        });
        assertEquals(3.0, ModelTestSupport.value(ModelTestSupport.run(app), "Walker.h(0)"));

        // Clicking the maker puts its pane back as the current one, because variable() reads that
        // pane.
        ModelTestSupport.click(maker.getView());
        // a now needs b and b needs a, which is the circle the engine refuses.
        variable(app, 1, "b", "a + 1", "b");
        // run() turns the engine's refusal dialog into an AssertionError whose message is the
        // header, then ": ", then the content. The test below checks the header.
        AssertionError refused = assertThrows(AssertionError.class, () -> ModelTestSupport.run(app));
        assertTrue(refused.getMessage().startsWith("Circular Initialization Error"), refused.getMessage());
    }

    /** Fills the maker pane's tab of continuous variable i: its name, initial and next. */
    private static void variable(MainApp app, int i, String name, String initial, String next) throws Exception {
        onFx(() -> {
            TabPane tabs = control(app.getPropertyPane().getCurrent(), "contsPane");
            // Tab i must already exist; it is created from contsCountSpin, and a missing tab
            // throws IndexOutOfBoundsException.
            Node tab = tabs.getTabs().get(i).getContent();
            ((TextField) tab.lookup("#varNameField")).setText(name);
            // The first child of initPane is the control that enter() types into, with the
            // control's type deciding how the value goes in.
            enter(((Pane) tab.lookup("#initPane")).getChildren().get(0), initial);
            enter(((Pane) tab.lookup("#nextPane")).getChildren().get(0), next);
        });
    }

    /** The clock's end and method, typed and picked in the builder's Clock panel. */
    public static void clock(MainApp app, double end, Clock.Method method) throws Exception {
        CapsuleBuilderController builder = app.getCapsuleBuilder();
        onFx(() -> {
            enter(control(builder, "endField"), end);
            // The method is set as a value of the box, not typed as text.
            enter(control(builder, "methodBox"), method);
        });
    }
}
