package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMNodeMaker;
import nova.view.CanvasController;
import nova.view.components.util.PinCompToken;
import nova.view.components.util.ViewToken;

/**
 * View for a NodeMaker component: a pin component whose node is a PinCompToken drawn with two
 * images, unselected and selected.
 */
public class NVNodeMaker extends NVPinComponent<NMNodeMaker>
{
    // Constants
    public static final Color[] PinColors = {Color.DARKGREEN, Color.GREEN};
    public static final String TYPE = "NodeMaker";
    public static final String ICON_NAME = "nodemaker.gif";
    /**
     * Index 0 is the normal image and index 1 the selected one; swapImages depends on this order.
     */
    public static final String[] AV_NAME = new String[] {"nodemaker.png", "nodemaker_sel.png"};
    
    // Static image palette
    public static Image Icon;
    /**
     * Filled by the static block through reflection on the field name "Images", so renaming this
     * field breaks image loading and generateNode.
     */
    public static Image[] Images;
    
    // Load static images
    static{ loadInitImages(NVNodeMaker.class, ICON_NAME, AV_NAME); }
    
    @Override
    public void init(NMNodeMaker model, MainApp mainApp, CanvasController canvas, Double clickx, Double clicky)
    {
        super.init(model, mainApp, canvas, clickx, clicky);
        // Must run after super.init, because super.init already calls fixImage, which reads
        // images.
        images = Images;
        
        // Install the property panel controller for the NodeMaker
        controller = mainApp.getPropertyPane().getNodeMakerPropertyController();
        
    }
       
    @Override
    protected void init(boolean generateModel)
    {
        if(generateModel)
        {
            // Create model
            setModel(new NMNodeMaker());
            getModel().setView(this);
            getModel().setMainApp(mainApp);
        }
        
        // Load images
        images = Images;
        
        // Install the property panel controller for the NodeMaker
        controller = mainApp.getPropertyPane().getNodeMakerPropertyController();
        
    }
    
    public void swapImages()
    {
        // Index 1 while selected, index 0 otherwise, so Images needs at least two entries.
        node.imageProperty().setValue(selected.get() ? images[1] : images[0]);
    }
    
    @Override
    public NVComponent<NMNodeMaker> duplicate(NMNodeMaker model)
    {
        NVNodeMaker dup = (NVNodeMaker) super.duplicate(model); // Copy view
        // Points the model at the copy, so later model changes reach the duplicate and not this
        // view.
        model.setView(dup);
        // true drops any node carried over from the copy, so the two views never share one token.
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
            // Reads the static Images of the runtime class, so a subclass with its own Images
            // field gets its own pictures.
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
            // On a reflection failure the node stays null and callers get null.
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
        controller = mainApp.getPropertyPane().getNodeMakerPropertyController();
    }
}
