package nova.view.components.util;

import java.util.ArrayList;
import java.util.Collection;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.util.Pair;

import nova.model.components.NMPhantomable;
import nova.util.CanvasConnectorManager;
import nova.util.NVUtil;
import nova.view.components.NVComponent;

public abstract class NVPhantomable<T extends NMPhantomable<?>> extends NVComponent<T> {

	/**
	 * Offset of a new phantom from the component's own position, in pixels on each axis.
	 */
	protected static final Double PHANTOMSHIFTX = 20.0, PHANTOMSHIFTY = 20.0;
	protected ArrayList<ViewToken> phantoms = new ArrayList<>();

	/**
	 * builder for the phantom views
	 */
	protected abstract PhantomBuilder getPhantomBuilder();

	// =========================================================================
	/**
	 * create the phantom view and bind it with the new model
	 * 
	 * @param newPhantom
	 */
	private ViewToken generatePhantom(NMPhantomable.PhantomElt newPhantom) {
		ViewToken phantomView = getPhantomBuilder().build(newPhantom);
		phantoms.add(phantomView);
		// The model coordinates follow the phantom's layout one way, so moving the view updates
		// the model.
		newPhantom.xProperty().bind((ObservableValue) phantomView.layoutXProperty());
		newPhantom.yProperty().bind((ObservableValue) phantomView.layoutYProperty());
		// The phantom is listed before initializeNode runs; canvas insertion is left to the
		// caller.
		return initializeNode(phantomView);
	}

	public void insertPhantoms() {
		for (ViewToken phantom : phantoms) {
			canvas.add(phantom);
		}
	}

	/**
	 * reinsert a phantom for an existing model
	 * 
	 * @param pe the old model
	 */
	public void createPhantom(NMPhantomable.PhantomElt pe) {
		canvas.addPhantom(generatePhantom(pe));
	}

	/**
	 * create a new phantom, model and view, at a shift position from the component's position
	 */
	@Override
	public ViewToken createPhantom() {
		NMPhantomable.PhantomElt newPE = new NMPhantomable.PhantomElt(NVUtil.randomName(),
				((NMPhantomable) getModel()).getX().doubleValue() + PHANTOMSHIFTX,
				((NMPhantomable) getModel()).getY().doubleValue() + PHANTOMSHIFTY);
		((NMPhantomable) getModel()).phantomList.getPhantoms().add(newPE);
		return generatePhantom(newPE);
	}

	// =========================================================================
	/**
	 * find if the box has a phantom part of it
	 */
	@Override
	public Collection<ViewToken> containsSomeNode(Bounds box) {
		// The parent may return null when none of its own nodes are inside the box.
		Collection<ViewToken> meContained = super.containsSomeNode(box);
		if (meContained == null) {
			meContained = new ArrayList<>();
		}
		for (ViewToken phantom : phantoms) {
			// A phantom counts only when its whole bounds lie inside the box, not when it just
			// overlaps.
			if (box.contains(phantom.getBoundsInParent())) {
				meContained.add(phantom);
			}
		}
		// An empty result is turned into null, matching the parent's convention.
		if (meContained.isEmpty()) {
			return null;
		}
		return meContained;
	}

	// =========================================================================
	/**
	 * return all nodes in the entire view, including the phantoms
	 */
	@Override
	public Collection<ViewToken> getAllNodes() {
		Collection<ViewToken> all = super.getAllNodes();
		// This adds to whatever collection the parent returns, so that collection must be
		// modifiable.
		all.addAll(phantoms);
		return all;
	}

	/**
	 * remove all nodes, including the phantoms
	 */
	@Override
	public void removeAllNodes(ObservableList<Node> children) {
		super.removeAllNodes(children);
		for (ViewToken phantom : phantoms) {
			phantom.removeFrom(children);
		}
	}

	// =========================================================================
	/**
	 * delete a phantom
	 * 
	 * @param cphantom
	 */
	public void deletePhantom(ViewToken cphantom) {
		phantoms.remove(cphantom);
		((NMPhantomable) getModel()).deletePhantom(cphantom.phantomId.get());
		// The id is cleared only after the model lookup by id has run.
		cphantom.phantomId.set(null);
		mainApp.touchAll();
	}

