package nova.bbox;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.ModelLoader;
import MIRITO.comp.Slider;
import MIRITO.comp.Spinner;
import MIRITO.comp.Toggle;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNCanvasPanel;
import MIRITO.display.jfx.InputRec;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Scene;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import nova.MainApp;
import nova.bbox.scripting.ScriptContext;
import nova.project.NMProject;
import nova.runtime.schema.SchemaWriter;

/**
 * Version of BBEngine that evaluates the sources of a project directly
 * in the script engine.
 */

public final class ProjectBBEngine extends BBEngine {

	private ScriptObjectMirror scriptObject;

	private String scriptName;

	private int lineCount;

	private int stepCount;

	/**
	 * Model script source.
	 */

	private StringProperty mainSource = new SimpleStringProperty();

	/**
	 * Second generated source, evaluated after the prelude.
	 */

	private StringProperty libSource = new SimpleStringProperty();

	/**
	 * Prelude source, evaluated first.
	 */

	private StringProperty preludeSource = new SimpleStringProperty();

	private ScriptContext context;

	/**
	 * True once the engine has been initialized.
	 */
	
	private boolean initialized = false;

	private Scene scene;

	/**
	 * Constructor for a project-based Blackbox engine.
	 * 
	 * @param app				The main application.
	 * @param name				Name for this item.
	 * @param project			Project with the model.
	 * @param blackBox			Black box with which we are associated.
	 * @throws ScriptException
	 * @throws IOException
	 * @throws InterruptedException
	 */

	public ProjectBBEngine(MainApp app, String name, NMProject project, BlackBoxController blackBox)
			throws ScriptException, IOException, InterruptedException {
		super(app, name, project, blackBox);
		context = new ScriptContext();

		NMProject p = project;
		ProjectBBEngine eng = this;

		// Loading happens only when checkProgramCode() is true. Otherwise the engine is left with
		// no model and no clock.
		if (this.mainApp.checkProgramCode()) {
			eng.blackBox.showError("Loading", 1000L);
			// The engine is emptied and re-initialized before the new sources are built, so
			// nothing from an earlier model stays bound.
			eng.close();
			String[] output = new SchemaWriter(eng.mainApp, p).buildOutput();

			// buildOutput() returns the main script at index 0, the generated library at index 1
			// and the prelude at index 2.
			eng.mainSource.set(output[0]);
			eng.libSource.set(output[1]);
			eng.preludeSource.set(output[2]);

			System.out.println(output[2]);
			System.out.println(output[0]);
			System.out.println(output[1]);

			// Arguments are passed as main, library, prelude, but evalSources runs them as
			// prelude, library, main.
			eng.evalSources(new StringReader(eng.mainSource.get()), new StringReader(eng.libSource.get()),
					new StringReader(eng.preludeSource.get()));
		}
	}

	/**
	 * Constructor for a BlackBoxEngine that is not related to any particular
	 * model.
	 * 
	 * @param name				Not used.
	 * @param blackBox			The controller initiating this engine.
	 * @throws ScriptException
	 * @throws IOException
	 * @throws InterruptedException
	 */

	public ProjectBBEngine(String name, BlackBoxController blackBox)
			throws ScriptException, IOException, InterruptedException {
		// This engine has no model and no project, so nothing is loaded here.
		super(null, blackBox);
	}

	/**
	 * Add stuff to a canvas.  In this case there is nothing to add.
	 */

	@Override
	public final void addToCanvas(JNCanvasPanel canvas) {
	}

	/**
	 * Get the clock parameters.  In this case we don't have any.
	 */

	@Override
	public final ClockParams getClockParams() {
		return null;
	}

	/**
	 * Set the clock parameters.  In this case there is nothing to do.
	 */

	@Override
	public final void setClockParams(ClockParams params) {
	}

	/**
	 * Set the run time.  Nothing to do in this case.
	 */

	@Override
	public final void setTime(Clock clock) {

	}

	/**
	 * Clean up a string.  Replaces the compatibility script name with the model
	 * path.  This is used on error messages returned from the Javascript interpreter.
	 * 
	 * @param str			The String produced by Nashorn.
	 */

