/*
 * Holds an optimization setup as JavaFX properties with JAXB annotations. name, expr and tolerance
 * become attributes of an optimize element, and each OptParam becomes a param element. OptParam
 * has the same six fields, defaults and XML attribute names as NMCurveFit.CurveParam. A new
 * instance has a null name and expr, tolerance 0.001 and no params. getFile always returns null
 * and setFile does nothing.
 */
package nova.model.analytics;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Optimization analytic
@XmlRootElement(name="optimize")
public class NMOptimize implements NMAnalytic {

    /**
     * Backs both getName and nameProperty, so bound controls and JAXB see the same value.
     */
    private StringProperty name ;
    /**
     * Starts null, unlike NMCurveFit's string settings, which start empty.
     */
    private StringProperty expr;
    private DoubleProperty tolerance;

    private ObservableList<OptParam> params;

    public NMOptimize () {
        name = new SimpleStringProperty();
        expr = new SimpleStringProperty();
        tolerance = new SimpleDoubleProperty(0.001);
        params = FXCollections.observableArrayList();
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


    @XmlAttribute(name="expr")
    public String getExpr() {
        return expr.get();
    }

    public void setExpr(String newValue) {
        expr.set(newValue);
    }

    public StringProperty exprProperty() {
        return expr;
    }

    /**
     * Boxes the primitive value; setTolerance(null) throws NullPointerException when unboxed.
     */
    @XmlAttribute(name="tolerance")
    public Double getTolerance() { return tolerance.get(); }

    public void setTolerance(Double newValue) {
        tolerance.set(newValue);
    }

    public DoubleProperty toleranceProperty() {
        return tolerance;
    }

    /**
     * Each entry is written as its own param element.
     */
    @XmlElement(name="param")
    public ObservableList<OptParam> getParams() { return params; }

    /**
     * Replaces the params list object returned by getParams; observers of the old list keep
     * watching that one.
     */
    public void setVariables(ObservableList<OptParam> variables) {
        this.params = variables;
    }

    /**
     * Returns the name directly, null until one is set.
     */
    @Override
    public String toString() {
        return name.get();
    }

    @Override
    public String getFile() {
        return null;
    }

    @Override
    public void setFile(String newValue) {

    }

    // Optimized parameter with its bounds and initial guesses
    
    public static class OptParam {
        /**
         * Each field backs a getter, a setter and a property accessor, so binding and JAXB work on
         * the same value.
         */
        private StringProperty param;
        private DoubleProperty value;
        private DoubleProperty minVal;
        private DoubleProperty maxVal;
        private StringProperty guess1;
        private StringProperty guess2;

        /**
         * Doubles start at 0.0 and strings at null.
         */
        public OptParam() {
            param = new SimpleStringProperty();
            value = new SimpleDoubleProperty();
            minVal = new SimpleDoubleProperty();
            maxVal = new SimpleDoubleProperty();
            guess1 = new SimpleStringProperty();
            guess2 = new SimpleStringProperty();
        }


        /**
         * Stored under the XML attribute name rather than param.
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
         * null throws NullPointerException on unboxing, as it does in setMinVal and setMaxVal.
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
         * Guesses are held as text, not numbers.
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
}
