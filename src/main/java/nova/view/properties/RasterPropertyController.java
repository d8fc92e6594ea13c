/*
 * Backs a JavaFX dialog that edits one raster display of a cell container. initialize builds the
 * swatch and value arrays and wires the controls to each other, and initData, which relies on
 * those arrays, snapshots the raster as a duplicate, fills the controls from the model and binds
 * model properties to the controls so edits reach the model at once. When the stage hides, every
 * binding is released; unless OK was pressed the duplicate replaces the edited raster in the
 * container, and after OK a used initializer removes the layout's "initMat" property.
 */
package nova.view.properties;

import java.util.HashMap;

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

import nova.MainApp;
import nova.model.components.CellContainer;
import nova.model.components.CellContainer.CellMode;
import nova.model.components.CellContainer.Orient;
import nova.model.components.NMHeadless.ColorBinding;
import nova.model.components.NMRaster;
import nova.project.NMLayout;
import nova.util.NumberField;
import nova.view.properties.util.CellInit;

public class RasterPropertyController {

	public static final String BLANK = "      "; // for putting empty line in pin combo box
	@FXML private GridPane colorPane0, colorPane1;
	@FXML private Label captionLabel, rowHtLabel, colWdLabel, lowLabel, hiLabel, initPinLabel, displayFreqLabel,
		defaultColorLabel;
	@FXML private TextField captionField;
	@FXML private NumberField rowHtField, colWdField;
	@FXML private ComboBox<String> inPinBox;
	@FXML private CheckBox showValuesBox, interactiveBox, useCellBox;
	@FXML private Button initBut;
	@FXML private Spinner<Integer> colorSpin, defColorSpin;
	@FXML private CheckBox autoFillBox;
	@FXML private NumberField loColorField, displayIntervalField, hiColorField;
	@FXML private ColorPicker colorSwatch0, colorSwatch1, colorSwatch2, colorSwatch3, colorSwatch4,
					colorSwatch5, colorSwatch6, colorSwatch7;
	@FXML private NumberField colorValue0, colorValue1, colorValue2, colorValue3, colorValue4, colorValue5, 
				colorValue6, colorValue7;
	
	/**
	 * Index-aligned with each other and with colorBindings; colors is the eight-colour default
	 * palette, also used for seeding and reset.
	 */
	private ColorPicker[] colorSwatch;
	private NumberField[] colorValue;
	private Color[] colors = new Color[] {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
			Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.WHITE};
	
	private Stage dialogStage;
	private NMRaster model, backupModel;
	private ObservableList<String> inPins = FXCollections.observableArrayList(); // viewable pin names of the cell container
	private ObservableList<String> outPins = FXCollections.observableArrayList(); // input pin names of the cell container
	private ObservableList<ColorBinding> colorBindings;
	/**
	 * OKflag decides on hide whether the backup is restored; initFlag records that the initializer
	 * was opened.
	 */
	private boolean OKflag = false, initFlag = false;
	private HashMap<String, String> properties;
	private CellContainer cellContainer;

	
	@FXML void initialize() {
		colorSwatch = 
			new ColorPicker[] {colorSwatch0, colorSwatch1, colorSwatch2, colorSwatch3, colorSwatch4,
					colorSwatch5, colorSwatch6, colorSwatch7};
		colorValue = 
			new NumberField[] {
					colorValue0, colorValue1, colorValue2, colorValue3, colorValue4, colorValue5, 
					colorValue6, colorValue7};
		for (int i = 0; i < colorSwatch.length; i++) colorSwatch[i].setValue(colors[i]);
		displayIntervalField.setInteger(true);
		IntegerSpinnerValueFactory svf = 
			new IntegerSpinnerValueFactory(1, 8, 8);
		colorSpin.setValueFactory(svf);
		IntegerSpinnerValueFactory svf1 = 
				new IntegerSpinnerValueFactory(1, 8, 8);
			defColorSpin.setValueFactory(svf1);

		// when numCols is set, limit max value of defCol to numCols value
		colorSpin.getValueFactory().valueProperty().addListener((obs, old, newVal) -> {
			// Clamps the default colour before lowering the max, so that, for example, numCols
			// dropping from 8 to 5 with default 7 gives default 5 and max 5.
			if (defColorSpin.getValue() > (int) newVal)
				defColorSpin.getValueFactory().setValue((int) newVal);
			((IntegerSpinnerValueFactory) defColorSpin.getValueFactory()).setMax((int) newVal);
		});
		// Low and high bounds are only editable while auto-fill is checked.
		loColorField.disableProperty().bind(autoFillBox.selectedProperty().not());
		hiColorField.disableProperty().bind(autoFillBox.selectedProperty().not());
		lowLabel.disableProperty().bind(autoFillBox.selectedProperty().not());
		hiLabel.disableProperty().bind(autoFillBox.selectedProperty().not());
		// Turning auto-fill on locks the value fields and refills them evenly; turning it off
		// makes them editable again.
		autoFillBox.selectedProperty().addListener((obs, old, newVal) -> {
			setColorFieldEditable(!newVal);
			if (newVal) interpolate(null);
		});
		inPinBox.setItems(inPins);
		defaultColorLabel.disableProperty().bind(interactiveBox.selectedProperty().not());
		initBut.disableProperty().bind(interactiveBox.selectedProperty().not());
		defColorSpin.disableProperty().bind(interactiveBox.selectedProperty().not());
		// mouse click selects whole content
		captionLabel.setOnMouseClicked(e -> {selectAll(e, captionField);});
		rowHtLabel.setOnMouseClicked(e -> {selectAll(e, rowHtField);});
		colWdLabel.setOnMouseClicked(e -> {selectAll(e, colWdField);});
		lowLabel.setOnMouseClicked(e -> {selectAll(e, loColorField);});
		hiLabel.setOnMouseClicked(e -> {selectAll(e, hiColorField);});
		// When the cell itself supplies colours, both colour panes are disabled.
		colorPane0.disableProperty().bind(useCellBox.selectedProperty());
		colorPane1.disableProperty().bind(useCellBox.selectedProperty());
		// selecting number of colors
		colorSpin.valueProperty().addListener((obs, old, newVal) -> {
			// Passes the new count explicitly, so values are spread over exactly the visible
			// colours.
			disableColors(newVal);
			if (autoFillBox.isSelected()) interpolate(newVal);
		});
		loColorField.valueProperty().addListener((obs, old, newVal) -> {
			// A low value at or above high is rejected by restoring the old value; that set fires
			// this listener again, which then interpolates with the restored value.
			if (newVal.doubleValue() >= hiColorField.getValue().doubleValue()) loColorField.setValue(old);
			interpolate(null);
		});
		hiColorField.valueProperty().addListener((obs, old, newVal) -> {
			if (newVal.doubleValue() <= loColorField.getValue().doubleValue()) hiColorField.setValue(old);
			interpolate(null);
		});
	}

