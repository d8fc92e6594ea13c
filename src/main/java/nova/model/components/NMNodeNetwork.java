/*
 * Models a network component that takes a dropped capsule as its node type and writes the
 * network's definition to output. Count, connector text and a display flag are kept as JavaFX
 * properties that also map to XML attributes. A drop goes through processDrop, which checks the
 * dependency, stores the capsule in myWrappee, sets the quoted initializer and rebuilds pins. toNS
 * later reads that initializer, the count, the connector, the optional NNMap and the inputs. The
 * NMNetViewer is linked back to this network by init and again by each initialize method. The
 * slider, spinner and toggle queries add nothing until the wrapped value is an NMCapsule.
 */
package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.view.components.NVComponent;
import nova.view.components.NVNodeNetwork;

/**
 * Definition of a network of simple nodes
 */
@XmlRootElement
public class NMNodeNetwork extends NMPinComponent<NVNodeNetwork> implements NMSimulator, NodeContainer {

    /**
     * Number of nodes, written by toNS as "count:"; the no-argument constructor starts it at 10.
     */
    @Override
    @XmlAttribute
    public Integer getCount() {
        return count.get();
    }

    public void setCount(Integer c) {
        count.set(c);
    }

    public IntegerProperty countProperty() {
        return count;
    }

    /**
     * Connector text, written as the "nconnect:" value; when null or empty, toNS writes a function
     * that returns 0 instead.
     */
    @XmlAttribute(name = "connector")
    public String getConnector() {
        return connector.get();
    }

    public void setConnector(String c) {
        connector.set(c);
    }

    public StringProperty connectorProperty() {
        return connector;
    }

    /**
     * When false, getDisplay returns null instead of the net viewer.
     */
    @XmlAttribute(name = "inclDisplay")
    public Boolean isInclDisplay() {
        return inclDisplay.get();
    }

    public void setInclDisplay(Boolean inclDisplay) {
        this.inclDisplay.set(inclDisplay);
    }

    public BooleanProperty inclDisplayProperty() {
        return inclDisplay;
    }

    /**
     * View registered by setFullView; it is not written to XML.
     */
    @XmlTransient
    private NVComponent<?> fullView;

    /**
     * Settings of a node map: text fields, grid density, a full-connect flag, scale and a list of
     * matrix rows. Each scalar is a JavaFX property so it can be bound, which is why unbind
     * exists.
     */
    public static class NNMap {
        private StringProperty initString;
        private StringProperty connectFun;
        private StringProperty connects;
        private StringProperty imageURL;
        private StringProperty csvFile;
        private IntegerProperty gridDensity;
        private BooleanProperty fullConnect;
        private DoubleProperty scale;
        private ObservableList<String> matrix;

        /**
         * Defaults include an empty init string, connect function "Math.exp(-d)", full connect on,
         * grid density 50 and scale 1.
         */
        public NNMap() {
            init("", "Math.exp(-d)", "", "", "", true, 50, 1.);
        }

        private void init(String str, String fun, String ims, String con, String csv, Boolean full, Integer gd, Double scl) {
            gridDensity = new SimpleIntegerProperty(gd);
            connectFun = new SimpleStringProperty(fun);
            connects = new SimpleStringProperty(fun);
            initString = new SimpleStringProperty(str);
            fullConnect = new SimpleBooleanProperty(full);
            imageURL = new SimpleStringProperty(ims);
            csvFile = new SimpleStringProperty(ims);
            scale = new SimpleDoubleProperty(scl);
            // matrix starts as an empty list, but setMatrix can later replace it with any list,
            // including null.
            matrix = FXCollections.observableArrayList();
        }

        @XmlAttribute(name = "connectFun")
        public String getConnectFun() {
            return connectFun.get();
        }

        public void setConnectFun(String c) {
            connectFun.set(c);
        }

        public StringProperty connectFunProperty() {
            return connectFun;
        }

        @XmlElement(name = "connects")
        public String getConnects() {
            return connects.get();
        }

