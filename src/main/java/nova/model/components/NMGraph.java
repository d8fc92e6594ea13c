/*
 * Models a line-chart output component: an observable list of graph items, each pairing a legend,
 * a value source, optional fixed y bounds and a colour, plus chart settings held as JavaFX
 * properties. A listener on the item list gives new items default colours from the shared stroke
 * palette and keeps canvas connectors in step with additions and removals. The trigger flag or a
 * missing main app limits that listener to colouring only. initialize resolves stored value names
 * into sources once the app and capsule exist. toNS, toJSON and toWebJSON write the graph out as
 * script text for the runtime.
 */
package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.runtime.schema.PreludeBuilder;
import nova.util.CanvasConnectorManager;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVGraph;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

@XmlRootElement(name = "NMGraph")
public class NMGraph extends IOOutput<NVGraph> implements ValueTarget {

	/**
	 * Sentinel for an unset low, high or axis bound; it is compared with equals and written out as
	 * null, or left out, instead of as a number.
	 */
	public static final Double noFixedAxis = Double.MIN_VALUE;

	/**
	 * Default colour palette; a new item takes the entry at its list position modulo the palette
	 * length.
	 */
	public static final String STROKES[] = PreludeBuilder.strokes;

	@XmlRootElement(name = "graphitem")
	public static class NMGraphItem implements Cloneable {

		private StringProperty legend = new SimpleStringProperty();
		/**
		 * Holds the source name as read from XML until initialize or reInit can resolve it into a
		 * ValueSource.
		 */
		private StringProperty valueName = new SimpleStringProperty();
		/**
		 * Both bounds start at the sentinel, so a fresh item has no fixed y scale.
		 */
		private DoubleProperty low = new SimpleDoubleProperty(noFixedAxis);
		private DoubleProperty high = new SimpleDoubleProperty(noFixedAxis);

		private ObjectProperty<ValueSource> value = new SimpleObjectProperty<ValueSource>();
		/**
		 * TRANSPARENT marks an item that the list listener may recolour; the listener checks for
		 * this exact constant with ==.
		 */
		private ObjectProperty<Color> color = new SimpleObjectProperty<Color>(Color.TRANSPARENT);

		private ValueSourceConverter converter = new ValueSourceConverter();

		public NMGraphItem() {
			// Keeps the name and the source in step through the converter, which can only resolve
			// names after setMainApp gives it an app and capsule.
			Bindings.bindBidirectional(valueName, value, converter);
		}

		@XmlAttribute(name = "value")
		public void setValueName(String value) {
			this.valueName.set(value);
		}

		/**
		 * Prefers the resolved source's current name, falling back to the stored text while the
		 * source is still unresolved.
		 */
		public String getValueName() {
			if (value.get() == null)
				return valueName.get();
			
			return value.get().getName();
		}

		public StringProperty valueNameProperty() {
			// Returns the source's own name property, not the item's valueName field.
			return value.get().nameProperty();
		}

		@XmlAttribute(name = "legend")
		public void setLegend(String legend) {
			this.legend.set(legend);
		}

		public String getLegend() {
			return legend.get();
		}

		public StringProperty legendProperty() {
			return legend;
		}

		@XmlAttribute(name = "low")
		public void setLow(Double low) {
			this.low.set(low);
		}

		public Double getLow() {
			return low.get();
		}

		public DoubleProperty lowProperty() {
			return low;
		}
		
		@XmlAttribute(name = "hi")
		public void setHigh(Double high) {
			this.high.set(high);
		}

		public Double getHigh() {
			return high.get();
		}

		public DoubleProperty highProperty() {
			return high;
		}

		@XmlAttribute(name = "color")
		@XmlJavaTypeAdapter(NMHeadless.ColorAdapter.class)
		public Color getColor() {
			return color.get();
		}

		public void setColor(Color color) {
			this.color.set(color);
		}

		public ObjectProperty<Color> colorProperty() {
			return color;
		}

		@XmlTransient
		public void setValue(ValueSource value) {
			this.value.set(value);
		}

		public ValueSource getValue() {
			return value.get();
		}

		public ObjectProperty<ValueSource> valueProperty() {
			return value;
		}

		/**
		 * Must run before names can be converted into sources, which is why initialize and
		 * newTableColumn call it.
		 */
		public void setMainApp(MainApp mainApp, NMCapsule capsule) {
			converter.setMainApp(mainApp);
			converter.setCapsule(capsule);
		}

