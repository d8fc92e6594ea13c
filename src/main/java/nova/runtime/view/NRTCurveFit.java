/*
 * Fits chosen project parameters so that a chosen state or term of the running model matches a
 * two-column dataset, shown in a non-modal JavaFX window and driven by a NelderMead search.
 * initData binds the NMCurveFit model to the controls and splits the project's parameters into an
 * available list and the fitted table; add and remove move entries between them. A run reloads
 * start values, reads the dataset into dataVals, picks the rms or lme objective and builds a
 * function that writes trial values into the runtime scope, reruns the model and scores it. The
 * search reports back through the notify methods, and the nelder property, non-null only while a
 * run is live, locks and unlocks the controls. Accept copies fitted values back to the project,
 * and CurveFitReflect exposes run, reset and accept to scripts.
 */
package nova.runtime.view;

import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.util.ValueProvider;
import MIRITO.display.JNSFXPanelFX;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.script.CompiledScript;
import javax.script.ScriptException;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMCurveFit;
import nova.model.analytics.NMCurveFit.CurveParam;
import nova.model.components.NMComponent;
import nova.model.components.NMParamSet.NMParam;
import nova.model.components.NMState;
import nova.model.components.NMTerm;
import nova.runtime.NRTMain;
import nova.runtime.reflect.RuntimeTools;
import nova.runtime.util.NelderMead;
import nova.util.NDErrorReporter;
import nova.util.NVUtil;
import nova.util.NumberField;

@SuppressWarnings({ "Unused", "nls" })
public class NRTCurveFit extends Stage implements NelderMead.Listener, AnalyticTool {

	@FXML
	private HBox hBox0;
	@FXML
	private HBox hBox1;
	@FXML
	private HBox hBox2;
	@FXML
	private HBox hBox3;
	@FXML
	private Button acceptBut;
	@FXML
	private Button stopBut;
	@FXML
	private Button resetBut;
	@FXML
	private Button runBut;
	@FXML
	private Button addBut;
	@FXML
	private Button removeBut;
	@FXML
	private Button importBut;
	@FXML
	private TextField titleField;
	@FXML
	private TextField offsetField;
	@FXML
	private ListView<NMParam> availView;
	@FXML
	private TableView<CurveParam> selectedView;
	@FXML
	private ComboBox<String> varBox;
	@FXML
	private ComboBox<String> datasetBox;
	@FXML
	private NumberField toleranceField;
	@FXML
	private NumberField minField;
	@FXML
	private TextField guess1Field;
	@FXML
	private TextField guess2Field;
	@FXML
	private NumberField maxField;
	@FXML
	private NumberField runField;
	@FXML
	private TextField infoField;
	@FXML
	private NumberField valField;
	// Toggle order must follow the FitMethod ordinals, since initData selects a toggle by ordinal,
	// and each radio button's id must equal a FitMethod constant name for handleLSEMLE.
	@FXML
	private ToggleGroup lsemle;

	private NMCurveFit model;
	private MainApp mainApp;
	private RuntimeTools rtTools;
	private NRTMain nrt;
	// Refreshed on every title edit through tfListener so the launcher shows the current fit name.
	private AnalyticsLauncherController lcontrol;

	private BorderPane page = new BorderPane();
	private ObservableList<NMParam> availList;

