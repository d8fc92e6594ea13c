package nova.view;

import static nova.view.ViewTestSupport.await;
import static nova.view.ViewTestSupport.click;
import static nova.view.ViewTestSupport.drop;
import static nova.view.ViewTestSupport.editors;
import static nova.view.ViewTestSupport.later;
import static nova.view.ViewTestSupport.press;
import static nova.view.ViewTestSupport.snapshot;
import static nova.view.ViewTestSupport.typeOver;
import static nova.view.ViewTestSupport.window;
import static nova.view.ViewTestSupport.titled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMAgentMaker;
import nova.model.components.NMCellMaker;
import nova.model.components.NMComponent;
import nova.model.components.NMMacro;
import nova.model.components.NMSimMaker;

/** The agent, cell and sim maker wizards, opened from the maker's property pane. */
class WizardTest extends AppTestBase {

    private MainApp app;

    @BeforeEach
    void open() throws Exception {
        app = openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        // Closes the wizard and any alerts a failed test left open, so they do not leak into the
        // next test.
        ViewTestSupport.closeOthers(app);
        fxRun(() -> app.getPrimaryStage().close());
    }

    /** Drops the maker, selects it and presses Wizard... in its property pane. */
    private Window launch(String maker) throws Exception {
        // A fresh capsule holds only this maker, which the tests read back through
        // getComponents().
        NMComponent<?> model = drop(app, maker, 300, 250);
        click(model.getView());
        // The Wizard... button has no id, so it is found by its text. A missing button fails the
        // test.
        Button wizard = fx(() -> {
            for (Node node : app.getCapsuleBuilder().getPropPane().lookupAll(".button"))
                if ("Wizard...".equals(((Button) node).getText())) return (Button) node;
            throw new AssertionError("no Wizard... button");
        });
        // The wizard is run without waiting. running completes only when it closes, which finish()
        // awaits.
        running = later(wizard::fire);
        // Every wizard's title ends in "Wizard".
        return window(app, w -> w instanceof Stage && ((Stage) w).getTitle() != null && ((Stage) w).getTitle().endsWith("Wizard"));
    }

    private CompletableFuture<Void> running;

    private static Parent page(Window w) throws Exception {
        return fx(() -> w.getScene().getRoot());
    }

    /** Presses the page button of that id (+ Continuous Variable is ContVar), names the entry, types its code. */
    private void add(Window w, String id, String nameField, String name, String code) throws Exception {
        // settle() lets the new page be built. The root is read after it so the lookups see that
        // page.
        fxRun(() -> ((Button) w.getScene().getRoot().lookup("#" + id)).fire());
        settle();
        Parent pane = page(w);
        fxRun(() -> {
            TextField field = (TextField) pane.lookup("#" + nameField);
            field.setText(name);
            // An ActionEvent on the name field commits the name the way Enter would.
            field.fireEvent(new javafx.event.ActionEvent());
        });
        // The first editor on the entry's page holds its code: the initial value for a variable,
        // the value for a term.
        typeOver(editors(pane).get(0), code);
    }

    /** Finish goes to the last page, where Save writes the entries into the maker. */
    private void finish(Window w, String shot) throws Exception {
        // Save is on the page Finish leads to, so Finish must come first.
        press(w, "Finish");
        snapshot(w, shot);
        press(w, "Save");
        // The entries reach the maker only once the wizard has returned.
        await(running);
    }

    private static List<String> names(List<? extends NMMacro.Nameable> list) {
        List<String> names = new ArrayList<>();
        for (NMMacro.Nameable n : list)
            names.add(n.getName());
        return names;
    }

    @Test
    void agentMakerWizardMakesAVariableAndATerm() throws Exception {
        Window w = launch("AgentMaker");
        // The dropped maker is the only component, so the first one is it.
        NMAgentMaker maker = (NMAgentMaker) app.getCurrentCapsule().getComponents().iterator().next();
        add(w, "ContVar", "varNameField", "energy", "10");
        add(w, "Term", "termNameField", "speed", "2*energy");
        finish(w, "wizard-agent");
        assertEquals(List.of("energy"), names(maker.getContVars()));
        assertEquals("10", maker.getContVars().get(0).getInit());
        assertEquals(List.of("speed"), names(maker.getContTerms()));
        assertEquals("2*energy", maker.getContTerms().get(0).getValue());
    }

