package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.AgentCellNetPane;
import MIRITO.comp.plugin.jfx.AgentCellNetPane.AgentRec;
import MIRITO.comp.plugin.jfx.AgentViewerXPanel;
import MIRITO.comp.plugin.jfx.HexAgentViewerXPanel;

import java.util.Map;
import java.util.TreeMap;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

import org.junit.jupiter.api.Test;

/**
 * PL_AgentViewerX over a SimWorld, as NMAgentViewerX writes it (agentsource and cellsource): the
 * cells take the colour of their cColorOut value, and each living agent is a circle at its model
 * location in the colour of its aColorOut value; births and deaths are followed. Square grid:
 * AgentViewerXPanel; hexagonal grid: HexAgentViewerXPanel.
 */
class AgentViewerXTest extends DisplayTestBase {
	static final String[] CELL_COLORS = {"#ffffff", "#ffff00", "#ff0000", "#0000ff"};
	static final String[] AGENT_COLORS = {"#000000", "#00aa00", "#ff00ff"};

	static final String PROPS = """
		var __clockParams__ = {lo: 0, hi: 20, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  W_display_0: {caption: "Agents and cells", width: 360, height: 300, rows: 10, cols: 12, unit: 30,
		      radius: 8, useAgent: false, useCell: false, useDisplay: false, interactive: false, agentSizing: false,
		      colors: {cell: ["#ffffff", "#ffff00", "#ff0000", "#0000ff"], agent: ["#000000", "#00aa00", "#ff00ff"]},
		      agentValues: [0.000, 1.000, 2.000], cellValues: [0.000, 1.000, 2.000, 3.000],
		      numAgentColors: 3, numCellColors: 4, staticCell: false, agentColorAssigned: true,
		      hiAgentColor: 2.000000, loAgentColor: 0.000000, hiCellColor: 3.000000, loCellColor: 0.000000}
		}};
		""";

	/** The cells of the square and cells-only models: their value cycles through the four colours. */
	static final String PATCH = """
		defineSchema("Patch", {
		  specifies: "Capsule",
		  components: {
		    v: {specifies: "Term", exp: "(this.row + this.col + TIME()) % 4"}
		  }
		}),
		""";

	static final String SQUARE = PROPS + """
		defineSchema("Ant", {
		  specifies: "Capsule",
		  components: {
		    init_x: {specifies: "Term", constant: true, exp: "1.5 + 3 * this.myId"},
		    init_y: {specifies: "Term", constant: true, exp: "2.5 + this.myId"},
		    col:    {specifies: "Term", exp: "this.myId % 3"},
		    born:   {specifies: "Command", exp: function() { if (this.myId == 0 && TIME() == 2) CREATE(); }},
		    die:    {specifies: "Command", exp: function() { if (this.myId == 1 && TIME() == 3) KILL(this.myId); }},
		    _move_: {specifies: "Command", when: "post", exp: "MOVEPLUS(1, 0.5)"}
		  }
		}),
		""" + PATCH + """
		defineSchema("main", {
		  name: "main",
		  components: {
		    W: {specifies: "SimWorld", agentbase: "Ant", cellbase: "Patch", count: 3, rows: 10, cols: 12,
		        motion: "continuous"},
		    W_display_0: {specifies: "Plugin", base: "PL_AgentViewerX",
		        pins: {agentsource: "W", cellsource: "W", aColorOut: "col", cColorOut: "v"},
		        properties: __props__["proj"]["W_display_0"]}
		  }
		});
		""";

	static final String HEX = PROPS + """
		defineSchema("Bee", {
		  specifies: "Capsule",
		  components: {
		    init_x: {specifies: "Term", constant: true, exp: "2 + 3 * this.myId"},
		    init_y: {specifies: "Term", constant: true, exp: "6"},
		    col:    {specifies: "Term", exp: "this.myId % 3"},
		    _move_: {specifies: "Command", when: "post", exp: "HEXMOVE(this.myId == 1 ? 'S' : 'N', 1)"}
		  }
		}),
		defineSchema("Comb", {
		  specifies: "Capsule",
		  components: {
		    v: {specifies: "Term", exp: "(this.col + TIME()) % 4"}
		  }
		}),
		defineSchema("main", {
		  name: "main",
		  components: {
		    W: {specifies: "SimWorld", agentbase: "Bee", cellbase: "Comb", count: 3, rows: 10, cols: 12,
		        layout: "hexagonal", orientation: "flat"},
		    W_display_0: {specifies: "Plugin", base: "PL_AgentViewerX",
		        pins: {agentsource: "W", cellsource: "W", aColorOut: "col", cColorOut: "v"},
		        properties: __props__["proj"]["W_display_0"]}
		  }
		});
		""";

