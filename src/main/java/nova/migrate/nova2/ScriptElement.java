/*
 * Holds an in-memory Nova 2 model during migration and turns its elements into NovaMaker
 * components. Parsed elements are stored in the per-type lists of a Model2 and linked by
 * Connection objects kept in each element's inputs and outputs. ComponentElement subclasses create
 * one component each through build; applyStyle sets its name, size and position, and addPins turns
 * connections into named pin inputs. CollectionElement subclasses (graphs, tables) create several
 * components through buildAll. ParamElement subclasses (viewers, raster) keep string parameters
 * and, in apply, attach to components already placed in the diagram, resolving pins through the
 * shared static currentModel. Every builder reports progress as lines appended to a
 * caller-supplied StringBuffer.
 */
package nova.migrate.nova2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import nova.model.components.AgentContainer;
import nova.model.components.CellContainer;
import nova.model.components.IOOutput;
import nova.model.components.NMAgentVector;
import nova.model.components.NMAgentViewer;
import nova.model.components.NMAgentViewerX;
import nova.model.components.NMBarChart;
import nova.model.components.NMCellMatrix;
import nova.model.components.NMChip;
import nova.model.components.NMCodeChip;
import nova.model.components.NMCommand;
import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMNetViewer;
import nova.model.components.NMNetViewerX;
import nova.model.components.NMNetWorld;
import nova.model.components.NMNodeNetwork;
import nova.model.components.NMPinInput;
import nova.model.components.NMRaster;
import nova.model.components.NMScatterChart;
import nova.model.components.NMSimWorld;
import nova.model.components.NMSlider;
import nova.model.components.NMSpinner;
import nova.model.components.NMState;
import nova.model.components.NMTable;
import nova.model.components.NMTerm;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.project.NMCodeModel;
import nova.util.NVUtil;

/** 
 * Abstract class used to represent an element model object
 */
public abstract class ScriptElement {
	private static int indentBase = 1;
	private static int indentStep = 0;
	private static int defaultIndent = 5;
	/** Reference to the current Nova 2 model being migrated **/
	public static Model2 currentModel = null;
	/**
	 * Two tables that map plugin type names to integers, filled once by the static block below.
	 */
	private static ArrayList<Hashtable<String,Integer>> pluginTypes = new ArrayList<Hashtable<String,Integer>>();
	static {
		Hashtable<String,Integer> typesB = new Hashtable<String,Integer>();
		Hashtable<String,Integer> typesA = new Hashtable<String,Integer>();
		typesB.put("plugins.AgentViewerX",1);
		typesA.put("plugins.AgentViewerX",0);
		typesB.put("plugins.Raster",0);
		// typesA is added first and typesB second, so pluginTypes.get(0) maps
		// "plugins.AgentViewerX" to 0, and get(1) maps it to 1 and "plugins.Raster" to 0.
		pluginTypes.add(typesA);
		pluginTypes.add(typesB);
	}
	/** List of all code models */
	public final static ArrayList<CodeModelElement> codeModels = new ArrayList<CodeModelElement>();
	/** The name of the element */
	public String name = null;
	private boolean migrated;
	private int sortKey;
	/** Unique name suffix for the element, also parsed into index */
	protected String indexText;
	/** The x position in the GUI */
	public String posX;
	/** The y position in the GUI */
	public String posY;
	/** The element GUI width */
	protected String width;
	/** The element GUI height */
	protected String height;
	/** The numeric value of indexText */
	public int index;
	/** The connections coming into the element */
	public ArrayList<Connection> inputs = new ArrayList<Connection>();
	/** The connections going out of the element */
	public ArrayList<Connection> outputs = new ArrayList<Connection>();
	/** Basic constructor */
	public ScriptElement() {
	}
	/** Minimal constructor - sets the name of the element */
	public ScriptElement(String name) {
		// Uses index text "0", so index becomes 0 and uniqueName returns the bare name unless the
		// name equals the type name.
		this(name,"0");
	}
	/** Name/index constructor - also sets the name and index of the element */	
	public ScriptElement(String name,String indexText) {
		// Chains into the full constructor with position and size all "0"; the int argument only
		// selects that overload and is not stored.
		this(name,indexText,0,"0","0","0","0");
	}
	private ScriptElement(int dummy) {
	}
	/** Name/index constructor without position and size */
	public ScriptElement(String name,String indexText,int dummy) {
		this.indexText = indexText;
		// Integer.parseInt throws NumberFormatException for text such as "a" or "1.5", so
		// indexText must be a plain decimal integer.
		this.index = Integer.parseInt(indexText);
		this.name = name;
	}
	/** Full constructor - sets all properties of the element */	
	public ScriptElement(String name,String indexText,int dummy,String posX,String posY,String width,String height) {
		// Position and size stay strings here; applyStyle and the chart builders parse them later
		// with Double.parseDouble, so they must be numeric by then.
		this.indexText = indexText;
		this.index = Integer.parseInt(indexText);
		this.name = name;
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
	}
	/**
	 * Create a ScriptElement instance for the given type
	 * 
	 * @param index the index of the element
	 * @param name the name of the element
	 * @param indexText the unique name suffix for the element
	 * @param type the type of element instance to create
	 * @param x the x position on the GUI
	 * @param y the y position on the GUI
	 * @param width the width of the element
	 * @param height the height of the element
	 * @return the ScriptElement instance
	 */
	public static ParamElement<?> createElement(int index,String name,String indexText,String type,int x,int y,int width,int height) {
		// Maps a plugin type string to a viewer element class; every other type string becomes a
		// HeadlessElement, whose apply does nothing. A null type throws NullPointerException from
		// the string switch.
		switch (type) {
		case "plugins.AgentViewer":
			return new AgentViewerElement(index,name,indexText,x,y,width,height);
		case "plugins.AgentViewerX":
			return new AgentViewerXElement(index,name,indexText,x,y,width,height);
		case "plugins.NetViewer":
			return new NetViewerElement(index,name,indexText,x,y,width,height);
		case "plugins.NetViewerX":
			return new NetViewerXElement(index,name,indexText,x,y,width,height);
		case "plugins.Raster":
			return new RasterElement(index,name,indexText,x,y,width,height);
		default:
			return new HeadlessElement(index,name,indexText,x,y,width,height);
		}
	}
	/**
	 * Convenience method to split a string into whitespace-delimited tokens into an array of strings
	 * 
	 * @param text the text to split
	 * @return the array of tokenized strings
	 */
	public static String[] tokenize(String text) {
		// StringTokenizer with default delimiters splits on spaces, tabs, newlines, carriage
		// returns and form feeds and never yields empty tokens, so "a  b\n" gives [a, b] and a
		// blank string gives an empty array.
		ArrayList<String> tokens = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(text);
		while (st.hasMoreElements()) {
			tokens.add(st.nextToken());
		}
		return tokens.toArray(new String[0]);
	}
	/**
	 * Get the label of a table display as its target's name for the displayed pin
	 * 
	 * @param display the table display
	 * @return the label
	 */
	public static String labelOf(TableDisplay display) { 
		// Delegates to the target's nameFor, so a ChipElement target yields "Mix_2.out" for a pin
		// named out, while elements using the base nameFor ignore the pin and return their
		// uniqueName.
		return display.target.nameFor(display.pinIndex); 
	}
	/** 
	 * Generate a string of spaces of the given length. 
	 * 
	 * @param indent the indent level
	 * @return the indent string
	 */
	public static String indentString(int indent) { 
		// indentString(3) returns three spaces; zero or a negative count returns an empty string
		// because the loop body never runs.
		StringBuffer sb = new StringBuffer(); 
		for (int i = 0; i < indent; i++) sb.append(' '); 
		return new String(sb); 
	}
	/**
	 * Determine whether a value is represented in the Nova2 markup as a number.
	 * 
	 * @param test the value to test
	 * @return true if numeric, false otherwise
	 */
	private static boolean isNumeric(String test) {
		// Accepts an optional leading minus, digits, and an optional fraction with at least one
		// digit after the point: "-12" and "3.5" match, while "+1", ".5", "1." and "1e3" do not.
		return test.matches("-?\\d+(\\.\\d+)?");
	}
	/**
	 * Format a value as a javascript literal. 
	 * 
	 * @param script the constant
	 * @param indent the indent level
	 * @return the formatted literal
	 */
	public static String toScriptValue(String script,int indent) {
		// Null or empty input becomes the numeric literal 0.0 rather than an empty string.
		if (script == null || script.length() == 0) return "0.0";
		int i = 0;
		String trimScript = script.trim();
		// Numbers are returned trimmed and unquoted, so " 42 " becomes 42.
		if (isNumeric(trimScript)) {
			return trimScript;
		} else if (trimScript.startsWith("function")) {
			String[] parts = trimScript.split("\n");
			if (parts.length == 0) return "";
			StringBuffer sb = new StringBuffer();
			for (i = 0; i < parts.length; i++) {
				if (i > 0) sb.append(indentString(indent+5));
				sb.append("'");
				sb.append(parts[i]);
				if (i < parts.length-1) sb.append(" \\n'+");
				sb.append('\n');
			}
			trimScript = new String(sb);
			return trimScript.trim()+"'"; 
		}
		// Other text is quoted without escaping; a one-line value such as abc becomes 'abc', and
		// whitespace-only input trims to nothing and comes back as ''.
		String[] parts = trimScript.split("\n");
		if (parts.length == 0) return "0.0";
		if (parts.length == 1) {
			return "'"+trimScript+"'"; 
		}
		// Unlike the function branch, every line here, the last included, ends with an escaped
		// newline inside its quotes, and only the joins get a plus: "a\nb" at indent 2 gives 'a
		// \n'+, a newline, seven spaces, then 'b \n'.
		StringBuffer sb = new StringBuffer();
		for (i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(indentString(indent+5));
			sb.append("'");
			sb.append(parts[i]);
			sb.append(" \\n'");
			if (i < parts.length-1) sb.append('+');
			sb.append("\n");
		}
		trimScript = new String(sb).trim();
		if (trimScript.length() == 0) trimScript = "0.0";
		return trimScript;
	}
	/**
	 * Format a value as a javascript literal. 
	 * 
	 * @param script the constant
	 * @param indent the indent level
	 * @return the formatted literal
	 */
	@SuppressWarnings("unused")
	private static String toScriptValueIndented(String script,int indent,boolean dummy) {
		if (script == null || script.length() == 0) return "0.0";
		int i = 0;
		String trimScript = script.trim();
		if (isNumeric(trimScript)) {
			return trimScript;
		} else if (trimScript.startsWith("function")) {
			String[] parts = trimScript.split("\n");
			if (parts.length == 0) return "";
			StringBuffer sb = new StringBuffer();
			for (i = 0; i < parts.length; i++) {
				if (i > 0) sb.append(indentString(indent+5));
				sb.append("'");
				sb.append(parts[i]);
				if (i < parts.length-1) sb.append(" \\n'+");
				sb.append('\n');
			}
			trimScript = new String(sb);
			return trimScript.trim()+"'"; 
		}
		String[] parts = trimScript.split("\n");
		if (parts.length == 0) return "0.0";
		if (parts.length == 1) {
			return "'"+trimScript+"'"; 
		}
		StringBuffer sb = new StringBuffer();
		for (i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(indentString(indent+5));
			sb.append("'");
			sb.append(parts[i]);
			sb.append(" \\n'");
			if (i < parts.length-1) sb.append('+');
			sb.append("\n");
		}
		trimScript = new String(sb).trim();
		if (trimScript.length() == 0) trimScript = "0.0";
		return trimScript;
	}
	/**
	 * Each subclass reports a label here; uniqueName compares the element name with it and
	 * applyStyle uses it as the component's name base.
	 */
	public abstract String typeName();
	/** Produce a unique name for the element */
	public String uniqueName() {
		// Rules apply in order: no name gives null; a name equal to the type name, ignoring case,
		// always gets the suffix, so "stock" with index text "0" becomes "stock_0"; index 0 leaves
		// the name bare; any other index appends an underscore and indexText, so "Level" with "3"
		// gives "Level_3".
		String typeName = typeName();
		if (name == null) return null;
		if (name.equalsIgnoreCase(typeName)) return name+"_"+indexText;
		if (index == 0) return name;
		return name+"_"+indexText;
	}
	/** Convenience method */
	@Override
	public String toString() {return uniqueName();}
	
