/*
 * Displays numeric streams as a JavaFX line chart, optionally with one y-axis per stream, and
 * keeps a companion table of the same values. The constructor only records settings; initFX builds
 * the axes and chart, and a reset must then create the series before addToData, setStream or shift
 * can index seriesList. Chart and table updates are passed to the FX thread through
 * Clock.scheduleFX, and batches may be thinned with Douglas-Peucker simplification. In compare
 * mode a reset keeps earlier curves and appends fresh ones, and shiftCtr marks where the current
 * run's series begin.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.plugin.jfx.util.MultipleAxesLineChart;
import MIRITO.comp.plugin.jfx.util.MyTable;
import MIRITO.comp.plugin.jfx.util.MyTable.MyTableRow;
import MIRITO.comp.plugin.jfx.util.MyTable.TableRowBuilder;
import MIRITO.comp.plugin.jfx.util.SLineChart;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.EntryBuilder.Entry;
import MIRITO.display.JNSFXPanelFX;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;

public class LinechartPanel1 extends JNSFXPanelFX {

	/**
	 * Sentinel bound: if any entry of ylo or yhi equals this, fixedRange is false and every y-axis
	 * auto-ranges.
	 */
	public static final Double noFixedAxis = Double.MIN_VALUE;
	public static final String defCSS = "linechart";

	public static final String chartTemplate = 
			"LineChart.default-color%d.chart-line-symbol#%s { -fx-background-color: rgba(%d, %d, %d, 1.0), white; }";
	
	public static final Color[] defColors = {
		Color.RED, Color.BLUE, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.BLACK,
	};
	
	public static final String[] defStrokes = {
		"#ff0000", "#0000ff", "#00ff00", "#00ffff",
	};
	
	/**
	 * Padding in pixels applied to all four sides in initFX.
	 */
	public static final int INSET = 5;

	// data
	private SLineChart<Number, Number> lineChart;
	private NumberAxis xAxis;
	private NumberAxis yAxis;
	/**
	 * Entries below shiftCtr hold earlier compare-mode runs; the current run writes to index i +
	 * shiftCtr.
	 */
	private Series<Number, Number>[] seriesList;

	private int width;
	private int height;
	private int streams;
	private int shiftCtr = 0;
	/**
	 * Position read from earlier-run series when batch rows are filled; reset sets it to 1, init
	 * to 0, and each batch entry advances it.
	 */
	private int dctr = 0;
	private double xLo, xHi;
	/**
	 * Douglas-Peucker distance tolerance; 0 disables simplification. The constructor unboxes a
	 * Double into it, so null there throws.
	 */
	private double tolerance;
	private Color[] colors;
	/**
	 * Kept in seriesList order so removeStream can drop a color by index.
	 */
	private ArrayList<Color> colorsUsed = new ArrayList<Color>();
	private ArrayList<String> legendsUsed = new ArrayList<String>();
	private String[] legend;
	private Double[] ylo, yhi;
	private String pid;
	private boolean multi;
	private boolean compareMode;

	private URL cssUrl = this.getClass().getResource("resources/linechart.css");

	private Controller controller;

	private BorderPane mainPane = new BorderPane();

	private GeometryFactory gf = new GeometryFactory();

	private MultipleAxesLineChart multiChart;

	private MyTable table;

	private ArrayList<MyTableRow> tablerows = new ArrayList<>();

	public LinechartPanel1(StringExpression propName, String pid, int width,
			int height, int streams, String[] colorStr, double xLo, double xHi,
			Double[] yLo, Double[] yHi, Double simplifyTolerance,
			boolean rightAxis, boolean compareMode, String caption,
			String[] legend, boolean multi, int xpos,
			int ypos, Controller controller) {
		// Nothing is built here; axes, chart and series wait for initFX and reset.
		// setImplicitExit(false) keeps the FX runtime alive after its last window closes.
		super(propName, caption, xpos, ypos);
		this.width = width;
		this.height = height;
		this.streams = streams;
		this.xLo = xLo;
		this.xHi = xHi;
		this.ylo = yLo;
		this.yhi = yHi;
		this.tolerance = simplifyTolerance;
		this.pid = pid;
		// A null color list falls back to defColors.
		this.colors = colorStr == null ? defColors : stringToColor(colorStr);
		this.legend = legend;
		this.multi = multi;
		this.compareMode = compareMode;
		this.controller = controller;
		Platform.setImplicitExit(false);
	}

	@Override
	public void initFX() {

		new Synch(new Runnable() {
			@Override
			public void run() {
				setPrefWidth(width);
				setPrefHeight(height);
				setStyle(String.format("-fx-padding: %d %d %d %d; -fx-background-color: white;", INSET, INSET, INSET, INSET));

				if (controller != null) {
					Scene myScene = controller.getMyScene();
					// Without a scene the task returns before any axis or chart exists.
					if (myScene == null) return;
					myScene.getStylesheets().add(cssUrl.toExternalForm());
					myScene.getStylesheets().add(getClass().getResource("resources/malcstyle.css").toExternalForm());
				} 

				xAxis = new NumberAxis();
				yAxis = new NumberAxis();
				yAxis.setAnimated(false);
				yAxis.setAutoRanging(true);

				// The single y-axis uses only the first stream's bounds.
				if (fixedRange()) {
					yAxis.setAutoRanging(false);
					yAxis.setLowerBound(ylo[0]);
					yAxis.setUpperBound(yhi[0]);
				}

				xAxis.setAutoRanging(false);
				xAxis.setLowerBound(xLo);
				xAxis.setUpperBound(xHi);
				xAxis.setTickMarkVisible(true);
				// Ten tick intervals: xLo 0 and xHi 50 give a tick unit of 5.
				xAxis.setTickUnit((xHi - xLo) / 10.0);

				lineChart = new SLineChart<Number, Number>(xAxis, yAxis, "Time", true);
				lineChart.setId("PL" + pid);		
				table = lineChart.getTable();
				if (!multi && legend == null)
					lineChart.setLegendVisible(false);

				if (caption.length() > 0) {
					// setting caption
					Node titleNode = lineChart.getChart().getChildrenUnmodifiable().get(0);
					if (titleNode != null) {
						titleNode.setStyle("-fx-font-size: 10pt; -fx-font-family: Arial;");
					}
					lineChart.setTitle(caption);
				}

				// In multi mode the chart is wrapped in mainPane, with the legend placed at the
				// bottom by init.
				if (multi) {
					multiChart = new MultipleAxesLineChart();
					mainPane.setCenter(multiChart);
					getChildren().add(mainPane);
				} else {
					getChildren().add(lineChart);
				}
			}
		}).schedule();
	}
	
	private void init(double xMin, double xMax) {
		// Only this call depends on multi; every following line always runs, clearing chart, table
		// rows, counters and series.
		if (multi) multiChart.clear();
			lineChart.clear();
			tablerows.clear();
			xAxis.setLowerBound(xMin);
			xAxis.setUpperBound(xMax);
			xAxis.setTickUnit((xMax - xMin) / 10.0);
			colorsUsed.clear();
			legendsUsed.clear();
			shiftCtr = 0;
			dctr = 0;
			seriesList = new Series[streams];
			for (int i = 0; i < streams; i++) {
				Series<Number, Number> series = new Series<Number, Number>();;
				seriesList[i] = series;
				if (legend != null) {
					series.setName(legend[i]);
					legendsUsed.add(legend[i]);
				}
				// Colors cycle: with six colors, stream index 6 gets the first color again.
				Color color = colors[i % colors.length];
				this.colorsUsed.add(color);
				if (multi) {
					boolean fixedRange = fixedRange();
					// Stream 0 goes into lineChart, which becomes multiChart's base chart; later
					// streams go to multiChart with their own ylo[i]/yhi[i] when the range is
					// fixed.
					if (i == 0) {
						if (legend != null) yAxis.setLabel(legend[i]);
						lineChart.addSeries(series, legend == null ? "" : legend[i], color);
						multiChart.init(lineChart.getChart(), color, 2.0, fixedRange ? ylo[i] : null, fixedRange ? yhi[i] : null);
					} else multiChart.addSeries(series, color, fixedRange ? ylo[i] : null, fixedRange ? yhi[i] : null);
				} else {
					lineChart.addSeries(series, legend != null ? legend[i] : "", color);
				}
			}
			if (multi) mainPane.setBottom(multiChart.getLegend());
	}

	/**
	 * Always rebuilds from scratch with the new stream count; a non-null legend needs at least
	 * streams names.
	 */
	public void reset(double xMin, double xMax, int streams, String[] legend) {
		dctr = 1;
		this.streams = streams;
		this.legend = legend;
		new Synch(() -> init(xMin, xMax)).schedule();
	}

	public void reset(double xMin, double xMax) {
		dctr = 1; // first data element;
		// In compare mode, once the last series has over two points, earlier curves are kept and
		// new series appended instead of clearing; on the first run seriesList is null and init
		// runs.
		if (compareMode && seriesList != null) {
			if (seriesList[seriesList.length - 1].getData().size() > 2) {
				// if no entries at all then need to reset. not shift.
				shift();
				table.reset();
				return;
			}
		}
		new Synch(() -> init(xMin, xMax)).schedule();
	}

	/**
	 * Appends one series outside the reset cycle, rebuilding seriesList one element longer with
	 * the new series last.
	 */
	public int addStream(Color color, String name) {
		Vector<Series<Number, Number>> vec = new Vector<Series<Number, Number>>();
		Series<Number, Number> series = new Series<Number, Number>();
		
		new Synch(() -> {
			String s2 = "";
			// A name is applied, and legendsUsed grows, only when the panel has a legend.
			if (legend != null) {
				s2 = name == null ? "" : name;
				series.setName(s2);
				legendsUsed.add(s2);
			}
			if (multi) {
				// A stream added in multi mode takes the first stream's bounds.
				multiChart.addSeries(series, color, fixedRange() ? ylo[0] : null, fixedRange() ? yhi[0] : null);
			} else lineChart.addSeries(series, s2, color);
			colorsUsed.add(color);
			vec.addAll(Arrays.asList(seriesList));
			vec.add(series);
			seriesList = vec.toArray(new Series[0]);
			if (multi) mainPane.setBottom(multiChart.getLegend());
		}).schedule();
		// vec is filled only inside the scheduled task, so the index comes from that task's
		// contents; Vector.indexOf gives -1 when the series is absent.
		return vec.indexOf(series); // series is in the vector; so this returns the index.
	}

	public void removeStream(int index) {
		// Indices at or past the current length are ignored.
		if (index >= seriesList.length) return; // if it hasn't been added yet
		new Synch(() -> {
			Series<Number, Number> series = seriesList[index];
			if (multi) multiChart.removeSeries(series);
			else lineChart.removeSeries(series);
			Vector<Series<Number, Number>> vec = new Vector<Series<Number, Number>>();
			// colorsUsed drops by index and legendsUsed is left as is; later series move down one
			// index in seriesList.
			colorsUsed.remove(index);
			vec.addAll(Arrays.asList(seriesList));
			vec.remove(series);
			seriesList = vec.toArray(new Series[0]);
			if (multi) mainPane.setBottom(multiChart.getLegend());
		}).schedule(); // synchronize series array.
	}

	// expects to invoke shift when streams entries have been made.
	public void shift() {
		// shiftCtr grows by streams once per shift, and the legend suffix is shiftCtr /
		// streams. With streams = 2 and shiftCtr starting at 0, both copies are named "-1",
		// and shiftCtr ends at 2.
		shiftCtr += streams;
		for (int i = 0; i < streams; i++)  {
			// Each new series takes a color from the current seriesList length, cycling through
			// colors.
			addStream(colors [seriesList.length % colors.length], legend == null ? null : legend[i] + String.format("-%d", shiftCtr / streams)); 
		}
	}

	/**
	 * True only when both bound arrays exist and none of their entries is null or noFixedAxis; for
	 * example ylo {0.0, noFixedAxis} gives false.
	 */
	private boolean fixedRange() {
		return ylo != null && yhi != null &&
				!Arrays.asList(ylo).contains(null) && !Arrays.asList(yhi).contains(null) &&
				!Arrays.asList(ylo).contains(noFixedAxis) && !Arrays.asList(yhi).contains(noFixedAxis);
	}

	public void addToData(int index, Number x, Number y) {
		// index is an absolute seriesList position, not offset by shiftCtr.
		Clock.scheduleFX(() -> seriesList[index].getData().add(new Data<Number, Number>(x, y)));
	}

	/**
	 * Starts a table row whose first cell is x; callers append y cells and build it.
	 */
	public TableRowBuilder newRow(double x) {
		TableRowBuilder row = table.createTableRow();
		row.add(x);
		return row;
	}

	public void addToData(ArrayList<Entry<Double>> elist) {
		if (elist.size() == 0) return;
		// One list per series, but only slots from shiftCtr onward are filled.
		List<Data<Number, Number>>[] data = new List[seriesList.length]; // there are this many series
		for (int i = 0; i < data.length; i++) {
			 data[i] = new ArrayList<>();
		}
		// Curve count is taken from the first entry; later entries are assumed to have the same
		// count.
		int size = elist.get(0).size(); // number of curves within entry. (k vs. d, e.g.;) 
		for (Entry<Double> entry : elist) {
			TableRowBuilder row = newRow(entry.getX());
			for (int i = 0; i < shiftCtr; i++) { // fill shifted values
				// Each row shows earlier-run values at position dctr beside the new ones, so every
				// earlier series needs more than dctr points.
				row.add(seriesList[i].getData().get(dctr).getYValue().doubleValue());
			}
			dctr++;
			
			for (int i = 0; i < entry.size(); i++) {
				// A null value is left out of both the table row and the chart.
				if (entry.entry[i] == null) continue;
				row.add(entry.entry[i].doubleValue());
				if (compareMode || tolerance == 0) data[i + shiftCtr].add(new Data<Number, Number>(entry.getX(), entry.entry[i]));
			}
			tablerows.add(row.build());			
		}

		// Douglas-Peucker keeps each curve's end points and drops points within tolerance of the
		// line: (0,0),(1,0.01),(2,0) with tolerance 0.1 becomes (0,0),(2,0).
		if (!compareMode && tolerance != 0) {
			@SuppressWarnings("unchecked")
			ArrayList<Coordinate>[] coordarrays = new ArrayList[size];
			for (int i = 0; i < size; i++) coordarrays[i] = new ArrayList<>();
			for (Entry<Double> entry : elist) {
				for (int i = 0; i < size; i++) {
					if (entry.entry[i] == null) continue;
					coordarrays[i].add(new Coordinate(entry.getX().doubleValue(), entry.entry[i].doubleValue()));
				}
			}
			try {
			for (int i = 0; i < size; i++) {
				// A one-point curve is skipped because JTS rejects a LineString of one point, so
				// that point is not plotted.
				if (coordarrays[i].size() == 1) continue; // only a single point in this array
				LineString ls = new LineString(new CoordinateArraySequence(coordarrays[i].toArray(new Coordinate[0])), gf);
				Geometry simp = DouglasPeuckerSimplifier.simplify(ls, tolerance);
				Coordinate[] coordinates = simp.getCoordinates();
				for (Coordinate c : coordinates) {
					data[i + shiftCtr].add(new Data<Number, Number>(c.x, c.y));
				}
			}
			} catch (Exception e) {
				// Curves simplified before a failure keep their points; later curves get none.
				e.printStackTrace();
			}
		} // else the data already added.

		// Copied because tablerows is cleared right after scheduling, before the FX task runs.
		ArrayList<MyTableRow> tableRowsToAdd = new ArrayList<>(tablerows);
		Clock.scheduleFX(() -> {
			for (int i = 0; i < size; i++) {
				seriesList[i + shiftCtr].getData().addAll(data[i + shiftCtr].toArray(new Data[0])); // i corresponds to k vs. J or d vs. J. etc;
			}
			table.addToData(tableRowsToAdd);
		});
		
		tablerows.clear();
	}
	
	public void addToData(Entry<Double> entry) {
		TableRowBuilder row = newRow(entry.getX());
		// The whole row, including earlier-run values, is built on the FX thread.
		Clock.scheduleFX(() -> {
			if (seriesList == null) return;
			for (int i = 0; i < shiftCtr; i++) {
				// Earlier values are read at the current series' size, which is where the new
				// point will land: with 3 points present, point 3 of each earlier series is used.
				row.add(seriesList[i].getData().get(seriesList[shiftCtr].getData().size()).getYValue().doubleValue()); // add old values
			}
			for (int i = 0; i < entry.size(); i++) {
				if (entry.entry[i] == null) continue;
				seriesList[i + shiftCtr].getData().add(new Data<Number, Number>(entry.getX(), entry.entry[i]));
				row.add(entry.entry[i].doubleValue());
			}
			table.addToData(row.build()); 
		});
	}

	public WritableImage snapshot() {
		// A null image makes JavaFX allocate a new one sized to the panel.
		return this.snapshot(new SnapshotParameters(), null);
	}

	/**
	 * Replaces current-run curve i with pairs x.entry[j], y.entry[j]; y needs at least x.size()
	 * entries, and the table is not updated.
	 */
	public void setStream(int i, Entry<Double> x, Entry<Double> y) {
		Clock.scheduleFX(()-> {
			if (seriesList == null) return;
			seriesList[i + shiftCtr].getData().clear();
			for (int j = 0; j < x.size(); j++) {
				seriesList[i + shiftCtr].getData().add(new Data<Number, Number>(x.entry[j], y.entry[j]));
			}
		});
	}

	public void buildTable() {
		table.clear();
		tablerows.clear();
		// One row per point of series 0, with x taken from series 0; a series shorter than that
		// leaves its cell out, so the row is shorter.
		for (int i = 0; i < seriesList[0].getData().size(); i++) {
			TableRowBuilder row = newRow(seriesList[0].getData().get(i).getXValue().doubleValue());
			for (int j = 0; j < seriesList.length; j++) {
				if (i < seriesList[j].getData().size())
					row.add(seriesList[j].getData().get(i).getYValue().doubleValue());
			}
			tablerows.add(row.build());
		}
		// The FX task gets its own copy of the rows.
		ArrayList<MyTableRow> ar = new ArrayList<>(tablerows);
		Clock.scheduleFX(() -> table.addToData(ar));
		
	}
	
	
}
