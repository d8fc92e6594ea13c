/*
 * Turns schemas held in a script engine into a tree of simulation components. generate evaluates
 * the script, fetches the 'main' schema through the script function schemaGet, and has a SimGen
 * wrap it in a CapsuleBuilder. Each component kind has a Builder that reads its settings from the
 * schema once, in its constructor, and makes a fresh component on each build call, so one schema
 * can be instantiated many times, for example once per agent id. CompBuilder walks a schema's
 * components, picks a builder by type, tallies component kinds in an EnumMap and reuses its cached
 * builders on later builds. Container builders (chips, vectors, matrices, networks, worlds) nest
 * CompBuilders for their base schemas, and control builders collect what they make into lists that
 * build publishes through static fields.
 */
package MIRITO;

import MIRITO.comp.Agent;
import MIRITO.comp.AgentVector;
import MIRITO.comp.CVector;
import MIRITO.comp.Capsule;
import MIRITO.comp.Cell;
import MIRITO.comp.CellMatrix;
import MIRITO.comp.CellMatrix3D;
import MIRITO.comp.Chain;
import MIRITO.comp.ClockedChip;
import MIRITO.comp.CodeChip;
import MIRITO.comp.Command;
import MIRITO.comp.CompProto;
import MIRITO.comp.Converter;
import MIRITO.comp.Cube;
import MIRITO.comp.DiscreteState;
import MIRITO.comp.Event;
import MIRITO.comp.Flow;
import MIRITO.comp.InPin;
import MIRITO.comp.MultiSlider;
import MIRITO.comp.MultiSpinner;
import MIRITO.comp.MultiToggle;
import MIRITO.comp.NetWorld;
import MIRITO.comp.Node;
import MIRITO.comp.NodeNetwork;
import MIRITO.comp.OutPin;
import MIRITO.comp.Plugin;
import MIRITO.comp.Property;
import MIRITO.comp.QVector;
import MIRITO.comp.SVector;
import MIRITO.comp.Sequence;
import MIRITO.comp.SimWorld;
import MIRITO.comp.Simulator;
import MIRITO.comp.Slider;
import MIRITO.comp.Spinner;
import MIRITO.comp.Stock;
import MIRITO.comp.Term;
import MIRITO.comp.Toggle;
import MIRITO.comp.util.ClockParams;
import MIRITO.comp.util.Controller;
import MIRITO.comp.util.StockLike;
import MIRITO.util.NSScriptException;
import MIRITO.util.ReflectionUtil;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiFunction;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Builds simulation components from a script schema.
 *
 */
public class SimGen  {
	/**
	 * Static map from a discrete-state name to the script enumeration value registered for it,
	 * shared by every DiscreteStateBuilder in the process. Each SimGen constructor clears it, so
	 * lookups see only names registered since the most recent SimGen was created.
	 */
	private static HashMap<String, Object> nameToEnum = new HashMap<String, Object>();
	/**
	 * Top-level schema that build reads; specToType may rewrite its "type" member in place.
	 */
	private ScriptObjectMirror schema;
	private String name;
	/**
	 * Passed unchanged to every capsule, chip, node, cell, cube and agent this generator creates.
	 */
	private Controller controller;
	/**
	 * These six lists are filled by the control builders' build methods and handed to the static
	 * fields of the control classes at the end of build. Nothing here removes entries, so a
	 * control built repeatedly (once per agent or cell) appears once per build.
	 */
	private ArrayList<Converter> sliders = new ArrayList<Converter>();
	private ArrayList<Converter> multisliders = new ArrayList<Converter>();
	private ArrayList<Converter> spinners = new ArrayList<Converter>();
	private ArrayList<Converter> toggles = new ArrayList<Converter>();
	private ArrayList<Converter> multispinners = new ArrayList<Converter>();
	private ArrayList<Converter> multitoggles = new ArrayList<Converter>();
	/**
	 * Clock settings read from the engine after the most recent generate2 call, or null when the
	 * script defined none or defined something that is not a Map. Being static, each generate call
	 * overwrites it.
	 */
	public static Map<String, Object> lastClockParams = null;
	private ScriptEngine engine;

	/**
	 * Evaluates the whole script first, so that the schemaGet function and the 'main' schema exist
	 * before generate2 queries them; script errors surface here as ScriptException.
	 */
	public static Capsule generate(ScriptEngine engine, Reader script, Controller controller)
			throws ScriptException, IOException {
		engine.eval(script);

		return generate2(engine, controller);
	}

	/**
	 * Same as the Reader variant; the Capsule from generate2 is returned through its Simulator
	 * type.
	 */
	public static Simulator generate(ScriptEngine engine, String script, Controller controller)
			throws ScriptException, IOException {
		engine.eval(script);
		return generate2(engine, controller);
	}

	/**
	 * Builds the 'main' schema and then captures clock parameters. The lookup order is
	 * "__clockParams__" first and "clockParams" only when the first is absent from the engine
	 * bindings.
	 */
	private static Capsule generate2(ScriptEngine engine, Controller controller)
			throws ScriptException, IOException {
		ScriptObjectMirror scriptObject = (ScriptObjectMirror)
				engine.eval("schemaGet('main')");
		SimGen mainBuilder = new SimGen(scriptObject, "main", controller, engine);
		Capsule sim = mainBuilder.build();
		Object clockParams = engine.get("__clockParams__");
		if (clockParams == null) clockParams = engine.get("clockParams");
		// The cast is unchecked: any Map is accepted as is, while a value of another type, such as
		// a string or number, leaves lastClockParams null.
		lastClockParams = (clockParams instanceof Map) ? (Map<String, Object>) clockParams : null;
        return sim;
    }

	/**
	 * Clearing the static nameToEnum here means discrete-state enumerations from an earlier
	 * generator are forgotten before this schema is processed.
	 */
	public SimGen(ScriptObjectMirror schema, String name, Controller controller, ScriptEngine engine) {
		this.schema = schema;
		this.name = name;
		this.controller = controller;
		this.engine = engine;
		nameToEnum.clear();
	}

	/**
	 * specToType is called first so that a "specifies" member is copied into "type" before
	 * anything reads the type. The control lists are published only after the whole capsule tree
	 * is built, because nested builders add to them during capsuleBuilder.build.
	 */
	public Capsule build() throws ScriptException {
		specToType(schema);
		// This local shadows the field; when the generator was given no name, the schema's own
		// "name" member is used. The same name is passed as the capsule type.
		String name = this.name != null ? this.name : getS(schema, "name");
		CapsuleBuilder capBuilder = new CapsuleBuilder(schema, name, null, null, name);
		Capsule ans = capBuilder.build();
		Slider.sliders = sliders;
		MultiSlider.multisliders = multisliders;
		MultiSpinner.multispinners = multispinners;
		MultiToggle.multitoggles = multitoggles;
		Spinner.spinners = spinners;
		Toggle.toggles = toggles;
		return ans;
	}

	/**
	 * Common base of all builders. The meaning of build's varargs depends on the subclass: nodes
	 * take (id, network), cells (row, col, matrix), cubes (row, col, plane, matrix), flows a map
	 * of stocks by name, and most other builders ignore them.
	 */
	private abstract class Builder<T> {
		protected String name;

		public Builder(String name) { this.name = name; }
		public abstract T build(Object... args) throws ScriptException;

		/**
		 * Debug form; a builder named "rate" prints as [*rate*].
		 */
		public String toString() { return String.format("[*%s*]", name); }
	}

	/**
	 * Builds a Capsule from a schema: a CompBuilder supplies the components and the property,
	 * method and local maps, and an optional topsort array is attached afterwards. Used for the
	 * top-level schema and for Chip components.
	 */
	private class CapsuleBuilder extends Builder<Capsule> {
		CompBuilder compBuilder;
		private Map<String, Object> hmethods;
		private Map<String, Object> hprops;
		private Map<String, Object> hlocals;
		private String [] topsort;
		private String type;

		public CapsuleBuilder(ScriptObjectMirror schema, String name,
							  Map<String, Object> properties,
							  Map<String, Object> pins,
							  String type) {
			super(name);
			this.type = type;
			// The name given to super is replaced by the schema's "name" member when the argument
			// is null or script-undefined.
			this.name = (nullish(name)) ? getS(schema, "name") : name;
			// isMain is true only for the name "main", which lets CompBuilder build display
			// plugins there without requiring them to be pinned.
			compBuilder = new CompBuilder(schema, properties, pins, name.equals("main"));
			hprops = compBuilder.hprops;
			hmethods = compBuilder.hmethods;
			hlocals = compBuilder.hlocals;
			// "topsort" is an optional script array converted to String[]; when absent the field
			// stays null and setTopsort receives null.
			ScriptObjectMirror topsort0 = (ScriptObjectMirror) schema.get("topsort");
			if (topsort0 != null) topsort = topsort0.to(String[].class);
		}

		@Override
		public Capsule build(Object... args) throws ScriptException {
			// The CompBuilder's counter map is passed along with the components, so the capsule
			// receives the tallies collected while the component builders were constructed.
			Vector<CompProto> comps = compBuilder.build();
			Capsule cap = new Capsule(name, comps, hprops, hmethods, hlocals, controller, compBuilder.getCtr(), type);
			cap.setTopsort(topsort);
			return cap;
		}
	}

	/**
	 * Like CapsuleBuilder but returns a ClockedChip carrying the given clock parameters; it reads
	 * no topsort and never treats its schema as the main one.
	 */
	private class ClockedCapsuleBuilder extends Builder<Capsule> {
		CompBuilder compBuilder;
		private Map<String, Object> hmethods;
		private Map<String, Object> hprops;
		private Map<String, Object> hlocals;
		private String type;
		private ClockParams clockParams;

		public ClockedCapsuleBuilder(ScriptObjectMirror schema, String name,
							  Map<String, Object> properties,
							  Map<String, Object> pins,
							  ClockParams clockParams,
							  String type) {
			super(name);
			this.name = (nullish(name)) ? getS(schema, "name") : name;
			this.type = type;
			this.clockParams = clockParams;
			compBuilder = new CompBuilder(schema, properties, pins, false);
			hprops = compBuilder.hprops;
			hmethods = compBuilder.hmethods;
			hlocals = compBuilder.hlocals;
		}

		@Override
		public ClockedChip build(Object... args) throws ScriptException {
			Vector<CompProto> comps = compBuilder.build();
			return new ClockedChip(name, comps, hprops, hmethods, hlocals, controller, compBuilder.getCtr(), clockParams, type);
		}
	}

	/**
	 * Makes MultiSlider controls while being typed as Builder<Slider>, so a MultiSlider is a
	 * Slider. The schema's "properties", "wrapper" and optional "exp" are captured once; each
	 * instance counts as Resetable in the enclosing tally.
	 */
	private class MultiSliderBuilder extends Builder<Slider> {
		Map<String, Object> sliderprops;
		Object exp = null;
		String wrapper = null;

		public MultiSliderBuilder(ScriptObjectMirror schema, String name,
							 Map<String, Object> properties,
							 EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			sliderprops = getM(schema, "properties");
			wrapper = (String) schema.get("wrapper");
			// The key test means an "exp" member that is present but null still leaves exp null;
			// build applies exp only when it is non-null.
			if (schema.keySet().contains("exp")) exp = schema.get("exp");
			incrCount(ctr, CompProto.CompType.Resetable);
		}

