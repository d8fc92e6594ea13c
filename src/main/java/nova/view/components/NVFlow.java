package nova.view.components;

import java.util.Collection;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

import nova.MainApp;
import nova.dependency.CanvasEdit;
import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.util.CanvasConnectorManager;
import nova.view.CanvasController;
import nova.view.components.util.CloudToken;
import nova.view.components.util.CompToken;
import nova.view.components.util.FlowCompToken;
import nova.view.components.util.NVPhantomable;
import nova.view.components.util.ViewToken;

public class NVFlow extends NVPhantomable<NMFlow> {

	public static final String TYPE = "Flow";

	public static final int SweetSpotY = 14;

	public static final int GridBias = 27;

	public static final String ICON_NAME = "flow1.gif";

	public static final String[] AV_NAME = new String[] { "flow_bi_uni.png", "flow_bi_uni_sel.png" };

	/**
	 * X offsets added to the connector sweet spot, indexed by ConnectState ordinal: None 0, In -9,
	 * Out 9, InOut 0.
	 */
	public static final int[] SweetXCenter = new int[] { 0, -9, 9, 0 };

	/** The array of images that this element will use */
	public Image[] images;
	
    public static Image Icon;

	public static Image[] Images;

	static {
		loadInitImages(NVFlow.class, ICON_NAME, AV_NAME);
	}

	private ConnectState connectState = ConnectState.None;

	private NumberBinding sweetSpotY;

	private IntegerProperty sweetXCenter = new SimpleIntegerProperty(SweetXCenter[0]);

	private int imageIdx;

	/**
	 * Initializes the view for the given model and places it on the canvas.
	 */
	public void init(NMFlow nmModel, MainApp mainApp, CanvasController canvasController, Double translateX, Double translateY) {
        this.init(canvasController, mainApp, nmModel.getName(), nmModel.getNameBase());
        this.setModel(nmModel);
        images = Images;

        canvasController.createComponent(this, translateX, translateY);
        this.initNode();
        // Toggling biflow shifts imageIdx by one; doConnections divides imageIdx by 2, so this
        // changes its parity without changing the connect state it yields.
        nmModel.biflowProperty().addListener((ChangeListener<Boolean>) (ob, ov, biflow) -> {
			imageIdx = biflow ? imageIdx - 1 : imageIdx + 1;
			node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
        });

        // Phantoms are created only after the node exists, since the phantom builder reads the
        // images and model name.
        nmModel.initializePhantoms();

        controller = mainApp.getPropertyPane().getFlowPropertyController();
    }

	/** {@inheritDoc} */
	@Override
	protected void init(boolean create) {
		if (create) {
			setModel(new NMFlow());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
			getModel().initCodeManager();
		}
		images = Images;
		controller = mainApp.getPropertyPane().getFlowPropertyController();
	}

	/** {@inheritDoc} */
	@Override
	public void initNode() {
		// Sets the grid bias on the node's Y sweet spot before connections are laid out.
		node.sweetYBiasProperty().set(GridBias);
	}

	/** {@inheritDoc} */
	@Override
	public NVFlow duplicate(NMFlow nmComp) {
		NVFlow nv = (NVFlow) super.duplicate(nmComp);
		nv.generateNode(true);
		((FlowCompToken) nv.node).initCloudy();
		return nv;
	}

	/** {@inheritDoc} */
	@Override
	public void cleanup(Collection<NVComponent<?>> allCompsGroup) {
		cleanConnections(allCompsGroup);
		getModel().codeManager().cleanup();
	}

