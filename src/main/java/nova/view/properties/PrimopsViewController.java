/*
 * Shows two lists, one of primitive operators and one of primitive properties, each sorted by name
 * once when the class loads, in list views that come either from an FXML layout or from the
 * caller. Cells underline and turn blue under the mouse. A primary-button click inserts the item's
 * format text into the property pane's current editor. Any other button loads the item's
 * documentation page into a web view shown in a separate, reused window. init must run only after
 * both list views are assigned, because it installs cell factories, click handlers and items on
 * them.
 */
package nova.view.properties;

import java.io.IOException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Callback;

import nova.MainApp;
import nova.info.PrimopList;
import nova.info.PrimopList.PrimopInfo;

public class PrimopsViewController {

	/**
	 * Format with one %s slot, which gets the item's name as the page anchor.
	 */
	private static final String WIKI_URL = "https://wiki.docs.example/index.php/Primitive_Operators_and_Properties#%s";

	private MainApp mainApp;

	@FXML
	private ListView<PrimopInfo> primopsView;
	@FXML
	private ListView<PrimopInfo> primpropsView;
	@FXML
	private SplitPane root;

	@FXML
	private WebView display;

	private Stage stage;

	/**
	 * Static, so every controller's views show the same two list objects, which the static getters
	 * also hand out.
	 */
	private static ObservableList<PrimopInfo> primops;
	private static ObservableList<PrimopInfo> primprops;

	static {
		primops = FXCollections.observableArrayList(PrimopList.getPrimops());
		// String.compareTo is case-sensitive, so every uppercase-initial name sorts before any
		// lowercase one: "Zeta" comes before "alpha".
		primops.sort((a, b) -> a.getName().compareTo(b.getName()));

		primprops = FXCollections.observableArrayList(PrimopList.getPrimprops());
		primprops.sort((a, b) -> a.getName().compareTo(b.getName()));
	}

	public PrimopsViewController(MainApp mainApp) {
		this.mainApp = mainApp;

		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(mainApp.getClass().getResource("view/PrimView.fxml"));

		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		init();
	}

	/**
	 * Here the list views come from the caller instead of PrimView.fxml, and init still loads the
	 * popup layout.
	 */
	public PrimopsViewController(ListView<PrimopInfo> primopsView, ListView<PrimopInfo> primpropsView, MainApp mainApp) {
		this.mainApp = mainApp;
		this.primopsView = primopsView;
		this.primpropsView = primpropsView;

		init();
	}

	private void init() {
		FXMLLoader loader = new FXMLLoader();
		// The popup layout loads into display, which then becomes the content of one stage that
		// every documentation popup reuses.
		loader.setRoot(display);
		loader.setController(this);
		loader.setLocation(mainApp.getClass().getResource("info/PopupInfo.fxml"));

		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		stage = new Stage();
		Scene scene = new Scene(display);
		stage.setScene(scene);

		primopsView.setCellFactory(new Callback<ListView<PrimopInfo>, ListCell<PrimopInfo>>() {
			@Override
			public ListCell<PrimopInfo> call(ListView<PrimopInfo> param) {
				return new PrimopInfoCell();
			}
		});

		primpropsView.setCellFactory(new Callback<ListView<PrimopInfo>, ListCell<PrimopInfo>>() {
			@Override
			public ListCell<PrimopInfo> call(ListView<PrimopInfo> param) {
				return new PrimopInfoCell();
			}
		});

		// The list argument is not used to find the item; clicked reads the selection of whichever
		// view fired the event.
		primopsView.setOnMouseClicked(
				e -> {
					clicked(e, primops);
				});

		primpropsView.setOnMouseClicked(
				e -> {
					clicked(e, primprops);
				});

		primopsView.setItems(primops);
		primpropsView.setItems(primprops);
	}

	private void clicked(MouseEvent event, List<PrimopInfo> list) {
		PrimopInfo info = ((ListView<PrimopInfo>)event.getSource()).getSelectionModel().getSelectedItem();
		((ListView<PrimopInfo>)event.getSource()).getSelectionModel().clearSelection();
		if (info == null)
			return;
		String id = info.getName();

		// Any non-primary button, such as the right or middle one, opens documentation instead of
		// inserting text.
		if (!event.getButton().equals(MouseButton.PRIMARY)) {
			WebEngine engine = display.getEngine();

			// A visible popup is closed first so show reopens it at the new position and title.
			if (stage.isShowing())
				stage.close();

			engine.load(String.format(WIKI_URL, id));
			display.setPrefSize(800, 500);
			// Example: a click at screen (400, 600) puts the popup's top-left corner at (500,
			// 300).
			show(id, event.getScreenX() + 100, event.getScreenY() - 300);
			event.consume();
		} else {
			// Text is inserted only when the property pane has a current controller; otherwise a
			// primary click does nothing.
			if (mainApp.getPropertyPane().getCurrent() != null)
				mainApp.getPropertyPane().getCurrent().replaceText(String.format("%s", info.getFormat()));
		}
	}

	public SplitPane getRoot() {
		return root;
	}

	private void show(String title, double x, double y) {
		stage.setTitle(title);
		stage.setX(x);
		stage.setY(y);
		stage.show();
		// toFront raises the popup above the main window after it is shown.
		stage.toFront();
	}

	public static ObservableList<PrimopInfo> getPrimops() {
		return primops;
	}

	public static ObservableList<PrimopInfo> getPrimprops() {
		return primprops;
	}


	public static class PrimopInfoCell extends ListCell<PrimopInfo> {

		public PrimopInfoCell() {
			// The default fill is captured at construction so the exit handler can restore it.
			final Paint normal = getTextFill();

			setOnMouseEntered(
					e -> {
						setTextFill(Color.BLUE);
						setUnderline(true);
					});

			setOnMouseExited(
					e -> {
						setTextFill(normal);
						setUnderline(false);
					});
		}

		@Override
		protected void updateItem(PrimopInfo item, boolean empty) {
			super.updateItem(item, empty);

			// A reused cell with no item gets an empty string, so it doesn't keep a stale name.
			setText(item == null ? "" : item.getName());
		}

	}

}
