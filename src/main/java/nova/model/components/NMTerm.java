/*
 * Models a term on a capsule canvas: an expression string plus flags that mark it as constant,
 * external, an input pin or an output pin, with optional spy and graph-function companions.
 * Listeners installed in init keep the capsule's pin lists and the companion objects in step with
 * those flags. initialize attaches the capsule, the view, the app and a CodeManager over the
 * expression. toNS writes the same state out as NS source, and the nested Spy emits its own NS and
 * JSON entries that point back at the term's name.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.util.CodeManager;
import nova.util.CanvasConnectorManager;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVTerm;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

@XmlRootElement(name = "NMTerm")
public class NMTerm extends NMPhantomable<NVTerm> implements Initializable, ValueSource, ValueTarget {
  // <editor-fold defaultstate="collapsed" desc="Fields">
  private CodeManager codeManager;
  /**
   * init creates every flag property anew, so a listener or binding taken on an earlier property
   * object is lost when init runs again, as it does for a duplicate.
   */
  private BooleanProperty constant, external, inpin, outpin, spy, graphFunc;
  private StringProperty unit;
  /**
   * Non-null only while the spy flag is set; it is created directly in init and otherwise by the
   * spy listener, which also drops it.
   */
  private Spy mySpy;
  @XmlElement
  private NMGraphFunc myGraphFunc;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Constructors">
  public NMTerm() {
    // A new term starts with the expression 0.0, the same value preSave restores for an empty
    // expression.
    this("0.0");
  }

  public NMTerm(String exp) {
    init(exp, false, false, false, false, false, false, "");
  }

  /**
   * Initialize an <code>NMTerm</code> variable assigned the expression or value
   * <variable>exp</variable>
   * @param exp the expression or value
   */
  public void init(String exp, Boolean constnt, Boolean external, Boolean inpin, Boolean outpin,
          Boolean spy, Boolean graphFunc, String unit) {
    code = new SimpleStringProperty(exp);
    componentType = ComponentType.TERM;
    this.constant = new SimpleBooleanProperty(constnt);
    this.external = new SimpleBooleanProperty(external);
    this.inpin = new SimpleBooleanProperty(inpin);
    this.outpin = new SimpleBooleanProperty(outpin);
    this.spy = new SimpleBooleanProperty(spy);
    this.graphFunc = new SimpleBooleanProperty(graphFunc);
    this.unit = new SimpleStringProperty(unit);
    // A rename of a pin term is reported to the capsule with the old and new names; renames of
    // non-pin terms, or made while no capsule is attached, are not reported.
    name.addListener((ChangeListener) (observable, oldValue, newValue) -> {
      if (capsule != null && (isInpin() || isOutpin())) {
        capsule.fixPinName((String) oldValue, (String) newValue);
      }
    });
    // Pin registration is skipped while no capsule is attached, so flags set before then only take
    // effect through reInit. Turning inpin on first removes the term from the capsule's out pins,
    // but the outpin flag itself is left as it was.
    this.inpin.addListener((ChangeListener) (observable, oldValue, newValue) -> {
      if (capsule == null) {
        return;
      }
      if ((Boolean) newValue) {
        if (isOutpin()) {
          capsule.removeOutPin(this);
        }
        capsule.addInPin(this);
      } else {
        capsule.removeInPin(this);
      }
    });
    // Mirror of the inpin listener for output pins.
    this.outpin.addListener((ChangeListener) (observable, oldValue, newValue) -> {
      if (capsule == null) {
        return;
      }
      if ((Boolean) newValue) {
        if (isInpin()) {
          capsule.removeInPin(this);
        }
        capsule.addOutPin(this);
      } else {
        capsule.removeOutPin(this);
      }
    });
    // Each change to true builds a new Spy, so width and height from an earlier spy do not survive
    // turning the flag off and on.
    this.spy.addListener((ChangeListener) (observable, oldValue, newValue) -> {
      if ((Boolean) newValue) {
        mySpy = new Spy(this);
      } else {
        if (mySpy != null) {
          mySpy.unbind();
        }
        mySpy = null;
      }
    });
    // A property built with an initial value fires no change event, so companions needed from the
    // start are created here directly.
    if (spy && mySpy == null) {
      mySpy = new Spy(this);
    }
    // Clearing the flag keeps the existing graph function; initialize and preSave discard it
    // later.
    this.graphFunc.addListener((ChangeListener) (observable, oldValue, newValue) -> {
      if ((Boolean) newValue && myGraphFunc == null) {
        myGraphFunc = new NMGraphFunc(this);
      }
    });
    if (graphFunc && myGraphFunc == null) {
      myGraphFunc = new NMGraphFunc(this);
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Accessors">
  @XmlAttribute
  public void setConstant(Boolean constant) {
    this.constant.set(constant);
  }

  public Boolean isConstant() {
    return this.constant.get();
  }

  public BooleanProperty constantProperty() {
    return this.constant;
  }

  @XmlAttribute
  public void setExternal(Boolean external) {
    this.external.set(external);
  }

  public Boolean isExternal() {
    return this.external.get();
  }

  public BooleanProperty externalProperty() {
    return this.external;
  }

  @XmlAttribute
  public void setInpin(Boolean inpin) {
    this.inpin.set(inpin);
  }

  public Boolean isInpin() {
    return inpin.get();
  }

  public BooleanProperty inpinProperty() {
    return inpin;
  }

  @XmlAttribute
  public void setOutpin(Boolean outpin) {
    this.outpin.set(outpin);
  }

  public Boolean isOutpin() {
    return outpin.get();
  }

  public BooleanProperty outpinProperty() {
    return outpin;
  }

  @XmlAttribute
  public void setSpy(Boolean spy) {
    this.spy.set(spy);
  }

  public Boolean isSpy() {
    return spy.get();
  }

  public BooleanProperty spyProperty() {
    return spy;
  }

  @XmlAttribute(name = "graphFunc")
  public void setGraphFunc(Boolean graphFunc) {
    this.graphFunc.set(graphFunc);
  }
  
  public Boolean isGraphFunc() {
    return graphFunc.get();
  }

  public BooleanProperty graphFuncProperty() {
    return graphFunc;
  }

  @XmlAttribute
  public String getUnit() {
    return unit.get();
  }

  public void setUnit(String unit) {
    this.unit.set(unit);
  }

  public StringProperty unitProperty() {
    return unit;
  }

  /**
   * Creates the graph function on first request, even when the graphFunc flag is off.
   */
  public NMGraphFunc getMyGraphFunc() {
    if (myGraphFunc == null) {
      createGraphFunc();
    }
    return myGraphFunc;
  }

  public void createGraphFunc() {
    myGraphFunc = new NMGraphFunc(this);
  }

  /**
   * Returns the term's position in the capsule's in-pin or out-pin list, or -1 for a non-pin term;
   * a pin term must have a capsule attached.
   */
  public Integer getPinNo() {
    return isInpin() ? capsule.getInPinNo(this)
            : isOutpin() ? capsule.getOutPinNo(this) : -1;
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Methods">
  // <editor-fold defaultstate="collapsed" desc="Initializable Implementation">
  @Override
  public void initialize(MainApp mainApp, NMCapsule capsule) {
    // Order matters: the capsule is attached first and an existing view is kept. setMainApp builds
    // no code manager while none exists yet, so initCodeManager at the end creates it.
    initialize(capsule);
    if (view == null) {
      setView(new NVTerm());
    }
    setMainApp(mainApp);
    // Companions built before the term was attached get their back reference refreshed here; Spy
    // reads its name and caption through it.
    if (mySpy != null) {
      mySpy.setTerm(this);
    }
    // A graph function left over after its flag was cleared is discarded here.
    if (!isGraphFunc()) {
      myGraphFunc = null;
    }
    if (myGraphFunc != null) {
      myGraphFunc.setTerm(this);
    }
    dirtify(capsule, constant, external, inpin, outpin, unit);
    initCodeManager();
  }

  /**
   * pre-savification of the data just prior to saving
   */
  @Override
  public void preSave() {
    // An empty expression is saved as 0.0 rather than left blank.
    if (code.get().isEmpty()) {
      code.set("0.0");
    }
    if (!isGraphFunc()) {
      myGraphFunc = null;
    }
  }

  @Override
  public void setCurrent(CanvasController canvasController) {
    view.init(this, mainApp, canvasController, getX(), getY());
    initCodeManager();
  }

  @Override
  public void disableChange(boolean disable) {
    // Both this and touch delegate to the code manager, so they must not be called before
    // initialize, setCurrent or reTool has created one.
    codeManager.disableChange(disable);
  }

  @Override
  public void touch() {
    codeManager.touch();
  }
  // </editor-fold>

  @Override
  public NMComponent<NVTerm> duplicate(Collection<NMComponent<?>> pathComps,
          Map<NMComponent<?>, NMComponent<?>> pathMap) {
    // The copy gets a fresh random name from the same base, then init rebuilds all its properties
    // from this term's current values.
    NMTerm dup = (NMTerm) super.duplicate(NVUtil.randomName(getNameBase(), capsule), pathComps, pathMap);
    dup.init(getCode(), isConstant(), isExternal(), isInpin(), isOutpin(), isSpy(), isGraphFunc(), getUnit());
    view.duplicate(dup);
    return dup;
  }

  @Override
  public void reTool(Map<String, String> varMap) {
    // Builds the manager with a variable map, instead of the plain constructor that
    // initCodeManager uses.
    codeManager = new CodeManager(code, this, varMap);
  }

  @Override
  public void reInit() {
    super.reInit();
    // Re-registers the term in the capsule's pin lists from its flags, which covers pins whose
    // flags were set while no capsule was attached.
    if (isInpin()) {
      capsule.addInPin(this);
    }
    if (isOutpin()) {
      capsule.addOutPin(this);
    }
  }

  public CodeManager codeManager() {
    return codeManager;
  }

  @Override
  public void setMainApp(MainApp mainApp) {
    super.setMainApp(mainApp);
    // Only an existing manager is rebuilt, so the new app is picked up without creating a manager
    // early.
    if (codeManager != null) {
      initCodeManager();
    }
  }

  public void initCodeManager() {
    // The previous manager is uninstalled before a new one is built over the expression.
    if (codeManager != null) {
      codeManager.unInstall();
    }
    codeManager = new CodeManager(code, this);
  }

  /**
   * Flags are checked in a fixed priority: a term marked both constant and inpin reports CONSTANT,
   * and NORMAL is returned only when none of the four flags is set.
   */
  public TermType getTermType() {
    if(constant.get()){
      return TermType.CONSTANT;
    }
    if(external.get()){
      return TermType.EXTERNAL;
    }
    if(inpin.get()){
      return TermType.INPIN;
    }
    if(outpin.get()){
      return TermType.OUTPIN;
    }
    return TermType.NORMAL;
  }
  
  @Override
  public void cleanup() {
    // Removes the term from whichever capsule pin lists its flags name; a pin term must have a
    // capsule here.
    if (isInpin()) {
      capsule.removeInPin(this);
    }
    if (isOutpin()) {
      capsule.removeOutPin(this);
    }
  }

  @Override
  public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus) {
    return getView().getSweetXCenter(locus);
  }

  @Override
  public NumberBinding getSweetYCenter() {
    return getView().getSweetYCenter();
  }

  @Override
  public void toNS(StringBuffer sb, int indentation, Capturing captr) {
    // An inpin term is written as specifies InPin, an outpin term as OutPin, and any other term
    // uses the component type's name.
    String specifier = isInpin() ? "InPin" : isOutpin() ? "OutPin" : componentType.name;
    line(sb, indentation, "specifies: \"%s\",", specifier);

    if (isConstant()) {
      line(sb, indentation, "constant: true,");
    }
    if (isExternal()) {
      line(sb, indentation, "external: true,");
    }
    if (getUnit() != null && !getUnit().isEmpty()) {
      line(sb, indentation, "unit: \"%s\",", getUnit());
    }
    // The expression is written unquoted after cleanExp; the flag lines above appear only when
    // set, and unit only when it is non-empty.
    sb.append(indenter(indentation)).append("exp: ").append(cleanExp(code.get(), indentation, captr)).append(",\n");
    if (isGraphFunc()) {
      line(sb, indentation, "isGraph: true,");
    }
    // The graph block reads myGraphFunc directly and relies on init or the graphFunc listener
    // having created it while the flag is on.
    if (isGraphFunc()) {
      line(sb, indentation, "graph: {");
      myGraphFunc.toNS(sb, indentation + INDENT, captr, getCapsule());
      line(sb, indentation, "},");
    }
  }
  
  public void rePin() {
    if(getView() != null) {
      getView().rePin();
    }
  }
  
  public Spy getMySpy() {
    return mySpy;
  }
  
  @Override
  protected CodeManager getCodeManager() {
    return codeManager;
  }
  // </editor-fold>
  
  @Override
  public String getInitial() {
    return code.get();
  }

  public enum TermType {
    NORMAL,
    CONSTANT,
    EXTERNAL,
    INPIN,
    OUTPIN
  } 

  /**
   * Headless companion named after its term, so term x gives x_spy. It carries a component width
   * and height that stay -1 until set.
   */
  public static class Spy extends NMHeadless {
    // <editor-fold defaultstate="collapsed" desc="Fields">
    private DoubleProperty compWidth, compHeight;
    private NMTerm term;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public Spy() {
      compWidth = new SimpleDoubleProperty(-1d);
      compHeight = new SimpleDoubleProperty(-1d);
    }

    public Spy(NMTerm term) {
      this();
      setTerm(term);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Accessors">
    @XmlAttribute(name = "compWidth")
    public Double getCompWidth() { return compWidth.get(); }
    public void setCompWidth(Double compWidth) { this.compWidth.set(compWidth); }
    public DoubleProperty compWidthProperty() { return compWidth; }

    @XmlAttribute(name = "compHeight")
    public Double getCompHeight() { return compHeight.get(); }
    public void setCompHeight(Double compHeight) { this.compHeight.set(compHeight); }
    public DoubleProperty compHeightProperty() { return compHeight; }

    public void setTerm(NMTerm term) {
      this.term = term;
    }
    
    public void unbind() {
      if(term == null) { return; }
    }
    // </editor-fold>
    
    @Override
    public String getClassName() { return "PL_Spy"; }
    
    @Override
    public String getCaption() { return term.getName(); }
    
    @Override
    public NMHeadless duplicate(NMComponent<?> comp,
            Collection<NMComponent<?>> pathComps,
            Map<NMComponent<?>, NMComponent<?>> pathMap) {
      // The copy is attached to the given component, which must be an NMTerm; its width and height
      // restart at -1.
      return new Spy((NMTerm)comp);
    }
    
    @Override
    public String getName() { return term.getName() + "_spy"; }

    @Override
    public void toNS(StringBuffer sb, int indentation, Capturing captr) {
      // Desktop output quotes the base name and reads properties from a __props__ table keyed by
      // project and spy name; other targets use a bare identifier and a function that fetches the
      // spy's params at run time. For term x the pin line is inpt: "this.x".
      defaultToNS(sb, indentation, captr);
      if (isDesktop(captr)) {
        line(sb, indentation, "base: \"PL_Spy\",");
      } else {
        line(sb, indentation, "base: PL_Spy,");
      }
      line(sb, indentation, "pins: {");
      line(sb, indentation + INDENT, "inpt: \"this.%s\",", term.getName());
      line(sb, indentation, "},");
      if (isDesktop(captr)) {
        line(sb, indentation, "properties: __props__[\"%s\"][\"%s\"],",
                term.getCapsule().getProjectName(), getName());
      } else {
        line(sb, indentation, "properties: function(){return alvivik.getAll(\"params.%s\");},",
                getName());
      }
    }

    @Override
    public void toJSON(StringBuffer sb, Integer... indentation) {
      toCommonJSON(sb, false, indentation);
    }
    
    @Override
    public void toWebJSON(StringBuffer sb, Integer... indentation) {
      toCommonJSON(sb, true, indentation);
    }
    
    /**
     * indentation[0] is the level of the closing brace and indentation[1] the level of the body,
     * so callers must pass at least two values. The web form adds a vizid expression that joins
     * the spy name with project and index at run time, and pinned is written only for pinable
     * capsules.
     */
    public void toCommonJSON(StringBuffer sb, boolean web, Integer... indentation) {
      defaultToJSON(sb, indentation);
      int oldIndent = indentation[0];
      int indent = indentation[1];
      line(sb, indent, "caption: \"%s\",", getCaption());
      if (web) { line(sb, indent, "vizid: \"%s_\"+project+\"_\"+index,", getName()); }
      if (term.getCapsule().isPinable()) {
        line(sb, indent, "pinned: true,");
      }
      line(sb, oldIndent, "},");
    }
  }
}
