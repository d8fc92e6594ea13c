/*
 * A JavaFX panel that draws a rows-by-cols grid of square cells with agent circles layered over it
 * in a clipped pane, and, when interactive, lets the user edit the starting state with the mouse.
 * initFX builds the scene graph, and reset runs init on the FX thread to create the cells and
 * attach the mouse handlers. addBirthsDeaths, updateAData and updateCData stage data that render
 * then applies on the FX thread, optionally animated by a Timeline. Mouse edits go into cbucket
 * (cell values) and abucket (initial agents) and are written as JSON into the properties map under
 * "initMat" and "initVec", which setPProperties parses back into the buckets.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.Plugin;
import MIRITO.comp.plugin.PL_AgentViewerX;
import MIRITO.comp.plugin.jfx.util.AgentViewerPane;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNSFXPanelFX;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;

/**
 * A grid of cells rendered as {@link Rectangle}s with agents drawn on top of it as {@link Circle}s.
 */
public class AgentViewerXPanel extends AgentCellNetPane implements AgentViewerPane {
	/**
	 * MINDURATION and MAXDURATION clamp positive animation durations in render; PAD is the inset
	 * in pixels around the whole panel.
	 */
	private final Integer MINDURATION = 10, MAXDURATION = 150, PAD = 5;
	private GridPane grid;
	private Pane cpane;
	private Group circles;
	/**
	 * Colour value of the cell where a press started; it is painted onto each cell the drag then
	 * crosses.
	 */
	private Double dragCol = null;
	/**
	 * scale divides cell colour values before they are stored in cbucket; both scale and locol are
	 * set by setScale.
	 */
	private double radius, scale = 1, locol = 0;
	private JNSFXPanelFX.ColorPair[] acolors, ccolors;
	private Color[] ccolors1;
	private Double[] cvalues;
	/**
	 * dragging is true between a press on a cell and the release; dragged is set by a drag so that
	 * the following click does not also rotate a cell; fsttime makes init attach the mouse
	 * handlers only once.
	 */
	private boolean dragging = false, dragged = false, interactive = false, tooltip = false, staticCell = false,
			useAgent = false, useCell = false, fsttime = true;
	/**
	 * Staged by addBirthsDeaths and copied by render before its FX task is scheduled.
	 */
	private Collection<AgentRec> births;
	private Collection<Integer> deaths;
	private Collection<AgentRec> myAData;
	private Collection<Plugin.CellPair> myCData;
	private int cDefCol;
	/**
	 * Shown agents by id; idToCell is keyed by idMaker(row, col), cbucket holds initial cell
	 * values by cell id, and abucket holds the initial agents by id.
	 */
	private HashMap<Integer, AgentRec> idToAgent = new HashMap<>();
	private HashMap<String, Cell> idToCell = new HashMap<>();
	private HashMap<String, Double> cbucket = new HashMap<>();
	private HashMap<Integer, AgentRec> abucket = new HashMap<>();
	/**
	 * JSON snapshots of the edited grid and agents under "initMat" and "initVec"; a null value
	 * marks a cleared state.
	 */
	private HashMap<String, String> properties = new HashMap<String, String>();
	private Controller controller; // Simulation controller
	private PL_AgentViewerX caller; // calling object

