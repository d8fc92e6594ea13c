/*
 * Keeps the user's settings as JavaFX properties, stores them through java.util.prefs, and runs
 * the preferences dialog. The first constructor writes the defaults; the second reads the stored
 * values. getPreferences loads the FXML with this object as controller and sets the radio buttons
 * from the current values. handleMode records each click in the new* fields, and OK commits only
 * the values that changed. While the dialog is open, the input length is bound to the spinner, and
 * Cancel restores it.
 */
package nova.view;

import java.io.IOException;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import nova.MainApp;
import nova.auth.FeatureControl.Level;
import nova.view.util.codemirror.CodeEditor;
import nova.view.util.codemirror.CodeEditor.KeyMap;

public class UserPrefs {

	@FXML
	private RadioButton fullModeBut;
	@FXML
	private RadioButton SDModeBut;
	@FXML
	private RadioButton lineBut;
	@FXML
	private RadioButton curveBut;
	@FXML
	private RadioButton whiteBut;
	@FXML
	private RadioButton blackBut;
	@FXML
	private RadioButton sysMenuBut;
	@FXML
	private RadioButton winMenuBut;

	@FXML
	private RadioButton begBut;
	@FXML
	private RadioButton expBut;

	@FXML
	private RadioButton defaultBut;
	@FXML
	private RadioButton emacsBut;
	@FXML
	private RadioButton vimBut;
	@FXML
	private RadioButton sublimeBut;

	@FXML
	private RadioButton strictBut;
	@FXML
	private RadioButton notstrictBut;

	@FXML
	private Spinner<Integer> inputLenSpinner;

	private ObjectProperty<OpMode> opMode;
	private ObjectProperty<ConnectMode> connectMode;
	private ObjectProperty<BgMode> bgMode;
	private ObjectProperty<MenuMode> menuMode;
	private ObjectProperty<ExpMode> expMode;
	private ObjectProperty<DepMode> depMode;
	private ObjectProperty<CodeEditor.KeyMap> keyMode;
	private IntegerProperty inputLen;

	/**
	 * The key suffix used by get and put. Basic level wins over player mode, so it gives "_line"
	 * even when playerMode is set.
	 */
	private String appMode = "";

	private MainApp mainApp;
	private Preferences prefs;
	private IntegerSpinnerValueFactory inputLenFactory;
	private OpMode newMode;
	private ConnectMode newConnect;
	private BgMode newBg;
	private MenuMode newMenu;
	private ExpMode newExp;
	private DepMode newDep;
	private KeyMap newKey;
	private int oldInputLen;

	public UserPrefs(MainApp mainApp) {
		prefs = Preferences.userNodeForPackage(MainApp.class);
		this.mainApp = mainApp;

		// Keys get a suffix so basic and player modes keep their own settings
		appMode = MainApp.level == Level.Basic ? "_line" : MainApp.playerMode ? "_player" : "";

		// These defaults are written at once, replacing any stored values under this suffix.
		init(OpMode.Full, ConnectMode.Line, BgMode.White, MenuMode.Sys, ExpMode.Beg, DepMode.NotStrict,
				KeyMap.DEFAULT, 3);
		save(prefs);
	}

	public UserPrefs(MainApp mainApp, Preferences prefs) {
		this.mainApp = mainApp;
		this.prefs = prefs;
		// The suffix must be set before the get calls below, so they read the same keys the other
		// constructor wrote.
		appMode = MainApp.level == Level.Basic ? "_line" : MainApp.playerMode ? "_player" : "";
		String sOpMode = get("opmode", "Full");
		String sConnect = get("connectMode", "Line");
		String sBgMode = get("bgmode", "White");
		String sMenu = get("menuMode", "Sys");
		// When nothing is stored, the experience mode falls back to NonBeg here, not Beg as in the
		// other constructor.
		String sExpMode = get("expMode", "NonBeg");
		String sDepMode = get("depMode", "NotStrict");
		String sKeyMode = get("keyMode", "DEFAULT");
		// A stored length that is not a number makes parseInt throw. A stored name that matches no
		// constant makes valueOf throw.
		Integer len = Integer.parseInt(get("inputlen", "3"));
		init(OpMode.valueOf(sOpMode), ConnectMode.valueOf(sConnect), BgMode.valueOf(sBgMode), MenuMode.valueOf(sMenu),
				ExpMode.valueOf(sExpMode), DepMode.valueOf(sDepMode), KeyMap.valueOf(sKeyMode), len);
	}

	@FXML
	private void initialize() {
		// This runs when getPreferences loads the FXML. It sets the spinner to a range of 1 to 10,
		// a start of 3 and a step of 1. inputLenFactory stays null until then.
		inputLenFactory = new IntegerSpinnerValueFactory(1, 10, 3, 1);
		inputLenSpinner.setValueFactory(inputLenFactory);
	}

