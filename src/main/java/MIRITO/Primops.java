/*
 * Static helpers that script code calls as primitives: lookups of the primitive-operation binding
 * tables, random number draws, delay and integration functions, simulation-time queries and a
 * per-file data cache. initPrimops must run first, because it fills the binding tables and the
 * sorted name lists from the script engine and resets the cache; before that the get_ methods have
 * no table to read. Every time primitive, and both delay functions, read the clock on top of
 * clockStack, so a clock must be pushed while a model runs.
 */
package MIRITO;

import MIRITO.comp.Capsule;
import MIRITO.comp.Term;
import MIRITO.comp.util.ValueProvider;
import MIRITO.util.ExternProcessor;
import MIRITO.util.JNSTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.apache.commons.math3.distribution.GammaDistribution;

public class Primops
{
	
	/**
	 * The top element is the clock whose time the time primitives report; an empty stack makes
	 * them throw.
	 */
	public static Stack<Clock> clockStack = new Stack<Clock>();
	
	private static Bindings primops_cm;
	
	private static Bindings primops_av;
	
	private static Bindings primops_nn;
	
	private static Bindings primops_cu;
	
	public static Bindings nsutil;			// nsutil lib
	
	public static List<String> ponames;		// list of all primops
	
	public static List<String> prnames;		// list of all prims
	
	public static Random random = new Random();
	
	public static void initPrimops() throws ScriptException
	{
		primops_cm = (Bindings)Engine.get("_primops_cm_");
		primops_av = (Bindings)Engine.get("_primops_av_");
		primops_nn = (Bindings)Engine.get("_primops_nn_");
		primops_cu = (Bindings)Engine.get("_primops_cu_");
		
		Object[] o = (Object[])Engine.get("ponames");
		HashSet<String> set = new HashSet<String>();
		if ( o != null )
			for ( Object s : o )
				set.add((String)s);
		// Merges the names from the engine list with the keys of all four tables; the set drops
		// duplicates.
		set.addAll(primops_cm.keySet());
		set.addAll(primops_av.keySet());
		set.addAll(primops_nn.keySet());
		set.addAll(primops_cu.keySet());
		
		// Names ending in _SW, _CM or _AV are dropped, so only the remaining names are listed,
		// sorted alphabetically.
		ponames = set.stream().filter(x -> { if ( ! x.endsWith("_SW") ) return true; else return false; })
						   .filter(x -> { if ( ! x.endsWith("_CM") ) return true; else return false; })
						   .filter(x -> { if ( ! x.endsWith("_AV") ) return true; else return false; })
						   .collect(Collectors.toList());
						   
		ponames.sort((x,y) -> x.compareTo(y));
		
		o = (Object[])Engine.get("prnames");

		prnames = new ArrayList<String>();
		
		for ( Object p : o )
			prnames.add((String)p);
		
		prnames.sort((x,y) -> x.compareTo(y));

		nsutil = (Bindings)Engine.get("nsutil");
		
		// Clears cached file data so that a reinitialised engine reads files again.
		ReadDataManager.reset();
		
	}
	
	public static Object get(String name) throws ScriptException
	{
		return Engine.get(name);
	}
	
	public static Object get_cm(String name) throws ScriptException
	{
		return primops_cm.get(name);
	}
	
	public static Object get_av(String name) throws ScriptException
	{
		return primops_av.get(name);
	}
	
	public static Object get_nn(String name) throws ScriptException
	{
		return primops_nn.get(name);
	}
	
	public static Object get_cu(String name) throws ScriptException
	{
		return primops_cu.get(name);
	}
	
	// general nsutils
	
	public static Double RANDOM(){
		return random.nextDouble();
	}
	
	public static Double UNIFORM(Double min,Double max){
		// Scales a unit draw onto [min, max): with min 2 and max 5, a draw of 0.5 gives 3 * 0.5 +
		// 2 = 3.5.
		return (max - min)*random.nextDouble() + min;
	}

	public static Double NORMAL(Double mu,Double sigma){
		return random.nextGaussian() * sigma + mu;
	}
	
	public static void SEED(Number n){
		// The seed is truncated to a long, so 3.7 and 3 give the same sequence.
		random.setSeed(n.longValue());
	}
	
	public static void NEWRANDOM(){
		// Replaces the generator, so any sequence fixed by SEED is lost.
		random = new Random();
	}
	
	public static void ALERT(String message,String title,String header){
		// Built and shown on the JavaFX application thread; the caller does not wait for the
		// dialog to close.
		Platform.runLater(()->{
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setHeaderText(message);
			alert.setContentText(title);
			alert.setTitle(header);
	
			alert.showAndWait();			
		});
		
	}
	
