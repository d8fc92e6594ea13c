/*
 * Shows the agents of an agent vector in a 3D JavaFX panel, with one record per agent holding x, y
 * and z, two initial angles, a wrap flag, a color index and a radius. The constructor binds the
 * source, colorOut and aSize expressions to pins, build reads the display properties including the
 * plane count and creates the panel, and the first prereset finds the source by name in the
 * parent. Each reset seeds the panel with records for the agents in the source's change lists.
 * Each strobe hands births and deaths to the panel, updates records for agents whose location,
 * color or size changed, then renders.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.Agent;
import MIRITO.comp.AgentVector;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.SimWorld;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.AgentCellNetPane;
import MIRITO.comp.plugin.jfx.AgentViewer3DPanel;
import MIRITO.comp.util.Controller;
import MIRITO.util.JNSTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * 3D Viewer for an agent vector.
 *   With colorAssigned, the color expression gives a number that indexes the color list,
 *   like 0 for first, 1 for second, etc.
 *   A color expression is not required since colors are otherwise given round robin by agent id.
 */

public class PL_AgentViewer3D extends Plugin {
  public final static PType ptype = PType.DISPLAY;

  private static final int DEFDISPLAYINTERVAL = 100;
  private static final int DEFDURATION = 50;

  private static final int DEFWIDTH = 300;
  private static final int DEFHEIGHT = 300;
  private static final int DEFUNIT = 10;
  private static final int DEFROWS = 30;
  private static final int DEFCOLS = 30;
  private static final int DEFPLANES = 30;

  private AgentViewer3DPanel  panel;

  /**
   * Read from the displayInterval property in build, defaulting to 100.
   */
  private int displayInterval;

  /**
   * Both stay null when xprs has no colorOut or aSize key.
   */
  private InPin colorOutPin, aSizePin;
  private AgentVector source = null;
  private InPin sourcePin;
  /**
   * Expressions taken from xprs by port name; colorOutHandle and aSizeHandle also key the change
   * map and each agent's scope.
   */
  private Object  sourceHandle=null, colorOutHandle=null, aSizeHandle=null;
  private InPin[] inpts;

  /**
   * Color count after any numColors cut; the default index is agent id modulo this, so id 9 with 4
   * colors gives 1.
   */
  private int acolLen;
  private boolean sizing=false, colorAssigned=false;
  /**
   * Limits the source lookup in prereset to its first call.
   */
  private boolean fstTime = true;
  private double largeSize = 100;// default large size
  private double smallSize = 0;// default small size
  private double radius = 5;
  /**
   * Span that scales aSize values into radii, 100 with the defaults; build recomputes it from the
   * properties.
   */
  private double sizeRange = largeSize -smallSize;

  /**
   * Lists of agent ids keyed by the birth, death and location names of AgentVector and by the
   * color and size expressions.
   */
  private Map<String,ArrayList<Integer>> changes;
  /**
   * Each agent's scope by id, in which the color and size expressions are read.
   */
  private Map<Integer, NSScope> scopes;
  
  public PL_AgentViewer3D (String alabel, Map<String,Object> p, Map<String,Object> xprs) throws ScriptException {
    super(alabel, "AgentViewer3D", p);
    // Every key of xprs becomes an input port, in the map's iteration order.
    String[] inputPorts = new String[xprs.keySet().size()];
    int i = 0;
    for (String inPort: xprs.keySet()) {
      inputPorts[i++] = inPort;
      if (inPort.equals("source")) sourceHandle = xprs.get(inPort);
      else if (inPort.equals("colorOut")) colorOutHandle = xprs.get(inPort);
      else if (inPort.equals("aSize")) aSizeHandle = xprs.get(inPort);
    }
    // The ports must exist before this.get can return the pins below.
    init(inputPorts);
    
    colorOutPin = (InPin) this.get("colorOut"); 
    if (colorOutPin != null) colorOutPin.setExp(colorOutHandle);
    sourcePin = (InPin) this.get("source");
    // Used without a null check, so xprs must contain a source key.
    sourcePin.setExp(sourceHandle);//note possibly other input pins to be used
    aSizePin   = (InPin) this.get("aSize");
    if (aSizePin != null) aSizePin.setExp(aSizeHandle);//note possibly other input pins to be used
    // Gathered so reset can reset each pin; null entries are skipped there.
    inpts = new InPin[] {colorOutPin, sourcePin, aSizePin};
   this.properties = p;
  }

