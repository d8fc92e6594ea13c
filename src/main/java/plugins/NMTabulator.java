/*
 * A plug-in model component that takes one named input value source and exposes a fixed "Input"
 * pin plus a run of numbered out pins, whose names come from size and base. init builds every
 * JavaFX property, seeds default colors, binds the bar chart's shared settings one-way to the line
 * graph, and binds the input name to a resolved ValueSource through a converter. The initialize
 * overloads give the converter its mainApp and capsule, and touch reconnects the input pin. Before
 * script output, initGraph rebuilds the chosen graph's items from the out pins, the include flags,
 * the legend tokens and the colors.
 */
package plugins;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import nova.MainApp;
import nova.model.components.DataSavable;
import nova.model.components.NMBarChart;
import nova.model.components.NMComponent;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMPinnedPlugIn;
import nova.project.NMCapsule;
import nova.runtime.schema.PreludeBuilder;
import nova.util.CanvasConnectorManager;
import nova.view.components.NVPinnedPlugIn;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValuePoint;
import nova.view.components.util.ValueSource;

import plugins.tabulator.NVTabulator;

/**
 * Plug-in component to represent a tabulator.
 * It takes a single input and spreads its values over a number of out pins,
 * optionally displayed as a line graph or a bar graph.
 */
@XmlRootElement(name = "Tabulator")
public class NMTabulator extends NMPinnedPlugIn implements DataSavable {
    /**
     * Indices into this array are always taken modulo its length, so any number of out pins gets a
     * stroke and the colors repeat once the array runs out.
     */
    public static final String[] STROKES = PreludeBuilder.strokes;

    /**
     * Key of the single in pin; getInPins returns a list holding only this name.
     */
    public static final String InPin = "Input";
    /**
     * Prefix of out pin names; getOutPins appends the pin number padded to two digits, so base 1
     * gives "Out_01" first.
     */
    public static final String OutPin = "Out_";

    /**
     * inputName is the form written to XML and input is the resolved object; the bidirectional
     * binding set at the end of init keeps the two in step.
     */
    private StringProperty inputName;
    private IntegerProperty size;	// number of out pins
    /**
     * Out pins are numbered from base through base+size-1, while graph items, colors and includes
     * are indexed from 0 by position.
     */
    private IntegerProperty base;	// base in out pin key names
    private ObjectProperty<ValueSource> input;	// value source for global reference, tracks inputName

    /**
     * Receives mainApp and capsule in setMainApp and the initialize overloads, and
     * initialize(MainApp, NMCapsule) injects both before it resolves the input name through it.
     */
    private ValueSourceConverter converter;
    
    /**
     * Chooses which of the two graph models initGraph fills and which one toAuxNS and toAuxJSON
     * write; NoGraph makes both aux methods emit nothing.
     */
    private ObjectProperty<GraphType> graphType; // indicate graph type, bar or line, or none
    private BooleanProperty useDiscreteGroup;
    private StringProperty discreteGroup;
    private StringProperty graphLegend;
    private StringProperty dataSave;
    private StringProperty imgSave;

    /**
     * Both graph models are kept whatever the graph type is. The bar chart's name, caption, plot
     * interval, continuous-plot and pinned values follow this line graph through bindBarToLine.
     */
    private NMGraph tabLineGraph;	// line graph
    private NMBarChart tabBarGraph;	// bar graph

    /**
     * Indexed by out pin position; when a position lies past the end of the list, initGraph falls
     * back to the STROKES entry for that position.
     */
    private ObservableList<ColorProp> colors; // color for the graph inputs
    /**
     * Indexed by out pin position; a position with no entry counts as included.
     */
    private ObservableList<StateElt> includes; // list of states, bundled in a StateElt object, that we can exclude

    /**
     * Yields an empty tabulator with size 0, no graph and fresh graph models; JAXB needs this
     * no-argument constructor and fills the fields afterwards through the setters.
     */
    public NMTabulator() {
        super();

        componentType = ComponentType.PLUGIN;

        init("", null, false, "",
                0, 0,
                GraphType.NoGraph,
                new NMGraph(true),
                new NMBarChart(true),
                "",
                FXCollections.observableArrayList(),
                FXCollections.observableArrayList(),
                "", "");
    }

