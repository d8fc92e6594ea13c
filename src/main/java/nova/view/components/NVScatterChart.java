package nova.view.components;

import java.util.Collection;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMScatterChart;
import nova.view.CanvasController;

/**
 * View for a scatter chart; its tool tip shows the X and Y components.
 */
public class NVScatterChart extends NVComponent<NMScatterChart>
{
    // Scatter chart static elements
    public static final String TYPE = "ScatterChart";
    public static final String ICON_NAME = "scatterchart.jpg";
    public static final String[] AV_NAME = new String[] {"scatterchart.png", "scatterchart_sel.png"};
    public static Image Icon;
    /**
     * Filled by the static block; getImages returns the shared static array, not a per-instance
     * copy.
     */
    public static Image[] Images;
    static{ loadInitImages(NVScatterChart.class, ICON_NAME, AV_NAME); }
    
    // Tool tip
    private StringExpression toolTipExpression;
    
    
    public void init(NMScatterChart model, MainApp mainApp, CanvasController canvas, Double clickx, Double clicky)
    {
        // Standard initialization
        init(canvas, mainApp, model.getName(), model.getNameBase());
       
        // Add model references
        setModel(model);
        
        // Construct tool tip
        toolTipExpression = new SimpleStringProperty("X: ").concat(getModel().getXComp())
                                  .concat(new SimpleStringProperty("\nY: "))
                                  .concat(getModel().getYComp());
        
        // Make visual representation
        canvas.createComponent(this, clickx, clicky);
        
        // Set the controller
        controller = mainApp.getPropertyPane().getScatterPropertyController();
    }
        
    // Override nova.view.components.NVComponent#init(boolean)
    @Override
    protected void init(boolean generateModel)
    {
        if(generateModel)
        {
            // Create model
            setModel(new NMScatterChart());
            getModel().setView(this);
            getModel().setMainApp(mainApp);
            
            // Construct tool tip
            toolTipExpression = new SimpleStringProperty("X: ").concat(getModel().getXComp())
                                      .concat(new SimpleStringProperty("\nY: "))
                                      .concat(getModel().getYComp());
            
        }
        
        // Set the controller
        controller = mainApp.getPropertyPane().getScatterPropertyController();
    }

    // Override nova.view.components.NVComponent#getImages()
    @Override
    protected Image[] getImages()
    {
        return NVScatterChart.Images;
    }
    
     // Override nova.view.components.NVComponent#duplicate(NMComponent)
    @Override
    public NVScatterChart duplicate(NMScatterChart other)
    {
        // New intialize
        NVScatterChart dup = (NVScatterChart) super.duplicate(other);
        
        // Generate node for duplicate
        dup.generateNode(true);
        
        return dup;
    }
    
    // Installs the multi selection controller for multiple selected nodes
    // Override nova.view.components.NVComponent#multiInstall()
    @Override
    public void multiInstall(NMComponent<?>[] others)
    {
        // Install the multi-selection controller
        if(controller != null) controller.multiInstall(others);
    }
    
    // Cleanup deleted element edges
    @Override
    public void cleanup(Collection<NVComponent<?>> deleted)
    {         
        // Disconnects every connector attached to this chart's model.
        mainApp.getCanvas().getConnectorManager().disconnect(getModel());
    }
    
    /**
     * Get the tool tip for this component
     * @return tool tip property 
     */
    @Override
    public StringExpression getToolTipProperty()
    {
        return toolTipExpression;
    }
    
    @Override
    protected void setController()
    {
        controller = mainApp.getPropertyPane().getScatterPropertyController();
    }
}