	public static Object MULTINOMIAL(Integer n,Object probval){

		// Each element of the script array must be a Double, or the cast below throws.
		Object[] o = JNSTools.jsToJavaArray(probval);
		Double[] probs = new Double[o.length];
		
		for ( int i = 0; i < o.length; i++ )
			probs[i] = (Double)o[i];
		
		Integer[] res = new Integer[probs.length];
		
		// clear the result vector to all zeros
		for ( int j = 0; j < res.length; j++ )
			res[j] = 0;
		
		// the algorithm here is parallel accumulation of probs for 
		// each int in result vector and choosing the appropriate
		// interval to increment.

		for ( int i  = 0; i < n; i++  )
		{
			// Walks the cumulative intervals: with probs [0.2, 0.5, 0.3] and a draw of 0.6, the
			// first test fails and leaves 0.4, which is below 0.5, so bucket 1 gains one. A draw
			// past the total of the probabilities increments no bucket, and n of zero or less
			// returns all zeros.
			double prob = RANDOM();
			for ( int j  = 0; j < res.length; j++ )
				if ( prob < probs[j] ){
					res[j]++;
					break;
				}
				else
					prob -= probs[j];
		}
		
		return res;
	}
	
	public static Object DELAY(String name,Double delay,Double def,Object output) throws ScriptException{
		
		double t = clockStack.peek().current;
		
		// Until delay time has passed since the start the default is returned: with start 0, delay
		// 5 and time 3 this yields def, while at time 7 it reads the output's value at time 2.
		if ( t - clockStack.peek().lo < delay )
			return def;
		
		// The named component of the output capsule must be iterable, since its past value is read
		// by time.
		MIRITO.comp.Iterable p = (MIRITO.comp.Iterable)((Capsule)output).get(name);
		
		return p.valueAt(t - delay);
	}
	
	public static Object DELAYN(ValueProvider input,Double delay,Double order,Double start) throws ScriptException{
		
		if ( Double.isNaN(start) )
			start = 0.0;
		
		// Shape order and scale delay/order give a gamma density whose mean equals delay.
		GammaDistribution g = new GammaDistribution(order,delay/order);		

		Double t1 = clockStack.peek().current;
		
		// Weights the input at past time t by the gamma density of its age t1 - t, so recent and
		// old inputs count by how far they lie from the mean delay.
		Function<Double,Double> f = t ->
				((Number)input.valueAt(t)).doubleValue() * g.density(t1 - t);
		
		// The weighted history from the clock's start to now is summed in steps of dt and added to
		// the start value.
		return start + integrate(f,clockStack.peek().getLo(),t1,clockStack.peek().getDt());
	}
	
	public static Object lookupArea(Object table,Double lo, Double hi){
	
		// Anything other than a table term has zero area.
		if ( ! (table instanceof Term) )
			return 0.0;
		else
			return ((Term)table).integrate(lo,hi);
		
	}
	
	private static Double integrate(Function<Double,Double> t,Double lo,Double hi,Double dt){
		
		Double sum = 0.;
		Double ff = lo;
		
		// Left-endpoint Riemann sum: samples are taken at lo, lo + dt, and so on while below hi,
		// each weighted by dt; if lo is not below hi the sum is zero.
		while ( ff < hi ){
			Double f = t.apply(ff);
			sum += f * dt;
			ff += dt;
		}
		
		return sum;
	}
	
	// various primitives
	
	public static Object TIME()
	{
		return clockStack.peek().current;
	}
	
	public static Object TICK()
	{
		return clockStack.peek().tick;
	}

	public static Object SIMSTART()
	{
		return clockStack.peek().lo;
	}
	
	public static Object SIMEND()
	{
		return clockStack.peek().hi;
	}
	
	public static Object SIMMETHOD()
	{
		return clockStack.peek().method.toString();
	}
	
	public static Object TERMINATE(){
		// Returns whatever the clock's terminate gives back.
		return clockStack.peek().terminate();
	}
	
	public static class ReadDataManager
	{
		
		/**
		 * Keyed by file name; entries last until reset.
		 */
		private static HashMap<String,Object> fileToData = new HashMap<String,Object>();
		
		public static void reset(){
			fileToData.clear();
		}
		
		public static Object read(String file) throws IOException
		{
			
			Object o;
			
			// A cached null is indistinguishable from a miss, so a file whose processing gives
			// null is processed again on every read.
			if ( ( o = fileToData.get(file)) != null )
				return o;
			
			o = ExternProcessor.doExternals(file);
			
			fileToData.put(file,o);
			
			return o;
		}
	}// END ReadDataManager
	
}// END Primops
