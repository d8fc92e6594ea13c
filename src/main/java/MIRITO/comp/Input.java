package MIRITO.comp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * abstract class for simulation inputs - derived from Converter
 *
 */

@SuppressWarnings("restriction")
public abstract class Input<X extends Input<?, ?>, Y extends MultiInput> extends Converter {
	/**
	 * Rebuilt on every processInputs call and read by filterUnused while filtering, so it only
	 * holds counts for the list being processed. Per capsule type, it counts the inputs that
	 * passed the taxonomy pass.
	 */
	static protected HashMap<String, Integer> baseCount;

	/**
	 * map of input properties
	 */
	protected Map<String, Object> properties;

	/**
	 * is input tacit?
	 */
	protected boolean tacit = false;

	/**
	 * input id
	 */
	protected String id;

	/**
	 * sequence number for display
	 */
	public int seqNo = -1;

	/**
	 * constructor
	 * 
	 * @param name
	 *            input name
	 * @param propMap
	 *            input property map
	 * @param inputs
	 *            map of model inputs - input is registered here unless tacit
	 * @throws ScriptException
	 */
	public <Z extends Input<X, Y>> Input(String name, Map<String, Object> propMap, Map<String, Z> inputs)
			throws ScriptException {
		super(name);
		properties = propMap;
		// "seq" takes precedence over "sequence", and -1 is used when neither is present. Either
		// value must be an Integer, or the cast fails.
		seqNo = propMap.keySet().contains("seq") ? (int) propMap.get("seq") : (int) propMap.getOrDefault("sequence", -1);
		id = (String) propMap.get("id");
		// An input becomes tacit only when it is not a MultiInput, "pinned" is present and false,
		// and its id does not start with "main".
		if (!(this instanceof MultiInput)) {
			if (propMap.keySet().contains("pinned")) {
				boolean pinned = (boolean) propMap.get("pinned");
				if (!pinned) {
					if (!id.startsWith("main")) {
						tacit = true;
					}
				}
			}
		}
		// A tacit input is never registered, and an id already held by a MultiInput is never
		// overwritten by a plain input.
		Input<X, Y> e = inputs.get(id);
		if (!tacit && (e == null || !(e instanceof MultiInput))) {
			inputs.put(id, (Z) this);
		}
	}

	/**
	 * static method used to process list of inputs for a specific capsule
	 * remove any redundant inputs that apply to multiple instances of the same
	 * capsule in the model
	 * 
	 * @param capsule
	 *            - the specific capsule
	 * @param inputs2
	 *            - list of inputs
	 * @param multis
	 *            - list of multi inputs
	 * @param inputMap
	 *            - map - used to eliminate redundant inputs - if multiple
	 *            instances of a capsule type exist, show one instance of the
	 *            input
	 * @return filtered inputs sorted by sequence number
	 */
	protected static <U extends Input<?, ?>, V extends MultiInput> Collection<U> processInputs(Capsule capsule,
			Object inputs2, Collection<V> multis, HashMap<String, U> inputMap) {
		if (inputs2 == null) return new ArrayList<>();

		ArrayList<U> inputs = null;
		if (inputs2 instanceof ScriptObjectMirror) {
			ScriptObjectMirror inps = (ScriptObjectMirror) inputs2;
			inputs = new ArrayList<>();
			// Slots are copied until the first missing index, so a hole ends the copy.
			for (int ii = 0; inps.hasSlot(ii); ii++) {
				inputs.add((U) inps.getSlot(ii));
			}
		} else {
			// This list is the caller's own, and the removal below edits it in place.
			inputs = (ArrayList<U>) inputs2;
		}

		if (inputs.size() == 0) return new ArrayList<>();

		baseCount = new HashMap<>();

		// Per capsule type, this holds the taxonomy name chains already seen and kept. A repeated
		// chain is skipped without removal, so it still reaches the filter but is not counted.
		HashMap<String, ArrayList<Collection<String>>> taxMap = new HashMap<>();
		Iterator<U> iter = inputs.iterator();
		inputLoop: while (iter.hasNext()) {
			U inp = iter.next();
			String key = ((Capsule) inp.getParent()).getType();
			Collection<Simulator> tax = Simulator.taxonomy(inp);
			Collection<String> names = tax.stream().map(sim -> sim.getName()).collect(Collectors.toList());
			ArrayList<Collection<String>> taxi = taxMap.get(key);
			if (taxi == null) {
				taxi = new ArrayList<>();
				taxi.add(names);
				taxMap.put(key, taxi);
			} else {
				if (taxi.contains(names)) {
					continue;
				}
				taxi.add(names);
			}
			// drop model bases
			for (Simulator simulator : tax) {
				// Inputs under a Cell, Node, Agent or Cube are removed and not counted. Their chain is
				// forgotten, so a repeat of it is removed too.
				if (simulator instanceof Cell || simulator instanceof Node || simulator instanceof Agent
						|| simulator instanceof Cube) {
					taxi.remove(names);
					iter.remove();
					continue inputLoop;
				}
			}
			Integer c = baseCount.get(key);
			if (c == null) baseCount.put(key, 1);
			else baseCount.put(key, c + 1);
		}

		List<U> filteredList = inputs.stream().filter(x -> filterUnused(x, multis, inputMap))
				.collect(Collectors.toList());
		filteredList.sort(new Comparator<U>() {
			public final int compare(U a, U b) {
				// Unsequenced inputs have -1, so they sort before sequenced ones.
				return a.seqNo - b.seqNo;
			}
		});
		return filteredList;
	}

	/*
	 * checks if an input, inp, for a capsule of class key is associated with an unused input
	 *  for a different instance of the same type of capsule - eg. 
	 *  cell1.producer.productionRate and cell2.producer.productionRate
	 */
	private static <U extends Input<?, ?>, V extends MultiInput> boolean filterUnused(U inp, Collection<V> multis,
			HashMap<String, U> inputMap) {
		if (inp.tacit) {
			return false;
		}
		String key = ((Capsule) inp.getParent()).getType();
		if (key == null) {
			return true;
		}
		// True when exactly one input of this capsule type was counted.
		boolean same = baseCount.get(key) == 1;
		for (Iterator<V> mIter = multis.iterator(); mIter.hasNext();) {
			V m = mIter.next();
			if (key.equals(m.getWrapper())) {
				if (same) {
					// With a single instance, the input is kept, recorded in inputMap, and the
					// first matching multi is removed from the caller's collection.
					inputMap.put(inp.id, inp);
					mIter.remove();
					break;
				}
				// With several instances, an input named like a multi wrapping its type is
				// dropped.
				if (inp.getName().equals(m.getName())) {
					return false;
				}
			}
		}
		return true;
	}

}
