/*
 * Owns the side panel that shows property editors for the selected item. The constructor loads one
 * instance of each built-in editor from its FXML file and then lets the plugin manager add more.
 * installProperty puts one editor's pane into the host AnchorPane, and unInstallProperty takes it
 * out again and puts an empty placeholder pane in its place. While an editor is shown, the
 * accelDisable listener sits on each of its nodes, so their focus changes reach
 * mainApp.setMenuAccelerators. The current field records which editor is shown, and both methods
 * keep it up to date.
 */
package nova.view;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import nova.MainApp;
import nova.model.components.NMAgentMaker;
import nova.model.components.NMCellMaker;
import nova.model.components.NMNodeMaker;
import nova.model.components.NMSimMaker;
import nova.view.properties.AgentMakerPropertyController;
import nova.view.properties.AgentVectorPropertyController;
import nova.view.properties.BarChartPropertyController;
import nova.view.properties.CellMakerPropertyController;
import nova.view.properties.CellMatrix3DPropertyController;
import nova.view.properties.CellMatrixPropertyController;
import nova.view.properties.ChipPropertyController;
import nova.view.properties.CodeChipPropertyController;
import nova.view.properties.CodeModelPropertyController;
import nova.view.properties.CommandPropertyController;
import nova.view.properties.CommentPropertyController;
import nova.view.properties.DiscreteStatePropertyController1;
import nova.view.properties.EventPropertyController;
import nova.view.properties.FlowPropertyController;
import nova.view.properties.GraphPropertyController;
import nova.view.properties.HistogramPropertyController;
import nova.view.properties.NetWorldPropertyController;
import nova.view.properties.NodeMakerPropertyController;
import nova.view.properties.NodeNetworkPropertyController;
import nova.view.properties.PropertyController;
import nova.view.properties.PropertyManager;
import nova.view.properties.ScatterChartPropertyController;
import nova.view.properties.SimMakerPropertyController;
import nova.view.properties.SimWorldPropertyController;
import nova.view.properties.SliderPropertyController;
import nova.view.properties.SpinnerPropertyController;
import nova.view.properties.StatePropertyController;
import nova.view.properties.TablePropertyController;
import nova.view.properties.TermPropertyController;
import nova.view.properties.TogglePropertyController;

public class PropertyPaneController {
  private MainApp mainApp;
  private AnchorPane propertyPane;
  private CanvasController canvas;
  /**
   * This one empty pane fills the host whenever no editor is shown; it is reused rather than
   * recreated.
   */
  private Pane bogusPropPane = new Pane();

  private TermPropertyController termPropertyController;
  private ChipPropertyController chipPropertyController;
  private FlowPropertyController flowPropertyController;
  private StatePropertyController statePropertyController;
  private CommandPropertyController commandPropertyController;
  private EventPropertyController eventPropertyController;
  private DiscreteStatePropertyController1 discretePropertyController;
  private TablePropertyController tablePropertyController;
  private GraphPropertyController graphPropertyController;
  private SliderPropertyController sliderPropertyController;
  private SpinnerPropertyController spinnerPropertyController;
  private TogglePropertyController togglePropertyController;
  private ScatterChartPropertyController scatterPropertyController;
  private BarChartPropertyController barPropertyController;
  private HistogramPropertyController histogramPropertyController;
  private CellMatrixPropertyController cellMatrixPropertyController;
  private CellMatrix3DPropertyController cellMatrix3DPropertyController;
  private NodeNetworkPropertyController nodeNetworkPropertyController;
  private NetWorldPropertyController netWorldPropertyController;
  private AgentVectorPropertyController agentVectorPropertyController;
  private SimWorldPropertyController simWorldPropertyController;
  private CodeModelPropertyController codeModelPropertyController;
  private CodeChipPropertyController codeChipPropertyController;
  private CommentPropertyController commentPropertyController;
  private AgentMakerPropertyController agentMakerPropertyController;
  private CellMakerPropertyController cellMakerPropertyController;
  private NodeMakerPropertyController nodeMakerPropertyController;
  private SimMakerPropertyController simMakerPropertyController;

  /**
   * Null while the placeholder is shown; unInstallProperty relies on it to know which pane to
   * strip listeners from and which manager to unInstall.
   */
  private PropertyManager current = null;

  // Passes the new focus state of a property pane control to the menu accelerators
  ChangeListener<Boolean> accelDisable = (obs, wasFocused, isNowFocused) -> {
    mainApp.setMenuAccelerators(isNowFocused);
  };

