/*
 * Keeps a histogram of integer states over the elements of a cell matrix, agent vector or node
 * network, and updates it incrementally. The constructor makes one output per bin and a bucket
 * array of counts. prereset resolves the source by name and binds each output to a closure that
 * reads its bucket slot. reset counts every element from scratch and records each element's state.
 * strobe then adjusts only the bins touched by the source's change lists, using the recorded
 * previous states.
 */
package sollalio.tabulator;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.AgentVector;
import MIRITO.comp.Cell;
import MIRITO.comp.CellMatrix;
import MIRITO.comp.InPin;
import MIRITO.comp.NodeNetwork;
import MIRITO.comp.OutPin;
import MIRITO.comp.Plugin;
import MIRITO.util.JNSTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Counts how many elements of the source hold each integer state,
 * one output bin per state from start to start + size - 1.
 */

public class PL_Tabulator extends Plugin{

	
	public static PType ptype = PType.COMP;
	
	private InPin sourcePin;
	private InPin inPin;
	private HashMap<String,OutPin> outPins = new HashMap<String,OutPin>();
	private int size;
	private int start;
	/**
	 * The change lists and their scopes are taken from the source at reset: string ids for a cell
	 * matrix, integer indices for agents and nodes.
	 */
	private Map<String, ArrayList<String>> schange;
	private Map<String, ArrayList<Integer>> ichange;
	private Map<String, NSScope> schange_scope;
	private Map<Integer, NSScope> ichange_scope;
	private Object source, sourceHandle, inHandle;
	private JSObject bucket;
	private boolean fstTime = true;
	/**
	 * The last tabulated state per element, keyed by Cell.coordsToId for cells (state) and by
	 * index for agents and nodes (nstate). strobe needs these to know which bin to decrement.
	 */
	private HashMap<String, Object> state = new HashMap<String, Object>();
	private HashMap<Integer, Object> nstate = new HashMap<Integer, Object>();
	private String[] outKeys;
	
	public PL_Tabulator(String id, Map<String,Object> p, Map<String,Object> h) throws ScriptException{
		super(id, "Tabulator", p);
		// size sets the bin count, and base sets the state of bin 0. With base 1 and size 3, the
		// outputs are Out_01, Out_02 and Out_03. With size 0, no outputs exist and every loop over
		// bins is skipped.
		size = getProp("size", 0);
		start = getProp("base", 0);
				
		bucket = Engine.newArray();
		
		outKeys = new String[size];
		for (int i = 0; i < size; i++){
			outKeys[i] = String.format("Out_%02d", i + start);
			bucket.setSlot(i, 0);
		}
		
		String[] pinNames = {"source", "In"};
		
		sourceHandle = h.get("source");
		inHandle = h.get("In");
		
	    init(pinNames, outKeys);
	    sourcePin = (InPin)get("source");
	    sourcePin.setExp(sourceHandle);
	    
	    inPin = (InPin)get("In");
	    inPin.setExp(inHandle);
	    
	    for (String outKey : outKeys){
	    	outPins.put(outKey, (OutPin)this.get(outKey));
	    }	    
	    
	    properties = p;
	}

	public void prereset(Clock clk, NSScope scope) throws ScriptException{
		super.prereset(clk, scope);
		// The flag gates nothing here: the source lookup and the closures below run on every
		// prereset.
		if (fstTime == true){
			fstTime = false;
		}
		source = (sourceHandle instanceof String) ? 
				getParent().get(sourceHandle) : null;		
		
		for (int i = 0; i < size; i++){
	    	ScriptObjectMirror fn = (ScriptObjectMirror)Engine.eval(
	    			new StringBuilder().append("function(bucket){").append("  return function(){")
	    			.append("return bucket[" + i + "];}}").toString());
	    	ScriptObjectMirror exp = (ScriptObjectMirror)fn.call(this, bucket);
	    	outPins.get(outKeys[i]).setExp(exp); 
	    	this.put(outKeys[i], exp);
	    }
	    
	    this.put("bucket", bucket);
	    this.put("in", inPin);
	    this.put("source", sourcePin);	    		
	}
	
