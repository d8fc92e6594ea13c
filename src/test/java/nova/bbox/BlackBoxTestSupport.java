package nova.bbox;

import static nova.AppTestBase.fx;
import static nova.AppTestBase.fxRun;
import static nova.AppTestBase.settle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.Event;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import nova.MainApp;
import nova.view.util.codemirror.CodeEditor;

/**
 * What the black box tests share: a small model saved as a project file, FIFOs of the test's own,
 * the black box window, its console (typed commands and their answers) and its FIFOs (a line of
 * commands sent, the bracketed answers read back).
 */
final class BlackBoxTestSupport {

    private BlackBoxTestSupport() {
    }

    /**
     * A decay model: the stock S (16 at the start) drains through F = rate*S with the parameter
     * rate 0.5, so S halves each step of the clock (0 to 4, dt 1): 16, 8, 4, 2, 1. The slider knob
     * (4) and the switch boost (off) drive the term K = knob*10 + boost.
     */
    static final String MODEL = """
            <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
            <project enableR="false" name="Halving" paramIdx="0">
                <clockParams bot="0.0" delay="0" delta="1.0" method="Euler" top="4.0"/>
                <paramSet name="Param_set_1">
                    <parameter ident="rate" slider="false">0.5</parameter>
                </paramSet>
                <capsule mainCapsule="true" name="Halving">
                    <components>
                        <State history="100" initial="16.0" typeOf="STOCK" name="S" nameBase="State" x="130" y="120">16.0</State>
                        <Flow InFlow="S" name="F" nameBase="Flow" x="250" y="120" cInX="190" cInY="122" cOutX="326" cOutY="122">rate * S</Flow>
                        <Slider size="6.0" value="4.0" caption="Knob" name="knob" nameBase="Slider" x="124" y="270"><sliderParams max="10.0" min="0.0" step="1.0"/></Slider>
                        <Toggle off="Off" on="On" value="false" caption="Boost" name="boost" nameBase="Toggle" x="124" y="350"/>
                        <Term name="K" nameBase="Term" x="370" y="270">knob * 10 + boost</Term>
                    </components>
                    <bindings/>
                    <connection source="F" target="S" direction="In"><mline color="#4b87cb"/></connection>
                    <connection source="F" target="F_#Out#" direction="Out"><mline color="#4b87cb"/></connection>
                    <connection source="S" target="F" conArrow="true"><mline color="#4b87cb"/></connection>
                    <connection source="knob" target="K" conArrow="true"><mline color="#4b87cb"/></connection>
                    <connection source="boost" target="K" conArrow="true"><mline color="#4b87cb"/></connection>
                </capsule>
                <analytics/>
                <globals/>
                <globalFuncs/>
                <rtParams height="700.0" inputColumnSize="3" splitLocation="0.2" width="1150.0"/>
            </project>
            """;

    /**
     * Saves the model in a fresh folder under target/ and opens it in the main window; the black
     * box's FIFOs are set to two in that folder, as its Save to Preferences button leaves them.
     * Gives back the folder.
     */
    static File open(MainApp app, String name) throws Exception {
        // System.nanoTime keeps each call in a folder of its own, so no file or FIFO left by an
        // earlier test is reused. The path is made absolute because it is stored in the
        // preferences below and read back from there.
        File dir = new File("target/bbox-tests/" + name + "-" + System.nanoTime()).getAbsoluteFile();
        dir.mkdirs();
        File file = new File(dir, "Halving.nmd");
        Files.writeString(file.toPath(), MODEL, StandardCharsets.UTF_8);
        // These are the user preferences of the application's own package, so bbTo and bbFrom stay
        // set to this folder after the test. They are written before the project opens, and the
        // black box finds them when its window comes up.
        Preferences pref = Preferences.userNodeForPackage(MainApp.class);
        pref.put("bbTo", new File(dir, "to").getPath());
        pref.put("bbFrom", new File(dir, "from").getPath());
        pref.flush();
        // The project is opened on the FX thread; settle then lets the window finish before the
        // folder is handed back.
        fxRun(() -> app.openProjectFile(file));
        settle();
        return dir;
    }

    /** The menu item of that id in the menu bar. */
    static MenuItem item(MenuBar bar, String id) throws Exception {
        // Only the direct items of each menu are searched, so an item inside a submenu is not
        // found.
        return fx(() -> {
            for (Menu menu : bar.getMenus())
                for (MenuItem i : menu.getItems())
                    if (id.equals(i.getId())) return i;
            throw new AssertionError("no menu item " + id);
        });
    }

