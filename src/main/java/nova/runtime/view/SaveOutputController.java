/*
 * Runs a modal dialog where the user picks a base output path for each data display plugin, either
 * for CSV recording or for PNG snapshots, and provides static helpers that later write those
 * outputs. init sets the mode, loads the FXML with this object as controller, pairs each display
 * plugin with its save-path property for the list, then shows the dialog and restores backed-up
 * paths unless it is confirmed with OK. Mouse clicks record in select which control was chosen,
 * and handleSelect and handleClear edit the matching property. isSetup and handleSave read the
 * stored paths afterwards, and handleSave uses getNext to avoid overwriting existing files.
 */
package nova.runtime.view;

import MIRITO.comp.Plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.DataSavable;
import nova.runtime.NRTMain;

public class SaveOutputController {

	/**
	 * Index 0 is used in CSV mode and index 1 in image mode, as chosen in init; title follows the
	 * same order.
	 */
	public static final String[] header  = {"Select Base File Name For Recording CSV Output From Displays.",
										  "Select Base File Name For Recording Display Snapshot."};
	public static final String   content = "Files will be sequenced with \"_xx\" appended to the base file name.";
	
	public static final String[] title = {"Display -> CSV File for Data Recording", "Display -> Image File for Display Snapshot"};
	
	@FXML
	private ListView<DoubleString> dataView;
	@FXML
	private Button selectBut;
	@FXML
	private Button clearBut;
	@FXML
	private AnchorPane main;
	@FXML
	private Label fileType;
	@FXML
	private AnchorPane rwinPane;
	@FXML
	private Label rwinLabel;
	@FXML
	private TextField rwinField;
   	
	/**
	 * Records where the last click came from; handleSelect and handleClear treat RWIN as the
	 * canvas image property and anything else as the list selection.
	 */
	private Select	select = Select.NONE;
	
	/**
	 * Set to the working directory in init; fix shows paths inside it as bare file names.
	 */
	private File	defaultDirectory;
	
	private MainApp mainApp;
	private NRTMain nrtControl;
	private ObservableList<Plugin> csvList;
	private ObservableList<StringProperty> fileList;
	private StringProperty rwinProp;
	/**
	 * Path values of the savable plugins taken when the list is built, in plugin order, so
	 * restoreBackup can put them back.
	 */
	private ArrayList<String> backup = new ArrayList<>();
	private String rwinBackup;
	private Dialog<Boolean> dialog;
	
	private boolean isCSV = true;
	/**
	 * Last directory used by the chooser; once set, later choosers in this dialog open there
	 * instead of deriving it from the selected path.
	 */
	private File curDir = null;
	
	@FXML
	private void initialize() {
		// A click on empty pane space drops the list selection and disables Select and Clear,
		// since there is no target for them.
		main.setOnMouseClicked(event -> {
			main.requestFocus();
			dataView.getSelectionModel().clearSelection();
			select = Select.NONE;
			disableSave(true);
		});
		
		// Builds a click handler that records where the selection came from;
		// a double click opens the file chooser
		Function<Select, EventHandler> fun = select -> (EventHandler<MouseEvent>) event -> {
			this.select = select;
			if (event.getClickCount() == 2) {
				handleSelect();
			} else {
				disableSave(false);
			}
		};
		
		dataView.setOnMouseClicked(fun.apply(Select.LIST));
		// isCSV is read while the FXML loads, which is why init assigns it before calling load;
		// otherwise the image-mode handlers would never be attached.
		if (!this.isCSV) {
			this.fileType.setText("Image File");
			rwinField.setOnMouseClicked(fun.apply(Select.RWIN));
			rwinLabel.setOnMouseClicked(fun.apply(Select.RWIN));
		}
		
	}
	
