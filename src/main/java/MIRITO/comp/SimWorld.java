/*
 * Combines a cell matrix and an agent vector under one shared script scope, both built in the
 * constructor from the given factories, sizes and pin maps. During construction each agent is
 * placed into a cell through houseAgent, and then the children, the dimensions and the script
 * primitives are published as properties. The lifecycle calls forward to both children. reset
 * resets cells and then agents, and on its first call only it builds the output pins. preProcess
 * and iterate run agents before cells, and postProcess runs cells before agents. setParent
 * registers this world's scope in the parent's scope.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.Primops;
import MIRITO.comp.util.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiFunction;

import javax.script.ScriptException;

/**
 * Holds distinct collections of CellMatrix and AgentVector
 */
public class SimWorld extends Simulator implements Simulator.AgentWorld {

    public static final String[] primops = {"AGENT_COUNT", "AGENTS", "CELLS", "AGENT", "CELL"};
    public CellMatrix cellmatrix;
    public AgentVector agentvector;
    public OutPin[] outpins;

    /**
     * Factories handed straight to the children: one builds a Cell from its coordinates and owning
     * matrix, the other builds an Agent from an Integer and owning vector.
     */
    public BiFunction<CellMatrix.Coords, CellMatrix, Cell> cellCapGen;
    public BiFunction<Integer, AgentVector, Agent> agentCapGen;
    public Map<String, Object> apinz, cpinz; // agent and cell pins

    public int rows, cols, planes;
    public int outPinSize;

    public String agentBase, cellBase; // used in passive display

    /**
     * Aliases of the children's scope tables, assigned in the constructor so that code expecting
     * these fields reaches the same objects.
     */
    public NSScope[][] cell;
    public HashMap<Integer, NSScope> agent;

    public SimWorld(String name, BiFunction<Integer, AgentVector, Agent> agCG,
                    BiFunction<CellMatrix.Coords, CellMatrix, Cell> celCG,
                    Integer agentNum, int rows, int cols, int planes,
                    Map<String, Object> apinz, Map<String, Object> cpinz,
                    String motion, String display, boolean collisions, boolean staticAgents,
                    String cellLayout, String orientStyle)
        throws ScriptException {

        super(name);
        // The scope must exist before the scope.put calls below, and initScope is what creates it.
        initScope();
        agentCapGen = agCG;
        cellCapGen = celCG;
        this.apinz = apinz;
        this.cpinz = cpinz;
        this.rows = rows;
        this.cols = cols;
        this.planes = planes;

        // todo  CELL3D
        cellmatrix = new CellMatrix(name + "_cell", celCG, rows, cols, cpinz,
                                    cellLayout, orientStyle, this);
        agentvector = new AgentVector(name + "_agent", agCG, agentNum, rows,
                                      cols, planes, apinz, motion, display, collisions, staticAgents,
                                      this);

        // These are reference assignments, so later changes inside the children's tables show
        // through these fields and the script bindings.
        agent = agentvector.vscopes;// for minus compatibility
        cell = cellmatrix.mscopes; //for minus compatibility
        scope.put("agent", agentvector.vscopes); // for get_u
        scope.put("cell", cellmatrix.mscopes); // for get_v

        // Every agent the vector holds after construction gets a cell before the properties are
        // saved.
        for (Agent a : agentvector.vector.values()) {
            houseAgent(a);
        }
        // The arguments are alternating key/value pairs. primFix calls each script primitive with
        // this world as argument and stores the result, or stores the primitive itself if it is
        // not a script function or the call throws.
        saveProps("cellmatrix", cellmatrix, "agentvector", agentvector,
                  "rows", cellmatrix.rows, "cols", cellmatrix.cols,
                  "planes", planes,
                  "AGENT_COUNT", primFix(Primops.get_av("AGENT_COUNT_SW")),
                  "ADATA", primFix(Primops.get_av("ADATA_SW")),
                  "AGENTS", primFix(Primops.get_av("AGENTS_SW")),
                  "CELLS", primFix(Primops.get_cm("CELLS_SW")),
                  "AGENT", primFix(Primops.get_av("AGENT_SW")),
                  "AGENT_IDS", primFix(Primops.get_av("AGENT_IDS")),
                  "CELL", primFix(Primops.get_cm("CELL_SW")));
    }
    /**
     * Guard so the output pins are built once, although reset can run many times.
     */
    private boolean fstTime = true;

