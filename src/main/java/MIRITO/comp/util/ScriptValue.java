/*
 * Turns raw values (strings, numbers, components, enums, JavaScript objects and functions) into
 * ScriptValue objects that can be evaluated against a Bindings scope. The create factories pick a
 * subclass by the input's runtime type, and processString further sorts strings into quoted
 * literals, function text, numbers, wrapped function bodies or plain expressions. ScriptValueConst
 * returns its stored value, ScriptValueExp compiles dry-cleaned text through Engine and runs it,
 * ScriptValueObj and ScriptValueFun hold Nashorn mirrors, and ScriptValueR sends text line by line
 * to R. Each instance keeps the original input in dexp and a scope set by the private constructor.
 */
package MIRITO.comp.util;

import MIRITO.Engine;
import MIRITO.NSScope;
import MIRITO.comp.CompProto;
import MIRITO.js.EsprimaParser1;
import MIRITO.r.R;
import MIRITO.util.NSScriptException;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.rosuda.JRI.REXP;

public abstract class ScriptValue {
	/**
	 * Shared default for missing expressions: ScriptValueExp falls back to 0.0 when given null.
	 */
	protected static Double defExp = 0.0;
	protected Object dexp = defExp;
	public enum ScriptType{Const, Exp, Obj, Fun};
	protected ScriptType scriptType;
	/**
	 * ScriptValueR never sets scriptType, so this and the three checks below all return false for
	 * it.
	 */
	public boolean isConst() {
		if(scriptType == ScriptType.Const) return true;
		return false;
	}
	public boolean isExp() {
		if(scriptType == ScriptType.Exp) return true;
		return false;
	}
	public boolean isObj() {
		if(scriptType == ScriptType.Obj) return true;
		return false;
	}
	public boolean isFun() {
		if(scriptType == ScriptType.Fun) return true;
		return false;
	}

	/**
	 * Wraps strings, numbers and components as constants without further processing.
	 * @return ScriptValueConst if object does not require further processing, else the result of create.
	 * @throws ScriptException
	 */
	public static ScriptValue createLiteral(Object dexp, Bindings scope)
			throws ScriptException {
		if(dexp instanceof String || dexp instanceof Number || dexp instanceof CompProto)
			return new ScriptValueConst(dexp,scope);
		else return create(dexp, scope);
	}
	
	public static ScriptValue create(Object dexp, Bindings scope) throws ScriptException {
		return create(dexp,scope, true);
	}
	
	public static ScriptValue create(Object dexp, Bindings scope, Boolean jsEval)
			throws ScriptException {
		// With jsEval false no type check is made: dexp must be a String (null fails in the
		// ScriptValueR constructor's split), and it becomes R code.
		if(!jsEval) return new ScriptValueR((String) dexp, scope);
		if (dexp == null || dexp instanceof CompProto)
			return new ScriptValueConst(dexp, scope);
		// An existing ScriptValue is returned as is, so repeated wrapping does not nest.
		if (dexp instanceof ScriptValue)
			return (ScriptValue) dexp;
		if (dexp instanceof Enum) 
			return new ScriptValueConst(dexp.toString(), scope);
		if (dexp instanceof String)
			return processString(((String) dexp).trim(), scope);
		if (dexp instanceof Number) 
			return new ScriptValueConst(dexp, scope);
		if (dexp instanceof ScriptObjectMirror) {
			if(((ScriptObjectMirror) dexp).isFunction())
				return new ScriptValueFun(
						(ScriptObjectMirror) dexp, scope);
			else return new ScriptValueObj( 
					(ScriptObjectMirror) dexp, scope);
		}
		// Any other type, such as a Boolean, becomes an expression, which its constructor compiles
		// at once.
		return new ScriptValueExp(dexp, scope);
	}

