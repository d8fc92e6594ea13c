/*
 * Turns one script toggle into a set of per-capsule entries, one for every Capsule that a wrapper
 * search finds, and reports them as InputRec.MultiToggleRec records. processMultiToggles reads the
 * shared static multitoggles value, keeps toggles that are not tacit, orders them by seqNo and
 * builds entries for each. Each built entry replaces the toggle inside its capsule and is stored
 * in the entries map under its owner name. Values come back through setEntry or the curried call,
 * which set an entry's expression; Double values also rewrite its val text.
 */
package MIRITO.comp;

import MIRITO.display.jfx.InputRec;
import MIRITO.display.jfx.MultiEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class MultiToggle extends Toggle implements MultiInput {
    /**
     * Holds a script array mirror, the Java list made from it, or null; convertMultiToggles
     * replaces the mirror with the list in place, so the conversion runs at most once.
     */
    public static Object multitoggles = null;

    /* a script array of toggles becomes a java list */
    private static void convertMultiToggles() {
        if (multitoggles instanceof ScriptObjectMirror) {
            ArrayList<MultiToggle> list = new ArrayList<MultiToggle>();
            ScriptObjectMirror mirror = (ScriptObjectMirror) multitoggles;
            // Reads slots from index 0 and stops at the first missing one, so slots after a gap
            // are never read; slots holding anything but a MultiToggle are dropped.
            for (int i = 0; mirror.hasSlot(i); i++) {
                Object slot = mirror.getSlot(i);
                if (slot instanceof MultiToggle)
                    list.add((MultiToggle) slot);
            }
            multitoggles = list;
        }
    }

    /**
     * Keyed by entry id, which is the owner capsule's name; entries from every buildEntries call
     * accumulate here, and setEntry looks them up by that key.
     */
    private HashMap<String, MultiToggleEntry> entries =
        new HashMap<String, MultiToggleEntry>();

    private String wrapper = null;

    public int seqNo = -1;

    public MultiToggle(String name, Map<String, Object> props)
        throws ScriptException {

        super(name, props);
        // Cleared after super, so a MultiToggle passes the tacit filter in processMultiToggles
        // unless tacit is set again later.
        tacit = false;
    }

    public static Collection<MultiToggle> getMultiToggles() {
        convertMultiToggles();
        // Unchecked cast that returns null when multitoggles is null.
        return (Collection<MultiToggle>) multitoggles;
    }

    public static Collection<InputRec.MultiToggleRec>
    processMultiToggles(Capsule capsule) {
        ArrayList<InputRec.MultiToggleRec> mtrecs =
            new ArrayList<InputRec.MultiToggleRec>();

        // Checked before getMultiToggles, whose cast would pass null through and make size()
        // throw.
        if (multitoggles == null)
            return mtrecs;

        Collection<MultiToggle> multitoggles;
        if ((multitoggles = getMultiToggles()).size() == 0)
            return mtrecs;

        final List<MultiToggle> toggles =
            multitoggles.stream()
            .filter(t -> (t.tacit) ? false : true)
            .collect(Collectors.toList());

        // Ascending seqNo, so toggles left at the default -1 come before any toggle with a larger
        // number.
        toggles.sort(new Comparator<Toggle>() {
            public final int compare (Toggle a, Toggle b) {
                return a.seqNo - b.seqNo;
            }
        });

        for (MultiToggle multitoggle : toggles) {
            Collection<MultiToggleEntry> entries =
            multitoggle.buildEntries(capsule);

            // Tests the accumulated field map, not the collection just returned, so a toggle that
            // gained entries in an earlier call still yields a record, carrying only the entries
            // found this time.
            if (multitoggle.entries.size() > 0) {
                mtrecs.add(new InputRec.MultiToggleRec(multitoggle.properties,
                                              multitoggle.wrapper,
                                              entries));
            }
        }

        return mtrecs;
    }

    private Collection<MultiToggleEntry> buildEntries(Capsule capsule) {
        Collection<MultiToggleEntry> graded =
            new ArrayList<MultiToggleEntry>();
        ArrayList<Simulator> simulators =
            new ArrayList<Simulator>();

        // findWrapper fills simulators; only Capsule results get an entry, and a ScriptException
        // on one simulator is printed and skips just that one.
        capsule.findWrapper(wrapper, simulators);
        for (Simulator s : simulators) {

            try {
                if (s instanceof Capsule) {
                    // The owner is the capsule's name and the entry name is the toggle's name, so
                    // a toggle matched in capsules A and B yields entries with ids A and B that
                    // share one name; each starts from the toggle's current expression.
                    MultiToggleEntry entry =
                        new MultiToggleEntry(s.getName(),
                                             getName());
                    entry.setExp(getExp());
                    ((Capsule) s).replaceToggle(getName(), entry);
                    entries.put(entry.getId(), entry);
                    graded.add(entry);
                }
            } catch (ScriptException se) {
                se.printStackTrace();
            }
        }

        return graded;
    }

    public void setWrapper(String wrapper) {
        this.wrapper = wrapper;
    }
    public String getWrapper() { return wrapper; }

    public void setEntry(String id, Double value)
        throws ScriptException {

        // An id not in entries makes get return null, so the call throws NullPointerException.
        entries.get(id).setExp(value);
    } // setEntry

    public static class MultiToggleEntry extends Converter implements MultiEntry {

        public StringProperty id;
        public StringProperty val;

        public MultiToggleEntry(String owner, String name)
            throws ScriptException {

            super(name);

            id = new SimpleStringProperty(owner);
            // Starts as "0.0", the same text setExp writes for 0.0.
            val = new SimpleStringProperty("0.0");
        }

        public String getId() { return id.get(); }
        public void setId(String id) { this.id.set(id); }
        public StringProperty idProperty() { return id; }

        public String getVal() { return val.get(); }
        public void setVal(String val) {
            this.val.set(val);

            try {
                // Only integer text equal to 1 gives 1; "0", "2" or "-1" give 0, and text such as
                // "1.0" makes parseInt throw NumberFormatException, which escapes after val has
                // already been updated.
                setExp(Integer.parseInt(val) == 1 ? 1 : 0);
            } catch (ScriptException se) {
                se.printStackTrace();
            }
        }
        public StringProperty valProperty() { return val; }

        public void setExp(Object value) throws ScriptException {

            super.setExp(value);

            // Only Double values rewrite val, e.g. 1.0 from call gives "1.0". Integer values from
            // setVal leave it unchanged.
            if (value instanceof Double)
                val.set(Double.toString((Double) value));
        }

        public String toString() {
            return String.format("[MultiToggleEntry %s %s]",
                                 name, id.get());
        }

    } // MultiToggleEntry class

    /**
     * Curried as toggleName, then entryName, then on. A null entryName does nothing. Otherwise the
     * named toggle's entry entryName is set to 1.0 or 0.0.
     */
    public static Function<String,
        Function<String, Consumer<Boolean>>> call =

        toggleName -> entryName -> on -> {

        if (entryName == null)
            return;

        // If idToToggle.get gives null this throws NullPointerException, a value that is not a
        // MultiToggle fails the cast, and a null on fails when unboxed.
        try {
            ((MultiToggle) idToToggle.get(toggleName))
               .setEntry(entryName, on ? 1.0 : 0.0);
        } catch (ScriptException se) {
            se.printStackTrace();
        }
    };

} // MultiToggle
