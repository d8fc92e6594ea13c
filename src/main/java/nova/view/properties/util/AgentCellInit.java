/*
 * A modal JavaFX editor for the starting cell values and agent placements of a grid simulation,
 * shown as a square or hexagonal grid. It reads the model's cell and agent init strings (JSON)
 * into the matrix initCellVals and the list initAgentVals. It draws shapes from that data and lets
 * mouse events change it. After the window closes, show writes both structures back to the model
 * as JSON. The constructor must fill the colour tables and the default value before init runs, and
 * init must create the agent layer before agents are loaded into it.
 */
package nova.view.properties.util;

import MIRITO.comp.plugin.jfx.AgentCellNetPane;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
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

import nova.model.components.NMHeadless;
import nova.model.components.SimContainer;
import nova.view.properties.AgentViewerXPropertyController;

public class AgentCellInit {

	/**
	 * One agent's stored state: id, grid position cx/cy (column, row), an index into acolors and a
	 * radius. ix/iy are set equal to cx/cy for new agents and are otherwise only saved and loaded.
	 * circle is the node drawn for it; the circle's user data points back here so a click can find
	 * the data.
	 */
	class AgentDataX {
		int id, colorIdx, r;
		double ix, iy, cx, cy;

		public Circle circle;

		public AgentDataX(int id, double cx, double cy, int colorIdx, int r,
				double ix, double iy) {
			this.id = id;
			this.cx = cx;
			this.cy = cy;
			this.colorIdx = colorIdx;
			this.r = r;
			this.ix = ix;
			this.iy = iy;
		}

		/**
		 * Hex layout uses unit-based centres, e.g. unit 10, cx 2 gives centerX 10*(1+3) = 40.
		 * Square layout uses the cell's top-left corner, e.g. colSize 20, cx 3 gives 60, and
		 * getCircle then adds the radius.
		 */
		public Circle createCircle() {
			// determine circle center
			double centerX, centerY;
			if (axpc.isHex()) {
				centerX = unit * (1 + 1.5 * cx);
				centerY = unit
						* (CellInit.Hexagon.Root32 + cy * CellInit.Hexagon.Root32);
			} else {
				centerX = Math.floor(cx) * colSize;
				centerY = Math.floor(cy) * rowSize;
			}
			circle = getCircle(id, centerX, centerY, acolors[colorIdx], r);
			return circle;
		}

		private Circle getCircle(Integer id, double centerX, double centerY,
								 Color color, Integer radius) {
			Circle c = new Circle();
			c.setId(id.toString());
			// Only square cells are offset by the radius, so the circle's bounding box starts at
			// the cell corner; hex centres are already cell centres.
			c.setCenterX(centerX + (axpc.isHex() ? 0 : radius));
			c.setCenterY(centerY + (axpc.isHex() ? 0 : radius));
			c.setFill(color);
			c.setRadius(radius);
			c.setUserData(this);
			c.addEventFilter(MouseEvent.MOUSE_CLICKED, event ->
					circleClicked(event));
			return c;
		}
	}

	private final AgentViewerXPropertyController axpc;

	private int rows, cols;
	private NMHeadless.ColorBinding[] cColorBindings, aColorBindings;

	private int numCellColors;
	private int numAgentColors;

	/**
	 * Filled by stringToMat: each cell value maps to the cell ids listed under it in the JSON.
	 */
	private HashMap<Double, String[]> valToCell = new HashMap<>();
	private HashMap<Double, Color> valToCellColor = new HashMap<>();
	private HashMap<Double, Color> valToAgentColor = new HashMap<>();

	private GridPane grid;
	private StackPane stack;

	private Pane hexgrid;
	private Pane cellmain;

	private AnchorPane rect;
	private StackPane main;

	private VBox top = new VBox();
	private Button resetBut = new Button();

	/**
	 * rows x cols matrix of current cell values; this, not the shapes, is what matToString
	 * serialises.
	 */
	private Double[][] initCellVals;
	/**
	 * Agents in id order; circleClicked renumbers them after a removal.
	 */
	private ArrayList<AgentDataX> initAgentVals = new ArrayList<>();

	private Double defCellVal;
	private Double unit;
	/**
	 * Only the hex branch of init computes these, from the farthest hexagon bounds.
	 */
	private Double width = 0.0, height = 0.0;

	/* for dragging to square cell values */
	private boolean dragging = false;
	/**
	 * Binding index being painted during a drag, or the one just chosen by a click.
	 */
	private int curCellIdx;
	/**
	 * Zero-based form of the one-based default-colour spinner value, e.g. 1 gives 0.
	 */
	private int defCellColorIdx;

