package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.runtime.schema.PreludeBuilder;
import nova.util.CanvasConnectorManager;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVHistogram;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

/**
 * Represents a model of the histogram component. Lives within an {@link NMCapsule}.
 * 
 */
public class NMHistogram extends IOOutput<NVHistogram> implements ValueTarget
{

    // histogram data
    private ObjectProperty<ValueSource> input;
    private StringProperty inputName;
    private DoubleProperty yAxisLo;
    private DoubleProperty yAxisHi;
    private DoubleProperty xLo;
    private DoubleProperty xHi;
    private IntegerProperty bucketSize;
    private IntegerProperty plotInterval;
    private BooleanProperty contPlot;
    private BooleanProperty yAuto;
    
    // conversion between the input and its name
    private ValueSourceConverter converter;
    
    // set while the input is bound during initialization
    private boolean initializing = false;

    //-----------------------------------------------------------------------------
    // instance functions
    //-----------------------------------------------------------------------------

    /**
     * Constructor (called by JAXB and {@link #duplicate(Collection, Map)})
     */
    public NMHistogram()
    {
        // default-construct the type
        componentType = ComponentType.HISTOGRAM;
        // The converter must exist before init runs and before the bidirectional binding below,
        // since getInput and initialize both rely on it.
        this.converter = new ValueSourceConverter();
        
        // call init to take care of properties
        init("", null, 0.0, 100.0, 0.0, 100.0, 1, 1, true, false, 0.0, 0.0);
        
        // keep the input name and the input in sync
        Bindings.bindBidirectional(inputName, input, converter);
    }

    /**
     * Initialize a histogram. 
     * 
     * @param caption the caption
     * @param input the input to the histogram
     * @param yAxisLo the low of the y-axis
     * @param yAxisHi the high of the y-axis
     * @param xLo the low of the x-axis
     * @param xHi the high of the x-axis
     * @param bucketSize the bucket size
     * @param contIntvl the plot interval
     * @param continuous true if plotting continuously
     * @param yRange true if the y-axis is ranged automatically
     * @param width the width
     * @param height the height
     */
    public void init(String caption, ValueSource input, double yAxisLo, double yAxisHi, 
                     double xLo, double xHi, int bucketSize, int contIntvl, boolean continuous, 
                     boolean yRange, double width, double height)
    {
        // initialize parent
        super.init(caption, width, height, null, null, false, 1);
        
        // initialize the histogram data
        this.input  = new SimpleObjectProperty<>(input);
        // A null input yields an empty name rather than null, so the name property and
        // getInputName never start out null.
        this.inputName  = new SimpleStringProperty( input == null ? "" : input.getName());
        this.yAxisLo = new SimpleDoubleProperty(yAxisLo);
        this.yAxisHi = new SimpleDoubleProperty(yAxisHi);
        this.xLo     = new SimpleDoubleProperty(xLo);
        this.xHi     = new SimpleDoubleProperty(xHi);
        this.bucketSize = new SimpleIntegerProperty(bucketSize);
        this.plotInterval = new SimpleIntegerProperty(contIntvl);
        this.contPlot     = new SimpleBooleanProperty(continuous);
        this.yAuto        = new SimpleBooleanProperty(yRange);
        
        // touch the app whenever the input name changes
        this.inputName.addListener( (obs,oval,nval) -> 
        {
            // Skipped while initialize pushes the resolved source into the input, so loading a
            // project does not touch every component; also skipped before a MainApp is set.
            if ( this.mainApp != null &&  !initializing)
            {
                this.mainApp.touchAll();
            }
        });
    }
    
    /**
     * Persisted as the input's name only; the object itself is restored from this name during
     * initialize.
     */
    @XmlAttribute (name="input")
    public void setInputName(String inputName) {this.inputName.set(inputName);}
    public String getInputName() {return this.inputName.get();}    
    public StringProperty inputNameProperty() {return this.inputName;}

    
    // alternate connector mechanism
    @XmlTransient
    public ValueSource getInput() {return this.input.get() == null 
                                      ? converter.fromString(getInputName()) 
                                      : input.get();}            
    /**
     * Setting the input also updates the name through the bidirectional binding set up in the
     * constructor.
     */
    public void        setInput(ValueSource input) {this.input.set(input);} 
    public ObjectProperty<ValueSource> inputProperty() {return this.input;}
    
    @XmlAttribute (name="yaxislo")
    public Double getYAxisLo() {return this.yAxisLo.get();}
    public void setYAxisLo(Double yAxisLo) {this.yAxisLo.set(yAxisLo);}
    public DoubleProperty yAxisLoProperty() {return this.yAxisLo;}
    
