/*
 * Shows a CellMatrix as a square or hexagonal raster whose cell colours come from one variable in
 * each cell's scope. build picks the panel type from the source's layout and sets the colour
 * scale. reset sends a full snapshot of every cell, and strobe gathers the changed cells into a
 * shared list that is flushed every displayInterval strobes. In interactive mode, prereset also
 * publishes a bucket of user-set cell values and a colorIn function that reads from it.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.CellMatrix;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.AgentCellNetPane;
import MIRITO.comp.plugin.jfx.HexRasterPanel;
import MIRITO.comp.plugin.jfx.RasterPanel;
import MIRITO.comp.plugin.jfx.util.RasterPane;
import MIRITO.comp.util.Controller;
import MIRITO.util.JNSTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/*
 * Display plugin
 */
public class PL_Raster extends Plugin {
	public static final PType ptype = PType.DISPLAY;

	private static final int DEFDISPLAYINTERVAL = 1; //display immediately

	private int displayInterval;
	private InPin colorOutPin;
	private InPin sourcePin;
	private CellMatrix source; //resolved source

	private Object sourceHandle; //(input) CellMatrix (source)
	private Object colorOutHandle; //(input) colour output of the cells

	private InPin[] inpts; //Array of inputs

	private boolean interactive = false;

	private boolean tooltip = false;
	private boolean fstTime = true; //first time enabling
	private boolean hex = false; //Hex lattice indicator
	private boolean empty = false;
	private boolean useCell = false;
	private String hexOrient = "FLAT";
	private int rows;
	private int cols;
	private int unit;
	private int ctr;
	private int defColIdx;
	private double scale = 1.0; // color scaling
	private double defCol;
	private RasterPane panel;

	private Map<String, ArrayList<String>> change;
	private Map<String, Double> bucket;
	private Map<String, NSScope> change_scope;
	private NSScope[][] scopes;

	/**
	 * Pending cell updates kept across strobes until the next flush to the panel.
	 */
	private java.util.ArrayList<CellPair> data = new java.util.ArrayList<CellPair>();

	/*
	 * plugin constructor
	 */
	public PL_Raster(String name, Map<String, Object> properties, Map<String, Object> map) throws ScriptException {
		super(name, "Raster", properties);
		String[] keys = new String[map.keySet().size()];
		int i = 0;
		for (String key : map.keySet()) {
			keys[i++] = key;
			if (key.equals("source"))
				sourceHandle = map.get(key);
			else if (key.equals("colorOut"))
				colorOutHandle = map.get(key);
		}
		init(keys);
		colorOutPin = (InPin) get("colorOut");
		if (colorOutHandle != null)
			colorOutPin.setExp(colorOutHandle);
		sourcePin = (InPin) get("source");
		sourcePin.setExp(sourceHandle);
		inpts = new InPin[] { colorOutPin, sourcePin };
		this.properties = properties;
	}

	protected void build(Simulator simulator) throws ScriptException {
		super.build(simulator);
		Controller controller = simulator.getController();
		rows = (int) properties.get("rows");
		cols = (int) properties.get("cols");
		unit = ((Number) properties.get("unit")).intValue();
		defColIdx = getProp("defCellColor", 0);
		Double loColor = getProp("loColor", 0.0);
		interactive = getProp("interactive", false); //allow interaction
		tooltip = getProp("tooltip", true); //highlight on mouseover
		useCell = getProp("useCell", false); //get colour directly rather than as int index
		// The source resolves only when its handle is a String. In that case its layout chooses
		// the hexagonal panel and its orientation.
		source = (sourceHandle instanceof String) ? (CellMatrix) getParent().get(sourceHandle) : null;
		if (source != null) {
			hex = source.getLayout().equalsIgnoreCase("hexagonal");
			hexOrient = source.getOrient();
		}
		String caption = getProp("caption", "");
		boolean pinned = getProp("pinned", false);
		if (pinned) {
			caption = simulator.getName() + "." + caption;
		}
		String[] colorNames = ((ScriptObjectMirror) properties.get("colors")).to(String[].class);
		Integer numColors;
		if ((numColors = getProp("numColors", -1)) > 0) {
			String[] cc=new String[numColors];
			for (int i = 0; i < numColors; i++) {
				cc[i]=colorNames[i];
			}
			colorNames=cc;
		}

		// The interval is held at a minimum of 1, so a value of 0 or less still flushes on every
		// strobe.
		displayInterval = Math.max(1, getProp("displayInterval", DEFDISPLAYINTERVAL));

		if (!hex)
			panel = new RasterPanel(qualifiedName(), rows, cols, unit, colorNames, loColor, defColIdx, interactive,
					tooltip, caption, useCell, controller, this, seqNo, levNo);
		else {
			AgentCellNetPane.Orientation o = Enum.valueOf(AgentCellNetPane.Orientation.class, hexOrient.toUpperCase());
			// 1 - sin(pi/6) = 0.5, so unit 20 gives a hex radius of 10.0.
			double radius = unit * (1.0 - Math.sin(Math.PI / 6.0)); // push edges out, not corners by half-hex len
			panel = new HexRasterPanel(qualifiedName(), rows, cols, radius, colorNames, loColor, defColIdx, interactive,
					tooltip, caption, useCell, controller, this, o, seqNo, levNo);
		}
		panel.initFX();

		ScriptObjectMirror init;
		// The init object maps each colour value, written as a string key, to a list of cell ids,
		// and it is inverted into a map from cell id to value.
		if (interactive && ((init = (ScriptObjectMirror) (properties.get("init"))) != null)) {
			bucket = new HashMap<String, Double>();
			for (String col : init.keySet()) {
				double c = Double.parseDouble(col);
				for (String cid : ((ScriptObjectMirror) init.get(col)).to(String[].class)) {
					bucket.put(cid, c);
				}
			}
		}
		Double hiColor;
		if ((hiColor = (Double) getProp("hiColor", null)) != null) {
			// For example, 5 colours with loColor 0 and hiColor 8 give scale 4/8 = 0.5.
			scale = (colorNames.length - 1) / (hiColor - loColor);
		}

		panel.setScale(scale);
		// defCol is the raw value that scales back to the default index. For example, index 2 with
		// scale 0.5 gives 4.0.
		defCol = ((double) defColIdx) / scale;
		if (controller != null) controller.addToCanvas(panel);
	}

