/*
 * Models a two-state toggle control: a boolean value, a label for each state and background and
 * text colours for each state, all held as JavaFX properties and saved as XML attributes.
 * initialize attaches the capsule and a new view. The same state is written out as an NS
 * specification, a desktop JSON entry and a web switch entry. It also keeps a list of
 * multi-display entries whose values follow MultiToggle entries once bound.
 */
package nova.model.components;

import MIRITO.comp.MultiToggle;
import MIRITO.display.jfx.MultiEntry;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.util.CanvasConnectorManager;
import nova.util.MultiDisplayable;
import nova.util.NMMEntry;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVToggle;
import nova.view.components.util.ValueSource;

@XmlRootElement(name = "NMToggle")
public class NMToggle extends IOComponent<NVToggle> implements MultiDisplayable, ValueSource {
  // <editor-fold defaultstate="collapsed" desc="Fields">
  private BooleanProperty value;
  /**
   * off and on hold the labels for each state, which toJSON and toWebJSON emit.
   */
  private StringProperty off, on;
  private ObjectProperty<Color> offBgColor, offTextColor, onBgColor, onTextColor;
  /**
   * The field, not the getter, is mapped to XML, as MEntry elements.
   */
  @XmlElement(name = "MEntry")
  private ObservableList<MTCEntry> mEntries;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Constructors">
  public NMToggle() {
    // The entry list is created before init, which never touches it. The defaults are the labels 0
    // for off and 1 for on, white text on red when off and blue text on light green when on.
    mEntries = FXCollections.observableArrayList();
    componentType = ComponentType.TOGGLE;
    init("", false, "0", "1",
            Color.RED, Color.WHITE, Color.LIGHTGREEN, Color.BLUE);
  }