  /**
   * propertyPane must be assigned before unInstallProperty runs; with current still null, that
   * call only clears the host and adds the placeholder.
   */
  public PropertyPaneController(MainApp mainApp, AnchorPane propertyPane) {
    this.mainApp = mainApp;
    this.propertyPane = propertyPane;

    unInstallProperty();

    termPropertyController = 
      getPropertyController("TermProperty", TermPropertyController.class);
    chipPropertyController = 
      getPropertyController("ChipProperty", ChipPropertyController.class);
    commandPropertyController = 
      getPropertyController("CommandProperty", CommandPropertyController.class);
    flowPropertyController = 
      getPropertyController("FlowProperty", FlowPropertyController.class);
    statePropertyController =
      getPropertyController("StateProperty", StatePropertyController.class);
    cellMatrixPropertyController = 
      getPropertyController("CellMatrixProperty", CellMatrixPropertyController.class);
    cellMatrix3DPropertyController = 
      getPropertyController("CellMatrix3DProperty", CellMatrix3DPropertyController.class);
    nodeNetworkPropertyController =
      getPropertyController("NodeNetworkProperty", NodeNetworkPropertyController.class);
    netWorldPropertyController =
      getPropertyController("NetWorldProperty", NetWorldPropertyController.class);
    agentVectorPropertyController =
      getPropertyController("AgentVectorProperty", AgentVectorPropertyController.class);
    simWorldPropertyController =
      getPropertyController("SimWorldProperty", SimWorldPropertyController.class);
    tablePropertyController =
      getPropertyController("TableProperty", TablePropertyController.class);
    graphPropertyController =
      getPropertyController("GraphProperty", GraphPropertyController.class);
    sliderPropertyController =
      getPropertyController("SliderProperty", SliderPropertyController.class);
    spinnerPropertyController =
      getPropertyController("SpinnerProperty", SpinnerPropertyController.class);
    togglePropertyController =
      getPropertyController("ToggleProperty", TogglePropertyController.class);
    scatterPropertyController =
      getPropertyController("ScatterChartProperty", ScatterChartPropertyController.class);
    barPropertyController =
      getPropertyController("BarChartProperty", BarChartPropertyController.class);
    histogramPropertyController =
      getPropertyController("HistogramProperty", HistogramPropertyController.class);
    eventPropertyController = 
      getPropertyController("EventProperty", EventPropertyController.class);
    discretePropertyController = 
      getPropertyController("DiscreteStateProperty1", DiscreteStatePropertyController1.class);
    codeModelPropertyController =
      getPropertyController("CodeModelProperty", CodeModelPropertyController.class);
    codeChipPropertyController =
      getPropertyController("CodeChipProperty", CodeChipPropertyController.class);
    commentPropertyController =
      getPropertyController("CommentProperty", CommentPropertyController.class);
    agentMakerPropertyController =
      getPropertyController("AgentMakerProperty", AgentMakerPropertyController.class);
    cellMakerPropertyController =
      getPropertyController("CellMakerProperty", CellMakerPropertyController.class);
    cellMakerPropertyController =
      getPropertyController("CellMakerProperty", CellMakerPropertyController.class);
    nodeMakerPropertyController =
      getPropertyController("NodeMakerProperty", NodeMakerPropertyController.class);
    simMakerPropertyController =
      getPropertyController("SimMakerProperty", SimMakerPropertyController.class);

    // Runs after the built-in editors are loaded, so the plugin manager receives a fully built
    // controller.
    mainApp.getPluginManager().initPropertyControllers(this);
  }

  /**
   * Sets the link both ways, so the canvas can reach this controller too.
   */
  public void setCanvas(CanvasController canvas) {
    this.canvas = canvas;
    canvas.setPropertyPaneController(this);
  }

  /**
   * Loads "view/properties/<propName>.fxml" relative to MainApp, for example "TermProperty" gives
   * view/properties/TermProperty.fxml, and takes the controller the FXML declares. On an
   * IOException the trace is printed and null is returned, so that editor's field and getter stay
   * null.
   */
  private <T extends PropertyManager>
  T getPropertyController(String propName, Class<T> theClass) {
    T propertyController = null;

    try {
      FXMLLoader loader = new FXMLLoader();
      loader.setLocation(MainApp.class.getResource(String.format("view/properties/%s.fxml", propName)));
      loader.load();

      propertyController = loader.getController();
      // init hands each editor this controller and mainApp before any editor is installed.
      propertyController.init(this, mainApp);

    } catch (IOException e) {
      e.printStackTrace();
    }

    return propertyController;
  }

  public TermPropertyController getTermPropertyController() {
    return termPropertyController;
  }

  public ChipPropertyController getChipPropertyController() {
    return chipPropertyController;
  }

  public StatePropertyController getStatePropertyController() {
    return statePropertyController;
  }

  public FlowPropertyController getFlowPropertyController() {
    return flowPropertyController;
  }

  public CommandPropertyController getCommandPropertyController() {
    return commandPropertyController;
  }

  public EventPropertyController getEventPropertyController() {
    return eventPropertyController;
  }

  public DiscreteStatePropertyController1 getDiscreteStatePropertyController() {
    return discretePropertyController;
  }

  public CellMatrixPropertyController getCellMatrixPropertyController() {
    return cellMatrixPropertyController;
  }

