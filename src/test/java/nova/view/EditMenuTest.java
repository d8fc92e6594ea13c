package nova.view;

import static nova.view.ViewTestSupport.count;
import static nova.view.ViewTestSupport.drag;
import static nova.view.ViewTestSupport.drop;
import static nova.view.ViewTestSupport.field;
import static nova.view.ViewTestSupport.fire;
import static nova.view.ViewTestSupport.item;
import static nova.view.ViewTestSupport.mouse;
import static nova.view.ViewTestSupport.snapshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMComponent;

/** The Edit menu on the canvas: the clipboard items, select all, undo and redo. */
class EditMenuTest extends AppTestBase {

    private MainApp app;

    @BeforeEach
    void open() throws Exception {
        app = openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        fxRun(() -> app.getPrimaryStage().close());
    }

    private Set<String> names() throws Exception {
        return fx(() -> {
            Set<String> names = new HashSet<>();
            for (NMComponent<?> c : app.getCurrentCapsule().getComponents())
                names.add(c.getName());
            return names;
        });
    }

    @Test
    void clipboardItemsActOnTheSelection() throws Exception {
        drop(app, "State", 150, 150);
        drop(app, "Term", 350, 150);
        // Nothing selected yet: cut, copy and delete are greyed out.
        assertTrue(item(app, "cut").isDisable());
        assertTrue(item(app, "copy").isDisable());
        assertTrue(item(app, "delete").isDisable());

        fire(app, "selectAll");
        assertEquals(2, (int) fx(() -> app.getCanvas().getSelectedComps().size()));
        assertFalse(item(app, "copy").isDisable());

        fire(app, "copy");
        fire(app, "paste");
        assertEquals(4, count(app));
        // A set of names reaches 4 only if the pasted components did not reuse the originals'
        // names.
        assertEquals(4, names().size(), "pasted components get names of their own");
        assertEquals(2, (int) fx(() -> app.getCanvas().getSelectedComps().size()), "the pasted ones are selected");
        snapshot(app.getPrimaryStage(), "edit-pasted");

        // Cut takes the selection, the two just pasted, and paste brings them back from the
        // clipboard.
        fire(app, "cut");
        assertEquals(2, count(app));
        fire(app, "paste");
        assertEquals(4, count(app));

        fire(app, "selectAll");
        fire(app, "delete");
        assertEquals(0, count(app));
        // Deleting emptied the selection, so cut goes grey again.
        assertTrue(item(app, "cut").isDisable(), "the selection went with the deletion");
    }

    /** A selection band dragged up and to the left from the press selects what it covers. */
    @Test
    void aBandDraggedUpAndLeftSelects() throws Exception {
        NMComponent<?> term = drop(app, "Term", 200, 200);
        fire(app, "selectAll");
        Node pane = field(app.getCanvas(), "compPane");
        // From (400, 400) to (100, 100) on the pane the band runs up and to the left over the term
        // at (200, 200); the events take scene points.
        Point2D from = fx(() -> pane.localToScene(400, 400)), to = fx(() -> pane.localToScene(100, 100));
        fxRun(() -> {
            mouse(pane, MouseEvent.MOUSE_PRESSED, from.getX(), from.getY(), true);
            mouse(pane, MouseEvent.MOUSE_DRAGGED, to.getX(), to.getY(), true);
            mouse(pane, MouseEvent.MOUSE_RELEASED, to.getX(), to.getY(), false);
        });
        settle();
        // A list, not a set, is compared, so the term, already selected by selectAll and covered
        // again by the band, must be selected once and only once.
        assertEquals(List.of(term.getView()), fx(() -> List.copyOf(app.getCanvas().getSelectedComps())));
    }

    @Test
    void undoAndRedoOfAddMoveAndDelete() throws Exception {
        NMComponent<?> term = drop(app, "Term", 200, 200);
        // The undo item's text names the last undoable action.
        assertEquals("Undo New Component", item(app, "undo").getText());
        fire(app, "undo");
        assertEquals(0, count(app));
        fire(app, "redo");
        assertEquals(1, count(app));
        String name = term.getName();
        assertFalse(name.isEmpty());

        Node token = fx(() -> term.getView().getNode());
        double x0 = fx(token::getLayoutX), y0 = fx(token::getLayoutY);
        drag(term.getView(), 96, 48);
        double x1 = fx(token::getLayoutX), y1 = fx(token::getLayoutY);
        // The dragged token may land up to 4 px off; undo and redo must restore positions within
        // half a pixel.
        assertEquals(x0 + 96, x1, 4);
        assertEquals(y0 + 48, y1, 4);
        assertEquals("Undo Move", item(app, "undo").getText());
        fire(app, "undo");
        assertEquals(x0, fx(token::getLayoutX), 0.5);
        assertEquals(y0, fx(token::getLayoutY), 0.5);
        fire(app, "redo");
        assertEquals(x1, fx(token::getLayoutX), 0.5);

        // The term is selected (the redo pasted it back); select all and delete.
        fire(app, "selectAll");
        fire(app, "delete");
        assertEquals(0, count(app));
        fire(app, "undo");
        // Undo restores the deleted term under its old name, not a new one.
        assertEquals(Set.of(name), names(), "the deleted term comes back with its name");
        fire(app, "redo");
        assertEquals(0, count(app));
        // Everything undone has been redone, so redo goes grey.
        assertTrue(item(app, "redo").isDisable(), "nothing left to redo");
    }
}
