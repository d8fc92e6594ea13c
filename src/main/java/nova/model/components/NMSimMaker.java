/*
 * Models a simulation world made of two linked sub-components: an agent maker on the top side and
 * a cell maker on the bottom. Most settings pass straight through to one maker, and bindCommon
 * ties the cell maker's rows, columns and display flag to the agent maker's so both grids keep the
 * same shape. initialize and setMainApp point each maker's pin functions at this world's pin map 0
 * (agent) or 1 (cell) and at its view. toNS writes the world and both makers' input pins as a text
 * spec, routing display-wired pins to the agent viewer.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.view.components.NVSimMaker;
import nova.view.wizard.WBase;

/**
 * Sim world component with separate Agent and Cell panels.
 * 
 * SM.Top contains agent production variables, represented in
 * a vector.
 * 
 * SM.Bot contains cell production variables, represented using
 * a matrix.
 */
public class NMSimMaker extends NMDualPinComponent<NVSimMaker> implements NMMacro, SimContainer {
	
	/**
	 * Display helper made in init and pointed back at this world; getDisplay hands it out only
	 * while the display is included.
	 */
	@XmlTransient private NMAgentViewerX agentViewerX;
	
	/**
	 * Every instance starts with fresh makers passed through init, so both sub-components are
	 * attached and bound from construction on.
	 */
	public NMSimMaker() {
		super();
		componentType = ComponentType.SIMWORLD;
		init(new NMAgentMaker(), new NMCellMaker());
	}
	
	public void init(NMAgentMaker top, NMCellMaker bot) {
		init(top, bot, "vector", "matrix");
		// bindCommon below reads the makers through getAgentMaker and getCellMaker, so it must run
		// after the init call above has attached them.
		top.setContainer(this); // for updating PCView 
		bot.setContainer(this);
		
		bindCommon();
		
		agentViewerX = new NMAgentViewerX();
		agentViewerX.setSource(this);
		
		nameProperty().addListener((ChangeListener<String>)
				(obs,oldVal,newVal)->{
		});
	}
	
	// override NMComponent: keep the unique sub-names in sync
	public void setName(String name) {
		// The world's own name is set first; any RuntimeException from the maker updates is
		// swallowed, so that name stands even if the makers cannot be renamed. For "World" the
		// makers become "World_vector" and "World_matrix".
		super.setName(name);
		try {
			getAgentMaker().setName(String.format("%s_vector", name));
			getCellMaker().setName(String.format("%s_matrix", name));
			getAgentMaker().setNameBase(String.format("%s_vector", name));
			getCellMaker().setNameBase(String.format("%s_matrix", name));
		} 
		catch (RuntimeException ignore) {}
	}
	
	/**
	 * The makers are stored as the top and bottom components and serialized as elements; the
	 * setters let unmarshalling put them back.
	 */
	@XmlElement public NMAgentMaker getAgentMaker() {
		return (NMAgentMaker) getTopComp();
	}
	public void setAgentMaker(NMAgentMaker diagram) {
		setTopComp(diagram);
	}
	@XmlElement public NMCellMaker getCellMaker() {
		return (NMCellMaker) getBotComp();
	}
	public void setCellMaker(NMCellMaker diagram) {
		setBotComp(diagram);
	}
	
	/**
	 * Rows and columns are read from and written to the agent maker only; the cell maker's values
	 * follow through the binding in bindCommon.
	 */
	@Override @XmlTransient
	public Integer getRows() {return getAgentMaker().getRows();}
	public void setRows(Integer value) {getAgentMaker().setRows(value);}
	public IntegerProperty rowsProperty() {
		return getAgentMaker().rowsProperty();
	}
	@Override @XmlTransient
	public Integer getCols() {return getAgentMaker().getCols();}
	public void setCols(Integer value) {getAgentMaker().setCols(value);}
	public IntegerProperty colsProperty() {
		return getAgentMaker().colsProperty();
	}
	
	/**
	 * Transient here because the count is persisted inside the agent maker itself.
	 */
	@XmlTransient
	public Integer getCount() {return getAgentMaker().getCount();}
	public void setCount(Integer value) {getAgentMaker().setCount(value);}
	public IntegerProperty countProperty() {
		return getAgentMaker().countProperty();
	}
	