	public boolean init(MainApp mainApp) {
		return init(mainApp, true);
	}
	/**
	 * Optionally initialize the controller with the main application and load the
	 * fxml document
	 * 
	 * @param mainApp
	 * @param isCSV
	 * @return whether the dialog was confirmed with OK
	 */
	public boolean init(MainApp mainApp, boolean isCSV) {
		this.isCSV = isCSV;
		
		// Loading FXML
		FXMLLoader loader = new FXMLLoader();
		// With this object as controller, the @FXML fields are injected into it and initialize
		// runs during load.
		loader.setController(this);
		loader.setLocation(this.getClass().getResource("SaveData1.fxml"));
		
		try {
			loader.load();
		} catch (IOException exc) {
			exc.printStackTrace();
			return false;
		}
		
		// MainApp stuff
		this.mainApp  = mainApp;
		nrtControl    = mainApp.getRuntime();
		defaultDirectory = new File(System.getProperty("user.dir"));
		
		// Plugin stuff
		csvList		  = nrtControl.getDataDisplays();
		fileList	  = fileListFor(csvList);
		
		// List stuff
		ObservableList<DoubleString> toView = toDoubleStringList(csvList, fileList);
		dataView.setItems(toView);
		
		// Display stuff
		rwinPane.setVisible(!isCSV);
		if (!isCSV) {
			rwinProp = mainApp.getProject().imageFileProperty();
			rwinBackup = rwinProp.get();
			this.rwinField.setText(fix(rwinProp.get()));
			// Keeps the text field in step with the property, so handleSelect and handleClear only
			// need to set rwinProp.
			rwinProp.addListener((o, ov, nv) -> {
				if (nv == null || nv.length() == 0) {
					rwinField.setText("");
				}
				rwinField.setText(fix(nv));
			});
		}
		
		
		
		// Dialog Stuff
		dialog = new Dialog<>();
		dialog.setTitle(title[isCSV ? 0 : 1]);
		dialog.setHeaderText(header[isCSV ? 0 : 1] + "\n" + content);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		dialog.getDialogPane().setContent(main);
		
		// The dialog gets the runtime window as owner only outside player mode.
		if (!MainApp.playerMode) {
			dialog.initOwner(nrtControl);
		}
		
		dialog.setResultConverter((ButtonType result) -> {
			return result == ButtonType.OK;
		});
		
		Optional<Boolean> result;
		
		// A missing result and a false result both mean the dialog was not confirmed with OK, so
		// both undo every edit made through the properties.
		if (!(result = dialog.showAndWait()).isPresent()) {
			restoreBackup(nrtControl.getDataDisplays());
		} else {
			result.ifPresent(cont -> {
				if (!cont) {
					restoreBackup(nrtControl.getDataDisplays());
				}
			});
		}
		// true when the dialog was confirmed with OK
		return result.get();
	}
	
	private ObservableList<StringProperty> fileListFor(ObservableList<Plugin> list){
		ObservableList<StringProperty> fileList = FXCollections.observableArrayList();
		for (Plugin plug : list) {
			DataSavable savable;
			// Plugins not found in the current project get no backup entry and an empty file entry,
			// so fileList indexes line up with the plugin list and backup with savable plugins only.
			if ((savable = (DataSavable) mainApp.findInCurrent(plug.getName())) != null) {
				
				// The properties added to fileList are the live project properties, so editing
				// them changes the project right away; backup is what makes cancelling possible.
				backup.add(isCSV ? savable.getDataSave() : savable.getImgSave());
				fileList.add(isCSV ? savable.dataSaveProperty() : savable.imgSaveProperty());
				
			} else {
				fileList.add(new SimpleStringProperty(""));
			}
		}
		return fileList;
	}
	
	/**
	 * Walks every plugin and advances i once per savable plugin, matching the backup entries
	 * recorded in fileListFor.
	 */
	private void restoreBackup(ObservableList<Plugin> list) {
		int i = 0;
		DataSavable savable;
		for (Plugin plug : list) {
			savable = (DataSavable) mainApp.findInCurrent(plug.getName());
			if (savable == null) {
				continue;
			}
			if (isCSV) {
				savable.setDataSave(backup.get(i++));
			} else {
				savable.setImgSave(backup.get(i++));
			}
		}
		// rwin being rendered
		// (we only get here if isCSV == false)
		if (!isCSV) {
			// The canvas image path is restored separately, because it is not one of the plugin
			// entries.
			rwinProp.set(rwinBackup);
		}
	}
	
