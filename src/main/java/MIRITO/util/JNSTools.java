package MIRITO.util;

import MIRITO.Engine;
import MIRITO.comp.DiscreteState;

import java.util.Arrays;
import java.util.Map;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;
import org.openjdk.nashorn.internal.objects.NativeArray;

public class JNSTools {

	/**
	 * Wraps by one period only: with maxVal 10, -3 gives 7 and 12 gives 2, but -13 gives -3 and 25
	 * gives 15.
	 */
	public static double wrap(double i, double maxVal) {
		if (i < 0) {
			return i + maxVal;
		}
		if (i >= maxVal) {
			return	i - maxVal;
		}
		return i;
	}

	public static int wrap(int i, int maxVal) {
		if (i < 0) {
			return i + maxVal;
		}
		if (i >= maxVal) {
			return	i - maxVal;
		}
		return i;
	}


	/** Convert (x,y) coordinates into the flat-topped hexagon grid 
	 * (i.e. neighbor north and south) coordinates. Wrapping is done. */
	public static int[] hexCoordsFlat(double x, double y, int rows, int cols) {
		return hexCoordsFlat(x, y, rows, cols, false);
	}

	/** Convert (x,y) coordinates into the flat-topped hexagon grid 
	 * (i.e. neighbor north and south) coordinates. Wrapping will be done.
	 * @param bounded If true, do not wrap the adjusted y coordinate.
	 */
	public static int[] hexCoordsFlat(double x, double y, int rows, int cols,
			boolean bounded) {
		int ypos = (int) Math.floor(y);
		int xpos = (int) Math.floor(x);

		int ymodp = wrap(ypos, rows);
		int xmodp = wrap(xpos, cols);
		if (((ymodp + xmodp) % 2) != 0) {
			// then even column (0, 2, etc) and in the first half, or
			// odd column and second half (southwest)
			double yrem = y - ypos;
			if (yrem < 0.5) {
				ymodp = bounded ? ymodp - 1 : wrap(ymodp - 1, rows);
			} else {
				ymodp = bounded ? ymodp + 1: wrap(ymodp + 1, rows);
			}
		} // else already the point in ymodp, xmodp

		return new int[] { ymodp, xmodp };
	}

	/** Convert (x,y) coordinates into the point-topped hexagon grid 
	 * (i.e. neighbors east and west) coordinates. Wrapping is done. */
	public static int[] hexCoordsPointy(double x, double y, int rows, int cols) {
		return hexCoordsPointy(x, y, rows, cols, false);
	}


	/** Convert (x,y) coordinates into the point-topped hexagon grid 
	 * (i.e. neighbors east and west) coordinates. 
	 * Wrapping will be done.
	 * @param bounded If true, do not wrap the adjusted x coordinate
	 * */
	public static int[] hexCoordsPointy(double x, double y, int rows, int cols,
			boolean bounded) {
		int ypos = (int) Math.floor(y);
		int xpos = (int) Math.floor(x);

		int ymodp = wrap(ypos, rows);
		int xmodp = wrap(xpos, cols);
		if (((ymodp + xmodp) % 2) != 0) {
			// then even column (0, 2, etc) and in the first half, or
			// odd column and second half 
			double xrem = x - xpos;
			if (xrem < 0.5) {
				xmodp = bounded ? xmodp - 1 : wrap(xmodp - 1, cols);
			} else {
				xmodp = bounded ? xmodp + 1: wrap(xmodp + 1, cols);
			}
		} // else already the point in ymodp, xmodp

		return new int[] { ymodp, xmodp };
	}

	/** Convert x,y pair into cartesian coordinates, with wrapping. */
	public static int[] cartCoords(double x, double y, int rows, int cols) {
		int ypos = (int) Math.floor(y);
		int xpos = (int) Math.floor(x);

		int ymodp = wrap(ypos, rows);
		int xmodp = wrap(xpos, cols);
	
		return new int[] { ymodp, xmodp };
	}
	
	/** Convert x,y,z triple into cartesian coordinates, with wrapping. */
	public static int[] cartCoords(double x, double y, double z, 
			int rows, int cols, int planes) {
		int ypos = (int) Math.floor(y);
		int xpos = (int) Math.floor(x);
		int zpos = (int) Math.floor(z);

		int ymodp = wrap(ypos, rows);
		int xmodp = wrap(xpos, cols);
		int zmodp = wrap(zpos, planes);
	
		return new int[] { ymodp, xmodp, zmodp };
	}

	
	
