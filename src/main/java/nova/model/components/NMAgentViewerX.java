/*
 * Packages one agent viewer and one raster as a single headless component, exposing most of their
 * settings through pass-through accessors that read and write one of the two wrapped objects.
 * setSource, or init through duplicate(), must run before any accessor, since every accessor
 * dereferences the wrapped objects. Caption, row size, column size and the interactive flag live
 * on the agent viewer, and the raster follows them through bindings. The component writes itself
 * out twice: toNS emits pins and a properties reference, and toCommonJSON, reached from both
 * toJSON and toWebJSON, emits the viewer configuration. Both take dimensions and the name from the
 * SimContainer source.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

/**
 * A convenience wrapper to package together a {@link NMAgentViewer} and
 * a {@link NMRaster}, so that both are represented by a single figure
 * on the world map to which both apply.
 */
public class NMAgentViewerX extends NMHeadless {

	/**
	 * underlying agent viewer
	 */
	private NMAgentViewer agentViewer;
	
	/**
	 * underlying raster
	 */
	private NMRaster raster;
	
	/**
	 * underlying source
	 */
	private SimContainer source;
	
	/**
	 * installs fields and binds the raster's shared settings to the agent viewer
	 * @param viewer
	 * @param raster
	 */
	private void init(NMAgentViewer viewer, NMRaster raster) {
		// Both fields are stored before any binding, so every accessor below can rely on them once
		// init returns.
		this.agentViewer = viewer;
		this.raster = raster;
		
		// These are one-way JavaFX binds from raster to viewer. A bound property rejects a direct
		// set, so the matching setters below write only to the agent viewer, and the raster copies
		// the new value.
		this.raster.captionProperty().bind(this.agentViewer.captionProperty());
		this.raster.colSizeProperty().bind(this.agentViewer.colSizeProperty());
		this.raster.rowSizeProperty().bind(this.agentViewer.rowSizeProperty());
		this.raster.interactiveProperty().bind(this.agentViewer.interactiveProperty());
	}
	
	/**
	 * returns class-name
	 */
	@Override
	public String getClassName() {
		return "PL_AgentViewerX";
	}
	
	/**
	 * Reading from the agent viewer is enough, because the raster's caption is bound to this same
	 * property.
	 */
	@Override
	public String getCaption() {
		return this.agentViewer.getCaption();
	}
	
	public void setCaption(String caption) {
		this.agentViewer.setCaption(caption);
	}
	
	public StringProperty captionProperty() {
		return this.agentViewer.captionProperty();
	}			
	
    /**
     * Row size feeds the JSON height and the unit field. Column size feeds only the width.
     */
    public Double getRowSize() {
    	return this.agentViewer.getRowSize();
    }
    
    public void setRowSize(Double row) {
        this.agentViewer.setRowSize(row);
    }
    
    public DoubleProperty rowSizeProperty() {
    	return this.agentViewer.rowSizeProperty();
    }
    
    public Double getColSize() {
    	return this.agentViewer.getColSize();
    }
    
    public void setColSize(Double col) {
    	this.agentViewer.setColSize(col);
    }
    
    public DoubleProperty colSizeProperty() {
    	return this.agentViewer.colSizeProperty();
    }
    
    /**
     * The raster's interactive flag mirrors this one. In toCommonJSON it also decides whether the
     * default colour and init strings are written.
     */
    public Boolean isInteractive() {
    	return this.agentViewer.isInteractive();
    }
    
    public void setInteractive(Boolean interactive) {
    	this.agentViewer.setInteractive(interactive);
    }
    
    public BooleanProperty interactiveProperty() {
    	return this.agentViewer.interactiveProperty();
    }
	
    /**
     * Varying sizes takes effect in the output only when a size pin is also set. See aSizeOut in
     * toNS and agentSizing in toCommonJSON.
     */
    public Boolean isVarySize() {
    	return this.agentViewer.isVarySize();
    }
    
    public void setVarySize(Boolean vary) {
    	this.agentViewer.setVarySize(vary);
    }
    
    public BooleanProperty varySizeProperty() {
    	return this.agentViewer.varySizeProperty();
    }
    
    /**
     * Both wrapped objects have an auto-fill flag, so the agent and cell prefixes tell them apart:
     * this one maps to the viewer's isAutoFill, and the cell variant maps to the raster's.
     */
    public Boolean isAgentAutoFill() {
    	return this.agentViewer.isAutoFill();
    }
    
