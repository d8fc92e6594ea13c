package MIRITO.r;

import MIRITO.Clock;
import MIRITO.comp.Capsule;
import MIRITO.util.JNSTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.RFactor;
import org.rosuda.JRI.RVector;
import org.rosuda.JRI.Rengine;

/**
 * Access R through a JRI Rengine
 */
public class R {

	public static Rengine reng = null;
	public static String prelude = null;
	public static Capsule main = null;
	
	public static void init(Rengine re) {
		R.reng = re;
	}

	public static void setMain(Capsule capsule) {
		R.main = capsule;
	}

	public static REXP eval(String exp) { 
		if (R.reng == null) {
			Platform.runLater(()->{
				Alert a = new Alert(Alert.AlertType.INFORMATION);
				a.setHeaderText("Error in R");
				a.setContentText("R Engine is not enabled.");
				a.setTitle("Error");
				a.showAndWait();	
			});
			throw new RuntimeException();
		}
		return reng.eval(exp);
	}
	/**
	 * Call an R function
	 * 
	 * @param fn
	 *            function name
	 * @param args
	 *            arguments for function
	 * @return return value
	 */
	public static Object call(String fn, Object... args) {
		String[] sargs = Arrays.asList(args)
				.stream()
				    .map(obj -> R.JSToR(obj))
				    .toArray(n -> new String[n]);
		StringBuffer exp = new StringBuffer(String.format("%s(", fn));
		for (int i = 0; i < sargs.length; i++) {
			exp.append(sargs[i]).append((i < sargs.length - 1) ? "," : ")");
		}
		if (sargs.length == 0) {
			exp.append(")");
		}
		return R.RexpToJS(eval(exp.toString()));
	}

	/**
	 * Evaluate a RExp
	 * 
	 * @param exp an expression
	 * @return value
	 */
	public static Object evaluate(Object exp) {

		// evaluate command
		org.rosuda.JRI.REXP ans = R.eval(R.JSToR(exp));
		// return processed value
		return R.RexpToJS(ans);
	}

	public static void clearList() {
		// clear environment list
		if (R.reng != null) eval("rm(list=ls())");
	}

	public static void reset() {
		// clear environment list
		eval("rm(list=ls()); gc(reset=TRUE)");
		eval(prelude);
	}

	public static void poke() {
		Clock.mainClock.rPublish();
		if (main != null) main.rPublish();
	}

	public static void assignVector(Object name, Object value) {
		String svar = name.toString();
		Object[] args = flatten(value);
		String sexp = R.toRFunc("c", args);
		R.eval(svar + " <- (" + sexp + ")");
	}

	public static void assign(Object name, Object value) {
		String svar = name.toString();
		String sval = R.JSToR(value);
		R.eval(svar + " <- (" + sval + ")");
	}

	public static void assignMatrix(Object name, Object value) {
		assignMatrix(name, value, false);
	}

	public static void assignMatrix(Object name, Object value, boolean xpose) {
		String svar = name.toString();
		String sval = R.JSToR(R.flatten(value));
		Integer[] dim = R.dimensionOf(value);
		R.eval(String.format("%s <- matrix(data=%s, %s=%d)", svar, sval, xpose ? "nrow" : "ncol", dim[0]));
	}

	public static void assignArray(Object name, Object value) {
		R.assignArray(name, value, dimensionOf(value));
	}

	public static void assignArray(Object name, Object value, Object dim) {
		String svar = name.toString();
		String sval = R.JSToR(R.flatten(value));
		Object[] dim1 = R.flatten(dim);
		R.eval(String.format("%s <- array(data=%s, dim=%s)", svar, sval, R.toRFunc("c", dim1)));
	}

	public static REXP loadPrelude() {
		return (prelude == null) ? null : reng.eval(prelude);
	}

