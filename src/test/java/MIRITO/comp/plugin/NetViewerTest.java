package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.AgentCellNetPane.NetNode;
import MIRITO.comp.plugin.jfx.NetViewerPanel;
import MIRITO.comp.plugin.jfx.util.ArrowMaker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.junit.jupiter.api.Test;

/**
 * PL_Netviewer over a NodeNetwork: one node per network node, laid out row by row, coloured by
 * where its nColorOut value lies in loColor..hiColor, and one arrow per connexion of the network.
 */
class NetViewerTest extends DisplayTestBase {
	static final String[] COLORS = {"#ffffff", "#ff0000", "#0000ff"};

	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  Net_display_0: {caption: "Network", width: 240, height: 160, mapping: false, rows: 2, cols: 3, unit: 80,
		      count: 6, interactive: false, useNode: false, linkColor: "#444", displayInterval: 1,
		      colors: ["#ffffff", "#ff0000", "#0000ff"], numColors: 3, nodeSizing: false,
		      loColor: 1.000, hiColor: 5.000, fixedMarker: "fixedMarker"}
		}};
		defineSchema("Town", {
		  specifies: "Capsule",
		  components: {
		    c: {specifies: "Term", exp: "1 + 2 * ((this.myId + TIME()) % 3)"}
		  }
		}),
		defineSchema("main", {
		  name: "main",
		  components: {
		    Net: {specifies: "NodeNetwork", base: "Town", count: 6,
		          nconnect: function(i, j) { return (j == (i + 1) % 6 || (i == 0 && j == 3)) ? 1 : 0; }},
		    Net_display_0: {specifies: "Plugin", base: "PL_Netviewer", pins: {source: "Net", nColorOut: "c"},
		          properties: __props__["proj"]["Net_display_0"]}
		  }
		});
		""";

	void checkNodes(NetViewerPanel p) throws Exception {
		assertEquals(6, p.getIdToNNode().size());
		for (int id = 0; id < 6; id++) {
			NetNode n = p.getIdToNNode().get(id);
			// values 1, 3, 5 over the colour range loColor 1 .. hiColor 5 pick colours 0, 1, 2
			int expected = (int) ((id + clock.current) % 3);
			assertEquals(1 + 2 * expected, num("this.Net.NODE(" + id + ").c"), 1e-9);
			assertEquals(id / 3, n.row);
			assertEquals(id % 3, n.col);
			assertEquals(expected, n.colorIdx, 1e-9, "node " + id);
			Circle circle = field(n, "circle");
			assertTrue(sameColor(Color.web(COLORS[expected]), (Color) call(circle::getFill)), "colour of node " + id);
		}
	}

	@Test
	void nodesAndLinksFollowTheNetwork() throws Exception {
		load(MODEL);
		NetViewerPanel p = panel("Net_display_0");
		checkNodes(p);
		step(2);
		checkNodes(p);
		Set<List<Integer>> links = new HashSet<>();
		for (ArrowMaker a : p.getArrows()) links.add(List.of((Integer) field(a, "source"), (Integer) field(a, "target")));
		Set<List<Integer>> expected = new HashSet<>();
		for (int i = 0; i < 6; i++) expected.add(List.of(i, (i + 1) % 6));
		expected.add(List.of(0, 3));
		assertEquals(expected, links);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "netviewer");
	}

	/** A model loaded with no controller, as the headless runs load one: the viewer is built, not shown. */
	@Test
	void networkWithoutController() throws Exception {
		builtWithoutController(MODEL, 10.0);
	}
}
