/*
 * Models a scatter chart that plots one value source on the X axis against another on the Y axis,
 * each held in an NMScatterItem together with a legend. Each item keeps its endpoint both as an
 * object and as a name. The two are bound both ways through CompConverter, so the name can be
 * stored in XML and turned back into an endpoint once an app and capsule are known. init sets
 * every field, initialize and setMainApp resolve stored names after loading, and a shared change
 * listener keeps canvas connections in step with endpoint changes unless the trigger flag is
 * cleared. toNS and toCommonJSON write the chart's settings out as script and JSON text.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.StringConverter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.util.CanvasConnectorManager;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVScatterChart;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

/*
 ********************************************************************************
 *
 *    Class:        NMScatterChart
 *
 *    Description:  Scatter plot
 *
 ********************************************************************************
 */

public class NMScatterChart extends IOOutput<NVScatterChart> implements ValueTarget {

    //  Member variables

    private NMScatterItem xcomp;
    /**
     * Y-axis endpoint holder, paired with xcomp. handleEndpointChange tells the two apart only by
     * checking whether the changed property is xcomp's value property, so any other property
     * counts as Y.
     */
    private NMScatterItem ycomp;
    /**
     * Axis bounds, stored as given and written to JSON as xLo, xHi, yLo and yHi; the no-argument
     * constructor passes 0.0 for all four.
     */
    private DoubleProperty xmin;
    private DoubleProperty xmax;
    private DoubleProperty ymin;
    private DoubleProperty ymax;
    /**
     * Written to JSON with %f, so the default .001 comes out with six decimals as 0.001000.
     */
    private DoubleProperty tolerance;
    private IntegerProperty dotsize;
    /**
     * Also feeds the web JSON displayInterval, but only while contPlot is true.
     */
    private IntegerProperty plotInterval;
    private BooleanProperty connectdots;
    private BooleanProperty comparable;
    private BooleanProperty contPlot;
    /**
     * Holds xcomp and ycomp in that order and is what reTool walks. duplicate gives the copy a new
     * list before calling init, so init's addAll starts from an empty list.
     */
    private ObservableList<NMScatterItem> inpts = FXCollections.observableArrayList();
    /**
     * While false, handleEndpointChange returns at once; setMainApp and disconnect clear it around
     * their endpoint changes so those changes neither add nor remove canvas connections.
     */
    private boolean trigger = true;

    //  Constructor

    public NMScatterChart() {
        super();
        componentType = ComponentType.SCATTERCHART;
        // Defaults are an empty caption, two fresh items on the inherited capsule, all bounds 0,
        // tolerance .001, dot size 1, all flags false, plot interval 1, a 100 by 100 size, no
        // array input and no replacement map, so the items are stored as given.
        init("", new NMScatterItem(capsule), new NMScatterItem(capsule), 0.0, 0.0, 0.0, 0.0, .001, 1, false, false, false, 1, 100.0, 100.0, false, 0, null);
    }

