package nova.mac.migrate;

import static nova.AppTestBase.fx;
import static nova.AppTestBase.fxRun;
import static nova.AppTestBase.openMainWindow;
import static nova.mac.migrate.ImportSupport.component;
import static nova.mac.migrate.ImportSupport.importFile;
import static nova.mac.migrate.ImportSupport.menuType;
import static nova.mac.migrate.ImportSupport.resource;
import static nova.mac.migrate.ImportSupport.run;
import static nova.mac.migrate.ImportSupport.snapshot;
import static nova.mac.migrate.ImportSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import MIRITO.Clock.Method;
import nova.MainApp;
import nova.MainApp.ImportType;
import nova.model.components.NMChip;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.model.components.NMTerm;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.project.NMProject;

/**
 * File > Import: RootLayoutController.handleImport lets the user choose a file, then calls
 * MainApp.importFile(file, ImportType.valueOf(menu item id)); the tests make that call with the
 * type read from the menu item (the file chooser can't be driven).
 */
class ImportModelTest {

    /**
     * Set by each test. It stays null if openMainWindow fails, and then close skips.
     */
    private MainApp app;

    @AfterEach
    void close() throws Exception {
        if (app != null) fxRun(() -> {
            // The runtime is present only after a run. It is closed before the main stage.
            if (app.getRuntime() != null) app.getRuntime().close();
            app.getPrimaryStage().close();
        });
    }

    private static List<String> names(NMProject project) {
        // Names are listed in the project's capsule order, which the assertions rely on.
        return project.getCapsules().stream().map(NMCapsule::getModelName).collect(Collectors.toList());
    }

    @Test
    void nova2ModelBecomesARunnableProject() throws Exception {
        app = openMainWindow();
        List<String> alerts = importFile(app, resource("pop.nva"), menuType(app, "Nova 2 Model..."),
                "nova2-import-log");
        // Only one alert is expected: the import log.
        assertEquals(1, alerts.size(), alerts.toString());
        assertTrue(alerts.get(0).startsWith("Import Log") && alerts.get(0).contains("Chip Scale (Decay) added"),
                alerts.get(0));

        NMProject project = fx(app::getProject);
        assertTrue(project.isDirty(), "an import is an unsaved project");
        assertEquals(List.of("Pop", "Decay"), names(project));
        // The main model's clock, from milliseconds; its script goes to the prelude, const made var.
        NMClockParams clock = project.getClockParams();
        assertEquals(List.of(0.0, 10.0, 0.5), List.of(clock.getBot(), clock.getTop(), clock.getDelta()));
        assertEquals(Method.Euler, clock.getMethod());
        assertTrue(project.getPrelude().trim().startsWith("var half = function(x)"), project.getPrelude());

        NMCapsule pop = project.getCapsule("Pop"), decay = project.getCapsule("Decay");
        assertTrue(pop.isMainCapsule());
        assertFalse(decay.isMainCapsule());
        assertEquals("100", ((NMState) component(pop, "Population")).getInitial());
        NMFlow births = (NMFlow) component(pop, "births"), deaths = (NMFlow) component(pop, "deaths");
        assertEquals("Population * birth_rate", births.getCode());
        // InFlowName is the stock a flow drains and OutFlowName the stock it fills. Births only
        // fill Population; deaths only drain it.
        assertNull(births.getInFlowName());
        assertEquals("Population", births.getOutFlowName());
        // Scale.rate is the chip's out pin, so deaths depend on the Decay capsule.
        assertEquals("Population * Scale.rate", deaths.getCode());
        assertEquals("Population", deaths.getInFlowName());
        assertNull(deaths.getOutFlowName());
        assertEquals("half(0.2)", component(pop, "birth_rate").getCode());
        NMChip chip = (NMChip) component(pop, "Scale");
        // The chip wraps the imported Decay capsule itself, not a copy.
        assertSame(decay, chip.getMyWrappee());
        assertEquals(List.of("k<-base_rate"), chip.getInputs().stream()
                .map(i -> i.getPin() + "<-" + i.getValueName()).collect(Collectors.toList()));
        NMTerm k = (NMTerm) component(decay, "k"), rate = (NMTerm) component(decay, "rate");
        assertTrue(k.isInpin());
        assertTrue(rate.isOutpin());
        assertEquals("k * 2", rate.getCode());
        fxRun(() -> snapshot(app.getPrimaryStage().getScene(), "nova2-imported"));

        // 20 Euler steps of 0.5: births = 0.1 P (half(0.2)), deaths = 2 * 0.025 P (through the chip).
        run(app);
        // Each step multiplies P by 1 + 0.5 * (0.1 - 0.05) = 1.025. Over 20 steps (0 to 10 by 0.5)
        // this gives 100 * 1.025^20, about 163.86.
        double population = 100 * Math.pow(1 + 0.5 * (0.1 - 2 * 0.025), 20);
        assertEquals(population, value(app, "Population"), 1e-9);
        // Deaths are 0.05 P, about 8.19, computed from the final population.
        assertEquals(0.05 * population, value(app, "deaths"), 1e-9);
        fxRun(() -> snapshot(app.getRuntime().getScene(), "nova2-run"));
    }

