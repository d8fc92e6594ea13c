package nova.model;

import static nova.AppTestBase.fx;
import static nova.AppTestBase.fxRun;
import static nova.AppTestBase.settle;
import static nova.AppTestBase.until;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import MIRITO.Engine;
import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMPinInput;
import nova.project.NMCapsule;
import nova.runtime.NRTMain;
import nova.view.CanvasController;
import nova.view.components.NVComponent;
import nova.view.components.util.ViewToken;
import nova.view.util.codemirror.CodeEditor;

/**
 * What the model and project tests share: placing as the palette's drop does, clicking a token,
 * typing into pane controls, running the model, snapshots.
 */
@SuppressWarnings("unchecked")
public final class ModelTestSupport {

    private ModelTestSupport() {
    }

    /**
     * Drops the palette label's text on the canvas at x,y, as CanvasController's drop handler does,
     * and gives back the component it placed.
     */
    public static NMComponent<?> place(MainApp app, String label, double x, double y) throws Exception {
        NMComponent<?> placed = fx(() -> {
            // The placed component is found as the one missing from this copy. If a drop added
            // several, whichever comes first in iteration order is returned.
            Set<NMComponent<?>> before = new HashSet<>(app.getCurrentCapsule().getComponents());
            if (!drop(app, label, x, y))
                throw new AssertionError("the canvas refused " + label);
            for (NMComponent<?> c : app.getCurrentCapsule().getComponents())
                if (!before.contains(c))
                    return c;
            throw new AssertionError("nothing placed for " + label);
        });
        // settle() lets the FX work queued by the drop run before the caller continues, such as
        // the new token opening its name field.
        settle();
        return placed;
    }

    /** The canvas's drop handler for the dragged text, on the FX thread: true when it placed it. */
    public static boolean drop(MainApp app, String label, double x, double y) {
        try {
            // The private drop handler is reached by reflection. Renaming it or changing its
            // parameter types shows up as the AssertionError below, as does an exception thrown
            // inside it.
            Method drop = CanvasController.class.getDeclaredMethod("createComponent", String.class, double.class,
                    double.class);
            drop.setAccessible(true);
            return (Boolean) drop.invoke(app.getCanvas(), label, x, y);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A user's click on the component's token: press, release, click. */
    public static void click(NVComponent<?> view) throws Exception {
        click(view.getNode());
    }

    /** A user's primary click on the node: press, release, click. */
    public static void click(Node node) throws Exception {
        fxRun(() -> clicks(node));
        settle();
    }

    /** The body of {@link #click}, run on the FX thread (so it can open a modal window). */
    public static void clicks(Node node) {
        // The order press, release, click is what a real click sends. Handlers that act on the
        // click can depend on having seen the press first.
        for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED,
                MouseEvent.MOUSE_CLICKED))
            Event.fireEvent(node, mouse(node, type));
    }

    /** A primary-button mouse event of that type on the node. */
    public static MouseEvent mouse(Node node, EventType<MouseEvent> type) {
        Point2D at = node.localToScene(5, 5);
        // Only the press has the primary button down. Click count is 1, the event is marked
        // synthesized, and stillSincePress is true, so the event does not read as the end of a
        // drag.
        return new MouseEvent(node, node, type, at.getX(), at.getY(), 5, 5, MouseButton.PRIMARY, 1, false, false,
                false, false, type == MouseEvent.MOUSE_PRESSED, false, false, true, false, true, null);
    }

    /**
     * Renames the component in its token's name field, as a user types a name and presses Enter
     * (a new token opens that field itself); a comment has no name field.
     */
    public static void name(NMComponent<?> comp, String name) throws Exception {
        fxRun(() -> typeName(comp, name));
        settle();
    }

    /** The body of {@link #name}, run on the FX thread. */
    public static void typeName(NMComponent<?> comp, String name) {
        ViewToken token = comp.getView().getNode();
        // The field is opened only when the token is not already renaming, because a freshly
        // placed token opens it by itself.
        if (!token.isNameChanging()) token.newname();
        TextField field = (TextField) token.lookup(".text-field");
        // A token without a text field, such as a comment's, is left as it is, so name() has no
        // effect on it.
        if (field == null) return;
        field.setText(name);
        // The ActionEvent stands for pressing Enter and commits the name.
        field.fireEvent(new ActionEvent());
    }