	static final String CELLS_ONLY = """
		var __clockParams__ = {lo: 0, hi: 20, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  M_display_0: {caption: "Cells", width: 240, height: 180, rows: 6, cols: 8, unit: 30,
		      useAgent: false, useCell: false, useDisplay: false, interactive: false, agentSizing: false,
		      colors: COLORS, staticCell: false, hiCellColor: 3.000000, loCellColor: 0.000000}
		}};
		""" + PATCH + """
		defineSchema("main", {
		  name: "main",
		  components: {
		    M: {specifies: "CellMatrix", base: "Patch", rows: 6, cols: 8},
		    M_display_0: {specifies: "Plugin", base: "PL_AgentViewerX", pins: {cellsource: "M", cColorOut: "v"},
		        properties: __props__["proj"]["M_display_0"]}
		  }
		});
		""";

	/** An interactive viewer seeding its world with three agents of the last colour, as NMSimWorld wires it. */
	static final String INTERACTIVE = PROPS.replace("interactive: false", "interactive: true, agentInit: [{id: 0, cx: 1.5, "
			+ "cy: 2.5, colorIdx: 2, r: 8}, {id: 1, cx: 4.5, cy: 3.5, colorIdx: 2, r: 8}, {id: 2, cx: 7.5, cy: 4.5, colorIdx: 2, r: 8}]")
			+ """
		defineSchema("Ant", {
		  specifies: "Capsule",
		  components: {
		    col: {specifies: "Term", exp: "2"}
		  }
		}),
		""" + PATCH + """
		defineSchema("main", {
		  name: "main",
		  components: {
		    W: {specifies: "SimWorld", agentbase: "Ant", cellbase: "Patch", count: 3, rows: 10, cols: 12,
		        motion: "continuous", ainputs: {Init_Count: "this.Super.W_display_0.agentInit"}},
		    W_display_0: {specifies: "Plugin", base: "PL_AgentViewerX",
		        pins: {agentsource: "W", cellsource: "W", aColorOut: "col", cColorOut: "v"},
		        properties: __props__["proj"]["W_display_0"]}
		  }
		});
		""";

