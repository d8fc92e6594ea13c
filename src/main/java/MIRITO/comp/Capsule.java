/*
 * Builds a scripted container from an ordered list of component prototypes, binds each component
 * into its own script scope, and sorts the components into typed arrays sized by per-category
 * counts. A single iterator consumes the list, so components must arrive grouped as Initializable,
 * Resetable, Precom, Postcom, Preevt, Postevt, Simulator, then Plugin. Each of reset, preProcess,
 * iterate and postProcess swaps the scope in and points the static curCap at this capsule. Each
 * then walks its arrays in a fixed order, recursing into child simulators, and finally restores
 * curCap and swaps the scope out. Other methods swap in slider, spinner and toggle entries,
 * collect chart plugins, and order initializables by a topological sort.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.comp.plugin.PL_Barchart;
import MIRITO.comp.plugin.PL_Histogram;
import MIRITO.comp.plugin.PL_Linechart;
import MIRITO.comp.plugin.PL_Scatterchart;
import MIRITO.comp.plugin.PL_Table;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.Initializable;
import MIRITO.comp.util.Resetable;
import MIRITO.comp.util.ScriptValue;
import MIRITO.util.NSQuitException;
import MIRITO.util.NSScriptException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * For capsulation and code reuse 
 */
public class Capsule extends Simulator {
	
	/**
	 * Orders plugins by the PType held in each plugin class's public static "ptype" field, read by
	 * reflection. If that field is missing or unreadable, the stack trace is printed and the pair
	 * compares as equal, so sorting still completes.
	 */
	public static final Comparator<Plugin> pluginComp = new Comparator<Plugin>() {
		@Override
		public final int compare(Plugin a, Plugin b) {
			try {
				return ((Plugin.PType)a.getClass().getField("ptype").get(null)).compareTo((Plugin.PType) b.getClass().getField("ptype").get(null));
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
				e.printStackTrace();
				return 0;
			}
		}
    };
	
	/**
	 * Names handed to savePrimops0 when each capsule is built.
	 */
	public static String[] primops = {"FLIP","TIME"};
	/**
	 * Capsule whose lifecycle step is running. Each step saves the previous value and puts it back
	 * before returning, so a nested capsule sees itself only while its own step runs.
	 */
	public static Simulator curCap = null;
	
	/**
	 * Script property expressions keyed by variable name; each one is evaluated into the scope
	 * once at construction.
	 */
	public Map<String,Object> properties;
	public Initializable[] initializables;
	public Iterable<?>[] iterables;
	/**
	 * Holds the plain Resetable components first, then pre-events, then post-events.
	 */
	public Resetable[] resetables;
	/**
	 * Every Resetable component that is a Term, whether constant or not.
	 */
	public ArrayList<Term> terms=new ArrayList<Term>();
	public Resetable[] topsorted;
	
	/**
	 * Constant Terms; reset binds them into the scope again on each run.
	 */
	public Term[] constants;
	public Property[] props;
	public Command[] precoms;
	public Command[] postcoms;
	public Event[] preevts;
	public Event[] postevts;
	public CodeChip[] codeChips;
	/**
	 * Pins and constants are indexed by component name, so a later component with the same name
	 * replaces an earlier entry.
	 */
	public HashMap<String, InPin> inpins = new HashMap<>();
	public HashMap<String, OutPin> outpins = new HashMap<>();
	public HashMap<String, Term> consts = new HashMap<>();

	public Simulator[] simulators;
	public Plugin[] compplugins;
	public Plugin[] dispplugins;
	public Plugin[] preplugins;
	public Plugin[] postplugins;
	public Plugin[] plugins;
	
	public List<CompProto> components;
	
	/**
	 * Script function definitions keyed by name, each a script object with a "code" member; this
	 * map may be null.
	 */
	private Map<String,Object> methods;
	/**
	 * Extra bindings copied into the scope on every reset; this map may be null.
	 */
	private Map<String,Object> locals;
	
	protected String[] topsort;
	
	/**
	 * Value of curCap saved on entry to preProcess, iterate and postProcess.
	 */
	private Simulator hold;
	
    /**
     * Type name that findWrapper matches against; the shorter constructors set it to the capsule's
     * own name.
     */
    private String type;
	
