package nova.project;

import static nova.model.ModelTestSupport.button;
import static nova.model.ModelTestSupport.edit;
import static nova.model.ModelTestSupport.name;
import static nova.model.ModelTestSupport.newCapsule;
import static nova.model.ModelTestSupport.onFx;
import static nova.model.ModelTestSupport.openCapsule;
import static nova.model.ModelTestSupport.opens;
import static nova.model.ModelTestSupport.place;
import static nova.model.ModelTestSupport.wirePin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import MIRITO.Clock;
import nova.AppTestBase;
import nova.MainApp;
import nova.model.ModelRunTest;
import nova.model.ModelTestSupport;
import nova.model.components.NMCellMatrix;
import nova.model.components.NMChip;
import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.model.components.NMTerm;

/**
 * A project built in the editor is saved, opened and reloaded, and every capsule, component,
 * property and connection comes back; a capsule exported to a capsule file is imported into
 * another project.
 */
class ProjectFileTest extends AppTestBase {

    @Test
    void saveOpenReloadExportImport(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        build(app);
        File file = dir.resolve("model.nmd").toFile();
        // saveProjectFile reports success as a boolean, which must be true.
        assertTrue(fx(() -> app.saveProjectFile(file)));
        String saved = Files.readString(file.toPath());

        // File > Open of the saved file: a new project object, the same model.
        NMProject before = app.getProject();
        fxRun(() -> app.openProjectFile(file));
        NMProject opened = app.getProject();
        assertNotSame(before, opened);
        // An untitled main capsule takes the file's name; a capsule comes after those it uses.
        assertEquals(List.of("Scale", "model"), opened.getCapsules().stream().map(NMCapsule::getModelName).collect(Collectors.toList()));
        NMCapsule main = opened.getMainCapsule();
        NMCapsule scale = opened.getCapsule("Scale");
        // kinds() sorts the whole "name:class" strings, and capital letters sort before lowercase
        // ones, which is why Pool leads.
        assertEquals("[Pool:NMState, drain:NMFlow, k:NMTerm, result:NMTerm, s:NMChip]", kinds(main));
        assertEquals("[rate:NMTerm, scaled:NMTerm]", kinds(scale));
        NMState pool = (NMState) find(main, "Pool");
        assertTrue(pool.isNonNeg());
        assertEquals("100", pool.getInitial());
        assertSame(pool, ((NMFlow) find(main, "drain")).getInFlow(), "the flow still drains Pool");
        NMChip chip = (NMChip) find(main, "s");
        assertSame(scale, chip.getMyWrappee(), "the chip still wraps Scale");
        // Scale has the single in pin rate, so input 0 is that pin.
        assertSame(find(main, "k"), chip.getInputs().get(0).getValue(), "its pin still takes k");
        assertEquals(NMTerm.TermType.INPIN, ((NMTerm) find(scale, "rate")).getTermType());
        assertEquals(NMTerm.TermType.OUTPIN, ((NMTerm) find(scale, "scaled")).getTermType());
        // 3.0 is the end that build() typed into the clock.
        assertEquals(3.0, opened.getClockParams().getTop());
        assertEquals(Clock.Method.Euler, opened.getClockParams().getMethod());

        // Saved again unchanged, the file holds the same elements (the main capsule now named after
        // the file); and the opened model runs as built.
        File again = dir.resolve("again.nmd").toFile();
        assertTrue(fx(() -> app.saveProjectFile(again)));
        // Sorting the tags makes the comparison ignore element order and whitespace between tags.
        // The only expected difference is the main capsule's name changing from "Untitled" to
        // "model".
        assertEquals(tags(saved.replace("\"Untitled\"", "\"model\"")), tags(Files.readString(again.toPath())));
        // result = s.scaled + Pool = 0.5 * 10 + 100 * 0.9^3 = 5 + 72.9 = 77.9.
        assertEquals(5.0 + 100 * Math.pow(0.9, 3), ModelTestSupport.value(ModelTestSupport.run(app), "result"), 1e-9);

        // File > Reload drops an unsaved change once the user agrees.
        NMTerm k = (NMTerm) find(main, "k");
        // Changing k marks the project dirty, which is what makes Reload ask for confirmation.
        edit(app, k, "codeArea", "1");
        assertTrue(app.getProject().isDirty());
        // reloadProject shows a modal window titled "Reload…", so it is started through opens()
        // rather than awaited.
        Stage ask = opens(app::reloadProject, "Reload");
        onFx(() -> button(ask, "OK").fire());
        settle();
        // k is looked up again through getProject() rather than through the earlier main
        // reference.
        assertEquals("0.5", ((NMTerm) find(app.getProject().getMainCapsule(), "k")).getCode());

        // Capsule > Export of Scale, then Import into a new project.
        openCapsule(app, app.getProject().getCapsule("Scale"));
        File ncp = dir.resolve("Scale.ncp").toFile();
        fxRun(() -> app.exportCapsule(ncp));
        fxRun(() -> app.openProject(null));
        assertEquals(1, app.getProject().getCapsules().size());
        fxRun(() -> app.importFile(ncp, MainApp.ImportType.CAP));
        NMCapsule imported = app.getProject().getCapsule("Scale");
        assertEquals("[rate:NMTerm, scaled:NMTerm]", kinds(imported));
        assertEquals("rate * 10", ((NMTerm) find(imported, "scaled")).getCode());
        openCapsule(app, app.getMainCapsule());
        // "%CHIP%Scale" is the palette's drag text for a chip of the capsule Scale. Its in pins
        // list only rate, not the out pin scaled.
        NMChip used = (NMChip) place(app, "%CHIP%Scale", 300, 300);
        assertEquals(List.of("rate"), used.getInPins());
        ModelTestSupport.snapshot(app.getPrimaryStage().getScene(), "project-imported-capsule");
    }

