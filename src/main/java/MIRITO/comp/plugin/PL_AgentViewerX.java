/*
 * Drives a display plugin that draws agents and cells on a square or hexagonal grid panel and
 * keeps it in step with a running simulation. build reads the properties, resolves the cell
 * source, builds the color tables and creates either an AgentViewerXPanel or a
 * HexAgentViewerXPanel. prereset resolves the agent source once and, in interactive mode,
 * publishes script functions backed by the cellBucket and agentBucket maps. reset takes change
 * maps and scopes from the sources and sends a full cell snapshot and agent set to the panel. Each
 * strobe then sends births and deaths, changed agents and changed cells, and renders. The calls
 * must come in the order build, prereset, reset, strobe, because each reads fields set by the one
 * before.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.Agent;
import MIRITO.comp.AgentVector;
import MIRITO.comp.CellMatrix;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.SimWorld;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.AgentCellNetPane;
import MIRITO.comp.plugin.jfx.AgentCellNetPane.AgentRec;
import MIRITO.comp.plugin.jfx.AgentViewerXPanel;
import MIRITO.comp.plugin.jfx.HexAgentViewerXPanel;
import MIRITO.comp.plugin.jfx.util.AgentViewerPane;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNCanvasPanel;
import MIRITO.util.JNSTools;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.script.ScriptException;
import javax.swing.JFrame;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class PL_AgentViewerX extends Plugin {
	public final static PType ptype = PType.DISPLAY;
    public static final String aDisplayOutHandle = "Display";
	// Property defaults
    private static final int DEFDISPLAYINTERVAL = 100, DEFDURATION = 50, DEFWIDTH = 300, DEFHEIGHT = 300;
	private final static int DEFUNIT = 10, DEFROWS = 30, DEFCOLS = 30;
	private AgentViewerPane panel;
	private int displayInterval; // graphics output interval
	private AgentVector asource = null; // Supplier of agents (data)
  private CellMatrix csource = null; // Supplier of cells (data)
  /**
   * Expressions taken from the constructor's exprs map, keyed by role; a String source handle is
   * looked up by name among the parent's children.
   */
  private Object
      aSourceHandle = null,
      aColorOutHandle = null,
      aSizeOutHandle = null,
      cSourceHandle = null,
      cColorOutHandle = null;
  private InPin aColorOutPin, cColorOutPin, aSizeOutPin, aSourcePin, cSourcePin;
  /**
   * Collects all five pins so reset can reset every one that is not null.
   */
  private InPin[] inpts;
	/**
	 * Number of agent colors after any numAgentColors cut; it is the modulus for the default agent
	 * color, agent id mod acolLen.
	 */
	private int acolLen;
  private int cDefColIdx;
	/**
	 * fstTime limits prereset's one-time setup to the first call; empty is set by setEmpty so the
	 * next interactive prereset clears cellBucket first.
	 */
	private boolean images = false,
            sizing = false,
            agentColorAssigned = false,
            fstTime = true,
            hex = false,
            interactive = false,
            tooltip = true,
            staticCell = false,
            empty = false,
            useAgent = false,
            useCell = false,
            useDisplay = false,
            discrete = false;

	private String hexOrient = "FLAT";
  /**
   * sizeRange is computed here from the initial sizes and recomputed in build after largeSize and
   * smallSize are read; scale and locol map cell values to color indices.
   */
  private double largeSize = 100.0,
          smallSize = 0.0,
          radius = 5,
          sizeRange = largeSize - smallSize,
          cDefCol,
          scale,
          locol;
	private int
    rows,
    cols;

  /**
   * cellBucket maps cell ids built like idMaker's ("C3:4") to color values; agentBucket maps agent
   * ids to the map form of their AgentRec.
   */
  private Map<String, Double> cellBucket;
  private Map<Integer, Map<String, Object>> agentBucket;
  /**
   * achanges maps a change category or variable handle to the ids of the agents it lists; cchanges
   * maps the cell color handle to changed cell ids.
   */
  private Map<String, ArrayList<Integer>> achanges;
  private Map<String, ArrayList<String>> cchanges;
  private Map<String, NSScope> cchange_scope;
  private Map<Integer, NSScope> ascopes;
  /**
   * Per-cell scopes from the cell source, indexed [row][col] and read for the full snapshot in
   * reset.
   */
  private NSScope [][] cscopes;
	private int unit;

  /**
   * Every key of exprs becomes a role in iteration order, including keys not matched below; only
   * the five known keys also keep their expression in a handle field.
   */
  public PL_AgentViewerX (String name, Map<String,Object> attrs, Map<String, Object> exprs) throws ScriptException {
		super(name, "AgentViewerX", attrs);
		String[] roles = new String[exprs.keySet().size()];
		int i = 0;
	    for (String k : exprs.keySet()) {
	    	roles[i++] = k;
	    	if (k.equals("cellsource")) {
	    		cSourceHandle = exprs.get(k);
	    	}
	    	else if (k.equals("agentsource")) {
	    		aSourceHandle = exprs.get(k);
	    	}
	    	else if (k.equals("aColorOut"))
	    		aColorOutHandle = exprs.get(k);
	    	else if (k.equals("cColorOut"))
	    		cColorOutHandle = exprs.get(k);
	    	else if (k.equals("aSizeOut"))
	    		aSizeOutHandle = exprs.get(k);
	    }
	    init(roles);
	    // The agent and cell color pins are fetched by name; either may be absent.
	    aColorOutPin = (InPin) get("aColorOut");
	    if (aColorOutPin != null)
	    	aColorOutPin.setExp(aColorOutHandle);
	    cColorOutPin = (InPin) get("cColorOut");
	    if (cColorOutPin != null)
	    	cColorOutPin.setExp(cColorOutHandle);
	    // The source pins are fetched only when a handle was given, so they stay null otherwise,
	    // and inpts and reset accept that.
	    if (aSourceHandle != null) {
	    	aSourcePin = (InPin) get("agentsource");
	    	aSourcePin.setExp(aSourceHandle);
	    }
	    if (cSourceHandle != null) {
	    	cSourcePin = (InPin) get("cellsource");
	    	cSourcePin.setExp(cSourceHandle);
	    }
	    aSizeOutPin = (InPin) get("aSizeOut");
	    if (aSizeOutPin != null) {
	    	aSizeOutPin.setExp(aSizeOutHandle);
	    }
	    inpts = new InPin[] {aColorOutPin, cColorOutPin, aSourcePin, cSourcePin, aSizeOutPin};
	    // build reads colors, cellInit and agentInit straight from this map, so it must be the
	    // attrs given here.
	    this.properties = attrs;
	 }
	@SuppressWarnings("unchecked")
	@Override
	protected void build (Simulator parent) throws ScriptException {
		super.build(parent);
		Controller ctrlr = parent.getController();
		unit = getProp("unit", DEFUNIT);
		rows = getProp("rows", DEFROWS);
		cols = getProp("cols", DEFCOLS);
		images = getProp("images", false);
		interactive = getProp("interactive", false);
		cDefColIdx = getProp("defCellColor", 0);
		tooltip = getProp("tooltip", true);
		// Read through Number so that both an integer and a floating script value are accepted.
		radius = ((Number) getProp("radius", 5.0)).doubleValue();
		sizing = getProp("agentSizing", false);
		agentColorAssigned = getProp("agentColorAssigned", false);
		useAgent = getProp("useAgent", false);
		useCell = getProp("useCell", false);
		useDisplay = getProp("useDisplay", false);
		staticCell = getProp("staticCell", false);
		int duration = getProp("duration", DEFDURATION);
		// colors must be set, because it is dereferenced below without a null check.
		ScriptObjectMirror colors = (ScriptObjectMirror) properties.get("colors");
		// Only a String handle is resolved; a SimWorld contributes its cellmatrix, and any other
		// result leaves csource null.
		if (cSourceHandle != null) {
			Simulator source = cSourceHandle instanceof String ?
								(Simulator) getParent().get(cSourceHandle)
							   : null;
			if (source instanceof SimWorld)
        csource = ((SimWorld) source).cellmatrix;
			else if (source instanceof CellMatrix)
        csource = (CellMatrix) source;
		}
		String caption;
		if (csource != null) {
			// The hexagonal panel is chosen only when a cell source exists and its layout is
			// "hexagonal", in any case.
			hex = csource.getLayout().equalsIgnoreCase("hexagonal");
			hexOrient = csource.getOrient();
		}
		boolean pinned;
        caption = getProp("caption", "");
        // A pinned caption gets the parent's name in front, so a parent "world" and caption "map"
        // give "world.map".
        if (pinned = getProp("pinned", false))
            caption = parent.getName() + "." + caption;
		agentColorAssigned = getProp("agentColorAssigned", false);
		String[] cellColors, agentColors = null;
		Double[] agentValues = null, cellValues = null;
		// colors has two forms. An array gives cell colors only, with values 0..n-1; for example
		// ["red","blue","green"] gives 0.0, 1.0, 2.0, and agentColors stays null. An object gives
		// "cell" and "agent" arrays, with optional value arrays.
		if (colors.isArray()) {
          cellColors = ((ScriptObjectMirror) properties.get("colors")).to(String[].class);
          cellValues = new Double[cellColors.length];
          for (int i = 0; i < cellValues.length; ++i)
            cellValues[i] = new Double(i);
        } else {
		  cellColors = ((ScriptObjectMirror) colors.get("cell")).to(String[].class);
          agentColors = ((ScriptObjectMirror) colors.get("agent")).to(String[].class);
          Object oAvalues = properties.get("agentValues");
          Object oCvalues = properties.get("cellValues");
          if (oAvalues == null) {
            agentValues = new Double[agentColors.length];
            for (int i = 0; i < agentValues.length; ++i)
              agentValues[i] = new Double(i);
          }
          else
            agentValues = ((ScriptObjectMirror) oAvalues).to(Double[].class);
          if (oCvalues == null) {
            cellValues = new Double[cellColors.length];
            for (int i = 0; i < cellValues.length; ++i)
              cellValues[i] = new Double(i);
          }
          else
            cellValues = ((ScriptObjectMirror) oCvalues).to(Double[].class);
          // cDefCol is the cell value at index defCellColor and becomes the default of the script
          // cell color function; the array form leaves it at 0.0.
          cDefCol = (cellValues.length == 0) ? 0.0 : cellValues[cDefColIdx];
        }
				// numAgentColors keeps the first n agent colors and values, so it needs the object
				// form of colors and n no larger than both arrays.
				Integer numColors = getProp("numAgentColors", -1);
				if (numColors > 0) {
					String[] newSchema = new String[numColors];
					Double[] newValues = new Double[numColors];
					for (int i = 0; i < numColors; ++i) {
						newSchema[i] = agentColors[i];
						newValues[i] = agentValues[i];
					}
					agentColors = newSchema;
					agentValues = newValues;
				}
        acolLen = (agentColors == null) ? 0 : agentColors.length;
				// Only the cell color names are cut here; cellValues keeps its full length.
				numColors = getProp("numCellColors", -1);
				if (numColors > 0) {
					String[] newSchema = new String[numColors];
					for (int i = 0; i < numColors; ++i)
						newSchema[i] = cellColors[i];
					cellColors = newSchema;
				}
		// The standalone frame is only sized and centered, clamped to the screen. Later, the panel
		// is handed to ctrlr only when there is one.
		if (ctrlr == null) {
			JFrame display = new JFrame();
			int x = getProp("width", DEFWIDTH);
			int y = getProp("height", DEFHEIGHT);
			int fExtra = 50;
			display.setPreferredSize(new Dimension(x + fExtra, y + fExtra));
			display.setSize(display.getPreferredSize());
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension f = display.getPreferredSize();
			if (f.height > d.height)
				f.height = d.height;
			if (f.width > d.width)
				f.width = d.width;
			display.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
		}
		// displayInterval is read here.
		displayInterval = getProp("displayInterval", DEFDISPLAYINTERVAL);
    if (!hex) {
      panel =
          new AgentViewerXPanel(
              qualifiedName(),
              rows,
              cols,
              unit,
              duration,
              images,
              agentColors,
              cellColors,
              agentValues,
              cellValues,
              radius,
              tooltip,
              caption,
              interactive,
              cDefColIdx,
              staticCell,
              useAgent,
              useCell,
              ctrlr,
              this,
              seqNo, levNo);
    }
	else {
		AgentCellNetPane.Orientation orient;
		// valueOf throws IllegalArgumentException when the upper-cased orientation names no
		// Orientation constant.
		orient = AgentCellNetPane.Orientation.valueOf(hexOrient.toUpperCase());
		// Since sin(PI/6) is 0.5, hexSize is about half of unit; for example unit 10 gives about
		// 5.0.
		double hexSize = unit * (1 - Math.sin(Math.PI / 6));
      panel =
          new HexAgentViewerXPanel(
              qualifiedName(),
              rows,
              cols,
              hexSize,
              duration,
              images,
              agentColors,
              cellColors,
              agentValues,
              cellValues,
              radius,
              tooltip,
              caption,
              interactive,
              cDefColIdx,
              staticCell,
              useAgent,
              useCell,
              ctrlr,
              this,
              orient, seqNo, levNo);
    }
    // Run once the panel exists, before agentInit records, the color scale and the canvas are
    // handed to it.
    panel.initFX();
		if (interactive) {
			cellBucket = new HashMap<>();
			// cellInit maps a value string to a list of cell ids; for example {"2":
			// ["C0:0","C1:1"]} stores 2.0 for both. A key that does not parse as a double throws
			// NumberFormatException, and a cell listed under two keys keeps the later value.
			ScriptObjectMirror m = (ScriptObjectMirror) properties.get("cellInit");
			if (m != null)
			  for (String k: m.keySet()) {
          double v = Double.parseDouble(k);
          String[] cells = ((ScriptObjectMirror)m.get(k)).to(String[].class);
          for (String cell: cells)
            cellBucket.put(cell, v);
        }
			// Each agentInit entry needs a numeric id, and a repeated id keeps the last record.
			// The records go to the panel, not to agentBucket, which prereset fills later from the
			// panel.
			agentBucket = new HashMap<>();
			m = (ScriptObjectMirror) properties.get("agentInit");
			if (m != null) {
			    HashMap<Integer, AgentRec> recs = new HashMap<>();
                for (ScriptObjectMirror aval: m.to(ScriptObjectMirror[].class)) {
                    int id = ((Number) aval.getMember("id")).intValue();
                    AgentRec rec = !hex ?
                      ((AgentViewerXPanel) panel).objToAgentRec(aval)
                      : ((HexAgentViewerXPanel) panel).objToAgentRec(aval);
                    recs.put(id, rec);
                }
                if (!hex)
                  ((AgentViewerXPanel) panel).setAgentBucket(recs);
                else
                  ((HexAgentViewerXPanel) panel).setAgentBucket(recs);
      }
		}
			largeSize = getProp("largeSize", 100);
			smallSize = getProp("smallSize", 0);
			// sizeRange is the divisor in the agent radius formula used in birthsDeaths and
			// aglean.
			sizeRange = largeSize - smallSize;
			Number u;
			// Maps cell values linearly onto color indices. With 5 cell colors, loCellColor 0 and
			// hiCellColor 10, scale is 4/10 = 0.4, so the value 5 becomes index 2.0. Without
			// hiCellColor, scale stays 0.0.
			if ((u = (Number)getProp("hiCellColor", null)) != null) {
      Double high = u.doubleValue();
      numColors = getProp("numCellColors", -1);
      // When numCellColors is unset, the index range is taken from the cell color count.
      double range = (numColors == -1) ? cellColors.length : numColors;
      locol = ((Number) getProp("loCellColor", 0.0)).doubleValue();
      scale = (range - 1) / (high - locol);
      panel.setScale(scale, locol);
			}

        // The panel joins the controller's canvas only after it is fully set up.
        if (ctrlr != null) ctrlr.addToCanvas((JNCanvasPanel) panel);
}
	/**
	 * Builds a cell id, for example (3, 4) gives "C3:4"; the script cell color function builds its
	 * keys the same way, so the two formats must match.
	 */
	public static String idMaker(int i, int j) {
		return "C" + i + ":" + j;
	}
	@Override
	public void prereset(Clock clock, NSScope scope) throws ScriptException {
		// The first call resolves the agent source and copies its discrete flag. It also marks the
		// cell source as viewed for the color handle, then resolves that source again.
		super.prereset(clock, scope);
		if (fstTime) {
			if (aSourceHandle != null) {
				Simulator source = aSourceHandle instanceof String ?
					(Simulator) getParent().get(aSourceHandle)
					: null;
				if (source instanceof SimWorld)
                  asource = ((SimWorld) source).agentvector;
                else if (source instanceof AgentVector)
                  asource = (AgentVector) source;
				discrete = asource.discrete;
			}
			if (cSourceHandle != null) {
				csource.setViewed(cColorOutHandle);
				Simulator source = cSourceHandle instanceof String ?
										(Simulator) getParent().get(cSourceHandle)
										: null;
				if (source instanceof SimWorld)
                  csource = ((SimWorld) source).cellmatrix;
                else if (source instanceof CellMatrix)
                  csource = (CellMatrix) source;
			}
		}
		// A non-interactive viewer needs no buckets, so it finishes its first-time setup here.
		if (!interactive) {
			fstTime = false;
			return;
		}
		if (fstTime) {
			// Locale.ROOT makes %f print cDefCol with a dot, for example 1.000000, so the script
			// source parses under any default locale.
			ScriptObjectMirror cellColorFactory = (ScriptObjectMirror)
				Engine.eval(String.format(Locale.ROOT, "function(bucket){return function(row, col) {var idx = bucket['C'+row+':'+col];return (idx == null) ? %f : idx;}}",
					cDefCol));
			// Each factory returns a function closing over the map passed to it: agent color gives
			// rec.icolorIdx, size gives rec.ir, and either gives 0.0 for an unknown id.
			ScriptObjectMirror agentBucketFactory = (ScriptObjectMirror)
				Engine.eval("function(bucket){return function(){return bucket;}}");
			ScriptObjectMirror colorFactory = (ScriptObjectMirror)
				Engine.eval("function(bucket){return function(id){var rec = bucket[id];return (rec == null) ? 0.0 : rec.icolorIdx;}}");
			ScriptObjectMirror sizeFactory = (ScriptObjectMirror)
					Engine.eval("function(bucket){return function(id){var rec = bucket[id]; return (rec == null) ? 0.0 : rec.ir;}}");
            ScriptObjectMirror res = (ScriptObjectMirror) cellColorFactory.call(this, cellBucket);
			// Publishes the buckets and functions under fixed names; agentBucket and agentDataOut
			// are the same map.
			put("cellBucket", cellBucket);
			put("cColorIn", res);
			ScriptObjectMirror initFn = (ScriptObjectMirror) agentBucketFactory.call(this, agentBucket);
			put("agentBucket", agentBucket);
			put("agentDataOut", agentBucket);
			put("agentInit", initFn);
			put("aColorIn", (ScriptObjectMirror) colorFactory.call(this, agentBucket));
			put("aSizeIn", (ScriptObjectMirror) sizeFactory.call(this, agentBucket));
			fstTime = false;
		}
			// On every interactive prereset the panel's initial cells are merged into cellBucket.
			// Existing entries stay unless setEmpty was called since the last reset, in which case
			// the bucket is cleared first.
			Map<String, Double> cellinits = panel.getInitCellBucket();
			if (empty)
              cellBucket.clear();
            empty = false;
            for (String k : cellinits.keySet())
              cellBucket.put(k, cellinits.get(k));
			Map<Integer, AgentRec> in = panel.getInitAgentBucket();
			AgentRec next;
			// agentBucket is cleared and refilled in place rather than replaced, so the map
			// captured by the script functions stays the one updated. Each record's colorIdx is
			// first restored to its initial icolorIdx.
			agentBucket.clear();
			for (Integer i : in.keySet()) {
				(next = in.get(i)).colorIdx = next.icolorIdx;
				agentBucket.put(i, next.toMap());
			}
	}
	@SuppressWarnings("unchecked")
	private void birthsDeaths() throws ScriptException {
	    // Without an agent source, empty lists are still sent so the panel gets its births and
	    // deaths call on every strobe.
	    if (achanges == null) {
	        panel.addBirthsDeaths(new ArrayList<AgentRec>(), new ArrayList<Integer>());
	        return;
	    }
	    ArrayList<Integer> births = achanges.get(AgentVector.birthname);
	    ArrayList<AgentRec> addedAgents = new ArrayList<>();
	    // The change map must hold a births list; each id must be in both the agent vector and the
	    // scope map.
	    for (Integer id: births) {
	      Agent a = asource.vector.get(id);
          NSScope sc = ascopes.get(id);
          double x = a.getX(), y = a.getY();
          double theta = a.get_init_theta_(), r = this.radius;
          boolean wrapped = a.isWrapped();
          Object oCol = null;
          // A Display map in the agent scope can hold "fill" and "radius" expressions evaluated in
          // that scope. The radius is scaled by unit, so 0.4 with unit 10 gives 4.0. A failure
          // falls back to the color id mod acolLen or to the default radius.
          if (useDisplay) {
              try {
                Map Display = (Map) sc.get(aDisplayOutHandle);
                try {
                  Object fillV = Display.get("fill");
                  oCol = Engine.eval(fillV.toString(), sc);
                } catch (Exception e) {
                  oCol = a.getId() % acolLen;
                }
                try {
                  Object radV = Display.get("radius");
                  r = unit * ((Number)Engine.eval(radV.toString(), sc)).doubleValue();
                } catch (Exception e) {
                  r = radius;
                }
              } catch (Exception ex) {
                oCol = a.getId() % acolLen;
              }
          } else
            oCol = (aColorOutHandle != null) ? sc.get(aColorOutHandle) : a.getId() % acolLen ;
				Double acolidx;
				// An agent with no color value gets no record at all.
				if (oCol == null)
                  continue;
                // Without a color handle the index is id mod acolLen, even when a Display fill was
                // evaluated; with useAgent the raw value is passed as a color string instead.
                acolidx = (useAgent) ? 0.0 :
                  ((aColorOutHandle != null) ? JNSTools.valToInt(oCol).doubleValue(): a.getId() % acolLen);
				String ecol = (useAgent) ? oCol.toString() : null;
				if (sizing && aSizeOutHandle != null) {
				    double acoli = JNSTools.valToInt(sc.get(aSizeOutHandle)).doubleValue();
				    // The radius grows with the size value. With radius 5 and sizes 0 to 100, the
				    // value 50 gives 5.0, and 10 gives 1.0, which is raised to the minimum of 2.0.
				    r = Math.max(2.0, 2 * radius * (acoli - smallSize) / sizeRange);
                }
            AgentRec rec = (useAgent) ?
                  panel.createAgentRec(id, x, y, wrapped, ecol, r, theta, hex) :
                  panel.createAgentRec(id, x, y, wrapped, acolidx, r, theta, hex);
            addedAgents.add(rec);
        }
	    ArrayList<Integer> deaths = achanges.get(AgentVector.deathname);
	    panel.addBirthsDeaths(addedAgents, deaths);
    }
    @SuppressWarnings("unchecked")
    private void aglean(boolean update) throws ScriptException {
        if (achanges == null) {
            panel.updateAData(new Vector<AgentRec>());
            return;
        }
        // A set, so an agent that both moved and changed color or size is handled once.
        HashSet<Integer> achanged = new HashSet<Integer>();
        boolean wrapped = false;
        Double r = radius;
        achanged.addAll(achanges.get(AgentVector.locname));
        if (aColorOutHandle != null) {
            if (achanges.keySet().contains(aColorOutHandle))
                achanged.addAll(achanges.get(aColorOutHandle));
        }
        if (aSizeOutHandle != null) {
            if (achanges.keySet().contains(aSizeOutHandle))
                achanged.addAll(achanges.get(aSizeOutHandle));
        }
        Vector<AgentRec> recs = new Vector<AgentRec>();
        for (Integer id : achanged) {
            Agent a = asource.vector.get(id);
            NSScope sc = ascopes.get(id);
            // Ids whose agent is no longer in the vector are skipped.
            if (a != null) {
                double x = a.getX(), y = a.getY();
                if (update)
                    wrapped = a.isWrapped();
                sc.swapIn(); // Bring current agent state to root scope

	      Object oCol = null;
        if (useDisplay) {
            try {
              Map Display = (Map) sc.get(aDisplayOutHandle);
              try {
                Object fillV = Display.get("fill");
                oCol = Engine.eval(fillV.toString(), sc);
              } catch (Exception e) {
                oCol = a.getId() % acolLen;
              }
              try {
                Object radV = Display.get("radius");
                r = unit * ((Number)Engine.eval(radV.toString(), sc)).doubleValue();
              } catch (Exception e) {
                r = radius;
              }
            } catch (Exception ex) {
              oCol = a.getId() % acolLen;
            }
        } else
            oCol = (aColorOutHandle != null) ? sc.get(aColorOutHandle) : a.getId() % acolLen ;
            Double acolidx;
            if (oCol == null)
                continue;
            // Without a color handle oCol is already the integer id mod acolLen, so this gives the
            // same index as in birthsDeaths.
            acolidx = (useAgent) ? 0.0 : JNSTools.valToInt(oCol).doubleValue();
            String ecol = (useAgent) ? oCol.toString() : null;
            if (sizing && aSizeOutHandle != null) {
                double acoli = JNSTools.valToInt(sc.get(aSizeOutHandle)).doubleValue();
                r = Math.max(2.0, 2 * radius * (acoli - smallSize) / sizeRange);
            }

                sc.swapOut(); // Return agent state from root scope
                if (update) {
                    // Needs a panel record for id; births are added in strobe before this runs.
                    AgentRec arec = panel.getAgentRec(id);
                    if (useAgent)
                        arec.next(x, y, wrapped, ecol, r);
                    else
                        arec.next(x, y, wrapped, acolidx, r);
                    recs.add(arec);
                }
                else {
                    double theta = a.get_init_theta_();
                    AgentRec newRec = useAgent ?
                        panel.createAgentRec(id, x, y, wrapped, ecol, r, theta, hex)
                        : panel.createAgentRec(id, x, y, wrapped, acolidx, r, theta, hex);
                    recs.add(newRec);
                }
            }
        }
        panel.updateAData(recs);
	}
    private void cglean() {
        // Unlike the agent methods, no panel call is made when there is no cell source.
        if (cchanges == null)
            return;
        ArrayList<String> cchanged = cchanges.get(cColorOutHandle);
        NSScope sc;
        ArrayList<CellPair> cPairs = new ArrayList<>();
        if (cchanged != null) {
            for (String id : cchanged) {
                sc = cchange_scope.get(id);
                sc.swapIn(); // Bring current cell state to root scope
                Object oCol;
                if (!useCell) {
                    // The color value is mapped with the build scale; for example scale 0.4, locol
                    // 0 and value 5 give 2.0.
                    Double acolidx = useCell ? 0 : scale * (JNSTools.valToInt(sc.get(cColorOutHandle)).doubleValue() - locol);
                    cPairs.add(new CellPair(id, acolidx));
                }
                else {
                    oCol = sc.get(cColorOutHandle);
                    String ecol = oCol.toString();
                    cPairs.add(new CellPair(id, ecol));
                }
                sc.swapOut(); // Return cell state from root scope
            }
        }
        panel.updateCData(cPairs);
    }
	@Override
	public void reset(Clock clock) throws ScriptException {
		super.reset(clock);
		// The agent source, if any, is resolved by prereset before this point.
		achanges = asource == null ? null : asource.getChanges();
		ascopes = asource == null ? null : asource.vscopes;
		cchanges = csource == null ? null : csource.getChanges();
		cchange_scope = csource == null ? null : csource.getChangeScope();
		for (InPin ipin: inpts)
		    if (ipin != null)
		        ipin.reset(clock);
		panel.reset();
		Vector<CellPair> cPairs = new Vector<>();
		if (csource != null) {
			cscopes = csource.mscopes;
			// The snapshot covers every cell, in hex mode only those hexCheck accepts, whose color
			// value is not null, so cscopes must cover rows by cols.
			for (int i = 0; i < rows; ++i)
			  for (int j = 0; j < cols; ++j)
			    if (hexCheck(i, j)) {
          Object cCol = cscopes[i][j].get(cColorOutHandle);
			    if (cCol != null) {
                Double acolidx;
			      if (!useCell) {
               acolidx = scale * (JNSTools.valToInt(cCol) - locol);
                    cPairs.add(new CellPair(idMaker(i, j), acolidx));
			      }
			    else {
			      String ecol = cCol.toString();
			      cPairs.add(new CellPair(idMaker(i, j), ecol));
            }
			    }
        }
        }
		panel.updateCData(cPairs);
		// Agent records are built from the current location changes; only agents listed there get
		// a record.
		aglean(false);
		panel.resetData();
	}
    @Override
    public void strobe(double time, NSScope sc) throws ScriptException {
        // Births and deaths reach the panel before aglean(true) looks up existing records with
        // getAgentRec.
        birthsDeaths();
        aglean(true);
        cglean();
        // The render argument is 0 for a discrete agent source; otherwise a positive clock delay
        // is sent negated, for example 40 gives -40, and with no delay it is the integer clock
        // snap.
        panel.render(discrete ? 0 : (clock.delay > 0) ? -(int) clock.delay : clock.snap.intValue());
    }
	@Override
	public void stop(double time, NSScope sc) throws ScriptException {
		super.stop(time, sc);
		// Passing null to render is also done on terminate.
		panel.render(null);
	}
	@Override
	public void restart(double time, NSScope sc) {
		super.restart(time, sc);
	}
	@Override
	public void terminate(double time, NSScope sc) throws ScriptException {
		super.terminate(time, sc);
		panel.render(null);
	}
/**
 * In hex mode only cells whose row plus column is even are kept; for example (0,0) and (1,1) pass,
 * and (0,1) does not. Square grids keep all cells.
 */
private boolean hexCheck(int i, int j) {
  if (hex && (i + j) % 2 != 0)
    return false;
  return true;
}

  /**
   * Makes the next interactive prereset clear cellBucket before loading the panel's initial cells.
   */
  public void setEmpty() {
    empty = true;
  }
  /**
   * Radius in cell units; for example radius 5 with unit 10 gives 0.5.
   */
  public Double getRadius() {
    return radius / unit;    
  }
}
