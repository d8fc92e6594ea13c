/*
 * Builds a simulation model from schema objects that live in a Nashorn script engine. The caller's
 * script is evaluated, the 'main' schema is fetched through the script function schemaGet, and a
 * tree of builders turns each schema's components into CompProto instances wrapped in a Capsule.
 * ComponentSet walks one schema's children: it builds stocks, chains, vectors and matrices first
 * so that flows can be wired to them by name, and it keeps every builder so the same schema can be
 * rebuilt for each agent, cell, cube, node or chip. Builders share the loader's form-input lists
 * and the static enumValues cache.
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
import MIRITO.comp.CompProto.CompType;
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
import MIRITO.comp.Plugin.PType;
import MIRITO.comp.Property;
import MIRITO.comp.QMatrix;
import MIRITO.comp.QVector;
import MIRITO.comp.SMatrix;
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
 * Assembles the model's objects from a JSON schema.
 * 
 * <ol>
 * <li>Load the Capsule (<code>main</code> schema).</li>
 * <li>Identify objects (children) of the Capsule.</li>
 * <li>Identify children methods and locals.</li>
 * <li>Assemble objects based on type.</li>
 * </ol>
 * 
 */
public class ModelLoader {
    // maps state symbols to their enumeration values.
    private static HashMap<String, Object> enumValues = new HashMap<>();
    // The schema's entry point into the model ('main').
    private ScriptObjectMirror schema;
    /**
     * Name given to the root capsule. buildModel always passes "main", so buildCapsule reads the
     * schema's own 'name' slot only when this is null.
     */
    private String modelName;
    /**
     * Passed unchanged to every Capsule, ClockedChip, Cube, Node, Cell and Agent that the builders
     * create.
     */
    private Controller controller;
    // form inputs
    private ArrayList<Converter> sliders = new ArrayList<>();
    /**
     * Each of the six lists is filled by the matching builder's build() as instances are created.
     * buildCapsule then assigns the list objects themselves to the static fields on Slider,
     * MultiSlider and the other input classes. Inputs built later, for example when a ComponentSet
     * is rebuilt for another agent, therefore also appear in those static fields.
     */
    private ArrayList<Converter> multisliders = new ArrayList<>();
    private ArrayList<Converter> spinners = new ArrayList<>();
    private ArrayList<Converter> toggles = new ArrayList<>();
    private ArrayList<Converter> multispinners = new ArrayList<>();
    private ArrayList<Converter> multitoggles = new ArrayList<>();

    /**
     * Set by buildModel after each load from the engine binding __clockParams__, or from
     * clockParams when that binding is absent. It is null when the binding is not a Map. Because
     * it is static, it holds only the result of the most recent load.
     */
    public static Map<String, Object> CLOCK_PARAMS = null;

    /**
     * Evaluates the schemaGet lookups. resolveFunction also takes its engine-scope bindings and
     * passes them as the receiver when it calls a schema function.
     */
    private ScriptEngine engine;

    /**
     * The whole schema script is evaluated first, so schemaGet and the schema definitions exist in
     * the engine before buildModel queries them.
     */
    public static Capsule loadCapsule(ScriptEngine engine, Reader schemaScriptStream, Controller controller) throws ScriptException, IOException {
        engine.eval(schemaScriptStream);

        return buildModel(engine, controller);
    }

    /**
     * Behaves like loadCapsule but takes the script as a string, and returns the Capsule from
     * buildModel typed as a Simulator.
     */
    public static Simulator loadSimulator(ScriptEngine engine, String schemaScript, Controller controller) throws ScriptException, IOException {
        engine.eval(schemaScript);

        return buildModel(engine, controller);
    }

    /**
     * Fetches the 'main' schema by evaluating schemaGet('main') and builds the root capsule from
     * it. Only after the build does it read the clock parameters from the engine bindings into
     * CLOCK_PARAMS. A binding named __clockParams__ takes precedence over one named clockParams.
     */
    private static Capsule buildModel(ScriptEngine engine, Controller controller) throws ScriptException, IOException {
        ModelLoader modelBuilder = new ModelLoader((ScriptObjectMirror) engine.eval("schemaGet('main')"), "main", controller, engine);
        Capsule capsule = modelBuilder.buildCapsule();

        Object clockParams = engine.get("__clockParams__");
        if (clockParams == null) {
            clockParams = engine.get("clockParams");
        }

        // A JavaScript object read back from the engine arrives as a ScriptObjectMirror, which
        // implements Map, so it passes this check. Any other value, or a missing binding, leaves
        // CLOCK_PARAMS null.
        CLOCK_PARAMS = clockParams instanceof Map ? (Map<String, Object>) clockParams : null;

        return capsule;
    }

    /**
     * Clears the static enumValues cache, so state symbols cached by an earlier model load are not
     * reused by this one.
     */
    private ModelLoader(ScriptObjectMirror schema, String modelName, Controller controller, ScriptEngine engine) {
        this.schema = schema;
        this.modelName = modelName;
        this.controller = controller;
        this.engine = engine;
        enumValues.clear();
    }

    private Capsule buildCapsule() throws ScriptException {
        // Called for its side effect: getType copies a 'specifies' slot into 'type' on the root
        // schema before the schema is built.
        getType(schema);
        String schemaName = modelName == null ? getString(schema, "name") : modelName;

        // Here we assemble all the components of the Capsule based on the main schema.
        CapsuleFactory factory = new CapsuleFactory(schema, schemaName, null, null, schemaName);
        // The factory's key is "main", so its ComponentSet has pluginsEnabled set and builds every
        // plugin child of the root schema, not only pinned ones. At the root there are no owner
        // properties and no pin overrides.
        Capsule capsule = factory.buildCapsule();

        // register the form inputs
        Slider.sliders = sliders;
        // The list objects are assigned, not copies, so inputs added by later rebuilds still show
        // up through these static fields. Each load replaces the lists that a previous load
        // published.
        MultiSlider.multisliders = multisliders;
        MultiSpinner.multispinners = multispinners;
        MultiToggle.multitoggles = multitoggles;
        Spinner.spinners = spinners;
        Toggle.toggles = toggles;

        return capsule;
    }

    /**
     * Adds one to the count for type. The map must already hold a value for that type, because a
     * missing entry would unbox null. ComponentSet's constructor ensures this by seeding every
     * CompType with 0.
     */
    private static void incrementCount(EnumMap<CompProto.CompType, Integer> typeCounts, CompType type) {
        typeCounts.put(type, typeCounts.get(type) + 1);
    }

    /**
     * Unchecked cast of a slot to a mirror. An absent slot gives null, which callers such as
     * buildComponents test before use. getSubMirror below does the same thing.
     */
    private static ScriptObjectMirror getObjectMirror(ScriptObjectMirror schema, String slot) {
        return (ScriptObjectMirror) schema.get(slot);
    }

    /**
     * Unchecked cast. The result may be the live ScriptObjectMirror, so writes through it reach
     * the schema object; copyMap is used where a detached map is wanted.
     */
    private static Map<String, Object> getMap(ScriptObjectMirror schema, String slot) {
        return (Map<String, Object>) schema.get(slot);
    }

    private static ScriptObjectMirror getSubMirror(ScriptObjectMirror schema, String slot) {
        return (ScriptObjectMirror) schema.get(slot);
    }

    /**
     * Also treats the JavaScript undefined value as missing. This matters for values read with
     * getMember, which can return undefined rather than null for an absent member.
     */
    private static boolean isMissing(Object value) {
        return value == null || ScriptObjectMirror.isUndefined(value);
    }

    /**
     * A slot holding a non-string value, such as a number, fails the cast with a
     * ClassCastException.
     */
    private static String getString(ScriptObjectMirror schema, String slot) {
        return (String) schema.get(slot);
    }

    /**
     * An absent slot reads as false. Any value that is not a Boolean fails the cast.
     */
    private static Boolean getBoolean(ScriptObjectMirror schema, String slot) {
        Object value = schema.get(slot);
        return value == null ? false : (Boolean) value;
    }

    /**
     * Only a null value falls back to the default. For example, a schema with no 'layout' slot
     * gives "cartesian" in the matrix factories.
     */
    private static String getStringOrDefault(ScriptObjectMirror schema, String slot, String defaultValue) {
        Object value = schema.get(slot);
        return value == null ? defaultValue : (String) value;
    }

    /**
     * Handles three cases. Null gives a new empty HashMap the caller may fill. A plain Java map is
     * returned as the same instance, so the caller shares it. A mirror is copied entry by entry
     * into a HashMap, which detaches the result from the script object.
     */
    private static Map<String, Object> copyMap(Map<String, Object> properties) {
        if (properties == null) {
            return new HashMap<>();
        }

        if (!(properties instanceof ScriptObjectMirror)) {
            return properties;
        }

        HashMap<String, Object> map = new HashMap<>();
        for (String key : properties.keySet()) {
            map.put(key, properties.get(key));
        }
        return map;
    }

    /**
     * Neither argument is modified. When one argument is null, the other is returned as the same
     * instance, not a copy. When both are present, a new map holds base's entries with override's
     * entries on top. For example, base {a:1, b:2} and override {b:3} give {a:1, b:3}.
     */
    private static Map<String, Object> mergeMaps(Map<String, Object> base, Map<String, Object> override) {
        if (base == null && override == null) {
            return new HashMap<>();
        }

        if (base == null) {
            return override;
        }

        if (override == null) {
            return base;
        }

        HashMap<String, Object> map = new HashMap<>(base);
        map.putAll(override);
        return map;
    }

    // replace function with its execution.
    private ScriptObjectMirror resolveFunction(ScriptObjectMirror object) {
        if (object == null) {
            return object;
        }
        // A function is called with the engine-scope bindings as its this value and no arguments,
        // and its result is cast to a mirror. A mirror that is not a function is returned
        // unchanged, and null passes straight through.
        if (object.isFunction()) {
            object = (ScriptObjectMirror) object.call(engine.getBindings(ScriptContext.ENGINE_SCOPE));
        }
        return object;
    }

    /**
     * Mutates the schema. When a 'specifies' member is present it overwrites 'type', so every
     * later read of 'type' on that object sees the specified type. ComponentSet relies on the
     * returned string to choose a builder.
     */
    private static String getType(ScriptObjectMirror schema) {
        if (schema.hasMember("specifies")) {
            schema.setMember("type", schema.get("specifies"));
        }

        return (String) schema.get("type");
    }

    /**
     * Looks up a schema by evaluating the script call schemaGet('key'). The key is turned into
     * text by String.format and spliced into the source as a single-quoted literal, so it must not
     * contain a quote character.
     */
    private ScriptObjectMirror schemaGet2(Object key) throws ScriptException {
        return (ScriptObjectMirror) engine.eval(String.format("schemaGet('%s')", key));
    }

    // Builds the components declared by a schema.
    final class ComponentSet {
        /**
         * Holds the builders for every child built in the second pass, plus one PropertyBuilder
         * per property. Later calls to buildComponents replay them in this list order.
         */
        private ArrayList<ComponentBuilder<? extends CompProto>> components;
        /**
         * This map and the six below keep the first-pass iterable builders by child name. Rebuilds
         * use them to recreate those iterables and refill the preprocs map before flows are wired.
         */
        HashMap<String, StockBuilder> stocks;
        HashMap<String, ChainBuilder> chains;
        HashMap<String, SVectorBuilder> vectors;
        HashMap<String, SMatrixBuilder> matrices;
        HashMap<String, QVectorBuilder> qvectors;
        HashMap<String, QMatrixBuilder> qmatrices;
        HashMap<String, CVectorBuilder> cvectors;

        /**
         * Flow builders are kept apart from the other builders because each rebuild must connect
         * them to the freshly built stocks, not to the instances of an earlier build.
         */
        private ArrayList<FlowBuilder> flows;
        /**
         * The schema whose 'components', 'methods', 'locals' and 'properties' slots this set
         * reads. Its InPin children are mutated during the first build.
         */
        private ScriptObjectMirror componentSchema;
        /**
         * A snapshot of the schema's methods. CodeChipBuilder looks up its method here by name.
         */
        private Map<String, Object> methods;
        /**
         * Pin values supplied by an enclosing Chip or ClockedChip, keyed by InPin name. It is null
         * when the set has no owner pins.
         */
        private Map<String, Object> propertiesOverride;
        /**
         * The schema's own properties merged with those passed by the owner; the owner's value
         * wins on a clash. Each entry becomes a Property on the first build, and the whole map is
         * passed down to composite and chip children as their owner properties.
         */
        private Map<String, Object> properties;
        private Map<String, Object> locals;
        /**
         * True until the first buildComponents call finishes. It selects between parsing the
         * schema and replaying the saved builders.
         */
        private boolean firstBuild = true;
        /**
         * When false, plugin children are filtered in buildComponents. Only CapsuleFactory sets
         * it, and only for the key "main".
         */
        private boolean pluginsEnabled = false;
        /**
         * One map per set, incremented by builder constructors. Builders are created only during
         * the first build, so the counts describe one instance of the schema. They are shared by
         * every object built from this set.
         */
        private EnumMap<CompProto.CompType, Integer> typeCounts;

        /**
         * Used for agent, cell, cube and node schemas, which have no pin overrides and always have
         * plugins filtered.
         */
        public ComponentSet(ScriptObjectMirror schema, Map<String, Object> properties) {
            this(schema, properties, null, false);
        }

        public ComponentSet(ScriptObjectMirror schema, Map<String, Object> properties, Map<String, Object> propertiesOverride,
                boolean pluginsEnabled) {
            componentSchema = schema;
            typeCounts = new EnumMap<CompProto.CompType, Integer>(CompProto.CompType.class);
            components = new ArrayList<ComponentBuilder<? extends CompProto>>();
            flows = new ArrayList<FlowBuilder>();
            stocks = new HashMap<>();
            chains = new HashMap<>();
            vectors = new HashMap<>();
            matrices = new HashMap<>();
            qvectors = new HashMap<>();
            qmatrices = new HashMap<>();
            cvectors = new HashMap<>();

            // copyMap snapshots mirrors, so later changes to the schema's methods or locals do not
            // reach this set.
            methods = copyMap(getObjectMirror(schema, "methods"));
            locals = copyMap(getObjectMirror(schema, "locals"));
            this.propertiesOverride = propertiesOverride;
            this.pluginsEnabled = pluginsEnabled;

            Map<String, Object> pushedProperties = getMap(schema, "properties");
            if (pushedProperties == null) {
                pushedProperties = new HashMap<>();
            }

            // With no owner properties, mergeMaps returns the schema's own properties map itself,
            // which may be the live mirror. With no schema properties, the empty map stands in so
            // the owner's map is returned.
            this.properties = mergeMaps(pushedProperties, properties);

            // Prepare type counts for this object.
            for (CompType compType : CompType.values()) {
                // Seeding every type with 0 is what lets incrementCount add to any type without
                // finding a missing entry.
                typeCounts.put(compType, 0);
            }
        }

