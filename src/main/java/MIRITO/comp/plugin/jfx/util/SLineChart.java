/*
 * A StackPane that wraps a JavaFX LineChart with a check-box legend, a hover popup and,
 * optionally, a table view swapped in by radio buttons. addSeries records each series in several
 * parallel maps keyed by series, check box and name, and the popup's configure rebuilds its rows
 * from these after every add, remove or check-box toggle. Mouse handlers on the plot background
 * move a vertical guide line and the popup, and showChartDescription fills the labels that
 * configure built. clear empties the maps at once but defers the chart, legend and table reset to
 * the FX thread.
 */
package MIRITO.comp.plugin.jfx.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

/**
 * Line chart with a check box legend, a popup showing the values under the mouse
 * and, optionally, a table view that can be toggled in.
 */
public class SLineChart< U, V> extends StackPane {
    /**
     * Holds the chart in the center and the check-box legend at the bottom, and is itself the
     * first child of stackPane.
     */
    private BorderPane main = new BorderPane();

    private LineChart< U, V> chart;
    private FlowPane legend = new FlowPane();
    /**
     * One default DecimalFormat formats both the x value and every y value in the popup.
     */
    private NumberFormat nf = new DecimalFormat();

    /**
     * The same label starts the first row of each popup rebuild; a Node has only one parent, so
     * adding it to a new HBox takes it out of the old row.
     */
    private final Label xLab = new Label("x");
    /**
     * These maps are filled together by addSeries and emptied together by removeSeries and clear.
     * Because titleToBox is keyed by name, a duplicate name overwrites the earlier entry, so
     * isChecked reports the later box.
     */
    private HashMap<CheckBox, Series< U, V>> boxToSeries = new HashMap<>();
    private HashMap<String, CheckBox> titleToBox = new HashMap<>();
    private HashMap<Series< U, V>, CheckBox> seriesToBox = new HashMap<>();
    private HashMap<Series< U, V>, Color> seriesToColor = new HashMap<>();
    private HashMap<Series< U, V>, String> seriesToName = new HashMap<>();
    /**
     * Insertion order here, not map order, fixes the order of popup rows, and both configure and
     * showChartDescription walk this list.
     */
    private Vector<Series< U, V>> seriesList = new Vector<>();
    /**
     * Demo app that plots three quadratic curves over x from 0 to 359.
     */
    public static class Test extends Application {
        @Override
        public void start(Stage stage) {
            NumberAxis xAxis = new NumberAxis(0, 360, 200);
            NumberAxis yAxis = new NumberAxis();
            SLineChart< Number, Number> chart = new SLineChart<>(xAxis, yAxis, "Time", true);

            chart.setTitle("Foobar");

            Series< Number, Number> foo = new Series(), bar = new Series(), baz = new Series();
            chart.addSeries(foo, "Foo", Color.GREEN);
            chart.addSeries(bar, "Bar", Color.BLUE);
            chart.addSeries(baz, "Baz", Color.RED);

            for (int i = 0; i < 360; i++) {
                foo.getData().add(new Data(i, (double) (i * i))); 
                // Integer division happens before the cast, so for i = 3 this stores 4.0 rather
                // than 4.5.
                bar.getData().add(new Data(i, (double) (i * i / 2)));
                baz.getData().add(new Data(i, (double) (i * i / 3)));
            }
            stage.setTitle("Test");
            stage.setScene(new Scene(chart, 800, 600));
            stage.show();
        }

        public static void main(String[] args) {
            launch(args);
        }
    }
    /**
     * Detail popup for the charts.
     */
    class DetailsPopup extends VBox {
        /**
         * Index 0 shows x, then one label for each selected series in seriesList order.
         */
        Label[] valLabs;

        private DetailsPopup() {
            this.setStyle("-fx-border-width: 1px; -fx-padding: 5 5 5 5px; -fx-border-color: gray; -fx-background-color: whitesmoke;");
            this.setVisible(false);
        }

        /**
         * With no registered series it returns before clearing, so the existing rows and valLabs
         * stay as they were.
         */
        private void configure() {
            ArrayList<Label> tmp = new ArrayList<>();

            if (boxToSeries.size() == 0) {
                return;
            }

            this.getChildren().clear();
            Label name = new Label(); // for key x
            tmp.add(name);
            HBox row = new HBox(10, xLab, name);
            this.getChildren().add(row);

            for (Series series : seriesList) {
                if (seriesToBox.get(series).isSelected()) {
                    Label key = new Label(seriesToName.get(series));
                    Label val = new Label();

                    tmp.add(val);
                    key.setTextFill(seriesToColor.get(series));
                    row = new HBox(10, key, val);
                    this.getChildren().add(row);
                }
            }

            valLabs = tmp.toArray(new Label[0]);
        }

