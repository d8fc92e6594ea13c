package MIRITO.r;

import MIRITO.Clock;
import MIRITO.comp.Capsule;
import MIRITO.util.JNSTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.internal.objects.NativeArray;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.RFactor;
import org.rosuda.JRI.RVector;
import org.rosuda.JRI.Rengine;

/**
 * Defines a set of utility methods for interacting with PupSRT to manage the R context.
 * NOTE: It is assumed that this class is initiated AFTER R is loaded so that we can safely
 * call the static reng value (the engine) so these functions can be called statically even
 * if this context is non-existent.
 */
public class R {
	static public Rengine reng;
	static public String prelude = null;
	static public Capsule main;
	
	/**
	 * This is called once after the engine initializes
	 */
	static public void init(Rengine reng) {
		R.reng = reng;
	}
	
	/**
	 * Sets the main capsule
	 */
	static public void setMain(Capsule cap) {
		main = cap;
	}
	
	/**
	 * Evaluates a string in the R context and gets the ending value if applicable
	 */
	static public REXP eval(String exp) {
		if (reng == null) 
			Platform.runLater(() -> {
				Alert a = new Alert(Alert.AlertType.INFORMATION);
				a.setHeaderText("Error in R");
				a.setContentText("R Engine is not enabled.");
				a.setTitle("Error");
				a.showAndWait();
			});
		else return reng.eval(exp);
		throw new RuntimeException();
	}
	
	/**
	 * Call an R defined function like eval except it also takes arbitary arguments
	 * corresponding to the argument of the function
	 * @param funcName Name of the function
	 * @param args Varient number of arguments that corresponds to the fuction arguments
	 */
	static public Object call(String funcName, Object...args) {
		String rarg[] = Arrays.asList(args).stream().map(x -> JSToR(x)).toArray((n) -> new String[n]);
		StringBuffer funcStr = new StringBuffer(String.format("%s(", funcName));
		for (int i = 0; i < rarg.length; i++) 
			funcStr.append(rarg[i]).append((i < rarg.length - 1) ? "," : ")");
		if (rarg.length == 0) funcStr.append(")");
		return RexpToJS(eval(funcStr.toString()));
	}
	
	/**
	 * A more friendly version of 'eval' that returns JavaScript types instead of RExp types
	 * @param exp String expression
	 * @return Value in JavaScript
	 */
	static public Object evaluate(Object exp) {
		return RexpToJS(eval(JSToR(exp)));
	}

	/**
	 * Clear an R context list
	 */
	static public void clearList() {
		if (reng != null) eval("rm(list=ls())");
	}
	
	/**
	 * Reset the R context
	 */
	static public void reset() {
		// clear list and free memory
		R.eval("rm(list=ls()); gc(reset=TRUE)");
		
		// Reload the prelude
		R.eval(prelude);
	}
	
	/**
	 * Force an R->Java push to the time-series variables
	 */
	static public void poke() {
		Clock.mainClock.rPublish();
		if (main != null) main.rPublish();
	}
	
	/**
	 * Assign the value of 'b' to the R symbol 'a'
	 */
	static public void assignVector(Object a, Object b) {
		String aStr = a.toString();
		String cstr = toRFunc("c", flatten(b));
		eval(aStr + " <- (" + cstr + ")");
	}
	
	/**
	 * Assign the value of 'b' to the R symbol 'a'
	 */
	static public void assign(Object a, Object b) {
		String aStr = a.toString();
		String cstr = JSToR(b);
		eval(aStr + " <- (" + cstr + ")");
	}
	
	/**
	 * Assign a matrix to an R symbol
	 * @param a Name
	 * @param b Values
	 */
	static public void assignMatrix(Object a, Object b) {
		assignMatrix(a, b, false);
	}
	
	/**
	 * Assign a matrix to an R symbol
	 * @param a Name
	 * @param b Values
	 * @param rowMajor 	TRUE if nrow = row and ncol = col. FALSE otherwise
	 * 					Note that JavaScript is row-major and R is col-major
	 */
	static public void assignMatrix(Object a, Object b, boolean rowMajor) {
		String aStr = a.toString();
		String cstr = JSToR(flatten(b));
		Integer[] dim = dimensionOf(b);
		eval(String.format("%s <- matrix(data=%s, %s=%d%s)", aStr, cstr, rowMajor?"nrow":"ncol", dim[0], rowMajor?", byrow=TRUE":""));
	}
	
