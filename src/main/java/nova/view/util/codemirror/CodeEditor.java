/*
 * Embeds a CodeMirror editor in a JavaFX WebView and drives it from Java by running script
 * snippets against the page's global `editor`. The constructor builds an HTML page from the static
 * templates, writes it to a temporary file and loads it. Once loading succeeds, the SynchText
 * object is published to the page and init wires the listeners and fills the editor. In
 * non-interactive mode, textProperty mirrors the editor in both directions: editor change events
 * call SynchText.synch, and outside writes to the property reach the editor through setCode, with
 * pushToEditor preventing an echo. A mark caret, and a dot that is always the end of the text,
 * support append, cut and clear.
 */
package nova.view.util.codemirror;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import nova.MainApp;

public class CodeEditor extends StackPane {
    private static final String editingTemplate;
    private static final String cwTemplate;
    private final WebView webview = new WebView();
    private final WebEngine webEngine = webview.getEngine();

    private final StringProperty textProperty = new SimpleStringProperty();
    /**
     * Font size in points, used only when the page is built in the constructor.
     */
    private int size = 9;
    /**
     * Read once, during construction; a later preference change does not affect a page that is
     * already built.
     */
    private KeyMap keyMap = MainApp.sharedUserPrefs == null ? KeyMap.DEFAULT : MainApp.sharedUserPrefs.getKeyMode();
    /**
     * Text to restore on revert; captured when the editor gains focus, or on the first setText
     * while the text is still empty.
     */
    private String snapShot = null;
    private String initialCode;
    private boolean interactive = false;
    /**
     * True once init has wired the page; setText clears it after a JSException so that the next
     * call runs init again.
     */
    private boolean cl = false;
    private boolean pushToEditor = true;//when false, text changes are not pushed back into the editor
    private SynchText synchText = new SynchText();
    private MainApp mainApp;
    /**
     * Start of the region that cut removes; the other end is always getDot.
     */
    private CECaret mark = new CECaret(0, 0);
    private Mutex mutex = new Mutex();
    public ReadOnlyBooleanProperty webFocusedProperty() {return webview.focusedProperty();}


    /**
     * Empty, non-interactive editor with no MainApp.
     */
    public CodeEditor() {
        this("", null);
    }

    public CodeEditor(String initialCode, MainApp mainApp) {
        this(initialCode, mainApp, false);
    }

