/*
 * Edits a cell-maker macro model through a property pane. The pane binds the model's name, rows,
 * columns and mode to its widgets, edits input and output pins in place in two tables, and keeps
 * the variable tab panes in step with their count spinners. FXML calls initialize first to set up
 * widgets and handlers, then init supplies the pane controller and application, and install
 * attaches a model. unInstall detaches it. Launching the wizard detaches the model, runs the
 * wizard on it, then installs it again so the widgets pick up the wizard's changes.
 */
package nova.view.properties;

import java.io.IOException;
import java.util.List;
import java.util.function.BiFunction;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.CellContainer.CellMode;
import nova.model.components.NMCellMaker;
import nova.model.components.NMMacro;
import nova.model.components.NMMacro.MacCont;
import nova.model.components.NMMacro.MacDisc;
import nova.model.components.NMMacro.MacTerm;
import nova.model.components.NMMacro.MacroPin;
import nova.view.PropertyPaneController;
import nova.view.components.util.NameFilter;
import nova.view.components.util.ValueSource;
import nova.view.properties.util.TableDDRowFactory;
import nova.view.wizard.WCellMaker;

public class CellMakerPropertyController extends MacroPropertyController<NMCellMaker> {

	@FXML private VBox cellMakerPropertyPane;
	@FXML private TextField nameField;
	@FXML private Label nameLabel;
	@FXML private BorderPane inputMain, outputMain;
	@FXML private TableView<NMMacro.MacroPin> inputTable, outputTable;
	@FXML private Button addInput, delInput, addOutput, delOutput;
	@FXML private TextField inputIdent, inputValue, outputIdent, outputValue;
	@FXML private Spinner<Integer> rowSpin, colSpin;
	@FXML private RadioButton cartBut, hexBut;
	@FXML private ToggleGroup toggleGroup;
	@FXML private Spinner<Integer> discCountSpin, contsCountSpin, termCountSpin;
	@FXML private TabPane discPane, contsPane, termPane;
	@FXML private SplitPane mainSplit;


	/**
	 * Tab-window helpers, one per variable kind, created anew on each install around that kind's
	 * count spinner value factory.
	 */
	private DiscVarWins discWins;
	private ContVarWins contWins;
	private ContTermWins termWins;
	/**
	 * The model's own variable lists, fetched on install and handed to the inherited fix routines
	 * together with the matching spinner.
	 */
	private ObservableList<MacDisc> discs;
	private ObservableList<MacCont> conts;
	private ObservableList<MacTerm> terms;

	private PropertyPaneController propertyPaneController;
	/**
	 * Links the radio buttons to the model: the radio handlers set this property, and install
	 * binds the model's mode to it.
	 */
	private ObjectProperty<CellMode> mode = new SimpleObjectProperty<>();


	/**
	 * Builds the handler for what happens when Enter is pressed while editing
	 * the input or output ident fields.
	 * The semantics for the EventHandler we return are:
	 * If there is something in the ident field, then move to the value field and consume event.
	 * If no ident, then consume event.
	 * Parameters here are the ident TextField and the value TextField.
	 */
	BiFunction<TextField, TextField, EventHandler<ActionEvent>> identListener =
			(identField, valueField) -> (event) -> {
				// An empty or null ident leaves focus in the ident field; the event is still
				// consumed so Enter goes no further.
				if (identField.getText() == null || identField.getText().isEmpty()) {
					event.consume();
					return;
				}
				// With an ident present, Enter moves on to the value field, where a second Enter
				// fires the add button (see the value handlers in initialize).
				valueField.requestFocus();
				event.consume();
			};

	/**
	 * initializer.
	 */
	@Override
	@FXML
	protected void initialize() {
		// The superclass setup runs before any of this pane's widgets are configured.
		super.initialize();

		inputIdent.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(inputIdent, inputIdent.getParent()));
		inputIdent.setOnAction(identListener.apply(inputIdent, inputValue));
		outputIdent.setOnAction(identListener.apply(outputIdent, outputValue));
		// Enter in a value field fires the matching add button, which handleAddDelBut routes by
		// its id, so ident, Enter, value, Enter adds a pin.
		inputValue.setOnAction((event) -> {addInput.fire(); event.consume();});
		outputValue.setOnAction((event) -> {addOutput.fire(); event.consume();});
		nameLabel.setLabelFor(nameField);