	@XmlTransient
	public AgentContainer.MotionMode getAgentMode() {return getAgentMaker().getMode();}
	public void setAgentMode(AgentContainer.MotionMode mode) {getAgentMaker().setMode(mode);}
	public ObjectProperty<AgentContainer.MotionMode> agentModeProperty() {
		return getAgentMaker().modeProperty();
	}
	
	/**
	 * The display flag is also bound one way from the agent maker to the cell maker.
	 */
	@XmlTransient
	public Boolean isInclDisplay() {return getAgentMaker().isInclDisplay();}
	public void setInclDisplay(Boolean value) {getAgentMaker().setInclDisplay(value);}
	public BooleanProperty inclDisplayProperty() {
		return getAgentMaker().inclDisplayProperty();
	}
	
	/**
	 * Cell mode and the cell initializer are the only settings here held by the cell maker.
	 */
	@XmlTransient
	public CellContainer.CellMode getCellMode() {return getCellMaker().getMode();}
	public void setCellMode(CellContainer.CellMode mode) {getCellMaker().setMode(mode);}
	public ObjectProperty<CellContainer.CellMode> cellModeProperty() {
		return getCellMaker().modeProperty();
	}
	
	@XmlTransient
	public String getCellInitializer() {return getCellMaker().getInitializer();}
	public void setCellInitializer(String value) {getCellMaker().setInitializer(value);}
	public StringProperty cellInitializerProperty() {
		return getCellMaker().initializerProperty();
	}
	
	@XmlTransient
	public String getAgentInitializer() {return getAgentMaker().getInitializer();}
	public void setAgentInitializer(String value) {getAgentMaker().setInitializer(value);}
	public StringProperty agentInitializerProperty() {
		return getAgentMaker().initializerProperty();
	}
	
	/**
	 * NVSimMaker supports only one AgentViewer, but we still use
	 * the lists/operations to keep the logic shared between worlds.
	 */
	@Override 
	public @XmlTransient NMAgentViewerX getAgentViewerX() {
		return agentViewerX;
	}
	@Override
	public void setAgentViewerX(NMAgentViewerX agentViewerX) {
		this.agentViewerX = agentViewerX;
		// Only slot 0 is used: the agent maker gets the viewer's agent viewer and the cell maker
		// gets its raster.
		getAgentMaker().setAgentViewer(0, agentViewerX.getAgentViewer());
		getCellMaker().setRaster(0, agentViewerX.getRaster());
	}
		
	/**
	 * Each of these three methods picks its list from the agent maker for AggType.Agent and from
	 * the cell maker for any other type.
	 */
	@Override public ObservableList<MacDisc> getDiscVars(WBase.AggType type) {
		return aggTypeToContainer(type).getDiscVars();
	}
	@Override public ObservableList<MacCont> getContVars(WBase.AggType type) {
		return aggTypeToContainer(type).getContVars();
	}
	@Override public ObservableList<MacTerm> getContTerms(WBase.AggType type) {
		return aggTypeToContainer(type).getContTerms();
	}
	
	@Override public void initialize(MainApp main, NMCapsule capsule) {
		// The makers are set up headless before the world's own view is built by super.initialize.
		getAgentMaker().initializeHeadless(main, capsule);
		getCellMaker().initializeHeadless(main, capsule);
		super.initialize(main, capsule, NVSimMaker.class);
		
		// Re-bind the makers' pin functions to the actual pin structures
		getAgentMaker().getPins = ()->getPins(0).values();
		getAgentMaker().getPin = name->getPins(0).get(name);
		getAgentMaker().initializePins = ()->getPCView().initializePins();
		
		getCellMaker().getPins = ()->getPins(1).values();
		getCellMaker().getPin = name->getPins(1).get(name);
		getCellMaker().initializePins = ()->getPCView().initializePins();
		
		getAgentMaker().setContainer(this);
		getCellMaker().setContainer(this);
		// Binding again replaces the earlier bindings, since a JavaFX property holds one binding
		// at a time.
		bindCommon();
		
		agentViewerX.setSource(this);
	}
	/**
	 * Convenience method to extract the appropriate container specialized to
	 * the specified aggregation type.
	 */
	private NMMacro aggTypeToContainer(WBase.AggType type) {
		// Null and any type other than Agent fall to the cell container.
		return type==WBase.AggType.Agent ? getAgentContainer() : getCellContainer();
	}
	