        /**
         * Returns a new vector of new instances on every call. The first call parses the schema in
         * two passes. Later calls replay the stored builders without reading the schema again.
         * Either way, null results are dropped and the rest are sorted.
         */
        public final Vector<CompProto> buildComponents() throws ScriptException {
            // Maps child names to the instances built in this call for Stock, Chain, Vector,
            // Matrix and CVector children. FlowBuilder.buildFlow looks up its input and output
            // here. QVector and QMatrix instances are never entered, so a flow cannot name them.
            HashMap<String, Object> preprocs = new HashMap<>();
            Vector<CompProto> objects = new Vector<>();

            // Process flows after stocks.
            if (firstBuild) {
                // Process the schema's children
                ScriptObjectMirror components = getObjectMirror(componentSchema, "components");
                // A schema without a 'components' slot yields only its properties.
                if (components != null) {
                    Stock stock;
                    Chain chain;
                    SVector svector;
                    SMatrix smatrix;
                    QVector qvector;
                    QMatrix qmatrix;
                    CVector cvector;

                    // Create all the stocks and keep them handy for connecting flows.
                    for (String key : components.keySet()) {
                        ScriptObjectMirror childJSON = getObjectMirror(components, key);
                        String keyType = getType(childJSON);

                        // First pass. Iterables are built now so they are all in preprocs before
                        // any flow is built in the second pass, whatever the key order of the
                        // components object.
                        if (keyType.equals("Stock")) {
                            StockBuilder stockBuilder = new StockBuilder(childJSON, key, typeCounts);
                            stocks.put(key, stockBuilder);
                            stock = stockBuilder.buildIterable();
                            preprocs.put(key, stock);
                            objects.add(stock);
                        } else if (keyType.equals("Chain")) {
                            ChainBuilder chainBuilder = new ChainBuilder(childJSON, key, typeCounts);
                            chains.put(key, chainBuilder);
                            chain = chainBuilder.buildIterable();
                            preprocs.put(key, chain);
                            objects.add(chain);
                        } else if (keyType.equals("Vector")) {
                            SVectorBuilder vectorBuilder = new SVectorBuilder(childJSON, key, typeCounts);
                            vectors.put(key, vectorBuilder);
                            svector = vectorBuilder.buildSVector();
                            preprocs.put(key, svector);
                            objects.add(svector);
                        } else if (keyType.equals("Matrix")) {
                            SMatrixBuilder matrixBuilder = new SMatrixBuilder(childJSON, key, typeCounts);
                            matrices.put(key, matrixBuilder);
                            smatrix = matrixBuilder.buildSMatrix();
                            preprocs.put(key, smatrix);
                            objects.add(smatrix);
                        } else if (keyType.equals("CVector")) {
                            CVectorBuilder cvectorBuilder = new CVectorBuilder(childJSON, key, typeCounts);
                            cvectors.put(key, cvectorBuilder);
                            cvector = cvectorBuilder.buildCVector();
                            preprocs.put(key, cvector);
                            objects.add(cvector);
                        } else if (keyType.equals("QVector")) {
                            QVectorBuilder qvectorBuilder = new QVectorBuilder(childJSON, key, typeCounts);
                            qvectors.put(key, qvectorBuilder);
                            qvector = qvectorBuilder.buildQVector();
                            objects.add(qvector);
                        } else if (keyType.equals("QMatrix")) {
                            QMatrixBuilder qmatrixBuilder = new QMatrixBuilder(childJSON, key, typeCounts);
                            qmatrices.put(key, qmatrixBuilder);
                            qmatrix = qmatrixBuilder.buildQMatrix();
                            objects.add(qmatrix);
                        }
                    }

                    // Second pass. It builds every child the first pass skipped; the label lets
                    // the plugin filter skip straight to the next child.
                    object_loop: for (String key : components.keySet()) {
                        ScriptObjectMirror childJSON = getObjectMirror(components, key);
                        String keyType = getType(childJSON);
                        // Variable is absent from this list, so Variable children are built in
                        // this pass and are never entered in preprocs.
                        if (!(keyType.equals("Stock") || keyType.equals("Chain") || keyType.equals("Vector") || keyType.equals("CVector") || keyType
                                .equals("Matrix") || keyType.equals("QMatrix") || keyType.equals("QVector"))) {

                            // Only change the exp during a build.
                            if (keyType.equals("InPin")) {
                                // Before an InPin is first overridden, its original 'exp' is saved
                                // in 'oexp'. Each later build of the same schema object sets 'exp'
                                // to the owner's pin value for this key if that value is non-null,
                                // or else restores 'oexp'. For example, a child InPin "rate" with
                                // exp "1" under a Chip with pins {rate: "k*2"} gets exp "k*2", and
                                // a build with no override for "rate" gets "1" back.
                                if (isMissing(childJSON.getMember("oexp"))) {
                                    childJSON.setMember("oexp", childJSON.getMember("exp"));
                                }

                                Object varValue;

                                if (propertiesOverride != null && (varValue = propertiesOverride.get(key)) != null) {
                                    childJSON.setMember("exp", varValue);
                                } else {
                                    childJSON.setMember("exp", childJSON.getMember("oexp"));
                                }
                            }

                            // Applies only to schemas other than the root. If the plugin class
                            // cannot be found as available, the child is not filtered and falls
                            // through to the builder. The properties may be given as a function,
                            // which is resolved here so the multipin flag can be read.
                            if (!pluginsEnabled && keyType.equals("Plugin")) {
                                if (isPluginAvailable(childJSON)) {
                                    String pluginType = getString(childJSON, "base");
                                    ScriptObjectMirror propertiesFunction = resolveFunction(getSubMirror(childJSON, "properties"));
                                    Map<String, Object> propertiesMap = copyMap(propertiesFunction);

                                    // It would be nice to distinguish a Display with no data (a model selector) from a
                                    // liner.
                                    if (pluginType.equals("PL_Linechart")) {
                                        // Multipin line charts are skipped; a missing
                                        // "multipin" entry counts as false.
                                        if (Boolean.TRUE.equals(propertiesMap.get("multipin"))) {
                                            continue;
                                        }
                                    }

                                    // 'pinned' is read from the schema's 'properties' slot as
                                    // stored. A plugin whose pinned value is absent or false is
                                    // skipped, so a non-root schema keeps an available plugin only
                                    // when it is explicitly pinned.
                                    Object pinned = getObjectMirror(childJSON, "properties").get("pinned");
                                    if (pinned == null || !(boolean) pinned) {
                                        continue object_loop;
                                    }
                                }
                            }

                            // Pick the builder for the component type.
                            ComponentBuilder<? extends CompProto> builder = null;
                            EnumMap<CompType, Integer> typeCounts = this.typeCounts;
                            String childName = key;
                            ScriptObjectMirror child = childJSON;
                            String type = keyType;
                            ComponentSet self = this;

                            // Types whose case only breaks (Simulator, Capsule, Cube, Node, Agent,
                            // Cell, Chain, SimpleFlowIn, SimpleFlowOut, LocalInit) and any unknown
                            // type leave builder null, so they add nothing to the result. The
                            // Stock, Vector and Chain cases cannot be reached here, because the
                            // guard above excludes those types.
                            switch (type) {
                            case "Simulator":
                                break;
                            // Composite builders receive this set's merged properties, which
                            // become the owner properties of the element schemas they later build.
                            case "CellMatrix":
                                builder = new CellMatrixFactory(child, childName, self.properties, typeCounts);
                                break;
                            case "CellMatrix3D":
                                builder = new CellMatrix3DFactory(child, childName, self.properties, typeCounts);
                                break;
                            case "AgentVector":
                                builder = new AgentVectorFactory(child, childName, self.properties, typeCounts);
                                break;
                            case "NodeNetwork":
                                builder = new NodeNetworkFactory(child, childName, self.properties, typeCounts);
                                break;
                            case "NetWorld":
                                builder = new NetWorldFactory(child, childName, self.properties, typeCounts);

                                break;
                            case "SimWorld":
                                builder = new SimWorldFactory(child, childName, self.properties, typeCounts);
                                break;
                            case "Capsule":
                                break;
                            case "Cube":
                                break;
                            case "Node":
                                break;
                            case "Agent":
                                break;
                            case "Cell":
                                break;
                            case "Stock":
                                builder = new StockBuilder(child, childName, typeCounts);
                                break;
                            case "Variable":
                                builder = new VariableBuilder(child, childName, typeCounts);
                                break;
                            case "Vector":
                                builder = new SVectorBuilder(child, childName, typeCounts);
                                break;
                            case "Sequence":
                                builder = new SequenceBuilder(child, childName, typeCounts);
                                break;
                            // A Store child becomes a Property with an initial value and is
                            // counted as Initializable. A Property child goes through
                            // ConverterBuilder and is counted as Resetable.
                            case "Store":
                                builder = new PropertyStoreBuilder(child, childName, typeCounts);
                                break;
                            case "Chain":
                                break;
                            case "SimpleFlowIn":
                                break;
                            case "SimpleFlowOut":
                                break;
                            case "Flow":
                                builder = new FlowBuilder(child, childName, typeCounts);
                                break;
                            case "Term":
                                builder = new TermBuilder(child, childName, typeCounts);
                                break;
                            case "Chip":
                                // A Chip builds a nested capsule from its 'base' schema. It passes
                                // this set's properties down and its own pins as the child's InPin
                                // overrides.
                                builder = new ChipBuilder(child, childName, self.properties, typeCounts);
                                break;
                            case "InPin":
                                builder = new InPinBuilder(child, childName, typeCounts);
                                break;
                            case "OutPin":
                                builder = new OutPinBuilder(child, childName, typeCounts);
                                break;
                            case "Property":
                                builder = new PropertyBuilder(child, childName, typeCounts);
                                break;
                            case "Plugin":
                                builder = new PluginBuilder(child, childName, typeCounts);
                                break;
                            case "Slider":
                                builder = new SliderBuilder(child, childName, typeCounts);
                                break;
                            // MultiPlugin shares PluginBuilder, which checks the type itself and
                            // then sets multi and wrapper.
                            case "MultiPlugin":
                                builder = new PluginBuilder(child, childName, typeCounts);
                                break;
                            case "MultiSlider":
                                builder = new MultiSliderBuilder(child, childName, typeCounts);
                                break;
                            case "MultiSpinner":
                                builder = new MultiSpinnerBuilder(child, childName, typeCounts);
                                break;
                            case "MultiToggle":
                                builder = new MultiToggleBuilder(child, childName, typeCounts);
                                break;
                            case "Toggle":
                                builder = new ToggleBuilder(child, childName, typeCounts);
                                break;
                            case "Spinner":
                                builder = new SpinnerBuilder(child, childName, typeCounts);
                                break;
                            case "Command":
                                builder = new CommandBuilder(child, childName, typeCounts);
                                break;
                            case "Event":
                                builder = new EventBuilder(child, childName, typeCounts);
                                break;
                            case "DiscreteState":
                                builder = new DiscreteStateBuilder(child, childName, typeCounts);
                                break;
                            case "LocalInit":
                                break;
                            case "CodeChip":
                                // CodeChip children need this set's method snapshot to find their
                                // function by name.
                                builder = new CodeChipBuilder(child, childName, self.methods, typeCounts);
                                break;
                            case "ClockedChip":
                                // A ClockedChip behaves like a Chip but also carries clock
                                // parameters from its 'clock' array.
                                builder = new ClockedChipWrapper(child, childName, self.properties, typeCounts);
                                break;
                            default:
                                break;
                            }

                            // capture flows for post-processing after stocks are built (called preprocs)
                            if (keyType.equals("Flow")) {
                                // Flows are built at once against this call's preprocs, which is
                                // already complete because the first pass has finished. Their
                                // builders go to flows, not to components, so rebuilds can rewire
                                // them after the iterables exist.
                                FlowBuilder flowBuilder = (FlowBuilder) builder;
                                flows.add(flowBuilder);

                                // preprocess the stocks only (shouldn't be here anyway if Stock, Chain, Vector or
                                // Matrix)
                                // And we only want to process flows from stocks once.
                                Flow flow = flowBuilder.buildFlow(preprocs);
                                objects.add(flow);
                            } else if (builder != null) {
                                // Builders are remembered only on the first build. The same
                                // builder objects produce every later instance of this child.
                                this.components.add(builder);
                                CompProto proto = builder.build();
                                objects.add(proto);
                            }
                        }
                    }
                }

                // Add the properties defined for this schema.
                for (String name : properties.keySet()) {
                    Object exp = properties.get(name);
                    // The (Object, String, EnumMap) constructor is chosen because exp is typed
                    // Object, so the property value itself becomes the expression. Each property
                    // adds one Resetable count.
                    PropertyBuilder stateBuilder = new PropertyBuilder(exp, name, typeCounts);
                    this.components.add(stateBuilder);

                    Property property = stateBuilder.buildConverter();
                    objects.add(property);
                }
                // From here on the schema is not read again. Later changes to the schema object,
                // including new InPin exp values, do not affect this set's later builds.
                firstBuild = false;
            } else {
                // Rebuild path. Every iterable is rebuilt and entered into a fresh preprocs before
                // the flow loop, so each new Flow links to the new instances. HashMap iteration
                // order can differ from the schema key order; the final sort decides the order
                // that is returned.
                for (String key : stocks.keySet()) {
                    Stock stock = stocks.get(key).buildIterable();
                    preprocs.put(key, stock);
                    objects.add(stock);
                }
                for (String key : chains.keySet()) {
                    Chain chain = chains.get(key).buildIterable();
                    preprocs.put(key, chain);
                    objects.add(chain);
                }
                for (String key : vectors.keySet()) {
                    SVector vector = vectors.get(key).buildSVector();
                    preprocs.put(key, vector);
                    objects.add(vector);
                }
                for (String key : matrices.keySet()) {
                    SMatrix smatrix = matrices.get(key).buildSMatrix();
                    preprocs.put(key, smatrix);
                    objects.add(smatrix);
                }
                for (String key : qvectors.keySet()) {
                    QVector qvector = qvectors.get(key).buildQVector();
                    objects.add(qvector);
                }
                for (String key : qmatrices.keySet()) {
                    QMatrix qmatrix = qmatrices.get(key).buildQMatrix();
                    objects.add(qmatrix);
                }
                for (String key : cvectors.keySet()) {
                    CVector cvector = cvectors.get(key).buildCVector();
                    preprocs.put(key, cvector);
                    objects.add(cvector);
                }
                // Flows are rebuilt after all the iterable loops have filled preprocs.
                for (FlowBuilder builder : flows) {
                    Flow flow = builder.buildFlow(preprocs);
                    objects.add(flow);
                }
                // The remaining children and the properties are replayed in the order they were
                // first recorded.
                for (ComponentBuilder<? extends CompProto> builder : components) {
                    CompProto object = builder.build();
                    objects.add(object);
                }
            }
            // scrub any nulls in the objects array
            Iterator<CompProto> iter = objects.iterator();
            // A builder can yield null. For example, IterableBuilder.buildIterable returns null
            // when reflective construction fails. Such entries are removed before sorting.
            while (iter.hasNext()) {
                CompProto o = iter.next();
                if (o == null) {
                    iter.remove();
                }
            }
            // sort the objects
            objects.sort(null);

            // sort(null) uses the elements' natural ordering, so CompProto's compareTo, not build
            // order, decides the order callers receive.
            return objects;
        }

