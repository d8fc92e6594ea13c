/*
 * Plots X and Y inputs as points and keeps a CSV text of the plotted data. The constructor only
 * stores the pins; build creates the X and Y pins and the panel from the properties. reset starts
 * the CSV with a header row and adds the first data. strobe adds data at each step, either
 * straight away or held until dump renders it. An input is a HashMap from x to y, a pair of arrays
 * matched by index, or a pair of single numbers. stop and terminate always render what is held,
 * and toCSV and toIMG export the text and a snapshot.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.ScatterchartPanel2;
import MIRITO.comp.util.Controller;
import MIRITO.util.ArrayInput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Alert;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * This class renders a scatterchart of its X and Y inputs. Configurable options include
 * View Port, Point Radius, and JavaFX colors as Strings.
 */
public class PL_Scatterchart extends Plugin {

	// CLASS CONSTANTS
	public static final PType ptype = PType.DISPLAY;
	private static final int DEFWIDTH = 1000, DEFHEIGHT = 800, DEFPLOTINTERVAL = 1;

	// NETSIM VARIABLES
	private Map<String,Object> pins;

	// FX VARIABLES
	private InPin[] inpts;
	private ScatterchartPanel2 panel;
	private boolean contplot;
	private boolean arrayInput;
	private int plotInterval = DEFPLOTINTERVAL;
	/**
	 * Counts held additions since the last render; dump sets it back to 0.
	 */
	private int ctr = 0;

	private String xLabel;
	private String yLabel;

	// USER VARIABLES
	private String stroke = "#0000ff";
	private Double xlo = null, xhi = null, ylo = null, yhi = null;
	private Double radius = 1D;
	private Double tolerance = 0.0001D;

	public PL_Scatterchart(String pid, Map<String, Object> props, Map<String, Object> pins) throws ScriptException { // Parsed form of NS line

		super(pid, "Scatterchart", props);

		// Initialize
		this.properties = props;
		this.pins = pins;

	} // END CONSTRUCTOR (String, Map, Map)

	protected void build(Simulator sim) throws ScriptException {

		super.build(sim);

		// Bind: PinName <-> Expression
		String[] inout = new String[] {"X", "Y"};
		inpts = new InPin[inout.length];
		this.init(inout);
		for(int i = 0; i < inout.length; i++) {
			inpts[i] = (InPin)this.get(inout[i]);
			inpts[i].setExp(pins.get(inout[i])); // pins stored by the constructor
		}

		// This local ctr is the canvas controller and hides the counter field inside build.
		Controller ctr = sim.getController();

		xlo = ((Number)this.getProp("xLo", null)).doubleValue();
		xhi = ((Number)this.getProp("xHi", null)).doubleValue();
		ylo = ((Number)this.getProp("yLo", null)).doubleValue();
		yhi = ((Number)this.getProp("yHi", null)).doubleValue();
		radius = ((Number)this.getProp("radius", null)).doubleValue();

		plotInterval = getProp("plotInterval", DEFPLOTINTERVAL);

		stroke = getProp("stroke", "#0000ff");
		tolerance = getProp("tolerance",0.0001);

		contplot = getProp("contplot",false);
		arrayInput = getProp("arrayInput",false);

    	int width = getProp("width", DEFWIDTH);
    	int height = getProp("height", DEFHEIGHT);


    	String caption = this.getProp("caption", "");
		boolean pinned;
		if(pinned = this.getProp("pinned", false))
			caption = sim.getName()+'.'+caption;
		boolean connect = this.getProp("connect", false);
		boolean compareMode = this.getProp("compareMode", false);

		xLabel = getProp("xLabel", null);
		yLabel = getProp("yLabel", null);

		ScriptObjectMirror legend;
    	// The legend script array becomes a String array, or null when no legend is given.
    	String[] legendNames = (legend = (ScriptObjectMirror)getProp("legend", null)) == null ? null : legend.to(String[].class);

    	panel = new ScatterchartPanel2(this.qualifiedName(), this.pid, width, height, stroke, caption, legendNames, xlo, xhi, ylo, yhi, radius, tolerance, xLabel, yLabel, connect, compareMode, seqNo, levNo, arrayInput, ctr);
    	panel.initFX();
    	if (ctr != null) ctr.addToCanvas(panel);

	} // END BUILD

	private StringBuffer csv;
	private int len; // length of inputs if arrayInputs is true