	/**
	 * Invokes the create method of the agent and cell makers.
	 * 
	 * @see NMAgentMaker
	 * @see NMCellMaker
	 */
	@Override public void create() {
		getAgentMaker().create();
		getCellMaker().create();
	}
	
	/**
	 * Sets the main app for the SimMaker and for the agent and cell
	 * subcomponents, then resets their pin functions.
	 */
	@Override public void setMainApp(MainApp app) {
		super.setMainApp(app);
		getAgentMaker().setMainApp(app);
		getCellMaker().setMainApp(app);
		
		// Reset the pointer functions
		getAgentMaker().getPins = ()->getPins(0).values();
		getAgentMaker().getPin = name->getPins(0).get(name);
		getAgentMaker().initializePins = ()-> {
							nameToPin[0] = getAgentMaker().nameToPin;
							getPCView().initializePins();};
		
		getCellMaker().getPins = ()->getPins(1).values();
		getCellMaker().getPin = name->getPins(1).get(name);
		getCellMaker().initializePins = ()->
			{nameToPin[1] = getCellMaker().nameToPin;
			getPCView().initializePins();};
	}
	
	@Override public boolean processDrop(String spec) {
		// all specifiers start with top or bot
		String comp = spec.substring(0, 3);
		spec = spec.substring(3+2);
		if (comp.equals("top")) {
			return getAgentMaker().processDrop(spec);
		} else {
			return getCellMaker().processDrop(spec);
		}
	}
	@Override public @XmlTransient void setView(NVSimMaker sim) {
		// Both makers get the whole world view as their full view.
		super.setView(sim);
		getAgentMaker().setFullView(sim);
		getCellMaker().setFullView(sim);
	}
	
	public NMSimMaker duplicate(
			Collection<NMComponent<?>>oldList,
			Map<NMComponent<?>,NMComponent<?>>newMap) {
		NMSimMaker sim = (NMSimMaker)super.duplicate(oldList, newMap);
		// The viewer is duplicated for the copy and installed through setAgentViewerX, which also
		// places its agent viewer and raster into the copy's makers.
		sim.setAgentViewerX(agentViewerX.duplicate(sim, oldList, newMap));
		return sim;
	}

	/**
	 * The agent maker is the source of all three bindings; setting these values on the cell maker
	 * directly throws while they are bound.
	 */
	private void bindCommon() {
		NMAgentMaker top = getAgentMaker();
		NMCellMaker bot = getCellMaker();
		
		// Force rows, columns, include display consistent
		bot.rowsProperty().bind(top.rowsProperty());
		bot.colsProperty().bind(top.colsProperty());
		bot.inclDisplayProperty().bind(top.inclDisplayProperty());
	}

	@Override
	public NMHeadless getDisplay() {
		// Returns null when the display is left out.
		return isInclDisplay()?agentViewerX : null;
	}
	
	private String agentName() {
		return getAgentMaker().agentName();
	}
	private String cellName() {
		return getCellMaker().cellName();
	}
	
