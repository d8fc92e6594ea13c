package nova.view.components;

import java.util.Collection;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMTable;
import nova.view.CanvasController;
import nova.view.components.util.ViewToken;

/**
 * Canvas view for a table model; it shows no tooltip and cleanup only removes its connectors.
 */
public class NVTable extends NVComponent<NMTable>
{
  public static final String TYPE = "Table";

  /**
   * Standard table icon
   */
  public static final String ICON_NAME = "table.gif";
  public static final String[] AV_NAME = new String[] { "table.png", "table_sel.png" };
  public static Image Icon;
  public static Image[] Images;

  static
  {
    loadInitImages(NVTable.class, ICON_NAME, AV_NAME);
  }

  /**
   * Special initializer for new loads / pastes
   * 
   * @param model - the table model to show
   * @param main - the main application
   * @param p - the view pane
   * @param x - x coordinate location in view pane
   * @param y - y coordinate location in view pane
   */
  @SuppressWarnings("unchecked")
  public void init(NMTable model, MainApp main, CanvasController p, Double x, Double y)
  {
    init(p, main, model.getName(), model.getNameBase());
    setModel(model);
    p.createComponent(this, x, y);
    this.controller = main.getPropertyPane().getTablePropertyController();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void init(boolean create)
  {
    // Only a freshly generated view creates and links its own model; otherwise the caller has set
    // it.
    if (create)
    {
      setModel(new NMTable());
      getModel().setView(this);
      getModel().setMainApp(mainApp);
    }
    controller = mainApp.getPropertyPane().getTablePropertyController();
  }

  @Override
  public NVTable duplicate(NMTable src)
  {
    NVTable ret = (NVTable) super.duplicate(src);
    // The copy gets its own node, built after the superclass duplicate.
    ret.generateNode(true);
    return ret;
  }

  @Override
  public void cleanup(Collection<NVComponent<?>> others)
  {
    // Only connectors are released here; no flow ends are cleared, unlike a state.
    mainApp.getCanvas().getConnectorManager().disconnect(getModel());
  }

  @Override
  protected Image[] getImages()
  {
    return Images;
  }

  @Override
  public ViewToken generateNode(boolean force)
  {
    ViewToken ret = super.generateNode(force);
    // The tooltip the superclass installs is removed, so tables show none on hover.
    ret.unInstallToolTip();
    return ret;
  }

  @Override
  protected void setController()
  {
    controller = mainApp.getPropertyPane().getTablePropertyController();
  }

}
