package nova.runtime.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nova.js.EsprimaParser;
import nova.js.EsprimaParser.NameEntry;
import nova.model.components.Initializable;
import nova.model.components.NMComponent;
import nova.project.NMCapsule;

/**
 * Orders the initializable components of a capsule (stocks, discrete states, terms) so that each
 * comes after every one its initial expression names. The engine initialises them in this order
 * (the schema's "topsort" list).
 */
public class TopologicalSort {

	/**
	 * This is used only when the text does not parse. It also catches keywords and words inside
	 * strings, but those count only if they match an initializable's name.
	 */
	private static final Pattern IDENT = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

	private final NMCapsule capsule;

	// the initializables of a capsule a macro generates, when there is no NMCapsule
	private Collection<? extends Initializable> inits;

	public TopologicalSort(NMCapsule capsule) {
		this.capsule = capsule;
	}

	public TopologicalSort(Collection<? extends Initializable> inits) {
		this((NMCapsule) null);
		// With inits set, sort never reads the capsule.
		this.inits = inits;
	}

	/**
	 * @return the initializables in dependency order (capsule order where free), or null when
	 *         their initial expressions depend on each other in a circle
	 */
	public ArrayList<Initializable> sort() {
		Map<String, Initializable> byName = new LinkedHashMap<String, Initializable>();
		// Two initializables with the same name keep the later one.
		if (inits != null) for (Initializable init : inits) byName.put(init.getName(), init);
		else for (NMComponent<?> comp : capsule.getComponents())
			if (comp instanceof Initializable) byName.put(comp.getName(), (Initializable) comp);

		// name -> the initializables it waits for
		Map<String, Set<String>> needs = new LinkedHashMap<String, Set<String>>();
		for (Initializable init : byName.values()) {
			Set<String> deps = new LinkedHashSet<String>();
			for (String used : namesIn(init.getInitial()))
				if (byName.containsKey(used) && !used.equals(init.getName())) deps.add(used);
			needs.put(init.getName(), deps);
		}

		ArrayList<Initializable> order = new ArrayList<Initializable>();
		Set<String> done = new LinkedHashSet<String>();
		// Each pass takes every item whose dependencies are already done, in capsule order.
		// Example: with a needing b and b free, pass one skips a and takes b, and pass two takes
		// a, giving [b, a].
		while (done.size() < byName.size()) {
			boolean progress = false;
			for (Map.Entry<String, Set<String>> e : needs.entrySet()) {
				if (done.contains(e.getKey()) || !done.containsAll(e.getValue())) continue;
				done.add(e.getKey());
				order.add(byName.get(e.getKey()));
				progress = true;
			}
			// A pass that adds nothing means every remaining item waits on another remaining one,
			// which is a circle.
			if (!progress) return null;
		}
		return order;
	}

	/**
	 * The free names an initial expression uses; if it does not parse, every identifier in it.
	 */
	private static Set<String> namesIn(String exp) {
		Set<String> names = new LinkedHashSet<String>();
		if (exp == null || exp.trim().isEmpty()) return names;
		try {
			EsprimaParser parser = new EsprimaParser(EsprimaParser.clean(exp.trim()), false);
			for (NameEntry n : parser.getNames())
				if (!n.isBound() && !n.isProperty()) names.add(n.getName());
		} catch (RuntimeException e) {
			Matcher m = IDENT.matcher(exp);
			while (m.find()) names.add(m.group());
		}
		return names;
	}
}
