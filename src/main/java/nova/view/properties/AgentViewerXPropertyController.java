/*
 * Runs a JavaFX dialog that edits a sim container's agent and cell viewer settings. The FXML
 * loader calls initialize first, which links controls to each other: spinners set how many colour
 * stops are active, lo/hi fields can auto-fill stop values, and checkboxes enable or disable
 * related controls. initData then fills every control from the model and binds each model property
 * one way to its control, so edits reach the model as they happen. A duplicate taken before
 * binding lets the stage's hidden handler put the original back unless OK was pressed. The
 * accessors let the AgentCellInit window read the current colour bindings and spinner values.
 */
package nova.view.properties;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import nova.MainApp;
import nova.model.components.AgentContainer;
import nova.model.components.CellContainer;
import nova.model.components.NMAgentViewerX;
import nova.model.components.NMHeadless;
import nova.model.components.SimContainer;
import nova.project.NMLayout;
import nova.util.NumberField;
import nova.view.properties.util.AgentCellInit;

public class AgentViewerXPropertyController {

    // ================= FXML Bindings =================
    public static final String BLANK = "      ";
    @FXML
    private AnchorPane agentPane;
    @FXML
    private AnchorPane cellPane;
    @FXML
    private GridPane colorPane0;
    @FXML
    private GridPane colorPane1;
    @FXML
    private GridPane displayPane;
    @FXML
    private Label captionLabel;
    @FXML
    private Label rowHtLabel;
    @FXML
    private Label colWdLabel;
    @FXML
    private Label lowAgentLabel;
    @FXML
    private Label lowCellLabel;
    @FXML
    private Label hiCellLabel;
    @FXML
    private Label hiAgentLabel;
    @FXML
    private Label initAgentPinLabel;
    @FXML
    private Label loSizeLabel;
    @FXML
    private Label hiSizeLabel;
    @FXML
    private Label sizePinLabel;
    @FXML
    private TextField captionField;
    @FXML
    private NumberField rowHtField;
    @FXML
    private NumberField colWdField;
    @FXML
    private CheckBox useAgentBox;
    @FXML
    private CheckBox useCellBox;
    @FXML
    private CheckBox useDisplayBox;
    @FXML
    private Label initCellPinLabel;
    @FXML
    private Label displayFreqLabel;
    @FXML
    private ComboBox<String> inAgentPinBox;
    @FXML
    private ComboBox<String> inCellPinBox;
    @FXML
    private ComboBox<String> sizePinBox;
    @FXML
    private CheckBox agentSizeBox;
    @FXML
    private CheckBox showValuesBox;
    @FXML
    private CheckBox interactiveBox;
    @FXML
    private Button initBut;
    @FXML
    private Spinner<Integer> colorAgentSpin;
    @FXML
    private Spinner<Integer> colorCellSpin;
    @FXML
    private Spinner<Integer> radiusSpin;
    @FXML
    private Spinner<Integer> defCellColorSpin;
    @FXML
    private CheckBox randomBox;
    @FXML
    private CheckBox autoAgentFillBox;
    @FXML
    private CheckBox autoCellFillBox;
    @FXML
    private NumberField loAgentColorField;
    @FXML
    private NumberField loCellColorField;
    @FXML
    private NumberField hiAgentColorField;
    @FXML
    private NumberField hiCellColorField;
    @FXML
    private NumberField loSizeField;
    @FXML
    private NumberField hiSizeField;
    @FXML
    private NumberField displayIntervalField;

