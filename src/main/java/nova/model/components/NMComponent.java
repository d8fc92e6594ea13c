/*
 * Abstract base model for the elements of a capsule, keeping their name, base name, comment,
 * position, code-ok flag and code in JavaFX properties. The constructor calls init to build these
 * properties. initialize(capsule) then hooks the capsule in, so edits mark the capsule dirty and
 * renames register with its DocRegistry. Static helpers write NovaScript output lines, turn
 * expression text into quoted or function-wrapped strings through Capturing and CodeText, and
 * resolve plain or dotted names into ValuePoints through MainApp lookups. Nested converters map
 * components and value sources to and from their names for XML and the UI.
 */
package nova.model.components;

import MIRITO.comp.util.Debugable;

import common.Capturing;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.NMProject;
import nova.runtime.schema.CodeText;
import nova.runtime.schema.SchemaWriter;
import nova.util.NDErrorReporter;
import nova.view.CanvasController;
import nova.view.components.NVAgentMaker;
import nova.view.components.NVAgentVector;
import nova.view.components.NVBarChart;
import nova.view.components.NVCellMaker;
import nova.view.components.NVCellMatrix;
import nova.view.components.NVCellMatrix3D;
import nova.view.components.NVChip;
import nova.view.components.NVCodeChip;
import nova.view.components.NVCommand;
import nova.view.components.NVComment;
import nova.view.components.NVComponent;
import nova.view.components.NVDiscreteState;
import nova.view.components.NVEvent;
import nova.view.components.NVFlow;
import nova.view.components.NVGraph;
import nova.view.components.NVHistogram;
import nova.view.components.NVNetWorld;
import nova.view.components.NVNodeMaker;
import nova.view.components.NVNodeNetwork;
import nova.view.components.NVPlugIn;
import nova.view.components.NVScatterChart;
import nova.view.components.NVSimMaker;
import nova.view.components.NVSimWorld;
import nova.view.components.NVSlider;
import nova.view.components.NVSpinner;
import nova.view.components.NVState;
import nova.view.components.NVTable;
import nova.view.components.NVTerm;
import nova.view.components.NVToggle;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValuePoint;
import nova.view.components.util.ValueSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base model class for the elements of a capsule,
 * from CHiPs to Tables.
 * 
 * Components with expressions preprocess them by
 * Capturing the names used in them.
 *
 */

