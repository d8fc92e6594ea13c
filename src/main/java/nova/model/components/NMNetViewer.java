/*
 * Holds the settings for showing a node network as a grid of coloured cells, most of them as
 * JavaFX properties that views can bind to, with JAXB annotations on the getters for XML storage.
 * Both constructors go through init, which fills an empty colour list from the default palette.
 * The duplicate methods copy every setting and give the copy its own colour bindings. toNS writes
 * the pin and property wiring, and toJSON writes the display layout worked out from the source's
 * node count, the column count and the cell sizes. Both read getSource(), so a source must be set
 * before either is called.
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
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.view.properties.AgentViewerPropertyController;

/**
 * A model containing the data necessary to visualise a network implemented by a
 * {@link NMNodeNetwork nodenetwork}.
 */
public class NMNetViewer extends NMHeadless {

	private NodeContainer source;
	private BooleanProperty interactive;
	private BooleanProperty varySize;
	private BooleanProperty autoFill;
	private BooleanProperty popMode;
	private BooleanProperty useNode;
	private StringProperty colorPin;
	private StringProperty sizePin;
	private StringProperty outPin;
	private StringProperty caption;
	private StringProperty initString;
	private IntegerProperty numColors;
	private IntegerProperty defColor;
	private IntegerProperty numColumns;
	private IntegerProperty displayInterval;
	private DoubleProperty rowSize;
	private DoubleProperty colSize;
	private DoubleProperty loColorVal;
	private DoubleProperty hiColorVal;
	private DoubleProperty loSizeVal;
	private DoubleProperty hiSizeVal;
	/**
	 * Keeps the list the caller passed in, by reference, so init's default fill and any later
	 * edits are visible to that caller.
	 */
	private ObservableList<ColorBinding> colors;

	public NMNetViewer() {
		// Defaults: autoFill on, 8 colours, 10 by 10 cells, colour range 0 to 7, size range 0 to
		// 100, default colour 0, display interval 1 and 10 columns. The empty list makes init load
		// the default palette.
		init(false, false, true, false, "", "", "", "", "", 8, 10.0, 10.0, 0.0, 7.0, 0.0, 100.0,
				FXCollections.observableArrayList(), 0, 1, 10, false);
	}

	/**
	 * Parameters come in a different order from init's (autoFill, useNode, varySize here, but
	 * varySize second there), and the call below matches them by name. Boxed values are unboxed
	 * into the property constructors, so a null argument throws a NullPointerException.
	 */
	public NMNetViewer(NodeContainer network, Boolean interactive, Boolean autoFill, Boolean useNode, Boolean varySize,
			String outPin, String colorPin, String sizePin, String caption, String initString, Integer numColors,
			Double rowSize, Double colSize, Double loColorVal, Double hiColorVal, Double loSizeVal, Double hiSizeVal,
			ObservableList<ColorBinding> colors, Integer defColor, Integer displayInterval, Integer numColumns,
			Boolean popMode) {

		init(interactive, varySize, autoFill, useNode, outPin, colorPin, sizePin, caption, initString, numColors,
				rowSize, colSize, loColorVal, hiColorVal, loSizeVal, hiSizeVal, colors, defColor, displayInterval,
				numColumns, popMode);
		setSource(network);
	}

