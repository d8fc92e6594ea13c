/*
 * Common contract for external data sources; value lookups default to 0.0, and stream and reset
 * default to doing nothing.
 */
package MIRITO.util.external;

public interface ExtDataManager<V> {
	public static final Double NOVALUE = -32767.0;

	public default Double value(Integer i, Integer j) {
		return 0.0;
	}

	public default Double value(Integer i) {
		return 0.0;
	}

	public V getData();

	public default void stream() {
		/* empty */ }

	public default void reset() {
		/* empty */ }
}
