package plugins;

import common.Capturing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMPlugIn;
import nova.project.NMCapsule;
import nova.view.components.NVPlugIn;

import plugins.discretestate.NVDiscreteState;

/**
 * The Class NMDiscreteState holds the data  for plug-in DiscreteState.
 *
 */
@XmlRootElement(name = "DiscreteState")
public class NMDiscreteState extends NMPlugIn {
	
	/** The number of states. */
	private IntegerProperty stateSize;
	
	/** The list with the next state of each state. */
	private ObservableList<StateNext> stateNexts;
	
	/** The initial state. */
	private StringProperty initial;
	
	/**
	 * Instantiates a new NMDiscreteState.
	 */
	public NMDiscreteState() {
		// The default is a two-state machine named "0" and "1" with an empty initial state and no
		// next states set.
		super();
		componentType = ComponentType.PLUGIN;
		init(2, Arrays.asList(new StateNext("0"), new StateNext("1")), "");
	}
	
	/**
	 * Initialize.
	 *
	 * @param stateSize the state size
	 * @param stateNexts the list of states and their next states
	 * @param initial the initial state.
	 */
	public void init(Integer stateSize, Collection<StateNext> stateNexts, String initial) {
		// The state count is kept on its own and is not derived from the list, so the two can
		// disagree unless the UI keeps them in step.
		this.stateSize = new SimpleIntegerProperty(stateSize);
		// The list passed in is copied into a new observable list, so the caller's collection is
		// not shared.
		this.stateNexts = FXCollections.observableArrayList();
		this.stateNexts.addAll(stateNexts);
		this.initial = new SimpleStringProperty(initial);
	}

	/**
	 * StateSizeProperty for adaptation to UI.
	 *
	 * @return the state size
	 */
	@XmlAttribute(name="statesize")
	public Integer getStateSize() {
		return stateSize.get();
	}

	/**
	 * Sets the state size.
	 *
	 * @param stateSize the new state size
	 */
	public void setStateSize(Integer stateSize) {
		this.stateSize.set(stateSize);
	}

	/**
	 * StateSize.
	 *
	 * @return the integer property
	 */
	public IntegerProperty stateSizeProperty() {
		return stateSize;
	}

	/**
	 * StateNextsProperty for adaptation to UI.
	 *
	 * @return the state next table
	 */
	@XmlElement(name="stateNext")
	public ObservableList<StateNext> getStateNexts() {
		return stateNexts;
	}

	/**
	 * Sets the state next list.
	 *
	 * @param stateNexts the new list
	 */
	public void setStateNexts(ObservableList<StateNext> stateNexts) {
		// Unlike init, this stores the given list as is, so the caller and this component share it
		// afterwards.
		this.stateNexts = stateNexts;
	}
	
	/**
	 * Gets the initial value.
	 *
	 * @return the initial value
	 */
	@XmlElement(name="initial")
	public String getInitial() {
		return initial.get();
	}

	/**
	 * Sets the initial value.
	 *
	 * @param initial the new initial value
	 */
	public void setInitial(String initial) {
		this.initial.set(initial);
	}
	
