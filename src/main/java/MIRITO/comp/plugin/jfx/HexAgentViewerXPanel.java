/*
 * Shows agents as circles drawn over a grid of hexagonal cells in a JavaFX pane, and lets the user
 * edit the starting layout when the panel is interactive. initFX builds the scene, reset calls
 * init to lay out the cells, and the update, births/deaths and render calls then feed in per-step
 * data that is copied and applied on the FX thread. Mouse handlers recolor cells or add agents,
 * store the choices in cbucket and abucket, and serialize them as JSON under "initMat" and
 * "initVec" in properties before asking the controller to reset. The idToAgent and eidToCell maps
 * are shared with the superclass through their getters.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.Plugin;
import MIRITO.comp.plugin.PL_AgentViewerX;
import MIRITO.comp.plugin.jfx.util.AgentViewerPane;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNSFXPanelFX;
import MIRITO.util.JNSTools;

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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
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

/** AgentViewerPane: JavaFX view of agents on a grid of hexagonal cells.
 */

public class HexAgentViewerXPanel extends AgentCellNetPane implements AgentViewerPane {

	/**
	 * Lower bound on the animation duration used by render; any smaller request is raised to this.
	 */
	private final Integer DEFDURATION = 10;
	private final Integer PAD = 5;

	/**
	 * Layer holding the hexagon shapes, drawn under cpane.
	 */
	private Pane grid;
	/**
	 * Top layer that holds the agent circles and receives all mouse events.
	 */
	private Pane cpane;
	private Group circles;

	private JNSFXPanelFX.ColorPair[] acolors;
	private JNSFXPanelFX.ColorPair[] ccolors;
	private Color[] ccolors1;
	private Double[] cvalues;

	/**
	 * Color value of the cell where a press started; each cell crossed by the drag is painted with
	 * it.
	 */
	private Double dragCol = null;
	private int cDefCol;

	private double radius;

	private double scale = 1.0;
	private double locol = 0.0;

	private boolean dragging = false;
	private boolean dragged = false;
	private boolean interactive = false;
	private boolean tooltip = false;
	private boolean staticCell = false;
	private boolean useAgent = false;
	private boolean useCell = false;

	private Collection<AgentRec> births;
	private Collection<Integer> deaths;
	private Collection<AgentRec> myAData;
	private Rectangle bg;

	private Collection<Plugin.CellPair> myCData;

	private HashMap<Integer, AgentRec> idToAgent = new HashMap<>();
	private HashMap<String, HexCell> eidToCell = new HashMap<>();

	/**
	 * Cell id to color value picked by the user, read back through getInitCellBucket.
	 */
	private HashMap<String, Double> cbucket = new HashMap<>();
	/**
	 * User-placed agents keyed by id; createAgentRec hands these records back in place of new
	 * ones.
	 */
	private HashMap<Integer, AgentRec> abucket = new HashMap<>();

	/**
	 * Holds the JSON layouts under the keys "initMat" (cells) and "initVec" (agents).
	 */
	private HashMap<String, String> properties = new HashMap<>();

	private Controller controller;
	private PL_AgentViewerX caller;

	/** HexAgentPane constructor.
	 * <p>
	 * @param  name		name
	 * @param  rows		requested number of rows
	 * @param  cols		requested number of columns
	 * @param  unit		size of cell unit (hexagon side length)
	 * @param  duration		display duration
	 * @param  images		use images or colors (currently colors only)
	 * @param  acolrs		agent display colors
	 * @param  ccolrs		cell display colors
	 * @param  cvalues		cell color values
	 * @param  avalues		agent color values
	 * @param  radius		agent circle radius
	 * @param  tooltip		enable tooltip text
	 * @param  caption		caption text
	 * @param  interactive	enable user interaction with the panel (reset, mouse drag)
	 * @param  cDefCol		default cell color index
	 * @param  controller	the simulation controller on which the panel is created
	 * @param  orient		{@link Orientation} 
	 */

