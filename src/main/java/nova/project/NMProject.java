package nova.project;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMBatch;
import nova.model.analytics.NMCurveFit;
import nova.model.analytics.NMOptimize;
import nova.model.analytics.NMParamSweep;
import nova.model.analytics.NMVariableGraph;
import nova.model.components.NMBinding;
import nova.model.components.NMComponent;
import nova.model.components.NMEnum;
import nova.model.components.NMParamSet;
import nova.util.MultiDisplayable;
import nova.view.UserPrefs;

/**
 *	Class	NMProject
 *
 *	This is the main project class that stores everything in a project
 */
@XmlType(propOrder = { "clockParams", "paramSets", "capsules", "analyticsList", "globalList", "globalFuncList",
						"loadFiles", "CSVFiles", "imageFile", "layoutData", "webParams", "rtParams", "docState", "prelude", "enumList", "doc" } )
@XmlRootElement(name = "project")
public class NMProject
{
	// Name given to the single parameter set every new project starts with, so paramIdx 0 always
	// has a set to point at.
	public final static String INIT_PARAMSET_NAME = "Param_set_1";
	// Default model name until init or setMainCapsule binds modelName to the main capsule's name.
	public final static String EMPTY = "Untitled";

	// Model information
	private StringProperty modelName = new SimpleStringProperty(EMPTY);

	// Core model components
	private ObservableList<NMCapsule> capsules = FXCollections.observableArrayList();
	private ObservableList<NMLayout> layoutData = FXCollections.observableArrayList();

	// Model elements
	private NMClockParams clockParams = new NMClockParams();
	private AnalyticsWrapper analyticsList = new AnalyticsWrapper();
	private GlobalListWrapper globalList = new GlobalListWrapper();
	private GlobalListWrapper globalFuncList = new GlobalListWrapper();
	private EnumListWrapper enumList = new EnumListWrapper();

	// Parameters
	private ObservableList<NMParamSet> paramSets = FXCollections.observableArrayList();
	// Index into paramSets; starts at 0, which matches the set added by initialize.
	private IntegerProperty paramIdx = new SimpleIntegerProperty();
	private ObservableList<String> loadFiles = FXCollections.observableArrayList();
	private ObservableList<String> csvFiles = FXCollections.observableArrayList();
	private StringProperty curParamSetName = new SimpleStringProperty();

	private ObjectProperty<WebParams> webParams = new SimpleObjectProperty<WebParams>();
	private ObjectProperty<DocState> docState = new SimpleObjectProperty<DocState>(DocState.HTML);
	private StringProperty doc = new SimpleStringProperty();
	private StringProperty prelude = new SimpleStringProperty("");
	private StringProperty imageFile = new SimpleStringProperty("");
	private BooleanProperty enableR = new SimpleBooleanProperty(false);

	// Covers project-level edits only; isDirty also asks every capsule, so this flag alone does
	// not mean the project is clean.
	private boolean dirty = false;

	@XmlElement
	private NMRTParams rtParams = new NMRTParams();

	// Temporary elements
	private NMCapsule mainCapsule;

	/**
	 * 	Most basic constructor
	 */
	public NMProject()
	{
		// Every project starts with exactly one parameter set, so getCurrentParams works before
		// any set is added. A loaded project also runs this through the no-argument constructor,
		// so that set sits in the list before the saved ones are read.
		initialize(INIT_PARAMSET_NAME);
	}

	/**
	 *	Starts with a main capsule
	 *
	 *	@param		mainCapsule		main capsule
	 */
	public NMProject(NMCapsule mainCapsule)
	{
		// The main capsule goes into the list and is flagged before initialize, so getComp and the
		// size methods count it from the start.
		capsules.add(mainCapsule);
		mainCapsule.setMainCapsule(true);
		this.mainCapsule = mainCapsule;

		initialize(INIT_PARAMSET_NAME);
	}

    /**
     *	Initialize the project
     */
    private void initialize(String paramSetName)
    {
    	NMParamSet set = new NMParamSet();
    	set.setName(paramSetName);

    	paramSets.add(set);
    }

