/*
 * Runs a simulation several times while sweeping one model parameter over a list of values, then
 * plots, tabulates or exports the results as CSV. initData copies the batch settings,
 * refreshSeriesKeys turns them into series names, and rebuildChart creates one empty chart series
 * and one table column per name. run checks the settings, builds begin, end and monitor callbacks
 * for the chosen mode and hands them to the clock. monitor records each variable at every sample,
 * begin(k) closes run k-1 and installs value k, and end closes the last run, restores the
 * parameter and publishes results on the FX thread.
 */
package nova.runtime.batchanalytics;

import MIRITO.Engine;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.util.ClockContSet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.script.ScriptException;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMBatch;
import nova.runtime.NRTMain;
import nova.runtime.reflect.RuntimeTools;
import nova.runtime.view.AnalyticTool;
import nova.runtime.view.AnalyticsLauncherController;
import nova.runtime.view.BatchRunController;
import nova.runtime.view.NRTAnalytics;
import nova.util.MyTable;
import nova.util.NDErrorReporter;

public final class BatchAnalyticsView extends NRTAnalytics implements AnalyticTool {


	/* Interframe parameters */
	private NMBatch.Mode mode;
	private NMAnalytic.SeriesType seriesType;

	private BatchRunController batchController;

	// Keyed by series name
	private HashMap<String, XYChart.Series<Number, Number>> seriesByKey;
	private HashMap<String, ArrayList<XYChart.Data<Number, Number>>> pointsByKey;
	private ArrayList<MyTable.MyTableRow> tableRows;

	/**
	 * Ordered series names; this order fixes chart colours, table columns and the column order
	 * read back by fillTableRows.
	 */
	private List<String> seriesKeys;

	private int runCount;
	private double dt, totalTime;
	private double initialValue, finalValue, step;
	private String paramName;
	private List<Number> paramValues; // Truth value of parameter, may be int or double
	/**
	 * Stride through sample indices when filling the table; it must be at least 1 for
	 * fillTableRows to advance.
	 */
	private int plotInterval;
	private NMBatch batchModel;
	private NRTMain mainRuntime;
	RuntimeTools tools;
	private List<String> variables;
	/**
	 * Built by the CSV and CSVX end callbacks and written by saveCsvToFile; it stays empty until
	 * such a run finishes.
	 */
	private String csvText;
	/**
	 * "Time" followed by each series key; saveGraph reuses it as the exported column names.
	 */
	private String[] headers;

	/**
	 * Handed to the runtime tools together with the batch's name property, both here in the
	 * constructor and in register.
	 */
	public final class RegistrationToken {
		private BatchAnalyticsView owner;

	}

	/* Constructor */
	public BatchAnalyticsView(MainApp ma, NMBatch bat, AnalyticsLauncherController at) {
		super(ma, bat, at);
		seriesByKey = new HashMap<>();
		pointsByKey = new HashMap<>();
		seriesKeys = new ArrayList<>();
		this.csvText = "";

		mainRuntime = ma.getRuntime();
		tools = ma.getRuntimeTools();
		tools.register(bat.nameProperty(), new RegistrationToken());
		configureItem.setText("Batch Run...");

		// Must exist before initData below, which reads the parameter values list from it.
		batchController = new BatchRunController(bat, this, ma);

		tableRows = new ArrayList<>();

		// Stops the clock and unregisters the name when the window is closed.
		this.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, new BatchCloseHandler(this, bat));

