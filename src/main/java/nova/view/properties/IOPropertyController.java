/*
 * Base for property controllers of components with a name field and an optional caption field.
 * While the name field has focus and the caption was empty when focus arrived, each name edit or
 * press of Enter copies NVUtil.uncleanup of the name into the caption; losing focus removes those
 * listeners. Focusing the caption releases any binding on its text. Subclasses must call
 * initialize with their fields before install. A null caption field makes every caption step a
 * no-op.
 */
package nova.view.properties;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

import nova.model.components.IOComponent;
import nova.model.components.NMComponent;
import nova.util.NVUtil;

/**
 * Base controller handling the name and caption fields of I/O components.
 */

public abstract class IOPropertyController<T extends IOComponent<?>> extends PropertyController<T> {

    private TextField nameField;
    private TextField captionField;

    /**
     * Listener objects are kept as fields so install and unInstall add and remove the same
     * instances.
     */
    private ChangeListener<? super Boolean> nmFocus = new ChangeListener<Boolean>() {
        ChangeListener<String> capListener = (value, oldValue, newValue) -> {
            if (captionField != null) {
                captionField.setText(NVUtil.uncleanup(newValue));
            }
        };
        EventHandler<ActionEvent> actListener = e -> {
            if (captionField != null) {
                captionField.setText(NVUtil.uncleanup(nameField.getText()));
            }
        };

        @Override
        public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
            if (newValue) { // gains focus
                // Auto-fill starts only if the caption is empty when the name field gains focus;
                // for example, typing "a_b" then fills the caption with uncleanup("a_b") after
                // each keystroke.
                if (captionField == null || captionField.getText().length() == 0) { // not yet specified
                    nameField.setOnAction(actListener);
                    nameField.textProperty().addListener(capListener);
                }
            } else { // cancel listener on lose focus
                nameField.textProperty().removeListener(capListener);
                nameField.setOnAction(null);
            }
        }
    };

    private ChangeListener<? super Boolean> cpFocus = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
            if (newValue && captionField != null) {
                // Releases any binding on the caption text so the user can type into it.
                captionField.textProperty().unbind();
            }
        }
    };

    /*
     * initialized called by extending class
     */
    public void initialize(TextField nameField, TextField captionField) {
        super.initialize();
        this.nameField = nameField;
        this.captionField = captionField;

        this.nameField.focusedProperty().addListener((value, oldValue, newValue) -> setAlive(newValue));
        if (captionField == null) return;

        this.captionField.focusedProperty().addListener((value, oldValue, newValue) -> {
            // Changes are disabled on mainApp for as long as the caption field holds focus.
            mainApp.setChangesDisabled(newValue);
            setAlive(newValue);
        });

        // Enter in the caption moves focus to its parent, which ends editing and fires the
        // focus-lost handler above.
        this.captionField.setOnAction((e -> {
            captionField.getParent().requestFocus();
            e.consume();
        }));
    }

    @Override
    public void multiInstall(NMComponent<?>[] models) {
        super.multiInstall(models);
        if (captionField == null) return;
        // Multi mode empties and disables the caption field; unInstall enables it again.
        captionField.setText("");
        captionField.setDisable(true);
    }

    public void install() {
        multiMode = false;
        nameField.focusedProperty().addListener(nmFocus);
        if (captionField == null) return;
        captionField.focusedProperty().addListener(cpFocus);
    }

    @Override
    public void unInstall() {
        super.unInstall();
        nameField.focusedProperty().removeListener(nmFocus);
        if (captionField == null) return;
        captionField.setDisable(false);
        captionField.focusedProperty().removeListener(cpFocus);
    }
}