	/**
	 * Convert a *JSObject* to R
	 * 
	 * Returns an s-exp (string) representing jsexp for R
	 * 
	 * @param exp
	 *            a javascript expression
	 * @return an s-expression for sending to R
	 * 
	 */
	@SuppressWarnings("restriction")
	public static String JSToR(Object exp) {
		if (exp == null) return null;

		if (exp instanceof jdk.nashorn.api.scripting.ScriptObjectMirror) {

			jdk.nashorn.api.scripting.ScriptObjectMirror sexp = (jdk.nashorn.api.scripting.ScriptObjectMirror) exp;

			if (sexp.isArray()) { // just a vector? If so return an R vector
				Object[] ar = (Object[]) JNSTools.jsToJavaArray(sexp);
				return R.toRFunc("c", ar);
			}
			ArrayList<Object> ar = new ArrayList<>();
			Iterator<String> it = sexp.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object val = sexp.get(key);
				String sval = R.JSToR(val);
				String elt = String.format("%s=%s", key, sval); // formatted
																// string for
																// return
				ar.add(elt);
			}
			// return a named list
			return R.toRFunc("list", ar.toArray());
		}
		if (exp instanceof Object[]) {
			return R.toRFunc("c", (Object[]) exp);
		}
		String s = exp.toString();
		// R doesn't know "true", "false" :(
		if (s.equalsIgnoreCase("true")  || s.equalsIgnoreCase("false")) {
			s = s.toUpperCase();
		}
		return s;
	}

	public static Integer[] dimensionOf(Object exp) {
		exp = JNSTools.jsToJava(exp);

		if (!(exp instanceof Object[]))
			return new Integer[] { 0 };
		ArrayList<Integer> ans = new ArrayList<Integer>();
		dimensionOf1((Object[]) exp, ans);
		return ans.toArray(new Integer[0]);
	}

	private static void dimensionOf1(Object[] arr, ArrayList<Integer> ans) {
		ans.add(arr.length);
		if (arr[0] instanceof Object[]) {
			dimensionOf1((Object[]) arr[0], ans);
		}
	}

	/**
	 * Flatten a vector of vectors
	 * 
	 * @param exp
	 *            a JavaScript expression
	 * @return a vector of non-vector elements that is exp flattened
	 */
	public static Object[] flatten(Object exp) {
		ArrayList<Object> ans = new ArrayList<>();
		R.flatten(exp, ans);
		return (Object[]) ans.toArray();
	}

	@SuppressWarnings("restriction")
	private static void flatten(Object exp, ArrayList<Object> ans) {
		Object nxt;
		if (exp == null) return;

		if (exp instanceof ArrayList) {
			ans.addAll((ArrayList<Object>) exp);
		}

		else if (exp instanceof jdk.nashorn.api.scripting.ScriptObjectMirror) {
			jdk.nashorn.api.scripting.ScriptObjectMirror sexp = (jdk.nashorn.api.scripting.ScriptObjectMirror) exp;
			if (sexp.isArray()) {
				Object[] ar = (Object[]) JNSTools.jsToJava(sexp);
				for (Object n : ar) {
					R.flatten(n, ans);
				}
			} 
			else {
				ans.add(exp);
			}
		} 
		else if (exp instanceof jdk.nashorn.internal.objects.NativeArray) {
			nxt = JNSTools.jsToJava(exp);
			R.flatten(nxt, ans);
		} 
		else if (exp instanceof Object[]) {
			Object[] ar = (Object[]) exp;
			for (Object n : ar) {
				R.flatten(n, ans);
			}
		} else {
			ans.add(exp);
		}
	}

	/**
	 * Convert a flat structure to an R vector
	 * 
	 * @param exp
	 *            a map or simple vector
	 * @return an expression for an R vector
	 */
	public static String jsToRVector(Object exp) {
		Object[] vec = R.flatten(exp);
		return R.toRFunc("c", vec);
	}

	/**
	 * Create an R expression
	 * 
	 * @param func
	 *            function name
	 * @param args
	 *            array of arguments
	 * @return an R expression for the function application
	 */
	private static String toRFunc(String func, Object[] args) {
		boolean fst = true;
		StringBuffer buf = new StringBuffer(String.format("%s(", func));
		for (int i = 0; i < args.length; i++) {
			Object nxt = args[i];
			String snxt = JSToR(nxt);
			if (fst)
				fst = false;
			else {
				buf.append(",");
			}
			buf.append(snxt);
		}
		return buf.append(")").toString();
	}

	/**
	 * Convert an R expression to JavaScript
	 * 
	 * @param exp a REXP
	 * @return a representative JavaScript object
	 */
	public static Object RexpToJS(org.rosuda.JRI.REXP exp) {
		if (exp == null) return null;
		int tpe = exp.getType();

		switch (tpe) {
		case org.rosuda.JRI.REXP.XT_ARRAY_INT: {
			int[] ia = exp.asIntArray();
			if (ia.length == 1) {
				return ia[0];
			}
			Object[] dA = new Object[ia.length];
			for (int i = 0; i < ia.length; i++) {
				dA[i] = new Double(ia[i]);
			}
			return JNSTools.javaToJSArray(dA);
		}
		case org.rosuda.JRI.REXP.XT_ARRAY_DOUBLE: {
			double[] da = exp.asDoubleArray();
			if (da.length == 1) {
				return da[0];
			}
			Object[] dA = new Object[da.length];
			for (int i = 0; i < da.length; i++) {
				dA[i] = new Double(da[i]);
			}
			return JNSTools.javaToJSArray(dA);
		}
		case org.rosuda.JRI.REXP.XT_ARRAY_STR: {
			String[] sa = exp.asStringArray();
			if (sa.length == 1) {
				return sa[0];
			}
			Object[] dA = Arrays.copyOfRange(sa, 0, sa.length, Object[].class);
			return JNSTools.javaToJSArray(dA);
		}
		case 36:
		case 37: // XT_ARRAY_BOOL
		{
			int[] ba = exp.asIntArray();
			if (ba.length == 1) {
				return new Boolean(ba[0] == 1);
			}
			Object[] dA = new Object[ba.length];
			for (int i = 0; i < ba.length; i++) {
				dA[i] = new Boolean(ba[i] == 1);
			}
			return JNSTools.javaToJSArray(dA);
		}
		case 3: // XT_STR
			return exp.asString();

		case 16: // XT_VECTOR is before XT_LIST
		{
			RVector v = exp.asVector();
			if (v.getNames() == null) {
				Vector<Object> ans = new Vector<Object>();
				for (Object e : v) {
					ans.add((e instanceof REXP) ? R.RexpToJS((REXP) e) : (Object) e);
				}
				return JNSTools.javaToJSArray(ans.toArray());
			} else {
				HashMap<String, Object> ans = new HashMap<String, Object>();
				int ctr = 1;
				Enumeration<String> e = v.getNames().elements();
				for (Object o : v) {
					String name = (e.hasMoreElements()) ? e.nextElement() : "$$" + ctr + "$$";
					if (name.length() == 0) {
						name = "$$" + ctr + "$$";
					}
					ans.put(name, (o instanceof REXP) ? R.RexpToJS((REXP) o) : (Object) o);
					ctr++;
				}
				return JNSTools.javaToJSObject(ans);
			}
		}

		case 127: {
			RFactor f = exp.asFactor();
			Object[] dA = new Object[f.size()];
			for (int i = 0; i < f.size(); i++) {
				dA[i] = f.at(i);
			}
			return JNSTools.javaToJSArray(dA);
		}
		default:
			return null;
		}
	}

	public static boolean isEnabled() {
		if (R.reng != null) return true;
		return false;
	}

	public static Object eval(Object exp) {
		return R.eval(R.JSToR(exp));
	}

	public static Object toJS(Object jsexp) {
		if (jsexp instanceof org.rosuda.JRI.REXP) {
			return R.RexpToJS((org.rosuda.JRI.REXP) jsexp);
		}
		return jsexp;
	}
}
