/*
 * Shows a 3D cell matrix as a grid of colours, one per cell, from each cell's colorOut value. The
 * constructor records the source and colorOut pin expressions. build reads the sizes, palette and
 * scaling properties and creates the panel. prereset then installs a script bucket and a colorIn
 * lookup into this component's scope. reset sends the panel every cell's value, while strobe sends
 * only the cells the source lists as changed. build must run before prereset and reset, since both
 * use the panel it creates.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.CellMatrix3D;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.Raster3DPanel;
import MIRITO.comp.plugin.jfx.util.RasterPane;
import MIRITO.comp.util.Controller;
import MIRITO.util.JNSTools;

import java.util.Map;
import java.util.Vector;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * This plug-in displays the cells of a 3D cell matrix as colors. Key features:<P>
 * <UL>
 * <LI>The value of each cell is the current value of the colorOut expression
 * evaluated in that cell's scope.
 * <LI>The value is scaled (see hiColor and loColor) to pick an entry of the
 * colors array.
 */

public class PL_Raster3D extends Plugin {

	public static final PType ptype = PType.DISPLAY;

	private static final int DEFDISPLAYINTERVAL = 0;

	private CellMatrix3D source;

	private InPin[] inpts;
	private int rows, cols, planes;

	private boolean tooltip = false;

	private RasterPane panel;

	private int unit;

	private Map<String,Vector<String>> change;
	private Map<String,NSScope> change_scope;
	private NSScope mscopes[][][];


	private InPin colorOutPin;
	private InPin sourcePin;

	private Object sourceHandle;
	private Object colorOutHandle;

	private int displayInterval;

	private double scale = 1.0;

	/**
	 * Every key of pins becomes a pin name; the source and colorOut expressions are kept, and both
	 * pins are then fetched by name, so the map is expected to hold both keys.
	 */
	public PL_Raster3D(String pid, Map<String, Object> props, Map<String, Object> pins) throws ScriptException { // Parsed form of NS line

		super(pid, "Raster", props);

		// Catch pin definitions
		String[] inout = new String[pins.keySet().size()];
		int i = 0;
		for (String key : pins.keySet()) {
			inout[i++] = key;
			if (key.equals("source"))
				sourceHandle = pins.get(key);
			else if(key.equals("colorOut"))
				colorOutHandle = pins.get(key);
		}

		// Instantiate the InPins and the OutPins
		this.init(inout);
		colorOutPin = (InPin)this.get("colorOut");
		colorOutPin.setExp(colorOutHandle);

		sourcePin = (InPin)this.get("source");
		sourcePin.setExp(sourceHandle);

		//Bind: PinName <-> Expression
		inpts = new InPin[] {
				colorOutPin,
				sourcePin
		};

		//Bind: PropName <-> Property
		this.properties = props;

	} // END CONSTRUCTOR

	@SuppressWarnings("unchecked")
	protected void build(Simulator sim) throws ScriptException {

		super.build(sim);

		Controller ctr = sim.getController();

		rows = (int) properties.get("rows");
		cols = (int) properties.get("cols");
		planes = (int)  properties.get("planes");

		unit = (int) properties.get("unit");

		tooltip = getProp("tooltip",true);
		randomColor = getProp("randomColor",false);

		// The source matrix is looked up in the parent only when the handle is a String; any other
		// handle leaves source null.
		this.source = sourceHandle instanceof String ? (CellMatrix3D) this.getParent().get(sourceHandle) : null;

		String caption = this.getProp("caption","");
		boolean pinned;
		// A pinned panel gets the simulator name as a prefix, e.g. "sim1.heat".
		if(pinned = this.getProp("pinned", false))
			caption = sim.getName()+"."+caption;

		String[] colors = ((ScriptObjectMirror) properties.get("colors")).to(String[].class);
		int numColors;
		// A positive numColors keeps only the first numColors palette entries, e.g. 8 colours and
		// numColors 3 leave the first 3.
		if((numColors = this.getProp("numColors", -1)) > 0) {
			String[] temp = new String[numColors];
			for(int i = 0; i < temp.length; i++)
				temp[i] = colors[i];
			colors = temp;
		}

		displayInterval = this.getProp("displayInterval",DEFDISPLAYINTERVAL);

		panel = new Raster3DPanel(qualifiedName(), rows, cols, planes, unit, colors, tooltip, randomColor, caption, seqNo, levNo);
		panel.initFX();

		// Initial bucket values: each key is a value, mapped to the list of cell ids that get it
		ScriptObjectMirror buckets;
		// init maps a value, written as a string key, to the cell ids that start with it, e.g.
		// {"2.5": ["C0:0:0"]} sets bucket C0:0:0 to 2.5.
		if((buckets = (ScriptObjectMirror)properties.get("init")) != null) {
			for(String key : buckets.keySet()) {
				double initValue = Double.parseDouble(key);
				for(String cell : ((ScriptObjectMirror)buckets.get(key)).to(String[].class))
					bucket.setMember(cell, initValue);
			}
		}

		Double hiColor; Double loColor;
		if((hiColor = this.getProp("hiColor", null)) != null) {
			loColor = this.getProp("loColor", 0d);
			// Maps loColor..hiColor onto palette indices 0..colors.length-1, e.g. 5 colours, lo 0,
			// hi 10 give scale 0.4, so value 10 becomes 4; without hiColor the scale stays at its
			// current value, initially 1.0.
			scale = ((double) (colors.length-1))/(hiColor-loColor);
		}

		panel.setScale(scale);

		if (ctr != null) ctr.addToCanvas(panel);

	}

