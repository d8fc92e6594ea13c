/*
 * Models a networked world as a dual-pin component whose top part is an agent vector and whose
 * bottom part is a node network, each given this world as its container. Most accessors only
 * forward to one of the two parts, so properties read or bound through this class are the parts'
 * own properties. The constructor runs init; initialize and setMainApp then wire pin delegates so
 * the vector works on pin side 0 and the network on side 1. The network's display flag is bound to
 * the vector's, and each world's own NMNetViewerX serves as its display when that flag is set.
 * toNS writes the world's settings into a buffer as indented lines.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.view.components.NVNetWorld;

/**
 * Model component that implements a Network in the Space of Agents. It combines an agent vector (top)
 * with a node network (bottom) whose connectivity is given by a node connecting function.
 * The network is manipulated with a netViewerX Viewer, which is local to each world.
 */
public class NMNetWorld extends NMDualPinComponent<NVNetWorld> implements NMSimulator {

	/**
	 * Created in init and pointed at this world; setNetViewerX replaces it and also pushes its
	 * agent and net viewers into the two parts.
	 */
	@XmlTransient private NMNetViewerX netViewerX;

	public NMNetWorld() {
		componentType  = ComponentType.NETWORLD;
		init(new NMAgentVector(), new NMNodeNetwork());
	}
	
	/**
	 * Calling this again builds a fresh viewer, discarding any viewer installed earlier through
	 * setNetViewerX.
	 */
	public void init(NMAgentVector av, NMNodeNetwork nn) {
		init(av, nn, "vector", "net");
		av.setContainer(this);
		nn.setContainer(this);
		bindCommon();
		netViewerX = new NMNetViewerX();
		netViewerX.setSource(this);
	}
	
	@Override
	public void setName(String name) {
		// Part names are derived from the world name, so "w1" gives "w1_vector" and "w1_net"; both
		// the name and the name base are set to the same value.
		super.setName(name);
		getAgentVector().setName(String.format("%s_vector", name));
		getNodeNetwork().setName(String.format("%s_net", name));
		getAgentVector().setNameBase(String.format("%s_vector", name));
		getNodeNetwork().setNameBase(String.format("%s_net", name));
	}

    /**
     * The casts assume the top slot holds an NMAgentVector and the bottom slot an NMNodeNetwork;
     * anything else raises ClassCastException.
     */
    @XmlElement
    public NMAgentVector getAgentVector() { return (NMAgentVector) getTopComp(); }
    
    public void setAgentVector(NMAgentVector m) { setTopComp(m); }
	
    @XmlElement
	public NMNodeNetwork getNodeNetwork() { return (NMNodeNetwork) getBotComp();	}
	
	public void setNodeNetwork(NMNodeNetwork m) { setBotComp(m); }

    // Required delegates for JavaFX component building
	
	// Delegates to Network Function (Nodes)
	
    @XmlElement
	public String getNodeConnector() { return getNodeNetwork().getConnector(); }
    public void setNodeConnector(String s) { getNodeNetwork().setConnector(s); }
    public StringProperty nodeConnectorProperty() { return getNodeNetwork().connectorProperty(); }

	// Delegates to Vector Agents
    
    @XmlTransient
    public Integer getRows() {return getAgentVector().getRows(); }
    public void setRows(Integer r) { getAgentVector().setRows(r); }
    public IntegerProperty rowsProperty() { return getAgentVector().rowsProperty(); }

    @XmlTransient
    public Integer getCols() {return getAgentVector().getCols(); }
    public void setCols(Integer c) { getAgentVector().setCols(c); }
    public IntegerProperty colsProperty() { return getAgentVector().colsProperty(); }
    
    @XmlTransient
    public Integer getAgentCount() {return getAgentVector().getCount(); }
    public void setAgentCount(Integer c) { getAgentVector().setCount(c); }
    public IntegerProperty agentCountProperty() { return getAgentVector().countProperty(); }

    @XmlTransient
    public Integer getNodeCount() {return getNodeNetwork().getCount(); }
    public void setNodeCount(Integer c) { getNodeNetwork().setCount(c); }
    public IntegerProperty nodeCountProperty() { return getNodeNetwork().countProperty(); }

    @XmlTransient
    public AgentContainer.MotionMode getAgentMode() {return getAgentVector().getMode(); }
    public void setAgentMode(AgentContainer.MotionMode m) { getAgentVector().setMode(m); }
    public ObjectProperty<AgentContainer.MotionMode> agentModeProperty() { return getAgentVector().modeProperty(); }

    @XmlTransient
    public Boolean isInclDisplay() {return getAgentVector().isInclDisplay(); }
    public void setInclDisplay(Boolean b) { getAgentVector().setInclDisplay(b); }
    public BooleanProperty inclDisplayProperty() { return getAgentVector().inclDisplayProperty(); }
    
    @XmlTransient
    public String getNodeInitializer() {return getNodeNetwork().getInitializer(); }
    public void setNodeInitializer(String m) { getNodeNetwork().setInitializer(m); }
    public StringProperty nodeInitializerProperty() { return getNodeNetwork().initializerProperty(); }
    
