package nova.view;

import static nova.view.ViewTestSupport.click;
import static nova.view.ViewTestSupport.drop;
import static nova.view.ViewTestSupport.editorReady;
import static nova.view.ViewTestSupport.first;
import static nova.view.ViewTestSupport.snapshot;
import static nova.view.ViewTestSupport.type;
import static nova.view.ViewTestSupport.typeOver;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMTerm;
import nova.view.util.codemirror.CodeEditor;

/** The code editor of the property pane (a CodeMirror page in a web view) and the component's code. */
class CodeEditorTest extends AppTestBase {

    private MainApp app;

    @BeforeEach
    void open() throws Exception {
        app = openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        fxRun(() -> app.getPrimaryStage().close());
    }

    private CodeEditor selectedTermsEditor(NMTerm term) throws Exception {
        click(term.getView());
        CodeEditor editor = first(app.getCapsuleBuilder().getPropPane(), CodeEditor.class);
        // Waits for the editor page to load; typing before that would not reach the code.
        editorReady(editor);
        return editor;
    }

    @Test
    void codeTypedInThePropertyPaneReachesTheComponent() throws Exception {
        NMTerm term = (NMTerm) drop(app, "Term", 200, 200);
        CodeEditor editor = selectedTermsEditor(term);
        typeOver(editor, "3*4");
        assertEquals("3*4", term.getCode());
        // type adds after the existing text, where typeOver replaced all of it.
        type(editor, "\n+ 1");
        assertEquals("3*4\n+ 1", term.getCode());
        snapshot(app.getPrimaryStage(), "code-editor");
    }

    @Test
    void codeWithQuotesBackslashesAndLinesIsShownAsItIs() throws Exception {
        NMTerm term = (NMTerm) drop(app, "Term", 200, 200);
        // Escaped quotes, doubled backslashes, a tab, line breaks and a closing textarea tag, each
        // of which must reach the page and come back unchanged.
        String code = "var s = \"a\\\"b\";\n\tvar t = 'c\\\\d' + \"</textarea>\";\nreturn s + t;";
        // The code is set before selecting the term, so the editor shows it on loading.
        fxRun(() -> term.setCode(code));
        CodeEditor editor = selectedTermsEditor(term);
        assertEquals(code, fx(editor::getCode), "the editor holds the code unchanged");
        // Showing the code must not write an altered copy back to the component.
        assertEquals(code, term.getCode(), "showing it did not change the component's code");
    }
}