    public void setAgentAutoFill(Boolean fill) {
    	this.agentViewer.setAutoFill(fill);
    }
    
    public BooleanProperty agentAutoFillProperty() {
    	return this.agentViewer.autoFillProperty();
    }
	
    /**
     * When true, toCommonJSON leaves out agentValues and writes agentColorAssigned as false.
     */
    public Boolean isRandomColor() {
    	return this.agentViewer.isRandomColor();
    }
    
    public void setRandomColor(Boolean rand) {
    	this.agentViewer.setRandomColor(rand);
    }
    
    public BooleanProperty randomColorProperty() {
    	return this.agentViewer.randomColorProperty();
    }
    
    public Boolean isUseAgent() {
    	return this.agentViewer.isUseAgent();
    }
    
    public void setUseAgent(Boolean useAgent) {
    	this.agentViewer.setUseAgent(useAgent);
    }
    
    public BooleanProperty useAgentProperty() {
    	return this.agentViewer.useAgentProperty();
    }
    
    public Boolean isUseDisplay() {
    	return this.agentViewer.isUseDisplay();
    }
    
    public void setUseDisplay(Boolean useDisplay) {
    	this.agentViewer.setUseDisplay(useDisplay);
    }
    
    public BooleanProperty useDisplayProperty() {
    	return this.agentViewer.useDisplayProperty();
    }
    
	/**
	 * The viewer's out pin is written by toNS as the aColorIn entry, and only when the capture
	 * mode is enabled.
	 */
	public String getAgentOutPin() {
		return this.agentViewer.getOutPin();
	}
	
	public void setAgentOutPin(String out) {
		this.agentViewer.setOutPin(out);
	}
	
	public StringProperty agentOutPinProperty() {
		return this.agentViewer.outPinProperty();
	}
    
	/**
	 * The viewer's colour pin is forwarded by toNS as aColorOut for downstream consumers.
	 */
	public String getAgentColorPin() {
		return this.agentViewer.getColorPin();
	}
	
	public void setAgentColorPin(String in) {
		this.agentViewer.setColorPin(in);
	}
	
	public StringProperty agentColorPinProperty() {
		return this.agentViewer.colorPinProperty();
	}
    
	public String getSizePin() {
		return this.agentViewer.getSizePin();
	}
	
	public void setSizePin(String in) {
		this.agentViewer.setSizePin(in);
	}
	
	public StringProperty sizePinProperty() {
		return this.agentViewer.sizePinProperty();
	}
	
	public String getAgentInitString() {
		return this.agentViewer.getInitString();
	}
	
	public void setAgentInitString(String init) {
		this.agentViewer.setInitString(init);
	}
	
	public StringProperty agentInitStringProperty() {
		return this.agentViewer.initStringProperty();
	}
    
	public Integer getAgentNumCols() {
		return this.agentViewer.getNumCols();
	}
	
	public void setAgentNumCols(Integer num) {
		this.agentViewer.setNumCols(num);
	}
	
	public IntegerProperty agentNumColsProperty() {
		return this.agentViewer.numColsProperty();
	}
		
	public Double getAgentLoVal() {
		return this.agentViewer.getLoColorVal();
	}
	
	public void setAgentLoVal(Double num) {
		this.agentViewer.setLoColorVal(num);
	}
	
	public DoubleProperty agentLoValProperty() {
		return this.agentViewer.loColorValProperty();
	}
	
	public Double getAgentHiVal() {
		return this.agentViewer.getHiColorVal();
	}
	
	public void setAgentHiVal(Double num) {
		this.agentViewer.setHiColorVal(num);
	}
	
	public DoubleProperty agentHiValProperty() {
		return this.agentViewer.hiColorValProperty();
	}
    
	public Double getLoSizeVal() {
		return this.agentViewer.getLoSizeVal();
	}
	
	public void setLoSizeVal(Double num) {
		this.agentViewer.setLoSizeVal(num);
	}
	
	public DoubleProperty loSizeValProperty() {
		return this.agentViewer.loSizeValProperty();
	}
	
	public Double getHiSizeVal() {
		return this.agentViewer.getHiSizeVal();
	}
	
	public void setHiSizeVal(Double num) {
		this.agentViewer.setHiSizeVal(num);
	}
	