        /**
         * Converts the mouse x through the x-axis into a data value; it does nothing until
         * configure has built labels or when that value is not a Number.
         */
        public void showChartDescription(MouseEvent me) {
            Object xDat = chart.getXAxis().getValueForDisplay(me.getX());
            
            if(valLabs == null || xDat == null || !(xDat instanceof Number) || valLabs.length == 0) return;
            
            valLabs[0].setText(String.format("[%s]", nf.format(xDat)));
            
            V yDat;
            int i = 1;
            // The index i stays aligned with valLabs only because this loop applies the same
            // selected test over the same list as configure, which runs on every check-box action.
            for(Series< U, V> series : seriesList) {
                if(seriesToBox.get(series).isSelected()) {
                    yDat = getYValueForX(series, ((Number) xDat).doubleValue());
                    if(yDat == null) {
                        valLabs[i++].setText("[]");
                    }else {
                        // The y value is cast to Number, so V must be a numeric type for the popup
                        // to work.
                        valLabs[i++].setText(String.format("[%s]", nf.format(((Number)yDat).doubleValue())));
                    }
                }
            }
        }
        
        /**
         * Finds the y of the point nearest x, assuming the data is sorted by ascending x as binary
         * search requires. The x array is rebuilt from the data on every call.
         */
        public V getYValueForX(XYChart.Series<U, V> series, Double x){
            List<Data<U, V>> list = series.getData();
            
            if(list.size() == 0) return null;
            
            Double[] xs = list.stream().map(dt -> ((Number)dt.getXValue()).doubleValue()).toArray(size -> new Double[size]);
            int match = Arrays.binarySearch(xs, x);
            
            if(match >= 0) return list.get(match).getYValue();
            
            // For xs = [0, 1, 2] and x = 1.4, the search returns -3, giving insPos 2. The
            // distances are 0.6 to the right and 0.4 to the left, so index 1 is picked, and for x
            // = 1.6 index 2 is picked.
            int insPos = -(match+1);
            
            // Values before the first or past the last x have no neighbour on one side, so the
            // popup shows an empty value.
            if(insPos == 0 || insPos >= xs.length) return null;
            // On a tie the strict less-than falls back to the lower index.
            return list.get(xs[insPos] - x < x - xs[insPos - 1] ? insPos : insPos-1).getYValue();
        }
    }
    
    private DetailsPopup detailsPopup;

    /**
     * Fixed at construction; when false the table, tablePane, togglePane, tableTitle and radio
     * buttons stay null, and every use of them checks this flag first.
     */
    private boolean tableable;
    private RadioButton graphBut, tableBut;
    private ToggleGroup toggle;
    private MyTable table;
    
    private StackPane stackPane = new StackPane(), tablePane;
    private BorderPane togglePane;
    private Label tableTitle;
    
