package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.runtime.schema.CodeText;
import nova.runtime.schema.TopologicalSort;
import nova.util.NDErrorReporter;
import nova.view.components.NVComponent;
import nova.view.wizard.WBase;

/**
 * This interface gives model-level access to a macro.
 */
public interface NMMacro 
{
	//-----------------------------------------------------------------------------
	// inner classes
	//-----------------------------------------------------------------------------
				
		
	/**
	 * Base class for named macro variables
	 */
	abstract class Nameable
	{
		/**
		 * The name also serves as the display text through toString below.
		 */
		public abstract String getName();
		@Override public String toString() { return getName(); }
	}
	
	//-----------------------------------------------------------------------------
	// primary macro variables	
	//-----------------------------------------------------------------------------
		
	
	/**
	 * Container class for a discrete macro variable
	 */
	@XmlRootElement (name="MacDiscrete")
	public class MacDisc extends Nameable implements Initializable
	{    
		// properties
		private StringProperty name = new SimpleStringProperty("");
		private StringProperty initial = new SimpleStringProperty("");	
		// No group means the variable has no states; see getStateSize.
		private ObjectProperty<NMEnum> dsGroup = new SimpleObjectProperty<NMEnum> (null);
		
		// lists of transitional objects
		private ObservableList<Transition> transitions = FXCollections.observableArrayList();
		
	    /**
	     * Constructor (used by JAXB)
	     */
	    public MacDisc() 
	    { 
	    	// init does nothing yet; it is called so both constructors share one setup path.
	    	init();
	    	return; 
	    }
		

	    /**
	     * Constructs a single named discrete 
	     * 
	     * @param name, the name
	     */
	    public MacDisc(String name)
	    {
	    	// The name is set before init, unlike MacCont which builds its properties first; here
	    	// the field initializers already ran.
	    	setName(name);
	    	init();
	    	return;
	    }
	    
	    private void init()
	    {
	    	return;
	    }
	    
	    @Override
	    @XmlAttribute (name="name") 
	    public String getName() {return this.name.get();}
	    public void setName(String name) {this.name.set(name);}
	    public StringProperty nameProperty() {return this.name;}

	    @XmlElement (name="initial")
	    public String getInitial() {return this.initial.get();}
	    public void setInitial(String initial) {this.initial.set(initial);}
	    public StringProperty initialProperty() {return this.initial;}
	    
	    @XmlElement (name="transition")
	    public ObservableList<Transition> getTransitions() {return this.transitions;}
	    public void setTransitions( ObservableList<Transition> transitions ) 
	    {
	       // Replaces the list object, so anyone holding or observing the old list no longer sees
	       // changes.
	       this.transitions = transitions;
	    }
	    
	    @XmlElement(name="dsGroup")
	    public NMEnum getDsGroup(){return this.dsGroup.get();}
	    public void   setDsGroup(NMEnum dsGroup){this.dsGroup.set(dsGroup);}
	    public ObjectProperty<NMEnum>  dsGroupProperty(){return this.dsGroup;}

	    /**
	     * Return the state names
	     */
	    @XmlTransient
	    public List<String> getStateNames() 
	    { 
	    	ArrayList<String> stateNames = new ArrayList<>();
	    	// Returns a new list, so changes to it do not alter the transitions; one entry per
	    	// transition, duplicates included.
	    	for (Transition t : getTransitions()) stateNames.add( t.getState() );    	
	    	return stateNames; 
	    }   

	    // Only releases bindings on this variable; the transitions keep theirs.
	    public void unbind()
	    {
	    	this.nameProperty().unbind();
	    	this.initialProperty().unbind();
	    	this.dsGroupProperty().unbind();
	    	return;
	    }
	    
	    public MacDisc duplicate()
	    {
	    	// Each transition is duplicated, so the copy shares no transition with this; the group
	    	// object itself is shared.
	    	MacDisc d = new MacDisc();
	    	d.setName(getName());
	    	d.setInitial(getInitial());
	    	d.setDsGroup(getDsGroup());
	    	// Clear guards against any defaults in the new list before the copies are added.
	    	d.getTransitions().clear();
	    	d.getTransitions().addAll(getTransitions().stream()
	    			 .map(t -> t.duplicate())
	    			 .collect(Collectors.toList()));
	    	return d;
	    }
	    
