/*
 * Builds a non-modal "Black Box Controller" dialog from an FXML layout and connects a console
 * editor to an engine that executes NMBPL command text and returns answer text. Construction loads
 * the FXML with this object as controller, which calls initialize to fill the two FIFO path fields
 * from user preferences, then picks the engine: ProjectBBEngine when there is no app or remote is
 * false, BlackBoxHandle when remote is true. Showing the dialog starts a background loop that
 * takes console input, logs it, executes it, prints the answer and logs that too. Status messages
 * in the info label are deferred through JNSFXPanelFX.Synch and cleared by timers, and hiding the
 * dialog stops the engine listener before exiting, closing the engine or asking the run controller
 * to kill it.
 */
package nova.bbox;

import MIRITO.display.JNSFXPanelFX;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.script.ScriptException;

import nova.MainApp;
import nova.project.NMProject;
import nova.view.util.codemirror.CodeEditor;

public final class BlackBoxController extends Application 
{
  /**
   * HTML loaded into the reference window's WebView by comRef; it documents the command set and
   * the bracket framing of remote replies that logReceived strips from the log.
   */
  private static final String commandRefHtml = "<html><head>" +
"<style>" +
  "body { font-family: serif; font-weight: lighter; }" +
  "table { font-family: serif; }" +
  "td { padding-right: 15px; padding-down: 3px; }" +
  "li { padding-right: 15px; padding-down: 3px; }" +
  "tt { font-weight: bold; font-size: 14px; }" +
  "pre { font-weight: bold; }" +
  "</style>" +
"</head>" +
"<body>" +
"<h2>NMBPL Reference</h2>" +
"<h3>Commands<h3>" +
"<p>" +
"<table>" +
  "<tr><td><tt>reset</tt></td><td>Resets simulation with initial slider/switch values</td></tr>" +
  "<tr><td><tt>restart</tt></td><td>Resets simulation with current slider/switch values</td></tr>" +
  "<tr><td><tt>run</tt></td><td>Reset and run the simulation from beginning to end</td></tr>" +
  "<tr><td><tt>run_to <i>T</i></tt></td><td>Reset and run the simulation to time <tt><i>T</i></tt></td></tr>" +
  "<tr><td><tt>step</tt></td><td>Single-step the simulation one time unit.</td></tr>" +
  "<tr><td><tt>continue</tt></td><td>Resume simulation from current time to the end</td></tr>" +
  "<tr><td><tt>continue_to <i>T</i></tt></td><td>Resume simulation from current time to time <tt><i>T</i></tt></td></tr>" +
  "<tr><td><tt>continue_plus <i>T</i></tt></td><td>Resume simulation until current time + <tt><i>T</i></tt></td></tr>" +
  "<tr><td><tt>get simstart</tt></td><td>Returns simulation start time</td></tr>" +
  "<tr><td><tt>get simend</tt></td><td>Returns simulation end time</td></tr>" +
  "<tr><td><tt>get time</tt></td><td>Returns current simulation time</td></tr>" +
  "<tr><td><tt>get simdt</tt></td><td>Returns current simulation DT value</td></tr>" +
  "<tr><td><tt>get simmethod</tt></td><td>Returns simulation integration method</td></tr>" +
  "<tr><td><tt>get <tt><i>X</i></tt></tt></td><td>Returns value of stock, sequence, flow, term, etc., <tt><i>X</i></tt></td></tr>" +
  "<tr><td><tt>trail <i>X</i></tt></td><td>Returns array of values assumed by stock or sequence <tt><i>X</i></tt></td></tr>" +
  "<tr><td><tt>set simstart <i>Y</Y></tt></td><td>Sets simulation start time to <i>Y</Y></td></tr>" +
  "<tr><td><tt>set simend <i>Y</Y></tt></td><td>Sets simulation end time to <i>Y</Y></td></tr>" +
  "<tr><td><tt>set simdt <i>Y</Y></tt></td><td>Sets current simulation DT value to <i>Y</Y></td></tr>" +
  "<tr><td><tt>set <i>X</i> <i>Y</i> </i></tt></td><td>Sets value of slider or switch <tt><i>X</i> to <i>Y</Y></tt></td></tr>" +
  "<tr><td><tt>gettable</tt></td><td>Returns array of components whose value can be obtained with <tt>get</tt>" +
  "<tr><td><tt>settable</tt></td><td>Returns array of components whose value can be assigned with <tt>set</tt>" +
  "<tr><td><tt>sleep <i>T</i></tt></td><td>NMBPL processor sleeps for <tt><i>T</i></tt> milliseconds" +
  "<tr><td></td><td>(May be used for synchronization during longer simulations)</table></p>" +
"<h3>Notes</h3>" +
  "<ul>" +
  "<li>Commands without explicit return do not return a value.</li>" +
  "<li>Commands may be sequenced; e.g." +
    "<p style='text-indent: 15px;'><tt>get answer run_to 50 get answer continue get answer</tt></p>" +
    "will return \"answer\" three times (at beginning, at 50, at end)." +
    "</li>" +
  "<li>Returned values are separated by newlines. When command sequences" +
      " are sent remotely, left and right brackets (i.e. \"[\" and \"]\")" +
      " followed by newlines enclose the sequence of returned values, even" +
      " if the sequence is empty; e.g.,<pre>[\n50\n100\n1000\n]<pre></li>" +
  "<li>When using <tt>trail</tt>, be sure to set full history or"+
      " the collection will be limited to the last 100 values.</li>" +
  "<li>When using <tt>trail</tt>, <tt>gettable</tt>, or <tt>settable</tt>:"+
  " if embedded in a command sequence, this must be the only command that returns a value (since the array"+
      " returned by each of them will be embedded in the set"+
      " of answers returned by the command sequence.)</li>" +
  "<li>When referring to an element of a CellMatrix use a pair of array"+
      " coordinates to select the underlying Cell; e.g., <tt>Foo[0][0].pop</tt>,"+
      " where <tt>Foo</tt> is the name of the CellMatrix and <tt>pop</tt> is the"+
      " name of the component.</li>" +
  "<li>Similarly, when referring to an element of an AgentVector use a single"+
      " pair of array coordinates to select the underlying Agent; e.g., <tt>Bar[0].pop</tt>,"+
      " where <tt>Bar</tt> is the name of the AgentVector and and <tt>pop</tt> is the"+
      " name of the component.</li>" +
  "<li>Use the console to test command sequences before using them remotely.</li>" +
  "<li>Changes to the FIFOs, if saved to Preferences, will reappear in subsequent uses."+
      " Multiple instances of Numerus can run concurrently using different FIFOs." +
  "<li><b>Reload</b> button reinitializes the model without changing the FIFO configuration</li>" +
  "<li><b>Restart</b> button restarts the FIFO configuration without reloading the model.</li>" +
  "</ul>" +
"</p>" +
"</body></html>";