    private boolean isMain = false;

	public Capsule(String name) throws ScriptException
	{
		// Starts with no components, so every category count is zero.
		this(name,new Vector<CompProto>());
	}
	
	public Capsule(String name,List<CompProto> components) throws ScriptException
	{
		// Passes no methods, no locals and no controller, and uses the name as the type.
		this(name,components,new HashMap<String,Object>(),null,null,null,zeroCounts(),name);
	}
	
	/**
	 * Puts a zero against every CompType, so each array in the main constructor gets length zero
	 * and none of the count lookups returns null.
	 */
	private static EnumMap<CompType, Integer> zeroCounts()
	{
		EnumMap<CompType, Integer> counts = new EnumMap<>(CompType.class);
		for(CompType t:CompType.values())
			counts.put(t, 0);
		return counts;
	}
	
	@SuppressWarnings("unchecked")
	public Capsule(String name,List<CompProto> components,Map<String, Object> properties,Map<String,Object> methods, Map<String,Object> locals, Object ctrl, EnumMap<CompType, Integer> CompClassCounts,String type) throws ScriptException
	{
		super(name);
		
		this.type = type;
		this.properties = properties;
		// Property components are gathered here wherever they sit in the list, because the counted
		// loops below never file them.
		this.props = components.stream().filter(p -> p instanceof Property).collect(Collectors.toList()).toArray(new Property[0]);
		this.methods = methods;
		this.locals = locals;
		
		// Any ctrl that is not a Controller, including null, is ignored.
		if(ctrl instanceof Controller)
			setController((Controller) ctrl);
		
		// The scope must exist and be swapped in before properties are evaluated and components
		// are bound; the swapOut at the end of the constructor closes this.
		initScope();
		put("_me_", scope);
		swapIn();
		savePrimops0(primops);
		setResetting(false);
		
		this.components = components;
		
		HashMap<String, Iterable<?>> iterables = new HashMap<String, Iterable<?>>();
		for(String var:properties.keySet())
		{
			// Stores the evaluated result of each property rather than the expression itself.
			ScriptValue exp = ScriptValue.create(properties.get(var), scope);
			scope.put(var, exp.eval(scope));
		}
		
		for(CompProto comp:components)
		{
			if(comp instanceof Property) continue;
			if(comp instanceof Iterable)
				iterables.put(comp.getName(), (Iterable<?>) comp);
			// Every non-Property component can also be reached in script as its name with a
			// leading underscore.
			scope.put("_" + comp.getName(), comp);
		}
		
		scope.put("iterables", iterables);
		
		Vector<Plugin> compplugins = new Vector<>();
		Vector<Plugin> dispplugins = new Vector<>();
		Vector<Plugin> preplugins = new Vector<>();
		Vector<Plugin> postplugins = new Vector<>();
		
		Vector<Term> constants = new Vector<>();
		ArrayList<Iterable<?>> iterableList = new ArrayList<>();
		
		// Array sizes come from the supplied counts, not from the list, so the list must match
		// them.
		this.initializables = new Initializable[CompClassCounts.get(CompType.Initializable)];
		this.plugins = new Plugin[CompClassCounts.get(CompType.PlugIn)];
		this.postcoms = new Command[CompClassCounts.get(CompType.Postcom)];
		this.precoms = new Command[CompClassCounts.get(CompType.Precom)];
		this.postevts = new Event[CompClassCounts.get(CompType.Postevt)];
		this.preevts = new Event[CompClassCounts.get(CompType.Preevt)];
		// Events take slots in resetables after the plain Resetables, so reset resets them along
		// with the rest.
		this.resetables = new Resetable[CompClassCounts.get(CompType.Resetable) + CompClassCounts.get(CompType.Postevt) + CompClassCounts.get(CompType.Preevt)];
		simulators = new Simulator[CompClassCounts.get(CompType.Simulator)];

		ArrayList<CodeChip> cacheableChips = new ArrayList<CodeChip>();

		int resetindex;
		// One iterator feeds all the loops below, so each loop takes the next block of components;
		// the loop order here must match the category order of the list.
		Iterator<CompProto> nextcomp = components.iterator();
		
		for(int i = 0;i < CompClassCounts.get(CompType.Initializable);i++) {
			// genComp returns null once the list runs out, so a list that is too short leaves null
			// slots, and the casts let null through.
			CompProto c = genComp(nextcomp);
			initializables[i] = (Initializable) c;
			if(c instanceof Iterable)
				iterableList.add((Iterable<?>)c);
		}
		
		for(int i = 0;i < CompClassCounts.get(CompType.Resetable);i++) {
			CompProto c = genComp(nextcomp);
			resetables[i] = (Resetable) c;
			// Terms, InPins, OutPins and cacheable CodeChips are also indexed; a Term flagged
			// constant goes into both constants and consts.
			if(c instanceof Term){
				terms.add((Term)c);
				if(((Term) c).isConstant()) {
					constants.add((Term) c);
					consts.put(c.getName(), (Term) c);
				}
			} else if (c instanceof InPin) {
				inpins.put(c.getName(), (InPin)c);
			} else if (c instanceof OutPin) {
				outpins.put(c.getName(), (OutPin)c);
			} else if(c instanceof CodeChip && ((CodeChip) c).isCacheable()) {
					cacheableChips.add((CodeChip)c);
			}
		}

		/*comps should arrange in following category sequence: 
		 * Initializable => Resetable => Command => Event => Simulator => Plugin => other
		 * */
		for(int i = 0;i < CompClassCounts.get(CompType.Precom);i++) {
			CompProto c = genComp(nextcomp); 
			precoms[i] = (Command) c;
		}
		for(int i = 0;i < CompClassCounts.get(CompType.Postcom);i++) {
			CompProto c = genComp(nextcomp);
			postcoms[i] = (Command) c;
		}
		
		// Event slots start right after the plain Resetables. Example: 3 Resetables, 2 pre-events
		// and 1 post-event give an array of length 6, with pre-events at 3 and 4 and the
		// post-event at 5.
		resetindex = CompClassCounts.get(CompType.Resetable);
		for(int i = 0; i < CompClassCounts.get(CompType.Preevt);i++) {
			CompProto c = genComp(nextcomp);
			preevts[i] = (Event) c;
			resetables[resetindex++] = (Event) c;
		}
		
		for(int i = 0;i < CompClassCounts.get(CompType.Postevt);i++) {
			CompProto c = genComp(nextcomp);
			postevts[i] = (Event) c;
			if(c != null) {
				resetables[resetindex++] = (Event) c;
			}
		}
		
		for(int i = 0;i < CompClassCounts.get(CompType.Simulator);i++) {
		    CompProto c = genComp(nextcomp);
		    Simulator sim = (Simulator)c;
		    // Child simulators get this capsule's controller, which may have been set above from
		    // ctrl.
		    sim.setController(controller);
		    simulators[i] = sim;
		}
		
		for(int i = 0;i < CompClassCounts.get(CompType.PlugIn);i++) {
			CompProto c = genComp(nextcomp);
			
			Plugin p = (Plugin)c;
			// Each plugin is built against this capsule before it is filed. PType COMP goes to
			// compplugins and any other type to dispplugins, while isPost separately picks the pre
			// or post list.
			p.build(this);
			plugins[i] = p;
			if(p.getPType() == Plugin.PType.COMP) compplugins.add(p);
			else dispplugins.add(p);
			
			if(p.isPost()) postplugins.add(p);
			else preplugins.add(p);
			
		}
		
		/** 
		 * here we ignore all comps more than our statically determined Comp subclass counts
		 * */
		while(nextcomp.hasNext()) {
			// Leftover components still get this capsule as parent and are bound into scope, but
			// they go into no array.
			genComp(nextcomp);
		}
		
		this.codeChips = cacheableChips.toArray(new CodeChip[0]);
		// List.sort is stable, so plugins are grouped by PType order and plugins of equal type
		// keep their list order.
		preplugins.sort(pluginComp);
		postplugins.sort(pluginComp);
		
		this.compplugins = compplugins.toArray(new Plugin[0]);
		this.dispplugins = dispplugins.toArray(new Plugin[0]);
		this.preplugins = preplugins.toArray(new Plugin[0]);
		this.postplugins = postplugins.toArray(new Plugin[0]);
		
		this.constants = constants.toArray(new Term[0]);
		
		this.iterables = iterableList.toArray(new Iterable<?>[0]);
		
		// Methods are defined after every component is bound, so their code is evaluated in a
		// scope that already holds the components.
		initMethods();
		swapOut();
		// Records the scope as it stands after construction under "values".
		saveProps("values", scope);
		
	}

	
	/**
	 * Resets for a new run in a fixed order: scope bindings, then properties, locals, constants,
	 * plugin prereset, resetables, initializables (kept in topological order by setTopsort), init
	 * commands, child simulators, then comp and display plugins. Later steps can read values set
	 * by earlier ones. A null clk reaches the else branch and skips the debug check.
	 */
	@Override
	public void reset(Clock clk) throws ScriptException
	{
		swapIn();
		// The caller's current capsule is put back just before swapOut, so a nested reset leaves
		// curCap as it found it.
		Simulator holdCap = curCap;

		curCap = this;
		
		this.clock = clk;
		
		put("clock", clk);
		put("Clock0", clk);
		
		// the script variable "main" points to the clock's capsule, or to the main clock's capsule without a clock
		if(clk != null) {
			scope.put("main", clk.getCap());
			scope.put("mscope", clk.getCap().scope);
		} else {
			scope.put("main", Clock.mainClock.getCap());
			scope.put("mscope", Clock.mainClock.getCap().scope);
		}

		// Each property variable is removed by a script delete and then bound again to a fresh
		// ScriptValue built from its initial value; unlike in the constructor, this ScriptValue is
		// not evaluated.
		for(Property prop:props) {
			Engine.eval("delete " + prop.name);
			scope.put(prop.name, ScriptValue.create(prop.getInitial(),scope));
		}
		
		if(locals != null) {
			for(String st:locals.keySet()) {
			    scope.put(st, locals.get(st));
			}
		}
		
		for(Term C:constants) 
			put(C.getName(), C);
		// prereset runs before any component reset, when the scope already holds properties,
		// locals and constants.
		for(Plugin p:plugins)
			p.prereset(clk, scope);
		
		for(Resetable C:resetables) {
			C.reset(clk);
		}
		
		for(Initializable C:initializables) {
			// Errors are tagged with the component and capsule names: an NSScriptException gets
			// both fields filled in, an NSQuitException passes through unchanged, and anything
			// else is wrapped.
			try {
				C.reset(clk);
			} catch(Exception e) {
				if(e instanceof NSScriptException) {
					((NSScriptException) e).component = C.getName();
					((NSScriptException) e).capsule = getName();
					throw e;
				} else if(e instanceof NSQuitException) {
					throw e;
				} else {
					throw new NSScriptException(e, C.getName(), getName());
				}
			}
		}

		// Only commands marked isInitCom run here; preProcess runs the others.
		for(Command C:precoms) {
		    if(C.isInitCom)
			   C.execute();
		}

		for(Simulator C:simulators) {
		    C.reset(clk);
		    // A NodeContainer connects its nodes only after its own reset.
		    if (C instanceof NodeContainer) {
		    		((NodeContainer) C).connectNodes();
		    }
		}
			
		for(Plugin C:compplugins) 
			C.reset(clk);

		for(Plugin C:dispplugins)
			C.reset(clk);
		
		// Unlike the same check in postProcess, this one allows for a null clock.
		if(clk != null && clk.debugMode.get()) 
			for(CompProto C:components)
				C.debug();
		
		curCap = holdCap;

		swapOut();
	}

