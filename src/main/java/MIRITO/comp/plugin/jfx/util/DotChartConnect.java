/*
 * Draws each data stream as a polyline of connected segments on the inherited canvas, one
 * DataStream per series. Each stream keeps its points in an observable list whose listener strokes
 * only the newly added points, carrying on from the last point drawn, so data added in batches
 * joins into one line. repaint wipes the canvas and replays every stream from its first point. The
 * set of streams is created and resized lazily by initDataStreams, and every resize empties the
 * streams it keeps.
 */
package MIRITO.comp.plugin.jfx.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class DotChartConnect extends DotChart {
	/**
	 * Current number of streams; initDataStreams keeps it equal to dataStreams.length once the
	 * array exists.
	 */
	private int len;
	private DataStream[] dataStreams;

	public DotChartConnect(String title, String xLabel, String yLabel, Double xLo, Double xHi, Double yLo, Double yHi, Double size, boolean compareMode, boolean arrayInput) {
		super(title, xLabel, yLabel, xLo, xHi, yLo, yHi, size, compareMode, arrayInput);
		this.compareMode = compareMode;
		// Segments use the size argument as line width; the stroke colour set here is overwritten
		// per segment in processData.
		g.setLineWidth(size);
		g.setStroke(SeriesColor[0]);
	}

	@Override
	public void clear(int len) {
		// Unlike clear(), this skips super.clear and resizes to len streams, emptying every one of
		// them.
		initDataStreams(len);
		g.clearRect(0, 0, this.getWidth(), this.getHeight());
	}

	@Override
	public void clear() {
		super.clear();
		clearData();
		g.clearRect(0, 0, this.getWidth(), this.getHeight());
	}

	@Override
	public void clearData() {
		// Drops every stream but the first and empties that one.
		initDataStreams(1);
	}

	@Override
	protected void repaint() {
		g.clearRect(0, 0, this.getWidth(), this.getHeight());
		if (dataStreams == null) {
			return;
		}
		for (DataStream ds : dataStreams) {
			// processAllData resets the stream's last point first, so each line is redrawn from
			// its start instead of joining on to the point drawn last.
			ds.processAllData();
		}
	}

	@Override
	public DataStream getData() {
		if (dataStreams == null) {
			initDataStreams(1);
		}
		return dataStreams[0];
	}

	@Override
	public DataStream getData(int idx) {
		return dataStreams[idx];
	}

	@Override
	public DataStream[] getDataStreams(int len) {
		// Only a change in count reinitializes, and so empties, the streams; asking again with the
		// same count returns them with their data intact.
		if (dataStreams == null || dataStreams.length != len) {
			initDataStreams(len);
		}
		return dataStreams;
	}

	/**
	 * Growing keeps the existing DataStream objects and appends new ones; shrinking nulls and then
	 * cuts off the tail.
	 */
	private void initDataStreams(int len) {
		if (dataStreams == null) {
			dataStreams = new DataStream[len];
			for (int i = 0; i < len; i++) {
				dataStreams[i] = new DataStream(i);
			}
		} else if (this.len < len) {
			dataStreams = Arrays.copyOf(dataStreams, len);
			for (int i = this.len; i < len; i++) {
				dataStreams[i] = new DataStream(i);
			}
		} else if (this.len > len) {
			for (int i = this.len - 1; i >= len; i--) {
				dataStreams[i] = null;
			}
			dataStreams = Arrays.copyOf(dataStreams, len);
		}
		// All kept streams are emptied here, including when the array has just grown.
		for (int i = 0; i < len; i++) {
			dataStreams[i].clear();
		}
		this.len = len;
	}

	public class DataStream implements DotChart.Addable<Coordinate> {
		private ObservableList<Coordinate> dataList = FXCollections.observableArrayList();
		private Coordinate last = null;
		private int idx;
		private Boolean resetFlag = false;

		public DataStream(int idx) {
			this.idx = idx;
			dataList.addListener(new DataAddedListener());
		}

		@Override
		public void add(Coordinate coord) {
			dataList.add(coord);
		}

		@Override
		public void addAll(Collection<? extends Coordinate> coordList) {
			dataList.addAll(coordList);
		}
		
		public void clear() {
			// keeps the listener from drawing while the list is emptied
			resetFlag = true;
			dataList.clear();
			resetFlag = false;
			restart();
		}
		
		public void restart() {
			last = null;
		}

		public void processAllData() {
			restart();
			processData(dataList);
		}

		public void processData(List<? extends Coordinate> coordList) {
			if (coordList.size() == 0) {
				return;
			}
			// With no previous point the first coordinate is only the starting position; the
			// identity check below stops it drawing a segment to itself.
			if (last == null) {
				last = coordList.get(0);
			}
			double x1 = xConvert(last.x), y1 = yConvert(last.y);
			for (Coordinate data : coordList) {
				// Reference comparison: adding A and then [B, C] draws nothing for A, then A-B and
				// B-C in the second call.
				if (last != data) {
					double x2 = xConvert(data.x), y2 = yConvert(data.y);
					// Colours wrap by index, so with four colours stream 5 uses colour 1; in
					// compare mode every stream shares colIdx.
					g.setStroke(SeriesColor[(compareMode ? colIdx : idx) % SeriesColor.length]);
					g.strokeLine(x1, y1, x2, y2);
					last = data;
					x1 = x2;
					y1 = y2;
				}
			}
		}

		private double xConvert(double x) {
			// Maps xLo to 0 and xLo + xspan to the canvas width, e.g. xLo 0, xspan 100000, width
			// 500 puts x 50000 at 250.
			return (x - xLo) * canvas.getWidth() / xspan;
		}

		private double yConvert(double y) {
			// Flips the axis so yLo lands at the bottom; with yLo -1, yspan 2 and height 500, y 0
			// maps to 500 - 1 * 500 / 2 = 250.
			return canvas.getHeight() - (y - yLo) * canvas.getHeight() / yspan;
		}

		class DataAddedListener implements ListChangeListener<Coordinate> {
			@Override
			public void onChanged(Change<? extends Coordinate> c) {
				// Only the first part of the change is read, which covers single add and addAll
				// calls.
				if (c.next() && !resetFlag) {
					processData(c.getAddedSubList());
				}
			}
		}
	}
	
    public static class Test extends Application {
        @Override public void start(Stage stage) throws Exception {
            DotChartConnect batchedChart = new DotChartConnect("Vootie", "X", "Y", 0.0, 100000.0, -1.0, 1.0, 2.0, false, false);
            stage.setScene(new Scene(batchedChart, 500, 500, Color.WHITE));
            
            GeometryFactory gf = new GeometryFactory();
            Coordinate[] co = new Coordinate[100000];
            for (int i = 0; i < 100000; i++) {
            	co[i] = new Coordinate(i, Math.sin(Math.toRadians(i/100)));
            }
            Geometry g = new LineString(new CoordinateArraySequence(co), gf);
            g = DouglasPeuckerSimplifier.simplify(g, 0.00001);
            batchedChart.getData().addAll(Arrays.asList(g.getCoordinates()));
            
            stage.show();
            // Redraws the whole stream once the stage is shown.
            batchedChart.repaint();
        }
        public static void main(String[] args) {
            launch(args);
        }
    }
}