		@Override
		public Slider build(Object... args) throws ScriptException {
			MultiSlider mslider = new MultiSlider(name, sliderprops);
			// Every build registers the new control in the generator's multisliders list before
			// its expression is set.
			multisliders.add(mslider);
			if (exp != null) mslider.setExp(exp);
			mslider.setWrapper(wrapper);
			return mslider;
		}
	}

	/**
	 * Same pattern as MultiSliderBuilder for MultiSpinner controls, which are registered in
	 * multispinners on each build.
	 */
	private class MultiSpinnerBuilder extends Builder<Spinner> {
		Map<String, Object> spinnerprops;
		Object exp = null;
		String wrapper = null;

		public MultiSpinnerBuilder(ScriptObjectMirror schema, String name,
							  Map<String, Object> properties,
							  EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			spinnerprops = getM(schema, "properties");
			wrapper = (String) schema.get("wrapper");
			if (schema.keySet().contains("exp")) exp = schema.get("exp");
			incrCount(ctr, CompProto.CompType.Resetable);
		}

		@Override
		public Spinner build(Object... args) throws ScriptException {
			MultiSpinner mspinner = new MultiSpinner(name, spinnerprops);
			multispinners.add(mspinner);
			if (exp != null) mspinner.setExp(exp);
			mspinner.setWrapper(wrapper);
			return mspinner;
		}
	}

	/**
	 * Same pattern as MultiSliderBuilder for MultiToggle controls, which are registered in
	 * multitoggles on each build.
	 */
	private class MultiToggleBuilder extends Builder<Toggle> {
		Map<String, Object> toggleprops;
		Object exp = null;
		String wrapper = null;

		public MultiToggleBuilder(ScriptObjectMirror schema, String name,
							  Map<String, Object> properties,
							  EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			toggleprops = getM(schema, "properties");
			wrapper = (String) schema.get("wrapper");
			if (schema.keySet().contains("exp")) exp = schema.get("exp");
			incrCount(ctr, CompProto.CompType.Resetable);
		}

		@Override
		public Toggle build(Object... args) throws ScriptException {
			MultiToggle mtoggle = new MultiToggle(name, toggleprops);
			multitoggles.add(mtoggle);
			if (exp != null) mtoggle.setExp(exp);
			mtoggle.setWrapper(wrapper);
			return mtoggle;
		}
	}

	/**
	 * Node builder for a network whose base is a script function that chooses a schema per node
	 * id.
	 */
	private class MultiNodeBuilder extends NodeBuilder {
		private ScriptObjectMirror schema;
		private HashMap<String, CompBuilder> compBuilders = new HashMap<>();
		private Map<String, String []> topsorts = new HashMap<>();
		private Map<String, Object> properties;

		public MultiNodeBuilder(ScriptObjectMirror schema, Map<String, Object> properties) throws ScriptException {
			super("node");
			this.schema = schema;
			this.properties = properties;
		}

		@Override
		public Node build(Object... args) throws ScriptException {
			// args must be (Integer id, NodeNetwork network); the network's scope becomes 'this'
			// for the base function.
			Integer id = (Integer) args[0];
			NodeNetwork nn = (NodeNetwork) args[1];
			// The function receives the id and returns the name of the schema to use for that
			// node, so different ids can yield differently shaped nodes.
			String basename = (String) schema.call(nn.scope, id);
			// one component builder per base schema name
			CompBuilder compBuilder = compBuilders.get(basename);
			// The first time a base name appears, its schema is fetched, a CompBuilder is created
			// and cached, and its topsort recorded; later ids that map to the same name reuse that
			// CompBuilder, so each base schema is parsed once.
			if (compBuilder == null) {
				ScriptObjectMirror schema1 = schemaGet(basename);
				compBuilder = new CompBuilder(schema1, properties);
				compBuilders.put(basename, compBuilder);
				ScriptObjectMirror topsort0 = (ScriptObjectMirror) schema1.get("topsort");
				if (topsort0 != null) topsorts.put(basename, topsort0.to(String[].class));
			}
			Vector<CompProto> comps = compBuilder.build();
			// The node carries this builder's fixed name "node", not the base name; the maps come
			// from the cached CompBuilder of that base.
			Node node = new Node(name, comps, id, compBuilder.hprops, compBuilder.hmethods, compBuilder.hlocals,
					controller, compBuilder.getCtr());
			node.setTopsort(topsorts.get(basename));
			return node;
		}
	}

	/**
	 * Node builder for a single base schema shared by every node; one CompBuilder and one topsort
	 * serve all ids, and only args[0] is read.
	 */
	private class SimpleNodeBuilder extends NodeBuilder {
		private CompBuilder compBuilder;
		private Map<String, Object> hmethods;
		private Map<String, Object> hprops;
		private Map<String, Object> hlocals;
		private String [] topsort;

		public SimpleNodeBuilder(ScriptObjectMirror schema, String name,
						  Map<String, Object> properties) throws ScriptException {
			super(name);
			compBuilder = new CompBuilder(schema, properties);
			hmethods = compBuilder.hmethods;
			hlocals = compBuilder.hlocals;
			hprops = compBuilder.hprops;
			ScriptObjectMirror topsort0 = (ScriptObjectMirror) schema.get("topsort");
			if (topsort0 != null) topsort = topsort0.to(String[].class);
		}

		@Override
		public Node build(Object... args) throws ScriptException {
			Integer id = (Integer) args[0];
			Vector<CompProto> comps = compBuilder.build();
			Node node = new Node(name, comps, id, hprops, hmethods, hlocals, controller, compBuilder.getCtr());
			node.setTopsort(topsort);
			return node;
		}
	}

	/**
	 * Agent builder whose base is a script function that picks a schema per agent id, with one
	 * cached CompBuilder and topsort per schema name.
	 */
	private class MultiAgentBuilder extends AgentBuilder {
		private ScriptObjectMirror schema;
		private HashMap<String, CompBuilder> compBuilders = new HashMap<>();
		private Map<String, String []> topsorts = new HashMap<>();
		private Map<String, Object> properties;

		private Map<String, Object> hmethods;
		private Map<String, Object> hprops;
		private Map<String, Object> hlocals;

		public MultiAgentBuilder(ScriptObjectMirror schema, Map<String, Object> properties) {
			super("agent");
			this.schema = schema;
			this.properties = properties;
		}

		@Override
		public Agent build(Object... args) throws ScriptException {
			Integer id = (Integer) args[0];
			AgentVector av = (AgentVector) args[1];
			String createBase = av.getCreateBase();
			// A create base set on the AgentVector takes precedence over the script function.
			// Otherwise the function is called with the vector's scope as 'this'; the (Object)
			// cast passes the id as a single vararg element.
			String basename = (createBase != null) ? createBase : (String) schema.call(av.scope, (Object) id);
			// one component builder per base schema name
			CompBuilder compBuilder = compBuilders.get(basename);
			if (compBuilder == null) {
				ScriptObjectMirror schema1 = schemaGet(basename);
				compBuilder = new CompBuilder(schema1, properties);
				compBuilders.put(basename, compBuilder);
				ScriptObjectMirror topsort0 = (ScriptObjectMirror) schema1.get("topsort");
				if (topsort0 != null) topsorts.put(basename, topsort0.to(String[].class));
			}
			Vector<CompProto> comps = compBuilder.build();
			// These fields are overwritten on each build, so after several builds they hold the
			// maps of whichever base schema was built last.
			hmethods = compBuilder.hmethods;
			hlocals = compBuilder.hlocals;
			hprops = compBuilder.hprops;
			// Unlike MultiNodeBuilder, the agent is named after its base schema name.
			Agent agent = new Agent(basename, comps, id, hprops, hmethods, hlocals, controller, compBuilder.getCtr());
			agent.setTopsort(topsorts.get(basename));
			return agent;
		}
	}

	/**
	 * Agent builder for a single base schema; every agent shares one CompBuilder, its maps and
	 * topsort, and only args[0], the id, is read.
	 */
	private class SimpleAgentBuilder extends AgentBuilder {
		private CompBuilder compBuilder;
		private Map<String, Object> hmethods;
		private Map<String, Object> hprops;
		private Map<String, Object> hlocals;
		private String [] topsort = null;

		public SimpleAgentBuilder(ScriptObjectMirror schema, String name, Map<String, Object> properties) {
			super(name);
			compBuilder = new CompBuilder(schema, properties);
			hmethods = compBuilder.hmethods;
			hlocals = compBuilder.hlocals;
			hprops = compBuilder.hprops;
			ScriptObjectMirror topsort0 = (ScriptObjectMirror) schema.get("topsort");
			if (topsort0 != null) topsort = topsort0.to(String[].class);
		}

		@Override
		public Agent build(Object... args) throws ScriptException {
			Integer id = (Integer) args[0];
			Vector<CompProto> comps = compBuilder.build();
			Agent agent = new Agent(name, comps, id, hprops, hmethods, hlocals, controller, compBuilder.getCtr());
			agent.setTopsort(topsort);
			return agent;
		}
	}

	/**
	 * Builds an AgentVector that receives agentbuilder as a function, so it can create agents
	 * itself, one call per (id, vector) pair.
	 */
	private class AgentVectorBuilder extends Builder<AgentVector> {
		private ScriptObjectMirror base;
		private BiFunction<Integer, AgentVector, Agent> agentbuilder;
		private Integer rows;
		private Integer cols;
		private Integer planes;
		private Integer count;
		private String motion;
		private String display;
		private Map<String, Object> hpinz;
		private boolean simpleAgentBuilder;
		private boolean collisions;

		public AgentVectorBuilder(ScriptObjectMirror schema, String name,
							 Map<String, Object> properties,
							 EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			// The vector counts as one Simulator in the enclosing tally.
			incrCount(ctr, CompProto.CompType.Simulator);
			Object sbase = schema.get("base");
			String tmp = "";
			// A function base gets the generic name "Agent". A named base is fetched through
			// schemaGet and named by its schema's "name" member, or by the base string itself when
			// the schema has none.
			if (sbase instanceof ScriptObjectMirror && ((ScriptObjectMirror) sbase).isFunction()) {
				base = (ScriptObjectMirror) sbase;
				tmp = "Agent";
			} else {
				base = schemaGet(sbase);
				tmp = getS(base, "name");
				if (tmp == null && sbase instanceof String) tmp = (String) sbase;
			}
			String name1 = tmp;
			// A base fetched by name is a schema object rather than a function, so it selects
			// SimpleAgentBuilder; a function base selects MultiAgentBuilder.
			AgentBuilder aBuilder = base.isFunction() ?
					new MultiAgentBuilder(base, properties) :
					new SimpleAgentBuilder(base, name1, properties);
			simpleAgentBuilder = (aBuilder instanceof SimpleAgentBuilder);
			// NSScriptException is tagged with the base name before being rethrown so the error
			// names the capsule it came from; any other exception is printed and the function
			// returns null instead of an agent.
			agentbuilder = (id, av) -> {
				try { return aBuilder.build(id, av); }
				catch (NSScriptException e) {
					e.capsule = name1;
					throw e;
				}
				catch (Exception e) { e.printStackTrace(); return null;	}
			};

			// A "dimension" object takes precedence over top-level "rows", "cols" and "planes".
			// For {dimension: {rows: 10, cols: 20}}, rows is 10, cols 20, and planes is read as
			// null and then set to 1; any of rows, cols and count may stay null.
			rows = schema.keySet().contains("dimension") ?
					(Integer) ((Map) schema.get("dimension")).get("rows") :
					(Integer) schema.get("rows");
			cols = schema.keySet().contains("dimension") ?
					(Integer) ((Map) schema.get("dimension")).get("cols") :
					(Integer) schema.get("cols");
			planes = schema.keySet().contains("dimension") ?
					(Integer) ((Map) schema.get("dimension")).get("planes") :
					(Integer) schema.get("planes");
			if (planes == null) planes = 1;
			motion = schema.keySet().contains("motion") ?
							getS(schema, "motion") : "continuous";         // default is CONTINUOUS MOTION
			display = schema.keySet().contains("display") ? getS(schema, "display") : null;
			// getB turns a missing "collisions" member into false.
			collisions = getB(schema, "collisions");
			count = (Integer) schema.get("count");
			// "pins" is preferred over "inputs"; toMap turns a missing member into an empty map
			// and copies a script object into a HashMap.
			Map<String, Object> pinz = schema.hasMember("pins") ? getM(schema, "pins") : getM(schema, "inputs");
			hpinz = toMap(pinz);
		}

