/*
 * View for a slider component on the canvas, with tooltip text that follows the slider's numeric
 * value. It keeps a string property bound both ways to the model's value through a number
 * converter, so editing either side updates the other. The model-based init creates the canvas
 * node and then binds. init(true) builds a fresh model and binds to it. Both paths install the
 * slider property controller.
 */
package nova.view.components;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMSlider;
import nova.view.CanvasController;

public class NVSlider extends NVComponent<NMSlider>
{
    // Slider static elements
    public static final String TYPE = "Slider";
    public static final String ICON_NAME = "slider.gif";
    public static final String[] AV_NAME = new String[] {"slider.png", "slider_sel.png"};
    public static Image Icon;
    public static Image[] Images;
    static{ loadInitImages(NVSlider.class, ICON_NAME, AV_NAME); }
    
    /**
     * Created in an instance initializer so it already exists when either init path binds it to a
     * model value.
     */
    private StringProperty valueToString;
    {
        valueToString = new SimpleStringProperty();
    }
    
    public void init(NMSlider model, MainApp mainApp, CanvasController canvas, Double clickx, Double clicky)
    {
        // Standard initialization
        init(canvas, mainApp, model.getName(), model.getNameBase());
       
        // Add model references
        setModel(model);
        // Make visual representation
        canvas.createComponent(this, clickx, clicky);
        // Convert the value to string bidirectionally
        NumberStringConverter conv = new NumberStringConverter();
        // The raw casts let a string property be bound to the model's value property through the
        // converter; the default NumberStringConverter formats by the default locale, so 1234.5
        // reads "1,234.5" under a US locale.
        Bindings.bindBidirectional((Property) valueToString, (Property) model.valueProperty(), (StringConverter) conv);
        
        // Set the controller
        controller = mainApp.getPropertyPane().getSliderPropertyController();
    }
      
    // Installs the multi selection controller for multiple selected nodes
    // Override nova.view.components.NVComponent#multiInstall()
    @Override
    public void multiInstall(NMComponent<?>[] others)
    {
        // Install the multi-selection controller
        if(controller != null) controller.multiInstall(others);
    }
    
    @Override
    protected void init(boolean generateModel)
    {
        // The value binding is made only when a model is generated here; with false, this method
        // sets no binding and only installs the controller.
        if(generateModel)
        {
            // Create model
            setModel(new NMSlider());
            getModel().setView(this);
            getModel().setMainApp(mainApp);
            
            // Convert the value to string bidirectionally
            NumberStringConverter conv = new NumberStringConverter();
            Bindings.bindBidirectional((Property) valueToString, (Property) getModel().valueProperty(), (StringConverter) conv);
        }
        
        // Set the controller
        controller = mainApp.getPropertyPane().getSliderPropertyController();
    }
      
    // Override nova.view.components.NVComponent#duplicate(NMComponent)
    @Override
    public NVSlider duplicate(NMSlider other)
    {
        // New intialize
        NVSlider dup = (NVSlider) super.duplicate(other);
        
        // Generate node for duplicate
        dup.generateNode(true);
        
        return dup;
    }
    
     // Override nova.view.components.NVComponent#getImages()
    @Override
    protected Image[] getImages()
    {
        return NVSlider.Images;
    }
    
    @Override
    public StringExpression getToolTipProperty()
    {
        // Returned as the tooltip, so the tooltip text changes whenever the bound model value
        // changes.
        return valueToString;
    }
    
    @Override
    protected void setController()
    {
        controller = mainApp.getPropertyPane().getSliderPropertyController();
    }
}
