/*
 * Shows a network-world model as a dual-pin token with two pictures, each with a plain and a
 * selected image. initImages groups the four loaded images into imageSets. Index 0 holds the plain
 * pair (images 0 and 2), and index 1 holds the selected pair (images 1 and 3). swapImages,
 * fixImage and setSelected pick a pair from the selection state and hand it to the DualCompToken.
 * generateNode builds that token from the plain pair and then loads the pins, so pin setup always
 * follows token creation.
 */
package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMNetWorld;
import nova.view.CanvasController;
import nova.view.components.util.DualCompToken;
import nova.view.components.util.ViewToken;

/**
 * View of a {@link NMNetWorld} component on the canvas.
 */
public class NVNetWorld extends NVDualPinComponent<NMNetWorld> {

	public static final String TYPE = "NetWorld";

	public static final String ICON_NAME = "NWgrid.gif";

	public static final String[] AV_NAME = new String[] { "agentvector.png","agentvector_sel.png", "nodenetwork.png","nodenetwork_sel.png" };

	public static Image Icon;

	public static Image[] Images;

	static {
		loadInitImages(NVNetWorld.class, ICON_NAME, AV_NAME, 4);
	}

	public Image[][] imageSets;

	/** {@inheritDoc} */
	@Override
	public void init(NMNetWorld nmModel, MainApp mainApp, CanvasController cv, Double translateX, Double translateY) {
		// super.init sets the model, places the view, fixes the image and loads the pins;
		// imageSets is built only after that, by initImages.
		super.init(nmModel, mainApp, cv, translateX, translateY);
		initImages();
        controller = mainApp.getPropertyPane().getNetWorldPropertyController();
	}

	/** {@inheritDoc} */
	@Override
	protected void init(boolean create) {
		if (create) {
			setModel(new NMNetWorld());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		initImages();
		controller = mainApp.getPropertyPane().getNetWorldPropertyController();
	}

	/** Groups the images into an unselected set and a selected set */
	private void initImages() {
		images = Images;
		imageSets = new Image[2][];
		// For example, when not selected, the token shows images[0] and images[2].
		imageSets[0] = new Image[] { images[0], images[2] };
		imageSets[1] = new Image[] { images[1], images[3] };
	}

	public void swapImages() {
		((DualCompToken) node).swapImages(selected.get() ? imageSets[1] : imageSets[0]);
	}

	/** {@inheritDoc} */
	@Override
	public NVComponent<NMNetWorld> duplicate(NMNetWorld nmComp) {
        NVNetWorld nv = (NVNetWorld) super.duplicate(nmComp);
        // The model now points at the copy, so the rebuilt node and pins belong to the new view.
        nmComp.setView(nv);
        nv.generateNode(true);
        nv.fixImage();
		for (int i = 0; i < 2; i++) {
            // initializePins replaces each of these maps with the model's own pin group for that
            // index.
            nv.nameToPin[i] = new HashMap<>();
		}
		nv.initializePins();
		return nv;
	}

	/** {@inheritDoc} */
	@Override
	public ViewToken generateNode(boolean force) {
		if (force) node = null;
		if (node == null) {
			try {
				Image[] images = (Image[]) getClass().getField("Images").get(null);
                // The token starts with the plain pair; fixImage or setSelected later switches it
                // to the selected pair.
                node = new DualCompToken(this, images[0], images[2], getModel().getName(), getModel().getX(), getModel().getY(), true);
                initializeNode(node);
                // Pins are loaded after the token exists, because initializePins casts node to
                // DualCompToken and rebuilds it.
                initializePins();
				return node;
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			// The existing token is reused, but its pins are loaded again.
			node.reInit();
			initializePins();
		}
		return node;
	}

	@Override
	public void setSelected(boolean val, ViewToken vt) {
		selected.set(val);
		// The swap goes to the token passed in as vt, which may differ from node.
		setArrowOn(val);
		((DualCompToken) vt).swapImages(val ? imageSets[1] : imageSets[0]);
	}

	@Override
	public void fixImage() {
		swapImages();
	}

	/** {@inheritDoc} */
	@Override
	protected void setController() {
		this.controller = mainApp.getPropertyPane().getNetWorldPropertyController();

	}
}
