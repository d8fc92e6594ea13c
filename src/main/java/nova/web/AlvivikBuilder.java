/*
 * Builds a browser website for the current project from its saved model. build first requires the
 * project to have been saved, then opens a modal preferences dialog loaded from WebDialog.fxml
 * with this object as its controller. While the dialog is open, the WebParams properties are bound
 * to its controls, and they are unbound once it closes. If the user pressed OK and the root
 * directory exists, AlvivikAuto writes the site into a subfolder named after the project file.
 * handleOKCancel sets okToProceed and closes dialogStage, and handleSelect uses that stage as its
 * owner.
 */
package nova.web;

import java.io.File;
import java.io.IOException;

import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.project.NMProject;
import nova.project.WebParams;
import nova.util.NDErrorReporter;
import nova.util.NumberField;

import alvivik.novaolauto.AlvivikAuto;

/**
 * Build a web project to access alvivik models in a browser
 */
public class AlvivikBuilder {
    public static final String ROOT = "root";
    private MainApp mainApp;
    private NMProject project;
    /**
     * Passed straight to AlvivikAuto to choose minified output.
     */
    private boolean minified = false;
    @FXML private GridPane main;
    @FXML private TextField rootField;
    @FXML private TextField titleField;
    @FXML private TextField authorField;
    @FXML private CheckBox includeDocBox;
    @FXML private CheckBox accelModeBox;
    @FXML private Spinner<Integer> updateIntervalSpinner;
    @FXML private ToggleGroup renderGroup;
    @FXML private RadioButton autoBut;
    @FXML private RadioButton bootBut;
    @FXML private RadioButton plainBut;
    @FXML private CheckBox endSliderBox;
    @FXML private CheckBox dtSliderBox;
    @FXML private CheckBox delaySliderBox;
    @FXML private NumberField dtSliderMinField;
    @FXML private NumberField dtSliderMaxField;
    @FXML private NumberField dtSliderStepField;
    @FXML private HBox dtHBox;
    /**
     * Starting directory for the chooser when the root field holds no existing directory.
     */
    private String baseDir;
    private Stage dialogStage;
    private WebParams webParams;
    /**
     * Becomes true only when the OK button closes the dialog; closing the window any other way
     * leaves it false.
     */
    private boolean okToProceed = false;
    /**
     * Supplied by the caller and bound to the root field during the dialog, so the root typed here
     * is what the next dialog falls back to.
     */
    private StringProperty lastRoot;

    /**
     * Construct AlvivikBuilder
     * @param mainApp the application
     * @param project the current project
     * @param baseDir the base directory
     * @param lastRoot the last root directory specified
     * @param minified true to minify the generated files
     */
    public AlvivikBuilder(MainApp mainApp, NMProject project, String baseDir, StringProperty lastRoot, boolean minified) {
        this.mainApp = mainApp;
        this.project = project;
        this.lastRoot = lastRoot;
        this.minified = minified;
        this.baseDir = baseDir;
        // A project without parameters gets fresh defaults, which are attached to the project only
        // after the user confirms in build.
        webParams = project.getWebParams();
        if (webParams == null) webParams = new WebParams();
    }

