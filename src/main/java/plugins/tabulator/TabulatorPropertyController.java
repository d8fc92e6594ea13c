/*
 * Edits one tabulator model through a panel loaded from an FXML file, with this object as its
 * controller. init must run before install, because install hands the panel to the pane controller
 * saved there. install copies the model's values into the controls and then binds most model
 * properties one-way to those controls, so later edits flow into the model. unInstall removes
 * those bindings and listeners and resets a few controls. The installing flag keeps the spinner
 * and checkbox listeners from acting while the controls are being set. The include list of states
 * comes either from a discrete group's elements or from size and base numbering, and the color
 * pickers and exclusion selections are rebuilt from it.
 */
package plugins.tabulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import nova.MainApp;
import nova.model.components.NMEnum;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.properties.PropertyController;

import plugins.NMTabulator;
import plugins.NMTabulator.ColorProp;
import plugins.NMTabulator.GraphType;
import plugins.NMTabulator.StateElt;

public class TabulatorPropertyController extends PropertyController<NMTabulator> {

	public static final String[] STROKES = NMTabulator.STROKES;
	/**
	 * Indexed by the GraphType ordinal in the graph toggle listener, so its entries must follow
	 * the enum's order; the first entry is blank.
	 */
	public static final String[] ColorLab = { "", "Line Colors", "Bar Colors"};
	/**
	 * Used as the modulus when new colors cycle through the strokes in fixColors.
	 */
	public static final int STROKESLEN = STROKES.length;
	private PropertyPaneController propertyPaneController;

	@FXML private VBox tabulatorDisplayPropertyPane;		// Root in FXML
	@FXML private Button openDVBut;
	@FXML private GridPane discreteGroupPane;
	@FXML private GridPane sizeBasePane;
	@FXML private GridPane xaxisPane;
	@FXML private GridPane yaxisPane;
	@FXML private GridPane tolerancePane;
	
	// properties
	@FXML private Label nameLabel;
	@FXML private TextField nameField;
	@FXML private TextField inputField;
	@FXML private CheckBox discreteGroupBox;
	@FXML private Spinner<Integer> sizeSpin;
	@FXML private Spinner<Integer> baseSpin;
	@FXML private RadioButton noGraphBut;
	@FXML private RadioButton lineGraphBut;
	@FXML private RadioButton barGraphBut;
	@FXML private VBox graphBox;
	@FXML private Label captionLabel;
	@FXML private TextField captionField;
	@FXML private TextField discreteGroupField;
	@FXML private TextField legendField;
	@FXML private GridPane main;
	@FXML private HBox loBox;
	@FXML private HBox hiBox;
	@FXML private Label plotLabel;
	@FXML private Label colorLabel;
	@FXML private CheckBox xAxisBox;
	@FXML private RadioButton completeBut;
	@FXML private RadioButton continuousBut;
	@FXML private NumberField xLoField;
	@FXML private NumberField xHiField;
	@FXML private NumberField ylowField;
	@FXML private NumberField yhighField;
	@FXML private ComboBox<ColorPicker> colorList;
	@FXML private ListView<StateElt> excludeView;
	@FXML private Label xClockLabel;
	@FXML private CheckBox pinBox;
	@FXML private TextArea commentArea;
	@FXML private ToggleGroup plotGroup;
	@FXML private NumberField plotField;
	@FXML private NumberField toleranceField;
	@FXML private ToggleGroup graphToggle;
	
	/**
	 * Holds one picker per model color, in the same order; it is also the item list of colorList,
	 * so rebuilding it updates the combo box.
	 */
	private ObservableList<ColorPicker> pickers = FXCollections.observableArrayList();

	/**
	 * Remembers which text field last gained focus, so that replace knows where to put text; it
	 * keeps that value after the field loses focus.
	 */
	private Node lastFocused;
	/**
	 * True while install or unInstall runs; the discrete-group and size listeners return early
	 * while it is set.
	 */
	private boolean installing = false;
	
