/*
 * A canvas panel whose setComponent hook does nothing unless an implementation overrides it.
 */
package MIRITO.comp.util;

import MIRITO.display.JNCanvasPanel;

public interface PluginPanel extends JNCanvasPanel {
    default void setComponent(Object init) {}
}
