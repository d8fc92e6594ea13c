/*
 * Draws a compartment display as two bar pairs scaled into a value range, a tall main pair and a
 * horizontal mini pair, plus a chart panel. build loads three FXML layouts with this one object as
 * controller, so fields from all three are injected into the same instance and initialize runs
 * after each load. init must come before setBase and setNew, since both map a value through lo and
 * scale. Clicking the top pane swaps its center between the bars and the chart, and toggleGraph
 * resizes the chart panel between a fixed large size and its stored normal size.
 */
package plugins.compdisplay;

import java.io.IOException;

import javafx.application.Application;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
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
import javafx.stage.Stage;

/** GUI for CompDisplay graphics */
public class CompDisplay {

    @FXML private BorderPane topPane;
    @FXML private AnchorPane mainPane;
    @FXML private AnchorPane mainMini;
    @FXML private Rectangle baseRect;
    @FXML private Rectangle newRect;
    @FXML private Rectangle baseMini;
    @FXML private Rectangle newMini;
    @FXML private StackPane topGraph;
    @FXML private LineChart<Double,Double> chart;
    @FXML private Label nameLabel;
    @FXML private HBox butBox;

    /**
     * Set by init; scale is the width of the range, hi minus lo, and divides every bar size.
     */
    private Double lo, scale;
    /**
     * Preferred sizes captured at load time, used by toggleGraph to restore the normal layout and
     * by the setters as full bar extents.
     */
    private Double topHeight, topWidth;
    private Double height, width;
    private Double miniWidth;

    /**
     * True while the graph is enlarged; flip does nothing then, so the chart stays in view.
     */
    boolean enlarged = false;

    @FXML private void initialize() {
        // Each FXML file supplies only some fields, so sizes are read once the pane that holds
        // them has been injected.
        if (mainPane != null) {
            height = mainPane.getPrefHeight();
            width = mainPane.getPrefWidth();
            topHeight = topPane.getPrefHeight();
            topWidth = topPane.getPrefWidth();
        }
        if (mainMini != null)
            miniWidth = mainMini.getPrefWidth();
        topPane.setOnMouseClicked(event -> flip(event));
    }

    public void init(Double lo, Double hi) {
        this.lo = lo;
        scale = hi - lo;
    }

    /**
     * Toggles the center: mainPane is replaced by topGraph, and anything else is replaced by
     * mainPane.
     */
    private void flip(MouseEvent event) {
        if (enlarged)
            return;
        Node center = topPane.getCenter();
        topPane.setCenter(center == mainPane ? topGraph : mainPane);
    }

    public void setBase(Double val) {
        Double h, w;
        // Linear map into the bar size: with init(0, 100) and val 50, the main bar gets half of
        // height and the mini bar half of miniWidth.
        h = height * (val - lo) / scale;
        w = miniWidth * (val - lo) / scale;
        baseRect.setHeight(h);
        baseMini.setWidth(w);
    }

    public void setNew(Double val) {
        Double h, w;
        // Same mapping as setBase; with init(0, 100), val 75 fills three quarters of each extent.
        h = height * (val - lo) / scale;
        w = miniWidth * (val - lo) / scale;
        newRect.setHeight(h);
        newMini.setWidth(w);
    }

    /** Toggle the graph between enlarged and normal size */
    @FXML private void toggleGraph(Event event) {
        ToggleButton tb = (ToggleButton) event.getSource();
        tb.setText(tb.isSelected() ? "-" : "+");
        // Selected means enlarge to a fixed 500 by 300 with a larger label and chart; a second
        // enlarge while already enlarged is ignored.
        if (tb.isSelected()) {
            if (enlarged)
                return;
            topPane.setMinWidth(500.);
            topPane.setMinHeight(300.);
            topPane.setMaxWidth(500.);
            topPane.setMaxHeight(300.);
            topGraph.setMinWidth(500.);
            topGraph.setMinHeight(300.);
            topGraph.setMaxWidth(500.);
            topGraph.setMaxHeight(300.);
            nameLabel.setStyle("-fx-font-size: 14");
            chart.setScaleX(1.35);
            chart.setScaleY(1.35);
            enlarged = true;
        } else {
            // Restores the top pane to its loaded size and the graph to the main pane's loaded
            // size, so it fits where the bars were.
            topPane.setMaxWidth(topWidth);
            topPane.setMaxHeight(topHeight);
            topPane.setMinWidth(topWidth);
            topPane.setMinHeight(topHeight);
            topGraph.setMaxWidth(width);
            topGraph.setMaxHeight(height);
            topGraph.setMinWidth(width);
            topGraph.setMinHeight(height);
            nameLabel.setStyle("-fx-font-size: 9");
            chart.setScaleX(0.33);
            chart.setScaleY(0.33);
            enlarged = false;
        }
    }

    /** Set fill color of new fill bar */
    public void setFill(Color c) {
        String style, color;
        // Channels run from 0 to 1 and are scaled to 0..255 and truncated, so Color.RED gives
        // "255, 0, 0". Opacity is not carried over; alpha is always 1.0.
        color = String.format("%d, %d, %d",
                (int) (255. * c.getRed()),
                (int) (255. * c.getGreen()),
                (int) (255. * c.getBlue()));
        style = String.format("-fx-fill: rgba(%s, 1.0);", color);
        // Both new bars share one style, so the main and mini bars keep the same color.
        newRect.setStyle(style);
        newMini.setStyle(style);
    }

    /** Build the graphics, return array of main, mini and graph */
    public Pane[] build() {
        FXMLLoader loader;
        loader = new FXMLLoader();
        loader.setLocation(this.getClass().getResource("compdisplay.fxml"));
        loader.setController(this);

        FXMLLoader subLoader;
        subLoader = new FXMLLoader();
        subLoader.setLocation(this.getClass().getResource("compmini.fxml"));
        subLoader.setController(this);

        FXMLLoader subLoader2;
        subLoader2 = new FXMLLoader();
        subLoader2.setLocation(this.getClass().getResource("compgraph.fxml"));
        subLoader2.setController(this);

        try {
            // Load order fixes the order of the returned array: main, mini, graph.
            loader.load();
            subLoader.load();
            subLoader2.load();
            return new Pane[]{
                    loader.<Pane>getRoot(),
                    subLoader.<Pane>getRoot(),
                    subLoader2.<Pane>getRoot()};
        } catch (IOException ex) {
            // A load failure is rethrown unchecked, so callers need not declare IOException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Standalone launcher that shows only the main pane with sample values: range 0 to 100, base
     * at half, new at three quarters, red fill.
     */
    public static class Test extends Application {
        @Override
        public void start(Stage stage) throws Exception {
            CompDisplay cd;
            cd = new CompDisplay();
            Pane[] v = cd.build();

            cd.init(0., 100.);
            cd.setBase(50.);
            cd.setNew(75.);
            cd.setFill(Color.RED);

            stage.setScene(new Scene(v[0]));
            stage.show();
        }

        public static void main(String[] args) {
            launch(args);
        }
    }
}