	/**
	 * Called only from the constructors. Each value is wrapped in a new property.
	 */
	private void init(OpMode opmode, ConnectMode connectMode, BgMode bgmode, MenuMode menuMode, ExpMode expMode,
			DepMode depMode, KeyMap keyMode, Integer inputLen) {
		this.opMode = new SimpleObjectProperty<OpMode>(opmode);
		this.connectMode = new SimpleObjectProperty<ConnectMode>(connectMode);
		this.bgMode = new SimpleObjectProperty<BgMode>(bgmode);
		this.menuMode = new SimpleObjectProperty<MenuMode>(menuMode);
		this.expMode = new SimpleObjectProperty<ExpMode>(expMode);
		this.depMode = new SimpleObjectProperty<DepMode>(depMode);
		this.keyMode = new SimpleObjectProperty<KeyMap>(keyMode);
		this.inputLen = new SimpleIntegerProperty(inputLen);
	}

	public OpMode getOpMode() {
		return opMode.get();
	}

	public BgMode getBgMode() {
		return bgMode.get();
	}

	public MenuMode getMenuMode() {
		return menuMode.get();
	}

	public ExpMode getExpMode() {
		return expMode.get();
	}

	public DepMode getDepMode() {
		return depMode.get();
	}

	public CodeEditor.KeyMap getKeyMode() {
		return keyMode.get();
	}

	public ConnectMode getConnectMode() {
		return connectMode.get();
	}

	public void setConnectMode(ConnectMode mode) {
		connectMode.set(mode);
	}

	public Integer getInputLen() {
		return inputLen.get();
	}

	public void setInputLen(int len) {
		inputLen.set(len);
	}

	/**
	 * This also replaces the node that later get and put calls use. Enums are stored by constant
	 * name, so valueOf can read them back.
	 */
	public void save(Preferences prefs) {
		this.prefs = prefs;
		put("opmode", opMode.get().toString());
		put("connectMode", connectMode.get().toString());
		put("bgmode", bgMode.get().toString());
		put("menuMode", menuMode.get().toString());
		put("expMode", expMode.get().toString());
		put("depMode", depMode.get().toString());
		put("keyMode", keyMode.get().toString());
		put("inputlen", Integer.toString(inputLen.get()));
	}