	private void init(Boolean interactive, Boolean varySize, Boolean autoFill, Boolean useNode, String outPin,
			String colorPin, String sizePin, String caption, String initString, Integer numColors, Double rowSize,
			Double colSize, Double loColorVal, Double hiColorVal, Double loSizeVal, Double hiSizeVal,
			ObservableList<ColorBinding> colors, Integer defColor, Integer displayInterval, Integer numColumns,
			Boolean popMode) {

		this.interactive = new SimpleBooleanProperty(interactive);
		this.varySize = new SimpleBooleanProperty(varySize);
		this.autoFill = new SimpleBooleanProperty(autoFill);
		this.useNode = new SimpleBooleanProperty(useNode);
		this.outPin = new SimpleStringProperty(outPin);
		this.colorPin = new SimpleStringProperty(colorPin);
		this.sizePin = new SimpleStringProperty(sizePin);
		this.caption = new SimpleStringProperty(caption);
		this.initString = new SimpleStringProperty(initString);
		this.numColors = new SimpleIntegerProperty(numColors);
		this.rowSize = new SimpleDoubleProperty(rowSize);
		this.colSize = new SimpleDoubleProperty(colSize);
		this.loColorVal = new SimpleDoubleProperty(loColorVal);
		this.hiColorVal = new SimpleDoubleProperty(hiColorVal);
		this.loSizeVal = new SimpleDoubleProperty(loSizeVal);
		this.hiSizeVal = new SimpleDoubleProperty(hiSizeVal);
		this.defColor = new SimpleIntegerProperty(defColor);
		this.displayInterval = new SimpleIntegerProperty(displayInterval);
		this.numColumns = new SimpleIntegerProperty(numColumns);
		this.popMode = new SimpleBooleanProperty(popMode);
		this.colors = colors;

		// Each default colour is bound to its index as a double, in palette order. For example, a
		// three-colour palette gets the values 0.0, 1.0 and 2.0.
		if (colors.isEmpty()) {
			double val = 0;
			for (Color c : AgentViewerPropertyController.DefColors)
				this.colors.add(new ColorBinding(c, val++));
		}
	}
	
	@Override
	public String getClassName() {
		return "PL_NetViewer";
	}

	/**
	 * The interactive flag decides whether toNS writes the nColorIn pin and whether toJSON writes
	 * defCellColor and init.
	 */
	@XmlAttribute
	public Boolean isInteractive() {
		return interactive.getValue();
	}

	public void setInteractive(Boolean interactive) {
		this.interactive.set(interactive);
	}

	public BooleanProperty interactiveProperty() {
		return interactive;
	}

	@XmlAttribute
	public Boolean isVarySize() {
		return varySize.getValue();
	}

	public void setVarySize(Boolean varySize) {
		this.varySize.set(varySize);
	}

	public BooleanProperty varySizeProperty() {
		return varySize;
	}

	@XmlAttribute
	public Boolean isAutoFill() {
		return autoFill.getValue();
	}

	public void setAutoFill(Boolean autoFill) {
		this.autoFill.set(autoFill);
	}

	public BooleanProperty autoFillProperty() {
		return autoFill;
	}

	@XmlAttribute
	public Boolean isUseNode() {
		return useNode.getValue();
	}

	public void setUseNode(Boolean useNode) {
		this.useNode.set(useNode);
	}

	public BooleanProperty useNodeProperty() {
		return useNode;
	}
	
	@XmlAttribute
	public Integer getDefColor() {
		return defColor.get();
	}

	public void setDefColor(Integer defColor) {
		this.defColor.set(defColor);
	}

	public IntegerProperty defColorProperty() {
		return defColor;
	}
	
	@XmlAttribute
	public Integer getNumColumns() {
		return numColumns.get();
	}

	public void setNumColumns(Integer numColumns) {
		this.numColumns.set(numColumns);
	}

	public IntegerProperty numColumnsProperty() {
		return numColumns;
	}

	@XmlAttribute
	public String getOutPin() {
		return outPin.get();
	}

	public void setOutPin(String outPin) {
		this.outPin.set(outPin);
	}

	public StringProperty outPinProperty() {
		return outPin;
	}
	
	@XmlAttribute
	public String getColorPin() {
		return colorPin.get();
	}

	public void setColorPin(String colorPin) {
		this.colorPin.set(colorPin);
	}

	public StringProperty colorPinProperty() {
		return colorPin;
	}
	
	@XmlAttribute
	public String getSizePin() {
		return sizePin.get();
	}

	public void setSizePin(String sizePin) {
		this.sizePin.set(sizePin);
	}

	public StringProperty sizePinProperty() {
		return sizePin;
	}
	
	@Override
	@XmlAttribute
	public String getCaption() {
		return caption.get();
	}
	
	public void setCaption(String caption) {
		this.caption.set(caption);
	}
	
	public StringProperty captionProperty() {
		return caption;
	}
	