	////////////////////
	// Exportable
	///////////////////
	@Override
	public void toNS(
			StringBuffer buf, int indent, int ind2,
			Capturing capturing) {
		// immediate simworld fields
		line(buf, indent, "%s: {",getName());
		line(buf, ind2, "specifies: \"SimWorld\",");
		line(buf, ind2, "count: %d,",getAgentMaker().getCount());
		line(buf, ind2, "rows: %d,",getRows());
		line(buf, ind2, "cols: %d,",getCols());
		line(buf, ind2, "agentbase: \"%s\",",agentName());
		line(buf, ind2, "cellbase: \"%s\",",cellName());
		// Any motion mode other than CONTINUOUS is written as "discrete", and any cell mode other
		// than CARTESIAN as "hexagonal".
		line(buf, ind2, "motion: \"%s\",",
				getAgentMaker().getMode()==AgentContainer.MotionMode.CONTINUOUS?
					"continuous" :"discrete");
		line(buf, ind2, "layout: \"%s\",",
				getCellMaker().getMode()==CellContainer.CellMode.CARTESIAN?
					"cartesian" : "hexagonal");
		
		// The ainputs block is written only when the agent maker has input pins; an interactive
		// display adds an Init_Count entry first.
		ObservableList<MacroPin> list = getAgentMaker().getInpins();
		if (list.size()>0) {
			line(buf, ind2, "ainputs: {");
			// Add agent initializer from the display
			if (isInclDisplay() && getAgentViewerX().isInteractive())
				line(buf, ind2+INDENT, "%s: \"this.Super.%s.agentInit\",",
						"Init_Count",getAgentViewerX().getName());
			// Then do the rest of the inputs
			for (int i=0; i<list.size(); i++) {
				// A pin wired to the display points at the viewer's aColorIn. Otherwise a value
				// naming a resolvable point becomes a this.Super reference, a number is written
				// bare, and other text is quoted. Null and empty values are skipped.
				String pName = list.get(i).getMpName();
				// if the agent's init is wired to the display, that's special
				if (isInclDisplay() && getAgentViewerX().isInteractive() &&
						pName.equals(getAgentViewerX().getAgentOutPin()))
					line(buf, ind2+INDENT,
							"%s: \"this.Super.%s.aColorIn\",",pName,
							getAgentViewerX().getName());
				else {
					String pVal = list.get(i).getMpValue();
					if (pVal != null) {
						if (pointFromName(pVal,mainApp,capsule, true) != null)
							line(buf, ind2+INDENT, "%s: \"this.Super.%s\",",pName,pVal);
						else {
							if (pVal!=null && !pVal.isEmpty()) {
								// numbers that can be parsed go straight, others in quotes
								try { 
									// The value goes out as a Double, so "3" is written as 3.0.
									Double dVal = Double.parseDouble(pVal);
									line(buf, ind2+INDENT, "%s: %s,",pName,dVal);
								} catch (NumberFormatException ignore) {
									line(buf, ind2+INDENT, "%s: \"%s\",",pName,pVal);
								}
							}
						}
					}
				}
			}
			line(buf, ind2, "},");
		}
		// Cell inputs follow the same rules, without an Init_Count entry and with the viewer's
		// cColorIn for the display-wired pin.
		list = getCellMaker().getInpins();
		if (list.size()>0) {
			line(buf, ind2, "cinputs: {");
			for (int i=0; i<list.size(); i++) {
				String pName = list.get(i).getMpName();
				// is the cell's init output wired to the display?
				if (getAgentViewerX().isInteractive() && isInclDisplay() &&
						pName.equals(getAgentViewerX().getCellOutPin()))
					line(buf, ind2+INDENT,
							"%s: \"this.Super.%s.cColorIn\",",pName,
							getAgentViewerX().getName());
				else {
					String pVal = list.get(i).getMpValue();
					if (pVal != null) {
						if (pointFromName(pVal, mainApp, capsule, true) != null)
							line(buf, ind2+INDENT, "%s: \"this.Super.%s\",",pName,pVal);
						else {
							// An empty value reaches parseDouble here, which throws, so it is
							// written as an empty quoted string.
							try { 
								Double dVal = Double.parseDouble(pVal);
								line(buf, ind2+INDENT, "%s: %s,",pName,dVal);
							} catch (NumberFormatException ignore) {
								line(buf, ind2+INDENT, "%s: \"%s\",",pName,pVal);
							}
						}
					}
				}
			}
			line(buf, ind2, "},");
		}
		line(buf, indent, "},");
	}
	@Override
	public void toAuxNS(StringBuffer buf, int depth, int indent, int arrayIndent, Capturing capt) {
		// Agent output is always written before cell output.
		getAgentContainer().toAuxNS(buf, depth, indent, arrayIndent, capt);
		getCellContainer().toAuxNS(buf, depth, indent, arrayIndent, capt);
	}
	@Override
	public void toAuxJSON(StringBuffer buf, Capturing capt, Integer... depths) {
		getAgentContainer().toAuxJSON(buf, capt, depths);
		getCellContainer().toAuxJSON(buf, capt, depths);
	}

	/**
	 * Agent/Cell Makers have this too so propagate the message
	 */
	@Override
	public void rebuildPins() {
		// Each maker rebuilds its own pins.
		getAgentMaker().rebuildPins();
		getCellMaker().rebuildPins();
	}

	/**
	 * The agent and cell containers are the makers themselves.
	 */
	@Override
	public NMAgentMaker getAgentContainer() {
		return getAgentMaker();
	}

	@Override
	public NMCellMaker getCellContainer() {
		return getCellMaker();
	}
}
