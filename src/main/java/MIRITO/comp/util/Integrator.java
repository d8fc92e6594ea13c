/*
 * Advances a stock, vector or matrix quantity by one clock step using Euler, midpoint RK2 or
 * classical RK4. The clock drives each step through epochs K0 to K3, and integrate() runs once per
 * epoch, calling process() on the document to evaluate its rate. In intermediate epochs it passes
 * a partial increment to setCrib() as the hint for the next stage. Only the method's final epoch,
 * given by lastEpochFor and each done(), calls update() with the combined increment. The factories
 * choose the subclass from clock.method, and Discrete shares Euler.
 */
package MIRITO.comp.util;

import MIRITO.Clock;

import javax.script.ScriptException;

public abstract class Integrator<T> {
    /**
     * Stages within one time step: Euler uses only K0, RK2 uses K0 and K1, and RK4 uses all four.
     */
    public enum Epoch {K0, K1, K2, K3};
	
    /**
     * Returns the epoch on which a step finishes, matching done() of the subclass the factories
     * pick. An unrecognised method gives null.
     */
    public static Epoch lastEpochFor(Clock.Method method) {
        switch (method) {
            case Discrete:
            case Euler:
                return Epoch.K0;
            case RK2:
                return Epoch.K1;
            case RK4:
                return Epoch.K3;
            default:
                return null;
        }
    }
        
    /**
     * Returns null for a method with no case, so callers must check before calling integrate().
     */
    public static Integrator<Double> integratorForStock(MIRITO.comp.Iterable<Double> doc, Clock clock) {
        switch(clock.method) {
            case Discrete: 
            case Euler:  return new Euler(doc, clock);
            case RK2:     return new RK2(doc, clock);
            case RK4:     return new RK4(doc, clock);
            default:      return null;
        }
    }
    
    public static Integrator<Double[]> integratorForVector(MIRITO.comp.Iterable<Double[]> doc, Clock clock) {
        switch(clock.method) {
            case Discrete: 
            case Euler:  return new EulerV(doc, clock);
            case RK2:     return new RK2V(doc, clock);
            case RK4:     return new RK4V(doc, clock);
            default:      return null;
        }
    }
    
    public static Integrator<Double[][]> integratorForMatrix(MIRITO.comp.Iterable<Double[][]> doc, Clock clock) {
        switch(clock.method) {
            case Discrete: 
            case Euler:  return new EulerM(doc, clock);
            case RK2:     return new RK2M(doc, clock);
            case RK4:     return new RK4M(doc, clock);
            default:      return null;
        }
    }

    
    protected MIRITO.comp.Iterable<T> doc;
    protected Clock clock;
    /**
     * Copied from clock.dt at construction, so a later change to the clock's dt does not reach an
     * existing integrator.
     */
    protected double delta;
    
    protected Integrator(MIRITO.comp.Iterable<T> doc, Clock clock) {
        this.doc = doc; this.clock = clock; this.delta = clock.dt;
    }

    /**
     * Called once per epoch. Each subclass ignores the epochs outside its method's range.
     */
    abstract public void integrate() throws ScriptException ;
    
    /**
     * Matrix Euler. Unlike the scalar classes, the step size goes into process() instead of
     * multiplying its result, and that result is passed to update() as it is.
     */
    public static class EulerM extends Integrator<Double[][]> {
        public EulerM(MIRITO.comp.Iterable<Double[][]> doc, Clock clock) {
            super(doc, clock);
        }

        @Override
        public void integrate() throws ScriptException {
            switch (clock.epoch) {
                case K0: // first (in this case only) epoch.
                        Double[][] ddt = doc.process(delta);  // gather data
                        doc.update(clock.current, delta, ddt);   // update it
                        break;
                    default:
                        // do nothing
            }
        }
        
        public static Epoch done() { return Epoch.K0; };
    }
    
    /**
     * Midpoint method. K0 evaluates with a half step and offers the result as the K1 crib. K1
     * evaluates with the full step, and that result alone becomes the increment.
     */
    public static class RK2M extends Integrator<Double[][]> {
        Double[][] k1;

        public RK2M(MIRITO.comp.Iterable<Double[][]> doc, Clock clock) {
            super(doc, clock);
        }