	public void reset(Clock clk) throws ScriptException{
		super.reset(clk);
		
		for (int i = 0; i < size; i++){
			bucket.setSlot(i, 0);
		}
		
		state.clear();
		nstate.clear();
		// Full recount. Only cells for which hexCheck is true are read, each by calling the
		// source's In output function with its row and column in the parent scope. States outside
		// start to start + size - 1 are recorded but not counted.
		if (source instanceof CellMatrix){
			CellMatrix sourceCA = (CellMatrix)source;
			schange = sourceCA.getChanges();
			schange_scope = sourceCA.getChangeScope();
			for (int i = 0; i < sourceCA.getRows(); i++){
				for (int j = 0; j < sourceCA.getCols(); j++){
					if (sourceCA.hexCheck(i,j)){
						int newstate = JNSTools.valToInt( 
							((JSObject)((OutPin)sourceCA.get(inHandle)).value() )
							.call(sourceCA.getParent(), i, j ));
						state.put(Cell.coordsToId(i, j), newstate);
						Integer r = newstate - start;
						if (r >= 0 && r < size){
							bucket.setSlot(r, ((Number)(bucket.getSlot(r))).intValue() + 1);
						}
					}
				}
			}
		}else if (source instanceof AgentVector){
			AgentVector sourceAV = (AgentVector)source;
			ichange = sourceAV.getChanges();
			ichange_scope = sourceAV.getChangeScope();
			for (int i = 0; i < sourceAV.count; i++){
					int newstate = JNSTools.valToInt( 
						((JSObject)((OutPin)sourceAV.get(inHandle)).value() )
						.call(sourceAV.getParent(), i ));
					nstate.put(i, newstate);
					Integer r = newstate - start;
					if (r >= 0 && r < size){
						bucket.setSlot(r, ((Number)bucket.getSlot(r)).intValue() + 1);
					}
			}			
		}else if (source instanceof NodeNetwork){
			NodeNetwork sourceNN = (NodeNetwork)source;
			ichange = sourceNN.getChanges();
			ichange_scope = sourceNN.getChangeScope();
			for (int i = 0; i < sourceNN.getCount(); i++){
					int newstate = JNSTools.valToInt( 
						((JSObject)((OutPin)sourceNN.get(inHandle)).value() )
						.call(sourceNN.getParent(), i ));
					nstate.put(i, newstate);
					Integer r = newstate - start;
					if (r >= 0 && r < size){
						bucket.setSlot(r, ((Number)bucket.getSlot(r)).intValue() + 1);
					}
			}			
		}				
	}

	/**
	 * Each changed element moves one count from its previous bin to its new bin. With start 0 and
	 * size 3: a change from 1 to 2 takes one from bin 1 and adds one to bin 2. A change from 1 to
	 * 1 adds and removes in the same bin. A change to 5 only takes one from bin 1. An element with
	 * no recorded state is only added.
	 */
	public void strobe(double clk, NSScope scope) throws ScriptException{
		super.strobe(clk, scope);

		if (source instanceof CellMatrix){
			for (String uid : schange.get(inHandle)){
				NSScope s = schange_scope.get(uid);
				int newstate = JNSTools.valToInt(s.get(inHandle));
				int r = newstate - start;
				
				Integer rp = state.get(uid) == null? 
						null : (Integer)state.get(uid)- start;
						
				// The new state must be stored so that the element's next change subtracts from
				// the right bin.
				state.put(uid, newstate);
				if (r >= 0 && r < size){
					bucket.setSlot(r, (((Number)bucket.getSlot(r)).intValue()) + 1);
				}					
				if(rp!=null && rp >= 0 && rp < size){
					bucket.setSlot(rp, (((Number)bucket.getSlot(rp)).intValue()) - 1);
				}
			}		
		}else if (source instanceof AgentVector){
			// agents that died leave their previous bin
			for (Integer uid : ichange.get("_deaths_")){
				// Each id in the _deaths_ list gives back one count to the bin of its last
				// recorded state. Ids with no recorded state, or one outside the bins, change
				// nothing.
				Integer rp = nstate.get(uid) == null? 
						null : (Integer)nstate.get(uid)- start;				
				if(rp!=null && rp >= 0 && rp < size){
					bucket.setSlot(rp, (((Number)bucket.getSlot(rp)).intValue()) - 1);
				}
			}
			for (Integer uid : ichange.get(inHandle)){
				NSScope s = ichange_scope.get(uid);
				int newstate = JNSTools.valToInt(s.get(inHandle));
				int r = newstate - start;
				
				Integer rp = nstate.get(uid) == null? 
						null : (Integer)nstate.get(uid)- start;
						
				nstate.put(uid, newstate);
				if (r >= 0 && r < size){
					bucket.setSlot(r, (((Number)bucket.getSlot(r)).intValue()) + 1);
				}					
				if(rp!=null && rp >= 0 && rp < size){
					bucket.setSlot(rp, (((Number)bucket.getSlot(rp)).intValue()) - 1);
				}
			}
		}else if (source instanceof NodeNetwork){
			// The node branch reads no deaths list; only the ids listed under the In handle are
			// updated.
			for (Integer uid : ichange.get(inHandle)){
				NSScope s = ichange_scope.get(uid);
				int newstate = JNSTools.valToInt(s.get(inHandle));
				int r = newstate - start;
				
				Integer rp = nstate.get(uid) == null? 
						null : (Integer)nstate.get(uid)- start;
						
				nstate.put(uid, newstate);
				if (r >= 0 && r < size){
					bucket.setSlot(r, (((Number)bucket.getSlot(r)).intValue()) + 1);
				}					
				if(rp!=null && rp >= 0 && rp < size){
					bucket.setSlot(rp, (((Number)bucket.getSlot(rp)).intValue()) - 1);
				}
			}			
		}

	}
}
