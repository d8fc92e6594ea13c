package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.AgentCellNetPane.AgentRec;
import MIRITO.comp.plugin.jfx.AgentCellNetPane.AgentRec3D;
import MIRITO.comp.plugin.jfx.AgentViewer3DPanel;

import java.util.Map;
import java.util.TreeMap;

import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

import org.junit.jupiter.api.Test;

/**
 * PL_AgentViewer3D over a 3D AgentVector: each living agent is a sphere at its model location
 * (x, y, z, centred on the cube of cells), in the colour of its colour out-pin.
 */
class AgentViewer3DTest extends DisplayTestBase {
	static final String[] COLORS = {"#ff0000", "#00ff00", "#0000ff"};

	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  av3: {caption: "Agents 3D", width: 200, height: 200, unit: 20, rows: 8, cols: 8, planes: 8, radius: 6,
		        colors: ["#ff0000", "#00ff00", "#0000ff"], agentValues: [0.000, 1.000, 2.000], colorAssigned: true}
		}};
		defineSchema("Fly", {
		  specifies: "Capsule",
		  components: {
		    init_x: {specifies: "Term", constant: true, exp: "1.5 + 2 * this.myId"},
		    init_y: {specifies: "Term", constant: true, exp: "2.5"},
		    init_z: {specifies: "Term", constant: true, exp: "0.5 + this.myId"},
		    col:    {specifies: "OutPin", exp: "this.myId % 3"},
		    _move_: {specifies: "Command", when: "post", exp: "MOVEPLUS(0, 1, 0.5)"}
		  }
		}),
		defineSchema("main", {
		  name: "main",
		  components: {
		    F:   {specifies: "AgentVector", base: "Fly", count: 3, rows: 8, cols: 8, planes: 8, motion: "continuous"},
		    av3: {specifies: "Plugin", base: "PL_AgentViewer3D", pins: {source: "F", colorOut: "col"},
		          properties: __props__["proj"]["av3"]}
		  }
		});
		""";

	void checkAgents(AgentViewer3DPanel p) throws Exception {
		String s = (String) eval("this.F.AGENTS().map(function(a){ return [a.myId, a.location.x, a.location.y, a.location.z].join(':'); }).join(' ')");
		Map<Integer, double[]> model = new TreeMap<>();
		for (String a : s.split(" ")) {
			String[] f = a.split(":");
			model.put(Integer.parseInt(f[0]), new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])});
		}
		// A step's moves are animated: wait for each sphere to reach its agent's place.
		until("the spheres at their agents' places", () -> model.entrySet().stream().allMatch(e -> {
			AgentRec3D a = (AgentRec3D) p.getIdToAgent().get(e.getKey());
			double[] m = e.getValue();
			return a != null && Math.abs(a.sphere.getTranslateX() - (m[0] - 4) * 20) < 1e-6
					&& Math.abs(a.sphere.getTranslateY() - (m[1] - 4) * 20) < 1e-6 && Math.abs(a.sphere.getTranslateZ() - (m[2] - 4) * 20) < 1e-6;
		}));
		Map<Integer, AgentRec> shown = call(() -> new TreeMap<>(p.getIdToAgent()));
		assertEquals(model.keySet(), shown.keySet());
		assertEquals(3, (int) call(() -> p.getCircles().getChildren().size()), "spheres");
		for (int id : model.keySet()) {
			AgentRec3D a = (AgentRec3D) shown.get(id);
			double[] m = model.get(id);
			assertEquals(m[0], a.cx, 1e-9);
			assertEquals(m[1], a.cy, 1e-9);
			assertEquals(m[2], a.cz, 1e-9);
			double[] t = call(() -> new double[] {a.sphere.getTranslateX(), a.sphere.getTranslateY(), a.sphere.getTranslateZ()});
			assertEquals((m[0] - 4) * 20, t[0], 1e-6, "sphere x of " + id);
			assertEquals((m[1] - 4) * 20, t[1], 1e-6, "sphere y of " + id);
			assertEquals((m[2] - 4) * 20, t[2], 1e-6, "sphere z of " + id);
			Color c = call(() -> ((PhongMaterial) a.sphere.getMaterial()).getDiffuseColor());
			assertTrue(sameColor(Color.web(COLORS[id % 3]), c), "colour of " + id);
		}
	}

	@Test
	void spheresFollowTheAgents() throws Exception {
		load(MODEL);
		AgentViewer3DPanel p = panel("av3");
		checkAgents(p);
		step(3);
		assertEquals(2.5 + 3, num("this.F.AGENTS()[1].location.y"), 1e-9);
		assertEquals(1.5 + 1.5, num("this.F.AGENTS()[1].location.z"), 1e-9);
		checkAgents(p);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "agentviewer3d");
	}

	/** A model loaded with no controller, as the headless runs load one: the viewer is built, not shown. */
	@Test
	void spheresWithoutController() throws Exception {
		builtWithoutController(MODEL, 10.0);
	}
}
