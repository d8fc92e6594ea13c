/*
 * Script bindings that make a simulator's named components readable and writable as plain script
 * variables, with a local map as the fallback. Each lookup or store first checks the local map; a
 * name found there, or one the simulator's key set lacks, stays local, and any other name goes
 * through the simulator. Values the simulator returns are unwrapped on read (value providers are
 * evaluated, nested simulators yield their own scope), and settable components take writes
 * directly. The key-set and value views merge both sources.
 */
package MIRITO;

import MIRITO.comp.Simulator;
import MIRITO.comp.util.Settable;
import MIRITO.comp.util.ValueProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;

/**
 * Script bindings that overlay a Simulator's components on a plain map. Names in the simulator's
 * key set resolve through the simulator unless this map holds them; other names live in this map.
 */
public class NSScope extends HashMap<String,Object> implements Bindings
{
	private Simulator cap;
	private Set<String> keyset;
	private int hashCode = 0;
	
	protected NSScope(Bindings scope,Simulator sim)
	{
		super(scope);
		cap = sim;
		keyset = sim.keySet();
		
		// force different hash for each scope
		hashCode = sim.hashCode() + (int)Math.floor(Math.random() * Math.pow(2.0,32.0));
	}

	public static NSScope createScope(Simulator s)
	{
		// Seeds the new scope with a copy of the engine-scope bindings of the shared context.
		return new NSScope(Engine.context.getBindings(ScriptContext.ENGINE_SCOPE),s);
	}
	

	@Override
	public int hashCode()
	{
		return hashCode;
	}
	
	@Override
	public Object get(Object key)
	{
		if  ( key == null )
			return null;
		
		Object o = null;
		
		if ( key.equals("nashorn.global") ){
			return super.get("nashorn.global");
		}
		
		// Names the simulator does not own, and names already held locally, are read locally.
		if ( super.containsKey(key) || ! keyset.contains(key) )
			return super.get(key);

		// A simulator name with no component behind it reads as null rather than falling back to
		// the local map.
		if ( (o = cap.get(key)) == null )
			return null;
		
		if ( o instanceof ValueProvider ){
			try{
				return ((ValueProvider)o).value();
			}
			catch(ScriptException e){
				e.printStackTrace();
				return null;
			}
		}
		
		if ( o instanceof Simulator ){
			// Nested simulators are returned as their scope, so a dotted script access resolves
			// through that child's own routing.
			return ((Simulator)o).scope;
		}
		
		return o;
	}
	
	@Override
	public Object put(String key,Object value)
	{
		if ( key.equals("nashorn.global") )
			return super.put("nashorn.global",value);
		
		if ( super.containsKey(key) || ! keyset.contains(key) ) 
			return super.put(key,value);
		
		// otherwise its in the Capsule, put it there.
		Object o = null;
		if ( (o = cap.get(key)) == null ){
			// Stored locally and, since the key now exists in the map, it shadows the simulator
			// name on every later get.
			return super.put(key,value);
		}
		
		if ( o instanceof Settable )
			try {
				return ((Settable) o).set(value);
			} catch (ScriptException e) {
				e.printStackTrace();
				return null;
			}
		
		// A non-settable component is not replaced; the value is kept locally and hides it from
		// later reads.
		return super.put(key,value);
	}
	
	@Override
	public void putAll(Map<? extends String,? extends Object> map)
	{
		for ( String k : map.keySet() ) {
			// Routed through put so each entry follows the same simulator-or-local choice; the
			// inherited bulk copy would store everything locally.
			this.put(k,map.get(k));
		}
	}
	
	@Override
	public boolean containsKey(Object key)
	{
		if ( super.containsKey(key) || keyset.contains(key))
			return true;
		return false;
	}

	@Override
	public boolean containsValue(Object value)
	{
		if ( super.containsValue(value) )
			return true;
		for ( Object k : keyset )
			if ( get(k).equals(value))
				return true;
		return false;
	}

	
	@Override
	public Collection<Object> values()
	{
		Vector<Object> vector = new Vector<Object>();
		Collection<Object> values = super.values();
		// Simulator-derived values come first and local values after, so a name present in both
		// contributes two entries.
		for ( Object k : keyset  ){
			Object o = null;
			if ( (o = get(k)) != null ){
				vector.add(o);
			}
		}
		vector.addAll(values);
		return vector;
	}

	
	public void swapIn(){cap.swapIn();}
	public void swapOut(){cap.swapOut();}
	
	@Override
	public boolean isEmpty(){
		if ( super.isEmpty() && keyset.isEmpty() )
			return true;
		else
			return false;
	}

	
	@Override
	public Set<String> keySet(){
		// A fresh union set, so changes to the returned set affect neither this map nor the
		// simulator.
		Set<String> set = new HashSet<String>();
		set.addAll(super.keySet());
		set.addAll(keyset);
		
		return set;
	}
	
	@Override
	public String toString()
	{
		return String.format("[Scope %s @%x]",cap.getName(),hashCode);
	}
	
	/**
	 * Bypasses the routing and reads only the local map.
	 */
	public Object superGet(Object key){
		return super.get(key);
	}
	
	public void superPut(String key,Object value){
		super.put(key, value);
	}
	
	public Simulator getCap(){
		return cap;
	}

	@Override
	public void clear()
	{
		super.clear();
		// Also empties the held key set and drops the simulator, so after this every name is
		// local.
		keyset.clear();
		cap = null;
	}

}
