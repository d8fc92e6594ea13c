/*
 * Bundles up to four callbacks passed around together: two taking an Integer and two taking a
 * Double and an Integer. The two-argument constructor leaves the latter pair null.
 */
package MIRITO.util;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ClockContSet {

	public Consumer<Integer> k = null;
	public Consumer<Integer> q = null;
	public BiConsumer<Double, Integer> recorder = null;
	public BiConsumer<Double, Integer> last = null;
	
	public ClockContSet(Consumer<Integer> k, Consumer<Integer> q) {
		this(k, q, null, null);
	}
	
	public ClockContSet(Consumer<Integer> k, Consumer<Integer> q,
			BiConsumer<Double, Integer> recorder,
			BiConsumer<Double, Integer> last) {
		this.k = k;
		this.q = q;
		this.recorder = recorder;
		this.last = last;
	}

}
