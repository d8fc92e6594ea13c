/*
 * Lets the user paint initial values onto a square or hexagonal grid of cells in a modal window,
 * and stores them in the model's init string as a JSON object. The constructor maps binding values
 * to colors and picks the default value. init() then fills initVals from the stored string and
 * builds a shape for each drawn cell, and the handlers find a cell's matrix entry by parsing its
 * shape's id. A drag paints each entered cell with the start cell's color, and a plain click steps
 * one cell to its next color. show() writes the matrix back after the window closes.
 */
package nova.view.properties.util;

import MIRITO.comp.plugin.jfx.AgentCellNetPane;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

import javafx.event.Event;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;

import nova.model.components.CellContainer;
import nova.model.components.NMHeadless;
import nova.view.properties.RasterPropertyController;

public class CellInit {

    private final RasterPropertyController rpc;
    private NMHeadless.ColorBinding[] colors;
    /**
     * Binding value mapped to the cell ids read for it from the init string; only stringToMat
     * fills it.
     */
    private HashMap<Double,String[]> valToCell = new HashMap<>();
    private HashMap<Double,Color> valToColor = new HashMap<>();
    private GridPane grid;
    private StackPane stack;
    private Pane hexgrid;
    private Pane main;
    private VBox top = new VBox();
    private Button resetBut = new Button();
    private int rows, cols;
    /**
     * Value of each cell by row and column; every entry is a binding value, and it is defVal where
     * nothing was stored.
     */
    private Double[][] initVals;
    /**
     * unit is the hexagon size; width and height hold the hex grid's measured extent in pixels.
     */
    private Double defVal, unit, width = 0d, height = 0d;
    /**
     * Set when a drag starts, so the release that ends the drag is not also taken as a click.
     */
    private boolean dragging = false;
    /**
     * curIdx is the binding index being painted; defColorIdx is zero-based.
     */
    private int curIdx, defColorIdx, numColors;

    public CellInit(RasterPropertyController rpc, CellContainer container) {
        this.rpc = rpc;
        rows = container.getRows();
        cols = container.getCols();
        initVals = new Double[rows][cols];
        colors = this.rpc.getColorBindings().toArray(new NMHeadless.ColorBinding[0]);
        numColors = this.rpc.getColorValue();
        for (int i = 0; i < numColors; i++) {
            valToColor.put(colors[i].value.get(), colors[i].color.get());
        }
        // The controller's default color is one-based, so a value of 1 selects binding 0.
        defColorIdx = this.rpc.getDefColorValue().intValue() - 1;
        defVal = colors[defColorIdx].value.get();
        init();

    }