	private void disableSave(boolean b) {
		this.selectBut.setDisable(b);
		this.clearBut.setDisable(b);
	}
	
	
	@FXML
	private void handleSelect() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(isCSV ? "Data File For Display" : "Image File For Display");
		
		//Set extension filter
		int idx;
		StringProperty fileProp;
		
		if (isCSV) {
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Comma Separated Values Files (*.csv)", "*.csv"));
			idx = dataView.getSelectionModel().getSelectedIndex();
			fileProp = fileList.get(idx);
		} else {
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Files (*.png, *.PNG)", "*.png", "*.PNG"));
			if (select == Select.RWIN) {
				fileProp = rwinProp;
			} else {
				idx = dataView.getSelectionModel().getSelectedIndex();
				fileProp = fileList.get(idx);
			}
		}
		
		//Set base path
		String s = fileProp.get();
		File f = null;
		// On the first use the chooser starts in the folder of the current path, for example
		// /data/run.csv gives /data, and falls back to the working directory when the path is
		// empty or that folder is missing.
		if (curDir == null) {
			if (s == null || s.isEmpty()) {
				curDir = defaultDirectory;
			} else {
				f = new File(s);
				curDir = f.getParentFile();
				
				if (!curDir.exists()) {
					curDir = defaultDirectory;
				}
			}
		} else if (s != null) {
			f = new File(s);
		}
		
		fileChooser.setInitialDirectory(curDir);
		if (f != null) {
			fileChooser.setInitialFileName(f.getName());
		}
		
