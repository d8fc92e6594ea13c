package nova.view.components;

import java.util.Collection;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMEvent;
import nova.view.CanvasController;

/**
 * View of a {@link NMEvent} component on the canvas.
 */
public class NVEvent extends NVComponent<NMEvent> {

	public static final String TYPE = "Event";

	public static final String ICON_NAME = "event.jpg";

	public static final String[] AV_NAME = new String[] { "event.png", "event_sel.png" };

	public static Image Icon;

	public static Image[] Images;

	/** @see NVComponent#loadInitImages(Class, String, String...) */
	static {
		loadInitImages(NVEvent.class, ICON_NAME, AV_NAME);
	}

	public Image[] images;

	/**
	 * Initializes the view for the given model and places it on the canvas.
	 */
	public void init(NMEvent nmModel, MainApp mainApp, CanvasController canvasController, Double translateX, Double translateY) {
		// The model must be attached before createComponent places the view, and images must be
		// set before fixImage reads them.
		this.init(canvasController, mainApp, nmModel.getName(), nmModel.getNameBase());
		this.setModel(nmModel);
		images = Images;
		canvasController.createComponent(this, translateX, translateY);
		this.fixImage();
        this.controller = mainApp.getPropertyPane().getEventPropertyController();
	}

	/** {@inheritDoc} */
	@Override
	protected void init(boolean create) {
		if (create) {
			// When create is set, a fresh model is built and linked to this view and app, with its
			// code managers initialized.
			setModel(new NMEvent());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
			getModel().initCodeManagers();
		}
		images = Images;
		controller = mainApp.getPropertyPane().getEventPropertyController();
	}

	/** {@inheritDoc} */
	@Override
	public void cleanup(Collection<NVComponent<?>> collection) {
		// Clears both the code and the action managers, then removes the event's canvas
		// connectors.
		getModel().codeManager().cleanup();
		getModel().actionManager().cleanup();
		mainApp.getCanvas().getConnectorManager().disconnect(getModel());
	}

	/** {@inheritDoc} */
	@Override
	public NVEvent duplicate(NMEvent nmComp) {
		NVEvent nv = (NVEvent) super.duplicate(nmComp);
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
		this.controller = mainApp.getPropertyPane().getEventPropertyController();
	}
}
