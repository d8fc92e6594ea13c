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

/**
 * Place to render a cell matrix on the 3D space.  Optionally can be written on by the user.
 * @see NMHeadless
 * @see NMCellMatrix3D
 */
@XmlRootElement(name = "raster3d")
public class NMRaster3D extends NMHeadless {
	private NMCellMatrix3D source;														// Link to display source
	private BooleanProperty interactive, showValues, autoFill, randomColor;				// True/false properties
	private StringProperty inPin, outPin, caption, initString;							// String property
	private IntegerProperty numCols, defCol, displayInterval;							// Integer properties
	private DoubleProperty rowSize, colSize, planeSize, loVal, hiVal;					// Area and index numbers
	private ObservableList<ColorBinding> colors;										// Colors for the keys

	/**
	 * The default constructor creates all the properties with default data.  
	 * This is useful when jaxB parses the XML and does not use any data from said XML file.
	 * Otherwise, most of those properties would be unusable due to lack of data.
	 * As a consequence, it is critical to provide setters for all the fields inside the class.  
	 * JaxB opts to use the setters instead of setting the fields directly.
	 */
	public NMRaster3D() {
		// Defaults: autoFill is the only flag set, numCols is 8, every cell size is 10.0, and the
		// range runs from 0.0 to 7.0, which gives one step per color for 8 colors. The list is
		// fresh, so init fills it with the default colors.
		init(false, false, true, false, "", "", "", "", 8, 0, 10.0, 10.0, 10.0, 0.0, 7.0, 1, FXCollections.observableArrayList());
	}

	/**
	 * Creates a display with every property given explicitly (used by duplicate).
	 * @param source	The source cell matrix 
	 * @param interactive	interactive allows the user to use the mouse pointer to change cell-matrix values
	 * @param showValues	show numbers instead of colors
	 * @param autoFill		auto fill flag
	 * @param randomColor	random color flag
	 * @param inPin		Pin the color values come on
	 * @param outPin	Pin written to by interactive displays
	 * @param caption	Caption shown with the display
	 * @param initString	Initial values, exported for interactive displays
	 * @param numCols	Number of colors
	 * @param defCol	Default cell color (1-based)
	 * @param rowSize	Size of each pixel representing a cell. Rows represent the Y axis
	 * @param colSize	Size of each pixel representing a cell. Columns represent the X axis
	 * @param planeSize	Depth of each matrix layer. Planes represent the Z axis
	 * @param loVal	Lowest value of the color range
	 * @param hiVal	Highest value of the color range
	 * @param displayInterval	Interval at which the display is refreshed
	 * @param colors	the colors chosen as attainable values to pick colors from
	 */
	public NMRaster3D(
			NMCellMatrix3D source,
			Boolean interactive,
			Boolean showValues,
			Boolean autoFill,
			Boolean randomColor,
			String inPin,
			String outPin,
			String caption,
			String initString,
			Integer numCols,
			Integer defCol,
			Double rowSize,
			Double colSize,
			Double planeSize,
			Double loVal,
			Double hiVal,
			Integer displayInterval,
			ObservableList<ColorBinding> colors
	) {
		init(interactive, showValues, autoFill, randomColor, inPin, outPin, caption, initString
				, numCols, defCol, rowSize, colSize, planeSize, loVal, hiVal, displayInterval, colors);

		// The source is set after init because init only builds the properties and never touches
		// the source.
		setSource(source);
	}

	/**
	 * Creates a display with default properties for the given source matrix.
	 */
	public NMRaster3D(NMCellMatrix3D source) {
		// this() runs init with the defaults and a fresh color list before the source is attached.
		this();
		setSource(source);
	}

