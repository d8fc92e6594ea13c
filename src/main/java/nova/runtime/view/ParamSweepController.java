package nova.runtime.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMParamSweep;
import nova.model.components.NMComponent;
import nova.model.components.NMParamSet;
import nova.model.components.NMState;
import nova.model.components.NMTerm;
import nova.project.NMProject;
import nova.util.NVUtil;
import nova.util.NumberField;

/**
 * Handles user interaction on the parameter sweep config GUI for a parameter sweep model (NMParamSweep). When controls
 * load, toggle state, field values, etc. are bound to the model.
 */
public class ParamSweepController {

    @FXML private TextField titleField;
    @FXML private ComboBox<String> paramBox;
    @FXML private NumberField runsField, initialValueField, finalValueField;
    @FXML private ToggleGroup seriesGroup, plotTypeGroup;
    @FXML private RadioButton arithBut, geomBut;
    @FXML private ListView<String> varView;
    @FXML private ListView<NMParamSweep.SweepVar> seriesView;
    @FXML private ListView<Number> valuesView;
    @FXML private TextField xAxisField;

    private NMParamSweep model;
    private MainApp mainApp;
    private NRTAnalytics analytics;

    private BorderPane page = new BorderPane();
    private ObservableList<String> compList;
    private ObservableList<Number> valuesList = FXCollections.observableArrayList();
    private List<Toggle> pToggles;
    private AnalyticsLauncherController lcontrol;

    public ParamSweepController(NMParamSweep model, NRTAnalytics analytics, MainApp mainApp) {
        this.model = model;
        this.mainApp = mainApp;
        this.analytics = analytics;
        lcontrol = mainApp.getCapsuleBuilder().getSweepLauncherController();
        init();
    }

