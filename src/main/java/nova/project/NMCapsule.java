/*
 * Holds one capsule's model as a JAXB-bound object: components, pins, bindings, canvas
 * connections, phantom lists and dependencies. After unmarshalling, initialize(MainApp) must run
 * before most other methods. It sets mainApp and the registry, resolves the loaded pin names into
 * NMTerm objects, prepares dependencies and reshapes connections to the user's connect mode. Pins
 * are kept twice: as term objects for runtime use and as name lists for saving. Each pin change
 * rewrites the name lists and pushes both to every wrapping pin component. Connections are rebuilt
 * from the canvas connector manager through synchConnect.
 */
package nova.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Pair;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import nova.MainApp;
import nova.model.components.Dependent;
import nova.model.components.NMAgentMaker;
import nova.model.components.NMAgentVector;
import nova.model.components.NMBarChart;
import nova.model.components.NMBinding;
import nova.model.components.NMCellMaker;
import nova.model.components.NMCellMatrix;
import nova.model.components.NMCellMatrix3D;
import nova.model.components.NMChip;
import nova.model.components.NMCodeChip;
import nova.model.components.NMCommand;
import nova.model.components.NMComment;
import nova.model.components.NMComponent;
import nova.model.components.NMComponent.ValueSourceConverter;
import nova.model.components.NMConnectorTarget;
import nova.model.components.NMDiscreteState;
import nova.model.components.NMEvent;
import nova.model.components.NMFlow;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMHistogram;
import nova.model.components.NMMacro;
import nova.model.components.NMNetWorld;
import nova.model.components.NMNodeMaker;
import nova.model.components.NMNodeNetwork;
import nova.model.components.NMPhantomable;
import nova.model.components.NMPhantomable.PhantomList;
import nova.model.components.NMPinComponent;
import nova.model.components.NMPinnedPlugIn;
import nova.model.components.NMPlugIn;
import nova.model.components.NMScatterChart;
import nova.model.components.NMSimMaker;
import nova.model.components.NMSimWorld;
import nova.model.components.NMSimulator;
import nova.model.components.NMSlider;
import nova.model.components.NMSpinner;
import nova.model.components.NMState;
import nova.model.components.NMTable;
import nova.model.components.NMTerm;
import nova.model.components.NMToggle;
import nova.model.components.Wrappable;
import nova.project.util.Dependency;
import nova.util.Arrow;
import nova.util.CanvasConnectorManager;
import nova.util.CanvasConnectorManager.FlowDirection;
import nova.util.CanvasConnectorManager.Locus;
import nova.util.DocRegistry;
import nova.util.MultiLine;
import nova.util.QCurve;
import nova.view.UserPrefs.ConnectMode;

/**
 * Holds the persisted data of a single capsule: its components, pins,
 * bindings, connections, phantom lists and dependencies.
 */
@XmlType(propOrder = { "componentList", "codeModels", "inPins", "outPins", "bindingList", "connection", "phantomLists",
		"dependencies" })
@XmlRootElement(name = "capsule")
public class NMCapsule implements Wrappable {

	// checkDependencies picks a format by the ordinal of a dependency's locus, so the order of
	// these three entries must match that enum's order. Each format takes the target name first,
	// then the source name.
	private static final String[] DepErrorFmt = {
			"Equation for %s must make use of the value of %s\n",
			"Flow Equation for %s must make use of the value of %s\n",
			"Init Equation for %s must make use of the value of %s\n"
	};