    @XmlTransient
    public String getAgentInitializer() {return getAgentVector().getInitializer(); }
    public void setAgentInitializer(String s) { getAgentVector().setInitializer(s); }
    public StringProperty agentInitializerProperty() { return getAgentVector().initializerProperty(); }

    @XmlTransient
    public NMNetViewerX getNetViewerX() {return netViewerX;}
    /**
     * The given viewer must be non-null; its agent viewer goes into slot 0 of the vector.
     */
    public void setNetViewerX(NMNetViewerX a) { 
    	netViewerX = a;
		getAgentVector().setAgentViewer(0, a.getAgentViewer());
		getNodeNetwork().setNetViewer(a.getNetViewer());
    	}
	
    /**
     * Re-specializes initialize for a NetWorld
     */
	@Override
	public void initialize(MainApp mApp, NMCapsule cap) {

		// Both parts are initialized headless before super.initialize builds the NVNetWorld view
		// that getPCView returns in the delegates below.
		getAgentVector().initializeHeadless(mApp, cap);
		getNodeNetwork().initializeHeadless(mApp, cap);
		
		// TODO: Put as a local method into DualComponent
		super.initialize(mApp, cap, NVNetWorld.class);
		
		// The agent vector lists and looks up its pins on side 0 of this world, and asks the
		// shared view to re-create pins.
		getAgentVector().getPins       = () -> getPins(0).values();
		getAgentVector().getPin        = (String s) -> getPins(0).get(s);
		getAgentVector().initializePins= () -> getPCView().initializePins();
		
		// The node network lists pins and looks up single pins on side 1, as setMainApp does.
		getNodeNetwork().getPins       = () -> getPins(1).values();
		getNodeNetwork().getPin        = (String s) -> getPins(1).get(s);
		getNodeNetwork().initializePins= () -> getPCView().initializePins();
		
		// Repeats the container and binding set in init; JavaFX unbinds an already bound property
		// before binding it again, so repeating bindCommon is harmless.
		getAgentVector().setContainer(this);
		getNodeNetwork().setContainer(this);
		
		bindCommon();
		
		netViewerX.setSource(this);
		
	}

	@Override
    @XmlTransient
	public void setView(NVNetWorld v) { 
        // Both parts receive the whole world view, not a view of their own.
        super.setView(v);
        getAgentVector().setFullView(v);
        getNodeNetwork().setFullView(v);
	}

	@Override
	public void create() {
		// Only the parts are created, vector first; the world adds no creation step of its own.
		getAgentVector().create();
		getNodeNetwork().create();
	}

	@Override
	public void setMainApp(MainApp mainApp) { // Basically doing what is done on init
		
		super.setMainApp(mainApp);
		
		getAgentVector().setMainApp(mainApp);
		getNodeNetwork().setMainApp(mainApp);
		
		// This rewires the delegates set in initialize. The agent vector lists pins and looks up
		// single pins on side 0.
		getAgentVector().getPins       = () -> getPins(0).values();
		getAgentVector().getPin        = (String s) -> getPins(0).get(s);
		// Unlike initialize, this first copies the part's nameToPin map into the world's slot for
		// that side, so the view rebuilds pins from the part's current names.
		getAgentVector().initializePins= () -> {nameToPin[0] = getAgentVector().nameToPin; getPCView().initializePins(); };
		
		getNodeNetwork().getPins       = () -> getPins(1).values();
		getNodeNetwork().getPin        = (String s) -> getPins(1).get(s);
		getNodeNetwork().initializePins= () -> {nameToPin[1] = getNodeNetwork().nameToPin; getPCView().initializePins(); };
		
	}
	
	@Override
	public boolean processDrop(String spec) { // "top" prefix routes to the agent vector, anything else to the node network
		// The first three characters pick the target, and those three plus two more are stripped:
		// "top::pinA" sends "pinA" to the vector, and "bot::pinA" sends it to the network. A spec
		// shorter than five characters throws StringIndexOutOfBoundsException.
		String id = spec.substring(0, "top".length());
		spec = spec.substring(id.length()+2);
		if (id.equals("top")) {
			return getAgentVector().processDrop(spec);
		}
		else {
			return getNodeNetwork().processDrop(spec);
		}
	}
	
	@Override
	public NMNetWorld duplicate(Collection<NMComponent<?>> others,
			Map<NMComponent<?>, NMComponent<?>> dupMap) {
		// The viewer is duplicated against the new copy, and setNetViewerX then rewires the copy's
		// parts to that viewer instead of the original's.
		NMNetWorld nmNetWorld = (NMNetWorld) super.duplicate(others, dupMap);
		nmNetWorld.setNetViewerX(netViewerX.duplicate(nmNetWorld, others, dupMap));
		return nmNetWorld;
	}
	
