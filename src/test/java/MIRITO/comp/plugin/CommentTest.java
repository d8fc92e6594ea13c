package MIRITO.comp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MIRITO.display.JNSFXPanelFX;

import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

/** PL_Comment: the panel shows the decoded text in its fill colour on its background. */
class CommentTest extends DisplayTestBase {
	/**
	 * The text is stored URI-encoded, so "&" and "%" must come back intact after the panel decodes
	 * it.
	 */
	static final String MODEL = """
		var __clockParams__ = {lo: 0, hi: 10, dt: 1, method: "Euler"};
		var __props__ = {"proj": {
		  cm: {text: encodeURIComponent("Growth & decay: 50%"), size: 14, fill: "#aa0000",
		       background: "#ffffcc", transparent: false}
		}};
		defineSchema("main", {
		  name: "main",
		  components: {
		    x:  {specifies: "Term", exp: "TIME()"},
		    cm: {specifies: "Plugin", base: "PL_Comment", properties: __props__["proj"]["cm"]}
		  }
		});
		""";

	@Test
	void showsTheText() throws Exception {
		load(MODEL);
		step(2);
		JNSFXPanelFX p = panel("cm");
		// Children are read on the FX thread.
		Text text = (Text) call(() -> p.getChildren().get(0));
		assertEquals("Growth & decay: 50%", text.getText());
		assertTrue(sameColor(Color.web("#aa0000"), (Color) text.getFill()));
		assertTrue(p.getStyle().contains("-fx-background-color: #ffffcc"), p.getStyle());
		// size 14 is expected to appear in the style as 14pt.
		assertTrue(p.getStyle().contains("14pt"), p.getStyle());
		shot(p, "comment");
	}
}