    /**
     * When replacements is null the given items are stored directly. Otherwise each item is cloned
     * and its endpoint is passed through mapValue, so a duplicated chart points at the copied
     * sources wherever the map holds one.
     */
    public void init(String caption, NMScatterItem xcomp, NMScatterItem ycomp, double xMin, double xMax, double yMin, double yMax, double tolerance, int dotSize, boolean connectDots, boolean comparable, boolean contPlot, int plotInterval, double width, double height, boolean arrayInput, int arrayDim, Map<NMComponent<?>, NMComponent<?>> replacements) {
        super.init(caption, width, height, null, null, arrayInput, arrayDim);

        //  Map the endpoint names

        if (replacements == null) {
            this.xcomp = xcomp;
            this.ycomp = ycomp;
        }

        else {
            // The clone has its own properties and binding, so setting the mapped endpoint leaves
            // the source chart's item untouched.
            NMScatterItem xcompRep = xcomp.clone();

            // A null result keeps the clone on the same endpoint as the original item.
            ValueSource xEndpointRep = (ValueSource) mapValue(xcompRep.getValue(), replacements);

            if (xEndpointRep != null) {
                xcompRep.setValue(xEndpointRep);
            }

            NMScatterItem ycompRep = ycomp.clone();

            ValueSource yEndpointRep = (ValueSource) mapValue(ycompRep.getValue(), replacements);

            if (yEndpointRep != null) {
                ycompRep.setValue(yEndpointRep);
            }

            this.xcomp = xcompRep;
            this.ycomp = ycompRep;
        }

        // Appends rather than replaces, so this relies on the list already being empty; duplicate
        // supplies a new list, and initialize clears and refills it itself.
        inpts.addAll(this.xcomp, this.ycomp);
        // Each call creates new property objects, so anything bound to the objects from an earlier
        // init no longer follows this chart.
        this.xmin = new SimpleDoubleProperty(xMin);
        this.xmax = new SimpleDoubleProperty(xMax);
        this.ymin = new SimpleDoubleProperty(yMin);
        this.ymax = new SimpleDoubleProperty(yMax);
        this.tolerance = new SimpleDoubleProperty(tolerance);
        this.dotsize = new SimpleIntegerProperty(dotSize);
        this.connectdots =new SimpleBooleanProperty(connectDots);
        this.contPlot = new SimpleBooleanProperty(contPlot);
        this.comparable = new SimpleBooleanProperty(comparable);
        this.plotInterval = new SimpleIntegerProperty(plotInterval);
        // From here on, endpoint changes reach handleEndpointChange, which still does nothing
        // while mainApp is null.
        this.xcomp.valueProperty().addListener(doconnects);
        this.ycomp.valueProperty().addListener(doconnects);
    }

    @Override
    public void initialize(MainApp app, NMCapsule capsule) {
        // Runs after loading; the view is created here and mainApp is set before names are
        // resolved below.
        initialize(capsule);
        setView(new NVScatterChart());
        setMainApp(app);

        // Cleared first because init filled it with the items present at construction, and
        // setXComp and setYComp may have replaced those items since.
        inpts.clear();
        inpts.addAll(xcomp, ycomp);

        xcomp.setMainApp(app);
        ycomp.setMainApp(app);

        NMScatterItem.CompConverter converter = new NMScatterItem.CompConverter(app, capsule);

        // Resolves the stored name with a converter that holds both app and capsule. The
        // bidirectional binding then writes the resolved endpoint's name back, and a null name
        // gives a null endpoint.
        xcomp.valueProperty().set(converter.fromString(xcompName().get()));
        ycomp.valueProperty().set(converter.fromString(ycompName().get()));

        // Registered on the current items, which may differ from the ones init listened to.
        xcomp.valueProperty().addListener(doconnects);
        ycomp.valueProperty().addListener(doconnects);

        // Each item's own converter gets the capsule so later name lookups search it.
        xcomp.setCapsule(capsule);
        ycomp.setCapsule(capsule);
    }

    @Override
    public void setCurrent(CanvasController controller) {
        // The view takes the model, the app, the canvas controller and the current position.
        view.init(this, mainApp, controller, getX(), getY());
    }

    /**
     * Serialized as a nested element; the item itself carries the legend and value attributes.
     */
    @XmlElement(name = "xcomp")
    public NMScatterItem getXComp() {
        return xcomp;
    }

    public void setXComp(NMScatterItem value) {
        xcomp = value;
    }

    @XmlElement(name = "ycomp")
    public NMScatterItem getYComp() {
        return ycomp;
    }

    public void setYComp(NMScatterItem value) {
        ycomp = value;
    }

    @XmlAttribute(name = "xmin")
    public Double getXMin() {
        return xmin.get();
    }

    public void setXMin(Double value) {
        xmin.set(value);
    }

    public DoubleProperty xMinProperty() {
        return xmin;
    }

    @XmlAttribute(name = "xmax")
    public Double getXMax() {
        return xmax.get();
    }

    public void setXMax(Double value) {
        xmax.set(value);
    }

    public DoubleProperty xMaxProperty() {
        return xmax;
    }

    @XmlAttribute(name = "ymin")
    public Double getYMin() {
        return ymin.get();
    }