	/**
	 * Stored as a child element rather than an attribute, unlike the other scalar settings.
	 */
	@XmlElement
	public String getInitString() {
		return initString.get();
	}
	
	public void setInitString(String initString) {
		this.initString.set(initString);
	}
	
	public StringProperty initStringProperty() {
		return initString;
	}
	
	@XmlAttribute
	public Integer getNumColors() {
		return numColors.get();
	}

	public void setNumColors(Integer numColors) {
		this.numColors.set(numColors);
	}

	public IntegerProperty numColorsProperty() {
		return numColors;
	}
	
	@XmlAttribute
	public Double getRowSize() {
		return rowSize.get();
	}

	public void setRowSize(Double rowSize) {
		this.rowSize.set(rowSize);
	}

	public DoubleProperty rowSizeProperty() {
		return rowSize;
	}
	
	@XmlAttribute
	public Double getColSize() {
		return colSize.get();
	}

	public void setColSize(Double colSize) {
		this.colSize.set(colSize);
	}

	public DoubleProperty colSizeProperty() {
		return colSize;
	}
	
	@XmlAttribute
	public Integer getDisplayInterval() {
		return displayInterval.get();
	}

	public void setDisplayInterval(Integer displayInterval) {
		this.displayInterval.set(displayInterval);
	}

	public IntegerProperty displayIntervalProperty() {
		return displayInterval;
	}
	
	@XmlAttribute
	public Double getLoColorVal() {
		return loColorVal.get();
	}

	public void setLoColorVal(Double loColorVal) {
		this.loColorVal.set(loColorVal);
	}

	public DoubleProperty loColorValProperty() {
		return loColorVal;
	}
	
	@XmlAttribute
	public Double getHiColorVal() {
		return hiColorVal.get();
	}

	public void setHiColorVal(Double hiColorVal) {
		this.hiColorVal.set(hiColorVal);
	}

	public DoubleProperty hiColorValProperty() {
		return hiColorVal;
	}
	
	@XmlAttribute
	public Double getLoSizeVal() {
		return loSizeVal.get();
	}

	public void setLoSizeVal(Double loSizeVal) {
		this.loSizeVal.set(loSizeVal);
	}

	public DoubleProperty loSizeValProperty() {
		return loSizeVal;
	}
	
	@XmlAttribute
	public Double getHiSizeVal() {
		return hiSizeVal.get();
	}

	public void setHiSizeVal(Double hiSizeVal) {
		this.hiSizeVal.set(hiSizeVal);
	}

	public DoubleProperty hiSizeValProperty() {
		return hiSizeVal;
	}
	
	/**
	 * Returns the live list, so changes made through it change this model directly.
	 */
	@XmlElement
	public ObservableList<ColorBinding> getColors() {
		return colors;
	}

	/**
	 * Replaces the list reference only. A new empty list is not refilled with defaults, because
	 * only init does that.
	 */
	public void setColorBinding(ObservableList<ColorBinding> colors) {
		this.colors = colors;
	}
	
	@XmlAttribute
	public Boolean isPopMode() {
		return popMode.getValue();
	}

	public void setPopMode(Boolean popMode) {
		this.popMode.set(popMode);
	}

	public BooleanProperty popModeProperty() {
		return popMode;
	}

	@XmlTransient
	public NodeContainer getSource() {
		return source;
	}

	public void setSource(NodeContainer source) {
		this.source = source;
	}

	/**
	 * Casts the container to NMNodeNetwork, so a container of any other type throws a
	 * ClassCastException. Each ColorBinding is duplicated, so the copy's colours can be changed
	 * without touching this one.
	 */
	@Override
	public NMNetViewer duplicate(NMComponent<?> container, Collection<NMComponent<?>> children,
								 Map<NMComponent<?>, NMComponent<?>> resMap) {
		ObservableList<ColorBinding> newColors = FXCollections.observableArrayList();
		newColors.setAll(colors.stream().map(c -> c.duplicate()).collect(Collectors.toList()));
		
		return new NMNetViewer((NMNodeNetwork) container, isInteractive(), isAutoFill(), isUseNode(), isVarySize(), getOutPin(), 
							   getColorPin(), getSizePin(), getCaption(), getInitString(), getNumColors(),
							   getRowSize(), getColSize(), getLoColorVal(), getHiColorVal(), getLoSizeVal(), getHiSizeVal(), 
							   newColors, getDefColor(), getDisplayInterval(), getNumColumns(), isPopMode());
	}