        /**
         * The name in "base" is first looked up in MIRITO.comp.plugin. Failing that, it is looked
         * up as sollalio.<category>.<name>, where category is the name minus its first three
         * characters, lowercased. For example, "PL_Linechart" gives
         * sollalio.linechart.PL_Linechart.
         */
        private static boolean isPluginAvailable(ScriptObjectMirror schema) {
            // Availability is decided by whether a class for the base name can be loaded. Finding
            // it in MIRITO.comp.plugin is enough. A class found only in the sollalio package is
            // accepted only when its static ptype field is DISPLAY.
            String pluginName = getString(schema, "base");
            try {
                // Class.forName loads and initializes the class; its existence alone makes the
                // plugin available.
                Class.forName("MIRITO.comp.plugin." + pluginName);
                return true;
            } catch (ClassNotFoundException ex) {
                try {
                    String category = pluginName.substring(3).toLowerCase();
                    Class<?> pluginClass = Class.forName(String.format("sollalio.%s.%s", category, pluginName));
                    PType pluginType = (PType) pluginClass.getField("ptype").get(null);
                    // From the sollalio package, only a class whose static ptype is DISPLAY
                    // counts as available.
                    if (pluginType.equals(PType.DISPLAY)) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex2) {
                    // A reflection failure here is printed and the method falls through to return
                    // true, so the child is then treated as available.
                    ex2.printStackTrace();
                } catch (NSScriptException ex3) {
                    // NSScriptException is an unchecked exception and is passed on unchanged, so a
                    // script error reaches the caller.
                    throw ex3;
                }
            }
            return true;
        }

        /**
         * Creates the builder for a child of the given type.
         * 
         * @param keyType
         *            The child's component type.
         * @param child
         *            The JSON object for this child.
         * @param key
         *            The child's name.
         * @param typeCounts
         *            The component counts to update.
         * @return The builder, or null for an unhandled type.
         * @throws ScriptException
         */
        @SuppressWarnings("unused")
        private ComponentBuilder<? extends CompProto> createComponent(String keyType, ScriptObjectMirror child, String key,
                EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            // Pick the builder for the component type.
            ComponentBuilder<? extends CompProto> builder = null;
            switch (keyType) {
            case "Simulator":
                break;
            case "CellMatrix":
                builder = new CellMatrixFactory(child, key, properties, typeCounts);
                break;
            case "CellMatrix3D":
                builder = new CellMatrix3DFactory(child, key, properties, typeCounts);
                break;
            case "AgentVector":
                builder = new AgentVectorFactory(child, key, properties, typeCounts);
                break;
            case "NodeNetwork":
                builder = new NodeNetworkFactory(child, key, properties, typeCounts);
                break;
            case "NetWorld":
                builder = new NetWorldFactory(child, key, properties, typeCounts);
                break;
            case "SimWorld":
                builder = new SimWorldFactory(child, key, properties, typeCounts);
                break;
            case "Capsule":
                break;
            case "Cube":
                break;
            case "Node":
                break;
            case "Agent":
                break;
            case "Cell":
                break;
            case "Stock":
                builder = new StockBuilder(child, key, typeCounts);
                break;
            case "Variable":
                builder = new VariableBuilder(child, key, typeCounts);
                break;
            case "Vector":
                builder = new SVectorBuilder(child, key, typeCounts);
                break;
            case "Sequence":
                builder = new SequenceBuilder(child, key, typeCounts);

                break;
            case "Store":
                builder = new PropertyStoreBuilder(child, key, typeCounts);
                break;
            case "Chain":
                break;
            case "SimpleFlowIn":
                break;
            case "SimpleFlowOut":
                break;
            case "Flow":
                builder = new FlowBuilder(child, key, typeCounts);
                break;
            case "Term":
                builder = new TermBuilder(child, key, typeCounts);
                break;
            case "Chip":
                builder = new ChipBuilder(child, key, properties, typeCounts);
                break;
            case "InPin":
                builder = new InPinBuilder(child, key, typeCounts);
                break;
            case "OutPin":
                builder = new OutPinBuilder(child, key, typeCounts);
                break;
            case "Property":
                builder = new PropertyBuilder(child, key, typeCounts);
                break;
            case "Plugin":
                builder = new PluginBuilder(child, key, typeCounts);
                break;
            case "Slider":
                builder = new SliderBuilder(child, key, typeCounts);
                break;
            case "MultiPlugin":
                builder = new PluginBuilder(child, key, typeCounts);
                break;
            case "MultiSlider":
                builder = new MultiSliderBuilder(child, key, typeCounts);
                break;
            case "MultiSpinner":
                builder = new MultiSpinnerBuilder(child, key, typeCounts);
                break;
            case "MultiToggle":
                builder = new MultiToggleBuilder(child, key, typeCounts);
                break;
            case "Toggle":
                builder = new ToggleBuilder(child, key, typeCounts);
                break;
            case "Spinner":
                builder = new SpinnerBuilder(child, key, typeCounts);
                break;
            case "Command":
                builder = new CommandBuilder(child, key, typeCounts);
                break;
            case "Event":
                builder = new EventBuilder(child, key, typeCounts);
                break;
            case "DiscreteState":
                builder = new DiscreteStateBuilder(child, key, typeCounts);
                break;
            case "LocalInit":
                break;
            case "CodeChip":
                builder = new CodeChipBuilder(child, key, methods, typeCounts);
                break;
            case "ClockedChip":
                builder = new ClockedChipWrapper(child, key, properties, typeCounts);

                break;
            default:
                break;
            }
            return builder;
        }

        /**
         * Returns the live map, not a copy. Every object built from this set receives the same
         * instance.
         */
        public final EnumMap<CompProto.CompType, Integer> getTypeCounts() {
            return typeCounts;
        }
    }

    /**
     * Builds ClockedChip instances from the capsule schema named by a ClockedChip child's 'base'.
     * The schema's components go through one ComponentSet whose InPins take their values from the
     * child's pins. Every buildClockedChip call rebuilds those components and wraps them with the
     * clock parameters and the base name.
     */
    final class ClockedChipFactory extends ComponentBuilder {
        private ClockParams clockParams;
        private String base;
        private ComponentSet componentSet;
        private Map<String, Object> methods;
        private Map<String, Object> properties;
        private Map<String, Object> locals;

        public ClockedChipFactory(ScriptObjectMirror schema, String key, Map<String, Object> ownerProperties, Map<String, Object> propertiesOverride,
                ClockParams clockParams, String base) {
            super(key);
            // A null or undefined key falls back to the schema's own 'name'.
            this.name = isMissing(key) ? getString(schema, "name") : key;
            this.base = base;
            this.clockParams = clockParams;

            // Plugins are always filtered here, as for any nested capsule.
            componentSet = new ComponentSet(schema, ownerProperties, propertiesOverride, false);
            this.properties = componentSet.properties;
            methods = componentSet.methods;
            locals = componentSet.locals;
        }

        /**
         * Each call gives a new chip with freshly built components. The properties, methods,
         * locals and type-count map are the same ones every time.
         */
        public final ClockedChip buildClockedChip() throws ScriptException {
            Vector<CompProto> objects = componentSet.buildComponents();

            return new ClockedChip(name, objects, properties, methods, locals, controller, componentSet.getTypeCounts(),
                    clockParams, base);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return buildClockedChip();
        }

    }

    /**
     * Builds a Capsule from one schema: the root model through buildModel, or a Chip's child
     * schema through ChipBuilder. Its ComponentSet is created once, and each buildCapsule call
     * replays it.
     */
    final class CapsuleFactory extends ComponentBuilder {
        private String[] topsort;
        private Map<String, Object> methods;
        private Map<String, Object> properties;
        private Map<String, Object> locals;
        private ComponentSet componentSet;
        private String modelName;

        public CapsuleFactory(ScriptObjectMirror schema, String key, Map<String, Object> ownerProperties, Map<String, Object> propertiesOverride,
                String modelName) {
            super(key);
            this.modelName = modelName;
            this.name = isMissing(key) ? getString(schema, "name") : key;
            // Only a factory keyed "main" keeps all the plugins in its components.
            componentSet = new ComponentSet(schema, ownerProperties, propertiesOverride, key.equals("main"));
            properties = componentSet.properties;
            methods = componentSet.methods;
            locals = componentSet.locals;

            ScriptObjectMirror tob;
            // A 'topsort' array, when present, is converted to String[] once and set on every
            // capsule this factory builds. Without it the capsule receives null.
            if ((tob = (ScriptObjectMirror) schema.get("topsort")) != null) {
                topsort = tob.to(String[].class);
            }
        }

        public final Capsule buildCapsule() throws ScriptException {
            Vector<CompProto> objects = componentSet.buildComponents();

            // modelName is passed through: "main" for the root, or the Chip's base schema name for
            // nested capsules.
            Capsule capsule = new Capsule(name, objects, properties, methods, locals, controller, componentSet.getTypeCounts(), modelName);
            capsule.setTopsort(topsort);
            return capsule;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return buildCapsule();
        }

    }

    /**
     * Prepares a NetWorld, which holds agents and a network of nodes. The agent base and node base
     * are each resolved to a function-driven or fixed-schema factory, and each factory is wrapped
     * in a BiFunction the world calls per index. 'nconnect' becomes the node connection function.
     * All of this happens once, in the constructor; build only passes the prepared values to a new
     * NetWorld.
     */
    final class NetWorldFactory extends ComponentBuilder {
        private ScriptObjectMirror agentBase;
        private ScriptObjectMirror nodeBase;

        private BiFunction<Integer, AgentVector, Agent> agentFn;
        private BiFunction<Integer, NodeNetwork, Node> nodeFn;
        private BiFunction<Integer, Integer, Double> connectFn;

        private Integer count;
        private Integer nodes;
        private Map<String, Object> agentPins;
        private Map<String, Object> nodePins;
        private boolean staticAgents;
        private String nodeInit;
        private String display;

