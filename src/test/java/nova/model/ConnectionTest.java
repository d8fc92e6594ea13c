package nova.model;

import static nova.model.ModelTestSupport.click;
import static nova.model.ModelTestSupport.control;
import static nova.model.ModelTestSupport.edit;
import static nova.model.ModelTestSupport.name;
import static nova.model.ModelTestSupport.newCapsule;
import static nova.model.ModelTestSupport.openCapsule;
import static nova.model.ModelTestSupport.onFx;
import static nova.model.ModelTestSupport.opens;
import static nova.model.ModelTestSupport.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.model.components.NMTerm;
import nova.project.NMCapsule;
import nova.project.util.Dependency;
import nova.util.Arrow;

/**
 * Components are joined on the canvas: a flow between two stocks, a connector arrow, equations
 * that use other components; renames follow into those equations and a name in use is refused.
 */
class ConnectionTest extends AppTestBase {

    @Test
    void flowsConnectorsAndRenames() throws Exception {
        MainApp app = openMainWindow();

        // A flow from one stock into another, picked in the flow's pane.
        NMState pool = (NMState) place(app, "State", 150, 150);
        name(pool, "Pool");
        NMState tank = (NMState) place(app, "State", 450, 150);
        name(tank, "Tank");
        NMFlow pipe = (NMFlow) place(app, "Flow", 300, 150);
        name(pipe, "pipe");
        // flowIn names the stock drained and flowOut names the stock filled. The asserts below
        // check both ends and both stocks' flow lists.
        edit(app, pipe, "flowIn", pool);
        edit(app, pipe, "flowOut", tank);
        assertSame(pool, pipe.getInFlow());
        assertSame(tank, pipe.getOutFlow());
        assertTrue(pool.getOutFlowNames().contains("pipe"), "Pool drains through pipe");
        assertTrue(tank.getInFlowNames().contains("pipe"), "Tank fills through pipe");

        // Edit > Add Connector, then a click on the source and one on the target.
        NMTerm rate = (NMTerm) place(app, "Term", 150, 320);
        name(rate, "rate");
        edit(app, rate, "codeArea", "3");
        NMTerm twice = (NMTerm) place(app, "Term", 300, 320);
        name(twice, "twice");
        // After Add Connector, the first click picks the source and the second the target, so the
        // order of the clicks sets the arrow's direction.
        onFx(() -> menuItem(app, "addConnector").fire());
        click(rate.getView());
        click(twice.getView());
        // Compared by identity, so another term with the same name would not pass.
        assertTrue(twice.getDependencies().stream().map(Dependency::getSource).anyMatch(s -> s == rate),
                "the connector joins rate to twice");

        // Equations name other components; a rename follows into them.
        edit(app, twice, "codeArea", "rate * 2");
        NMTerm sum = (NMTerm) place(app, "Term", 450, 320);
        name(sum, "sum");
        edit(app, sum, "codeArea", "rate + twice");
        // Only the whole name rate is replaced: "rate + twice" becomes "growth + twice", and
        // twice's own name is untouched.
        name(rate, "growth");
        assertEquals("growth", rate.getName());
        assertEquals("growth * 2", twice.getCode());
        assertEquals("growth + twice", sum.getCode());

        // A name already in use is refused, and nothing that uses either name changes.
        Stage refusal = opens(() -> ModelTestSupport.typeName(twice, "growth"), "Error");
        DialogPane alert = (DialogPane) refusal.getScene().getRoot();
        assertEquals("Name In Use", alert.getHeaderText());
        ModelTestSupport.snapshot(app.getPrimaryStage().getScene(), "model-connections");
        // Closing the refusal must leave the old name, so every check below expects the pre-rename
        // state.
        onFx(refusal::close);
        settle();
        assertEquals("twice", twice.getName());
        assertEquals("growth * 2", twice.getCode());
        assertEquals("growth + twice", sum.getCode());
    }

    /**
     * A flow from a cloud into Pool and one from Pool to a cloud keep their pipes to Pool on the
     * canvas after a capsule switch and after the project is saved and opened again.
     */
    @Test
    void flowPipesToAStockAreDrawnAfterACapsuleSwitchAndAfterOpen(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        NMCapsule main = app.getMainCapsule();
        NMState pool = (NMState) place(app, "State", 300, 150);
        name(pool, "Pool");
        NMFlow fill = (NMFlow) place(app, "Flow", 150, 150);
        name(fill, "fill");
        // fill empties a cloud into Pool and drain empties Pool into a cloud.
        edit(app, fill, "flowOut", pool);
        NMFlow drain = (NMFlow) place(app, "Flow", 450, 150);
        name(drain, "drain");
        edit(app, drain, "flowIn", pool);
        assertPipesToPool(app, "as built");

        newCapsule(app, "Other");
        openCapsule(app, main);
        assertPipesToPool(app, "after a capsule switch");

        File file = dir.resolve("pipes.nmd").toFile();
        // A false from save would let the reopen below load nothing new.
        assertTrue(fx(() -> app.saveProjectFile(file)));
        // Opening replaces the components with new objects, which is why the pipe check looks them
        // up by name on every poll.
        fxRun(() -> app.openProjectFile(file));
        assertPipesToPool(app, "after File > Open");
    }