    /**
     *	Gets list of components across all capsules
     */
    @SuppressWarnings("unchecked")
	public <T extends NMComponent<?>> Collection<T> getComp(Class<T> type)
	{
    	// Results are concatenated in capsule order; a component is not removed if more than one
    	// capsule returns it.
    	Collection<T> comps = new ArrayList<T>();
		for (NMCapsule capsule : capsules)
		{
			comps.addAll(capsule.getComp(type));
		}

		return comps;
	}

    /**
     * 	Gets its connect mode
     *
     *	@return		connect mode
     */
    public UserPrefs.ConnectMode getConnectMode()
    {
    	UserPrefs.ConnectMode connectMode = null;

    	for (NMCapsule capsule: capsules)
    	{
	    	// The first capsule with a non-null mode wins. If every capsule returns null, or there
	    	// are no capsules, the result is null.
	    	if ((connectMode = capsule.getConnectMode()) != null)
	    		return connectMode;
    	}

    	return connectMode;
    }

    /**
     *	Check whether the connections are empty
     *
     *	@return		true if empty
     */
    public boolean isEmptyConnect()
    {
    	// Connections count as empty only if no capsule has any; a project with no capsules counts
    	// as empty.
    	for (NMCapsule capsule: capsules)
    	{
	    	if (!capsule.isEmptyConnect())
	    		return false;
    	}

    	return true;
    }

	/**
	 *	When project is loaded, we have call init in case any of the new data was initialized (e.g. observable list initialized)
	 */
	public void init()
	{
		// Locate the main capsule
		for (NMCapsule capsule : capsules)
		{
			// Only the first flagged capsule becomes main. If none is flagged, mainCapsule keeps
			// its earlier value, and if that is null the bind below throws.
			if (capsule.isMainCapsule())
			{
				mainCapsule = capsule;
				break;
			}
		}

		modelName.bind(mainCapsule.modelNameProperty());

		// The name is copied before binding so the value is right even before the bound property
		// fires. paramIdx must be within paramSets, or get throws.
		curParamSetName.set(paramSets.get(paramIdx.get()).getName());
		curParamSetName.bind(paramSets.get(paramIdx.get()).nameProperty());

		// Keep the current parameter set name bound to the selected parameter set
		paramIdx.addListener((obs, oldV, newV) -> {
			// Out-of-range indexes are ignored and the old binding stays, so curParamSetName never
			// points at a missing set.
			if (newV.intValue() < 0 || newV.intValue() >= paramSets.size())
				return;

			// A bound property cannot be set, so the old binding must be dropped before the new
			// set's name is copied and bound.
			curParamSetName.unbind();
			curParamSetName.set(paramSets.get(newV.intValue()).getName());
			curParamSetName.bind(paramSets.get(newV.intValue()).nameProperty());
		});
	}

	////////////////////////////////////////////////////////////////////////////////
	// Accessor methods
	////////////////////////////////////////////////////////////////////////////////

	// Model elements
	@XmlAttribute(name = "name")
	public void setModelName(String modelName) { this.modelName.set(modelName); }
	public String getModelName() { return modelName.get(); }
	public StringProperty modelNameProperty() { return modelName; }

	// Parameters
	@XmlAttribute(name = "paramIdx")
	public Integer getParamIdx() { return paramIdx.get(); }
	public void setParamIdx(Integer paramIdx) { this.paramIdx.set(paramIdx); }
	public IntegerProperty paramIdxProperty() { return paramIdx; }

	@XmlAttribute(name = "enableR")
	public Boolean isEnableR() { return enableR.get(); }
	public void setEnableR(Boolean state) {this.enableR.set(state); }
	public BooleanProperty enableRProperty() { return enableR; }

	@XmlElement(name = "clockParams")
	public NMClockParams getClockParams() { return clockParams; }
	public void setClockParams(NMClockParams clockParams) { this.clockParams = clockParams; }