  public enum Dir
  {
    DOWN, UP;
  }

  /**
   * Injected by FXMLLoader; main becomes the dialog content, while refPane and webView are filled
   * by the second load of commandRef.fxml in comRef.
   */
  @FXML
  private AnchorPane main, refPane;
  @FXML
  private StackPane cpane;
  @FXML
  private TextArea logArea;
  @FXML
  private TextField fifoToNumerus, fifoFromNumerus;
  @FXML
  private WebView webView;
  @FXML
  private Label info0;
  @FXML
  private ToggleButton logToggleBut;
  @FXML
  private Button clearConsoleBut, clearLogBut;

  /**
   * Assigned only in start, and used by comRef as the owner of the reference window in preference
   * to the primary stage.
   */
  private Stage stage;
  /**
   * Stays null on the no-argument path, and the dialog's hidden handler then exits the JVM instead
   * of calling back into the application.
   */
  private MainApp mainApp = null;
  /**
   * Console editor with a "> " prompt; initialize places it into cpane and BBConsole reads from
   * and prints to it.
   */
  private CodeEditor editor = new CodeEditor("> ", null, true);
  boolean started = false;
  /**
   * initialized guards initialize, because comRef loads a second FXML with this same controller,
   * which calls initialize again and would otherwise add the editor twice and reset the path
   * fields from preferences.
   */
  private boolean initialized = false, logging = false;
  /**
   * Numbers each command and its answer in the log; logReceived advances it, and clearing the log
   * resets it to 1.
   */
  private int lineNumber = 1;
  private BBEngine engine;
  private boolean remote;
  private Dialog<String> dialog;
  private BBConsole console;


