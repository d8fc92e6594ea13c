package nova.view.properties;

import static javafx.scene.paint.Color.*;

import java.util.List;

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
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import nova.model.components.NMHeadless.ColorBinding;
import nova.model.components.NMNetViewer;
import nova.model.components.NodeContainer;
import nova.util.NumberField;

/**
 * Controller for the net viewer properties dialog. initData binds the model's properties to the
 * dialog controls, so edits reach the model as they are made. A duplicate taken on entry is put
 * back into the container if the dialog closes without OK.
 */
public class NetViewerPropertyController {
    // net viewer default color scale
    public static final Color[] DefColors = { BLACK, RED, GREEN, BLUE, CYAN, MAGENTA, YELLOW, WHITE};
    public static final String BLANK = "      ";

    // UI objects
    @FXML private GridPane colorPane0;
    @FXML private GridPane colorPane1;
    @FXML private Label captionLabel;
    @FXML private Label rowHtLabel;
    @FXML private Label colWdLabel;
    @FXML private Label defColorLabel;
    @FXML private Label lowColorLabel;
    @FXML private Label hiColorLabel;
    @FXML private Label initPinLabel;
    @FXML private Label loSizeLabel;
    @FXML private Label hiSizeLabel;
    @FXML private Label sizePinLabel;

    @FXML private TextField captionField;                   // label
    @FXML private NumberField displayIntervalField;
    @FXML private NumberField rowHtField;
    @FXML private NumberField colWdField;
    @FXML private NumberField loSizeField;                  // size interpolation range min and max
    @FXML private NumberField hiSizeField;
    @FXML private ComboBox<String> outPinBox;
    @FXML private ComboBox<String> colorPinBox;
    @FXML private ComboBox<String> sizePinBox;
    @FXML private CheckBox nodeSizeBox;
    @FXML private CheckBox interactiveBox;
    @FXML private CheckBox useNodeBox;
    @FXML private Button initBut;
    @FXML private Spinner<Integer> colorSpin;
    @FXML private Spinner<Integer> defColorSpin;
    @FXML private Spinner<Integer> colsSpin;
    @FXML private CheckBox autoFillBox;                     // interpolate custom color values

    @FXML private NumberField loColorField;                 // color interpolation range min and max
    @FXML private NumberField hiColorField;

    @FXML private ColorPicker colorSwatch0;
    @FXML private ColorPicker colorSwatch1;
    @FXML private ColorPicker colorSwatch2;
    @FXML private ColorPicker colorSwatch3;
    @FXML private ColorPicker colorSwatch4;
    @FXML private ColorPicker colorSwatch5;
    @FXML private ColorPicker colorSwatch6;
    @FXML private ColorPicker colorSwatch7;

    @FXML private NumberField colorValue0;
    @FXML private NumberField colorValue1;
    @FXML private NumberField colorValue2;
    @FXML private NumberField colorValue3;
    @FXML private NumberField colorValue4;
    @FXML private NumberField colorValue5;
    @FXML private NumberField colorValue6;
    @FXML private NumberField colorValue7;

    // color picker swatch array
    private ColorPicker[] colorSwatch;
    // text entry fields for color values
    private NumberField[] colorValue;
    // default color array
    private Color[] colors = new Color[] {BLACK, RED, GREEN, BLUE, CYAN, MAGENTA, YELLOW, WHITE};

    // dialog stage object
    private Stage dialogStage;
    // NetViewer model
    private NMNetViewer model;
    // backup model
    private NMNetViewer backupModel;
    // ObservableLists for ComboBoxes
    private ObservableList<String> outPins = FXCollections.observableArrayList();
    private ObservableList<String> colorPins = FXCollections.observableArrayList();
    private ObservableList<String> sizePins = FXCollections.observableArrayList();

    private ObservableList<ColorBinding> colorBindings;
    // OK flag
    private boolean OKflag = false;
    // number field (color value) event lock
    private boolean eventFlg = false;

