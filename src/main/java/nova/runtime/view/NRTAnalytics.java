/*
 * Abstract JavaFX window that runs one analytic. It loads its layout from an FXML file with itself
 * as controller, shows a line chart or a table in one anchor pane, and drives a simulation Clock
 * through the Run, Stop, Cont, Step, Reset and Reload buttons. The constructor registers the stage
 * with the runtime and then calls init. FXML loading triggers initialize, the Clock is built from
 * runtime parameters, and the capsule is fetched in load once the window is shown, which reset
 * relies on. Subclasses supply model reset, stop and continue handling, menu actions and graph
 * saving, and a static helper writes the CSV output.
 */
package nova.runtime.view;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.comp.Capsule;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.MIRITOFrame;
import MIRITO.display.JNCanvasPanel;
import MIRITO.display.JNSFXPanelFX;

import com.sun.javafx.charts.Legend;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.script.ScriptException;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMGraphable;
import nova.runtime.NRTMain;
import nova.runtime.util.WindowManager;
import nova.util.MyTable;
import nova.util.NDErrorReporter;
import nova.util.NumberField;
import nova.view.util.SLineChart;
import nova.view.util.codemirror.CodeEditor;

public abstract class NRTAnalytics extends Stage implements Controller, MIRITOFrame, AnalyticStage
{
   /**
    * Legend symbol colours, cycled by item index in fixLegends, so a seventh series wraps back to
    * blue.
    */
   public static final Color[] Colors = new Color[]
      {Color.BLUE, Color.RED, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.BLACK};
   public static final String[] defStrokes = new String[]
   {"#ff0000", "#0000ff", "#00ff00", "#00ffff"};
   @FXML private BorderPane mainPane;
   @FXML protected MenuItem configureItem;
   @FXML protected MenuItem variablesItem;
   @FXML private AnchorPane right;
   @FXML private NumberField timeField;
   @FXML private NumberField runField;
   @FXML private NumberField paramField;
   @FXML protected Toggle graphToggle;
   @FXML protected Toggle tableToggle;
   @FXML protected CheckBox legendBox;
   @FXML protected Button runBut;
   @FXML protected Button resetBut;
   @FXML protected Button reloadBut;
   @FXML protected Button contBut;
   @FXML protected Button stopBut;
   @FXML protected Button stepBut;
   @FXML protected ToggleGroup displayToggle = new ToggleGroup();
   @FXML private Menu configureMenu;
   @FXML private Menu window;
   /**
    * Created in initialize and placed in the right pane; the table replaces it there only when the
    * table toggle is chosen.
    */
   protected SLineChart<Number, Number> chart;
   protected MyTable table;
   protected NumberAxis xAxis;
   protected NumberAxis yAxis;
   protected MainApp mainApp;
   protected CodeEditor console;
   protected boolean haveEngine = false;
   public Clock clock;
   protected NMAnalytic model;
   protected Capsule main;
   protected AnalyticsLauncherController launch;
   protected NRTMain nrtMain;
   /**
    * Allocated in init and emptied by every reset.
    */
   protected ArrayList<MyTable.MyTableRow> rows;
   protected XYChart.Series<Number, Number>[] seriesLists;
   protected MyTable.TableRowBuilder row;
   public static CodeEditor onDeck;
   /**
    * The runtime must be fetched before addStage, and init runs last so the title binding and
    * close handler exist before the FXML and the clock are set up.
    */
   public NRTAnalytics(MainApp mainApp, NMAnalytic model, AnalyticsLauncherController launch)
   {
      this.mainApp = mainApp;
      this.nrtMain = mainApp.getRuntime();
      this.model = model;
      this.launch = launch;
      nrtMain.addStage(this);
      mainApp.bindKeyShortcuts(this);
      setTitle(model.nameProperty().get() + " - " + mainApp.getProject().curParamSetNameProperty().get());
      titleProperty().bind(model.nameProperty().concat(" - ")
                        .concat(mainApp.getProject().curParamSetNameProperty()));
      // Closing the window drops it from the runtime's stage list.
      setOnCloseRequest(e -> nrtMain.removeStage(this));
      init(model);
   }
   protected abstract void resetModel()  throws ScriptException;
   @FXML private void initialize()
   {
      xAxis = new NumberAxis();
      yAxis = new NumberAxis();
      chart = new SLineChart(xAxis, yAxis);
      table = new MyTable();
      runField.setInteger(true);
      right.getChildren().add(chart);
      // Both nodes are pinned to all four edges so that whichever one is in the right pane fills
      // it.
      Node[] updateNd = new Node[] {chart, table};
      for (int i = 0; i < updateNd.length; i++)
      {
         Node nd = updateNd[i];
         AnchorPane.setBottomAnchor(nd, 0.0);
         AnchorPane.setLeftAnchor(nd, 0.0);
         AnchorPane.setRightAnchor(nd, 0.0);
         AnchorPane.setTopAnchor(nd, 0.0);
      }
      // keep the chart as wide as the pane
      right.widthProperty().addListener(
                (observable, oldValue, newValue)
                   -> chart.setPrefWidth(newValue.doubleValue()));
      legendBox.selectedProperty()
          .addListener((observable, oldValue, newValue) ->
             chart.setLegendVisible(newValue));
      // On hiding, the window is removed from the runtime window helper's list.
      setOnHiding(e -> {
         WindowManager helper = MainApp.getRuntimeHelper();
         model.nameProperty();
         helper.removeWindow(mainApp, this);
      });
   }
   /**
    * The order matters: initChart uses the axes that only exist after loader.load has run
    * initialize, and the Clock is built after the scene is set.
    */
   public void init(NMAnalytic model)
   {
      try {
         // Load main scene.
         FXMLLoader loader = new FXMLLoader();
         loader.setLocation(MainApp.class.getResource("runtime/view/AnalyticMain.fxml"));
         loader.setController(this);
         BorderPane layout = (BorderPane)loader.load();
         rows = new ArrayList<>();
         initChart();
         // Show the scene containing the layout.
         Scene scene = new Scene(layout);
         scene.getStylesheets().add(mainApp.getClass().getResource("css/application_white.css").toExternalForm());
         setScene(scene);
         if (!nrtMain.isShowing())
         {
            mainApp.runAnalytic(1, this);
         }
         ClockParams params = getClockParams();
         clock = new Clock(params);
         // Registers this stage as the clock's frame and its controller.
         clock.setFrame(this);
         clock.setControl(this);
         // The capsule is read when the window is shown, not at construction.
         this.setOnShown(e -> load());
         // The checkbox is seeded from the model before the binding is made, so the saved legend
         // state survives; from then on the model's legendProperty follows the checkbox.
         if (model instanceof NMGraphable)
         {
            this.legendBox.setSelected(((NMGraphable)model).isLegend());
            ((NMGraphable)model).legendProperty().bind(this.legendBox.selectedProperty());
         }
      } catch (IOException e) {
         // Exception gets thrown if the fxml file could not be loaded
         e.printStackTrace();
      }
   }
   /**
    * Only the y axis auto-ranges, so the x bounds stay wherever other code sets them.
    */
   private void initChart()
   {
      yAxis.setAnimated(false);
      yAxis.setAutoRanging(true);
      xAxis.setAutoRanging(false);
      xAxis.setTickMarkVisible(true);
   }
   public void load()
   {
      main = nrtMain.getCapsule();
   }