        public NetWorldFactory(ScriptObjectMirror schema, String key, Map<String, Object> properties, EnumMap<CompProto.CompType, Integer> typeCounts)
                throws ScriptException {
            super(key);
            // Counted as Simulator in the owner's counts, like the other composite factories and
            // chips.
            incrementCount(typeCounts, CompType.Simulator);

            // 'agentbase' is either a JavaScript function, used as is with the key "Agent", or a
            // schema key resolved through schemaGet. In the second case the key is the schema's
            // name when it has one, or else the agentbase string. For example, agentbase "Walker"
            // whose schema has no 'name' gives the key "Walker".
            Object propAgentBase = schema.get("agentbase");
            String agentKey = null;
            if (propAgentBase instanceof ScriptObjectMirror && ((ScriptObjectMirror) propAgentBase).isFunction()) {
                agentBase = (ScriptObjectMirror) propAgentBase;
                agentKey = "Agent";
            } else {
                agentBase = schemaGet2(propAgentBase);
                agentKey = getString(agentBase, "name") == null ? propAgentBase instanceof String ? (String) propAgentBase : null : getString(agentBase,
                        "name");
            }

            final String cachedAgentKey = agentKey;

            // The choice is made on the resolved object. A function gives AgentFunctionFactory,
            // which picks a schema for each agent; anything else gives AgentBuilder, which builds
            // every agent from one schema. staticAgents records the second case.
            final AgentFactoryBase agentFactory = agentBase.isFunction() ? new AgentFunctionFactory(agentBase, properties) : new AgentBuilder(agentBase,
                    agentKey, properties);

            this.staticAgents = agentFactory instanceof AgentBuilder;

            // An NSScriptException is tagged with the schema key in its capsule field and
            // rethrown, so the error names the schema that failed. Any other exception is printed
            // and the agent comes back as null.
            agentFn = (index, environment) -> {
                try {
                    return agentFactory.build(index, environment);
                } catch (NSScriptException ex) {
                    ex.capsule = cachedAgentKey;
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            };

            // 'nconnect' may be JavaScript source, which is evaluated once here to a function, or
            // it may already be a function object. connectFn calls it with the world schema as
            // this and the two node indices, and turns its numeric result into a double; a result
            // of 1 becomes 1.0.
            Object nconnect = schema.get("nconnect");
            final ScriptObjectMirror nconnectFunction = (nconnect instanceof String) ? (ScriptObjectMirror) Engine.eval((String) nconnect)
                    : (ScriptObjectMirror) nconnect;

            connectFn = (i, j) -> ((Number) nconnectFunction.call(schema, i, j)).doubleValue();
            nodeInit = getString(schema, "nodeInit");
            // An absent 'display' key gives null; a present key is read as a string.
            display = schema.keySet().contains("display") ? getString(schema, "display") : null;

            Object propNodeBase = schema.get("nodebase");
            String nodeKey = null;
            if (propNodeBase instanceof ScriptObjectMirror && ((ScriptObjectMirror) propNodeBase).isFunction()) {
                nodeBase = (ScriptObjectMirror) propNodeBase;
                nodeKey = "Node";
            } else {
                nodeBase = schemaGet2(propNodeBase);
                nodeKey = getString(nodeBase, "name") == null ? propNodeBase instanceof String ? (String) propNodeBase : null : getString(nodeBase,
                        "name");
            }

            final String cachedNodeKey = nodeKey;
            final NodeFactoryBase nodeFactory = nodeBase.isFunction() ? new NodeFunctionFactory(nodeBase, properties) : new NodeBuilder(nodeBase, nodeKey,
                    properties);

            // Same error handling as agentFn, tagged with the node schema key.
            nodeFn = (index, cxt) -> {
                try {
                    return nodeFactory.build(index, cxt);
                } catch (NSScriptException ex) {
                    ex.capsule = cachedNodeKey;
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            };

            // count stays null both when the key is absent and when its value is null. A
            // non-integral number is truncated by intValue.
            if (schema.keySet().contains("count")) {
                Object result = schema.get("count");
                count = result == null ? null : ((Number) result).intValue();
            }
            // 'apins' wins over 'ainputs' when present. The chosen map is copied, and when neither
            // slot exists the result is an empty map. 'npins' and 'ninputs' below follow the same
            // rule.
            agentPins = copyMap(schema.hasMember("apins") ? getMap(schema, "apins") : getMap(schema, "ainputs"));
            // 'nodes' has no default; its value must be a number.
            nodes = ((Number) schema.get("nodes")).intValue();
            nodePins = copyMap(schema.hasMember("npins") ? getMap(schema, "npins") : getMap(schema, "ninputs"));
        }

        // concrete build with metadata
        private NetWorld buildNetWorld() throws ScriptException {
            return new NetWorld(name, agentFn, nodeFn, count, nodes, connectFn, nodeInit, agentPins, nodePins, "discrete", display, staticAgents);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // Each call creates a new NetWorld that shares the same callbacks and pin maps. The
            // motion argument is always "discrete".
            return new NetWorld(name, agentFn, nodeFn, count, nodes, connectFn, nodeInit, agentPins, nodePins, "discrete", display, staticAgents);
        }

    }

    /**
     * Prepares a SimWorld, which holds agents moving over a grid of cells. As in NetWorldFactory,
     * the agent base and cell base are each resolved to a function-driven or fixed-schema factory
     * and wrapped in callbacks. The grid shape, motion, layout and pin maps are read once here
     * with defaults applied.
     */
    final class SimWorldFactory extends ComponentBuilder {
        // May point to functions
        private ScriptObjectMirror agentBase;
        private ScriptObjectMirror cellBase;

        private BiFunction<Integer, AgentVector, Agent> agentFn;
        private BiFunction<CellMatrix.Coords, CellMatrix, Cell> cellFn;
        private int rows, cols;
        private Integer count;
        private Integer planes;
        private String motion;
        private String display;
        private Map<String, Object> agentPins;
        private Map<String, Object> cellPins;
        private boolean staticAgents;
        private boolean collisions;
        private String layout;
        private String orientation;

        public SimWorldFactory(ScriptObjectMirror schema, String key, Map<String, Object> properties, EnumMap<CompProto.CompType, Integer> typeCounts)
                throws ScriptException {
            super(key);
            incrementCount(typeCounts, CompType.Simulator);

            Object propAgentBase = schema.get("agentbase");
            String agentKey = null;
            if (propAgentBase instanceof ScriptObjectMirror && ((ScriptObjectMirror) propAgentBase).isFunction()) {
                agentBase = (ScriptObjectMirror) propAgentBase;
                agentKey = "Agent";
            } else {
                agentBase = schemaGet2(propAgentBase);
                agentKey = getString(agentBase, "name") == null ? propAgentBase instanceof String ? (String) propAgentBase : null : getString(agentBase,
                        "name");
            }

            final String cachedAgentKey = agentKey;
            final AgentFactoryBase agentFactory = agentBase.isFunction() ? new AgentFunctionFactory(agentBase, properties) : new AgentBuilder(agentBase,
                    agentKey, properties);
            this.staticAgents = agentFactory instanceof AgentBuilder;
            // An absent 'collisions' slot reads as false.
            this.collisions = getBoolean(schema, "collisions");
            agentFn = (index, environment) -> {
                try {
                    return agentFactory.build(index, environment);
                } catch (NSScriptException ex) {
                    ex.capsule = cachedAgentKey;
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            };

            // 'cellbase' follows the same rules as 'agentbase', with "Cell" as the key when it is
            // a function.
            Object propCellBase = schema.get("cellbase");
            String cellKey = null;
            if (propCellBase instanceof ScriptObjectMirror && ((ScriptObjectMirror) propCellBase).isFunction()) {
                cellBase = (ScriptObjectMirror) propCellBase;
                cellKey = "Cell";
            } else {
                cellBase = schemaGet2(propCellBase);
                cellKey = getString(cellBase, "name") == null ? propCellBase instanceof String ? (String) propCellBase : null : getString(cellBase,
                        "name");
            }

            final String cachedCellKey = cellKey;
            final CellFactoryBase cellFactory = cellBase.isFunction() ? new CellFunctionFactory(cellBase, properties) : new CellBuilder(cellBase, cellKey,
                    properties);

            // Unpacks the row and column from the coordinates before calling the factory. Errors
            // are handled as in agentFn, tagged with the cell schema key.
            cellFn = (coords, cxt) -> {
                try {
                    return cellFactory.build(coords.row, coords.col, cxt);
                } catch (NSScriptException ex) {
                    ex.capsule = cachedCellKey;
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            };

            // 'dimension', when present, supplies rows and cols; otherwise they are read from the
            // top level. Numbers are converted with intValue, so {dimension: {rows: 10, cols: 20}}
            // gives rows 10 and cols 20.
            rows = schema.keySet().contains("dimension") ? ((Number) ((Map) schema.get("dimension")).get("rows")).intValue() : ((Number) schema
                    .get("rows")).intValue();
            cols = schema.keySet().contains("dimension") ? ((Number) ((Map) schema.get("dimension")).get("cols")).intValue() : ((Number) schema
                    .get("cols")).intValue();
            // planes comes from 'dimension' when that is present, otherwise from a top-level
            // 'planes'. When neither supplies it, planes defaults to 1; for example {rows: 5,
            // cols: 5} gives planes 1.
            if (schema.keySet().contains("dimension")) {
                planes = ((Number) ((Map) schema.get("dimension")).get("planes")).intValue();
            } else if (schema.keySet().contains("planes")) {
                planes = ((Number) schema.get("planes")).intValue();
            }
            if (planes == null) {
                planes = 1;
            }
            // motion defaults to "continuous" when the key is absent.
            motion = schema.keySet().contains("motion") ? getString(schema, "motion") : "continuous";
            display = schema.keySet().contains("display") ? getString(schema, "display") : null;

            if (schema.keySet().contains("count")) {
                Object result = schema.get("count");
                count = result == null ? null : ((Number) result).intValue();
            }
            agentPins = copyMap(schema.hasMember("apins") ? getMap(schema, "apins") : getMap(schema, "ainputs"));
            cellPins = copyMap(schema.hasMember("cpins") ? getMap(schema, "cpins") : getMap(schema, "cinputs"));
            // Grids default to a "cartesian" layout with a "flat" orientation.
            layout = getStringOrDefault(schema, "layout", "cartesian");
            orientation = getStringOrDefault(schema, "orientation", "flat");
        }

        // concrete build with metadata
        private SimWorld buildSimWorld() throws ScriptException {
            return new SimWorld(name, agentFn, cellFn, count, rows, cols, planes, agentPins, cellPins, motion, display, collisions, staticAgents,
                    layout, orientation);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // Each call creates a new SimWorld from the values prepared in the constructor.
            return new SimWorld(name, agentFn, cellFn, count, rows, cols, planes, agentPins, cellPins, motion, display, collisions, staticAgents,
                    layout, orientation);
        }

    }

    /**
     * Prepares a CellMatrix3D. Its 'base' is resolved to a function-driven or fixed-schema cube
     * factory, wrapped in a callback that receives the row, column and plane, and stored with the
     * grid size, layout and pins.
     */
    final class CellMatrix3DFactory extends ComponentBuilder {

        private ScriptObjectMirror cubeBase;
        private BiFunction<CellMatrix3D.Coords, CellMatrix3D, Cube> cubeFn;
        private int rows, cols, planes;
        private Map<String, Object> pins;
        private String layout;
        private String orientation;

        public CellMatrix3DFactory(ScriptObjectMirror schema, String key, Map<String, Object> properties, EnumMap<CompProto.CompType, Integer> typeCounts)
                throws ScriptException {
            super(key);
            incrementCount(typeCounts, CompType.Simulator);

            // When 'base' is a function, the key used to tag errors is "Cell".
            Object propBase = schema.get("base");
            String cubeKey = null;
            if (propBase instanceof ScriptObjectMirror && ((ScriptObjectMirror) propBase).isFunction()) {
                cubeBase = (ScriptObjectMirror) propBase;
                cubeKey = "Cell";
            } else {
                cubeBase = schemaGet2(propBase);
                cubeKey = getString(cubeBase, "name") == null ? propBase instanceof String ? (String) propBase : null : getString(cubeBase, "name");
            }

            final String cachedKey = cubeKey;
            final CubeFactoryBase cubeFactory = cubeBase.isFunction() ? new CubeFactory(cubeBase, properties) : new CubeBuilder(cubeBase, cubeKey,
                    properties);

            // Passes all three coordinates to the factory. NSScriptException is tagged with the
            // base key; other exceptions are printed and give null.
            cubeFn = (coords, cxt) -> {
                try {
                    return cubeFactory.build(coords.row, coords.col, coords.plane, cxt);
                } catch (NSScriptException ex) {
                    ex.capsule = cachedKey;
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            };

            // 'dimension', when present, supplies rows, cols and planes; otherwise they come from
            // the top level. The values are cast to Integer, and planes has no default of 1 here.
            rows = schema.keySet().contains("dimension") ? (Integer) ((Map) schema.get("dimension")).get("rows") : (Integer) schema.get("rows");
            cols = schema.keySet().contains("dimension") ? (Integer) ((Map) schema.get("dimension")).get("cols") : (Integer) schema.get("cols");
            planes = schema.keySet().contains("dimension") ? (Integer) ((Map) schema.get("dimension")).get("planes") : (Integer) schema.get("planes");

            // may be initially absent
            layout = getStringOrDefault(schema, "layout", "cartesian");
            orientation = getStringOrDefault(schema, "orientation", "flat");

            // Handle merged initial schema pin definitions.
            pins = copyMap(schema.hasMember("pins") ? getMap(schema, "pins") : getMap(schema, "inputs"));
        }

        // concrete build with metadata
        private CellMatrix3D buildCellMatrix3D() throws ScriptException {
            return new CellMatrix3D(name, cubeFn, rows, cols, planes, pins, layout, orientation, null);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return new CellMatrix3D(name, cubeFn, rows, cols, planes, pins, layout, orientation, null);
        }

    }

    /**
     * Builds cubes whose schema is chosen per cube by a JavaScript base function. Each distinct
     * schema key gets one ComponentSet, which is then replayed for every cube that maps to that
     * key.
     */
    final class CubeFactory extends CubeFactoryBase {

        private ScriptObjectMirror cubeBase;
        private Map<String, Object> properties;
        private HashMap<String, ComponentSet> cache = new HashMap<>();

        public CubeFactory(ScriptObjectMirror cubeBaseFn, Map<String, Object> properties) throws ScriptException {
            super("cube");
            this.cubeBase = cubeBaseFn;
            this.properties = properties;
        }

        private Cube buildCube(Object... args) throws ScriptException {
            Integer row = (Integer) args[0];
            Integer col = (Integer) args[1];
            Integer plane = (Integer) args[2];
            CellMatrix environment = (CellMatrix) args[3];

            String schemaKey = (String) cubeBase.call(environment.scope, row, col);

            ComponentSet componentSet;
            if ((componentSet = cache.get(schemaKey)) == null) {
                ScriptObjectMirror childJSON = schemaGet2(schemaKey);
                componentSet = new ComponentSet(childJSON, properties);
                cache.put(schemaKey, componentSet);
            }

            Vector<CompProto> objects = componentSet.buildComponents();
            return new Cube(schemaKey, objects, row, col, plane, componentSet.properties, componentSet.methods, componentSet.locals, controller,
                    componentSet.getTypeCounts());
        }

        @Override
        public Cube build(Object[] args) throws ScriptException {
            Integer row = (Integer) args[0];
            Integer col = (Integer) args[1];
            Integer plane = (Integer) args[2];
            CellMatrix environment = (CellMatrix) args[3];

            // The base function receives the matrix scope as this and only the row and column; the
            // plane is not passed to it.
            String schemaKey = (String) cubeBase.call(environment.scope, row, col);

            ComponentSet componentSet;
            // On the first cube that uses a key, that key's schema is fetched and parsed. Later
            // cubes with the same key replay its builders and share its properties, methods,
            // locals and type counts.
            if ((componentSet = cache.get(schemaKey)) == null) {
                ScriptObjectMirror childJSON = schemaGet2(schemaKey);
                componentSet = new ComponentSet(childJSON, properties);
                cache.put(schemaKey, componentSet);
            }

            Vector<CompProto> objects = componentSet.buildComponents();
            // The cube is named after the schema key chosen for it.
            return new Cube(schemaKey, objects, row, col, plane, componentSet.properties, componentSet.methods, componentSet.locals, controller,
                    componentSet.getTypeCounts());
        }
    }

    /**
     * Builds every cube from one fixed schema through a single ComponentSet.
     */
    final class CubeBuilder extends CubeFactoryBase {
        private Map<String, Object> methods;
        private Map<String, Object> locals;
        private Map<String, Object> properties;
        private ComponentSet componentSet;

        public CubeBuilder(ScriptObjectMirror schema, String key, Map<String, Object> properties) throws ScriptException {
            super(key);
            componentSet = new ComponentSet(schema, properties);
            methods = componentSet.methods;
            locals = componentSet.locals;
            this.properties = componentSet.properties;
        }

        private Cube buildCube(Object... args) throws ScriptException {
            Integer row = (Integer) args[0];
            Integer col = (Integer) args[1];
            Integer plane = (Integer) args[2];
            Vector<CompProto> objects = componentSet.buildComponents();

            return new Cube(name, objects, row, col, plane, properties, methods, locals, controller, componentSet.getTypeCounts());
        }

        @Override
        public Cube build(Object[] args) throws ScriptException {
            Integer row = (Integer) args[0];
            Integer col = (Integer) args[1];
            Integer plane = (Integer) args[2];
            // Every call replays the same ComponentSet, so all cubes share properties, methods,
            // locals and counts but each gets its own components.
            Vector<CompProto> objects = componentSet.buildComponents();

            return new Cube(name, objects, row, col, plane, properties, methods, locals, controller, componentSet.getTypeCounts());
        }
    }

    /**
     * Common base that lets CellMatrix3DFactory hold either the function-driven or the
     * fixed-schema cube builder.
     */
    abstract class CubeFactoryBase extends ComponentBuilder<Cube> {

        public CubeFactoryBase(String name) {
            super(name);
        }
    }

    /**
     * Prepares a NodeNetwork. The node base is resolved to a function-driven or fixed-schema node
     * factory, 'nconnect' becomes the connection function, and both are stored with the node
     * count, init and pins.
     */
    final class NodeNetworkFactory extends ComponentBuilder {
        private ScriptObjectMirror nodeBase;

        private BiFunction<Integer, NodeNetwork, Node> nodeFn;
        private BiFunction<Integer, Integer, Double> connectFn;

        private String init;
        private int count;
        private Map<String, Object> pins;

        public NodeNetworkFactory(ScriptObjectMirror schema, String key, Map<String, Object> properties, EnumMap<CompProto.CompType, Integer> typeCounts)
                throws ScriptException {
            super(key);
            incrementCount(typeCounts, CompType.Simulator);

            // 'init' is stored as read; a missing slot gives null.
            init = getString(schema, "init");

            Object propBase = schema.get("base");
            String nodeKey = null;
            if (propBase instanceof ScriptObjectMirror && ((ScriptObjectMirror) propBase).isFunction()) {
                nodeBase = (ScriptObjectMirror) propBase;
                nodeKey = "Node";
            } else {
                nodeBase = schemaGet2(propBase);

                nodeKey = getString(nodeBase, "name") == null ? propBase instanceof String ? (String) propBase : null : getString(nodeBase, "name");
            }

            final String cachedKey = nodeKey;
            Object nconnect = schema.get("nconnect");
            // As in NetWorldFactory, string source is evaluated once to a function, and connectFn
            // calls it with the schema as this and two indices.
            final ScriptObjectMirror nconnectFn = (nconnect instanceof String) ? (ScriptObjectMirror) Engine.eval((String) nconnect)
                    : (ScriptObjectMirror) nconnect;

            connectFn = (i, j) -> ((Number) nconnectFn.call(schema, i, j)).doubleValue();

            final NodeFactoryBase nodeFactory = nodeBase.isFunction() ? new NodeFunctionFactory(nodeBase, properties) : new NodeBuilder(nodeBase, nodeKey,
                    properties);

            nodeFn = (index, cxt) -> {
                try {
                    return nodeFactory.build(index, cxt);
                } catch (NSScriptException ex) {
                    ex.capsule = cachedKey;
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            };

            // 'count' is required and truncated to int.
            count = ((Number) schema.get("count")).intValue();

            // Handle merged initial schema pin definitions.
            pins = copyMap(schema.hasMember("pins") ? getMap(schema, "pins") : getMap(schema, "inputs"));
        }

        // concrete build with metadata
        private NodeNetwork buildNodeNetwork() throws ScriptException {
            return new NodeNetwork(name, nodeFn, count, connectFn, init, pins, null);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return new NodeNetwork(name, nodeFn, count, connectFn, init, pins, null);
        }

    }

    /**
     * Builds nodes whose schema is chosen per index by a JavaScript base function. There is one
     * cached ComponentSet and one topsort per distinct schema key.
     */
    final class NodeFunctionFactory extends NodeFactoryBase {

        private ScriptObjectMirror nodeBase;
        private Map<String, Object> properties;
        private HashMap<String, ComponentSet> cache = new HashMap<>();
        private Map<String, String[]> topsorts = new HashMap<>();

        public NodeFunctionFactory(ScriptObjectMirror nodeBaseFn, Map<String, Object> properties) throws ScriptException {
            super("node");
            this.nodeBase = nodeBaseFn;
            this.properties = properties;
        }

        private Node buildNode(Object... args) throws ScriptException {
            Integer index = (Integer) args[0];
            NodeNetwork environment = (NodeNetwork) args[1];

            String schemaKey = (String) nodeBase.call(environment.scope, index);

            ComponentSet componentSet;
            if ((componentSet = cache.get(schemaKey)) == null) {
                ScriptObjectMirror child = schemaGet2(schemaKey);
                componentSet = new ComponentSet(child, properties);
                cache.put(schemaKey, componentSet);

                ScriptObjectMirror tob;
                if ((tob = (ScriptObjectMirror) child.get("topsort")) != null) {
                    this.topsorts.put(schemaKey, tob.to(String[].class));
                }
            }

            Vector<CompProto> objects = componentSet.buildComponents();

            Node node = new Node(name, objects, index, componentSet.properties, componentSet.methods, componentSet.locals, controller,
                    componentSet.getTypeCounts());
            node.setTopsort(topsorts.get(schemaKey));
            return node;
        }

        @Override
        public Node build(Object[] args) throws ScriptException {
            Integer index = (Integer) args[0];
            NodeNetwork environment = (NodeNetwork) args[1];

            // The base function receives the network scope as this and the node index, and must
            // return a schema key string.
            String schemaKey = (String) nodeBase.call(environment.scope, index);

            ComponentSet componentSet;
            // The schema is parsed and its topsort recorded only the first time a key appears.
            // Later nodes with that key replay the cached set.
            if ((componentSet = cache.get(schemaKey)) == null) {
                ScriptObjectMirror child = schemaGet2(schemaKey);
                componentSet = new ComponentSet(child, properties);
                cache.put(schemaKey, componentSet);

                ScriptObjectMirror tob;
                if ((tob = (ScriptObjectMirror) child.get("topsort")) != null) {
                    this.topsorts.put(schemaKey, tob.to(String[].class));
                }
            }

            Vector<CompProto> objects = componentSet.buildComponents();

            // Nodes are named with this factory's name, "node", not with the schema key.
            Node node = new Node(name, objects, index, componentSet.properties, componentSet.methods, componentSet.locals, controller,
                    componentSet.getTypeCounts());
            // A key whose schema has no 'topsort' gives null here.
            node.setTopsort(topsorts.get(schemaKey));
            return node;
        }
    }

    /**
     * Builds every node from one fixed schema and one topsort read in the constructor.
     */
    final class NodeBuilder extends NodeFactoryBase {
        private Map<String, Object> methods;
        private Map<String, Object> locals;
        private Map<String, Object> properties;
        private ComponentSet componentSet;
        private String[] topsort;

        public NodeBuilder(ScriptObjectMirror schema, String key, Map<String, Object> properties) throws ScriptException {
            super(key);
            componentSet = new ComponentSet(schema, properties);

            this.properties = componentSet.properties;
            methods = componentSet.methods;
            locals = componentSet.locals;

            ScriptObjectMirror tob;
            if ((tob = (ScriptObjectMirror) schema.get("topsort")) != null) {
                this.topsort = tob.to(String[].class);
            }
        }

        private Node buildNode(Object... args) throws ScriptException {
            Integer index = (Integer) args[0];
            Vector<CompProto> objects = componentSet.buildComponents();
            Node node = new Node(name, objects, index, properties, methods, locals, controller, componentSet.getTypeCounts());
            node.setTopsort(topsort);
            return node;
        }

        @Override
        public Node build(Object[] args) throws ScriptException {
            Integer index = (Integer) args[0];
            Vector<CompProto> objects = componentSet.buildComponents();
            // Each node gets freshly built components but shares properties, methods, locals and
            // counts with the other nodes.
            Node node = new Node(name, objects, index, properties, methods, locals, controller, componentSet.getTypeCounts());
            node.setTopsort(topsort);
            return node;
        }
    }

    /**
     * Common base that lets the network factories hold either the function-driven or the
     * fixed-schema node builder.
     */
    abstract class NodeFactoryBase extends ComponentBuilder<Node> {

        public NodeFactoryBase(String name) {
            super(name);
        }
    }

    /**
     * Prepares a two-dimensional CellMatrix. Its 'base' is resolved to a function-driven or
     * fixed-schema cell factory, wrapped in a callback keyed by coordinates, and stored with the
     * size, layout and pins.
     */
    final class CellMatrixFactory extends ComponentBuilder {
        private ScriptObjectMirror cellBase;

        private BiFunction<CellMatrix.Coords, CellMatrix, Cell> cellFn;
        private int rows, cols;
        private Map<String, Object> pins;
        private String layout;
        private String orientation;

        public CellMatrixFactory(ScriptObjectMirror schema, String key, Map<String, Object> properties, EnumMap<CompType, Integer> typeCounts)
                throws ScriptException {
            super(key);

            incrementCount(typeCounts, CompType.Simulator);

            Object propBase = schema.get("base");
            String cellKey = null;
            if (propBase instanceof ScriptObjectMirror && ((ScriptObjectMirror) propBase).isFunction()) {
                cellBase = (ScriptObjectMirror) propBase;
                cellKey = "Cell";
            } else {
                cellBase = schemaGet2(propBase);
                cellKey = getString(cellBase, "name") == null ? propBase instanceof String ? (String) propBase : null : getString(cellBase, "name");
            }

            final String cachedKey = cellKey;
            final CellFactoryBase cellFactory = cellBase.isFunction() ? new CellFunctionFactory(cellBase, properties) : new CellBuilder(cellBase, cellKey,
                    properties);

            cellFn = (coords, cxt) -> {
                try {
                    return cellFactory.build(coords.row, coords.col, cxt);
                } catch (NSScriptException ex) {
                    ex.capsule = cachedKey;
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            };

            // 'dimension', when present, supplies rows and cols; otherwise they come from the top
            // level. The values are cast to Integer.
            rows = schema.keySet().contains("dimension") ? (Integer) ((Map) schema.get("dimension")).get("rows") : (Integer) schema.get("rows");
            cols = schema.keySet().contains("dimension") ? (Integer) ((Map) schema.get("dimension")).get("cols") : (Integer) schema.get("cols");

            // may be initially absent
            layout = getStringOrDefault(schema, "layout", "cartesian");
            orientation = getStringOrDefault(schema, "orientation", "flat");

            // Handle merged initial schema pin definitions.
            pins = copyMap(schema.hasMember("pins") ? getMap(schema, "pins") : getMap(schema, "inputs"));
        }

        // concrete build with metadata
        private CellMatrix buildCellMatrix() throws ScriptException {
            return new CellMatrix(name, cellFn, rows, cols, pins, layout, orientation, null);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return new CellMatrix(name, cellFn, rows, cols, pins, layout, orientation, null);
        }

    }

    /**
     * Builds cells whose schema is chosen per cell by a JavaScript base function called with the
     * row and column. There is one cached ComponentSet and one topsort per distinct schema key.
     */
    final class CellFunctionFactory extends CellFactoryBase {

        private ScriptObjectMirror cellBase;
        private Map<String, Object> properties;
        private HashMap<String, ComponentSet> cache = new HashMap<>();
        private Map<String, String[]> topsorts = new HashMap<>();

        public CellFunctionFactory(ScriptObjectMirror cellBaseFn, Map<String, Object> properties) throws ScriptException {
            super("cell");
            this.cellBase = cellBaseFn;
            this.properties = properties;
        }

        private Cell buildCell(Object... args) throws ScriptException {
            Integer row = (Integer) args[0];
            Integer col = (Integer) args[1];
            CellMatrix environment = (CellMatrix) args[2];

            String schemaKey = (String) cellBase.call(environment.scope, row, col);

            ComponentSet componentSet;
            if ((componentSet = cache.get(schemaKey)) == null) {
                ScriptObjectMirror child = schemaGet2(schemaKey);
                componentSet = new ComponentSet(child, properties);
                cache.put(schemaKey, componentSet);

                ScriptObjectMirror tob;
                if ((tob = (ScriptObjectMirror) child.get("topsort")) != null) {
                    this.topsorts.put(schemaKey, tob.to(String[].class));
                }
            }

            Vector<CompProto> objects = componentSet.buildComponents();

            Cell cell = new Cell(schemaKey, objects, row, col, componentSet.properties, componentSet.methods, componentSet.locals, controller,
                    componentSet.getTypeCounts());
            cell.setTopsort(topsorts.get(schemaKey));
            return cell;
        }

        @Override
        public Cell build(Object[] args) throws ScriptException {
            Integer row = (Integer) args[0];
            Integer col = (Integer) args[1];
            CellMatrix environment = (CellMatrix) args[2];

            // The base function receives the matrix scope as this and must return a schema key
            // string for the given row and column.
            String schemaKey = (String) cellBase.call(environment.scope, row, col);

            ComponentSet componentSet;
            // A key's schema is fetched, parsed and its topsort recorded once. Every later cell
            // with that key replays the same set.
            if ((componentSet = cache.get(schemaKey)) == null) {
                ScriptObjectMirror child = schemaGet2(schemaKey);
                componentSet = new ComponentSet(child, properties);
                cache.put(schemaKey, componentSet);

                ScriptObjectMirror tob;
                if ((tob = (ScriptObjectMirror) child.get("topsort")) != null) {
                    this.topsorts.put(schemaKey, tob.to(String[].class));
                }
            }

            Vector<CompProto> objects = componentSet.buildComponents();

            // The cell is named after the schema key chosen for it.
            Cell cell = new Cell(schemaKey, objects, row, col, componentSet.properties, componentSet.methods, componentSet.locals, controller,
                    componentSet.getTypeCounts());
            cell.setTopsort(topsorts.get(schemaKey));
            return cell;
        }
    }

    /**
     * Builds every cell from one fixed schema and one topsort read in the constructor.
     */
    final class CellBuilder extends CellFactoryBase {
        private ComponentSet componentSet;
        private Map<String, Object> properties;
        private Map<String, Object> methods;
        private Map<String, Object> locals;
        private String[] topsort;

        public CellBuilder(ScriptObjectMirror schema, String key, Map<String, Object> properties) throws ScriptException {
            super(key);
            componentSet = new ComponentSet(schema, properties);

            methods = componentSet.methods;
            locals = componentSet.locals;
            this.properties = componentSet.properties;

            ScriptObjectMirror tob;
            if ((tob = (ScriptObjectMirror) schema.get("topsort")) != null) {
                this.topsort = tob.to(String[].class);
            }
        }

        private Cell buildCell(Object... args) throws ScriptException {
            Integer row = (Integer) args[0];
            Integer col = (Integer) args[1];
            Vector<CompProto> objects = componentSet.buildComponents();

            Cell cell = new Cell(name, objects, row, col, properties, methods, locals, controller, componentSet.getTypeCounts());
            cell.setTopsort(topsort);
            return cell;
        }

        @Override
        public Cell build(Object[] args) throws ScriptException {
            Integer row = (Integer) args[0];
            Integer col = (Integer) args[1];
            // Each call replays the single ComponentSet, giving new components with shared
            // properties, methods, locals and counts.
            Vector<CompProto> objects = componentSet.buildComponents();

            Cell cell = new Cell(name, objects, row, col, properties, methods, locals, controller, componentSet.getTypeCounts());
            cell.setTopsort(topsort);
            return cell;
        }
    }

    /**
     * Common base that lets the matrix and world factories hold either kind of cell builder.
     */
    abstract class CellFactoryBase extends ComponentBuilder<Cell> {
        public CellFactoryBase(String name) {
            super(name);
        }
    }

    /**
     * Prepares an AgentVector. Its 'base' is resolved to a function-driven or fixed-schema agent
     * factory, wrapped in a callback keyed by index, and stored with the grid size, count, motion
     * and pins.
     */
    final class AgentVectorFactory extends ComponentBuilder {
        private ScriptObjectMirror agentBase;

        private BiFunction<Integer, AgentVector, Agent> agentFn;
        private Integer count;
        private Integer rows;
        private Integer cols;
        private Integer planes;
        private String motion;
        private String display;
        private Map<String, Object> pins;
        private boolean staticAgents;
        private boolean collisions;

        public AgentVectorFactory(ScriptObjectMirror schema, String key, Map<String, Object> properties, EnumMap<CompProto.CompType, Integer> typeCounts)
                throws ScriptException {
            super(key);
            incrementCount(typeCounts, CompType.Simulator);

            // 'base' follows the same rules as 'agentbase' in the world factories, with "Agent" as
            // the key when it is a function.
            Object propBase = schema.get("base");
            String agentKey = null;
            if (propBase instanceof ScriptObjectMirror && ((ScriptObjectMirror) propBase).isFunction()) {
                agentBase = (ScriptObjectMirror) propBase;
                agentKey = "Agent";
            } else {
                agentBase = schemaGet2(propBase);
                agentKey = getString(agentBase, "name") == null ? propBase instanceof String ? (String) propBase : null : getString(agentBase, "name");
            }

            final String cachedKey = agentKey;
            final AgentFactoryBase agentFactory = agentBase.isFunction() ? new AgentFunctionFactory(agentBase, properties) : new AgentBuilder(agentBase,
                    agentKey, properties);

            staticAgents = agentFactory instanceof AgentBuilder;

            // NSScriptException is tagged with the agent schema key and rethrown; other exceptions
            // are printed and give a null agent.
            agentFn = (index, environment) -> {
                try {
                    return agentFactory.build(index, environment);
                } catch (NSScriptException ex) {
                    ex.capsule = cachedKey;
                    throw ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            };

            // These values are cast to Integer and stored in Integer fields, so rows and cols can
            // be null when absent; only planes gets a default, which is 1.
            rows = schema.keySet().contains("dimension") ? (Integer) ((Map) schema.get("dimension")).get("rows") : (Integer) schema.get("rows");
            cols = schema.keySet().contains("dimension") ? (Integer) ((Map) schema.get("dimension")).get("cols") : (Integer) schema.get("cols");
            planes = schema.keySet().contains("dimension") ? (Integer) ((Map) schema.get("dimension")).get("planes") : (Integer) schema.get("planes");
            if (planes == null) {
                planes = 1;
            }
            // motion defaults to "continuous" and display to null; collisions defaults to false
            // through getBoolean.
            motion = schema.keySet().contains("motion") ? getString(schema, "motion") : "continuous";
            display = schema.keySet().contains("display") ? getString(schema, "display") : null;
            collisions = getBoolean(schema, "collisions");
            // count is cast directly to Integer; an absent slot gives null.
            count = (Integer) schema.get("count");

            // Handle merged initial schema pin definitions.
            pins = copyMap(schema.hasMember("pins") ? getMap(schema, "pins") : getMap(schema, "inputs"));
        }

        // concrete build with metadata
        private AgentVector buildAgentVector() throws ScriptException {
            return new AgentVector(name, agentFn, count, rows, cols, planes, pins, motion, display, collisions, staticAgents, null);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return new AgentVector(name, agentFn, count, rows, cols, planes, pins, motion, display, collisions, staticAgents, null);
        }

    }

    /**
     * Builds agents whose schema is chosen per agent. There is one cached ComponentSet and one
     * topsort per distinct schema key.
     */
    final class AgentFunctionFactory extends AgentFactoryBase {

        private ScriptObjectMirror agentBase;

        private Map<String, Object> properties;
        private Map<String, Object> methods;
        private Map<String, Object> locals;
        private HashMap<String, ComponentSet> cache = new HashMap<>();
        private Map<String, String[]> topsorts = new HashMap<>();
        /**
         * methods, locals and this field are overwritten on each build with the values of the set
         * just used.
         */
        private Map<String, Object> agentProperties;

        public AgentFunctionFactory(ScriptObjectMirror agentBase, Map<String, Object> properties) {
            super("agent");
            this.agentBase = agentBase;
            this.properties = properties;
        }

        private Agent buildAgent(Object... args) throws ScriptException {
            Integer index = (Integer) args[0];
            AgentVector environment = (AgentVector) args[1];

            String schemaKey;
            if ((schemaKey = environment.getCreateBase()) == null) {
                schemaKey = (String) agentBase.call(environment.scope, index);
            }

            ComponentSet componentSet;
            if ((componentSet = cache.get(schemaKey)) == null) {
                ScriptObjectMirror child = schemaGet2(schemaKey);
                componentSet = new ComponentSet(child, properties);
                cache.put(schemaKey, componentSet);

                ScriptObjectMirror tob;
                if ((tob = (ScriptObjectMirror) child.get("topsort")) != null) {
                    this.topsorts.put(schemaKey, tob.to(String[].class));
                }
            }

            Vector<CompProto> objects = componentSet.buildComponents();

            methods = componentSet.methods;
            locals = componentSet.locals;
            agentProperties = componentSet.properties;
            Agent agent = new Agent(schemaKey, objects, index, agentProperties, methods, locals, controller, componentSet.getTypeCounts());
            agent.setTopsort(topsorts.get(schemaKey));
            return agent;
        }

        @Override
        public Agent build(Object[] args) throws ScriptException {
            Integer index = (Integer) args[0];
            AgentVector environment = (AgentVector) args[1];

            String schemaKey = null;
            // A create base set on the environment takes precedence over the base function. Only
            // when it is null is the function called with the vector scope as this and the index.
            if ((schemaKey = environment.getCreateBase()) == null) {
                schemaKey = (String) agentBase.call(environment.scope, index);
            }

            ComponentSet componentSet;
            // A key's schema is parsed once; every later agent with that key replays the same set.
            if ((componentSet = cache.get(schemaKey)) == null) {
                ScriptObjectMirror child = schemaGet2(schemaKey);
                componentSet = new ComponentSet(child, properties);
                cache.put(schemaKey, componentSet);

                ScriptObjectMirror tob;
                if ((tob = (ScriptObjectMirror) child.get("topsort")) != null) {
                    this.topsorts.put(schemaKey, tob.to(String[].class));
                }
            }

            Vector<CompProto> objects = componentSet.buildComponents();

            methods = componentSet.methods;
            locals = componentSet.locals;
            agentProperties = componentSet.properties;
            // The agent is named after the schema key chosen for it.
            Agent agent = new Agent(schemaKey, objects, index, agentProperties, methods, locals, controller, componentSet.getTypeCounts());
            agent.setTopsort(topsorts.get(schemaKey));
            return agent;
        }
    }

    /**
     * Builds every agent from one fixed schema. The world factories record that choice as
     * staticAgents.
     */
    final class AgentBuilder extends AgentFactoryBase {
        private Map<String, Object> properties;
        private ComponentSet componentSet;
        private String[] topsort;

        public AgentBuilder(ScriptObjectMirror schema, String key, Map<String, Object> properties) {
            super(key);
            componentSet = new ComponentSet(schema, properties);
            this.properties = componentSet.properties;

            ScriptObjectMirror tob;
            if ((tob = (ScriptObjectMirror) schema.get("topsort")) != null) {
                this.topsort = tob.to(String[].class);
            }
        }

        private Agent buildAgent(Object... args) throws ScriptException {
            Integer index = (Integer) args[0];
            Vector<CompProto> objects = componentSet.buildComponents();
            Agent agent = new Agent(name, objects, index, properties, componentSet.methods, componentSet.locals, controller, componentSet.getTypeCounts());
            agent.setTopsort(topsort);
            return agent;
        }

        @Override
        public Agent build(Object[] args) throws ScriptException {
            Integer index = (Integer) args[0];
            // Each call replays the single ComponentSet, so agents share properties, methods,
            // locals and counts but get their own components.
            Vector<CompProto> objects = componentSet.buildComponents();
            Agent agent = new Agent(name, objects, index, properties, componentSet.methods, componentSet.locals, controller, componentSet.getTypeCounts());
            agent.setTopsort(topsort);
            return agent;
        }
    }

    /**
     * Common base that lets the world and vector factories hold either kind of agent builder.
     */
    abstract class AgentFactoryBase extends ComponentBuilder<Agent> {

        public AgentFactoryBase(String name) {
            super(name);
        }
    }

    // === form inputs ============

    final class SpinnerBuilder extends ComponentBuilder {
        private Map<String, Object> properties;
        private Object exp = null;

        /**
         * Reads the form 'properties' map as stored, not copied, and counts the spinner as
         * Resetable. Toggle, MultiToggle, MultiSpinner, MultiSlider and Slider builders below
         * follow the same pattern.
         */
        public SpinnerBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            // Retrieve form properties
            properties = getMap(schema, "properties");
            // spinners aren't required to add something to the scope.
            if (schema.keySet().contains("exp")) {
                exp = schema.get("exp");
            }
            incrementCount(typeCounts, CompType.Resetable);
        }

        private Spinner buildSpinner() throws ScriptException {
            Spinner spinner = new Spinner(name, properties);
            spinners.add(spinner);
            if (exp != null) {
                spinner.setExp(exp);
            }
            return spinner;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            Spinner spinner = new Spinner(name, properties);
            // Registering the instance in the loader's list is what makes it reachable through
            // Spinner.spinners. An exp is set only when the schema had that key with a non-null
            // value.
            spinners.add(spinner);
            if (exp != null) {
                spinner.setExp(exp);
            }
            return spinner;
        }

    }

    final class ToggleBuilder extends ComponentBuilder {
        private Map<String, Object> properties;
        private Object exp = null;

        /**
         * Reads the form 'properties' map as stored and counts the toggle as Resetable.
         */
        public ToggleBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            // Retrieve form properties
            properties = getMap(schema, "properties");
            // toggles aren't required to add something to the scope.
            if (schema.keySet().contains("exp")) {
                exp = schema.get("exp");
            }
            incrementCount(typeCounts, CompType.Resetable);
        }

        private Toggle buildToggle() throws ScriptException {
            Toggle toggle = new Toggle(name, properties);
            toggles.add(toggle);
            if (exp != null) {
                toggle.setExp(exp);
            }
            return toggle;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            Toggle toggle = new Toggle(name, properties);
            // Each build adds a new toggle to the shared list, so rebuilding a schema adds one
            // entry per instance.
            toggles.add(toggle);
            if (exp != null) {
                toggle.setExp(exp);
            }
            return toggle;
        }

    }

    final class MultiToggleBuilder extends ComponentBuilder {
        private Map<String, Object> properties;
        private Object exp = null;
        private String wrapper = null;

        /**
         * Besides properties and exp, a MultiToggle reads its 'wrapper' string, which may be null.
         */
        public MultiToggleBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            // Retrieve form properties
            properties = getMap(schema, "properties");
            wrapper = (String) schema.get("wrapper");
            // MultiToggles aren't required to add something to the scope.
            if (schema.keySet().contains("exp")) {
                exp = schema.get("exp");
            }
            incrementCount(typeCounts, CompType.Resetable);
        }

        private Toggle buildMultiToggle() throws ScriptException {
            MultiToggle mtoggle = new MultiToggle(name, properties);
            multitoggles.add(mtoggle);
            if (exp != null) {
                mtoggle.setExp(exp);
            }
            mtoggle.setWrapper(wrapper);
            return mtoggle;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            MultiToggle mtoggle = new MultiToggle(name, properties);
            // Registered in multitoggles, not in toggles, and given its wrapper.
            multitoggles.add(mtoggle);
            if (exp != null) {
                mtoggle.setExp(exp);
            }
            mtoggle.setWrapper(wrapper);
            return mtoggle;
        }

    }

    final class MultiSpinnerBuilder extends ComponentBuilder {
        private Map<String, Object> properties;
        private Object exp = null;
        private String wrapper = null;

        /**
         * Reads properties, wrapper and the optional exp, and counts the spinner as Resetable.
         */
        public MultiSpinnerBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            // Retrieve form properties
            properties = getMap(schema, "properties");
            wrapper = (String) schema.get("wrapper");
            // MultiSpinner aren't required to add something to the scope.
            if (schema.keySet().contains("exp")) {
                exp = schema.get("exp");
            }
            incrementCount(typeCounts, CompType.Resetable);
        }

        private Spinner buildMultiSpinner() throws ScriptException {
            MultiSpinner mspinner = new MultiSpinner(name, properties);
            multispinners.add(mspinner);
            if (exp != null) {
                mspinner.setExp(exp);
            }
            mspinner.setWrapper(wrapper);
            return mspinner;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            MultiSpinner mspinner = new MultiSpinner(name, properties);
            // Registered in multispinners and given its wrapper.
            multispinners.add(mspinner);
            if (exp != null) {
                mspinner.setExp(exp);
            }
            mspinner.setWrapper(wrapper);
            return mspinner;
        }

    }

    final class MultiSliderBuilder extends ComponentBuilder {
        private Map<String, Object> properties;
        private Object exp = null;
        private String wrapper = null;

        /**
         * Reads properties, wrapper and the optional exp, and counts the slider as Resetable.
         */
        public MultiSliderBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            // Retrieve form properties
            properties = getMap(schema, "properties");
            wrapper = (String) schema.get("wrapper");
            // MultiSliders aren't required to add something to the scope.
            if (schema.keySet().contains("exp")) {
                exp = schema.get("exp");
            }
            incrementCount(typeCounts, CompType.Resetable);
        }

        private Slider buildMultiSlider() throws ScriptException {
            MultiSlider mslider = new MultiSlider(name, properties);
            multisliders.add(mslider);
            if (exp != null) {
                mslider.setExp(exp);
            }
            mslider.setWrapper(wrapper);
            return mslider;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            MultiSlider mslider = new MultiSlider(name, properties);
            // Registered in multisliders and given its wrapper.
            multisliders.add(mslider);
            if (exp != null) {
                mslider.setExp(exp);
            }
            mslider.setWrapper(wrapper);
            return mslider;
        }

    }

    final class SliderBuilder extends ComponentBuilder {
        private Map<String, Object> properties;
        private Object exp = null;

        /**
         * Reads properties and the optional exp, and counts the slider as Resetable.
         */
        public SliderBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            // Retrieve form properties
            properties = getMap(schema, "properties");
            // Sliders aren't required to add something to the scope.
            if (schema.keySet().contains("exp")) {
                exp = schema.get("exp");
            }
            incrementCount(typeCounts, CompType.Resetable);
        }

        private Slider buildSlider() throws ScriptException {
            Slider slider = new Slider(name, properties);
            sliders.add(slider);
            if (exp != null) {
                slider.setExp(exp);
            }
            return slider;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            Slider slider = new Slider(name, properties);
            // Each build adds the new slider to the list that buildCapsule publishes as
            // Slider.sliders.
            sliders.add(slider);
            if (exp != null) {
                slider.setExp(exp);
            }
            return slider;
        }

    }

    /**
     * Holds the plugin base name, resolved properties, pins, and the multi settings used by
     * Plugin.create.
     */
    final class PluginBuilder extends ComponentBuilder {
        private String base;
        private Map<String, Object> properties;
        private Map<String, Object> pins;
        private boolean multi = false;
        private String wrapper = null;

        public PluginBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            base = getString(schema, "base");
            // 'properties' may be a function, which is called once here. The result is copied, so
            // every plugin this builder creates shares that one snapshot.
            properties = copyMap((Map<String, Object>) resolveFunction(getSubMirror(schema, "properties")));
            pins = copyMap(schema.hasMember("pins") ? getMap(schema, "pins") : getMap(schema, "inputs"));
            // Only a MultiPlugin child sets multi and reads a wrapper; for a Plugin the wrapper
            // stays null.
            if (getType(schema).equals("MultiPlugin")) {
                multi = true;
                wrapper = getString(schema, "wrapper");
            }
            // Counted as a PlugIn.
            incrementCount(typeCounts, CompType.PlugIn);
        }

        private Plugin buildPlugin() throws ScriptException {
            Plugin plugin = Plugin.create(base, name, properties, pins);
            plugin.setMulti(multi);
            plugin.setWrapper(wrapper);
            return plugin;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // Plugin.create chooses the concrete plugin from the base name. Every build returns a
            // new plugin that shares this builder's property and pin maps.
            Plugin plugin = Plugin.create(base, name, properties, pins);
            plugin.setMulti(multi);
            plugin.setWrapper(wrapper);
            return plugin;
        }
    }