	/**
	 * Get the hash key name for the specified element parameter
	 * 
	 * @param param the element parameter to return the name for
	 * @return the name
	 */	
	public String nameFor(Integer param) {return uniqueName();}
	/**
	 * Get the index value (as alternative name) for the specified element parameter
	 * 
	 * @param param the element parameter to return the name for
	 * @return the name as the string value of its id
	 */	
	public String indexName(int param) {return Integer.toString(param);}
	/**
	 * Get the pin name for the specified element parameter
	 * 
	 * @param param the element parameter to return the name for
	 * @return the pin name
	 */
	public String pinName(int param) {return null;}
	/**
	 * Print the pin reference of the specified element pin
	 * 
	 * @param element the model element
	 * @param index the index of the pin
	 * @param buffer the buffer to print the fully qualified name into
	 * @param indent the target indent
	 */
	private void appendPinRef(ComponentElement<?> element,int index,StringBuffer buffer,int indent) {
		// Only PinNamed elements write anything; others leave the buffer unchanged. The buffer
		// receives indent spaces twice, then this element's name, a colon, the element's
		// uniqueName and the pin name joined by a dot, a single quote, a comma and a newline.
		if (element instanceof ScriptElement.PinNamed) {
			String name0 = null;
			buffer.append(indentString(indent));
			name0 = ((ScriptElement.PinNamed) element).pinName(index);
			buffer.append(indentString(indent)).append(String.format("%s: %s.%s',\n",uniqueName(),element.uniqueName(),name0));	
		}	
	}
	/** An element whose pins have names */
	public interface PinNamed {
		/**
		 * GraphElement and TableElement check for this interface to build dotted value names such
		 * as "Mix_2.out"; targets without it contribute only their uniqueName.
		 */
		String pinName(int param);
	}
	/**
	 * Convenience method for appending to a StringBuffer
	 * @param buffer the buffer to append into
	 * @param format the format for string construction
	 * @param args the data to be presented into the format string
	 */
	public static void appendLine(StringBuffer buffer,String format,Object...args) {
		// The newline is appended to the format rather than to the result, so a literal percent
		// sign in the format must still be written as %% and every conversion needs a matching
		// argument.
		buffer.append(String.format(format+"\n",args));
	}
	/** 
	 * Convenience object used for storing labeled reference to a specific pin of a model element
	 */
	public static class TableDisplay extends ScriptElement {
		/**
		 * target and pinIndex identify the displayed value; a non-empty label replaces the header
		 * or legend that would otherwise be generated from the target's name.
		 */
		public ScriptElement target;
		public int rowIndex;
		public int pinIndex;
		public String label;
		public TableDisplay(ScriptElement target,int targetPin,String label) {
			// The no-argument super constructor leaves name null, so the display itself has a null
			// uniqueName; it only points at another element's pin.
			super();
			this.target = target;
			this.pinIndex = targetPin;
			this.label = label;
		}
		/**
		 * Leaves target null; it must be assigned before labelOf or the table and graph builders
		 * read target, which they dereference without a check.
		 */
		private TableDisplay(int dummy,int targetPin,String label) {
			super();
			this.pinIndex = targetPin;
			this.label = label;
		}
		@Override
		public String typeName() {
			return "TableDisplay";
		}
	}
	/** 
	 * Holds a code model definition
	 */
	public static final class CodeModelElement extends ScriptElement {
		/**
		 * Names are whitespace-split from the constructor strings, and inputs followed by outputs
		 * define the pin numbering used by pinName.
		 */
		public String[] inputNames;
		public String[] outputNames;
		private String[] locals;
		public String code;
		public Boolean flag;
		public Boolean stochastic;
		public CodeModelElement(String name,String inputNames,String outputNames,String locals,String code,Boolean flag,boolean compiled) {
			// super(name) sets index 0, so uniqueName returns the bare name unless it equals
			// "CodeModel" ignoring case, in which case it becomes name_0.
			super(name);
			this.inputNames = tokenize(inputNames);
			this.outputNames = tokenize(outputNames);
			this.locals = tokenize(locals);
			this.code = code;
			this.flag = flag;
			// The compiled argument is stored in stochastic, and toModel passes its negation as
			// the last NMCodeModel argument.
			this.stochastic = compiled;
		}
		@Override
		public final String pinName(int pin) {
			// Inputs come first, then outputs: with inputs [x, y] and outputs [z], pin 0 is x, 1
			// is y and 2 is z; a negative pin, or one at or beyond the total, throws
			// ArrayIndexOutOfBoundsException.
			if (pin < inputNames.length) return inputNames[pin];
			return outputNames[pin-inputNames.length];
		}
		@Override
		public final String typeName() {
			return "CodeModel";
		}
		/**
		 * Generate an NMCodeModel instance from the code model definition
		 * 
		 * @return the NMCodeModel instance
		 */
		final NMCodeModel toModel() {
			// Each local name becomes a new NMCodeModel.Field holding only that name;
			// Stream.toList returns an unmodifiable list.
			return new NMCodeModel(
					name,
					Arrays.asList(inputNames),
					Arrays.asList(outputNames),
					Arrays.stream(locals).map(local -> { NMCodeModel.Field field = new NMCodeModel.Field(); field.setName(local); return field; }).toList(),
					code,
					flag,
					!stochastic);
		}
	}
	/**
	 * A connection from a pin of a source element to a pin of a target element
	 */
	public static final class Connection extends ScriptElement {
		/**
		 * Pins are indices local to each end; addPins resolves targetPin through the target's
		 * pinName and sourcePin through the source's pinName.
		 */
		public ScriptElement target;
		public int targetPin;
		public int sourcePin;
		public ScriptElement source;
		public Connection(ScriptElement target,int targetPin,ScriptElement source,int sourcePin) {
			this.target = target;
			this.targetPin = targetPin;
			this.source = source;
			this.sourcePin = sourcePin;
		}
		@Override
		public final String toString() {
			// Uses each end's uniqueName through toString, so a link between two unnamed elements
			// prints as [null=>null].
			return "["+source.toString()+"=>"+target.toString()+"]";
		}
		@Override
		public final String typeName() {
			return "Connection";
		}
	}
	/**
	 * Representation of a Nova 2 model
	 */
	public final static class Model2 extends ScriptElement {
		private String spareName;
		private String spareText;
		public String solver;
		private String spareLabel;
		public double startTime;
		public double stopTime;
		public double stepTime;
		private int spareA;
		private int spareB;
		public boolean enabled;
		public String extra = null;
		/**
		 * Per-type element lists filled during parsing; allElements concatenates most of them, and
		 * the raster and viewer apply methods search cellMatrices, agentVectors and simWorlds on
		 * currentModel.
		 */
		public ArrayList<StockElement> stocks = new ArrayList<StockElement>(); 
		public ArrayList<SequenceElement> sequences = new ArrayList<SequenceElement>(); 
		public ArrayList<Term> terms = new ArrayList<Term>(); 
		public ArrayList<FlowElement> flows = new ArrayList<FlowElement>(); 
		public ArrayList<CommandElement> commands = new ArrayList<CommandElement>(); 
		public ArrayList<CommandElement> commandsExtra = new ArrayList<CommandElement>(); 
		public ArrayList<TableElement> tables = new ArrayList<TableElement>(); 
		public ArrayList<GraphElement> graphs = new ArrayList<GraphElement>(); 
		public ArrayList<SliderElement> sliders = new ArrayList<SliderElement>(); 
		public ArrayList<SpinnerElement> spinners = new ArrayList<SpinnerElement>(); 
		public ArrayList<ChipElement> chips = new ArrayList<ChipElement>(); 
		public ArrayList<ParamElement<?>> viewers = new ArrayList<ParamElement<?>>(); 
		public ArrayList<CellMatrixElement> cellMatrices = new ArrayList<CellMatrixElement>(); 
		public ArrayList<NodeNetworkElement> nodeNetworks = new ArrayList<NodeNetworkElement>(); 
		public ArrayList<AgentVectorElement> agentVectors = new ArrayList<AgentVectorElement>(); 
		public ArrayList<SimWorldElement> simWorlds = new ArrayList<SimWorldElement>(); 
		public ArrayList<NetWorldElement> netWorlds = new ArrayList<NetWorldElement>(); 
		public ArrayList<CodeChipElement> codeChips = new ArrayList<CodeChipElement>(); 
		public ArrayList<LocalVarElement> localVars = new ArrayList<LocalVarElement>(); 
		public ArrayList<SpyElement> spies = new ArrayList<SpyElement>();
		/** Table of input terms - key: pin index, value: Term instance */
		public Hashtable<Integer,Term> inputTerms = new Hashtable<Integer,Term>();
		/** Table of output terms - key: pin index, value: Term instance */
		public Hashtable<Integer,Term> outputTerms = new Hashtable<Integer,Term>();
		/** Table of elements by index */
		public Hashtable<Integer,ScriptElement> elementsByIndex;
		/** List of terms - used during migration */
		public ArrayList<Term> allTerms = new ArrayList<Term>();
		private ArrayList<CodeModelElement> codeModelList;	
		/** Model constructor */
		public Model2(String spare,String name,String indexText,String start,String stop,String step,String limitText,String solver,String countText,boolean enabled,String extra) {
			super(name,indexText);
			// Time values are parsed and divided by 1000, so a start text of "500" gives 0.5;
			// non-numeric text throws NumberFormatException.
			this.startTime = Double.parseDouble(start)/1000.0;
			this.stopTime = Double.parseDouble(stop)/1000.0;
			this.stepTime = Double.parseDouble(step)/1000.0;
			// limitText and countText are parsed and the results discarded; a non-integer still
			// throws NumberFormatException and aborts construction.
			Integer.parseInt(limitText);
			// "DISCRETE" and "EULER" in any letter case become "Discrete" and "Euler"; any other
			// solver name passes through unchanged, and a null solver throws NullPointerException.
			this.solver = solver.equalsIgnoreCase("DISCRETE")?"Discrete":solver.equalsIgnoreCase("EULER")?"Euler":solver;
			Integer.parseInt(countText);
			this.enabled = enabled;
			this.extra = extra;
		}
		/** 
		 * Return an ArrayList with all component elements in reverse order
		 */
		@SuppressWarnings({"unchecked","rawtypes"})
		public final ArrayList<ComponentElement<?>> allElements() {
			// The raw ArrayList lets lists of different element types be joined; the viewers and
			// netWorlds lists are not added. After reversal the last spy comes first and the first
			// stock last.
			ArrayList result = new ArrayList();
			result.addAll(stocks);
			result.addAll(sequences);
			result.addAll(terms);
			result.addAll(flows);
			result.addAll(commands);
			result.addAll(commandsExtra);
			result.addAll(tables);
			result.addAll(graphs);
			result.addAll(sliders);
			result.addAll(spinners);
			result.addAll(chips);
			result.addAll(cellMatrices);
			result.addAll(agentVectors);
			result.addAll(nodeNetworks);
			result.addAll(simWorlds);
			result.addAll(codeChips);
			result.addAll(localVars);
			result.addAll(spies);
			Collections.reverse(result);
			return result;
		}
		/**
		 * Length of the longest chain of connections from an element through the given elements,
		 * so an element that feeds another has the greater depth. At most limit steps are followed,
		 * so a loop ends.
		 */
		private static int depth(ScriptElement element,Collection<?> elements,int limit) {
			// Recurses through outputs whose target is in the collection, adding one per hop: for
			// A to B to C all in the set, depth(A) is 2, depth(B) is 1 and depth(C) is 0. The
			// limit drops by one per level, so a cycle stops after limit hops instead of recursing
			// forever.
			int result = 0;
			for (Connection c: element.outputs) {
				if (limit > 0 && elements.contains(c.target)) result = Math.max(result,1+depth(c.target,elements,limit-1));
			}
			return result;
		}
		/** Arrange elements in dependency order */
		@SuppressWarnings("unchecked")
		public final void sortByDependency(Collection<? extends ScriptElement> elements) { 
			// Sorts by descending depth so elements that feed others come before what they feed, A
			// before B before C in the chain above. Arrays.sort on objects is stable, so equal
			// depths keep their incoming order; depths are recomputed on each comparison.
			ScriptElement[] items = elements.toArray(new ScriptElement[0]);
			final class TermOrderSorter implements Comparator<Object> {
				private int precedes(ScriptElement a, ScriptElement b) {
					return Integer.compare(depth(b,elements,elements.size()),depth(a,elements,elements.size()));
				}
				@Override
				public int compare(Object objA,Object objB) {
					ScriptElement a = (ScriptElement) objA, b = (ScriptElement) objB; 
					return precedes(a,b);
				}
			}
			Arrays.sort(items,new TermOrderSorter());
			// The caller's collection is cleared and refilled in place, so it must support clear
			// and addAll; an unmodifiable collection throws UnsupportedOperationException.
			elements.clear();
			((Collection<ScriptElement>) elements).addAll(Arrays.asList(items));
		}
		public final void sortTerms() {
			// Applies the same descending-depth ordering to allTerms only, measuring depth through
			// connections that stay inside allTerms.
			ScriptElement.Term[] items = allTerms.toArray(new ScriptElement.Term[0]);
			Arrays.sort(items,new Comparator<ScriptElement.Term>() {
				@Override
				public int compare(ScriptElement.Term first,ScriptElement.Term second) {
					return Integer.compare(depth(second,allTerms,allTerms.size()),depth(first,allTerms,allTerms.size()));
				}
			});
			this.allTerms.clear();
			allTerms.addAll(Arrays.asList(items));
		}
		/** convenience method */
		@Override
		public final String pinName(int pin) {
			// Input terms use pins 0 to n-1 and output terms the following pins; both tables are
			// read with the raw pin, so outputTerms keys continue after the inputs: with 2 input
			// terms the first output is pin and key 2. A missing key throws NullPointerException
			// on uniqueName.
			if (pin < inputTerms.size()) {
				return inputTerms.get(pin).uniqueName();
			} else if (pin-inputTerms.size() < outputTerms.size()) {
				return outputTerms.get(pin).uniqueName();
			}
			return null;
		}
		@Override
		public final String typeName() {
			return "Model";
		}
	}	
	public interface Steppable {
		void step();
		String describe();
		void reset();
	}
	public final static class StockElement extends ComponentElement {
		private String spareA;
		private String spareB;
		private String spareC;
		private int spareCount;
		public int precision = 1;
		private Boolean flag = false;
		public Boolean spare;
		private String initial = null;
		private String spareD = null;
		public ArrayList<FlowElement> inFlows = new ArrayList<FlowElement>();
		public ArrayList<FlowElement> outFlows = new ArrayList<FlowElement>();
		/** full constructor - sets all properties of the element */
		public StockElement(int index,String viewName,String indexText,String left,String top,String width,String height,Boolean state0,String countText,String dummy,String initial) {
			// The top coordinate is moved down by 6 before it is stored, so "100" becomes "106.0";
			// a non-numeric top throws NumberFormatException.
			super(viewName,indexText,index,left,String.valueOf(Double.parseDouble(top)+6.0),width,height);
			this.flag = state0;
			// A non-null countText is parsed and the result discarded; non-integer text still
			// throws.
			if (countText != null) Integer.parseInt(countText);
			this.initial = initial;
		}
		@Override
		public final String typeName() {
			return "Stock";
		}
		private NMState create(StringBuffer buffer) {
			// Creates the same STOCK state as build, passing the flag, initial expression and
			// precision (1 unless changed after construction).
			NMState state = new NMState(NMState.TypeOf.STOCK,flag,initial,null,Integer.valueOf(precision),100,null);
			appendLine(buffer,"Stock %s added",name);		
			applyStyle(state);
			return state;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			// Returns a new STOCK state on each call and appends one log line; the diagram
			// argument is not read.
			NMState state = new NMState(NMState.TypeOf.STOCK,flag,initial,null,Integer.valueOf(precision),100,null);
			appendLine(buffer,"Stock %s added",name);		
			applyStyle(state);
			return state;
		}
	}
	public final static class LocalVarElement extends ComponentElement {
		private String initial;
		/** full constructor - sets all properties of the element */
		public LocalVarElement(int index,String viewName,String indexText,String left,String top,String width,String height,String initial) {
			super(viewName,indexText,index,left,top,width,height);
			this.initial = initial;
		}
		@Override
		public final String typeName() {
			return "LocalVar";
		}
		private NMState create(StringBuffer buffer) {
			// A local variable becomes a STORE state with its initial expression and a false flag.
			NMState state = new NMState(NMState.TypeOf.STORE,false,initial,null,1,100,null);
			appendLine(buffer,"Store (local variable) %s added",name);		
			applyStyle(state);
			return state;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			// Same STORE state as create; each call yields a fresh component and a log line.
			NMState state = new NMState(NMState.TypeOf.STORE,false,initial,null,1,100,null);
			appendLine(buffer,"Store (local variable) %s added",name);		
			applyStyle(state);
			return state;
		}
	}
	public final static class SequenceElement extends ComponentElement {
		private String spareName;
		private String initial;
		public String next;
		private Boolean spareFlag;
		private int spareCount;
		public ArrayList<FlowElement> inFlows = new ArrayList<FlowElement>();
		public ArrayList<FlowElement> outFlows = new ArrayList<FlowElement>();
		/** full constructor - sets all properties of the element */
		public SequenceElement(int index,String viewName,String indexText,String left,String top,String width,String height,Boolean dummy,String spareCount,String dummy0,String initial) {
			super(viewName,indexText,index,left,top,width,height);
			// A non-null count text is parsed and discarded; non-integer text still throws
			// NumberFormatException.
			if (spareCount != null) Integer.parseInt(spareCount);
			this.initial = initial;
		}
		@Override
		public final String typeName() {
			// Reports "Stock", so a sequence named "stock" gets a suffix from uniqueName and its
			// component's name base is "Stock".
			return "Stock";
		}
		private NMState create(StringBuffer buffer) {
			// next is read when the state is created; FlowElement.build writes it when a flow ends
			// in this sequence, so that flow must be built first for next to be non-null.
			NMState state = new NMState(NMState.TypeOf.SEQUENCE,false,initial,next,1,100,null);
			appendLine(buffer,"Sequence %s added",name);		
			applyStyle(state);
			return state;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			// Passes next as set by any flow built earlier that targets this sequence; otherwise
			// it is null.
			NMState state = new NMState(NMState.TypeOf.SEQUENCE,false,initial,next,1,100,null);
			appendLine(buffer,"Sequence %s added",name);		
			applyStyle(state);
			return state;
		}
	}
	public final static class FlowElement extends ComponentElement {
		private String code;
		private Boolean inverted;
		public ScriptElement outTarget = null;
		public ScriptElement inTarget = null;
		public Double controlInX = null;
		public Double controlInY = null;
		public Double controlOutX = null;
		public Double controlOutY = null;
		/** 
		 * full constructor - sets all properties of the element
		 */
		public FlowElement(int index,String viewName,String indexText,String left,String top,String width,String height,Boolean paused,String code) {
			// The top coordinate is moved up by 3 before storing, so "100" becomes "97.0".
			super(viewName,indexText,index,left,String.valueOf(Double.parseDouble(top)-3.0),width,height);
			// inverted holds the negation of paused, and build negates it again, so NMFlow
			// receives the original paused value.
			this.inverted = !paused;
			this.code = code;
		}
		@Override
		public final String typeName() {
			return "Flow";
		}
		private NMFlow create(StringBuffer buffer) {
			// Same steps as build, including writing code into a target sequence's next and
			// returning null for such flows.
			NMFlow flow = new NMFlow(!inverted,code,null);
			if (inTarget != null) flow.setInFlowName(inTarget.uniqueName());
			if (outTarget != null) {
				flow.setOutFlowName(outTarget.uniqueName());
				if (outTarget instanceof SequenceElement) {
					((SequenceElement) outTarget).next = code;	
				}
			}
			// Flows are marked as migrating, and the in and out stock names are set by uniqueName
			// so the flow can be matched to its stocks.
			flow.setMigrating(true);
			// Each control point is copied only when both of its coordinates are set; a pair with
			// one null value is dropped.
			if (controlInX != null && controlInY != null) {
				flow.setCInX(controlInX);
				flow.setCInY(controlInY);
			}
			if (controlOutX != null && controlOutY != null) {
				flow.setCOutX(controlOutX);
				flow.setCOutY(controlOutY);
			}
			appendLine(buffer,"Flow %s added",name);		
			applyStyle(flow);
			// A flow into a sequence yields no component of its own; its code lives on as the
			// sequence's next expression.
			if (outTarget instanceof SequenceElement) return null;
			return flow;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			NMFlow flow = new NMFlow(!inverted,code,null);
			// Only ends that were set get a stock name; a flow with no inTarget or outTarget
			// leaves that side unnamed.
			if (inTarget != null) flow.setInFlowName(inTarget.uniqueName());
			if (outTarget != null) {
				flow.setOutFlowName(outTarget.uniqueName());
				// Writes the flow's code into the target sequence as a side effect, so the order
				// in which flows and sequences are built matters.
				if (outTarget instanceof SequenceElement) {
					((SequenceElement) outTarget).next = code;	
				}
			}
			flow.setMigrating(true);
			if (controlInX != null && controlInY != null) {
				flow.setCInX(controlInX);
				flow.setCInY(controlInY);
			}
			if (controlOutX != null && controlOutY != null) {
				flow.setCOutX(controlOutX);
				flow.setCOutY(controlOutY);
			}
			appendLine(buffer,"Flow %s added",name);		
			applyStyle(flow);
			// Returns null for sequence targets, so callers of build must accept a null component.
			if (outTarget instanceof SequenceElement) return null;
			return flow;
		}
	}
	/**  
	 * Represents a Term element in the Nova 2 model
	 */
	public final static class Term extends ComponentElement {
		private Boolean emptyExp;
		private String exp;
		private String spareText;
		/** the initial flag passed to the term */
		public Boolean initial = false;
		public Boolean extra;
		public double valueA;
		public double valueB;
		public double valueC;
		public TermType termType = TermType.Plain;
		public int spareInt;
		/** pin ordering, -1 if unset */
		public int pinOrder = -1;
		/** The possible term types */
		public enum TermType {
			Plain("Term"),
			InData("InPin"),
			OutData("OutPin");
			private String label;
			private TermType(String name) {
			}
		}

