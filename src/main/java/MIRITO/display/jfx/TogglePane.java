/*
 * Shows a two-state switch made of a button and a coloured label that sit side by side inside
 * main. The boolean property switchedOn holds the state; clicking either the button or the label
 * flips it. A listener installed in the constructor restyles the label and reorders the pair on
 * each change. External code can watch the state through addListener, read it with getValue, or
 * set it from other threads with setToggle, which hands the update to the FX thread.
 */
package MIRITO.display.jfx;

import MIRITO.comp.util.Controller;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class TogglePane extends AnchorPane implements InputPane<Consumer<Boolean>> {
	@FXML
	private HBox main;
	@FXML
	private Text caption;
	@FXML
	private Button button;
	@FXML
	private Label label;

	String myId;

	private SimpleBooleanProperty switchedOn = new SimpleBooleanProperty(false);

	private static final String ONCOLBG = "lightgreen";
	private static final String ONCOLFILL = "blue";
	private static final String OFFCOLBG = "red";
	private static final String OFFCOLFILL = "white";
	public String onColBg = ONCOLBG;
	public String onColFill = ONCOLFILL;
	public String offColBg = OFFCOLBG;
	public String offColFill = OFFCOLFILL;
	

	public TogglePane(Controller c, InputRec.ToggleRec rec){
		super();
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("toggle.fxml"));
			loader.setController(this);
			loader.setRoot(this);
			loader.load();
		}
		catch (Exception e) { e.printStackTrace(); }

		caption.setText(rec.text);
		int len = rec.text.split("\n").length;
		// A caption of three lines places the switch at 15 + 12*2 = 39.
		double drop = 15+12*(len-1);
		AnchorPane.setTopAnchor(main,drop);
		myId = rec.id;
		// The record's colours replace the defaults before any styling is applied.
		this.onColBg = rec.onBkCol;
		this.onColFill = rec.onTextCol;
		this.offColBg = rec.offBkCol;
		this.offColFill = rec.offTextCol;
		setStyle(rec.value);
		// init sets the initial state before the listener below exists, so the first state neither
		// marks the controller resettable nor restyles through that listener.
		init(rec.off, rec.on, rec.value);

		// listen to state change
		switchedOn.addListener((obs,ov,nv) -> {
			c.setResettable();
			// On turns the label green-styled and puts it in front; off puts the button in front.
			if (nv == true) {
				label.setText(rec.on);
				label.setStyle(String.format(Locale.US,
					"-fx-background-color: %s; -fx-text-fill: %s;",
					onColBg, onColFill));
				label.toFront();
			}
			else{
				label.setText(rec.off);
				label.setStyle(String.format(Locale.US,
					"-fx-background-color: %s; -fx-text-fill: %s",
					offColBg, offColFill));
				button.toFront();
			}
		});
	}

	// Initialize components given ON and OFF texts from constructor
	private void init(String offText, String onText, int state) {
		label.setText(state==1?onText:offText);
		main.getChildren().clear();
		// When on, the button comes first and the label second; when off, the order is reversed.
		if (state==1) main.getChildren().addAll(button, label);
		else main.getChildren().addAll(label,button);

		// set initial state
		switchedOn.set(state==1);

		button.setOnAction(e -> switchedOn.set(!switchedOn.get()));
		label.setOnMouseClicked(e -> switchedOn.set(!switchedOn.get()));

		setStyle(state);
		Text offTemp = new Text(offText);
		Text onTemp = new Text(onText);
		offTemp.applyCss();
		onTemp.applyCss();
		bindProperties();
		// Sizes the switch to the wider of the two captions plus 70 px, so captions 40 px and 60
		// px wide give 130 px.
		double labelLen = Math.max(offTemp.getLayoutBounds().getWidth(),
		onTemp.getLayoutBounds().getWidth());
		main.setPrefWidth(labelLen+70);
		main.setMinWidth(labelLen+70);
	}

	// Set colours
	// state: 1 for on, otherwise off
	public void setStyle(int state) {
		label.setAlignment(Pos.CENTER);
		label.setStyle(String.format(Locale.US,
				"-fx-background-color: %s; -fx-text-fill: %s;",
				state == 1 ? onColBg : offColBg,
				state == 1 ? onColFill : offColFill));
		main.setAlignment(Pos.CENTER_LEFT);
	}

	// Notify the main program
	public void addListener(Function<String,Consumer<Boolean>> f){
		// Reports only later changes; unlike the spinner pane, no initial value is pushed.
		switchedOn.addListener((obs,ov,nv) -> f.apply(myId).accept((boolean)nv));
	}

	// [Pull] get the value
	public boolean getValue(){return switchedOn.get();}

	/**
	 * Setting this property directly triggers the same restyling and listeners as a click.
	 */
	public SimpleBooleanProperty switchOnProperty() { return switchedOn; }

	// Needs to be done after loading FXML file
	private void bindProperties(){
		// Button and label each take half of main's width and its full height.
		label.prefWidthProperty().bind(main.widthProperty().divide(2));
		label.prefHeightProperty().bind(main.heightProperty());
		button.prefWidthProperty().bind(main.widthProperty().divide(2));
		button.prefHeightProperty().bind(main.heightProperty());
	}

	public Node getPane() {return this;}
	public String getTitle() {return caption.getText();}
	public String getMyId(){ return myId; }

	/**
	 * Setting the value the switch already holds fires no listeners, because the property does not
	 * report an unchanged value.
	 */
	public void setToggle(Boolean b){
		// The black box sets switches from its command threads; the switch is turned on the FX thread.
		new MIRITO.display.JNSFXPanelFX.Synch(() -> switchedOn.set(b)).schedule();
	}
}
