/*
 * Shows the latest values of several named series as one bar each in a JavaFX bar chart, with a
 * switchable table that keeps one time-stamped row per update. The constructor stores the settings
 * and loads Hist.fxml with this object as controller. The loader injects paramBox, saveBut and
 * bucketSpin and calls initialize, which adds the x-range fields and the spinner factory. initFX
 * then builds the chart, table and view toggle, and setData must come after it because it uses the
 * series and table built there. saveSettings pushes the stored bucket size and x range to an
 * attached component by reflection.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.plugin.jfx.util.MyTable;
import MIRITO.comp.plugin.jfx.util.NumberField;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.PluginPanel;
import MIRITO.display.JNSFXPanelFX;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class HistogramPanel extends JNSFXPanelFX implements PluginPanel {

	public static final String defCSS = "barchart";
	
	/**
	 * Used when no colours are given; bars take colours in turn by index.
	 */
	public static final Color defColors[] = new Color[] {
			Color.RED, Color.BLUE, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.BLACK};
	
	/**
	 * Padding in pixels applied to all four sides by initFX.
	 */
	public static final int INSET = 5;
	
	@FXML
	private HBox paramBox;
	
	@FXML
	private Button saveBut;
	
	/**
	 * These fields are not declared in the FXML; initialize inserts them into paramBox.
	 */
	private NumberField loXField = new NumberField();
	private NumberField hiXField = new NumberField();
	
	@FXML
	private Spinner<Integer> bucketSpin;
	private SpinnerValueFactory<Integer> bucketSpinFactory;

	private BarChart<String, Number> barChart;
	private CategoryAxis xAxis;
	private NumberAxis yAxis;
	/**
	 * ylo and yhi fix the y axis only when yAuto is false and both are set and not both zero. xlo
	 * and xhi are only shown in the fields and sent by saveSettings.
	 */
	private Double ylo, yhi, xlo, xhi;
	/**
	 * Time passed to the most recent setData call; reset sets it back to 0.
	 */
	private Double lastplot = 0.0;
	private Integer bucketSize;

	private XYChart.Series<String, Number> series;

	// Data series titles
	private String[] titles;

	private int width;
	private int height;
	private Color colors[];
	private String[] legend;
	private String pid;
	/**
	 * Resolved relative to this class's package; initFX adds it to the controller's scene so the
	 * chart styling applies.
	 */
	private URL cssUrl = this.getClass().getResource("resources/" + defCSS + ".css");

	private Controller controller;
	private MyTable table;
	private RadioButton graphBut, tableBut;
	private ToggleGroup toggle;
	private Label tableTitle;
	private StackPane chartPane, tablePane;
	private BorderPane togglePane;
	
	/**
	 * Set through setComponent; receives settings by reflection in saveSettings.
	 */
	private Object comp;

	// Auto-range
	private Boolean yAuto;

	public HistogramPanel(StringExpression N, String pid, int width, 
			int height, String[] cols, Double ylo, Double yhi, Double xlo, Double xhi,
			Boolean yAuto, Integer bucketSize, 
			String[] titles, String title, String[] legend, 
			int x, int y, Controller controller) {
		super(N, title, x, y);

		this.width = width;
		this.height = height;
		this.titles = titles;
		this.pid = pid;
		this.ylo = ylo;
		this.yhi = yhi;
		this.xlo = xlo;
		this.xhi = xhi;
		this.bucketSize = bucketSize;
		this.colors = cols == null ? defColors : stringToColor(cols);
		this.legend = legend;
		this.yAuto = yAuto;
		this.controller = controller;
				
		// Keeps the JavaFX runtime alive after its last window closes, so the panel can be shown
		// again.
		Platform.setImplicitExit(false);
		
		FXMLLoader loader;
		// A load failure is only printed; the @FXML fields then stay null and initialize never
		// runs.
		try {
			loader = new FXMLLoader();
			loader.setLocation(HistogramPanel.class.getResource("Hist.fxml"));
			loader.setController(this);
			loader.load();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	@FXML
	private void initialize() {
		loXField.setMaxWidth(50);
		hiXField.setMaxWidth(50);
		paramBox.setMaxWidth(200);
		// Inserting at 3 shifts later children, so index 5 puts hiXField one FXML child after
		// loXField. The FXML box needs at least four children, or the second insert throws.
		paramBox.getChildren().add(3, loXField);
		paramBox.getChildren().add(5, hiXField);
		
		// Bucket counts are limited to 1..1000. A bucketSize outside that range set below is
		// clamped by the factory.
		bucketSpinFactory = 
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1);
		bucketSpin.setValueFactory(bucketSpinFactory);
		
		loXField.setValue(xlo);
		hiXField.setValue(xhi);
		bucketSpinFactory.setValue(bucketSize);
	}
	
	@Override
	public void initFX() {
		new JNSFXPanelFX.Synch(() -> {
			// Clearing first lets initFX run again from reconfigure without stacking a second
			// layout.
			this.getChildren().clear();
			
			this.setPrefWidth(width);
			this.setPrefHeight(height);
			this.setStyle(String.format(
					"-fx-padding: %d %d %d %d; -fx-background-color: white;", INSET, INSET, INSET, INSET));

			// Apply CSS to the complete scene
			if (controller != null) {
				Scene myScene = controller.getMyScene();
				myScene.getStylesheets().add(cssUrl.toExternalForm());
			}

			xAxis = new CategoryAxis();
			yAxis = new NumberAxis();

			// Autorange yAxis if requested or if y min/max are not both set
			if (yAuto || (ylo == null || yhi == null) || (ylo == 0.0 && yhi == 0.0)) {
				yAxis.setAutoRanging(true);
			} else {
				yAxis.setAutoRanging(false);
				yAxis.setLowerBound(ylo);
				yAxis.setUpperBound(yhi);
			}

			yAxis.setAnimated(false);
			xAxis.setAutoRanging(false);
			xAxis.setTickMarkVisible(true);
			
			togglePane = new BorderPane();
			
			tablePane = new StackPane();
			chartPane = new StackPane();
			
			barChart = new BarChart<String, Number>(xAxis, yAxis);
			barChart.setId("PL" + pid);
			// With a single series, only the category gap separates the bars.
			barChart.setCategoryGap(3);
			barChart.setBarGap(0);
			series = new XYChart.Series<String, Number>();

			// add series to chart
			barChart.getData().add(series);
			barChart.setAnimated(false);
			// Only whether legend is null is used here; its entries are not read.
			if (legend == null) {
				barChart.setLegendVisible(false);
			}
			
			table = new MyTable();
			table.setStyle("-fx-font-size: 11;");
			table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			
			tableTitle = new Label();
			tableTitle.setPadding(new Insets(0, 0, 5, 0));
			// Table columns are "Time" followed by one column per series title, matching the row
			// order built in setData.
			ArrayList<String> totalColNames = new ArrayList<String>();
			totalColNames.add("Time");
			totalColNames.addAll(Arrays.asList(titles));
			table.initTable(totalColNames, 10);
			
			chartPane.getChildren().add(barChart);
			tableTitle.setPadding(new Insets(0, 0, 5, 0));
			
			VBox vbox = new VBox();
			vbox.setAlignment(Pos.CENTER);
			vbox.getChildren().addAll(tableTitle, table);
			tablePane.getChildren().add(vbox);
			
			graphBut = new RadioButton("Graph");
			tableBut = new RadioButton("Table");
			graphBut.setStyle("-fx-font-size: 10;");
			tableBut.setStyle("-fx-font-size: 10;");
			// Both buttons share one handler, which tells them apart by event source.
			graphBut.setOnAction(e -> toggleView(e));
			tableBut.setOnAction(e -> toggleView(e));
			graphBut.setSelected(true);
			toggle = new ToggleGroup();
			graphBut.setToggleGroup(toggle);
			tableBut.setToggleGroup(toggle);

			ButtonBar toggleBar = new ButtonBar();
			toggleBar.setPadding(new Insets(5, 0, 5, 0));
			toggleBar.getButtons().addAll(graphBut, tableBut);		
			
			// The chart is shown first, matching graphBut being selected.
			togglePane.setCenter(chartPane);
			VBox supVBox = new VBox();
			// The FXML parameter box is moved into this layout, under the chart or table.
			supVBox.getChildren().addAll(paramBox, toggleBar);

			togglePane.setBottom(supVBox);					
			this.getChildren().add(togglePane);

			if (caption.length() > 0) {
				// The chart is already attached at this point, so the lookup can find its title
				// node.
				Node n = this.lookup(".chart-title");
				n.setStyle("-fx-font-size: 10pt; -fx-font-family: Arial;");
				barChart.setTitle(caption);
				tableTitle.setText(caption);
			}
		}).schedule();
	}

	/**
	 * Runs inside a Synch block from reset, so clearing happens in the scheduled UI update.
	 */
	private void init() {
		series.getData().clear();
		table.clear();
	}

	/*
	 * Internal plot reset
	 */
	public void reset() {
		// The time resets at once, while the chart and table are cleared later in the scheduled
		// block.
		lastplot = 0.0;
		new JNSFXPanelFX.Synch(() -> init()).schedule();
	}

	public double getLastPlot() {
		return lastplot;
	}
	
	/**
	 * The table exists only after initFX has run.
	 */
	public MyTable.TableRowBuilder newRow() {
		return table.createTableRow();
	}

	/**
	 * The row and the chart points are built on the calling thread, and the display change is
	 * deferred. Each call replaces every bar with the new values and adds one table row. For
	 * example, titles {"a","b"}, values {3,5} and t=2.0 give bars a=3 and b=5 and the row [2.0,
	 * 3.0, 5.0]. values may not be longer than titles.
	 */
	public void setData(Double t, Number[] values) {
		lastplot = t;

		// Build the table row and the chart data points
		MyTable.TableRowBuilder row = newRow();
		row.add(t);
		List<XYChart.Data<String, Number>> dataSeries = new ArrayList<XYChart.Data<String, Number>>();
		for (int i = 0; i < values.length; i++) {
			dataSeries.add(new XYChart.Data<String, Number>(titles[i], values[i]));
			row.add(values[i].doubleValue());
		}
		
		Clock.scheduleFX(() -> {
			// Write data to table
			table.addToData(row.build());

			series.getData().clear();
			series.getData().addAll(dataSeries);

			// Color each bar
			for (int i = 0; i < values.length; i++) {
				// Colours repeat by bar index: with the six defaults, bar index 6 is red again.
				// Each channel is scaled from 0–1 to 0–255 and truncated, so 0.5 gives 127.
				Color col = colors[i % colors.length];
				String rgb = String.format("%d, %d, %d", (int) (col.getRed() * 255), (int) (col.getGreen() * 255),
						(int) (col.getBlue() * 255));
				// A bar's node exists only after the chart has laid it out; bars without a node
				// are skipped for styling and tooltips.
				Node n = dataSeries.get(i).getNode();
				if (n != null) {
					n.setStyle(String.format("-fx-bar-fill: rgba(%s, 1.0);", rgb));
					Tooltip myTooltip = new Tooltip();
					// %f prints six decimals, so 5 shows as "5.000000".
					myTooltip.setText(String.format("%f", dataSeries.get(i).getYValue().doubleValue()));
					Tooltip.install(n, myTooltip);
				}
			}
		});
	}

	/**
	 * Sends the bucketSize, xlo and xhi fields as last set by the constructor or reconfigure, not
	 * what the spinner and fields show. All three lookups happen before any call, so one missing
	 * setter means none is invoked.
	 */
	public void saveSettings() {
		if (this.comp == null) {
			return;
		}
		
		try {
			Method setHistBucketSizeMethod = comp.getClass().getMethod("setBucketSize", Integer.class);
			Method setXLoMethod = comp.getClass().getMethod("setXLo", Double.class);
			Method setXHiMethod = comp.getClass().getMethod("setXHi", Double.class);
			setHistBucketSizeMethod.invoke(comp, bucketSize);
			setXLoMethod.invoke(comp, xlo);
			setXHiMethod.invoke(comp, xhi);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	public WritableImage snapshot() {
		// Passing null makes JavaFX allocate an image sized to the panel.
		return this.snapshot(new SnapshotParameters(), null);
	}
	
	private void toggleView(Event e) {
		// Any source other than graphBut shows the table view.
		if (e.getSource().equals(graphBut)) {
			togglePane.setCenter(chartPane);
		} else {
			togglePane.setCenter(tablePane);
		}
	}

	public NumberField getLoXField() {
		return loXField;
	}

	public NumberField getHiXField() {
		return hiXField;
	}

	public Spinner<Integer> getBucketSpin() {
		return bucketSpin;
	}

	public Button getSaveBut() {
		return saveBut;
	}
	
	public void setParamBoxDisable(boolean b) {
		// Disabling the box also disables the x-range fields and spinner inside it.
		paramBox.disableProperty().set(b);
	}

	@Override
	public void setComponent(Object comp) {
		this.comp = comp;	
	}
	
	/**
	 * The bucket size becomes the number of titles, e.g. three titles give 3. initFX rebuilds the
	 * chart and table, but the x fields and spinner keep their old values because only initialize
	 * sets them.
	 */
	public void reconfigure(Double xlo, Double xhi, String[] titles) {
		this.titles = titles;
		this.bucketSize = this.titles.length;
		this.xlo = xlo;
		this.xhi = xhi;
		new JNSFXPanelFX.Synch(() -> initFX()).schedule();
	}
}
