/*
 * Base for components that connectors can point at. It stores no dependencies itself: each query
 * and change goes to the owning capsule, as a Dependency from a source to this target at a locus.
 * Methods prefixed ue change only the capsule, while the plain add and remove methods also record
 * a CanvasEdit through mainApp. The one-argument forms use the NEUTRAL locus. Subclasses supply
 * their CodeManager.
 */
package nova.model.components;

import java.util.Collection;
import java.util.stream.Collectors;

import nova.dependency.CanvasEdit;
import nova.project.util.CodeManager;
import nova.project.util.Dependency;
import nova.util.CanvasConnectorManager;
import nova.view.components.NVComponent;
import nova.view.components.util.ValueTarget;

/**
 * Component that can be the target of connectors; its dependencies are kept by its capsule.
 */
public abstract class NMConnectorTarget<T extends NVComponent<?>> extends NMComponent<T> implements ValueTarget {

    /**
     * Subclasses return their own manager, which can be null; NMCommand returns its field as is.
     */
    protected abstract CodeManager getCodeManager();

    public Collection<Dependency> getDependencies() {
        return capsule.getMyDependencies(this);
    }

    public Collection<Dependency> getDependencies(CanvasConnectorManager.Locus locus) {
        // Keeps only the dependencies whose locus equals the given one, in the order the capsule
        // returns them.
        return capsule.getMyDependencies(this).stream()
                .filter(d -> d.getLocus().equals(locus))
                .collect(Collectors.toList());
    }

    public void addDependency(Dependency d) {
        capsule.addDependency(d);
    }

    public void ueAddDependency(ConnectorSource source) {
        ueAddDependency(source, CanvasConnectorManager.Locus.NEUTRAL);
    }

    public void ueAddDependency(ConnectorSource source, CanvasConnectorManager.Locus locus) {
        // Records no CanvasEdit; only the capsule's dependency set changes.
        Dependency d = new Dependency(source, this, locus);
        capsule.addDependency(d);
    }

    public void addDependency(ConnectorSource source) {
        addDependency(source, CanvasConnectorManager.Locus.NEUTRAL);
    }

    public void addDependency(ConnectorSource source, CanvasConnectorManager.Locus locus) {
        Dependency d = new Dependency(source, this, locus);
        capsule.addDependency(d);
        // The dependency is added before its edit is recorded.
        mainApp.addAction(new CanvasEdit.AddConnectorEdit(source, this, locus));
    }

    public void ueRemoveDependency(ConnectorSource source) {
        ueRemoveDependency(source, CanvasConnectorManager.Locus.NEUTRAL);
    }

    public void ueRemoveDependency(ConnectorSource source, CanvasConnectorManager.Locus locus) {
        // Passes a new Dependency with the same source, target and locus to identify the one to
        // remove. No edit is recorded.
        capsule.removeDependency(new Dependency(source, this, locus));
    }

    public void removeDependency(ConnectorSource source) {
        removeDependency(source, CanvasConnectorManager.Locus.NEUTRAL);
    }

    public void removeDependency(ConnectorSource source, CanvasConnectorManager.Locus locus) {
        // An edit is recorded only when the capsule reports that something was removed, so
        // removing a connector that is not there leaves no edit.
        if (capsule.removeDependency(new Dependency(source, this, locus))) {
            mainApp.addAction(new CanvasEdit.RemoveConnectorEdit(source, this, locus));
        }
    }

    // is the first dependency on this source fulfilled?
    public boolean isFulFilled(ConnectorSource source) {
        // Checks dependencies in the capsule's order and answers for the first one from this
        // source, whatever its locus. It returns false when none matches.
        for (Dependency dependency : capsule.getMyDependencies(this)) {
            if (dependency.getSource().equals(source)) {
                return dependency.isFulfilled();
            }
        }
        return false;
    }

}