	    @XmlTransient
	    public int getStateSize() 
	    { 
	    	if (getDsGroup() == null) return 0;
	    	// The size counts the group's entries, not the transitions, so the two can differ.
	    	return getDsGroup().size(); 
	    }

	}
	
	/**
	 * State transition model class
	 */
	@XmlRootElement (name="Transition")
	public class Transition
	{
		StringProperty state;
		StringProperty next;
		
		/**
		 * Default (for JAXB)
		 */
		public Transition()
		{
			// Both start as empty strings, so getState and getNext do not return null for a new
			// transition.
			this.state 		= new SimpleStringProperty("");
			this.next 		= new SimpleStringProperty("");
			return;
		}
		
		/**
		 * Convenience 
		 */
		public Transition( String state )
		{
			// Delegates first so the properties exist before setState writes into one.
			this();
			setState(state);
			return;
		}
		
		@XmlAttribute (name="state")
		public String getState() 			 { return this.state.get(); }
		public void   setState(String s)     { this.state.set(s); }
		public StringProperty stateProperty(){ return this.state; }
		
		@XmlElement (name="next")
		public String getNext() 			 { return this.next.get(); }
		public void   setNext(String s)      { this.next.set(s); }
		public StringProperty nextProperty() { return this.next; }
		
		
		// The state alone serves as the display text; next is not shown.
		@Override public String toString() { return this.state.get(); }
		
		/**
		 * Unbinds all
		 */
		public void unbind()
		{
			this.stateProperty().unbind();
			this.nextProperty().unbind();
			return;
		}
		
		/**
		 * Duplicates
		 */
		public Transition duplicate()
		{
			Transition t = new Transition();
			t.setState(getState());
			t.setNext(getNext());
			return t;
		}	
	}
	
	/**
	 * Container class for continuous macro variables
	 */
	@XmlRootElement (name="MacCont")
	public class MacCont extends Nameable implements Initializable
	{    
		// properties
		StringProperty name;
		StringProperty init;
		StringProperty next;
		BooleanProperty stock;

	    /**
	     * Constructor
	     */
	    public MacCont()
	    { 
	    	 this.name   = new SimpleStringProperty("");
	    	 this.init   = new SimpleStringProperty("");
	    	 this.next	 = new SimpleStringProperty("");
       	 	 this.stock  = new SimpleBooleanProperty(false);
	    	 return; 
	    }

	    /**
	     * Constructs a single named MacCont
	     * 
	     * @param name, the name
	     */
	    public MacCont(String name)
	    {
	    	// Must run first, since setName writes into a property the default constructor
	    	// creates.
	    	this();
	    	setName(name);
	    	return;
	    }
	    
		@Override
	    @XmlAttribute (name="name") 
	    public String getName() {return this.name.get();}
	    public void setName(String name) {this.name.set(name);}
	    public StringProperty nameProperty() {return this.name;}
	    
	    @XmlAttribute (name="stock")
	    public Boolean isStock() {return this.stock.getValue();}
	    public void    setStock(Boolean stock) {this.stock.set(stock);}
	    public BooleanProperty stockProperty() {return this.stock;}

	    @XmlElement (name="init") 
	    public String getInit() { return this.init.get();}
	    @XmlTransient public String getInitial() { return getInit(); }
	    public void   setInit(String init) { this.init.set(init); }
	    public StringProperty  initProperty() { return this.init; }
	    
	    @XmlElement (name="next") 
	    public String getNext() { return this.next.get();}
	    public void   setNext(String next) { this.next.set(next);}
	    public StringProperty nextProperty() { return this.next; }
	    
		// The stock flag is left bound, unlike the three string properties.
		public void unbind()
		{
			this.nameProperty().unbind();
			this.initProperty().unbind();
			this.nextProperty().unbind();
			return;
		}
		
		public MacCont duplicate()
		{
			MacCont c = new MacCont();
			
			c.setName(getName());
			c.setStock(isStock());
			c.setInit(getInit());
			c.setNext(getNext());
			return c;
		}
			
	}

	/**
	 * Container class for terminal values
	 */
	@XmlRootElement (name="MacTerm")
	public class MacTerm extends Nameable
	{    
		// properties
		StringProperty name;
		StringProperty value;
		BooleanProperty constant;

	    /**
	     * Constructor
	     */
	    public MacTerm()
	    {
	    	this.name     = new SimpleStringProperty("");
	    	this.value    = new SimpleStringProperty("");
	    	this.constant = new SimpleBooleanProperty(false);
	    }
	    
