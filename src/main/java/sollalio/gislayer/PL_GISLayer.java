/*
 * Exposes an ESRI grid as a lookup function that maps x/y coordinates to a cell value. The first
 * prereset builds a refreshing or load-once manager by reflection, then reads the cell size and
 * nodata value from the grid. After that, update re-streams a refreshing grid at times divisible
 * by rate and reads those values again. value() returns gridConvert wrapped in a Kwote, and each
 * lookup writes its result to valueProp. An IOException while building the manager marks the layer
 * broken, after which lookups return nodata.
 */
package sollalio.gislayer;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.Plugin;
import MIRITO.comp.util.ValueProvider;
import MIRITO.util.Kwote;
import MIRITO.util.external.EsriGrid;
import MIRITO.util.external.ExtDataManager;
import MIRITO.util.external.InitializeGridManager;
import MIRITO.util.external.RefreshGridManager;
import MIRITO.util.external.SimpleGrid;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.script.ScriptException;

public class PL_GISLayer extends Plugin implements ValueProvider {

	public static final Plugin.PType ptype = Plugin.PType.COMP;

	private String location;
	private int rate;
	private double left;
	private double top;
	private double zoom;
	/**
	 * One size serves both axes, so the column and row divisors are equal.
	 */
	private double cellSize;

	private ExtDataManager<SimpleGrid> gis = null;
	private boolean fstTime = true;
	private boolean broken = false;
	
	private boolean refresh = true;
	/**
	 * Taken from the grid's metadata, not from a parameter; it holds 0.0 until getGridmeta runs.
	 */
	private double nodata;
	
	protected ObjectProperty<Object> valueProp = new SimpleObjectProperty<Object>();

	public Function<Map<String, Object>, Object> gridConvert = p -> {
		if (broken)
			return nodata;
		// Example: x=90, zoom=3, left=0, cellSize=10 gives 30/10 = 3, so col 3.
		int col = (int) Math.floor((((Number) p.get("x")).doubleValue() / zoom + left) / cellSize);
		int row = (int) Math.floor((((Number) p.get("y")).doubleValue() / zoom + top) / cellSize);
		valueProp.set(gis.value(row, col));
		return valueProp.get();
	};

	/**
	 * Field initializers run in textual order, so this must follow gridConvert; placed before it,
	 * the wrapper would hold null.
	 */
	private Kwote<Function<Map<String, Object>, Object>> val = new Kwote<>(gridConvert);

	public PL_GISLayer(String name, Map<String, Object> properties, Map<String, Object>components) throws ScriptException {
		super(name, "GisLayer", properties);
		this.properties = properties;
		// plugin parameters
		location = getProp("location", "");
		refresh = getProp("refresh", true);
		left = getProp("left", 0.0);
		top = getProp("top", 0.0);
		zoom = getProp("zoom", 1.0);
		rate = getProp("rate", 1);
	}

	@Override
	public PType getPType() {
		return ptype;
	}

	@Override
	public void prereset(Clock clock, NSScope scope) throws ScriptException {
		this.clock = clock;
		if (fstTime) {
			fstTime = false;
			try {
				// Both manager classes must offer a (String, Integer) constructor.
				gis = refresh
						? registerExtManager(location, rate, RefreshGridManager.class)
						: registerExtManager(location, rate, InitializeGridManager.class);
				getGridmeta();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				broken = true;
				valueProp.set(nodata);
			}
		}
	}
	
	@Override
	public void update(double time, NSScope scope) {
		if (broken)
			return;
		if (refresh) {
			if (time % rate == 0) {
				((RefreshGridManager) gis).stream();
				getGridmeta();
			}
		}
	}
	
	private void getGridmeta() {
		// The manager's data must be an EsriGrid, otherwise this cast throws ClassCastException.
		EsriGrid data = (EsriGrid) gis.getData();
		cellSize = data.getCellsize();
		nodata = data.getNodata_value();
	}

	@Override
	public Object value() {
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

	@Override
	public Object valueAt(double time) {
		// The time argument is ignored; the same converter is returned at every time.
		return value();
	}
	
	/**
	 * An IOException of the constructor (a missing file) reaches the caller; other construction
	 * errors are printed and give null.
	 */
	public static <U extends ExtDataManager<?>> U registerExtManager(String location, Integer rate, Class<U> managerClass) throws IOException {
		U manager = null;
		try {
			manager = managerClass.getConstructor(String.class, Integer.class).newInstance(location, rate);
		} catch (ClassCastException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			e.printStackTrace();
		}
		return manager;
	}
	
}