        @Override
        public void integrate() throws ScriptException {
            Double[][] dk;
            switch (clock.epoch) {
                case K0:
                        k1 = doc.process(delta/2);  // gather and store data
                        doc.setCrib(Epoch.K1, k1);          // K1: hint to simulator
                        break;
                case K1:
                        dk = doc.process(delta); // gather data: K2
                        doc.update(clock.current, delta, dk);   // update it
                        break;
                default:
                        // do nothing
            }
        }
        
        public static Epoch done() { return Epoch.K1; };
    }
    
    /**
     * Stage results are kept in fields between calls, so within a step the epochs must arrive in
     * order K0 to K3. Otherwise k1 to k3 are null or left over from the previous step.
     */
    public static class RK4M extends Integrator<Double[][]> {
        Double[][] k1;
        Double[][] k2;
        Double[][] k3;


        public RK4M(MIRITO.comp.Iterable<Double[][]> doc, Clock clock) {
            super(doc, clock);
        }

        @Override
        public void integrate() throws ScriptException {
            switch (clock.epoch) {
                case K0:
                        k1 = doc.process(delta/2);  // gather and store data
                        doc.setCrib(Epoch.K1, k1);          // K1: hint to simulator
                        break;
                case K1:
                        k2 = doc.process(delta/2);
                        doc.setCrib(Epoch.K2, k2);
                        break;
                case K2:
                        k3 = doc.process(delta);
                        doc.setCrib(Epoch.K3, k3);
                        break;
                case K3:
                        // Suppose process(h) returns h times the rate r. Then k1=(δ/2)r1,
                        // k2=(δ/2)r2, k3=δr3 and dk=(δ/6)r4, and the sum below reduces to
                        // δ(r1+2r2+2r3+r4)/6, the RK4 weighting.
                        Double[][] dk =doc.process(delta/6); // gather data: K4
                        // Rows are sized from dk. k1, k2 and k3 must have at least the same shape,
                        // or indexing throws; a null element throws on unboxing.
                        Double[][] ddt = new Double[dk.length][];
                        for (int i =0; i < dk.length; i++) {
                            ddt[i] = new Double[dk[i].length];
                            for (int j = 0; j < ddt[i].length; j++)
                                ddt[i][j] = (k1[i][j] + 2*k2[i][j] + k3[i][j]) / 3 + dk[i][j];
                        }
                        doc.update(clock.current, delta, ddt);   // update it
                        break;
                default:
                        // do nothing
            }
        }
        
        public static Epoch done() { return Epoch.K3; };
    }
    
    public static class EulerV extends Integrator<Double[]> {
        public EulerV(MIRITO.comp.Iterable<Double[]> doc, Clock clock) {
            super(doc, clock);
        }

        @Override
        public void integrate() throws ScriptException {
            switch (clock.epoch) {
                case K0: // first (in this case only) epoch.
                        Double[] ddt = doc.process(delta);  // gather data
                        doc.update(clock.current, delta, ddt);   // update it
                        break;
                default:
                        // do nothing
            }
        }
        
        public static Epoch done() { return Epoch.K0; };
    }
    
    public static class RK2V extends Integrator<Double[]> {
        public RK2V(MIRITO.comp.Iterable<Double[]> doc, Clock clock) {
            super(doc, clock);
        }

        @Override
        public void integrate() throws ScriptException {
            Double[] k1;
            Double[] dk;
            switch (clock.epoch) {
                case K0:
                        k1 = doc.process(delta/2);  // gather and store data
                        doc.setCrib(Epoch.K1, k1);          // K1: hint to simulator
                        break;
                case K1:
                        dk = doc.process(delta); // gather data: K2
                        doc.update(clock.current, delta, dk);   // update it
                        break;
                default:
                        // do nothing
            }
        }
        
        public static Epoch done() { return Epoch.K1; };

    }
    
    public static class RK4V extends Integrator<Double[]> {
        Double[] k1;
        Double[] k2;
        Double[] k3;

        public RK4V(MIRITO.comp.Iterable<Double[]> doc, Clock clock) {
            super(doc, clock);
        }