	// Model collections
	@XmlElement(name = "capsule")
	public ObservableList<NMCapsule> getCapsules() { return capsules; }
	public void setCapsules(ObservableList<NMCapsule> capsules) { this.capsules = capsules; }

	@XmlElement(name = "loadFile")
	public ObservableList<String> getLoadFiles() { return loadFiles; }
	public void setLoadFiles(ObservableList<String> loadFiles) { this.loadFiles = loadFiles; }

	@XmlElement(name = "csvFile")
	public ObservableList<String> getCSVFiles() { return csvFiles; }
	public void setCSVFiles(ObservableList<String> csvFiles) { this.csvFiles = csvFiles; }

	@XmlElement(name = "analytics")
	public AnalyticsWrapper getAnalyticsList() { return analyticsList; }
	public void setAnalyticsList(AnalyticsWrapper analyticsList) { this.analyticsList = analyticsList; }

	@XmlElement(name = "globals")
	public GlobalListWrapper getGlobalList() { return globalList; }
	public void setGlobalList(GlobalListWrapper globalList) { this.globalList = globalList; }

	@XmlElement(name = "globalFuncs")
	public GlobalListWrapper getGlobalFuncList() { return globalFuncList; }
	public void setGlobalFuncList(GlobalListWrapper globalFuncList) { this.globalFuncList = globalFuncList; }

	@XmlElement(name = "paramSet")
	public ObservableList<NMParamSet> getParamSets() { return paramSets; }
	public void setParamSets(ObservableList<NMParamSet> paramSets) { this.paramSets = paramSets; }

	@XmlElement(name = "layoutData")
	public ObservableList<NMLayout> getLayoutData() { return layoutData; }
	public void setLayoutData(ObservableList<NMLayout> layoutData) { this.layoutData = layoutData; }

	@XmlTransient
	public NMCapsule getMainCapsule() { return mainCapsule; }

	public ObservableList<NMAnalytic> getAnalyticData() { return analyticsList.getAnalytics(); }
	public NMAnalytic getAnalyticData(String name) { return analyticsList.getAnalytics(name); }

	@XmlElement(name = "WebParams")
	public WebParams getWebParams() { return webParams.get(); }
	public void setWebParams(WebParams webParams) { this.webParams.set(webParams); }
	public ObjectProperty<WebParams> webParamsProperty() { return webParams; }

	@XmlElement(name = "docState")
	public DocState getDocState() { return docState.get(); }
	public void setDocState(DocState docState) { this.docState.set(docState); }
	public ObjectProperty<DocState> docStateProperty() { return docState; }

	@XmlElement(name = "doc")
	public void setDoc(String doc) { this.doc.set(doc); }
	public String getDoc() { return doc.get(); }
	public StringProperty docProperty() { return doc; }

	@XmlElement(name = "prelude")
	public void setPrelude(String prelude) { this.prelude.set(prelude); }
	public String getPrelude() { return prelude.get(); }
	public StringProperty preludeProperty() { return prelude; }

	@XmlElement(name = "enums")
	public EnumListWrapper getEnumList() { return enumList; }
	public void setEnumList(EnumListWrapper enumList) { this.enumList = enumList; }

	@XmlElement(name = "imageFile")
	public void setImageFile(String imageFile) { this.imageFile.set(imageFile); }
	public String getImageFile() { return imageFile.get(); }
	public StringProperty imageFileProperty() { return imageFile; }

	public StringProperty curParamSetNameProperty() { return curParamSetName; }

	////////////////////////////////////////////////////////////////////////////////
	// Misc
	////////////////////////////////////////////////////////////////////////////////

	public Integer compSize()
	{
		// This throws NoSuchElementException when there are no capsules, because reduce gives an
		// empty Optional. Example: capsules of sizes 3 and 5 give 8.
		return capsules.stream()
				.map(c -> c.size()).reduce((s1,s2) -> s1 + s2).get();
	}

	public Integer capSize()
	{
		return capsules.size();
	}

	/**
	 *	Search for a layout, creating one if none found
	 *
	 *	@param	layoutName	name of layout in question
	 *
	 *	@return	the found or newly created layout
	 */
	public NMLayout getLayout(String layoutName)
	{
		return getLayout(layoutName, true);
	}

