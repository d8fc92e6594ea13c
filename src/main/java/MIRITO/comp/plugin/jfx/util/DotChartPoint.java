/*
 * Plots coordinates as separate filled dots on the inherited canvas. Points go into one observable
 * list, and its listener draws each batch as soon as it is added. repaint wipes the canvas and
 * draws the whole list again. Callers reach the list only through the Addable wrapper returned by
 * getData, which offers adding but not removal.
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

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class DotChartPoint extends DotChart {
	private ObservableList<Coordinate> dataList;
	/**
	 * Wrapper that forwards add and addAll to dataList, so callers cannot reach the list itself.
	 */
	private Addable<Coordinate> dataList1;
	private ListChangeListener<? super Coordinate> dataAddedListener = new ListChangeListener<Coordinate>() {
		@Override
		public void onChanged(Change<? extends Coordinate> c) {
			// Draws only the added points; after a clear the added sublist is empty and nothing is
			// drawn.
			if (c.next()) {
				processData(c.getAddedSubList());
			}
		}
	};
	
	public DotChartPoint(String title, String xLabel, String yLabel, Double xLo, Double xHi, Double yLo, Double yHi, Double size, boolean compareMode, boolean arrayInput) {
		super(title, xLabel, yLabel, xLo, xHi, yLo, yHi, size, compareMode, arrayInput);
		dataList = FXCollections.observableArrayList();
		dataList.addListener(dataAddedListener);
		dataList1 = new Addable<Coordinate>() {
			@Override
			public void add(Coordinate coord) {
				dataList.add(coord);
			}
			@Override
			public void addAll(Collection<? extends Coordinate> coordList) {
				dataList.addAll(coordList);
			}
		};
	}

	private void processData(Collection<? extends Coordinate> coordList) {
		for (Coordinate data : coordList) {
			// Same mapping as DotChartConnect: xLo at the left edge, yLo at the bottom.
			double x = (data.x - xLo) * canvas.getWidth() / xspan;
			double y = canvas.getHeight() - (data.y - yLo) * canvas.getHeight() / yspan;
			// Without arrayInput or compareMode the fill is left as it was, so dots keep whatever
			// colour was set last.
			if (arrayInput) {
				// the z value carries the series index
				int idx = (int) data.z;
				g.setFill(SeriesColor[idx % SeriesColor.length]);
			} else if (compareMode) {
				g.setFill(SeriesColor[colIdx % SeriesColor.length]);
			}
			// fillOval takes the top-left corner, so each dot sits below and right of its mapped
			// point rather than centred on it.
			g.fillOval(x, y, radius, radius);
		}
	}

	@Override
	public void clear() {
		super.clear();
		dataList.clear();
		g.clearRect(0, 0, this.getWidth(), this.getHeight());
	}

	@Override
	public void clearData() {
		// Empties the list but leaves drawn dots on the canvas until the next repaint or clear.
		dataList.clear();
	}

	@Override
	protected void repaint() {
		g.clearRect(0, 0, this.getWidth(), this.getHeight());
		processData(dataList);
	}

	@Override
	public Addable<Coordinate> getData() {
		return dataList1;
	}

    public static class Test extends Application {
        @Override public void start(Stage stage) throws Exception {
            DotChartPoint batchedScatterChart = new DotChartPoint("Vootie", "X", "Y", 0.0, 100000.0, -1.0, 1.0, 2.0, false, false);
            stage.setScene(new Scene(batchedScatterChart, 500, 500, Color.WHITE));
            
            GeometryFactory gf = new GeometryFactory();
            Coordinate[] co = new Coordinate[100000];
            for (int i = 0; i < 100000; i++) {
            	co[i] = new Coordinate(i, Math.sin(Math.toRadians(i/100)));
            }
            Geometry g = new LineString(new CoordinateArraySequence(co), gf);
            g = DouglasPeuckerSimplifier.simplify(g, 0.00001);
            batchedScatterChart.getData().addAll(Arrays.asList(g.getCoordinates()));
            
            stage.show();
            batchedScatterChart.repaint();
        }
        public static void main(String[] args) {
            launch(args);
        }
    }
}