    /** The control the installed property pane keeps under that field name (its fx:id). */
    public static <C> C control(Object controller, String id) throws Exception {
        // The walk goes up the superclasses so controls declared in a base controller are found
        // too. A field in a subclass hides one of the same name above it.
        for (Class<?> c = controller.getClass(); c != null; c = c.getSuperclass())
            try {
                Field field = c.getDeclaredField(id);
                field.setAccessible(true);
                // The cast is unchecked. A control of the wrong type fails with ClassCastException
                // where the caller uses it.
                return (C) field.get(controller);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new AssertionError(controller.getClass().getSimpleName() + " has no control " + id);
    }

    /** Puts the value into the control as a user does: ticks, picks, types and presses Enter. */
    public static void enter(Object control, Object value) {
        // ButtonBase is tested first, so a check box is fired and the value is ignored. Callers
        // pass null, and each call toggles the box.
        if (control instanceof ButtonBase) {
            ((ButtonBase) control).fire();
        } else if (control instanceof Spinner) {
            ((Spinner<Object>) control).getValueFactory().setValue(value);
        } else if (control instanceof ChoiceBox) {
            ((ChoiceBox<Object>) control).setValue(value);
        } else if (control instanceof ComboBoxBase) {
            ((ComboBoxBase<Object>) control).setValue(value);
        } else if (control instanceof CodeEditor) {
            ((CodeEditor) control).setText((String) value);
        } else {
            // Any control not matched above must be a TextInputControl, or this cast fails.
            // String.valueOf turns 5.0 into "5.0" and null into "null".
            TextInputControl text = (TextInputControl) control;
            text.setText(String.valueOf(value));
            text.fireEvent(new ActionEvent());
        }
    }

    /**
     * Starts the action on the FX thread without waiting for it (it opens a modal window) and
     * gives back the showing window whose title starts with the prefix.
     */
    public static Stage opens(Runnable action, String titlePrefix) throws Exception {
        // runLater is used because an action that shows a modal window does not return until that
        // window closes, so waiting for it here would never end.
        Platform.runLater(action);
        // The loop checks 200 times, 50 ms apart, so it gives up after about 10 seconds.
        for (int i = 0; i < 200; i++) {
            Stage stage = fx(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof Stage && w.isShowing() && ((Stage) w).getTitle() != null
                            && ((Stage) w).getTitle().startsWith(titlePrefix))
                        return (Stage) w;
                return null;
            });
            if (stage != null) return stage;
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + titlePrefix);
    }

    /** The button of that text in the window. */
    public static Button button(Window window, String text) {
        for (Node node : window.getScene().getRoot().lookupAll(".button"))
            if (node instanceof Button && text.equals(((Button) node).getText()))
                return (Button) node;
        throw new AssertionError("no button " + text);
    }

    /** Code run on the FX thread that may throw. */
    public interface FxCode {
        void run() throws Exception;
    }

    /** Runs the code on the FX thread and waits for it. */
    public static void onFx(FxCode code) throws Exception {
        fx(() -> {
            code.run();
            return null;
        });
    }

    /** Clicks the component and puts the value into the control of that name in its pane. */
    public static void edit(MainApp app, NMComponent<?> comp, String control, Object value) throws Exception {
        click(comp.getView());
        onFx(() -> enter(control(app.getPropertyPane().getCurrent(), control), value));
    }

    /**
     * The Run button: the model is written and loaded into the runtime, then the runtime's Run
     * runs it to the end. A schema the engine refuses is reported in a modal window, which fails
     * the test.
     */
    public static NRTMain run(MainApp app) throws Exception {
        // launch() is queued rather than awaited because a refused schema shows a modal alert that
        // would block it.
        Platform.runLater(() -> app.getCapsuleBuilder().launch());
        settle();
        // The window list is copied on the FX thread, because closing a window below changes it.
        for (Window w : fx(() -> new ArrayList<>(Window.getWindows())))
            if (w.getScene().getRoot() instanceof DialogPane) {
                DialogPane alert = (DialogPane) w.getScene().getRoot();
                fxRun(() -> ((Stage) w).close());
                throw new AssertionError(alert.getHeaderText() + ": " + alert.getContentText());
            }
        NRTMain runtime = app.getRuntime();
        click(runtime.getController().button("run"));
        // The runtime returned here is stopped, so the values value() reads are the final ones.
        until("the model's run ended", () -> !runtime.getController().isRunning());
        return runtime;
    }

    /** A value of the run model, read in its main capsule's scope. */
    public static double value(NRTMain runtime, String expression) throws Exception {
        // The expression must evaluate to a Number; anything else throws ClassCastException.
        return ((Number) fx(() -> Engine.eval(expression, runtime.getCapsule().scope))).doubleValue();
    }

    /** Capsules > +: a new capsule, opened, and named in the capsule name field. */
    public static NMCapsule newCapsule(MainApp app, String name) throws Exception {
        return fx(() -> {
            ModelTestSupport.<Button>control(app.getCapsuleBuilder(), "addCapBut").fire();
            TextField capName = control(app.getCapsuleBuilder(), "modelNameField");
            capName.setText(name);
            capName.fireEvent(new ActionEvent());
            // The new capsule is expected to be the current one once the name is committed.
            return app.getCurrentCapsule();
        });
    }

    /**
     * Opens the Capsules pane of the left panel and clicks the capsule's cell in its list, which
     * opens the capsule on the canvas. The cell is clicked once the list shows it laid out: a cell
     * found before a layout pass may be given another row or dropped by that pass.
     */
    public static void openCapsule(MainApp app, NMCapsule capsule) throws Exception {
        ListView<NMCapsule> list = control(app.getCapsuleBuilder(), "capView");
        onFx(() -> {
            Node pane = list;
            while (!(pane instanceof TitledPane)) pane = pane.getParent();
            ((TitledPane) pane).setExpanded(true);
        });
        until("the Capsules list showing " + capsule.getModelName() + " laid out", () -> {
            for (Node c : list.lookupAll(".list-cell"))
                if (((ListCell<?>) c).getItem() == capsule && c.isVisible() && c.getParent().isVisible()
                        && list.getItems().indexOf(capsule) == ((ListCell<?>) c).getIndex()) {
                    clicks(c);
                    return true;
                }
            return false;
        });
        settle();
        // The click is checked by its effect: the canvas must now show that capsule.
        if (app.getCurrentCapsule() != capsule)
            throw new AssertionError("the click did not open " + capsule.getModelName());
    }

    /** Types the value's name into the pin's row of the chip pane's pin table, as a cell edit. */
    public static void wirePin(MainApp app, NMComponent<?> chip, String pin, String valueName) throws Exception {
        click(chip.getView());
        onFx(() -> {
            TableView<NMPinInput> pins = control(app.getPropertyPane().getCurrent(), "content");
            // Column 1 is taken to be the value column, so reordering the table's columns breaks
            // this.
            TableColumn<NMPinInput, String> value = (TableColumn<NMPinInput, String>) pins.getColumns().get(1);
            for (int row = 0; row < pins.getItems().size(); row++)
                if (pin.equals(pins.getItems().get(row).getPin())) {
                    // The commit event is fired straight at the column, as a finished cell edit
                    // does, so the column's commit handler does the wiring without an editor being
                    // opened.
                    Event.fireEvent(value, new CellEditEvent<>(pins, new TablePosition<>(pins, row, value),
                            TableColumn.editCommitEvent(), valueName));
                    return;
                }
            throw new AssertionError("no pin " + pin);
        });
    }

    /** Saves a snapshot of the scene to target/<name>.png. */
    public static File snapshot(Scene scene, String name) throws Exception {
        // The path is relative to the working directory. If the file cannot be written, the error
        // surfaces as UncheckedIOException.
        File file = new File("target", name + ".png");
        fxRun(() -> {
            try {
                // snapshot() has to run on the FX thread, which is why this runs inside fxRun.
                ImageIO.write(SwingFXUtils.fromFXImage(scene.snapshot(null), null), "png", file);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        return file;
    }
}