    public void setYMin(Double value) {
        ymin.set(value);
    }

    public DoubleProperty yMinProperty() {
        return ymin;
    }

    @XmlAttribute(name = "ymax")
    public Double getYMax() {
        return ymax.get();
    }

    public void setYMax(Double value) {
        ymax.set(value);
    }

    public DoubleProperty yMaxProperty() {
        return ymax;
    }

    @XmlAttribute(name = "tolerance")
    public Double getTolerance() {
        return tolerance.get();
    }

    public void setTolerance(Double value) {
        tolerance.set(value);
    }

    public DoubleProperty toleranceProperty() {
        return tolerance;
    }

    @XmlAttribute(name = "dotsize")
    public Integer getDotSize() {
        return dotsize.get();
    }

    public void setDotSize(Integer value) {
        dotsize.set(value);
    }

    public IntegerProperty dotSizeProperty() {
        return dotsize;
    }

    @XmlAttribute(name = "contplot")
    public Boolean isContPlot() {
        return contPlot.get();
    }

    public void setContPlot(Boolean value) {
        contPlot.set(value);
    }

    public BooleanProperty contPlotProperty() {
        return contPlot;
    }

    @XmlAttribute(name = "plotinterval")
    public Integer getPlotInterval() {
        return plotInterval.get();
    }

    public void setPlotInterval(Integer value) {
        plotInterval.set(value);
    }

    public IntegerProperty plotIntervalProperty() {
        return plotInterval;
    }

    @XmlAttribute(name = "connectdots")
    public Boolean isConnectDots() {
        return connectdots.get();
    }

    public void setConnectDots(Boolean value) {
        connectdots.set(value);
    }

    public BooleanProperty connectDotsProperty() {
        return connectdots;
    }

    @XmlAttribute(name = "compare")
    public Boolean isComparable() {
        return comparable.get();
    }

    public void setComparable(Boolean value) {
        comparable.set(value);
    }

    public BooleanProperty comparableProperty() {
        return comparable;
    }

    /**
     * Left out of XML because the list is rebuilt from xcomp and ycomp.
     */
    @XmlTransient
    public ObservableList<NMScatterItem> getInputs() {
        return inpts;
    }

    @Override
    public NMComponent<NVScatterChart> duplicate(Collection<NMComponent<?>> compsDuped, Map<NMComponent<?>, NMComponent<?>> copies) {
        // The base class copies common state under a random name made from the name base.
        NMScatterChart dupe = (NMScatterChart) super.duplicate(NVUtil.randomName(getNameBase(), capsule), compsDuped, copies);

        // The listener must belong to the copy so its endpoint changes update the copy's links.
        dupe.doconnects = (value, oldPin, newPin) -> dupe.handleEndpointChange(value, oldPin, newPin);

        // A new list, so the original chart's list is not reused by the copy.
        dupe.inpts = FXCollections.observableArrayList();

        // The caption is passed through fixCaption with the old and new names. init clones these
        // items again because copies is non-null, then remaps their endpoints through copies.
        dupe.init(NVUtil.fixCaption(getCaption(), getName(), dupe.getName()), xcomp.clone(), ycomp.clone(), getXMin(), getXMax(), getYMin(), getYMax(),
                getTolerance(), getDotSize(), isConnectDots(), isComparable(), isContPlot(), getPlotInterval(), getWidth(), getHeight(), isArrayInput(), getArrayDim(), copies);

        // The view is duplicated for the copy and owned by it.
        dupe.view = view.duplicate(dupe);

        return dupe;
    }

	/*
     ********************************************************************************
	 *
	 *	Method:			setMainApp
	 *
	 *	Description:	Set the mainApp field of the current Component and its members.
	 *
     ********************************************************************************
	 */

    @Override
    public void setMainApp(MainApp value) {
        super.setMainApp(value);
        // The chart adopts whichever capsule is current in the app, replacing the one it held.
        capsule = value.getCurrentCapsule();

        // Items with no endpoint resolve their stored name in setMainApp, which sets their value.
        // With trigger off that change does not reach the connector.
        trigger = false;

        xcomp.setMainApp(value);
        ycomp.setMainApp(value);

        trigger = true;
    }