    @FXML
    void initialize() {
        // color swatch array
        colorSwatch = new ColorPicker[] { colorSwatch0, colorSwatch1, colorSwatch2, colorSwatch3,
                        colorSwatch4, colorSwatch5, colorSwatch6, colorSwatch7 };
        // color value array
        colorValue = new NumberField[] { colorValue0, colorValue1, colorValue2, colorValue3,
                        colorValue4, colorValue5, colorValue6, colorValue7 };
        // initialize color swatches with default colors
        for (int i = 0; i < colorSwatch.length; i++) {
            // Relies on colors having at least as many entries as there are swatches (eight each).
            colorSwatch[i].setValue(colors[i]);
        }
        // set the value factory for the number of color values spinner
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 8, 8);
        colorSpin.setValueFactory(valueFactory);
        // set the value factory for the default color spinner
        SpinnerValueFactory.IntegerSpinnerValueFactory defColorFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 8, 0);
        defColorSpin.setValueFactory(defColorFactory);
        // set the value factory for the columns size spinner
        SpinnerValueFactory.IntegerSpinnerValueFactory colsFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 10);
        colsSpin.setValueFactory(colsFactory);
        // bindings
        lowColorLabel.disableProperty().bind(autoFillBox.selectedProperty().not());
        hiColorLabel.disableProperty().bind(autoFillBox.selectedProperty().not());
        loColorField.disableProperty().bind(autoFillBox.selectedProperty().not());
        hiColorField.disableProperty().bind(autoFillBox.selectedProperty().not());
        // make custom color value fields read-only and interpolate them if autofill is selected
        autoFillBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // With autofill on, the value fields are computed, so they are made read-only and
            // refilled at once from the lo/hi range.
            setColorFieldEditable(!newValue);
            if (newValue) interpolate(null);
        });
        // set the combo box items to the out pin and viewables lists
        outPinBox.setItems(outPins);
        colorPinBox.setItems(colorPins);
        sizePinBox.setItems(sizePins);
        // disable pin and size interpolation range boxes if varying node size is not selected
        sizePinLabel.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        sizePinBox.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        loSizeLabel.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        hiSizeLabel.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        loSizeField.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        hiSizeField.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        sizePinLabel.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        // disable out pin, pin init button, and default color selector when interactive is unselected
        initPinLabel.disableProperty().bind(interactiveBox.selectedProperty().not());
        outPinBox.disableProperty().bind(interactiveBox.selectedProperty().not());
        initBut.disableProperty().bind(interactiveBox.selectedProperty().not());
        defColorSpin.disableProperty().bind(interactiveBox.selectedProperty().not());
        defColorLabel.disableProperty().bind(interactiveBox.selectedProperty().not());
        // disable color scale controls when use node is selected
        colorPane0.disableProperty().bind(useNodeBox.selectedProperty());
        colorPane1.disableProperty().bind(useNodeBox.selectedProperty());
        // mouse click event handlers (highlight value on click)
        captionLabel.setOnMouseClicked(mouseEvent -> selectAll(mouseEvent, captionField));
        rowHtLabel.setOnMouseClicked(mouseEvent -> selectAll(mouseEvent, rowHtField));
        colWdLabel.setOnMouseClicked(mouseEvent -> selectAll(mouseEvent, colWdField));
        lowColorLabel.setOnMouseClicked(mouseEvent -> selectAll(mouseEvent, loColorField));
        hiColorLabel.setOnMouseClicked(mouseEvent -> selectAll(mouseEvent, hiColorField));
        loSizeLabel.setOnMouseClicked(mouseEvent -> selectAll(mouseEvent, loSizeField));
        hiSizeLabel.setOnMouseClicked(mouseEvent -> selectAll(mouseEvent, hiSizeField));
        // disable unwanted color swatches and value boxes depending on the value of the # of colors spinner
        colorSpin.valueProperty().addListener((observable, oldValue, newValue) -> {
            disableColors(newValue);
            // Refills values for the new count so the visible fields stay evenly spaced.
            if (autoFillBox.isSelected()) interpolate(newValue);
        });
        // when low color value is changed make sure new value is less than hi value
        loColorField.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The listener acts only while eventFlg is true. Clearing it for the body keeps the
            // setValue and interpolate calls below from re-entering this listener or the hi
            // listener.
            if (!eventFlg) return;
            eventFlg = false;
            // Keeps lo strictly below hi by restoring the previous value. An equal value is
            // rejected too, so the step in interpolate stays positive.
            if (newValue.doubleValue() >= hiColorField.getValue().doubleValue()) loColorField.setValue(oldValue);
            interpolate(null);
            eventFlg = true;
        });
        // when hi color value is changed make sure new value is greater than low value
        hiColorField.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (!eventFlg) return;
            eventFlg = false;
            // Mirror of the lo check: hi must stay strictly above lo.
            if (newValue.doubleValue() <= loColorField.getValue().doubleValue()) hiColorField.setValue(oldValue);
            interpolate(null);
            eventFlg = true;
        });
    }

    // initialize dialog fields
    public void initData(NodeContainer container, Stage dialogStage) {
        this.dialogStage = dialogStage;
        model = container.getNetViewer();
        // The backup must be taken before any binding below writes dialog values into the model.
        // Otherwise cancel would restore already edited values.
        backupModel = model.duplicate();
        // color bindings observable array
        colorBindings = model.getColors();
        // fill in default colors if the model has none yet
        if (colorBindings.size() == 0) {
            for (int i = 0; i < colors.length; i++) {
                colorBindings.add(new ColorBinding(colors[i], (double)i));
            }
            model.setNumColors(colorBindings.size());
        }
        // initialize the outPinBox, colorPinBox, and sizePinBox lists from the source model
        outPins.add(BLANK);
        colorPins.add(BLANK);
        sizePins.add(BLANK);
        for (String pin : container.getInPins()) outPins.add(pin);
        for (String pin : container.getViewables()) colorPins.add(pin);
        for (String pin : container.getViewables()) sizePins.add(pin);
        // select out, color and size pins
        if (model.getColorPin() != null && !model.getColorPin().isEmpty())
            colorPinBox.getSelectionModel().select(model.getColorPin());
        if (model.getSizePin() != null && !model.getSizePin().isEmpty())
            sizePinBox.getSelectionModel().select(model.getSizePin());
        if (model.getOutPin() != null && !model.getOutPin().isEmpty())
            outPinBox.getSelectionModel().select(model.getOutPin());
        // bind out, color and size pin selector ComboBoxes
        model.outPinProperty().bind(outPinBox.getSelectionModel().selectedItemProperty());
        model.colorPinProperty().bind(colorPinBox.getSelectionModel().selectedItemProperty());
        model.sizePinProperty().bind(sizePinBox.getSelectionModel().selectedItemProperty());
        // bind caption textfield and set initial
        if (model.getCaption().isEmpty()) model.setCaption(container.getName());
        captionField.setText(model.getCaption());
        model.captionProperty().bind(captionField.textProperty());
        // bind row height and col width fields
        rowHtField.setValue(model.getRowSize());
        model.rowSizeProperty().bind(rowHtField.valueProperty());
        colWdField.setValue(model.getColSize());
        model.colSizeProperty().bind(colWdField.valueProperty());
        // bind low and hi size value fields
        loSizeField.setValue(model.getLoSizeVal());
        model.loSizeValProperty().bind(loSizeField.valueProperty());
        hiSizeField.setValue(model.getHiSizeVal());
        model.hiSizeValProperty().bind(hiSizeField.valueProperty());
        // bind interactive and varySize boxes
        interactiveBox.setSelected(model.isInteractive());
        model.interactiveProperty().bind(interactiveBox.selectedProperty());
        nodeSizeBox.setSelected(model.isVarySize());
        model.varySizeProperty().bind(nodeSizeBox.selectedProperty());
        // bind auto fill and custom color value fields
        autoFillBox.setSelected(model.isAutoFill());
        model.autoFillProperty().bind(autoFillBox.selectedProperty());
        loColorField.setValue(model.getLoColorVal());
        model.loColorValProperty().bind(loColorField.valueProperty());
        hiColorField.setValue(model.getHiColorVal());
        model.hiColorValProperty().bind(hiColorField.valueProperty());
        // bind num. colors spinner
        colorSpin.getValueFactory().setValue(model.getNumColors());
        model.numColorsProperty().bind(colorSpin.valueProperty());
        // bind default color spinner
        defColorSpin.getValueFactory().setValue(model.getDefColor());
        model.defColorProperty().bind(defColorSpin.valueProperty());
        // bind num. columns spinner
        colsSpin.getValueFactory().setValue(model.getNumColumns());
        model.numColumnsProperty().bind(colsSpin.valueProperty());
        // bind display interval
        displayIntervalField.setValue(model.getDisplayInterval());
        model.displayIntervalProperty().bind(displayIntervalField.valueProperty());
        // bind useNode checkbox
        useNodeBox.setSelected(model.isUseNode());
        model.useNodeProperty().bind(useNodeBox.selectedProperty());
        // iterate through the colors array to bind the color selectors to the source color list
        for (int i = 0; i < colorBindings.size(); i++) {
            colorSwatch[i].setValue(colorBindings.get(i).color.get());
            colorBindings.get(i).color.bind(colorSwatch[i].valueProperty());
            // set custom colors value entry fields
            // limit to the # of color selectors visible (for those colors retained from last use)
            if (i < model.getNumColors())
                colorValue[i].setValue(colorBindings.get(i).value.get());
            // or clear all others
            else colorValue[i].clear();
            // bind entry fields to the color value listed in the color model
            colorBindings.get(i).value.bind(colorValue[i].valueProperty());
        }
        // initial values are loaded, so the lo/hi color value listeners may now act
        eventFlg = true;
        // handle the dialog being hidden
        dialogStage.setOnHidden(windowEvent -> {
            // unbind all model observables
            unbindAll();
            // if cancel (not OK) then revert the source model to the model backup
            if (!OKflag) {
                // On cancel, the container gets the untouched backup, and the backup is pointed
                // back at the container as its source.
                container.setNetViewer(backupModel);
                backupModel.setSource(container);
            }
            // OKflag is set by handleOK and handleCancel before the stage closes, so it is final
            // when this runs.
            windowEvent.consume();
        });
    }

    /**
     * Releases every binding made in initData, including each color binding's color and value.
     */
    private void unbindAll() {
        model.captionProperty().unbind();
        model.interactiveProperty().unbind();
        model.varySizeProperty().unbind();
        model.autoFillProperty().unbind();
        model.defColorProperty().unbind();
        model.outPinProperty().unbind();
        model.colorPinProperty().unbind();
        model.sizePinProperty().unbind();
        model.numColorsProperty().unbind();
        model.rowSizeProperty().unbind();
        model.colSizeProperty().unbind();
        model.loColorValProperty().unbind();
        model.hiColorValProperty().unbind();
        model.loSizeValProperty().unbind();
        model.hiSizeValProperty().unbind();
        model.numColumnsProperty().unbind();
        model.useNodeProperty().unbind();
        model.displayIntervalProperty().unbind();
        for (int i = 0; i < colorBindings.size(); i++) {
            colorBindings.get(i).color.unbind();
            colorBindings.get(i).value.unbind();
        }
    }

    // interpolate color values
    private void interpolate(Integer nsteps) {
        // A null count means the current spinner value is used.
        if (nsteps == null) nsteps = colorSpin.getValue();
        Double lo = loColorField.getValue().doubleValue();
        Double hi = hiColorField.getValue().doubleValue();
        // Evenly spaces nsteps values from lo to hi. For example, lo 0, hi 7 and 8 steps give a
        // step of 1 and values 0..7.
        Double step = nsteps == 1 ? lo : (hi - lo) / (nsteps - 1);
        Double val = lo;
        for (int i = 0; i < nsteps; i++) {
            colorValue[i].setValue(val);
            // Each running value is rounded to three decimals, so accumulated floating error does
            // not show in the fields. For example, lo 0, hi 1 and 4 steps give 0, 0.333, 0.667,
            // 1.0.
            val = Math.round((val + step) * 1000.0) / 1000.0;
        }
    }

    // toggle editable of all color fields
    private void setColorFieldEditable(boolean editable) {
        for (NumberField field : colorValue) {
            field.setEditable(editable);
        }
    }

    // disable color value and swatch fields based on the value of the numColors spinner
    private void disableColors(int nColors) {
        for (int i = 0; i < colorSwatch.length; i++) {
            // Swatches and fields at or beyond the chosen count are disabled, and their values
            // cleared. With nColors 3, indices 3..7 are turned off.
            colorSwatch[i].setDisable(i >= nColors);
            colorValue[i].setDisable(i >= nColors);
            if (i >= nColors) colorValue[i].clear();
        }
    }

    // Event Handlers
    // reset colors to default
    @FXML
    private void handleReset() {
        // Resets only the swatch colors. The numeric values are left as they are.
        for (int i = 0; i < colorSwatch.length; i++) colorSwatch[i].setValue(colors[i]);
    }

    @FXML
    private void handleInitializer() {
    }

    // highlight text in the associated field
    private void selectAll(Event event, TextField field) {
        // Focus is requested after selecting, so the selection shows in the field. The click is
        // consumed so it goes no further.
        field.selectAll();
        field.requestFocus();
        event.consume();
    }

    @FXML
    private void handleCancel() {
        OKflag = false;
        dialogStage.close();
    }

    @FXML
    private void handleOK() {
        // Marks the close as accepted, so the onHidden handler keeps the edited model.
        OKflag = true;
        dialogStage.close();
    }

    // Getters
    public NMNetViewer getModel() {
        return model;
    }

    /**
     * Returns the model's own list, not a copy.
     */
    public List<ColorBinding> getColorBindings() {
        return colorBindings;
    }

    public Integer getColorSpinValue() {
        return colorSpin.getValue();
    }

    public Window getDialogStage() { return dialogStage; }
}
