/*
 * Drives two modal windows for a batch run: one edits the run's title, swept parameter, start and
 * end values, run count, series type and output mode, and the other picks which model variables
 * are recorded and the plot interval. Both FXML files load into this one controller, so their
 * controls share its fields. Opening a window first copies the NMBatch values into the controls
 * and then binds the model's properties to them. Closing it unbinds them and tells the analytics
 * view to rebuild. A preview list shows the parameter values the runs will step through.
 */
package nova.runtime.view;

import MIRITO.Engine;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMBatch;
import nova.model.components.NMComponent;
import nova.model.components.NMParamSet;
import nova.model.components.NMPinComponent;
import nova.runtime.batchanalytics.BatchAnalyticsView;
import nova.util.NumberField;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;

public class BatchRunController {

    @FXML
    private TextField titleField;

    @FXML
    private ComboBox<String> paramBox;

    @FXML
    private NumberField runsField;

    @FXML
    private NumberField initialValueField;

    @FXML
    private NumberField finalValueField;

    @FXML
    private ToggleGroup seriesGroup;

    @FXML
    private ToggleGroup modeGroup;

    @FXML
    private RadioButton arithBut;

    @FXML
    private RadioButton geomBut;

    @FXML
    private RadioButton normalBut;

    @FXML
    private RadioButton CSVBut;

    @FXML
    private RadioButton CSVXBut;

    @FXML
    private RadioButton meanBut;

    @FXML
    private RadioButton stdBut;

    @FXML
    private ListView<Number> valuesView;

    @FXML
    private ListView<String> vlist;

    @FXML
    private TextField addVarField;

    @FXML
    private NumberField intervalField;


    private NMBatch model;
    private MainApp mainApp;
    private BatchAnalyticsView analytics;
    /**
     * Sorted names offered in the variable list: each ValueSource component's name, each output
     * pin of pin components, any name the model already records, and names the user types in.
     */
    private ObservableList<String> variables = FXCollections.observableArrayList();
    private VBox page = new VBox();
    /**
     * Parameter values previewed in valuesView; valuesRefresh clears and rebuilds it.
     */
    private ObservableList<Number> valuesList = FXCollections.observableArrayList();
    private AnalyticsLauncherController lcontrol;
    /**
     * Attached only while the config window is open, so the launcher refreshes as the title is
     * typed.
     */
    private ChangeListener<String> tfListener = (ov, o, n) -> {
        lcontrol.refresh();
    };

    private Stage configStage, varStage;

    public BatchRunController(NMBatch model, BatchAnalyticsView analytics, MainApp mainApp){
        this.model = model;
        this.mainApp = mainApp;
        this.analytics = analytics;
        // Taken before init runs, because tfListener calls this controller once the config window
        // is open.
        this.lcontrol = mainApp.getCapsuleBuilder().getBatchLauncherController();
        init();
    }

