package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.Primops;
import MIRITO.util.JNSTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiFunction;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Grid simulator of rows x cols x planes cells, each a Cube made by the generator passed in; cells
 * are built only once setParent runs, not in the constructor.
 */
public class CellMatrix3D extends Simulator {
	
	public static class Coords {
		public int row;
		public int col;
		public int plane;
		public Coords(int row, int col, int plane) {
			this.row = row;
			this.col = col;
			this.plane = plane;
		}
	}
	
	@FunctionalInterface
	public static interface MatFun 
	{
		public void run(
			int r, 
			int c, 
			int p) 
		throws ScriptException;
	}

	/**
	 * Called once per cell with its coordinates and this matrix; it may return null, which
	 * register records as an empty slot.
	 */
	private BiFunction<Coords, CellMatrix3D, Cube> capgen;
	public SimWorld simworld;
	int rows;
	int cols;
	int planes;
	int outPinSize;
	public Cube[][][] matrix;
	public NSScope[][][] mscopes;
	private OutPin[] outpins;
	private Map<String, Object> pinz;
	private String layout;
	private String orient;
	private boolean hex = false;
	/**
	 * Keyed by cube id; a later cube with the same id replaces the earlier entry.
	 */
	private HashMap<String, Object> cubesById = new HashMap<>();
	/*
	 * flat maps of pin changes.
	 */
	public HashMap<String, Vector<String>> changes = new HashMap<>();
	/**
	 * Holds one scope per changed cube id, so a cube that changes several pins in a step appears
	 * once here.
	 */
	public HashMap<String, NSScope> change_scope = new HashMap<>(); 
	
	
	public CellMatrix3D(	
			String name,
			BiFunction<Coords, CellMatrix3D, Cube> cellrunGen,
			int rows, 
			int cols,
			int planes, 
			Map<String, Object> pinz, 
			String layout, 
			String orient, 
			SimWorld simworld) throws ScriptException {
		super(name);
		// The scope has to exist before swapIn and the puts below use it.
		this.initScope();
		this.swapIn();
		this.capgen = cellrunGen;
		this.simworld = simworld;
		this.rows = rows;
		this.cols = cols;
		this.planes = planes;
		// inpin setup is done when the parent is set
		this.pinz = pinz;
		this.layout = layout;
		this.orient = orient;
		// Any other layout string, including "square", leaves hex false.
		hex = layout.equalsIgnoreCase("hexagonal");
		matrix = new Cube[rows][cols][planes];
		mscopes = new NSScope[rows][cols][planes];
		// Scripts index this as cell[r][c][p] to reach a cell's scope; the entries stay null until
		// generate runs.
		this.scope.put("cell", mscopes);
		this.saveProps(
				"rows", rows,
				"cols", cols,
				"planes", planes,
				"body", matrix,
				"matrix", matrix,
				"values", mscopes,
				"scopes", mscopes,
				"layout", layout,
				"orient", orient,
				"CELL", primFix(Primops.get_cu("CELL_CM")),
				"CELLS", primFix(Primops.get_cu("CELLS_CM")),
				"CELL_VALUE", primFix(Primops.get_cu("CELL_VALUE_CM")));
		this.swapOut();
	}
	
