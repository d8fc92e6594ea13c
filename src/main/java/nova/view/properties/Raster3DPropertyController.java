/*
 * Drives a JavaFX dialog that edits one 3D raster held by a cell matrix: caption, cell sizes,
 * pins, display interval and a palette of up to eight color/value pairs. initialize wires the
 * controls to one another (enabled states, spinner limits, auto-filled values), and initData,
 * which runs after it, loads the raster's values into the controls and then binds the raster's
 * properties to them, so every edit reaches the raster at once. A duplicate taken before any edit
 * is kept aside. When the stage is hidden, all bindings are released and, unless OK was pressed,
 * the duplicate goes back into the matrix in place of the edited raster.
 */
package nova.view.properties;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import nova.model.components.NMCellMatrix3D;
import nova.model.components.NMHeadless.ColorBinding;
import nova.model.components.NMRaster3D;
import nova.util.NumberField;

public class Raster3DPropertyController {

    @FXML
    private GridPane colorPane0, colorPane1;

    @FXML
    private Label captionLabel, rowHtLabel, colWdLabel, planeDpLabel, lowLabel, hiLabel;

    @FXML
    private Label initPinLabel, displayFreqLabel, defaultColorLabel;

    @FXML
    private TextField captionField;

    @FXML
    private NumberField rowHtField, colWdField, planeDpField;

    @FXML
    private ComboBox<String> inPinBox, outPinBox;

    @FXML
    private CheckBox showValuesBox, interactiveBox;

    @FXML
    private Button initBut;

    @FXML
    private Spinner<Integer> colorSpin, defColorSpin;

    @FXML
    private CheckBox autoFillBox, randomBox;

    @FXML
    private NumberField loColorField, displayIntervalField, hiColorField;

    @FXML
    private ColorPicker colorSwatch0, colorSwatch1, colorSwatch2, colorSwatch3, colorSwatch4, colorSwatch5, colorSwatch6, colorSwatch7;

    @FXML
    private NumberField colorValue0, colorValue1, colorValue2, colorValue3, colorValue4, colorValue5, colorValue6, colorValue7;

    private ColorPicker[] colorSwatch;

    private NumberField[] colorValue;

    /**
     * Default palette, used to seed an empty color list and by handleReset; its eight entries line
     * up by index with the eight swatches.
     */
    private Color[] colors = { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
            Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.WHITE };

    private Stage dialogStage;

    private NMRaster3D model; // New NMRaster3D object for preview and editing
    /**
     * Taken before any control is bound, so it still holds the values the raster had when the
     * dialog opened.
     */
    private NMRaster3D backupModel; // Backup NMRaster3D object in case we cancel out of model.
    private ObservableList<String> inPins = FXCollections.observableArrayList();
    private ObservableList<String> outPins = FXCollections.observableArrayList();
    private ObservableList<ColorBinding> colorBindings;
    /**
     * Read by the stage's on-hidden handler to choose between keeping the edited raster and
     * restoring backupModel.
     */
    private boolean OKflag = false;

