package nova.view.components;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMDualPinComponent;
import nova.model.components.Pinnable;
import nova.view.CanvasController;
import nova.view.components.util.DualCompToken;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.PinPoint;

/**
 * View component representing a {@link NMDualPinComponent}.
 * 	Holds and manages the visual representation of that component's two groups of pins.
 *
 * @param <T>	The type of {@linkplain NMDualPinComponent} that this view represents
 */
@SuppressWarnings("unchecked")
public abstract class NVDualPinComponent<T extends NMComponent<?>> extends NVComponent<T> {

	/** The Map of pins that are used by the View */
	protected Map<String, PinPoint>[] nameToPin = new HashMap[2];

	/** The array of images that this element will use */
	public Image[] images;
	
	
	public NVComponent<T> duplicatePinned(Pinnable newElement) {
		return duplicate((T) newElement);
	}

	/**
	 * Bridges callers that hold only an untyped model; the cast is unchecked, so a model of the
	 * wrong type fails later, not here.
	 */
	public void initPinned(NMComponent<?> hasPinsElt, MainApp mainApp, CanvasController cv, Double xOffset, Double yOffset) {
		this.init((T) hasPinsElt, mainApp, cv, xOffset, yOffset);
	}

	/**
	 * Initialize the view with its characteristics and place on the canvas.
	 * 
	 * @param nmModel	The {@linkplain NMComponent} controlled by the View
	 * @param mainApp	The {@linkplain MainApp} application object
	 * @param cv	The {@linkplain CanvasController} for the Canvas
	 * @param xOffset	The x-position on the canvas
	 * @param yOffset	The y-position on the canvas
	 */
	public void init(T nmModel, MainApp mainApp, CanvasController cv, Double xOffset, Double yOffset) {
		this.init(cv, mainApp, nmModel.getName(), nmModel.getNameBase());
		this.setModel(nmModel);
		cv.createComponent(this, xOffset, yOffset);
		this.fixImage();
		this.initializePins();
	}

	public void initializePins() {
        // Both pin groups come from the model; if either is still null the token is not rebuilt
        // and no pin is initialized.
        nameToPin[0] = ((NMDualPinComponent<?>) getModel()).getPins(0);
        nameToPin[1] = ((NMDualPinComponent<?>) getModel()).getPins(1);
        if (nameToPin[0] == null || nameToPin[1] == null) return;
        ((DualCompToken) node).reBuild();
        for (int i = 0; i < 2; i++) {
        	// Every pin is bound to this view after the token rebuild, so pins attach to the
        	// rebuilt node.
        	for (PinPoint pin : nameToPin[i].values()) {
        		pin.initialize(this);
        	}
        }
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
	public void cleanup(Collection<NVComponent<?>> collection) {
		// Disconnects each pin in both groups before the token is cleaned, skipping any group
		// whose map is null.
		for (int i = 0; i < 2; i++) {
			if (nameToPin[i] == null) continue;
			for (PinPoint pin : nameToPin[i].values()) {
				mainApp.getCanvas().getConnectorManager().disconnect(pin);
			}
		}
		((DualCompToken) node).cleanup();
	}

	public void rebuildPins() {
		((PinCompToken) node).reBuild();
		// Reloads the pin maps from the model after the node is rebuilt, and rebuilds the node
		// once more through initializePins.
		initializePins();
	}

	/** {@inheritDoc} */
	@Override
	protected Image[] getImages() {
		return images;
	}

	/**
	 * @return	The PinPoint that corresponds to the provided pin name
	 */
	public PinPoint getPin(int idx, String name) {
		return nameToPin[idx].get(name);
	}

	/**
	 * Renames the given pin
	 * 
	 * @param idx	The pin group index (0 or 1)
	 * @param oName	The original name of the pin to rename
	 * @param nName	The name to change it to
	 */
	public void renamePin(int idx, String oName, String nName) {
		// Removes under the old key and stores under the new one, so the map key always matches
		// the pin's name; an unknown old name leaves the map unchanged.
		PinPoint pin = nameToPin[idx].remove(oName);
		if (pin == null) return;
		pin.setPin(nName);
		nameToPin[idx].put(nName, pin);
	}

	public Collection<PinPoint> getPins(int idx) {
		return nameToPin[idx].values();
	}
}
