/*
 * Static helpers for loading images from classpath resources, building and normalizing names and
 * captions, counting decimal digits, running work on the FX thread, ordering capsules by
 * dependency, and converting values between Nashorn script objects, Java arrays and strings. The
 * name helpers pair up: cleanup turns spaces into underscores and uncleanup turns underscores back
 * into spaces, which fixCaption relies on. The script helpers use the shared Engine to create
 * arrays and evaluate code.
 */
package nova.util;

import MIRITO.Engine;

import javafx.scene.control.skin.ListViewSkin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import nova.MainApp;
import nova.project.NMCapsule;

import org.json.JSONArray;

public class NVUtil {

	private static Random rand = new Random();
	/**
	 * The path is resolved under resources/images relative to MainApp's package; only
	 * SecurityException and IllegalArgumentException are caught, printed and turned into null, and
	 * any other exception propagates.
	 */
	public static Image loadImage(String relpath) {
		try { return (new Image(MainApp.class.getResourceAsStream("resources/images/"+relpath)));
		} catch(SecurityException|IllegalArgumentException e) { e.printStackTrace();  return (null); }
	}
	/**
	 * The path follows Class.getResourceAsStream rules: relative to clazz's package unless it
	 * starts with a slash.
	 */
	public static Image loadImage(Class<?> clazz, String relpath) {
		try { return (new Image(clazz.getResourceAsStream(relpath)));
		} catch(SecurityException|IllegalArgumentException e) { e.printStackTrace();  return (null); }
	}

	/**
	 * random caption, appending digits, if exist
	 */
	public static String randomName(String prefix, NMCapsule capsule) { return(randomName(prefix, capsule, false)); }
	/**
	 * Only the first element of the array from toBaseId is used, as the base name passed to the
	 * capsule's registry together with forcenr.
	 */
	public static String randomName(String prefix, NMCapsule capsule, boolean forcenr) {
		Object [] iv = DocRegistry.toBaseId(prefix);
		return(capsule.getDocRegistry().registerNext(((String)iv[0]), forcenr));
	}
	/**
	 * Hex form of a random int, so negative values always give eight digits, e.g. -1 yields
	 * ffffffff.
	 */
	public static String randomName() { return String.format("%s", Integer.toHexString(rand.nextInt())); }

	/**
	 * only compatible with white space separation
	 */
	public static String fixCaption(String capt, String oldName, String newName) {
		// Example: oldName my_box, newName your_box and caption my box fail the first test, pass
		// the second and yield your box.
		if (capt.equals(oldName)) return (newName);					// caption equals
		if (capt.equals(uncleanup(oldName))) return (uncleanup(newName));	// caption was derived from oldName
		return (capt);												// default: nothing changes
	}
	public static String cleanName(String cap) {
		// The literal two-character sequence backslash-n is replaced, not a real line break; any
		// remaining non-alphanumeric character becomes an underscore, then leading and trailing
		// underscores are dropped, e.g. " 3 apples! " yields 3_apples.
		String capt = cap.trim().replace("\\n","_");
		StringBuffer name = new StringBuffer(capt.replaceAll("[^a-zA-Z0-9]", "_"));
		while (name.length() > 0 && name.charAt(0) == '_') name.deleteCharAt(0);
		while (name.length() > 0 && name.charAt(name.length()-1) == '_') name.deleteCharAt(name.length()-1);
		return (name.toString());
	}
    /**
     * Every underscore becomes a space, so it inverts cleanup only for names that had no
     * underscores to begin with.
     */
    public static String uncleanup(String nm) {
		char [] ca = new char [nm.length()];
		nm.getChars(0, nm.length(), ca, 0);
		for (int ix = 0; ix < ca.length; ix++)
			if (ca[ix] == '_') ca[ix] = ' ';
		return (String.copyValueOf(ca));
	}
    public static String cleanup(String nm) {
    	if (nm==null) return(null);
    	return (nm.trim().replace(' ', '_'));
    }
	/**
	 * Removes the suffix from the last underscore when a digit follows it: box_12 yields box,
	 * while box_a and box_ stay unchanged.
	 */
	public static String strip(String jsfnm) {
		int dix;
		if ((dix = jsfnm.lastIndexOf('_')) == -1)		// look for _
			return (jsfnm);										// sorry, nothing to strip
		if (dix + 1 >= jsfnm.length() || Character.isDigit(jsfnm.charAt(dix+1)) == false)	// ensure looking at the number
			return (jsfnm);
		return ( jsfnm.substring(0, dix) );
	}
	// ------------------------------------------------------
	// --------- Numeric ------------------------------------
	/**
	 * returns the number of decimal digits of the value,
	 * e.g. 2.75 yields two, 0.5 yields one
	 *
	 * @param value as double
	 */
    public static int decdig(double value) {
        // Multiplies by growing powers of ten until truncation no longer changes the value; for
        // 2.75, fac 1 gives 2, fac 10 gives 2.7, and fac 100 gives 2.75, so 2 is returned.
        int ret = 0;
        int fac = 1;
        while (Math.floor(value*fac)/fac != value) {
            ret++;
            fac *= 10;
        }
        return (ret);
    }

