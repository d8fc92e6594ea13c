package nova.runtime.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;

import javafx.beans.binding.StringExpression;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import nova.MainApp;
import nova.project.NMProject;
import nova.view.AboutController;
import nova.view.RootLayoutController;

/**
 * Manages the "Window" menus of the running apps and, on a Mac, the
 * system menu bar.
 */
public final class WindowManager {
	
	/**
	 * A map of arrays holding window lists.
	 */
	private HashMap<MainApp, HashMap<Stage, WindowEntry>> windows = new HashMap<MainApp, HashMap<Stage, WindowEntry>>();
	
	/**
	 * The recents menu.
	 */
	@FXML private Menu recents;
	
	/**
	 * Item to show/browse the available models.
	 */
	@FXML private MenuItem browse;
	
	/**
	 * The menu entire menu bar.
	 */
	@FXML private MenuBar menuBar;
	
	/**
	 * A main app.
	 */
	private MainApp mainApp;
	
	/**
	 * Construct a handler for windows, only in Mac.
	 * @param mainApp the main app reference to view the
	 * windows of.
	 */
	public WindowManager(MainApp mainApp) {
		// The app is kept on every platform, but the FXML menu bar is built only on a Mac, so the
		// @FXML fields stay null elsewhere.
		this.mainApp = mainApp;
		
		// Not a mac? get outta here!
		if (!MainApp.isMac) return;
		
		loadWindow();
	}
	