    @Test
    void xmileModelBecomesARunnableProject() throws Exception {
        app = openMainWindow();
        // An XMILE import may show other alerts; only one titled Import Error fails the test.
        List<String> alerts = importFile(app, resource("pop.xmile"), menuType(app, "XMILE Model..."), null);
        assertTrue(alerts.stream().noneMatch(a -> a.startsWith("Import Error")), alerts.toString());

        NMProject project = fx(app::getProject);
        assertEquals(List.of("pop"), names(project));
        NMClockParams clock = project.getClockParams();
        assertEquals(List.of(0.0, 10.0, 0.25), List.of(clock.getBot(), clock.getTop(), clock.getDelta()));
        assertEquals(Method.Euler, clock.getMethod());
        assertEquals("Years", clock.getUnit());

        NMCapsule pop = project.getCapsule("pop");
        NMState population = (NMState) component(pop, "Population");
        assertEquals("100", population.getInitial());
        NMFlow births = (NMFlow) component(pop, "births"), deaths = (NMFlow) component(pop, "deaths");
        assertEquals("Population", births.getOutFlowName());
        assertEquals("Population", deaths.getInFlowName());
        assertEquals("Population / lifetime", deaths.getCode());
        NMTerm birthRate = (NMTerm) component(pop, "birth_rate");
        assertTrue(birthRate.isGraphFunc());
        assertEquals(List.of("0.0,0.1", "5.0,0.1", "10.0,0.05"), birthRate.getMyGraphFunc().getPoints().stream()
                .map(pt -> pt.getX() + "," + pt.getY()).collect(Collectors.toList()));
        assertEquals("20", component(pop, "lifetime").getCode());
        fxRun(() -> snapshot(app.getPrimaryStage().getScene(), "xmile-imported"));

        // Euler with dt 0.25: births = P * gf(TIME) (0.1 up to 5, then down to 0.05 at 10), deaths = P / 20.
        run(app);
        double p = 100;
        // There are 40 steps of 0.25 from 0 to 10. The rate is taken at each step's start time,
        // falling linearly from 0.1 at 5 to 0.05 at 10.
        for (int i = 0; i < 40; i++) {
            double t = i * 0.25, rateAtT = t <= 5 ? 0.1 : 0.1 - 0.05 * (t - 5) / 5;
            p += 0.25 * (p * rateAtT - p / 20);
        }
        assertEquals(p, value(app, "Population"), 1e-9);
        // At the clock's end, time 10, the graph's last point gives 0.05.
        assertEquals(0.05, value(app, "birth_rate"), 1e-12);
        fxRun(() -> snapshot(app.getRuntime().getScene(), "xmile-run"));
    }

    @Test
    void capsuleAndProjectFilesJoinTheOpenProject() throws Exception {
        app = openMainWindow();
        importFile(app, resource("pop.nva"), menuType(app, "Nova 2 Model..."), null);
        // This folder is the same on every run, so each run overwrites the two files.
        File dir = new File("target/import-cap");
        dir.mkdirs();
        File ncp = new File(dir, "decay.ncp"), nmd = new File(dir, "pop.nmd");
        // Capsule > Export... on the Decay capsule, File > Save As..., File > New.
        fxRun(() -> {
            // Decay has to be the current capsule when the export is made; the new project then
            // replaces the imported one.
            app.switchCapsule(app.findCapsuleByName("Decay"));
            app.exportCapsule(ncp);
            assertTrue(app.saveProjectFile(nmd));
            app.openProject((NMProject) null);
        });
        NMProject project = fx(app::getProject);
        assertEquals(List.of("Untitled"), names(project));

        ImportType capsule = menuType(app, "Capsule...");
        assertEquals(List.of(), importFile(app, ncp, capsule, null));
        // An imported capsule joins the open project and does not replace it.
        assertSame(project, fx(app::getProject));
        assertEquals(List.of("Untitled", "Decay"), names(project));
        NMCapsule decay = project.getCapsule("Decay");
        assertFalse(decay.isMainCapsule());
        assertEquals("k * 2", component(decay, "rate").getCode());
        // The imported capsule becomes the one on show.
        assertSame(decay, fx(app::getCurrentCapsule));

        // A model file brings all its capsules; a name already used gets a number.
        assertEquals(List.of(), importFile(app, nmd, capsule, null));
        // The model file's capsules are appended in its order, and its Decay, clashing with the
        // one already there, becomes Decay_1.
        assertEquals(List.of("Untitled", "Decay", "Pop", "Decay_1"), names(project));
        // Only the open project's main capsule stays main; the file's main capsule joins as an
        // ordinary one.
        assertFalse(project.getCapsule("Pop").isMainCapsule());
        assertTrue(project.getCapsule("Untitled").isMainCapsule());
        assertEquals("Population * birth_rate", component(project.getCapsule("Pop"), "births").getCode());
        assertTrue(project.isDirty());
        fxRun(() -> snapshot(app.getPrimaryStage().getScene(), "cap-imported"));
    }

    @Test
    void aFileOfAnotherKindIsReportedAndChangesNothing() throws Exception {
        app = openMainWindow();
        NMProject project = fx(app::getProject);
        // Each case gives a menu type and a file of another kind, with the error text expected.
        String[][] cases = {
                {"Nova 2 Model...", "pop.xmile", "Could not import the file"},
                {"XMILE Model...", "pop.nva", "Could not import the file"},
                {"Capsule...", "pop.xmile", "Could not import the file"},
                // An old model is XML that reads as a project without capsules.
                {"Capsule...", "pop.nva", "The file holds no capsule"},
        };
        for (String[] c : cases) {
            File file = resource(c[1]);
            ImportType type = menuType(app, c[0]);
            List<String> alerts = importFile(app, file, type, "import-error-" + type);
            assertEquals(List.of("Import Error | " + c[2] + " | " + file.getPath()), alerts, type + " " + c[1]);
            assertSame(project, fx(app::getProject));
            assertEquals(List.of("Untitled"), names(project));
            assertTrue(project.getCapsule("Untitled").getComponents().isEmpty());
            // A failed import leaves the project as it was: unchanged, empty and not dirty.
            assertFalse(project.isDirty());
        }
    }
}
