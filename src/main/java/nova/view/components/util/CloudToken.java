/*
 * Draggable cloud that marks the free start or end of a flow curve, and links the flow to a state
 * when dropped over one. Mouse press records the pointer offset and start location, drag moves the
 * cloud alone or with the whole selection, and release snaps it to the grid, registers an undoable
 * move and then tries to connect. A click toggles selection only when no drag happened. sweetX and
 * sweetY follow the image centre and serve as anchor points for curves.
 */
package nova.view.components.util;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import nova.MainApp;
import nova.dependency.CanvasEdit;
import nova.dependency.Point;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.util.CanvasConnectorManager;
import nova.util.CanvasCurve;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVComponent;
import nova.view.components.NVState;

// represents a cloud for the start/end points of flow-curves (edges connecting states)
public class CloudToken extends StackPane implements Targetable {

   public static final String[] AV_NAME = { "cloud.png", "cloud_sel.png" };
   private static Image[] Images = new Image[AV_NAME.length];
   static {
      Images[0] = NVUtil.loadImage(AV_NAME[0]);
      Images[1] = NVUtil.loadImage(AV_NAME[1]);
   }
   /**
    * Static fields initialise in textual order, so the images are already loaded here; a
    * 40-pixel-wide image gives centerX 20.
    */
   private static double imageWidth = Images[0].getWidth();
   private static double imageHeight = Images[0].getHeight();
   private static double centerX = imageWidth / 2;
   private static double centerY = imageHeight / 2;

   private NumberBinding sweetX, sweetY;
   private ImageView image = new ImageView();
   private FlowCompToken token;
   private CanvasConnectorManager.FlowDirection mode;

   private boolean dragged, selected, draggedWithFlow = false;
   private double xOffset, yOffset;
   private CanvasController canvas;
   private BooleanProperty arrowOn = new SimpleBooleanProperty(true);
   private NMFlow model;
   private Point oldLoc;
   private MainApp mainApp;

   public CloudToken(FlowCompToken t, CanvasConnectorManager.FlowDirection fd, Double x, Double y) {
      token = t;
      mode = fd;
      setLayoutX(x);
      setLayoutY(y);
      getStyleClass().add("mainstack");

      model = t.getModel();
      mainApp = model.getMainApp();
      canvas = mainApp.getCanvas();
      image.setImage(Images[0]);
      getChildren().add(image);
      // Layout position plus half the fixed image size, so the anchor follows every move without
      // manual updates.
      sweetX = layoutXProperty().add(centerX);
      sweetY = layoutYProperty().add(centerY);
      // mouse handlers:
      setOnMousePressed(this::pressed);
      setOnMouseDragged(this::drag);
      setOnMouseClicked(this::click);
      setOnMouseReleased(this::released);
   }

   public NumberBinding getSweetX() {
      return sweetX;
   }

   public NumberBinding getSweetY() {
      return sweetY;
   }

   /**
    * Snapping comes first so the move edit records the snapped location; doUE then clears oldLoc
    * before the connection check.
    */
   private void released(MouseEvent me) {
      snapToGrid();
      doUE();
      // if its dragged over a State, add it to the tokens's model
      checkConnect();
      me.consume();
   }

   public void snapToGrid() {
      CanvasController.snapToGrid(this, getLayoutX(), getLayoutY(), getSweetX().doubleValue(), getSweetY().doubleValue());
   }

   public Point2D getCenter() {
      // Uses the current laid-out size, unlike the sweet bindings, which use the image size.
      double x = getLayoutX() + (getWidth() / 2), y = getLayoutY() + (getHeight() / 2);
      return new Point2D(x, y);
   }

   private void click(MouseEvent me) {
      // A click that ends a drag leaves selection alone; without shift, clicking an unselected
      // cloud first clears all other selections.
      if (!dragged) {
         if (!selected && !me.isShiftDown())
            canvas.emptySelecteds();
         canvas.setSelected(this, !selected);
         this.setSelected(!selected);
      }
      dragged = false;
   }

   public void select() {
      // Does nothing if already selected; otherwise it selects and records the start location for
      // a later move edit.
      if (selected)
         return;
      canvas.setSelected(this, !selected);
      this.setSelected(!selected);
      oldLoc = new Point(this);
   }

