package nova.model.components;

import common.Capturing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.runtime.schema.CodeText;
import nova.view.components.NVComponent;
import nova.view.components.NVNodeMaker;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValuePoint;
import nova.view.components.util.ValueSource;

@XmlRootElement
public class NMNodeMaker extends NMPinComponent<NVNodeMaker> implements NMMacro, NodeContainer {

    // The NodeNetwork related definitions
    @XmlAttribute
    @Override
    public Integer getCount() {
        return count.get();
    }

    public void setCount(Integer value) {
        count.set(value);
    }

    public IntegerProperty countProperty() {
        return count;
    }

    // The connection matrix uses a Javascript function
    @XmlAttribute(name = "connector")
    public String getConnector() {
        return connector.get();
    }

    public void setConnector(String value) {
        connector.set(value);
    }

    public StringProperty connectorProperty() {
        return connector;
    }

    @XmlAttribute(name = "inclDisplay")
    public Boolean isInclDisplay() {
        return inclDisplay.get();
    }

    public void setInclDisplay(Boolean value) {
        inclDisplay.set(value);
    }

    public BooleanProperty inclDisplayProperty() {
        return inclDisplay;
    }

    // mInpins are provided with code statement strings
    @XmlElement(name = "mInpin")
    public ObservableList<MacroPin> getInpins() {
        return mInPins;
    }

    public void setInPins(ObservableList<MacroPin> mInPins) {
        this.mInPins = mInPins;
    }

    @XmlElement(name = "mOutpin")
    public ObservableList<MacroPin> getOutpins() {
        return mOutPins;
    }

    public void setOutPins(ObservableList<MacroPin> mOutPins) {
        this.mOutPins = mOutPins;
    }

    @Override
    @XmlElement(name = "discVars")
    public ObservableList<MacDisc> getDiscVars() {
        return discVars;
    }

    public void setDiscVars(ObservableList<MacDisc> discVars) {
        this.discVars = discVars;
    }

    @Override
    @XmlElement(name = "contVars")
    public ObservableList<MacCont> getContVars() {
        return contVars;
    }

    public void setContVars(ObservableList<MacCont> contVars) {
        this.contVars = contVars;
    }

    @Override
    @XmlElement(name = "contTerms")
    public ObservableList<MacTerm> getContTerms() {
        return contTerms;
    }

    public void setContTerms(ObservableList<MacTerm> contTerms) {
        this.contTerms = contTerms;
    }

    @Override
    @XmlElement(name = "netViewer")
    public NMNetViewer getNetViewer() {
        return netViewer;
    }

    @Override
    public void setNetViewer(NMNetViewer netViewer) {
        this.netViewer = netViewer;
    }

    private ObservableList<MacroPin> mInPins;
    private ObservableList<MacroPin> mOutPins;
    private ObservableList<MacDisc> discVars;
    private ObservableList<MacCont> contVars;
    private ObservableList<MacTerm> contTerms;
    private NMNetViewer netViewer;

    // The point map for connections between nodes in the network
    @XmlElement
    private NMNodeNetwork.NNMap map = null;

    private IntegerProperty count;
    private StringProperty connector;
    private BooleanProperty inclDisplay;

    // The full view of the component
    @XmlTransient
    private NVComponent<?> fullView;

    public NMNodeMaker() {
        super();
        componentType = ComponentType.NODENETWORK;

        // Defaults: 10 nodes, an empty connector (written as the zero function), the display
        // included, no variables, and a fresh viewer.
        init(10, "", true, Arrays.asList(), Arrays.asList(), Arrays.asList(), new NMNetViewer());

    }