	@Override
	public void preProcess(double t) throws ScriptException
	{
		swapIn();
		hold = curCap;
		curCap = this;
		
		// A pre-command runs on every step unless it is an init command, and a command marked
		// final runs only on the clock's last step.
		for(Command C:precoms)
			if(!C.isInitCom && (!C.isFinalCom || clock.isLast()))
				C.execute();
		
		for(Event C:preevts) 
			C.execute();
		
		// Non-COMP pre-plugins are strobed first and then every pre-plugin is updated, both using
		// the clock's current time rather than t.
		for(Plugin C:preplugins) {
			if(C.getPType() != Plugin.PType.COMP)
				C.strobe(clock.current, scope);
		}
		
		for(Plugin C:preplugins) {
			C.update(clock.current, scope);
		}
		
		// ClockedChip children are skipped here and also in postProcess.
		for(Simulator C:simulators)
			if(!(C instanceof ClockedChip))
				C.preProcess(t);

		curCap = hold;

		swapOut();
	}
	
	@Override
	public void iterate() throws ScriptException
	{
		swapIn();
		hold = curCap;
		curCap = this;
		
		// Child simulators iterate before this capsule's own iterables.
		for(Simulator C:simulators)
			C.iterate();

		for(Iterable<?> I:iterables)
			I.iterate();

		curCap = hold;

		swapOut();
	}

