package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.LinechartPanel1;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;

import org.junit.jupiter.api.Test;

/** PL_Linechart: each input pin becomes a series whose points are (time, value) of the model. */
class LineChartTest extends DisplayTestBase {
	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  lc: {width: 500, height: 350, autogen: true, multi: false, rate: 1, lo: __clockParams__.lo,
		       hi: __clockParams__.hi, contplot: true, plotInterval: 1, tolerance: 0.001, multipin: false,
		       caption: "Line", strokes: ["#ff0000", "#0000ff"], legend: ["x", "s"]}
		}};
		defineSchema("main", {
		  name: "main",
		  topsort: ["s"],
		  components: {
		    s:  {specifies: "Stock", initial: "1", exp: "0.5 * s"},
		    x:  {specifies: "Term", exp: "TIME() * TIME() - 3 * TIME()"},
		    lc: {specifies: "Plugin", base: "PL_Linechart", pins: {inpt0: "this.x", inpt1: "this.s"},
		         properties: __props__["proj"]["lc"]}
		  }
		});
		""";

	@Test
	void seriesHoldTheModelValues() throws Exception {
		load(MODEL);
		List<double[]> expected = new ArrayList<>();
		expected.add(new double[] {clock.current, num("this.x"), num("this.s")});
		for (int i = 0; i < 6; i++) {
			step(1);
			expected.add(new double[] {clock.current, num("this.x"), num("this.s")});
		}
		LinechartPanel1 p = panel("lc");
		Series<Number, Number>[] series = field(p, "seriesList");
		assertEquals(2, series.length);
		for (int k = 0; k < 2; k++) {
			final int kk = k;
			List<Data<Number, Number>> pts = call(() -> new ArrayList<>(series[kk].getData()));
			assertEquals(expected.size(), pts.size(), "points of series " + k);
			for (int i = 0; i < pts.size(); i++) {
				assertEquals(expected.get(i)[0], pts.get(i).getXValue().doubleValue(), 1e-9);
				assertEquals(expected.get(i)[k + 1], pts.get(i).getYValue().doubleValue(), 1e-9);
			}
		}
		// the model really moved: x(6) = 36 - 18, and s grows by half of itself each step
		assertEquals(18.0, expected.get(6)[1], 1e-9);
		assertTrue(expected.get(6)[2] > expected.get(0)[2]);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "linechart");
	}

	/** Compare mode: a reset keeps the run's curves and adds two new ones, and each point is plotted once. */
	@Test
	void compareModeKeepsEachRunBesideTheNext() throws Exception {
		load(MODEL.replace("plotInterval: 1", "plotInterval: 2, initialMode: \"compare\""));
		LinechartPanel1 p = panel("lc");
		for (int run = 0; run < 2; run++) {
			if (run > 0) {
				clock.reset(cap);
				settle();
			}
			List<double[]> expected = new ArrayList<>();
			expected.add(new double[] {clock.current, num("this.x"), num("this.s")});
			for (int i = 0; i < 6; i++) {
				step(1);
				expected.add(new double[] {clock.current, num("this.x"), num("this.s")});
			}
			Series<Number, Number>[] series = field(p, "seriesList");
			assertEquals(2 * (run + 1), series.length);
			for (int k = 0; k < 2; k++) {
				final Series<Number, Number> curve = series[2 * run + k];
				List<Data<Number, Number>> pts = call(() -> new ArrayList<>(curve.getData()));
				assertEquals(expected.size(), pts.size(), "points of run " + run + ", series " + k);
				for (int i = 0; i < pts.size(); i++) {
					assertEquals(expected.get(i)[0], pts.get(i).getXValue().doubleValue(), 1e-9);
					assertEquals(expected.get(i)[k + 1], pts.get(i).getYValue().doubleValue(), 1e-9);
				}
			}
		}
		assertTrue(errors.isEmpty(), errors.toString());
	}

	/** A model loaded with no controller, as the headless runs load one: the chart is built and reset, not shown. */
	@Test
	void lineChartWithoutController() throws Exception {
		builtWithoutController(MODEL, 10.0);
	}
}
