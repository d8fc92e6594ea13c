/*
 * Canvas view for an agent-maker model: a pin component drawn as a PinCompToken with magenta pins,
 * whose picture switches between the two AV_NAME images as selection changes. The static block
 * loads the images once for the class. The init methods link the model and the property
 * controller. generateNode builds or refreshes the token, and duplicate makes a copy that has its
 * own token and pins for the model it is given.
 */
package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMAgentMaker;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

public class NVAgentMaker extends NVPinComponent<NMAgentMaker>{

	/**
	 * Applied to the token on both the build path and the refresh path of generateNode, so a
	 * reused token keeps these pin colours.
	 */
	public static final Color[] PinColors = new Color[]{Color.DARKMAGENTA, Color.MAGENTA};

	public final static String TYPE = "AgentMaker";
	public final static String ICON_NAME = "agentmaker.gif";
	/**
	 * Order matters: swapImages shows index 0 when unselected and index 1 when selected, so this
	 * array needs at least two entries.
	 */
	public final static String[] AV_NAME = new String[]{"agentmaker.png", "agentmaker_sel.png"};
	public static Image Icon = null;

	public static Image[] Images;
	public static Image[][] AltImages = null;


	public void init(NMAgentMaker model,MainApp mainApp, CanvasController canvasController, Double x, Double y) {
		super.init(model,mainApp, canvasController, x, y);
		// Points the per-instance images array at the class-wide images loaded in the static
		// block; swapImages indexes this array.
		images = Images;

		this.controller = mainApp.getPropertyPane().getAgentMakerPropertyController();
	}

	protected void init(boolean isNew) {
		// Only a new view gets a fresh model, linked back to this view and to mainApp; otherwise
		// the model already set is kept, so mainApp must be set before this runs.
		if (isNew) {
			setModel(new NMAgentMaker());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		images = Images;
		this.controller = mainApp.getPropertyPane().getAgentMakerPropertyController();
	}

	@SuppressWarnings("Duplicates")
	public void swapImages() {
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
	}

	static {
		loadInitImages(NVAgentMaker.class, ICON_NAME, AV_NAME);
	}
	
	public NVComponent<NMAgentMaker> duplicate(NMAgentMaker src){
		NVAgentMaker cell = (NVAgentMaker) super.duplicate(src);
		src.setView(cell);
		// Forces a new token instead of reusing any node the copy carries; fixImage then matches
		// the picture to the selection state.
		cell.generateNode(true);
		cell.fixImage();
		// Gives the copy its own pin map before initializePins fills it.
		cell.nameToPin = new HashMap<>();
		
		cell.initializePins();
		
		return cell;
	}
	
	public ViewToken generateNode(boolean clean){
		// With clean true any existing token is dropped and a new one is built; with false an
		// existing token is reset and its pins are rebuilt.
		if(clean)node = null;
		if (node != null) {
			((PinCompToken) node).setPinColors(PinColors);
			node.reInit();
			initializePins();
			return node;
		}

		try {
			// Reads the public static field named Images of the runtime class by reflection; if
			// the lookup fails, the stack trace is printed and null is returned.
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
	
	public void nodeKicker(){
		// Hands pin rebuilding to the model.
		model.rebuildPins();
	}

	@Override
	public void fixImage() {
		swapImages();
	}

	protected void setController() {
		this.controller = mainApp.getPropertyPane().getAgentMakerPropertyController();
	}
	
	
}
