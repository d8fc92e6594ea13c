package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.plugin.jfx.util.MyTable;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNSFXPanelFX;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Bar chart in JavaFX
 * Handles resizing of the domain (x-axis) for data arrays of different lengths.
 */
public class BarchartPanel1 extends JNSFXPanelFX {
	static public final String defCSS = "barchart";
	static public final Color[] defColors = { Color.RED, Color.BLUE, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.BLACK };
	static public final int INSET = 5;

	private BarChart<String,Number> barChart;
	private CategoryAxis xAxis; 
	private NumberAxis yAxis;
	private Double ylo,yhi;
	private Double lastplot = 0.0;
	private XYChart.Series<String,Number> series;
	private String[] xaxis;		// Varies with current data array length
	/**
	 * xaxis0 is never replaced, so truncating and then extending always starts from the original
	 * labels.
	 */
	private String[] xaxis0;	// Full domain
	private int width, height;
	private int arrayDim;		// Dimension of current array of values
	private Color[] colors;
	private String[] legend;
	private String pid;
	private URL cssUrl = this.getClass().getResource("resources/barchart.css");
	private Controller controller;
	private MyTable table;

	private RadioButton graphBut, tableBut;
	private ToggleGroup toggle;
	private Label tableTitle;
	private StackPane chartPane, tablePane;
	private BorderPane togglePane;
	private String stub;

