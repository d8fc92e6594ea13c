package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.HistogramPanel;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.XYChart;

import org.junit.jupiter.api.Test;

/** PL_Histogram: the bars count the values the input took at reset and at each step, by bucket. */
class HistogramTest extends DisplayTestBase {
	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 20, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  h: {width: 500, height: 350, YAxis: [0.0, 0.0], X: [0.0, 10.0], bucketSize: 5, autogen: true,
		      contplot: true, yAuto: true, plotInterval: 1, caption: "Histogram of x",
		      strokes: ["#ff0000", "#0000ff", "#008000", "#ff00ff", "#00ffff", "#000000", "#888888"]}
		}};
		defineSchema("main", {
		  name: "main",
		  components: {
		    x: {specifies: "Term", exp: "(TIME() * 3) % 10 + (TIME() % 4 == 0 ? 0.5 : 0)"},
		    h: {specifies: "Plugin", base: "PL_Histogram", pins: {inpt: "this.x"}, properties: __props__["proj"]["h"]}
		  }
		});
		""";

	@Test
	void bucketsCountTheModelValues() throws Exception {
		load(MODEL);
		double[] counts = new double[5];
		counts[(int) (num("this.x") / 2)]++;
		for (int i = 0; i < 12; i++) {
			step(1);
			counts[(int) (num("this.x") / 2)]++;
		}
		HistogramPanel p = panel("h");
		XYChart.Series<String, Number> series = field(p, "series");
		List<XYChart.Data<String, Number>> bars = call(() -> new ArrayList<>(series.getData()));
		assertEquals(5, bars.size());
		String[] labels = {"0+", "2+", "4+", "6+", "8+"};
		double[] shown = new double[5];
		for (int i = 0; i < 5; i++) {
			assertEquals(labels[i], bars.get(i).getXValue());
			shown[i] = bars.get(i).getYValue().doubleValue();
		}
		assertArrayEquals(counts, shown, 1e-9);
		assertEquals(13, (int) java.util.Arrays.stream(shown).sum());
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "histogram");
	}

	/** A model loaded with no controller, as the headless runs load one: the histogram is built, not shown. */
	@Test
	void histogramWithoutController() throws Exception {
		builtWithoutController(MODEL, 20.0);
	}
}
