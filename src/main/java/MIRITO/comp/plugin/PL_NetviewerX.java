/*
 * Draws a node network as a JavaFX panel of nodes and links, with node colours and sizes taken
 * from the source network's variables. The constructor binds the named map entries to input pins,
 * and build reads display properties and creates the panel. prereset resolves the source network
 * by name, and reset must come after it because it reads that network. reset redraws every link,
 * then glean pushes a colour and radius for each node in the change scope, and every strobe
 * repeats glean.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.NetWorld;
import MIRITO.comp.Node;
import MIRITO.comp.NodeNetwork;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.AgentCellNetPane;
import MIRITO.comp.plugin.jfx.NetViewerXPanel;
import MIRITO.comp.util.Controller;

import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/*
 * Display plugin showing a node network with its links and node colours/sizes.
 */
public class PL_NetviewerX extends Plugin {
	public static final PType ptype = PType.DISPLAY;

	private static final int DEFROWS = 10;
	private static final int DEFCOLS = 10;
	private static final int DEFUNIT = 10;
	private static final int DEFDISPLAYINTERVAL = 0;

	private NetViewerXPanel panel;

	private int displayInterval;
	private InPin nSourcePin;
	private InPin aSourcePin;
	private InPin nColorOutPin;
	private InPin aColorOutPin;
	private InPin aSizeOutPin;

	private NodeNetwork nsource; //resolved source
	private boolean population_mode;

	private Object aSourceHandle;
	private Object aColorOutHandle;
	private Object aSizeOutHandle;
	private Object nSourceHandle; //(input) node network (source)
	private Object nColorOutHandle;
	private Object nSizeOutHandle;

	private InPin[] inpts; //Array of inputs

	private boolean tooltip = false;
	private boolean fstTime = true; //first time enabling
	private boolean sizing = false; //sizing
	private double largeSize = 100.0;
	private double smallSize = 0.0;
	private double radius = 5.0; //Radius of nodes
	private double sizeRange = 100.0;
	private double locol = 0.0;
	private double scale = 1.0; 

	private Map<Integer, NSScope> change_scope;

	/*
	 * plugin constructor
	 */
	public PL_NetviewerX(String name, Map<String, Object> properties, Map<String, Object> map) throws ScriptException {
		super(name, "NetviewerX", properties);
		String[] keys = new String[map.keySet().size()];
		int i = 0;
		for (String key : map.keySet()) {
			keys[i++] = key;
			// Each recognised key stores its value as a handle for a pin, and every key,
			// recognised or not, is passed to init so that a pin is declared for it.
			if (key.equals("nodesource"))
				nSourceHandle = map.get(key);
			else if (key.equals("agentsource"))
				aSourceHandle = map.get(key);
			else if (key.equals("nColorOut"))
				nColorOutHandle = map.get(key);
			else if (key.equals("nSizeOut"))
				nSizeOutHandle = map.get(key);
			else if (key.equals("aColorOut"))
				aColorOutHandle = map.get(key);
			else if (key.equals("aSizeOut"))
				aSizeOutHandle = map.get(key);
		}
		init(keys);
		// The color and size pins are looked up by name; any of them may be absent.
		aColorOutPin = (InPin) get("aColorOut");
		if (aColorOutPin != null)
			aColorOutPin.setExp(aColorOutHandle);
		nColorOutPin = (InPin) get("nColorOut");
		if (nColorOutPin != null)
			nColorOutPin.setExp(nColorOutHandle);
		// The source pins are looked up only when a handle was given, so they stay null otherwise.
		if (aSourceHandle != null) {
			aSourcePin = (InPin) get("agentsource");
			aSourcePin.setExp(aSourceHandle);
		}
		if (nSourceHandle != null) {
			nSourcePin = (InPin) get("nodesource");
			nSourcePin.setExp(nSourceHandle);
		}
		aSizeOutPin = (InPin) get("aSizeOut");
		if (aSizeOutPin != null)
			aSizeOutPin.setExp(aSizeOutHandle);
		// The array can hold null entries for absent pins, and reset skips those.
		inpts = new InPin[] { aColorOutPin, nColorOutPin, aSourcePin, nSourcePin, aSizeOutPin };
		this.properties = properties;
	}

