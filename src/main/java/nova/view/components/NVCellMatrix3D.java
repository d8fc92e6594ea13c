/*
 * Canvas view for a three-dimensional cell-matrix model: a pin component with green pins and a
 * light green drop colour, whose picture follows the selection state. The static block loads its
 * images once. The init methods connect the model and its property controller. generateNode builds
 * a token or resets an existing one, and duplicate gives the copy a separate token, image and pin
 * map.
 */
package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMCellMatrix3D;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

public class NVCellMatrix3D extends NVPinComponent<NMCellMatrix3D>{

	/**
	 * Put on the token every time generateNode runs, whether it builds a token or resets one.
	 */
	public static final Color[] PinColors = new Color[]{Color.DARKGREEN, Color.GREEN};

	public final static String TYPE = "CellMatrix3D";
	/**
	 * Unlike most sibling views, the palette icon here is a PNG rather than a GIF.
	 */
	public final static String ICON_NAME = "cellmatrix3d_ico.png";
	/**
	 * swapImages shows the first entry when unselected and the second when selected.
	 */
	public final static String[] AV_NAME = new String[]{"cellmatrix3d.png", "cellmatrix3d_sel.png"};
	public static Image Icon = null;

	public static Image[] Images;

	public void init(NMCellMatrix3D model,MainApp mainApp, CanvasController canvasController, Double x, Double y) {
		super.init(model,mainApp, canvasController, x, y);
		// The instance reads the class-wide images loaded in the static block.
		images = Images;

		this.controller = mainApp.getPropertyPane().getCellMatrix3DPropertyController();
	}

	@Override
	protected void init(boolean isNew) {
		// A fresh model is made and linked back only for a new view; mainApp must be set
		// beforehand, and an existing model is otherwise left in place.
		if (isNew) {
			setModel(new NMCellMatrix3D());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		images = Images;
		this.controller = mainApp.getPropertyPane().getCellMatrix3DPropertyController();
	}

	@SuppressWarnings("Duplicates")
	public void swapImages() {
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
	}

	static {
		loadInitImages(NVCellMatrix3D.class, ICON_NAME, AV_NAME);
	}

	@Override
	public NVComponent<NMCellMatrix3D> duplicate(NMCellMatrix3D src){
		NVCellMatrix3D cell = (NVCellMatrix3D) super.duplicate(src);
		src.setView(cell);
		// A clean rebuild keeps the copy from sharing a token, and fixImage then matches its
		// selection state.
		cell.generateNode(true);
		cell.fixImage();
		// The copy gets its own pin map before initializePins runs.
		cell.nameToPin = new HashMap<>();

		cell.initializePins();

		return cell;
	}

	@Override
	public ViewToken generateNode(boolean clean){
		// true drops the current token so a new one is built below.
		if(clean)node = null;
		if (node != null) {
			((PinCompToken) node).setPinColors(PinColors);
			node.reInit();
			initializePins();
			return node;
		}

		try {
			// Reads the public static Images field of the runtime class by reflection; any lookup
			// failure prints the trace and returns null.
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

	@Override
	protected void setController() {
		this.controller = mainApp.getPropertyPane().getCellMatrix3DPropertyController();
	}
	
	
}