	/**
	 * Creation of this class by the constructor of its parent
	 * @param labelSE model handle of the label to display with this panel
	 * @param unit dimension in pixels of unit square/edge
	 * @param colorIndexSpec colorSpecs for the cells in the grid
	 * @param cValues values corresponding to each colorSpec
	 */
	public AgentViewerXPanel(StringExpression labelSE,
							 int rows, int cols, int unit, int duration, boolean images,
							 String[] atColorIndexSpec, String[] colorIndexSpec,
							 Double[] atValues, Double[] cValues,
							 double radius, boolean toolTip, String label, boolean interactive, int cDefCol, boolean staticCell,
							 boolean useAgent, boolean useCell, Controller c, PL_AgentViewerX pl, int seqNo, int levNo) {
		// The pixel size is cols*unit by rows*unit, so 30 columns and 20 rows at unit 10 give a
		// 300 by 200 pane.
		super(labelSE, label, rows, cols, unit, cols * unit, rows * unit, seqNo, levNo);
		// acolors stays null when no agent colour spec is given; ccolors pairs each cell value
		// with a colour, while ccolors1 holds the colours alone and supplies the default fill at
		// index cDefCol.
		acolors = atColorIndexSpec == null ? null : stringToColor(atValues, atColorIndexSpec);
		ccolors = stringToColor(cValues, colorIndexSpec);
		ccolors1 = stringToColor(colorIndexSpec);
		cvalues = cValues;
		this.interactive = interactive;
		this.useAgent = useAgent;
		this.useCell = useCell;
		this.radius = radius;
		caption = label;
		this.tooltip = toolTip;
		this.cDefCol = cDefCol;
		this.staticCell = staticCell;
		this.controller = c;
		this.caller = pl;
		// Keeps the FX runtime alive after its last window closes, so the panel can still be
		// scheduled on later.
		Platform.setImplicitExit(false);
	}

	/**
	 * Handler of mouse click in cellPan. There are three scenarios: Either add/rotate agent, or no cell edit for
	 * the diffusion pane (the cell colors are frozen), or change the cell's value and color
	 */
	private EventHandler<MouseEvent> cpaneClick = event -> {
		event.consume();
		// Shift-click, or any click when cells are static, acts on agents: it rotates the agent
		// under the pointer or adds one, then re-serializes the agent list.
		if (staticCell || event.isShiftDown()) { // click in the agentPan - rotate one
			agentRotate(event);
			recordVecInit();
			controller.setResettable();
			return;
		}
		// With a single cell colour there is nothing to cycle to.
		if (ccolors.length == 1) // no cell edit
			return;
		// The click that ends a drag is swallowed by clearing dragged, so the drag's last cell is
		// not rotated a second time.
		if (!dragged)
			objectFinder(event, idToCell.values(), c -> { Cell diff = c;
				diff.rotate();  cbucket.put(diff.id, diff.colorIdx / scale); });
		else
			dragged = false;
		// The matrix is re-serialized after each edit so that "initMat" matches the grid.
		recordMatInit();
		controller.setResettable();
	};

	private EventHandler<MouseEvent> cpaneDown = event -> {
		// A press on a cell starts a drag and captures that cell's colour value for cpaneDragged
		// to paint.
		if (!staticCell && !event.isShiftDown())
			objectFinder(event, idToCell.values(), c -> { dragging = true;  dragCol = c.colorIdx; });
		else
			return;
		event.consume();
		recordMatInit();
	};

	private EventHandler<MouseEvent> cpaneUp = event -> {
		if (staticCell || event.isShiftDown()) return;
		dragging = false;
		event.consume();
		recordMatInit();
		controller.setResettable();
	};

	private EventHandler<MouseEvent> cpaneDragged = event -> {
		// Moves that did not begin with a press on a cell are ignored.
		if (staticCell || event.isShiftDown() || !dragging) return;
		dragged = true;
		// find the cell where drag occurred
		objectFinder(event, idToCell.values(), c -> { Cell diff = c;
			// Every crossed cell gets the same captured value; cbucket stores it divided by scale.
			diff.setColorIdx(dragCol);  cbucket.put(diff.id, dragCol / scale); });
		event.consume();
		recordMatInit();
	};