	public static ScriptValue processString(String dexp, Bindings scope)
			throws ScriptException {
		String dex = dexp.trim();
		// A fully quoted string goes through the engine so JavaScript escapes are resolved before
		// it is stored as a constant.
		if(dex.startsWith("\"") && dex.endsWith("\"")) {
			Object str = Engine.eval(dex, Engine.context);
			return new ScriptValueConst(str, scope);
		}
		else if(dex.startsWith("function")) {
			ScriptObjectMirror f = funcify(dex);
			// Function source is evaluated once and kept as a constant holding the function
			// mirror, not as a ScriptValueFun.
			return new ScriptValueConst(f, scope);
		}
		else {
			try {
				Double numval = Double.parseDouble(dex);
				return new ScriptValueConst(numval, scope);
			}
			catch (NumberFormatException nfe) {
				// Text that is not a number is tried as a body wrapped by funcify1; if parsing,
				// evaluation or the cast fails for any reason, the trimmed text is kept as a plain
				// expression.
				try{
					String exp = funcify1(dex);
					ScriptObjectMirror fcn = (ScriptObjectMirror) Engine.eval(exp, Engine.context);
					return new ScriptValueFun(fcn, scope);
				}catch(Exception e) {
					return new ScriptValueExp(dex, scope);
				}
			}
		}
	}

	public abstract Object eval(Bindings scope) throws ScriptException;

	public abstract String strung(Bindings scope) throws ScriptException;

	/**
	 * Base version returns null; only ScriptValueFun overrides it to run with arguments.
	 */
	public Object call(Bindings scope, Object... params)
			throws ScriptException {
		return null;
	}

	public void compile() throws ScriptException {
	}

	public Object getExp(){
		return dexp;
	}
	
	public CompiledScript getCompiledExp(){
		return null;
	}

	public static String strungify(Object exp) throws ScriptException {
		if (exp instanceof String) {
			return (String) exp;
		} else {
			// A non-string is rendered through its toString text inside JSON.stringify, so that
			// text must itself be valid JavaScript.
			String str = String.format("JSON.stringify(%s)", exp.toString());
			return (String) Engine.eval(str);
		}
	}

	public static ScriptObjectMirror funcify(String exp)
			throws ScriptException {
		// Strict mode is prefixed before the function source is evaluated in the shared Engine
		// context.
		String str = "'use strict'; " + exp;
		return (ScriptObjectMirror) Engine.eval(str, Engine.context);
	}

	public static String funcify1(Object exp) {
		String str = exp.toString();
		// Source starting with "function" is first assigned to a variable so the parser sees it as
		// a statement whose last expression is the function.
		if (exp.toString().startsWith("function"))
			str = String.format("var _$uvw$_ = %s; _$uvw$_", str);
		EsprimaParser1 ep = new EsprimaParser1(str);
		EsprimaParser1.TreeNode ast = ep.getAst();
		if (ast.getType().equals("Program") || ast.getType().equals("BlockStatement")) {
			Object[] ss = (Object[]) ast.get("body");
			if(ss.length == 1 && ss[0] instanceof EsprimaParser1.TreeNode) {
				String type = ((EsprimaParser1.TreeNode)ss[0]).getType();
				if(type.equals("IfStatement") || type.equals("WhileStatement") 
						|| type.equals("DoWhileStatement"))
					String.format("function(){\n%s\n}", str);
			}
			// Text is rebuilt by ep.head from the last top-level statement with "return " as the
			// prefix, making it the function's result.
			str = ep.head((EsprimaParser1.TreeNode) ss[ss.length - 1], "return ");
		} 
		// The outer call runs immediately, so evaluating this text yields the inner no-argument
		// function.
		return String.format("(function(){return function() {%s};})()", str);
	}

	static class ScriptValueConst extends ScriptValue {

		protected Object value;

		private ScriptValueConst(Object dexp, Bindings scope) throws ScriptException {
			super(scope);
			scriptType = ScriptType.Const;
			this.dexp = dexp;
			value = dexp;
		}

		@Override
		public Object eval(Bindings scope) throws ScriptException {
			return value;
		}

		@Override
		public String toString() {
			if (value == null)
				return null;
			return value.toString();
		}

		@Override
		public String strung(Bindings scope) throws ScriptException {
			if (value == null)
				return null;
			if (value instanceof String)
				return String.format("\"%s\"", value);
			return value.toString();
		}

	}

	static class ScriptValueExp extends ScriptValue {

		protected Object exp = defExp;
		protected String cleanExp;
		/**
		 * Engine.zero is the compiled script used until compile replaces it.
		 */
		protected CompiledScript _exp = Engine.zero;

