/*
 * Couples a NodeNetwork and an AgentVector, both built in the constructor from the world's name
 * with "_node" and "_agent" suffixes, into one simulator. Once both exist, every agent is placed
 * on a node via houseAgent. Lifecycle calls (reset, preProcess, iterate, postProcess, terminate,
 * changeParameter) go to the node network first and the agent vector second. The first reset also
 * builds the world's output pins from the agents' and nodes' pin names, and each pin receives
 * whatever getParent() returns at that moment.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.Primops;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiFunction;

import javax.script.ScriptException;

public class NetWorld extends Simulator implements Simulator.AgentWorld,Simulator.NodeContainer {
    public NodeNetwork nodenetwork;
    public AgentVector agentvector;
    public OutPin[] outpins;

    public BiFunction<Integer, NodeNetwork, Node> nodeCapGen;
    public BiFunction<Integer, AgentVector, Agent> agentCapGen;
    public BiFunction<Integer, Integer, Double> nconnect;

    public Map<String, Object> apinz, npinz;

    public boolean fstTime = true;

    public int acount, ncount;
    public int outPinSize;
    public String agentBase, nodeBase;

    /**
     * The node array taken from nodenetwork at construction; outPinSetup reads the first node's
     * pin names from it.
     */
    private Node[] nodes;

    public NetWorld(String name,
                    BiFunction<Integer, AgentVector, Agent> agentCapGen,
                    BiFunction<Integer, NodeNetwork, Node> nodeCapGen,
                    int aCount, int nCount,
                    BiFunction<Integer, Integer, Double> nconnect,
                    String nodeInit, Map<String, Object> apinz,
                    Map<String, Object> npinz,
                    String motion, String display, boolean staticAgents)
        throws ScriptException {

        super(name);

        initScope();

        this.agentCapGen = agentCapGen;
        this.nodeCapGen = nodeCapGen;
        this.nconnect = nconnect;
        this.apinz = apinz;
        this.npinz = npinz;

        acount = aCount;
        ncount = nCount;
        nodenetwork = new NodeNetwork(name + "_node",
                                      nodeCapGen,
                                      nCount,
                                      nconnect,
                                      nodeInit,
                                      npinz,
                                      this);

        agentvector = new AgentVector(name + "_agent",
                                      agentCapGen,
                                      aCount,
                                      nCount,
                                      0, 1, apinz,
                                      motion, display, false, staticAgents,
                                      this);

        nodes = nodenetwork.nodes;
        // Each agent is put into the carrier that addAgentToNode returns for it, so agents sit on
        // nodes before the first reset.
        for (Agent a : agentvector.vector.values())
            houseAgent(a);

        // count is the node count, not the agent count; AGENT and AGENTS are both bound to the
        // same AGENTS_SW lookup.
        saveProps("count", nodenetwork.getCount(),

                  "AGENT_COUNT", primFix(Primops.get_av("AGENT_COUNT_SW")),
                  "ADATA", primFix(Primops.get_av("ADATA_SW")),
                  "AGENTS", primFix(Primops.get_av("AGENTS_SW")),
                  "NODE", primFix(Primops.get_nn("NODE")),
                  "CONNECTION", primFix(Primops.get_nn("CONNECTION")),
                  "NODES", primFix(Primops.get_nn("NODES")),
                  "AGENT", primFix(Primops.get_av("AGENTS_SW")));

    } // constructor

    private void outPinSetup() throws ScriptException {

        // Runs only while fstTime is true and then clears it, so later resets keep the same pins.
        // fstTime starts true.
        if (!fstTime) return;
        fstTime = false;

        // The array is filled in order, with slot 0 for the AData forwarder, then one pin per
        // agent pin name, then one per node pin name, so this sum has to be at least one plus both
        // name counts.
        outPinSize = (agentvector.outpinSize +
                      nodenetwork.outPinSize); // the agent count includes AData

        outpins = new OutPin[outPinSize];

        /* so far only checking on the first elements of
           each agent.  Need to ensure that they are all
           the same when they set them up */

        HashMap<Integer, Agent> aHash = agentvector.vector;
        // Pin names come from the agent stored under key 0 and from the first node only; if no
        // agent has key 0, one is null and the next line throws NullPointerException.
        Agent one = aHash.get(0);
        HashSet<String> en = new HashSet<String>(one.outpins.keySet());
        HashSet<String> nn = new HashSet<String>(nodes[0].outpins.keySet());

        int n = 0;

        /* the adata forwarder */
        outpins[n] = agentvector.adata;
        put("AData", agentvector.adata);
        n++;

        // HashSet order is unspecified, so the slot order of pins within each group is not fixed,
        // though each pin is also reachable by name through put.
        for (String pinname : en) {
            OutPin outpin = new OutPin(pinname, agentvector);
            outpins[n++] = outpin;
            put(pinname, outpin);
        }

        for (String pinname : nn) {
            OutPin outpin = new OutPin(pinname, nodenetwork);
            outpins[n++] = outpin;
            put(pinname, outpin);
        }

        // Every pin gets this world's parent rather than the world itself, just as setParent hands
        // that same parent to both children.
        for (OutPin o : outpins) o.setParent(getParent());
    } // outPinSetup

    public void reset(Clock clock) throws ScriptException {

        nodenetwork.reset(clock);
        agentvector.reset(clock);
        scope.put("cache", Engine.newObject());

        // With no agents, agentBase keeps its previous value, which is null the first time.
        if (agentvector.vector.isEmpty() == false)
            agentBase = agentvector.getProto().getBase();

        String nn = nodenetwork.nodes[0].getName();
        // Keeps the text before the first underscore of the first node's name: "cell_4" gives
        // "cell" and "big_cell_4" gives "big"; a name with no underscore makes indexOf return -1
        // and substring throw.
        nodeBase =
          nodenetwork.nodes[0].getName().substring(0, nn.indexOf("_"));

        // Runs after both children are reset and both bases are set; only the first call builds
        // anything.
        outPinSetup();
    }

    public void preProcess(double seconds) throws ScriptException {
        nodenetwork.preProcess(seconds);
        agentvector.preProcess(seconds);
    }

    public void iterate() throws ScriptException {
        nodenetwork.iterate();
        agentvector.iterate();
    }

    public void postProcess(double seconds) throws ScriptException {
        nodenetwork.postProcess(seconds);
        agentvector.postProcess(seconds);
    }

    public void terminate() throws ScriptException {
        nodenetwork.terminate();
        agentvector.terminate();
    }

    public void houseAgent(Agent a) {
        a.putAgentInCarrier(nodenetwork.addAgentToNode(a));
    }

    public Node node(int i) { return nodenetwork.node(i); }
    public Object nodes() { return nodenetwork.nodes(); }

    public void setParent(Simulator parent) {
        super.setParent(parent);

        // Script code in this world sees its parent both as the scope entry Super and as the
        // property Super.
        scope.put("Super", getParent().scope);
        put("Super", getParent());

        // The children get the same parent as this world, not this world.
        agentvector.setParent(parent);
        nodenetwork.setParent(parent);

        NSScope psc = parent.scope;
        // Both names resolve to this world's own scope, so either one in the parent scope reaches
        // it.
        psc.put(String.format("%s_vector", name), scope);
        psc.put(String.format("%s_network", name), scope);
    } // setParent

    public String toString() {
        return String.format("[Networld %s %s %s]",
                             name,
                             agentBase,
                             nodeBase);
    }

    public Node.Connexion connection(int a, int b) {
        return nodenetwork.connection(a, b);
    }

    public SimType getSimType() { return SimType.NETWORLD; }

    /**
     * A network has no hex grid or orientation, so these return fixed answers.
     */
    public boolean isHex() { return false; };
    public String getOrient() { return null; }

    public void changeParameter(String what, Object value)
        throws ScriptException {

        nodenetwork.changeParameter(what, value);
        agentvector.changeParameter(what, value);
    }

    public void connectNodes() { nodenetwork.connectNodes(); };

    public void findWrapper(String name, ArrayList<Simulator> list) {
        // Agent-vector matches are appended before node-network matches in the same list, which
        // sets the order in which MultiToggle builds its entries.
        agentvector.findWrapper(name, list);
        nodenetwork.findWrapper(name, list);
    }
} // NetWorld
