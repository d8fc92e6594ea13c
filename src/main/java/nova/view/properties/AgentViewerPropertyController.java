/*
 * Drives a dialog that edits one agent viewer of an agent container in place. The FXML loader
 * calls initialize to wire the controls to each other, then initData must be called to load the
 * viewer's values into the controls and bind the viewer's properties to them. Edits therefore
 * reach the live model at once. When the stage is hidden, all bindings are dropped, and unless OK
 * was pressed the container gets back a duplicate taken before editing. A listener on the radius
 * spinner rewrites the viewer's JSON init string so every stored agent uses the chosen radius.
 */
package nova.view.properties;

import java.io.StringReader;
import java.util.List;

import javafx.beans.value.ChangeListener;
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

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import nova.model.components.AgentContainer;
import nova.model.components.NMAgentViewer;
import nova.model.components.NMHeadless;
import nova.util.NumberField;
import nova.view.properties.util.AgentInit;

public class AgentViewerPropertyController {
	/**
	 * Public palette of eight default colours, in the same order as the instance colors array.
	 */
	public static final Color[] DefColors = {
			Color.BLACK,
			Color.RED,
			Color.GREEN,
			Color.BLUE,
			Color.CYAN,
			Color.MAGENTA,
			Color.YELLOW,
			Color.WHITE };
	
	@FXML private GridPane agentPane;
	@FXML private GridPane colorPane0;
	@FXML private GridPane colorPane1;
	@FXML private Label captionLabel;
	@FXML private Label rowHtLabel;
	@FXML private Label colWdLabel;
	@FXML private Label lowColorLabel;
	@FXML private Label hiColorLabel;
	@FXML private Label initPinLabel;
	@FXML private Label loSizeLabel;
	@FXML private Label hiSizeLabel;
	@FXML private Label sizePinLabel;
	@FXML private TextField captionField;
	@FXML private NumberField rowHtField;
	@FXML private NumberField colWdField;
	@FXML private NumberField loSizeField;
	@FXML private NumberField hiSizeField;
	@FXML private ComboBox<String> colorPinBox;
	@FXML private ComboBox<String> sizePinBox;
	@FXML private CheckBox agentSizeBox;
	@FXML private CheckBox interactiveBox;
	@FXML private CheckBox randomBox;
	@FXML private CheckBox useAgentBox;
	@FXML private Button initBut;
	@FXML private Spinner<Integer> colorSpin;
	@FXML private Spinner<Integer> radiusSpin;
	@FXML private CheckBox autoFillBox;
	@FXML private NumberField loColorField;
	@FXML private NumberField hiColorField;
	@FXML private ColorPicker cellSwatch;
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
	
