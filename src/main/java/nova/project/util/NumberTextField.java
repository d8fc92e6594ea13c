package nova.project.util;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

/** Converts the value of a traditional <code> TextField </code> to a live <code> DoubleProperty </code>. */

public class NumberTextField {

	private DoubleProperty value = new SimpleDoubleProperty(0);
	/**
	 * False while the listeners here rewrite the text themselves, so the text listener skips those
	 * writes.
	 */
	private boolean flag = true;
	private TextField textField;

	public NumberTextField(TextField textField) {
		this.textField = textField;
		textField.setStyle("-fx-font-size: 11");
		textField.setAlignment(Pos.CENTER_RIGHT);
		StringConverter<Number> numBuffer = new NumberStringConverter();
		TextFormatter<Number> format = new TextFormatter<Number>(numBuffer);
		textField.setTextFormatter(format);
		
		// if the focus of the field is ever lost, reset the field to its stored value
		textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				flag = false;
				// Shows the stored value through Double.toString, so an entered 5 reappears as
				// "5.0".
				textField.textProperty().set(Double.toString(value.get()));
				flag = true;
			}
		});
		
		// if the text of the field ever changes, save the new value in the field 
		textField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> value, String oldText, String newText) {
				// ignore changes made while the text is being reset
				if (!flag) {
					return;
				}
				try {
            		// Empty text counts as 0, so clear() also sets the value to 0.
            		if (newText.length() == 0) {
            			newText = "0";
            		}
            		NumberTextField.this.value.set(Double.parseDouble(newText));
				}
				catch (NumberFormatException e) {
					// Unparsable text is replaced by the previous text, and the value is left
					// unchanged.
					flag = false;
					textField.textProperty().set(oldText);
					flag = true;
				}
			}
		});
	}
	
	/** Clear the text in this field. */
	public void clear() {
		textField.setText("");
	}

	/** Get the current value. */
	public Double getValue() {
		return value.get();
	}

	/** Retrieve the live DoubleProperty. */
	public DoubleProperty valueProperty() {
		return value;
	}
	
	/**
	 * Goes through the text listener, which parses the text into the value.
	 */
	public void set(Number d) {
		textField.setText(d.toString());
	}
}
