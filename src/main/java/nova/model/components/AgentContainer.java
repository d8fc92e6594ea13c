/*
 * Defines a component that places agent viewers in rows and columns, with named in and out pins
 * and the capsule it belongs to. The defaults let an implementer skip displays, viewables and
 * interactivity.
 */
package nova.model.components;

import java.util.Collection;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import nova.project.NMCapsule;

public interface AgentContainer {

    public static final String INITCOUNT = "Init_Count";
    public static final String ADATA = "AData";

    enum MotionMode {
        DISCRETE, CONTINUOUS;
    };

    NMCapsule getCapsule();

    /**
     * The default returns null, so callers must check before iterating.
     */
    default Collection<NMHeadless> getDisplays() {
        return null;
    };

    String getName();

    Integer getRows();

    Integer getCols();

    // Position of the given viewer within this container.
    Object getIndex(NMAgentViewer viewer);

    NMAgentViewer getAgentViewer(int index);

    void setAgentViewer(int index, NMAgentViewer viewer);

    Collection<String> getInPins();

    Collection<String> getOutPins();

    /**
     * The default returns a new empty list on each call, so items added to it are not kept.
     */
    default ObservableList<String> getViewables() {
        return FXCollections.observableArrayList();
    };

    default Boolean isInteractive() {
        return false;
    };

    default void setInteractive(Boolean b) {
    };

    /**
     * The default returns null, and setInteractive ignores its argument, so isInteractive stays
     * false.
     */
    default BooleanProperty interactiveProperty() {
        return null;
    };
}