    // === low level inputs ====================================

    final class CodeChipBuilder extends ComponentBuilder {
        private JSObject method;
        private Object[] inputs;
        private String methodName;

        /**
         * Resolves the inputs and the method once. Every CodeChip built later shares the same
         * method object and input array.
         */
        public CodeChipBuilder(ScriptObjectMirror schema, String key, Map<String, Object> methods, EnumMap<CompProto.CompType, Integer> typeCounts)
                throws ScriptException {
            super(key);

            // Retrieve input variables
            Object[] in = null;
            // With no 'inputs' key the chip has no inputs. A present array is converted to
            // Object[] and its elements are copied into inputs.
            if (!schema.keySet().contains("inputs")) {
                in = new Object[0];
            } else {
                Object tmp = schema.get("inputs");
                if (tmp instanceof ScriptObjectMirror) {
                    in = ((ScriptObjectMirror) tmp).to(Object[].class);
                }
            }

            inputs = new Object[in.length];
            for (int i = 0; i < in.length; i++) {
                inputs[i] = in[i];
            }

            // Retrieve and cache the method to execute.
            this.method = (JSObject) methods.get(getString(schema, "method"));
            // The method name is kept as well as the function it names. A name not found in
            // methods leaves method null.
            methodName = getString(schema, "method");
            incrementCount(typeCounts, CompType.Resetable);
        }