    /**
     * Fills outpins in a fixed order: slot 0 holds the vector's adata, then one OutPin for each
     * out-pin name of the agent prototype, then one for each out-pin name of cell [0][0]. Each pin
     * is also stored as a property under its name.
     */
    private void outPinSetup() throws ScriptException {
        if (!fstTime) return;
        fstTime = false;

        int z = 0;
        outPinSize = agentvector.outpinSize + cellmatrix.outPinSize;
        outpins = new OutPin[outPinSize];
        HashSet<String> agentPins = new HashSet<>(
            agentvector.getProto().outpins.keySet());
        Cell[][] cell = cellmatrix.matrix;
        // Pin names come only from the cell at [0][0], so that cell's pins stand for every cell,
        // and the matrix must not be empty.
        HashSet<String> cellPins = new HashSet<>(cell[0][0].outpins.keySet());
        outpins[z++] = agentvector.adata;
        put("AData", agentvector.adata);

        for (String pin : agentPins) {
            // out pins from agentContainer
            OutPin op = new OutPin(pin, agentvector);
            outpins[z++] = op;
            put(pin, op);
        }
        for (String pin : cellPins) {
            // todo should cells be rows*cols*planes assoc.
            OutPin op = new OutPin(pin, cell, this);
            outpins[z++] = op;
            put(pin, op);
        }

        // Each pin takes this world's parent, not the world itself, as its parent.
        for (OutPin o : outpins) {
            o.setParent(getParent());
        }
    }

    @Override
    public void reset(Clock clock) throws ScriptException {
        // A fresh cache object is bound on every reset, before either child resets.
        scope.put("cache", Engine.newObject());
        cellmatrix.reset(clock);
        agentvector.reset(clock);
        // todo handle cache in the Agent/Cell
        if (!agentvector.vector.isEmpty()) {
            agentBase = agentvector.getProto().getBase();
        }
        cellBase = cellmatrix.matrix[0][0].getBase();
        // Only the first reset builds pins, because of the fstTime guard.
        outPinSetup();
    }

    @Override
    public void preProcess(double time) throws ScriptException {
        agentvector.preProcess(time);
        cellmatrix.preProcess(time);
    }

    @Override
    public void iterate() throws ScriptException {
        agentvector.iterate();
        cellmatrix.iterate();
    }

    @Override
    public void postProcess(double time) throws ScriptException {
        // The post-step order is the reverse of preProcess: cells finish before agents.
        cellmatrix.postProcess(time);
        agentvector.postProcess(time);
    }

    @Override
    public void terminate() throws ScriptException {
        agentvector.terminate();
        cellmatrix.terminate();
    }

    // put in imagic grid
    @Override
    public void houseAgent(Agent a) {
        // The matrix returns the carrier it placed the agent in, and the agent records that
        // carrier.
        a.putAgentInCarrier(cellmatrix.addAgentToCell(a));
    }

    @Override
    public void setParent(Simulator parent) {
        super.setParent(parent);
        // looking into the parent from the child in nashorn,
        // super point is broken
        scope.put("Super", getParent().scope);
        put("Super", getParent());
        agentvector.setParent(parent);
        cellmatrix.setParent(parent);
        NSScope mscope = parent.scope;
        // The _vector and _matrix names both map to this same world scope in the parent.
        mscope.put(String.format("%s_vector", name), scope);
        mscope.put(String.format("%s_matrix", name), scope);
    }

    @Override
    public String toString() {
        return String.format("[Simworld %s %s %s]", name, agentBase, cellBase);
    }

    @Override
    public SimType getSimType() {
        return SimType.SIMWORLD;
    }

    public String getLayout() {
        return cellmatrix.getLayout();
    }

    @Override
    public String getOrient() {
        return cellmatrix.getOrient();
    }

    @Override
    public boolean isHex() {
        return cellmatrix.isHex();
    }

    @Override
    public void changeParameter(String paramName, Object newValue)
        throws ScriptException {
        // Cells receive the new parameter value before agents.
        cellmatrix.changeParameter(paramName, newValue);
        agentvector.changeParameter(paramName, newValue);
    }

    @Override
    public void findWrapper(String wrapName,
                            ArrayList<Simulator> wrappers) {
        agentvector.findWrapper(wrapName, wrappers);
        cellmatrix.findWrapper(wrapName, wrappers);
    }

    public Object getDisplay(int dispNum) {
        // passive display  todo move into world
        String dispName = String.format("%s_display", this.getName());
        // The parent must be a Capsule, or the cast throws ClassCastException. The display is
        // looked up by the name "<world name>_display".
        return ((Capsule) this.getParent()).get(dispName);
    }

    @Override
    public void setController(Controller controller) {
        super.setController(controller);
        agentvector.setController(controller);
        cellmatrix.setController(controller);
    }

}
