/*
 * Holds a curve-fit setup as JavaFX properties with JAXB annotations. Scalar settings become XML
 * attributes, while the params and datasets lists become repeated param and dataset elements. Each
 * CurveParam carries one parameter's name, value, bounds and two guesses in the same
 * property-plus-getter form. Defaults are a null name; empty variable, offset and selectedDataset;
 * tolerance 0.001; method LSE; and both lists empty. When marshalled as a root, the element is
 * named optimize.
 */
package nova.model.analytics;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Curve fit analytic
@XmlRootElement(name="optimize")
public class NMCurveFit implements NMAnalytic {

    /**
     * toString returns this value directly, so it is null until a name is set.
     */
    private StringProperty name ;
    private StringProperty variable;
    private StringProperty offset;
    private StringProperty selectedDataset;
    private DoubleProperty tolerance;

    /**
     * Entries are written as separate param elements, each carrying the attributes from
     * CurveParam.
     */
    private ObservableList<CurveParam> params;
    private ObservableList<String> datasets;
    private ObjectProperty<FitMethod> method;


    public NMCurveFit () {
        name = new SimpleStringProperty();
        // Empty strings rather than null, so the getters for variable, offset and selectedDataset
        // return "" on a fresh instance.
        variable = new SimpleStringProperty("");
        offset = new SimpleStringProperty("");
        selectedDataset = new SimpleStringProperty("");
        tolerance = new SimpleDoubleProperty(0.001);
        datasets = FXCollections.observableArrayList();
        params = FXCollections.observableArrayList();
        method = new SimpleObjectProperty<FitMethod>(FitMethod.LSE);

    }

    @XmlAttribute(name="name")
    public String getName() {
        return name.get();
    }

    public void setName(String newValue) {
        name.set(newValue);
    }

    @Override
    public StringProperty nameProperty() {
        return name;
    }


    @XmlAttribute(name="variable")
    public String getVariable() {
        return variable.get();
    }

    public void setVariable(String newValue) {
        variable.set(newValue);
    }

    public StringProperty variableProperty() {
        return variable;
    }

    @XmlAttribute(name="offset")
    public String getOffset() {
        return offset.get();
    }

    public void setOffset(String newValue) {
        offset.set(newValue);
    }

    public StringProperty offsetProperty() {
        return offset;
    }

    @XmlAttribute(name="selectedDataset")
    public String getSelectedDataset() {
        return selectedDataset.get();
    }

    public void setSelectedDataset(String newValue) {
        selectedDataset.set(newValue);
    }

    public StringProperty selectedDatasetProperty() {
        return selectedDataset;
    }

    /**
     * Boxes the primitive value, which starts at 0.001; setTolerance(null) throws
     * NullPointerException on unboxing.
     */
    @XmlAttribute(name="tolerance")
    public Double getTolerance() { return tolerance.get(); }

    public void setTolerance(Double newValue) {
        tolerance.set(newValue);
    }

    public DoubleProperty toleranceProperty() {
        return tolerance;
    }

    @XmlElement(name="param")
    public ObservableList<CurveParam> getParams() { return params; }

    /**
     * Replaces the list object; observers of the previous list from getParams are not moved to the
     * new one.
     */
    public void setParams(ObservableList<CurveParam> params) {
        this.params = params;
    }

    /**
     * Each dataset string becomes its own dataset element.
     */
    @XmlElement(name="dataset")
    public ObservableList<String> getDatasets() {
        return datasets;
    }

    public void setDatasets(ObservableList<String> datasets) {
        this.datasets = datasets;
    }

    /**
     * Written as the constant name, LSE or MLE.
     */
    @XmlAttribute(name="method")
    public FitMethod getMethod() {
        return method.get();
    }

    public void setMethod(FitMethod method) {
        this.method.set(method);
    }

    public ObjectProperty<FitMethod> methodProperty() {
        return method;
    }

    @Override
    public String toString() {
        return name.get();
    }

    /**
     * Meets NMAnalytic without storing a file: always null, and setFile discards its argument.
     */
    @Override
    public String getFile() {
        return null;
    }

    @Override
    public void setFile(String newValue) {

    }

    // Fitted parameter with its bounds and initial guesses
    
    public static class CurveParam {
        private StringProperty param;
        private DoubleProperty value;
        private DoubleProperty minVal;
        private DoubleProperty maxVal;
        private StringProperty guess1;
        private StringProperty guess2;

        /**
         * Every value starts empty, with doubles at 0.0 and strings null, so getValue, getMinVal
         * and getMaxVal return 0.0 until set.
         */
        public CurveParam() {
            param = new SimpleStringProperty();
            value = new SimpleDoubleProperty();
            minVal = new SimpleDoubleProperty();
            maxVal = new SimpleDoubleProperty();
            guess1 = new SimpleStringProperty();
            guess2 = new SimpleStringProperty();
        }


        /**
         * The parameter name is stored under the XML attribute name, not param.
         */
        @XmlAttribute(name="name")
        public String getParam() {
            return param.get();
        }

        public void setParam(String newValue) {
            param.set(newValue);
        }

        public StringProperty paramProperty() {
            return param;
        }

        @XmlAttribute(name="value")
        public Double getValue() {
            return value.get();
        }

        /**
         * Unboxes its argument, so null throws NullPointerException; the same holds for setMinVal
         * and setMaxVal.
         */
        public void setValue(Double newValue) {
            value.set(newValue);
        }

        public DoubleProperty valueProperty() {
            return value;
        }

        @XmlAttribute(name="minval")
        public Double getMinVal() {
            return minVal.get();
        }

        public void setMinVal(Double newValue) { minVal.set(newValue); }

        public DoubleProperty minValProperty() {
            return minVal;
        }

        @XmlAttribute(name="maxval")
        public Double getMaxVal() {
            return maxVal.get();
        }

        public void setMaxVal(Double newValue) { maxVal.set(newValue); }

        public DoubleProperty maxValProperty() {
            return maxVal;
        }

        /**
         * Guesses are kept as strings, not numbers, so any text is stored as given.
         */
        @XmlAttribute(name="guess1")
        public String getGuess1() {
            return guess1.get();
        }

        public void setGuess1(String newValue) { guess1.set(newValue); }

        public StringProperty guess1Property() {
            return guess1;
        }

        @XmlAttribute(name="guess2")
        public String getGuess2() {
            return guess2.get();
        }

        public void setGuess2(String newValue) { guess2.set(newValue); }

        public StringProperty guess2Property() {
            return guess2;
        }

        /**
         * Returns the parameter name, null until set.
         */
        @Override
        public String toString() {
            return getParam();
        }
    }

    public enum FitMethod {
        LSE, MLE
    }


}
