package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.comp.plugin.jfx.SpyPanel;

import java.text.NumberFormat;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** PL_Spy: the panel shows the input's current value, after reset and after each step. */
class SpyTest extends DisplayTestBase {
	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
		var __props__ = {"proj": { spy: {caption: "s"} }};
		defineSchema("main", {
		  name: "main",
		  topsort: ["s"],
		  components: {
		    s:   {specifies: "Stock", initial: "1", exp: "0.5 * s"},
		    spy: {specifies: "Plugin", base: "PL_Spy", pins: {inpt: "this.s"}, properties: __props__["proj"]["spy"]}
		  }
		});
		""";

	@Test
	void showsTheCurrentValue() throws Exception {
		load(MODEL);
		SpyPanel p = panel("spy");
		Label value = field(p, "spyValue");
		// Parsed with the default locale's format, the one the label is expected to use.
		NumberFormat nf = NumberFormat.getInstance();
		assertEquals(1.0, nf.parse(call(value::getText)).doubleValue(), 1e-9);
		step(3);
		double s = num("this.s");
		// Euler with dt 1 adds 0.5 × s per step, multiplying s by 1.5.
		assertEquals(3.375, s, 1e-9);   // 1 * 1.5^3
		// The looser tolerance allows for the digits the label rounds away.
		assertEquals(s, nf.parse(call(value::getText)).doubleValue(), 1e-6);
		assertTrue(errors.isEmpty(), errors.toString());
		shot(p, "spy");
	}
}
