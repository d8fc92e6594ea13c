/*
 * Stores values by Double time and answers lookups at arbitrary times by choosing the nearest
 * stored key or interpolating linearly between neighbours. Two structures share the state:
 * timeToValue holds the values and keys holds the timepoints for ordered searches, and they can
 * disagree, since put skips keys above topKey and the plain Map methods touch only the map.
 * rawPut, history and purge bound how many timepoints are kept. Arithmetic over merged keys
 * produces new instances or updates this one in place. Most methods synchronize on the instance.
 */
package MIRITO.comp.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A time-to-value map with varying grain. Keys (timepoints) are maintained in a 
 * sorted list, but not necessarily the values. Timepoints added in chronological order
 * are guaranteed to be sorted.
 */
public class TimeFunc<T> implements Map<Double, T> {
	private HashMap<Double, T> timeToValue;
	private ArrayList<Double> keys = new ArrayList<Double>();
	/**
	 * Cap used by rawPut and the window size used by purge; 0 turns both off.
	 */
	private Integer history = 100;
	/**
	 * put adds a time to the ordered key list only if it is at or below this bound; later times
	 * are still stored in the map.
	 */
	private Double topKey = Double.MAX_VALUE;
	private Double lo, hi, dt, scale;
	
	@FunctionalInterface
	interface BinOp {
		Double op(Double a, Double b);
	}
	static final BinOp plus = (final Double a, final Double b) -> a + b;

	static final BinOp minus = new BinOp() {
		public final  Double op(final  Double a, final  Double b){
			return a-b;
		}
	};
	static final BinOp mult = new BinOp() {
		public final  Double op(final  Double a, final  Double b){
			return a*b;
		}
	};
	static final BinOp div = new BinOp() {
		public final  Double op(final  Double a, final  Double b){
			return a/b;
		}
	};
	
	public TimeFunc() {
		timeToValue = new HashMap<Double, T>();
	}

	public void reset(Double lo, Double hi, Double dt){
			this.lo = lo;
			this.hi = hi;
			this.dt = dt;
			// Equals 1/dt: dt 0.1 gives 10^1 = 10.
			this.scale = Math.pow(10, -Math.log10(dt));
	}

	public TimeFunc(HashMap<Double, T> timeToValue) {
		this.timeToValue = timeToValue;
		Set<Double> keySet = timeToValue.keySet();
		Double[] sortedKeys = keySet.toArray(new Double[0]);
		Arrays.sort(sortedKeys);
		keys.addAll(Arrays.asList(sortedKeys));
	}
	
	public synchronized T rawGet(final Double time) {
		return timeToValue.get(time);
	}

	public synchronized T get(final Double time) {
		if(keys.size()==0) return null;
		T val = timeToValue.get(time);
		if (val == null) {
			// Only reached when there is no exact value; a negative result encodes the insertion
			// point.
			int where = Collections.binarySearch(keys, time);
			if (where < 0) {
				where = -(where + 1);
				if(where ==0 ){
					return timeToValue.get(keys.get(0));
				}
				if(where==keys.size()) return timeToValue.get(keys.get(keys.size()-1));
				Double hi = keys.get(where);
				Double lo = keys.get(where-1);
				// Nearest key wins and ties go to the lower key: keys 0 and 10 with time 5 give
				// 10−5 < 5−0 false, so key 0 is used.
				return timeToValue.get((hi-time<time-lo)?hi:lo);
			}
		}
		return val;
	}

	public synchronized T rawPut(final Double time, final T value) {
		keys.add(time);
		if (history > 0) {
			// Keys are appended without sorting. Starting below the cap with history 100, the
			// hundredth add gives excess 0 and drops index 0, leaving 99 keys.
			int excess = keys.size() - history;
			if (excess >= 0) {
				Double toDelete = keys.remove(excess);
				timeToValue.remove(toDelete);
			}
		}
		return timeToValue.put(time, value);
	}

	@Override
	public synchronized T put(final Double time, final T value) {
		final T oldValue = timeToValue.get(time);
		timeToValue.put(time, value);
		// contains is a linear scan and the full sort runs on each new key, so each insert costs a
		// sort.
		if (time <= topKey && !keys.contains(time)) {
			keys.add(time);
			Collections.sort(keys);
		}
		return oldValue;
	}
	
	public synchronized void remove(final Double time) {
		timeToValue.remove(time);
		keys.remove(time);
	}

	@Override
	public synchronized void clear() {
		timeToValue.clear();
		keys.clear();
	}

	public void setTopKey(final Double maxKey) {
		topKey = maxKey;
	}

