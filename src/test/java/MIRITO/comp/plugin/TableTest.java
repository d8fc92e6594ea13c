package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.TablePanel1;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/** PL_Table: one row (time, inputs) at reset and then every plotInterval steps. */
class TableTest extends DisplayTestBase {
	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 20, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  t: {width: 300, height: 250, autogen: true, plotInterval: 2, plotFrequency: 1, contplot: true,
		      caption: "Table", columns: ["Time", "x", "s"], columnWidths: [0.0, 0.0, 0.0]}
		}};
		defineSchema("main", {
		  name: "main",
		  topsort: ["s"],
		  components: {
		    s: {specifies: "Stock", initial: "100", exp: "-0.25 * s"},
		    x: {specifies: "Term", exp: "TIME() * 1.5"},
		    t: {specifies: "Plugin", base: "PL_Table", pins: {inpt0: "this.x", inpt1: "this.s"},
		        properties: __props__["proj"]["t"]}
		  }
		});
		""";

	@Test
	void rowsAreTheSampledValues() throws Exception {
		load(MODEL);
		List<double[]> expected = new ArrayList<>();
		expected.add(new double[] {clock.current, num("this.x"), num("this.s")});
		for (int i = 1; i <= 8; i++) {
			step(1);
			if (i % 2 == 0) expected.add(new double[] {clock.current, num("this.x"), num("this.s")});
		}
		TablePanel1 p = panel("t");
		TableView<?> table = field(p, "table");
		NumberFormat nf = NumberFormat.getInstance();
		List<String[]> rows = call(() -> {
			List<String[]> out = new ArrayList<>();
			for (int r = 0; r < table.getItems().size(); r++) {
				String[] row = new String[table.getColumns().size()];
				for (int c = 0; c < row.length; c++) row[c] = (String) ((TableColumn<?, ?>) table.getColumns().get(c)).getCellData(r);
				out.add(row);
			}
			return out;
		});
		assertEquals(expected.size(), rows.size());
		assertEquals(3, rows.get(0).length);
		for (int r = 0; r < rows.size(); r++)
			for (int c = 0; c < 3; c++)
				assertEquals(expected.get(r)[c], nf.parse(rows.get(r)[c]).doubleValue(), 1e-6, "row " + r + " col " + c);
		assertEquals(100 * Math.pow(0.75, 8), expected.get(4)[2], 1e-9);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "table");
	}

	/** A model loaded with no controller, as the headless runs load one: the table is built, not shown. */
	@Test
	void tableWithoutController() throws Exception {
		builtWithoutController(MODEL, 20.0);
	}
}