    private void init(){
        FXMLLoader configLoader = new FXMLLoader();
        FXMLLoader varLoader = new FXMLLoader();
        // The config markup fills page, which becomes the config scene's root; the variable markup
        // supplies its own BorderPane root.
        configLoader.setLocation(getClass().getResource("BatchRun.fxml"));
        configLoader.setRoot(page);
        configLoader.setController(this);
        varLoader.setLocation(getClass().getResource("VariableSelect.fxml"));
        varLoader.setController(this);
        // Both loads must succeed before any injected field below is used; a failed load becomes
        // an unchecked exception and construction stops.
        try{
            configLoader.load();
            varLoader.load();
        } catch(IOException e){
            throw new RuntimeException(e);
        }

        configStage = new Stage();
        configStage.setTitle("Configure Batch Run");
        configStage.initModality(Modality.WINDOW_MODAL);
        // Both windows are modal to the analytics window, so showAndWait in showConfig and showVar
        // blocks input to it until they close.
        configStage.initOwner(analytics);
        configStage.setResizable(false);
        Scene scene = new Scene(page);
        configStage.setScene(scene);

        varStage = new Stage();
        varStage.initModality(Modality.WINDOW_MODAL);
        varStage.initOwner(analytics);
        BorderPane root = varLoader.getRoot();
        Scene varScene = new Scene(root);
        varStage.setScene(varScene);

        valuesView.setCellFactory(v -> new SeriesCell());
        valuesView.setItems(valuesList);

        runsField.setInteger(true);

        // Any toggle other than arithBut, including a cleared selection, is stored as GEOMETRIC.
        seriesGroup.selectedToggleProperty().addListener((ov, o, n) -> {
            if(model == null) return;
            model.setSeriesType(n == arithBut? NMAnalytic.SeriesType.ARITHMETIC : NMAnalytic.SeriesType.GEOMETRIC);
        });

        // Checked in order; a toggle matching none of the first four, stdBut included, yields STD.
        modeGroup.selectedToggleProperty().addListener((ov, o, n) -> {
            if(model == null) return;
            model.setMode(n == normalBut? NMBatch.Mode.NORMAL
                    : n == meanBut? NMBatch.Mode.MEAN
                        : n == CSVBut? NMBatch.Mode.CSV
                            : n == CSVXBut? NMBatch.Mode.CSVX
                                : NMBatch.Mode.STD);
        });

        intervalField.setInteger(true);

        for(NMComponent c : mainApp.getMainCapsule().getComponents()){
            if(c instanceof ValueSource){
                variables.add(c.getName());
            } else if(c instanceof NMPinComponent){
                NMPinComponent<?> comp = (NMPinComponent<?>)c;
                for(PinPoint p : comp.getOutPinComps()){
                    variables.add(p.getName());
                }
            }
        }

        // Names already saved in the model are kept even if no component supplies them now, and
        // duplicates are skipped.
        for(String s : model.getVariables()){
            if(!variables.contains(s)){
                variables.add(s);
            }
        }

        variables.sort((s1, s2) -> s1.compareTo(s2));

        vlist.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        vlist.setItems(variables);

        // The saved selection is restored before the listener below is attached, so restoring it
        // does not write back into the model.
        for(String s : model.getVariables()){
            vlist.getSelectionModel().select(s);
        }

        // Keeps model.getVariables() equal to the selection: removed items are dropped and added
        // ones are appended once.
        vlist.getSelectionModel().getSelectedItems().addListener((ListChangeListener<String>) change -> {
            while(change.next()){
                for(String s : change.getRemoved()){
                    model.getVariables().remove(s);
                }
                for(String s : change.getAddedSubList()){
                    if(!model.getVariables().contains(s)){
                        model.getVariables().add(s);
                    }
                }
            }
        });

        // Enter tries to add the typed text as a variable; the field is cleared whether or not it
        // was accepted.
        addVarField.setOnAction(e -> {
            checkAndAdd(addVarField.getText());
            addVarField.clear();
        });

        // The bindings are released first, so the model keeps the last control values, and then
        // the analytics view reloads and resets.
        configStage.setOnCloseRequest(e -> {
            unbindConfigAll();
            analytics.initData();
            analytics.reset();
        });

        varStage.setOnCloseRequest(e -> {
            unbindVarAll();
            analytics.refreshSeriesKeys();
        });

    }

    /**
     * Accepts a name only if Engine.eval on it against the runtime capsule's scope returns without
     * throwing; otherwise an always-on-top error dialog asks for a full path. An accepted name is
     * added once and the list is resorted, but it is not selected, so it reaches the model only
     * when the user selects it.
     */
    private void checkAndAdd(String s){
        try{
            Engine.eval(s, mainApp.getRuntime().getCapsule().scope);
            if(!variables.contains(s)){
                variables.add(s);
            }

            variables.sort((s1, s2) -> s1.compareTo(s2));
        } catch(Exception e){
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Configuration Error");
            alert.setHeaderText("Variable Error");
            alert.setContentText("Unknown Variable.\nPlease enter the complete path to a State, Term, or Pin output in your model.");
            Stage window = (Stage)alert.getDialogPane().getScene().getWindow();
            window.setAlwaysOnTop(true);
            alert.showAndWait();
        }
    }

    /**
     * Fills and binds the controls, then blocks until the config window closes.
     */
    public void showConfig(){
        initConfigData();
        configStage.showAndWait();
    }

    public void showVar(){
        initVarData();
        varStage.showAndWait();
    }

