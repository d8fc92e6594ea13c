/*
 * Models a component that wraps another Wrappable, in practice an NMCapsule, and exposes that
 * item's input and output pins. The wrapped item is known by the quoted name kept in the
 * initializer; setMyWrappee sets it directly, and initialize resolves it from that name through
 * wrappableGetter. The wrappee's pin names become PinPoint objects in nameToPin when createPins
 * runs. Each input pin is paired with an NMPinInput that holds its source value, and connect,
 * disconnect, touch and rebuildPins keep those values in step with the canvas connector manager.
 * When a view exists, it mirrors pin creation, renaming and duplication.
 */
package nova.model.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVComponent;
import nova.view.components.NVPinComponent;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;

/**
 * Model of a component that conforms to a pin-based interface
 * 
 * @param <T>
 *          Class of the view element for this instance.
 */
public abstract class NMPinComponent<T extends NVComponent<?>> extends NMComponent<T> implements Pinnable
{
  /**
   * Initial initializer value until a real wrappee is set; it is stored already quoted, the same
   * form that setMyWrappee writes.
   */
  public static final String BOGUS = "\"__Bogus__\"";

  /**
   * Assigned only in init, so the methods that read or change it rely on init having run first.
   */
  protected ObservableList<NMPinInput> inputs;

  /** Initialization string: the quoted model name of the wrappee */
  protected StringProperty initializer;

  /** component that is wrapped by this component */
  protected ObjectProperty<Wrappable> myWrappee;

  /**
   * Set when not to add a view.
   */
  protected boolean headless;

  /**
   * Maps each pin name, input or output, to its PinPoint; only createPins fills it, and getPin
   * returns null for any name not present.
   */
  protected HashMap<String, PinPoint> nameToPin = new HashMap<String, PinPoint>();

  /**
   * Used by duplicate to set up the copy; the reference resolves to the two-argument init, so the
   * copied inputs are taken as given with no remapping.
   */
  protected TriConsumer<NMPinComponent<T>, Wrappable, List<NMPinInput>> initter = NMPinComponent::init;

  /**
   * Turns a quoted wrappee name into a capsule of the application by passing it through unquote;
   * gives null while no application is attached.
   */
  protected Function<String, Wrappable> wrappableGetter = name ->
  {
    if (mainApp != null)
      return mainApp.findCapsuleByName(unquote(name));
    return null;
  };

  /**
   * Function-valued forms of the pin lookups, marked transient so JAXB skips them; rebuildPins
   * goes through these rather than the methods.
   */
  public @XmlTransient Function<String, PinPoint> getPin = name -> getPin(name);
  public @XmlTransient Supplier<Collection<PinPoint>> getPins = () -> getPins().values();
  /**
   * Asks the view to build its pin graphics; does nothing for a component without a view, such as
   * a headless one.
   */
  public @XmlTransient Runnable initializePins = () ->
  {
    if (getPCView() != null)
      getPCView().initializePins();
  };

  protected NMPinComponent()
  {
    // Starts with no wrappee and the placeholder initializer; inputs remain unset until init.
    myWrappee = new SimpleObjectProperty<Wrappable>();
    initializer = new SimpleStringProperty(BOGUS);
    headless = false;
  }

  // ===========================================================================
  // == instance methods

  public void init(Wrappable wrappable, Collection<NMPinInput> src)
  {
    init(wrappable, src, null);
  }

  public void init(Wrappable wrappable, Collection<NMPinInput> src, Map<NMComponent<?>, NMComponent<?>> map)
  {
    // Always replaces the inputs list, so any earlier inputs are dropped.
    inputs = FXCollections.observableArrayList();
    // Without a map the given inputs are kept as they are; with a map, each is duplicated for this
    // component and its source is redirected to the mapped copy when mapValue finds one, otherwise
    // the original source stays.
    if (map == null)
      inputs.addAll(src);
    else
    {
      NMPinInput target[] = src.stream().map(pinInput ->
      {
        NMPinInput copy = pinInput.duplicate(this);
        ValueSource dstValue = (ValueSource) mapValue(pinInput.getValue(), map);
        if (dstValue != null)
          copy.setValue(dstValue);
        return copy;
      }).toArray(s -> new NMPinInput[s]);
      inputs.addAll(target);
    }
    // Done last because setMyWrappee adds inputs from the wrappee's terminals only while the list
    // is still empty.
    setMyWrappee(wrappable);
  }

  @XmlAttribute(name = "initializer")
  public String getInitializer()
  {
    return initializer.get();
  }

  public void setInitializer(String newInitializer)
  {
    initializer.set(newInitializer);
  }

