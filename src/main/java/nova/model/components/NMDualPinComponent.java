/*
 * Combines two headless pin components, top (index 0) and bottom (index 1), into one canvas
 * component whose name, pins and lifecycle calls delegate to them. init must run first to set the
 * tags and both parts. initialize then sets up each part, shares its name-to-pin map, and binds
 * the part's names to this component's name. Per-index methods forward to comps[index], and touch,
 * reInit, reTool and getDependents act on both parts. Pin lookup by drop type routes vectors to
 * the top map and matrices and nets to the bottom map.
 */
package nova.model.components;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVComponent;
import nova.view.components.NVDualPinComponent;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;

/**
 * 
 * An abstract base class for a snapper component with two pin components
 * 
 * @param <T> the view type
 */
public abstract class NMDualPinComponent<T extends NVComponent<?>> extends NMComponent<T>
implements Pinnable{

	/**
	 * These maps are placeholders: initialize replaces each one with the map owned by the matching
	 * part, so both objects then see the same pins.
	 */
	protected HashMap<String, PinPoint>[] nameToPin = new HashMap[] { 
			new HashMap<String, PinPoint>(), 
			new HashMap<String, PinPoint>() };

	/**
	 * Slot 0 is the top part and slot 1 the bottom part; index parameters throughout are expected
	 * to be 0 or 1.
	 */
	protected NMPinComponent<?>[] comps = new NMPinComponent[2];

	/** Labels for the two PinComponent parts */
	protected String[] tags;

	protected ObservableList<String> getTopInPins() {
		return comps[0].getInPins();
	}

	protected ObservableList<String> getTopOutPins() {
		return comps[0].getOutPins();
	}

	protected ObservableList<String> getBotInPins() {
		return comps[1].getInPins();
	}

	protected ObservableList<String> getBotOutPins() {
		return comps[1].getOutPins();
	}

	protected void init(NMPinComponent<?> topComp, NMPinComponent<?> botComp,
			String topTag, String botTag) {
		tags = new String[] {topTag, botTag};
		// Both parts are marked headless before they are stored.
		topComp.headless = true;
		botComp.headless = true;
		this.setTopComp(topComp);
		this.setBotComp(botComp);
	}

	protected NMPinComponent<?> getTopComp() {
		return comps[0];
	}

	protected void setTopComp(NMPinComponent<?> snap) {
		comps[0] = snap;
	}

	protected NMPinComponent<?> getBotComp() {
		return comps[1];
	}

	protected void setBotComp(NMPinComponent<?> snap) {
		comps[1] = snap;
	}

	public void initialize(MainApp mainApp, NMCapsule capsule, Class<T> viewClass) {
		initialize(capsule);

		for (int index = 0; index<2; index++) {
			// Each part is initialized before its nameToPin map is read on the next line.
			comps[index].initialize(mainApp, capsule, null);
			nameToPin[index] = comps[index].nameToPin;
			// A parent named filter with tag in yields a part named filter_in, and both the name
			// and the name base follow later renames of the parent.
			comps[index].nameProperty().bind(
					nameProperty().concat("_" + tags[index]));
			comps[index].nameBaseProperty().bind(
					nameProperty().concat("_" + tags[index]));
		}

		// A view is created only if none exists; if reflection fails, the stack trace is printed
		// and the view stays null.
		if (view == null) {
			// create fresh view
			try {
				setView(viewClass.newInstance());
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		setMainApp(mainApp);
	}

	@Override
	public NMComponent<T> duplicate(
			Collection<NMComponent<?>> others,
			Map<NMComponent<?>, NMComponent<?>> dupMap) {
		// The copy gets a random name derived from this name base, each part is duplicated on its
		// own, and the view then copies its pinned layout onto the copy.
		NMDualPinComponent<T> nvcDuplicate = ((NMDualPinComponent<T>) super.duplicate(
				NVUtil.randomName(getNameBase(), capsule),
				others, dupMap));
		nvcDuplicate.setTopComp(
				(NMPinComponent<?>) getTopComp().duplicate(others, dupMap));
		nvcDuplicate.setBotComp(
				(NMPinComponent<?>) getBotComp().duplicate(others, dupMap));
		this.getPCView().duplicatePinned(nvcDuplicate);
		return nvcDuplicate;
	}

	public String getInitializer(int index) {
		return comps[index].getInitializer();
	}

	public StringProperty initializerProperty(int index) {
		return comps[index].initializerProperty();
	}

	public ObservableList<NMPinInput> getInputs(int index) {
		return comps[index].getInputs();
	}

	public ObservableList<String> getInPins(int index) {
		// Any index other than 0 selects the bottom part, and the same holds in getOutPins.
		if (index == 0) {
			return getTopInPins();
		} else {
			return getBotInPins();
		}
	}

	public ObservableList<String> getOutPins(int index) {
		if (index == 0) {
			return getTopOutPins();
		} else {
			return getBotOutPins();
		}
	}

	public void disconnect(ValueSource vs) {
		for (int i = 0; i<2; i++) {
			// Every pin of both parts is removed from the canvas connector manager for this value
			// source.
			for (PinPoint pin : this.getPins(i).values()) {
				disconnect(vs, pin);
			}
		}
	}

	public void connect(ValueSource vs, PinPoint pp) {
		mainApp.getCanvas().getConnectorManager().addConnection(vs, pp);
	}

	public void disconnect(ValueSource vs, PinPoint pp) {
		mainApp.getCanvas().getConnectorManager().removeConnection(vs, pp);
	}

	public void renamePin(int index, String oldName, String newName) {
		this.getPCView().renamePin(index, oldName, newName);
	}

	public Map<String, PinPoint> getPins(int index) {
		return nameToPin[index];
	}

	/**
	 * Dependent capsules
	 */
	public Collection<NMCapsule> getDependents() {
		// Using a set means a capsule needed by both parts appears only once.
		HashSet<NMCapsule> recur = new HashSet<NMCapsule>();
		recur.addAll(getTopComp().getDependents());
		recur.addAll(getBotComp().getDependents());
		return recur;
	}

	public void initDependent(MainApp mainApp) {
		for (int index = 0; index<2; index++) {
			comps[index].initDependent(mainApp);
		}
	}

	@Override
	public void touch() {
		getTopComp().touch();
		getBotComp().touch();
	}

	/**
	 * Re-initialization
	 */
	@Override
	public void reInit() {
		getTopComp().reInit();
		getBotComp().reInit();
	}

	@Override
	public void reTool(Map<String, String> varMap) {
		getTopComp().reTool(varMap);
		getBotComp().reTool(varMap);
	}

	public void rebuildPins(int index) {
		comps[index].rebuildPins();
	}
	
	public void rebuildPins(int index, List<String> inPinNames, List<String> otherNames) {
		comps[index].rebuildPins(inPinNames, otherNames);
	}

	public abstract boolean processDrop(String dropType);

	/**
	 * View binding
	 */
	@Override
	public void setCurrent(CanvasController canvasCtrl) {
		this.getPCView()
		.initPinned(this, this.mainApp, canvasCtrl, this.getX(), this.getY());
	}

	@Override
	public PinPoint getPin(String pinName, String dropType) {
		// vectors go to the top pins, matrices and nets to the bottom pins;
		// otherwise a straight matching
		if ((dropType.endsWith("_vector"))) { 
			return nameToPin[0].get(pinName);
		} else if(dropType.endsWith("_matrix") || dropType.endsWith("_net")) {
			return nameToPin[1].get(pinName);
		} else {
			return getPin(pinName);
		}
	}

	@Override
	public PinPoint getPin(String pinName) {
		// top pins first, then bottom pins
		PinPoint ret = nameToPin[0].get(pinName);
		if (ret == null) {
			return nameToPin[1].get(pinName);
		} else {
			return ret;
		}
	}

	protected NVDualPinComponent<?> getPCView() {
		// The cast requires the view to be an NVDualPinComponent.
		return (NVDualPinComponent<?>) getView();
	}
}