    @Test
    void cellMakerWizardMakesAVariable() throws Exception {
        Window w = launch("CellMaker");
        NMCellMaker maker = (NMCellMaker) app.getCurrentCapsule().getComponents().iterator().next();
        add(w, "ContVar", "varNameField", "grass", "5");
        finish(w, "wizard-cell");
        assertEquals(List.of("grass"), names(maker.getContVars()));
        assertEquals("5", maker.getContVars().get(0).getInit());
    }

    @Test
    void simMakerWizardMakesAgentAndCellParts() throws Exception {
        Window w = launch("SimMaker");
        NMSimMaker maker = (NMSimMaker) app.getCurrentCapsule().getComponents().iterator().next();
        // Ids ending in A add to the agent part and ids ending in C to the cell part.
        add(w, "ContVarA", "varNameField", "energy", "10");
        // Back to the main page for the cell's part.
        press(w, "Previous");
        add(w, "TermC", "termNameField", "food", "3");
        finish(w, "wizard-sim");
        assertEquals(List.of("energy"), names(maker.getAgentMaker().getContVars()));
        assertEquals(List.of("food"), names(maker.getCellMaker().getContTerms()));
        assertEquals("3", maker.getCellMaker().getContTerms().get(0).getValue());
    }

    /** Cancel, answered No in the confirmation, leaves the page in use: later edits still reach the entry. */
    @Test
    void editsAfterARefusedCancelAreSaved() throws Exception {
        Window w = launch("AgentMaker");
        NMAgentMaker maker = (NMAgentMaker) app.getCurrentCapsule().getComponents().iterator().next();
        add(w, "ContVar", "varNameField", "energy", "10");
        // The confirmation opens while the Cancel press is still being handled, so the press is
        // run without waiting.
        CompletableFuture<Void> cancel = later(() -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.CANCEL)).fire());
        press(window(app, titled("Cancel Wizard")), "No");
        await(cancel);
        // The page still edits the same entry, so the 12 replaces the 10 on Save.
        typeOver(editors(page(w)).get(0), "12");
        finish(w, "wizard-cancel-no");
        assertEquals("12", maker.getContVars().get(0).getInit());
    }

    /** The Stock / Sequence choice on one continuous variable's page sets that variable alone. */
    @Test
    void stockChoiceSetsOnlyTheShownVariable() throws Exception {
        Window w = launch("AgentMaker");
        NMAgentMaker maker = (NMAgentMaker) app.getCurrentCapsule().getComponents().iterator().next();
        add(w, "ContVar", "varNameField", "a", "1");
        add(w, "ContVar", "varNameField", "b", "2");
        // The page shown is b's, the last one added, so only b may become a stock.
        fxRun(() -> ((RadioButton) w.getScene().getRoot().lookup("#Stock")).fire());
        finish(w, "wizard-stock");
        assertEquals(List.of("a", "b"), names(maker.getContVars()));
        assertFalse(maker.getContVars().get(0).isStock());
        assertTrue(maker.getContVars().get(1).isStock());
    }

    /** An unknown value set named for a discrete variable that has none is refused, and the field is emptied. */
    @Test
    void unknownValueSetForADiscreteVariableWithoutOne() throws Exception {
        Window w = launch("AgentMaker");
        fxRun(() -> ((Button) w.getScene().getRoot().lookup("#DiscVar")).fire());
        settle();
        // The field where a discrete variable's value set is named.
        TextField field = fx(() -> (TextField) w.getScene().getRoot().lookup("#discreteStateField"));
        fxRun(() -> field.setText("colours"));
        // The Error alert opens while Enter is handled, so the event is fired without waiting.
        CompletableFuture<Void> enter = later(() -> field.fireEvent(new javafx.event.ActionEvent()));
        press(window(app, titled("Error")), "OK");
        await(enter);
        // A refused name is cleared from the field rather than kept.
        assertEquals("", fx(field::getText));
    }
}
