package nova.view.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javafx.application.Application;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

import nova.util.NVUtil;

/**
 * Wraps a {@link LineChart} with additional functionality, including:
 *
 * <ul>
 * <li>A chart description next to the cursor which updates when the cursor moves over the plot</li>
 * <li>A vertical line which follows the cursor around the plot</li>
 * <li>Checkbox display of added series which can be used to turn series on and off</li>
 * </ul>
 */
public class SLineChart<U, V> extends StackPane {

    /**
     * Highest column index of the legend before the next {@link CheckBox} is placed in a new row
     */
    private static final int LCOLMAX = 9;
    /**
     * The chart sits in the center and the checkbox legend at the bottom; the popup layer is
     * stacked above this pane.
     */
    private BorderPane main = new BorderPane();
    private LineChart<U, V> chart;
    private GridPane legend = new GridPane();
    private NumberFormat nf = new DecimalFormat();
    private final Label xLab = new Label("x");
    private DetailsPopup detailsPopup;

    // pane location trackers
    private int lrow = 0;
    private int lcol = 0;

    /**
     * These maps are filled together in addSeries and emptied together in clear; a series missing
     * from seriesToBox makes the popup loops throw.
     */
    private HashMap<CheckBox, Series<U, V>> boxToSeries = new HashMap<>();
    private HashMap<Series<U, V>, CheckBox> seriesToBox = new HashMap<>();
    /**
     * A second series with an already used title replaces the earlier checkbox here, so isChecked
     * reports only the latest one.
     */
    private HashMap<String, CheckBox> titleToBox = new HashMap<>();
    private HashMap<Series<U, V>, Color> seriesToColor = new HashMap<>();
    private HashMap<Series<U, V>, String> seriesToName = new HashMap<>();
    /**
     * Keeps insertion order, which fixes the order of the rows in the details popup.
     */
    private Vector<Series<U, V>> seriesList = new Vector<>();

    public SLineChart(Axis<U> xAxis, Axis<V> yAxis) {
        getChildren().add(main);

        // The y axis follows the data while the x axis keeps the range the caller set on it.
        yAxis.setAnimated(false);
        yAxis.setAutoRanging(true);
        xAxis.setAutoRanging(false);
        xAxis.setTickMarkVisible(true);
        // The chart must exist before the plot background can be looked up below.
        chart = new LineChart(xAxis, yAxis);

        // apply default styles
        chart.setCreateSymbols(false);
        chart.setAnimated(false);

        chart.setLegendVisible(false); // use internal legend
        main.setCenter(chart);

        // aesthetics for the legend arrangement
        legend.setAlignment(Pos.CENTER);
        legend.setHgap(5);
        legend.setVgap(3);
        legend.setStyle("-fx-padding: 0 10 20 10");

        main.setBottom(legend);

        detailsPopup = new DetailsPopup();

        // configure some handlers
        Pane pane = new AnchorPane();

        // Added after main so the popup and cursor line draw on top of the chart.
        getChildren().add(pane);
        pane.getChildren().add(detailsPopup);
        pane.prefHeightProperty().bind(this.heightProperty());
        pane.prefWidthProperty().bind(this.widthProperty());
        // Without this the overlay would catch the mouse and the backdrop handlers would never
        // fire.
        pane.setMouseTransparent(true);

        this.setOnMouseMoved(null);
        this.setMouseTransparent(false); // enable the mouse moved events

        Line line = new Line();
        line.setFill(Color.GRAY);
        line.setStrokeWidth(0.3);
        line.setVisible(false);

        // apply event handlers to the backdrop so that they don't interfere with the series
        Node backdrop = chart.lookup(".chart-plot-background");
        backdrop.setCursor(Cursor.CROSSHAIR);

        backdrop.setOnMouseEntered((event) -> {
            // show details when we enter the plot area
            backdrop.getOnMouseMoved().handle(event);
            detailsPopup.setVisible(true);
            line.setVisible(true);
            line.toFront();
            // The line is added on entry and removed on exit so it never blocks the plot while
            // hidden.
            pane.getChildren().addAll(line);
        });

        backdrop.setOnMouseExited((event) -> {
            // hide details when we exit the plot area
            detailsPopup.setVisible(false);
            line.setVisible(false);
            pane.getChildren().removeAll(line);
        });

        backdrop.setOnMouseMoved((event) -> {
            // move details to cursor position
            double cursorX = event.getX() + backdrop.getLayoutX();
            double cursorY = event.getY() + backdrop.getLayoutY();

            // The line sits 5 pixels right of the cursor, and its end stops 60 pixels above the
            // bottom, leaving room for the x axis and legend.
            line.setStartX(cursorX + 5);
            line.setEndX(cursorX + 5);
            line.setStartY(10);
            line.setEndY(pane.getHeight() - 60);

            detailsPopup.showChartDescription(event);

            // The popup goes 10 pixels below the cursor if it fits, otherwise 10 pixels above it;
            // the width check below flips it left the same way.
            if (cursorY + detailsPopup.getHeight() + 10 < this.getHeight()) {
                AnchorPane.setTopAnchor(detailsPopup, cursorY + 10);
            } else {
                AnchorPane.setTopAnchor(detailsPopup, cursorY - 10 - detailsPopup.getHeight());
            }

            if (cursorX + detailsPopup.getWidth() + 10 < this.getWidth()) {
                AnchorPane.setLeftAnchor(detailsPopup, cursorX + 10);
            } else {
                AnchorPane.setLeftAnchor(detailsPopup, cursorX - 10 - detailsPopup.getWidth());
            }
        });
    } // constructor