   public void drag(MouseEvent me) {
      dragged = true;
      Node source = (Node) me.getSource();
      // are they dragging this singly, or a whole group of components?
      if (!canvas.getSelectedClouds().contains(this)) // dragging this singly
         relocate(NVComponent.clampX(source.getLayoutX() + me.getX() - xOffset),
               NVComponent.clampY(source.getLayoutY() + me.getY() - yOffset));
      else {
         // dragging a group-move the cursor & all the components
         for (ViewToken s : canvas.getSelecteds()) {
            // Every selected token, bead and cloud shifts by the pointer offset from the press
            // point; because this cloud moves too, that offset is the step since the last event.
            Node n = s;
            n.relocate(NVComponent.clampX(n.getLayoutX() + me.getX() - xOffset),
                  NVComponent.clampY(n.getLayoutY() + me.getY() - yOffset));
         }
         for (CanvasCurve.Bead b : canvas.getSelectedBeads()) {
            CanvasCurve.Bead n = b;
            n.setCenterXY(NVComponent.clampX(n.getCenterX() + me.getX() - xOffset),
                  NVComponent.clampY(n.getCenterY() + me.getY() - yOffset));
         }
         for (CloudToken c : canvas.getSelectedClouds()) {
            CloudToken n = c;
            n.relocate(NVComponent.clampX(n.getLayoutX() + me.getX() - xOffset),
                  NVComponent.clampY(n.getLayoutY() + me.getY() - yOffset));
         }
      }
      me.consume();
   }

   public void pressed(double x, double y) {
      // Public so a press can be started with explicit offsets; the start location is recorded
      // here and on the canvas.
      xOffset = x;
      yOffset = y;
      this.initEdit();
      canvas.initEdit();
   }

   private void pressed(MouseEvent me) {
      pressed(me.getX(), me.getY());
      me.consume();
   }

   public void initEdit() {
      oldLoc = new Point(this);
   }

   public CanvasEdit.MoveEdit createMoveEdit() {
      return new CanvasEdit.MoveEdit(this, oldLoc, new Point(this));
   }

   private void doUE() {
      // Without a recorded start, such as on a release with no press, nothing is registered;
      // clearing oldLoc afterward stops a second release from adding the same edit.
      if (oldLoc == null) {
         // no starting location recorded, so there is no edit to register
         return;
      }
      // For a selected group, canvas.doUE collects the edits for every moved item.
      if (!canvas.getSelectedClouds().contains(this))
         // if this wasn't in the selected set, then move by itself
         mainApp.addAction(createMoveEdit());
      else
         // else this is in the selected set, so we're moving a group of stuff
         mainApp.addActions(canvas.doUE());
      oldLoc = null;
   }

   /**
    * determines whether this is on top of another component, and if so, connects them
    * 
    * @return true if it connects the cloud to a state
    */
   private boolean checkConnect() {
      boolean connected = false;
      for (NMState s : mainApp.listStates()) {
         NVState tok = s.getView();
         Node state = tok.getNode();
         Bounds myB = getBoundsInParent();
         Bounds yourB = state.getBoundsInParent();
         // Beyond overlapping, the cloud's top must lie in a band; for a state at y 100 with
         // height 80, the cloud's y must be between 80 and 150, exclusive.
         if (myB.intersects(yourB) && getLayoutY() > state.getLayoutY() - 20
               && getLayoutY() < state.getLayoutY() + yourB.getHeight() - 30)
            switch (mode) {
            // The end is set only when it is empty and this state is not already the other end, so
            // a flow never joins one state to itself; later overlapping states are blocked by the
            // null check.
            case Out: // only if it doesn't already have an end defined on that side
               if (model.getOutFlow() == null
                     && (model.getInFlow() == null || !tok.equals(model.getInFlow().getView()))) {
                  model.setOutFlow(tok.getModel());
                  connected = true;
               }
               break;
            case In: // only if it doesn't already have an end defined on that side
               if (model.getInFlow() == null
                     && (model.getOutFlow() == null || !tok.equals(model.getOutFlow().getView()))) {
                  model.setInFlow(tok.getModel());
                  connected = true;
               }
               break;
            }
      }
      return connected;
   }

   /**
    * removes this token from the Pane/on-screen display
    */
   public void delete() {
      canvas.getChildren().remove(this);
   }

   @Override
   public boolean isSelected() {
      return selected;
   }

   public void setSelected(boolean b) {
      selected = b;
      // Index 1 is the selected image, 0 the unselected one.
      image.setImage(Images[b ? 1 : 0]);
   }

   @Override
   public String getName() {
      // For a token named flow1 at the out end this gives "flow1_#Out#".
      return token.getName() + "_#" + mode + "#";
   }

   public boolean isDraggedWithFlow() {
      return draggedWithFlow;
   }

   public void setDraggedWithFlow(boolean b) {
      draggedWithFlow = b;
   }

   @Override
   public boolean isArrowOn() {
      return arrowOn.get();
   }

   public void setArrowOn(boolean b) {
      arrowOn.set(b);
   }

   @Override
   public BooleanProperty arrowOnProperty() {
      return arrowOn;
   }

}