	// Added in initData and removed in unbindAll; it runs alongside the binding of the model name
	// to the same text.
	private ChangeListener<String> tfListener = (observable, oldValue, newValue) -> lcontrol.refresh();
	// linked data
	private ObservableList<CurveParam> curveParams;
	// The project's current parameters; their values are strings, parsed to doubles by add and
	// reset and written back as strings by accept.
	private ObservableList<NMParam> curParams;
	private ObservableList<String> compList;
	// Holds the live search and is null when idle; the listener added in init toggles the controls
	// on each change.
	private ObjectProperty<NelderMead> nelder = new SimpleObjectProperty<>();
	// dataset values
	private HashMap<Double,Double> dataVals = new HashMap<>();
	// objective
	private BiFunction<ValueProvider, Double, Double> optFunc;
	// Poisson objective: for each data point x with count d it adds m + log(d!) - d*log(m), where
	// m is the model value at x + offset. Example: d = 3, m = 2 gives 2 + 1.792 - 2.079 = 1.713.
	// The log(d!) term does not depend on the parameters, so it shifts the total without moving
	// the minimum.
	private BiFunction<ValueProvider, Double, Double> lme = (provider, offset) -> {
		Double obj = 0d;
		for (Double key : dataVals.keySet()) {
			double data = dataVals.get(key);
			double model = ((Number) provider.valueAt(key + offset)).doubleValue();
			obj += model + logfact(data) - data * Math.log(model);
		}
		return obj;
	};
	// Root mean square error between data and model at each x + offset. Example: differences 1 and
	// 3 give sqrt((1 + 9) / 2) = 2.236. With an empty dataVals the division is 0/0.
	private BiFunction<ValueProvider, Double, Double> rms = (provider, offset) -> {
		Double obj = 0d;
		for (Double key : dataVals.keySet()) {
			double diff = dataVals.get(key) - ((Number) provider.valueAt(key + offset)).doubleValue();
			obj += diff * diff;
		}
		return Math.sqrt(obj / dataVals.size());
	};

	// Indexed by FitMethod ordinal in run, so this order (rms, then lme) must match the enum
	// order.
	@SuppressWarnings("unchecked")
	private final BiFunction<ValueProvider, Double, Double>[] optFuncs = new BiFunction[] { rms, lme };

	/**
	 * Class constructor.
	 */
	public NRTCurveFit(NMCurveFit model, MainApp mainApp) {
		this.model = model;
		this.mainApp = mainApp;
		rtTools = mainApp.getRuntimeTools();
		nrt = mainApp.getRuntime();
		// Paired with removeTool in the close handler set up by init.
		nrt.addTool(this);
		lcontrol = mainApp.getCapsuleBuilder().getCurveFitLauncherController();
		init();
	}

