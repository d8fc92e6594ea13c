package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.AgentCellNetPane;
import MIRITO.comp.plugin.jfx.HexRasterPanel;
import MIRITO.comp.plugin.jfx.RasterPanel;
import MIRITO.comp.plugin.jfx.util.RasterPane;

import java.util.Map;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

import org.junit.jupiter.api.Test;

/**
 * PL_Raster over a CellMatrix: every cell is drawn in the colour its colorOut value picks
 * (square grid: RasterPanel; hexagonal grid: HexRasterPanel, one hexagon per lattice cell).
 */
class RasterTest extends DisplayTestBase {
	static final String[] COLORS = {"#ffffff", "#ffff00", "#ff0000", "#0000ff"};

	static String model(String layout) {
		return """
			var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
			var __props__ = {"proj": {
			  r: {caption: "Raster", width: 240, height: 180, rows: 6, cols: 8, unit: 30, interactive: false,
			      displayInterval: 1, useCell: false, colors: ["#ffffff", "#ffff00", "#ff0000", "#0000ff"],
			      numColors: 4, loColor: 0.000, hiColor: 3.000}
			}};
			defineSchema("Patch", {
			  specifies: "Capsule",
			  components: {
			    v: {specifies: "Term", exp: "(this.row + 2 * this.col + TIME()) % 4"}
			  }
			}),
			defineSchema("main", {
			  name: "main",
			  components: {
			    G: {specifies: "CellMatrix", base: "Patch", rows: 6, cols: 8 LAYOUT},
			    r: {specifies: "Plugin", base: "PL_Raster", pins: {source: "G", colorOut: "v"},
			        properties: __props__["proj"]["r"]}
			  }
			});
			""".replace("LAYOUT", layout);
	}

	/** The expected colour index of cell (row, col) at time t. */
	static int v(int row, int col, double t) {
		return (int) ((row + 2 * col + t) % 4);
	}

	@Test
	void squareCellsShowTheirState() throws Exception {
		load(model(""));
		RasterPanel p = panel("r");
		checkCells(p.getIdToCell(), false);
		step(3);
		assertEquals(3.0, clock.current, 1e-9);
		assertEquals(v(2, 5, 3), num("this.G.CELL(2, 5).v"), 1e-9);
		checkCells(p.getIdToCell(), false);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "raster");
	}

	@Test
	void hexCellsShowTheirState() throws Exception {
		load(model(", layout: \"hexagonal\", orientation: \"flat\""));
		HexRasterPanel p = panel("r");
		step(2);
		assertEquals(v(3, 5, 2), num("this.G.CELL(3, 5).v"), 1e-9);
		checkCells(p.getIdToHexCell(), true);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "raster_hex");
	}

	/** A model loaded with no controller, as the headless runs load one: the raster is built, not shown. */
	@Test
	void squareCellsWithoutController() throws Exception {
		builtWithoutController(model(""), 10.0);
	}

	void checkCells(Map<String, ? extends AgentCellNetPane.Cell> cells, boolean hex) throws Exception {
		int n = 0;
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 8; c++) {
				if (hex && (r + c) % 2 != 0) continue;
				AgentCellNetPane.Cell cell = cells.get(AgentCellNetPane.idMaker(r, c));
				assertNotNull(cell, "cell " + r + ":" + c);
				int expected = v(r, c, clock.current);
				assertEquals(expected, cell.colorIdx, 1e-9, "cell " + r + ":" + c);
				Shape shape = field(cell, "shape");
				assertTrue(sameColor(Color.web(COLORS[expected]), (Color) call(shape::getFill)), "fill of " + r + ":" + c);
				n++;
			}
		assertEquals(hex ? 24 : 48, n);
	}

	/**
	 * Interactive raster whose scale is two (values 0, 0.5, 1, 1.5): a click on a cell stores the
	 * value of its new colour, and the saved matrix lists each cell under its value.
	 */
	@Test
	void squareClickIsRecordedByValue() throws Exception {
		load(interactive(""));
		checkClick(((RasterPanel) panel("r")).getIdToCell());
	}

	@Test
	void hexClickIsRecordedByValue() throws Exception {
		load(interactive(", layout: \"hexagonal\", orientation: \"flat\""));
		checkClick(((HexRasterPanel) panel("r")).getIdToHexCell());
	}

	static String interactive(String layout) {
		return model(layout).replace("interactive: false", "interactive: true").replace("hiColor: 3.000", "hiColor: 1.500")
				.replace("(this.row + 2 * this.col + TIME()) % 4", "this.col % 2");
	}

	void checkClick(Map<String, ? extends AgentCellNetPane.Cell> cells) throws Exception {
		RasterPane p = panel("r");
		Shape shape = field(cells.get("C0:2"), "shape");
		fx(() -> Event.fireEvent(shape, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
				false, false, false, false, false, false, false, false, false, true, null)));
		assertEquals(0.5, p.getInitBucket().get("C0:2"), 1e-9);
		String mat = p.getPProperties().get("initMat");
		assertNotNull(mat);
		assertTrue(mat.contains("\"0.500\":[\"C0:2\"]"), mat);
		assertTrue(mat.split("\"1.000\":\\[")[1].split("]")[0].contains("\"C1:1\""), mat);
		assertTrue(errors.isEmpty(), errors.toString());
	}
}
