package nova.runtime;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.ModelLoader;
import MIRITO.comp.Capsule;
import MIRITO.comp.CompProto;
import MIRITO.comp.Converter;
import MIRITO.comp.Input;
import MIRITO.comp.MultiInput;
import MIRITO.comp.MultiSlider;
import MIRITO.comp.MultiSpinner;
import MIRITO.comp.MultiToggle;
import MIRITO.comp.Plugin;
import MIRITO.comp.Slider;
import MIRITO.comp.Spinner;
import MIRITO.comp.Toggle;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.Debugable;
import MIRITO.comp.util.MIRITOFrame;
import MIRITO.comp.util.ValueProvider;
import MIRITO.display.JNCanvasPanel;
import MIRITO.display.jfx.InputControlPanel;
import MIRITO.display.jfx.InputRec;
import MIRITO.display.jfx.SliderPane;
import MIRITO.r.R;
import MIRITO.r.RDriver;
import MIRITO.r.RPlot;
import MIRITO.util.NSQuitException;
import MIRITO.util.NSScriptException;
import MIRITO.util.TriConsumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import nova.MainApp;
import nova.bbox.BlackBoxHandle;
import nova.model.components.NMComponent;
import nova.model.components.NMParamSet;
import nova.model.components.NMSlider;
import nova.model.components.NMSpinner;
import nova.model.components.Nameable;
import nova.project.NMProject;
import nova.project.NMRTParams;
import nova.runtime.display.JNSWebView;
import nova.runtime.r.RConsole;
import nova.runtime.schema.SchemaWriter;
import nova.runtime.util.NashornDriver;
import nova.runtime.view.AnalyticStage;
import nova.runtime.view.AnalyticTool;
import nova.runtime.view.NRTAnalytics;
import nova.runtime.view.NRTParamManager;
import nova.runtime.view.NRTPopup;
import nova.runtime.view.NovaRunTimeController;
import nova.util.NDErrorReporter;
import nova.view.UserPrefs;
import nova.view.util.codemirror.CodeEditor;

import org.rosuda.JRI.Rengine;

/**
 * Framework for showing the model, handling the model's control panel, model
 * info, and clock panels, etc.
 */
public final class NRTMain extends Stage implements Controller, MIRITOFrame
{
	
	/**
	 * HTML page wrapping the content of the info pane.
	 */
	private static final String HTML_BODY_TEMPLATE = "<html><head><meta charset=\"utf-8\"><style>body {margin: 20px;}</style></head><body>%s</body></html>";
	
	/**
	 * Default clock parameters.
	 */
	private static final ClockParams DEFAULT_CLOCK_PARAMS = new ClockParams(0.0, 12.0, 1.0, 0.0, Clock.Method.Euler);
	
	/**
	 * Parameter for R Engine. Don't read the site or environment file.
	 */
	private static final String[] ENGINE_ARGS = new String[]
	{
		"--vanilla"
	};
	
	/**
	 * Storage key for storing Map of properties such as orientation.
	 */
	private static final String PROPS_KEY = "props";
	
	/**
	 * Default orientation for this run model.
	 */
	private static final nova.runtime.NRTCanvas.Orient DEFAULT_ORIENT = nova.runtime.NRTCanvas.Orient.portrait;
	
	/**
	 * Default number of input columns.
	 */
	public static int defaultInputColumns = 3;
	
	/**
	 * The javafx scene.
	 */
	private Scene scene;
	
	private NRTCanvas canvas;
	
	private CodeEditor consoleEditor;
	
	private CodeEditor rEditor;
	
	/**
	 * Flags that next run should actually be a reload
	 * because a control of type other than Slider, Spinner, or Multi has been modified.
	 */
	private boolean pendingReload = false;
	
	/**
	 * Flag to prevent resetting when a reset has already been done.
	 */
	private boolean resetFlag = false;
	
	/**
	 * Nashorn driver to listen on Nashorn CodeEditor console
	 */
	private NashornDriver driver = null;
	
	/**
	 * Manages the parameter pane
	 */
	private NRTParamManager paramManager;
	
	/**
	 * Popups (usually graphs) used in analytics.
	 */
	private ArrayList<AnalyticStage> stages = new ArrayList<AnalyticStage>();
	
	/**
	 * The tools.
	 */
	private ArrayList<AnalyticTool> tools = new ArrayList<AnalyticTool>();
	
	/**
	 * The R engine. It is created once and reused afterwards.
	 */
	private Rengine rEngine;
	
	/**
	 * Runtime app.
	 */
	private MainApp app;
	
	/**
	 * Root node of the loaded layout.
	 */
	private BorderPane root;
	
	/**
	 * Controller of the loaded layout.
	 */
	private NovaRunTimeController controller;
	
	/**
	 * The main capsule of the loaded model.
	 */
	private Capsule capsule;
	
	/**
	 * The special reset function for the main capsule.
	 */
	private ScriptObjectMirror resetFunction;
	
	/**
	 * The clock
	 * @see MIRITO.Clock
	 */
	private Clock clock;
	
	/**
	 * Name of running script, well JS file.
	 */
	private String scriptName;
	
	/**
	 * The runSteps
	 */
	private int runSteps;
	
	/**
	 * recordCount
	 */
	private int recordCount;
	
	/**
	 * Defines error reporting UI and error handling
	 */
	private ErrorReporter errorReporter;
	
	/**
	 * Set once the engine has been initialized.
	 */
	private boolean engineReady = false;
	
	/**
	 * Setup expression for nice little title
	 */
	private StringExpression title;
	
	/**
	 * These hold the main, init and prelude scripts from SchemaWriter, at output indexes 0, 1 and
	 * 2.
	 */
	private StringProperty mainCodeProperty = new SimpleStringProperty();
	
	private StringProperty initCodeProperty = new SimpleStringProperty();
	
	private StringProperty preludeCodeProperty = new SimpleStringProperty();
	
	private BlackBoxHandle blackBoxHandle = null;
	
	/**
	 * Enum for tracking state of the button panel.
	 */
	public static enum ButState { EMPTY, RUNNING, STOPPED, END}
	
	/**
	 * Handler factories are curried: the auto-mode property, then the input id, then the new
	 * value. loadCapsule applies each one to autoModeProperty.
	 */
	private Function<BooleanProperty, Function<String, Consumer<Double>>> converterHandler = 
			this.makeConverterHandler(Slider.idToSlider);
	
	private Function<BooleanProperty, Function<String, Function<String, Consumer<Double>>>> multiInputHandler =
			this.makeMultiInputHandler(MultiSlider.idToSlider);
	
