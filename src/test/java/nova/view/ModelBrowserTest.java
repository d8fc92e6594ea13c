package nova.view;

import static nova.view.ViewTestSupport.await;
import static nova.view.ViewTestSupport.drop;
import static nova.view.ViewTestSupport.fireLater;
import static nova.view.ViewTestSupport.first;
import static nova.view.ViewTestSupport.item;
import static nova.view.ViewTestSupport.press;
import static nova.view.ViewTestSupport.snapshot;
import static nova.view.ViewTestSupport.titled;
import static nova.view.ViewTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMTerm;

/**
 * File > Model Library: the models of the program's models folder (there is no setting for it, so
 * the test fills the folder the program reads, next to its classes, and empties it afterwards).
 */
class ModelBrowserTest extends AppTestBase {

    private boolean madeFolder;
    private MainApp app;

    @AfterEach
    void close() throws Exception {
        if (app != null) {
            // The library and any other windows close before the main window.
            ViewTestSupport.closeOthers(app);
            fxRun(() -> app.getPrimaryStage().close());
        }
        // The folder is emptied only if this test made it, so everything under it is the test's
        // own.
        if (madeFolder)
            try (var walk = Files.walk(MainApp.modelsFolder.toPath())) {
                // Reverse order puts every file before its folder, so each folder is empty when it
                // is deleted.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    /** A window saves a model of one component to the file, as Save As does with the chosen file. */
    private static void saveModel(String component, String doc, File file) throws Exception {
        // Each model is made in a window of its own and saved, so the window under test opens with
        // nothing in it.
        MainApp maker = openMainWindow();
        drop(maker, component, 200, 200);
        fxRun(() -> {
            maker.getProject().setDoc(doc);
            assertTrue(maker.saveProjectFile(file));
        });
        fxRun(() -> maker.getPrimaryStage().close());
    }

    /** Waits until the page has loaded and shows the text. */
    private static void shows(WebView web, String expected) throws Exception {
        // The body can be missing before the page is built, hence the guard; the text is trimmed
        // before comparing.
        until("the page showing \"" + expected + "\"", () -> web.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                && expected.equals(String.valueOf(web.getEngine().executeScript("document.body ? document.body.innerText : ''")).trim()));
    }

    private static List<String> children(TreeItem<String> item) {
        List<String> names = new ArrayList<>();
        for (TreeItem<String> child : item.getChildren())
            names.add(child.getValue());
        return names;
    }

    @Test
    void listsTheModelsFolderAndOpensTheOneChosen() throws Exception {
        File models = MainApp.modelsFolder;
        // Recorded before anything is written, while the folder's absence still shows.
        madeFolder = !models.exists();
        File demo = new File(models, "Demo");
        assertTrue(demo.isDirectory() || demo.mkdirs());
        // The folder's .info text is what the library shows when the folder is selected.
        Files.writeString(new File(demo, ".info").toPath(), "Models for the demo.");
        saveModel("Term", "A pond with one term.", new File(demo, "pond.nmd"));
        saveModel("State", "A lake.", new File(models, "lake.nmd"));

        app = openMainWindow();
        assertFalse(item(app, "browse").isDisable(), "the library is offered while the folder exists");
        // Fired without waiting: the action only finishes once the library closes, which done
        // tracks.
        CompletableFuture<Void> done = fireLater(app, "browse");
        Window library = window(app, titled("Model Library"));
        @SuppressWarnings("unchecked")
        TreeView<String> tree = first(library.getScene().getRoot(), TreeView.class);
        TreeItem<String> root = fx(tree::getRoot);
        // Folders and models are listed by name, the model without its .nmd ending; the .info file
        // is not listed.
        assertEquals(List.of("Demo", "lake"), fx(() -> children(root)));
        TreeItem<String> folder = fx(() -> root.getChildren().get(0));
        assertEquals(List.of("pond"), fx(() -> children(folder)));

        // The Load button is found by its text among the dialog's buttons.
        Button load = fx(() -> {
            DialogPane pane = (DialogPane) library.getScene().getRoot();
            for (ButtonType type : pane.getButtonTypes())
                if (type.getText().equals("Load")) return (Button) pane.lookupButton(type);
            throw new AssertionError("no Load button");
        });
        WebView about = first(library.getScene().getRoot(), WebView.class);
        fxRun(() -> tree.getSelectionModel().select(folder));
        assertTrue(fx(load::isDisable), "a folder cannot be loaded");
        shows(about, "Models for the demo.");

        fxRun(() -> tree.getSelectionModel().select(folder.getChildren().get(0)));
        assertFalse(fx(load::isDisable));
        shows(about, "A pond with one term.");
        snapshot(library, "model-browser");
        fxRun(() -> tree.getSelectionModel().select(root));
        assertTrue(fx(load::isDisable), "the library's top node cannot be loaded");
        // The model is selected again so Load is on before it is pressed.
        fxRun(() -> tree.getSelectionModel().select(folder.getChildren().get(0)));
        press(library, "Load");
        // The load is complete only once the fired action returns.
        await(done);

        // Loading makes the chosen file the project file.
        assertEquals(new File(demo, "pond.nmd"), app.getProjectFile());
        List<NMComponent<?>> comps = fx(() -> new ArrayList<>(app.getCurrentCapsule().getComponents()));
        assertEquals(1, comps.size());
        assertTrue(comps.get(0) instanceof NMTerm, "the pond's term");
        snapshot(app.getPrimaryStage(), "model-browser-opened");
    }
}
