/*
 * Edits a graph input model through a property sheet built from FXML. Loading the layout calls
 * initialize(), which sets the spinner ranges and the linear/step listener. init() must run before
 * install(), because install() hands the sheet to the stored pane controller. install() copies the
 * model's values into the controls and only then binds each model property to its control, so
 * later edits flow one way, from the sheet into the model. unInstall() releases those bindings,
 * resets some controls and removes the sheet from the pane.
 */
package plugins.graphinput;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import nova.MainApp;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.properties.PropertyController;

import plugins.NMGraphInput;

/**
 * The property sheet controller for GraphInput Objects
 */

public class GraphInputPropertyController extends PropertyController<NMGraphInput> {

    private PropertyPaneController paneContr;
    @FXML private BorderPane graphInputPropertyPane;
    @FXML private Label nameLabel, captionLabel, unitLabel;
    @FXML private TextField nameField, captionField, unitField;
    @FXML private Spinner<Integer> sizeSpin, decSpin;
    @FXML private NumberField valueField, loField, hiField, normField;
    @FXML private RadioButton linearBut, stepBut;
    @FXML private ToggleGroup toggle;

    public GraphInputPropertyController() {
        FXMLLoader loader = new FXMLLoader();
        // The layout file name is the TYPE constant followed by "Property.fxml", resolved relative
        // to this class.
        loader.setLocation(getClass().getResource(NVGraphInput.TYPE + "Property.fxml"));
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param propertyPaneController the property pane controller
     */

    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainapp) {
        this.paneContr = propertyPaneController;
        this.mainApp = mainapp;

        mainapp.bindPopup(nameLabel, NVGraphInput.TYPE, e -> {
           fieldSelectAll(e);
        });

    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();
        // The size spinner accepts 1 to 100 in steps of 1 and starts at 5; the decimals spinner
        // below accepts 0 to 5 and starts at 2.
        SpinnerValueFactory<Integer> valueFactory1 = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 5, 1);
        sizeSpin.setValueFactory(valueFactory1);
        SpinnerValueFactory<Integer> valueFactory2 = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 5, 2, 1);
        decSpin.setValueFactory(valueFactory2);
        nameLabel.setLabelFor(nameField);
        // This fires on every selection change, including the selectToggle call in install(). The
        // model gets true only when linearBut is the new selection.
        toggle.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            model.setLinear(newValue == linearBut);
        });
    }

    @Override
    public void install(NMGraphInput newModel) {
        model = newModel;
        nameField.setText(model.nameProperty().get());
        recordInitialName();
        // A bound text property rejects setText, so any binding is released before the caption is
        // written.
        captionField.textProperty().unbind();
        captionField.setText(model.getCaption());
        sizeSpin.getValueFactory().setValue(model.getSize());
        decSpin.getValueFactory().setValue(model.getPrecision());
        loField.setValue(model.getLo());
        hiField.setValue(model.getHi());
        normField.setValue(model.getNorm());
        valueField.setValue(model.getValue());
        unitField.setText(model.getUnit());
        toggle.selectToggle(model.isLinear() ? linearBut : stepBut);

        // Binding replaces each model value with its control's value, which is why the controls
        // were filled from the model first.
        model.nameProperty().bind(nameField.textProperty());
        model.captionProperty().bind(captionField.textProperty());
        model.sizeProperty().bind(sizeSpin.valueProperty());
        model.precisionProperty().bind(decSpin.valueProperty());
        model.loProperty().bind(loField.valueProperty());
        model.hiProperty().bind(hiField.valueProperty());
        model.normProperty().bind(normField.valueProperty());
        model.valueProperty().bind(valueField.valueProperty());
        model.unitProperty().bind(unitField.textProperty());

        paneContr.installProperty(this);

    }

    @Override
    public void unInstall() {
        // Nothing is released if no model has been installed.
        if (model == null) return;
        super.unInstall();
        captionField.textProperty().unbind();
        // Unbound JavaFX properties keep their last value, so the model keeps the edits. Unbinding
        // before clear() stops the reset values from reaching the model.
        model.nameProperty().unbind();
        model.captionProperty().unbind();
        model.sizeProperty().unbind();
        model.loProperty().unbind();
        model.hiProperty().unbind();
        model.normProperty().unbind();
        model.valueProperty().unbind();
        model.unitProperty().unbind();
        model.precisionProperty().unbind();
        clear();
        paneContr.unInstallProperty();
    }

    /**
     * Puts the size spinner at 1 and decimals at 2, and empties the lo, hi, norm and unit fields.
     */
    private void clear() {
        sizeSpin.getValueFactory().setValue(1);
        decSpin.getValueFactory().setValue(2);
        loField.setText("");
        hiField.setText("");
        normField.setText("");
        unitField.setText("");
    }

    /**
     * FXML handler that selects the whole name and moves keyboard focus to it.
     */
    @FXML private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    @Override
    @FXML protected void unFocus(MouseEvent e) {
        super.unFocus(e);
    }

    @Override
    public Pane getPane() {
        return graphInputPropertyPane;
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }

}
