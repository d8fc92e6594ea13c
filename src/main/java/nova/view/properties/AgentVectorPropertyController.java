package nova.view.properties;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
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
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.AgentContainer;
import nova.model.components.NMAgentVector;
import nova.model.components.NMComponent;
import nova.model.components.NMPinComponent;
import nova.model.components.NMPinInput;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.util.codemirror.CodeEditor;

/**
 * This class is the controller for the PropertyPane when an NMAgentVector
 * component is selected
 * 
 * @see NMAgentVector
 *
 */
public class AgentVectorPropertyController extends PropertyController<NMAgentVector> {

	@FXML
	private VBox agentVectorPropertyPane;

	@FXML
	private TextField nameField;

	@FXML
	private Label nameLabel;

	@FXML
	private Label interactiveSelectedLabel;

	@FXML
	private Label defaultCountLabel;

	@FXML
	private TableView<NMPinInput> content;
	// The initialization code
	@FXML
	private StackPane initPane;
	@FXML
	// The row, column and count spinners
	private Spinner<Integer> rowSpin;
	@FXML
	private Spinner<Integer> colSpin;

	@FXML
	private Spinner<Integer> countSpin;

	@FXML
	// The motion mode radio buttons
	private RadioButton contBut;
	@FXML
	private RadioButton discBut;

	@FXML
	// The collisions box
	private CheckBox collisionBox;

	@FXML
	// The toggle group for motion mode
	private ToggleGroup toggleGroup;

	@FXML
	// The display options
	private CheckBox inclDisplayBox;

	@FXML
	private Button configDisplayBut;

	@FXML
	// The select box
	private ComboBox<ValueSource> selectBox;

	@FXML
	private Spinner<Integer> disCountSpin;

	@FXML
	private Spinner<Integer> disConfigSpin;

	private CodeEditor initArea; // The CodeEditor

	private PropertyPaneController propertyPaneController;

	private ObjectProperty<AgentContainer.MotionMode> mode;

	/**
	 * Construct the controller, instantiate the CodeEditor and the motion mode
	 * property
	 * 
	 */
	public AgentVectorPropertyController() {
		// Created here so it already exists when initialize adds it to initPane.
		initArea = new CodeEditor();
		mode = new SimpleObjectProperty<AgentContainer.MotionMode>();
	}