        private CodeChip buildCodeChip() throws ScriptException {
            return new CodeChip(name, method, inputs, methodName);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // Counted as Resetable when this builder was constructed, not on each build.
            return new CodeChip(name, method, inputs, methodName);
        }
    }

    /**
     * Adapts a ClockedChip child into a ComponentSet child. It reads the base schema, clock array
     * and pins once, then delegates every build to one ClockedChipFactory.
     */
    final class ClockedChipWrapper extends ComponentBuilder {
        private ClockedChipFactory factory;

        public ClockedChipWrapper(ScriptObjectMirror schema, String key, Map<String, Object> properties, EnumMap<CompProto.CompType, Integer> typeCounts)
                throws ScriptException {
            super(key);
            ScriptObjectMirror capsuleChild;
            // 'base' names the capsule schema to run and is fetched through schemaGet.
            capsuleChild = schemaGet2(schema.get("base"));
            // The 'clock' slot must be an array. Its elements are handed to ClockParams as they
            // are.
            Object[] clockParams = ((ScriptObjectMirror) schema.get("clock")).to(Object[].class);
            ClockParams params = new ClockParams(clockParams);
            // Handle merged initial schema pin definitions.
            Map<String, Object> inPins = schema.hasMember("pins") ? getMap(schema, "pins") : getMap(schema, "inputs");
            incrementCount(typeCounts, CompType.Simulator);
            // Create a generator which prepares all the components.
            // The ClockedChip is built from this object.
            factory = new ClockedChipFactory(capsuleChild, key, properties, inPins, params, (String) schema.get("base"));
        }