  public StringProperty initializerProperty()
  {
    return initializer;
  }

  @XmlElement(name = "input", type = NMPinInput.class)
  public ObservableList<NMPinInput> getInputs()
  {
    return inputs;
  }

  public void setInputs(Collection<NMPinInput> newInputs)
  {
    inputs.clear();
    inputs.addAll(newInputs);
  }

  public @XmlTransient Wrappable getMyWrappee()
  {
    return myWrappee.get();
  }

  /**
   * A null wrappee is ignored, leaving the current wrappee and initializer untouched; otherwise
   * the initializer is unbound and overwritten with the quoted model name, e.g. a capsule named
   * Motor gives "Motor" with the quotes, and this component registers itself as a wrapper.
   */
  public void setMyWrappee(Wrappable newWrappee)
  {
    if (newWrappee == null)
      return;
    myWrappee.set(newWrappee);
    initializer.unbind();
    initializer.set(String.format("\"%s\"", newWrappee.getModelName()));
    newWrappee.addWrapper(this);

    // Fresh components get one input per input terminal; inputs already restored or copied are
    // kept.
    if (inputs.isEmpty())
      inputInitter.accept(newWrappee);
  }

  /**
   * Adds an input for each input-pin terminal of the wrapped capsule.
   */
  protected Consumer<Wrappable> inputInitter = (wrappable) ->
  {
    // The wrappee must be an NMCapsule for this cast to succeed.
    NMCapsule source = (NMCapsule) wrappable;
    for (NMTerm term : source.getCompType(NMTerm.class))
    {
      NMTerm.TermType type = term.getTermType();
      // Only INPIN terminals become inputs; each new input starts with no value and uses this
      // component's current application and capsule.
      if (type == NMTerm.TermType.INPIN)
      {
        NMPinInput inputnm = new NMPinInput();
        inputnm.setPin(term.getName());
        inputnm.setMainApp(this, mainApp, capsule);
        inputs.add(inputnm);
      }
    }
  };

  /**
   * Orders inputs by the wrappee's input-pin list: for pins [a, b] and inputs [b, a, c] the result
   * is [a, b]; inputs whose pin is not listed are left out.
   */
  public ObservableList<NMPinInput> getSortedInputs()
  {
    ObservableList<NMPinInput> result = FXCollections.observableArrayList();
    for (String order : getInPins())
      for (NMPinInput input : inputs)
        if (input.getPin().equals(order))
          result.add(input);
    return result;
  }

  public ObjectProperty<Wrappable> myWrappeeProperty()
  {
    return myWrappee;
  }

  public void initialize(MainApp mainApp, NMCapsule nmCapsule, Class<? extends T> nvConstructor)
  {
    if (nvConstructor != null)
    {
      // The view is created only if none exists and the component is not headless; an
      // instantiation error is printed and the component carries on without a view.
      if (view == null && !headless)
        try
        {
          setView((T) nvConstructor.newInstance());
        } catch (InstantiationException | IllegalAccessException e)
        {
          e.printStackTrace();
        }
    }
    setMainApp(mainApp);
    {
      // Each input is attached to the application and resolves its value name against the given
      // capsule.
      for (NMPinInput input : getInputs())
        input.setMainApp(this, mainApp, nmCapsule);
    }

    // A loaded component knows its wrappee only by the initializer name, so it is resolved here,
    // which may also add inputs; if the lookup fails, nothing changes.
    if (myWrappee.get() == null)
      setMyWrappee(wrappableGetter.apply(initializer.get()));

    // Pins are built only the first time; later calls keep the existing PinPoints.
    if (nameToPin.isEmpty())
      createPins();
  }

  @Override
  public void setCurrent(CanvasController canvasController)
  {
    getPCView().initPinned(this, mainApp, canvasController, getX(), getY());
  }

  @Override
  public void cleanup()
  {
    // Unregisters from the wrappee so it no longer lists this component as a wrapper.
    if (myWrappee.get() != null)
      myWrappee.get().removeWrapper(this);
  }

  @Override
  public NMComponent<T> duplicate(Collection<NMComponent<?>> componentList, Map<NMComponent<?>, NMComponent<?>> dupMap)
  {
    // The copy gets a fresh random name, an empty pin map and its own initializer property, so it
    // shares none of this state.
    NMPinComponent<T> target = (NMPinComponent<T>) super.duplicate(NVUtil.randomName(this.getNameBase(), capsule), componentList, dupMap);
    target.nameToPin = new HashMap<>();
    target.initializer = new SimpleStringProperty(getInitializer());
    List<NMPinInput> copyInputs = getInputs().stream().map(pci -> pci.duplicate(target)).collect(Collectors.toList());
    // Passing the same wrappee also registers the copy as its wrapper through setMyWrappee; pins
    // for the copy are built afterwards.
    initter.accept(target, getMyWrappee(), copyInputs);
    target.createPins();

    if (getPCView() != null)
      getPCView().duplicatePinned(target);

    return target;
  }

