package nova.view.components;

import java.util.Collection;

import javafx.beans.binding.StringExpression;
import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMHistogram;
import nova.view.CanvasController;

/**
 * View of a {@link NMHistogram} component on the canvas.
 */
public class NVHistogram extends NVComponent<NMHistogram> {

	public static final String TYPE = "Histogram";

	public static final String ICON_NAME = "histo_icon.png";

	public static final String[] AV_NAME = new String[] { "histo.png", "histo_sel.png" };

	public static Image Icon;

	public static Image[] Images;

	/** @see NVComponent#loadInitImages(Class, String, String...) */
	static {
		loadInitImages(NVHistogram.class, ICON_NAME, AV_NAME);
	}

	/**
	 * Initializes the view for the given model and places it on the canvas.
	 */
	public void init(NMHistogram nmModel, MainApp mainApp, CanvasController canvasController, Double translateX, Double translateY) {
        // Histograms keep no per-instance image array and do not call fixImage; getImages returns
        // the static images.
        this.init(canvasController, mainApp, nmModel.getName(), nmModel.getNameBase());
        this.setModel(nmModel);
        canvasController.createComponent(this, translateX, translateY);
        this.controller = mainApp.getPropertyPane().getHistogramPropertyController();
    }

	/** {@inheritDoc} */
	@Override
	protected void init(boolean create) {
		if (create) {
			// When create is set, a fresh histogram model is built and linked; no code managers
			// are initialized.
			setModel(new NMHistogram());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		controller = mainApp.getPropertyPane().getHistogramPropertyController();
	}

	/** {@inheritDoc} */
	@Override
	public NVHistogram duplicate(NMHistogram nmComp) {
		NVHistogram nv = (NVHistogram) super.duplicate(nmComp);
		nv.generateNode(true);
		return nv;
	}

	/** {@inheritDoc} */
	@Override
	public void cleanup(Collection<NVComponent<?>> collection) {
		// Removing the histogram only detaches its canvas connectors.
		mainApp.getCanvas().getConnectorManager().disconnect(getModel());
	}

	/** {@inheritDoc} */
	@Override
	protected Image[] getImages() {
		return Images;
	}

	/** {@inheritDoc} */
	@Override
	public StringExpression getToolTipProperty() {
		// Returns null, so no tooltip expression is provided for histograms.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void setController() {
		this.controller = mainApp.getPropertyPane().getHistogramPropertyController();
	}
}
