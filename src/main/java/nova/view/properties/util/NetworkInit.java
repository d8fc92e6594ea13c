/*
 * Drives a modal JavaFX dialog for placing nodes on a square grid laid over a map image, linking
 * them, and keeping an editable distance matrix in step. The constructor loads the FXML layout
 * with this object as controller and binds the map model's properties one way to the controls, so
 * edits flow into the model until show() closes the dialog and unbinds them. Primary clicks on a
 * cell add or remove a node; a press with another button, a drag and a release toggle a link
 * between two nodes, updating the node list, the drawn lines and the matrix. Each matrix entry is
 * the scaled grid distance between two cells passed through a user-entered script function of d.
 * Nodes, links and matrix rows are saved to the model as comma-separated strings and rebuilt from
 * them whenever the grid is drawn.
 */
package nova.view.properties.util;

import MIRITO.Engine;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;
import javafx.util.converter.NumberStringConverter;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import nova.model.components.NMNodeNetwork;
import nova.model.components.NodeContainer;
import nova.util.NumberField;

public class NetworkInit {

  /**
   * Pixel width and height of the grid, of the background image and of the drawing canvas.
   */
  static public final int SIZE = 600;
  /**
   * Cell fills indexed by the 0/1 result of isANode: 0 is an empty cell and 1 is a node.
   */
  static public final Color[] Colors = {Color.TRANSPARENT, Color.RED};
  
  @FXML private StackPane main;
  @FXML private GridPane grid;
  @FXML private ImageView image;
  @FXML private ComboBox<Integer> densityBox;
  @FXML private CheckBox connectedBox;

  @FXML private TextField imageField;
  @FXML private Button imageBut;
  
  @FXML private Slider scaleSlider;
  @FXML private NumberField scaleField;

  @FXML private TextField connectFunField;
  
  @FXML private Canvas connectCanvas;
  @FXML private Pane arrowPane;
  @FXML private TextField csvField;
  @FXML private ToggleGroup connectToggle;
  
  // sync'ed with the map model's
  private NodeContainer model;
  /**
   * The model's map settings, whose properties are bound to the dialog controls between
   * construction and unInstall.
   */
  private NMNodeNetwork.NNMap map;
  
  // view elements
  private HashMap<String, Node> idToNode = new HashMap<String, Node>();
  /**
   * Cell panes keyed by their "Ci:j" id, refilled on every grid rebuild.
   */
  private HashMap<String, StackPane> idToPane = new HashMap<String, StackPane>();
  /**
   * Drawn link lines keyed by the ordered id pair they were created with, so lookups try both
   * orders.
   */
  private HashMap<Pair<String, String>, Line> idToLine = new HashMap<>();
  private BorderPane page;
  private String initString;
  private String lastURL;
  private Stage dialogStage;
  /**
   * Set while the code itself changes controls, so that listeners which would clear or recompute
   * state ignore those changes.
   */
  private boolean noevent = false; //events-off flag
  /**
   * Text of the last expression that compiled, put back into the field when a new one fails.
   */
  private String oldDFunc; // for safety
  
  private IntegerProperty density = new SimpleIntegerProperty();
  /**
   * Pixel size of one cell, kept equal to SIZE / density by a binding.
   */
  private DoubleProperty unit = new SimpleDoubleProperty();
  /**
   * Nodes in creation order; a node's position here is its ordinal, its label and its row and
   * column index in dmatrix.
   */
  private ObservableList<Node> nodeList = FXCollections.observableArrayList();
  /**
   * One row per node: element 0 is a row label and elements 1..n are distances to each node by
   * ordinal, so every access adds 1 to the column.
   */
  private ObservableList<ObservableList<Double>> dmatrix
    = FXCollections.observableArrayList();
  private GraphicsContext g;
  /**
   * Cell pane where a link drag started; null when no link drag is in progress.
   */
  private StackPane source;
  /**
   * Compiled distance function f(d), used by matrixEntry.
   */
  private ScriptObjectMirror dfunc;
  