  /**
   * Reads display settings, including the plane count for depth, builds the 3D panel and adds it
   * to the controller's canvas when there is one. The "colors" and "agentValues" properties must
   * be present as script arrays.
   */
  protected void build (Simulator parentSim) throws ScriptException {
    super.build(parentSim);
    Controller controller = parentSim.getController();
    int width = getProp("width",DEFWIDTH),
        height = getProp("height",DEFHEIGHT),
        unit = getProp("unit", DEFUNIT),
        rows = getProp("rows", DEFROWS),
        cols = getProp("cols", DEFCOLS),
      planes = getProp("planes", DEFPLANES);
    boolean images = getProp("images", false);
    int duration = getProp("duration", DEFDURATION);
    String[]  acols = ((ScriptObjectMirror) properties.get("colors")).to(String[].class);
    Double[] aVals = ((ScriptObjectMirror)properties.get("agentValues")).to(Double[].class);
    String caption = getProp("caption","");
    boolean pinned = getProp("pinned", false);
    if (pinned) caption = parentSim.getName() + "." + caption;

    radius = ((Number) getProp("radius", 5.0)).doubleValue();
    sizing = getProp("sizing", false);
    colorAssigned = getProp("colorAssigned", false);
    int colorNums = getProp("numColors", -1);
    // Keeps only the first numColors entries of both arrays; numColors must not exceed either
    // array's length or the copy throws.
    if (colorNums>0) {
       String[] anum = new String[colorNums];
       Double[] value = new Double[colorNums];
       for (int i=0; i<colorNums; i++) {
         anum[i]= acols[i];
         value[i] = aVals[i];
       }  
       acols = anum;
       aVals = value;
    }
    acolLen = acols.length;
    displayInterval = getProp("displayInterval", DEFDISPLAYINTERVAL);
    
    panel = new AgentViewer3DPanel(qualifiedName(), rows, cols, planes, unit, width, height, 
        duration, images, acols, aVals, caption, seqNo, levNo);
    panel.initFX();
    largeSize = getProp("largeSize", 100);// large size from properties if there, else 100
    smallSize = getProp("smallSize", 0);// small size from properties if there, else 0
    sizeRange = largeSize -smallSize;
    if (controller != null) controller.addToCanvas(panel);
  }