  public CellMatrix3DPropertyController getCellMatrix3DPropertyController() {
  	return cellMatrix3DPropertyController;
  }

  public NodeNetworkPropertyController getNodeNetworkPropertyController() {
    return nodeNetworkPropertyController;
  }

  public NetWorldPropertyController getNetWorldPropertyController() {
    return netWorldPropertyController;
  }

  public AgentVectorPropertyController getAgentVectorPropertyController() {
    return agentVectorPropertyController;
  }

  public SimWorldPropertyController getSimWorldPropertyController() {
    return simWorldPropertyController;
  }

  public TablePropertyController getTablePropertyController() {
    return tablePropertyController;
  }

  public GraphPropertyController getGraphPropertyController() {
    return graphPropertyController;
  }

  public SliderPropertyController getSliderPropertyController() {
    return sliderPropertyController;
  }

  public SpinnerPropertyController getSpinnerPropertyController() {
    return spinnerPropertyController;
  }

  public TogglePropertyController getTogglePropertyController() {
    return togglePropertyController;
  }
  public ScatterChartPropertyController getScatterPropertyController() {
    return scatterPropertyController;
  }

  public BarChartPropertyController getBarChartPropertyController() {
    return barPropertyController;
  }

  public HistogramPropertyController getHistogramPropertyController() {
    return histogramPropertyController;
  }

  public CodeModelPropertyController getCodeModelPropertyController() {
    return codeModelPropertyController;
  }

  public CodeChipPropertyController getCodeChipPropertyController() {
    return codeChipPropertyController;
  }

  public CommentPropertyController getCommentPropertyController() {
    return commentPropertyController;
  }

  public PropertyController<NMAgentMaker> getAgentMakerPropertyController() {
    return agentMakerPropertyController;
  }

  public PropertyController<NMCellMaker> getCellMakerPropertyController() {
    return cellMakerPropertyController;
  }

  public PropertyController<NMNodeMaker> getNodeMakerPropertyController() {
    return nodeMakerPropertyController;
  }

  public PropertyController<NMSimMaker> getSimMakerPropertyController() {
    return simMakerPropertyController;
  }

  //
  // Funcs
  //
  
  public void installProperty(PropertyManager propPane) {
    // current is replaced and the host cleared, but the previous editor gets no unInstall call and
    // keeps its focus listeners; callers that need that cleanup must call unInstallProperty first.
    current = propPane;
    propertyPane.getChildren().clear();
    Pane pane = propPane.getPane();

    // The right and bottom anchors of -1 make the pane reach one pixel past the host's right and
    // bottom edges; the placeholder uses the same anchors.
    AnchorPane.setLeftAnchor  (pane, 0.0);
    AnchorPane.setTopAnchor   (pane, 0.0);
    AnchorPane.setRightAnchor (pane, -1.0);
    AnchorPane.setBottomAnchor(pane, -1.0);

    // The listener goes only on nodes present at this moment; nodes added to the pane later get
    // none.
    innoculate(pane);
    propertyPane.getChildren().add(pane);
  }

  public void unInstallProperty() {
    if (current != null) {
      // current is cleared before back.unInstall() runs, so getCurrent already returns null during
      // that call.
      PropertyManager back = current;
      // Removal works because accelDisable is one stored lambda instance; a new lambda here would
      // not match the listeners that were added.
      uninnoculate(back.getPane());
      current = null;
      back.unInstall();
    }

    // Runs whether or not an editor was shown, so the host always ends up holding only the
    // placeholder.
    propertyPane.getChildren().clear();

    AnchorPane.setLeftAnchor  (bogusPropPane, 0.0);
    AnchorPane.setTopAnchor   (bogusPropPane, 0.0);
    AnchorPane.setRightAnchor (bogusPropPane, -1.0);
    AnchorPane.setBottomAnchor(bogusPropPane, -1.0);

    propertyPane.getChildren().add(bogusPropPane);
  }

  // Adds the focus listener to every node below the given parent
  private void innoculate(Parent pane) {
    // The walk starts at the children, so the given pane itself gets no listener; recursion depth
    // follows the depth of the node tree.
    for (Node node: pane.getChildrenUnmodifiable()) {
      node.focusedProperty().addListener(accelDisable);

      if (node instanceof Parent) {
        innoculate((Parent) node);
      }
    }
  }

  /**
   * Walks the tree in the same way as innoculate and removes the shared listener from each node it
   * reaches.
   */
  private void uninnoculate(Parent pane) {
    for (Node node: pane.getChildrenUnmodifiable()) {
      node.focusedProperty().removeListener(accelDisable);

      if (node instanceof Parent) {
        uninnoculate((Parent) node);
      }
    }
  }

  /**
   * Returns null while no editor is installed.
   */
  public PropertyManager getCurrent() {
    return current;
  }

  /**
   * Changes only the field; the host's children and the focus listeners stay as they are.
   */
  public void setCurrent(PropertyManager current) {
    this.current = current;
  }
}
