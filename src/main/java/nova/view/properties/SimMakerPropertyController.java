/*
 * Edits an NMSimMaker in a JavaFX property pane. The pane covers the shared name, grid and count
 * settings, the agent settings (motion expressions, motion modes, pins, variables, birth and
 * death) and the cell settings (geometry, pins, variables). initialize wires the controls to each
 * other once, after FXML injection. install loads a model into the controls and then binds the
 * model's properties to them, so later edits flow back to the model; unInstall removes those
 * bindings and resets the pane. Radio buttons write local ObjectProperties that the model's mode
 * properties are bound to. A focus tracker and replace let an outside value source be written into
 * the focused expression field or the selected input pin.
 */
package nova.view.properties;

import java.io.IOException;
import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.AgentContainer.MotionMode;
import nova.model.components.CellContainer.CellMode;
import nova.model.components.NMAgentMaker.MovementMode;
import nova.model.components.NMAgentMaker.XYMode;
import nova.model.components.NMMacro.MacCont;
import nova.model.components.NMMacro.MacDisc;
import nova.model.components.NMMacro.MacTerm;
import nova.model.components.NMMacro.MacroPin;
import nova.model.components.NMSimMaker;
import nova.view.PropertyPaneController;
import nova.view.components.util.NameFilter;
import nova.view.components.util.ValueSource;
import nova.view.properties.util.TableDDRowFactory;
import nova.view.util.codemirror.CodeEditor;
import nova.view.wizard.WSimMaker;

/**
 * This class provides logic for {@link NMSimMaker} properties
 */
public class SimMakerPropertyController extends MacroPropertyController<NMSimMaker> {

	/*********************************************************/
	// Common

	@FXML
	private VBox simMakerPropertyPanel;
	/**
	 * Once install binds nameProperty to this field's text, the field is the only thing that sets
	 * the model's name; getNameField hands it to the superclass.
	 */
	@FXML
	private TextField nameField;
	@FXML
	private Label nameLabel;


	/***************************************************/
	// Agent
	///////////////////////////////////
	// Basics

	@FXML
	private TextField initXField, initYField, initHeadingField;
	/**
	 * Despite their names, in Rect movement mode these areas hold the X and Y (or ∆X and ∆Y)
	 * expressions; fixInputs relabels them instead of swapping controls.
	 */
	@FXML
	private TextArea headingField, speedField;
	@FXML
	private RadioButton wrapBut, bounceBut, polarBut, rectBut, xyBut, dxdyBut;
	/**
	 * The factories set in initialize limit rows and columns to 1..1000 and the count to 1..2000.
	 */
	@FXML
	private Spinner<Integer> rowSpin, colSpin, countSpin;
	@FXML
	private RadioButton contBut, discBut;
	@FXML
	private CheckBox inclDisplayBox, inclMotionBox;
	@FXML
	private Button configDisplayBut;
	@FXML
	private Label initHeadingLabel, headingLabel, speedLabel;
	/**
	 * Visible only while inclMotionBox is ticked, through a binding made in initialize.
	 */
	@FXML
	private GridPane motionPane;

	//////////////////////////////
	// Parameters

	@FXML
	private BorderPane inputMainA, outputMainA;
	/**
	 * The output table shows a filtered view of the agent maker's outpins that leaves out the pin
	 * named AData.
	 */
	@FXML
	private TableView<MacroPin> inputTableA, outputTableA;
	@FXML
	private Button addInputA, delInputA, addOutputA, delOutputA;
	@FXML
	private TextField inputIdentA, inputValueA, outputIdentA, outputValueA;

	//////////////////////////////
	// Variables

	@FXML
	private Spinner<Integer> discCountSpinA, contsCountSpinA, termCountSpinA;
	/**
	 * There is one tab pane per variable kind, and the matching count spinner drives its size
	 * through the fixXxxA helpers.
	 */
	@FXML
	private TabPane discPaneA, contsPaneA, termPaneA;
	@FXML
	private SplitPane mainSplitA;

	/***********************************************/
	// Cell

	///////////////////////////////////
	// Parameters

	// C - cell
	@FXML
	private BorderPane inputMainC, outputMainC;
	@FXML
	private TableView<MacroPin> inputTableC, outputTableC;
	@FXML
	private Button addInputC, delInputC, addOutputC, delOutputC;
	@FXML
	private TextField inputIdentC, inputValueC, outputIdentC, outputValueC;

	///////////////////////////////////
	// Variables

