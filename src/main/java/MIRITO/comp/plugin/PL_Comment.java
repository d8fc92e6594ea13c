package MIRITO.comp.plugin;

import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNSFXPanelFX;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import javax.script.ScriptException;

/**
 * General purpose display class.
 */
public class PL_Comment extends Plugin {
    /*
     * The property ptype is static for all plug ins in their classes.
     * It identifies the kind of plugin to the simulator.
     */
    public static final PType ptype = PType.DISPLAY;

    public PL_Comment(String pid, Map<String, Object> properties, Map<String, Object> pins) {
        super(pid,"Comment", properties);
    }

    /**
     * Build the comment text display.
     *
     * @throws ScriptException if invalid expressions found
     * @throws NullPointerException an intermediate build step failed, probably due to missing properties
     */
    @Override
    protected void build(Simulator sim)  throws ScriptException {
        super.build(sim);

        String str = "";
        try {
            // The text property is URL-decoded, so spaces and special characters in it arrive
            // percent-encoded.
            str = URLDecoder.decode(getProp("text", ""), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {}
        Color fill = Color.web(getProp("fill", "#000000"));
        String background = getProp("background", "#ffffff");
        Boolean transparent = getProp("transparent", true);
        Integer size = getProp("size", 10);
        // initFX is overridden with an empty body because the only content is the text node added
        // below.
        JNSFXPanelFX panel = new JNSFXPanelFX(qualifiedName(), "", 0, 0) {
            @Override
            public void initFX() { }
        };
        Text textNode = new Text();
        panel.getChildren().add(textNode);
        textNode.setText(str);
        textNode.setFill(fill);
        // When transparent is true, which is the default, the background property has no effect.
        if (transparent) {
            panel.setStyle(String.format("-fx-background-color: transparent; -fx-font-size: %dpt", size));
        } else {
            panel.setStyle(String.format("-fx-background-color: %s; -fx-font-size: %dpt", background, size));
        }

        Controller controller = sim.getController();
        // Without a controller the panel is built but never shown.
        if (controller != null) {
            controller.addToCanvas(panel);
        }
    }
}
