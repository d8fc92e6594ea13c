/*
 * Drives a property dialog that edits an NMNetViewerX: which agent and node pins it reads and
 * writes, how sizes and colors are chosen, and how the grid is laid out. The FXML loader injects
 * the controls and calls initialize, which sets up spinner ranges, the enable and disable links
 * between controls, and the listeners that keep the color values consistent. initData then fills
 * the pin lists from the world's agent vector and node network, copies each model value into its
 * control, and binds the model's properties one way to those controls, so every edit reaches the
 * model at once. When the stage is hidden, all bindings are released, and unless OK was pressed
 * the world gets back the duplicate taken when the dialog opened.
 */
package nova.view.properties;

import static javafx.collections.FXCollections.observableArrayList;
import static javafx.scene.paint.Color.BLACK;
import static javafx.scene.paint.Color.BLUE;
import static javafx.scene.paint.Color.CYAN;
import static javafx.scene.paint.Color.GREEN;
import static javafx.scene.paint.Color.MAGENTA;
import static javafx.scene.paint.Color.RED;
import static javafx.scene.paint.Color.WHITE;
import static javafx.scene.paint.Color.YELLOW;

import java.io.StringReader;
import java.util.List;

import javafx.beans.value.ChangeListener;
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
import javafx.stage.Window;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import nova.model.components.NMAgentVector;
import nova.model.components.NMHeadless.ColorBinding;
import nova.model.components.NMNetViewerX;
import nova.model.components.NMNetWorld;
import nova.model.components.NMNodeNetwork;
import nova.util.NumberField;

public class NetViewerXPropertyController
{
    /**
     * First entry of every pin list, standing for no pin. Picking it puts these six spaces into
     * the model's pin property, not null or an empty string.
     */
    public static final String BLANK = "      ";
    /**
     * Controls injected from the FXML layout; they are null until the loader fills them, so
     * nothing may touch them before initialize.
     */
    @FXML private GridPane aColorPane0;
    @FXML private GridPane aColorPane1;
    @FXML private GridPane nColorPane0;
    @FXML private GridPane nColorPane1;
    @FXML private GridPane interactiveGrid;
    @FXML private GridPane agentColorGrid;
    @FXML private Label captionLabel;
    @FXML private Label rowHtLabel;
    @FXML private Label colWdLabel;
    @FXML private Label defNodeColorLabel;
    @FXML private Label lowAgentLabel;
    @FXML private Label lowNodeLabel;
    @FXML private Label hiNodeLabel;
    @FXML private Label hiAgentLabel;
    @FXML private Label initAgentPinLabel;
    @FXML private Label loAgentSizeLabel;
    @FXML private Label hiAgentSizeLabel;
    @FXML private Label loNodeSizeLabel;
    @FXML private Label hiNodeSizeLabel;
    @FXML private Label agentSizePinLabel;
    @FXML private Label nodeSizePinLabel;
    @FXML private Label initNodePinLabel;
    @FXML private Label displayFreqLabel;
    @FXML private TextField captionField;
    @FXML private NumberField rowHtField;
    @FXML private NumberField colWdField;
    @FXML private ComboBox<String> inAgentPinBox;
    @FXML private ComboBox<String> inNodePinBox;
    @FXML private ComboBox<String> outAgentPinBox;
    @FXML private ComboBox<String> outNodePinBox;
    @FXML private ComboBox<String> agentSizePinBox;
    @FXML private ComboBox<String> nodeSizePinBox;
    @FXML private CheckBox agentSizeBox;
    @FXML private CheckBox nodeSizeBox;
    @FXML private CheckBox popModeBox;
    @FXML private CheckBox interactiveBox;
    @FXML private CheckBox useAgentBox;
    @FXML private CheckBox useNodeBox;
    @FXML private Button initBut;
    @FXML private Spinner<Integer> colsSpin;
    @FXML private Spinner<Integer> colorAgentSpin;
    @FXML private Spinner<Integer> colorNodeSpin;
    @FXML private Spinner<Integer> defNodeColorSpin;
    @FXML private CheckBox randomBox;
    @FXML private CheckBox autoAgentFillBox;
    @FXML private CheckBox autoNodeFillBox;
    @FXML private NumberField loAgentColorField;
    @FXML private NumberField loNodeColorField;
    @FXML private NumberField hiAgentColorField;
    @FXML private NumberField hiNodeColorField;
    @FXML private NumberField loAgentSizeField;
    @FXML private NumberField hiAgentSizeField;
    @FXML private NumberField loNodeSizeField;
    @FXML private NumberField hiNodeSizeField;
    @FXML private NumberField displayIntervalField;
    /**
     * The eight agent color swatches and their numeric values; initialize gathers them in order
     * into colorSwatchA and colorValueA, so slot i pairs swatch i with value field i.
     */
    @FXML private ColorPicker colorSwatch0a;
    @FXML private ColorPicker colorSwatch1a;
    @FXML private ColorPicker colorSwatch2a;
    @FXML private ColorPicker colorSwatch3a;
    @FXML private ColorPicker colorSwatch4a;
    @FXML private ColorPicker colorSwatch5a;
    @FXML private ColorPicker colorSwatch6a;
    @FXML private ColorPicker colorSwatch7a;
    @FXML private NumberField colorValue0a;
    @FXML private NumberField colorValue1a;
    @FXML private NumberField colorValue2a;
    @FXML private NumberField colorValue3a;
    @FXML private NumberField colorValue4a;
    @FXML private NumberField colorValue5a;
    @FXML private NumberField colorValue6a;
    @FXML private NumberField colorValue7a;
    /**
     * The eight node color swatches and their values, gathered in the same order into colorSwatchN
     * and colorValueN.
     */
    @FXML private ColorPicker colorSwatch0n;
    @FXML private ColorPicker colorSwatch1n;
    @FXML private ColorPicker colorSwatch2n;
    @FXML private ColorPicker colorSwatch3n;
    @FXML private ColorPicker colorSwatch4n;
    @FXML private ColorPicker colorSwatch5n;
    @FXML private ColorPicker colorSwatch6n;
    @FXML private ColorPicker colorSwatch7n;
    @FXML private NumberField colorValue0n;
    @FXML private NumberField colorValue1n;
    @FXML private NumberField colorValue2n;
    @FXML private NumberField colorValue3n;
    @FXML private NumberField colorValue4n;
    @FXML private NumberField colorValue5n;
    @FXML private NumberField colorValue6n;
    @FXML private NumberField colorValue7n;