  public void  prereset(Clock c, NSScope s) throws ScriptException {
    super.prereset(c, s);
    if (fstTime) {
      // Only a String handle is looked up; a SimWorld gives its agent vector, and any other result
      // leaves source null.
      Object o = sourceHandle instanceof String? getParent().get(sourceHandle): null;
      AgentVector av;
      if (o != null) {
        if (o instanceof AgentVector)  av = (AgentVector)o; 
        else if (o instanceof SimWorld) av = ((SimWorld)o).agentvector; 
        else av = null;
      }
      else av = null;
      source = av;
      fstTime = false;
    }
  }

// update display for births and/or deaths
  private void birthsDeaths() throws ScriptException {
    // Each born agent's 3D record is built from its current x, y and z, angles, wrap flag, color
    // and radius, then passed to the panel with the ids of agents that died.
    ArrayList<Integer> bagentIDs = changes.get(AgentVector.birthname);
    ArrayList<AgentCellNetPane.AgentRec3D> add = new ArrayList<>();
    for (int i: bagentIDs) {
      Agent agent = source.vector.get(i);
      NSScope ascope = scopes.get(i);
      double xi = agent.getX(), yi = agent.getY(), zi = agent.getZ();
      double theta = agent.get_init_theta_();
      // Both theta and phi are filled from get_init_theta_.
      double phi = agent.get_init_theta_();
      boolean wrapped = agent.isWrapped();
      // Reads the index from the agent's colorOut value when colorAssigned is set, else cycles
      // through the colors by agent id.
      Double ci = colorAssigned? 
           JNSTools.valToInt(ascope.get(colorOutHandle)).doubleValue() 
        : (double) (agent.getId() % acolLen);
      double ar = radius;
  		if (sizing ) {
  		  double a = JNSTools.valToInt(ascope.get(aSizeHandle)).doubleValue();
  		  // Maps the size value linearly onto 0 to twice the radius, floored at 2: radius 5 with
  		  // range 0 to 100 gives 8 for a value of 80 and 2 for a value of 15.
  		  ar = Math.max(2, 2*radius * (a - smallSize)/sizeRange);
  		}

      AgentCellNetPane.AgentRec3D arec = 
          panel.createAgentRec3D(i, xi, yi, zi, wrapped, ci.doubleValue(), ar, theta, phi);
      add.add(arec);
    }
    ArrayList<Integer> dagentIDs = changes.get(AgentVector.deathname);
    panel.addBirthsDeaths(add, dagentIDs);
  }

// update display for changes
	@SuppressWarnings("unchecked")
	private void glean(boolean first) throws ScriptException {
    // A set, so an agent in several change lists is handled once.
    HashSet<Integer> agentIDs = new HashSet<>();
    Agent agent; NSScope ascope;
    double xi, yi, zi; boolean wrapped=false;
    // Declared outside the loop, so without sizing every record keeps the base radius.
    double ar = radius;

    agentIDs.addAll(changes.get(AgentVector.locname));
    if (colorOutHandle != null) agentIDs.addAll(changes.get(colorOutHandle));
    if (aSizeHandle != null) agentIDs.addAll(changes.get(aSizeHandle));
    Vector<AgentCellNetPane.AgentRec3D> aRecs = new Vector<>();
    for (int i: agentIDs) {
      agent = source.vector.get(i);
      ascope = scopes.get(i);
      xi = agent.getX();  yi = agent.getY();  zi = agent.getZ();
      if (first) wrapped = agent.isWrapped();
      Double ci = colorAssigned? 
                   JNSTools.valToInt(ascope.get(colorOutHandle)).doubleValue() 
                : (double) (agent.getId() % acolLen);
  		if (sizing) {
  		  double a = JNSTools.valToInt(ascope.get(aSizeHandle)).doubleValue();
  		  ar = Math.max(2, 2*radius * (a - smallSize)/sizeRange);
  		}
      AgentCellNetPane.AgentRec3D arec;
      // With first set, the panel's existing record is cast to the 3D type and moved to the new
      // values; otherwise a new 3D record is made.
      if (first) { 
        arec = (AgentCellNetPane.AgentRec3D)panel.getAgentRec(i);
        arec.next(xi, yi, zi, wrapped, ci.doubleValue(), ar);
        aRecs.add(arec);
      }
      else {
        double theta = agent.get_init_theta_();
        double phi = agent.get_init_theta_();
        arec = panel.createAgentRec3D(i, xi, yi, zi, wrapped, ci.doubleValue(), ar, theta, phi);
        aRecs.add(arec); //the new agentRec
      }
    }
    panel.updateData(aRecs);
  }

  public void reset(Clock c) throws ScriptException {
    super.reset(c);
    changes = source.getChanges();
    scopes = source==null? null : source.vscopes;
    for (InPin in: inpts) if (in != null) in.reset(c);
    panel.reset();
    
//  panel initialized with source agent data at 1st reset pass
    glean(false);
    panel.resetData();
  }

  public void strobe (double t, NSScope  scope) throws ScriptException {
    // Births go first so records of new agents exist before glean(true) fetches records by id.
    birthsDeaths();
    glean(true);

    // The clock's delay, cut to an int, sets the render delay.
    panel.render((int)clock.delay);
  }

	@Override
	public void stop(double t, NSScope  scope) throws ScriptException {
		super.stop(t, scope);
    // Renders with a null delay when the run stops, as terminate does.
    panel.render(null);
  }

	@Override
	public void restart(double t, NSScope s) {
	  // Adds nothing to the inherited restart; the panel is not rendered here.
	  super.restart(t, s);
	}

	@Override
  public void terminate(double t, NSScope  scope) throws ScriptException  {
		super.terminate(t, scope);
    panel.render(null);
  }
}
