package nova.view;

import static nova.view.ViewTestSupport.await;
import static nova.view.ViewTestSupport.click;
import static nova.view.ViewTestSupport.drop;
import static nova.view.ViewTestSupport.editors;
import static nova.view.ViewTestSupport.field;
import static nova.view.ViewTestSupport.fire;
import static nova.view.ViewTestSupport.fireLater;
import static nova.view.ViewTestSupport.first;
import static nova.view.ViewTestSupport.later;
import static nova.view.ViewTestSupport.snapshot;
import static nova.view.ViewTestSupport.titled;
import static nova.view.ViewTestSupport.typeOver;
import static nova.view.ViewTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMState;
import nova.model.components.NMTerm;
import nova.project.NMProject.DocState;
import nova.view.util.codemirror.CodeEditor;

/** The viewers of the View menu, help mode, the model documentation and About. */
class ViewersHelpTest extends AppTestBase {

    private MainApp app;

    @BeforeEach
    void open() throws Exception {
        app = openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        // MainApp.helpMode is static, so help mode left on here would carry over into the next
        // test.
        fxRun(() -> app.setHelpMode(false));
        ViewTestSupport.closeOthers(app);
        fxRun(() -> app.getPrimaryStage().close());
    }

    /**
     * Scene graph reads go through fx() so they run on the FX thread.
     */
    private static Parent root(Window w) throws Exception {
        return fx(() -> w.getScene().getRoot());
    }

    /**
     * A missing id or a node that is not a Button fails the test. settle() lets the effects of the
     * press finish before the next step.
     */
    private static void button(Window w, String id) throws Exception {
        fxRun(() -> ((Button) w.getScene().lookup("#" + id)).fire());
        settle();
    }

    @Test
    void equationsTypedInTheEditorsReachTheComponentsOnOkOnly() throws Exception {
        NMComponent<?> term = drop(app, "Term", 150, 150);
        NMState state = (NMState) drop(app, "State", 350, 150);
        // Fired without waiting, so the test can work the dialog while the action is still
        // running. done completes when the action returns.
        CompletableFuture<Void> done = fireLater(app, "Equations...");
        Window eq = window(app, titled("Edit Equations"));
        List<CodeEditor> edits = editors(root(eq));
        // The editors come in the order the components were dropped: the term first, the state
        // second.
        assertEquals(2, edits.size(), "one editor per component");
        typeOver(edits.get(0), "7*2");
        typeOver(edits.get(1), "100");
        snapshot(eq, "equations");
        button(eq, "OKBut");
        await(done);
        assertEquals("7*2", term.getCode());
        // For a state, the text typed in its editor lands in getInitial(), not getCode().
        assertEquals("100", state.getInitial(), "a stock's editor holds its initial value");

        // Second round: text typed before Cancel must not reach the component.
        done = fireLater(app, "Equations...");
        eq = window(app, titled("Edit Equations"));
        typeOver(editors(root(eq)).get(0), "0");
        button(eq, "CancelBut");
        await(done);
        assertEquals("7*2", term.getCode());
    }

    @Test
    void capsuleProgramAndNovaScriptShowTheModelAndSearch() throws Exception {
        NMTerm term = (NMTerm) drop(app, "Term", 150, 150);
        fxRun(() -> term.setCode("41+1"));
        fire(app, "Capsule Program...");
        Window program = window(app, titled("Capsule Program"));
        TextArea text = first(root(program), TextArea.class);
        String shown = fx(text::getText);
        // The program text holds each term as "name = code".
        assertTrue(shown.contains(term.getName() + " = 41+1"), shown);
        snapshot(program, "capsule-program");

        // Search: Down twice finds the first two places the word is written, Up goes back.
        TextField search = fx(() -> (TextField) program.getScene().lookup(".text-field"));
        // The program text must contain "Param" at least twice, or the second Down has nothing to
        // find.
        fxRun(() -> search.setText("Param"));
        button(program, "Down");
        int firstAt = fx(() -> text.getSelection().getStart());
        assertEquals(shown.indexOf("Param"), firstAt);
        button(program, "Down");
        int second = fx(() -> text.getSelection().getStart());
        // Each Down search starts just past the current match.
        assertEquals(shown.indexOf("Param", firstAt + 1), second);
        assertTrue(second > firstAt);
        button(program, "Up");
        // Up goes back to the match before the current one, not to the start of the text.
        assertEquals(firstAt, (int) fx(() -> text.getSelection().getStart()));

        fire(app, "NovaScript Program...");
        Window script = window(app, titled("NovaScript Program"));
        TextArea scriptText = first(root(script), TextArea.class);
        String js = fx(scriptText::getText);
        assertTrue(js.contains(term.getName()), js);
        assertTrue(js.contains("41+1"), js);
    }

