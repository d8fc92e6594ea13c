/*
 * Models a discrete-state component: an enumeration (dsGroup) supplies the possible states, an
 * initial expression picks the starting state, and each StateNext pairs a state name with the
 * expression for its next state. initCodeManagers (run from setCurrent) or reTool builds one code
 * manager per expression, and setOthers links each manager to its siblings. disableChange, touch
 * and cleanup then fan out over the init manager and the next managers, so those managers must
 * already exist. toNS writes the group, state count, names, initial expression and a next map,
 * filling blank expressions with defaults.
 */
package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.util.CodeManager;
import nova.util.CanvasConnectorManager;
import nova.view.CanvasController;
import nova.view.components.NVDiscreteState;

/**
 * A group of discrete states with an initial expression and a next
 * expression per state
 */
@XmlRootElement(name = "DiscreteState")
public class NMDiscreteState extends NMConnectorTarget<NVDiscreteState> implements ConnectorSource, Initializable {

	// content
	/** State group initial distribution */
	private StringProperty initial;

	/** State group next distribution */
	private ObservableList<StateNext> stateNexts;

	/** State group specification */
	private ObjectProperty<NMEnum> dsGroup;

	/** the initial expr manager */
	private CodeManager initManager;

	/** the next expr managers */
	private CodeManager[] nextManagers;

	/**
	 * Constructor
	 */
	public NMDiscreteState() {
		super();
		componentType = ComponentType.DISCRETE;

		// The default instance starts with no StateNext entries, an empty initial and no enum, so
		// getStateSize is 0 until a dsGroup is set.
		List<StateNext> nil = Arrays.asList(new StateNext[0]);
		init(nil, "", null);
	}

	/**
	 * Data init.
	 * @param nexts init list of StateNext
	 * @param init	init mass function
	 * @param ds	state enumerator
	 */
	public void init(Collection<StateNext> nexts, String init, NMEnum ds) {
		// Each call replaces all three properties with new objects, so listeners attached earlier
		// (for example by dirtify in initialize) remain on the old objects.
		stateNexts = FXCollections.observableArrayList();
		stateNexts.addAll(nexts);
		initial = new SimpleStringProperty(init);
		dsGroup = new SimpleObjectProperty<NMEnum>(ds);
	}

	@XmlElement(name = "stateNext")
	public ObservableList<StateNext> getStateNexts() {
		return stateNexts;
	}

	public void setStateNexts(ObservableList<StateNext> stateNexts) {
		this.stateNexts = stateNexts;
	}

	@Override
	@XmlElement(name = "initial")
	public String getInitial() {
		return initial.get();
	}

	public void setInitial(String exp) {
		initial.set(exp);
	}

	public StringProperty initialProperty() {
		return initial;
	}

	@XmlElement(name = "dsGroup")
	public NMEnum getDsGroup() {
		return dsGroup.get();
	}

	public void setDsGroup(NMEnum ds) {
		dsGroup.set(ds);
	}

	public ObjectProperty<NMEnum> dsGroupProperty() {
		return dsGroup;
	}

	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		initialize(capsule);
		setView(new NVDiscreteState());
		setMainApp(mainApp);