    @FXML
    private ColorPicker colorSwatch0a;
    @FXML
    private ColorPicker colorSwatch1a;
    @FXML
    private ColorPicker colorSwatch2a;
    @FXML
    private ColorPicker colorSwatch3a;
    @FXML
    private ColorPicker colorSwatch4a;
    @FXML
    private ColorPicker colorSwatch5a;
    @FXML
    private ColorPicker colorSwatch6a;
    @FXML
    private ColorPicker colorSwatch7a;
    @FXML
    private NumberField colorValue0a;
    @FXML
    private NumberField colorValue1a;
    @FXML
    private NumberField colorValue2a;
    @FXML
    private NumberField colorValue3a;
    @FXML
    private NumberField colorValue4a;
    @FXML
    private NumberField colorValue5a;
    @FXML
    private NumberField colorValue6a;
    @FXML
    private NumberField colorValue7a;
    @FXML
    private ColorPicker colorSwatch0c;
    @FXML
    private ColorPicker colorSwatch1c;
    @FXML
    private ColorPicker colorSwatch2c;
    @FXML
    private ColorPicker colorSwatch3c;
    @FXML
    private ColorPicker colorSwatch4c;
    @FXML
    private ColorPicker colorSwatch5c;
    @FXML
    private ColorPicker colorSwatch6c;
    @FXML
    private ColorPicker colorSwatch7c;
    @FXML
    private NumberField colorValue0c;
    @FXML
    private NumberField colorValue1c;
    @FXML
    private NumberField colorValue2c;
    @FXML
    private NumberField colorValue3c;
    @FXML
    private NumberField colorValue4c;
    @FXML
    private NumberField colorValue5c;
    @FXML
    private NumberField colorValue6c;
    @FXML
    private NumberField colorValue7c;
    /**
     * Filled in initialize so that index i of the swatch array, the value array, colors and the
     * colour binding list all refer to the same colour stop.
     */
    private ColorPicker[] colorSwatchA;
    private ColorPicker[] colorSwatchC;
    private NumberField[] colorValueA;
    private NumberField[] colorValueC;
    /**
     * Default palette of eight, matching the eight swatches per panel and the spinner maximum of
     * 8; it also seeds empty binding lists with values 0 to 7.
     */
    private Color[] colors = new Color[]{
            Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
            Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.WHITE};

    // ================= Data =================
    private Stage dialogStage;
    /**
     * Live viewer taken from the container; bindings change it in place while the dialog is open.
     */
    private NMAgentViewerX model;
    /**
     * Copy made in initData before any binding; on cancel it replaces the edited model in the
     * container.
     */
    private NMAgentViewerX backupModel;
    /**
     * Item lists for the combo boxes; initialize hands them to the boxes, so items that initData
     * adds later appear there.
     */
    private ObservableList<String> inAPins = FXCollections.observableArrayList();
    private ObservableList<String> sizePins = FXCollections.observableArrayList();
    private ObservableList<String> outAPins = FXCollections.observableArrayList();
    private ObservableList<String> inCPins = FXCollections.observableArrayList();
    private ObservableList<String> outCPins = FXCollections.observableArrayList();
    private ObservableList<NMHeadless.ColorBinding> agentColorBindings;
    private ObservableList<NMHeadless.ColorBinding> cellColorBindings;
    /**
     * Properties of the container's "<name>_display" layout, or null when no layout is found;
     * initMat and initVec are removed from it after OK if the initializer was opened.
     */
    private HashMap<String, String> properties;
    /**
     * Set only by handleOK; closing the window any other way leaves it false, so the hidden
     * handler treats that as a cancel.
     */
    private boolean OKflag = false;
    /**
     * Set when the initializer window is opened; the hidden handler reads it on OK.
     */
    private boolean initFlag = false;
    private SimContainer simContainer;