	public DoubleProperty hiSizeValProperty() {
		return this.agentViewer.hiSizeValProperty();
	}
    
	public Integer getRadius() {
		return this.agentViewer.getRadius();
	}
	
	public void setRadius(Integer r) {
		this.agentViewer.setRadius(r);
	}
	
	public IntegerProperty radiusProperty() {
		return this.agentViewer.radiusProperty();
	}
	
	/**
	 * The setter goes through the viewer's setColorBinding. These bindings supply both the agent
	 * palette and the agentValues list in the JSON.
	 */
	public ObservableList<ColorBinding> getAgentColors() {
		return this.agentViewer.getColors();
	}
	
	public void setAgentColors(ObservableList<ColorBinding> colors) {
		this.agentViewer.setColorBinding(colors);
	}
	
	public AgentContainer getAgentSource() {
		return this.agentViewer.getSource();
	}
	
	public void setAgentSource(AgentContainer src) {
		this.agentViewer.setSource(src);
	}
	
	/**
	 * The accessors from here to the cell source read and write the raster, not the agent viewer.
	 */
	public Boolean isShowValues() {
		return this.raster.isShowValues();
	}
		
	public void setShowValues(Boolean show) {
		this.raster.setShowValues(show);
	}
	
	public BooleanProperty showValuesProperty() {
		return this.raster.showValuesProperty();
	}
	
	public Boolean isUseCell() {
		return this.raster.isUseCell();
	}
	
	public void setUseCell(Boolean useCell) {
		this.raster.setUseCell(useCell);
	}
	
	public BooleanProperty useCellProperty() {
		return this.raster.useCellProperty();
	}
    
	public Boolean isCellAutoFill() {
		return this.raster.isAutoFill();
	}
	
	public void setCellAutoFill(Boolean fill) {
		this.raster.setAutoFill(fill);
	}
	
	public BooleanProperty cellAutoFillProperty() {
		return this.raster.autoFillProperty();
	}
    
	/**
	 * The raster's in pin is forwarded by toNS as cColorOut. Its out pin is written as cColorIn in
	 * enabled mode.
	 */
	public String getCellInPin() {
		return this.raster.getInPin();
	}
	
	public void setCellInPin(String in) {
		this.raster.setInPin(in);
	}
	
	public StringProperty cellInPinProperty() {
		return this.raster.inPinProperty();
	}
	
	public String getCellOutPin() {
		return this.raster.getOutPin();
	}
	
	public void setCellOutPin(String out) {
		this.raster.setOutPin(out);
	}
	
	public StringProperty cellOutPinProperty() {
		return this.raster.outPinProperty();
	}
    
	public String getCellInitString() {
		return this.raster.getInitString();
	}
	
	public void setCellInitString(String init) {
		this.raster.setInitString(init);
	}
	
	public StringProperty cellInitStringProperty() {
		return this.raster.initStringProperty();
	}
	
	public Integer getCellNumCols() {
		return this.raster.getNumCols();
	}
	
	public void setCellNumCols(Integer num) {
		this.raster.setNumCols(num);
	}
	
	public IntegerProperty cellNumColsProperty() {
		return this.raster.numColsProperty();
	}
	
	/**
	 * toCommonJSON writes this value minus one, clamped at zero, and only for interactive viewers.
	 */
	public Integer getCellDefCol() {
		return this.raster.getDefCol();
	}
	
	public void setCellDefCol(Integer col) {
		this.raster.setDefCol(col);
	}
	
	public IntegerProperty cellDefColProperty() {
		return this.raster.defColProperty();
	}
    
	public Double getCellLoVal() {
		return this.raster.getLoVal();
	}
	
	public void setCellLoVal(Double num) {
		this.raster.setLoVal(num);
	}
	
	public DoubleProperty cellLoValProperty() {
		return this.raster.loValProperty();
	}
	
	public Double getCellHiVal() {
		return this.raster.getHiVal();
	}
	
	public void setCellHiVal(Double num) {
		this.raster.setHiVal(num);
	}
	
	public DoubleProperty cellHiValProperty() {
		return this.raster.hiValProperty();
	}
	
	public Integer getDisplayInterval() {
		return this.raster.getDisplayInterval();
	}
	
	public void setDisplayInterval(Integer inter) {
		this.raster.setDisplayInterval(inter);
	}
	