	/**
	 *	Search for a layout
	 *
	 *	@param	layoutName	name of layout in question
	 *	@param	create		if true, create a new one if none found
	 *
	 *	@return	null if there is no layout by that name
	 */
	public NMLayout getLayout(String layoutName, Boolean create)
	{
		for (NMLayout layout : getLayoutData())
		{
			// The first layout whose moniker matches exactly is returned, so duplicate monikers
			// hide the later ones.
			if (layout.getMoniker().equals(layoutName))
				return layout;
		}

		if (!create)
			return null;

		// The new layout is stored in layoutData, so the next lookup with the same name finds it
		// instead of creating another.
		NMLayout layout = new NMLayout();
		layout.setMoniker(layoutName);
		getLayoutData().add(layout);

		return layout;
	}

	/**
	 *	Checks whether it goes past a Lite limitation
	 */
	public Boolean exceedsLite(MainApp main)
	{
		// Both the capsule limit and the component limit are checked; the main argument is not
		// used. compSize throws if there are no capsules.
		return MainApp.features.exceedsCapsuleLimit(capSize()) || MainApp.features.exceedsCompLimit(compSize());
	}

	/**
	 * Creates a deep copy of the project through an XML round trip. Returns null
	 * and prompts the user with an Alert if there was an issue during duplication.
	 */
	public NMProject duplicate()
	{
	    StringWriter writer = new StringWriter();

	    try {
	    		// Write out the project to a string
	        JAXBContext projectX = JAXBContext.newInstance("nova.project:plugins");
	        Marshaller projectM = projectX.createMarshaller();
	        projectM.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	        projectM.marshal(this, writer);

	        // Read back in the project from the string (duplicate occurs here)
	        projectX = JAXBContext.newInstance("nova.project:plugins");
	        Unmarshaller projectU = projectX.createUnmarshaller();
	        // The copy is built only from the XML, so fields without JAXB mappings, such as
	        // mainCapsule and the bindings set up in init, are not carried over; call init on the
	        // copy.
	        return (nova.project.NMProject) projectU.unmarshal(new StringReader(writer.toString()));
	    } catch (Exception e) {
	        e.printStackTrace();

	        Alert alert = new Alert(Alert.AlertType.ERROR);
	        alert.setTitle("Error");
	        alert.setHeaderText("Could not update project");
	        e.printStackTrace();

	        // Keep the error on top!
	        Stage errStage = (Stage) alert.getDialogPane().getScene().getWindow();
	        errStage.setAlwaysOnTop(true);
	        alert.showAndWait();
	        return null;
	    }
	}

	/**
	 *	Adds a capsule to the collection
	 */
	public void addCapsule(NMCapsule capsule)
	{
		capsules.add(capsule);
	}

	public NMCapsule getCapsuleByName(String name)
	{
		for (NMCapsule capsule : capsules)
		{
			if (capsule.getModelName().equals(name))
				return capsule;
		}

		return null;
	}

	/**
	 * 	Sets the main capsule
	 *
	 *	@param		capsule		new main capsule
	 */
	public void setMainCapsule(NMCapsule capsule)
	{
		// Reset where main capsule is
		for (NMCapsule capsuleInner : capsules)
		{
			capsuleInner.setMainCapsule(false);
		}

		// Every capsule is cleared first, so at most one capsule carries the main flag afterwards.
		capsule.setMainCapsule(true);
		mainCapsule = capsule;

		// modelName is usually bound to the old main capsule, and set would throw on a bound
		// property, so it is unbound first.
		modelName.unbind();
		modelName.set(mainCapsule.getModelName());
		modelName.bind(mainCapsule.modelNameProperty());
	}