	/**
	 * Load the file menu window.
	 */
	private void loadWindow() {
		// Make the root base.
		Pane pane = null;
		try {
			FXMLLoader loader = new FXMLLoader();
			// The FXML is looked up next to this class, and setting this object as its controller
			// fills recents, browse and menuBar; they are null until load() returns.
			loader.setLocation(getClass().getResource("WindowManager.fxml"));
			loader.setController(this);
			pane = loader.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		pane.maxWidth(1);
		pane.maxHeight(1);
		pane.resize(1, 1);
		// The 1x1 scene exists only to host the menu bar; nothing in it is meant to be seen.
		Scene scene = new Scene(pane, 1, 1);
		// With the system menu bar, the bar is shown at the top of the screen rather than inside
		// this tiny stage.
		menuBar.setUseSystemMenuBar(true);
		
		// Disable browsing when there is no models folder.
		if (!MainApp.modelsFolder.exists()) {
			browse.setDisable(true);
		}
		
		// A tiny transparent stage that carries the system menu bar.
		scene.setFill(null);
		Stage windowStage = new Stage();
		windowStage.initStyle(StageStyle.TRANSPARENT);
		windowStage.setWidth(1);
		windowStage.setHeight(1);
		windowStage.setScene(scene); 
		// The menu bar belongs to this stage, so the stage has to be shown for the bar to appear.
		windowStage.show();
	}
	
	/**
	 * Bring a window to the front of the screen.
	 * @param windowEntry the entry containing a stage
	 * to focus.
	 */
	private static void bringToFront(WindowEntry windowEntry) {
		if (windowEntry != null) {
			windowEntry.stage.toFront();
		}
	}
	
	/**
	 * Add a new window. This clears the list, and creates MENU items
	 * for this main app and links the stage.
	 * @param mainApp the app to add a stage for.
	 * @param stage the stage to add. 
	 * @param menu the apps' root menu.
	 * @param menuitemName the property that is the name text.
	 */
	public final void addWindow(MainApp mainApp, Stage stage, Menu menu, StringExpression menuitemName) {
		// Clear this chunk
		clearWindows(mainApp);
		// clearWindows runs first because it creates the app's map when missing; linkWindow reads
		// that map with no null check.
		linkWindow(mainApp, stage, menu, menuitemName);
	}
	
	/**
	 * Remove windows entirely associated with an application. This is a 
	 * cheaper version of unlinking the apps windows.
	 * @param mainApp the app to remove.
	 */ 
	public final void removeApp(MainApp mainApp) {
		// Clear this chunk
		clearWindows(mainApp);
		// Dropping the key after clearing its menus means countApps, focusFile and refreshAll no
		// longer see this app.
		windows.remove(mainApp);
		
		// On a Mac, rebuild the recents menu once no apps are left.
		if (!MainApp.isMac) return;
		
		// recents is filled only on a Mac, which is why the guard above comes before this use.
		if (windows.isEmpty()) {
			// Rebuild
			mainApp.rebuildRecentsMenu(recents.getItems());
		}
	}
	
	/**
	 * Link a new window. This creates the MENU items
	 * for this main app and links the stage.
	 * @param mainApp the app to add a stage for.
	 * @param stage the stage to add. 
	 * @param menu the apps' root menu.
	 * @param menuName the property that is the name value.
	 */
	public final void linkWindow(MainApp mainApp, Stage stage, Menu menu, StringExpression menuName) {
		// Add this chunk
		HashMap<Stage, WindowEntry> stackMap = windows.get(mainApp);
		// Already have this? Return
		if (stackMap.get(stage) != null) return;
		
		// An already linked stage returns above, so each stage gets one entry per app.
		WindowEntry windowEntry = new WindowEntry(menuName, stage, menu);
		// Quick hashmap here.
		stackMap.put(stage, windowEntry);
		
		// Fill the new menu with every linked window
		for (WindowEntry entry : stackMap.values()) 
			addMenuItem(entry.stage, menu, entry.expression, stackMap);
		
		// Update linked menus here
		updateMenus(stage, menuName, stackMap);
	}
	
	/**
	 * Code simplification, update all window menus.
	 * @param stage the newly linked stage.
	 * @param menuName the menu name expression.
	 * @param stackMap the hashmap stack.
	 */
	private void updateMenus(Stage stage, StringExpression menuName, HashMap<Stage, WindowEntry> stackMap) {
		// Every linked menu, including the new one, gets an item for the new stage. With windows A
		// and B open, linking C gives C's menu items for A, B and C, and adds C to the menus of A
		// and B. addMenuItem skips an id already present, so repeats do nothing.
		for (WindowEntry entry : stackMap.values()) 
			addMenuItem(stage, entry.menu, menuName, stackMap);
	}
	
	/**
	 * Remove a window. Remove the item from the list 
	 * and remove the menu item from each menu.
	 * @param mainApp the app containing the stage.
	 * @param stage actually removing this stage.
	 */
	public final void removeWindow(MainApp mainApp, Stage stage) {
		// Get list
		HashMap<Stage, WindowEntry> windowList = windows.get(mainApp);
		// remove entry entirely.
		windowList.remove(stage);
		// Remove menu items
		for (WindowEntry entry : windowList.values()) {
			// The removed stage was taken out of the map above, so its own menu is not touched
			// here.
			Menu menu = entry.menu; // remove this menu.
			Iterator<MenuItem> list = menu.getItems().iterator();
			
			// Needs to be even easier
			String id = new Integer(stage.hashCode()).toString();
			// Remove
			while (list.hasNext()) {
				// Items are matched by the stage's hash string, the same id addMenuItem gives
				// them.
				if (list.next().getId().equals(id)) list.remove();
			}
		}
	}
	
	/**
	 * Add a menu item for a specific stage.
	 * @param stage the stage of the menu item to lookup.
	 * @param item the menu to add the item.
	 * @param menuName the menu item text (model name)
	 * @param stackMap the parent map in case of removal.
	 */
	private void addMenuItem(Stage stage, Menu item, StringExpression menuName, 
			HashMap<Stage, WindowEntry> stackMap) {
		// Needs to be easier
		String id = new Integer(stage.hashCode()).toString();
		
		// Check
		for (MenuItem mi : item.getItems()) {
			// The id is the decimal form of stage.hashCode(); a hash of 12345 gives "12345". A
			// match means this menu already lists the stage.
			if (mi.getId().equals(id)) return;
		}
		
		// Run and add a new item
		MenuItem mi = new MenuItem();
		// The text is bound rather than copied, so the item follows later renames of the model or
		// analytic.
		mi.textProperty().bind(menuName);
		mi.setId(id);
		mi.addEventHandler(ActionEvent.ACTION, (event) -> {
			// The entry is looked up at click time; once the stage has been removed from the map,
			// clicking does nothing.
			WindowEntry windowEntry = stackMap.get(stage);
			if (windowEntry != null) 
				windowEntry.stage.toFront();
		});
		item.getItems().add(mi);
	}
	
	/**
	 * Clear windows for a mainapp.
	 * @param mainApp the app to clear.
	 */
	private void clearWindows(MainApp mainApp) {
		// Add this chunk
		HashMap<Stage, WindowEntry> windowList = windows.get(mainApp);
		// Clean up any prior lists
		if (windowList == null) {
			// Add a new array
			windows.put(mainApp, new HashMap<Stage, WindowEntry>());
		} else {
			// remove entire menu item
			Iterator<WindowEntry> list = windowList.values().iterator();
			while (list.hasNext()) {
				WindowEntry entry = list.next();
				// This empties each menu entirely, including items for other stages, then removes
				// the entry. The map object itself stays in windows.
				entry.menu.getItems().clear(); // remove items w/o discrimination
				list.remove(); 
			}
		}
	}
	
	/**
	 * Check if a file is running in an application. If so, focus the window
	 * and return true.
	 * @param file the local file in an apps' 'modelFile' field.
	 * @return true if the file exists.
	 */
	public final boolean focusFile(File file) {
		for (MainApp app : windows.keySet()) {
			// The first app whose file matches wins. File.equals compares the path names, so two
			// different spellings of the same file do not match.
			if (app.getSavableFile().equals(file)) {
				// Bring to front
				app.getPrimaryStage().toFront();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return the number of running apps.
	 * @return how many NovaModeler instances there are.
	 */
	public final int countApps() {
		// Every registered app is counted, including one with no linked stages.
		return windows.keySet().size();
	}
	
	/**
	 * True if has no windows. In this case, this is only reported
	 * for Mac.
	 * @return true if no windows running as application.
	 */
	private boolean hasNoWindows() {
		// Off a Mac this always reports false, whatever the map holds.
		if (!MainApp.isMac) return false;
		
		return windows.isEmpty();
	}
	
	/**
	 * Create a new model.
	 */
	@FXML private void handleNew() {
		// Take from parent, clears model
		mainApp.showWindow();
		// Opening a null project gives a new, empty model.
		mainApp.openProject((NMProject) null);
	}
	
	/**
	 * Load a model to the designer from disk.
	 */
	@FXML private void handleOpen() {
		mainApp.showWindow();
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("NMD files (*.nmd)", "*.nmd");
		fileChooser.getExtensionFilters().add(filter);
		// The chooser starts in the process's working directory.
		fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
		File file = fileChooser.showOpenDialog(mainApp.getPrimaryStage());

		if (file != null) {
			mainApp.openProjectFile(file);
		}
	}
	
	/**
	 * Start the "Browse" GUI used to view the models
	 * in a new window.
	 */
	@FXML private void handleBrowse() {
		mainApp.browseModels();
	}
	
	/**
	 * Help selector. The menu item ID is a one-based index into
	 * the help URIs; zero shows the About dialog.
	 * @param event to pull the value from. 
	 */
	@FXML private void handleHelp(Event event) {
		MenuItem item = (MenuItem) event.getSource();
		// The item id must parse as an integer; id "2" opens helpURI[1].
		int val = Integer.parseInt(item.getId());
		
		if (val>0) {
			try {
				Desktop.getDesktop().browse(URI.create(RootLayoutController.helpURI[val-1]));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			new AboutController().show();
			
		}
	}
	
	/**
	 * Call {@link MainApp#saveFromMenu()} on every running app.
	 */
	public final void refreshAll() {
		for (MainApp app : windows.keySet()) {
			// Each registered app saves in turn.
			app.saveFromMenu();
		}
	}
	
	/**
	 * Static class to hold a open windows menu entries.
	 *
	 */
	final static class WindowEntry {
		/**
		 * The title text of this window.
		 */
		StringExpression expression;
		/**
		 * The reference to the stage in the open list.
		 */
		Stage stage;
		/**
		 * The container menu.
		 */
		Menu menu;
		
		/** 
		 * Construct a new window entry
		 * @param expression the expression instance.
		 * @param stage the stage from the hashmap
		 * @param menu the menu from this hashmap.
		 */
		public WindowEntry(StringExpression expression, Stage stage, Menu menu) {
			this.expression = expression;
			this.stage = stage;
			this.menu = menu;
		}
	}
}
