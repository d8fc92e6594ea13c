/*
 * Connects the runtime window's FXML controls to an NRTMain frame and the MainApp: clock fields,
 * the integration method box, the speed slider, the run buttons, five analytics launcher panes and
 * the file, tool and window menus. FXML calls initialize first to attach listeners and load the
 * launchers, and init must then supply the frame, app and script properties before any listener
 * that forwards to the frame can fire. The clock settings live in one ClockParams: fieldAction
 * rebuilds it from the fields and setClockParams writes it back, with changeFlag and running
 * keeping that loop from running nested or mid-run. Menu handlers hand their work to MainApp,
 * SaveOutputController, ControlMap and BlackBoxController.
 */
package nova.runtime.view;

import MIRITO.Clock;
import MIRITO.comp.util.ClockParams;
import MIRITO.display.JNSFXPanelFX;
import MIRITO.util.NSQuitException;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.script.ScriptException;

import nova.MainApp;
import nova.auth.CheckForUpdates;
import nova.bbox.BlackBoxController;
import nova.bbox.BlackBoxHandle;
import nova.model.components.NMParamSet;
import nova.project.NMProject;
import nova.project.NMRTParams;
import nova.runtime.NRTMain;
import nova.runtime.r.RConsole;
import nova.util.NDErrorReporter;
import nova.util.NumberField;
import nova.view.TextViewerController;

public class NovaRunTimeController {
    
    /**
     * Set by init; the slider and button listeners call frame, so init has to run before the user
     * touches them.
     */
    private MainApp mainApp;
    private NRTMain frame;
    
    @FXML // fx:id="mainPane"
    private BorderPane mainPane;

    @FXML // fx:id="menuBar"
    private MenuBar menuBar;
    
    @FXML // fx:id="rConsoleItem"
    private MenuItem rConsoleItem;

    @FXML // fx:id="blackBox"
    private MenuItem blackBox;

    @FXML // fx:id="controlBox"
    private FlowPane controlBox;

    @FXML // fx:id="splitPane"
    private SplitPane splitPane;

    @FXML // fx:id="window"
    private Menu window;

    @FXML // fx:id="reload"
    private Button reload;

    @FXML // fx:id="reset"
    private Button reset;

    @FXML // fx:id="run"
    private Button run;

    @FXML // fx:id="cont"
    private Button cont;

    @FXML // fx:id="stop"
    private Button stop;

    @FXML // fx:id="step"
    private Button step;

    @FXML // fx:id="start"
    private NumberField start;

    @FXML // fx:id="end"
    private NumberField end;

    @FXML // fx:id="dt"
    private NumberField dt;

    @FXML // fx:id="debugBox"
    private CheckBox debugBox;

    @FXML // fx:id="autoBox"
    private CheckBox autoBox;

    @FXML // fx:id="current"
    private TextField current;
    
    @FXML // fx:id="runField"
    private TextField runField;

    @FXML // fx:id="speeder"
    private Slider speeder;

    @FXML // fx:id="methodBox"
    private ComboBox<Clock.Method> methodBox;

    @FXML // fx:id="left"
    private StackPane left;

    @FXML // fx:id="right"
    private ScrollPane right;

    @FXML // fx:id="paramPane"
    private BorderPane paramPane;

    @FXML // fx:id="paramLabel"
    private Label paramLabel;

    @FXML // fx:id="paramView"
    private TableView<NMParamSet.NMParam> paramView;

    @FXML // fx:id="paramRestoreBtn"
    private Button paramRestoreBtn;

    @FXML // fx:id="graphPane"
    private TitledPane graphPane;

    @FXML // fx:id="sweepPane"
    private TitledPane sweepPane;

    @FXML // fx:id="batchPane"
    private TitledPane batchPane;
    
    @FXML // fx:id="optPane"
    private TitledPane optPane;
    
    @FXML // fx:id="curvePane"
    private TitledPane curvePane;

    @FXML // fx:id="recents"
    private Menu recents;
    
    @FXML // fx:id="browse"
    private MenuItem browse;

