package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.AgentCellNetPane;
import MIRITO.comp.plugin.jfx.Raster3DPanel;

import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;

import org.junit.jupiter.api.Test;

/** PL_Raster3D over a CellMatrix3D: every cube is drawn in the colour its colorOut value picks. */
class Raster3DTest extends DisplayTestBase {
	static final String[] COLORS = {"#ffffff", "#ff0000", "#0000ff"};

	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  C_display_0: {caption: "Cubes", width: 80, height: 60, depth: 40, rows: 3, cols: 4, planes: 2, unit: 20,
		      interactive: false, displayInterval: 1, colors: ["#ffffff", "#ff0000", "#0000ff"], numColors: 3,
		      loColor: 0.000, hiColor: 2.000}
		}};
		defineSchema("Vox", {
		  specifies: "Capsule",
		  components: {
		    out: {specifies: "OutPin", exp: "(this.row + this.col + this.plane + TIME()) % 3"}
		  }
		}),
		defineSchema("main", {
		  name: "main",
		  components: {
		    C: {specifies: "CellMatrix3D", base: "Vox", rows: 3, cols: 4, planes: 2},
		    C_display_0: {specifies: "Plugin", base: "PL_Raster3D", pins: {source: "C", colorOut: "out"},
		        properties: __props__["proj"]["C_display_0"]}
		  }
		});
		""";

	void checkCubes(Raster3DPanel p) throws Exception {
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 4; c++)
				for (int k = 0; k < 2; k++) {
					String id = AgentCellNetPane.idMaker(r, c, k);
					AgentCellNetPane.Cell3D cube = p.getIdToCell3D().get(id);
					assertNotNull(cube, id);
					int expected = (int) ((r + c + k + clock.current) % 3);
					assertEquals(expected, num("this.C.out(" + r + ", " + c + ", " + k + ")"), 1e-9);
					assertEquals(expected, cube.colorIdx, 1e-9, "cube " + id);
					Box box = field(cube, "box");
					Color diffuse = call(() -> ((PhongMaterial) box.getMaterial()).getDiffuseColor());
					assertTrue(sameColor(Color.web(COLORS[expected]), diffuse), "colour of " + id);
				}
	}

	@Test
	void cubesShowTheirState() throws Exception {
		load(MODEL);
		Raster3DPanel p = panel("C_display_0");
		checkCubes(p);
		step(2);
		checkCubes(p);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "raster3d");
	}

	/** A model loaded with no controller, as the headless runs load one: the raster is built, not shown. */
	@Test
	void cubesWithoutController() throws Exception {
		builtWithoutController(MODEL, 10.0);
	}
}