	/** {@inheritDoc} */
	@Override
	public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus point) {
		// Shifts the inherited X sweet spot by the offset picked for the current connect state.
		return super.getSweetXCenter(point).add(sweetXCenter);
	}

	/**
	 * Reset the cloudied state of this flow's connections
	 */
	public void resetCloudy() {
		((FlowCompToken) node).resetCloudy();
	}

	/**
	 * Clean up the the flow connections of this element
	 * 
	 * @param allCompsOfErasedGroup
	 *            the collection of all erased components that may have been connected with this component
	 */
	public void cleanConnections(Collection<NVComponent<?>> allCompsOfErasedGroup) {
		// disconnect input flow in model elt graph
		if (getModel().getInFlow() != null) {
			// check if container has been deleted
			if (!allCompsOfErasedGroup.contains(getModel().getInFlow().getView())) {
				getModel().setInFlow(null);
			} else {
				mainApp.getCanvas().getConnectorManager().removeFlowConnection(getModel(), CanvasConnectorManager.FlowDirection.In);
			}
		}
		// disconnect output flow in model elt graph
		if (getModel().getOutFlow() != null) {
			// check if container has been deleted
			if (!allCompsOfErasedGroup.contains(getModel().getOutFlow().getView())) {
				getModel().setOutFlow(null);
			} else {
				mainApp.getCanvas().getConnectorManager().removeFlowConnection(getModel(), CanvasConnectorManager.FlowDirection.Out);
			}
		}
		// remove all connectors in Canvas graph
		mainApp.getCanvas().getConnectorManager().disconnect(getModel());

	}

	/** {@inheritDoc} */
	@Override
	public ViewToken generateNode(boolean force) {
		// force always discards the old token, so a new one is built from the static images.
		if (force) node = null;
		if (node == null) {
			try {
				// Reads the static Images field of the runtime class through reflection, so a
				// subclass that declares its own Images gets its own images.
				Image[] images = (Image[]) getClass().getField("Images").get(null);
                node = new FlowCompToken(this, images[0], getModel().getName(), getModel().getX(), getModel().getY(), force);
                sweetSpotY = ((FlowCompToken)node).sweetSpotYProperty();
                // The model stops migrating once its token exists.
                getModel().setMigrating(false);
                return initializeNode(node);
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
				e.printStackTrace();
				return null;
			}
		} else node.reInit();
		return node;
	}

	/** Set up the visual display of each of the Flow's directional links */
	public void doConnections() {
		if (getModel()==null) return;
		// imageIdx / 2 maps index pairs to ConnectState: 0 and 1 give None, 2 and 3 give In, 4 and
		// 5 give Out, 6 and 7 give InOut; an index of 8 or more throws.
		connectState = ConnectState.values()[imageIdx / 2];
		node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
		sweetXCenter.set(SweetXCenter[imageIdx / 2]);
		NMState inFlow = getModel().getInFlow();
        ((FlowCompToken) node).removeFlowConnection(CanvasConnectorManager.FlowDirection.In);
		// transfer the end points in the model to a line in the view
        if (inFlow != null)
			((FlowCompToken) node).addFlowConnection(inFlow, CanvasConnectorManager.FlowDirection.In);
		NMState outFlow = getModel().getOutFlow();
        ((FlowCompToken) node).removeFlowConnection(CanvasConnectorManager.FlowDirection.Out);
        if (outFlow != null)
			((FlowCompToken) node).addFlowConnection(outFlow, CanvasConnectorManager.FlowDirection.Out);
		// Snaps to the grid last, after the sweet spot offset has been updated.
		canvas.snapToGrid(this);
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
	protected void pressed(ViewToken vt, MouseEvent mouseEvent) {
		super.pressed(vt, mouseEvent);
		// Clouds are selected only when the flow itself becomes selected in this press.
		if (!isSelected()) return;
        // ensure that we're in the Flow node
		if (!(vt instanceof FlowCompToken)) return;
        // click event source should be the flow's view
		Node clickedNode = (Node) mouseEvent.getSource();
		if (!(clickedNode instanceof FlowCompToken)) return;
		Point2D clickedPoint = ((FlowCompToken) clickedNode).getCenter();
		FlowCompToken fvt = (FlowCompToken) vt;
        // select the flow's clouds that lie at least 30 away from the click
		for (CloudToken cloudVT : fvt.getClouds()) {
			if (cloudVT == null) continue;
			// don't bother if the cloud is already selected
			if (cloudVT.isSelected()) continue;
			Point2D cloudPoint = cloudVT.getCenter();
			// Clouds closer than 30 pixels to the flow centre are skipped; a cloud 40 away, for
			// example, joins the selection.
			if (Math.sqrt(Math.pow(clickedPoint.getX() - cloudPoint.getX(), 2) + Math.pow(clickedPoint.getY() - cloudPoint.getY(), 2)) < 30.0) {
				continue;
			} else
				cloudVT.select();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void drag(ViewToken vt, MouseEvent mouseEvent) {
		super.drag(vt, mouseEvent);
		if (!(vt instanceof FlowCompToken)) return;
		FlowCompToken fvt = (FlowCompToken) vt;
		for (CloudToken cloudVT : fvt.getClouds()) {
			if (cloudVT == null) continue;

			// Selected clouds already move with the selection, so dragging them here would move
			// them twice.
			if (!cloudVT.isDraggedWithFlow() || cloudVT.isSelected()) continue;

			cloudVT.drag(mouseEvent);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void released(ViewToken vt, MouseEvent mouseEvent) {
		super.released(vt, mouseEvent);
	}

	/** {@inheritDoc} */
	@Override
	public void initEdit() {
		super.initEdit();
	}

	/** {@inheritDoc} */
	@Override
	public CanvasEdit.MoveEdit createMoveEdit() {
		return super.createMoveEdit();
	}

	/** {@inheritDoc} */
	@Override
	public Image[] getImages() {
		return images;
	}

	/**
	 * Passthrough method to the connect state representation
	 * 
	 * @return	The current connect state of the flow view
	 */
	public ConnectState getConnectState() {
		return connectState;
	}

	/**
	 * Passthrough method to the connect state representation
	 * 
	 * @param connectState	The new connect state to set the view to
	 */
	public void setConnectState(ConnectState connectState) {
		this.connectState = connectState;
	}

	/**
	 * Passthrough method to the representation of a flow's sweet Y center
	 * 
	 * @return	The flow's sweet spot Y value
	 */
	public NumberBinding sweetSpotYProperty() {
		return sweetSpotY;
	}

	/**
	 * @return	The view's sweet spot Y center value
	 */
	@Override
	public NumberBinding getSweetYCenter() {
		return sweetSpotY;
	}

	/**
	 * Get the cloud component corresponding to the given direction
	 * 
	 * @param dir
	 *            the direction corresponding to the cloud wanted
	 * @return	The {@linkplain CloudToken}
	 */
	public CloudToken getCloudFor(CanvasConnectorManager.FlowDirection dir) {
		return ((FlowCompToken) node).get(dir);
	}

	/** Make this flow's external clouds CloudTokens */
	public void cloudify() {
		((FlowCompToken) node).cloudify();
	}

	/** How the different flow connectivity states are tracked */
	public enum ConnectState {
		/**	The flow is not attached on either end */
		None,
		/** Only the input end of the flow is attached */
		In,
		/** Only the output end of the flow is attached */
		Out,
		/** Both ends of the flow are attached */
		InOut
	}

	/** {@inheritDoc} */
	@Override
	protected void setController() {
		controller = mainApp.getPropertyPane().getFlowPropertyController();
	}

	/** {@inheritDoc} */
	@Override
	protected PhantomBuilder getPhantomBuilder() {
        // Phantom tokens always use the unselected image and carry the phantom's own position and
        // id.
        return p -> new CompToken(this, images[0], getModel().getName(), p.getX(), p.getY(), p.getId());
	}
}
