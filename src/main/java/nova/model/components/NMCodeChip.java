/*
 * Models a chip that wraps a code model, which is looked up by name through mainApp. It gives the
 * chip one input pin per argument of that model and exports it as a CodeChip with its method name
 * and translated input values. The inputInitter, setMyWrappee and init(NMCodeModel) keep the
 * initializer bound to the model's name. rebuildPins regenerates the inputs from the model's
 * current argument list.
 */
package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.NMCodeModel;
import nova.view.components.NVCodeChip;

/**
 * CodeChips wrap a code model within a host capsule: they get one input pin per argument of the wrapped model.
 */
@XmlRootElement
public class NMCodeChip extends NMPinComponent<NVCodeChip> implements Dependent {

    public NMCodeChip() {
        super();
        componentType = ComponentType.CODECHIP;
        wrappableGetter = s -> mainApp.findCodeModel(s);
        // Appends one input per argument without clearing any inputs already there, so running it
        // twice gives duplicate pins.
        inputInitter = w -> {
            NMCodeModel m = (NMCodeModel) w;
            for (String a : m.getArgs()) {
                NMPinInput input = new NMPinInput();
                input.setPin(a);
                inputs.add(input);
            }
        };
        init(null, new ArrayList());
    }

    public void init(NMCodeModel parent) {
        // Hands init a separate list holding the current inputs rather than the inputs field
        // itself.
        List<NMPinInput> ins = new ArrayList();
        ins.addAll(inputs);
        init(parent, ins, null);
        // A bound JavaFX property throws if it is set directly, so the binding is dropped before
        // the name is written and restored afterwards.
        initializerProperty().unbind();
        setInitializer(parent.getName());
        initializer.bind(parent.modelNameProperty());
    }

    public void init(NMCodeModel parent, Collection<NMPinInput> inputs) {
        init(parent, inputs, null);
    }

    @Override
    public void initialize(MainApp mainApp, NMCapsule parent) {
        initialize(mainApp, parent, NVCodeChip.class);
    }

    @Override
    public void setMyWrappee(Wrappable w) {
        super.setMyWrappee(w);
        if (w == null) return;
        // Same unbind, set, bind order as in init. A null wrappee returns before this point and
        // leaves pins untouched.
        initializer.unbind();
        initializer.set(w.getModelName());
        initializer.bind(w.modelNameProperty());
        createPins();
    }

    @Override
    public void rebuildPins() {
        // Any values held by the old inputs are discarded. For example, a model whose arguments
        // change from x to x and y ends with two fresh, empty inputs.
        inputs.clear();
        NMCodeModel m = (NMCodeModel) (getMyWrappee());
        for (String a : m.getArgs()) {
            NMPinInput input = new NMPinInput();
            input.setPin(a);
            inputs.add(input);
        }
        super.rebuildPins(this.getInPins(), this.getOutPins());
    }

    @Override
    public void toNS(StringBuffer buff, int indent, Capturing cables) {
        line(buff, indent, "specifies: \"CodeChip\",");
        line(buff, indent, "method: \"%s\",", myWrappee.get());
        if (inputs.size() > 0) {
            // Turns each input's value name into an expression through the cables, in input order,
            // so the array positions match the model's argument order.
            String[] args = inputs.stream()
                    .map(i -> cables.translate(capsule, i.getValueName(), getName())).toArray(String[]::new);
            line(buff, indent, "inputs: %s,", arrayify(args.length, args, true));
        }
    }

    @Override
    public void fixName() {

    }

}