    /**
     * Build the web project
     */
    public void build() {
        File savable = mainApp.getSavableFile();
        String fileName = savable == null? null: savable.getName();
        // A null name, or one starting with NMProject.EMPTY, is treated as not yet saved, because
        // the site folder name comes from the file name.
        if (fileName == null || fileName.startsWith(NMProject.EMPTY)) {
            NDErrorReporter.report("You must first save this file. The project filename is used for the files in the website.",
                            "File Not Saved");
            return;
        }
        if (!showWebDialog()) return;
        // Done only after OK, so cancelling never attaches a new WebParams to the project.
        if (project.getWebParams() == null)
            project.setWebParams(webParams);
        String root = webParams.getWebRoot();
        // An empty root is handled the same as a missing one.
        if (root == null || root.isEmpty()) {
            root = null;
        }
        File dir = root == null? null: new File(root);
        if (dir == null || !dir.exists()) {
            NDErrorReporter.report("Please create or select an existing root directory for this Website." + 
                            " A new directory can be created in the Root Directory Selection Dialog.",
                            "Web Root Directory Does Not Exist");
            return;
        }
        // Only the last extension is removed; for example "My Model.xml" becomes "My Model", and
        // webify then turns that into the folder "My_Model".
        int i = fileName.lastIndexOf(".");
        if (i >= 0)
            fileName = fileName.substring(0, i);
        String subFolderName = webify(fileName);
        AlvivikAuto alvivikAuto = new AlvivikAuto(subFolderName, mainApp, project, dir, minified, webParams.isWebIncludeDoc());
        // generate returns text listing the written files, which is appended to the success
        // message.
        String files = alvivikAuto.generate();
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Success");
        alert.setHeaderText("Website is Complete");
        alert.setContentText(String.format("root directory/%s/index.html\n%s", subFolderName, files));
        // The alert's window is kept on top so it is not hidden behind the dialog's owner.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.setAlwaysOnTop(true);
        alert.showAndWait();
    }

    /**
     * Convert the specified name to the web format for weblinks by replacing ' ' with '_'
     * @param name  the specified name
     * @return      the resulting web name
     */
    public static String webify(String name) {
        // Only spaces are replaced; every other character passes through unchanged.
        return name.replace(' ', '_');
    }