	// Loads the FXML with this object as controller, so every @FXML field is injected by
	// loader.load and all setup after it in the try depends on that load.
	private void init() {
		// Load the fxml file and value tables
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(getClass().getResource("CurveFit.fxml"));
		loader.setRoot(page);
		loader.setController(this);
		try {
			loader.load();
			setTitle("Curve Fitter");
			initModality(Modality.NONE);
			initOwner(mainApp.getRuntime());
			Scene scene = new Scene(page);
			// the stage is not resizable
			setResizable(false);
			setScene(scene);
			// only integer values
			runField.setInteger(true);
			// set action for available items when mouse is clicked
			EventHandler<MouseEvent> clickHandler = event -> {
				// clear the selections
				availView.getSelectionModel().clearSelection();
				selectedView.getSelectionModel().clearSelection();
			};
			// A non-null optimizer means a run is in progress. Editing controls are locked while
			// it runs, and only the stop button and the progress row stay enabled.
			// The search ends on its own thread: the controls change on the FX thread.
			nelder.addListener((obs, ov, nv) -> NVUtil.runOnFXThread(() -> {
				// Disable some things at start of run
				boolean running = nv != null;
				addBut.setDisable(running);
				removeBut.setDisable(running);
				acceptBut.setDisable(running);
				stopBut.setDisable(!running);
				resetBut.setDisable(running);
				runBut.setDisable(running);
				hBox3.setDisable(!running);
			}));

			titleField.setOnMouseClicked(clickHandler);
			toleranceField.setOnMouseClicked(clickHandler);
			offsetField.setOnMouseClicked(clickHandler);
			// handleAdd casts the skin back to RefreshableSkin to refresh the list, so this skin
			// must stay in place.
			availView.setSkin(new NVUtil.RefreshableSkin<>(availView));
			availView.setCellFactory(listView -> new AvailCell());
			// set up the table with parameters and their values from model params
			TableColumn col1 = new TableColumn("Parameter");
			// PropertyValueFactory looks up the "param" and "value" properties of CurveParam by
			// name, so renaming those properties blanks the columns.
			col1.setCellValueFactory(new PropertyValueFactory<NMCurveFit.CurveParam, String>("param"));
			TableColumn col2 = new TableColumn("Value");
			col2.setCellValueFactory(new PropertyValueFactory<NMCurveFit.CurveParam, Double>("value"));
			selectedView.getColumns().addAll(col1, col2);
			selectedView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			// curveParams is only assigned in initData, which sets these items again after loading
			// the model's list.
			selectedView.setItems(curveParams);
			// populate the parameter fields when a curve parameter is selected
			ChangeListener<CurveParam> bCPListener = (obs, aCP, sCP) -> {
				if (aCP != null) {
					aCP.minValProperty().unbind();
					aCP.maxValProperty().unbind();
					aCP.guess1Property().unbind();
					aCP.guess2Property().unbind();
				}
				minField.setText("");
				maxField.setText("");
				guess1Field.setText("");
				guess2Field.setText("");
				hBox2.setDisable(sCP == null || nelder.get() != null);
				if (sCP == null)
					return;
				// Fields are filled from the parameter before binding, and the bindings then run
				// one way, from field to parameter.
				minField.setValue(sCP.getMinVal());
				maxField.setValue(sCP.getMaxVal());
				guess1Field.setText(sCP.getGuess1());
				guess2Field.setText(sCP.getGuess2());
				sCP.minValProperty().bind(minField.valueProperty());
				sCP.maxValProperty().bind(maxField.valueProperty());
				sCP.guess1Property().bind(guess1Field.textProperty());
				sCP.guess2Property().bind(guess2Field.textProperty());
			};
			selectedView.getSelectionModel().selectedItemProperty().addListener(bCPListener);
			// set up the dataset box
			Callback<ListView<String>, ListCell<String>> ourComboCallback = new Callback<ListView<String>, ListCell<String>>() {
				@Override
				public ListCell<String> call(ListView<String> list) {
					return new ListCell<String>() {
						@Override
						protected void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);
							if (!empty) {
								int p = item.lastIndexOf("/");
								if (p >= 0) {
									item = item.substring(p + 1);
								}
								setText(item);
							} else {
								setText(null);
							}
						}
					};
				}
			};
			datasetBox.setCellFactory(ourComboCallback);
			// The same factory builds the button cell, so the selected dataset also shows its
			// short name.
			datasetBox.setButtonCell(ourComboCallback.call(null));
			datasetBox.setOnMousePressed(event -> deleteDBItem(event));
			// populate the data
			initData();
			// register with the runtime tools and define the runtime form
			rtTools.register(model.nameProperty(), new CurveFitReflect());
			// set the close action
			setOnCloseRequest(event -> {
				// unbind the view data
				unbindAll();
				nrt.removeTool(this);
			});
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void initData() {
		// get the param stuff
		curParams = mainApp.getProject().getCurrentParams().getParams();
		// initialize view values from model data
		titleField.setText(model.getName());
		titleField.textProperty().addListener(tfListener);
		model.nameProperty().bind(titleField.textProperty());
		offsetField.setText(model.getOffset());
		model.offsetProperty().bind(offsetField.textProperty());
		// add states and terms to the compList for the var box
		compList = FXCollections.observableArrayList();
		// Only states and terms are offered as the fitted variable; other component kinds are
		// skipped.
		for (Iterator<NMComponent<?>> it = mainApp.getCurrentCapsule().getComponents().iterator(); it.hasNext();) {
			NMComponent comp = it.next();
			if (comp instanceof NMState || comp instanceof NMTerm) {
				compList.add(comp.getName());
			}
		}
		Comparator<String> comp1 = (o1, o2) -> {
			return o1.compareTo(o2);
		};
		compList.sort(comp1);
		varBox.setItems(compList);
		String var = model.getVariable();
		varBox.getSelectionModel().select(var);
		model.variableProperty().bind(varBox.getSelectionModel().selectedItemProperty());
		// set up the dataset
		datasetBox.setItems(model.getDatasets());
		String selData = model.getSelectedDataset();
		datasetBox.getSelectionModel().select(selData);
		model.selectedDatasetProperty().bind(datasetBox.getSelectionModel().selectedItemProperty());
		Double tolerance = model.getTolerance();
		toleranceField.setValue(tolerance);
		model.toleranceProperty().bind(toleranceField.valueProperty());
		// This is the model's own list, so additions and removals made through model.getParams()
		// in handleAdd and handleRemove appear in the table.
		curveParams = model.getParams();
		int method = model.getMethod().ordinal();
		lsemle.selectToggle(lsemle.getToggles().get(method));
		selectedView.setItems(curveParams);
		// set the available view
		availList = FXCollections.observableArrayList();
		// A project parameter is available when it is not a slider and no CurveParam has its
		// ident. Example: project a, b, c with b being fitted leaves a and c.
		for (NMParam prm : curParams) {
			if (prm.isSlider()) {
				continue;
			}
			boolean foundit = false;
			for (CurveParam cParam : curveParams) {
				if (prm.getIdent().equals(cParam.getParam())) {
					foundit = true;
					break;
				}
			}
			if (!foundit) {
				availList.add(prm);
			}
		}
		Comparator<CurveParam> ccomp = (c1, c2) -> c1.getParam().compareTo(c2.getParam());
		curveParams.sort(ccomp);
		Comparator<NMParam> pcomp = (p1, p2) -> p1.getIdent().compareTo(p2.getIdent());
		availList.sort(pcomp);
		compList.sort(comp1);
		availView.setItems(availList);
	}

