/*
 * Shows a runtime window that plots chosen model variables against simulation time as a line chart
 * or a table, and saves the table as comma-separated text. The runtime calls reset to build one
 * series per selected variable, then newRow, addToData or addAndWait for each variable, and render
 * or renderAndWait, with dump flushing what is still buffered. At a plot frequency of 1 points
 * reach the chart at once; otherwise they collect in per-variable buffers and a row list and are
 * posted in batches to the JavaFX thread. A modal dialog edits the selection, which is mirrored
 * into the model's variable list.
 */
package nova.runtime.view;

import MIRITO.comp.util.ClockParams;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMVariableGraph;
import nova.model.components.NMComponent;
import nova.model.components.NMState;
import nova.model.components.NMTerm;
import nova.runtime.NRTMain;
import nova.runtime.reflect.RuntimeTools;
import nova.runtime.util.WindowManager;
import nova.util.MyTable;
import nova.util.MyTable.MyTableRow;
import nova.util.MyTable.TableRowBuilder;
import nova.util.NDErrorReporter;
import nova.util.NumberField;
import nova.view.util.SLineChart;

public class NRTPopup extends Stage implements AnalyticStage, AnalyticTool{
	@FXML
	private ListView<String> vlist;
	@FXML
	private NumberField intervalField;
	@FXML
	private NumberField freqField;
	@FXML private TextField titleField;
	@FXML
	private Toggle graphToggle;
	@FXML
	private Toggle tableToggle;
	@FXML private ToggleGroup displayToggle = new ToggleGroup();
	@FXML private Menu window;
	
	
	private BorderPane root;
	private BorderPane config;
	private NumberAxis xAxis;
	private NumberAxis yAxis;
	private SLineChart<Number,Number> chart;
	private MyTable table;
	private NRTMain rt;
	private AnalyticsLauncherController lc;
	/**
	 * Any change to the window title, which follows the model name, makes the launcher refresh.
	 */
	private ChangeListener<String> tfListener = (s,o,n) -> lc.refresh();
	private MainApp mainApp;
	private RuntimeTools rtTools;
	private NMVariableGraph model;
	private ObservableList<String> variables = FXCollections.observableArrayList();
	/**
	 * Maps each variable selected at the last reset to its chart series; addToData looks series up
	 * here.
	 */
	private HashMap<String,Series<Number,Number>> plots = new HashMap<>();
	/**
	 * Per-variable points not yet shown, filled when the plot frequency is above 1 and emptied by
	 * render or dump.
	 */
	private HashMap<String,ArrayList<Data<Number,Number>>> seriesToData = new HashMap<>();

	private Stage varStage;
	private IntegerProperty plotInterval;
	private IntegerProperty plotFrequency;
	/**
	 * Row under construction: newRow starts it with the time and each add call appends one value,
	 * so newRow must come before addToData and addAndWait.
	 */
	private TableRowBuilder row;
	private ArrayList<MyTableRow> rows;
	/**
	 * gFreqCtr paces chart flushes, tFreqCtr paces table flushes, and intervalCtr counts calls
	 * skipped between kept rows.
	 */
	private int gFreqCtr = 0;
	private int tFreqCtr = 0;
	private int intervalCtr = 0;
	/**
	 * Start of the clock range; renderAndWait always keeps a row whose time is at or below it.
	 */
	private double clockLo;
	/**
	 * Column names from the last initChart, with "Time" first; saveGraph writes them as the header
	 * line.
	 */
	private String[] headers;
	
	public NRTPopup(NRTMain rt, MainApp mainApp, AnalyticsLauncherController lc, NMAnalytic analytic){
		this.rt = rt;
		this.lc = lc;
		this.mainApp = mainApp;
		rtTools = mainApp.getRuntimeTools();
		this.model = (NMVariableGraph)analytic;
		mainApp.bindKeyShortcuts(this);
		rt.addStage((AnalyticStage) this);
		// The recorder that feeds the popups is installed by a reset: the next run resets.
		rt.setResettable();
		rtTools.register(analytic.nameProperty(), new PopupReflect());
		// On close the model's properties are released from the dialog fields, and the popup
		// leaves the runtime tools and the runtime's stage list.
		setOnCloseRequest(e->{
			unbindAll();
			rtTools.unregister(analytic.nameProperty());
			rt.removeStage((AnalyticStage) this);
		});
		init();
			
	}
	
