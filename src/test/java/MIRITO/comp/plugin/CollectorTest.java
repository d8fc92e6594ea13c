package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** PL_Collector (no panel): its out-pin holds one text row (time, inputs) per reset and step. */
class CollectorTest extends DisplayTestBase {
	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
		defineSchema("main", {
		  name: "main",
		  topsort: ["s"],
		  components: {
		    s:   {specifies: "Stock", initial: "2", exp: "1"},
		    x:   {specifies: "Term", exp: "TIME() * 10"},
		    col: {specifies: "Plugin", base: "PL_Collector", pins: {a: "this.x", b: "this.s"}, properties: {}}
		  }
		});
		""";

	@Test
	void rowsFollowTheModel() throws Exception {
		load(MODEL);
		step(3);
		PL_Collector col = (PL_Collector) eval("this.col");
		String report = (String) col.outpt.value();
		// One line for the reset plus three steps gives 4 rows.
		String[] rows = report.split("\n");
		assertEquals(4, rows.length, report);
		for (int t = 0; t <= 3; t++) {
			String[] cells = rows[t].trim().split("\\s+");
			assertEquals(3, cells.length, rows[t]);
			// A comma decimal separator is accepted, so parsing does not depend on how the row was
			// formatted.
			assertEquals(t, Double.parseDouble(cells[0].replace(',', '.')), 1e-9);
			double a = Double.parseDouble(cells[1].replace(',', '.')), b = Double.parseDouble(cells[2].replace(',', '.'));
			// pins a, b (keys may come in either order): x = 10 t and s = 2 + t
			assertEquals(10.0 * t + 2 + t, a + b, 1e-9);
		}
		// s(3) = 2 + 3 * 1 under Euler with dt 1.
		assertEquals(5.0, num("this.s"), 1e-9);
		assertTrue(errors.isEmpty(), errors.toString());
	}
}
