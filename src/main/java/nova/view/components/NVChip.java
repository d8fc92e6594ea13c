/*
 * Canvas view for a chip model whose picture depends on two flags: selection, and whether the
 * model is clocked. The static block builds AltImages as two rows, plain images and clock images,
 * each ordered unselected then selected. fixImage picks the row from isClocked, and swapImages
 * picks the entry within that row from the selection state. A listener on the clocked property
 * calls fixImage so the picture follows the flag, and a double click opens the wrapped capsule.
 */
package nova.view.components;

import java.util.HashMap;
import java.util.stream.Stream;

import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

import nova.MainApp;
import nova.model.components.NMChip;
import nova.project.NMCapsule;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

public class NVChip extends NVPinComponent<NMChip> {

	public final static String TYPE = "Chip";
	public final static String ICON_NAME = "chip.jpg";
	public final static String[] AV_NAME = new String[]{"chip.png", "chip_sel.png"};
	public final static String[] ALT_NAME = new String[]{"clockchip.png", "clockchip_sel.png"};
	public static Image Icon = null;

	public static Image[] Images;
	public static Image[][] AltImages;

	static {
		loadInitImages(NVChip.class, ICON_NAME, AV_NAME);
		// Both empty rows are replaced below: row 0 reuses the plain images loaded above, and row
		// 1 loads the clock images.
		AltImages = new Image[2][0];
		AltImages[0] = Images;
		AltImages[1] = Stream.of(ALT_NAME).map(NVUtil::loadImage).toArray(Image[]::new);
	}

	@Override
	public void init(NMChip model,MainApp mainApp, CanvasController canvasController, Double x, Double y) {
		super.init(model,mainApp, canvasController, x, y);
		this.images = Images;
		// Repaints when the clocked flag changes; the listener ignores the values passed in and
		// rereads isClocked through fixImage.
		getModel().clockedProperty().addListener((v,n,ov)->this.fixImage());
		this.controller = mainApp.getPropertyPane().getChipPropertyController();
	}

	@Override
	protected void init(boolean isNew) {
		if (isNew) {
			setModel(new NMChip());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
			getModel().clockedProperty().addListener((v,n,ov)->this.fixImage());
		}
		// Starts on the plain row; fixImage moves to row 1 when the model is clocked.
		this.images = AltImages[0]; //Default is non-clocked
		this.controller = mainApp.getPropertyPane().getChipPropertyController();
	}

	public void swapImages(int imIndex) {
		// imIndex 0 selects the plain row and 1 the clock row; for example, a clocked and selected
		// chip shows AltImages[1][1].
		images = AltImages[imIndex];
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
	}

	@Override
	public NVComponent<NMChip> duplicate(NMChip src){
		NVChip cell = (NVChip) super.duplicate(src);
		src.setView(cell);
		cell.generateNode(true);
		cell.fixImage();
		cell.nameToPin = new HashMap<>();

		cell.initializePins();
		// The listener goes on src, so the copy repaints when the clocked flag of its own model
		// changes.
		src.clockedProperty().addListener((v,n,ov)->cell.fixImage());

		return cell;
	}

	@Override
	public ViewToken generateNode(boolean clean){
		// clean true drops the token so a new one is built; otherwise it is reset and its pins are
		// rebuilt.
		if(clean)node = null;
		if (node != null){
			node.reInit();
			initializePins();
			return node;
		}

		try {
			// The image array is read from the public static Images field by reflection; a failed
			// lookup prints the trace and falls through to return null.
			Image[] im = (Image[]) this.getClass().getField("Images").get(null);
			// No pin colours are set on this token, unlike the maker, matrix and code-chip views.
			node = new PinCompToken(this, im[0],getModel().getName(),getModel().getX(), getModel().getY());
			initializeNode(node);
			initializePins();
			return node;
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}


	@Override
	protected boolean click0(MouseEvent me){
		// Single clicks go to the base handler; a click count of two or more switches the app to
		// the capsule this model wraps, and returning true marks the click as handled.
		if(me.getClickCount() < 2) return super.click0(me);
		mainApp.switchCapsule((NMCapsule) getModel().getMyWrappee());
		return true;
	}

	@Override
	public void fixImage() {
		swapImages(getModel().isClocked()?1:0);
	}

	protected void setController() {
			this.controller = mainApp.getPropertyPane().getChipPropertyController();
	}
}