	/**
	 * FXMLLoader calls this after each of the two loads in init, so the chart, axes and table kept
	 * are those from the second call.
	 */
	@FXML
	private void initialize(){
		xAxis = new NumberAxis();
		yAxis = new NumberAxis();
		chart = new SLineChart<Number,Number>(xAxis, yAxis);
		table = new MyTable();
		setOnHiding(e -> {
			WindowManager helper = MainApp.getRuntimeHelper();
			model.nameProperty();
			helper.removeWindow(mainApp, this);
		});
	}
	
	/**
	 * Both layouts use this object as controller, so fields from either file are injected here;
	 * the main layout becomes the window scene and the configuration layout the variable dialog.
	 */
	private void init(){
		FXMLLoader loader = new FXMLLoader();
		FXMLLoader loader_config = new FXMLLoader();
		try {
			loader.setLocation(getClass().getResource("PopupGraph.fxml"));
			loader.setController(this);
			loader.load();
			loader_config.setLocation(getClass().getResource("PopupGraphConfigure.fxml"));
			loader_config.setController(this);
			loader_config.load();
		} catch (IOException e) {
			throw new  RuntimeException(e);
		}
		this.root = loader.getRoot();
		root.setCenter(chart);
		config = loader_config.getRoot();
		ClockParams clockParams = rt.getClockParams();
		clockLo = clockParams.getLo();
		xAxis.setLowerBound(clockParams.getLo());
		xAxis.setUpperBound(clockParams.getHi());
		setTitle(model.getName());
		titleProperty().bind(model.nameProperty());
		titleProperty().addListener(tfListener);
		initModality(Modality.NONE);
		initOwner(rt);
		setScene(new Scene(root));
		varStage = new Stage();
		// Modal to this popup only, so showAndWait in handleSelectVariables blocks until the
		// dialog closes.
		varStage.initModality(Modality.WINDOW_MODAL);
		varStage.initOwner(this);
		Scene vScene = new Scene(config);
		varStage.setScene(vScene);
		for(NMComponent v : mainApp.getCurrentCapsule().getComponents()){
			// Offers one-dimensional states and all terms; && binds tighter than ||, so the
			// dimension check applies only to states.
			if (v instanceof NMState && ((NMState)v).getDimension().intValue() == 1 || v instanceof NMTerm){
				variables.add(v.getName());
			}
		}
		variables.sort( (s1,s2) -> s1.compareTo(s2));
		vlist.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		vlist.setItems(variables);
		// Preselection runs before the listener below is attached, so these selections are not
		// added to the model list a second time.
		for(String s : model.getVariables()) vlist.getSelectionModel().select(s);
		vlist.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends String> v) ->{
			while(v.next()){
				for(String r : v.getRemoved()) model.getVariables().remove(r);
				for(String a : v.getAddedSubList()) model.getVariables().add(a);
			}
				
		});
		plotFrequency = model.plotFrequencyProperty();
		plotInterval = model.plotIntervalProperty();
		// The fields are seeded from the model before the model properties are bound to them, so
		// the stored values survive the binding.
		freqField.setValue(plotFrequency.get());
		intervalField.setValue(plotInterval.get());
		plotFrequency.bind(freqField.valueProperty());
		plotInterval.bind(intervalField.valueProperty());
		titleField.setText(model.getName());
		// Title field edits rename the model, which in turn retitles the window through the
		// binding above.
		model.nameProperty().bind(titleField.textProperty());
		rows = new ArrayList<>();
		initChart();
		show();
	}
	
	private void unbindAll(){
		model.plotIntervalProperty().unbind();
		model.plotFrequencyProperty().unbind();
		model.nameProperty().unbind();
		titleField.textProperty().removeListener(tfListener);

	}
	
	@FXML
	private void handleDisplayType(){
		root.setCenter(displayToggle.getSelectedToggle() == graphToggle ? chart : table);
	}
	

	@Override
	public void initData() {
		reset();
	}
	
	@Override
	public void reset() {
		ObservableList<String> selected = vlist.getSelectionModel().getSelectedItems();
		plots.clear();
		chart.clear();
		int i = 0;
		for(String s : selected) {
			Series<Number,Number> pData = new Series<>();
			plots.put(s,pData);
			seriesToData.put(s, new ArrayList<>());
			// Colors cycle: with N colors the (N+1)th series reuses the first color.
			chart.addSeries(pData, s, NRTAnalytics.Colors[i++ % NRTAnalytics.Colors.length]);
		}
		intervalCtr = 0;
		gFreqCtr = 0;
		tFreqCtr = 0;
		table.reset();
		rows.clear();	
	}

	/**
	 * The value joins the current row either way; the point goes to the chart on the JavaFX thread
	 * at once when the plot frequency is 1, else it waits in the buffer for render or dump. The
	 * variable must have been selected at the last reset, since its series and buffer are created
	 * there.
	 */
	public void addToData(String variable, double timeValue, Number dataValue, int frequency){
    	Series<Number,Number> series = plots.get(variable);
		Data<Number,Number> data = new XYChart.Data<>(timeValue, dataValue);
		row.add(dataValue.doubleValue());
    	if (plotFrequency.get() == 1) Platform.runLater( () -> series.getData().add(data));
		else seriesToData.get(variable).add(data); 
	}

	/**
	 * Always buffers, so at a plot frequency of 1 the point appears only after dump(true).
	 */
	public void addAndWait(String variable, double timeValue, Number dataValue){
		Data<Number,Number> data = new XYChart.Data<>(timeValue, dataValue);
		row.add(dataValue.doubleValue());
		seriesToData.get(variable).add(data); 
	}

	@Override
	public void dump() {
		dump(false);
	}

	public void dump(boolean force){
		// At frequency 1 points were already added live, so only a forced dump flushes.
		if (plotFrequency.get() == 1 && !force) return;
		// Buffers are copied to arrays and cleared on the calling thread, so the later JavaFX task
		// works on a snapshot while new points keep arriving.
		HashMap<Series<Number,Number>,Data<Number,Number>[]> map = new HashMap<>();
		for(String s : plots.keySet()){
			Series<Number,Number>  series = plots.get(s);
			ArrayList<Data<Number,Number>> data = seriesToData.get(s);
			map.put(series, data.toArray(new Data[] {}));
			data.clear();
		}
		Platform.runLater(() -> {
			for (Series<Number,Number> series : map.keySet()) series.getData().addAll(map.get(series));
		});
		table.addToData(rows);
		rows.clear();
	}

	public void newRow(double timeValue){
		// The first cell is the time, matching the "Time" header.
		row = table.createTableRow();
		row.add(timeValue);
	}

	public void renderAndWait(double timeValue){
		// With plotInterval 3 and a time past clockLo, the counter reaches 1 and 2 and returns,
		// and at 3 the row is kept: one row per three calls. At or before clockLo the counter is
		// not touched and the row is kept.
		if ((timeValue > clockLo) && (++intervalCtr < plotInterval.get())) return;
		intervalCtr = 0;
		rows.add(row.build());
	}

	public void render(int frequency){
		// Buffered points are pushed to the chart in batches when the plot frequency is above one
		if (plotFrequency.get() > 1 && gFreqCtr++ > plotFrequency.get()){
			gFreqCtr = 0;
			HashMap<String,Data<Number,Number>[]> myData = new HashMap<>();
			for(String s : plots.keySet()){
				ArrayList<Data<Number,Number>> data = seriesToData.get(s);
				myData.put(s, data.toArray(new Data[] {}));
				data.clear();
			}
			Platform.runLater( () -> {
				for(String s : plots.keySet()){
					Series<Number,Number> series = plots.get(s);
					Data<Number,Number>[] data = myData.get(s);
					series.getData().addAll(data);
				}
			});
		}
		// A row is kept when the argument equals clockLo, or on every plotInterval-th call,
		// counted as in renderAndWait.
		if (frequency == clockLo || ++intervalCtr >= plotInterval.get()){
			intervalCtr = 0;
			if (plotFrequency.get() == 1){
				table.addToData(row.build());
			}else{
				rows.add(row.build());
				// Same post-increment test as for the chart, so the table receives kept rows in
				// batches of plotFrequency + 2.
				if (tFreqCtr++ > plotFrequency.get()){
					tFreqCtr = 0;
					table.addToData(rows);
					rows.clear();
				}
			}
		}
	}

	/**
	 * Returns the live selection list, so it reflects later dialog edits.
	 */
	public Collection<String> myVariables(){
		return vlist.getSelectionModel().getSelectedItems();
	}

	/**
	 * Builds the table columns only; series are created by the next reset.
	 */
	private void initChart(){
		chart.clear();
		plots.clear();
		seriesToData.clear();
		rows.clear();
		if (displayToggle.getSelectedToggle() == tableToggle) root.setCenter(table);
		
		ObservableList<String> selected = vlist.getSelectionModel().getSelectedItems();
		// One column per selected variable plus time, so two selected names give three columns.
		headers = new String[selected.size() + 1];
		headers[0] = "Time";
		int i = 1;
		for(String s : selected) headers[i++] = s;
		table.initTable(Arrays.asList(headers));
	}
	
	@FXML
	private void handleSave(){
		File f;
		// A stored path is reused without asking; otherwise the chosen path is stored on the
		// model, and a cancelled dialog saves nothing.
		String selectedFile = model.getFile();
		if (selectedFile == null){
			if ((f = NRTAnalytics.selectSaveFile(this, null)) != null)
				model.setFile(f.getAbsolutePath());
		}
		else f = new File(selectedFile);
		if (f != null) saveGraph(f);		
	}
	
	@FXML
	private void handleSaveAs(){
		String selectedFile = model.getFile();
		File f;
		// Always asks, starting from the stored path, and replaces it with the choice.
		if ((f = NRTAnalytics.selectSaveFile(this, selectedFile)) != null){
			if (f != null) model.setFile(f.getAbsolutePath());
			saveGraph(f);
		}
	}
	
	/**
	 * Writes the header line, then each table row, with the trailing comma cut off, so headers
	 * Time and x give "Time,x". A write error is reported and nothing more is done.
	 */
	protected void saveGraph(File f){
		try (PrintWriter out = new PrintWriter(new FileWriter(f))) {
			List<List<String>> sData = table.getData();
			StringBuffer s = new StringBuffer();
			for(String h : headers) s.append(h).append(",");
			out.println(s.substring(0, s.length()-1));
			for(List<String> d : sData){
				s = new StringBuffer();
				for(String m : d) s.append(m).append(",");
				out.println(s.substring(0, s.length()-1));
			}
			
		}
		catch (IOException e1) {
			NDErrorReporter.report(e1, "Error opening save file");
			return;
		}
	}
	
	
	
	@FXML
	public void handleSelectVariables(){
		// Blocks until the dialog closes, then rebuilds the columns and has the runtime re-render
		// every popup.
		varStage.showAndWait();
		initChart();
		rt.renderAllPopups();
	}
	
	/**
	 * An instance is registered with the runtime tools under the model's name property, both by
	 * the constructor and by register.
	 */
	public class PopupReflect{
		
	}
	@Override
	public NMAnalytic getModel() {
		return model;
	}

	@Override
	public void register() {
		// Registers again under the current name property, as the constructor does.
		rtTools.register(model.nameProperty(), new PopupReflect());
	}

	public Menu getWindowMenu(){
		return window;
	}
}
