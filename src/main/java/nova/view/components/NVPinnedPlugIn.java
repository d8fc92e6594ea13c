package nova.view.components;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMPinnedPlugIn;
import nova.util.NVUtil;
import nova.view.CanvasController;

/**
 * Plug-in view with pins; the plug-in type comes from the model's class name, and the controller
 * comes from the plugin manager.
 */
public abstract class NVPinnedPlugIn extends NVPinComponent<NMPinnedPlugIn> implements NVPlugInable
{
    public static final String TYPE = "Plugin";
    
    // Type of plugin generating this
    protected String myType;
    
    /**
     * Load this class' static members and icon
     * @param type the specific class which loads icons
     * @param iconName icon filename 
     * @param images file name of images to use
     */
    protected static void loadInitImages(Class<? extends NVComponent<?>> type, String iconName, String[] images)
    {
        // Two images by default: normal and selected.
        loadInitImages(type, iconName, images, 2);
    }
    
    /**
     * Load this class' static members and icon
     * @param type the specific class which loads icons
     * @param iconName icon filename 
     * @param images file name of images to use
     * @param num number of images to use
     */
    protected static void loadInitImages(Class<? extends NVComponent<?>> type, String iconName, String[] images, int num)
    {
        // Load static images
        try
        {
            // Icon image
            type.getField("Icon").set(null, NVUtil.loadImage(type, iconName));
            // Images
            List<Image> imgs = new ArrayList<Image>(); 
            // images must have at least num entries, or this throws
            // ArrayIndexOutOfBoundsException, which the catch below does not handle.
            for (int i = 0; i < num; ++i) imgs.add(NVUtil.loadImage(type, images[i]));
            // Reflection writes the class's public static Icon and Images fields; the catch below
            // only prints reflective failures.
            type.getField("Images").set(null, imgs.toArray(new Image[]{}));
        }
        // Exception handling
        catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException ex) 
        {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void init(CanvasController canvas, MainApp mainApp, String name, String nameBase, boolean independent)
    {
        super.init(canvas, mainApp, name, nameBase, independent);
        // The model may not be set yet at this point; myType is then set later in init(model,
        // ...).
        if(getModel() != null) myType = getModel().getClassName();
    }

    @Override
    public void init(NMPinnedPlugIn model, MainApp mainApp, CanvasController canvas, Double clickx, Double clicky)
    {
        // Standard initialization
        init(canvas, mainApp, model.getName(), model.getNameBase());
       
        // Add model reference
        setModel(model);
        
        // Set before createComponent, so the type is known while the node is built.
        myType = model.getClassName();

        // Make visual representation
        canvas.createComponent(this, clickx, clicky);
        
        // Set the controller
        controller = (nova.view.properties.PropertyController<NMPinnedPlugIn>) mainApp.getPluginManager().getController(this);
    }
    
    // Override nova.view.components.NVComponent#duplicate(NMComponent)
    @Override
    public NVPinnedPlugIn duplicate(NMPinnedPlugIn other)
    {
        // New intialize
        NVPinnedPlugIn dup = (NVPinnedPlugIn) super.duplicate(other);
        
        // Generate node for duplicate
        dup.generateNode(true);
        
        return dup;
    }
    
    public String getMyType()
    {
        return myType;
    }
}