    /**
     * A CellMatrix of the main capsule wraps the capsule Cell, whose out pin v feeds the Stats
     * chart. Saved with the main capsule first (the matrix opens before the capsule it wraps) and
     * opened again, the matrix still has the pin and the chart still reads the cells.
     */
    @Test
    void cellMatrixPinsStillFeedAChartOnceReopened(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        NMCapsule main = app.getMainCapsule();
        newCapsule(app, "Cell");
        NMComponent<?> v = place(app, "Term", 150, 150);
        name(v, "v");
        edit(app, v, "codeArea", "2.5");
        // outpinBox is a box that enter() fires, so passing null ticks it.
        edit(app, v, "outpinBox", null);
        openCapsule(app, main);
        NMCellMatrix cells = (NMCellMatrix) place(app, "CellMatrix", 150, 150);
        name(cells, "cells");
        // processDrop("Cell") is what dropping the capsule Cell on the matrix's token does, and it
        // must report true.
        assertTrue(fx(() -> cells.processDrop("Cell")), "the drop handler of the matrix's token");
        NMComponent<?> stats = place(app, "Stats", 350, 150);
        name(stats, "stats");
        edit(app, stats, "inputField", "cells.v");
        File file = dir.resolve("cells.nmd").toFile();
        assertTrue(fx(() -> app.saveProjectFile(file)));

        fxRun(() -> app.openProjectFile(file));
        // "cells" here is the main capsule, named after cells.nmd, not the matrix. It is listed
        // before Cell even though its matrix uses Cell.
        assertEquals(List.of("cells", "Cell"), app.getProject().getCapsules().stream().map(NMCapsule::getModelName).collect(Collectors.toList()));
        assertEquals(List.of("v"), ((NMCellMatrix) find(app.getMainCapsule(), "cells")).getOutPins());
        // Every cell's v is 2.5, so the mean is 2.5 however many cells there are.
        assertEquals(2.5, ModelTestSupport.value(ModelTestSupport.run(app), "stats.Mean()"), 1e-12);
    }

    /**
     * main: a stock Pool (100, non-negative) drained by the flow drain (0.1 * Pool), a term k
     * (0.5), a chip s of the capsule Scale with its pin rate wired to k, and result = s.scaled +
     * Pool; Scale: an in pin rate and an out pin scaled = rate * 10. The clock runs 0..3, Euler.
     */
    private static void build(MainApp app) throws Exception {
        NMCapsule main = app.getMainCapsule();
        ModelRunTest.clock(app, 3, Clock.Method.Euler);
        NMComponent<?> pool = place(app, "State", 150, 150);
        name(pool, "Pool");
        edit(app, pool, "initialArea", "100");
        // nonNegBox is fired, so passing null ticks it.
        edit(app, pool, "nonNegBox", null);
        NMComponent<?> drain = place(app, "Flow", 350, 150);
        name(drain, "drain");
        edit(app, drain, "flowIn", pool);
        edit(app, drain, "codeArea", "0.1 * Pool");
        NMComponent<?> k = place(app, "Term", 150, 300);
        name(k, "k");
        edit(app, k, "codeArea", "0.5");

        newCapsule(app, "Scale");
        NMComponent<?> rate = place(app, "Term", 150, 150);
        name(rate, "rate");
        edit(app, rate, "inpinBox", null);
        NMComponent<?> scaled = place(app, "Term", 350, 150);
        name(scaled, "scaled");
        edit(app, scaled, "codeArea", "rate * 10");
        edit(app, scaled, "outpinBox", null);

        openCapsule(app, main);
        NMComponent<?> chip = place(app, "%CHIP%Scale", 350, 300);
        name(chip, "s");
        // The name k is typed into rate's row as a cell edit would enter it.
        wirePin(app, chip, "rate", "k");
        NMComponent<?> result = place(app, "Term", 550, 300);
        name(result, "result");
        edit(app, result, "codeArea", "s.scaled + Pool");
    }

    /** The capsule's components as name:class, sorted by name. */
    private static String kinds(NMCapsule capsule) {
        return capsule.getComponents().stream().map(c -> c.getName() + ":" + c.getClass().getSimpleName()).sorted()
                .collect(Collectors.toList()).toString();
    }

    /** The file's elements, one start or end tag with its attributes a line, sorted. */
    private static List<String> tags(String xml) {
        // A line break is put between adjacent tags so that each start or end tag, with its
        // attributes, becomes one line.
        return Arrays.stream(xml.replaceAll(">\\s*<", ">\n<").split("\n")).map(String::trim).sorted()
                .collect(Collectors.toList());
    }

    private static NMComponent<?> find(NMCapsule capsule, String name) {
        // The first component with that name is returned. When there is none, the error names both
        // the component and the capsule.
        return capsule.getComponents().stream().filter(c -> name.equals(c.getName())).findFirst()
                .orElseThrow(() -> new AssertionError("no " + name + " in " + capsule.getModelName()));
    }
}
