package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.Primops;
import MIRITO.comp.util.Controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A Simulator is one of: Capsule, Agent, Cell, SimWorld, or NodeNetwork. A
 * Simulator is also a CompProto (component prototype), a node on the containment
 * tree.
 */
public abstract class Simulator extends CompProto {

    public static final double PI2 = Math.PI * 2., PI = Math.PI;
    protected Controller controller = null;
    protected Clock clock = null;
    public NSScope scope = null;
    public ScriptContext scriptContext;

    protected boolean silent = false;

    public Simulator(String name) {
        super(name);//todo add name checking compliant with identifiers
    }


    /**
     * r must be positive. Example: wrap(-3, 5) adds 5 once to get 2, and 2 % 5 = 2.
     */
    public static double wrap(double x, int r) {
        while (x < 0) x += r;
        return x % r;
    }


    /**
     * Result lies in (-PI, PI]. Example: 4 rad becomes 4 - 2*PI, about -2.28.
     */
    public static double normalize(double t) {
        while (t < 0) t += PI2;
        t %= PI2;
        return t > PI ? t - PI2 : t;
    }

    public interface NodeContainer { // for printMatrix
        void connectNodes();
    }

    public enum SimType {
        CAPSULE, AGENT, CELL, CUBE, AGENTVECTOR, CELLMATRIX, CELLMATRIX3D, SIMWORLD,
        NODE, NODENETWORK, NETWORLD
    }

    public abstract SimType getSimType();

    public interface AgentWorld {
        void houseAgent(Agent a);

        boolean isHex();

        String getOrient();
    }

   abstract public void reset(Clock clock)throws ScriptException;

    public void addGlobal() {
        Engine.putGlobal("main", this);
        Engine.putGlobal("main$", scope);
        Engine.putGlobal("$", scope);
        Engine.putGlobal("mscope", scope);
    }

    abstract public void iterate() throws ScriptException;

