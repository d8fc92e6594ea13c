/*
 * Draws a node network on a JavaFX panel, colouring and sizing each node from values the network
 * records per node. The constructor reads the source, colour and size handles from the pin map,
 * and build turns properties into panel geometry, palette and a linear colour scale. prereset
 * looks up the source network by name before reset uses it: reset redraws all links and nodes, and
 * each strobe repaints the nodes from the network's current change scope.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.Node;
import MIRITO.comp.NodeNetwork;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.AgentCellNetPane;
import MIRITO.comp.plugin.jfx.NetViewerPanel;
import MIRITO.comp.util.Controller;
import MIRITO.util.JNSTools;

import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

//--- paraminitS
public class PL_Netviewer extends Plugin {
    public static final PType ptype = PType.DISPLAY;
    private static final int DEFROWS               =     10;
    private static final int DEFCOLS               =     10;
    private static final int DEFUNIT               =     10;
    private static final int DEFDISPLAYINTERVAL    =      0;
    //--- paraminitE

    //--- classspecific instance data fields
    private NetViewerPanel panel;
    private InPin[] inpts;

    //--- paraminitsS
    private int displayInterval;
    private int unit;
    private InPin sourcePin;
    private NodeNetwork source;
    /**
     * Handles from the pin map: the source network's name and the keys read from each node's scope
     * for colour and size.
     */
    private Object sourceHandle, colorOutHandle, sizeOutHandle;
    //--- paraminitsE
    private boolean tooltip = false;
    private boolean fstTime = true;
    private boolean sizing = false;
    private boolean useNode = false;
    /**
     * Size bounds of the node-size value, used to scale radii when nodeSizing is on; sizeRange is
     * their difference.
     */
    private double largeSize = 100d, smallSize = 0d, radius = 5.0, sizeRange = 100.;
    private double scale = 1d;
    /**
     * Per-node scopes of the source network, keyed by node id; reset fetches it and glean walks
     * it.
     */
    private Map<Integer, NSScope> change_scope;
    /**
     * Value mapped to the first palette colour, paired with scale.
     */
    private Double locol = 0.0d;

    /**
     * Every pin key is passed to init, but only the source pin is wired to an expression and kept
     * in inpts.
     */
    public PL_Netviewer (String iname, Map<String, Object> properties, Map<String, Object> initPins) 
	throws ScriptException {
        super(iname, "Netviewer", properties);
        String[] pred = new String[initPins.keySet().size()];
        int idx = 0;
        for (String k : initPins.keySet()) {
            pred[idx++] = k;
            if (k.equals("source")) {
                sourceHandle = initPins.get(k);
            } else if (k.equals("nColorOut")) {
                colorOutHandle = initPins.get(k);
            } else if (k.equals("nSizeOut")) {
                sizeOutHandle = initPins.get(k);
            }
        }
        init(pred);
        //---paraminitS inpintializations
        sourcePin = (InPin) get("source");
        sourcePin.setExp(sourceHandle);
        //---paraminitE
        inpts = new InPin[]{sourcePin};
        this.properties = properties;
    }

    @Override
    protected void build(Simulator parent)
        throws ScriptException {
        super.build(parent);
        Controller c = parent.getController();
        //---paraminittraceS
        tooltip = getProp("tooltip", true);
        displayInterval = getProp("displayInterval", DEFDISPLAYINTERVAL);
        String caption = getProp("caption", "");
        boolean pinned;
        if (pinned = getProp ("pinned", false)) {
            caption = parent.getName() + "." + caption;
        } 
        unit = getProp ("unit", DEFUNIT);
        int rows = getProp ("rows", DEFROWS);
        int cols = getProp ("cols", DEFCOLS);
        boolean mapped = getProp("mapping", false);
        String init = getProp("init", null);
        int count;
        // In mapping mode the node count is the number of comma-separated entries in "init", which
        // must then be set; otherwise it is "count", defaulting to rows * cols.
        if (mapped) {
            String[] map = init.split(",");
            count = map.length;
        } else {
            count = getProp("count", rows * cols);
        }
        boolean fc = getProp("fullConnect", true);
        String imageurl;
        imageurl = getProp("imageURL", null);
        useNode = getProp("useNode", false);
        largeSize = getProp("largeNodeSize", 100);
        smallSize = getProp("smallNodeSize", 0);
        sizeRange = largeSize - smallSize;
        // Unmapped nodes use a quarter of the unit in integer division, so a unit of 10 gives a
        // radius of 2.
        radius = mapped ? unit: unit/4;
        sizing = getProp("nodeSizing", false);
        double maxwt = ((Number) getProp("maxWt", 1.0)).doubleValue();
        String linkColor = getProp("linkColor", "black");
        String fixedMarker = getProp("fixedMarker", null);
	String bgcolor = getProp("background", "#aaaaaa");
        String[] colors = ((ScriptObjectMirror) properties.get("colors")).to(String[].class);
        int nodecolors;
        // "numNodeColors" takes priority over "numColors"; a positive count keeps only that many
        // leading colours of the required "colors" array.
        if ((nodecolors = getProp("numNodeColors", -1)) == -1) {
            nodecolors = getProp("numColors", -1);
        }
        if (nodecolors > 0) {
            String[] trimmed = new String[nodecolors];
            for (int i = 0; i < nodecolors; i++) {
                trimmed[i] = colors[i];
            }
            colors = trimmed;
        }
        panel = new NetViewerPanel (qualifiedName(), rows, cols, unit, maxwt, linkColor, colors, fixedMarker, bgcolor, 
				    sizing, radius, tooltip, mapped, count, init, caption, imageurl, fc, useNode, seqNo, levNo);
        panel.initFX();
        Number hcnum;
        if ((hcnum = getProp("hiNodeColor", null)) == null) {
            hcnum = getProp("hiColor", null);
        }
        // Setting a high colour value enables linear colour scaling; without it scale stays 1 and
        // locol 0.
        if (hcnum != null) {
            double hicol = hcnum.doubleValue();
            double nc = (nodecolors == -1) ? (double) colors.length: (double) nodecolors;
            if ((hcnum = getProp("loNodeColor", null)) == null) {
                hcnum = getProp("loColor", 0.0d);
            }
            locol = hcnum.doubleValue();
            // Maps [locol, hicol] onto palette indices 0 to nc-1: with 5 colours, lo 0 and hi 100,
            // scale is 0.04 and a value of 50 maps to 2.0.
            scale = (nc - 1.0d) / (hicol - locol);
        }
        panel.setScale(scale, locol);
        //---paraminittraceE
        if (c != null) c.addToCanvas(panel);
    }

    @Override
    public void prereset (Clock clock, NSScope addressbook) throws ScriptException {
        super.prereset(clock, addressbook);
        // The source is resolved only when its handle is a String, and it is told which colour key
        // is being viewed.
        if (fstTime) {
            source = (sourceHandle instanceof String) ? 
                (NodeNetwork) getParent().get(sourceHandle): null;
            if (source != null) source.setViewed(colorOutHandle);
        }
    }

    @Override
    public void reset (Clock clock)
        throws ScriptException {
        super.reset(clock);
        // Needs a source resolved by prereset; the change scope is fetched again on every reset.
        this.change_scope = this.source.getChangeScope();
        for (InPin p : inpts) {
            p.reset(clock);
        }
        // The panel is cleared, then every connexion is added with its strengths before links and
        // nodes are redrawn.
        Collection<Node.Connexion> conns = source.getConnexions();
        panel.reset();
        for (Node.Connexion c : conns) {
            panel.addConnexion(c.source, c.target, c.strength, c.n_strength);
        }
        panel.updateLinks();
        glean();
    }

    public void glean () {
        Vector<AgentCellNetPane.NetNode> nodes = new Vector<>();
        // Each node gets one colour and radius per pass, and the panel updates them all together
        // at the end.
        for (int id : change_scope.keySet()) {
            NSScope changes = change_scope.get(id);
            AgentCellNetPane.NetNode n = panel.getNetNode(id);
            Double color = 0.0d;
            String source = "";
            double rad = radius;
            // Plain mode maps the colour value through scale and locol, and a node without one
            // keeps colour 0; useNode mode instead passes the value as a string with colour -1.
            if (!useNode && colorOutHandle != null && changes.get(colorOutHandle) != null) {
                Number vla = JNSTools.valToInt(changes.get(colorOutHandle));
                color = scale * (vla.doubleValue() - locol);
            } else if (useNode) {
                color = -1d;
                source = (String) changes.get(colorOutHandle);
            }
            if (sizing) {
                double sval = changes.get(sizeOutHandle) == null ? 0.0: JNSTools.valToInt(changes.get(sizeOutHandle)).doubleValue();
                // Radius grows linearly with the size value and has a floor of unit/8: unit 10
                // unmapped, radius 2, range 0 to 100 and value 50 give max(1, 2 * 2 * 0.5) = 2.
                rad = Math.max(unit/8, 2 * radius * (sval-smallSize)/sizeRange);
            }
            if (useNode) {
                n.next(source, rad);
            } else {
                n.next(color, rad);
            }
            nodes.add(n);
        }
        panel.updateNodes(nodes);
        return;
    }

    @Override
    public void strobe (double notused, NSScope blackboard)
        throws ScriptException {
        // Each step only repaints the nodes; links are redrawn only on reset.
        glean();
    }
}
