package nova.migrate.nova2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import nova.migrate.nova2.ScriptElement.Connection;
import nova.migrate.nova2.ScriptElement.Model2;
import nova.migrate.nova2.ScriptElement.Term;
import nova.mac.migrate.nova2.ScriptElement.Stock;
import nova.model.components.NMAgentVector;
import nova.project.NMCapsule;
import nova.project.NMCodeModel;

/**
 * ScriptElement holds the elements of a Nova 2 model while it is migrated.
 */
class ScriptElementTest {

    private static Term term(String name) {
        return new Term(0, name, "0", "0", "0", "30", "30", "1", false, null);
    }

    private static Stock stock(String name) {
        return new Stock(0, name, "0", "0", "0", "60", "40", false, null, null, "1");
    }

    private static void connect(ScriptElement source, ScriptElement target) {
        Connection c = new Connection(target, 0, source, 0);
        source.outputs.add(c);
        target.inputs.add(c);
    }

    private static void assertSourcesFirst(List<? extends ScriptElement> sorted) {
        for (ScriptElement e : sorted)
            for (Connection c : e.outputs)
                assertTrue(sorted.indexOf(c.source) < sorted.indexOf(c.target), c + " in " + sorted);
    }

    @Test
    void termsSortSourcesBeforeTargetsWithUnconnectedTermsBetween() {
        Model2 model = new Model2("", "m", "0", "0", "1000", "100", "0", "EULER", "0", true, null);
        // a feeds b; c is connected to neither.
        Term a = term("a"), b = term("b"), c = term("c");
        connect(a, b);
        model.allTerms.addAll(List.of(b, c, a));
        model.terms.addAll(List.of(b, c, a));
        model.sortTerms();
        model.sortByDependency(model.terms);
        assertSourcesFirst(model.allTerms);
        assertSourcesFirst(model.terms);

        // The same with the stocks of the Nova 2 import (nova.mac.migrate.nova2).
        nova.mac.migrate.nova2.ScriptElement.Model imported = new nova.mac.migrate.nova2.ScriptElement.Model(
                "", "m", "0", "0", "1000", "100", "100", "EULER", "0", true, null);
        Stock sa = stock("a"), sb = stock("b"), sc = stock("c");
        nova.mac.migrate.nova2.ScriptElement.Connection ab = new nova.mac.migrate.nova2.ScriptElement.Connection(sb, 0, sa, 0);
        sa.connectionsAsSource.add(ab);
        sb.connectionsAsTarget.add(ab);
        imported.stocks.addAll(List.of(sb, sc, sa));
        imported.sortCX(imported.stocks);
        assertTrue(imported.stocks.indexOf(sa) < imported.stocks.indexOf(sb), imported.stocks.toString());
    }

    @Test
    void codeModelKeepsItsLocalsAsFields() {
        ScriptElement.CodeModelElement element = new ScriptElement.CodeModelElement("count", "x", "y", "a b",
                "y = x;", true, false);
        assertEquals(List.of("a", "b"), element.toModel().getFields().stream().map(NMCodeModel.Field::getName).toList());
    }

    @Test
    void agentViewerWithoutAgentColorsIsBuilt() {
        ScriptElement.currentModel = new Model2("", "m", "0", "0", "1000", "100", "0", "EULER", "0", true, null);
        NMCapsule diagram = new NMCapsule();
        NMAgentVector vector = new NMAgentVector();
        vector.setName("agents");
        diagram.addComponent(vector);
        // The viewer names its source, but has no agent_colors or agent_vals parameter.
        ScriptElement.ParamElement<?> viewer = ScriptElement.createElement(1, "plugins.AgentViewerX", "0",
                "plugins.AgentViewerX", 0, 0, 100, 100);
        viewer.params.put("agentsource", "agents");
        viewer.apply(new StringBuffer(), diagram);
        // Viewer 0 is the vector's own default one; 1 is the migrated one.
        assertNotNull(vector.getAgentViewer(1).getColors());
    }
}
