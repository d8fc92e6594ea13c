/*
 * Pin-based plug-in model that inherits wrapping and pin handling from NMPinComponent and adds a
 * base class name and a web-include flag. toNS writes the base class and a properties expression:
 * desktop output uses a quoted base name and a per-project props lookup by component name, while
 * other output uses a bare base name and a function. toJSON writes only an opening line keyed by
 * the component name.
 */
package nova.model.components;

import common.Capturing;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.util.CanvasConnectorManager;
import nova.view.CanvasController;
import nova.view.components.NVPinnedPlugIn;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

/**
 * Model of a plug-in component with pins.
 */
public class NMPinnedPlugIn extends NMPinComponent<NVPinnedPlugIn> implements NMPlugInable, ValueSource, ValueTarget
{
  /**
   * Set from the runtime class name minus its first two characters; this class itself gets
   * PinnedPlugIn, which toNS prefixes with PL_.
   */
  private String className;

  private BooleanProperty webInclude;

  public NMPinnedPlugIn()
  {
    super();

    webInclude = new SimpleBooleanProperty(false);
    setClassName(this.getClass().getSimpleName().substring(2));
  }

  /**
   * Sets mainApp and NMCapsule.
   * 
   * @param mainApp
   *          context of this component
   * @param capsule
   *          {@link NMCapsule} that this PlugIn component is a member of.
   */
  @Override
  public void initialize(MainApp mainApp, NMCapsule capsule)
  {
    // Only stores the context; unlike the three-argument initialize of NMPinComponent, it creates
    // no view, inputs or pins.
    this.mainApp = mainApp;
    this.capsule = capsule;
  }

  @Override
  public NVPinnedPlugIn getView()
  {
    return view;
  }

  public @XmlAttribute(name = "webInclude") Boolean isWebInclude()
  {
    return webInclude.get();
  }

  public void setWebInclude(Boolean webInclude)
  {
    this.webInclude.set(webInclude);
  }

  public BooleanProperty webIncludeProperty()
  {
    return webInclude;
  }

  @Override
  public void setCurrent(CanvasController canvasControl)
  {
    // Uses the view's plain init, not the pinned path taken by NMPinComponent.setCurrent.
    view.init(this, mainApp, canvasControl, getX(), getY());
  }

  @Override
  public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus)
  {
    return getView().getSweetXCenter(locus);
  }

  @Override
  public NumberBinding getSweetYCenter()
  {
    return getView().getSweetYCenter();
  }

  // ===========================================================================
  // INSTANCE METHODS

  @Override
  public void toNS(StringBuffer buf, int lev, Capturing capturing)
  {
    super.toNS(buf, lev, capturing);
    // Desktop output quotes the base name; other output refers to it directly.
    if (isDesktop(capturing))
    {
      line(buf, lev, "base: \"PL_%s\",", className);
      line(buf, lev, "properties: __props__[\"%s\"][\"%s\"],", capsule.getProjectName(), getName());
    } else
    {
      line(buf, lev, "base: PL_%s,", className);
      line(buf, lev, "properties: function(){return alvivik.getAll(\"params.%s\");}", getName());
    }
  }

  @Override
  public void toJSON(StringBuffer buf, Integer... level)
  {
    toJSON(buf, null, level);
  }

  public void toJSON(StringBuffer buf, Capturing capturing, Integer... level)
  {
    // Writes only the opening line at the first given level, so at least one level argument is
    // required; nothing is closed here.
    line(buf, level[0], "%s: {", getName());
  }

  @Override
  public void toWebJSON(StringBuffer buf, Integer... level)
  {
    toJSON(buf, level);
  }

  // ===========================================================================
  // JAXB accessible setters and getters

  /**
   * @return Ім'я base-класу.
   */
  public @XmlTransient String getClassName()
  {
    return className;
  }

  public void setClassName(String classname)
  {
    this.className = classname;
  }
}