	public HexAgentViewerXPanel(
			StringExpression name,
			int rows, int cols, double unit, int duration, 
			boolean images,
			String[] acolrs, String[] ccolrs, Double[] avalues, Double[] cvalues,
			double radius, boolean tooltip, String caption, boolean interactive,
			int cDefCol, 
			boolean staticCell, 
			boolean useAgent,
			boolean useCell,
			Controller controller,
			PL_AgentViewerX caller,
			Orientation orient,
			int seqNo,
			int levNo)
	{
		super(name, caption, rows, cols, unit, seqNo, levNo);

		// With no agent colors acolors stays null; stringToColor pairs each value with a color
		// string.
		this.acolors = acolrs == null ? null : stringToColor(avalues, acolrs);
		this.ccolors = stringToColor(cvalues, ccolrs);
		this.ccolors1 = stringToColor(ccolrs);
		this.cvalues = cvalues; 
		this.interactive = interactive;
		this.useAgent = useAgent;
		this.useCell = useCell;

		this.radius = radius;
		this.caption = caption;
		this.tooltip = tooltip;
		this.cDefCol = cDefCol;
		this.staticCell = staticCell;

		this.controller = controller;
		this.caller = caller;
		Platform.setImplicitExit(false);
		
		this.orient = orient;
		this.hex = true;
		
		// Hexagon metrics come from the side length; for example with unit 10 and FLAT
		// orientation, h is 5, bb is 15 and the column step uwd is 15.
		h =  unit*0.5;
		r =  unit*Root32;
		bb = unit+h;
		a = 2*r;
		b = bb + h;
		
		bh = unit;
		uwd = orient==Orientation.FLAT ? 1.5*unit : unit*Root3;
		uht = orient==Orientation.FLAT ? unit*Root3 : 1.5*unit;

	}

	@Override
	public void initFX() {
		// The whole scene graph is built inside a Runnable that is handed to Synch and scheduled,
		// not built on the calling thread.
		JNSFXPanelFX.Synch synch = new JNSFXPanelFX.Synch(new Runnable(){
			@Override
			public void run() {
				setPadding(new Insets(PAD, PAD, PAD, PAD));
				StackPane dpane = new StackPane();
				grid = new Pane();
				grid.setStyle("-fx-background-color: transparent;");
				// Sized from the current width and height; init resizes it after the cells are
				// laid out.
				bg = new Rectangle(width, height);
				bg.setFill(Color.BLACK);
				cpane = new Pane();
				circles = new Group();
				cpane.getChildren().add(circles);
				// Stacking order matters: black background at the bottom, hexagons above it, and
				// the circle layer on top so it receives the mouse.
				dpane.getChildren().addAll(bg, grid, cpane);

				BorderPane box = new BorderPane();
				box.setMaxSize(width, height+30);
				AnchorPane apane = new AnchorPane();
				if(interactive) {
					ButtonBar bbar = new ButtonBar();

					Button clearAgentBut = new Button("Clear Agents");
					Button clearCellBut = new Button("Clear Cells");

					clearAgentBut.setOnAction(e->{ 
						abucket.clear();
						// The null put is replaced at once, because recordVecInit serializes the
						// now empty idToAgent and stores "[]".
						properties.put("initVec", null);
						idToAgent.clear();
						recordVecInit();
						controller.doReset();
					});

					clearCellBut.setOnAction(e->{ 
						cbucket.clear();
						caller.setEmpty();
						properties.put("initMat", null);
						// Each cell is reset to the default color value; recordMatInit then writes
						// an empty array for every non-default color.
						for(HexCell cell : eidToCell.values()) {
							cell.setColorIdx(HexAgentViewerXPanel.this.cvalues[cDefCol]);
						} 
						recordMatInit();
						controller.doReset();
					});

					for(Button b: new Button[]{clearAgentBut, clearCellBut}) {
						b.setStyle("-fx-font-size: 9;");
						bbar.getButtons().add(b);
					}
					AnchorPane.setRightAnchor(bbar, 0d);
					apane.getChildren().add(bbar);
				} 

				if(caption != null) {
					Label lcaption = new Label(HexAgentViewerXPanel.this.caption);
					lcaption.setPadding(new Insets(0, 0, 3, 0));     
					AnchorPane.setLeftAnchor(lcaption, 0d);
					apane.getChildren().add(lcaption);	
				}

				box.setTop(apane);
				box.setCenter(dpane);
				getChildren().add(box);
			}
		});
		synch.schedule();
	}