  /**
   * Standalone path: a null app selects ProjectBBEngine(null, this), and setUp blocks in
   * showAndWait until the dialog closes.
   */
  public BlackBoxController() throws ScriptException, IOException, InterruptedException
  {
    setUp(null, null, null);
  }

  public BlackBoxController(MainApp app, String name, NMProject proj) throws ScriptException, IOException, InterruptedException
  {
    this(app, name, proj, false);
  }

  /**
   * A true remote selects the BlackBoxHandle engine and the killBB path on close.
   */
  public BlackBoxController(MainApp app, String name, NMProject proj, Boolean remote) throws ScriptException, IOException, InterruptedException
  {
    // Both fields must be set before setUp, because setUp reads remote to choose the engine and
    // the hidden handler reads both when the dialog closes.
    mainApp = app;
    this.remote = remote;
    setUp(app, name, proj);
  }

  @FXML
  private void initialize()
  {
    if(initialized) return;
    initialized = true;
    cpane.getChildren().add(editor);
    info0.setText("");
    info0.setStyle("-fx-text-fill: red");
    Preferences pref = Preferences.userNodeForPackage(MainApp.class);
    // Without saved preferences the fields fall back to the two /tmp paths.
    String bbTo = pref.get("bbTo", "/tmp/Numerus_in");
    String bbFrom = pref.get("bbFrom", "/tmp/Numerus_out");
    fifoToNumerus.setText(bbTo);
    fifoFromNumerus.setText(bbFrom);
    // Pressing Enter in either field restarts the engine listener through reInit; the edited text
    // reaches preferences only through saveToPref.
    fifoToNumerus.setOnAction((e) -> reInit(e));
    fifoFromNumerus.setOnAction((e) -> reInit(e));
  }

  private void setUp(MainApp app, String name, NMProject proj) throws ScriptException, IOException, InterruptedException 
  {
    // The FXML is loaded first because load injects the @FXML fields and runs initialize, and the
    // console, engine and dialog below all rely on injected nodes such as main.
    FXMLLoader loader = new FXMLLoader();
    loader.setLocation(MainApp.class.getResource("bbox/BlackBoxFrame.fxml"));
    loader.setController(this);
    loader.load();

    console = new BBConsole(editor, this);
    engine = (app == null) ? new ProjectBBEngine(null, this) : 
            (remote)? new BlackBoxHandle(app, name, proj, this) :
                    new ProjectBBEngine(app, name, proj, this);
    dialog = new Dialog<>();
    dialog.initModality(Modality.NONE);
    dialog.setResizable(true);
    dialog.setWidth(600); dialog.setHeight(600);
    dialog.setTitle("Black Box Controller");
    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
    dialog.getDialogPane().setContent(main);
    // If mainApp is null, System.exit ends the process before any mainApp call is reached;
    // otherwise a local engine is closed and the app notified, while a remote one is killed
    // through the run controller.
    dialog.setOnHidden((event) ->
    {
      engine.stopListener();
      if (mainApp == null)
      {
        System.exit(0);
      }
      if (!remote)
      {
        engine.close();
        mainApp.closeBlackBox();
      }
      else
      {
        mainApp.getRunController().killBB();
      }
    });

    // The console loop starts only once the dialog is on screen.
    dialog.setOnShown((e) -> startConsole(console));
    // With an app the dialog opens without blocking the caller; without one, showAndWait holds the
    // caller until it closes.
    if (app != null)
    {
      dialog.show();
    }
    else
    {
      dialog.showAndWait();
    }

  }
  