	public TabulatorPropertyController() {
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(getClass().getResource("TabulatorProperty.fxml"));
		loader.setController(this);
		try {
			// load injects the @FXML fields and calls initialize; on IOException only the stack
			// trace is printed, and the fields stay null.
			loader.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void init(PropertyPaneController pc, MainApp mainApp) {
		propertyPaneController = pc;
		this.mainApp = mainApp;
		mainApp.bindPopup(nameLabel, "Tabulator", event -> fieldSelectAll(event));
	}

	@Override
	@FXML
	protected void initialize() {
		super.initialize();
		
		// The size spinner ranges from 0 to 100 and starts at 1; the base spinner below ranges
		// from -100 to 100, also starting at 1.
		SpinnerValueFactory.IntegerSpinnerValueFactory svf = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, 1, 1);
		sizeSpin.setValueFactory(svf);

		SpinnerValueFactory.IntegerSpinnerValueFactory bvf = new SpinnerValueFactory.IntegerSpinnerValueFactory(-100, 100, 1, 1);
		baseSpin.setValueFactory(bvf);
		
		colorList.setItems(pickers);

		
		// Bind the label mnemonic to the name field
		nameLabel.setLabelFor(nameField);
		// setAlive follows focus both ways, but lastFocused is set only when focus is gained.
		inputField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			setAlive(newValue);
			if (newValue)
				lastFocused = inputField;
		});
		inputField.setOnAction((event) -> {
			model.touch();
		});
		
