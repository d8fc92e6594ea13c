/*
 * Lets the user place agents on a pane sized to the grid in a modal window, and stores them in the
 * model's init string as a JSON array. The constructor reads the grid size, the cell sizes, the
 * radius and the colors from the controller. It then parses any stored string into AgentData
 * entries, each drawn as a circle. A click on empty space adds an agent, while a click on a circle
 * advances its color or deletes it. initVals and the pane's children change together in every
 * handler, and show() writes the list back once the window closes.
 */
package nova.view.properties.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import nova.model.components.AgentContainer;
import nova.model.components.NMComponent;
import nova.model.components.NMHeadless;
import nova.view.properties.AgentViewerPropertyController;

public class AgentInit {

    private final AgentViewerPropertyController apc;
    private NMHeadless.ColorBinding[] colorBindings;
    private HashMap<Double,Color> valToColor = new HashMap<>();
    private int rows, cols;
    private double rowSize, colSize;
    private ArrayList<AgentData> initVals = new ArrayList<>();

    private Color cellColor;
    /**
     * Fill colors indexed by AgentData.colorIdx, taken from every binding, although clicking only
     * reaches the first numColors of them.
     */
    private Color[] colors;

    /**
     * Id for the next agent made by a click. After parsing it is one past the largest stored id,
     * and after a deletion it equals the number of agents.
     */
    private int curId = 0;
    private int radius;
    private int numColors;

    private AnchorPane rect;

    private VBox top = new VBox();
    private Button resetBut = new Button();

    public AgentInit(AgentViewerPropertyController apc, AgentContainer container) {
        this.apc = apc;
        rows = container.getRows();
        cols = container.getCols();
        colorBindings = this.apc.getColorBindings().toArray(new NMHeadless.ColorBinding[0]);
        colors = Arrays.asList(colorBindings).stream().map(p -> p.color.get()).toArray(Color[]::new);
        numColors = this.apc.getColorSpinValue();
        radius = this.apc.getModel().getRadius();
        // Assumes numColors does not exceed the number of bindings, since colorBindings is indexed
        // up to it.
        for (int i = 0; i < numColors; i++) {
            valToColor.put(colorBindings[i].value.get(), colorBindings[i].color.get());
        }
        cellColor =this.apc.getModel().getCellColor();
        rect = new AnchorPane();
        rowSize = this.apc.getModel().getRowSize();
        colSize = this.apc.getModel().getColSize();
        // The pane measures columns times column width by rows times row height. Agent positions
        // kept in cell units therefore map back to pixels by multiplying.
        rect.setPrefSize(colSize * cols, rowSize * rows);
        rect.setStyle(String.format("-fx-background-color: %s;", NMComponent.webColor(cellColor)));
        rect.setOnMouseClicked(this::rectClicked);
        // Must run after colSize, rowSize and colors are set, because creating each circle scales
        // by them and looks up its color.
        stringToVec(this.apc.getModel().getInitString());
    }

    /**
     * stringToVec on an empty string only clears initVals and returns, so curId stays 0 and the
     * next click makes agent 0.
     */
    private void resetAll(Event ev) {
        rect.getChildren().clear();
        apc.getModel().setInitString("");
        curId = 0;
        stringToVec(apc.getModel().getInitString());
        ev.consume();
    }

    /**
     * Blocks in showAndWait until the modal window closes and only then saves the edited agents,
     * so the model changes only on close.
     */
    public void show() {
        Stage initStage = new Stage();
        initStage.setTitle("Initialize Display");
        initStage.initModality(Modality.WINDOW_MODAL);
        initStage.initOwner(apc.getDialogStage());
        initStage.setResizable(false);
        resetBut.setText("Reset");
        resetBut.setOnAction(this::resetAll);

        top.setStyle("-fx-alignment: center; -fx-spacing: 5px; -fx-padding: 0 0 5 0;");
        top.getChildren().addAll(rect, resetBut);

        Scene s = new Scene(top);
        initStage.setScene(s);

        initStage.showAndWait();

        String jsonString = vecToString();
        apc.getModel().setInitString(jsonString);
    }