		@Override
		public AgentVector build(Object... args) throws ScriptException {
			// Called once per component build; the same agentbuilder and pin map go into every
			// AgentVector this builder makes.
			return new AgentVector(
					name, agentbuilder, count, rows, cols, planes, hpinz, motion, display, collisions, simpleAgentBuilder, null);
		}
	}

	/**
	 * Builds a plain Property holding only an initial value; unlike PropBuilder it counts as
	 * Initializable rather than Resetable.
	 */
	private class StoreBuilder extends Builder<Property> {
		private Object initial;

		public StoreBuilder(ScriptObjectMirror schema, String name,
					Map<String, Object> properties,
					EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			incrCount(ctr, CompProto.CompType.Initializable);
			initial = schema.get("initial");
		}

		@Override
		public Property build(Object... args) throws ScriptException {
			Property prop = new Property(name);
			prop.setInitial(initial);
			return prop;
		}
	}

	/**
	 * A Stock-typed component whose expression comes from "prime"; nonNegative and history fall
	 * back to false and 0 when missing.
	 */
	private class VarBuilder extends IterableBuilder<Stock> {
		public VarBuilder(ScriptObjectMirror schema, String name,
				Map<String, Object> properties,
				EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			setInitial(schema.get("initial"));
			setExp(schema.get("prime"));
			setNonNeg(schema.get("nonNegative"));
			setHistory(schema.get("history"));
		}
	}

	/**
	 * Vector builder. The expression comes from "prime"; only when "prime" is missing is "next"
	 * used, and then stockish becomes false. For {next: f} stockish is false, while {prime: g,
	 * next: f} uses g and keeps stockish true.
	 */
	private class VecBuilder extends IterableBuilder<SVector> {
		private int count = 1;
		private boolean stockish = true;

		public VecBuilder(ScriptObjectMirror schema, String name,
						  Map<String, Object> properties,
						  EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			Object flowExp = schema.get("prime");
			if (flowExp == null) {
				flowExp = schema.get("next");
				if (flowExp != null) stockish = false;
			}
			setInitial(schema.get("initial"));
			setExp(flowExp);
			setNonNeg(schema.get("nonNegative"));
			setHistory(schema.get("history"));
			Object ocount = schema.get("count");
			// A missing "count" gives 1; a script number is truncated by intValue, so 3.0 becomes
			// 3.
			count = (ocount == null) ? 1 : ((Number) ocount).intValue();
		}

		@Override
		public SVector build(Object... args) throws ScriptException {
			SVector ans = super.build(args);
			ans.setCount(count);
			ans.setStockish(stockish);
			return ans;
		}
	}


	/**
	 * Queue-vector builder whose expression comes from "next". CompBuilder does not enter its
	 * product in the stocks map, so flows cannot name it as an end.
	 */
	private class QVecBuilder extends IterableBuilder<QVector> {
		private int count = 1;

		public QVecBuilder(ScriptObjectMirror schema, String name,
									Map<String, Object> properties,
					EnumMap<CompProto.CompType, Integer> ctr)
					throws ScriptException {
			super(name, ctr);
			Object flowExp = schema.get("next");
			setInitial(schema.get("initial"));
			setExp(flowExp);
			setNonNeg(schema.get("nonNegative"));
			setHistory(schema.get("history"));
			Object ocount = schema.get("count");
			count = (ocount == null) ? 1 : ((Number) ocount).intValue();
		}

		@Override
		public QVector build(Object... args) throws ScriptException {
			QVector ans = super.build(args);
			ans.setCount(count);
			return ans;
		}
	}

	/**
	 * Vector builder with no expression member: exp stays null, and only initial, nonNegative,
	 * history and count are read.
	 */
	private class CVecBuilder extends IterableBuilder<CVector> {
		private int count = 1;

		public CVecBuilder(ScriptObjectMirror schema, String name,
						  Map<String, Object> properties,
						  EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			setInitial(schema.get("initial"));
			setNonNeg(schema.get("nonNegative"));
			setHistory(schema.get("history"));
			Object ocount = schema.get("count");
			count = (ocount == null) ? 1 : ((Number) ocount).intValue();
		}

		@Override
		public CVector build(Object... args) throws ScriptException {
			CVector ans = super.build(args);
			ans.setCount(count);
			return ans;
		}
	}

	/**
	 * A missing "exp" defaults to 0.0, so a stock with no expression gets a constant zero rather
	 * than null.
	 */
	private class StockBuilder extends IterableBuilder<Stock> {
		public StockBuilder(ScriptObjectMirror schema, String name,
				Map<String, Object> properties,
				EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			setInitial(schema.get("initial"));
			Object exp;
			setExp((exp = schema.get("exp")) == null ? 0.0 : exp);
			setNonNeg(schema.get("nonNegative"));
			setHistory(schema.get("history"));
		}
	}

	/**
	 * Same settings as StockBuilder, including the 0.0 default for a missing "exp", for Chain
	 * components.
	 */
	private class ChainBuilder extends IterableBuilder<Chain> {
		public ChainBuilder(ScriptObjectMirror schema, String name,
				   Map<String, Object> properties,
				   EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			setInitial(schema.get("initial"));
			Object exp;
			setExp((exp = schema.get("exp")) == null ? 0.0 : exp);
			setNonNeg(schema.get("nonNegative"));
			setHistory(schema.get("history"));
		}
	}

	/**
	 * Sequence builder using "next" as its expression; nonNegative and history keep their defaults
	 * of false and 0.
	 */
	private class SeqBuilder extends IterableBuilder<Sequence> {
		public SeqBuilder(ScriptObjectMirror schema, String name,
					 Map<String, Object> properties,
					 EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			setInitial(schema.get("initial"));
			setExp(schema.get("next"));
		}
	}

	/**
	 * Property builder; the first constructor reads "exp" from a component schema, the second
	 * takes the value directly, as used for the merged property map.
	 */
	private class PropBuilder extends ConverterBuilder<Property> {
		public PropBuilder(ScriptObjectMirror schema, String name,
						   Map<String, Object> properties,
						   EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			setExp(schema.get("exp"));
		}

		public PropBuilder(Object exp, String name, EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			setExp(exp);
		}
}

	/**
	 * Builds an InPin from "exp"; by then CompBuilder has already replaced that member with the
	 * parent's pin value or the saved original.
	 */
	private class InPinBuilder extends ConverterBuilder<InPin> {
		public InPinBuilder(ScriptObjectMirror schema, String name,
						   Map<String, Object> properties,
						   EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			setExp(schema.get("exp"));
		}
	}

	/**
	 * Builds an OutPin from the schema's "exp".
	 */
	private class OutPinBuilder extends ConverterBuilder<OutPin> {
		public OutPinBuilder(ScriptObjectMirror schema, String name,
						   Map<String, Object> properties,
						   EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			setExp(schema.get("exp"));
		}
	}

	/**
	 * Flow builder: it keeps the input and output stock names and resolves them only at build time
	 * against the map of stocks built in the same pass.
	 */
	private class FlowBuilder extends Builder<Flow> {
		private String inpt;
		private String outpt;
		private Object exp;
		private boolean uniflow;

		public FlowBuilder(ScriptObjectMirror schema, String name,
				Map<String, Object> properties,
				EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			inpt = getS(schema, "input");
			outpt = getS(schema, "output");
			exp = schema.get("exp");
			uniflow = getB(schema, "uniflow");
			incrCount(ctr, CompProto.CompType.Resetable);
		}

		@Override
		public Flow build(Object... args) throws ScriptException {
			@SuppressWarnings("unchecked")
			Map<String, StockLike> stocks = (Map<String, StockLike>) args[0];
			StockLike inp = stocks.get(inpt);
			StockLike outp = stocks.get(outpt);
			Flow flow = new Flow(name, inp, outp);
			flow.setExp(exp);
			flow.setUniflow(uniflow);
			return flow;
		}
	}

	/**
	 * Base for stock-like components. build creates T reflectively through a public constructor
	 * taking the name, then applies initial value, expression, non-negativity and history; every
	 * instance counts as Initializable.
	 */
	private abstract class IterableBuilder<T extends MIRITO.comp.Iterable<?>> extends Builder<T> {
		protected Object initial;
		protected Object exp;
		protected boolean nonNeg = false;
		protected int history = 0;
		protected Class<T> clazz;

		@SuppressWarnings("all")
		public IterableBuilder(String name, EnumMap<CompProto.CompType, Integer> ctr) {
			super(name);
			incrCount(ctr, CompProto.CompType.Initializable);
			// The first parameterized type found for this builder becomes the Class that build
			// instantiates; a ClassNotFoundException is printed and leaves clazz null.
			Type[] types = ReflectionUtil.getParameterizedTypes(this);
			try {
				clazz = (Class<T>) ReflectionUtil.getClass(types[0]);
			}
			catch (ClassNotFoundException e) { e.printStackTrace(); }
			catch (NSScriptException e) { throw e; }
		}

		public void setInitial(Object initial) throws ScriptException {
			this.initial = initial;
		}
		public void setExp(Object exp) throws ScriptException {
			this.exp = exp;
		}
		/**
		 * A null argument gives false here and 0 in setHistory; a non-null value must already be a
		 * Boolean or Integer or the cast throws.
		 */
		public void setNonNeg(Object nn) { nonNeg = (nn == null) ? false : (Boolean) nn; }
		public void setHistory(Object nn) { history = (nn == null) ? 0 : (Integer) nn; }

		@Override
		public T build(Object... args) throws ScriptException {
			T obj = null;
			try {
				// Reflective failures are printed and obj returns as null, which CompBuilder later
				// drops from the component list; NSScriptException is rethrown unchanged.
				obj = clazz.getConstructor(String.class).newInstance(name);
				obj.setInitial(initial);
				obj.setExp(exp);
				obj.setNonNegative(nonNeg);
				obj.setHistory(history);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
			catch (NSScriptException e) {
				throw e;
			}
			return obj;
		}
	}