    /**
     * Replaces every property with a new object, so listeners or bindings attached to the old
     * properties stay on the discarded objects. Both the constructor and duplicate call it.
     */
    public void init(String inName, ValueSource input,
            Boolean useGroup, String disGroup,
            int size, int base,
            GraphType graphType,
            NMGraph g, NMBarChart b, String legend,
            ObservableList<ColorProp> colors,
            ObservableList<StateElt> inclusion,
            String dataSave, String imgSave) {
        super.init(null, new ArrayList<nova.model.components.NMPinInput>());
        
        this.inputName = new SimpleStringProperty(inName);
        this.input = new SimpleObjectProperty<ValueSource>(input);
        
        this.useDiscreteGroup = new SimpleBooleanProperty(useGroup);
        this.discreteGroup = new SimpleStringProperty(disGroup);
        
        this.size = new SimpleIntegerProperty(size);
        this.base = new SimpleIntegerProperty(base);
        
        this.graphType = new SimpleObjectProperty<GraphType>(graphType);
        this.tabLineGraph = g;
        this.tabBarGraph = b;
        this.graphLegend = new SimpleStringProperty(legend);

        this.dataSave = new SimpleStringProperty(dataSave);
        this.imgSave = new SimpleStringProperty(imgSave);

        this.colors = colors;
        this.includes = inclusion;

        // if new tabulator, set up format based on default colors
        if (colors.size() == 0) {
            // Adds to the caller's list in place; with size 3 the list gets the strokes at 0, 1
            // and 2.
            for (int i = 0; i < size; i++) {
                colors.add(new ColorProp(STROKES[i % STROKES.length]));
            }
        }

        // bind graphs together
        bindBarToLine();

        // bind inputName to input
        converter = new ValueSourceConverter();
        // After this call, setting either property updates the other through the converter, so
        // assigning a name re-resolves the source and assigning a source rewrites the name.
        Bindings.bindBidirectional(inputName, this.input, converter); // bi-directional, so input property gets filled
    }
    
    /**
     * Only the name of the input is written to XML; the ValueSource itself is rebuilt from it in
     * initialize.
     */
    @XmlAttribute(name = "input")
    public String getInputName() { return inputName.get(); }
    public void setInputName(String str) { inputName.set(str); }
    public StringProperty inputNameProperty() { return inputName; }

    /**
     * Get whether or not this NMTabulator uses discrete groups
     * @return Whether discrete groups are used
     */
    @XmlAttribute
    public Boolean isUseDiscreteGroup() {return useDiscreteGroup.getValue();}
    /**
     * Set whether or not this NMTabulator uses discrete groups
     * @param val Whether discrete groups are used
     */
    public void setUseDiscreteGroup(Boolean val) {useDiscreteGroup.set(val);}
    /**
     * Returns the internal property representing whether or not this NMTabulator uses
     * discrete groups
     * @return Internal property
     */
    public BooleanProperty useDiscreteGroupProperty() {return useDiscreteGroup;}
    /**
     * Get the discrete group to group this NMTabulator's input by
     * @return The discrete group
     */
    @XmlAttribute(name="discreteGroup")
    public String getDiscreteGroup() {return discreteGroup.get();}
    /**
     * Set the discrete group to group this NMTabulator's input by
     * @param val The new discrete group
     */
    public void setDiscreteGroup(String val) {discreteGroup.setValue(val);}
    /**
     * Returns the internal property representing the discrete group for this NMTabulator
     * to discretely group input by
     * @return Internal property
     */
    public StringProperty discreteGroupProperty() {return discreteGroup;}
	
	@XmlAttribute
	public Integer getSize() { return size.get(); }
	/**
	 * Changing the size changes the result of getOutPins at once, but adds no colors and creates
	 * no pins here.
	 */
	public void setSize(Integer num) { size.set(num); }
	public IntegerProperty sizeProperty() { return size; }

	@XmlAttribute
	public Integer getBase() { return base.get(); }
	public void setBase(Integer num) { base.set(num); }
	public IntegerProperty baseProperty() { return base; }

	@XmlAttribute
	public GraphType getGraphType() { return graphType.get(); }
	public void setGraphType(GraphType gt) { graphType.set(gt); }
	public ObjectProperty<GraphType> graphTypeProperty() { return graphType; }

