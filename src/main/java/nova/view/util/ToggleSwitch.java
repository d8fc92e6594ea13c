package nova.view.util;

import java.util.Locale;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
* Toggle switch made of a label showing the current state text next to a button. Clicking either
* one flips the state.
*/
public class ToggleSwitch extends HBox {

    private final static String ONCOLBG = "lightgreen";
    private final static String ONCOLFILL = "blue";
    private final static String OFFCOLBG = "red";
    private final static String OFFCOLFILL = "white";

    private final Label label = new Label();
    private final Button button = new Button();
    private SimpleBooleanProperty switchedOn = new SimpleBooleanProperty(false);

    public String onColBg = ONCOLBG;
    public String onColFill = ONCOLFILL;
    public String offColBg = OFFCOLBG;
    public String offColFill = OFFCOLFILL;

    /**
     * Creates a two-text switch.
     */
    public ToggleSwitch() {
        this(false);
    }

    /**
     * Initialize a two-text switch with one text starting on
     * @param on whether the switch shows the on state at first
     */
    public ToggleSwitch(boolean on) {
        this("OFF", "ON", on);
    }

    /**
     * Creates a two-text toggle switch
     * @param offText text shown when switched off
     * @param onText text shown when switched on
     */
    public ToggleSwitch(String offText, String onText) {
        this(offText, onText, false);
    }

    /**
     * Creates a toggle switch with the given texts for the off and on states
     * @param offText text shown when switched off
     * @param onText text shown when switched on
     * @param on whether the switch shows the on state at first
     */
    public ToggleSwitch(String offText, String onText, boolean on) {
        init(offText, onText, on);

        // The listener handles later changes; init styles the first state, so setting the property
        // to its current value changes nothing on screen.
        switchedOn.addListener((observable, oldState, newState) -> {
            if (newState) {
                label.setText(onText);
                label.setStyle(String.format(Locale.US, "-fx-background-color: %s; -fx-text-fill: %s;",
                        onColBg, onColFill));
                // Moving a child to the front also moves it to the end of the HBox, so the label
                // and button swap sides on each toggle.
                label.toFront();
            } else {
                label.setText(offText);
                label.setStyle(String.format(Locale.US, "-fx-background-color: %s; -fx-text-fill: %s",
                        offColBg, offColFill));
                button.toFront();
            }
        });
    }

    private void init(String offText, String onText, boolean on) {
        // The order of the children sets the starting side: the label is on the right when on and
        // on the left when off.
        label.setText(on ? onText : offText);
        switchedOn.set(on);

        // this determines the initial view
        if (on) getChildren().addAll(button, label);
        else getChildren().addAll(label, button);

        // Both the button and the label flip the same property, so either one toggles the switch.
        button.setOnAction((e) -> switchedOn.set(!switchedOn.get()));

        label.setOnMouseClicked((e) -> switchedOn.set(!switchedOn.get()));

        setStyle(on);
        bindProperties();
    }

    private void setStyle(boolean on) {
        // Sets a starting width only; the layout of the parent may resize it.
        this.setWidth(80);
        label.setAlignment(Pos.CENTER);
        label.setStyle(String.format(Locale.US, "-fx-background-color: %s; -fx-text-fill: %s;",
                on ? onColBg : offColBg, on ? onColFill : offColFill));

        this.setAlignment(Pos.CENTER_LEFT);
    }

    public SimpleBooleanProperty switchOnProperty() { return switchedOn; }

    private void bindProperties() {
        // The label and button each take half of the switch's width and its full height.
        label.prefWidthProperty().bind(this.widthProperty().divide(2));
        label.prefHeightProperty().bind(this.heightProperty());

        button.prefWidthProperty().bind(this.widthProperty().divide(2));
        button.prefHeightProperty().bind(this.heightProperty());

    }
}