    /**
     * Defaults are lo 0, hi 20, dt 1, delay 0 and Euler; fieldAction and setClockParams replace
     * the whole object instead of changing it in place.
     */
    private ClockParams params = new ClockParams(0, 20, 1, 0, Clock.Method.Euler);
    private ObservableList<Clock.Method> methods;
    /**
     * Cleared while fieldAction runs so that a second call, started by a field change during the
     * write-back, returns at once.
     */
    private boolean changeFlag = true;
    /**
     * While true, edits to the clock fields are ignored; setRunning changes it.
     */
    private boolean running = false;
    private NumberFormat nf;
    private StringProperty js;
    private StringProperty json;
    private StringProperty globals;
    /**
     * Built on the first request to view the script and reused afterwards, so only one viewer
     * window exists.
     */
    private Stage dialogStage = null;
    private TextViewerController controller = null;
    /**
     * Keyed by the lowercased fx:id of each control button, e.g. "reload", "run", "cont".
     */
    private HashMap<String,Button> buttonMap = new HashMap<String,Button>();

    private NRTParamManager paramManager;

    private AnalyticsLauncherController sweepLaunchController;
    private AnalyticsLauncherController batchLaunchController;
    private AnalyticsLauncherController graphLaunchController;
    private AnalyticsLauncherController optimizeLaunchController;
    private AnalyticsLauncherController curveFitLaunchController;
    /**
     * Filled in initialize in the order graph, sweep, batch, optimize, curve fit; disableAnalytics
     * walks it.
     */
    private TitledPane[] analyticsPanes; 
    
    private RConsole rConsole = null;
    
    /**
     * Non-null while a black box is open; handleOpenBB only builds a new one when this is null,
     * and killBB clears it.
     */
    private BlackBoxController bbController = null;

    /**************************************************************************
     * 
     * Initialization
     * 
     *************************************************************************/