  /**
   * With no wrappee set, looks one up by the initializer name without storing it, and returns an
   * empty list if that also fails.
   */
  public ObservableList<String> getInPins()
  {
    if (myWrappee.get() == null)
    {
      Wrappable myWrappableOld = wrappableGetter.apply(NVUtil.getInitializer(initializer.get()));
      if (myWrappableOld == null)
        return FXCollections.observableArrayList();
      else
        return myWrappableOld.getInPins();
    } else
      return myWrappee.get().getInPins();
  }

  /**
   * Same fallback as getInPins, applied to output pins.
   */
  public ObservableList<String> getOutPins()
  {
    if (myWrappee.get() == null)
    {
      Wrappable myWrappableOld = wrappableGetter.apply(NVUtil.getInitializer(initializer.get()));
      if (myWrappableOld == null)
        return FXCollections.observableArrayList();
      else
        return myWrappableOld.getOutPins();
    } else
      return myWrappee.get().getOutPins();
  }

  /**
   * One entry per output pin in the wrappee's order; an entry is null if createPins has not made a
   * PinPoint for that name.
   */
  public List<PinPoint> getOutPinComps()
  {
    List<PinPoint> result = new ArrayList<>();
    for (String outPin : getOutPins())
      result.add(nameToPin.get(outPin));
    return result;
  }

  public void disconnect(ValueSource src)
  {
    // Removes the connection from the source to every pin of this component.
    for (PinPoint dst : getPins().values())
      disconnect(src, dst);
  }

  public void connect(ValueSource src, PinPoint dst)
  {
    mainApp.getCanvas().getConnectorManager().addConnection(src, dst);
  }

  /** DISCONNECT a PinPoint of a Capsule Instance from a source. */
  public void disconnect(ValueSource src, PinPoint pinPoint)
  {
    mainApp.getCanvas().getConnectorManager().removeConnection(src, pinPoint);
  }

  /**
   * Renames the pin on matching inputs and on the view; nameToPin keeps the old key until
   * createPins runs again.
   */
  public void renamePin(String oldName, String newName)
  {
    for (NMPinInput input : inputs)
      if (input.getPin().equals(oldName))
        input.setPin(newName);

    if (getPCView() != null)
      getPCView().renamePin(oldName, newName);
  }

  public Map<String, PinPoint> getPins()
  {
    return nameToPin;
  }

  /**
   * @return all components this component depends on. Used with {@link nova.model.components.Wrappable}
   */
  public Collection<NMCapsule> getDependents()
  {
    // Collects the wrapped capsule and everything it depends on; the HashSet drops repeats, and a
    // missing or non-capsule wrappee gives an empty set.
    Collection<NMCapsule> result = new HashSet<NMCapsule>();
    if (myWrappee.get() != null && myWrappee.get() instanceof NMCapsule)
    {
      result.add((NMCapsule) myWrappee.get());
      result.addAll(((NMCapsule) myWrappee.get()).getDependents());
    }
    return result;
  }

  public void initDependent(MainApp mainApp)
  {
    if (initializer.get() != null && myWrappee == null)
      setMyWrappee(wrappableGetter.apply(initializer.get()));
  }

  @Override
  public void reInit()
  {
    super.reInit();
    for (NMPinInput input : inputs)
    {
      // Each input whose value name resolves to a point gets that point; noConnect is raised
      // meanwhile so the value listener leaves the connectors alone, then the bindings are
      // reattached.
      ValueSource replaceValue = (ValueSource) pointFromName(input.getValueName());
      if (replaceValue != null)
      {
        input.noConnect = true;
        input.setValue(replaceValue);
        input.setValueName(replaceValue.getName());
        input.setBindings();
        input.noConnect = false;
      }
    }
  }

  @Override
  public void reTool(Map<String, String> varMap)
  {
    // Only renames inputs whose value name appears in the varMap; others stay unchanged.
    for (NMPinInput input : inputs)
    {
      String newName = varMap.get(input.getValueName());
      if (newName != null)
        input.setValueName(newName);
    }
  }