	/**
	 * Base for expression-driven components. As in IterableBuilder the concrete class is found
	 * reflectively, but each counts as Resetable and build failures are wrapped in a
	 * RuntimeException named after the component instead of yielding null.
	 */
	private abstract class ConverterBuilder<T extends Converter> extends Builder<T> {
		protected Object exp;
		protected Class<T> clazz;

		@SuppressWarnings("all")
		public ConverterBuilder(String name, EnumMap<CompProto.CompType, Integer> ctr) {
			super(name);
			incrCount(ctr, CompProto.CompType.Resetable);
			Type[] types = ReflectionUtil.getParameterizedTypes(this);
			try {
				clazz = (Class<T>) ReflectionUtil.getClass(types[0]);
			}
			catch (ClassNotFoundException e) { e.printStackTrace(); }
			catch (NSScriptException e) { throw e; }
		}

		/**
		 * Only stored here; the expression reaches the component when build calls setExp on the
		 * new instance.
		 */
		public void setExp(Object exp) throws ScriptException {
			this.exp = exp;
		}

		@Override
		public T build(Object... args) throws ScriptException {
			T obj = null;
			try {
				obj = clazz.getConstructor(String.class).newInstance(name);
				obj.setExp(exp);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
				throw new RuntimeException(name, e);
			}
			catch (NSScriptException e) {
				throw e;
			}
			return obj;
		}
	}

	/**
	 * Builds a CodeChip bound to a script function from the capsule's methods map, named by the
	 * schema's "method" member, together with its input list.
	 */
	private class CodeChipBuilder extends Builder<CodeChip> {
		JSObject method;
		Object[] sinputs;
		String methodName;

		public CodeChipBuilder(ScriptObjectMirror schema, String name,
							   Map<String, Object> properties,
							   Map<String, Object> methods,
							   EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			Object inputs[] = null;
			// A schema without "inputs" gets an empty array; a script array is converted to
			// Object[].
			if (!schema.keySet().contains("inputs")) inputs = new Object[0];
			else {
				Object tmp = schema.get("inputs");
				if (tmp instanceof ScriptObjectMirror)
					inputs = ((ScriptObjectMirror) tmp).to(Object[].class);
			}
			// The inputs are copied element by element into sinputs, which every CodeChip built
			// later receives.
			sinputs = new Object[inputs.length];
			for (int i = 0; i < inputs.length; i++)
				sinputs[i] = inputs[i];
			// The method is looked up by name in the enclosing capsule's methods map; an unknown
			// name gives null.
			method = (JSObject) methods.get(getS(schema, "method"));
			methodName = getS(schema, "method");
			incrCount(ctr, CompProto.CompType.Resetable);
		}

		@Override
		public CodeChip build(Object... args) throws ScriptException {
			return new CodeChip(name, method, sinputs, methodName);
		}
	}

	/**
	 * Builds DiscreteState components from the schema's initial value, state count, state names,
	 * group and "next" expression; each counts as Initializable.
	 */
	private class DiscreteStateBuilder extends Builder<DiscreteState> {
		Object initial;
		Object stateSize;
		Object stateNames;
		String dsGroup;
		Object next;

		public DiscreteStateBuilder(ScriptObjectMirror schema, String name,
							   Map<String, Object> properties,
							   EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			initial = schema.get("initial");
			stateSize = schema.get("stateSize");
			stateNames = schema.get("stateNames");
			dsGroup = getS(schema, "dsGroup");
			next = schema.get("next");
			incrCount(ctr, CompProto.CompType.Initializable);
		}

		/**
		 * Registers the state names as a script enumeration. If the first name is already in
		 * nameToEnum, the registered values are reused. Otherwise a script array literal is built:
		 * for name "light" and states Red and Green, buf is ["Red","Green"] and a variable light_
		 * is assigned a new Enumeration.
		 */
		public void getEnums() throws ScriptException {
			ArrayList<Object> states = new ArrayList<>();
			ScriptObjectMirror sStateNames = (ScriptObjectMirror) stateNames;
			String s = (String) sStateNames.getSlot(0);
			if (SimGen.nameToEnum.containsKey(s)) {
				for (int i = 0; i < sStateNames.size(); i++) {
					states.add(nameToEnum.get((String)sStateNames.getSlot(i)));
				}
				return;
			}
			else {
				StringBuffer buf = new StringBuffer("[");
				for (int i = 0; i < sStateNames.size(); i++) {
					buf.append(String.format("\"%s\"", sStateNames.getSlot(i))).
							append((i < sStateNames.size()-1) ? "," : "]");
				}
				String ename = name + "_";
				Engine.eval(String.format("var %s = new Enumeration(\"%s\", %s);",
						ename, ename, buf.toString()));
				// Each member of the new enumeration is evaluated, recorded in nameToEnum and made
				// a global under its state name, so scripts can refer to Red directly.
				for (int i = 0; i < sStateNames.size(); i++) {
					String sname = (String) sStateNames.getSlot(i);
					Object tmp = Engine.eval(String.format("%s.%s", ename, sname));
					nameToEnum.put(sname, tmp);
					Engine.putGlobal(sname, tmp);
					states.add(tmp);
				}
			}
		}

		@Override
		public DiscreteState build(Object... args) throws ScriptException {
			return new DiscreteState(name, initial, stateSize, stateNames, dsGroup, next);
		}
	}


	/**
	 * Builds a Command from "exp", "when" and a language flag; "when" equal to "pre" counts as
	 * Precom, any other value or none counts as Postcom.
	 */
	private class CommandBuilder extends Builder<Command> {
		Object exp;
		String when;
		Boolean isJS = true;

		public CommandBuilder(ScriptObjectMirror schema, String name,
						   Map<String, Object> properties,
						   EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			// isJS is false only when a "language" member exists and equals "R"; a missing member
			// keeps it true.
			isJS = !schema.hasMember("language") || !getS(schema, "language").equals("R");
			exp = schema.get("exp");
			when = getS(schema, "when");
			if (when != null && when.equals("pre")) incrCount(ctr, CompProto.CompType.Precom);
			else incrCount(ctr, CompProto.CompType.Postcom);
		}

		@Override
		public Command build(Object... args) throws ScriptException {
			Command com = new Command(name, when);
			com.setJS(isJS);
			com.setExp(exp);
			return com;
		}
	}

	/**
	 * Builds an Event with a condition "exp", an optional "action" and a "multi" flag that
	 * defaults to false; "when" equal to "pre" counts as Preevt, anything else as Postevt.
	 */
	private class EventBuilder extends Builder<Event> {
		Object exp;
		Object action = null;
		String when;
		Boolean multi;

		public EventBuilder(ScriptObjectMirror schema, String name,
							  Map<String, Object> properties,
							  EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			exp = schema.get("exp");
			Object act;
			if ((act = schema.get("action")) != null)
				action = act;
			when = getS(schema, "when");
			multi = getB(schema, "multi");
			if (when != null && when.equals("pre")) incrCount(ctr, CompProto.CompType.Preevt);
			else incrCount(ctr, CompProto.CompType.Postevt);
		}

		@Override
		public Event build(Object... args) throws ScriptException {
			Event com = new Event(name, when, multi);
			com.setExp(exp);
			com.setAction(action);
			return com;
		}
	}

	/**
	 * Typed base classes that let agent, cell, node and cube builders be chosen as single-schema
	 * or per-schema variants behind one type.
	 */
	private abstract class AgentBuilder extends Builder<Agent> {
		public AgentBuilder(String name) {
			super(name);
		}
	}

	private abstract class CellBuilder extends Builder<Cell> {
		public CellBuilder(String name) {
			super(name);
		}
	}

	private abstract class NodeBuilder extends Builder<Node> {
		public NodeBuilder(String name) {
			super(name);
		}
	}

	private abstract class CubeBuilder extends Builder<Cube> {
		public CubeBuilder(String name) {
			super(name);
		}
	}

	/**
	 * Cell builder for a single base schema; build reads row and column from args[0] and args[1]
	 * and ignores the matrix argument.
	 */
	private class SimpleCellBuilder extends CellBuilder {
		private CompBuilder compBuilder;
		private Map<String, Object> hmethods;
		private Map<String, Object> hprops;
		private Map<String, Object> hlocals;
		private String [] topsort;

		public SimpleCellBuilder(ScriptObjectMirror schema, String name,
						  Map<String, Object> properties) throws ScriptException {
			super(name);
			compBuilder = new CompBuilder(schema, properties);
			hmethods = compBuilder.hmethods;
			hlocals = compBuilder.hlocals;
			hprops = compBuilder.hprops;
			ScriptObjectMirror topsort0 = (ScriptObjectMirror) schema.get("topsort");
			if (topsort0 != null) topsort = topsort0.to(String[].class);
		}

		@Override
		public Cell build(Object... args) throws ScriptException {
			Integer r = (Integer) args[0];
			Integer c = (Integer) args[1];
			Vector<CompProto> comps = compBuilder.build();
			Cell cell = new Cell(name, comps, r, c, hprops, hmethods, hlocals, controller, compBuilder.getCtr());
			cell.setTopsort(topsort);
			return cell;
		}
	}

	/**
	 * Cell builder whose base is a script function choosing a schema per cell, with one cached
	 * CompBuilder and topsort per schema name.
	 */
	private class MultiCellBuilder extends CellBuilder {
		private ScriptObjectMirror schema;
		private HashMap<String, CompBuilder> compBuilders = new HashMap<>();
		private Map<String, String []> topsorts = new HashMap<>();
		private Map<String, Object> properties;

		public MultiCellBuilder(ScriptObjectMirror schema, Map<String, Object> properties) throws ScriptException {
			super("cell");
			this.schema = schema;
			this.properties = properties;
		}

		@Override
		public Cell build(Object... args) throws ScriptException {
			Integer r = (Integer) args[0];
			Integer c = (Integer) args[1];
			CellMatrix cm = (CellMatrix) args[2];
			// The function is called with the matrix scope as 'this' and the row and column, and
			// returns the schema name for that cell.
			String basename = (String) schema.call(cm.scope, r, c);
			// one component builder per base schema name
			CompBuilder compBuilder = compBuilders.get(basename);
			if (compBuilder == null) {
				ScriptObjectMirror schema1 = schemaGet(basename);
				compBuilder = new CompBuilder(schema1, properties);
				compBuilders.put(basename, compBuilder);
				ScriptObjectMirror topsort0 = (ScriptObjectMirror) schema1.get("topsort");
				if (topsort0 != null) topsorts.put(basename, topsort0.to(String[].class));
			}
			Vector<CompProto> comps = compBuilder.build();
			// The cell is named after its base schema name.
			Cell cell = new Cell(basename, comps, r, c, compBuilder.hprops, compBuilder.hmethods, compBuilder.hlocals,
					controller, compBuilder.getCtr());
			cell.setTopsort(topsorts.get(basename));
			return cell;
		}
	}

	/**
	 * Cube builder for a single base schema; args are row, column and plane, and no topsort is
	 * attached.
	 */
	private class SimpleCubeBuilder extends CubeBuilder {
		private CompBuilder compBuilder;
		private Map<String, Object> hmethods;
		private Map<String, Object> hprops;
		private Map<String, Object> hlocals;