	/**
	 * Must run after initFX has created grid, circles and bg, or these fields are still null.
	 */
	private void init() {
		grid.getChildren().clear();
		circles.getChildren().clear();
		eidToCell.clear();
		idToAgent.clear();

		height = 0;
		width = 0;
		// Only positions that pass hexCheck get a cell; width and height grow to the largest right
		// and bottom edges of the placed hexagons.
		for(int row = 0; row < rows; row++) {
			for(int col = 0; col < cols; col++) {
				if(hexCheck(row, col)) {
					Hexagon patch = createHexagon(row, col, unit, ccolors1[cDefCol]);
					patch.setStroke(Color.DARKGRAY.darker());
					grid.getChildren().add(patch);
					width = Math.max(width, patch.getBoundsInParent().getMaxX());
					height = Math.max(height, patch.getBoundsInParent().getMaxY());
					String id = idMaker(row, col);
					// In color-spec mode a cell starts with the spec "#000000"; otherwise it
					// starts with color value 0.
					HexCell cell = !useCell ?
							new HexCell(patch, id, 0) :
								new HexCell(patch, id, "#000000");					
							eidToCell.put(id, cell);
				}
			}
		}

		// A non-interactive panel lets mouse events pass through the circle layer.
		if(interactive) {
			cpane.setOnMouseClicked(cpaneClick);
			cpane.setOnMousePressed(cpaneDown);
			cpane.setOnMouseReleased(cpaneUp);
			cpane.setOnMouseDragged(cpaneDragged);		
		} else {
			cpane.setMouseTransparent(true);
		}
		bg.setWidth(width);
		bg.setHeight(height);
		grid.setPrefSize(width, height);  // this is so that preferred height and width are set
		cpane.setPrefSize(width, height);
        // set tool's size (size of caller panel) based on grid's size
		setMaxSize(width, height + (caption == null ? 0 : 30));

		// Clips keep circles and hexagons from drawing outside the grid rectangle.
		Rectangle gclip = new Rectangle(width, height);
		Rectangle cclip = new Rectangle(width, height);
		cpane.setClip(cclip);
		grid.setClip(gclip);
	}

	@Override
	public void reset() {
		JNSFXPanelFX.Synch synch = new JNSFXPanelFX.Synch(new Runnable(){
			@Override
			public void run() {
				init();
			}
		});
		synch.schedule();
	}

	@Override
	public void addBirthsDeaths(Collection<AgentRec> births, Collection<Integer> deaths) {
		this.births = births;
		this.deaths = deaths;
		// Newborn agents become findable by id at once, before render draws them.
		for(AgentRec b : births) idToAgent.put(b.id, b);
	}

	@Override
	public Map<String, Double> getInitCellBucket() {
		// Returns the live map, not a copy, so a caller's changes reach this panel's state.
		return cbucket;
	}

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
	public Map<String, HexCell> getIdToHexCell() {
		return eidToCell;
	}

	@Override
	public Group getCircles() {
		return circles;
	}

	@Override
	public void aBucketRemove(int id) {
		// Removing an agent renumbers the remaining ones so their ids stay dense from 0.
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
		return this.scale;
	}

	@Override
	public boolean doToolTip() {
		return tooltip;
	}

	@Override
	public void updateAData(Collection<AgentRec> data) {
		myAData = data;
	}

	@Override
	public void updateCData(Collection<Plugin.CellPair> data) {
		myCData = data;
	}

	private void reId() {
		int i = 0;
		// Renumbers the bucketed agents from 0 in map iteration order and sets idCtr one past the
		// last, so new agents get the next free id. The shown agents are then keyed by their new ids.
		HashMap<Integer, AgentRec> renumbered = new HashMap<>();
		for(AgentRec ar : abucket.values()) { ar.id = i++; renumbered.put(ar.id, ar); }
		abucket.clear();
		abucket.putAll(renumbered);
		idCtr = i;
		// Records whose id changed above are re-keyed here; if two records end up with the same
		// id, the one iterated last wins.
		renumbered = new HashMap<>(idToAgent);
		idToAgent.clear();
		for(AgentRec ar : renumbered.values()) idToAgent.put(ar.id, ar);
	}

	@Override
	public void resetData() {
		// Ids restart at 0 before the stored agent data is placed again on the FX thread.
		idCtr = 0;

		JNSFXPanelFX.Synch synch = new JNSFXPanelFX.Synch(new Runnable(){
			@Override
			public void run() {
				if(!useCell) {
					for(Plugin.CellPair dat : myCData) eidToCell.get(dat.id).setColorIdx(dat.val);
				} else {
					for(Plugin.CellPair dat : myCData) eidToCell.get(dat.id).setColorSpec(dat.colorSpec);					
				}
				populate(myAData);
			}
		});

		synch.schedule();
		myAData.clear();
		myCData.clear();
	}

	@Override
	public AgentRec createAgentRec(int id, double cx, double cy, boolean wrapped, double colorIdx, double r, Double itheta, boolean hex) {
		// An agent the user placed in the initial bucket takes precedence, and the passed position
		// and color are ignored for it.
		AgentRec rec = abucket.get(id);
		if(rec != null) return rec;
		else return new AgentRec(id, cx, cy, wrapped, colorIdx, r, itheta, hex);
	}