		dirtify(capsule, dsGroup, initial);
	}

	@Override
	public NMComponent<NVDiscreteState> duplicate(
			Collection<NMComponent<?>> others,
			Map<NMComponent<?>, NMComponent<?>> dupMap) {
		// Each StateNext is copied through its own duplicate, so the copy's expressions are
		// independent, while the NMEnum object itself is shared by reference.
		NMDiscreteState ng = ((NMDiscreteState) super.duplicate(name.get(), others, dupMap));
		ObservableList<StateNext> toStateNexts = FXCollections
				.observableArrayList();
		toStateNexts.addAll(getStateNexts().stream()
				.map(last -> last.duplicate())
				.toArray(i -> new StateNext[i]));

		ng.init(toStateNexts, getInitial(), getDsGroup());
		return ng;
	}

	@XmlTransient
	public List<String> getStateNames() {
		List<String> stateNames = new ArrayList<String>();
		for (StateNext sn : this.getStateNexts()) {
			stateNames.add(sn.getState());
		}
		return stateNames;
	}

	@XmlTransient
	public int getStateSize() {
		// Without an enum there are zero states, so the manager loops in this class do not run.
		if (getDsGroup() == null) {
			return 0;
		}
		return getDsGroup().size();
	}

	@Override
	public void disableChange(boolean disable) {
		// initManager is created only by initCodeManagers or reTool, so calling this earlier
		// throws a NullPointerException.
		initManager.disableChange(disable);
		for (CodeManager nextManager : this.nextManagers) {
			nextManager.disableChange(disable);
		}
	}

	@Override
	public void touch() {
		initManager.touch();
		for (CodeManager nextManager : this.nextManagers) {
			nextManager.touch();
		}
	}

	@Override
	public void reTool(Map<String, String> varMap) {
		// The existing nextManagers array is reused, so initCodeManagers must have sized it first,
		// and stateNexts must hold at least getStateSize entries.
		initManager = new CodeManager(initial, this, varMap);
		for (int i = 0; i < this.getStateSize(); i++) {
			nextManagers[i] = new CodeManager(
					stateNexts.get(i).next, 
					this,
					varMap);
		}
		setOthers();
	}

	@Override
	public void cleanup() {
		initManager.cleanup();
		for (int i = 0; i < this.getStateSize(); i++) {
			nextManagers[i].cleanup();
		}
	}

	@Override
	public void toNS(StringBuffer sb, int level, Capturing captureFunc) {
		super.toNS(sb, level, captureFunc);
		toNS1(sb, captureFunc, level);
	}
	
	public void toNS1(StringBuffer sb, Capturing captureFunc, Integer level) {
		// Entries inside the next map, and multi-line expressions, are indented one INDENT step
		// deeper than this component's own lines.
		int newLevel = level + INDENT;
		line(sb, level, "dsGroup: \"%s\",", getDsGroup());
		line(sb, level, "stateSize: %d,", getStateSize());
		line(sb, level, "stateNames: %s,", arrayify(getStateNames().size(), getStateNames(), true));
		String init = getInitial();
		String cInit;
		if (init != null && !init.isEmpty()) {
			cInit = cleanExp(getInitial(), newLevel, captureFunc);
		} else {
			// A blank initial falls back to the enum's first element as a quoted literal, which
			// requires a dsGroup with at least one element; elements "sun rain" give initial:
			// "sun".
			cInit = String.format("\"%s\"", getDsGroup().getElements().get(0));
		}
		line(sb, level, "initial: %s,", cInit);
		line(sb, level, "next: {");
		buildNext(sb, newLevel, captureFunc);
		line(sb, level, "},");
	}

	private void buildNext(StringBuffer sb, Integer newLevel, Capturing captureFunc) {
		for (StateNext stateNext : stateNexts) {
			String next = stateNext.getNext();
			String exp;
			// A blank next expression is replaced by the state's own name, so state rain with an
			// empty next writes rain: rain.
			if (next != null && !next.isEmpty()) {
				exp = next;
			} else {
				exp = stateNext.getState();
			}
			line(sb, newLevel, "%s: %s,", stateNext.getState(),
					cleanExpRaw(exp, newLevel, captureFunc));
		}
	}

	@Override
	public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus loc) {
		return getView().getSweetXCenter(loc);
	}

	@Override
	public NumberBinding getSweetYCenter() {
		return getView().getSweetYCenter();
	}

	@Override
	public CodeManager getCodeManager() {
		return initManager;
	}

	/**
	 * Old managers are uninstalled before new ones are created over the same initial and next
	 * properties.
	 */
	public void initCodeManagers() {
		if (initManager != null) {
			initManager.unInstall();
		}
		initManager = new CodeManager(initial, this);
		if (this.nextManagers != null) {
			for (CodeManager nextManager : this.nextManagers) {
				if (nextManager != null) {
					nextManager.unInstall();
				}
			}
		}
		// The array length comes from the enum size, not from the number of StateNext entries.
		this.nextManagers = new CodeManager[this.getStateSize()];
		for (int i = 0; i < this.getStateSize(); i++) {
			nextManagers[i] = new CodeManager(
					stateNexts.get(i).next, 
					this);
		}
		setOthers();
	}

	/**
	 * The init manager sees every next manager, and next manager i sees the init manager followed
	 * by every next manager except itself; with three states, manager 1 gets [init, next0, next2].
	 */
	private void setOthers() {
		initManager.setOthers(nextManagers);
		List<CodeManager> others = new ArrayList<CodeManager>();
		for (int i = 0; i < this.getStateSize(); i++) {
			// init is put first
			others.add(this.initManager);
			for (int j = 0; j < this.getStateSize(); j++) {
				if (j != i) {
					others.add(nextManagers[j]);
				}
			}
			this.nextManagers[i].setOthers(others.toArray(new CodeManager[0]));
			// The list is reused on each pass, so it is cleared once its contents have been copied
			// into the array.
			others.clear();
		}
	}

	@Override
	public void setCurrent(CanvasController canvasCtrl) {
		// The view is initialized before the code managers are rebuilt.
		this.view.init(this, mainApp, canvasCtrl, this.getX(), this.getY());
		this.initCodeManagers();
	}

	/**
	 * StateNext class
	 * 
	 */
	@XmlRootElement(name = "StateNext")
	public static class StateNext {

		/** this state */
		StringProperty state = new SimpleStringProperty(""); 

		/** next exp for the state, if any */
		StringProperty next = new SimpleStringProperty("");

		/** empty constructor */
		public StateNext() {
		}

		/**
		 * Constructor
		 * @param state 	 name
		 */
		public StateNext(String state) {
			this.setState(state);
		}

		@XmlAttribute(name = "state")
		public String getState() {
			return this.state.get();
		}

		public void setState(String s) {
			this.state.set(s);
		}

		public StringProperty stateProperty() {
			return state;
		}

		@XmlElement(name = "next")
		public String getNext() {
			return this.next.get();
		}

		public void setNext(String n) {
			this.next.set(n);
		}

		public StringProperty nextProperty() {
			return next;
		}

		/**
		 * The copy gets fresh properties holding the same strings, with no bindings carried over.
		 */
		public StateNext duplicate() {
			StateNext sn = new StateNext();
			sn.setState(getState());
			sn.setNext(getNext());
			return sn;
		}

		public void unbind() {
			stateProperty().unbind();
			nextProperty().unbind();
		}
	}
}
