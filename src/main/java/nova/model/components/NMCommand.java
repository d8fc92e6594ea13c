/*
 * Models a command that holds code text, a pre or post timing flag and a language type, and
 * exports them through toNS. A CodeManager is built over the code property. setCurrent initializes
 * the view and then creates the manager, and initCodeManager uninstalls any earlier manager before
 * replacing it. setMainApp refreshes the manager only when one already exists, and reTool builds
 * one from a variable map instead. disableChange and touch delegate to the manager, so they need
 * one of these calls to have run first.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.xml.bind.annotation.XmlAttribute;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.util.CodeManager;
import nova.util.CanvasConnectorManager;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVCommand;
import nova.view.components.util.ValueTarget;

/**
 * NMCommand represents a sequence of instructions with side effects on the simulation.
 */
public class NMCommand extends NMConnectorTarget<NVCommand> implements ValueTarget {

    /**
     * True exports as when "pre", false as "post".
     */
    private BooleanProperty pre;
    private CodeManager codeManager;
    private ObjectProperty<LangType> langType;

    public NMCommand() {
        // The default command runs after (post), with the JavaScript expression 0.0.
        this(false, "0.0");
    }

    public NMCommand(Boolean pre, String exp) {
        init(pre, exp, LangType.JS);
    }

    /**
     * Replaces every property with a new one; the constructor and duplicate both depend on this to
     * start from fresh state.
     */
    public void init(Boolean pre, String exp, LangType type) {
        this.pre = new SimpleBooleanProperty(pre);
        code = new SimpleStringProperty(exp);
        langType = new SimpleObjectProperty(type);
        componentType = NMComponent.ComponentType.COMMAND;
    }

    @XmlAttribute
    public void setPre(Boolean pre) { this.pre.set(pre); }

    public Boolean isPre() { return pre.get();}

    public BooleanProperty preProperty() { return pre; }

    @XmlAttribute
    public LangType getLangType() { return langType.get(); }

    public void setLangType(LangType langType) { this.langType.set(langType); }

    public ObjectProperty<LangType> langTypeProperty() { return langType; }

    @Override
    public void initialize(MainApp m, NMCapsule p) {
        initialize(p);
        setView(new NVCommand());
        setMainApp(m);
        dirtify(p, pre);
    }

    @Override
    public void setMainApp(MainApp mainApp) {
        super.setMainApp(mainApp);
        // Does not create a manager on a command that has none yet; creation happens in setCurrent
        // or reTool.
        if (codeManager != null) {
            initCodeManager();
        }
    }

    @Override
    public void setCurrent(CanvasController canvasController) {
        // The view is initialized before the manager is built over the code.
        view.init(this, mainApp, canvasController, getX(), getY());
        initCodeManager();
    }

    @Override
    public void disableChange(boolean disable) {
        // Dereferences codeManager directly, so it needs setCurrent, reTool or initCodeManager to
        // have run.
        codeManager.disableChange(disable);
    }

    @Override
    public void touch() {
        codeManager.touch();
    }

    @Override
    public NMComponent<NVCommand> duplicate(Collection<NMComponent<?>> children,
                                            Map<NMComponent<?>, NMComponent<?>> dupMap) {
        // Picks a fresh random name from the same base, taken within this command's capsule.
        String newName = NVUtil.randomName(getNameBase(), capsule);
        NMCommand dupe = (NMCommand) super.duplicate(newName, children, dupMap);
        // Copies the timing flag, code and language into the duplicate. The manager is not copied,
        // so the duplicate has none until one is created for it.
        dupe.init(pre.get(), code.get(), langType.get());
        dupe.view = view.duplicate(dupe);
        return dupe;
    }

    @Override
    public void reTool(Map<String, String> varMap) {
        codeManager = new CodeManager(code, this, varMap);
    }

    public CodeManager codeManager() {
        return codeManager;
    }

    public void initCodeManager() {
        if (codeManager != null) {
            codeManager.unInstall();
        }
        codeManager = new CodeManager(code, this);
    }

    @Override
    public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus locus) {
        return getView().getSweetXCenter(locus);
    }

    @Override
    public NumberBinding getSweetYCenter() {
        return getView().getSweetYCenter();
    }

    @Override
    public void toNS(StringBuffer buff, int indent, Capturing cables) {
        // The superclass writes the shared fields before the command-specific ones.
        super.toNS(buff, indent, cables);
        line(buff, indent, "when: \"%s\",", isPre() ? "pre" : "post");
        // Only R is marked; any other language type is written without a language line.
        if (getLangType() == LangType.R) {
            line(buff, indent, "language: \"R\",");
        }
        // The last line has no trailing comma. The R flag tells cleanExpCmd which language the
        // code is in.
        line(buff, indent, "exp: %s",
                cleanExpCmd(code.get(), indent, cables, getLangType() == LangType.R));
    }

    @Override
    protected CodeManager getCodeManager() {
        return codeManager;
    }

}
