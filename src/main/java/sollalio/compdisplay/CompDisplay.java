/*
 * Shows two values, a base and a new one, as rectangles built from three FXML files that all use
 * this object as controller. initFX builds them and adds only the first root to this panel.
 * setBase and setNew then map a value from the range lo to hi onto a rectangle height and a mini
 * rectangle width. Clicking the top pane swaps its centre between the bar pane and the graph. The
 * toggle button enlarges or restores the display and its host, and the enlarged flag stops swaps
 * while the display is enlarged.
 */
package sollalio.compdisplay;

import MIRITO.comp.util.PluginPanel;
import MIRITO.display.JNSFXPanelFX;

import java.io.IOException;

import javafx.beans.binding.StringExpression;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class CompDisplay extends JNSFXPanelFX implements PluginPanel {
    @FXML
    private BorderPane topPane;
    @FXML
    private AnchorPane mainPane;
    @FXML
    private AnchorPane mainMini;
    @FXML
    private Rectangle baseRect;
    @FXML
    private Rectangle newRect;
    @FXML
    private Rectangle baseMini;
    @FXML
    private Rectangle newMini;
    @FXML
    private StackPane topGraph;
    @FXML
    private LineChart<Double,Double> chart;
    @FXML
    private Label nameLabel;
    @FXML
    private HBox butBox;

    private Double lo;
    /**
     * Width of the value range, hi minus lo; setBase and setNew divide every size by it.
     */
    private Double scale;
    /**
     * Preferred sizes captured in initialize; setBase, setNew and the restore branch of
     * toggleGraph read them, so they must be set before those run.
     */
    private Double topHeight;
    private Double topWidth;
    private Double height;
    private Double width;
    private Double miniWidth;
    /**
     * Container the display sits in, set by setHost; toggleGraph resizes it, so it must be set
     * before the button is used.
     */
    private AnchorPane host;

    /**
     * True while toggleGraph has the display enlarged; flip does nothing then, and a second
     * enlarge is skipped.
     */
    boolean enlarged = false;

    /**
     * Stores lo and the span hi minus lo; the other arguments go unchanged to the base panel.
     */
    public CompDisplay(StringExpression qualifiedName, String caption, Double lo, Double hi, int locOrder, int depOrder) {
        super(qualifiedName, caption, locOrder, depOrder);
        this.lo = lo;
        this.scale = hi-lo;
    }

    @FXML
    private void initialize() {
        if (mainPane != null) {
            height = mainPane.getPrefHeight();
            width = mainPane.getPrefWidth();
            topHeight = topPane.getPrefHeight();
            topWidth = topPane.getPrefWidth();
        }
        if (mainMini != null) {
            miniWidth = mainMini.getPrefWidth();
        }

        topPane.setOnMouseClicked(event -> flip(event));
    }

    /**
     * Loads the three FXML files in order, each injecting its fx:id fields into this object, and
     * returns their roots in the same order. An IOException from any load is rethrown unchecked,
     * so one missing file stops the whole build.
     */
    public Pane[] build() {
        FXMLLoader compLoader;
        (compLoader = new FXMLLoader()).setLocation(getClass().getResource("compdisplay.fxml"));
        compLoader.setController(this);

        FXMLLoader miniLoader;
        (miniLoader = new FXMLLoader()).setLocation(getClass().getResource("compmini.fxml"));
        miniLoader.setController(this);

        FXMLLoader graphLoader;
        (graphLoader = new FXMLLoader()).setLocation(getClass().getResource("compgraph.fxml"));
        graphLoader.setController(this);

        try {
            compLoader.load();
            miniLoader.load();
            graphLoader.load();
            return new Pane[] {(Pane) compLoader.getRoot(), (Pane) miniLoader.getRoot(), (Pane) graphLoader.getRoot()};
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initFX() {
        // The build runs inside a scheduled Synch task rather than directly. Only the first root
        // is added to this panel.
        new Synch(() -> {
            Pane[] panes = build();
            nameLabel.setText(caption);
            getChildren().add(panes[0]);
        }).schedule();
    }

    @Override
    public void setHost(AnchorPane host) {
        this.host = host;
    }

    private void flip(MouseEvent event) {
        // The graph cannot be swapped away while the display is enlarged.
        if (enlarged) return;

        Node center = topPane.getCenter();
        // Any centre other than mainPane is replaced by mainPane, so repeated clicks alternate
        // between the two.
        topPane.setCenter((center == mainPane) ? topGraph : mainPane);
    }

    public void setBase(Double value) {
        // With lo 0, hi 100, height 200 and miniWidth 80, a value of 25 gives a height of 50 and a
        // mini width of 20; values outside lo to hi are not clamped.
        Double rectHeight = height * (value - lo)/scale;
        Double miniValue = miniWidth * (value - lo)/scale;
        baseRect.setHeight(rectHeight);
        baseMini.setWidth(miniValue);
    }

    public void setNew(Double value) {
        // Same mapping as setBase, applied to the new-value rectangles.
        Double rectHeight = height * (value - lo)/scale;
        Double miniValue = miniWidth * (value - lo)/scale;
        newRect.setHeight(rectHeight);
        newMini.setWidth(miniValue);
    }

    @FXML
    private void toggleGraph (Event event) {
        // Called from FXML with the toggle button as the event source; the text shows minus while
        // enlarged and plus while restored.
        ToggleButton source = (ToggleButton) event.getSource();
        source.setText(source.isSelected() ? "-" : "+");

        if (source.isSelected()) {
            // Already enlarged: the sizes and the flag stay as they are.
            if (enlarged) return;
            topPane.setPadding(new Insets(25, 0, 0, 0));
            topPane.setMinWidth(500);
            topPane.setMinHeight(350);
            topPane.setMaxWidth(500);
            topPane.setMaxHeight(350);
            topGraph.setMinWidth(500);
            topGraph.setMinHeight(300);
            topGraph.setMaxWidth(500);
            topGraph.setMaxHeight(300);
            // The host is kept 10 pixels wider and taller than the top pane, as in the restore
            // branch.
            host.setMinWidth(510);
            host.setMinHeight(360);
            host.setMaxWidth(510);
            host.setMaxHeight(360);

            nameLabel.setStyle("-fx-font-size: 14");
            chart.setScaleX(1.25);
            chart.setScaleY(1.25);
            enlarged = true;
        } else {
            // Restores the sizes saved in initialize; topGraph takes the main pane's size, not a
            // size of its own.
            topPane.setPadding(new Insets(0, 0, 0, 0));
            topPane.setMaxWidth(topWidth);
            topPane.setMaxHeight(topHeight);
            topPane.setMinWidth(topWidth);
            topPane.setMinHeight(topHeight);

            topGraph.setMaxWidth(width);
            topGraph.setMaxHeight(height);
            topGraph.setMinWidth(width);
            topGraph.setMinHeight(height);
            nameLabel.setStyle("-fx-font-size: 9");

            host.setMinWidth(topWidth+10);
            host.setMinHeight(topHeight+10);
            host.setMaxWidth(topWidth+10);
            host.setMaxHeight(topHeight+10);
            chart.setScaleX(0.33);
            chart.setScaleY(0.33);
            enlarged = false;
        }

        // Anchors this panel 5 pixels from every edge of its AnchorPane parent after either
        // change.
        AnchorPane.setTopAnchor(this, 5.0);
        AnchorPane.setLeftAnchor(this, 5.0);
        AnchorPane.setBottomAnchor(this, 5.0);
        AnchorPane.setRightAnchor(this, 5.0);

    }

    public void setFill(Color color) {
        // Each channel from 0 to 1 is scaled to 0..255 and truncated, so red 0.5 becomes 127. The
        // colour's opacity is ignored and alpha is fixed at 1.0.
        String rgb = String.format("%d, %d, %d", (int) (color.getRed()*255),
                                                 (int) (color.getGreen()*255),
                                                 (int) (color.getBlue()*255));
        // Only the new-value rectangles are recoloured; the base ones keep their style.
        newRect.setStyle(String.format("-fx-fill: rgba(%s, 1.0);", rgb));
        newMini.setStyle(String.format("-fx-fill: rgba(%s, 1.0);", rgb));
    }

}