        public void setConnects(String c) {
            connects.set(c);
        }

        public StringProperty connectsProperty() {
            return connects;
        }

        @XmlAttribute
        public Integer getGridDensity() {
            return gridDensity.get();
        }

        public void setGridDensity(Integer d) {
            gridDensity.set(d);
        }

        public IntegerProperty gridDensityProperty() {
            return gridDensity;
        }

        @XmlElement
        public String getInitString() {
            return initString.get();
        }

        public void setInitString(String s) {
            initString.set(s);
        }

        public StringProperty initStringProperty() {
            return initString;
        }

        @XmlAttribute
        public Boolean isFullConnect() {
            return fullConnect.get();
        }

        public void setFullConnect(Boolean c) {
            fullConnect.set(c);
        }

        public BooleanProperty fullConnectProperty() {
            return fullConnect;
        }

        @XmlAttribute
        public String getImageURL() {
            return imageURL.get();
        }

        public void setImageURL(String url) {
            imageURL.set(url);
        }

        public StringProperty imageURLProperty() {
            return imageURL;
        }

        @XmlAttribute(name = "CSVFile")
        public String getCsvFile() {
            return csvFile.get();
        }

        public void setCsvFile(String url) {
            csvFile.set(url);
        }

        public StringProperty csvFileProperty() {
            return csvFile;
        }

        @XmlAttribute
        public Double getScale() {
            return scale.get();
        }

        public void setScale(Double value) {
            scale.set(value);
        }

        public DoubleProperty scaleProperty() {
            return scale;
        }

        /**
         * Returns the live list, so edits made by callers change this map's rows directly.
         */
        @XmlElement(name = "matrix")
        public ObservableList<String> getMatrix() {
            return matrix;
        }

        public void setMatrix(ObservableList<String> ss) {
            matrix = ss;
        }

        /**
         * Resets only the init string and the connects text; the function, density, flag, scale,
         * file fields and matrix keep their values.
         */
        public void clear() {
            setInitString("");
            setConnects("");
        }

        /**
         * Copies the connect function, density, init string, image URL, CSV file and scale, as
         * well as the connects text, fullConnect flag and matrix rows.
         */
        public NNMap duplicate() {
            NNMap nnMap = new NNMap();
            nnMap.setConnectFun(getConnectFun());
            nnMap.setGridDensity(getGridDensity());
            nnMap.setInitString(getInitString());
            nnMap.setImageURL(getImageURL());
            nnMap.setCsvFile(getCsvFile());
            nnMap.setScale(getScale());
            nnMap.setConnects(getConnects());
            nnMap.setFullConnect(isFullConnect());
            // Guards against a null matrix left by setMatrix; setAll copies the rows into the new
            // map's own list, so the two maps do not share one list.
            if (matrix != null) {
                nnMap.getMatrix().setAll(matrix);
            }
            return nnMap;
        }

        /**
         * A bound JavaFX property throws when set, so this must run before the setters are used on
         * properties that a pane has bound.
         */
        public void unbind() {
            gridDensityProperty().unbind();
            imageURLProperty().unbind();
            connectFunProperty().unbind();
            connectsProperty().unbind();
            fullConnectProperty().unbind();
            initStringProperty().unbind();
            scaleProperty().unbind();
        }

        }


    /**
     * Created by init, so any binding made to an earlier property object no longer reaches this
     * component after init runs again.
     */
    private IntegerProperty count;
    private StringProperty connector;
    private BooleanProperty inclDisplay;
    /**
     * Viewer that toNS consults for interactive output and that getDisplay returns; init and both
     * initialize methods point its source at this network.
     */
    private NMNetViewer netViewer;
    private NMComponent<?> container = null;
    /**
     * Null until createMap runs or XML supplies one; toNS and duplicate both check for null.
     */
    @XmlElement
    private NNMap map = null;

