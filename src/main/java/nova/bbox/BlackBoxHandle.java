package nova.bbox;

import MIRITO.Clock;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNCanvasPanel;

import java.io.IOException;

import javafx.scene.Scene;
import javafx.scene.control.TextField;

import javax.script.ScriptException;

import nova.MainApp;
import nova.project.NMProject;
import nova.runtime.NRTMain;

/**
 *	BlackBoxHandle is the version of BBEngine that handles the case
 * where we are running a model in a NovaRuntime.  
 */

public final class BlackBoxHandle extends BBEngine {

	/**
	 * A reference to the runtime instance.
	 */
	
	private NRTMain runtime;
	
	/**
	 * The handle registers itself with the runtime and its clock before syncRuntime(), so runtime
	 * callbacks reach this object.
	 */
	public BlackBoxHandle(MainApp app, String name, NMProject project, BlackBoxController blackBox) throws ScriptException,
			IOException, InterruptedException {
		
		super(app, name, project, blackBox);
		
		runtime = app.getRuntime();
		runtime.setBlackBoxHandle(this);
		runtime.getClock().setControl(this);
		model = runtime.getCapsule();
		
		syncRuntime();
	}

	/**
	 * Add stuff to a canvas.  
	 */
	
	@Override
	public final void addToCanvas(JNCanvasPanel canvas) {
		runtime.addToCanvas(canvas);
	}
	
	/**
	 * Get the clock parameters.  
	 */
	
	@Override
	public final ClockParams getClockParams() {
		return runtime.getClockParams();
	}
	
	@Override
	public final void setClockParams(ClockParams params) {
		runtime.setClockParams(params);
	}
	
	@Override
	public final void setTime(Clock clock) {
		runtime.setTime(clock);
	}
	
	/**
	 * Clean up a string using the runtime.
	 * 
	 * @param str			The String produced by Nashorn.
	 */

	@Override
	public final String clean(String str) {
		return runtime.clean(str);
	}

	/**
	 * Return the scene of the runtime.
	 */

	@Override
	public final Scene getMyScene() {
		return runtime.getMyScene();
	}

	/**
	 * Passed on to the runtime.
	 */

	@Override
	public final void setRun(Clock clock) {
		runtime.setRun(clock);
	}

	/**
	 * Passed on to the runtime.
	 */

	@Override
	public final void clearRuns() {
		runtime.clearRuns();
	}

	/**
	 * Passed on to the runtime.
	 */

	@Override
	public final TextField getCurrent() {
		return runtime.getCurrent();
	}

	/**
	 * Passed on to the runtime.
	 */

	@Override
	public final void done() {
		runtime.done();
	}

	/**
	 * Passed on to the runtime.
	 */

	@Override
	public final void setResettable() {
		runtime.setResettable();
	}

	/**
	 * Send a stop command to the runtime.
	 */

	@Override
	public final void resetControl() {
		// Resetting control is sent to the runtime as its "stop" command.
		runtime.handleCommand("stop", 1);
	}

	/**
	 * Get the error reporter.
	 */

	@Override
	public final Controller.ErrorReporter getErrorReporter() {
		return errorReporter;
	}
	
	/**
	 * Get the canvas used by the engine.  
	 */

	@Override
	public final Object getCanvas() {
		return runtime.getNRTCanvas();
	}

	/**
	 * Empty the runtime's engine.
	 */

	@Override
	public final void start() {
		runtime.emptyEngine();
	}

	/**
	 * Initializes the runtime's engine; no other work is done here.
	 */
	@Override
	public final void stop() {
		runtime.initEngine();
	}

	/**
	 * Dispose of the runtime's capsule.
	 */

	@Override
	public final void close() {
		runtime.disposeCapsule();
	}

	@Override
	public final synchronized void reload() throws ScriptException, IOException {
		// The runtime builds a new capsule and clock when it reloads. Without syncRuntime() the
		// model and clock fields would point at the old ones.
		runtime.reloadPreservingSliders();
		syncRuntime();
	}
	
	/**
	 * Update references when the runtime has created a new content capsule.
	 */
	
	private synchronized void syncRuntime() throws ScriptException {
		model = runtime.getCapsule();
		clock = runtime.getClock();
		// Runs are cleared and the engine initialized before pending values are applied, and
		// reset() comes last.
		clock.clearRuns();

		runtime.initEngine();

		applyPendingValues();
		reset();
	}
	
	/**
	 * Method that sets the engine to the initial state, not for a run.  
	 */

	@Override
	public final synchronized void reset() {
		runtime.resetIfNeeded();
	}
	
	/**
	 * Method invoked when the run is finished. Waiting threads were already woken by the
	 * runtime's done (notifyWaiters); a second wake here could end the next command's wait early.
	 */

	@Override
	public final synchronized void finalizeRun() {
		runtime.finalizeRun();
	}

	/**
	 * Execute up to the given time, then clear the runtime's reset flag.
	 * 
	 * @param time				Release time.
	 * @throws ScriptException
	 * @throws InterruptedException
	 */
	
	@Override
	protected final synchronized void runTo(Double time)
			throws ScriptException, InterruptedException {
		super.runTo(time);
		// The reset flag is cleared only after the step or run has completed.
		runtime.clearResetFlag(false);
	}

	/**
	 * Increment execution one step.
	 * 
	 * @throws ScriptException
	 * @throws InterruptedException
	 */
	
	@Override
	protected final synchronized  void step() throws ScriptException, InterruptedException {
		super.step();
		runtime.clearResetFlag(false);
	}

	/**
	 * Continue up to the given time, then clear the runtime's reset flag.
	 * 
	 * @param time				Release time.
	 * @throws ScriptException
	 * @throws InterruptedException
	 */
	
	@Override
	protected final synchronized void continueTo(Double time)
			throws ScriptException, InterruptedException {
		super.continueTo(time);
		runtime.clearResetFlag(false);
	}

	/**
	 * notifyAll needs the monitor, which the synchronized modifier provides.
	 */
	public final synchronized void notifyWaiters() {
		this.notifyAll();
	}
	
	public final void setupFifos() {
		// Closes the black box controller.
		blackBox.close();
	}
}