	public void initData(CellContainer cellContainer, int index, Stage stage, MainApp mainApp) {
		this.cellContainer = cellContainer;
		dialogStage = stage;
		model = cellContainer.getRaster(index);
		// The layout is found by the container name plus "_display_" plus the index; properties
		// stays null if there is none.
		NMLayout layout = mainApp.getProject().findLayout(cellContainer.getName() + 
				"_display_" + index, cellContainer.getCapsule().getModelName());
		properties = layout == null? null : layout.getProperties();
		// Duplicated before any binding, so a cancelled dialog can restore the state it opened
		// with.
		backupModel = model.duplicate();

		// ====== populate combo box and text fields with model data, and bind the latter to model
		colorBindings = model.getColors(); // existing bindings if any
		// With no stored bindings, the list returned by getColors is seeded with the eight
		// defaults at values 0 through 7 and numCols becomes 8.
		if (colorBindings.size() == 0) {
			for (int i = 0; i < colors.length; i++) 
				colorBindings.add(new ColorBinding(colors[i], (double)i));
			model.setNumCols(colorBindings.size());
		}
		// set up input pin combo box
		inPins.add(BLANK);
		outPins.add(BLANK);

		for (String s : cellContainer.getViewables()) inPins.add(s);
		for (String s : cellContainer.getInPins()) outPins.add(s);
		// The stored pin is selected only if non-empty; the binding then copies the current
		// selection into the model, which may be null.
		if (model.getInPin() != null && !model.getInPin().isEmpty()) 
			inPinBox.getSelectionModel().select(model.getInPin());
		model.inPinProperty().bind(inPinBox.getSelectionModel().selectedItemProperty());

		if (model.getCaption().isEmpty()) model.setCaption(cellContainer.getName());
		captionField.setText(model.getCaption());
		model.captionProperty().bind(captionField.textProperty());

		// Each control is filled from the model before binding, because binding would overwrite
		// the model with the control's value.
		rowHtField.setValue(model.getRowSize());
		model.rowSizeProperty().bind(rowHtField.valueProperty());
		colWdField.setValue(model.getColSize());
		model.colSizeProperty().bind(colWdField.valueProperty());
		
		interactiveBox.setSelected(model.isInteractive());
		model.interactiveProperty().bind(interactiveBox.selectedProperty());
		showValuesBox.setSelected(model.isShowValues());
		model.showValuesProperty().bind(showValuesBox.selectedProperty());

		// ========== COLORMAP
		autoFillBox.setSelected(model.isAutoFill());
		model.autoFillProperty().bind(autoFillBox.selectedProperty());
		// High is set before low so the low listener compares against the model's high rather than
		// the field's earlier value; these sets also trigger interpolation, which the colour loop
		// below overwrites.
		hiColorField.setValue(model.getHiVal());
		loColorField.setValue(model.getLoVal());
		model.loValProperty().bind(loColorField.valueProperty());
		hiColorField.setValue(model.getHiVal());
		displayIntervalField.setValue(model.getDisplayInterval());
		model.displayIntervalProperty().bind(displayIntervalField.valueProperty());

		model.hiValProperty().bind(hiColorField.valueProperty());
		
		// Setting the count fires its listeners, which disable surplus colours and cap the default
		// spinner; the default is set afterwards so its max already equals numCols.
		colorSpin.getValueFactory().setValue(model.getNumCols());
		model.numColsProperty().bind(colorSpin.valueProperty());
		defColorSpin.getValueFactory().setValue(model.getDefCol());
		model.defColProperty().bind(defColorSpin.valueProperty());
		useCellBox.setSelected(model.isUseCell());
		model.useCellProperty().bind(useCellBox.selectedProperty());
		
		// Colours and values past numCols are cleared, not loaded, yet each binding still tracks
		// its swatch and field.
		for (int i = 0; i < colorBindings.size(); i++) {
			colorSwatch[i].setValue(colorBindings.get(i).color.get());
			colorBindings.get(i).color.bind(colorSwatch[i].valueProperty());
			if (i < model.getNumCols()) 
				colorValue[i].setValue(colorBindings.get(i).value.get());
			else colorValue[i].clear();
			colorBindings.get(i).value.bind(colorValue[i].valueProperty());
		}
		// Closing by any route other than OK, including the window close button, leaves OKflag
		// false and reinstates the backup, pointing it back to this container.
		stage.setOnHidden(e -> { 
			unbindAll(); 
			if (!OKflag) {
				cellContainer.setRaster(index, backupModel);
				backupModel.setSource(cellContainer);
			}
			else if (initFlag && properties != null) properties.remove("initMat");
			e.consume();
		});
	}
	
