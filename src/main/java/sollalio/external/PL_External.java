/*
 * Exposes an external data set to the model as a lookup function: a grid addressed by x/y
 * coordinates (CELL) or a vector addressed by an integer index (AGENT). The constructor reads the
 * parameters. The first prereset builds the matching manager by reflection, choosing the
 * refreshing or load-once class by the refresh flag. After that, update re-streams a refreshing
 * manager at times divisible by rate. value() hands out the converter wrapped in a Kwote, and each
 * lookup through it stores its result in valueProp, so valueProperty always shows the last value
 * read.
 */
package sollalio.external;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.Plugin;
import MIRITO.comp.util.ValueProvider;
import MIRITO.util.Kwote;
import MIRITO.util.external.ExtDataManager;
import MIRITO.util.external.InitializeGridManager;
import MIRITO.util.external.InitializeVecManager;
import MIRITO.util.external.RefreshGridManager;
import MIRITO.util.external.RefreshVecManager;
import MIRITO.util.external.SimpleGrid;
import MIRITO.util.external.SimpleVec;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.script.ScriptException;

public class PL_External extends Plugin implements ValueProvider {

	public static final Plugin.PType ptype = Plugin.PType.COMP;

	// specified by parameters
	private ExternType externType;
	private String location;
	private int rate;
	private double left;
	private double top;
	private double zoom;
	private double cellWidth;
	private double cellHeight;
	private double width;
	private double height;
	private double nodata;
	private boolean refresh;

	/**
	 * Only one manager is set, according to externType; the other stays null.
	 */
	private ExtDataManager<SimpleVec> vecExtern = null;
	private ExtDataManager<SimpleGrid> gridExtern = null;
	/**
	 * Makes the managers get built once, however often prereset runs.
	 */
	private boolean fstTime = true;
	/**
	 * Set only when building a manager throws an IOException; from then on update does nothing and
	 * both converters return nodata.
	 */
	private boolean broken = false;
	/**
	 * Stays null until the first prereset, so value() returns null before then.
	 */
	private Kwote<?> val;
	protected ObjectProperty<Object> valueProp = new SimpleObjectProperty<Object>();
	

	public PL_External(String name, Map<String, Object> properties, Map<String, Object>pins) throws ScriptException {
		super(name, "External", properties);
		this.properties = properties;
		String prop = getProp("externType", "CELL");
		// The name must match CELL or AGENT exactly, otherwise Enum.valueOf throws
		// IllegalArgumentException.
		externType = Enum.valueOf(ExternType.class, prop);
		location = getProp("location", "");
		refresh = getProp("refresh", false);
		nodata = getProp("nodata", ExtDataManager.NOVALUE);
		// Geometry is read only for grids; for AGENT these fields keep 0.0, which vecConvert never
		// reads.
		if (externType == ExternType.CELL) {
			left = getProp("left", 0.0);
			top = getProp("top", 0.0);
			width = getProp("width", 1000.0);
			height = getProp("height", 1000.0);
			zoom = getProp("zoom", 1.0);
		}
		// "plugin" parameters
		rate = getProp("rate", 1);
	}

	@Override
	public PType getPType() {
		return ptype;
	}

