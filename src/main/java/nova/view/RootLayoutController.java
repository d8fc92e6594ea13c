/*
 * Controller for the main window's menu bar that turns menu actions into calls on MainApp and the
 * canvas controller. FXML injects the menu fields and calls initialize, which wires the arrow and
 * bead toggle groups and hides platform-dependent items. setMainApp must run before any handler,
 * since nearly every handler uses mainApp; setCanvas must run before the edit commands. Several
 * handlers share one pattern: in help mode they show a popup and leave help mode instead of
 * acting; otherwise they build a secondary Stage once and reuse it on later calls. The NovaScript
 * viewer's text is bound to three string properties that are refreshed each time it is shown.
 */
package nova.view;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Control;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.MainApp.ArrowState;
import nova.MainApp.BeadState;
import nova.MainApp.HelpMode;
import nova.MainApp.ImportType;
import nova.auth.AuthDialog;
import nova.auth.CheckForUpdates;
import nova.auth.FeatureControl.Feature;
import nova.model.components.NMParamSet.NMParam;
import nova.project.NMProject;
import nova.project.NMProject.DocState;
import nova.runtime.schema.SchemaWriter;
import nova.util.ProgramText;
import nova.view.properties.PrimopsViewController;

public class RootLayoutController {
	
	/**
	 * Indexed by a help item's numeric id minus one in handleHelp: an item whose id parses to 1
	 * opens the first entry, and an id of 0 shows the about box instead.
	 */
	public static final String[] helpURI = {
		"https://wiki.modelbuilder.example/index.php/Model_Builder_Wiki:_The_Place_for_Documentation",
		"https://wiki.modelbuilder.example/index.php/Primitive_Operators_and_Properties",
		"https://wiki.modelbuilder.example/index.php/Component_Guide_I:_Atomic_Components",
		"https://wiki.modelbuilder.example/index.php/Component_Guide_II:_Containers" };
	
    @FXML private BorderPane main;
    /**
     * The fx:id of each radio item in these groups must match a constant name of ArrowState or
     * BeadState, because the listeners convert it with valueOf.
     */
    @FXML private ToggleGroup arrowToggle, beadToggle;
    @FXML private Menu edit, window, recents;
    @FXML private MenuItem cut, copy, paste, delete, selectAll, browse, sliderConvert, termConvert, pullUp, pushDown,
    					   undo, redo, buildWebsite, blackBox, aboutItem, prefsItem, exitItem;
    @FXML private CheckMenuItem enableR;
    @FXML private MenuBar menuBar; 
    @FXML private StackPane botPane;
    @FXML private SeparatorMenuItem prefSep, webSep, exitSep, updateSep;
    @FXML private Menu account;
    @FXML private MenuItem update;
    
    /**
     * Edit menu items and their key combinations, captured in initialize at matching indexes so
     * accelKeys[i] belongs to accels[i].
     */
    private MenuItem accels[];
    private KeyCombination accelKeys[];
    
    private MainApp mainApp;
    private CanvasController canvas;
    /**
     * Secondary windows created on first use by their handlers and kept for reuse; each stays null
     * until its handler first succeeds.
     */
    private Stage nDialogStage = null, eDialogStage = null, cDialogStage = null, pDialogStage = null;
    /**
     * js, json and globals feed the NovaScript viewer through a binding, so setting any of them
     * updates the viewer's text.
     */
    private StringProperty js   = new SimpleStringProperty();
    private StringProperty json = new SimpleStringProperty();
    private StringProperty globals = new SimpleStringProperty();
    /**
     * Controllers of the loaded viewer FXML, assigned together with their stages.
     */
    private TextViewerController ncontroller = null, ccontroller = null;
    private EqViewerController econtroller = null;
    