	@Override
	public void postProcess(double t) throws ScriptException
	{
		swapIn();
		hold = curCap;
		curCap = this;
		
		// Children post-process first, so their results are visible to this capsule's commands,
		// events and plugins.
		for(Simulator C:simulators)
			if(!(C instanceof ClockedChip))
				C.postProcess(t);

		// A post-command marked init runs only on the first step, and one marked final only on the
		// last. A command with both flags runs only on a step that is both first and last, such as
		// the single step of a one-step run.
		for(Command C:postcoms)
			if((!C.isInitCom || clock.isFirst()) && (!C.isFinalCom || clock.isLast()))
				C.execute();
		
		for(Event C:postevts) 
			C.execute();

		// Every post-plugin is strobed first and then every one is updated, both with t.
		for(Plugin C:postplugins) {
			C.strobe(t, scope);
		}
		
		for(Plugin C:postplugins) {
			C.update(t, scope);
		}
		
		if(clock.debugMode.get()) 
			for(CompProto C:components) 
				C.debug();

		curCap = hold;
		
		swapOut();
	}

	@Override
	public void stop() throws ScriptException
	{
		// stop, restart and terminate pass clock.current, so they depend on reset having stored a
		// clock.
		for(Simulator c:simulators)
			c.stop();
		
		for(Plugin c:plugins)
			c.stop(clock.current, scope);
	}
	
