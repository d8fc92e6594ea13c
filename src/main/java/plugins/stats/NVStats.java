/*
 * Shows a Stats plug-in as a pinned canvas token backed by an NMStats model. init creates and
 * wires the model when asked, generateNode builds or refreshes the token, swapImages shows
 * images[1] when selected and images[0] otherwise, and duplicate links a copy to its model before
 * rebuilding its token, picture and pins.
 */
package plugins.stats;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.model.components.NMPinnedPlugIn;
import nova.view.components.NVPinnedPlugIn;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

import plugins.NMStats;

public class NVStats extends NVPinnedPlugIn {

	public static final Color[] PinColors = new Color[]{Color.DARKMAGENTA, Color.MAGENTA};
	public static final String TYPE = "Stats";
	public static final String ICON_NAME = TYPE + "_icon.png";
	public static final String[] AV_NAME = new String[] { TYPE + ".png", TYPE + "_sel.png" };
	public static Image Icon;
	public static Image [] Images;

	@Override
	protected void init(boolean create){
		// Only a new component builds its own model; either way images comes from the static
		// Images array before the controller is looked up.
		if ( create ) {
			model = new NMStats();
			myType = model.getClassName();
			model.setView(this);
			model.setMainApp(mainApp);
		}
		images = Images;
		setController();
	}

	public void swapImages(){
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
	}

	@Override
	public NVPinnedPlugIn duplicate(NMPinnedPlugIn n){
		NVStats nv = (NVStats)super.duplicate(n);
		n.setView(nv);
		nv.generateNode(true);
		nv.fixImage();
		nv.nameToPin = new HashMap<>();
		nv.initializePins();
		return nv;
	}

	@Override
	public ViewToken generateNode(boolean reInit) {
		// With reInit true the existing token is dropped, so a new PinCompToken is built below
		// instead of the old one being refreshed.
		if(reInit) node = null; 
		if (node != null) {
			((PinCompToken)node).setPinColors(PinColors);
			node.reInit();
			initializePins();
			return node;
		}
		try {
			// Reads the public static Images field of the runtime class by reflection; any lookup
			// failure is printed and null is returned.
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

	static{
		loadInitImages(NVStats.class, ICON_NAME, AV_NAME);
	}

	@Override
	protected Image[] getImages() {
		return Images;
	}

}