    /**
     * Initializes the controller class. This method is automatically called after the fxml file has been loaded.
     */
    @FXML
    private void initialize() {
    	// The null check matters because a toggle group reports null while its selection is
    	// cleared between two toggles.
    	arrowToggle.selectedToggleProperty().addListener((ChangeListener<Toggle>)(obs, oldT, newT) -> {
			if (newT != null) mainApp.setArrowState(ArrowState.valueOf(((RadioMenuItem)newT).getId()));
		});
    	// The bead group works as a two-item switch: the selected item is hidden so the menu only
    	// offers the other state, and the previously selected item is shown again.
    	beadToggle.selectedToggleProperty().addListener((ChangeListener<Toggle>)(obs, oldT, newT) -> {
    		if (oldT != null) ((RadioMenuItem)oldT).setVisible(true);
			if (newT != null) { 
				((RadioMenuItem)newT).setVisible(false);
				mainApp.setBeadState(BeadState.valueOf(((RadioMenuItem)newT).getId()));
			}
		});
    	
    	menuBar.setUseSystemMenuBar(true);
    	if (!MainApp.modelsFolder.exists()) // nothing to browse if the folder is missing
    		browse.setDisable(true);
    	
    	// The snapshot is taken here, before other code can change any accelerator, so each saved
    	// entry is the combination from the FXML.
    	accels    = new MenuItem [] { cut, copy, paste, delete, selectAll };
    	accelKeys = new KeyCombination [accels.length];
    	for (int i=0; i<accels.length; i++)
    		accelKeys[i] = accels[i].getAccelerator(); // save the keycombos
    	
    	updateSep.setVisible(true);
    	account.setVisible(true);
    	update.setVisible(true);
    	
    	if (MainApp.isMac) {
        	prefSep.setVisible(false); 		// these will be found under the app-specific menu
        	exitSep.setVisible(false);
        	prefsItem.setVisible(false);
        	exitItem.setVisible(false);
        	aboutItem.setVisible(false);
            exitItem.setAccelerator(null); // note: don't use important accels (cut, copy, paste, etc.) in Mac
    	} 
    	
    	// setMainApp later changes only the disabled state of these items, not their visibility.
    	buildWebsite.setVisible(false);
    	enableR.setVisible(false);
    	blackBox.setVisible(false);
    }
    
    /**
     * Sets the main application reference.
     * @param mainApp
     */
    public void setMainApp(MainApp mainApp) {
        this.mainApp   = mainApp;
        // disable features that aren't licensed
        buildWebsite.setDisable(!MainApp.features.hasFeature(Feature.Web));
        // R support stays enabled only when the license includes it and the platform is macOS.
        enableR.setDisable(!MainApp.features.hasFeature(Feature.R) || !MainApp.isMac);
        // initialize properties dependent on things not yet constructed
        fixBeadStateToggles(mainApp.getBeadState()==BeadState.ON ? 0 : 1);
        // Keeps the menu in step when the bead state changes elsewhere; selecting the toggle also
        // fires the beadToggle listener, which calls setBeadState with the same value.
        mainApp.beadStateProperty().addListener((obs, oldS, newS) -> 
        	fixBeadStateToggles(newS==BeadState.ON ? 0 : 1));
        mainApp.getActionManager().bindMenuItems(undo, redo); // lets the ActionManager grey-out the undo and redo menu items
    }
    /**
     * Selects toggle i, hides it, and shows toggle 1-i; for example, i=1 selects and hides the
     * second item and shows the first.
     */
    private void fixBeadStateToggles(int i) {
    	List<Toggle> toggles = beadToggle.getToggles();
    	toggles.get(i).setSelected(true);
    	((RadioMenuItem)toggles.get(i)).setVisible(false);
    	((RadioMenuItem)toggles.get(1-i)).setVisible(true);    	
    }
     
    public void setCanvas(CanvasController canvasController) {
    	this.canvas = canvasController;
    }
    
    @FXML
    private void handleAccount(Event e) { // login and change password dialogs
    	// The item's id chooses the dialog: "AccountChangePassword" passes true as the first
    	// argument, and any other id passes false.
    	String id = ((MenuItem)e.getSource()).getId();
    	AuthDialog.showAuthDialog(id.equals("AccountChangePassword"), false);
    }
    