	/*
	 ********************************************************************************
	 *
	 *	Method:			reTool
	 *
	 *	Description:	Refresh the value names from the current endpoints
	 *
	 ********************************************************************************
	 */

    @Override
    public void reTool(Map<String, String> idMap) {
        // Rebuilds each item's name from its current endpoint; idMap is not read here.
        for (NMScatterItem item : inpts) {

            // Gives the item a new name property seeded from getValueName, which returns "" when
            // there is no endpoint. The earlier bidirectional binding was made on the old property
            // object.
            item.valueName = new SimpleStringProperty(item.getValueName());

            ValueSource value = item.getValue();

            if (value != null) {
                // Only items with an endpoint take that endpoint's name; others keep "".
                item.setValueName(value.getName());
            }
        }
    }

    /*
     ********************************************************************************
	 *
	 *	Method:			Implement ValueTarget interface
	 *
     ********************************************************************************
	 */

    /*
     ********************************************************************************
	 *
	 *	Method:			Connect
	 *
     ********************************************************************************
	 */

    @Override
    public void connect(ValueSource pin) {
        // A null pin is ignored, so reInit can pass empty endpoints safely.
        if (pin == null) {
            return;
        }

        CanvasConnectorManager connector = mainApp.getCanvas().getConnectorManager();

        // The two checks are independent. If the same source feeds both axes it gets two
        // connections, one at SCATTERX and one at SCATTERY.
        if (pin.equals(xcomp.valueProperty().get())) {
            connector.addConnection(pin, this, CanvasConnectorManager.Locus.SCATTERX);
        }

        if (pin.equals(ycomp.valueProperty().get())) {
            connector.addConnection(pin, this, CanvasConnectorManager.Locus.SCATTERY);
        }
    }

    @Override
    public void disconnect(ValueSource pin) {
        if (pin == null) {
            return;
        }

        // Turned off so that clearing an endpoint does not call removeConnection through the
        // listener.
        trigger = false;

        if (pin.equals(xcomp.valueProperty().get())) {
            // Setting null also clears the bound name through the converter, which turns a null
            // pin into a null name.
            xcomp.valueProperty().set(null);
        }

        if (pin.equals(ycomp.valueProperty().get())) {
            ycomp.valueProperty().set(null);
        }

        trigger = true;
    }

	/*
	 ********************************************************************************
	 *
	 *	Method:			reInit()
	 *
	 *	Description:	Perform transient initialization
	 *
	 ********************************************************************************
	 */

    @Override
    public void reInit() {
        // Restores the canvas connections for both endpoints after the base re-initialization;
        // connect skips any that are null.
        super.reInit();

        connect(xcomp.valueProperty().get());
        connect(ycomp.valueProperty().get());
    }

	/*
	 ********************************************************************************
	 *
	 *	Method:			touch()
	 *
	 *	Description:	The current component becomes the selected component
	 *
	 ********************************************************************************
	 */

    @Override
    public void touch() {
        // Drops every connection this chart has on the canvas, then adds one for each axis. Unlike
        // connect, there is no null check on the endpoints here.
        CanvasConnectorManager connector = mainApp.getCanvas().getConnectorManager();

        connector.disconnect(this);

        connector.addConnection(xcomp.valueProperty().get(), this, CanvasConnectorManager.Locus.SCATTERX);
        connector.addConnection(ycomp.valueProperty().get(), this, CanvasConnectorManager.Locus.SCATTERY);
    }

	/*
	 ********************************************************************************
	 *
	 *	Method:			toNS
	 *
	 *	Description:	Build NS representation
	 *
	 ********************************************************************************
	 */

