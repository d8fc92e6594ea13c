/*
 * Models one state node of a diagram (stock, variable, chain, sequence or store) and keeps each
 * setting in a JavaFX property that is saved as an XML attribute. init builds every property and
 * wires the listeners: the flow count drives mungable, a type change updates the main app's stock
 * list and connector target, and historyProp mirrors history. initialize attaches the view and
 * main app and passes the editable properties to NMComponent.dirtify for the capsule. Two paired
 * CodeManagers edit the initial expression and the code expression; reTool or initCodeManager must
 * create them before touch, disableChange or getCodeManager are used. Attached flows are recorded
 * by name as incoming or outgoing, reInit uses those names to relink the flows, and toNS writes
 * the settings out as key/value lines.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.util.CodeManager;
import nova.util.CanvasConnectorManager;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVState;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

@XmlRootElement(name="NMState")
public class NMState extends NMPhantomable<NVState> 
    implements Initializable, ValueSource, ValueTarget {

  /**
   * runType is the text toNS writes after "specifies" for a scalar state; vector and matrix states
   * use their own names instead.
   */
  public enum TypeOf {

    STOCK("Stock"),
    VARIABLE("Variable"),
    CHAIN("Chain"),
    SEQUENCE("Sequence"),
    STORE("Store");

    public String runType;

    private TypeOf(String runType) {
      this.runType = runType;
    }
  };


  private ObjectProperty<TypeOf> typeOf;
  private BooleanProperty nonNeg;
  private BooleanProperty vector;
  private BooleanProperty matrix;
  private IntegerProperty rows;
  private IntegerProperty cols;

  private StringProperty initial;

  private IntegerProperty dimension;
  private IntegerProperty flowCount;
  private IntegerProperty history;
  private StringProperty unit;
  /**
   * Flows attached through addConnect, returned live by connects().
   */
  private Vector<NMFlow> flowConnects;
  /**
   * Names of flows whose out end is this state, so flows that come into it; reInit looks them up
   * to relink.
   */
  private Vector<String> inFlowNames = new Vector<String>();
  private Vector<String> outFlowNames = new Vector<String>();
  /**
   * True only while flowCount is 0; the flow-count listener set up in init keeps it in step.
   */
  private BooleanProperty mungable;

  /**
   * Both managers stay null until reTool or initCodeManager runs.
   */
  private CodeManager initialManager;
  private CodeManager derivativeManager;

  // Boolean proxy for the integer history: true while history is 0.
  // Setting it writes 0 (true) or 100 (false) back to history.
  @XmlTransient
  private BooleanProperty historyProp = new SimpleBooleanProperty(false);

  /**
   * Default state: a stock that may go negative, with initial and code "0.0", dimension 1, history
   * 100 (so historyProp starts false), scalar shape and an empty unit.
   */
  public NMState() {
    super();

    init(TypeOf.STOCK, false, "0.0", "0.0", 1, 100, false, false, 0, 0, "");
  }

  public NMState(TypeOf typeOf, Boolean nonNeg, String initial, String code,
          Integer dimension, Integer history, String unit) {
    super();

    init(typeOf, nonNeg, initial, code, dimension, history, false, false, 0, 0, unit);
  }

  public NMState(TypeOf typeOf, Boolean nonNeg, String initial, String code,
          Integer dimension, Integer history, Boolean vector, Boolean matrix, Integer rows, Integer cols, String unit) {
    super();

    init(typeOf, nonNeg, initial, code, dimension, history, vector, matrix, rows, cols, unit);
  }

  /**
   * Replaces every property with a new object, so listeners or bindings on the old objects do not
   * carry over, and the flow lists start empty; the constructors and duplicate both rely on this.
   */
  public void init(TypeOf typeOf, Boolean nonNeg, String initial, String code,
          Integer dimension, Integer history, Boolean vector, Boolean matrix, Integer rows, Integer cols, String unit) {
    this.typeOf = new SimpleObjectProperty<TypeOf>(typeOf);
    this.nonNeg = new SimpleBooleanProperty(nonNeg);
    this.initial = new SimpleStringProperty(initial);
    this.code = new SimpleStringProperty(code);
    this.dimension = new SimpleIntegerProperty(dimension);
    this.vector = new SimpleBooleanProperty(vector);
    this.matrix = new SimpleBooleanProperty(matrix);
    this.rows = new SimpleIntegerProperty(rows);
    this.cols = new SimpleIntegerProperty(cols);
    this.unit = new SimpleStringProperty(unit);
    this.history = new SimpleIntegerProperty(history);
    flowCount = new SimpleIntegerProperty(0);
    // Rebuilt here, which replaces the field initializer; for example history 0 gives true and
    // history 100 gives false.
    historyProp = new SimpleBooleanProperty(history == 0);
    flowConnects = new Vector<NMFlow>();
    inFlowNames.clear();
    outFlowNames.clear();
    mungable = new SimpleBooleanProperty(true);

    componentType = ComponentType.STATE;

    flowCount.addListener((InvalidationListener) observable -> {
      mungable.set(flowCount.get() == 0);
    });

    // Does nothing until a main app is set. Stock and Chain states are added to the main app's
    // stock list and every other type is removed from it; the connector target is refreshed in
    // both cases.
    this.typeOf.addListener((ObservableValue<? extends TypeOf> observable, TypeOf oldValue, TypeOf newValue) -> {
      if (mainApp == null) {
        return;
      }
      if (newValue.equals(NMState.TypeOf.STOCK) || newValue.equals(NMState.TypeOf.CHAIN)) {
        mainApp.addStockState(this);
      } else {
        mainApp.removeStockState(this);
      }
      mainApp.updateConnectorTarget((NMConnectorTarget) this);
    });

    // Unchecking historyProp sets history to 100 and checking it sets 0, so another nonzero value
    // such as 50 becomes 100 after a toggle. Changes to history do not flow back into historyProp;
    // initialize resynchronizes it.
    historyProp.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            -> setHistory(newValue ? 0 : 100));
  }

  @XmlAttribute
  public TypeOf getTypeOf() {
    return typeOf.getValue();
  }

  public void setTypeOf(TypeOf value) {
    typeOf.setValue(value);
  }

  public ObjectProperty<TypeOf> typeOfProperty() {
    return typeOf;
  }

  @XmlAttribute
  public Boolean isNonNeg() {
    return nonNeg.getValue();
  }

  public void setNonNeg(Boolean value) {
    nonNeg.setValue(value);
  }

  public BooleanProperty nonNegProperty() {
    return nonNeg;
  }

  @Override
  @XmlAttribute
  public String getInitial() {
    return initial.getValue();
  }

  public void setInitial(String value) {
    initial.setValue(value);
  }

  public StringProperty initialProperty() {
    return initial;
  }

  @XmlAttribute
  public Integer getDimension() {
    return dimension.getValue();
  }

  public void setDimension(Integer value) {
    dimension.setValue(value);
  }

  public IntegerProperty dimensionProperty() {
    return dimension;
  }

  @XmlAttribute
  public Integer getHistory() {
    return history.getValue();
  }

  public void setHistory(Integer value) {
    history.setValue(value);
  }

  public IntegerProperty historyProperty() {
    return history;
  }

  @XmlAttribute
  public Boolean isVector() {
    return vector.getValue();
  }

  public void setVector(Boolean value) {
    vector.setValue(value);
  }

  public BooleanProperty vectorProperty() {
    return vector;
  }

  @XmlAttribute
  public Boolean isMatrix() {
    return matrix.getValue();
  }

  public void setMatrix(Boolean value) {
    matrix.setValue(value);
  }

  public BooleanProperty matrixProperty() {
    return matrix;
  }

  @XmlAttribute
  public Integer getRows() {
    return rows.getValue();
  }

  public void setRows(Integer value) {
    rows.setValue(value);
  }

  public IntegerProperty rowsProperty() {
    return rows;
  }

  @XmlAttribute
  public Integer getCols() {
    return cols.getValue();
  }

  public void setCols(Integer value) {
    cols.setValue(value);
  }

  public IntegerProperty colsProperty() {
    return cols;
  }

  @XmlAttribute
  public String getUnit() {
    return unit.get();
  }

  public void setUnit(String value) {
    unit.set(value);
  }

  public StringProperty unitProperty() {
    return unit;
  }

  public void incrementFlowCount() {
    flowCount.set(flowCount.get() + 1);
  }

  public void decrementFlowCount() {
    flowCount.set(flowCount.get() - 1);

  }

  public BooleanProperty historyProp() {
    return historyProp;
  }

  /**
   * Returns the live vector, not a copy; it is left out of the XML, so reInit only finds names
   * that addConnect put there at run time.
   */
  @XmlTransient
  public Collection<String> getInFlowNames() {
    return inFlowNames;
  }

  @XmlTransient
  public Collection<String> getOutFlowNames() {
    return outFlowNames;
  }

  /**
   * The capsule is set first, a view is made only if none is attached, and setMainApp may rebuild
   * the code managers. historyProp is then synced from history because setHistory never updates
   * it.
   */
  @Override
  public void initialize(final MainApp mainApp, final NMCapsule capsule) {
    initialize(capsule);

    if (view == null) {
      setView(new NVState());
    }
    setMainApp(mainApp);
    historyProp.set(history.get() == 0);

    NMComponent.dirtify(capsule,
            typeOf,
            nonNeg,
            initial,
            dimension,
            unit,
            flowCount,
            history);
  }

  /**
   * Places the view at the model's stored x and y, then installs new code managers for the
   * editors.
   */
  @Override
  public void setCurrent(CanvasController canvasController) {
    view.init(this, mainApp, canvasController, getX(), getY());
    initCodeManager();
  }

  @Override
  public NMComponent<NVState> duplicate(Collection<NMComponent<?>> duplicated,
          Map<NMComponent<?>, NMComponent<?>> dupLookup) {
    // The copy gets a random name built from nameBase and unique within the capsule.
    NMState dup = (NMState) super.duplicate(NVUtil.randomName(nameBase.get(), capsule), duplicated, dupLookup);
    // init gives the copy its own properties holding the current values, plus empty flow lists, so
    // flow links are not copied.
    dup.init(typeOf.getValue(),
            nonNeg.get(),
            initial.get(),
            code.get(),
            dimension.get(),
            history.get(),
            vector.get(),
            matrix.get(),
            rows.get(),
            cols.get(),
            unit.get());
    dup.view = view.duplicate(dup);
    return dup;
  }

  /**
   * Relinks flows after a reload: each incoming flow gets this state as its out end and each
   * outgoing flow as its in end, then the flow is touched. Incoming names are looked up within the
   * capsule, outgoing names by name alone; names that match nothing, or match something other than
   * a flow, are skipped.
   */
  @Override
  public void reInit() {
    super.reInit();
    for (String name : inFlowNames) {
      Object nameable = mainApp.findInCapsule(capsule, name);
      if (nameable != null && nameable instanceof NMFlow) {
        NMFlow flow = (NMFlow) nameable;
        flow.setOutFlow(this);
        flow.touch();
      }
    }
    for (String name : outFlowNames) {
      Object nameable = mainApp.findByName(name);
      if (nameable != null && nameable instanceof NMFlow) {
        NMFlow flow = (NMFlow) nameable;
        flow.setInFlow(this);
        flow.touch();
      }
    }
  }

  /**
   * Needs both code managers to exist.
   */
  @Override
  public void disableChange(boolean disable) {
    initialManager.disableChange(disable);
    derivativeManager.disableChange(disable);
  }

  /**
   * The initial expression is always touched. For Stock, Store or Chain the derivative editor is
   * disabled and not touched; for Variable it is enabled with disable(false) and then touched.
   */
  @Override
  public void touch() {
    initialManager.touch();
    boolean noDerivative = isStoreType(typeOf.getValue());
    derivativeManager.disable(noDerivative);
    if (!noDerivative) {
      derivativeManager.touch();
    }
  }

  /**
   * Builds the manager pair with the given variable map and links each to the other. The listener
   * disables the derivative editor whenever the type becomes Stock, Store or Chain, and the direct
   * call applies the same rule to the current type.
   */
  @Override
  public void reTool(Map<String, String> varMap) {
    initialManager = new CodeManager(initial, this, varMap);
    derivativeManager = new CodeManager(code, this, varMap);
    initialManager.setOther(derivativeManager);
    derivativeManager.setOther(initialManager);
    typeOf.addListener((ObservableValue<? extends TypeOf> observable, TypeOf oldValue, TypeOf newValue)
            -> derivativeManager.disable(isStoreType(newValue)));
    derivativeManager.disable(isStoreType(typeOf.getValue()));
  }

  public int getFlowCount() {
    return flowCount.get();
  }

  public BooleanProperty mungableProperty() {
    return mungable;
  }

  /**
   * The direction is chosen by whether this state is the flow's out end: a flow ending here is
   * incoming, any other flow is outgoing. Each call adds one to flowCount.
   */
  public void addConnect(NMFlow conn) {
    flowConnects.add(conn);
    if (this.equals(conn.getOutFlow())) {
      inFlowNames.add(conn.getName());
    } else {
      outFlowNames.add(conn.getName());
    }
    incrementFlowCount();
  }

  /**
   * The name is removed from both lists because the direction is not checked again; Vector.remove
   * drops only the first matching name.
   */
  public void removeConnect(NMFlow conn) {
    flowConnects.remove(conn);
    inFlowNames.remove(conn.getName());
    outFlowNames.remove(conn.getName());
    decrementFlowCount();
  }

  /**
   * Rebuilds the code managers only if they already existed.
   */
  @Override
  public void setMainApp(MainApp mainApp) {
    super.setMainApp(mainApp);
    if (initialManager != null) {
      initCodeManager();
    }
  }

  /**
   * Uninstalls the old managers before replacing them. Unlike reTool it passes no variable map,
   * and the derivative editor's enabled state is updated only by a later type change or touch.
   */
  public void initCodeManager() {
    if (initialManager != null) {
      initialManager.unInstall();
    }
    if (derivativeManager != null) {
      derivativeManager.unInstall();
    }
    initialManager = new CodeManager(initial, this);
    derivativeManager = new CodeManager(code, this);
    initialManager.setOther(derivativeManager);
    derivativeManager.setOther(initialManager);
    typeOf.addListener((ObservableValue<? extends TypeOf> observable, TypeOf oldValue, TypeOf newValue)
            -> derivativeManager.disable(isStoreType(newValue)));

  }

  public CodeManager initialManager() {
    return initialManager;
  }

  public CodeManager derivativeManager() {
    return derivativeManager;
  }

  public Collection<NMFlow> connects() {
    return flowConnects;
  }

  @Override
  public void toNS(StringBuffer sb, int indent, Capturing capture) {
    // Matrix takes precedence over vector. For example, a matrix Sequence gives "QMatrix", a
    // matrix of any other type gives "Matrix", a vector Stock gives "Vector", and a scalar
    // Variable gives "Variable".
    String runType
            = isMatrix()
                    ? typeOf.getValue().equals(NMState.TypeOf.SEQUENCE) ? "QMatrix" : "Matrix"
                    : isVector()
                            ? typeOf.getValue().equals(NMState.TypeOf.SEQUENCE) ? "QVector" : "Vector"
                            : typeOf.getValue().runType;
    line(sb, indent, "specifies: \"%s\",", runType);
    // A matrix writes rows and cols, a vector writes its dimension as count, and a scalar writes
    // no size.
    if (isMatrix()) {
      line(sb, indent, "rows: %d,", rows.get());
      line(sb, indent, "cols: %d,", cols.get());
    } else if (isVector()) {
      line(sb, indent, "count: %d,", dimension.get());
    }
    line(sb, indent, "nonNegative: %s,", nonNeg.get());
    // History is written only when positive, so history 0 leaves the key out.
    if (getHistory() > 0) {
      line(sb, indent, "history: %d,", getHistory());
    }
    line(sb, indent, "initial: %s,", cleanExp(initial.get(), indent, capture));
    // The unit is omitted when it is null or empty.
    if (getUnit() != null && !getUnit().isEmpty()) {
      line(sb, indent, "unit: \"%s\",", getUnit());
    }
    // Only Variable and Sequence write the code expression, as prime and next respectively; the
    // other three types have no derivative line.
    switch (typeOf.getValue()) {
      case STOCK:
      case CHAIN:
      case STORE:
        break;
      case VARIABLE:
        line(sb, indent, "prime: %s,", cleanExpRaw(code.get(), indent, capture));
        break;
      case SEQUENCE:
        line(sb, indent, "next: %s,", cleanExpRaw(code.get(), indent, capture));
        break;
    }
  }

  /**
   * True exactly for Stock, Store and Chain, which are the types whose derivative editor is
   * disabled.
   */
  public boolean isStoreType() {
    return (!typeOf.get().equals(TypeOf.STOCK) && !typeOf.get().equals(TypeOf.STORE) && !typeOf.get().equals(TypeOf.CHAIN))
            ? false : true;
  }

  public static boolean isStoreType(TypeOf type) {
    return (!type.equals(TypeOf.STOCK) && !type.equals(TypeOf.STORE) && !type.equals(TypeOf.CHAIN))
            ? false : true;
  }

  @Override
  public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus) {
    return getView().getSweetXCenter(locus);
  }

  @Override
  public NumberBinding getSweetYCenter() {
    return getView().getSweetYCenter();
  }

  /**
   * The base class receives the manager for the initial expression, not the one for the
   * derivative.
   */
  @Override
  protected CodeManager getCodeManager() {
    return initialManager;
  }
}
