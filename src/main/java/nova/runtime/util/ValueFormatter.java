package nova.runtime.util;

import java.util.Locale;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Formats a value returned to the script console for printing, the way script shows it: whole
 * numbers without a fraction, arrays as {@code [1, 2]}, objects as {@code {a: 1}}.
 */
public final class ValueFormatter {

	/**
	 * Nested arrays and objects are shown to this depth, deeper ones as {@code [...]} or
	 * {@code {...}}.
	 */
	private static final int MAX_DEPTH = 3;

	private final Object value;

	private ValueFormatter(Object value) {
		this.value = value;
	}

	public static ValueFormatter of(Object value) {
		return new ValueFormatter(value);
	}

	public String format() {
		StringBuilder sb = new StringBuilder();
		format(value, sb, 0);
		return sb.toString();
	}

	private static void format(Object v, StringBuilder sb, int depth) {
		if (v == null) {
			sb.append("null");
		} else if (ScriptObjectMirror.isUndefined(v)) {
			sb.append("undefined");
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d)) sb.append("NaN");
			else if (Double.isInfinite(d)) sb.append(d > 0 ? "Infinity" : "-Infinity");
			else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append(String.format(Locale.US, "%d", (long) d));
			else sb.append(Double.toString(d));
		} else if (v instanceof ScriptObjectMirror) {
			ScriptObjectMirror m = (ScriptObjectMirror) v;
			if (m.isFunction()) {
				sb.append(m.toString());
			} else if (m.isArray()) {
				// The top value is at depth 0, so [[[[1]]]] prints as "[[[[...]]]]".
				if (depth >= MAX_DEPTH) {
					sb.append("[...]");
					return;
				}
				sb.append("[");
				int n = m.size();
				for (int i = 0; i < n; i++) {
					if (i > 0) sb.append(", ");
					format(m.getSlot(i), sb, depth + 1);
				}
				sb.append("]");
			} else if ("Object".equals(m.getClassName())) {
				if (depth >= MAX_DEPTH) {
					sb.append("{...}");
					return;
				}
				sb.append("{");
				boolean first = true;
				for (String key : m.keySet()) {
					if (!first) sb.append(", ");
					first = false;
					sb.append(key).append(": ");
					format(m.getMember(key), sb, depth + 1);
				}
				sb.append("}");
			} else {
				// Date, RegExp, String objects and the like print as script prints them
				sb.append(m.toString());
			}
		} else {
			sb.append(v.toString());
		}
	}
}
