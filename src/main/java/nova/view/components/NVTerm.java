/*
 * Canvas view for a terminal model that shows one of eight image pairs (unselected, selected)
 * chosen from the model's constant, inpin, outpin and spy flags, and repaints when any of those
 * flags changes. The static block loads the base pair plus seven alternate pairs into AltImages.
 * fixImage maps the flags to a set index, and swapImages installs that set on the node. Both init
 * paths and duplicate attach listeners on the four flags that call fixImage, while generateNode
 * and the phantom builder create TermCompToken nodes from the current images.
 */
package nova.view.components;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.stream.Stream;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMTerm;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.util.NVPhantomable;
import nova.view.components.util.TermCompToken;
import nova.view.components.util.ViewToken;

public class NVTerm extends NVPhantomable<NMTerm> {

   public static final String TYPE = "Term";
   public static final String ICON_NAME = "term.gif";
   public static final String[] AV_NAME = { "term.png", "term_sel.png" };
   public static final String[] ALT_NAME = { "term_const.png", "term_sel.png",
         "inpin.png", "inpin_sel.png", "outpin.png", "outpin_sel.png",
         "term_spy.png", "term_sel.png", "term_const_spy.png", "term_sel.png",
         "inpin_spy.png", "inpin_sel.png", "outpin_spy.png", "outpin_sel.png" };

   static public Image Icon;
   static public Image[] Images;
   static public Image[][] AltImages;

   static {
      loadInitImages(NVTerm.class, ICON_NAME, AV_NAME);
      // Slot 0 reuses Images, so loadInitImages must already have filled it by this point; slots 1
      // to 7 come from ALT_NAME.
      AltImages = new Image[8][];
      AltImages[0] = Images;
      Image[] imgs = Stream.of(ALT_NAME).map(s -> NVUtil.loadImage(s))
            .toArray(s -> new Image[s]);
      // Each consecutive pair of the fourteen names becomes one set; for i = 2, imgs[4] and
      // imgs[5] (inpin.png, inpin_sel.png) become AltImages[3].
      for (int i = 0; i < 7; i++) {
         AltImages[i + 1] = new Image[] { imgs[2 * i], imgs[2 * i + 1] };
      }
   }

   /**
    * Per-view flag that keeps repeated calls of the public init from stacking a second set of flag
    * listeners on the model.
    */
   private boolean fstTime = true;

   public Image[] images;

   public NVTerm() {
      super();
   }

   public void init(NMTerm mt, MainApp ma, CanvasController cntrlr,
         Double x, Double y) {
      super.init(cntrlr, ma, mt.getName(), mt.getNameBase());
      this.setModel(mt);
      images = Images;
      // fixImage reaches node through swapImages, so the node must exist before this point.
      cntrlr.createComponent(this, x, y);
      fixImage();
      mt.initializePhantoms();
      // Later calls still repaint and rebuild phantoms, but they return before listeners are added
      // and the controller is fetched again.
      if (!fstTime)
         return;
      fstTime = false;
      mt.constantProperty().addListener((a, b, c) -> fixImage());
      mt.inpinProperty().addListener((a, b, c) -> fixImage());
      mt.outpinProperty().addListener((a, b, c) -> fixImage());
      mt.spyProperty().addListener((a, b, c) -> fixImage());
      controller = ma.getPropertyPane().getTermPropertyController();
   }

   @Override
   protected void init(boolean b) {
      // When b is true, a fresh NMTerm is created and wired to this view, the main app and a code
      // manager, with the same four listeners; otherwise only images and controller are reset.
      if (b) {
         this.setModel(new NMTerm());
         this.getModel().setView(this);
         this.getModel().setMainApp(mainApp);
         this.getModel().initCodeManager();
         this.getModel().constantProperty().addListener((a, b1, c) -> fixImage());
         this.getModel().inpinProperty().addListener((a, b1, c) -> fixImage());
         this.getModel().outpinProperty().addListener((a, b1, c) -> fixImage());
         this.getModel().spyProperty().addListener((a, b1, c) -> fixImage());
      }
      images = Images;
      controller = mainApp.getPropertyPane().getTermPropertyController();
   }

   /**
    * Swaps in the given set of images (deselected, then selected);
    * the available sets are:
    * 0-terminal
    * 1-constant terminal
    * 2-input pin
    * 3-output pin
    * 4-spy'd terminal
    * 5-spy'd constant terminal
    * 6-spy'd input pin
    * 7-spy'd output pin
    *
    * @param which which set of images to use, according to the rubric above
    */

   public void swapImages(int which) {
      // which must be 0 to 7, or the array lookup throws; images[1] is shown while selected.
      images = AltImages[which];
      node.imageProperty().setValue(
            selected.get() ? images[1] : images[0]);
   }

   /**
    * @see NVComponent#cleanup(Collection)
    * cleans up this component's view
    */
   @Override
   public void cleanup(Collection<NVComponent<?>> fix) {
      getModel().codeManager().cleanup();
      mainApp.getCanvas().getConnectorManager().disconnect(getModel());
      ((TermCompToken) node).cleanup();
   }

   /**
    * duplicates this NVTerm
    */
   @Override
   public NVTerm duplicate(NMTerm mt) {
      // The listeners below call res, so flag changes on the copied model repaint the copy and not
      // this view; generateNode(true) then forces a new node for it.
      NVTerm res = (NVTerm) super.duplicate(mt);
      mt.setView(res);
      mt.constantProperty().addListener((a, b, c) -> res.fixImage());
      mt.inpinProperty().addListener((a, b, c) -> res.fixImage());
      mt.outpinProperty().addListener((a, b, c) -> res.fixImage());
      mt.spyProperty().addListener((a, b, c) -> res.fixImage());
      res.generateNode(true);
      return res;
   }

   @Override
   public void multiInstall(NMComponent<?>[] array) {
      if (controller != null)
         controller.multiInstall(array);
   }

   public Image[] getImages() {
      return images;
   }

   public ViewToken generateNode(boolean b) {
      // Passing true discards any existing node so a new token is built; otherwise an existing
      // node is only reinitialised and reused.
      if (b)
         node = null;
      if (node != null) {
         node.reInit();
         return node;
      }
      try {
         // Reads the public static Images of the runtime class by reflection; on failure the stack
         // trace is printed and null is returned.
         Field field = getClass().getField("Images");
         Image[] imgs = (Image[]) field.get(null);
         node = new TermCompToken(this, imgs[0], getModel().getName(),
               getModel().getX(), getModel().getY());
         return initializeNode(node);
      }
      catch (IllegalArgumentException | IllegalAccessException
            | NoSuchFieldException | SecurityException e) {
         e.printStackTrace();
      }
      return null;
   }

   public void fixImage() {
      // Outpin wins over inpin, which wins over constant, and spy adds 4; for example spy plus
      // inpin gives 2 + 4 = 6, the spy'd input pin set.
      int i = getModel().isSpy() ? 4 : 0;
      swapImages(getModel().isOutpin() ? 3 + i : 
         getModel().isInpin() ? 2 + i : 
            getModel().isConstant() ? 1 + i : i);
   }

   public void rePin() {
      ((TermCompToken) node).getPinNo();
   }

   @Override
   protected void setController() {
      controller = mainApp.getPropertyPane().getTermPropertyController();
   }

   @Override
   protected PhantomBuilder getPhantomBuilder() {
      // Each phantom token takes the current unselected image and the model name, with position
      // and id from elt.
      return (elt) -> new TermCompToken(this, images[0], getModel().getName(),
            elt.getX(), elt.getY(), elt.getId());
   }

}