	// =========================================================================
	/**
	 * return the phantom, or myself, if not a phantom
	 * 
	 * @param phantomId
	 */
	@Override
	public ViewToken getPhantom(String phantomId) {
		for (ViewToken phantom : phantoms) {
			if (phantomId != null && phantomId.equals(phantom.phantomId.get())) {
				return phantom;
			}
		}
		// An unknown or null id falls back to the component's main node.
		return getNode();
	}

	/**
	 * the ends of a Link, start and end id, x and y
	 * 
	 * @param target
	 */
	public Pair<StringProperty[], NumberBinding[]> getEndPoints(CanvasConnectorManager.Locus sloc, CanvasConnectorManager.Locus tloc,
			ValueTarget target) {
		Collection<ViewToken> sourceNodes, targetNodes;
		sourceNodes = getAllNodes();
		targetNodes = (target.getView().getAllNodes());
		// check simple situation: no phantoms whatsoever
		if (sourceNodes.size() == 1 && targetNodes.size() == 1) {
			return new Pair<>(new StringProperty[] { new SimpleStringProperty(""), new SimpleStringProperty("") },
					new NumberBinding[] { getSweetXCenter(sloc), getSweetYCenter(), target.getSweetXCenter(tloc), target.getSweetYCenter() });
		}
		// compute best pair; initialize them to parents
		double dist, min = Double.MAX_VALUE;
		StringProperty startPhantomId = new SimpleStringProperty(""), endPhantomId = new SimpleStringProperty("");
		NumberBinding startSweetX = null, startSweetY = null, endSweetX = null, endSweetY = null;
		double targetSweetX, targetSweetY, sourceSweetX, sourceSweetY;
		// special: target without phantoms
		if (!(target instanceof NMPhantomable)) {
			endSweetX = target.getSweetXCenter(tloc);
			endSweetY = target.getSweetYCenter();
			targetSweetX = endSweetX.doubleValue();
			targetSweetY = endSweetY.doubleValue();
			// just find the best among my own
			for (ViewToken source : sourceNodes) {
				sourceSweetX = getSweetXCenter(sloc, source).doubleValue();
				sourceSweetY = getSweetYCenter(source).doubleValue();
				if ((dist = (sourceSweetX - targetSweetX) * (sourceSweetX - targetSweetX)
						+ (sourceSweetY - targetSweetY) * (sourceSweetY - targetSweetY)) < min) {
					if (source.isPhantom()) {
						startPhantomId = source.phantomId;
					}
					min = dist;
					startSweetX = getSweetXCenter(sloc, source);
					startSweetY = getSweetYCenter(source);
				}
			}

		} else {
			// Every source-target pair is tried, so the work grows with the product of the two
			// node counts.
			for (ViewToken target2 : targetNodes) {
				NVPhantomable<?> view2 = (NVPhantomable<?>) ((NMPhantomable<?>) target).getView();
				targetSweetX = view2.getSweetXCenter(tloc, target2).doubleValue();
				targetSweetY = view2.getSweetYCenter(target2).doubleValue();
				for (ViewToken source : sourceNodes) {
					sourceSweetX = getSweetXCenter(sloc, source).doubleValue();
					sourceSweetY = getSweetYCenter(source).doubleValue();
					if ((dist = (sourceSweetX - targetSweetX) * (sourceSweetX - targetSweetX)
							+ (sourceSweetY - targetSweetY) * (sourceSweetY - targetSweetY)) < min) {
						// A phantom id is set when a closer phantom is found, and reset to empty
						// when a later, closer pair is non-phantom.
						if (source.isPhantom()) {
							startPhantomId = source.phantomId;
						} else {
							startPhantomId = new SimpleStringProperty("");
						}
						if (target2.isPhantom()) {
							endPhantomId = target2.phantomId;
						} else {
							endPhantomId = new SimpleStringProperty("");
						}
						min = dist;
						startSweetX = getSweetXCenter(sloc, source);
						startSweetY = getSweetYCenter(source);
						endSweetX = view2.getSweetXCenter(tloc, target2);
						endSweetY = view2.getSweetYCenter(target2);
					}
				}
			}
		}
		return new Pair<>(new StringProperty[] { startPhantomId, endPhantomId }, new NumberBinding[] { startSweetX, startSweetY, endSweetX,
				endSweetY });
	}

	@FunctionalInterface
	public interface PhantomBuilder {
		ViewToken build(NMPhantomable.PhantomElt model);
	}
}
