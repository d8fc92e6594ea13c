package nova.view.components;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMPlugIn;
import nova.util.NVUtil;
import nova.view.CanvasController;

/**
 * Abstract view of a plug-in component.
 *
 */
public abstract class NVPlugIn extends NVComponent<NMPlugIn> implements NVPlugInable
{
    /**
     * Plug-in view without pins; myType comes from the model's class name.
     */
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
            // ArrayIndexOutOfBoundsException, which the catch does not handle.
            for (int i = 0; i < num; ++i) imgs.add(NVUtil.loadImage(type, images[i]));
            // The class needs public static Icon and Images fields; a reflective failure is only
            // printed and leaves them unset.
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
        // The model may still be null here; init(model, ...) sets myType later.
        if(getModel() != null) myType = getModel().getClassName();
    }

    public void init(NMPlugIn model, MainApp mainApp, CanvasController canvas, Double clickx, Double clicky)
    {
        // Standard initialization
        init(canvas, mainApp, model.getName(), model.getNameBase());
       
        // Add model reference
        setModel(model);
        
        // Set before createComponent so the plug-in type is available while the node is built.
        myType = model.getClassName();

        // Make visual representation
        canvas.createComponent(this, clickx, clicky);
        
        // Set the controller
        controller = (nova.view.properties.PropertyController<NMPlugIn>) mainApp.getPluginManager().getController(this);
    }
      
    @Override
    protected void setController()
    {
        controller = (nova.view.properties.PropertyController<NMPlugIn>) mainApp.getPluginManager().getController(this);
    }
    
    // Override nova.view.components.NVComponent#duplicate(NMComponent)
    @Override
    public NVPlugIn duplicate(NMPlugIn other)
    {
        // New intialize
        NVPlugIn dup = (NVPlugIn) super.duplicate(other);
        
        // Generate node for duplicate
        dup.generateNode(true);
        
        return dup;
    }
    
    public String getMyType()
    {
        return myType;
    }
}
