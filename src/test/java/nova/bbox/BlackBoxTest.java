package nova.bbox;

import static nova.bbox.BlackBoxTestSupport.console;
import static nova.bbox.BlackBoxTestSupport.item;
import static nova.bbox.BlackBoxTestSupport.open;
import static nova.bbox.BlackBoxTestSupport.send;
import static nova.bbox.BlackBoxTestSupport.snapshot;
import static nova.bbox.BlackBoxTestSupport.type;
import static nova.bbox.BlackBoxTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nova.AppTestBase;
import nova.MainApp;
import nova.runtime.NRTMain;
import nova.view.util.codemirror.CodeEditor;

/** The black box: its console and its FIFOs drive the model with the commands of its reference. */
class BlackBoxTest extends AppTestBase {

    private MainApp app;

    @AfterEach
    void close() throws Exception {
        // Stops the run's clock so it does not keep ticking into the next test. Each step is
        // checked, since a test may end before a run exists.
        if (app != null && app.getRuntime() != null && app.getRuntime().getClock() != null)
            fxRun(() -> app.getRuntime().getClock().stop());
        BlackBoxTestSupport.closeAll();
    }

    /**
     * Opened from the main window on a project, the black box loads the project's model: the console
     * reads values, sets a slider and runs; the FIFOs reload the model, set the end time, run and
     * read. Closing it gives the menu item back.
     */
    @Test
    void drivesTheProjectFromItsConsoleAndItsFifos() throws Exception {
        app = openMainWindow();
        File dir = open(app, "editor");
        MenuItem blackBox = item(app.getRootController().getMenuBar(), "blackBox");
        fxRun(blackBox::fire);
        Window bb = window("Black Box Controller");
        CodeEditor console = console(bb);
        // Disabled while the black box is open, and enabled again after it closes.
        assertTrue(fx(blackBox::isDisable));

        assertEquals("16.0", type(console, "get S"));
        assertEquals("40.0", type(console, "get K"));
        assertEquals("", type(console, "set knob 7"));
        assertEquals("", type(console, "run"));
        assertEquals("4.0", type(console, "get time"));
        assertEquals("1.0", type(console, "get S"));
        assertEquals("70.0", type(console, "get K"));
        // S at each time step of the run to 4, halving from 16: 16, 8, 4, 2, 1.
        assertEquals("[16.0, 8.0, 4.0, 2.0, 1.0]", type(console, "trail S"));
        snapshot(bb, "bbox-console");

        // Each get answers one line between "[" and "]". Reload brings K back to 40.0, and simend
        // 2 ends at time 2.0 with S at 4.0 (16 halved twice).
        assertEquals("[\n40.0\n2.0\n4.0\n]\n", send(dir, "reload get K set simend 2 run get time get S"));

        BlackBoxTestSupport.close(bb);
        assertFalse(fx(blackBox::isDisable));
    }

    /**
     * Over the FIFOs: restart puts back the slider and switch values set since the last restart;
     * names and commands it does not know give nothing, and an empty answer still comes in brackets;
     * the lists of gettable and settable names come one name a line.
     */
    @Test
    void answersOverTheFifosInBracketsOneValueALine() throws Exception {
        app = openMainWindow();
        File dir = open(app, "rules");
        fxRun(item(app.getRootController().getMenuBar(), "blackBox")::fire);
        console(window("Black Box Controller"));

        // After the run K reads 91.0. Restart undoes knob and boost, giving 40.0. nosuch and
        // frobnicate add no line.
        assertEquals("[\n91.0\n40.0\n]\n", send(dir, "set knob 9 set boost 1 run get K restart get K get nosuch frobnicate"));
        assertEquals("[\n\n]\n", send(dir, "get nosuch"));
        assertEquals("[\nS\nF\nK\n]\n", send(dir, "gettable"));
        assertEquals("[\nknob\nboost\n]\n", send(dir, "settable"));
    }

    /**
     * Opened from the run window, the black box drives the running model: values set and a run made
     * from the console show in the run window, and over the FIFOs it runs part way and continues.
     */
    @Test
    void drivesTheRunWindowsModel() throws Exception {
        app = openMainWindow();
        File dir = open(app, "runtime");
        // Launched as the main window's #launchBut does, so that the black box opens on the
        // running model.
        fxRun(() -> ((Button) app.getPrimaryStage().getScene().lookup("#launchBut")).fire());
        NRTMain runtime = app.getRuntime();
        until("the run window shown", runtime::isShowing);
        settle();
        // The run window's own menu bar, not the main window's.
        MenuItem blackBox = item((MenuBar) fx(() -> runtime.getScene().lookup("#menuBar")), "blackBox");
        fxRun(blackBox::fire);
        Window bb = window("Black Box Controller");
        CodeEditor console = console(bb);

        assertEquals("", type(console, "set knob 7"));
        assertEquals("", type(console, "set boost 1"));
        assertEquals("", type(console, "run"));
        assertEquals("1.0", type(console, "get S"));
        assertEquals("71.0", type(console, "get K"));
        snapshot(runtime, "bbox-runtime");
        // The run ended at time 4, which the run window's #current field shows.
        assertEquals("4", fx(() -> ((TextField) runtime.getScene().lookup("#current")).getText()));
        assertEquals("7", shown(runtime, "valueDisplay"));
        assertEquals("On", shown(runtime, "label"));

        // run_to 2 stops at time 2.0 with S at 4.0. continue then goes on to 4.0 and S at 1.0, as
        // a whole run does.
        assertEquals("[\n2.0\n4.0\n4.0\n1.0\n]\n", send(dir, "run_to 2 get time get S continue get time get S"));

        BlackBoxTestSupport.close(bb);
        assertFalse(fx(blackBox::isDisable));
    }

    /** The text the label of that fx:id in the window shows. */
    private static String shown(Window window, String id) throws Exception {
        // The shown string sits in a Text node inside the control, found by its .text style class.
        return fx(() -> ((Text) window.getScene().lookup("#" + id).lookup(".text")).getText());
    }
}