		public SimpleCubeBuilder(ScriptObjectMirror schema, String name,
						  Map<String, Object> properties) throws ScriptException {
			super(name);
			compBuilder = new CompBuilder(schema, properties);
			hmethods = compBuilder.hmethods;
			hlocals = compBuilder.hlocals;
			hprops = compBuilder.hprops;
		}

		@Override
		public Cube build(Object... args) throws ScriptException {
			Integer r = (Integer) args[0];
			Integer c = (Integer) args[1];
			Integer p = (Integer) args[2];
			Vector<CompProto> comps = compBuilder.build();
			return new Cube(name, comps, r, c, p, hprops, hmethods, hlocals, controller, compBuilder.getCtr());
		}
	}

	/**
	 * Cube builder whose base is a script function; args must be (row, col, plane, CellMatrix),
	 * and the function is passed the row and column.
	 */
	private class MultiCubeBuilder extends CubeBuilder {
		private ScriptObjectMirror schema;
		private HashMap<String, CompBuilder> compBuilders = new HashMap<>();
		private Map<String, Object> properties;

		public MultiCubeBuilder(ScriptObjectMirror schema, Map<String, Object> properties) throws ScriptException {
			super("cube");
			this.schema = schema;
			this.properties = properties;
		}

		@Override
		public Cube build(Object... args) throws ScriptException {
			Integer r = (Integer) args[0];
			Integer c = (Integer) args[1];
			Integer p = (Integer) args[2];
			CellMatrix cm = (CellMatrix) args[3];
			String basename = (String) schema.call(cm.scope, r, c);
			// one component builder per base schema name
			CompBuilder compBuilder = compBuilders.get(basename);
			if (compBuilder == null) {
				ScriptObjectMirror schema1 = schemaGet(basename);
				compBuilder = new CompBuilder(schema1, properties);
				compBuilders.put(basename, compBuilder);
			}
			Vector<CompProto> comps = compBuilder.build();
			return new Cube(basename, comps, r, c, p, compBuilder.hprops, compBuilder.hmethods, compBuilder.hlocals,
					controller, compBuilder.getCtr());
		}
	}

	/**
	 * Builds a CellMatrix that receives cellbuilder as a function and calls it once per
	 * coordinate.
	 */
	private class CellMatrixBuilder extends Builder<CellMatrix> {
		private ScriptObjectMirror base;
		private BiFunction<CellMatrix.Coords,CellMatrix,Cell> cellbuilder;
		private int rows;
		private int cols;
		private Map<String, Object> hpinz;
		private String layout;
		private String orient;

		public CellMatrixBuilder(ScriptObjectMirror schema, String name,
						Map<String, Object> properties,
						EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			incrCount(ctr, CompProto.CompType.Simulator);
			Object sbase = schema.get("base");
			String tmp = "";
			// A function base is named "Cell"; a named base is fetched with schemaGet and named by
			// its schema's "name", or by the base string.
			if (sbase instanceof ScriptObjectMirror && ((ScriptObjectMirror) sbase).isFunction()) {
				base = (ScriptObjectMirror) sbase;
				tmp = "Cell";
			} else {
				base = schemaGet(sbase);
				tmp = getS(base, "name");
				if (tmp == null && sbase instanceof String) tmp = (String) sbase;
			}
			String name1 = tmp;
			CellBuilder cBuilder = base.isFunction() ?
					new MultiCellBuilder(base, properties) :
					new SimpleCellBuilder(base, name1, properties);
			// Adapts the matrix's (coords, matrix) call to the cell builders' (row, col, matrix)
			// argument order, tagging NSScriptException with the base name and turning other
			// exceptions into a null cell.
			cellbuilder = (coords, cm) -> {
				try { return cBuilder.build(coords.row, coords.col, cm); }
				catch (NSScriptException e) {
					e.capsule = name1;
					throw e;
				}
				catch (Exception e) { e.printStackTrace(); return null;	}
			};

			// Rows and columns come from "dimension" when present, else from top-level members;
			// they are unboxed into int fields.
			rows = schema.keySet().contains("dimension") ?
					(Integer) ((Map) schema.get("dimension")).get("rows") :
					(Integer) schema.get("rows");
			cols = schema.keySet().contains("dimension") ?
					(Integer) ((Map) schema.get("dimension")).get("cols") :
					(Integer) schema.get("cols");
			// Layout defaults to "cartesian" and orientation to "flat" when the members are
			// missing.
			layout = getS(schema, "layout", "cartesian");
			orient = getS(schema, "orientation", "flat");
			Map<String, Object> pinz = schema.hasMember("pins") ? getM(schema, "pins") : getM(schema, "inputs");
			hpinz = toMap(pinz);
		}

		@Override
		public CellMatrix build(Object... args) throws ScriptException {
			return new CellMatrix(
					name, cellbuilder, rows, cols, hpinz, layout, orient, null);
		}
	}

	/**
	 * Three-dimensional counterpart of CellMatrixBuilder that creates Cube objects; a function
	 * base is also given the name "Cell".
	 */
	private class CellMatrix3DBuilder extends Builder<CellMatrix3D> {
		private ScriptObjectMirror base;
		private BiFunction<CellMatrix3D.Coords,CellMatrix3D,Cube> cubebuilder;
		private int rows;
		private int cols;
		private int planes;
		private Map<String, Object> hpinz;
		private String layout;
		private String orient;

		public CellMatrix3DBuilder(ScriptObjectMirror schema, String name,
								 Map<String, Object> properties,
								 EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			incrCount(ctr, CompProto.CompType.Simulator);
			Object sbase = schema.get("base");
			String tmp = "";
			if (sbase instanceof ScriptObjectMirror && ((ScriptObjectMirror) sbase).isFunction()) {
				base = (ScriptObjectMirror) sbase;
				tmp = "Cell";
			} else {
				base = schemaGet(sbase);
				tmp = getS(base, "name");
				if (tmp == null && sbase instanceof String) tmp = (String) sbase;
			}
			String name1 = tmp;
			CubeBuilder cBuilder = base.isFunction() ?
					new MultiCubeBuilder(base, properties) :
					new SimpleCubeBuilder(base, name1, properties);
			cubebuilder = (coords, cm) -> {
				// An explicit Object[] is passed so the cube builders see row, col, plane and
				// matrix in that order.
				try { return cBuilder.build(new Object[] {coords.row, coords.col, coords.plane, cm}); }
				catch (NSScriptException e) {
					e.capsule = name1;
					throw e;
				}
				catch (Exception e) { e.printStackTrace(); return null;	}
			};

			rows = schema.keySet().contains("dimension") ?
					(Integer) ((Map) schema.get("dimension")).get("rows") :
					(Integer) schema.get("rows");
			cols = schema.keySet().contains("dimension") ?
					(Integer) ((Map) schema.get("dimension")).get("cols") :
					(Integer) schema.get("cols");
			// Planes follow the same precedence as rows and columns, with no default applied.
			planes = schema.keySet().contains("dimension") ?
					(Integer) ((Map) schema.get("dimension")).get("planes") :
					(Integer) schema.get("planes");
			layout = getS(schema, "layout", "cartesian");
			orient = getS(schema, "orientation", "flat");
			Map<String, Object> pinz = schema.hasMember("pins") ? getM(schema, "pins") : getM(schema, "inputs");
			hpinz = toMap(pinz);
		}

		@Override
		public CellMatrix3D build(Object... args) throws ScriptException {
			return new CellMatrix3D(
					name, cubebuilder, rows, cols, planes, hpinz, layout, orient, null);
		}
	}

	/**
	 * Builds a NodeNetwork from a node builder, a node count, an optional "init" string and an
	 * nconnect function giving a weight for each node pair.
	 */
	private class NodeNetworkBuilder extends Builder<NodeNetwork> {
		private ScriptObjectMirror base;
		private BiFunction<Integer, NodeNetwork, Node> nodebuilder;
		private BiFunction<Integer,Integer,Double> nconnect;
		private String init;
		private int count;
		private Map<String, Object> hpinz;

		public NodeNetworkBuilder(ScriptObjectMirror schema, String name,
				Map<String, Object> properties,
				EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			incrCount(ctr, CompProto.CompType.Simulator);
			init = getS(schema, "init");
			Object nbase = schema.get("base");
			String tmp = "";
			if (nbase instanceof ScriptObjectMirror && ((ScriptObjectMirror) nbase).isFunction()) {
				base = (ScriptObjectMirror) nbase;
				tmp = "Node";
			} else {
				base = schemaGet(nbase);
				tmp = getS(base, "name");
				if (tmp == null && nbase instanceof String) tmp = (String) nbase;
			}
			String name1 = tmp;
			// "nconnect" may be script source or a function; a source string is evaluated to
			// obtain the function.
			Object tmp1 = schema.get("nconnect");
			ScriptObjectMirror jnconnect =
					tmp1 instanceof String ? (ScriptObjectMirror) Engine.eval((String) tmp1) : (ScriptObjectMirror) tmp1;
			// The script function is called with the schema as 'this'; its numeric result becomes
			// a double, so a return value of 1 for pair (2, 3) gives 1.0.
			nconnect = (i, j) -> ((Number) jnconnect.call(schema, i, j)).doubleValue();
			NodeBuilder nBuilder = base.isFunction() ?
					new MultiNodeBuilder(base, properties) :
					new SimpleNodeBuilder(base, name1, properties);
			// Same error handling as the other container lambdas: NSScriptException is tagged with
			// the base name, other exceptions yield a null node.
			nodebuilder = (id, nn) -> {
				try { return nBuilder.build(id, nn); }
				catch (NSScriptException e) {
					e.capsule = name1;
					throw e;
				}
				catch (Exception e) { e.printStackTrace(); return null;	}
			};
			// "count" is required here; it is read as a Number and truncated to int.
			count = ((Number) schema.get("count")).intValue();
			Map<String, Object> pinz = schema.hasMember("pins") ? getM(schema, "pins") : getM(schema, "inputs");
			hpinz = toMap(pinz);
		}

		@Override
		public NodeNetwork build(Object... args) throws ScriptException {
			return new NodeNetwork(
					name, nodebuilder, count, nconnect, init, hpinz, null);
		}
	}

	/**
	 * Builds a nested capsule from the schema named by "base". The pin map is handed to the inner
	 * CompBuilder for its InPins, and the enclosing capsule's properties are merged over the inner
	 * schema's own.
	 */
	private class ChipBuilder extends Builder<Capsule> {
		private CapsuleBuilder capBuilder;

		public ChipBuilder(ScriptObjectMirror schema, String name,
				Map<String, Object> properties,
				EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			ScriptObjectMirror base = schemaGet(schema.get("base"));
			Map<String, Object> pinz =
					schema.hasMember("pins") ? getM(schema, "pins") : getM(schema, "inputs");
			// The chip counts as one Simulator in the enclosing tally; the base name becomes the
			// capsule type.
			incrCount(ctr, CompProto.CompType.Simulator);
			capBuilder = new CapsuleBuilder(base, name, properties, pinz, (String) schema.get("base"));
		}

		@Override
		public Capsule build(Object... args) throws ScriptException {
			return capBuilder.build();
		}
	}