	/**
	 * Renders a value as JS-like literal text. Functions give null, which appears as "null" inside
	 * containers. Object keys are left unquoted.
	 */
	public static String stringify(Object init) {
		if (init instanceof String) {
			return String.format("\"%s\"", init);
		} else if (init instanceof Number) {
			return init.toString();
		} else if (init instanceof NativeArray) {
			NativeArray arr = (NativeArray) init;
			StringBuffer buf = new StringBuffer("[");
			for (int i = 0; i < arr.size(); i++) {
				buf.append(stringify(arr.get(i))).append(
					i < arr.size() - 1 ? "," : "");
			}
			buf.append("]");
			return buf.toString();
		} else if (init instanceof ScriptObjectMirror) {
			ScriptObjectMirror mir = (ScriptObjectMirror) init;
			if (mir.isFunction())
				return null;
			if (mir.isArray()) {
				StringBuffer buf = new StringBuffer("[");
				for (int i = 0; i < mir.size(); i++) {
					buf.append(stringify(mir.getSlot(i))).append(
						i < mir.size() - 1 ? "," : "");
				}
				buf.append("]");
				return buf.toString();
			} else {
				StringBuffer buf = new StringBuffer("{");
				for (String key : mir.keySet()) {
					buf.append(String.format("%s: %s,", key, stringify(mir
							.getMember(key))));
				}
				String str = buf.toString();
				// drop the trailing comma after the last member
				if (str.endsWith(",")) {
					str = str.substring(0, str.length() - 1);
				}
				return str + "}";
			}
		} else {
			return init.toString();
		}

	}


	/**
	 * Converts a JS (JavaScript) <code>Object</code> to something Java.
	 * 
	 * @param obj
	 *            The JS object, which could be <code>undefined</code>, an
	 *            array or any other value.
	 * @return <code>null</code> for <code>undefined</code>, an
	 *         <code>Object[]</code> for arrays, otherwise <code>obj</code>
	 *         itself.
	 */	
	public static Object jsToJava(Object obj) {
		if (ScriptObjectMirror.isUndefined(obj)) {
			return null;
		} else if (obj instanceof ScriptObjectMirror) {
			ScriptObjectMirror mir = (ScriptObjectMirror) obj;
			if (mir.isArray()) {
				return jsToJavaArray(obj);
			} else
				return obj;
		} else if (obj instanceof NativeArray) {
			return (Object[]) ScriptUtils.convert(obj, Object[].class);
		} else {
			return obj;
		}
	}

	/**
	 * A null input or a non-array script object gives null.
	 */
	public static Object[] jsToJavaArray(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof ScriptObjectMirror) {
			ScriptObjectMirror mir = (ScriptObjectMirror) obj;
			if (mir.isArray()) {
				Object[] temp = mir.to(Object[].class);
				return Arrays.stream(temp).map(o -> jsToJava(o)).toArray();
			} else
				return null;
		} else {
			return null;
		}
	}
	
	public static <T> T[] jsToJava1DArray(Object obj, Class<T[]> c) {
		if (obj == null) {
			return null;
		} else if (obj instanceof ScriptObjectMirror) {
			ScriptObjectMirror mir = (ScriptObjectMirror) obj;
			if (mir.isArray()) {
				return mir.to(c);
			} else
				return null;
		} else {
			return null;
		}
	}

	public static <T> T[][] jsToJava2DArray(Object obj, Class<T[][]> c) {
		if (obj == null) {
			return null;
		} else if (obj instanceof ScriptObjectMirror) {
			ScriptObjectMirror mir = (ScriptObjectMirror) obj;
			if (mir.isArray()) {
				return mir.to(c);
			} else
				return null;
		} else {
			return null;
		}
	}

	/** Returns JSObject; could be null */
	public static Object javaToJSArray(Object[] init) {
		try {
			JSObject mir = Engine.newArray();
			for (int i = 0; i < init.length; i++) {
				mir.setSlot(i, init[i]);
			}
			return mir;
		} catch (ScriptException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Returns JSObject; could be null */
	public static Object javaToJSObject(Map<String, Object> init) {
		try {
			JSObject mir = Engine.newObject();
			for (String s : init.keySet()) {
				mir.setMember(s, init.get(s));
			}
			return mir;
		} catch (ScriptException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Non-numbers map through DiscreteState.ordOf; numbers are truncated toward zero.
	 */
	public static Integer valToInt(Object val) {
		if (val instanceof Number) {
			return ((Number) val).intValue();
		} else {
			return DiscreteState.ordOf(val);
		}			
	}
	
	public boolean isNaN(Object in) {
		if (in instanceof Double) {
			if (Double.isNaN((Double)in)) return true;
		}
		return false;
	}
}
