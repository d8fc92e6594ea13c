/*
 * A right-aligned text field that keeps a double property in step with its text. Typing parses the
 * text into the value, and a change to the value rewrites the text. The flag field stops each of
 * these updates from triggering the other. When nf is set, the text goes through nf for both
 * parsing and display; otherwise Double and Integer are used. Integer mode only changes how the
 * value is shown and, in setValue, truncates the stored number.
 */
package MIRITO.comp.plugin.jfx.util;

import java.text.NumberFormat;
import java.text.ParseException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;

public class NumberField extends TextField
{
	private DoubleProperty value = new SimpleDoubleProperty();
	/**
	 * When set, this also rounds parsed input: if nf allows two fraction digits, the text "1.239"
	 * parses to 1.24.
	 */
	public NumberFormat nf = null;
	private boolean integer = false;
	private boolean flag = false;

	public NumberField()
	{
		setStyle("-fx-font-family: Monaco; -fx-font-size: 11"); //$NON-NLS-1$
		setAlignment(Pos.CENTER_RIGHT);
		textProperty().addListener((ov, oldValue, newValue)->
		{
			try
			{
				if(flag)
					return;

				flag = true;
				// Empty text sets the value to 0; text that fails to parse leaves the value as it
				// was.
				if(newValue.length() == 0)
					value.set(0);
				else
					value.set(nf == null ? Double.parseDouble(newValue) :
						nf.parse(nf.format(nf.parse(newValue).doubleValue())).doubleValue());
				flag = false;
			}
			catch(NumberFormatException | ParseException e)
			{
				flag = false;
			}
		});

		setOnAction(t ->
		{
			if(nf == null)
				setText(integer ? Integer.toString(value.intValue()) : Double.toString(value.doubleValue()));
			else
				setText(integer ? nf.format(value.intValue()) : nf.format(value.doubleValue()));
			// Pressing Enter reformats the text from the value and then moves focus to the parent,
			// so the user sees the stored number.
			getParent().requestFocus();
			t.consume();
		});

		value.addListener((ov, oldValue, newValue)->
		{
			if(flag)
				return;
			if(nf == null)
				setText(integer ? Integer.toString(newValue.intValue()) : Double.toString(newValue.doubleValue()));
			else
				setText(integer ? nf.format(value.intValue()) : nf.format(value.doubleValue()));
		});

		focusedProperty().addListener((ov, oldValue, newValue)->
		{
			if(!newValue && getText().length() == 0)
				setText(nf == null ? "0.0" : nf.format(0.0)); //$NON-NLS-1$
		});
	}

	public void setValue(Number number)
	{
		// In integer mode, 3.7 is stored as 3. The value listener rewrites the text once here, and
		// setting flag then stops the second setText from being parsed back.
		value.set(integer ? number.intValue() : number.doubleValue());
		flag = true;
		if(nf == null)
			setText(integer ? Integer.toString(number.intValue()) : Double.toString(number.doubleValue()));
		else
			setText(integer ? nf.format(number.intValue()) : nf.format(number.doubleValue()));
		flag = false;
	}

	public void clearText()
	{
		setText("");
	}

	public Number getValue()
	{
		return value.get();
	}

	public DoubleProperty valueProperty()
	{
		return value;
	}

	@Override
	public void replaceSelection(String text)
	{
		// The whole inserted string has to match, so only a single lowercase letter is refused;
		// longer pasted text is let through.
		if(!text.matches("[a-z]")) //$NON-NLS-1$
			super.replaceSelection(text);
	}

	public boolean isInteger()
	{
		return integer;
	}

	public void setInteger(boolean integer)
	{
		this.integer = integer;
	}
}