	@Override
	public void restart()
	{
		for(Simulator c:simulators)
			c.restart();
		
		for(Plugin c:plugins)
			c.restart(clock.current, scope);
	}
	
	@Override
	public void terminate() throws ScriptException
	{
		for(Simulator c:simulators)
			c.terminate();
		
		for(Plugin c:plugins)
			c.terminate(clock.current, scope);
	}
	
	@Override
	public void disposer()
	{
		// The scope is cleared before the references are dropped; components and plugins are then
		// told to dispose of themselves.
		if(scope != null) scope.clear();
		scriptContext = null;
		scope = null;
		clock = null;
		clear();
		for(CompProto c:components)
			c.disposer();
		
		for(Plugin p:plugins)
			p.disposer();
	}

	/**
	 * Takes the next component, or returns null when none remain, then sets this capsule as its
	 * parent and binds it by name. Constant Terms return before binding, so script reaches them
	 * only through the constants loop in reset, and Property components are never bound by name.
	 */
	private CompProto genComp(Iterator<CompProto> nextcomp)
	{
		if(!nextcomp.hasNext()) return null;
		CompProto comp = nextcomp.next();
		
		comp.setParent(this);
		if(comp instanceof Term && ((Term)comp).isConstant()) return comp;
		if(!(comp instanceof Property)) put(comp.getName(), comp);
		
		if(comp instanceof SimWorld) {
			// SimWorld and NetWorld also expose their agent vector, plus the cell matrix or node
			// network, under suffixed names.
			put(comp.getName() + "_vector",((SimWorld) comp).agentvector);
			put(comp.getName() + "_matrix",((SimWorld) comp).cellmatrix);
			
		} else if(comp instanceof NetWorld) {
			put(comp.getName() + "_vector",((NetWorld) comp).agentvector);
			put(comp.getName() + "_node",((NetWorld) comp).nodenetwork);
		}
		
		return comp;
			
	}

	@Override
	public void setParent(Simulator parent)
	{
		swapIn();
		super.setParent(parent);

		// Binds "Super" twice: once through put with the parent simulator, and once straight into
		// the scope with the parent's scope.
		put("Super", parent);
		scope.put("Super", parent.scope);
		
		swapOut();
	}

