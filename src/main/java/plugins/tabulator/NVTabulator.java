/*
 * Shows a Tabulator plug-in as a pinned canvas token backed by an NMTabulator model, with the same
 * token, picture and duplication logic as the Stats view. Image loading runs once when the class
 * initialises, and both init paths end by copying the static Images array into images and fetching
 * a controller from the plug-in manager.
 */
package plugins.tabulator;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMPinnedPlugIn;
import nova.view.CanvasController;
import nova.view.components.NVPinnedPlugIn;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

import plugins.NMTabulator;

public class NVTabulator extends NVPinnedPlugIn {

	public static final Color[] PinColors = new Color[]{Color.DARKMAGENTA, Color.MAGENTA};
	public static final String TYPE = "Tabulator";
	public static final String ICON_NAME = TYPE + "_icon.png";
	public static final String[] AV_NAME = new String[] { TYPE + ".png", TYPE + "_sel.png" };
	public static Image Icon;
	public static Image [] Images;
	
	static{
		loadInitImages(NVTabulator.class, ICON_NAME, AV_NAME);
	}

	@Override
	protected void init(boolean create){
		if ( create ) {
			model = new NMTabulator();
			myType = model.getClassName();
			model.setView(this);
			model.setMainApp(mainApp);
		}
		images = Images;
		setController();
	}

	@Override
	public void init(NMPinnedPlugIn model,MainApp app,
			CanvasController ctlr,Double x,Double y) {
		// Unlike the create path, an existing model is handed to the superclass first; images and
		// the controller are then set the same way.
		super.init(model, app, ctlr, x, y);
		images = Images;
		setController();
	}

	public void swapImages(){
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
	}

	@Override
	public NVPinnedPlugIn duplicate(NMPinnedPlugIn n){
		NVTabulator nv = (NVTabulator)super.duplicate(n);
		n.setView(nv);
		// The copy gets a fresh token from generateNode(true), then fixImage picks its plain or
		// selected picture, and nameToPin is reset to an empty map before initializePins runs.
		nv.generateNode(true);
		nv.fixImage();
		nv.nameToPin = new HashMap<>();
		nv.initializePins();
		return nv;
	}

	@Override
	public ViewToken generateNode(boolean reInit) {
		if(reInit) node = null; 
		if (node != null) {
			((PinCompToken)node).setPinColors(PinColors);
			node.reInit();
			initializePins();
			return node;
		}
		try {
			// Reflection reads Images from the runtime class; a failure is printed and null is
			// returned.
			Image [] images = (Image[])(this.getClass().getField("Images").get(null));
			node = new PinCompToken(this, images[0], getModel().getName(),
					getModel().getX(), getModel().getY(), true);
			((PinCompToken)node).setPinColors(PinColors);
			initializeNode(node);
			initializePins();
			return node;
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException
				| SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void fixImage() {
		swapImages();
	}

	@Override
	protected void setController(){
		controller = mainApp.getPluginManager().getController(this);
	}

	@Override
	protected Image[] getImages() {
		return Images;
	}

}