    /**
     * Kept so clear can add the x column back as the first table column.
     */
    private String xTitle;
    /***
     * Create the chart; if tableable, a table view can be toggled in with radio buttons.
     */
    @SuppressWarnings("unchecked")
    public SLineChart(Axis< U> x, Axis< V> y, String xTitle, boolean tableable) {
        this.tableable = tableable;
        this.xTitle = xTitle;
        
        stackPane.getChildren().add(main);
        
        chart = new LineChart<>(x, y);
        // Symbols and animation are off, and the built-in legend is hidden because the check boxes
        // take its place.
        chart.setCreateSymbols(false);
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        main.setCenter(chart);
        
        legend.setAlignment(Pos.CENTER);
        legend.setHgap(20);
        legend.setVgap(10);
        legend.setStyle("-fx-padding: 0 10 20 10");
        main.setBottom(legend);
        
        if(tableable) {
            togglePane = new BorderPane();
            tablePane = new StackPane();
            table = new MyTable();
            table.setStyle("-fx-font-size: 11;");
            // The x column comes first; addSeries adds one column per series after it.
            table.addColumn(xTitle);
            tableTitle = new Label();
            tableTitle.setPadding(new Insets(0, 0, 5, 0));
            VBox vbox = new VBox();
            vbox.setAlignment(Pos.CENTER);
            vbox.getChildren().addAll(tableTitle, table);
            tablePane.getChildren().add(vbox);
            
            graphBut = new RadioButton("Graph");
            tableBut = new RadioButton("Table");
            graphBut.setStyle("-fx-font-size: 10;");
            tableBut.setStyle("-fx-font-size: 10;");

            graphBut.setOnAction(e -> toggleView(e));
            tableBut.setOnAction(e -> toggleView(e));
            // Graph starts selected to match the initial center of togglePane.
            graphBut.setSelected(true);
            
            toggle = new ToggleGroup();
            graphBut.setToggleGroup(toggle);
            tableBut.setToggleGroup(toggle);
            
            ButtonBar bar = new ButtonBar();
            bar.setPadding(new Insets(5, 0, 5, 0));
            bar.getButtons().addAll(graphBut, tableBut);
            
            togglePane.setCenter(stackPane);
            togglePane.setBottom(bar);
            
            this.getChildren().add(togglePane);
        }else{
            this.getChildren().add(stackPane);
        }

        detailsPopup = new DetailsPopup();
        Pane pane = new AnchorPane();
        
        stackPane.getChildren().add(pane);
        pane.getChildren().add(detailsPopup);

        pane.prefHeightProperty().bind(heightProperty());
        pane.prefWidthProperty().bind(widthProperty());
        pane.setMouseTransparent(true);

        // The hover handlers are set on the plot background node below, so the popup follows only
        // the plotting region.
        setOnMouseMoved(null);
        this.setMouseTransparent(false);
        
        // A thin vertical guide line that is hidden until the mouse enters the plot.
        Line v =  new Line();
        v.setFill(Color.GRAY);
        v.setStrokeWidth(0.3);
        v.setVisible(false);
        
        Node chartMouseEventNode = chart.lookup(".chart-plot-background");
        chartMouseEventNode.setCursor(Cursor.CROSSHAIR);
        
        chartMouseEventNode.setOnMouseEntered(event -> {
            // Calls the move handler first so the line and popup are placed before they become
            // visible.
            chartMouseEventNode.getOnMouseMoved().handle(event);
            detailsPopup.setVisible(true);
            v.setVisible(true);
            v.toFront();
            // The line is added to the overlay on entry and removed on exit, so it is present only
            // while hovering.
            pane.getChildren().addAll(v);
        });
        
        chartMouseEventNode.setOnMouseExited(event -> {
            detailsPopup.setVisible(false);
            v.setVisible(false);
            pane.getChildren().removeAll(v);
        });
        
        chartMouseEventNode.setOnMouseMoved(event -> {
            // Event coordinates are local to the plot background; adding its layout offset places
            // the line and popup relative to that node's position.
            double mX = event.getX() + chartMouseEventNode.getLayoutX();
            double mY = event.getY() + chartMouseEventNode.getLayoutY();
            
            v.setStartX(mX + 5.0);
            v.setEndX(mX + 5.0);
            v.setStartY(10);
            // The line runs from y = 10 to 60 pixels above the bottom of the overlay.
            v.setEndY(pane.getHeight() - 60);
            detailsPopup.showChartDescription(event);
            
            // The popup goes below the cursor if it fits, else above; for an overlay height of
            // 400, popup height 100 and mY 320, 430 is not under 400, so the top is 210.
            if (mY + detailsPopup.getHeight() + 10 < pane.getHeight()) {
                AnchorPane.setTopAnchor(detailsPopup, mY + 10);
            } else {
                AnchorPane.setTopAnchor(detailsPopup, mY - 10 - detailsPopup.getHeight());
            }

            // The same flip is done horizontally, checked against the width of the whole control.
            if (mX + detailsPopup.getWidth() + 10 < getWidth()) {
                AnchorPane.setLeftAnchor(detailsPopup, mX + 10);
            } else {
                AnchorPane.setLeftAnchor(detailsPopup, mX - 10 - detailsPopup.getWidth());
            }
        });
    }
    
    /**
     * The maps are emptied on the calling thread while the node changes are queued on the FX
     * thread.
     */
    public void clear(){
        seriesList.clear();
        boxToSeries.clear();
        seriesToBox.clear();
        titleToBox.clear();
        seriesToColor.clear();
        seriesToName.clear();
        runOnFXThread(() -> {
            chart.getData().clear();
            legend.getChildren().clear();
            
            if(tableable) {
                table.clear();
                table.addColumn(xTitle); // X-axis
            }
        });
    }
    