	// Undoes the bindings and listener made in initData so the model no longer follows this
	// window's controls once it closes.
	private void unbindAll() {
		// unbind view fields
		model.nameProperty().unbind();
		model.variableProperty().unbind();
		model.offsetProperty().unbind();
		model.toleranceProperty().unbind();
		model.variableProperty().unbind();
		model.selectedDatasetProperty().unbind();
		// this one isn't bound
		titleField.textProperty().removeListener(tfListener);
		// unregister
		rtTools.unregister(model.nameProperty());
	}

	/*
	 * Handle the controls in the first row of fields.
	 */
	@FXML
	private void handleAdd() {
		// Moves the selected available parameter into the fit with its current value, bounds of
		// plus or minus 1E100, and guesses at 0.5 and 1.5 times the value, or -1 and 1 when the
		// value is 0. Example: value 4 gives guesses "2.0" and "6.0".
		NMParam prm = availView.getSelectionModel().getSelectedItem();
		if (prm == null) {
			return;
		}
		String ident = prm.getIdent();
		if (ident == null) {
			return;
		}
		// remove the param from available and add to the curveParams
		CurveParam param = new CurveParam();
		param.setParam(ident);
		param.setValue(Double.parseDouble(prm.getValue()));
		param.setMinVal(-1E100);
		param.setMaxVal(1E100);
		Double guess = Double.parseDouble(prm.getValue());
		param.setGuess1(Double.toString(guess == 0d ? -1d : guess * .5));
		param.setGuess2(Double.toString(guess == 0d ? 1d : guess * 1.5));
		// model.getParams() is the same list as curveParams, so the table shows the new row.
		model.getParams().add(param);
		// remove from the availList
		for (Iterator<NMParam> it = availList.iterator(); it.hasNext();) {
			prm = it.next();
			if (param.getParam().equals(prm.getIdent())) {
				it.remove();
				break;
			}
		}
		((NVUtil.RefreshableSkin<?>) availView.getSkin()).refresh();
		availView.refresh();
		Comparator<CurveParam> ccomp = (c1, c2) -> c1.getParam().compareTo(c2.getParam());
		curveParams.sort(ccomp);
		Comparator<NMParam> pcomp = (p1, p2) -> p1.getIdent().compareTo(p2.getIdent());
		availList.sort(pcomp);
		availView.getSelectionModel().clearSelection();
		selectedView.getSelectionModel().clearSelection();
	}

	@FXML
	private void handleLSEMLE(Event event) {
		// The clicked button's id is looked up with FitMethod.valueOf, which throws
		// IllegalArgumentException for a name that is not a constant.
		RadioButton but = (RadioButton) event.getSource();
		model.setMethod(NMCurveFit.FitMethod.valueOf(but.getId()));
	}

	@FXML
	private void handleRemove() {
		// Returns the parameter with the matching ident from the project list to the available
		// list, then drops it from the fit; both lists are re-sorted by name.
		CurveParam param = selectedView.getSelectionModel().getSelectedItem();
		if (param == null) {
			return;
		}
		for (Iterator<NMParam> it = curParams.iterator(); it.hasNext();) {
			NMParam prm = it.next();
			if (param.getParam().equals(prm.getIdent())) {
				availList.add(prm);
				break;
			}
		}
		model.getParams().remove(param);
		Comparator<CurveParam> ccomp = (c1, c2) -> c1.getParam().compareTo(c2.getParam());
		curveParams.sort(ccomp);
		Comparator<NMParam> pcomp = (p1, p2) -> p1.getIdent().compareTo(p2.getIdent());
		availList.sort(pcomp);
		availView.getSelectionModel().clearSelection();
		selectedView.getSelectionModel().clearSelection();

	}

