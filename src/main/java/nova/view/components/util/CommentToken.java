package nova.view.components.util;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import nova.model.components.NMComponent;
import nova.view.components.NVComment;

/**
 * On-canvas box showing a comment model's code as text, styled from its colour, transparency and
 * size.
 */
public class CommentToken extends ViewToken {

   // default width and height
   public static Double WD = 100d, HT = 50d;

   private Text text = new Text(); // text for display in the textbox
   private ObjectProperty<Color> fill, background;
   private BooleanProperty transparent;
   private boolean selected = false;
   private StringProperty nameProperty = new SimpleStringProperty();
   private NumberBinding sweetX, sweetY, sweetXs[];

   public CommentToken(NVComment comp, Double x, Double y) {
      super();
      this.comp = comp;
      this.x = x;
      this.y = y;
      getChildren().add(text);
      setLayoutX(x);
      setLayoutY(y);
      setWidth(WD);
      setHeight(HT);
      fill = comp.getModel().fillProperty();
      background = comp.getModel().backgroundProperty();
      transparent = comp.getModel().transparentProperty();
      text.setStyle("-fx-padding: 5px;");
      // The displayed text follows the model's code.
      text.textProperty().bind(comp.getModel().codeProperty());
      // if they don't provide some Text for the comment...well:
      if (comp.getModel().getCode() == null)
         comp.getModel().setCode(comp.getModel().getName());
      // The font size lives in the style string, so a size change reapplies the current selection
      // style.
      comp.getModel().sizeProperty().addListener((a, b, c) -> setSelected(selected));
      nameProperty.set(comp.getModel().getName());
      // setup bindings to be used in connector-management
      sweetX = layoutXProperty().add(widthProperty().divide(2));
      sweetY = layoutYProperty().add(heightProperty().divide(2));
      // All four entries are the same centre binding.
      sweetXs = new NumberBinding[] { sweetX, sweetX, sweetX, sweetX };
      setSelected(false);
   }

   /**
    * constructor that also initializes the token's Text
    * 
    * @param comp the NVComment that this token corresponds to
    * @param x the X position of this token
    * @param y the Y position of this token
    * @param text the text to display in this token's area
    */
   public CommentToken(NVComment comp, Double x, Double y, String text) {
      this(comp, x, y);
      comp.getModel().setCode(text);
   }

   public String getText() {
      return text.getText();
   }

   public void setText(String s) {
      text.setText(s);
   }

   public StringProperty textProperty() {
      return text.textProperty();
   }

   @Override
   public void reInit() {}

   public StringProperty nameProperty() {
      return nameProperty;
   }

   @Override
   public NumberBinding[] getSweetX() {
      return sweetXs;
   }

   @Override
   public NumberBinding getSweetY() {
      return sweetY;
   }

   /**
    * Selected shows white text on gray. Otherwise it uses the fill colour and either a transparent
    * or the background colour. Changes to fill, background or transparent only show on the next
    * call.
    */
   public void setSelected(boolean b) {
      selected = b;
      if (b) {
         text.setFill(Color.WHITE);
         // %d needs an integral size, or String.format throws.
         setStyle(String.format("-fx-padding: 5px; -fx-background-color: gray; -fx-font-size: %dpt",
               ((NVComment) comp).getModel().getSize()));
      }
      else {
         text.setFill(fill.get());
         if (transparent.get())
            setStyle(String.format("-fx-padding: 5px; -fx-background-color: transparent; -fx-font-size: %dpt",
                  ((NVComment) comp).getModel().getSize()));
         else {
            setStyle(String.format("-fx-padding: 5px; -fx-background-color: %s; -fx-font-size: %dpt",
                  NMComponent.webColor(background.get()), ((NVComment) comp).getModel().getSize()));
         }
      }
   }

}
