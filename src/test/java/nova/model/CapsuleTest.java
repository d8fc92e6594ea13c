package nova.model;

import static nova.model.ModelTestSupport.button;
import static nova.model.ModelTestSupport.edit;
import static nova.model.ModelTestSupport.enter;
import static nova.model.ModelTestSupport.name;
import static nova.model.ModelTestSupport.newCapsule;
import static nova.model.ModelTestSupport.openCapsule;
import static nova.model.ModelTestSupport.onFx;
import static nova.model.ModelTestSupport.opens;
import static nova.model.ModelTestSupport.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import MIRITO.Clock;
import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMChip;
import nova.model.components.NMPinComponent;
import nova.model.components.NMTerm;
import nova.project.NMCapsule;
import nova.runtime.NRTMain;
import nova.view.util.codemirror.CodeEditor;

/**
 * A capsule with pins is used as a chip in another capsule: its in pins are wired to a value
 * there (one added while the chip is in use), its out pin is used by an equation, and the run
 * carries the values through the chip.
 */
class CapsuleTest extends AppTestBase {

    /** A click in the Capsules list opens the clicked capsule, the main one too, and shows it selected. */
    @Test
    void aClickInTheCapsuleListOpensThatCapsule() throws Exception {
        MainApp app = openMainWindow();
        NMCapsule main = app.getMainCapsule();
        NMCapsule first = newCapsule(app, "First");
        NMCapsule second = newCapsule(app, "Second");
        ListView<NMCapsule> list = ModelTestSupport.control(app.getCapsuleBuilder(), "capView");
        // The main capsule is opened twice: once after a capsule of its own, and once between two
        // others.
        for (NMCapsule capsule : List.of(main, first, main, second)) {
            openCapsule(app, capsule);
            assertSame(capsule, fx(app::getCurrentCapsule));
            assertSame(capsule, fx(() -> list.getSelectionModel().getSelectedItem()));
        }
    }

    /**
     * The Capsules list shows just the project's capsules, and nothing in its empty rows, after
     * capsules are added, renamed and deleted and after the project is saved and opened again.
     */
    @Test
    void theCapsuleListShowsNoOldNamesInEmptyRows(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        NMCapsule main = app.getMainCapsule();
        newCapsule(app, "First");
        NMCapsule second = newCapsule(app, "Second");
        openCapsule(app, main);
        assertListShowsJustTheCapsules(app, "once capsules are added");

        onFx(() -> enter(ModelTestSupport.control(app.getCapsuleBuilder(), "modelNameField"), "tank"));
        assertListShowsJustTheCapsules(app, "once the main capsule is renamed");

        // Capsules > - on the selected capsule, and OK in the confirmation.
        openCapsule(app, second);
        Button delete = ModelTestSupport.control(app.getCapsuleBuilder(), "delCapBut");
        // Firing the button opens the confirmation; opens waits until that window is showing.
        Stage ask = opens(delete::fire, "Delete Capsule");
        onFx(() -> button(ask, "OK").fire());
        settle();
        assertListShowsJustTheCapsules(app, "once a capsule is deleted");

        File file = dir.resolve("tank.nmd").toFile();
        assertTrue(fx(() -> app.saveProjectFile(file)));
        fxRun(() -> app.openProjectFile(file));
        assertListShowsJustTheCapsules(app, "once the project is reopened");
    }

    /**
     * Waits until the list's shown rows hold just the project's capsules and an empty row; then
     * each row shows its capsule's name, an empty row no text.
     */
    private static void assertListShowsJustTheCapsules(MainApp app, String when) throws Exception {
        ListView<NMCapsule> list = ModelTestSupport.control(app.getCapsuleBuilder(), "capView");
        List<List<String>> rows = new ArrayList<>();
        // rows is filled only on the pass that sees the list ready, so it then holds exactly two
        // lists: names, then texts.
        until("the Capsules list laid out with a row for each capsule and an empty row " + when,
                () -> {
                    List<List<String>> seen = rows(app, list);
                    if (seen != null) rows.addAll(seen);
                    return seen != null;
                });
        // Names and texts are compared row by row, so an empty row with a leftover name fails.
        assertEquals(rows.get(0), rows.get(1), "the rows' texts " + when);
    }

    /**
     * The capsule names and the texts of the list's shown rows, top down ("" for an empty row or
     * no text), once the rows hold just the project's capsules and an empty row; else null.
     */
    private static List<List<String>> rows(MainApp app, ListView<NMCapsule> list) {
        List<ListCell<NMCapsule>> cells = new ArrayList<>();
        // The list keeps spare cells that are not visible; only visible cells are shown rows.
        for (Node c : list.lookupAll(".list-cell"))
            if (c.isVisible()) cells.add((ListCell<NMCapsule>) c);
        // lookupAll gives no row order, so the cells are sorted by index.
        cells.sort(Comparator.comparingInt(ListCell::getIndex));
        List<NMCapsule> items = new ArrayList<>();
        List<String> names = new ArrayList<>(), texts = new ArrayList<>();
        for (ListCell<NMCapsule> cell : cells) {
            if (!cell.isEmpty()) items.add(cell.getItem());
            names.add(cell.isEmpty() ? "" : cell.getItem().getModelName());
            texts.add(cell.getText() == null ? "" : cell.getText());
        }
        // At least one row must be empty, and the filled rows must hold the project's capsules in
        // the project's order.
        boolean shown = items.size() < cells.size() && items.equals(app.getProject().getCapsules());
        return shown ? List.of(names, texts) : null;
    }

