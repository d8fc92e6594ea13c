/*
 * Edits an agent-maker macro node in the property pane by tying FXML controls to the properties of
 * an NMAgentMaker. init stores the pane controller and the main app. The FXML initialize step sets
 * up spinners, tables and handlers once. install copies each model value into its control and then
 * binds the model property to that control, so later edits flow one way, from control to model.
 * unInstall removes those bindings before another model is shown. The radio buttons write into
 * three local mode properties, and their listeners relabel the motion inputs through the two
 * fixInputs overloads.
 */
package nova.view.properties;

import java.io.IOException;
import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.AgentContainer;
import nova.model.components.NMAgentMaker;
import nova.model.components.NMMacro;
import nova.view.PropertyPaneController;
import nova.view.components.util.NameFilter;
import nova.view.components.util.ValueSource;
import nova.view.properties.util.TableDDRowFactory;
import nova.view.util.codemirror.CodeEditor;
import nova.view.wizard.WAgentMaker;
import nova.view.wizard.WBase;

/**
 * Specialises MacroPropertyController for NMAgentMaker; the inherited model field holds the node
 * currently shown, and is null when nothing is installed or while the wizard runs.
 */
public class AgentMakerPropertyController extends MacroPropertyController<NMAgentMaker> {
	@FXML private VBox agentMakerPropertyPanel;

	@FXML private TextField nameField;
	@FXML private Label nameLabel;
	@FXML private TextField initXField;
	@FXML private TextField initYField;
	@FXML private TextField initHeadingField;
	@FXML private TextArea headingField;
	@FXML private TextArea speedField;
	
	@FXML private RadioButton wrapBut;
	@FXML private RadioButton bounceBut;
	
	@FXML private RadioButton polarBut;
	@FXML private RadioButton rectBut;
	@FXML private RadioButton xyBut;
	@FXML private RadioButton dxdyBut;
	
	@FXML private BorderPane inputMain;
	@FXML private BorderPane outputMain;
	@FXML private TableView<NMMacro.MacroPin> inputTable;
	@FXML private TableView<NMMacro.MacroPin> outputTable;
	@FXML private Button addInput;
	@FXML private Button delInput;
	@FXML private Button addOutput;
	@FXML private Button delOutput;
	@FXML private TextField inputIdent;
	@FXML private TextField inputValue;
	@FXML private TextField outputIdent;
	@FXML private TextField outputValue;

	@FXML private Spinner<Integer> rowSpin;
	@FXML private Spinner<Integer> colSpin;
	@FXML private Spinner<Integer> countSpin;

	@FXML private RadioButton contBut;
	@FXML private RadioButton discBut;
	@FXML private ToggleGroup toggleGroup;
	
	@FXML private CheckBox inclDisplayBox;
	@FXML private CheckBox inclMotionBox;
	@FXML private GridPane motionPane;
	@FXML private Button configDisplayBut;
	@FXML private Label initHeadingLabel;
	@FXML private Label headingLabel;
	@FXML private Label speedLabel;
	@FXML private HBox xyBox;
	@FXML private VBox content;
	
	@FXML private CheckBox includeBirthDeathBox;
	
	@FXML private StackPane birthPane;
	/**
	 * FXML does not create the code editors; initialize adds each one into its StackPane.
	 */
	private CodeEditor birthArea = new CodeEditor("", mainApp);
	
	@FXML private StackPane deathPane;
	private CodeEditor deathArea = new CodeEditor("", mainApp);

	@FXML private TextArea initXArea;
	@FXML private TextArea initYArea;
	@FXML private TextArea initHeadingArea;
	
	@FXML private Spinner<Integer> discCountSpin;
	@FXML private Spinner<Integer> contsCountSpin;
	@FXML private Spinner<Integer> termCountSpin;
	@FXML private TabPane discPane;
	@FXML private TabPane contsPane;
	@FXML private TabPane termPane;

	@FXML private SplitPane mainSplit;
	
	/**
	 * A fresh set of tab windows is built on every install, tied to the matching count spinner's
	 * value factory; unInstall releases each set.
	 */
	private DiscVarWins discWins;
	private ContVarWins contWins;
	private ContTermWins termWins;
	