	@Override
	public void prereset(Clock clock, NSScope scope) throws ScriptException {
		this.clock = clock;
		if (fstTime) { // if it's the very first time prereset() is run, set up IO stuff
			fstTime = false;
			try {
				switch (externType) {
				case CELL:
					// The converter is in place before the manager, so a broken layer still gives
					// nodata through it.
					val = new Kwote<Function<Map<String, Object>, Object>>(gridConvert);
					gridExtern = refresh
							? registerExtManager(location, rate, width, height, nodata, RefreshGridManager.class)
							: registerExtManager(location, rate, width, height, nodata, InitializeGridManager.class);
					// gridConvert divides by the cached cell sizes, so they must be read once the
					// manager holds data.
					getGridMeta();
					break;
				case AGENT:
					val = new Kwote<Function<Integer, Object>>(vecConvert);
					vecExtern = refresh
							? registerExtManager(location, rate, nodata, RefreshVecManager.class)
							: registerExtManager(location, rate, nodata, InitializeVecManager.class);
					break;
				default:
					break;
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				broken = true;
				// Listeners of valueProp see nodata, since no lookup or update will run after
				// this.
				valueProp.set(nodata);
			}
		}
	}

	@Override
	public void update(double time, NSScope scope) {
		if (broken)
			return;
		if (refresh) {
			// With rate 5, streaming happens at times 0, 5, 10 and so on; a fractional time never
			// has a zero remainder and is skipped.
			if (time % rate == 0) {
				switch (externType) {
				case CELL:
					((RefreshGridManager) gridExtern).stream();
					// Refreshed data may carry new cell sizes, so they are read again after every
					// stream.
					getGridMeta();
					return;
				case AGENT: // streamed after the switch
					break;
				default:
					return;
				}
				((RefreshVecManager) vecExtern).stream();
			}
		}
	}
	
	private void getGridMeta() {
		cellHeight = gridExtern.getData().getCellheight();
		cellWidth = gridExtern.getData().getCellwidth();
	}

	@Override
	public Object value() throws ScriptException {
		// Returns the converter wrapper rather than a value; callers apply the function to each
		// position or index.
		return val;
	}

	@Override
	public boolean isPost() {
		return false;
	}

	@Override
	public ObjectProperty<?> valueProperty() {
		return valueProp;
	}

	/**
	 * The time argument is ignored, and a ScriptException becomes null.
	 */
	@Override
	public Object valueAt(double time) {
		try {
			return value();
		} catch (ScriptException e) {
			return null;
		}
	}

	public Function<Map<String, Object>, Object> gridConvert = p -> {
		if (broken)
			return nodata;
		// Example: x=250, zoom=2, left=10, cellWidth=5 gives (125+10)/5 = 27, so col 27; floor
		// makes a negative result such as -0.4 go to cell -1.
		int col = (int) Math.floor((((Number) p.get("x")).doubleValue() / zoom + left) / cellWidth);
		int row = (int) Math.floor((((Number) p.get("y")).doubleValue() / zoom + top) / cellHeight);
		valueProp.set(gridExtern.value(row, col));
		return valueProp.get();
	};
	
	public Function<Integer, Object> vecConvert = p -> {
		if (broken)
			return nodata;
		// The integer argument is passed straight to the manager as the element index.
		valueProp.set(vecExtern.value(p));
		return valueProp.get();
	};

	public enum ExternType {CELL, AGENT;}
	
	/**
	 * Builds the manager by reflection. An IOException of the constructor (a missing file) reaches
	 * the caller; other construction failures are printed and give null.
	 */
	public static <U extends ExtDataManager<?>> U registerExtManager(String location, Integer rate, Double width, Double height, Double nodata, Class<U> managerClass) throws IOException {
		U manager = null;
		try {
			manager = managerClass.getConstructor(String.class, Integer.class, Double.class, Double.class, Double.class).newInstance(location, rate, width, height, nodata);
		} catch (ClassCastException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// Only a cause that is an IOException is rethrown, as the constructor's exception
			// unwrapped from InvocationTargetException.
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			e.printStackTrace();
		}
		return manager;
	}
	
	/**
	 * Vector variant: the same reflection, but for a constructor taking (String, Integer, Double)
	 * with no width or height.
	 */
	public static <U extends ExtDataManager<?>> U registerExtManager(String location, Integer rate, Double nodata, Class<U> managerClass) throws IOException {
		U manager = null;
		try {
			manager = managerClass.getConstructor(String.class, Integer.class, Double.class).newInstance(location, rate, nodata);
		} catch (ClassCastException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			e.printStackTrace();
		}
		return manager;
	}
	
}
