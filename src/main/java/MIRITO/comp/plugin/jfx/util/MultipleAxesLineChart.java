package MIRITO.comp.plugin.jfx.util;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/**
 * Line chart with one y axis per series. The base chart keeps its own y axis on the left; every
 * further series is drawn on a transparent chart laid exactly over the base chart's plot area,
 * with its own y axis to the right of the plot. The x axes of these overlays follow the base
 * chart's x axis. One legend, shown by the caller, names all the series in their colours.
 */
public class MultipleAxesLineChart extends Pane {
	/** Room given to each extra y axis, to the right of the base chart. */
	public static final double AXIS_WIDTH = 70;

	/**
	 * Null until init and after clear; while it is null, layout does nothing and the preferred
	 * sizes fall back to Pane's.
	 */
	private LineChart<Number, Number> base;
	private double strokeWidth = 2.0;
	/**
	 * In the order added: overlay i has its y axis shifted right by i times AXIS_WIDTH.
	 */
	private final ArrayList<Overlay> overlays = new ArrayList<>();
	/**
	 * Never added to this pane's children; the caller places getLegend() where it wants.
	 */
	private final FlowPane legend = new FlowPane();

	private static class Overlay {
		final Series<Number, Number> series;
		final LineChart<Number, Number> chart;

		Overlay(Series<Number, Number> series, LineChart<Number, Number> chart) {
			this.series = series;
			this.chart = chart;
		}
	}

	public MultipleAxesLineChart() {
		legend.setAlignment(Pos.CENTER);
		legend.setHgap(20);
		legend.setVgap(10);
		legend.setStyle("-fx-padding: 0 10 20 10");
	}

	/**
	 * Drops the base chart, every extra axis and the legend entries; init must follow.
	 */
	public void clear() {
		overlays.clear();
		getChildren().clear();
		legend.getChildren().clear();
		base = null;
	}

	/**
	 * Takes the chart whose series and axes the others line up with. Its series (already added)
	 * get the given colour and width; null bounds leave its y axis auto-ranging.
	 */
	public void init(LineChart<Number, Number> base, Color color, double strokeWidth, Double yLo, Double yHi) {
		this.base = base;
		this.strokeWidth = strokeWidth;
		NumberAxis yAxis = (NumberAxis) base.getYAxis();
		setRange(yAxis, yLo, yHi);
		yAxis.setTickLabelFill(color);
		// Index 0 keeps the base chart below every overlay, so the overlays are drawn over it.
		getChildren().add(0, base);
		for (Series<Number, Number> series : base.getData()) {
			// A series not yet given a node by its chart keeps the default stroke.
			style(series, color);
			addLegendEntry(series, color);
		}
		requestLayout();
	}

	/**
	 * Shows the series against a y axis of its own; null bounds make that axis auto-range.
	 */
	public void addSeries(Series<Number, Number> series, Color color, Double yLo, Double yHi) {
		// Needs init first; with no base chart this throws.
		NumberAxis baseX = (NumberAxis) base.getXAxis();
		NumberAxis xAxis = new NumberAxis();
		// Auto-ranging stays off, because the bounds and the tick unit follow the base x axis
		// through the bindings below.
		xAxis.setAutoRanging(false);
		xAxis.setAnimated(false);
		xAxis.lowerBoundProperty().bind(baseX.lowerBoundProperty());
		xAxis.upperBoundProperty().bind(baseX.upperBoundProperty());
		xAxis.tickUnitProperty().bind(baseX.tickUnitProperty());
		// Invisible but still laid out, so the overlay's plot area has the base chart's height.
		xAxis.setOpacity(0);

		NumberAxis yAxis = new NumberAxis();
		yAxis.setSide(Side.RIGHT);
		yAxis.setAnimated(false);
		yAxis.setPrefWidth(AXIS_WIDTH);
		yAxis.setTickLabelFill(color);
		yAxis.setLabel(series.getName());
		setRange(yAxis, yLo, yHi);

		LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
		chart.setAnimated(false);
		chart.setCreateSymbols(false);
		chart.setLegendVisible(false);
		chart.setHorizontalGridLinesVisible(false);
		chart.setVerticalGridLinesVisible(false);
		chart.setHorizontalZeroLineVisible(false);
		chart.setVerticalZeroLineVisible(false);
		chart.setAlternativeRowFillVisible(false);
		chart.setAlternativeColumnFillVisible(false);
		// The plot background and the chart background both go transparent, so the charts beneath
		// show through.
		chart.lookup(".chart-plot-background").setStyle("-fx-background-color: transparent;");
		chart.setStyle("-fx-background-color: transparent;");
		// Mouse events go through to the base chart below.
		chart.setMouseTransparent(true);
		chart.getData().add(series);
		// Styled after adding, because the chart gives the series its line node only then.
		style(series, color);

		overlays.add(new Overlay(series, chart));
		getChildren().add(chart);
		addLegendEntry(series, color);
		requestLayout();
	}

