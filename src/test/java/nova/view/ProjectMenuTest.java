package nova.view;

import static nova.view.ViewTestSupport.await;
import static nova.view.ViewTestSupport.drop;
import static nova.view.ViewTestSupport.field;
import static nova.view.ViewTestSupport.fire;
import static nova.view.ViewTestSupport.fireLater;
import static nova.view.ViewTestSupport.first;
import static nova.view.ViewTestSupport.later;
import static nova.view.ViewTestSupport.press;
import static nova.view.ViewTestSupport.snapshot;
import static nova.view.ViewTestSupport.titled;
import static nova.view.ViewTestSupport.type;
import static nova.view.ViewTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMBinding;
import nova.model.components.NMComponent;
import nova.model.components.NMEnum;
import nova.model.components.NMParamSet;
import nova.model.components.NMParamSet.NMParam;
import nova.view.util.codemirror.CodeEditor;

/** The Project menu (prelude, globals, methods, value sets, load files) and the parameter sets. */
class ProjectMenuTest extends AppTestBase {

    private MainApp app;

    @BeforeEach
    void open() throws Exception {
        app = openMainWindow();
    }

    @AfterEach
    void close() throws Exception {
        ViewTestSupport.closeOthers(app);
        fxRun(() -> app.getPrimaryStage().close());
    }

    private static Parent root(Window w) throws Exception {
        return fx(() -> w.getScene().getRoot());
    }

    private static TextField text(Window w, String id) throws Exception {
        return fx(() -> (TextField) w.getScene().lookup("#" + id));
    }

    private static void set(TextField field, String text) throws Exception {
        fxRun(() -> field.setText(text));
    }

    private static void button(Window w, String id) throws Exception {
        fxRun(() -> ((Button) w.getScene().lookup("#" + id)).fire());
        settle();
    }

    @Test
    void preludeTypedAndConfirmedReachesTheProjectCancelledDoesNot() throws Exception {
        CompletableFuture<Void> done = fireLater(app, "projPrelude");
        Window dialog = window(app, titled("Edit Prelude"));
        type(first(root(dialog), CodeEditor.class), "var rate = 2;");
        snapshot(dialog, "project-prelude");
        press(dialog, "OK");
        await(done);
        assertEquals("var rate = 2;", app.getProject().getPrelude());
        assertTrue(app.getProject().isDirty());

        done = fireLater(app, "projPrelude");
        dialog = window(app, titled("Edit Prelude"));
        type(first(root(dialog), CodeEditor.class), " var more = 3;");
        press(dialog, "Cancel");
        await(done);
        assertEquals("var rate = 2;", app.getProject().getPrelude());
    }

    @Test
    void globalFunctionsStartWithTheThreeHooksAndAddOneMore() throws Exception {
        fire(app, "projGlobFunc");
        Window list = window(app, titled("Global Functions"));
        List<String> idents = fx(() -> {
            List<String> names = new ArrayList<>();
            for (NMBinding b : app.getProject().getGlobalFuncData())
                names.add(b.getIdent());
            return names;
        });
        assertEquals(List.of("OnLoad", "Init", "Final"), idents);
        button(list, "addGL");
        assertEquals(4, app.getProject().getGlobalFuncData().size());
        ListView<?> shown = first(root(list), ListView.class);
        assertEquals(4, (int) fx(() -> shown.getItems().size()));
    }

    @Test
    void globalVariableAddedFromTheFields() throws Exception {
        fire(app, "projGlobVar");
        Window w = window(app, titled("Global Variables/Constants"));
        set(text(w, "globalIdent"), "rate");
        set(text(w, "globalValue"), "0.5");
        button(w, "addGlobal");
        set(text(w, "globalIdent"), "count");
        button(w, "addGlobal");
        List<NMBinding> globals = app.getProject().getGlobalData();
        assertEquals(2, globals.size());
        assertEquals("rate", globals.get(0).getIdent());
        assertEquals("0.5", globals.get(0).getValue());
        assertEquals("0.0", globals.get(1).getValue(), "an empty value is zero");
        snapshot(w, "project-globals");
    }

    @Test
    void capsuleMethodAddedToTheCurrentCapsule() throws Exception {
        fire(app, "projMethods");
        Window w = window(app, titled("Capsule Methods"));
        button(w, "addGL");
        assertEquals(1, app.getCurrentCapsule().getBindingData().size());
    }

