/*
 * Edits an NMNetWorld through a JavaFX form: install copies the model's name, counts, motion mode,
 * display flag and three script texts into the controls and binds the model's properties to them,
 * and unInstall removes those bindings and blanks part of the form. Two pin tables show the
 * model's agent and node inputs, and choosing an entry in a table's combo box calls replace, which
 * sets that source on the selected row of whichever table holds focus. handleInitialize turns a
 * network dialog's result into a connector script and node count. initialize runs first, then
 * init, then install, because install uses propertyPaneController and fillSelectBox reads mainApp.
 */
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
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.AgentContainer;
import nova.model.components.NMComponent;
import nova.model.components.NMNetViewerX;
import nova.model.components.NMNetWorld;
import nova.model.components.NMPinComponent;
import nova.model.components.NMPinInput;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.properties.util.NetworkInit;
import nova.view.util.codemirror.CodeEditor;

public class NetWorldPropertyController extends PropertyController<NMNetWorld> {

  @FXML
  private VBox simWorldPropertyPane;
  @FXML
  private TextField nameField;
  @FXML
  private Label nameLabel;
  @FXML
  private TableView<NMPinInput> agentContent;
  @FXML
  private StackPane agentInitPane;
  @FXML
  private TableView<NMPinInput> nodeContent;
  @FXML
  private StackPane nodeInitPane;
  @FXML
  private StackPane connectorPane;
  @FXML
  private Spinner<Integer> nodeCountSpin;
  @FXML
  private Spinner<Integer> agentCountSpin;
  @FXML
  private RadioButton contBut;
  @FXML
  private RadioButton discBut;
  @FXML
  private ToggleGroup motionGroup;
  @FXML
  private ToggleGroup layoutGroup;
  @FXML
  private CheckBox inclDisplayBox;
  @FXML
  private Button configDisplayBut;
  /**
   * These editors are built here instead of injected, and initialize places each one inside its
   * placeholder StackPane.
   */
  private CodeEditor agentInitArea = new CodeEditor();
  private CodeEditor nodeInitArea = new CodeEditor();
  private CodeEditor connectorArea = new CodeEditor();
  @FXML
  private ComboBox<ValueSource> aselectBox;
  @FXML
  private ComboBox<ValueSource> cselectBox;
  /**
   * Holds the mode chosen by the radio buttons; install binds the model's agentModeProperty to it,
   * so the button handlers reach the model only through this property.
   */
  private ObjectProperty<AgentContainer.MotionMode> agentMode = new SimpleObjectProperty<>();
  private PropertyPaneController propertyPaneController;

