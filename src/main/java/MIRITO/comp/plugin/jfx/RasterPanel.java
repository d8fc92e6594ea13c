package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.Plugin;
import MIRITO.comp.plugin.PL_Raster;
import MIRITO.comp.plugin.jfx.util.RasterPane;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNSFXPanelFX;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;

/*
 draws a scalar raster

 title:       text title
 rows, cols:  raster dimensions
 colorSpec:   colors
 useCell:     use cell colorSpec from pairs
 interactive: whether cells can be edited with the mouse
 controller:  controller to reset
 caller:      plugin

 */
public class RasterPanel extends AgentCellNetPane implements RasterPane {

  // padding around the pane
  public static final int PAD = 2;
  private GridPane grid;
  // drag and toggle variables
  private Double dragCol = null;
  private boolean dragging = false;
  private boolean dragged = false;
  // dimensions and colors
  private Color[] colors; // colors of raster elements
  private Double[] values; // value for each color index
  private String caption;
  private double scale = 1; // scaling for allowing fractional color indexes
  private double locol = 0;  // when "color" is numeric, this is lowest value
  private int defColIdx; // default color index
  private boolean interactive; // make the raster interactive
  private boolean tooltip;
  private boolean useCell; // use cell colorSpec
  private Controller controller;
  private HashMap<String, Cell> idToCell = new HashMap<>();
  // note Double matches with values
  private HashMap<String, Double> bucket = new HashMap<>();
  private HashMap<String, String> properties = new HashMap<>();
  private PL_Raster caller;
  /*

   All mouse events occur on the Rectangle cells of the grid and are caught
   by each cell's event filter: rectEvent
   The handlers take the row and column from the event's source.

   Button's actions are handled by their own individual handlers

   */
  private EventHandler<MouseEvent> rectClick = e -> {
    // The dragged flag is set by rectDragged; while it is set, the click ends without toggling the
    // cell.
    if (dragged) {  // a drag event caused this click event
      dragged = false;
      return;
    }
    Rectangle viewRect = (Rectangle) e.getSource();
    int i = GridPane.getRowIndex(viewRect);
    int j = GridPane.getColumnIndex(viewRect);
    String id = idMaker(i, j);
    Cell cell = idToCell.get(id);
    cell.rotate();
    // The bucket stores the value for the colour index, not the index, so setScale must have
    // filled values first.
    bucket.put(id, values[cell.colorIdx.intValue()]);
    controller.doReset();
  };
  private EventHandler<MouseEvent> rectDown = e -> {
    Rectangle viewRect = (Rectangle) e.getSource();
    int i = GridPane.getRowIndex(viewRect);
    int j = GridPane.getColumnIndex(viewRect);
    Cell cell;
    // The drag paints every cell it crosses with the colour index of the cell where the press
    // began.
    if ((cell = idToCell.get(idMaker(i, j))) != null) {
      dragging = true;
      dragged = false;
      dragCol = cell.colorIdx;
    }
  };
  private EventHandler<MouseEvent> rectUp = e -> {
    dragging = false;
    controller.doReset();
  };
  private EventHandler<MouseEvent> rectDragged = e -> {
    if (!dragging) {
      return;
    }

    dragged = true;
    Rectangle viewRect = (Rectangle) e.getSource();
    int i0 = GridPane.getRowIndex(viewRect);
    int j0 = GridPane.getColumnIndex(viewRect);

    // convert the local coordinates of the source to an offset in cells
    int io = (int) Math.floor(e.getY() / unit);
    int jo = (int) Math.floor(e.getX() / unit);
    String id = idMaker(i0 + io, j0 + jo);
    Cell cell;
    // Offsets that fall outside the grid find no cell and are ignored.
    if ((cell = idToCell.get(id)) != null) {
      cell.setColorIdx(dragCol);
      bucket.put(id, values[dragCol.intValue()]);
    }
  };
  private static EventType<MouseEvent>[] mouseEvents = new EventType[]{
    MouseEvent.MOUSE_CLICKED,
    MouseEvent.MOUSE_PRESSED,
    MouseEvent.MOUSE_RELEASED,
    MouseEvent.MOUSE_DRAGGED};
  /**
   * Registered for MouseEvent.ANY, so every mouse event stops at the rectangle; only the four
   * listed types are acted on.
   */
  private EventHandler<MouseEvent> rectEvent = e -> {
    e.consume();
    EventType eventType = e.getEventType();
    // ignore mouse events other than the handled ones
    if (!Arrays.asList(mouseEvents).contains(eventType)) {
      return;
    }

    e.consume();
    if (eventType.equals(MouseEvent.MOUSE_CLICKED)) {
      rectClick.handle(e);
    } else if (eventType.equals(MouseEvent.MOUSE_PRESSED)) {
      rectDown.handle(e);
    } else if (eventType.equals(MouseEvent.MOUSE_RELEASED)) {
      rectUp.handle(e);
    } else if (eventType.equals(MouseEvent.MOUSE_DRAGGED)) {
      rectDragged.handle(e);
    }
    // After each handled event initMat is rebuilt, so the stored property follows the edited
    // cells.
    recordMatInit();
  };