  private void startConsole(BBConsole console)
  {
    editor.setMark(0, 2);
    // The loop runs for the life of the process; for example, an answer "42\n" is printed as
    // "42\n> ", and a null answer prints just the prompt.
    new Thread(() -> {
      while (true)
      {
        String cmd = console.takeInput();
        logSent(cmd);
        String out = engine.execute(cmd);
        console.print((out == null) ? "> " : String.format("%s\n> ", out.trim()));
        logReceived(out);
      }
    }).start();
  }
  
  private void startConsole2(BBConsole console)
  {
    editor.setMark(0, 2);
    new Thread(() -> {
      while (true)
      {
        String cmd = console.takeInput();
        logSent(cmd);
        String out = engine.execute(cmd);
        console.print((out == null) ? "> " : String.format("%s\n> ", out.trim()));
        logReceived(out);
      }
    }).start();
  }

  /**
   * Writes "N< command" under the current line number without advancing it, so a command and its
   * answer share one number.
   */
  public final synchronized void logSent(String text)
  {
    if (!logging) return;
    new JNSFXPanelFX.Synch(() ->
    {
      logArea.appendText(String.format(
              "%d< %s\n", lineNumber, text));
    }).schedule();
  }

  public final synchronized void logReceived(String text)
  {
    // A null answer returns before lineNumber is advanced, so a command with no output shares its
    // number with the next command.
    if (!logging || text == null) return;
    new JNSFXPanelFX.Synch(() ->
    {
      String[] s = text.split("\n");
      for (String t : s)
      {
        t = t.trim();
        if (t.length() == 0) continue;
        if (t.equals("[") || t.equals("]")) continue; // ignore brackets
        logArea.appendText(String.format(
                "%d> %s\n", lineNumber, t));
      }
      ++lineNumber;
    }).schedule();
  }

  /**
   * Shows the text in blue; it stays until clearInfo or another message replaces it.
   */
  public final void showInfo(String info)
  {
    new JNSFXPanelFX.Synch(() ->
    {
      info0.setStyle("-fx-text-fill: blue");
      info0.setText(info);
    }).schedule();
  }

  public final void clearInfo()
  {
    // Each call creates its own Timer, and the label is emptied 200 ms later.
    TimerTask timerTask = new TimerTask()
    {
      @Override
      public final void run()
      {
        new JNSFXPanelFX.Synch(() ->
        {
          info0.setText("");
        }).schedule();
      }
    };
    Timer timer = new Timer();
    timer.schedule(timerTask, 200);
  }

  /**
   * Delegates to showErrorThen with no follow-up action, so the red message clears after one
   * second.
   */
  public final void showError(String err, long ms)
  {
    showErrorThen(err, null);
  }
    
  private void showErrorThen(String err, Runnable after)
  {
    new JNSFXPanelFX.Synch(() ->
    {
      info0.setStyle("-fx-text-fill: red");
      info0.setText(err);
    }).schedule();
    // One second later the clear is scheduled and then after runs directly on the timer thread,
    // not inside the Synch block.
    TimerTask timerTask = new TimerTask()
    {
      @Override
      public final void run()
      {
        new JNSFXPanelFX.Synch(() ->
        {
          info0.setText("");
        }).schedule();
        if (after != null)
        {
          after.run();
        }
      }
    };
    Timer timer = new Timer();
    timer.schedule(timerTask, 1000);
  }
  
  /**
   * Saves the current field text under bbTo and bbFrom, prints any flush failure, then shows
   * "FIFOs Saved" for a second before reInit restarts the listener.
   */
  @FXML
  private void saveToPref(Event event)
  {
    //  Set preferences for FIFO file names
    Preferences pref = Preferences.userNodeForPackage(MainApp.class);
    pref.put("bbTo", fifoToNumerus.getText());
    pref.put("bbFrom", fifoFromNumerus.getText());
    try
    {
      pref.flush();
    }
    catch (BackingStoreException ex)
    {
      ex.printStackTrace();
    }
    showErrorThen("FIFOs Saved", ()->reInit(null)); 
  }