    public void init(Integer count, String fnString, Boolean inclDisplay,
            Collection<MacDisc> discVars, Collection<MacCont> contVars,
            Collection<MacTerm> contTerms, NMNetViewer netViewer) {

        // This resets the base state and replaces every collection, so any listeners attached
        // earlier to the old pin lists are lost.
        super.init(null, new ArrayList<>());

        this.count = new SimpleIntegerProperty(count);
        this.connector = new SimpleStringProperty(fnString);
        this.inclDisplay = new SimpleBooleanProperty(inclDisplay);

        // Pins always start empty here; duplicate() therefore copies no pins through init.
        mInPins = FXCollections.observableArrayList();
        mOutPins = FXCollections.observableArrayList();

        // Contents are copied into new lists, so later changes to the caller's collections do not
        // reach this component.
        this.discVars = FXCollections.observableArrayList();
        this.discVars.addAll(discVars);
        this.contVars = FXCollections.observableArrayList();
        this.contVars.addAll(contVars);
        this.contTerms = FXCollections.observableArrayList();
        this.contTerms.addAll(contTerms);
        this.netViewer = netViewer;

        // Routine will bail if netViewer is null
        if (netViewer != null) {
            netViewer.setSource(this);
        }

    }

    // The normal initialization
    @Override
    public void initialize(MainApp mainApp, NMCapsule capsule) {

        // MacroPins and netViewer require more initialization
        initialize(mainApp, capsule, NVNodeMaker.class);

        // Any add, remove or replace in either pin list rebuilds the pins; these listeners are
        // attached only in the view-backed initialization.
        mInPins.addListener(new ListChangeListener() {
            @Override
            public void onChanged(ListChangeListener.Change ch) {
                rebuildPins();
            }
        });
        mOutPins.addListener(new ListChangeListener() {
            @Override
            public void onChanged(ListChangeListener.Change ch) {
                rebuildPins();
            }
        });
        // The source is set again after initialization, in case it replaced or reset the viewer.
        netViewer.setSource(this);
        
    }

    // Initialization without a view class
    public void initializeHeadless(MainApp mainApp, NMCapsule capsule) {

        // Standard initialization that doesn't build the visual components
        initialize(mainApp, capsule, null);
        netViewer.setSource(this);
        
    }

    @Override
    public NMComponent<NVNodeMaker> duplicate(Collection<NMComponent<?>> cList, Map<NMComponent<?>, NMComponent<?>> pMap) {

        // Invoke the base class with the duplicated view
        NMNodeMaker root = (NMNodeMaker) super.duplicate(cList, pMap);

        // Add the subcomponents
        root.init(
                getCount(),
                getConnector(),
                this.isInclDisplay(),
                getDiscVars(),
                getContVars(),
                getContTerms(),
                netViewer.duplicate(this, cList, pMap)
        );
        mInPins.forEach(mp -> root.mInPins.add(mp.clone()));
        mOutPins.forEach(mp -> root.mOutPins.add(mp.clone()));

        return root;

    }

    /**
     * Must match between toNS and toAuxNS, because the network refers to the node schema by this
     * name.
     */
    private String nodeName() {
        return getName() + "_Node";
    }

