/*
 * Model for an agent-vector component that wraps another capsule as its agent type and keeps the
 * grid size, agent count, motion mode and flags as JavaFX properties, saved as XML attributes,
 * plus an ordered list of agent viewers. The constructor fills every property through init. create
 * adds the Init_Count input, and a drop onto the component chooses the wrapped capsule.
 * rebuildPins(List, List) then rebuilds the inputs from the wrapped model's pin names while
 * carrying Init_Count over as the first input. toNS writes the settings and the pin wiring as
 * script source, routing pins that match interactive viewers to those viewers.
 */
package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.view.components.NVAgentVector;
import nova.view.components.NVComponent;
import nova.view.components.util.PinPoint;

public class NMAgentVector extends NMPinComponent<NVAgentVector> 
	implements AgentContainer, NMSimulator
{
	/**
	 * Marked XmlTransient, so it is never saved; it only changes through setFullView.
	 */
	@XmlTransient
	private NVComponent<?> fullView = null;

	// Properties with persisted values.
	//
	private IntegerProperty 	rows;
	private IntegerProperty 	cols; 
	private IntegerProperty 	count; 
	private BooleanProperty 	inclDisplay;
	private BooleanProperty 	interactive;
	private BooleanProperty 	collisions;
	private ObjectProperty<MotionMode> mode;
	private ObservableList<NMAgentViewer> agentViewers;
	
	// Properties with non-persisted transient values.
	//
	private NMComponent<?> 			container = null;

	// Constructor ...
	//
	public NMAgentVector() {
		
		componentType = NMComponent.ComponentType.AGENTVECTOR;

		// Defaults are 10 rows, 10 cols, a count of 10, continuous motion, display included, not
		// interactive, no collisions, and one viewer.
		init(10, 10, 10, MotionMode.CONTINUOUS, true, false, false, new NMAgentViewer(this));	
	}
	
	/**
	 * Every call replaces each property with a new object, so listeners or bindings on the earlier
	 * property objects no longer see later changes.
	 */
	public void init(Integer rows, Integer cols, Integer count, MotionMode mode,  
							Boolean inclDisplay, Boolean interactive, Boolean collisions, NMAgentViewer d) {

		super.init(null, new ArrayList<NMPinInput>());
		
		this.rows 			= new SimpleIntegerProperty(rows); 
		this.cols 	 		= new SimpleIntegerProperty(cols); 
		this.count 			= new SimpleIntegerProperty(count); 
		this.mode 			= new SimpleObjectProperty<MotionMode>(mode);
		
		this.inclDisplay 	= new SimpleBooleanProperty(inclDisplay);
		this.interactive    = new SimpleBooleanProperty(interactive);
		this.collisions    	= new SimpleBooleanProperty(collisions);

		this.agentViewers	= FXCollections.observableArrayList();
		
		// A null viewer leaves the list empty instead of adding an entry.
		if (d != null) addAgentViewer(d);
	}

	@Override
	@XmlAttribute
	public Integer getRows() {
		// The value is auto-boxed; passing null to setRows, or to any other setter here, throws
		// NullPointerException when it is unboxed.
		return rows.get();
	}
	public void setRows(Integer rows) {
		this.rows.set(rows);
	}
	public IntegerProperty rowsProperty() {
		return rows;
	}
	@Override
	@XmlAttribute
	public Integer getCols() {
		return cols.get();
	}
	public void setCols(Integer cols) {
		this.cols.set(cols);
	}
	public IntegerProperty colsProperty() {
		return cols;
	}
	
	@XmlAttribute
	public Integer getCount() {
		return count.get();
	}
	public void setCount(Integer count) {
		this.count.set(count);
	}
	public IntegerProperty countProperty() {
		return count;
	}
	
	@XmlAttribute(name="mode")
	public MotionMode getMode() {
		return mode.get();
	}
	public void setMode(MotionMode mode) {
		this.mode.set(mode);
	}
	public ObjectProperty<MotionMode> modeProperty() {
		return mode;
	}
	
	@XmlAttribute(name="inclDisplay")
	public Boolean isInclDisplay() {
		return inclDisplay.get();
	}
	public void setInclDisplay(Boolean inclDisplay) {
		this.inclDisplay.set(inclDisplay);
	}
	public BooleanProperty inclDisplayProperty() {
		return inclDisplay;
	}
	
	@XmlAttribute(name="interactive")
	@Override
	public Boolean isInteractive() {
		return interactive.get();
	}
	@Override
	public void setInteractive(Boolean interactive) {
			this.interactive.set(interactive);
	}
	@Override
	public BooleanProperty interactiveProperty() {
		return interactive;
	}

	@XmlAttribute(name="collisions")
	public Boolean isCollisions() {
		return collisions.get();
	}
	public void setCollisions(Boolean collisions) {
		this.collisions.set(collisions);
	}
	public BooleanProperty collisionsProperty() {
		return collisions;
	}
	
	@XmlElement(name="agentViewer")
	public ObservableList<NMAgentViewer> getAgentViewers() {
		return agentViewers;
	}
	public void setAgentViewers(ObservableList<NMAgentViewer> agentViewers) {
		this.agentViewers = agentViewers;
	}
	@Override
	public NMAgentViewer getAgentViewer(int index) {
		// Grows the list on demand. With 0 viewers, index 2 adds three new viewers and returns the
		// third. A negative index adds nothing and then fails in get.
		for (int i = agentViewers.size(); i <= index; i++)
			agentViewers.add(new NMAgentViewer(this));
		return agentViewers.get(index);
	}
	@Override
	public void setAgentViewer(int index, NMAgentViewer display) {
		// Unlike addAgentViewer, this does not set the viewer's source, and index must already be
		// in range.
		agentViewers.set(index, display);
	}
 		
	// Create the basic component.
	//
	@Override
	public void create() {
		
		// Init_Count is added before the rebuild so that it sits at inputs.get(0), which
		// rebuildPins(List, List) copies straight into the new input list.
		NMPinInput pin = new NMPinInput();
		pin.setPin("Init_Count");
		inputs.add(pin);
		
		rebuildPins();
	}
	
	public void initializeHeadless(MainApp mainApp, NMCapsule capsule) {
		// A null view class is passed, so the headless path sets up no view pane.
		initialize(mainApp, capsule, null);
		for (NMAgentViewer display : agentViewers) display.setSource(this);
	}

	// Initialize the basic component.
	//
    @Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		
    	// Initialize the NVComponent with the view pane
    	// and this NMComponent controller.
    	//
		initialize(mainApp, capsule, NVAgentVector.class);
		// Each viewer, including any supplied through setAgentViewers, is pointed back at this
		// component after setup.
		for (NMAgentViewer display : agentViewers) display.setSource(this);
	}
    
    // Use the dropped model as the agent type if this capsule may depend on
    // it and hook pins accordingly; otherwise show an error dialog.
    // 
    @Override
    public boolean processDrop(String name) {
    	NMCapsule capsule = 
    			mainApp.findCapsuleByName(name);
    	
    	// The dropped capsule becomes the agent type only if the owning capsule may depend on it.
    	if (this.capsule.okToDependOn(capsule)) {

			myWrappee.set(capsule);
			// The model name is stored in quotes; for a model named Fish the initializer becomes
			// "Fish", and toNS writes it as the base value.
			initializer.set(String.format("\"%s\"", capsule.getModelName()));
			
			capsule.addWrapper(this);
			rebuildPins();
			
			// The canvas drop flag is raised only after the wrapper link and pins are in place.
			mainApp.getCanvas().dropFlagProperty().set(true);

    		return true;

    	} else {
    		
    		// Create error dialog for invalid nesting.
    		//
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error"); 
	        alert.setHeaderText("AgentVector Error");
			alert.setContentText(String.format(
					"%s cannot be an agent type", name));
	        
			((Stage)alert.getDialogPane().getScene().getWindow())
							.setAlwaysOnTop(true);

	        alert.showAndWait();
	        
    		return false;
    	}
    }
    
	@Override
	public NMComponent<NVAgentVector> duplicate(
			Collection<NMComponent<?>> selection, 
			Map<NMComponent<?>, NMComponent<?>> copies) {
		NMAgentVector dup = (NMAgentVector)super.duplicate(selection, copies);
		
		dup.setRows(getRows());
		dup.setCols(getCols());
		
		dup.setCount(getCount());
		dup.setMode(getMode());
		
		dup.setInteractive(isInteractive());
		dup.setInclDisplay(isInclDisplay());
		dup.setCollisions(isCollisions());
		
		// Any viewers the copy already holds are dropped, so it ends with exactly one duplicate
		// per original viewer, in the same order.
		dup.agentViewers.clear();
		for (NMAgentViewer display : agentViewers) {
			dup.agentViewers.add(display.duplicate(dup, selection, copies));
		}
		return dup;
	}
	
    @Override
	public void rebuildPins(List<String> fullNames, List<String> usedNames) {

		List<NMPinInput> holding = new ArrayList<NMPinInput>();
    	
		// Remove connections for pins that are no longer valid, i.e.
		// are not in the model list, when the view is available.
		//
		for (NMPinInput pin : inputs) {
			
			String name = pin.getPin();
			// Init_Count is not backed by the wrapped model, so it is never cleared here.
			if (name.equals("Init_Count")) continue;
			
			// An input whose name the new model lacks always loses its value. Its capsule
			// connection is removed only when a view exists and a hook with that name is found.
			if (!fullNames.contains(name) &&
					this.getPCView() != null) {
				PinPoint hook = this.getPCView().getPin(name);
				if (hook != null && pin.getValue() != null) {
					capsule.removeConnection(pin.getValue().getName(), hook.getName());
				}
				pin.setValue(null);
			}
		}
		
		// Now remove rendering connections with the pin cells that 
		// are not in either pin list. Make sure to exclude the 
		// Init_Count and AData pins, which are not backed by the model.
		//
		for (PinPoint pinPoint : this.getPins.get()) {
			
			String pin = pinPoint.getPin();
			// Pins kept in either list, together with the Init_Count and AData pins, keep their
			// rendered connections.
			if (pin.equals("Init_Count")) continue;
			if (pin.equals("AData")) continue;

			if (fullNames.contains(pin) ||
				usedNames.contains(pin)) continue;
			
			MainApp.disconnectPin(pinPoint, capsule);
		}		
		
		// Now, for each pin attached to the new model, check whether the
		// input already exists (from before), or create a new input.
		//
		holding.add(inputs.get(0));
			
		// Each model name gets a new input whose value is copied from the old input of the same
		// name, so wiring survives a rebuild. Old inputs [Init_Count, Speed set to x] with names
		// [Speed, Size] give [Init_Count, Speed set to x, Size unset]. The first input is carried
		// over just before this loop, so inputs must not be empty.
		for (String name : fullNames) {
			
			if (name.equals("Init_Count")) continue;
			NMPinInput pin = new NMPinInput(
					name, null, null, this, mainApp);
			pin.setBindings();
			
			for (NMPinInput old : inputs) {
				
				if (old.getPin().equals("Init_Count")) continue;
				if (old.getPin().equals(pin.getPin())) {
					
					if (pin.getValue() != old.getValue())
						pin.setValue(old.getValue());
					break;
				}
			}
			holding.add(pin);
		}
				
		// Finally, set the inputs, create the outputs, refresh if needed
		//
		setInputs(holding);
		// The inputs are set before the outputs are created, then the pins are initialized and the
		// capsule's display is refreshed if it is current.
		createPins();
		
		initializePins.run();
		mainApp.refreshIfCurrent(capsule);
	}
    
	public void addAgentViewer(NMAgentViewer viewer) {		
		// The source is set before the viewer is added, so list listeners already see a linked
		// viewer.
		viewer.setSource(this);
		agentViewers.add(viewer);
	}

	// Encode the current component as script source.
	//
	@Override
	public void toNS(StringBuffer b, int inset, Capturing contracts) {

		super.toNS(b, inset, contracts);
		line(b, inset, "base: %s,", 		initializer.get());
		line(b, inset, "count: %d,",		count.get());
		line(b, inset, "rows: %d,", 		getRows());
		line(b, inset, "cols: %d,", 		getCols());
		line(b, inset, "collisions: %s,",	isCollisions());
		// Any mode other than CONTINUOUS is written as discrete.
		line(b, inset, "motion: \"%s\",", 	
				mode.get() == MotionMode.CONTINUOUS ? 
						"continuous" : "discrete");
		
		// Only the first viewer is named as the display, even when more exist.
		if (agentViewers.size() > 0)
			line(b, inset, "display: \"%s\",", 	
					agentViewers.get(0).getName());
					
		if (inputs.size() > 0) {

			line(b, inset, "pins: {");
			
			for (int i = 0; i < inputs.size(); i++) {

				String name = inputs.get(i).getPin();
				boolean skip = false;
				// Only interactive viewers are checked, in list order, and the first match wins.
				// An Init_Count that has a value goes to that viewer's agentInit, and an input
				// named like a viewer's out pin goes to its aColorIn. j stays below the list size,
				// so getAgentViewer never grows the list here.
				for (int j = 0; j < agentViewers.size(); j++) {
					if (!getAgentViewer(j).isInteractive()) continue;					

					if (name.equals("Init_Count") && 
							inputs.get(i).getValue() != null) {

						line(b, inset + INDENT, "%s: \"this.Super.%s.agentInit\",", 
								name, getAgentViewer(j).getName());
					
						skip = true;
						break;
					}
					
					if (name.equals(getAgentViewer(j).getOutPin())) {

						line(b, inset + INDENT, "%s: \"this.Super.%s.aColorIn\",", 
								name, getAgentViewer(j).getName());
						
						skip = true;
						break;
					}
				}
				
				if (skip == false) {

					NMPinInput pinInput = inputs.get(i);
					
					// Any other input is written only if it has a value or its value name resolves
					// to a point; otherwise it is left out of the pins block.
					if (pinInput.getValue() != null ||
							pointFromName(pinInput.getValueName(), 
									mainApp, capsule, true) != null)
						line(b, inset + INDENT, "%s: \"this.Super.%s\",", 
								name, pinInput.getValueName());
				}
			}
			line(b, inset, "},");
		}
	}
	
	@Override
	public ObservableList<String> getInPins() {

		ObservableList<String> result = FXCollections.observableArrayList();
		// Init_Count always comes first, followed by the wrapped model's input pins when a model
		// is set.
		result.add("Init_Count");
		
		if (myWrappee.get() == null) return result;
		result.addAll(myWrappee.get().getInPins());
		return result;
	}
	
	@Override
    public ObservableList<String> getViewables() {
		
		// With no wrapped model there is nothing to view, so an empty list is returned.
		if (myWrappee.get() == null) 
				return FXCollections.observableArrayList();
		return myWrappee.get().getViewables();
		
	}
	
	@Override
	public ObservableList<String> getOutPins() {

		ObservableList<String> result = FXCollections.observableArrayList();
		// AData always comes first among outputs, followed by the wrapped model's outputs.
		result.add("AData");
		
		if (myWrappee.get() == null) return result;
		result.addAll(myWrappee.get().getOutPins());
		return result;
	}
	
	@Override
	public NMHeadless getDisplay() {
		// There is no single display; the viewers are reported through getDisplays instead.
		return null;
	}
	
	// Return any displays that must be rendered.
	//
	@Override
	public Collection<NMHeadless> getDisplays() {
	
		ArrayList<NMHeadless> result = new ArrayList<NMHeadless>();
		
		// When inclDisplay is false the result is empty however many viewers exist.
		if (isInclDisplay()) {
			for (NMAgentViewer display : agentViewers) {
				result.add(display);
			}
		}
		return result;
	}
	
    @Override
	@XmlTransient
	public NMComponent<?> getContainer() {
		return container;
	}
	
	public <T> void setContainer(NMComponent<?> container) {	
		this.container = container;
	}

	// Put any associated plots in the collection.
	//
	@Override
	public void getMultiGraphs(Collection<Pair<NMGraph, Object>> result) {
		// Graph lookup is delegated to getMultiObjects with the NMGraph type.
		getMultiObjects(result, NMGraph.class);
	}
	
	@Override
	public void getMultiSliders(Collection<Pair<NMSlider, Object>> result) {
		
		// Sliders are collected only when the wrapped model is a capsule, and each is paired with
		// that capsule.
		if (!(myWrappee.get() instanceof NMCapsule)) return;		
		NMCapsule model = (NMCapsule)myWrappee.get();
				
		for (NMSlider s: model.getComp(NMSlider.class)) {
		
			result.add(new Pair<NMSlider, Object>(s, model));
		}
	}
	
	@Override
	public void getMultiSpinners(Collection<Pair<NMSpinner, Object>> result) {
		
		// Same rule as for sliders: spinners come only from a wrapped capsule, paired with it.
		if (!(myWrappee.get() instanceof NMCapsule)) return;		
		NMCapsule model = (NMCapsule)myWrappee.get();
				
		for (NMSpinner s: model.getComp(NMSpinner.class)) {
		
			result.add(new Pair<NMSpinner, Object>(s, model));
		}
	}
	
	@Override
	public void getMultiToggles(Collection<Pair<NMToggle, Object>> result) {
		
		// Toggles follow the same rule, each paired with the wrapped capsule.
		if (!(myWrappee.get() instanceof NMCapsule)) return;		
		NMCapsule model = (NMCapsule)myWrappee.get();
				
		for (NMToggle s: model.getComp(NMToggle.class)) {
		
			result.add(new Pair<NMToggle, Object>(s, model));
		}
	}

	public void setAgentViewerSize(Integer size) {
			
		// Grows by appending new viewers or shrinks by removing from the end. Size 3 on a list of
		// 5 removes indices 4 and then 3. A null size throws NullPointerException when it is
		// unboxed.
		if (size > agentViewers.size()) {
			for (int i = agentViewers.size(); i < size; i++) {
				agentViewers.add(new NMAgentViewer(this));
			}
		} else if (size < agentViewers.size()) {
			for (int i = agentViewers.size() - 1; i >= size; i--) {
				agentViewers.remove(i);
			}
		}
	}
	
	@Override
	public Object getIndex(NMAgentViewer display) {
		// Returns the boxed position, or -1 when the viewer is not in the list.
		return agentViewers.indexOf(display);
	}
	
	@Override
	@XmlTransient
	public NVComponent<?> getFullView() {
		return fullView;
	}
	public void setFullView(NVComponent<?> fullView) {
		this.fullView = fullView;
	}
}