		// spinners
		IntegerSpinnerValueFactory rowValues = new IntegerSpinnerValueFactory(1, 1000, 1);
		// Rows and columns range from 1 to 1000 and start at 1; the three variable counts range
		// from 0 to 2000 and start at 0.
		IntegerSpinnerValueFactory colValues = new IntegerSpinnerValueFactory(1, 1000, 1);
		IntegerSpinnerValueFactory discCountValues = new IntegerSpinnerValueFactory(0, 2000, 0);
		IntegerSpinnerValueFactory contsCountValues = new IntegerSpinnerValueFactory(0, 2000, 0);
		IntegerSpinnerValueFactory termCountValues = new IntegerSpinnerValueFactory(0, 2000, 0);
		rowSpin.setValueFactory(rowValues);
		colSpin.setValueFactory(colValues);
		discCountSpin.setValueFactory(discCountValues);
		contsCountSpin.setValueFactory(contsCountValues);
		termCountSpin.setValueFactory(termCountValues);

		// radios
		cartBut.addEventHandler(ActionEvent.ACTION, (event) -> {
			mode.set(CellMode.CARTESIAN);
		});
		hexBut.addEventHandler(ActionEvent.ACTION, (event) -> {
			mode.set(CellMode.HEX);
		});

		// input and output tables
		buildTable(inputTable, "Input");
		buildTable(outputTable, "Output");