	/**
	 * Starts the constructor-fields. This is placed separately from the constructors so the default constructor
	 * can also call it.<br><br>
	 * Note that fields defined on the parent(s) will still have to be initialized.
	 */
	private void init(
			Boolean interactive,
			Boolean showValues,
			Boolean autoFill,
			Boolean randomColor,
			String inPin,
			String outPin,
			String caption,
			String initString,
			Integer numCols,
			Integer defCol,
			Double rowSize,
			Double colSize,
			Double planeSize,
			Double loVal,
			Double hiVal,
			Integer displayInterval,
			ObservableList<ColorBinding> colors
	) {
		// Every property is a new object, so calling init again would drop any bindings made on
		// the old properties. The Boolean, Integer and Double arguments are unboxed here, so a
		// null throws a NullPointerException.
		this.interactive = new SimpleBooleanProperty(interactive);
		this.showValues = new SimpleBooleanProperty(showValues);
		this.autoFill = new SimpleBooleanProperty(autoFill);
		this.randomColor = new SimpleBooleanProperty(randomColor);
		this.inPin = new SimpleStringProperty(inPin);
		this.outPin = new SimpleStringProperty(outPin);
		this.caption = new SimpleStringProperty(caption);
		this.initString = new SimpleStringProperty(initString);
		this.numCols = new SimpleIntegerProperty(numCols);
		this.defCol = new SimpleIntegerProperty(defCol);
		this.rowSize = new SimpleDoubleProperty(rowSize);
		this.colSize = new SimpleDoubleProperty(colSize);
		this.planeSize = new SimpleDoubleProperty(planeSize);
		this.loVal = new SimpleDoubleProperty(loVal);
		this.hiVal = new SimpleDoubleProperty(hiVal);
		this.displayInterval = new SimpleIntegerProperty(displayInterval);
		this.colors = colors;

		// Populate color defaults
		if (colors.isEmpty()) {
			// Each default color is bound to its position as a double key: 0.0, 1.0, 2.0 and so
			// on, in DefColors order.
			double i = 0;
			for (Color color : AgentViewerPropertyController.DefColors) {
				colors.add(new ColorBinding(color, i++));
			}
		}
	}
	
	@Override
	public String getClassName() {
		return "PL_Raster3D";
	}

	/** Provides property access to interactive. @see interactive */
	@XmlAttribute public Boolean isInteractive() { return interactive.getValue(); }
	public void setInteractive(Boolean in) { interactive.set(in); }
	public BooleanProperty interactiveProperty() { return interactive; }
		
	/** Provides property access to showValues. @see showValues */
	@XmlAttribute public Boolean isShowValues() { return showValues.getValue(); }
	public void setShowValues(Boolean in) { showValues.set(in); }
	public BooleanProperty showValuesProperty() { return showValues; }

	/** Provides property access to autoFill. @see autoFill */
	@XmlAttribute public Boolean isAutoFill() { return autoFill.getValue(); }
	public void setAutoFill(Boolean in) { autoFill.set(in); }
	public BooleanProperty autoFillProperty() { return autoFill; }

	/** Provides property access to randomColor. @see randomColor */
	@XmlAttribute public Boolean isRandomColor() { return randomColor.getValue(); }
	public void setRandomColor(Boolean in) { randomColor.set(in); }
	public BooleanProperty randomColorProperty() { return randomColor; }

	/** Provides property access to inPin. @see inPin */
	@XmlAttribute public String getInPin() { return inPin.get(); }
	public void setInPin(String in) { inPin.set(in); }
	public StringProperty inPinProperty() { return inPin; }

	/** Provides property access to outPin. @see outPin */
	@XmlAttribute public String getOutPin() { return outPin.get(); }
	public void setOutPin(String in) { outPin.set(in); }
	public StringProperty outPinProperty() { return outPin; }

	/** Provides property access to caption. @see caption */
	@Override
	@XmlAttribute public String getCaption() { return caption.get(); }
	public void setCaption(String in) { caption.set(in); }
	public StringProperty captionProperty() { return caption; }

