/*
 * Binds a model component and a pin name to one connection endpoint on the canvas. Its name is
 * bound to the component name plus "." plus the pin name. Its on-screen position comes from the
 * owning PinCompTokenBase: initialize registers this point with the token and takes the token's
 * sweet-spot bindings for the pin. The component must be set, by the two-argument constructor or
 * by setComp, before init, getView, the coordinate getters or the listener methods are used.
 */
package nova.view.components.util;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import nova.model.components.NMPinComponent;
import nova.model.components.Pinnable;
import nova.project.NMCapsule;
import nova.util.CanvasConnectorManager;
import nova.view.components.NVComponent;

public class PinPoint implements ValueSource, ValueTarget {

    private StringProperty nameProperty = new SimpleStringProperty();
    private ObjectProperty<Pinnable> comp = new SimpleObjectProperty<>();
    private StringProperty pin = new SimpleStringProperty();
    private PinCompTokenBase compToken;
    /**
     * Until initialize runs, both sweet positions are bindings fixed at 0.
     */
    private NumberBinding xsweet = new SimpleDoubleProperty(0).add(0);
    private NumberBinding ysweet = new SimpleDoubleProperty(0).add(0);

    public PinPoint() {
        // JAXB and reflection: the name is bound once setComp supplies the component.
    }

    public PinPoint(Pinnable c, String s) {
        comp.set(c);
        pin.set( s );
        init();
    }

    private void init() {
        // Component "and1" with pin "a" gives "and1.a", and the name updates whenever either part
        // changes. comp must not be null here.
        nameProperty.bind( comp.get().nameProperty().concat( new SimpleStringProperty(".") ).concat( pin ));
    }

    public void initialize(NVComponent<?> component) {
        // The view's node must be a PinCompTokenBase, or the cast throws ClassCastException.
        compToken = (PinCompTokenBase) component.getNode();
        // The pin property itself is passed, so the tooltip text follows later pin renames.
        compToken.setPinPoint( this, pin );

        // The lookup uses the pin name at this moment. If the token has no entry for it, sweets is
        // null and the indexing below throws NullPointerException.
        NumberBinding[] sweets = compToken.getSweets( pin.get() );

        xsweet = sweets[0];
        ysweet = sweets[1];
    }

    public String getName() {
        return nameProperty.get();
    }

    public StringProperty nameProperty() {
        return nameProperty;
    }

    public Pinnable getComp() {
        return comp.get();
    }

    public void setComp( NMPinComponent<?> comp ) {
        this.comp.set(comp);
        init();
    }

    public String getPin() {
        return pin.get();
    }

    public void setPin( String pinName ) {
        pin.set( pinName );
    }


    public NVComponent<?> getView() {
        // If the component has no view of its own, the view of its container is used.
        NVComponent<?> view = comp.get().getView();
        if (view == null) {
            view = comp.get().getContainer().getView();
        }
        return view;
    }

    public Double getX() {
        return comp.get().getX();
    }

    public Double getY() {
        return comp.get().getY();
    }

    public void connect(ValueSource vSource) {
        comp.get().connect( vSource );
    }

    public String toString() {
        return getName();
    }

    /**
     * The locus is ignored, so every locus gets the same binding.
     */
    public NumberBinding getSweetXCenter( CanvasConnectorManager.Locus locus ) {
        return xsweet;
    }

    public NumberBinding getSweetYCenter() {
        return ysweet;
    }

    /**
     * Attaching to both the pin and the component name fires the listener whenever the composed
     * name could change. removeListener needs the same instance.
     */
    public void addListener( ChangeListener<String> changeListener ) {
        pin.addListener( changeListener );
        comp.get().nameProperty().addListener( changeListener );
    }

    public void removeListener( ChangeListener<String> changeListener ) {
        pin.removeListener( changeListener );
        comp.get().nameProperty().removeListener( changeListener );
    }

    public boolean isArrowOn() { return getView().isArrowOn();}
    public boolean isSelected() { return getView().isSelected(); }

    public BooleanProperty arrowOnProperty() {
        return getView().arrowOnProperty();
    }
    public NMCapsule getCapsule(){
        return this.getComp().getCapsule();
    }
}
