package nova.runtime.display;

import MIRITO.display.JNSFXPanelFX;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.web.WebView;

/**
 * A canvas panel showing an HTML page, such as the model's info pane.
 */
public class JNSWebView extends JNSFXPanelFX {

	private final int width;
	private final int height;
	private final String html;
	private WebView webView;

	/**
	 * @param name the panel's name, under which its layout is kept
	 * @param width preferred width
	 * @param height preferred height
	 * @param html the page to show
	 * @param seq sequence number on the canvas
	 * @param level level number on the canvas
	 */
	public JNSWebView(String name, Integer width, Integer height, String html, Integer seq, Integer level) {
		super(new SimpleStringProperty(name), name, seq, level);
		// A null width or height fails here on unboxing.
		this.width = width;
		this.height = height;
		this.html = html;
		// Called only after the fields are set, since the work in initFX reads them.
		initFX();
	}

	@Override
	public void initFX() {
		runASAP(() -> {
			// JavaFX only lets a WebView be built on its application thread.
			webView = new WebView();
			setPrefSize(width, height);
			webView.getEngine().loadContent(html);
			getChildren().add(webView);
		});
	}
}
