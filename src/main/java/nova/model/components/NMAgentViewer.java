/*
 * Holds the settings for a raster view of the agents in an AgentContainer and writes that view out
 * as script text. Each setting lives in a JavaFX property, so editors can bind to it, and is
 * exposed through getters annotated for JAXB XML binding. Every constructor goes through init,
 * which wraps the values in properties and fills an empty color list with default bindings.
 * duplicate copies all settings with fresh ColorBinding copies. toNS writes the pin wiring and
 * property lookup, and toCommonJSON writes the dimensions, flags, hex colors and color values. The
 * source must be set before getName, toNS or JSON output, since each of them dereferences it.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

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
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import nova.view.properties.AgentViewerPropertyController;

/**
 * Class NMAgentViewer describes a specific view of a set of [source] agents in a model. The class also describes
 * properties that specify how the view should be created.
 *
 */

@XmlRootElement(name="agentViewer")
public class NMAgentViewer extends NMHeadless {

    // fields
    private AgentContainer source;
    /**
     * Each setting below is held in a JavaFX property created once in init; setters change the
     * value inside the property, so bindings made through the xxxProperty() accessors stay
     * attached.
     */
    private BooleanProperty interactive;
    private BooleanProperty varySize;
    private BooleanProperty autoFill;
    private BooleanProperty randomColor;
    private BooleanProperty useAgent;
    private BooleanProperty useDisplay;
    private StringProperty outPin;
    private StringProperty colorPin;
    private StringProperty sizePin;
    private StringProperty caption;
    private StringProperty initString;
    private IntegerProperty numCols;
    private IntegerProperty radius;
    private DoubleProperty rowSize;
    private DoubleProperty colSize;
    private DoubleProperty loColorVal;
    private DoubleProperty hiColorVal;
    private DoubleProperty loSizeVal;
    private DoubleProperty hiSizeVal;
    /**
     * The list object handed to init is stored as it is, not copied, and init adds the default
     * bindings into that same list when it arrives empty.
     */
    private ObservableList<ColorBinding> colors;
    /**
     * The single cell color; it is written as one hex entry under colors.cell.
     */
    private ObjectProperty<Color> cellColor;

    // constructor
    public NMAgentViewer() {
        // Defaults: interactive, varySize, useAgent and useDisplay are false, autoFill and
        // randomColor are true, all strings are empty, there are 8 agent colors, the radius is 5,
        // cells are 10.0 by 10.0, the color range is 0 to 7, the size range is 0 to 100 and the
        // cell color is green. The empty list gets the default colors, and source stays null.
        super();
        init(false, false,
             true,  true,
             false, false,
             "",    "",    "",    "",    "",    8,
             5,     10.0,  10.0,  0.0, 7.0, 0.0, 100.0,
             FXCollections.observableArrayList(), Color.GREEN);
    }

    /**
     * Full-argument form used by both duplicate methods; the colors list is kept by reference, so
     * the caller should not share it with another viewer.
     */
    public NMAgentViewer(AgentContainer cont,
                         Boolean inter, Boolean autoFill, Boolean varySize, Boolean random,
                         Boolean agent, Boolean disp,   String out,    String aCol,   String aSize,
                         String caption, String init,   Integer colN,  Integer radS,
                         Double rowS,   Double colS,    Double loColV, Double hiColV, Double loSizeV, Double hiSizeV,
                         ObservableList<ColorBinding> colors, Color cellColor) {
        super();
        // The public constructor takes autoFill second and varySize third, while init takes
        // varySize first. duplicate() passes isAutoFill() second and isVarySize() third, so a
        // copy keeps both flags.
        init(inter, varySize, autoFill, random,
             agent, disp,   out,    aCol,   aSize,
             caption, init,   colN,  radS,
             rowS,  colS,    loColV, hiColV, loSizeV, hiSizeV,
             colors, cellColor);
        setSource(cont);
    }