	/**
	 * Like ChipBuilder but produces a ClockedChip timed by the schema's "clock" array.
	 */
	private class ClockedChipBuilder extends Builder<Capsule> {
		private ClockedCapsuleBuilder capBuilder;

		public ClockedChipBuilder(ScriptObjectMirror schema, String name,
							Map<String, Object> properties,
							EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			ScriptObjectMirror base = schemaGet(schema.get("base"));
			// The "clock" script array is converted to Object[] and passed whole to ClockParams.
			Object[] jsclockParams =
					((ScriptObjectMirror) schema.get("clock")).to(Object[].class);
			ClockParams clockParams =
				new ClockParams(jsclockParams);
			Map<String, Object> pinz =
					schema.hasMember("pins") ? getM(schema, "pins") : getM(schema, "inputs");
			incrCount(ctr, CompProto.CompType.Simulator);
			capBuilder = new ClockedCapsuleBuilder(base, name, properties, pinz, clockParams, (String) schema.get("base"));
		}

		@Override
		public ClockedChip build(Object... args) throws ScriptException {
			return capBuilder.build();
		}
	}

	/**
	 * Builds a SimWorld combining an agent builder and a cell builder, chosen from "agentbase" and
	 * "cellbase" exactly as AgentVectorBuilder and CellMatrixBuilder choose theirs.
	 */
	private class SimWorldBuilder extends Builder<SimWorld> {
		private ScriptObjectMirror abase;
		private ScriptObjectMirror cbase;
		private BiFunction<Integer, AgentVector, Agent> agentbuilder;
		private BiFunction<CellMatrix.Coords, CellMatrix,Cell> cellbuilder;
		private int rows;
		private int cols;
		private Integer count;
		private Integer planes;
		private String motion;
		private String display;
		private Map<String, Object> ahpinz;
		private Map<String, Object> chpinz;
		private boolean simpleAgentBuilder;
		private boolean collisions;
		private String layout;
		private String orient;

		public SimWorldBuilder(ScriptObjectMirror schema, String name,
				Map<String, Object> properties,
				EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			incrCount(ctr, CompProto.CompType.Simulator);
			Object sbase = schema.get("agentbase");
			String tmp;
			if (sbase instanceof ScriptObjectMirror && ((ScriptObjectMirror) sbase).isFunction()) {
				abase = (ScriptObjectMirror) sbase;
				tmp = "Agent";
			} else {
				abase = schemaGet(sbase);
				tmp = getS(abase, "name");
				if (tmp == null && sbase instanceof String) tmp = (String) sbase;
			}
			String name1 = tmp;
			AgentBuilder aBuilder = abase.isFunction() ?
					new MultiAgentBuilder(abase, properties) :
					new SimpleAgentBuilder(abase, name1, properties);
			simpleAgentBuilder = (aBuilder instanceof SimpleAgentBuilder);
			collisions = getB(schema, "collisions");
			agentbuilder = (id, av) -> {
				try { return aBuilder.build(id, av); }
				catch (NSScriptException e) {
					e.capsule = name1;
					throw e;
				}
				catch (Exception e) { e.printStackTrace(); return null;	}
			};

			// The same sbase and tmp variables are reused for the cell base, but the agent builder
			// has already captured name1, so its value is unaffected.
			sbase = schema.get("cellbase");
			if (sbase instanceof ScriptObjectMirror && ((ScriptObjectMirror) sbase).isFunction()) {
				cbase = (ScriptObjectMirror) sbase;
				tmp = "Cell";
			} else {
				cbase = schemaGet(sbase);
				tmp = getS(cbase, "name");
				if (tmp == null && sbase instanceof String) tmp = (String) sbase;
			}
			String name2 = tmp;
			CellBuilder cBuilder = cbase.isFunction() ?
					new MultiCellBuilder(cbase, properties) :
					new SimpleCellBuilder(cbase, name2, properties);
			cellbuilder = (coords, cm) -> {
				try { return cBuilder.build(coords.row, coords.col, cm); }
				catch (NSScriptException e) {
					e.capsule = name1;
					throw e;
				}
				catch (Exception e) { e.printStackTrace(); return null;	}
			};

			// Unlike the matrix builders, these read any script number through Number.intValue, so
			// 12.0 gives 12.
			rows = schema.keySet().contains("dimension") ?
					((Number) ((Map) schema.get("dimension")).get("rows")).intValue() :
				((Number) schema.get("rows")).intValue();
			cols = schema.keySet().contains("dimension") ?
					((Number) ((Map) schema.get("dimension")).get("cols")).intValue() :
				((Number) schema.get("cols")).intValue();
			// Planes come from "dimension" when present, otherwise from a top-level "planes"; with
			// neither, planes stays null and becomes 1 below.
			if (schema.keySet().contains("dimension"))
				planes =((Number) ((Map) schema.get("dimension")).get("planes")).intValue();
			else if (schema.keySet().contains("planes"))
				planes = ((Number) schema.get("planes")).intValue();

			if (planes == null) planes = 1;
			motion = schema.keySet().contains("motion") ?
					getS(schema, "motion") : "continuous";         // default is CONTINUOUS MOTION
			display = schema.keySet().contains("display") ? getS(schema, "display") : null;
			// count stays null when the member is missing or null, otherwise a script number
			// truncated to int.
			if (schema.keySet().contains("count")) {
				Object tmp0 = schema.get("count");
				count = (tmp0 == null) ? null : ((Number) tmp0).intValue();
			}
			// Agent pins come from "apins" or "ainputs" and cell pins from "cpins" or "cinputs",
			// each converted by toMap.
			Map<String, Object> apinz = schema.hasMember("apins") ? getM(schema, "apins") : getM(schema, "ainputs");
			ahpinz = toMap(apinz);
			Map<String, Object> cpinz = schema.hasMember("cpins") ? getM(schema, "cpins") : getM(schema, "cinputs");
			chpinz = toMap(cpinz);
			layout = getS(schema, "layout", "cartesian");
			orient = getS(schema, "orientation", "flat");
		}

		@Override
		public SimWorld build(Object... args) throws ScriptException {
			return new SimWorld(
					name, agentbuilder, cellbuilder, count, rows, cols, planes, ahpinz, chpinz,
					motion, display, collisions, simpleAgentBuilder, layout, orient);
		}
	}

	/**
	 * Builds a NetWorld combining an agent builder with a node network, chosen from "agentbase"
	 * and "nodebase"; motion is passed as "discrete".
	 */
	private class NetWorldBuilder extends Builder<NetWorld> {
		private ScriptObjectMirror abase;
		private ScriptObjectMirror nbase;
		private BiFunction<Integer, AgentVector, Agent> agentbuilder;
		private BiFunction<Integer, NodeNetwork, Node> nodebuilder;
		private BiFunction<Integer,Integer,Double> nconnect;
		private Integer count;
		private Integer nodes;
		private Map<String, Object> ahpinz;
		private Map<String, Object> nhpinz;
		private boolean simpleAgentBuilder;
		private String nodeInit;
		private String display;

		public NetWorldBuilder(ScriptObjectMirror schema, String name,
							 Map<String, Object> properties,
							 EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			incrCount(ctr, CompProto.CompType.Simulator);
			Object sbase = schema.get("agentbase");
			String tmp;
			if (sbase instanceof ScriptObjectMirror && ((ScriptObjectMirror) sbase).isFunction()) {
				abase = (ScriptObjectMirror) sbase;
				tmp = "Agent";
			} else {
				abase = schemaGet(sbase);
				tmp = getS(abase, "name");
				if (tmp == null && sbase instanceof String) tmp = (String) sbase;
			}
			String name1 = tmp;
			AgentBuilder aBuilder = abase.isFunction() ?
					new MultiAgentBuilder(abase, properties) :
					new SimpleAgentBuilder(abase, name1, properties);
			simpleAgentBuilder = (aBuilder instanceof SimpleAgentBuilder);
			agentbuilder = (id, av) -> {
				try { return aBuilder.build(id, av); }
				catch (NSScriptException e) {
					e.capsule = name1;
					throw e;
				}
				catch (Exception e) { e.printStackTrace(); return null;	}
			};
			// As in NodeNetworkBuilder, a source string is evaluated into the nconnect function,
			// called with the schema as 'this'.
			Object tmp1 = schema.get("nconnect");
			ScriptObjectMirror jnconnect =
					tmp1 instanceof String ? (ScriptObjectMirror) Engine.eval((String) tmp1) : (ScriptObjectMirror) tmp1;
			nconnect = (i, j) -> ((Number) jnconnect.call(schema, i, j)).doubleValue();
			nodeInit = getS(schema, "nodeInit");
			display = schema.keySet().contains("display") ? getS(schema, "display") : null;

			sbase = schema.get("nodebase");
			if (sbase instanceof ScriptObjectMirror && ((ScriptObjectMirror) sbase).isFunction()) {
				nbase = (ScriptObjectMirror) sbase;
				tmp = "Node";
			} else {
				nbase = schemaGet(sbase);
				tmp = getS(nbase, "name");
				if (tmp == null && sbase instanceof String) tmp = (String) sbase;
			}
			String name2 = tmp;
			NodeBuilder nBuilder = nbase.isFunction() ? new MultiNodeBuilder(nbase, properties) :
					new SimpleNodeBuilder(nbase, name2, properties);
			nodebuilder = (id, nn) -> {
				try { return nBuilder.build(id, nn); }
				catch (NSScriptException e) {
					e.capsule = name1;
					throw e;
				}
				catch (Exception e) { e.printStackTrace(); return null;	}
			};
			if (schema.keySet().contains("count")) {
				Object tmp0 = schema.get("count");
				count = (tmp0 == null) ? null : ((Number) tmp0).intValue();
			}
			Map<String, Object> apinz = schema.hasMember("apins") ? getM(schema, "apins") : getM(schema, "ainputs");
			ahpinz = toMap(apinz);
			// "nodes" is required and truncated to int; node pins come from "npins" or "ninputs".
			nodes = ((Number) schema.get("nodes")).intValue();
			Map<String, Object> pinz = schema.hasMember("npins") ? getM(schema, "npins") : getM(schema, "ninputs");
			nhpinz = toMap(pinz);
		}

		@Override
		public NetWorld build(Object... args) throws ScriptException {
			return new NetWorld(
					name, agentbuilder, nodebuilder, count, nodes, nconnect, nodeInit, ahpinz, nhpinz, "discrete",
					display, simpleAgentBuilder);
		}
	}

	/**
	 * Term builder supporting plain expressions and graph lookups. A graph either loads its points
	 * from a file when the term is built at run time or carries x and y arrays converted to
	 * Double[].
	 */
	private class TermBuilder extends ConverterBuilder<Term> {
		boolean constant = false;
		boolean external = false;
		boolean isGraph = false;
		boolean loadAtRuntime = false;
		String dataFile;
		Double[] xs;
		Double[] ys;
		String graphType = null;

