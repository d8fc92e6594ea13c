/*
 * Edits the properties of a compartment display model in a form. The constructor loads the form
 * with this object as controller, and init wires the name label to a popup selector. install
 * copies the model's values into the fields and then binds each model property to its field, so
 * later edits flow one way from field to model. unInstall drops those bindings and blanks the
 * fields. replaceText lets the popup write a chosen name into whichever reference field currently
 * holds focus.
 */
package plugins.compdisplay;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import nova.MainApp;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.properties.PropertyController;

import plugins.NMCompDisplay;

public class CompDisplayPropertyController extends PropertyController<NMCompDisplay> {
    private PropertyPaneController propertyPaneController;

    @FXML private BorderPane compDisplayPropertyPane;
    
    @FXML private Label nameLabel;
    @FXML private Label captionLabel;
    @FXML private Label unitLabel;
    @FXML private TextField nameField;
    @FXML private TextField captionField;
    @FXML private TextField unitField;
    @FXML private NumberField loField;
    @FXML private NumberField hiField;
    @FXML private TextField baseField;
    @FXML private TextField compField;

    /**
     * Either baseField or compField while one of them has focus, otherwise null.
     */
    private TextField lastFocused;

    public CompDisplayPropertyController() {
        // Load the fxml file and create the pane for the property view.
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource("CompDisplayProperty.fxml"));
        loader.setController(this);

        try {
            // A load failure is only printed, which leaves the injected fields null.
            loader.load();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;

        // lines that lead to the popup selectors
        mainApp.bindPopup(nameLabel, "CompDisplay",
                mouseEvent -> fieldSelectAll(mouseEvent));
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();

        // Focus on a reference field makes it the popup target and marks the controller alive;
        // losing focus clears both.
        baseField.focusedProperty().addListener(
                (observableValue, oldValue, newValue) -> {
                    lastFocused = (newValue ? baseField : null);
                    alive = newValue;
                });
        compField.focusedProperty().addListener(
                (observableValue, oldValue, newValue) -> {
                    lastFocused = (newValue ? compField : null);
                    alive = newValue;
                });

    }

    @Override
    public void install(NMCompDisplay model) {
        this.model = model;
        
        // Bind properties to fields
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();
        // A bound text property cannot be set, so any binding is dropped before the caption is
        // written.
        captionField.textProperty().unbind();
        captionField.setText(this.model.getCaption());
        loField.setValue(this.model.getLo());
        hiField.setValue(this.model.getHi());
        baseField.setText(this.model.getBaseName());
        compField.setText(this.model.getValueName());
        unitField.setText(this.model.getUnit());

        // Fields are filled before binding because binding a model property copies the field's
        // current value into it, which would overwrite the model with stale text.
        this.model.nameProperty().bind(nameField.textProperty());
        this.model.captionProperty().bind(captionField.textProperty());
        this.model.loProperty().bind(loField.valueProperty());
        this.model.hiProperty().bind(hiField.valueProperty());
        this.model.baseNameProperty().bind(baseField.textProperty());
        this.model.valueNameProperty().bind(compField.textProperty());
        this.model.unitProperty().bind(unitField.textProperty());

        // Registers with the pane only after all bindings are in place.
        propertyPaneController.installProperty(this);
    }

    public void unInstall() {
        // With nothing installed there is nothing to unbind, so repeated calls are harmless.
        if (model == null)
            return;

        super.unInstall();

        captionField.textProperty().unbind();
        model.nameProperty().unbind();
        model.captionProperty().unbind();
        model.loProperty().unbind();
        model.hiProperty().unbind();
        model.baseNameProperty().unbind();
        model.valueNameProperty().unbind();
        model.unitProperty().unbind();

        // Blanks the range, reference and unit fields; name and caption are rewritten by the next
        // install.
        clear();

        propertyPaneController.unInstallProperty();
    }

    private void clear() {
        loField.setText("");
        hiField.setText("");
        baseField.setText("");
        compField.setText("");
        unitField.setText("");
    }

    /** Button to select the name in the text field */
    @FXML
    private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    /**
     * Callback from the variable "popup": puts the text into the last
     * focused field.
     */
    @Override
    public void replaceText(String text) {
        // There is no target when neither reference field has focus, and the text is then dropped.
        if (lastFocused == null)
            return;
        lastFocused.setText(text);
        model.touch();
    }

    /** Click on main background to take focus */
    @FXML protected void unFocus(MouseEvent mouseEvent) {
        super.unFocus(mouseEvent);
    }

    public Pane getPane() {
        return compDisplayPropertyPane;
    }
    public TextField getNameField() {
        return nameField;
    }
}