	/**
	 * These are the model's own lists, taken in install and handed to the fix helpers together
	 * with the spinner and the tab pane.
	 */
	private ObservableList<NMMacro.MacDisc> discs;
	private ObservableList<NMMacro.MacCont> conts;
	private ObservableList<NMMacro.MacTerm> terms;

	private PropertyPaneController propertyPaneController;
	
	/**
	 * These are local holders that the radio buttons write into; install binds the model's mode
	 * properties to them, so a click reaches the model only through those bindings.
	 */
	private ObjectProperty<AgentContainer.MotionMode> mode = new SimpleObjectProperty<>();
	private ObjectProperty<NMAgentMaker.MovementMode> mmode = new SimpleObjectProperty<>();
	private ObjectProperty<NMAgentMaker.XYMode> xymode = new SimpleObjectProperty<>();
	
	/**
	 * Holds whichever of the five motion text inputs has focus, or null; replace writes a value
	 * source's name here in preference to the input table.
	 */
	private TextInputControl focused = null;
	
	/**
	 * Builds the Enter handler for an identifier field. With empty or null text, focus stays put;
	 * otherwise focus moves to the paired value field. The event is consumed in both cases.
	 */
	BiFunction<TextField, TextField, EventHandler<ActionEvent>> identListener  = (tf, nextField) -> 
			new EventHandler<ActionEvent>(){
		@Override
		public void handle(ActionEvent event) {
			if (tf.getText() == null || tf.getText().isEmpty())
				event.consume();
			else {
				nextField.requestFocus();
				event.consume();
			}
			return;			
		}
	};