   /**
    * Dispatch is by the button's visible text, so renaming a label in the FXML silently stops its
    * action; unmatched text does nothing. Script errors from any branch are printed and not
    * rethrown.
    */
   public void buttonAction(MouseEvent event)
   {
      String buttonText = ((Button)event.getSource()).getText();
      try
      {
         switch(buttonText)
         {
         case "Cont":
            // The arguments map to reload, reset, run, stop, cont and step; while running, only
            // Stop stays enabled.
            butPattern(false,false,false,true,false, false);
            clock.cont();
            myHandleCont();
            break;
         case "Stop":
            // After Stop, every button except Stop is enabled.
            butPattern(true,true,true,false,true, true);
            clock.stop();
            myHandleStop();
            break;
         case "Run":
            butPattern(false,false,false,true,false, false);
            clock.stop();
            run();
            break;
         case "Reset":
            butPattern(true,true,true,false, false, true);
            clock.stop();
            reset();
            break;
         case  "Step":
            // After a single step, Cont is offered and Step itself is disabled.
            butPattern(true,true,true,false,true, false);
            clock.stepRun();
            handleStep();
            break;
         case  "Reload":
            butPattern(true,true,true,false,false, true);
            clock.stop();
            // Reload rebuilds the runtime while keeping its sliders, then brings this window
            // forward and performs a full reset.
            nrtMain.reloadPreservingSliders();
            this.toFront();
            reset();
            break;
         }
      } catch (ScriptException e) {
         e.printStackTrace();
      }
   }
   protected abstract void myHandleStop();
   protected abstract void myHandleCont();
   /**
    * Each true flag enables its button, in the fixed order reload, reset, run, stop, cont, step;
    * the updates are queued through Clock.scheduleFX.
    */
   public void butPattern(boolean reload, boolean reset, boolean run,
                             boolean stop, boolean cont, boolean step)
   {
      Clock.scheduleFX(() -> {
      reloadBut.setDisable(!reload);
      resetBut.setDisable(!reset);
      runBut.setDisable(!run);
      stopBut.setDisable(!stop);
      contBut.setDisable(!cont);
      stepBut.setDisable(!step);
      });
   }
   /**
    * This stops and resets the runtime, empties the chart and rows, and resets the y axis to
    * 0–100. It then re-reads the clock parameters, publishes the clock and capsule to the script
    * engine as "Clock0" and "main" before the clock and model resets, and clears the number
    * fields. main comes from load, so the window must have been shown first.
    */
   public void reset()
   {
      nrtMain.stopClock();
      nrtMain.setResettable();
      nrtMain.resetIfNeeded();
      nrtMain.clearResetFlag(true);
      chart.clear();
      rows.clear();
      yAxis.setLowerBound(0);
      yAxis.setUpperBound(100);
      ClockParams params = nrtMain.getClockParams();
      clock.initParams(params);
      Engine.put("Clock0", clock);
      Engine.put("main", main);
      try {
         clock.reset(main);
         resetModel();
      } catch (ScriptException e) {
         e.printStackTrace();
      }
      clearParam();
      clearTime();
      clearRuns();
      // The capsule is handed back to this window as controller and made silent.
      main.setController(this);
      main.setSilent(true);
   }
   public void setConfigureDisable(boolean b)
   {
      configureMenu.setDisable(b);
   }
   public Object getCanvas()
   {
      return null;
   }
   public void addToCanvas(JNCanvasPanel rg)
   {
   }
   public ClockParams getClockParams()
   {
      return nrtMain.getClockParams();
   }
   public void setClockParams(ClockParams params)
   {
   }
   /**
    * Messages that mention the script resource get the runtime's script name in its place and are
    * cut at the last " at line number". For example, with script name s.js, "x in
    * nashorn:mozilla_compat.js at line number 4" becomes "x in s.js". Other labels are returned
    * unchanged.
    */
   public String clean(String label)
   {
      if (label.contains("nashorn:mozilla_compat.js"))
      {
         label = label.replaceAll("nashorn:mozilla_compat.js", nrtMain.getScriptName());
         int index = label.lastIndexOf(" at line number");
         if (index >= 0) label = label.substring(0, index);
      }
      return label;
   }
   public void setAnalytic(NMAnalytic model)
   {
      this.model = model;
   }

