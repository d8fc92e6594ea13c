/*
 * Draws a flow on the canvas and manages the cloud tokens that stand in for a missing source or
 * target state at each flow direction. Two per-direction maps are kept in step: cloudy records
 * whether an end is a cloud, and clouds holds its token. When an end is cloudy, the model's stored
 * end coordinates are bound both ways to the cloud's layout. addFlowConnection and
 * removeFlowConnection swap a cloud for a real state connection through the canvas connector
 * manager and back again. Moving, adding and removing the token also moves, adds and removes its
 * clouds.
 */
package nova.view.components.util;

import java.util.Collection;
import java.util.EnumMap;
import java.util.function.BiConsumer;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.Property;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.image.Image;

import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.util.CanvasConnectorManager.FlowDirection;
import nova.view.CanvasController;
import nova.view.components.NVFlow;

public class FlowCompToken extends CompToken {

	/**
	 * X offsets from the flow's position, indexed by FlowDirection ordinal. With newX = 100, the
	 * cloud for ordinal 0 lands at x 180 and the one for ordinal 1 at x 43.
	 */
	public static double[] drift = { 80.0, -57.0 };

	private NMFlow model;

	/**
	 * A direction is true when its end is a cloud and not a state. Callers unbox this value, so
	 * each direction needs an entry before addFlowConnection or removeFlowConnection runs;
	 * cloudify, initCloudy and setCloudy create these entries.
	 */
	private EnumMap<FlowDirection, Boolean> cloudy = new EnumMap(FlowDirection.class);
	/**
	 * Holds the cloud token for each direction. The value is null, or missing, when that end is
	 * connected to a state.
	 */
	private EnumMap<FlowDirection, CloudToken> clouds = new EnumMap(FlowDirection.class);

	private NumberBinding sweetSpotY;

	public FlowCompToken(NVFlow flow, Image image, String tip, Double cx, Double cy, boolean cloudys) {
		super(flow, image, tip, cx, cy);
		isFlow = true;
		this.model = flow.getModel();
		// This binding is derived from layoutY, so the connector anchor follows the token when it
		// moves.
		this.sweetSpotY = layoutYProperty().add(NVFlow.SweetSpotY);
		// If cloudys is false, the clouds are built for a move: they are placed off-canvas and not
		// yet added to the children.
		if (!cloudys) {
			cloudify(false);
		}
	}

	public CloudToken get(FlowDirection fd) {
		return clouds.get(fd);
	}

	// =========================================================================
	/**
	 * relocate flow and its clouds
	 */
	@Override
	public void relocateInit(double newX, double newY) {
		super.relocate(newX, newY);
		// Clouds sit 3 pixels below the flow and are shifted sideways by the drift for their
		// direction.
		doToClouds((e, fd) -> e.relocate(newX + drift[fd.ordinal()], newY + 3));
	}

	/**
	 * add the flow and its clouds
	 */
	@Override
	public void addTo(ObservableList<Node> children) {
		super.addTo(children);
		// Raising the flow after adding it keeps it above its connectors. The clouds are added
		// afterwards, so they end up on top of it.
		toFront();
		doToClouds((e, fd) -> children.add(e));
	}

	/**
	 * get the sweet spot for connectors to connect with it
	 */
	@Override
	public NumberBinding getSweetY() {
		return sweetSpotY;
	}

	@Override
	public void removeFrom(ObservableList<Node> children) {
		super.removeFrom(children);
		doToClouds((e, fd) -> {
			// Each cloud's connector is dropped before its node is removed.
			model.getMainApp().getCanvas().getConnectorManager().removeFlowConnection(model, fd);
			children.remove(e);
		});
	}

	/**
	 * Visits the directions in enum order and skips any direction that has no cloud.
	 */
	public void doToClouds(BiConsumer<CloudToken, FlowDirection> fun) {
		CloudToken cloud;
		for (FlowDirection fd : FlowDirection.values()) {
			if ((cloud = clouds.get(fd)) != null) {
				fun.accept(cloud, fd);
			}
		}
	}

	// =========================================================================
	public void setComp(Object comp) {
		this.comp = null;
	}

	public String getName() {
		return model.getName();
	}

	public NMFlow getModel() {
		return model;
	}

	public NumberBinding sweetSpotYProperty() {
		return sweetSpotY;
	}

	@SuppressWarnings("unchecked")
	public NVFlow getView() {
		return ((NVFlow) comp);
	}

