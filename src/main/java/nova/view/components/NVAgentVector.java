/*
 * Canvas view for an agent-vector model, drawn as a pin token with magenta pins. Its images load
 * once per class in the static block, and the selection state picks which of the two is shown. The
 * init methods link the model and the property controller. generateNode either resets an existing
 * token or builds a new one, and duplicate makes a copy with its own token, image and pin map.
 */
package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMAgentVector;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

public class NVAgentVector extends NVPinComponent<NMAgentVector>{

	/**
	 * Set on the token whenever generateNode runs, both when it builds a token and when it resets
	 * one.
	 */
	public static final Color[] PinColors = new Color[]{Color.DARKMAGENTA, Color.MAGENTA};

	public final static String TYPE = "AgentVector";
	public final static String ICON_NAME = "agentvector.gif";
	/**
	 * Index 0 is shown when unselected and index 1 when selected.
	 */
	public final static String[] AV_NAME = new String[]{"agentvector.png", "agentvector_sel.png"};
	public static Image Icon = null;

	public static Image[] Images;
	public static Image[][] AltImages = null;


	public void init(NMAgentVector model,MainApp mainApp, CanvasController canvasController, Double x, Double y) {
		super.init(model,mainApp, canvasController, x, y);
		// Shares the class-wide images with this instance so swapImages can index them.
		images = Images;

		this.controller = mainApp.getPropertyPane().getAgentVectorPropertyController();
	}

	protected void init(boolean isNew) {
		// A new view creates its own model and links it back to this view and to mainApp, so
		// mainApp must be set first; otherwise the existing model stays.
		if (isNew) {
			setModel(new NMAgentVector());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		images = Images;
		this.controller = mainApp.getPropertyPane().getAgentVectorPropertyController();
	}

	@SuppressWarnings("Duplicates")
	public void swapImages() {
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
	}

	static {
		loadInitImages(NVAgentVector.class, ICON_NAME, AV_NAME);
	}
	
	public NVComponent<NMAgentVector> duplicate(NMAgentVector src){
		NVAgentVector cell = (NVAgentVector) super.duplicate(src);
		src.setView(cell);
		// A clean rebuild keeps the copy from sharing a token with the original; fixImage then
		// shows the image for its selection state.
		cell.generateNode(true);
		cell.fixImage();
		// A fresh map is filled by initializePins for the copy alone.
		cell.nameToPin = new HashMap<>();
		
		cell.initializePins();
		
		return cell;
	}
	
	public ViewToken generateNode(boolean clean){
		// Passing true discards the current token so the try block below builds a new one.
		if(clean)node = null;
		if (node != null) {
			((PinCompToken) node).setPinColors(PinColors);
			node.reInit();
			initializePins();
			return node;
		}

		try {
			// The image array is taken from the public static Images field by reflection; a lookup
			// failure prints the trace and yields null.
			Image[] im = (Image[]) this.getClass().getField("Images").get(null);
			node = new PinCompToken(this, im[0],getModel().getName(),getModel().getX(), getModel().getY(), true);
			((PinCompToken) node).setPinColors(PinColors);
			initializeNode(node);
			initializePins();
			return node;
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
		
	public void fixImage() {
		swapImages();
	}

	protected void setController() {
		this.controller = mainApp.getPropertyPane().getAgentVectorPropertyController();
	}
	
	
}
