/*
 * Opens a modeless window where the user picks project parameters to optimize, gives each a range
 * and two starting guesses, and enters an objective expression and a tolerance. Rows move between
 * the available list and the model's own parameter list through handleAdd and handleRemove;
 * initData rebuilds both lists from the model and the project. run evaluates the guesses into a
 * simplex, builds an objective with funBuilder and starts a NelderMead search, which reports back
 * through the notify callbacks. The nelder property doubles as the running flag that enables and
 * disables the controls. OptimizeReflect exposes the same operations to scripts through the
 * runtime tools registry.
 */
package nova.runtime.view;

import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.util.ClockParams;
import MIRITO.display.JNSFXPanelFX;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.script.CompiledScript;
import javax.script.ScriptException;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMOptimize;
import nova.model.analytics.NMOptimize.OptParam;
import nova.model.components.NMParamSet;
import nova.model.components.NMParamSet.NMParam;
import nova.project.NMProject;
import nova.runtime.NRTMain;
import nova.runtime.reflect.RuntimeTools;
import nova.runtime.util.NelderMead;
import nova.util.NDErrorReporter;
import nova.util.NVUtil;
import nova.util.NumberField;

/**
 * The window is also the search's progress listener and one of the runtime's analytic tools, so
 * the runtime can reach it through getModel, initData, register and clear.
 */
public class NRTOptimize extends Stage implements NelderMead.Listener, AnalyticTool {
    @FXML private HBox hBox0, hBox1, hBox2, hBox3;
    @FXML private Button acceptBut, stopBut, resetBut, runBut;
    @FXML private Button addBut, removeBut;
    @FXML private TextField titleField;
    @FXML private ListView<NMParam> availView;
    @FXML private TableView<OptParam> selectedView;
    @FXML private TextField exprField;
    @FXML private NumberField toleranceField, minField, maxField, runField, valField;
    @FXML private TextField guess1Field, guess2Field, infoField;
    private NMOptimize model;
    private MainApp mainApp;
    private RuntimeTools rtTools;
    private NRTMain nrt;
    private NRTParamManager paramManager;
    /**
     * map of parameters in use
     */
    private HashMap<String, NMParam> params = new HashMap<>();
    private AnalyticsLauncherController lcontrol;
    private BorderPane page = new BorderPane();
    private ObservableList<NMParam> availList;
    /**
     * Each title edit refreshes the launcher controller; the listener is kept in a field so
     * unbindAll can remove the same instance.
     */
    private ChangeListener<String> tfListener = (ov, o, n) -> lcontrol.refresh();
    /**
     * This is the model's own list, assigned in initData, so adding and removing rows edits the
     * model directly.
     */
    private ObservableList<OptParam> optParams;
    /**
     * The project's current parameters; rows are matched to them by comparing OptParam.getParam
     * with NMParam.getIdent.
     */
    private ObservableList<NMParam> curParams;
    /**
     * Holds the active search; it is set back to null by handleStop or by the completion callback
     * built in run.
     */
    private ObjectProperty<NelderMead> nelder = new SimpleObjectProperty<>();
    /**
     * oldClockParams is a copy taken in initData; run installs clockParams in the runtime and the
     * completion callback reinstalls the copy.
     */
    private ClockParams clockParams, oldClockParams;


    /**
     * The window adds itself to the runtime's tools before its controls are built, so init can
     * rely on all runtime references being set.
     */
    public NRTOptimize(NMOptimize capsule, MainApp mainApp){
        this.model = capsule;
        this.mainApp = mainApp;
        this.paramManager = mainApp.getRuntime().getParamManager();
        this.rtTools = mainApp.getRuntimeTools();
        this.nrt = mainApp.getRuntime();
        nrt.addTool(this);
        lcontrol = mainApp.getCapsuleBuilder().getOptimizeLauncherController();
        init();
    }

