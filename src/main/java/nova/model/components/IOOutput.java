/*
 * Adds to IOComponent the two save strings of DataSavable, plus an array input flag and a
 * dimension, each in a JavaFX property written as a JAXB attribute. Like the parent's, these
 * properties are created in init, so construction runs the parent's init first and then this
 * class's own.
 */
package nova.model.components;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;

import nova.view.components.NVComponent;

public abstract class IOOutput<T extends NVComponent<?>> extends IOComponent<T> implements DataSavable {

    private StringProperty dataSave;

    private StringProperty imgSave;

    private BooleanProperty arrayInput;
    private IntegerProperty arrayDim;

    /**
     * super() sets the caption, size and flags, and the own init then sets imgSave and dataSave to
     * empty, arrayInput to false and arrayDim to 0.
     */
    public IOOutput() {
        super();
        init("", "", false, 0);
    }

    /**
     * Resets the parent's properties, including webInclude back to true and pinned and multiPin to
     * false, before making new save and array properties.
     */
    protected void init(final String caption, final double width, final double height, final String imgSave, final String dataSave, final boolean arrayInput, final int arrayDim) {
        super.init(caption, width, height);
        init(imgSave, dataSave, arrayInput, arrayDim);
    }

    /**
     * Being private, it replaces only this class's four properties, and bindings on the old ones
     * are not carried over.
     */
    private void init(final String imgSave, final String dataSave, final boolean arrayInput, final int arrayDim) {
        this.dataSave = new SimpleStringProperty(dataSave);
        this.arrayInput = new SimpleBooleanProperty(arrayInput);
        this.arrayDim = new SimpleIntegerProperty(arrayDim);
        this.imgSave = new SimpleStringProperty(imgSave);
    }

    @Override
    @XmlAttribute(name = "imgSave")
    public String getImgSave() {
        return imgSave.get();
    }

    @Override
    public void setImgSave(final String imgSave) {
        this.imgSave.set(imgSave);
    }

    @Override
    public StringProperty imgSaveProperty() {
        return imgSave;
    }

    @Override
    @XmlAttribute(name = "dataSave")
    public String getDataSave() {
        return this.dataSave.get();
    }

    @Override
    public void setDataSave(final String dataSave) {
        this.dataSave.set(dataSave);
    }

    @Override
    public StringProperty dataSaveProperty() {
        return this.dataSave;
    }

    @XmlAttribute(name = "arrayInput")
    public Boolean isArrayInput() {
        return arrayInput.get();
    }

    /**
     * The setters unbox their arguments, so a null Boolean or Integer throws NullPointerException.
     */
    public void setArrayInput(final Boolean arrayInput) {
        this.arrayInput.set(arrayInput);
    }

    public BooleanProperty arrayInputProperty() {
        return arrayInput;
    }

    @XmlAttribute(name = "arrayDim")
    public Integer getArrayDim() {
        return arrayDim.get();
    }

    public void setArrayDim(final Integer arrayDim) {
        this.arrayDim.set(arrayDim);
    }

    public IntegerProperty arrayDimProperty() {
        return arrayDim;
    }

    /**
     * The parent's duplicate has already rebuilt caption, width and height. This then gives the
     * copy new save and array properties holding this component's values.
     */
    @Override
    public NMComponent<T> duplicate(final String newName, final Collection<NMComponent<?>> existingComponents, final Map<NMComponent<?>, NMComponent<?>> originalToDuplicate) {
        final IOOutput<T> ioOutput = (IOOutput<T>) super.duplicate(newName, existingComponents, originalToDuplicate);
        ioOutput.init(getImgSave(), getDataSave(), isArrayInput(), getArrayDim());
        return ioOutput;
    }

}