	@Override
	public void initFX() {
		new JNSFXPanelFX.Synch(new Runnable() {
			@Override
			public void run() {
				grid = new GridPane();
				cpane = new Pane();
				// The clip keeps circles near the border from drawing outside the grid area.
				Rectangle clip = new Rectangle();
				clip.setWidth(width);
				clip.setHeight(height);
				cpane.setClip(clip);
				circles = new Group();
				cpane.getChildren().add(circles);
				grid.setStyle("-fx-effect: innershadow(three-pass-box, gray, 8, 0.5, 1, 1);");
				setPadding(new Insets(PAD, PAD, PAD, PAD));
				setPrefSize(width, height);
				// The extra 30 pixels of height leave room for the top bar holding the caption and
				// buttons.
				setMaxSize(width, height + 30);
				setMinSize(width, height + 30);
				BorderPane bPane = new BorderPane();
				bPane.setMaxSize(width, height + 30);
				StackPane sPane = new StackPane();
				sPane.setMaxSize(width, height);
				sPane.setMinSize(width, height);
				// cpane sits above the grid in the StackPane, so it receives the mouse events and
				// its circles are drawn over the cells.
				sPane.getChildren().addAll(grid, cpane);
				AnchorPane ap = new AnchorPane();
				if (interactive) { // define top control elements if pane is interactive
					ButtonBar bb = new ButtonBar();
					Button clrA = new Button("Clear Agents"), clrC = new Button("Clear Cells");
					// Clear Agents drops both the initial and the shown agents, records the now
					// empty agent list and asks the controller to reset.
					clrA.setOnAction(ev -> {
						abucket.clear();
						properties.put("initVec", null);
						idToAgent.clear();
						recordVecInit();
						controller.doReset();
					});
					// Clear Cells repaints every cell with cvalues[cDefCol]; the null "initMat" is
					// then replaced by the all-default grid, whose colour lists are all empty.
					clrC.setOnAction(ev -> {
						cbucket.clear(); caller.setEmpty();
						properties.put("initMat", null);
						for (Cell ac : idToCell.values())
							ac.setColorIdx(cvalues[cDefCol]);
						recordMatInit();
						controller.doReset();
					});
					Button[] buttons = new Button[]{ clrA, clrC };
					for (int i = 0; i < 2; i++) {
						Button b = buttons[i];
						b.setStyle("-fx-font-size: 9;");
						bb.getButtons().add(b);
					}
					AnchorPane.setRightAnchor(bb, 0.0);
					ap.getChildren().add(bb);
				}
				if (caption != null) {
					Label l = new Label(caption);
					l.setPadding(new Insets(0, 0, 3, 0));
					AnchorPane.setLeftAnchor(l, 0.0);
					ap.getChildren().add(l);
				}
				bPane.setTop(ap);
				bPane.setCenter(sPane);
				getChildren().add(bPane);
			}
		}).schedule();
	}

	/**
	 * First time creation or reset of this panel: empty the circles and idToAgent collections
	 */
	private void init() {
		// Cells are created only while idToCell is empty, so later resets keep the existing cells
		// and their colours and clear only the circles and the agent map.
		circles.getChildren().clear();
		idToAgent.clear();
		ArrayList<Node> rects = new ArrayList<>();
		if (idToCell.isEmpty())
			for (int row = 0; row < rows; row++)
				for (int col = 0; col < cols; col++) {
					Rectangle r = new Rectangle(unit, unit, ccolors1[cDefCol]);
					Cell ac = new Cell(r, row, col, 0);
					String id = idMaker(row, col);
					idToCell.put(id, ac);
					GridPane.setRowIndex(r, row);
					GridPane.setColumnIndex(r, col);
					rects.add(r);
				}
		// Handlers are attached on the first init of an interactive panel only, so repeated resets
		// do not add them again.
		if (fsttime && interactive) {
			fsttime = false;
			cpane.setOnMouseClicked(cpaneClick);
			cpane.setOnMousePressed(cpaneDown);
			cpane.setOnMouseReleased(cpaneUp);
			cpane.setOnMouseDragged(cpaneDragged);
		}
		// On later resets rects is empty, so nothing is added.
		grid.getChildren().addAll(rects);
	}