    @Override
    public void toNS(StringBuffer buffer, int indent, Capturing cap) {
        line(buffer, indent, "specifies: \"Plugin\",");
        // Desktop output reads properties from a table keyed by project and component name and
        // names X and Y pins separately.
        if (isDesktop(cap)) {
            line(buffer, indent, "base: \"PL_Scatterchart\",");
            line(buffer, indent, "properties: __props__[\"%s\"][\"%s\"],", capsule.getProjectName(), getName());
            line(buffer, indent, "pins: {");
            // Endpoints are formatted with %s, so each one's toString is what appears after
            // "this.".
            line(buffer, indent + INDENT, "X: \"this.%s\",", xcomp.valueProperty().get());
            line(buffer, indent + INDENT, "Y: \"this.%s\"", ycomp.valueProperty().get());
            line(buffer, indent, "}");
            return;
        }
        // Any other output reads properties through a params lookup by name and exposes one pin
        // returning [x, y].
        line(buffer, indent, "base: PL_Scatterchart,");
        line(buffer, indent, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
        line(buffer, indent, "pins: {");
        line(buffer, indent + INDENT, "inpt: function(){return [this.%s, this.%s]}",  xcomp.valueProperty().get(), ycomp.valueProperty().get());
        line(buffer, indent, "}");
    }

	/*
	 ********************************************************************************
	 *
	 *	Method:			toCommonJSON
	 *
	 *	Description:	Build JSON representation
	 *
	 ********************************************************************************
	 */

    public void toCommonJSON(StringBuffer buffer, boolean web, Integer ... indents) {
        // indents needs at least two entries: the first indents the closing brace and the second
        // indents each field.
        int baseIndent = indents[0];
        int indent = indents[1];

        // Writes the fields common to all components first; this calls the parent's toJSON, not
        // this class's override, so there is no loop.
        super.toJSON(buffer, indents);
        if (web) {
            // Web output alone gets a visualization id built from the name, the project and an
            // index.
            line(buffer, indent, "vizid: \"%s_\"+project+\"_\"+index,", name.get());
        }
        // Fixed output size, independent of the component's own width and height.
        int width = 500;
        int height = 350;
        line(buffer, indent, "width: %d,", width);
        line(buffer, indent, "height: %d,", height);

        line(buffer, indent, "autogen: true,");
        String caption = getCaption();
        // The caption line is skipped when there is no caption.
        if (caption != null) {
            line(buffer, indent, "caption: \"%s\",", caption);
        }
        // The dot size is written under the key radius.
        line(buffer, indent, "radius: %d,", getDotSize());
        line(buffer, indent, "plotInterval: %d,", getPlotInterval());
        line(buffer, indent, "tolerance: %f,", getTolerance());
        // The pinned flag is written only when the capsule is pinable.
        if (getCapsule().isPinable()) {
            line(buffer, indent, "pinned: true,");
        }
        line(buffer, indent, "xLo: %f,", getXMin());
        line(buffer, indent, "xHi: %f,", getXMax());
        line(buffer, indent, "yLo: %f,", getYMin());
        line(buffer, indent, "yHi: %f,", getYMax());
        line(buffer, indent, "connect: %s,", isConnectDots());
        line(buffer, indent, "contplot: %s,", isContPlot());
        line(buffer, indent, "arrayInput: %s,", isArrayInput());
        if (web) {
            // Example: with contPlot true and plot interval 5 this writes 5; with contPlot false
            // and a clock top of 250.7 it writes 250.
            line(buffer, indent, "displayInterval: %d,", isContPlot() ? getPlotInterval(): mainApp.getProject().getClockParams().getTop().intValue());
        }
        line(buffer, indent, "compareMode: %s,", isComparable());
        line(buffer, indent, "xLabel: \"%s\",", getXComp().getLegend());
        line(buffer, indent, "yLabel: \"%s\"", getYComp().getLegend());

        // Closes the object opened by the base class's JSON output, with the trailing comma for
        // the next entry.
        line(buffer, baseIndent, "},");

    }

    @Override
    public void toJSON(StringBuffer buffer, Integer ... indents) {
        // Same output as toWebJSON, minus vizid and displayInterval.
        toCommonJSON(buffer,false, indents);
    }

    @Override
    public void toWebJSON(StringBuffer buffer, Integer ... indents) {
        toCommonJSON(buffer, true, indents);
    }



	/*
     ********************************************************************************
	 *
	 *	Class:			NMScatterItem
	 *
	 *	Description:	Scatter item structure
	 *
     ********************************************************************************
	 */

    public static class NMScatterItem implements Cloneable {

        // Fields

        private StringProperty legend = new SimpleStringProperty();
        /**
         * Carries the endpoint's name for XML; bound both ways to value through converter.
         */
        private StringProperty valueName = new SimpleStringProperty();
        private ObjectProperty <ValueSource> value = new SimpleObjectProperty<> ();
        private CompConverter converter;

        //  Constructor

        public NMScatterItem() {
            // Without an app, fromString returns null, so a name set now, as during loading, is
            // kept but leaves value null until setMainApp resolves it.
            converter = new CompConverter(null);
            // At binding time the name is set from value, so a fresh item starts with a null name.
            Bindings.bindBidirectional(valueName, value, converter);

        }

        public NMScatterItem(NMCapsule capsule) {
            converter = new CompConverter(capsule);
            Bindings.bindBidirectional(valueName, value, converter);
        }

        public void setCapsule(NMCapsule capsule) {
            converter.setCapsule(capsule);
        }

        @XmlAttribute(name = "legend")
        public void setLegend(String value) {
            legend.set(value);
        }

        public String getLegend() {
            return legend.get();
        }

        public StringProperty legendProperty() {
            return legend;
        }

        @XmlTransient
        public void setValue(ValueSource value) {
            this.value.set(value);
        }

        public ValueSource getValue() {
            return value.get();
        }

        public ObjectProperty<ValueSource> valueProperty() {
            return this.value;
        }

        @XmlAttribute(name = "value")
        public void setValueName(String value) {
            valueName.set(value);
        }

        /**
         * Reads the name from the endpoint, not from the name property, and gives "" when there is
         * none.
         */
        public String getValueName() {
            if (value.get() == null) {
                return "";
            }
            else {
                return value.get().getName();
            }
        }

        public StringProperty valueNameProperty() {
            return valueName;
        }

        public void setMainApp(MainApp app) {
            // Sets the fields directly, so the converter looks names up in the app's current
            // capsule.
            converter.mainApp = app;
            converter.capsule = app.getCurrentCapsule();
            // Only fills an empty endpoint from the stored name; an existing endpoint is kept even
            // if the name differs.
            if (getValue() == null) {
                this.setValue(converter.fromString(valueName.get()));
            }
        }

        /**
         * The value is cleared before the name so that the binding's null name is then replaced by
         * "".
         */
        public void clear() {
            setValue(null);
            setLegend("");
            setValueName("");
        }

        public void initialize() {

        }

        @Override
        public String toString() {
            // Locale.US keeps the output the same under any default locale.
            return String.format(Locale.US, "[%s, %s]", legend.get(), value.get());
        }

        /*
         ********************************************************************************
         *
         *	Method:			clone
         *
         *	Description:	Clone the current item
         *
         ********************************************************************************
         */

        @Override
        public NMScatterItem clone() {
            try {
                // Object.clone makes a shallow copy, so without the replacements below the copy
                // would share the original's properties and binding.
                NMScatterItem dupe = (NMScatterItem) super.clone();

                // legend, value, valueName and converter get new instances, and the copy's valueName
                // is bound to the copy's own value.
                dupe.legend = new SimpleStringProperty(legend.get());
                dupe.value = new SimpleObjectProperty<ValueSource> (value.get());
                dupe.valueName = new SimpleStringProperty(valueName.get());
                dupe.converter = new CompConverter(converter.mainApp, converter.capsule);
                Bindings.bindBidirectional(dupe.valueName, dupe.value, dupe.converter);

                return dupe;
            }
            catch (CloneNotSupportedException cnse) {
                // Because the class implements Cloneable, Object.clone does not throw here; the
                // null return covers the checked exception.
                cnse.printStackTrace();
                return null;
            }
        }

        /*
         ********************************************************************************
         *
         *	Class:			CompConverter
         *
         *	Description:	Converter for memorializing endpoints
         *
         ********************************************************************************
         */

        static public class CompConverter extends StringConverter<ValueSource> {
            /**
             * Public so NMScatterItem.setMainApp can assign it directly.
             */
            public MainApp mainApp;
            private NMCapsule capsule;

            CompConverter(NMCapsule capsule) {
                this.capsule = capsule;
            }

            CompConverter(MainApp mainApp, NMCapsule capsule) {
                this.mainApp = mainApp;
                this.capsule = capsule;
            }

            public void setCapsule(NMCapsule capsule) {
                this.capsule = capsule;
            }

            @Override
            public String toString(ValueSource pin) {
                // A null pin gives a null name rather than an empty string.
                if (pin == null) {
                    return null;
                }
                else {
                    return pin.getName();
                }
            }

            @Override
            public ValueSource fromString(String string) {
                // With no app or no name there is nothing to look up.
                if (mainApp == null || string == null) {
                    return null;
                }

                else if (string.contains(".")) {
                    // Splits on a literal dot: "Gauge1.out" gives parent Gauge1 and pin out, and
                    // any further segments are ignored. "abc." splits to ["abc"], because split
                    // drops trailing empty strings, and so returns null.
                    String[] paths = string.split("[.]");

                    if (paths.length < 2) {
                        return null;
                    }

                    String parent = paths[0];
                    String pin = paths[1];

                    // A dotted name must name a pin-bearing component; the pin is then looked up
                    // on it by name.
                    NMPinComponent comp = (NMPinComponent) mainApp.findNameable(capsule, parent);

                    return comp.getPin(pin);
                }

                else {
                    // A name without a dot names a component that is itself the value source.
                    return (ValueSource) mainApp.findNameable(capsule, string);
                }
            }
        }
    }

    /**
     * ********************************************************************************
     *
     * Method: xcompName
     *
     ********************************************************************************
     */

    public StringProperty xcompName() {
        // Returns the live name property of the item, so listeners on it follow that item's
        // endpoint name.
        return xcomp.valueNameProperty();
    }

    public StringProperty ycompName() {
        return ycomp.valueNameProperty();
    }

    /**
     * Lets callers holding a name property tell which axis it belongs to.
     */
    public boolean isXCompNameProp(StringProperty prop) {
        return prop.equals(xcompName());
    }

    public boolean isYCompNameProp(StringProperty prop) {
        return prop.equals(ycompName());
    }

	/*
	 ********************************************************************************
	 *
	 *	Method:			getSweetXCenter
	 *
	 *	Description:	Determine x center in output pin plane for connection endpoing
	 *
	 ********************************************************************************
	 */

    @Override
    public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus) {
        // Delegates to the view, which knows where each axis's connector lands.
        return getView().getSweetXCenter(locus);
    }