		// variables
		discCountSpin.valueProperty().addListener(
				(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) -> {
					fixDiscs();
				});
		contsCountSpin.valueProperty().addListener(
				(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) -> {
					fixConts();
				});
		termCountSpin.valueProperty().addListener(
				(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) -> {
					fixTerms();
				});

	}

	@Override
	public void init(PropertyPaneController propertyPaneController,
							MainApp mainApp) {
		this.propertyPaneController = propertyPaneController;
		this.mainApp = mainApp;
		// Attaches a popup under the "CellMatrix" key to the name label; its handler selects and
		// focuses the whole name.
		mainApp.bindPopup(nameLabel, "CellMatrix", 
				(event)->nameSelectAll());		
	}

	/**
	 * Selects the whole name and focuses the name field.
	 */
	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	@Override
	public Pane getPane() {
		return cellMakerPropertyPane;
	}


	@Override
	public void install(NMCellMaker model) {
		this.model = model;

		// name
		nameField.setText(this.model.nameProperty().get());
		// The field is filled before the binding is made, so the model's name is not replaced by
		// stale field text.
		recordInitialName();
		this.model.nameProperty().bind(nameField.textProperty());

		// rows and cols
		rowSpin.getValueFactory().setValue(this.model.getRows());
		colSpin.getValueFactory().setValue(this.model.getCols());
		this.model.rowsProperty().bind(rowSpin.getValueFactory().valueProperty());
		this.model.colsProperty().bind(colSpin.getValueFactory().valueProperty());

		// mode
		mode.set(this.model.getMode());
		// Firing the radio selects it in the toggle group and runs its handler, which sets the
		// same mode again before the model is bound.
		if (this.model.getMode().equals(CellMode.CARTESIAN)) {
			cartBut.fire();
		} else {
			hexBut.fire();
		}
		model.modeProperty().bind(mode);

		// pin tables
		NMCellMaker cellMaker = this.model;
		// The tables show the model's own pin lists, so adds and deletes on those lists appear in
		// the tables.
		inputTable.setItems(cellMaker.getInpins());
		outputTable.setItems(cellMaker.getOutpins());

		// go ahead
		propertyPaneController.installProperty(this);

		// discVarWins
		discs = cellMaker.getDiscVars();
		conts = cellMaker.getContVars();
		terms = cellMaker.getContTerms();

		// The count spinners start at the current list sizes, so the fix calls below begin from
		// counts that match the model.
		discCountSpin.getValueFactory().setValue(discs.size());
		contsCountSpin.getValueFactory().setValue(conts.size());
		termCountSpin.getValueFactory().setValue(terms.size());
		
		// Each helper is built and given its tab pane and the model before fixDiscs, fixConts and
		// fixTerms build the tabs.
		discWins = new DiscVarWins(discCountSpin.getValueFactory());
		discWins.initData(discPane, model);
		fixDiscs();

		contWins = new ContVarWins(contsCountSpin.getValueFactory());
		contWins.initData(contsPane, model);
		fixConts();

		termWins = new ContTermWins(termCountSpin.getValueFactory());
		termWins.initData(termPane, model);
		fixTerms();

		// do last
		propertyPaneController.installProperty(this);

	}

	@Override
	public void unInstall() {
		// Guards repeated calls: the wizard path sets model to null after unInstall, so a second
		// unInstall does nothing.
		if (model == null)
			return;
		super.unInstall();

		// Bindings are dropped before clear, because with the name still bound, blanking nameField
		// would blank the model's name.
		model.nameProperty().unbind();
		model.rowsProperty().unbind();
		model.colsProperty().unbind();
		model.modeProperty().unbind();
		model.inclDisplayProperty().unbind();
		model.initializerProperty().unbind();
		discWins.unInstall();
		contWins.unInstall();
		termWins.unInstall();
		clear();
	}

	/**
	 * Empty the Property panel.
	 */
	public void clear() {
		nameField.setText("");
	}

	/**
	 * Handler for the Undo and Redo buttons; not implemented yet.
	 * @param event - the event that got us here. 
	 */
	@FXML
	private void handleUndoRedo(Event event) {
		// NYI
	}

	/** 
	 * Event handler handling both insert and delete for the input and output tables.
	 * @param event - the button event; the button id selects the action.
	 */
	@FXML
	private void handleAddDelBut(Event event) {
		// The source must be a Button; its id picks the action, and an id matching no case does
		// nothing.
		switch (((Button) event.getSource()).getId()) {
		case "addInput":
			addMe(inputIdent, inputValue, model.getInpins(), inputTable);
			break;
		case "addOutput":
			addMe(outputIdent, outputValue, model.getOutpins(), outputTable);
			break;
		case "delInput":
			// Passes every selected row, since buildTable enables multiple selection.
			deleteMe(inputTable.getSelectionModel().getSelectedItems(),
					model.getInpins(), inputTable);
			break;
		case "delOutput":
			deleteMe(outputTable.getSelectionModel().getSelectedItems(),
					model.getOutpins(), outputTable);
			break;
		}
	}

	@Override
	public void replace(ValueSource sel, boolean valueOnly) {
		// Writes the source's name into the single selected input pin; with no selection nothing
		// changes.
		MacroPin mi = inputTable.getSelectionModel().getSelectedItem();
		if (mi == null)
			return;
		mi.setMpValue(sel.getName());
		// The pins are rebuilt and the model marked changed, then the table is refreshed so the
		// new value is drawn.
		model.rebuildPins();
		model.touch();
		inputTable.refresh();
		return;
	}

	/**
	 * Build a table for our use.
	 * One each for input and output pins.
	 * @param table - the (input or output) table. 
	 * @param name - the header of the name column.
	 */
	private void buildTable(TableView<MacroPin> table, String name) {

		// Multiple selection lets one delete remove several pins.
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.setRowFactory(new TableDDRowFactory<MacroPin>(table));

		TableColumn<MacroPin, String> nameCol = new TableColumn<>(name);
		// PropertyValueFactory finds the pin's "mpName" property by reflection; the value column
		// uses "mpValue" the same way.
		nameCol.setCellValueFactory(new PropertyValueFactory<MacroPin, String>("mpName"));
		nameCol.setEditable(true);
		nameCol.setSortable(false);
		nameCol.setCellFactory(TextFieldTableCell.<MacroPin>forTableColumn());

		TableColumn<MacroPin, String> valueCol = new TableColumn<>("Value");
		valueCol.setCellValueFactory(new PropertyValueFactory<MacroPin, String>("mpValue"));
		valueCol.setEditable(true);
		valueCol.setSortable(false);
		valueCol.setCellFactory(TextFieldTableCell.<MacroPin>forTableColumn());

		nameCol.setOnEditCommit(new EventHandler<CellEditEvent<MacroPin, String>>() {
			@Override
			public void handle(CellEditEvent<MacroPin, String> event) {
				// The edited pin is located by its row in the table's items, which are the model's
				// pin list.
				MacroPin mi = event.getTableView().getItems().get(event.getTablePosition().getRow());

				mi.setMpName(event.getNewValue());
				model.rebuildPins();
				model.touch();
				// After a commit, selection moves one row down, e.g. editing row 2 selects row 3,
				// ready for the next Enter.
				int row = event.getTablePosition().getRow() + 1;
				table.getSelectionModel().clearAndSelect(row);
				table.requestFocus();
			}
		});

		valueCol.setOnEditCommit(new EventHandler<CellEditEvent<MacroPin, String>>() {
			@Override
			public void handle(CellEditEvent<MacroPin, String> event) {
				MacroPin mi = event.getTableView().getItems().get(event.getTablePosition().getRow());

				mi.setMpValue(event.getNewValue());
				model.rebuildPins();
				model.touch();
				int row = event.getTablePosition().getRow() + 1;
				table.getSelectionModel().clearAndSelect(row);
				table.requestFocus();
			}
		});

		// Enter starts editing the value column of the first entry in the selected indices; the
		// key is consumed even when nothing is selected.
		table.addEventHandler(KeyEvent.KEY_PRESSED, (event) -> {
			if (event.getCode() == KeyCode.ENTER) {
				List<Integer> l = table.getSelectionModel().getSelectedIndices();
				if (!l.isEmpty())
					table.edit(l.get(0), valueCol);
				event.consume();
			}
		});

		// setAll replaces any columns the table already had with exactly these two.
		table.getColumns().setAll(nameCol, valueCol);
	}


	@FXML
	private void handleLaunchWizard() {
		WCellMaker wiz = new WCellMaker(mainApp);
		currentWizard = wiz;
		NMCellMaker maker = model;
		// The model is detached so the wizard works on it without the pane's bindings; the pane
		// stays disabled while wizardify runs.
		unInstall();
		model = null; // the wizard's refresh of the capsule may uninstall this pane again
		getPane().setDisable(true);
		wiz.wizardify(maker);
		getPane().setDisable(false);
		// Reinstalling reloads every widget from the model as the wizard left it and binds it
		// again.
		install(maker);
		currentWizard = null;
		return;
	}

	// create and launch the display prop dialog
	@FXML
	private void handleFormatDisplay() {
		AnchorPane pane;
		RasterPropertyController rasterController;

		try {
			FXMLLoader loader = new FXMLLoader();
			// RasterProperty.fxml is resolved relative to this class; if loading fails, the trace
			// is printed and no dialog opens.
			loader.setLocation(getClass().getResource("RasterProperty.fxml"));
			pane = (AnchorPane) loader.load();
			rasterController = loader.getController();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// The dialog pane consumes every key press, so no key event passes up from it to the
		// scene.
		pane.setOnKeyPressed((event) -> {
			event.consume();
			return;
		});
		Stage dS = new Stage();
		dS.setTitle("Configure CellMatrix Display");
		// The dialog is window-modal over the primary stage, and showAndWait blocks here until it
		// closes.
		dS.initModality(Modality.WINDOW_MODAL);
		dS.initOwner(mainApp.getPrimaryStage());
		dS.setResizable(false);
		Scene scene = new Scene(pane);
		dS.setScene(scene);
		rasterController.initData(model, 0, dS, mainApp);
		dS.showAndWait();
		return;
	}

	@Override
	public TextField getNameField() {
		return nameField;
	}

	/**
	 * Each fix helper passes this pane's current spinner, list, helper, tab pane and model to the
	 * inherited routine for that kind.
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