  @Override
  @FXML
  protected void initialize() {
    super.initialize();
    nameLabel.setLabelFor(nameField);

    agentInitPane.getChildren().add(agentInitArea);
    nodeInitPane.getChildren().add(nodeInitArea);
    connectorPane.getChildren().add(connectorArea);
    // Both spinners accept 1 to 1000; nodes start at 1 and agents at 10 until install overwrites
    // them with the model's counts.
    SpinnerValueFactory.IntegerSpinnerValueFactory nodeFactory =
            new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1);
    SpinnerValueFactory.IntegerSpinnerValueFactory agentFactory =
            new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 10);
    nodeCountSpin.setValueFactory(nodeFactory);
    agentCountSpin.setValueFactory(agentFactory);

    // install fires one of these buttons, so loading a model sets the mode through this same
    // handler path.
    contBut.addEventHandler(ActionEvent.ACTION,
            event -> agentMode.set(AgentContainer.MotionMode.CONTINUOUS));
    discBut.addEventHandler(ActionEvent.ACTION,
            event -> agentMode.set(AgentContainer.MotionMode.DISCRETE));

    // The configure button stays disabled whenever the include-display box is unchecked.
    configDisplayBut.disableProperty().bind(
            inclDisplayBox.selectedProperty().not()
    );

    // Applies the chosen value source to the selected pin, then resets the combo box
    EventHandler handler = event -> {
      // One raw handler serves both combo boxes, so the event source tells which box was used.
      ComboBox source = (ComboBox) event.getSource();
      ValueSource select;
      if ((select = (ValueSource) source.getSelectionModel().getSelectedItem()) == null) return;
      // While an entry is being chosen the box itself has focus, so replace resolves the table
      // paired with this box.
      replace(select, false);
      // Clearing the selection sets the box value to null and fires another action; deferring it
      // with runLater lets the current event finish, and the null check above ignores the second
      // event.
      Platform.runLater(() -> source.getSelectionModel().clearSelection());
    };

    aselectBox.setOnAction(handler);
    cselectBox.setOnAction(handler);

    TableColumn<NMPinInput, String> agentPinColumn = new TableColumn<>("Pin");
    agentPinColumn.setSortable(false);
    // The cell value is read from the row's pin property by name.
    agentPinColumn.setCellValueFactory(new PropertyValueFactory("pin"));

    TableColumn<NMPinInput, String> agentValueColumn = new TableColumn<>("Value");
    agentValueColumn.setEditable(true);
    agentValueColumn.setSortable(false);
    agentValueColumn.setCellValueFactory(new PropertyValueFactory("valueName"));
    agentValueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
    // A commit changes only the row's valueName text; unlike replace, it does not change the row's
    // value source or touch the model.
    agentValueColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMPinInput, String>>() {
      @Override
      public void handle(TableColumn.CellEditEvent<NMPinInput, String> t) {
        t.getTableView().getItems().get(
                t.getTablePosition().getRow())
        .setValueName(t.getNewValue());
      }
    });

    // setAll replaces any columns the FXML may have declared.
    agentContent.getColumns().setAll(agentPinColumn, agentValueColumn);

    // The node table gets the same pair of columns as the agent table.
    TableColumn<NMPinInput, String> nodePinColumn = new TableColumn<>("Pin");
    nodePinColumn.setSortable(false);
    nodePinColumn.setCellValueFactory(new PropertyValueFactory("pin"));

    TableColumn<NMPinInput, String> nodeValueColumn = new TableColumn<>("Value");
    nodeValueColumn.setEditable(true);
    nodeValueColumn.setSortable(false);
    nodeValueColumn.setCellValueFactory(new PropertyValueFactory("valueName"));
    nodeValueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
    nodeValueColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMPinInput, String>>() {
      @Override
      public void handle(TableColumn.CellEditEvent<NMPinInput, String> t) {
        t.getTableView().getItems().get(
                t.getTablePosition().getRow())
        .setValueName(t.getNewValue());
      }
    });

    nodeContent.getColumns().setAll(nodePinColumn, nodeValueColumn);
  }

  @Override
  public void init(PropertyPaneController propertyPaneController,
                   MainApp mainApp) {
    // These references must be set before install, which calls propertyPaneController and, through
    // fillSelectBox, mainApp.
    this.propertyPaneController = propertyPaneController;
    this.mainApp = mainApp;
    agentInitArea.setMainApp(this.mainApp);
    nodeInitArea.setMainApp(this.mainApp);
    connectorArea.setMainApp(this.mainApp);
    // The popup action selects the whole name and moves focus to the field.
    mainApp.bindPopup(nameLabel, "NetWorld", event -> nameSelectAll());
  }

  @Override
  public Pane getPane() {
    return simWorldPropertyPane;
  }

  @Override
  public TextField getNameField() {
    return nameField;
  }

  private void nameSelectAll() {
    nameField.selectAll();
    nameField.requestFocus();
  }

  /**
   * Sets the World whose properties are to be edited. Bindings are
   * created to update the World when the fields are edited.
   */
  @Override
  public void install(NMNetWorld model) {
    this.model = model;
    // bind fields -> properties
    nameField.setText(this.model.nameProperty().get());
    recordInitialName();
    this.model.nameProperty().bind(nameField.textProperty());

    // As with the name, setValue first pushes the model count into the spinner, then binding makes
    // the spinner the source.
    nodeCountSpin.getValueFactory().setValue(this.model.getNodeCount());
    this.model.nodeCountProperty().bind(nodeCountSpin.getValueFactory().valueProperty());
    agentCountSpin.getValueFactory().setValue(this.model.getAgentCount());
    this.model.agentCountProperty().bind(agentCountSpin.getValueFactory().valueProperty());

    agentMode.set(this.model.getAgentMode());

    // Any mode other than CONTINUOUS selects the discrete button.
    if (this.model.getAgentMode().equals(AgentContainer.MotionMode.CONTINUOUS)) {
      contBut.fire();
    } else {
      discBut.fire();
    }

    this.model.agentModeProperty().bind(agentMode);

    agentInitArea.setText(this.model.getInitializer(0));
    // Script texts use bidirectional bindings, so text written into an editor by code, as
    // handleInitialize does, also reaches the model.
    this.model.initializerProperty(0).bindBidirectional(agentInitArea.textProperty());
    inclDisplayBox.setSelected(this.model.isInclDisplay());
    this.model.inclDisplayProperty().bind(inclDisplayBox.selectedProperty());

    // A table gaining focus enables its select box; losing focus disables the box unless focus
    // moved into that box, and the box disables itself when it loses focus, so it is usable only
    // right after its table.
    agentContent.focusedProperty().addListener((observable, oldValue, newValue) -> {
      if (!aselectBox.isFocused())
        aselectBox.setDisable(!newValue);
    });
    nodeContent.focusedProperty().addListener((observable, oldValue, newValue) -> {
      if (!cselectBox.isFocused())
        cselectBox.setDisable(!newValue);
    });
    aselectBox.focusedProperty().addListener((observable, oldValue, newValue) -> {
      if (!newValue)
        aselectBox.setDisable(true);
    });
    cselectBox.focusedProperty().addListener((observable, oldValue, newValue) -> {
      if (!newValue)
        cselectBox.setDisable(true);
    });

    // Input list 0 holds agent pins and list 1 node pins; the tables show the model's lists
    // themselves, so row edits change the model's rows.
    agentContent.setItems(this.model.getInputs(0));

    nodeContent.setItems(this.model.getInputs(1));

    nodeInitArea.setText(this.model.getInitializer(1));
    this.model.initializerProperty(1).bindBidirectional(nodeInitArea.textProperty());

    connectorArea.setText(this.model.getNodeConnector());
    this.model.nodeConnectorProperty().bindBidirectional(connectorArea.textProperty());

    // The boxes are refilled on each install so they list the components that exist at that
    // moment.
    fillSelectBox();

    propertyPaneController.installProperty(this);
  }

  @Override
  public void unInstall() {
    // Returns at once when no model was ever installed.
    if (this.model == null) return;
    super.unInstall();
    this.model.nameProperty().unbind();
    this.model.rowsProperty().unbind();
    this.model.colsProperty().unbind();
    this.model.nodeCountProperty().unbind();
    this.model.agentCountProperty().unbind();
    this.model.agentModeProperty().unbind();
    this.model.inclDisplayProperty().unbind();
    // Bidirectional bindings are removed by naming the same pair of properties used to create
    // them.
    this.model.initializerProperty(0).unbindBidirectional(agentInitArea.textProperty());
    this.model.initializerProperty(1).unbindBidirectional(nodeInitArea.textProperty());
    this.model.nodeConnectorProperty().unbindBidirectional(connectorArea.textProperty());
    clear();
  }

  /**
   * Blanks the field values.
   */
  public void clear() {
    // Only the name and the select box items are blanked; spinners, editors and tables keep their
    // contents.
    nameField.setText("");
    aselectBox.getItems().clear();
    cselectBox.getItems().clear();
  }

  @FXML
  private void handleUndoRedo(Event event) {
    // The switch keys on the clicked button's fx:id; an id not listed does nothing.
    String source = ((Button) event.getSource()).getId();

    switch (source) {
      case "agentUndoBut":
        agentInitArea.undo();
        break;
      case "agentRedoBut":
        agentInitArea.redo();
        break;
      case "nodeUndoBut":
        nodeInitArea.undo();
        break;
      case "nodeRedoBut":
        nodeInitArea.redo();
        break;
      case "connectorUndoBut":
        connectorArea.undo();
        break;
      case "connectorRedoBut":
        connectorArea.redo();
        break;
    }
  }

  @Override
  public void replace(ValueSource vsource, boolean doSplit) {
    // The target table is the one focused directly or through its select box
    TableView<NMPinInput> tab = null;
    if (this.agentContent.isFocused() || this.aselectBox.isFocused())
      tab = this.agentContent;
    else if (this.nodeContent.isFocused() || this.cselectBox.isFocused())
      tab = this.nodeContent;

    // With no table focused or no row selected, nothing changes and the model is not touched.
    if (tab == null) return;

    NMPinInput pinInput;
    if ((pinInput = tab.getSelectionModel().getSelectedItem()) == null)
      return;

    pinInput.setValue(vsource);
    pinInput.setValueName(vsource.getName());
    // The model is marked as changed because the row was modified in place rather than through a
    // bound property.
    model.touch();

    // The table is redrawn so the new value name appears in its cell at once.
    tab.refresh();
  }

  private void fillSelectBox() {
    aselectBox.getItems().clear();
    cselectBox.getItems().clear();

    // Each ValueSource component is offered once, and every other pin component contributes each
    // of its output pin points; both boxes receive the same list.
    for (NMComponent comp : mainApp.getComponents2()) {
      if (comp instanceof ValueSource) {
        aselectBox.getItems().add((ValueSource) comp);
        cselectBox.getItems().add((ValueSource) comp);
      } else if (comp instanceof NMPinComponent) {
        for (PinPoint outElem : (List<PinPoint>) ((NMPinComponent) comp).getOutPinComps()) {
          aselectBox.getItems().add(outElem);
          cselectBox.getItems().add(outElem);
        }
      }
    }
  }

  @FXML
  private void handleInitialize() {
    // The map is created on demand so the dialog always has one to work with.
    if (model.getNodeNetwork().getMap() == null)
      model.getNodeNetwork().createMap();
    NetworkInit init = new NetworkInit(model.getNodeNetwork());
    init.show();
    // The node count is the number of comma-separated entries in the map's init string; for
    // example "a,b,c" yields 3.
    int count = model.getNodeNetwork().getMap().getInitString().split(",").length;
    NMNetViewerX vx = model.getNetViewerX();
    // The viewer gets one column per grid density step, each column NetworkInit.SIZE divided by
    // the density wide, with rows as tall as columns so cells are square.
    vx.setNumColumns(model.getNodeNetwork().getMap().getGridDensity());
    vx.setColSize(new Double(
            NetworkInit.SIZE / model.getNodeNetwork().getMap().getGridDensity().intValue()));
    vx.setRowSize(vx.getColSize());
    // The generated script returns a function giving the link weight from node i to node j,
    // yielding 0 for self-links, indices at or beyond nodeSize, and NaN entries; writing it here
    // updates the model's connector through the bidirectional binding.
    connectorArea.setText(
            String.format("(function() {\n" +
                    "  var nodeSize = %d;\n" +
                    "  var link = %s;\n" +
                    "  var check = function(x){return (isNaN(x)) ? 0 : x;};\n" +
                    "  return function(i, j) {\n" +
                    "    if (i == j || i >= nodeSize || j >= nodeSize) return 0;\n" +
                    "    return check(link[i][j]);\n" +
                    "  }\n" +
                    "})()", model.getNodeNetwork().getMap().getInitString().split(",").length,
                    init.connectMatrix(model.getNodeNetwork().getMap().getInitString())));
    // Setting the spinner updates the model's node count through its binding, and the minimum of 1
    // matches the spinner's range.
    nodeCountSpin.getValueFactory().setValue(Math.max(1, count));
  }

  @FXML
  private void handleFormatDisplay() {
    AnchorPane pane;
    NetViewerXPropertyController controller;
    try {
      FXMLLoader loader = new FXMLLoader();
      // The layout is looked up relative to this class; if loading fails the trace is printed and
      // no dialog opens.
      loader.setLocation(getClass().getResource(
              "NetViewerXProperty.fxml"));
      pane = loader.load();
      controller = loader.getController();
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    // Key presses are consumed at the dialog's pane, so they stop there.
    pane.setOnKeyPressed(KeyEvent::consume);

    // Create the dialog Stage.
    Stage stage = new Stage();
    stage.setTitle("Configure NetWorld Display");
    // The dialog is window-modal to the primary stage, and showAndWait blocks this handler until
    // it closes.
    stage.initModality(Modality.WINDOW_MODAL);
    stage.initOwner(mainApp.getPrimaryStage());
    stage.setResizable(false);
    Scene scene = new Scene(pane);
    stage.setScene(scene);

    // The controller receives the model and its own stage before the dialog is shown.
    controller.initData(model, stage);
    stage.showAndWait();
  }
}
