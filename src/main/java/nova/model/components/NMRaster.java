/*
 * Models a raster display bound to a CellContainer and writes its settings out in several forms.
 * Each setting lives in a JavaFX property so views can bind to it, and JAXB reads and writes the
 * same values through the annotated getters. Every constructor builds those properties in init;
 * the source container is attached separately and is not part of the XML. getName, toNS, toJSON
 * and toWebJSON all read from the source, so they need a non-null source before they are called.
 * Both duplicate methods copy the property values and deep-copy the colour bindings.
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
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.view.properties.AgentViewerPropertyController;

@SuppressWarnings("restriction")
@XmlRootElement(name = "raster")
public class NMRaster extends NMHeadless
{
	// Members

	// - raster properties

	private CellContainer          source;
	private BooleanProperty        interactive;
	private BooleanProperty        showValues;
	private BooleanProperty        autoFill;
	private BooleanProperty        useCell;
	/**
	 * toNS writes inPin under the key "colorOut", and writes outPin under "colorIn" only when the
	 * raster is interactive.
	 */
	private StringProperty         inPin;
	private StringProperty         outPin;
	private StringProperty         caption;
	private StringProperty         initString;
	private IntegerProperty        numCols;
	private IntegerProperty        defCol;
	private IntegerProperty        displayInterval;
	private DoubleProperty         rowSize;
	private DoubleProperty         colSize;
	private DoubleProperty         loVal;
	private DoubleProperty         hiVal;
	private ObservableList<ColorBinding> colors;

	// Constructors

	public NMRaster()
	{
		// Defaults are: not interactive, autoFill on, 8 colours, default colour 0, 10x10 cells,
		// value range 0.0 to 7.0 and display interval 1. The empty list makes init fill in the
		// default palette. The source stays null until setSource is called.
		init(false, false, true, false, "", "", "", "", 8, 0, 10.0, 10.0, 0.0, 7.0, 1, FXCollections.observableArrayList());
	}

	/**
	 * The boxed arguments are unboxed when the Simple*Property objects are built, so a null
	 * Boolean, Integer or Double here throws NullPointerException. The source is set after init
	 * because init never touches it.
	 */
	public NMRaster(CellContainer source, Boolean interactive, Boolean showValues,
			Boolean autoFill, Boolean useCell, String inPin, String outPin, String caption,
					String initString, Integer numCols, Integer defCol, Double rowSize,
					Double colSize, Double loVal, Double hiVal, Integer displayInterval, ObservableList<ColorBinding> colors)
	{
		init(interactive, showValues, autoFill, useCell, inPin, outPin, caption, initString, numCols, defCol, rowSize, colSize, loVal, hiVal, displayInterval, colors);
		setSource(source);
	}

	public NMRaster(CellContainer source)
	{
		this();
		setSource(source);
	}

	/**
	 * The colors argument is stored by reference, not copied. When it is empty, the default
	 * palette is added to the caller's own list.
	 */
	private void init(Boolean initInteractive,
						   Boolean initShowValues,
						   Boolean initAutoFill,
						   Boolean initUseCell,
						   String initInPin,
						   String initOutPin,
						   String initCaption,
						   String initInitString,
						   Integer initNumCols,
						   Integer initDefCol,
						   Double initRowSize,
						   Double initColSize,
						   Double initLoVal,
						   Double initHiVal,
						   Integer initDisplayInterval,
						   ObservableList<ColorBinding> colors)
	{
		this.interactive = new SimpleBooleanProperty(initInteractive);
		this.showValues = new SimpleBooleanProperty(initShowValues);
		this.autoFill = new SimpleBooleanProperty(initAutoFill);
		this.useCell = new SimpleBooleanProperty(initUseCell);
		this.inPin = new SimpleStringProperty(initInPin);
		this.outPin = new SimpleStringProperty(initOutPin);
		this.caption = new SimpleStringProperty(initCaption);
		this.initString = new SimpleStringProperty(initInitString);
		this.numCols = new SimpleIntegerProperty(initNumCols);
		this.defCol = new SimpleIntegerProperty(initDefCol);
		this.rowSize = new SimpleDoubleProperty(initRowSize);
		this.colSize = new SimpleDoubleProperty(initColSize);
		this.loVal  = new SimpleDoubleProperty(initLoVal);
		this.hiVal = new SimpleDoubleProperty(initHiVal);
		this.displayInterval = new SimpleIntegerProperty(initDisplayInterval);
		this.colors = colors;
		// no colors given: fill with the default palette, bound to 0, 1, 2, ...
		if (colors.isEmpty()) {
			// The post-increment binds the first default colour to 0.0, the second to 1.0, and so
			// on, one step per palette entry.
			double idx = 0.0;
			for (Color c : AgentViewerPropertyController.DefColors) {
				colors.add(new ColorBinding(c, idx++));
			}
		}
	}

	// Interface

	@Override
	public String getClassName()
	{
		// This is the same identifier that toNS writes as "base".
		return "PL_Raster";
	}

	/**
	 * JAXB picks up each setting as an attribute through these is/get accessors. The Boolean
	 * getters box the property value, so they never return null.
	 */
	@XmlAttribute
	public Boolean isInteractive()                       { return interactive.getValue(); }
	public void setInteractive(Boolean value)            { interactive.set(value); }
	public BooleanProperty interactiveProperty()         { return interactive; }
	@XmlAttribute
	public Boolean isShowValues()                        { return showValues.getValue(); }
	public void setShowValues(Boolean value)             { showValues.set(value); }
	public BooleanProperty showValuesProperty()          { return showValues; }
	@XmlAttribute
	public Boolean isAutoFill()                          { return autoFill.getValue(); }
	public void setAutoFill(Boolean value)               { autoFill.set(value); }
	public BooleanProperty autoFillProperty()            { return autoFill; }
	@XmlAttribute
	public Boolean isUseCell()                           { return useCell.getValue(); }
	public void setUseCell(Boolean value)                { useCell.set(value); }
	public BooleanProperty useCellProperty()             { return useCell; }
	@XmlAttribute
	public String getInPin()                             { return inPin.get(); }
	public void setInPin(String value)                   { inPin.set(value); }
	public StringProperty inPinProperty()                { return inPin; }
	@XmlAttribute
	public String getOutPin()                            { return outPin.get(); }
	public void setOutPin(String value)                  { outPin.set(value); }
	public StringProperty outPinProperty()               { return outPin; }

	/**
	 * This overrides the base caption with the raster's own caption property.
	 */
	@Override
	@XmlAttribute
	public String getCaption()                           { return caption.get(); }
	public void setCaption(String value)                 { caption.set(value); }
	public StringProperty captionProperty()              { return caption; }
	/**
	 * initString is written as a child element rather than an attribute, so it can hold longer
	 * object-literal text.
	 */
	@XmlElement
	public String getInitString()                        { return initString.get(); }
	public void setInitString(String value)              { initString.set(value); }
	public StringProperty initStringProperty()           { return initString; }
	@XmlAttribute
	public Integer getNumCols()                          { return numCols.get(); }
	public void setNumCols(Integer value)                { numCols.set(value); }
	public IntegerProperty numColsProperty()             { return numCols; }
	@XmlAttribute
	public Integer getDefCol()                           { return defCol.get(); }
	public void setDefCol(Integer value)                 { defCol.set(value); }
	public IntegerProperty defColProperty()              { return defCol; }
	@XmlAttribute
	public Double getRowSize()                           { return rowSize.get(); }
	public void setRowSize(Double value)                 { rowSize.set(value); }
	public DoubleProperty rowSizeProperty()              { return rowSize; }
	@XmlAttribute
	public Double getColSize()                           { return colSize.get(); }
	public void setColSize(Double value)                 { colSize.set(value); }
	public DoubleProperty colSizeProperty()              { return colSize; }
	@XmlAttribute
	public Double getLoVal()                             { return loVal.get(); }
	public void setLoVal(Double value)                   { loVal.set(value); }
	public DoubleProperty loValProperty()                { return loVal; }
	@XmlAttribute
	public Double getHiVal()                             { return hiVal.get(); }
	public void setHiVal(Double value)                   { hiVal.set(value); }
	public DoubleProperty hiValProperty()                { return hiVal; }
	@XmlAttribute
	public Integer getDisplayInterval()                  { return displayInterval.get(); }
	public void setDisplayInterval(Integer value)        { displayInterval.set(value); }
	public IntegerProperty displayIntervalProperty()     { return displayInterval; }

	/**
	 * The getter hands out the live list, so edits made by callers change this raster's colours
	 * directly. The setter replaces the reference, and listeners on the old list are not moved
	 * across.
	 */
	@XmlElement
	public ObservableList<ColorBinding> getColors()              { return colors; }
	public void setColorBinding(ObservableList<ColorBinding> value) { colors = value; }

	@XmlTransient
	public CellContainer getSource()           { return source; }
	public void setSource (CellContainer value) { source = value; }

	/**
	 * parentComponent is cast to CellContainer, and any other component type throws
	 * ClassCastException. Each ColorBinding is duplicated, so editing the copy's colours leaves
	 * the original unchanged.
	 */
	@Override
	public NMRaster duplicate(NMComponent<?> parentComponent,
								   Collection<NMComponent<?>> siblings,
								   Map<NMComponent<?>, NMComponent<?>> replacements)
	{
		ObservableList<ColorBinding> newColors = FXCollections.observableArrayList();
		newColors.setAll(colors.stream().map(color -> color.duplicate()).collect(Collectors.toList()));
		return new NMRaster((CellContainer)parentComponent,
						 this.isInteractive(), this.isShowValues(), this.isAutoFill(), this.isUseCell(),
						 this.getInPin(),
						 this.getOutPin(),
						 this.getCaption(), this.getInitString(),
						 this.getNumCols(), this.getDefCol(),
						 this.getRowSize(), this.getColSize(),
						 this.getLoVal(), this.getHiVal(),
						 this.getDisplayInterval(),
						 newColors);
	}

	/**
	 * This duplicate keeps the same source reference as the original, unlike the overload above,
	 * which takes the new parent as its source.
	 */
	public NMRaster duplicate()
	{
		ObservableList<ColorBinding> newColors = FXCollections.observableArrayList();
		newColors.setAll(colors.stream().map(color -> color.duplicate()).collect(Collectors.toList()));
		return new NMRaster(source, this.isInteractive(), this.isShowValues(), this.isAutoFill(), this.isUseCell(),
					this.getInPin(),
					this.getOutPin(),
					this.getCaption(), this.getInitString(),
					this.getNumCols(), this.getDefCol(),
					this.getRowSize(), this.getColSize(),
					this.getLoVal(), this.getHiVal(),
					this.getDisplayInterval(),
					newColors);
	}

	// - compositional unique identifier (for symbol tables etc)

	@Override
	public String getName()
	{
		// The source name and the index the source reports for this raster build the name, for
		// example "grid" and 2 give "grid_display_2". toNS and toWebJSON reuse this name as a
		// lookup key.
		return String.format("%s_display_%d", source.getName(), source.getIndex(this));
	}

	// Save files

	@Override
	public void toNS(StringBuffer buffer, int indent, Capturing capturing)
	{
		// defaultToNS writes the shared header first; this method then adds only the
		// raster-specific fields.
		defaultToNS(buffer, indent, capturing);

		// A desktop capture writes base as a quoted string, while other targets write it as a bare
		// identifier.
		if (NMComponent.isDesktop(capturing))
			line(buffer, indent, "base: \"%s\",", "PL_Raster");
		else
			line(buffer, indent, "base: %s,", "PL_Raster");

		line(buffer, indent, "pins: {");

		line(buffer, indent+4, "source: \"%s\",", getSource().getName());
		String pin;
		// A pin counts as unset when it is null, empty or six spaces, and an unset pin is left out
		// of the pins block.
		if ((pin = this.getInPin()) != null && !pin.isEmpty() && !pin.equals("      "))
			line(buffer, indent+4, "colorOut: \"%s\",", pin);
		// colorIn is written only when interactive is true as well as the pin being set.
		if (this.isInteractive() && (pin = this.getOutPin()) != null && !pin.isEmpty() && !pin.equals("      "))
			line(buffer, indent+4, "colorIn: \"%s\",", pin);

		line(buffer, indent, "},");

		// A desktop capture reads properties from a __props__ table keyed by project name and then
		// component name. Other targets emit a function that fetches "params.<name>" at call time.
		if (NMComponent.isDesktop(capturing))
			line(buffer, indent, "properties: __props__[\"%s\"][\"%s\"],",
						source.getCapsule().getProjectName(), getName());
		else
			line(buffer, indent, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
	}

	@Override
	public void toJSON(StringBuffer buffer, Integer... indents)
	{
		defaultToJSON(buffer, indents);

		// At least two indent values are required: the first closes the object and the second
		// indents its fields. Fewer values throw ArrayIndexOutOfBoundsException.
		int indent = indents[0];
		int bindent = indents[1];

		line(buffer, bindent, "caption: \"%s\",", getCaption());
		// Pixel size is the cell count times the cell size, truncated. For example, 20 columns at
		// colSize 10.0 give 200, and 3 columns at 12.5 give 37.
		line(buffer, bindent, "width: %d,", (int)(getSource().getCols() * getColSize()));
		line(buffer, bindent, "height: %d,", (int)(getSource().getRows() * getRowSize()));
		line(buffer, bindent, "rows: %d,", getSource().getRows());
		line(buffer, bindent, "cols: %d,", getSource().getCols());
		// unit takes only rowSize, truncated, so a colSize that differs from rowSize is not
		// reflected here.
		line(buffer, bindent, "unit: %d,", getRowSize().intValue());

		if (getSource().getCapsule().isPinable())
			line(buffer, bindent, "pinned: true,");

		boolean interactive = isInteractive();

		line(buffer, bindent, "interactive: %s,", interactive);
		line(buffer, bindent, "displayInterval: %d,", getDisplayInterval());

		// Each Color channel runs from 0 to 1, is scaled by 255 and truncated. For example, red
		// 1.0, green 0.5 and blue 0.0 give "#ff7f00". Locale.US keeps the hex digits in ASCII.
		String[] hexColors = colors.stream()
								   .map(color -> String.format(Locale.US,
														"#%02x%02x%02x",
														(int)(255 * color.color.get().getRed()),
														(int)(255 * color.color.get().getGreen()),
														(int)(255 * color.color.get().getBlue())))
								   .toArray(String[]::new);

		line(buffer, bindent, "useCell: %s,", isUseCell());
		line(buffer, bindent, "colors: %s,", arrayify(hexColors.length, hexColors, true));
		line(buffer, bindent, "numColors: %d,", getNumCols());
		// The pattern asks for three decimals, so the default hiVal of 7.0 is written as 7.000.
		line(buffer, bindent, "loColor: %1.3f,", getLoVal());
		line(buffer, bindent, "hiColor: %1.3f,", getHiVal());
		if (interactive) {
			String initString = getInitString();
			// defCol is shifted down by one, so the default of 0 is written here as -1, unlike
			// toWebJSON, which clamps the value at 0. An empty init string becomes "{}"; any other
			// value is inserted verbatim and must already be a valid literal.
			line(buffer, bindent, "defCellColor: %d,", getDefCol()-1);
			line(buffer, bindent, "init: %s,", initString.isEmpty() ? "{}" : initString);
		}

		line(buffer, indent, "},");
	}

	@Override
	public void toWebJSON(StringBuffer buffer, Integer... indents)
	{
		defaultToJSON(buffer, indents);

		int indent = indents[0];
		int bindent = indents[1];

		// vizid is emitted as an expression that joins the component name with the project and
		// index variables at run time in the generated script.
		line(buffer, bindent, "vizid: \"%s_\"+project+\"_\"+index,", getName());
		line(buffer, bindent, "caption: \"%s\",", getCaption());
		line(buffer, bindent, "width: %d,", (int)(getSource().getCols() * getColSize()));
		line(buffer, bindent, "height: %d,", (int)(getSource().getRows() * getRowSize()));
		line(buffer, bindent, "rows: %d,", getSource().getRows());
		line(buffer, bindent, "cols: %d,", getSource().getCols());
		line(buffer, bindent, "unit: %d,", getRowSize().intValue());

		String pin;
		// Here interactive needs both the flag and a set outPin (not null, empty or six spaces),
		// whereas toJSON uses the flag alone.
		boolean interactive = this.isInteractive() && (pin = this.getOutPin()) != null && !pin.isEmpty() && !pin.equals("      ");

		line(buffer, bindent, "interactive: %s,", interactive);

		String[] hexColors = colors.stream()
								   .map(color -> String.format(Locale.US,
														"#%02x%02x%02x",
														(int)(255 * color.color.get().getRed()),
														(int)(255 * color.color.get().getGreen()),
														(int)(255 * color.color.get().getBlue())))
								   .toArray(String[]::new);

		line(buffer, bindent, "colors: %s,", arrayify(hexColors.length, hexColors, true));
		line(buffer, bindent, "numColors: %d,", getNumCols());
		line(buffer, bindent, "loColor: %1.3f,", getLoVal());
		line(buffer, bindent, "hiColor: %1.3f,", getHiVal());
		if (interactive) {
			// Clamping keeps defCellColor at 0 or above, so defCol 0 or 1 both give 0 and defCol 3
			// gives 2.
			line(buffer, bindent, "defCellColor: %d,", Math.max(getDefCol()-1, 0));
			line(buffer, bindent, "init: %s,", getInitString().isEmpty() ? "{}" : getInitString());
		}

		line(buffer, indent, "},");
	}
}
