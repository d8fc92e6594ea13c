package nova.view.components;

import java.util.Collection;
import java.util.Map;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMPinComponent;
import nova.model.components.Pinnable;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.PinPoint;

/**
 * Base view for components with named pins; keeps name-to-PinPoint lookups in step with the
 * model's pins.
 */
public abstract class NVPinComponent<T extends NMPinComponent<?>> extends NVComponent<T>
{
    // Pin information
    protected Map<String, PinPoint> nameToPin;
    
    public Image[] images;
    
    public NVComponent<T> duplicatePinned(Pinnable other)
    {
        // Unchecked cast; a Pinnable that is not a T fails with ClassCastException inside
        // duplicate.
        return this.duplicate((T) other);
    }

    public void initPinned(NMComponent<?> other, MainApp mainApp, CanvasController canvas, Double clickx, Double clicky)
    {
        this.init((T) other, mainApp, canvas, clickx, clicky);
    }

    public void init(T model, MainApp mainApp, CanvasController canvas, Double clickx, Double clicky)
    {
        // Standard initialization
        init(canvas, mainApp, model.getName(), model.getNameBase());
       
        // Add model references
        setModel(model);

        // Make visual representation
        canvas.createComponent(this, clickx, clicky);
        
        // Fix Image
        fixImage();
        
        // Initialize pins
        initializePins();
        
    }

    // Creates a list of pins the component will be aware of
    // After updating pin information (through properties panel updating or otherwise), this
    // needs to be called in order for changes to take effect within the view.
    public void initializePins()
    {
        // Takes the model's own map, so renames through this view also change the model's pin map.
        nameToPin = getModel().getPins();
    
        // Rebuild pin list contained and updated by node
        ((PinCompToken) node).reBuild();
        
        // Update Pins within pinpoint to reference this
        for (PinPoint pin : nameToPin.values()) pin.initialize(this);
    }

    @Override
    public void multiInstall(NMComponent<?>[] others)
    {
        // Install the multi-selection controller
        if(controller != null) controller.multiInstall(others);
    }

    @Override
    public void cleanup(Collection<NVComponent<?>> deleted)
    {
        // Disconnect all connected ends
        for(PinPoint pin : nameToPin.values())
            mainApp.getCanvas().getConnectorManager().disconnect(pin);

        // Delete references to parent node
        ((PinCompToken) node).cleanup();
    }
    
    /**
     * Rebuilds the node and its pins, then reinitializes all pins.
     */
    public void rebuildPins()
    {
        ((PinCompToken) node).reBuild();
        initializePins();
    }
    
    @Override
    protected Image[] getImages()
    {
        return images;
    }
    
    public PinPoint getPin(String pin)
    {
        return nameToPin.get(pin);
    }
    
    /**
     * Rename a pin by its former name.
     * 
     * @param oldName old name
     * @param newName new name
     */
    public void renamePin(String oldName, String newName)
    {
        PinPoint pin = nameToPin.remove(oldName);
        // An unknown old name changes nothing.
        if (pin == null)
            return;
        pin.setPin(newName);
        // An existing pin under newName is replaced.
        nameToPin.put(newName, pin);
    }
    
    public Collection<PinPoint> getPins()
    {
        return nameToPin.values();
    }
}
