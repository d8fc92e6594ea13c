/*
 * Keeps a named, observable list of user parameters, each with an identifier, value text, unit,
 * slider flag and slider range, mapped to XML as attributes or element text. initialize gives the
 * MainApp to every listed parameter and registers the name and the list with NMComponent.dirtify.
 * addParam gives new parameters the same MainApp. Each parameter writes itself as a Slider or an
 * InPin entry through toNS, and as a slider description through toJSON and toWebJSON. Both the set
 * and its parameters clone into new properties, so a copy can be edited apart from the original.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Iterator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.NMSliderParams;

/**
 * Model of a named set of parameters
 */
@XmlRootElement(name = "ParamSet")
public class NMParamSet implements Cloneable {

    @XmlAttribute(name = "name")
    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }

    /**
     * Data structure holding user-defined parameters
     */
    public static class NMParam implements Cloneable, JSONable, Nameable {

        @XmlAttribute
        public String getIdent() {
            return ident.get();
        }

        public void setIdent(String id) {
            this.ident.set(id);
        }

        public StringProperty identProperty() {
            return ident;
        }

        @XmlAttribute
        public Boolean isSlider() {
            return slider.get();
        }

        public void setSlider(Boolean slider) {
            this.slider.set(slider);
        }

        public BooleanProperty sliderProperty() {
            return slider;
        }

        /**
         * sliderParams is XmlTransient, so the slider range reaches XML only through these
         * accessor pairs, as the sliderLo, sliderHi and sliderStep attributes.
         */
        @XmlAttribute
        public Double getSliderLo() {
            return sliderParams.getMin();
        }

        public void setSliderLo(Double min) {
            sliderParams.setMin(min);
        }

        public DoubleProperty sliderLoProperty() {
            return sliderParams.minProperty();
        }


        @XmlAttribute
        public Double getSliderHi() {
            return sliderParams.getMax();
        }

        public void setSliderHi(Double max) {
            sliderParams.setMax(max);
        }

        public DoubleProperty sliderHiProperty() {
            return sliderParams.maxProperty();
        }

        @XmlAttribute
        public Double getSliderStep() {
            return sliderParams.getStep();
        }

        public void setSliderStep(Double step) {
            sliderParams.setStep(step);
        }

        public DoubleProperty sliderStepProperty() {
            return sliderParams.stepProperty();
        }


        /**
         * The value becomes the element's text content, not an attribute.
         */
        @XmlValue
        public String getValue() {
            return value.get();
        }

        /**
         * Trims surrounding whitespace, so "  3.5 " is stored as "3.5"; a null argument throws
         * NullPointerException.
         */
        public void setValue(String value0) {
            this.value.set(value0.trim());
        }

        public StringProperty valueProperty() {
            return value;
        }

        @XmlAttribute
        public String getUnit() {
            return unit.get();
        }

        public void setUnit(String units) {
            this.unit.set(units);
        }

        public StringProperty unitProperty() {
            return unit;
        }

        /**
         * The Nameable name is the ident property itself, so renaming through this property
         * changes the identifier that toNS and the JSON output use.
         */
        @Override
        public StringProperty nameProperty() {
            return ident;
        }

        @Override
        public void disableChange(boolean v) {
        }

        @Override
        public void touch() {
        }

        @Override
        @XmlTransient
        public MainApp getMainApp() {
            return mainApp;
        }

        /**
         * For ident "tau" and value "5" this gives "[tau 5]".
         */
        @Override
        public String toString() {
            return String.format("[%s %s]", getIdent(), getValue());
        }

        /**
         * New properties are built so the clone is not tied to the original. mainApp is still
         * shared from the shallow copy.
         */
        @Override
        public NMParam clone() {
            try {
                NMParam p = (NMParam) super.clone();
                p.ident = new SimpleStringProperty(getIdent());
                p.value = new SimpleStringProperty(getValue());
                p.unit = new SimpleStringProperty(getUnit());
                p.slider = new SimpleBooleanProperty(isSlider());
                p.sliderParams = new NMSliderParams(getSliderLo(), getSliderHi(), getSliderStep());
                return p;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Headless output declares a Slider and, for a desktop destination, reads its properties
         * from __props__ under the identifier. Otherwise it declares an InPin. For ident "tau" the
         * InPin's exp is "this.Super.tau" inside chip contents and "this.mscope.tau" elsewhere.
         */
        public void toNS(StringBuffer sb, int indent, Capturing destination, NMCapsule capsule, boolean headless) {
            if (headless) {
                NMComponent.line(sb, indent, "specifies: \"Slider\",");
                if (NMComponent.isDesktop(destination)) {
                    NMComponent.line(sb, indent, "properties: __props__[\"%s\"],", getIdent());
                }
            } else {
                NMComponent.line(sb, indent, "specifies: \"InPin\",");
                NMComponent.line(sb, indent, "exp: \"%s.%s\",", capsule.isChipContents()?"this.Super":"this.mscope", getIdent());
            }
        }

        /**
         * Needs at least two integer arguments: arg[0] indents the key line and the closing brace,
         * and arg[1] indents the body. With the default range, min, max and step print as
         * -10.000000, 10.000000 and 0.010000. The value is inserted without quotes.
         */
        @Override
        public void toJSON(StringBuffer sb, Integer... arg) {
            int indent = arg[0];
            int indent2 = arg[1];
            NMComponent.line(sb, indent, "%s: {", getIdent());
            NMComponent.line(sb, indent2, "type: \"slider\", id: \"%s\", text: \"%s\", size: %f, min: %f, max: %f, value: %s, step: %f, unit: \"%s\"",
                    getIdent(), getIdent(), 1., getSliderLo(), getSliderHi(), getValue(), getSliderStep(), getUnit());
            NMComponent.line(sb, indent, "},");
        }


        /**
         * Uses only arg[0] and writes one array element with a trailing comma; it differs from
         * toJSON by size 6 in place of 1 and by having no keyed wrapper.
         */
        @Override
        public void toWebJSON(StringBuffer sb, Integer... arg) {
            int indent = arg[0];
            NMComponent.line(sb, indent, "{type: \"slider\", id: \"%s\", text: \"%s\", size: %f, min: %f, max: %f, value: %s, step: %f, unit: \"%s\"},",
                    getIdent(), getIdent(), 6., getSliderLo(), getSliderHi(), getValue(), getSliderStep(), getUnit());
        }

        @Override
        @XmlTransient
        public void setWebRow(int row) {
            webRow = row;
        }

        @Override
        public int getWebRow() {
            return webRow;
        }

        @Override
        @XmlTransient
        public void setWebCol(int col) {
            webCol = col;
        }

        @Override
        public int getWebCol() {
            return webCol;
        }

        /**
         * Returns the main capsule whatever set holds the parameter, and needs mainApp to be set
         * first.
         */
        @Override
        public NMCapsule getCapsule() {
            return mainApp.getMainCapsule();
        }

        @Override
        public String getName() {
            return getIdent();
        }


        private int webRow;
        private int webCol;

        /**
         * Null until NMParamSet.initialize or addParam assigns it.
         */
        private MainApp mainApp;
        private StringProperty ident = new SimpleStringProperty("");
        private StringProperty value = new SimpleStringProperty("");
        private StringProperty unit = new SimpleStringProperty("");
        private BooleanProperty slider = new SimpleBooleanProperty(false);
        /**
         * Default range is -10 to 10 with step 0.01.
         */
        @XmlTransient
        private NMSliderParams sliderParams = new NMSliderParams(-10.0, 10.0, 0.01);
    }

    /**
     * Shown by toString, so a set appears under its name in lists.
     */
    private StringProperty name = new SimpleStringProperty();
    private ObservableList<NMParam> paramList = FXCollections.observableArrayList();
    private MainApp mainApp;

    @XmlElement(name = "parameter")
    public ObservableList<NMParam> getParams() {
        return paramList;
    }

    /**
     * Replaces the list object; a list set after initialize is not the one that was registered
     * with dirtify.
     */
    public void setParams(ObservableList<NMParam> params) {
        paramList = params;
    }


    /**
     * Must run before parameters need getMainApp or getCapsule, since parameters loaded from XML
     * have no MainApp until here.
     */
    public void initialize(MainApp mainApp) {
        this.mainApp = mainApp;
        for (NMParam pp : paramList) {
            pp.mainApp = mainApp;
        }
        // Parameters added later get mainApp in addParam.
        NMComponent.dirtify(mainApp.getProject(), (ObservableValue) name);
        NMComponent.dirtify(mainApp.getProject(), paramList);
    }

    /**
     * Add parameter to the global set
     * @param s variable name
     * @param t initial value
     * @param unit measurement units
     * @return the created parameter
     */
    public NMParam addParam(String s, String t, String unit) {
        // Does not check for an existing identifier, so two parameters can share one.
        final NMParam param = new NMParam();
        param.ident.set(s);
        param.value.set(t);
        param.unit.set(unit);
        param.mainApp = mainApp;
        paramList.add(param);
        return param;
    }

    /**
     * Remove a number of parameters from the list
     * @param params the parameters to remove
     */
    public void removeAll(Collection<NMParam> params) {
        for (NMParam pp : params) {
            remove(pp);
        }
    }

    /**
     * Remove a parameter from the list
     * @param pp the parameter to remove
     */
    public void remove(NMParam pp) {
        // Matches by identifier, not by object, and removes every parameter with that identifier,
        // not just the first.
        for (Iterator<NMParam> itr = paramList.iterator(); itr.hasNext(); ) {
            NMParam dd = itr.next();
            if (dd.getIdent().equals(pp.getIdent())) {
                itr.remove();
            }
        }
    }

    /**
     * A parameter set is displayed by name, not parameter values
     * @return parameter set name
     */
    @Override
    public String toString() {
        return name.get();
    }

    /**
     * super.clone gives a shallow copy, so the name and list are replaced here; each parameter is
     * cloned too, letting the copy's list be edited without touching this one. On
     * CloneNotSupportedException the stack trace is printed and null is returned.
     */
    @Override
    public NMParamSet clone() {
        try {
            NMParamSet p = (NMParamSet) super.clone();
            p.name = new SimpleStringProperty(getName());
            p.paramList = FXCollections.observableArrayList();
            p.paramList.addAll(paramList.stream().map(v -> v.clone()).toArray(NMParam[]::new));
            return p;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