	@Override
	public AgentRec createAgentRec(int id, double cx, double cy, boolean wrapped, String colorSpec, double r, Double itheta, boolean hex) {
		AgentRec rec = abucket.get(id);
		if(rec != null) return rec;
		else return new AgentRec(id, cx, cy, wrapped, colorSpec, r, itheta, hex);
	}

	@Override
	public void render(Integer requested) {

		// For example a null request gives 10, a request of 4 gives 10 and a request of 25 gives
		// 25.
		Integer duration = requested == null ? DEFDURATION : Math.max(requested, DEFDURATION);

		// Snapshots are needed because the shared collections are cleared below before the
		// scheduled task runs.
		ArrayList<Plugin.CellPair> myCData1 = new ArrayList<>(myCData);
		ArrayList<AgentRec> myAData1 = new ArrayList<>(myAData);
		ArrayList<AgentRec> births1 = new ArrayList<>(births);
		ArrayList<Integer> deaths1 = new ArrayList<>(deaths);

		Clock.scheduleFX(()->{ 
			// Births are drawn first and deaths removed next, then cells are recolored and agents
			// moved.
			populate(births1);
			kill(deaths1);
			if(!useCell) {
				for(Plugin.CellPair dat : myCData1) eidToCell.get(dat.id).setColorIdx(dat.val);	
			} else {
				for(Plugin.CellPair dat : myCData1) eidToCell.get(dat.id).setColorSpec(dat.colorSpec);					
			}
			if(duration == 0) {
				for(AgentRec ar : myAData1) ar.update0();
			} else {
				// One timeline carries the movement of every agent so they all animate together.
				Timeline timeline = new Timeline();
				for(AgentRec ar : myAData1) ar.update(timeline, duration);
				timeline.play();
			}
		});

		myAData.clear();
		myCData.clear();

	}
	
	private void populateOne(double x0, double y0) {
		// Linear search for the first cell whose shape contains the point; a point outside every
		// cell adds nothing.
		HexCell ans = null;
		for(HexCell h : eidToCell.values()) {
			if(h.contains(x0, y0)) {
				ans = h;
				break;
			}
		}

		if(ans == null) return;
		Integer[] rwcl = idToCoords(ans.getId());
		// The agent is placed by the cell's grid position, with the column as x and the row as y.
		x0 = rwcl[1]; y0 = rwcl[0]; 

		// Takes the next free id, color value 0, the panel's radius and angle 0.
		AgentRec ar = new AgentRec(idCtr++, x0, y0, false, 0, radius, 0.0, true);
		Circle circle	= !useAgent ? 
				new Circle(ar.toXLoc(), ar.toYLoc(), ar.r, colorPick(getAColors(), ar.colorIdx)) :
					new Circle(ar.toXLoc(), ar.toYLoc(), ar.r, Color.web(ar.colorSpec));
				populateOne(ar, circle);
		abucket.put(ar.id, ar);
		reId();
	}
	
	private void agentRotate(MouseEvent event) {
		// Passes rotate as the action for an agent that is hit, and populateOne at the event
		// position as the other action.
		objectFinder(event, idToAgent.values(), obj->obj.rotate(), 
				evnt->populateOne(evnt.getX(), evnt.getY()));
	}

	public void setAgentBucket(HashMap<Integer, AgentRec> abucket) {
		this.abucket = abucket;
	}

	private void stringToMat(String initString) {
		// An empty string returns before cbucket is cleared, so earlier choices stay.
		if(initString.isEmpty()) return;
		JsonReader rd = Json.createReader(new StringReader(initString));
		JsonObject initobj = rd.readObject();
		rd.close();

		cbucket.clear();

		// Keys are color values with three decimals, so value 2.0 is looked up as "2.000"; colors
		// with no entry are skipped.
		for(JNSFXPanelFX.ColorPair colorBinding : ccolors) {
			Double val = colorBinding.key;      
			String valstr = String.format("%1.3f", val);
			JsonArray jsar = initobj.getJsonArray(valstr);
			if(jsar == null) continue;
			JsonString[] l = jsar.toArray(new JsonString[0]);

			String[] l1 = Arrays.asList(l).stream().map( x -> x.getString() ).toArray(n->new String[n]);      	
			for(String cellId : l1) {  
				cbucket.put(cellId, val);  
			}                       
		}     

	}