    @FXML
    void initialize() {

        // Gathering the injected controls into arrays lets the palette code address slot i by
        // index; both arrays always hold eight entries.
        colorSwatch = new ColorPicker[] {colorSwatch0, colorSwatch1, colorSwatch2, colorSwatch3, colorSwatch4, colorSwatch5, colorSwatch6, colorSwatch7};
        colorValue = new NumberField[] {colorValue0, colorValue1, colorValue2, colorValue3, colorValue4, colorValue5, colorValue6, colorValue7};

        for (int i = 0; i < colorSwatch.length; i++) {
            colorSwatch[i].setValue(colors[i]);
        }

        // Set the displaying interval field as an integer field
        displayIntervalField.setInteger(true);

        // Set up spinner and listeners.
        IntegerSpinnerValueFactory factory = new IntegerSpinnerValueFactory(1, 8, 8);
        // Both spinners allow 1 to 8, matching the eight swatch/value slots.
        colorSpin.setValueFactory(factory);
        IntegerSpinnerValueFactory factory1 = new IntegerSpinnerValueFactory(1, 8, 8);
        defColorSpin.setValueFactory(factory1);
        colorSpin.getValueFactory().valueProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // The default color must not exceed the color count: with colorSpin going from
                    // 8 to 5 and defColorSpin at 7, the value is dropped to 5 first, then the
                    // maximum becomes 5.
                    if (defColorSpin.getValue() > newValue) {
                        defColorSpin.getValueFactory().setValue(newValue);
                    }
                    ((IntegerSpinnerValueFactory) defColorSpin.getValueFactory()).setMax(newValue);  // Make sure default is in range.
                }
        );

        // Bind loColorField, hiColorField, lowLabel, and hiLabel to the autofill checkbox
        loColorField.disableProperty().bind(autoFillBox.selectedProperty().not());
        hiColorField.disableProperty().bind(autoFillBox.selectedProperty().not());
        lowLabel.disableProperty().bind(autoFillBox.selectedProperty().not());
        hiLabel.disableProperty().bind(autoFillBox.selectedProperty().not());

        // Set up listener for autoFillBox
        autoFillBox.selectedProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // While auto-fill is on, the value fields are read-only because interpolate
                    // writes them.
                    setColorFieldEditable(!newValue);
                    if (newValue) {
                        interpolate(null);
                    }
                }
        );

        // Disable the color panes while random colors are selected
        colorPane0.disableProperty().bind(randomBox.selectedProperty());
        colorPane1.disableProperty().bind(randomBox.selectedProperty());

        // Set up inpin and outpin ComboBox for showing all available options.
        inPinBox.setItems(inPins);
        outPinBox.setItems(outPins);

        // Bind interactive selectors and labels to interactiveBox
        defaultColorLabel.disableProperty().bind(interactiveBox.selectedProperty().not());
        initPinLabel.disableProperty().bind(interactiveBox.selectedProperty().not());
        outPinBox.disableProperty().bind(interactiveBox.selectedProperty().not());
        initBut.disableProperty().bind(interactiveBox.selectedProperty().not());
        defColorSpin.disableProperty().bind((interactiveBox.selectedProperty().not()));

        // Set label listeners (Clicking label selects the corresponding value)
        captionLabel.setOnMouseClicked(event -> selectAll(event, captionField));
        rowHtLabel.setOnMouseClicked(event -> selectAll(event, rowHtField));
        colWdLabel.setOnMouseClicked(event -> selectAll(event, colWdField));
        planeDpLabel.setOnMouseClicked(event -> selectAll(event, planeDpField));
        lowLabel.setOnMouseClicked(event -> selectAll(event, loColorField));
        hiLabel.setOnMouseClicked(event -> selectAll(event, hiColorField));

        // Set colorSpin listener to adjust color fields accordingly
        colorSpin.valueProperty().addListener(
                (observable, oldValue, newValue) -> {
                    disableColors(newValue);
                    if (autoFillBox.isSelected()) {
                        // The new count is passed in so the freshly shown slots are filled right
                        // away.
                        interpolate(newValue);
                    }
                }
        );

        // Keep lo below hi: revert a change that would cross the other value.
        loColorField.valueProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // Equality is rejected as well, so lo always stays strictly below hi.
                    if (newValue.doubleValue() >= hiColorField.getValue().doubleValue()) {
                        loColorField.setValue(oldValue);
                    }
                    // Runs whether or not auto-fill is checked, so any lo change rewrites the
                    // first colorSpin value fields.
                    interpolate(null);
                }
        );
        hiColorField.valueProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (newValue.doubleValue() <= loColorField.getValue().doubleValue()) {
                        hiColorField.setValue(oldValue);
                    }
                    interpolate(null);
                }
        );

    }

    // d = cell matrix owning the raster
    // i = index of the raster being edited.
    public void initData(NMCellMatrix3D d, int i, Stage dialogStage) {
        this.dialogStage = dialogStage;
        // The raster is edited in place; backupModel is the only copy of its earlier state.
        model = d.getRaster(i);
        backupModel = model.duplicate();

        // Initialize color bindings.
        colorBindings = model.getColors();

        // A raster with no colors gets the eight defaults valued 0 to 7, and its color count is
        // set to 8 to match.
        if (colorBindings.size() == 0) {
            for (int j = 0; j < colors.length; j++)
                colorBindings.add(new ColorBinding(
                        colors[j],        // The color
                        (double) j));     // Corresponding value
            // Set initial value
            model.setNumCols(colorBindings.size());
        }

        // Set possible connections on pins.
        for (String s : d.getOutPins())
            inPins.add(s);

        for (String s : d.getInPins())
            outPins.add(s);

        // initialize model
        if (model.getInPin() != null && !model.getInPin().isEmpty())
            inPinBox.getSelectionModel().select(model.getInPin());

        if (model.getOutPin() != null && !model.getOutPin().isEmpty())
            outPinBox.getSelectionModel().select(model.getOutPin());

        // Bind inPin to the model
        model.inPinProperty().bind(inPinBox.getSelectionModel().selectedItemProperty());

        // Bind outPin to the model
        model.outPinProperty().bind(outPinBox.getSelectionModel().selectedItemProperty());

        // Initialize the caption to the cell name if the model has none.
        if (model.getCaption().isEmpty())
            model.setCaption(d.getName());

        // As with the pins, the control is filled before binding, because bind copies the
        // control's value into the model straight away.
        captionField.setText(model.getCaption());
        model.captionProperty().bind(captionField.textProperty());

        // Put everything else up using the following template:
        // <field>.set<field value retrieved>()
        // model.<field>Property().bind(<field>.<value property>Property())
        rowHtField.setValue(model.getRowSize());
        model.rowSizeProperty().bind(rowHtField.valueProperty());
        colWdField.setValue(model.getColSize());
        model.colSizeProperty().bind(colWdField.valueProperty());
        planeDpField.setValue(model.getPlaneSize());
        model.planeSizeProperty().bind(planeDpField.valueProperty());
        interactiveBox.setSelected(model.isInteractive());
        model.interactiveProperty().bind(interactiveBox.selectedProperty());
        showValuesBox.setSelected(model.isShowValues());
        model.showValuesProperty().bind(showValuesBox.selectedProperty());
        autoFillBox.setSelected(model.isAutoFill());
        model.autoFillProperty().bind(autoFillBox.selectedProperty());
        // hi is loaded before and after lo so neither listener reverts a stored value against a
        // field that still holds its initial value.
        hiColorField.setValue(model.getHiVal());
        loColorField.setValue(model.getLoVal());
        model.loValProperty().bind(loColorField.valueProperty());
        hiColorField.setValue(model.getHiVal());
        displayIntervalField.setValue(model.getDisplayInterval());
        model.displayIntervalProperty().bind(displayIntervalField.valueProperty());
        model.hiValProperty().bind(hiColorField.valueProperty());
        // Setting the color count fires the colorSpin listeners, which disable unused slots and
        // cap defColorSpin, so the default color is loaded afterwards against the right maximum.
        colorSpin.getValueFactory().setValue(model.getNumCols());
        model.numColsProperty().bind(colorSpin.valueProperty());
        defColorSpin.getValueFactory().setValue(model.getDefCol());
        model.defColProperty().bind(defColorSpin.valueProperty());
        randomBox.setSelected(model.isRandomColor());
        model.randomColorProperty().bind(randomBox.selectedProperty());

        // Initialize backend color values
        // Clear the values of the colors starting from getNumCols();
        for (int i1 = 0; i1 < colorBindings.size(); i1++) {
            // colorBindings must hold at most eight entries, one per swatch. Because this loop
            // runs after lo and hi are loaded, stored values replace anything interpolate wrote
            // into the value fields.
            colorSwatch[i1].setValue(colorBindings.get(i1).color.get());
            colorBindings.get(i1).color.bind(colorSwatch[i1].valueProperty());
            if (i1 < model.getNumCols()) {
                colorValue[i1].setValue((colorBindings.get(i1)).value.get());
            } else {
                // Slots at or above the color count are shown empty, although their binding is
                // still set up.
                colorValue[i1].clear();
            }
            (colorBindings.get(i1)).value.bind(colorValue[i1].valueProperty());
        }

        // Set listener for stage close
        dialogStage.setOnHidden(event -> {
            // The handler runs on both OK and Cancel; unbinding first leaves the raster with its
            // last edited values and frees its properties for later dialogs.
            unbindAll();
            if (!OKflag) {
                // On cancel the untouched duplicate takes the raster's place at index i and is
                // pointed back at the matrix.
                d.setRaster(i, backupModel);
                backupModel.setSource(d);
            }
            event.consume();
        });
    }

    private void unbindAll() {
        // Unbind everything, so we don't double bind later
        model.captionProperty().unbind();
        model.interactiveProperty().unbind();
        model.showValuesProperty().unbind();
        model.autoFillProperty().unbind();
        model.randomColorProperty().unbind();
        model.inPinProperty().unbind();
        model.outPinProperty().unbind();
        model.numColsProperty().unbind();
        model.defColProperty().unbind();
        model.rowSizeProperty().unbind();
        model.colSizeProperty().unbind();
        model.planeSizeProperty().unbind();
        model.loValProperty().unbind();
        model.hiValProperty().unbind();
        model.displayIntervalProperty().unbind();
        for (int i = 0; i < colorBindings.size(); i++) {
            colorBindings.get(i).color.unbind();
            colorBindings.get(i).value.unbind();
        }
    }

    /**
     * Spreads numColors evenly spaced values from lo to hi over the first numColors value fields.
     * A null argument means the current colorSpin value is used.
     */
    private void interpolate(Integer numColors) {
        if (numColors == null) {
            numColors = colorSpin.getValue();
        }
        Double current, lVal = loColorField.getValue().doubleValue(), hVal = hiColorField.getValue().doubleValue();
        // For lo 0, hi 7 and eight colors the step is (7 - 0) / 7 = 1, giving the values 0, 1,
        // ..., 7.
        Double increment = (numColors == 1) ? (lVal) : (hVal - lVal) / (numColors - 1);

        current = lVal;
        for (int j = 0; j < numColors; j++) {
            colorValue[j].setValue(current);
            // Rounded to 3 decimal places.
            current = ((double) Math.round((current + increment) * 1000)) / 1000;
        }
    }

    /**
     * Called with the opposite of the auto-fill state, so the fields are editable only while
     * auto-fill is off.
     */
    private void setColorFieldEditable(boolean b) {
        for (NumberField f : colorValue) {
            f.setEditable(b);
        }
    }

    /**
     * Slots with index n or above are disabled and their values cleared: with n = 5, slots 5, 6
     * and 7 are turned off.
     */
    private void disableColors(int n) {
        for (int i = 0; i < colorSwatch.length; i++) {
            colorSwatch[i].setDisable(i >= n);
            colorValue[i].setDisable(i >= n);
            if (i >= n) {
                colorValue[i].clear();
            }
        }
    }

    @FXML
    private void handleReset() {
        for (int i = 0; i < colorSwatch.length; i++) {
            colorSwatch[i].setValue(colors[i]);
        }
    }

    /**
     * Lets a click on a label select and focus the field beside it; the event is consumed so it is
     * not handled any further.
     */
    private void selectAll(Event ev, TextField f) {
        f.selectAll();
        f.requestFocus();
        ev.consume();
    }

    @FXML
    private void handleCancel() {
        // Closing the stage triggers the on-hidden handler, which restores the backup because the
        // flag is false.
        OKflag = false;
        dialogStage.close();
    }

    @FXML
    private void handleOK() {
        // With the flag set, the on-hidden handler keeps the edited raster in the matrix.
        OKflag = true;
        dialogStage.close();
    }

    @FXML
    private void handleInitializer() {

    }

    /**
     * The raster under edit, whose properties follow the controls while the dialog is open.
     */
    public NMRaster3D getModel() {
        return model;
    }

    public ObservableList<ColorBinding> getColorBindings() {
        return colorBindings;
    }

    /**
     * Returns the color count currently shown in colorSpin, from 1 to 8.
     */
    public Integer getColorValue() {
        return colorSpin.getValue();
    }

    /**
     * Returns the default color number, which the colorSpin listener keeps at or below the color
     * count.
     */
    public Integer getDefColorValue() {
        return defColorSpin.getValue();
    }

    public Stage getDialogStage() {
        return dialogStage;
    }
}