		discreteGroupField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			setAlive(newValue);
			if (newValue)
				lastFocused = discreteGroupField;
		});
		// On Enter the group's elements are looked up; for an unknown name an error is shown and
		// the field is emptied. Otherwise size becomes the element count, and a blank legend is
		// filled: elements A, B, C give size 3 and legend "A B C". A legend the user already typed
		// is kept.
		discreteGroupField.setOnAction(((event) -> {
			List<String> elements = mainApp.getEnumElements(discreteGroupField.getText());
			if (elements == null) {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Error");
				alert.setHeaderText("Error in Discrete State / Group");
				alert.setContentText("There is no Discrete State or Group called \"" + discreteGroupField.getText() + "\". Please check the name and try again.");
				alert.showAndWait();
				discreteGroupField.setText("");
				return;
			}
			sizeSpin.getValueFactory().setValue(elements.size());
			if (legendField.getText().trim().length() > 0) return;
						
			StringBuffer legend = new StringBuffer();
			for (String element : elements) {
				legend.append(element).append(" ");
			}
			legendField.setText(legend.toString().trim());		
		}));
		// Switching modes rebuilds the includes from the group or from numbering, then restores
		// the exclusion selection and rebuilds the pickers in that order, since the pickers read
		// the exclusion flags.
		discreteGroupBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (installing) return;
			if (newValue) {
				initDSGroup(model.getDiscreteGroup());
			} else
				initNumerical();
			initExclusions();
			initColors();
		});
		
		// The model's size is bound to this spinner, so a change also resizes the colors through
		// colorListener; pins are rebuilt only outside install and unInstall.
		sizeSpin.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (!installing) {
				model.rebuildPins();
				mainApp.touchAll();
			}
		});
		
		// Panes show or hide with the discrete checkbox, the x-axis checkbox and the graph type;
		// the plot interval is disabled while the complete-plot option is chosen.
		discreteGroupPane.visibleProperty().bind(discreteGroupBox.selectedProperty());
		sizeBasePane.visibleProperty().bind(discreteGroupBox.selectedProperty().not());
		hiBox.visibleProperty().bind(xAxisBox.selectedProperty());
		loBox.visibleProperty().bind(xAxisBox.selectedProperty());
		plotLabel.disableProperty().bind(completeBut.selectedProperty());
		plotField.disableProperty().bind(completeBut.selectedProperty());
		xClockLabel.visibleProperty().bind(xAxisBox.selectedProperty().not());
		graphBox.visibleProperty().bind(noGraphBut.selectedProperty().not());
		xaxisPane.visibleProperty().bind(lineGraphBut.selectedProperty());
		tolerancePane.visibleProperty().bind(lineGraphBut.selectedProperty());
		yaxisPane.visibleProperty().bind(barGraphBut.selectedProperty());
		
		// Allow multiple selection in the exclusion list
		excludeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		excludeView.setOnMouseClicked((e) -> fixExcludes());	
	}
	
	@Override
	public void install(NMTabulator b) {
		// Set before any control is filled, so that setting the spinners and checkbox below does
		// not rebuild the includes or pins.
		installing = true;
		this.model = b;

		nameField.setText(model.nameProperty().get());
		recordInitialName();
		sizeSpin.getValueFactory().setValue(model.getSize());
		baseSpin.getValueFactory().setValue(model.getBase());
		// Runs before excludeView gets the includes; it reads the includes' exclusion flags
		// directly from the model.
		initColors();
		inputField.setText(model.getInputName());
		discreteGroupBox.setSelected(model.isUseDiscreteGroup());
		discreteGroupField.setText(model.getDiscreteGroup());
		captionField.setText(model.getCaption());
		legendField.setText(model.getGraphLegend());
		commentArea.setText(model.getComment());
		xAxisBox.setSelected(model.isXAxis());
		pinBox.setSelected(model.isPinned());
		plotField.setValue(model.getPlotInterval());
		
		toleranceField.setValue(model.getTolerance());		
		xLoField.setValue(model.getXlo());
		xHiField.setValue(model.getXhi());	
		ylowField.setValue(model.getYAxisLo());
		yhighField.setValue(model.getYAxisHi());

		// Radio button ids must equal GraphType constant names, because valueOf turns the id into
		// the type whose ordinal picks the color label.
		graphToggle.selectedToggleProperty().addListener((o, old, val) -> {
			int order = GraphType.valueOf(((RadioButton) val).getId()).ordinal();			
			colorLabel.setText(ColorLab[order]);
		});
		// Selects by ordinal, which assumes the toggles are in the same order as the GraphType
		// constants; this fires the listener above.
		graphToggle.selectToggle(graphToggle.getToggles().get(model.getGraphType().ordinal()));
		
		if (model.isContPlot())
			continuousBut.setSelected(true);
		else completeBut.setSelected(true);
		// The list view shows the model's include list itself, so edits to the includes appear in
		// it at once.
		excludeView.setItems(model.getIncludes());
		initExclusions();
		
		// Bindings come after the controls are filled, so the model's values reach the controls
		// first. Only pinned is bidirectional, so a model change to pinned also moves the
		// checkbox.
		model.nameProperty().bind(nameField.textProperty());
		model.inputNameProperty().bind(inputField.textProperty());
		model.useDiscreteGroupProperty().bind(discreteGroupBox.selectedProperty());
		model.discreteGroupProperty().bind(discreteGroupField.textProperty());
		model.captionProperty().bind(captionField.textProperty());
		model.graphLegendProperty().bind(legendField.textProperty());
		model.plotIntervalProperty().bind(plotField.valueProperty());
		model.toleranceProperty().bind(toleranceField.valueProperty());
		model.xloProperty().bind(xLoField.valueProperty());
		model.xhiProperty().bind(xHiField.valueProperty());
		model.commentProperty().bind(commentArea.textProperty());
		model.pinnedProperty().bindBidirectional(pinBox.selectedProperty());
		model.xAxisProperty().bind(xAxisBox.selectedProperty());
		model.contPlotProperty().bind(continuousBut.selectedProperty());
		model.yAxisLoProperty().bind(ylowField.valueProperty());
		model.yAxisHiProperty().bind(yhighField.valueProperty());
		model.nameProperty().bind(nameField.textProperty());
		model.sizeProperty().bind(sizeSpin.valueProperty());
		model.baseProperty().bind(baseSpin.valueProperty());
		model.inputNameProperty().bind(inputField.textProperty());

		// colorListener resizes the colors whenever size changes. dsGroupListener rebuilds the
		// includes whenever the bound group text changes.
		model.sizeProperty().addListener(colorListener);
		model.discreteGroupProperty().addListener(dsGroupListener);
		
		propertyPaneController.installProperty(this);
		installing = false;
	}

	/**
	 * Names states from the base: size 3 and base 1 give State_1, State_2 and State_3, with the
	 * legend "State_1 State_2 State_3" if the legend is blank.
	 */
	private void initNumerical() {
		ObservableList<StateElt> includes = model.getIncludes();
		includes.clear();
		StringBuffer legend = new StringBuffer();
		for (int i = 0; i < sizeSpin.getValue(); i++) {
			String s = String.format("State_%d", i +  baseSpin.getValue());
			includes.add(new StateElt(s));
			legend.append(s).append(" ");
		}
		if (legendField.getText().trim().isEmpty()) 
			legendField.setText(legend.toString().trim());
	}
	
	/**
	 * Fires on each change of the bound group text, typing included; names that match no enum
	 * leave the includes as they are.
	 */
	private ChangeListener<String> dsGroupListener = (o, ov, nv) -> {
		initDSGroup(nv);
	};

	/**
	 * A null name clears the field and the includes; an unknown name changes nothing. A known name
	 * rebuilds the includes from its elements and sets the size spinner to their count, which
	 * through the bound size also resizes the colors.
	 */
	private void initDSGroup(String nv) {
		if (nv == null) {
			discreteGroupField.clear();
			model.getIncludes().clear();
			return;
		}
		NMEnum enumuse = mainApp.findEnum(nv);
		if (enumuse == null)
			return; 
		discreteGroupField.setText(enumuse.getName());
		ObservableList<StateElt> includes = model.getIncludes();
		includes.clear();
		StringBuffer legend = new StringBuffer();
		for (String el : enumuse.getElements()) {
			includes.add(new StateElt(el));
			legend.append(el).append(" ");
		}	
		sizeSpin.getValueFactory().setValue(enumuse.size());
		if (legendField.getText().trim().isEmpty()) 
			legendField.setText(legend.toString().trim());
	}

	@Override
	public void unInstall() {
		if (model == null) return;
		// Unbinding happens before clear, so resetting the controls does not write into the model.
		// installing keeps the size listener from rebuilding pins while clear resets the spinner.
		installing = true;
		super.unInstall();
		model.nameProperty().unbind();
		model.captionProperty().unbind();
		model.graphLegendProperty().unbind();
		model.useDiscreteGroupProperty().unbind();
		model.discreteGroupProperty().unbind();
		model.sizeProperty().unbind();
		model.baseProperty().unbind();
		model.inputNameProperty().unbind();
		model.nameProperty().unbind();
		model.inputNameProperty().unbind();
		model.captionProperty().unbind();
		model.pinnedProperty().unbindBidirectional(pinBox.selectedProperty());
		model.plotIntervalProperty().unbind();
		model.toleranceProperty().unbind();
		model.commentProperty().unbind();
		model.xloProperty().unbind();
		model.xhiProperty().unbind();
		model.xAxisProperty().unbind();
		model.contPlotProperty().unbind();
		model.yAxisLoProperty().unbind();
		model.yAxisHiProperty().unbind();
		
		// Each color is unbound, so the discarded pickers no longer drive the model's colors.
		for (ColorProp prop : model.getColors()) {
			prop.colorProperty().unbind();
		}
		model.sizeProperty().removeListener(colorListener);
		model.discreteGroupProperty().removeListener(dsGroupListener);
		clear();
		propertyPaneController.unInstallProperty();
		installing = false;
	}
	
	@FXML
	private void handleExcludeReset() {
		// With the selection cleared, fixExcludes marks every include as included and enables its
		// picker.
		excludeView.getSelectionModel().clearSelection();
		fixExcludes();
	}

	@FXML
	private void handleGraphType(Event e) {
		// valueOf throws if the selected button's id is not a GraphType constant name.
		String id = ((RadioButton) graphToggle.getSelectedToggle()).getId();
		model.setGraphType(GraphType.valueOf(id));
	}

	@FXML
	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	/**
	 * Marks every include as excluded exactly when it is selected in the list, then disables its
	 * color picker. Pickers follow the includes' order but may be fewer, after the size is lowered;
	 * indexOf finds the first equal element.
	 */
	private void fixExcludes() {
		ObservableList<StateElt> selects = excludeView.getSelectionModel().getSelectedItems();
		for (StateElt e : model.getIncludes()) {
			e.setExclude(selects.contains(e));
			
			int idx = model.getIncludes().indexOf(e);
			if (idx < pickers.size())
				pickers.get(idx).setDisable(e.isExclude());
		}
	}

	private void clear() { 
		sizeSpin.getValueFactory().setValue(1);
		baseSpin.getValueFactory().setValue(1);
		inputField.setText("");
	}

	@FXML
	private void handleOpenDV() {
		mainApp.getProjectOps().handleOp("projEnums");
	}

	@Override
	public void replaceText(String text) {
		replace(text);
	}

	@Override
	public void replace(String s) {
		// For the group field, only an exact match with a project enum name is kept, and any other
		// text empties the field. The input field takes the text as is. In either case, or if
		// neither field was focused, the model is touched.
		if (lastFocused == discreteGroupField) {
			ObservableList<NMEnum> enums = mainApp.getProject().getEnumList().getEnums();
			for (NMEnum uv : enums)  if (uv.getName().equals(s)) {
				discreteGroupField.setText(uv.getName());
				return;
			}
			discreteGroupField.setText("");
		}
		else if (lastFocused == inputField)
			inputField.setText(s);
		model.touch();
	}

	// extend or shorten the color list
	private ChangeListener<Number> colorListener 
	= (ol, oldv, newv) -> fixColors(newv.intValue());
	
	/**
	 * Keeps existing colors from the front, in order, and makes new ones from cycling strokes.
	 * With 2 colors and len 4, both are kept and STROKES[2 % STROKESLEN] and STROKES[3 %
	 * STROKESLEN] are added; with len 1, only the first is kept.
	 */
	private void fixColors(int len) {
		ArrayList<ColorProp> ll = new ArrayList<>();
		ll.addAll(model.getColors());
		model.getColors().clear();
		for (int i = 0; i < len; i++) {
			ColorProp cp = ll.isEmpty() ? new ColorProp(STROKES[i % STROKESLEN]) : ll.remove(0);
			model.getColors().add(cp);
		}
		initColors();
	}

	/**
	 * Builds a fresh picker for each color and binds the color to it one-way, so the picker drives
	 * the model; binding again replaces any earlier picker's binding. Picker i is disabled when
	 * include i is excluded.
	 */
	private void initColors() {
		pickers.clear();
		int i  =0;
		for (ColorProp cp : model.getColors()) {
			ColorPicker p = new ColorPicker();
			p.setStyle("-fx-font-size: 11");
			p.setValue(cp.getColor());
			cp.colorProperty().bind(p.valueProperty());
			// check for disable
			if (model.getIncludes().size() > i && model.getIncludes().get(i++).isExclude()) {
				p.setDisable(true);
			}
			pickers.add(p);
		}	
	}

	/**
	 * selectIndices takes the first index separately from the rest, so the first excluded index
	 * goes in start and the others in ii. Exclusions at 1, 3 and 4 give selectIndices(1, [3, 4]);
	 * with none, nothing is selected.
	 */
	private void initExclusions() {
		// restore exclusion listview selections
		int i = 0;
		int start = -1;
		ArrayList<Integer>ii = new ArrayList<>();
		for (StateElt e:model.getIncludes()) {
			if (e.isExclude()) {
				if (start == -1)
					start = i;
				else ii.add(i);
			}
			i++;
		}
		if (start != -1) {
			if (ii.size() > 0) {
				int ja[] = new int[ii.size()];
				for (int k = 0; k < ja.length; k++) ja[k] = ii.get(k);
				excludeView.getSelectionModel().selectIndices(start, ja);
			} else excludeView.getSelectionModel().selectIndices(start);
		}
		
	}


	@Override
	@FXML
	protected void unFocus(MouseEvent e) {
		super.unFocus(e);
	}
	
	@Override
	public Pane getPane() { 
		return tabulatorDisplayPropertyPane;
	}

	@Override
	public TextField getNameField() {
		return nameField;
	}
	

}
