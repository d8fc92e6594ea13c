/*
 * View for a simulation-world component with two pin sets, drawn as one two-image token. A static
 * block loads four images into the shared palette. Either init path calls initImages, which pairs
 * the images into an unselected set and a selected set. swapImages, fixImage and setSelected then
 * choose between these sets from the selected flag. generateNode builds or reuses the token, and
 * duplicate gives a copy its own token and fresh pin maps.
 */
package nova.view.components;

import java.util.HashMap;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMSimWorld;
import nova.view.CanvasController;
import nova.view.components.util.DualCompToken;
import nova.view.components.util.ViewToken;

public class NVSimWorld extends NVDualPinComponent<NMSimWorld>
{
    // Constants
    public static final String TYPE = "SimWorld";
    public static final String ICON_NAME = "simworld.jpg";
    /**
     * The order matters: indexes 0 and 1 are the plain and selected first image, and 2 and 3 are
     * the same for the second image; initImages and generateNode rely on these positions.
     */
    public static final String[] AV_NAME = new String[] {"agentvector.png", "agentvector_sel.png",
                                                         "cellmatrix.png"  , "cellmatrix_sel.png" };
    
    // Static image palette
    public static Image Icon;
    /**
     * Filled through reflection by field name, both by the static loader and by generateNode, so
     * renaming this field breaks both.
     */
    public static Image[] Images;
    
    // Duplex images
    public Image[][] imageSets;
    
    // Load static images
    static{ loadInitImages(NVSimWorld.class, ICON_NAME, AV_NAME, 4); }
    
    @Override
    public void init(NMSimWorld model, MainApp mainApp, CanvasController canvas, Double clickx, Double clicky)
    {
        // The parent init runs first; the controller assigned below then replaces whatever
        // controller it set.
        super.init(model, mainApp, canvas, clickx, clicky);
        
        initImages();
        
        // Set the controller
        controller = mainApp.getPropertyPane().getSimWorldPropertyController();
    }
    
    @Override
    protected void init(boolean generateModel)
    {
        if(generateModel)
        {
            // Create model
            setModel(new NMSimWorld());
            getModel().setView(this);
            getModel().setMainApp(mainApp);
        }
        
        initImages();
        
        // Set controller
        controller = mainApp.getPropertyPane().getSimWorldPropertyController();
    }
    
    /**
     * Must run before swapImages, fixImage or setSelected, because those read imageSets and fail
     * while it is still null.
     */
    private void initImages()
    {
        // Load images
        images = NVSimWorld.Images;
        
        // Create image sets between the two possible duplex images
        imageSets = new Image[2][];
        // For example, set 0 holds the first and third palette images (agentvector.png and
        // cellmatrix.png) and set 1 holds their selected variants.
        imageSets[0] = new Image[]{ images[0], images[2] };
        imageSets[1] = new Image[]{ images[1], images[3] };
    }
    
    public void swapImages()
    {
        ((DualCompToken) node).swapImages(selected.get() ? imageSets[1] : imageSets[0]);
    }
    
    @Override
    public NVComponent<NMSimWorld> duplicate(NMSimWorld model)
    {
        NVSimWorld dup = (NVSimWorld) super.duplicate(model); // Copy view
        model.setView(dup);
        dup.generateNode(true); // Generate node for duplicate
        dup.fixImage();
        // Both pin maps of the copy are replaced with new empty maps before initializePins fills
        // them again.
        for(int i = 0; i < 2; i++) dup.nameToPin[i] = new HashMap<>(); // Reset Pins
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
            node.reInit();
            initializePins();
            return node;
        }
        // Or create a new one using the model's attributes
        try 
        {
            // Looks up the static Images field on the runtime class; if reflection fails, the
            // stack trace is printed and null is returned in place of a token.
            Image[] avImgs = (Image[]) this.getClass().getField("Images").get(null);
            // The new token starts with the unselected pair, avImgs[0] and avImgs[2].
            node = new DualCompToken(this, avImgs[0], avImgs[2], getModel().getName(), getModel().getX(), getModel().getY(), true);
            initializeNode(node);
            initializePins();
        }
        // Exception handling
        catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException ex) 
        {
            ex.printStackTrace();
            return null;
        }
        return node;
    }
    
    @Override
    public void setSelected(boolean selected, ViewToken node)
    {
        // The swap acts on the token passed in, which need not be this view's own node.
        this.selected.set(selected);
        setArrowOn(selected);
        ((DualCompToken) node).swapImages(selected ? imageSets[1] : imageSets[0]);
    }
    
    @Override
    public void fixImage()
    {
        // Swap to the proper image
        swapImages(); 
    }
    
    // Install property controller
    @Override
    protected void setController()
    {
        controller = mainApp.getPropertyPane().getSimWorldPropertyController();
    }
}