    /**
     * Defaults are count 10, an empty connector, display included and a new viewer.
     */
    public NMNodeNetwork() {
        super();
        componentType = NMComponent.ComponentType.NODENETWORK;
        init(10, "", true, new NMNetViewer());
    }

    /**
     * Replaces all three properties with new objects rather than setting their values.
     */
    public void init(Integer c, String connector, Boolean inclDisplay, NMNetViewer netViewer) {
        super.init(null, new ArrayList<>());
        this.count = new SimpleIntegerProperty(c);
        this.connector = new SimpleStringProperty(connector);
        this.inclDisplay = new SimpleBooleanProperty(inclDisplay);
        this.netViewer = netViewer;
        // Links the viewer back to this network so the viewer can read the network's state.
        this.netViewer.setSource(this);
    }

    @Override
    @XmlElement(name = "netViewer")
    public NMNetViewer getNetViewer() {
        return netViewer;
    }

    /**
     * Unlike init, this does not call setSource, so both initialize methods re-link whatever
     * viewer is present, including one restored from XML.
     */
    @Override
    public void setNetViewer(NMNetViewer netViewer) {
        this.netViewer = netViewer;
    }

    /**
     * Passes null for the view class, while initialize passes NVNodeNetwork.class.
     */
    public void initializeHeadless(MainApp mainApp, NMCapsule capsule) {
        initialize(mainApp, capsule, null);
        netViewer.setSource(this);
    }

    @Override
    public void initialize(MainApp mainApp, NMCapsule capsule) {
        initialize(mainApp, capsule, NVNodeNetwork.class);
        netViewer.setSource(this);
    }

    /**
     * Copies the base state first, then duplicates the viewer with the copy as its new owner so
     * the copy does not share this network's viewer. The map is deep-copied through
     * NNMap.duplicate, or left null when this network has none.
     */
    @Override
    public NMComponent<NVNodeNetwork> duplicate(Collection<NMComponent<?>> compsSrc, Map<NMComponent<?>, NMComponent<?>> compsDst) {
        NMNodeNetwork copy = (NMNodeNetwork) super.duplicate(compsSrc, compsDst);
        NMNetViewer netView = netViewer.duplicate(copy, compsSrc, compsDst);
        copy.setCount(getCount());
        copy.setConnector(getConnector());
        copy.setInclDisplay(isInclDisplay());
        copy.setNetViewer(netView);
        copy.map = map != null ? map.duplicate() : null;
        return copy;
    }

    /**
     * With no dropped node type, returns a new empty list rather than null.
     */
    @Override
    public ObservableList<String> getViewables() {
        if (myWrappee.get() == null) {
            return FXCollections.observableArrayList();
        } else {
            return myWrappee.get().getViewables();
        }
    }

