/*
 * Shows one value from another component in a small panel and passes the same value on through the
 * outpt pin. The constructor sets the input expression, prefixing it with the source handle when
 * one is given. reset and strobe both evaluate the input, pass it through defunc, show it and set
 * it as the output expression. When the input handle is "AData", the input is a script function
 * that is called with "AGENTCOUNT" and its result is shown.
 */
package MIRITO.comp.plugin;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.InPin;
import MIRITO.comp.OutPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.plugin.jfx.SpyPanel;
import MIRITO.comp.util.Controller;

import java.util.Map;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A very simple plug-in for interrogating the values of other NetSim components
 */
public class PL_Spy extends Plugin {

	public static final PType ptype = PType.DISPLAY;

	// CLASS CONSTANTS
	private static final int
		WIDTH = 100,
		HEIGHT = 50;

	// NETSIM VARIABLES
	private InPin inpt;
	private Object svalue = 0D;

	// INSTANCE VARIABLES
	private Object sourceHandle = null;
	private Object pinHandle = null;
	public OutPin outpt;

	// FX VARIABLES
	private SpyPanel spyPanel;

	public PL_Spy(String pid, Map<String, Object> props, Map<String, Object> pins) throws ScriptException { // Parsed form of NS line
		super(pid, "Spy", props);

		// Bind: PinName <-> Expression
		this.init(new String[] {"inpt"}, new String[] {"outpt"});
		pinHandle = pins.get("inpt");
		inpt = (InPin)this.get("inpt");
		outpt = (OutPin)this.get("outpt");

		if(pins.containsKey("source"))
			sourceHandle = pins.get("source");

		if(pins.containsKey("inpt"))
			if(sourceHandle != null) {
				// With source "net" and inpt "x" the expression becomes "this.net.x".
				String call = String.format("this.%s.%s",sourceHandle,pins.get("inpt"));
				inpt.setExp(call);
			}
			else
				inpt.setExp(pins.get("inpt"));

	} // END CONSTRUCTOR (String, Map, Map)

	protected void build(Simulator sim) throws ScriptException {

		super.build(sim);

		String caption = this.getProp("caption", "");
		boolean pinned;
		if(pinned = this.getProp("pinned", false))
			caption = sim.getName()+'.'+caption;

    	Controller ctr;
		// Without a controller no panel is made, and spyPanel stays null; the null checks in reset
		// and strobe rely on this.
		if((ctr = sim.getController()) == null)
			return;

		spyPanel = new SpyPanel(qualifiedName(), WIDTH, HEIGHT, caption, seqNo, levNo);
    	spyPanel.initFX();
    	ctr.addToCanvas(spyPanel);

	} // END BUILD

	public void reset(Clock clock) throws ScriptException {

		super.reset(clock);

		if(pinHandle.equals("AData")) {
			svalue = defunc(((ScriptObjectMirror)inpt.value()).call(this.getParent().scope,"AGENTCOUNT"));
		}
		else {
			// The input pin's parent scope is swapped in only for the evaluation.
			inpt.getParent().swapIn();
			svalue = defunc(inpt.value());
			inpt.getParent().swapOut();
		}

		// Numbers and Booleans are shown; other values are not shown but still become the output.
		if(svalue != null && spyPanel != null)  {
			if(svalue instanceof Number)
				spyPanel.setSpyValue(((Number)svalue).doubleValue());
			if(svalue instanceof Boolean)
				spyPanel.setSpyValue(((Boolean)svalue).booleanValue());
		}

		// The pin is reset after its value is read, so svalue comes from the pin's state before
		// this reset.
		inpt.reset(clock);
		outpt.setExp(svalue);

	} // END RESET

	public void strobe(double simtime, NSScope scope) throws ScriptException {

		// strobe evaluates in the parent scope and calls the AData function with the strobe scope;
		// only Numbers update the panel here.
		this.getParent().scope.swapIn();
		svalue = pinHandle.equals("AData") ? defunc(((ScriptObjectMirror)inpt.value()).call(scope,"AGENTCOUNT")) : defunc(inpt.value());
		if(svalue != null && svalue instanceof Number && spyPanel != null)
			spyPanel.setSpyValue(((Number)svalue).doubleValue());
		outpt.setExp(svalue);
		this.getParent().scope.swapOut();

	} // END STROBE

} // END CLASS
