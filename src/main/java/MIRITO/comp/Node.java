/*
 * Models one node of a node network as a scripted capsule that links to other nodes through
 * weighted connexions and carries agents. connectUp builds connexions from a strength function and
 * sums each node's incoming and outgoing strength; normalizeConnexions then divides each outgoing
 * strength by that total and takes array snapshots of both connexion maps. On reset and after each
 * step the node compares the script values named in the network's changes map with what it last
 * recorded and registers itself with the network for those that changed. Agents are held in two
 * maps keyed by agent id, one for agents and one for their scopes.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.util.AgentCarrier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.script.ScriptException;

public class Node extends Capsule implements AgentCarrier {
    /**
     * Primop names registered on every node by savePrimops in the constructor.
     */
    public static String[] primops = { "CONNECTION",
                                       "CONNECTIONS_OUT",
                                       "CONNECTIONS_IN",
                                       "NEIGHBORS_IN",
                                       "NEIGHBORS_OUT",
                                       "MYAGENTS",
                                       "MYAGENT_COUNT",
                                       "OUTFLOW",
                                       "INFLOW",
                                       "NODE",
                                       "NODES",
                                       "NODECOUNT"
    };

    private int id;
    private String cellId = null;

    /**
     * Running sums of connexion strengths, grown by connectUp and saved as script properties by
     * normalizeConnexions.
     */
    public double inStrength = 0, outStrength = 0;
    public NodeNetwork nodenetwork = null;
    public NetWorld networld = null;

    /**
     * Both maps are keyed by the id of the node at the other end, so at most one connexion per
     * peer and direction is kept.
     */
    public HashMap<Integer, Connexion>
    connexions_in = new HashMap<Integer, Connexion>(),
        connexions_out = new HashMap<Integer, Connexion>();

    /* not final so we can reset it */
    private Connexion[] c_in, c_out;

    private HashMap<Integer, Agent> myAgents =
        new HashMap<Integer, Agent>();
    private HashMap<Integer, NSScope> myAgentScopes =
        new HashMap<Integer, NSScope>();

    /**
     * Last value seen for each watched name, which lets postProcess register only names whose
     * value changed.
     */
    private HashMap<String, Object> viewData =
        new HashMap<String, Object>();

    public Node(String name, List<CompProto> protos, int id,
                Map<String, Object> properties,
                Map<String, Object> methods,
                Map<String, Object> locals,
                Object ctrl,
                EnumMap<CompProto.CompType, Integer> base_counts)
        throws ScriptException {

        // The capsule's name gets "_" and the id appended, so base "cell" with id 4 becomes
        // "cell_4"; the base name is also passed on separately.
        super(name + "_" + id,
              protos, properties, methods, locals, ctrl, base_counts, name);
        this.id = id;

        saveProps("id", id,
                  "myId", id,
                  "type", name);

        savePrimops(primops);

    } // constructor

    public void reset(Clock clock) throws ScriptException {

        super.reset(clock);

        swapIn();

        viewData.clear();

        // The node carries no agents after reset until addAgent is called again.
        if (myAgents != null) clearAgents();

        scope.put("cache",
                  Engine.newObject());

        Set<String> changers = nodenetwork.changes.keySet();
        for (String change : changers) {
            // Every watched name is recorded and registered on reset, whether or not its value
            // changed.
            viewData.put(change, scope.get(change));
            nodenetwork.register(change, this);
        }

        swapOut();
    }

    public void postProcess(double seconds) throws ScriptException {

        super.postProcess(seconds);

        swapIn();

        Set<String> changers = nodenetwork.changes.keySet();

        for (String change : changers) {
            Object current = scope.get(change);

            // A recorded null always counts as a change, so a name whose value stays null is
            // registered after every step; otherwise 2.0 followed by 2.0 is skipped, while 2.0
            // followed by 3.0 records 3.0 and registers.
            if (viewData.get(change) != null &&
                viewData.get(change).equals(current))
                continue;

            viewData.put(change, current);
            nodenetwork.register(change, this);
        } // register any changes

        swapOut();
    }

    /* at node level */
    public void normalizeConnexions() {

        swapIn();

        double n_out = outStrength;
        // Only outgoing connexions are scaled; incoming ones are other nodes' outgoing ones and
        // are scaled when those nodes normalize. With strengths 1.0 and 3.0, outStrength is 4.0
        // and the shares become 0.25 and 0.75; strengths summing to zero give infinity or NaN
        // rather than an exception.
        for (Connexion c : connexions_out.values()) {
            c.normalize(n_out);
        }

        // These arrays are what getConnexions_in and getConnexions_out return: null before the
        // first call, and not updated by later connectUp calls until this runs again.
        c_out = connexions_out.values().toArray(new Connexion[0]);
        c_in  = connexions_in.values().toArray(new Connexion[0]);
        saveProps("outStrength", outStrength,
                  "inStrength" , inStrength);

        swapOut();

    } // normalizeConnexions

    public Object node(int n) { return nodenetwork.node(n); }
    public Object nodes() { return nodenetwork.nodes(); }

    public void connectUp(Collection<Node> nodes,
                          BiFunction<Integer, Integer, Double> conjurer,
                          ArrayList<Connexion> connections) {
        swapIn();

        for (Node n : nodes) {
            Double strength;
            // A strength of 0 means no link; the Double is unboxed for the test, so a null from
            // conjurer throws NullPointerException. nodes may include this node, which gives a
            // self link when conjurer returns non-zero.
            if ((strength = conjurer.apply(id, n.id)) != 0) {
                Connexion conn = new Connexion(id, n.id, strength);
                connections.add(conn);
                // The same Connexion object sits in this node's out map and the target's in map,
                // so normalizing it here also sets the share the target sees. Strengths are added
                // to the totals on every call, while the maps keep only the latest connexion per
                // peer id.
                connexions_out.put(n.id, conn);
                outStrength += strength;

                n.connexions_in.put(id, conn);
                n.inStrength += strength;
            }
        } // for each node

        swapOut();
    }

    /*
     * Agent Carrier methods
     */
    public void clearAgents() {
        myAgents.clear();
        myAgentScopes.clear();
    }

    /**
     * Replaces both maps with new empty ones, where clearAgents empties the existing ones.
     */
    public void initMyAgents() {
        myAgents = new HashMap<Integer, Agent>();
        myAgentScopes = new HashMap<Integer, NSScope>();
    }

    /**
     * A node has no grid position, so row and column are always 0.
     */
    public int getRow() { return 0; }
    public int getCol() { return 0; }

    public void addAgent(Agent a) {
        // Keyed by agent id, so adding an agent whose id is already present replaces the earlier
        // one in both maps.
        myAgents.put(a.getId(), a);
        myAgentScopes.put(a.getId(), a.scope);
    }

    public void deleteAgent(Agent a) {
        myAgents.remove(a.getId());
        myAgentScopes.remove(a.getId());
    }

    public Object getMyAgents() throws ScriptException {
        // toArray returns a new array, so later adds or deletes do not change an array already
        // handed out.
        return myAgents.values().toArray();
    }

    public Object getMyAgentScopes() throws ScriptException {
        return myAgentScopes.values().toArray();
    }

    public Integer getMyAgentCount() { return myAgents.size(); }

    /*
     * Accessors for node methods
     */
    public double getOutStrength() { return outStrength; }
    public double getInStrength() { return inStrength; }
    public int getId() { return id; };

    public NSScope[] nodeNeighborsOut() {
        return nodeNeighbors(connexions_out.values());
    };

    public NSScope[] nodeNeighborsIn() {
        return nodeNeighbors(connexions_in.values());
    }

    public NSScope[] nodeNeighbors(Collection<Connexion> connections) {
        NSScope[] neighbors = new NSScope[connections.size()];
        int n = 0;
        for (Connexion c : connections) {
            // other gives the far end of the connexion from this node; the result follows the
            // map's iteration order, which is unspecified.
            int other = c.other(id);
            neighbors[n++] = nodenetwork.node(other).scope;
        }

        return neighbors;
    }

    public void setNodenetwork(NodeNetwork n) {
        nodenetwork = n;
        networld = nodenetwork.networld;

        // The qualified name is the network's name, a dot, then this node's name.
        setupQualifiedName(String.format("%s.%s",
                                         nodenetwork.name, name));
    }

    public Connexion[] getConnexions_in() { return c_in; }
    public Connexion[] getConnexions_out() { return c_out; }

    public String toString() {
        return String.format("[Node %s %s]", id, name);
    }

    public SimType getSimType() { return SimType.NODE; }
    public String getCellId() { return cellId; }
    public void setCellId(String id) { cellId = id; }

    public static class Connexion {
        public int source, target;
        public double strength;
        /**
         * Stays 0 until normalize is called.
         */
        public double n_strength = 0;

        public Connexion(int source, int target, double strength) {
            this.source = source;
            this.target = target;
            this.strength = strength;
        }

        public void normalize(double out) {
            n_strength = strength / out;
        }

        /**
         * Returns target when given the source and source for any other value: for a connexion
         * from 2 to 5, other(2) is 5, other(5) is 2 and other(7) is also 2.
         */
        public int other(int off0) {
            return (off0 == source) ? target : source;
        }

        public String toString() {
            return String.format("[* %d %d %f %f *]",
                                 source, target, strength, n_strength);
        }
    } // connexion

    /**
     * The immediate parent is the node network, not the NetWorld that owns it.
     */
    public Simulator getImmediateParent() { return nodenetwork; }
} // Node
