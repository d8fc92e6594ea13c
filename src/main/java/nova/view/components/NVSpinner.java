/*
 * Canvas view for a spinner model. It loads the spinner's icon and two node images once per class,
 * links a string property to the model's numeric value so the tooltip shows that value as text,
 * and selects the spinner property controller for editing. The public init with an existing model
 * and the protected init(true), which builds a fresh model, both set up that link. init(false)
 * only picks the controller.
 */
package nova.view.components;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.util.converter.NumberStringConverter;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMSpinner;
import nova.view.CanvasController;

public class NVSpinner extends NVComponent<NMSpinner>
{
  public static final String TYPE = "Spinner";

  public static final String ICON_NAME = "spinner.gif";
  public static final String[] AV_NAME = new String[] { "spinner.png", "spinner_sel.png" };
  public static Image Icon;
  public static Image[] Images;
  
  /**
   * Text form of the model value; it stays empty until one of the init paths binds it, and
   * getToolTipProperty returns it.
   */
  private StringProperty valueToString = new SimpleStringProperty();

  static
  {
    loadInitImages(NVSpinner.class, ICON_NAME, AV_NAME);
  }
  
  public void init(NMSpinner model, MainApp main, CanvasController p, Double x, Double y)
  {
    init(p, main, model.getName(), model.getNameBase());
    setModel(model);
    p.createComponent(this, x, y);
    NumberStringConverter nsc = new NumberStringConverter();
    // The binding is bidirectional: text written here is parsed back into the model value, and
    // model changes reformat the text.
    Bindings.bindBidirectional(valueToString, model.valueProperty(), nsc);
    
    this.controller = main.getPropertyPane().getSpinnerPropertyController();
  }
  
  @Override
  public void multiInstall(NMComponent<?>[] items)
  {
    if (controller != null)
      controller.multiInstall(items);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected void init(boolean create)
  {
    if (create)
    {
      setModel(new NMSpinner());
      getModel().setView(this);
      getModel().setMainApp(mainApp);
      NumberStringConverter nsc = new NumberStringConverter();
      Bindings.bindBidirectional(valueToString, getModel().valueProperty(), nsc);
    }

    controller = mainApp.getPropertyPane().getSpinnerPropertyController();
  }
  
  @Override
  public NVSpinner duplicate(NMSpinner src)
  {
    NVSpinner ret = (NVSpinner) super.duplicate(src);
    ret.generateNode(true);
    return ret;
  }
  
  @Override
  protected Image[] getImages()
  {
    return Images;
  }
  
  @Override
  public StringExpression getToolTipProperty()
  {
    return valueToString;
  }

  @Override
  protected void setController()
  {
    controller = mainApp.getPropertyPane().getSpinnerPropertyController();
  }

}