	//----------------------------------------------
	public static void runOnFXThread(Runnable r) {
		// Runs synchronously when already on the FX thread, otherwise queues r and returns at
		// once.
		if (Platform.isFxApplicationThread()) r.run();
		else Platform.runLater(r);
	}
	//----------------------------------------------
	// topological sort of capsules according to dependencies (secondary sort)
	// e.g. as prep for compilation
	public static void topSort(ObservableList<NMCapsule> capsules) {
		// Works on a reversed copy; each pass moves the first capsule whose getOtherDependents
		// against the already taken list is empty and then restarts the scan, so the outer loop
		// ends only if every pass finds such a capsule.
		ArrayList<NMCapsule> withDependencies = new ArrayList<NMCapsule>();
		ArrayList<NMCapsule> compiled = new ArrayList<>();
		withDependencies.addAll(capsules);
		Collections.reverse(withDependencies);
		while (withDependencies.isEmpty() == false) {
			Iterator<NMCapsule> it = withDependencies.iterator();
			while (it.hasNext()) {
				NMCapsule cp = it.next();
				// take the first one without dependencies on the remaining capsules
				if (cp.getOtherDependents(compiled).isEmpty()) {
					compiled.add(cp);
					it.remove();
					break;
				}
			}
		}
		// the final (compiled) order is the sorted list
		Collections.reverse(compiled);
		// Writing back with set keeps the list's size and identity, so observers see replacements
		// rather than a new list.
		for (int ix = 0; ix < compiled.size(); ix++)
			capsules.set(ix, compiled.get(ix));
	}

	//----------------------------------------------
	public static <T> Object cleanJSArray1(T [] obarr) throws ScriptException {
		// Builds a fresh script array in which each element has been passed through cleanJSArray,
		// so nested Java arrays are converted too.
		JSObject sobm = Engine.newArray();
		for (int ix = 0; ix < obarr.length; ix++)
			sobm.setSlot(ix,  cleanJSArray(obarr[ix]));
		return (sobm);
	}
	/**
	 * Java arrays yield a new script array; a script array is changed in place with its keys
	 * parsed as indices; a ScriptException only prints and falls through to the later checks, and
	 * anything else is returned unchanged.
	 */
	public static Object cleanJSArray(Object obj) {
		if (obj instanceof Double [])
			try { return( cleanJSArray1((Double []) obj) );	} catch (ScriptException e) { e.printStackTrace(); }
		if (obj instanceof String [])
			try { return( cleanJSArray1((String []) obj) );	} catch (ScriptException e) { e.printStackTrace(); }
		if (obj instanceof Object [])
			try { return( cleanJSArray1((Object []) obj) );	} catch (ScriptException e) { e.printStackTrace(); }
		if (obj instanceof Object [][])
			try { return( cleanJSArray1((Object [][]) obj) );	} catch (ScriptException e) { e.printStackTrace(); }
		if (obj instanceof ScriptObjectMirror) {
			ScriptObjectMirror som = (ScriptObjectMirror) obj;
			if (som.isArray()) {
				Set<String> keys = som.keySet();
				for (String ky : keys) {
					Integer i = Integer.parseInt(ky);
					Object slot = som.getSlot(i);
					som.setSlot(i, cleanJSArray(slot));
				}
			}
		}
		return (obj);
	}

	/**
	 * convert javascript array into java array
	 */
	public static Object jsToJavaArray(Object obj) {
		// Converts script arrays recursively into nested Object arrays; non-array mirrors and
		// plain values are returned as they are.
		if (obj instanceof ScriptObjectMirror) {
			ScriptObjectMirror com = (ScriptObjectMirror) obj;
			if (com.isArray()) {
				Object [] arr = com.to(Object[].class);
				return (Arrays.stream(arr).map((a) -> jsToJavaArray(a)).toArray() );
			}
		}
		return (obj);
	}

