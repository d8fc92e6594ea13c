package nova.model.components;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.util.CanvasConnectorManager;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;

/**
 * Essentially pairs the value of a pin-based component with its pin name. Make sure that the name and the value are in sync on
 * the view;
 */

public class NMPinInput
{
  private StringProperty pin;
  private StringProperty valueName;
  private ObjectProperty<ValueSource> value;
  /** look in MainApp to find the required pin from the value */
  private NMComponent.ValueSourceConverter converter;
  /** Context of this object */
  private Pinnable parent;
  private MainApp mainApp;
  /** Suppresses connector updates while the value is set programmatically */
  public @XmlTransient boolean noConnect = false;

  // ===========================================================
  // CONSTRUCTION
  // ===================================================================================================

  public NMPinInput(String pin, String valueName, ValueSource value, Pinnable parent, MainApp mainApp)
  {
    this.pin = new SimpleStringProperty();
    this.pin.set(pin);
    this.valueName = new SimpleStringProperty();
    this.valueName.set(valueName);
    this.value = new SimpleObjectProperty<ValueSource>();
    this.value.set(value);
    this.parent = parent;
    this.mainApp = mainApp;
    init(false);
  }

  public NMPinInput()
  {
    // No-argument form used when loading; name and value are bound at once so a loaded value name
    // resolves to a value.
    pin = new SimpleStringProperty();
    valueName = new SimpleStringProperty();
    value = new SimpleObjectProperty<ValueSource>();

    init(true);
  }

  // ===================================================================================================

  private void init(boolean bind)
  {
    // An input made for a live component resolves typed value names in its parent's capsule.
    converter = new NMComponent.ValueSourceConverter(mainApp, parent == null ? null : parent.getCapsule());
    if (bind)
      Bindings.bindBidirectional(valueName, value, converter);
    // Every value change moves the connector from the old source to the new one, unless detached
    // from an application or suppressed by noConnect.
    value.addListener((obs, oldVal, newVal) ->
    {
      if (mainApp == null || noConnect)
        return;
      CanvasConnectorManager connexMgr = mainApp.getCanvas().getConnectorManager();
      // The pin point is looked up by the current pin name when the change fires, so it follows
      // renames.
      PinPoint pp = parent.getPin(pin.get());

      connexMgr.removeConnection(oldVal, pp);
      connexMgr.addConnection(newVal, pp);
    });
  }

  public void setBindings()
  {
    Bindings.bindBidirectional(valueName, value, converter);
  }

  @XmlAttribute(name = "value")
  public void setValueName(String name)
  {
    this.valueName.set(name);
  }

  public String getValueName()
  {
    return valueName.get();
  }

  public StringProperty valueNameProperty()
  {
    return valueName;
  }

  @XmlAttribute(name = "pin")
  public void setPin(String name)
  {
    this.pin.set(name);
  }

  public String getPin()
  {
    return pin.get();
  }

  public StringProperty pinProperty()
  {
    return pin;
  }

  public @XmlTransient void setValue(ValueSource value)
  {
    this.value.set(value);
  }

  public ValueSource getValue()
  {
    return value.get();
  }

  public ObjectProperty<ValueSource> valueProperty()
  {
    return value;
  }

  // ===================================================================================================
  // === UTILS

  /**
   * Attaches this input to its parent, application and capsule, and resolves its value from the value name.
   * 
   * @param parent
   *          {@link nova.model.components.Pinnable} to use for retrieval.
   * @param mainApp
   *          application context
   * @param capsule
   *          Current capsule.
   */
  public void setMainApp(Pinnable parent, MainApp mainApp, NMCapsule capsule)
  {
    this.parent = parent;
    this.mainApp = mainApp;
    this.converter.setMainApp(mainApp);
    this.converter.setCapsule(capsule);

    String valName = this.getValueName();
    // Value is resolved from its name with connector updates suppressed; the name is then set
    // again so the loaded name is kept.
    noConnect = true;
    this.setValue((ValueSource) NMComponent.pointFromName(valName, mainApp, capsule, true));
    this.setValueName(valName);
    noConnect = false;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality uses only the pin name, so two inputs on the same pin are equal whatever their
    // values; hashCode is not overridden to match.
    if (o instanceof NMPinInput && ((NMPinInput) o).getPin().equals(this.getPin()))
      return true;
    else
      return false;
  }

  @Override
  public String toString()
  {
    return String.format("[%s, %s]", pin.get(), value.get());
  }

  public NMPinInput duplicate(Pinnable target)
  {
    // The copy shares the value source but belongs to the target; name and value are bound
    // afterwards.
    NMPinInput p = new NMPinInput(this.getPin(), this.getValueName(), this.getValue(), target, mainApp);
    p.setBindings();
    return p;
  }
}
