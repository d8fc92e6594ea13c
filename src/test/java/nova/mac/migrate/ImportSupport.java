package nova.mac.migrate;

import static nova.AppTestBase.fx;
import static nova.AppTestBase.fxRun;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import MIRITO.comp.util.ValueProvider;
import nova.MainApp;
import nova.MainApp.ImportType;
import nova.model.components.NMComponent;
import nova.project.NMCapsule;

/**
 * Shared by the import tests: the menu's import as RootLayoutController.handleImport makes it once
 * the file is chosen, answering the alerts it shows; a run of the open project; a window's picture.
 */
final class ImportSupport {

    private ImportSupport() {}

    static File resource(String name) throws Exception {
        // The file sits next to this class's package on the classpath. A missing resource gives a
        // null URL and so a NullPointerException.
        return new File(ImportSupport.class.getResource(name).toURI());
    }

    /**
     * Calls MainApp.importFile(file, type) as the Import menu's handler does, and presses OK on each
     * alert it shows (the import log, an error). Returns "title | header | text" of each alert;
     * the first alert's picture is saved as target/shot.png when shot is not null.
     */
    static List<String> importFile(MainApp app, File file, ImportType type, String shot) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The call is posted without waiting because importFile can stay inside the call while one
        // of its alerts waits for an answer. The loop below is what answers those alerts.
        Platform.runLater(() -> {
            try {
                app.importFile(file, type);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        List<String> alerts = new ArrayList<>();
        // The whole import, alerts included, has 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!done.isDone() && System.currentTimeMillis() < end) {
            String seen = fx(() -> {
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    // Only showing stages whose root is a DialogPane count as alerts.
                    if (!(w instanceof Stage) || !w.isShowing() || !(w.getScene().getRoot() instanceof DialogPane))
                        continue;
                    DialogPane pane = (DialogPane) w.getScene().getRoot();
                    // The import log holds its text in a TextArea; other alerts use the content
                    // text.
                    String text = ((Stage) w).getTitle() + " | " + pane.getHeaderText() + " | "
                            + (pane.getContent() instanceof TextArea ? ((TextArea) pane.getContent()).getText()
                                    : pane.getContentText());
                    // Only the first alert is pictured.
                    if (shot != null && alerts.isEmpty()) snapshot(w.getScene(), shot);
                    // OK on the import's alerts; Cancel on a question that isn't the import's.
                    ButtonType answer = pane.getButtonTypes().stream()
                            .filter(b -> b.getButtonData() == ButtonData.CANCEL_CLOSE).findFirst()
                            .orElse(pane.getButtonTypes().get(0));
                    ((Button) pane.lookupButton(answer)).fire();
                    // One alert is answered per pass; the loop looks again at once, without
                    // sleeping, for the next.
                    return text;
                }
                return null;
            });
            if (seen != null) alerts.add(seen);
            else Thread.sleep(100);
        }
        if (!done.isDone())
            throw new AssertionError("the import of " + file.getName() + " not finished after 60 s; alerts answered: " + alerts);
        // This rethrows what importFile threw, inside an ExecutionException.
        done.get(1, TimeUnit.SECONDS);
        return alerts;
    }

    /**
     * The type that File > Import > text hands to importFile: handleImport reads it from the
     * item's id.
     */
    static ImportType menuType(MainApp app, String text) throws Exception {
        return fx(() -> {
            for (Menu menu : app.getRootController().getMenuBar().getMenus())
                for (MenuItem item : menu.getItems())
                    if (item instanceof Menu && "Import".equals(item.getText()))
                        for (MenuItem sub : ((Menu) item).getItems())
                            if (text.equals(sub.getText())) return ImportType.valueOf(sub.getId());
            throw new AssertionError("no item File > Import > " + text);
        });
    }

    /** Builds the project and runs it once to the clock's end, as the Run button does. */
    static void run(MainApp app) throws Exception {
        fxRun(() -> app.runFromIndex(1));
        app.getRuntime().runAndWait(false);
    }

    /** The value of a component of the running main capsule. */
    static double value(MainApp app, String name) throws Exception {
        // The component must be a ValueProvider whose value is a Number; otherwise a
        // ClassCastException is thrown.
        return fx(() -> ((Number) ((ValueProvider) app.getRuntime().getCapsule().getComponent(name)).value())
                .doubleValue());
    }

    static NMComponent<?> component(NMCapsule capsule, String name) {
        // The first component with that name is taken; if none has it, the AssertionError names
        // the capsule.
        return capsule.getComponents().stream().filter(c -> name.equals(c.getName())).findFirst()
                .orElseThrow(() -> new AssertionError("no component " + name + " in " + capsule.getModelName()));
    }

    /**
     * This must be called on the FX thread, as Scene.snapshot requires.
     */
    static void snapshot(Scene scene, String name) {
        try {
            File dir = new File("target/screenshots");
            dir.mkdirs();
            ImageIO.write(SwingFXUtils.fromFXImage(scene.snapshot(null), null), "png", new File(dir, name + ".png"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