	// Saved as the "name" attribute through the annotated setter below.
	private StringProperty modelName = new SimpleStringProperty("Untitled");
	private ComponentListWrapper componentList = new ComponentListWrapper();
	private ObservableList<NMConnection> connections = FXCollections.observableArrayList();
	private BindingListWrapper bindingList = new BindingListWrapper();
	// A main capsule cannot be pinned, reports "main" as its project name, and is the only kind
	// whose term spies are listed by getHeadless.
	private BooleanProperty mainCapsule = new SimpleBooleanProperty(false);
	// The two name lists are what JAXB reads and writes. inPins and outPins hold the matching
	// terms, which are only filled from these names in initialize.
	private ObservableList<String> inPinNames = FXCollections.observableArrayList();
	private ObservableList<String> outPinNames = FXCollections.observableArrayList();
	private ObservableList<NMTerm> inPins = FXCollections.observableArrayList();
	private ObservableList<NMTerm> outPins = FXCollections.observableArrayList();
	// Pin components that wrap this capsule. Each one is told of pin rebuilds and renames, and
	// their types decide isPinable and isChipContents.
	private ObservableList<NMPinComponent<?>> wrappers = FXCollections.observableArrayList();
	private ObservableList<NMCodeModel> codeModels = FXCollections.observableArrayList();
	private ObservableList<PhantomList> phantomLists = FXCollections.observableArrayList();
	private ObservableList<Dependency> dependencies = FXCollections.observableArrayList();
	// Not saved. It is created in initialize, so removeComponent must not be called before then.
	@XmlTransient
	private DocRegistry registry;
	// Stays null until initialize. getInPins and getOutPins treat null as "names not yet
	// resolved".
	private MainApp mainApp;
	// Given this capsule and mainApp in initialize, then passed to each loaded Dependency so it
	// can resolve its ends.
	private ValueSourceConverter converter = new ValueSourceConverter();
	// Changed only through setDirty and clearDirty; nothing else in this class touches it.
	private boolean dirty = false;

	@XmlAttribute(name = "name")
	public void setModelName(String modelName) {
		this.modelName.set(modelName);
	}

	@Override
	public String getModelName() {
		return this.modelName.get();
	}

	@Override
	public StringProperty modelNameProperty() {
		return modelName;
	}

	@XmlAttribute(name = "mainCapsule")
	public Boolean isMainCapsule() {
		return mainCapsule.get();
	}

	public void setMainCapsule(Boolean b) {
		mainCapsule.set(b);
	}

	public BooleanProperty mainCapsuleProperty() {
		return mainCapsule;
	}

	@XmlElement(name = "components")
	public ComponentListWrapper getComponentList() {
		return componentList;
	}

	public void setComponentList(ComponentListWrapper wrapper) {
		componentList = wrapper;
	}

	@XmlElement(name = "bindings")
	public BindingListWrapper getBindingList() {
		return bindingList;
	}

	public void setBindingList(BindingListWrapper wrapper) {
		bindingList = wrapper;
	}

	@XmlElement(name = "connection")
	public ObservableList<NMConnection> getConnection() {
		return connections;
	}

	public void setConnection(ObservableList<NMConnection> connections) {
		this.connections = connections;
	}

	@XmlElement(name = "codemodel")
	public ObservableList<NMCodeModel> getCodeModels() {
		return codeModels;
	}

	public void setCodeModels(ObservableList<NMCodeModel> codeModels) {
		this.codeModels = codeModels;
	}

	@XmlElement(name = "phantomList")
	public ObservableList<PhantomList> getPhantomLists() {
		return phantomLists;
	}

	public void setPhantomLists(ObservableList<PhantomList> phantomLists) {
		this.phantomLists = phantomLists;
	}

	@XmlElement(name = "dependency")
	public void setDependencies(ObservableList<Dependency> dependencies) {
		this.dependencies = dependencies;
	}

	public ObservableList<Dependency> getDependencies() {
		return dependencies;
	}

	@Override
	@XmlElement(name = "inPin")
	public ObservableList<String> getInPins() {
		// Rebuilds the name list on every call, writing out only terms still in this capsule, so
		// pins whose component was removed are dropped on save. Until initialize has resolved the
		// loaded names (a capsule using this one may ask first), they are given back as loaded.
		if (mainApp == null)
			return inPinNames;
		String[] pins = inPins.stream().filter(x -> getComponents().contains(x)).map(x -> x.getName())
				.toArray(String[]::new);
		inPinNames.clear();
		inPinNames.addAll(Arrays.asList(pins));
		return inPinNames;
	}

	public void setInPins(ObservableList<String> pins) {
		this.inPinNames = pins;
	}

	@Override
	@XmlElement(name = "outPin")
	public ObservableList<String> getOutPins() {
		// Output-side counterpart of getInPins, with the same pre-initialize behaviour.
		if (mainApp == null)
			return outPinNames;
		String[] pins = outPins.stream().filter(x -> getComponents().contains(x)).map(x -> x.getName())
				.toArray(String[]::new);
		outPinNames.clear();
		outPinNames.addAll(Arrays.asList(pins));
		return outPinNames;
	}