	// =============== Clouds
	public void addFlowConnection(NMState state, FlowDirection fd) {
		CanvasController c = model.getMainApp().getCanvas();
		// The current cloud connector is torn down, the cloud node is removed, and the model
		// coordinates are unbound. This happens before the state connection is added, so the model
		// ends are no longer driven by the old cloud.
		if (cloudy.get(fd)) { // flow is a cloud, tear it
			CloudToken cloud = clouds.get(fd);
			c.getConnectorManager().removeFlowConnection(model, fd);
			if (cloud != null) {
				c.getChildren().remove(cloud);
				model.getCX(fd).unbindBidirectional((Property) cloud.layoutXProperty());
				model.getCY(fd).unbindBidirectional((Property) cloud.layoutYProperty());
			}
			clouds.put(fd, null);
			cloudy.put(fd, false);
		}
		c.getConnectorManager().addFlowConnection(model, state, fd);
	}

	public void removeFlowConnection(FlowDirection fd) {
		if (cloudy.get(fd)) { // flow is already a cloud
			return;
		}
		CanvasController c = model.getMainApp().getCanvas();
		NMState state;
		// Returns without changes when no state was connected in this direction.
		if ((state = c.getConnectorManager().removeFlowConnection(model, fd)) == null) {
			return;
		}
		Node res = state.getView().getNode();
		double x = res.getLayoutX();
		double y = res.getLayoutY();
		// The new cloud starts at the layout position of the state that was just disconnected.
		// Binding both ways then copies that position into the model's end coordinates.
		CloudToken cloud = new CloudToken(this, fd, x, y);
		clouds.put(fd, cloud);
		cloudy.put(fd, true);
		model.getCX(fd).bindBidirectional((Property) cloud.layoutXProperty());
		model.getCY(fd).bindBidirectional((Property) cloud.layoutYProperty());
		c.getConnectorManager().addFlowConnection(this, cloud, fd);
		c.getChildren().add(cloud);
	}

	/**
	 * After this call, cloudy.get returns null for every direction until the entries are set
	 * again.
	 */
	public void resetCloudy() {
		cloudy.clear();
		clouds.clear();
	}

	public void cloudify() {
		cloudify(true);
	}

	public void cloudify(boolean visible) {
		CanvasController c = model.getMainApp().getCanvas();
		CloudToken cloud;
		for (FlowDirection fd : FlowDirection.values()) {
			// A direction is marked cloudy if it already has a cloud or has no flow endpoint in
			// the model.
			cloudy.put(fd, clouds.get(fd) != null || model.getFlow(fd) == null);
			// An existing cloud or a real flow endpoint in this direction means no cloud is
			// needed; a direction with a real endpoint is marked not cloudy.
			if (clouds.get(fd) != null || model.getFlow(fd) != null) {
				continue;
			}
			boolean link = true;
			if (visible) { // in canvas
				cloud = new CloudToken(this, fd, model.getCX(fd).doubleValue(), model.getCY(fd).doubleValue());
			} else { // in move
				// A stored position of (0,0) means no position has been set yet, so the cloud is
				// placed at the drift offset from the flow.
				if (model.getCX(fd).get() == 0 && model.getCY(fd).get() == 0) { // base model cloud
					cloud = new CloudToken(this, fd, getLayoutX() + drift[fd.ordinal()], getLayoutY());
				} else { // cloud already has a stored position
					double origX = model.getCX(fd).doubleValue();
					double origY = model.getCY(fd).doubleValue();
					// When migrating, a stored position of (100, 50) becomes (120, 53). When not
					// migrating, the stored position is kept, but no connector is added for that
					// cloud.
					if (model.isMigrating()) {
						origX += 20;
						origY += 3;
					} else {
						link = false;
					}
					cloud = new CloudToken(this, fd, origX, origY);
				}
			}
			clouds.put(fd, cloud);
			// bindBidirectional copies the cloud's layout into the model's coordinates, so any
			// migration shift is stored back in the model.
			model.getCX(fd).bindBidirectional((Property) cloud.layoutXProperty());
			model.getCY(fd).bindBidirectional((Property) cloud.layoutYProperty());
			if (link) {
				c.getConnectorManager().addFlowConnection(this, cloud, fd);
			}
			if (visible) {
				c.getChildren().add(cloud);
			}
		}
	}

	public void initCloudy() {
		cloudy.put(FlowDirection.In, true);
		cloudy.put(FlowDirection.Out, true);
	}

	public Point2D getCenter() {
		double x = getLayoutX() + getWidth() / 2.0;
		double y = getLayoutY() + getHeight() / 2.0;
		return new Point2D(x, y);
	}

	/**
	 * Only the directions present in cload are overwritten. Other entries keep their values.
	 */
	public void setCloudy(EnumMap<FlowDirection, Boolean> cload) {
		for (FlowDirection fd : cload.keySet()) {
			cloudy.put(fd, cload.get(fd));
		}
	}

	/**
	 * This is a live view of the map values, and it can contain nulls left by addFlowConnection.
	 */
	public Collection<CloudToken> getClouds() {
		return clouds.values();
	}

	/**
	 * The internal map itself is returned, so changes made by the caller affect this token.
	 */
	public EnumMap<FlowDirection, Boolean> getCloudy() {
		return cloudy;
	}
}