	public IntegerProperty displayIntervalProperty() {
		return this.raster.displayIntervalProperty();
	}
	
	public ObservableList<ColorBinding> getCellColors() {
		return this.raster.getColors();
	}
	
	public void setCellColors(ObservableList<ColorBinding> colors) {
		this.raster.setColorBinding(colors);
	}
	
	public CellContainer getCellSource() {
		return this.raster.getSource();
	}
	
	public void setCellSource(CellContainer src) {
		this.raster.setSource(src);
	}
	
	/**
	 * Holds the SimContainer whose first agent viewer and first raster are wrapped. It stays null
	 * until setSource runs.
	 */
	public SimContainer getSource() {
		return source;
	}

	/**
	 * sets the source and wraps its first agent viewer and first raster
	 * @param source
	 */
	public void setSource(SimContainer source) {
		// The source is stored before init, and index 0 of each container is taken, so any further
		// viewers or rasters in the container are not part of this wrapper.
		this.source = source;
		this.init(source.getAgentContainer().getAgentViewer(0),
			source.getCellContainer().getRaster(0));
	}

	/**
	 * The hold and result maps are not used. The new wrapper takes the context, cast to
	 * NMSimWorld, as its source and wraps that world's first viewer and raster. A context of any
	 * other type raises ClassCastException.
	 */
	@Override
	public NMAgentViewerX duplicate(NMComponent<?> context,
			Collection<NMComponent<?>> hold,
			Map<NMComponent<?>, NMComponent<?>> result) {
		NMAgentViewerX dupe = new NMAgentViewerX();	
		dupe.setSource((NMSimWorld) context);
		
		return dupe;
	}
	
	/**
	 * Copies both wrapped components and joins the copies with init, so the copy's raster is bound
	 * to the copy's viewer. setSource is not called, so the copy's source field is null.
	 */
	public NMAgentViewerX duplicate() {
		NMAgentViewer view = this.agentViewer.duplicate();
		NMRaster ras = this.raster.duplicate();
		
		NMAgentViewerX dupe = new NMAgentViewerX();
		dupe.init(view, ras);
		
		return dupe;
	}
	
	public NMAgentViewer getAgentViewer() {
		return this.agentViewer;
	}
	
	public NMRaster getRaster() {
		return this.raster;
	}
	
	/**
	 * The name is derived from the source name: a source named grid gives grid_display. It keys
	 * the properties lookup in toNS and the vizid in web JSON.
	 */
	@Override
	public String getName() {
		return String.format("%s_display",
				this.getSource().getName());
	}

	/**
	 * @param bw
	 * @param tab
	 */
	@Override
	public void toNS(StringBuffer bw, int tab, Capturing mode) {
		// The base line is written quoted in desktop mode and as a bare identifier otherwise.
		defaultToNS(bw, tab, mode );
		
		
		String downstreamAColorPin;
		String downstreamCColorPin;
		String downstreamASizePin;
		
		if (isDesktop(mode) )
			line(bw,tab, "base: \"PL_AgentViewerX\",");
		else
			line(bw,tab, "base: PL_AgentviewerX,");
		
		// Outputs
		line(bw,tab, "pins: {");
		
		// pass through sources pin
		line(bw, tab+4, "agentsource: \"%s\",", this.getSource().getName());
		// One SimContainer feeds both channels, so both source pins carry the same name.
		line(bw, tab+4, "cellsource: \"%s\",", this.getSource().getName());
		
		// pass-thru color inputs forward as outputs for downstream consumers
		downstreamAColorPin = this.getAgentColorPin();
		// A colour pin is forwarded only when it is non-null, non-empty and not exactly six
		// spaces. A pin made of a single space is still written.
		if (downstreamAColorPin != null && !downstreamAColorPin.isEmpty() && !"      ".equals(downstreamAColorPin))
			line(bw, tab+4, "aColorOut: \"%s\",",downstreamAColorPin);
		downstreamCColorPin = this.getCellInPin();
		if (downstreamCColorPin != null && !downstreamCColorPin.isEmpty() && !"      ".equals(downstreamCColorPin))
			line(bw, tab+4, "cColorOut: \"%s\",",downstreamCColorPin);
		
		// pass-thru agent size input forward as output for downstream consumers, but only if using varied size 
		downstreamASizePin = this.getSizePin();
		// The size pin passes the same three checks and is forwarded only when varying sizes is
		// on. toCommonJSON uses this same condition for agentSizing.
		if (this.isVarySize() && (downstreamASizePin != null && !downstreamASizePin.isEmpty() && !"      ".equals(downstreamASizePin)))
			line(bw, tab+4, "aSizeOut: \"%s\",",downstreamASizePin);
		
		// The two input pins come from the out pins of the viewer and the raster.
		if (mode.isEnabled()) {
			line(bw, tab+4, "aColorIn: \"%s\",", this.getAgentOutPin());
			line(bw, tab+4, "cColorIn: \"%s\",", this.getCellOutPin());
		}
		
		// After the pins block closes, the properties entry differs by mode. In desktop mode it
		// indexes a props table by project name and then by component name. Otherwise it emits a
		// function that fetches the params stored under this component's name.
		line(bw,tab, "},");
		
		// record properties into the namespace
		if (isDesktop(mode) )
			line(bw,tab,"properties: __props__[\"%s\"][\"%s\"],",
					this.source.getCapsule().getProjectName(),
					this.getName());	
		else
			line(bw,tab,"properties: function(){return alvivik.getAll(\"params.%s\");},",
					this.getName());
	}