	/**
	 * Index-aligned arrays over the eight swatch and value controls, filled in initialize; slot i
	 * of each serves colour binding i.
	 */
	private ColorPicker[] colorSwatch;
	private NumberField[] colorValue;
	/**
	 * Defaults used to seed empty colour bindings and by Reset; it has one entry per swatch, so
	 * both loops index it by swatch position.
	 */
	private Color[] colors = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.WHITE};
	private Stage dialogStage;
	private NMAgentViewer model;
	/**
	 * Copy taken in initData before any binding; it is put back into the container when the dialog
	 * closes without OK.
	 */
	private NMAgentViewer backupModel;
	private ObservableList<String> outPins = FXCollections.observableArrayList();
	private ObservableList<String> colorPins = FXCollections.observableArrayList();
	private ObservableList<String> sizePins = FXCollections.observableArrayList();
	private ObservableList<NMHeadless.ColorBinding> colorBindings;
	/**
	 * Set only by handleOK, so closing the window any other way counts as a cancel.
	 */
	private boolean OKflag = false;
	private AgentContainer agentContainer;
	
    @FXML
    void initialize() {
    	colorSwatch = new ColorPicker[] {
		    		colorSwatch0, colorSwatch1, colorSwatch2, colorSwatch3,
		    		colorSwatch4, colorSwatch5, colorSwatch6, colorSwatch7 };
    	colorValue = new NumberField[] {
				colorValue0, colorValue1, colorValue2, colorValue3,
				colorValue4, colorValue5, colorValue6, colorValue7 };
    	for(int i=0;i<colorSwatch.length;++i) {
    		colorSwatch[i].setValue(colors[i]);
    		// Consuming the action event keeps Enter in a colour value field from reaching any
    		// handler above it.
    		colorValue[i].setOnAction(event -> event.consume());
    	}
    	SpinnerValueFactory.IntegerSpinnerValueFactory factory =
    	        new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 8, 8);
    	colorSpin.setValueFactory(factory);
    	factory =
    	        new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 5);
    	radiusSpin.setValueFactory(factory);
    	lowColorLabel.disableProperty().bind(autoFillBox.selectedProperty().not());
    	hiColorLabel.disableProperty().bind(autoFillBox.selectedProperty().not());
    	loColorField.disableProperty().bind(autoFillBox.selectedProperty().not());
    	hiColorField.disableProperty().bind(autoFillBox.selectedProperty().not());
    	// Auto-fill makes the value fields read-only and refills them at once from the low and
    	// high bounds.
    	autoFillBox.selectedProperty().addListener((obs,ov,nv) -> {
    		setColorFieldEditable(!nv);
    		if(nv) {
    			interpolate(null);
    		}
    	});
    	colorPinBox.setItems(colorPins);
    	sizePinBox.setItems(sizePins);
    	
    	sizePinLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
    	sizePinBox.disableProperty().bind(agentSizeBox.selectedProperty().not());
    	loSizeLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
    	hiSizeLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
    	loSizeField.disableProperty().bind(agentSizeBox.selectedProperty().not());
    	hiSizeField.disableProperty().bind(agentSizeBox.selectedProperty().not());
    	sizePinLabel.disableProperty().bind(agentSizeBox.selectedProperty().not());
    	initBut.disableProperty().bind(interactiveBox.selectedProperty().not());
    	colorPane0.disableProperty().bind(randomBox.selectedProperty());
    	colorPane1.disableProperty().bind(randomBox.selectedProperty());
    	
    	captionLabel.setOnMouseClicked(e -> selectAll(e,captionField));
    	rowHtLabel.setOnMouseClicked(e -> selectAll(e,rowHtField));
    	colWdLabel.setOnMouseClicked(e -> selectAll(e,colWdField));
    	lowColorLabel.setOnMouseClicked(e -> selectAll(e,loColorField));
    	hiColorLabel.setOnMouseClicked(e -> selectAll(e,hiColorField));
    	loSizeLabel.setOnMouseClicked(e -> selectAll(e,loSizeField));
    	hiSizeLabel.setOnMouseClicked(e -> selectAll(e,hiSizeField));
    	
    	agentPane.disableProperty().bind(useAgentBox.selectedProperty());
    	colorPane1.disableProperty().bind(useAgentBox.selectedProperty());
    	// Changing the colour count disables and clears the slots at or past the new count, then
    	// refills the rest when auto-fill is on.
    	colorSpin.valueProperty().addListener((ob,oldVal,newVal) -> {
    		disableColors(newVal);
    		if(autoFillBox.isSelected()) {
    			interpolate(newVal);
    		}
    	});
    	
    	// The low bound must stay strictly below the high bound; an invalid value is put back to
    	// the old one, and the resulting change passes the check. Note that interpolate runs here
    	// even when auto-fill is off.
    	loColorField.valueProperty().addListener((ob,oldVal,newVal) -> { 
	     	if(newVal.doubleValue() >= hiColorField.getValue().doubleValue()) {
	     		loColorField.setValue(oldVal);
	    	}
	     	interpolate(null);
    	});
    	
    	// Mirror of the low-bound rule: a high value at or below the low bound is reverted.
    	hiColorField.valueProperty().addListener((ob,oldVal,newVal) -> {
	     	if(newVal.doubleValue() <= loColorField.getValue().doubleValue()) {
	     		hiColorField.setValue(oldVal);
	     	}
	     	interpolate(null);
    	});
    }
    
    // Rewrites the stored initial agent layout so every agent uses the new radius
    ChangeListener<Integer> radiusListener = (observable, oldValue, newValue) -> {
    	// The listener does nothing before initData has set the model or when no init string has
    	// been stored.
    	if(model == null) {
    		return;
    	}
    	String initString = model.getInitString();
    	if(initString == null) {
    		return;
    	}
    	JsonReader reader = Json.createReader(new StringReader(initString));
    	JsonArray array = reader.readArray();
    	reader.close();
    	// Each element must be an object with numeric id, cx, cy, colorIdx, ix and iy; a missing
    	// key makes getJsonNumber return null and the rebuild fails. Only these keys and the new r
    	// are carried into the rebuilt objects.
    	JsonObject[] agents = array.toArray(new JsonObject[0]);
    	JsonArrayBuilder agentArrayBuilder = Json.createArrayBuilder();
    	for(JsonObject agent : agents) {
    		JsonObjectBuilder agentBuilder = Json.createObjectBuilder();
    		agentBuilder.add("id", agent.getJsonNumber("id").intValue())
    			.add("cx", agent.getJsonNumber("cx").doubleValue())
    			.add("cy", agent.getJsonNumber("cy").doubleValue())
    			.add("colorIdx", agent.getJsonNumber("colorIdx").intValue())
    			.add("r", newValue.intValue())
    			.add("ix", agent.getJsonNumber("ix").doubleValue())
    			.add("iy", agent.getJsonNumber("iy").doubleValue());
    		agentArrayBuilder.add(agentBuilder.build());
    	}
    	JsonArray newArray = agentArrayBuilder.build();
    	model.setInitString(newArray.toString());
    };

	public void initData(int viewerIdx, AgentContainer source, Stage dialogStage) {
		this.agentContainer = source;
		this.dialogStage = dialogStage;
    	model = source.getAgentViewer(viewerIdx);
    	// The duplicate is taken before any property is bound, so it holds the values as they were
    	// when the dialog opened.
    	backupModel = model.duplicate();
    	
    	colorBindings = model.getColors();
    	// A viewer with no colour bindings gets eight, colour i paired with value i (black 0.0 up
    	// to white 7.0), and its colour count set to 8.
    	if(colorBindings.size() == 0) {
	    	for(int i = 0; i < colors.length; ++i) {
	    		colorBindings.add(new NMHeadless.ColorBinding(colors[i],(double)i));
	    	}
	    	model.setNumCols(colorBindings.size());
    	}
    	
		// Every input pin except "Init_Count" is collected into outPins.
		for (String pin : source.getInPins()) {
			if (pin.equals("Init_Count")) {
				continue;
			}
			outPins.add(pin);
		}

		colorPins.addAll(source.getViewables());
		sizePins.addAll(source.getViewables());
    	if(model.getColorPin() != null && !model.getColorPin().isEmpty()) {
    		colorPinBox.getSelectionModel().select(model.getColorPin());
    	}
    	if(model.getSizePin() != null && !model.getSizePin().isEmpty()) {
    		sizePinBox.getSelectionModel().select(model.getSizePin());
    	}
    	model.colorPinProperty().bind(colorPinBox.getSelectionModel().selectedItemProperty());
    	model.sizePinProperty().bind(sizePinBox.getSelectionModel().selectedItemProperty());
    	// Each control is loaded from the model before the model property is bound to it; binding
    	// first would overwrite the stored value with the control's default.
    	if(model.getCaption().isEmpty()) {
    		model.setCaption(source.getName());
    	}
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
    	interactiveBox.setSelected(model.isInteractive());
    	model.interactiveProperty().bind(interactiveBox.selectedProperty());
    	agentSizeBox.setSelected(model.isVarySize());
    	model.varySizeProperty().bind(agentSizeBox.selectedProperty());
    	cellSwatch.setValue(model.getCellColor());
    	model.cellColorProperty().bind(cellSwatch.valueProperty());
    	randomBox.setSelected(model.isRandomColor());
    	model.randomColorProperty().bind(randomBox.selectedProperty());
    	autoFillBox.setSelected(model.isAutoFill());
    	model.autoFillProperty().bind(autoFillBox.selectedProperty());
    	// The high bound is set before the low one so the low-bound check compares against the
    	// stored high value. It is set again afterwards because its first set can be rejected
    	// against the field's default low value; once the low bound is in place, the second set
    	// goes through.
    	hiColorField.setValue(model.getHiColorVal());
    	loColorField.setValue(model.getLoColorVal());
    	model.loColorValProperty().bind(loColorField.valueProperty());
    	hiColorField.setValue(model.getHiColorVal());
    	model.hiColorValProperty().bind(hiColorField.valueProperty());
    	// When the stored count differs from the spinner's current 8, this fires the count
    	// listener, which disables and clears the unused slots.
    	colorSpin.getValueFactory().setValue(model.getNumCols());
    	model.numColsProperty().bind(colorSpin.valueProperty());
    	radiusSpin.getValueFactory().valueProperty().addListener(radiusListener);
    	// The radius listener is attached before the stored radius is pushed into the spinner, so
    	// loading a saved radius rewrites every agent's "r" in the init string to match; if the
    	// stored value equals the spinner's current one, no change fires and the string is left as
    	// is.
    	radiusSpin.getValueFactory().setValue(model.getRadius());
    	model.radiusProperty().bind(radiusSpin.getValueFactory().valueProperty());
    	useAgentBox.setSelected(model.isUseAgent());
    	model.useAgentProperty().bind(useAgentBox.selectedProperty());
    	// This loop runs after the bound fields were set, so the stored colour values replace
    	// anything interpolate wrote. There must be no more bindings than the eight swatches.
    	// Slots at or past the colour count are cleared, but their bindings are still tied to the
    	// fields.
    	for(int i=0;i<colorBindings.size();++i) {
    		colorSwatch[i].setValue(colorBindings.get(i).color.get());
    		colorBindings.get(i).color.bind(colorSwatch[i].valueProperty());
    		if(i < model.getNumCols()) {
    			colorValue[i].setValue(colorBindings.get(i).value.get());
    		} else {
    			colorValue[i].clear();
    		}
    		colorBindings.get(i).value.bind(colorValue[i].valueProperty());
    	}
    	// Bindings are dropped first so that the replaced model stops tracking the controls. On
    	// cancel the backup takes the viewer's slot and is given the container as its source.
    	dialogStage.setOnHidden(ev -> {
    		unbindAll();
    		if(!OKflag) {
    			source.setAgentViewer(viewerIdx, backupModel);
    			backupModel.setSource(source);
    		}
    		ev.consume();
    	});
	}
	
	/**
	 * Releases every model property bound in initData, including each colour binding's colour and
	 * value, so the model keeps its last values without following the closed dialog's controls.
	 */
	private void unbindAll() {
		model.captionProperty().unbind();
    	model.interactiveProperty().unbind();
    	model.varySizeProperty().unbind();
    	model.autoFillProperty().unbind();
    	model.randomColorProperty().unbind();
    	model.outPinProperty().unbind();
    	model.colorPinProperty().unbind();
    	model.sizePinProperty().unbind();
    	model.numColsProperty().unbind();
    	model.rowSizeProperty().unbind();
    	model.colSizeProperty().unbind();
    	model.loColorValProperty().unbind();
    	model.hiColorValProperty().unbind();
    	model.loSizeValProperty().unbind();
    	model.hiSizeValProperty().unbind();
    	model.cellColorProperty().unbind();
    	model.radiusProperty().unbind();
    	model.useAgentProperty().unbind();
    	for(int i=0;i<colorBindings.size();++i) {
    		colorBindings.get(i).color.unbind();
    		colorBindings.get(i).value.unbind();
    	}
	}
	
    /**
     * Fills the first numColors value fields with evenly spaced values from the low bound toward
     * the high bound, rounding to three decimals after each step. For example, with low 0, high 1
     * and four colours, the step is 0.3333… and the fields get 0, 0.333, 0.666, 0.999, so the
     * rounding can leave the last value short of the high bound.
     */
    private void interpolate(Integer numColors) {
    	if(numColors == null) {
    		numColors = colorSpin.getValue();
    	}
    	Double loVal = loColorField.getValue().doubleValue();
    	Double hiVal = hiColorField.getValue().doubleValue();
    	Double diff;
    	// With a single colour the loop runs once and writes only the low bound, so the step value
    	// is never used.
    	if(numColors == 1) {
    		diff = loVal;
    	} else {
    		diff = (hiVal - loVal)/(numColors - 1);
    	}
    	Double val = loVal;
    	for(int i=0;i<numColors;++i) {
    		colorValue[i].setValue(val);
    		val = val + diff;
    		val = Math.round(val * 1000)/1000.0;
    	}
	}
    
	private void setColorFieldEditable(boolean isEditable) {
		for(NumberField nf : colorValue) {
			nf.setEditable(isEditable);
		}
	}
    
    /**
     * Slots at index numColors and above are disabled and cleared; those below are enabled again.
     * With numColors 3, slots 0 to 2 stay active and 3 to 7 are switched off.
     */
    private void disableColors(int numColors) {
    	for(int i = 0; i < colorSwatch.length; ++i) {
    		colorSwatch[i].setDisable(i >= numColors);
    		colorValue[i].setDisable(i >= numColors);
    		if(i >= numColors) {
    			colorValue[i].clear();
    		}
    	}
    }
    
	/**
	 * Only the swatches go back to the default palette, and the bound colour bindings follow them;
	 * the numeric values are left unchanged.
	 */
	@FXML
    private void handleReset() {
		for(int i=0;i<colorSwatch.length;++i) {
			colorSwatch[i].setValue(colors[i]);
		}
	}
	
	/**
	 * Clicking a label selects all the text in its field and moves the focus there.
	 */
	private void selectAll(Event e, TextField field) {
		field.selectAll();
		field.requestFocus();
		e.consume();
	}
	
    @FXML
    private void handleCancel() {
    	OKflag = false;
        dialogStage.close();
    }
    
    @FXML
    private void handleOK() {
    	OKflag = true;
    	dialogStage.close();
    }
    
    /**
     * Opens the agent initializer with this controller and the container.
     */
    @FXML
    private void handleInitializer() {
    	new AgentInit(this, agentContainer).show();
    }
    
    /**
     * These getters expose the live model, its colour bindings, the current colour count and the
     * dialog window to callers holding this controller.
     */
    public NMAgentViewer getModel() {
    	return model;
    }
    
    public List<NMHeadless.ColorBinding> getColorBindings() {
    	return colorBindings;
    }
    
    public Integer getColorSpinValue() {
    	return colorSpin.getValue();
    }
    
    public Window getDialogStage() {
    	return dialogStage;
    }
}
