package nova.view;

import static nova.view.ViewTestSupport.await;
import static nova.view.ViewTestSupport.click;
import static nova.view.ViewTestSupport.drop;
import static nova.view.ViewTestSupport.field;
import static nova.view.ViewTestSupport.fire;
import static nova.view.ViewTestSupport.fireLater;
import static nova.view.ViewTestSupport.press;
import static nova.view.ViewTestSupport.snapshot;
import static nova.view.ViewTestSupport.titled;
import static nova.view.ViewTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.control.RadioButton;
import javafx.stage.Window;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMComponent;
import nova.util.Arrow;
import nova.util.QCurve;

/** Preferences: a choice confirmed with OK is applied at once and kept for the next window. */
class PreferencesTest extends AppTestBase {

    private MainApp app;

    @BeforeEach
    void open() throws Exception {
        app = openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        fxRun(() -> app.getPrimaryStage().close());
        // Back to the defaults the other tests expect, from a window on an empty model (the line or
        // curve choice is locked while a model has connectors).
        MainApp fresh = openMainWindow();
        choose(fresh, "OK", "whiteBg", "lineMode");
        fxRun(() -> fresh.getPrimaryStage().close());
    }

    /** Opens File > Preferences, presses the radio buttons of those ids, then the button. */
    private static void choose(MainApp app, String button, String... ids) throws Exception {
        CompletableFuture<Void> done = fireLater(app, "prefsItem");
        Window prefs = window(app, titled("Preferences"));
        for (String id : ids)
            fxRun(() -> ((RadioButton) prefs.getScene().lookup("#" + id)).fire());
        if (ids.length > 0 && ids[0].equals("blackBg"))
            snapshot(prefs, "preferences");
        press(prefs, button);
        await(done);
    }

    private static String stylesheet(MainApp app) throws Exception {
        return fx(() -> app.getPrimaryStage().getScene().getStylesheets().toString());
    }

    @Test
    void blackBackgroundAndCurvedConnectorsAppliedAndKept() throws Exception {
        choose(app, "Cancel", "blackBg");
        assertTrue(stylesheet(app).contains("application_white.css"), "cancel changes nothing");

        choose(app, "OK", "blackBg", "curveMode");
        assertTrue(stylesheet(app).contains("application_black.css"), stylesheet(app));
        assertEquals("Black", Preferences.userNodeForPackage(MainApp.class).get("bgmode", null));
        assertEquals("Curve", Preferences.userNodeForPackage(MainApp.class).get("connectMode", null));

        // A connector drawn now is a curve.
        NMComponent<?> a = drop(app, "Term", 150, 150);
        NMComponent<?> b = drop(app, "Term", 400, 300);
        fire(app, "addConnector");
        click(a.getView());
        click(b.getView());
        List<Arrow> arrows = fx(() -> List.copyOf(app.getCanvas().getConnectorManager().getAllConnections()));
        assertEquals(1, arrows.size());
        assertTrue(field(arrows.get(0), "line") instanceof QCurve);
        snapshot(app.getPrimaryStage(), "preferences-black-curve");

        // The next window starts with the kept choice.
        MainApp next = openMainWindow();
        try {
            assertTrue(stylesheet(next).contains("application_black.css"));
            assertEquals(UserPrefs.ConnectMode.Curve, next.getUserPrefs().getConnectMode());
        } finally {
            fxRun(() -> next.getPrimaryStage().close());
        }
    }
}
