/*
 * Shows a row of vertical sliders that let the user draw a curve over the simulation clock, and
 * reads values off that curve. In step mode each slider holds a constant value over one equal
 * slice of the clock range. In linear mode each slider is a node, values between nodes are
 * interpolated, and a filled polygon traces the nodes. initFX builds the controls; reset(Clock)
 * then lays the slices over the clock range and restores slider values from the properties map;
 * getValue reads the curve. Every slider change is written back into that map, keyed by slider
 * index.
 */
package sollalio.graphinput;

import MIRITO.Clock;
import MIRITO.comp.plugin.jfx.util.NumberField;
import MIRITO.comp.util.PluginPanel;
import MIRITO.display.JNSFXPanelFX;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.binding.StringExpression;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class GraphInput extends JNSFXPanelFX implements PluginPanel
{
	/**
	 * Column width per slider, for linear and for step mode; sheight is the pixel height that
	 * getPxl and getYValue both treat as the full lo..hi span.
	 */
	final public static Double slwidth = 40D;
	final public static Double sswidth = 60D;
	final public static Double sheight = 250D;

	@FXML
	private BorderPane main;
	@FXML
	private HBox sliderContainer;
	@FXML
	private HBox valueContainer;
	@FXML
	private HBox titleContainer;
	@FXML
	private Pane canvas;
	private Button reset;

	private Tooltip tooltip = new Tooltip();

	private NumberFormat nf = NumberFormat.getInstance();

	private int size, precision;
	private double lo, hi, range, norm, initvalue;

	private ArrayList<Slider> sliders = new ArrayList<>();

	private javafx.scene.shape.Polygon poly;

	private boolean linear = false;
	private double swidth;

	private Label titles[];

	/**
	 * Holds the start x of each column; in step mode one extra entry holds the clock's hi, so five
	 * sliders give six bounds.
	 */
	private Double xstops[];//nodes on X axis for piecewise linear

	/**
	 * Slider values as strings keyed "0".."size-1"; reset reads them back into the sliders, so
	 * values set through setPProperties take effect there.
	 */
	private HashMap<String, String> properties = new HashMap<>();

	/**
	 * Width of one slice of the clock range, used both to lay out xstops and as the run of each
	 * segment when interpolating.
	 */
	private double xrange;
	private Clock clock;

	/**
	 * 
	 * @param norm normalized value (reference point for user)
	 */
	public GraphInput(StringExpression expression, String caption, int size, double initvalue, double lo, double hi,
			double norm, int precision, boolean linear, int seqno, Integer levno)
	{
		super(expression, caption, seqno, levno);
		this.size = size;
		this.initvalue = initvalue;
		this.lo = lo;
		this.hi = hi;
		this.range = hi - lo;
		this.norm = norm;
		this.precision = precision;
		this.linear = linear;
		swidth = linear ? slwidth : sswidth;
		nf.setMaximumFractionDigits(precision);
	}

	@FXML
	private void initialize()
	{

	}

	public Pane build()
	{
		FXMLLoader loader = new FXMLLoader();
		// Each mode has its own layout, and passing this as the controller fills the @FXML fields
		// that addSlider relies on.
		loader.setLocation(getClass().getResource(linear ? "graphinput3.fxml" : "graphinput2.fxml"));
		loader.setController(this);
		try
		{
			loader.load();
			loader.<Pane>getRoot().getStylesheets().add(getClass().getResource("graphinput.css").toString());
			return loader.<Pane>getRoot();
		}
		catch (IOException exception)
		{
			throw new RuntimeException(exception);
		}
	}

	@Override
	public void initFX()
	{
		(new Synch(() ->
		{
			Pane pane = build();
			VBox box = new VBox();

			AnchorPane anchor = new AnchorPane();
			anchor.setStyle("-fx-padding: 0 0 3 0;");

			reset = new Button("Reset");
			reset.setStyle("-fx-font-size: 9;");
			reset.setOnAction(e -> resetSliders());

			if (caption != null)
			{
				Label label = new Label(caption);
				label.setPadding(new Insets(2, 0, 0, 1));
				AnchorPane.setLeftAnchor(label, 0D);
				anchor.getChildren().add(label);
			}
			
			anchor.getChildren().add(reset);

			box.getChildren().addAll(anchor, pane);
			getChildren().add(box);

			if (linear)
			{
				// Node i sits in the middle of column i, so the gray band starts half a column in,
				// at 50/size percent of the width: 10% for five sliders.
				final double pct = 50d / (double) size;
				final String style = String.format(
						"-fx-background-color: linear-gradient(to right, white, white %f%%, gray %f%%, gray %f%%, white %f%%, white);",
						pct,
						pct,
						100d - pct,
						100d - pct);
				canvas.setStyle(style);

				poly = new javafx.scene.shape.Polygon();

				final double pxl = getPxl(initvalue);
				// Points are flattened x,y pairs: a bottom corner, then one node per slider from
				// index 2, then a closing bottom corner, so node id's y is at index 2*id+3, which
				// SliderToValue updates.
				ArrayList<Double> list = new ArrayList<>();
				list.add(swidth / 2d);
				list.add(sheight);
				for (int i = 0; i < size; i++)
				{
					list.add(i * swidth + swidth / 2d);
					list.add(pxl);
				}
				list.add((size * swidth) - swidth / 2d);
				list.add(sheight);
				poly.getPoints().addAll(list);
				poly.setStyle("-fx-fill: blue;");
				canvas.getChildren().add(poly);
			}

			// Allocated here, so reset must not run before initFX has built the sliders.
			titles = new Label[size];
			xstops = new Double[linear ? size : size + 1];

			for (int i = 0; i < size; i++)
			{
				addSlider(i);
			}

			// Taken after the loop because addSlider widens main with each slider; the Reset
			// button is then placed 40 px from that right edge.
			setPrefWidth(main.getPrefWidth());
			setPrefHeight(main.getPrefHeight());
			
			if (reset != null)
				AnchorPane.setLeftAnchor(reset, main.getPrefWidth() - 40D);
		}))
				.schedule();

	}

	private void addSlider(Integer id)
	{
		Slider slider = new Slider();
		sliders.add(slider);//e.g. 0..size-1
		slider.getStyleClass().add(linear ? "graphinputL" : "graphinput");
		slider.setMin(lo);
		slider.setMax(hi);
		slider.setValue(initvalue);
		slider.setId("s" + id);
		// One step of the last shown digit, e.g. 0.01 for precision 2.
		slider.setBlockIncrement(Math.pow(10, -precision));

		// The shared tooltip shows the value under the cursor, and a click jumps the slider there;
		// both map the mouse y through getYValue.
		slider.setOnMouseMoved(e -> tooltip.setText(nf.format(getYValue(e.getY()))));
		slider.setOnMouseClicked(e -> slider.setValue(getYValue(e.getY())));
		Tooltip.install(slider, tooltip);

		// Percent of the track height at the norm value, e.g. 40 for lo 0, hi 100 and norm 40; the
		// track is shaded one colour below that level and blue above it.
		final double fill = 100D * (norm - lo) / (hi - lo);

		slider.setSkin(new FilledSliderSkin(slider));
		if (!linear)
		{
			((FilledSliderSkin) (slider.getSkin()))
					.setTrackStyle(String.format(
							"-fx-background-color: linear-gradient(to top, #ff9999 0%%, #ff9999 %f%%, blue %f%%, blue 100%%);",
							fill,
							fill));
		}

		sliderContainer.getChildren().add(slider);

		NumberField value = new NumberField();
		value.getStyleClass().add("graphinputValue");
		value.setValue(initvalue);
		// Seeds the map so reset can restore this slider even if it is never moved.
		properties.put(id.toString(), Double.toString(initvalue));
		value.nf = nf;
		if (linear)
		{
			value.setStyle("-fx-font-size: 8;");
		}
		value.setText(nf.format(initvalue));
		value.setEditable(false);
		value.getStyleClass().add(linear ? "graphinputValueL" : "graphinputValue");
		value.setPadding(new Insets(0, 2, 0, 2));

		slider.valueProperty().addListener(new SliderToValue(id, value));
		valueContainer.getChildren().add(value);

		Label label = new Label();
		titles[id] = label;
		label.getStyleClass().add(linear ? "graphinputTitleL" : "graphinputTitle");
		titleContainer.getChildren().add(label);

		sliderContainer.setPrefWidth(sliderContainer.getChildren().size() * swidth);
		valueContainer.setPrefWidth(valueContainer.getChildren().size() * swidth);

		main.setPrefWidth(sliderContainer.getChildren().size() * swidth + 2d);
	}

	public void reset(Clock clock)
	{
		this.clock = clock;
		double lo = clock.lo;
		// Step mode splits the clock range into size slices, linear mode into size-1 gaps between
		// nodes; a 0..100 range with five sliders gives 20 or 25. Math.max keeps a single linear
		// node from dividing by zero.
		xrange = (clock.hi - clock.lo) / Math.max(1, linear ? size - 1 : size);

		for (int i = 0; i < size; i++)
		{
			xstops[i] = lo;
			if (linear)
			{
				titles[i].setText(nf.format(lo));
			}
			else
			{
				// With a calendar unit the slice bounds are shown truncated to whole numbers, e.g.
				// 3-5.
				boolean isCalendar = "calendar".equals(clock.getUnit());
				String l = isCalendar ? Integer.toString(new Double(lo).intValue()) : nf.format(lo);
				String h = isCalendar ? Integer.toString(new Double(lo + xrange).intValue()) : nf.format(lo + xrange);

				titles[i].setText(String.format("%s-%s", l, h));
			}
			lo += xrange;
		}
		// Closes the last slice at the clock's end, so getValue can test every step slice as a
		// half-open interval.
		if (!linear)
			xstops[size] = clock.hi;

		for (int i = 0; i < size; i++)
		{
			// Restoring from properties also fires SliderToValue, which writes the same value
			// back.
			sliders.get(i).setValue(Double.parseDouble(properties.get(Integer.toString(i))));
		}

	}

	/**
	 * 
	 * @param x0
	 * @return value at piecewise linear graph for a given x
	 */
	public Double getValue(Double x0)
	{
		// Before the first reset there are no slices, so the curve reads 0.
		if (clock == null)
		{
			return 0d;
		}
		else if (linear && size == 1)
		{
			// A single node has no segment to search or extrapolate: its value holds throughout.
			return sliders.get(0).getValue();
		}
		else if (x0 >= (clock.hi))
		{
			// At or past the end, the last segment is used: the last bar in step mode, or in
			// linear mode the last gap, whose line is extended beyond its end node.
			return getValue(x0, xstops.length - 2);
		}
		// Number of segments; x is matched against half-open intervals [xstops[i0], xstops[i0+1]),
		// so an x below the first stop falls through to 0.
		int i = linear ? size - 1 : size;
		for (int i0 = 0; i0 < i; i0++)
		{
			if (x0 >= xstops[i0] && x0 < xstops[i0 + 1])
			{
				return getValue(x0, i0);
			}
		}
		return 0d;
	}

	private Double getValue(Double x, int i)
	{
		if (linear)
		{
			Double y1 = sliders.get(i).getValue();
			Double y2 = sliders.get(i + 1).getValue();
			Double m = (y2 - y1);
			// Interpolates within one gap: nodes 10 and 30, a stop at 25, xrange 25 and x 30 give
			// 20*0.2+10 = 14.
			return m * ((x - xstops[i]) / xrange) + y1;
		}
		// In step mode the slice's slider value holds throughout the slice.
		return sliders.get(i).getValue();
	}

	private void resetSliders()
	{
		for (Slider s : sliders)
		{
			s.setValue(initvalue);
		}
	}

	private Double getYValue(double y)
	{
		// Inverse of getPxl: y 0 at the top maps to hi and y sheight maps to lo, so y 187.5 with
		// lo 0 and hi 100 gives 25.
		return range * (sheight - y) / sheight + lo;
	}

	/**
	 * Keeps one slider's value field, its properties entry and, in linear mode, its polygon node
	 * in step with the slider.
	 */
	class SliderToValue implements ChangeListener<Number>
	{
		private Integer id;
		private NumberField value;

		public SliderToValue(int id, NumberField value)
		{
			this.id = id;
			this.value = value;
		}

		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
		{
			this.value.setValue(newValue.doubleValue());
			properties.put(id.toString(), Double.toString(newValue.doubleValue()));
			if (!linear)
				return;

			double pxl = getPxl(newValue.doubleValue());
			ObservableList<Double> points = poly.getPoints();
			// Only the y of node id moves; the point layout is built in initFX.
			points.set(2 * id + 3, pxl);
		}
	}

	@Override
	public HashMap<String, String> getPProperties()
	{
		// The live map is returned, so callers see later slider moves.
		return properties;
	}

	@Override
	public HashMap<String, String> setPProperties(HashMap<String, String> properties)
	{

		// Fits the incoming map to the current entry count: missing indices are padded with
		// initvalue and extra ones are removed, which assumes the keys are consecutive indices
		// from 0. The given map itself is changed and adopted.
		int oldsize = this.properties.size();
		int newsize = properties.size();
		if (oldsize > newsize)
		{

			for (Integer i = newsize; i < oldsize; i++)
			{
				properties.put(i.toString(), Double.toString(initvalue));
				this.properties = properties;
			}

		}
		else
		{
			for (Integer i = oldsize; i < newsize; i++)
			{
				properties.remove(i.toString());
			}
		}
		this.properties = properties;

		return this.properties;
	}

	private double getPxl(double value)
	{
		// Pixel y from the top for a value: 25 with lo 0, hi 100 and height 250 gives 187.5.
		return sheight * (hi - value) / range;
	}
}
