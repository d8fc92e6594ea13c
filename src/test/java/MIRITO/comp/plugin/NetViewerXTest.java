package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.AgentCellNetPane.NetNode;
import MIRITO.comp.plugin.jfx.NetViewerXPanel;
import MIRITO.comp.plugin.jfx.util.ArrowMaker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

/**
 * PL_NetviewerX over a NetWorld in population mode, as NMNetViewerX writes it: each node shows
 * how many agents are on it (label and colour), and there is one arrow per connexion. The panel
 * redraws the nodes the network reports as changed, i.e. whose out-pins changed: here every
 * node has an out-pin that changes each step.
 */
class NetViewerXTest extends DisplayTestBase {
	static final String[] COLORS = {"#eeeeee", "#00ff00", "#ff0000"};

	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  NW_display_0: {caption: "Walkers", width: 300, height: 60, mapping: false, rows: 1, cols: 5, unit: 60,
		      nodeCount: 5, fixedMarker: "fixedMarker", displayInterval: 1, interactive: false, useAgent: false,
		      useNode: false, population_mode: true, agentSizing: false, nodeSizing: false,
		      colors: {node: ["#eeeeee", "#00ff00", "#ff0000"], agent: ["#000000"]},
		      agentValues: [0.000], nodeValues: [0.000, 1.000, 2.000], numAgentColors: 1, numNodeColors: 3,
		      agentColorAssigned: true, hiAgentColor: 1.000000, loAgentColor: 0.000000,
		      hiNodeColor: 2.000000, loNodeColor: 0.000000}
		}};
		defineSchema("Walker", {
		  specifies: "Capsule",
		  components: {
		    init_node: {specifies: "Term", constant: true, exp: "[0, 0, 2][this.myId]"},
		    _move_: {specifies: "Command", when: "post", exp: "NETMOVE(NODE_NEIGHBORS()[0])"}
		  }
		}),
		defineSchema("Stop", {
		  specifies: "Capsule",
		  components: {
		    tick: {specifies: "OutPin", exp: "TIME()"}
		  }
		}),
		defineSchema("main", {
		  name: "main",
		  components: {
		    NW: {specifies: "NetWorld", agentbase: "Walker", nodebase: "Stop", count: 3, nodes: 5,
		         nconnect: "function(i, j) { return (j == (i + 1) % 5) ? 1 : 0; }", nodeInit: null},
		    NW_display_0: {specifies: "Plugin", base: "PL_NetviewerX", pins: {agentsource: "NW", nodesource: "NW"},
		         properties: __props__["proj"]["NW_display_0"]}
		  }
		});
		""";

	/** Agents per node, from where the model's agents are. */
	int[] population() {
		String s = (String) eval("this.NW.AGENTS().map(function(a){ return a.MYNODE().myId; }).join(' ')");
		int[] n = new int[5];
		for (String id : s.split(" ")) n[Integer.parseInt(id)]++;
		return n;
	}

	void checkNodes(NetViewerXPanel p, int[] population) throws Exception {
		assertEquals(5, p.getIdToNNode().size());
		for (int id = 0; id < 5; id++) {
			NetNode n = p.getIdToNNode().get(id);
			int k = population[id];
			assertEquals(String.valueOf(k), n.label, "label of node " + id);
			assertEquals(k, n.colorIdx, 1e-9, "colour index of node " + id);
			Text text = field(n, "text");
			assertEquals(String.valueOf(k), call(text::getText));
			Circle circle = field(n, "circle");
			assertTrue(sameColor(Color.web(COLORS[Math.min(k, 2)]), (Color) call(circle::getFill)), "colour of node " + id);
		}
	}

	@Test
	void nodesShowTheirPopulation() throws Exception {
		load(MODEL);
		NetViewerXPanel p = panel("NW_display_0");
		int[] pop = population();
		assertEquals(List.of(2, 0, 1, 0, 0), java.util.Arrays.stream(pop).boxed().toList());
		checkNodes(p, pop);
		step(2);
		pop = population();
		assertEquals(List.of(0, 0, 2, 0, 1), java.util.Arrays.stream(pop).boxed().toList());
		checkNodes(p, pop);
		Set<List<Integer>> links = new HashSet<>();
		for (ArrowMaker a : p.getArrows()) links.add(List.of((Integer) field(a, "source"), (Integer) field(a, "target")));
		Set<List<Integer>> expected = new HashSet<>();
		for (int i = 0; i < 5; i++) expected.add(List.of(i, (i + 1) % 5));
		assertEquals(expected, links);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "netviewerx");
	}

	/** A model loaded with no controller, as the headless runs load one: the viewer is built, not shown. */
	@Test
	void networkWithoutController() throws Exception {
		builtWithoutController(MODEL, 10.0);
	}
}