	/**
	 * Declares each method as a script var named after its key, or the key plus "_init" when the
	 * method object has an "initial" entry. It then stores the evaluated function in scope under
	 * that name, so key "grow" with an initial entry becomes grow_init.
	 */
	private void initMethods() throws ScriptException
	{
		if(methods == null) return;
		
		for(String n:methods.keySet()) {
			ScriptObjectMirror method = (ScriptObjectMirror) methods.get(n);
			Object code = method.getMember("code");
			Object str = method.get("initial");
			String name = str == null ? n : n + "_init";
			str = code.toString();
			Engine.eval(String.format("var %s = %s", name, str), scope);
			scope.put(name, Engine.eval(name, scope));
		}
	}

	public void initialize(Simulator holdparent, Map<String, Object> values) throws ScriptException 
	{
		// Looks each key up among the scope bindings first and then among constants, because
		// constant Terms are never bound. An Initializable takes the value as its initial value
		// and an Expr takes it as its literal; any other component or unknown key is ignored.
		for(String k:values.keySet()) {

			Object C = get(k);
			if(C == null) C = consts.get(k);

			if(C != null) {
				Object vk = values.get(k);
				if(C instanceof Initializable) ((Initializable)C).setInitial(vk);
				else if(C instanceof Expr) {
					((Expr)C).setExpLiteral(vk);
				}
			}
		}
	}

	
	@Override
	public void findWrapper(String cap, ArrayList<Simulator> wrappers) {
		// Searches depth first: a Capsule whose type equals cap is added before its own components
		// are searched, and other simulators search themselves.
		for(CompProto comp:components) {
			if(!(comp instanceof Capsule)) {
				if(comp instanceof Simulator)
					((Simulator)comp).findWrapper(cap,wrappers);
				continue;
			}

			Capsule c = (Capsule)comp;
			if(c.type != null && c.type.equals(cap))
				wrappers.add(c);
			c.findWrapper(cap, wrappers);
		}
	}
	
	@Override
	public SimType getSimType() {
		return SimType.CAPSULE;
	}


	@Override
	public void changeParameter(String name, Object value) throws ScriptException {
		// The value is evaluated in this scope, then the raw value goes to each child, which
		// evaluates it in its own scope.
		ScriptValue exp = ScriptValue.create(value, scope);
		scope.put(name, exp.eval(scope));

		for(Simulator sim:simulators)
			sim.changeParameter(name, value);
	}

	public void collectDataDisplays(ObservableList<Plugin> list) {
		// Collects chart and table plugins from the post-plugins only, this capsule's before those
		// of nested capsules.
		for(Plugin plug:postplugins) {
			if(plug instanceof PL_Barchart)
				list.add(plug);
			else if(plug instanceof PL_Linechart)
				list.add(plug);
			else if(plug instanceof PL_Scatterchart) 
				list.add(plug);
			else if(plug instanceof PL_Table)
				list.add(plug);
			else if(plug instanceof PL_Histogram)
				list.add(plug);
		}
		for(Simulator C:simulators) {
			if(C instanceof Capsule)
				((Capsule)C).collectDataDisplays(list);
		}
	}
	
	public void collectDataGraphs(ObservableList<Plugin> list) {
		// Like collectDataDisplays, but it keeps only bar, line and scatter charts.
		for(Plugin plug:postplugins) {
			if(plug instanceof PL_Barchart)
				list.add(plug);
			else if(plug instanceof PL_Linechart)
				list.add(plug);
			else if(plug instanceof PL_Scatterchart) 
				list.add(plug);
		}
		for(Simulator C:simulators) {
			if(C instanceof Capsule)
				((Capsule)C).collectDataGraphs(list);
		}
	}

	public String getType() {
		return type;
	}

