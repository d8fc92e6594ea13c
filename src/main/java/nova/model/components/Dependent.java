/*
 * A scriptable item that lists its dependent capsules and is initialized with the main
 * application.
 */
package nova.model.components;

import java.util.Collection;

import nova.MainApp;
import nova.project.NMCapsule;

public interface Dependent extends NovaScriptable {

    Collection<NMCapsule> getDependents();

    void initDependent(MainApp app);
}
