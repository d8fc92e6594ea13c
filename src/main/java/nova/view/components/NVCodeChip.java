/*
 * Canvas view for a code-chip model: a pin component with blue pins. A right click on it opens the
 * wrapped code model in the code model property controller. The images load once in the static
 * block, and selection chooses which one is shown. generateNode builds or resets the token, and
 * duplicate produces a copy with its own token, image and pin map.
 */
package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMCodeChip;
import nova.project.NMCodeModel;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;
import nova.view.properties.CodeModelPropertyController;

public class NVCodeChip extends NVPinComponent<NMCodeChip> {

	/**
	 * Applied to the token on both the build path and the reset path of generateNode.
	 */
	public static final Color[] PinColors = new Color[]{Color.DARKBLUE, Color.AQUA};

	public final static String TYPE = "CodeChip";
	public final static String ICON_NAME = "codechip.gif";
	public final static String[] AV_NAME = new String[]{"codechip.png", "codechip_sel.png"};

	public static Image Icon = null;
	public static Image[] Images;

	public void init(NMCodeChip model,MainApp mainApp, CanvasController canvasController, Double x, Double y) {
		super.init(model,mainApp, canvasController, x, y);
		// This instance shares the class-wide images loaded in the static block.
		images = Images;
		this.controller = mainApp.getPropertyPane().getCodeChipPropertyController();
	}

	@Override
	protected void init(boolean isNew) {
		// A new view gets a fresh model linked to this view and mainApp; an existing view keeps
		// its model, so mainApp must be set first.
		if (isNew) {
			setModel(new NMCodeChip());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		images = Images;
		this.controller = mainApp.getPropertyPane().getCodeChipPropertyController();
	}

	@SuppressWarnings({"Duplicates", "SameParameterValue"})
	public void swapImages(int imIndex) {
		// Shows index 1 of the current images when selected and index 0 otherwise.
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
	}

	static {
		loadInitImages(NVCodeChip.class, ICON_NAME, AV_NAME);
	}
	
	public NVComponent<NMCodeChip> duplicate(NMCodeChip src){
		NVCodeChip cell = (NVCodeChip) super.duplicate(src);
		src.setView(cell);
		// Builds a new token for the copy; fixImage is not overridden here, so the inherited
		// version runs.
		cell.generateNode(true);
		cell.fixImage();
		// The copy gets its own pin map before initializePins fills it.
		cell.nameToPin = new HashMap<>();
		
		cell.initializePins();
		
		return cell;
	}

	@Override
	protected void click(ViewToken src, MouseEvent me) {
		// A right click first clears the canvas selection, then installs the model's wrapped code
		// model, which must be an NMCodeModel or the cast throws.
		if(me.getButton().equals(MouseButton.SECONDARY)) {
			mainApp.getCanvas().emptySelecteds();
			CodeModelPropertyController cmc = mainApp.getPropertyPane().getCodeModelPropertyController();
			cmc.install((NMCodeModel) getModel().getMyWrappee());
		}
		// The event is consumed for every button, so it does not propagate further, and that
		// includes primary clicks, which do nothing else here.
		me.consume();
	}

	@Override
	public ViewToken generateNode(boolean clean) {
		// true discards the current token so a new one is built below.
		if(clean)node = null;
		if (node != null) {
			((PinCompToken) node).setPinColors(PinColors);
			node.reInit();
			initializePins();
			return node;
		}

		try {
			// Reads the public static Images field by reflection; if the lookup fails, the trace
			// is printed and null returned.
			Image[] im = (Image[]) this.getClass().getField("Images").get(null);
			node = new PinCompToken(this, im[0],getModel().getName(),getModel().getX(), getModel().getY());
			((PinCompToken) node).setPinColors(PinColors);
			initializeNode(node);
			initializePins();
			return node;
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected void setController() {
		this.controller = mainApp.getPropertyPane().getCodeChipPropertyController();
	}
	
	
}