		public TermBuilder(ScriptObjectMirror schema, String name, Map<String, Object> properties,
						   EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name, ctr);
			constant = getB(schema, "constant");
			external = getB(schema, "external");
			isGraph = getB(schema, "isGraph");
			// In graph mode the expression comes from graph.exp, and a missing loadAtRuntime
			// counts as false.
			if (isGraph) {
				Map<String, Object> graph = getM(schema, "graph");
				graphType = (String) graph.get("type");
				setExp(graph.get("exp"));
				Boolean tmp;
				loadAtRuntime = (tmp = (Boolean) graph.get("loadAtRuntime")) == null ? false : tmp;
				if (loadAtRuntime) dataFile = (String) graph.get("file");
				else {
					xs = ((ScriptObjectMirror) graph.get("x")).to(Double[].class);
					ys = ((ScriptObjectMirror) graph.get("y")).to(Double[].class);
				}
			} else {
				setExp(schema.get("exp"));           // possibly null
			}
		}

		@Override
		public Term build(Object... args) throws ScriptException {
			// The shared ConverterBuilder build creates the Term and sets its expression; the
			// flags and graph data are applied afterwards.
			Term ans = super.build(args);
			ans.setConstant(constant);
			ans.setExternal(external);
			if (isGraph) {
				if (loadAtRuntime) ans.setGraph(dataFile, graphType);
				else ans.setGraph(xs, ys, graphType);
			}
			return ans;
		}
	}

	/**
	 * Builds a Plugin from a base class name, its properties and pin map; the MultiPlugin type
	 * also sets the multi flag and a wrapper.
	 */
	private class PluginBuilder extends Builder<Plugin> {
		private String base;
		private Map<String, Object> hsproperties;
		private Map<String, Object> hpinz;
		private boolean multi = false;
		private String wrapper = null;

		public PluginBuilder(ScriptObjectMirror schema, String name,
						   Map<String, Object> properties,
						   EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException  {
			super(name);
			base = getS(schema, "base");
			// "properties" may be a script function; unfunc calls it and uses the returned object,
			// which toMap copies into a HashMap.
			ScriptObjectMirror sproperties = unfunc(getJ(schema, "properties"));
			hsproperties = toMap(sproperties);
			Map<String, Object> pinz =
					schema.hasMember("pins") ? getM(schema, "pins") : getM(schema, "inputs");
			hpinz = toMap(pinz);
			// specToType is reread so that a "specifies" member also counts; Plugin and
			// MultiPlugin share this builder.
			if (specToType(schema).equals("MultiPlugin")) {
				multi = true;
				wrapper = getS(schema, "wrapper");
			}
			incrCount(ctr, CompProto.CompType.PlugIn);
		}

		@Override
		public Plugin build(Object... args) throws ScriptException {
			// Plugin.create receives the base name and both maps; each build applies the same
			// multi flag and wrapper.
			Plugin plugin = Plugin.create(base, name, hsproperties, hpinz);
			plugin.setMulti(multi);
			plugin.setWrapper(wrapper);
			return plugin;
		}
	}

	/**
	 * Builds and rebuilds the components of one schema. The first build parses the schema in two
	 * passes and keeps every builder; later builds replay the cached builders, so a schema used
	 * for many agents or cells is parsed once.
	 */
	private class CompBuilder {
		/**
		 * Builders other than stock-like and flow builders, kept in first-build order for replay.
		 */
		private ArrayList<Builder<? extends CompProto>> vault =
				new ArrayList<Builder<? extends CompProto>>();
		private HashMap<String, StockBuilder> stockBuilders =
				new HashMap<String,StockBuilder>();
		private HashMap<String, ChainBuilder> chainBuilders =
				new HashMap<String,ChainBuilder>();
		private HashMap<String, VecBuilder> vecBuilders =
				new HashMap<String,VecBuilder>();
		private HashMap<String, QVecBuilder> qvecBuilders =
				new HashMap<String,QVecBuilder>();
		private HashMap<String, CVecBuilder> cvecBuilders =
				new HashMap<String,CVecBuilder>();
		private ArrayList<FlowBuilder> flowBuilders =
				new ArrayList<FlowBuilder>();
		private ScriptObjectMirror schema;
		private Map<String, Object> hmethods;
		private Map<String, Object> pins;
		private Map<String, Object> hprops;
		private Map<String, Object> hlocals;
		private boolean fstTime = true;
		private boolean isMain = false;
		/**
		 * Count of components per CompType, zeroed in the constructor and raised only by builder
		 * constructors, so only the first build changes it.
		 */
		private EnumMap<CompProto.CompType, Integer> ctr =
				new EnumMap<CompProto.CompType, Integer>(CompProto.CompType.class);

		public CompBuilder(ScriptObjectMirror schema, Map<String, Object> properties) {
			this(schema, properties, null, false);
		}


		public CompBuilder(ScriptObjectMirror schema, Map<String, Object> properties,
						   Map<String, Object> pins, boolean isMain) {
			this.schema = schema;
			// Methods and locals become HashMaps; a missing member yields an empty map.
			hmethods = toMap(get(schema, "methods"));
			hlocals = toMap(get(schema, "locals"));
			this.pins = pins;
			this.isMain = isMain;
			Map<String, Object> sproperties = getM(schema, "properties");
			if (sproperties == null) sproperties = new HashMap<>();
			// Properties passed from outside override the schema's defaults on equal keys: schema
			// {rate: 1} with outer {rate: 2} yields rate 2.
			hprops = merge(sproperties, properties);
			for (CompProto.CompType c : CompProto.CompType.values()) ctr.put(c,0);
		}

		/**
		 * Returns the component list, sorted and without nulls. A new stocks map is made on each
		 * call so flows connect to the stock instances of the same build.
		 */
		public Vector<CompProto> build() throws ScriptException {
			Map<String, StockLike> stocks = new HashMap<String, StockLike>();
			Vector<CompProto> comps = new Vector<CompProto>();
			// The first pass builds only stock-like components, so the second pass can hand the
			// complete stocks map to each flow.
			if (fstTime) {
				ScriptObjectMirror components =
						get(schema, "components");
				if (components != null) {
					for (String prop : components.keySet()) {
						ScriptObjectMirror pschema =
								get(components, prop);
						String type = specToType(pschema);
						if (type.equals("Stock")) {
							StockBuilder sbuilder =
									new StockBuilder(pschema, prop, hprops, ctr);
							stockBuilders.put(prop, sbuilder);
							Stock stock = sbuilder.build();
							stocks.put(prop, stock);
							comps.add(stock);
						} else if (type.equals("Chain")) {
							ChainBuilder cbuilder =
									new ChainBuilder(pschema, prop, hprops, ctr);
							chainBuilders.put(prop, cbuilder);
							Chain stock = cbuilder.build();
							stocks.put(prop, stock);
							comps.add(stock);
						} else if (type.equals("Vector")) {
							VecBuilder sbuilder =
									new VecBuilder(pschema, prop, hprops, ctr);
							vecBuilders.put(prop, sbuilder);
							SVector stock = sbuilder.build();
							stocks.put(prop, stock);
							comps.add(stock);
						} else if (type.equals("CVector")) {
							CVecBuilder sbuilder =
									new CVecBuilder(pschema, prop, hprops, ctr);
							cvecBuilders.put(prop, sbuilder);
							CVector stock = sbuilder.build();
							stocks.put(prop, stock);
							comps.add(stock);
						} else if (type.equals("QVector")) {
							QVecBuilder sbuilder =
									new QVecBuilder(pschema, prop, hprops, ctr);
							qvecBuilders.put(prop, sbuilder);
							// QVectors are added to comps but not to stocks, so no flow can
							// reference them.
							QVector sequence = sbuilder.build();                // have to add qvecs to comps
							comps.add(sequence);
						}
					}
					// Second pass: every remaining type goes through dispatch.
					for (String prop : components.keySet()) {
						ScriptObjectMirror pschema = get(components, prop);
						String type = specToType(pschema);

						if (!(type.equals("Stock") ||
								type.equals("Chain") ||
								type.equals("Vector") ||
								type.equals("CVector") ||
								type.equals("QVector"))) {

							// The schema's original "exp" is kept in "oexp" the first time. The
							// pin value from the parent then replaces "exp", or "oexp" restores
							// it, so a schema reused with different pins does not keep an earlier
							// instantiation's value.
							if (type.equals("InPin")) {
								if (ScriptObjectMirror.isUndefined(pschema.getMember("oexp")))
									pschema.setMember("oexp", pschema.getMember("exp"));
								Object pexp;
								if (pins != null && (pexp = pins.get(prop)) != null)
									pschema.setMember("exp", pexp);
								else
									pschema.setMember("exp", pschema.getMember("oexp"));
							}
							// plugin displays are built for the top-layer ("main");
							// elsewhere only *pinned* ones, and never a multipin linechart
							if (!isMain && type.equals("Plugin") && isDisplayPlugin(pschema)) {
								// A linechart marked multipin is skipped outside main even when
								// pinned.
								String base = getS(pschema, "base");
								ScriptObjectMirror sproperties = unfunc(getJ(pschema, "properties"));
								Map<String, Object> hsproperties = toMap(sproperties);
								if (base.equals("PL_Linechart")) {
									// A missing "multipin" entry counts as false.
									Boolean multipin = (Boolean) hsproperties.get("multipin");
									if (Boolean.TRUE.equals(multipin)) continue;
								}
								// This reads the raw "properties" member, not the unfunc'ed one,
								// so a function-valued properties member is not called for this
								// check.
								Boolean isPinned = (Boolean) get(pschema, "properties").get("pinned");
								if (isPinned == null || !isPinned) continue;
							}
							Builder<? extends CompProto> builder =
									dispatch(type, pschema, prop, ctr);
							// Flows are stored apart from the vault because they need the stocks
							// map on every build.
							if (type.equals("Flow")) {
								flowBuilders.add((FlowBuilder) builder);
								comps.add(builder.build(stocks));
							} else {
								vault.add(builder);
								comps.add(builder.build());
							}
						}
					}
				}

				// Add properties from hprops
				for (String prop : hprops.keySet()) {
					// Each merged property value becomes a Property component whose builder is
					// kept for replay.
					Object exp = hprops.get(prop);
					Builder<Property> propBuilder =
							new PropBuilder(exp, prop, ctr);
					vault.add(propBuilder);
					comps.add(propBuilder.build());
				}

				// Clearing the flag makes later calls take the replay branch and skip the schema.
				fstTime = false;
			} else {
				// Replay follows the same order as the first build: stock-like components first,
				// then flows with the new stocks map, then the vault. Iteration over the HashMap
				// keys has no fixed order, which the sort below evens out.
				for (String name : stockBuilders.keySet()) {
					Stock stock = stockBuilders.get(name).build();
					stocks.put(name, stock);
					comps.add(stock);
				}
				for (String name : chainBuilders.keySet()) {
					Chain chain = chainBuilders.get(name).build();
					stocks.put(name, chain);
					comps.add(chain);
				}
				for (String name : vecBuilders.keySet()) {
					SVector vec = vecBuilders.get(name).build();
					stocks.put(name, vec);
					comps.add(vec);
				}
				for (String name : qvecBuilders.keySet()) {
					QVector vec = qvecBuilders.get(name).build();
					comps.add(vec);
				}
				for (String name : cvecBuilders.keySet()) {
					CVector vec = cvecBuilders.get(name).build();
					stocks.put(name, vec);
					comps.add(vec);
				}
				for (FlowBuilder flowBuilder : flowBuilders)
					comps.add(flowBuilder.build(stocks));
				for (Builder<? extends CompProto> builder : vault)
					comps.add(builder.build());
			}

			// Eliminate possible null comps.
			Iterator<CompProto> it = comps.iterator();
			// IterableBuilder returns null when reflective creation fails, and such entries are
			// dropped here.
			while (it.hasNext()) {
				CompProto comp = it.next();
				if (comp == null) it.remove();
			}

			// sort(null) uses natural ordering, so CompProto elements must be Comparable with one
			// another.
			comps.sort(null);       // order not guaranteed, so sort
			return comps;
		}