		/**
		 * Equality is by legend only. Two items with the same legend are equal even if their
		 * sources differ.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof NMGraphItem) // also handles the null case
				if (Objects.equals(((NMGraphItem) o).getLegend(), getLegend()))
					return true;

			return false;
		}

		@Override
		public String toString() {
			return String.format("[%s, %s]", legend.get(), value.get());
		}

		/**
		 * Legend, value, low, high, colour and valueName get fresh properties so edits to the copy
		 * do not leak back; the converter stays shared with the original.
		 */
		@Override
		public NMGraphItem clone() {
			NMGraphItem copy = null;
			try {
				copy = (NMGraphItem) super.clone();
				copy.legend = new SimpleStringProperty(legend.get());
				copy.value = new SimpleObjectProperty<ValueSource>(value.get());
				copy.low = new SimpleDoubleProperty(low.get());
				copy.high = new SimpleDoubleProperty(high.get());
				copy.color = new SimpleObjectProperty<Color>(color.get());
				copy.valueName = new SimpleStringProperty();
				Bindings.bindBidirectional(copy.valueName, copy.value, copy.converter);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return copy;
		}
	}

	private BooleanProperty multiAxes;
	private BooleanProperty comparable;
	private BooleanProperty xAxis;
	private BooleanProperty contPlot;
	private DoubleProperty xlo, xhi;
	private DoubleProperty tolerance;
	private IntegerProperty plotInterval;

	private ObservableList<NMGraphItem> inpts;

	private boolean trigger = true;

	// when true, no view is created and connectors are not touched
	public boolean headless = false;

	public NMGraph() {
		this(false);
	}

	public NMGraph(boolean headless) {
		this.headless = headless;
		componentType = NMComponent.ComponentType.GRAPH;
		init("", new Vector<NMGraphItem>(), false, false, 1, 100, 100, 0, 0);
	}

	/**
	 * The last two int parameters are not used; this delegates with no array input, no fixed x
	 * axis, an x range of 0 to 0, a tolerance of .001 and no duplication map.
	 */
	public void init(String caption, Collection<NMGraphItem> inpts, boolean multiAxes, boolean comparable, int plotInterval,
			double width, double height, int f, int g) {
		init(caption, inpts, multiAxes, comparable, plotInterval, width, height, false, 0, false, false, 0, 0, .001, null);
	}