	@Override
	public final String clean(String str) {
		// The script name is handled as a regular expression and modelPath as a replacement
		// string, so a '$' or '\' in modelPath is read specially. The line suffix is trimmed only
		// for messages that name the compat script.
		if (str.contains("nashorn:mozilla_compat.js")) {
			str = str.replaceAll("nashorn:mozilla_compat.js", modelPath);

			/*
			 * Now remove the line number part.
			 */

			int i;

			// Cuts from the last occurrence, so "x.js: boom at line number 12" becomes "x.js:
			// boom".
			if ((i = str.lastIndexOf(" at line number")) >= 0)
				str = str.substring(0, i);
		}

		return str;
	}

	/**
	 * No scene is available here, so this method returns null.
	 */

	@Override
	public final Scene getMyScene() {
		return null;
	}

	/**
	 * Nothing to do.
	 */

	@Override
	public final void setRun(Clock clock) {
	}

	/**
	 * Nothing to do.
	 */

	@Override
	public final void clearRuns() {
	}

	/**
	 * Nothing to do.
	 */

	@Override
	public final void done() {
	}

	/**
	 * Nothing to do.
	 */

	@Override
	public final void setResettable() {
	}

	/**
	 * Nothing to do.
	 */

	@Override
	public final void resetControl() {
	}

	/**
	 * Get the error reporter.
	 */

	@Override
	public final Controller.ErrorReporter getErrorReporter() {
		return errorReporter;
	}

	@Override
	public final synchronized void reload() throws ScriptException, IOException {
		ProjectBBEngine eng = this;

		// A black box opened on a project reloads that project; only one without a project
		// falls back to the bundled model below.
		if (project != null) {
			loadProjectSources(project);
			return;
		}

		blackBox.showError("Loading", 1000L);
		eng.close();

		// A missing resource makes getResource return null, which throws NullPointerException here
		// instead of IOException.
		eng.evalSources(
				new InputStreamReader(eng.getClass().getResource(modelPath).openStream()),
				new InputStreamReader(eng.getClass().getResource(modelJsonPath).openStream()),
				new InputStreamReader(eng.getClass().getResource(globalsPath).openStream()));
	}

	/**
	 * Get the canvas used by the engine.  Since there is no canvas in this case,
	 * return null.
	 */

	@Override
	public final Object getCanvas() {
		return null;
	}

	/**
	 * Load the code from the :ref:NMProject.
	 * 
	 * @throws ScriptException
	 * @throws IOException
	 */
	private void loadProjectSources(NMProject proj) throws ScriptException, IOException {
		if (!mainApp.checkProgramCode()) {
			return;
		}

		blackBox.showError("Loading", 1000L);
		this.close();
		String[] output = new SchemaWriter(mainApp, proj).buildOutput();

		mainSource.set(output[0]);
		libSource.set(output[1]);
		preludeSource.set(output[2]);

		System.out.println(output[2]);
		System.out.println(output[0]);
		System.out.println(output[1]);

		evalSources(
				new StringReader(mainSource.get()),
				new StringReader(libSource.get()),
				new StringReader(preludeSource.get()));
	}

	/**
	 * Load the model sources from class resources.
	 * 
	 * @throws ScriptException
	 * @throws IOException
	 */

	private void loadResources() throws ScriptException, IOException {
		blackBox.showError("Loading", 1000L);
		close();

		evalSources(
				new InputStreamReader(getClass().getResource(modelPath).openStream()),
				new InputStreamReader(getClass().getResource(modelJsonPath).openStream()),
				new InputStreamReader(getClass().getResource(globalsPath).openStream()));
	}

	/**
	 * Evaluate the prelude and the JSON source, then load the main script as
	 * the model and set up the clock.
	 * 
	 * @param mainScript		The main script.
	 * @param json				The JSON source.
	 * @param prelude			The prelude.	
	 * @throws ScriptException
	 * @throws IOException
	 */