		File saveFile = fileChooser.showSaveDialog(nrtControl);
		if (saveFile != null) {
			// The absolute path is stored and the list refreshed, because row text is computed
			// from the property rather than observed.
			curDir = saveFile.getParentFile();
			fileProp.set(saveFile.getAbsolutePath());
			dataView.refresh();
		}
	}

	@FXML
	private void handleClear() {
		int idx;
		StringProperty str;
		
		// In image mode a selected canvas field is cleared through rwinProp, and the listener in
		// init then empties the text field.
		if (!isCSV && select == Select.RWIN) {
			rwinProp.set("");
			return;
		}
		// Handle clear for the selected list entry
		idx = dataView.getSelectionModel().getSelectedIndex();
		str = fileList.get(idx);
		str.set("");
		
		dataView.refresh();
		
	}
	
	/**
	 * Returns true as soon as one plugin found in the project has a non-empty path for the chosen
	 * mode; plugins not in the project are skipped.
	 */
	public static boolean isSetup(MainApp mainApp, boolean isCSV) {
		ObservableList<Plugin> plugs = mainApp.getRuntime().getDataDisplays();
		DataSavable ds;
		String s;
		for (Plugin plug : plugs) {
			ds = (DataSavable) mainApp.findInCurrent(plug.getName());
			if (ds == null) {
				continue;
			}
			s = isCSV ? ds.getDataSave() : ds.getImgSave();
			if (s != null && !s.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes one file per plugin that has a path, collects error messages keyed by plugin name,
	 * and in image mode also exports the canvas.
	 */
	public static void handleSave(MainApp mainApp, boolean isCSV) {
		ObservableList<Plugin> plugs = mainApp.getRuntime().getDataDisplays();
		HashMap<String, String> errors = new HashMap<>();
		
		DataSavable ds;
		String s, out;
		File f;
		
		for (Plugin plug : plugs) {
			ds = (DataSavable) mainApp.findInCurrent(plug.getName());
			
			if (ds == null) {
				continue;
			}
			
			s = isCSV ? ds.getDataSave() : ds.getImgSave();
			if (s != null && !s.isEmpty()) {
				// getNext never returns an existing file, so repeated saves build a sequence
				// instead of overwriting.
				f = getNext(s);
				// Make the file unless something goes wrong
				out = (isCSV ? plug.toCSV(f) : plug.toIMG(f));
				// A non-null return value from toCSV or toIMG is taken as an error message.
				if (out != null) {
					errors.put(plug.getName(), out);
				}
			}
		}
		
		// In image mode nothing is reported when no canvas image file is set and every plugin
		// image was written; plugin failures are still reported.
		if (!isCSV) {
			// The canvas image is written only when the project has an image file path, and its
			// error is stored under the key "canvas".
			s = mainApp.getProject().getImageFile();
			if (s != null && s.length() != 0) {
				f = getNext(s);
				out = mainApp.getRuntime().getNRTCanvas().exportPng(f);
				if (out != null) {
					errors.put("canvas", out);
				}
			} else if (errors.isEmpty()) {
				return;
			}
		}
		
		
		// The success alert's window is kept on top so it is not hidden behind the display
		// windows.
		if (errors.keySet().isEmpty()) {
			Alert info = new Alert(Alert.AlertType.INFORMATION);
			info.setHeaderText("Success!");
			Stage stage = (Stage) info.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			info.showAndWait();
			return;
		}
		
		StringBuffer buff = new StringBuffer();
		for (String key : errors.keySet()) {
			// Each failure becomes "name: message" followed by a blank line, and all failures are
			// sent in one report.
			buff.append(String.format("%s: %s", key, errors.get(key))).append("\n\n");
		}
		
		mainApp.getRuntime().getErrorReporter().reportError(buff.toString(), "");
	}
	
	/**
	 * Returns the path itself if it is free; otherwise it tries name_00.ext, name_01.ext and so on
	 * in the same folder, for example run.csv, then run_00.csv and run_01.csv, until one does not
	 * exist.
	 */
	private static File getNext(String fname) {
		File f = new File(fname);
		if (!f.exists()) {
			return f;
		}
		
		String par = f.getParent();
		String name = f.getName();
		int idx = name.lastIndexOf(".");
		
		String ext;
		ext = idx >= 0 ? name.substring(idx+1) : "";
		name = idx >= 0 ? name.substring(0, idx) : name;

		int i = 0;
		String fmt;
		do {
			fmt = String.format("%s_%02d.%s", name, i++, ext);
		} while ((f = new File(par, fmt)).exists());
		
		return f;
	}
	
	/**
	 * Shortens a path to its file name when its parent is the working directory, for example
	 * <user.dir>/run.csv becomes run.csv; null, empty and other paths are returned unchanged.
	 */
	private String fix(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		
		File f = new File(s);
		if (defaultDirectory.equals(f.getParentFile())) {
			return f.getName();
		}
		return s;
	}
	
	/**
	 * Pairs the entries by index and stops at the end of the plugin list; a plugin with no
	 * matching file entry gets an empty property.
	 */
	private ObservableList<DoubleString> toDoubleStringList(List<Plugin> l0, List<StringProperty> l1){
		ObservableList<DoubleString> out = FXCollections.observableArrayList();
		DoubleString ds;
		Plugin pl;
		StringProperty s;
		
		int d1 = l0.size();
		int d2 = l1.size();
		int max = Math.max(d1, d2);
		for (int i = 0; i < max; i++) {
			if (i >= l0.size()) {
				break;
			}
			pl = l0.get(i);
			s  = i < d2 ? l1.get(i) : new SimpleStringProperty("");
			ds = new DoubleString(pl, s);
			out.add(ds);
		}
		return out;
	}
	
	/**
	 * One list row, pairing a plugin with its path property; two rows are equal when their plugins
	 * are equal, whatever their paths.
	 */
	class DoubleString {
		Plugin 	       plugin;
		StringProperty fileProperty;
		
		public DoubleString(Plugin p, StringProperty s) {
			this.plugin = p;
			this.fileProperty = s;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof DoubleString) {
				DoubleString ds = (DoubleString) o;
				if (this.plugin.equals(ds.plugin)) {
					return true;
				}
			}
			return false;
		}
		
		public String get() {
			String name =
					(plugin != null && (name = plugin.getName()) != null) ? name : "";
			String file =
					(fileProperty != null && (file = fileProperty.get()) != null) ? fix(file) : "";
			// The plugin name is padded or cut to 25 characters so the paths line up, for example
			// "Scope" becomes "Scope" followed by 20 spaces and then the shortened path.
			return String.format("%-25.25s%s", name, file);
		}
		
		@Override
		public String toString() {
			// The ListView's default cells show this text, so each row displays the name column
			// and the path.
			return get();
		}
		
	}
	
	public enum Select {
		NONE, LIST, RWIN
	}

}