    /**
     * Slot-indexed views of the swatch and value fields, built in initialize so loops can address
     * a color slot by its index.
     */
    private ColorPicker[] colorSwatchA;
    private ColorPicker[] colorSwatchN;
    private NumberField[] colorValueA;
    private NumberField[] colorValueN;

    /**
     * Default palette, one entry per slot. It seeds the swatches, the reset button and new color
     * bindings, so it needs at least as many entries as there are swatches.
     */
    private Color[] colors = {BLACK, RED, GREEN, BLUE, CYAN, MAGENTA, YELLOW, WHITE};

    /**
     * Set by initData; the close handlers and the hide handler all go through it.
     */
    private Stage dialogStage;
    private NMNetViewerX model;
    /**
     * Copy of the model taken before any binding, so it holds the settings the dialog opened with
     * and can be put back on cancel.
     */
    private NMNetViewerX backupModel;
    /**
     * Backing lists shared with the pin combo boxes: initialize hands them to the boxes, and items
     * added later in initData appear in the boxes straight away.
     */
    private ObservableList<String> inAPins = observableArrayList();
    private ObservableList<String> agentSizePins = observableArrayList();
    private ObservableList<String> nodeSizePins = observableArrayList();
    private ObservableList<String> outAPins = observableArrayList();
    private ObservableList<String> inNPins = observableArrayList();
    private ObservableList<String> outNPins = observableArrayList();
    /**
     * The model's own color binding lists, not copies, so filling them or binding their entries
     * changes the model.
     */
    private ObservableList<ColorBinding> agentColorBindings;
    private ObservableList<ColorBinding> nodeColorBindings;
    /**
     * Set only by the OK handler; the hide handler reads it to choose between keeping the edited
     * model and restoring the backup.
     */
    private boolean OKflag = false;

    /**
     * Rewrites the model's agent init string, a JSON array of agent objects, so that every agent
     * keeps its id, cx, cy, colorIdx, ix and iy but takes the new value as r. Before initData runs
     * the model is null, and a null init string leaves the model as it is.
     */
    ChangeListener<Integer> radiusListener = (observable, oldValue, newValue) ->
    {
        if (model != null) {
            String agentInitString = model.getAgentInitString();
            if (agentInitString != null) {
                // replace the r-value on all agents with this new value
                JsonReader reader = Json.createReader(new StringReader(agentInitString));
                JsonArray array = reader.readArray();
                reader.close();
                JsonObject[] agents = array.toArray(new JsonObject[0]);
                JsonArrayBuilder builder = Json.createArrayBuilder();
                for (JsonObject agent : agents) {
                    JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
                    // Each of these keys must hold a number. getJsonNumber returns null for a
                    // missing key, and the chained call would then throw, stopping the rewrite
                    // part way through.
                    objectBuilder.add("id", agent.getJsonNumber("id").intValue())
                            .add("cx", agent.getJsonNumber("cx").doubleValue())
                            .add("cy", agent.getJsonNumber("cy").doubleValue())
                            .add("colorIdx", agent.getJsonNumber("colorIdx").intValue())
                            .add("r", newValue.intValue())
                            .add("ix", agent.getJsonNumber("ix").doubleValue())
                            .add("iy", agent.getJsonNumber("iy").doubleValue());
                    builder.add(objectBuilder.build());
                }
                // The whole string is replaced, so any key on an agent other than the seven
                // written above is dropped.
                model.setAgentInitString(builder.build().toString());
            }
        }
    };

