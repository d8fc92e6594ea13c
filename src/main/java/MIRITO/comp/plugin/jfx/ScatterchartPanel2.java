/*
 * Plots (x, y) points through a DotChart, which draws either connected series (DotChartConnect) or
 * loose points (DotChartPoint), as chosen by the connect flag when initFX runs. Callers either
 * push points straight to the chart with addToData, or buffer them with addAndHold and flush them
 * with render. render can thin a single connected line with Douglas–Peucker simplification, and in
 * array mode it splits points into per-series lists by their z coordinate. In array mode
 * reset(dim) must run before render so that dim, dataStreams and myData1s exist. Chart changes are
 * handed to Synch or Clock.scheduleFX, while the buffer is filled on the caller's thread.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.plugin.jfx.util.DotChart;
import MIRITO.comp.plugin.jfx.util.DotChartConnect;
import MIRITO.comp.plugin.jfx.util.DotChartPoint;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNSFXPanelFX;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

public class ScatterchartPanel2 extends JNSFXPanelFX {
	public static final Color[] SeriesColor = { Color.BLUE, Color.RED, Color.GREEN, Color.ORANGE, Color.MAGENTA,
			Color.CYAN };
	/**
	 * Index 0 names the stylesheet for connected charts and index 1 the one for point charts,
	 * loaded as resources/<name>.css.
	 */
	public static final String[] defCSS = { "scatterchart0", "scatterchart1" };
	public static final String chartTemplate = ".default-color%d.chart-line-symbol { -fx-background-color: rgba(%d, %d, %d, 1.0), white; }";
	/**
	 * Padding in pixels applied to all four sides of the panel.
	 */
	public static final int INSET = 5;
	private DotChart dotChart = null;
	private int width;
	private int height;
	/**
	 * Series count set at the end of init(int), then read by render to size and fill myData1s.
	 */
	private int dim;
	private Color color;
	private boolean connect;
	private boolean compareMode;
	private boolean arrayInput;
	/**
	 * Set by every render; in compare mode the next reset sees it, moves the chart to its next
	 * colour once and clears it again.
	 */
	private boolean colorFlag = false;
	private Double xlo = null;
	private Double xhi = null;
	private Double ylo = null;
	private Double yhi = null;
	private String pid;
	private String xLabel;
	private String yLabel;
	private URL cssUrl;
	private File fcss = null;
	/**
	 * Douglas–Peucker distance tolerance; 0 turns simplification off.
	 */
	private double tolerance;
	private double radius;
	private GeometryFactory gf = new GeometryFactory();
	/**
	 * Buffer filled by addAndHold and emptied by render and by both init methods.
	 */
	private ArrayList<Coordinate> myData = new ArrayList<>();
	private Controller controller;
	/**
	 * Per-series sinks from getDataStreams(dim), used only when connect and arrayInput are both
	 * set.
	 */
	private DotChart.Addable<Coordinate>[] dataStreams;
	private List<Coordinate> myData1s[];

	/**
	 * radius and tolerance are unboxed into double fields, so passing null for either throws
	 * NullPointerException; Color.web throws IllegalArgumentException for a colour string it
	 * cannot parse.
	 */
	public ScatterchartPanel2(StringExpression ports, String pid, int width, int height, String color, String caption,
			String[] styles, Double xlo, Double xhi, Double ylo, Double yhi, Double radius, Double tolerance,
			String xLabel, String yLabel, boolean connect, boolean compareMode, int seqNo, int levNo,
			boolean arrayInput, Controller ctrl) {
		super(ports, caption, seqNo, levNo);
		this.width = width;
		this.height = height;
		this.pid = pid;
		this.color = Color.web(color);
		this.xlo = xlo;
		this.xhi = xhi;
		this.ylo = ylo;
		this.yhi = yhi;
		this.radius = radius;
		this.xLabel = xLabel;
		this.yLabel = yLabel;
		this.connect = connect;
		this.compareMode = compareMode;
		this.arrayInput = arrayInput;
		this.tolerance = tolerance;
		this.controller = ctrl;
		// Keeps the JavaFX runtime alive when its last window closes.
		Platform.setImplicitExit(false);
	}

	@Override
	public void initFX() {
		new Synch(new Runnable() {
			@Override
			public void run() {
				ScatterchartPanel2.this.setPrefSize(width, height);
				cssUrl = getClass().getResource("resources/" + defCSS[connect ? 0 : 1] + ".css");
				ScatterchartPanel2.this
						.setStyle(String.format("-fx-padding: %d %d %d %d; -fx-background-color: white;", INSET, INSET,
								INSET, INSET));
				cssUrl = getClass().getResource("resources/" + defCSS[connect ? 0 : 1] + ".css");
				Scene myScene;
				// The stylesheet is added only when a controller and its scene both exist.
				if (controller != null && (myScene = controller.getMyScene()) != null)
					myScene.getStylesheets().add(cssUrl.toExternalForm());
				if (fcss != null) {
					fcss.delete();
				}
				if (connect) {
					dotChart = new DotChartConnect(caption, xLabel, yLabel, xlo, xhi, ylo, yhi,
							radius, compareMode, arrayInput);
					ScatterchartPanel2.this.getChildren().add(dotChart);
				} else {
					dotChart = new DotChartPoint(caption, xLabel, yLabel, xlo, xhi, ylo,
							yhi, radius, compareMode, arrayInput);
					ScatterchartPanel2.this.getChildren().add(dotChart);
				}
			}
		}).schedule();
	}
	
	/**
	 * Non-array mode only. Compare mode calls clearData instead of clear, so successive runs can
	 * share the chart, each in its next colour.
	 */
	private void init() {
		if (arrayInput) 	init(1);
		else {
			myData.clear();
			if (compareMode) {
				dotChart.clearData();
				if (colorFlag) {
					colorFlag = false;
					dotChart.nxtColor();
				}
			}
			else
				dotChart.clear();
		}
	}

	/**
	 * init() and init(int) hand off to each other on the opposite flag, so exactly one of them
	 * does the work and they never loop. For example, reset(3) on a connected array chart gives
	 * three data streams and three empty lists.
	 */
	private void init(int dim) {
		if (!arrayInput) 	init();
		else {
			myData.clear();
			if (connect) {
				// this.dim still holds the previous series count here, because the new one is
				// stored only at the end.
				dotChart.clear(this.dim);
				dataStreams = dotChart.getDataStreams(dim);
				if (arrayInput) {
					myData1s = new List[dim];
					for (int i = 0; i < dim; i++)
						myData1s[i] = new ArrayList<>();
				}
			}
			else
				dotChart.clear();
			this.dim = dim;
		} 
	}

	/**
	 * Deferred through Synch, so the buffer and the chart are cleared later, not on return.
	 */
	public void reset() {
		new Synch(() -> init()).schedule();
	}

	public void reset(int dim) {
		new Synch(() -> init(dim)).schedule();
	}

	/**
	 * The point is only buffered and is not drawn until render. This JTS constructor leaves z as
	 * NaN, and (int) NaN is 0, so in array mode such points fall into series 0.
	 */
	public void addAndHold(Number x, Number y) {
		myData.add(new Coordinate(x.doubleValue(), y.doubleValue()));
	}

	public void addAndHold(Number x, Number y, int series) {
		// The series index travels in z; in array mode it must be 0 to dim-1, or render throws
		// ArrayIndexOutOfBoundsException.
		myData.add(new Coordinate(x.doubleValue(), y.doubleValue(), series));
	}

	public void render() {
		Collection<Coordinate> dd = new ArrayList<Coordinate>();
		// Simplification needs all five conditions. With tolerance 0.1, the points (0,0),
		// (1,0.01), (2,0) reduce to the two endpoints, since the middle point lies only 0.01 from
		// the chord.
		if (!compareMode && !arrayInput && tolerance != 0 && connect && myData.size() > 1) {
			LineString ls = new LineString(new CoordinateArraySequence(myData.toArray(new Coordinate[0])), gf);
			Geometry s = DouglasPeuckerSimplifier.simplify(ls, tolerance);
			dd.addAll(Arrays.asList(s.getCoordinates()));
		} else
			dd.addAll(myData);
		if (connect) 
			if (arrayInput) {
				for (int i = 0; i < dim; i++) 
					myData1s[i] = new ArrayList<>();
				Coordinate d;
				// the z coordinate carries the series index
				for (Coordinate dx : dd) {
					d = dx;
					// The cast truncates, so z = 2.7 lands in series 2.
					myData1s[(int)d.z].add(d);
				}
				// The series lists are filled on this thread and read later on the FX thread.
				// Each render builds fresh lists, so a later render leaves these untouched.
				List<Coordinate>[] lists = myData1s.clone();
				// Assumes dataStreams has at least dim entries, which init(dim) arranges.
				Clock.scheduleFX(() -> {
					for (int i = 0; i < lists.length; i++)
						dataStreams[i].addAll(lists[i]);
				});
			} else
				Clock.scheduleFX(() -> dotChart.getData().addAll(dd));
		else 
			Clock.scheduleFX(() -> dotChart.getData().addAll(dd));
		// dd is a separate list, so clearing the buffer now does not empty what the scheduled FX
		// task will add.
		myData.clear();
		colorFlag = true;
	}

	public void terminate() {
	}

	public void addToData(Number x, Number y) {
		// Skips the buffer and simplification and schedules one FX task per point.
		Clock.scheduleFX(() -> dotChart.getData().add(new Coordinate(x.doubleValue(), y.doubleValue())));
	}

	public void addToData(Number x, Number y, int series) {
		// Connected charts route the point to its own series list; point charts put every point in
		// one list with the series kept in z.
		if (connect)
			Clock.scheduleFX(() -> {
				dotChart.getData(series).add(new Coordinate(x.doubleValue(), y.doubleValue(), series));
			});
		else
			Clock.scheduleFX(
					() -> dotChart.getData().add(new Coordinate(x.doubleValue(), y.doubleValue(), series)));
	}

	@Override
	public boolean isFragile() {
		// Point charts report fragile and connected charts do not.
		if (!connect)
			return true;
		return false;
	}

	public WritableImage snapshot() {
		// A null image makes JavaFX allocate a new WritableImage sized to the panel.
		return super.snapshot(new SnapshotParameters(), null);
	}

	/**
	 * Each channel is scaled by 255 and truncated, so a green of 0.5 gives 127, written as 7F.
	 */
	private String toRGBCode(Color color) {
		return String.format("#%02X%02X%02X", (int) (color.getRed() * 255), (int) (color.getGreen() * 255),
				(int) (color.getBlue() * 255));
	}
}
