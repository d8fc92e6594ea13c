package MIRITO;

import MIRITO.comp.Capsule;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.MIRITOFrame;
import MIRITO.display.JNCanvasPanel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.Scene;

/**
 * Test controller: loads a schema script the way the runtime does (fresh engine, loadCapsule,
 * addGlobal, Clock from ClockParams, setControl, reset) and lets a test step the clock and read
 * values in the capsule's scope. Script errors reported to it are kept in {@link #errors}.
 */
final class Sim implements Controller, Controller.ErrorReporter, MIRITOFrame {
    final List<String> errors = new ArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private ClockParams params;
    Capsule cap;
    Clock clock;

    static Sim load(String script, double lo, double hi, double dt, Clock.Method method) throws Exception {
        Sim sim = new Sim();
        // The capsule is loaded before the clock is built, because reset below needs it.
        sim.cap = loadInto(sim, script);
        sim.params = new ClockParams(lo, hi, dt, 0, method);
        sim.clock = new Clock(sim.params);
        sim.clock.setFrame(sim);
        sim.clock.setControl(sim);
        sim.cap.setController(sim);
        // Reset comes last, after the frame, control and controller are set, so errors raised at
        // reset reach errors.
        sim.clock.reset(sim.cap);
        return sim;
    }

    /** Empties the engine and loads the script, as the runtime does before each model. */
    static Capsule loadInto(Controller controller, String script) throws Exception {
        // The engine is emptied and re-initialised, so names from the previous model, or from a
        // failed load, do not carry over.
        Engine.empty();
        Engine.init();
        Capsule cap = ModelLoader.loadCapsule(Engine.engine, new StringReader(script), controller);
        cap.addGlobal();
        return cap;
    }

    Object eval(String expr) {
        return Engine.eval(expr, cap.scope);
    }

    double num(String expr) {
        // Throws ClassCastException if the expression does not yield a number.
        return ((Number) eval(expr)).doubleValue();
    }

    /** The value after reset, then after each single step until the clock reaches its end. */
    <T> List<T> series(Function<Sim, T> probe) throws Exception {
        List<T> out = new ArrayList<>();
        out.add(probe.apply(this));
        // The clock decides the count. Tests expect (hi - lo) / dt + 1 values, e.g. 0 to 2 by 0.5
        // gives 5.
        while (clock.current <= clock.top) {
            clock.singleStep();
            out.add(probe.apply(this));
        }
        return out;
    }

    List<Double> series(String expr) throws Exception {
        return series(s -> s.num(expr));
    }

    /** One whole run on the clock's own task thread, as the Run button does; waits for its end. */
    void runToEnd() throws Exception {
        try {
            // run needs the JavaFX toolkit. If an earlier test already started it, startup throws
            // IllegalStateException, which is ignored.
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
        }
        clock.run(1, 0);
        // finalizeRun releases the latch when the run ends. If it never comes, the test fails
        // after 30 seconds instead of hanging.
        if (!finished.await(30, TimeUnit.SECONDS)) throw new AssertionError("run did not finish");
    }

    /**
     * Called once when a run ends, and counted only once by the latch.
     */
    @Override public void finalizeRun() { finished.countDown(); }
    @Override public void reportError(String msg, String title) { errors.add(title + ": " + msg); }
    @Override public void reportError(Exception e, String msg) { errors.add(msg + ": " + e.getMessage()); }
    @Override public ErrorReporter getErrorReporter() { return this; }
    @Override public void setClockParams(ClockParams p) { params = p; }
    @Override public ClockParams getClockParams() { return params; }
    /**
     * These display and UI hooks do nothing, because tests read values through eval instead.
     */
    @Override public void setTime(Clock c) {}
    @Override public void setRun(Clock c) {}
    @Override public void clearRuns() {}
    @Override public void done() {}
    @Override public void setResettable() {}
    @Override public void resetControl() {}
    @Override public void addToCanvas(JNCanvasPanel panel) {}
    @Override public Scene getMyScene() { return null; }
    @Override public String clean(String trace) { return trace; }
    @Override public Object getCanvas() { return null; }
}
