package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.AgentCellNetPane;
import MIRITO.comp.plugin.jfx.AgentCellNetPane.AgentRec;
import MIRITO.comp.plugin.jfx.AgentViewerPanel;
import MIRITO.comp.plugin.jfx.AgentViewerXPanel;

import java.util.Map;
import java.util.TreeMap;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

/**
 * The agent viewer over an AgentVector: as NMAgentViewer writes it (PL_AgentViewerX with an
 * agentsource only), and the older PL_AgentViewer. Each living agent is a circle at its model
 * location, in the colour of its colour value; births and deaths are followed.
 */
class AgentViewerTest extends DisplayTestBase {
	static final String[] AGENT_COLORS = {"#000000", "#00aa00", "#ff00ff"};

	static final String AGENTS = """
		defineSchema("Bug", {
		  specifies: "Capsule",
		  components: {
		    init_x: {specifies: "Term", constant: true, exp: "2.5 + 2 * this.myId"},
		    init_y: {specifies: "Term", constant: true, exp: "1.5 + this.myId"},
		    col:    {specifies: "OutPin", exp: "(this.myId + 1) % 3"},
		    born:   {specifies: "Command", exp: function() { if (this.myId == 2 && TIME() == 1) CREATE(); }},
		    die:    {specifies: "Command", exp: function() { if (this.myId == 0 && TIME() == 2) KILL(this.myId); }},
		    _move_: {specifies: "Command", when: "post", exp: "MOVEPLUS(0.5, 1)"}
		  }
		}),
		""";

	static final String VIEWER = """
		var __clockParams__ = {lo: 0, hi: 20, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  Bug_display_0: {caption: "Bugs", width: 300, height: 300, rows: 12, cols: 12, unit: 25,
		      interactive: false, agentSizing: false, useAgent: false, useDisplay: false,
		      colors: {cell: ["#f5f5dc"], agent: ["#000000", "#00aa00", "#ff00ff"]},
		      agentValues: [0.000, 1.000, 2.000], radius: 7, numAgentColors: 3, numCellColors: 1,
		      staticCell: true, agentColorAssigned: true}
		}};
		""" + AGENTS + """
		defineSchema("main", {
		  name: "main",
		  components: {
		    Bug: {specifies: "AgentVector", base: "Bug", count: 3, rows: 12, cols: 12, motion: "continuous"},
		    Bug_display_0: {specifies: "Plugin", base: "PL_AgentViewerX", pins: {agentsource: "Bug", aColorOut: "col"},
		        properties: __props__["proj"]["Bug_display_0"]}
		  }
		});
		""";

	static final String LEGACY = """
		var __clockParams__ = {lo: 0, hi: 20, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  av: {caption: "Bugs (PL_AgentViewer)", width: 300, height: 300, rows: 12, cols: 12, unit: 25, radius: 7,
		       colors: ["#000000", "#00aa00", "#ff00ff"], agentValues: [0.000, 1.000, 2.000], colorAssigned: true}
		}};
		""" + AGENTS + """
		defineSchema("main", {
		  name: "main",
		  components: {
		    Bug: {specifies: "AgentVector", base: "Bug", count: 3, rows: 12, cols: 12, motion: "continuous"},
		    av:  {specifies: "Plugin", base: "PL_AgentViewer", pins: {source: "Bug", colorOut: "col"},
		          properties: __props__["proj"]["av"]}
		  }
		});
		""";

	/** id -> {x, y, colour value} of the living agents, from the model. */
	Map<Integer, double[]> agents() {
		String s = (String) eval("this.Bug.AGENTS().map(function(a){ return a.myId + ':' + a.location.x + ':' + a.location.y + ':' + a.col; }).join(' ')");
		Map<Integer, double[]> m = new TreeMap<>();
		for (String a : s.trim().split(" ")) {
			String[] f = a.split(":");
			m.put(Integer.parseInt(f[0]), new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])});
		}
		return m;
	}

	void checkAgents(AgentCellNetPane p) throws Exception {
		Map<Integer, double[]> model = agents();
		AgentViewerXTest.circlesArrived(p);
		Map<Integer, AgentRec> shown = call(() -> new TreeMap<>(p.getIdToAgent()));
		assertEquals(model.keySet(), shown.keySet(), "living agents");
		assertEquals(model.size(), (int) call(() -> p.getCircles().getChildren().size()), "circles");
		for (int id : model.keySet()) {
			AgentRec a = shown.get(id);
			double[] c = call(() -> new double[] {a.circle.getCenterX(), a.circle.getCenterY()});
			assertEquals(model.get(id)[0] * 25, c[0], 1e-6, "circle x of agent " + id);
			assertEquals(model.get(id)[1] * 25, c[1], 1e-6, "circle y of agent " + id);
			assertTrue(sameColor(Color.web(AGENT_COLORS[(int) model.get(id)[2]]), (Color) call(a.circle::getFill)),
					"colour of agent " + id);
		}
	}

	void run(AgentCellNetPane p) throws Exception {
		checkAgents(p);
		step(3);
		Map<Integer, double[]> model = agents();
		assertEquals(java.util.Set.of(1, 2, 3), model.keySet(), "agent 3 born, agent 0 died");
		assertEquals(2.5 + 2 + 1.5, model.get(1)[0], 1e-9);
		assertEquals(2.5 + 3, model.get(1)[1], 1e-9);
		checkAgents(p);
		assertTrue(errors.isEmpty(), errors.toString());
	}

	@Test
	void agentViewerAsGenerated() throws Exception {
		load(VIEWER);
		AgentViewerXPanel p = panel("Bug_display_0");
		run(p);
		shot(p, "agentviewer");
	}

	@Test
	void legacyAgentViewer() throws Exception {
		load(LEGACY);
		AgentViewerPanel p = panel("av");
		run(p);
		shot(p, "agentviewer_legacy");
	}

	/** A model loaded with no controller, as the headless runs load one: the older viewer is built, not shown. */
	@Test
	void legacyAgentViewerWithoutController() throws Exception {
		builtWithoutController(LEGACY, 20.0);
	}
}
