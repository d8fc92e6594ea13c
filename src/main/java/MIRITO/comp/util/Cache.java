package MIRITO.comp.util;

import MIRITO.Clock;

import java.util.EnumMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Memoizes one value per integration epoch so a document's cacheValue() runs at most once per
 * epoch at a given clock time.
 */
public class Cache {
    private EnumMap<Integrator.Epoch, CachePair> crib = new EnumMap<>(Integrator.Epoch.class); // for value cache
    public Cacheable doc;    // class to supply value
    private boolean fixedCache = false; // use the cached value regardless of time
    private boolean history = false; // keep a history
    private ObjectProperty<Object> cacheValue = new SimpleObjectProperty();
    private TimeFunc<Object> values; // history
    
    // Cache is an internal class to store the value of a cacheable document
    public Cache(Cacheable doc) {
        this(doc, false, false);
    }
    
    public Cache(Cacheable doc, boolean history, boolean fixed) {
        this.doc = doc;
        this.fixedCache = fixed;
        this.history = history;
        if (history)
            this.values = new TimeFunc<>();
    }
    
    public void initSim() {};
    
    public synchronized void reset() {
        crib.clear();
        cacheValue.set(null);
        if (values != null) values.clear();
    }
    
    
    public synchronized Object getValue(Clock clock, Object... args) throws ScriptException {
        Integrator.Epoch epoch = clock.epoch;
        CachePair pair;
        // A hit needs a stored pair for this epoch, a defined value, and the same clock time,
        // unless fixedCache is set, which then returns any stored value.
        if (((pair = crib.get(epoch)) != null) && !ScriptObjectMirror.isUndefined(pair.value) && ((clock.current == pair.time) || fixedCache)) 
            /* the cache is valid or we are using a fixed value */ 
            return pair.value;
        Object v = doc.cacheValue(clock, args);
        // With a null epoch the value is still computed and published but never stored, so every
        // call recomputes.
        if (epoch != null) {
            crib.put(epoch, new CachePair(clock.current, v));
            // History records only on the last epoch of a step, so each time point holds the final
            // value of that step.
            if (history && clock.lastEpoch()) {// record for history
                values.rawPut(clock.current, v);
            }
        }
        // The property is set on every recompute, including recomputes that are not cached.
        cacheValue.set(v);
        return v;
    }
    
    /**
     * Returns null whenever history was not enabled at construction.
     */
    public Object valueAt(double t) {
        if (history)
            return values.get(t);
        else
            return null;
    }
    
    public ObjectProperty<?> valueProperty() { return cacheValue; }

    public void setFixedCache(boolean fixedCache) {
        this.fixedCache = fixedCache;
    }
    
    public static interface Cacheable {
        // Cache ensures that each epoch of a simulation update cycle will invoke
        // cacheValue() only once.
	public Object cacheValue(Object clock, Object... args)  throws ScriptException;
    }
    /**
     * Time is boxed, so the time check in getValue compares Double references, not numeric values.
     */
    static class CachePair {
        public Double time;
        public Object value;
        private CachePair(Double time, Object value) {
            this.time = time;
            this.value = value;
        }
        public String toString() { // for debugging
            return String.format("[%f %s]", time, value.toString());
        }
    }
}