	@FXML
	@Override
	protected void initialize() {
		super.initialize();
		nameLabel.setLabelFor(nameField);
		initPane.getChildren().add(initArea);
		// Initialize the spinners
		SpinnerValueFactory<Integer> rsVF = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1);
		SpinnerValueFactory<Integer> csVF = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1);
		// Agent count ranges from 1 to 2000 and starts at 10.
		SpinnerValueFactory<Integer> countVF = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2000, 10);
		// Between 1 and 10 display viewers; disConfigSpin picks one of them and its maximum
		// follows this count.
		SpinnerValueFactory<Integer> disCountVF = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10, 1);
		SpinnerValueFactory<Integer> disConfigVF = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10, 1);
		rowSpin.setValueFactory(rsVF);
		colSpin.setValueFactory(csVF);
		disCountSpin.setValueFactory(disCountVF);
		disConfigSpin.setValueFactory(disConfigVF);
		countSpin.setValueFactory(countVF);
		// Map the ToggleButton to the MotionMode
		contBut.addEventHandler(ActionEvent.ACTION, (ActionEvent e) -> mode.set(AgentContainer.MotionMode.CONTINUOUS));

		discBut.addEventHandler(ActionEvent.ACTION, (ActionEvent e) -> mode.set(AgentContainer.MotionMode.DISCRETE));

		// These display controls are enabled only while the include display box is checked.
		configDisplayBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());
		disCountSpin.disableProperty().bind(inclDisplayBox.selectedProperty().not());
		disConfigSpin.disableProperty().bind(inclDisplayBox.selectedProperty().not());
		disCountSpin.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Clamp the selected viewer before lowering the maximum so the value never sits above
			// the new limit; with the count dropping from 5 to 3 and viewer 4 selected, the value
			// becomes 3 and then the maximum becomes 3.
			disConfigSpin.getValueFactory().setValue(Math.min(newValue, disConfigSpin.getValue()));
			((SpinnerValueFactory.IntegerSpinnerValueFactory) disConfigSpin.getValueFactory()).setMax(newValue);
		});

		selectBox.setOnAction(e -> {
			ValueSource vs;
			if (null == (vs = selectBox.getSelectionModel().getSelectedItem())) {
				return;
			}
			replace(vs, false);
			// Clear the selection after the current action event has finished, so choosing the
			// same source again for another pin still fires the action.
			Platform.runLater(() -> selectBox.getSelectionModel().clearSelection());
		});
		// While viewer 0 is interactive the agent count cannot be edited.
		countSpin.disableProperty().bind(interactiveSelectedLabel.visibleProperty());
		defaultCountLabel.disableProperty().bind(interactiveSelectedLabel.visibleProperty());
		// Initialize the table columns
		TableColumn<NMPinInput, String> pinCol = new TableColumn<NMPinInput, String>("Pin");
		pinCol.setSortable(false);
		pinCol.setCellValueFactory(new PropertyValueFactory<NMPinInput, String>("pin"));
		TableColumn<NMPinInput, String> valueCol = new TableColumn<NMPinInput, String>("Value");
		valueCol.setEditable(true);
		valueCol.setSortable(false);
		valueCol.setCellValueFactory(new PropertyValueFactory<NMPinInput, String>("valueName"));
		valueCol.setCellFactory(TextFieldTableCell.<NMPinInput>forTableColumn());
		valueCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMPinInput, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<NMPinInput, String> event) {
				// Write the edited text back into the pin on the edited row.
				event.getTableView().getItems().get(event.getTablePosition().getRow()).setValueName(event.getNewValue());
			}
		});
		content.getColumns().setAll(pinCol, valueCol);
	}

	/**
	 * Initialize data we need from the main app
	 * 
	 * @param propertyPaneController The property pane controller
	 * @param mainApp The main application class
	 */
	@Override
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
		this.propertyPaneController = propertyPaneController;
		this.mainApp = mainApp;
		initArea.setMainApp(mainApp);
		mainApp.bindPopup(nameLabel, "AgentVector", (e) -> {
			nameSelectAll();
		});
	}

	// Select the text of the name box
	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	@Override
	public Pane getPane() {
		return agentVectorPropertyPane;
	}

	/**
	 * Install an NMAgentVector component into the property pane.
	 * 
	 * Set the name, rows, cols, count, motion mode, collisions, initializer,
	 * display and interactive values from the model and bind the model properties
	 * to the controls. Set the table view items to the inputs list, fill the
	 * select box and install this into the property pane.
	 * 
	 * @see NMAgentVector
	 */
	@Override
	public void install(NMAgentVector component) {
		model = component;
		nameField.setText(model.nameProperty().get());
		recordInitialName();
		// The field gets the model's name before binding, since the model follows the field from
		// now on.
		model.nameProperty().bind(nameField.textProperty());
		rowSpin.getValueFactory().setValue(model.getRows());
		colSpin.getValueFactory().setValue(model.getCols());
		countSpin.getValueFactory().setValue(model.getCount());
		disCountSpin.getValueFactory().setValue(model.getAgentViewers().size());
		model.rowsProperty().bind(rowSpin.getValueFactory().valueProperty());
		model.colsProperty().bind(colSpin.getValueFactory().valueProperty());
		model.countProperty().bind(countSpin.getValueFactory().valueProperty());
		((SpinnerValueFactory.IntegerSpinnerValueFactory) disConfigSpin.getValueFactory())
				.setMax(model.getAgentViewers().size());
		mode.set(model.getMode());
		if (model.getMode().equals(AgentContainer.MotionMode.CONTINUOUS)) {
			// Firing the button selects it and also runs its handler, which sets mode to the same
			// value.
			contBut.fire();
		} else {
			discBut.fire();
		}
		// Bind only after mode holds the model's value, so the model keeps its own mode.
		model.modeProperty().bind(mode);
		collisionBox.setSelected(model.isCollisions());
		model.collisionsProperty().bind(collisionBox.selectedProperty());
		initArea.setText(model.getInitializer());
		model.initializerProperty().bindBidirectional(initArea.textProperty());
		collisionBox.setSelected(model.isCollisions());
		model.collisionsProperty().bind(collisionBox.selectedProperty());
		inclDisplayBox.setSelected(model.isInclDisplay());
		model.inclDisplayProperty().bind(inclDisplayBox.selectedProperty());
		// The select box is enabled only while the pin table has focus, and is disabled again once
		// the select box itself loses focus.
		content.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!selectBox.isFocused()) {
				selectBox.setDisable(!newValue);
			}
		});
		selectBox.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				selectBox.setDisable(true);
			}
		});
		content.setItems(model.getInputs());
		fillSelectBox();
		propertyPaneController.installProperty(this);
		// Set visibility before binding, since the model's interactive flag follows the label from
		// here on.
		interactiveSelectedLabel.setVisible(model.isInteractive());
		model.interactiveProperty().bind(interactiveSelectedLabel.visibleProperty());
	}

	/**
	 * Uninstall the NMAgentVector from the property pane.
	 * 
	 * Call the super method uninstall, unbind the name, rows, cols, count, mode,
	 * display, collisions, initializer and interactive properties, store the
	 * display count and call the clear method
	 */
	@Override
	public void unInstall() {
		// Uninstalling with no component installed does nothing.
		if (model == null)
			return;
		super.unInstall();
		model.nameProperty().unbind();
		model.rowsProperty().unbind();
		model.colsProperty().unbind();
		model.countProperty().unbind();
		model.modeProperty().unbind();
		model.inclDisplayProperty().unbind();
		model.collisionsProperty().unbind();
		model.initializerProperty().unbindBidirectional(initArea.textProperty());
		// The viewer count is written back only here, on uninstall, from the spinner's current
		// value.
		model.setAgentViewerSize(disCountSpin.getValue());
		model.interactiveProperty().unbind();
		// Clear runs after the unbinding, otherwise emptying the name field would also empty the
		// model's name.
		clear();
	}

	/**
	 * Clear the name field and the select box items
	 */
	public void clear() {
		nameField.setText("");
		selectBox.getItems().clear();
	}

	/**
	 * Handle a user click of the redo or undo buttons for the CodeEditor
	 * 
	 * @param e The event object
	 */
	@FXML
	private void handleUndoRedo(Event e) {
		// The source is told apart by its fx:id; any button other than undoBut performs a redo.
		if (((Button) e.getSource()).getId().equals("undoBut"))
			initArea.undo();
		else
			initArea.redo();
	}

	/**
	 * Set the value of the selected input pin to the given value source and
	 * refresh the table.
	 * 
	 * @param value The value source to assign to the selected pin
	 * @param createDependencies Unused
	 */
	@Override
	public void replace(ValueSource value, boolean createDependencies) {
		NMPinInput inputPin;
		// With no selected pin nothing changes.
		if (null == (inputPin = content.getSelectionModel().getSelectedItem()))
			return;
		inputPin.setValue(value);
		inputPin.setValueName(value.getName());
		model.touch();
		// Redraw the table so the Value column shows the new name.
		content.refresh();
	}

	/**
	 * Fill the selectBox ComboBox with components that are ValueSource objects
	 * and the output PinPoint objects of NMPinComponent objects.
	 * 
	 * @see NMPinComponent, PinPoint
	 */
	private void fillSelectBox() {
		selectBox.getItems().clear();
		for (NMComponent component : mainApp.getComponents2()) {
			if (component instanceof ValueSource)
				selectBox.getItems().add((ValueSource) component);
			else if (component instanceof NMPinComponent) {
				// Pin components contribute their output pins, not the component itself.
				for (PinPoint pp : (List<PinPoint>) ((NMPinComponent) component).getOutPinComps())
					selectBox.getItems().add(pp);
			}
		}
	}

	/**
	 * Handle a user press of the configure display button
	 * 
	 * Load AgentViewerProperty.fxml, set a KeyPress event handler on its pane
	 * that consumes every key press, and show it in a modal stage configuring the
	 * agent viewer selected by the disConfigSpin.
	 * 
	 * @see AgentViewerPropertyController
	 */
	@FXML
	private void handleFormatDisplay() {
		Stage stage; // The new popup stage
		AnchorPane dialogPane;
		AgentViewerPropertyController agentViewerPropertyController;
		try {
			FXMLLoader loader;
			(loader = new FXMLLoader()).setLocation(this.getClass().getResource("AgentViewerProperty.fxml"));
			dialogPane = loader.load();
			agentViewerPropertyController = loader.getController();
		} catch (IOException ioE) {
			ioE.printStackTrace();
			return;
		}
		// Every key press inside the dialog is consumed here, so it does not travel on to the
		// scene.
		dialogPane.setOnKeyPressed(event -> {
			event.consume();
		});
		stage = new Stage();
		stage.setTitle("Configure AgentVector Display");
		stage.initModality(Modality.WINDOW_MODAL);
		stage.initOwner(mainApp.getPrimaryStage());
		stage.setResizable(false);
		stage.setScene(new Scene(dialogPane));
		// The spinner counts viewers from 1 but the model indexes them from 0, so viewer 1 is
		// index 0.
		agentViewerPropertyController.initData(disConfigSpin.getValue() - 1, model, stage);
		stage.showAndWait();
		// Only viewer 0 decides interactivity; the label's visibility drives
		// model.interactiveProperty and disables the count spinner.
		if (disConfigSpin.getValue() == 1)
			interactiveSelectedLabel.setVisible(model.getAgentViewer(0).isInteractive());
	}

	/**
	 * Return the name field.
	 * 
	 * @return TextField The name field
	 * 
	 */
	@Override
	public TextField getNameField() {
		return nameField;
	}
}
