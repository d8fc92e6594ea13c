package plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMComponent;
import plugins.NMTabulator.StateElt;

/**
 * Each plug-in the palette offers is placed on the canvas, set in the property pane its token
 * opens, saved with the project and found again, with its setting, when the project is reopened.
 */
class PlugInDesignTest extends AppTestBase {

    /** A palette label, the pane control set, what is put into it, and where the model keeps it. */
    record Case(String label, String control, Object input, Function<NMComponent<?>, Object> model, Object expected) {
    }

    private static final List<Case> CASES = List.of(
            new Case("CompDisplay", "hiField", 50, c -> ((NMCompDisplay) c).getHi(), 50.0),
            new Case("External", "locationField", "rain.csv", c -> ((NMExternal) c).getLocation(), "rain.csv"),
            new Case("GISLayer", "locationField", "dem.asc", c -> ((NMGISLayer) c).getLocation(), "dem.asc"),
            new Case("GraphInput", "sizeSpin", 7, c -> ((NMGraphInput) c).getSize(), 7),
            new Case("RDisplay", "plotField", 3, c -> ((NMRDisplay) c).getPlotInterval(), 3),
            new Case("Stats", "captionField", "Spread", c -> ((NMStats) c).getCaption(), "Spread"),
            new Case("Tabulator", "sizeSpin", 4, c -> ((NMTabulator) c).getSize(), 4));

    @Test
    void everyPlugInIsPlacedSetSavedAndReopened(@TempDir Path dir) throws Exception {
        MainApp app = openMainWindow();
        ListView<Label> palette = PlugInTestSupport.field(app.getCapsuleBuilder(), "pluginList");
        Set<String> offered = fx(() -> {
            Set<String> names = new TreeSet<>();
            for (Label label : palette.getItems()) names.add(label.getText());
            return names;
        });
        assertEquals(new TreeSet<>(CASES.stream().map(Case::label).toList()), offered, "the plug-in palette");

        Map<String, Case> placed = new LinkedHashMap<>();
        double x = 80;
        for (Case c : CASES) {
            NMComponent<?> comp = PlugInTestSupport.place(app, c.label(), x += 90, 150);
            Object pane = PlugInTestSupport.open(app, comp);
            assertTrue(fx(() -> app.getCapsuleBuilder().getPropPane().getChildren().contains(
                    ((nova.view.properties.PropertyController<?>) pane).getPane())), c.label() + ": the click shows its pane");
            assertNotEquals(c.expected(), fx(() -> c.model().apply(comp)), c.label() + " starts elsewhere");
            PlugInTestSupport.enter(pane, c.control(), c.input());
            assertEquals(c.expected(), fx(() -> c.model().apply(comp)), c.label() + "." + c.control());
            placed.put(comp.getName(), c);
        }
        PlugInTestSupport.snapshot(app.getPrimaryStage().getScene(), "plugins-placed");

        File file = dir.resolve("plugins.nva").toFile();
        assertTrue(fx(() -> app.saveProjectFile(file)), "saved");
        fxRun(() -> app.openProjectFile(file));
        settle();
        Map<String, NMComponent<?>> reopened = fx(() -> {
            Map<String, NMComponent<?>> byName = new LinkedHashMap<>();
            for (NMComponent<?> comp : app.getCurrentCapsule().getComponents()) byName.put(comp.getName(), comp);
            return byName;
        });
        assertEquals(placed.keySet(), reopened.keySet(), "the reopened project's components");
        for (Map.Entry<String, Case> e : placed.entrySet()) {
            Case c = e.getValue();
            assertEquals(c.expected(), fx(() -> c.model().apply(reopened.get(e.getKey()))), c.label() + " after reopening");
        }
    }

    /**
     * Two of each: the box ticked in the first one's pane stays ticked in its model when the
     * second one's pane is opened.
     */
    @Test
    void eachPaneKeepsItsOwnComponentsSetting() throws Exception {
        MainApp app = openMainWindow();
        double x = 0;
        for (Case c : List.of(new Case("RDisplay", "pinBox", null, comp -> ((NMRDisplay) comp).isPinned(), true),
                new Case("Stats", "xAxisBox", null, comp -> ((NMStats) comp).isXAxis(), true),
                new Case("Tabulator", "xAxisBox", null, comp -> ((NMTabulator) comp).isXAxis(), true))) {
            NMComponent<?> first = PlugInTestSupport.place(app, c.label(), x += 150, 100);
            NMComponent<?> second = PlugInTestSupport.place(app, c.label(), x, 250);
            PlugInTestSupport.enter(PlugInTestSupport.open(app, first), c.control(), null);
            PlugInTestSupport.open(app, second);
            assertEquals(List.of(true, false), fx(() -> List.of(c.model().apply(first), c.model().apply(second))),
                    c.label() + " " + c.control() + " of the first and the second");
        }
    }

    /** A comment typed in one Stats pane does not reach the Stats whose pane opens next. */
    @Test
    void aStatsCommentStaysWithItsOwnComponent() throws Exception {
        MainApp app = openMainWindow();
        NMStats first = (NMStats) PlugInTestSupport.place(app, "Stats", 150, 100);
        NMStats second = (NMStats) PlugInTestSupport.place(app, "Stats", 150, 250);
        PlugInTestSupport.enter(PlugInTestSupport.open(app, first), "commentArea", "Spread of x");
        PlugInTestSupport.open(app, second);
        assertEquals(List.of("Spread of x", ""), fx(() -> List.of(first.getComment(), second.getComment())));
    }

    /** The rate spinner still sets an External's rate after its type is switched from cell to agent. */
    @Test
    void theExternalRateFollowsItsSpinnerAfterATypeSwitch() throws Exception {
        MainApp app = openMainWindow();
        NMExternal external = (NMExternal) PlugInTestSupport.place(app, "External", 150, 150);
        Object pane = PlugInTestSupport.open(app, external);
        PlugInTestSupport.enter(pane, "agentBut", null);
        PlugInTestSupport.enter(pane, "rateSpin", 5);
        assertEquals(5, (int) fx(external::getRate));
    }

    /** A numerical tabulator keeps its exclusions when its pane opens after a discrete-group one's. */
    @Test
    void aTabulatorKeepsItsExclusionsWhenItsPaneOpens() throws Exception {
        MainApp app = openMainWindow();
        NMTabulator numerical = (NMTabulator) PlugInTestSupport.place(app, "Tabulator", 150, 100);
        NMTabulator grouped = (NMTabulator) PlugInTestSupport.place(app, "Tabulator", 150, 250);
        fxRun(() -> numerical.getIncludes().setAll(new StateElt("State_0", true), new StateElt("State_1")));
        PlugInTestSupport.enter(PlugInTestSupport.open(app, grouped), "discreteGroupBox", null);
        PlugInTestSupport.open(app, numerical);
        assertEquals(List.of(true, false), fx(() -> numerical.getIncludes().stream().map(StateElt::isExclude).toList()));
    }
}