	/**
	 * Assign an array to R with its dimension given the JavaScript dimension
	 * @param a Name
	 * @param b Values
	 */
	static public void assignArray(Object a, Object b) {
		assignArray(a, b, dimensionOf(b));
	}
	
	/**
	 * Assign an array to R with its dimension given by an arbitrary object
	 * @param a Name
	 * @param b Values
	 * @param dim Dimension
	 */
	static public void assignArray(Object a, Object b, Object dim) {
		String aStr = a.toString();
		String cstr = JSToR(flatten(b));
		Object[] dstr = flatten(dim);
		eval(String.format("%s <- array(data=%s, dim=%s)", aStr, cstr, toRFunc("c", dstr)));
	}

	/**
	 * Evaluates the prelude R source command
	 */
	static public REXP loadPrelude() {
		return prelude == null ? null : reng.eval(prelude);
	}
	
///////////////////////////////////////////////////////////////////////////////////////////////////////
//  Conversion                                                                                       //
///////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Translate a JavaScript object to an R String
	 * Primitive types are directly translated to strings
	 * Arrays are translated
	 * @param o any JavaScript Object
	 * @return R String representing the object
	 */
	static public String JSToR(Object o) {
		if (o == null) 
			return null;
		else if (o instanceof ScriptObjectMirror) { // Array or Map
			ScriptObjectMirror mirror = (ScriptObjectMirror) o;
			if (mirror.isArray()) 
				// List of expressions
				return toRFunc("c", JNSTools.jsToJavaArray(mirror));
			else {
				// Map
				ArrayList<String> list = new ArrayList<String>();
				for (String key: mirror.keySet()) {
					Object i = mirror.get(key);
					list.add(String.format("%s=%s", key, JSToR(i)));
				}
				return toRFunc("list", list.toArray());
			}
		} else if (o instanceof Object[])
			// List of expressions
			return toRFunc("c", (Object[]) o);
		else {
			// Expression
			String s = o.toString();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
				s = s.toUpperCase();
			return s;
		}
	}
	
	/**
	 * Determine the dimension of a JavaScript object
	 * @param o Any JavaScript Object
	 * @return If it is an Array, return an array of Integers representing
	 *         its size. Otherwise, it will return an array holding 0
	 */
	static public Integer[] dimensionOf(Object o) {
		o = JNSTools.jsToJava(o);
		// Check if it is an array
		if (!(o instanceof Object[])) return new Integer[] {0};
		ArrayList<Integer> dim = new ArrayList<Integer>();
		dimensionOf1((Object[]) o, dim);
		return dim.toArray(new Integer[0]);
	}
	
	/**
	 * Helper function to recursively determine dimension
	 */
	static private void dimensionOf1(Object[] o, ArrayList<Integer> dim) {
		dim.add(o.length);
		if (o.length > 0 && o[0] instanceof Object[]) dimensionOf1((Object[]) o[0], dim);
	}
	
	/**
	 * Determines Java/JavaScript objects that can be translated
	 * into 1D collections and flattens recursively until a generic
	 * collection of Javascript Objects.
	 */
	static public Object[] flatten(Object obj) {
		ArrayList<Object> col = new ArrayList<Object>();
		flatten(obj, col);
		return col.toArray();
	}
	
	/**
	 * Helper flatten
	 */
	@SuppressWarnings({ "restriction", "unchecked" })
	static private void flatten(Object obj, ArrayList<Object> col) {
		if (obj == null) return;
		if (obj instanceof ArrayList)
			col.addAll((ArrayList<Object>) obj);
		else if (obj instanceof ScriptObjectMirror) {
			ScriptObjectMirror mirror = (ScriptObjectMirror) obj;
			if (!mirror.isArray())
				// Not array: therefore object
				col.add(obj);
			// It is an array
			else		
				for (Object a: (Object[]) JNSTools.jsToJava(mirror)) 
					flatten(a, col);
		} else if (obj instanceof NativeArray) {
			// Special case where javaToJS returns a NativeArray
			flatten(JNSTools.jsToJava(obj), col);
		} else if (obj instanceof Object[])
			for (Object a: (Object[]) obj) 
				flatten(a, col);
		else 
			// Not array: therefore object
			col.add(obj);
	}
	
