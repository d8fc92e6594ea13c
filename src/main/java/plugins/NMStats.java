package plugins;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.model.components.DataSavable;
import nova.model.components.NMComponent;
import nova.model.components.NMGraph;
import nova.model.components.NMPinnedPlugIn;
import nova.project.NMCapsule;
import nova.util.CanvasConnectorManager;
import nova.view.components.NVPinnedPlugIn;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValuePoint;
import nova.view.components.util.ValueSource;

import plugins.stats.NVStats;

/** 
 * A component that reports the mean and standard deviation of an input value.
 * 
 */
@XmlRootElement(name = "Stats")
public class NMStats
extends NMPinnedPlugIn
implements DataSavable
{
  /* Save output to file capability
   * dataSave is the output data file name
   * imgSave is the output image file name */
  private StringProperty inputName, dataSave, imgSave;		// input labeled wire
  private ObjectProperty<ValueSource> input;
  private BooleanProperty doGraph;							// graph of values requested
  private NMGraph statsGraph; 								// graph (if present) to display values
  private ValueSourceConverter converter; 					// converts input to/from ValueSource

  /** No argument constructor for unmarshalling */
  public NMStats() { 
	  // Marked as a plugin before init, which then calls the base init.
	  componentType = ComponentType.PLUGIN;
	  // Placeholder values for unmarshalling; the attribute setters overwrite them later.
	  init("", null, true, new NMGraph(true), "", ""); 
  }

  /** Initialize all properties of the component */
  public void init(String inputName, ValueSource source, Boolean doGraph, NMGraph graphInfo, String data, String image)
  {
	super.init(null, new ArrayList<nova.model.components.NMPinInput>());

	this.inputName = new SimpleStringProperty(inputName);
	input = new SimpleObjectProperty<ValueSource>(source);
    this.doGraph = new SimpleBooleanProperty(doGraph);
    this.statsGraph = graphInfo;
    dataSave = new SimpleStringProperty(data);
    imgSave = new SimpleStringProperty(image);
    
    converter = new ValueSourceConverter();		// for binding input and ValueSource
    // Two-way binding keeps the XML "input" name and the live ValueSource in step, so setting
    // either one updates the other through the converter.
    Bindings.bindBidirectional(this.inputName, this.input, converter);
  }

  /**
   * Caption is stored on the graph, so it is saved with the graph's data rather than kept by this
   * component.
   */
  @XmlAttribute(name="caption")
  public String getCaption() { return statsGraph.getCaption(); }
  public void setCaption(String caption) { statsGraph.setCaption(caption); }
  public StringProperty captionProperty() { return statsGraph.captionProperty(); }
  
  @XmlAttribute(name="input")
  public String getInputName() { return inputName.get(); }
  public void setInputName(String newVal) { inputName.set(newVal); }
  public StringProperty inputNameProperty() { return inputName; }
  
  @XmlAttribute(name="doGraph")
  public Boolean isDoGraph() { return doGraph.getValue(); }
  public void setDoGraph(Boolean newValue) { doGraph.set(newValue); }
  public BooleanProperty doGraphProperty() { return doGraph; }
  
  @XmlElement(name="graph")
  public NMGraph getGraph() { return statsGraph; }
  /**
   * Replaces the graph object; bindings already obtained from the old graph's properties stay with
   * the old graph.
   */
  public void setGraph(NMGraph graph) { this.statsGraph = graph; }

  // DataSavable interface methods 
  @Override @XmlAttribute(name="dataSave")
  public String getDataSave() { return dataSave.get(); }
  @Override 
  public void setDataSave(String newValue) { dataSave.set(newValue); }
  @Override 
  public StringProperty dataSaveProperty() { return dataSave; }
  
  @Override @XmlAttribute(name="imgSave")
  public String getImgSave() { return imgSave.get(); }
  @Override 
  public void setImgSave(String newValue) { imgSave.set(newValue); }
  @Override 
  public StringProperty imgSaveProperty() { return imgSave; }
  
  @XmlTransient public void setInput(ValueSource source) { input.set(source); }
  public ValueSource getInput() { return input.get(); }
  public ObjectProperty<ValueSource> inputProperty() { return input; }
  
  public void setXAxis(Boolean newVal) { statsGraph.setXAxis(newVal); }
  /**
   * Graph-only settings are transient here because the graph element already saves them.
   */
  @XmlTransient public Boolean isXAxis() { return statsGraph.isXAxis(); }
  public BooleanProperty xAxisProperty() { return statsGraph.xAxisProperty(); }
  
  public void setContPlot(Boolean newVal) { statsGraph.setContPlot(newVal); }
  @XmlTransient public Boolean isContPlot() { return statsGraph.isContPlot(); }
  public BooleanProperty contPlotProperty() { return statsGraph.contPlotProperty(); }
  
  public void setPinned(Boolean newVal) { statsGraph.setPinned(newVal); }
  @XmlTransient public Boolean isPinned() { return statsGraph.isPinned(); }
  public BooleanProperty pinnedProperty() { return statsGraph.pinnedProperty(); }
  
  /** Set/get plot Interval for graph */
  public void setPlotInterval(Integer newValue) { statsGraph.setPlotInterval(newValue); }
  @XmlTransient public Integer getPlotInterval() { return statsGraph.getPlotInterval(); }
  public IntegerProperty plotIntervalProperty() { return statsGraph.plotIntervalProperty(); }
  
  /** Set/get fixed X range for graph */
  public void setXlo(Double newValue) { statsGraph.setXlo(newValue); }
  @XmlTransient public Double getXlo() { return statsGraph.getXlo(); }
  public DoubleProperty xloProperty() { return statsGraph.xloProperty(); }
  public void setXhi(Double newValue) { statsGraph.setXhi(newValue); }
  @XmlTransient public Double getXhi() { return statsGraph.getXhi(); }
  public DoubleProperty xhiProperty() { return statsGraph.xhiProperty(); }
  
  /** Set/get tolerance for graph */
  public void setTolerance(Double newValue) { statsGraph.setTolerance(newValue); }
  @XmlTransient public Double getTolerance() { return statsGraph.getTolerance(); }
  public DoubleProperty toleranceProperty() { return statsGraph.toleranceProperty(); }

  /** Create a copy of this component together with its graph. */
  @Override
  public NMComponent<NVPinnedPlugIn> duplicate(Collection<NMComponent<?>> items,
      Map<NMComponent<?>, NMComponent<?>> repVector)  {
    // The copy keeps the same name here; callers that need a distinct name must rename it
    // afterwards.
    NMStats newStats = (NMStats) super.duplicate(name.get(), items, repVector);
    NMGraph newGraph = (NMGraph) statsGraph.duplicate(items, repVector);
    // Re-running init gives the copy fresh properties and its own converter binding rather than
    // sharing this object's; the duplicated graph is passed in so the copy never shares
    // statsGraph.
    newStats.init( getInputName(), getInput(), isDoGraph(), newGraph, getDataSave(), getImgSave());
    return newStats;
  }
  
  @Override
  public void setMainApp(MainApp mainApp) {
	  super.setMainApp(mainApp);
	  // The converter needs the app to look up names, so it must follow every app change.
	  converter.setMainApp(mainApp);
  }
  
  public static final String InPin = "Input";	// input value name
  public static final String OutPin[] = { "Mean", "Std", "M_Plus_S", "M_Minus_S" };
  /**
   * Indexes into OutPin; Std (index 1) is left out of the graph, and Legend and Colors must stay
   * the same length and order as this array.
   */
  public static final int pinToGraph[] = { 0, 2, 3 };	// output pins shown in the graph
  public static final String Legend[] = { "Mean", "Mean+Std", "Mean-Std" };
  public static final String Colors[] = { "#00ff00", "#0000ff", "#ff0000" };	// green, blue, red
  
  /** Initialize within the capsule, creating the pins if not yet present */
  @Override
  public void initialize(NMCapsule capsule)
  {
	super.initialize(capsule);
	// The graph is initialized here as well because it is held as a field, not as a separate
	// component in the capsule.
	statsGraph.initialize(mainApp, capsule);
	converter.setCapsule(capsule);					// for converting input to/from ValueSource
	
	// Pins are made only once; a component restored with its pins keeps them rather than getting a
	// second set.
	if( nameToPin.isEmpty()) createPins();		// create pins (only) if not yet present
  }
   
  @Override
  public void initialize(MainApp mainApp, NMCapsule capsule)  
  {
	initialize(mainApp, capsule, NVStats.class);
	statsGraph.initialize(mainApp, capsule);
	converter.setMainApp(mainApp); converter.setCapsule(capsule);
	// Rebuilds the input from its stored name now that the converter has an app and capsule;
	// before this, an unmarshalled name could not be resolved to a ValueSource.
	input.set(converter.fromString(inputName.get()));
	if( this.view == null) this.setView( new NVStats());
  }
  
  // ***** Script generation
  /** Generate script expression for NMStats */
  @Override
  public void toNS(StringBuffer sb, int indent, Capturing mode) {
	  line(sb, indent, "specifies: \"Plugin\",");
	  ValuePoint srcPoint;
	  // A pin reference is reduced to its owning component, so the script names the component as
	  // source and the pin separately.
	  NMComponent src = (srcPoint = pointFromName(getInputName(), mainApp, capsule, true)) instanceof PinPoint ?
			(NMComponent)((PinPoint)srcPoint).getComp() : (NMComponent)srcPoint;
	  String srcName = "", inValue = getInputName();
	   if( src != null) {
		     srcName = src.getName();
		     // Strips the "component." prefix only when the input is a pin of src, e.g. "Gen.Out"
		     // with src "Gen" gives "Out"; a bare component name "Gen" is left whole.
		     if( inValue.startsWith(srcName) && !inValue.equals(srcName))
		    	 inValue = inValue.substring(srcName.length()+1);	// strip the prepended component name
	   }
	  if( isDesktop(mode)) {
		  line(sb, indent, "base: \"PL_Stats\",");
		  line(sb, indent, "pins: {");
		  if( src != null) line(sb, indent+4, "source: \"%s\",", srcName);
		  line(sb, indent+4, "In: \"%s\",", inValue);	// standardized input name for PL_Stats
		  line(sb, indent,  "},");
		  line(sb, indent, "properties: __props__[\"%s\"][\"%s\"],", capsule.getProjectName(), getName());
	  }
	  else {
		  line(sb, indent, "base: PL_Stats,");		  // use web version of PL_Stats
		  line(sb, indent, "pins: {");
		  if( src != null) line(sb, indent+4, "source: \"%s\",", srcName);
		  line(sb, indent+4, "In: \"%s\",", inValue);	// standardized input name for PL_Stats
		  line(sb, indent,  "},");
		  line(sb, indent, "properties: function(){return alvivik.getAll(\"params.%s\");},", getName());
	  }
  }
  
  /** Generate script expressions for the auxiliary component defining the plot of values */
  @Override
  public void toAuxNS(StringBuffer sb, int indent, Capturing mode) {
	  // No graph script is written unless a graph was requested.
	  if( !isDoGraph()) return;
	  initGraph();
	  line(sb, indent, "%s : {", statsGraph.getName());
	  statsGraph.toNS(sb, indent+4, mode);
	  line(sb, indent, "},");
  }
  
  /** The 'touch' operation binds to outside components if still present */
  @Override
  public void touch() {
	  ValuePoint srcPoint;
	  PinPoint inPin = getPin(InPin);
	  CanvasConnectorManager connMgr = mainApp.getCanvas().getConnectorManager();
	  // Any old connection is dropped first, so every early return below leaves the input pin
	  // unconnected.
	  connMgr.disconnect(inPin);
	  
	  if( (srcPoint = pointFromName(getInputName(), mainApp, capsule, true)) == null)
		  return;									// input not found
	  // A source that cannot supply a value is treated as an invalid input and the name is
	  // cleared.
	  if( !(srcPoint instanceof ValueSource))
	  {
		  setInputName(null);
		  return;
	  }
	  NMComponent src = srcPoint instanceof PinPoint ?
	  	(NMComponent)((PinPoint)srcPoint).getComp() : (NMComponent)srcPoint;
	  // Only connects to components this app owns; a reference to any other component clears the
	  // input name.
	  if( mainApp.ownsComponent(src))
		  connect((ValueSource)srcPoint, inPin);
	  else {
		  setInputName(null);
		  return;
	  }
	  return;
  }

  /** Initialize the graph of values for this NMStats.
   * The NMGraph component is retained as instance and reused
   * The name is set from the analysis component name
   * Remove any previous inputs before setting the new ones
   */
  private void initGraph() {
	  // The graph name follows the component name, so renaming this component renames the graph on
	  // the next generation.
	  statsGraph.setName(String.format("%s_graph", getName()));
	  ObservableList<NMGraph.NMGraphItem> oList = FXCollections.observableArrayList();
	  for( int i=0; i<pinToGraph.length; i++)			// build list of graph inputs
	  {
		  NMGraph.NMGraphItem graphItem = new NMGraph.NMGraphItem();
		  // Names the output as "component.pin", e.g. "S1.M_Plus_S", the same form pointFromName
		  // resolves.
		  String output = String.format("%s.%s", name.get(), OutPin[pinToGraph[i]]);
		  graphItem.setValueName(output);
		  ValueSource outPt;
		  // The output pin may not exist yet, in which case the item keeps only its value name.
		  if( (outPt = (ValueSource)pointFromName(output)) != null)
			  graphItem.setValue(outPt);
		  graphItem.setLegend(Legend[i]);
		  graphItem.setColor(Color.web(Colors[i]));
		  graphItem.setLow(NMGraph.noFixedAxis);	// no fixed limits
		  graphItem.setHigh(NMGraph.noFixedAxis);
		  oList.add(graphItem);
	  }
	  // Clearing first stops repeated script generation from piling up duplicate graph inputs on
	  // the reused graph.
	  statsGraph.clearInputs();
	  statsGraph.setInputs(oList);
  }
  
  /** Write the model-specific part of the JSON for this NMStats */
  @Override
  public void toJSON(StringBuffer sb, Capturing mode, Integer... args) {
     super.toJSON(sb, mode, args);
     toJSON1(sb, args);
  }

  public void toJSON1(StringBuffer sb, Integer... args) {
     // args[0] is the indent for the closing brace and args[1] is the indent for properties.
     int indent = args[0];
     // Writes the resolved ValueSource's string form, not the raw input name.
     line(sb, args[1], "input: \"%s\",", getInput());
     // Closes the properties block that the caller's toJSON opened.
     line(sb, indent, "},");		// end properties
  }
  
  @Override
   public void toWebJSON(StringBuffer sb, Integer... args) {
      super.toJSON(sb, args);
      // The viz id is a script expression joining name, project and index at run time.
      line(sb, args[1], "vizid: \"%s_\"+project+\"_\"+index,", name.get());
      toJSON1(sb, args);
   }

  @Override
  public void toAuxJSON(StringBuffer sb, Integer... args) {
     // The graph JSON is written only when a graph is requested, matching toAuxNS.
     if( isDoGraph()) statsGraph.toJSON(sb, args);	// write graph if present
  }

  /** Return publishable list of input pins for this component */
  @Override
  public ObservableList<String> getInPins() {
    ObservableList<String> pins = FXCollections.observableArrayList();
    pins.add(InPin);
    return pins; }
  
  /** Return publishable list of output pins for this component */
  @Override
  public ObservableList<String> getOutPins() { 
    ObservableList<String> pins = FXCollections.observableArrayList();
    for( int i=0; i<OutPin.length; i++) pins.add(OutPin[i]);
    return pins; } 
}
