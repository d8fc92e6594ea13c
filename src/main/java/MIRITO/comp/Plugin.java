/*
 * Base class for script-configured plugins: create finds a subclass by name through reflection and
 * calls its (String, Map, Map) constructor, and subclasses then declare their pins and terms
 * through init or pinSetup. The constructor's property map supplies the ordering numbers seq (or
 * sequence) and level, and getProp reads any other entry. Of the lifecycle hooks, only reset does
 * anything here: it keeps the clock that getErrorReporter later reads, so reset must run before
 * errors are reported. defunc turns script functions and arrays into plain values.
 */
package MIRITO.comp;

import MIRITO.Clock;
import MIRITO.NSScope;
import MIRITO.comp.util.Controller;
import MIRITO.util.JNSTools;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class Plugin extends CompProto {

	static public Vector<String> compTypes = new Vector<>();
	protected String kind;
	protected Map<String, Object> properties = null;
	protected Pin[] pins;
	protected Simulator parent;
	protected Integer seqNo = -1;
	protected Integer levNo = 0;
	protected String pid;
	protected String wrapper = null;
	protected Converter[] comps;
	protected Clock clock;
	protected boolean multipin = false;
	private SecureRandom random = new SecureRandom();

	public enum PType {
		COMP, DISPLAY
	};

	/**
	 * Reads a public static field named ptype from the runtime class; if it is missing or
	 * unreadable, the plugin counts as DISPLAY.
	 */
	public PType getPType() {
		try {
			return (PType) this.getClass().getField("ptype").get(null);

		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
		}
		;
		return PType.DISPLAY;
	}

	/**
	 * Pairs a cell id with either a number or a color spec; toString gives e.g. c1::0.500000 or
	 * c1::red, and val stays -1 when only a color is given.
	 */
	static public class CellPair {
		public CellPair(String indexx, double vx) {
			this.id = indexx;
			val = vx;
		}

		public CellPair(String indexx, String colorSpec) {
			this.id = indexx;
			this.colorSpec = colorSpec;
		}

		public String id;
		public String colorSpec = null;
		public double val = -1.;

		public String toString() {
			return colorSpec == null ? String.format("%s::%f", id, val) : String.format("%s::%s", id, colorSpec);
		}
	}

	public boolean isPost() {
		return true;
	}

	public Plugin(String name, String kind) {
		this(name, kind, null);
	}

	public Plugin(String name, String kind, Map<String, Object> props) {
		super(name);
		this.kind = kind;
		properties = props;
		this.pid = nextSessionId();
		if (props == null)
			return;
		// seq wins over sequence when both are present; either defaults to -1, and level defaults
		// to 0.
		if (properties.keySet().contains("seq"))
			seqNo = getProp("seq", -1);
		else
			seqNo = getProp("sequence", -1);
		if (properties.keySet().contains("level"))
			levNo = getProp("level", 0);
	}

	protected void init(String[] inpins) throws ScriptException {
		init(inpins, new String[] {}, new String[] {});
	}

	protected void init(String[] inpins, String[] outpins) throws ScriptException {
		init(inpins, outpins, new String[] {});
	}

	/**
	 * pins holds the in pins then the out pins, and comps holds those plus the terms, all filled
	 * with one shared counter; e.g. two in, one out and one term give pins of length 3 and put the
	 * term at comps[3]. Every entry is also stored under its name.
	 */
	protected void init(String[] inpins, String[] outpins, String[] terms) throws ScriptException {
		pins = new Pin[inpins.length + outpins.length];
		comps = new Converter[inpins.length + outpins.length + terms.length];
		int i = 0;
		for (String x : inpins) {
			pins[i] = new InPin(x);
			comps[i] = (Converter) pins[i];
			put(x, pins[i++]);
		}
		for (String x : outpins) {
			pins[i] = new OutPin(x);
			comps[i] = (Converter) pins[i];
			put(x, pins[i++]);
		}
		for (String x : terms) {
			comps[i] = new Term(x);
			put(x, comps[i++]);
		}
		// Uses the parent field set by build, which may still be null; setParent later passes the
		// new parent to all comps.
		for (Converter comp : comps)
			comp.setParent(parent);
	}

	public void setParent(Simulator psim) {
		super.setParent(psim);
		if (comps == null)
			return;
		for (Converter x : comps) {
			x.setParent(psim);
		}
	}

	public void reset(Clock clock) throws ScriptException {
		this.clock = clock;
	}

	public void prereset(Clock clock, NSScope scope) throws ScriptException {
	}

	public void strobe(double ttt, NSScope scope) throws ScriptException {
	}

	public void update(double time, NSScope scope) {
	}

	/**
	 * Looks up the class, then calls its (String, Map, Map) constructor with name, properties and
	 * pins; any failure prints a stack trace and returns null.
	 */
	public static Plugin create(String kind, String name, Map<String, Object> pproperties, Map<String, Object> pins) {
		Class cls = null;
		Constructor constructor;
		try {
			// The built-in package is tried first. The fallback drops the first three characters
			// of kind and lowercases the rest as the package, so "XYZFoo" becomes
			// sollalio.foo.XYZFoo.
			cls = Class.forName("MIRITO.comp.plugin." + kind);
		} catch (ClassNotFoundException e1) {
			try {
				// fall back to runtime plugins
				String pkg = kind.substring(3).toLowerCase();
				cls = Class.forName(String.format("sollalio.%s.%s", pkg, kind));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			constructor = cls.getConstructor(String.class, Map.class, Map.class);
			return (Plugin) constructor.newInstance(name, pproperties, pins);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decides how many in pins to make and how to fetch each one's expression, then names them
	 * inpt0, inpt1 and so on. A script array under inpt gives one pin per element, e.g. ["a","b"]
	 * makes inpt0 = "a" and inpt1 = "b"; any other inpt value makes the single pin inpt0 with that
	 * raw value; without inpt there is one pin per key.
	 */
	protected InPin[] pinSetup(Map<String, Object> kwargs) throws ScriptException {
		String[] pins;
		Function<Integer, Object> gettr;
		if (kwargs.keySet().contains("inpt")) {
			Object in;
			if ((in = defunc(kwargs.get("inpt"))) instanceof ScriptObjectMirror) {
				ScriptObjectMirror jin = (ScriptObjectMirror) in;
				if (jin.isArray()) {
					String[] ins = jin.to(String[].class);
					pins = new String[ins.length];
					gettr = i -> ins[i];
				} else {
					pins = new String[] { "inpt" };
					gettr = i -> kwargs.get("inpt");
				}
			} else {
				pins = new String[] { "inpt" };
				gettr = i -> kwargs.get("inpt");
			}
		} else {
			pins = new String[kwargs.keySet().size()];
			gettr = i -> kwargs.get(pins[i]);
		}
		for (int i = 0; i < pins.length; i++)
			pins[i] = "inpt" + i;
		init(pins);
		InPin[] out = new InPin[pins.length];
		for (int i = 0; i < pins.length; i++) {
			out[i] = (InPin) get(pins[i]);
			out[i].setExp(gettr.apply(i));
		}
		return out;
	}

	protected void build(Simulator psim) throws ScriptException {
		parent = psim;
	}

	public void terminate(double ttt, NSScope scope) throws ScriptException {
	}

	public void stop(double ttt, NSScope scope) throws ScriptException {
	}

	public void restart(double ttt, NSScope scope) {
	}

	public Integer getSeqNo() {
		return seqNo;
	}

	/**
	 * Functions are called with the parent scope and idx, arrays yield their slot at idx, and
	 * other objects come back as they are.
	 */
	public Object defunc(ScriptObjectMirror som, Integer idx) {
		if (som.isFunction())
			return som.call(getParent().scope, idx);
		else if (som.isArray())
			return som.getSlot(idx);
		else
			return som;
	}

	/**
	 * Undefined becomes null, a function is called with the parent scope, and a script array
	 * becomes a Java value; anything else, including other script objects, is returned unchanged.
	 */
	public Object defunc(Object obj) {
		if (obj instanceof ScriptObjectMirror) {
			ScriptObjectMirror js = (ScriptObjectMirror) obj;
			if (ScriptObjectMirror.isUndefined(js))
				return null;
			if (js.isFunction())
				return js.call(getParent().scope);
			else if (js.isArray()) {
				return JNSTools.jsToJava(js);
			}
		}
		return obj;
	}

	/**
	 * The unchecked cast is only tested where the caller uses the result, so a stored value must
	 * already have the default's type; e.g. a Double stored under seq throws ClassCastException
	 * when assigned to seqNo.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getProp(String pname, T dval) {
		if (properties == null)
			return dval;
		Object pp = properties.get(pname);
		return pp == null ? dval : (T) pp;
	}

	public CompProto.CompType getCompType() {
		return CompProto.CompType.PlugIn;
	}

	public void disposer() {
	}

	/**
	 * Reads the parent field, which build sets.
	 */
	public boolean isSilent() {
		return parent.isSilent() ? true : false;
	}

	/**
	 * 40 random bits written in base 32 give at most 8 characters, since 2^40 = 32^8.
	 */
	protected String nextSessionId() {
		return new BigInteger(40, random).toString(32);
	}

	public String toCSV(File destination) {
		return null;
	}

	public String toIMG(File destination) {
		return null;
	}

	/**
	 * Needs the clock stored by reset.
	 */
	protected Controller.ErrorReporter getErrorReporter() {
		return clock.getControl().getErrorReporter();
	}

	public boolean isMulti () {
		return multipin;
	}
	public void setMulti(boolean w) {
		multipin = w;
	}
	public String getWrapper() {
		return wrapper;
	}
	public void setWrapper(String wrapper) {
		this.wrapper = wrapper;
	}
}