	public void setOutPins(ObservableList<String> pins) {
		this.outPinNames = pins;
	}

	// Counts the combined list, which holds the loaded components only after the wrapper's
	// afterUnmarshal has run.
	public Integer size() {
		return componentList.size();
	}

	public void addComponent(NMComponent<?> cmp) {
		componentList.addComponent(cmp);
	}

	public Collection<NMComponent<?>> getComponents() {
		return componentList.getAllComponents();
	}

	public void sortComponents() {
		componentList.sortComponents();
	}

	public void addAllComponents(Collection<NMComponent<?>> cmps) {
		componentList.addAllComponents(cmps);
	}

	// Besides dropping the component, unregisters its name and deletes every dependency with it as
	// source or target. Pin lists are left alone; getInPins and getOutPins filter out removed
	// terms when saving.
	public void removeComponent(NMComponent<?> cmp) {
		componentList.removeComponent(cmp);
		registry.unRegister(cmp.getName());
		for (Iterator<Dependency> it = dependencies.iterator(); it.hasNext();) {
			Dependency dep;
			if ((dep = it.next()).getSource().equals(cmp) || dep.getTarget().equals(cmp))
				it.remove();

		}
		// Phantom lists are matched by the component's name, and only the first match is removed.
		for (Iterator<PhantomList> it = getPhantomLists().iterator(); it.hasNext();) {
			PhantomList pl;
			String name = cmp.getName();
			if ((pl = it.next()).getName().equals(name)) {
				it.remove();
				break;
			}
		}
	}

	public Collection<NMBinding> getBindingData() {
		return bindingList.getBindings();
	}

	private void addConnection(Arrow arrow) {
		connections.add(new NMConnection(arrow));
	}

	// Appends the term, then rewrites the name list and notifies wrappers through rebuildPins.
	public void addInPin(NMTerm pn) {
		inPins.add(pn);
		rebuildPins(inPins, inPinNames);
	}

	public void addOutPin(NMTerm pn) {
		outPins.add(pn);
		rebuildPins(outPins, outPinNames);
	}

	// A term that is not a pin returns early, so wrappers are not notified needlessly.
	public void removeInPin(NMTerm pn) {
		if (!inPins.contains(pn))
			return;
		inPins.remove(pn);
		rebuildPins(inPins, inPinNames);
	}

	public void removeOutPin(NMTerm pn) {
		if (!outPins.contains(pn))
			return;
		outPins.remove(pn);
		rebuildPins(outPins, outPinNames);
	}

	// indexOf gives -1 for a term that is not an input pin.
	public int getInPinNo(NMTerm pn) {
		return inPins.indexOf(pn);
	}

	// Output pins are numbered after all input pins. With 2 inputs, the first output pin gets
	// number 0 + 2 = 2.
	public int getOutPinNo(NMTerm pn) {

		return outPins.indexOf(pn) + inPins.size();
	}

	// Unlike addInPin, does not rebuild the name list or notify wrappers.
	public void addInPinObject(NMTerm pn) {
		inPins.add(pn);
	}

	public void addOutPinObject(NMTerm pn) {
		outPins.add(pn);
	}

	// Every term in the capsule re-pins first, then the name list is refilled in place, so holders
	// of that list object see the change. Each wrapper then receives both name lists, not only the
	// one that changed.
	private void rebuildPins(List<NMTerm> lpins, List<String> npins) {
		for (NMTerm pt : getComp(NMTerm.class)) {
			pt.rePin();
		}

		String[] nps = lpins.stream().map(x -> x.getName()).toArray(String[]::new);
		npins.clear();
		npins.addAll(Arrays.asList(nps));
		for (NMPinComponent<?> pw : wrappers)
			pw.rebuildPins(inPinNames, outPinNames);
	}

	/**
	 * Used to determine whether the user can manipulate the pins on this
	 * capsule.
	 */
	public boolean isPinable() {
		// Rule: a main capsule, or one wrapped by any simulator, has fixed pins.
		if (isMainCapsule())
			return false;

		for (NMPinComponent<?> cmp : wrappers)
			if (cmp instanceof NMSimulator)
				return false;

		return true;
	}

	@Override
	public String toString() {
		return getModelName();
	}