    /**
     * In interactive mode, textProperty is neither seeded nor tied to the editor, so getCode is
     * the way to read its content.
     */
    public CodeEditor(String initialCode, MainApp mainApp, boolean interactive) {
        this.initialCode = initialCode;
        this.mainApp = mainApp;
        this.interactive = interactive;
        if (!interactive) {
            textProperty.set(initialCode);
            textProperty.addListener((observable, oldValue, newValue) -> {
                // pushToEditor is false while SynchText writes editor text back, so text that came
                // from the editor is not pushed into it again.
                if (pushToEditor) setCode(newValue);
            });
        }
        String path;
        // The directory URL of the bundled scripts: "…/resources/codemirror.js" is cut at the last
        // slash to "…/resources".
        String basePath = (path = getClass().getResource("resources/codemirror.js").toString()).substring(0, path.lastIndexOf("/"));
        String modeScript;
        if (keyMap == KeyMap.DEFAULT) {
            modeScript = "";
        } else {
            // A non-default key map needs its own script, which is named after its mode, such as
            // "vim.js".
            modeScript = String.format("  <script src=\"%s/%s.js\"></script>\n", basePath, keyMap.mode);
        }
        // Arguments are positional: the css base, the font size, eight script bases, the key-map
        // script, the textarea text, and finally the keyMap option from cwTemplate.
        String html = String.format(editingTemplate, basePath, size, basePath, basePath, basePath, basePath, basePath, basePath, basePath, basePath, modeScript, escapeHtml(initialCode), keyMap.mode);
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            mutex.setState(newState);
            if (newState == Worker.State.SUCCEEDED) {
                // The bridge member must be set before init, because init's setCode calls syncfn,
                // and syncfn calls synchtext.synch.
                JSObject window = (JSObject)webEngine.executeScript("window");
                window.setMember("synchtext", synchText);
                init();
            }
        });
        // A page given as a string cannot load the local CodeMirror scripts, so it is loaded from a
        // temporary file.
        try {
            java.nio.file.Path page = java.nio.file.Files.createTempFile("codeeditor", ".html");
            // The temporary page is removed when the JVM exits.
            page.toFile().deleteOnExit();
            java.nio.file.Files.writeString(page, html);
            webview.getEngine().load(page.toUri().toString());
        } catch (java.io.IOException e) {
            webview.getEngine().loadContent(html);
        }
        webFocusedProperty().addListener((observable, oldValue, newValue) -> {
            // The listener reads this.mainApp when it fires, so a MainApp given later through
            // setMainApp also receives the focus changes.
            if (this.mainApp != null) this.mainApp.setChangesDisabled(newValue);
        });
        if (!interactive) {
            webFocusedProperty().addListener((observable, oldValue, newValue) -> {
                // Saves the text from before this round of editing, for revert.
                if (newValue) snapShot = getText();
            });
        }
        // A click in the editor is its own: a pane's click handler would take the focus from it.
        webview.addEventHandler(MouseEvent.MOUSE_CLICKED, MouseEvent::consume);
        this.getChildren().add(webview);
    }

    public void setMainApp(MainApp mainApp) {
        this.mainApp = mainApp;
    }

    public void setText(String text) {
        // Tries to wire the page first, so the branch below can tell whether the editor is ready.
        if (!cl) init();
        if (interactive) {
            setCode(text);
            return;
        }
        String current = textProperty.get();
        // Records the first text loaded into an empty editor as the snapshot, so that revert
        // returns to it.
        if (current.isEmpty()) snapShot = text;
        try {
            if (cl) {
                setCode(text);
                textProperty.set(text);
            } else {
                // The page is still loading: init fills the editor with this text once it has loaded.
                initialCode = text;
                textProperty.set(text);
            }
        } catch (JSException e) {
            // Restores the old property value and clears cl, so that the next setText or getText
            // runs init again.
            textProperty.set(current);
            cl = false;
            e.printStackTrace();
        }
    }

    public void addKeyListener(EventType<KeyEvent> type, EventHandler<? super KeyEvent> handler) {
        webview.addEventHandler(type, handler);
    }

    public void setPreferredHeight(double height) {
        webview.setPrefHeight(height);
    }

    public void mySetHeight(double height) {
        setHeight(height);
        webview.setPrefHeight(height);
        // The script is wrapped in try, so it fails quietly before the editor exists.
        webEngine.executeScript("try{editor.setSize(\"100%\"," + height + ");}catch(x){}");
        webview.layout();
    }


    public String getText() {
        init();
        // Returns the mirrored property rather than asking the page; in non-interactive mode each
        // editor change event updates it.
        return textProperty.get();
    }

    public StringProperty textProperty() {return textProperty;}

    /**
     * Runs its setup only once per page and only after loading has succeeded, so listeners are not
     * registered twice.
     */
    public void init() {
        if (!cl) {
            // Before the page has loaded there is no editor yet; the load listener calls init.
            if (mutex.state != Worker.State.SUCCEEDED) return;
            // CodeMirror scrolls its own content, and its size follows the pane height, so the
            // page body does not need scrollbars.
            webEngine.executeScript("document.body.style.overflow = 'hidden';");
            // syncfn is a global variable so that changeEditor can detach and reattach the same
            // function object.
            if (!interactive)webEngine.executeScript("var syncfn = function syncfn() {synchtext.synch(editor.getValue())}; editor.on(\"change\", syncfn);");
            // Keeps the editor's pixel height equal to the pane's height.
            heightProperty().addListener((observable, oldHeight, newHeight) -> {
                webview.setPrefHeight(newHeight.doubleValue());
                webEngine.executeScript("try{editor.setSize(\"100%\"," + newHeight.doubleValue() + ");}catch(x){}");
                webview.layout();
            });
            webview.focusedProperty().addListener((observable, oldValue, newValue) -> {
                // Passes WebView focus on to CodeMirror so that key presses reach the editor.
                if (newValue) focus();
            });
            // initialCode may have been replaced by setText while the page was loading.
            setCode(initialCode);
            cl = true;
        }
    }

    private void changeEditor(String script) {
        if (interactive) {
            // Interactive editors have no sync listener, so the script runs directly and the
            // cursor is scrolled into view.
            webEngine.executeScript(String.format("%s; try{editor.scrollIntoView();}catch(x){}", script));
            return;
        }
        // With syncfn detached, the script's change events do not sync one by one; a single syncfn
        // call afterward copies the final text, and the listener is then attached again.
        webEngine.executeScript(String.format("try{editor.off(\"change\", syncfn); %s; syncfn(); editor.on(\"change\", syncfn);}catch(x){}", script));
    }

    private void setCode(String code) {
        if (code == null) code = "";
        // A null value clears the editor.
        changeEditor(String.format("try{editor.setValue(\"%s\")}catch(x){}", clean(code)));
    }

    public void replaceSelection(String code) {
        // "around" leaves the inserted text selected.
        changeEditor(String.format("try{editor.replaceSelection(\"%s\", \"around\");}catch(x){}", clean(code)));
    }

    public CECaret getEditorCursor() {
        return new CECaret((JSObject)webEngine.executeScript("try{editor.getCursor();}catch(x){}"));
    }

    public void setEditorCursor(CECaret mark) {
        // The argument's line and ch become CodeMirror's zero-based line and column.
        webEngine.executeScript(String.format("try{editor.setCursor(%d, %d);}catch(x){}", mark.line, mark.ch));
    }

    public void insertAt(String code, CECaret dot) {
        // replaceRange with only a start position inserts the code there without removing
        // anything.
        changeEditor(String.format("try{editor.replaceRange(\"%s\", {line: %d, ch: %d});}catch(x){}", clean(code), dot.line, dot.ch));
    }

    public void replaceRange(String code, CECaret start, CECaret end) {
        changeEditor(String.format("try{editor.replaceRange(\"%s\", {line: %d, ch: %d}, {line: %d, ch: %d});}catch(x){};", clean(code), start.line, start.ch, end.line, end.ch));
    }

    public String getRange(CECaret start, CECaret end) {
        return (String)webEngine.executeScript(String.format("try{editor.getRange({line: %d, ch: %d}, {line: %d, ch: %d});}catch(x){}", start.line, start.ch, end.line, end.ch));
    }


    public void selectAll() {webEngine.executeScript("try{editor.execCommand(\"selectAll\");}catch(x){}");}


    public void scrollIntoView() {webEngine.executeScript("try{editor.scrollIntoView();}catch(x){}");}

    public void focus() {webEngine.executeScript("try{editor.focus()}catch(x){}");}

    // escapes text for use as textarea content in the page HTML
    private static String escapeHtml(String s) {
        if (s == null) return null;
        // Keeps code such as "</textarea>" or "&lt;" from being read as markup inside the
        // textarea.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // escapes text for use inside a double-quoted JavaScript string literal
    public static String clean(String s) {
        // Backslashes are doubled first; if that came later, the backslashes added for newlines,
        // tabs and quotes would be doubled too. For example, a newline becomes the two characters
        // \n.
        return s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t").replace("\"", "\\\"");
    }


    public String getCode() {
        // Reads the editor directly, so it works in interactive mode as well.
        return (String)webEngine.executeScript("try{editor.getValue();}catch(x){}");
    }

    /**
     * Any exception, such as a failed cast when the script gives no number, yields 0.
     */
    public int lastLine() {try{return (int)webEngine.executeScript("try{editor.lastLine();}catch(x){}");}catch(Exception x){return 0;} }

    public void undo() {webEngine.executeScript("try{editor.undo();}catch(x){}");}

    public void redo() {webEngine.executeScript("try{editor.redo();}catch(x){}");}

    public String getLine(int line) {return (String) webEngine.executeScript(String.format("try{editor.getLine(%d);}catch(x){}", line));}

    @Override
    public void requestFocus() {webview.requestFocus();}

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void clear() {setText("");}

    public void clear(String initialCode) {
        setText(initialCode);
        // Puts the mark at the new end, so a later cut removes only text appended after this call.
        setMark(getDot());
    }

    public CECaret getDot() {
        // The end of the text: for "ab\ncde", lastLine is 1, getLine(1) is "cde", and the dot is
        // (1, 3).
        int line = lastLine();
        String str = getLine(line);
        return new CECaret(line, str.length());
    }

    public CECaret getMark() {return mark;}

    public void setMark(CECaret mark) {
        this.mark = mark;
    }

    public void setMark(int line, int ch) {
        setMark(new CECaret(line, ch));
    }

    /**
     * pushToEditor stays false while the insert syncs, so the listener does not push the text back.
     */
    public void append(String code) {
        pushToEditor = false;
        insertAt(code, getDot());
        pushToEditor = true;
    }

    public void cut() {
        CECaret dot = getDot();
        if (mark.equals(dot)) return;
        // The earlier caret is passed as the start; for example, with mark (0,2) and text
        // "abcd\nef", the dot is (1,2) and "cd\nef" is removed.
        if (mark.preceeds(dot)) replaceRange("", mark, dot);
        else replaceRange("", dot, mark);
        // After the cut, the end of the text is the new mark.
        setMark(getDot());
    }

    public void revert() {
        setText(snapShot);
        requestFocus();
    }

    public String getCode(CECaret start, CECaret end) {
        return getRange(start, end);
    }
    /**
     * Each mode value is used both as the name of the key-map script and as CodeMirror's keyMap
     * option.
     */
    public enum KeyMap{
        DEFAULT("default"),
        EMACS("emacs"),
        VIM("vim"),
        SUBLIME("sublime");
        public String mode;
        KeyMap(String mode) {
            this.mode = mode;
        }
    }
    public class SynchText {
        /**
         * Called from the page through the "synchtext" bridge member; it sets the property without
         * pushing the text back into the editor.
         */
        public void synch(String text) {
            pushToEditor = false;
            textProperty.set(text);
            pushToEditor = true;
        }
    }
    public class CECaret {
        public int line, ch;

        public CECaret(int line, int ch) {
            this.line = line;
            this.ch = ch;
        }

        public CECaret(JSObject caret) {
            // Values are read as Number because the bridge may return JavaScript numbers as
            // Integer or Double.
            line = ((Number)caret.getMember("line")).intValue();
            ch = ((Number)caret.getMember("ch")).intValue();
        }

        @Override
        public String toString() {
            return String.format("[l: %d, c: %d]", line, ch);
        }

        @Override
        public boolean equals(Object other) {
            // Two carets are equal when both line and ch match.
            if (other instanceof CECaret && line == ((CECaret)other).line && ch == ((CECaret)other).ch) return true;
            return false;
        }

        /**
         * Orders by line first and then by column, strictly: (1,5) precedes (2,0), and no caret
         * precedes itself.
         */
        public boolean preceeds(CECaret other) {
            if (line < other.line) return true;
            if (line == other.line) {
                if (ch < other.ch) return true;
                return false;
            }
            return false;
        }
    }
    // waits for the page to finish loading before the editor is first filled
    class Mutex {
        Worker.State state = null;
        private Mutex() {}
        /**
         * The thread waiting in hold is woken only once loading has succeeded.
         */
        public synchronized void setState(Worker.State s) {state = s; if(state == Worker.State.SUCCEEDED) notify();}
        /**
         * Blocks the caller until the page has loaded, then fills the editor and the property with
         * the text.
         */
        public synchronized void hold(String text) {if (state != Worker.State.SUCCEEDED){try{wait();}catch(InterruptedException e){}} init(); setCode(text); textProperty.set(text);}
    }
    static {
        // Creates the global `editor` from the textarea; every script in this class uses it. The
        // %s is the key-map mode.
        cwTemplate = "  var editor = CodeMirror.fromTextArea(document.getElementById(\"code\"), {" +
                "    lineNumbers: true," +
                "    matchBrackets: true," +
                "    continueComments: \"Enter\",\n" +
                "    extraKeys: {\"Ctrl-Q\": \"toggleComment\"},\n" +
                "    keyMap: \"%s\",\n" +
                "    mode: \"text/typescript\"" +
                "  });\n";
        // Each %s or %d here must stay in step with the arguments in the constructor's
        // String.format call.
        editingTemplate = "<!doctype html><html><head>" +
                "  <link rel=\"stylesheet\" href=\"%s/codemirror.css\">\n" +
                "  <style>body {overflow-x: hidden;}</style>" +
                "  <style>.CodeMirror{font-size: %dpt;}</style>\n" +
                "  <script src=\"%s/codemirror.js\"></script>\n" +
                "  <script src=\"%s/matchbrackets.js\"></script>\n" +
                "  <script src=\"%s/continuecomment.js\"></script>\n" +
                "  <script src=\"%s/comment.js\"></script>\n" +
                "  <script src=\"%s/javascript.js\"></script>\n" +
                "  <script src=\"%s/search.js\"></script>\n" +
                "  <script src=\"%s/searchcursor.js\"></script>\n" +
                "  <script src=\"%s/dialog.js\"></script>\n" +
                "%s" +
                "</head><body>" +
                "<textarea id=\"code\" name=\"code\" style='margin-bottom: 10px;'>\n" +
                "%s" +
                "</textarea><script>" +
                cwTemplate +
                "</script></body></html>";
    }
}