    private void init() {
        //Load the FXML layout file and create the scene for displaying it.
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource("ParamSweep.fxml"));
        loader.setRoot(page);
        loader.setController(this);
        try {
            loader.load();

            // Load and show the stage
            Stage stage = new Stage();
            stage.setTitle("Configure Parameter Sweep");
            stage.initModality(Modality.WINDOW_MODAL);
            // The dialog is window-modal to the analytics window that owns it.
            stage.initOwner(analytics);
            stage.setResizable(false);
            stage.setScene(new Scene(page));

            // value view cell factory (how values are rendered in the table)
            valuesView.setSkin(new NVUtil.RefreshableSkin<Number>(valuesView));
            valuesView.setCellFactory(view -> new SeriesCell());

            // instance value list
            valuesView.setItems(valuesList);

            // no decimal places for number of runs
            runsField.setInteger(true);

            // plot type toggles
            pToggles = plotTypeGroup.getToggles();

            // let's get rid of those pesky ghost selections...
            varView.setOnMouseClicked(click -> seriesView.getSelectionModel().clearSelection());
            seriesView.setOnMouseClicked(click -> {
                // no two selections can be concurrent
                varView.getSelectionModel().clearSelection();
                // let's enable/disable and set the plot type toggles
                NMParamSweep.SweepVar sv = seriesView.getSelectionModel().getSelectedItem();
                // Selection changes made by the mouse reach this point before the selection
                // listener below, so the toggles are updated here as well.
                setPlotTogglesDisable(sv == null);
                NMParamSweep.PlotType pt;
                // A variable with no plot type yet leaves every toggle unselected, so the last
                // choice does not carry over to it.
                if (sv != null && (pt = sv.getPlotType()) != null) {
                    for (Toggle p : pToggles) {
                        // Identity comparison works because each toggle's user data is a PlotType
                        // enum constant, set below.
                        if (pt == p.getUserData()) {
                            p.setSelected(true);
                            break;
                        }
                    }
                } else {
                    for (Toggle p : pToggles) p.setSelected(false);
                }
            });

            // plot type toggles are not enabled until something is chosen in the variable table
            seriesView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<NMParamSweep.SweepVar>)
                    (observable, oldVal, newVal) -> setPlotTogglesDisable(newVal == null));

            // get rid of unwanted selections when other components are clicked.
            EventHandler clearSelections = click -> {
                valuesView.getSelectionModel().clearSelection();
                varView.getSelectionModel().clearSelection();
                seriesView.getSelectionModel().clearSelection();
            };
            valuesView.setOnMouseClicked(clearSelections);
            titleField.setOnMouseClicked(clearSelections);
            paramBox.setOnMouseClicked(clearSelections);
            initialValueField.setOnMouseClicked(clearSelections);
            finalValueField.setOnMouseClicked(clearSelections);
            arithBut.setOnMouseClicked(clearSelections);
            geomBut.setOnMouseClicked(clearSelections);

            // x-axis default value (parameter name) when combobox item chosen. The field is free edit so the user can
            // override default.
            paramBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>)
                    (value, oldValue, newValue) -> {
                // This also fires when initData selects the model's parameter, but the saved
                // x-axis text is set right after that and takes precedence.
                xAxisField.setText(newValue);
            });

            // listen to plot type toggles
            Function plotTypeToggle = (Function<Toggle,ChangeListener<Boolean>>)
                (toggle) -> (value, oldValue, newValue) -> {
                    // A toggle losing its selection needs no model change. Only the newly selected
                    // toggle writes its PlotType into the selected series variable.
                    if (!newValue) return;
                    NMParamSweep.SweepVar sv = seriesView.getSelectionModel().getSelectedItem();
                    sv.setPlotType((NMParamSweep.PlotType)toggle.getUserData());
            };
            // set each toggle's user data to the enumeration matching its label and add a toggle listener
            for (Toggle t : pToggles) {
                // set user data - will be used to get the appropriate enumeration when toggle changes
                t.setUserData(Enum.valueOf(NMParamSweep.PlotType.class,
                        ((RadioButton)t).getText().toUpperCase().replaceAll("[. ]","")));
                // listen for selection
                t.selectedProperty().addListener((ChangeListener) plotTypeToggle.apply(t));
            }

            // set the series type on the model according to the radio selected
            arithBut.selectedProperty().addListener((value, oldValue, newValue) -> {
                // The null check guards against a selection event arriving while there is no
                // model.
                if (newValue && model != null)
                    model.setSeriesType(NMAnalytic.SeriesType.ARITHMETIC);
            });
            geomBut.selectedProperty().addListener((value, oldValue, newValue) -> {
                if (newValue && model != null)
                    model.setSeriesType(NMAnalytic.SeriesType.GEOMETRIC);
            });

            // load data from model
            initData();

            //bring up the dialog
            stage.setOnCloseRequest(event -> unbindAll());
            // showAndWait blocks the constructor until the dialog closes, so everything the dialog
            // needs must be wired up before this call.
            stage.showAndWait();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Disables the plot-type radios (dis true) or enables them (dis false). Disabling also clears
     * their selection.
     */
    private void setPlotTogglesDisable(boolean dis) {
        for(int i = 0; i < pToggles.size(); i++) {
            Toggle t = pToggles.get(i);
            // Only the last two plot-type toggles are always cleared and disabled, whatever is
            // selected. The rest follow dis and are cleared only when disabled. This rests on the
            // FXML order of plotTypeGroup's toggles.
            if (i < pToggles.size() - 2) {
                if (dis) t.setSelected(false);
                ((RadioButton)t).setDisable(dis);
            } else {
                t.setSelected(false);
                ((RadioButton)t).setDisable(true);
            }
        }
    }

    /**
     * Loads the parameter and variable lists, fills the controls from the model, then binds the
     * model to the controls. The order matters: filling happens before binding, so the model's
     * values are not overwritten by empty fields.
     */
    private void initData() {
        // current project
        NMProject p = mainApp.getProject();

        // parameter list - current parameters, excluding sliders
        ObservableList<String> paramList = FXCollections.observableArrayList();
        NMParamSet params = p.getCurrentParams();
        for(NMParamSet.NMParam param : params.getParams()){
            if (!param.isSlider()) paramList.add(param.getIdent());
        }
        paramBox.setItems(paramList);

        // component list
        compList = FXCollections.observableArrayList();
        ArrayList<String> strList = new ArrayList<>();
        Collection<NMComponent<?>> comps = mainApp.getCurrentCapsule().getComponents();
        boolean skip;
        for(NMComponent comp : comps){
            strList.add(comp.getName());
            // Every component name goes into strList, even those that are not offered, so the
            // clean-up below keeps series variables of any component type still in the capsule.
            // Only states and terms not already in the series are listed as available.
            if (!(comp instanceof NMState || comp instanceof NMTerm)) continue;
            skip = false;
            for (NMParamSweep.SweepVar sv : model.getVariables())
                if (sv.getVariable().equals(comp.getName())) {
                    skip = true;
                    break;
                }
            if (skip) continue;
            compList.add(comp.getName());
        }
        // alphabetical order
        compList.sort((s1, s2) -> s1.compareTo(s2));

        // set the variable list
        varView.setItems(compList);

        // In case the existing series variable list references a component not in the capsule
        // make sure the list only holds available components. Note: the view
        // only displays the series part of the model and is connected to the model's list.
        for (Iterator<NMParamSweep.SweepVar> it = model.getVariables().iterator(); it.hasNext();) {
            NMParamSweep.SweepVar sv = it.next();
            if (!strList.contains(sv.getVariable())) it.remove();
        }

        // set series list
        seriesView.setItems(model.getVariables());

        // initialize the UI from the model
        paramBox.getSelectionModel().select(model.getParameter());
        titleField.setText(model.getName());
        initialValueField.setValue(model.getInitVal());
        finalValueField.setValue(model.getFinVal());
        runsField.setValue(model.getRuns());
        seriesGroup.selectToggle(model.getSeriesType() == NMAnalytic.SeriesType.ARITHMETIC ? arithBut : geomBut);
        xAxisField.setText(model.getXAxis());
        // if xAxis has a value, then the pick list value will be overridden
        if (xAxisField.getText() == null) {
            xAxisField.setText(model.getParameter());
            model.setXAxis(model.getParameter());
        }

        // bind the UI to the model
        model.parameterProperty().bind(paramBox.valueProperty());
        model.xAxisProperty().bind(xAxisField.textProperty());
        model.nameProperty().bind(titleField.textProperty());
        model.initValProperty().bind(initialValueField.valueProperty());
        model.finValProperty().bind(finalValueField.valueProperty());
        model.runsProperty().bind(runsField.valueProperty());

        // update launcher when name field changes
        titleField.textProperty().addListener(tfListener);

        // update table of values
        initialValueField.addEventHandler(ActionEvent.ACTION, (e) -> valuesRefresh());
        finalValueField.addEventHandler(ActionEvent.ACTION, (e) -> valuesRefresh());
        runsField.addEventHandler(ActionEvent.ACTION, (e) -> valuesRefresh());
        valuesRefresh();

        // series view toggles initially disabled
        setPlotTogglesDisable(true);
    }

    private ChangeListener<String> tfListener = (value, oldValue, newValue) -> {
        // Keeps the launcher's display of the sweep name in step with the title being typed.
        lcontrol.refresh();
    };

    private void unbindAll() {
        model.parameterProperty().unbind();
        model.nameProperty().unbind();
        model.initValProperty().unbind();
        model.finValProperty().unbind();
        model.runsProperty().unbind();
        model.xAxisProperty().unbind();
        titleField.textProperty().removeListener(tfListener);
    }

    /**
     * Refreshes the contents of the values table. If any of the initial, final, or number of runs
     * values are wrong, nothing happens (no error codes reported, etc.).
     */
    private void valuesRefresh() {
        valuesList.clear();

        // validate all three field - return nothing if not valid (no filling of error codes, etc.)
        Double initial = initialValueField.getValue().doubleValue();
        Double fin = finalValueField.getValue().doubleValue();
        Integer nruns = runsField.getValue().intValue();
        // The progression needs at least two runs (nruns - 1 is the divisor) and a strictly rising
        // range. Otherwise the table stays empty, since it was cleared above.
        if (initial == null || fin == null || nruns == null || nruns < 2 || fin <= initial) return;

        // calculate n values for the arithmetic (linear) progression
        Double d = (fin - initial)/(nruns - 1);
        Double v = initial;
        for (int i = 0; i < nruns; i++) {
            valuesList.add(v);
            v += d;
        }

        // redraw the table through its refreshable skin
        ((NVUtil.RefreshableSkin)valuesView.getSkin()).refresh();
    }

    @FXML
    private void addVar() {
        // get selected component
        String v = varView.getSelectionModel().getSelectedItem();
        if (v == null) return;
        // model to add to collection
        NMParamSweep.SweepVar sv = new NMParamSweep.SweepVar();
        sv.setVariable(v);
        // The series view shows this same list, so adding here updates it directly. The component
        // leaves the available list so it cannot be added twice.
        model.getVariables().add(sv);
        // remove from left view
        compList.remove(v);
        // clear selections
        varView.getSelectionModel().clearSelection();
        seriesView.getSelectionModel().clearSelection();
    }

    @FXML
    private void removeVar() {
        // get selected plot object
        NMParamSweep.SweepVar sv = seriesView.getSelectionModel().getSelectedItem();
        if (sv == null) return;
        // put back in component list
        compList.add(sv.getVariable());
        // remove from model list
        model.getVariables().remove(sv);
        // clear selections
        varView.getSelectionModel().clearSelection();
        seriesView.getSelectionModel().clearSelection();
    }

    /**
     * The cell representation in the value view.
     */
    static class SeriesCell extends ListCell<Number> {
        private SeriesCell() {}

        @Override
        protected void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells have their text cleared, so reused cells do not keep old values.
            if (empty || item == null) setText(null);
            else setText(item.toString());
        }
    }
}