    private void init() {
        // Values must be loaded first, because each shape's fill is looked up from initVals as the
        // shape is created.
        stringToMat(rpc.getModel().getInitString());

        if (!rpc.isHex()) {
            grid = new GridPane();
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    Rectangle rect = new Rectangle();
                    rect.setId(String.format("C%d:%d", i, j));
                    rect.setFill(valToColor.get(initVals[i][j]));
                    rect.setStroke(Color.DARKGRAY.darker());
                    rect.setStrokeWidth(0.5);
                    rect.setHeight(rpc.getModel().getRowSize() - 1);
                    rect.setWidth(rpc.getModel().getColSize() - 1);
                    // Each cell gets three handlers: drag start, release, and the full-drag enter
                    // events that startFullDrag sends to other nodes.
                    rect.setOnDragDetected(ev -> dragging(ev,rect));
                    rect.setOnMouseReleased(ev -> released(ev,rect));
                    rect.addEventHandler(MouseDragEvent.MOUSE_DRAG_ENTERED, ev -> over(ev,rect));
                    // GridPane takes the column before the row, so j comes first.
                    grid.add(rect, j, i);
                }
            }
            main = grid;
        }
        else {
            hexgrid = new Pane();
            stack = new StackPane();
            // Hexagon size is half the larger of the row size less one and the column size; for
            // example, row 21 and column 16 give 10.
            unit = Math.max(rpc.getModel().getRowSize().doubleValue() - 1, rpc.getModel().getColSize().doubleValue()) / 2.0;
            hexgrid.setStyle("-fx-background-color: transparent;");
            // Black backing rectangle behind the hexagons. It is made with the previous extent and
            // resized below once the new extent is measured.
            Rectangle rect = new Rectangle(width,height);
            rect.setFill(Color.BLACK);
            width = height = 0d;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Only positions that hexCheck accepts get a hexagon; the rest keep their
                    // matrix value but are not drawn.
                    if (AgentCellNetPane.hexCheck(i,j)) {
                        Hexagon hex = new Hexagon(i,j,unit,rpc.getOrient());
                        hex.setFill(valToColor.get(initVals[i][j]));
                        hex.setStroke(Color.DARKGRAY.darker());
                        hex.setStrokeWidth(0.5);
                        hex.setOnDragDetected(ev -> dragging(ev,hex));
                        hex.setOnMouseReleased(ev -> released(ev,hex));
                        hex.addEventHandler(MouseDragEvent.MOUSE_DRAG_ENTERED, ev -> over(ev,hex));
                        hexgrid.getChildren().add(hex);
                        // Tracks the largest right and bottom edges of all hexagons, which size
                        // the pane, the backing and the clip.
                        width = Math.max(width, hex.getBoundsInParent().getMaxX());
                        height = Math.max(height, hex.getBoundsInParent().getMaxY());
                    }
                }
            }
            rect.setWidth(width);
            rect.setHeight(height);
            hexgrid.setPrefSize(width, height);
            Rectangle box = new Rectangle(width, height);
            // The clip cuts off anything drawn beyond the measured extent.
            hexgrid.setClip(box);
            stack.getChildren().addAll(rect, hexgrid);
            main = stack;
        }
    }

    /**
     * init() builds a new pane, so the old one must be found in the layout and replaced. Clearing
     * the stored string first makes init() fill every cell with defVal.
     */
    private void resetAll(Event ev) {
        Pane oldMain = main;
        oldMain.getChildren().clear();
        rpc.getModel().setInitString("");
        init();
        // show the rebuilt grid in place of the cleared one
        int idx = top.getChildren().indexOf(oldMain);
        if (idx >= 0)
            top.getChildren().set(idx, main);
        ev.consume();
    }

    /**
     * main must already exist, which the constructor's call to init() ensures.
     */
    public void show() {
        Stage initStage = new Stage();
        initStage.setTitle("Initialize Display");
        initStage.initModality(Modality.WINDOW_MODAL);
        initStage.initOwner(rpc.getDialogStage());
        initStage.setResizable(false);
        resetBut.setText("Reset");
        resetBut.setOnAction(this::resetAll);

        top.setStyle("-fx-alignment: center; -fx-spacing: 5px; -fx-padding: 0 0 5 0;");
        top.getChildren().addAll(main, resetBut);

        Scene s = new Scene(top);
        initStage.setScene(s);

        initStage.showAndWait();

        String jsonString = matToString();
        rpc.getModel().setInitString(jsonString);
    }

    /**
     * Expects an object whose keys are binding values formatted with three decimals, such as
     * "2.000" for value 2, each holding an array of cell ids. Keys that match no binding are
     * ignored, and since every cell starts at defVal, an empty string leaves a uniform grid.
     */
    private void stringToMat(String jsonString) {
        for (int i = 0; i < initVals.length; i++) {
            for (int j = 0; j < initVals[i].length; j++) {
                initVals[i][j] = defVal;
            }
        }

        if (jsonString.isEmpty())
            return;
        JsonReader rdr = Json.createReader(new StringReader(jsonString));
        JsonObject obj = rdr.readObject();
        rdr.close();

        String[] dVals;

        for (NMHeadless.ColorBinding p : colors) {
            Double val = p.value.get();
            JsonArray arr = obj.getJsonArray(String.format("%1.3f",val));
            if (arr != null) {
                dVals = Arrays.asList(arr.toArray(new JsonString[0])).stream().map(p1 -> p1.getString()).toArray(String[]::new);
                valToCell.put(val, dVals);
            }
        }

        // Each listed id sets its cell to that key's value.
        for (Double key : valToCell.keySet()) {
            dVals = valToCell.get(key);
            for (String s : dVals) {
                Integer[] coords = idToCoords(s);
                initVals[coords[0]][coords[1]] = key;
            }
        }
    }

    /**
     * Builds one array per non-default binding and adds to it each cell whose value is not defVal.
     * With values 0, 1 and 2, default 0 and numColors 3, a grid whose only non-default cell (2,5)
     * holds 1 gives "1.000" with ["C2:5"] and "2.000" with an empty array.
     */
    private String matToString() {
        HashMap<Double,JsonArrayBuilder> map = new HashMap<>();
        for (int i = 0; i < colors.length; i++) {
            if (i == defColorIdx)
                continue;
            map.put(colors[i].value.get(), Json.createArrayBuilder());
        }


        for (int i = 0; i < initVals.length; i++) {
            for (int j = 0; j < initVals[i].length; j++) {
                Double val = initVals[i][j];
                // Cells whose value has no array, such as the default, are left out.
                if ((val.doubleValue() != defVal.doubleValue()) && (map.get(val) != null)) {
                    map.get(val).add(String.format("C%d:%d",i,j));
                }
            }
        }

        JsonObjectBuilder jb = Json.createObjectBuilder();
        // Only bindings below numColors are output; the default binding has no array and is
        // skipped.
        for (int i = 0; i < numColors; i++) {
            NMHeadless.ColorBinding p = colors[i];
            Double key = p.value.get();
            JsonArrayBuilder ab;
            if ((ab = map.get(key)) != null) {
                jb.add(String.format("%1.3f",key), ab);
            }
        }
        return jb.build().toString();
    }

    /**
     * Remembers the start cell's color for over() to paint with. startFullDrag is needed for other
     * shapes to receive MOUSE_DRAG_ENTERED.
     */
    private void dragging(Event event, Shape shape) {
        dragging = true;
        shape.startFullDrag();
        curIdx = getColorIdx(idToCoords(shape.getId()));
        event.consume();
    }

    private void over(MouseDragEvent event, Shape shape) {
        // Ignores enter events that do not belong to a drag started here.
        if (!dragging)
            return;
        Integer[] coords = idToCoords(shape.getId());
        initVals[coords[0]][coords[1]] = colors[curIdx].value.get();
        shape.setFill(colors[curIdx].color.get());
        event.consume();
    }

    // A plain click (no drag) cycles the cell to the next color.
    private void released(Event event, Shape shape) {
        if (dragging) {
            dragging = false;
            return;
        }
        Integer[] coords = idToCoords(shape.getId());
        // Wraps to the first color after the last: with three colors, index 2 goes to 0.
        curIdx = (getColorIdx(coords) + 1) % numColors;
        initVals[coords[0]][coords[1]] = colors[curIdx].value.get();
        shape.setFill(colors[curIdx].color.get());
        event.consume();
    }

    /**
     * Linear search for the binding whose value equals the cell's value; returns colors.length
     * when none matches.
     */
    private Integer getColorIdx(Integer[] coords) {
        Double d = initVals[coords[0]][coords[1]];
        int i = 0;
        while (i < colors.length && colors[i].value.get() != d.doubleValue()) {
            i++;
        }
        return i;
    }

    /**
     * Drops the first character and splits the rest at the colon, so "C3:12" gives row 3 and
     * column 12.
     */
    public Integer[] idToCoords(String id) {
        String[] tmp = id.substring(1).split(":");
        Integer row = Integer.parseInt(tmp[0]);
        Integer col = Integer.parseInt(tmp[1]);
        return new Integer[] {row, col};
    }

    /**
     * Polygon centered on its own origin and moved into place by a translate; size is the distance
     * from the center to a corner.
     */
    public static class Hexagon extends Polygon {

        public static final Double Root3 = Math.sqrt(3);
        public static final Double Root32 = Root3 / 2.0;
        protected Double sz;
        protected Double cx = 0.0;
        protected Double cy = 0.0;
        private BoundingBox bounds;
        public int row, col;

        public Hexagon(int row, int col, Double size, CellContainer.Orient orient) {
            this.row = row; this.col = col; this.sz = size;
            setId(AgentCellNetPane.idMaker(row,col));
            Double halfSize = size/2.0;
            // Distance from the center to an edge midpoint, which is size times √3/2.
            Double rSize = size * Root32;
            bounds = (orient == CellContainer.Orient.FLAT) ? new BoundingBox(-size,-rSize,2.0*size,2.0*rSize): new BoundingBox(-rSize,-size,2.0*rSize,2.0*size);
            // Flat hexagons have two corners on the x-axis and pointy ones two on the y-axis.
            getPoints().addAll(
                    (orient == CellContainer.Orient.FLAT) ? new Double[]{
                            -halfSize, -rSize,
                            halfSize, -rSize,
                            size, 0.0,
                            halfSize, rSize,
                            -(halfSize), rSize,
                            -size, 0.0
                    } : new Double[]{
                            -(rSize), -(halfSize),
                            0.0, -size,
                            rSize, -(halfSize),
                            rSize, halfSize,
                            0.0,size,
                            -(rSize), halfSize
                    }
            );
            // The translate moves the center to the cell's place, and the bounds are replaced by a
            // box around that center. A flat hexagon of size 10 at row 2, column 3 is centered at
            // (55, about 25.98). Pointy ones step size times √3/2 per column and 1.5 times size
            // per row.
            switch (orient) {
                case FLAT:
                    cx = size*(1.0+(col* 3.0/2.0));
                    cy = size*(Root32+row*Root32);
                    setTranslateX(cx);
                    setTranslateY(cy);
                    bounds = new BoundingBox(cx-size, cy-rSize, 2.0 * size, size * Root3);
                    break;
                case POINTY:
                    cx = size*(Root32+col*Root32);
                    cy = size*(1.0+row*3.0/2.0);
                    setTranslateX(cx);
                    setTranslateY(cy);
                    bounds = new BoundingBox(cx-rSize, cy-size, size * Root3, 2.0 * size);
                    break;
            }
        }

        /**
         * Takes a point in parent coordinates and subtracts the layout offset and translate to get
         * local coordinates, then tests it against the polygon.
         */
        public boolean contains1(double x, double y) {
            double lx = x - getLayoutX() - getTranslateX();
            double ly = y - getLayoutY() - getTranslateY();
            Point2D point = new Point2D(lx, ly);
            return contains(point);
        }

        /**
         * Taken from the translated bounds: 2 times size wide for flat hexagons, size times √3
         * wide for pointy ones.
         */
        public Double getWidth() {
            return bounds.getWidth();
        }

        public Double getHeight() {
            return bounds.getHeight();
        }

        public BoundingBox getBounds() {
            return bounds;
        }
    }
}