    @FXML
    private void handleCheckForUpdates(Event e) {
    	CheckForUpdates.go(false);
    }
        
    @FXML // Creates an empty project
    private void handleNew() {
    	mainApp.openProject((NMProject)null);
    }
    
    @FXML // Opens an NM3 file
    private void handleOpen() {
        FileChooser fileChooser = new FileChooser();
        // Set nmd file extension filter
        ExtensionFilter extFilter = new ExtensionFilter("NMD files (*.nmd)", "*.nmd");
        fileChooser.getExtensionFilters().add(extFilter);
        // starting directory is the 'user' directory
        File dir = new File(System.getProperty("user.dir"));
        // If the user.dir folder no longer exists, the chooser starts in the application root, and
        // user.dir is reset to it so later dialogs that read it also start there.
        if (!dir.exists()) {
        	dir = new File(MainApp.appRoot);
        	System.setProperty("user.dir", MainApp.appRoot);
        }
        fileChooser.setInitialDirectory(dir);
        // Show open file dialog
        File file = fileChooser.showOpenDialog(mainApp.getPrimaryStage());
        // A cancelled dialog returns null, and nothing is opened.
        if (file != null) {
            mainApp.openProjectFile(file);
        }
    }

    @FXML // Save
    public boolean handleSave() {
    	boolean succ = false;
    	String projectName = mainApp.getProjectName();
        // A project still named "Untitled" routes to Save As; any other name goes to a plain save
        // of the current project file.
        if (projectName.equals("Untitled"))
        	succ = handleSaveAs();
        else {
        	File projectFile = mainApp.getProjectFile(); 
        	succ = mainApp.saveProjectFile(projectFile);
        }
        // The dirty flag is cleared only after a successful write, so a cancelled Save As leaves
        // the project marked as modified.
        if (succ)
        	mainApp.getProject().clearDirty();
        return succ;
    }
    
    @FXML // Save As
    private boolean handleSaveAs() {
        FileChooser fileChooser = new FileChooser();
        String projectName = mainApp.getProjectName();
        // An untitled project suggests the main capsule's model name instead; only when that name
        // is also "Untitled" does the chooser get no initial name or directory.
        if (projectName.equals("Untitled"))
        	projectName = mainApp.getProject().getMainCapsule().getModelName();
        if (!projectName.equals("Untitled")) {
        	fileChooser.setInitialFileName(projectName);
	        // Starts next to the current project file when it has a parent folder; otherwise
	        // starts in user.dir.
	        fileChooser.setInitialDirectory(mainApp.getProjectFile() != null && mainApp.getProjectFile().getParentFile() != null 
	        				? mainApp.getProjectFile().getParentFile() 
		        			: new File(System.getProperty("user.dir")));
        }
        // Set nmd file extension filter
        ExtensionFilter extFilter = new ExtensionFilter("NMD files (*.nmd)", "*.nmd");
        fileChooser.getExtensionFilters().add(extFilter);
        // Show save file dialog
        File file = fileChooser.showSaveDialog(mainApp.getPrimaryStage());
        if (file == null)
        	return false;
        // Appends the extension when the chosen name lacks it, so "model" becomes "model.nmd",
        // while "model.nmd" is kept as is.
        if (!file.getPath().endsWith(".nmd")) {
            file = new File(file.getPath() + ".nmd");
        }
        return mainApp.saveProjectFile(file);
    }
        
    @FXML
    private void handleReload() {
    	mainApp.reloadProject();
    }
        
    @FXML
    private void handleBrowse() {
    	mainApp.browseModels();
    }
    
    @FXML // Close application and all of its windows
    private void handleExit() {
    	// The window stays open when confirmQuit returns false.
    	if (!mainApp.confirmQuit())
    		return;
    	mainApp.getPrimaryStage().close();
    }
    
    @FXML
    private void handleCut() {
    	canvas.cut();
    }
    
    @FXML
    private void handleCopy() {
    	canvas.copy();
    }
    
    @FXML
    private void handlePaste() {
    	canvas.paste();
    }
        