   // ----------------------------------------
   // display GUI panels
   // ----------------------------------------
   public void setTime(Clock clock)
   {
      Clock.scheduleFX(() -> timeField.setValue(clock.current));
   }
   public void setRun(Clock clock)
   {
      // Shows the clock's runDisplay when set, and otherwise its raw run counter.
      Clock.scheduleFX(() -> runField.setValue(
              clock.runDisplay == null ? clock.runctr : clock.runDisplay.intValue()));
   }
   public void setParam(Double val)
   {
      Clock.scheduleFX(() -> paramField.setValue(val));
   }
   /**
    * The clear methods blank the text through JNSFXPanelFX.runASAP rather than Clock.scheduleFX.
    */
   public void clearTime()
   {
      JNSFXPanelFX.runASAP(() -> timeField.setText(""));
   }
   public void clearRuns()
   {
      JNSFXPanelFX.runASAP(() -> runField.setText(""));
   }
   public void clearParam()
   {
      JNSFXPanelFX.runASAP(() -> paramField.setText(""));
   }
   // ----------------------------------------
   // graph/table display
   // ----------------------------------------
   @FXML private void handleDisplayType()
   {
      // The other node is removed before one is added; removing an absent node is a no-op, and
      // adding a node already present would be a duplicate-child error in JavaFX.
      if (displayToggle.getSelectedToggle() == graphToggle)
      {
         right.getChildren().remove(table);
         right.getChildren().add(chart);
      }
      else
      {
         right.getChildren().remove(chart);
         right.getChildren().add(table);
      }
   }
   protected void fixLegends()
   {
      // Finds the chart's legend node by class name and the "chart-legend" style class.
      Legend legend = (Legend)JNSFXPanelFX.findNode(chart, Legend.class.getName(), "chart-legend");
      int idx = 0;
      for (Legend.LegendItem item : legend.getItems())
      {
         // Item index modulo six picks the colour; for example, index 6 gives BLUE, written as "0,
         // 0, 255".
         Color color = Colors[idx++ % Colors.length];
         String rgb = String.format("%d, %d, %d",
            (int)(color.getRed()*255),
            (int)(color.getGreen()*255),
            (int)(color.getBlue()*255));
         item.getSymbol().setStyle(String.format(
            "-fx-background-color: rgba(%s, 1.0), rgba(%s, 1.0);", rgb,rgb));
      }
   }
   @FXML private void handleSave()
   {
      myHandleSave();
   }
   @FXML private void handleSaveAs()
   {
      myHandleSaveAs();
   }
   @FXML private void handleClose()
   {
      myHandleClose();
   }
   @FXML private void handleConfigure()
   {
      myHandleConfigure();
   }
   @FXML private void handleSelectVariables()
   {
      myHandleSelectVariables();
   }
   abstract protected void saveGraph(File file);
   /**
    * Reuses the model's stored path when there is one; otherwise it asks the user, stores the
    * chosen path on the model, and returns null if the dialog is cancelled.
    */
   protected File save()
   {
      File file;
      String path = model.getFile();
      if (path == null)
      {
         if ((file = selectSaveFile(this, null)) != null)
            model.setFile(file.getAbsolutePath());
      }
      else
      {
         file = new File(path);
      }
      return file;
   }
   /**
    * Always prompts, starting from the model's current file, and stores the choice on the model.
    */
   protected File saveAs()
   {
      File file;
      if ((file = selectSaveFile(this, model.getFile())) != null)
         model.setFile(file.getAbsolutePath());
      return file;
   }
   protected void myHandleSave()
   {
      saveGraph(save());
   }
   protected void myHandleSaveAs()
   {
      // A cancelled dialog skips saving.
      File file;
      if ((file = saveAs()) != null)
         saveGraph(file);
   }
   protected abstract void myHandleClose();
   protected abstract void myHandleConfigure();
   protected abstract void myHandleSelectVariables();
   public Menu getWindowMenu()
   {
      return this.window;
   }
   protected void handleStep() throws ScriptException
   {
      clock.step();
   }
   public void dump(){}

