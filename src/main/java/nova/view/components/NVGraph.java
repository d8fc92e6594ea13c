package nova.view.components;

import java.util.Collection;

import javafx.beans.binding.StringExpression;
import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMGraph;
import nova.view.CanvasController;

/**
 * View of a {@link NMGraph} component on the canvas.
 */
public class NVGraph extends NVComponent<NMGraph> {

	public static final String TYPE = "LineGraph";

	public static final String ICON_NAME = "graph.gif";

	public static final String[] AV_NAME = new String[] { "linegraph.png", "linegraph_sel.png" };

	public static Image Icon;

	public static Image[] Images;

	/** @see NVComponent#loadInitImages(Class, String, String...) */
	static {
		loadInitImages(NVGraph.class, ICON_NAME, AV_NAME);
	}

	/**
	 * Initializes the view for the given model and places it on the canvas.
	 */
	public void init(NMGraph nmModel, MainApp mainApp, CanvasController canvasController, Double translateX, Double translateY) {
        // Graphs keep no per-instance image array and do not call fixImage; getImages returns the
        // static images.
        this.init(canvasController, mainApp, nmModel.getName(), nmModel.getNameBase());
        this.setModel(nmModel);
        canvasController.createComponent(this, translateX, translateY);
        this.controller = mainApp.getPropertyPane().getGraphPropertyController();
    }

	/** {@inheritDoc} */
	@Override
	protected void init(boolean create) {
		// When create is set, a fresh graph model is built and linked to this view and app; unlike
		// some other components, no code managers are initialized.
		if (create) {
			setModel(new NMGraph());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		controller = mainApp.getPropertyPane().getGraphPropertyController();
	}

	/** {@inheritDoc} */
	@Override
	public NVGraph duplicate(NMGraph nmComp) {
		NVGraph nv = (NVGraph) super.duplicate(nmComp);
		nv.generateNode(true);
		return nv;
	}

	/** {@inheritDoc} */
	@Override
	public void cleanup(Collection<NVComponent<?>> collection) {
		// Removing the graph only detaches its canvas connectors.
		mainApp.getCanvas().getConnectorManager().disconnect(getModel());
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
	protected Image[] getImages() {
		return Images;
	}

	/** {@inheritDoc} */
	@Override
	public StringExpression getToolTipProperty() {
		// Returns null, so no tooltip expression is provided for graphs.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void setController() {
		this.controller = mainApp.getPropertyPane().getGraphPropertyController();
	}
}