  /**
   * Reinitializes the model through the engine; failures are only printed to the stack trace.
   */
  @FXML
  private void onReload(Event event)
  {
    try
    {
      engine.reload();
    }
    catch (ScriptException | IOException ex)
    {
      ex.printStackTrace();
    }
  }

  @FXML
  private void onClear(Event event)
  {
    // Any source other than clearConsoleBut is treated as the log clear button.
    if (event.getSource().equals(clearConsoleBut))
    {
      editor.clear();
      // The prompt is printed again so the console remains ready for input after being emptied.
      console.print("> ");
    }
    else
    { // clearLogBut
      logArea.clear();
      lineNumber = 1;
    }
  }

  @FXML
  private void onLogToggle(Event event)
  {
    logging = logToggleBut.isSelected();
    // The label names the action the next press will take, so it reads "Logging Off" while logging
    // is on.
    logToggleBut.setText(logging ? "Logging Off" : "Logging On");
  }
  
  /**
   * The event is not read, which is why saveToPref can pass null through its timer callback.
   */
  @FXML
  private void reInit(Event event)
  {
    try
    {
      engine.startListener();
    }
    catch (IOException | ScriptException | InterruptedException ex)
    {
      ex.printStackTrace();
    }
    showErrorThen("Initializing", null);
  }

  /**
   * Loading commandRef.fxml with this controller injects refPane and webView and calls initialize
   * again, which the initialized flag turns into a no-op.
   */
  @FXML
  private void comRef(Event event)
  {
    Stage stg = new Stage();
    stg.initModality(Modality.APPLICATION_MODAL);
    // An owner is set only when an app exists: the stage from start if there is one, otherwise the
    // app's primary stage.
    if (mainApp != null)
    {
      stg.initOwner(stage == null ? mainApp.getPrimaryStage() : stage);
    }
    stg.initModality(Modality.NONE);
    try 
    {
      FXMLLoader loader = new FXMLLoader();
      loader.setLocation(MainApp.class.getResource("bbox/commandRef.fxml"));
      loader.setController(this);
      loader.load();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    webView.getEngine().loadContent(commandRefHtml);
    stg.setScene(new Scene(refPane, 665, 650));
    // The window stays above other windows so the reference remains visible while typing commands
    // into the console.
    stg.setAlwaysOnTop(true);
    stg.show();
  }
  
  /**
   * Performs the same steps as the dialog's hidden handler: stop the listener, then exit, close
   * locally or kill remotely.
   */
  private void shutdown()
  {
    engine.stopListener();
    if (mainApp == null)
    {
      System.exit(0);
    }
    if (!remote)
    {
      engine.close();
      mainApp.closeBlackBox();
    }
    else
    {
      mainApp.getRunController().killBB();
    }
  }
  
  /**
   * Returns what the field shows now, which can differ from the value saved in preferences.
   */
  public final String getFifoFromNumerus()
  {
    return fifoFromNumerus.getText();
  }
  
  public final String getFifoToNumerus()
  {
    return fifoToNumerus.getText();
  }


  /**
   * Closing the dialog hides it, which runs the hidden handler installed in setUp.
   */
  public final void close()
  {
    dialog.close();
  }
  
  /**
   * The no-argument constructor builds the dialog and then waits in showAndWait until it is
   * closed.
   */
  @Override
  public final void start(Stage mainStage) throws Exception {
    stage = mainStage;
    BlackBoxController bb = new BlackBoxController();
  }


  /**
   * Application.launch without a class argument launches the class that calls it, here this class,
   * through its public no-argument constructor before start runs.
   */
  private static void launchApp() {
      Application.launch();
  }
  

}