	public void removeSeries(Series<Number, Number> series) {
		// The series is matched by identity; every overlay holding it goes.
		for (Iterator<Overlay> it = overlays.iterator(); it.hasNext();) {
			Overlay overlay = it.next();
			if (overlay.series == series) {
				overlay.chart.getData().remove(series);
				getChildren().remove(overlay.chart);
				it.remove();
			}
		}
		// The series may also be one of the base chart's own.
		if (base != null) base.getData().remove(series);
		// Entries carry their series as user data, set in addLegendEntry.
		legend.getChildren().removeIf(entry -> entry.getUserData() == series);
		requestLayout();
	}

	public Node getLegend() {
		return legend;
	}

	/**
	 * Both bounds or neither: one null bound also means auto-ranging. For example, lo 0 and hi 50
	 * give a tick unit of 5.
	 */
	private static void setRange(NumberAxis axis, Double lo, Double hi) {
		if (lo != null && hi != null) {
			axis.setAutoRanging(false);
			axis.setLowerBound(lo);
			axis.setUpperBound(hi);
			// Ten tick intervals over the range, as the panels do for the x axis.
			axis.setTickUnit((hi - lo) / 10.0);
		} else {
			axis.setAutoRanging(true);
		}
	}

	private void style(Series<Number, Number> series, Color color) {
		// No node yet means nothing to style.
		if (series.getNode() != null)
			series.getNode().setStyle("-fx-stroke: " + toRGBCode(color) + "; -fx-stroke-width: " + strokeWidth + "px;");
	}

	private void addLegendEntry(Series<Number, Number> series, Color color) {
		Line mark = new Line(0, 0, 16, 0);
		mark.setStroke(color);
		mark.setStrokeWidth(strokeWidth);
		Label entry = new Label(series.getName() == null ? "" : series.getName(), mark);
		entry.setTextFill(color);
		entry.setStyle("-fx-font-weight: bold");
		entry.setUserData(series);
		legend.getChildren().add(entry);
	}

	private static String toRGBCode(Color color) {
		// Each channel runs 0..1, is scaled to 0..255 and truncated; for example, red 0.5 gives
		// 127, or 7F. Opacity is dropped.
		return String.format("#%02X%02X%02X", (int) (color.getRed() * 255), (int) (color.getGreen() * 255),
				(int) (color.getBlue() * 255));
	}

	/**
	 * The plot area of a chart, in this pane's coordinates.
	 */
	private Bounds plotBounds(LineChart<Number, Number> chart) {
		Node plot = chart.lookup(".chart-plot-background");
		Bounds bounds = plot.getLayoutBounds();
		// Stops at this pane. For a chart outside it, the walk ends at the root, giving the root's
		// coordinates.
		for (Node n = plot; n != null && n != this; n = n.getParent())
			bounds = n.localToParent(bounds);
		return bounds;
	}

	@Override
	protected double computePrefWidth(double height) {
		if (base == null) return super.computePrefWidth(height);
		// One AXIS_WIDTH per overlay beside the base chart. For example, a base of 500 with two
		// overlays gives 640 plus the insets.
		return snappedLeftInset() + base.prefWidth(height) + overlays.size() * AXIS_WIDTH + snappedRightInset();
	}

	@Override
	protected double computePrefHeight(double width) {
		if (base == null) return super.computePrefHeight(width);
		// The overlays add no height; they lie over the base chart.
		return snappedTopInset() + base.prefHeight(width) + snappedBottomInset();
	}

	/**
	 * The base chart gets the width less the room of the extra axes. Each overlay is laid out
	 * once at the base chart's size, then grown by the difference of the plot areas (its axes keep
	 * their size) and moved so that its plot area lies on the base chart's; its y axis is then
	 * shifted right past the axes before it.
	 */
	@Override
	protected void layoutChildren() {
		if (base == null) return;
		double x0 = snappedLeftInset(), y0 = snappedTopInset();
		double w = getWidth() - x0 - snappedRightInset();
		double h = getHeight() - y0 - snappedBottomInset();
		// Never below 0. For example, 600 px with three overlays leaves 390 for the base chart.
		double bw = Math.max(0, w - overlays.size() * AXIS_WIDTH);
		base.resizeRelocate(x0, y0, bw, h);
		// Laid out now, so its plot area is in place before the overlays are matched to it.
		base.layout();
		Bounds target = plotBounds(base);
		for (int i = 0; i < overlays.size(); i++) {
			LineChart<Number, Number> chart = overlays.get(i).chart;
			chart.resizeRelocate(x0, y0, bw, h);
			chart.layout();
			Bounds got = plotBounds(chart);
			// The overlay's right y axis takes room from its plot. For example, if the base plot
			// is 400 wide and the overlay plot 330, the overlay grows by 70, so its plot is 400
			// too.
			double cw = Math.max(0, bw + target.getWidth() - got.getWidth());
			double ch = Math.max(0, h + target.getHeight() - got.getHeight());
			chart.resizeRelocate(x0, y0, cw, ch);
			chart.layout();
			got = plotBounds(chart);
			// Both bounds are in this pane's coordinates with the chart at x0, so x0 plus their
			// difference puts the plot areas on top of each other.
			chart.relocate(x0 + target.getMinX() - got.getMinX(), y0 + target.getMinY() - got.getMinY());
			// Translation leaves the layout alone: overlay 0's axis stays at the plot's right
			// edge, overlay 1's sits 70 further right, and so on.
			chart.getYAxis().setTranslateX(i * AXIS_WIDTH);
		}
	}
}