	/**
	 * Assumes the values are Doubles. Linear weights follow from the two neighbouring keys: keys 0
	 * and 10 with values 0 and 5 give 2.5 at time 5. At or before the first key the value at
	 * keys.get(0) is returned.
	 */
	public synchronized Double interpolate(Double time) {
		if(keys.size()==0) return null;
		if(timeToValue.containsKey(time)) return (Double) timeToValue.get(time);
		Double firstKey = keys.get(0);
		// Times before the first key are clamped, so they yield the first key's value.
		if (time < firstKey)
			time = firstKey;

		int where = Collections.binarySearch(keys, time);
		if (where < 0)
			where = -(where + 1);
		
		if (where == 0) {
			return (Double) timeToValue.get(keys.get(0));}
		// Times past the last key yield the last stored value; there is no extrapolation.
		if(where >= keys.size()){
			return (Double) timeToValue.get(keys.get(keys.size()-1));
			}

		Double x1 = keys.get(where - 1);
		Double x2 = keys.get(where);
		Double m = x2 - x1;
		Double y1 = (Double) timeToValue.get(x1);
		Double y2 = (Double) timeToValue.get(x2);
		Double w1 = (x2 - time) / m;
		Double w2 = (time - x1) / m;
		return w1 * y1 + w2 * y2;
	}
	
	/**
	 * Keys are dropped from the front while now minus the key exceeds (history+2)*dt, so this
	 * assumes keys are sorted. History 100 and dt 0.1 keep about the last 10 time
	 * units.
	 */
	public synchronized void purge(final Double now, final double dt) {
		if(history==0) return;
		double howOld = (history+2)*dt;
		// A zero dt makes the window zero and wipes all entries; the loop then finds nothing to
		// remove.
		if (howOld==0){
			timeToValue.clear();
			keys.clear();
		}
		synchronized(keys){
		Iterator<Double> it = keys.iterator();
		while(it.hasNext()){
			Double t = it.next();
			if(now-t<=howOld) break;
			timeToValue.remove(t);
			it.remove();
		}
		}
	}
	
	public synchronized Double[] getAllKeys() {
		Double[] ret = keys.toArray(new Double[0]);
		// Sorts a copy, since rawPut can leave keys unsorted.
		Arrays.sort(ret);
		return ret;
	}

	public synchronized Object[] getAllValues() {
		Vector<T> all = new Vector<T>();
		for (Double t : keys) {
			// Each key is in the list, so get normally finds its exact value rather than a
			// neighbour's.
			all.add(get(t));
		}
		return all.toArray();
	}

	public Integer getHistory() {
		return history;
	}

	public void setHistory(final Integer history) {
		this.history = history;
	}

	public synchronized Double sum() {
		Double ans = 0.;
		for (Double n : keys) {
			Number x = (Number) get(n);
			// Keys without a stored value are skipped rather than counted as zero.
			if (x != null) {
				ans += x.doubleValue();
			}
		}
		return ans;
	}

	private synchronized Collection<Double> mergeKeys(final Collection<Double> toBeMerged) {
		// A HashSet removes duplicate times before sorting, so a time present in both inputs
		// appears once.
		Set<Double> allTimes = new HashSet<Double>();
		allTimes.addAll(keys);
		allTimes.addAll(toBeMerged);
		Double[] merged = allTimes.toArray(new Double[0]);
		Arrays.sort(merged);
		return Arrays.asList(merged);
	}

	private synchronized TimeFunc<T> operate(final TimeFunc<T> y, final BinOp op) {
		Collection<Double> mergedKeys = mergeKeys(y.keys);
		Double key;
		HashMap<Double, T> valueMap = new HashMap<Double, T>();
		for (Iterator<Double> i = mergedKeys.iterator(); i.hasNext();) {
			key = i.next();
			// For a key held only by y, get returns this function's nearest key's value, not zero;
			// zero applies only when get finds nothing, as with no keys. Example: this {0:1, 10:3}
			// and y {4:2} under plus give 1+2 = 3 at key 4.
			Number x = (Number) get(key);
			x = x == null ? 0 : x;
			Number y1 = (Number) y.get(key);
			y1 = y1 == null ? 0 : y1;
			valueMap.put(key, (T) op.op(x.doubleValue(), y1.doubleValue()));
		}
		// The result is built from the map, so its key list is sorted and has no topKey limit.
		return new TimeFunc(valueMap);
	}

	private synchronized TimeFunc<T> operate(final Double a, final BinOp op) {
		Double key;
		HashMap<Double, T> valueMap = new HashMap<Double, T>();
		for (final Iterator<Double> i = keys.iterator(); i.hasNext();) {
			key = i.next();
			Number x = (Number) get(key);
			x = x == null ? 0 : x;
			valueMap.put(key, (T) op.op(x.doubleValue(), a));
		}
		return new TimeFunc(valueMap);
	}