   public AnalyticsLauncherController getLaunch()
   {
      return launch;
   }

   /**
    * Pre-fills the dialog's folder and name from lastFile, ignoring any failure, offers only the
    * csv filter, and appends the extension when it is missing, so "results" becomes "results.csv".
    */
   protected static File selectSaveFile(Stage primaryStage, String lastFile)
   {
      // Show save file dialog
      FileChooser chooser = new FileChooser();
      if (lastFile != null)
      {
         File file = new File(lastFile);
         try {
            chooser.setInitialDirectory(file.getParentFile());
            chooser.setInitialFileName(file.getName());
         } catch (Exception e) {
         }
      }
      String fileTypes = "csv files (*.csv)";
      FileChooser.ExtensionFilter extensionFilter
         = new FileChooser.ExtensionFilter(fileTypes, "*.csv");
      chooser.getExtensionFilters().add(extensionFilter);
      File file = chooser.showSaveDialog(primaryStage);
      if (file != null && !file.getPath().endsWith(".csv"))
         file = new File(file.getPath() + ".csv");
      return file;
   }
   /**
    * Once a run completes, every button except Stop and Cont is enabled.
    */
   public void finalizeRun()
   {
      butPattern(true,true,true,false,false, true);
   }
   /**
    * A cancelled run also leaves Cont enabled, so the run can be continued.
    */
   public void cancelRun()
   {
      butPattern(true,true,true,false,true, true);
   }
   /**
    * Writes the header row and then each data row as comma-joined cells, with the trailing comma
    * cut. Commas inside cells are removed, not quoted, so "1,000" is written as 1000. A failure to
    * open or write the file is passed to NDErrorReporter.
    */
   protected static void saveGraph(File file, Collection<String> sheader, List<List<String>> srows)
   {
      try {
         PrintWriter writer = new PrintWriter(new FileWriter(file));
         StringBuffer sb = new StringBuffer();
         for (String s : sheader) sb.append(s).append(",");
         writer.println(sb.substring(0,sb.length()-1));
         for (List<String> row : srows)
         {
            sb = new StringBuffer();
            for (String s : row) sb.append(s.replaceAll(",", "")).append(",");
            writer.println(sb.substring(0,sb.length()-1));
         }
         writer.close();
      }
      catch (IOException e)
      {
         NDErrorReporter.report(e, "Error opening save file");
      }
   }
   public NMAnalytic getModel()
   {
      return this.model;
   }
}