    @Test
    void valueSetsAddedFromTheFieldsListedInReadableColumnsAndKept() throws Exception {
        fire(app, "projEnums");
        Window w = window(app, titled("Discrete Value Sets"));
        set(text(w, "enumIdent"), "Color");
        set(text(w, "enumElements"), "red, green blue");
        button(w, "addEnum");
        List<NMEnum> enums = app.getProject().getEnumList().getEnums();
        assertEquals(1, enums.size());
        assertEquals("Color", enums.get(0).getName());
        assertEquals(List.of("red", "green", "blue"), enums.get(0).getElements());
        set(text(w, "enumIdent"), "Size");
        set(text(w, "enumElements"), "small, large");
        button(w, "addEnum");
        ViewTestSupport.closeOthers(app);

        // Opened again, both sets are listed in columns wide enough to read.
        fire(app, "projEnums");
        w = window(app, titled("Discrete Value Sets"));
        TableView<?> table = first(root(w), TableView.class);
        assertEquals(List.of("Color", "Size"), fx(() -> table.getItems().stream().map(e -> ((NMEnum) e).getName()).toList()));
        List<Double> widths = fx(() -> table.lookupAll(".table-cell").stream().filter(c -> !((TableCell<?, ?>) c).isEmpty())
                .map(c -> ((TableCell<?, ?>) c).getWidth()).toList());
        assertEquals(4, widths.size());
        assertTrue(widths.stream().allMatch(width -> width > 100), "cell widths " + widths);
        snapshot(w, "project-enums");
    }

    @Test
    void parameterNameInUseRefusedFromTheValueFieldAsFromTheNameField() throws Exception {
        // The dropped term keeps the name it is offered with Enter: renamed to its own name, accepted.
        NMComponent<?> term = drop(app, "Term", 150, 150);
        assertFalse(fx(() -> term.getView().getNode().isNameChanging()));

        CapsuleBuilderController builder = app.getCapsuleBuilder();
        TextField ident = field(builder, "paramIdent");
        TextField value = field(builder, "paramValue");
        set(ident, "r");
        set(value, "2");
        fxRun(() -> value.fireEvent(new ActionEvent()));
        settle();

        // r again: refused with Enter in the name field, and with Enter in the value field.
        set(ident, "r");
        CompletableFuture<Void> done = later(() -> ident.fireEvent(new ActionEvent()));
        press(window(app, titled("Error")), "OK");
        await(done);
        assertEquals("", ident.getText());

        set(ident, "r");
        set(value, "5");
        later(() -> value.fireEvent(new ActionEvent()));
        Window refusal = window(app, titled("Error"));
        assertEquals("Parameter Name In Use", fx(() -> ((DialogPane) refusal.getScene().getRoot()).getHeaderText()));
        snapshot(refusal, "project-param-refused");
        press(refusal, "OK");
        settle();
        assertEquals(List.of("r"), fx(() -> app.getProject().getCurrentParams().getParams().stream().map(NMParam::getIdent).toList()));
    }

    @Test
    void loadFilesTypedIntoTheListsOfJsAndCsvFiles() throws Exception {
        fire(app, "projLoadJS");
        Window js = window(app, titled("Load JS Files"));
        TextField field = text(js, "loadField");
        set(field, "lib.js");
        fxRun(() -> field.fireEvent(new ActionEvent()));
        assertEquals(List.of("lib.js"), app.getProject().getLoadFiles());
        ViewTestSupport.closeOthers(app);

        fire(app, "projLoadCSV");
        Window csv = window(app, titled("Load CSV/TSV Files"));
        TextField csvField = text(csv, "loadField");
        set(csvField, "data.csv");
        fxRun(() -> csvField.fireEvent(new ActionEvent()));
        assertEquals(List.of("data.csv"), app.getProject().getCSVFiles());
        assertTrue(app.getProject().getLoadFiles().size() == 1, "the JS list kept apart");
    }