		/**
		 * Decides whether a plugin counts as a display. Any class found under MIRITO.comp.plugin
		 * counts as a display without further checks. Otherwise the class is loaded from
		 * sollalio.<base minus its first three characters, lowercased>.<base>, and its static
		 * "ptype" field decides. For example, base "PL_Linechart" gives the class
		 * sollalio.linechart.PL_Linechart. If the lookup fails, the method falls back to true, so
		 * the plugin is treated as a display.
		 */
		private boolean isDisplayPlugin(ScriptObjectMirror schema) {
			String base = getS(schema, "base");
			String path;
			try {
				Class.forName("MIRITO.comp.plugin." + base);
				return true;
			} catch (ClassNotFoundException e) {
				try {
					// Reached only when the class is not under MIRITO.comp.plugin; the base name
					// needs at least three characters for substring(3).
					path = base.substring(3).toLowerCase();
					@SuppressWarnings("unchecked")
					Class<? extends Plugin> pclass =
							(Class<? extends Plugin>) Class.forName(String.format("sollalio.%s.%s", path, base));
					Plugin.PType ptype = (Plugin.PType) pclass.getField("ptype").get(null);
					return ptype.equals(Plugin.PType.DISPLAY);
				}
				catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e1) {
					e1.printStackTrace();
					return true;
				}
				catch (NSScriptException e1) { throw e1; }
			}
		}

		/**
		 * Maps a type string to a new builder, passing the capsule's property map and the shared
		 * counter; Plugin and MultiPlugin both use PluginBuilder, and an unknown type returns
		 * null.
		 */
		private Builder<? extends CompProto> dispatch(String stype, ScriptObjectMirror schema,
													   String name, EnumMap<CompProto.CompType, Integer> ctr)
					throws ScriptException {
			switch (stype) {
				case "Store"      : return new StoreBuilder(schema, name, hprops, ctr);
				case "Stock"        : return new StockBuilder(schema, name, hprops, ctr);
				case "Vector"     : return new VecBuilder(schema, name, hprops, ctr);
				case "CodeChip"   : return new CodeChipBuilder(schema, name, hprops, hmethods, ctr);
				case "ClockedChip": return new ClockedChipBuilder(schema, name, hprops, ctr);
				case "Command"      : return new CommandBuilder(schema, name, hprops, ctr);
				case "Event"        : return new EventBuilder(schema, name, hprops, ctr);
				case "DiscreteState"        : return new DiscreteStateBuilder(schema, name, hprops, ctr);
				case "Sequence"   : return new SeqBuilder(schema, name, hprops, ctr);
				case "InPin"      : return new InPinBuilder(schema, name, hprops, ctr);
				case "OutPin"     : return new OutPinBuilder(schema, name, hprops, ctr);
				case "Property"   : return new PropBuilder(schema, name, hprops, ctr);
				case "Variable"   : return new VarBuilder(schema, name, hprops, ctr);
				case "Term"       : return new TermBuilder(schema, name, hprops, ctr);
				case "Flow"       : return new FlowBuilder(schema, name, hprops, ctr);
				case "Plugin"     : return new PluginBuilder(schema, name, hprops, ctr);
				case "MultiPlugin": return new PluginBuilder(schema, name, hprops, ctr);
				case "Slider"     : return new SliderBuilder(schema, name, hprops, ctr);
				case "Spinner"    : return new SpinnerBuilder(schema, name, hprops, ctr);
				case "Toggle"     : return new ToggleBuilder(schema, name, hprops, ctr);
				case "MultiSlider": return new MultiSliderBuilder(schema, name, hprops, ctr);
				case "MultiSpinner": return new MultiSpinnerBuilder(schema, name, hprops, ctr);
				case "MultiToggle": return new MultiToggleBuilder(schema, name, hprops, ctr);
				case "Chip"         : return new ChipBuilder(schema, name, hprops, ctr);
				case "NetWorld"     : return new NetWorldBuilder(schema, name, hprops, ctr);
				case "SimWorld"     : return new SimWorldBuilder(schema, name, hprops, ctr);
				case "NodeNetwork"  : return new NodeNetworkBuilder(schema, name, hprops, ctr);
				case "CellMatrix"   : return new CellMatrixBuilder(schema, name, hprops, ctr);
				case "CellMatrix3D"   : return new CellMatrix3DBuilder(schema, name, hprops, ctr);
				case "AgentVector"  : return new AgentVectorBuilder(schema, name, hprops, ctr);
			}
			return null;
		}

		/**
		 * Returns the live counter map rather than a snapshot.
		 */
		public EnumMap<CompProto.CompType, Integer> getCtr() {
			return ctr;
		}
	}

	/**
	 * The key must already be present, as CompBuilder's constructor ensures by zeroing every
	 * CompType; otherwise unboxing null throws.
	 */
	private static void incrCount(EnumMap<CompProto.CompType, Integer> ctr,CompProto.CompType c) {
		ctr.put(c, ctr.get(c) + 1);
	}

	private static ScriptObjectMirror get(ScriptObjectMirror schema, String key) {
		return (ScriptObjectMirror) schema.get(key);
	}

	/**
	 * Unchecked cast; a script object is returned as the Map view of that object.
	 */
	private static Map<String,Object> getM(ScriptObjectMirror schema, String key) {
		return (Map<String,Object>) schema.get(key);
	}

	private static ScriptObjectMirror getJ(ScriptObjectMirror schema, String key) {
		return (ScriptObjectMirror) schema.get(key);
	}

	/**
	 * True for Java null and for script undefined, false for anything else, including an empty
	 * string.
	 */
	private static boolean nullish(Object obj) {
		return !(obj != null && ! ScriptObjectMirror.isUndefined(obj));
	}

	private static String getS(ScriptObjectMirror schema, String key) {
		return (String) schema.get(key);
	}

	/**
	 * A missing or null member gives false; any other value must be a Boolean.
	 */
	private static Boolean getB(ScriptObjectMirror schema, String key) {
		Object ans = schema.get(key);
		return (ans == null) ? false : (Boolean) ans;
	}
	/**
	 * Returns deflt only when the member is missing or null.
	 */
	private static String getS(ScriptObjectMirror schema, String key, String deflt) {
		String ans = (String) schema.get(key);
		return ans == null ? deflt : ans;
	}

	/**
	 * Null gives a new empty map, a plain Java map is returned as is, and a script object is
	 * copied entry by entry into a HashMap.
	 */
	private static Map<String, Object> toMap(Map<String, Object> obj) {
		if (obj == null)
			return new HashMap<String, Object>();
		if (!(obj instanceof ScriptObjectMirror))
			return obj;
		HashMap<String, Object> hobj = new HashMap<String, Object>();
		for (String key : obj.keySet())
			hobj.put(key, obj.get(key));
		return hobj;
	}

	/**
	 * Returns a new map with obj2's entries written over obj1's; when one side is null the other
	 * is returned itself, not copied.
	 */
	private static Map<String, Object> merge(Map<String, Object> obj1,
											 Map<String, Object> obj2) {
		if (obj1 == null && obj2 == null)
			return new HashMap<String, Object>();
		if (obj1 == null)
			return obj2;
		if (obj2 == null)
			return obj1;
		HashMap<String, Object> hobj = new HashMap<String, Object>(obj1);
		hobj.putAll(obj2);
		return hobj;
	}

	/**
	 * A function is called with the engine-scope bindings as 'this' and its result used; any other
	 * object or null is returned unchanged.
	 */
	private ScriptObjectMirror unfunc(ScriptObjectMirror jobj) {
		if (jobj == null)
			return jobj;
		if (jobj.isFunction())
			jobj = (ScriptObjectMirror) jobj.call(engine.getBindings(ScriptContext.ENGINE_SCOPE));
		return jobj;
	}

	/**
	 * Mutates the schema: when "specifies" is present it overwrites "type" on every call, and the
	 * resulting type string is returned.
	 */
	private static String specToType(ScriptObjectMirror schema) {
		if (schema.hasMember("specifies"))
			schema.setMember("type", schema.get("specifies"));
		return (String) schema.get("type");
	}

	/**
	 * The base is formatted into a single-quoted script string, so a null base becomes
	 * schemaGet('null').
	 */
	private ScriptObjectMirror schemaGet(Object base) throws ScriptException {
		return (ScriptObjectMirror) engine.eval(String.format("schemaGet('%s')", base));
	}

	/**
	 * Builds a Slider from the schema's "properties" and optional "exp", registering each new
	 * control in the generator's sliders list; each counts as Resetable.
	 */
	private class SliderBuilder extends Builder<Slider> {
		Map<String, Object> sliderprops;
		Object exp = null;

		public SliderBuilder(ScriptObjectMirror schema, String name,
						 Map<String, Object> properties,
						 EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			sliderprops = getM(schema, "properties");
			if (schema.keySet().contains("exp")) exp = schema.get("exp");
			incrCount(ctr, CompProto.CompType.Resetable);
		}

		@Override
		public Slider build(Object... args) throws ScriptException {
			Slider slider = new Slider(name, sliderprops);
			sliders.add(slider);
			if (exp != null) slider.setExp(exp);
			return slider;
		}
	}

	/**
	 * Same pattern as SliderBuilder for Spinner controls, registered in spinners on each build.
	 */
	private class SpinnerBuilder extends Builder<Spinner> {
		Map<String, Object> spinnerprops;
		Object exp = null;

		public SpinnerBuilder(ScriptObjectMirror schema, String name,
							  Map<String, Object> properties,
							  EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			spinnerprops = getM(schema, "properties");
			if (schema.keySet().contains("exp")) exp = schema.get("exp");
			incrCount(ctr, CompProto.CompType.Resetable);
		}

		@Override
		public Spinner build(Object... args) throws ScriptException {
			Spinner spinner = new Spinner(name, spinnerprops);
			spinners.add(spinner);
			if (exp != null) spinner.setExp(exp);
			return spinner;
		}
	}

	/**
	 * Same pattern as SliderBuilder for Toggle controls, registered in toggles on each build.
	 */
	private class ToggleBuilder extends Builder<Toggle> {
		Map<String, Object> toggleprops;
		Object exp = null;

		public ToggleBuilder(ScriptObjectMirror schema, String name,
							  Map<String, Object> properties,
							  EnumMap<CompProto.CompType, Integer> ctr)
				throws ScriptException {
			super(name);
			toggleprops = getM(schema, "properties");
			if (schema.keySet().contains("exp")) exp = schema.get("exp");
			incrCount(ctr, CompProto.CompType.Resetable);
		}

		@Override
		public Toggle build(Object... args) throws ScriptException {
			Toggle toggle = new Toggle(name, toggleprops);
			toggles.add(toggle);
			if (exp != null) toggle.setExp(exp);
			return toggle;
		}
	}
}