  /**
   * Initialize an <code>NMToggle</code> variable assigned the caption
   * <variable>caption</variable>, and the value <variable>value</variable>
   * @param caption the caption for the field
   */
  public void init(String caption, Boolean value,
          String off, String on,
          Color offBgColor, Color offTextColor, Color onBgColor, Color onTextColor) {
    // The parent gets the caption and 0.0 for both numeric arguments; every property is then
    // created anew, so init fully resets a duplicate's state.
    super.init(caption, 0.0d, 0.0d);
    this.value = new SimpleBooleanProperty(value);
    this.off = new SimpleStringProperty(off);
    this.on = new SimpleStringProperty(on);
    this.offBgColor = new SimpleObjectProperty<>(offBgColor);
    this.offTextColor = new SimpleObjectProperty<>(offTextColor);
    this.onBgColor = new SimpleObjectProperty<>(onBgColor);
    this.onTextColor = new SimpleObjectProperty<>(onTextColor);
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Accessors">
  @XmlAttribute(name = "value")
  public Boolean getValue() { return value.get(); }
  public void setValue(Boolean value) { this.value.set(value); }
  public BooleanProperty valueProperty() { return value; }

  @XmlAttribute(name = "off")
  public String getOff() { return off.get(); }
  public void setOff(String off) { this.off.set(off); }
  public StringProperty offProperty() { return off; }
  
  @XmlAttribute(name = "on")
  public String getOn() { return on.get(); }
  public void setOn(String on) { this.on.set(on); }
  public StringProperty onProperty() { return on; }

  @XmlAttribute(name = "offBgColor")
  @XmlJavaTypeAdapter(NMHeadless.ColorAdapter.class)
  public Color getOffBgColor() { return offBgColor.get(); }
  public void setOffBgColor(Color offBgColor) { this.offBgColor.set(offBgColor); }
  public ObjectProperty<Color> offBgColorProperty() { return offBgColor; }

  @XmlAttribute(name = "offTextColor")
  @XmlJavaTypeAdapter(NMHeadless.ColorAdapter.class)
  public Color getOffTextColor() { return offTextColor.get(); }
  public void setOffTextColor(Color offTextColor) { this.offTextColor.set(offTextColor); }
  public ObjectProperty<Color> offTextColorProperty() { return offTextColor; }

  @XmlAttribute(name = "onBgColor")
  @XmlJavaTypeAdapter(NMHeadless.ColorAdapter.class)
  public Color getOnBgColor() { return onBgColor.get(); }
  public void setOnBgColor(Color onBgColor) { this.onBgColor.set(onBgColor); }
  public ObjectProperty<Color> onBgColorProperty() { return onBgColor; }

  @XmlAttribute(name = "onTextColor")
  @XmlJavaTypeAdapter(NMHeadless.ColorAdapter.class)
  public Color getOnTextColor() { return onTextColor.get(); }
  public void setOnTextColor(Color onTextColor) { this.onTextColor.set(onTextColor); }
  public ObjectProperty<Color> onTextColorProperty() { return onTextColor; }
  
  @Override
  @XmlTransient
  public ObservableList<? extends NMMEntry> getMEntries() {
    // Never returns null: a missing list is replaced with an empty one.
    if(mEntries == null) { mEntries = FXCollections.observableArrayList(); }
    return mEntries;
  }
  // </editor-fold>
  
  @Override
  public void initialize(MainApp mainApp, NMCapsule capsule) {
    initialize(capsule);
    // A new view is always built here, replacing any existing one.
    setView(new NVToggle());
    setMainApp(mainApp);
    dirtify(capsule, value, off, on, offBgColor, offTextColor, onBgColor, onTextColor);
  }
  
  @Override
  public void setCurrent(CanvasController canvasController) {
    view.init(this, mainApp, canvasController, getX(), getY());
  }

  @Override
  public NMComponent<NVToggle> duplicate(Collection<NMComponent<?>> pathComps,
          Map<NMComponent<?>, NMComponent<?>> pathMap) {
    // The copy gets a random name from the same base and a caption passed through fixCaption with
    // the old and new names, plus copies of the value, labels and colours.
    NMToggle dup = (NMToggle) super.duplicate(NVUtil.randomName(getNameBase(), capsule), pathComps, pathMap);
    dup.init(NVUtil.fixCaption(getCaption(), getName(), dup.getName()), getValue(),
            getOff(), getOn(), getOffBgColor(), getOffTextColor(),
            getOnBgColor(), getOnTextColor());
    dup.view = view.duplicate(dup);
    return dup;
  }
  
  @Override
  public void toNS(StringBuffer sb, int indentation, Capturing captr) {
    line(sb, indentation, "specifies: \"Toggle\",");
    // Only desktop output gets a properties lookup; other targets emit just the specifier.
    if (isDesktop(captr)) {
      line(sb, indentation, "properties: __props__[\"%s\"][\"%s\"],",
              capsule.getProjectName(), getName());
    }
  }

  @Override
  public void toJSON(StringBuffer sb, Integer... indentation) {
    // indentation[0] is the closing-brace level and indentation[1] the body level, so at least two
    // values are required.
    int oldIndent = indentation[0];
    int indent = indentation[1];

    super.toJSON(sb, indentation);
    // The value is written as a number, so true gives value: 1 and false gives value: 0. The
    // colours pass through webColor, and the id joins the project and component names with a
    // colon, for example Proj:toggle1.
    line(sb, indent,
            "type: \"toggle\", id: \"%s:%s\", text: \"%s\", value: %d, on: \"%s\", "
            + "off: \"%s\", offBkCol: \"%s\", offTextCol: \"%s\", onBkCol: \"%s\", onTextCol: \"%s\"",
            getCapsule().getProjectName(), getName(), getCaption(), getValue() ? 1 : 0, getOn(), getOff(),
            webColor(getOffBgColor()), webColor(getOffTextColor()), webColor(getOnBgColor()), webColor(getOnTextColor()));
    line(sb, oldIndent, "},");
  }

  @Override
  public void toWebJSON(StringBuffer sb, Integer... indentation) {
    int oldIndent = indentation[0];
    // The web entry is one self-contained line at indentation[0]. left carries the off label,
    // right carries the on label, and checked prints the boolean as true or false.
    line(sb, oldIndent, "{type: \"switch\", id: \"%s\", text: \"%s\", "
            + "left: \"%s\", right: \"%s\", checked: %s},",
            getName(), getCaption(), getOff(), getOn(), getValue());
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
  public NMMEntry newNMMEntry(String ident, MultiEntry mEntry) {
    // Only MultiToggle entries are accepted, and any other MultiEntry fails the cast. The new
    // entry starts with that entry's current value.
    return new MTCEntry(ident, ((MultiToggle.MultiToggleEntry) mEntry).getVal());
  }
  
  /**
   * Pairs an identifier with a value string. bindWith sets flag to true, and setFlag can change
   * it.
   */
  public static class MTCEntry implements NMMEntry {
    private StringProperty ident, val;
    @XmlTransient
    public boolean flag;
    
    public MTCEntry() {
      flag = false;
      init("", "");
    }
    
    public MTCEntry(String ident, String val) {
      init(ident, val);
    }

    private void init(String ident, String val) {
      this.ident = new SimpleStringProperty(ident);
      this.val = new SimpleStringProperty(val);
    }

    @Override
    @XmlAttribute
    public String getIdent() { return ident.get(); }
    public void setIdent(String ident) { this.ident.set(ident); }
    public StringProperty identProperty() { return ident; }
    
    @XmlAttribute
    public String getVal() { return val.get(); }
    public void setVal(String val) { this.val.set(val); }
    public StringProperty valProperty() { return val; }
    
    @Override
    public void setFlag(boolean flag) { this.flag = flag; }
    
    @Override
    public boolean getFlag() { return flag; }
    
    @Override
    public void bindWith(MultiEntry mEntry) {
      MultiToggle.MultiToggleEntry mtEntry = (MultiToggle.MultiToggleEntry)mEntry;
      flag = true;
      // The old binding is released, this entry's value is pushed to the toggle entry, and only
      // then is it bound to it; binding first would overwrite the stored value with the toggle
      // entry's before it could be copied.
      valProperty().unbind();
      mtEntry.setVal(getVal());
      valProperty().bind(mtEntry.valProperty());
    }
  }
}