	@FXML
	private RadioButton cartBut, hexBut;

	/**
	 * Holds the birth, death and offspring editors; it is disabled whenever includeBirthDeathBox
	 * is unticked.
	 */
	@FXML
	private VBox content;
	@FXML
	private CheckBox includeBirthDeathBox;
	@FXML
	private StackPane birthPane, deathPane;
	@FXML
	private TextArea initXArea, initYArea, initHeadingArea;
	@FXML
	private Spinner<Integer> discCountSpinC, contsCountSpinC, termCountSpinC;
	@FXML
	private TabPane discPaneC, contsPaneC, termPaneC;
	@FXML
	private SplitPane mainSplitC;

	/****************************************************/
	// Unique members not shared with other controllers

	private CodeEditor birthArea = new CodeEditor("", mainApp), deathArea = new CodeEditor("", mainApp);

	///////////////////////////////////
	// Agent

	private ObjectProperty<MotionMode> modeA = new SimpleObjectProperty<>();
	/**
	 * mmode and xymode mirror the Polar/Rect and XY/DXDY radio choices. install binds the agent
	 * container's properties to them, and their listeners call fixInputs to relabel the motion
	 * fields.
	 */
	private ObjectProperty<MovementMode> mmode = new SimpleObjectProperty<>();
	private ObjectProperty<XYMode> xymode = new SimpleObjectProperty<>();

	/**
	 * A new set of helpers is created on every install, after the count spinners have been loaded
	 * from the model's lists.
	 */
	private DiscVarWins discWinsA;
	private ContVarWins contWinsA;
	private ContTermWins termWinsA;

	/**
	 * Set in install from the agent maker's variable lists; their sizes seed the count spinners.
	 */
	private ObservableList<MacDisc> discsA;
	private ObservableList<MacCont> contsA;
	private ObservableList<MacTerm> termsA;

	/////////////////////////////////////////
	// Cell

	private ObjectProperty<CellMode> modeC = new SimpleObjectProperty<>();

	/**
	 * The cell counterparts of the agent helpers, given the cell container in install.
	 */
	private DiscVarWins discWinsC;
	private ContVarWins contWinsC;
	private ContTermWins termWinsC;

	private ObservableList<MacDisc> discsC;
	private ObservableList<MacCont> contsC;
	private ObservableList<MacTerm> termsC;

	/////////////////////////////////////////////////////
	// General variables and methods

	private PropertyPaneController propertyPaneController;
	// One button TimeWheel functionality tracker
	private TextInputControl focused = null;

	// Enter in an identifier field moves focus to its value field once a name is typed
	BiFunction<TextField, TextField, EventHandler<ActionEvent>> identListener = (field, valueField) -> {
		// Both branches consume the event. With an empty identifier, Enter leaves focus where it
		// is.
		return (event) -> {
			if (field.getText() != null && !field.getText().isEmpty()) {
				valueField.requestFocus();
				event.consume();
			} else {
				event.consume();
			}
		};
	};

	/**
	 * Runs once after FXML injection, before any model exists, so it only connects controls to
	 * each other and to the local mode properties. The model is touched only later, inside
	 * handlers, when events fire.
	 */
	@Override
	@FXML
	protected void initialize() {
		super.initialize();
		// enforce valid identifier names
		inputIdentA.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(inputIdentA, inputIdentA.getParent()));
		// Enter moves from identifier to value to the add button: a named identifier passes focus
		// to its value field, and Enter in the value field fires the add button, which
		// handleAddDelBut sends to addMe.
		inputIdentA.setOnAction(identListener.apply(inputIdentA, inputValueA));
		outputIdentA.setOnAction(identListener.apply(outputIdentA, outputValueA));
		inputValueA.setOnAction((event) -> {
			addInputA.fire();
			event.consume();
		});
		outputValueA.setOnAction((event) -> {
			addOutputA.fire();
			event.consume();
		});