	/** Provides property access to initString. @see initString */
	@XmlElement public String getInitString() { return initString.get(); }
	public void setInitString(String in) { initString.set(in); }
	public StringProperty initStringProperty() { return initString; }
	
	/** Provides property access to numCols. @see numCols */
	@XmlAttribute public Integer getNumCols() { return numCols.get(); }
	public void setNumCols(Integer in) { numCols.set(in); }
	public IntegerProperty numColsProperty() { return numCols; }

	/** Provides property access to defCol. @see defCol */
	@XmlAttribute public Integer getDefCol() { return defCol.get(); }
	public void setDefCol(Integer in) { defCol.set(in); }
	public IntegerProperty defColProperty() { return defCol; }

	/** Provides property access to rowSize. @see rowSize */
	@XmlAttribute public Double getRowSize() { return rowSize.get(); }
	public void setRowSize(Double in) { rowSize.set(in); }
	public DoubleProperty rowSizeProperty() { return rowSize; }

	/** Provides property access to colSize. @see colSize */
	@XmlAttribute public Double getColSize() { return colSize.get(); }
	public void setColSize(Double in) { colSize.set(in); }
	public DoubleProperty colSizeProperty() { return colSize; }

	/** Provides property access to planeSize. @see planeSize */
	@XmlAttribute public Double getPlaneSize() { return planeSize.get(); }
	public void setPlaneSize(Double in) { planeSize.set(in); }
	public DoubleProperty planeSizeProperty() { return planeSize; }

	/** Provides property access to loVal. @see loVal */
	@XmlAttribute public Double getLoVal() { return loVal.get(); }
	public void setLoVal(Double in) { loVal.set(in); }
	public DoubleProperty loValProperty() { return loVal; }

	/** Provides property access to hiVal. @see hiVal */
	@XmlAttribute public Double getHiVal() { return hiVal.get(); }
	public void setHiVal(Double in) { hiVal.set(in); }
	public DoubleProperty hiValProperty() { return hiVal; }

	/** Provides property access to displayInterval. @see displayInterval */
	@XmlAttribute public Integer getDisplayInterval() { return displayInterval.get(); }
	public void setDisplayInterval(Integer in) { displayInterval.set(in); }
	public IntegerProperty displayIntervalProperty() { return displayInterval; }

	/** Provides property access to colors. @see colors */
	@XmlElement	public ObservableList<ColorBinding> getColors() { return colors; }
	/**
	 * This replaces the list reference, while colorsProperty-style bindings are not offered.
	 * Anyone holding the old list keeps seeing the old contents. The setter name does not match
	 * getColors, so JAXB does not pair the two as a property.
	 */
	public void setColorBinding(ObservableList<ColorBinding> in) { colors = in; }

	
	/** Provides access to the source matrix */
	@XmlTransient public NMCellMatrix3D getSource() { return source; }

	/** Sets the source matrix of this display */
	public void setSource(NMCellMatrix3D source) {
		this.source = source;
	}

	/**
	 * Used to support matrix duplicates
	 * @param source				The matrix the copy is attached to
	 * @param alreadyDuplicated	List of already duplicated components
	 * @param componentTable	Table that links the original components to their duplicates
	 */
	@Override
	public NMRaster3D duplicate(NMComponent<?> source, Collection<NMComponent<?>> alreadyDuplicated, Map<NMComponent<?>, NMComponent<?>> componentTable) {
		// Each ColorBinding is duplicated so that editing the copy's colors does not change this
		// display. The duplicate gets its own list as well.
		ObservableList<ColorBinding> newColors = FXCollections.observableArrayList();
		newColors.setAll(colors.stream().map(cb -> cb.duplicate()).collect(Collectors.toList()));
		// The copy is attached to the given source, which callers pass as the duplicated matrix.
		// The cast throws a ClassCastException for any other component type.
		return new NMRaster3D((NMCellMatrix3D) source, isInteractive(), isShowValues(), isAutoFill(), isRandomColor(), getInPin(), getOutPin(), getCaption(), getInitString(), getNumCols(), getDefCol(), getRowSize(), getColSize(), getPlaneSize(), getLoVal(), getHiVal(), getDisplayInterval(), newColors);
	}