	/**
	 * Like the other duplicate, but the copy shares this viewer's source.
	 */
	public NMNetViewer duplicate() {
		ObservableList<ColorBinding> newColors = FXCollections.observableArrayList();
		newColors.setAll(colors.stream().map(c -> c.duplicate()).collect(Collectors.toList()));
		
		return new NMNetViewer(source, isInteractive(), isAutoFill(), isUseNode(), isVarySize(), getOutPin(), 
							   getColorPin(), getSizePin(), getCaption(), getInitString(), getNumColors(),
							   getRowSize(), getColSize(), getLoColorVal(), getHiColorVal(), getLoSizeVal(), getHiSizeVal(), 
							   newColors, getDefColor(), getDisplayInterval(), getNumColumns(), isPopMode());
	}

	@Override
	public String getName() {
		// Built from the source's name, so a source named "grid" gives "grid_display". This name
		// also keys the properties lookup in toNS.
		return String.format("%s_display", source.getName());
	}

	@Override
	public void toNS(StringBuffer sb, int indent, Capturing captured) {
		// The common header is written first. Desktop output quotes the base as a string, while
		// other output writes it as a bare identifier.
		defaultToNS(sb, indent, captured);
		String capsType;
		if(NMComponent.isDesktop(captured)){
			capsType = "PL_Netviewer";
			line(sb, indent, "base: \"%s\",", capsType);
		}else{
			capsType = "PL_Netviewer";
			line(sb, indent, "base: %s,", capsType);
		}
		line(sb, indent, "pins: {");
		// The source pin is always written. The optional pins below follow it.
		line(sb, indent + 4, "source: \"%s\",", getSource().getName());
		String colorPin = getColorPin();
		// A null, empty or blank pin name is skipped.
		if(colorPin != null && !colorPin.isEmpty() && !colorPin.trim().isEmpty()){
			line(sb, indent + 4, "nColorOut: \"%s\",", colorPin);
		}
		String sizePin = getSizePin();
		// Same rule as the colour pin: a null, empty or blank name is left out.
		if(sizePin != null && !sizePin.isEmpty() && !sizePin.trim().isEmpty()){
			line(sb, indent + 4, "nSizeOut: \"%s\",", sizePin);
		}
		// nColorIn needs both the interactive flag and a non-blank out pin. A null out pin is
		// skipped too.
		if(isInteractive()){
			String color = getOutPin();
			if(color != null && !color.trim().isEmpty()) {
				line(sb, indent + 4, "nColorIn: \"%s\",", color);
			}
		}
		
		line(sb, indent, "},");
		// Desktop output reads properties from the __props__ table, keyed first by project name
		// and then by this component's name. Other output writes a function that fetches
		// "params.<name>" when it is called.
		if(NMComponent.isDesktop(captured))
			line(sb, indent, "properties: __props__[\"%s\"][\"%s\"],", getSource().getCapsule().getProjectName(), getName());
		else
			line(sb, indent, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
	}

	@Override
	public void toJSON(StringBuffer sb, Integer... tabs) {
		// tabs[0] is the indent of the closing brace and tabs[1] the indent of the body, so at
		// least two values are needed.
		defaultToJSON(sb, tabs);
		int endIndent = tabs[0];
		int indent = tabs[1];
		int size = getSource().getCount(); // number of nodes
		
		int cols;
		int rows;
		
		boolean mapped = false;
		// With a map, the grid is square, with grid density for both sides. Otherwise rows are
		// rounded up: 25 nodes in 10 columns gives 2 rows, and the remainder of 5 makes it 3. A
		// column count of 0 would throw an ArithmeticException.
		if((mapped = source.getMap() != null)) {
			cols = source.getMap().getGridDensity();
			rows = source.getMap().getGridDensity();
		} else {
			cols = getNumColumns();
			rows = size / cols;
			if(size % cols > 0) rows++;
		}
		
		line(sb, indent, "caption: \"%s\",", getCaption());
		// Pixel size is the cell count times the cell size, truncated. For 10 columns of 10.0 the
		// width is 100, and 3 rows of 10.0 give a height of 30.
		line(sb, indent, "width: %d,", (int) (cols * getColSize()));
		line(sb, indent, "height: %d,", (int) (rows * getRowSize()));
		line(sb, indent, "mapping: %s,", mapped);
		if(getSource().getCapsule().isPinable()) line(sb, indent, "pinned: true,");
		line(sb, indent, "rows: %d,", rows);
		line(sb, indent, "cols: %d,", cols);
		// The unit comes from the row size alone, truncated to an int.
		line(sb, indent, "unit: %d,", getRowSize().intValue());
		// The real node count, which can be fewer than rows times columns, for example 25 nodes in
		// 30 cells.
		line(sb, indent, "count: %d,", getSource().getCount());
		
		if(mapped) {
			// Map settings are written only in mapped mode.
			line(sb, indent, "fullConnect: %s,", source.getMap().isFullConnect());
			line(sb, indent, "init: \"%s\",", source.getMap().getInitString());
			line(sb, indent, "imageURL: \"%s\",", source.getMap().getImageURL());
		} 
		
		// A local copy, so the blank-pin override below changes only this output and not the
		// stored property.
		boolean interactive = isInteractive();
		// A blank out pin turns interactivity off.
		if(getOutPin() != null && getOutPin().trim().isEmpty()) interactive = false;
		line(sb, indent, "interactive: %s,", interactive);
		line(sb, indent, "useNode: %s,", isUseNode());
		line(sb, indent, "linkColor: \"#444\",");
		line(sb, indent, "displayInterval: %d,", getDisplayInterval());
		
		// Each channel from 0 to 1 is scaled by 255 and truncated. Red 1.0, green 0.5 and blue 0.0
		// become 255, 127 and 0, written as "#ff7f00". Only the colour is written; the bound value
		// of each binding is not.
		String[] cs = colors.stream().map(o -> String.format(Locale.US, "#%02x%02x%02x", (int) (o.color.get().getRed() * 255), 
						(int) (o.color.get().getGreen() * 255), (int) (o.color.get().getBlue() * 255))).toArray(String[]::new);
		line(sb, indent, "colors: %s,", NMComponent.arrayify(cs.length, cs, true));
		
		line(sb, indent, "numColors: %d,", getNumColors());
		line(sb, indent, "nodeSizing: %s,",isVarySize());
		// Node sizes appear only when sizing varies, truncated, so 100.0 is written as 100.
		if(isVarySize() == true){
			line(sb, indent, "largeNodeSize: %d,", getHiSizeVal().intValue());
			line(sb, indent, "smallNodeSize: %d,", getLoSizeVal().intValue());
		}
		// Three decimals are always written, so a colour bound of 7.0 is written as 7.000.
		line(sb, indent, "loColor: %1.3f,", getLoColorVal());
		line(sb, indent, "hiColor: %1.3f,", getHiColorVal());
		line(sb, indent, "fixedMarker: \"fixedMarker\",");
		
		// Checks the stored flag, not the local value above, so these lines are still written when
		// a blank out pin has turned interactivity off in the output.
		if(isInteractive()) {
			// The default colour is stored counting from one and written counting from zero, never
			// below 0: the stored default of 0, like 1, is written as 0.
			line(sb, indent, "defCellColor: %d,", Math.max(getDefColor() - 1, 0));
			line(sb, indent, "init: \"%s\",", getInitString());
		}
			
		// Closes the object at the outer indent taken from tabs[0].
		line(sb, endIndent, "},");
	}

	@Override
	public void toWebJSON(StringBuffer sb, Integer... tabs) {
		// Web output is the same as toJSON output.
		toJSON(sb, tabs);
	}
}
