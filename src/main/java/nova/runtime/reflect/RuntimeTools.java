package nova.runtime.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.StringProperty;

/**
 * The runtime's registry of analytic tools, seen from script as the global {@code runTime}. Each
 * open tool registers its script form (for example an optimizer's {@code OptimizeReflect}) under
 * the property holding its name, so a renamed tool is found under its new name. Scripts look a
 * tool up by name and call its methods, directly or through {@link #call}.
 */
public class RuntimeTools {

	/**
	 * The script forms, keyed by the name property itself: registering under the same property
	 * again replaces the entry.
	 */
	private final Map<StringProperty, Object> entries = new LinkedHashMap<StringProperty, Object>();

	public synchronized void register(StringProperty name, Object reflect) {
		entries.put(name, reflect);
	}

	public synchronized void unregister(StringProperty name) {
		entries.remove(name);
	}

	/**
	 * @param name the tool's current name
	 * @return the script form registered under that name, or null
	 */
	public synchronized Object get(String name) {
		// Matches the property's current value, so a rename takes effect at once. If two tools
		// share a name, the one registered earlier wins, and a null name finds nothing.
		for (Map.Entry<StringProperty, Object> entry : entries.entrySet())
			if (name != null && name.equals(entry.getKey().get())) return entry.getValue();
		return null;
	}

	/**
	 * @return the names of the registered tools, in the order they registered
	 */
	public synchronized String[] names() {
		List<String> names = new ArrayList<String>();
		for (StringProperty name : entries.keySet())
			names.add(name.get());
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Calls a method of a registered tool by name, also one its script form keeps private (a
	 * sweep's {@code start}, {@code advance} and {@code reinit}). Script numbers are converted to
	 * the parameter types.
	 *
	 * @param name the tool's name
	 * @param method the method's name
	 * @param args the arguments
	 * @return what the method returns
	 * @throws Exception when there is no such tool or method, or the method fails
	 */
	public Object call(String name, String method, Object... args) throws Exception {
		Object target = get(name);
		if (target == null) throw new IllegalArgumentException("No analytic named " + name);
		// A null argument array counts as no arguments.
		if (args == null) args = new Object[0];
		// Walks up from the tool's class, so a subclass's method is tried before an inherited one.
		// The first method whose arguments convert is called, and the order among same-named
		// methods of one class is not specified.
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method m : type.getDeclaredMethods()) {
				if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
				Object[] converted = convert(m.getParameterTypes(), args);
				if (converted == null) continue;
				// Needed for private methods and for methods of non-public classes.
				m.setAccessible(true);
				try {
					return m.invoke(target, converted);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					// Hands the caller the tool's own exception; an Error stays wrapped.
					throw cause instanceof Exception ? (Exception) cause : e;
				}
			}
		}
		throw new NoSuchMethodException(String.format("%s has no method %s with %d arguments", name, method, args.length));
	}

	/**
	 * @return the arguments as the parameter types take them, or null if one does not fit
	 */
	private static Object[] convert(Class<?>[] types, Object[] args) {
		Object[] out = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> type = types[i];
			Object arg = args[i];
			if (arg instanceof Number) {
				Number n = (Number) arg;
				// Narrowing truncates: 2.9 passed to an int parameter arrives as 2.
				if (type == double.class || type == Double.class) arg = n.doubleValue();
				else if (type == int.class || type == Integer.class) arg = n.intValue();
				else if (type == long.class || type == Long.class) arg = n.longValue();
				else if (type == float.class || type == Float.class) arg = n.floatValue();
				else if (type == String.class) arg = n.toString();
			}
			// isInstance is always false for a primitive class, hence wrap. Null fits only object
			// parameters, and numbers are never converted to short or byte.
			if (arg == null ? type.isPrimitive() : !wrap(type).isInstance(arg)) return null;
			out[i] = arg;
		}
		return out;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) return type;
		if (type == double.class) return Double.class;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == float.class) return Float.class;
		if (type == boolean.class) return Boolean.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		return Character.class;
	}
}