	//----------------------------------------------
	public static String objToString(Object objValue, Bindings bindings) throws ScriptException {
		// Strings are wrapped in quotes without escaping, script arrays go through JSONArray, and
		// anything else is converted to a String, placed inside JSON.stringify and evaluated with
		// the given bindings, e.g. 3.5 yields 3.5.
		String value = null;
		if (objValue instanceof String)
			value = String.format("\"%s\"", (String) objValue);
		else if (objValue instanceof ScriptObjectMirror && ((ScriptObjectMirror) objValue).isArray()){
			// try to convert JavaScript arry to Json-Array
			value = String.format("%s",new JSONArray((Object) ((ScriptObjectMirror) objValue).to(Object[].class)).toString());
		} else {
			String callStr = (String)ScriptUtils.convert(objValue, String.class);
			callStr =  String.format("JSON.stringify(%s)", callStr);
			value = (String) Engine.eval(callStr, bindings);
		}
		return (value);
	}
	/**
	 * This method is a tool to get an output presentation of obj
	 * @param obj
	 * @return
	 */
	public static String visualize(Object obj) {
		// For an array the keys are parsed as indices and an extra comma is added for each gap:
		// keys 0 and 2 holding a and c give [a,,c].
		if (obj ==null)
			return ("null");
		if (obj instanceof ScriptObjectMirror == false)
			return (obj.toString());
		ScriptObjectMirror som = (ScriptObjectMirror) obj;
		if (som.isArray()) {
			StringBuffer sb = new StringBuffer("[");
			Set<String> keys = som.keySet();
			Integer prev = -1;
			for (String ky : keys) {
				Integer i = Integer.parseInt(ky);
				Object slot = som.getSlot(i);
				for (int ix = prev; ix < i-1; ix++) sb.append(",");
				prev = i;
				sb.append(visualize(slot)).append(",");
			}
			return ( (keys.isEmpty() ? sb.toString() : sb.substring(0, sb.length()-1)) + "]" );
		} else {
			// A custom toString result wins unless it is the generic [object Object]; functions
			// use the mirror's own text, and other objects list key:value pairs recursively.
			Object fun = som.get("toString");
			if (fun != null && fun instanceof ScriptObjectMirror && ((ScriptObjectMirror) fun).isFunction()) {
				String str = ((ScriptObjectMirror) fun).call(som).toString();
				if ((str.equals("[object Object]") == false))
					return (str);
			}
			if (som.isFunction()) return ( som.toString() );
			StringBuffer sb = new StringBuffer("{");
			Set<String> keys = som.keySet();
			for (String ky : keys) {
				Object slot = som.get(ky);
				sb.append(ky).append(":").append(visualize(slot)).append(",");
			}
			return ( (keys.isEmpty() ? sb.toString() : sb.substring(0, sb.length()-1)) + "}" );
		}
	}

	/**
	 * yields a comma separated list from a Collection of names
	 */
	public static String listify(Collection<String> keys) {
		// Each key is followed by a comma and a space; trim drops the last space and substring the
		// last comma, e.g. a and b give "a, b".
		if (keys.isEmpty())
			return ("");
		StringBuffer sb = new StringBuffer();
		for (String k : keys)
			sb.append(k).append(", ");
		String str = sb.toString().trim();
		return (str.substring(0, str.length()-1));
	}
	//----------------------------------------------
	/**
	 * initial values of components; may be primitives or js function objects, the latter are evaluated
	 * @param initializer
	 * @return
	 */
	public static String getInitializer(String initializer) {
		// Text not starting with function is returned trimmed; otherwise it is evaluated and
		// called with a null this and arguments 0, 0, 0, and any failure, including a non-String
		// result, prints and falls back to the trimmed text.
		initializer = initializer.trim();
		if (initializer.startsWith("function") == false) return (initializer);
		try { ScriptObjectMirror mirror = (ScriptObjectMirror) Engine.eval(initializer);
			return ( (String) mirror.call(null, 0, 0, 0 ) );
		} catch (Exception e) { e.printStackTrace(); }
		return (initializer);
	}

	//------------------------------------------
	public static class RefreshableSkin<S> extends ListViewSkin<S> {
		/**
		 * Gives callers holding the skin a refresh that delegates to the ListView's own refresh,
		 * which rebuilds its cells.
		 */
		public RefreshableSkin(ListView<S> control) { super(control); }
		/** Recreates the cells of the list */
		 public void refresh() { getSkinnable().refresh(); }
	}

}