	@Override
	@FXML protected void initialize() {
		// Runs the base class setup before adding this panel's own wiring.
		super.initialize();
		inputIdent.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(inputIdent, inputIdent.getParent()));
		inputIdent.setOnAction(identListener.apply(inputIdent, inputValue));
		outputIdent.setOnAction(identListener.apply(outputIdent, outputValue));
		// Enter in a value field presses the add button, so Enter on the identifier and then Enter
		// on the value adds a pin through handleAddDelBut.
		inputValue.setOnAction(event -> {
			addInput.fire(); 	
			event.consume();
		});
		outputValue.setOnAction(event -> {
			addOutput.fire(); 	
			event.consume();
		});
		
		
		// Rows and columns range from 1 to 1000 and start at 1, and the agent count ranges from 1
		// to 2000 and starts at 10. The three variable and term counts start at 0, so a maker may
		// have none of them.
		SpinnerValueFactory.IntegerSpinnerValueFactory rowFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,1000,1);
		SpinnerValueFactory.IntegerSpinnerValueFactory colFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,1000,1);
		SpinnerValueFactory.IntegerSpinnerValueFactory countFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,2000,10);
		SpinnerValueFactory.IntegerSpinnerValueFactory discFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0,2000,0);
		SpinnerValueFactory.IntegerSpinnerValueFactory contsFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0,2000,0);
		SpinnerValueFactory.IntegerSpinnerValueFactory termFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0,2000,0);
		rowSpin.setValueFactory(rowFactory);
		colSpin.setValueFactory(colFactory);
		countSpin.setValueFactory(countFactory);
		discCountSpin.setValueFactory(discFactory);
		contsCountSpin.setValueFactory(contsFactory);
		termCountSpin.setValueFactory(termFactory);
		
		// Each radio handler only sets the local property; with the model bound to it in install,
		// a click on discBut makes the model's mode DISCRETE.
		contBut.addEventHandler(ActionEvent.ACTION, event -> mode.set(AgentContainer.MotionMode.CONTINUOUS));
		discBut.addEventHandler(ActionEvent.ACTION, event -> mode.set(AgentContainer.MotionMode.DISCRETE));
		
		polarBut.addEventHandler(ActionEvent.ACTION, event -> mmode.set(NMAgentMaker.MovementMode.Polar));
		rectBut.addEventHandler(ActionEvent.ACTION, event -> mmode.set(NMAgentMaker.MovementMode.Rect));
		
		xyBut.addEventHandler(ActionEvent.ACTION, event -> xymode.set(NMAgentMaker.XYMode.XY));
		dxdyBut.addEventHandler(ActionEvent.ACTION, event -> xymode.set(NMAgentMaker.XYMode.DXDY));
		
		// The display configuration button is usable only while the include-display box is ticked.
		configDisplayBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());
		
		// Enter in any of the five motion fields rebuilds the pins and marks the model changed.
		// Losing focus clears focused, so replace falls back to the input table when none of these
		// fields has focus.
		final TextInputControl[] fields = { initXField, initYField, initHeadingField, headingField, speedField };
		for (int i=0; i < fields.length; i++) {
			final TextInputControl field = fields[i];
			field.addEventHandler(ActionEvent.ACTION, (ActionEvent event) -> {
				model.rebuildPins();	
				model.touch();
			});
			
			field.focusedProperty().addListener((obs, old, nv) -> {
				if (nv.booleanValue()) {
					focused = field;
				} else {
					focused = null;
				}
			});
		}
		
		buildTable(inputTable, "Input");
		buildTable(outputTable, "Output");
		
		// Changing a count spinner re-syncs its tab set; install also calls the fix methods
		// directly once the window sets exist.
		discCountSpin.valueProperty().addListener((obs, old, nv) -> fixDiscs());
		contsCountSpin.valueProperty().addListener((obs, old, nv) -> fixConts());
		termCountSpin.valueProperty().addListener((obs, old, nv) -> fixTerms());

		mmode.addListener((obs, old, nv) -> fixInputs(nv));
		xymode.addListener((obs, old, nv) -> fixInputs(nv));
		
		motionPane.visibleProperty().bind(inclMotionBox.selectedProperty());
		
		birthPane.getChildren().add(birthArea);
		deathPane.getChildren().add(deathArea);
		
		content.setDisable(!includeBirthDeathBox.isSelected());
		// The birth/death editors stay disabled until the include box is ticked.
		content.disableProperty().bind(includeBirthDeathBox.selectedProperty().not());
	}
	
	@Override public Pane getPane() { return agentMakerPropertyPanel; }
	@Override public TextField getNameField() { return nameField; }
	

	@Override
	public void install(NMAgentMaker model) {
		// Every control below is filled from the model before the model property is bound to it,
		// because binding immediately copies the control's current value into the model and would
		// overwrite the stored value with leftover text.
		this.model = model;
		
		nameField.setText(this.model.getName());
		recordInitialName();
		
		initXField.setText(this.model.getInitX());
		this.model.initXProperty().bind(initXField.textProperty());
		initYField.setText(this.model.getInitY());
		this.model.initYProperty().bind(initYField.textProperty());
		initHeadingField.setText(this.model.getInitHeading());
		this.model.initHeadingProperty().bind(initHeadingField.textProperty());
		headingField.setText(this.model.getHeading());
		this.model.headingProperty().bind(headingField.textProperty());
		speedField.setText(this.model.getSpeed());
		this.model.speedProperty().bind(speedField.textProperty());
		
		// Firing a radio button selects it and runs its action handlers, just as a click does.
		if (this.model.isBounce())
			bounceBut.fire();
		else
			wrapBut.fire();
		
		inputTable.setItems(model.getInpins());
		// The output table shows a filtered view that hides the pin named "AData". Cell edits
		// therefore reach pins through that view, while the add and delete buttons work on
		// getOutpins directly.
		outputTable.setItems(model.getOutpins().filtered(p->p.getMpName().equals("AData") ? false : true));

		this.propertyPaneController.installProperty(this);
		
		this.model.nameProperty().bind(nameField.textProperty());
		
		rowSpin.getValueFactory().setValue(model.getRows());
		colSpin.getValueFactory().setValue(model.getCols());
		countSpin.getValueFactory().setValue(model.getCount());
		this.model.rowsProperty().bind(rowSpin.getValueFactory().valueProperty());
		this.model.colsProperty().bind(colSpin.getValueFactory().valueProperty());
		this.model.countProperty().bind(countSpin.getValueFactory().valueProperty());
		
		// The local property is set before the button is fired, so it already holds the model's
		// value when the model is bound to it.
		mode.set(this.model.getMode());
		if (model.getMode().equals(AgentContainer.MotionMode.CONTINUOUS))
			contBut.fire();
		else
			discBut.fire();
		this.model.modeProperty().bind(mode);

		mmode.set(this.model.getMmode());
		if (this.model.getMmode().equals(NMAgentMaker.MovementMode.Polar))
			polarBut.fire();
		else
			rectBut.fire();
		this.model.mmodeProperty().bind(mmode);
		
		xymode.set(this.model.getXYMode());
		if (this.model.getXYMode().equals(NMAgentMaker.XYMode.XY))
			xyBut.fire();
		else
			dxdyBut.fire();
		this.model.xymodeProperty().bind(xymode);
		
		inclDisplayBox.setSelected(this.model.isInclDisplay());
		this.model.inclDisplayProperty().bind(inclDisplayBox.selectedProperty());
		inclMotionBox.setSelected(this.model.isInclMotion());
		this.model.inclMotionProperty().bind(inclMotionBox.selectedProperty());
		
		discs = model.getDiscVars();
		conts = model.getContVars();
		terms = model.getContTerms();
		// The spinners are set to the sizes of the existing lists before the window sets are
		// built, so each later fix call finds the count and the list in agreement.
		discCountSpin.getValueFactory().setValue(discs.size());
		contsCountSpin.getValueFactory().setValue(conts.size());
		termCountSpin.getValueFactory().setValue(terms.size());
		
		// Each window set is created on its spinner's factory and filled from the tab pane and the
		// model; the following fix call then aligns its tabs with the count.
		discWins = new DiscVarWins(discCountSpin.getValueFactory());
		discWins.initData(discPane, model);
		fixDiscs();

		contWins = new ContVarWins(contsCountSpin.getValueFactory());
		contWins.initData(contsPane, model);
		fixConts();
		
		termWins = new ContTermWins(termCountSpin.getValueFactory());
		termWins.initData(termPane, model);
		fixTerms();
		
		fixInputs(mmode.get());
		fixInputs(xymode.get());
		
		includeBirthDeathBox.selectedProperty().set(this.model.isInclBirthDeath()); 
		this.model.inclBirthDeathProperty().bind(includeBirthDeathBox.selectedProperty());
		
		birthArea.setText(this.model.getBirthCondition());
		this.model.birthConditionProperty().bind(birthArea.textProperty());
		deathArea.setText(this.model.getDeathCondition());
		this.model.deathConditionProperty().bind(deathArea.textProperty());
		initXArea.setText(this.model.getInitOffspringX());
		this.model.initOffspringXProperty().bind(initXArea.textProperty());
		initYArea.setText(this.model.getInitOffspringY());
		this.model.initOffspringYProperty().bind(initYArea.textProperty());
		initHeadingArea.setText(this.model.getInitOffspringHeading());
		this.model.initOffspringHeadingProperty().bind(initHeadingArea.textProperty());

		this.propertyPaneController.installProperty(this);
	}
	
	@Override
	public void unInstall() {
		// Returns early when nothing is installed, for example after handleLaunchWizard has
		// cleared model, so a repeated call does no harm.
		if (model == null)
			return;
		super.unInstall();
		// Each binding made in install is removed here; a model left bound would keep following
		// these controls after another model is shown.
		model.nameProperty().unbind();
		model.rowsProperty().unbind();
		model.colsProperty().unbind();
		model.countProperty().unbind();
		model.modeProperty().unbind();
		model.mmodeProperty().unbind();
		model.xymodeProperty().unbind();

		model.initXProperty().unbind();
		model.initYProperty().unbind();
		model.initHeadingProperty().unbind();
		
		model.headingProperty().unbind();
		model.speedProperty().unbind();
		model.inclDisplayProperty().unbind();
		model.inclMotionProperty().unbind();
		
		model.inclBirthDeathProperty().unbind();
		model.birthConditionProperty().unbind();
		model.deathConditionProperty().unbind();
		model.initOffspringXProperty().unbind();
		model.initOffspringYProperty().unbind();
		model.initOffspringHeadingProperty().unbind();
		
		discWins.unInstall();
		contWins.unInstall();
		termWins.unInstall();
		// clear runs after the unbinding, so the blank name and the spinner values of 10 do not
		// reach the departing model.
		clear();
	}
	
	/**
	 * Resets only the name and the three grid spinners; the other controls keep their text until
	 * the next install overwrites it.
	 */
	public void clear() {
		nameField.setText("");
		rowSpin.getValueFactory().setValue(10);
		colSpin.getValueFactory().setValue(10);
		countSpin.getValueFactory().setValue(10);
	}


	@Override
	public void init(PropertyPaneController c, MainApp mainApp) {
		propertyPaneController = c;
		this.mainApp = mainApp;
		mainApp.bindPopup(nameLabel, "AgentVector", event -> nameSelectAll());
	}
	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	/**
	 * Both columns read the pin's mpName and mpValue through PropertyValueFactory and edit them in
	 * text cells; multiple selection lets a single delete remove several pins.
	 */
	private void buildTable(TableView<NMMacro.MacroPin> table, String colname) {
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.setRowFactory(new TableDDRowFactory<>(table));
		
		TableColumn<NMMacro.MacroPin, String> col1 = new TableColumn<>(colname);
		col1.setCellValueFactory(new PropertyValueFactory<>("mpName"));
		col1.setEditable(true);
		col1.setSortable(false);
		col1.setCellFactory(TextFieldTableCell.forTableColumn());
		
		TableColumn<NMMacro.MacroPin, String> col2 = new TableColumn<>("Value");
		col2.setCellValueFactory(new PropertyValueFactory<>("mpValue"));
		col2.setEditable(true);
		col2.setSortable(false);
		col2.setCellFactory(TextFieldTableCell.forTableColumn());
		
		// update table data
		col1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMMacro.MacroPin, String>>() {
		    @Override
		    public void handle(TableColumn.CellEditEvent<NMMacro.MacroPin, String> t) {
		        // Writes the committed text into the pin at the edited row, rebuilds the model's
		        // pins, and then selects the next row; editing row 2 selects row 3, so names can
		        // be entered down the column.
		        t.getTableView().getItems().get(
		            t.getTablePosition().getRow())
		            .setMpName(t.getNewValue());
		        model.rebuildPins();
		        model.touch();
		        int row = t.getTablePosition().getRow();
		    	row++;
		    	table.getSelectionModel().clearAndSelect(row);
		    	table.requestFocus();
		    }
		});
		
		col2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMMacro.MacroPin, String>>() {
		    @Override
		    public void handle(TableColumn.CellEditEvent<NMMacro.MacroPin, String> t) {
		    	t.getTableView().getItems().get(
		    			t.getTablePosition().getRow())
		    	.setMpValue(t.getNewValue());
		    	model.rebuildPins();
		    	model.touch();
		        int row = t.getTablePosition().getRow();
		    	row++;
		    	table.getSelectionModel().clearAndSelect(row);
		    	table.requestFocus();
		    }
		});
		
		// Enter on the table opens the Value cell of the first selected row for editing; together
		// with the commit handlers this steps down the value column.
		table.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() != KeyCode.ENTER)
				return;
			List<Integer> l = table.getSelectionModel().getSelectedIndices();
			if (!l.isEmpty())
				table.edit(l.get(0), col2);
			event.consume();
		});

		table.getColumns().setAll(col1, col2);
	}
	
	/**
	 * Dispatches on the button's fx:id, so the ids in the FXML must match these case labels
	 * exactly; any other id does nothing.
	 */
	@FXML private void handleAddDelBut(Event e) {
		Button b = (Button) e.getSource();
		switch (b.getId()) {
		case "addInput":
			addMe(inputIdent, inputValue, model.getInpins(), inputTable);
			break;
		case "delInput":
			deleteMe(inputTable.getSelectionModel().getSelectedItems(), model.getInpins(), inputTable);
			break;
		case "addOutput":
			addMe(outputIdent, outputValue, model.getOutpins(), outputTable);
			break;
		case "delOutput":
			deleteMe(outputTable.getSelectionModel().getSelectedItems(), model.getOutpins(), outputTable);
			break;
		}
	}
	
	@Override
	public void replace(ValueSource obj, boolean single) {
		if (this.focused != null)
			focused.setText(obj.getName());
		else {
			NMMacro.MacroPin pin = inputTable.getSelectionModel().getSelectedItem();
			if (pin == null)
				return;
			pin.setMpValue(obj.getName());
		}
		model.rebuildPins();
		model.touch();
		inputTable.refresh();
	}
	
	@FXML private void handleWrapBounce(Event e) {	
		RadioButton b = (RadioButton) e.getSource();
		
		// Bounce is set only when the source's id is exactly "bounce"; any other radio button sets
		// wrap. The null check covers clicks while no model is installed.
		if (model != null)
			model.setBounce(b.getId().equals("bounce"));
	}

	/**
	 * The model is unbound before the wizard runs because setting a bound JavaFX property throws,
	 * and the wizard needs to change these values. The pane is then reinstalled so the controls
	 * show whatever the wizard left.
	 */
	@FXML private void handleLaunchWizard() {
		WBase wizard = new WAgentMaker(mainApp);
		currentWizard = wizard;
		NMAgentMaker maker = model;
		unInstall();
		model = null; // the wizard's refresh of the capsule may uninstall this pane again
		getPane().setDisable(true);
		wizard.wizardify(maker);
		getPane().setDisable(false);
		install(maker);
		currentWizard = null;
	}

	@FXML private void handleFormatDisplay() {
		// Loads AgentViewerProperty.fxml from this class's package; if loading fails, the error is
		// printed and no dialog opens.
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(getClass().getResource("AgentViewerProperty.fxml"));
		AnchorPane page = null;
		AgentViewerPropertyController controller = null;
		try {
			page = (AnchorPane) loader.load();
			controller = loader.getController();
		} catch (IOException e) { e.printStackTrace(); return; }
		
		// Key presses are consumed at the page so they stop inside the dialog.
		page.setOnKeyPressed(e -> e.consume());

		Stage dialogStage = new Stage();
		dialogStage.setTitle("Configure AgentVector Display");
		// The dialog is window-modal over the primary stage, and showAndWait blocks this handler
		// until it closes.
		dialogStage.initModality(Modality.WINDOW_MODAL);
		dialogStage.initOwner(mainApp.getPrimaryStage());
		dialogStage.setResizable(false);

	    Scene scene = new Scene(page);
	    dialogStage.setScene(scene);

	    controller.initData(0, model, dialogStage);
	    dialogStage.showAndWait();
	}
	
	/**
	 * In polar mode the initial heading is shown, the two expression fields are labelled Heading
	 * and Speed, and xyBox is hidden. In rectilinear mode the same two fields carry the X and Y
	 * expressions instead, still stored in the heading and speed properties; with DXDY they read
	 * ∆X and ∆Y.
	 */
	private void fixInputs(NMAgentMaker.MovementMode m) {
		if (m.equals(NMAgentMaker.MovementMode.Polar)) {
			initHeadingLabel.setVisible(true);
			initHeadingField.setVisible(true);
			headingLabel.setText("Heading");
			speedLabel.setText("Speed");
			xyBox.setVisible(false);
		} else { // rectilinear mode
			initHeadingLabel.setVisible(false);
			initHeadingField.setVisible(false);
			headingLabel.setText(xymode.get() == NMAgentMaker.XYMode.XY ? "X" : "∆X");
			speedLabel.setText(xymode.get() == NMAgentMaker.XYMode.XY ? "Y" : "∆Y");
			xyBox.setVisible(true);
		}
	}
	
	private void fixInputs(NMAgentMaker.XYMode m) {
		// Only rectilinear mode shows the XY choice, so this overload returns without changes
		// while the movement mode is Polar.
		if (mmode.get().equals(NMAgentMaker.MovementMode.Polar))
			return; // polar modes don't matter for XY or DX/DY
		
		if (m.equals(NMAgentMaker.XYMode.XY)) {
			initHeadingLabel.setVisible(false);
			initHeadingField.setVisible(false);
			headingLabel.setText("X");
			speedLabel.setText("Y");
		} else { // dx,dy mode
			initHeadingLabel.setVisible(false);
			initHeadingField.setVisible(false);
			headingLabel.setText("∆X");
			speedLabel.setText("∆Y");
		}
	}

	/**
	 * Each fix method passes its spinner, model list, window set and tab pane to the inherited
	 * helper of the matching kind.
	 */
	private void fixDiscs() {
		fixDiscsX(discCountSpin, discs, discWins, discPane, model);
	}
	private void fixConts() {
		fixContsX(contsCountSpin, conts, contWins, contsPane, model);	
	}
	private void fixTerms() {
		fixTermsX(termCountSpin, terms, termWins, termPane, model);
	}
}