	/** id -> {x, y} of the living agents, from the model. */
	Map<Integer, double[]> agents() {
		String s = (String) eval("this.W.AGENTS().map(function(a){ return a.myId + ':' + a.location.x + ':' + a.location.y; }).join(' ')");
		Map<Integer, double[]> m = new TreeMap<>();
		for (String a : s.trim().split(" ")) {
			String[] f = a.split(":");
			m.put(Integer.parseInt(f[0]), new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])});
		}
		return m;
	}

	void checkAgents(AgentCellNetPane p, boolean hex) throws Exception {
		Map<Integer, double[]> model = agents();
		circlesArrived(p);
		Map<Integer, AgentRec> shown = call(() -> new TreeMap<>(p.getIdToAgent()));
		assertEquals(model.keySet(), shown.keySet(), "living agents");
		assertEquals(model.size(), (int) call(() -> p.getCircles().getChildren().size()), "circles");
		for (int id : model.keySet()) {
			AgentRec a = shown.get(id);
			assertEquals(model.get(id)[0], a.cx, 1e-9, "x of agent " + id);
			assertEquals(model.get(id)[1], a.cy, 1e-9, "y of agent " + id);
			double[] c = call(() -> new double[] {a.circle.getCenterX(), a.circle.getCenterY()});
			assertEquals(a.toXLoc(), c[0], 1e-6, "circle x of agent " + id);
			assertEquals(a.toYLoc(), c[1], 1e-6, "circle y of agent " + id);
			if (!hex) {
				assertEquals(model.get(id)[0] * 30, c[0], 1e-6);
				assertEquals(model.get(id)[1] * 30, c[1], 1e-6);
			}
			assertTrue(sameColor(Color.web(AGENT_COLORS[id % 3]), (Color) call(a.circle::getFill)), "colour of agent " + id);
		}
	}

	/** A step's moves are animated: waits for each agent's circle to reach the place its record gives. */
	static void circlesArrived(AgentCellNetPane p) throws Exception {
		until("the agents' circles at their places", () -> p.getIdToAgent().values().stream()
				.allMatch(a -> Math.abs(a.circle.getCenterX() - a.toXLoc()) < 1e-6 && Math.abs(a.circle.getCenterY() - a.toYLoc()) < 1e-6));
	}

	void checkCell(AgentCellNetPane.Cell cell, int expected, String id) throws Exception {
		assertNotNull(cell, id);
		assertEquals(expected, cell.colorIdx, 1e-9, "cell " + id);
		Shape shape = field(cell, "shape");
		assertTrue(sameColor(Color.web(CELL_COLORS[expected]), (Color) call(shape::getFill)), "fill of " + id);
	}

	@Test
	void squareWorld() throws Exception {
		load(SQUARE);
		AgentViewerXPanel p = panel("W_display_0");
		checkAgents(p, false);
		step(4);
		Map<Integer, double[]> model = agents();
		assertTrue(model.containsKey(3) && !model.containsKey(1), "one birth and one death: " + model.keySet());
		assertEquals(1.5 + 4, model.get(0)[0], 1e-9);
		checkAgents(p, false);
		for (int r = 0; r < 10; r++)
			for (int c = 0; c < 12; c++)
				checkCell(p.getIdToCell().get(AgentCellNetPane.idMaker(r, c)), (int) ((r + c + clock.current) % 4), r + ":" + c);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "agentviewerx_square");
	}

	/**
	 * Shift-clicking an agent of the last colour removes it; the agents left are renumbered, and
	 * the viewer finds each of them under its new id.
	 */
	@Test
	void removedAgentsAreTheClickedOnes() throws Exception {
		load(INTERACTIVE);
		AgentViewerXPanel p = panel("W_display_0");
		circlesArrived(p);
		AgentRec second = p.getIdToAgent().get(1), third = p.getIdToAgent().get(2);
		shiftClick(p.getIdToAgent().get(0));
		shiftClick(third);
		Map<Integer, AgentRec> shown = call(() -> new TreeMap<>(p.getIdToAgent()));
		assertEquals(Map.of(0, second), shown);
		assertEquals(0, second.id);
		String vec = p.getPProperties().get("initVec");
		assertTrue(vec.contains("\"cx\":4.5") && !vec.contains("\"cx\":7.5"), vec);
		assertTrue(errors.isEmpty(), errors.toString());
	}

	static void shiftClick(AgentRec a) throws Exception {
		fx(() -> {
			Point2D at = a.circle.localToScene(a.circle.getCenterX(), a.circle.getCenterY());
			Event.fireEvent(a.circle, new MouseEvent(MouseEvent.MOUSE_CLICKED, at.getX(), at.getY(), at.getX(), at.getY(),
					MouseButton.PRIMARY, 1, true, false, false, false, false, false, false, false, false, true, null));
		});
	}

	/** A model loaded with no controller, as the headless runs load one: the viewer is built, not shown. */
	@Test
	void squareWorldWithoutController() throws Exception {
		builtWithoutController(SQUARE, 20.0);
	}

	/**
	 * A viewer of cells alone: no agent source, the cell colour scale set by hiCellColor alone;
	 * the colours given as a plain array or as separate cell and agent palettes.
	 */
	@Test
	void cellsOnly() throws Exception {
		for (String colors : new String[] {"[\"#ffffff\", \"#ffff00\", \"#ff0000\", \"#0000ff\"]",
				"{cell: [\"#ffffff\", \"#ffff00\", \"#ff0000\", \"#0000ff\"], agent: [\"#000000\", \"#00aa00\"]}"}) {
			load(CELLS_ONLY.replace("COLORS", colors));
			AgentViewerXPanel p = panel("M_display_0");
			step(2);
			for (int r = 0; r < 6; r++)
				for (int c = 0; c < 8; c++)
					checkCell(p.getIdToCell().get(AgentCellNetPane.idMaker(r, c)), (int) ((r + c + clock.current) % 4), r + ":" + c);
			assertTrue(errors.isEmpty(), errors.toString());
		}
	}

	@Test
	void hexWorld() throws Exception {
		load(HEX);
		HexAgentViewerXPanel p = panel("W_display_0");
		checkAgents(p, true);
		Map<Integer, double[]> before = agents();
		step(2);
		Map<Integer, double[]> after = agents();
		assertTrue(after.get(0)[1] != before.get(0)[1] || after.get(0)[0] != before.get(0)[0], "agent 0 moved");
		checkAgents(p, true);
		int n = 0;
		for (int r = 0; r < 10; r++)
			for (int c = 0; c < 12; c++)
				if ((r + c) % 2 == 0) {
					checkCell(p.getIdToHexCell().get(AgentCellNetPane.idMaker(r, c)), (int) ((c + clock.current) % 4), r + ":" + c);
					n++;
				}
		assertEquals(60, n);
		// each agent is drawn on the hexagon of the cell it is in
		for (int id : after.keySet()) {
			String cell = (String) eval("var c = this.W.AGENTS().filter(function(a){ return a.myId == " + id
					+ "; })[0].MYCELL(); 'C' + c.row + ':' + c.col");
			AgentRec a = p.getIdToAgent().get(id);
			AgentCellNetPane.HexCell under = p.getEIdToHexCell(a.cx, a.cy);
			assertEquals(cell, under.getId(), "cell under agent " + id);
		}
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "agentviewerx_hex");
	}
}