	@SuppressWarnings("unchecked")
	public void reset(Clock clock) throws ScriptException {

		super.reset(clock);

		// Reset InPins
		for(InPin inpt : inpts)
			inpt.reset(clock);

		if(isSilent())
			return;

		if(inpts[0] == null || inpts[1] == null)
			return;

		csv = new StringBuffer();
		// The header row is the two axis labels; StringBuffer writes a null label as "null".
		csv.append(xLabel).append(",").append(yLabel).append("\n");

		Object x = inpts[0].value();
		Object y = inpts[1].value();
		len = 0;
		ArrayInput ax = null;
		ArrayInput ay = null;

		if(arrayInput) {
			ax = new ArrayInput(x);
			ay = new ArrayInput(y);
			// Only indices both arrays have are plotted, e.g. sizes 5 and 3 give 3 points, indices
			// 0 to 2.
			len = Math.min(ax.getSize(),ay.getSize());
			panel.reset(len);
		}
		else
			panel.reset();

		// For a map input its keys are the x values and its entries the y values, and the Y input
		// is not read.
		if(x instanceof HashMap) {
			HashMap<Number,Number> map = (HashMap<Number,Number>)x;
			for(Number key : map.keySet()) {
				panel.addToData(key, map.get(key));
				csv.append(key).append(",").append(map.get(key)).append("\n");
			}
		}
		else if(arrayInput) {
			// Array elements are read in the parent's scope; this branch adds no CSV rows.
			Iterator xIt = ax.iterator(this.getParent().scope);
			Iterator yIt = ay.iterator(this.getParent().scope);
			int index = 0;
			while(xIt.hasNext() && yIt.hasNext()) {
				Number xVal = (Number)xIt.next();
				Number yVal = (Number)yIt.next();
				panel.addToData(xVal, yVal, index++);
			}
		}
		else {
			panel.addToData((Number)x, (Number)y);
			csv.append(x).append(",").append(y).append("\n");
		}

	} // END RESET

	// VALUE UPDATE PHASE

	@SuppressWarnings("unchecked")
	public void strobe(double simtime, NSScope scope) throws ScriptException {

		if(isSilent())
			return;

		Object x = inpts[0].value();
		Object y = inpts[1].value();

		ArrayInput ax;
		ArrayInput ay;

		if(x instanceof HashMap) {

			HashMap<Number,Number> map = (HashMap<Number,Number>)x;

			// Holding applies whenever contplot is set or plotInterval is not 1. Since ctr++ >
			// plotInterval compares before incrementing, plotInterval 2 renders on every 4th call
			// (ctr 0, 1, 2, then 3 > 2).
			if(contplot || plotInterval != 1) {

        		for(Number key : map.keySet()) {
        			panel.addAndHold(key, map.get(key));
        			csv.append(key).append(",").append(map.get(key)).append("\n");
        		}
        		if(ctr++ > plotInterval)
        			dump();
			}
			else {
				for(Number key : map.keySet()) {
        			panel.addToData(key, map.get(key));
        			csv.append(key).append(",").append(map.get(key)).append("\n");
        		}
			}
		}
		else {

			// x and y are appended as they are, also when they are arrays.
			csv.append(x).append(",").append(y).append("\n");

			if(arrayInput) {
				ax = new ArrayInput(x);
				ay = new ArrayInput(y);
				final int	xsize = ax.getSize().intValue(),
					    ysize = ay.getSize().intValue(),
					    prevLen = len;
				len = Math.min(xsize,ysize);
				// The panel is reset only when the matched length changes, so equal sizes keep its
				// state.
				if(prevLen != len)
					panel.reset(len);

				Iterator xIt = ax.iterator(scope);
	  			Iterator yIt = ay.iterator(scope);
	  			int index = 0;
	  			while(xIt.hasNext() && yIt.hasNext()) {
	  				Number xVal = (Number)xIt.next();
	  				Number yVal = (Number)yIt.next();
	  				if(contplot) {
	  					if (plotInterval == 1)
	  						panel.addToData(xVal, yVal, index++);
	  					else {
	  						panel.addAndHold(xVal, yVal, index++);
	  						// Here ctr counts single elements, so a long array can trigger several
	  						// renders within one strobe.
	  						if(ctr++ > plotInterval)
	  							dump();
	  					}
	  				}
	  				else
	  					panel.addAndHold(xVal, yVal, index++);
	  			 }
			}
			else {
				if(contplot) {
					if (plotInterval == 1)
						panel.addToData((Number)x, (Number)y);
					else {
						panel.addAndHold((Number)x, (Number)y);
						if(ctr++ > plotInterval)
							dump();
					}
				}
				else
					panel.addAndHold((Number)x, (Number)y);
			}
		}
	} // END STROBE

	public void terminate(double simtime, NSScope scope) {
		this.dump();
		panel.terminate();
	} // END TERMINATE

	public void stop(double simtime, NSScope scope) {
		this.dump();
	}

	/**
	 * Renders the held data and starts a new count toward the next render.
	 */
	private void dump() {
		panel.render();
		ctr = 0;
	} // END DUMP



	/**
	 * Writes the CSV built since the last reset, then blocks on an information dialog kept on top;
	 * it returns null on success or the IOException message.
	 */
	public String toCSV(File file) {

		super.toCSV(file);

		try {

			PrintWriter writer = new PrintWriter(new FileWriter(file));
			writer.print(csv.toString());
			writer.close();

			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setHeaderText("Success!");

			Stage s = (Stage) alert.getDialogPane().getScene().getWindow();
			s.setAlwaysOnTop(true);

			alert.showAndWait();

			return null;

		}
		catch(IOException e) {
			return e.getMessage();
		}
	}

	/**
	 * Saves a PNG snapshot of the panel; it returns null on success or the IOException message.
	 */
	public String toIMG(File file){

		super.toIMG(file);

		WritableImage snapshot = panel.snapshot();

		try {

			ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", file);
			return null;

		}
		catch(IOException e) {
			return e.getMessage();
		}

	}

} // END CLASS