  /*
   "color" is actually always a number associated with a color. locol is
   the lowest value a color can stand for; setScale maps each color index
   to the value locol + index / scale.
   */
  public RasterPanel(
    StringExpression title,
    int rows, int cols, int unit, String[] colorSpec,
    double locol, int defColIdx, boolean interactive,
    boolean tooltip, String caption, boolean useCell,
    Controller controller, PL_Raster caller, int seqNo, int levNo)
  {
    // The grid takes cols * unit by rows * unit pixels.
    super(title, caption, rows, cols, unit, cols * unit, rows * unit, seqNo, levNo);
    colors = stringToColor(colorSpec);
    this.locol = locol;
    this.interactive = interactive;
    this.defColIdx = defColIdx;
    this.tooltip = tooltip;
    this.caption = caption;
    this.useCell = useCell;
    this.caller = caller;
    this.controller = controller;
    Platform.setImplicitExit(false);
  }

  @Override
  public void initFX()
  {
    Runnable initFX = () -> {
      grid = new GridPane();
      setPadding(new Insets(PAD, PAD, PAD, PAD));
      grid.setStyle("-fx-effect: innershadow(three-pass-box, gray, 8, 0.5, 1, 1);");
      // The extra 30 pixels leave room for the top bar above the grid.
      this.setMaxSize(width, height + 30.0);
      BorderPane bp = new BorderPane();
      bp.setMaxSize(width, height + 30.0);

      AnchorPane topPane = new AnchorPane();

      if (interactive) {
        Button nullButton = new Button("Clear Cells");

        nullButton.setOnAction(event -> {
            // Clearing drops the bucket and the stored matrix, returns every cell to the default,
            // then records the new state.
            bucket.clear();
            // mark the caller empty as well
            caller.setEmpty();
            properties.put("initMat", null);
            for (Cell cell : idToCell.values()) {
              cell.setColorIdx((double) defColIdx);
            }

            recordMatInit();
            controller.doReset();
          });
        nullButton.setStyle("-fx-font-size: 9;");
        AnchorPane.setRightAnchor(nullButton, 0D);
        topPane.getChildren().add(nullButton);
      }

      if (caption != null) {
        Label captionLabel = new Label(caption);
        captionLabel.setPadding(new Insets(0, 0, 3, 0));
        AnchorPane.setLeftAnchor(captionLabel, 0D);
        topPane.getChildren().add(captionLabel);
      }

      bp.setTop(topPane);
      bp.setCenter(grid);
      getChildren().add(bp);

      // create the rectangles
      grid.getChildren().clear();
      // Emptied before the cells are rebuilt so ids from an earlier init do not remain.
      idToCell.clear();
      bucket.clear();
      ArrayList<Rectangle> cells = new ArrayList<>();
      Rectangle r;
      String id;
      Cell cell;
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          // Every cell starts with the first colour and index 0.
          r = new Rectangle(unit, unit, colors[0]);
          id = idMaker(i, j);
          cell = new Cell(r, id, 0);

          idToCell.put(id, cell);
          if (interactive) {
            // Only interactive rasters get the mouse filter; the others ignore the mouse.
            r.addEventFilter(MouseEvent.ANY, rectEvent);
          }

          GridPane.setRowIndex(r, i);
          GridPane.setColumnIndex(r, j);
          cells.add(r);
        }
      }
      grid.getChildren().addAll(cells);

    };
    new JNSFXPanelFX.Synch(initFX).schedule();
  }

  @Override
  public void reset() {
    // Only the bucket is cleared; cell colours stay as they are.
    bucket.clear();
  }

  @Override
  public boolean doToolTip() {
    return tooltip;
  }

  @Override
  public Map<String, Double> getInitBucket() {
    return bucket;
  }

  @Override
  public Color[] getCColors() {
    return colors;
  }

  @Override
  public Map<String, Cell> getIdToCell() {
    return idToCell;
  }

  @Override
  public double getScale() {
    return scale;
  }

  @Override
  public void setScale(double scale) {
    this.scale = scale;
    // Maps index i to locol + i / scale, e.g. locol 0, scale 2 and three colours give 0.0, 0.5,
    // 1.0.
    values = new Double[colors.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = locol + (i / scale);
    }
  }

  // hand the color update over to the FX thread
  @Override
  public void updateData(Collection<Plugin.CellPair> cellPairs) {

    ArrayList<Plugin.CellPair> cellPairList = new ArrayList<>(cellPairs);
    Runnable update = () -> {
      Cell cell;
      for (Plugin.CellPair pair : cellPairList) {
        // With useCell the pair's colorSpec is applied, otherwise its numeric val.
        if (useCell) {
          cell = idToCell.get(pair.id);
          cell.setColorSpec(pair.colorSpec);
        } else {
          cell = idToCell.get(pair.id);
          cell.setColorIdx(pair.val);
        }
      }
    };

    Clock.scheduleFX(update);
  }

  private void stringToMat(String mat) {
    // An empty string leaves the bucket unchanged.
    if (mat.isEmpty()) {
      return;
    }

    // recreate from JSON
    JsonReader jr = Json.createReader(new StringReader(mat));
    JsonObject jo = jr.readObject();
    jr.close();

    bucket.clear();

    for (int i = 0; i < colors.length; i++) {
      Double pVal = values[i];
      JsonArray jarray;
      // Keys are values written with three decimals in the default locale, the same format
      // matToString uses. Values that differ only beyond the third decimal share a key.
      if ((jarray = jo.getJsonArray(String.format("%1.3f", pVal))) != null) {
        String[] coords = Arrays.asList(jarray.toArray(new JsonString[0]))
          .stream()
          .map(s -> s.getString())
          .toArray(s -> new String[s]);
        for (String coord : coords) {
          // Every coordinate listed under a key gets that key's value in the bucket.
          bucket.put(coord, pVal);
        }
      }
    }
  }

  private String matToString() {

    // One array per non-default value; cells at the default value are left out of the stored
    // matrix.
    HashMap<Double, JsonArrayBuilder> mat = new HashMap<>();
    for (int i = 0; i < colors.length; i++) {
      if (i != defColIdx) {
        mat.put(values[i], Json.createArrayBuilder());
      }
    }

    double defaultValue = values[defColIdx];
    Double colorIdx;
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        colorIdx = idToCell.get(idMaker(i, j)).colorIdx;
        // The colour index of each non-default cell is mapped to its value, which keys its
        // array.
        if (values[colorIdx.intValue()] != defaultValue) {
          mat.get(values[colorIdx.intValue()]).add(String.format("C%d:%d", i, j));
        }
      }
    }

    JsonObjectBuilder jo = Json.createObjectBuilder();
    // be sure to put in numeric order
    for (int i = 0; i < colors.length; i++) {
      if (i != defColIdx) {
        Double pVal = values[i];
        JsonArrayBuilder jab = mat.get(pVal);
        jo.add(String.format("%1.3f", pVal), jab);
      }
    }

    return jo.build().toString();
  }

  private void recordMatInit() {
    properties.put("initMat", matToString());
  }

  @Override
  public HashMap<String, String> getPProperties() {
    return properties;
  }

  @Override
  public HashMap<String, String> setPProperties(HashMap<String, String> p) {
    this.properties = p;
    String mat;
    // Only the bucket is rebuilt from initMat; the cells keep their current colours.
    if ((mat = properties.get("initMat")) != null) {
      stringToMat(mat);
    }
    return this.properties;
  }

  @Override
  protected boolean isUseCell() {
    return useCell;
  }

  @Override
  protected boolean isUseAgent() {
    return false;
  }
}
