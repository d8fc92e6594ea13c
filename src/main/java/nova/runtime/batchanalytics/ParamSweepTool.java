/*
 * Runs a parameter sweep: one simulation run per parameter value, stepping evenly from the initial
 * to the final value, with one plotted point per selected variable for each run. resetModel checks
 * the sweep settings, sizes the x axis by evaluating the x-axis expression at both ends, and
 * builds one chart series and one table column per variable. prepare finds the swept parameter and
 * builds three clock callbacks: a per-sample one that gathers statistics, a per-run one that turns
 * them into points and advances the parameter, and a final one that flushes rows. It stores them
 * in contSet, so it must run before clock.run or handleStep. SweepSync lets the runtime drive the
 * tool through a ToolSynch, either as a whole sweep or one run at a time.
 */
package nova.runtime.batchanalytics;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.comp.Slider;
import MIRITO.comp.util.Controller.ErrorReporter;
import MIRITO.display.JNSFXPanelFX.Synch;
import MIRITO.util.ClockContSet;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Alert;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.script.ScriptException;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMParamSweep;
import nova.model.analytics.NMParamSweep.SweepVar;
import nova.model.components.NMParamSet.NMParam;
import nova.runtime.reflect.RuntimeTools;
import nova.runtime.view.AnalyticTool;
import nova.runtime.view.AnalyticsLauncherController;
import nova.runtime.view.NRTAnalytics;
import nova.runtime.view.NRTParamManager;
import nova.runtime.view.ParamSweepController;

public final class ParamSweepTool extends NRTAnalytics implements AnalyticTool {
	RuntimeTools runtime;
	
	/**
	 * runs is the run count copied from the model in prepare; step counts the runs started through
	 * handleStep, starting from 0.
	 */
	private int											runs, step;
	/**
	 * Callbacks built by prepare and passed to the clock; they are set only once prepare succeeds.
	 */
	private ClockContSet								contSet;
	/**
	 * True while stepping one run at a time; the final action then keeps the swept value and only
	 * notifies the synch instead of restoring the parameter.
	 */
	private boolean										continuous = false;
	private NRTParamManager								paramManager;
	private NMParam										sweptParam;
	/**
	 * Per-variable values for the current run, keyed by variable name: accum holds the initial
	 * value, the minimum, the maximum or the running sum, and sumSquares holds the sum of squares
	 * for STDDEV.
	 */
	private HashMap<String, Double>						accum = new HashMap<>(), sumSquares = new HashMap<>();
	private NMParamSweep								sweep;
	private String[]									headers;
	/**
	 * Scope value of the parameter captured before the sweep; reset, stop and the final action
	 * write it back.
	 */
	private Object 										savedValue = null;
	
