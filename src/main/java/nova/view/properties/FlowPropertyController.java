/*
 * A JavaFX property panel that edits one NMFlow, or several flows at once. initialize builds the
 * code editor and hooks up the controls, and init then supplies the pane controller and main app.
 * install first calls unInstall, then copies the model's values into the controls and binds the
 * model to them: name, biflow, unit and comment one way from the controls, and code, in-flow and
 * out-flow both ways. It then registers with the pane controller. multiInstall binds the shared
 * properties of all selected flows through multiSetup, and unInstall undoes whichever mode is
 * active, clears the controls and deregisters.
 */
package nova.view.properties;

import java.util.ArrayList;
import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import nova.MainApp;
import nova.model.components.ConnectorSource;
import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.project.util.Dependency;
import nova.view.PropertyPaneController;
import nova.view.util.codemirror.CodeEditor;

public class FlowPropertyController extends PropertyController<NMFlow>
{
  private       PropertyPaneController         propertyPaneController;
  private       CodeEditor                     codeArea;
  @FXML private Label                          nameLabel;
  @FXML private Label                          valueLabel;
  @FXML private BorderPane                     flowPropertyPane;
  @FXML private RadioButton                    biflowBut, uniflowBut;
  @FXML private TextField                      nameField;
  @FXML private StackPane                      codePane;
  @FXML private ChoiceBox<NMState>             flowIn, flowOut;
  @FXML private ComboBox<ConnectorSource>      selectBox;
  @FXML private TextField                      unitField;
  @FXML private TextArea                       commentArea;
  /**
   * Name-sorted state lists, filled in install, that addConnection uses to refill the in and out
   * choice boxes.
   */
  private       ArrayList<NMState>             stockListIn, stockListOut;
  /**
   * Arrays parallel to the components passed to multiInstall, so index i belongs to comps[i];
   * unInstall walks them to release each binding.
   */
  private       StringProperty[]               codeProps, unitProps;
  private       BooleanProperty[]              biflowProps;
  private       StringProperty[]               commentProps;
  
  @Override
  public void init(PropertyPaneController propertyPaneController, MainApp mainApp)
  {
    this.propertyPaneController = propertyPaneController;
    this.mainApp = mainApp;
    codeArea.setMainApp(mainApp);
    mainApp.bindPopup(nameLabel, "Flow", event -> {
    fieldSelectAll(event);
    });
  }
  
  @Override
  @FXML
  protected void initialize()
  {
    super.initialize();
    // Focus changes on the name field and on the code editor are both passed to setAlive.
    nameField.focusedProperty().addListener((observable, oldValue, newValue)
                    -> setAlive(newValue));
    codeArea = new CodeEditor();
    codeArea.webFocusedProperty().addListener((observable, oldValue, newValue)
                        -> setAlive(newValue));
    codePane.getChildren().add(codeArea);
    // Both ends go through addConnection, so a pick on one side rebuilds the other side's item
    // list.
    flowOut.setOnAction(event -> addConnection(event));
    flowIn.setOnAction(event -> addConnection(event));
    
    nameLabel.setLabelFor(nameField);
    valueLabel.setLabelFor(codeArea);
    valueLabel.setOnMouseClicked(this::fieldSelectAll);
    
    selectBox.setOnAction(event -> {
            ConnectorSource source = selectBox.getSelectionModel()
                            .getSelectedItem();
            // Clearing the selection below fires this handler again with no item selected, and
            // this early return ignores that second event.
            if (source == null) return;
            setAlive(true);
            replace(source, false);
            // Deferred with runLater so the box empties only after this action finishes, ready for
            // the next pick.
            Platform.runLater(() -> selectBox.getSelectionModel()
                            .clearSelection());
    });
  }
  
  @Override
  public void install(NMFlow model)
  {
    // Drops any earlier bindings so the old model is no longer driven by these controls.
    unInstall();  //resets all properties
    this.model = model;
    Collection<Dependency> depends = model.getDependencies();
    // The box is hidden when there are no dependencies; clear() empties its items, so they do not
    // pile up across installs.
    selectBox.setVisible(!depends.isEmpty());
    depends.stream().forEach(d -> selectBox.getItems()
            .add(d.getSource()));
    // Display the flow details.
    nameField.setText(this.model.nameProperty().get());
    recordInitialName();
    biflowBut.setSelected(this.model.biflowProperty().get());
    uniflowBut.setSelected(!this.model.biflowProperty().get());
    codeArea.setText(this.model.getCode());
  
    // The controls are filled before binding; after these one-way binds the model's name and
    // biflow follow the controls and cannot be set directly.
    this.model.nameProperty().bind(nameField.textProperty());
    this.model.biflowProperty().bind(biflowBut.selectedProperty());
    // bindBidirectional copies the editor text into the model, which is why setText with the
    // model's code must come first.
    this.model.codeProperty().bindBidirectional(codeArea.textProperty());
    
    stockListIn = mainApp.listStates();
    // Sorted by getName with compareTo, so a state with a null name would throw here.
    stockListIn.sort((o1, o2) -> o1.getName().compareTo(o2.getName()));
    stockListOut = mainApp.listStates();
    stockListOut.sort((o1, o2) -> o1.getName().compareTo(o2.getName()));
    flowIn.getItems().clear();
    // The leading null item lets the user leave that end of the flow without a state.
    flowIn.getItems().add(null);
    flowIn.getItems().addAll(stockListIn);
    flowOut.getItems().clear();
    flowOut.getItems().add(null);
    flowOut.getItems().addAll(stockListOut);
    flowIn.setValue(this.model.getInFlow());
    flowOut.setValue(this.model.getOutFlow());
    unitField.setText(this.model.getUnit());
    commentArea.setText(this.model.getComment());
    
    // As with the code, bindBidirectional pushes the choice box value into the model, so the
    // setValue calls above must come before it.
    this.model.inFlowProperty().bindBidirectional(flowIn.valueProperty());
    this.model.outFlowProperty().bindBidirectional(flowOut.valueProperty());
    this.model.unitProperty().bind(unitField.textProperty());
    this.model.commentProperty().bind(commentArea.textProperty());
    
    propertyPaneController.installProperty(this);
  }
  