    @Override
    public void toNS(StringBuffer sb, int conLevel, int inLevel, Capturing capture) {

        line(sb, conLevel, "%s: {", getName());

        line(sb, inLevel, "specifies: \"NodeNetwork\",");

        line(sb, inLevel, "base: \"%s\",", nodeName());

        line(sb, inLevel, "count: %d,", getCount());

        String connector = getConnector();
        // An empty or missing connector falls back to a function that returns 0 for every (i, j)
        // pair, so the network is written with no connections.
        if (connector == null || connector.isEmpty()) {
            connector = "function(i,j){return 0;}";
        }

        line(sb, inLevel, "nconnect: %s,", connector);

        if (map != null) {

            line(sb, inLevel, "init: \"%s\",", map.getInitString());

        }

        if (mInPins.size() > 0) {

            line(sb, inLevel, "pins: {");

            for (int i = 0; i < mInPins.size(); i++) {

                String pinName = mInPins.get(i).getMpName();

                // Once the interactive viewer's output pin is reached, it is wired to the viewer's
                // colorIn and the loop stops, so any in-pins listed after it are not written.
                if (netViewer.isInteractive() && pinName.equals(netViewer.getOutPin())) {
                    
                    // We are done looping through the pins
                    line(sb, inLevel + INDENT, "%s: \"this.Super.%s.colorIn\",", pinName, netViewer.getName());
                    break;
                    
                } else {
                    // This is a connection name. Pick up the identifier name to follow Super
                    String pinValue = mInPins.get(i).getMpValue();
                    if (pinValue != null) {

                        // In macros, a name on the string side can be a variable name, so identify it here
                        ValuePoint vp = pointFromName(pinValue, mainApp, capsule, true);

                        if (vp != null) {

                            // The type is irrelevant here. The pin should hold a schema name reference 
                            line(sb, inLevel + INDENT, "%s: \"this.Super.%s\",", pinName, pinValue);

                        } else {
                            // Try to get a number value for the parser
                            try {
                                // A value that is neither a reachable point nor a number goes out
                                // quoted as a string; a numeric value goes out unquoted as a
                                // parsed Double, so "3" is written as 3.0.
                                Double d = Double.parseDouble(pinValue);
                                line(sb, inLevel + INDENT, "%s: %s,", pinName, d);
                            } catch (NumberFormatException nfe) {
                                // Default, no legal schema reference, just print it as a string
                                line(sb, inLevel + INDENT, "%s: \"%s\",", pinName, pinValue);
                            }
                        }

                    }
                }

            }

            line(sb, inLevel, "},");

        }

        line(sb, conLevel, "},");

    }

    @Override
    public ObservableList<String> getViewables() {

        ObservableList<String> viewables = FXCollections.observableArrayList();
        viewables.addAll(discVars.stream().map(mdv -> mdv.getName()).collect(Collectors.toList()));
        viewables.addAll(contVars.stream().map(mcv -> mcv.getName()).collect(Collectors.toList()));
        viewables.addAll(contTerms.stream().map(mcv -> mcv.getName()).collect(Collectors.toList()));

        return viewables;

    }

