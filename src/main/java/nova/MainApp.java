package nova;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.util.Callback;

import nova.auth.CheckForUpdates;
import nova.auth.FeatureControl;
import nova.auth.HistogramScriptFactory;
import nova.auth.LicenseChecker;
import nova.bbox.BlackBoxController;
import nova.browser.ModelBrowser;
import nova.dependency.CanvasEdit;
import nova.dependency.UndoController;
import nova.info.BeginnerInfo;
import nova.info.PopupInfoController;
import nova.mac.migrate.xmile.XMILEtoProject;
import nova.mac.migrate.xmile.jaxb.Xmile;
import nova.mac.migrate.nova2.SEtoProject;
import nova.mac.migrate.nova2.XMLtoSE;
import nova.model.components.IOComponent;
import nova.model.components.NMBinding;
import nova.model.components.NMChip;
import nova.model.components.NMComponent;
import nova.model.components.NMConnectorTarget;
import nova.model.components.NMDiscreteState;
import nova.model.components.NMEnum;
import nova.model.components.NMParamSet;
import nova.model.components.NMState;
import nova.model.components.Nameable;
import nova.project.NMCapsule;
import nova.project.NMCodeModel;
import nova.project.NMProject;
import nova.project.NMProject.DocState;
import nova.project.util.Dependency;
import nova.project.util.NMClipboard;
import nova.runtime.NRTMain;
import nova.runtime.reflect.RuntimeTools;
import nova.runtime.util.WindowManager;
import nova.runtime.view.NRTAnalytics;
import nova.runtime.view.NovaRunTimeController;
import nova.util.DocRegistry;
import nova.util.PluginManager;
import nova.view.CanvasController;
import nova.view.CapsuleBuilderController;
import nova.view.DocController;
import nova.view.ProjectOps;
import nova.view.PropertyPaneController;
import nova.view.RootLayoutController;
import nova.view.UserPrefs;
import nova.view.components.NVComponent;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValuePoint;
import nova.view.properties.PropertyManager;
import nova.web.AlvivikBuilder;

/**
 * The application: one instance per project window. It starts behind the licence check, builds
 * the main window (menus, capsule builder, property pane, runtime) and holds the open project,
 * its current capsule and the services the views and models share.
 */
public class MainApp extends Application {

    /** How connector arrows are shown; the arrow menu items carry these names as ids. */
    public static enum ArrowState { ON, HILITE, OFF }

    /** Whether the beads of connector lines are shown; the bead menu holds ON first. */
    public static enum BeadState { ON, OFF }

    /** What the runtime of this window is doing. */
    public static enum RunState { EMPTY, RUNNING, BBPLATFORM }

    /** In HELP mode a click shows help on the clicked thing instead of acting. */
    public static enum HelpMode { NORMAL, HELP }

    /** Kinds of files that can be imported; the import menu items carry these names as ids. */
    public static enum ImportType { CAP, NOVA2, XMILE }

    /** Build flag: the player-only build (runs models, no editing). */
    public static final boolean playerMode = false;

    private static final String appName = "Numerus";
    private static final String modelExt = ".nmd";
    /**
     * Longest list of recent files kept; older entries fall off the end.
     */
    private static final int maxRecents = 10;

    public static final boolean isMac;
    public static final boolean isWindows;
    /** Program version, "major.minor.patch". */
    public static final String version;
    /** The folder the program is installed in. */
    public static final String appRoot;
    /** The folder holding a floating licence file. */
    public static final String installDir;
    /** The folder the licence file is installed in. */
    public static final String licenseFile;
    /** The folder of bundled models shown by the model browser. */
    public static final File modelsFolder;
    /** The licensed feature level. */
    public static final FeatureControl.Level level;
    public static final FeatureControl features;
    /**
     * Static, so it is shared by every window; setHelpMode changes the cursor only of its own
     * window.
     */
    public static HelpMode helpMode;
    public static final Cursor helpCursor;
    /** The preferences of the window made last. */
    public static UserPrefs sharedUserPrefs = null;

    private static final NMClipboard clipboard;
    /**
     * Made by the first window and kept for all later ones. It knows which window shows which
     * file.
     */
    private static WindowManager runtimeHelper = null;
    /**
     * XML of the last copied capsule, shared by all windows; null until the first copy.
     */
    private static String capsuleClipboard = null;
    /**
     * Windows shown and not yet closed. Recent-file changes rebuild the menus of each, and
     * disconnectPin and duplicateProject consult it.
     */
    private static final List<MainApp> openApps = new ArrayList<>();

    // Read by the splash screen before start, so everything here is set without the FX toolkit.
    static {
        // An empty string when the property is missing, so both flags are then false.
        String os = System.getProperty("os.name", "").toLowerCase();
        isMac = os.startsWith("mac");
        isWindows = os.startsWith("windows");
        version = readVersion();
        appRoot = findAppRoot();
        installDir = appRoot;
        licenseFile = appRoot;
        modelsFolder = new File(appRoot, "models");
        level = AppConfig.defaultLevel;
        features = new FeatureControl(level);
        helpMode = HelpMode.NORMAL;
        helpCursor = Cursor.HAND;
        clipboard = new NMClipboard();
    }

