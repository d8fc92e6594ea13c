/*
 * Shows a discrete-state model as a token on the canvas and links it to its property controller.
 * The static initializer passes the icon name and two image names (plain and selected) to
 * loadInitImages once, when the class loads. Each view copies the shared Images array into its own
 * images field, which getImages returns. The public init places an existing model on the canvas.
 * The protected init(boolean) can build a fresh model instead.
 */
package nova.view.components;

import java.util.Collection;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMDiscreteState;
import nova.view.CanvasController;

/**
 * View of a {@link NMDiscreteState} component on the canvas.
 */
public class NVDiscreteState extends NVComponent<NMDiscreteState> {

	public static final String TYPE = "DiscreteState";

	public static final String ICON_NAME = "DiscreteState_icon.png";

	public static final String[] AV_NAME = new String[] { "DiscreteState.png", "DiscreteState_sel.png" };

	public static Image Icon;

	public static Image[] Images;

	static {
		loadInitImages(NVDiscreteState.class, NVDiscreteState.ICON_NAME, AV_NAME);
	}

	public Image[] images;

	/**
	 * Initializes the view for the given model and places it on the canvas.
	 */
	public void init(NMDiscreteState nmModel, MainApp mainApp, CanvasController canvasController, Double translateX, Double translateY) {
		this.init(canvasController, mainApp, nmModel.getName(), nmModel.getNameBase());
		this.setModel(nmModel);
		// images is set before the view is placed and its image fixed, so getImages has a value
		// from then on.
		images = Images;
		canvasController.createComponent(this, translateX, translateY);
		this.fixImage();
        // multiInstall does nothing until controller is set here, by init(boolean) or by
        // setController.
        this.controller = mainApp.getPropertyPane().getDiscreteStatePropertyController();
	}

	/** {@inheritDoc} */
	@Override
	protected void init(boolean create) {
		// When create is false, the current model is kept and only images and controller are
		// reset.
		if (create) {
			// When create is set, a fresh model is built and wired to this view.
			setModel(new NMDiscreteState());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
			getModel().initCodeManagers();
		}
		images = Images;
		controller = mainApp.getPropertyPane().getDiscreteStatePropertyController();
	}

	/** {@inheritDoc} */
	@Override
	public void cleanup(Collection<NVComponent<?>> collection) {
		// The model's own cleanup runs first, then its connectors are removed from the canvas.
		getModel().cleanup();
		mainApp.getCanvas().getConnectorManager().disconnect(getModel());
	}

	/** {@inheritDoc} */
	@Override
	public NVDiscreteState duplicate(NMDiscreteState nmComp) {
		NVDiscreteState nv = (NVDiscreteState) super.duplicate(nmComp);
		// Forcing generateNode gives the copy its own node token.
		nv.generateNode(true);
		return nv;
	}

	/** {@inheritDoc} */
	@Override
	public void multiInstall(NMComponent<?>[] others) {
        if (controller != null) {
			controller.multiInstall(others);
        }
	}

	/** {@inheritDoc} */
	@Override
	public Image[] getImages() {
		return images;
	}

	/** {@inheritDoc} */
	@Override
	protected void setController() {
		this.controller = mainApp.getPropertyPane().getDiscreteStatePropertyController();
	}

}