	/**
	 * Translate Array to R Vector (call 'c')
	 */
	static public String jsToRVector(Object o) {
		return toRFunc("c", flatten(o));
	}
	
	/**
	 * Translates a function call to R syntax
	 */
	static private String toRFunc(String name, Object[] args) {
		boolean lead = true;
		StringBuffer buf = new StringBuffer(String.format("%s(", name));
		for (Object arg: args) {
			String obj = JSToR(arg);
			if (lead) lead = false; else buf.append(",");
			buf.append(obj);
		}
		return buf.append(")").toString();
	}
	
	/**
	 * Translate a REXP value to a JavaScript Object (like JSON)
	 */
	static public Object RexpToJS(REXP exp) {
		if (exp == null) return null;
		switch (exp.getType()) {
			case REXP.XT_STR:
				return exp.asString();
			case REXP.XT_ARRAY_INT: {
				int[] v = exp.asIntArray();
				if (v.length == 1)
					return v[0];
				else {
					Object[] arr = new Object[v.length];
					for (int i = 0; i < v.length; i++) arr[i] = new Double(v[i]);
					return JNSTools.javaToJSArray(arr);
				}
			}
			case REXP.XT_ARRAY_BOOL:
			case REXP.XT_ARRAY_BOOL_INT: {
				int[] v = exp.asIntArray();
				if (v.length == 1)
					return new Boolean(v[0] == 1);
				else {
					Object[] arr = new Object[v.length];
					for (int i = 0; i < v.length; i++) arr[i] = new Boolean(v[i] == 1);
					return JNSTools.javaToJSArray(arr);
				}
			}
			case REXP.XT_ARRAY_DOUBLE: {
				double[] v = exp.asDoubleArray();
				if (v.length == 1)
					return new Double(v[0]);
				else {
					Object[] arr = new Object[v.length];
					for (int i = 0; i < v.length; i++) arr[i] = new Double(v[i]);
					return JNSTools.javaToJSArray(arr);
				}
			}
			case REXP.XT_ARRAY_STR: {
				String[] v = exp.asStringArray();
				if (v.length == 1)
					return v[0];
				else {
					return JNSTools.javaToJSArray(Arrays.copyOfRange(v, 0, v.length, Object[].class));
				}
			}
			case REXP.XT_VECTOR: {
				RVector v = exp.asVector();
				if (v.getNames() == null) {
					Vector<Object> vArr = new Vector<Object>();
					for (Object i: v) {
						Object obj = (i instanceof REXP) ? RexpToJS((REXP) i) : i;
						vArr.add(obj);
					}
					return JNSTools.javaToJSArray(vArr.toArray());
				} else {
					HashMap<String, Object> vector = new HashMap<>();
					int unnameIndex = 1;
					Enumeration<Object> keys = v.getNames().elements();
					for (Object i: v) {
						String key = keys.hasMoreElements() ? (String) keys.nextElement() : "$$" + unnameIndex + "$$";
						if (key.length() == 0) key = "$$" + unnameIndex + "$$";
						Object obj = (i instanceof REXP) ? RexpToJS((REXP) i) : i;
						vector.put(key, obj);
						unnameIndex++;
					}
					return JNSTools.javaToJSObject(vector);
				}
			}
			case REXP.XT_FACTOR: {
				RFactor v = exp.asFactor();
				Object[] objs = new Object[v.size()];
				for (int i = 0; i < v.size(); i++) 
					objs[i] = (Object) v.at(i);
				return JNSTools.javaToJSArray(objs);
			}
		}
		return null;
	}

	/**
	 * If R is enabled to be used
	 */
	static public boolean isEnabled() {
		if (reng != null)
			return true;
		else
			return false;
	}

	/**
	 * Evaluates a string in the R context and gets the ending value if applicable
	 * @param exp Expression Any JavaScript object
	 */
	static public Object eval(Object exp) {
		return eval(JSToR(exp));
	}

	/**
	 * If an object is REXP, we return translation to JavaScript. Otherwise, we pass it back
	 * @param obj REXP or Primitive
	 */
	static public Object toJS(Object obj) {
		if (obj instanceof REXP) 
			return RexpToJS((REXP) obj);
		else
			return obj;
	}
}
