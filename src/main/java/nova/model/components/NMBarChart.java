/*
 * Models a bar chart output whose bars are an observable list of items, each pairing a legend and
 * colour with a value source that is also kept as a name. init builds the axis, interval and list
 * state and installs a list listener that gives uncoloured items a palette stroke and, once a main
 * app is attached, keeps canvas connectors in step with the list. initialize turns stored names
 * back into sources after loading, and duplicate rebuilds a copy through init with a remapping
 * table. toNS writes the state as script text and toCommonJSON as chart settings. A trigger flag
 * lets removals made for a disconnect skip the listener's connector updates.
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
import nova.view.components.NVBarChart;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

@XmlRootElement(name = "NMBarChart")
public class NMBarChart extends IOOutput<NVBarChart> implements ValueTarget {

	/**
	 * Palette used both for default item colours and to pad the strokes list in the JSON output.
	 */
	public static final String[] STROKES = PreludeBuilder.strokes;

	private ObservableList<NMBarChartItem> inpts;
	private DoubleProperty yAxisLo;
	private DoubleProperty yAxisHi;
	private IntegerProperty plotInterval;
	private BooleanProperty contPlot;
	/**
	 * Cleared only around removeFromInput, so the list listener leaves connectors alone while
	 * items are dropped for a disconnect.
	 */
	private boolean trigger = true;
	/**
	 * When true no view is created, and the view-backed calls return null or do nothing.
	 */
	public boolean headless = false;

	public NMBarChart() {
		this(false);
	}

	public NMBarChart(final boolean headless) {
		this.headless = headless;
		this.componentType = ComponentType.BARCHART;

		// Default state: no caption or inputs, y axis from 0 to 0, interval 1, continuous plotting
		// on, 100 by 100.
		init("", new Vector<NMBarChartItem>(), 0, 0, 1, true, 100, 100);
	}

	public void init(String caption, Collection<NMBarChartItem> inputs, double yaxislo,
					 double yaxishi, int plotInterval, boolean contPlot, double width, double height) {
		init(caption, inputs, yaxislo, yaxishi, plotInterval, contPlot, width, height, false, 0, null);
	}

	/**
	 * Every call replaces all properties and the list with new objects, so bindings or listeners
	 * made on an earlier list or property stay on the old object. With a null map the given items
	 * are added as they are and so are shared with the caller. With a map each item is cloned, and
	 * its source is swapped for the mapped one when mapValue returns one; otherwise the clone
	 * keeps the old source.
	 */
	public void init(String caption, Collection<NMBarChartItem> inputs, double yaxislo,
					 double yaxishi, int plotInterval, boolean contPlot, double width, double height,
					 boolean isArrayInput, int arrayDim, Map<NMComponent<?>, NMComponent<?>> map) {

		super.init(caption, width, height, null, null, isArrayInput, arrayDim);

		this.yAxisLo = new SimpleDoubleProperty(yaxislo);
		this.yAxisHi = new SimpleDoubleProperty(yaxishi);
		this.plotInterval = new SimpleIntegerProperty(plotInterval);
		this.contPlot = new SimpleBooleanProperty(contPlot);
		this.inpts = FXCollections.observableArrayList();

		if (map == null) {
			inpts.addAll(inputs);
		} else {
			NMBarChartItem[] items = inputs.stream().map(input -> {
				NMBarChartItem dup = input.clone();

				ValueSource mapped;

				if ((mapped = (ValueSource) mapValue(input.getValue(), map)) != null) {
					dup.setValue(mapped);
				}

				return dup;

			}).toArray(NMBarChartItem[]::new);

			inpts.addAll(items);
		}

		// Colours are assigned even when gated, but connector changes and touchAll only happen
		// when a main app is set, trigger is on and the chart is not headless.
		inpts.addListener(new ListChangeListener<NMBarChartItem>() {

			@Override
			public void onChanged(Change<? extends NMBarChartItem> arg0) {
				// The gate is computed once per change event; canvasConnectorManager is only read
				// when the gate is open.
				boolean gate = mainApp == null || !trigger || headless;
				CanvasConnectorManager canvasConnectorManager = gate ? null : mainApp.getCanvas().getConnectorManager();

				while (arg0.next()) {
					// addedIndex starts at the list position of the first added item, so colour
					// follows position: if STROKES held 8 entries, an item landing at index 9
					// would get STROKES[1].
					int addedIndex = arg0.getFrom();
					for (NMBarChartItem addedItem : arg0.getAddedSubList()) {
						// Only items still holding the shared transparent default are recoloured,
						// so explicitly set colours are kept.
						if (addedItem.getColor() == Color.TRANSPARENT)
							addedItem.setColor(Color.web(STROKES[addedIndex % STROKES.length]));
						addedIndex++;
					}

					if (!gate) {
						// Removed items lose their connector before added ones gain theirs, and
						// touchAll runs once per sub-change.
						for (NMBarChartItem removed : arg0.getRemoved()) {
							canvasConnectorManager.removeConnection(removed.getValue(), NMBarChart.this);
						}

						for (NMBarChartItem added : arg0.getAddedSubList()) {
							canvasConnectorManager.addConnection(added.getValue(), NMBarChart.this);
						}

						mainApp.touchAll();
					}
				}
			}
		});
	}
	
	@XmlAttribute(name = "yaxislo")
	public Double getYAxisLo() {
		return yAxisLo.get(); 
	}
	
	public void setYAxisLo(Double value) { 
		this.yAxisLo.set(value); 
	}
	
	public DoubleProperty yAxisLoProperty() { 
		return yAxisLo; 
	}
	
	@XmlAttribute(name = "yaxishi")
	public Double getYAxisHi() { 
		return yAxisHi.get(); 
	}
	
	public void setYAxisHi(Double value) { 
		this.yAxisHi.set(value); 
	}
	
	public DoubleProperty yAxisHiProperty() { 
		return yAxisHi; 
	}

	@XmlAttribute(name = "plotInterval")
	public Integer getPlotInterval() { 
		return plotInterval.get(); 
	}
	
	public void setPlotInterval(Integer value) { 
		this.plotInterval.set(value); 
	}
	
	public IntegerProperty plotIntervalProperty() { 
		return plotInterval; 
	}
	
	@XmlAttribute(name = "contplot")
	public Boolean isContPlot() { 
		return contPlot.get(); 
	}
	
	public void setContPlot(Boolean value) { 
		this.contPlot.set(value); 
	}
	
	public BooleanProperty contPlotProperty() { 
		return contPlot; 
	}
	
	@XmlElement(name = "input", type = NMBarChartItem.class)
	public ObservableList<NMBarChartItem> getInputs() {
		return inpts; 
	}
	
	/**
	 * Appends rather than replaces, so calling it on a non-empty list keeps the existing items.
	 */
	public void setInputs(Collection<NMBarChartItem> data) {
		this.inpts.addAll(data);
	}

	/**
	 * Order matters here: the view exists before setMainApp, and each item's converter gets the
	 * app and capsule before its stored valueName is turned back into a source by pointFromName. A
	 * null name or one that does not resolve leaves the item's current value.
	 */
	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		initialize(capsule);

		if (!headless) {
			setView(new NVBarChart());
		}

		setMainApp(mainApp);

		for (NMBarChartItem item : this.inpts) {
			item.setMainApp(mainApp, capsule);

			String valueName;
			ValueSource valueSource;

			if ((valueName = item.valueName.get()) != null && (valueSource = (ValueSource) pointFromName(valueName)) != null) {
				item.setValue(valueSource);
			}
		}
	}

	@Override
	public void setCurrent(CanvasController canvas) {
		if (!headless)
			this.view.init(this, mainApp, canvas, getX(), getY());
	}

	/**
	 * The copy gets a fresh name from the name base and capsule, a caption rewritten from this
	 * name to the new one, and cloned items whose sources init remaps through map; the view is
	 * duplicated only when not headless.
	 */
	@Override
	public NMComponent<NVBarChart> duplicate(Collection<NMComponent<?>> existing, Map<NMComponent<?>, NMComponent<?>> map) {
		final NMBarChart barChart = (NMBarChart) super.duplicate(NVUtil.randomName(this.getNameBase(), this.capsule), existing, map);
		barChart.init(NVUtil.fixCaption(getCaption(), getName(), barChart.getName()), getInputs(), getYAxisLo(),
				getYAxisHi(), getPlotInterval(), isContPlot(), getWidth(), getHeight(), isArrayInput(), getArrayDim(), map);

		if (!headless) barChart.view = view.duplicate(barChart);

		return barChart;
	}

	/**
	 * Gives each item a fresh valueName property holding its source's current name. That property
	 * is not bound to value, so later changes to value no longer reach valueName on that item.
	 */
	@Override
	public void reTool(Map<String, String> oldToNew) {		
		for (NMBarChartItem item : inpts) {
			item.valueName = new SimpleStringProperty(item.getValueName());
			
			ValueSource valueSource;
			
			if ((valueSource = item.getValue()) != null) {
				item.setValueName(valueSource.getName());
			}
		}
	}

	@Override
	public void connect(ValueSource newSource) {
		mainApp.getCanvas().getConnectorManager().addConnection(newSource, this);
	}

	@Override
	public void disconnect(ValueSource oldSource) {
		removeFromInput(oldSource);
		this.mainApp.touchAll();
	}

	private void removeFromInput(ValueSource valueSource) {
		// With trigger off, the list listener leaves connectors alone while items are removed one
		// by one.
		this.trigger = false;
		
		for (Iterator<NMBarChartItem> itr = this.getInputs().iterator(); itr.hasNext(); ) {
			final NMBarChartItem pair = itr.next();
			
			// Removes every item whose source equals the given one, not just the first; an item
			// with a null value is skipped.
			if (pair.getValue() != null && pair.getValue().equals(valueSource))
				itr.remove();
		}
		
		this.trigger = true;
	}

	@Override
	public void reInit() {
		super.reInit();

		for (NMBarChartItem item : inpts) {
			ValueSource valueSource;

			if ((valueSource = (ValueSource) pointFromName(item.valueName.get())) != null) {
				item.setValue(valueSource);
			}

			connect(item.getValue());
		}
	}

	@Override
	public void touch() {
		final CanvasConnectorManager canvasConnectorManager = mainApp.getCanvas().getConnectorManager();
		canvasConnectorManager.disconnect(this);
		
		for (NMBarChartItem item : inpts) {
			canvasConnectorManager.addConnection(item.getValue(), this);
		}
	}
	
	/**
	 * Returns an item ready to resolve names in this chart's app and capsule; it is not added to
	 * the list.
	 */
	public NMBarChartItem newTableColumn() {
		final NMBarChartItem newColumn = new NMBarChartItem();
		newColumn.setMainApp(mainApp, capsule);
		return newColumn;
	}

	public void clearInputs() {
		this.inpts.clear();
	}

	@Override
	public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus) {
		if ( headless ) return null;
		return getView().getSweetXCenter(locus);
	}

	@Override
	public NumberBinding getSweetYCenter() {
		if ( headless ) return null;
		return getView().getSweetYCenter();
	}

	@Override
	public Boolean isHeadless() {
		return this.headless;
	}

	@Override
	public void toNS(StringBuffer data, int indent, Capturing mode) {
		data.append(indenter(indent)).append("specifies: \"Plugin\",\n");

		if (isDesktop(mode)) {
			data.append(indenter(indent)).append("base: \"PL_Barchart\",\n");

			if (inpts.size() > 0) {
				data.append(indenter(indent)).append("pins: {\n");
				for (int i = 0; i < inpts.size(); i++) {
					data.append(indenter(indent + INDENT)).append(String.format(Locale.US, "inpt%d: \"this.%s\",\n", i, inpts.get(i).getValue()));
				}
				data.append(indenter(indent)).append("},\n");
			}

			line(data, indent, "properties: __props__[\"%s\"][\"%s\"],", capsule.getProjectName(), getName());

		} else {
			data.append(indenter(indent)).append("base: PL_Barchart,\n");

			if (inpts.size() > 0) {
				line(data, indent, "pins: {");
				line0(data, indent + INDENT, "inpt: function(){return [");

				StringBuffer inpt = new StringBuffer();
				int count = 0;

				for (int i = 0; i < inpts.size(); i++) {
					inpt.append(String.format(Locale.US, "this.%s", inpts.get(i).getValue().getName()));

					// count equals i here, so a separator follows every entry but the last.
					if (count++ < inpts.size() - 1) {
						inpt.append(", ");
					}
				}

				// The array text follows the line0 prefix directly and is closed together with the
				// function body.
				data.append(inpt).append("]},\n");
				line(data, indent, "},");
			}

			line(data, indent, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
		}
	}

	@Override
	public void toJSON(StringBuffer data, Integer... indent) {
		toCommonJSON(data, false, indent);
	}

	@Override
	public void toWebJSON(StringBuffer data, Integer... indent) {
		toCommonJSON(data, true, indent);
	}
	
	/**
	 * indent must hold at least two entries: the first indents the closing brace, the second the
	 * fields. Web output adds a vizid built from project and index at run time. It also writes
	 * displayInterval, which is the plot interval under continuous plotting and the clock's top
	 * value otherwise. Desktop output writes plotInterval instead.
	 */
	public void toCommonJSON(StringBuffer data, boolean web, Integer... indent) {
		final int left = indent[0];
		final int right = indent[1];

		super.toJSON(data, indent);

		if (web) {
			line(data, right, "vizid: \"%s_\"+project+\"_\"+index,", name.get());
		}

		// Width and height are fixed at 500 by 350, whatever the component's own size.
		line(data, right, "width: %d,", 500);
		line(data, right, "height: %d,", 350);
		line(data, right, "autogen: true,");
		
		if (web) {
			line(data, right, "displayInterval: %d,", isContPlot() ? getPlotInterval() : mainApp.getProject().getClockParams().getTop().intValue());
		} else {
			line(data, right, "plotInterval: %d,", getPlotInterval());	
		}
				
		line(data, right, "contplot: %s,", isContPlot());
		
		if (getCapsule().isPinable()) {
			line(data, right, "pinned: true,");
		}

		if (isArrayInput()) {
			line(data, right, "arrayInput: true,");
		}

		line0(data, right, "XAxis: [");

		StringBuffer xaxis = new StringBuffer();
		int i = 0;

		List<NMBarChartItem> inputs = this.getInputs();

		// Array input with a positive dimension and the plain case both emit one label per item
		// legend.
		if (isArrayInput() && getArrayDim() > 0) {
			int n = inputs.size();
			for (int j = 0; j < inputs.size(); j++) {
				NMBarChartItem bcs = inputs.get(j);
				xaxis.append(String.format(Locale.US, "\"%s\"", bcs.getLegend()));

				if (i++ < n - 1)
					xaxis.append(", ");
			}
		} else if (inputs.size() == 1 && inputs.get(0).getValue() instanceof NMState) {
			// A single state input is spread into one bar per element: legend x with dimension 3
			// gives "x[0]", "x[1]", "x[2]".
			NMState state = (NMState) inputs.get(0).getValue();
			int dim = state.getDimension();
			String label = inputs.get(0).getLegend();

			for (int a = 0; a < dim; a++) {
				xaxis.append(String.format("\"%s[%d]\"", label, a));
				
				if (i++ < dim - 1)
					xaxis.append(", ");
			}
		} else {
			for (NMBarChartItem pair : inputs) {
				xaxis.append(String.format(Locale.US, "\"%s\"", pair.getLegend()));
				if (i++ < inputs.size() - 1)
					xaxis.append(", ");
			}
		}

		data.append(xaxis).append("],\n");
		
		line(data, right, "YAxis: [%f, %f],", getYAxisLo(), getYAxisHi());

			String caption;
			if ((caption = getCaption()) != null)
				line(data, right, "caption: \"%s\",", caption);

			List<NMBarChartItem> allInputs = this.getInputs();
			// Item colours come first in item order, repeats included, then each palette stroke
			// not already present, so the first strokes follow the items' order.
			List<String> strokes = new ArrayList<String>();

			for (NMBarChartItem item : allInputs) {
				strokes.add(NMHeadless.ColorAdapter.Marshal(item.getColor()));
			}

			for (String stroke : STROKES) {
				if (!strokes.contains(stroke)) {
					strokes.add(stroke);
				}
			}

			String[] strokeArr = strokes.toArray(new String[0]);

			line(data, right, "strokes: %s,", arrayify(strokeArr.length, strokeArr, true));
		
		line(data, left, "},");
	}
	
	@XmlRootElement(name = "barchartitem")
	public static class NMBarChartItem implements Cloneable {
		private StringProperty legend = new SimpleStringProperty();
		private StringProperty valueName = new SimpleStringProperty();
		private ObjectProperty<ValueSource> value = new SimpleObjectProperty<ValueSource>();
		private ObjectProperty<Color> color = new SimpleObjectProperty<Color>(Color.TRANSPARENT);
		private NMComponent.ValueSourceConverter converter = new NMComponent.ValueSourceConverter();

		public NMBarChartItem() {
			// Binding valueName to value through the converter lets a stored name become a source
			// once setMainApp has given the converter its app and capsule.
			valueName.bindBidirectional(value, converter);
		}

		/**
		 * Read and written as the XML attribute value; the setter goes through valueName and so
		 * through the converter.
		 */
		@XmlAttribute(name = "value")
		public void setValueName(String valueName) {
			this.valueName.set(valueName);
		}

		/**
		 * Reads the source's name rather than valueName, so it needs a non-null value.
		 */
		public String getValueName() {
			return this.value.get().getName();
		}

		/**
		 * Returns the source's own name property, not valueName.
		 */
		public StringProperty valueNameProperty() {
			return this.value.get().nameProperty();
		}

		@XmlAttribute
		public void setLegend(String legend) {
			this.legend.set(legend);
		}

		public String getLegend() {
			return this.legend.get();
		}

		public StringProperty legendProperty() {
			return this.legend;
		}

		@XmlAttribute(name = "color")
		@XmlJavaTypeAdapter(NMHeadless.ColorAdapter.class)
		public Color getColor() {
			return this.color.get();
		}

		public void setColor(Color color) {
			this.color.set(color);
		}

		public ObjectProperty<Color> colorProperty() {
			return this.color;
		}

		@XmlTransient
		public void setValue(ValueSource value) {
			this.value.set(value);
		}

		public ValueSource getValue() {
			return this.value.get();
		}

		public ObjectProperty<ValueSource> valueProperty() {
			return this.value;
		}

		public void setMainApp(MainApp mainApp, NMCapsule capsule) {
			converter.setMainApp(mainApp);
			converter.setCapsule(capsule);
		}

		@Override
		public boolean equals(Object object) {
			// Items are equal by legend alone. hashCode is
			// not overridden to match.
			if (object instanceof NMBarChartItem && Objects.equals(((NMBarChartItem) object).getLegend(), this.getLegend())) {
				return true;
			}

			return false;
		}

		@Override
		public String toString() {
			return String.format("[%s, %s]", this.legend.get(), this.value.get());
		}

		@Override
		public NMBarChartItem clone() {
			// Legend, value, colour and valueName get fresh properties so edits to the clone do
			// not reach the original.
			try {
				// super.clone copies fields shallowly, so the converter object is shared with the
				// original and setMainApp on either item reaches both.
				NMBarChartItem clone = (NMBarChartItem) super.clone();
				clone.legend = new SimpleStringProperty(this.legend.get());
				clone.value = new SimpleObjectProperty<ValueSource>(this.value.get());
				clone.color = new SimpleObjectProperty<Color>(this.color.get());
				clone.valueName = new SimpleStringProperty();
				// The clone's valueName is bound to its own value, so the link between name and
				// source works on the copy.
				clone.valueName.bindBidirectional(clone.value, clone.converter);
				return clone;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