    /**
     * Initializes the Simulator with a variable-passing mechanism that presents
     * the "global" variable scope, through swapping of approved local variables.
     */
    protected void initScope() {
        // One scope per simulator; every script run for this simulator reads and writes it
        // directly.
        scope = NSScope.createScope(this);//model scope shared by all parts
        put("self", scope);
        scope.put("this", scope);
        scope.put("self", scope);//note this cannot be overriden
        scope.put("Self", this);
        scope.put("_cap_", this);
        // this rebinding of global when capsule without running from main
        scriptContext = new SimpleScriptContext();
        // Locals resolve in this simulator's scope first, then in the engine globals; the reader
        // and writers are shared with the engine.
        scriptContext.setBindings(scope, ScriptContext.ENGINE_SCOPE);//direct tie
        scriptContext.setBindings(Engine.global, ScriptContext.GLOBAL_SCOPE);
        scriptContext.setReader(Engine.context.getReader());
        scriptContext.setWriter(Engine.context.getWriter());
        scriptContext.setErrorWriter(Engine.context.getErrorWriter());
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public void preProcess(double time) throws ScriptException {
    }

    public void postProcess(double time) throws ScriptException {
    }

    abstract public void terminate() throws ScriptException;

    public void stop() throws ScriptException {
    }

    public void restart() {
    }

    public void rPublish() {
    }

    /* gencode define case: public void changeParamater...
     * generate in init */
    public abstract void changeParameter(String paramName, Object newValue)
        throws ScriptException;

    /**
     * Searches for all instances of a simulator
     *
     * @param wrapName Simulator canonical name
     * @param instanceList ArrayList with Simulator collections at each level
     */
    public abstract void findWrapper(String wrapName,
                                     ArrayList<Simulator> instanceList);


    /**
     * p must alternate String key and value; an odd length throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    protected void saveProps(Object... p) {
        for (int count = 0; count < p.length; count += 2) {
            String key = (String) p[count];
            put(key, p[count + 1]);
        }
    }

    protected Object primFix(Object fun) {
        return primFix(fun, this);
    }

    /**
     * fun is treated as a script function that builds the real primitive when given self; anything
     * that is not such a function, or whose call throws, is returned unchanged.
     */
    protected Object primFix(Object fun, Object self) {
        try {
            ScriptObjectMirror som = (ScriptObjectMirror) fun;
            return som.call(this, self);
        } catch (Exception ex) {
            return fun;
        }
    }


    public void savePrimops0(String[] primops) throws ScriptException {
        for (String pri : primops) {
            put(pri, Primops.get(pri));
        }
    }

    public void savePrimop(String name, Object p) throws ScriptException {
        put(name, primFix(Primops.get(name), p));
    }

    public void savePrimops(String[] primops) throws ScriptException {
        switch (getSimType()) {
            // out primitives for canonical children

            case CELL:
            case CELLMATRIX:
                for (String pri : primops) {
                    put(pri, primFix(Primops.get_cm(pri)));
                }
                break;
            case AGENT:
            case AGENTVECTOR:
                for (String pri : primops) {
                    put(pri, primFix(Primops.get_av(pri)));
                }
                break;
            case CUBE: // todo cube
            case CELLMATRIX3D:
                for (String pri : primops) {
                    put(pri, primFix(Primops.get_cu(pri)));
                }
                break;
            case NODE:
            case NODENETWORK:
                for (String pri : primops) {
                    put(pri, primFix(Primops.get_nn(pri)));
                }
                break;
            // out primitives for containers of cannonical
            case SIMWORLD:
                for (String pri : primops) {
                    Object prim = Primops.get_av(pri);
                    if((prim) == null) {
                        prim = Primops.get_cm(pri);
                    }
                    if(prim != null)
                        put(pri, primFix(prim));
                }
                break;
            case NETWORLD:
                for (String pri : primops) {
                    Object prim = Primops.get_av(pri);
                    if(prim == null) {
                        prim = Primops.get_nn(pri);
                    }
                    if(prim != null)
                        put(pri, primFix(prim));
                }
                break;
            default:
                for (String pri : primops) {
                    put(pri, Primops.get(pri));
                }
                break;
        }
    }

    /**
     * Sums the hash codes of all entries that are neither Simulators nor Maps.
     * @return Sum of elements' hash codes
     */
    public int hashCode() {
        // Simulator and Map values are skipped so parents, children and scopes do not feed the
        // hash; key and value hashes are XORed, then summed.
        int hashCode = 0;
        for (String k : keySet()) {
            Object o = get(k);
            // don't recurse up the simulation containment tree
            if (o instanceof Simulator || o instanceof Map) continue;
                hashCode += Objects.hashCode(k) ^ Objects.hashCode(o);
        }
        return hashCode;
    }

    public void setResetting(boolean resetting) {
        if (scope != null) {
            scope.put("resetting", resetting);
        }
    }

    /**
     * One saved context only, so swapIn and swapOut must be paired and not nested on the same
     * simulator.
     */
    protected ScriptContext holdContext;

    public void swapIn() {
        holdContext = Engine.getContext();
        Engine.setContext(scriptContext);
    }

    public void swapOut() {
        Engine.setContext(holdContext);
    }

    @Override
    public CompType getCompType() {
        return CompType.Simulator;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean s) {
        silent = s;
    }

    public Clock getClock() {
        return clock;
    }

    /**
     * The list starts at the immediate parent and climbs to the root, which comes last.
     */
    public static Collection<Simulator> taxonomy(CompProto cp) {
        // return wrapper hierarchy, all parents, all way up
        // to main capsule. first element, most general
        Simulator p = cp.getImmediateParent();
        ArrayList<Simulator> wrapperList = new ArrayList<>();
        taxonomy1(p, wrapperList);
        return wrapperList;
    }

    private static void taxonomy1(Simulator c, ArrayList<Simulator> wrapperList) {
        while (c != null) {
            wrapperList.add(c);
            c = c.getImmediateParent();
        }
    }

    /* quick size method used in display
    *  todo getPositions()
    *  todo getValue(column)
    * */
    public Integer getSize() {
        return 0;
    }
}