	/**
	 * This copy keeps the same source matrix as the original.
	 */
	public NMRaster3D duplicate() {
		ObservableList<ColorBinding> newColors = FXCollections.observableArrayList();
		newColors.setAll(colors.stream().map(cb -> cb.duplicate()).collect(Collectors.toList()));
		return new NMRaster3D(source, isInteractive(), isShowValues(), isAutoFill(), isRandomColor(), getInPin(), getOutPin(), getCaption(), getInitString(), getNumCols(), getDefCol(), getRowSize(), getColSize(), getPlaneSize(), getLoVal(), getHiVal(), getDisplayInterval(), newColors);
	}

	/**
	 * Gets the current display name
	 * @return the display name as a string
	 */
	@Override
	public String getName() {
		// The name depends on the display's index within its source. It throws if the source is
		// unset, and it changes if displays are reordered.
		return String.format("%s_display_%d", source.getName(), source.getIndex(this));
	}

	/**
	 * Exports the NMRaster3D component as a component definition
	 * @param target The StringBuffer where the definition should be written
	 * @param indent Starting indent of the definition
	 * @param captureContext Capture context deciding the desktop or web form
	 */
	@Override
	public void toNS(StringBuffer target, int indent, Capturing captureContext) {
		defaultToNS(target, indent, captureContext);
		// Desktop output quotes the base name, while web output emits it as a bare identifier.
		if (isDesktop(captureContext)) line(target, indent, "base: \"PL_Raster3D\",");
		else line(target, indent, "base: PL_Raster3D,");
		line(target, indent, "pins: {");
		line(target, indent+4, "source: \"%s\",", getSource().getName());
		String inPin = getInPin();
		// colorOut is written only when an input pin is named. A null or empty inPin leaves the
		// pin out entirely.
		if (inPin != null && !inPin.isEmpty()) line(target, indent+4, "colorOut: \"%s\",", inPin);
		// Only interactive displays write back, so colorIn is tied to the interactive flag rather
		// than to whether outPin is empty.
		if (isInteractive()) line(target, indent+4, "colorIn: \"%s\",", getOutPin());
		line(target, indent, "},");
		if (isDesktop(captureContext)) {
			// Desktop properties are looked up by project name and display name, so both must
			// match the keys the runtime stores them under.
			line(target, indent, "properties: __props__[\"%s\"][\"%s\"],", getSource().getCapsule().getProjectName(), getName());
		} else {
			line(target, indent, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
		}
	}

	@Override
	public void toJSON(StringBuffer target, Integer... args) {
		defaultToJSON(target, args);
		// args must hold at least two values, the closing indent and the field indent, or this
		// throws an ArrayIndexOutOfBoundsException.
		int indent = args[0], fieldIndent = args[1];
		line(target, fieldIndent, "caption: \"%s\",", getCaption());
		// Pixel extents are cell counts times cell size, truncated to int; for example 12 columns
		// at colSize 10.5 gives width 126.
		line(target, fieldIndent, "width: %d,", (int)(getSource().getCols()*getColSize()));
		line(target, fieldIndent, "height: %d,", (int)(getSource().getRows()*getRowSize()));
		line(target, fieldIndent, "depth: %d,", (int)(getSource().getPlanes()*getPlaneSize()));
		line(target, fieldIndent, "rows: %d,", getSource().getRows());
		line(target, fieldIndent, "cols: %d,", getSource().getCols());
		line(target, fieldIndent, "planes: %d,", getSource().getPlanes());
		// Only rowSize feeds the unit, so a display with unequal row, column and plane sizes
		// exports the row size alone, truncated.
		line(target, fieldIndent, "unit: %d,", getRowSize().intValue());
		// pinned is emitted only when it is true, and absence means unpinned. interactive, by
		// contrast, is always written.
		if(getSource().getCapsule().isPinable()) line(target, fieldIndent, "pinned: true,");
		if (isRandomColor()) line(target, fieldIndent, "randomColor: true,");
		line(target, fieldIndent, "interactive: %s,", isInteractive());
		line(target, fieldIndent, "displayInterval: %d,", getDisplayInterval());
		// Each channel is scaled from JavaFX's 0.0–1.0 range and truncated, so 1.0 gives ff and
		// 0.5 gives 7f (127.5 truncated). Locale.US keeps the hex and the later %1.3f lines free
		// of locale-specific separators.
		String[] colors = this.colors.stream()
			.map(color -> String.format(Locale.US,
				"#%02x%02x%02x",
				(int)(color.color.get().getRed()*255),
				(int)(color.color.get().getGreen()*255),
				(int)(color.color.get().getBlue()*255)
			))
			.toArray(String[]::new);
		line(target, fieldIndent, "colors: %s,", arrayify(colors.length, colors, true));
		line(target, fieldIndent, "numColors: %d,", getNumCols());
		line(target, fieldIndent, "loColor: %1.3f,", getLoVal());
		line(target, fieldIndent, "hiColor: %1.3f,", getHiVal());
		if(isInteractive()) {
			// The user-facing default color is 1-based while the exported index is 0-based, so the
			// default defCol of 0 exports as -1.
			line(target, fieldIndent, "defCellColor: %d,", getDefCol()-1);
			// initString is inserted unquoted, so it must already be a valid literal in the target
			// format; an empty one is written as an empty object.
			line(target, fieldIndent, "init: %s,", getInitString().isEmpty() ? "{}" : getInitString());
		}
		line(target, indent, "},");
	}

	@Override
	public void toWebJSON(StringBuffer target, Integer... args) {
		defaultToJSON(target, args);
		int indent = args[0], fieldIndent = args[1];
		// vizid is built at runtime from project and index variables in the web page, so it stays
		// unique across project instances.
		line(target, fieldIndent, "vizid: \"%s_\"+project+\"_\"+index,", getName());
		line(target, fieldIndent, "caption: \"%s\",", getCaption());
		line(target, fieldIndent, "width: %d,", (int)(getSource().getCols()*getColSize()));
		line(target, fieldIndent, "height: %d,", (int)(getSource().getRows()*getRowSize()));
		line(target, fieldIndent, "depth: %d,", (int)(getSource().getPlanes()*getPlaneSize()));
		line(target, fieldIndent, "rows: %d,", getSource().getRows());
		line(target, fieldIndent, "cols: %d,", getSource().getCols());
		line(target, fieldIndent, "planes: %d,", getSource().getPlanes());
		line(target, fieldIndent, "unit: %d,", getRowSize().intValue());
		line(target, fieldIndent, "interactive: %s,", isInteractive());
		String[] colors = this.colors.stream()
				.map(color -> String.format(Locale.US,
						"#%02x%02x%02x",
						(int)(color.color.get().getRed()*255),
						(int)(color.color.get().getGreen()*255),
						(int)(color.color.get().getBlue()*255)
				))
				.toArray(String[]::new);
		line(target, fieldIndent, "colors: %s,", arrayify(colors.length, colors, true));
		line(target, fieldIndent, "numColors: %d,", getNumCols());
		line(target, fieldIndent, "loColor: %1.3f,", getLoVal());
		line(target, fieldIndent, "hiColor: %1.3f,", getHiVal());
		if(isInteractive()) {
			line(target, fieldIndent, "defCellColor: %d,", getDefCol()-1);
			line(target, fieldIndent, "init: %s,", getInitString().isEmpty() ? "{}" : getInitString());
		}
		line(target, indent, "},");
	}
}