    //--------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------------------------------

    public void clear() {
        seriesList.clear();
        boxToSeries.clear();
        seriesToBox.clear();
        titleToBox.clear();
        seriesToColor.clear();
        seriesToName.clear();

        lcol = 0;
        lrow = 0;

        NVUtil.runOnFXThread(() -> {
            chart.getData().clear();
            legend.getChildren().clear();
        });
    }

    /**
     * Add a series with an associated title for the legend which toggles the series on or off. Only
     * changes the style for this series.
     */
    public void addSeries(Series<U, V> series, String seriesName, Color color) {
        // Must be called on the FX thread: the series node used for styling only exists after the
        // chart has taken the series.
        seriesList.add(series);

        // add to chart
        chart.getData().add(series);
        series.getNode().setStyle(String.format("-fx-stroke: %s; -fx-stroke-width: 2px", toRGBCode(color)));

        // add to legend
        CheckBox box = new CheckBox(seriesName);

        boxToSeries.put(box, series);
        seriesToBox.put(series, box);
        titleToBox.put(seriesName, box);

        String hex = toRGBCode(color);
        seriesToColor.put(series, color);
        seriesToName.put(series, seriesName);

        box.setStyle(String.format("-fx-text-fill: %s; -fx-font-weight: bold", hex));
        box.setSelected(true); // default
        box.setOnAction((event) -> {
            if (box.isSelected())  {
                Series<U, V> toggled = boxToSeries.get(box);
                chart.getData().add(toggled);
                // Re-adding a series makes a new node, so the stroke style is applied again, here
                // at 1px rather than the 2px used first.
                toggled.getNode().setStyle(String.format("-fx-stroke: %s; -fx-stroke-width: 1px", toRGBCode(color)));
            } else {
                chart.getData().remove(boxToSeries.get(box));
            }

            detailsPopup.configure();
        });

        // Up to ten boxes (columns 0 to 9) share a row before wrapping.
        if (lcol > LCOLMAX) {
            lrow++;
            lcol = 0;
        }

        GridPane.setConstraints(box, lcol++, lrow);
        box.setTooltip(new Tooltip(box.getText()));
        legend.getChildren().add(box);

        detailsPopup.configure();
    }

    /**
     * Converts a javafx Color into a hexadecimal format color that JavaFX accepts in CSS markup.
     */
    private String toRGBCode(Color color) {
        return String.format("#%02X%02X%02X",(int)(color.getRed()*255),
                (int)(color.getGreen()*255),(int)(color.getBlue()*255));
    }

    public final void setTitle(String title) {
        chart.setTitle(title);
    }

    public final void setLegendVisible(boolean legendVisible) {
        if (legendVisible) main.setBottom(legend);
        else main.setBottom(null);
    }

    public final void setChartStyle(String style) {
        chart.setStyle(style);
    }

    public final void setCreateSymbols(boolean createSymbols) {
        chart.setCreateSymbols(createSymbols);
    }

    public final void setVerticalGridLinesVisible(boolean verticalGridLinesVisible) {
        chart.setVerticalGridLinesVisible(verticalGridLinesVisible);
    }

    public final void setHorizontalGridLinesVisible(boolean horizontalGridLinesVisible) {
        chart.setHorizontalGridLinesVisible(horizontalGridLinesVisible);
    }

    public final void setVerticalZeroLineVisible(boolean verticalZeroLineVisible) {
        chart.setVerticalZeroLineVisible(verticalZeroLineVisible);
    }

    public final void setHorizontalZeroLineVisible(boolean horizontalZeroLineVisible) {
        chart.setHorizontalZeroLineVisible(horizontalZeroLineVisible);
    }

    public boolean isChecked(String seriesTitle) {
        // Throws if no series was added under this title.
        return titleToBox.get(seriesTitle).isSelected();
    }

    /**
     * Details Popup Class
     */
    class DetailsPopup extends VBox {

