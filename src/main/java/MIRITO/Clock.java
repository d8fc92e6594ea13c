package MIRITO;

import MIRITO.comp.Capsule;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.Integrator;
import MIRITO.comp.util.MIRITOFrame;
import MIRITO.display.JNSFXPanelFX;
import MIRITO.r.R;
import MIRITO.util.ClockContSet;
import MIRITO.util.NSQuitException;
import MIRITO.util.NSScriptException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.scene.control.TextField;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class Clock {

	/**************************** TYPES ******************************/
	static public enum Method {Euler, RK2, RK4, Discrete};
	static public class AbortException extends RuntimeException {};

	/*************************** CONSTANTS ***************************/
	public final static String TIMESERIES = "TimeSteps";
	public final static boolean TimerOn = false;
	public static Clock mainClock = null;
	public static final int balance = 50;

	/** The current integration epoch. */
	public Integrator.Epoch epoch = Integrator.Epoch.K0;

	/************************* PARAMETERS ****************************/
	public double lo;
	public double hi;
	public double dt;
	public double current;
	public double top;
	public long delay = 0;
	public Method method;

	public Capsule cap = null;
	private ClockRunType<Double> runner = null;

	/***************************** STATE *****************************/
	/** The GUI frame. (May be null.) */
	protected MIRITOFrame frame = null;

	/** The control panel for displaying and setting the clock. */
	protected Controller control = null;

	/** The continuation function to be called after each run but the last. */
	private Object continueCallback = null;   // JSObject or function or null

	/** The final function to be called after completing runs. */
	private Object finalCallback = null;      // JSObject or function or null

	/** The number of runs. */
	private int  runs = 1;

	/** The number of steps completed in current run. */
	public  int tick = 0;

	/** The current run counter. */
	public int runctr = 0;

	/** The current number of runs to display. */
	public Integer runDisplay = null;

	/** The units of time. */
	public String unit;

	/** Number format */
	private NumberFormat nf;

	/** The simulation time steps since start */
	public ArrayList<Double> trail = new ArrayList<>();

	/** Single step flag **/
	public boolean sstep = false;

	/** Reset flag **/
	public boolean resetFlag = false;

	/** Reset parameter defaults flag */
	public boolean hard = true;

	/** Cancel flag for continuous simulation */
	public Boolean cancelFlag = false;

	/** Time required for the last time step. */
	public Long snap = 0L;

	private BiConsumer<Double, Integer> recorder = null;
	private BiConsumer<Double, Integer> last = null;

	/** Pending FX callbacks */
	private List<Runnable> pending = Collections.synchronizedList(new ArrayList<Runnable>());

	public BooleanProperty debugMode = new SimpleBooleanProperty(false);

	/*************************** METHODS *****************************/

	public Clock(double lo, double hi, double dt, String method) {
		this.nf = DecimalFormat.getInstance();
		this.nf.setMaximumFractionDigits(10);
		init(lo, hi, dt, 0, method, "");
	}

	public Clock(ClockParams params) {
		Primops.clockStack.clear();
		Primops.clockStack.push(this);
		Clock.mainClock = this;
		this.nf = DecimalFormat.getInstance();
		this.nf.setMaximumFractionDigits(10);
		initParams(params);
	}

	public void initParams(ClockParams params) {
		double lo = params.getLo();
		double hi = params.getHi();
		double dt = params.getDt();
		double delay = params.getDelay();
		Method method = params.getMethod();
		String unit = params.getUnit();
		init(lo, hi, dt, delay, method.toString(), unit);
	}

	private void init(double lo, double hi, double dt,
			          double delay, String method,
			          String unit) {
		setLo(lo);
		setHi(hi);
		setDt(dt);
		setDelay(delay);
		setUnit(unit);
		setMethod(Method.valueOf(method));
	}

	/**
	 * If it is possible (ie. : if there is a clock defined),
	 * schedule a {@link Runnable}.
	 * Run immediately if already on the FX Thread
	 * @param runner
	 */
	public static void scheduleFX(Runnable runner) {
		Primops.clockStack.peek().scheduleFX0(runner);
	}

	/* ============================== AUXILIARIES  ================================ */
	public void reset(Capsule head) throws ScriptException {
		if (head.isMain()) {
			Primops.clockStack.clear();
			Primops.clockStack.push(this);
		}
		snap = 0L;
		cap = head;
		runner = null;
		try {
			reset(true);
		} catch (AbortException e) {
			control.getErrorReporter().reportError("", "Reset Aborted");
		}
	}

	public void reset1(Capsule head) throws ScriptException {
		cap = head;
		runner = null;
		reset(false);
	}

	public void unset() {
		this.setCap(null);
	}

	public void resetRunCtr() {
		runctr = 1;
	}

	public void reset() throws ScriptException {
		reset(true);
	}

	public void reset(ClockContSet f) throws ScriptException {
		setContSet(f);
		reset(true);
	}

    public void clearRuns() {
        control.clearRuns();
        resetRunCtr();
        runs = 1;
    }

	/**
	 * Order matters: params from the control are reapplied before the capsule reset, and Init runs
	 * after it so it sees the reset state; hard is only true during this call.
	 */
	public void reset(boolean hardReset) throws ScriptException {
		cleanup();
		resetFlag = true;
		hard = hardReset;
		runDisplay = null;
		tick = 0;
		current = lo;
		trail.clear();
		trail.add(current);
		if (control != null) {
			ClockParams params;
			if ((params = control.getClockParams()) != null) {
				initParams(params);
			}
			control.setTime(this);
		}
		if (cap == null) return;
		cap.setResetting(true);
		cap.reset(this);
		cap.setResetting(false);
		try {
			Object init;
			if ((init = Engine.eval("Init")) instanceof ScriptObjectMirror) {
				((ScriptObjectMirror) init).call(cap.scope);
			}
		} catch (Exception e) {}
		if (recorder != null) recorder.accept(current, tick);
		hard = false;
	}

	public void setContSet(ClockContSet f) {
		continueCallback = f.k;
		finalCallback = f.q;
		recorder = f.recorder;
		last = f.last;
	}

	public void setup(int runs, ClockContSet f, Runnable init) throws ScriptException {
		resetFlag = false;
		setContSet(f);
		if (init != null) {
			init.run();
		}
		run(runs, 0, false);
	}

	public void run(int runs, ClockContSet f, Runnable init) throws ScriptException {
		resetFlag = false;
		setContSet(f);
		if (init != null) {
			init.run();
		}
		run(runs, 0, true);
	}

	/* ============================== RUNNER  ================================ */
	public void run() throws ScriptException {
		run(1, 0);
	}

	public static interface Notifiable {
		public void notifyX();
	}

	public void run(Notifiable n) throws ScriptException {
		finalCallback = (Consumer<Object>) o -> n.notifyX();
		run();
	}

	public void run(int runs, ClockContSet f, int ambient) throws ScriptException {
		setContSet(f);
		run(runs, ambient);
	}

	public void run(JSObject f) throws ScriptException {
		run(1, f, f);
	}

	public void run(int runs, JSObject f) throws ScriptException {
		run(runs, f, f);
	}

	public void run(int runs, JSObject k, JSObject q) throws ScriptException {
		continueCallback = k;
		finalCallback = q;
		run(runs, 0);
	}

	public void run(Consumer<Integer> f) throws ScriptException {
		run(1, f, f);
	}

	public void run(int runs, Consumer<Integer> f) throws ScriptException {
		run(runs, f, f);
	}

	public void run(int runs, Consumer<Integer> k, Consumer<Integer> q) throws ScriptException {
		continueCallback = k;
		finalCallback = q;
		run(runs, 0);
	}

	public void run(int runs, int ambient) throws ScriptException {
		run(runs, ambient, true);
	}

	/**
	 * Does nothing without a capsule or while a task is active; step false only prepares the runs,
	 * leaving cont() to start them.
	 */
	public void run(int runs, int ambient, boolean step) throws ScriptException {
		if (cap == null) return;
		if (runner != null) return;
		if (!resetFlag) {
			reset();
		}
		this.runs = runs;
		runDisplay = ambient;
		if (step) {
			cont();
		}
	}

	public void cont(int runCount) throws ScriptException {
		go(new ClockRun(runCount));
	}

	public void cont() throws ScriptException {
		// With no runs left (a run has ended) Cont runs once more from where the clock stands.
		go(new ClockRun(Math.max(runs, 1)));
	}

	/**
	 * Binds the current field to the task message, routes every end state to cleanup, and starts
	 * the task on a daemon thread so it cannot keep the JVM alive.
	 */
	private void go(ClockRunType<Double> r) throws ScriptException {
		resetFlag = false;
		snap = 0L;
		TextField currentField;
		// A caller off the FX thread (the black box) races the cleanup of the task before; the
		// field itself is bound on the FX thread, as a change to it redraws it.
		synchronized (this) {
			runner = r;
			if ((currentField = control.getCurrent()) != null) {
				JNSFXPanelFX.runASAP(() -> {
					currentField.textProperty().unbind();
					currentField.textProperty().bind(r.messageProperty());
				});
			}
		}
		runner.setOnCancelled(e -> cleanupAfter(r));
		runner.setOnFailed(e -> {
			try {
				if (runner != null) {
					runner.get();
				}
			} catch (ExecutionException | InterruptedException e1) {
				e1.printStackTrace();
			} catch (RuntimeException e1) {
				e1.printStackTrace();
			}
			cleanupAfter(r);
		});
		runner.setOnSucceeded(e -> cleanupAfter(r));

		// run the pending FX callbacks whenever the task publishes a value
		runner.valueProperty().addListener((o, l, s) -> {
			synchronized (pending) {
				for (Runnable p: pending) {
					p.run();
				}
				pending.clear();
			}
		});
		cap.restart();
		Thread t;
		(t = new Thread(runner)).setDaemon(true);
		t.start();
	}

	/** Cleans up after the task, unless a run started since has the field and runner. */
	private synchronized void cleanupAfter(ClockRunType<Double> r) {
		if (runner == null || runner == r) cleanup();
	}

	public void cleanup() {
		synchronized (Clock.this) {
			TextField currentField;
			if (control != null && (currentField = control.getCurrent()) != null) {
				// Unbinding sets the field's text, so it is done on the FX thread.
				JNSFXPanelFX.runASAP(currentField.textProperty()::unbind);
			}
			runner = null;
		}
	}

	/**
	 * If it is possible (ie. : if there is a clock defined),
	 * schedule a {@link Runnable}.
	 * Run immediately if on the FX Thread
	 * @param r
	 */
	public void scheduleFX0(Runnable r) {
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else if (runner != null) {
			synchronized (pending) {
				pending.add(r);
			}
			runner.updateMyValue(current);
		} else {
			new JNSFXPanelFX.Synch(r).schedule();
		}
	}

	public static abstract class ClockRunType<V> extends Task<V> {
		public void updateMyValue(V newValue) {
			updateValue(newValue);
		}
	}

	class ClockRun extends ClockRunType<Double> {
		int runs;

		public ClockRun(int runs) {
			this.runs = runs;
		}

		private void quit() {
			runner = null;
			try {
				cap.stop();
			} catch (ScriptException e1) {
				e1.printStackTrace();
			}
			control.done();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javafx.concurrent.Task#call()
		 */
		@Override
		public Double call() {
			int yield = 0;
			// The label lets the cancel check at the end of a run leave both loops at once; runs
			// counts down the remaining runs of this task.
			runs:
			while (runs > 0) {
				if (isCancelled()) return null;
				if (control != null) control.setRun(Clock.this);
				Clock.this.setTop();
				snap = 0L;
				// top sits just under hi (hi - 0.999999*dt), so rounding drift in current += dt
				// cannot add or drop a final step; with lo 0, hi 1, dt 0.1 the last step starts
				// near 0.9.
				while (current <= top) {
					if (isCancelled()) {
						quit();
						return null;
					}
					try {
						long now = System.nanoTime();
						singleStep();
						System.nanoTime();
						updateMessage(nf.format(Math.min(current, hi)));
						if (delay > 0) Thread.sleep(delay);
						else if (yield++ >= balance) {
							yield = 0;
							Thread.yield();
						}
						// snap holds the wall time of the last step in milliseconds, including any
						// sleep.
						snap = (System.nanoTime() - now) / 1000000L;
					} catch (InterruptedException | ScriptException e) {
						if (e instanceof ScriptException) {
							e.printStackTrace();
						}
						quit();
						return null;
					}
				}
				// Clearing runner before the callbacks and reset(false) lets scheduleFX0 fall back
				// to the FX queue and lets reset run while this task still finishes.
				runner = null;
				yield = 0;

				try {
					Object fini;
					if ((fini = Engine.eval("Final")) instanceof ScriptObjectMirror) {
						((ScriptObjectMirror) fini).call(cap.scope);
					}
				} catch (Exception e) {}

				updateMessage(nf.format(Math.min(current, hi)));
				// The outer field is kept in step with the local count so a later cont() resumes
				// with the runs still left.
				Clock.this.runs = --runs;
				if (runs > 0) {
					if (continueCallback != null) {
						if (continueCallback instanceof JSObject) {
							((JSObject) continueCallback).call(cap.scope, runctr);
						} else if (continueCallback instanceof Consumer) {
							((Consumer) continueCallback).accept(runctr);
						}
						Thread.yield();
					}
					try {
						reset(false);
					} catch (ScriptException e) {
						e.printStackTrace();
					}
					// The next run holds the runner and the field again.
					synchronized (Clock.this) {
						runner = this;
						TextField currentField;
						if ((currentField = control.getCurrent()) != null) {
							JNSFXPanelFX.runASAP(() -> currentField.textProperty().bind(messageProperty()));
						}
					}
				} else {
					// Cleared before the call, as the callback may start the next run with its own.
					Object q = finalCallback;
					continueCallback = null;
					finalCallback = null;
					if (q != null) {
						if (q instanceof JSObject) {
							((JSObject) q).call(cap.scope, runctr);
						} else if (q instanceof Consumer) {
							((Consumer) q).accept(runctr);
						}
					}
				}
				rPublish();
				control.done();
				++runctr;
				// The check runs only between runs, so a cancel set by cancel() takes effect after
				// the current run completes.
				synchronized(cancelFlag) {
					if (cancelFlag) {
						cancelFlag = false;
						if (control != null) control.cancelRun();
						break runs;
					}
				}
			}
			// finalizeRun is skipped when a cancel broke out with runs still pending.
			if (runs == 0) control.finalizeRun();
			return null;
		}
	}

	/* ================================= SINGLE STEP ================================= */
	/**
	 * Step or step and display to screen.
	 */
	public void step() throws ScriptException {
		if (current > top) return;
		if (runner != null) return;
		sstep = true;
		go(new ClockRunType<Double>() {
			@Override
			public Double call() throws ScriptException {
				singleStep();
				updateMessage(nf.format(Math.min(current, hi)));
				return null;
			}
		});
		sstep = false;
	}

	/**
	 * Implement a clock step.
	 * @throws ScriptException
	 */
	public synchronized void singleStep() throws ScriptException {
		try {
			// timing stamps, not otherwise used
			long delta_t0 = 0, delta_t1 = 0, delta_t2 = 0, delta_t3 = 0, delta_t4 = 0, delta_t5 = 0;
			delta_t0 = System.nanoTime();
			cap.preProcess(current);
			delta_t1 = System.nanoTime();
			switch (method) {
			case Euler :
			case Discrete :
				cap.iterate();
				break;
			case RK4 :
				// RK4 runs one iteration per epoch, then returns to K0 so the next step begins at
				// the first epoch.
				for (Integrator.Epoch i : Integrator.Epoch.values()) {
					epoch = i;
					cap.iterate();
				}
				epoch = Integrator.Epoch.K0;
				break;
			case RK2 :
				for (Integrator.Epoch i : Integrator.Epoch.values()) {
					epoch = i;
					cap.iterate();
					// RK2 stops after the epoch Integrator.RK2.done() names.
					if (i == Integrator.RK2.done()) break;
				}
				epoch = Integrator.Epoch.K0;
				break;
			}
			delta_t2 = System.nanoTime();
			current = current + dt;
			trail.add(current);
			tick++;
			delta_t3 = System.nanoTime();
			cap.postProcess(current);
			delta_t4 = System.nanoTime();
			if (recorder != null) recorder.accept(current, tick);
			// The terminate and last hooks fire once, on the step that passes top.
			if (current > top) {
				cap.terminate();
				if (last != null) last.accept(current, tick);
			}
			// While a task runs, the display follows the bound message instead.
			if (control != null && runner == null) {
				control.setTime(this);
			}
			delta_t5 = System.nanoTime();
		} catch (NSScriptException | NSQuitException e) {
			throw e;
		}
	}

	public void rPublish() {
		if (R.isEnabled()) {
			R.assignVector(TIMESERIES, trail);
			cap.rPublish();
		}
	}

	/**
	 * First clock step of the model
	 * @return
	 */
	public Boolean isFirst() {
		return current == lo;
	}

	/**
	 *
	 * @return
	 */
	public Boolean isLast() {
		// Half a step of tolerance absorbs rounding in the accumulated time.
		return current >= hi - (dt / 2);
	}

	/**
	 * <b>lo</b> getter.
	 *
	 * @return lo.
	 */
	public Double getLo() {
		return lo;
	}

	/**
	 * <b>lo</b> setter.
	 *
	 * @param lo_
	 *    The low value to be set.
	 */
	public void setLo(Double lo_) {
		lo = lo_;
	}

	/**
	 * <b>hi</b> getter.
	 *
	 * @return hi.
	 */
	public Double getHi() {
		return hi;
	}

	/**
	 * <b>hi</b> setter.
	 *
	 * @param hi_
	 *    The high value to be set.
	 */
	public void setHi(Double hi_) {
		hi = hi_;
		setTop();
	}

	/**
	 * <b>dt</b> getter.
	 *
	 * @return dt.
	 */
	public Double getDt() {
		return dt;
	}

	/**
	 * <b>dt</b> setter.
	 *
	 * @param dt_
	 *    The delta t value to be set.
	 */
	public void setDt(Double dt_) {
		dt = dt_;
		setTop();
	}

	public boolean firstEpoch() {
		if (epoch == Integrator.Epoch.K0) {
			return true;
		}
		return false;
	}

	public boolean lastEpoch() {
		if (epoch == Integrator.lastEpochFor(method)) {
			return true;
		}
		return false;
	}

	public String getMethod() {
		return method.toString();
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setFrame(MIRITOFrame frame) {
		this.frame = frame;
	}

	/**
	 * delay is held in milliseconds while params give seconds, so getDelay returns whole seconds;
	 * setDelay(0.25) stores 250.
	 */
	public long getDelay() {
		return (long) (delay / 1000.0);
	}

	public void setDelay(double d) {
		delay = (long) (d * 1000);
	}

	public void setControl(Controller control_) {
		control = control_;
	}

	public Controller getControl() {
		return control;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getUnit() {
		return unit;
	}

	public String toString() {
		return String.format("[clock %s]", control.getClockParams());
	}

	public void setRecorder(BiConsumer<Double, Integer> recorder) {
		this.recorder = recorder;
	}

	public void setLast(BiConsumer<Double, Integer> last) {
		this.last = last;
	}

	public Capsule getCap() {
		return cap;
	}

	public void setCap(Capsule cap) {
		this.cap = cap;
	}

	private void setTop() {
		top = hi - (dt * 0.999999);
	}

	/**
	 * The cancel is set under the same lock the task checks, so a running task stops after its
	 * current run before the next one starts.
	 */
	public void stepRun() throws ScriptException {
		synchronized (cancelFlag) {
			cancel();
			if (runctr == 0) {
				control.run();
			} else {
				cont();
			}
		}
	}

	public void cancel() {
		cancelFlag = true;
	}

	public double lastCurrent() {
		// Clamped to lo so the first step has no time before the start.
		return Math.max(current - dt, lo);
	}

	public double nextCurrent() {
		return current + dt;
	}

	public double nextTick() {
		return tick + 1;
	}

	public void stop() {
		resetFlag = false;
		if (runner != null) {
			runner.cancel();
		}
	}

	public double terminate() {
		stop();
		return 0;
	}

}