  public void createPins()
  {
    // Rebuilt from scratch, inputs first then outputs; a name used for both keeps only the
    // output's PinPoint.
    nameToPin.clear();
    ArrayList<String> all = new ArrayList<>();
    all.addAll(getInPins());
    all.addAll(getOutPins());

    for (String pinName : all)
    {
      nameToPin.put(pinName, new PinPoint(this, pinName));
    }
  }

  @Override
  public void rebuildPins()
  {
    // Keeps exactly the wrappee's current pin lists.
    rebuildPins(getInPins(), getOutPins());
  }

  /**
   * This is the final part of recreating a set of pins.
   * 
   * @param cachedInPins
   *          names of the input pins to keep
   * @param cachedOutPins
   *          names of the output pins to keep
   */
  public void rebuildPins(List<String> cachedInPins, List<String> cachedOutPins)
  {
    // Inputs to removed pins lose their connection and value, pins in neither list are
    // disconnected, and then a fresh input is made for each kept input pin.
    ArrayList<NMPinInput> newPinInputs = new ArrayList<>();

    // Disconnect inputs to deleted pins.
    for (NMPinInput pci : inputs)
      if (!cachedInPins.contains(pci.getPin()))
      {
        PinPoint existingPin = getPin.apply(pci.getPin());
        if (existingPin != null && pci.getValue() != null)
          capsule.removeConnection(pci.getValue().getName(), existingPin.getName());
        pci.setValue(null);
      }

    // disconnect outputs from deleted pins.
    for (PinPoint pinPoint : getPins.get())
      if (!cachedInPins.contains(pinPoint.getPin()) && !cachedOutPins.contains(pinPoint.getPin()))
        MainApp.disconnectPin(pinPoint, capsule);

    // Now refresh pins.
    for (String newPin : cachedInPins)
    {
      // The fresh input starts without name or value and is bound first, so copying the old value
      // below also updates its value name.
      NMPinInput newcapsulepinInput = new NMPinInput(newPin, null, null, this, mainApp);
      newcapsulepinInput.setBindings();
      for (NMPinInput pci : inputs)
        if (pci.getPin().equals(newcapsulepinInput.getPin()))
        {
          if (newcapsulepinInput.getValue() != pci.getValue())
            newcapsulepinInput.setValue(pci.getValue());
          break;
        }
      newPinInputs.add(newcapsulepinInput);
    }
    setInputs(newPinInputs);

    // Pins must exist before the view builds its pin graphics and before the canvas is refreshed
    // for this capsule.
    createPins();
    initializePins.run();
    mainApp.refreshIfCurrent(capsule);
  }

  /** Reconnects the inputs whose source still belongs to the application; clears the others. */
  @Override
  public void touch()
  {
    for (NMPinInput input : inputs)
    {
      if (input.getValue() != null)
      {
        // Refreshes the stored value name from the source's current name through substWithArray.
        input.setValueName(substWithArray(input.getValueName(), input.getValue().getName()));
        ValueSource dst = input.getValue();
        // A source that is a pin belongs to the component owning that pin; any other source is
        // itself the component.
        NMComponent<?> model = dst instanceof PinPoint ? (NMComponent<?>) ((PinPoint) dst).getComp() : (NMComponent<?>) dst;
        PinPoint pinPoint = getPin(input.getPin());
        if (mainApp.ownsComponent(model))
          connect(dst, pinPoint);
        else
          input.setValue(null);
      }
    }
  }

  /**
   * Adds a pair (component, capsule) for every component of the given class in the wrapped capsule.
   * 
   * @param resultList
   *          The result of the computation.
   * @param classComp
   *          The class of components to collect.
   */
  public <U extends NMComponent<?>> void getMultiObjects(Collection<Pair<U, Object>> resultList, Class<U> classComp)
  {

    // only recurses in a single level of depths
    if (!(myWrappee.get() instanceof NMCapsule))
      return;

    // Lists only direct components of the wrapped capsule, each paired with that capsule.
    NMCapsule capsule = (NMCapsule) myWrappee.get();
    for (U cp : capsule.getComp(classComp))
    {
      resultList.add(new Pair<>(cp, capsule));
    }
  }

  @Override
  public PinPoint getPin(String pinName)
  {
    return nameToPin.get(pinName);
  }

  public boolean processDrop(String srcName)
  {
    // Drops are never accepted; the result is false whatever the source name.
    return false;
  }

  protected NVPinComponent<?> getPCView()
  {
    // Subclasses must use an NVPinComponent view for this cast to hold.
    return (NVPinComponent<?>) getView();
  }

  /**
   * Three-argument counterpart of Consumer, used for initter.
   */
  @FunctionalInterface
  static interface TriConsumer<T, U, V>
  {
    public void accept(T t, U u, V v);
  }
}