    /**
     * Writes the capsule schema behind the network's base node: in-pins, defined out-pins,
     * discrete states, continuous variables and terms, in that order.
     */
    @Override
    public void toAuxNS(StringBuffer sb, int conLevel, int inLevel, int insetLevel, Capturing capture) {

        // Build a thisifier from the internal variable names of the node structure
        CodeText thisifier = buildThisifier();

        // Index the inPins by their lower-case names
        HashMap<String, MacroPin> mpTable = new HashMap<>();
        // Keys are lower-cased names; a later pin whose name differs only in case replaces an
        // earlier one.
        mInPins.stream().forEachOrdered(mp -> {
            mpTable.put(mp.getMpName().toLowerCase(), mp);
        });

        // This is the base indentation level for other statements, defined locally
        int itemIndent = insetLevel + INDENT;
        int branchIndent = itemIndent + INDENT;

        line(sb, conLevel, "defineSchema(\"%s\", {", nodeName());

        line(sb, inLevel, "specifies: \"Capsule\",");

        line(sb, inLevel, "components: {");

        for (MacroPin mp : mInPins) {

            String pinName = mp.getMpName();
            String pinValue = mp.getMpValue();
            // An in-pin with no value still gets a component, with expression 0.0, so references
            // to it inside the schema remain valid.
            if (pinValue == null || pinValue.isEmpty()) {
                pinValue = "0.0";
            }

            // If there is no point defined from the pin, just deposit the string into the expression
            ValuePoint vp = pointFromName(pinValue, mainApp, capsule, true);

            line(sb, insetLevel, "%s: {", pinName);

            line(sb, itemIndent, "specifies: \"InPin\",");

            if (vp == null) {
                line(sb, itemIndent, "exp: %s,", cleanExp(pinValue, itemIndent, capture, thisifier));

            } else {

                // Assume that the pin value holds the name of the connector
                line(sb, itemIndent, "exp: %s,", "'this.Super." + pinValue + "'");

            }

            line(sb, insetLevel, "},");

        }

        for (MacroPin pin : mOutPins) {

            String pinName = pin.getMpName();
            String pinDefn = pin.getMpValue();

            // MacroPins have no value assigned if the output was not assigned
            if (pinDefn != null && !pinDefn.isEmpty()) {

                line(sb, insetLevel, "%s: {", pinName);

                line(sb, itemIndent, "specifies: \"OutPin\",");
                line(sb, itemIndent, "exp: %s,", cleanExp(pinDefn, itemIndent, capture, thisifier));

                line(sb, insetLevel, "},");
            }

        }

        for (MacDisc disc : getDiscVars()) {

            String valName = disc.getName();
            if (valName != null && !valName.isEmpty()) {

                // Start of the variable definition
                line(sb, insetLevel, "%s: {", disc.getName());

                line(sb, itemIndent, "specifies: \"DiscreteState\",");

                // The initial value is a cleaned expression
                line(sb, itemIndent, "initial: %s,", cleanExp(disc.getInitial(), insetLevel, capture, thisifier));

                // Needs another level for writing the next function
                line(sb, itemIndent, "next: {");

                // Call the method to build out the transitions
                buildNext(sb, disc, branchIndent, capture, thisifier);

                // Transitions complete
                line(sb, itemIndent, "},");

                // End of the discrete variable definition
                line(sb, insetLevel, "},");

            }

        }

        for (MacCont cont : getContVars()) {

            String valName = cont.getName();
            if (valName != null && !valName.isEmpty()) {

                // Start of the variable definition
                line(sb, insetLevel, "%s: {", cont.getName());

                line(sb, itemIndent, "specifies: \"%s\",", cont.isStock() ? "Variable" : "Sequence");

                // The initial value is a cleaned expression
                line(sb, itemIndent, "initial: %s,", cleanExp(cont.getInit(), itemIndent, capture, thisifier));

                // Push the dynamic equations for the variable
                line(sb, itemIndent, "%s: %s", cont.isStock() ? "prime" : "next", cleanExp(cont.getNext(), itemIndent, capture, thisifier));

                // End of the variable definition
                line(sb, insetLevel, "},");

            }
        }

        for (MacTerm term : getContTerms()) {

            String valName = term.getName();
            if (valName != null && !valName.isEmpty()) {

                // Start of the variable definition
                line(sb, insetLevel, "%s: {", term.getName());

                line(sb, itemIndent, "specifies: \"Term\",");

                // Handle the constant and exp statements
                if (term.isConstant()) {
                    // Boolean constant true has been specified, show it.
                    line(sb, itemIndent, "constant: true,");
                }
                // The exp can be given a string or an expression
                line(sb, itemIndent, "exp: %s", cleanExp(term.getValue(), itemIndent, capture, thisifier));

                // End of the variable definition
                line(sb, insetLevel, "},");

            }

        }

        line(sb, inLevel, "},");
        emitTopsort(sb, inLevel);
        line(sb, conLevel, "}),");

    }

    /**
     * Defines the next section for a discrete variable
     */
    private void buildNext(StringBuffer sb, MacDisc disc, Integer branchIndent,
            Capturing capture, CodeText thisifier) {

        disc.getTransitions().stream().forEach(tsn -> {

            // Transitions are cleaned with cleanExpRaw rather than cleanExp, and each one is
            // written as a state-to-next-expression entry.
            line(sb, branchIndent, "%s: %s,", tsn.getState(), cleanExpRaw(tsn.getNext(), branchIndent, capture, thisifier));

        });

    }