    @XmlAttribute (name="yaxishi")
    public Double getYAxisHi() {return this.yAxisHi.get();}
    public void setYAxisHi(Double yAxisHi) {this.yAxisHi.set(yAxisHi);}
    public DoubleProperty yAxisHiProperty() {return this.yAxisHi;}
    
    @XmlAttribute (name="xlo")
    public Double getXLo() {return this.xLo.get();}
    public void setXLo(Double xLo) {this.xLo.set(xLo);}
    public DoubleProperty xLoProperty() {return this.xLo;}
    
    @XmlAttribute (name="xhi")
    public Double getXHi() {return this.xHi.get();}
    public void setXHi(Double xHi) {this.xHi.set(xHi);}
    public DoubleProperty xHiProperty() {return this.xHi;}
 
    @XmlAttribute (name="bucketSize")
    public Integer getBucketSize() {return this.bucketSize.get();}
    public void setBucketSize(Integer bucketSize) {this.bucketSize.set(bucketSize);}
    public IntegerProperty bucketSizeProperty() {return this.bucketSize;}
    
    @XmlAttribute (name="plotInterval")
    public Integer getPlotInterval() {return this.plotInterval.get();}
    public void setPlotInterval(Integer plotInterval) {this.plotInterval.set(plotInterval);}
    public IntegerProperty plotIntervalProperty() {return this.plotInterval;}
    
    @XmlAttribute (name="contplot")
    public Boolean isContPlot() {return this.contPlot.get();}
    public void setContPlot(Boolean contPlot) {this.contPlot.set(contPlot);}
    public BooleanProperty contPlotProperty() {return this.contPlot;}
    
    @XmlAttribute (name="yauto")
    public Boolean isYAuto() {return this.yAuto.get();}
    public void setYAuto(Boolean yAuto) {this.yAuto.set(yAuto);}
    public BooleanProperty yAutoProperty() {return this.yAuto;}
    
    /**
     * Initialize this {@code NMHistogram}.
     * 
     * @param mainApp the {@link MainApp}
     * @param capsule the {@link NMCapsule} in which this point lives
     */
    @Override
    public void initialize(MainApp mainApp, NMCapsule capsule) 
    {
        // first establish the super
        initialize(capsule);
        
        // create the Histogram view 
        setView(new NVHistogram());
        
        // push the mainApp
        this.setMainApp(mainApp);
        // Also pushed by setMainApp above; both calls leave the converter holding the same app.
        this.converter.setMainApp(mainApp);
		// The capsule was already given to the converter by initialize(capsule); this repeats it
		// so the converter has both app and capsule before the lookup below.
		this.converter.setCapsule(capsule);
        
        // attempt to bind inputs
        String iname;
        // With no saved name there is nothing to resolve, and the input stays as it is.
        if ( (iname = this.getInputName()) == null) return;
        ValueSource source;
        // A name that matches no point leaves the input unset; getInput will still try the
        // converter on each call.
        if ( (source = (ValueSource) pointFromName(iname)) != null)
        {
            // initializing is a crucial flag for converting ...
            this.initializing = true;
            this.input.setValue(source);
            this.initializing = false;
        }

    }
    
    /**
     * Initialize context for current canvas
     */
    @Override
    public void setCurrent(CanvasController canvas)
    {
        // setup view for display mode
        view.init(this, mainApp, canvas, getX(), getY());
    }
    
    /**
     * Returns a duplicate of the Histogram.
     */
    @SuppressWarnings("unchecked")
    @Override
    public NMComponent<NVHistogram> duplicate(Collection<NMComponent<?>> siblings,
            Map<NMComponent<?>,NMComponent<?>> done)
    {
        // The copy gets a fresh random name from this name's base, so the caption check below
        // compares against the original name.
        NMHistogram copy = (NMHistogram)super.duplicate(NVUtil.randomName(getNameBase(), this.capsule), siblings, done);
        
        // histogram specifics
        copy.init
        (
            getName().equals(getCaption()) ? copy.getName() : getCaption(),
            getInput(),
            getYAxisLo(),
            getYAxisHi(),
            getXLo(),
            getXHi(),
            getBucketSize(),
            getPlotInterval(),
            isContPlot(),
            isYAuto(),
            getWidth(),
            getHeight()
        );
        Bindings.bindBidirectional(copy.inputName, copy.input, copy.converter);
        
        // and parental
        return copy;
    }
    
    /**
     * Connect the source to this; e.g., it is an input to this.
     */
    @Override
    public void connect(ValueSource source)
    {
        // Only records the connection with the canvas; the input property is not set here.
        this.mainApp.getCanvas().getConnectorManager().addConnection(source, this);
    }

