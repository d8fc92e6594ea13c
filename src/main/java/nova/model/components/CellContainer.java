/*
 * Defines a component that holds rasters in a grid of rows and columns, reports a Cartesian or hex
 * cell mode and a flat or pointy orientation, and has in and out pins.
 */
package nova.model.components;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import nova.project.NMCapsule;

public interface CellContainer {

    enum CellMode {
        CARTESIAN, HEX;
    };

    enum Orient {
        FLAT, POINTY;
    };

    NMCapsule getCapsule();

    /**
     * The default is null, so callers must handle it.
     */
    default Collection<NMHeadless> getDisplays() {
        return null;
    };

    String getName();

    Integer getRows();

    Integer getCols();

    // Position of the given raster within this container.
    Integer getIndex(NMRaster raster);

    CellMode getMode();

    Orient getOrient();

    NMRaster getRaster(int index);

    void setRaster(int index, NMRaster r);

    ObservableList<String> getInPins();

    ObservableList<String> getOutPins();

    default ObservableList<String> getViewables() {
        return FXCollections.observableArrayList();
    };
}