  /**
   * FXMLLoader.load calls initialize() on this controller before returning, so the control
   * listeners and bindings exist before the model values are copied in below; if loading fails,
   * the constructor returns with page left null.
   */
  public NetworkInit(NodeContainer model) {
    this.model = model;
    this.map = model.getMap();
    page = null;
    try {
      FXMLLoader loader = new FXMLLoader();
      loader.setLocation(getClass().getResource("NetworkInit.fxml"));
      loader.setController(this);
      page = (BorderPane) loader.load();
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    //bindings and  force it to getData
     this.noevent = true;
    // Selecting the saved density while noevent is set keeps the density listener from calling
    // handleClear, which would wipe the saved map.
    densityBox.getSelectionModel().select(map.getGridDensity());
    // Each control is seeded from the model first and only then bound, because a one-way bind
    // would overwrite the model with the control's old value.
    map.gridDensityProperty().bind(densityBox.getSelectionModel()
                                   .selectedItemProperty());
    // set up connect image notification
    imageField.setText(map.getImageURL());
    if (imageField.getText()!=null) {
      // Deferred to the FX thread's next pulse so the caret moves to the end of the path after the
      // field has been laid out.
      Platform.runLater(()->{
          imageField.selectPositionCaret(imageField.getText().length());
        });
    }
    map.imageURLProperty().bind(imageField.textProperty());
    
    // connect string
    connectFunField.setText(map.getConnectFun());
    map.connectFunProperty().bind(connectFunField.textProperty());
    // scale slider 
    scaleField.valueProperty().bindBidirectional(scaleSlider.valueProperty());
    scaleField.setValue(map.getScale());
    // fully connected box
    connectedBox.setSelected(map.isFullConnect());
    map.fullConnectProperty().bind(connectedBox.selectedProperty());
    // scale number
    map.scaleProperty().bind(scaleField.valueProperty());
       // Compiles the saved distance expression so matrixEntry has a function before any matrix is
       // built.
       this.createDFunc();
    this.noevent = false;
  }
  
  /**
   * Opens the dialog as a window-modal child of the main window and blocks until it closes; the
   * node list is then written back and the model's bindings are released.
   */
  public void show() {
    dialogStage = new Stage();
    dialogStage.setTitle("Configure Node Network");
    dialogStage.initModality(Modality.WINDOW_MODAL);
    dialogStage.initOwner(model.getMainApp().getPrimaryStage());
    dialogStage.setResizable(false);
    Scene sc = new Scene(page);
    dialogStage.setScene(sc);
    // The grid is built before showAndWait because showAndWait does not return until the dialog
    // closes.
    this.initData();
    dialogStage.showAndWait();
    map.setInitString(this.matToString());
    this.unInstall();
  }
  
  @FXML private void initialize() {
    ObservableList<Integer> dims = FXCollections.observableArrayList();
    dims.addAll(60, 50, 40, 30, 20, 10);
    densityBox.setItems(dims);
    densityBox.getSelectionModel().selectedItemProperty()
    .addListener((observable, oldValue, newValue) -> {
        // A user-chosen density discards all nodes and links, because their cell ids refer to the
        // old grid size.
        if (noevent) return;
        handleClear();
      });
    scaleSlider.valueChangingProperty()
      .addListener((observable, oldValue, newValue) -> {
          // recompute once the slider has been released
          if (!newValue) {
            // Fires only when a slider drag ends (newValue false), so the matrix is recomputed
            // once per drag rather than on every step.
            if (noevent || scaleSlider.valueChangingProperty().get()) return;
            this.recomputeMatrix();
          }
        });
    // Pressing Enter in the function field recompiles f(d) and refreshes every linked distance.
    connectFunField.setOnAction((event) -> {
        if (noevent) return;
        this.createDFunc();
        this.recomputeMatrix();
      });
    density.bind(densityBox.getSelectionModel().selectedItemProperty());
    // For example, a density of 30 gives cells 600 / 30 = 20 pixels wide.
    unit.bind((new SimpleDoubleProperty(SIZE)).divide(density));
    connectedBox.selectedProperty()
      .addListener(
                   (observable, oldValue, newValue) -> {
                     boolean val = (boolean)newValue;
                     // Ticking full connect drops the drawn links; while it is ticked
                     // isConnectedTo treats every pair as linked.
                     if (val) this.disconnectAll();
                 });
    // US locale, no grouping and at most two decimals, so a scale of 1234.567 shows as "1234.57".
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    nf.setGroupingUsed(false);
    if (nf instanceof DecimalFormat) {
      ((DecimalFormat) nf).setMaximumFractionDigits(2);
    }
    scaleField.nf = nf;
 
    g = connectCanvas.getGraphicsContext2D();
  }
  
  /**
   * Reads the saved node list and image path from the model, then redraws the grid and restores
   * links and the matrix.
   */
  private void initData() {
    /*
     * 1. set image
     * 2. build the grid, nodes and connections
     */
    initString = map.getInitString();
    lastURL = map.getImageURL();
    try {
      // The image path is resolved against the working directory; if the file is missing or cannot
      // be read, the previous image stays.
      File f = new File(System.getProperty("user.dir"), lastURL);
      Image img = new javafx.scene.image.Image(f.toURI().toURL()
                                               .toString());
      image.setImage(img);
      image.setFitWidth(SIZE);
      image.setFitHeight(SIZE);
    } catch (Exception e) {
      // fail silently
    }
    this.initGrid(false);
  }
  
  /**
   * Rebuilds the whole grid view from initString at the current density; with clear true, or in
   * full connect mode, links and dmatrix are not rebuilt from the model.
   */
  private void initGrid(boolean clear) {
    grid.getChildren().clear();
    int dim = densityBox.getSelectionModel().getSelectedItem();
    // Recreates the Node objects before the cell loop so isANode can find them in idToNode.
    this.stringToMat();
    arrowPane.getChildren().clear();
    idToPane.clear();
    idToLine.clear();
    /*
     * The grid and the nodeList are handled independently, thus order is not v. imp
     *   1. instantiate all stackpane/rectangles corresponding to grid elts, do color switch,
     *      add nodes and handlers
     *   
     *   2. restore connections, draw lines and build the distance matrix
     */
    // 1
    for (int i=0; i<dim; i++) {
      for (int j=0; j<dim; j++) {
        StackPane sp = new StackPane();
        // Ids are "C" + row + ":" + column, and grid.add takes the column first, so cell (2,5)
        // sits in row 2, column 5.
        sp.setId(NetworkInit.coordsToId(i, j));
        idToPane.put(sp.getId(), sp);
        int flag = this.isANode(i,j);
        Rectangle r = new Rectangle();
        r.setId(NetworkInit.coordsToId(i, j));
        r.setFill(Colors[flag]);
        r.setStroke(Color.GRAY.brighter());
        r.setStrokeWidth(0.5);
        // One pixel smaller than the cell so the gray strokes of neighbouring cells stay visible.
        r.setHeight(this.unit.get()-1);
        r.setWidth(this.unit.get()-1);
        sp.setOnMousePressed((event) -> {
            this.pressed(event, sp);
          });
        sp.setOnMouseDragged((event)->{
            this.dragged(event, sp);
          });
        sp.setOnMouseReleased((event) -> {
            this.released(event, sp);
          });
        sp.getChildren().add(r);
        // Left mouse transparent so presses land on the StackPane, which owns the handlers.
        r.setMouseTransparent(true);
        grid.add(sp, j, i);
        if (flag==1) this.addNode(idToNode.get(sp.getId()), sp);
      }
    }
    if (map.isFullConnect() || clear) return;
    // 2
    this.mapFromConnects(map.getConnects());
    for (Node n : nodeList) {
      for (Node m : n.connects) {
        this.connectLine(n, m);
      }
    }
    // With no saved matrix, toDMatrix computes one from the restored links and the cell geometry.
    this.toDMatrix(map.getMatrix());
  }

  private void stringToMat() {
    // Node ordinals follow their order in initString because each addTo appends to the list.
    this.nodeList.clear();
    if (initString.length()==0) return;
    String[] nodes = initString.split(",");
    for (String s : nodes) {
      Node node = new Node(s);
      node.addTo(nodeList);
      idToNode.put(s, node); 
    }
  }
  
  /**
   * Joins node ids in ordinal order, so nodes C0:0 and C1:2 give "C0:0,C1:2"; an empty list gives
   * "".
   */
  private String matToString() {
    StringBuffer sb = new StringBuffer();
    for (Node n : nodeList) {
      sb.append(n.id).append(",");
    }
    if (sb.length() == 0) return sb.toString();
    return sb.toString().substring(0, sb.length()-1);
  }
  
   // ===============================================================================
   // public static
   // ===============================================================================
  static public String jsonNodeList(String s) {
    // Turns a comma list of ids into a JSON string array, such as "C0:0,C1:1" into
    // ["C0:0","C1:1"]; an empty string gives [].
    if (s.length()==0) return "[]";
    JsonArrayBuilder jab = Json.createArrayBuilder();
    String[] sp = s.split(",");
    for (String id : sp) {
      jab.add(id);
    }
    return jab.build().toString();
  }
     /*
      * 1. we need the ordinal for lookup in the dmatrix, not for display, which uses "id"
      */
   public String connectMatrix(String s) {
     // Builds one JSON object per listed node, keyed by ordinal, mapping each linked node's
     // ordinal to its matrix distance; two linked nodes give {"0":{"1":d},"1":{"0":d}}.
     if (s.length()==0) return "{}";
     String[] ids = s.split(",");
     JsonObjectBuilder job0 = Json.createObjectBuilder();
     for (String id : ids) {
       Node nd = idToNode.get(id);
       JsonObjectBuilder job = Json.createObjectBuilder();
       for (String other : ids) {
         if (id.equals(other)) continue;
         // In full connect mode every other listed node is included.
         if (this.isConnectedTo(id,other)) {
           Node onode = idToNode.get(other);
           Double dfromto = this.getDMatrix(nd.ordinal.get(), onode.ordinal.get());
           job.add(Integer.toString(onode.ordinal.get()), dfromto);
         }
       }
       job0.add(Integer.toString(nd.ordinal.get()), job.build());
     }
     return job0.build().toString();
  }
  
   // ===============================================================================
   // scale function
   // ===============================================================================

    private void recomputeMatrix() {
      // Recomputes only entries for linked pairs, so unlinked entries keep their zero or
      // user-edited values; j stops one short of the row size because element 0 is the label.
      for (int i=0; i<dmatrix.size(); i++) {
        for (int j=0; j<dmatrix.get(i).size()-1; j++) {
          // i, j indicate position in the dmatrix, but not necessarily in node container
          Node from = nodeList.get(i);
          Node to = nodeList.get(j);
          if (i != j && this.isConnectedTo(from.id, to.id)) {
            this.setDMatrix(i, j, this.matrixEntry(NetworkInit.idToCoords(from.id),
                                                   NetworkInit.idToCoords(to.id)));
          }
        }
      }
    }

   // ===============================================================================
   // Canvas
   // ===============================================================================
  
  private void pressed(MouseEvent e, StackPane sp) {
    // Primary presses toggle a node in the cell; other buttons start a link drag from an existing
    // node.
    String id = sp.getId();
    Integer[] co = NetworkInit.idToCoords(id);
    if (e.isPrimaryButtonDown()) {
      // Maps the cell state to its opposite, 1 to 0 and 0 to 1, which also indexes Colors for the
      // new fill.
      int toggle = ((this.isANode(co[0], co[1])) + 1) % 2 ;
      if (toggle == 0) { // delete, so also delete from list
        // The ordinal is read before deleteNode, because removing the node from nodeList detaches
        // the binding that defines its ordinal.
        int idx = idToNode.get(sp.getId()).ordinal.get();
        this.deleteNode(sp);
        this.deleteFromMatrix(idx);
      } else {
        Node n = new Node(sp.getId());
        n.addTo(nodeList);
        idToNode.put(n.id, n);
        // The new node was appended, so its ordinal is the last index and the matrix grows by one
        // row and one column there.
        this.addToMatrix(n.ordinal.get());
        this.addNode(n, sp);
      }
      Rectangle r = (Rectangle) sp.getChildren().get(0);
      r.setFill(Colors[toggle]);
      e.consume();
    } else { // start drawing arrow
      // No link drag in full connect mode or from an empty cell, so source stays null and dragged
      // and released do nothing.
      if (map.isFullConnect()) return;
      if (this.isANode(co[0], co[1])==0) return;
      source = sp;
    }
  }
  
  /**
   * Clears the node's links and matrix entries while its ordinal is still valid, then takes it out
   * of nodeList, which renumbers the later nodes; child 1 is the ordinal label added by addNode.
   */
  private void deleteNode(StackPane sp) {
    Node n = idToNode.remove(sp.getId());
    if (n==null) return;
    this.disconnectAll(n);
    n.removeFromList();
    if (sp.getChildren().size() > 1) sp.getChildren().remove(1);
  }

  /**
   * Adds a white label to the cell pane, bound to the node's ordinal, so it renumbers itself when
   * earlier nodes are removed.
   */
  private void addNode(Node n, StackPane sp) {
    n.token = sp;
    Text t = new Text();
    t.setMouseTransparent(true);
    Bindings.bindBidirectional(t.textProperty(), n.ordinal,
                                new NumberStringConverter());
    t.setStyle("-fx-fill: white; -fx-font-size: 9; -fx-font-weight: bolder;");
    sp.getChildren().add(t);
  }
  
  /**
   * Returns 1 or 0 instead of a boolean so callers can index Colors and toggle with modulo
   * arithmetic.
   */
  private int isANode(int i, int j) {
    if (idToNode.keySet().contains(NetworkInit.coordsToId(i, j))) {
      return 1;
    } else {
      return 0;
    }
  }
  
  /**
   * Wraps the field text as the body of a one-argument script function, so entering Math.exp(-d)
   * yields function (d) {return Math.exp(-d);}.
   */
  private void createDFunc() {
    /*
     * 1. wrap the expression as a function of `d`
     * 2. handle errors by keeping the previous function
     */
    ScriptObjectMirror previousDFunc = dfunc;
    String js = this.connectFunField.getText();
    String jss = String.format("function (d) {return %s;}", js);
    try {
      dfunc = (ScriptObjectMirror) Engine.eval(jss);
      previousDFunc = dfunc;
      oldDFunc = js;
    } catch (Exception e) {
      // dialog
      Alert a = new Alert(Alert.AlertType.ERROR);
      a.setTitle("Error");
      a.setHeaderText("Function Error");
      a.setContentText("Your distance function f(d) contains an error\n"
                       + "Keeping original function.");
      // noevent is raised while the old text is restored, so the restore is not handled as a new
      // entry.
      this.noevent = true;
      dfunc = previousDFunc;
      this.connectFunField.setText(oldDFunc);
      this.noevent = false;
      e.printStackTrace();
      // The alert's window is set always on top so it is not hidden behind the modal dialogs.
      Stage s = (Stage) a.getDialogPane().getScene().getWindow();
      s.setAlwaysOnTop(true);
      a.showAndWait();
    }
  }

  /**
   * Takes two [row, column] cells, multiplies their Euclidean distance by the scale and passes the
   * result through f(d); cells (0,0) and (3,4) at scale 2 give d = 10, and with Math.exp(-d) the
   * entry is about 4.54e-5.
   */
  private double matrixEntry(Integer[] i, Integer[] j) {
    // scaled euclidean distance between the grid cells, passed through f(d)
    Double res = scaleField.getValue().doubleValue() *
      Math.sqrt(  Math.pow((i[0]-j[0]), 2)
                  + Math.pow((i[1]-j[1]), 2));
        res = (Double) dfunc.call(null, res);
        return res;
  }
  
  // ==============================================================================================  
  // the real meat: drawing arrows & connecting the matrix
  // ==============================================================================================

  private void dragged(MouseEvent e, StackPane sp) {
    // Redraws a dashed line from the centre of the source cell to the pointer; the pointer's y is
    // shifted by the same 60 pixels that released subtracts.
    if (source == null) return;
    g.clearRect(0, 0, SIZE, SIZE);
    g.setLineDashes(5);
    g.strokeLine(source.getLayoutX() + source.getWidth()/2,
                 source.getLayoutY() + source.getHeight()/2,
                 e.getSceneX(), e.getSceneY()-60);
  }
  
  private void released(MouseEvent e, StackPane sp) {
    // Dashes are switched off and the canvas is cleared on every release, whether or not a link
    // drag was in progress.
    g.setLineDashes(0);
    g.clearRect(0,0,SIZE,SIZE);
    if (source == null) return; // got here without first click
    // source is cleared before any early return, so the next release without a fresh press is
    // ignored.
    StackPane src = source;
    source = null;
    // Converts the pointer position to a cell; at density 20 (30-pixel cells) a release at scene
    // (95, 160) gives column 3 and row floor(100 / 30) = 3, that is "C3:3".
    int xcoord = (int) Math.floor(e.getSceneX() / unit.get());
    int ycoord = (int) Math.floor((e.getSceneY() - 60) / unit.get());
    if (this.isANode(ycoord, xcoord) == 0) return;
    String sn = NetworkInit.coordsToId(ycoord, xcoord);
    String so = src.getId();
    Node n = idToNode.get(so);
    Node m = idToNode.get(sn);
    if (n==null || m==null) return;
    // is m in n's connection list? Yes - delete, no - add
    if (n.connects.contains(m)) {
      removeConnection(n,m);
      this.recordConnections();
      return;
    } else {
      connectLine(n,m);
      // Not in batch mode, so both symmetric matrix entries are filled with the computed distance.
      this.addConnection(so, sn, false);
      this.recordConnections();
      source = null; // a flag for duplicate initialization
    }
  }
  
  private boolean isConnectedTo(Node n, Node m) {
    return n.connects.contains(m);
  }
  
  /**
   * In full connect mode every pair counts as linked, even unknown ids; otherwise unknown ids are
   * not linked.
   */
  private boolean isConnectedTo(String a, String b) {
    if (map.isFullConnect()) return true;
    Node n = idToNode.get(a);
    Node m = idToNode.get(b);
    if (n==null || m==null) return false;
    return isConnectedTo(n, m);
  }

  /**
   * Removes every link of every node whose cell still holds a node, writing the emptied link list
   * to the model after each node.
   */
  private void disconnectAll() {
    for (Node n : nodeList) {
      Integer[] coords = this.idToCoords(n.id);
      if (this.isANode(coords[0], coords[1])==1) this.disconnectAll(n);
    }
  }

  private void disconnectAll(Node n) {
    ArrayList<Node> list = n.connects;
    // Iterates over a copy because removeConnection removes entries from the list being walked.
    ArrayList<Node> copy = new ArrayList<>();
    if (list != null) copy.addAll(list);
    for (Node m : copy) {
        removeConnection(n, m);
      }
      this.recordConnections();
  }

  /**
   * Undoes a link on both sides: both adjacency lists, both symmetric matrix entries set to 0.0,
   * and the drawn line.
   */
  private void removeConnection(Node n, Node m) {
    n.connects.remove(m); m.connects.remove(n);
    setDMatrix(n.ordinal.get(), m.ordinal.get(), 0.0);
    setDMatrix(m.ordinal.get(), n.ordinal.get(), 0.0);
    this.disconnectLine(n.id, m.id);
  }

  /**
   * A line is stored under the id order it was drawn with, so the reversed pair is tried when the
   * first lookup misses.
   */
  private void disconnectLine(String sn, String so) {
    Line l = idToLine.remove(new Pair<String, String>(sn, so));
    if (l != null) {
      arrowPane.getChildren().remove(l);
      return;
    }
    l = idToLine.remove(new Pair<String, String>(so, sn));
    if (l != null) {
      arrowPane.getChildren().remove(l);  
    }
  }
  
  /**
   * Links two nodes by id in both directions, ignoring self links and unknown ids; batch calls
   * skip the distance computation because the matrix is not loaded yet.
   */
  private void addConnection(String sn, String so, boolean batch) {
    if (sn.equals(so)) return;
    Node n = idToNode.get(sn);
    Node m = idToNode.get(so);
    if (n== null || m == null) return;
    n.connects.add(m); m.connects.add(n);
    if (batch) return;
    Double val = this.matrixEntry(NetworkInit.idToCoords(n.id), NetworkInit.idToCoords(m.id));
    setDMatrix(n.ordinal.intValue(), m.ordinal.intValue(), val);
    setDMatrix(m.ordinal.intValue(), n.ordinal.intValue(), val);
  }

  private void connectLine(Node n, Node m) {
    // At most one line per unordered pair, so restoring links that appear in both nodes' lists
    // draws each line once.
    if (idToLine.get(new Pair<String, String>(n.id, m.id)) != null
        || idToLine.get(new Pair<String, String>(m.id, n.id)) != null) return;
    StackPane sn = n.token;
    StackPane so = m.token;
    Line l = new Line();
    // offset to the centre of a grid cell
    double amt = SIZE/((double) 2 * density.doubleValue());
    // The ends are bound to the panes' layout positions, so the line follows the cells when the
    // grid is laid out again.
    l.startXProperty().bind(sn.layoutXProperty().add(amt));
    l.endXProperty().bind(so.layoutXProperty().add(amt));
    l.startYProperty().bind(sn.layoutYProperty().add(amt));
    l.endYProperty().bind(so.layoutYProperty().add(amt));
    idToLine.put(new Pair<String, String>(n.id, m.id), l);
    arrowPane.getChildren().add(l);
  }

  /**
   * Releases the model's bindings so later control changes no longer reach it.
   */
  private void unInstall() {
    map.unbind();
  }
  
  
 // ===============================================================================
 //  Handlers
 // ===============================================================================
  
  @FXML private void handleLoadImage() {
    // Chooses an image starting in the working directory and stores only its file name, which
    // initData resolves against that same directory.
    FileChooser fc = new FileChooser();
    fc.setTitle("Map Image");
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "Image Files (*.png, *.jpg, *.bmp, *.gif)",
                    "*.png", "*.jpg", "*.bmp", "*.gif"));
    File target = null;
    try {
      String name = imageField.getText();
      fc.setInitialDirectory( new File(System.getProperty("user.dir")) );
      if (name != null && !name.isEmpty()) fc.setInitialFileName(imageField.getText());
      target = fc.showOpenDialog(dialogStage);
    } catch (Exception e) {}
    if (target != null) {
      imageField.setText(target.getName());
      // Node list and matrix are saved to the model first because initData rebuilds the grid from
      // the model's saved state.
      map.setInitString(this.matToString());
      map.setMatrix(this.toSMatrix());
      this.initData();
    }
    if (!imageField.textProperty().isEmpty().get())
      imageField.selectPositionCaret(imageField.getText().length());
  }
  
  /**
   * Resets the model and the dialog to an empty grid with the default function Math.exp(-d) and
   * scale 1; initGrid(true) skips restoring links and the matrix.
   */
  @FXML private void handleClear() {
    map.clear();
    initString = "";
    connectFunField.setText("Math.exp(-d)");
    this.createDFunc();
    scaleField.setValue(1.0);
    idToNode.clear();
    idToPane.clear();
    idToLine.clear();
    this.clearDMatrix();
    this.initGrid(true);
  }

   // ===============================================================================
   // Map converters: Map <-> String
   // ===============================================================================
  
    private String connectsFromMap() {
      // Writes each link once as "a$b", keeping only the side with the lower list index; nodes
      // C0:0 and C1:1 linked give "C0:0$C1:1", and no links give "".
      StringBuffer sb = new StringBuffer();
      for (Node n : nodeList) {
        ArrayList<Node> nc = n.connects;
        for (Node m : nc) {
          if (nodeList.indexOf(n) < nodeList.indexOf(m)) { // to avoid duplicates
            sb.append(String.format("%s$%s,", n.id, m.id));
          }
        }
      }
      if (sb.length() == 0) return sb.toString();
      return sb.toString().substring(0, sb.length()-1);
    }
  
  /**
   * Restores adjacency from "a$b,..." text in batch mode, leaving the matrix untouched; an empty
   * string splits into one entry without "$", which is skipped.
   */
  public void mapFromConnects(String cnt) {
    if (cnt == null) return;
    String[] pairs = cnt.split(",");
    for (String pair : pairs) {
      String[] ab = pair.split("\\$");
      if (ab.length < 2) continue;
      this.addConnection(ab[0],ab[1], true); }
  }
  
  // ===============================================================================
 //  Format converters
 // ===============================================================================
  
  static public String coordsToId(int i, int j) {
    // Row first, column second: coordsToId(2, 5) gives "C2:5".
    return String.format("C%d:%d", i, j);
  }
  
  static public Integer[] idToCoords(String s) {
    // Drops the leading character and splits on the colon, so "C2:5" gives {2, 5}.
    String[] sp = s.substring(1).split(":");
    Integer x = Integer.parseInt(sp[0]);
    Integer y = Integer.parseInt(sp[1]);
    return new Integer[] {x, y};
  }

  /**
   * Pushes the current link list to the model, so it is saved after every link or node change.
   */
  private void recordConnections() {
    map.setConnects(connectsFromMap());
  }
  
  // ===============================================================================
 //  Popup handler
 // ===============================================================================
  @FXML private void handleShowMatrix() {
    // Opens a matrix editor that works on the live dmatrix rows, so edits apply directly to the
    // distances used here.
    FXMLLoader loader;
    BorderPane node = null;
    MatrixInit controller;
    try {
      loader = new FXMLLoader();
      loader.setLocation(getClass().getResource("MatrixInit.fxml"));
      node = (BorderPane) loader.load();
      controller = (MatrixInit) loader.getController();
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }
    
    controller.initData(this.dmatrix, map.csvFileProperty());
    StackPane localPage = new StackPane();
    localPage.getChildren().add(node);
    Stage localStage = new Stage();
    localStage.initModality(Modality.APPLICATION_MODAL);
    Scene sc = new Scene(localPage, 400, 250);
    localStage.setScene(sc);
    // The close handler only runs when the window is closed through its window controls; it then
    // stores the edited matrix in the model as strings.
    localStage.setOnCloseRequest((event) -> {
        controller.unInstall();
        map.setMatrix(this.toSMatrix());
      });
    localStage.showAndWait();
  }
  

 // ===============================================================================
 //  Matrices conversions
 // ===============================================================================

  private void addToMatrix(int idx) {
    // Called after the node is appended, so n already counts it; in full connect mode the new row
    // and column hold 1.0 except 0.0 on the diagonal, otherwise all zeros.
    int n  = nodeList.size();
    for (ObservableList<Double> i : dmatrix) {
      // Column idx is stored at position idx + 1, after each row's label.
      i.add(idx+1, map.isFullConnect() ? 1.0 : 0.0); 
    }
    ObservableList<Double> newrow = FXCollections.observableArrayList();
    newrow.add((double) idx); // row label
    for (int j=0; j<n; j++) {
      newrow.add(map.isFullConnect() ? (j==idx ? 0.0 : 1.0) : 0.0); 
    }
    dmatrix.add(idx, newrow);
    this.recordConnections();
  }
  
  /**
   * Removes the node's column from every row and then its row, keeping the matrix square and
   * aligned with nodeList.
   */
  private void deleteFromMatrix(int idx) {
    for (ObservableList<Double> i : dmatrix) {
      i.remove(idx+1);
    }
    dmatrix.remove(idx);
    this.recordConnections();
  }
  
  /**
   * Serializes each row without its label, so a row [0.0, 0.0, 0.37] becomes "0.0,0.37".
   */
  private ObservableList<String> toSMatrix() {
    ObservableList<String> res = FXCollections.observableArrayList();
    for (ObservableList<Double> i : dmatrix) {
      StringBuffer acc = new StringBuffer();
      for (int j=1; j < i.size(); j++) {
        Double val = i.get(j);
        acc.append(val + ",");
      }
      res.add(acc.substring(0, acc.length()-1));
    }
    return res;
  }
  
  private void clearDMatrix() {
    dmatrix.clear();
  }
  
  /**
   * Row i, column j by ordinal; the column is offset by one to skip the row label.
   */
  private void setDMatrix(int i, int j, Double val) {
    dmatrix.get(i).set(j+1,val);
  }

  private Double getDMatrix(int i, int j) {
    return dmatrix.get(i).get(j+1);
  }
  
  /**
   * With no saved rows, builds them from geometry, adding the generated strings to the given list:
   * diagonal 0.0, linked pairs (all pairs in full connect mode) get matrixEntry, the rest 0.0.
   */
  private void toDMatrix(ObservableList<String> smatrix) {
    if (smatrix.isEmpty()) {
      int len = nodeList.size();
      for (int i=0; i<len; i++) {
        StringBuffer acc = new StringBuffer();
        for (int j=0; j<len; j++) {
          if (i == j) acc.append("0.0");
          else {
            Node n = nodeList.get(i);
            Node m = nodeList.get(j);
            Double val = this.matrixEntry(NetworkInit.idToCoords(n.id), NetworkInit.idToCoords(m.id));
            String ss = map.isFullConnect() ? val.toString() 
              : ((this.isConnectedTo(n, m)) ? val.toString() : "0.0");
            acc.append(ss);
          }
          if (j < len-1) acc.append(",");
        }
        smatrix.add(acc.toString());
      }
    }
    // Parses every row and puts a running label 0, 1, 2, ... in front of it.
    dmatrix.clear();
    Double idx = 0.0;
    for (String str : smatrix) {
      String[] spl = str.split(",");
      ObservableList<Double> dub = FXCollections.observableArrayList();
      dub.add(0, idx++);
      for (String k : spl) {
        dub.add(Double.parseDouble(k));
      }
      dmatrix.add(dub);
    }
  }
 // ===============================================================================
 //  Node class
 // ===============================================================================
  static class Node {
    /**
     * Cell id, in "Ci:j" form, that identifies the node and its cell.
     */
    public String id;
    public ObservableList<Node> myList;
    public StackPane token = null; // the view graphic
    /**
     * Bound to the node's index in its list, so it changes whenever nodes before it are removed.
     */
    public IntegerProperty ordinal = new SimpleIntegerProperty();
    /**
     * Linked nodes; each link is stored on both sides.
     */
    public ArrayList<Node> connects = new ArrayList<>();
    public Node(String s) {
      id = s;
    }
    /**
     * Appends the node and binds its ordinal to its position, so a node added to a list of three
     * gets ordinal 3.
     */
    public void addTo(ObservableList<Node> ol) {
      myList = ol;
      ol.add(this);
      this.ordinal.bind(ordinalBinding(ol));
    }
    /**
     * Removes the node from its list, then drops the ordinal binding.
     */
    public void removeFromList() {
      myList.remove(this);
      this.ordinal.unbind();
    }
    /**
     * The binding is invalidated by every change to the list and recomputes indexOf, so removing
     * ordinal 0 shifts every later node down by one.
     */
    public IntegerBinding ordinalBinding(ObservableList<Node> ol) {
       return new IntegerBinding() {
       { bind(ol); }
       @Override protected int computeValue() {
         return ol.indexOf(Node.this);
       } };
    }
  }
}