    /** Waits for a showing window of that title. */
    static Window window(String title) throws Exception {
        // 300 tries 100 ms apart, about 30 s in all.
        for (int i = 0; i < 300; i++) {
            Window found = fx(() -> {
                // A copy of the window list is searched from its end, so of two showing windows
                // with the same title the one added last is taken.
                List<Window> all = new ArrayList<>(Window.getWindows());
                for (int k = all.size() - 1; k >= 0; k--)
                    if (all.get(k).isShowing() && all.get(k) instanceof Stage && title.equals(((Stage) all.get(k)).getTitle()))
                        return all.get(k);
                return null;
            });
            if (found != null) {
                // Settling first lets the window lay out before the caller looks into it.
                settle();
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /** The black box window's console, once its page has loaded. */
    static CodeEditor console(Window blackBox) throws Exception {
        // The console's CodeEditor must be the first child of the StackPane with id cpane.
        CodeEditor editor = fx(() -> (CodeEditor) ((StackPane) blackBox.getScene().lookup("#cpane")).getChildren().get(0));
        // 200 tries 100 ms apart, about 20 s. The page's script must have defined editor, and the
        // first prompt "> " must be on show.
        for (int i = 0; i < 200; i++) {
            if (fx(() -> Boolean.TRUE.equals(web(editor).getEngine().executeScript("typeof editor !== 'undefined'"))
                    && editor.getCode().startsWith("> ")))
                return editor;
            Thread.sleep(100);
        }
        throw new AssertionError("the console did not load");
    }

    /**
     * The CodeEditor's first child is its WebView.
     */
    private static WebView web(CodeEditor editor) {
        return (WebView) editor.getChildren().get(0);
    }

    /**
     * Types the command at the console's prompt and presses Enter; gives back what the console
     * answered (empty for a command without an answer) once its next prompt shows.
     */
    static String type(CodeEditor editor, String command) throws Exception {
        // The text before typing marks where the answer will start.
        String before = fx(editor::getCode);
        // the line as typed, with the new line the editor makes of the Enter key (the page itself
        // does not see an event fired at the view)
        fxRun(() -> editor.append(command + "\n"));
        fxRun(() -> Event.fireEvent(web(editor), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        for (int i = 0; i < 300; i++) {
            Thread.sleep(50);
            String now = fx(editor::getCode);
            // The console has answered once the text has grown past the old text plus the command
            // and ends in a fresh prompt. For example, old "> " (2), command "help" (4), now ">
            // help\nok\n> ": the cut from 6 to the length minus 2 gives "\nok\n", trimmed to "ok".
            // With no answer, "> x\n> " leaves "\n", trimmed to "".
            if (now.length() > before.length() + command.length() && now.endsWith("> ")) {
                // After settling the text is read again, so output that arrives together with the
                // prompt is kept.
                settle();
                now = fx(editor::getCode);
                return now.substring(before.length() + command.length(), now.length() - 2).trim();
            }
        }
        throw new AssertionError("no answer to " + command + " in " + fx(editor::getCode));
    }

    /** Sends the line of commands into the FIFO to the program and reads the answer from the other. */
    static String send(File dir, String commands) throws Exception {
        // This runs on another thread because opening a FIFO blocks until the program opens the
        // other end. The get caps the wait at 60 s with a TimeoutException. An IOException comes
        // back as an ExecutionException around an UncheckedIOException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Closing the writer ends the line's stream, so the program gets the whole line.
                try (Writer w = new FileWriter(new File(dir, "to"), StandardCharsets.UTF_8)) {
                    w.write(commands + "\n");
                }
                StringBuilder answer = new StringBuilder();
                try (BufferedReader r = new BufferedReader(new FileReader(new File(dir, "from"), StandardCharsets.UTF_8))) {
                    // Reading stops only when the program closes its end of "from", so the answer
                    // is every line it wrote.
                    for (String line; (line = r.readLine()) != null;)
                        answer.append(line).append('\n');
                }
                return answer.toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).get(60, TimeUnit.SECONDS);
    }

    /** Closes the black box window with its Close button. */
    static void close(Window blackBox) throws Exception {
        fxRun(() -> {
            // The black box window's scene root must be a DialogPane that has a CLOSE button.
            var pane = (javafx.scene.control.DialogPane) blackBox.getScene().getRoot();
            ((javafx.scene.control.Button) pane.lookupButton(javafx.scene.control.ButtonType.CLOSE)).fire();
        });
        settle();
    }

    /** Hides every window the test left open. */
    static void closeAll() throws Exception {
        fxRun(() -> {
            // The list is copied because hiding a window takes it out of Window.getWindows().
            for (Window w : new ArrayList<>(Window.getWindows()))
                w.hide();
        });
        settle();
    }

    /** Saves a snapshot of the window's scene to target/<name>.png. */
    static File snapshot(Window window, String name) throws Exception {
        // This goes straight into target/, not target/screenshots as in the import tests.
        File file = new File("target", name + ".png");
        fxRun(() -> {
            try {
                // Scene.snapshot has to run on the FX thread. A null image lets it make one of the
                // scene's size.
                ImageIO.write(SwingFXUtils.fromFXImage(window.getScene().snapshot(null), null), "png", file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return file;
    }
}
