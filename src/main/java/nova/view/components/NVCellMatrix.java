/*
 * Canvas view for a cell-matrix model, drawn as a pin token with green pins and a light green drop
 * colour. The class-wide images load once in the static block, and selection chooses which one is
 * shown. The init methods connect the model and the property controller. generateNode builds or
 * resets the token, and duplicate produces a copy with its own token, image and pin map.
 */
package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMCellMatrix;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

public class NVCellMatrix extends NVPinComponent<NMCellMatrix>{

	/**
	 * Set on both the build path and the reset path of generateNode.
	 */
	public static final Color[] PinColors = new Color[]{Color.DARKGREEN, Color.GREEN};

	public final static String TYPE = "CellMatrix";
	public final static String ICON_NAME = "cellmatrix.gif";
	/**
	 * The unselected picture comes first and the selected one second, matching how swapImages
	 * indexes them.
	 */
	public final static String[] AV_NAME = new String[]{"cellmatrix.png", "cellmatrix_sel.png"};
	public static Image Icon = null;

	public static Image[] Images;

	public void init(NMCellMatrix model,MainApp mainApp, CanvasController canvasController, Double x, Double y) {
		super.init(model,mainApp, canvasController, x, y);
		// Shares the static images with this instance.
		images = Images;

		this.controller = mainApp.getPropertyPane().getCellMatrixPropertyController();
	}

	protected void init(boolean isNew) {
		// A new view gets a fresh model linked back to this view and mainApp, which must already
		// be set; an existing view keeps its model.
		if (isNew) {
			setModel(new NMCellMatrix());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		images = Images;
		this.controller = mainApp.getPropertyPane().getCellMatrixPropertyController();
	}

	@SuppressWarnings("Duplicates")
	public void swapImages() {
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
	}

	static {
		loadInitImages(NVCellMatrix.class, ICON_NAME, AV_NAME);
	}
	
	public NVComponent<NMCellMatrix> duplicate(NMCellMatrix src){
		NVCellMatrix cell = (NVCellMatrix) super.duplicate(src);
		src.setView(cell);
		// The copy gets a newly built token, and fixImage then picks the image for its selection
		// state.
		cell.generateNode(true);
		cell.fixImage();
		// The copy's pins go into this new map when initializePins runs.
		cell.nameToPin = new HashMap<>();
		
		cell.initializePins();
		
		return cell;
	}
	
	public ViewToken generateNode(boolean clean){
		// With clean true the old token is dropped; with false it is reset and its pins are
		// rebuilt.
		if(clean)node = null;
		if (node != null) {
			((PinCompToken) node).setPinColors(PinColors);
			node.reInit();
			initializePins();
			return node;
		}

		try {
			// Takes the image array from the public static Images field by reflection; if the
			// lookup fails, the trace is printed and null returned.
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
		this.controller = mainApp.getPropertyPane().getCellMatrixPropertyController();
	}
	
	
}
