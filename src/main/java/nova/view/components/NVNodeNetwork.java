package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMNodeNetwork;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

/**
 * View for a NodeNetwork component. It works like NVNodeMaker, with its own images and property
 * controller.
 */
public class NVNodeNetwork extends NVPinComponent<NMNodeNetwork>
{
    // Constants
    public static final Color[] PinColors = {Color.DARKGREEN, Color.GREEN};
    public static final String TYPE = "NodeNetwork";
    public static final String ICON_NAME = "Ngrid.gif";
    /**
     * Index 0 is the normal image and index 1 the selected one; swapImages depends on this order.
     */
    public static final String[] AV_NAME = new String[] {"nodenetwork.png", "nodenetwork_sel.png"};
    
    // Static image palette
    public static Image Icon;
    /**
     * Filled by the static block through reflection on the field name "Images"; renaming this
     * field breaks loading and generateNode.
     */
    public static Image[] Images;
    
    // Load static images
    static{ loadInitImages(NVNodeNetwork.class, ICON_NAME, AV_NAME); }
    
    @Override
    public void init(NMNodeNetwork model, MainApp mainApp, CanvasController canvas, Double clickx, Double clicky)
    {
        super.init(model, mainApp, canvas, clickx, clicky);
        // Set after super.init, which has already called fixImage through swapImages.
        images = Images;
        
        // Install the property panel controller for the NodeNetwork
        controller = mainApp.getPropertyPane().getNodeNetworkPropertyController();
        
    }
       
    @Override
    protected void init(boolean generateModel)
    {
        if(generateModel)
        {
            // Create model
            setModel(new NMNodeNetwork());
            getModel().setView(this);
            getModel().setMainApp(mainApp);
        }
        
        // Load images
        images = Images;
        
        // Install the property panel controller for the NodeNetwork
        controller = mainApp.getPropertyPane().getNodeNetworkPropertyController();
        
    }
    
    public void swapImages()
    {
        // Index 1 while selected, index 0 otherwise, so Images needs at least two entries.
        node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
    }
    
    @Override
    public NVComponent<NMNodeNetwork> duplicate(NMNodeNetwork model)
    {
        NVNodeNetwork dup = (NVNodeNetwork) super.duplicate(model); // Copy view
        // Points the model at the copy, so the duplicate receives the model's updates.
        model.setView(dup);
        // Forces a new token so the copy never shares the original's node.
        dup.generateNode(true); // Generate node for duplicate
        dup.fixImage();
        // A new map, so pin changes on the copy are not made through the original's map.
        dup.nameToPin = new HashMap<>(); // Reset Pins
        dup.initializePins();
        return dup;
    }
    
    @Override
    public ViewToken generateNode(boolean overrideNode)
    {
        if(overrideNode) node = null; // Create a new node, the old doesn't count
        
        // If the node exists still, return that one
        if(node != null) 
        {
            ((PinCompToken) node).setPinColors(PinColors);
            node.reInit();
            initializePins();
            return node;
        }
        // Or create a new one using the model's attributes
        try 
        {
            // Reflective read of the runtime class's static Images, so subclasses get their own
            // images.
            Image[] avImgs = (Image[]) this.getClass().getField("Images").get(null);
            node = new PinCompToken(this, avImgs[0], getModel().getName(), getModel().getX(), getModel().getY(), true);
            // Drop highlight color
            ((PinCompToken) node).setDropCol("lightgreen");
            // Pins
            ((PinCompToken) node).setPinColors(PinColors);
            initializeNode(node);
            initializePins();
        }
        // Exception handling
        catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException ex) 
        {
            ex.printStackTrace();
            // A reflection failure leaves node null and returns null.
            return null;
        }
        return node;
    }
    
    @Override
    public void fixImage()
    {
        swapImages(); // Swaps the image
    }
    
    @Override
    protected void setController()
    {
        controller = mainApp.getPropertyPane().getNodeNetworkPropertyController();
    }
}