    /**
     * Runs the task at once when already on the FX thread, otherwise queues it with
     * Platform.runLater.
     */
    private void runOnFXThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
            return;
        }
        Platform.runLater(runnable);
    }
    
    /**
     * Add a series or a equivalent series on xy axes. The new series will also appear in legend region.
     * If the chart is tableable, a new column will be added to the table, which is empty at beginning.
     * @param series
     * @param name
     * @param color 
     */
    public void addSeries(Series< U, V> series, String name, Color color) {
        seriesList.add(series);
        chart.getData().add(series); // Add to the chart
        // getNode is read only after the series has joined the chart, because the chart creates
        // the line node when the series is added.
        series.getNode().setStyle(String.format("-fx-stroke: %s; -fx-stroke-width: 2px", toRGBCode(color)));

        CheckBox cbox = new CheckBox(name);

        boxToSeries.put(cbox,   series);
        seriesToBox.put(series, cbox);
        titleToBox.put(name,    cbox);

        String rgbStr = toRGBCode(color);

        seriesToColor.put(series, color);
        seriesToName.put(series, name);

        cbox.setStyle(String.format("-fx-text-fill: %s; -fx-font-weight: bold", rgbStr));
        cbox.setSelected(true);
        // Unchecking removes the series from the chart but keeps it in seriesList and the maps.
        // Re-adding it gives a new line node, so the stroke style has to be set again.
        cbox.setOnAction(e -> {
            if (cbox.isSelected()) {
                Series< U, V> shown = boxToSeries.get(cbox);
                chart.getData().add(shown);
                shown.getNode().setStyle(String.format("-fx-stroke: %s; -fx-stroke-width: 2px", toRGBCode(color)));
            } else {
                chart.getData().remove(boxToSeries.get(cbox));
            }
            detailsPopup.configure();
        });

        legend.getChildren().add(cbox);
        detailsPopup.configure();
        
        // The new column starts empty.
        if(tableable) table.addColumn(name);
    }

    public void removeSeries(Series<U, V> series) {
        chart.getData().remove(series);
        seriesList.remove(series);
        
        // The check box and name come from the removed map entries, so the legend box and the
        // table column can be removed too.
        CheckBox cbox = seriesToBox.remove(series);
        boxToSeries.remove(cbox);
        String name = seriesToName.remove(series);
        titleToBox.remove(name);
        seriesToColor.remove(series);
        
        legend.getChildren().remove(cbox);
        detailsPopup.configure();
        
        if(tableable) table.removeColumn(name);
    }

    /**
     * Each channel is scaled to 0 to 255 and truncated, and alpha is dropped; for example
     * Color.RED becomes #FF0000.
     */
    private String toRGBCode(Color color) {
        return String.format("#%02X%02X%02X",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

    public final void setTitle(String title) {
        chart.setTitle(title);
        // The table shows the same title as the chart.
        if(tableable) tableTitle.setText(title);
    }
    
    public final void setChartStyle(String chartStyle) {
        chart.setStyle(chartStyle);
    }

    public final void setCreateSymbols(boolean value) {
        chart.setCreateSymbols(value);
    }

    public final void setVerticalGridLinesVisible(boolean value) {
        chart.setVerticalGridLinesVisible(value);
    }

    public final void setHorizontalGridLinesVisible(boolean value) {
        chart.setHorizontalGridLinesVisible(value);
    }

    public final void setVerticalZeroLineVisible(boolean value) {
        chart.setVerticalZeroLineVisible(value);
    }

    public final void setHorizontalZeroLineVisible(boolean value) {
        chart.setHorizontalZeroLineVisible(value);
    }

    /**
     * Shows the chart's own legend as well as the check boxes.
     */
    public final void setLegendVisible(boolean value) {
        chart.setLegendVisible(value);
    }

    /**
     * Any source other than the graph button switches the center to the table.
     */
    private void toggleView(Event e) {
        if(e.getSource().equals(graphBut)) {
            togglePane.setCenter(stackPane);
        }else {
            togglePane.setCenter(tablePane);
        }
    }
    
    public MyTable getTable(){
        return table;
    }
    
    /**
     * An unknown name makes get return null, so the call throws NullPointerException.
     */
    public boolean isChecked(String name) {
        return titleToBox.get(name).isSelected();
    }
    
    public LineChart<U, V> getChart(){
        return chart;
    }
}