    @FXML
    private void initialize() {
        // Uses the default locale's grouping and decimal marks and prints up to 10 fraction
        // digits, so small times and large run counts display without exponents.
        nf = DecimalFormat.getInstance();
        nf.setMaximumFractionDigits(10);

        // input fields and control buttons
        Node[] nodes = {start,end,dt,current,methodBox,runField};
        // These six buttons are the only ones registered in buttonMap and the only ones whose
        // clicks go to the frame.
        Button[] buttons = {reload,reset,run,cont,stop,step};
        analyticsPanes = new TitledPane[] {graphPane,sweepPane,batchPane,optPane,curvePane};
        
        // setup method selection
        methods = FXCollections.observableArrayList();
        // The list order here is the order the user sees in the method box.
        methods.addAll(Clock.Method.Euler,Clock.Method.RK4,Clock.Method.RK2,Clock.Method.Discrete);
        methodBox.setItems(methods);
        // Discrete stepping uses a fixed step of 1, so choosing it sets dt to 1.0 and locks the
        // field; any other method unlocks it again.
        methodBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue.equals(Clock.Method.Discrete)) {
                dt.setValue(1.0);
                dt.setDisable(true);
            } else {
                dt.setDisable(false);
            }
        });
        
        // setup speed slider
        speeder.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Each slider move is turned into a delay and stored in params and in the frame, so a
            // clock that is already running picks up the new speed; e.g. speed 100 gives delay 1.
            Double delay = speedToDelay(speeder.getValue());
            params.delayProperty().set(delay);
            frame.setClockDelay(delay);
        });
        
        // setup buttons
        for(Button button : buttons) {
            // Lowercasing the id lets button("run") or button("cont") find the control no matter
            // how the fx:id is capitalised.
            buttonMap.put(button.getId().toLowerCase(), button);
            // The frame gets the raw event and works out which button was pressed; the event is
            // consumed after it is handled.
            button.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                frame.onButtonClicked(event);
                event.consume();
            });
        }
        
        // setup close for text fields
        for(Node node : nodes) {
            // click off a text field
            node.focusedProperty().addListener((observable, oldValue, newValue) -> {
                // Edits are committed when a field loses focus, not on each keystroke; gaining
                // focus does nothing.
                if(!newValue) {
                    fieldAction();
                }
            });
        }
        
        // load tools
        loadTools();
        // browse is checked for null before use, because the FXML may not define that menu item.
        if(!MainApp.modelsFolder.exists() && browse != null) {
            browse.setDisable(true);
        }
    }
    
    /**
     * Returns null for an id that is not one of the six registered buttons.
     */
    public Button button(String btnId) {
        return buttonMap.get(btnId);
    }
    
    /**
     * Enables every registered button, even ones that were disabled elsewhere.
     */
    public void buttonEnable() {
        for(Button button : buttonMap.values()) {
            button.setDisable(false);
        }
    }
    

    /**
     * Call once after the FXML is loaded; it stores the shared script properties that the
     * NovaScript viewer joins together, and it gives the parameter manager the split pane and
     * table it controls.
     */
    public void init(NRTMain frame, MainApp mainApp, StringProperty js, StringProperty json, StringProperty globals) {
        this.frame = frame;
        this.mainApp = mainApp;
        this.js = js;
        this.json = json;
        this.globals = globals;
        paramManager =
                new NRTParamManager(frame, mainApp, splitPane, paramPane, paramView, paramLabel, paramRestoreBtn);
    }
    
    /**
     * Does nothing without a project; otherwise it moves the divider to the saved position first
     * and then binds the project's value to the divider, so later drags are recorded and the saved
     * value is not overwritten by the current position.
     */
    public void recordRTParams() {
        NMProject project;
        
        if((project = mainApp.getProject()) == null)
            return;
        
        NMRTParams rtParams = project.getRtParams();
        
        splitPane.setDividerPosition(0,rtParams.getSplitLocation());
        rtParams.splitLocationProperty().bind(splitPane.getDividers().get(0).positionProperty());
        
    }
    
    // load the analytics launchers into their panes
    private void loadTools() {
        FXMLLoader loader;
        
        try {
            // Each launcher gets a new loader because one load creates one node tree with its own
            // controller, and every pane needs its own copy.
            loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("runtime/view/AnalyticsLauncher.fxml"));
            loader.load();
            graphLaunchController = loader.<AnalyticsLauncherController>getController();
            Pane main = graphLaunchController.getMain();
            graphPane.setContent(main);
            
            loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("runtime/view/AnalyticsLauncher.fxml"));
            loader.load();
            sweepLaunchController = loader.<AnalyticsLauncherController>getController();
            main = sweepLaunchController.getMain();
            sweepPane.setContent(main);
            
            loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("runtime/view/AnalyticsLauncher.fxml"));
            loader.load();
            batchLaunchController = loader.<AnalyticsLauncherController>getController();
            main = batchLaunchController.getMain();
            batchPane.setContent(main);
            
            loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("runtime/view/AnalyticsLauncher.fxml"));
            loader.load();
            optimizeLaunchController = loader.<AnalyticsLauncherController>getController();
            main = optimizeLaunchController.getMain();
            optPane.setContent(main);
            
            loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("runtime/view/AnalyticsLauncher.fxml"));
            loader.load();
            curveFitLaunchController = loader.<AnalyticsLauncherController>getController();
            main = curveFitLaunchController.getMain();
            curvePane.setContent(main);

            
            // An IOException ends the loading at the launcher that failed, so panes after it keep
            // no content and their getter returns null.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }

    /**************************************************************************
     * 
     * Handlers
     * 
     *************************************************************************/

    // *******
    // Workspace Scripts
    // *******    

    @FXML
    private void handleViewNovaScript() {
        // The viewer is built only on the first call; later calls just show the existing window
        // and bring it to the front.
        if(dialogStage == null) {
            try {
                // Load the fxml file and create a new stage for the popup dialog.
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(MainApp.class.getResource("view/TextViewer.fxml"));
                BorderPane viewer = (BorderPane) loader.load();

                
                dialogStage = new Stage();
                dialogStage.setTitle("NovaScript Program");
                dialogStage.initModality(Modality.NONE);
                dialogStage.initOwner(mainApp.getPrimaryStage());
                Scene scene = new Scene(viewer);
                dialogStage.setScene(scene);
                
                // build text
                controller = loader.<TextViewerController>getController();
                StringProperty property = controller.init(dialogStage);
                // The bound text stays current: globals, then js, a newline, then json, and any
                // change to one of the three updates the viewer.
                property.bind(globals.concat(js).concat("\n").concat(json));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        dialogStage.show();
        dialogStage.toFront();
    }
    
    @FXML
    private void handleRConsole() {
        // Uses the console supplied through setRConsole.
        rConsole.scrollIntoView();
        rConsole.show();
        rConsole.toFront();
    }

    // *******
    // Open/Close WS
    // *******    

    @FXML
    private void handleReload() {
        // Reloads the workspace and keeps the current slider values.
        frame.reloadPreservingSliders();
    }

    @FXML
    private void handleClose() {
        // In player mode, closing the runtime view means quitting, which goes through the
        // confirmation in handleExit.
        if(MainApp.playerMode) {
            handleExit();
        } else {
            frame.close();
        }
    }

    @FXML
    private void handleSaveOutputSetup() {
        // The setup variants always show the setup dialog and save only if it returns true; the
        // plain variants below show it only when nothing is set up yet.
        SaveOutputController outController = new SaveOutputController();
        if(outController.init(mainApp)) {
            SaveOutputController.handleSave(mainApp,true);
        }
    }
    
    @FXML
    private void handleSaveOutput() {
        // Stays true when output is already set up, so the save runs without a dialog.
        boolean ok = true;
        if(!SaveOutputController.isSetup(mainApp, true)) {
            SaveOutputController outController = new SaveOutputController();
            ok = outController.init(mainApp);
        }
        if(ok)
            SaveOutputController.handleSave(mainApp, true);
    }

    @FXML
    private void handleSaveSnapshotSetup() {
        // The false flag selects the snapshot settings, matching handleSnapshotOutput; output uses
        // true.
        SaveOutputController controller = new SaveOutputController();
        if(controller.init(mainApp,false)) {
            SaveOutputController.handleSave(mainApp,false);
        }
    }
    
    @FXML
    private void handleSnapshotOutput() {
        boolean ok = true;
        if(!SaveOutputController.isSetup(mainApp, false)) {
            SaveOutputController outController = new SaveOutputController();
            ok = outController.init(mainApp, false);
        }
        if(ok)
            SaveOutputController.handleSave(mainApp, false);
    }
    
    @FXML
    private void handleControlSetup() {
        // ControlMap does all its work inside init.
        ControlMap controller = new ControlMap();
        controller.init(mainApp);
    }

    @FXML
    private void handleResetZoom() {
        // Resets the canvas view through the frame.
        frame.getNRTCanvas().resetView();
    }
    
    // *******
    // Action Controls
    // *******    

    @FXML
    private void fieldAction() {
        // Edits are skipped while the clock runs and while an earlier call is still writing values
        // back.
        if(!changeFlag || running)
            return;

        changeFlag = false;

        ClockParams params = this.params;

        try {
            Double lo = start.getValue().doubleValue();
            Double hi = end.getValue().doubleValue();
            Double dt = this.dt.getValue().doubleValue();
            // The delay is read from the slider again, not taken from the old params, so the new
            // object holds the speed shown on screen.
            Double delay = speedToDelay(speeder.getValue());
            Clock.Method method = methodBox.getValue();

            params = new ClockParams(lo,hi,dt,delay,method);
            this.params = params;

            // The frame is told about a change only when all the values parsed.
            frame.clockChanged();
        } catch (NumberFormatException e) {
        }

        // Runs even after a parse failure, so the frame is marked resettable in both cases.
        frame.setResettable();

        // Writes the cleaned-up values back, e.g. dt 1.0 for Discrete, and sets the slider from
        // the stored delay.
        setClockParams(params);
        changeFlag = true;
    }

    /**
     * Setting the slider fires the speed listener when its value changes, which stores a delay
     * computed again from the integer speed; e.g. delay 0.5 gives speed 316, which gives delay
     * about 0.5003.
     */
    public void setClockParams(ClockParams params) {
        this.params = params;

        start.setValue(params.getLo());
        end.setValue(params.getHi());
        dt.setValue(params.getDt());
        methodBox.setValue(params.getMethod());
        speeder.setValue(delayToSpeed(params.getDelay()));
    }

    /**
     * delay = -log10(speed/1000), limited to the range 0 to 2.230: speed 1000 gives 0, speed 10
     * gives 2, speed 1 gives 3, which is cut to 2.230, and speed 0 gives infinity, which is also
     * cut to 2.230.
     */
    public static double speedToDelay(double speed) {
        return Math.max(0,Math.min(2.230,-Math.log10(speed/1000)));
    }

    /**
     * The inverse, cut to an integer: delay 0 gives 1000 and delay 1 gives 100; the top delay
     * 2.230 maps to 0 so the slider goes back to its minimum, where the formula would give 5.
     */
    public static int delayToSpeed(double delay) {
        if(delay == 2.230)
            return 0;
        return (int) (Math.pow(10, -delay)*1000);
    }

    /**
     * Returns the left and right panes, in that order.
     */
    public Node[] getPanes() {
        return new Node[]{left,right};
    }

    public Clock.Method getSelectedMethod() {
        return methodBox.getValue();
    }
    
    public void setSelectedMethod(Clock.Method method) {
        methodBox.setValue(method);
    }

    /**
     * The method box's live value property, so callers can bind to it or listen to it.
     */
    public ObjectProperty<Clock.Method> getMethodProperty() {
        return methodBox.valueProperty();
    }
    
    public void setRun(Clock clock) {
        // Posted to the FX thread because the clock may report from another thread; the count is
        // read now, as the run may be over (and counted) before the FX thread gets to it.
        int run = clock.runctr;
        Platform.runLater(() -> runField.setText(nf.format(run)));
    }

    public void setTime(Clock clock) {
        // The displayed time is capped at hi so an overshoot shows the end time; e.g. hi 20 and
        // current 20.5 display 20. If that fails, the clock is cleaned up and the update is tried
        // once more.
        JNSFXPanelFX.Synch s = new JNSFXPanelFX.Synch(() -> {
            try {
                current.setText(nf.format(Math.min(clock.hi,clock.current)));
            } catch(Exception e) {
                clock.cleanup();
                current.setText(nf.format(Math.min(clock.hi,clock.current)));
            }
        });

        s.schedule();
    }

    public ClockParams getClockParams() {
        return params;
    }

    /**
     * Moves focus to the main pane, so a focused field loses focus and commits its edit through
     * the focus listener.
     */
    public void focusAction() {
        mainPane.requestFocus();
    }

    /**
     * Blanks the run counter the same scheduled way setTime updates the time.
     */
    public void clearRuns() {
        new JNSFXPanelFX.Synch(() -> runField.setText("")).schedule();
    }
    
    /**
     * After restoring the parameters, the saved divider position is applied again and the binding
     * set up again.
     */
    @FXML
    private void handleParamRestore() {
        paramManager.handleParamRestore();
        recordRTParams();
    }
    
    public NRTParamManager getParamManager() {
        return paramManager;
    }
    
    public AnalyticsLauncherController getSweepLauncherController() {
        return sweepLaunchController;
    }
    
    public AnalyticsLauncherController getBatchLauncherController() {
        return batchLaunchController;
    }

    public AnalyticsLauncherController getGraphLauncherController() {
        return graphLaunchController;
    }
    
    public AnalyticsLauncherController getOptimizeLauncherController() {
        return optimizeLaunchController;
    }
    
    public AnalyticsLauncherController getCurveFitLauncherController() {
        return curveFitLaunchController;
    }
    
    public Menu getWindowMenu() {
        return window;
    }
    
    /**
     * Enables or disables all five analytics panes together.
     */
    public void disableAnalytics(boolean disable) {
        for(TitledPane pane : analyticsPanes) {
            pane.setDisable(disable);
        }
    }
    
    public CheckBox getDebugBox() {
        return debugBox;
    }
    
    public FlowPane getControlBox() {
        return controlBox;
    }
    
    /**
     * Removes the control bar from the top of the main pane and returns it so the caller can put
     * it somewhere else; insertControlPane puts it back and enables it.
     */
    public FlowPane extractControlBox() {
        mainPane.setTop(null);
        return controlBox;
    }
    
    public BooleanProperty debugModeProperty() {
        return debugBox.selectedProperty();
    }
    
    public boolean isDebugMode() {
        return debugBox.isSelected();
    }
    
    public boolean isAutoMode() {
        return autoBox.isSelected();
    }
    
    public void insertControlPane() {
        controlBox.setDisable(false);
        mainPane.setTop(controlBox);
    }
    
    public void disableMode(boolean disabled) {
    }
    
    public boolean isRunning() {
        return running;
    }

    /**
     * Only the flag matters to this class: while it is true, fieldAction returns at once.
     */
    public void setRunning(boolean running) {
        this.running = running;
        disableMode(running);
    }
    
    public BooleanProperty autoModeProperty() {
        return autoBox.selectedProperty();
    }
    
    @FXML
    private void handleOpen() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("NMD files (*.nmd)", "*.nmd");
        fileChooser.getExtensionFilters().add(extFilter);
        // The dialog starts in the working directory and shows only .nmd files; if the user
        // cancels, file is null and nothing is opened.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
        File file = fileChooser.showOpenDialog(mainApp.getPrimaryStage());

        
        if(file != null) 
            mainApp.openProjectFile(file);
        
    }
    
    @FXML
    public boolean handleSave() {
        boolean success;
        
        String localName = mainApp.getProjectName();
        if(localName == "Untitled") {
            success = handleSaveAs();
        } else {
            File file = mainApp.getProjectFile();
            success =  mainApp.saveProjectFile(file);
        }
        
        if(success)
            mainApp.getProject().clearDirty();
        
        return success;
    }

    @FXML
    private boolean handleSaveAs() {
        FileChooser fileChooser = new FileChooser();
        
        String localName = mainApp.getProjectName();
        // An untitled project uses its main capsule's model name as the proposed file name, and
        // the dialog starts in the folder of the project's current file.
        if(localName.equals("Untitled")) {
            localName = mainApp.getProject().getMainCapsule().getModelName();
        }
        if(localName != "Untitled") {
            fileChooser.setInitialFileName(localName);
            fileChooser.setInitialDirectory(mainApp.getProjectFile().getParentFile());
        }
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("NMD files (*.nmd)", "*.nmd");
        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showSaveDialog(mainApp.getPrimaryStage());
        
        if(file == null)
            return false;
        
        // The extension is added when it is missing, e.g. "model" becomes "model.nmd"; a name that
        // already ends in .nmd is left as it is.
        if(!file.getPath().endsWith(".nmd"))
            file = new File(file.getPath()+".nmd");
        
        return mainApp.saveProjectFile(file);
    }
    
    @FXML
    private void handleSaveSliders() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Save Sliders");
        alert.setHeaderText("Are You Sure?");
        alert.setContentText("This action cannot be undone.");
        
        
        // The confirmation stays on top so it cannot end up hidden behind the runtime window.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.setAlwaysOnTop(true);
        
        Optional<ButtonType> result = alert.showAndWait();
        // Only an explicit OK saves; closing the dialog or cancelling leaves the sliders
        // unchanged.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            frame.saveSliders();
        }
    }
    
    @FXML
    public void handleOpenBB() {
        try {
            // Only one black box can be open at a time: the run state is switched before building
            // the controller, and both the root menu item and this one are disabled afterwards so
            // it cannot be opened again.
            if(bbController == null) {
                mainApp.runState.set(MainApp.RunState.BBPLATFORM);
                bbController = new BlackBoxController(mainApp,mainApp.getModelNameExpression().get(),mainApp.getProject(),true);
                
                mainApp.getRootController().disableBB(true);
                disableBB(true);
            }
        } catch (ScriptException | IOException | InterruptedException e) {
            NDErrorReporter.report(e,"Runtime Error");
        } catch(NSQuitException e) {
            return;
        }
    }
    
    /**
     * Only closes the black box window; killBB is what clears the controller, sets the run state
     * back to EMPTY, enables the menu items again and removes the frame's black box handle.
     */
    public void hideBB() {
        bbController.close();
    }

    public void killBB() {        
        bbController = null;
        mainApp.runState.set(MainApp.RunState.EMPTY);
        mainApp.getRootController().disableBB(false);
        frame.setBlackBoxHandle((BlackBoxHandle) null);
        disableBB(false);    
    }

    public void disableBB(boolean b) {
        blackBox.setDisable(b);
    }
    
    @FXML
    private void handleCheckForUpdates() {
         // The update check is passed false.
         CheckForUpdates.go(false);
    }
    
    @FXML
    private void handleAbout() {
        mainApp.showDocs(NMProject.DocState.Display);
    }

    @FXML
    private void handleProjectReload()
    {   
        mainApp.reloadProject();
    }
    
    @FXML
    private void handleBrowse()
    {
        mainApp.browseModels();
    }
    
    @FXML
    private void handleExit()
    {
       // Closes the primary stage only after the app confirms the quit.
       if (!mainApp.confirmQuit()) return;
         mainApp.getPrimaryStage().close();
    }
    
    
    public Menu getRecentsMenu() {
        return recents;
    }
    
    public TextField getCurrent() {
        return current;
    }
    
    /**
     * Tells the menu bar whether to use the platform's system menu bar.
     */
    public void setUseSystemMenuBar(boolean systemMenu) {
        menuBar.setUseSystemMenuBar(systemMenu);
    }
    
    /**
     * The R console menu item is enabled exactly when enable is true.
     */
    public void enableRConsole(Boolean enable) {
        rConsoleItem.setDisable(!enable);
    }
    
    public void setRConsole(RConsole console) {
        rConsole = console;
    }
    
    public RConsole getRConsole() {
        return rConsole;
    }


}