	// Judged from the first connection only. No connections gives null, no multiline gives Curve,
	// and otherwise Line.
	public ConnectMode getConnectMode() {
		if (connections == null || connections.size() == 0)
			return null;
		if (connections.get(0).mline == null)
			return ConnectMode.Curve;
		return ConnectMode.Line;
	}

	public String getProjectName() {
		if (isMainCapsule())
			return "main";
		else
			return getModelName();
	}

	public DocRegistry getDocRegistry() {
		return registry;
	}

	// isAssignableFrom also admits subclasses of cls. The result is a new list in component order,
	// so callers may change the capsule while looping over it.
	public <T extends NMComponent<?>> Collection<T> getCompType(Class<T> cls) {
		ArrayList<T> ret = new ArrayList<T>();

		for (NMComponent<?> nmc : getComponents())
			if (cls.isAssignableFrom(nmc.getClass()))
				ret.add((T) nmc);

		return ret;
	}

	public <T extends NMComponent<?>> Collection<T> getComp(Class<T> cls) {
		return getCompType(cls);
	}

	// Same filtering as getCompType, written out for NMSimulator.
	public Collection<NMSimulator> getSimulators() {
		ArrayList<NMSimulator> lst = new ArrayList<NMSimulator>();
		for (NMComponent<?> cmp : getComponents())
			if (cmp instanceof NMSimulator)
				lst.add((NMSimulator) cmp);
		return lst;
	}

	public Collection<NMMacro> getMacros() {
		ArrayList<NMMacro> lst = new ArrayList<NMMacro>();
		for (NMComponent<?> cmp : getComponents())
			if (cmp instanceof NMMacro)
				lst.add((NMMacro) cmp);
		return lst;
	}

	// Bindings live in a Vector that JAXB fills. getBindings returns that live collection, not a
	// copy.
	public static class BindingListWrapper {
		private Vector<NMBinding> bindings = new Vector<NMBinding>();

		public BindingListWrapper() {
		}

		@XmlElement(name = "binding", type = NMBinding.class)
		public Collection<NMBinding> getBindings() {
			return bindings;
		}
	}

	/**
	 * Persisted form of a connection drawn on the canvas.
	 */
	@XmlRootElement(name = "connection")
	public static class NMConnection {
		/**
		 * Ends of the connection, stored by component name.
		 */
		@XmlAttribute
		public String source;
		@XmlAttribute
		public String target;
		@XmlAttribute
		public Locus slocus;
		@XmlAttribute
		public Locus tlocus;
		@XmlAttribute
		public Boolean conArrow;
		/**
		 * Flow direction of the connection.
		 */
		@XmlAttribute
		public FlowDirection direction;

		/**
		 * Copied unchanged from the arrow's getPSource and getPTarget.
		 */
		@XmlAttribute
		public String psource;
		@XmlAttribute
		public String ptarget;

		/**
		 * NMConnections are either MultiLines or QCurves. Usually, one of these
		 * is null.
		 */
		@XmlElement
		public MultiLine mline;
		@XmlElement
		public QCurve qcurve;

		public NMConnection() {
		}

		/**
		 * Copies every attribute from the arrow, including both shape fields, in whatever state
		 * the arrow holds them.
		 */
		public NMConnection(Arrow arc) {
			source = arc.getSource().getName();
			target = arc.getTarget().getName();
			mline = arc.getMultiLine();
			qcurve = arc.getQCurve();
			slocus = arc.getSLocus();
			tlocus = arc.getTLocus();
			direction = arc.getDirection();
			conArrow = arc.isConArrow();
			psource = arc.getPSource();
			ptarget = arc.getPTarget();
		}

		/**
		 * Turns MultiLines into QCurves or vice versa, (or does nothing)
		 * depending on the passed value of cm.
		 */
		public void transition(ConnectMode cm) {
			// The Line case rebuilds from qcurve when mline is null, so one shape must be present.
			// In the Curve case a multiline whose isConArrow is false stays a line, even when
			// curves are preferred.
			switch (cm) {
			case Line:
				if (mline != null)
					return;
				mline = new MultiLine(qcurve.getLcol());
				qcurve = null;
				return;
			case Curve:
				if (qcurve != null)
					return;
				if (mline != null && mline.isConArrow() == false)
					return;
				qcurve = new QCurve(mline.getLcol());
				mline = null;
				break;
			default:
				break;
			}

		}