	/*
	 * ID maker
	 */
	public static String idMaker(int row, int col) {
		// For example, row 3 and column 7 give "C3:7", which is the key used for the bucket and
		// the panel's cells.
		return "C" + row + ":" + col;
	}

	/*
	 * prereset method for initialisations
	 */
	public void prereset(Clock clock, NSScope scope) throws ScriptException {
		super.prereset(clock, scope);
		if (fstTime) {
			source.setViewed(colorOutHandle);
		}
		// In non-interactive mode, prereset only marks the colour variable as viewed on the first
		// call.
		if (!interactive) {
			fstTime = false;
			return;
		}
		if (fstTime) {
			source.setViewed(colorOutHandle);
			// Builds a script function colorIn(row, col) that returns the bucket entry for that
			// cell's id, or defCol when there is none. Locale.ROOT keeps a decimal point in the
			// formatted number.
			ScriptObjectMirror colorIn = (ScriptObjectMirror) ((ScriptObjectMirror) Engine.eval(
					String.format(Locale.ROOT, "function(bucket){return function(row, col) {var idx = bucket[\'C'+row+':'+col];return (idx == null) ? %f : idx;}}", defCol)))
					.call(this, bucket);
			put("bucket", bucket);
			put("colorIn", colorIn);
			fstTime = false;
		}
		@SuppressWarnings("unchecked")
		Map<String, Double> nmap = panel.getInitBucket();
		// A setEmpty call clears the bucket once, before the panel's initial values are merged in.
		if (empty)
			bucket.clear();
		empty = false;
		for (String key : nmap.keySet())
			bucket.put(key, nmap.get(key));
	}

	/*
	 * reset method used by parameterless calls from controller
	 */
	public void reset(Clock clock) throws ScriptException {
		super.reset(clock);
		ctr = 0;
		change = source.getChanges();
		change_scope = source.getChangeScope();
		scopes = (source == null) ? null : source.mscopes;
		for (InPin ip : inpts)
			if (ip != null)
				ip.reset(clock);
		panel.reset();
		// A local list is used here, so pending updates in the field are neither sent nor cleared.
		ArrayList<CellPair> data = new ArrayList<CellPair>();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (!hexCheck(r, c))
					continue; // skip interstitial nodes
				NSScope scope = scopes[r][c];
				// The scope is swapped in only for the read, and swapped out again right after.
				scope.swapIn();
				Object col = (colorOutHandle == null) ? null : scope.get(colorOutHandle);
				scope.swapOut();
				if (col != null) {
					// Without useCell, the value is turned into an integer and scaled into a
					// colour index; with it, the value's text is sent as the colour itself.
					if (!useCell) {
						Double cc = scale * JNSTools.valToInt(col).doubleValue();
						data.add(new CellPair(idMaker(r, c), cc));
					} else {
						String cc = col.toString();
						data.add(new CellPair(idMaker(r, c), cc));
					}
				}
			}
		}
		panel.updateData(data);
	}

	/*
	 * strobe colors of the changed cells;
	 */
	public void strobe(double time, NSScope scope) throws ScriptException {
		// Only cells recorded as changed for the colour variable are read. When there are none,
		// the strobe returns before the counter moves.
		ArrayList<String> keys = change.get(colorOutHandle);
		if (keys == null)
			return;
		for (String key : keys) {
			NSScope s = change_scope.get(key);
			s.swapIn();
			if (!useCell) {
				Double cc = scale * JNSTools.valToInt(s.get(colorOutHandle)).doubleValue();
				data.add(new CellPair(key, cc));
			} else {
				String cc = s.get(colorOutHandle).toString();
				data.add(new CellPair(key, cc));
			}
			s.swapOut();
		}
		ctr++;
		// With displayInterval 3, updates from three strobes that had changes are sent together,
		// and then the list is cleared.
		if (ctr < displayInterval)
			return;
		ctr = 0;

		panel.updateData(data);
		data.clear();
	}

	/*
	 * hexCheck method used to filter interstitial nodes in hex lattice
	 */
	private boolean hexCheck(int r, int c) {
		// In a hex lattice, cells where r+c is odd are interstitial, so (0,1) is skipped and (1,1)
		// is kept.
		if (hex && (((r + c) % 2) != 0))
			return false;
		return true;
	}

	public void setEmpty() {
		empty = true;
	}
}