    /**
     * Disconnect this from the source; e.g., it used to be an input to this
     */
    @Override
    public void disconnect(ValueSource source)
    {
        // Clearing the input also clears the name through the binding, then the whole app is
        // touched so connectors are redrawn.
        this.input.setValue(null);
        this.mainApp.touchAll();
    }

    /**
     * 	Re-establishes the connection to the input
     */
    @Override
    public void touch() 
    {
		// Drops every connection of this component before adding the one for the current input, so
		// repeated touches never leave stale connectors.
		CanvasConnectorManager ccm = this.mainApp.getCanvas().getConnectorManager();
		ccm.disconnect(this);
		// getInput may fall back to resolving the name, and can return null when nothing matches.
		ccm.addConnection(getInput(), this);		
	}
    
    
    /**
     * Initialize this component and the captured parts
     */
    @Override
    public void initialize(NMCapsule capsule)
    {
    	// The converter needs the capsule to resolve input names into points.
    	super.initialize(capsule);
    	this.converter.setCapsule(capsule);
    }
    
    /**
     *  Setter for the {@code mainApp}, which also pushes it to the
     *  converter
     */
    @Override 
    public void setMainApp(MainApp mainApp) 
    {
        // The converter is kept in step with the component so name lookups use the current app.
        super.setMainApp(mainApp);
        this.converter.setMainApp(mainApp);
    }    


    /**
     * Returns the x center of the view for the given {@link CanvasConnectorManager.Locus}
     */
    @Override
    public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus)
    {
        // Delegates to the view, so this only works after initialize has set it.
        return getView().getSweetXCenter(locus);
    }
    
    /**
     * Returns the y center of the view
     */
    @Override
    public NumberBinding getSweetYCenter()
    {
        return getView().getSweetYCenter();
    }
    
    
	//-----------------------------------------------------------------------------
 	// serialization methods
	//-----------------------------------------------------------------------------
 	/**
 	 * Write the Neural Schematic form.
 	 * 
 	 * @param sb the output buffer
 	 * @param indent the current indent level
	 * @param capturing state to check if element is captured
 	 */
 	@Override
 	public void toNS(StringBuffer sb, int indent, Capturing capturing) 
 	{
        // output for a histogram component
        sb.append(indenter(indent)).append("specifies: \"Plugin\",\n");
        // The pins block is written only when an input resolves; otherwise the plugin has no input
        // pin.
        sb.append(indenter(indent)).append("base: \"PL_Histogram\",\n");
        
        if ( getInput() != null)
        {
            sb.append(indenter(indent)).append("pins: {\n");
            sb.append(indenter(indent+INDENT))
              .append(String.format(Locale.US,"inpt: \"this.%s\",\n", getInput().getName()));
            sb.append(indenter(indent)).append("},\n");
        }
        // Properties are looked up by project name and component name, so both must match what
        // toJSON wrote.
        line(sb,indent,"properties: __props__[\"%s\"][\"%s\"],", this.capsule.getProjectName(), getName());
 	}
		
	@Override 
	public void toJSON( StringBuffer sb, Integer... params )
	{	
		// params[0] indents the closing brace and params[1] the fields; both must be given.
		int i0 = params[0];
		int i1 = params[1];
		
		super.toJSON(sb, params);
		// with histogram, we ignore the overall height and width!	
		line(sb,i1,"width: %d,", 500);
		// The saved width and height are always replaced by the fixed 500 by 350.
		line(sb,i1,"height: %d,", 350);
		
		// %f prints six decimals.
		line(sb,i1,"YAxis: [%f, %f],", getYAxisLo(), getYAxisHi());
		line(sb,i1,"X: [%f, %f],", getXLo(), getXHi());
		line(sb,i1,"bucketSize: %d,", getBucketSize());
		line(sb,i1,"autogen: true,");
		// isContPlot and isYAuto unbox to Boolean; they are never null here because the properties
		// are primitive.
		line(sb,i1,"contplot: %s,", isContPlot().toString());
		line(sb,i1,"yAuto: %s,", isYAuto().toString());
		line(sb,i1,"plotInterval: %d,", getPlotInterval());
		
		String caption = getCaption();  // can be null
		// A null caption is left out instead of printing the text null.
		if (caption != null) line(sb, i1, "caption: \"%s\",", caption);

		// Seven stroke entries are written from the shared prelude table.
		line(sb,i1,"strokes: %s,", arrayify(7, PreludeBuilder._s_strokes, true) );	
		line(sb,i0,"},");
	}
}
