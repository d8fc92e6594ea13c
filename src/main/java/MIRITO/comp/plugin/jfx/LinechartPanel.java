/*
 * Plots numeric series against a fixed x range as a JavaFX line chart, optionally with one y axis
 * per stream, and copies the plotted values into a table of x and y cells. initFX must run first
 * to build the axes and chart, and reset (through init) then creates one Series per stream before
 * any addToData call indexes seriesList. In compare mode reset keeps the finished run and appends
 * a fresh set of streams through shift, and shiftCtr offsets every write so new points land in the
 * newest set. Bulk data can be thinned by Douglas-Peucker simplification before plotting, and
 * chart changes are queued through Synch or Clock.scheduleFX.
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

public class LinechartPanel extends JNSFXPanelFX {
	/**
	 * Sentinel bound: a ylo or yhi entry equal to this value makes fixedRange false, so the y axes
	 * fall back to auto-ranging.
	 */
	public static final Double noFixedAxis = Double.MIN_VALUE;
	public static final String defCSS = "linechart";
	public static final String chartTemplate = "LineChart.default-color%d.chart-line-symbol#%s"
			+ " { -fx-background-color: rgba(%d, %d, %d, 1.0), white; }";
	/**
	 * Stream i gets colors[i % length], so with these six defaults the seventh stream reuses red.
	 */
	public static final Color[] defColors =
		{ Color.RED, Color.BLUE,
		Color.GREEN, Color.CYAN,
		Color.MAGENTA, Color.BLACK};
	public static final String[] defStrokes =
		{ "#ff0000", "#0000ff",
			"#00ff00", "#00ffff" };

	public static final int INSET = 5;

	private SLineChart<Number,Number> lineChart;
	private NumberAxis xAxis, yAxis; // define the axes
	/**
	 * One entry per plotted curve; in compare mode it holds the series of every earlier run first,
	 * then the current run's streams.
	 */
	private Series<Number, Number>[] seriesList;
	/**
	 * shiftCtr counts the series that belong to earlier runs and is added to each stream index on
	 * write; dctr is the next point index read from earlier runs when the bulk addToData fills
	 * table rows.
	 */
	private int width, height, streams, shiftCtr = 0, dctr = 0; // streams = series per data set
	private double xLo, xHi;
	/**
	 * Zero turns simplification off in the bulk addToData.
	 */
	private double tolerance; // line simplification distance tolerance
	private Color[] colors;
	private ArrayList<Color> colorsUsed = new ArrayList<>();
	private ArrayList<String> legendsUsed = new ArrayList<>();
	private String[] legend;
	/**
	 * The single-axis chart uses only index 0; multi-axis mode uses one bound pair per stream.
	 */
	private Double[] ylo, yhi;
	private String pid;
	private boolean multi, compareMode;
	private URL cssUrl = this.getClass().getResource("resources/" + defCSS + ".css");
	private Controller controller;
	private BorderPane mainPane = new BorderPane();
	private GeometryFactory gf = new GeometryFactory();
	private MyTable table;
	private ArrayList<MyTableRow> tablerows = new ArrayList<>();

	private MultipleAxesLineChart multiChart;

	/**
	 * Only stores settings; the chart is built later in initFX, and the stream series exist only
	 * after reset runs init.
	 */
	public LinechartPanel(StringExpression updater, String pid, int width, int height,
			int streams, String[] colors, double xmin, double xmax, Double[] ylo, Double[] yhi,
			Double simp_tolerance, boolean justify, boolean compareMode, String caption, String[] curveLegend,
			boolean multiAxes, int seqNo, int levNo, Controller controller) {
		super(updater, caption, seqNo, levNo);

		this.width = width;
		this.height = height;
		this.streams = streams;
		xLo = xmin;
		xHi = xmax;
		this.ylo = ylo;
		this.yhi = yhi;
		tolerance = simp_tolerance;
		this.pid = pid;
		this.colors = colors == null ? defColors : stringToColor(colors); // TODO define an ArrayList<Color> too
		legend = curveLegend;
		multi = multiAxes;
		this.compareMode = compareMode;
		this.controller = controller;
		// Keeps the JavaFX runtime alive after its last window closes, so the panel's scheduled FX
		// work can still run.
		Platform.setImplicitExit(false);
	}

	/**
	 * Builds the axes and chart in a scheduled task. The x axis is fixed to xLo..xHi with ten
	 * ticks, e.g. 0..50 gives a tick every 5; the y axis is fixed to ylo[0]..yhi[0] only when
	 * fixedRange holds and is auto-ranged otherwise. In multi-axis mode lineChart is not attached
	 * here; init later hands its chart to multiChart.
	 */
	@Override
	public void initFX() {
		new Synch(new Runnable() {

			@Override
			public void run() {
				setPrefWidth(width); // TODO change these methods!
				setPrefHeight(height);

				setStyle("-fx-padding: " + INSET + " " + INSET + " " + INSET + " " + INSET + ";"
						+ " -fx-background-color: white;");

				if(controller != null) {
					Scene myScene = controller.getMyScene();
					myScene.getStylesheets().add(cssUrl.toExternalForm()); // TODO make this more flexible
					myScene.getStylesheets().add(getClass().getResource("resources/malcstyle.css").toExternalForm());
				}

				xAxis = new NumberAxis();
				yAxis = new NumberAxis();

				yAxis.setAnimated(false);
				yAxis.setAutoRanging(true);
				if(fixedRange()) {
					yAxis.setAutoRanging(false);
					yAxis.setLowerBound(ylo[0]);
					yAxis.setUpperBound(yhi[0]);
				}

				xAxis.setAutoRanging(false);
				xAxis.setLowerBound(xLo);
				xAxis.setUpperBound(xHi);
				xAxis.setTickMarkVisible(true);
				xAxis.setTickUnit((xHi-xLo)/10);

				lineChart = new SLineChart<Number,Number>(xAxis,yAxis,
						"Time", true);
				lineChart.setId("PL" + pid);
				table = lineChart.getTable();

				// The legend is hidden only when there is neither a multi-axis layout nor legend
				// text.
				if(!(multi || legend != null)) {
					lineChart.setLegendVisible(false);
				}

				if (caption.length() > 0) {
					Node node = lineChart.getChart().getChildrenUnmodifiable().get(0);
					if (node != null) {
						node.setStyle("-fx-font-size: 10pt; -fx-font-family: Arial;");
					}
					lineChart.setTitle(caption);
				}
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

	/**
	 * Clears all curves and pending table rows and recreates streams empty series, cycling through
	 * colors. In multi-axis mode the first series stays on lineChart, whose chart becomes the base
	 * of multiChart, and each further series gets its own axis bounded by ylo[i]/yhi[i] when
	 * fixedRange holds.
	 */
	private void init(double xMin, double xMax) {
		if(multi) {
			multiChart.clear();
		}
		lineChart.clear();
		tablerows.clear();

		xAxis.setLowerBound(xMin);
		xAxis.setUpperBound(xMax);
		xAxis.setTickUnit((xMax-xMin)/10);

		colorsUsed.clear();
		legendsUsed.clear();
		shiftCtr = 0; dctr = 0;

		seriesList = new Series[streams];
		for(int i=0;i < streams;++i) {
			Series<Number, Number> series = new Series<Number, Number>();
			seriesList[i] = series;
			if(legend != null) {
				// A non-null legend must hold at least streams entries.
				series.setName(legend[i]);
				legendsUsed.add(legend[i]);
			}
			final Color c = colors[i % colors.length];
			colorsUsed.add(c);

			if(multi) {
				boolean fixedRange = fixedRange();
				if(i==0) {
					if(legend != null) {
						yAxis.setLabel(legend[i]);
					}
					lineChart.addSeries(series, legend == null ? "" : legend[i], c);
					multiChart.init(lineChart.getChart(), c, 2d, fixedRange ? ylo[i] : null,
							fixedRange ? yhi[i] : null);
				} else {
					multiChart.addSeries(series, c, fixedRange ? ylo[i] : null,
							fixedRange ? yhi[i] : null);
				}
			} else {
				lineChart.addSeries(series, legend != null ? legend[i] : "", c);
			}
		}

		if(multi) {
			mainPane.setBottom(multiChart.getLegend());
		}
	}

	/**
	 * In compare mode, when the last series holds more than two points, the finished run is kept
	 * and a new set of streams is appended, leaving the x range unchanged; otherwise everything is
	 * cleared to the new range.
	 */
	public void reset(double xMin, double xMax) {
		dctr = 1;
		if(compareMode && seriesList != null && seriesList[seriesList.length-1].getData().size()>2) {
			shift();
			table.reset();
		} else {
			new Synch(() -> init(xMin, xMax)).schedule(); // TODO decide whether we need to use a Synch here
		}
	}

	/**
	 * Appends a series with the given color, wiring it into whichever chart is active; legend text
	 * is applied only if the panel was built with a legend. The returned index is the series'
	 * position in vector, which the scheduled task fills from the current seriesList.
	 */
	public int addStream(Color stroke, String legendText) {
		final Vector<Series<Number, Number>> vector = new Vector<>();
		final Series<Number, Number> series = new Series<Number, Number>();

		new Synch( () -> {
			String text = "";
			if(legend != null) {
				text = legendText == null ? "" : legendText;
				series.setName(text);
				legendsUsed.add(text);
			}
			if(multi) {
				multiChart.addSeries(series, stroke, fixedRange() ? ylo[0] : null, fixedRange() ? yhi[0] : null);
			} else {
				lineChart.addSeries(series, text, stroke);
			}
			colorsUsed.add(stroke);

			vector.addAll(Arrays.asList(seriesList));
			vector.add(series);

			seriesList = vector.toArray(new Series[0]);

			if(multi) {
				mainPane.setBottom(multiChart.getLegend());
			}

		}).schedule();

		return vector.indexOf(series);
	}

	/**
	 * IDs at or beyond the current length are ignored. Removing a stream moves every later stream
	 * down one index, and the color at the same index is dropped from colorsUsed.
	 */
	public void removeStream(int streamID) {
		if(streamID >= seriesList.length) {
			return;
		}

		new Synch( () -> {
			final Series<Number, Number> series = seriesList[streamID];
			if(multi) {
				multiChart.removeSeries(series);
			} else {
				lineChart.removeSeries(series);
			}

			final Vector<Series<Number, Number>> vector = new Vector<>();
			colorsUsed.remove(streamID);
			vector.addAll(Arrays.asList(seriesList));
			vector.remove(series);

			seriesList = vector.toArray(new Series[0]);
			if(multi) {
				mainPane.setBottom(multiChart.getLegend());
			}

		}).schedule();
	}

	/**
	 * Appends one new series per stream for the next compare run and advances shiftCtr, so later
	 * writes address the new set.
	 */
	public void shift() {
		shiftCtr += streams;
		for(int i=0;i < streams;++i) {
			// shiftCtr rises by streams once per shift, so shiftCtr/streams gives the run
			// number. For example, with 2 streams the first shift adds "-1" to each legend.
			// The color index is read from seriesList.length before addStream's deferred task has
			// grown the array, so several calls in one shift can get the same color.
			addStream(colors[seriesList.length % colors.length],
					(legend == null) ? null
							: legend[i] + String.format("-%d", shiftCtr / streams));
		}
	}

	/**
	 * True only when both arrays exist and no entry is null or noFixedAxis; e.g. ylo {0.0, null}
	 * leaves every y axis auto-ranged.
	 */
	private boolean fixedRange() {
		return ( ylo != null && yhi != null )
				&& ( ! Arrays.asList(ylo).contains(null) && ! Arrays.asList(yhi).contains(null) )
				&& ( ! Arrays.asList(ylo).contains(noFixedAxis) && ! Arrays.asList(yhi).contains(noFixedAxis) );
	}

	/**
	 * Queues one point for seriesList[series] as given, with no shiftCtr offset and no table row.
	 */
	public void addToData(int series, Number x, Number y) {
		Clock.scheduleFX(() -> seriesList[series].getData().add(new Data(x, y)));
	}

	/**
	 * Starts a table row whose first cell is x; the caller adds the y cells and builds it.
	 */
	public TableRowBuilder newRow(double x) {
		final TableRowBuilder trb = table.createTableRow();
		trb.add(x);
		return trb;
	}

	/**
	 * Plots a batch of entries that share their x values. Each entry yields one table row holding
	 * the earlier runs' y values and then this entry's non-null values. Points collect in
	 * dataBag[i + shiftCtr] and reach the series in one queued FX task at the end.
	 */
	@SuppressWarnings("unchecked")
	public void addToData(ArrayList<Entry<Double>> data) { // assume x_i-values are shared by all series
		if(data.size()==0) {
			return;
		}

		final List<Data<Number, Number>>[] dataBag = new List[seriesList.length];
		for(int i=0;i < dataBag.length;++i) {
			dataBag[i] = new ArrayList<Data<Number, Number>>();
		}

		// The stream count comes from the first entry and shadows the field, so every entry must
		// be at least this long.
		final int streams = data.get(0).size();

		for(Entry<Double> e : data) {
			TableRowBuilder tableRow = newRow(e.getX());
				// Earlier (shifted) runs are read at index dctr, so each compare-mode table row
				// lines up the old curves with the new x value; reset sets dctr to 1, since a run's
				// first point goes in at reset through addToData(Entry), which does not count it.
				for(int i=0;i < shiftCtr;++i) {
					tableRow.add(seriesList[i].getData().get(dctr).getYValue().doubleValue());
				}
				++dctr;

				for(int i=0;i < e.size();++i) {
					if(e.entry[i] == null) {
						continue;
					}

					tableRow.add(e.entry[i].doubleValue());
					// Points are added directly only when they will not be simplified below. In
					// compare mode the points are always added raw and never simplified.
					if(compareMode || tolerance == 0) {
						dataBag[i + shiftCtr].add(new Data<Number, Number>( e.getX(), e.entry[i] ));
					}
				}
			tablerows.add(tableRow.build());
		}

		// As in the branch above, null values are skipped when the Coordinates are built.
		if(!compareMode && tolerance != 0) {
			List<Coordinate>[] coords = new List[streams];
			for(int i=0;i < streams;++i) {
				coords[i] = new ArrayList<Coordinate>();
			}

			for(Entry<Double> e : data) {
				for(int i=0;i < streams;++i) {
					if(e.entry[i] != null) {
						coords[i].add(new Coordinate(e.getX(), e.entry[i].doubleValue()));
					}
				}
			}

			try {
				for(int i=0;i < streams;++i) {
					// A single point cannot form a line, so it is skipped here.
					if(coords[i].size()==1) { // a single point cannot form a line
						continue;
					}
					LineString line = new LineString(
							new CoordinateArraySequence(coords[i].toArray(new Coordinate[0])),
							gf);
					// Douglas-Peucker keeps the endpoints and drops points within tolerance of the
					// line between kept points; e.g. (0,0),(1,0.01),(2,0) with tolerance 0.1
					// reduces to the two endpoints.
					Geometry reduced = DouglasPeuckerSimplifier.simplify(line, tolerance);
					for(Coordinate coord : reduced.getCoordinates()) {
						dataBag[i + shiftCtr].add(
								new Data<Number, Number>( coord.x, coord.y));
					}
				}
			} catch(Exception e) { e.printStackTrace(); }
		}
		// Copied because tablerows is cleared below before the queued task runs.
		ArrayList<MyTableRow> trowsTemp = new ArrayList<>(tablerows);
		Clock.scheduleFX( () -> {
			for(int i=0;i < streams;++i) {
				seriesList[i + shiftCtr].getData().addAll(dataBag[i + shiftCtr].toArray(new Data[0]));
			}
			table.addToData(trowsTemp);
		});

		tablerows.clear();
	}

	/**
	 * Adds one point per stream to the current run plus one table row. For earlier runs the row
	 * reads the point at the index the new point is about to take, the current size of
	 * seriesList[shiftCtr], so old and new values line up; null entries are left out of both chart
	 * and row.
	 */
	public void addToData(Entry<Double> data) {
		final TableRowBuilder tableRow = newRow(data.getX());
		Clock.scheduleFX( () -> {
			if(seriesList == null) {
				return;
			}
			for(int i=0;i < shiftCtr;++i) {
				tableRow.add(seriesList[i].getData().get(seriesList[shiftCtr].getData().size()).getYValue().doubleValue());
			}

			for(int i=0;i < data.size();++i) {
				if(data.entry[i] != null) {
					seriesList[i + shiftCtr].getData().add(new Data<Number, Number>( data.getX(), data.entry[i] ));
					tableRow.add(data.entry[i].doubleValue());
				}
			}
			table.addToData(tableRow.build());
		});
		// TODO close TableRowBuilder
	}

	/**
	 * Captures this node with default parameters; the null image lets JavaFX allocate one of the
	 * right size.
	 */
	public WritableImage snapshot() {
		return snapshot(new SnapshotParameters(), null);
	}

	/*
	 * Replaces the points of a stream with the given x and y values
	 */

	public void setStream(int index, Entry<Double> time, Entry<Double> values) {
		// index is relative to the current run and offset by shiftCtr; values is read pairwise
		// with time, so it needs at least time.size() entries.
		Clock.scheduleFX(() -> {
			if(seriesList == null) {
				return;
			}

			seriesList[index + shiftCtr].getData().clear();
			for(int i=0;i < time.size();++i) {
				seriesList[index + shiftCtr].getData().add(
						new Data<Number, Number>( time.entry[i], values.entry[i] )
						);
			}
		});
	}

	/**
	 * Rebuilds the table from the plotted series: x comes from seriesList[0], and each row gets
	 * one cell for every series that has a point at that index, so shorter series leave rows
	 * short. The series are read on the calling thread; only the table update is queued.
	 */
	public void buildTable() {
		table.clear();
		tablerows.clear();
		for(int i=0;i < seriesList[0].getData().size();++i) {
			TableRowBuilder tableRow = newRow(seriesList[0].getData().get(i).getXValue().doubleValue());
			for(int j=0;j < seriesList.length;++j) {
				if(i < seriesList[j].getData().size()) {
					tableRow.add(seriesList[j].getData().get(i).getYValue().doubleValue());
				}
			}
			tablerows.add(tableRow.build());
		}

		ArrayList<MyTableRow> trowsTemp = new ArrayList<>(tablerows);
		Clock.scheduleFX(() -> table.addToData(trowsTemp));
	}
}
