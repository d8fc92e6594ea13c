package nova.view;

import static nova.AppTestBase.fx;
import static nova.AppTestBase.fxRun;
import static nova.AppTestBase.settle;
import static nova.AppTestBase.until;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.view.components.NVComponent;
import nova.view.components.util.ViewToken;
import nova.view.util.codemirror.CodeEditor;

/** What the main-window tests share: menu items, palette drops, mouse drags, dialogs, snapshots. */
final class ViewTestSupport {

    private ViewTestSupport() {
    }

    /** The menu item of the main window's menu bar with this id (or, for items without one, this text). */
    static MenuItem item(MainApp app, String idOrText) throws Exception {
        return fx(() -> {
            for (Menu menu : app.getRootController().getMenuBar().getMenus()) {
                MenuItem found = find(menu, idOrText);
                if (found != null) return found;
            }
            throw new AssertionError("no menu item " + idOrText);
        });
    }

    private static MenuItem find(Menu menu, String key) {
        for (MenuItem item : menu.getItems()) {
            if (key.equals(item.getId()) || key.equals(item.getText())) return item;
            if (item instanceof Menu) {
                MenuItem found = find((Menu) item, key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Fires the menu item and waits for its handler to end. */
    static void fire(MainApp app, String idOrText) throws Exception {
        MenuItem item = item(app, idOrText);
        fxRun(item::fire);
        settle();
    }

    /** Fires the menu item without waiting: for handlers that open a modal dialog. */
    static CompletableFuture<Void> fireLater(MainApp app, String idOrText) throws Exception {
        MenuItem item = item(app, idOrText);
        return later(item::fire);
    }

    /** Runs the code on the FX thread without waiting; the future ends when the code has. */
    static CompletableFuture<Void> later(Runnable code) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                code.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    static void await(CompletableFuture<?> done) throws Exception {
        done.get(30, TimeUnit.SECONDS);
        settle();
    }

    /** Waits until a showing window other than the main window's matches. */
    static Window window(MainApp app, Predicate<Window> which) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Window found = fx(() -> {
                List<Window> all = new ArrayList<>(Window.getWindows());
                for (int i = all.size() - 1; i >= 0; i--) {
                    Window w = all.get(i);
                    if (w != app.getPrimaryStage() && w.isShowing() && which.test(w)) return w;
                }
                return null;
            });
            if (found != null) {
                settle();
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window opened");
    }

    static Predicate<Window> titled(String title) {
        return w -> w instanceof Stage && title.equals(((Stage) w).getTitle());
    }

    /** Hides every window but main windows (those with a menu bar). */
    static void closeOthers(MainApp app) throws Exception {
        fxRun(() -> {
            for (Window w : new ArrayList<>(Window.getWindows()))
                if (w != app.getPrimaryStage() && w.isShowing() && !(w.getScene().getRoot() instanceof javafx.scene.layout.BorderPane
                        && w.getScene().getRoot().lookup(".menu-bar") != null))
                    w.hide();
        });
        settle();
    }

    /** Presses the dialog's button of that text. */
    static void press(Window dialog, String text) throws Exception {
        fxRun(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            for (ButtonType type : pane.getButtonTypes())
                if (type.getText().trim().equals(text)) {
                    ((Button) pane.lookupButton(type)).fire();
                    return;
                }
            List<String> have = new ArrayList<>();
            for (ButtonType type : pane.getButtonTypes())
                have.add(type.getText());
            throw new AssertionError("no button " + text + " among " + have);
        });
        settle();
    }

    /** The first node of that class under the root. */
    static <T extends Node> T first(Parent root, Class<T> type) throws Exception {
        return fx(() -> {
            for (Node node : root.lookupAll("*"))
                if (type.isInstance(node)) return type.cast(node);
            throw new AssertionError("no " + type.getSimpleName());
        });
    }

    /** A field of an object, as the controller holds it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Drops the palette label's text on the canvas at x,y as the canvas's drop handler does, and gives
     * back the component placed.
     */
    static NMComponent<?> drop(MainApp app, String label, double x, double y) throws Exception {
        NMComponent<?> placed = fx(() -> {
            List<NMComponent<?>> before = new ArrayList<>(app.getCurrentCapsule().getComponents());
            Method create = CanvasController.class.getDeclaredMethod("createComponent", String.class, double.class, double.class);
            create.setAccessible(true);
            if (!(Boolean) create.invoke(app.getCanvas(), label, x, y))
                throw new AssertionError("the canvas refused " + label);
            for (NMComponent<?> c : app.getCurrentCapsule().getComponents())
                if (!before.contains(c)) return c;
            throw new AssertionError("no component added for " + label);
        });
        settle();
        // The new token opens its name field; the user keeps the name offered and presses Enter.
        fxRun(() -> {
            ViewToken token = placed.getView().getNode();
            if (token.isNameChanging())
                for (Node field : token.lookupAll(".text-field"))
                    field.fireEvent(new javafx.event.ActionEvent());
        });
        settle();
        return placed;
    }

    static int count(MainApp app) throws Exception {
        return fx(() -> app.getCurrentCapsule().getComponents().size());
    }

    /** The user's drag of the token by dx,dy: press, drags, release, through the token's handlers. */
    static void drag(NVComponent<?> view, double dx, double dy) throws Exception {
        Point2D start = fx(() -> view.getNode().localToScene(5, 5));
        fxRun(() -> mouse(view.getNode(), MouseEvent.MOUSE_PRESSED, start.getX(), start.getY(), true));
        for (int i = 1; i <= 4; i++) {
            double x = start.getX() + dx * i / 4, y = start.getY() + dy * i / 4;
            fxRun(() -> mouse(view.getNode(), MouseEvent.MOUSE_DRAGGED, x, y, true));
        }
        fxRun(() -> mouse(view.getNode(), MouseEvent.MOUSE_RELEASED, start.getX() + dx, start.getY() + dy, false));
        settle();
    }

    /** The user's click on the component's token: press, release, click, through the token's handlers. */
    static void click(NVComponent<?> view) throws Exception {
        fxRun(() -> {
            Node node = view.getNode();
            Point2D at = node.localToScene(5, 5);
            mouse(node, MouseEvent.MOUSE_PRESSED, at.getX(), at.getY(), true);
            mouse(node, MouseEvent.MOUSE_RELEASED, at.getX(), at.getY(), false);
            mouse(node, MouseEvent.MOUSE_CLICKED, at.getX(), at.getY(), false);
        });
        settle();
    }

    /** Fires a mouse event at the scene point on the node, as the scene would deliver it. */
    static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY, boolean down) {
        mouse(node, type, sceneX, sceneY, down, 1);
    }

    static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY, boolean down, int clicks) {
        Event.fireEvent(node, new MouseEvent(type, sceneX, sceneY, sceneX, sceneY, MouseButton.PRIMARY, clicks,
                false, false, false, false, down, false, false, true, false, !type.equals(MouseEvent.MOUSE_DRAGGED), null));
    }

    /** The code editors under the root. */
    static List<CodeEditor> editors(Parent root) throws Exception {
        return fx(() -> {
            List<CodeEditor> list = new ArrayList<>();
            for (Node node : root.lookupAll("*"))
                if (node instanceof CodeEditor) list.add((CodeEditor) node);
            return list;
        });
    }

    /** Waits until the editor's page has loaded CodeMirror. */
    static void editorReady(CodeEditor editor) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            boolean ready = fx(() -> {
                javafx.scene.web.WebView web = (javafx.scene.web.WebView) editor.getChildren().get(0);
                // synchtext is set, and the editor's change listener with it, once the page has loaded.
                return Boolean.TRUE.equals(web.getEngine().executeScript("typeof editor !== 'undefined' && typeof synchtext !== 'undefined'"));
            });
            if (ready) {
                settle();
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the code editor did not load");
    }

    /**
     * Types the text into the code editor as the user's keys do: the editor gets the focus and every
     * character goes to its web view as a key press, typed key and release.
     */
    static void type(CodeEditor editor, String text) throws Exception {
        type(editor, text, "goDocEnd");
    }

    /** As type, over the whole text the editor held (selected first, as Ctrl+A does). */
    static void typeOver(CodeEditor editor, String text) throws Exception {
        type(editor, text, "selectAll");
    }

    private static void type(CodeEditor editor, String text, String command) throws Exception {
        editorReady(editor);
        javafx.scene.web.WebView web = (javafx.scene.web.WebView) editor.getChildren().get(0);
        fxRun(() -> {
            // With no window manager the keyboard follows the pointer: the window comes to the
            // front and the pointer goes over the editor, where the user clicks.
            ((Stage) web.getScene().getWindow()).toFront();
            javafx.geometry.Bounds b = web.localToScreen(web.getBoundsInLocal());
            new javafx.scene.robot.Robot().mouseMove(b.getCenterX(), b.getCenterY());
            web.getScene().getWindow().requestFocus();
            Point2D at = web.localToScene(web.getWidth() / 2, web.getHeight() / 2);
            mouse(web, MouseEvent.MOUSE_PRESSED, at.getX(), at.getY(), true);
            mouse(web, MouseEvent.MOUSE_RELEASED, at.getX(), at.getY(), false);
            mouse(web, MouseEvent.MOUSE_CLICKED, at.getX(), at.getY(), false);
        });
        // The window's focus arrives from the display server; keys typed before it are lost.
        until("the code editor focused", () -> web.isFocused()
                && Boolean.TRUE.equals(web.getEngine().executeScript("editor.hasFocus()")));
        fxRun(() -> web.getEngine().executeScript("editor.execCommand('" + command + "');"));
        for (char c : text.toCharArray()) {
            String ch = String.valueOf(c);
            fxRun(() -> {
                javafx.scene.input.KeyCode code = c == '\n' ? javafx.scene.input.KeyCode.ENTER : javafx.scene.input.KeyCode.UNDEFINED;
                web.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
                web.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_TYPED, c == '\n' ? "\r" : ch, "", javafx.scene.input.KeyCode.UNDEFINED, false, false, false, false));
                web.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
            });
        }
        settle();
    }

    /** The text of the page the web view shows, once it has loaded. */
    static String pageText(javafx.scene.web.WebView web) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String text = fx(() -> web.getEngine().getLoadWorker().getState() == javafx.concurrent.Worker.State.SUCCEEDED
                    ? (String) web.getEngine().executeScript("document.body ? document.body.innerText : ''") : null);
            if (text != null && !text.isEmpty()) return text;
            Thread.sleep(100);
        }
        throw new AssertionError("the page did not load");
    }

    /** Saves a snapshot of the window's scene to target/<name>.png. */
    static File snapshot(Window window, String name) throws Exception {
        File file = new File("target", name + ".png");
        fxRun(() -> {
            try {
                ImageIO.write(SwingFXUtils.fromFXImage(window.getScene().snapshot(null), null), "png", file);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        return file;
    }
}
