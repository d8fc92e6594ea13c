/*
 * Canvas view for a toggle model whose tooltip text follows the model's value, showing the on text
 * while the value is true and the off text otherwise. Both init paths build that binding and fetch
 * the toggle property controller. duplicate gives the copy a freshly built node.
 */
package nova.view.components;

import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.binding.When;
import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMToggle;
import nova.view.CanvasController;

public class NVToggle extends NVComponent<NMToggle> {

   public static final String TYPE = "Toggle";
   public static final String ICON_NAME = "toggle.jpg";
   public static final String[] AV_NAME = { "toggle.png", "toggle_sel.png" };

   public static Image Icon;
   public static Image[] Images;

   static {
      loadInitImages(NVToggle.class, ICON_NAME, AV_NAME);
   }

   private StringBinding toolTipExpression;

   public NVToggle() {
      super();
   }

   public void init(NMToggle nt, MainApp ma, CanvasController cntrlr,
         Double x, Double y) {
      super.init(cntrlr, ma, nt.getName(), nt.getNameBase());
      this.setModel(nt);
      cntrlr.createComponent(this, x, y);
      // When binding: with value true the tooltip reads onProperty, with false offProperty, and it
      // updates as any of the three change.
      toolTipExpression = new When(nt.valueProperty()).then(nt.onProperty())
            .otherwise(nt.offProperty());
      controller = ma.getPropertyPane().getTogglePropertyController();
   }

   @Override
   protected void init(boolean b) {
      // Only when b is true is a new model created and the tooltip binding rebuilt; with false the
      // existing model and binding are kept.
      if (b) {
         this.setModel(new NMToggle());
         this.getModel().setView(this);
         this.getModel().setMainApp(mainApp);
         toolTipExpression = new When(getModel().valueProperty())
               .then(getModel().onProperty()).otherwise(getModel().offProperty());
      }
      controller = mainApp.getPropertyPane().getTogglePropertyController();
   }

   @Override
   public void multiInstall(NMComponent<?>[] array) {
      // Does nothing while no controller has been set.
      if (controller != null)
         controller.multiInstall(array);
   }

   /**
    * duplicates this NVToggle
    */
   @Override
   public NVToggle duplicate(NMToggle mt) {
      NVToggle res = (NVToggle) super.duplicate(mt);
      // Passing true discards any node carried over, so the copy gets its own.
      res.generateNode(true);
      return res;
   }

   @Override
   protected Image[] getImages() {
      return Images;
   }

   /**
    * Null until one of the init paths has built the binding.
    */
   public StringExpression getToolTipProperty() {
      return toolTipExpression;
   }

   @Override
   protected void setController() {
      controller = mainApp.getPropertyPane().getTogglePropertyController();
   }

}