	/*
	 ********************************************************************************
	 *
	 *	Method:			getSweetYCenter
	 *
	 *	Description:	Determine y center in output pin plane for connection endpoing
	 *
	 ********************************************************************************
	 */

    @Override
    public NumberBinding getSweetYCenter() {
        // Delegates to the view; the same y is used for both loci.
        return getView().getSweetYCenter();
    }

    /*
     ********************************************************************************
     *
     *	Method:			handleEndpointChange
     *
     *	Description:	Handle changes in connection endpoints
     *
     ********************************************************************************
     */

    private ChangeListener<ValueSource> doconnects = (value, oldPin, newPin) -> handleEndpointChange(value, oldPin, newPin);

    /**
     * Example: changing ycomp from A to B removes A's SCATTERY connection and adds B's. A change
     * on any property other than xcomp's value property is treated as Y.
     */
    private void handleEndpointChange(ObservableValue value, ValueSource oldPin, ValueSource newPin) {
        // Does nothing before an app is set or while trigger is off, so loading and disconnecting
        // leave the canvas alone.
        if (mainApp == null || !trigger) {
            return;
        }

        CanvasConnectorManager connector = mainApp.getCanvas().getConnectorManager();
        CanvasConnectorManager.Locus locus = value.equals(xcomp.valueProperty()) ? CanvasConnectorManager.Locus.SCATTERX : CanvasConnectorManager.Locus.SCATTERY;

        connector.removeConnection(oldPin, this, locus);
        connector.addConnection(newPin, this, locus);
    }
}