	/* for doling out circle ids */
	private int curAgentId = 0;

	/* default radius for agents */
	private int radius;

	private double rowSize;
	private double colSize;

	private Color[] acolors;
	/**
	 * Searched one by one in rectClicked to find the hexagon under a click.
	 */
	private HashSet<CellInit.Hexagon> hexes;

	public AgentCellInit(AgentViewerXPropertyController axpc, SimContainer container) {
		this.axpc = axpc;
		this.rows = container.getRows();
		this.cols = container.getCols();
		this.rowSize = this.axpc.getModel().getRowSize();
		this.colSize = this.axpc.getModel().getColSize();
		// Hex size, e.g. rowSize 21 and colSize 16 give max(20, 16) / 2 = 10.
		this.unit = Math.max(this.axpc.getModel().getRowSize() - 1,
				this.axpc.getModel().getColSize()) / 2.0;
		this.cColorBindings = this.axpc.getCellColorBindings().toArray(
				new NMHeadless.ColorBinding[0]);
		this.aColorBindings = this.axpc.getAgentColorBindings().toArray(
				new NMHeadless.ColorBinding[0]);
		this.acolors = Arrays.asList(this.aColorBindings).stream()
				.map(b -> b.color.get()).toArray(Color[]::new);
		this.defCellColorIdx = this.axpc.getCellDefColorValue().intValue() - 1;
		this.initCellVals = new Double[this.rows][this.cols];

		this.numCellColors = this.axpc.getCellColorSpinValue();
		this.numAgentColors = this.axpc.getAgentColorSpinValue();

		this.radius = this.axpc.getModel().getRadius();

		// Only the first numCellColors bindings get a colour mapping, so the spinner value must
		// not exceed the number of bindings.
		for (int i = 0; i < this.numCellColors; i++) {
			this.valToCellColor.put(this.cColorBindings[i].value.get(),
					this.cColorBindings[i].color.get());
		}

		for (int i = 0; i < this.numAgentColors; i++) {
			this.valToAgentColor.put(this.aColorBindings[i].value.get(),
					this.aColorBindings[i].color.get());
		}

		// The default value must be set before init, because stringToMat starts every cell at it.
		this.defCellVal = this.cColorBindings[this.defCellColorIdx].value.get();

		init();
	}

