/*
 * Runs a user-supplied plotting expression against an R plot panel placed on the simulator's
 * canvas. build reads the properties and creates the panel, then strobe, stop and terminate call
 * dump, which evaluates the expression with the panel's plot id, either through R or through the
 * script engine. When R is not enabled at build time, each later step returns early.
 */
package sollalio.rdisplay;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.Plugin;
import MIRITO.comp.Simulator;
import MIRITO.comp.util.Controller;
import MIRITO.r.R;

import java.util.Map;

import javax.script.ScriptException;

public class PL_RDisplay extends Plugin{
	public static final PType ptype = PType.DISPLAY;
	public static final int DEFPLOTINTERVAL = 1;
	private RDisplayPanel p;
	private String exp;
	private String lang;
	private boolean contplot = false;
	private boolean rEnabled = true;
	private int plotInterval;
	private int counter = 0;	
	
	public PL_RDisplay(String id, Map<String,Object> p,Map<String,Object> h) throws ScriptException{
		super(id, "RDisplay", p);
	}

	public void build(Simulator s) throws ScriptException{
		super.build(s);
		// With R off, the properties are never read and no panel is made, so rEnabled is the flag
		// the other methods check first.
		if (R.isEnabled() == false){
			rEnabled = false;
			return;
		}
		exp = getProp("exp", "0.0");
		contplot = getProp("contplot", false);		
		plotInterval = getProp("plotInterval", DEFPLOTINTERVAL);
		lang = getProp("language", "R");
		
		Controller cntl = s.getController();
		
		if (cntl != null){
			p = new RDisplayPanel(name, qualifiedName);
			p.initFX(); 
			cntl.addToCanvas(p);
		}		
	}
	
	public Object getWidth(){
		return (p.getWidth() == 0.0) ? RDisplayPanel.WD : p.getWidth() ;
	}
	
	public Object getHeight(){
		return (p.getHeight() == 0.0) ? RDisplayPanel.HT : p.getHeight() ;
	}
	
	public void repaint(){
		p.repaint();
	}
			
	public void reset(Clock c) throws ScriptException{
		super.reset(c);
		if(rEnabled == false) return;		
		counter = 0;
	}
	
	public void strobe(double time, NSScope scope){
		if(rEnabled == false) return;
		if (contplot == false) return;
		// counter holds the strobes since the last dump: with plotInterval 3, strobes 1 and 2 only
		// count, and strobe 3 dumps, after which dump sets counter back to 0.
		if (++counter >= plotInterval) dump();
	}

	public void terminate(double time, NSScope scope){
			dump();
	}

	public void stop(double time, NSScope scope){
			dump();
	}
	
	private void dump(){
		if(rEnabled == false) return;
		// For R, the expression is first bound to the name xyzzy and then called with the plot id.
		// Any other language evaluates the expression as a function applied directly to the id.
		if (lang.equals("R")){
			Engine.eval("R_POKE()");
			R.eval(String.format("xyzzy <- %s", exp));
			R.eval(String.format("xyzzy(%d)", p.getPlotId()));
		}
		else  
			Engine.eval(String.format("(%s)(%d)", exp, p.getPlotId() ));
		counter = 0;
	}
	
}
