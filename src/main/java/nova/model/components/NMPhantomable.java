/*
 * Adds phantom targets to a connector-target component: positioned descriptors, grouped in a named
 * list that the capsule supplies for this component when initialize runs. initializePhantoms then
 * has the view build one phantom per descriptor on its first call and reinsert the existing ones
 * on later calls. deletePhantom drops a descriptor by id, and endpoint lookup for connector lines
 * is passed to the view. The view must be an NVPhantomable, since initializePhantoms and
 * getEndPoints both cast it.
 */
package nova.model.components;

import java.util.Iterator;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.project.NMCapsule;
import nova.util.CanvasConnectorManager;
import nova.view.components.util.NVPhantomable;
import nova.view.components.util.ValueTarget;

/**
 * Connector-target component owning phantom connection descriptors
 * @param <T> NV type
 */
public abstract class NMPhantomable<T extends NVPhantomable<?>> extends NMConnectorTarget<T> implements ConnectorSource {

    /**
     * Phantom descriptor
     */
    public static class PhantomElt {

        @XmlAttribute
        public String getId() {
            return id.get();
        }

        public void setId(String id) {
            this.id.set(id);
        }

        public StringProperty idProperty() {
            return id;
        }

        @XmlAttribute
        public Double getX() {
            return x.get();
        }

        public void setX(Double x) {
            this.x.set(x);
        }

        public DoubleProperty xProperty() {
            return x;
        }

        @XmlAttribute
        public Double getY() {
            return y.get();
        }

        public void setY(Double y) {
            this.y.set(y);
        }

        public DoubleProperty yProperty() {
            return y;
        }

        /**
         * Package-private, so code in this package can read the properties without the accessors.
         */
        StringProperty id;
        DoubleProperty x;
        DoubleProperty y;

        /**
         * No-argument form needed by XML binding; it gives an empty id at position (0, 0).
         */
        public PhantomElt() {
            this("", 0., 0.);
        }

        public PhantomElt(String id, double x, double y) {
            this.id = new SimpleStringProperty(id);
            this.x = new SimpleDoubleProperty(x);
            this.y = new SimpleDoubleProperty(y);
        }
    }

    /**
     * Named list of phantom descriptors
     */
    @XmlRootElement(name = "phantoms")
    public static class PhantomList {
        private StringProperty name = new SimpleStringProperty();


        private ObservableList<PhantomElt> phantoms = FXCollections.observableArrayList();


        /**
         * Empty constructor for XML binding; the name stays unset until setName.
         */
        public PhantomList() {
        }

        public PhantomList(String name0) {
            this.name.set(name0);
        }

        @XmlElement(name = "phantom")
        public ObservableList<PhantomElt> getPhantoms() {
            return phantoms;
        }

        public void setPhantoms(ObservableList<PhantomElt> phantoms0) {
            this.phantoms = phantoms0;
        }

        public ObservableList<PhantomElt> phantomsProperty() {
            return phantoms;
        }


        @XmlAttribute
        public String getName() {
            return name.get();
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public StringProperty nameProperty() {
            return name;
        }
    }

    /**
     * False until the first initializePhantoms call has built phantoms from the descriptors; later
     * calls reinsert them instead.
     */
    @XmlTransient
    protected boolean phantomDone = false;

    /**
     * Null until initialize runs, so initializePhantoms and deletePhantom need initialize first.
     */
    @XmlTransient
    public PhantomList phantomList;

    @Override
    public void initialize(NMCapsule capsule) {
       super.initialize(capsule);
        // The capsule decides which phantom list belongs to this component.
        phantomList = capsule.getPhantomListFor(this);
    }

    /**
     * Instantiates phantom targets on canvas
     */
    public void initializePhantoms() {
        NVPhantomable<?> nv = (NVPhantomable<?>) getView();
            // On later calls only insertPhantoms runs, so descriptors added to the list after the
            // first call are not built here.
            if (phantomDone) {
                nv.insertPhantoms();
            } else {
                for (PhantomElt elt : phantomList.getPhantoms()) {
                    nv.createPhantom(elt);
                }
                phantomDone = true;
            }
    }

    /**
     * Removes a phantom element from the list during deletion
     * @param id id of phantom
     */
    public void deletePhantom(String id) {
        // Removes only the first descriptor whose id matches, then stops; an id with no match
        // leaves the list unchanged.
        for (Iterator<PhantomElt> itr = phantomList.getPhantoms().iterator(); itr.hasNext(); ) {
            PhantomElt elt = itr.next();
            if (elt.getId().equals(id)) {
                itr.remove();
                return;
            }
        }

    }

    /**
     * Get the endpoints for connector line at target object
     * @param fromLocus the connector's source Locus instance
     * @param toLocus the connector's target Locus instance
     * @param connect the connector's target ValueTarget instance
     * @return observables of two points, one for source location and one for target location
     */
    @Override
    public Pair<StringProperty [], NumberBinding[]> getEndPoints(CanvasConnectorManager.Locus fromLocus, CanvasConnectorManager.Locus toLocus, ValueTarget connect) {
        // Endpoint geometry comes from the view, which owns the phantom shapes.
        return ((NVPhantomable) getView()).getEndPoints(fromLocus, toLocus, connect);
    }
}