    @FXML
    private void initialize() {
        // Range 0 to 10000, starting at 50, with a step of 10 per arrow click.
        SpinnerValueFactory.IntegerSpinnerValueFactory factory = 
                        new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 10000, 50, 10);
        updateIntervalSpinner.setValueFactory(factory);
        // The interval can be edited only while accelerated mode is checked, and the dt range
        // fields only while the dt slider is checked.
        updateIntervalSpinner.disableProperty().bind(accelModeBox.selectedProperty().not());
        dtHBox.disableProperty().bind(dtSliderBox.selectedProperty().not());
    }

    private boolean showWebDialog() {
        // Load the fxml file and create a new stage for the dialog
        try { 
            FXMLLoader loader = new FXMLLoader(); 
            // The controller must be set before load so that the fields above are injected into
            // this instance.
            loader.setController(this);
            loader.setLocation(getClass().getResource("WebDialog.fxml")); 
            main = (GridPane) loader.load();
        } catch (IOException ex) { 
            ex.printStackTrace();
            return false;
        }
        
        // bind the properties
        if (webParams.getWebTitle() == null)
            webParams.setWebTitle(project.getModelName());
        titleField.setText(webParams.getWebTitle());
        // Each control is filled from the stored value before binding, because after bind the
        // property follows the control and the stored value would otherwise be replaced by the
        // control's empty default.
        webParams.webTitleProperty().bind(titleField.textProperty());
        authorField.setText(webParams.getWebAuthor());
        webParams.webAuthorProperty().bind(authorField.textProperty());
        String root = webParams.getWebRoot();
        // A null root makes new File throw, so that case also falls back to lastRoot.
        try {   // If the project's web root is missing or does not exist, use the last root specified
            File r = new File(root);
            if (!r.exists())
                root = lastRoot.get();
        } catch (Exception ex) {
            root = lastRoot.get();
        }
        rootField.setText(root);
        lastRoot.bind(rootField.textProperty());
        webParams.webRootProperty().bind(rootField.textProperty());
        includeDocBox.setSelected(webParams.isWebIncludeDoc());
        webParams.webIncludeDocProperty().bind(includeDocBox.selectedProperty());
        accelModeBox.setSelected(webParams.isWebAccelMode());
        webParams.webAccelModeProperty().bind(accelModeBox.selectedProperty());
        updateIntervalSpinner.getValueFactory().setValue(webParams.getWebInterval());
        webParams.webIntervalProperty().bind(updateIntervalSpinner.valueProperty());
        endSliderBox.setSelected(webParams.isEndSlider());
        webParams.endSliderProperty().bind(endSliderBox.selectedProperty());
        dtSliderBox.setSelected(webParams.isDtSlider());
        webParams.dtSliderProperty().bind(dtSliderBox.selectedProperty());
        delaySliderBox.setSelected(webParams.isDelaySlider());
        webParams.delaySliderProperty().bind(delaySliderBox.selectedProperty());
        dtSliderMinField.setValue(webParams.getDtSliderMin());
        webParams.dtSliderMinProperty().bind(dtSliderMinField.valueProperty());
        dtSliderMaxField.setValue(webParams.getDtSliderMax());
        webParams.dtSliderMaxProperty().bind(dtSliderMaxField.valueProperty());
        dtSliderStepField.setValue(webParams.getDtSliderStep());
        webParams.dtSliderStepProperty().bind(dtSliderStepField.valueProperty());
        
        // Puts the caret at the end so the tail of a long path stays visible.
        if (!rootField.textProperty().isEmpty().get())
            rootField.selectPositionCaret(rootField.getText().length());
        
        // select the current rendering option
        renderGroup.selectToggle(webParams.getWebRendering() == WebParams.WebRendering.Auto? autoBut:
            webParams.getWebRendering() == WebParams.WebRendering.Boot? bootBut: plainBut);
        
        // show the dialog and wait for a response
        dialogStage = new Stage(); 
        dialogStage.setTitle("Website Preferences"); 
        dialogStage.initModality(Modality.WINDOW_MODAL); 
        // The dialog is owned by the runtime window when it has focus, otherwise by the primary
        // stage.
        dialogStage.initOwner(mainApp.getRuntime().focusedProperty().get()? mainApp.getRuntime(): mainApp.getPrimaryStage()); 
        Scene scene = new Scene(main); 
        dialogStage.setScene(scene); 
        dialogStage.setResizable(false);
        // Blocks until handleOKCancel or the window close ends the dialog.
        dialogStage.showAndWait();
        // Unbinding leaves webParams holding the final control values, independent of the
        // discarded dialog.
        unbindAll();
        return okToProceed;
    }

    // unbinds all web parameter properties from the dialog controls
    private void unbindAll() {
        webParams.webTitleProperty().unbind();
        webParams.webAuthorProperty().unbind();
        webParams.webRootProperty().unbind();
        webParams.webIncludeDocProperty().unbind();
        webParams.webAccelModeProperty().unbind();
        webParams.webIntervalProperty().unbind();
        webParams.endSliderProperty().unbind();
        webParams.dtSliderProperty().unbind();
        webParams.delaySliderProperty().unbind();
        webParams.dtSliderMinProperty().unbind();
        webParams.dtSliderMaxProperty().unbind();
        webParams.dtSliderStepProperty().unbind();
    }
    
    // allows the user to select a new or pre-existing directory
    @FXML
    private void handleSelect() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Web Application Root Directory");
        String dir = rootField.getText();
        // Falls back to baseDir when the field is empty or does not name an existing directory.
        if (dir == null || dir.isEmpty() || !new File(dir).isDirectory()) dir = baseDir;
        chooser.setInitialDirectory(new File(dir));
        // Returns null when the chooser is cancelled, which leaves the field unchanged.
        File newDir = chooser.showDialog(dialogStage);
        if (newDir != null) {
            rootField.setText(newDir.getAbsolutePath());
            if (!rootField.textProperty().isEmpty().get())
                rootField.selectPositionCaret(rootField.getText().length());
        }
    }

    @FXML
    private void handleRendering(Event e) {
        // Any source other than the Auto or Boot buttons selects Plain rendering.
        if (e.getSource() == autoBut)
            webParams.setWebRendering(WebParams.WebRendering.Auto);
        else if (e.getSource() == bootBut)
            webParams.setWebRendering(WebParams.WebRendering.Boot);
        else
            webParams.setWebRendering(WebParams.WebRendering.Plain);
    }
    
    @FXML
    private void handleOKCancel(Event e) {
        // The choice is decided by the button's label text, so any button not labelled exactly
        // "OK" counts as cancel.
        okToProceed = ((Button) e.getSource()).getText().equals("OK");
        dialogStage.close();
    }
}