	/**
	 * Schedules {@link AgentViewerXPanel#init} on the FX thread
	 */
	@Override
	public void reset() {
		new JNSFXPanelFX.Synch(new Runnable() {
			@Override
			public void run() {
				AgentViewerXPanel.this.init();
			}
		}).schedule();
	}

	@Override
	public void addBirthsDeaths(Collection<AgentRec> births, Collection<Integer> deaths) {
		// Births are registered in idToAgent at once; their circles are made later, when render
		// calls populate.
		this.births = births;
		this.deaths = deaths;
		for (AgentRec r : births)
			idToAgent.put(r.id, r);
	}

	/**
	 * Returns the map from cell id to colorIndex
	 * @return the color index map
	 */
	@Override
	public Map<String, Double> getInitCellBucket() {
		// The live map is returned, so callers see later edits.
		return cbucket;
	}

	/**
	 * Returns a map from agent id to AgentRec
	 * @return the map
	 */
	@Override
	public HashMap<Integer, AgentRec> getInitAgentBucket() {
		return abucket;
	}

	@Override
	public Color[] getCColors() {
		return ccolors1;
	}

	@Override
	public JNSFXPanelFX.ColorPair[] getAColors() {
		return acolors;
	}

	@Override
	public Map<Integer, AgentRec> getIdToAgent() {
		return idToAgent;
	}

	@Override
	public Map<String, Cell> getIdToCell() {
		return idToCell;
	}

	@Override
	public Group getCircles() {
		return circles;
	}

	@Override
	public void aBucketRemove(int id) {
		// Renumbering follows each removal so that stored ids stay dense.
		abucket.remove(id);
		reId();
	}

	@Override
	public AgentRec getAgentRec(int id) {
		return idToAgent.get(id);
	}

	@Override
	public void setScale(double scale, double locol) {
		this.scale = scale;
		this.locol = locol;
	}

	@Override
	public double getScale() {
		return scale;
	}

	@Override
	public boolean doToolTip() {
		return tooltip;
	}

	@Override
	public void updateAData(Collection<AgentRec> aData) {
		myAData = aData;
	}

	@Override
	public void updateCData(Collection<Plugin.CellPair> cData) {
		myCData = cData;
	}

	/**
	 * Renumbers the stored initial agents densely from 0 in the map's iteration order, so ids
	 * change after every add or removal, and idCtr ends equal to the number of stored agents.
	 * The shown agents are then keyed by their new ids.
	 */
	private void reId() {
		// For stored ids {0, 2, 5} the records become 0, 1 and 2 in iteration order and idCtr ends
		// at 3; idToAgent is then rekeyed by each record's current id.
		ArrayList<AgentRec> recs = new ArrayList<>();
		recs.addAll(abucket.values());
		abucket.clear();
		idCtr = 0;
		for (AgentRec r : recs) {
			r.id = idCtr++;
			abucket.put(r.id, r);
		}
		recs = new ArrayList<>(idToAgent.values());
		idToAgent.clear();
		for (AgentRec r : recs) idToAgent.put(r.id, r);
	}

	@Override
	public void resetData() {
		// Restarts the id counter, then restores cells from myCData and agents from myAData on the
		// FX thread.
		idCtr = 0;
		new JNSFXPanelFX.Synch(new Runnable() {
			@Override
			public void run() {
				for (Plugin.CellPair ci : myCData)
					if (!useCell)
						idToCell.get(ci.id).setColorIdx(ci.val);
					else
						idToCell.get(ci.id).setColorSpec(ci.colorSpec);
				populate(myAData);
			}
		}).schedule();
		// schedule() waits for the task, so these are cleared only after it has restored them.
		myAData.clear();
		myCData.clear();
	}

	// returns the initial record for this id if there is one, a new record otherwise
	@Override
	public AgentRec createAgentRec(int id, double cx, double cy, boolean wrapped, double colorIdx,
								   double r, Double itheta, boolean hex) {
		// A stored initial record is reused, so agents placed by the user keep their edited state.
		AgentRec ac = abucket.get(id);
		return ac == null ? new AgentRec(id, cx, cy, wrapped, colorIdx, r, itheta, hex) : ac;
	}