	private void init() {

		// transparent layer holding the agent circles
		this.rect = new AnchorPane();
		rect.setStyle("-fx-background-color: transparent;");

		// Loading must follow creating rect: stringToVec adds each loaded agent's circle to it.
		stringToMat(this.axpc.getModel().getCellInitString());
		stringToVec(this.axpc.getModel().getAgentInitString());

		main = new StackPane();

		if (!this.axpc.isHex()) {
			this.grid = new GridPane();

			for (int i = 0; i < this.rows; i++) {
				for (int j = 0; j < this.cols; j++) {
					Rectangle r = new Rectangle();
					// The id "Ci:j" ties the shape back to its matrix cell; the drag and click
					// handlers parse it with idToCoords.
					r.setId(String.format("C%d:%d", i, j));
					r.setFill(this.valToCellColor.get(this.initCellVals[i][j]));
					r.setStroke(Color.DARKGRAY.darker());
					r.setStrokeWidth(0.5);
					r.setHeight(this.axpc.getModel().getRowSize() - 1);
					r.setWidth(this.axpc.getModel().getColSize() - 1);

					// startFullDrag in dragging lets other cells receive MOUSE_DRAG_ENTERED, so a
					// drag paints every cell it crosses.
					r.addEventFilter(MouseEvent.DRAG_DETECTED,
							event -> dragging(event, r));
					r.addEventFilter(MouseEvent.MOUSE_RELEASED,
							event -> released(event, r));
					r.addEventFilter(MouseDragEvent.MOUSE_DRAG_ENTERED,
							event -> over(event, r));
					grid.add(r, j, i);
				}
			}
			cellmain = grid;
		} else {

			hexgrid = new Pane();
			stack = new StackPane();
			this.hexes = new HashSet<>();

			hexgrid.setStyle("-fx-background-color: transparent;");
			this.width = this.height = 0.0;

			for (int i = 0; i < this.rows; i++) {
				for (int j = 0; j < this.cols; j++) {
					// Only positions passing hexCheck get a hexagon; the rest keep their matrix
					// value but have no shape.
					if (AgentCellNetPane.hexCheck(i, j)) {

						CellInit.Hexagon hexagon = new CellInit.Hexagon(i, j, this.unit,
								this.axpc.getOrient());
						this.hexes.add(hexagon);
						hexagon.setFill(this.valToCellColor
								.get(this.initCellVals[i][j]));
						hexagon.setStroke(Color.DARKGRAY.darker());
						hexagon.setStrokeWidth(0.5);
						// The handlers parse the hexagon's id with idToCoords, so it must have the
						// "Ci:j" form.
						hexagon.setOnDragDetected(
								event -> dragging(event, hexagon));
						hexagon.setOnMouseReleased(
								event -> released(event, hexagon));
						hexagon.addEventHandler(
								MouseDragEvent.MOUSE_DRAG_ENTERED,
								event -> over(event, hexagon));
						this.hexgrid.getChildren().add(hexagon);
						this.width = Math.max(this.width,
								hexagon.getBoundsInParent().getMaxX());
						this.height = Math.max(this.height,
								hexagon.getBoundsInParent().getMaxY());
					}
				}
			}
			// A black rectangle fills the gaps behind the hexagons, and the clip cuts off anything
			// beyond the farthest bounds.
			Rectangle cells = new Rectangle(this.width, this.height);
			cells.setFill(Color.BLACK);
			hexgrid.setPrefSize(this.width, this.height);

			// clip hexgrid to size of outline
			Rectangle stackClip = new Rectangle(this.width, this.height);
			hexgrid.setClip(stackClip);

			stack.getChildren().addAll(cells, hexgrid);
			this.cellmain = stack;
		}

		this.rect.setPrefSize(this.width, this.height);

		// Adding the agent layer second puts it above the cells in the StackPane.
		main.getChildren().addAll(cellmain, this.rect);

		main.setPrefSize(this.width, this.height);

		// New agents are added only on a shift-click.
		rect.setOnMouseClicked(event -> {
			if (event.isShiftDown())
				rectClicked(event);
		});

		// The agent layer ignores the mouse by default so clicks reach the cells. Its circles are
		// inside it, so they also react only while Shift is held.
		rect.setMouseTransparent(true);
		rect.toFront();

		// set mouse transparency for agent rectangle
		top.setOnKeyPressed(
				event -> rect
						.setMouseTransparent(!event.getCode().equals(KeyCode.SHIFT)));

		top.setOnKeyReleased(event -> rect.setMouseTransparent(true));
	}

	/**
	 * Empties both model strings before init, so init rebuilds a grid with every cell at the
	 * default value and no agents. A new main pane is then put into top in place of the old one.
	 */
	private void resetAll(Event event) {
		// this clears strings completely and reverts to no agents and
		// default values for all cells
		this.axpc.getModel().setCellInitString("");
		this.axpc.getModel().setAgentInitString("");

		// reset id for agents and redoes layout
		this.curAgentId = 0;

		init();

		top.getChildren().removeAll();
		top.getChildren().setAll(this.main, this.resetBut);

		event.consume();
	}

	/**
	 * showAndWait blocks until the window closes. Both strings are then written back, however the
	 * window was closed.
	 */
	public void show() {
		Stage stage = new Stage();
		stage.setTitle("Initialize Display");
		stage.initModality(Modality.WINDOW_MODAL);
		stage.initOwner(this.axpc.getDialogStage());
		stage.setResizable(false);

		this.resetBut.setText("Reset");
		this.resetBut.setOnAction(event -> resetAll(event));

		// add reset button to top after vis pane
		top.setStyle("-fx-alignment: center; -fx-spacing: 5px;" +
				" -fx-padding: 0 0 5 0;");

		top.getChildren().addAll(main, this.resetBut);

		Scene scene = new Scene(top);

		stage.setScene(scene);
		main.requestFocus();
		stage.showAndWait();

		// set string representations of matrix and vector data
		String s = matToString();
		this.axpc.getModel().setCellInitString(s);

		s = vecToString();
		this.axpc.getModel().setAgentInitString(s);
	}

