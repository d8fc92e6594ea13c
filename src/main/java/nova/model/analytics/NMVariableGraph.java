/*
 * Holds the settings of a variable graph analytic: a name, a list of variable names, two plot
 * integers and a file. Each is kept in a JavaFX property or observable list that views can bind
 * to, and JAXB reads and writes each as an attribute or element. Unlike NMParamSweep, it declares
 * no XML root element of its own.
 */
package nova.model.analytics;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class NMVariableGraph extends NMGraphable implements NMAnalytic {

    private StringProperty name = new SimpleStringProperty();
    /**
     * Each name is written as its own variables element, in list order.
     */
    private ObservableList<String> variables = FXCollections.observableArrayList();
    /**
     * Both plot settings start at 1 for a new graph.
     */
    private IntegerProperty plotInterval = new SimpleIntegerProperty(1);
    private IntegerProperty plotFrequency = new SimpleIntegerProperty(1);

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

    @XmlElement(name = "variables")
    public ObservableList<String> getVariables() {
        return variables;
    }

    /**
     * Swaps in a new list object, so anything bound to or listening on the old list is not moved
     * over.
     */
    public void setVariables(final ObservableList<String> variables) {
        this.variables = variables;
    }

    @XmlAttribute(name = "plotInterval")
    public Integer getPlotInterval() {
        return plotInterval.get();
    }

    /**
     * Unboxes its argument, so null throws NullPointerException, and the same holds for
     * setPlotFrequency.
     */
    public void setPlotInterval(final Integer plotInterval) {
        this.plotInterval.set(plotInterval);
    }

    public IntegerProperty plotIntervalProperty() {
        return plotInterval;
    }

    @XmlAttribute(name = "plotFrequency")
    public Integer getPlotFrequency() {
        return plotFrequency.get();
    }

    public void setPlotFrequency(final Integer plotFrequency) {
        this.plotFrequency.set(plotFrequency);
    }

    public IntegerProperty plotFrequencyProperty() {
        return plotFrequency;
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

    @Override
    public String toString() {
        return name.get();
    }

}