    private void init(){
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource("Optimize1.fxml"));
        loader.setRoot(page);
        loader.setController(this);
        try {
            loader.load();
            setTitle("Optimizer");
            initModality(Modality.NONE);
            initOwner(mainApp.getRuntime());
            Scene scene = new Scene(page);
            setResizable(false);
            setScene(scene);
            runField.setInteger(true);
            // Clicking the title or tolerance field clears both selections, and the selection
            // listener below then releases the range and guess fields from their row.
            EventHandler<MouseEvent> selectionClearer = event -> {
                availView.getSelectionModel().clearSelection();
                selectedView.getSelectionModel().clearSelection();
            };
            // A non-null nelder means an optimization is running. While it runs, list editing,
            // accept, reset and run are disabled, and only stop and the progress box are usable.
            // The search ends on its own thread: the controls change on the FX thread.
            nelder.addListener((observable, oldValue, newValue) -> NVUtil.runOnFXThread(() -> {
                boolean runenabled = newValue != null;
                addBut.setDisable(runenabled);
                removeBut.setDisable(runenabled);
                acceptBut.setDisable(runenabled);
                stopBut.setDisable(!runenabled);
                resetBut.setDisable(runenabled);
                runBut.setDisable(runenabled);
                hBox2.setDisable(runenabled);
                hBox3.setDisable(!runenabled);
            }));
            titleField.setOnMouseClicked(selectionClearer);
            toleranceField.setOnMouseClicked(selectionClearer);
            availView.setSkin(new NVUtil.RefreshableSkin<>(availView));
            availView.setCellFactory(lv -> new AvailCell());
            TableColumn<OptParam,String> paramColumn = new TableColumn<>("Parameter");
            paramColumn.setCellValueFactory( new PropertyValueFactory("param") );
            TableColumn<OptParam,String> valColumn = new TableColumn<>("Value");
            valColumn.setCellValueFactory(new PropertyValueFactory("value"));
            selectedView.getColumns().addAll(paramColumn, valColumn);
            selectedView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            // optParams is assigned in initData, which sets the table items again once the model's
            // list is known.
            selectedView.setItems(optParams);
            // The min, max and guess fields are shared by all rows, so their bindings follow the
            // selection. The old row is unbound before the fields are cleared; otherwise clearing
            // them would also blank that row's values. The fields are filled from the new row
            // before binding, so the bind copies the row's own values back into it.
            selectedView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<OptParam>) (observable, oldValue, newValue) -> {
                OptParam oldOpt = oldValue, newOpt = newValue;
                if(oldOpt != null){
                    oldOpt.minValProperty().unbind();
                    oldOpt.maxValProperty().unbind();
                    oldOpt.guess1Property().unbind();
                    oldOpt.guess2Property().unbind();
                }
                minField.setText("");
                maxField.setText("");
                guess1Field.setText("");
                guess2Field.setText("");
                // The range and guess editor stays disabled with no row selected or while a search
                // runs.
                hBox2.setDisable(newOpt == null || nelder.get() != null);
                if(newOpt == null){
                    return;
                }
                minField.setValue(newOpt.getMinVal());
                maxField.setValue(newOpt.getMaxVal());
                guess1Field.setText(newOpt.getGuess1());
                guess2Field.setText(newOpt.getGuess2());
                newOpt.minValProperty().bind(minField.valueProperty());
                newOpt.maxValProperty().bind(maxField.valueProperty());
                newOpt.guess1Property().bind(guess1Field.textProperty());
                newOpt.guess2Property().bind(guess2Field.textProperty());
            });
            initData();
            // Scripts reach this window through the object registered under the model's name;
            // unbindAll removes the registration when the window closes.
            rtTools.register(model.nameProperty(), new OptimizeReflect());
            setOnCloseRequest(event -> {
                unbindAll();
                nrt.removeTool(this);
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initData(){
        NMProject project = mainApp.getProject();
        params.clear();
        clockParams = nrt.getClockParams();
        // The copy keeps the clock settings as they were before any search, so they can be
        // restored after the optimizer has run with its own settings.
        oldClockParams = new ClockParams(clockParams);
        curParams = project.getCurrentParams().getParams();
        titleField.setText(model.getName());
        titleField.textProperty().addListener(tfListener);
        model.nameProperty().bind(titleField.textProperty());
        exprField.setText(model.getExpr());
        model.exprProperty().bind(exprField.textProperty());
        toleranceField.setValue(model.getTolerance());
        model.toleranceProperty().bind(toleranceField.valueProperty());
        optParams = model.getParams();
        selectedView.setItems(optParams);
        availList = FXCollections.observableArrayList();
        NMParam param;
        // The labelled continue skips the add below once a parameter is found among the rows.
        outer:
        for(NMParam p : curParams){
            if(!(param = p).isSlider()){
                for(OptParam opt : optParams){
                    if(param.getIdent().equals(opt.getParam())){
                        params.put(param.getIdent(), param);
                        continue outer;
                    }
                }
                availList.add(param);
            }
        }
        // The sort ignores case, so "alpha", "Beta", "gamma" stay in that order.
        availList.sort((Comparator<NMParamSet.NMParam>)(p1, p2)-> p1.getIdent().compareToIgnoreCase(p2.getIdent()));
        availView.setItems(availList);
    }

    private void unbindAll(){
        model.nameProperty().unbind();
        model.exprProperty().unbind();
        model.toleranceProperty().unbind();
        titleField.textProperty().removeListener(tfListener);
        rtTools.unregister(model.nameProperty());
    }

    @FXML
    private void handleAdd(){
        // The selection is cleared and the item taken out of the list before the null checks;
        // removing null from the list changes nothing.
        NMParam param = availView.getSelectionModel().getSelectedItem();
        availView.getSelectionModel().clearSelection();
        availList.remove(param);
        if(param==null){
            return;
        }
        String paramName;
        if((paramName = param.getIdent()) == null){
            return;
        }
        params.put(paramName, param);
        OptParam optParam = new OptParam();
        optParam.setParam(paramName);
        // The parameter's text must parse as a number, or NumberFormatException escapes. The
        // bounds of ±1e100 leave the search effectively unbounded.
        optParam.setValue(Double.parseDouble(param.getValue()));
        optParam.setMinVal(-1e100);
        optParam.setMaxVal(1e100);
        Double val = Double.parseDouble(param.getValue());
        // The guesses are half and one and a half times the current value: 4.0 gives "2.0" and
        // "6.0", and -4.0 gives "-2.0" and "-6.0". A zero value would give two equal guesses, so
        // it uses -1.0 and 1.0 instead.
        optParam.setGuess1(Double.toString(val==0.0? -1.0: val*.5));
        optParam.setGuess2(Double.toString(val==0.0? 1.0: val*1.5));
        model.getParams().add(optParam);
        selectedView.getSelectionModel().clearSelection();
        ((NVUtil.RefreshableSkin) availView.getSkin()).refresh();
        availView.refresh();
    }

    @FXML
    private void handleRemove(){
        OptParam optParam;
        if((optParam = selectedView.getSelectionModel().getSelectedItem()) == null){
            return;
        }
        for(NMParam param : curParams){
            if(optParam.getParam().equals(param.getIdent())){
                params.remove(param.getIdent());
                availList.add(param);
                break;
            }
        }
        model.getParams().remove(optParam);
        availList.sort((Comparator<NMParamSet.NMParam>)(p1, p2)-> p1.getIdent().compareToIgnoreCase(p2.getIdent()));
        availView.getSelectionModel().clearSelection();
        selectedView.getSelectionModel().clearSelection();
    }

    @Override
    @FXML
    public void handleAccept(){
        for(OptParam cp : optParams){
            for(NMParam param : curParams){
                if(cp.getParam().equals(param.getIdent())){
                    param.setValue(cp.getValue().toString());
                    break;
                }
            }
        }
        nrt.loadScripts();
    }

    @FXML
    private void handleReset(){
        NSScope scope = nrt.getCapsule().scope;
        for(OptParam cp : optParams){
            for(NMParam param : curParams){
                if(cp.getParam().equals(param.getIdent())){
                    paramManager.restoreParam(param);
                    cp.setValue(Double.parseDouble(param.getValue()));
                    scope.put(cp.getParam(), Double.parseDouble(param.getValue()));
                    break;
                }
            }
        }
        clear();
    }

    @FXML
    private void handleStop(){
        // The stop button is enabled only while nelder is non-null; setting it to null re-enables
        // the editing controls through the listener in init.
        nelder.get().stop();
        nelder.set(null);
    }

    @FXML
    private void handleRun(){
        run(null);
    }

    /**
     * synch is null for the Run button; a scripted run passes a ToolSynch, which the completion
     * callback notifies. Every run starts with handleReset, so the search begins from restored
     * parameter values. A zero tolerance is rejected. A guess that fails to evaluate has already
     * been reported by getGuess, and the run then stops.
     */
    private void run(AnalyticTool.ToolSynch synch){
        handleReset();
        Double tolerance;
        if((tolerance = toleranceField.getValue().doubleValue()) == 0.0){
            NDErrorReporter.report("Tolerance must be greater than 0.", "Error in Tolerance Field");
            return;
        }
        Double[] loArray, hiArray;
        loArray = new Double[optParams.size()];
        hiArray = new Double[optParams.size()];
        Double[] guesses;
        int i = 0;
        ArrayList<Double[]> guessList = new ArrayList<>();
        for(OptParam optParam : optParams){
            guesses = new Double[2];
            guesses[0] = getGuess(optParam, 1);
            guesses[1] = getGuess(optParam, 2);
            if(guesses[0] == null || guesses[1] == null){
                return;
            }else {
                guessList.add(guesses);
            }
        }
        // Guess pairs, bounds and the variable names in funBuilder are all taken in optParams
        // order, so index k means the same parameter in the simplex, loArray, hiArray and the
        // objective's input array.
        List<Double[]> simplex = NelderMead.generateSimplex(guessList);
        i =0;
        for(OptParam optParam : optParams){
            loArray[i] = optParam.getMinVal();
            hiArray[i++] = optParam.getMaxVal();
        }
        try {
            Function<Double[], Double> f = funBuilder(optParams, exprField.getText());
            // The optimizer's clock settings are installed before the search starts; both
            // completion callbacks clear nelder and restore oldClockParams, and the scripted one
            // then notifies the synch.
            nrt.setClockParams(clockParams);
            nelder.set(new NelderMead(f, loArray, hiArray, tolerance, this, nrt, synch==null?
                    ()->{nelder.set(null);nrt.setClockParams(oldClockParams);} :
                    ()->{nelder.set(null);nrt.setClockParams(oldClockParams);synch.notifyX();}));
            nrt.markPendingReload();
            nelder.get().optimize(simplex, 100);
        }catch (Exception e){
            NDErrorReporter.report(e, "Error in Objective");
        }
    }

    /**
     * which selects the first guess for 1 and the second for any other value; null tells run to
     * abort.
     */
    private Double getGuess(OptParam param, int which){
        Double val;
        try{
            // The guess text is evaluated as an expression. A result that is not a number fails
            // the cast inside this try, so it is reported like an evaluation error.
            val = ((Number)Engine.eval(which==1?param.getGuess1():param.getGuess2())).doubleValue();
        }catch (Exception e){
            nrt.getErrorReporter().reportError(e, "Evaluation Error in " + param.getParam() + " Guess " +which);
            return null;
        }
        return val;
    }

    /**
     * The objective is compiled once. Each call writes vals into the scope under the row names and
     * into the matching project parameters, runs the model with runAndWait(true), and then
     * evaluates the expression in that scope. For example, with names ["k", "r"] and vals [0.5,
     * 2.0], the scope gets k=0.5 and r=2.0 before the model runs. A compile failure is reported
     * here and rethrown, and run's catch reports it again.
     */
    private Function<Double[], Double> funBuilder(List<OptParam> optParams, String objValue){
        NSScope scope = nrt.getCapsule().scope;
        try {
            CompiledScript compiled = Engine.compile(objValue);
            String[] vars = optParams.stream().map(OptParam::getParam).toArray(String[]::new);
            return (Double[] vals)->{
                int i = 0;
                for(String s: vars){
                    scope.put(s, vals[i]);
                    NMParam p;
                    if((p = params.get(s)) != null){
                        p.setValue(vals[i].toString());
                    }
                    i++;
                }
                try {
                    nrt.runAndWait(true);
                    return (Double) compiled.eval(scope);
                } catch (ScriptException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            };
        }catch (Exception e){
            e.printStackTrace();
            NDErrorReporter.report(e, "Error in objective");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void clear() {
        // runField is a JavaFX control, so it is cleared on the FX thread.
        Platform.runLater(() -> runField.clearText());
    }

    @Override
    public void notify(Double[] values) {
        new JNSFXPanelFX.Synch(()->{
            int i = 0;
            for(OptParam optParam : optParams){
                optParam.setValue(values[i++]);
            }
            selectedView.refresh();
        }).schedule();
    }

    @Override
    public void notify(int iter) {
        // The counter shows iter-1, so iteration 1 appears as 0; the other progress callbacks post
        // the same way to the FX thread.
        Platform.runLater(()->{
            runField.setValue(iter-1);
        });
    }

    @Override
    public void notify(int iter, Double val) {
        Platform.runLater(()->{
            runField.setValue(iter-1);
            valField.setValue(val);
        });
    }

    @Override
    public void notify(int iter, String info, Double val) {
        Platform.runLater(()->{
            runField.setValue(iter-1);
            infoField.setText(info);
            valField.setValue(val);
        });
    }

    @Override
    public void notify(String info) {
        Platform.runLater(()->infoField.setText(info));
    }

    @Override
    public NMAnalytic getModel() {
        return model;
    }

    @Override
    public void register() {
        rtTools.register(model.nameProperty(), new OptimizeReflect());
    }

    /**
     * Shows each parameter by its identifier and clears the text for empty cells, so a reused cell
     * never keeps a stale name.
     */
    static class AvailCell extends ListCell<NMParam> {

        private AvailCell() {
        }

        @Override
        protected void updateItem(NMParam item, boolean empty) {
            super.updateItem(item, empty);
            if(item != null){
                setText(item.getIdent());
            }else{
                setText(null);
            }
        }

    }


    /**
     * The script-facing interface, registered with rtTools under the model's name. Its setters
     * edit rows by parameter name, and reset and accept share the button handlers.
     */
    public class OptimizeReflect {

        public OptimizeReflect(){
        }

        public void init(){
            // Reloads the window from the model and project through JNSFXPanelFX.runASAP.
            JNSFXPanelFX.runASAP(()->initData());
        }

        public void run() throws ScriptException {
            // The scheduled task hands its own ToolSynch to run, so the completion callback can
            // notify it.
            new AnalyticTool.ToolSynch().schedule((AnalyticTool.ToolSynch synch)->{
                NRTOptimize.this.run(synch);
            });
        }

        public void setGuess1(String paramName, Double val){
            setProp(paramName, val, (OptParam p, Double v)->p.setGuess1(Double.toString(v)));
        }

        public void setGuess2(String paramName, Double val){
            setProp(paramName, val, (OptParam p, Double v)->p.setGuess2(Double.toString(v)));
        }

        public void setMax(String paramName, Double val){
            setProp(paramName, val, (OptParam p, Double v)->p.setMaxVal(v));
        }

        public void setMin(String paramName, Double val){
            setProp(paramName, val, (OptParam p, Double v)->p.setMinVal(v));
        }

        public void reset(){
            handleReset();
        }

        public void accept(){
            handleAccept();
        }

        /**
         * These setters change clockParams, which run installs for the next search; initData
         * fetches clockParams again, so a later init replaces them.
         */
        public void setStart(double start){
            clockParams.loProperty().set(start);
        }

        public void setEnd(double end){
            clockParams.hiProperty().set(end);
        }

        public void setDt(double dt){
            clockParams.dtProperty().set(dt);
        }

        /**
         * Only the first row with that name is changed, and an unknown name is ignored. A selected
         * row has its properties bound to the shared fields, and JavaFX refuses to set a bound
         * property. So the row is deselected to release the bindings, changed, and then
         * reselected, which reloads the fields from the new value and binds them again.
         */
        private void setProp(String param, Double v, BiConsumer<OptParam, Double> consumer){
            for(OptParam op : optParams){
                if(param.equals(op.getParam())) {
                    if (op.equals(selectedView.getSelectionModel().getSelectedItem())) {
                        selectedView.getSelectionModel().clearSelection();
                        consumer.accept(op, v);
                        selectedView.getSelectionModel().select(op);
                    } else {
                        consumer.accept(op, v);
                    }
                    return;
                }
            }
        }
    }
}