@XmlRootElement(name="NMComponent")
public abstract class NMComponent<T extends NVComponent<?>> implements Cloneable,Comparable<NMComponent<?>>, 
	Nameable, NovaScriptable
{
	public static final int INDENT = 4;
	/**
	 * Marks the start of each label line in the comment text that doAnnotation parses.
	 */
	public static final String ANNOTATION_PREFIX = "@@";
	
	public static enum LangType {
		JS, R
		}

	/**
	 * Null until initialize(capsule) or reInit runs; while null, the name listener and unregister
	 * do nothing.
	 */
	protected NMCapsule capsule;
	
	/**
	 * Not assigned in this class, yet compareTo and toNS dereference it, so it must be set before
	 * either is called.
	 */
	protected ComponentType componentType;
	/**
	 * May be null; setMainApp and setRtDual check for that, but fixImages, isArrowOn, isSelected
	 * and arrowOnProperty do not.
	 */
	protected T view;
	/**
	 * Created in the constructor rather than in init, so a clone made by duplicate keeps the very
	 * same code property object as its source within this class.
	 */
	protected StringProperty code;
	
	/**
	 * Null until setMainApp; fixName, reInit and the instance pointFromName read it.
	 */
	@XmlTransient protected MainApp mainApp;

	// when set, name changes are not registered with the capsule's DocRegistry
	@XmlTransient public boolean noReg;
	
	/**
	 * Passes a null name, so name and base name start null and their getters return "".
	 */
	public NMComponent() {
		this(null);
	}
	
	public NMComponent(String name) {
		
		// code must exist before init, because init builds every other property but not this one.
		code = new SimpleStringProperty();
		this.mainApp = null;
		this.noReg = false;

		// The name doubles as the base name, with an empty comment, codeOK true and position (0,
		// 0).
		init(name, name, "", true, 0, 0);
	}

	/**
	 * Replaces each property except code with a fresh object, so any listener on the old objects,
	 * including dirty listeners from initialize, no longer sees changes. Call initialize again
	 * after init if edits should still mark the capsule dirty.
	 */
	public void init(String name, String nameBase, String comment, Boolean codeOK, double x, double y) {
		this.name = new SimpleStringProperty(name);
		this.nameBase = new SimpleStringProperty(nameBase);
		this.comment= new SimpleStringProperty(comment);

		this.codeOK = new SimpleBooleanProperty(codeOK);
		this.x = new SimpleDoubleProperty(x);
		this.y = new SimpleDoubleProperty(y);

		// capsule and noReg are read when the name changes, not when init runs. Only the new value
		// is registered; the old name is not unregistered here.
		this.name.addListener((ov,ovl,nvl) -> {
			if (capsule != null && ! noReg)
				capsule.getDocRegistry().register(nvl);
		});
	}
	
	/**
	 * Sets up the component for the given app and capsule
	 * @param app
	 * @param capsule
	 */
	public abstract void initialize(MainApp app, NMCapsule capsule);
	

	/**
	 * Called when the component's capsule becomes current
	 * 
	 * @param canvas
	 */
	public abstract void setCurrent(CanvasController canvas);

	/**
	 * @param others list of possible parent objects
	 * @param copies place to record copies
	 * 
	 * @return a duplicate of this component
	 * 
	 */
	public abstract NMComponent<T> duplicate(Collection<NMComponent<?>> others,
					Map<NMComponent<?>,NMComponent<?>> copies);
	
	/**
	 * Must follow init, because dirtify attaches listeners to the property objects that exist at
	 * call time.
	 */
	protected void initialize(NMCapsule capsule) {
		this.capsule = capsule;

		// mark the capsule dirty whenever one of these changes
		dirtify(capsule, name, nameBase, comment, x, y, code);
	}

	/**
	 * Object.clone gives a shallow copy: every field, the property objects included, still refers
	 * to the same objects as the source. Returns null if cloning is refused.
	 */
	@Override
	public NMComponent<T> clone() {
		try {
			@SuppressWarnings("unchecked")
			NMComponent<T> clone = (NMComponent<T>) super.clone();
			return clone;
		} catch (CloneNotSupportedException ex) {
			// won't occur if Cloneable implemented properly...
			ex.printStackTrace(); return null;
		}
	}

	/**
	 * The clone gets fresh properties, built from the source's trimmed getter values. It also
	 * keeps the source's capsule, view and code references. The others and copies arguments are
	 * not used at this level.
	 */
	public NMComponent<T> duplicate (String newName,
				Collection<NMComponent<?>> others, Map<NMComponent<?>,NMComponent<?>> copies) {        
		NMComponent<T> clone = clone();
		clone.init (newName, getNameBase(), getComment(), isCodeOK(), getX(), getY());
		return clone;
	}
	
	/**
	 * Needs mainApp set, and only repoints capsule; it attaches no dirty listeners.
	 */
	public void reInit() {
		this.capsule = mainApp.getCurrentCapsule();
	}
	
	/**
	 * Go back to the base name if it is not already in use
	 */
	public void fixName () {
		// For example, with name "Flow2" and base "Flow": the name becomes "Flow" only when
		// nothing called "Flow" exists in the current capsule. Any RuntimeException, such as one
		// from a null mainApp, leaves the name unchanged.
		try {
			if (mainApp.findInCurrent(nameBase.get()) == null)
				 name.set(nameBase.get());			
		} catch (RuntimeException ex) {
			// ignored, the name stays as it is
		}
	}

	/**
	 * do name conversion for link passing in a map of names
	 */
	public void reTool (Map<String,String> names) {	
	}
	
	@Override
	public void touch() { }
	
	@Override
	public void disableChange (boolean skip) { }
	
	// PROPERTIES
	
	// get from XML
	@XmlAttribute
	@Override
	public String getName() {
		// Never returns null: a null value becomes "", and anything else is trimmed.
		if (name.get() == null) return "";
		return name.get().trim();
	}
	/**
	 * Trims before setting, so a null argument raises NullPointerException; the listener from init
	 * then registers the new name.
	 */
	public void setName(String name){this.name.set(name.trim());}
	// prepare for UI
	@Override
	public StringProperty nameProperty() {return  name;}
	protected StringProperty name;
	
	// BASE NAME STUFF
	
	// get from XML
	@XmlAttribute
	public String getNameBase() {
		if (nameBase.get() == null) return "";
		return nameBase.get().trim();
	}
	public void setNameBase(String nameBase){this.nameBase.set(nameBase.trim());}
	// prepare for UI
	public StringProperty nameBaseProperty() {return  nameBase;}
	protected StringProperty nameBase;

	@XmlAttribute
	public String getComment() {
		if (comment.get() == null) return "";
		return comment.get().trim();
	}
	
	/**
	 * Unlike setName, this accepts null, and getComment later reports that as "".
	 */
	public void setComment(String comment) {
		if (comment != null) comment = comment.trim();
		this.comment.set(comment);
	}
	public StringProperty commentProperty() {return  comment;}
	protected StringProperty comment;

	// get from XML
	@XmlAttribute
	public Double getX() {return x.get();}
	public void setX(Double x) {this.x.set(x);}
	public DoubleProperty XProperty() {return  x;}
	protected DoubleProperty x;

	// get from XML
	@XmlAttribute
	public Double getY() {return y.get();}
	public void setY(Double y) {this.y.set(y);}
	public DoubleProperty YProperty() {return  y;}
	protected DoubleProperty y;


	// get from XML
	@XmlAttribute
	public Boolean isCodeOK() {return codeOK.get();}
	public void setCodeOK(Boolean codeOK) { this.codeOK.set(codeOK);}
	public BooleanProperty codeOKProperty() { return codeOK;}
	protected BooleanProperty codeOK;

	// TOP LEVEL
	
	@XmlValue
	public String getCode() {
		// Unlike the other getters, this returns null rather than "" when no code is set.
		if (code.get() == null) return null;
		return code.get().trim();
	}
	public void setCode(String code) {this.code.set(code.trim());}
	public StringProperty codeProperty() {return code;}

	// DISPLAY AND REFERENCE NON FX STUFF
	
	// references to fx display components
	 @XmlTransient
	public T getView() {return view;}
	public void setView(T view) {this.view = view;}

	 // ordinal order in the ordering in the enum 
	@Override public int compareTo(NMComponent<?> o) { 
		// Orders components by the declaration order of ComponentType. For example, CHIP (0)
		// against STATE (1) gives -1, and two components of the same type compare as equal.
		return componentType.ordinal() - o.componentType.ordinal();
	}
	
	public ComponentType componentType() {return componentType;} 
	
	// point to the global stuff
	@Override
	public @XmlTransient MainApp getMainApp() {return mainApp;}
	/**
	 * d must be non-null. It is passed to the view when one exists, and then initialize(capsule)
	 * hooks in d's current capsule. Each call attaches another set of dirty listeners.
	 */
	public void setMainApp(MainApp d) { 
		mainApp = d;
		if (view != null) view.setMainApp(d);
		initialize (d.getCurrentCapsule());
	}

	@Override
	public String toString() {
		// Returns the raw, untrimmed name, which may be null.
		return name.get();
	}
	
	@Override
	public void toNS(StringBuffer buf, int level, Capturing cap) {	
		// Writes one indented line such as specifies: "<type name>", using the TYPE value of the
		// view class. cap is not used at this level.
		line (buf, level, "specifies: \"%s\",", componentType.name);
	}
		
	public void doAnnotation (StringBuffer buf, int level) {
		String cmt;
		if ((cmt =getComment()) != null && ! cmt.isEmpty()) {
			JSONObject ann = new JSONObject(); int start, end;
			// Each pass reads one label; end is the next @@ after that label's line, and -1 there
			// ends the loop.
			for (start = cmt.indexOf(ANNOTATION_PREFIX); start >= 0; start = end) {
				// The label runs to the end of its line, so everything on the line after @@
				// becomes the key.
				int lend = cmt.indexOf("\n",start); // end of line
				if (lend < 0) lend = cmt.length();
				String lab = cmt.substring(start+ANNOTATION_PREFIX.length(), lend).trim();
				String val;
				end = cmt.indexOf(ANNOTATION_PREFIX, lend);
				// The value runs from the end of the label line up to the next @@ or the end of
				// the comment, trimmed.
				val = cmt.substring(lend, end == -1 ? cmt.length() : end).trim();
				// Values that start with { or [ are parsed as JSON, and org.json throws
				// JSONException if they are malformed. A repeated label overwrites the earlier
				// value.
				if (val.startsWith("{"))
					ann.put(lab,new JSONObject (val));
				else if (val.startsWith("["))
					ann.put(lab,new JSONArray (val));
				else ann.put(lab,val);
			}
			line (buf, level, "annotation: %s,", ann.toString());
		}
	}
	
	public static boolean isDesktop (Capturing cap) {
		// Compares exact classes, so a subclass of SchemaWriter returns false.
		if (cap.getClass() == SchemaWriter.class) return true;
		else return false;
	}
	
	public static String indenter (int level) {
		return SchemaWriter.indent(level);
	}
	
	public static String stringify (String base, int level) {
		return Capturing.stringifyValue(base, level);
	}
	
	public static String funcify (String base, String params) {
		return CodeText.wrapFunction(base, params);
	}
	
	public static String funcify (String base, String params,Boolean noRet) {
		return CodeText.wrapFunction(base, noRet);
	}
	
	public static String stringify (String base, int level,Capturing.StringifyMode mode) {
		return Capturing.stringifyValue(base, level,mode);
	}

	/**
	 * Locale.US keeps decimal points as '.', so line(buf, l, "x: %.1f,", 2.5) appends the indent
	 * for l, then "x: 2.5,", then a newline.
	 */
	public static void line (StringBuffer buf, int level, String base, Object... args) {
		buf.append(indenter(level)).append(String.format(Locale.US,base+"\n", args));
	}
	
	/**
	 * Same as line but without the trailing newline.
	 */
	public static void line0 (StringBuffer buf, int level, String base, Object... args) {
		buf.append(indenter(level)).append(String.format(Locale.US,base, args));
	}

	/**
	 * Emits the formatted text as a quoted string fragment that ends in a newline, followed by +
	 * so that further fragments can be joined to it. Quotes inside the text are not escaped.
	 */
	public static void lines (StringBuffer buf, int level, String base, Object... args) {
		buf.append(indenter(level)).append(String.format("\"%s\n\"+",String.format (Locale.US, base, args)));
	}
	
	/**
	 * Same as lines but with no trailing +, for the last fragment.
	 */
	public static void lines0 (StringBuffer buf, int level, String base, Object... args) {
		buf.append(indenter(level)).append(String.format("\"%s\n\"",String.format (Locale.US, base, args)));
	}

	/**
	 * Quotes the result and passes true as wrapFunction's second argument.
	 */
	public String cleanExp (String s, int level,Capturing cap) {
		return cleanExp
	 		(s, level,cap, true, true);
	}
	
	/**
	 * When noQuote is true, no name translation happens: the trimmed text is only stringified in
	 * QUOTE mode.
	 */
	public String cleanExp (String s, int level,Capturing cap, boolean noQuote) {
		if (! noQuote)
		     return cleanExp 
			  (s, level, cap, true, true);
		else return stringify(s.trim(),level,Capturing.StringifyMode.QUOTE);
	}
		
	/**
	 * Converts names through thisify with the given CodeText scope instead of through
	 * Capturing.translate.
	 */
	public String cleanExp (String s, int level,Capturing cap, CodeText scope) {	
		return cleanExp 
			  (s, level, cap, true, true,scope);
	}
	
	/**
	 * quote=false only matters for input that already starts with "function", which is then
	 * emitted unquoted.
	 */
	public String cleanExpRaw (String s, int level,Capturing cap) {	
		return cleanExp
	 	(s, level, cap, false, true);		
	}
	
	public String cleanExpRaw (String s, int level,Capturing cap, CodeText scope) {	
		return cleanExp
	 	(s, level, cap, false, true,scope);		
	}
		
	public String cleanExpCmd (String s, int level,Capturing cap) {
		return cleanExpCmd (s,level,cap,false);
	}
	
	/**
	 * suppressQuote skips translation completely. Otherwise wrap=false is passed on as
	 * wrapFunction's second argument.
	 */
	public String cleanExpCmd (String s, int level,Capturing cap,boolean suppressQuote) {
		if (suppressQuote) return stringify(s.trim(),level,Capturing.StringifyMode.QUOTE);
	    else return cleanExp
			 (s, level, cap, true, false);
	}
	
	/**
	 * in must be non-null. Text that already starts with "function" is stringified as it is, and
	 * quote picks the mode. Any other text is translated for this capsule and component name, then
	 * wrapped. It is emitted unquoted if wrapping produced a function, and quoted otherwise.
	 */
	public String cleanExp (String in, int level,Capturing cap,
			boolean quote, boolean wrap) {
		String s;
		if ((s = in.trim()).startsWith("function"))
			 return stringify (s, level, quote ? Capturing.StringifyMode.QUOTE : Capturing.StringifyMode.NOQUOTE);
		else {
		    String cmd = cap.translate (getCapsule(), s,getName());
		    String pre = funcify (cmd,null,wrap).trim();
			return stringify (pre, level, pre.startsWith("function") ? Capturing.StringifyMode.NOQUOTE : Capturing.StringifyMode.QUOTE);
		}
    }
	
	/**
	 * Same flow as the Capturing version, but thisify does the conversion, with this component's
	 * name as the error source.
	 */
	public String cleanExp (String in, int level,Capturing cap,
			boolean quote, boolean wrap, CodeText scope) {
		String s;
		if ((s = in.trim()).startsWith("function"))
			 return stringify (s, level, quote ? Capturing.StringifyMode.QUOTE : Capturing.StringifyMode.NOQUOTE);
		else {
		    String cmd = thisify (scope,s,getName());
		    String pre = funcify (cmd,null,wrap).trim();
			return stringify (pre, level, pre.startsWith("function") ? Capturing.StringifyMode.NOQUOTE : Capturing.StringifyMode.QUOTE);
		}
	}
	
	public static String arrayify (int size, String[] s, boolean quoted) {
		List<String> list = Arrays.asList(s);
		return arrayify(size, list, quoted);
	}
	
	/**
	 * Cycles through s until size entries are written. For example, size 4 with ["a","b"] and
	 * quoted gives ["a", "b", "a", "b"]. Null entries are written as bare null, and size 0 gives
	 * []. s must not be empty when size > 0, since the index uses i % s.size().
	 */
	public static String arrayify (int size, List<String> s, boolean quoted) {
		StringBuffer sb;
		sb = new StringBuffer("[");
		for (int i = 0; i < size; i++) {		
			String entry = s.get(i%s.size());
			if (entry == null) sb.append(String.format (Locale.US, "%s",entry)).append(i < size-1 ? ", " : "");
			else sb.append(String.format (Locale.US, quoted ? "\"%s\"" : "%s",entry)).append(i < size-1 ? ", " : "");
		}
		sb.append("]");	
		return sb.toString();
	}
	
	/**
	 * The static NDErrorReporter.source names this component only while convert runs, so parse
	 * errors raised during the call are reported against it.
	 */
	public String thisify (CodeText scope, String arg, String nm) {
		
		if (arg == null) return null;
			
		// route reporting of ND parse errors to the owner
		// for this call only, then return to null
		NDErrorReporter.source = nm;
		String res = scope.convert(arg);
		NDErrorReporter.source = null;
		return res;
	}
	
	// hook for components to do something on creation
	public void create() {}

	// hook for components to do something on deletion
	public void cleanup() {}
	
	// to do something before save
	public void preSave() {}
	
	public void fixImages() {
		view.fixImage();
	}
	
	@XmlTransient
	public NVComponent<?> getFullView() {
		return view;
	}
	
	/**
	 * Adapter between a component and its name,
	 * used for XML serialization.
	 */

	public static class ComponentToString extends XmlAdapter<String, NMComponent<?>> {

		/**
		 * Must be set before unmarshal; while it is null, every name unmarshals to null.
		 */
		public MainApp mainApp;

		protected ComponentToString() {}

		@Override
		public NMComponent<?> unmarshal(String name) throws Exception {

			if (name == null) return null;
			if (mainApp == null) return null;

			// Looks the name up only in the current states map, so other components do not resolve
			// here.
			return mainApp.getCurrentStates().get(name);

		}

		@Override
		public String marshal(NMComponent<?> n) throws Exception {
			if (n == null)
				return null;
			else return n.getName();
		}
	}
	
	public static class CompConverter extends StringConverter<NMComponent<?>>  {

		/**
		 * Must be set before fromString; while it is null, every name converts to null.
		 */
		public MainApp mainApp;

		protected CompConverter() {}

		@Override
		public String toString(NMComponent<?> n) {
			if (n == null)
				return null;
			else return n.getName();

		}
		
		@Override
		public NMComponent<?> fromString(String name) {

			if (name == null) return null;
			if (mainApp == null) return null;

			return mainApp.getCurrentStates().get(name);
		}
	}
	

	public static class ValueSourceConverter extends StringConverter<ValueSource>  {

		private MainApp mainApp;
		private NMCapsule capsule;

		/**
		 * With this constructor, capsule stays null until setCapsule, and fromString returns null
		 * until setMainApp.
		 */
		public ValueSourceConverter () {}

		public ValueSourceConverter (NMCapsule capsule) {
			this.capsule = capsule;
		}

		public ValueSourceConverter (MainApp mainApp,NMCapsule capsule) {
			this.mainApp = mainApp;
			this.capsule = capsule;
		}

		public void setMainApp (MainApp mainApp) {
			this.mainApp = mainApp;
		}

		public void setCapsule (NMCapsule capsule) {
			this.capsule = capsule;
		}

		@Override
		public String toString(ValueSource n) {
			if (n == null)
				return null;
			else return n.getName();

		}
		
		@Override
		public ValueSource fromString(String name) {

			if (mainApp == null || name == null) return null;
		
			// trim subscripts
			while (name.endsWith("]")) {
				int sub;
				if ((sub = name.lastIndexOf("[")) >= 0)
					 name = name.substring(0, sub);
				else break;
			}
			
			// Dotted names go through pointFromName as component.pin; plain names are looked up
			// directly in the capsule.
			if (name.contains(".")) {
				return (ValueSource) pointFromName(name, mainApp,capsule);
			} else {
				return (ValueSource) mainApp.findNameable (capsule, name);
			}
		}
	}
	
	
    public static String unquote (String name) {
    	// Removes exactly one pair of surrounding double quotes, for example "\"abc\"" becomes
    	// "abc"; other input is returned unchanged.
    	if (name.startsWith("\"") && name.endsWith("\""))
    		 return name.substring(1,name.length()-1);
    	else return name;
    }
	/**
	 * Converts an old name to its new name using the given map;
	 * for a dotted name only the component part is mapped.
	 * 
	 * @param old
	 * @param nm
	 */
    public static String oldToNew (String old, Map<String, String>nm) {
    	
    	// Only the first dot splits the name, so "A.b.c" gives comp "A" and dot "b.c". With map
    	// {"S1":"S2"}, "S1.out" becomes "S2.out".
    	String comp, dot, nnm, nw;
    	
    	if (old == null) return null;
    	if (old.contains(".")) {
    		String[] spl = old.split("[.]",2);
    		comp = spl[0]; dot = spl[1];
    		
    		// When the component part has no mapping, the whole dotted name is tried as a key
    		// instead, and the method returns null if that is unmapped as well.
    		if ((nnm = nm.get(comp)) != null) 
    			 return String.format("%s.%s", nnm, dot);
    		else nw = nm.get(old);
    	}
    	else nw = nm.get(old);
    	
     	return nw;
    }

	/**
	 * Resolves a name to a ValuePoint. A dotted name is taken as
	 * component.pin; a component part ending in _vector, _matrix or _net
	 * refers to the top or bottom component of a dual pin component.
	 * Without a ".", the name itself is looked up.
	 * Returns null if not present.
	 * 
	 * @param cNm
	 * @param mainApp
	 * @param capsule
	 * @return
	 */
    public static ValuePoint pointFromName (String cNm, MainApp mainApp,NMCapsule capsule) {
    	return pointFromName (cNm, mainApp, capsule, false, false);
    }
    
    public static ValuePoint pointFromName (String cNm, MainApp mainApp,NMCapsule capsule, Boolean strict) {
    	return pointFromName (cNm, mainApp, capsule, strict, false);
    }
    
    // strict trims subscripts from names without "."; suppress returns null instead of a global lookup
    public static ValuePoint pointFromName (String cNm, MainApp mainApp,NMCapsule capsule, boolean strict,
    		boolean suppress) {

        if (cNm == null) return null;

        String[] sp; Nameable nm;
    	if (cNm.contains(".")) {   		
    		// The limit of 2 keeps any later dots in the pin part.
    		sp = cNm.split("[.]", 2);
    		// For example, "pop_vector.size" cuts at the last '_' to look up "pop", so a base name
    		// that itself contains underscores stays intact.
    		if (sp[0].endsWith("_vector") ||
    			sp[0].endsWith("_matrix") ||
    			sp[0].endsWith("_net")) {
    			
        		// decompose	
    			int idx = sp[0].lastIndexOf('_');

    			// is it a vector or matrix
    			Nameable top = mainApp.findNameable (capsule, sp[0].substring(0, idx));
    			if (top != null) {
    				if (top instanceof NMDualPinComponent) {
    					// _vector selects the top component; _matrix and _net both select the
    					// bottom one.
    					nm = sp[0].endsWith("_vector") ? 
    							((NMDualPinComponent<?>)top).getTopComp() :
    							((NMDualPinComponent<?>)top).getBotComp();
    				} else nm = null;
    			} else nm = null;			
    		} else {
    			nm  = mainApp.findNameable (capsule, sp[0]);
    		}
    		
        	// Only pin components resolve locally. Anything else, including a failed lookup, falls
        	// through to the global path.
        	if (nm != null && nm instanceof NMPinComponent) {
        		
        		// convert any indexes
        		while (sp[1].endsWith("]")) {
        			int last;
        			if ((last = sp[1].lastIndexOf("[")) >= 0) {
        				 sp[1] = sp[1].substring(0,last);
        			} else break;
        		}
        		
        		return ((NMPinComponent<?>) nm).getPin(sp[1]);
        		
        	} else {
        		
        		// assume a global ref
        		if (suppress) return null;
        		
            	StringBuffer sb = new StringBuffer();
            	// With the split limit of 2, sp has at most two elements, so this just copies the
            	// pin part.
            	for (int i = 1; i < sp.length; i++) sb.append(sp[i]);
            	return mainApp.findPoint(sp[0], sb.toString(), strict);
        	}
        } else {

        	// Without strict, a plain name such as "x[2]" is looked up with its subscript still
        	// attached.
        	if (strict) {
        		// trim subscripts if no period
        		while (cNm.endsWith("]")) {
        			int sub;
        			if ((sub = cNm.lastIndexOf("[")) >= 0) {
        				cNm = cNm.substring(0, sub);
        			} else break;
        		}
        	}
        	
        	nm = mainApp.findNameable(capsule,cNm);
        	// A found object that is not a ValuePoint yields null, as a missing one does.
        	if ((nm instanceof ValuePoint)) return (ValuePoint) nm;
        	else return null;
    	}
    }
    
    /**
     * check if there are subscripts on the source that we should move to the target
     * 
     * @param source
     * @param target
     */
    public static String substWithArray (String target, String source) {
    	
    	if (target == null) return null;
    	// Only a source without subscripts takes over the target's.
    	if (! source.endsWith("]")) {
    		int len = source.length();
	        while (target.endsWith("]")) {
	        	int sub; 
	        	if ((sub = target.lastIndexOf("[")) >= 0)
	        		 source = source.substring(0, len) + target.substring(sub) + source.substring(len);
	        	target = target.substring(0,sub);
	        }
    	}
    	
    	return source;
    }


    /**
     * Call version for single component
     * @param sp
     * @return
     */
    public ValuePoint pointFromName (String sp) {
        	
    	// Uses this component's mainApp and capsule, with strict and suppress both false.
    	return pointFromName (sp, mainApp,capsule);
    }

    /**
     * Get the corresponding component, port, or cell of a map
     * @param src
     * @param cpmMap
     * @return
     */
	public static ValuePoint mapValue(ValuePoint src, Map<NMComponent<?>, NMComponent<?>> cpmMap) {
		
		// return new address of a copied Component
		
		if (src instanceof NMComponent)
			return (ValuePoint) cpmMap.get((NMComponent)src);
		else if (src instanceof PinPoint) {
			// A PinPoint maps to the pin of the same name on the copy of its component. This
			// yields null when its component is null or was not copied.
			Pinnable pb; NMPinComponent<?> comp;
			if ((pb = ((PinPoint)src).getComp()) != null) { // preserve null's
				if ((comp = ((NMPinComponent<?>)cpmMap.get(pb))) != null)
					return comp.getPin(((PinPoint)src).getPin());
			} else return null;		
		}
		// Also reached for any source that is neither a component nor a PinPoint.
		return null;
	}
	
	public NMCapsule getCapsule () {
		return capsule;
	}
	
	/** 
	 * Default does nothing
	 * @param legs
	 */
	public void connect (ValueSource legs) {}   

	/**
	 * Each set fires the position properties' listeners, so a nudge after initialize marks the
	 * capsule dirty.
	 */
	public void nudge (double dx, double dy) {
    	x.set(x.get() + dx);
    	y.set(y.get() + dy);        	
    }
	
    /**
     * These delegate to the view and therefore need a non-null view.
     */
    public boolean isArrowOn () { return getView().isArrowOn();}
    public boolean isSelected () { return getView().isSelected();}
    public BooleanProperty arrowOnProperty () {return getView().arrowOnProperty();}

	public @XmlTransient Debugable getRtDual() { return rtDual;}
	/**
	 * Refreshes the view's display when there is one, so a newly attached runtime dual shows at
	 * once.
	 */
	public void setRtDual(Debugable rt) {
		rtDual = rt;
		if (view != null) view.doShow();
	}
	protected Debugable rtDual;
	
	@Override
	public void toJSON(StringBuffer sb, Integer... level) {  }
	@Override
	public void toWebJSON(StringBuffer sb, Integer... level) {  }

	/**
	 * Builds one listener per capsule that only calls setDirty; dirtify shares a single listener
	 * across every observable in one call.
	 */
	private static Function<NMCapsule, InvalidationListener> dirty 
		  = (capsule) -> (o) -> capsule.setDirty();
		  
   /**
    * Null entries are skipped, so optional properties can be passed without checks.
    */
   public static void dirtify (NMCapsule capsule, ObservableValue<?>... ovs) {
		InvalidationListener ivl = dirty.apply(capsule);
		for (ObservableValue<?> ov : ovs) {
			if (ov != null) ov.addListener(ivl);
		}
    }
		  
	/**
	 * Project-level counterpart of dirty.
	 */
	private static Function<NMProject, InvalidationListener> dirtyP 
		  = (project) -> (o) -> project.setDirty();
		  
	public static void dirtify (NMProject project, ObservableValue<?>... ovs) {
		InvalidationListener ivl = dirtyP.apply(project);
			
		for (ObservableValue<?> ov : ovs) {
			if (ov != null) ov.addListener(ivl);
		}
	}

	/**
	 * Lists get the same invalidation listener, so any list change marks the capsule dirty.
	 */
	public static void dirtify (NMCapsule capsule, ObservableList<?>... ovs) {
		InvalidationListener ivl = dirty.apply(capsule);
		for (ObservableList<?> ov : ovs) {
			if (ov != null) ov.addListener(ivl);
		}
	}
	
   public static void dirtify (NMProject project, ObservableList<?>... ovs) {
		InvalidationListener ivl = dirtyP.apply(project);
		for (ObservableList<?> ov : ovs) {
			if (ov != null) ov.addListener(ivl);
		}
   }

	/**
	 * component rgb value as #rrggbb for the web
	 * 
	 * @param fill
	 * @return
	 */
	public static String webColor(Color fill) {
		// Each channel from 0 to 1 is scaled by 255 and truncated, so 1.0 gives ff and 0.5 gives
		// 127, which is 7f.
		return String.format("#%02x%02x%02x", 
				(int)(fill.getRed() * 255), 
				(int)(fill.getGreen() * 255), 
				(int)(fill.getBlue() * 255));	
	}
	
	/**
	 * Unregisters the name from the capsule's registry
	 */
	public void unregister() {
		// Uses the current trimmed name, so call it before a rename to remove the right entry; it
		// does nothing while capsule is null.
		if (capsule != null) 
			capsule.getDocRegistry().unRegister(getName());
	}

	/**
	 * Hook for disposing a component; default does nothing
	 */
	public void desposer() {}
	
	/**
	 * Declaration order defines the ordinals that compareTo uses.
	 */
	public enum ComponentType {
		CHIP(NVChip.class),
		STATE(NVState.class),
		TERM(NVTerm.class),
		FLOW(NVFlow.class),
		COMMAND(NVCommand.class),
		EVENT(NVEvent.class),
		DISCRETE(NVDiscreteState.class),
		CELLMATRIX(NVCellMatrix.class),
		CELLMATRIX3D(NVCellMatrix3D.class),
		AGENTVECTOR(NVAgentVector.class),
		SIMWORLD(NVSimWorld.class),
		NODENETWORK(NVNodeNetwork.class),
		NETWORLD(NVNetWorld.class),
		CODECHIP(NVCodeChip.class),
		TABLE(NVTable.class),
		GRAPH(NVGraph.class),
		SCATTERCHART(NVScatterChart.class),
		BARCHART(NVBarChart.class),
		HISTOGRAM(NVHistogram.class),
		SLIDER(NVSlider.class),
		SPINNER(NVSpinner.class),
		TOGGLE(NVToggle.class),
		COMMENT(NVComment.class),
		PLUGIN(NVPlugIn.class),
		AGENTMAKER(NVAgentMaker.class),
		CELLMAKER(NVCellMaker.class),
		NODEMAKER(NVNodeMaker.class),
		SIMMAKER(NVSimMaker.class);

		/**
		 * Stays null if the TYPE lookup fails, in which case toNS writes "null".
		 */
		public String name = null;
		public Class<? extends NVComponent<?>> clazz;

		ComponentType(Class<? extends NVComponent<?>> clazz) {
			this.clazz = clazz;
			// the type name comes from the view class's static TYPE field
			try {
				// get(null) reads a static field, and getField only finds public fields; a failed
				// lookup is printed and not rethrown.
				name = (String) clazz.getField("TYPE").get(null);
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException ex) {
				ex.printStackTrace();
			}
		}
	}
	
}