  @Override
  public void multiInstall(NMComponent<?>[] comps)
  {
    super.multiInstall(comps);
    // modelCount is set by super.multiInstall, so the arrays are sized after that call.
    codeProps = new StringProperty[modelCount];
    biflowProps = new BooleanProperty[modelCount];
    unitProps = new StringProperty[modelCount];
    commentProps = new StringProperty[modelCount];
    NMFlow flow;
    for (int i = 0; i < modelCount; i++)
    {
      flow = (NMFlow) comps[i];
      codeProps[i] = flow.codeProperty();
      biflowProps[i] = flow.biflowProperty();
      unitProps[i] = flow.unitProperty();
      commentProps[i] = flow.commentProperty();
    }
    multiSetup(codeProps, codeArea.textProperty(), "", codeArea::setText, true);
    multiSetup(biflowProps, biflowBut.selectedProperty(), false, biflowBut::setSelected);
    multiSetup(unitProps, unitField.textProperty(), "", unitField::setText);
    multiSetup(commentProps, commentArea.textProperty(), "", commentArea::setText, false);
    // The in and out boxes are bound to no flow in multi mode, so they are disabled, and unInstall
    // enables them again.
    flowIn.setDisable(true);
    flowOut.setDisable(true);
    propertyPaneController.installProperty(this);
  }
  
  @Override
  public void unInstall()
  {
    if (multiMode)
    {
      if (models == null) return;
      super.unInstall();
      for (int i = 0; i < modelCount; i++)
      {
        // Each release here must match the kind of binding made by the multiSetup calls.
        codeProps[i].unbindBidirectional(codeArea.textProperty());
        biflowProps[i].unbind();
        unitProps[i].unbind();
        commentProps[i].unbind();
      }
      flowIn.setDisable(false);
      flowOut.setDisable(false);
    }
    else
    {
      if (model == null) return;
      super.unInstall();
      model.nameProperty().unbind();
      model.biflowProperty().unbind();
      model.codeProperty().unbindBidirectional(codeArea.textProperty());
      model.inFlowProperty().unbindBidirectional(flowIn.valueProperty());
      model.outFlowProperty().unbindBidirectional(flowOut.valueProperty());
      model.unitProperty().unbind();
      model.commentProperty().unbind();
    }
    // Runs after unbinding, so the emptied controls do not write blank values into the flows.
    clear();
    propertyPaneController.unInstallProperty();
  }
  
  private void addConnection(ActionEvent event)
  {
    // Source is flowIn or flowOut, the only boxes that use this handler.
    ChoiceBox<NMState> source = (ChoiceBox) event.getSource();
    NMState selected = source.getValue();
    
    ChoiceBox<NMState> target = source.equals(flowIn) ? flowOut : flowIn;
    // The other side's value is saved now because its item list is rebuilt below, and it is
    // restored at the end.
    NMState other = target.getValue();
    
    if (source.equals(flowIn))
    {
      flowOut.getItems().clear();
      flowOut.getItems().add(null);
      flowOut.getItems().addAll(stockListOut);
    }
    else
    {
      flowIn.getItems().clear();
      flowIn.getItems().add(null);
      flowIn.getItems().addAll(stockListIn);
    }
    
    // a state chosen on one side cannot be picked on the other
    if (selected != null)
    {
      // Example: picking state A in flowIn refills flowOut with null plus every state, removes A,
      // and then puts flowOut back on its earlier value, say B.
      if (source.equals(flowIn)) flowOut.getItems().remove(selected);
      else flowIn.getItems().remove(selected);
    }
    
    source.setValue(selected);
    target.setValue(other);
  }
  
  @FXML
  private void nameSelectAll()
  {
    nameField.selectAll();
    nameField.requestFocus();
  }
  
  public void clear()
  {
    biflowBut.setSelected(true);
    uniflowBut.setSelected(true);
    nameField.setText("");
    unitField.setText("");
    commentArea.setText("");
    codeArea.setText("");
    flowIn.getItems().clear();
    flowOut.getItems().clear();
    selectBox.getItems().clear();
    // With model null, a second unInstall in single mode returns at once.
    model = null;
  }
  
  @FXML
  private void handleUndoRedo(Event event)
  {
    // Only the button with id "undoBut" undoes; any other button wired here redoes.
    if (((Button) event.getSource()).getId().equals("undoBut")) codeArea.undo();
    else codeArea.redo();
  }
  
  @Override
  public void replaceText(String text)
  {
    // The text goes in at the editor's cursor, replacing any selected text.
    codeArea.replaceSelection(text);
  }
  
  @Override
  @FXML
  protected void unFocus(MouseEvent event)
  {
    super.unFocus(event);
  }
  
  @Override
  public boolean safeToQuit()
  {
    // Quitting is allowed only when checkSyntax on the editor's code passes.
    return checkSyntax(codeArea);
  }
  
  @Override
  public Pane getPane()
  {
    return flowPropertyPane;
  }
  
  @Override
  public TextField getNameField()
  {
    return nameField;
  }
}