	/**
	 * Generation waits for the parent because the generated cells and pin expressions can look up
	 * Super, which only exists once the parent is known.
	 */
	public void setParent(Simulator parent) {
		this.swapIn();
		super.setParent(parent);
		/*
		 * We need this:
		 */
		this.scope.put("Super", this.getParent().scope);
		this.put("Super", this.getParent());
		/*
		 * Now we can do setup.
		 */
		generate();
		// outpins is filled by outPinSetup inside generate(), before the inpins are set up.
		for (OutPin pin : this.outpins) {
			pin.setParent(parent);
		}
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				for (int p = 0; p < planes; p++) {
					// The cells take the matrix's parent, not the matrix, as their parent.
					if (matrix[r][c][p] != null) matrix[r][c][p].setParent(parent);
				}
			}
		}
		swapOut();
	}
	
	/**
	 * Each entry fixes the same named input pin on every cell. Numbers stay as they are, a string
	 * starting with "function" is evaluated into a script function, and anything else is trimmed
	 * to a string expression.
	 */
	public void inPinSetup(Map<String, Object> pinz) throws ScriptException {
		if (pinz == null) return;
		for (String key : pinz.keySet()) {
			Object val = pinz.get(key);
			// The raw value is published under the pin name before it is converted.
			this.put(key,val);
			/*
			 * String that looks like function would be eval'd.
			 * But, they can't get put as strings!
			 */
			if (!(val instanceof Number)) {
				String sval = val.toString().trim();
				if (sval.startsWith("function")) {
					val = (ScriptObjectMirror)Engine.eval(sval);
				}
				else val = sval;
			}
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					for (int p = 0; p < planes; p++) {
						inPinFix(key, val, r, c, p);
					}
				}
			}	
		}	
	}
	
	/**
	 * Throws NullPointerException if the cell has no input pin of that name; a JSObject that is
	 * not a function is left marked fixed but gets no expression.
	 */
	private void inPinFix(
			String inpin, 
			Object val, 
			int r, 
			int c, 
			int p) 
	throws ScriptException {
		Cube cube = matrix[r][c][p];
		if (cube == null) return;
		InPin pin = cube.inpins.get(inpin);
		pin.setFixed(true);
		if (val instanceof Number) {
			pin.setExp(val);
		}
		else if (val instanceof String) {
			// The cell's coordinates go to the expression so one string can give a different value
			// per cell.
			pin.setExpFun((String)val, r, c, p);
		}
		else if (val instanceof JSObject) {
			ScriptObjectMirror fun = (ScriptObjectMirror)val;
			if (fun.isFunction()) {
				pin.setExpFun(fun, r, c, p);
			}
		}
	}

	
	/**
	 * Output pins are taken from the pin names of cell [0][0][0], on the assumption that every
	 * cell has the same ones; each pin reads across the whole matrix.
	 */
	private void outPinSetup() throws ScriptException {
		// The sum is zero only when all three dimensions are 0; a shape such as 0x5x5 still
		// indexes [0][0][0] and throws.
		if (rows + cols + planes == 0) return;
		this.outPinSize = matrix[0][0][0].outpins.keySet().size();
		this.outpins = new OutPin[outPinSize];
		int i = 0;
		for (String key : matrix[0][0][0].outpins.keySet()) {
			OutPin pin = new OutPin(key, matrix, this);
			outpins[i++] = pin;
			this.put(key,pin);
			// Creates the per-pin change list that register(String, Cube) appends to; a pin name
			// without an entry here would throw there.
			this.changes.put(key, new Vector<String>());
		}
	}
	
	private void generate() {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				for (int p = 0; p < planes; p++) {
					Cube cube = capgen.apply(new Coords(r,c,p), this);
					register(cube, r, c, p);
				}
			}
		}
		// Setup failures are printed, not rethrown; outpins are set up first so an inpin failure
		// leaves them set.
		try {
			outPinSetup();
			inPinSetup(pinz);
		} catch (ScriptException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void reset(Clock clock) throws ScriptException {
		this.swapIn();
		this.clock = clock;
		if (rows + cols + planes == 0) return;
		// Change lists are cleared before the cells reset, so changes recorded during reset are
		// kept.
		clearChanges();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				for (int p = 0; p < planes; p++) {
					if (matrix[r][c][p] != null) matrix[r][c][p].reset(clock);
				}
			}
		}
		this.swapOut();
	}
	
	@Override
	public void preProcess(double dt) throws ScriptException {
		this.swapIn();
		// Let each Cube do preprocessing with newly set input pins.
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				for (int p = 0; p < planes; p++) {
					if (this.matrix[r][c][p] != null) this.matrix[r][c][p].preProcess(dt);
				}
			}
		}
		this.swapOut();
	}
	
	
	@Override
 public void iterate() throws ScriptException {
		this.swapIn();
		// Clearing before the cells run means the lists hold only the changes from this step.
		clearChanges();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				for (int p = 0; p < planes; p++) {
					if (matrix[r][c][p] != null) matrix[r][c][p].iterate();
				}
			}
		}
		this.swapOut();
	}

	@Override
	public void terminate() throws ScriptException {
		swapIn();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				for (int p = 0; p < planes; p++) {
					if (matrix[r][c][p] != null) matrix[r][c][p].terminate();
				}
			}
		}
		swapOut();
	}

	@Override
	public void postProcess(double t) throws ScriptException {
		/*
		 * Post process the pins in all cells. 
		 */
		swapIn();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				for (int p = 0; p < planes; p++) {
					if (matrix[r][c][p] != null) matrix[r][c][p].postProcess(t);
				}
			}
		}
		swapOut();
	}
	
	private void register(Cube cube, int r, int c, int p) {
		matrix[r][c][p] = cube;
		if (cube == null) {
			// Clears only slot p for (r, c).
			mscopes[r][c][p] = null;
			return;
		}
		mscopes[r][c][p] = cube.scope;
		cube.setCellmatrix(this);
		cubesById.put(cube.getId(), cube);
		/*
		 * If I am in a simworld, and Cube(s) have Agent(s), they need to be notified
		 * in some phase of initialization.
		 */
		if (simworld != null) {
			// Agents are set up only when this matrix lives inside a SimWorld.
			cube.initMyAgents();
		}
	}
	

	/**
	 * Register a change in a cell pin.
	 * @param outPin name of the changed output pin
	 * @param cube the cell whose pin changed
	 */
	public void register(String outPin, Cube cube) {
		// Fails for a pin name that outPinSetup did not register.
		this.changes.get(outPin).add(cube.getId());
		this.change_scope.put(cube.getId(), cube.scope);
	}

	private void clearChanges() {
		this.change_scope.clear();
		for (String key : changes.keySet()) {
			changes.get(key).clear();
		}
	}
	
	
	public Cube addAgentToCell(Agent agent) {
		// cartCoords maps the agent's position onto grid indices using the matrix dimensions.
		int[] coords = JNSTools.cartCoords(agent.position.x, agent.position.y, agent.position.z, rows, cols, planes);
		Cube cell = this.matrix[coords[0]][coords[1]][coords[2]];
		cell.addAgent(agent);
		return cell;
	}
	
	public NSScope[][][] getMscopes() {
		return mscopes;
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}	
	
	public int getPlanes() {
		return planes;
	}

	@Override
	public SimType getSimType() {
		return SimType.CELLMATRIX3D;
	}

	public String getLayout() {
		return layout;
	}

	public String getOrient() {
		return orient;
	}

	public boolean isHex() {
		return hex;
	}

	/** 
	 * Make sure that the indices pass the hex test.
	 * @param r row index
	 * @param c column index
	 * @return false if the layout is hexagonal and r + c is odd
	 */
	public boolean hexCheck(int r, int c) {
		// For example (1,2) gives 3, which is odd, so it fails on a hex layout; (2,2) passes. A
		// negative odd sum also fails, because -1 % 2 is -1 and not 0.
		if (hex && ((r + c) % 2) != 0) {
			return false;
		}
		return true;
	}
	
	@Override
	public void changeParameter(String name, Object value) throws ScriptException {
		// Uses the array lengths rather than rows/cols/planes, which gives the same shape.
		for (int r = 0; r < matrix.length; r++) {
			for (int c = 0; c < matrix[r].length; c++) {
				for (int p = 0; p < matrix[r][c].length; p++) {
					if (matrix[r][c][p] != null) matrix[r][c][p].changeParameter(name, value);
				}
			}
		}
	}
	
	@Override
	public void findWrapper(String wrapped, ArrayList<Simulator> clist) {
		/*
		 * For CellMatrix3D, all cells have the same type. 
		 */
		if (matrix[0][0][0].getType().equals(wrapped)) clist.add(this);
	}

	@Override 
	public Simulator getImmediateParent() {
		// Inside a SimWorld, the world stands in as the immediate parent instead of the structural
		// one.
		if (this.simworld != null) return this.simworld;
		return super.getImmediateParent();
	}

}