	/*
	 * Handle the controls in the third row
	 */
	@FXML
	@Override
	public void handleAccept() {
		// Writes each fitted value into the project parameter with the same ident, as a string; a
		// fitted name with no project match is skipped.
		for (CurveParam param : curveParams) {
			for (NMParam prm : curParams) {
				if (param.getParam().equals(prm.getIdent())) {
					prm.setValue(param.getValue().toString());
					break;
				}
			}
		}
	}

	@FXML
	private void handleReset() {
		// The reverse of accept: each fitted value is reloaded from the project, then the progress
		// fields are cleared.
		for (CurveParam param : curveParams) {
			for (NMParam prm : curParams) {
				if (param.getParam().equals(prm.getIdent())) {
					param.setValue(Double.parseDouble(prm.getValue()));
					break;
				}
			}
		}
		clear();
	}

	/*
	 * Handle the fourth row
	 */
	@FXML
	private void handleStop() {
		// The stop button is enabled only while nelder is set, so get() is non-null here; setting
		// null re-enables the editing controls through the listener.
		nelder.get().stop();
		nelder.set(null);
	}

	@FXML
	private void handleRun() {
		run(null);
	}

	// Called by the run button with no synch and by CurveFitReflect with one, so a script can wait
	// for the search to end.
	private void run(ToolSynch synch) {
		// Each run starts from the project's values and an empty progress row.
		handleReset();
		if (!loadData()) {
			return;
		}
		// The function from funBuilder reads optFunc on each call, so it must be chosen before the
		// search starts.
		optFunc = optFuncs[model.getMethod().ordinal()];
		Double tolerance = toleranceField.getValue().doubleValue();
		if (tolerance == 0d) {
			NDErrorReporter.report("Tolerance must be greater than 0.", "Error in Tolerance Field");
			return;
		}
		// get the func to be minimized
		Double[] minVals = new Double[curveParams.size()];
		Double[] maxVals = new Double[curveParams.size()];
		ArrayList<Double[]> bounds = new ArrayList<>();
		// Each parameter's two guesses become one dimension's bounds for the start simplex;
		// getGuess has already reported any failure, so a null just ends the run.
		for (CurveParam param : curveParams) {
			Double[] limits = new Double[2];
			limits[0] = getGuess(param, 1);
			limits[1] = getGuess(param, 2);
			if (limits[0] == null || limits[1] == null) {
				return;
			}
			bounds.add(limits);
		}
		List<Double[]> simplex = NelderMead.generateSimplex(bounds);
		int k = 0;
		// minVals, maxVals, the bounds and the names in funBuilder all follow curveParams order,
		// so index i refers to the same parameter in each.
		for (CurveParam param : curveParams) {
			minVals[k] = param.getMinVal();
			maxVals[k++] = param.getMaxVal();
		}
		try {
			Function<Double[], Double> fun = funBuilder(curveParams, model.getVariable(), model.getOffset());
			// The completion callback clears nelder, which unlocks the controls, and for a
			// scripted run it also calls synch.notifyX.
			nelder.set(new NelderMead(fun, minVals, maxVals, tolerance, this, nrt,
					synch == null ? () -> nelder.set(null) : () 
							-> {nelder.set(null);synch.notifyX();;}));
			nrt.prepareRun();
			nelder.get().optimize(simplex, 100);
		} catch (Exception ex2) {
			NDErrorReporter.report(ex2, "Error in Objective");
			return;
		}
	}

	@FXML
	private void handleImport() {
		// Adds the chosen file's absolute path to the model's datasets; a cancelled dialog or a
		// path already listed changes nothing.
		FileChooser chooser = new FileChooser();
		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("CSV files (*.csv), TSV files (*.tsv), DAT files (*.dat) TXT files (*.txt)", "*.csv", "*.tsv", "*.dat", "*.txt");
		chooser.getExtensionFilters().add(filter);
		File inputFile = chooser.showOpenDialog(this);
		if (inputFile == null) {
			return;
		}
		String path = inputFile.getAbsolutePath();
		// update the data box
		if (model.getDatasets().contains(path)) {
			return;
		}
		model.getDatasets().add(path);	
	}