	/**
	 * Builds ids as C<row>:<col>:<plane>, e.g. (1,2,3) gives "C1:2:3", the same form the colorIn
	 * script builds, so bucket keys and panel ids match.
	 */
	public static String idMaker(int row, int col, int plane) {
		return new StringBuilder().append("C").append(row).append(":").append(col).append(":").append(plane).toString();
	}

	/**
	 * A script object shared with the colorIn closure, so values set here with setMember are
	 * visible to scripts.
	 */
	private JSObject bucket = Engine.newObject();

	private boolean fstTime = true;
	private boolean randomColor = false;

	public void prereset(Clock clock, NSScope scope) throws ScriptException {
		super.prereset(clock,scope);

		// The closure is made only once, so later resets keep the same bucket object that the
		// scope already holds.
		if(fstTime) {
			// The outer function captures bucket and returns a lookup by row, col and plane that
			// gives 0.0 for a cell with no entry.
			ScriptObjectMirror makeColorIn = (ScriptObjectMirror)Engine.eval("function(bucket){return function(row, col, plane) {var idx = bucket['C'+row+':'+col+':'+plane];return (idx == null) ? 0.0 : idx;}}");
			ScriptObjectMirror colorIn = (ScriptObjectMirror)makeColorIn.call(this, bucket);
			this.put("bucket", bucket);
			this.put("colorIn", colorIn);
			fstTime = false;
		}

		// The panel's initial values are copied into the bucket on every prereset, overwriting
		// entries with the same id.
		Map<String,Double> buckets = panel.getInitBucket();
		for(String key : buckets.keySet())
			bucket.setMember(key, buckets.get(key));
	}

	public void reset(Clock clock) throws ScriptException {
		super.reset(clock);

		change = source.changes;
		change_scope = source.change_scope;
		mscopes = source == null ? null : source.mscopes;

		for(InPin inpt : inpts)
			inpt.reset(clock);

		panel.reset();

		Vector<CellPair> vec = new Vector<CellPair>();
		// A full pass over rows*cols*planes cells; each cell scope is swapped in only while its
		// colorOut value is read, converted with valToInt and multiplied by scale.
		for(int i = 0; i < rows; i++)
			for(int j = 0; j < cols; j++)
				for(int k = 0; k < planes; k++) {
					NSScope scope = mscopes[i][j][k];
					scope.swapIn();
					Double val = scale*JNSTools.valToInt(scope.get(colorOutHandle));
					scope.swapOut();

					vec.add(new CellPair(idMaker(i,j,k),val));
				}
		panel.updateData(vec);
	}

	/**
	 * Sends the panel the scaled colorOut values of those source cells that are
	 * listed in the source CellMatrix's change vector for the colorOut handle.
	 */
	@SuppressWarnings("unchecked")
	public void strobe(double simtime, NSScope scope) throws ScriptException {

		// Only the ids listed under the colorOut handle in the source's change map are revisited,
		// each through its own scope from change_scope.
		Vector<String> hotspots = change.get(colorOutHandle);
		Vector<CellPair> vec = new Vector<CellPair>();
		for(String cellId : hotspots) {
			NSScope mscope = change_scope.get(cellId);
			mscope.swapIn();
			Double val = scale*JNSTools.valToInt(change_scope.get(cellId).get(colorOutHandle));
			mscope.swapOut();

			vec.add(new CellPair(cellId, val));
		}
		panel.updateData(vec);

	} // END strobe


}
