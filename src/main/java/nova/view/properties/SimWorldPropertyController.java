package nova.view.properties;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import nova.MainApp;
import nova.model.components.AgentContainer;
import nova.model.components.CellContainer;
import nova.model.components.NMComponent;
import nova.model.components.NMPinComponent;
import nova.model.components.NMPinInput;
import nova.model.components.NMSimWorld;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.util.codemirror.CodeEditor;

/**
 * This class implements a property controller for SimWorld components.
 * SimWorld Properties contain a name and container information
 * including the number of rows, columns, motion mode, and if collisions
 * are active. The pin outputs of the containers are openly available
 * to connect but the enabled pins are displayed in the bottom pane.
 * The bottom pane displays the selected pin name and a list of ValueSource
 * components that can be used to replace the Pin initial value.
 *
 * @see PropertyController
 */
public class SimWorldPropertyController extends PropertyController<NMSimWorld> {

	/* Top Controls */
	@FXML
	private VBox simWorldPropertyPane; // Pane

	@FXML
	private TextField nameField; // Name field

	@FXML
	private Label nameLabel;     // Name label
	
	@FXML
	private Label defaultCountLabel;
	
	/* Middle Controls */
	@FXML
	private TableView<NMPinInput> agentContent;    // Agents - content pane

	@FXML
	private StackPane agentInitPane;             // Agents - initializer
	private CodeEditor agentInitArea = new CodeEditor(); // Agent initializer

	@FXML
	private TableView<NMPinInput> cellContent;    // Cells - content pane

	@FXML
	private StackPane cellInitPane;             // Cells - initializer

	private CodeEditor cellInitArea = new CodeEditor(); // Cell initializer

	@FXML
	private Spinner<Integer> rowSpin;             // Rows spinner
	@FXML
	private Spinner<Integer> colSpin;             // Columns spinner
	@FXML
	private Spinner<Integer> countSpin;           // Agent count spinner

	/*top*/
	@FXML
	private RadioButton contBut;                  // Continuous motion button
	@FXML
	private RadioButton discBut;                  // Discrete motion button

	@FXML
	private RadioButton cartBut;                  // Cartesian cell mode button
	@FXML
	private RadioButton hexBut;                   // Hexagon cell mode button

	@FXML
	private ToggleGroup motionGroup;              // Toggle group of motion buttons
	@FXML
	private ToggleGroup layoutGroup;              // Toggle group of layout buttons

	@FXML
	private CheckBox inclDisplayBox;              // Include agent display checkbox
	@FXML
	private CheckBox collisionBox;                // Collision checkbox

	@FXML
	private Button configDisplayBut;                 // Pop-up configuration display button

	/* Bottom Controls */
	@FXML
	private ComboBox<ValueSource> aselectBox;    // Agent initializer select box for value sources

	@FXML
	private ComboBox<ValueSource> cselectBox;    // Cell initializer select box for valuesources

	@FXML
	private Label interactiveSelectedLabel;    // Interactive is selected

	private ObjectProperty<AgentContainer.MotionMode> agentMode = new SimpleObjectProperty<>();
	private ObjectProperty<CellContainer.CellMode> cellMode = new SimpleObjectProperty<>();

	// A reference to the parent controller for subscribing and unsubscribing events.
	private PropertyPaneController propertyPaneController;