    /**
     * Same defaults as the no-argument constructor, but the source is attached at once, so getName
     * and export can run immediately.
     */
    public NMAgentViewer(AgentContainer vec) {
        init(false, false,
             true,  true,
             false, false,
             "",    "",    "",    "",    "",    8,
             5,     10.0,  10.0,  0.0, 7.0, 0.0, 100.0,
             FXCollections.observableArrayList(), Color.GREEN);
        setSource(vec);
    }

    /**
     * Boolean, Integer and Double arguments are unboxed into primitive properties, so a null in
     * any of them throws NullPointerException; null strings are stored as they are.
     */
    private void init(Boolean inter, Boolean varySize, Boolean autoFill, Boolean random,
                      Boolean agent, Boolean disp,   String out,    String aCol,   String aSize,
                      String caption, String init,   Integer colN,  Integer radS,
                      Double rowS,   Double colS,    Double loColV, Double hiColV, Double loSizeV, Double hiSizeV,
                      ObservableList<ColorBinding> colors, Color cellColor) {
        this.interactive = new SimpleBooleanProperty(inter);
        this.varySize = new SimpleBooleanProperty(varySize);
        this.autoFill = new SimpleBooleanProperty(autoFill);
        this.randomColor = new SimpleBooleanProperty(random);
        this.useAgent= new SimpleBooleanProperty(agent);
        this.useDisplay= new SimpleBooleanProperty(disp);
        this.outPin = new SimpleStringProperty(out);
        this.colorPin = new SimpleStringProperty(aCol);
        this.sizePin = new SimpleStringProperty(aSize);
        this.caption = new SimpleStringProperty(caption);
        this.initString = new SimpleStringProperty(init);
        this.numCols = new SimpleIntegerProperty(colN);
        this.radius = new SimpleIntegerProperty(radS);
        this.rowSize = new SimpleDoubleProperty(rowS);
        this.colSize = new SimpleDoubleProperty(colS);
        this.loColorVal = new SimpleDoubleProperty(loColV);
        this.hiColorVal = new SimpleDoubleProperty(hiColV);
        this.loSizeVal = new SimpleDoubleProperty(loSizeV);
        this.hiSizeVal = new SimpleDoubleProperty(hiSizeV);
        this.colors = colors;
        // Only an empty list is filled; a list that already has entries, such as the copies passed
        // by duplicate, keeps exactly those entries.
        if (colors.isEmpty()) {
            double val = 0;
            // val++ numbers the defaults 0.0, 1.0, 2.0 and so on in DefColors order, so with three
            // default colors the third binding gets the value 2.0.
            for (Color color : AgentViewerPropertyController.DefColors) colors.add(new ColorBinding(color, val++));
        }
        this.cellColor = new SimpleObjectProperty<>(cellColor);
    }
    @Override
    public	String	getClassName() { return "PL_Raster"; }
    /**
     * Each setting has a getter, a setter and a property accessor; the JAXB annotations sit on the
     * getters, so XML reading and writing go through these methods.
     */
    @XmlAttribute
    public Boolean isInteractive() { return interactive.getValue(); }
    public void setInteractive(Boolean inter) { interactive.set(inter); }
    public BooleanProperty interactiveProperty() { return interactive; }
    @XmlAttribute
    public Boolean isVarySize() { return varySize.getValue(); }
    public void setVarySize(Boolean size) { varySize.set(size); }
    public BooleanProperty varySizeProperty() { return varySize; }
    @XmlAttribute
    public Boolean isAutoFill() { return autoFill.getValue(); }
    public void setAutoFill(Boolean fill) { autoFill.set(fill); }
    public BooleanProperty autoFillProperty() { return autoFill; }
    @XmlAttribute
    public Boolean isRandomColor() { return randomColor.getValue(); }
    public void setRandomColor(Boolean random) { randomColor.set(random); }
    public BooleanProperty randomColorProperty() { return randomColor; }
    @XmlAttribute
    public Boolean isUseAgent() { return useAgent.getValue(); }
    public void setUseAgent(Boolean agent) { useAgent.set(agent); }
    public BooleanProperty useAgentProperty() { return useAgent; }
    @XmlAttribute
    public Boolean isUseDisplay() { return useDisplay.getValue(); }
    public void setUseDisplay(Boolean disp) { useDisplay.set(disp); }
    public BooleanProperty useDisplayProperty() { return useDisplay; }
    @XmlAttribute
    public String getOutPin() { return outPin.get(); }
    public void setOutPin(String col) { outPin.set(col); }
    public StringProperty outPinProperty() { return outPin; }
    @XmlAttribute
    public String getColorPin() { return colorPin.get(); }
    public void setColorPin(String col) { colorPin.set(col); }
    public StringProperty colorPinProperty() { return colorPin; }
    @XmlAttribute
    public String getSizePin() { return sizePin.get(); }
    public void setSizePin(String val) { sizePin.set(val); }
    public StringProperty sizePinProperty() { return sizePin; }
    @Override
    @XmlAttribute
    public String getCaption() { return caption.get(); }
    public void setCaption(String val) { caption.set(val); }
    public StringProperty captionProperty() { return caption; }
    /**
     * Stored as an XML element rather than an attribute; in JSON output it is emitted without
     * quotes as agentInit, so it has to be valid script text itself.
     */
    @XmlElement
    public String getInitString() { return initString.get(); }
    public void setInitString(String val) { initString.set(val); }
    public StringProperty initStringProperty() { return initString; }
    @XmlAttribute
    public Integer getNumCols() { return numCols.get(); }
    public void setNumCols(Integer val) { numCols.set(val); }
    public IntegerProperty numColsProperty() { return numCols; }
    @XmlAttribute
    public Integer getRadius() { return radius.get(); }
    public void setRadius(Integer val) { radius.set(val); }
    public IntegerProperty radiusProperty() { return radius; }
    @XmlAttribute
    public Double getRowSize() { return rowSize.get(); }
    public void setRowSize(Double val) { rowSize.set(val); }
    public DoubleProperty rowSizeProperty() { return rowSize; }
    @XmlAttribute
    public Double getColSize() { return colSize.get(); }
    public void setColSize(Double val) { colSize.set(val); }
    public DoubleProperty colSizeProperty() { return colSize; }
    @XmlAttribute
    public Double getLoColorVal() { return loColorVal.get(); }
    public void setLoColorVal(Double val) { loColorVal.set(val); }
    public DoubleProperty loColorValProperty() { return loColorVal; }
    @XmlAttribute
    public Double getHiColorVal() { return hiColorVal.get(); }
    public void setHiColorVal(Double val) { hiColorVal.set(val); }
    public DoubleProperty hiColorValProperty() { return hiColorVal; }
    @XmlAttribute
    public Double getLoSizeVal() { return loSizeVal.get(); }
    public void setLoSizeVal(Double val) { loSizeVal.set(val); }
    public DoubleProperty loSizeValProperty() { return loSizeVal; }
    @XmlAttribute
    public Double getHiSizeVal() { return hiSizeVal.get(); }
    public void setHiSizeVal(Double val) { hiSizeVal.set(val); }
    public DoubleProperty hiSizeValProperty() { return hiSizeVal; }
    @XmlElement
    public ObservableList<ColorBinding> getColors() { return colors; }
    /**
     * Replaces the list reference outright; unlike init, it adds no defaults, so an empty list
     * stays empty and produces empty agent color arrays.
     */
    public void setColorBinding(ObservableList<ColorBinding> colors) { this.colors = colors; }
    /**
     * ColorAdapter turns the JavaFX Color into and back from the attribute text.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(ColorAdapter.class)
    public Color getCellColor() { return cellColor.get(); }
    public void setCellColor(Color color) { cellColor.set(color); }
    public ObjectProperty<Color> cellColorProperty() { return cellColor; }
    /**
     * Left out of XML, so a viewer read from XML has no source until setSource is called.
     */
    @XmlTransient
    public AgentContainer getSource() { return source; }
    public void setSource(AgentContainer source) { this.source = source; }