	    /**
	     * Constructor
	     */
	    public MacTerm(String name)
	    {
	    	this();
	    	setName(name);
	    }


	    @Override
	    @XmlAttribute (name="name") public String getName() 
	    {return this.name.get();}
	    public void setName(String name) {this.name.set(name);}
	    public StringProperty nameProperty() {return this.name;}
	    
	    @XmlAttribute (name="constant") 
	    public Boolean isConstant() {return this.constant.get();}
	    public void    setConstant(Boolean b) {this.constant.set(b);}
	    public BooleanProperty constantProperty() {return this.constant;}    

	    @XmlElement (name="value") 
	    public String getValue() {return this.value.get(); }
	    public void setValue(String value) { this.value.set(value);}
	    public StringProperty valueProperty() { return this.value; }
	    
		public void unbind()
		{
			this.nameProperty().unbind();
			this.valueProperty().unbind();
			this.constantProperty().unbind();
			return;
		}
	    
	    public MacTerm duplicate() 
	    {
	    	MacTerm t = new MacTerm();
	    	t.setName(getName());
	    	t.setConstant(isConstant());
	    	t.setValue(getValue());    	
	    	return t;
	    }
	    	
	}
	
	/**
	 * A macro pin - a named pair of string properties.
	 */
	public class MacroPin implements Cloneable
	{
		/**
		 * Hidden from JAXB so the values are written through the getters below as mpName and
		 * mpValue attributes.
		 */
		@XmlTransient public StringProperty mpName;
		@XmlTransient public StringProperty mpValue;
		
		/**
		 * JAXB constructor
		 */
		public MacroPin() 
		{ 
			this.mpName  = new SimpleStringProperty("");
			this.mpValue = new SimpleStringProperty("");
		}
		public MacroPin(String name, String value) 
		{ 
			this.mpName  = new SimpleStringProperty(name);
			this.mpValue = new SimpleStringProperty(value);
		}
		
		@XmlAttribute (name="mpName")
		public String getMpName() {return mpName.get(); }
		public void   setMpName(String s) {mpName.set(s);}		
		public StringProperty mpNameProperty() {return this.mpName;}

		@XmlAttribute (name="mpValue")
		public String getMpValue() {return mpValue.get(); }
		public void   setMpValue(String s) {mpValue.set(s);}
		public StringProperty mpValueProperty() {return this.mpValue;}
		 
		
		/**
		 * Two pins are equal if they share the same name and value properties
		 */
		@Override
		public boolean equals( Object obj )
		{
			if ( !(obj instanceof MacroPin) ) return false;
			MacroPin p2 = (MacroPin)obj;
			// Compares the property objects, not their strings, so two pins with equal text are
			// still unequal unless they share the same properties.
			if ( mpName.equals(p2.mpName) && mpValue.equals(p2.mpValue) ) return true;
			return false;
		}
		
		/**
		 * Thinly clones this
		 */
		@Override
		public MacroPin clone()
		{
			// The copy gets new properties holding the same strings, so it is never equal to this
			// under equals above.
			return new MacroPin(getMpName(),getMpValue());
		}
	}
	
	//-----------------------------------------------------------------------------
	// macro interface methods
	//-----------------------------------------------------------------------------

	
	/**
	 * Returns the name
	 */
	public Object getName();
	
	/**
	 * Returns the view part of the macro
	 */
	public NVComponent<?> getView();
	
	/**
	 * Returns a reference to the headless object in the encapsulated capsule
	 */
	public NMHeadless getDisplay();
	
	/**
	 * Gives access to the macro's discrete vars.
	 * 
	 * @return the list of macro discretes to show in attributes
	 */
	public default ObservableList<MacDisc> getDiscVars() 			{ return null; } 
	
	/**
	 * Gives access to the macro's continuous variables.
	 * 
	 * @return the list of macro cont vars to show in attributes
	 */
	public default ObservableList<MacCont> getContVars() 			{ return null;}; 
	
	/**
	 * Gives access to the macro's terminal values.
	 * 
	 * @return the list of terminal values to show in attributes
	 */
	public default ObservableList<MacTerm> getContTerms() 			{ return null; }
	
	/**
	 * Gives aggregation-type-aware access to the macro's discrete vars; defaults
	 * to {@link #getDiscVars()}.
	 * 
	 * @param context the aggregation type
	 * @return the list of macro discretes to show in attributes
	 */
	public default ObservableList<MacDisc> getDiscVars(WBase.AggType context) 	{ return getDiscVars(); }
	