	private void evalSources(Reader mainScript, Reader json, Reader prelude)
			throws ScriptException, IOException {
		// The prelude must be evaluated before the JSON source and the main script, because those
		// may use what it defines. Each reader is closed right after its own evaluation.
		Engine.eval(prelude);
		prelude.close();

		Engine.eval(json);
		json.close();

		model = ModelLoader.loadCapsule(Engine.engine, mainScript, this);
		model.addGlobal();
		mainScript.close();

		// OnLoad is called with the model scope only if the script defines it. Any exception it
		// throws is ignored so loading can continue.
		try {
			Object onLoad = Engine.eval("this.OnLoad");

			if (onLoad instanceof ScriptObjectMirror) {
				ScriptObjectMirror call = (ScriptObjectMirror) onLoad;
				call.call(model.scope);
			}
		} catch (Exception e) {
		}

		Object props = null;

		// A string dblReset is run as script. props.clockParams is preferred, and props.clock is
		// used when clockParams is null or undefined.
		try {
			Object dbl = Engine.eval("this.dblReset");

			if (dbl instanceof String) {
				Engine.eval((String) dbl);
			}

			props = Engine.eval("this.props.clockParams");

			if (props == null || ScriptObjectMirror.isUndefined(props))
				props = Engine.eval("this.props.clock");
		} catch (Exception e) {
		}

		@SuppressWarnings("rawtypes")
		Map myParams = null;

		// If no props were found, ModelLoader.CLOCK_PARAMS is used. If props exist but are not a
		// Map (for example undefined), myParams stays null and defaultParams is used.
		if (props != null) {
			if (props instanceof Map)
				myParams = (Map) props;
		} else {
			myParams = ModelLoader.CLOCK_PARAMS;
		}

		ClockParams params = myParams == null ? defaultParams : ClockParams.mapToParams(myParams);

		// The old clock is released before it is replaced, so it stops driving this engine.
		if (clock != null)
			clock.unset();

		clock = new Clock(params);
		setClockParams(params);
		model.setSilent(true);
		clock.setFrame(this);
		clock.setControl(this);
		model.setController(this);
		// The black box has no input panel: its sliders, switches and spinners get panes of their
		// own (never shown), as the run window gives them, so that "set" can move them.
		for (InputRec.SliderRec r : Slider.processSliders(model)) r.createPane(this);
		for (InputRec.ToggleRec r : Toggle.processToggles(model)) r.createPane(this);
		for (InputRec.SpinnerRec r : Spinner.processSpinners(model)) r.createPane(this);
		clock.clearRuns();
		// stop() returns at once when the engine is already initialized, as it is after close().
		// It initializes only if the flag was cleared since.
		stop();
		applyPendingValues();
		// reset() publishes Clock0 and main, so it must come after the clock and model are wired
		// and pending values are applied.
		reset();
	}

	/**
	 * Empty the engine and initialize it again.
	 */

	@Override
	public final void start() {
		initialized = false;
		Engine.empty();
		stop();
	}

	/**
	 * Initialize the engine and evaluate the prelude, unless already done.
	 */

	@Override
	public final void stop() {
		// Only the first call after start() or close() initializes; later calls do nothing.
		if (initialized)
			return;

		initialized = true;

		try {
			// The global table may not exist yet, and that NullPointerException is ignored.
			Engine.global.remove("main");
		} catch (NullPointerException e) {
		}

		Engine.init();

		try {
			URL prlUrl = getClass().getResource("resources/prelude.js");
			
			Engine.eval(new InputStreamReader(prlUrl.openStream()));
		} catch (IOException | ScriptException e) {
			// A prelude failure is only printed; ENGINE is still bound.
			e.printStackTrace();
		}

		Engine.put("ENGINE", Engine.engine);
	}

	/**
	 * Empty the engine and initialize it again.
	 */

	@Override
	public final void close() {
		// Clearing the flag is what makes the following stop() initialize again.
		this.initialized = false;
		Engine.empty();
		stop();
	}

	/**
	 * Method invoked when the run is finished.  Result is to notify all waiting
	 * threads.
	 */

	@Override
	public final synchronized void finalizeRun() {
		super.finalizeRun();
		// Wakes threads waiting on this engine. This must hold the monitor, which the synchronized
		// modifier provides.
		this.notifyAll();
	}

	/**
	 * Method that sets the engine to the initial state, not for a run.  
	 */

	@Override
	public final synchronized void reset() {
		try {
			// Does nothing until evalSources has created a clock.
			if (clock == null)
				return;

			clock.reset(model);
			clock.setRecorder(null);
			clock.setLast(null);
			Engine.put("Clock0", clock);
			Engine.put("main", model);
		} catch (ScriptException e) {
			getErrorReporter().reportError(e.getMessage(), "Reset Error");
			e.printStackTrace();
		}
	}
}