    @Test
    void primitiveClickedGoesIntoTheSelectedComponentsCode() throws Exception {
        NMTerm term = (NMTerm) drop(app, "Term", 150, 150);
        click(term.getView());
        // The prop pane editor must have finished loading before a primitive is inserted into it.
        CodeEditor code = first(app.getCapsuleBuilder().getPropPane(), CodeEditor.class);
        ViewTestSupport.editorReady(code);
        fire(app, "Primitives...");
        Window prims = window(app, titled("Primitive Operators and Properties"));
        @SuppressWarnings("unchecked")
        ListView<Object> ops = first(root(prims), ListView.class);
        assertFalse(fx(ops::getItems).isEmpty());
        // The item type is not visible here, so getFormat is called by reflection. Selecting row 0
        // first makes the click act on a known item.
        String format = fx(() -> {
            ops.getSelectionModel().select(0);
            Object info = ops.getSelectionModel().getSelectedItem();
            return (String) info.getClass().getMethod("getFormat").invoke(info);
        });
        // A single primary-button click with no modifiers, marked still since the press.
        fxRun(() -> ops.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null)));
        settle();
        snapshot(prims, "primitives");
        // The primitive's format must lead the term's code after the click.
        assertTrue(term.getCode().startsWith(format), term.getCode());
    }

    @Test
    void helpModeShowsThePopupInsteadOfTheAction() throws Exception {
        ToggleButton help = field(app.getCapsuleBuilder(), "helpBut");
        fxRun(help::fire);
        // Help mode is read from the static field that the toggle sets.
        assertEquals(MainApp.HelpMode.HELP, MainApp.helpMode);
        fire(app, "Equations...");
        Window popup = window(app, titled("PEdit"));
        WebView page = (WebView) root(popup);
        String said = ViewTestSupport.pageText(page);
        // In help mode the menu action shows its help page instead of running.
        assertTrue(said.startsWith("Edit Equations shows the code"), said);
        // The page, loaded, is drawn on the next pulse.
        settle();
        snapshot(popup, "help-popup");
        // One popup ends help mode. The toggle is cleared and the Equations dialog never opened.
        assertEquals(MainApp.HelpMode.NORMAL, MainApp.helpMode, "one popup, then help ends");
        assertFalse(fx(help::isSelected));
        assertFalse(fx(() -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage && "Edit Equations".equals(((Stage) w).getTitle()) && w.isShowing())));

        // A component clicked in help mode shows the help on its kind.
        NMComponent<?> maker = drop(app, "AgentMaker", 200, 200);
        // The toggle is pressed again because the first popup ended help mode.
        fxRun(help::fire);
        click(maker.getView());
        // The earlier popup Stage is reused: its title now names the clicked component's kind.
        assertEquals("AgentMaker", fx(() -> ((Stage) popup).getTitle()));
        assertEquals(MainApp.HelpMode.NORMAL, MainApp.helpMode);
    }

    @Test
    void documentationEditedAndShown() throws Exception {
        CompletableFuture<Void> done = fireLater(app, "Model Documentation...");
        Window doc = window(app, titled("Documentation"));
        // Plain is chosen before typing so that the text area is the field stored with the Plain
        // state.
        button(doc, "Plain");
        TextArea plain = first(root(doc), TextArea.class);
        fxRun(() -> plain.setText("A lake with two fish."));
        button(doc, "ok");
        await(done);
        assertEquals("A lake with two fish.", app.getProject().getDoc());
        assertEquals(DocState.Plain, app.getProject().getDocState());

        // The builder's About button shows it read-only.
        Button about = field(app.getCapsuleBuilder(), "aboutBut");
        // Run without waiting; done completes when the About action returns after cancel.
        done = later(about::fire);
        Window shown = window(app, titled("Documentation"));
        // The display is the top of the stack that holds the HTML editor, the text area and itself.
        javafx.scene.web.HTMLEditor html = first(root(shown), javafx.scene.web.HTMLEditor.class);
        Node top = fx(() -> html.getParent().getChildrenUnmodifiable().get(2));
        assertTrue(top instanceof WebView, "the display is on top");
        WebView web = (WebView) top;
        assertEquals("A lake with two fish.", ViewTestSupport.pageText(web).trim());
        snapshot(shown, "documentation");
        button(shown, "cancel");
        await(done);
        // Cancel leaves both the stored text and its state as they were.
        assertEquals(DocState.Plain, app.getProject().getDocState(), "cancel keeps the stored state");
    }

    @Test
    void aboutShowsIconAndLogo() throws Exception {
        CompletableFuture<Void> done = fireLater(app, "0");
        // This window is matched by its AnchorPane root holding an image view, not by its title.
        Window about = window(app, w -> w.getScene().getRoot() instanceof AnchorPane
                && w.getScene().getRoot().lookup(".image-view") != null);
        Parent top = root(about);
        // The lookup result is copied on the FX thread before it is iterated. Every image view
        // must have an image loaded.
        for (Node node : fx(() -> List.copyOf(top.lookupAll(".image-view"))))
            assertTrue(fx(() -> ((ImageView) node).getImage() != null));
        snapshot(about, "about");
        // The first button in the window closes it. done then completes.
        fxRun(() -> ((Button) about.getScene().getRoot().lookup(".button")).fire());
        await(done);
        assertFalse(about.isShowing());
    }
}