		@Override
		public String toString() {
			// Prints whichever shape is set, falling back to qcurve when mline is null.
			return String.format("[%s,%s,%s,%s,%s,%s,[%s],%s,%s]", source, target, slocus, tlocus, conArrow, direction,
					(mline == null) ? qcurve : mline, psource, ptarget);
		}
	}

	// Keeps components in three kind-specific vectors for XML, plus a transient combined list that
	// the rest of the capsule reads.
	static class ComponentListWrapper {
		@XmlTransient
		private Vector<NMComponent<?>> allcomps = new Vector<NMComponent<?>>();

		/**
		 * Each element name maps to one component class; loading creates an instance of the class
		 * named by the element.
		 */
		@XmlElements({ @XmlElement(name = "Chip", type = NMChip.class),
				@XmlElement(name = "State", type = NMState.class), @XmlElement(name = "Term", type = NMTerm.class),
				@XmlElement(name = "Flow", type = NMFlow.class), @XmlElement(name = "Command", type = NMCommand.class),
				@XmlElement(name = "Event", type = NMEvent.class),
				@XmlElement(name = "DiscreteState", type = NMDiscreteState.class),
				@XmlElement(name = "CellMatrix", type = NMCellMatrix.class),
				@XmlElement(name = "CellMatrix3D", type = NMCellMatrix3D.class),
				@XmlElement(name = "AgentVector", type = NMAgentVector.class),
				@XmlElement(name = "SimWorld", type = NMSimWorld.class),
				@XmlElement(name = "NodeNetwork", type = NMNodeNetwork.class),
				@XmlElement(name = "NetWorld", type = NMNetWorld.class),
				@XmlElement(name = "CodeChip", type = NMCodeChip.class), @XmlElement(name = "Table", type = NMTable.class),
				@XmlElement(name = "Graph", type = NMGraph.class),
				@XmlElement(name = "Slider", type = NMSlider.class),
				@XmlElement(name = "Spinner", type = NMSpinner.class),
				@XmlElement(name = "Toggle", type = NMToggle.class),
				@XmlElement(name = "Scatterchart", type = NMScatterChart.class),
				@XmlElement(name = "Barchart", type = NMBarChart.class),
				@XmlElement(name = "Histogram", type = NMHistogram.class),
				@XmlElement(name = "Comment", type = NMComment.class), @XmlElement(name = "AgentMaker", type = NMAgentMaker.class),
				@XmlElement(name = "CellMaker", type = NMCellMaker.class),
				@XmlElement(name = "NodeMaker", type = NMNodeMaker.class),
				@XmlElement(name = "SimMaker", type = NMSimMaker.class)
		

				})

		private Vector<NMComponent<?>> components = new Vector<NMComponent<?>>();

		/**
		 * Element names here come from the plug-in classes' own XML declarations, not from this
		 * wrapper.
		 */
		@XmlElementRef
		private Vector<NMPlugIn> plugins = new Vector<NMPlugIn>();

		@XmlElementRef
		private Vector<NMPinnedPlugIn> pinplugins = new Vector<NMPinnedPlugIn>();

		private ComponentListWrapper() {
		}

		public Collection<NMComponent<?>> getAllComponents() {
			return allcomps;
		}

		public Integer size() {
			return allcomps.size();
		}

		/**
		 * JAXB calls this after filling the three vectors. The combined list gets components
		 * first, then plug-ins, then pinned plug-ins.
		 */
		public void afterUnmarshal(Unmarshaller um, Object parent) {
			allcomps.addAll(components);
			allcomps.addAll(plugins);
			allcomps.addAll(pinplugins);
		}

		/**
		 * sort(null) uses natural ordering. Sorting allcomps too means it no longer groups entries
		 * by kind.
		 */
		public void sortComponents() {
			plugins.sort(null);
			pinplugins.sort(null);
			components.sort(null);
			allcomps.sort(null);
		}

		public void addAllComponents(Collection<NMComponent<?>> cmps) {
			for (NMComponent<?> cmp : cmps)
				addComponent(cmp);
		}

