/*
 * Swing panel holding a name, sequence number and level number, which it exposes through
 * JNCanvasPanel; it supplies no JavaFX pane.
 */
package MIRITO.display;

import javafx.scene.layout.Pane;

import javax.swing.JPanel;

public class JNSPanel extends JPanel
        implements JNCanvasPanel {
    public int seqNo;
    public int levNo;
    public String name;

    public JNSPanel(String name, int seqNo, int levNo) {
        this.name = name;
        this.seqNo = seqNo;
        this.levNo = levNo;
    }

    /**
     * Returns null, so callers must check before using the node.
     */
    public Pane getNode() { return null; }
    public int getSeqNo() {
        return seqNo;
    }

    public int getLevNo() { return levNo; }

    public String getCompName() {
        return name;
    }

    /**
     * Returns the same field as getCompName, so the moniker and component name match.
     */
    public String getMoniker() {
        return name;
    }
}
