/*
 * Runs the property pane for slider components, editing one NMSlider through install or several
 * through multiInstall. Text, number and checkbox fields are filled from the model first and then
 * bound to the model's properties, so edits reach the model at once. The slider control and the
 * value field share one value, and the slider's range and block increment follow the min, max and
 * step fields. unInstall validates minimum <= value <= maximum on every model, unbinds everything,
 * puts the old min, max and value back if that check failed, and then empties the fields.
 */
package nova.view.properties;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMSlider;
import nova.util.NumberField;
import nova.view.PropertyPaneController;

public class SliderPropertyController extends IOPropertyController<NMSlider> {
	
	private PropertyPaneController propertyPaneController;
	
	@FXML
	private GridPane grid;
	@FXML
    private BorderPane sliderPropertyPane;
	@FXML
	private Label nameLabel;
    @FXML
    private TextField nameField;
    @FXML
    private Label captionLabel;
    @FXML
    private Label unitLabel;
    @FXML
    private TextField captionField;
    @FXML
    private Label minLabel;
    @FXML
    private Label maxLabel;
    @FXML
    private Label valueLabel;
    @FXML
    private Label stepLabel;
    @FXML
    private Slider valueSlider;
    @FXML
    private NumberField minField;
    @FXML
    private NumberField maxField;
    @FXML
    private NumberField valueField;
    @FXML
    private NumberField stepField;
    @FXML
    private TextField unitField;
    @FXML
    private CheckBox pinnedBox;
	
    /**
     * Half the distance from min to max, used as the major tick unit.
     */
    private NumberBinding span;
	private TextField[] allFields;
	private Label[] allLabels;
	private DoubleProperty[] minProps;
	private DoubleProperty[] maxProps;
	private DoubleProperty[] valueProps;
	private DoubleProperty[] stepProps;
	private BooleanProperty[] pinnedProps;
	private StringProperty[] unitProps;
	/**
	 * Values captured by install, restored by revert(false) when validation fails.
	 */
	private Double oldMin;
	private Double oldMax;
	private Double oldValue;
	/**
	 * Per-model values captured by multiInstall, at the same index as models, for revert(true).
	 */
	private Double[] oldMins;
	private Double[] oldMaxes;
	private Double[] oldValues;
	