	/**
	 * Expects a JSON object keyed by a binding value formatted "%1.3f", each holding cell ids,
	 * e.g. {"2.000":["C0:1"]} sets cell (0,1) to 2.0. An empty string leaves every cell at the
	 * default.
	 */
	private void stringToMat(String matrixString) {

		// start with every cell at the default value
		for (int i = 0; i < this.initCellVals.length; i++) {
			for (int j = 0; j < this.initCellVals[i].length; j++) {
				this.initCellVals[i][j] = this.defCellVal;
			}
		}

		if (matrixString.isEmpty()) {
			return;
		}

		JsonReader matrixReader = Json.createReader(new StringReader(
				matrixString));
		JsonObject mat = matrixReader.readObject();
		matrixReader.close();

		for (NMHeadless.ColorBinding cb : this.cColorBindings) {
			Double cellVal = cb.value.get();
			JsonArray cellarr = mat
					.getJsonArray(String.format("%1.3f", cellVal));
			// Values with no key in the JSON are skipped, and their cells stay at the default.
			if (cellarr == null) {
				continue;
			}
			String[] cellLocIds = Arrays.asList(cellarr
					.toArray(new JsonString[0])).stream()
					.map(a -> a.getString()).toArray(String[]::new);
			this.valToCell.put(cellVal, cellLocIds);
		}

		// set each listed cell id to its value in the matrix
		for (Double val : this.valToCell.keySet()) {
			String[] cellIds = this.valToCell.get(val);

			for (String id : cellIds) {
				Integer[] coords = idToCoords(id);
				this.initCellVals[coords[0]][coords[1]] = val;
			}
		}
	}

	/**
	 * Writes only non-default cells, but every non-default binding gets a key, even with an empty
	 * array, e.g. {"1.000":["C0:0"],"3.000":[]}.
	 */
	private String matToString() {
		// one array of cell ids per non-default value
		HashMap<Double, JsonArrayBuilder> cellVecs = new HashMap<>();
		for (int i = 0; i < this.cColorBindings.length; i++) {
			if (i == this.defCellColorIdx)
				continue;

			cellVecs.put(this.cColorBindings[i].value.get(),
					Json.createArrayBuilder());
		}

		for (int i = 0; i < this.initCellVals.length; i++) {
			for (int j = 0; j < this.initCellVals[i].length; j++) {
				Double val = this.initCellVals[i][j];

				// Compares primitives; comparing the boxed Doubles with == would test identity.
				if (val.doubleValue() == this.defCellVal.doubleValue())
					continue;

				// Each non-default cell value must equal one of the bindings' values, since only
				// those have a builder here.
				JsonArrayBuilder jab = cellVecs.get(val);
				jab.add(String.format("C%d:%d", i, j));
			}
		}

		JsonObjectBuilder mat = Json.createObjectBuilder();

		for (int i = 0; i < this.numCellColors; i++) {
			if (i == this.defCellColorIdx)
				continue;
			Double val = this.cColorBindings[i].value.get();
			JsonArrayBuilder jab = cellVecs.get(val);
			mat.add(String.format("%1.3f", val), jab);
		}

		return mat.build().toString();
	}

	/**
	 * Records the colour of the cell where the drag began; over then copies it to each cell the
	 * drag enters.
	 */
	private void dragging(Event event, Shape node) {
		this.dragging = true;
		node.startFullDrag();
		this.curCellIdx = getColorIdx(idToCoords(node.getId()));
		event.consume();
	}

	private void over(MouseDragEvent event, Shape node) {
		// Drag-entered events that did not begin with a drag from a cell are ignored.
		if (!this.dragging) {
			return;
		}
		Integer[] coords = idToCoords(node.getId());
		this.initCellVals[coords[0]][coords[1]] = this.cColorBindings[this.curCellIdx].value
				.get();
		node.setFill(this.cColorBindings[this.curCellIdx].color.get());
		event.consume();
	}

	private void released(Event event, Shape node) {
		// A release that ends a drag only clears the flag; only a plain click cycles the colour.
		if (this.dragging) {
			this.dragging = false;
			return;
		}
		Integer[] coords = idToCoords(node.getId());
		int colorIdx = getColorIdx(coords);
		// cycle through the cell colors
		this.curCellIdx = (colorIdx + 1) % this.numCellColors;
		this.initCellVals[coords[0]][coords[1]] = this.cColorBindings[this.curCellIdx].value
				.get();
		node.setFill(this.cColorBindings[this.curCellIdx].color.get());
		event.consume();
	}

	/**
	 * Linear search with exact double equality; if no binding matches, it returns the number of
	 * bindings.
	 */
	private Integer getColorIdx(Integer[] coords) {
		Double val = this.initCellVals[coords[0]][coords[1]];
		// index of the binding holding this cell's value
		int colorIdx = 0;
		for (; colorIdx < this.cColorBindings.length; colorIdx++) {
			if (this.cColorBindings[colorIdx].value.get() == val.doubleValue()) {
				return colorIdx;
			}
		}
		return colorIdx;
	}

	/**
	 * Drops the first character and splits on ':', e.g. "C12:5" gives [12, 5] as row, column.
	 */
	public Integer[] idToCoords(String id) {
		String[] coords = id.substring(1).split(":");
		Integer x = Integer.parseInt(coords[0]);
		Integer y = Integer.parseInt(coords[1]);
		return new Integer[] { x, y };
	}