	@Override
	public AgentRec createAgentRec(int id, double cx, double cy, boolean wrapped, String colorSpec, double r, Double itheta, boolean hex) {
		AgentRec ac = abucket.get(id);
		return ac == null ? new AgentRec(id, cx, cy, wrapped, colorSpec, r, itheta, hex) : ac;
	}

	@Override
	public void render(Integer duration) { // duration != 0 -> animate
		if (duration == null)
			duration = 0;
		// 0 means no animation; a negative value is used as its absolute value without clamping; a
		// positive one is clamped to 10..150, so 5 gives 10, 400 gives 150 and -400 gives 400.
		final Integer dur = duration == 0 ? 0 : duration < 0 ? -duration :
				Math.max(Math.min(duration, MAXDURATION), MINDURATION);
		// Copies are taken on the calling thread because the staged collections are cleared right
		// after scheduling, while the FX task may run later.
		final ArrayList<Plugin.CellPair> MCD = new ArrayList<>(myCData);
		final ArrayList<AgentRec> MAD = new ArrayList<>(myAData);
		final ArrayList<AgentRec> BR = new ArrayList<>(births);
		final ArrayList<Integer> DR = new ArrayList<>(deaths);
		Clock.scheduleFX(() -> {
			// Births are added first so that deaths and updates in the same step can find them.
			populate(BR); // births
			kill(DR);  // deaths
			if (!useCell) for (Plugin.CellPair ci : MCD) // update the resources on the grid
				idToCell.get(ci.id).setColorIdx(ci.val);
			else for (Plugin.CellPair ci : MCD)
				idToCell.get(ci.id).setColorSpec(ci.colorSpec);
			if (dur == 0) // display only
				for (AgentRec a : MAD) a.update0();
			else { Timeline t = new Timeline();
				for (AgentRec a : MAD) a.update(t, dur);
				t.play();
			};
		});
		myAData.clear();
		myCData.clear();
	}

	private void populateOne(double x, double y) { // posted by agentRotate - click in agentPan
		// Click pixels are turned into grid units by dividing by unit, so x=45 at unit 10 gives
		// 4.5; the new agent has colour index 0 and heading 0.
		AgentRec ar = new AgentRec(idCtr++, x / unit, y / unit, false, 0., radius, 0.);
		populateOne(ar, !useAgent ? new Circle(ar.toXLoc(), ar.toYLoc(), ar.r, colorPick(getAColors(), ar.colorIdx))
				: new Circle(ar.toXLoc(), ar.toYLoc(), ar.r, Color.web(ar.colorSpec)));
		// reId then renumbers the new agent along with the others.
		abucket.put(ar.id, ar);
		reId();
	}

	// mouse click in the agentPan: rotate the agent found there, otherwise add a new one
	private void agentRotate(MouseEvent event) {
		// The first action runs on the agent found under the pointer, the second on the event when
		// none is found.
		objectFinder(event, idToAgent.values(), c -> c.rotate(), e -> populateOne(e.getX(), e.getY()));
	}

	public void setAgentBucket(HashMap<Integer, AgentRec> abucket) { this.abucket = abucket; }

	private void stringToMat(String m) {
		// An empty string leaves the existing cell values in place.
		if (m.isEmpty())
			return;
		JsonReader reader = Json.createReader(new StringReader(m));
		JsonObject o = reader.readObject();
		reader.close();
		cbucket.clear();
		for (JNSFXPanelFX.ColorPair cc : ccolors) {
			Double col = cc.key;
			// Keys are colour values formatted with three decimals, so 2.0 becomes "2.000", the
			// same form matToString writes.
			JsonArray ja = o.getJsonArray(String.format("%1.3f", col)); // check nullity
			if (ja == null)
				continue;
			JsonString[] jsx = ja.toArray(new JsonString[0]);
			String[] s = Arrays.asList(jsx).stream().map(JsonString::getString).toArray(String[]::new);
			for (String cl : s)
				cbucket.put(cl, col);
		}
	}