	/*
	 * Other methods
	 */
	private Double getGuess(CurveParam param, int num) {
		try {
			String guess = num == 1 ? param.getGuess1() : param.getGuess2();
			// A guess is a script expression. A result that is not a number fails the cast and is
			// reported as an evaluation error.
			return ((Number) Engine.eval(guess)).doubleValue();
		} catch (Exception ex1) {
			nrt.getErrorReporter().reportError(ex1, "Evaluation Error in " + param.getParam() + " Guess " + num);
			return null;
		}
	}

	// build the function to be optimized
	private Function<Double[], Double> funBuilder(List<CurveParam> list, String var, String offset) {
		NSScope scope = nrt.getCapsule().scope;
		ValueProvider provider = (ValueProvider) nrt.getCapsule().get(var);
		try {
			// compile the normal expression
			String[] names = list.stream().map(p -> p.getParam()).toArray(String[]::new);
			if (offset == null || offset.isEmpty()) {
				offset = "0.0";
			}
			CompiledScript c = Engine.compile(offset);
			// build a function to do the work
			return (Double[] values) -> {
				int i = 0;
				for (String name : names) {
					scope.put(name, values[i++]);
				}
				try {
					// pause the clock; the run is not silent, so the displays read the terms and keep
					// their history for the fit, as a stock keeps its own
					nrt.setPaused(true);
					nrt.runAndWait(false);
					Double off = (Double) ((Number) c.eval(scope)).doubleValue();
					return optFunc.apply(provider, off);
				} catch (ScriptException ex) {
					ex.printStackTrace();
					throw new RuntimeException(ex);
				}
			};
		} catch (Exception ex2) {
			ex2.printStackTrace();
			NDErrorReporter.report(ex2, "Error in objective");
			throw new RuntimeException(ex2);
		}
	}