	/**
	 * Expects a JSON array of objects with numeric id, cx, cy, colorIdx, r, ix and iy; an empty
	 * string means no agents.
	 */
	private void stringToVec(String vectorString) {
		this.initAgentVals.clear();

		if (vectorString.isEmpty()) {
			return;
		}

		JsonReader vecReader = Json.createReader(new StringReader(vectorString));
		JsonArray vec = vecReader.readArray();
		vecReader.close();

		for (JsonObject a : vec.toArray(new JsonObject[0])) {
			AgentDataX ada = new AgentDataX(a.getJsonNumber("id").intValue(),
					a.getJsonNumber("cx").doubleValue(),
					a.getJsonNumber("cy").doubleValue(),
					a.getJsonNumber("colorIdx").intValue(), a
							.getJsonNumber("r").intValue(),
					a.getJsonNumber("ix").doubleValue(),
					a.getJsonNumber("iy").doubleValue());
			Circle circle = ada.createCircle();
			rect.getChildren().add(circle);

			// next free id comes after the highest loaded one
			this.curAgentId = Math.max(this.curAgentId, ada.id + 1);
			this.initAgentVals.add(ada);
		}
	}

	/**
	 * Writes the same keys that stringToVec reads, in list order.
	 */
	private String vecToString() {
		JsonArrayBuilder jab = Json.createArrayBuilder();
		for (AgentDataX d : this.initAgentVals) {
			JsonObjectBuilder job = Json.createObjectBuilder();
			job.add("id", d.id).add("cx", d.cx).add("cy", d.cy)
					.add("colorIdx", d.colorIdx).add("r", d.r).add("ix", d.ix)
					.add("iy", d.iy);
			jab.add(job.build());
		}
		return jab.build().toString();
	}

	/**
	 * In hex mode the hexagon containing the point is found by search, and a click outside every
	 * hexagon adds nothing. In square mode the cell is found by division, e.g. x 47 with colSize
	 * 20 gives column 2. New agents start with colour 0 and the default radius.
	 */
	private void rectClicked(MouseEvent event) {
		// determine row, col, create agent data
		double cx, cy;

		if (this.axpc.isHex()) {
			double x = event.getX();
			double y = event.getY();

			CellInit.Hexagon hex = null;
			Iterator<CellInit.Hexagon> iter = this.hexes.iterator();
			while (iter.hasNext()) {
				CellInit.Hexagon next = iter.next();
				// contains1 is tested in the agent layer's coordinates, which match the hex pane
				// because both panes have the same size and origin in the StackPane.
				if (next.contains1(x, y)) {
					hex = next;
					break;
				}
			}
			if (hex == null) {
				return;
			}

			Integer[] coords = idToCoords(hex.getId());

			// column as x, row as y
			cx = coords[1];
			cy = coords[0];
		} else {
			cx = Math.floor(event.getX() / this.colSize);
			cy = Math.floor(event.getY() / this.rowSize);
		}

		AgentDataX ada = new AgentDataX(this.curAgentId++, cx, cy, 0, this.radius,
				cx, cy);
		this.initAgentVals.add(ada);
		Circle circle = ada.createCircle();
		rect.getChildren().add(circle);
		event.consume();
	}

	/**
	 * Each click moves the agent to its next colour; a click on the last colour removes it
	 * instead. E.g. with three colours, index 2 becomes 3, which is not below 3, so the agent is
	 * removed.
	 */
	private void circleClicked(MouseEvent event) {
		Circle circle = (Circle) event.getSource();
		AgentDataX ada = (AgentDataX) circle.getUserData();

		int colorIdx = ada.colorIdx;
		colorIdx++;
		if (colorIdx < this.numAgentColors) {
			ada.colorIdx = colorIdx;
			circle.setFill(this.acolors[colorIdx]);
			// Consuming the event here stops the shift-click from also reaching rect's handler,
			// which would add a new agent.
			event.consume();
			return;
		}

		// past the last color: remove the agent
		rect.getChildren().remove(circle);
		this.initAgentVals.remove(ada);

		// must renumber and reset AgentDataX ids for all agents after removal
		// so that ids are in order again (0, 1, ...)
		int id = 0;
		for (AgentDataX a : this.initAgentVals) {
			a.id = id++;
		}

		// After renumbering, the next free id equals the agent count.
		this.curAgentId = this.initAgentVals.size();

		event.consume();
	}
}