	@XmlAttribute(name = "legend")
	public String getGraphLegend() { return graphLegend.get(); }
	public void setGraphLegend(String str) { graphLegend.set(str); }
	public StringProperty graphLegendProperty() { return graphLegend; }

	/**
	 * The caption lives on the line graph; the bar chart's caption is bound to it.
	 */
	@XmlAttribute(name = "caption")
	public String getCaption() { return tabLineGraph.getCaption(); }
	public void setCaption(String str) { tabLineGraph.setCaption(str); }
	public StringProperty captionProperty() { return tabLineGraph.captionProperty(); }

	@XmlElement(name = "linegraph")
	public NMGraph getLineGraph() { return tabLineGraph; }
	/**
	 * Replacing the graph leaves the bar chart's bindings on the old line graph until
	 * bindBarToLine runs again, which both initialize overloads do.
	 */
	public void setLineGraph(NMGraph g) { tabLineGraph = g; }

	@XmlElement(name = "bargraph")
	public NMBarChart getBarGraph() { return tabBarGraph; }
	public void setBarGraph(NMBarChart b) { tabBarGraph = b; }

	/**
	 * Each entry is written as a hex string by ColorPropAdapter, which is declared on the
	 * ColorProp class.
	 */
	@XmlAttribute(name = "colorList")
	public ObservableList<ColorProp> getColors() { return colors; }
	public void setColors(ObservableList<ColorProp> array) { colors = array; }

	@XmlElement(name = "includeList")
	public ObservableList<StateElt> getIncludes() { return includes; }
	public void setIncludes(ObservableList<StateElt> array) { includes = array; }

	/**
	 * The data-save and image-save paths satisfy DataSavable and are kept as plain string
	 * properties.
	 */
	@Override
	@XmlAttribute(name = "dataSave")
	public String getDataSave() { return dataSave.get(); }
	
	@Override
	public void setDataSave(String str) { dataSave.set(str); }
	
	@Override
	public StringProperty dataSaveProperty() { return dataSave; }
	
	@Override
	@XmlAttribute(name = "imgSave")
	public String getImgSave() { return imgSave.get(); }
	
	@Override
	public void setImgSave(String str) { imgSave.set(str); }
	
	@Override
	public StringProperty imgSaveProperty() { return imgSave; }

	/**
	 * The resolved source is not serialized; after loading it is rebuilt from getInputName.
	 */
	@XmlTransient
	public void setInput(ValueSource v) { input.set(v); }	
	public ValueSource getInput() { return input.get(); }
	public ObjectProperty<ValueSource> inputProperty() { return input; }
	
	/**
	 * These line-graph settings are not attributes of the tabulator; they reach XML inside the
	 * nested linegraph element.
	 */
	@XmlTransient
	public Boolean isXAxis() { return tabLineGraph.isXAxis(); }
	public void setXAxis(Boolean b) { tabLineGraph.setXAxis(b); }
	public BooleanProperty xAxisProperty() { return tabLineGraph.xAxisProperty(); }

	@XmlTransient
	public Boolean isContPlot() { return tabLineGraph.isContPlot(); }
	public void setContPlot(Boolean b) { tabLineGraph.setContPlot(b); }
	public BooleanProperty contPlotProperty() { return tabLineGraph.contPlotProperty(); }

	@XmlTransient
	public Boolean isPinned() { return tabLineGraph.isPinned(); }
	public void setPinned(Boolean whether) { tabLineGraph.setPinned(whether); }
	public BooleanProperty pinnedProperty() { return tabLineGraph.pinnedProperty(); }

	@XmlTransient
	public Integer getPlotInterval() { return tabLineGraph.getPlotInterval(); }
	public void setPlotInterval(Integer num) { tabLineGraph.setPlotInterval(num); }
	public IntegerProperty plotIntervalProperty() { return tabLineGraph.plotIntervalProperty(); }

	@XmlTransient
	public Double getXlo() { return tabLineGraph.getXlo(); }
	public void setXlo(Double num) { tabLineGraph.setXlo(num); }
	public DoubleProperty xloProperty() { return tabLineGraph.xloProperty(); }