		/**
		 * Vector.remove does nothing for an absent element, so trying several lists does no harm.
		 */
		public void removeComponent(NMComponent<?> cmp) {
			allcomps.remove(cmp);
			if (cmp instanceof NMPlugIn)
				plugins.remove((NMPlugIn) cmp);

			if (cmp instanceof NMPinnedPlugIn)
				pinplugins.remove((NMPinnedPlugIn) cmp);
			else
				components.remove(cmp);
		}

		/**
		 * Private, but the enclosing capsule can call it. A component that is both plug-in types
		 * goes only to plugins.
		 */
		private void addComponent(NMComponent<?> c) {
			allcomps.add(c);

			if (c instanceof NMPlugIn)
				plugins.add((NMPlugIn) c);
			else if (c instanceof NMPinnedPlugIn)
				pinplugins.add((NMPinnedPlugIn) c);
			else
				components.add(c);
		}

		/**
		 * Sorts the three kind lists but not allcomps, which keeps its unmarshal order.
		 */
		private void initialize() {

			components.sort((c1, c2) -> c1.compareTo(c2));

			plugins.sort((c1, c2) -> c1.compareTo(c2));
			pinplugins.sort((c1, c2) -> c1.compareTo(c2));

		}

	}

	// Resyncs from the live canvas first, so it replaces the stored connections and needs mainApp.
	// True only when there are neither connections nor dependencies.
	public boolean isEmptyConnect() {
		synchConnect(mainApp.getCanvas().getConnectorManager());
		if (connections.size() != 0 || dependencies.size() != 0)
			return false;
		return true;
	}

	// Every stored connection is discarded and rebuilt from the manager's live arrows, so entries
	// not on the canvas are lost.
	public void synchConnect(CanvasConnectorManager cman) {
		Collection<Arrow> arrows = cman.getLiveConnections();
		connections.clear();
		for (Arrow arc : arrows) {
			addConnection(arc);
		}

	}

	// Removes every connection going from s to t. The reverse direction is kept.
	public void removeConnection(String s, String t) {
		for (Iterator<NMConnection> it = connections.iterator(); it.hasNext();) {
			NMConnection arc;
			if ((arc = it.next()).source.equals(s) && arc.target.equals(t))
				it.remove();
		}

	}

	// Order matters here. The registry and converter are set up before components initialize.
	// Components initialize before pin names are looked up by findNameable. initDependent runs
	// last, after sorting and registry setup. Pins are appended, not cleared, so a second call
	// would list them twice.
	public void initialize(MainApp m) {
		mainApp = m;
		registry = new DocRegistry(mainApp, this);
		converter.setMainApp(mainApp);
		converter.setCapsule(this);
		for (NMComponent<?> cmp : getComponents()) {
			cmp.initialize(m, this);
		}

		for (String nm : inPinNames) {
			inPins.add((NMTerm) m.findNameable(this, nm));
		}

		for (String nm : outPinNames) {
			outPins.add((NMTerm) m.findNameable(this, nm));
		}
		for (Dependency d : dependencies)
			d.initialize(converter);

		for (NMConnection arc : connections)
			arc.transition(m.getUserPrefs().getConnectMode());

		componentList.initialize();
		registry.initialize();

		initDependent(m);
	}

	// Duplicates by equals are ignored, so adding the same dependency twice keeps one entry.
	public void addDependency(Dependency d) {
		for (Dependency dd : dependencies)
			if (dd.equals(d))
				return;
		dependencies.add(d);
	}

	// Removes only the first equal entry, and passes the stored instance to mainApp so its canvas
	// link is removed too.
	public boolean removeDependency(Dependency d) {
		for (Iterator<Dependency> it = dependencies.iterator(); it.hasNext();) {
			Dependency dd;
			if ((dd = it.next()).equals(d)) {
				it.remove();
				mainApp.removeConnection2(dd);
				return true;
			}
		}
		return false;
	}

	// Removes every dependency whose target equals act, and each one's canvas link.
	public void removeDependencies(NMConnectorTarget<?> act) {
		for (Iterator<Dependency> it = dependencies.iterator(); it.hasNext();) {
			Dependency d = it.next();
			if (act.equals(d.getTarget())) {
				it.remove();
				mainApp.removeConnection2(d);
			}
		}
	}