    @Override
    public boolean processDrop(String dropName) {
        // Looks the drop up by capsule name; if this network's capsule may not depend on it, an
        // always-on-top error alert is shown and false is returned, leaving the current node type
        // unchanged.
        final NMCapsule chip = this.mainApp.findCapsuleByName(dropName);
        if (!this.capsule.okToDependOn(chip)) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("NodeNetwork Error");
            alert.setContentText(String.format("%s cannot be a node type", dropName));
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.setAlwaysOnTop(true);
            alert.showAndWait();
            return false;
        }
        myWrappee.set(chip);
        // The initializer is the chip's model name in double quotes, for example "Neuron" becomes
        // "\"Neuron\"", and it is emitted later as base:.
        // An open pane binds the initializer; unbind first, otherwise setting it throws.
        initializer.unbind();
        initializer.set("" + "\"" + chip.getModelName() + "\"");
        // Registers this network as a wrapper of the chip, rebuilds pins to match the new node
        // type, and sets the canvas drop flag.
        chip.addWrapper(this);
        rebuildPins();
        mainApp.getCanvas().dropFlagProperty().set(true);
        return true;
    }

    /**
     * Example: with initializer "\"Neuron\"", count 10 and no connector, the lines after the
     * superclass output are base: "Neuron", count: 10 and nconnect: function(i,j){return 0;}. An
     * init line follows only when a map exists.
     */
    @Override
    public void toNS(StringBuffer sb, int indent, Capturing destination) {
        super.toNS(sb, indent, destination);
        line(sb, indent, "base: %s,", initializer.get());
        line(sb, indent, "count: %d,", count.get());
        String nc = getConnector();
        line(sb, indent, "nconnect: %s,", (nc != null && !nc.isEmpty()) ? nc : "function(i,j){return 0;}");
        if (map != null) {
            line(sb, indent, "init: \"%s\",", map.getInitString());
        }
        if (inputs.size() > 0) {
            line(sb, indent, "inputs: {");
            // When the viewer is interactive, an input on the viewer's out pin reads the viewer's
            // colorIn. Other inputs are written only if they have a value or their value name
            // resolves to a point; otherwise they are left out.
            for (int k = 0; k < inputs.size(); k++) {
                if (getNetViewer().isInteractive() && inputs.get(k).getPin().equals(getNetViewer().getOutPin())) {
                    line(sb, indent + INDENT, "%s: \"this.Super.%s.colorIn\",", inputs.get(k).getPin(), getNetViewer().getName());
                } else if (inputs.get(k).getValue() != null ||
                        pointFromName(inputs.get(k).getValueName(), mainApp, capsule, true) != null){
                    line(sb, indent + INDENT, "%s: \"this.Super.%s\",", inputs.get(k).getPin(), inputs.get(k).getValueName());
                }
            }
            line(sb, indent, "},");
        }
    }

    @Override
    public NMHeadless getDisplay() {
        return isInclDisplay() ? netViewer : null;
    }

    @Override
    @XmlTransient
    public NMComponent<?> getContainer() {
        return container;
    }

    public void setContainer(NMComponent<?> v) {
        container = v;
    }

    @Override
    public NNMap getMap() {
        return map;
    }

    public void createMap() {
        map = new NNMap();
    }

    /**
     * Each slider of the wrapped capsule is paired with that capsule and appended to c; nothing is
     * added when the wrapped value is not an NMCapsule.
     */
    @Override
    public void getMultiSliders(Collection<Pair<NMSlider, Object>> c) {
        if (!(myWrappee.get() instanceof NMCapsule)) {
            return;
        }
        NMCapsule chip = (NMCapsule) myWrappee.get();
        for (NMSlider v : chip.getComp(NMSlider.class)) {
            c.add(new Pair<>(v, chip));
        }
    }

    @Override
    @XmlTransient
    public NVComponent<?> getFullView() {
        return fullView;
    }

    public void setFullView(NVComponent<?> nvComponent) {
        fullView = nvComponent;
    }

    /**
     * Delegates to getMultiObjects with NMGraph as the type to collect.
     */
    @Override
    public void getMultiGraphs(Collection<Pair<NMGraph, Object>> c) {
        getMultiObjects(c, NMGraph.class);
    }

    /**
     * Same pattern as getMultiSliders, for the spinners of the wrapped capsule.
     */
    @Override
    public void getMultiSpinners(Collection<Pair<NMSpinner, Object>> c) {
        if (!(myWrappee.get() instanceof NMCapsule)) {
            return;
        }
        NMCapsule chip = (NMCapsule) myWrappee.get();
        for (NMSpinner v : chip.getComp(NMSpinner.class)) {
            c.add(new Pair<>(v, chip));
        }
    }

    /**
     * Same pattern as getMultiSliders, for the toggles of the wrapped capsule.
     */
    @Override
    public void getMultiToggles(Collection<Pair<NMToggle, Object>> c) {
        if (!(myWrappee.get() instanceof NMCapsule)) {
            return;
        }
        NMCapsule chip = (NMCapsule) myWrappee.get();
        for (NMToggle v : chip.getComp(NMToggle.class)) {
            c.add(new Pair<>(v, chip));
        }
    }
}