	@XmlTransient
	public Double getXhi() { return tabLineGraph.getXhi(); }
	public void setXhi(Double num) { tabLineGraph.setXhi(num); }
	public DoubleProperty xhiProperty() { return tabLineGraph.xhiProperty(); }

	@XmlTransient
	public Double getTolerance() { return tabLineGraph.getTolerance(); }
	public void setTolerance(Double num) { tabLineGraph.setTolerance(num); }
	public DoubleProperty toleranceProperty() { return tabLineGraph.toleranceProperty(); }

	/**
	 * The bar chart's y-axis limits are its own and are not bound to the line graph.
	 */
	@XmlTransient
	public Double getYAxisLo() { return tabBarGraph.getYAxisLo(); }
	public void setYAxisLo(Double num) { tabBarGraph.setYAxisLo(num); }
	public DoubleProperty yAxisLoProperty() { return tabBarGraph.yAxisLoProperty(); }

	@XmlTransient
	public Double getYAxisHi() { return tabBarGraph.getYAxisHi(); }
	public void setYAxisHi(Double num) { tabBarGraph.setYAxisHi(num); }
	public DoubleProperty yAxisHiProperty() { return tabBarGraph.yAxisHiProperty(); }

	/**
	 * Binding a property that is already bound rebinds it to the new source, so repeated calls are
	 * harmless. Once bound, setting these bar chart properties directly throws, so change them
	 * through the line graph.
	 */
	private void bindBarToLine() { // one-way bindings
		tabBarGraph.nameProperty().bind(tabLineGraph.nameProperty());
		tabBarGraph.captionProperty().bind(tabLineGraph.captionProperty());
		tabBarGraph.plotIntervalProperty().bind(tabLineGraph.plotIntervalProperty());
		tabBarGraph.contPlotProperty().bind(tabLineGraph.contPlotProperty());
		tabBarGraph.pinnedProperty().bind(tabLineGraph.pinnedProperty());
	}

	/**
	 * Without this, the converter would have no mainApp for name lookups after a plain setMainApp.
	 */
	@Override
	public void setMainApp(MainApp mainApp) {  // override to inject "mainApp" into converter
		super.setMainApp(mainApp);
		converter.setMainApp(mainApp);
	}
	
	@Override
    public void initialize(NMCapsule capsule) {
        super.initialize(capsule);

        tabLineGraph.initialize(mainApp, capsule);
        tabBarGraph.initialize(mainApp, capsule);

        converter.setCapsule(capsule);

        bindBarToLine();

        if (nameToPin.isEmpty()) createPins();            		
    }

    @Override
    public void initialize(MainApp mainApp, NMCapsule capsule) {
        initialize(mainApp,capsule,NVTabulator.class);

        tabLineGraph.initialize(mainApp, capsule);
        tabBarGraph.initialize(mainApp, capsule);

        bindBarToLine();

        converter.setMainApp(mainApp);
        converter.setCapsule(capsule);
        input.set(converter.fromString(inputName.get())); // resolve the input from its name

        if (view == null) setView(new NVTabulator());
    }

	@SuppressWarnings("unchecked")
	@Override
	public NMComponent<NVPinnedPlugIn> duplicate(Collection<NMComponent<?>> copies, Map<NMComponent<?>,NMComponent<?>> link) {
		NMTabulator dup = (NMTabulator)super.duplicate(name.get(),copies,link);

		ObservableList<ColorProp> dupColors = FXCollections.observableArrayList();
		dupColors.addAll(getColors());

		ObservableList<StateElt> dupIncludes = FXCollections.observableArrayList();
		dupIncludes.addAll(getIncludes().stream().map(w -> w.duplicate()).collect(Collectors.toList()));

		dup.init(getInputName(), getInput(),
				isUseDiscreteGroup(), getDiscreteGroup(),
				getSize(), getBase(), getGraphType(),
				(NMGraph)tabLineGraph.duplicate(copies, link),
				(NMBarChart)tabBarGraph.duplicate(copies, link),
				getGraphLegend(), dupColors, dupIncludes,
				getDataSave(), getImgSave());

		return dup;
	}