	/**
	 * InitialProperty.
	 *
	 * @return the string property
	 */
	public StringProperty initialProperty() {
		return initial;
	}
	
	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#initialize(nova.MainApp, nova.project.NMCapsule)
	 */
	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		super.initialize(mainApp, capsule);
		if (view == null) setView(new NVDiscreteState());
	}
	
	/* (non-Javadoc)
	 * @see nova.model.components.NMPlugIn#duplicate(java.util.Collection, java.util.Map)
	 */
	@Override
	public NMComponent<NVPlugIn> duplicate(Collection<NMComponent<?>> componentList, Map<NMComponent<?>, NMComponent<?>> duplicates) {
		// The copy keeps the same name, since this super overload takes the name explicitly.
		NMDiscreteState dup = (NMDiscreteState) super.duplicate(name.get(), componentList, duplicates);
		// Each StateNext is copied into a new object, so original and copy hold separate rows.
		ObservableList<StateNext> stateNexts = FXCollections.observableArrayList();
		for (StateNext sn : getStateNexts()) {
			StateNext copy = new StateNext(sn.getState());
			copy.setNext(sn.getNext());
			stateNexts.add(copy);
		}
		dup.init(getStateSize(), stateNexts, getInitial());
		return dup;
	}
	
	/**
	 * Gets the state names.
	 *
	 * @return the state names
	 */
	@XmlTransient
	public List<String> getStateNames() {
		List<String> list = new ArrayList<String>();
		for (StateNext sn: getStateNexts()) {
			list.add(sn.getState());
		}
		return list;
	}
	
	/* (non-Javadoc)
	 * @see nova.model.components.NMComponent#toJSON(java.lang.StringBuffer, common.Capturing, java.lang.Integer[])
	 */
	@Override
	public void toJSON(StringBuffer sb, Capturing w, Integer... indents) {
		super.toJSON(sb, w, indents);
		toJSON1(sb, w, indents);
	}
	
	/**
	 * Writes properties specific for this component to StringBuffer in JSON format
	 */
	public void toJSON1(StringBuffer sb, Capturing w, Integer... indents) {
		int iMyIndent = indents[0];
		int iGuiIndent = indents[1];
		int iNextIndent = iGuiIndent + 4;

		line(sb, iGuiIndent, "stateSize: %d,", getStateSize());
		// The state names are listed in list order, with the size passed as the array length.
		line(sb, iGuiIndent, "stateNames: %s,", arrayify(getStateNames().size(), getStateNames(), true));
		// The initial expression goes through cleanExp with the capturing wrapper instead of being
		// quoted as a literal.
		line(sb, iGuiIndent, "initial: %s,", cleanExp(getInitial(), iGuiIndent, w));
		line(sb, iGuiIndent,  "next: {");
		buildNext(sb, iNextIndent, w);
		line(sb, iGuiIndent,  "},");
		
		line(sb, iMyIndent, "},");
	}
	
	/**
	 * Builds the next states mapping.
	 *
	 * @param sb the string buffer
	 * @param iNextIndent the indentation value.
	 */
	private void buildNext(StringBuffer sb, Integer iNextIndent, Capturing w) {
		for (StateNext pair : stateNexts) {
			// A state with a null or empty next maps to itself, so an unfilled row keeps the
			// machine in that state.
			String next = pair.getNext() != null && !pair.getNext().isEmpty() ? pair.getNext() : pair.getState();
			// Each state becomes a key, with its next expression written through cleanExpRaw.
			line(sb, iNextIndent, "%s: %s,", pair.getState(), cleanExpRaw(next, iNextIndent, w));
		}
	}
	
	/**
	 * The Class StateNext.
	 */
	@XmlRootElement(name = "StateNext")
	public static class StateNext {
		
		/** The state. */
		StringProperty state = new SimpleStringProperty("");
		
		/** The next state. */
		StringProperty next = new SimpleStringProperty("");
		
		/**
		 * Instantiates a new state next.
		 */
		public StateNext() {}
		
		/**
		 * Instantiates a new state next.
		 *
		 * @param state the state
		 */
		public StateNext(String state) {
			setState(state);
		}
		
		/**
		 * Gets the state.
		 *
		 * @return the state
		 */
		@XmlAttribute(name="state")
		public String getState() {
			return state.get();
		}

		/**
		 * Sets the state.
		 *
		 * @param state the new state
		 */
		public void setState(String state) {
			this.state.set(state);
		}

		/**
		 * State.
		 *
		 * @return the string property
		 */
		public StringProperty stateProperty() {
			return state;
		}

		/**
		 * Gets the next state.
		 *
		 * @return the next state
		 */
		@XmlElement(name="next")
		public String getNext() {
			return next.get();
		}

		/**
		 * Sets the next.
		 *
		 * @param next the new next
		 */
		public void setNext(String next) {
			this.next.set(next);
		}

		/**
		 * Next.
		 *
		 * @return the string property
		 */
		public StringProperty nextProperty() {
			return next;
		}
		
		/**
		 * Releases any UI bindings on both fields so a row can be reused or dropped without still
		 * following a table editor.
		 */
		public void unbind() {
			stateProperty().unbind();
			nextProperty().unbind();
		}
		
	}
}
