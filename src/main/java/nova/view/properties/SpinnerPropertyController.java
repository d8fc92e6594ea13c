/*
 * Edits a spinner component's properties in a property sheet, either for one model or for several
 * selected at once. For one model, install copies its values into the fields, records the range
 * values, and binds each model property to its field, so edits go straight into the model. For
 * several models, multiInstall gathers each spinner's properties and hands them to the inherited
 * multiSetup. unInstall checks that min ≤ value ≤ max and emin ≤ evalue ≤ emax, unbinds, and puts
 * the recorded range values back if the check failed. It then clears the fields and tells the
 * owning pane; the expo radio group writes the chosen button's id into the model or models.
 */
package nova.view.properties;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMSpinner;
import nova.util.NumberField;
import nova.view.PropertyPaneController;

/**
 * The View Controller for a spinning number control property sheet.
 */
public class SpinnerPropertyController extends IOPropertyController<NMSpinner> 
{
    // the owning PropertyPaneController
    private PropertyPaneController propertyPaneController;

    // Fx id's:
    @FXML private GridPane grid;
    @FXML private BorderPane sliderPropertyPane;
    @FXML private Label nameLabel;
    @FXML private TextField nameField;
    @FXML private Label captionLabel;
    @FXML private Label unitLabel;
    @FXML private TextField captionField;
    @FXML private Label minLabel;
    @FXML private Label maxLabel;
    @FXML private Label valueLabel;
    @FXML private Label stepLabel;
    @FXML private NumberField minField;
    @FXML private NumberField maxField;
    @FXML private NumberField valueField;
    @FXML private NumberField stepField;
    @FXML private NumberField eminField;
    @FXML private NumberField emaxField;
    @FXML private NumberField evalueField;
    @FXML private TextField unitField;
    @FXML private CheckBox pinnedBox;
    @FXML private ToggleGroup expoGroup = new ToggleGroup();