	// Matches targets by identity (==), while removeDependencies uses equals.
	public Collection<Dependency> getMyDependencies(NMConnectorTarget<?> tg) {
		ArrayList<Dependency> local = new ArrayList<Dependency>();
		for (Dependency d : dependencies)
			if (d.getTarget() == tg)
				local.add(d);
		return local;
	}

	// Hands the stored connections to the manager so it can draw them.
	public void initializeConnections(CanvasConnectorManager cman) {
		cman.initConnections(connections);
	}

	// Returns the live list. Changes made through it skip rebuildPins and wrapper notification.
	public ObservableList<NMTerm> inpinProperty() {
		return inPins;
	}

	public ObservableList<NMTerm> outpinProperty() {
		return outPins;
	}

	@Override
	public void addWrapper(NMPinComponent<?> cmp) {
		wrappers.add(cmp);
	}

	@Override
	public void removeWrapper(NMPinComponent<?> cmp) {
		wrappers.remove(cmp);
	}

	// Only the wrappers rename. The name lists here are refreshed on the next rebuildPins or
	// getInPins/getOutPins call.
	public void fixPinName(String oldName, String newName) {
		for (NMPinComponent<?> pc : wrappers) {
			pc.renamePin(oldName, newName);
		}
	}

	/**
	 * Lets every Dependent component of this capsule validate or fix up its
	 * dependencies.
	 */
	public void initDependent(MainApp m) {
		for (NMComponent<?> cmp : getComponents()) {
			if (cmp instanceof Dependent)
				((Dependent) cmp).initDependent(m);
		}

	}

	// True if any wrapper is a chip.
	public boolean isChipContents() {
		for (NMComponent<?> cmp : wrappers)
			if (cmp instanceof NMChip)
				return true;
		return false;
	}

	// Rejects itself and any capsule that lists this one among its direct dependents. If A's
	// dependents contain B, then B.okToDependOn(A) is false.
	public boolean okToDependOn(NMCapsule other) {
		if (other.equals(this))
			return false;
		if (other.getDependents().contains(this))
			return false;

		return true;

	}

	// Union of the dependents of all Dependent components; the set drops duplicates.
	public Collection<NMCapsule> getDependents() {
		HashSet<NMCapsule> retVal = new HashSet<NMCapsule>();
		for (NMComponent<?> comp : getComponents())
			if (comp instanceof Dependent)
				retVal.addAll(((Dependent) comp).getDependents());
		return retVal;
	}

	/**
	 * Gets the dependents of this capsule that are not in the passed in
	 * collection.
	 */
	public Collection<NMCapsule> getOtherDependents(Collection<NMCapsule> dep) {
		Collection<NMCapsule> rctgs = getDependents();
		HashSet<NMCapsule> retVal = new HashSet<NMCapsule>();
		for (NMCapsule cp : rctgs)
			if (!dep.contains(cp))
				retVal.add(cp);
		return retVal;
	}