    /**
     * The parent must be an NMAgentVector or the cast throws ClassCastException; the copy takes
     * that parent as its source instead of the original's.
     */
    @Override
    public NMAgentViewer duplicate(NMComponent<?> parent, Collection<NMComponent<?>> context,
                                   Map<NMComponent<?>, NMComponent<?>> map) {
        // Each ColorBinding is copied with its own duplicate(), so editing a color or value in the
        // copy leaves the original untouched.
        ObservableList<ColorBinding> newColors = FXCollections.observableArrayList();
        newColors.setAll(colors.stream().map(c -> c.duplicate()).collect(Collectors.toList()));
        return new NMAgentViewer((NMAgentVector)parent,
                                 isInteractive(), isAutoFill(), isVarySize(), isRandomColor(),
                                 isUseAgent(), isUseDisplay(), getOutPin(), getColorPin(), getSizePin(),
                                 getCaption(), getInitString(), getNumCols(), getRadius(),
                                 getRowSize(), getColSize(), getLoColorVal(),
                                 getHiColorVal(), getLoSizeVal(), getHiSizeVal(), newColors, getCellColor());
    }
    /**
     * Same copy as above, but the new viewer keeps the same source reference as this one.
     */
    public NMAgentViewer duplicate() {
        ObservableList<ColorBinding> newColors = FXCollections.observableArrayList();
        newColors.setAll(colors.stream().map(c -> c.duplicate()).collect(Collectors.toList()));
        return new NMAgentViewer(source,
                                 isInteractive(), isAutoFill(), isVarySize(), isRandomColor(),
                                 isUseAgent(), isUseDisplay(), getOutPin(), getColorPin(), getSizePin(),
                                 getCaption(), getInitString(), getNumCols(), getRadius(),
                                 getRowSize(), getColSize(), getLoColorVal(),
                                 getHiColorVal(), getLoSizeVal(), getHiSizeVal(), newColors, getCellColor());
    }
    @Override
    public String getName() {
        // The name depends on this viewer's position in its source; for example, a source named
        // grid with this viewer at index 2 gives grid_display_2. It therefore changes if the
        // viewer's index changes.
        return String.format("%s_display_%d", source.getName(), source.getIndex(this));
    }
    @Override
    public void toNS(StringBuffer buf, int indent, Capturing capturing) {
        defaultToNS(buf, indent, capturing);
        // Desktop output gives the base as a quoted string; other output gives it as a bare name.
        if (isDesktop(capturing)) line(buf, indent, "base: \"PL_AgentViewerX\",");
        else line(buf, indent, "base: PL_AgentviewerX,");
        line(buf, indent, "pins: {");
        // The agent source pin is always written, while the color pin is written only when it is
        // non-empty and the size pin only when varySize is on and it is non-empty.
        line(buf, indent+4, "agentsource: \"%s\",", getSource().getName());
        String colorPin = getColorPin();
        if (colorPin != null && !colorPin.isEmpty()) line(buf, indent+4, "aColorOut: \"%s\",", colorPin);
        String sizePin = getSizePin();
        if (isVarySize() && sizePin != null && !sizePin.isEmpty()) line(buf, indent+4, "aSizeOut: \"%s\",", sizePin);
        line(buf, indent, "},");
        // Desktop output reads properties from the __props__ table, keyed first by project name
        // and then by this viewer's name; other output gives a function that fetches params.<name>
        // when called.
        if (isDesktop(capturing))
            line(buf, indent, "properties: __props__[\"%s\"][\"%s\"],",
                    source.getCapsule().getProjectName(), getName());
        else
            line(buf, indent, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
    }
    @Override
    public void toJSON(StringBuffer buf, Integer... args) { toCommonJSON(buf, false, args); }
    @Override
    public void toWebJSON(StringBuffer buf, Integer... args) { toCommonJSON(buf, true, args); }
    /**
     * args[0] indents the closing brace and args[1] the fields, so fewer than two args throws
     * ArrayIndexOutOfBoundsException.
     */
    public void toCommonJSON(StringBuffer buf, boolean web, Integer... args) {
        defaultToJSON(buf, args);
        int indent1 = args[0];
        int indent2 = args[1];
        // vizid is put together when the script runs, from its project and index variables, for
        // example "grid_display_2_"+project+"_"+index.
        if (web) line(buf, indent2, "vizid: \"%s_\"+project+\"_\"+index,", getName());
        line(buf, indent2, "caption: \"%s\",", getCaption());
        // Width uses the column size and height the row size, both truncated to int; 40 columns at
        // 10.5 give 420, and 25 rows at 10.0 give 250.
        line(buf, indent2, "width: %d,", (int)(source.getCols() * getColSize()));
        line(buf, indent2, "height: %d,", (int)(source.getRows() * getRowSize()));
        line(buf, indent2, "rows: %d,", getSource().getRows());
        line(buf, indent2, "cols: %d,", getSource().getCols());
        // unit comes from the row size alone, truncated, so a row size of 10.9 gives 10 and the
        // column size plays no part.
        line(buf, indent2, "unit: %d,", getRowSize().intValue());
        // When the capsule is not pinable the pinned key is left out rather than written as false.
        if (getSource().getCapsule().isPinable()) line(buf, indent2, "pinned: true,");
        line(buf, indent2, "interactive: %s,", isInteractive());
        line(buf, indent2, "agentSizing: %s,", isVarySize());
        line(buf, indent2, "useAgent: %s,", isUseAgent());
        line(buf, indent2, "useDisplay: %s,", isUseDisplay());
        // The size range is written only when agent sizing is on; the values are truncated, so
        // 99.9 becomes 99.
        if (isVarySize()) {
            line(buf, indent2, "largeSize: %d,", getHiSizeVal().intValue());
            line(buf, indent2, "smallSize: %d,", getLoSizeVal().intValue());
        }
        // colors are written as hex strings
        Color cc = getCellColor();
        // Each channel from 0 to 1 is scaled by 255 and truncated; red 1.0 gives ff, 0.5 gives
        // 127.5, which becomes 7f, and the alpha channel is dropped.
        String cellHex = String.format("#%02x%02x%02x",
                (int)(cc.getRed()*255), (int)(cc.getGreen()*255), (int)(cc.getBlue()*255));
        // One hex string per binding, in list order, so agent colors line up by position with the
        // agentValues written below.
        String[] colorHexes =
                colors.stream().map(cb -> String.format("#%02x%02x%02x",
                        (int)(cb.color.get().getRed()*255),
                        (int)(cb.color.get().getGreen()*255),
                        (int)(cb.color.get().getBlue()*255)))
                .toArray(size -> new String[size]);
        line(buf, indent2, "colors: {");
        line(buf, indent2+4, "cell: [\"%s\"],", cellHex);
        line(buf, indent2+4, "agent: %s,", arrayify(colorHexes.length, colorHexes, true));
        line(buf, indent2, "},");
        // Values are written only when colors are assigned, not random. Each one has three
        // decimals, and String.format uses Locale.ROOT so the decimal separator is always a point.
        if (!isRandomColor()) {
            // For example, a binding value of 2 is written as 2.000.
            String[] colorVals = colors.stream().map(cb -> String.format(Locale.ROOT, "%1.3f", cb.value.get()))
                    .toArray(size -> new String[size]);
            line(buf, indent2, "agentValues: %s,", arrayify(colorVals.length, colorVals, false));
        }
        line(buf, indent2, "radius: %d,", getRadius());
        // numAgentColors comes from numCols and is not checked against the number of entries in
        // the colors list.
        line(buf, indent2, "numAgentColors: %d,", getNumCols());
        // Fixed at 1 to match the single cell color written above.
        line(buf, indent2, "numCellColors: 1,");
        line(buf, indent2, "staticCell: true,");
        // The inverse of randomColor, the same test that decides whether agentValues was written.
        line(buf, indent2, "agentColorAssigned: %s,", !isRandomColor());
        // initString must not be null here, since isEmpty is called on it once interactive is
        // true.
        if (isInteractive() && !getInitString().isEmpty())
            line(buf, indent2, "agentInit: %s,", getInitString());
        // The closing brace uses the outer indent taken from args[0].
        line(buf, indent1, "},");
    }
}