	// The node network follows the agent vector's display setting
	private void bindCommon() {
		NMAgentVector nmA = getAgentVector();
		NMNodeNetwork nmB = getNodeNetwork();
		nmB.inclDisplayProperty().bind(nmA.inclDisplayProperty());
	}
	
    @Override
    public NMHeadless getDisplay() {
        // With no display included, the world offers no display and null is returned.
        if (isInclDisplay())
            return netViewerX;
        else
            return null;
    }

	@Override
	public void toNS(StringBuffer b, final int i, Capturing c) {

		super.toNS(b, i, c);
		// An empty or null connector is written as a function returning 0 for every pair i, j;
		// nodeInit is written quoted, or as a bare null when the network has no map.
		line(b, i, "count: %d,",        getAgentVector().getCount());
		line(b, i, "nodes: %d,",        getNodeNetwork().getCount());
		// Initialization Parameters 
		line(b, i, "agentbase: %s,",    getAgentVector().getInitializer());
		line(b, i, "nodebase: %s,",     getNodeNetwork().getInitializer());
		String  net = getNodeNetwork().getConnector();
		line(b, i, "nconnect: %s,", 	(net != null && (!net.isEmpty() )) ? net : "function(i,j){return 0;}");
		// Any Specialized Conditions
		if (this.getNodeNetwork().getMap() == null)   
			line(b, i, "nodeInit: null,");
		else
			line(b, i, "nodeInit: \"%s\",",       getNodeNetwork().getMap().getInitString());

		// In interactive mode Init_Count maps to the viewer's agentInit, the viewer's agent out
		// pin maps to aColorIn, and other pins use their bound value's name. Otherwise a pin is
		// written when it has a value or pointFromName resolves its value name. Pins matching no
		// case are skipped, yet the braces are still written whenever the list is non-empty.
		ObservableList<NMPinInput> inputs = getAgentVector().getInputs();
		if (inputs.size() > 0) {
			line(b, i, "ainputs: {");
			for (int ii = 0; ii < inputs.size(); ii++) {
				String pin = inputs.get(ii).getPin();
				String nam;
				if (getNetViewerX().isInteractive()) {
					if (pin.equals("Init_Count")) {
						nam = "this.Super."+getNetViewerX().getName()+".agentInit";
						line(b, i+INDENT, "%s: \"%s\",", pin, nam);
					}
					else if (pin.equals(getNetViewerX().getAgentOutPin())) {
						nam = "this.Super."+getNetViewerX().getName()+".aColorIn";
						line(b, i+INDENT, "%s: \"%s\",", pin, nam);
					}
					else {
						if (inputs.get(ii).getValue() != null) {
							nam = "this.Super."+inputs.get(ii).getValue().getName();
							line(b, i+INDENT, "%s: \"%s\",", pin, nam);
						}
					}
				}
				else {
					if (   inputs.get(ii).getValue() != null
						|| pointFromName(inputs.get(ii).getValueName() , mainApp, capsule, true) != null) {
						nam = "this.Super."+inputs.get(ii).getValueName();
						line(b, i+INDENT, "%s: \"%s\",", pin, nam);
					}
				}
			}
			line(b, i, "},");
		}
		// Node inputs follow the same pattern: the viewer's node out pin maps to nColorIn when
		// interactive, and otherwise only pins with a bound value are written.
		inputs = getNodeNetwork().getInputs();
		if (inputs.size() > 0) {
			line(b, i, "ninputs: {");
			for (int ii = 0; ii < inputs.size(); ii++) {
				if (getNetViewerX().isInteractive() 
						&& inputs.get(ii).getPin().equals(getNetViewerX().getNodeOutPin())) {
					String nam = "this.Super."+getNetViewerX().getName()+".nColorIn";
					line(b, i+INDENT, "%s: \"%s\",", inputs.get(ii).getPin(), nam);
				}
				else if (inputs.get(ii).getValue() != null){
					String nam = "this.Super."+inputs.get(ii).getValue().getName();
					line(b, i+INDENT, "%s: \"%s\",", inputs.get(ii).getPin(), nam);
				}
			}
			line(b, i, "},");
		}
	}

	@Override
	public void getMultiGraphs(Collection<Pair<NMGraph, Object>> actors) {
		// Each collector gathers from both parts into the same collection, vector entries before
		// network entries.
		getAgentVector().getMultiGraphs(actors);
		getNodeNetwork().getMultiGraphs(actors);
	}

	@Override
	public void getMultiSliders(Collection<Pair<NMSlider, Object>> actors) {
		getAgentVector().getMultiSliders(actors);
		getNodeNetwork().getMultiSliders(actors);
	}

	@Override
	public void getMultiSpinners(Collection<Pair<NMSpinner, Object>> actors) {
		getAgentVector().getMultiSpinners(actors);
		getNodeNetwork().getMultiSpinners(actors);
	}

	@Override
	public void getMultiToggles(Collection<Pair<NMToggle, Object>> actors) {
		getAgentVector().getMultiToggles(actors);
		getNodeNetwork().getMultiToggles(actors);
	}

}
