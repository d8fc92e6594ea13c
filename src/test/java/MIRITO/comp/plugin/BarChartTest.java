package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.BarchartPanel1;
import MIRITO.comp.plugin.jfx.util.MyTable;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.XYChart;

import org.junit.jupiter.api.Test;

/** PL_Barchart: one bar per input pin, holding the pin's current value; one table row per plot. */
class BarChartTest extends DisplayTestBase {
	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  bc: {width: 400, height: 300, autogen: true, plotInterval: 1, contplot: true,
		       XAxis: ["x", "y", "s"], YAxis: [-10.0, 40.0], caption: "Bars",
		       strokes: ["#ff0000", "#0000ff", "#008000"]}
		}};
		defineSchema("main", {
		  name: "main",
		  topsort: ["s"],
		  components: {
		    s:  {specifies: "Stock", initial: "2", exp: "3"},
		    x:  {specifies: "Term", exp: "10 - 2 * TIME()"},
		    y:  {specifies: "Term", exp: "TIME() * TIME()"},
		    bc: {specifies: "Plugin", base: "PL_Barchart", pins: {inpt0: "this.x", inpt1: "this.y", inpt2: "this.s"},
		         properties: __props__["proj"]["bc"]}
		  }
		});
		""";

	@Test
	void barsHoldTheCurrentValues() throws Exception {
		load(MODEL);
		step(4);
		double[] expected = {num("this.x"), num("this.y"), num("this.s")};
		assertEquals(2.0, expected[0], 1e-9);   // x(4) = 10 - 8
		assertEquals(16.0, expected[1], 1e-9);  // y(4) = 16
		assertEquals(14.0, expected[2], 1e-9);  // s(4) = 2 + 4 * 3

		BarchartPanel1 p = panel("bc");
		XYChart.Series<String, Number> series = field(p, "series");
		List<XYChart.Data<String, Number>> bars = call(() -> new ArrayList<>(series.getData()));
		String[] labels = {"x", "y", "s"};
		assertEquals(3, bars.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], bars.get(i).getXValue());
			assertEquals(expected[i], bars.get(i).getYValue().doubleValue(), 1e-9);
		}
		// one row at reset and one per step: time followed by the three values
		MyTable table = field(p, "table");
		List<List<String>> rows = call(table::getData);
		assertEquals(5, rows.size());
		assertEquals(4.0, Double.parseDouble(rows.get(4).get(0)), 1e-9);
		assertEquals(14.0, Double.parseDouble(rows.get(4).get(3)), 1e-9);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "barchart");
	}

	/** A model loaded with no controller, as the headless runs load one: the chart is built, not shown. */
	@Test
	void barsWithoutController() throws Exception {
		builtWithoutController(MODEL, 10.0);
	}
}