    /**
     * Only non-slider parameters of the current parameter set are offered for the sweep.
     */
    private void initConfigData(){
        ObservableList<String> params = FXCollections.observableArrayList();
        NMParamSet pset = mainApp.getProject().getCurrentParams();
        for(NMParamSet.NMParam p : pset.getParams()){
            if(!p.isSlider()) params.add(p.getIdent());
        }

        paramBox.setItems(params);
        paramBox.getSelectionModel().select(model.getParameter());
        titleField.setText(model.getName());
        initialValueField.setValue(model.getInitVal());
        finalValueField.setValue(model.getFinVal());
        runsField.setValue(model.getRuns());
        // These selections pass through the group listeners set up in init, which write the same
        // values back to the model.
        seriesGroup.selectToggle(model.getSeriesType() == NMAnalytic.SeriesType.ARITHMETIC? arithBut : geomBut);
        modeGroup.selectToggle(model.getMode() == NMBatch.Mode.NORMAL? normalBut :
                                        model.getMode() == NMBatch.Mode.MEAN?
                                        meanBut : model.getMode() == NMBatch.Mode.CSV?
                                        CSVBut : model.getMode() == NMBatch.Mode.CSVX ?
                                        CSVXBut : stdBut);

        // From here the model properties follow the controls one way; while bound they cannot be
        // set directly, so unbindConfigAll must run before the model is changed elsewhere.
        model.parameterProperty().bind(paramBox.valueProperty());
        model.nameProperty().bind(titleField.textProperty());
        model.initValProperty().bind(initialValueField.valueProperty());
        model.finValProperty().bind(finalValueField.valueProperty());
        model.runsProperty().bind(runsField.valueProperty());
        model.legendProperty().bind(analytics.legendBox.selectedProperty());
        titleField.textProperty().addListener(tfListener);
        // The preview is rebuilt when Enter is pressed in any of the three number fields.
        initialValueField.addEventHandler(ActionEvent.ACTION, e -> {valuesRefresh();});
        finalValueField.addEventHandler(ActionEvent.ACTION, e -> {valuesRefresh();});
        runsField.addEventHandler(ActionEvent.ACTION, e -> {valuesRefresh();});

        valuesRefresh();
    }

    private void unbindConfigAll(){
        model.parameterProperty().unbind();
        model.nameProperty().unbind();
        model.initValProperty().unbind();
        model.finValProperty().unbind();
        model.runsProperty().unbind();
        model.legendProperty().unbind();
        titleField.textProperty().removeListener(tfListener);
    }

    private void initVarData(){
        intervalField.setValue(model.getPlotInterval());
        // Bound until the variable window's close handler calls unbindVarAll.
        model.plotIntervalProperty().bind(intervalField.valueProperty());
    }

    private void unbindVarAll(){
        model.plotIntervalProperty().unbind();
    }

    public void valuesRefresh(){
        valuesRefresh(model.getInitVal(), model.getFinVal(), model.getRuns());
    }

    /**
     * Builds runs evenly spaced values from initVal to finVal inclusive, with step = (finVal -
     * initVal)/(runs - 1). For 1.0, 3.0 and 3 runs the step is 1.0 and the list is 1.0, 2.0, 3.0.
     * A missing value, fewer than two runs or a final value not above the initial one leaves the
     * list empty, since it is cleared first.
     */
    public void valuesRefresh(Double initVal, Double finVal, Integer runs){
        valuesList.clear();

        if(initVal == null || finVal == null) return;
        if(runs == null || runs < 2) return;
        if(finVal <= initVal) return;
        Double step = (finVal - initVal)/(runs - 1);
        Double cur = initVal;

        for(int i = 0; i < runs; ++i){
            valuesList.add(cur);
            // Values come from repeated addition, so the last one can differ slightly from finVal
            // through rounding.
            cur += step;
        }
    }

    /**
     * Recomputes from the model's current values on each call before returning the shared list.
     */
    public ObservableList<Number> getValuesList(){
        valuesRefresh();
        return valuesList;
    }

    public ListView<String> getVlist(){
        return this.vlist;
    }

    /**
     * Shows each value with Number.toString and blank text for empty rows.
     */
    static class SeriesCell extends ListCell<Number>{
        private SeriesCell(){}

        @Override
        protected void updateItem(Number item, boolean isEmpty){
            super.updateItem(item, isEmpty);
            if(item != null){
                setText(item.toString());
            } else{
                setText(null);
            }
        }
    }

}