	private String matToString() {
		// One JSON array per non-default color, so default-colored cells are never written.
		HashMap<Double, JsonArrayBuilder> valToArray = new HashMap<>();
		for(int i = 0; i < ccolors.length; i++) {
			if(i == cDefCol) continue;
			Double val = ccolors[i].key;
			valToArray.put(val, Json.createArrayBuilder());
		}
		for(int i=0; i < rows; i++) {
			for(int j=0; j < cols; j++) {
				// Only positions whose row plus column is even are visited.
				if((i+j)%2 == 0) {
					Double val = eidToCell.get(idMaker(i, j)).colorIdx;
					// The key is a primitive double, so val is unboxed and compared by value.
					if(val != ccolors[cDefCol].key) {
						JsonArrayBuilder ab = valToArray.get(val);
						ab.add(String.format("C%d:%d", i, j));
					}
				}
			}
		}
		// Each non-default color gets a key even when its array is empty; for example keys 0, 1, 2
		// with default index 0 and cell (0,0) at 1.0 give {"1.000":["C0:0"],"2.000":[]}.
		JsonObjectBuilder initObjBuilder = Json.createObjectBuilder();

		for(int i = 0; i < ccolors.length; i++) {
			if(i == cDefCol) continue;
			Double val = ccolors[i].key;
			JsonArrayBuilder ab = valToArray.get(val);
			initObjBuilder.add(String.format("%1.3f", val), ab);
		}
		return initObjBuilder.build().toString();
	}

	private void stringToVec(String initString) {
		// The bucket is emptied before the empty-string check, so "" clears all placed agents.
		abucket.clear();
		if(initString.isEmpty()) return;
		JsonReader rd = Json.createReader(new StringReader(initString));
		JsonArray initarray0 = rd.readArray();
		rd.close();
		JsonObject[] initarray = initarray0.toArray(new JsonObject[0]);
		for(JsonObject jobj : initarray) {
			int id = jobj.getJsonNumber("id").intValue();
			AgentRec ad = new AgentRec(
					id,
					jobj.getJsonNumber("cx").doubleValue(),
					jobj.getJsonNumber("cy").doubleValue(),
					false,
					jobj.getJsonNumber("colorIdx").doubleValue(),
					jobj.getJsonNumber("r").doubleValue(),
					0.0
					);

			// Keeps idCtr past every loaded id; with ids 0 and 3 and idCtr starting at 0 it ends
			// at 4.
			idCtr = Math.max(idCtr, ad.id+1);
			abucket.put(id, ad);
		}
	}

	private String vecToString() {
		JsonArrayBuilder initStrBuilder = Json.createArrayBuilder();  
		// Serializes the agents on display in idToAgent, not the bucket; ix and iy are written but
		// stringToVec does not read them.
		for(AgentRec ad: idToAgent.values()) {
			JsonObjectBuilder eltBuilder = Json.createObjectBuilder();
			eltBuilder
			.add("id", ad.id)
			.add("cx", ad.cx)
			.add("cy", ad.cy)
			.add("colorIdx", ad.colorIdx)
			.add("r", ad.r) 
			.add("ix", ad.ix)
			.add("iy", ad.iy);
			initStrBuilder.add(eltBuilder.build());
		}
		return initStrBuilder.build().toString();
	}


	// ************************************************************* //
	// ********************** Event Handlers *********************** //
	// ************************************************************* //


	private EventHandler<MouseEvent> cpaneClick = event -> {
		event.consume();
		if(!staticCell && !event.isShiftDown()) {
			if(ccolors.length == 1) { // only one cell color, nothing to cycle
				return;
			}
			// A click that ends a drag only saves the painted layout, so the released cell is not
			// recolored a second time.
			if(dragged) {
				dragged = false;
				recordMatInit();
				controller.doReset();
				return;
			}
			objectFinder(event, eidToCell.values(), 
					cell -> {
						cell.rotate();
						// The stored value is divided by the current scale; with scale 2 a color
						// value of 4 is stored as 2.
						cbucket.put(cell.getId(), cell.colorIdx / scale);
						event.consume();
					}
					);
			recordMatInit();
			controller.doReset();
		} else {
			// Shift-click, or any click while cells are static, acts on agents instead of cells.
			agentRotate(event);
			recordVecInit();
			controller.doReset();
		}
	};   