    // field/label arrays and multiMode properties
    private TextField[] allFields;
    private Label[] allLabels;
    private DoubleProperty[] minProps;
    private DoubleProperty[] maxProps;
    private DoubleProperty[] valueProps;
    private DoubleProperty[] stepProps;
    private DoubleProperty[] eminProps;
    private DoubleProperty[] emaxProps;
    private DoubleProperty[] evalueProps;
    private BooleanProperty[] pinnedProps;
    private StringProperty[] unitProps;
    // values recorded at install, restored on unInstall if the parameters are inconsistent
    private Double oldMin, oldMax, oldValue, oldEMin, oldEMax, oldEValue;
    /**
     * Per-model snapshots for multi mode, indexed like models; step, unit and pinned are not
     * recorded, so revert never restores them.
     */
    private Double[] oldMins, oldMaxes, oldValues, oldEMins, oldEMaxes, oldEValues;
    // expo radio buttons by id
    private HashMap<String, RadioButton> expoButs = new HashMap<>();

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Initializes the controller class.
     * @param propertyPaneController the parent controller which contains the views
     * @param mainApp the main app for e.g. bindPopups
     */
    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp)
    {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;
        mainApp.bindPopup(nameLabel, "Spinner", mouseEvent -> fieldSelectAll(mouseEvent));
    }

    @Override
    @FXML protected void initialize()
    {
        super.initialize(nameField, captionField);

        // Order matters: indices 2 to 5 are the min, max, value and step NumberFields that
        // unInstall casts and checks, and allLabels lines up with allFields shifted by one.
        allFields = new TextField[] { nameField, captionField, minField, maxField, valueField, stepField, unitField };
        allLabels = new Label[] { captionLabel, minLabel, maxLabel, valueLabel, stepLabel, unitLabel};

        // Associate labels and fields for places like highlighting in response to mouse clicks
        nameLabel.setLabelFor(nameField);
        for ( int i = 0; i < allLabels.length; ++i)
        {
            Label label = allLabels[i];
            label.setLabelFor(allFields[i+1]); // i+1 bc nameField is first
            label.setOnMouseClicked( event -> fieldSelectAll(event));
        }

        // Set up expoButs hashmap so we can find buttons by string ID:
        for ( int i = 0; i < 4; ++i)
        {
            // Assumes the group holds at least four toggles and that each of the first four is a
            // RadioButton; the id becomes the key, and the same id string is what gets stored as
            // the model's expo.
            RadioButton button = (RadioButton) expoGroup.getToggles().get(i);
            expoButs.put(button.getId(), button);
        }
        // A selection change is written to the model or models at once, so setting a button
        // programmatically in install or multiInstall also writes that expo back.
        expoGroup.selectedToggleProperty().addListener(
            (ChangeListener<Toggle>) (v, oldToggle, newToggle) -> {
                // no toggle selected (e.g. cleared for differing expos)
                if (newToggle == null)
                    return;
                if (multiMode)
                {
                    // In multi mode every selected spinner gets the same expo, replacing any
                    // differences they had.
                    for ( int j = 0; j < modelCount; ++j)
                        ((NMSpinner) models[j]).setExpo(((RadioButton) newToggle).getId());
                        
                }
                else if (model != null)
                {
                    model.setExpo(((RadioButton) newToggle).getId());
                }
            }
        );
    }

    /**
     * Called to install the Property sheet and associate it with the model
     * @param model the Spinner whose properties are being edited
     */
    @Override
    public void install(NMSpinner model) // aka bind 
    {
        this.model = model;

        nameField.setText(this.model.nameProperty().get());
        recordInitialName(); // inherited

        // Setting the text of a bound JavaFX property throws, so the caption field is unbound
        // before setText.
        captionField.textProperty().unbind();
        captionField.setText(this.model.getCaption());
        super.install();

        // Each assignment also stores the starting value for revert, which uses it if unInstall
        // finds the ranges inconsistent.
        minField.setValue(oldMin = this.model.getMin());
        maxField.setValue(oldMax = this.model.getMax());
        valueField.setValue(oldValue = this.model.getValue());
        stepField.setValue(this.model.getStep());
        unitField.setText(this.model.getUnit());
        eminField.setValue(oldEMin = this.model.getEmin());
        emaxField.setValue(oldEMax = this.model.getEmax());
        evalueField.setValue(oldEValue = this.model.getEvalue());
        pinnedBox.setSelected(this.model.isPinned());
        // The stored expo must equal one of the button ids, otherwise the map lookup yields null.
        if (this.model.getExpo() != null)
            expoButs.get(this.model.getExpo()).setSelected(true);

        // One-way binds: the model follows the fields from here on, and its properties can't be
        // set directly until unInstall unbinds them.
        this.model.nameProperty().bind(nameField.textProperty());
        this.model.captionProperty().bind(captionField.textProperty());
        this.model.minProperty().bind(minField.valueProperty());
        this.model.maxProperty().bind(maxField.valueProperty());
        this.model.valueProperty().bind(valueField.valueProperty());
        this.model.stepProperty().bind(stepField.valueProperty());
        this.model.unitProperty().bind(unitField.textProperty());
        this.model.eminProperty().bind(eminField.valueProperty());
        this.model.emaxProperty().bind(emaxField.valueProperty());
        this.model.evalueProperty().bind(evalueField.valueProperty());
        this.model.pinnedProperty().bind(pinnedBox.selectedProperty());
        
        propertyPaneController.installProperty(this);   
    }

    /**
     * To install Spinners across multiple selected models in the view
     * @param models the array of NMComponents which have been selected in the view
     */
	@Override
	public void multiInstall(NMComponent<?>[] models)
	{
        // modelCount and models, which size and fill the arrays below, are read only after this
        // call.
        super.multiInstall(models);

        minProps = new DoubleProperty[modelCount];
        maxProps = new DoubleProperty[modelCount];
        valueProps = new DoubleProperty[modelCount];
        stepProps = new DoubleProperty[modelCount];
        pinnedProps = new BooleanProperty[modelCount];
        unitProps = new StringProperty[modelCount];
        eminProps = new DoubleProperty[modelCount];
        emaxProps = new DoubleProperty[modelCount];
        evalueProps = new DoubleProperty[modelCount];
        oldMins = new Double[modelCount];
        oldMaxes = new Double[modelCount];
        oldValues = new Double[modelCount];
        oldEMins = new Double[modelCount];
        oldEMaxes = new Double[modelCount];
        oldEValues = new Double[modelCount];
        boolean sameExpo = true;
        // The first spinner's expo is the reference; the loop compares every spinner against it,
        // which needs that first expo to be non-null.
        String expo = ((NMSpinner) models[0]).getExpo();
        for (int i = 0; i < modelCount; ++i)
        {
            final NMSpinner spinner = (NMSpinner) models[i];
            // Example: expos "a", "a", "b" give true, true, then false, and once false it stays
            // false.
            sameExpo = sameExpo && expo.equals(spinner.getExpo());
            minProps[i] = spinner.minProperty();
            maxProps[i] = spinner.maxProperty();
            valueProps[i] = spinner.valueProperty();
            stepProps[i] = spinner.stepProperty();
            pinnedProps[i] = spinner.pinnedProperty();
            unitProps[i] = spinner.unitProperty();
            eminProps[i] = spinner.eminProperty();
            emaxProps[i] = spinner.emaxProperty();
            evalueProps[i] = spinner.evalueProperty();
            oldMins[i] = spinner.getMin();
            oldMaxes[i] = spinner.getMax();
            oldValues[i] = spinner.getValue();
            oldEMins[i] = spinner.getEmin();
            oldEMaxes[i] = spinner.getEmax();
            oldEValues[i] = spinner.getEvalue();
        }

        // Each call passes the spinners' properties, the shared field property, a default, a
        // callback that empties the field and one that shows a value; multiSetup decides which
        // callback runs.
        this.multiSetup(minProps, minField.valueProperty(), 0.0, d -> minField.clearText(), d -> minField.setValue(d));
        this.multiSetup(maxProps, maxField.valueProperty(), 0.0, d -> maxField.clearText(), d -> maxField.setValue(d));
        this.multiSetup(valueProps, valueField.valueProperty(), 0.0, d -> valueField.clearText(), d -> valueField.setValue(d));
        this.multiSetup(stepProps, stepField.valueProperty(), 0.0, d -> stepField.clearText(), d -> stepField.setValue(d));
        // The checkbox has no empty state, so its "clear" callback just unchecks it.
        this.multiSetup(pinnedProps, pinnedBox.selectedProperty(), false, b -> pinnedBox.setSelected(false), b -> pinnedBox.setSelected(b));
        // The unit field gets only a setter callback, with the empty string as default.
        this.multiSetup(unitProps, unitField.textProperty(), "", s -> unitField.setText(s));
        this.multiSetup(eminProps, eminField.valueProperty(), 0.0, d -> eminField.clearText(), d -> eminField.setValue(d));
        this.multiSetup(emaxProps, emaxField.valueProperty(), 0.0, d -> emaxField.clearText(), d -> emaxField.setValue(d));
        this.multiSetup(evalueProps, evalueField.valueProperty(), 0.0, d -> evalueField.clearText(), d -> evalueField.setValue(d));

        // With mixed expos no button stays selected; the listener sees a null toggle and returns,
        // so no model's expo changes.
        if ( ! sameExpo)
            for (Toggle t: expoGroup.getToggles())
            {
                t.setSelected(false);
            }
        else
            for (Toggle t: expoGroup.getToggles())
            {
                RadioButton button = ((RadioButton) t);
                // Selecting the matching button fires the listener, which writes that same expo
                // back to every model.
                if (button.getId().equals(expo))
                    button.setSelected(true);
            } 

        propertyPaneController.installProperty(this);
	}

    /**
     * Restores the six recorded range values, for all selected spinners or for the single model;
     * it must run after unbinding because those setters would throw on bound properties.
     */
    private void revert(boolean multi)
    {
        if (multi)
        {
            for ( int i = 0; i < modelCount; ++i)
            {
                NMSpinner spinner = (NMSpinner) (models[i]);
                spinner.setMin(oldMins[i]);
                spinner.setMax(oldMaxes[i]);
                spinner.setValue(oldValues[i]);
                spinner.setEmin(oldEMins[i]);
                spinner.setEmax(oldEMaxes[i]);
                spinner.setEvalue(oldEValues[i]);
            }
            return;
        }
        if (model == null) return;
        model.setMin(oldMin);
        model.setMax(oldMax);
        model.setValue(oldValue);
        model.setEmin(oldEMin);
        model.setEmax(oldEMax);
        model.setEvalue(oldEValue);
    }

    /**
     * Called to uninstall the PropertyXController and disassociate it from the model
     */
    @Override
    public void unInstall()
    {
        // check params
        boolean revert = false;
        // checkParams only tests the spinner's stored values, so the first call decides; an
        // inconsistency shows one alert, focuses minField and stops the loop.
        for ( int i = 2; i < 6; ++i)
        {
            boolean ok = checkParams((NumberField) allFields[i]);
            if ( ! ok)
            {
                revert = true;
                break;
            }
        }

        // The mode is read before the superclass unInstall runs, and this snapshot decides which
        // models revert restores.
        boolean multiM = multiMode;

        if(multiMode)
        {
            // An early return here also skips clear and the pane's unInstallProperty.
            if (models == null) return;
            super.unInstall();

            // The seven double-property arrays, matching the j < 7 loop below; unit and pinned are
            // unbound on their own.
            DoubleProperty[][] dpls = {minProps, maxProps, valueProps, stepProps, eminProps, emaxProps, evalueProps};
            for ( int i = 0; i < modelCount; ++i)
            {
                unitProps[i].unbind();
                pinnedProps[i].unbind();
                for ( int j = 0; j < 7; ++j)
                    dpls[j][i].unbind();
            }
        }
        else
        {
            if (model == null) return;
            super.unInstall();

            // The caption field's text is unbound here, matching the unbind done in install.
            captionField.textProperty().unbind();
            model.nameProperty().unbind();
            model.captionProperty().unbind();

            model.minProperty().unbind();
            model.maxProperty().unbind();
            model.valueProperty().unbind();
            model.stepProperty().unbind();
            model.eminProperty().unbind();
            model.emaxProperty().unbind();
            model.evalueProperty().unbind();
            model.pinnedProperty().unbind();
            model.unitProperty().unbind();
        }
        // Runs after every bind is released, so the restored values stick and are not overwritten
        // by the fields.
        if (revert) revert(multiM);

        // Clearing comes after unbinding, so emptying the fields never reaches a model.
        clear();
        propertyPaneController.unInstallProperty();
    }

    public void clear()
    {
        // The caption field is left as it is, and model and models become null, so later
        // checkParams calls return true.
        for (TextField field: allFields)
            if (field != captionField) field.setText("");
        model = null;
        models = null;
    }

    @Override
    public Pane getPane() { return sliderPropertyPane; }

    @Override
    public TextField getNameField() { return nameField; }

    @Override
    @FXML
    protected void unFocus(MouseEvent event)
    {
        super.unFocus(event);
    }

    /**
     * Pop-up an alert should spinner parameters become inconsistant
     * @param field - the NumberField having lost focus to check
     */
    public boolean checkParams(NumberField field)
    {
        // A single installed model is checked alone; otherwise every selected spinner is checked
        // and the first inconsistent one ends the loop, so at most one alert appears.
        if ( ! multiMode && model != null) return checkParams(field, model);
        // Nothing installed means nothing to check, which counts as consistent.
        if (models == null) return true;
        for (NMComponent<?> component: models)
        {
            if ( ! checkParams(field, (NMSpinner) component)) return false;
        }
        return true;
    }

    @FXML
    private void expoToggle(Event event)
    {
        // Empty handler kept for the FXML action reference; the real work is done by the group's
        // selection listener.
        ; // just needed to provide something for actionevent
    }

    /**
     * 
     * @param field the field to focus and select if the check fails
     * @param s the spinner whose values to check
     * @return whether the spinner's parameters are consistant
     */
    public boolean checkParams(NumberField field, NMSpinner s)
    {
        double min = (s).getMin();
        double max = s.getMax();
        double value = s.getValue();
        // Example: min 0, max 10, value 12 fails because value ≤ max is false; the expo range
        // (emin, evalue, emax) is only checked when the first range passes.
        boolean error = !(min <= max && min <= value && value <= max);
        if ( ! error)
        {
            double emin = s.getEmin();
            double emax = s.getEmax();
            double evalue = s.getEvalue();
            error = !(emin <= emax && emin <= evalue && evalue <= emax);
        }
        if (error)
        {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("Spinner Parameter Error");
            alert.setContentText("Spinner parameters are inconsistant:\n"
                + "Please insure that\nMinimum Value <= Initial Value <= Maximum Value\n"
                + "Changes to these parameters will revert to their previous values");
            // The alert's own window is kept on top so it is not hidden behind the application
            // while showAndWait blocks.
            Stage owner = (Stage) alert.getDialogPane().getScene().getWindow();
            owner.setAlwaysOnTop(true);
            alert.showAndWait();
            // Focus and full selection go to the given field so the user can retype it at once.
            field.requestFocus();
            field.selectAll();
        }
        return  ! error;
    }
}
