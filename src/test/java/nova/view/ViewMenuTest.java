package nova.view;

import static nova.view.ViewTestSupport.click;
import static nova.view.ViewTestSupport.drop;
import static nova.view.ViewTestSupport.field;
import static nova.view.ViewTestSupport.fire;
import static nova.view.ViewTestSupport.item;
import static nova.view.ViewTestSupport.snapshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.geometry.Point2D;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.IOComponent;
import nova.model.components.NMComponent;
import nova.util.Arrow;

/** The View menu: arrow and bead display modes, snap to grid, zoom, reset arrows, pin/unpin. */
class ViewMenuTest extends AppTestBase {

    private MainApp app;

    @BeforeEach
    void open() throws Exception {
        app = openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        fxRun(() -> app.getPrimaryStage().close());
    }

    /** Two terms joined by a connector the user draws: Add Connector, click the source, click the target. */
    private Arrow connect() throws Exception {
        NMComponent<?> a = drop(app, "Term", 150, 150);
        NMComponent<?> b = drop(app, "Term", 400, 300);
        fire(app, "addConnector");
        click(a.getView());
        click(b.getView());
        List<Arrow> arrows = fx(() -> new ArrayList<>(app.getCanvas().getConnectorManager().getAllConnections()));
        assertEquals(1, arrows.size(), "the connector was drawn");
        fxRun(() -> app.getCanvas().emptySelecteds());
        return arrows.get(0);
    }

    /** The user picks a radio item of the View menu. */
    private void choose(String idOrText) throws Exception {
        RadioMenuItem radio = (RadioMenuItem) item(app, idOrText);
        fxRun(() -> {
            radio.setSelected(true);
            radio.fire();
        });
        settle();
    }

    private List<Circle> beads() throws Exception {
        return fx(() -> {
            List<Circle> circles = new ArrayList<>();
            for (Object bead : app.getCanvas().getConnectorManager().getBeadList())
                circles.add(field(bead, "circle"));
            return circles;
        });
    }

    @Test
    void arrowAndBeadModes() throws Exception {
        Arrow arrow = connect();
        assertTrue(fx(arrow::isVisible));

        choose("OFF");
        assertEquals(MainApp.ArrowState.OFF, app.getArrowState());
        assertFalse(fx(arrow::isVisible));
        choose("HILITE");
        assertFalse(fx(arrow::isVisible), "highlight shows only the arrows of selected components");
        fire(app, "selectAll");
        assertTrue(fx(arrow::isVisible));
        choose("ON");
        fxRun(() -> app.getCanvas().emptySelecteds());
        assertTrue(fx(arrow::isVisible));

        // A double click on the connector's line puts a bead on it.
        fxRun(() -> {
            Line line = (Line) arrow.lookupAll("*").stream().filter(n -> n instanceof Line).findFirst().get();
            Point2D mid = line.localToScene((line.getStartX() + line.getEndX()) / 2, (line.getStartY() + line.getEndY()) / 2);
            ViewTestSupport.mouse(line, MouseEvent.MOUSE_PRESSED, mid.getX(), mid.getY(), true, 2);
        });
        assertEquals(1, beads().size());
        assertFalse(item(app, "Show Beads").isVisible(), "the menu offers only the other bead state");
        choose("Hide Beads");
        assertEquals(MainApp.BeadState.OFF, app.getBeadState());
        for (Circle bead : beads())
            assertEquals(List.of("bead_invisible"), fx(() -> List.copyOf(bead.getStyleClass())), "drawn transparent");
        assertTrue(item(app, "Show Beads").isVisible());
        assertFalse(item(app, "Hide Beads").isVisible());
        snapshot(app.getPrimaryStage(), "view-beads-hidden");
        choose("Show Beads");
        for (Circle bead : beads())
            assertEquals(List.of("bead"), fx(() -> List.copyOf(bead.getStyleClass())));
    }

    @Test
    void snapToGridPutsComponentsOnTheGrid() throws Exception {
        NMComponent<?> term = drop(app, "Term", 150, 150);
        Region token = fx(() -> term.getView().getNode());
        until("the dropped token laid out", () -> token.getWidth() > 0 && token.getHeight() > 0);
        fxRun(() -> token.relocate(123.0, 77.0));
        fire(app, "Snap to Grid");
        double x = fx(() -> term.getView().getSweetXCenter().doubleValue());
        double y = fx(() -> term.getView().getSweetYCenter().doubleValue());
        assertEquals(0, x % CanvasController.XGRID, 1e-6);
        assertEquals(0, y % CanvasController.YGRID, 1e-6);
        assertEquals(123.0, fx(token::getLayoutX), CanvasController.XGRID / 2);
    }

    @Test
    void shiftWheelZoomsAndResetZoomUndoesIt() throws Exception {
        drop(app, "Term", 150, 150);
        CanvasController canvas = app.getCanvas();
        StackPane stack = field(canvas, "compStack");
        ScrollPane scroll = field(canvas, "scroll");
        fxRun(() -> scroll.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 300, 300, 300, 300, true, false, false, false,
                false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
        assertEquals(CanvasController.SCALE_DELTA, fx(stack::getScaleX), 1e-9);
        fire(app, "Reset Zoom");
        assertEquals(1.0, fx(stack::getScaleX), 1e-9);
        assertEquals(1.0, fx(stack::getScaleY), 1e-9);
    }

    @Test
    void resetArrowsPutsBackAConnectorsArrow() throws Exception {
        Arrow arrow = connect();
        fxRun(() -> app.getCanvas().remove(arrow));
        assertFalse(fx(() -> app.getCanvas().getChildren().contains(arrow)));
        fire(app, "Reset Arrows");
        assertTrue(fx(() -> app.getCanvas().getChildren().contains(arrow)));
    }

    @Test
    void pinUnpinTogglesEveryDisplayAndControl() throws Exception {
        IOComponent<?> slider = (IOComponent<?>) drop(app, "Slider", 150, 150);
        IOComponent<?> table = (IOComponent<?>) drop(app, "Table", 400, 150);
        assertFalse(Boolean.TRUE.equals(slider.isPinned()));
        fire(app, "Pin/Unpin Displays");
        assertTrue(slider.isPinned());
        assertTrue(table.isPinned());
        fxRun(() -> table.setPinned(false));
        fire(app, "Pin/Unpin Displays");
        assertTrue(table.isPinned(), "one unpinned display makes the item pin them all");
        fire(app, "Pin/Unpin Displays");
        assertFalse(slider.isPinned());
        assertFalse(table.isPinned());
    }
}