	public void opToMe(final Double a, final BinOp op) {
		for (final Iterator<Double> i = keys.iterator(); i.hasNext();) {
			final Double key = i.next();
			// Reads the map directly, so only times in the key list are changed.
			Number x = (Number) timeToValue.get(key);
			x = x == null ? 0 : x;
			timeToValue.put(key, (T) op.op(x.doubleValue(), a));
		}
	}

	public synchronized void opToMe(final TimeFunc<T> y, final BinOp op) {
		Collection<Double> mergedKeys = mergeKeys(y.keys);
		// New keys are put into the list before any values, so for a time held only by y, get
		// finds that exact slot, gets null and uses 0; unlike operate, this side then contributes
		// zero, not a neighbour's value.
		keys.clear();
		keys.addAll(mergedKeys);
		Double key;
		
		for (final Iterator<Double> i = keys.iterator(); i.hasNext();) {
			key = i.next();
			Number x = (Number) get(key);
			x = x == null ? 0 : x;
			Number y1 = (Number) y.get(key);
			y1 = y1 == null ? 0 : y1;
			timeToValue.put(key, (T) op.op(x.doubleValue(), y1.doubleValue()));
		}
	}
	
	public void addToMe(final TimeFunc<T> y){
		opToMe(y,plus);
	}
	
	public TimeFunc<T> add(final Double a) {
		return operate(a, plus);
	}

	public TimeFunc<T> subtract(final Double a) {
		return operate(a, minus);
	}

	public TimeFunc<T> multiply(final Double a) {
		return operate(a, mult);
	}

	public TimeFunc<T> divide(final Double a) {
		return operate(a, div);
	}

	public TimeFunc<T> add(final TimeFunc<T> y) {
		return operate(y, plus);
	}
	
	public TimeFunc<T> subtract(final TimeFunc<T> y) {
		return operate(y, minus);
	}
	
	public TimeFunc<T> multiply(final TimeFunc<T> y) {
		return operate(y, mult);
	}
	
	public TimeFunc<T> divide(final TimeFunc<T> y) {
		return operate(y, div);
	}
	
	/**
	 * Counts map entries, which can exceed the key list when put was given times above topKey.
	 */
	public int size(){
		return timeToValue.size();
	}
	
	public boolean isEmpty(){
		return timeToValue.isEmpty();
	}
	
	public Iterator<Double> keys() {
	    return timeToValue.keySet().iterator();
	}
	
	public Iterator<T> elements() {
	    return timeToValue.values().iterator();
	}
	
	public boolean contains(final Object value) {
	    return timeToValue.values().contains(value);
	}
	
	public boolean containsValue(final Object value) {
	    return timeToValue.containsValue(value);
	}
	
	public boolean containsKey(final Object key) {
	    return timeToValue.containsKey(key);
	}
	
	/**
	 * A call through a Map reference lands here and does an exact lookup; the nearest-key search
	 * runs only when the argument's static type is Double.
	 */
	public T get(final Object key) {
	    return timeToValue.get(key);
	}

	public T remove(final Object key) {
	    return timeToValue.remove(key);
	}

	@Override
	public void putAll(final Map<? extends Double, ? extends T> t) {
	    // Goes through rawPut, so the history cap applies and keys are appended unsorted.
	    for (Double key : t.keySet()) {rawPut(key, t.get(key));}
	}

	@Override
	public Object clone() {
	    // Returns a copy of the backing HashMap, not a TimeFunc.
	    return timeToValue.clone();
	}
	
	public String toString(){
	    return timeToValue.toString();
	}

	public Set<Double> keySet() {
		HashSet<Double> allKeys = new HashSet<Double>();
		for(final Double i: timeToValue.keySet()){
			allKeys.add(i.doubleValue());
		}
		return allKeys;
	}

	@Override
	public Set<java.util.Map.Entry<Double, T>> entrySet() {
		return null;
	}
	
	public Collection<T> values() {
	    return timeToValue.values();
	}

	@Override
	public boolean equals(final Object o) {
	    return timeToValue.equals(o);
	}
	    
	@Override
	public int hashCode() {
	    return timeToValue.hashCode(); 
	}

	public Collection<T> trail() {
		ArrayList<T> tor = new ArrayList<T>();
		for(Double t: keys){
			
			// Follows key-list order, so values for times kept only in the map are left out.
			tor.add(timeToValue.get(t));
		}
		return tor;
	}
	
}
