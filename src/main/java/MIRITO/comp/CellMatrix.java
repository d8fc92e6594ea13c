/*
 * Holds a rows-by-cols grid of cells built by a generator function and drives them through the
 * simulation lifecycle. Cells are created only when setParent runs: generate fills the matrix,
 * then aggregated output pins are built from the first cell's pins, and fixed input expressions
 * are pushed into every cell. Each lifecycle call (reset, preProcess, iterate, postProcess,
 * terminate) loops over live slots only; in a hexagonal layout, only slots whose row plus column
 * is even hold cells. The changes map is cleared at reset and iterate and filled by cells during
 * reset and postProcess, recording which cell ids changed for each watched key. rPublish exports
 * each recorded trail to R as a 3D array.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.Primops;
import MIRITO.r.R;
import MIRITO.util.JNSTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class CellMatrix extends Aggregator<String> {

  /**
   * Builds one cell from its coordinates and this matrix; generate calls it once per live slot.
   */
  private BiFunction<Coords, CellMatrix, Cell> capgen;
  public SimWorld simworld;
  int rows;
  int cols;
  int outPinSize;
  public Cell[][] matrix;
  /**
   * Parallel to matrix, holding each cell's scope, or null for empty hex slots; scripts see it as
   * cell.
   */
  public NSScope[][] mscopes;
  private OutPin[] outpins;
  private Map<String, Object> pinz;
  private String layout;
  private String orient;
  /**
   * Number of cells actually created; in a 4 by 4 hexagonal grid only 8 of the 16 slots pass
   * hexCheck.
   */
  private Integer size = 0;

  private boolean hex = false;

  /**
   * Maps ids such as "C1:3" to cells; register fills it.
   */
  private HashMap<String, Object> cellsById = new HashMap<>();

  @SuppressWarnings("unchecked")
  public CellMatrix(
          String name, BiFunction<Coords, CellMatrix, Cell> capgen,
          int rows, int cols,
          Map<String, Object> pinz,
          String layout, String orient,
          SimWorld simworld
        ) throws ScriptException {

      super(name);
      initScope();
      swapIn();
      this.capgen = capgen;
      this.simworld = simworld;
      this.rows = rows;
      this.cols = cols;
      this.pinz = pinz;
      this.layout = layout;
      this.orient = orient;
      this.hex = layout.equalsIgnoreCase("hexagonal");
      matrix = new Cell[rows][cols];
      mscopes = new NSScope[rows][cols];
      // The array is placed in scope before any cell exists; generate later fills this same array
      // instance, so scripts reach the cells through it.
      scope.put("cell", mscopes);

      saveProps(
        "rows", rows, "cols", cols, "body", matrix, "matrix", matrix, "values", mscopes, "scopes", mscopes,
        "layout", layout, "orient", orient, "mscopes", mscopes,
        // Primops
        "CELL", primFix(Primops.get_cm("CELL_CM")), "CELLS", primFix(Primops.get_cm("CELLS_CM")),
        "CELL_VALUE", primFix(Primops.get_cm("CELL_VALUE_CM"))
      );
      swapOut();
  }
  
  @Override
  public void setParent(Simulator parent) {
    swapIn();
    super.setParent(parent);
    scope.put("Super", getParent().scope);
    put("Super", getParent());
    // size is reset before generate so that a repeated setParent recounts the cells instead of
    // adding to the old total.
    size = 0;
    generate();

    // Propagate ALL to new parent
    for (OutPin outpin: outpins) outpin.setParent(parent);
    // Cells get the same parent as the matrix, once generate has created them.
    for (int i=0;i<rows;i++) {
      for (int j=0;j<cols;j++) {
        if (!hexCheck(i, j)) continue;
        matrix[i][j].setParent(parent);
      }
    }

    swapOut();
  }

  @SuppressWarnings("unchecked")
  public void inPinSetup(Map<String, Object> pinz) throws ScriptException {
    if (pinz==null) return;
    for (String key: pinz.keySet()) {
      // The raw value is stored in the matrix scope as given; the per-cell form is derived below.
      Object expressRaw = pinz.get(key);
      put(key, expressRaw);
      Object express = expressRaw;
      // Numbers become constants; a string starting with function is evaluated once into a script
      // function shared by all cells; any other string is passed as text together with each cell's
      // row and column.
      if (!(express instanceof Number)) {
        String expString = express.toString().trim();
        if (expString.startsWith("function")) {
          express = (ScriptObjectMirror)Engine.eval(expString);
        } else {
          express = expString;
        }
      }
      for (int i=0; i<rows; i++) {
        for (int j=0; j<cols; j++) {
          if (!hexCheck(i, j)) continue;
          inPinFix(key, express, i, j);
        }
      }
    }
  }

  private void inPinFix(String key, Object express, int i, int j) throws ScriptException {
    Cell cell = matrix[i][j];
    // Every cell has to declare an input pin with this key, because the pin is used directly.
    InPin pin = cell.inpins.get(key);
    pin.setFixed(true);
    if (express instanceof Number) {
      pin.setExp(express);
    } else if (express instanceof String) {
      pin.setExpFun((String)express, i, j);
    } else if (express instanceof JSObject) {
      ScriptObjectMirror fun = (ScriptObjectMirror)express;
      if (fun.isFunction()) {
        pin.setExpFun(fun, i, j);
      }
    }
  }

  private void outPinSetup() throws ScriptException {

    // An empty grid has no first cell to take pin names from.
    if (rows+cols==0) return;

    // Output Pins are aggregated outpins of the cells
    outPinSize = matrix[0][0].outpins.keySet().size();
    outpins = new OutPin[outPinSize];
    int i = 0;
    for (String key: matrix[0][0].outpins.keySet()) {
      OutPin op = new OutPin(key, matrix, this);
      outpins[i++] = op;
      put(key, op);
      // Each output pin also becomes a watched key with an empty change list, so cells report its
      // changes.
      changes.put(key, new ArrayList<String>());
    }

  }

  private void generate() {

    for (int i=0;i<rows;i++) {
      for (int j=0;j<cols;j++) {
        // Empty hex slots are stored as null in both matrix and mscopes.
        if (!hexCheck(i, j)) {
          register(null, i, j);
          continue;
        }
        Cell cell = capgen.apply(new Coords(i, j), this);
        size++;
        register(cell, i, j);
      }
    }

    // Call passing the InPins
    try {
      // Script errors during pin setup are printed and not rethrown, so setParent still completes.
      outPinSetup();
      inPinSetup(pinz);
    } catch (ScriptException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void reset(Clock clock) throws ScriptException {
    swapIn();
    this.clock = clock;
    if (rows+cols==0) return;
    // Clearing first lets each cell's reset register all of its watched keys into empty lists.
    clearChanges();
    for (int i=0;i<rows;i++) {
      for (int j=0;j<cols;j++) {
        if (!hexCheck(i, j)) continue;
        matrix[i][j].reset(clock);
      }
    }
    swapOut();
  }

  @Override
  public void preProcess(double dt) throws ScriptException {
    swapIn();
    for (int i=0;i<rows;i++) {
      for (int j=0;j<cols;j++) {
        if (!hexCheck(i, j)) continue;
        matrix[i][j].preProcess(dt);
      }
    }
    swapOut();
  }

  @Override
  public void iterate() throws ScriptException {
    swapIn();
    // Changes are cleared at the start of each step, so after postProcess the lists hold only what
    // changed during this step.
    clearChanges();
    for (int i=0;i<rows;i++) {
      for (int j=0;j<cols;j++) {
        if (!hexCheck(i, j)) continue;
        matrix[i][j].iterate();
      }
    }
    swapOut();
  }

  @Override
  public void terminate() throws ScriptException {
    swapIn();
    for (int i=0;i<rows;i++) {
      for (int j=0;j<cols;j++) {
        if (!hexCheck(i, j)) continue;
        matrix[i][j].terminate();
      }
    }
    swapOut();
  }

  @Override
  public void postProcess(double dt) throws ScriptException {
    swapIn();
    for (int i=0;i<rows;i++) {
      for (int j=0;j<cols;j++) {
        if (!hexCheck(i, j)) continue;
        matrix[i][j].postProcess(dt);
      }
    }
    swapOut();
  }

  private void register(Cell element, int i, int j) {
    matrix[i][j] = element;
    if (element==null) {
      mscopes[i][j] = null;
      return;
    }
    mscopes[i][j] = element.scope;
    element.setCellmatrix(this);
    cellsById.put(element.getId(), element);
    if (simworld!=null) element.initMyAgents(); //all cells
  }

  public void register(String key, Cell element) {
    // Called by cells for keys they read from changes, so the key is already present, either as an
    // output pin or as one added by setViewed.
    changes.get(key).add(element.getId());
    // changeScope is keyed by cell id, so a cell changed under several keys has one entry.
    changeScope.put(element.getId(), element.scope);
  }

  private void clearChanges() {
    changeScope.clear();
    for (String key: changes.keySet()) changes.get(key).clear();
  }

  public Cell addAgentToCell(Agent agent) {
    //Find the cell that corresponds to agent location
    int[] coords = (hex
      ? (
          orient.equalsIgnoreCase("flat")
            ? JNSTools.hexCoordsFlat(agent.position.x, agent.position.y, rows, cols)
            : JNSTools.hexCoordsPointy(agent.position.x, agent.position.y, rows, cols)
        )
      : (
          JNSTools.cartCoords(agent.position.x, agent.position.y, rows, cols)
        )
    );
    // The agent position is mapped to (row, col) by JNSTools using the flat or pointy hex rule, or
    // the Cartesian one; an index outside the grid, including a negative one, lands in the catch.
    try {
      Cell cell = matrix[coords[0]][coords[1]];
      cell.addAgent(agent);
      return cell;
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
      this.clock.getControl().getErrorReporter().reportError(
        String.format(
          "Agent %d, location (row = %d, col = %d) is out of bounds", 
          agent.getId(), coords[0], coords[1]
        ),
        "Agent out of bounds"
      );
      // The error is reported through the clock's control, and the run is then stopped with
      // Clock.AbortException.
      throw new Clock.AbortException();
    }
  }

  public NSScope[][] getMscopes(){
    return mscopes;
  }

  public int getRows() {
    return rows;
  }

  public int getCols() {
    return cols;
  }

  @Override
  public Simulator.SimType getSimType() {
    return Simulator.SimType.CELLMATRIX;
  }

  public String getLayout() {
    return layout;
  }

  public String getOrient() {
    return orient;
  }

  public boolean isHex() {
    return hex;
  }

  public boolean hexCheck(int i, int j) {
    // In hex layouts, (0,0) and (1,1) are live while (0,1) and (1,0) are empty.
    if (hex && (i+j)%2!=0) return false;
    return true;
  }

  @Override
  public void changeParameter(String paramName, Object value) throws ScriptException {
    for (int i = 0; i < matrix.length; i++) {
      for (int j = 0; j < matrix[i].length; j++) {
        if (!hexCheck(i, j)) continue;
        matrix[i][j].changeParameter(paramName, value);
      }
    }
  }

  @Override
  public void findWrapper(String cn, ArrayList<Simulator> wrappers) {
      // The matrix counts as the wrapper when its first cell's type equals cn.
      if (matrix[0][0].getType().equals(cn)) wrappers.add(this);
  }

  @Override
  public Simulator getImmediateParent() {
    if (simworld != null) return simworld;
    return super.getImmediateParent();
  }

  public void setViewed(Object view) {
    // A string view starts tracking that key; if the key was already tracked, its list is replaced
    // by an empty one.
    if (view instanceof String) changes.put((String)view, new ArrayList<>());
  }

  public Object getDisplay(int capDev) {
    // For name "grid" and capDev 2, the lookup key in the parent capsule is "grid_display_2".
    String formid = String.format("%s_display_%d", getName(), capDev);
    return ((Capsule)getParent()).get(formid);
  }

  @Override
  public Integer getSize() {
    return size;
  }
  
  // Saves the computed 3D array in R
  @Override
  public void rPublish() {
    HashMap[][] local = new HashMap[rows][cols];
    Object[][][] evals;
    // One slot for each tick from 0 through the current tick.
    int length = clock.tick + 1;
    int i;
    int j;
    String key;
    Object[] unrun;
    ArrayList trailKeys = new ArrayList<String>();

    // Prepare Run a prototypical "unran"
    unrun = new Object[length];
    // Cells without a given trail, and empty hex slots, use this all-zero series.
    for (int t=0; t<length; t++) unrun[t] = 0.0;

    // Construct "local"
    for (i=0;i<rows;i++) {
      for (j=0;j<cols;j++) {
        // Slots skipped by hexCheck hold null and keep a null trail map.
        if (!hexCheck(i, j)) continue;
        local[i][j] = matrix[i][j].getTrails();
        for (Object k: local[i][j].keySet()) {
          // trailKeys collects the trail names of all live cells in first-seen order.
          if (!trailKeys.contains(k)) trailKeys.add(k);
        }
      }
    }

    // Across all possible pins
    for (Object entry: trailKeys) {
      key = entry.toString();
      // The R variable name is prefixed with the matrix name, e.g. "grid_temp".
      key = String.format("%s_%s", this.getName(), key);

      //Get the 3D dimension arrays 
      evals = new Object[rows][cols][];
      for (i=0;i<rows;i++) {
        for (j=0;j<cols;j++) {
          Object[] catch_this = local[i][j] == null ? null : (Object[]) local[i][j].get(entry);
          if (catch_this == null) catch_this = unrun;
          evals[i][j] = catch_this;
        }
      }

      // Sequentialize for R (col/slice/row)
      ArrayList justInOneVariable = new ArrayList();
      // Row varies fastest, then column, then time, which matches R's column-major order for dim
      // c(rows, cols, length): with 2 rows and 3 cols, evals[1][2][t] goes to index 1 + 2*2 + 6*t,
      // which R reads as element [2, 3, t+1].
      for (int t=0;t<length;t++) {
        for (j=0;j<cols;j++) {
          for (i=0;i<rows;i++) {
            justInOneVariable.add(evals[i][j][t]);
          }
        }
      }

      // Assign vector
      R.assignVector(key, justInOneVariable);

      // Dim vector
      R.eval(String.format("dim(%s) = c(%d, %d, %d)", key, rows, cols, length));
    }
  }

  /**
   * Row and column passed to capgen when a cell is created.
   */
  public static class Coords {
    public int row;
    public int col;
    public Coords(int row, int col) {
      this.row = row;
      this.col = col;
    }
  }

  @FunctionalInterface
  public interface MatFun {
    void run(int row, int col) throws ScriptException;
  }

}
