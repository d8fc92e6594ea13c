/*
 * A grid cell capsule at a fixed row, column and plane inside a three-dimensional cell matrix,
 * which also holds the agents currently placed in it. The constructor puts the coordinates, an id,
 * the base name and the primitive names into the cell's script properties. setCellmatrix must run
 * before reset or postProcess, because both register the cube with the matrix under each out-pin
 * name. Agents sit in two parallel maps keyed by agent id; initMyAgents creates them, and every
 * agent method except reset needs that call first.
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

public class Cube extends Capsule implements AgentCarrier {

   /**
    * Names handed to savePrimops in the constructor, so they are registered for every cube.
    */
   public static String[] primops = {
      "CELL",
      "CELLS",
      "CELL_VALUE",
      "MYAGENT_COUNT",		// MYAGENT_COUNT()
      "MYAGENTS",			// MYAGENTS()
      "BLOCK", 
      "RING",
      "SOME_CELL",
      "ALL_CELLS",
      "NO_CELL",
      "COUNT_CELLS",
      "WRAP"
   };
   private int row, col, plane;
   /**
    * Script-side coordinate object, filled in the constructor with row, col and plane as doubles.
    */
   private JSObject coords = Engine.newObject();
   private String id;
   private CellMatrix3D cellmatrix;
   private SimWorld simworld;
   private HashMap<String, Object> outPinData = new HashMap<>();
   private HashMap<Integer, Agent> myAgents;
   private HashMap<Integer, NSScope> myAgentScopes;
   private String base;
   
   public Cube(String base, List<CompProto> cellProtos, int row, int col, int plane, Map<String, Object> properties, Map<String, Object> methods, Map<String, Object> locals, Object ctrl, EnumMap<CompProto.CompType, Integer> countMap) throws ScriptException {
      // The capsule name joins only base, row and column, so base "cell", row 2, col 5 gives
      // "cell_2_5"; the plane appears only in id.
      super(base + "_" + row + "_" + col, cellProtos, properties, methods, locals, ctrl, countMap, base);
      this.row = row;
      this.col = col;
      this.plane = plane;
      // Row 2, col 5, plane 1 gives the id "C2:5:1".
      id = String.format("C%d:%d:%d", row, col, plane);
      this.base = base;
      coords.setMember("row", (double) row);
      coords.setMember("col", (double) col);
      coords.setMember("plane", (double) plane);
      saveProps("row", row, "col", col, "plane", plane, "myId", id, "coords", coords, "type", base, "base", base);
      savePrimops(primops);
   }
   
   @Override
   public void reset(Clock clock) throws ScriptException {
      super.reset(clock);
      // Out-pin values are read from the scope only between swapIn and swapOut.
      swapIn();
      outPinData.clear();
      // The agent maps stay null until initMyAgents, so reset clears them only once they exist.
      if (myAgents != null) {
         myAgents.clear();
         myAgentScopes.clear();
      }
      // Snapshots each out-pin's reset value into outPinData and registers this cube with the
      // matrix under that pin's name.
      for (String key : outpins.keySet()) {
         outPinData.put(key, scope.get(key));
         cellmatrix.register(key, this);
      }
      swapOut();
   }

   @Override
   public void postProcess(double time) throws ScriptException {
      super.postProcess(time);
      // Registration is repeated after every step so the matrix keeps this cube listed under each
      // out-pin name.
      for (String key : outpins.keySet()) {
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

   public int getPlane() {
      return plane;
   }

   public Simulator getCellmatrix() {
      return cellmatrix;
   }
   
   /**
    * Besides storing the matrix, exposes its simworld and its rows, cols and planes sizes as
    * script properties of this cell.
    */
   public void setCellmatrix(CellMatrix3D cellmatrix) {
      this.cellmatrix = cellmatrix;
      simworld = cellmatrix.simworld;
      saveProps("cellmatrix", cellmatrix, "simworld", simworld, "rows", cellmatrix.get("rows"), "cols", cellmatrix.get("cols"), "planes", cellmatrix.get("planes"));
   }

   public String getId() {
      return id;
   }
   
   public void initMyAgents() {
      myAgents = new HashMap<>();
      myAgentScopes = new HashMap<>();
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
      // Both maps use the agent id as key, so adding an agent whose id is already present replaces
      // the earlier entry.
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
      return Simulator.SimType.CUBE;
   }

   @Override
   public Simulator getImmediateParent() {
      return cellmatrix;
   }

}
