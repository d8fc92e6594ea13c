package nova.info;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Popup;

import nova.MainApp;
import nova.model.components.NMComponent;

/**
 * Shows a short help popup the first time each component type is touched, then hides it after two
 * seconds.
 */
public class BeginnerInfo {
	private static final String fmt = "<html><head><style>body {font: normal 11pt/14pt Georgia, serif;}"
			+ ".ttp {font: bold 11pt/14pt 'Lucinda Console', monospace;}</style></head><body>"
			+ "<p><b>%s</b><br>%s</p></body></html>";

	private MainApp mainApp;

	private InfoList.Info[] infolist;

	/**
	 * While true, showPopup() does nothing, so no popup can appear before the first
	 * showPopup(type, x, y) call.
	 */
	private boolean fstTime = true; // don't show popup the 1st time

	private Timer timer = null;

	private Set<NMComponent.ComponentType> seen = new HashSet<>();

	private Popup popup = new Popup();

	private WebView display = new WebView();

	/**
	 * Creates a new information popup display.
	 * 
	 * @param mainApp
	 *            our main application
	 */
	public BeginnerInfo(MainApp mainApp) {
		this.mainApp = mainApp;
		InfoList ilist = InfoList.init("beginfo");
		infolist = ilist.getInfo().toArray(new InfoList.Info[0]);
		// Sorted by key so the binarySearch in showPopup(type, x, y) works; Info.compareTo
		// compares keys only.
		Arrays.sort(infolist);
		popup.setHideOnEscape(true);
		StackPane pane = new StackPane();
		pane.getStyleClass().add("modal-dialog-glass");
		pane.getChildren().add(display);
		display.setStyle("-fx-opacity: 0.8; -fx-background-insets: 5;");
		popup.getContent().add(pane);
	}

	/**
	 * Shows the information popup for a Component. This implementation, unlike
	 * the <code>PopupInfoController</code> one, saves all Components seen in a
	 * list, and only shows the next time if the component hasn't been seen yet.
	 * 
	 * @param type
	 *            the component type to find
	 * @param x
	 *            the horizontal position
	 * @param y
	 *            the vertical position
	 */
	public void showPopup(NMComponent.ComponentType type, double x, double y) {
		// While the popup is up, neither its content nor its position changes.
		if (popup.isShowing()) {
			return;
		}

		fstTime = false; // now that they've touched something
		String name = type.toString();
		WebEngine engine = display.getEngine();

		int index;
		// The probe Info carries only the key, which is all compareTo looks at.
		if ((index = Arrays.binarySearch(infolist, new InfoList.Info(name))) >= 0) {
			InfoList.Info info = infolist[index];
			display.setPrefWidth(info.getWidth());
			display.setPrefHeight(info.getHeight() + 20);
			engine.loadContent(String.format(fmt, type.toString(), info.getDescription()));
		} else {
			display.setPrefWidth(150.0); // small size
			display.setPrefHeight(60.0);
			engine.loadContent(String.format("<html>Description of %s</html>", name));
		}

		popup.setX(x + 30.0); // offset the popup a bit
		popup.setY(y + 30.0);

		// Content and position are still updated for a seen type, so a later showPopup() call
		// shows this type's text; only the first touch of each type pops up by itself.
		if (seen.contains(type)) {
			return;
		}
		seen.add(type);
		showPopup(); // also cancels a hide timer
	}

	public boolean isShowing() {
		return popup.isShowing();
	}

	/**
	 * Shows the information popup, used just after <i>showPopup</i>
	 */
	public void showPopup() {
		if (popup.isShowing() || fstTime) {
			return;
		}

		// Discards the previous hide task so it cannot close this new popup early.
		if (timer != null) {
			timer.cancel();
		}

		popup.show(mainApp.getPrimaryStage());

		// but we will dismiss it after a couple of seconds
		TimerTask task = new TimerTask() {
			public void run() {
				// TimerTask runs on the timer's own thread; hiding must be passed to the JavaFX
				// thread.
				Platform.runLater(() -> popup.hide());
			}
		};

		// schedule the hide from a background thread
		timer = new Timer();
		Thread nThread = new Thread(() -> {
			// Hide fires 2000 ms after scheduling.
			timer.schedule(task, 2000);
		});
		nThread.start();
	}
}