		private ScriptValueExp(Object dexp, Bindings scope) throws ScriptException {
			super(scope);
			scriptType = ScriptType.Exp;
			this.dexp = dexp;
			exp = (dexp == null) ? defExp : dexp;
			// Compiled text is the dry-cleaned form; toString and strung still use the raw exp.
			cleanExp = CompProto.dryclean(dexp);
			compile();
		}

		@Override
		public Object eval(Bindings s) {
			try {
				Object o = Engine.run(_exp, s, this);
				// An Integer result is widened, so 3 comes back as 3.0 and callers always see a
				// Double for whole numbers.
				if(o instanceof Integer) o = (double) (Integer) o;
				return o;

			} catch (ScriptException e) {
				NSScriptException e1 = new NSScriptException(e);
				// The cast requires the caller's scope to be an NSScope; the error is tagged with
				// its component's name.
				e1.component = ((NSScope) s).getCap().getName();
				throw e1;
			}
		}

		@Override
		public CompiledScript getCompiledExp(){
			return _exp;
		}

		@Override
		public void compile() throws ScriptException {
			_exp = Engine.compile(cleanExp);
			// Reassigns scope to the engine's ENGINE_SCOPE bindings; because the constructor calls
			// compile, this replaces the scope passed in.
			scope = Engine.engine.getBindings(ScriptContext.ENGINE_SCOPE);
		}

		@Override
		public String toString() {
			return exp.toString();
		}

		@Override
		public String strung(Bindings scope) throws ScriptException {
			return strungify(exp);
		}

	}

	static class ScriptValueObj extends ScriptValue {

		ScriptObjectMirror exp;
		
		public ScriptValueObj(	ScriptObjectMirror dexp,
								Bindings scope) {
			super(scope);
			scriptType = ScriptType.Obj;
			this.dexp = dexp;
			exp = dexp;
		}

		@Override
		public Object eval(Bindings scope) throws ScriptException {
			return exp;
		}

		@Override
		public String toString() {
			// Falls back to null and prints the stack trace if JSON serialisation fails, since
			// toString cannot throw.
			try {
				return strung(scope);
			} catch (ScriptException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public String strung(Bindings scope) throws ScriptException {
			// JSON.stringify is fetched as a function mirror and called with the given scope as
			// this.
			ScriptObjectMirror JSON = (ScriptObjectMirror) Engine.eval("JSON.stringify");
			return (String) JSON.call(scope, exp);
		}

	}

	static class ScriptValueFun extends ScriptValue {
		protected ScriptObjectMirror fun = null;

		private ScriptValueFun(ScriptObjectMirror fun,
								Bindings scope) {
			super(scope);
			scriptType = ScriptType.Fun;
			this.fun = fun;
			dexp = fun;
		}

		@Override
		public Object eval(Bindings scope) throws ScriptException {
			return Engine.run(fun, scope);
		}

		@Override
		public Object call(Bindings scope, Object... params)
				throws ScriptException {
			return Engine.run(fun, scope, params);
		}

		@Override
		public String toString() {
			return fun.toString();
		}

		@Override
		public String strung(Bindings scope) {
			return toString();
		}

	}

	static class ScriptValueR extends ScriptValue {
		protected String exp;
		protected String[] rCmds;
		private ScriptValueR(String exp, Bindings scope) {
			super(scope);
			this.exp = exp;
			// Each line is one R command; text without newlines gives a single command.
			rCmds = exp.split("\n");
		}
		
		@Override
		public Object eval(Bindings scope) throws ScriptException {
			// With R disabled, nothing runs and the result is null.
			if(!R.isEnabled()){
				return null;
			}
			REXP answer = null;
			// Commands run in order, and only the last command's REXP is returned.
			for (String s : rCmds) {
				answer = R.eval(s);
			}
			return answer;
		}
		
		@Override
		public String strung(Bindings scope) throws ScriptException {
			return strungify(exp);
		}
	}
	
	private ScriptValue(Bindings scope) {
		this.scope = scope;
	}

	/**
	 * Field initialisers run before the constructor body, so this null never overwrites the scope
	 * assigned at construction.
	 */
	public Bindings scope = null;

}
