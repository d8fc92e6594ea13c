package nova;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import nova.auth.FeatureControl;
import nova.auth.FeatureControl.Feature;
import nova.auth.FeatureControl.Level;
import nova.project.NMProject;

/**
 * The main window as the start opens it behind the licence check, the feature levels it is gated
 * by, and the question to save when it closes.
 */
class MainWindowTest extends AppTestBase {

    @Test
    void opensOnANewEmptyProjectWithMenusBuilderAndPropertyPane() throws Exception {
        MainApp app = openMainWindow();
        fxRun(() -> {
            Stage stage = app.getPrimaryStage();
            assertTrue(stage.isShowing());
            // A new project has no file yet and is named NMProject.EMPTY in the title.
            assertEquals("Numerus - " + NMProject.EMPTY, stage.getTitle());
            assertNull(app.getProjectFile());
            // A new project holds one capsule but no components.
            assertEquals(1, app.getProject().getCapsules().size());
            assertEquals(0, app.getComponentCount());
            assertFalse(app.getProject().isDirty());

            assertSame(app.getRootController().getMainPane(), stage.getScene().getRoot());
            assertEquals(List.of("File", "Edit", "View", "Capsule", "Project", "Window", "Account", "Help"),
                    app.getRootController().getMenuBar().getMenus().stream().map(Menu::getText).collect(Collectors.toList()));
            assertSame(stage.getScene(), app.getCapsuleBuilder().getCapView().getScene(), "capsule builder not shown");
            assertEquals(app.getProject().getCapsules(), app.getCapsuleBuilder().getCapView().getItems());
            assertNotNull(app.getPropertyPane());
            assertSame(stage.getScene(), app.getCapsuleBuilder().getPropPane().getScene(), "property pane not shown");
            assertFalse(app.getCapsuleBuilder().getPropPane().getChildren().isEmpty());

            // What the licensed level gates (Professional by default: all of it open).
            assertEquals(!MainApp.features.hasFeature(Feature.Web), menuItem(app, "buildWebsite").isDisable());
            assertEquals(!MainApp.features.hasFeature(Feature.Plugins), stage.getScene().lookup("#pluginPane").isDisable());
            assertEquals(!MainApp.features.hasFeature(Feature.Param), stage.getScene().lookup("#paramPane").isDisable());
            // Under the default level the website item is open.
            assertFalse(menuItem(app, "buildWebsite").isDisable());
        });
        // shot takes its snapshot on the FX thread itself, so it is called from outside fxRun.
        shot(app.getPrimaryStage().getScene(), "main-window.png");
        fxRun(() -> app.getPrimaryStage().close());
    }

    @Test
    void theBasicLevelLacksWhatTheViewsGateAndHasLimits() {
        FeatureControl basic = new FeatureControl(Level.Basic);
        FeatureControl professional = new FeatureControl(Level.Professional);
        for (Feature gated : List.of(Feature.Web, Feature.R, Feature.Plugins, Feature.Param, Feature.Analytics)) {
            assertFalse(basic.hasFeature(gated), gated.name());
            assertTrue(professional.hasFeature(gated), gated.name());
        }
        // Basic caps capsule and component counts, but a single capsule is within its limit.
        assertTrue(basic.exceedsCapsuleLimit(1000));
        assertTrue(basic.exceedsCompLimit(100000));
        assertFalse(basic.exceedsCapsuleLimit(1));
        assertFalse(professional.exceedsCapsuleLimit(1000));
        assertFalse(professional.exceedsCompLimit(100000));
    }

    @Test
    void closingAsksToSaveOnlyAChangedProject() throws Exception {
        MainApp clean = openMainWindow();
        Stage cleanStage = clean.getPrimaryStage();
        // Queued without waiting. A close handler that asks its question and waits for the answer
        // would keep fxRun from returning until that dialog closed.
        Platform.runLater(() -> cleanStage.fireEvent(new WindowEvent(cleanStage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        settle();
        assertFalse(fx(cleanStage::isShowing), "an unchanged project closes without asking");
        // No save question may remain open for the unchanged project.
        assertNull(fx(() -> dialog("Save the changes to " + NMProject.EMPTY + "?")));

        MainApp app = openMainWindow();
        Stage stage = app.getPrimaryStage();
        // Duplicating a capsule makes the project dirty, so closing must ask.
        fxRun(() -> menuItem(app, "dupCap").fire());
        assertTrue(fx(() -> app.getProject().isDirty()));
        // Cancel comes first because it keeps the window open; No then closes it without saving.
        for (String answer : List.of("Cancel", "No")) {
            Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
            // The question appears from the queued close request, so it is waited for rather than
            // expected at once.
            until("asked to save the changes", () -> dialog("Save the changes to " + NMProject.EMPTY + "?") != null);
            DialogPane ask = fx(() -> dialog("Save the changes to " + NMProject.EMPTY + "?"));
            if (answer.equals("Cancel"))
                shot(ask.getScene(), "close-save-question.png");
            fxRun(() -> ((Button) ask.lookupButton(ask.getButtonTypes().stream()
                    .filter(b -> b.getText().equals(answer)).findFirst().get())).fire());
            settle();
            // Only Cancel keeps the window showing.
            assertEquals(answer.equals("Cancel"), fx(stage::isShowing), answer);
        }
    }

    private static MenuItem menuItem(MainApp app, String id) {
        // Only each menu's top-level items are searched; items inside submenus are not found.
        for (Menu menu : app.getRootController().getMenuBar().getMenus())
            for (MenuItem item : menu.getItems())
                if (id.equals(item.getId())) return item;
        throw new AssertionError("no menu item " + id);
    }

    private static DialogPane dialog(String header) {
        // Returns the first showing dialog with exactly this header, or null when there is none.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane
                    && header.equals(((DialogPane) w.getScene().getRoot()).getHeaderText()))
                return (DialogPane) w.getScene().getRoot();
        return null;
    }

    private static void shot(Scene scene, String name) throws Exception {
        File png = new File("target", name);
        fxRun(() -> {
            try {
                // snapshot must run on the FX thread; the IOException is wrapped because a
                // Runnable cannot throw it.
                ImageIO.write(SwingFXUtils.fromFXImage(scene.snapshot(null), null), "png", png);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