		// The cell fields get the same Enter chain. As on the agent side, only the input
		// identifier gets the name filter.
		inputIdentC.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(inputIdentC, inputIdentC.getParent()));
		inputIdentC.setOnAction(identListener.apply(inputIdentC, inputValueC));
		outputIdentC.setOnAction(identListener.apply(outputIdentC, outputValueC));
		inputValueC.setOnAction((event) -> {
			addInputC.fire();
			event.consume();
		});
		outputValueC.setOnAction((event) -> {
			addOutputC.fire();
			event.consume();
		});

		nameLabel.setLabelFor(nameField);

		// The arguments are min, max and initial value: rows and columns run 1..1000 starting at
		// 1, the agent count runs 1..2000 starting at 10, and each variable count runs 0..2000
		// starting at 0, so an empty list can be shown.
		SpinnerValueFactory.IntegerSpinnerValueFactory rowFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				1, 1000, 1);
		SpinnerValueFactory.IntegerSpinnerValueFactory colFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				1, 1000, 1);
		SpinnerValueFactory.IntegerSpinnerValueFactory countFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				1, 2000, 10);
		SpinnerValueFactory.IntegerSpinnerValueFactory discCountFactoryA = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				0, 2000, 0);
		SpinnerValueFactory.IntegerSpinnerValueFactory contsCountFactoryA = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				0, 2000, 0);
		SpinnerValueFactory.IntegerSpinnerValueFactory termCountFactoryA = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				0, 2000, 0);
		SpinnerValueFactory.IntegerSpinnerValueFactory discCountFactoryC = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				0, 2000, 0);
		SpinnerValueFactory.IntegerSpinnerValueFactory contsCountFactoryC = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				0, 2000, 0);
		SpinnerValueFactory.IntegerSpinnerValueFactory termCountFactoryC = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				0, 2000, 0);

		rowSpin.setValueFactory(rowFactory);
		colSpin.setValueFactory(colFactory);
		countSpin.setValueFactory(countFactory);
		discCountSpinA.setValueFactory(discCountFactoryA);
		contsCountSpinA.setValueFactory(contsCountFactoryA);
		termCountSpinA.setValueFactory(termCountFactoryA);
		discCountSpinC.setValueFactory(discCountFactoryC);
		contsCountSpinC.setValueFactory(contsCountFactoryC);
		termCountSpinC.setValueFactory(termCountFactoryC);

		// The radio buttons set local properties, not the model. A click reaches the model only
		// while install's bindings to these properties are in place.
		cartBut.addEventHandler(ActionEvent.ACTION, (e) -> {
			modeC.set(CellMode.CARTESIAN);
		});
		hexBut.addEventHandler(ActionEvent.ACTION, (e) -> {
			modeC.set(CellMode.HEX);
		});

		// Agent things
		contBut.addEventHandler(ActionEvent.ACTION, (e) -> {
			modeA.set(MotionMode.CONTINUOUS);
		});
		discBut.addEventHandler(ActionEvent.ACTION, (e) -> {
			modeA.set(MotionMode.DISCRETE);
		});

		polarBut.addEventHandler(ActionEvent.ACTION, (e) -> {
			mmode.set(MovementMode.Polar);
		});
		rectBut.addEventHandler(ActionEvent.ACTION, (e) -> {
			mmode.set(MovementMode.Rect);
		});

		xyBut.addEventHandler(ActionEvent.ACTION, (e) -> {
			xymode.set(XYMode.XY);
		});
		dxdyBut.addEventHandler(ActionEvent.ACTION, (e) -> {
			xymode.set(XYMode.DXDY);
		});

		// The display configuration dialog can be opened only while display is included.
		configDisplayBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());

		// Time wheel for five cases
		TextInputControl[] fields = new TextInputControl[] { initXField, initYField, initHeadingField, headingField,
				speedField };
		// The bound 5 must match the array length. For each motion expression field, Enter
		// rebuilds the model's pins and marks the model changed, and gaining focus records the
		// field so replace can write into it. Losing focus clears that record.
		for (int i = 0; i < 5; i++) {
			@SuppressWarnings("rawtypes")
			TextInputControl bt = fields[i];
			bt.addEventHandler(ActionEvent.ACTION, (aevt) -> {
				model.rebuildPins();
				model.touch();
			});
			bt.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue) {
					focused = bt;
				} else {
					focused = null;
				}
			});
		}

		/********************************************************/

		buildTable(inputTableA, "Agent Input");
		buildTable(outputTableA, "Agent Output");

		buildTable(inputTableC, "Cell Input");
		buildTable(outputTableC, "Cell Output");

		// Any change to a count spinner resizes the matching tab pane through its fix helper,
		// whether the value was typed, stepped or set by install.
		discCountSpinA.valueProperty().addListener(
				(ChangeListener<? super java.lang.Integer>) (observable, oldValue, newValue) -> fixDiscsA());
		contsCountSpinA.valueProperty().addListener(
				(ChangeListener<? super java.lang.Integer>) (observable, oldValue, newValue) -> fixContsA());
		termCountSpinA.valueProperty().addListener(
				(ChangeListener<? super java.lang.Integer>) (observable, oldValue, newValue) -> fixTermsA());

		discCountSpinC.valueProperty().addListener(
				(ChangeListener<? super java.lang.Integer>) (observable, oldValue, newValue) -> fixDiscsC());
		contsCountSpinC.valueProperty().addListener(
				(ChangeListener<? super java.lang.Integer>) (observable, oldValue, newValue) -> fixContsC());
		termCountSpinC.valueProperty().addListener(
				(ChangeListener<? super java.lang.Integer>) (observable, oldValue, newValue) -> fixTermsC());

		// fixInputs(MovementMode) reads xymode and fixInputs(XYMode) reads mmode. install sets
		// mmode before xymode, so the XY overload always finds a movement mode there.
		mmode.addListener(
				(ChangeListener<? super MovementMode>) (observable, oldValue, newValue) -> fixInputs(newValue));

		xymode.addListener((ChangeListener<? super XYMode>) (observable, oldValue, newValue) -> fixInputs(newValue));

		// The CodeEditor instances are built in field initialisers and only put into their panes
		// here.
		birthPane.getChildren().add(birthArea);
		deathPane.getChildren().add(deathArea);

		motionPane.visibleProperty().bind(inclMotionBox.selectedProperty());

		content.setDisable(!includeBirthDeathBox.isSelected());
		content.disableProperty().bind(includeBirthDeathBox.selectedProperty().not());

	}

	@Override
	public Pane getPane() {
		return simMakerPropertyPanel;
	}

	@Override
	public TextField getNameField() {
		return nameField;
	}

	/**
	 * In each step the control is first loaded with the model's value and only then is the model
	 * property bound to the control. bind makes the model property take the control's current
	 * value at once, so the reverse order would overwrite the stored value with whatever the
	 * control last held.
	 */
	@Override
	public void install(NMSimMaker model) {
		this.model = model;

		nameField.setText(this.model.getName());
		recordInitialName();

		initXField.setText(this.model.getAgentMaker().getInitX());
		this.model.getAgentMaker().initXProperty().bind(initXField.textProperty());

		initYField.setText(this.model.getAgentMaker().getInitY());
		this.model.getAgentMaker().initYProperty().bind(initYField.textProperty());

		initHeadingField.setText(this.model.getAgentMaker().getInitHeading());
		this.model.getAgentMaker().initHeadingProperty().bind(initHeadingField.textProperty());

		headingField.setText(this.model.getAgentMaker().getHeading());
		this.model.getAgentMaker().headingProperty().bind(headingField.textProperty());

		// speedField's binding comes a few lines below, still after its text has been loaded.
		speedField.setText(this.model.getAgentMaker().getSpeed());

		inclMotionBox.setSelected(this.model.getAgentMaker().isInclMotion());
		this.model.getAgentMaker().inclMotionProperty().bind(inclMotionBox.selectedProperty());

		this.model.getAgentMaker().speedProperty().bind(speedField.textProperty());

		// fire() selects the matching button in its toggle group and delivers an action event to
		// it. The bounce flag gets no binding here.
		if (this.model.getAgentMaker().isBounce()) {
			bounceBut.fire();
		} else {
			wrapBut.fire();
		}

		inputTableA.setItems(this.model.getAgentMaker().getInpins());

		// The filtered list is a live view of outpins, so pins added to outpins appear unless they
		// are named AData. Deleting from this table passes the unfiltered outpins list to
		// deleteMe.
		outputTableA.setItems(this.model.getAgentMaker().getOutpins().filtered((p) -> {
			if (!p.getMpName().equals("AData"))
				return true;
			else {
				return false;
			}
		}));

		propertyPaneController.installProperty(this);

		////////////////////////////////////////////////////////////
		// Bind property

		// Let's do nameField not via Filter:
		this.model.nameProperty().bind(nameField.textProperty());

		// Spinner values are set before the model properties are bound to the factories.
		// IntegerSpinnerValueFactory clamps a value outside its range to the nearest bound.
		rowSpin.getValueFactory().setValue(this.model.getRows());
		colSpin.getValueFactory().setValue(this.model.getCols());
		countSpin.getValueFactory().setValue(this.model.getCount());

		this.model.rowsProperty().bind(rowSpin.getValueFactory().valueProperty());
		this.model.colsProperty().bind(colSpin.getValueFactory().valueProperty());
		this.model.countProperty().bind(countSpin.getValueFactory().valueProperty());

		// Agent
		modeA.set(this.model.getAgentMaker().getMode());
		// Setting modeA directly and firing the button make the toggle state and modeA agree
		// before the model's mode is bound to modeA.
		if (this.model.getAgentMaker().getMode().equals(MotionMode.CONTINUOUS)) {
			contBut.fire();
		} else {
			discBut.fire();
		}

		this.model.getAgentMaker().modeProperty().bind(modeA);

		mmode.set(this.model.getAgentContainer().getMmode());
		if (this.model.getAgentContainer().getMmode().equals(MovementMode.Polar)) {
			polarBut.fire();
		} else {
			rectBut.fire();
		}

		this.model.getAgentContainer().mmodeProperty().bind(mmode);

		xymode.set(this.model.getAgentContainer().getXYMode());
		if (this.model.getAgentContainer().getXYMode().equals(XYMode.XY)) {
			xyBut.fire();
		} else {
			dxdyBut.fire();
		}

		this.model.getAgentContainer().xymodeProperty().bind(xymode);

		inclDisplayBox.setSelected(this.model.isInclDisplay());
		this.model.inclDisplayProperty().bind(inclDisplayBox.selectedProperty());

		// Locally get A parameters from model
		discsA = this.model.getAgentMaker().getDiscVars();
		contsA = this.model.getAgentMaker().getContVars();
		termsA = this.model.getAgentMaker().getContTerms();

		// Set count spinners to reflect data
		discCountSpinA.getValueFactory().setValue(discsA.size());
		contsCountSpinA.getValueFactory().setValue(contsA.size());
		termCountSpinA.getValueFactory().setValue(termsA.size());

		// Do these in sequence -- headers first!
		discWinsA = new DiscVarWins(discCountSpinA.getValueFactory());
		// Each helper receives its spinner's value factory. For the agent, initData gets the agent
		// container for discrete variables but the agent maker for continuous variables and terms.
		discWinsA.initData(discPaneA, this.model.getAgentContainer());
		fixDiscsA();

		contWinsA = new ContVarWins(contsCountSpinA.getValueFactory());
		contWinsA.initData(contsPaneA, this.model.getAgentMaker());
		fixContsA();

		termWinsA = new ContTermWins(termCountSpinA.getValueFactory());
		termWinsA.initData(termPaneA, this.model.getAgentMaker());
		fixTermsA();

		// Cell

		// Globals, first
		modeC.set(this.model.getCellContainer().getMode());
		// Cell geometry uses the same order as the agent modes: set the local property, fire the
		// button, then bind.
		if (this.model.getCellContainer().getMode().equals(CellMode.CARTESIAN)) {
			cartBut.fire();
		} else {
			hexBut.fire();
		}

		this.model.getCellContainer().modeProperty().bind(modeC);

		inputTableC.setItems(this.model.getCellContainer().getInpins());
		// The cell output table, unlike the agent one, shows every pin.
		outputTableC.setItems(this.model.getCellContainer().getOutpins());

		// Now locals
		discsC = this.model.getCellContainer().getDiscVars();
		contsC = this.model.getCellContainer().getContVars();
		termsC = this.model.getCellContainer().getContTerms();

		// Set count spinners to reflect data
		discCountSpinC.getValueFactory().setValue(discsC.size());
		contsCountSpinC.getValueFactory().setValue(contsC.size());
		termCountSpinC.getValueFactory().setValue(termsC.size());

		// Do these in sequence -- headers first!
		discWinsC = new DiscVarWins(discCountSpinC.getValueFactory());
		discWinsC.initData(discPaneC, this.model.getCellContainer());
		fixDiscsC();

		contWinsC = new ContVarWins(contsCountSpinC.getValueFactory());
		contWinsC.initData(contsPaneC, this.model.getCellContainer());
		fixContsC();

		termWinsC = new ContTermWins(termCountSpinC.getValueFactory());
		termWinsC.initData(termPaneC, this.model.getCellContainer());
		fixTermsC();

		// Cases might have changed on install
		fixInputs(mmode.get());
		// These explicit calls are needed because the mmode and xymode listeners fire only when a
		// value actually changes. Installing a model with the same modes as the last one would
		// otherwise leave the labels unchanged.
		fixInputs(xymode.get());

		// The birth, death and offspring editors follow the same load-then-bind order. Whether the
		// content box is enabled follows includeBirthDeathBox through the binding made in
		// initialize.
		includeBirthDeathBox.selectedProperty().set(this.model.getAgentContainer().isInclBirthDeath());
		this.model.getAgentContainer().inclBirthDeathProperty().bind(includeBirthDeathBox.selectedProperty());

		birthArea.setText(this.model.getAgentContainer().getBirthCondition());
		this.model.getAgentContainer().birthConditionProperty().bind(birthArea.textProperty());

		deathArea.setText(this.model.getAgentContainer().getDeathCondition());
		this.model.getAgentContainer().deathConditionProperty().bind(deathArea.textProperty());

		initXArea.setText(this.model.getAgentContainer().getInitOffspringX());
		this.model.getAgentContainer().initOffspringXProperty().bind(initXArea.textProperty());
		initYArea.setText(this.model.getAgentContainer().getInitOffspringY());
		this.model.getAgentContainer().initOffspringYProperty().bind(initYArea.textProperty());
		initHeadingArea.setText(this.model.getAgentContainer().getInitOffspringHeading());
		this.model.getAgentContainer().initOffspringHeadingProperty().bind(initHeadingArea.textProperty());

		propertyPaneController.installProperty(this);

	}

	/**
	 * Unbinds the model properties so control edits stop reaching this model, calls unInstall on
	 * the six variable helpers, and then resets the visible fields. clear() runs last, after the
	 * unbinding, so its reset values are not pushed into the model. When model is null, as
	 * handleLaunchWizard leaves it, the method returns at once.
	 */
	@Override
	public void unInstall() {

		if (model == null)
			return;

		super.unInstall();

		model.nameProperty().unbind();
		model.rowsProperty().unbind();
		model.colsProperty().unbind();
		model.countProperty().unbind();

		model.getAgentContainer().modeProperty().unbind();
		model.getAgentContainer().mmodeProperty().unbind();
		model.getAgentContainer().xymodeProperty().unbind();

		model.getAgentContainer().initXProperty().unbind();
		model.getAgentContainer().initYProperty().unbind();
		model.getAgentContainer().initHeadingProperty().unbind();
		model.getAgentContainer().headingProperty().unbind();
		model.getAgentContainer().speedProperty().unbind();
		model.getAgentContainer().inclMotionProperty().unbind();
		model.inclDisplayProperty().unbind();
		model.getAgentContainer().inclBirthDeathProperty().unbind();
		model.getAgentContainer().birthConditionProperty().unbind();
		model.getAgentContainer().deathConditionProperty().unbind();

		model.getAgentContainer().initOffspringXProperty().unbind();
		model.getAgentContainer().initOffspringYProperty().unbind();
		model.getAgentContainer().initOffspringHeadingProperty().unbind();

		discWinsA.unInstall();
		contWinsA.unInstall();
		termWinsA.unInstall();

		model.getCellContainer().modeProperty().unbind();
		model.getCellContainer().initializerProperty().unbind();

		discWinsC.unInstall();
		contWinsC.unInstall();
		termWinsC.unInstall();

		// reset this pane
		clear();

	}

	/**
	 * Resets the name and the row, column and count spinners to 10. Other controls keep their last
	 * values until the next install overwrites them.
	 */
	public void clear() {
		nameField.setText("");
		rowSpin.getValueFactory().setValue(10);
		colSpin.getValueFactory().setValue(10);
		countSpin.getValueFactory().setValue(10);

	}
	
	/**
	 * Stores the owning property pane and the application. The name label then opens a popup whose
	 * action selects the whole name and focuses it for retyping.
	 */
	@Override
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
		this.propertyPaneController = propertyPaneController;
		this.mainApp = mainApp;
		mainApp.bindPopup(nameLabel, "AgentVector", (e) -> {
			nameSelectAll();
		});

	}
	
	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	/***************************************************/
	// Agent methods:
	// Some for both as well

	private void buildTable(TableView<MacroPin> table, String title) {

		// Sets up a two-column, in-place editable pin table: a name column titled by the caller
		// and a Value column, read through PropertyValueFactory from MacroPin's mpName and
		// mpValue. Multiple selection feeds the delete buttons, and the rows come from
		// TableDDRowFactory.
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.setRowFactory(new TableDDRowFactory<MacroPin>(table));

		TableColumn<MacroPin, String> nameColumn = new TableColumn<>(title);
		nameColumn.setCellValueFactory(new PropertyValueFactory<>("mpName"));
		nameColumn.setEditable(true);
		nameColumn.setSortable(false);
		nameColumn.setCellFactory(TextFieldTableCell.forTableColumn());

		TableColumn<MacroPin, String> valueColumn = new TableColumn<>("Value");
		valueColumn.setCellValueFactory(new PropertyValueFactory<>("mpValue"));
		valueColumn.setEditable(true);
		valueColumn.setSortable(false);
		valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());

		// After a commit the pins are rebuilt and the model marked changed, then the selection
		// moves one row down so entries can be typed down the table. For example, committing an
		// edit in row 2 selects row 3.
		nameColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<MacroPin, String>>() {
			@Override
			public void handle(CellEditEvent<MacroPin, String> t) {
				t.getTableView().getItems().get(t.getTablePosition().getRow())
						.setMpName(t.getNewValue());
				model.rebuildPins();
				model.touch();

				int row = t.getTablePosition().getRow() + 1;
				table.getSelectionModel().clearAndSelect(row);
				table.requestFocus();
			}
		});
		valueColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<MacroPin, String>>() {
			@Override
			public void handle(CellEditEvent<MacroPin, String> t) {
				t.getTableView().getItems().get(t.getTablePosition().getRow())
						.setMpValue(t.getNewValue());
				model.rebuildPins();
				model.touch();

				int row = t.getTablePosition().getRow() + 1;
				table.getSelectionModel().clearAndSelect(row);
				table.requestFocus();
			}
		});

		// Enter starts editing the Value cell of the first selected row. The key event is consumed
		// even when nothing is selected.
		table.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ENTER) {
				List<Integer> list = table.getSelectionModel().getSelectedIndices();
				if (!list.isEmpty()) {
					table.edit(list.get(0), valueColumn);
				}
				e.consume();
			}
		});

		table.getColumns().setAll(nameColumn, valueColumn);

	}

	/**
	 * A shared handler for the eight add and delete buttons, chosen by fx:id; an id not listed
	 * does nothing. Agent pins live on the agent maker, cell pins on the cell container.
	 */
	@FXML
	private void handleAddDelBut(Event e) {

		Button but = (Button) e.getSource();
		switch (but.getId()) {
		case "addInputA":
			addMe(inputIdentA, inputValueA, model.getAgentMaker().getInpins(), inputTableA);
			break;
		case "delInputA":
			deleteMe(inputTableA.getSelectionModel().getSelectedItems(), model.getAgentMaker().getInpins(),
					inputTableA);
			break;
		case "addOutputA":
			addMe(outputIdentA, outputValueA, model.getAgentMaker().getOutpins(), outputTableA);
			break;
		case "delOutputA":
			deleteMe(outputTableA.getSelectionModel().getSelectedItems(), model.getAgentMaker().getOutpins(),
					outputTableA);
			break;

		case "addInputC":
			addMe(inputIdentC, inputValueC, model.getCellContainer().getInpins(), inputTableC);
			break;
		case "delInputC":
			deleteMe(inputTableC.getSelectionModel().getSelectedItems(), model.getCellContainer().getInpins(),
					inputTableC);
			break;
		case "addOutputC":
			addMe(outputIdentC, outputValueC, model.getCellContainer().getOutpins(), outputTableC);
			break;
		case "delOutputC":
			deleteMe(outputTableC.getSelectionModel().getSelectedItems(), model.getCellContainer().getOutpins(),
					outputTableC);
			break;
		}
	}

	/**
	 * If one of the five motion fields has focus, its text becomes the source's name. Otherwise
	 * the name goes into the selected pin of the agent input table, which is the only table this
	 * method reads. With no selected pin the method returns and the model is left untouched.
	 */
	@Override
	public void replace(ValueSource obj, boolean modClick) {
		if (focused != null) {
			focused.setText(obj.getName());
		} else {
			MacroPin mp = inputTableA.getSelectionModel().getSelectedItem();
			if (mp == null) {
				return;
			} else {
				mp.setMpValue(obj.getName());
			}
		}
		// The pins are rebuilt after either path, and refresh redraws the table so a changed
		// mpValue shows up.
		model.rebuildPins();
		model.touch();
		inputTableA.refresh();
	}

	/**
	 * The bounce flag is true only when the source button's id equals "bounce"; any other id
	 * clears it. Nothing happens while no model is installed.
	 */
	@FXML
	private void handleWrapBounce(Event event) {
		RadioButton source = (RadioButton) event.getSource();
		if (model != null) {
			model.getAgentMaker().setBounce(source.getId().equals("bounce") ? true : false);
		}
	}

	/**
	 * Detaches the pane from the model, lets the wizard work on it while the pane is disabled,
	 * then installs it again so the controls pick up the wizard's changes. currentWizard holds the
	 * wizard for that span.
	 */
	@FXML
	private void handleLaunchWizard() {
		WSimMaker wiz = new WSimMaker(mainApp);
		currentWizard = wiz;
		NMSimMaker maker = model;
		unInstall();
		model = null; // the wizard's refresh of the capsule may uninstall this pane again
		getPane().setDisable(true);
		wiz.wizardify(maker);
		getPane().setDisable(false);
		install(maker);
		currentWizard = null;
	}

	/**
	 * Opens the display settings in a window-modal dialog owned by the primary stage. showAndWait
	 * returns only when the dialog closes. If the FXML fails to load, the stack trace is printed
	 * and no dialog opens.
	 */
	@FXML
	private void handleFormatDisplay() {
		try {
			// Get the template
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(this.getClass().getResource("AgentViewerXProperty.fxml"));
			AnchorPane placeHolder = (AnchorPane) loader.load();
			AgentViewerXPropertyController controller = loader.getController();

			// Make sure big "return" press doesn't kill window
			placeHolder.setOnKeyPressed((ke) -> {
				ke.consume();
			});

			// Dialog window schtuff:
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Configure SimMaker Display");
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(mainApp.getPrimaryStage());
			dialogStage.setResizable(false);

			Scene scene = new Scene(placeHolder);
			dialogStage.setScene(scene);

			// Feed the beast with the model viewer
			controller.initData(model, dialogStage, mainApp);

			// Show template
			dialogStage.showAndWait();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Polar shows the initial heading field, labels the areas Heading and Speed and hides the XY
	 * choice. Rect hides the initial heading, shows the XY/DXDY buttons and labels the areas X and
	 * Y, or ∆X and ∆Y when xymode is DXDY.
	 */
	private void fixInputs(MovementMode nv) {
		if (nv.equals(MovementMode.Polar)) {
			initHeadingLabel.setVisible(true);
			initHeadingField.setVisible(true);
			headingLabel.setText("Heading");
			speedLabel.setText("Speed");
			xyBut.setVisible(false);
			dxdyBut.setVisible(false);
		} else {
			initHeadingLabel.setVisible(false);
			initHeadingField.setVisible(false);
			headingLabel.setText((xymode.get() == XYMode.XY) ? "X" : "\u2206X"); // ∆
			speedLabel.setText((xymode.get() == XYMode.XY) ? "Y" : "\u2206Y");
			xyBut.setVisible(true);
			dxdyBut.setVisible(true);

		}
	}

	/**
	 * This overload relabels only in Rect mode. For example, choosing DXDY in Rect gives ∆X and
	 * ∆Y, while in Polar the choice is ignored and Heading and Speed stay.
	 */
	private void fixInputs(XYMode nv) {
		if (mmode.get().equals(MovementMode.Polar))
			return; // nothing to do
		if (nv.equals(XYMode.XY)) {
			initHeadingLabel.setVisible(false);
			initHeadingField.setVisible(false);
			headingLabel.setText("X");
			speedLabel.setText("Y");
		} else {
			initHeadingLabel.setVisible(false);
			initHeadingField.setVisible(false);
			headingLabel.setText("\u2206X"); // ∆
			speedLabel.setText("\u2206Y");
		}
	}

	/******
	 * Disc, Cont and Term wins for Agent and Cell share the X helpers
	 ***********************************************************/

	private void fixDiscsA() {
		// Each wrapper passes its own spinner, list, helpers, pane and model part, and reads
		// model, so it needs an installed model.
		fixDiscsX(discCountSpinA, discsA, discWinsA, discPaneA, model.getAgentContainer());
	}

	private void fixDiscsC() {
		fixDiscsX(discCountSpinC, discsC, discWinsC, discPaneC, model.getCellContainer());
	}

	private void fixContsA() {
		fixContsX(contsCountSpinA, contsA, contWinsA, contsPaneA, model.getAgentContainer());
	}

	private void fixContsC() {
		fixContsX(contsCountSpinC, contsC, contWinsC, contsPaneC, model.getCellContainer());
	}

	private void fixTermsA() {
		// Agent terms go to the agent maker, the same target initData received in install.
		fixTermsX(termCountSpinA, termsA, termWinsA, termPaneA, model.getAgentMaker());
	}

	private void fixTermsC() {
		fixTermsX(termCountSpinC, termsC, termWinsC, termPaneC, model.getCellContainer());
	}

}
