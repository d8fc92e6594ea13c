package nova.model;

import static nova.model.ModelTestSupport.click;
import static nova.model.ModelTestSupport.edit;
import static nova.model.ModelTestSupport.name;
import static nova.model.ModelTestSupport.onFx;
import static nova.model.ModelTestSupport.opens;
import static nova.model.ModelTestSupport.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import nova.AppTestBase;
import nova.MainApp;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.model.components.NMTerm;
import nova.project.util.Dependency;

/**
 * Components are joined on the canvas: a flow between two stocks, a connector arrow, equations
 * that use other components; renames follow into those equations and a name in use is refused.
 */
class ConnectionTest extends AppTestBase {

    @Test
    void flowsConnectorsAndRenames() throws Exception {
        MainApp app = openMainWindow();

        // A flow from one stock into another, picked in the flow's pane.
        NMState pool = (NMState) place(app, "State", 150, 150);
        name(pool, "Pool");
        NMState tank = (NMState) place(app, "State", 450, 150);
        name(tank, "Tank");
        NMFlow pipe = (NMFlow) place(app, "Flow", 300, 150);
        name(pipe, "pipe");
        edit(app, pipe, "flowIn", pool);
        edit(app, pipe, "flowOut", tank);
        assertSame(pool, pipe.getInFlow());
        assertSame(tank, pipe.getOutFlow());
        assertTrue(pool.getOutFlowNames().contains("pipe"), "Pool drains through pipe");
        assertTrue(tank.getInFlowNames().contains("pipe"), "Tank fills through pipe");

        // Edit > Add Connector, then a click on the source and one on the target.
        NMTerm rate = (NMTerm) place(app, "Term", 150, 320);
        name(rate, "rate");
        edit(app, rate, "codeArea", "3");
        NMTerm twice = (NMTerm) place(app, "Term", 300, 320);
        name(twice, "twice");
        onFx(() -> menuItem(app, "addConnector").fire());
        click(rate.getView());
        click(twice.getView());
        assertTrue(twice.getDependencies().stream().map(Dependency::getSource).anyMatch(s -> s == rate),
                "the connector joins rate to twice");

        // Equations name other components; a rename follows into them.
        edit(app, twice, "codeArea", "rate * 2");
        NMTerm sum = (NMTerm) place(app, "Term", 450, 320);
        name(sum, "sum");
        edit(app, sum, "codeArea", "rate + twice");
        name(rate, "growth");
        assertEquals("growth", rate.getName());
        assertEquals("growth * 2", twice.getCode());
        assertEquals("growth + twice", sum.getCode());

        // A name already in use is refused, and nothing that uses either name changes.
        Stage refusal = opens(() -> ModelTestSupport.typeName(twice, "growth"), "Error");
        DialogPane alert = (DialogPane) refusal.getScene().getRoot();
        assertEquals("Name In Use", alert.getHeaderText());
        ModelTestSupport.snapshot(app.getPrimaryStage().getScene(), "model-connections");
        onFx(refusal::close);
        settle();
        assertEquals("twice", twice.getName());
        assertEquals("growth * 2", twice.getCode());
        assertEquals("growth + twice", sum.getCode());
    }

    /** The Edit menu's item of that id. */
    private static MenuItem menuItem(MainApp app, String id) {
        for (Menu menu : app.getRootController().getMenuBar().getMenus())
            for (MenuItem item : menu.getItems())
                if (id.equals(item.getId()))
                    return item;
        throw new AssertionError("no menu item " + id);
    }
}