	private String matToString() {
		HashMap<Double, JsonArrayBuilder> jbs = new HashMap<>();
		// One array builder per non-default colour value.
		for (int i = 0; i < ccolors.length; i++)
			if (i != cDefCol) // skip the default color
				jbs.put(ccolors[i].key, Json.createArrayBuilder());
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++) {
				Double colV = idToCell.get(idMaker(row, col)).colorIdx;
				// Cells with the default colour are left out, so a grid at default serializes to
				// an object of empty arrays.
				if (colV.doubleValue() == ccolors[cDefCol].key) continue;
				JsonArrayBuilder jx = jbs.get(colV);
				// Cells are named "C<row>:<col>", so row 3, column 7 becomes C3:7.
				jx.add(String.format("C%d:%d", row, col));
			}
		JsonObjectBuilder job = Json.createObjectBuilder();
		for (int i = 0; i < ccolors.length; i++)
			if (i != cDefCol) { // skip the default color
				Double k = ccolors[i].key;
				JsonArrayBuilder b = jbs.get(k);
				job.add(String.format("%1.3f", k), b);
			}
		return job.build().toString();
	}

	// Converts the string into a regular map (not an ObservableMap)
	private void stringToVec(String p) {
		// The bucket is cleared even for an empty string, so an empty string means no initial
		// agents.
		abucket.clear();
		if (p.isEmpty()) return;
		JsonReader reader = Json.createReader(new StringReader(p));
		JsonArray o = reader.readArray();
		reader.close();
		JsonObject[] jo = o.toArray(new JsonObject[0]);
		for (JsonObject p0 : jo) {
			int id = p0.getJsonNumber("id").intValue();
			AgentRec ar = new AgentRec(id, p0.getJsonNumber("cx").doubleValue(), p0.getJsonNumber("cy").doubleValue(),
					false, p0.getJsonNumber("colorIdx").doubleValue(), p0.getJsonNumber("r").doubleValue(), 0.);
			// idCtr is kept above the highest id read so that new agents do not reuse an id; ids 0
			// and 4 leave it at 5.
			idCtr = Math.max(idCtr, ar.id + 1);
			abucket.put(id, ar);
		}
	}

	/**
	 * Converts the agents into a string
	 * @return the string
	 */
	private String vecToString() {
		JsonArrayBuilder jb = Json.createArrayBuilder();
		// The shown agents are written, not abucket; ix and iy are included, though stringToVec
		// reads only id, cx, cy, colorIdx and r.
		for (AgentRec ar : idToAgent.values()) {
			JsonObjectBuilder job = Json.createObjectBuilder();
			JsonObjectBuilder job0 = job.add("id", ar.id).add("cx", ar.cx).add("cy", ar.cy).add("colorIdx", ar.colorIdx).
					add("r", ar.r).add("ix", ar.ix).add("iy", ar.iy);
			jb.add(job0.build());
		}
		return jb.build().toString();
	}

	private void recordMatInit() {
		properties.put("initMat", matToString());
	}

	private void recordVecInit() {
		properties.put("initVec", vecToString());
	}

	@Override
	public HashMap<String, String> getPProperties() { return properties; }

	@Override
	public HashMap<String, String> setPProperties(HashMap<String, String> p) {
		// The given map is adopted directly, so later records are written into the caller's map.
		properties = p;
		String m = p.get("initMat"), p0 = p.get("initVec");
		// A missing key leaves the matching bucket untouched.
		if (m != null)
			stringToMat(m);
		if (p0 != null)
			stringToVec(p0);
		return properties;
	}

	@Override
	protected boolean isUseCell() { return useCell; }

	@Override
	protected boolean isUseAgent() { return useAgent; }
}