        public static final int MAXDETAILS = 20;

        Label[] valLabs;

        private DetailsPopup() {
            this.setStyle("-fx-border-width: 1px; " +
                            "-fx-padding: 5 5 5 5px; " +
                            "-fx-border-color: gray; " +
                            "-fx-background-color: whitesmoke;");
            this.setVisible(false);
        }

        /**
         * Sets the labels to show names of the visible series.
         */
        private void configure() {
            ArrayList<Label> vlab = new ArrayList<>();

            if (boxToSeries.size() == 0) return;
            this.getChildren().clear();

            Label xval = new Label();
            vlab.add(xval);

            HBox fBox = new HBox(10, xLab, xval);
            this.getChildren().add(fBox);

            int max = 0;
            for (Series<U, V> series : seriesList) {
                if (seriesToBox.get(series).isSelected()) {
                    Label title = new Label(seriesToName.get(series));

                    Label val = new Label();
                    vlab.add(val);

                    title.setTextFill(seriesToColor.get(series));
                    HBox sBox = new HBox(10, title, val);

                    this.getChildren().add(sBox);

                    if (++max == MAXDETAILS) break;
                }
            }

            valLabs = vlab.toArray(new Label[0]);
        }

        /**
         * Updates the labels with the x value under the cursor and the matching value of each visible series.
         * @param me the mouse event over the plot area
         */
        public void showChartDescription(MouseEvent me) {
            Object objXVal = chart.getXAxis().getValueForDisplay(me.getX());
            // Only numeric x axes are supported; for other axes nothing is shown.
            if (valLabs == null || objXVal == null || !(objXVal instanceof Number)) return;

            if (valLabs.length == 0) return;

            double xVal = ((Number)objXVal).doubleValue();

            valLabs[0].setText(String.format("[%s]", nf.format(objXVal)));

            int i = 1;
            for (Series<U, V> series : seriesList) {
                if (seriesToBox.get(series).isSelected()) {
                    Object objYVal;
                    if ((objYVal = getYValueForX(series, xVal)) == null) {
                        valLabs[i++].setText("[]");
                    } else {
                        valLabs[i++].setText(String.format("[%s]", nf.format(((Number) objYVal).doubleValue())));
                    }

                    // check if we've gone over the reserved # of label areas
                    if (i >= valLabs.length) break;
                }
            }
        }

        /**
         * @param series the series to look up
         * @param xVal the x value to look for
         * @return the y value corresponding to xVal. Assumes the x values are in ascending order.
         */
        public V getYValueForX(Series<U, V> series, Double xVal) {
            List<Data<U, V>> data = series.getData();
            if(data.size() == 0) return null;

            // The x values are copied into an array on every mouse move, so the cost grows with
            // the series size.
            Double[] xArray = data.stream()
                    .map(d -> ((Number) d.getXValue()).doubleValue())
                    .toArray(Double[]::new);

            int xindex;
            if ((xindex = Arrays.binarySearch(xArray, xVal)) >= 0) // found the x value exactly
                return data.get(xindex).getYValue();

            // The insertion point here is the index of the first x greater than xVal.
            if ((xindex = -(xindex+1)) >= xArray.length) return null; // x value is greater than all x's in data
            if (xindex == 0) return data.get(0).getYValue(); // x value is smaller than all x's in data

            // round to nearest x
            xindex = (xArray[xindex] - xVal) < (xVal - xArray[xindex-1]) ? xindex : xindex - 1;

            return data.get(xindex).getYValue();
        }

    } // Details Popup

    /**
     * Small standalone demo with three quadratic series.
     */
    public static class Test extends Application {
        @Override public void start(Stage stage) {

            // The x axis must cover the data range because SLineChart turns off its auto-ranging.
            final NumberAxis xAxis = new NumberAxis(0, 360, 200);

            final NumberAxis yAxis = new NumberAxis();

            SLineChart<Number, Number> chart = new SLineChart<>(xAxis, yAxis);

            Series<Number, Number> foo = new Series<>();
            Series<Number, Number> bar = new Series<>();
            Series<Number, Number> baz = new Series<>();
            chart.addSeries(foo, "Foo", Color.GREEN);
            chart.addSeries(bar, "Bar", Color.BLUE);
            chart.addSeries(baz, "Baz", Color.RED);

            for (int i = 0; i < 360; i++) {
                foo.getData().add(new Data<>(i, (double) (i*i)));
                bar.getData().add(new Data<>(i, (double) (i*i/2)));
                baz.getData().add(new Data<>(i, (double) (i*i/3)));
            }

            stage.setTitle("Test");

            stage.setScene(new Scene(chart, 800, 600));
            stage.show();
        }

        public static void main(String[] args) {
            launch(args);
        }
    }

} // SLineChart
