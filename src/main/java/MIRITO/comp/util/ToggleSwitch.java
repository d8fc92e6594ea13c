/*
 * A two-part on/off switch: a label showing the state text next to a button, both halves bound to
 * half the control's width. Clicking either flips the switchedOn property, and a listener added in
 * the constructor rewrites the label's text and colours and moves the label or button to the
 * front. Callers can observe changes through switchOnProperty or addListener, which resolves a
 * consumer by myId each time the value changes.
 */
package MIRITO.comp.util;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class ToggleSwitch extends HBox {

	private static final String ONCOLBG = "lightgreen";
	private static final String ONCOLFILL = "blue";
	private static final String OFFCOLBG = "red";
	private static final String OFFCOLFILL = "white";
	private final Label label = new Label();
	private final Button button = new Button();
	private SimpleBooleanProperty switchedOn = new SimpleBooleanProperty(false);
	/**
	 * Public colours are read when the state changes, so changing them takes effect on the next
	 * toggle, not on the current look.
	 */
	public String onColBg = ONCOLBG, onColFill = ONCOLFILL;
	public String offColBg = OFFCOLBG, offColFill = OFFCOLFILL;

	public String myId;
	
	public ToggleSwitch() {
		this(false);
	}

	public ToggleSwitch(boolean switchedOn) {
		this("OFF", "ON", switchedOn);
	}

	public ToggleSwitch(final String switchOffLabel, final String switchOnLabel) {
		this(switchOffLabel, switchOnLabel, false);
	}

	/**
	 * Label and styling should succinctly describe the state of this button.
	 * 
	 * @param switchOffLabel
	 * @param switchOnLabel
	 * @param switchedon
	 *            Initial state
	 */
	public ToggleSwitch(String switchOffLabel, String switchOnLabel, boolean switchedon) {

		init(switchOffLabel, switchOnLabel, switchedon);

		// Added after init sets the initial value, so it does not fire for the starting state;
		// init's setStyle provides that look.
		this.switchedOn.addListener((ChangeListener<Boolean>) (ov, t, t1) -> {
			if (t1) {
				label.setText(switchOnLabel);
				label.setStyle(String.format(Locale.US, "-fx-background-color: %s; -fx-text-fill: %s;", onColBg, onColFill));
				label.toFront();
			} else {
				label.setText(switchOffLabel);
				label.setStyle(String.format(Locale.US, "-fx-background-color: %s; -fx-text-fill: %s", offColBg, offColFill));
				button.toFront();
			}
		});
	}

	private void init(String switchOffLabel, String switchOnLabel, boolean switchedon) {
		label.setText(switchedon ? switchOnLabel : switchOffLabel);
		if (switchedon) {
			// Child order puts the label on the right when on and on the left when off.
			getChildren().addAll(button, label);
		} else {
			getChildren().addAll(label, button);
		}
		this.switchedOn.set(switchedon);

		button.setOnAction(event -> ToggleSwitch.this.switchedOn.set(!ToggleSwitch.this.switchedOn.get()));

		label.setOnMouseClicked(event -> ToggleSwitch.this.switchedOn.set(!ToggleSwitch.this.switchedOn.get()));

		
		setStyle(switchedon);
		Text off = new Text(switchOffLabel);
		Text on = new Text(switchOnLabel);
		off.applyCss();
		on.applyCss();
		bindProperties();
		// Width comes from standalone Text nodes for both labels, so the wider caption decides the
		// size, plus 70 for the button half.
		double textWidth = Math.max(off.getLayoutBounds().getWidth(), on.getLayoutBounds().getWidth());
		this.setWidth(textWidth+70);
		this.setMinWidth(textWidth+70);
	}
	
	public void setStyle(boolean switchedon){
		label.setAlignment(Pos.CENTER);
		// Only recolours the label; the property and the label text are unchanged.
		label.setStyle(String.format(Locale.US, "-fx-background-color: %s; -fx-text-fill: %s;", switchedon?onColBg:offColBg, switchedon?onColFill:offColFill));
		
		this.setAlignment(Pos.CENTER_LEFT);
	}
	
	public void addListener(Function<String, Consumer<Boolean>> cb){
		this.switchedOn.addListener((ChangeListener<Boolean>)(ov, t, t1) -> {
			// The consumer is looked up on every change with the current myId, so myId can be set
			// after the listener is added.
			Consumer<Boolean> sub = cb.apply(myId);
			sub.accept(t1);
		});
	}
	public boolean getValue(){
		return this.switchedOn.get();
	}

	public SimpleBooleanProperty switchOnProperty() {
		return switchedOn;
	}

	private void bindProperties() {
		// Label and button each take half the width and the full height, so resizing the box
		// resizes both.
		label.prefWidthProperty().bind(widthProperty().divide(2));
		label.prefHeightProperty().bind(heightProperty());

		button.prefWidthProperty().bind(widthProperty().divide(2));
		button.prefHeightProperty().bind(heightProperty());
	}
}