	/**
	 * Converter for the text-to-slider binding made in unInstall: an empty string parses to 0.0,
	 * and doubles are rounded to the current step and then printed with at most 5 decimals and no
	 * grouping.
	 */
	private NumberFormat nf = new NumberFormat() {
		
		NumberFormat formatter = NumberFormat.getInstance();
		
		{
			formatter.setMaximumFractionDigits(5);
			formatter.setGroupingUsed(false);
		}
		
		@Override
		public Object parseObject(String source) throws ParseException {
			if(source.length() == 0) {
				return 0.0;
			} else {
				try {
					return super.parseObject(source);
				} catch (ParseException e) {
					return null;
				}
			}
		}
		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			// Example: with step 0.25, the value 0.37 becomes 0.25 before it is printed.
			number = roundToStep(number, stepField.getValue().doubleValue());
			return formatter.format(number, toAppendTo, pos);
		}
		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return formatter.format(number, toAppendTo, pos);
		}
		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			
			if(source.length() == 0) {
				return 0.0;
			} else {
				return formatter.parse(source, parsePosition);
			}
		}
	};
	
	@Override
	public void init(PropertyPaneController controller, MainApp mainApp) {
		propertyPaneController = controller;
		this.mainApp = mainApp;
		
		mainApp.bindPopup(nameLabel, "Slider", event -> fieldSelectAll(event));
	}
	
    @Override
    @FXML
    protected void initialize() {
    	super.initialize(nameField, captionField);
    	
    	allFields = new TextField[] {nameField, captionField, minField, maxField, valueField, stepField, unitField};
    	// Each label is one position behind its field, because allFields starts with nameField,
    	// which gets nameLabel separately; so label i goes with field i+1.
    	allLabels = new Label[] {captionLabel, minLabel, maxLabel, valueLabel, stepLabel, unitLabel};
    	
    	nameLabel.setLabelFor(nameField);
    	for(int i = 0; i < allLabels.length; i++) {
    		Label label = allLabels[i];
    		label.setLabelFor(allFields[i+1]);
    		label.setOnMouseClicked(event -> fieldSelectAll(event));
    	}
    	// Example: min 0 and max 10 give a span of 5, so ticks fall at 0, 5 and 10.
    	span = maxField.valueProperty().subtract(minField.valueProperty()).divide(2.0);
    	
    	valueSlider.setShowTickMarks(true);
    	valueSlider.setShowTickLabels(true);
    	
    	valueSlider.maxProperty().bindBidirectional(maxField.valueProperty());
    	valueSlider.minProperty().bindBidirectional(minField.valueProperty());
    	valueSlider.blockIncrementProperty().bindBidirectional(stepField.valueProperty());
    	// If min equals max the span is 0, and the tick unit falls back to 1.
    	valueSlider.majorTickUnitProperty().bind(Bindings.when(span.greaterThan(0)).then(span).otherwise(1));
    	
    	Bindings.bindBidirectional(valueField.valueProperty(), valueSlider.valueProperty());
    	
    	//Set the number of decimal digits to the number of 0's in the step (0.01 -> 2)
    	stepField.valueProperty().addListener((observable, oldStep, newStep) -> {
    		// Examples: step 0.01 gives floor(-2), so 2 digits; step 5 gives floor(0.69) = 0, so 0
    		// digits, since values of 1 or more are clamped to 0 by the min.
    		int digits = -Math.min(0, (int)Math.floor(Math.log10(newStep.doubleValue())));
    		valueField.setMaximumFractionDigits(digits);
    	});
    }
	
	@Override
	public void install(NMSlider model) {
		this.model = model;
		mainApp.setTermConvertDisabled(false);
		
		// The fields are written before the model properties are bound to them; binding first
		// would overwrite the model with whatever the fields held from an earlier model.
		nameField.setText(this.model.nameProperty().get());
		recordInitialName();
		// A bound property cannot be set, so the caption binding is removed before setText.
		captionField.textProperty().unbind();
		captionField.setText(this.model.getCaption());
		super.install();
		minField.setValue(oldMin = this.model.getMin());
		maxField.setValue(oldMax = this.model.getMax());
		stepField.setValue(this.model.getStep());
		valueField.setValue(oldValue = this.model.getValue());
		unitField.setText(this.model.getUnit());
		pinnedBox.setSelected(this.model.isPinned());
		
		this.model.nameProperty().bind(nameField.textProperty());
		this.model.captionProperty().bind(captionField.textProperty());
		this.model.minProperty().bind(minField.valueProperty());
    	this.model.maxProperty().bind(maxField.valueProperty());
    	// The value is bound both ways so that dragging the slider and changes made to the model
    	// both show in the other.
    	this.model.valueProperty().bindBidirectional(valueField.valueProperty());
    	this.model.stepProperty().bind(stepField.valueProperty());
    	this.model.unitProperty().bind(unitField.textProperty());
    	this.model.pinnedProperty().bind(pinnedBox.selectedProperty());
		
		propertyPaneController.installProperty(this);
	}
	
	@Override
	public void multiInstall(NMComponent<?>[] models) {
		
		super.multiInstall(models);
		mainApp.setTermConvertDisabled(false);
		
		// Removes the text-to-slider binding that a multi-mode unInstall creates with nf.
		Bindings.unbindBidirectional(valueField.textProperty(), valueSlider.valueProperty());
		
		minProps = new DoubleProperty[modelCount];
		maxProps = new DoubleProperty[modelCount];
		valueProps = new DoubleProperty[modelCount];
		stepProps = new DoubleProperty[modelCount];
		pinnedProps = new BooleanProperty[modelCount];
		unitProps = new StringProperty[modelCount];
		
		oldMins = new Double[modelCount];
		oldMaxes = new Double[modelCount];
		oldValues = new Double[modelCount];
		
		// Every model is compared with the first; example: mins 0, 0 and maxes 10, 20 leave
		// maxesTheSame false.
		double firstMin = ((NMSlider)models[0]).getMin();
		double firstMax = ((NMSlider)models[0]).getMax();
		boolean minsTheSame = true;
		boolean maxesTheSame = true;
		for(int i = 0; i < modelCount; i++) {
			NMSlider model = (NMSlider)models[i];
			
			minsTheSame = minsTheSame && model.getMin() == firstMin;
			maxesTheSame = maxesTheSame && model.getMax() == firstMax;
			
			minProps[i] = model.minProperty();
			maxProps[i] = model.maxProperty();
			valueProps[i] = model.valueProperty();
			stepProps[i] = model.stepProperty();
			pinnedProps[i] = model.pinnedProperty();
			unitProps[i] = model.unitProperty();
			
			oldMins[i] = model.getMin();
			oldMaxes[i] = model.getMax();
			oldValues[i] = model.getValue();
		}
		
		// The slider is usable only when all models share one range.
		valueSlider.setDisable(!minsTheSame || !maxesTheSame);
		
		// Each call links a per-model property array to a field property, with 0.0, false or "" as
		// the default; the first lambda clears the field and the second writes a given value into
		// it.
		multiSetup(minProps, minField.valueProperty(), 0.0, 
				number -> minField.clearText(), 
				number -> minField.setValue(number));
		multiSetup(maxProps, maxField.valueProperty(), 0.0, 
				number -> maxField.clearText(), 
				number -> maxField.setValue(number));
		multiSetup(valueProps, valueField.valueProperty(), 0.0, 
				number -> valueField.clearText(), 
				number -> valueField.setValue(number));
		multiSetup(stepProps, stepField.valueProperty(), 0.0, 
				number -> stepField.clearText(), 
				number -> stepField.setValue(number));
		multiSetup(pinnedProps, pinnedBox.selectedProperty(), false, 
				bool -> pinnedBox.setSelected(false), 
				bool -> pinnedBox.setSelected(bool));
    	multiSetup(unitProps, unitField.textProperty(), "", 
    			string -> unitField.setText(string));
		
		propertyPaneController.installProperty(this);
	}
	
	/**
	 * Restores only min, max and value; step, unit, pinned, name and caption keep their edited
	 * values. The models' properties must already be unbound, since setting a bound property
	 * throws.
	 */
	private void revert(boolean multi) {
		NMSlider model;
		
		if(multi) {
			for(int i = 0; i < modelCount; i++) {
				model = (NMSlider) models[i];
				model.setMin(oldMins[i]);
				model.setMax(oldMaxes[i]);
				model.setValue(oldValues[i]);
			}
			return;
		}
		
		model = this.model;
		model.setMin(oldMin);
		model.setMax(oldMax);
		model.setValue(oldValue);
		
	}

	@Override
	public void unInstall() {
		mainApp.setTermConvertDisabled(true);
		
		boolean revert = false;
		
		// Indices 2 to 5 are minField, maxField, valueField and stepField; the check reads the
		// models, and the field only gets focus if the check fails, so the loop stops at the first
		// failure to show one alert.
		for(int i = 2; i < 6; i++) {
			if(!checkParams((NumberField)allFields[i])) {
				revert = true;
				break;
			}
		}
		
		// The mode is kept as read on entry and passed to revert after teardown.
		boolean multi = multiMode;
		
		if(multiMode) {
			// With no models installed there is nothing to unbind or check against.
			if(models == null) {
				return;
			}
			
			super.unInstall();
			
			DoubleProperty[][] allProps = {minProps, maxProps, valueProps, stepProps};
			
			for(int i = 0; i < modelCount; i++) {
	    		unitProps[i].unbind();
	    		pinnedProps[i].unbind();
				for(DoubleProperty[] arr : allProps)
	    			arr[i].unbind();
	    	}
			
			// The multi-mode text binding uses nf, so an empty value field reads as 0.0 on the
			// slider.
			Bindings.bindBidirectional(valueField.textProperty(), valueSlider.valueProperty(), nf);
			valueSlider.setDisable(false);
		}
		else {
			if(model == null) {
				return;
			}
			
			super.unInstall();
			
			captionField.textProperty().unbind();
			model.nameProperty().unbind();
			model.captionProperty().unbind();
			model.minProperty().unbind();
			model.maxProperty().unbind();
			model.valueProperty().unbindBidirectional(valueField.valueProperty());
			model.stepProperty().unbind();
			model.pinnedProperty().unbind();
			model.unitProperty().unbind();
		}
		// Reverting runs after unbinding so the setters are not blocked by bindings.
		if(revert) {
			revert(multi);
		}
    	clear();
    	
    	propertyPaneController.unInstallProperty();
	}
	
	public void clear() {
		for(TextField field : allFields) {
			// valueField gets a number instead of empty text; captionField is left as it is.
			if(field == valueField)
				((NumberField)field).setValue(0.0);
			else if (field != captionField)
				field.setText("");
		}
		// Clearing both references makes a later unInstall return early.
		model = null;
		models = null;
	}

	@Override
	public Pane getPane() {
		return sliderPropertyPane;
	}
	
	@Override
	public TextField getNameField() {
		return nameField;
	}
	
	@Override
	@FXML
	protected void unFocus(MouseEvent event) {
		super.unFocus(event);
	}
	
	public boolean checkParams(NumberField field) {
		
		// With no single model, each installed model is checked in turn and the first failure ends
		// the loop; with no models at all the result is true.
		if(multiMode || model == null) {
			if(models == null) {
				return true;
			}
			for(int i = 0; i < modelCount; i++) {
				if(!checkParams(field, (NMSlider) models[i])) {
					return false;
				}
			}
			return true;
		} 
		return checkParams(field, model);
	}
	
	public boolean checkParams(NumberField field, NMSlider model) {
		
		double min = model.getMin();
		double max = model.getMax();
		double value = model.getValue();
		
		// Example: min 0, max 10, value 12 fails; min 5, max 5, value 5 passes.
		boolean valid = min <= max && (min <= value && value <= max);
		
		if(valid == false) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("Slider Parameter Error");
			alert.setContentText("Slider parameters are inconsistant:\nPlease insure that"
					+ "\nMinimum Value <= Initial Value <= Maximum Value"
					+ "\nChanges to these parameters will revert to their previous values");
			// The dialog is kept above other windows, and showAndWait blocks until it is closed;
			// then the given field gets focus with its text selected.
			Stage window = (Stage) alert.getDialogPane().getScene().getWindow();
	        window.setAlwaysOnTop(true);
			alert.showAndWait();
			field.requestFocus();
			field.selectAll();
		}

		return valid;
	}

	//Rounds a number to the nearest multiple of step
	public static double roundToStep(double someNumber, double step) {
		// Example: 0.37 with step 0.25 gives round(1.48) = 1, so 0.25; 0.40 gives round(1.6) = 2,
		// so 0.5.
		return Math.round(someNumber / step) * step;
	}
}
