package nova.runtime.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugins.PlugInTestSupport.field;
import static plugins.PlugInTestSupport.open;
import static plugins.PlugInTestSupport.place;
import static plugins.PlugInTestSupport.run;
import static plugins.PlugInTestSupport.snapshot;
import static plugins.PlugInTestSupport.step;

import javafx.event.Event;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import MIRITO.Engine;
import MIRITO.r.R;
import MIRITO.r.RDriver;
import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMComponent;
import nova.runtime.NRTMain;
import nova.view.util.codemirror.CodeEditor;

/**
 * R in a model run, with R enabled in the project: an R command, the R console, the R display.
 * R starts once per process, so one model run, made and stepped once, serves all three.
 */
class RRunTest extends AppTestBase {

    private static MainApp app;
    private static NRTMain rt;
    private static String fromR;

    @BeforeAll
    static void runAModelWithR() throws Exception {
        app = openMainWindow();
        fxRun(() -> app.setEnableR(true));
        NMComponent<?> command = place(app, "Command", 100, 100);
        RadioButton rLanguage = field(open(app, command), "RBut");
        fxRun(rLanguage::fire);
        fxRun(() -> command.setCode("r_res <- length(TimeSteps) * 10"));
        NMComponent<?> term = place(app, "Term", 100, 250);
        fxRun(() -> term.setCode("Java.type('MIRITO.r.R').evaluate('if (exists(\"r_res\")) r_res else 0')"));
        fromR = term.getName();
        NMComponent<?> display = place(app, "RDisplay", 300, 100);
        fxRun(() -> display.setCode("function(display) {\n  dev.set(display)\n  plot(TimeSteps, type = 'l')\n  plotted <<- display\n}"));

        rt = run(app);
        step(rt, 3);
    }

    @Test
    void anRCommandRunsInRAndItsResultReachesTheModel() throws Exception {
        assertTrue(R.isEnabled(), "R started with the run");
        assertEquals(3.0, rt.getClock().current);
        // At time 3 the clock's series 0..3 has 4 values.
        assertEquals(40.0, ((Number) R.evaluate("r_res")).doubleValue(), "r_res in R");
        assertEquals(40.0, ((Number) Engine.eval("this." + fromR, rt.getCapsule().scope)).doubleValue(), "r_res in the model");
    }

    @Test
    void theRConsoleEvaluatesALine() throws Exception {
        MenuItem consoleItem = field(rt.getController(), "rConsoleItem");
        assertFalse(fx(consoleItem::isDisable), "the R console item is on");
        fxRun(consoleItem::fire);
        settle();
        RConsole console = rt.getController().getRConsole();
        assertTrue(fx(console::isShowing), "the console window shows");
        CodeEditor editor = field(console, "editor");
        // The line goes in after R's prompt: R reads what was typed since its prompt.
        until("R's prompt in the console", () -> String.valueOf(editor.getCode()).endsWith("> "));
        // The user types a line and presses Enter.
        fxRun(() -> {
            editor.append("6 * 7\n");
            WebView view = (WebView) editor.getChildren().get(0);
            Event.fireEvent(view, new KeyEvent(KeyEvent.KEY_PRESSED, "\r", "", KeyCode.ENTER, false, false, false, false));
        });
        until("R's answer [1] 42 in the console", () -> String.valueOf(editor.getCode()).contains("[1] 42"));
        snapshot(console.getScene(), "r-console");
    }

    @Test
    void theRDisplayRunsItsPlotCode() throws Exception {
        // plotted is set by the display's own code after plot(), on the device it was given.
        Object device = R.evaluate("if (exists('plotted')) plotted else -1");
        assertTrue(((Number) device).intValue() >= 2, "the plot code ran on a device: " + device);
        assertEquals("pdf", R.evaluate("names(dev.list())[dev.list() == plotted]"), "the stand-in device");
        snapshot(rt.getScene(), "r-display-run");
    }

    @Test
    void showingTheRDisplaysDeviceThrowsNothing() throws Exception {
        // The display's device lives in its panel, not in a window of its own.
        int device = ((Number) R.evaluate("plotted")).intValue();
        Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler before = fx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        fxRun(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown[0] = e));
        try {
            RDriver.show(device);
            settle();
        } finally {
            fxRun(() -> Thread.currentThread().setUncaughtExceptionHandler(before));
        }
        assertNull(thrown[0], "thrown on the FX thread");
    }
}
