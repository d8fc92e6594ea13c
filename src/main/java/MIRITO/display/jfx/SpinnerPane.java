/*
 * Shows a numeric input built from two spinners, a mantissa and an exponent.
 * MIRITO.comp.Spinner.computeValue combines them with a base into one double held in spinValue.
 * The constructor loads the FXML layout with this object as both root and controller before it
 * touches any injected control. Every change to either spinner recomputes spinValue and the shown
 * text. Callbacks registered through addListener receive the current values at once and again on
 * each later change.
 */
package MIRITO.display.jfx;

import MIRITO.comp.util.Controller;
import MIRITO.util.TriConsumer;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class SpinnerPane extends AnchorPane implements InputPane<TriConsumer<Double,Integer,Double>> {
	@FXML
	private Spinner<Double> mantissaSpin;
	@FXML
	private Spinner<Integer> exponentSpin;

	@FXML
	private VBox main;
	@FXML
	private Label valueDisplay;
	@FXML
	private Label unitDisplay;
	@FXML
	private Label title;
	@FXML
	private Label expoLabel;
	@FXML
	private AnchorPane expoPane;
	private String myId;
	private Controller control;
	private int size;
	private double base;

	private DoubleProperty spinValue = new SimpleDoubleProperty();

	public SpinnerPane(Controller c, InputRec.SpinnerRec rec){
		// The unit variant of the record selects a different layout file; both layouts must define
		// every @FXML field used below.
		String fxmlFile = rec.isUnit()? "spinner1.fxml" : "spinner.fxml";

		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource(fxmlFile));
			loader.setController(this);
			loader.setRoot(this);
			loader.load();
		}
		catch (Exception e) { e.printStackTrace(); }

		this.control = c;
		this.myId = rec.id;
		this.size = rec.size;
		title.setText(rec.text);
		int len = rec.text.split("\n").length;
		// Moves the spinner block down 12 px for each title line after the first, so a two-line
		// title gives -3 + 12 = 9.
		double drop = -3 + 12*(len-1);
		AnchorPane.setTopAnchor(main,drop);
		SpinnerValueFactory<Integer> expoFactory =
			new SpinnerValueFactory.IntegerSpinnerValueFactory(rec.emin, rec.emax, rec.evalue);
		SpinnerValueFactory<Double> mantFactory =
			new SpinnerValueFactory.DoubleSpinnerValueFactory(rec.mmin, rec.mmax, rec.mvalue, rec.step);
		mantFactory.setConverter(mconvert);
		exponentSpin.setValueFactory(expoFactory);
		mantissaSpin.setValueFactory(mantFactory);
		exponentSpin.valueProperty().addListener((obs, ov, nv) -> computeValue());
		mantissaSpin.valueProperty().addListener((obs, ov, nv) -> computeValue());
		expoLabel.setText(rec.base);
		unitDisplay.setText(rec.unit);
		// Any base other than "e" must parse as a number, or the constructor throws
		// NumberFormatException.
		base = "e".equals(rec.base) ? Math.E : Double.parseDouble(rec.base);
		// A base of "1" hides the exponent controls, though the exponent value still goes into
		// computeValue.
		if(rec.base.equals("1")){
			getChildren().remove(expoPane);
		}
		// Sets spinValue and the label before any listener can be registered.
		computeValue();
	}

	// Compute new spinner value
	private void computeValue() {
		spinValue.setValue(MIRITO.comp.Spinner.computeValue(
			mantissaSpin.getValue(), exponentSpin.getValue(), base));
		valueDisplay.setText(mconvert.toString(spinValue.get()));
	}

	// Add listening
	public void addListener(Function<String,TriConsumer<Double,Integer,Double>> f){
		control.setResettable();
		// Pushes the current values once, so the receiver starts in sync before any change
		// happens.
		f.apply(myId).accept(mantissaSpin.getValue(), exponentSpin.getValue(), spinValue.doubleValue());
		spinValue.addListener((obs,ov,nv) -> {
			// The callback is looked up again by id on every change rather than cached.
			f.apply(myId).accept(mantissaSpin.getValue(), exponentSpin.getValue(), nv.doubleValue());
		});
	}

	public Node getPane(){ return this; }
	public String getTitle(){ return title.getText(); }
	public String getMyId(){ return myId; }

	/**
	 * A single converter shared by all instances, used both to format the displayed value and to
	 * parse typed mantissa text.
	 */
	public static StringConverter<Double> mconvert = new StringConverter<Double>(){
		// Uses the default locale, so decimal and grouping signs follow the platform settings.
		private final NumberFormat df = NumberFormat.getInstance();
		{
			df.setMaximumFractionDigits(8);
		}
		public final String toString(Double n){
			if(n == null) return "";
			else return df.format(n);
		}
		public final Double fromString(String s){
			if(s == null) return null;
			else {
				try{
					s = s.trim();
					// Blank input maps to null, the same as a null string.
					if(s.length() <= 0) return null;
					else return df.parse(s).doubleValue();
				}
				catch(ParseException e){
					// Unparseable text surfaces as an unchecked exception instead of a checked
					// one.
					throw new RuntimeException(e);
				}
			}
		}
	};
}