	public void init(String caption, Collection<NMGraphItem> inpts, boolean multiAxes, boolean comparable, int plotInterval,
			double width, double height, boolean arrayInput, int arrayDim, boolean xAxis, boolean contPlot, double xlo,
			double xhi, double tolerance, Map<NMComponent<?>, NMComponent<?>> duplicatedComponents) {

		super.init(caption, width, height, null, null, arrayInput, arrayDim);

		// Each call builds a fresh list and its own listener, so a repeated init drops the
		// previous items and listener instead of merging into them.
		this.inpts = FXCollections.observableArrayList();

		this.multiAxes = new SimpleBooleanProperty(multiAxes);
		this.comparable = new SimpleBooleanProperty(comparable);
		this.plotInterval = new SimpleIntegerProperty(plotInterval);
		this.xAxis = new SimpleBooleanProperty(xAxis);
		this.contPlot = new SimpleBooleanProperty(contPlot);
		this.xlo = new SimpleDoubleProperty(xlo);
		this.xhi = new SimpleDoubleProperty(xhi);
		this.tolerance = new SimpleDoubleProperty(tolerance);

		if (duplicatedComponents == null) {
			this.inpts.addAll(inpts);
		} else {
			// When duplicating, each item is cloned and its source is remapped to the duplicate of
			// that component; if mapValue gives null, the clone keeps the original source.
			NMGraphItem[] cs = inpts.stream().map(e -> {
				NMGraphItem i = e.clone();
				ValueSource value = (ValueSource) mapValue(e.getValue(), duplicatedComponents);
				if (value != null)
					i.setValue(value);
				return i;
			}).toArray(size -> new NMGraphItem[size]);
			this.inpts.addAll(cs);
		}

		this.inpts.addListener(new ListChangeListener<NMGraphItem>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends NMGraphItem> change) {

				// Colour-only path, used before a main app is set or while removeFromInput has
				// trigger off. Colours follow the position in the change: items added at 2 and 3
				// get STROKES[2] and STROKES[3], wrapping at the palette length.
				if (NMGraph.this.mainApp == null || !trigger) {

					while (change.next()) {
						int at = change.getFrom();
						for (NMGraphItem e : change.getAddedSubList()) {
							if (e.getColor() == Color.TRANSPARENT)
								e.setColor(Color.web(STROKES[at % STROKES.length]));
							at++;
						}
					}

				} else {

					// A headless graph with an app set leaves its connectors alone and, on this
					// path, assigns no default colours.
					if (NMGraph.this.headless)
						return;

					CanvasConnectorManager connectorManager = NMGraph.this.mainApp.getCanvas().getConnectorManager();

					while (change.next()) {

						for (NMGraphItem e : change.getRemoved())
							connectorManager.removeConnection(e.getValue(), NMGraph.this);

						for (NMGraphItem e : change.getAddedSubList()) {
							if (e.getColor() == Color.TRANSPARENT)
								e.setColor(Color.web(STROKES[NMGraph.this.inpts.indexOf(e) % STROKES.length]));
							connectorManager.addConnection(e.getValue(), NMGraph.this);
						}

						// Runs once for each change group, after that group's connectors are
						// updated.
						NMGraph.this.mainApp.touchAll();
					}

				}

			}
		});

	}

	@XmlAttribute(name = "multi")
	public Boolean isMultiAxes() {
		return multiAxes.get();
	}

	public void setMultiAxes(Boolean ma) {
		this.multiAxes.set(ma);
	}

	public BooleanProperty multiAxesProperty() {
		return multiAxes;
	}

	@XmlAttribute(name = "compare")
	public Boolean isComparable() {
		return comparable.get();
	}

	public void setComparable(Boolean comparable) {
		this.comparable.set(comparable);
	}

	public BooleanProperty comparableProperty() {
		return comparable;
	}

	@XmlAttribute(name = "xaxis")
	public Boolean isXAxis() {
		return xAxis.get();
	}

	public void setXAxis(Boolean xAxis) {
		this.xAxis.set(xAxis);
	}

	public BooleanProperty xAxisProperty() {
		return xAxis;
	}

	@XmlAttribute(name = "contplot")
	public Boolean isContPlot() {
		return contPlot.get();
	}

	public void setContPlot(Boolean contPlot) {
		this.contPlot.set(contPlot);
	}

	public BooleanProperty contPlotProperty() {
		return contPlot;
	}

	@XmlAttribute(name = "plotInterval")
	public Integer getPlotInterval() {
		return plotInterval.get();
	}

	public void setPlotInterval(Integer plotInterval) {
		this.plotInterval.set(plotInterval);
	}

	public IntegerProperty plotIntervalProperty() {
		return plotInterval;
	}

	@XmlAttribute(name = "xlo")
	public Double getXlo() {
		return xlo.get();
	}

	public void setXlo(Double xlo) {
		this.xlo.set(xlo);
	}

	public DoubleProperty xloProperty() {
		return xlo;
	}

	@XmlAttribute(name = "xhi")
	public Double getXhi() {
		return xhi.get();
	}

	public void setXhi(Double xhi) {
		this.xhi.set(xhi);
	}

	public DoubleProperty xhiProperty() {
		return xhi;
	}

	@XmlAttribute(name = "tolerance")
	public Double getTolerance() {
		return tolerance.get();
	}

	public void setTolerance(Double tolerance) {
		this.tolerance.set(tolerance);
	}

	public DoubleProperty toleranceProperty() {
		return tolerance;
	}

	@XmlElement(name = "input", type = NMGraphItem.class)
	public ObservableList<NMGraphItem> getInputs() {
		return inpts;
	}

	/**
	 * Appends to the current list instead of replacing it; each added item goes through the list
	 * listener.
	 */
	public void setInputs(Collection<NMGraphItem> inputs) {
		this.inpts.addAll(inputs);
	}

	@Override
	public void initialize(MainApp app, NMCapsule capsule) {

		// Order matters: the view must exist and the main app must be set before items are
		// resolved, because setValue can fire listeners that reach into the app.
		initialize(capsule);

		// initialize view unless headless
		if (!headless)
			setView(new NVGraph());

		setMainApp(app);

		for (NMGraphItem i : inpts) {

			i.setMainApp(app, capsule);

			String valueName = i.valueName.get();
			ValueSource value;

			// Items whose stored name does not resolve keep a null source; reInit later drops such
			// items.
			if (valueName != null && (value = (ValueSource) pointFromName(valueName)) != null)
				i.setValue(value);
		}

		dirtify(capsule, multiAxes, comparable, plotInterval, tolerance);
		dirtify(capsule, inpts);
	}

	@Override
	public void setCurrent(CanvasController canvasController) {
		if (!headless)
			view.init(this, mainApp, canvasController, getX(), getY());
	}

	@Override
	public NMComponent<NVGraph> duplicate(Collection<NMComponent<?>> components,
			Map<NMComponent<?>, NMComponent<?>> duplicatedComponents) {

		// The copy gets a random name; init then rebuilds its items as clones, remapped through
		// duplicatedComponents so they point at duplicated sources.
		NMGraph g = ((NMGraph) super.duplicate(NVUtil.randomName(getNameBase(), capsule), components,
				duplicatedComponents));
		g.init(NVUtil.fixCaption(getCaption(), getName(), g.getName()),
				getInputs(), isMultiAxes(), isComparable(), getPlotInterval(), getWidth(), getHeight(), isArrayInput(), getArrayDim(), 
				isXAxis(), isContPlot(), getXlo(), getXhi(), getTolerance(), duplicatedComponents);

		// The view copy is made only when this graph is not headless.
		if (!headless)
			g.view = view.duplicate(g);

		return g;
	}

	@Override
	public void reTool(Map<String, String> varMap) {
		for (NMGraphItem e : inpts) {

			// The replacement property is not bound to value, so from here on valueName changes
			// only through setValueName. The varMap argument is not read.
			e.valueName = new SimpleStringProperty(e.getValueName());

			ValueSource s = e.getValue();
			if (s != null)
				e.setValueName(s.getName());
		}
	}

	@Override
	public void connect(ValueSource s) {
		mainApp.getCanvas().getConnectorManager().addConnection(s, this);
	}

	@Override
	public void disconnect(ValueSource s) {

		// Items are removed with trigger off, so the listener skips its own connector removal;
		// touchAll below refreshes the canvas instead.
		removeFromInput(s);
		mainApp.touchAll();

	}

	private void removeFromInput(ValueSource s) {

		// Turning trigger off sends the removals below down the listener's colour-only path.
		trigger = false;

		Iterator<NMGraphItem> iterator = getInputs().iterator();
		while (iterator.hasNext()) {
			NMGraphItem i = iterator.next();
			// Items whose value is still unresolved are skipped.
			if (i.getValue() != null && i.getValue().equals(s))
				iterator.remove();
		}

		trigger = true;
	}

	@Override
	public void reInit() {
		super.reInit();

		Iterator<NMGraphItem> i = inpts.iterator();
		while (i.hasNext()) {
			NMGraphItem item = i.next();

			// Re-resolves every item from its stored name. Resolved items are reconnected and
			// unresolved ones are removed through the iterator, which fires the list listener.
			ValueSource vs = (ValueSource) pointFromName(item.valueName.get());

			if (vs != null) {
				item.setValue(vs);
				connect(item.getValue());
			} else
				i.remove();
		}
	}

	@Override
	public void touch() {
		CanvasConnectorManager connectorManager = mainApp.getCanvas().getConnectorManager();

		// Drops all of this graph's connectors and then adds one per item, so the canvas ends up
		// with exactly the current inputs.
		connectorManager.disconnect(this);
		for (NMGraphItem i : inpts) {
			connectorManager.addConnection(i.getValue(), this);
		}

	}

	/**
	 * The new item's converter gets the graph's main app and capsule.
	 */
	public NMGraphItem newTableColumn() {
		NMGraphItem i = new NMGraphItem();
		i.setMainApp(mainApp, capsule);

		return i;
	}

	@Override
	public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus) {
		// A headless graph has no view, so both anchor getters return null.
		return headless ? null : getView().getSweetXCenter(locus);

	}

	@Override
	public NumberBinding getSweetYCenter() {
		return headless ? null : getView().getSweetYCenter();
	}

	public void clearInputs() {
		inpts.clear();
	}
	
	@Override
	public Boolean isHeadless() {
		return headless;
	}

	@Override
	public void toNS(StringBuffer stringBuffer, int level, Capturing cm) {
		line(stringBuffer, level, "specifies: \"Plugin\",");

		// The desktop form gives each item its own pin, inpt0, inpt1 and so on. The standalone
		// form gives one inpt function returning an array, for example function(){return [this.a,
		// this.b]}. Both dereference every item's source, so each item needs a resolved value
		// here.
		if (isDesktop(cm)) {
			line(stringBuffer, level, "base: \"PL_Linechart\",");
			{
				if (inpts.size() > 0) {
					line(stringBuffer, level, "pins: {");
					for (int i = 0; i < inpts.size(); i++) {
						line(stringBuffer, level + INDENT, "inpt%d: \"this.%s\",", i, inpts.get(i).getValue().getName());
					}
					line(stringBuffer, level, "},");
				}
			}

			line(stringBuffer, level, "properties: __props__[\"%s\"][\"%s\"],", capsule.getProjectName(), getName());
		} // desktop
		else {
			line(stringBuffer, level, "base: PL_Linechart,");
			{
				if (inpts.size() > 0) {
					line(stringBuffer, level, "pins: {");
					{
						line0(stringBuffer, level + INDENT, "inpt: function(){return [");
						StringBuffer pins = new StringBuffer();
						for (int i = 0, k = 0; i < inpts.size(); i++) {
							pins.append(String.format(Locale.US, "this.%s", inpts.get(i).getValue().getName()));
							// k counts the items written so far; a separator follows every item
							// except the last.
							if (k++ < inpts.size() - 1)
								pins.append(", ");
						}
						stringBuffer.append(pins).append("]},\n");
					}
					line(stringBuffer, level, "},");
				}
			}
			line(stringBuffer, level, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
		} // standalone

	}

	@Override
	public void toJSON(StringBuffer stringBuffer, Integer... indent) {
		// The indent array must hold at least two entries: the outer level closes the block and
		// plevel indents its fields.
		int level = indent[0];
		int plevel = indent[1];

		super.toJSON(stringBuffer, indent);

		// Desktop charts are always emitted at 500 by 350, whatever size the component has on the
		// canvas.
		line(stringBuffer, plevel, "width: %d,", 500);
		line(stringBuffer, plevel, "height: %d,", 350);
		line(stringBuffer, plevel, "autogen: true,");
		line(stringBuffer, plevel, "multi: %s,", isMultiAxes());
		if (isComparable())
			line(stringBuffer, plevel, "initialMode: \"compare\",");

		line(stringBuffer, plevel, "rate: 1,");

		// Without a fixed x axis, the range comes from the runtime clock parameters instead of xlo
		// and xhi.
		if (!isXAxis()) {
			line(stringBuffer, plevel, "lo: __clockParams__.lo,");
			line(stringBuffer, plevel, "hi: __clockParams__.hi,");
		} else {
			line(stringBuffer, plevel, "fixedXAxis: true,");
			line(stringBuffer, plevel, "lo: %f,", getXlo());
			line(stringBuffer, plevel, "hi: %f,", getXhi());
		}

		line(stringBuffer, plevel, "contplot: %s,", isContPlot().toString());
		line(stringBuffer, plevel, "plotInterval: %d,", getPlotInterval());
		line(stringBuffer, plevel, "tolerance: %f,", getTolerance());
		line(stringBuffer, plevel, "multipin: %s,", isMultiPin());

		if (isArrayInput())
			line(stringBuffer, plevel, "arrayInput: true,");

		String caption = getCaption();
		if (caption != null)
			line(stringBuffer, plevel, "caption: \"%s\",", caption);

		List<NMGraphItem> ip = getInputs();

		// Item colours come first, in item order, followed by palette entries not already listed;
		// only exact string matches are skipped. Items coloured STROKES[1] and a custom c give
		// STROKES[1], c, STROKES[0], STROKES[2] and so on.
		ArrayList<String> list = new ArrayList<String>();
		for (NMGraphItem o : ip)
			list.add(NMHeadless.ColorAdapter.Marshal(o.getColor()));
		for (String o : STROKES)
			if (!list.contains(o))
				list.add(o);
		String[] s = list.toArray(new String[0]);
		line(stringBuffer, plevel, "strokes: %s,", arrayify(s.length, s, true));

		// legend
		line0(stringBuffer, plevel, "legend: [");
		{
			StringBuffer pins = new StringBuffer();
			boolean scaleSet = false;

			// Both branches write each item's legend, quoted and comma separated, and note whether
			// any item has a fixed bound.
			if (isArrayInput() && getArrayDim() > 0 && inpts.size() > 0) {
				int k = 0;
				int len = inpts.size();
				for (int i = 0; i < inpts.size(); i++) {
					NMGraphItem t = inpts.get(i);
					if (!t.getLow().equals(NMGraph.noFixedAxis) || !t.getHigh().equals(NMGraph.noFixedAxis))
						scaleSet = true;
					pins.append(String.format(Locale.US, "\"%s\"", t.getLegend()));
					if (k++ < len - 1) {
						pins.append(", ");
					}
				}
			} else {
				for (int i = 0, k = 0; i < inpts.size(); i++) {
					NMGraphItem t = inpts.get(i);
					if (!t.getLow().equals(NMGraph.noFixedAxis) || !t.getHigh().equals(NMGraph.noFixedAxis))
						scaleSet = true;
					pins.append(String.format(Locale.US, "\"%s\"", t.getLegend()));
					if (k++ < inpts.size() - 1)
						pins.append(", ");
				}
			}
			stringBuffer.append(pins).append("],\n");

			// per-input fixed y-axis bounds
			if (scaleSet) {
				// low bounds
				{
					int k = 0;
					StringBuffer low = new StringBuffer();
					line0(stringBuffer, plevel, "ylow: [");
					for (NMGraphItem i : ip) {
						low.append(i.getLow().equals(NMGraph.noFixedAxis) ? "null" : String.format(Locale.US, "%f", i.getLow()));
						if (k++ < ip.size() - 1)
							low.append(", ");
					}
					stringBuffer.append(low).append("],\n");
				}

				// high bounds
				{
					int k = 0;
					StringBuffer high = new StringBuffer();
					line0(stringBuffer, plevel, "yhigh: [");
					for (NMGraphItem i : ip) {
						high.append(i.getHigh().equals(NMGraph.noFixedAxis) ? "null" : String.format(Locale.US, "%f", i.getHigh()));
						if (k++ < ip.size() - 1)
							high.append(", ");
					}
					stringBuffer.append(high).append("],\n");
				}
			}
		}

		// Closes at the outer level the block whose fields were written at plevel.
		line(stringBuffer, level, "},");

	}

	@Override
	public void toWebJSON(StringBuffer stringBuffer, Integer... indent) {
		int level = indent[0];
		int plevel = indent[1];

		// Starting at the extremes lets the loop keep the smallest fixed low and the largest fixed
		// high across all items; an untouched start value means no item fixed that bound.
		Double low = Double.MAX_VALUE;
		Double high = -Double.MAX_VALUE;

		List<NMGraphItem> ip = getInputs();
		// Lows 0 and -5 with both highs unset give ylo -5 and no yhi line.
		for (NMGraphItem e : ip) {
			if (e.getLow() != null && !e.getLow().equals(NMGraph.noFixedAxis) && e.getLow() < low)
				low = e.getLow();
			if (e.getHigh() != null && !e.getHigh().equals(NMGraph.noFixedAxis) && e.getHigh() > high)
				high = e.getHigh();
		}

		if (low == Double.MAX_VALUE)
			low = null;

		if (high == -Double.MAX_VALUE)
			high = null;

		line(stringBuffer, level, "%s: {", name.get());
		{
			line(stringBuffer, plevel, "vizid: \"%s_\"+project+\"_\"+index,", name.get());
			line(stringBuffer, plevel, "width: %d,", 500);
			line(stringBuffer, plevel, "height: %d,", 350);
			line(stringBuffer, plevel, "margin: {top: 40, right: 20, bottom: 40, left: 60},");
			line(stringBuffer, plevel, "autogen: true,");
			// Pinning flags are forced to false unless the graph is included on the web page.
			line(stringBuffer, plevel, "pinned: %s,", !isWebInclude() ? "false" : isPinned());
			line(stringBuffer, plevel, "multipin: %s,", !isWebInclude() ? "false" : isMultiPin());
			// Continuous plots show plotInterval points; otherwise the window spans the clock's
			// top value.
			line(stringBuffer, plevel, "displayInterval: %d,", isContPlot() ? getPlotInterval().intValue() : mainApp.getProject().getClockParams().getTop().intValue());

			if (isComparable()) {
				line(stringBuffer, plevel, "initialMode: \"compare\",");
				line(stringBuffer, plevel, "manualColor: true,");
			}

			line(stringBuffer, plevel, "valueFunc: function(data){return data.val;},");
			line(stringBuffer, plevel, "textFunc: function(data){return data.time;},");

			if (!isXAxis()) {
				line(stringBuffer, plevel, "lo: alvivik.get(\"clock.lo\"),");
				line(stringBuffer, plevel, "hi: (\"simhi\" in globl[project].controls[index]) ? globl[project].controls[index].simhi : alvivik.get(\"clock.hi\"),");
			} else {
				line(stringBuffer, plevel, "fixedXAxis: true,");
				line(stringBuffer, plevel, "lo: %f,", getXlo());
				line(stringBuffer, plevel, "hi: %f,", getXhi());
			}

			if (low != null)
				line(stringBuffer, plevel, "ylo: %f,", low);
			if (high != null)
				line(stringBuffer, plevel, "yhi: %f,", high);

			String caption = getCaption();
			if (caption != null)
				line(stringBuffer, plevel, "caption: \"%s\",", caption);

			if (isArrayInput()) {
				line(stringBuffer, plevel, "arrayInput: true,");
				line(stringBuffer, plevel, "arrayDim: %d,", getArrayDim());
			}

			// legend
			line0(stringBuffer, plevel, "legend: [");
			{
				StringBuffer pins = new StringBuffer();

				if (isArrayInput() && getArrayDim() > 0 && ip.size() > 0) {
					int k = 0;
					// The last item is the vector input and expands into arrayDim legend entries,
					// so len counts the other items plus arrayDim. Items a and v with arrayDim 3
					// give "a", "v-0", "v-1", "v-2".
					int len = ip.size() - 1 + getArrayDim();

					// the last input is taken to be the vector input
					for (int i = 0; i < ip.size() - 1; i++) {
						NMGraphItem t = ip.get(i);
						pins.append(String.format(Locale.US, "\"%s\"", t.getLegend()));
						if (k++ < len - 1) {
							pins.append(", ");
						}
					}

					// This needs at least one input, which the condition above ensures.
					NMGraphItem t = ip.get(ip.size() - 1);
					String legend = t.getLegend();
					for (int i = 0; i < getArrayDim(); i++) {
						pins.append(String.format(Locale.US, "\"%s-%d\"", legend, i));
						if (k++ < len - 1)
							pins.append(", ");
					}
				} else {
					for (int i = 0, k = 0; i < ip.size(); i++) {
						NMGraphItem t = ip.get(i);
						pins.append(String.format(Locale.US, "\"%s\"", t.getLegend()));
						if (k++ < ip.size() - 1)
							pins.append(", ");
					}
				}
				stringBuffer.append(pins).append("],\n");
			}

			// Unlike toJSON, every palette entry follows the item colours here, even those already
			// used by an item.
			String[] s = new String[ip.size() + STROKES.length];

			int i = 0;
			for (NMGraphItem e : ip)
				s[i++] = NMHeadless.ColorAdapter.Marshal(e.getColor());
			for (String e : STROKES)
				s[i++] = e;

			// Several inputs, or array input, produce a streams count, a stroke list and an init
			// returning an array of values. A single plain input gets a fixed blue stroke and a
			// scalar init. With no inputs and no array input, neither is written.
			if (ip.size() > 1 || isArrayInput()) {
				line(stringBuffer, plevel, "streams: %d,", ip.size());
				line(stringBuffer, plevel, "strokes: %s,", arrayify(s.length, s, true));

				line0(stringBuffer, plevel, "init: function(){return [");
				{
					StringBuffer pins = new StringBuffer();
					for (int j = 0, k = 0; j < ip.size(); j++) {
						NMGraphItem t = ip.get(j);
						// Uses getValueName, so an item whose source is unresolved still emits its
						// stored name.
						pins.append(String.format(Locale.US, "this.%s", t.getValueName()));
						if (k++ < ip.size() - 1)
							pins.append(", ");
					}
					stringBuffer.append(pins).append("]},\n");
				}
			} else if (ip.size() > 0) {
				NMGraphItem t = ip.get(0);
				String value = t.getValueName();

				line(stringBuffer, plevel, "stroke: \"#0000ff\",");
				line(stringBuffer, plevel, "init: function(){return this.%s;},", value);
			}
		}
		line(stringBuffer, level, "},");
	}
}