        @Override
        public void integrate() throws ScriptException {
            switch (clock.epoch) {
                case K0:
                        k1 = doc.process(delta/2);  // gather and store data
                        doc.setCrib(Epoch.K1, k1);          // K1: hint to simulator
                        break;
                case K1:
                        k2 = doc.process(delta/2);
                        doc.setCrib(Epoch.K2, k2);
                        break;
                case K2:
                        k3 = doc.process(delta);
                        doc.setCrib(Epoch.K3, k3);
                        break;
                case K3:
                        Double[] dk =doc.process(delta/6); // gather data: K4
                        // Sized from k1. dk, k2 and k3 must be at least as long, under the same
                        // scaling as the matrix case.
                        Double[] ddt = new Double[k1.length];
                        for (int i = 0; i < k1.length; i++)
                            ddt[i] = (k1[i] + 2*k2[i] + k3[i]) / 3 + dk[i];
                        doc.update(clock.current, delta, ddt);   // update it
                        break;
                default:
                        // do nothing
            }
        }
        
        public static Epoch done() { return Epoch.K3; };
    }

    
    public static class Euler extends Integrator<Double> {
        public Euler(MIRITO.comp.Iterable<Double> doc, Clock clock) {
            super(doc, clock);
        }

        @Override
        public void integrate() throws ScriptException {
            switch (clock.epoch) {
                case K0: // first (in this case only) epoch.
                        // The rate is multiplied by the step. For example, rate 3 with delta 0.5
                        // gives an increment of 1.5.
                        double dt = delta * doc.process();  // gather data
                        doc.update(clock.current, delta, dt);   // update it
                        break;
                default:
                        // do nothing
            }
        }
        
        public static Epoch done() { return Epoch.K0; };

    }
    
    public static class RK2 extends Integrator<Double> {
        double k1;

        public RK2(MIRITO.comp.Iterable<Double> doc, Clock clock) {
            super(doc, clock);
        }

        @Override
        public void integrate() throws ScriptException {
            switch (clock.epoch) {
            case K0:
                    k1 = delta * doc.process();  // gather and store data
                    // The crib is half the Euler increment, the midpoint offset. For example,
                    // delta 0.1 and rate 4 give k1 = 0.4 and a crib of 0.2.
                    doc.setCrib(Epoch.K1, k1 / 2);          // K1: hint to simulator
                    break;
            case K1:
                    // Only the midpoint slope enters the update. k1 serves only for the crib.
                    double dt = delta * doc.process(); // gather data: K2
                    doc.update(clock.current, delta, dt);   // update it
                    break;
            default:
                    // do nothing
            }
        }
        
        public static Epoch done() { return Epoch.K1; };
    }
    
    public static class RK4 extends Integrator<Double> {
        /**
         * Boxed stage values persist between calls. If K3 arrives before K0 to K2 have run,
         * unboxing a null fails.
         */
        Double k1;
        Double k2;
        Double k3;

        public RK4(MIRITO.comp.Iterable<Double> doc, Clock clock) {
            super(doc, clock);
        }

        @Override
        public void integrate() throws ScriptException {

            switch (clock.epoch) {
                case K0:
                        k1 = delta * doc.process();  // gather and store data
                        doc.setCrib(Epoch.K1, k1 / 2);          // K1: hint to simulator
                        break;
                case K1:
                        k2 = delta * doc.process();  // gather data: K2
                        doc.setCrib(Epoch.K2, k2 / 2);
                        break;
                case K2:
                        k3 = delta * doc.process();   // gather data: K3
                        doc.setCrib(Epoch.K3, k3);
                        break;
                case K3:
                        double k4 = delta * doc.process();  // gather data: K4
                        // Classical weights 1/6, 1/3, 1/3, 1/6. For example, delta 0.1 and rates
                        // 1, 2, 2, 3 give k values 0.1, 0.2, 0.2, 0.3, and dt = 0.1/6 + 0.2/3 +
                        // 0.2/3 + 0.3/6 = 0.2.
                        double dt = k1/6 + k2/3 + k3/3 + k4/6;
                        doc.update(clock.current, delta, dt);   // update it
                        break;
                default:
                        // do nothing
            }
        }
        
        public static Epoch done() { return Epoch.K3; };
    }
}
