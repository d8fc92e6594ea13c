package plugins;

import static nova.AppTestBase.fx;
import static nova.AppTestBase.fxRun;
import static nova.AppTestBase.settle;
import static nova.AppTestBase.until;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import MIRITO.Engine;
import nova.MainApp;
import nova.model.components.NMComponent;
import nova.runtime.NRTMain;
import nova.view.CanvasController;
import nova.view.components.util.ViewToken;

/** What the plug-in and R tests share: placing, the property pane, running as the Run button does. */
@SuppressWarnings("unchecked")
public final class PlugInTestSupport {

    private PlugInTestSupport() {
    }

    /** Drops the palette label on the canvas at x,y, as the canvas's drop handler does. */
    public static NMComponent<?> place(MainApp app, String label, double x, double y) throws Exception {
        NMComponent<?> placed = fx(() -> {
            Set<NMComponent<?>> before = new HashSet<>(app.getCurrentCapsule().getComponents());
            Method drop = CanvasController.class.getDeclaredMethod("createComponent", String.class, double.class, double.class);
            drop.setAccessible(true);
            if (!(Boolean) drop.invoke(app.getCanvas(), label, x, y))
                throw new AssertionError("the canvas refused " + label);
            for (NMComponent<?> c : app.getCurrentCapsule().getComponents())
                if (!before.contains(c))
                    return c;
            throw new AssertionError("nothing placed for " + label);
        });
        settle();
        return placed;
    }

    /**
     * Presses Enter in the name field a new token opens, then clicks the token, and gives back the
     * controller of the property pane the click opens.
     */
    public static Object open(MainApp app, NMComponent<?> comp) throws Exception {
        fxRun(() -> {
            ViewToken node = comp.getView().getNode();
            if (node.isNameChanging() && node.lookup(".text-field") != null)
                node.lookup(".text-field").fireEvent(new ActionEvent());
            for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
                Event.fireEvent(node, new MouseEvent(node, node, type, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                        false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, true, false, true, null));
        });
        settle();
        return fx(() -> app.getPropertyPane().getCurrent());
    }

    /** A field (control, panel part) of the object or its superclasses. */
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new AssertionError(owner.getClass().getSimpleName() + " has no " + name);
    }

    /** Puts the value into the pane's control as a user does: clicks, picks, or types and presses Enter. */
    public static void enter(Object pane, String control, Object value) throws Exception {
        Object c = field(pane, control);
        fxRun(() -> {
            if (c instanceof ButtonBase) {
                ((ButtonBase) c).fire();
            } else if (c instanceof Spinner) {
                ((Spinner<Object>) c).getValueFactory().setValue(value);
            } else {
                TextInputControl text = (TextInputControl) c;
                text.setText(String.valueOf(value));
                text.fireEvent(new ActionEvent());
            }
        });
    }

    /** Presses the main window's Run button and waits for the run window's model to be reset. */
    public static NRTMain run(MainApp app) throws Exception {
        ButtonBase launch = field(app.getCapsuleBuilder(), "launchBut");
        fxRun(launch::fire);
        settle();
        NRTMain rt = app.getRuntime();
        until("the run window's model loaded", () -> rt.getCapsule() != null && rt.getClock() != null);
        return rt;
    }

    /** Clicks the run window's Step button n times, each time waiting for the step to finish. */
    public static void step(NRTMain rt, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            double before = rt.getClock().current;
            int k = i + 1;
            fxRun(() -> {
                Node step = rt.getController().button("step");
                Event.fireEvent(step, new MouseEvent(step, step, MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                        false, false, false, false, false, false, false, true, false, true, null));
            });
            // The step is done when the clock has moved and let go of its task.
            until("step " + k + " of " + n + " finished", () -> rt.getClock().current != before && field(rt.getClock(), "runner") == null);
            settle();
        }
    }

    /** The value of an expression in the running model's main capsule. */
    public static double value(NRTMain rt, String expression) throws Exception {
        return ((Number) Engine.eval(expression, rt.getCapsule().scope)).doubleValue();
    }

    /** Saves a snapshot of the scene to target/<name>.png. */
    public static void snapshot(Scene scene, String name) throws Exception {
        fxRun(() -> {
            try {
                ImageIO.write(SwingFXUtils.fromFXImage(scene.snapshot(null), null), "png", new File("target", name + ".png"));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
}
