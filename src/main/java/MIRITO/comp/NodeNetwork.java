/*
 * Builds a fixed-size network of nodes from a factory function and forwards each simulation phase
 * (setParent, reset, preProcess, iterate, postProcess, terminate) to every node in index order,
 * wrapping the work in swapIn and swapOut. The constructor registers the nodes, then applies
 * shared input-pin expressions to each of them, then creates one network-level OutPin per output
 * name of node 0. connectNodes builds links only while fstTime is true, so reConnect just rearms
 * it for the next call. For each output name, the changes map keeps the ids of nodes registered
 * during the current step, and reset and iterate empty it.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.Primops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class NodeNetwork extends Aggregator<Integer> implements Simulator.NodeContainer {
	/**
	 * Every link built by the nodes' connectUp calls; cleared and refilled on each rebuild.
	 */
	private ArrayList<Node.Connexion> connexions = new ArrayList<Node.Connexion> ();
	private boolean fstTime = true;
	public  NetWorld networld;
	private OutPin outpins[];
	/**
	 * Passed unchanged to each node's connectUp; takes two integers and returns a Double.
	 */
	private BiFunction<Integer,Integer,Double> nconnect;
	int outPinSize;
	public Node[] nodes;
	/**
	 * Holds node i's scope at index i; scripts see it as values and nscopes, and the NodeOutPin
	 * script factory receives it.
	 */
	public NSScope[] nscopes;
	private int count;
	public String[] ids;
	public String initString;
	
	public NodeNetwork (String name, BiFunction<Integer,NodeNetwork,Node> nnode, 
			int count, BiFunction<Integer,Integer,Double> nconnect, String idNodes, Map<String,Object> inpins, NetWorld networld) throws ScriptException {
		super(name);
		initScope();
		swapIn();
		this.nconnect = nconnect;
		this.networld = networld;
		this.count = count;
		this.initString = idNodes;
		// Comma-separated node ids, e.g. "a,b,c" gives ids[0] = "a"; when present it needs at
		// least count entries, because register reads ids[i] for each node, and a null or empty
		// string leaves ids null.
		if (initString!=null && !initString.isEmpty()) ids= this.initString.split(",");
		nodes = new Node[count];
		nscopes = new NSScope[count];
		// body and nodes name the same array, as do values and nscopes, so scripts see them fill
		// in as register runs below.
		saveProps("count",count,"body",nodes,"nodes",nodes,
				"NODES",primFix(Primops.get_nn("NODES")),
				"CONNECTION",primFix(Primops.get_nn("CONNECTION")),
				"values",nscopes,"nscopes",nscopes);
		savePrimops(Node.primops);
		
		// All nodes must exist before the pin setup below, because inPinSetup reads every node's
		// inpins and outPinSetup reads node 0's outpins.
		for (int i = 0; i < count; i++)
			register(nnode.apply(i,this), i);
		inPinSetup(inpins);
		outPinSetup();
		swapOut();
	}
	/**
	 * Applies each map entry to the in pin of the same name on every node; a null map does
	 * nothing.
	 */
	public void inPinSetup(Map<String,Object> inpins) throws ScriptException {
		if (inpins == null) return;
		for (String kx : inpins.keySet()) {
			Object expx = inpins.get(kx);
			// The raw entry is stored on the network before any conversion.
			put(kx, expx);
			// A non-number becomes its trimmed text, or, if that text starts with "function", the
			// script function it evaluates to; evaluation happens once and all nodes share the
			// result.
			if (!(expx instanceof Number)) {
				String ex = expx.toString().trim();
				if (ex.startsWith("function")) 
					expx = (ScriptObjectMirror) Engine.eval(ex);
				else expx = ex;
			}
			for (int i = 0; i < getCount(); i++) {
				inPinFix(kx,expx,i);
			}
		}
	}

	/**
	 * Nodes without a pin named kx are skipped; a number becomes a constant expression, while
	 * strings and script functions are bound with the node index, e.g. node 3 gets setExpFun(expx,
	 * 3).
	 */
	private void inPinFix(String kx, Object expx, int indexx) throws ScriptException {
		Node nodex = nodes[indexx];
		InPin pin = nodex.inpins.get(kx);
		if (pin == null) return;
		// The pin is marked fixed even when expx is a script object that is not a function and no
		// expression gets set.
		pin.setFixed(true);
 		if (expx instanceof Number) {
 			pin.setExp(expx);
 		} else
 	 	if (expx instanceof String) {
 			pin.setExpFun((String) expx,indexx);
 		} else 
 	 	if (expx instanceof JSObject) {
 			ScriptObjectMirror fx = (ScriptObjectMirror) expx;
 			if (fx.isFunction())
 				pin.setExpFun(fx,indexx);
 		}
	}
	/**
	 * Creates one OutPin per output name of node 0, stores it under that name and gives it an
	 * empty changes list; with no nodes nothing is created.
	 */
	private void outPinSetup() throws ScriptException {
		int i = 0;
		if (getCount() == 0) return;
		outPinSize = nodes[0].outpins.keySet().size();
		outpins = new OutPin[outPinSize];
		for (String kx : nodes[0].outpins.keySet()) {
			outpins[i++] = new OutPin(kx,this);
			put(kx,outpins[i-1]);
			changes.put(kx, new ArrayList<Integer>());
		}
	}
	public Node node(int i) {
		return nodes[i];
	}
	/**
	 * Returns the scope array, not the Node objects.
	 */
	public Object nodes() {
		return nscopes;
	}
	/**
	 * Runs once until reConnect or setFstTime(true) rearms it; per-node lists and strengths are
	 * cleared first so a rebuild does not add to old links.
	 */
	@Override
	public void connectNodes() {
		if (!fstTime) return;
		swapIn();
		fstTime = false;
		for (int i = 0; i < getCount(); i++) {
			Node n = nodes[i];
			n.connexions_in.clear();
			n.connexions_out.clear();
			n.outStrength = 0;
			n.inStrength = 0;
		}
		connexions.clear();
		for (int i = 0; i < getCount(); i++) {
			nodes[i].connectUp(Arrays.asList(nodes), nconnect, connexions);
		}
		// Normalization waits until every node has run connectUp, so it works on the full set of
		// links.
		for (int i = 0; i < getCount(); i++) {
			nodes[i].normalizeConnexions();
		}
		swapOut();
	}	
	
	@Override
	public void setParent(Simulator p) {
		swapIn();
		super.setParent(p);
		// The scope is recreated after super.setParent, then Super is bound twice: in the scope to
		// the parent's scope, and as a property to the parent simulator.
		scope = NSScope.createScope(this);
		scope.put("Super", getParent().scope);
		put("Super",getParent());
		for (OutPin op : outpins)
			op.setParent(p);
		for (int i = 0; i < getCount(); i++) {
			nodes[i].setParent(p);
		}
		swapOut();
	}	
	@Override
	public void reset(Clock c) throws ScriptException{
		swapIn();
		// Each reset gives scripts a fresh empty cache object.
		scope.put("cache", Engine.newObject());
		clock=c;
		if (getCount() == 0) return;
		clearChanges();
		for (int i = 0; i < getCount(); i++) {
			nodes[i].reset(c);
		}
		swapOut();
	}
	@Override
	public void preProcess(double time) throws ScriptException {
		swapIn();
		for (int i = 0; i < getCount(); i++)
			nodes[i].preProcess(time);
		swapOut();
	}
	@Override
	public void iterate() throws ScriptException {
		swapIn();		
		// Changes are cleared before the nodes iterate, so afterwards they hold only what nodes
		// registered during this step.
		clearChanges();
		for (int i = 0; i < getCount(); i++) {
			nodes[i].iterate();
		}
		swapOut();
	}
	/**
	 * Does not rebuild now; the next connectNodes call does.
	 */
	public void reConnect() throws ScriptException {
		setFstTime(true);
	}	
	@Override
	public void postProcess(double time) throws ScriptException {
		swapIn();
		for (int i = 0; i < getCount(); i++) {
			nodes[i].postProcess(time);
		}
		swapOut();
	}
	@Override
	public void terminate() throws ScriptException {
		swapIn();
		for (int i = 0; i < getCount(); i++)
			nodes[i].terminate();
		swapOut();
	}
	/**
	 * Empties each list but keeps its key, so names set by outPinSetup or setViewed stay
	 * registered.
	 */
	private void clearChanges() {
		changeScope.clear();
		for (String k : changes.keySet())
			changes.get(k).clear();
	}

	/**
	 * The agent's _id_ serves as the node index and must lie in 0..count-1.
	 */
	public Node addAgentToNode(Agent agent) {
		Node node = nodes[agent._id_.intValue()];
		node.addAgent(agent);
		return node;
	}
	
	private void register(Node node, int i) {
		node.setNodenetwork(this);
		if (ids != null) node.setCellId(ids[i]);
		nodes[i] = node;
		nscopes[i] = node.scope;		
		// Only nodes that belong to a world get their agents initialized.
		if (networld != null) node.initMyAgents();
	}
	/**
	 * Records that node te changed var during this step; var must already be a key of changes,
	 * created by outPinSetup or setViewed, or get returns null.
	 */
	public void register (String var, Node te) {
		changes.get(var).add(te.getId());
		changeScope.put(te.getId(), te.scope);
	}
	/**
	 * column indexes the row node's outgoing list in the order connectUp added the links.
	 */
	public Node.Connexion connection(int row, int column) {
		return nodes[row].connexions_out.get(column);
	}

	public Collection<Node.Connexion> getConnexions() {
		return connexions;
	}
	public NodeNetwork getNodeNetwork() {
		return this;
	}
	@Override
	public SimType getSimType() {
		return SimType.NODENETWORK;
	}

 	public int getCount() {
		return count;
	}
	public boolean isFstTime() {
		return fstTime;
	}
	public void setFstTime(boolean b) {
		this.fstTime = b;
	}

	/**
	 * Passes the change to every node; the network itself stores nothing.
	 */
	@Override
	public void changeParameter(String k, Object v) throws ScriptException {
		for (Node nn : nodes)
			nn.changeParameter(k,v);
	}

	/**
	 * Matches on node 0's type, so a network is found by its node type rather than its own name.
	 */
	@Override
	public void findWrapper(String name, ArrayList<Simulator> paths) {
		if (nodes[0].getType().equals(name))
			paths.add(this);
	}
	/**
	 * A network inside a world reports the world as its parent.
	 */
	@Override
	public Simulator getImmediateParent() {
		if (networld != null)
			return networld;
		else return super.getImmediateParent();
	}
	/**
	 * Only string arguments count; an existing list for that name is replaced by an empty one.
	 */
	public void setViewed(Object NodeIdx) {
		if (NodeIdx instanceof String)
			changes.put((String) NodeIdx, new ArrayList<Integer>());
	}
	/**
	 * Looks up the entry named after the network plus "_display" in the parent, which must be a
	 * Capsule; a network named net gives net_display.
	 */
	public Object getDisplay(int id) {
		NodeNetwork net = this;
		String dname = String.format("%s_display", net.getName(),id);
		return ((Capsule) net.getParent()).get(dname);
	}

}
