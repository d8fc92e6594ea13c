/*
 * Models a chip that nests a wrapped capsule inside a host capsule. The chip holds a clocked flag
 * and optional clock parameters, which are read and written as XML through the annotated
 * accessors, and toNS writes the chip's specification out. The constructor installs an initter
 * that reruns init with the current flag and a copy of the clock parameters. setMyWrappee ties the
 * initializer text to the wrapped model's name and builds the pins. The getMulti methods gather
 * the wrapped capsule's pinned graphs, sliders, spinners and toggles, each paired with that
 * capsule.
 */
package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.view.components.NVChip;

/**
 * Chips are mini-capsules within a host capsule: they have inputs and outputs and are initialized according to what
 * "kind" of capsule is being nested.
 */
@XmlRootElement
public class NMChip extends NMPinComponent<NVChip> implements Dependent {

    private BooleanProperty clocked;    // is the chip stepped by inputs connectors or via a clocked backend?
    /**
     * Stays null for an unclocked chip. The initter and toNS both read it, and only the initter
     * checks it for null.
     */
    private NMClockParams clockParams;

    public NMChip() {
        super();
        componentType = ComponentType.CHIP;
        // Casts the generic initter arguments to a capsule and an input list. It hands over
        // clockParams.duplicate() rather than the same reference, or null when no parameters are
        // set.
        initter = (c, w, p) -> ((NMChip) c).init((NMCapsule) w, (List) p, isClocked(),
                clockParams == null ? null : clockParams.duplicate());
        // Runs init with no parent, empty inputs, an unclocked flag and no parameters. This way
        // the clocked property exists before JAXB or any other caller reaches setClocked, which
        // would otherwise dereference null.
        init(null, new ArrayList(), false, null);
    }

    public void init(NMCapsule parent, Collection<NMPinInput> inputs, Boolean clocked, NMClockParams clockParams) {
        init(parent, inputs, clocked, clockParams, null);
    }

    public void init(NMCapsule parent, Collection<NMPinInput> inputs, Boolean clocked, NMClockParams clockParams,
                     Map<NMComponent<?>, NMComponent<?>> dupMap) {
        super.init(parent, inputs, dupMap);
        // Creates a new property on every call, so listeners or bindings on the previous
        // clockedProperty are not carried over. A null clocked argument fails when it is unboxed.
        this.clocked = new SimpleBooleanProperty(clocked);
        this.clockParams = clockParams;
    }

    @XmlAttribute(name = "clocked")
    public Boolean isClocked() {
        return clocked.get();
    }

    public void setClocked(Boolean clocked) {
        this.clocked.set(clocked);
    }

    public BooleanProperty clockedProperty() {
        return clocked;
    }

    @XmlElement(name = "clockParams")
    public NMClockParams getClockParams() {
        return clockParams;
    }

    public void setClockParams(NMClockParams clockParams) {
        this.clockParams = clockParams;
    }

    @Override
    public void initialize(MainApp mainApp, NMCapsule parent) {
        initialize(mainApp, parent, NVChip.class);
    }

    @Override
    public void setMyWrappee(Wrappable w) {
        super.setMyWrappee(w);
        if (w != null) {
            // Builds a live expression that wraps the model name in double quotes, so a model
            // named Foo gives "Foo" and the text follows later renames.
            StringExpression bind = new SimpleStringProperty("\"")
                    .concat(w.modelNameProperty()).concat(new SimpleStringProperty("\""));
            initializer.bind(bind);
        }
        // Runs even when w is null, so pins are rebuilt after the wrappee is cleared too.
        createPins();
    }

    @Override
    public void toNS(StringBuffer buff, int indent, Capturing cables) {
        // A clocked chip is exported as ClockedChip whatever its component type; otherwise the
        // component type's name is used.
        String type = isClocked() ? "ClockedChip" : this.componentType.name;
        line(buff, indent, "specifies: \"%s\",", type);
        line(buff, indent, "base: \"%s\",", myWrappee.get());
        if (isClocked()) {
            // Writes the clock as an array in the order bot, top, delta and then the quoted method
            // name.
            line(buff, indent, "clock: [%f, %f, %f, \"%s\"],",
                    clockParams.getBot(),
                    clockParams.getTop(),
                    clockParams.getDelta(),
                    clockParams.getMethod());
        }
        // Each input that passes the check below maps its pin name to this.Super plus the input's
        // value name.
        if (inputs.size() > 0) {
            line(buff, indent, "inputs: {");
            for (int i = 0; i < inputs.size(); i++) {
                NMPinInput input = inputs.get(i);
                // only inputs with a value, or whose value name resolves to a point, are written
                if (input.getValue() != null || pointFromName(input.getValueName(), mainApp, capsule, true) != null) {
                    line(buff, indent + INDENT, "%s: \"this.Super.%s\",",
                            input.getPin(), input.getValueName());
                }
            }
            line(buff, indent, "},");
        }
    }

    /**
     * Adds to the provided <code>ArrayList</code> the pinned Graphs of the wrapped <code>NMCapsule</code>, each paired
     * with that capsule, skipping pairs already present.
     */
    public void getMultiGraphs(ArrayList<Pair<NMGraph, Object>> graphs) {
        // Assumes the wrappee is an NMCapsule; any other wrappee raises ClassCastException.
        NMCapsule invoker = (NMCapsule) myWrappee.get();
        for (NMGraph g : invoker.getComp(NMGraph.class)) {
            if (g.isPinned()) {
                Pair<NMGraph, Object> p = new Pair(g, invoker);
                // A JavaFX Pair is equal to another when both key and value are equal. So the same
                // graph from the same capsule is added only once, even across several chips
                // wrapping that capsule.
                if (!graphs.contains(p)) {
                    graphs.add(p);
                }
            }
        }
    }

    /**
     * Works like getMultiGraphs, but for the wrapped capsule's pinned sliders.
     */
    public void getMultiSliders(ArrayList<Pair<NMSlider, Object>> sliders) {
        NMCapsule invoker = (NMCapsule) myWrappee.get();
        for (NMSlider s : invoker.getComp(NMSlider.class)) {
            if (s.isPinned()) {
                Pair<NMSlider, Object> p = new Pair(s, invoker);
                if (!sliders.contains(p)) {
                    sliders.add(p);
                }
            }
        }
    }

    /**
     * Works like getMultiGraphs, but for pinned spinners.
     */
    public void getMultiSpinners(ArrayList<Pair<NMSpinner, Object>> spinners) {
        NMCapsule invoker = (NMCapsule) myWrappee.get();
        for (NMSpinner s : invoker.getComp(NMSpinner.class)) {
            if (s.isPinned()) {
                Pair<NMSpinner, Object> p = new Pair(s, invoker);
                if (!spinners.contains(p)) {
                    spinners.add(p);
                }
            }
        }
    }

    /**
     * Works like getMultiGraphs, but for pinned toggles.
     */
    public void getMultiToggles(ArrayList<Pair<NMToggle, Object>> toggles) {
        NMCapsule invoker = (NMCapsule) myWrappee.get();
        for (NMToggle t : invoker.getComp(NMToggle.class)) {
            if (t.isPinned()) {
                Pair<NMToggle, Object> p = new Pair(t, invoker);
                if (!toggles.contains(p)) {
                    toggles.add(p);
                }
            }
        }
    }

    /**
     * Has an empty body, so calling fixName on a chip changes nothing.
     */
    @Override
    public void fixName() {

    }

}
