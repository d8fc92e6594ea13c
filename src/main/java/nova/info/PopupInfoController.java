package nova.info;

import java.io.IOException;
import java.util.Arrays;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import nova.MainApp;

/**
 * Gets the message to display when the mouse is hovered over a Component.
 */
public class PopupInfoController {
	// some items are in the component guide, so show it; others from info xml
	private static final String[][] comps = { { "State", "Flow", "Term", "Command", "Event" },
			{ "Chip", "AgentVector", "CellMatrix", "SimWorld", "NodeNetwork" },
			{ "LineGraph", "ScatterChart", "BarChart", "Histogram", "Table", "Slider", "Spinner", "Toggle" },
			{ "DiscreteState", "Tabulator", "Stats" }, { "GraphTerm" } };

	/**
	 * Entry i is used for a name found in comps[i], so both arrays must keep the same length and
	 * order. The last entry has no %s, so String.format ignores the extra name.
	 */
	private static final String[] url_temp = {
			"https://wiki.docs.example/index.php/Component_Guide_I:_Atomic_Components#%s",
			"https://wiki.docs.example/index.php/Component_Guide_II:_Containers#%s",
			"https://wiki.docs.example/index.php/Component_Guide_III:_Displays_and_Controls#%s",
			"https://wiki.docs.example/index.php/Component_Guide_IV:_Plugins#%s",
			"https://wiki.docs.example/index.php/Graph_Term" };

	private static final String fmt = "<html><head><style>body {font: normal 12pt/16pt Georgia, serif;}"
			+ ".ttp {font: bold 12pt/16pt 'Lucinda Console', monospace;}</style></head><body>"
			+ "<p>%s</p></body></html>";

	@FXML
	private WebView display;

	private MainApp mainApp;

	private Stage stage;

	private InfoList.Info[] infolist;

	private ContentHelp.Page[] pageList;

	/**
	 * The constructor of the Popup Info Controller.
	 * 
	 * @param mainApp
	 *            the main application
	 * @throws IOException
	 *             if we can't create the Popup Info page
	 */
	public PopupInfoController(MainApp mainApp) throws IOException {
		this.mainApp = mainApp;
		// add hooks to the fxml-based controller
		FXMLLoader loader = new FXMLLoader();
		loader.setRoot(display);
		loader.setController(this);
		loader.setLocation(this.getClass().getResource("PopupInfo.fxml"));
		loader.load();

		// load in the info file(s)
		InfoList ilist = InfoList.init("info");
		infolist = ilist.getInfo().toArray(new InfoList.Info[0]);

		pageList = ContentHelp.init("contenthelp").getPageList().toArray(new ContentHelp.Page[0]);
		// Both info lists are sorted by key or name so they can be searched with binarySearch.
		Arrays.sort(infolist); // sort the local list for binary searches
		Arrays.sort(pageList); // sort internal comp lists as well
		for (ContentHelp.Page page : pageList) {
			// Every page must have a component list, or this line throws NullPointerException.
			page.getCompList().sort((left, right) -> left.compareTo(right));
		}

		stage = new Stage();
		// Must follow loader.load(), which injects the @FXML display.
		Scene scene = new Scene(display);
		stage.setScene(scene);
	}

	// set the title, location and pop it up - en masse
	private void show(String title, double x, double y) {
		stage.setTitle(title);
		stage.setX(x);
		stage.setY(y);
		stage.show();
	}

	/**
	 * Bind the pop up text to the node.
	 * 
	 * @param node
	 *            the node to bind to
	 * @param name
	 *            the name to call up
	 * @param other
	 *            handler if left mouse is pressed, or <code>null</code> for
	 *            none
	 */
	public void bindPopup(Node node, String name, EventHandler<? super MouseEvent> other) {
		if (node instanceof Label) {
			Label label = (Label) node;
			// Fill captured at bind time so mouse exit restores the label's original colour.
			Paint color = label.getTextFill();
			label.setOnMouseEntered(event -> {
				label.setTextFill(Color.BLUE);
				label.setUnderline(true);
			});
			label.setOnMouseExited(event -> {
				label.setTextFill(color);
				label.setUnderline(false);
			});
		}

		node.setOnMouseClicked((event) -> {
			// Any click closes an open popup first.
			if (stage.isShowing()) {
				stage.close();
			}
			// A primary click only runs the optional handler; any other button opens the popup at
			// the pointer and consumes the event.
			if (event.getButton().equals(MouseButton.PRIMARY)) {
				if (other != null) {
					other.handle(event);
				}
			} else {
				doPopup(name, event.getScreenX(), event.getScreenY());
				event.consume();
			}
		});
	}

	/**
	 * Fires up a popup for a node.
	 * 
	 * @param node
	 *            the node to display in the window location
	 * @param name
	 *            the name of the Component
	 */
	public void doPopup(Node node, String name) {
		// Uses layout coordinates, which are relative to the parent, not screen coordinates.
		doPopup(name, node.getLayoutX(), node.getLayoutY());
	}

	/**
	 * Fires up a popup.
	 * 
	 * @param name
	 *            the name of the Component
	 * @param x
	 *            the x coordinate for the popup window
	 * @param y
	 *            the y coordinate for the popup window
	 */
	public void doPopup(String name, Double x, Double y) {
		// A null coordinate falls back to 200 for x and 50 for y.
		if (x == null) {
			x = 200.0;
		}
		if (y == null) {
			y = 50.0;
		}

		int index;
		WebEngine engine = display.getEngine();

		boolean found = false;
		// Guide components load their wiki page at 800x500, shifted 400 left so the window centres
		// on x; for example, x = 600 puts it at 200.
		for (index = 0; index < comps.length; index++) {
			if (Arrays.asList(comps[index]).contains(name)) {
				engine.load(String.format(url_temp[index], name));
				display.setPrefSize(800.0, 500.0); // bigger
				show(name, x - 400.0, y);
				found = true;
				break;
			}
		}
		if (!found) {
			int ip;
			// Other names show the info-file description, or a placeholder when the key is absent.
			if ((ip = Arrays.binarySearch(infolist, new InfoList.Info(name))) >= 0) {
				InfoList.Info info = infolist[ip];
				engine.loadContent(String.format(fmt, info.getDescription()));
			} else {
				engine.loadContent(String.format("<html>Description of %s</html>", name));
			}
			display.setPrefSize(400.0, 300.0); // smaller
			show(name, x, y);
		}
	}

	/**
	 * Handles closing of the info popup. This implementation is empty.
	 */
	public void handleClose() {
	} // don't need to do anything
}