    /**
     * The thisifier is a pattern object that will select variable names in an
     * expression and convert them to properly executable code. The function
     * here picks up the internal names of the node structure.
     */
    private CodeText buildThisifier() {

        // Build the mapping from the target object to the matchable string
        List<String> thisees = new ArrayList<>();

        // Start with the capsule options
        thisees.addAll(Arrays.asList(new String[]{"init_x", "init_y", "init_heading", "speed", "Heading"}));

        // Add all the inpins names
        for (MacroPin pin : mInPins) {
            thisees.add(pin.getMpName());
        }

        // Add the outpins
        for (MacroPin pin : mOutPins) {
            thisees.add(pin.getMpName());
        }

        for (MacCont cont : getContVars()) {
            thisees.add(cont.getName());
        }

        for (MacDisc disc : getDiscVars()) {
            thisees.add(disc.getName());
        }

        for (MacTerm term : getContTerms()) {
            thisees.add(term.getName());
        }

        // Every declared name is included; a duplicate is added once per declaration.
        return new CodeText(thisees);

    }

    @Override
    public ObservableList<String> getInPins() {

        ObservableList<String> list = FXCollections.observableArrayList();

        // An in-pin is offered for connection only if it has no value or its value resolves to a
        // point; literal expressions hide the pin.
        final BiConsumer<String, String> usable = (n, v) -> {

            // Default is a usable name if undefined
            if (v == null || v.isEmpty()) {
                list.add(n);
                return;
            }

            // Otherwise, it is only usable if it is defined by a variable point
            if (pointFromName(v, mainApp, capsule, true) == null) {
                return;
            }

            // Connectables are only from interior variable points
            list.add(n);

        };

        mInPins.stream().forEach(p -> usable.accept(p.getMpName(), p.getMpValue()));

        return list;
    }

    @Override
    public ObservableList<String> getOutPins() {

        ObservableList<String> list = FXCollections.observableArrayList();
        list.addAll(mOutPins.stream().map(p -> p.getMpName()).collect(Collectors.toList()));

        return list;

    }

    @Override
    public NMHeadless getDisplay() {
        
        // Without the display flag, no headless display is reported even though the viewer still
        // exists.
        if (isInclDisplay()) {
            return netViewer;
        }
        
        return null;
        
    }

    /**
     *
     * @return The graph transfer structure for connection points on the network
     * (or null if no map has been created)
     */
    @Override
    @XmlTransient
    public NMNodeNetwork.NNMap getMap() {
        return map;
    }

    /**
     * Creates a new, empty map of network connections.
     */
    public void createMap() {
        map = new NMNodeNetwork.NNMap();
    }

    // Always reports index 0
    public Integer getIndex(NMRaster raster) {
        return 0;
    }

    @Override
    // The full view is stored as an internal reference
    @XmlTransient
    public NVComponent<?> getFullView() {
        return fullView;
    }

    public void setFullView(NVComponent<?> view) {
        fullView = view;
    }

    @Override
    public void touch() {

        // Check in cases where the macro shell is waiting on values of connector pins, inside or outside of the macro
        final TriConsumer<String, String, Consumer> fix = (name, txt, fixString) -> {

            // First check if there is a value point that can be used as a connection            
            ValuePoint vp = pointFromName(txt, mainApp, capsule, true);

            if (vp == null) {
                // Not worth looking further.
                return;
            }

            // Make sure the name does not represent a decoupled variable, which cannot be connected
            if (!(vp instanceof ValueSource)) {
                // No connectable is available. Clean the text and keep going
                fixString.accept(null);
                return;
            }

            // Now get a reference to the component. In case this is a PinPoint, use its owner.
            NMComponent src = vp instanceof PinPoint ? (NMComponent) ((PinPoint) vp).getComp() : (NMComponent) vp;

            // Build the connection, for use in all cases
            PinPoint pp = getPin(name);

            // Only connect when the application owns the source component
            if (mainApp.ownsComponent(src)) {

                connect((ValueSource) vp, pp);

            } else {

                // No connectable is available. Clean the text and keep going
                fixString.accept(null);
            }

        };

        // Inspect all inpins for connection points defined by a name
        for (MacroPin mp : mInPins) {
            if (mp.getMpValue() != null) {
                fix.accept(mp.getMpName(), mp.getMpValue(), (d) -> mp.setMpValue((String) d));
            }
        }
    }

}