		// Runs last because it needs mainRuntime, batchController and the series maps set above.
		initData();
	}

	/*****************************************

		Abstract method implementations

	******************************************/

	@Override
	public final void initData() {
		batchModel = (NMBatch) model; // prepare - model
		mode = batchModel.getMode();
		batchModel.getSeriesType();
		runCount = batchModel.getRuns();
		paramName = batchModel.getParameter();

		initialValue = batchModel.getInitVal();

		finalValue = batchModel.getFinVal();
		plotInterval = batchModel.getPlotInterval();

		ClockParams cp = mainRuntime.getClockParams();
		cp.getLo();
		cp.getHi();
		cp.getDt();
		// All runs share the clock's time range, so every series is drawn on the same x span.
		xAxis.setLowerBound(cp.getLo());
		xAxis.setUpperBound(cp.getHi());

		// One value per run; begin and end index this list by run number.
		paramValues = batchController.getValuesList();

		refreshSeriesKeys();
	}


	public final void refreshSeriesKeys() {

		variables = batchModel.getVariables();
		seriesKeys.clear();
		// CSV and CSVX have no case here, so seriesKeys stays empty and the chart gets no series
		// in those modes.
		switch (mode) {
			case NORMAL:
				for (String v : variables) {
					for (Number n : paramValues) {
						// For variable x, parameter a and value 0.5 this gives "x(a=0.500000)";
						// the begin and end callbacks rebuild the same string to find the series,
						// so both formats must stay identical.
						seriesKeys.add(String.format(Locale.US, "%s(%s=%f)", v, paramName, n.doubleValue()));
					}
				}
				break;
			case MEAN:
				for (String v : variables) {
					seriesKeys.add(String.format(Locale.US, "%s(Mean)", v));
				}
				break;
			case STD:
				for (String v : variables) {
					// The Mean-Std, Mean, Mean+Std order sets the colour and table column order of
					// each variable's three bands.
					seriesKeys.add(String.format(Locale.US, "%s(Mean-Std)", v));
					seriesKeys.add(String.format(Locale.US, "%s(Mean)", v));
					seriesKeys.add(String.format(Locale.US, "%s(Mean+Std)", v));
				}
				break;
		}
		rebuildChart();
	}

	private void rebuildChart() {
		int i = 0;

		chart.clear();
		seriesByKey.clear();
		pointsByKey.clear();
		tableRows.clear();


		for (String key : seriesKeys) {
			XYChart.Series<Number, Number> series = new XYChart.Series<>();
			seriesByKey.put(key, series);
			pointsByKey.put(key, new ArrayList<>());
			// Colours cycle by key index, so with eight colours the ninth key reuses the first.
			chart.addSeries(series, key, Colors[(i++) % Colors.length]);
		}

		// One slot more than the keys, for the leading time column.
		headers = new String[seriesKeys.size() + 1];
		headers[0] = "Time";
		int ct = 1;
		for (String k : seriesKeys) {
			headers[ct++] = k;
		}
		table.initTable(Arrays.asList(headers));
	}


	@Override
	protected final void resetModel() throws ScriptException {
		// Drops the previous run's points by recreating empty series and table headers.
		rebuildChart();
		table.reset();
		main.setSilent(true);
		return;
	}


	@Override
	public final void run() throws ScriptException {

		Alert alert;

		/* Check for errors — yes, it's not pretty */
		boolean configValid = true;
		// Checks run in this order and stop at the first failure, each showing an always-on-top
		// modal alert; a failed check returns before the scope or clock is touched.
		if (paramName == null) {
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("No Parameter");
			alert.setContentText("Please select a parameter on which to iterate.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
			configValid = false;
		} else if (runCount < 2) {
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("Runs Error");
			alert.setContentText("Number of runs must be at least 2.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
			configValid = false;
		} else if (finalValue <= initialValue) {
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("Bounds Error");
			alert.setContentText("Parameter final value must exceed parameter initial value.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
			configValid = false;
		} else if (variables.size() == 0) {
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("Empty Graph");
			alert.setContentText("Please select one or more variables to graph.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
			configValid = false;
		}

		if (!configValid) {
			return;
		}


		toFront();
		nrtMain.prepareRun();


		// Only the structures for the current mode are allocated, and the others stay null; each
		// mode's callbacks touch only their own structures.
		HashMap<String, List<XYChart.Data<Number, Number>>> dataMap = mode == NMBatch.Mode.NORMAL ? new HashMap<>() : null;
		HashMap<String, HashMap<Double, Double>> dataMean = mode != NMBatch.Mode.NORMAL ? new HashMap<>() : null;
		HashMap<String, HashMap<Double, Double>> dataMeanSquare = mode == NMBatch.Mode.STD ? new HashMap<>() : null;
		HashMap<String, ArrayList<ArrayList<Double>>> dataCsv = new HashMap<>();

		/* Mode.CSV data structures */
		HashMap<String, ArrayList<Double>> dataCsvCurrentRun = mode == NMBatch.Mode.CSV || mode == NMBatch.Mode.CSVX ? new HashMap<>() : null;
		ArrayList<Double> timeCsv = mode == NMBatch.Mode.CSV || mode == NMBatch.Mode.CSVX ? new ArrayList<>() : null;

        /* Allocate dataMap */
		if (dataMap != null) {
			for (String s : variables) {
				dataMap.put(s, new ArrayList<>());
			}
		}

        /* Allocate dataMean */
		if (dataMean != null) {
			for (String s : variables) {
				dataMean.put(s, new HashMap<>());
			}
		}

		if (dataMeanSquare != null) {
			for (String s : variables) {
				dataMeanSquare.put(s, new HashMap<>());
			}
		}

		if (dataCsvCurrentRun != null) {
			for (String s : variables) {
				dataCsvCurrentRun.put(s, new ArrayList<>());
				dataCsv.put(s, new ArrayList<>());
			}
		}

		// Restored into the scope by every mode's end callback, so the model keeps its own value
		// after the batch.
		Double paramSaved = ((Number) (main.scope.get(paramName))).doubleValue(); //save the actual param value so that we can restore it later
		// The first value is installed before the clock starts, because begin(k) installs value k
		// only after run k-1 ends.
		Double paramSetVal = paramValues.get(0).doubleValue(); // Initialize the loop

		main.scope.put(paramName, paramSetVal);
		setParam(paramSetVal);

		row = table.createTableRow();

		Consumer<Integer> begin, end;
		BiConsumer<Double, Integer> monitor;
		begin = end = null;
		monitor = null;


		switch (mode) {
			case NORMAL:
				// begin(k) treats k-1 as the finished run: it moves that run's points into the
				// series named by its value, then sets value k in both setParam and the scope.
				begin = k -> {
					Number runTruthVal = paramValues.get(k - 1); // Get the true value of the parameter we're iterating through, needed for naming
					for (String s : variables) {
						List<XYChart.Data<Number, Number>> pts = dataMap.get(s);
						String key = String.format(Locale.US, "%s(%s=%f)", s, paramName, runTruthVal.doubleValue());
						XYChart.Series<Number, Number> series = seriesByKey.get(key);
						// The clock calls this on the run's thread: the chart takes a copy on the FX thread.
						List<XYChart.Data<Number, Number>> run = new ArrayList<>(pts);
						Platform.runLater(() -> series.getData().addAll(run));
						// Cleared only after the copy, since the runLater task reads the copy
						// later and this list collects the next run.
						pts.clear();
					}

					//setup next param value

					Double newTruthVal = paramValues.get(k).doubleValue();
					setParam(newTruthVal);
					main.scope.put(paramName, newTruthVal);
				};
				// Publishes the last run like begin does, then restores the saved value; runLater
				// tasks run in submission order, so fillTableRows sees every series already
				// filled.
				end = k -> {
					Number runTruthVal = paramValues.get(k - 1);
					for (String s : variables) {
						List<XYChart.Data<Number, Number>> pts = dataMap.get(s);
						String key = String.format(Locale.US, "%s(%s=%f)", s, paramName, runTruthVal.doubleValue());
						XYChart.Series<Number, Number> series = seriesByKey.get(key);
						// The clock calls this on the run's thread: the chart takes a copy on the FX thread.
						List<XYChart.Data<Number, Number>> run = new ArrayList<>(pts);
						Platform.runLater(() -> series.getData().addAll(run));
						pts.clear();
					}

					main.scope.put(paramName, paramSaved);
					Platform.runLater(this::fillTableRows);
				};
				// Evaluates each variable name as an expression in the current scope at sample
				// time t; any failure is rethrown as a plain "Variable Error" without its cause.
				monitor = (t, i) -> {
					for (String s : variables) {

						try {
							List<XYChart.Data<Number, Number>> pts = dataMap.get(s);
							//Evaluate value of s
							Double val = ((Number) Engine.eval(s, main.scope)).doubleValue();
							pts.add(new XYChart.Data<Number, Number>(t, val));
						} catch (Exception e1) {
							throw new RuntimeException("Variable Error");
						}
					}
				};
				break;
			case MEAN:

				// No points are published between runs here; monitor only adds to per-time sums.
				begin = k -> {
					Double newTruthVal = paramValues.get(k).doubleValue();
					setParam(newTruthVal);
					main.scope.put(paramName, newTruthVal);
				};
				// Divides each time's sum by the number of parameter values; for example runs
				// giving 2, 4, 6 and 8 at t=1.0 sum to 20 and plot 5.0.
				end = k -> {
					for (String s : variables) {
						HashMap<Double, Double> pts = dataMean.get(s); // Map of t -> y
						int runCt = paramValues.size();
						String key = String.format("%s(Mean)", s);
						XYChart.Series<Number, Number> series = seriesByKey.get(key);

						ArrayList<XYChart.Data<Number, Number>> chartData;
						ArrayList<Double> timeData;
						chartData = new ArrayList<>();
						timeData = new ArrayList<>();
						// HashMap keys have no order, so the times are sorted ascending before
						// plotting.
						timeData.addAll(pts.keySet());
						timeData.sort((a, b) -> {
							if (a < b) {
								return -1;
							} else if (a > b) {
								return 1;
							} else {
								return 0;
							}
						});

						for (Double t : timeData) {
							chartData.add(new XYChart.Data<Number, Number>(t, pts.get(t) / runCt));
						}

						Platform.runLater(() -> series.getData().addAll(chartData));
					}

					main.scope.put(paramName, paramSaved);
					Platform.runLater(this::fillTableRows);
				};
				monitor = (t, i) -> {

					for (String s : variables) {
						try {
							HashMap<Double, Double> pts = dataMean.get(s); // Map of t -> y
							if (pts != null) {
								Double sum = pts.get(t);
								if (sum == null) {
									sum = 0.0;
								}
								// Sums are keyed by the exact double time, so runs only combine
								// where they sample identical times.
								pts.put(t, sum + ((Number) Engine.eval(s, main.scope)).doubleValue());
							} else {
								break;
							}
						} catch (Exception e1) {
							throw new RuntimeException("Variable Error");
						}

					}

				};
				break;
			case STD:

				begin = k -> {
					Double newTruthVal = paramValues.get(k).doubleValue();
					setParam(newTruthVal);
					main.scope.put(paramName, newTruthVal);
				};

				// Uses variance = mean of squares - square of mean; values 1 and 3 give mean 2,
				// mean of squares 5, variance 1 and std 1, so the bands are at 1, 2 and 3.
				end = k -> {
					for (String s : variables) {

						HashMap<Double, Double> ptsMean = dataMean.get(s); // Map of t -> y
						HashMap<Double, Double> ptsMeanSquare = dataMeanSquare.get(s);
						int runCt = paramValues.size();

						ArrayList<XYChart.Data<Number, Number>> dataMeanLocal = new ArrayList<>();
						ArrayList<XYChart.Data<Number, Number>> dataMeanPlusStdLocal = new ArrayList<>();
						ArrayList<XYChart.Data<Number, Number>> dataMeanMinusStdLocal = new ArrayList<>();
						ArrayList<Double> timeDataLocal = new ArrayList<>();
						timeDataLocal.addAll(ptsMean.keySet());
						timeDataLocal.sort((a, b) -> {
							if (a < b) {
								return -1;
							} else if (a > b) {
								return 1;
							} else {
								return 0;
							}
						});

						// Precompute data and add it into the lists
						String keyMean = String.format("%s(Mean)", s);
						String keyMeanPlusStd = String.format("%s(Mean+Std)", s);
						String keyMeanMinusStd = String.format("%s(Mean-Std)", s);
						XYChart.Series<Number, Number> seriesMean = seriesByKey.get(keyMean);
						XYChart.Series<Number, Number> seriesMeanPlusStd = seriesByKey.get(keyMeanPlusStd);
						XYChart.Series<Number, Number> seriesMeanMinusStd = seriesByKey.get(keyMeanMinusStd);
						for (Double t : timeDataLocal) {
							Double Mean_x = ptsMean.get(t) / runCt;
							Double MeanSq_x = ptsMeanSquare.get(t) / runCt;
							Double Var_x = MeanSq_x - (Mean_x * Mean_x);
							Double Std_x = Math.sqrt(Math.max(Var_x, 0.0)); //prevent sqrt(-0.0001) when talking about deterministic functions.

							dataMeanLocal.add(new XYChart.Data<Number, Number>(t, Mean_x));
							dataMeanPlusStdLocal.add(new XYChart.Data<Number, Number>(t, Mean_x + Std_x));
							dataMeanMinusStdLocal.add(new XYChart.Data<Number, Number>(t, Mean_x - Std_x));
						}

						// Add entire set
						Platform.runLater(() -> {
							seriesMean.getData().addAll(dataMeanLocal);
							seriesMeanPlusStd.getData().addAll(dataMeanPlusStdLocal);
							seriesMeanMinusStd.getData().addAll(dataMeanMinusStdLocal);
						});
					}

					main.scope.put(paramName, paramSaved);
					Platform.runLater(this::fillTableRows);
				};

				// Each value is evaluated once and added both to the sum and, squared, to the sum
				// of squares.
				monitor = (t, i) -> {

					for (String s : variables) {
						try {
							//Evaluate value of s;
							Double val = ((Number) Engine.eval(s, main.scope)).doubleValue();
							HashMap<Double, Double> ptsMean = dataMean.get(s); // Map of t -> y
							if (ptsMean != null) {
								Double sum = ptsMean.get(t);

								if (sum == null) {
									sum = 0.0;
								}
								ptsMean.put(t, sum + val);
							} else {
								break;
							}

							HashMap<Double, Double> ptsMeanSquare = dataMeanSquare.get(s);
							Double sqSum = ptsMeanSquare.get(t);

							if (sqSum == null) {
								sqSum = 0.0;
							}
							ptsMeanSquare.put(t, sqSum + (val * val));
						} catch (Exception e1) {
							throw new RuntimeException("Variable Error");
						}

					}

				};
				break;

			case CSV:
			case CSVX:

				// Moves the finished run's values into dataCsv as a new list, so
				// dataCsv.get(s).get(v) holds run v; the time list is cleared, so only the last
				// run's times are kept as the shared time column.
				begin = k -> {
					for (String s : variables) {
						ArrayList<Double> data = dataCsvCurrentRun.get(s);

						//Make a copy of the current run's data and clear it
						ArrayList<Double> dataCopy = new ArrayList<>();
						dataCopy.addAll(data);
						data.clear();

						dataCsv.get(s).add(dataCopy);
					}

					timeCsv.clear();

					Double newTruthVal = paramValues.get(k).doubleValue();
					setParam(newTruthVal);
					main.scope.put(paramName, newTruthVal);

				};

				// Stores the last run, then picks a column-per-run (CSV) or row-per-run (CSVX)
				// layout.
				end = k -> {
					for (String s : variables) {
						ArrayList<Double> data = dataCsvCurrentRun.get(s);

						//Make a copy of the current run's data and clear it
						ArrayList<Double> dataCopy = new ArrayList<>();
						dataCopy.addAll(data);
						data.clear();

						dataCsv.get(s).add(dataCopy);
					}

					if (mode == NMBatch.Mode.CSV) {
						csvText = buildTimeCsv(timeCsv, paramValues, dataCsv);
					} else {
						csvText = buildRunCsv(timeCsv, paramValues, dataCsv);
					}
					main.scope.put(paramName, paramSaved);

					// Opens the save path on the FX thread; myHandleSave writes csvText in CSV
					// modes.
					Platform.runLater(() -> {
						myHandleSave();
					});
				};

				monitor = (t, i) -> {
					// The time is appended once per sample, before the variables, so row i of
					// every run lines up with times[i].
					timeCsv.add(t);

					for (String s : variables) {
						//Evaluate
						try {
							Double val = ((Number) Engine.eval(s, main.scope)).doubleValue();
							ArrayList<Double> currentData = dataCsvCurrentRun.get(s);
							currentData.add(val);
						} catch (Exception e) {
							throw new RuntimeException("Variable Error");
						}
					}
				};
				break;
		}

		ClockContSet aps = new ClockContSet(begin, end, monitor, null);

		clock.resetRunCtr();

		// Runs the batch runCount times with these callbacks and passes a callback that calls
		// reset.
		clock.run(runCount, aps, () -> {
			reset();
		});

	}

	private boolean validateConfig() {
		Alert alert;

		if (paramName == null) {
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("No Parameter");
			alert.setContentText("Please select a parameter on which to iterate.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
			return false;
		} else if (runCount < 2) {
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("Runs Error");
			alert.setContentText("Number of runs must be at least 2.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
			return false;
		} else if (finalValue <= initialValue) {
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("Bounds Error");
			alert.setContentText("Parameter final value must exceed parameter initial value.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
			return false;
		} else if (variables.size() == 0) {
			alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Configuration Error");
			alert.setHeaderText("Empty Graph");
			alert.setContentText("Please select one or more variables to graph.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
			return false;
		}

		return true;
	}

	@Override
	public final void cancelRun() {
		super.cancelRun();
	}

	/**
	 * Formats time-mode CSV file
	 *
	 * @param times     Array of x values
	 * @param params    Array of parameter values
	 * @param dataSets  Map of variables to data sets.
	 *                  Per each key, the set will be arranged: Series 1, Series 2, ...
	 *                  Per each series, the data set will be in time order
	 * @return A string containing the CSV representation of this data set
	 */
	private String buildTimeCsv(ArrayList<Double> times, List<Number> params, HashMap<String, ArrayList<ArrayList<Double>>> dataSets) {

		// With variables x and y and values 1 and 2 the header is
		// Time,x(a=1.000000),x(a=2.000000),y(a=1.000000),y(a=2.000000), matching the per-variable
		// run order in dataSets.
		StringBuffer csv = new StringBuffer("Time,");


		for (String n : variables) {
			for (Number d : params) {
				csv.append(String.format(Locale.US, "%s(%s=%f),", n, paramName, d.doubleValue()));
			}
		}

		// Remove last ,
		csv.replace(csv.length() - 1, csv.length(), "\n");

		for (int i = 0; i < times.size(); ++i) {
			StringBuffer line = new StringBuffer(String.format(Locale.US, "%f,", times.get(i)));

			for (String n : variables) {
				for (int v = 0; v < params.size(); ++v) {

					ArrayList<Double> data = dataSets.get(n).get(v);
					// A run with fewer values than times has no cell for that row; its stack trace
					// is printed and the row goes on.
					try {
						line.append(String.format(Locale.US, "%f,", data.get(i)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			line.replace(line.length() - 1, line.length(), "\n");
			csv.append(line);
		}

		return csv.toString();
	}

	/**
	 * Formats run-mode CSV file: one line per variable and parameter value, one column per time
	 */
	private String buildRunCsv(ArrayList<Double> times, List<Number> params, HashMap<String, ArrayList<ArrayList<Double>>> dataSets) {
		// The doubled backslash writes a single backslash, so the corner cell reads Run\Time.
		StringBuffer csv = new StringBuffer("Run\\Time,");

		for (int i = 0; i < times.size(); ++i) {
			csv.append(String.format(Locale.US, "%f,", times.get(i)));
		}

		// Remove last ,
		csv.replace(csv.length() - 1, csv.length(), "\n");

		for (String n : variables) {
			//Get all data for this variable
			Iterator<ArrayList<Double>> iter = dataSets.get(n).iterator();

			for (Number d : params) {
				StringBuffer line = new StringBuffer(String.format(Locale.US, "%s(%s=%f),", n, paramName, d.doubleValue()));
				ArrayList<Double> data = iter.next();
				for (double y : data) {
					line.append(String.format(Locale.US, "%f,", y));
				}

				// Remove last ,
				line.replace(line.length() - 1, line.length(), "\n");

				csv.append(line);
			}

		}

		return csv.toString();
	}

	/**
	 * Turns the chart series into table rows on the FX thread: the row count comes from the first
	 * series, and row n takes its time from the first series and one y value from each series in
	 * key order.
	 */
	private void fillTableRows() {

		XYChart.Series<Number, Number> series;
		//get the number of times in the series.
		int y = seriesByKey.get(seriesKeys.get(0)).getData().size();

		// With 101 points and an interval of 10 this yields rows for indices 0, 10, ..., 100, that
		// is 11 rows.
		for (int n = 0; n < y; n += plotInterval) {
			row = table.createTableRow();

			boolean addedT = false;
			for (String key : seriesKeys) {
				series = seriesByKey.get(key);
				// Indexing by n assumes every series holds at least as many points as the first.
				XYChart.Data<Number, Number> data = series.getData().get(n); // This data point should have the same x as every other data point for this index

				if (!addedT) {
					addedT = true;
					row.add(data.getXValue().doubleValue());
				}

				row.add(data.getYValue().doubleValue());
			}
			table.addToData(row.build());
		}
	}

	@Override
	public final nova.model.analytics.NMAnalytic getModel() {
		return model;
	}

	/*****************************************

			Handlers for view controls

	******************************************/
	@Override
	protected final void myHandleConfigure() {
		batchController.showConfig();
		// Re-reads the batch settings so a changed mode, range or value list rebuilds the series
		// keys.
		initData(); // Update the local variables if the user changed something
	}

	@Override
	protected final void myHandleSelectVariables() {
		batchController.showVar();
		// Rebuilds series and columns for the newly selected variables.
		refreshSeriesKeys();
	}

	@Override
	protected final void myHandleSave() {
		// CSV modes write csvText to the file chosen through the superclass; other modes use the
		// superclass save.
		if (mode == NMBatch.Mode.CSV || mode == NMBatch.Mode.CSVX) {

			saveCsvToFile(super.save());
		} else {
			super.myHandleSave();
		}
	}

	@Override
	protected final void myHandleSaveAs() {
		if (mode == NMBatch.Mode.CSV || mode == NMBatch.Mode.CSVX) {

			saveCsvToFile(saveAs());
		} else {
			super.myHandleSaveAs();
		}
	}

	private void saveCsvToFile(File f) {
		// A null file writes nothing.
		if (f == null) {
			return;
		}

		PrintWriter pw;

		try {
			pw = new PrintWriter(new FileWriter(f));
			pw.print(csvText);
			pw.flush();
			pw.close();
		} catch (IOException e) {
			// A failed open or write is reported rather than thrown, so the caller goes on.
			NDErrorReporter.report(e, "Error opening save file");
		}

	}

	@Override
	protected final void myHandleClose() {
		close();
	}

	/*****************************************

		 	Controller implementation

	 *****************************************/

	@Override
	public final void setResettable() {

	}

	@Override
	public final void register() {
		// Registers the batch name again, each time with a new token.
		tools.register(model.nameProperty(), new RegistrationToken());
	}

	@Override
	public final void resetControl() {
		///do nothing
	}

	@Override
	public final Controller.ErrorReporter getErrorReporter() {
		return mainApp.getRuntime().getErrorReporter();
	}

	@Override
	protected final void myHandleStop() {
		// Cancels this view's own clock, which stops the batch between samples.
		clock.cancel(); //cancel analytic view clock
	}

	@Override
	protected final void myHandleCont() {
	}

	@Override
	public final Scene getMyScene() {
		return this.getScene();
	}

	@Override
	protected final void saveGraph(File f) {
		// Exports the current table under the same headers built by rebuildChart.
		saveGraph(f, Arrays.asList(this.headers), this.table.getData());
	}

	@Override
	public final void done() {
	}
}