    /** Waits until the canvas holds a visible pipe between Pool and each of fill and drain. */
    private static void assertPipesToPool(MainApp app, String when) throws Exception {
        // For both flows the arrow's source is the flow and its target is Pool, even for drain,
        // whose flow leaves Pool.
        for (String flow : new String[] { "fill", "drain" })
            until("a visible pipe between " + flow + " and Pool on the canvas " + when, () -> app.getCanvas().getChildren().stream()
                    .anyMatch(n -> n instanceof Arrow && n.isVisible() && ((Arrow) n).getSource() == component(app, flow)
                            && ((Arrow) n).getTarget() == component(app, "Pool")));
    }

    /** The current capsule's component of that name. */
    private static Object component(MainApp app, String name) {
        return app.getCurrentCapsule().getComponents().stream().filter(c -> name.equals(c.getName())).findFirst()
                .orElseThrow(() -> new AssertionError("no " + name));
    }

    /**
     * A name typed key by key into a term's pane changes no equation while it is typed, before and
     * after a capsule switch; Enter then renames the term in the equations once.
     */
    @Test
    void typingANameInATermsPaneChangesNoOtherEquation() throws Exception {
        MainApp app = openMainWindow();
        NMCapsule main = app.getMainCapsule();
        name(place(app, "State", 150, 150), "Pool");
        NMTerm p = (NMTerm) place(app, "Term", 300, 150);
        name(p, "P");
        NMTerm twice = (NMTerm) place(app, "Term", 450, 150);
        name(twice, "twice");
        edit(app, twice, "codeArea", "P * 2");

        // The caret is at the end, so "o" makes the field read "Po".
        TextField field = typeInNameField(app, p, "o");
        assertEquals("P * 2", twice.getCode(), "while Po is typed");
        // A typed carriage return stands for Enter and commits the name.
        fxRun(() -> type(field, "\r"));
        assertEquals("Po * 2", twice.getCode());

        newCapsule(app, "Other");
        openCapsule(app, main);
        TextField again = typeInNameField(app, p, "n", "d");
        // The reopened pane starts from the committed "Po", so "n" and "d" give "Pond".
        assertEquals("Pond", fx(again::getText));
        assertEquals("Po * 2", twice.getCode(), "while Pond is typed after a capsule switch");
        fxRun(() -> type(again, "\r"));
        assertEquals("Pond", p.getName());
        assertEquals("Pond * 2", twice.getCode());
    }

    /** Clicks the term, puts the caret at the end of its pane's name field, and types the keys there. */
    private static TextField typeInNameField(MainApp app, NMTerm term, String... keys) throws Exception {
        click(term.getView());
        TextField field = control(app.getPropertyPane().getCurrent(), "nameField");
        fxRun(() -> {
            // With no window manager the keyboard follows the pointer: the window comes to the
            // front and the pointer goes over the field.
            ((Stage) field.getScene().getWindow()).toFront();
            javafx.geometry.Bounds b = field.localToScreen(field.getBoundsInLocal());
            new javafx.scene.robot.Robot().mouseMove(b.getCenterX(), b.getCenterY());
            field.getScene().getWindow().requestFocus();
            field.requestFocus();
            // The caret goes to the end so typed keys append to the current name.
            field.end();
        });
        // The window's focus arrives from the display server.
        until("the name field focused", field::isFocused);
        for (String key : keys)
            fxRun(() -> type(field, key));
        return field;
    }

    /** A key typed into the field. */
    private static void type(TextField field, String key) {
        // Text fields insert on KEY_TYPED, so the character alone is enough. The key code is left
        // undefined.
        field.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, key, "", KeyCode.UNDEFINED, false, false, false, false));
    }

    /** The Edit menu's item of that id. */
    private static MenuItem menuItem(MainApp app, String id) {
        // Only the top-level items of every menu are searched, and the first item whose id matches
        // is returned.
        for (Menu menu : app.getRootController().getMenuBar().getMenus())
            for (MenuItem item : menu.getItems())
                if (id.equals(item.getId()))
                    return item;
        throw new AssertionError("no menu item " + id);
    }
}