	public BarchartPanel1 (StringExpression expr, String id, int w, int h, String[] colors, 
			Double ylo, Double yhi,
			String[] xaxis, String title, String[] legend, int x, int y, Controller control) {
		super(expr,title,x,y);
		this.width = w;
		this.height = h;
		this.xaxis = xaxis;
		this.xaxis0 = xaxis;
		// stub is the last full-domain label, the base for labels added when an array is longer
		// than the domain.
		this.stub = xaxis.length > 0 ? xaxis[xaxis.length-1] : "";
		this.pid = id;
		this.ylo = ylo;
		this.yhi = yhi;
		this.colors = colors == null ? defColors : stringToColor(colors);
		this.legend = legend;
		this.controller = control;
		// Keeps the JavaFX runtime alive after its last window closes, so rebuilds and updates can
		// still be scheduled.
		Platform.setImplicitExit(false);
	}
	
	
	/**
	 * Builds the whole scene graph inside one Synch task. It runs once at start and again from
	 * initChart on each dimension change.
	 */
	public void initFX () {	
		// -----------------------------------------------------------
		// *** Must synchronize contruction of scene graph 
		// -----------------------------------------------------------
		
		(new Synch( () -> {
			// Basic formatting of main panel
			this.setPrefWidth(width);
			// Pref, min and max are set to the same values, which pins the panel to exactly w by
			// h.
			this.setPrefHeight(height);
			this.setMaxWidth(width);
			this.setMaxHeight(height);
			this.setMinWidth(width);
			this.setMinHeight(height);
			this.setStyle(String.format("-fx-padding: %d %d %d %d; -fx-background-color: white;",INSET,INSET,INSET,INSET)); 

			if (controller != null) {
				Scene myscene = controller.getMyScene();	//Main Scene
				myscene.getStylesheets().add(cssUrl.toExternalForm());
			}


			// Chart axes
			this.xAxis = new CategoryAxis();
			this.yAxis = new NumberAxis();
			// The y range is fixed only when both bounds are non-null and not both 0 (the bar chart
			// component's default), as in HistogramPanel. Otherwise the axis auto-ranges.
			if (ylo != null && yhi != null && !(ylo == 0.0 && yhi == 0.0)) {
				// Fixed ranging
				this.yAxis.setAutoRanging(false);
				this.yAxis.setLowerBound(ylo);
				this.yAxis.setUpperBound(yhi);
			}
			this.yAxis.setAnimated(false);
			this.xAxis.setAutoRanging(false);
			this.xAxis.setTickMarkVisible(true);

			// For togglePane displays
			this.togglePane = new BorderPane();
			this.tablePane = new StackPane();
			this.chartPane = new StackPane();

			// ---- Chart part ---- 

			// Initialize chart
			this.barChart = new BarChart<String,Number>(xAxis, yAxis);
			this.barChart.setId("PL"+pid);

			this.barChart.setCategoryGap(3);
			this.barChart.setBarGap(0.0);

			// Chart data for a new time period
			series = new XYChart.Series<>();
			this.barChart.getData().add(series);
			this.barChart.setAnimated(false);
			if (this.legend == null) barChart.setLegendVisible(false);	// Remove legend if not provided



			// ---- Table part ---- 
			
			table = new MyTable();	
			table.setStyle("-fx-font-size: 11;");
			table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);	// No need for horizontal scrollbar
			
			tableTitle = new Label();
			tableTitle.setPadding(new Insets(0,0,5,0));
			
			ArrayList<String> titles = new ArrayList<String>();
			titles.add("Time");
			titles.addAll(Arrays.asList(xaxis));
			// This records the starting length so reset(dim) and retitle(dim) can detect a change.
			arrayDim = xaxis.length;
			table.initTable(titles,10);


			chartPane.getChildren().add(barChart);
			
			tableTitle.setPadding(new Insets(0,0,5,0));
			VBox tableBox = new VBox();
			tableBox.setAlignment(Pos.CENTER);
			tableBox.getChildren().addAll(tableTitle,table);
			tablePane.getChildren().add(tableBox);



			// ---- Options
			graphBut = new RadioButton("Graph");
			tableBut = new RadioButton("Table");
			
			graphBut.setStyle("-fx-font-size: 10;");
			tableBut.setStyle("-fx-font-size: 10;");
			
			graphBut.setOnAction((e) -> toggleView(e));
			tableBut.setOnAction((e) -> toggleView(e));

			graphBut.setSelected(true);
			toggle = new ToggleGroup();
			graphBut.setToggleGroup(toggle);
			tableBut.setToggleGroup(toggle);
			
			ButtonBar optBar = new ButtonBar();
			optBar.setPadding(new Insets(5,0,5,0));
			optBar.getButtons().addAll(graphBut,tableBut);
			
			togglePane.setCenter(chartPane);
			togglePane.setBottom(optBar);
			
			// Add all to main 
			this.getChildren().add(togglePane);


			// Chart title
			if (caption.length() > 0) {
				// lookup searches only this panel's subtree, so the chart title is found only
				// after togglePane has been added above.
				Node chartText = this.lookup(".chart-title");
				chartText.setStyle("-fx-font-size: 10pt; -fx-font-family: Arial;");
				barChart.setTitle(caption);
				tableTitle.setText(caption);	// Set table title the same as caption
			}

		})).schedule();
	}

	// Clear chart and table data
	private void init() {
		series.getData().clear();
		table.clear();
	}

	public void reset() {
		lastplot = 0.0;
		(new Synch(this::init)).schedule();
	}

	/**
	 * If the length is unchanged, only the data is cleared. A new length rebuilds the axis, table
	 * and chart, which also clears the data.
	 */
	public void reset(int dim) {
		if (arrayDim == dim) {
			reset();
		} else {
			retitle(dim);
		}
	}
	
	/**
	 * This does nothing when dim equals the current length. For example, with xaxis0 = {a, b, c},
	 * dim 2 gives {a, b} and dim 5 gives {a, b, c, c-1, c-2}.
	 */
	public void retitle(int dim) {
		if (arrayDim == dim) return;
		arrayDim = dim;
		
		// x-axis title
		ArrayList xa = new ArrayList<String>();
		if (dim < xaxis0.length) {
			// Truncate x axis
			xa.addAll(Arrays.asList(xaxis0).subList(0, dim));
		} else {
			// Extend x axis
			xa.addAll(Arrays.asList(xaxis0));
			for (int iii = 0; iii < dim-xaxis0.length; iii++) {
				xa.add(stub+"-"+(iii+1));
			}
		}
		// xaxis is swapped on the calling thread right away, so a setData after this labels bars
		// with the new domain even before the rebuild task runs.
		this.xaxis = (String[])xa.toArray(new String[0]);
		
		
		// Table title
		ArrayList titles = new ArrayList<String>();
		titles.add("Time");
		titles.addAll(xa);
		
		(new Synch( () -> {
			table.initTable(titles,10);
			initChart();
		})).schedule();
		
		this.arrayDim = dim;
	}
	
	// Rebuild the chart for a changed axis dimension
	private void initChart() {
		// Old children are removed first so initFX does not add a second togglePane. The current
		// rendered size is captured because initFX pins pref, min and max to width and height.
		this.getChildren().clear();
		width = (int)this.getWidth();
		height = (int)this.getHeight();
		// Reinitialize chart
		this.initFX();
		this.init();
	}
	
	


	public double getLastPlot() {
		return lastplot;
	}
	
	// New table row, built up one element at a time
	public MyTable.TableRowBuilder newRow() {
		return this.table.createTableRow();
	}
	
	
	/**
	 * Precondition: data.length must not exceed the current xaxis length. Call reset(dim) or
	 * retitle(dim) first when the array length changes. No element may be null.
	 */
	public void setData(Double t, Number[] data) {
		// Store last update time
		lastplot = t;
		
		// Store last row of data in table
		MyTable.TableRowBuilder row = newRow();
		row.add(t);
		
		
		// Build chart data before scheduling the FX update
		ArrayList <XYChart.Data<String,Number> > chartData = new ArrayList<XYChart.Data<String,Number> >();
		for (int iii = 0; iii < data.length; iii++) {
			chartData.add(new XYChart.Data<String,Number>(xaxis[iii],data[iii]));
			row.add(data[iii].doubleValue());
		}
		
		// Update bar chart points
		Clock.scheduleFX( () -> {
			series.getData().clear();

			series.getData().addAll(chartData);

			// Set colors in Data items
			for (int iii = 0; iii < chartData.size(); iii++) {
				Color color = colors[iii % colors.length];  // Cycle thru colors if number of data points > colors.length
				// For example, Color.RED gives "255, 0, 0", and the alpha stays at 1.0.
				String color0 = String.format("%d, %d, %d",	// Rescale to 0-255 for use in 'rgba'
						(int)(255.0 * color.getRed()),
						(int)(255.0 * color.getGreen()),
						(int)(255.0 * color.getBlue()));

				XYChart.Data<String,Number> item = chartData.get(iii);
				if (item.getNode() != null) {
					item.getNode().setStyle(String.format("-fx-bar-fill: rgba(%s, 1.0);",color0));
				}

				// Add tooltips for each bar
				Tooltip tp = new Tooltip();
				tp.setText(String.format("%f",item.getYValue().doubleValue()));
				Tooltip.install(item.getNode(),tp);
				
			}

			// Add row to table
			table.addToData(row.build());

		});
	}
	
	
	//====================================
	// Snapshot
	//====================================
	
	public WritableImage snapshot() {
		SnapshotParameters params = new SnapshotParameters();
		// Passing null makes the call allocate a new image sized to the panel.
		return snapshot(params,null);
	}
	
	//====================================
	// Event handlers
	//====================================
	
	private void toggleView(Event event) {
		// Any source other than graphBut shows the table.
		if (event.getSource().equals(graphBut)) {
			togglePane.setCenter(chartPane);
		} else {
			togglePane.setCenter(tablePane);
		}
	}
	
	
}