	public void replaceSlider(String name,MultiSlider.MultiSliderEntry slider) 
	{
		// Replaces the first Slider with this name, first in components and then in resetables;
		// the entry becomes a child and is bound under the name. Where no Slider matches, that
		// collection is left unchanged.
		for(int i = 0;i < components.size();i++) {
			CompProto comp = components.get(i);
			if(!(comp instanceof Slider)) continue;
			if(!comp.getName().equals(name)) continue;
			
			components.set(i,slider);
			slider.setParent(this);
			
			this.put(name, slider);
			break;
		}
		
		for(int i = 0;i < resetables.length;i++) {
			Resetable res = resetables[i];
			if(!(res instanceof Slider)) continue;
			if(!((Slider)res).getName().equals(name)) continue;
			resetables[i] = slider;
			return;
		}
	}
	
	public void replaceSpinner(String name,MultiSpinner.MultiSpinnerEntry spinner) 
	{
		// Same replacement as replaceSlider, for Spinner entries.
		for(int i = 0;i < components.size();i++) {
			CompProto comp = components.get(i);
			if(!(comp instanceof Spinner)) continue;
			if(!comp.getName().equals(name)) continue;
			
			components.set(i,spinner);
			spinner.setParent(this);
			
			this.put(name, spinner);
			break;
		}
		
		for(int i = 0;i < resetables.length;i++) {
			Resetable res = resetables[i];
			if(!(res instanceof Spinner)) continue;
			if(!((Spinner)res).getName().equals(name)) continue;
			resetables[i] = spinner;
			return;
		}
	}
	
	public void replaceToggle(String name,MultiToggle.MultiToggleEntry toggle) 
	{
		// Same replacement as replaceSlider, for Toggle entries.
		for(int i = 0;i < components.size();i++) {
			CompProto comp = components.get(i);
			if(!(comp instanceof Toggle)) continue;
			if(!comp.getName().equals(name)) continue;
			
			components.set(i,toggle);
			toggle.setParent(this);
			
			this.put(name, toggle);
			break;
		}
		
		for(int i = 0;i < resetables.length;i++) {
			Resetable res = resetables[i];
			if(!(res instanceof Toggle)) continue;
			if(!((Toggle)res).getName().equals(name)) continue;
			resetables[i] = toggle;
			return;
		}
	}
	
	
	public HashMap<String,Object[]> getTrails() {
		// Copies each iterable's trail into an array keyed by its name; a later iterable with the
		// same name replaces an earlier one.
		HashMap<String,Object[]> trails = new HashMap<String,Object[]>();
		for(Iterable<?> it:iterables) {
			trails.put(it.getName(),it.getTrail().toArray(new Object[0]));
		}
		
		return trails;
	}
	
	@Override
	public void rPublish() {
		// Children publish first, then each iterable publishes with this capsule's name.
		for(Simulator C:simulators) 
			C.rPublish();
		for(Iterable<?> C:iterables) 
			C.rPublish(name);
	}

	@Override public void addGlobal() 
	{
		
		// Marks this capsule as main and publishes every component globally under its name and its
		// underscored name. Simulators are also published as their name plus "$", bound to
		// whatever the scope holds under that name.
		super.addGlobal();
		isMain = true;
		
		for(CompProto comp:components) {
			Engine.putGlobal(comp.name,comp);
			Engine.putGlobal("_" + comp.name,comp);
			if(comp instanceof Simulator) 
				Engine.putGlobal(comp.name + "$",scope.get(comp.name));
		}
	}
	
	public boolean isMain() { return isMain; }

	public CompProto getComponent(String string) {
		// Linear search that returns the first component with a matching name, or null.
		for(CompProto comp:components) {
			if(comp.getName().equals(string)) {
				return comp;
			}
		}
		return null;
	}
	
	public void setTopsort(String[] topsort) { 
		// A null topsort when there are initializables is reported as circular initialization.
		// Otherwise initializables are sorted by their index in topsort, and names missing from it
		// get index -1 and sort first: with topsort {"a","b"}, an unlisted c comes before a, which
		// comes before b.
		this.topsort = topsort;
		if(initializables.length > 0 && topsort == null) {
			throw new NSScriptException("Circular Initialization Error", 
					"Please check Stock, Sequence, etc. initializers for circular dependencies.");
		}
		if(topsort != null) {
			List<String> topl = Arrays.asList(topsort);
			Arrays.sort(initializables, (c1,c2) -> {
				return ( topl.indexOf(c1.getName()) - topl.indexOf(c2.getName()) );
			});
		}
	}
}