	/**
	 * Gives aggregation-type-aware access to the macro's cont vars; defaults
	 * to {@link #getContVars()}.
	 * 
	 * @param context the aggregation type
	 * @return the list of macro cont vars to show in attributes
	 */
	public default ObservableList<MacCont> getContVars(WBase.AggType context) 	{ return getContVars(); }
	
	/**
	 * Gives aggregation-type-aware access to the macro's cont terms; defaults
	 * to {@link #getContTerms()}.
	 * 
	 * @param context the aggregation type
	 * @return the list of terminal values to show in attributes
	 */
	public default ObservableList<MacTerm> getContTerms(WBase.AggType context) 	{ return getContTerms(); }
	
	
	/**
	 * Rebuild the pins; does nothing by default
	 */
	public default void rebuildPins() {return;}

	/**
	 * Writes the topsort of the capsule the macro generates, as SchemaWriter writes it for a
	 * capsule: its initializables (the named discrete and continuous variables, and any given)
	 * in the order their initial expressions need, and nothing when they need each other in a
	 * circle.
	 */
	public default void emitTopsort(StringBuffer b, int indent, Initializable... more) {
		List<Initializable> inits = new ArrayList<Initializable>(Arrays.asList(more));
		if (getDiscVars() != null) inits.addAll(getDiscVars());
		if (getContVars() != null) inits.addAll(getContVars());
		inits.removeIf(i -> i.getName() == null || i.getName().isEmpty());
		List<Initializable> order = new TopologicalSort(inits).sort();
		if (order != null && !order.isEmpty())
			NMComponent.line(b, indent, "topsort: [%s],",
					order.stream().map(i -> "'" + i.getName() + "'").collect(Collectors.joining(",")));
	}
	
	/**
	 * Touch the macro; does nothing by default
	 */
	public default void touch() { return; }
	
	/**
	 * Serialize as neural schematic
	 * 
	 * @param sb the output buffer
	 * @param indent the indent level
	 * @param innerIndent the indent level of the fields
	 * @param capturing state to check if element is captured
	 */
	public void toNS(StringBuffer sb, int indent, int innerIndent, Capturing capturing);
	
	/**
	 * Generate neural schematic for the auxilliary variables - 
	 * 
	 * @param sb the output buffer
	 * @param indent the current indentation
	 * @param innerIndent the indent level of the schema fields
	 * @param paramIndent the indent level of the components
	 * @param capturing state to check if element is captured
	 */
	public void toAuxNS(StringBuffer sb, int indent, int innerIndent, int paramIndent, Capturing capturing);
			
	/**
	 * Write JSON
	 * 
	 * @param sb the output buffer
	 * @param capturing state to check if element is captured
	 * @param params a (variargs) list of Integer parameters
	 */
	public default void toJSON(StringBuffer sb, Capturing capturing, Integer... params) { return; }
	
	/**
	 * Returns auxiliary (non macro param) JSON as string
	 *  
	 * @param sb the output buffer
	 * @param capturing state to check if element is captured
	 * @param params a (variargs) list of Integer parameters
	 */
	public default void toAuxJSON(StringBuffer sb, Capturing capturing, Integer... params) { return; }
		
	/**
	 * Find a mac pin in a list
	 * 
	 * @param name of macro pin to find
	 * @param list of macro pins
	 */
	public default MacroPin findMPin(String name, List<MacroPin> list)
	{
		// Returns the first pin whose name matches; a pin with a null name makes the comparison
		// throw.
		for (MacroPin p : list)
		{
			if (p.getMpName().equals(name)) return p;
		}
		return null;
	}
	
	
	/**
	 * Returns the thisified NS string from a source NS string using 
	 * the specified codetext context.
	 * 
	 * @param cx the codetext context
	 * @param def the definition source
	 * @param name the macro name (for errors)
	 * @return thisified string
	 */
	public default String thisify(CodeText cx, String def, String name)
	{
		// return if null
		if (def == null) return null;
		
		// set the error reporter source for detailed error messages
		NDErrorReporter.source = name;
		
		// the thisified definition
		String txt = cx.thisify(def);
		
		// reset the error reporter
		NDErrorReporter.source = null;   
		
		// done
		return txt;
	}
}
