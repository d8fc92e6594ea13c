/*
 * Holds a simulation clock's run settings (start, end, step, delay, integration method and time
 * unit) as JavaFX properties so UI controls can bind to them. Values arrive from a positional
 * array, explicit arguments, a copy of another instance or a string-keyed map. The getters read
 * the current property values, and unbind() detaches all six properties at once.
 */
package MIRITO.comp.util;

import MIRITO.Clock;

import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ClockParams {
    private DoubleProperty lo = new SimpleDoubleProperty(0);
    private DoubleProperty hi = new SimpleDoubleProperty(0);
    private DoubleProperty dt = new SimpleDoubleProperty(0);
    private DoubleProperty delay = new SimpleDoubleProperty(0);
    private ObjectProperty<Clock.Method> method = new SimpleObjectProperty();
    private StringProperty unit = new SimpleStringProperty("");
    
    /**
     * Positional form: lo, hi and dt as numbers, then the method name, with an optional unit at
     * index 4. Delay is not read here and stays 0. A name that is not a Clock.Method constant
     * makes valueOf throw IllegalArgumentException, and fewer than four entries throws
     * ArrayIndexOutOfBoundsException.
     */
    public ClockParams(Object[] args) {
        lo.set(((Number)args[0]).doubleValue());
        hi.set(((Number)args[1]).doubleValue());
        dt.set(((Number)args[2]).doubleValue());
        method.set(Clock.Method.valueOf((String)args[3]));
        if (args.length >= 5)
            unit.set((String)args[4]);
    }
    
    public ClockParams(double lo, double hi, double dt, double delay, Clock.Method method) {
        this(lo, hi, dt, delay, method, "");
    }
    
    public ClockParams(double lo, double hi, double dt, double delay, Clock.Method method, String unit) {
        this.lo.set(lo);
        this.hi.set(hi);
        this.dt.set(dt);
        this.delay.set(delay);
        this.method.set(method);  
        this.unit.set(unit);
    }
    
    /**
     * Copies current values, not bindings, so the new instance changes independently of the
     * source.
     */
    public ClockParams(ClockParams params) {
        this(params.getLo(), params.getHi(), params.getDt(), params.getDelay(), 
                params.getMethod(), params.getUnit());
    }
    
    public String toString() {
        return String.format("%f %f %f %s %s", lo.get(), hi.get(), dt.get(),
                method.get().toString(), unit.get());
    }
    
    /**
     * lo, hi, dt and method must be present, or unboxing and valueOf throw NullPointerException. A
     * missing unit leaves the unit null.
     */
    public static ClockParams mapToParams(Map<String,Object> map) {
        double lo = ((Number)map.get("lo")).doubleValue();
        double hi = ((Number)map.get("hi")).doubleValue();
        double dt = ((Number)map.get("dt")).doubleValue();
        Object odelay;
        // The delay comes from the "speed" key and is 0 when that key is absent.
        double delay = ((odelay = map.get("speed")) == null) ? 0 : ((Number)odelay).doubleValue(); // could be missing
        String method = (String)map.get("method");
        String unit = (String)map.get("unit");
        return new ClockParams(lo, hi, dt, delay, Clock.Method.valueOf(method), unit);
    }

    public double getLo() {
        return lo.get();
    }

    public double getHi() {
        return hi.get();
    }

    public double getDt() {
        return dt.get();
    }

    public double getDelay() {
        return delay.get();
    }

    public Clock.Method getMethod() {
        return method.get();
    }

    public String getUnit() {
        return unit.get();
    }

    public DoubleProperty loProperty() {
        return lo;
    }

    public DoubleProperty hiProperty() {
        return hi;
    }

    public DoubleProperty dtProperty() {
        return dt;
    }

    public DoubleProperty delayProperty() {
        return delay;
    }
    
    public ObjectProperty<Clock.Method> methodProperty() {
        return method;
    }

    public StringProperty unitProperty() {
        return unit;
    }
    
    /**
     * Needed before these properties are set directly or rebound, since a bound JavaFX property
     * rejects set() and bind() only replaces a single source.
     */
    public void unbind() {
        lo.unbind();
        hi.unbind();
        dt.unbind();
        delay.unbind();
        method.unbind();
        unit.unbind();
    }
}
