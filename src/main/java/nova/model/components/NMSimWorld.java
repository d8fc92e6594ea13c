/*
 * Presents an agent vector (the top component) and a cell matrix (the bottom component) as one
 * dual-pin simulation component, and forwards most of its properties to one child or the other.
 * Rows, columns and the display flag are stored on the agent vector, and bindCommon binds the
 * matrix's copies to them, so the matrix always follows the vector. The world's name is passed on
 * to both children with "_vector" and "_matrix" suffixes. Each child looks up its pins through
 * lambdas over this component's pin set 0 (agents) or pin set 1 (cells). toNS writes the world
 * settings, then the agent and cell input mappings, and its choices depend on whether the attached
 * viewer is interactive.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.view.components.NVSimWorld;

public class NMSimWorld extends NMDualPinComponent<NVSimWorld> implements NMSimulator, SimContainer {
    /**
     * Viewer that serves as this world's display. It is created in init and replaced by
     * setAgentViewerX, and it is left out of the XML through this field.
     */
    @XmlTransient
    private NMAgentViewerX agentViewerX;

    /**
     * Starts from an empty agent vector and an empty cell matrix, so a fresh world always has both
     * children.
     */
    public NMSimWorld() {
        super();
        componentType = NMComponent.ComponentType.SIMWORLD;
        init(new NMAgentVector(), new NMCellMatrix());
    }

    /**
     * Registers the vector as the top component under the label "vector" and the matrix as the
     * bottom component under "matrix". Only after that do getAgentVector and getCellMatrix return
     * them, which is why bindCommon and the rest follow the super call.
     */
    public void init(NMAgentVector vector, NMCellMatrix matrix) {
        super.init(vector, matrix, "vector", "matrix");
        vector.setContainer(this);
        matrix.setContainer(this);
        bindCommon();
        agentViewerX = new NMAgentViewerX();
        agentViewerX.setSource(this);
        // Keeps the child names in step with later changes to the name property; for example,
        // renaming to "w1" gives the children "w1_vector" and "w1_matrix".
        nameProperty().addListener((obs, oldName, newName) -> {
            getAgentVector().setName(String.format("%s_vector", newName));
            getCellMatrix().setName(String.format("%s_matrix", newName));
            getAgentVector().setNameBase(String.format("%s_vector", newName));
            getCellMatrix().setNameBase(String.format("%s_matrix", newName));
        });
    }

    /**
     * Sets the child names and name bases directly as well, rather than relying only on the
     * listener added in init.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        getAgentVector().setName(String.format("%s_vector", name));
        getCellMatrix().setName(String.format("%s_matrix", name));
        getAgentVector().setNameBase(String.format("%s_vector", name));
        getCellMatrix().setNameBase(String.format("%s_matrix", name));
    }

    /**
     * The children are written to XML as elements, while the forwarded settings below are marked
     * transient so they are stored only once, inside the children.
     */
    @XmlElement
    public NMAgentVector getAgentVector() { return (NMAgentVector)getTopComp(); }
    public void setAgentVector(NMAgentVector vector) { setTopComp(vector); }

    @XmlElement
    public NMCellMatrix getCellMatrix() { return (NMCellMatrix)getBotComp(); }
    public void setCellMatrix(NMCellMatrix matrix) { setBotComp(matrix); }

    /**
     * Rows belong to the agent vector, and the cell matrix's rows are bound to them.
     */
    @Override
    @XmlTransient
    public Integer getRows() {
        return getAgentVector().getRows();
    }

    /**
     * Because of bindCommon, setting rows here also changes the cell matrix's rows.
     */
    public void setRows(Integer rows) {
        getAgentVector().setRows(rows);
    }

    public IntegerProperty rowsProperty() {return getAgentVector().rowsProperty();}

    @Override
    @XmlTransient
    public Integer getCols() {
        return getAgentVector().getCols();
    }

    public void setCols(Integer cols) {
        getAgentVector().setCols(cols);
    }

    public IntegerProperty colsProperty() {return getAgentVector().colsProperty();}

    @XmlTransient
    public Integer getCount() {
        return getAgentVector().getCount();
    }

    public void setCount(Integer count) {
        getAgentVector().setCount(count);
    }

    public IntegerProperty countProperty() {return getAgentVector().countProperty();}

    @XmlTransient
    public AgentContainer.MotionMode getAgentMode() {
        return getAgentVector().getMode();
    }

    public void setAgentMode(AgentContainer.MotionMode mode) {
        getAgentVector().setMode(mode);
    }

    public ObjectProperty<AgentContainer.MotionMode> agentModeProperty() {return getAgentVector().modeProperty();}

    @XmlTransient
    public Boolean isInclDisplay() {
        return getAgentVector().isInclDisplay();
    }

    public void setInclDisplay(Boolean inclDisplay) {
        getAgentVector().setInclDisplay(inclDisplay);
    }

    public BooleanProperty inclDisplayProperty() {return getAgentVector().inclDisplayProperty();}

    @XmlTransient
    public Boolean isCollisions() {
        return getAgentVector().isCollisions();
    }

    public void setCollisions(Boolean collisions) {
        getAgentVector().setCollisions(collisions);
    }

    public BooleanProperty collisionsProperty() {return getAgentVector().collisionsProperty();}

    /**
     * The cell mode belongs to the matrix alone and is not bound to anything on the vector.
     */
    @XmlTransient
    public CellContainer.CellMode getCellMode() {
        return getCellMatrix().getMode();
    }

    public void setCellMode(CellContainer.CellMode mode) {
        getCellMatrix().setMode(mode);
    }

    public ObjectProperty<CellContainer.CellMode> cellModeProperty() {return getCellMatrix().modeProperty();}

    @XmlTransient
    public String getCellInitializer() {
        return getCellMatrix().getInitializer();
    }

    public void setCellInitializer(String initializer) {
        getCellMatrix().setInitializer(initializer);
    }

    public StringProperty cellInitializerProperty() {return getCellMatrix().initializerProperty();}

    @XmlTransient
    public String getAgentInitializer() {
        return getAgentVector().getInitializer();
    }

    public void setAgentInitializer(String initializer) {
        getAgentVector().setInitializer(initializer);
    }

    public StringProperty agentInitializerProperty() {return getAgentVector().initializerProperty();}

    @Override
    @XmlTransient
    public NMAgentViewerX getAgentViewerX() { return agentViewerX; }

    /**
     * Puts the viewer's agent viewer into slot 0 of the vector and its raster into slot 0 of the
     * matrix, so both children draw to the same viewer. duplicate relies on this to link a copy to
     * its own viewer.
     */
    @Override
    public void setAgentViewerX(NMAgentViewerX agentViewerX) {
        this.agentViewerX = agentViewerX;
        getAgentVector().setAgentViewer(0, agentViewerX.getAgentViewer());
        getCellMatrix().setRaster(0, agentViewerX.getRaster());
    }

    /**
     * The children are initialized headless first, then the superclass builds the NVSimWorld view.
     * Only after that can the pin lambdas, container links and bindings be set up, since they
     * depend on the pins and the view.
     */
    @Override
    public void initialize(MainApp mainApp, NMCapsule capsule) {
        getAgentVector().initializeHeadless(mainApp, capsule);
        getCellMatrix().initializeHeadless(mainApp, capsule);
        super.initialize(mainApp, capsule, NVSimWorld.class);
        // The agent pin lambdas use pin set 0 and the cell pin lambdas use set 1, as in setMainApp.
        getAgentVector().getPins = () -> getPins(0).values();
        getAgentVector().getPin = (String name) -> getPins(0).get(name);
        // This version only refreshes the view's pins; the setMainApp version also copies the
        // child's name-to-pin map first.
        getAgentVector().initializePins = () -> getPCView().initializePins();
        getCellMatrix().getPins = () -> getPins(1).values();
        getCellMatrix().getPin = (String name) -> getPins(1).get(name);
        getCellMatrix().initializePins = () -> getPCView().initializePins();
        getAgentVector().setContainer(this);
        getCellMatrix().setContainer(this);

        bindCommon();
        agentViewerX.setSource(this);
    }

    @Override
    public void create() {
        getAgentVector().create();
        getCellMatrix().create();
    }

    /**
     * Repeats the pin wiring done in initialize. Here, before refreshing the view, each
     * initializePins lambda also copies the child's nameToPin map into slot 0 or slot 1, so this
     * component's pin lookup matches the child's own map.
     */
    @Override
    public void setMainApp(MainApp mainApp) {
        super.setMainApp(mainApp);
        getAgentVector().setMainApp(mainApp);
        getCellMatrix().setMainApp(mainApp);

        getAgentVector().getPins = () -> getPins(0).values();
        getAgentVector().getPin = (String name) -> getPins(0).get(name);
        getAgentVector().initializePins = () -> {
            nameToPin[0] = getAgentVector().nameToPin;
            getPCView().initializePins();
        };
        getCellMatrix().getPins = () -> getPins(1).values();
        getCellMatrix().getPin = (String name) -> getPins(1).get(name);
        getCellMatrix().initializePins = () -> {
            nameToPin[1] = getCellMatrix().nameToPin;
            getPCView().initializePins();
        };
    }

    /**
     * The first three characters choose the child and the next two are skipped, so "top::foo"
     * sends "foo" to the vector. Any prefix other than "top" goes to the matrix, and text shorter
     * than five characters throws StringIndexOutOfBoundsException.
     */
    @Override
    public boolean processDrop(String text) {
        String which = text.substring(0, 3);
        String name = text.substring(3 + 2);
        if (which.equals("top")) {
            return getAgentVector().processDrop(name);
        } else {
            return getCellMatrix().processDrop(name);
        }
    }

    /**
     * Both children share the world's NVSimWorld as their full view.
     */
    @Override
    @XmlTransient
    public void setView(NVSimWorld nvSimWorld) {
        super.setView(nvSimWorld);
        getAgentVector().setFullView(nvSimWorld);
        getCellMatrix().setFullView(nvSimWorld);
    }

    /**
     * After the superclass copy, the viewer is duplicated for the copy and attached through
     * setAgentViewerX, so the copy's vector and matrix point at the new viewer and not at this
     * one.
     */
    @Override
    public NMSimWorld duplicate(Collection<NMComponent<?>> svComps, Map<NMComponent<?>, NMComponent<?>> dsCompsMap) {
        NMSimWorld dup = (NMSimWorld) super.duplicate(svComps, dsCompsMap);
        dup.setAgentViewerX(agentViewerX.duplicate(dup, svComps, dsCompsMap));
        return dup;
    }

    /**
     * These are one-way JavaFX bindings from the vector to the matrix. Setting rows, columns or
     * the display flag on the matrix directly would throw while they are bound.
     */
    private void bindCommon() {
        NMAgentVector agentVector = getAgentVector();
        NMCellMatrix cellMatrix = getCellMatrix();
        cellMatrix.rowsProperty().bind(agentVector.rowsProperty());
        cellMatrix.colsProperty().bind(agentVector.colsProperty());
        cellMatrix.inclDisplayProperty().bind(agentVector.inclDisplayProperty());
    }

    /**
     * Returns null when the display is not included, even if a viewer exists.
     */
    @Override
    public NMHeadless getDisplay() {
        return isInclDisplay() ? agentViewerX : null;
    }

    @Override
    public void toNS(StringBuffer sb, int ind, Capturing cap) {
        super.toNS(sb, ind, cap);
        line(sb, ind,"count: %d,", getAgentVector().getCount());
        line(sb, ind,"rows: %d,", getRows());
        line(sb, ind,"cols: %d,", getCols());
        line(sb, ind,"agentbase: %s,", getAgentVector().getInitializer());
        line(sb, ind,"cellbase: %s,", getCellMatrix().getInitializer());
        line(sb, ind,"collisions: %s,", isCollisions());
        // Any motion mode other than CONTINUOUS is written as "discrete", and any cell mode other
        // than CARTESIAN is written as "hexagonal".
        line(sb, ind,"motion: \"%s\",", getAgentVector().getMode() == AgentContainer.MotionMode.CONTINUOUS ? "continuous" : "discrete");
        line(sb, ind,"layout: \"%s\",",getCellMatrix().getMode() == CellContainer.CellMode.CARTESIAN ? "cartesian" : "hexagonal");
        if (agentViewerX != null) {
            line(sb, ind,"display: \"%s\",", agentViewerX.getName());
        }
        ObservableList<NMPinInput> nmPinInputs = getAgentVector().getInputs();
        // The "ainputs" block is written only when the vector has at least one input.
        if (nmPinInputs.size() > 0) {
            line(sb, ind, "ainputs: {");
            for (int i = 0; i < nmPinInputs.size(); i++) {
                String pinName = nmPinInputs.get(i).getPin();

                // interactive display
                if(getAgentViewerX().isInteractive()) {
                    // AGENT INITIALIZE
                    if (pinName.equals("Init_Count") && nmPinInputs.get(i).getValue() == null) {
                        // An Init_Count pin with nothing connected is fed from the viewer's
                        // agentInit.
                        line(sb, ind + INDENT, "%s: \"this.Super.%s.agentInit\",", pinName, getAgentViewerX().getName());
                        // COLOR-IN
                    } else if (pinName.equals(getAgentViewerX().getAgentOutPin())) {
                        // The pin named as the viewer's agent output pin is fed from the viewer's
                        // aColorIn.
                        line(sb, ind + INDENT, "%s: \"this.Super.%s.aColorIn\",", pinName, getAgentViewerX().getName());
                        // value of the connected component
                    } else {
                        // Pins with no connected component are left out entirely.
                        if (nmPinInputs.get(i).getValue() != null) {
                            line(sb, ind + INDENT, "%s: \"this.Super.%s\",", pinName, nmPinInputs.get(i).getValue().getName());
                        }
                    }

                    // non-interactive display
                } else {
                    // With a non-interactive viewer, an input is written by its value name when it
                    // has a connected value or when that name resolves through pointFromName.
                    if(nmPinInputs.get(i).getValue() != null || pointFromName(nmPinInputs.get(i).getValueName(), mainApp, capsule, true) != null) {
                        line(sb, ind + INDENT, "%s: \"this.Super.%s\",", pinName, nmPinInputs.get(i).getValueName());
                    }
                }
            }
            line(sb, ind, "},");
        }
        ObservableList<NMPinInput> nmPinInputs2 = getCellMatrix().getInputs();
        if (nmPinInputs2.size() > 0) {
            line(sb, ind, "cinputs: {");
            for (int i = 0; i < nmPinInputs2.size(); i++) {
                // COLOR-IN
                if (getAgentViewerX().isInteractive() && nmPinInputs2.get(i).getPin().equals(getAgentViewerX().getCellOutPin())) {
                    line(sb, ind + INDENT, "%s: \"this.Super.%s.cColorIn\",", nmPinInputs2.get(i).getPin(), getAgentViewerX().getName());
                    // value of the connected component
                } else if (nmPinInputs2.get(i).getValue() != null) {
                    line(sb, ind + INDENT, "%s: \"this.Super.%s\",", nmPinInputs2.get(i).getPin(), nmPinInputs2.get(i).getValue().getName());
                }
            }
            line(sb, ind, "},");
        }
    }

    @Override
    public void getMultiGraphs(Collection<Pair<NMGraph, Object>> dList) {
        // Both children append to the same caller's collection, agent entries first; the three
        // methods below do the same.
        getAgentVector().getMultiGraphs(dList);
        getCellMatrix().getMultiGraphs(dList);
    }

    @Override
    public void getMultiSliders(Collection<Pair<NMSlider, Object>> dList) {
        getAgentVector().getMultiSliders(dList);
        getCellMatrix().getMultiSliders(dList);
    }

    @Override
    public void getMultiSpinners(Collection<Pair<NMSpinner, Object>> dList) {
        getAgentVector().getMultiSpinners(dList);
        getCellMatrix().getMultiSpinners(dList);
    }

    @Override
    public void getMultiToggles(Collection<Pair<NMToggle, Object>> dList) {
        getAgentVector().getMultiToggles(dList);
        getCellMatrix().getMultiToggles(dList);
    }

    @Override
    public NMAgentVector getAgentContainer() { return getAgentVector(); }

    @Override
    public NMCellMatrix getCellContainer() { return getCellMatrix(); }
}
