/*
 * Holds the settings of a parameter sweep as JavaFX properties. UI code can bind through the
 * ...Property accessors, while JAXB reads and writes the same values through the annotated getters
 * and setters. Most values become XML attributes, the variables list becomes repeated variables
 * elements, and the legend flag comes from NMGraphable. A new instance starts with series type
 * ARITHMETIC, mode NORMAL, plot interval 1, both bounds 0.0, runs 0, an empty variable list and
 * null name, parameter and file.
 */
package nova.model.analytics;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Parameter Sweep Analytic implementation
 *
 */

public class NMBatch extends NMGraphable implements NMAnalytic {
    private StringProperty name;
    private StringProperty parameter;
    private DoubleProperty initVal;
    private DoubleProperty finVal;
    private IntegerProperty runs;
    private ObservableList<String> variables;
    private ObjectProperty<NMAnalytic.SeriesType> seriesType;
    private IntegerProperty plotInterval;
    private ObjectProperty<Mode> mode;
    private StringProperty file;


    /**
     * super() sets up the inherited legend flag, true by default.
     */
    public NMBatch() {
        super();
        this.name = new SimpleStringProperty();
        this.seriesType = new SimpleObjectProperty<NMAnalytic.SeriesType>(NMAnalytic.SeriesType.ARITHMETIC);
        this.parameter = new SimpleStringProperty();
        this.initVal = new SimpleDoubleProperty(0.0);
        this.finVal = new SimpleDoubleProperty(0.0);
        this.runs = new SimpleIntegerProperty();
        this.variables = FXCollections.observableArrayList();
        this.mode = new SimpleObjectProperty<Mode>(Mode.NORMAL);
        this.plotInterval = new SimpleIntegerProperty(1);
        this.file = new SimpleStringProperty();


    }

    /**
     * name backs both getName and nameProperty, so a change made through either is seen by the
     * other.
     */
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


    @XmlAttribute(name="parameter")
    public String getParameter() {
        return parameter.get();
    }

    public void setParameter(String newValue) {
        parameter.set(newValue);
    }

    public StringProperty parameterProperty() {
        return parameter;
    }



    /**
     * Boxes the primitive property value, so this never returns null; the matching setters unbox,
     * so passing null to setInitVal, setFinVal, setRuns or setPlotInterval throws
     * NullPointerException.
     */
    @XmlAttribute(name="initval")
    public Double getInitVal() {
        return initVal.get();
    }

    public void setInitVal(Double newValue) {
        initVal.set(newValue);
    }

    public DoubleProperty initValProperty() {
        return initVal;
    }


    @XmlAttribute(name="finval")
    public Double getFinVal() {
        return finVal.get();
    }

    public void setFinVal(Double newValue) {
        finVal.set(newValue);
    }

    public DoubleProperty finValProperty() {
        return finVal;
    }


    @XmlAttribute(name="runs")
    public Integer getRuns() {
        return runs.get();
    }

    public void setRuns(Integer newValue) {
        runs.set(newValue);
    }

    public IntegerProperty runsProperty() {
        return runs;
    }

    /**
     * Each list entry is marshalled as its own variables element.
     */
    @XmlElement(name="variables")
    public ObservableList<String> getVariables() {
        return variables;
    }

    /**
     * Replaces the list object rather than its contents, so anything observing the old list from
     * getVariables keeps watching that one.
     */
    public void setVariables(ObservableList<String> variables) {
        this.variables = variables;
    }

    @XmlAttribute(name="plotInterval")
    public Integer getPlotInterval() {
        return plotInterval.get();
    }

    public void setPlotInterval(Integer newValue) {
        plotInterval.set(newValue);
    }

    public IntegerProperty plotIntervalProperty() {
        return plotInterval;
    }

    /**
     * Written by JAXB as the constant name, ARITHMETIC or GEOMETRIC.
     */
    @XmlAttribute(name="seriestype")
    public NMAnalytic.SeriesType getSeriesType() {
        return seriesType.get();
    }

    public void setSeriesType(NMAnalytic.SeriesType type) {
        seriesType.set(type);
    }

    public ObjectProperty<NMAnalytic.SeriesType> seriesTypeProperty() {
        return seriesType;
    }


    /**
     * Written as the constant name, one of CSVX, CSV, NORMAL, MEAN or STD.
     */
    @XmlAttribute(name="mode")
    public Mode getMode() {
        return mode.get();
    }

    public void setMode(Mode mode) { this.mode.set(mode); }

    public ObjectProperty<Mode> modeProperty() { return mode; }

    /**
     * file is the only NMAnalytic value this class stores; NMCurveFit and NMOptimize return null
     * for it.
     */
    @Override
    @XmlAttribute(name="file")
    public String getFile() {
        return file.get();
    }

    @Override
    public void setFile(String newValue) {
        file.set(newValue);
    }

    public StringProperty fileProperty() {
        return file;
    }

    public enum Mode {
        CSVX, CSV, NORMAL, MEAN, STD
    }

}