    /**
     * This method is called to inject all the initialization stuff.
     */
    @FXML
    void initialize()
    {
        // Built here because the FXML fields exist only after injection; the array order sets
        // which swatch is slot 0 to 7.
        colorSwatchA = new ColorPicker[] { colorSwatch0a, colorSwatch1a, colorSwatch2a, colorSwatch3a, colorSwatch4a, colorSwatch5a, colorSwatch6a, colorSwatch7a };
        colorValueA = new NumberField[] { colorValue0a, colorValue1a, colorValue2a, colorValue3a, colorValue4a, colorValue5a, colorValue6a, colorValue7a };

        // set default values
        for (int i = 0; i < colorSwatchA.length; ++i) {
            // Gives each agent swatch its palette color before any model data arrives; initData
            // later overwrites these with the model's own colors.
            colorSwatchA[i].setValue(colors[i]);
        }
        // Column count ranges from 1 to 100 and starts at 10.
        IntegerSpinnerValueFactory colsFactory = new IntegerSpinnerValueFactory(1, 100, 10);
        colsSpin.setValueFactory(colsFactory);

        // Both color counts range from 1 to 8, matching the eight swatch slots, and start at 8.
        IntegerSpinnerValueFactory colorNumFactory = new IntegerSpinnerValueFactory(1, 8, 8);
        colorAgentSpin.setValueFactory(colorNumFactory);

        IntegerSpinnerValueFactory defNodeColorFactory = new IntegerSpinnerValueFactory(1, 8, 8);
        defNodeColorSpin.setValueFactory(defNodeColorFactory);
        // Keeps the default node color spinner no higher than the agent color count. The value is
        // lowered first and then the maximum shrinks; for example, with the default at 8 and the
        // agent count moved to 5, the default becomes 5 and its maximum 5. Raising the count again
        // lifts only the maximum.
        colorAgentSpin.getValueFactory().valueProperty().addListener((ChangeListener<Integer>) (observable, oldValue, newValue) ->
        {
            if (defNodeColorSpin.getValue() > newValue) {
                defNodeColorSpin.getValueFactory().setValue(newValue);
            }
            ((IntegerSpinnerValueFactory) defNodeColorSpin.getValueFactory()).setMax(newValue);
        });

        // The low and high labels and fields can be used only while auto fill is checked.
        lowAgentLabel.disableProperty().bind(autoAgentFillBox.selectedProperty().not());
        hiAgentLabel.disableProperty().bind(autoAgentFillBox.selectedProperty().not());
        loAgentColorField.disableProperty().bind(autoAgentFillBox.selectedProperty().not());
        hiAgentColorField.disableProperty().bind(autoAgentFillBox.selectedProperty().not());

        colorSwatchN = new ColorPicker[] { colorSwatch0n, colorSwatch1n, colorSwatch2n, colorSwatch3n, colorSwatch4n, colorSwatch5n, colorSwatch6n, colorSwatch7n };
        colorValueN = new NumberField[] { colorValue0n, colorValue1n, colorValue2n, colorValue3n, colorValue4n, colorValue5n, colorValue6n, colorValue7n };

        // set default values
        for (int i = 0; i < colorSwatchN.length; ++i) {
            colorSwatchN[i].setValue(colors[i]);
        }
        IntegerSpinnerValueFactory colorNumFactoryN = new IntegerSpinnerValueFactory(1, 8, 8);
        colorNodeSpin.setValueFactory(colorNumFactoryN);

        lowNodeLabel.disableProperty().bind(autoNodeFillBox.selectedProperty().not());
        hiNodeLabel.disableProperty().bind(autoNodeFillBox.selectedProperty().not());
        loNodeColorField.disableProperty().bind(autoNodeFillBox.selectedProperty().not());
        hiNodeColorField.disableProperty().bind(autoNodeFillBox.selectedProperty().not());

        // With auto fill on, the per-slot value fields become read-only and are refilled evenly
        // between low and high. Turning it off makes them editable again and keeps the values last
        // written.
        autoAgentFillBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            setColorFieldEditable(colorValueA, !newValue);
            if (newValue) {
                interpolate(loAgentColorField, hiAgentColorField, colorValueA, colorAgentSpin.getValue());
            }
        });
        autoNodeFillBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            setColorFieldEditable(colorValueN, !newValue);
            if (newValue) {
                interpolate(loNodeColorField, hiNodeColorField, colorValueN, colorNodeSpin.getValue());
            }
        });

        inAgentPinBox.setItems(inAPins);
        outAgentPinBox.setItems(outAPins);
        inNodePinBox.setItems(inNPins);
        outNodePinBox.setItems(outNPins);
        agentSizePinBox.setItems(agentSizePins);
        nodeSizePinBox.setItems(nodeSizePins);

        agentSizePinLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
        agentSizePinBox.disableProperty().bind(agentSizeBox.selectedProperty().not());
        loAgentSizeLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
        hiAgentSizeLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
        loAgentSizeField.disableProperty().bind(agentSizeBox.selectedProperty().not());
        hiAgentSizeField.disableProperty().bind(agentSizeBox.selectedProperty().not());
        agentSizePinLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());

        nodeSizePinLabel.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        nodeSizePinBox.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        loNodeSizeLabel.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        hiNodeSizeLabel.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        loNodeSizeField.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        hiNodeSizeField.disableProperty().bind(nodeSizeBox.selectedProperty().not());
        nodeSizePinLabel.disableProperty().bind(nodeSizeBox.selectedProperty().not());

        initAgentPinLabel.disableProperty().bind(interactiveBox.selectedProperty().not());
        initNodePinLabel.disableProperty().bind(interactiveBox.selectedProperty().not());
        outAgentPinBox.disableProperty().bind(interactiveBox.selectedProperty().not());
        outNodePinBox.disableProperty().bind(interactiveBox.selectedProperty().not());
        initBut.disableProperty().bind(interactiveBox.selectedProperty().not());
        defNodeColorSpin.disableProperty().bind(interactiveBox.selectedProperty().not());
        defNodeColorLabel.disableProperty().bind(interactiveBox.selectedProperty().not());
        aColorPane0.disableProperty().bind(randomBox.selectedProperty());
        aColorPane1.disableProperty().bind(randomBox.selectedProperty());

        // Population mode disables the whole interactive grid. The agent color grid is disabled
        // when either population mode or useAgentBox is selected.
        interactiveGrid.disableProperty().bind(popModeBox.selectedProperty());
        agentColorGrid.disableProperty().bind(popModeBox.selectedProperty().or(useAgentBox.selectedProperty()));
        // These size controls turn off while population mode is selected.
        nodeSizePinLabel.disableProperty().bind(popModeBox.selectedProperty());
        nodeSizePinBox.disableProperty().bind(popModeBox.selectedProperty());
        nodeSizeBox.disableProperty().bind(popModeBox.selectedProperty());
        agentSizePinLabel.disableProperty().bind(popModeBox.selectedProperty());
        agentSizePinBox.disableProperty().bind(popModeBox.selectedProperty());
        loAgentSizeLabel.disableProperty().bind(popModeBox.selectedProperty());
        hiAgentSizeLabel.disableProperty().bind(popModeBox.selectedProperty());
        loAgentSizeField.disableProperty().bind(popModeBox.selectedProperty());
        hiAgentSizeField.disableProperty().bind(popModeBox.selectedProperty());
        agentSizeBox.disableProperty().bind(popModeBox.selectedProperty());

        // set label behavior for convenience
        captionLabel.setOnMouseClicked(event -> selectAll(event, captionField));
        rowHtLabel.setOnMouseClicked(event -> selectAll(event, rowHtField));
        colWdLabel.setOnMouseClicked(event -> selectAll(event, colWdField));
        lowAgentLabel.setOnMouseClicked(event -> selectAll(event, loAgentColorField));
        hiAgentLabel.setOnMouseClicked(event -> selectAll(event, hiAgentColorField));
        lowNodeLabel.setOnMouseClicked(event -> selectAll(event, loNodeColorField));
        hiNodeLabel.setOnMouseClicked(event -> selectAll(event, hiNodeColorField));
        loAgentSizeLabel.setOnMouseClicked(event -> selectAll(event, loAgentSizeField));
        hiAgentSizeLabel.setOnMouseClicked(event -> selectAll(event, hiAgentSizeField));
        loNodeSizeLabel.setOnMouseClicked(event -> selectAll(event, loNodeSizeField));
        hiNodeSizeLabel.setOnMouseClicked(event -> selectAll(event, hiNodeSizeField));

        // Checking useNodeBox disables both node color panes.
        aColorPane1.disableProperty().bind(useAgentBox.selectedProperty());
        nColorPane0.disableProperty().bind(useNodeBox.selectedProperty());
        nColorPane1.disableProperty().bind(useNodeBox.selectedProperty());

        // respond to color spinner events
        colorAgentSpin.valueProperty().addListener((ChangeListener<Integer>) (observable, oldValue, newValue) ->
        {
            // With a count of n, slots n and above are disabled and cleared. If auto fill is on,
            // the first n slots are then spread evenly again.
            disableColors(colorSwatchA, colorValueA, newValue);
            if (autoAgentFillBox.isSelected()) {
                interpolate(loAgentColorField, hiAgentColorField, colorValueA, colorAgentSpin.getValue());
            }
        });

        // Low must stay strictly below high. An entry at or above high puts back the previous
        // value, which fires this listener again with that value. For example, with high at 10,
        // typing 12 restores the old low. Either way the slots are refilled.
        loAgentColorField.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) ->
        {
            if (newValue.doubleValue() >= hiAgentColorField.getValue().doubleValue()) {
                loAgentColorField.setValue(oldValue);
            }
            interpolate(loAgentColorField, hiAgentColorField, colorValueA, colorAgentSpin.getValue());
        });

        // High must stay strictly above low; an entry at or below low is rolled back in the same
        // way before the slots are refilled.
        hiAgentColorField.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) ->
        {
            if (newValue.doubleValue() <= loAgentColorField.getValue().doubleValue()) {
                hiAgentColorField.setValue(oldValue);
            }
            interpolate(loAgentColorField, hiAgentColorField, colorValueA, colorAgentSpin.getValue());
        });

        // Node counterpart of the agent count listener: disable and clear slots from the count
        // upward, then refill if node auto fill is on.
        colorNodeSpin.valueProperty().addListener((ChangeListener<Integer>) (observable, oldValue, newValue) ->
        {
            disableColors(colorSwatchN, colorValueN, newValue);
            if (autoNodeFillBox.isSelected()) {
                interpolate(loNodeColorField, hiNodeColorField, colorValueN, colorNodeSpin.getValue());
            }
        });

        loNodeColorField.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) ->
        {
            if (newValue.doubleValue() >= hiNodeColorField.getValue().doubleValue()) {
                loNodeColorField.setValue(oldValue);
            }
            interpolate(loNodeColorField, hiNodeColorField, colorValueN, colorNodeSpin.getValue());
        });

        hiNodeColorField.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) ->
        {
            if (newValue.doubleValue() <= loNodeColorField.getValue().doubleValue()) {
                hiNodeColorField.setValue(oldValue);
            }
            interpolate(loNodeColorField, hiNodeColorField, colorValueN, colorNodeSpin.getValue());
        });

        // Turning population mode on forces agent sizing off and node sizing on, and clears both
        // size pin selections, so the bound model pins become null. Turning it off changes
        // nothing.
        popModeBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
        {
            if (newValue) {
                agentSizeBox.setSelected(false);
                agentSizePinBox.getSelectionModel().clearSelection();
                nodeSizeBox.setSelected(true);
                nodeSizePinBox.getSelectionModel().clearSelection();
            }
        });
    }

    /**
     * Here's where we set up the dialog with values of the underlying model.
     *
     * @param netWorld The model attached to the calling visual controller
     * @param stage    The dialog pane reference
     */
    public void initData(NMNetWorld netWorld, Stage stage)
    {
        // Kept for the OK and Cancel handlers and for the hide handler installed at the end of
        // this method.
        dialogStage = stage;
        // This is the live model held by the world, so every binding below edits it directly; only
        // the backup preserves the opening state.
        model = netWorld.getNetViewerX();
        NMAgentVector agentVector = netWorld.getAgentVector();
        NMNodeNetwork nodeNetwork = netWorld.getNodeNetwork();

        // we sometimes roll back to old state, so make a copy
        backupModel = model.duplicate();

        // generate agent colors if not already present
        agentColorBindings = model.getAgentColors();
        if (agentColorBindings.size() == 0) {
            for (int i = 0; i < colors.length; ++i) {
                agentColorBindings.add(new ColorBinding(colors[i], (double) i));
            }
            model.setAgentNumCols(agentColorBindings.size());
        }

        // populate I/O pin lists, first option is always none
        outAPins.add(BLANK);
        inAPins.add(BLANK);
        agentSizePins.add(BLANK);
        nodeSizePins.add(BLANK);
        // The lists cross over: the agent "out" choices come from the vector's input pins, leaving
        // out Init_Count, while the agent color and size choices come from its output pins,
        // leaving out AData.
        for (String outPin : agentVector.getInPins()) {
            if (!outPin.equals("Init_Count")) outAPins.add(outPin);
        }
        for (String inPin : agentVector.getOutPins()) {
            if (!inPin.equals("AData")) inAPins.add(inPin);
        }
        for (String outPin : agentVector.getOutPins()) {
            if (!outPin.equals("AData")) agentSizePins.add(outPin);
        }
        // Node size choices are all of the node network's output pins, with nothing left out.
        for (String inPin : nodeNetwork.getOutPins()) {
            nodeSizePins.add(inPin);
        }

        // default selections if already existing, otherwise left null
        if (model.getAgentColorPin() != null && !model.getAgentColorPin().isEmpty()) {
            inAgentPinBox.getSelectionModel().select(model.getAgentColorPin());
        }
        if (model.getAgentSizePin() != null && !model.getAgentSizePin().isEmpty()) {
            agentSizePinBox.getSelectionModel().select(model.getAgentSizePin());
        }
        if (model.getAgentOutPin() != null && !model.getAgentOutPin().isEmpty()) {
            outAgentPinBox.getSelectionModel().select(model.getAgentOutPin());
        }
        if (model.getNodeColorPin() != null && !model.getNodeColorPin().isEmpty()) {
            inNodePinBox.getSelectionModel().select(model.getNodeColorPin());
        }
        if (model.getNodeSizePin() != null && !model.getNodeSizePin().isEmpty()) {
            nodeSizePinBox.getSelectionModel().select(model.getNodeSizePin());
        }
        if (model.getNodeOutPin() != null && !model.getNodeOutPin().isEmpty()) {
            outNodePinBox.getSelectionModel().select(model.getNodeOutPin());
        }
        // From here on each model pin follows its combo box selection, until unbindAll releases
        // it.
        model.agentOutPinProperty().bind(outAgentPinBox.getSelectionModel().selectedItemProperty());
        model.agentColorPinProperty().bind(inAgentPinBox.getSelectionModel().selectedItemProperty());
        model.agentSizePinProperty().bind(agentSizePinBox.getSelectionModel().selectedItemProperty());
        model.nodeOutPinProperty().bind(outNodePinBox.getSelectionModel().selectedItemProperty());
        model.nodeColorPinProperty().bind(inNodePinBox.getSelectionModel().selectedItemProperty());
        model.nodeSizePinProperty().bind(nodeSizePinBox.getSelectionModel().selectedItemProperty());

        // An empty caption defaults to the world's name; getCaption must not return null here.
        if (model.getCaption().isEmpty()) {
            model.setCaption(netWorld.getName());
        }
        captionField.setText(model.getCaption());
        model.captionProperty().bind(captionField.textProperty());

        // Each control is seeded from the model before the matching bind, because binding copies
        // the control's current value into the model at once.
        rowHtField.setValue(model.getRowSize());
        model.rowSizeProperty().bind(rowHtField.valueProperty());
        colWdField.setValue(model.getColSize());
        model.colSizeProperty().bind(colWdField.valueProperty());
        loAgentSizeField.setValue(model.getAgentLoSizeVal());
        model.loAgentSizeValProperty().bind(loAgentSizeField.valueProperty());
        hiAgentSizeField.setValue(model.getAgentHiSizeVal());
        model.hiAgentSizeValProperty().bind(hiAgentSizeField.valueProperty());
        loNodeSizeField.setValue(model.getNodeLoSizeVal());
        model.loNodeSizeValProperty().bind(loNodeSizeField.valueProperty());
        hiNodeSizeField.setValue(model.getNodeHiSizeVal());
        model.hiNodeSizeValProperty().bind(hiNodeSizeField.valueProperty());
        interactiveBox.setSelected(model.isInteractive());
        model.interactiveProperty().bind(interactiveBox.selectedProperty());
        agentSizeBox.setSelected(model.isAgentVarySize());
        model.varyAgentSizeProperty().bind(agentSizeBox.selectedProperty());
        nodeSizeBox.setSelected(model.isNodeVarySize());
        model.varyNodeSizeProperty().bind(nodeSizeBox.selectedProperty());
        randomBox.setSelected(model.isRandomColor());
        model.randomColorProperty().bind(randomBox.selectedProperty());
        autoAgentFillBox.setSelected(model.isAgentAutoFill());
        model.agentAutoFillProperty().bind(autoAgentFillBox.selectedProperty());
        // High is set before low so the low listener compares against the model's high, not the
        // field's old one. High is set once more afterwards because the first attempt is rolled
        // back if it was not above the low the field held then.
        hiAgentColorField.setValue(model.getAgentHiVal());
        loAgentColorField.setValue(model.getAgentLoVal());
        model.agentLoValProperty().bind(loAgentColorField.valueProperty());
        hiAgentColorField.setValue(model.getAgentHiVal());
        model.agentHiValProperty().bind(hiAgentColorField.valueProperty());
        // Setting the count fires the count listeners: slots past the count are disabled and
        // cleared, the default node color maximum shrinks to match, and with auto fill on the
        // slots are refilled.
        colorAgentSpin.getValueFactory().setValue(model.getAgentNumCols());
        model.agentNumColsProperty().bind(colorAgentSpin.valueProperty());
        useAgentBox.setSelected(model.isUseAgent());
        model.useAgentProperty().bind(useAgentBox.selectedProperty());
        useNodeBox.setSelected(model.isUseNode());
        model.useNodeProperty().bind(useNodeBox.selectedProperty());

        // set fields and bind the color bindings to them
        for (int i = 0; i < agentColorBindings.size(); ++i) {
            colorSwatchA[i].setValue(agentColorBindings.get(i).color.get());
            agentColorBindings.get(i).color.bind(colorSwatchA[i].valueProperty());
            if (i < model.getAgentNumCols()) {
                colorValueA[i].setValue(agentColorBindings.get(i).value.get());
            } else {
                colorValueA[i].clear();
            }
            agentColorBindings.get(i).value.bind(colorValueA[i].valueProperty());
        }

        // Node bindings get the same default of eight palette colors with values 0 to 7 when the
        // model has none.
        nodeColorBindings = model.getNodeColors();
        if (nodeColorBindings.size() == 0) {
            for (int i = 0; i < colors.length; ++i) {
                nodeColorBindings.add(new ColorBinding(colors[i], (double) i));
            }
            model.setNodeNumColors(nodeColorBindings.size());
        }

        // populate I/O pin lists, first option is always none
        inNPins.add(BLANK);
        outNPins.add(BLANK);
        for (String outPin : nodeNetwork.getOutPins()) {
            inNPins.add(outPin);
        }
        for (String inPin : nodeNetwork.getInPins()) {
            outNPins.add(inPin);
        }

        popModeBox.setSelected(model.isPopMode());
        model.popModeProperty().bind(popModeBox.selectedProperty());
        autoNodeFillBox.setSelected(model.isNodeAutoFill());
        model.nodeAutoFillProperty().bind(autoNodeFillBox.selectedProperty());
        // Same high, low, high order as for the agent range, so the stored low and high both
        // survive the listeners' checks.
        hiNodeColorField.setValue(model.getNodeHiColorVal());
        loNodeColorField.setValue(model.getNodeLoColorVal());
        model.nodeLoColorValProperty().bind(loNodeColorField.valueProperty());
        hiNodeColorField.setValue(model.getNodeHiColorVal());
        displayIntervalField.setValue(model.getDisplayInterval());
        model.displayIntervalProperty().bind(displayIntervalField.valueProperty());
        model.nodeHiColorValProperty().bind(hiNodeColorField.valueProperty());
        // The column count comes from the model, bounded by the spinner's range of 1 to 100.
        colsSpin.getValueFactory().setValue(model.getNumColumns());
        model.numColumnsProperty().bind(colsSpin.valueProperty());
        colorNodeSpin.getValueFactory().setValue(model.getNodeNumColors());
        model.nodeNumColorsProperty().bind(colorNodeSpin.valueProperty());
        // Set after the agent count, so the maximum from the agent count listener already applies
        // to this value.
        defNodeColorSpin.getValueFactory().setValue(model.getNodeDefCol());
        model.nodeDefColProperty().bind(defNodeColorSpin.valueProperty());

        // set fields and bind the color bindings to them
        for (int i = 0; i < nodeColorBindings.size(); ++i) {
            colorSwatchN[i].setValue(nodeColorBindings.get(i).color.get());
            nodeColorBindings.get(i).color.bind(colorSwatchN[i].valueProperty());
            if (i < model.getNodeNumColors()) {
                colorValueN[i].setValue(nodeColorBindings.get(i).value.get());
            } else {
                colorValueN[i].clear();
            }
            nodeColorBindings.get(i).value.bind(colorValueN[i].valueProperty());
        }

        // clean up bindings on closing
        dialogStage.setOnHidden(event ->
        {
            unbindAll();
            // restore backup if clicked Cancel button
            if (!OKflag) {
                netWorld.setNetViewerX(backupModel);
                backupModel.setSource(netWorld);
            }
            event.consume();
        });
    }

    /**
     * This is a tedious but necessary matter of unbinding all the bindings we did.
     */
    private void unbindAll()
    {
        model.captionProperty().unbind();
        model.interactiveProperty().unbind();
        model.varyAgentSizeProperty().unbind();
        model.varyNodeSizeProperty().unbind();
        model.agentAutoFillProperty().unbind();
        model.randomColorProperty().unbind();
        model.agentOutPinProperty().unbind();
        model.agentColorPinProperty().unbind();
        model.agentSizePinProperty().unbind();
        model.agentNumColsProperty().unbind();
        model.nodeOutPinProperty().unbind();
        model.nodeColorPinProperty().unbind();
        model.nodeSizePinProperty().unbind();
        model.nodeNumColorsProperty().unbind();
        model.rowSizeProperty().unbind();
        model.colSizeProperty().unbind();

        model.agentLoValProperty().unbind();
        model.agentHiValProperty().unbind();

        model.loAgentSizeValProperty().unbind();
        model.hiAgentSizeValProperty().unbind();

        model.loNodeSizeValProperty().unbind();
        model.hiNodeSizeValProperty().unbind();

        model.numColumnsProperty().unbind();

        model.useNodeProperty().unbind();
        model.useAgentProperty().unbind();

        // Each color binding has two bound parts, color and value, and both are released.
        for (int i = 0; i < agentColorBindings.size(); ++i) {
            agentColorBindings.get(i).color.unbind();
            agentColorBindings.get(i).value.unbind();
        }
        model.nodeAutoFillProperty().unbind();
        model.popModeProperty().unbind();
        model.nodeDefColProperty().unbind();
        model.nodeLoColorValProperty().unbind();
        model.nodeHiColorValProperty().unbind();
        model.displayIntervalProperty().unbind();
        for (int i = 0; i < nodeColorBindings.size(); ++i) {
            nodeColorBindings.get(i).color.unbind();
            nodeColorBindings.get(i).value.unbind();
        }
    }

    /**
     * Writes n evenly spaced values from low to high into the first n slots; n stays within 1 to 8
     * because of the count spinners. For example, low 0, high 1 and n 5 give a step of 0.25 and
     * the values 0, 0.25, 0.5, 0.75 and 1.
     */
    private void interpolate(NumberField loField, NumberField hiField, NumberField[] colorValues, Integer n)
    {
        Double lowVal = loField.getValue().doubleValue();
        Double hiVal = hiField.getValue().doubleValue();
        // With n equal to 1 only the first slot is written, with low, so the step is never used.
        Double step = (n == 1) ? lowVal : ((hiVal - lowVal) / (n - 1));
        Double val = lowVal;
        for (int i = 0; i < n; ++i) {
            colorValues[i].setValue(val);
            // Each running value is rounded before the next step is added, so the error builds up.
            // Low 0, high 1 and n 4 give 0, 0.333, 0.666 and 0.999, not 1.
            val = Math.round(1000.0 * (val + step)) / 1000.0 ;        // round to 3 decimals
        }
    }

    /**
     * Used by the auto fill listeners: slot values are typed by hand only while auto fill is off.
     */
    private void setColorFieldEditable(NumberField[] colorValues, boolean b)
    {
        for (NumberField numberField : colorValues) {
            numberField.setEditable(b);
        }
    }

    /**
     * Disables all swatches above a given number, clearing their values.
     *
     * @param colorSwatches The indexed array of colors
     * @param colorValues   The associated array of value slots
     * @param lastNum       The last enabled number
     */
    private void disableColors(ColorPicker[] colorSwatches, NumberField[] colorValues, int lastNum)
    {
        // For example, lastNum 3 leaves slots 0 to 2 usable and disables and clears slots 3 to 7.
        // A later higher count enables those slots again, but they stay empty unless auto fill
        // refills them.
        for (int i = 0; i < colorSwatches.length; ++i) {
            colorSwatches[i].setDisable(i >= lastNum);
            colorValues[i].setDisable(i >= lastNum);
            if (i >= lastNum) {
                colorValues[i].clear();
            }
        }
    }

    /**
     * Response to the reset button, sets all colors to default predefined values.
     */
    @FXML
    private void handleReset()
    {
        // Only the swatch colors return to the palette; slot values are left alone. Once initData
        // has bound them, the model's color bindings follow these swatches.
        for (int i = 0; i < colorSwatchA.length; ++i) {
            colorSwatchA[i].setValue(colors[i]);
        }
        for (int i = 0; i < colorSwatchN.length; ++i) {
            colorSwatchN[i].setValue(colors[i]);
        }
    }

    /**
     * Utility that selects all text in the accompanying text field when label clicked.
     *
     * @param event The mouse click event
     * @param field The associated field
     */
    private void selectAll(Event event, TextField field)
    {
        // Focus is requested after selecting, so the field becomes active with all its text
        // selected and ready to be typed over.
        field.selectAll();
        field.requestFocus();
        event.consume();
    }

    /**
     * called when the user clicks cancel.
     */
    @FXML
    private void handleCancel()
    {
        // Closing the stage fires the hide handler, which sees the false flag and restores the
        // backup.
        OKflag = false;
        dialogStage.close();
    }

    /**
     * Called when the user clicks OK.
     */
    @FXML
    private void handleOK()
    {
        // The flag must be set before close, because closing runs the hide handler at once, and
        // that handler decides whether to keep the edits.
        OKflag = true;
        dialogStage.close();
    }

    @FXML
    private void handleInitializer()
    {
    }

    /**
     * Getter for reference to the NetViewerX model, possibly changed during dialog.
     *
     * @return NetViewerX model.
     */
    public NMNetViewerX getModel()
    {
        // After a cancel the world holds the backup, while this still returns the edited instance,
        // which is no longer the world's model.
        return model;
    }

    /**
     * Exposes the node colorBindings (bindings associating colors and values, possibly changed) used by the visual controller.
     * @return A list of color bindings.
     */
    public List<ColorBinding> getNodeColorBindings()
    {
        // This is the model's own list, not a copy, so it holds the colors and values as last
        // edited.
        return nodeColorBindings;
    }

    /**
     * Exposes the agent colorBindings (bindings associating colors and values, possibly changed) used by the visual controller.
     * @return A list of color bindings.
     */
    public List<ColorBinding> getAgentColorBindings()
    {
        // Also the model's own list; its entries are released from the controls once the dialog
        // closes.
        return agentColorBindings;
    }

    /**
     * Returns a new value for the number of node colors.
     * @return An integer between 1 and 8.
     */
    public Integer getNodeColorSpinValue()
    {
        // Taken from the spinner, so it lies between 1 and 8.
        return colorNodeSpin.getValue();
    }

    /**
     * Returns the default node color index.
     * @return An integer between 1 and 8.
     */
    public Integer getNodeDefColorValue()
    {
        // At least 1, and no higher than the agent color count, because the agent count listener
        // lowers this spinner's maximum.
        return defNodeColorSpin.getValue();
    }

    /**
     * Returns a new value for the number of agent colors.
     * @return An integer between 1 and 8.
     */
    public Integer getAgentColorSpinValue()
    {
        // Between 1 and 8, the range of its spinner.
        return colorAgentSpin.getValue();
    }

    public Window getDialogStage()
    {
        return dialogStage;
    }
}
