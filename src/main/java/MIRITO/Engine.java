package MIRITO;

import MIRITO.comp.util.ScriptValue;
import MIRITO.util.NSScriptException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Global Engine <b>engine</b> is initialized to a new Nashorn instance.
 *
 */
public class Engine {

	/**
	 * The Java bridge to the scripting engine.
	 */
	public static ScriptEngine       engine   ;
	public static CompiledScript     zero     ;

	/**
	 * The mapping between Java variables and the scripting engine bindings.
	 */
	public static Bindings           global ;
	public static Bindings           escope   ;
	public static ScriptContext      context  = null;

	/* whether the engine context differs from the initial one */
	public static boolean sc = true;

	/** a counter, reset by {@link #init()} */
	public static int ctr               = 0 ;

	/** Initialize the engine when the class is loaded. */
	static {
		init();
	}

	public static void empty() {
		try {
			engine = null;
			if (global != null) {
				global.clear();
			}
			if (escope != null) {
				escope.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creating the scripting engine, loading the prelude and extracting the
	 * bindings.
	 */
	public static void init() {
		// A second init clears the engine bindings but keeps the same Nashorn instance.
		if (engine != null) {
			engine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
		}
		if (engine == null) {
			// The property must be set before the engine is created to take effect.
			System.setProperty("nashorn.args", "--language=es6");
			engine = new ScriptEngineManager().getEngineByName("nashorn");
		}
		global = engine.getBindings(ScriptContext.GLOBAL_SCOPE);
		escope = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		context = engine.getContext();
		// Load order matters: each script may use the globals defined by the ones before it, and
		// primops are set up only after all scripts are loaded.
		try {
            engine.eval("load(\"nashorn:mozilla_compat.js\")");
			URL url0 = Engine.class.getResource("resources/underscore-min.js");
			InputStreamReader r0 = new InputStreamReader(url0.openStream());
			engine.eval(r0);
			URL url1 = Engine.class.getResource("resources/prelude.js");
			InputStreamReader r1 = new InputStreamReader(url1.openStream());
			engine.eval(r1);
			URL url2 = Engine.class.getResource("resources/primops.js");
			InputStreamReader r2 = new InputStreamReader(url2.openStream());
			engine.eval(r2);
			URL url3 = ModelLoader.class.getResource("resources/simgen.js");
			InputStreamReader r3 = new InputStreamReader(url3.openStream());
			engine.eval(r3);
			zero = ((Compilable) engine).compile("0.0");
			// Exposes the global bindings to scripts under the name _global_.
			global.put("_global_", global);
			Primops.initPrimops();
			ctr = 0;
		} catch (ScriptException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * New empty JavaScript object
	 * @return
	 * @throws ScriptException
	 */
	public static JSObject newObject() throws ScriptException {
		return (JSObject) engine.eval("new Object()");
	}

	/**
	 * New empty JavaScript array
	 * @return
	 * @throws ScriptException
	 */
	public static JSObject newArray() throws ScriptException {
		return (JSObject) engine.eval("new Array()");
	}

	/**
	 * eval 'term' in the context of jsRE
	 *
	 * @param term
	 * @return the result of the evaluation
	 */
	public static Object eval(String term, String... f) {
		try {
			return engine.eval(term);
		} catch (Exception e) {
			// Without names in f the failure is wrapped in a plain RuntimeException; with them it
			// becomes an NSScriptException that carries them.
			if (f.length == 0) throw new RuntimeException(e);
			throw new NSScriptException(e, f);
		}
	}

	/**
	 * eval 'term' with bindings in the context of jsRE
	 *
	 * @param term
	 * @param bindings
	 * @return the result of the evaluation
	 */
	public static Object eval(String term, Bindings bindings, String... f) {
		try {
			return engine.eval(term, bindings);
		} catch (Exception e) {
			if (f.length == 0) throw new RuntimeException(e);
			throw new NSScriptException(e, f);
		}
	}

	/**
	 * Call a compiled javascript function in the context of 'this'.
	 *
	 * @param term :    the javascript function
	 * @param bindings: engine bindings
	 * @param params:   the parameters of the function
	 * @return the result of the evaluation
	 */
	public static Object run( ScriptObjectMirror term, Bindings bindings, Object... params)
			throws ScriptException {
		Object result;
		// Any bindings other than the current engine scope must be an NSScope; they are swapped in
		// for the call and swapped out afterwards.
		if (bindings != Engine.engine.getContext().getBindings(ScriptContext.ENGINE_SCOPE)) {
			((NSScope) bindings).swapIn();
			try {
				result = term.call(bindings, params);
			} finally {
				((NSScope) bindings).swapOut();
			}
		} else {
			result = term.call(bindings, params);
		}
		return result;
	}

	/**
	 * Run a cooked javascript expression in the associated scope. If
	 * <b>bindings</b> is not the engine scope and differs from
	 * <b>scopeRecord.scope</b> (or no code is given), the record is recompiled
	 * and <b>scopeRecord.scope</b> updated. Otherwise, <b>cookedCode</b> is
	 * simply evaluated.
	 *
	 * @param cookedCode
	 * @param bindings
	 * @param scopeRecord
	 * @return the result of the evaluation
	 */
	public static Object run( CompiledScript cookedCode, Bindings bindings,
			ScriptValue scopeRecord) throws ScriptException {
		Object result;
		if (bindings != Engine.engine.getContext().getBindings(ScriptContext.ENGINE_SCOPE)) {
			// Cached code is reused only when it was compiled for these same bindings; otherwise
			// the record is recompiled inside the swapped-in scope and remembers the scope.
			if ((bindings == scopeRecord.scope) && (cookedCode != null)) {
				((NSScope) bindings).swapIn();
				try {
					result = cookedCode.eval();
				} finally {
					((NSScope) bindings).swapOut();
				}
				return result;
			} else {
				((NSScope) bindings).swapIn();
				try {
					scopeRecord.compile();
					cookedCode = scopeRecord.getCompiledExp();
					scopeRecord.scope = bindings;
					result = cookedCode.eval();
				} finally {
					((NSScope) bindings).swapOut();
				}
				return result;
			}
		} else {
			((NSScope) bindings).swapIn();
			// Even the engine scope is cast to NSScope here, so it must be one.
			try {
				result = cookedCode.eval();
			} finally {
				((NSScope) bindings).swapOut();
			}
			return result;
		}
	}

	/**
	 * compile to javascript internal representation.
	 *
	 * @param term
	 * @return compiled code
	 */
	public static CompiledScript compile(String term) throws ScriptException {
		return ((Compilable) engine).compile(term);
	}

	/**
	 * eval 'term' in the context 'context' of jsRE
	 *
	 * @param term
	 * @param context
	 * @return the result of the evaluation
	 */
	public static Object eval(String term, ScriptContext context)
			throws ScriptException {
		return engine.eval(term, context);
	}

	/**
	 * Set the engine context.
	 *
	 * @param context
	 */
	public static void setContext(ScriptContext context) {
		engine.setContext(context);
		// sc records whether the engine now runs in a context other than the one captured by init.
		Engine.sc = (context != Engine.context);
	}

	/**
	 * Reset the engine context to global.
	 */
	public static void resetContext() {
		// sc is not cleared here.
		engine.setContext(context);
	}

	/**
	 * Get the current engine context.
	 *
	 * @return engine context
	 */
	public static ScriptContext getContext() {
		return engine.getContext();
	}

	/**
	 * set 'name' to 'val' in the context of jsRE
	 *
	 * @param name
	 * @param val
	 */
	public static void put(String name, Object val) {
		engine.put(name, val);
	}

	/**
	 * create a global const named 'name' with value 'obj'
	 *
	 * @param name
	 * @param obj
	 */
	public static void putGlobalConst(String name, Object obj) throws ScriptException {
		// obj.toString() is pasted into the script as source text, so it must be a valid script
		// expression.
		engine.eval(String.format("const %s = %s;", name, obj.toString()));
	}

	/**
	 * create a global variable named 'name' with value 'val'
	 *
	 * @param name
	 * @param val
	 */
	public static void putGlobal(String name, Object val) {
		engine.getBindings(ScriptContext.GLOBAL_SCOPE).put(name, val);
	}

	/**
	 * bind a variable named 'name' with value 'val' to the engine block
	 *
	 * @param name
	 * @param val
	 */
	public static void putEngine(String name, Object val) {
		engine.getBindings(ScriptContext.ENGINE_SCOPE).put(name, val);
	}

	/**
	 * eval the contents of 'reader' in the context of jsRE
	 *
	 * @param reader the file to be evaluated
	 */
	public static void eval(Reader reader) throws ScriptException {
		engine.eval(reader);
	}

	/**
	 * get the value associated with 'name' in the context of jsRE
	 * @param name
	 * @return the result
	 */
	public static Object get(String name) {
		return engine.get(name);
	}

	/**
	 * call the 'funName' function with 'args' in the context of jsRE
	 *
	 * @param funName
	 * @param args
	 * @return the result
	 */
	public static Object invokeFunction(String funName, Object... args)
			throws ScriptException, NoSuchMethodException {
		return ((Invocable) engine).invokeFunction(funName, args);
	}

	/**
	 * Calls a method compiled in the javascript engine. Can use 'thiz' as the
	 * 'this' object in the function; pass in 'null' if not needed.
	 *
	 * @param thiz
	 * @param name
	 * @param args
	 * @return the result
	 */
	public static Object invokeMethod(Object thiz, String name, Object... args)
			throws ScriptException, NoSuchMethodException {
		return ((Invocable) engine).invokeMethod(thiz, name, args);
	}
}