	private Function<BooleanProperty, Function<String, TriConsumer<Double, Integer, Double>>> spinnerHandler =
			this.makeSpinnerHandler(Spinner.idToSpinner);
	
	private Function<BooleanProperty, Function<String, Function<String, Consumer<Double>>>> multiSpinnerHandler =
			this.makeMultiInputHandler(MultiSpinner.idToSpinner);
	
	private Function<BooleanProperty, Function<String, Consumer<Boolean>>> toggleHandler = 
			(property) -> (id) -> (toggled) -> {
			try {
				Toggle.idToToggle.get(id).setExp(toggled ? 1 : 0);
				// In auto mode a toggle resets the model and calls clock.run(1, 0) instead of
				// runAndWait. resetFlag is cleared afterwards so that the next reset prepares the
				// clock again.
				resetFlag = false;
				if (property.get()) {
					this.resetIfNeeded();
					this.resetFlag = false;
					clock.run(1, 0);
				}
			} catch (ScriptException x) {
				x.printStackTrace();
			}
	};
	
	private NMRTParams rtParams;
	
	
	public NRTMain(MainApp app) {
		init(app);
	}
	
	
	/*
	 * Initialization code called by the constructor.
	 */
	private void init(MainApp app) {
		this.app = app;
		
		errorReporter = new NDErrorReporter(this);
		
		titleProperty().bind(app.getTitleExpression());
		resetFlag = false;
		app.bindKeyShortcuts(this);
		consoleEditor = new CodeEditor("", app, true);
		rEditor = new CodeEditor("", app, true);
		
		// Handle closing of the run window: stop the clock and clear the modes.
		setOnHidden(event -> {
			// The clock is stopped before the modes are cleared and the run state returns to
			// EMPTY.
			handleCommand("stop", 1);
			controller.debugModeProperty().set(false);
			controller.autoModeProperty().set(false);
			app.runState.set(MainApp.RunState.EMPTY);
			event.consume();
		}
		);
		
		title = new SimpleStringProperty("Runtime - ").concat(app.getModelNameExpression());
		
		try {
			// Load root layout from resources.
			final FXMLLoader loader = new FXMLLoader();
			URL location =
					nova.MainApp.playerMode ?
							getClass().getResource("view/NovaRunTimePlayer1.fxml") :
								getClass().getResource("view/NovaRunTime.fxml");
			loader.setLocation(location);
			root = loader.load();
			
			// Load canvas group (the Canvas panel).
			canvas = new NRTCanvas(app);
			canvas.setStyle("-fx-background-color: transparent;");
			
			// Create scene.
			scene = new Scene(root);
			scene.getStylesheets().add(app.getClass().getResource("css/application_white.css").toExternalForm());
			
			controller = loader.<NovaRunTimeController>getController();
			controller.init(this, app, mainCodeProperty, initCodeProperty, preludeCodeProperty);
			paramManager = controller.getParamManager();
			controller.debugModeProperty().addListener((obs, ov, nv) -> {
				this.resetIfNeeded();
			}
			);
			
			// In player mode the primary stage shows the scene.
			Stage stage = nova.MainApp.playerMode ? app.getPrimaryStage() : this;
			stage.setScene(scene);
			
			if (stage == this) {
				stage.setOnShown(event -> {
					// Order matters here. The engine must be initialised, which also creates the
					// driver, before resetIfNeeded prepares the clock.
					controller.recordRTParams();
					setWidth(rtParams.getWidth());
					setHeight(rtParams.getHeight());
					
					initEngine();
					setResettable();
					resetIfNeeded();
				}
				);
				stage.setOnHiding(event -> {
					// Unbinding stops a closed window from writing its size into the project.
					rtParams.unbind();
					if (blackBoxHandle != null) {
						blackBoxHandle.setupFifos();
					}
					MainApp.getRuntimeHelper().removeWindow(app, this);
				}
				);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Initializes the panel and reconnects to the properties of
	 * {@link NovaRunTimeController} and {@link NRTCanvas}.
	 */
	private void initUi() {
		titleProperty().bind(app.getTitleExpression());
		resetFlag = false;
		app.bindKeyShortcuts(this);
		consoleEditor = new CodeEditor("", app, true);
		rEditor = new CodeEditor("", app, true);
		
		// Handle closing of the run window: stop the clock and clear the modes.
		setOnHidden(event -> {
			handleCommand("stop", 1);
			controller.debugModeProperty().set(false);
			controller.autoModeProperty().set(false);
			app.runState.set(MainApp.RunState.EMPTY);
			event.consume();
		}
		);
		
		title = new SimpleStringProperty("Runtime - ").concat(app.getModelNameExpression());
		
		try {
			// Load root layout from resources.
			final FXMLLoader loader = new FXMLLoader();
			URL location =
					nova.MainApp.playerMode ?
							getClass().getResource("view/NovaRunTimePlayer1.fxml") :
								getClass().getResource("view/NovaRunTime.fxml");
			loader.setLocation(location);
			root = loader.load();
			
			// Load canvas group (the Canvas panel).
			canvas = new NRTCanvas(app);
			canvas.setStyle("-fx-background-color: transparent;");
			
			// Create scene.
			scene = new Scene(root);
			scene.getStylesheets().add(app.getClass().getResource("css/application_white.css").toExternalForm());
			
			controller = loader.<NovaRunTimeController>getController();
			controller.init(this, app, mainCodeProperty, initCodeProperty, preludeCodeProperty);
			paramManager = controller.getParamManager();
			controller.debugModeProperty().addListener((obs, ov, nv) -> {
				this.resetIfNeeded();
			}
			);
			
			// In player mode the primary stage shows the scene.
			Stage stage = nova.MainApp.playerMode ? app.getPrimaryStage() : this;
			stage.setScene(scene);
			
			if (stage == this) {
				stage.setOnShown(event -> {
					controller.recordRTParams();
					setWidth(rtParams.getWidth());
					setHeight(rtParams.getHeight());
					
					initEngine();
					setResettable();
					resetIfNeeded();
				}
				);
				stage.setOnHiding(event -> {
					rtParams.unbind();
					if (blackBoxHandle != null) {
						blackBoxHandle.setupFifos();
					}
					MainApp.getRuntimeHelper().removeWindow(app, this);
				}
				);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Places the console editor and the canvas into their panes. In SD mode the
	 * panes of the capsule builder are used and the run window panes are emptied.
	 */
	public final void layoutPanes() {
		// Retrieve panes from {@link NovaRunTimeController}
		Node[] stacks = this.controller.getPanes();
		// The controller returns the console stack at index 0 and the control scroll at index 1.
		ScrollPane controlScroll = (ScrollPane) stacks[1];
		StackPane consoleStack = (StackPane) stacks[0];
		
		// In SD mode the capsule builder hosts the console and canvas.
		boolean mode = app.getUserPrefs().getOpMode() == UserPrefs.OpMode.SD;
		
		if (mode) {
			// Use the scroll and console stack from the capsule builder
			consoleStack = this.app.getCapsuleBuilder().getConsoleStack();
			controlScroll = this.app.getCapsuleBuilder().getControlScroll();
			
			// Make sure the panes from {@link NovaRunTimeController} are empty.
			((ScrollPane) stacks[1]).setContent(null);
			((StackPane) stacks[0]).getChildren().clear();
		}
		
		// Add the console stack.
		if (!consoleStack.getChildren().contains(this.consoleEditor))
			consoleStack.getChildren().add(this.consoleEditor);
		
		// Add the canvas to the scroll pane.
		controlScroll.setContent(this.canvas.getRootGroup());
		this.canvas.setScrollPane(controlScroll);
		
		// Make sure the input pane is enabled if there are any inputs on the canvas.
		if (mode && !this.canvas.getChildren().isEmpty()) this.controller.getControlBox().setDisable(false);
		
		// Scroll pane should expand as window expands.
		controlScroll.setFitToWidth(true);
		controlScroll.setFitToHeight(true);
		
	}
	
	
	/**
	 * Resets the run counter, empties the engine if it is ready and ends the R console.
	 */
	public final void rewind() {
		
		if (clock != null) {
			clock.runctr = 0;
		}
		
		// The engine is emptied only when it is ready, because emptyEngine would also start a
		// fresh engine.
		if (this.engineReady) {
			emptyEngine();
		}
		endRConsole();
	}
	
	
	/**
	 * Reloads the model while keeping the current slider values.
	 */
	public final void reloadPreservingSliders() {
		
		// Store the current state of the sliders
		HashMap<String, Double> map = new HashMap<String, Double>();

		// Cleared so that the reset after the reload prepares the new clock.
		resetFlag = false;
		
		// Get slider values.
		for (SliderPane slider : canvas.getSliderPanes())
			map.put(slider.getMyId(), (Double) slider.getValue());
		
		endRConsole();
		app.runModel();
		
		loadAnalyticsExcept(null);
		
		// Reset the Slider values.
		Double value;
		
		// Values are matched by slider id; sliders whose id no longer exists after the reload keep
		// their new defaults.
		for (SliderPane slider : canvas.getSliderPanes())
			if ((value = map.get(slider.getMyId())) != null) slider.setValue(value);
		
		this.resetIfNeeded();
	}
	
	
	/**
	 * Loads each {@link AnalyticStage} and initializes each tool,
	 * except for the parameter {@code except}.
	 * 
	 * @param except object to be excluded from loading, or null for no exception.
	 */
	public final void loadAnalyticsExcept(Object except) {
		// A stage that is both NRTAnalytics and AnalyticTool gets both load and initData. The
		// excluded object gets neither.
		for (AnalyticStage stage : stages) {
			if (stage instanceof NRTAnalytics) {
				if (stage == except) continue;
				((NRTAnalytics) stage).load();
				
			}
			if (stage instanceof AnalyticTool) {
				if (stage == except) continue;
				((AnalyticTool) stage).initData();
			}	
		}
		
		for(AnalyticTool tool : tools)	{
			if (tool == except) continue;
			tool.initData();
		}
	}
	
	
	/**
	 * Empties the engine and initializes a fresh one.
	 */
	public final void emptyEngine() {
		engineReady = false;
		
		Engine.empty();
		initEngine();
	}
	
	
	/**
	 * Creates new engine and sets up basic scripting environment.
	 */
	public final void initEngine() {
		// Repeated calls do nothing until emptyEngine clears the flag.
		if (engineReady) return;
		// The flag is set before any work, so a failure below does not cause a retry on the next
		// call.
		engineReady = true;
		try {
			// Removing "main" fails with a NullPointerException when there is no global scope yet;
			// that case is ignored.
			Engine.global.remove("main");
		} catch (NullPointerException e) {}
		
		Engine.init();
		
		// Load the bundled prelude script.
		try {
			URL url = getClass().getResource("resources/prelude.js");
			Engine.eval(new InputStreamReader(url.openStream()));
			
		} catch (IOException | ScriptException e) {
			e.printStackTrace();
		}
		
		Engine.put("ENGINE", Engine.engine);
		
		// Singleton for accessing run time.
		Engine.put("runTime", app.getRuntimeTools());
		
		loadProjectFiles();
		
		// The driver is created once and restarted on later calls; it is started in both cases.
		if (driver == null)
			driver = new NashornDriver(this, consoleEditor);
		else {
			driver.restart();
		}
		driver.start();
	}
	
	
	private void loadProjectFiles() {
		NMProject project = app.getProject();
		
		if (project == null) {
			return;
		}
		
		ObservableList<String> filePaths = project.getLoadFiles();
		// Files are evaluated in list order. A failing file is reported and the remaining files
		// are still loaded.
		for (String path : filePaths) {
			Reader reader = null;
			try {
				// Load file paths are resolved against the process working directory.
				String base = System.getProperty("user.dir");
				File file = new File(base + "/" + path);
				reader = new FileReader(file);
				Engine.eval(reader);
			} catch (IOException e) {
				errorReporter.reportError(e, "File " + path + " cannot be loaded");
			} catch (ScriptException e) {
				errorReporter.reportError(e, "Javascript error in " + path + ".");
			} finally {
				try {
					// reader stays null when the file cannot be opened; the exception from close
					// is ignored.
					reader.close();
				} catch (Exception e) {}
			}
		}
	}
	

	/**
	 * This only refreshes the code properties; nothing is evaluated.
	 */
	public final void loadScripts() {
		String[] scripts = new SchemaWriter(app, app.getProject())
			.buildOutput();
		this.mainCodeProperty.set(scripts[0]);
		this.initCodeProperty.set(scripts[1]);
		this.preludeCodeProperty.set(scripts[2]);
	}
	
	
	/**
	 * Compiles the project and loads the model.
	 * 
	 * @param scriptName name of model or name of project
	 * @param project project to be compiled
	 * @param runSteps number of steps for this run
	 * @param keepValues keep existing values from last program
	 */
	public final void loadProject(String scriptName, NMProject project, int runSteps, boolean keepValues) {
		// Nothing is loaded if the program code check fails.
		if (!app.checkProgramCode()) return;
		
		SchemaWriter writer = new SchemaWriter(app, project);
		String[] scripts = writer.buildOutput();
		
		resetFlag = false;
		paramManager.setContents(project, !keepValues);
		
		// Set up runtime params
		rtParams = project.getRtParams();
		// The window is sized from the stored params before binding. Otherwise binding would
		// overwrite the stored size with the current window size.
		this.setWidth(rtParams.getWidth());
		this.setHeight(rtParams.getHeight());
		rtParams.widthProperty().bind(this.widthProperty());
		rtParams.heightProperty().bind(this.heightProperty());
		
		this.mainCodeProperty.set(scripts[0]);
		this.initCodeProperty.set(scripts[1]);
		this.preludeCodeProperty.set(scripts[2]);

		
		System.out.println(scripts[2]);
		System.out.println(scripts[0]);
		System.out.println(scripts[1]);
		
		this.runSteps = runSteps;
		
		Reader main = new StringReader(this.mainCodeProperty.get());
		Reader input = new StringReader(this.initCodeProperty.get());
		Reader prelude = new StringReader(this.preludeCodeProperty.get());
		
		// Set input pane sizing.
		Integer columns = project.getRtParams().getInputColumnSize();
		// A project without a column setting uses defaultInputColumns; props.sliderWidth can still
		// override it in loadCapsule.
		if (columns == null) columns = defaultInputColumns;
		
		try {
			this.controller.enableRConsole(project.isEnableR());
			if (project.isEnableR()) initR();
			this.loadCapsule(scriptName, main, input, prelude, columns);
			
			this.toFront();
			
			this.resetIfNeeded();
			
		} catch (NSQuitException nse) {
		throw nse;
		} catch (NSScriptException nse) {
		String msg = null;
		// The message is taken from the exception header, then its component, then the script
		// name.
		msg = nse.header != null ? nse.header :
			String.format("Error in %s", nse.component != null ? nse.component : scriptName);
		errorReporter.reportError(nse, msg);
		nse.printStackTrace();
		// A model error stops the clock and closes the run window.
		this.handleCommand("stop", 1);
		this.close();
		} catch (IOException | RuntimeException e) {
		errorReporter.reportError(e, "Error in " + scriptName);
		} catch (ScriptException se) {
		String fileName = se.getFileName();
		
		// For errors inside the compat script, the text from "in nashorn:mozilla" onwards is cut
		// off. If that text is absent, the whole exception is reported.
		if (fileName != null && fileName.equals("nashorn:mozilla_compat.js")) {
			String message = se.getMessage();
			int index = message.indexOf("in nashorn:mozilla");
			if (index < 0)
				// If we cannot find nashorn exception text, output full exception.
				errorReporter.reportError(se, "Script Error");
			else
				errorReporter.reportError(message.substring(0, index).trim(), "Script Error");
		} else
			errorReporter.reportError(se, "Script Error in " + fileName);
		}
	}
	
	
	/**
	 * The engine is emptied even when no capsule is loaded.
	 */
	public final void disposeCapsule() {
		if (capsule != null) {
			capsule.disposer();
		}
		emptyEngine();
	}
	
	
	/**
	 * Loads the capsule from the given scripts and sets up clock and input controls.
	 * @param scriptName script name for the capsule.
	 * @param reader Reader for the main script.
	 * @param initReader {@code Reader} for a script that executes before the
	 *         capsule is loaded.
	 * @param preludeReader Reader for the prelude script
	 * @param sliderWidth number of input columns, unless the model's properties set one.
	 * @throws IOException
	 * @throws ScriptException
	 */
	private void loadCapsule(String scriptName, Reader reader, Reader initReader, Reader preludeReader, int sliderWidth)
					throws IOException, RuntimeException, ScriptException {
		resetFlag = false;
		
		// Emptying the engine first removes the previous model's globals before the prelude, init
		// and main scripts run, in that order.
		disposeCapsule();
		
		// Evaluate the prelude script.
		try {
			Engine.eval(preludeReader);
			preludeReader.close();
		} catch (FileNotFoundException nfe) {}
		
		// Evaluate the initialization code.
		try {
			Engine.eval(initReader);
			initReader.close();
		} catch (FileNotFoundException nfe) {}
		
		// Set before the capsule is loaded so that clean() can use the name for errors raised from
		// here on.
		this.scriptName = scriptName + ".js";
		
		this.capsule = ModelLoader.loadCapsule(Engine.engine, reader, this);
		capsule.addGlobal();
		// Each debuggable runtime component is linked to the editor component of the same name in
		// the "main" capsule.
		for (CompProto comp : capsule.components) {
			if (comp instanceof Debugable) {
				Nameable nameable =
					app.findInCapsule("main", comp.getName());
				if (nameable != null && nameable instanceof NMComponent)
					((NMComponent) nameable).setRtDual((Debugable) comp);
			}
		}
		
		reader.close();
		
		// driver is never null here: disposeCapsule empties the engine, and initEngine creates the
		// driver.
		driver.setScope(capsule.scope);
		
		Object val = null;
		try {
			// OnLoad is optional. Any error it raises is ignored.
			if ((val = Engine.eval("this.OnLoad")) instanceof ScriptObjectMirror) {
				ScriptObjectMirror mirr = (ScriptObjectMirror) val;
				mirr.call(capsule.scope);
			}
		} catch (Exception e) {}
		
		Object clparams = null;
		Object orient = null;
		Object info = null;
		Object widthPref = null;
		try {
			// Proper capsule delegate.
			val = Engine.eval("this.dblReset");
			// dblReset may hold source text, which is evaluated to get the function. If the cast
			// fails, the remaining property reads in this block are skipped and stay null.
			resetFunction = val instanceof String ? (ScriptObjectMirror) Engine.eval((String) val) :
				(ScriptObjectMirror) val;
			
			// Orientation from settings.
			orient = Engine.eval("this.props.orient");
			
			// Determine what clock parameters, if any, to use.
			clparams = Engine.eval("this.props.clockParams");
			// props.clockParams takes precedence over props.clock.
			if (clparams == null || ScriptObjectMirror.isUndefined(clparams))
				clparams = Engine.eval("this.props.clock");
			
			// Check properties for any info tab content.
			info = Engine.eval("this.props.info");
			
			// Check for slider width preference.
			widthPref = Engine.eval("this.props.sliderWidth");
		} catch (Exception x) {}
		
		if (widthPref instanceof Number) sliderWidth = ((Number) widthPref).intValue();
		
		// Set clock parameters from properties.
		Map clockMap = clparams != null ?
			(clparams instanceof Map ? (Map) clparams : null) : ModelLoader.CLOCK_PARAMS;
		ClockParams clockParams = clockMap == null ?
				DEFAULT_CLOCK_PARAMS :
				ClockParams.mapToParams(clockMap);
		
		// Check the orientation property
		if (orient != null) {
			try {
				Enum.valueOf(NRTCanvas.Orient.class, (String) orient);
			} catch (Exception x) {}
		}
		
		/*
		 * If there already is a clock, terminate its thread.
		 */
		if (clock != null) {
			// The old clock is unset before it is replaced so that its thread ends.
			clock.unset();
		}
		
		/*
		 * Set up the clock object. The clock will not be running when
		 * created. It must be started or resumed by an event.
		 */
		clock = new Clock(clockParams);
		clock.debugMode.set(app.debugModeProperty2().get());
		clock.debugMode.bind(app.debugModeProperty2());
		
		/*
		 * Fill in the clock panel with the parameters for the clock pane.
		 */
		setClockParams(clockParams);
		
		clock.setFrame(this);
		clock.setControl(this);
		capsule.setController(this);
		capsule.setSilent(false);
		
		// Collect the inputs defined by the capsule.
		Collection<InputRec.SliderRec> sliders = Slider.processSliders(capsule);
		Collection<InputRec.ToggleRec> toggles = Toggle.processToggles(capsule);
		Collection<InputRec.SpinnerRec> spinners = Spinner.processSpinners(capsule);
		Collection<InputRec.MultiSliderRec> multiSliders = MultiSlider.processMultiSliders(capsule);
		Collection<InputRec.MultiSpinnerRec> multiSpinners = MultiSpinner.processMultiSpinners(capsule);
		Collection<InputRec.MultiToggleRec> multiToggles = MultiToggle.processMultiToggles(capsule);
		
		InputControlPanel inputControls =
			new InputControlPanel(this,
				sliderWidth,
				this.converterHandler.apply(controller.autoModeProperty()),
				this.toggleHandler.apply(controller.autoModeProperty()),
				this.spinnerHandler.apply(controller.autoModeProperty()),
				this.multiInputHandler.apply(controller.autoModeProperty()),
				this.multiSpinnerHandler.apply(controller.autoModeProperty()),
				MultiToggle.call);
		inputControls.init(sliders, toggles,
			multiSliders, spinners, multiSpinners, multiToggles);
		this.canvas.setInputPanel(inputControls);
		
		this.scriptName = scriptName + ".js";
		
		// Optional info pane.
		if (info != null && info instanceof Map) try {
			Map<String, Object> map = (Map<String, Object>) info;
			String content = (String) map.get("content");
			Integer width = ((Number) map.get("width")).intValue();
			Integer height = ((Number) map.get("height")).intValue();
			Integer level = ((Number) map.get("level")).intValue();
			Integer seq = ((Number) map.get("sequence")).intValue();
			
			// The content is passed as the format argument, so a percent sign inside it is
			// inserted as is.
			content = String.format(Locale.US, HTML_BODY_TEMPLATE, content);
			final JNSWebView webPane =
				new JNSWebView("infopane", width, height,
					content, seq, level);
			this.canvas.enqueuePanel(webPane);
		} catch (Exception e) {}
		
		canvas.buildContent();
		clock.clearRuns();
		
		// In player mode this window is never shown, so its onShown handler does not run. The
		// engine is initialised and reset here instead.
		if (!nova.MainApp.playerMode) {
			MainApp.getRuntimeHelper().linkWindow(app, this,
				controller.getWindowMenu(),
				title);
		} else {
			initEngine();
			this.resetIfNeeded();
		}
	}
	
	public final void showIfFull() {
		if (app.getUserPrefs().getOpMode() == UserPrefs.OpMode.Full) show();
	}
	
	public final void onButtonClicked(MouseEvent e) {
		final Button but = (Button) e.getSource();
		// The lowercased button id is the command; for example, an id of "Run" gives "run". Ids
		// not handled by the switch do nothing.
		final String action = but.getId().toLowerCase();
		handleCommand(action, e.getClickCount());
	}
	
	
	/**
	 * Executes the command received by {@link #onButtonClicked(MouseEvent)}.
	 * 
	 * @param action the command.
	 * @param clickCount number of clicks; a double click on reset calls the reset function.
	 */
	public final void handleCommand(String action, int clickCount) {
		// All commands are ignored until a model has been loaded and a clock exists.
		if (clock == null) return;
		
		try {
			switch (action) {
				case "reset":
					// Only a double click calls the capsule's dblReset function. A single click
					// only prepares the clock if resetFlag is clear.
					if (clickCount == 2 && resetFunction != null) {
						resetFlag = false;
						resetFunction.call(capsule, capsule);
					}
					controller.buttonEnable();
					resetIfNeeded();
					break;
				case "stop":
					clock.stop();
					controller.button("run").setDisable(false);
					controller.button("cont").setDisable(false);
					controller.button("step").setDisable(false);
					controller.button("reset").setDisable(false);
					controller.button("reload").setDisable(false);
					controller.setRunning(false);
					break;
				case "run":
					// The reload happens before the reset below; reloadPreservingSliders already
					// resets the new capsule.
					if (pendingReload) {
						this.reloadPreservingSliders();
						pendingReload = false;
					}
					
					resetIfNeeded();
					capsule.setSilent(false);
					this.toFront();
					// Cleared after the reset because this run changes the model state, so the
					// next reset must prepare the clock again.
					resetFlag = false;
					clock.run(runSteps, 0);
					controller.button("run").setDisable(true);
					controller.button("cont").setDisable(true);
					controller.button("step").setDisable(true);
					controller.button("reset").setDisable(true);
					controller.button("reload").setDisable(true);
					controller.setRunning(true);
					break;
				case "cont":
					resetFlag = false;
					clock.cont();
					controller.button("run").setDisable(true);
					controller.button("cont").setDisable(true);
					controller.button("step").setDisable(true);
					controller.button("reset").setDisable(true);
					controller.button("reload").setDisable(true);
					controller.setRunning(true);
					// Give the stop button the focus.
					Platform.runLater(() -> {
						controller.button("stop").requestFocus();
					
					});
					break;
				case "step":
					resetFlag = false;
					clock.step();
					break;
			}
		} catch (Exception e) {
			errorReporter.reportError(e, "Runtime Error");
		}
	}
	
	
	/**
	 * Re-enables the run controls when the clock has finished.
	 */
	@Override
	public final void done() {
		// On the FX thread after the handler that started the run, which a short run can outpace.
		Platform.runLater(() -> {
			// Once stopped, the time field no longer follows the run: it shows where the clock stopped.
			if (clock != null && !controller.getCurrent().textProperty().isBound()) controller.setTime(clock);
			controller.buttonEnable();
			controller.setRunning(false);
		});
		
		// The black box, if set, is told that the run has finished.
		if (blackBoxHandle != null)
			blackBoxHandle.notifyWaiters();
	}
	
	
	/**
	 * Stop clock.
	 */
	public final void stopClock() {
		// The clock must already exist.
		clock.stop();
	}
	
	
	/**
	 * Stops the clock and resets it.
	 */
	private void stopAndResetClock() {
		clock.stop();
		try {
			clock.reset();
		} catch (ScriptException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Prepares the clock and runs it, waiting until it is finished.
	 * 
	 * @param silent whether the capsule runs silently
	 */
	public final void runAndWait(boolean silent) throws ScriptException {
		// Errors are reported here rather than passed to the caller.
		try {
			prepareClock(silent);
			ClockWaiter clockWaiter = new ClockWaiter();
			clockWaiter.runClock(clock);
		} catch (Exception e) {
			errorReporter.reportError(e, "Runtime Error");
		}
	}
	
	
	public final void resetPopups() {
		for (AnalyticStage stage : stages)
			if (stage instanceof NRTPopup) stage.reset();
	}
	
	
	/**
	 * Prepares the clock and marks the reset as done.
	 */
	private void markReset() {
		try {
			prepareClock(false);
		} catch (ScriptException e) {
			getErrorReporter().reportError(e.getMessage(), "Reset Error");
			e.printStackTrace();
		}
		resetFlag = true;
	}
	
	
	public final void resetIfNeeded() {
		// The clock is prepared at most once until something clears resetFlag. Input handlers,
		// run, cont and step clear it, so the next reset takes effect.
		if (!resetFlag) {
			try {
				prepareClock(false);
			} catch (ScriptException e) {
				getErrorReporter().reportError(e.getMessage(), "Reset Error");
				e.printStackTrace();
			}
			// The flag is set even when prepareClock fails, so a later call does not retry until
			// the flag is cleared again.
			resetFlag = true;
		}
	}
	
	
	/**
	 * Resets the clock and the capsule, readies the popups for new data and
	 * installs the recorder that feeds them.
	 * @throws ScriptException
	 */
	private void prepareClock(boolean silent) throws ScriptException {
		// Without a loaded model there is no clock, and nothing is reset.
		if (clock == null) return;
		
		// Reset the capsule and the clock.
		clock.reset(capsule);
		
		// Start listening.
		driver.start();
		
		// Clear old data in all stages.
		recordCount = 0;
		
		for (AnalyticStage stage : stages)
			if (stage instanceof NRTPopup) stage.reset();
		
		capsule.setSilent(silent);
		
		// Recorder and Last feed the popups while the clock runs.
		if (stages.size() > 0) {
			clock.setRecorder((t, s) -> {
				double time = t;
				
				for (AnalyticStage stage : stages) {
					if (stage instanceof NRTPopup) {
						NRTPopup popup = (NRTPopup) stage;
						
						// Get slot.
						popup.newRow(time);
						
						// Transfer data and render chart.
						for (String name : popup.myVariables()) {
							// Only numeric values are recorded.
							Object value = capsule.scope.get(name);
							if (value == null || !(value instanceof Number)) continue;
							
							popup.addToData(name, time, (Number) value, recordCount);
						}
					
						popup.render(recordCount);
					}
				}
				
				// recordCount is one row index shared by all popups and counts recorder calls
				// since the last reset. It does not count popups.
				++recordCount;
			}
			);
			// The clock's reset above came before the popups were emptied: their first row, at
			// the start time, is recorded here.
			recordRow(clock.current);
			
			// Last governs when dumps occur.
			clock.setLast((t, s) -> {
				for (AnalyticStage stage : stages) {
					stage.dump();
				}
			}
			);
		} else {
			clock.setRecorder(null);
			clock.setLast(null);
		}
		
		// Clock0 and main are republished on every reset so scripts always see the current clock
		// and capsule.
		Engine.put("Clock0", clock);
		Engine.put("main", capsule);
	}

	/**
	 * Adds one row at the given time to every popup, using the same steps as the recorder in
	 * prepareClock.
	 */
	private void recordRow(double time) {
		for (AnalyticStage stage : stages) {
			if (stage instanceof NRTPopup) {
				NRTPopup popup = (NRTPopup) stage;

				// Get slot.
				popup.newRow(time);

				// Transfer data and render chart.
				for (String name : popup.myVariables()) {
					// Only numeric values are recorded.
					Object value = capsule.scope.get(name);
					if (value == null || !(value instanceof Number)) continue;

					popup.addToData(name, time, (Number) value, recordCount);
				}

				popup.render(recordCount);
			}
		}

		++recordCount;

	}

	/**
	 * Resets all NRTPopups and refills them with the values from the
	 * start of the clock up to the current time.
	 */
	public final void renderAllPopups() {
		// All popups are reset before any is refilled.
		Vector<NRTPopup> popups = new Vector<NRTPopup>();
		for (AnalyticStage stage : stages) {
			if (stage instanceof NRTPopup) {
				NRTPopup popup = (NRTPopup) stage;
				popup.reset();
				popups.add(popup);
			}
		}
		
		for (NRTPopup popup : popups) {
			// This replays every step from lo to min(current, hi) in steps of dt. With lo 0, hi
			// 12, dt 1 and current 5, it gives rows at 0 through 5, six in all.
			double time = clock.lo;
			while (time <= Math.min(clock.current, clock.hi)) {
				popup.newRow(time);
				
				// Transfer data and render chart.
				for (String name : popup.myVariables()) {
					// Each name a popup lists must resolve to a ValueProvider in the capsule;
					// otherwise the cast throws.
					Object value = ((ValueProvider) capsule.get(name)).valueAt(time);
					if (value == null || !(value instanceof Number)) continue;
					popup.addAndWait(name, time, (Number) value);
				}
				
				popup.renderAndWait(time);
				time += clock.dt;
			}
		}
		
		for (NRTPopup popup : popups) {
			// Popups are dumped only after every popup has been refilled.
			popup.dump(true);
		}
	}
	
	private void dumpPopups() {
		for (AnalyticStage stage : stages) {
			stage.dump();
		}
	}
	
	
	@Override
	public final String clean(String in) {
		String pre = "nashorn:mozilla_compat.js";
		String result = in;
		
		if (result.contains(pre)) {
			// The pattern is a regular expression, so its dots match any character. For example,
			// "error in nashorn:mozilla_compat.js at line number 42" becomes "error in model.js",
			// given the script name "model.js".
			result = result.replaceAll(pre, scriptName);
			
			// Drop the line number text.
			int index = result.lastIndexOf(" at line number");
			// The cut is at the last occurrence, so earlier text is kept.
			if (index >= 0)
				result = result.substring(0, index);
		}
		
		return result;
	}
	
	
	@Override
	public final void addToCanvas(JNCanvasPanel panel) {
		canvas.enqueuePanel(panel);
	}
	
	
	/**
	 * Call {@code Clock.setDelay(double)} if clock is not null.
	 * @param delay delay parameter from clock panel
	 */
	public final void setClockDelay(double delay) {
		if (clock != null) clock.setDelay(delay);
	}
	
	
	@Override
	public final ClockParams getClockParams() {
		return controller.getClockParams();
	}
	
	
	@Override
	public final void setClockParams(ClockParams params) {
		controller.setClockParams(params);
	}
	
	
	@Override
	public final void setTime(Clock clock1) {
		controller.setTime(clock1);
	}
	
	
	@Override
	public final void setRun(Clock clock1) {
		controller.setRun(clock1);
	}
	
	
	@Override
	public final void clearRuns() {
		controller.clearRuns();
	}
	
	
	/**
	 * @return the controller
	 */
	public final NovaRunTimeController getController() {
		return controller;
	}
	
	
	/**
	 * @return the canvas
	 */
	public final NRTCanvas getNRTCanvas() {
		return canvas;
	}
	
	
	/**
	 * @return the clock
	 */
	public final Clock getClock() {
		return clock;
	}
	
	
	/**
	 * @return the scriptName
	 */
	public final String getScriptName() {
		return scriptName;
	}
	
	
	/**
	 * @return the capsule
	 */
	public final Capsule getCapsule() {
		return capsule;
	}
	
	
	/**
	 * Add an {@link AnalyticStage} to {@link NRTMain#stages}.
	 * 
	 * @param stage {@link AnalyticStage} to add.
	 */
	public final void addStage(AnalyticStage stage) {
		stages.add(stage);
	}
	
	
	/**
	 * Remove an {@link AnalyticStage} from {@link NRTMain#stages}.
	 * 
	 * @param stage {@link AnalyticStage} to be removed.
	 */
	public final void removeStage(AnalyticStage stage) {
		stages.remove(stage);
	}
	
	
	public final void addTool(AnalyticTool tool) {
		tools.add(tool);
	}
	
	
	public final void removeTool(AnalyticTool tool) {
		tools.remove(tool);
	}
	
	
	/**
	 * @return the stages
	 */
	public final ArrayList<AnalyticStage> getStages() {
		return stages;
	}
	
	public final ArrayList<AnalyticTool> getTools() {
		return tools;
	}
	
	/**
	 * @return the paramManager
	 */
	public final NRTParamManager getParamManager() {
		return paramManager;
	}
	
	
	public final void setParameter(NMParamSet.NMParam param, String newValue) throws ScriptException {
		// newValue is inserted as raw script source, so string values must already carry their
		// quotes. Locale.US keeps number formatting independent of the user's locale.
		Engine.eval(String.format(Locale.US, "%s = %s;", param.getIdent(), newValue));
		capsule.changeParameter(param.getIdent(), newValue);
	}

	/**
	 * Mark as true if a control has been changed which is of a type other
	 * than Slider, Spinner, or Multi so a reload rather than a reset is necessary.
	 */
	public final void markPendingReload() {
		pendingReload = true;
	}
	
	
	/**
	 * The clock panel's start, end, step or method changed: the clock takes the new values, so a
	 * continued run follows them too (a new run resets and reads them again).
	 */
	public final void clockChanged() {
		if (clock != null) clock.initParams(getClockParams());
	}
	
	
	/**
	 * Readies the model for a run driven by an analytic: it is reset now, and again before the
	 * run window's own next run, since the analytic runs it on its own clock.
	 */
	public final void prepareRun() {
		setResettable();
		resetIfNeeded();
		setResettable();
	}
	
	
	/**
	 * Publishes the current main capsule to scripts and to the console.
	 */
	public final void updateScope() {
		if (capsule == null) return;
		Engine.put("main", capsule);
		if (driver != null) driver.setScope(capsule.scope);
	}
	
	
	/**
	 * Pausing stops the run window's own clock, so only the caller's runs use the model.
	 * 
	 * @param paused whether to pause
	 */
	public final void setPaused(boolean paused) {
		if (paused && clock != null) clock.stop();
	}
	
	
	/**
	 * Places the panes again after the operation mode changed.
	 */
	public final void refresh() {
		layoutPanes();
		showIfFull();
	}
	
	
	//--------------------------
	// Getters and setters.
	//--------------------------
	/**
	 * Getter for private {@link NRTMain#errorReporter} member.
	 * 
	 * @return {@link NRTMain#errorReporter} the error reporter
	 */
	@Override
	public final ErrorReporter getErrorReporter() {
		return errorReporter;
	}
	
	
	/**
	 * @return the Nashorn CodeEditor.
	 */
	private CodeEditor getConsoleEditor() {
		return consoleEditor;
	}
	
	
	private NashornDriver getDriver() {
		return driver;
	}
	
	
	public final void setParamValue(String name, Object value) throws ScriptException {
		paramManager.setParam(name, value);
	}
	
	
	public final Object getScopeValue(String ident) {
		return capsule.scope.get(ident);
	}
	
	/**
	 * @return the data displays of the capsule
	 */
	public final ObservableList<Plugin> getDataDisplays() {
		ObservableList<Plugin> displays = FXCollections.observableArrayList();
		capsule.collectDataDisplays(displays);
		return displays;
	}
	
	
	/**
	 * @return the data graphs of the capsule
	 */
	private ObservableList<Plugin> getDataGraphs() {
		ObservableList<Plugin> displays = FXCollections.observableArrayList();
		capsule.collectDataGraphs(displays);
		return displays;
	}
	
	
	/**
	 * @param sliders converters by id
	 * @return handler factory for value changes of the converters
	 */
	private Function<BooleanProperty, Function<String, Consumer<Double>>> makeConverterHandler(
					HashMap<String, ? extends Converter> sliders) {
		return (property) -> (id) -> (value) -> {
			try {
				sliders.get(id).setExp(value);
				// Any input change clears resetFlag. In auto mode the whole run is then repeated
				// synchronously.
				resetFlag = false;
				if (property.get()) {
					runAndWait(false);
				}
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		};
	}
	
	
	/**
	 * @param spinners spinners by id
	 * @return handler factory for value changes of the spinners
	 */
	private Function<BooleanProperty, Function<String, TriConsumer<Double, Integer, Double>>> makeSpinnerHandler(
					HashMap<String, Spinner> spinners) {
		return (property) -> (id) -> (mantissa, exponent, value) -> {
			try {
				// The mantissa and exponent are stored before the combined value is applied.
				spinners.get(id).setMantissa(mantissa);
				spinners.get(id).setExponent(exponent);
				spinners.get(id).setExp(value);
				resetFlag = false;
				if (property.get()) {
					runAndWait(false);
				}
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		};
	}
	
	
	/**
	 * @param multis multi inputs by id
	 * @return handler factory for entry changes of the multi inputs
	 */
	private Function<BooleanProperty, Function<String, Function<String, Consumer<Double>>>> makeMultiInputHandler(
					HashMap<String, ? extends Input<?, ?>> multis) {
		return (property) -> (id) -> (key) -> (newValue) -> {
			// Changes without an entry key are ignored.
			if (key == null) return;
			try {
				((MultiInput) multis.get(id)).setEntry(key, newValue);
				resetFlag = false;
				if (property.get()) {
					runAndWait(false);
				}
			} catch (ScriptException e) {
				e.printStackTrace();
			}
		};
	}
	
	
	@Override
	public final Scene getMyScene() {
		// In player mode the scene lives on the primary stage, not on this window.
		return nova.MainApp.playerMode ? app.getPrimaryStage().getScene() : scene;
	}
	
	
	@Override
	public final void doReset() {
		setResettable();
		handleCommand("reset", 1);
	}
	
	
	@Override
	public final void resetControl() {
		handleCommand("stop", 1);
	}
	
	
	@Override
	public final void setResettable() {
		resetFlag = false;
	}
	
	
	@Override
	public final boolean isResetFlag() {
		return resetFlag;
	}
	
	
	public final void clearResetFlag(boolean doReset) {
		resetFlag = false;
	}

	@Override
	public final TextField getCurrent() {
		return controller.getCurrent();
	}
	
	
	/**
	 * Terminates the current R console, if any.
	 */
	private void endRConsole() {
		RConsole rConsole = controller.getRConsole();
		if (rConsole != null) rConsole.end();
	}
	
	/**
	 * Creates the R console if needed, creates the R engine once and
	 * initializes the R drivers.
	 */
	private void initR() {
		try {
			URL prel = getClass().getResource("resources/prelude.R");
			
			RConsole rConsole = controller.getRConsole();
			if (rConsole == null) {
				rConsole = new RConsole(rEditor);
				controller.setRConsole(rConsole);
			}
			
			// The R engine is created only once. Later calls kill all R drivers and end the
			// console before the drivers are initialised again.
			if (rEngine != null) {
				RDriver.killAll();
				rConsole.end();
			} else {
				rEngine = new Rengine(ENGINE_ARGS, true, rConsole);
				rConsole.setRengine(rEngine);
				System.out.println("Rengine created, waiting for R");
				
				// If R does not come up, the error is reported and the drivers are left
				// uninitialised.
				if (!rEngine.waitForR()) {
					errorReporter.reportError(
						"Cannot Load R. Please make sure you have installed R as described in the Acme Wiki", "R Error");
					return;
				}
				
				System.out.println("R loaded");
			}
			RDriver.initR(rEngine, prel.getFile(), this);
			RPlot.initR(rEngine, prel.getFile(), this);
			R.init(rEngine);
		} catch (Throwable t) {
			errorReporter.reportError(
				"Cannot Load R. Please make sure you have installed R as described in the Acme Wiki", "R Error");
		}
	}

	/**
	 * Stores the current slider and spinner values into the project's components,
	 * looked up by the name of the parent capsule and the input's name.
	 */
	public final void saveSliders() {
		try {
			// The value is looked up by the parent capsule's name and the slider's name. Sliders
			// with no matching project component are skipped.
			for (Slider slider : Slider.idToSlider.values()) {
				Double value = (Double) slider.value();

				Capsule capsule = (Capsule) slider.getParent();
				Nameable nameable = app.findInCapsule(capsule.getName(), slider.getName());

				// the sliders stored in the HashMap could be local sliders
				if (nameable instanceof NMSlider) {
					NMSlider param = (NMSlider) nameable;
					param.setValue(value);
				} else if (nameable instanceof NMParamSet.NMParam) {
					NMParamSet.NMParam param = (NMParamSet.NMParam) nameable;
					param.setValue(value.toString());
				}
			}

			for (Spinner spinner : Spinner.idToSpinner.values()) {
				Integer exponent = spinner.getExponent();
				Double mantissa = spinner.getMantissa();

				Capsule capsule = (Capsule) spinner.getParent();
				// As with the sliders, the map can hold spinners of models loaded before (it is
				// never emptied); only those with a matching NMSpinner are saved.
				Nameable nameable = app.findInCapsule(capsule.getName(), spinner.getName());
				if (!(nameable instanceof NMSpinner)) continue;
				NMSpinner param = (NMSpinner) nameable;
				param.setValue(mantissa);
				param.setEvalue(exponent.doubleValue());
			}
		} catch (Exception e) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Save Sliders");
			alert.setHeaderText("Save Sliders Failed");
			alert.setContentText(
					"Please click the canvas of the main window to clear the property pane before attempting to save slider values.");

			Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
			// The alert stays on top so it is not hidden behind the run window.
			alertStage.setAlwaysOnTop(true);

			alertStage.showAndWait();
		}
	}
	
	
	public final void hideBlackBox() {
		if (blackBoxHandle != null)
			controller.hideBB();
	}


	/**
	 * @param blackBoxHandle the blackBoxHandle to set
	 */
	public final void setBlackBoxHandle(BlackBoxHandle blackBoxHandle) {
		this.blackBoxHandle = blackBoxHandle;
	}
	
	
	@Override
	public final Object getCanvas() {
		return canvas;
	}
	
	
	//--------------
	// Inner classes
	//--------------
	/**
	 * Code to wait for the clock to complete.
	 */
	public static final class ClockWaiter
					implements Clock.Notifiable {
		/**
		 * Runs {@link Clock} synchronously.
		 * 
		 * @param clock {@link Clock} to run.
		 */
		public final synchronized void runClock(Clock clock) throws ScriptException {
			// Both methods share this monitor, so a notifyX from the clock's thread blocks until
			// wait() releases it. A notification sent while run is still starting is therefore not
			// lost. An interrupt simply ends the wait.
			clock.run(this);
			try {
				wait();
			} catch (final InterruptedException ex) {
			}
		}
		
		
		@Override
		public final synchronized void notifyX() {
			notify();
		}
	}
}