        private ClockedChip buildClockedChip() throws ScriptException {
            return factory.buildClockedChip();
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // Each build gives a new ClockedChip with freshly built components.
            return factory.buildClockedChip();
        }
    }

    /**
     * Adapts a Chip child into a nested Capsule, using the schema named by 'base' with the chip's
     * pins as InPin overrides.
     */
    final class ChipBuilder extends ComponentBuilder {
        private CapsuleFactory factory;

        public ChipBuilder(ScriptObjectMirror schema, String key, Map<String, Object> properties, EnumMap<CompProto.CompType, Integer> typeCounts)
                throws ScriptException {
            super(key);
            ScriptObjectMirror capsuleChild;
            // The base schema is fetched once. Its InPins are overwritten during each of this
            // chip's first builds, so other chips using the same base schema see their own values
            // restored or overridden in turn.
            capsuleChild = schemaGet2(schema.get("base"));
            // Handle merged initial schema pin definitions.
            Map<String, Object> inPins = schema.hasMember("pins") ? getMap(schema, "pins") : getMap(schema, "inputs");
            incrementCount(typeCounts, CompType.Simulator);
            // Create a generator which prepares all the components.
            // The Capsule is built from this object.
            factory = new CapsuleFactory(capsuleChild, key, properties, inPins, (String) schema.get("base"));
        }

        private Capsule buildCapsule() throws ScriptException {
            return factory.buildCapsule();
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // Each call replays the chip's ComponentSet and returns a new Capsule.
            return factory.buildCapsule();
        }
    }

    /**
     * Stores the discrete state's initial value, size, state names, group and next expression as
     * read, and counts it as Initializable.
     */
    final class DiscreteStateBuilder extends ComponentBuilder {
        private Object initial;
        private Object stateSize;
        private Object stateNames;
        private String dsGroup;
        private Object next;

        public DiscreteStateBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            initial = schema.get("initial");
            stateSize = schema.get("stateSize");
            stateNames = schema.get("stateNames");
            dsGroup = getString(schema, "dsGroup");
            next = schema.get("next");

            incrementCount(typeCounts, CompType.Initializable);
        }

        private void declareEnumeration() throws ScriptException {
            ArrayList<Object> enums = new ArrayList<Object>();
            ScriptObjectMirror array = (ScriptObjectMirror) stateNames;
            String a0 = (String) array.getSlot(0);

            if (enumValues.containsKey(a0)) {
                // Reuse the values if this enumeration was declared before.
                for (int j = 0; j < array.size(); j++) {
                    String symbol = (String) array.getSlot(j);
                    Object value = enumValues.get(symbol);
                    enums.add(value);
                }
            } else {
                StringBuffer buffer = new StringBuffer();
                buffer.append("[");
                for (int i = 0; i < array.size(); i++) {
                    buffer.append(String.format("\"%s\"", array.getSlot(i)));
                    buffer.append((i < array.size() - 1) ? "," : "]");
                }
                String engName = this.name + "_";
                String cmd = String.format("var %s = new Enumeration(\"%s\", %s);", engName, engName, buffer.toString());
                Engine.eval(cmd);

                // Declare each value globally and cache it.
                for (int j = 0; j < array.size(); j++) {
                    String symbol = (String) array.getSlot(j);
                    Object value = Engine.eval(String.format("%s.%s", engName, symbol));
                    enumValues.put(symbol, value);
                    Engine.putGlobal(symbol, value);
                    enums.add(value);
                }
            }
        }

        private DiscreteState buildDiscreteState() throws ScriptException {
            return new DiscreteState(name, initial, stateSize, stateNames, dsGroup, next);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // Each build creates a new DiscreteState from the stored values.
            return new DiscreteState(name, initial, stateSize, stateNames, dsGroup, next);
        }
    }

    /**
     * Stores the event's condition, optional action, timing and multi flag. The timing decides
     * which count it adds.
     */
    final class EventBuilder extends ComponentBuilder {
        private Object exp;
        private Object action = null;
        private String when;
        private Boolean multi;

        public EventBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            exp = schema.get("exp");
            Object trigger = schema.get("action");
            if (trigger != null) {
                action = trigger;
            }
            when = getString(schema, "when");
            multi = getBoolean(schema, "multi");
            // Only the value "pre" counts as a pre-event; a missing 'when' or any other value
            // counts as a post-event.
            if (when != null && when.equals("pre")) {
                incrementCount(typeCounts, CompType.Preevt);
            } else {
                incrementCount(typeCounts, CompType.Postevt);
            }
        }