    // ================= Initialization =================
    ChangeListener<Integer> radiusListener = (observable, oldValue, newValue) -> {

        // Rewrites the stored agent init JSON so that every agent takes the new radius, keeping
        // its id, centre, colour index and ix/iy.
        if (model == null)
            return;

        // No init string means no agents have been placed, so there is nothing to resize.
        String agentInitString = model.getAgentInitString();
        if (agentInitString == null)
            return;

        // Expects a JSON array of objects, each with numeric id, cx, cy, colorIdx, ix and iy; all
        // six keys are read for every entry.
        JsonReader reader = Json.createReader(new StringReader(agentInitString));
        JsonArray array;
        JsonArrayBuilder builder;
        JsonObjectBuilder agentBuilder;
        array = reader.readArray();
        reader.close();
        JsonObject[] agents = array.toArray(new JsonObject[0]);
        builder = Json.createArrayBuilder();
        for (JsonObject agent : agents) {
            agentBuilder = Json.createObjectBuilder();
            agentBuilder.add("id", agent.getJsonNumber("id").intValue());
            agentBuilder.add("cx", agent.getJsonNumber("cx").doubleValue());
            agentBuilder.add("cy", agent.getJsonNumber("cy").doubleValue());
            agentBuilder.add("colorIdx", agent.getJsonNumber("colorIdx").intValue());
            // Only r changes: moving the spinner from 5 to 7 gives each agent "r":7.
            agentBuilder.add("r", newValue.intValue());
            agentBuilder.add("ix", agent.getJsonNumber("ix").doubleValue());
            agentBuilder.add("iy", agent.getJsonNumber("iy").doubleValue());
            builder.add(agentBuilder.build());
        }
        // Attached only after initData has set the spinner from the model, so loading the stored
        // radius does not rewrite the string.
        model.setAgentInitString(builder.build().toString());
    };

