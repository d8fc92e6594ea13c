package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.ScatterchartPanel2;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** PL_Scatterchart: each reset and strobe adds the point (X, Y) the model computed. */
class ScatterChartTest extends DisplayTestBase {
	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 20, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  sc: {width: 350, height: 300, autogen: true, caption: "Scatter", radius: 5, plotInterval: 1,
		       tolerance: 0.0001, xLo: -1.0, xHi: 1.0, yLo: -1.0, yHi: 1.0, connect: false, contplot: true,
		       arrayInput: false, compareMode: false, xLabel: "x", yLabel: "y"}
		}};
		defineSchema("main", {
		  name: "main",
		  components: {
		    x:  {specifies: "Term", exp: "Math.cos(TIME() / 2)"},
		    y:  {specifies: "Term", exp: "Math.sin(TIME() / 3)"},
		    sc: {specifies: "Plugin", base: "PL_Scatterchart", pins: {X: "this.x", Y: "this.y"},
		         properties: __props__["proj"]["sc"]}
		  }
		});
		""";

	@Test
	void pointsAreTheModelPairs() throws Exception {
		load(MODEL);
		List<double[]> expected = new ArrayList<>();
		expected.add(new double[] {num("this.x"), num("this.y")});
		for (int i = 0; i < 12; i++) {
			step(1);
			expected.add(new double[] {num("this.x"), num("this.y")});
		}
		ScatterchartPanel2 p = panel("sc");
		Object chart = field(p, "dotChart");
		List<Coordinate> pts = call(() -> new ArrayList<>(field(chart, "dataList")));
		assertEquals(expected.size(), pts.size());
		for (int i = 0; i < pts.size(); i++) {
			assertEquals(expected.get(i)[0], pts.get(i).x, 1e-9);
			assertEquals(expected.get(i)[1], pts.get(i).y, 1e-9);
		}
		assertEquals(Math.cos(6), expected.get(12)[0], 1e-9);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "scatterchart");
	}

	/** A model loaded with no controller, as the headless runs load one: the chart is built, not shown. */
	@Test
	void scatterWithoutController() throws Exception {
		builtWithoutController(MODEL, 20.0);
	}
}
