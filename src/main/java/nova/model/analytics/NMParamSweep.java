/*
 * Holds the settings of a parameter sweep analytic in JavaFX properties that views can bind to,
 * and maps each one to an attribute of a paramsweep XML element through JAXB. Each getter and
 * setter reads or writes its backing property, so a change made either way reaches any binding on
 * that property. The variables to plot are kept as SweepVar entries in an observable list, and
 * each entry pairs a variable name with a PlotType.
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
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "paramsweep")
public class NMParamSweep extends NMGraphable implements NMAnalytic {

    /**
     * This is the choice of plot for a SweepVar, stored in XML under the plottype attribute by its
     * constant name.
     */
    public enum PlotType {
        INITIAL, FINAL, MINIMUM, MAXIMUM, MEAN, STDDEV, FREQUENCY, AMPLITUDE;
    }

    /**
     * This is one plotted variable, written as a variable element whose var and plottype
     * attributes come from its getters. A new entry uses FINAL until it is set.
     */
    public static class SweepVar {

        private StringProperty variable = new SimpleStringProperty();

        @XmlAttribute(name = "var")
        public String getVariable() {
            return variable.get();
        }

        public void setVariable(final String variable) {
            this.variable.set(variable);
        }

        public StringProperty variableProperty() {
            return this.variable;
        }

        private ObjectProperty<PlotType> plotType = new SimpleObjectProperty<>(PlotType.FINAL);

        @XmlAttribute(name = "plottype")
        public PlotType getPlotType() {
            return plotType.get();
        }

        public void setPlotType(final PlotType plotType) {
            this.plotType.set(plotType);
        }

        public ObjectProperty<PlotType> plotTypeProperty() {
            return this.plotType;
        }

        /**
         * Shows the entry as its variable name wherever it is rendered as text, or null while the
         * name is unset.
         */
        @Override
        public String toString() {
            return variable.get();
        }

    }

    private StringProperty name = new SimpleStringProperty();
    private StringProperty parameter = new SimpleStringProperty();
    private StringProperty xAxis = new SimpleStringProperty();
    /**
     * Both sweep bounds start at 0, and runs starts at 0 too, until they are set or read from XML.
     */
    private DoubleProperty initVal = new SimpleDoubleProperty(0);
    private DoubleProperty finVal = new SimpleDoubleProperty(0);
    private IntegerProperty runs = new SimpleIntegerProperty();
    /**
     * A new sweep uses ARITHMETIC until seriestype is set or read.
     */
    private ObjectProperty<SeriesType> seriesType = new SimpleObjectProperty<>(SeriesType.ARITHMETIC);
    private ObservableList<SweepVar> variables = FXCollections.observableArrayList();

    private StringProperty file = new SimpleStringProperty();

    @XmlAttribute(name = "name")
    public String getName() {
        return name.get();
    }

    public void setName(final String name) {
        this.name.set(name);
    }

    @Override
    public StringProperty nameProperty() {
        return name;
    }

    @XmlAttribute(name = "parameter")
    public String getParameter() {
        return parameter.get();
    }

    public void setParameter(final String parameter) {
        this.parameter.set(parameter);
    }

    public StringProperty parameterProperty() {
        return parameter;
    }

    @XmlAttribute(name = "xAxis")
    public String getXAxis() {
        return xAxis.get();
    }

    public void setXAxis(final String xAxis) {
        this.xAxis.set(xAxis);
    }

    public StringProperty xAxisProperty() {
        return xAxis;
    }

    /**
     * Returns the primitive value boxed. The setter unboxes its argument, so passing null throws
     * NullPointerException, and the same holds for finval and runs.
     */
    @XmlAttribute(name = "initval")
    public Double getInitVal() {
        return initVal.get();
    }

    public void setInitVal(final Double initVal) {
        this.initVal.set(initVal);
    }

    public DoubleProperty initValProperty() {
        return this.initVal;
    }

    @XmlAttribute(name = "finval")
    public Double getFinVal() {
        return finVal.get();
    }

    public void setFinVal(final Double finVal) {
        this.finVal.set(finVal);
    }

    public DoubleProperty finValProperty() {
        return this.finVal;
    }

    @XmlAttribute(name = "runs")
    public Integer getRuns() {
        return runs.get();
    }

    public void setRuns(final Integer runs) {
        this.runs.set(runs);
    }

    public IntegerProperty runsProperty() {
        return this.runs;
    }

    @XmlAttribute(name = "seriestype")
    public SeriesType getSeriesType() {
        return seriesType.get();
    }

    public void setSeriesType(final SeriesType seriesType) {
        this.seriesType.set(seriesType);
    }

    public ObjectProperty<SeriesType> seriesTypeProperty() {
        return seriesType;
    }

    @Override
    @XmlAttribute(name = "file")
    public String getFile() {
        return file.get();
    }

    @Override
    public void setFile(final String file) {
        this.file.set(file);
    }

    public StringProperty fileProperty() {
        return file;
    }

    /**
     * Each entry is written as its own variable element, in list order.
     */
    @XmlElement(name = "variable")
    public ObservableList<SweepVar> getVariables() {
        return variables;
    }

    /**
     * Replaces the list object itself, so listeners or bindings on the previous list keep watching
     * that old list.
     */
    public void setVariables(final ObservableList<SweepVar> variables) {
        this.variables = variables;
    }

    /**
     * Shows the sweep by its name, or null if the name is unset.
     */
    @Override
    public String toString() {
        return name.get();
    }

}
