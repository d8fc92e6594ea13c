/*
 * Canvas view for a state model that shows one of thirteen image pairs, chosen by the state's type
 * and its vector or matrix dimension, and exposes bindings that place connectors relative to the
 * node. Initialisation sets the model, builds a type-dependent tooltip, places the component and
 * then fixes the image. duplicate regenerates the node bindings and tooltip for the copy. Cleanup
 * unhooks flows whose views are not removed alongside it. A click while the canvas awaits a
 * connection target adds a dependency whose locus depends on where the node was clicked.
 */
package nova.view.components;

import java.util.Collection;
import java.util.Vector;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.binding.When;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

import nova.MainApp;
import nova.model.components.ConnectorSource;
import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.model.components.NMState.TypeOf;
import nova.util.CanvasConnectorManager.Locus;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.util.CompToken;
import nova.view.components.util.NVPhantomable;
import nova.view.components.util.ViewToken;

public class NVState extends NVPhantomable<NMState>
{
  /**
   * Component type name
   */
  public static final String TYPE = "State";

  /**
   * Placement for outgoing flows from state
   */
  public static final int SweetSpotY = 12;
  /**
   * SweetSpotOut and SweetSpotIn are x offsets added to the node's layout x in generateNode;
   * SweetSpotY is added to layout y there and subtracted in getSweetYOut.
   */
  public static final int SweetSpotOut = 0;
  public static final int SweetSpotIn = 36;

  /**
   * For non-store states, a click x below this value picks the FLOW locus, and a click at or
   * beyond it picks the STOCK locus.
   */
  public static final double FlowStockX = 64;

  /**
   * Standard state icon
   */
  public static final String ICON_NAME = "stock1.gif";
  public static final String[] AV_NAME = new String[] { "stock.png", "store_sel.png" };
  public static final String[] ALT_NAME = new String[] { "var.png", "seq0.png", "seq.png", "store.png", "var_sel.png",
      "stockvec.png", "varvec.png", "seqvec0.png", "seqvec.png", "stockmat.png", "varmat.png", "seqmat0.png",
      "seqmat.png", };

  /**
   * Rows are indexed by the type ordinal passed to swapImages, not by the dimension-shifted image
   * index; column 0 is the FLOW offset and column 1 the offset for any other locus.
   */
  public static final int[][] SweetXCenter = new int[][] {
    { 0, 0 },
    { -8, 40 },
    { 0, 0 },
    { -8, 34 },
    { 0, 0 }
  };
  
  /**
   * Per-instance copies of the current row, starting from row 0 and reset by swapImages, so
   * bindings from getSweetXCenter follow later type changes.
   */
  private IntegerProperty[] sweetXCenter = new IntegerProperty[] {
      new SimpleIntegerProperty(SweetXCenter[0][0]),
      new SimpleIntegerProperty(SweetXCenter[0][1])
  };
  
  public static Image Icon;
  public static Image[] Images;
  public static Image[][] AltImages = new Image[13][];

  private NumberBinding sweetSpotOutLoc;
  private NumberBinding sweetSpotInLoc;
  private NumberBinding[] sweetSpotX;
  private NumberBinding sweetSpotY;

  private StringBinding ttBinding;
  private StringExpression varToolTip, seqToolTip;

  /**
   * Current base and selected image pair; getImages and the phantom builder read it.
   */
  public Image[] images;

  static
  {
    loadInitImages(NVState.class, ICON_NAME, AV_NAME);
    Image[] imgs = Stream.of(ALT_NAME).map((s) -> NVUtil.loadImage(s)).toArray((i) -> new Image[i]);
    // Each entry is a base and selected pair: entries 0 to 4 serve plain states, 5 to 8 vectors
    // and 9 to 12 matrices, with the selected image either Images[1] or imgs[4].
    AltImages[0] = new Image[] { Images[0], Images[1] };
    AltImages[1] = new Image[] { imgs[0], imgs[4] };
    AltImages[2] = new Image[] { imgs[1], Images[1] };
    AltImages[3] = new Image[] { imgs[2], imgs[4] };
    AltImages[4] = new Image[] { imgs[3], Images[1] };
    AltImages[5] = new Image[] { imgs[5], Images[1] };
    AltImages[6] = new Image[] { imgs[6], imgs[4] };
    AltImages[7] = new Image[] { imgs[7], Images[1] };
    AltImages[8] = new Image[] { imgs[8], imgs[4] };
    AltImages[9] = new Image[] { imgs[9], Images[1] };
    AltImages[10] = new Image[] { imgs[10], imgs[4] };
    AltImages[11] = new Image[] { imgs[11], Images[1] };
    AltImages[12] = new Image[] { imgs[12], imgs[4] };
  }