	// Reads the selected dataset into dataVals, one point per line, and returns false after
	// reporting when none is selected, a line is short or the file cannot be read.
	private boolean loadData() {
		String path = model.getSelectedDataset();
		if (path == null || path.isEmpty()) {
			NDErrorReporter.report("Please select a dataset.", "Dataset Error");
			return false;
		}
		// Cleared first so points from an earlier dataset or run do not remain.
		dataVals.clear();
		File file = new File(path);
		try {
			BufferedReader buff = new BufferedReader(new FileReader(file));
			String line;
			int lnum = 0;
			while ((line = buff.readLine()) != null) {
				// Fields split on comma or tab; field 0 is x and field 1 is y, and extra fields
				// are ignored. Example: "2.5,7" stores 2.5 -> 7.0; a repeated x keeps the later y.
				String[] fields = line.split("[,\t]");
				lnum++;
				if (fields.length < 2) {
					NDErrorReporter.report(String.format("Line %d in the Dataset is incomplete", lnum),
							"Dataset Format Error");
					buff.close();
					return false;
				}
				dataVals.put(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]));
			}
			buff.close();
			return true;
		} catch (IOException ex1) {
			NDErrorReporter.report(ex1, "Dataset Input Error");
			return false;
		}
	}

	@Override
	public void clear() {
		// Runs on the FX thread through runLater, so it can be called from any thread.
		Platform.runLater(() -> {
			runField.clearText();
			infoField.clear();
			valField.clearText();
		});
	}

	// update the parameter values
	@Override
	public void notify(Double[] pValues) {
		// update the record
		new JNSFXPanelFX.Synch(() -> {
			int i = 0;
			for (CurveParam param : curveParams) {
				param.setValue(pValues[i++]);
			}
			selectedView.refresh();
		}).schedule();
	}

	@Override
	public void notify(int run) {
		// The field shows run - 1, so notify(1) displays 0.
		Platform.runLater(() -> runField.setValue(run - 1));
	}

	@Override
	public void notify(int run, Double val) {
		Platform.runLater(() -> {
			runField.setValue(run - 1);
			valField.setValue(val);
		});
	}

	@Override
	public void notify(int run, String info, Double val) {
		Platform.runLater(() -> {
			runField.setValue(run - 1);
			infoField.setText(info);
			valField.setValue(val);
		});
	}

	@Override
	public void notify(String info) {
		Platform.runLater(() -> {
			infoField.setText(info);
		});
	}

	// Only a right-button press acts; after the user confirms, the path is removed from the model
	// and the selection is cleared.
	private void deleteDBItem(MouseEvent event) {
		if (!event.isSecondaryButtonDown()) {
			return;
		}
		String item = datasetBox.getSelectionModel().getSelectedItem();
		if (item == null) {
			return;
		}
		// present a warning
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Warning");
		alert.setHeaderText("Remove Data Set from List");
		int p = item.lastIndexOf("/");
		String disp = p >= 0 ? item.substring(p + 1) : item;
		alert.setContentText(String.format("OK to remove %s?", disp));
		// Keeps the confirmation above this window and others.
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent()) {
			if (result.get() == ButtonType.OK) {
				model.getDatasets().remove(item);
				datasetBox.getSelectionModel().clearSelection();
			}
		}
		event.consume();
	}

	@Override
	public void register() {
		rtTools.register(model.nameProperty(), new CurveFitReflect());
	}

	@Override
	public NMAnalytic getModel() {
		return model;
	}

	/**
	 *
	 * Class {@code AvailCell} is our cell class for displaying NMParam items.
	 */
	static class AvailCell extends ListCell<NMParam> {

		private AvailCell() {
		}

		/**
		 * A null item clears the text so a reused cell does not keep an old ident.
		 */
		@Override
		protected void updateItem(NMParam item, boolean empty) {
			super.updateItem(item, empty);
			if (item != null) {
				setText(item.getIdent());
			} else {
				setText(null);
			}
		}

	}
	// Stuff for the Lanczos factorial approximation
	private static final double[] lanczosCoefficients = {
			1.000000000190015,
			76.18009172947146, 
			-86.50532032941678, 
			24.01409824083091, 
			-1.231739572450155,
			1.208650973866179e-3, 
			-5.395239384953e-6};
	
	// For small values of n, just implement the definition
	private double logfact(double x) {
		// Up to 100 the factorial is a direct product, which at 100 is about 9.3e157, well inside
		// the double range. Example: x = 3 gives log 6 = 1.792; x of 0 or 1 gives log 1 = 0. A
		// fractional x multiplies only up to its integer part.
		if (x > 100) {
			// use Lanczos approximation
			return logfactorial(x);
		}
		double a = 1d;
		for (int i = 2; i <= x; i++) {
			a *= i;
		}
		return Math.log(a);
	}
	
	// For large values of n, approximate the factorial with the Lanczos approximation
	private double logfactorial(double x)   {
		
	    // Returns log Gamma(x + 1) = log(x!): with x1 = x + 1, the Lanczos form gives Gamma(x1 +
	    // 1), and dividing by x1 gives Gamma(x1).
	    double g = 5.5;
	    double x1 = x + 1d;

	    // A = a_0 + sum(a_i / (x1+i)), i = 1...6
	    double A = lanczosCoefficients[0];
	    // Adds a_i / (x1 + i) for i from 1 to 6, one term per coefficient after the first.
	    for (int i = 1; i <= lanczosCoefficients.length - 1; ++i) {
	        A += lanczosCoefficients[i] / (x1 + i);
	    }

	    // log(sqrt(2*pi)/x1) + log(A) + (x1+0.5) * log(x1+g) - (x1+g)
	    return Math.log(Math.sqrt(2 * Math.PI) / x1) + Math.log(A) 
	            + (x1 + 0.5) * Math.log(x1 + g) - (x1 + g);
	}

	/**
	 *
	 * <code>CurveFitReflect</code> exposes the runtime operations
	 * of this <code>NRTCurveFit</code> instance.
	 */
	public class CurveFitReflect {

		/**
		 * Public operations that scripts call through the registration made in init and register.
		 */
		public CurveFitReflect() {
		}

		public void run() throws ScriptException {
			// Hands the ToolSynch to run, so the search's completion callback reports back to the
			// script that started it.
			new AnalyticTool.ToolSynch().schedule(synch -> NRTCurveFit.this.run(synch));
		}
		
		public void reset() {
			handleReset();
		}

		public void accept() {
			handleAccept();
		}

	}

}