	/*
	 * build method: reads the properties and creates the display panel
	 */
	protected void build(Simulator simulator) throws ScriptException {
		super.build(simulator);
		Controller controller = simulator.getController();

		tooltip = getProp("tooltip", true); //highlight on mouseover
		displayInterval = getProp("displayInterval", DEFDISPLAYINTERVAL);
		String caption = getProp("caption", "");
		boolean pinned = getProp("pinned", false);
		if (pinned) {
			caption = simulator.getName() + "." + caption;
		}

		int unit = getProp("unit", DEFUNIT);
		int rows = getProp("rows", DEFROWS);
		int cols = getProp("cols", DEFCOLS);
		population_mode = getProp("population_mode", false);
		boolean mapping = getProp("mapping", false);
		String nodeInit = getProp("nodeInit",null);
		// With mapping, the node count is the number of comma-separated entries in nodeInit, so
		// "a,b,c" gives 3; otherwise it defaults to rows*cols, 100 for the defaults.
		int count = mapping ? nodeInit.split(",").length : getProp("nodeCount",rows*cols);
		boolean fullConnect = getProp("fullConnect", true);
		String imageURL = getProp("imageURL",null);
		largeSize = getProp("largeNodeSize",100);
		smallSize = getProp("smallNodeSize",0);
		sizeRange = largeSize-smallSize;
		// unit / 4 is integer division before widening, so unit 10 gives 2.0 without mapping and
		// 10 / 2.5 = 4.0 with it.
		radius = (mapping) ? unit / 2.5 : unit / 4;
		sizing = getProp("nodeSizing", false);
		double maxWeight = ((Number) getProp("maxWt", 1.0)).doubleValue();
		String linkColor = getProp("linkColor", "black");
		String fixedMarker = getProp("fixedMarker", null);
		String background = getProp("background", "#aaaaaa");

		String[] nodeColors;
		String[] agentColors = null;
		Double[] agentValues = null;
		@SuppressWarnings("unused")
		Double[] cellValues = null;

		String[] colorNames;
		ScriptObjectMirror mColors;
		// The colors property is either a plain array of node colours or an object with separate
		// node and agent arrays. In the object form, agent and cell values default to the indices
		// 0..n-1 when they are not given.
		if (!(mColors = (ScriptObjectMirror) properties.get("colors")).isArray()) {
			nodeColors = ((ScriptObjectMirror) mColors.get("node")).to(String[].class);
			agentColors = ((ScriptObjectMirror) mColors.get("agent")).to(String[].class);
			Object mAgentValues = properties.get("agentValues");
			Object mCellValues = properties.get("cellValues");
			if (mAgentValues == null) {
				agentValues = new Double[agentColors.length];
				for (int i = 0; i < agentValues.length; i++) {
					agentValues[i] = new Double(i);
				}
			} else {
				agentValues = ((ScriptObjectMirror) mAgentValues).to(Double[].class);
			}
			if (mCellValues == null) {
				cellValues = new Double[nodeColors.length];
				for (int i = 0; i < cellValues.length; i++) {
					cellValues[i] = new Double(i);
				}
			} else {
				cellValues = ((ScriptObjectMirror) mCellValues).to(Double[].class);
			}
		} else {
			nodeColors = ((ScriptObjectMirror) properties.get("colors")).to(String[].class);
		}
		Integer numColors;
		if ((numColors = getProp("numAgentColors", -1)) > 0) {
			String[] ac=new String[numColors];
			Double[] av=new Double[numColors];
			for (int i = 0; i < numColors; i++) {
				ac[i]=agentColors[i];
				av[i]=agentValues[i];
			}
		}
		// numColors keeps this value and is read again below when the colour scale is computed.
		if ((numColors = getProp("numNodeColors", -1)) > 0) {
			String[] cc=new String[numColors];
			for (int i = 0; i < numColors; i++) {
				cc[i]=nodeColors[i];
			}
			colorNames = cc;
		}
		else colorNames = nodeColors;

		// Only the node colour list, possibly cut to numNodeColors, is passed to the panel.
		panel = new NetViewerXPanel(qualifiedName(), rows, cols, unit, maxWeight, linkColor, colorNames, fixedMarker,
				background, sizing, radius, tooltip, population_mode, mapping, count, nodeInit, caption, imageURL,
				fullConnect, seqNo, levNo);
		panel.initFX();

		Number hiColor;
		// The scale maps [loNodeColor, hiNodeColor] onto the colour indices. For example, 5
		// colours with lo 0 and hi 4 give (5-1)/(4-0) = 1.0, so a value of 2 selects index 2.
		if ((hiColor = (Number) getProp("hiNodeColor", null)) != null) {
			double hi=hiColor.doubleValue();
			double nc= (numColors==-1) ? nodeColors.length : numColors;
			locol = ((Number) getProp("loNodeColor", 0.0)).doubleValue();
			scale = (nc-1)/(hi-locol);
		}
		panel.setScale(scale,locol);
		if (controller != null) controller.addToCanvas(panel);
	}

