package nova.view;

import static nova.view.ViewTestSupport.count;
import static nova.view.ViewTestSupport.drop;
import static nova.view.ViewTestSupport.field;
import static nova.view.ViewTestSupport.fire;
import static nova.view.ViewTestSupport.item;
import static nova.view.ViewTestSupport.snapshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMChip;
import nova.model.components.NMComponent;
import nova.project.NMCapsule;

/** The capsule list's new-capsule button and the Capsule menu. */
class CapsuleMenuTest extends AppTestBase {

    private MainApp app;

    @BeforeEach
    void open() throws Exception {
        app = openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        fxRun(() -> app.getPrimaryStage().close());
    }

    private List<String> capsules() throws Exception {
        return fx(() -> {
            List<String> names = new ArrayList<>();
            for (NMCapsule c : app.getProject().getCapsules())
                names.add(c.getModelName());
            return names;
        });
    }

    private List<String> componentsOf(NMCapsule capsule) throws Exception {
        return fx(() -> {
            List<String> names = new ArrayList<>();
            for (NMComponent<?> c : capsule.getComponents())
                names.add(c.getName());
            return names;
        });
    }

    /** The + button of the capsule list. */
    private NMCapsule newCapsule() throws Exception {
        Button add = field(app.getCapsuleBuilder(), "addCapBut");
        fxRun(add::fire);
        // The new capsule is current only once the FX thread has handled the button.
        settle();
        return app.getCurrentCapsule();
    }

    @Test
    void newDuplicateCopyAndPasteCapsules() throws Exception {
        NMCapsule main = app.getMainCapsule();
        NMCapsule added = newCapsule();
        assertEquals(2, capsules().size());
        assertNotSame(main, added);
        assertTrue(fx(() -> app.getCapsuleBuilder().getCapView().getItems().contains(added)), "listed");

        // The term goes into the added capsule, which is current, so its duplicate must carry
        // exactly one component.
        drop(app, "Term", 150, 150);
        fire(app, "dupCap");
        NMCapsule dup = app.getCurrentCapsule();
        assertEquals(3, capsules().size());
        assertNotSame(added, dup);
        assertFalse(dup.getModelName().equals(added.getModelName()), "the copy has a name of its own");
        assertEquals(1, componentsOf(dup).size(), "with the components of the original");

        fire(app, "copyCap");
        fire(app, "pasteCap");
        assertEquals(4, capsules().size());
        assertEquals(1, componentsOf(app.getCurrentCapsule()).size());
        // The set is as large as the list only if no two capsule names repeat.
        assertEquals(4, new java.util.HashSet<>(capsules()).size(), "every capsule named apart");
        snapshot(app.getPrimaryStage(), "capsule-pasted");
    }

    @Test
    void pushDownAndPullUpMoveTheSelection() throws Exception {
        NMCapsule main = app.getMainCapsule();
        drop(app, "Term", 150, 150);
        drop(app, "State", 300, 150);
        // Both are off here: nothing is selected yet and the main capsule has no capsule above it.
        assertTrue(item(app, "pushdown").isDisable(), "nothing selected to push down");
        assertTrue(item(app, "pullup").isDisable(), "the main capsule has nothing above it");
        fire(app, "selectAll");
        fire(app, "pushdown");
        NMCapsule down = app.getCurrentCapsule();
        assertNotSame(main, down);
        assertEquals(2, capsules().size());
        // count reads the current capsule, which pushing down switched to the new one.
        assertEquals(2, count(app), "the selection went down into the new capsule");
        assertEquals(0, componentsOf(main).size());

        // The main capsule uses the new one through a chip; from there the components can go back up.
        fxRun(() -> app.switchCapsule(main));
        // Dropping the chip prefix plus a capsule's name places a chip that wraps that capsule.
        NMComponent<?> chip = drop(app, CanvasController.ChipPrefix + down.getModelName(), 200, 200);
        assertTrue(chip instanceof NMChip);
        assertSame(down, ((NMChip) chip).getMyWrappee());
        fxRun(() -> app.switchCapsule(down));
        assertFalse(item(app, "pullup").isDisable());
        fire(app, "selectAll");
        fire(app, "pullup");
        assertSame(main, app.getCurrentCapsule());
        assertEquals(0, componentsOf(down).size());
        // Three: the chip dropped earlier plus the two components pulled up.
        assertEquals(3, componentsOf(main).size(), "the chip and the two pulled up");
    }

    @Test
    void newCapsuleAsProjectOpensItInAWindowOfItsOwn() throws Exception {
        NMCapsule added = newCapsule();
        drop(app, "Term", 150, 150);
        // Copied before the action so the new window can be told apart from those already open.
        List<Window> before = fx(() -> new ArrayList<>(Window.getWindows()));
        fire(app, "New Capsule as Project");
        Stage child = fx(() -> {
            for (Window w : Window.getWindows())
                if (!before.contains(w) && w instanceof Stage && w.getScene().lookup(".menu-bar") != null)
                    return (Stage) w;
            return null;
        });
        try {
            assertTrue(child != null && child.isShowing(), "a second main window");
            assertTrue(fx(child::getTitle).endsWith(added.getModelName()), fx(child::getTitle));
            snapshot(child, "capsule-as-project");
        } finally {
            // Closes the second window even when an assertion fails, so it does not outlive the
            // test.
            if (child != null) fxRun(child::close);
        }
    }
}
