package nova.util;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;

/**
 * A text field that supports formated output of double. If a value is changed by the user,
 * the new value will be parsed and made available by the "value" property.
 */
public class NumberField extends TextField {

    // FIELDS -------------------------------------------------------------------------------------

    /**
     * Stores the current double value of the TextField.
     */
	private DoubleProperty value = new SimpleDoubleProperty();

    // format used for the output, without grouping
    public NumberFormat nf = null;

    // stores which type we are feeding
    private boolean integer = false;


    // CONSTRUCTORS -------------------------------------------------------------------------------

    public NumberField()
    {
        super();
    	nf = NumberFormat.getInstance(Locale.US);
    	nf.setGroupingUsed(false);

    	setStyle("-fx-font-family: Monaco; -fx-font-size: 11");
        setAlignment(Pos.CENTER_RIGHT);
        addEventFilter(ActionEvent.ACTION, (e) -> action() );

        // show the value whenever it changes
        value.addListener( (observable, oldValue, newValue) -> show( newValue ) );

        focusedProperty().addListener((
        		ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean isFocused) -> {
            // Focus lost -> reformat the number
            if (!isFocused)
                action();
        } );
    }
    // ACTIONS ------------------------------------------------------------------------------------

    private void action()
    {
        String text = getText();
        if (text.length() == 0) {
            setText("0.0");
            value.set(0.0);
        } else {
            try {
                // Unparseable text leaves value as it was.
                value.set(Double.parseDouble(text));
            } catch (NumberFormatException e) {
            }
        }
        // last, format the number if the entered text was a valid number
        show(value.getValue());
        // Losing focus triggers the focus listener, which runs action a second time on the
        // formatted text.
        getParent().requestFocus();	        // remove focus
    }

    // OPERATIONS ---------------------------------------------------------------------------------
    public void  setValue(Number v) {
        // In integer mode 2.7 is stored as 2.
        value.set(integer ? v.intValue(): v.doubleValue());
        // Runs after the listener has shown the formatted value, so the raw form stays visible,
        // e.g. 0.30000000000000004.
        setText(integer ? Integer.toString(v.intValue()) : Double.toString(v.doubleValue()));
    }
    public void clearText() {	// will clear text, but value redundant
    	// A later action on the empty text sets the value to 0.
    	setText("");
    }
    public Number getValue() {
        return value.get();
    }

    public DoubleProperty valueProperty()
    {
        return value;
    }

    private void show(Number v)
    {
        // format double value
    	String text;
    	if (nf==null)text = integer ? Integer.toString(v.intValue()) : Double.toString(v.doubleValue());
    	else { text = integer ? nf.format(v.intValue()) : nf.format(v.doubleValue());	}
    	// in case of presentation of a non-zero variable as zero, use the default
    	if (Double.parseDouble(text) == 0.0 && v.doubleValue() != 0) text = v.toString();
        // update text in super class
        setText(text);
    }

    public boolean isInteger() {
		return integer;
	}
	public void setInteger(boolean integer) {
		this.integer = integer;
	}
	public void setMaximumFractionDigits(int nrdig) {
		if (nf!=null) nf.setMaximumFractionDigits(nrdig);
	}

}