	public void prereset(Clock clock, NSScope scope) throws ScriptException {
		super.prereset(clock, scope);
		// The source resolves only when its handle is a String naming a NetWorld, whose node
		// network is used, or a NodeNetwork itself. Any other handle leaves nsource unset.
		if (fstTime && nSourceHandle != null) {
			Simulator src = (nSourceHandle instanceof String) ? (Simulator) getParent().get(nSourceHandle) : null;
			if (src instanceof NetWorld) {
				nsource = ((NetWorld) src).nodenetwork;
			} else if (src instanceof NodeNetwork)
				nsource = (NodeNetwork) src;
		}
	}

	/*
	 * reset method used by parameterless calls from controller
	 */
	public void reset(Clock clock) throws ScriptException {
		super.reset(clock);
		// The change scope maps node indices to their scopes and is kept for glean and strobe.
		change_scope = nsource.getChangeScope();
		for (InPin ip : inpts)
			if (ip != null)
				ip.reset(clock);
		Collection<Node.Connexion> connexions = nsource.getConnexions();
		// The panel is cleared before every connexion is re-added, so links from an earlier run do
		// not remain.
		panel.reset();
		for (Node.Connexion c : connexions) {
			panel.addConnexion(c.source, c.target, c.strength, c.n_strength);
		}
		panel.updateLinks();
		glean();
	}

	/*
	 * glean the source node network;
	 */
	public void glean() {
		Vector<AgentCellNetPane.NetNode> data = new Vector<AgentCellNetPane.NetNode>();
		// Only nodes in the change scope are updated, and each one's NetNode is advanced and
		// collected into one batch for the panel.
		for (int focus : change_scope.keySet()) {
			NSScope scope = change_scope.get(focus);
			AgentCellNetPane.NetNode netNode = panel.getNetNode(focus);
			Double radus = radius;
			Double colorIdx = 0.0;
			if (population_mode) {
				Node n = nsource.nodes[focus];
				Integer agentCount = n.getMyAgentCount();
				// The radius grows with the agent count and has a floor of 5.0. For example,
				// radius 2.0, 50 agents, small 0 and range 100 give 2*2*50/100 = 2.0, which is
				// raised to 5.0.
				radus = Math.max(5.0, radius * 2.0 * ((double) agentCount - smallSize) / sizeRange);
				colorIdx = (scale * agentCount.doubleValue());
				netNode.next(colorIdx, radus,agentCount.toString());
			}
			else {
				// The colour index is the node's nColorOut value shifted by locol and scaled. It
				// stays 0.0 when there is no handle or the variable is unset.
				if (nColorOutHandle != null && scope.get(nColorOutHandle) != null)
					colorIdx = scale * (((Number) scope.get(nColorOutHandle)).doubleValue() - locol);
				if (sizing) {
					// Without an nSizeOut handle, the base radius is used as the size. For
					// example, radius 2.0, size 50, small 0 and range 100 give 2.0, which is then
					// held at a floor of 2.0.
					double sze = (nSizeOutHandle != null) ? ((Number) scope.get(nSizeOutHandle)).doubleValue() : radius;
					radus = Math.max(2.0, radius * 2.0 * (sze - smallSize) / sizeRange);
				}
				netNode.next(colorIdx, radus);
			}
			data.add(netNode);
		}
		panel.updateNodes(data);
	}

	/*
	 * strobe the source node network;
	 */
	public void strobe(double time, NSScope scope) throws ScriptException {
		glean();
	}
}