	/**
	 * Called when the FXML is loaded; calls the parent class method and does additional initialization
	 * tasks for the component panes.
	 */
	@Override
	@FXML
	protected void initialize() {

		super.initialize();

		nameLabel.setLabelFor(nameField);

		agentInitPane.getChildren().add(this.agentInitArea);
		cellInitPane.getChildren().add(this.cellInitArea);

		// Rows and columns run from 1 to 1000, starting at 1; the agent count runs from 1 to 2000,
		// starting at 10. A model value outside a range is clamped by the factory when installed.
		SpinnerValueFactory.IntegerSpinnerValueFactory rowValueFactory =
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1);
		SpinnerValueFactory.IntegerSpinnerValueFactory colValueFactory =
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1);
		SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory =
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2000, 10);

		rowSpin.setValueFactory(rowValueFactory);
		colSpin.setValueFactory(colValueFactory);
		countSpin.setValueFactory(countValueFactory);

		// The radio buttons write the mode only on ACTION, which also runs when install calls
		// fire().
		cartBut.addEventHandler(ActionEvent.ACTION, e -> cellMode.set(CellContainer.CellMode.CARTESIAN));

		hexBut.addEventHandler(ActionEvent.ACTION, e -> cellMode.set(CellContainer.CellMode.HEX));

		contBut.addEventHandler(ActionEvent.ACTION, e -> agentMode.set(AgentContainer.MotionMode.CONTINUOUS));

		discBut.addEventHandler(ActionEvent.ACTION, e -> agentMode.set(AgentContainer.MotionMode.DISCRETE));

		// The display configuration button is usable only while the agent display is included.
		configDisplayBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());

		// Puts the chosen value source into the selected pin, then resets the select box.
		EventHandler<ActionEvent> cbHandler = event -> {
			ComboBox<ValueSource> cb = (ComboBox<ValueSource>) event.getSource();
			ValueSource valueSource = cb.getSelectionModel().getSelectedItem();
			if (valueSource == null) return;
			replace(valueSource, false);
			// The clear is deferred because clearing the selection inside its own action handler
			// would fire the handler again; the null check above also skips that second event.
			Platform.runLater(() -> cb.getSelectionModel().clearSelection());
		};

		aselectBox.setOnAction(cbHandler);
		cselectBox.setOnAction(cbHandler);

		countSpin.disableProperty().bind(interactiveSelectedLabel.visibleProperty());
		defaultCountLabel.disableProperty().bind(interactiveSelectedLabel.visibleProperty());

		TableColumn<NMPinInput, String> apinCol = new TableColumn<>("Pin");
		apinCol.setSortable(false);
		apinCol.setCellValueFactory(new PropertyValueFactory<>("pin"));

		TableColumn<NMPinInput, String> avalueCol = new TableColumn<>("Value");
		avalueCol.setEditable(true);
		avalueCol.setSortable(false);
		avalueCol.setCellValueFactory(new PropertyValueFactory<>("valueName"));
		avalueCol.setCellFactory(TextFieldTableCell.forTableColumn());
		avalueCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMPinInput, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<NMPinInput, String> t) {
				// An edit stores only the typed name on the pin; the value source itself is set
				// only through replace.
				t.getTableView().getItems().get(
						t.getTablePosition().getRow()).setValueName(
						t.getNewValue());
			}
		});

		agentContent.getColumns().setAll(apinCol, avalueCol);

		TableColumn<NMPinInput, String> cpinCol = new TableColumn<>("Pin");
		cpinCol.setSortable(false);
		cpinCol.setCellValueFactory(new PropertyValueFactory<>("pin"));

		TableColumn<NMPinInput, String> cvalueCol = new TableColumn<>("Value");
		cvalueCol.setEditable(true);
		cvalueCol.setSortable(false);
		cvalueCol.setCellValueFactory(new PropertyValueFactory<>("valueName"));
		cvalueCol.setCellFactory(TextFieldTableCell.forTableColumn());
		cvalueCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMPinInput, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<NMPinInput, String> t) {
				t.getTableView().getItems().get(
						t.getTablePosition().getRow()).setValueName(
						t.getNewValue());
			}
		});

		cellContent.getColumns().setAll(cpinCol, cvalueCol);

		agentContent.focusedProperty().addListener((ov, oldV, newV) -> {
			if(!aselectBox.isFocused()) {
				// A table losing focus to its own select box leaves the box enabled, so a value
				// can still be chosen for the selected row.
				aselectBox.setDisable(!newV);
			}
		});

		cellContent.focusedProperty().addListener((ov, oldV, newV) -> {
			if(!cselectBox.isFocused()) {
				cselectBox.setDisable(!newV);
			}
		});

		aselectBox.focusedProperty().addListener((ov, oldV, newV) -> {
			if(!newV) {
				// Leaving the select box always disables it until its table regains focus.
				aselectBox.setDisable(true);
			}
		});

		cselectBox.focusedProperty().addListener((ov, oldV, newV) -> {
			if(!newV) {
				cselectBox.setDisable(true);
			}
		});
	}

	/**
	 * Initialize the properties for the main application and parent controller.
	 *
	 * @param propertyPaneController the parent property pane controller
	 */
	@Override
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {

		this.propertyPaneController = propertyPaneController;
		this.mainApp = mainApp;

		agentInitArea.setMainApp(this.mainApp);
		cellInitArea.setMainApp(this.mainApp);

		this.mainApp.bindPopup(this.nameLabel, "SimWorld", (event) -> nameSelectAll());
	}

	@Override
	public Pane getPane() {
		return this.simWorldPropertyPane;
	}
	@Override
	public TextField getNameField() { return this.nameField;}

	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	/**
	 * Installs a SimWorld and binds its properties to the ui fields.
	 *
	 * @param simWorld the SimWorld component
	 */
	@Override
	public void install(NMSimWorld simWorld) {

		model = simWorld;

		nameField.setText(model.nameProperty().get());

		// The initial name must be recorded after the field holds the model's name and before the
		// binding, so the recorded value matches the model.
		recordInitialName();   // install - need to install an initial name...

		// Every model property is bound one way to its control, so the control is loaded from the
		// model first; binding first would overwrite the model with the control's stale value.
		model.nameProperty().bind(nameField.textProperty());

		rowSpin.getValueFactory().setValue(model.getRows());
		colSpin.getValueFactory().setValue(model.getCols());
		countSpin.getValueFactory().setValue(model.getCount());

		model.rowsProperty().bind(rowSpin.getValueFactory().valueProperty());
		model.colsProperty().bind(colSpin.getValueFactory().valueProperty());
		model.countProperty().bind(countSpin.getValueFactory().valueProperty());

		// The mode property is set directly as well as by firing the button, so it holds the
		// model's value even if the button was already selected and firing it changes nothing.
		agentMode.set(model.getAgentMode());

		if (model.getAgentMode().equals(AgentContainer.MotionMode.CONTINUOUS)) {
			contBut.fire();
		} else {
			discBut.fire();
		}

		// Bound only after agentMode holds the model's mode, so binding does not change it.
		model.agentModeProperty().bind(agentMode);

		agentInitArea.setText(model.getInitializer(0));
		// The initializer texts are bound both ways, so edits in either the editor or the model
		// show in the other.
		model.initializerProperty(0).bindBidirectional(agentInitArea.textProperty());

		collisionBox.setSelected(model.isCollisions());
		model.collisionsProperty().bind(collisionBox.selectedProperty());
		inclDisplayBox.setSelected(model.isInclDisplay());
		model.inclDisplayProperty().bind(inclDisplayBox.selectedProperty());

		ObservableList<NMPinInput> oblist = model.getInputs(0);
		agentContent.setItems(oblist);

		cellMode.set(model.getCellMode());

		if (model.getCellMode().equals(CellContainer.CellMode.CARTESIAN)) {
			cartBut.fire();
		} else {
			hexBut.fire();
		}

		model.cellModeProperty().bind(cellMode);

		cellInitArea.setText(model.getInitializer(1));
		model.initializerProperty(1).bindBidirectional(cellInitArea.textProperty());

		oblist = model.getInputs(1);
		cellContent.setItems(oblist);

		fillSelectBox();

		// The label's visibility is the source of truth for the interactive flag: the container
		// property is bound to it, and the count spinner and its label are disabled while it is
		// shown.
		interactiveSelectedLabel.setVisible(model.getAgentContainer().isInteractive());
		model.getAgentContainer().interactiveProperty().bind(interactiveSelectedLabel.visibleProperty());


		// Registration with the parent happens last, once every control reflects the new model.
		propertyPaneController.installProperty(this);

	}

	/**
	 * Detaches the model and clears the UI fields.
	 */
	@Override
	public void unInstall() {

		// Uninstalling twice or before any install is a no-op.
		if (model == null) {
			return;
		}

		// Every binding made in install must be released here, or the next installed model would
		// stay tied to these controls.
		super.unInstall();

		model.nameProperty().unbind();
		model.rowsProperty().unbind();
		model.colsProperty().unbind();
		model.countProperty().unbind();
		model.agentModeProperty().unbind();
		model.cellModeProperty().unbind();
		model.inclDisplayProperty().unbind();
		model.collisionsProperty().unbind();
		// Bidirectional bindings must be released with the same pair of properties they were
		// created with.
		model.initializerProperty(0).unbindBidirectional(agentInitArea.textProperty());
		model.initializerProperty(1).unbindBidirectional(cellInitArea.textProperty());
		model.getAgentContainer().interactiveProperty().unbind();

		clear();
	}

	/**
	 * Clears the UI fields from the model.
	 */
	public void clear() {

		nameField.setText("");
		aselectBox.getItems().clear();
		cselectBox.getItems().clear();

	}

	@FXML
	private void handleUndoRedo(Event e) {

		Button but = (Button) e.getSource();

		// The button's FXML id chooses which editor to act on; an unknown id does nothing.
		switch (but.getId()) {
			case "agentUndoBut":
				agentInitArea.undo();
				break;
			case "agentRedoBut":
				agentInitArea.redo();
				break;
			case "cellUndoBut":
				cellInitArea.undo();
				break;
			case "cellRedoBut":
				cellInitArea.redo();
		}
	}

	@Override
	public void replace(ValueSource val, boolean isRow) {

		TableView<NMPinInput> active = null;

		// The select box counts as well as the table, because choosing from the box moves focus
		// off the table; the focus listeners in initialize keep the box enabled only while one of
		// the two holds focus.
		if (agentContent.isFocused() || aselectBox.isFocused()) {
			active = agentContent;
		} else {
			if (cellContent.isFocused() || cselectBox.isFocused()) {
				active = cellContent;
			}
		}

		// Nothing is replaced when neither table nor its select box has focus, or when no row is
		// selected.
		if (active == null) return;

		NMPinInput pi = active.getSelectionModel().getSelectedItem();

		if (pi == null) return;

		pi.setValue(val);
		pi.setValueName(val.getName());
		// Touching the model marks the change, since setting a pin value is not covered by any
		// binding.
		model.touch();

		// The table is refreshed by hand because the row's value name may not notify the cell.
		active.refresh();
	}

	private void fillSelectBox() {

		aselectBox.getItems().clear();
		cselectBox.getItems().clear();

		// Value sources are offered whole; other pin components offer each output pin. The same
		// items fill both boxes.
		for (NMComponent com : mainApp.getComponents2()) {

			if (com instanceof ValueSource) {
				aselectBox.getItems().add((ValueSource) com);
				cselectBox.getItems().add((ValueSource) com);

			} else {
				if (com instanceof NMPinComponent) {
					for (PinPoint pp : ((NMPinComponent<?>) com).getOutPinComps()) {
						aselectBox.getItems().add(pp);
						cselectBox.getItems().add(pp);
					}
				}
			}
		}
	}
	
	@FXML
	private void handleFormatDisplay() {
		
		AnchorPane page;
		AgentViewerXPropertyController controller;
		
		try {
			//Create FXML loader and set location;
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(SimWorldPropertyController.this.getClass().getResource("AgentViewerXProperty.fxml"));
			
			//load the component View
			page = loader.load();
			controller = loader.getController();
		} 
		catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
	
		// Key presses are consumed so they do not reach handlers outside the dialog.
		page.setOnKeyPressed(KeyEvent::consume);
		
		//create the dialog stage;
		Stage dialogStage = new Stage();
		dialogStage.setTitle("Configure SimWorld Display");
		// The dialog blocks the primary stage, and showAndWait returns only when it is closed.
		dialogStage.initModality(Modality.WINDOW_MODAL);
		dialogStage.initOwner(mainApp.getPrimaryStage());
		dialogStage.setResizable(false);
		
		Scene scene = new Scene(page);
		dialogStage.setScene(scene);
		
		//set the component 
		controller.initData(model, dialogStage, mainApp);
		
		//display scene and wait
		dialogStage.showAndWait();
		
		// Showing or hiding this label after the dialog closes pushes the viewer's interactive
		// setting into the agent container through the binding made in install, and toggles the
		// count spinner.
		interactiveSelectedLabel.setVisible(model.getAgentViewerX().isInteractive());

		
		
	}
}