	public void getPreferences() {
		try {
			// Load the layout
			FXMLLoader loader = new FXMLLoader();
			// The path is resolved relative to MainApp's package.
			loader.setLocation(MainApp.class.getResource("view/Preferences.fxml"));

			// With this object as controller, the @FXML fields and handlers bind to this instance,
			// and loading calls initialize.
			loader.setController(this);

			AnchorPane pane = loader.load();

			// Move the radio buttons to the current modes
			if (!mainApp.isEmptyConnect()) {
				// Unless mainApp.isEmptyConnect() is true, the connect-mode buttons are disabled
				// and that choice cannot change.
				curveBut.setDisable(true);
				lineBut.setDisable(true);
			}
			fullModeBut.setSelected(opMode.get() == OpMode.Full);
			SDModeBut.setSelected(opMode.get() == OpMode.SD);
			lineBut.setSelected(connectMode.get() == ConnectMode.Line);
			curveBut.setSelected(connectMode.get() == ConnectMode.Curve);
			whiteBut.setSelected(bgMode.get() == BgMode.White);
			blackBut.setSelected(bgMode.get() == BgMode.Black);
			sysMenuBut.setSelected(menuMode.get() == MenuMode.Sys);
			winMenuBut.setSelected(menuMode.get() == MenuMode.Win);
			begBut.setSelected(expMode.get() == ExpMode.Beg);
			expBut.setSelected(expMode.get() == ExpMode.NonBeg);
			strictBut.setSelected(depMode.get() == DepMode.Strict);
			notstrictBut.setSelected(depMode.get() == DepMode.NotStrict);
			defaultBut.setSelected(keyMode.get() == KeyMap.DEFAULT);
			emacsBut.setSelected(keyMode.get() == KeyMap.EMACS);
			vimBut.setSelected(keyMode.get() == KeyMap.VIM);
			sublimeBut.setSelected(keyMode.get() == KeyMap.SUBLIME);
			// This order is needed. Setting the spinner first means the binding below copies the
			// stored length into inputLen. For example, stored 5 stays 5, where binding first
			// would overwrite it with the spinner's 3.
			inputLenFactory.setValue(inputLen.get());
			// While the binding lasts, inputLen follows every spinner change, and calling set on
			// it would throw.
			inputLen.bind(inputLenSpinner.valueProperty());

			// Create the dialog
			Dialog<Boolean> dialog = new Dialog<Boolean>();
			// The pending choices start at the current values, so a group the user never touches
			// commits unchanged.
			newMode = opMode.get();
			newConnect = connectMode.get();
			newBg = bgMode.get();
			newMenu = menuMode.get();
			newExp = expMode.get();
			newDep = depMode.get();
			newKey = keyMode.get();
			oldInputLen = inputLen.get();

			dialog.setTitle("Preferences");
			dialog.setHeaderText("Set Preferences");
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			dialog.getDialogPane().setContent(pane);
			// The result is true only for OK; Cancel gives false.
			dialog.setResultConverter(button -> button == ButtonType.OK);
			// This blocks until the dialog closes. handleMode and handleApply run while it waits.
			Optional<Boolean> ok = dialog.showAndWait();
			inputLen.unbind();

			ok.ifPresent(s -> {
				if (s) {
					if (!newMode.equals(opMode.get())) {
						opMode.set(newMode);
						// Switching to SD passes true; switching back to Full passes false. The
						// runtime is refreshed afterwards.
						mainApp.getCapsuleBuilder().doSDPanes(newMode == OpMode.SD);
						mainApp.getRuntime().refresh();
					}
					if (!newBg.equals(bgMode.get())) {
						bgMode.set(newBg);
					}
					if (!newMenu.equals(menuMode.get())) {
						menuMode.set(newMenu);
					}
					if (!newExp.equals(expMode.get())) {
						expMode.set(newExp);
					}
					if (!newDep.equals(depMode.get())) {
						depMode.set(newDep);
					}
					if (!newKey.equals(keyMode.get())) {
						Alert restart = new Alert(Alert.AlertType.INFORMATION);
						restart.setTitle("Code Editing KeyMap Change");
						restart.setHeaderText("You have changed the code editor's keymap.");
						restart.setContentText("You must restart Numerus\nfor this change to take effect.");
						// The notice window is kept on top of the other windows until it is
						// closed.
						Stage stage = (Stage) restart.getDialogPane().getScene().getWindow();
						stage.setAlwaysOnTop(true);
						restart.showAndWait();
						keyMode.set(newKey);
					}
					if (!newConnect.equals(connectMode.get())) {
						connectMode.set(newConnect);
					}

					// Stylesheets are reapplied after every OK, even when nothing changed.
					mainApp.applyStylesheets();
				} else {
					// Cancel puts back the pre-dialog length, because the binding tracked any
					// spinner edits.
					inputLen.set(oldInputLen);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String get(String key, String def) {
		// For example, at Basic level the key "opmode" is read as "opmode_line".
		return prefs.get(key + appMode, def);
	}

	public void put(String key, String value) {
		prefs.put(key + appMode, value);
	}

	@FXML
	private void handleMode(Event e) {
		RadioButton modeButton = (RadioButton) e.getSource();
		String buttonId = modeButton.getId();
		// The switch matches the clicked node's id. Ids with no case do nothing, and nothing is
		// committed until OK.
		switch (buttonId) {
		case "fullMode":
			this.newMode = OpMode.Full;
			break;
		case "SDMode":
			this.newMode = OpMode.SD;
			break;
		case "lineMode":
			newConnect = ConnectMode.Line;
			break;
		case "curveMode":
			newConnect = ConnectMode.Curve;
			break;
		case "whiteBg":
			newBg = BgMode.White;
			break;
		case "blackBg":
			newBg = BgMode.Black;
			break;
		case "sysMenu":
			newMenu = MenuMode.Sys;
			break;
		case "winMenu":
			newMenu = MenuMode.Win;
			break;
		case "begMode":
			newExp = ExpMode.Beg;
			break;
		case "expMode":
			newExp = ExpMode.NonBeg;
			break;
		case "strict":
			newDep = DepMode.Strict;
			break;
		case "notstrict":
			newDep = DepMode.NotStrict;
			break;
		case "default":
			newKey = KeyMap.DEFAULT;
			break;
		case "emacs":
			newKey = KeyMap.EMACS;
			break;
		case "vim":
			newKey = KeyMap.VIM;
			break;
		case "sublime":
			newKey = KeyMap.SUBLIME;
		}
	}

	@FXML
	private void handleApply() {
		// This sends the spinner's value to the app at once, before the dialog's OK or Cancel.
		Integer len = inputLenSpinner.getValue();
		mainApp.setInputColumnSize2(len);
	}

	public boolean isUseSystemMenuBar() {
		return menuMode.get().equals(MenuMode.Sys);
	}

	public boolean isBeginner() {
		// Returns false whatever the stored experience mode is.
		return false;
	}

	public boolean isStrict() {
		return depMode.get().equals(DepMode.Strict);
	}

	public enum OpMode {
		Full, SD
	}

	public enum BgMode {
		White("white"), Black("black");

		public String color;

		private BgMode(String color) {
			this.color = color;
		}
	}

	public enum MenuMode {
		Sys, Win
	}

	public enum ExpMode {
		Beg, NonBeg
	}

	public enum DepMode {
		NotStrict, Strict
	}

	public enum ConnectMode {
		/**
		 * Stored preferences use the constant name, such as Line, not this description.
		 */
		Line("Line Segments"), Curve("Curve");

		public String description;

		private ConnectMode(String desc) {
			this.description = desc;
		}
	}
}