	@Override
	public void toJSON(StringBuffer bw, Integer...tab) {		
		// Desktop JSON. It differs from toWebJSON only in leaving out vizid.
		toCommonJSON(bw,false,tab);
	}
	
	/**
	 * @param bw
	 * @param tabs
	 */
	@Override
	public void toWebJSON(StringBuffer bw, Integer... tabs) {
		// Same output as toJSON, plus a per-page vizid.
		toCommonJSON(bw,true,tabs);
	}
	
	/**
	 * tabs needs at least two entries, or ArrayIndexOutOfBoundsException is thrown. tabs[0]
	 * indents the final closing line and tabs[1] indents every field.
	 */
	public void toCommonJSON(StringBuffer bw,boolean intoWebPage, Integer... tabs) {
		this.defaultToJSON(bw, tabs);
		int base = tabs[0];
		int tab = tabs[1];
		
		
		// in a web page the viz id is made unique per project and index
		if (intoWebPage) {
			// project and index are left unquoted so the page joins them at runtime. For the name
			// grid_display the page builds grid_display_ followed by the project and the index.
			line(bw, tab, "vizid: \"%s_\"+project+\"_\"+index,", this.getName());
		}
		
		line(bw, tab, "caption: \"%s\",", this.getCaption());
		
		// Pixel width is cols times column size, truncated toward zero. 40 cols at 12.5 gives 500,
		// and 7 cols at 1.5 gives 10.5, written as 10.
		line(bw, tab, "width: %d,", (int) (this.source.getCols() * this.getColSize()));
		line(bw, tab, "height: %d,", (int) (this.source.getRows() * this.getRowSize()));
		line(bw, tab, "rows: %d,", this.getSource().getRows());
		line(bw, tab, "cols: %d,", this.getSource().getCols());
		
		// unit takes only the row size, truncated, so a row size of 12.9 is written as 12 whatever
		// the column size is.
		line(bw, tab, "unit: %d,", this.getRowSize().intValue());
		line(bw, tab, "radius: %d,", this.getRadius().intValue());
		
		// channels
		line(bw, tab, "useAgent: %s,", this.isUseAgent() );
		line(bw, tab, "useCell: %s,", this.isUseCell() );
		line(bw, tab, "useDisplay: %s,", this.isUseDisplay());
		
		// ability to setup viewer as pin-able
		if (this.getSource().getCapsule().isPinable()) {
			line(bw, tab, "pinned: %s,", true);
		}
		
		// The flag is read once and reused further down to decide whether the interactive-only
		// block is written.
		boolean interactive = this.isInteractive();
		line(bw, tab, "interactive: %s,", interactive);
		
		// only if we define a sizing pin we can vary agent sizes
		boolean variedSize = this.isVarySize() && (this.getSizePin()!=null && !this.getSizePin().isEmpty() && !"      ".equals(this.getSizePin()));
		// Uses the same check as aSizeOut in toNS. When it passes, the size bounds are truncated,
		// so a high size of 9.8 is written as 9.
		line(bw, tab, "agentSizing: %s,", variedSize);
		if (variedSize) {
			line(bw, tab, "largeSize: %d,", this.getHiSizeVal().intValue());
			line(bw, tab, "smallSize: %d,", this.getLoSizeVal().intValue());
		}
					
		// color values per the JavaFX palettes
		String[] cellColors = 
				this.getCellColors().stream().map(
						b -> b.color.get()).map(
							// rgb integer mapping
							c -> String.format("#%02x%02x%02x", 
								(int) (c.getRed()*255.0), 
								(int) (c.getGreen()*255.0), 
								(int) (c.getBlue()*255.0)
							)
						)
				.toArray(String[]::new); 
		// Each colour channel in 0..1 is scaled by 255, truncated, and written as two hex digits,
		// as for the cell palette above. Red 1.0, green 0.5, blue 0.0 gives 255, 127, 0 and so
		// #ff7f00.
		String[] agentColors = 
				this.getAgentColors().stream().map(
						b -> b.color.get()).map(
							// rgb integer mapping
							c -> String.format("#%02x%02x%02x", 
								(int) (c.getRed()*255.0), 
								(int) (c.getGreen()*255.0), 
								(int) (c.getBlue()*255.0)
							)
						)
				.toArray(String[]::new); 	
		line(bw, tab, "colors: {");
		// arrayify gets true for the hex colour strings and false for the numeric value lists.
		line(bw, tab+4, "cell:  %s,", NMComponent.arrayify(cellColors.length,cellColors,true) );
		line(bw, tab+4, "agent: %s,", NMComponent.arrayify(agentColors.length,agentColors,true) );
		line(bw, tab, "},");
		
		// agent color values are only written when agent colors are not random
		if (!this.isRandomColor()){
			// Values are fixed to three decimals, so 0.12345 is written as 0.123. A dot is always
			// used as the decimal separator.
			String[] agentValues = this.getAgentColors().stream().map(c -> String.format(Locale.ROOT, "%1.3f",c.value.get())).toArray(String[]::new);
			// Written only when agent colours are not random, which matches the agentColorAssigned
			// flag below.
			line(bw, tab, "agentValues: %s,", NMComponent.arrayify(agentValues.length,agentValues,false));
		}
		// Cell values are always written, fixed to three decimals with Locale.ROOT, so 0.5 becomes
		// 0.500.
		String[] cellValues = this.getCellColors().stream().map(c -> String.format(Locale.ROOT, "%1.3f",c.value.get())).toArray(String[]::new);
		line(bw, tab, "cellValues: %s,", NMComponent.arrayify(cellValues.length,cellValues,false));
		
		// The colour counts come from the numCols settings, not from the lengths of the palette
		// arrays above.
		line(bw, tab, "numAgentColors: %d,", this.getAgentNumCols());
		line(bw, tab, "numCellColors: %d,", this.getCellNumCols());
		
		// cell is never static in our case
		line(bw, tab, "staticCell: false,");
		
		//what agents should shade based on
		line(bw, tab, "agentColorAssigned: %s,", !this.isRandomColor());
	
		// color value ranges
		line(bw, tab, "hiAgentColor: %f,", this.getAgentHiVal());
		// The agent range comes from the viewer's colour bounds, not from its size bounds.
		line(bw, tab, "loAgentColor: %f,", this.getAgentLoVal());
		// The cell range comes from the raster's lo and hi values.
		line(bw, tab, "hiCellColor: %f,", this.getCellHiVal());
		line(bw, tab, "loCellColor: %f,", this.getCellLoVal());
		
		// Inside this block a stored default colour of 3 is written as 2, and 0 stays 0 because of
		// the max. isEmpty is called with no null check, so both init strings must be non-null for
		// an interactive viewer.
		if (interactive) {
			// default cell color shifted down by one, never below 0
			line(bw, tab, "defCellColor: %d,", Math.max(this.getCellDefCol()-1,0));
			
			// optional init strings for agents and cells
			if (!this.getAgentInitString().isEmpty())
				line(bw, tab, "agentInit: %s,", this.getAgentInitString());
			// Init strings are inserted unquoted, so the stored text must already be a valid value
			// expression.
			if (!this.getCellInitString().isEmpty())
					line(bw, tab, "cellInit: %s,", this.getCellInitString());
		}
		
		// close base class statement				
		line(bw,base, "},");

	}

}