    @FXML
    void initialize() {

        colorSwatchA = new ColorPicker[]{colorSwatch0a, colorSwatch1a, colorSwatch2a, colorSwatch3a, colorSwatch4a,
                colorSwatch5a, colorSwatch6a, colorSwatch7a};
        colorValueA = new NumberField[]{colorValue0a, colorValue1a, colorValue2a, colorValue3a, colorValue4a,
                colorValue5a, colorValue6a, colorValue7a};
        // Palette colours are shown first; initData later overwrites the swatches from the model's
        // bindings.
        for (int i = 0; i < colorSwatchA.length; i++) {
            colorSwatchA[i].setValue(colors[i]);
        }

        // Agent colour count is limited to 1..8 (default 8), radius to 1..100 (default 5) and
        // default cell colour to 1..8.
        IntegerSpinnerValueFactory agnsvf = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 8, 8);
        colorAgentSpin.setValueFactory(agnsvf);
        IntegerSpinnerValueFactory radsvf = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 5);
        radiusSpin.setValueFactory(radsvf);
        IntegerSpinnerValueFactory cellcsvf = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 8, 8);
        defCellColorSpin.setValueFactory(cellcsvf);

        // Keeps the default cell colour within the number of agent colours: if the count drops
        // from 8 to 3 while the default is 6, the default becomes 3 and its maximum 3.
        colorAgentSpin.getValueFactory().valueProperty().addListener((observable, oldValue, newValue) -> {
            if (defCellColorSpin.getValue() > newValue) {
                defCellColorSpin.getValueFactory().setValue(newValue);
            }
            ((SpinnerValueFactory.IntegerSpinnerValueFactory) defCellColorSpin.getValueFactory()).setMax(newValue);
        });
        // The lo/hi labels and fields can be used only while auto fill is checked.
        lowAgentLabel.disableProperty().bind(autoAgentFillBox.selectedProperty().not());
        hiAgentLabel.disableProperty().bind(autoAgentFillBox.selectedProperty().not());
        loAgentColorField.disableProperty().bind(autoAgentFillBox.selectedProperty().not());
        hiAgentColorField.disableProperty().bind(autoAgentFillBox.selectedProperty().not());

        colorSwatchC = new ColorPicker[]{colorSwatch0c, colorSwatch1c, colorSwatch2c, colorSwatch3c, colorSwatch4c,
                colorSwatch5c, colorSwatch6c, colorSwatch7c};
        colorValueC = new NumberField[]{colorValue0c, colorValue1c, colorValue2c, colorValue3c, colorValue4c,
                colorValue5c, colorValue6c, colorValue7c};
        for (int i = 0; i < colorSwatchC.length; i++) {
            colorSwatchC[i].setValue(colors[i]);
        }
        IntegerSpinnerValueFactory ccsvf = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 8, 8);
        colorCellSpin.setValueFactory(ccsvf);
        lowCellLabel.disableProperty().bind(autoCellFillBox.selectedProperty().not());
        hiCellLabel.disableProperty().bind(autoCellFillBox.selectedProperty().not());
        loCellColorField.disableProperty().bind(autoCellFillBox.selectedProperty().not());
        hiCellColorField.disableProperty().bind(autoCellFillBox.selectedProperty().not());

        // Turning auto fill on makes the value fields read-only and refills them from lo/hi;
        // turning it off makes them editable again and keeps the filled values.
        autoAgentFillBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            setColorFieldEditable(colorValueA, !newValue);
            if (newValue == true)
                interpolate(loAgentColorField, hiAgentColorField, colorValueA, colorAgentSpin.getValue());
        });
        autoCellFillBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            setColorFieldEditable(colorValueC, !newValue);
            if (newValue == true)
                interpolate(loCellColorField, hiCellColorField, colorValueC, colorCellSpin.getValue());
        });

        inAgentPinBox.setItems(inAPins);
        inCellPinBox.setItems(inCPins);
        sizePinBox.setItems(sizePins);

        sizePinLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
        sizePinBox.disableProperty().bind(agentSizeBox.selectedProperty().not());
        loSizeLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
        hiSizeLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
        loSizeField.disableProperty().bind(agentSizeBox.selectedProperty().not());
        hiSizeField.disableProperty().bind(agentSizeBox.selectedProperty().not());
        sizePinLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
        // The initializer button and default cell colour can be used only in interactive mode.
        initCellPinLabel.disableProperty().bind(interactiveBox.selectedProperty().not());
        initBut.disableProperty().bind(interactiveBox.selectedProperty().not());
        defCellColorSpin.disableProperty().bind(interactiveBox.selectedProperty().not());

        // These bind without not(), so a checked box disables its pane, while the random-colour
        // box disables both colour grids.
        agentPane.disableProperty().bind(useAgentBox.selectedProperty());
        cellPane.disableProperty().bind(useCellBox.selectedProperty());
        displayPane.disableProperty().bind(useDisplayBox.selectedProperty());
        colorPane0.disableProperty().bind(randomBox.selectedProperty());
        colorPane1.disableProperty().bind(randomBox.selectedProperty());

        // Clicking a label selects all the text in its field and gives that field focus.
        captionLabel.setOnMouseClicked(event -> selectAll(event, captionField));
        rowHtLabel.setOnMouseClicked(event -> selectAll(event, rowHtField));
        colWdLabel.setOnMouseClicked(event -> selectAll(event, colWdField));
        lowAgentLabel.setOnMouseClicked(event -> selectAll(event, loAgentColorField));
        hiAgentLabel.setOnMouseClicked(event -> selectAll(event, hiAgentColorField));
        lowCellLabel.setOnMouseClicked(event -> selectAll(event, loCellColorField));
        hiCellLabel.setOnMouseClicked(event -> selectAll(event, hiCellColorField));
        loSizeLabel.setOnMouseClicked(event -> selectAll(event, loSizeField));
        hiSizeLabel.setOnMouseClicked(event -> selectAll(event, hiSizeField));

        // ================= Listeners =================
        colorAgentSpin.valueProperty().addListener((observable, oldValue, newValue) -> {
            disableColors(colorSwatchA, colorValueA, newValue.intValue());
            if (autoAgentFillBox.isSelected()) {
                interpolate(loAgentColorField, hiAgentColorField, colorValueA, colorAgentSpin.getValue());
            }
        });

        // Keeps lo below hi: with hi at 10, typing 12 restores the old lo. That setValue runs this
        // listener again with the old value, which passes the check, and then the stops are
        // refilled.
        loAgentColorField.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() >= hiAgentColorField.getValue().doubleValue()) {
                loAgentColorField.setValue(oldValue);
            }
            interpolate(loAgentColorField, hiAgentColorField, colorValueA, colorAgentSpin.getValue());
        });
        // Mirror rule: a hi that is not above lo is reverted before the refill.
        hiAgentColorField.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() <= loAgentColorField.getValue().doubleValue()) {
                hiAgentColorField.setValue(oldValue);
            }
            interpolate(loAgentColorField, hiAgentColorField, colorValueA, colorAgentSpin.getValue());
        });
        // Same count, lo and hi rules as the agent panel, applied to the cell stops.
        colorCellSpin.valueProperty().addListener((observable, oldValue, newValue) -> {
            disableColors(colorSwatchC, colorValueC, newValue.intValue());
            if (autoCellFillBox.isSelected()) {
                interpolate(loCellColorField, hiCellColorField, colorValueC, colorCellSpin.getValue());
            }
        });
        loCellColorField.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() >= hiCellColorField.getValue().doubleValue()) {
                loCellColorField.setValue(oldValue);
            }
            interpolate(loCellColorField, hiCellColorField, colorValueC, colorCellSpin.getValue());
        });
        hiCellColorField.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() <= loCellColorField.getValue().doubleValue()) {
                hiCellColorField.setValue(oldValue);
            }
            interpolate(loCellColorField, hiCellColorField, colorValueC, colorCellSpin.getValue());
        });

    }

    // ================= Initialize with data from the sim container =================
    public void initData(SimContainer simContainer, Stage dialogStage, MainApp mainApp) {

        // Must run after FXML loading; keeps the stage and container for the hidden handler and
        // for the initializer window.
        this.simContainer = simContainer;
        this.dialogStage = dialogStage;
        this.model = simContainer.getAgentViewerX();

        // Looks up the layout by container name plus "_display" within the capsule's model.
        NMLayout layout = mainApp.getProject().findLayout(simContainer.getName() + "_display", simContainer.getCapsule().getModelName());
        properties = (layout == null) ? null : layout.getProperties();

        AgentContainer ac = simContainer.getAgentContainer();
        CellContainer cc = simContainer.getCellContainer();
        // Duplicated before any binding so the copy holds the values from before the dialog
        // opened.
        backupModel = model.duplicate();

        // Agent Panel
        agentColorBindings = model.getAgentColors();
        // An empty binding list is seeded with the eight palette colours, valued 0 to 7, and the
        // colour count is set to 8.
        if (agentColorBindings.size() == 0) {
            for (int i = 0; i < colors.length; i++) {
                agentColorBindings.add(new NMHeadless.ColorBinding(colors[i], (double) i));
            }
            model.setAgentNumCols(agentColorBindings.size());
        }
        // BLANK goes first, so index 0 of each list is the no-pin choice.
        outAPins.add(BLANK);
        inAPins.add(BLANK);
        sizePins.add(BLANK);
        // The agent colour pin box and the size pin box both list the agent container's viewables;
        // the out-pin list takes its in-pins except Init_Count.
        inAPins.addAll(ac.getViewables());
        sizePins.addAll(ac.getViewables());
        for (String nm : ac.getInPins()) {
            if (!nm.equals("Init_Count"))
                outAPins.add(nm);
        }
        // A bind copies the control's current value into the model at once, so each control is set
        // from the model before it is bound; otherwise the stored pin would be replaced by the
        // empty selection.
        if (model.getAgentColorPin() != null && !model.getAgentColorPin().isEmpty()) {
            inAgentPinBox.getSelectionModel().select(model.getAgentColorPin());
        }
        if (model.getSizePin() != null && !model.getSizePin().isEmpty()) {
            sizePinBox.getSelectionModel().select(model.getSizePin());
        }
        model.agentColorPinProperty().bind(inAgentPinBox.getSelectionModel().selectedItemProperty());
        model.sizePinProperty().bind(sizePinBox.getSelectionModel().selectedItemProperty());
        // An empty caption defaults to the container's name.
        if (model.getCaption().isEmpty())
            model.setCaption(simContainer.getName());
        captionField.setText(model.getCaption());
        model.captionProperty().bind(captionField.textProperty());
        rowHtField.setValue(model.getRowSize());
        model.rowSizeProperty().bind(rowHtField.valueProperty());
        colWdField.setValue(model.getColSize());
        model.colSizeProperty().bind(colWdField.valueProperty());
        loSizeField.setValue(model.getLoSizeVal());
        model.loSizeValProperty().bind(loSizeField.valueProperty());
        hiSizeField.setValue(model.getHiSizeVal());
        model.hiSizeValProperty().bind(hiSizeField.valueProperty());
        // The radius is set before the listener is attached and before the bind, so loading
        // neither rewrites the init JSON nor resets the model radius.
        radiusSpin.getValueFactory().setValue(model.getRadius());
        radiusSpin.getValueFactory().valueProperty().addListener(radiusListener);
        model.radiusProperty().bind(radiusSpin.getValueFactory().valueProperty());
        interactiveBox.setSelected(model.isInteractive());
        model.interactiveProperty().bind(interactiveBox.selectedProperty());
        agentSizeBox.setSelected(model.isVarySize());
        model.varySizeProperty().bind(agentSizeBox.selectedProperty());
        randomBox.setSelected(model.isRandomColor());
        model.randomColorProperty().bind(randomBox.selectedProperty());
        useAgentBox.setSelected(model.isUseAgent());
        model.useAgentProperty().bind(useAgentBox.selectedProperty());
        useCellBox.setSelected(model.isUseCell());
        model.useCellProperty().bind(useCellBox.selectedProperty());
        useDisplayBox.setSelected(model.isUseDisplay());
        model.useDisplayProperty().bind(useDisplayBox.selectedProperty());
        autoAgentFillBox.setSelected(model.isAgentAutoFill());
        model.agentAutoFillProperty().bind(autoAgentFillBox.selectedProperty());
        // Hi is written before lo because the lo listener rejects a lo that is not below the
        // current hi; loading lo 20 and hi 30 into a field whose hi is 10 would keep the old lo if
        // lo came first.
        hiAgentColorField.setValue(model.getAgentHiVal());
        loAgentColorField.setValue(model.getAgentLoVal());
        model.agentLoValProperty().bind(loAgentColorField.valueProperty());
        hiAgentColorField.setValue(model.getAgentHiVal());
        model.agentHiValProperty().bind(hiAgentColorField.valueProperty());
        // Setting the count triggers the count listener from initialize, which disables and clears
        // the swatches beyond it.
        colorAgentSpin.getValueFactory().setValue(model.getAgentNumCols());
        model.agentNumColsProperty().bind(colorAgentSpin.valueProperty());
        // For each stop the swatch shows the stored colour and the binding then follows it; stops
        // at or above the count get a cleared field, which the bound value then follows. The
        // control arrays have eight entries, so the list must not be longer than that.
        for (int i = 0; i < agentColorBindings.size(); i++) {
            colorSwatchA[i].setValue(agentColorBindings.get(i).color.get());
            agentColorBindings.get(i).color.bind(colorSwatchA[i].valueProperty());
            if (i < model.getAgentNumCols()) {
                colorValueA[i].setValue(agentColorBindings.get(i).value.get());
            } else {
                colorValueA[i].clear();
            }
            agentColorBindings.get(i).value.bind(colorValueA[i].valueProperty());
        }

        // Cell Panel
        cellColorBindings = model.getCellColors();
        // Cells are seeded the same way when the model has no cell colours.
        if (cellColorBindings.size() == 0) {
            for (int i = 0; i < colors.length; i++) {
                cellColorBindings.add(new NMHeadless.ColorBinding(colors[i], (double) i));
            }
            model.setCellNumCols(cellColorBindings.size());
        }
        inCPins.add(BLANK);
        outCPins.add(BLANK);
        // The cell pin box lists the cell container's viewables; the cell out-pin list takes every
        // cell in-pin, with nothing excluded.
        for (String nm : cc.getViewables()) {
            inCPins.add(nm);
        }
        for (String nm : cc.getInPins()) {
            outCPins.add(nm);
        }
        if (model.getCellInPin() != null && !model.getCellInPin().isEmpty()) {
            inCellPinBox.getSelectionModel().select(model.getCellInPin());
        }
        model.cellInPinProperty().bind(inCellPinBox.getSelectionModel().selectedItemProperty());
        showValuesBox.setSelected(model.isShowValues());
        model.showValuesProperty().bind(showValuesBox.selectedProperty());
        autoCellFillBox.setSelected(model.isCellAutoFill());
        model.cellAutoFillProperty().bind(autoCellFillBox.selectedProperty());
        // Same hi-before-lo order as the agent panel, for the same reason.
        hiCellColorField.setValue(model.getCellHiVal());
        loCellColorField.setValue(model.getCellLoVal());
        model.cellLoValProperty().bind(loCellColorField.valueProperty());
        hiCellColorField.setValue(model.getCellHiVal());
        displayIntervalField.setValue(model.getDisplayInterval());
        model.displayIntervalProperty().bind(displayIntervalField.valueProperty());
        model.cellHiValProperty().bind(hiCellColorField.valueProperty());
        colorCellSpin.getValueFactory().setValue(model.getCellNumCols());
        model.cellNumColsProperty().bind(colorCellSpin.valueProperty());
        // The value must fit the range the agent-count listener set, with the agent count as its
        // maximum.
        defCellColorSpin.getValueFactory().setValue(model.getCellDefCol());
        model.cellDefColProperty().bind(defCellColorSpin.valueProperty());
        for (int i = 0; i < cellColorBindings.size(); i++) {
            colorSwatchC[i].setValue(cellColorBindings.get(i).color.get());
            cellColorBindings.get(i).color.bind(colorSwatchC[i].valueProperty());
            if (i < model.getCellNumCols()) {
                colorValueC[i].setValue(cellColorBindings.get(i).value.get());
            } else {
                colorValueC[i].clear();
            }
            cellColorBindings.get(i).value.bind(colorValueC[i].valueProperty());
        }

        // Runs however the stage is hidden: the bindings are released first so the controls stop
        // driving the model, then a cancel puts the backup back into the container and makes the
        // container its source, and an OK after the initializer was used drops initMat and initVec
        // from the layout properties.
        dialogStage.setOnHidden(se -> {
            unbindAll();
            if (!OKflag) {
                simContainer.setAgentViewerX(backupModel);
                backupModel.setSource(simContainer);
            } else {
                if (initFlag && properties != null) {
                    properties.remove("initMat");
                    properties.remove("initVec");
                }
            }
            se.consume();
        });

    }

    /**
     * Releases every one-way binding that initData made, including the per-stop colour and value
     * bindings, so the model keeps its last values and no longer follows the controls.
     */
    private void unbindAll() {

        model.captionProperty().unbind();

        model.interactiveProperty().unbind();
        model.varySizeProperty().unbind();
        model.agentAutoFillProperty().unbind();
        model.randomColorProperty().unbind();

        model.agentOutPinProperty().unbind();
        model.agentColorPinProperty().unbind();
        model.sizePinProperty().unbind();
        model.agentNumColsProperty().unbind();
        model.rowSizeProperty().unbind();
        model.colSizeProperty().unbind();
        model.agentLoValProperty().unbind();
        model.agentHiValProperty().unbind();
        model.loSizeValProperty().unbind();
        model.hiSizeValProperty().unbind();
        for (int i = 0; i < agentColorBindings.size(); i++) {
            agentColorBindings.get(i).color.unbind();
            agentColorBindings.get(i).value.unbind();
        }

        model.useAgentProperty().unbind();
        model.useCellProperty().unbind();
        model.useDisplayProperty().unbind();

        model.showValuesProperty().unbind();
        model.cellAutoFillProperty().unbind();
        model.cellInPinProperty().unbind();
        model.cellOutPinProperty().unbind();
        model.cellNumColsProperty().unbind();
        model.cellDefColProperty().unbind();
        model.rowSizeProperty().unbind();
        model.colSizeProperty().unbind();
        model.cellLoValProperty().unbind();
        model.cellHiValProperty().unbind();
        model.displayIntervalProperty().unbind();

        model.radiusProperty().unbind();
        for (int i = 0; i < cellColorBindings.size(); i++) {
            cellColorBindings.get(i).color.unbind();
            cellColorBindings.get(i).value.unbind();
        }
    }

    // ================= Spinner Logic =================
    private void interpolate(NumberField loField, NumberField hiField, NumberField[] fields, Integer num) {
        // Spreads evenly spaced values from lo to hi over the first num fields, rounding each step
        // to three decimals. With lo 0, hi 1 and num 4 the step is 1/3, giving 0, 0.333, 0.666 and
        // 0.999, because each entry builds on the rounded one before it. With num 1 only the first
        // field is set, to lo.
        Double lo = loField.getValue().doubleValue();
        Double hi = hiField.getValue().doubleValue();
        Double step = (num == 1) ? lo : (hi - lo) / (num - 1);
        Double entry = lo;
        for (int i = 0; i < num; i++) {
            fields[i].setValue(entry);
            entry = Math.round((entry + step) * 1000) / 1000.0;
        }
    }

    /**
     * Used by the auto-fill listeners; the fields stay enabled, so their values can still be seen.
     */
    private void setColorFieldEditable(NumberField[] fieldArray, boolean editable) {
        for (NumberField f : fieldArray) {
            f.setEditable(editable);
        }
    }

    /**
     * Stops at index num or above are disabled and their values cleared; with num 3, stops 0 to 2
     * stay active and 3 to 7 are emptied.
     */
    private void disableColors(ColorPicker[] swatch, NumberField[] field, int num) {
        for (int i = 0; i < swatch.length; i++) {
            swatch[i].setDisable(i >= num);
            field[i].setDisable(i >= num);
            if (i >= num) {
                field[i].clear();
            }
        }
    }

    @FXML
    private void useAgentCell(Event event) {

    }

    /**
     * Puts the palette colours back into the swatches of both panels; the bound colours follow the
     * swatches, and the stop values stay as they are.
     */
    @FXML
    private void handleReset() {
        for (int i = 0; i < colorSwatchA.length; i++) {
            colorSwatchA[i].setValue(colors[i]);
        }
        for (int i = 0; i < colorSwatchC.length; i++) {
            colorSwatchC[i].setValue(colors[i]);
        }
    }

    /**
     * Consumes the click so the label does not handle it any further.
     */
    private void selectAll(Event event, TextField f) {
        f.selectAll();
        f.requestFocus();
        event.consume();
    }

    /**
     * Closing hides the stage, which runs the hidden handler that restores the backup.
     */
    @FXML
    private void handleCancel() {
        OKflag = false;
        dialogStage.close();
    }

    @FXML
    private void handleOK() {
        // Set before closing because hiding runs the handler that reads this flag.
        OKflag = true;
        dialogStage.close();

    }

    @FXML
    private void handleInitializer() {
        // Records that the init data may have changed; the initializer gets this controller so it
        // can read the current bindings and spinner values.
        initFlag = true;
        new AgentCellInit(this, simContainer).show();
    }

    // ================= Accessor Methods =================
    public NMAgentViewerX getModel() {
        return model;
    }

    public boolean isHex() {
        // Reads the cell container through the model's source rather than the stored simContainer,
        // and returns true only for HEX mode.
        return model.getSource().getCellContainer().getMode().equals(CellContainer.CellMode.HEX);
    }

    public CellContainer.Orient getOrient() {
        // Also reaches the cell container through the model's source.
        return model.getSource().getCellContainer().getOrient();
    }

    public List<NMHeadless.ColorBinding> getCellColorBindings() {
        return cellColorBindings;
    }

    public List<NMHeadless.ColorBinding> getAgentColorBindings() {
        return agentColorBindings;
    }

    public Integer getCellColorSpinValue() {
        // Live spinner values, read by the initializer window while this dialog is open.
        return colorCellSpin.getValue();
    }

    public Integer getCellDefColorValue() {
        return defCellColorSpin.getValue();
    }

    public Integer getAgentColorSpinValue() {
        return colorAgentSpin.getValue();
    }

    public Window getDialogStage() {
        return dialogStage;
    }
}