        private Event buildEvent() throws ScriptException {
            Event event = new Event(name, when, multi);
            event.setExp(exp);
            event.setAction(action);
            return event;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // Each event gets the same exp and action objects, set after construction.
            Event event = new Event(name, when, multi);
            event.setExp(exp);
            event.setAction(action);
            return event;
        }
    }

    /**
     * Stores the command's expression and timing, and whether it runs as JavaScript.
     */
    final class CommandBuilder extends ComponentBuilder {
        private Object exp;
        private String when;
        private Boolean js = true;

        public CommandBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            // js is false only when 'language' is present and equals "R". A missing language or
            // "js" gives true. The language value must be a string when present.
            js = !schema.hasMember("language") || !getString(schema, "language").equals("R");
            exp = schema.get("exp");
            when = getString(schema, "when");
            // As for events, only "pre" counts as a pre-command and anything else as a
            // post-command.
            if (when != null && when.equals("pre")) {
                incrementCount(typeCounts, CompType.Precom);
            } else {
                incrementCount(typeCounts, CompType.Postcom);
            }
        }

        private Command buildCommand() throws ScriptException {
            Command command = new Command(name, when);
            command.setJS(js);
            command.setExp(exp);
            return command;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // The language flag is set before the expression.
            Command command = new Command(name, when);
            command.setJS(js);
            command.setExp(exp);
            return command;
        }
    }

    /**
     * The generic type argument tells ConverterBuilder to construct an OutPin. The schema 'exp' is
     * its expression.
     */
    final class OutPinBuilder extends ConverterBuilder<OutPin> {
        public OutPinBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            setInitialExp(schema.get("exp"));
        }
    }

    /**
     * For an InPin, the exp read here has already been replaced by buildComponents with the
     * owner's pin value, or restored from 'oexp'.
     */
    final class InPinBuilder extends ConverterBuilder<InPin> {
        public InPinBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            setInitialExp(schema.get("exp"));
        }
    }

    /**
     * Builds a Property from a Store child's 'initial' value instead of from an expression.
     */
    final class PropertyStoreBuilder extends ComponentBuilder {
        private Object initial;

        public PropertyStoreBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            // Counted as Initializable, unlike a PropertyBuilder, which ConverterBuilder counts as
            // Resetable.
            incrementCount(typeCounts, CompType.Initializable);
            initial = schema.get("initial");
        }

        private Property buildProperty() throws ScriptException {
            Property property = new Property(name);
            property.setInitial(initial);
            return property;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // The initial value is set on each new Property.
            Property property = new Property(name);
            property.setInitial(initial);
            return property;
        }
    }

    /**
     * Builds Property converters either from a Property child's schema or from a raw value in a
     * schema's properties map.
     */
    final class PropertyBuilder extends ConverterBuilder<Property> {
        public PropertyBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            setInitialExp(schema.get("exp"));
        }

        /**
         * Used for the entries of a schema's properties map: the value itself, whatever its type,
         * becomes the expression.
         */
        public PropertyBuilder(Object exp, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            setInitialExp(exp);
        }
    }

    /**
     * Builds Term converters. A term may carry a graph instead of a plain exp, and that graph's
     * points are either given inline or loaded from a file at run time.
     */
    final class TermBuilder extends ConverterBuilder<Term> {
        private boolean constant = false;
        private boolean external = false;
        private boolean isGraph = false;
        private boolean loadAtRuntime = false;
        private String file;
        private Double[] xValues;
        private Double[] yValues;
        private String graphType = null;

        public TermBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            constant = getBoolean(schema, "constant");
            external = getBoolean(schema, "external");
            isGraph = getBoolean(schema, "isGraph");
            // For a graph term, the expression and graph type come from the 'graph' map, and the
            // term's own 'exp' slot is ignored.
            if (isGraph) {
                Map<String, Object> graph = getMap(schema, "graph");
                graphType = (String) graph.get("type");
                setInitialExp(graph.get("exp"));

                Boolean lar;
                // loadAtRuntime defaults to false. In that case the 'x' and 'y' arrays are
                // converted to Double[] now; otherwise only the file name is kept.
                loadAtRuntime = (lar = (Boolean) graph.get("loadAtRuntime")) == null ? false : lar;
                if (!loadAtRuntime) {
                    xValues = ((ScriptObjectMirror) graph.get("x")).to(Double[].class);
                    yValues = ((ScriptObjectMirror) graph.get("y")).to(Double[].class);
                } else {
                    file = (String) graph.get("file");
                }
            } else {
                setInitialExp(schema.get("exp"));
            }
        }

        private Term buildTerm(Object... args) throws ScriptException {
            // The base builder creates the Term by reflection and sets its expression. The flags
            // and graph are applied afterwards.
            Term t = super.buildConverter(args);
            // apply modifiers
            t.setConstant(constant);
            t.setExternal(external);
            if (isGraph) {
                if (loadAtRuntime) {
                    t.setGraph(file, graphType);
                } else {
                    t.setGraph(xValues, yValues, graphType);
                }
            }
            return t;
        }

        @Override
        public Term buildConverter(Object... args) throws ScriptException {
            return buildTerm(args);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return buildTerm(args);
        }
    }

    /**
     * Builds a Flow between two named iterables. The names are resolved only at build time,
     * against the instances of the current buildComponents call.
     */
    final class FlowBuilder extends ComponentBuilder {
        private String input;
        private String output;
        private Object exp;
        private boolean uniflow;

        public FlowBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key);
            input = getString(schema, "input");
            output = getString(schema, "output");
            exp = schema.get("exp");
            // uniflow defaults to false when absent.
            uniflow = getBoolean(schema, "uniflow");
            incrementCount(typeCounts, CompType.Resetable);
        }

        /**
         * args[0] must be the preprocs map built in the same call. A name missing from it, such as
         * a Variable or QVector, gives null for that side of the flow.
         */
        public final Flow buildFlow(Object... args) throws ScriptException {
            @SuppressWarnings("unchecked")
            Map<String, StockLike> stocks = (Map<String, StockLike>) args[0];
            StockLike inputStock = stocks.get(input);
            StockLike outputStock = stocks.get(output);

            Flow flow = new Flow(name, inputStock, outputStock);
            flow.setExp(exp);
            flow.setUniflow(uniflow);
            return flow;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // build must receive the preprocs map as its first argument, just as buildFlow does.
            return buildFlow(args);
        }

    }

    /**
     * Builds CVector iterables. Unlike the other vector builders it sets no expression, only
     * initial, nonNegative, history and count.
     */
    final class CVectorBuilder extends IterableBuilder<CVector> {
        private int count = 1;

        public CVectorBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            Object nnq = schema.get("nonNegative");
            Object history = schema.get("history");
            setInitial2(schema.get("initial"));
            setNonNegative(nnq);
            setHistory(history);
            Object cnt = schema.get("count");
            // count defaults to 1 when absent and is truncated to int.
            count = cnt == null ? 1 : ((Number) cnt).intValue();
        }

        public final CVector buildCVector(Object... args) throws ScriptException {
            // The base builder constructs the vector reflectively; the count is applied on top.
            CVector v = super.buildIterable(args);
            v.setCount(count);
            return v;
        }

        /**
         * Overridden so the first pass and rebuilds, which call buildCVector, and generic callers
         * of buildIterable get the same result.
         */
        @Override
        public CVector buildIterable(Object[] args) throws ScriptException {
            return buildCVector(args);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return buildCVector(args);
        }
    }

    /**
     * Builds a Sequence whose 'next' slot serves as its expression.
     */
    final class SequenceBuilder extends IterableBuilder<Sequence> {

        public SequenceBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            setInitial2(schema.get("initial"));
            setExp2(schema.get("next"));
        }
    }

    /**
     * Builds a Chain from 'initial', 'exp', 'nonNegative' and 'history'.
     */
    final class ChainBuilder extends IterableBuilder<Chain> {

        public ChainBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            setInitial2(schema.get("initial"));
            Object exp = schema.get("exp");
            // A missing exp becomes 0.0.
            exp = exp == null ? 0. : exp;
            setExp2(exp);
            Object nn = schema.get("nonNegative");
            Object history = schema.get("history");
            setNonNegative(nn);
            setHistory(history);
        }
    }

    /**
     * Builds QMatrix iterables using 'next' as the expression, with a size that defaults to one
     * row and one column.
     */
    final class QMatrixBuilder extends IterableBuilder<QMatrix> {
        private int rows;
        private int cols;

        public QMatrixBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            Object next = schema.get("next");
            setInitial2(schema.get("initial"));
            setExp2(next);
            Object nonNegative = schema.get("nonNegative");
            Object history = schema.get("history");
            setNonNegative(nonNegative);
            setHistory(history);
            Object r = schema.get("rows");
            Object c = schema.get("cols");
            // Absent 'rows' or 'cols' give 1, so a schema without them builds a 1 by 1 matrix.
            rows = r == null ? 1 : ((Number) r).intValue();
            cols = c == null ? 1 : ((Number) c).intValue();
        }

        public final QMatrix buildQMatrix(Object... args) throws ScriptException {
            // The size is applied after reflective construction.
            QMatrix m = super.buildIterable(args);
            m.setRows(rows);
            m.setCols(cols);
            return m;
        }

        @Override
        public QMatrix buildIterable(Object[] args) throws ScriptException {
            return buildQMatrix(args);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return buildQMatrix(args);
        }
    }

    /**
     * Builds QVector iterables using 'next' as the expression and a count that defaults to 1.
     */
    final class QVectorBuilder extends IterableBuilder<QVector> {
        private int count = 1;

        public QVectorBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            Object next = schema.get("next");
            setInitial2(schema.get("initial"));
            setExp2(next);
            Object nonNegative = schema.get("nonNegative");
            Object history = schema.get("history");
            setNonNegative(nonNegative);
            setHistory(history);
            Object c = schema.get("count");
            count = c == null ? 1 : ((Number) c).intValue();
        }

        public final QVector buildQVector(Object... args) throws ScriptException {
            // The count is applied after reflective construction.
            QVector v = super.buildIterable(args);
            v.setCount(count);
            return v;
        }

        @Override
        public QVector buildIterable(Object[] args) throws ScriptException {
            return buildQVector(args);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return buildQVector(args);
        }
    }

    /**
     * Builds SMatrix iterables, which are either stock-like, driven by 'prime', or driven by
     * 'next'.
     */
    final class SMatrixBuilder extends IterableBuilder<SMatrix> {
        private int rows;
        private int cols;
        private boolean stockish = true;

        public SMatrixBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            // stockish aspect
            Object next = schema.get("prime");
            // 'prime' takes precedence and keeps stockish true. Only when 'prime' is absent and
            // 'next' is present does stockish become false. With neither, stockish stays true and
            // the expression is null.
            if (next == null) {
                next = schema.get("next");
                if (next != null) {
                    stockish = false;
                }
            }

            setInitial2(schema.get("initial"));
            setExp2(next);
            Object nonNegative = schema.get("nonNegative");
            Object history = schema.get("history");
            setNonNegative(nonNegative);
            setHistory(history);
            Object r = schema.get("rows");
            Object c = schema.get("cols");
            // Absent 'rows' or 'cols' give 1.
            rows = r == null ? 1 : ((Number) r).intValue();
            cols = c == null ? 1 : ((Number) c).intValue();
        }

        public final SMatrix buildSMatrix(Object... args) throws ScriptException {
            // Size and stockish are applied after reflective construction.
            SMatrix m = super.buildIterable(args);
            m.setRows(rows);
            m.setCols(cols);
            m.setStockish(stockish);
            return m;
        }

        @Override
        public SMatrix buildIterable(Object[] args) throws ScriptException {
            return buildSMatrix(args);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return buildSMatrix(args);
        }
    }

    /**
     * Builds SVector iterables, choosing between 'prime' and 'next' as SMatrixBuilder does, with a
     * count that defaults to 1.
     */
    final class SVectorBuilder extends IterableBuilder<SVector> {
        private int count = 1;
        private boolean stockish = true;

        public SVectorBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);

            // stockish aspect
            Object next = schema.get("prime");

            // For example, {next: f} gives stockish false with f as the expression, while {prime:
            // g, next: f} gives stockish true with g.
            if (next == null) {
                next = schema.get("next");

                if (next != null) {
                    stockish = false;
                }
            }

            setInitial2(schema.get("initial"));
            setExp2(next);
            Object nonNegative = schema.get("nonNegative");
            Object history = schema.get("history");
            setNonNegative(nonNegative);
            setHistory(history);
            Object c = schema.get("count");
            count = c == null ? 1 : ((Number) c).intValue();
        }

        public final SVector buildSVector(Object... args) throws ScriptException {
            // Count and stockish are applied after reflective construction.
            SVector v = super.buildIterable(args);
            v.setCount(count);
            v.setStockish(stockish);

            return v;
        }

        @Override
        public SVector buildIterable(Object[] args) throws ScriptException {
            return buildSVector(args);
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            return buildSVector(args);
        }
    }

    /**
     * Builds a Stock from a Variable child, using its 'prime' slot as the expression.
     */
    final class VariableBuilder extends IterableBuilder<Stock> {

        public VariableBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            setInitial2(schema.get("initial"));
            setExp2(schema.get("prime"));
            Object nn = schema.get("nonNegative");
            Object history = schema.get("history");
            setNonNegative(nn);
            setHistory(history);
        }
    }

    /**
     * Builds a Stock from 'initial', 'exp', 'nonNegative' and 'history'.
     */
    final class StockBuilder extends IterableBuilder<Stock> {

        public StockBuilder(ScriptObjectMirror schema, String key, EnumMap<CompProto.CompType, Integer> typeCounts) throws ScriptException {
            super(key, typeCounts);
            setInitial2(schema.get("initial"));
            Object exp = schema.get("exp");
            // A missing exp becomes 0.0, as for chains.
            exp = exp == null ? 0. : exp;
            setExp2(exp);
            Object nn = schema.get("nonNegative");
            Object history = schema.get("history");
            setNonNegative(nn);
            setHistory(history);
        }
    }

    // General purpose Converter builders
    abstract class ConverterBuilder<T extends Converter> extends ComponentBuilder {
        /**
         * Set after construction through setInitialExp and applied to every converter built.
         */
        private Object initialExp;
        /**
         * The concrete converter class, found from the subclass's generic type argument; for
         * example, InPinBuilder resolves it to InPin.
         */
        private Class<T> type;

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public ConverterBuilder(String key, EnumMap typeCounts) {
            super(key);
            incrementCount(typeCounts, CompType.Resetable);
            // The type argument is read from the runtime subclass, so only a subclass that fixes
            // T, such as OutPinBuilder, resolves a usable class.
            Type[] types = ReflectionUtil.getParameterizedTypes(this);

            try {
                type = (Class<T>) ReflectionUtil.getClass(types[0]);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NSScriptException ex) {
                throw ex;
            }
        }

        public final void setInitialExp(Object exp) throws ScriptException {
            initialExp = exp;
        }

        /**
         * Creates the converter through its public one-argument String constructor and sets the
         * stored expression. Reflection failures are printed and rethrown as a RuntimeException
         * carrying the builder name.
         */
        public T buildConverter(Object... args) throws ScriptException {
            Converter c = null;
            try {
                c = type.getConstructor(String.class).newInstance(this.name);
                c.setExp(initialExp);
                return (T) c;
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                    | SecurityException e) {
                e.printStackTrace();
                throw new RuntimeException(this.name, e);
            } catch (NSScriptException ex) {
                throw ex;
            }
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // build and buildConverter give the same result, so a converter can be built through
            // either one.
            return buildConverter(args);
        }
    }

    // General purpose iterable builders aid in object creation and the builder pattern
    abstract class IterableBuilder<T extends MIRITO.comp.Iterable<?>> extends ComponentBuilder {
        /**
         * The initial value and expression are stored as given and passed to every iterable built.
         */
        private Object initial;
        private Object exp;
        /**
         * nonNegative defaults to false and history to 0 until the setters below supply schema
         * values.
         */
        private boolean nonNegative = false;
        private int history = 0;
        /**
         * The concrete iterable class, found from the subclass's generic type argument; for
         * example, StockBuilder resolves it to Stock.
         */
        private Class<T> type;

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public IterableBuilder(String key, EnumMap typeCounts) {
            super(key);
            incrementCount(typeCounts, CompType.Initializable);

            Type[] types = ReflectionUtil.getParameterizedTypes(this);

            try {
                type = (Class<T>) ReflectionUtil.getClass(types[0]);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NSScriptException ex) {
                throw ex;
            }
        }

        public final void setInitial2(Object initialExp) throws ScriptException {
            this.initial = initialExp;
        }

        public final void setExp2(Object exp) throws ScriptException {
            this.exp = exp;
        }

        public final void setNonNegative(Object nonNegative) {
            // A null value gives false; any other value must be a Boolean.
            this.nonNegative = nonNegative == null ? false : (Boolean) nonNegative;
        }

        public final void setHistory(Object history) {
            // A null value gives 0; any other value must be an Integer.
            this.history = history == null ? 0 : (Integer) history;
        }

        /**
         * Creates the iterable through its public one-argument String constructor and applies the
         * stored settings. A reflection failure is printed and the method returns null, which
         * buildComponents later removes.
         */
        public T buildIterable(Object... args) throws ScriptException {
            MIRITO.comp.Iterable i = null;
            try {
                i = (MIRITO.comp.Iterable) type.getConstructor(String.class).newInstance(this.name);
                i.setInitial(initial);
                i.setExp(exp);
                i.setNonNegative(nonNegative);
                i.setHistory(history);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                    | SecurityException e) {
                e.printStackTrace();
            } catch (NSScriptException ex) {
                throw ex;
            }
            return (T) i;
        }

        @Override
        public Object build(Object[] args) throws ScriptException {
            // build and buildIterable give the same result, so generic callers receive a fully
            // configured iterable.
            return buildIterable(args);
        }
    }

    // generic processor of parse tree scopes
    abstract class ComponentBuilder<T> {
        /**
         * The child's key in its schema, or a fixed label such as "agent" or "cell" for the
         * function-driven factories. The concrete builders pass it to the objects they create.
         */
        protected String name;

        public ComponentBuilder(String name) {
            this.name = name;
        }

        /**
         * Subclasses define what the arguments mean. FlowBuilder expects the preprocs map, cell
         * factories expect a row, a column and the matrix, and most builders ignore them.
         */
        public abstract T build(Object... args) throws ScriptException;

        @Override
        public String toString() {
            // Used for debugging output; a builder named "rate" prints as [*rate*].
            return String.format("[*%s*]", this.name);
        }
    }

}