    /**
     * Expects a JSON array of objects, each holding the seven keys that vecToString writes. curId
     * is raised to the largest id seen and then to one past it, so ids 0, 4 and 2 give curId 5.
     */
    private void stringToVec(String jsonString) {
        initVals.clear();

        if (jsonString.isEmpty())
            return;
        JsonReader rdr = Json.createReader(new StringReader(jsonString));
        JsonArray arr = rdr.readArray();
        rdr.close();
        for (JsonObject obj : arr.toArray(new JsonObject[0])) {
            AgentData ad = new AgentData(
                    obj.getJsonNumber("id").intValue(),
                    obj.getJsonNumber("cx").doubleValue(),
                    obj.getJsonNumber("cy").doubleValue(),
                    obj.getJsonNumber("colorIdx").intValue(),
                    obj.getJsonNumber("r").intValue(),
                    obj.getJsonNumber("ix").doubleValue(),
                    obj.getJsonNumber("iy").doubleValue());
            Circle circle = ad.createCircle();
            rect.getChildren().add(circle);
            curId = Math.max(curId, ad.id);
            initVals.add(ad);
        }

        curId = curId + 1;
    }

    private String vecToString() {
        return vecToString(initVals);
    }

    /**
     * Writes one object per agent in list order, using the keys stringToVec reads back; being
     * static, it needs no window.
     */
    public static String vecToString(ArrayList<AgentData> vec) {
        JsonArrayBuilder aBuilder = Json.createArrayBuilder();
        for (AgentData ad : vec) {
            JsonObjectBuilder ab = Json.createObjectBuilder();
            ab.add("id", ad.id)
                    .add("cx", ad.cx)
                    .add("cy", ad.cy)
                    .add("colorIdx", ad.colorIdx)
                    .add("r", ad.r)
                    .add("ix", ad.ix)
                    .add("iy",ad.iy);
            aBuilder.add(ab.build());
        }
        return aBuilder.build().toString();
    }

    /**
     * Converts the click from pixels to cell units: with colSize 10 and rowSize 20, a click at
     * (45, 30) gives cx 4.5 and cy 1.5. The new agent starts at color 0 with the model's radius,
     * and its initial position ix, iy equals cx, cy.
     */
    private void rectClicked(MouseEvent mouseEvent) {
        double cx = mouseEvent.getX() / colSize;
        double cy = mouseEvent.getY() / rowSize;
        AgentData ad = new AgentData(curId++, cx, cy, 0, radius, cx, cy);
        initVals.add(ad);
        Circle circle = ad.createCircle();
        rect.getChildren().add(circle);
        mouseEvent.consume();
    }

    // Each click advances the agent's color; past the last color the agent is removed and ids are renumbered.
    private void circleClicked(MouseEvent mouseEvent) {
        // Reached through the event filter added in getCircle, so the source is the circle and its
        // user data is its AgentData.
        Circle circle = (Circle)mouseEvent.getSource();
        AgentData cad = (AgentData)circle.getUserData();
        int thisColor = cad.colorIdx;
        thisColor++;
        // With three colors, clicks take index 0 to 1 and then to 2, and the next click removes
        // the agent.
        if (thisColor < numColors) {
            cad.colorIdx = thisColor;
            circle.setFill(colors[thisColor]);
            // Consuming in the filter stops the click before the pane's handler, so clicking a
            // circle does not also add an agent.
            mouseEvent.consume();
        }
        else {
            rect.getChildren().remove(circle);
            initVals.remove(cad);
            // Ids are renumbered 0 to n-1 in list order and curId is set to the count, so the
            // saved ids have no gaps.
            int i = 0;
            for (AgentData ad : initVals) {
                ad.id = i++;
            }
            curId = initVals.size();
            mouseEvent.consume();
        }
    }

    /**
     * Inner class so circles can use the enclosing instance's sizes, colors and click handler; cx
     * and cy are in cell units, not pixels.
     */
    class AgentData {
        int id, colorIdx, r;
        double ix, iy;
        double cx,cy;
        public Circle circle;
        public AgentData(int id, double cx, double cy, int colorIdx, int r, double ix, double iy) {
            this.id = id;
            this.cx = cx;
            this.cy = cy;
            this.colorIdx = colorIdx;
            this.r = r;
            this.ix = ix;
            this.iy = iy;
        }
        /**
         * Scales the cell-unit position back to pixels and keeps the new circle in the circle
         * field.
         */
        public Circle createCircle() {
            double x = cx * colSize;
            double y = cy * rowSize;
            circle = getCircle(this.id, x, y, colors[colorIdx], r);
            return circle;
        }
        private Circle getCircle(Integer id, double x, double y, Color color, Integer r) {
            Circle circle = new Circle();
            circle.setId(id.toString());
            circle.setCenterX(x);
            circle.setCenterY(y);
            circle.setFill(color);
            circle.setRadius(r);
            // User data links the circle back to this AgentData for circleClicked.
            circle.setUserData(this);
            circle.addEventFilter(MouseEvent.MOUSE_CLICKED, AgentInit.this::circleClicked);
            return circle;
        }
    }
}