	/**
	 *	Removes the capsule
	 *
	 *	@param		capsule		capsule to remove
	 */
	public void removeCapsule(NMCapsule capsule)
	{
		// First remove all capsule chips from all capsules
		for (NMCapsule otherCapsule : capsules)
		{
			// The capsule being removed is skipped, and chips that refer to it are removed from
			// every other capsule before the capsule leaves the list.
			if (otherCapsule == capsule)
				continue;

			otherCapsule.removeChips(capsule);
		}
		capsules.remove(capsule);
	}

	/**
	 * 	Retrieves the currently selected param set
	 *
	 *	@return		param set
	 */
	public NMParamSet getCurrentParams()
	{
		// This throws if paramIdx is outside paramSets; unlike the listener in init, there is no
		// range check here.
		return paramSets.get(getParamIdx());
	}

	public NMParamSet getParamSet(Integer index)
	{
		return paramSets.get(index);
	}

	public ObservableList<NMBinding> getGlobalData() { return globalList.getBindings(); }

	public ObservableList<NMBinding> getGlobalFuncData() { return globalFuncList.getBindings(); }

	////////////////////////////////////////////////////////////////////////////////
	// Error checking
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * 	Goes through all capsules in project and runs code checking
	 */
	public HashMap<String, ArrayList<String>> checkCode()
	{
    		// Errors are keyed by string and collected across all capsules into one shared map;
    		// what the keys mean is up to NMCapsule.checkCode.
    		HashMap<String, ArrayList<String>> errorMap = new HashMap<String, ArrayList<String>>();

		for (NMCapsule capsule : capsules)
		{
			capsule.checkCode(errorMap);
		}

		return errorMap;
	}

	public boolean isDirty()
	{
		if (dirty) return true;

		for (NMCapsule capsule : capsules)
			if (capsule.isDirty()) return true;

		return false;
	}

	public void setDirty()
	{
		this.dirty = true;
	}