	@Override
	public void toNS(StringBuffer b, int level, Capturing flag) {
		// Graph items are refreshed here when a graph is chosen, though the graph text itself is
		// written by toAuxNS.
		if (getGraphType() != GraphType.NoGraph) initGraph();
		
		// specifies
		line(b, level, "specifies: \"Plugin\",");

		// pin templates
		ValuePoint vp = this.pointFromName(getInputName(), mainApp, capsule, true);
		// A PinPoint gives its owning component; any other point is cast to a component itself,
		// and a null point leaves src null.
		NMComponent src = (vp instanceof PinPoint) ? (NMComponent)((PinPoint)vp).getComp() : (NMComponent)vp;
		String srcName = "";
		String inName = this.getInputName();
		if (src != null) { 
			srcName = src.getName();
			// Strips the source prefix and one separator character: an input named "Counter.Out"
			// with source "Counter" becomes "Out". The length check keeps a name equal to the
			// source name unchanged.
			if (inName.startsWith(srcName) && inName.length() > srcName.length()) inName = inName.substring(srcName.length()+1);
		}

		// The desktop form quotes the base and reads properties from the __props__ table by
		// project and name; the JavaScript form names PL_Tabulator directly and fetches the params
		// at run time.
		if (isDesktop(flag)) {
			line(b, level, "base: \"PL_Tabulator\",");
			line(b, level, "pins: {");
			if (src != null) line(b, (level+4), "source: \"%s\",", srcName);  // input value source, if any
			line(b, (level+4), "In: \"%s\",", inName);  // input reference for pinning
			line(b, level, "},");
			line(b, level, "properties: __props__[\"%s\"][\"%s\"],", capsule.getProjectName(), getName());
		} else { // javascript
			line(b, level, "base: PL_Tabulator,");
			line(b, level, "pins: {");
			if (src != null) line(b, (level+4), "source: \"%s\",", srcName);  // input value source, if any
			line(b, (level+4), "In: \"%s\",", inName);  // input reference for pinning
			line(b, level, "},");
			line(b, level, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
		}
	}

	@Override
	public void toAuxNS(StringBuffer b, int level, Capturing flag) {
		// Nothing is written for NoGraph. The wrapper key is the line graph's name, which
		// initGraph sets to "<name>_graph" and which the bar chart shares through its binding.
		if (getGraphType() == GraphType.NoGraph) return;

		this.initGraph(); // bring up to date

		line(b, level, "%s : {", tabLineGraph.getName());
		if (getGraphType() == GraphType.LineGraph)
			tabLineGraph.toNS(b, level+4, flag);
		else // bar graph
			tabBarGraph.toNS(b, level+4, flag);
		line(b, level, "},");
	}

	// reconcile at touch, call on InPin reconcile
	@Override
	public void touch() {
		// The old connection is dropped first, so a renamed or broken input never stays wired to
		// its former source.
		PinPoint pp = getPin(NMTabulator.InPin);

		// disconnect existing connection
		CanvasConnectorManager connector = mainApp.getCanvas().getConnectorManager();
		connector.disconnect(pp);

		ValuePoint vp = this.pointFromName(getInputName(), mainApp, capsule, true);
		// An unresolved name leaves the pin disconnected but keeps the name.
		if (vp == null) return;
		// A point that is not a value source cannot feed the pin, so the name is cleared.
		if (!(vp instanceof ValueSource)) { setInputName(null); return; } // name is broken
		
		NMComponent comp = (vp instanceof PinPoint) ? (NMComponent)((PinPoint)vp).getComp() : (NMComponent)vp;
		// The source is connected only when it is a component held by mainApp; otherwise the name
		// is cleared.
		if (mainApp.ownsComponent(comp)) // the referent exists as a component in the model
			connect((ValueSource)vp, pp);  // re-connect
		else setInputName(null); // otherwise, something is wrong; weak handling
	}

	/**
	 * Convenience method for graph-related fields
	 */
	private void initGraph() {
		// Legend tokens are split on whitespace and commas, so "Low, Mid High" gives Low, Mid and
		// High; a position with no token left gets "State <position>".
		StringTokenizer st = new StringTokenizer(getGraphLegend(), " \t\n\r\f,");
		ObservableList<String> outPins = getOutPins();

		// Setting the line graph's name also renames the bar chart through its binding.
		tabLineGraph.setName(String.format("%s_graph", getName()));
		List<ColorProp> list = getColors();

		if (getGraphType() == GraphType.LineGraph) {
			ObservableList<NMGraph.NMGraphItem> items = FXCollections.observableArrayList();
			
			// ii is the 0-based position while pin names carry base: with name "Tab" and base 1,
			// position 0 gives key "Tab.Out_01" and default legend "State 0".
			for (Integer ii = 0; ii < getSize(); ++ii) {
				// As for the bar graph, missing include entries count as included. Skipping an
				// excluded state also consumes its legend token, so later legends stay aligned
				// with their pin positions.
				if (getIncludes().size() > ii && getIncludes().get(ii).isExclude()) { if (st.hasMoreElements())st.nextElement(); continue; }

				NMGraph.NMGraphItem item = new NMGraph.NMGraphItem();
				String key = String.format("%s.%s", name.get(), outPins.get(ii));
				item.setValueName(key);
				// The pin may not resolve yet, in which case the item carries only its value name.
				ValueSource vs = (ValueSource)pointFromName(key);
				if (vs != null) item.setValue(vs);
				item.setLegend(st.hasMoreElements() ? st.nextToken() : String.format("State %d", ii));
				item.setColor(Color.web(STROKES[ii % STROKES.length]));
				// The color comes from colors at this position when the list is long enough,
				// otherwise from STROKES.
				item.setColor((ii < list.size()) ? (list.get(ii).getColor()) : Color.web(STROKES[ii % STROKES.length]));
				item.setHigh(NMGraph.noFixedAxis);

				items.add(item);
			}

			tabLineGraph.headless = true;
			tabLineGraph.clearInputs();
			tabLineGraph.setInputs(items);
		}

		else if (getGraphType() == GraphType.BarGraph) {
			// The bar branch follows the same rules as the line branch for exclusion, keys,
			// legends and colors.
			ObservableList<NMBarChart.NMBarChartItem> items = FXCollections.observableArrayList();

			for (Integer ii = 0; ii < getSize(); ++ii) {
				if (getIncludes().size() > ii && getIncludes().get(ii).isExclude()) { if (st.hasMoreElements())st.nextElement(); continue; }

				NMBarChart.NMBarChartItem item = new NMBarChart.NMBarChartItem();
				String key = String.format("%s.%s", name.get(), outPins.get(ii));
				item.setValueName(key);
				ValueSource vs = (ValueSource)pointFromName(key);
				if (vs != null) item.setValue(vs);
				item.setLegend(st.hasMoreElements() ? st.nextToken() : String.format("State %d", ii));
				item.setColor((ii < list.size()) ? (list.get(ii).getColor()) : Color.web(STROKES[ii % STROKES.length]));

				items.add(item);
			}

			tabBarGraph.clearInputs();
			tabBarGraph.setInputs(items);
		}
	}

	/**
	 * Override toJSON to complete the method
	 */
	@Override
	public void toJSON(StringBuffer b, Capturing flag, Integer... args) {
		// The superclass writes the opening part; toJSON1 adds the tabulator's fields and the
		// closing brace.
		super.toJSON(b, flag, args);
		toJSON1(b, args);
	}

	public void toJSON1(StringBuffer b, Integer... args) {
		// Needs at least two arguments: args[0] is the indent for the closing brace and args[1]
		// the indent for the fields.
		Integer ll = args[0], tabs = args[1];

		// Writes the resolved source's string form, not inputName; an unresolved input prints as
		// "null".
		line(b, tabs, "input: \"%s\",", getInput());
		line(b, tabs, "size: %d,", getSize());
		line(b, tabs, "base: %d,", getBase());
		line(b, ll, "},");
	}

	@Override
	public void toWebJSON(StringBuffer b, Integer... args) {
		// Uses the superclass's toJSON overload without a capture flag, then adds a vizid
		// expression; for name "Tab" it emits "Tab_"+project+"_"+index, which is joined where the
		// output runs.
		super.toJSON(b, args);

		Integer tabs = args[1];
		line(b, tabs, "vizid: \"%s_\"+project+\"_\"+index,", name.get());
		toJSON1(b, args);
	}

	/**
	 * Override toAuxJSON to customize graph info
	 */
	@Override
	public void toAuxJSON(StringBuffer b, Integer... args) {
		// Unlike toAuxNS, this does not call initGraph first, so it writes the items from the last
		// rebuild; NoGraph writes nothing.
		if (getGraphType() == GraphType.LineGraph) { // line graph
			tabLineGraph.toJSON(b, args);			
		} else if (getGraphType() == GraphType.BarGraph) { // bar graph
			tabBarGraph.toJSON(b, args);
		}
	}

	@Override // the pins are fixed
	public ObservableList<String> getInPins() {
		ObservableList<String> inPins = FXCollections.observableArrayList();
		inPins.add(InPin);
		return inPins;
	}

	/**
	 * Override to specify outPins for getPin reference
	 */
	@Override
	public ObservableList<String> getOutPins() {
		ObservableList<String> outPins = FXCollections.observableArrayList();
		for (int ii = getBase(); ii < getSize() + getBase(); ++ii) {
			outPins.add(String.format("%s%02d", OutPin, ii));
		}
		return outPins;
	}

/////////////////////////////////////////////////
// Auxiliary Classes and Enums
/////////////////////////////////////////////////

	@XmlRootElement(name = "colorprop")
	@XmlJavaTypeAdapter(ColorPropAdapter.class)
	public static class ColorProp {
		/**
		 * Held in a property so views can bind to it; on its own it is written to XML as a color
		 * attribute through the NMHeadless adapter.
		 */
		private ObjectProperty<Color> color = new SimpleObjectProperty<Color>();
		/**
		 * Leaves the color null, which ColorPropAdapter.marshal writes as an empty string.
		 */
		public ColorProp() {
			// dummy
		}
		/**
		 * Parsed with Color.web, which throws IllegalArgumentException on a string it cannot read.
		 */
		public ColorProp(String str) {
			this(Color.web(str));
		}
		public ColorProp(Color c) {
			color.set(c);
		}

		@XmlAttribute(name = "color")
		@XmlJavaTypeAdapter(NMHeadless.ColorAdapter.class)
		public Color getColor() {
			return color.get();
		}
		public void setColor(Color c) {
			color.set(c);
		}

		public ObjectProperty<Color> colorProperty() {
			return color;
		}
	}

	/**
	 * A state name with a flag marking whether it is excluded; toString returns the name.
	 */
	@XmlRootElement(name = "stateElt")
	public static class StateElt {
		/**
		 * Names are trimmed on both set and get, so " High " is stored and returned as "High".
		 */
		private StringProperty name = new SimpleStringProperty("");
		private BooleanProperty exclude = new SimpleBooleanProperty(false);

		public StateElt() {
			// dummy
		}
		public StateElt(String n) {
			this(n, false);
		}
		public StateElt(String n, Boolean b) {
			setName(n);
			setExclude(b);
		}

		@XmlAttribute(name = "name")
		public String getName() {
			if (name.get() == null) return "";
			return name.get().trim();
		}
		public void setName(String str) {
			// A null name here fails on trim; getName's null check covers only values set through
			// nameProperty.
			name.set(str.trim());
		}		
		public StringProperty nameProperty() {
			return name;
		}

		@XmlAttribute(name = "exclude")
		public Boolean isExclude() {
			return exclude.getValue();
		}
		public void setExclude(Boolean b) {
			exclude.set(b);
		}
		public BooleanProperty excludeProperty() {
			return exclude;
		}

		/**
		 * Gives a new element with its own properties, so toggling exclusion on a copy leaves the
		 * original unchanged.
		 */
		public StateElt duplicate() {
			return new StateElt(getName(), isExclude());
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	public static class ColorPropAdapter extends XmlAdapter<String, ColorProp> {
		@Override
		public String marshal(ColorProp prop) throws Exception {
			if (prop.getColor() == null) return "";
			return String.format("#%02x%02x%02x",
					(int)(prop.getColor().getRed() * 255),
					(int)(prop.getColor().getGreen() * 255),
					(int)(prop.getColor().getBlue() * 255));
		}

		@Override
		public ColorProp unmarshal(String str) throws Exception {
			// Accepts any string that Color.web reads, including the hex form that marshal writes.
			return new ColorProp(Color.web(str));
		}
	}
	
	/**
	 * Set per tabulator; the graph models exist for every value, and NoGraph only stops them from
	 * being rebuilt and written.
	 */
	public static enum GraphType {
		NoGraph, LineGraph, BarGraph
	}
}