	/**
	 * Releases every one-way binding so later changes to the controls no longer reach the model;
	 * runs before any restore on hide.
	 */
	private void unbindAll() {
		model.captionProperty().unbind();
		model.interactiveProperty().unbind();
		model.showValuesProperty().unbind();
		model.autoFillProperty().unbind();
		model.inPinProperty().unbind();
		model.outPinProperty().unbind();
		model.numColsProperty().unbind();
		model.defColProperty().unbind();
		model.rowSizeProperty().unbind();
		model.colSizeProperty().unbind();
		model.loValProperty().unbind();
		model.hiValProperty().unbind();
		model.displayIntervalProperty().unbind();
		model.useCellProperty().unbind();

		for (int i = 0; i < colorBindings.size(); i++) {
			colorBindings.get(i).color.unbind();
			colorBindings.get(i).value.unbind();
		}
	}

	/**
	 * Fills the first ncols value fields from low upward, each step rounded to three decimals and
	 * the rounded value carried into the next step. For example, low 0, high 1 and 5 colours give
	 * step 0.25 and values 0, 0.25, 0.5, 0.75, 1.0; with one colour only low is written.
	 */
	private void interpolate(Integer ncols) {
		if (ncols == null) ncols = colorSpin.getValue();
		Double lo = loColorField.getValue().doubleValue(), 
			hi = hiColorField.getValue().doubleValue(); 
		Double step = ncols == 1? lo.doubleValue() : (hi.doubleValue() - lo.doubleValue())/(ncols-1);
		Double val = lo;
		for (int i = 0; i < ncols; i++) {
			colorValue[i].setValue(val);
			val = (double) Math.round((val + step)*1e3)/1e3;
		}
	}

	private void setColorFieldEditable(boolean b) {
		for (NumberField nf : colorValue) nf.setEditable(b);
	}

	/**
	 * Colours from index numCols onward are disabled and their values cleared, so hidden entries
	 * hold no stale numbers.
	 */
	private void disableColors(int numCols) {
		for (int i = 0; i < colorSwatch.length; i++) {
			colorSwatch[i].setDisable(i >= numCols);
			colorValue[i].setDisable(i >= numCols);
			if (i >= numCols) colorValue[i].clear();
		}
	}

	/**
	 * Restores only the default swatch colours; the numeric values are left as they are.
	 */
	@FXML private void handleReset() {
		for (int i = 0; i < colorSwatch.length; i++) 
			colorSwatch[i].setValue(colors[i]);
	}

	/**
	 * Consumes the click so the label does not handle it further after focusing the field.
	 */
	private void selectAll(Event e, TextField field) {
		field.selectAll(); field.requestFocus(); e.consume();	
	}

	@FXML private void handleCancel() {
		OKflag = false;
		dialogStage.close();
	}
	@FXML private void handleOK() {
		OKflag = true;
		dialogStage.close();
	}
	/**
	 * Sets initFlag before opening the initializer, so an OK close later drops the layout's
	 * "initMat" property.
	 */
	@FXML private void handleInitializer() {
		initFlag = true;
		new CellInit(this, cellContainer).show();
	}
	
	public NMRaster getModel() {
		return model;
	}
	
	/**
	 * Both the mode and the orientation are read from the raster's source container.
	 */
	public boolean isHex() {
		return model.getSource().getMode().equals(CellMode.HEX);
	}
	
	public Orient getOrient() {
		return model.getSource().getOrient();
	}
	
	/**
	 * Returns the live bindings list and the current spinner values, not copies.
	 */
	public ObservableList<ColorBinding> getColorBindings() { return colorBindings; }
	public Integer getColorValue() { return colorSpin.getValue(); }
	public Integer getDefColorValue() { return defColorSpin.getValue(); }

	public Stage getDialogStage() { return dialogStage; }


}
