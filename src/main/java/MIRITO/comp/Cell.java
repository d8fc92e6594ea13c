/*
 * Represents one grid slot as a Capsule that also tracks the agents currently located in it. A
 * CellMatrix creates it with a row and column, then calls setCellmatrix, which has to happen
 * before reset or postProcess because both read the matrix's changes map. On reset and after each
 * step, the cell compares each watched scope value with its cached copy and reports differences
 * back to the matrix through register. Agents are kept in two maps keyed by agent id: one holds
 * the agent and the other its scope.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.util.AgentCarrier;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;

public class Cell extends Capsule implements AgentCarrier {

  public static String[] primops = {
    "CELL", "CELLS", "CELL_VALUE", "MYAGENT_COUNT", "MYAGENTS",
    "BLOCK", "RING", "SOME_CELL", "ALL_CELLS", "NO_CELL", "COUNT_CELLS", "HEXRING", "HEXBLOCK",
    "WRAP",
    "DISPLAY", "DISPLAY_COLORIN", "CREATE", "KILL", "DISTANCE_TO", "ROW_OF", "COL_OF",
    "DISPLAY_VALUE", "CENTER"
  };

  private int row;
  private int col;
  private JSObject coords = Engine.newObject();
  private String id;
  private CellMatrix cellmatrix;
  private SimWorld simworld;

  /**
   * Last value reported to the matrix for each watched key; postProcess compares against it to
   * detect changes.
   */
  private HashMap<String, Object> viewData = new HashMap<>();

  /**
   * Created only by initMyAgents, which CellMatrix calls only when it has a simworld; otherwise
   * this stays null.
   */
  private HashMap<Integer, Agent> myAgents;
  private HashMap<Integer, NSScope> myAgentScopes;

  private String base;

  public Cell(
      String base,
      List<CompProto> protos,
      int row, int col,
      Map<String, Object> properties,
      Map<String, Object> methods,
      Map<String, Object> locals,
      Object ctrl,
      EnumMap<CompProto.CompType, Integer> counts
  ) throws ScriptException {
    // The Capsule name combines base, row and column, e.g. base "tree", row 2, col 5 gives
    // "tree_2_5", while the id takes the form "C2:5".
    super(
      base + "_" + row + "_" + col,
      protos,
      properties, methods, locals, ctrl, counts, base
    );
    this.row = row;
    this.col = col;
    this.id = coordsToId(row, col);
    this.base = base;
    coords.setMember("row", (double)row); //Defaults to double
    coords.setMember("col", col); //Retains type as int
    saveProps("row", row, "col", col, "myId", id, "coords", coords,
        "type", base, "base", base);
    savePrimops(primops);
  }

  @Override
  public void reset(Clock clock) throws ScriptException {
    super.reset(clock);
    swapIn();
    viewData.clear();
    // The agent maps exist only after initMyAgents, hence the null check.
    if (myAgents!=null) {
      myAgents.clear();
      myAgentScopes.clear();
    }
    // Every watched key is reported for every cell at reset, so the first published change set
    // covers the whole grid.
    for (String key: cellmatrix.changes.keySet()) {
      viewData.put(key, scope.get(key));
      cellmatrix.register(key, this);
    }

    scope.put("cache", Engine.newObject());

    swapOut();
  }

  @Override
  public void postProcess(double dt) throws ScriptException {
    super.postProcess(dt);
    for (String key: cellmatrix.changes.keySet()) {
      // A cached null never matches, so a key whose last cached value is null is reported again on
      // every step.
      if (viewData.get(key) != null && viewData.get(key).equals(scope.get(key))) continue;
      viewData.put(key, scope.get(key));
      cellmatrix.register(key, this);
    }
  }

  @Override
  public int getRow() {
    return row;
  }

  @Override
  public int getCol() {
    return col;
  }

  public Simulator getCellmatrix() {
    return cellmatrix;
  }

  public void setCellmatrix(CellMatrix cellmatrix) {
    this.cellmatrix = cellmatrix;
    this.simworld = cellmatrix.simworld;
    // The qualified name is the matrix name and the cell name joined by a dot.
    setupQualifiedName(String.format("%s.%s", cellmatrix.name, name));
    saveProps(
      "cellmatrix", cellmatrix, "simworld", simworld, 
      "rows", cellmatrix.get("rows"), "cols", cellmatrix.get("cols")
    );
  }

  public String getId() {
    return id;
  }

  public void initMyAgents() {
    this.myAgents = new HashMap<>();
    this.myAgentScopes = new HashMap<>();
  }

  @Override
  public Object[] getMyAgents() throws ScriptException {
    return myAgents.values().toArray();
  }

  @Override
  public Object[] getMyAgentScopes() throws ScriptException {
    return myAgentScopes.values().toArray();
  }

  public Integer getMyAgentCount() {
    return myAgents.size();
  }

  @Override
  public void addAgent(Agent agent) {
    // Entries are keyed by agent id, so adding the same agent twice keeps one entry; the scope map
    // mirrors the agent map.
    myAgents.put(agent.getId(), agent);
    myAgentScopes.put(agent.getId(), agent.scope);
  }

  @Override
  public void deleteAgent(Agent agent) {
    myAgents.remove(agent.getId());
    myAgentScopes.remove(agent.getId());
  }

  public String getBase() {
    return base;
  }

  @Override
  public String toString() {
    return String.format("[Cell %s %s]", id, name);
  }

  @Override
  public void clearAgents() {
    myAgents.clear();
    myAgentScopes.clear();
  }

  @Override
  public Simulator.SimType getSimType() {
    return Simulator.SimType.CELL;
  }

  public void noop() {}

  @Override
  public Simulator getImmediateParent() {
    return this.cellmatrix;
  }

  //Returns the center as the coordinate
  public double getCenterX() {
    // Cell (row 2, col 3) has center (3.5, 2.5): x comes from the column and y from the row.
    return col + 0.5;
  }
  public double getCenterY() {
    return row + 0.5;
  }

  //Static utils
  public static String coordsToId(int row, int col) {
    return String.format("C%d:%d", row, col);
  }

  public static Integer[] idToCoords(String cid) {
    // Splitting "C3:4" on C or colon gives ["", "3", "4"], so the numbers sit at indexes 1 and 2;
    // any parse or index failure leaves the result null.
    String[] parts = cid.split("[C:]");
    Integer[] coords = null;
    try {
      coords = new Integer[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    } catch (Exception e) {
      // Malformed id: no coordinates
    }
    return coords;
  }

}