	// Collects simulator displays (single and multiple), then macro displays, then, only for the
	// main capsule, the spy of each term marked as a spy.
	public Collection<NMHeadless> getHeadless() {

		ArrayList<NMHeadless> rvList = new ArrayList<NMHeadless>();
		for (NMSimulator sim : getSimulators()) {
			NMHeadless hld;
			if ((hld = sim.getDisplay()) != null)
				rvList.add(hld);
			Collection<NMHeadless> hdcl = null;
			if ((hdcl = sim.getDisplays()) != null)
				rvList.addAll(hdcl);
		}

		for (NMMacro mac : getMacros()) {
			NMHeadless hld;
			if ((hld = mac.getDisplay()) != null)
				rvList.add(hld);
		}

		if (isMainCapsule()) {
			for (NMTerm ndc : getComp(NMTerm.class)) {
				if (ndc.isSpy()) {
					rvList.add(ndc.getMySpy());
				}
			}
		}

		return rvList;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void clearDirty() {
		dirty = false;
	}

	public void setDirty() {
		this.dirty = true;
	}

	// Appends to the caller's list rather than returning a new one.
	public void collectMultiGraphs(ArrayList<Pair<NMGraph, Object>> mgrphs) {
		// First, the chip-contained multigraphs
		for (NMChip cmp : getComp(NMChip.class)) {

			cmp.getMultiGraphs(mgrphs);
		}

		// Then those of the simulators
		for (NMSimulator sim : getSimulators()) {
			sim.getMultiGraphs(mgrphs);
		}

	}

	public void collectMultiSliders(ArrayList<Pair<NMSlider, Object>> mplst) {
		// First, the chip-contained multiSliders
		for (NMChip cmp : getComp(NMChip.class)) {

			cmp.getMultiSliders(mplst);
		}

		// Then those of the simulators
		for (NMSimulator sim : getSimulators()) {
			sim.getMultiSliders(mplst);
		}

	}

	public void collectMultiSpinners(ArrayList<Pair<NMSpinner, Object>> mplst) {
		// First, the chip-contained multiSpinners
		for (NMChip cmp : getComp(NMChip.class)) {
			cmp.getMultiSpinners(mplst);
		}

		// Then those of the simulators
		for (NMSimulator sim : getSimulators()) {
			sim.getMultiSpinners(mplst);
		}

	}

	public void collectMultiToggles(ArrayList<Pair<NMToggle, Object>> mplst) {
		// First, the chip-contained multiToggles
		for (NMChip cmp : getComp(NMChip.class)) {
			cmp.getMultiToggles(mplst);
		}

		// Then those of the simulators
		for (NMSimulator sim : getSimulators()) {
			sim.getMultiToggles(mplst);
		}

	}

	// Lets each component prepare itself before the capsule is written out.
	public void preSave() {
		for (NMComponent<?> cmp : getComponents()) {

			cmp.preSave();

		}
	}

	// Looks lists up by the component's current name and binds the list's name to the component's
	// name, so later renames carry over. If none matches, a new list is created and stored.
	public PhantomList getPhantomListFor(NMPhantomable<?> cmp) {
		String name = cmp.getName();
		for (PhantomList l : getPhantomLists()) {
			if (l.getName().equals(name)) {
				l.nameProperty().bind(cmp.nameProperty());
				return l;
			}
		}
		PhantomList nl = new PhantomList(name);
		nl.nameProperty().bind(cmp.nameProperty());
		getPhantomLists().add(nl);
		return nl;
	}

	// getComp returns a fresh list, so removing chips inside the loop does not disturb it. A chip
	// matches only when its wrappee is this exact capsule.
	public void removeChips(NMCapsule target) {
		for (NMChip nmc : getComp(NMChip.class)) {
			if (nmc.getMyWrappee() == target) {
				removeComponent(nmc);
			}
		}

	}

	// Reports every unfulfilled dependency in one error message, one line each, then returns
	// whether all were fulfilled. A dependency whose locus ordinal is 1 uses the second format,
	// filled with its target then its source name.
	public boolean checkDependencies() {
		if (dependencies.isEmpty())
			return true;
		Collection<Dependency> unfulfilled = new ArrayList<Dependency>();
		for (Dependency d : dependencies)
			if (!d.isFulfilled())
				unfulfilled.add(d);
		if (!unfulfilled.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (Dependency d : unfulfilled)
				sb.append(String.format(DepErrorFmt[d.getLocus().ordinal()], d.getTarget().getName(),
						d.getSource().getName()));

			mainApp.getRuntime().getErrorReporter().reportError(sb.toString(),
					String.format("Dependency Error in %s", this));

		}

		return unfulfilled.isEmpty();
	}

	// Passes desposer on to every component.
	public void desposer() {
		for (NMComponent<?> cmp : getComponents()) {
			cmp.desposer();
		}
	}

	// State names come first, then term names, in component order.
	@Override
	public ObservableList<String> getViewables() {
		ObservableList<String> retList = FXCollections.observableArrayList();
		retList.addAll(getComp(NMState.class).stream().map(ns -> ns.getName()).collect(Collectors.toList()));
		retList.addAll(getComp(NMTerm.class).stream().map(nt -> nt.getName()).collect(Collectors.toList()));
		return retList;
	}

	// Failing component names are grouped under this model's name. The list is created only on the
	// first failure, so a capsule with none adds no key.
	public void checkCode(HashMap<String, ArrayList<String>> fails) {
		for (NMComponent<?> cm : componentList.allcomps) {
			if (cm.isCodeOK())
				continue;
			ArrayList<String> lst;
			if ((lst = fails.get(getModelName())) == null) {
				lst = new ArrayList<String>();
				fails.put(getModelName(), lst);
			}
			lst.add(cm.getName());
		}

	}

}
