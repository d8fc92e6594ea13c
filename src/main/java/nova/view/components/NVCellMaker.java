/*
 * Canvas view for a cell-maker model: a pin component drawn as a PinCompToken with green pins and
 * a light green drop colour. The images load once in the static block, and the selection state
 * picks between them. The init methods attach the model and the property controller. generateNode
 * builds or refreshes the token, and duplicate gives the copy its own token, image and pins.
 */
package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMCellMaker;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

public class NVCellMaker extends NVPinComponent<NMCellMaker>{

	/**
	 * Reapplied on every generateNode call, including when an existing token is only reset.
	 */
	public static final Color[] PinColors = new Color[]{Color.DARKGREEN, Color.GREEN};

	public final static String TYPE = "CellMaker";
	public final static String ICON_NAME = "cellmaker.gif";
	/**
	 * swapImages uses index 0 for the unselected picture and index 1 for the selected one.
	 */
	public final static String[] AV_NAME = new String[]{"cellmaker.png", "cellmaker_sel.png"};
	public static Image Icon = null;

	public static Image[] Images;

	public void init(NMCellMaker model,MainApp mainApp, CanvasController canvasController, Double x, Double y) {
		super.init(model,mainApp, canvasController, x, y);
		// The instance uses the class-wide images loaded in the static block.
		images = Images;

		this.controller = mainApp.getPropertyPane().getCellMakerPropertyController();
	}

	protected void init(boolean isNew) {
		// Only a new view makes its own model and links it to this view and mainApp; otherwise the
		// model already set is kept.
		if (isNew) {
			setModel(new NMCellMaker());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		images = Images;
		this.controller = mainApp.getPropertyPane().getCellMakerPropertyController();
	}

	@SuppressWarnings("Duplicates")
	public void swapImages() {
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
	}

	static {
		loadInitImages(NVCellMaker.class, ICON_NAME, AV_NAME);
	}
	
	public NVComponent<NMCellMaker> duplicate(NMCellMaker src){
		NVCellMaker cell = (NVCellMaker) super.duplicate(src);
		src.setView(cell);
		// Building a new token stops the copy from reusing a node, and fixImage then matches the
		// picture to its selection.
		cell.generateNode(true);
		cell.fixImage();
		// A separate pin map for the copy, filled by initializePins.
		cell.nameToPin = new HashMap<>();
		
		cell.initializePins();
		
		return cell;
	}
	
	public ViewToken generateNode(boolean clean){
		// clean true forces a new token; false resets the existing one and rebuilds its pins.
		if(clean)node = null;
		if (node != null) {
			((PinCompToken) node).setPinColors(PinColors);
			node.reInit();
			initializePins();
			return node;
		}

		try {
			// Fetches the public static Images field of the runtime class by reflection; a failed
			// lookup prints the trace and returns null.
			Image[] im = (Image[]) this.getClass().getField("Images").get(null);
			node = new PinCompToken(this, im[0],getModel().getName(),getModel().getX(), getModel().getY(), true);
			((PinCompToken) node).setDropCol("lightgreen");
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
		this.controller = mainApp.getPropertyPane().getCellMakerPropertyController();
	}
}