    @Test
    void capsuleUsedAsAChipWithItsPinsWired() throws Exception {
        MainApp app = openMainWindow();
        NMCapsule main = app.getMainCapsule();
        ModelRunTest.clock(app, 3, Clock.Method.Euler);
        NMTerm k = (NMTerm) place(app, "Term", 150, 150);
        name(k, "k");
        edit(app, k, "codeArea", "0.5");

        // Capsules > +, named Scale: an in pin rate and an out pin scaled = rate * 10.
        NMCapsule scale = newCapsule(app, "Scale");
        assertEquals("Scale", scale.getModelName());
        NMTerm rate = (NMTerm) place(app, "Term", 150, 150);
        name(rate, "rate");
        edit(app, rate, "inpinBox", null);
        NMTerm scaled = (NMTerm) place(app, "Term", 350, 150);
        name(scaled, "scaled");
        edit(app, scaled, "codeArea", "rate * 10");
        edit(app, scaled, "outpinBox", null);

        // Back in the main capsule, Scale is dropped as a chip; its pin takes k.
        openCapsule(app, main);
        NMChip chip = (NMChip) place(app, "%CHIP%Scale", 350, 300);
        name(chip, "s");
        assertSame(scale, chip.getMyWrappee());
        // A stray closing bracket typed into the pin's cell names nothing, and the editor goes on.
        ModelTestSupport.wirePin(app, chip, "rate", "k]");
        // An in pin wired to no name has a null value.
        assertNull(chip.getInputs().get(0).getValue());
        ModelTestSupport.wirePin(app, chip, "rate", "k");
        // Wiring the pin again replaces its earlier value.
        assertSame(k, chip.getInputs().get(0).getValue(), "the in pin takes k");
        NMTerm result = (NMTerm) place(app, "Term", 550, 300);
        name(result, "result");
        edit(app, result, "codeArea", "s.scaled");

        // A pin added to Scale while the chip uses it: the chip gets the pin, and keeps rate's wire.
        openCapsule(app, scale);
        NMTerm offset = (NMTerm) place(app, "Term", 150, 300);
        name(offset, "offset");
        edit(app, offset, "inpinBox", null);
        // Scale's scaled term is changed while the chip in the main capsule uses it.
        edit(app, scaled, "codeArea", "rate * 10 + offset");
        openCapsule(app, main);
        ModelTestSupport.wirePin(app, chip, "offset", "k");
        assertSame(k, chip.getInputs().stream().filter(i -> i.getPin().equals("offset")).findFirst().get().getValue());
        ModelTestSupport.snapshot(app.getPrimaryStage().getScene(), "model-capsule-chip");

        NRTMain runtime = ModelTestSupport.run(app);
        // With k = 0.5 on both pins: 0.5 * 10 + 0.5 = 5.5.
        assertEquals(5.5, ModelTestSupport.value(runtime, "result"), 1e-12);

        // Scale, now used by the main capsule, cannot hold a chip of the main capsule.
        openCapsule(app, scale);
        int before = scale.getComponents().size();
        Stage refusal = opens(() -> ModelTestSupport.drop(app, "%CHIP%" + main.getModelName(), 300, 300), "Error");
        assertEquals("Chip Error", ((DialogPane) refusal.getScene().getRoot()).getHeaderText());
        onFx(refusal::close);
        settle();
        // The refused drop adds nothing to Scale.
        assertEquals(before, scale.getComponents().size());
        assertFalse(scale.getComponents().stream().anyMatch(c -> c instanceof NMChip));
    }

    /** A capsule dropped on a CellMatrix, CellMatrix3D or NodeNetwork whose pane is open becomes its cell or node type. */
    @Test
    void capsuleDroppedOnASelectedMatrixOrNetworkBecomesItsCellOrNode() throws Exception {
        MainApp app = openMainWindow();
        NMCapsule main = app.getMainCapsule();
        NMCapsule cell = newCapsule(app, "Cell");
        NMTerm v = (NMTerm) place(app, "Term", 150, 150);
        name(v, "v");
        edit(app, v, "outpinBox", null);
        openCapsule(app, main);
        // The first += runs before the first place, so the components go at x 300, 450 and 600.
        int x = 150;
        for (String label : List.of("CellMatrix", "CellMatrix3D", "NodeNetwork")) {
            NMPinComponent<?> matrix = (NMPinComponent<?>) place(app, label, x += 150, 200);
            name(matrix, label.toLowerCase());
            // The click selects the component and opens its pane; only then does it take the
            // dropped capsule.
            ModelTestSupport.click(matrix.getView());
            // processDrop is given the capsule's name, as a drag from the Capsules list would
            // carry it, and returns true when it takes the capsule.
            assertTrue(fx(() -> matrix.processDrop("Cell")), label + ": the drop handler of its token");
            assertSame(cell, matrix.getMyWrappee(), label);
            assertEquals(List.of("v"), fx(matrix::getOutPins), label);
            // A second click brings the pane up again, now reading the new initializer.
            ModelTestSupport.click(matrix.getView());
            CodeEditor initArea = ModelTestSupport.control(app.getPropertyPane().getCurrent(), "initArea");
            // The initializer is the capsule's name in double quotes.
            assertEquals("\"Cell\"", fx(initArea::getText), label + ": its pane shows the cell type");
            assertEquals("\"Cell\"", fx(matrix::getInitializer), label + ": the model is written with it");
        }
    }
}