    private static String readVersion() {
        try (InputStream in = MainApp.class.getResourceAsStream("resources/version/version.txt")) {
            if (in != null) {
                // Only the first line, trimmed; an empty or missing file gives "0.0.0".
                String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
                if (line != null) return line.trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "0.0.0";
    }

    // The folder of the jar the program runs from, or the class folder when it runs unpacked.
    private static String findAppRoot() {
        try {
            File code = new File(MainApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Running from a jar gives the jar's folder; running from a class folder gives that
            // folder.
            File root = code.isFile() ? code.getParentFile() : code;
            if (root != null) return root.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also used when the code source is missing or its location is not a file URI.
        return System.getProperty("user.dir");
    }

    // ---------------------------------------------------------------------------------------
    // Per window

    private Stage primaryStage;
    private RootLayoutController rootController;
    private CapsuleBuilderController capsuleBuilder;
    private CanvasController canvas;
    private PropertyPaneController propertyPane;
    private NRTMain runtime;
    private RuntimeTools runtimeTools;
    private UserPrefs userPrefs;
    private UndoController actionManager;
    public PopupInfoController popupInfo;
    private BeginnerInfo beginnerInfo;
    private PluginManager pluginManager;
    private ProjectOps projectOps;
    private BlackBoxController blackBox;
    /**
     * Set only on a window made by exportProject; duplicateProject sends capsules back to it.
     */
    private MainApp parentApp = null;

    private NMProject project;
    private NMCapsule currentCapsule;
    private File projectFile;
    /**
     * Keyed by name and holding only the STOCK and CHAIN states of the current capsule.
     * collectStates rebuilds it on each capsule change.
     */
    private final Map<String, NMState> currentStates = new HashMap<>();

    private final StringProperty modelName = new SimpleStringProperty(NMProject.EMPTY);
    /**
     * Bound to modelName, so the window title follows the project's model name.
     */
    private final StringExpression titleExpression =
            new SimpleStringProperty(appName + " - ").concat(modelName);
    public final ObjectProperty<RunState> runState = new SimpleObjectProperty<>(RunState.EMPTY);
    private final ObjectProperty<ArrowState> arrowState = new SimpleObjectProperty<>(ArrowState.ON);
    private final ObjectProperty<BeadState> beadState = new SimpleObjectProperty<>(BeadState.ON);
    private final BooleanProperty debugMode = new SimpleBooleanProperty(AppConfig.debugMode);
    private final IntegerProperty paramIndex = new SimpleIntegerProperty(0);
    /**
     * Four dividers, all starting at 0.
     */
    private final DoubleProperty[] splitProperties = {
            new SimpleDoubleProperty(0), new SimpleDoubleProperty(0),
            new SimpleDoubleProperty(0), new SimpleDoubleProperty(0) };
    private final StringProperty webRoot = new SimpleStringProperty("");

    // =======================================================================================
    // Start

    /**
     * The licence check comes first; without a valid licence the program ends.
     */
    @Override
    public void start(Stage primaryStage) {
        if (!LicenseChecker.checkLicense()) {
            SplashScreen.quit();
            Platform.exit();
            return;
        }
        startLicensed(primaryStage);
    }

    /**
     * Everything after a passed licence check: the silent update check, then the main window on
     * a new project (or the model file named on the command line), then the splash goes.
     */
    public void startLicensed(Stage primaryStage) {
        // Skipped in offline mode; true asks for the silent check.
        if (AppConfig.autoUpdate && !AppConfig.offlineMode)
            CheckForUpdates.go(true);

        File file = null;
        Parameters params = getParameters();
        // Only the first unnamed argument is opened.
        if (params != null && !params.getUnnamed().isEmpty())
            file = new File(params.getUnnamed().get(0));

        showMainWindow(primaryStage, null, file);
        // The splash goes only after the window is built.
        SplashScreen.quit();
    }

    /**
     * Builds this window on the stage and opens the project, or the file when it is given, or a
     * new project.
     */
    private void showMainWindow(Stage stage, NMProject openThis, File file) {
        this.primaryStage = stage;
        openApps.add(this);

        Preferences prefNode = Preferences.userNodeForPackage(MainApp.class);
        userPrefs = new UserPrefs(this, prefNode);
        // A preferences node with no "opmode" entry counts as never saved, so defaults are used
        // instead.
        if (userPrefs.get("opmode", null) == null)
            userPrefs = new UserPrefs(this);
        sharedUserPrefs = userPrefs;
        // The runtime's default input column count comes from the preferences before the runtime
        // is made.
        NRTMain.defaultInputColumns = userPrefs.getInputLen();

        actionManager = new UndoController(this);
        // If its FXML fails, popupInfo stays null and the window still opens.
        try {
            popupInfo = new PopupInfoController(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        beginnerInfo = new BeginnerInfo(this);
        pluginManager = new PluginManager(this);
        projectOps = new ProjectOps(this);

        try {
            FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/RootLayout.fxml"));
            BorderPane root = loader.load();
            rootController = loader.getController();

            root.setCenter(loadCapsuleBuilder());

            propertyPane = new PropertyPaneController(this, capsuleBuilder.getPropPane());
            // Made before capsuleBuilder.setMainApp, which takes the runtime's controller.
            runtime = new NRTMain(this);
            capsuleBuilder.setMainApp(this, runtime.getController());
            rootController.setMainApp(this);
            rootController.setCanvas(canvas);

            Scene scene = new Scene(root);
            stage.setScene(scene);
            // Only after setScene: applyStylesheets does nothing while the stage has no scene.
            applyStylesheets();
        } catch (IOException e) {
            e.printStackTrace();
            showError("Start Error", "The main window could not be built.", e.getMessage());
            return;
        }

        // The first window creates the shared WindowManager; later windows register with it.
        if (runtimeHelper == null)
            runtimeHelper = new WindowManager(this);
        runtimeHelper.addWindow(this, stage, rootController.getWindowMenu(), getTitleExpression());

        stage.titleProperty().bind(getTitleExpression());
        // Consuming the event keeps the window open when the user cancels the save question.
        stage.setOnCloseRequest(event -> {
            if (!confirmQuit())
                event.consume();
        });
        // Runs however the window goes away, after it is hidden.
        stage.setOnHidden(event -> closeWindow());

        rebuildRecents();

        // A file that fails to open, or that is already shown in another window, leaves project
        // null, so a new project is opened here instead.
        if (file != null)
            openProjectFile(file);
        if (project == null)
            openProject(openThis);

        stage.show();
    }

    /**
     * The builder's controller is one object for all its FXML: the first load of it only marks
     * the left part as loaded, the next one builds the canvas, lists and listeners. A second
     * load happens when the FXML did not include its left part itself.
     */
    private Parent loadCapsuleBuilder() throws IOException {
        CapsuleBuilderController controller = new CapsuleBuilderController();
        // Counts how often the shared controller was handed out. It is an array so the lambda can
        // change it.
        int[] handedOut = {0};
        Callback<Class<?>, Object> factory = type -> {
            if (type == CapsuleBuilderController.class) {
                handedOut[0]++;
                return controller;
            }
            try {
                // Every other controller in the FXML needs a no-argument constructor.
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Wrapped because Callback.call cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        };
        FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/CapsuleBuilder.fxml"));
        loader.setControllerFactory(factory);
        Parent builder = loader.load();
        // The second load's root replaces the first and is the one shown.
        if (handedOut[0] < 2) {
            loader = new FXMLLoader(MainApp.class.getResource("view/CapsuleBuilder.fxml"));
            loader.setControllerFactory(factory);
            builder = loader.load();
        }
        capsuleBuilder = controller;
        return builder;
    }

    private void closeWindow() {
        if (runtime != null) runtime.close();
        if (runtimeHelper != null) runtimeHelper.removeApp(this);
        openApps.remove(this);
        // Saved on every close, so the last window closed writes the final preferences.
        if (userPrefs != null)
            userPrefs.save(Preferences.userNodeForPackage(MainApp.class));
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public void showWindow() {
        primaryStage.show();
        primaryStage.toFront();
    }

    public MainApp getParentApp() {
        return parentApp;
    }

    /**
     * Asks whether to save a changed project. False when the user cancels.
     */
    public boolean confirmQuit() {
        // Player mode never asks, and an unchanged or missing project needs no question.
        if (playerMode || project == null || !project.isDirty())
            return true;
        ButtonType yes = new ButtonType("Yes", ButtonData.YES);
        ButtonType no = new ButtonType("No", ButtonData.NO);
        ButtonType cancel = new ButtonType("Cancel", ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(AlertType.CONFIRMATION, "", yes, no, cancel);
        alert.setTitle("Save Changes");
        alert.setHeaderText(String.format("Save the changes to %s?", getProjectName()));
        alert.setContentText("Your changes will be lost if you don't save them.");
        alert.initOwner(primaryStage);
        Optional<ButtonType> result = alert.showAndWait();
        // Closing the dialog without a choice counts as Cancel.
        if (!result.isPresent() || result.get() == cancel)
            return false;
        // A save that fails or is cancelled keeps the window open.
        if (result.get() == yes)
            return rootController.handleSave();
        return true;
    }

    // =======================================================================================
    // Preferences, look, encrypted values

    public UserPrefs getUserPrefs() {
        return userPrefs;
    }

    public void openPreferences() {
        userPrefs.getPreferences();
        userPrefs.save(Preferences.userNodeForPackage(MainApp.class));
    }

    public void applyStylesheets() {
        if (primaryStage == null || primaryStage.getScene() == null) return;
        // One stylesheet per background mode, named after the mode's colour.
        String css = String.format("css/application_%s.css", userPrefs.getBgMode().color);
        primaryStage.getScene().getStylesheets().setAll(
                MainApp.class.getResource(css).toExternalForm());
        rootController.setUseSystemMenuBar(userPrefs.isUseSystemMenuBar());
    }

    public boolean isWhiteMode() {
        // No preferences yet counts as white mode.
        return userPrefs == null || userPrefs.getBgMode() == UserPrefs.BgMode.White;
    }

    public boolean isEmptyConnect() {
        return project == null || project.isEmptyConnect();
    }

    public void setInputColumnSize2(Integer size) {
        // Null leaves everything as it is.
        if (size == null) return;
        NRTMain.defaultInputColumns = size;
        if (project != null) {
            project.getRtParams().setInputColumnSize(size);
            project.setDirty();
        }
    }

    /**
     * One salt, kept in the preferences, serves every encrypted value.
     */
    private static final String saltKey = "storeSalt";

    /**
     * Keeps a value encrypted with a key made for this user on this machine.
     */
    public static void storeEncrypted(String key, String value) {
        Preferences prefs = Preferences.userNodeForPackage(MainApp.class);
        // Null deletes the stored value.
        if (value == null) {
            prefs.remove(key);
            return;
        }
        try {
            // A fresh random 12-byte IV on every write; GCM must never use one IV twice with the
            // same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, storeKey(prefs), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stored as IV followed by ciphertext and its 16-byte tag. For example, a 5-byte value
            // gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            byte[] all = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(sealed, 0, all, iv.length, sealed.length);
            prefs.put(key, Base64.getEncoder().encodeToString(all));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value kept by storeEncrypted, or null when there is none or it cannot be read.
     */
    public static String loadEncrypted(String key) {
        Preferences prefs = Preferences.userNodeForPackage(MainApp.class);
        String stored = prefs.get(key, null);
        if (stored == null) return null;
        try {
            byte[] all = Base64.getDecoder().decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV; the rest is ciphertext and tag.
            cipher.init(Cipher.DECRYPT_MODE, storeKey(prefs), new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A different machine or user, a new salt, altered data or too short a value all fail
            // here and give null.
            return null;
        }
    }

    private static SecretKey storeKey(Preferences prefs) throws Exception {
        String salt64 = prefs.get(saltKey, null);
        // Made once on first use. If it is removed, every value stored before becomes unreadable.
        if (salt64 == null) {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            salt64 = Base64.getEncoder().encodeToString(salt);
            prefs.put(saltKey, salt64);
        }
        // The key depends on the hardware id and the user name, so a value copied to another
        // machine or user cannot be read.
        String secret = HistogramScriptFactory.getHardwareId() + ":" + System.getProperty("user.name");
        // 65536 PBKDF2 rounds with a 128-bit result, giving an AES-128 key.
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), Base64.getDecoder().decode(salt64), 65536, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    // =======================================================================================
    // Project files

    public NMProject getProject() {
        return project;
    }

    public File getProjectFile() {
        return projectFile;
    }

    /**
     * The project's file name, or the constant "Untitled" when it has never been saved.
     */
    public String getProjectName() {
        return projectFile == null ? NMProject.EMPTY : projectFile.getName();
    }

    /**
     * The file the project is saved to, or an "Untitled" file in the working folder.
     */
    public File getSavableFile() {
        // The working folder here is the one useFolderOf last set.
        return projectFile != null ? projectFile
                : new File(System.getProperty("user.dir"), NMProject.EMPTY + modelExt);
    }

    public StringExpression getModelNameExpression() {
        return modelName;
    }

    public StringExpression getTitleExpression() {
        return titleExpression;
    }

    /**
     * Shows the project in this window; null makes a new, empty project.
     */
    public void openProject(NMProject newProject) {
        // Cancelling the save question keeps the current project.
        if (project != null && !confirmQuit()) return;
        showProject(newProject, null);
    }

    private void showProject(NMProject newProject, File file) {
        // A new project starts with one empty capsule.
        if (newProject == null)
            newProject = new NMProject(new NMCapsule());

        // Must run while the fields still hold the old project, which it takes apart.
        closeProject();

        project = newProject;
        projectFile = file;
        // init runs before the name binding and before any binding or capsule is initialised.
        project.init();
        modelName.bind(project.modelNameProperty());

        // Global data and global functions are initialised first, then each capsule with itself as
        // the current one.
        for (NMBinding binding : project.getGlobalData())
            binding.initialize(this);
        for (NMBinding binding : project.getGlobalFuncData())
            binding.initialize(this);
        for (NMCapsule capsule : project.getCapsules())
            initializeCapsule(capsule);

        // The capsule list is filled before showCapsule selects the main capsule.
        capsuleBuilder.setCapItems(project.getCapsules());
        showCapsule(project.getMainCapsule());
        capsuleBuilder.setProject(project);
        capsuleBuilder.bindClockParams(project.getClockParams());
        if (file != null)
            capsuleBuilder.checkModelName(file);

        // Opening is neither an undoable edit nor a change: undo history and the dirty flag are
        // cleared last, after every call that may mark the project dirty.
        actionManager.clear();
        project.clearDirty();
    }

    private void closeProject() {
        if (project == null) return;
        if (runtime != null) {
            // The old model's run is closed and rewound before the project is dropped.
            runtime.close();
            runtime.rewind();
        }
        rootController.reset();
        capsuleBuilder.unbindClockParams(project.getClockParams());
        if (currentCapsule != null)
            capsuleBuilder.clear(true);
        modelName.unbind();
        project.desposer();
        currentCapsule = null;
        currentStates.clear();
        project = null;
    }

    // A capsule's components find their capsule as the current one while they initialise.
    private void initializeCapsule(NMCapsule capsule) {
        // Components find the capsule being set up through currentCapsule, so it is swapped in for
        // the duration and restored after.
        NMCapsule hold = currentCapsule;
        currentCapsule = capsule;
        collectStates(capsule);
        for (NMBinding binding : capsule.getBindingData())
            binding.initialize(this);
        capsule.initialize(this);
        currentCapsule = hold;
        // With no capsule shown before, currentStates keeps this capsule's states until
        // showCapsule.
        if (hold != null)
            collectStates(hold);
    }

    private void collectStates(NMCapsule capsule) {
        // Rebuilt from scratch; of two states with the same name, the later one is kept.
        currentStates.clear();
        for (NMState state : capsule.getComp(NMState.class))
            if (state.getTypeOf() == NMState.TypeOf.STOCK || state.getTypeOf() == NMState.TypeOf.CHAIN)
                currentStates.put(state.getName(), state);
    }

    /**
     * Loads a model file into this window and lists it among the recent files.
     */
    public void openProjectFile(File file) {
        if (file == null) return;
        if (!file.exists()) {
            showError("Open Error", "Could not open the model file", file.getPath());
            removeRecent(file);
            return;
        }
        // A file already open in another window brings that window forward instead. Opening this
        // window's own file again goes on.
        if (runtimeHelper != null && !file.equals(projectFile) && runtimeHelper.focusFile(file))
            return;
        // Cancelling the save question keeps the current project.
        if (project != null && !confirmQuit()) return;
        NMProject loaded;
        try (FileInputStream in = new FileInputStream(file)) {
            // A parse error, or a root element that is not a project, ends in the error message
            // below.
            loaded = (NMProject) jaxbContext().createUnmarshaller().unmarshal(safeXml().createXMLStreamReader(in));
        } catch (Exception e) {
            e.printStackTrace();
            showError("Open Error", "Could not read the model file", file.getPath());
            return;
        }
        // A file without capsules is refused before anything is replaced.
        if (loaded.getCapsules().isEmpty()) {
            showError("Open Error", "The file holds no model", file.getPath());
            return;
        }
        // Models over this build's capsule or component limits are refused whole.
        if (loaded.exceedsLite(this)) {
            showError("Open Error", "This model exceeds the capsule or component limit of this version.",
                    file.getPath());
            return;
        }
        // Set before showProject, so the model's relative files are looked up from its folder.
        useFolderOf(file);
        showProject(loaded, file);
        addRecent(file);
    }

    /**
     * Writes the project to the file; it becomes the project's file.
     */
    public boolean saveProjectFile(File file) {
        if (file == null || project == null) return false;
        // The shown capsule is saved through the builder, which holds the canvas state; every
        // other capsule saves itself. Each capsule is thus prepared once.
        capsuleBuilder.preSave();
        for (NMCapsule capsule : project.getCapsules())
            if (capsule != currentCapsule) capsule.preSave();
        try {
            Marshaller marshaller = jaxbContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(project, file);
        } catch (JAXBException e) {
            e.printStackTrace();
            showError("Save Error", "Could not save the model file", file.getPath());
            return false;
        }
        // Only after a good write does the file become the project's file and the project count as
        // saved.
        projectFile = file;
        useFolderOf(file);
        addRecent(file);
        project.clearDirty();
        return true;
    }

    /**
     * Saves this window's changed project (used when every window is saved at once).
     */
    public void saveFromMenu() {
        if (!playerMode && project != null && project.isDirty())
            rootController.handleSave();
    }

    /**
     * Reads the project's file again, dropping the changes.
     */
    public void reloadProject() {
        if (projectFile == null) return;
        if (project != null && project.isDirty()) {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle("Reload");
            alert.setHeaderText(String.format("Reload %s and lose the changes?", getProjectName()));
            alert.initOwner(primaryStage);
            Optional<ButtonType> result = alert.showAndWait();
            // Only OK goes on; Cancel or closing the dialog keeps the changes.
            if (!result.isPresent() || result.get() != ButtonType.OK) return;
            // Cleared so that openProjectFile does not ask about saving again.
            project.clearDirty();
        }
        openProjectFile(projectFile);
    }

    public void browseModels() {
        new ModelBrowser(this, modelsFolder).browse();
    }

    // Relative files of a model (load files, outputs) are found in its folder.
    private void useFolderOf(File file) {
        // This folder is also where the open dialog, getSavableFile and the web build start.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            System.setProperty("user.dir", dir.getPath());
    }

    private static JAXBContext jaxbContext;

    // Model files hold the project classes and the plugin classes, as the model browser reads
    // them.
    private static JAXBContext jaxbContext() throws JAXBException {
        // Built on first use and reused by every window.
        if (jaxbContext == null)
            jaxbContext = JAXBContext.newInstance("nova.project:plugins", MainApp.class.getClassLoader());
        return jaxbContext;
    }

    private String marshalCapsule(NMCapsule capsule) throws JAXBException {
        StringWriter writer = new StringWriter();
        Marshaller marshaller = jaxbContext().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(capsule, writer);
        return writer.toString();
    }

    private Object unmarshal(java.io.Reader reader) throws Exception {
        Unmarshaller unmarshaller = jaxbContext().createUnmarshaller();
        return unmarshaller.unmarshal(safeXml().createXMLStreamReader(reader));
    }

    // Model files are read without DTDs or external entities.
    private static XMLInputFactory safeXml() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    // ---- recent files

    private static List<String> recents() {
        // Absolute paths joined by newlines, most recent first.
        String stored = Preferences.userNodeForPackage(MainApp.class).get(AppConfig.recentsKey, "");
        List<String> list = new ArrayList<>();
        // Empty pieces are skipped, so an empty stored value gives an empty list.
        for (String path : stored.split("\n"))
            if (!path.isEmpty()) list.add(path);
        return list;
    }

    private static void storeRecents(List<String> list) {
        Preferences.userNodeForPackage(MainApp.class).put(AppConfig.recentsKey, String.join("\n", list));
        // Every open window's menus follow the change.
        for (MainApp app : openApps)
            app.rebuildRecents();
    }

    private static void addRecent(File file) {
        List<String> list = recents();
        String path = file.getAbsolutePath();
        // A path already listed moves to the top instead of appearing twice.
        list.remove(path);
        list.add(0, path);
        // For example, an 11th path pushes out the oldest.
        while (list.size() > maxRecents)
            list.remove(list.size() - 1);
        storeRecents(list);
    }

    private static void removeRecent(File file) {
        List<String> list = recents();
        // The preferences and menus change only when the path was listed.
        if (list.remove(file.getAbsolutePath()))
            storeRecents(list);
    }

    private void rebuildRecents() {
        if (rootController != null)
            rebuildRecentsMenu(rootController.getRecentsMenu().getItems());
        NovaRunTimeController rtc = getRunController();
        // The runtime window has its own recent-files menu, which may not exist yet.
        if (rtc != null && rtc.getRecentsMenu() != null)
            rebuildRecentsMenu(rtc.getRecentsMenu().getItems());
    }

    /**
     * Fills the menu items with the recently used model files.
     */
    public void rebuildRecentsMenu(ObservableList<MenuItem> items) {
        items.clear();
        for (String path : recents()) {
            File file = new File(path);
            MenuItem item = new MenuItem(file.getName());
            // The item opens the file in this window.
            item.setOnAction(event -> openProjectFile(file));
            items.add(item);
        }
    }

    // ---- import and export

    /**
     * Brings in a capsule file (*.ncp), the capsules of another model (*.nmd), or converts an
     * old nova2 (*.nva) or XMILE model into this window.
     */
    public void importFile(File file, ImportType type) {
        try {
            switch (type) {
                case CAP:
                    importCapsules(file);
                    break;
                case NOVA2: {
                    // Only the last extension is cut off; for example, "model.v2.nva" gives
                    // "model.v2".
                    String name = file.getName().replaceFirst("\\.[^.]*$", "");
                    SEtoProject builder;
                    try (FileReader reader = new FileReader(file)) {
                        builder = new XMLtoSE(reader, name).getProject();
                    }
                    // Converted before the save question, so a failed conversion leaves the open
                    // project untouched.
                    NMProject converted = builder.build();
                    if (project != null && !confirmQuit()) return;
                    showProject(converted, null);
                    // showProject cleared the dirty flag. A converted model has no file yet, so it
                    // is marked changed to make closing ask for a save.
                    project.setDirty();
                    showLog("Import Log", builder.getLog());
                    break;
                }
                case XMILE: {
                    String name = file.getName().replaceFirst("\\.[^.]*$", "");
                    Xmile xmile;
                    try (FileReader reader = new FileReader(file)) {
                        // XMILE has its own JAXB classes, so it is read with a context of its own.
                        xmile = (Xmile) JAXBContext.newInstance(Xmile.class).createUnmarshaller()
                                .unmarshal(safeXml().createXMLStreamReader(reader));
                    }
                    XMILEtoProject converter = new XMILEtoProject(xmile, name);
                    NMProject converted = converter.build();
                    if (project != null && !confirmQuit()) return;
                    showProject(converted, null);
                    project.setDirty();
                    showLog("Import Log", converter.getLog());
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError("Import Error", "Could not import the file", file.getPath());
        }
    }

    private void importCapsules(File file) throws Exception {
        List<NMCapsule> incoming = new ArrayList<>();
        Object read;
        try (FileReader reader = new FileReader(file)) {
            read = unmarshal(reader);
        }
        // A capsule file gives one capsule and a model file all of its capsules; any other root
        // gives none and the error below.
        if (read instanceof NMCapsule) {
            incoming.add((NMCapsule) read);
        } else if (read instanceof NMProject) {
            incoming.addAll(((NMProject) read).getCapsules());
        }
        if (incoming.isEmpty()) {
            showError("Import Error", "The file holds no capsule", file.getPath());
            return;
        }
        NMCapsule last = null;
        for (NMCapsule capsule : incoming) {
            // Stops at the capsule limit; the capsules added before that stay.
            if (!addCapsuleCopy(capsule)) break;
            last = capsule;
        }
        // Shows the last capsule added.
        if (last != null) switchCapsule(last);
    }

    // Adds a capsule read from a file or the capsule clipboard, under a name not yet used.
    private boolean addCapsuleCopy(NMCapsule capsule) {
        // Checked against the count with this capsule included.
        if (features.exceedsCapsuleLimit(project.capSize() + 1)) {
            capsuleLimitAlert();
            return false;
        }
        // An added capsule never becomes the main one.
        capsule.setMainCapsule(false);
        String name = capsule.getModelName();
        // An unnamed capsule is named from "Capsule"; a name already used gets a numbered one.
        if (name == null || name.equals(NMProject.EMPTY) || project.getCapsule(name) != null)
            capsule.setModelName(uniqueCapsuleName(name == null || name.equals(NMProject.EMPTY) ? "Capsule" : name));
        project.addCapsule(capsule);
        initializeCapsule(capsule);
        project.setDirty();
        return true;
    }

    private String uniqueCapsuleName(String name) {
        String base = (String) DocRegistry.toBaseId(name)[0];
        // The first free suffix counting from 1, e.g. base_1, then base_2. Since the project holds
        // only finitely many capsules, one is always free.
        for (int i = 1;; i++) {
            String next = base + "_" + i;
            if (project.getCapsule(next) == null) return next;
        }
    }

    /**
     * Writes the current capsule to a capsule file (*.ncp).
     */
    public void exportCapsule(File file) {
        // Brings the canvas edits into the capsule before it is written.
        capsuleBuilder.preSave();
        try {
            Marshaller marshaller = jaxbContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(currentCapsule, file);
        } catch (JAXBException e) {
            e.printStackTrace();
            showError("Export Error", "Could not export the capsule", file.getPath());
        }
    }

    /**
     * Opens a new window on a project made of the current capsule and the capsules it uses.
     */
    public void exportProject() {
        capsuleBuilder.preSave();
        // A failed duplicate does nothing.
        NMProject copy = project.duplicate();
        if (copy == null) return;
        Set<String> keep = new HashSet<>();
        collectUsed(currentCapsule, keep);
        // Keeps the current capsule and every capsule it reaches through getDependents, matched by
        // name.
        copy.getCapsules().removeIf(capsule -> !keep.contains(capsule.getModelName()));
        NMCapsule main = copy.getCapsule(currentCapsule.getModelName());
        // The current capsule becomes the main capsule of the new project.
        for (NMCapsule capsule : copy.getCapsules())
            capsule.setMainCapsule(capsule == main);
        MainApp child = new MainApp();
        child.parentApp = this;
        child.showMainWindow(new Stage(), copy, null);
        // The new window's project has no file, so it is marked changed and closing asks for a
        // save.
        child.project.setDirty();
    }

    private void collectUsed(NMCapsule capsule, Set<String> names) {
        // A name already collected stops the walk, so capsules that use each other in a cycle end
        // it.
        if (!names.add(capsule.getModelName())) return;
        for (NMCapsule used : capsule.getDependents())
            collectUsed(used, names);
    }

    /**
     * Sends this window's capsules back to the project it was made from.
     */
    public void duplicateProject() {
        // The parent window must still be open with a project.
        if (parentApp == null || parentApp.project == null || !openApps.contains(parentApp)) return;
        capsuleBuilder.preSave();
        NMProject copy = project.duplicate();
        if (copy == null) return;
        // None is main, so the parent keeps its own main capsule.
        for (NMCapsule capsule : copy.getCapsules())
            capsule.setMainCapsule(false);
        parentApp.updateProject(copy);
        // The changes now live in the parent, so this window counts as saved.
        project.clearDirty();
    }

    private void updateProject(NMProject update) {
        capsuleBuilder.preSave();
        NMCapsule main = project.getMainCapsule();
        String current = currentCapsule.getModelName();
        project.update(update);
        // If the update replaced the main capsule object, main moves to the new capsule of the
        // same name.
        if (!project.getCapsules().contains(main)) {
            NMCapsule replaced = project.getCapsule(main.getModelName());
            if (replaced != null) project.setMainCapsule(replaced);
        }
        // Only capsules actually taken into the project are set up.
        for (NMCapsule capsule : update.getCapsules())
            if (project.getCapsules().contains(capsule))
                initializeCapsule(capsule);
        // Stays on the capsule of the same name when it still exists.
        NMCapsule show = project.getCapsule(current);
        showCapsule(show != null ? show : project.getMainCapsule());
        project.setDirty();
    }

    /**
     * Opens another window, on the file or, when it is null, on a file the user picks.
     */
    public void openInNewWindow(File file) {
        if (file == null) {
            FileChooser chooser = new FileChooser();
            chooser.getExtensionFilters().add(new ExtensionFilter("NMD files (*.nmd)", "*.nmd"));
            chooser.setInitialDirectory(new File(System.getProperty("user.dir")));
            file = chooser.showOpenDialog(primaryStage);
            if (file == null) return;
        }
        // A file already shown elsewhere brings that window forward instead of opening it twice.
        if (runtimeHelper != null && runtimeHelper.focusFile(file)) return;
        new MainApp().showMainWindow(new Stage(), null, file);
    }

    public void addParamSet(ObservableList<NMParamSet.NMParam> params) {
        NMParamSet set = new NMParamSet();
        // Numbered after the sets there are; for example, with two sets the new one is
        // "Param_set_3".
        set.setName(String.format("Param_set_%d", project.getParamSets().size() + 1));
        set.getParams().addAll(params);
        project.getParamSets().add(set);
        capsuleBuilder.getParamController().setContents(project);
        project.setDirty();
    }

    public void buildWebModel() {
        new AlvivikBuilder(this, project, System.getProperty("user.dir"), webRoot, !AppConfig.debugMode).build();
    }

    public void showDocs(DocState state) {
        new DocController(this, project.docProperty(), project.docStateProperty()).show(state);
    }

    // =======================================================================================
    // Capsules

    public NMCapsule getCurrentCapsule() {
        return currentCapsule;
    }

    public NMCapsule getMainCapsule() {
        return project == null ? null : project.getMainCapsule();
    }

    public void setMainCapsule(NMCapsule capsule) {
        if (capsule == null) return;
        project.setMainCapsule(capsule);
        capsuleBuilder.getCapView().refresh();
        project.setDirty();
    }

    public boolean isMainCapsule() {
        return currentCapsule != null && currentCapsule == getMainCapsule();
    }

    public void switchCapsule(NMCapsule capsule) {
        // The capsule already shown is not drawn again.
        if (capsule == null || capsule == currentCapsule) return;
        showCapsule(capsule);
    }

    // Puts the capsule's components on the canvas.
    private void showCapsule(NMCapsule capsule) {
        if (currentCapsule != null) {
            // The leaving capsule's canvas state is kept before the canvas is cleared.
            capsuleBuilder.preSave();
            capsuleBuilder.clear(false);
        }
        currentCapsule = capsule;
        // States are collected before the components are placed.
        collectStates(capsule);
        for (NMComponent<?> component : capsule.getComponents())
            component.setCurrent(canvas);
        capsuleBuilder.setCurrent(capsule);
        // Touching lays out the arrows of the newly placed components.
        touchAll();
        // The main capsule has no capsule above it to pull up into.
        rootController.disableUp(isMainCapsule());
    }

    // A pin rebuild redraws the capsule while the component's pane may be open (its controller
    // goes on using it): the pane stays installed and is shown again.
    public void refreshIfCurrent(NMCapsule capsule) {
        if (capsule != null && capsule == currentCapsule) {
            PropertyManager shown = propertyPane.getCurrent();
            propertyPane.setCurrent(null);
            showCapsule(capsule);
            if (shown != null) {
                propertyPane.setCurrent(shown);
                capsuleBuilder.getPropPane().getChildren().setAll(shown.getPane());
            }
        }
    }

    public NMCapsule addNovaCapsule() {
        if (features.exceedsCapsuleLimit(project.capSize() + 1)) {
            capsuleLimitAlert();
            return null;
        }
        NMCapsule capsule = new NMCapsule();
        capsule.setModelName(uniqueCapsuleName("Capsule"));
        project.addCapsule(capsule);
        initializeCapsule(capsule);
        project.setDirty();
        return capsule;
    }

    private void capsuleLimitAlert() {
        showError("Error", "You have exceeded the capsule limit for this version.",
                "Please visit the Website to upgrade your software.");
    }

    public void deleteCapsule(NMCapsule capsule) {
        if (capsule == null) return;
        if (capsule == getMainCapsule()) {
            showError("Error", "The main capsule cannot be deleted.", null);
            return;
        }
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Delete Capsule");
        alert.setHeaderText(String.format("Delete the capsule %s?", capsule.getModelName()));
        alert.initOwner(primaryStage);
        Optional<ButtonType> result = alert.showAndWait();
        if (!result.isPresent() || result.get() != ButtonType.OK) return;
        // The canvas moves off the capsule before the capsule is removed and disposed.
        if (capsule == currentCapsule)
            showCapsule(getMainCapsule());
        project.removeCapsule(capsule);
        // Disposed only after it has left the project.
        capsule.desposer();
        project.setDirty();
        touchAll();
    }

    /**
     * Puts every capsule after the capsules it uses, keeping the order otherwise.
     */
    public void reorderCapsules(boolean fromList) {
        ObservableList<NMCapsule> capsules = project.getCapsules();
        List<NMCapsule> ordered = new ArrayList<>();
        // Each capsule starts with a fresh visiting set. For example, if A uses B, the order
        // becomes B, A; in a cycle, the capsule reached first is placed last.
        for (NMCapsule capsule : capsules)
            placeAfterUsed(capsule, capsules, ordered, new HashSet<>());
        // The list and the dirty flag change only when the order really differs.
        if (!ordered.equals(capsules)) {
            capsules.setAll(ordered);
            project.setDirty();
        }
        if (!fromList)
            capsuleBuilder.selectCap(currentCapsule);
        else
            capsuleBuilder.getCapView().refresh();
    }

    private void placeAfterUsed(NMCapsule capsule, List<NMCapsule> all, List<NMCapsule> ordered, Set<NMCapsule> visiting) {
        // A capsule already placed, or on the current path, stops the walk; this ends cycles.
        if (ordered.contains(capsule) || !visiting.add(capsule)) return;
        // Used capsules that are not in this project are skipped.
        for (NMCapsule used : capsule.getDependents())
            if (all.contains(used))
                placeAfterUsed(used, all, ordered, visiting);
        ordered.add(capsule);
    }

    public void duplicateCapsule() {
        try {
            capsuleBuilder.preSave();
            // An XML round trip, so the copy shares no objects with the original; addCapsuleCopy
            // gives it a free name.
            NMCapsule copy = (NMCapsule) unmarshal(new StringReader(marshalCapsule(currentCapsule)));
            if (addCapsuleCopy(copy))
                switchCapsule(copy);
        } catch (Exception e) {
            e.printStackTrace();
            showError("Error", "Could not duplicate the capsule", e.getMessage());
        }
    }

    /**
     * Keeps a copy of the current capsule to paste into any window.
     */
    public void copyCapsule() {
        try {
            capsuleBuilder.preSave();
            // Kept as XML, so every paste in any window makes fresh objects.
            capsuleClipboard = marshalCapsule(currentCapsule);
        } catch (JAXBException e) {
            e.printStackTrace();
            showError("Error", "Could not copy the capsule", e.getMessage());
        }
    }

    public void pasteCapsule() {
        if (capsuleClipboard == null) return;
        try {
            NMCapsule copy = (NMCapsule) unmarshal(new StringReader(capsuleClipboard));
            if (addCapsuleCopy(copy))
                switchCapsule(copy);
        } catch (Exception e) {
            e.printStackTrace();
            showError("Error", "Could not paste the capsule", e.getMessage());
        }
    }

    /**
     * Moves the selected components up into the capsule that uses this one through a chip, or
     * down into a new capsule.
     */
    public void cutPasteCapsule(boolean pullUp) {
        if (canvas.getSelectedComps().isEmpty()) return;
        // Pulling up goes into the first capsule with a chip that wraps this one, and nothing
        // happens when none does. Pushing down makes a new capsule, which counts against the
        // capsule limit.
        NMCapsule target = pullUp ? findUser(currentCapsule) : addNovaCapsule();
        if (target == null) return;
        // Cut before switching, because the selection belongs to the capsule shown now.
        canvas.cut();
        switchCapsule(target);
        canvas.paste();
    }

    private NMCapsule findUser(NMCapsule capsule) {
        // The first capsule found wins.
        for (NMCapsule other : project.getCapsules())
            for (NMChip chip : other.getComp(NMChip.class))
                if (chip.getMyWrappee() == capsule)
                    return other;
        return null;
    }

    public NMCapsule findCapsuleByName(String name) {
        return project == null ? null : project.getCapsule(name);
    }

    public void addConnector() {
        canvas.addConnector();
    }

    public void deleteConnector() {
        canvas.deleteConnector();
    }

    public void openBlackBox() {
        if (blackBox != null) return;
        try {
            blackBox = new BlackBoxController(this, getProjectName(), project);
            rootController.disableBB(true);
        } catch (Exception e) {
            e.printStackTrace();
            blackBox = null;
            showError("Black Box Error", "Could not open the black box", e.getMessage());
        }
    }

    public void closeBlackBox() {
        blackBox = null;
        rootController.disableBB(false);
    }

    /**
     * Pins every display and control of the current capsule, or unpins them all when all are
     * pinned already.
     */
    public void pinAllDisplays(Event event) {
        List<IOComponent<?>> ios = new ArrayList<>();
        for (NMComponent<?> component : currentCapsule.getComponents())
            if (component instanceof IOComponent)
                ios.add((IOComponent<?>) component);
        // Pins all when any is unpinned, a null counting as unpinned; unpins all when all are
        // pinned. With no displays nothing changes.
        boolean pin = ios.stream().anyMatch(io -> !Boolean.TRUE.equals(io.isPinned()));
        for (IOComponent<?> io : ios)
            io.setPinned(pin);
    }

    // =======================================================================================
    // Components

    public CanvasController getCanvas() {
        return canvas;
    }

    public void setCanvas(CanvasController canvas) {
        this.canvas = canvas;
        // The property pane must exist already.
        propertyPane.setCanvas(canvas);
        if (rootController != null)
            rootController.setCanvas(canvas);
    }

    /** The components of the current capsule. */
    public Collection<NMComponent<?>> getComponents2() {
        // With no capsule this is a fresh empty list; additions to it go nowhere.
        return currentCapsule == null ? new ArrayList<>() : currentCapsule.getComponents();
    }

    /** The number of components in the whole project. */
    public int getComponentCount() {
        return project == null ? 0 : project.compSize();
    }

    public void addComponent(NMComponent<?> component) {
        currentCapsule.addComponent(component);
        if (component instanceof NMState) {
            NMState state = (NMState) component;
            // Only STOCK and CHAIN states are tracked, as in collectStates.
            if (state.getTypeOf() == NMState.TypeOf.STOCK || state.getTypeOf() == NMState.TypeOf.CHAIN)
                currentStates.put(state.getName(), state);
        }
        currentCapsule.setDirty();
    }

    public void removeComponent(NVComponent<?> view, Collection<NVComponent<?>> all) {
        NMComponent<?> component = view.getModel();
        // The view is cleaned up before the model, then the model's connections are dropped.
        view.cleanup(all);
        component.cleanup();
        if (component instanceof ValuePoint)
            canvas.getConnectorManager().disconnect((ValuePoint) component);
        currentCapsule.removeComponent(component);
        // Removed by value, because its map key may be a name it no longer has.
        if (component instanceof NMState)
            currentStates.values().remove(component);
        currentCapsule.setDirty();
    }

    /** True when the component belongs to the current capsule. */
    public boolean ownsComponent(NMComponent<?> component) {
        return component != null && currentCapsule != null && currentCapsule.getComponents().contains(component);
    }

    public NMComponent<?> findInCurrent(String name) {
        if (currentCapsule == null || name == null) return null;
        for (NMComponent<?> component : currentCapsule.getComponents())
            if (name.equals(component.getName()))
                return component;
        return null;
    }

    /**
     * Finds a name in the capsule: a component, a capsule method, a code model, then a parameter,
     * a global variable or function, or a group.
     */
    public Nameable findNameable(NMCapsule capsule, String name) {
        if (capsule == null || name == null) return null;
        for (NMComponent<?> component : capsule.getComponents())
            if (name.equals(component.getName()))
                return component;
        for (NMBinding binding : capsule.getBindingData())
            if (name.equals(binding.getIdent()))
                return binding;
        // Capsule-level names are found even without a project.
        if (project == null) return null;
        NMParamSet params = project.getCurrentParams();
        if (params != null)
            for (NMParamSet.NMParam param : params.getParams())
                if (name.equals(param.getIdent()))
                    return param;
        for (NMBinding binding : project.getGlobalData())
            if (name.equals(binding.getIdent()))
                return binding;
        for (NMBinding binding : project.getGlobalFuncData())
            if (name.equals(binding.getIdent()))
                return binding;
        // Groups are project-wide, so they are checked last.
        return findEnum(name);
    }

    /** Looks in the capsule of that name; "main" is the main capsule. */
    public Nameable findInCapsule(String capsuleName, String name) {
        return findNameable(capsuleNamed(capsuleName), name);
    }

    public Nameable findInCapsule(NMCapsule capsule, String name) {
        return findNameable(capsule, name);
    }

    private NMCapsule capsuleNamed(String capsuleName) {
        if (project == null || capsuleName == null) return null;
        NMCapsule capsule = project.getCapsule(capsuleName);
        // A capsule actually named "main" wins over the main capsule.
        if (capsule == null && capsuleName.equals("main"))
            capsule = project.getMainCapsule();
        return capsule;
    }

    public Nameable findByName(String name) {
        return findNameable(currentCapsule, name);
    }

    /** A component shown by a runtime display: looked up in the main capsule, then the others. */
    public Nameable findComponent(String name) {
        if (project == null || name == null) return null;
        int dot = name.indexOf('.');
        // "Pump.level" looks up "level" in the capsule "Pump". A name starting with a dot is not
        // split, and a split name not found there is searched whole below.
        if (dot > 0) {
            Nameable found = findInCapsule(name.substring(0, dot), name.substring(dot + 1));
            if (found != null) return found;
        }
        // The main capsule is searched first, so its names win over those of other capsules.
        Nameable found = findNameable(project.getMainCapsule(), name);
        if (found != null) return found;
        for (NMCapsule capsule : project.getCapsules()) {
            found = findNameable(capsule, name);
            if (found != null) return found;
        }
        return null;
    }

    /** A dotted name whose first part is not a component: the point in the capsule of that name. */
    public ValuePoint findPoint(String capsuleName, String rest, boolean strict) {
        NMCapsule capsule = capsuleNamed(capsuleName);
        if (capsule == null || rest == null || rest.isEmpty()) return null;
        return NMComponent.pointFromName(rest, this, capsule, strict, true);
    }

    public NMCodeModel findCodeModel(String name) {
        if (project == null || name == null) return null;
        for (NMCapsule capsule : project.getCapsules())
            for (NMCodeModel model : capsule.getCodeModels())
                if (name.equals(model.getName()))
                    return model;
        return null;
    }

    public NMEnum findEnum(String name) {
        if (project == null || name == null) return null;
        for (NMEnum group : project.getEnumList().getEnums())
            if (name.equals(group.getName()))
                return group;
        return null;
    }

    /**
     * The element names of the group or discrete state of that name, or null when there is none.
     */
    public List<String> getEnumElements(String name) {
        NMEnum group = findEnum(name);
        if (group != null) return group.getElements();
        NMComponent<?> component = findInCurrent(name);
        if (component instanceof NMDiscreteState)
            return ((NMDiscreteState) component).getStateNames();
        return null;
    }

    /** The stock and chain states of the current capsule, by name. */
    public Map<String, NMState> getCurrentStates() {
        return currentStates;
    }

    public ArrayList<NMState> listStates() {
        return new ArrayList<>(currentStates.values());
    }

    public void addStockState(NMState state) {
        if (ownsComponent(state))
            currentStates.put(state.getName(), state);
    }

    public void removeStockState(NMState state) {
        currentStates.values().remove(state);
    }

    public void updateConnectorTarget(NMConnectorTarget<?> target) {
        if (ownsComponent(target))
            touchAll();
    }

    public void renameState(String oldName, String newName) {
        NMState state = currentStates.remove(oldName);
        if (state != null)
            currentStates.put(newName, state);
    }

    /**
     * True when the name is used in the current capsule by a component, code model, method or
     * parameter; with checkSelf the thing being renamed already carries the name, so it counts
     * only when used twice.
     */
    public boolean isNameDuplicatedInCurrent(String name, boolean checkSelf) {
        // With checkSelf a single use is allowed, since the thing being renamed is counted.
        return countUses(currentCapsule, name) > (checkSelf ? 1 : 0);
    }

    /** As isNameDuplicatedInCurrent, over every capsule of the project. */
    public boolean isNameDuplicated(String name, boolean checkSelf) {
        if (project == null) return false;
        for (NMCapsule capsule : project.getCapsules())
            if (countUses(capsule, name) > (checkSelf ? 1 : 0))
                return true;
        return false;
    }

    private int countUses(NMCapsule capsule, String name) {
        if (capsule == null || name == null) return 0;
        int count = 0;
        for (NMComponent<?> component : capsule.getComponents())
            if (name.equals(component.getName())) count++;
        for (NMCodeModel model : capsule.getCodeModels())
            if (name.equals(model.getName())) count++;
        for (NMBinding binding : capsule.getBindingData())
            if (name.equals(binding.getIdent())) count++;
        // Parameters belong to the project, so isNameDuplicated counts them in every capsule.
        NMParamSet params = project.getCurrentParams();
        if (params != null)
            for (NMParamSet.NMParam param : params.getParams())
                if (name.equals(param.getIdent())) count++;
        return count;
    }

    public void removeConnection2(Dependency dependency) {
        if (canvas != null && dependency.getSource() != null && dependency.getTarget() != null)
            canvas.getConnectorManager().removeConnection(dependency.getSource(),
                    dependency.getTarget(), dependency.getLocus());
    }

    /** Drops the connections that end at the pin in the capsule. */
    public static void disconnectPin(PinPoint pin, NMCapsule capsule) {
        // Every window showing this capsule drops the pin's connections.
        for (MainApp app : openApps)
            if (app.currentCapsule == capsule && app.canvas != null)
                app.canvas.getConnectorManager().disconnect(pin);
    }

    /** Touches every component of the current capsule, which lays its arrows out again. */
    public void touchAll() {
        if (currentCapsule == null) return;
        // Iterates a copy, so a touch that adds or removes components does not break the loop.
        for (NMComponent<?> component : new ArrayList<>(currentCapsule.getComponents()))
            component.touch();
    }

    public void setChangesDisabled(boolean disabled) {
        if (currentCapsule == null) return;
        for (NMComponent<?> component : currentCapsule.getComponents())
            component.disableChange(disabled);
    }

    public NMBinding addBinding() {
        NMBinding binding = new NMBinding();
        binding.initialize(this);
        currentCapsule.getBindingData().add(binding);
        currentCapsule.setDirty();
        return binding;
    }

    public void removeBinding(NMBinding binding) {
        currentCapsule.getBindingData().remove(binding);
        currentCapsule.setDirty();
    }

    public NMBinding addGlobalBinding() {
        NMBinding binding = new NMBinding();
        // Project-wide bindings are made as functions.
        binding.setType(NMBinding.BindingType.Function);
        binding.initialize(this);
        project.getGlobalFuncData().add(binding);
        project.setDirty();
        return binding;
    }

    public void removeGlobalBinding(NMBinding binding) {
        project.getGlobalFuncData().remove(binding);
        project.setDirty();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ArrowState getArrowState() {
        return arrowState.get();
    }

    public void setArrowState(ArrowState state) {
        arrowState.set(state);
    }

    public ObjectProperty<ArrowState> arrowStateProperty() {
        return arrowState;
    }

    public BeadState getBeadState() {
        return beadState.get();
    }

    public void setBeadState(BeadState state) {
        beadState.set(state);
        // The canvas follows at once, when there is one.
        if (canvas != null)
            canvas.setBeadVisibility(state == BeadState.ON);
    }

    public ObjectProperty<BeadState> beadStateProperty() {
        return beadState;
    }

    /**
     * The cut, copy and delete items only act on a selection; pushing down needs one too.
     */
    public void setSelectionEmpty(boolean empty) {
        if (rootController == null) return;
        for (MenuItem item : rootController.getEditMenu().getItems()) {
            String id = item.getId();
            // Edit items are matched by their ids "cut", "copy" and "delete".
            if ("cut".equals(id) || "copy".equals(id) || "delete".equals(id))
                item.setDisable(empty);
        }
        rootController.disableDown(empty);
        // Pulling up needs a selection and a capsule other than the main one.
        rootController.disableUp(empty || isMainCapsule());
    }

    /** Divider positions of the builder's split panes in SD mode. */
    public DoubleProperty[] getSplitProperties() {
        return splitProperties;
    }

    // =======================================================================================
    // Property pane, status line

    public PropertyPaneController getPropertyPane() {
        return propertyPane;
    }

    public RootLayoutController getRootController() {
        return rootController;
    }

    public CapsuleBuilderController getCapsuleBuilder() {
        return capsuleBuilder;
    }

    public ProjectOps getProjectOps() {
        return projectOps;
    }

    /** Shows the status text kept in Messages under the key. */
    public void setMessageText(String key) {
        if (capsuleBuilder != null)
            capsuleBuilder.setMessageText(key);
    }

    public void clearMessageText() {
        if (capsuleBuilder != null)
            capsuleBuilder.clearMessageText();
    }

    public void setSliderConvertDisabled(boolean disabled) {
        rootController.disableSliderConvert(disabled);
    }

    public void setTermConvertDisabled(boolean disabled) {
        rootController.disableTermConvert(disabled);
    }

    public void setMenuAccelerators(boolean disabled) {
        if (rootController != null)
            rootController.handleMenuAccelerators(disabled);
    }

    public void displayParam(NMParamSet.NMParam param) {
        projectOps.display(param);
    }

    public IntegerProperty paramIndexProperty() {
        return paramIndex;
    }

    // =======================================================================================
    // Runtime

    public NRTMain getRuntime() {
        return runtime;
    }

    public RuntimeTools getRuntimeTools() {
        if (runtimeTools == null)
            runtimeTools = new RuntimeTools();
        return runtimeTools;
    }

    public NovaRunTimeController getRunController() {
        return runtime == null ? null : runtime.getController();
    }

    /** Builds the model and opens the runtime for the given number of runs. */
    public void runFromIndex(int runs) {
        prepareRun();
        // false starts from fresh values, unlike runModel.
        runtime.loadProject(modelName.get(), project, runs, false);
        runtime.layoutPanes();
        runtime.showIfFull();
        runState.set(RunState.RUNNING);
    }

    /** Builds the model again into the open runtime, keeping its values. */
    public void runModel() {
        prepareRun();
        // One run; true keeps the runtime's current values.
        runtime.loadProject(modelName.get(), project, 1, true);
        runtime.layoutPanes();
    }

    /** Builds the model for an analytic window without showing the runtime. */
    public void runAnalytic(int runs, NRTAnalytics analytic) {
        prepareRun();
        runtime.loadProject(modelName.get(), project, runs, false);
        runtime.layoutPanes();
    }

    private void prepareRun() {
        capsuleBuilder.preSave();
        // Each capsule is prepared once: the shown one through the builder, the others themselves.
        for (NMCapsule capsule : project.getCapsules())
            if (capsule != currentCapsule) capsule.preSave();
    }

    /**
     * Checks the code of every component and the dependencies of every capsule, and reports
     * what is wrong.
     */
    public boolean checkProgramCode() {
        HashMap<String, ArrayList<String>> errors = project.checkCode();
        if (!errors.isEmpty()) {
            StringBuilder sb = new StringBuilder("These components have code errors:\n");
            for (Map.Entry<String, ArrayList<String>> entry : errors.entrySet())
                sb.append(String.format("%s: %s\n", entry.getKey(), String.join(", ", entry.getValue())));
            runtime.getErrorReporter().reportError(sb.toString(), "Code Errors");
            return false;
        }
        // Reached only when no component has code errors; the first capsule failing its dependency
        // check ends the check.
        for (NMCapsule capsule : project.getCapsules())
            if (!capsule.checkDependencies())
                return false;
        return true;
    }

    /**
     * Gives the stage the shortcuts of the main window's menus (all but Edit).
     */
    public void bindKeyShortcuts(Stage stage) {
        stage.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            // The main window's own menu bar handles its keys, so they are not fired twice there.
            if (rootController == null || stage == primaryStage) return;
            for (Menu menu : rootController.getMenuBar().getMenus()) {
                // Edit shortcuts are not forwarded.
                if (menu == rootController.getEditMenu()) continue;
                if (fireAccelerator(menu.getItems(), event)) {
                    event.consume();
                    return;
                }
            }
        });
    }

    private static boolean fireAccelerator(List<MenuItem> items, KeyEvent event) {
        for (MenuItem item : items) {
            // Submenus are searched too; the first matching item fires and stops the search.
            if (item instanceof Menu) {
                if (fireAccelerator(((Menu) item).getItems(), event)) return true;
            } else if (item.getAccelerator() != null && item.getAccelerator().match(event)
                    && !item.isDisable() && item.isVisible()) {
                // Disabled or hidden items are passed over, so a later item with the same keys can
                // still fire.
                item.fire();
                return true;
            }
        }
        return false;
    }

    public BooleanProperty debugModeProperty2() {
        return debugMode;
    }

    public boolean isDebugMode2() {
        return debugMode.get();
    }

    public void setEnableR(boolean enable) {
        project.setEnableR(enable);
        project.setDirty();
    }

    public static WindowManager getRuntimeHelper() {
        return runtimeHelper;
    }

    /** Saves every window's changes before the program stops for an upgrade. */
    public static void stopRuntimeHelper() {
        if (runtimeHelper != null)
            runtimeHelper.refreshAll();
    }

    // =======================================================================================
    // Help

    public void setHelpMode(boolean on) {
        // Static, so help mode holds for every window.
        helpMode = on ? HelpMode.HELP : HelpMode.NORMAL;
        Cursor cursor = on ? helpCursor : Cursor.DEFAULT;
        if (canvas != null) canvas.setCursor(cursor);
        if (primaryStage != null && primaryStage.getScene() != null)
            primaryStage.getScene().setCursor(cursor);
        if (capsuleBuilder != null && capsuleBuilder.getCHelpBut() != null)
            capsuleBuilder.getCHelpBut().setSelected(on);
    }

    public void bindPopup(Node node, String name, EventHandler<? super MouseEvent> other) {
        popupInfo.bindPopup(node, name, other);
    }

    /** Shows the help on the topic next to the node. */
    public void showPopup(String name, Node node) {
        Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        // A node not shown in any window has no screen bounds, so the popup gets no position.
        if (bounds == null)
            popupInfo.doPopup(name, null, null);
        else
            popupInfo.doPopup(name, bounds.getMaxX(), bounds.getMinY());
        // Help mode ends after one popup.
        setHelpMode(false);
    }

    public boolean isBeginner() {
        return userPrefs != null && userPrefs.isBeginner();
    }

    public BeginnerInfo getBeginnerInfo() {
        return beginnerInfo;
    }

    // =======================================================================================
    // Clipboard, undo

    public static NMClipboard getClipboard() {
        return clipboard;
    }

    public UndoController getActionManager() {
        return actionManager;
    }

    public void addAction(CanvasEdit edit) {
        actionManager.addEdit(edit);
    }

    public void addActions(Collection<CanvasEdit> edits) {
        actionManager.addEdits(edits);
    }

    // =======================================================================================

    private void showError(String title, String header, String content) {
        Alert alert = new Alert(AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        if (content != null) alert.setContentText(content);
        // An owner only while this window is showing, so errors during start-up still show.
        if (primaryStage != null && primaryStage.isShowing()) alert.initOwner(primaryStage);
        alert.showAndWait();
    }

    private void showLog(String title, String log) {
        // A blank log shows nothing.
        if (log == null || log.trim().isEmpty()) return;
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(title);
        javafx.scene.control.TextArea area = new javafx.scene.control.TextArea(log);
        area.setEditable(false);
        alert.getDialogPane().setContent(area);
        alert.initOwner(primaryStage);
        alert.showAndWait();
    }
}
