/*
 * Wraps a JavaFX slider in a panel loaded from FXML, with this object as its root, showing a
 * title, the value rounded to the step, and an optional unit. Listeners given to addListener
 * receive the rounded value under this pane's id: once when a drag ends, and at once for changes
 * made without dragging.
 */
package MIRITO.display.jfx;

import MIRITO.comp.util.Controller;

import java.text.NumberFormat;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class SliderPane extends AnchorPane implements InputPane<Consumer<Double>> {
	public static final NumberFormat nf = InputControlPanel.nf;
	@FXML
	private Slider slider;
	@FXML
	private Text title;
	@FXML
	private VBox main;
	@FXML
	private Label valueDisplay;
	@FXML
	private Label unitDisplay;
	private int size;
	private double step;
	private String myId;
	private Controller control;
	
	public SliderPane(Controller control, InputRec.SliderRec rec) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(this.getClass().getResource("slider.fxml"));
			loader.setController(this);
			loader.setRoot(this);
			loader.load();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		title.setText(rec.text);
		String[] lines = rec.text.split("\n");
		// Each title line past the first adds 12 pixels above the controls; a three-line title
		// puts them 24 + 15 = 39 pixels from the top.
		double topOffset = (lines.length - 1) * 12.0;

		AnchorPane.setTopAnchor(main, topOffset + 15);
		this.control = control;
		myId = rec.id;
		size = rec.size;
		step = rec.step;
		slider.setStyle("-fx-font-size: 10;");
		slider.setMin(rec.min);
		slider.setMax(rec.max);
		slider.setValue(rec.value);
		/*computing tick mark increments*/
		double range = rec.max - rec.min;
		// The tick unit starts at the step, at least 0.01, and grows tenfold until the range spans
		// at most ten units; major ticks use twice that unit when it still fits inside the range.
		// For 0 to 100 with step 1, the unit grows from 1 to 10 and major ticks fall every 20.
		double unit = Math.max(0.01, rec.step);
		while (range / unit > 10) unit*=10;
		double majorTickUnit = (unit*2 < range ? unit*2 : unit);
		
		slider.setMajorTickUnit(majorTickUnit);
		// When one unit covers the whole range, no minor ticks are drawn.
		if (range == unit) slider.setMinorTickCount(0);
		slider.setBlockIncrement(rec.step);
		valueDisplay.setText(nf.format(rec.value));
		if (rec.unit != null && ! rec.unit.isEmpty()) unitDisplay.setText(String.format("%s", rec.unit));
		slider.valueProperty().addListener((obsval, oldval, newval) -> valueDisplay.setText(nf.format(InputControlPanel.roundToStep(newval.doubleValue(), step))));
	}
	
	public void setSlider(Double value) {
		// Values outside the slider's bounds are silently ignored.
		// The black box sets sliders from its command threads; the control is moved on the FX thread.
		if (value >= slider.getMin() && value <= slider.getMax()) new MIRITO.display.JNSFXPanelFX.Synch(() -> slider.setValue(value)).schedule();
	}
	
	/**
	 * While the thumb is dragged, value changes only mark the controller resettable; the
	 * changing-flag listener reports the final value when the drag ends.
	 */
	public void addListener(Function<String, Consumer<Double>> listener) {
		slider.valueChangingProperty().addListener((obsval, oldval, newval) -> {
			if (! newval) {
				control.setResettable();
				listener.apply(myId).accept(InputControlPanel.roundToStep(slider.getValue(), step));
			}
		});
	    /* only fires when value changes */
		slider.valueProperty().addListener((obsval, oldval, newval) -> { 
				control.setResettable();
			    if (! slider.isValueChanging())
				    listener.apply(myId).accept(InputControlPanel.roundToStep(newval.doubleValue(), step)); 
		});
	}

	/**
	 * Rounded to the step, the same as the values listeners receive.
	 */
	public double getValue() {
		return InputControlPanel.roundToStep(slider.valueProperty().doubleValue(), step); 
	}
	
	/**
	 * Sets the slider on the calling thread with no bounds check, unlike setSlider.
	 */
	public void setValue(Double value) {
		slider.setValue(value); 
	}

	public String getMyId() { return myId; }
	public Node getPane() { return this; }
	public String getTitle() { return title.getText(); }
}