		public Term(int index,String viewName,String indexText,String left,String top,String width,String height,String exp,Boolean state0,String spareText) {
			super(viewName,indexText,index,left,top,width,height);
			this.exp = exp;
			// state0 marks an empty expression; build then logs a request to create a graph
			// function instead of the plain added message.
			emptyExp = state0;
		}
		@Override
		public final String typeName() {
			return "Term";
		}
		private NMTerm createWithCapsule(StringBuffer buffer,NMCapsule diagram) {
			NMTerm term = new NMTerm();
			// init receives the expression, the initial flag, and whether the term is an input pin
			// or output pin according to termType.
			term.init(exp,initial,false,termType==TermType.InData,termType==TermType.OutData,false,false,null);
			// emptyExp is a Boolean, so a null value throws NullPointerException when unboxed
			// here.
			if (emptyExp) {
				appendLine(buffer,"Term %s added with empty exp; please create graph function",name);
			} else {
				appendLine(buffer,"Term %s added",name);		
			}
			applyStyle(term);
			// Pin terms are also registered with the capsule as in-pin or out-pin objects, so
			// diagram must be non-null for InData and OutData terms; plain terms never touch it.
			if (termType == TermType.InData) {
				diagram.addInPinObject(term);							
			} else if (termType == TermType.OutData) {
				diagram.addOutPinObject(term);				
			} 
			return term;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			NMTerm term = new NMTerm();
			// Same steps as createWithCapsule; the returned term is also held by the diagram when
			// it is a pin.
			term.init(exp,initial,false,termType==TermType.InData,termType==TermType.OutData,false,false,null);
			if (emptyExp) {
				appendLine(buffer,"Term %s added with empty exp; please create graph function",name);
			} else {
				appendLine(buffer,"Term %s added",name);		
			}
			applyStyle(term);
			// Registration happens after applyStyle, so the diagram receives a term that already
			// carries its cleaned name and position.
			if (termType == TermType.InData) {
				diagram.addInPinObject(term);							
			} else if (termType == TermType.OutData) {
				diagram.addOutPinObject(term);				
			} 
			return term;
		}
	}
	/** 
	 * Represents a chip element in the Nova 2 model
	 */
	public final static class ChipElement extends ComponentElement implements PinNamed {
		/** the model definition for the chip */
		private Model2 model;
		private Double clockStart;
		private Double clockStop;
		private Double clockStep;
		private String clockMode;
		private Boolean clocked;
		private Boolean spareFlag;
		/** full constructor - initializes properties for the chip element */
		public ChipElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,Model2 model,Boolean clockd,boolean spare0,String startText,String stopText,String stepText,String mode) {
			super(viewName,indexText,index,posX,posY,width,height);
			this.model = model;
			this.clocked = clockd;
			// Clock times are divided by 1000 like the model times, so "250" gives 0.25; a null
			// text leaves the field null.
			this.clockStart = (startText == null?null:Double.parseDouble(startText)/1000.0);
			this.clockStop = (stopText == null?null:Double.parseDouble(stopText)/1000.0);
			this.clockStep = (stepText == null?null:Double.parseDouble(stepText)/1000.0);
			this.clockMode = mode;
		}
		private Model2 model() {
			return model;
		}
		@Override
		public final String uniqueName() {
			// Unlike the base rule, a chip named "Chip" is not forced to take a suffix: only a
			// positive index appends an underscore and indexText, and index 0 or a negative index
			// leaves the name bare.
			return name+(index > 0?"_"+indexText:"");
		}
		@Override
		public final String pinName(int pin) {
			// Pin numbering is the chip model's, inputs first and outputs after, as laid out by
			// Model2.pinName.
			return model.pinName(pin);
		}
		@Override
		public final String typeName() {
			return "Chip";
		}
		@Override
		public final String indexName(int index) {
			return model.pinName(index);
		}
		@Override
		public final String nameFor(Integer param) {
			// For chip "Mix" with index 2 and model pin 1 named "out", the result is "Mix_2.out";
			// a pin the model cannot name gives "Mix_2.null".
			StringBuffer result = new StringBuffer(uniqueName());
			String name1 = model.pinName(param);
			return result.append(".").append(name1).toString();
		}
		private NMChip create(StringBuffer buffer) {
			NMChip chip = new NMChip();
			chip.setClocked(clocked);
			// clocked is a Boolean; clock parameters are attached only when it is true, and a null
			// value throws on unboxing.
			if (clocked) {
				chip.setClockParams(new NMClockParams(clockStart,clockStop,clockStep,clockMode));
			}
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			addPins(inputs,inputNames,outputNames);
			chip.setInputs(inputs);
			chip.setInitializer(model.name);
			applyStyle(chip);
			appendLine(buffer,"Chip %s (%s) added",name,model.name);		
			return chip;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			NMChip chip = new NMChip();
			chip.setClocked(clocked);
			// Clock parameters carry the start, stop and step already divided by 1000 and the mode
			// text as given.
			if (clocked) {
				chip.setClockParams(new NMClockParams(clockStart,clockStop,clockStep,clockMode));
			}
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			// addPins sorts this element's connection lists in place and fills all three lists;
			// only the pin inputs are handed to the chip.
			addPins(inputs,inputNames,outputNames);
			chip.setInputs(inputs);
			// model must be set before build; the chip's initializer is the model name, and a
			// missing model throws NullPointerException here or earlier in addPins.
			chip.setInitializer(model.name);
			applyStyle(chip);
			appendLine(buffer,"Chip %s (%s) added",name,model.name);		
			return chip;
		}
	}

	public final static class CodeChipElement extends ComponentElement implements PinNamed {
		/** the model definition for the code chip */
		public CodeModelElement codeModel;
		private boolean suffixed;
		/** full constructor - initializes properties for the code chip element */
		public CodeChipElement(Integer index,String viewName,String indexText,String posX,String posY,CodeModelElement codeModel,boolean suffixed) {
			// Width and height are null, so applyStyle's reflective setWidth and setHeight calls
			// fail inside their try blocks and the component keeps its default size.
			super(viewName,indexText,index,posX,posY,null,null);
			this.codeModel = codeModel;
			this.suffixed = suffixed;
		}
		@Override
		public final String pinName(int pin) {
			return codeModel.pinName(pin);
		}
		@Override
		public final String uniqueName() {
			if (name == null) return null;
			// suffixed forces the suffix even at index 0, so "Calc" with index text "0" becomes
			// "Calc_0".
			if (suffixed) return name+"_"+indexText;
			if (index == 0) return name;
			return name+"_"+indexText;
		}
		@Override
		public final String typeName() {
			// Returns the element's own name, which applyStyle then uses as the component's name
			// base.
			return name;
		}
		private NMCodeChip createChip() {
			NMCodeChip chip = new NMCodeChip();
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			addPins(inputs,inputNames,outputNames);
			chip.setInputs(inputs);
			applyStyle(chip);
			return chip;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			// Pin inputs come from connections through the code model's pin names; unlike the
			// other builders, no log line is appended.
			NMCodeChip chip = new NMCodeChip();
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			addPins(inputs,inputNames,outputNames);
			chip.setInputs(inputs);
			applyStyle(chip);
			return chip;
		}
	}
	public final static class GraphElement extends CollectionElement {
		private String spareName;
		/**
		 * Each GraphInfo becomes its own chart in buildAll.
		 */
		public ArrayList<GraphInfo> infos = new ArrayList<GraphInfo>();
		private boolean multiAxes = false;
		/** 
		 * Simpler constructor - initializes default properties for the graph element.
		 */
		private GraphElement(int index,String viewName,String posX,String posY) {
			// Fills index text and size with "0"; charts built from such an element get width and
			// height 0.
			this(index,viewName,"0",posX,posY,"0","0","0");
		}
		/** Full constructor - initializes properties for the graph element. */
		public GraphElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,String pagesize) {
			super(viewName,indexText,index,posX,posY,width,height);
		}
		@Override
		public final String typeName() {
			return "Graph";
		}
		private static NMGraph emptyGraph() {
			return null;
		}
		@Override
		public final Collection<IOOutput<?>> buildAll(StringBuffer buffer) {
			// Charts are laid out left to right: the first at posX, each next one 60 further
			// right, all at posY with this element's width and height.
			int xOffset = 0;
			Collection<IOOutput<?>> components = new ArrayList<IOOutput<?>>();
			for (GraphInfo info: infos) {
				IOOutput<?> o = null;
				// info.type must be SCATTER, TIMESERIES or BAR; with any other value o stays null
				// and the shared setName call below throws NullPointerException.
				if ("SCATTER".equals(info.type)) {
					NMScatterChart gx = new NMScatterChart();
					o = gx;
					List<NMScatterChart.NMScatterItem> series = scatterItems(info);
					// A scatter needs at least two series: the first supplies the x values and
					// range, the second the y values and range; fewer throws
					// IndexOutOfBoundsException.
					NMScatterChart.NMScatterItem xSeries = series.get(0), ySeries = series.get(1);
					gx.init(info.uniqueName(), xSeries,ySeries,
												info.series.get(0).low, info.series.get(0).high,
												info.series.get(1).low, info.series.get(1).high,
												0.001,info.dotSize,
												info.connectDots,
												true,info.compDisplay,
												1,
												100.0,100.0, false, 0, null);
				} else if ("TIMESERIES".equals(info.type)) {
					NMGraph gx = new NMGraph();
					o = gx;
					List<NMGraph.NMGraphItem> series = graphItems(info);
					// graphItems on the line above sets multiAxes as a side effect, so it must run
					// before init reads the field; width and height must parse as numbers.
					gx.init(info.uniqueName(), series, multiAxes, false, 1, Double.parseDouble(width), Double.parseDouble(height), 0, 1);
					gx.setComparable(info.compDisplay);
					appendLine(buffer,"Timeseries %s added",name);		
				} else if ("BAR".equals(info.type)) {
					NMBarChart gx = new NMBarChart();
					o = gx;
					List<NMBarChart.NMBarChartItem> series = barItems(info);
												
					// The bar range spans all series: lows 0 and -5 with highs 10 and 8 give -5 to
					// 10. Math.min and Math.max unbox, so a null low or high throws
					// NullPointerException.
					Double valueLo = Double.MAX_VALUE;
					Double valueHi = -Double.MAX_VALUE;
					for (GraphDisplay gd: info.series) {
						valueLo = Math.min(valueLo,gd.low);
						valueHi = Math.max(valueHi,gd.high);
					}
					gx.init(info.uniqueName(),series,valueLo,valueHi,1,true,100.0,100.0);
					appendLine(buffer,"Barchart %s added",name);		
				}
				// The component name is cleaned by NVUtil, while the name base keeps the info's
				// raw name.
				o.setName(NVUtil.cleanName(info.uniqueName()));
				o.setNameBase(info.name);
				o.setX(Double.parseDouble(posX)+xOffset);
				o.setY(Double.parseDouble(posY));
				// The offset grows after each chart, so the third chart sits 120 to the right of
				// the first.
				xOffset += 60;
				o.setWidth(Double.parseDouble(width));
				o.setHeight(Double.parseDouble(height));
				components.add(o);						
			}
			return components;
		}
		
		private static List<NMScatterChart.NMScatterItem> scatterItems(GraphInfo info) {
			List<NMScatterChart.NMScatterItem> series = new ArrayList<NMScatterChart.NMScatterItem>();
			for (GraphDisplay gd: info.series) {
				NMScatterChart.NMScatterItem item = new NMScatterChart.NMScatterItem();
				// A null or empty label falls back to the target's uniqueName; PinNamed targets
				// get a dotted value name such as "Mix_2.out".
				item.setLegend(gd.label == null || gd.label.isEmpty() ? gd.target.uniqueName() : gd.label);
				item.setValueName(gd.target instanceof PinNamed ? String.format("%s.%s",gd.target.uniqueName(),((PinNamed) gd.target).pinName(gd.pinIndex)) : gd.target.uniqueName());
				series.add(item);
			}
			return series;
		}
		private static List<NMBarChart.NMBarChartItem> barItems(GraphInfo info) {
			List<NMBarChart.NMBarChartItem> series = new ArrayList<NMBarChart.NMBarChartItem>();
			for (GraphDisplay gd: info.series) {
				NMBarChart.NMBarChartItem item = new NMBarChart.NMBarChartItem();
				// Legends and value names follow the same fallback and dotted naming as the
				// scatter and time-series items.
				item.setLegend(gd.label == null || gd.label.isEmpty() ? gd.target.uniqueName() : gd.label);
				item.setValueName(gd.target instanceof PinNamed ? String.format("%s.%s",gd.target.uniqueName(),((PinNamed) gd.target).pinName(gd.pinIndex)) : gd.target.uniqueName());
				series.add(item);
			}
			return series;
		}
		
		private List<NMGraph.NMGraphItem> graphItems(GraphInfo info) {
			// multiAxes is an instance field reset for each info; it turns true once any series'
			// low or high differs from the first series', so lows 0, 0, 5 set it at the third
			// series.
			multiAxes = false;
			List<NMGraph.NMGraphItem> series = new ArrayList<NMGraph.NMGraphItem>();
												
			Double firstLow = null,firstHigh = null;
			for (GraphDisplay gd: info.series) {
				NMGraph.NMGraphItem item = new NMGraph.NMGraphItem();
				item.setLegend(gd.label == null || gd.label.isEmpty() ? gd.target.uniqueName() : gd.label);
				item.setValueName(gd.target instanceof PinNamed ? String.format("%s.%s",gd.target.uniqueName(),((PinNamed) gd.target).pinName(gd.pinIndex)) : gd.target.uniqueName());
				item.setLow(gd.low);
				item.setHigh(gd.high);
				// Colors come from NMGraph.STROKES only for indices inside the array; other
				// indices keep the item's default color, and a null colorIndex throws on unboxing.
				if (gd.colorIndex >= 0 && gd.colorIndex < NMGraph.STROKES.length) {
					item.setColor(Color.web(NMGraph.STROKES[gd.colorIndex]));
				}
				series.add(item);
				if (!multiAxes) {
					if (firstLow == null) {
						firstLow = gd.low;
					} else {
						if (!firstLow.equals(gd.low)) multiAxes = true;
					}
					if (firstHigh == null) {
						firstHigh = gd.high;		
					} else {
						if (!firstHigh.equals(gd.high)) multiAxes = true;
					}
				}
			}
			return series;
		}
		@Override
		public final NMComponent build(StringBuffer buffer, NMCapsule diagram) { return null; }
	}
	/**
	 * Adds a color index and a value range to a table display, so the graph builders can color
	 * each series and set its axis limits.
	 */
	public final static class GraphDisplay extends TableDisplay {
		public Integer colorIndex;
		@SuppressWarnings("unused")
		private String tag;
		public Double low;
		public Double high;
		public GraphDisplay(ScriptElement target,int targetPin,String tag,Double low,Double high,String label,Integer colorIndex) {
			super(target,targetPin,label);
			this.colorIndex = colorIndex;
			this.low = low;
			this.high = high;
		}
		@SuppressWarnings("unused")
		private GraphDisplay(int dummy,int targetPin,String tag,Double low,Double high,String label,int colorIndex) {
			super(null,targetPin,label);
			this.colorIndex = colorIndex;
			this.low = low;
			this.high = high;
		}
		@Override
		public final String typeName() {
			return "GraphDisplay";
		}
	}
	/**
	 * One chart inside a GraphElement: its type selects the chart kind in buildAll, and series
	 * lists the displayed pins in order.
	 */
	public static final class GraphInfo extends ScriptElement {
		public Boolean compDisplay;
		@SuppressWarnings("unused")
		private Boolean showLegend;
		@SuppressWarnings("unused")
		private Boolean showGrid;
		@SuppressWarnings("unused")
		private Boolean axesShown;
		public Boolean connectDots;
		@SuppressWarnings("unused")
		private Double minValue;
		@SuppressWarnings("unused")
		private Double maxValue;
		@SuppressWarnings("unused")
		private Integer tickCount;
		public Integer dotSize;
		public String type;
		public ArrayList<GraphDisplay> series = new ArrayList<GraphDisplay>();
		
		/**
		 * Only compDisplay, type, connectDots and dotSize are stored; the other arguments are
		 * dropped.
		 */
		public GraphInfo(String graphName,Boolean compDisplay,Boolean showLegend,Boolean showGrid,String type,Double minValue,Double maxValue,Boolean axesShown,Boolean connectDots,Integer dotSize,Integer tickCount) {
			super(graphName);
			this.compDisplay = compDisplay;
			this.type = type;
			this.connectDots = connectDots;
			this.dotSize = dotSize;
		}
		@Override 
		public final String typeName() {
			return "GraphInfo";
		}
		/**
		 * Writes a fragment such as {type: 'TIMESERIES', connectDots: true, display: ['Level',
		 * 'Mix_2.out']}, using each target's nameFor; series without a target are left out.
		 */
		private void appendScript(StringBuffer buffer,int indent) {
			ArrayList<String> displays = new ArrayList<String>();
			for (GraphDisplay info: series) {
				if (info.target != null) {
					displays.add(info.target.nameFor(info.pinIndex));
				}
			}
			buffer.append (indentString(indent)).append(String.format("{type: %s",toScriptValue(type,indent)));
			// connectDots is a Boolean, so a null value throws NullPointerException on unboxing.
			if (connectDots) buffer.append(String.format(", connectDots: %s",connectDots));
			buffer.append(", display: ");
			buffer.append("[");
			boolean start = true;
			for (String name: displays) {
				if (start) {
					start = false;						
				} else {
					buffer.append(", ");
				}
				buffer.append(String.format("'%s'",name));
			}
			buffer.append("]},\n");
		}
	}
	public final static class TableElement extends CollectionElement {
		private String spareName;
		public ArrayList<TableInfo> tableInfos = new ArrayList<TableInfo>();
		/** Simpler constructor - initializes default properties for the table element. */
		private TableElement(int index,String viewName,String posX,String posY) {
			// Fills index text and size with "0", so tables built from such an element get width
			// and height 0.
			this(index,viewName,"0",posX,posY,"0","0","0");
		}
		/** full constructor - initializes properties for the table element */
		public TableElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,String pagesize) {
			super(viewName,indexText,index,posX,posY,width,height);
		}
		@Override
		public final String typeName() {
			return "Table";
		}
		private static NMTable emptyTable() {
			return null;
		}
		/**
		 * Builds one NMTable per TableInfo, all placed at the same posX and posY with this
		 * element's size; one log line is added per table.
		 */
		@Override
		public final Collection<NMTable> buildAll(StringBuffer buffer) {
			ArrayList<NMTable> components = new ArrayList<NMTable>();
			for (TableInfo info: tableInfos) {
				NMTable component = new NMTable();
				ArrayList<NMTable.NMTableRow> rows = new ArrayList<NMTable.NMTableRow>();
				for (TableDisplay td: info.displays) {
					NMTable.NMTableRow row = new NMTable.NMTableRow();
					// A null or empty label falls back to the target's uniqueName, and PinNamed
					// targets get a dotted value name such as "Mix_2.out".
					row.setHeader(td.label == null || td.label.isEmpty() ? td.target.uniqueName() : td.label);
					row.setValueName(td.target instanceof PinNamed ? String.format("%s.%s",td.target.uniqueName(),((PinNamed) td.target).pinName(td.pinIndex)) : td.target.uniqueName());
					// Column width is the rendered width of the value name, measured with a JavaFX
					// Text node in its default font.
					row.setColumnWidth(new Text(row.getValueName()).getBoundsInParent().getWidth());
					rows.add(row);
				}
				component.setName(NVUtil.cleanName(info.uniqueName()));
				component.setNameBase(info.name);
				component.setX(Double.parseDouble(posX));
				component.setY(Double.parseDouble(posY));
				component.setWidth(Double.parseDouble(width));
				component.setHeight(Double.parseDouble(height));
				component.init(info.uniqueName(),rows,1,1,true,Double.parseDouble(width),Double.parseDouble(height));
				components.add(component);
				appendLine(buffer,"Table %s added",name);
			}
			return components;
		}
		@Override
		public final NMComponent build(StringBuffer buffer, NMCapsule diagram) { return null; }
	}
	public final static class TableInfo extends ScriptElement {
		private Boolean showHeader;
		private Boolean showIndex;
		private Boolean showTotal;
		private int rowCount;
		public ArrayList<TableDisplay> displays = new ArrayList<TableDisplay>();
		/**
		 * Only the name is stored; the header, index, total and row count arguments are dropped.
		 */
		public TableInfo(String name,Boolean showHeader,Boolean showIndex,Boolean showTotal,int rowCount) {
			super(name);
		}
		@Override
		public final String typeName() {
			return "TableInfo";
		}
		private static Object defaultValue() {
			return null;
		}
	}
	public final static class SliderElement extends ComponentElement {
		private Double min = 0.0;
		private Double max = 0.0;
		private Double value = 0.0;
		private Integer stepDigits;
		/** full constructor - initializes properties for the element setting its state */
		public SliderElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,Double min,Double max,Double value,Integer stepDigits) {
			super(viewName,indexText,index,posX,posY,width,height);
			// The Double arguments are stored as given; a null min, max or value reaches the
			// slider setters unchanged.
			this.min = min;
			this.max = max;
			this.value = value;
			this.stepDigits = stepDigits;
		}
		@Override
		public final String typeName() {
			return "Slider";
		}
		private NMSlider create(StringBuffer buffer) {
			NMSlider slider = new NMSlider();
			slider.setMin(min);
			slider.setMax(max);
			slider.setValue(value);
			// The step is 10 to the power of minus stepDigits: 2 gives 0.01 and 0 gives 1.0; a
			// null stepDigits throws on unboxing.
			slider.setStep(Math.pow(10.0,-stepDigits));
			applyStyle(slider);
			appendLine(buffer,"Slider %s added",name);		
			return slider;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			NMSlider slider = new NMSlider();
			slider.setMin(min);
			slider.setMax(max);
			slider.setValue(value);
			// Same step rule as create.
			slider.setStep(Math.pow(10.0,-stepDigits));
			applyStyle(slider);
			appendLine(buffer,"Slider %s added",name);		
			return slider;
		}
	}
	public final static class SpinnerElement extends ComponentElement {
		private Double min;
		private Double max;
		private Double value;
		private Double expo;
		private Double emin,emax,evalue;
		
		private Integer stepDigits;
		private Integer spareInt;
		/** full constructor - initializes data fields for the spinner element */
		public SpinnerElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,Double min,Double max,Double value,
				Integer stepDigits,Double emin,Double emax,Double evalue,Integer dummy,Double expo) {
			super(viewName,indexText,index,posX,posY,width,height);
			this.min = min;
			this.max = max;
			this.value = value;
			this.stepDigits = stepDigits;
			this.emin = emin;
			this.emax = emax;
			this.evalue = evalue;
			this.expo = expo;
		}
		@Override
		public final String typeName() {
			return "Spinner";
		}
		private NMSpinner create(StringBuffer buffer) {
			NMSpinner spinner = new NMSpinner();
			spinner.setMin(min);
			spinner.setMax(max);
			spinner.setValue(value);
			spinner.setEmin(emin);
			spinner.setEmax(emax);
			spinner.setEvalue(evalue);
			// An expo exactly equal to Math.E is written as "e"; any other value is truncated to
			// an int, so 10.0 gives "10" and 2.7 gives "2". The comparison unboxes expo, so null
			// throws.
			spinner.setExpo(expo==Math.E?"e":Integer.toString(expo.intValue()));
			spinner.setStep(Math.pow(10.0,-stepDigits));
			applyStyle(spinner);
			appendLine(buffer,"Spinner %s added",name);		
			return spinner;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			NMSpinner spinner = new NMSpinner();
			spinner.setMin(min);
			spinner.setMax(max);
			spinner.setValue(value);
			spinner.setEmin(emin);
			spinner.setEmax(emax);
			spinner.setEvalue(evalue);
			// Same expo and step rules as create; the e-prefixed min, max and value are copied as
			// given.
			spinner.setExpo(expo==Math.E?"e":Integer.toString(expo.intValue()));
			spinner.setStep(Math.pow(10.0,-stepDigits));
			applyStyle(spinner);
			appendLine(buffer,"Spinner %s added",name);		
			return spinner;
		}
	}
	public final static class CommandElement extends ComponentElement {
		private String commandText;
		private boolean hidden;
		/** full constructor - initializes attributes for the command element */
		public CommandElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,String cmdText,boolean dummy0) {
			super(viewName,indexText,index,posX,posY,width,height);
			this.commandText = cmdText;
			// hidden takes the constructor flag, and both builders pass its negation to NMCommand.
			this.hidden = dummy0;
		}
		@Override
		public final String typeName() {
			return "Command";
		}
		private NMCommand create(StringBuffer buffer) {
			NMCommand command = new NMCommand(!hidden,commandText);
			appendLine(buffer,"Command %s added",name);		
			applyStyle(command);
			return command;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			// Each call returns a fresh command holding the command text and the negated hidden
			// flag.
			NMCommand command = new NMCommand(!hidden,commandText);
			appendLine(buffer,"Command %s added",name);		
			applyStyle(command);
			return command;
		}
	}
	/**
	 * Represents a Raster element in the Nova 2 model
	 */
	public final static class RasterElement extends ParamElement<NMRaster>  {
		/** basic constructor */
		RasterElement(int index, String name, String indexText,int x, int y, int w, int h) {
			super(index,name,indexText,x, y, w, h);
		}
		/**
		 * Splits "r,g,b r,g,b ..." into colors with thresholds spaced evenly from lo: lo 0, hi 8
		 * and 5 colors give a step of 2 and thresholds 0, 2, 4, 6, 8. Thresholds are capped at hi,
		 * so surplus colors all get hi; numColors of 1 divides by zero and gives an infinite or
		 * NaN step.
		 */
		private static ObservableList<NMHeadless.ColorBinding> buildColorBindings(String bindingString,Double lo,Double hi,int numColors) {
			if (bindingString == null) return null;
			String[] colorString = bindingString.split(" ");
			Double step = (hi-lo)/(numColors-1);
			Double limit = lo;
			ObservableList<NMHeadless.ColorBinding> colorMapping = FXCollections.observableArrayList();
			for (String string: colorString) {
				String[] components = string.split(",");
				Color c = Color.rgb(Integer.parseInt(components[0]),Integer.parseInt(components[1]),Integer.parseInt(components[2]));
				colorMapping.add(new NMHeadless.ColorBinding(c,Math.min(limit,hi)));
				limit += step;
			}
			return colorMapping;
		}
		/** Cells sharing the same value */
		static final class ValueGroup {
			/**
			 * Key of the group; all cells listed in pairs share this value.
			 */
			Double value;
			ArrayList<Pair<Integer,Integer>> pairs = new ArrayList<Pair<Integer,Integer>>();
			ValueGroup(double value) {
				this.value = value;
			}
			final void add(Integer col,Integer row) {
				pairs.add(new Pair<Integer,Integer>(col,row));
			}
		}
		/**
		 * Reads "col row value" triples and groups cells by value: "1 2 0.5 3 4 0.5" gives
		 * {"0.500":["C1:2","C3:4"]}. Group order follows Hashtable iteration, not input order, and
		 * a token count not divisible by three throws ArrayIndexOutOfBoundsException.
		 */
		private static String formatValues(String string) {
			Hashtable<Double,ValueGroup> values = new Hashtable<Double,ValueGroup>();
			String[] parts = string.split(" ");
			for (int i = 0; i < parts.length; i += 3) {
				Double value = Double.parseDouble(parts[i+2]);
				ValueGroup group = values.get(value);
				if (group == null) {
					values.put(value,group = new ValueGroup(value));					
				}
				group.add(Integer.parseInt(parts[i]),Integer.parseInt(parts[i+1]));
			}
			StringBuffer result = new StringBuffer("{");
			for (ValueGroup group: values.values()) {
				// String.format uses the default locale, so in locales with a decimal comma the
				// key prints as "0,500".
				result.append(String.format("\"%1.3f\":[",group.value));
				for (Pair<Integer,Integer> pair: group.pairs) {
					result.append(String.format("\"C%d:%d\"",pair.getKey(),pair.getValue()));
					// The last pair of a group closes its array followed by a comma; the comma
					// after the final group is removed below.
					result.append(group.pairs.indexOf(pair) == group.pairs.size()-1?"],":",");
				}
			}
			result.deleteCharAt(result.length()-1);
			result.append("}");
			return result.toString();
		}
		/** 
		 * Implementation for doing work after the element has been migrated and connected
		 */
		@Override
		public final void apply(StringBuffer buffer,NMCapsule diagram) {
			// cellsource names the target cell matrix; nothing is added unless a component with
			// that name that is an NMCellMatrix is already in the diagram.
			String name = params.get("cellsource");
			if (name == null) {
				return;
			}
			NMCellMatrix cellMatrix = null;

			for (NMComponent child: diagram.getComponents()) {
				if (child.getName().equals(name) && child instanceof NMCellMatrix) {
					cellMatrix = (NMCellMatrix) child;
					break;
				}
			}
			if (cellMatrix == null) return;
			CellMatrixElement target = null;
			// The CellMatrixElement with the same uniqueName in currentModel supplies pin names;
			// without a match the raster is still added but its pins stay unset.
			for (CellMatrixElement candidate: currentModel.cellMatrices) {
				if (candidate.uniqueName().equals(name)) {
					target = candidate;
					break;
				}
			}
			NMRaster raster = new NMRaster(cellMatrix);
			raster.setInteractive(true);
			// Missing parameters fall back to defaults: 10.0 for row and column size, 0.0 to 8.0
			// for the color range and 8 colors.
			raster.setRowSize(Double.parseDouble(getParam("rowheight","10.0")));
			raster.setColSize(Double.parseDouble(getParam("colwidth","10.0")));
			raster.setLoVal(Double.parseDouble(getParam("cell_color_low","0.0")));
			raster.setHiVal(Double.parseDouble(getParam("cell_color_high","8.0")));
			raster.setNumCols(Integer.parseInt(getParam("number_agent_colors","8")));
			raster.setCaption(cellMatrix.getName());
			String value = getParam("value",null);
			if (value != null) {
				String format = formatValues(value);
				raster.setInitString(format);
			} else {
				raster.setInitString("");
			}
			// Color thresholds use the raster's own low, high and color count, so the setters
			// above must run first; an absent cell_colors parameter keeps the raster's default
			// binding.
			ObservableList<NMHeadless.ColorBinding> colorBinding = buildColorBindings(getParam("cell_colors",null),raster.getLoVal(),raster.getHiVal(),raster.getNumCols());
			if (colorBinding != null) raster.setColorBinding(colorBinding);
			cellMatrix.addRaster(raster);
			cellMatrix.setInclDisplay(true);
			if (target != null) {
				String name1;
				// Only the first output and first input connection count: the output's target pin
				// and the input's source pin are both named through the cell matrix element's
				// pinName.
				if (outputs.size() > 0 && (name1 = target.pinName(outputs.get(0).targetPin)) != null) {
					raster.setOutPin(name1);						
				}
				if (inputs.size() > 0 && (name1 = target.pinName(inputs.get(0).sourcePin)) != null) {
					raster.setInPin(name1);
				}			
			}		
			appendLine(buffer,"Raster for %s added",cellMatrix.getName());
		}
	}
	/**
	 * Element used for plugin types without a dedicated element class
	 */
	public final static class HeadlessElement extends ParamElement<NMHeadless> {
		HeadlessElement(int index, String name, String indexText,int x, int y, int w, int h) {
			super(index,name,indexText,x,y,w,h);
		}
		@Override
		public final void apply(StringBuffer buffer,NMCapsule diagram) {
		}
	}
	public final static class SpyElement extends ComponentElement {
		/** map of parameters - key: parameter name, value: parameter value */
		HashMap<String,String> params = new HashMap<String,String>(); 
		/** full constructor - initializes attributes for the spy element */
		SpyElement(int index,String name,String indexText,String x,String y) {
			// Width and height are null, so applyStyle's reflective size calls fail quietly and
			// the term keeps its default size.
			super(name,indexText,index,x,y,null,null);
		}
		private NMTerm create(StringBuffer buffer) {
			NMTerm term = new NMTerm();
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			addPins(inputs,inputNames,outputNames);
			// Same steps as build: the watched value comes from the first input or from the
			// "source" parameter.
			term.init(inputs.size() == 0?params.get("source"):inputs.get(0).getValueName(),false,false,false,false,true,false,null);
			appendLine(buffer,"Spy %s added",name);		
			applyStyle(term);
			return term;
		}
		@Override
		public final String typeName() {
			return "Term";
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			NMTerm spy = new NMTerm();
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			addPins(inputs,inputNames,outputNames);
			// After addPins sorts inputs by target pin, the spy watches the value name of the
			// lowest-pin input; with no inputs it falls back to the "source" parameter, which may
			// be null.
			spy.init(inputs.size() == 0?params.get("source"):inputs.get(0).getValueName(),false,false,false,false,true,false,null);
			appendLine(buffer,"Spy %s added",name);		
			applyStyle(spy);
			return spy;
		}
	}
	/**
	 * Represents an element corresponding to an NetViewer in NovaMaker
	 */
	public final static class NetViewerElement extends ParamElement<NMNetViewer> {
		/** basic constructor */
		NetViewerElement(int index, String name, String indexText,int x, int y, int w, int h) {
			super(index,name,indexText,x, y, w, h);
		}
		/** 
		 * Implementation for doing work after the element has been migrated and connected
		 */
		@Override
		public final void apply(StringBuffer buffer,NMCapsule diagram) {
		}
	}
	public final static class NetViewerXElement extends ParamElement<NMNetViewerX> {
		/** basic constructor */
		NetViewerXElement(int index, String name, String indexText,int x, int y, int w, int h) {
			super(index,name,indexText,x, y, w, h);
		}
		/** 
		 * Implementation for doing work after the element has been migrated and connected
		 */
		@Override
		public final void apply(StringBuffer buffer,NMCapsule diagram) {
		}
	}
	/**
	 * Represents an agent container viewer element in the Nova 2 model
	 */
	public final static class AgentViewerElement extends ParamElement<NMAgentViewer> {
		/** basic constructor */
		AgentViewerElement(int index, String name, String indexText,int x, int y, int w, int h) {
			super(index,name,indexText,x, y, w, h);
		}
		/** 
		 * Implementation for doing work after the element has been migrated and connected
		 */
		@Override
		public final void apply(StringBuffer buffer,NMCapsule diagram) {
		}
	}
	/**
	 * Represents an agent viewer element for agent vectors and sim worlds during migration
	 */
	public final static class AgentViewerXElement extends ParamElement<NMAgentViewerX> {
		/** basic constructor */
		AgentViewerXElement(int index, String name, String indexText,int x, int y, int w, int h) {
			super(index,name,indexText,x, y, w, h);
		}
		/**
		 * Reads groups of five tokens, of which the first four are id, x, y and color index.
		 * Positions are divided by the cell size, so with column width 10 an x of 25 gives cx 2.5;
		 * the radius is half the smaller size truncated, so sizes 10 and 7 give 3.
		 */
		private String scaleAgents(String raw,double y,double x) {
			if (raw == null) return null;
			String[] parts = raw.split(" ");
			ArrayList<AgentPoint> points = new ArrayList<AgentPoint>();
			int dia = (int) Math.min(y, x)/2;
			for (int i = 0; i < parts.length; i += 5) {
				int c = Integer.parseInt(parts[i]);
				double x1 = Double.parseDouble(parts[i+1]);
				double y1 = Double.parseDouble(parts[i+2]);
				int ci = Integer.parseInt(parts[i+3]);
				points.add(new AgentPoint(c,x1/x,y1/y,ci,dia));
			}
			JsonArrayBuilder builder = Json.createArrayBuilder();
			for (AgentPoint point: points) {
				JsonObjectBuilder pb = Json.createObjectBuilder();
				// Each agent becomes a JSON object with id, cx, cy, colorIdx and r, plus ix and iy
				// holding the same values as cx and cy.
				pb.add("id",point.id).add("cx", point.cx).add("cy", point.cy).add("colorIdx", point.colorIdx).add("r", point.radius).add("ix", point.cx).add("iy", point.cy);
				builder.add(pb.build());
			}
			return builder.build().toString();
		}
		/**
		 * land holds space-separated r,g,b colors; the entry at position mode becomes the cell
		 * color, and with mode or fewer entries the cell color is left unchanged.
		 */
		private void configureColors(NMAgentViewer viewer,String agentColors,String agentVals,String land,int mode) {
			viewer.setColorBinding(buildAgentBindings(agentColors,agentVals));
			String[] values;
			if (land != null && (values = land.split(" ")).length > mode) {
				String[] color = values[mode].split(",");
				viewer.setCellColor(Color.rgb(Integer.parseInt(color[0]),Integer.parseInt(color[1]),Integer.parseInt(color[2])));						
			}
		}
		private void configureXColors(NMAgentViewerX viewer,String agentColors,String agentVals,String cellColors,double cellLo,double cellHi,int cellNumCols) {
			viewer.setAgentColors(buildAgentBindings(agentColors,agentVals));
			viewer.setCellColors(RasterElement.buildColorBindings(cellColors,cellLo,cellHi,cellNumCols));
		}
		/**
		 * Pairs the i-th color with the i-th value and returns an empty list when either string is
		 * null. Components are read as doubles and truncated, so "12.7" gives 12; more values than
		 * colors throws ArrayIndexOutOfBoundsException, while extra colors are ignored.
		 */
		private static ObservableList<NMHeadless.ColorBinding> buildAgentBindings(String colorString,String valueString) {
			ObservableList<NMHeadless.ColorBinding> binding = FXCollections.observableArrayList();
			if (colorString == null || valueString == null) return binding;
			String[] colorStrings = colorString.split(" ");
			String[] valueStrings = valueString.split(" ");
			int j = 0;
			for (String v: valueStrings) {
				String[] components = colorStrings[j++].split(",");
				Color c = Color.rgb(new Double(components[0]).intValue(),new Double(components[1]).intValue(),new Double(components[2]).intValue());
				binding.add(new NMHeadless.ColorBinding(c,Double.parseDouble(v)));										
			}
			return binding;
		}	
		/** 
		 * Implementation for doing work after the element has been migrated and connected
		 */
		@Override
		public final void apply(StringBuffer buffer,NMCapsule diagram) {
			// agentsource names the container; the scan stops at the first same-named component
			// that is an agent vector or sim world, and if neither is found nothing is added.
			String agentContainerName = params.get("agentsource");
			if (agentContainerName == null) {
				return;
			}
			NMSimWorld simWorld = null;
			NMAgentVector agentVector = null;
			for (NMComponent child: diagram.getComponents()) {
				if (child.getName().equals(agentContainerName) && child instanceof NMAgentVector) {
					agentVector = (NMAgentVector) child;
					break;
				} else if (child.getName().equals(agentContainerName) && child instanceof NMSimWorld) {
					simWorld = (NMSimWorld) child;
					break;						
				}
			}
			if (agentVector == null && simWorld == null) return;
			AgentVectorElement vectorTarget = null;
			SimWorldElement simWorldTarget = null;
			// The matching element is found by uniqueName in currentModel; it must exist whenever
			// the viewer has connections on the pins handled below, since those dereference it to
			// name the pins.
			if (simWorld == null) {
				for (AgentVectorElement candidate: currentModel.agentVectors) {
					if (candidate.uniqueName().equals(agentContainerName)) {
						vectorTarget = candidate;
						break;
					}
				}				
			} else {
				for (SimWorldElement candidate: currentModel.simWorlds) {
					if (candidate.uniqueName().equals(agentContainerName)) {
						simWorldTarget = candidate;
						break;
					}
				}				
			}
			if (agentVector != null) {
				applyToVector(agentVector,vectorTarget,buffer);
				return;
			}
			applyToWorld(simWorld,simWorldTarget,buffer);
		}
		private void applyToVector(NMAgentVector agentVector,AgentVectorElement vectorTarget,StringBuffer buffer) {
			NMAgentViewer viewer = new NMAgentViewer(agentVector);
			// The "constant" parameter decides interactivity, and sizes and ranges fall back to
			// the defaults given here when absent.
			boolean interactive = Boolean.parseBoolean(getParam("constant","false"));
			viewer.setInteractive(interactive);
			viewer.setRowSize(Double.parseDouble(getParam("rowheight","10.0")));
			viewer.setColSize(Double.parseDouble(getParam("colwidth","10.0")));
			viewer.setLoColorVal(Double.parseDouble(getParam("cell_color_low","0.0")));
			viewer.setHiColorVal(Double.parseDouble(getParam("cell_color_high","100.0")));
			viewer.setNumCols(Integer.parseInt(getParam("number_agent_colors","8")));
			viewer.setLoSizeVal(Double.parseDouble(getParam("agentsizelo","0.0")));
			viewer.setHiSizeVal(Double.parseDouble(getParam("agentsizehi","100.0")));
			boolean randomColor = Boolean.parseBoolean(getParam("agent_color_assigned","false"));
			// Random coloring is the negation of agent_color_assigned, so an unset parameter turns
			// random colors on.
			viewer.setRandomColor(!randomColor);
			boolean varySize = Boolean.parseBoolean(getParam("agentsizing","false"));
			viewer.setVarySize(varySize);
			viewer.setCaption(agentVector.getName());
			String value = getParam("avalue",null);
			if (value != null) {
				// Agent positions are scaled by the viewer's row and column sizes, so those must
				// be set before this call.
				String format = scaleAgents(value,viewer.getRowSize(),viewer.getColSize());
				viewer.setInitString(format);
			} else {
				viewer.setInitString("");
			}	
			// "start" is parsed as a double and truncated to pick which entry of cell_colors
			// becomes the cell color, so "1.0" picks the second.
			configureColors(viewer,getParam("agent_colors",null),getParam("agent_vals",null),getParam("cell_colors",null),new Double(getParam("start","0.0")).intValue());
			agentVector.addAgentViewer(viewer);		
			agentVector.setInclDisplay(true);
			// Connections leaving source pin 4 set the viewer's out pin, named by the vector's
			// numbering of the target pin; if several exist the last one wins.
			for (Connection c: outputs) {
				if (c.sourcePin == 4) {
					String name = null;
					if ((name = vectorTarget.pinName(c.targetPin)) != null) {
						viewer.setOutPin(name);						
					}						
				}
			}
			// Incoming connections at target pin 0 set the color pin and at target pin 2 the size
			// pin, each named by the vector's numbering of the source pin.
			for (Connection c: inputs) {
				if (c.targetPin == 0 || c.targetPin == 2) {
					String name = null;
					if ((name = vectorTarget.pinName(c.sourcePin)) != null) {
						if (c.targetPin == 0) {
							viewer.setColorPin(name);						
						} else {
							viewer.setSizePin(name);																		
						}
					}
				}
			}		
			appendLine(buffer,"AgentViewer for %s added",agentVector.getName());
		}
		private void applyToWorld(NMSimWorld simWorld,SimWorldElement simWorldTarget,StringBuffer buffer) {
			NMAgentViewerX viewer = new NMAgentViewerX();
			// A fresh default viewer and raster are installed at slot 0 of the world's agent
			// vector and cell container before the combined viewer is linked to the world.
			simWorld.getAgentVector().setAgentViewer(0, new NMAgentViewer(simWorld.getAgentVector()));
			simWorld.getCellContainer().setRaster(0, new NMRaster(simWorld.getCellContainer()));
			viewer.setSource(simWorld);
			simWorld.setAgentViewerX(viewer);
			boolean interactive = Boolean.parseBoolean(getParam("constant","false"));
			viewer.setInteractive(interactive);
			viewer.setRowSize(Double.parseDouble(getParam("rowheight","10.0")));
			viewer.setColSize(Double.parseDouble(getParam("colwidth","10.0")));
			viewer.setCellLoVal(Double.parseDouble(getParam("cell_color_low","0.0")));
			viewer.setCellHiVal(Double.parseDouble(getParam("cell_color_high","100.0")));
			viewer.setAgentNumCols(Integer.parseInt(getParam("number_agent_colors","8")));
			viewer.setCellNumCols(Integer.parseInt(getParam("number_cell_colors","8")));
			viewer.setLoSizeVal(Double.parseDouble(getParam("agentsizelo","0.0")));
			viewer.setHiSizeVal(Double.parseDouble(getParam("agentsizehi","100.0")));
			boolean randomColor = Boolean.parseBoolean(getParam("agent_color_assigned","false"));
			viewer.setRandomColor(!randomColor);
			boolean varySize = Boolean.parseBoolean(getParam("agentsizing","false"));
			viewer.setVarySize(varySize);
			viewer.setCaption(simWorld.getName());
			String value;
			if ((value = getParam("avalue",null)) != null) {
				String format = scaleAgents(value,viewer.getRowSize(),viewer.getColSize());
				viewer.setAgentInitString(format);
			} else {
				viewer.setAgentInitString("");
			}	
			// Cell values use the same grouped "col row value" format as RasterElement.
			if ((value = getParam("cvalue",null)) != null) {
				String format = RasterElement.formatValues(value);
				viewer.setCellInitString(format);
			} else {
				viewer.setCellInitString("");
			}
			// Cell color thresholds use the viewer's own cell range and color count set above, so
			// those setters must run first.
			configureXColors(viewer,getParam("agent_colors",null),getParam("agent_vals",null),getParam("cell_colors",null),
					viewer.getCellLoVal(),viewer.getCellHiVal(),viewer.getCellNumCols());	
			for (Connection c: outputs) {
				// Source pin 4 sets the agent out pin and source pin 5 the cell out pin, each
				// named by the sim world's numbering of the target pin.
				if (c.sourcePin == 4 || c.sourcePin == 5) {
					String name = null;
					if ((name = simWorldTarget.pinName(c.targetPin)) != null) {
						if (c.sourcePin == 4) {
							viewer.setAgentOutPin(name);																			
						} else {
							viewer.setCellOutPin(name);																												
						}
					}
				}
			}
			for (Connection c: inputs) {
				// Target pin 0 sets the agent color pin, pin 1 the cell in pin and pin 2 the size
				// pin; names come from the sim world's numbering of the source pin.
				if (c.targetPin >= 0 && c.targetPin <= 2) {
					String name = null;
					if ((name = simWorldTarget.pinName(c.sourcePin)) != null) {
						if (c.targetPin == 0) {
							viewer.setAgentColorPin(name);						
						} else if (c.targetPin == 2) {
							viewer.setSizePin(name);
						} else {
							viewer.setCellInPin(name);							
						}
					}
				}
			}
			appendLine(buffer,"AgentViewerX for %s added",simWorld.getName());
		}
		/** Agent position, color index and radius parsed from an init string */
		final class AgentPoint {
			/**
			 * Agent id and color index as read, cell-relative center and a radius in pixels;
			 * converted to JSON by scaleAgents.
			 */
			int id;
			int colorIdx;
			int radius;
			double cx;
			double cy;
			public AgentPoint(int id,double cx,double cy,int colorIdx,int radius) {
				this.id = id;
				this.cx = cx;
				this.cy = cy;
				this.colorIdx = colorIdx;
				this.radius = radius;
			}
		}
	}
	/**
	 * Represents an NovaMaker cell matrix element during migration
	 */
	public final static class CellMatrixElement extends ComponentElement {
		private String spareName;
		/** initialization value */
		public String initValue = "";
		/** the model definition for the cell matrix */
		public Model2 model;
		private int cols;
		private int rows;
		private boolean hex;
		/** full constructor - initializes properties for the CellMatrix element */
		public CellMatrixElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,int cols,int rows,boolean hex) {
			super(viewName,indexText,index,posX,posY,width,height);
			this.cols = cols;
			this.rows = rows;
			this.hex = hex;
		}
		@Override
		public final String pinName(int pin) {
			// Pin numbering comes from the cell model, so model must be set before any pin lookup
			// or build.
			return model.pinName(pin);
		}
		private Model2 model() {
			return model;
		}
		/** setter for the initialization string */
		public final void setInitValue(String raw) {
			this.initValue = raw;
		}
		/** getter for the initialization string */
		private String initValue() {
			return this.initValue;
		}
		@Override
		public final String typeName() {
			return "CellMatrix";
		}
		private NMCellMatrix create(StringBuffer buffer) {
			NMCellMatrix cellMatrix = new NMCellMatrix();
			// The grid uses the stored column and row counts, HEX cells when hex is set and
			// CARTESIAN otherwise, always with FLAT orientation.
			cellMatrix.init(
				Integer.valueOf(cols),
				Integer.valueOf(rows),
				hex?CellContainer.CellMode.HEX:CellContainer.CellMode.CARTESIAN,
				CellContainer.Orient.FLAT,
				false,
				null
			);
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			addPins(inputs,inputNames,outputNames);
			cellMatrix.setInputs(inputs); 
			// The cell model's name becomes the initializer; a matrix without a model throws
			// NullPointerException.
			cellMatrix.setInitializer(model.name);
			applyStyle(cellMatrix);
			appendLine(buffer,"CellMatrix %s (%s) added",name,model.name);		
			return cellMatrix;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			NMCellMatrix cellMatrix = new NMCellMatrix();
			// Same grid settings, pins and initializer as create.
			cellMatrix.init(
				Integer.valueOf(cols),
				Integer.valueOf(rows),
				hex?CellContainer.CellMode.HEX:CellContainer.CellMode.CARTESIAN,
				CellContainer.Orient.FLAT,
				false,
				null
			);
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			addPins(inputs,inputNames,outputNames);
			cellMatrix.setInputs(inputs); 
			cellMatrix.setInitializer(model.name);
			applyStyle(cellMatrix);
			appendLine(buffer,"CellMatrix %s (%s) added",name,model.name);		
			return cellMatrix;
		}
	}
	/**
	 * Represents an NovaMaker node network element during migration
	 */
	public final static class NodeNetworkElement extends ComponentElement {
		private String spareName;
		/** initialization value */
		public String initValue = "";
		private String spareValue;
		/** the model definition for the node network */
		public Model2 model;
		private int spareCount;
		/** full constructor - initializes properties for the NodeNetwork element */
		public NodeNetworkElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,int spareInt,String spareText2) {
			// Only the base properties are stored; the two trailing arguments are dropped.
			super(viewName,indexText,index,posX,posY,width,height);
		}
		@Override
		public final String pinName(int pin) {
			return model.pinName(pin);
		}
		private Model2 model() {
			return model;
		}
		/** setter for the initialization string */
		public final void setInitValue(String raw) {
			this.initValue = raw;
		}
		/** getter for the initialization string */
		private String initValue() {
			return this.initValue;
		}
		@Override
		public final String typeName() {
			return "NodeNetwork";
		}
		private static NMNodeNetwork emptyNodeNetwork() {
			return null;
		}
		@Override
		public final NMComponent build(StringBuffer buffer, NMCapsule diagram) { return null; }
	}
	/**
	 * Represents an NovaMaker agent vector element during migration
	 */
	public final static class AgentVectorElement extends ComponentElement {
		private String spareName;
		/** initialization string */
		public String agentInit = "";
		/** the model definition for the agent vector */
		public Model2 cellModel;
		private int cols;
		private int rows;
		private int spareCount;
		private boolean discrete;
		/** full constructor - initializes properties for the AgentVector element */
		public AgentVectorElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,int cols,int rows,int spareCount,boolean discrete) {
			super(viewName,indexText,index,posX,posY,width,height);
			this.cols = cols;
			this.rows = rows;
			this.discrete = discrete;
		}
		@Override
		public final String pinName(int pin) {
			// Pin 0 is Init_Count, pins 1 to n are the cell model's n input terms, pin n+1 is
			// AData, and higher pins read outputTerms at pin-2: with 2 inputs, pins 1 and 2 are
			// inputs, 3 is AData and 4 reads outputTerms key 2.
			if (pin == 0) {
				return "Init_Count";
			} else if (pin == cellModel.inputTerms.size()+1) {
				return "AData";
			} else if (pin < cellModel.inputTerms.size()+1) {
				return cellModel.inputTerms.get(pin-1).uniqueName();
			} else {
				return cellModel.outputTerms.get(pin-2).uniqueName();
			}
		}
		private Model2 cellModel() {
			return cellModel;
		}
		/** setter for the initialization string */
		public final void setAgentInit(String raw) {
			agentInit = raw;
		}
		/** getter for the initialization string */
		private String agentInit() {
			return agentInit;
		}
		@Override
		public final String typeName() {
			return "AgentVector";
		}
		private NMAgentVector create(StringBuffer buffer) {
			NMAgentVector agentVector = new NMAgentVector();
			// The grid size comes from the stored columns and rows, and the motion mode is
			// DISCRETE when discrete is set, otherwise CONTINUOUS.
			agentVector.init(
				Integer.valueOf(cols),
				Integer.valueOf(rows),
				Integer.valueOf(10),
				discrete?AgentContainer.MotionMode.DISCRETE:AgentContainer.MotionMode.CONTINUOUS,
				Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),null
			);
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			addPins(inputs,inputNames,outputNames);
			agentVector.setInputs(inputs);
			// The cell model's name becomes the initializer, so cellModel must be set before
			// build.
			agentVector.setInitializer(cellModel.name);
			applyStyle(agentVector);
			appendLine(buffer,"CellMatrix %s (%s) added",name,cellModel.name);	
			return agentVector;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			NMAgentVector agentVector = new NMAgentVector();
			// Same container settings, pins and initializer as create.
			agentVector.init(
				Integer.valueOf(cols),
				Integer.valueOf(rows),
				Integer.valueOf(10),
				discrete?AgentContainer.MotionMode.DISCRETE:AgentContainer.MotionMode.CONTINUOUS,
				Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),null
			);
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			addPins(inputs,inputNames,outputNames);
			agentVector.setInputs(inputs);
			agentVector.setInitializer(cellModel.name);
			applyStyle(agentVector);
			appendLine(buffer,"CellMatrix %s (%s) added",name,cellModel.name);	
			return agentVector;
		}
	}
	/**
	 * Represents an NovaMaker sim world element during migration
	 */
	public final static class SimWorldElement extends ComponentElement {
		/** initialization method */
		public String initMethod = "NONE";
		public String updateMethod = "NONE";
		/** the cell model */
		public Model2 cellModel;
		/** the agent model */
		public Model2 agentModel;
		private int spareA;
		private int spareB;
		private int spareC;
		private boolean spareFlag;
		private boolean discrete;
		/** full constructor - initializes properties for the SimWorld element */
		public SimWorldElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,int spareA,int spareB,int spareC,boolean spareFlag,boolean discrete) {
			super(viewName,indexText,index,posX,posY,width,height);
			this.discrete = discrete;
		}
		@Override
		public final String pinName(int pin) {
			// Pins run Init_Count, agent inputs, cell inputs, AData, agent outputs, cell outputs.
			// For an agent model with 1 input and 1 output and a cell model with 2 inputs and 1
			// output: pin 0 is Init_Count, 1 agent input key 0, 2 and 3 cell inputs keys 0 and 1,
			// 4 AData, 5 agent output key 1, 6 cell output key 2, and pin 7 gives null.
			int agentInCount = agentModel == null?0:agentModel.inputTerms.size()+1; // extra is Init_Count
			int cellInCount = cellModel == null?0:cellModel.inputTerms.size();
			int agentOutCount = (agentModel == null?0:agentModel.outputTerms.size())+1; // extra is AData
			int cellOutCount = cellModel == null?0:cellModel.outputTerms.size();
			int pin0 = 0;
			if (pin == (pin0)) {
				return "Init_Count";
			} else if (pin < (pin0+agentInCount)) {
				return agentModel.inputTerms.get(pin-1).uniqueName();
			} else if ((pin-agentInCount) < cellInCount) {
				return cellModel.inputTerms.get((pin-agentInCount)).uniqueName();
			} else if ((pin-agentInCount-cellInCount) == 0) {
				return "AData";
			} else if ((pin-agentInCount-cellInCount) < agentOutCount) {
				return agentModel.outputTerms.get((pin-agentInCount-cellInCount+agentInCount)-2).uniqueName();
			} else if (((pin-agentInCount-cellInCount-agentOutCount)) < cellOutCount) {
				return cellModel.outputTerms.get((pin-agentInCount-cellInCount-agentOutCount)+cellInCount).uniqueName();
			} else {
				return null;
			}
		}
		private Model2 cellModel() {
			return cellModel;
		}
		private Model2 agentModel() {
			return agentModel;
		}
		/** setter for the initialization method */
		public final void setInitMethod(String raw) {
			initMethod = raw;
		}
		/** getter for the initialization method */
		private String initMethod() {
			return initMethod;
		}
		/** setter for the update method */
		public final void setUpdateMethod(String raw) {
			updateMethod = raw;
		}
		/** getter for the update method */
		private String updateMethod() {
			return updateMethod;
		}
		@Override
		public final String typeName() {
			return "SimWorld";
		}
		private NMSimWorld create(StringBuffer buffer) {
			NMSimWorld simWorld = new NMSimWorld();
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			// addPins names each input through pinName above, and the routing below compares that
			// name with the cell model's input term names to choose the cell matrix or agent
			// vector.
			addPins(inputs,inputNames,outputNames);
			// Cell model in-pins go to the cell matrix, the rest (Init_Count, agent in-pins) to the agent vector.
			for (NMPinInput in : inputs)
				(cellModel != null && cellModel.inputTerms.values().stream().anyMatch(t -> t.uniqueName().equals(in.getPin()))
					? simWorld.getCellMatrix() : simWorld.getAgentVector()).getInputs().add(in);
			simWorld.setAgentMode(discrete?AgentContainer.MotionMode.DISCRETE:AgentContainer.MotionMode.CONTINUOUS);
			// Both agentModel and cellModel must be set before building: the initializers use
			// their uniqueName and the log line their name.
			simWorld.setAgentInitializer(agentModel.uniqueName());
			simWorld.setCellInitializer(cellModel.uniqueName());
			applyStyle(simWorld);
			appendLine(buffer,"SimWorld %s (%s, %s) added",name,agentModel.name,cellModel.name);	
			return simWorld;
		}
		@Override
		public final NMComponent build(StringBuffer buffer,NMCapsule diagram) {
			NMSimWorld simWorld = new NMSimWorld();
			ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
			ObservableList<String> inputNames = FXCollections.observableArrayList();
			ObservableList<String> outputNames = FXCollections.observableArrayList();
			// Inputs are split the same way as in create; the lists filled here are not otherwise
			// handed to the world.
			addPins(inputs,inputNames,outputNames);
			// Cell model in-pins go to the cell matrix, the rest (Init_Count, agent in-pins) to the agent vector.
			for (NMPinInput in : inputs)
				(cellModel != null && cellModel.inputTerms.values().stream().anyMatch(t -> t.uniqueName().equals(in.getPin()))
					? simWorld.getCellMatrix() : simWorld.getAgentVector()).getInputs().add(in);
			simWorld.setAgentMode(discrete?AgentContainer.MotionMode.DISCRETE:AgentContainer.MotionMode.CONTINUOUS);
			// The agent and cell initializers are the models' unique names, not their plain names.
			simWorld.setAgentInitializer(agentModel.uniqueName());
			simWorld.setCellInitializer(cellModel.uniqueName());
			applyStyle(simWorld);
			appendLine(buffer,"SimWorld %s (%s, %s) added",name,agentModel.name,cellModel.name);	
			return simWorld;
		}
	}
	/**
	 * Represents an NovaMaker net world element during migration
	 */
	public final static class NetWorldElement extends ComponentElement {
		/** initialization method */
		public String initMethod = "NONE";
		public String updateMethod = "NONE";
		/**
		 * The default seed is the four-letter text "null", not a null reference.
		 */
		private String seed = "null";
		/** the cell model */
		public Model2 cellModel;
		/** the agent model */
		public Model2 agentModel;
		private int spareA;
		private int spareB;
		/** full constructor - initializes properties for the NetWorld element */
		public NetWorldElement(int index,String viewName,String indexText,String posX,String posY,String width,String height,int spareA,int spareB,String seed) {
			super(viewName,indexText,index,posX,posY,width,height);
			this.seed = seed;
		}
		@Override
		public final String pinName(int pin) {
			// Same pin layout as SimWorldElement: Init_Count, agent inputs, cell inputs, AData,
			// agent outputs, then cell outputs, with null past the end.
			int agentInCount = agentModel == null?0:agentModel.inputTerms.size()+1; // extra is Init_Count
			int cellInCount = cellModel == null?0:cellModel.inputTerms.size();
			int agentOutCount = (agentModel == null?0:agentModel.outputTerms.size())+1; // extra is AData
			int cellOutCount = cellModel == null?0:cellModel.outputTerms.size();
			int pin0 = 0;
			if (pin == (pin0)) {
				return "Init_Count";
			} else if (pin < (pin0+agentInCount)) {
				return agentModel.inputTerms.get(pin-1).uniqueName();
			} else if ((pin-agentInCount) < cellInCount) {
				return cellModel.inputTerms.get((pin-agentInCount)).uniqueName();
			} else if ((pin-agentInCount-cellInCount) == 0) {
				return "AData";
			} else if ((pin-agentInCount-cellInCount) < agentOutCount) {
				return agentModel.outputTerms.get((pin-agentInCount-cellInCount+agentInCount)-2).uniqueName();
			} else if (((pin-agentInCount-cellInCount-agentOutCount)) < cellOutCount) {
				return cellModel.outputTerms.get((pin-agentInCount-cellInCount-agentOutCount)+cellInCount).uniqueName();
			} else {
				return null;
			}
		}
		private Model2 cellModel() {
			return cellModel;
		}
		private Model2 agentModel() {
			return agentModel;
		}
		/** setter for the initialization method */
		public final void setInitMethod(String raw) {
			initMethod = raw;
		}
		/** getter for the initialization method */
		private String initMethod() {
			return initMethod;
		}
		/** setter for the update method */
		public final void setUpdateMethod(String raw) {
			updateMethod = raw;
		}
		/** getter for the update method */
		private String updateMethod() {
			return updateMethod;
		}
		private String seedValue() {
			return seed;
		}
		@Override
		public final String typeName() {
			return "NetWorld";
		}
		private static NMNetWorld emptyNetWorld() {
			return null;
		}
		@Override 
		public final NMComponent build(StringBuffer buffer, NMCapsule diagram) { return null; }
	}
	/** 
	 * Base class for elements that are built into NovaMaker components
	 */
	public static abstract class ComponentElement<T extends NMComponent<?>> extends ScriptElement {
		public ComponentElement() {
		}
		public ComponentElement(String name,String indexText,int index) {
			super(name,indexText,index);
		}
		public ComponentElement(String name,String indexText,int index,String posX,String posY,String width,String height) {
			super(name,indexText,index,posX,posY,width,height);
		}
		/** Apply name, size, caption and position to the component */
		protected final void applyStyle(T object) {
			// The name is the cleaned uniqueName and the name base the cleaned type name, so a
			// Stock "Level" with index text "3" is named from "Level_3" with base from "Stock".
			String part = typeName(); 
			object.setName(NVUtil.cleanName(uniqueName()));
			object.setNameBase(NVUtil.cleanName(part));
			// Width, height and caption are set by reflection, so a component without a public
			// setWidth(Double), setHeight(Double) or setCaption(String) keeps its defaults; any
			// failure, including a null or non-numeric size, is swallowed.
			try {
				object.getClass().getMethod("setWidth",Double.class).invoke(object,Double.valueOf(width));
			} catch (Exception e) {}			
			try {
				object.getClass().getMethod("setHeight",Double.class).invoke(object,Double.valueOf(height));
			} catch (Exception e) {}
			try {
				object.getClass().getMethod("setCaption",String.class).invoke(object,name);
			} catch (Exception e) {}
			// Position is not guarded: posX and posY must parse as doubles or the build throws
			// NumberFormatException.
			object.setX(Double.parseDouble(posX));
			object.setY(Double.parseDouble(posY));
		}
		/** Collect pin inputs and pin names from the element's connections */
		protected final void addPins(ObservableList<NMPinInput> pinInputs,ObservableList<String> inputNames,ObservableList<String> outputNames) {
			// Outputs are sorted by source pin and inputs by target pin, in place on this element,
			// so output names and pin inputs come out in pin order.
			Collections.sort(outputs,(o1,o2) -> o1.sourcePin-o2.sourcePin);
			for (Connection c: outputs) {
				outputNames.add(pinName(c.sourcePin));
			}
			Collections.sort(inputs,(o1,o2) -> o1.targetPin-o2.targetPin);
			for (Connection connection: inputs) {
				NMPinInput pinInput = new NMPinInput();
				// The value name is "source.pin" when the source names its pin and just the
				// source's uniqueName when pinName returns null: a Chip "Mix_2" with pin "out"
				// gives "Mix_2.out", a Stock "Level" gives "Level".
				String valueName = connection.source.pinName(connection.sourcePin);
				String inputName = pinName(connection.targetPin);
				pinInput.setPin(inputName);
				pinInput.setValueName(valueName == null?connection.source.uniqueName():String.format("%s.%s",connection.source.uniqueName(),valueName));
				pinInputs.add(pinInput);
				inputNames.add(inputName);
			}
		}
		/**
		 * Graphs, tables, node networks and net worlds return null here, as do flows into
		 * sequences, so callers must accept a null component.
		 */
		public abstract T build(StringBuffer buffer,NMCapsule diagram); 
	}
	/**
	 * Base class for elements that are built into several NovaMaker components
	 */
	public static abstract class CollectionElement<T extends NMComponent<?>> extends ComponentElement<T> {
		private CollectionElement(String name,String indexText,int index) {
			super(name,indexText,index);
		}
		public CollectionElement(String name,String indexText,int index,String posX,String posY,String width,String height) {
			super(name,indexText,index,posX,posY,width,height);
		}
		/**
		 * Builds every component this element stands for, one per info entry, each placed from
		 * this element's position and size.
		 */
		public abstract Collection<T> buildAll(StringBuffer buffer);
	}
	/**
	 * Plugin elements hold their settings as string pairs in params; apply reads them through
	 * getParam and attaches to components that must already be in the diagram.
	 */
	public static abstract class ParamElement<T extends NMHeadless> extends ScriptElement {
		/** Type name reported by typeName() */
		private String type;
		private int gridX;
		private int gridY;
		private int gridWidth;
		private int gridHeight;
		private int gridSpare;
		/**
		 * Keys are the Nova 2 parameter names read by apply, such as cellsource, agentsource,
		 * rowheight and cell_colors.
		 */
		HashMap<String,String> params = new HashMap<String,String>(); 
		public ParamElement(int index,String name,String indexText,int x, int y, int w, int h) {
			super();
			// The name argument becomes the type reported by typeName; the element's own name
			// stays null, index stays 0, and the position and size arguments are not stored.
			this.type = name;
			this.indexText = indexText;
		}
		@Override
		public final String typeName() {
			return type;
		}
		public abstract void apply(StringBuffer buffer,NMCapsule diagram);
		/**
		 * Returns the default only when the key is absent or mapped to null; an empty string comes
		 * back as is, so an empty numeric parameter makes the parse in apply throw.
		 */
		public final String getParam(String key,String defaultValue) {
			String value = params.get(key);
			if (value == null) return defaultValue;
			return value;
		}
	}
}