  /**
   * Special initializer for new loads / pastes
   * 
   * @param model - the state model to show
   * @param main - the main application
   * @param p - the view pane
   * @param x - x coordinate location in view pane
   * @param y - y coordinate location in view pane
   */
  @SuppressWarnings("unchecked")
  public void init(NMState model, MainApp main, CanvasController p, Double x, Double y)
  {
    // The model goes in before toolTipSetup reads its properties, and fixImage runs after
    // createComponent because it writes the node image and snaps the component to the canvas grid.
    init(p, main, model.getName(), model.getNameBase());
    setModel(model);
    getModel().setMainApp(main);
    toolTipSetup();
    images = Images;
    p.createComponent(this, x, y);
    fixImage();

    model.initializePhantoms();

    this.controller = main.getPropertyPane().getStatePropertyController();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void init(boolean create)
  {
    // Only a fresh model gets the code manager and tooltip here; with create false, the model and
    // tooltip are left as they are.
    if (create)
    {
      setModel(new NMState());
      getModel().setView(this);
      getModel().setMainApp(mainApp);
      getModel().initCodeManager();
      toolTipSetup();
    }
    images = Images;
    controller = mainApp.getPropertyPane().getStatePropertyController();
  }

  /**
   * set up tooltip
   */
  private void toolTipSetup()
  {
    varToolTip = new SimpleStringProperty("Initial:\n").concat(getModel().initialProperty()).concat("\nFlow:\n")
        .concat(getModel().codeProperty());
    seqToolTip = new SimpleStringProperty("Initial:\n").concat(getModel().initialProperty()).concat("\nNext:\n")
        .concat(getModel().codeProperty());
    // Stock, store and chain states show only the initial value, a variable shows its initial
    // value and flow code, a sequence shows its initial and next code, and any other type shows
    // the code alone; the When chain re-evaluates on any type change.
    ttBinding = new When(Bindings.equal(TypeOf.STOCK, getModel().typeOfProperty())
        .or(Bindings.equal(TypeOf.STORE, getModel().typeOfProperty()))
        .or(Bindings.equal(TypeOf.CHAIN, getModel().typeOfProperty())))
            .then(getModel().initialProperty())
            .otherwise(
                new When(Bindings.equal(TypeOf.VARIABLE, getModel().typeOfProperty())).then(varToolTip)
                    .otherwise(
                        new When(Bindings.equal(TypeOf.SEQUENCE, getModel().typeOfProperty())).then(seqToolTip)
                            .otherwise(getModel().codeProperty())));
  }

  /**
   * VState bindings
   */
  @Override
  public ViewToken generateNode(boolean reset)
  {
    super.generateNode(reset);
    // These are rebuilt on every call because they hang off the node's layout properties, so a new
    // node needs new bindings.
    sweetSpotOutLoc = node.layoutXProperty().add(SweetSpotOut);
    sweetSpotInLoc = node.layoutXProperty().add(SweetSpotIn);
    sweetSpotX = new NumberBinding[] { sweetSpotOutLoc, sweetSpotInLoc };
    sweetSpotY = node.layoutYProperty().add(SweetSpotY);
    return node;
  }

  @Override
  public void cleanup(Collection<NVComponent<?>> others)
  {
    // Iterate a copy so detaching a flow can change the model's connection list without disturbing
    // the loop.
    Vector<NMFlow> cached = new Vector<NMFlow>();
    cached.addAll(getModel().connects());
    for (NMFlow flow : cached)
    {
      // Flows being removed together with this state keep their link; others lose whichever end
      // points at this state.
      if (!others.contains(flow.getView()))
      {
        if (getModel().equals(flow.getInFlow()))
          flow.setInFlow(null);
        else if (getModel().equals(flow.getOutFlow()))
          flow.setOutFlow(null);
      }
    }
    getModel().initialManager().cleanup();
    getModel().derivativeManager().cleanup();
    mainApp.getCanvas().getConnectorManager().disconnect(getModel());
  }

  @Override
  public NVState duplicate(NMState src)
  {
    NVState ret = (NVState) super.duplicate(src);
    ret.generateNode(true);
    ret.toolTipSetup();
    return ret;
  }

  /**
   * Check whether the given property is this state's
   * code property.
   * 
   * @param string - the candidate property
   * @return true if it is the model's code property, or false
   *         otherwise.
   */
  public boolean isDeriv(StringProperty string)
  {
    return getModel().codeProperty().equals(string);
  }

  /**
   * Get the sweetspot where a flow out
   * of the state can be generated
   * 
   * @return the sweetspot y coordinate
   */
  @Override
  public NumberBinding getSweetYOut()
  {
    return getNode().getSweetY().subtract(SweetSpotY);
  }

  @Override
  public NumberBinding getSweetXCenter(Locus locus)
  {
    // Adds the per-type offset, so the centre shifts whenever swapImages changes the type row.
    return super.getSweetXCenter(locus).add(sweetXCenter[locus == Locus.FLOW ? 0 : 1]);
  }

  @Override
  public NumberBinding getSweetXCenter(Locus locus, ViewToken node)
  {
    return super.getSweetXCenter(locus, node).add(sweetXCenter[locus == Locus.FLOW ? 0 : 1]);
  }

  /**
   * swap out alt image
   * 
   * @param index type ordinal of the state
   */
  public void swapImages(int index)
  {
    // Index 4 always uses its plain pair; other indexes shift by 9 for matrices, else by 5 for
    // vectors. Example: index 2 on a vector state gives start 5 and AltImages[7].
    int start = (index != 4 ? (getModel().isMatrix() ? 9 : (getModel().isVector() ? 5 : 0)) : 0);
    images = AltImages[index + start];
    node.imageProperty().setValue(node.selected ? images[1] : images[0]);
    sweetXCenter[0].set(SweetXCenter[index][0]);
    sweetXCenter[1].set(SweetXCenter[index][1]);

    canvas.snapToGrid(this);
  }

  /**
   * swap out alt image based on dims
   */
  public void swapDimImages(int index, Boolean vecDim, Boolean matDim)
  {
    // Same lookup as swapImages, but it takes the supplied dimension flags instead of the model
    // and leaves the sweet-spot offsets unchanged.
    int start = (index != 4 ? (matDim ? 9 : (vecDim ? 5 : 0)) : 0);
    images = AltImages[index + start];
    node.imageProperty().setValue(selected.get() ? images[1] : images[0]);

    canvas.snapToGrid(this);
  }

  @Override
  public void multiInstall(NMComponent<?>[] items)
  {
    if (controller != null)
      controller.multiInstall(items);
  }
  
  @Override
  public void doShow()
  {
    super.doShow();
    if (getModel().isStoreType())
      return;
    
    // When a runtime dual exists, each change of its flow value is written to the node's flow text
    // on the JavaFX thread: numbers are formatted with nf, strings are used as they are, and null
    // or other types become empty text.
    if (getModel().getRtDual() != null)
    {
      ((MIRITO.comp.Iterable) getModel().getRtDual()).flowProperty().addListener((obs, oldVal, newVal) -> {
        Platform.runLater(() -> {
          StringProperty comp = ((CompToken) node).flowProperty();
          comp.set(newVal != null ? (newVal instanceof Number ? nf.format(((Number) newVal).doubleValue()) : (newVal instanceof String ? newVal.toString() : "") ): "");
        });
      });
    }
  }

  @Override
  public boolean compatible(NVComponent<?> other)
  {
    if (super.compatible(other) && getModel().getTypeOf().equals(((NMState) other.getModel()).getTypeOf()))
      return true;
    return false;
  }

  @Override
  public Image[] getImages()
  {
    return images;
  }

  public double getSweetSpotOutLoc()
  {
    return sweetSpotOutLoc.doubleValue();
  }

  public double getSweetSpotInLoc()
  {
    return sweetSpotInLoc.doubleValue();
  }

  public NumberBinding sweetSpotOutLocProperty()
  {
    return sweetSpotOutLoc;
  }

  public NumberBinding sweetSpotInLocProperty()
  {
    return sweetSpotInLoc;
  }

  public NumberBinding[] sweetSpotLocProperty()
  {
    return sweetSpotX;
  }

  public NumberBinding sweetSpotYProperty()
  {
    return sweetSpotY;
  }

  @Override
  public void fixImage()
  {
    swapImages(getModel().getTypeOf().ordinal());
  }

  @Override
  public StringExpression getToolTipProperty()
  {
    return ttBinding;
  }

  @Override
  protected void setController()
  {
    controller = mainApp.getPropertyPane().getStatePropertyController();
  }

  @Override
  protected PhantomBuilder getPhantomBuilder()
  {
    // Phantom tokens reuse the current base image and the model name, positioned at the entry's
    // coordinates and id.
    return (en) -> new CompToken(this, images[0], getModel().getName(), en.getX(), en.getY(), en.getId());
  }
  
  @Override
  protected void click(ViewToken target, MouseEvent e)
  {
    switch (canvas.getConnectState())
    {
    case Target:
      // Example: on a non-store state, a click at x 30 gives FLOW and a click at x 70 gives STOCK;
      // store types always take NEUTRAL.
      Locus src = (getModel().isStoreType() ? Locus.NEUTRAL : (e.getX() < FlowStockX ? Locus.FLOW : Locus.STOCK));
      getModel().addDependency((ConnectorSource) canvas.getConnectSource().getModel(), src);
      
      // After the dependency is added, banding stops, connect mode ends, the model is touched and
      // the selection is cleared; consuming the event stops it from propagating further.
      canvas.stopBanding();
      canvas.setConnectState(CanvasController.ConnectState.None);
      getModel().touch();
      canvas.emptySelecteds();
      e.consume();
      break;
      
    default:
      super.click(target, e);
      break;
    }
  }

}