	@SuppressWarnings("unused")
	public ParamSweepTool(MainApp main, NMParamSweep model, AnalyticsLauncherController parent) {
		super(main, model, parent);
		contBut.setVisible(false);
		stepBut.setVisible(false);
		runtime = main.getRuntimeTools();
		paramManager = main.getRuntime().getParamManager();
		configureItem.setText("Parameter Sweep...");
		variablesItem.setVisible(false); // Disable select variables - they are selected in the Configure controller
		// Registering under the model's name lets the runtime start or step this tool through
		// SweepSync.
		runtime.register(model.nameProperty(), new SweepSync()); // register the model by name property
		addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, new EventHandler<WindowEvent>() {
			private void stopAndUnregister() {
				clock.stop();
				runtime.unregister(model.nameProperty());
			}
			// Stops the clock and unregisters, so the runtime can no longer drive a closed window.
			public final void handle(WindowEvent we) {
				clock.stop();
				runtime.unregister(model.nameProperty());
			}
		});
	}

	@Override
	public final void initData() {
		resetModel();
	}
	
	@Override
	protected final void resetModel() {
		final int						runs;
		final String					param;
		List<SweepVar>					variables;
		final double					initVal, finVal;

		sweep = (NMParamSweep) model;
		runs = sweep.getRuns();
		param = sweep.getParameter();
		variables = sweep.getVariables();
		initVal = sweep.getInitVal();
		finVal = sweep.getFinVal();
		if (param == null) {
			Alert				alert;
			Stage				st;
			
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("No Parameter");
			alert.setContentText("Please select a parameter on which to iterate");
	        st = (Stage)alert.getDialogPane().getScene().getWindow();
	        st.setAlwaysOnTop(true);
			alert.showAndWait();
			return;
		}
		if (variables.size() == 0) {
			Alert				alert;
			Stage				st;
			
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("Empty Graph");
			alert.setContentText("Please select one or more variables to graph");
	        st = (Stage)alert.getDialogPane().getScene().getWindow();
	        st.setAlwaysOnTop(true);
			alert.showAndWait();
			return;
		}
		// The sweep needs a rising range, because prepare adds a step of (final - initial) / (runs
		// - 1) after each run.
		if (finVal <= initVal) {
			Alert				alert;
			Stage				st;
			
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("Bounds Error");
			alert.setContentText("Parameter final value must exceed parameter initial value");
	        st = (Stage)alert.getDialogPane().getScene().getWindow();
	        st.setAlwaysOnTop(true);
			alert.showAndWait();
			return;
		}
		
		String									xAxis = sweep.getXAxis();
		if (xAxis == null || xAxis.isEmpty()) {
			Alert alert;
			Stage				st;
			
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("Graph Error");
			alert.setContentText("X-axis expression is empty; setting it to the parameter");
	        st = (Stage)alert.getDialogPane().getScene().getWindow();
	        st.setAlwaysOnTop(true);
			alert.showAndWait();
			xAxis = param;
			sweep.setXAxis(param);
		}
		
		// The axis bounds are the x expression evaluated at both ends, e.g. parameter k from 1 to
		// 3 with x axis "k*2" gives 2 to 6. A bound whose evaluation throws keeps the raw
		// parameter value.
		Double x0 = initVal, xf = finVal;
		nrtMain.updateScope();
		Object pval = main.scope.get(param);
		try {
			main.scope.put(param, initVal);
			x0 = ((Number)Engine.eval(xAxis, main.scope)).doubleValue();
			main.scope.put(param, finVal);
			xf = ((Number)Engine.eval(xAxis, main.scope)).doubleValue();
		}
		catch (Exception e) {}
		// Puts back the earlier scope value so the probe evaluations do not change the model.
		main.scope.put(param, pval);
		this.xAxis.setLowerBound(x0);
		this.xAxis.setUpperBound(xf);
		// One tick per run, e.g. 5 runs over x from 0 to 2 gives ticks 0.5 apart.
		double tickUnit = (xf - x0) / (runs - 1);
		this.xAxis.setTickUnit(tickUnit);
		this.xAxis.setLabel(xAxis);
		
		chart.clear();
		main.setSilent(true);
		// Column 0 is the x expression and column i+1 matches seriesLists[i], the same order
		// runEndAction uses when it fills a row.
		headers = new String[variables.size() + 1];
		headers[0] = xAxis;
		seriesLists = new Series[variables.size()];
		for (int i = 0; i < variables.size(); ++i) { 
			Series series = new Series();
			seriesLists[i] = series;
			String						name;
			
			series.setName(name = String.format(Locale.US,"%s (%s)",variables.get(i).getVariable(),variables.get(i).getPlotType()));
			headers[i+1] = name;
			Color						color;
			// Colours repeat once there are more variables than palette entries.
			color = Colors[i % Colors.length];
			chart.addSeries(series,name,color);
		}
		table.initTable(Arrays.asList(headers));
		table.reset();
		fixLegends();
		
		setParam(initVal);
	}

	@Override
	public final void run() throws ScriptException {
		runSweep(null);
	}
	
	/**
	 * Builds fresh callbacks, then runs all runs in one go; if prepare fails, nothing runs.
	 */
	private void runSweep(final SweepSync synch) {
		if (prepare(synch) == false)
			return;
		
		try {
			continuous = false;
			clock.resetRunCtr();
			clock.run(this.runs, contSet, null);
		} catch (final ScriptException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void reset() {
		// Writes back the pre-sweep value before prepare captures savedValue again for the next
		// sweep.
		if (sweptParam != null && savedValue != null)
			sweptParam.setValue(savedValue.toString());
		prepare(null);
	}

	private boolean prepare(final SweepSync synch) {
		final Double				initVal, finVal;
		
		// Statistics from an earlier sweep must not leak into the first run.
		accum.clear();
		sumSquares.clear();
		nrtMain.doReset();
		super.reset();
		final NMParamSweep sweep = (NMParamSweep) model;
		String param = ((NMParamSweep) model).getParameter();
		for (NMParam p : paramManager.getParams())
			if (p.getIdent().equals(param)) {
				sweptParam = p;
				break;
			}
		if (sweptParam == null)
			return false;
		
		// A parameter bound to a slider, either flagged on the parameter or found in the scope's
		// "_cap_" map, is refused.
		if (sweptParam.isSlider() || ((HashMap) main.scope.get("_cap_")).get(param) instanceof Slider) {
			Alert				alert;
			Stage				st;
			
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Runtime Error");
			alert.setHeaderText("Parameter Error");
			alert.setContentText("The parameter is currently configured to be a slider;\n" +
								 "Uncheck the slider box, reload the model and try again.");
	        st = (Stage)alert.getDialogPane().getScene().getWindow();
	        st.setAlwaysOnTop(true);
			alert.showAndWait();
			return false;
		}
		
		continuous = false;
		toFront();
		nrtMain.updateScope();
		step = 0;
		initVal = sweep.getInitVal();
		finVal = sweep.getFinVal();
		runs = sweep.getRuns();
		final Double						stepSize;
		// E.g. initial 0, final 1 and 5 runs give a step of 0.25, so the runs use 0, 0.25, 0.5,
		// 0.75 and 1.
		stepSize = (finVal - initVal) / (runs - 1);
		savedValue = main.scope.get(param);
		sweptParam.setValue(initVal.toString());
		final SimpleIntegerProperty			qty = new SimpleIntegerProperty();
		row = table.createTableRow();
		final String									xAxis = sweep.getXAxis() == null ? param : sweep.getXAxis();
		rows.clear();
		// Runs at the end of each run: it evaluates the x expression at the current parameter
		// value, derives each variable's y from its plot type, queues the chart point on the FX
		// thread, fills a table row, then moves the parameter one step on.
		final Consumer<Integer>		runEndAction = integer -> {
			Double						x;
			int							sLCtr;

			x = ((Number)main.scope.get(param)).doubleValue();
			try {
				main.scope.put(param,x);
				x = ((Number) Engine.eval(xAxis,main.scope)).doubleValue();
			}
			catch (Exception e) {}
			row.add(x);
			sLCtr = 0;
			for (SweepVar sV : sweep.getVariables()) {
				final String									var = sV.getVariable();
				final Double y;
				
				switch (sV.getPlotType()) {
				case INITIAL:
				case MINIMUM:
				case MAXIMUM:
					y = accum.get(var);
					break;
				case MEAN:
					// MEAN and STDDEV divide by qty, the number of time steps sampled in this run;
					// with zero samples the division gives NaN or infinity.
					y = accum.get(var) / qty.get();
					break;
				case STDDEV:
					final double x2 = accum.get(var) / qty.get();
					// Population standard deviation, sqrt(E[y²] - E[y]²); e.g. samples 1 and 3
					// give mean 2 and mean square 5, so sqrt(5 - 4) = 1.
					y = Math.sqrt(sumSquares.get(var) / qty.get() - x2 * x2);
					break;
				default:
					// Plot types without a statistic use the variable's value at the end of the
					// run.
					y = ((Number)main.scope.get(var)).doubleValue();
					break;
				}
				// The counter and x change later, so final copies are captured for the queued FX
				// lambda.
				final int c = sLCtr++;
				final Double xi = x;
				Clock.scheduleFX(() -> seriesLists[c].getData().add(new javafx.scene.chart.XYChart.Data(xi,y)));
				row.add(y);
			}
			rows.add(row.build());
			row = table.createTableRow();
			// The next value builds on the current scope value, so each run adds one more step to
			// the previous one.
			Double val = ((Number)main.scope.get(param)).doubleValue() + stepSize;
			setParam(val);
			sweptParam.setValue(val.toString());
			Thread.yield();
		}; 
		
		// After the last run it records that run like any other, then moves the buffered rows into
		// the table in one call. When not stepping, it restores the saved value and releases the
		// synch by notifying it and clearing it; while stepping, it only notifies.
		Consumer<Integer> finalAction = closing -> {
			runEndAction.accept(closing);
			table.addToData(rows);
			rows.clear();
			if (continuous == false) {
				sweptParam.setValue(savedValue.toString());
				if (synch != null) {
					synch.synch.notifyX();
					synch.synch = null;
				}
			}
			else if (synch != null && synch.synch != null)
				synch.synch.notifyX();
		};
		
		// Called for each time sample. A sample at clock.lo is the first of a run: it resets qty
		// to 1 and reseeds each accumulator, so statistics never span two runs.
		final BiConsumer<Double,Integer> executionAction = (time,runCtr) -> {
			qty.set(time == clock.lo ? 1 : qty.get() + 1);
			for (SweepVar sV : sweep.getVariables()) {
				final String									var = sV.getVariable();
				final Double									yi = ((Number)main.scope.get(var)).doubleValue();
				
				switch (sV.getPlotType()) {
				case INITIAL:
					// INITIAL keeps only the sample taken at the clock's lower bound. Later samples
					// leave only this case, so the other variables still accumulate.
					if (time > clock.lo)
						break;
					accum.put(var,yi);
					break;
				case MINIMUM:
					accum.put(var,time == clock.lo ? yi : Math.min(yi,accum.get(var)));
					break;
				case MAXIMUM:
					accum.put(var,time == clock.lo ? yi : Math.max(yi,accum.get(var)));
					break;
				case MEAN:
					if (time == clock.lo) {
						accum.put(var,yi);
					}
					else {
						accum.put(var,accum.get(var) + yi);
					}
					break;
				case STDDEV:
					if (time == clock.lo) {
						accum.put(var, yi);
						sumSquares.put(var, yi * yi);
					}
					else {
						accum.put(var, accum.get(var) + yi);
						sumSquares.put(var, sumSquares.get(var) + yi * yi);
					}
					break;
				default:
					// PLOTTYPE END CASE
					break;
				}
			}
		};
		contSet = new ClockContSet(runEndAction,finalAction,executionAction,null);
		return true;
	}
	
	private void runAll() throws ScriptException {
		continuous = false;
		clock.resetRunCtr();
		clock.run(this.runs, this.contSet, null);
	}

	@Override
	protected final void handleStep() {
		continuous = true;
		if (++step > runs)
			return;
		if (step == runs) { 
			continuous = false; // kill the panel sync
		}
		
		
		try {
			clock.reset(contSet);
			clock.run(1, step - 1);
		} catch (final ScriptException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final void myHandleConfigure() {
		new ParamSweepController((NMParamSweep) model,this,mainApp); // create a controller to configure the sweep
	}

	@Override
	protected final void myHandleSelectVariables() {
		// disabled 
	}

	@Override
	public final NMAnalytic getModel() {
		return this.model;
	}

	/**
	 * Handle given to the runtime. It creates a ToolSynch lazily and schedules prepare(this), so
	 * the final action has this object to notify.
	 */
	public final class SweepSync {
		private ParamSweepTool				owner;
		
		ToolSynch synch;
		
		public SweepSync() {
			owner = ParamSweepTool.this;
		}
		
		private void reinit() {
			Clock.scheduleFX(() -> { owner.initData(); });
		}
		
		/**
		 * With no synch yet, it creates one and schedules prepare. It then hands synch.go a full
		 * sweep to queue on the FX thread; runSweep prepares again with no synch.
		 */
		private void start() {
			if (synch == null) {
				if (synch == null) {
					synch = new ToolSynch();
					Synch synch_ = new Synch(() -> { owner.prepare(this); } );
					synch_.schedule();
				}
			}
			synch.go(() -> { Clock.scheduleFX(() -> { owner.runSweep(null); }); });
		}
		
		private void ensureSynch() {
			if (synch == null) {
				synch = new ToolSynch();
				Synch synch_ = new Synch(() -> { owner.prepare(this); } );
				synch_.schedule();
			}
		}
		
		/**
		 * A run count of 0 means prepare has not run yet, so it makes a new synch and queues
		 * prepare before stepping through handleStep.
		 */
		private void advance() {
			if (owner.runs == 0 || synch == null) {
				synch = new ToolSynch();
				Clock.scheduleFX(() -> { owner.prepare(this); } );
			}
			synch.go(() -> { owner.handleStep(); });
		}
	}

	@Override
	public final void register() {
		// Registers a new handle in the same way as the constructor.
		runtime.register(model.nameProperty(), new SweepSync());
	}

	@Override
	protected final void myHandleClose() {
		close();
	}

	@Override
	protected final void saveGraph(final File file) {
		// Table data holds the rows the final action added, in the header order built by
		// resetModel.
		saveGraph(file,Arrays.asList(headers),table.getData());
	}

	@Override
	protected final void myHandleCont() {
		// Not reachable here
	}

	@Override
	protected final void myHandleStop() {
		// Writes back the pre-sweep value before cancelling, so a stopped sweep does not leave the
		// parameter at a swept value.
		sweptParam.setValue(savedValue.toString());
		clock.cancel();
	}

	@Override
	public final void done() {}

	@Override
	public final void resetControl() {
		resetModel();
	}

	@Override
	public final void setResettable() {}

	@Override
	public final ErrorReporter getErrorReporter() {
		return mainApp.getRuntime().getErrorReporter();
	}

	@Override
	public final Scene getMyScene() {
		return getScene();
	}
}









/* EOF */