	private EventHandler<MouseEvent> cpaneDown = event -> {
		if(staticCell || event.isShiftDown()) return;
		// Pressing on a cell arms dragging and remembers that cell's color; a press off every cell
		// leaves both unchanged.
		objectFinder(event, eidToCell.values(), 
				cell -> {
					dragging = true;
					dragCol = cell.colorIdx;
				}
				);     
		event.consume();
		recordMatInit();
	};  


	private EventHandler<MouseEvent> cpaneUp = event -> {
		if(staticCell || event.isShiftDown()) return;
		// The release ends the drag but leaves dragged set, so the click event that follows can
		// tell a drag from a plain click.
		dragging = false;
		event.consume();
		recordMatInit();
		controller.doReset();
	};

	private EventHandler<MouseEvent> cpaneDragged = event -> {
		if(staticCell || event.isShiftDown()) return;
		if(!dragging) return;
		dragged = true;
		// Each cell under the pointer gets the pressed cell's color, both on screen and in
		// cbucket.
		objectFinder(event, eidToCell.values(), 
				cell -> {
					cell.setColorIdx(dragCol);
					cbucket.put(cell.getId(), dragCol);
				}
				);
		event.consume();
		recordMatInit();
	};


	private void recordMatInit() {
		properties.put("initMat", matToString());
	}

	private void recordVecInit() {
		properties.put("initVec", vecToString());
	}

	@Override
	public HashMap<String, String> getPProperties() {
		return properties;
	}

	@Override
	public HashMap<String, String> setPProperties(HashMap<String, String> properties) {
		// The passed map replaces the current one; cells are restored first, then agents.
		this.properties = properties;
		String initMat = properties.get("initMat");
		String initVec = properties.get("initVec");
		if(initMat != null) stringToMat(initMat);
		if(initVec != null) stringToVec(initVec);
		return this.properties;
	}

	// i, j are not range-checked
	public Integer[] toHRowHCol(int i, int j) {
		Integer[] ans = null;
		switch(orient) {
		case FLAT:
			// FLAT example: (1,3) maps to (3,3), because an odd column takes the odd row 2i+1.
			ans = new Integer[]{j%2 == 0 ? 2*i : 2*i+1, j};
			break;
		case POINTY:
			// POINTY example: (2,1) maps to (2,2), because an even row takes the even column 2j.
			ans = new Integer[]{i, i%2 == 0 ? 2*j : 2*j+1};
			break;
		}
		return ans;
	}

	/**
	 * Reverses toHRowHCol by halving the doubled index; FLAT (3,3) gives back (1,3).
	 */
	public Integer[] toCRowCCol(int i, int j) {
		Integer[] ans = null;
		switch(orient) {
		case FLAT:
			ans = new Integer[]{i/2, j};
			break;
		case POINTY:
			ans = new Integer[]{i,j/2};
			break;
		}
		return ans;		
	}

	@Override
	public HexCell getEIdToHexCell(double x, double y) {
		// Converts a pixel position to grid coordinates for the orientation and looks up that
		// cell; returns null when no cell has that id.
		int[] ncoords = orient==Orientation.FLAT ? 
				JNSTools.hexCoordsFlat(x, y, rows, cols) : JNSTools.hexCoordsPointy(x, y, rows, cols);
				return eidToCell.get(idMaker(ncoords[0], ncoords[1]));
	}

	@Override
	public Double[]  getEIdToHexCenter(double x, double y) {
		int[] ncoords = orient==Orientation.FLAT ? 
				JNSTools.hexCoordsFlat(x, y, rows, cols, true) : JNSTools.hexCoordsPointy(x, y, rows, cols, true);
				return ctranslate(ncoords);
	}

	/**
	 * Computes a cell's pixel center; for FLAT with unit 10, column 1 row 0 gives x = 15 + 10 = 25
	 * and y = 2r, since odd columns shift down by r.
	 */
	public Double[] ctranslate(int[] coords) {
		Integer[] ncoords = toCRowCCol(Math.round(coords[0]), Math.round(coords[1]));
		int row = ncoords[0]; int col = ncoords[1];
		Double[] ans = new Double[2];
		switch(orient) {
		case FLAT:  	
			ans[0] = col*uwd + bh;
			ans[1] = row*uht + (col%2==1 ? r : 0) + r;
			break;
		case POINTY:  	
			ans[0] = col*uwd + (row%2==1 ? r : 0) + r;
			ans[1] = row*uht + bh;
			break;
		}     
		return ans;
	}
	
	@Override
	protected boolean isUseCell() {
		return useCell;
	}

	@Override
	protected boolean isUseAgent() {
		return useAgent;
	}

	
}