    @Test
    void parameterSetsFromTheParametersPaneAndFoundBySearch() throws Exception {
        CapsuleBuilderController builder = app.getCapsuleBuilder();
        TextField ident = field(builder, "paramIdent");
        TextField value = field(builder, "paramValue");
        set(ident, "k");
        set(value, "3");
        Button addParam = field(builder, "addParam");
        fxRun(addParam::fire);
        settle();
        NMParamSet set1 = app.getProject().getCurrentParams();
        assertEquals(1, set1.getParams().size());
        assertEquals("k", set1.getParams().get(0).getIdent());

        Button addParamSet = field(builder, "addParamSet");
        fxRun(addParamSet::fire);
        settle();
        assertEquals(2, app.getProject().getParamSets().size());
        NMParamSet set2 = app.getProject().getParamSets().get(1);
        assertEquals("3", set2.getParams().get(0).getValue(), "a new set starts as a copy of the last");

        // Find: type the parameter's name in the search field and pick it from the list.
        TextField search = field(builder, "searchField");
        fxRun(() -> {
            search.requestFocus();
            search.setText("k");
            search.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "k", "k", KeyCode.K, false, false, false, false));
            search.fireEvent(new ActionEvent());
        });
        Window popup = window(app, w -> w instanceof javafx.stage.Popup);
        @SuppressWarnings("unchecked")
        ListView<Object> found = (ListView<Object>) first(root(popup), ListView.class);
        assertTrue(fx(() -> found.getItems().get(0)) instanceof NMParam);
        fxRun(() -> found.getSelectionModel().select(0));
        Window sets = window(app, titled("Parameter Sets"));
        @SuppressWarnings("unchecked")
        TableView<NMParam> table = (TableView<NMParam>) first(root(sets), TableView.class);
        assertEquals("k", fx(() -> table.getSelectionModel().getSelectedItem().getIdent()));
        snapshot(sets, "project-paramsets");
    }

    /** A parameter whose value is an expression ticked as a slider: its range is set and nothing is thrown. */
    @Test
    void parameterWithAnExpressionValueTickedAsSliderThrowsNothing() throws Exception {
        CapsuleBuilderController builder = app.getCapsuleBuilder();
        set(field(builder, "paramIdent"), "k");
        set(field(builder, "paramValue"), "2*3");
        Button addParam = field(builder, "addParam");
        fxRun(addParam::fire);
        settle();
        NMParam param = app.getProject().getCurrentParams().getParams().get(0);
        TableView<NMParam> table = field(builder, "paramTable");
        CheckBox box = first(table, CheckBox.class);

        Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler before = fx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        fxRun(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown[0] = e));
        try {
            CompletableFuture<Void> ticked = later(box::fire);
            Window dialog = window(app, titled("Configure Slider"));
            Button close = fx(() -> (Button) dialog.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> "Close".equals(((Button) b).getText())).findFirst().get());
            fxRun(close::fire);
            await(ticked);
            assertFalse(fx(dialog::isShowing));
        } finally {
            fxRun(() -> Thread.currentThread().setUncaughtExceptionHandler(before));
        }
        assertNull(thrown[0], "thrown on the FX thread");
        assertTrue(param.isSlider());
    }

    /**
     * A global variable and a capsule method found by search: picked from the list, the variable
     * is shown selected among the globals and the method opens in its editor.
     */
    @Test
    void globalVariableAndCapsuleMethodFoundBySearch() throws Exception {
        fire(app, "projGlobVar");
        Window w = window(app, titled("Global Variables/Constants"));
        set(text(w, "globalIdent"), "rate");
        button(w, "addGlobal");
        ViewTestSupport.closeOthers(app);
        NMBinding method = fx(() -> app.addBinding());
        fxRun(() -> method.setIdent("rescale"));

        ListView<Object> found = search("rate");
        CompletableFuture<Void> picked = later(() -> found.getSelectionModel().select(0));
        Window globals = window(app, titled("Global Variables/Constants"));
        await(picked);
        @SuppressWarnings("unchecked")
        TableView<NMBinding> table = (TableView<NMBinding>) first(root(globals), TableView.class);
        assertEquals("rate", fx(() -> table.getSelectionModel().getSelectedItem().getIdent()));
        ViewTestSupport.closeOthers(app);

        ListView<Object> foundMethod = search("resc");
        CompletableFuture<Void> done = later(() -> foundMethod.getSelectionModel().select(0));
        Window editor = window(app, titled("Edit Global Binding"));
        TextField ident = text(editor, "idField");
        assertEquals("rescale", fx(ident::getText));
        press(editor, "Cancel");
        await(done);
    }

    /** Types the text in the builder's search field and gives back the list of what it found. */
    @SuppressWarnings("unchecked")
    private ListView<Object> search(String typed) throws Exception {
        TextField search = field(app.getCapsuleBuilder(), "searchField");
        fxRun(() -> {
            search.requestFocus();
            search.setText(typed);
            search.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, false, false, false));
            search.fireEvent(new ActionEvent());
        });
        return (ListView<Object>) first(root(window(app, p -> p instanceof javafx.stage.Popup)), ListView.class);
    }
}