    @FXML
    private void handleDelete() {
    	canvas.deleteSelecteds();
    }
        
    @FXML
    private void handleSelectAll() {
    	canvas.selectAll();
    }
    
    @FXML
    private void handleCreatePhantoms() {
    	canvas.createPhantoms();
    }
    
    @FXML
    private void handleEditEquations() {
    	// In help mode the item explains itself with the "PEdit" popup and leaves help mode
    	// without opening the editor.
    	if (MainApp.helpMode == HelpMode.HELP) {
    		mainApp.popupInfo.doPopup("PEdit",null,null);
    		mainApp.setHelpMode(false);
    		return;
    	}
    	// The editor stage is built only once, because modality and owner can be set only before a
    	// stage is first shown.
    	if (eDialogStage == null) {
	        // Load the fxml file and create a new stage for the equation editor
	        try {
	            FXMLLoader loader = new FXMLLoader();
	            loader.setLocation(MainApp.class.getResource("view/EqViewer.fxml"));
	            BorderPane editPanel = (BorderPane) loader.load();
	            eDialogStage = new Stage();
	            eDialogStage.setTitle("Edit Equations");
	            eDialogStage.initModality(Modality.WINDOW_MODAL);
	            eDialogStage.initOwner(mainApp.getPrimaryStage());
	            econtroller = loader.getController();
	            Scene scene = new Scene(editPanel);
	            eDialogStage.setScene(scene);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    	}
        // initData runs on every invocation, not only after creation, and passes the current app
        // and the reused stage.
        econtroller.initData(mainApp, eDialogStage);
        // showAndWait blocks until the modal editor closes; the showing check avoids calling it on
        // a stage that is already open, which JavaFX rejects.
        if (!eDialogStage.isShowing())
        	eDialogStage.showAndWait();
    }
    
    @FXML
    private void handleCapsuleProgram() {
    	if (MainApp.helpMode == HelpMode.HELP) {
    		mainApp.popupInfo.doPopup("PCapProg",null,null);
    		mainApp.setHelpMode(false);
    		return;
    	}
    	// The non-modal viewer is built once, but its program text is regenerated on every
    	// invocation.
    	if (cDialogStage == null) {
	        // Load the fxml file and create a new stage for the program viewer
	        try {
	            FXMLLoader loader = new FXMLLoader();
	            loader.setLocation(MainApp.class.getResource("view/TextViewer.fxml"));
	            BorderPane viewPanel = (BorderPane) loader.load();
	            cDialogStage = new Stage();
	            cDialogStage.setTitle("Capsule Program");
	            cDialogStage.initModality(Modality.NONE);
	            cDialogStage.initOwner(mainApp.getPrimaryStage());
	            ccontroller = loader.getController();
	            Scene scene = new Scene(viewPanel);
	            cDialogStage.setScene(scene);
	            } catch (IOException e) {
	            e.printStackTrace();
	        }
    	}
		ProgramText script = new ProgramText(mainApp);
		String programText = script.generate();
    	// init returns the viewer's text property, which is set directly here, unlike the
    	// NovaScript viewer, whose text is bound.
    	ccontroller.init(cDialogStage).set(programText);
    	cDialogStage.show();
   }
    
    @FXML // Show the NovaScript program viewer
    private void handleViewNovascript() {
     	if (MainApp.helpMode == HelpMode.HELP) {
    		mainApp.popupInfo.doPopup("PViewNS",null,null);
    		mainApp.setHelpMode(false);
    		return;
    	}
    	if (nDialogStage == null) {
	        // Load the fxml file and create a new stage for the output viewer
	        try {
	            FXMLLoader loader = new FXMLLoader();
	            loader.setLocation(MainApp.class.getResource("view/TextViewer.fxml"));
	            BorderPane viewPanel = (BorderPane) loader.load();
	            nDialogStage = new Stage();
	            nDialogStage.setTitle("NovaScript Program");
	            nDialogStage.initModality(Modality.NONE);
	            nDialogStage.initOwner(mainApp.getPrimaryStage());
	            ncontroller = loader.getController();
	            Scene scene = new Scene(viewPanel);
	            nDialogStage.setScene(scene);
	            // bind the viewer text to the globals, js and json strings
	            StringProperty textProp = ncontroller.init(nDialogStage);
	            StringExpression concat = globals.concat(js).concat("\n").concat(json);
	            textProp.bind(concat);
	            } catch (IOException e) {
	            e.printStackTrace();
	            // load runs before nDialogStage is assigned, so after a failure the stage is still
	            // null; the return avoids using it, and the next call tries again.
	            return;
	        }
        } 
    	// (re)build the NS script
		SchemaWriter schema = new SchemaWriter(mainApp, mainApp.getProject());
		// The result is read as index 0 for the JavaScript, 1 for the JSON and 2 for the globals
		// text.
		String[] res = schema.buildOutput();
        // updates the JS, JSON strings, and hence, the concat property
        js.set(res[0]);
        json.set(res[1]);
        globals.set(res[2]);
        nDialogStage.show();
        // toFront raises an already open viewer above the main window.
        nDialogStage.toFront();
    }
    
    @FXML // Show primitives dialog
    private void handlePrimitives() {
       	if (MainApp.helpMode == HelpMode.HELP) {
    		mainApp.popupInfo.doPopup("PPrims",null,null);
    		mainApp.setHelpMode(false);
    		return;
    	}
       	// The primitives window is built from a PrimopsViewController created in code, not from
       	// FXML, and only once.
       	if (pDialogStage == null) {
	        PrimopsViewController primopsViewController = new PrimopsViewController(mainApp);
	        pDialogStage = new Stage();
	        pDialogStage.setTitle("Primitive Operators and Properties");
	        pDialogStage.initModality(Modality.NONE);
	        pDialogStage.initOwner(mainApp.getPrimaryStage());
	        Scene scene = new Scene(primopsViewController.getRoot());
	        pDialogStage.setScene(scene);
       	}
        pDialogStage.show();
        pDialogStage.toFront();
    }
    
    @FXML // load parameter set from csv file
    private void handleParameterLoad() {
        FileChooser fileChooser = new FileChooser();
        // Set csv file extension filter
        ExtensionFilter extFilter = new ExtensionFilter("csv files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        // Show open file dialog
        File file = fileChooser.showOpenDialog(mainApp.getPrimaryStage());
        if (file == null) return;
        try {
        	ObservableList<NMParam> params = FXCollections.observableArrayList();
        	BufferedReader brd = new BufferedReader(new FileReader(file));
        	String line;
        	while ((line = brd.readLine()) != null) {
        		// Each line is split at its first comma only, so "rate,1,2" yields ident "rate"
        		// and value "1,2"; lines without a comma, including blank ones, are skipped.
        		String[] param = line.split(",", 2);
        		if (param.length <= 1)
        			continue;
        		NMParam p = new NMParam();
        		p.setIdent(param[0]);
        		p.setValue(param[1]);
        		params.add(p);
        	}
        	brd.close();
        	// The whole file becomes one parameter set, added only after every line is read; a
        	// file with no comma lines adds an empty set.
        	mainApp.addParamSet(params);
        } catch (IOException e) {
            Alert alert = new Alert(AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("Could not load parameters");
            alert.setContentText("Could not load parameters from file:\n" + file.getPath());
            e.printStackTrace();
            Stage dialogStage = (Stage)alert.getDialogPane().getScene().getWindow();
            dialogStage.setAlwaysOnTop(true);
            alert.showAndWait();
        }
    }
    
    @FXML // Export the current capsule to a *.ncp file
    private void handleExport() {
        FileChooser fileChooser = new FileChooser();
        String name = mainApp.getCurrentCapsule().getModelName();
        // With no model name, the chooser offers no initial file name.
        if (name != null)
        	fileChooser.setInitialFileName(name);
        // Set ncp file extension filter
        ExtensionFilter extFilter = new ExtensionFilter("NCP files (*.ncp)", "*.ncp");
        fileChooser.getExtensionFilters().add(extFilter);
        // Show save file dialog
        File file = fileChooser.showSaveDialog(mainApp.getPrimaryStage());
        if (file == null) return;
        // Same extension rule as Save As: "cap" becomes "cap.ncp".
        if (!file.getPath().endsWith(".ncp"))
            file = new File(file.getPath() + ".ncp");
        mainApp.exportCapsule(file);
    }
    
    @FXML // Import something into the current capsule
    private void handleImport(Event e) {
    	MenuItem src = ((MenuItem)e.getSource());
        FileChooser fileChooser = new FileChooser();
        // Set file extension filter
        ImportType imptyp = MainApp.ImportType.valueOf(src.getId());
        ExtensionFilter extFilter = imptyp == ImportType.CAP
        		? new ExtensionFilter("NCP files (*.ncp), NMD files (*.nmd)", "*.ncp", "*.nmd")
        		: imptyp == ImportType.NOVA2
        		? new ExtensionFilter("NVA files (*.nva)", "*.nva")
        		: new ExtensionFilter("XML files (*.xml), XMILE files (*.xmile)", "*.xml", "*.xmile");
        fileChooser.getExtensionFilters().add(extFilter);
        // starting directory is the 'user' directory
        File dir = new File(System.getProperty("user.dir"));
        fileChooser.setInitialDirectory(dir);
        // Show open file dialog
        File file = fileChooser.showOpenDialog(mainApp.getPrimaryStage());
        if (file != null) {
        	mainApp.importFile(file, imptyp);
        }
    }
    
    @FXML // repositions all arrows
    private void handleResetArrows() {
    	mainApp.touchAll();
    }
    
    @FXML // reset the zoom level to 1x
    private void handleZoom() {
    	canvas.resetZoom();
    }
    
    @FXML // Create a new project (window) from a capsule
    private void handleNewCapsuleAsProject() {
        mainApp.exportProject();
    }

    @FXML // Open a new window with a sub-project (file dialog option)
    private void handleNewWindow() {
    	mainApp.openInNewWindow((File)null);
    }
    
    @FXML // duplicate, copy, or paste capsule from/to another document
    private void handleCap(Event w) {
    	MenuItem src = ((MenuItem)w.getSource());
    	// An id other than these three does nothing.
    	switch (src.getId()) {
    		case "dupCap": mainApp.duplicateCapsule(); break;
    		case "copyCap": mainApp.copyCapsule(); break;
    		case "pasteCap": mainApp.pasteCapsule(); break;
    	}
    }
    
	@FXML // add or delete a connector to the current capsule
	private void handleConnectors(Event w) {
    	MenuItem src = ((MenuItem)w.getSource());
    	String id = src.getId();
    	// Any id other than "addConnector" deletes a connector.
    	if (id.equals("addConnector"))
    		mainApp.addConnector();
    	else
    		mainApp.deleteConnector();
	}
	
    @FXML // Open the Preferences dialog, change current preferences
    private void handlePreferences() {
    	mainApp.openPreferences();
    }
    
    @FXML // Build the current model as a website
    private void handleBuildWebsite() {
    	// Does nothing when the Web feature is unlicensed, in addition to the item being disabled
    	// in setMainApp.
    	if (MainApp.features.hasFeature(Feature.Web))
    		mainApp.buildWebModel();
    }
    
    @FXML // shows the black box options for the current capsule
    private void handleOpenBB() {
    	mainApp.openBlackBox();
    }
    
    @FXML // enable/disable R Service
    private void handleEnableR(Event w) {
    	// The item's check state after the click is passed straight to setEnableR.
    	mainApp.setEnableR(((CheckMenuItem)w.getSource()).isSelected());
    }
    
	@FXML // display default documentation
	void handleDocumentation() {
		mainApp.showDocs((DocState)null);
	} 
	
	@FXML // pin/unpin all displays in the current capsule
	private void handlePinUnpin(Event mi) {
		mainApp.pinAllDisplays(mi);
	}
	
	@FXML // snap current capsule to grid
	private void snapToGrid() {
		mainApp.getCanvas().snapToGrid();
	}
	
	@FXML // slider or term convert
	private void sliderConvert(Event w) {
    	MenuItem src = ((MenuItem)w.getSource());
    	String id = src.getId();
    	// Any id other than "toSlider" runs the term conversion.
    	if (id.equals("toSlider"))
    		mainApp.getCanvas().sliderConvert();
    	else
    		mainApp.getCanvas().termConvert();
    }
	
	@FXML // run the project operation named by the source's id
	private void handleProject(Event w) {
		Object obj = w.getSource();
		// The source may be a menu item or another control; MenuItem is not a Control, so each
		// needs its own cast, and both supply the operation name through their id.
		if (obj instanceof MenuItem)
			mainApp.getProjectOps().handleOp(((MenuItem)obj).getId(), null, null);
		else
			mainApp.getProjectOps().handleOp(((Control)obj).getId(), null, null);
	}
	
	@FXML // about info or web help
    private void handleHelp(Event w) {
		String id = ((MenuItem)w.getSource()).getId();
    	// The id must be a decimal integer: values from 1 to helpURI.length open the matching page
    	// in the system browser, and 0 or below shows the about dialog.
    	int what = Integer.parseInt(id);
    	if (what > 0)
			try {
				Desktop.getDesktop().browse(URI.create(helpURI[what-1]));
			} catch (IOException e) {
				e.printStackTrace();
			}
    	else 
    		new AboutController().show();
	}
	
	public void disableSliderConvert(boolean disable) {
		// Despite the method names, these hide or show the items rather than disabling them.
		sliderConvert.setVisible(!disable);
	}
	
	public void disableTermConvert(boolean disable) {
		termConvert.setVisible(!disable);
	}
	
	@FXML  // pull up or push down a capsule
	private void pullUpPushDown(Event o) {
		MenuItem selected = ((MenuItem)o.getSource());
		// The id "pullup" pulls the capsule up; any other id pushes it down.
		mainApp.cutPasteCapsule(selected.getId().equals("pullup"));
	}
	
	public void disableBB(boolean disable) {
		blackBox.setDisable(disable);
	}
	
	public void disableUp(boolean disable) {
		pullUp.setDisable(disable);
	}
	
	public void disableDown(boolean disable) {
		pushDown.setDisable(disable);
	}
	
	public void disableUpDown(boolean disable) {
		disableUp(disable);
		disableDown(disable);
	}
	
    public Menu getEditMenu() { return edit; }
    public Menu getWindowMenu() { return window; }
    public Menu getRecentsMenu() { return recents; } 
    public StackPane getBotPane() { return botPane; }
    public BorderPane getMainPane() { return main; }
    
    public void setUseSystemMenuBar(boolean what) {
    	menuBar.setUseSystemMenuBar(what);
    }
    
    /**
     * Passing true disables the whole Edit menu, and with it cut, copy, paste, delete and select
     * all.
     */
    public void handleMenuAccelerators(Boolean what) {
    	edit.setDisable(what);
    }
    
    public void setREnable(boolean what) {
    	enableR.selectedProperty().set(what);
    }
    	
    /**
     * Closes the NovaScript, equation and program viewers but not the primitives window; the
     * stages are kept, so the next open reuses them.
     */
    public void reset() { // closes all stages
    	Stage[] doStages = { nDialogStage, eDialogStage, cDialogStage };
    	for (Stage s : doStages)
    		if (s != null)
    			s.close();    	
    }
    
    @FXML
    private void projMouse(MouseEvent m) {
    	Control src = (Control)m.getSource();
    	// Shows the help cursor over project controls while help mode is on, and the default
    	// cursor otherwise.
    	src.setCursor(MainApp.helpMode == HelpMode.HELP ? MainApp.helpCursor : Cursor.DEFAULT);
    }
    
    public MenuBar getMenuBar() { return menuBar; }
    
}
