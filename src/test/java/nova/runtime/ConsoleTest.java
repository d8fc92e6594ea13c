package nova.runtime;

import static nova.runtime.RuntimeTestSupport.DECAY;
import static nova.runtime.RuntimeTestSupport.click;
import static nova.runtime.RuntimeTestSupport.decay;
import static nova.runtime.RuntimeTestSupport.field;
import static nova.runtime.RuntimeTestSupport.launch;
import static nova.runtime.RuntimeTestSupport.model;
import static nova.runtime.RuntimeTestSupport.run;
import static nova.runtime.RuntimeTestSupport.snapshot;
import static nova.runtime.RuntimeTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.analytics.NMOptimize;
import nova.runtime.util.ScriptShell;
import nova.view.util.codemirror.CodeEditor;

/** The runtime's JavaScript console, and the runTime object scripts reach the analytics by. */
class ConsoleTest extends AppTestBase {

    private MainApp app;

    @AfterEach
    void close() throws Exception {
        RuntimeTestSupport.closeAll(app);
    }

    private NRTMain open(String analytics) throws Exception {
        app = openMainWindow();
        return launch(app, model(RuntimeTestSupport.folder("console"), DECAY, analytics));
    }

    /** The console editor in the runtime's left pane, once its page has loaded. */
    private static CodeEditor console(NRTMain rt) throws Exception {
        CodeEditor editor = fx(() -> (CodeEditor) ((StackPane) rt.getController().getPanes()[0]).getChildren().get(0));
        for (int i = 0; i < 400; i++) {
            boolean ready = fx(() -> Boolean.TRUE.equals(((WebView) editor.getChildren().get(0)).getEngine()
                    .executeScript("typeof editor !== 'undefined'")));
            if (ready && fx(editor::getCode).contains("js>")) return editor;
            Thread.sleep(50);
        }
        throw new AssertionError("the console did not start");
    }

    /** Types the line at the console's prompt, presses Enter and gives back what the console printed. */
    private static String enter(CodeEditor editor, String line) throws Exception {
        int before = fx(editor::getCode).length();
        fxRun(() -> editor.append(line));
        fxRun(() -> editor.getChildren().get(0).fireEvent(
                new KeyEvent(KeyEvent.KEY_PRESSED, "\r", "", KeyCode.ENTER, false, false, false, false)));
        for (int i = 0; i < 600; i++) {
            String code = fx(editor::getCode);
            String printed = code.substring(Math.min(before + line.length(), code.length()));
            // the answer (none for undefined) is complete when the next prompt follows it
            if (printed.trim().endsWith("js>"))
                return printed.trim().replaceAll("js>$", "").trim();
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to " + line + " in:\n" + fx(editor::getCode));
    }

    /** An expression typed at the console is evaluated in the model's scope and its value printed. */
    @Test
    void consoleEvaluatesInTheModelsScope() throws Exception {
        NRTMain rt = open("");
        run(rt);
        CodeEditor editor = console(rt);
        assertEquals(decay(0.2) * 2, Double.parseDouble(enter(editor, "S * 2")), 1e-12);
        assertEquals("0.2", enter(editor, "k"));
        snapshot(rt, "runtime-console");
    }

    /** A statement spread over two lines, the first ending in a line comment, runs once the second completes it. */
    @Test
    void aLineCommentEndsOnlyItsOwnLine() throws Exception {
        NRTMain rt = open("");
        CodeEditor editor = console(rt);
        fxRun(() -> editor.append("(function() { // seven"));
        fxRun(() -> editor.getChildren().get(0).fireEvent(
                new KeyEvent(KeyEvent.KEY_PRESSED, "\r", "", KeyCode.ENTER, false, false, false, false)));
        until("the continuation prompt", () -> editor.getCode().endsWith("> "));
        assertEquals("7", enter(editor, "return 7; })()"));
    }

    /** A shell whose input is closed prints the error once and ends, as at the input's end. */
    @Test
    void aShellWhoseInputFailsEnds() throws Exception {
        NRTMain rt = open("");
        PipedInputStream in = new PipedInputStream(new PipedOutputStream());
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScriptShell shell = new ScriptShell("", "js> ", in, new PrintStream(out, true), rt);
        shell.startRepl();
        Task<?> task = field(shell, "task");
        try {
            until("the shell ended", task::isDone);
            assertEquals(1, out.toString().split("Pipe closed", -1).length - 1);
        } finally {
            task.cancel();
        }
    }

    /** From the console, runTime lists the open analytics and runs the optimizer through its script form. */
    @Test
    void runTimeReachesTheAnalyticsFromScript() throws Exception {
        NRTMain rt = open("""
                <Optimizer expr="(S-10)*(S-10)" name="opt" tolerance="1.0E-10">
                    <param guess1="0.05" guess2="0.3" maxval="1.0" minval="0.0" name="k" value="0.2"/></Optimizer>""");
        @SuppressWarnings("unchecked")
        ListView<Object> list = fx(() -> (ListView<Object>) ((Node) field(rt.getController(), "optPane")).lookup("#analyticView"));
        fxRun(() -> list.getSelectionModel().select(0));
        click(list, 1);
        Stage opt = (Stage) window(RuntimeTestSupport.titled("Optimizer"));

        CodeEditor editor = console(rt);
        assertEquals("opt", enter(editor, "tools().join()"));
        assertEquals("", enter(editor, "tool('opt').run()"));
        RuntimeTestSupport.awaitSearch(opt);
        NMOptimize model = field(opt, "model");
        assertEquals(2 * (1 - Math.pow(0.1, 1.0 / 40)), model.getParams().get(0).getValue(), 1e-5);
        assertTrue(enter(editor, "String(runTime.get('opt'))").contains("OptimizeReflect"));
    }
}