	public void clearDirty()
	{
		this.dirty = false;

		for (NMCapsule capsule : capsules)
			capsule.clearDirty();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Sync'ing
	////////////////////////////////////////////////////////////////////////////////

	/**
	 *	Get capsule with the submitted moniker
	 *
	 *	@param moniker		name of capsule
	 *
	 *	@return		capsule or null
	 */
	public NMCapsule getCapsule(String moniker)
	{
		for (NMCapsule capsule : this.getCapsules())
		{
			if (capsule.getModelName().equals(moniker))
			{
				return capsule;
			}
		}
		return null;
	}

	/**
	 *	Update current capsules with submitted ones
	 *
	 *	@param		capsules		list to merge with current list
	 */
	public void updateCaps(List<NMCapsule> capsules)
	{
		for (NMCapsule capsule : capsules)
		{
			// Capsules are matched by model name, so an incoming capsule replaces the current one
			// in the same list position rather than being appended.
			NMCapsule curCapsule = this.getCapsule(capsule.getModelName());

			// Doesn't exist?  Simple, just append it
			if (curCapsule == null)
			{
				this.addCapsule(capsule);
				continue;
			}

			// Otherwise replace
			int idx = this.capsules.indexOf(curCapsule);
			// If the main capsule is replaced, its replacement becomes the main capsule and
			// modelName is bound to it.
			this.capsules.set(idx, capsule);
			if (curCapsule == mainCapsule)
				setMainCapsule(capsule);
		}
	}

	/**
	 *	Update the project with the contents of another
	 *
	 *	@param		project		new project data
	 */
	public void update(NMProject project)
	{
		// Capsules universal
		updateCaps(project.getCapsules());

		// Analytic
		for (NMAnalytic ani : project.getAnalyticData())
		{
			// Analytics are merged like capsules: matched by name, replaced in place, and appended
			// if the name is new.
			String moniker = ani.nameProperty().get();
			NMAnalytic curAni = this.getAnalyticData(moniker);

			// Doesn't exist?  Simple, just append it
			if (curAni == null)
			{
				this.getAnalyticData().add(ani);
				continue;
			}

			// Otherwise replace
			int idx = this.getAnalyticData().indexOf(curAni);
			this.getAnalyticData().set(idx, ani);
		}
	}

	public MultiDisplayable findMulti(String moniker, String componentName,
			Class<? extends NMComponent<?>> klass)
	{
		// Anything up to and including the first colon is dropped. With no colon, indexOf gives
		// -1, so the whole name is kept. Example: "cap:Sim" becomes "Sim".
		componentName = componentName.substring(componentName.indexOf(":") + 1);

		NMCapsule capsule = getCapsule(moniker);
		if (capsule == null)
			return null;

		for (NMComponent<?> component : capsule.getComp(klass))
		{
			if (component.getName().equals(componentName))
			{
				// Assumes every component of klass that matches the name implements
				// MultiDisplayable; if not, a ClassCastException is thrown.
				return (MultiDisplayable) component;
			}
		}

		return null;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Destruction
	////////////////////////////////////////////////////////////////////////////////

	/**
	 *	Prepares project for removal
	 */
	public void desposer()
	{
		rtParams.unbind();

		// Desposer capsules
		for (NMCapsule capsule : getCapsules())
		{
			capsule.desposer();
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// RunView specific
	////////////////////////////////////////////////////////////////////////////////

	public NMRTParams getRtParams()
	{
		return rtParams;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Component specific
	////////////////////////////////////////////////////////////////////////////////

	/**
	 *	Finds the saved layout name at a given scope
	 */
	public NMLayout findLayout(String localMoniker, String scope)
	{
		// Layout monikers store the main capsule's scope as "main" rather than its model name.
		if (scope.equals(mainCapsule.getModelName()))
		{
			scope = "main";
		}

		for (NMLayout layout : this.getLayoutData())
		{
			String moniker = layout.getMoniker();

			// Only the last two dot-separated parts are compared, as scope then local name.
			// Example: "a.main.Sim" matches scope "main" and local "Sim". Monikers with fewer than
			// two parts are skipped.
			String split[] = moniker.split("\\.");
			int scopeIdx = split.length - 2;
			if (split.length < 2)
			{
				continue;
			}

			String found = split[scopeIdx];
			if (found.equals(scope) && split[scopeIdx + 1].equals(localMoniker))
			{
				return layout;
			}
		}

		return null;
	}

	/**
	 *	Wrapper class to store analytics
	 */
	static class AnalyticsWrapper
	{

		/**
		 * JAXB can construct the class through this private no-argument constructor.
		 */
		private AnalyticsWrapper() { }

		private ObservableList<NMAnalytic> analytics = FXCollections.observableArrayList();
		@XmlElements(
			{
				@XmlElement(name = "ParamSweep", type = NMParamSweep.class),
				@XmlElement(name = "BatchRun", type = NMBatch.class),
				@XmlElement(name = "VariableGraph", type = NMVariableGraph.class),
				@XmlElement(name = "Optimizer", type = NMOptimize.class),
				@XmlElement(name = "CurveFit", type = NMCurveFit.class)
			}
		)
		public ObservableList<NMAnalytic> getAnalytics() { return analytics; }

		public NMAnalytic getAnalytics(String name)
		{
			for (NMAnalytic ani : analytics)
			{
				if (ani.nameProperty().get().equals(name))
					return ani;
			}

			return null;
		}

	}

	/**
	 *	Wrapper class to store global variables
	 */
	static public class GlobalListWrapper
	{

		public GlobalListWrapper() { }

		private ObservableList<NMBinding> globals = FXCollections.observableArrayList();
		@XmlElement(name = "global", type = NMBinding.class)
		public ObservableList<NMBinding> getBindings() { return globals; }

	}

	/**
	 *	Wrapper class for enums
	 */
	static public class EnumListWrapper
	{
		public EnumListWrapper() { }

		private ObservableList<NMEnum> enums = FXCollections.observableArrayList();
		@XmlElement(name = "enum", type = NMEnum.class)
		public ObservableList<NMEnum> getEnums() { return enums; }
	}

	/**
	 *	Store the state of the documentation
	 */
	public enum DocState
	{
		/**
		 * Constant names are written to the XML as they are, so renaming one breaks loading of
		 * saved docState values.
		 */
		HTML, Plain, Display;
	}
}
