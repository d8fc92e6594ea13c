/*
 * Models an agent-maker component: the settings of an agent population (grid size, agent count,
 * start position and heading expressions, motion and birth/death options) and the agents' own
 * pins, discrete variables, continuous variables and terms. Scalar settings are JavaFX properties,
 * and the JAXB annotations on the getters map them to XML. Construction has two stages: the
 * constructor calls init with defaults, and initialize later attaches the view, makes the agent
 * viewer's source this maker and registers listeners that call rebuildPins when a pin list
 * changes. toNS writes the instance entry as an AgentVector, and toAuxNS writes the agent's
 * Capsule schema from the same state. Both rewrite expressions against the name list built by
 * buildThisifier.
 */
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
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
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
import nova.view.components.NVAgentMaker;
import nova.view.components.NVComponent;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValuePoint;
import nova.view.components.util.ValueSource;

/**
 * Model class for an agent maker. An agent maker contains a view and a living
 * population of agents, and represents a set of agent classes, with a single
 * agent class corresponding to each agent living in the container (here, the
 * parent agent maker).
 */
@XmlRootElement(name="AgentMaker")

public class NMAgentMaker extends NMPinComponent<NVAgentMaker> implements AgentContainer, NMMacro {

	/**
	 * Matters only in Rect movement mode, where toAuxNS picks MOVETO for XY and MOVEPLUS or
	 * MOVEPLUS_REFLECT for DXDY.
	 */
	public enum XYMode {
		XY,  // absolute position
		DXDY // coordinates relative to current position
	};
	
	/**
	 * Polar makes toAuxNS emit an init_heading term, an optional Heading sequence and a GO or
	 * GO_BOUNCE move. Rect passes the heading and speed strings as the two arguments of the move
	 * call.
	 */
	public enum MovementMode {
		Polar,
		Rect
	};
	
	/**
	 * Excluded from XML and not set by init; it is only assigned through setFullView.
	 */
	@XmlTransient
	private NVComponent<?> fullView = null;
	
	// instance variables to capture state:
	private IntegerProperty rows;
	private IntegerProperty cols;
	private IntegerProperty count;
	private BooleanProperty inclDisplay;
	private BooleanProperty inclMotion;
	private ObjectProperty<MotionMode> mode;
	private ObjectProperty<MovementMode> mmode;
	private ObjectProperty<XYMode> xymode;
	private NMAgentViewer agentViewer;
	/**
	 * Expression text for an agent's start position and heading. toAuxNS turns each one into a
	 * constant Term only when no in-pin of that name exists and the text is non-empty.
	 */
	private StringProperty initX;
	private StringProperty initY;
	private StringProperty initHeading;
	/**
	 * In Polar mode, heading feeds the Heading sequence and speed is the GO argument, defaulting
	 * to "1.0" when empty. In Rect mode they are the two move arguments, and an empty value in
	 * either one means no motion.
	 */
	private StringProperty heading;
	private StringProperty speed;
	private BooleanProperty bounce;
	/**
	 * After init, the in-pin list always starts with Init_Count and the out-pin list with AData.
	 */
	private ObservableList<MacroPin> mInPins;
	private ObservableList<MacroPin> mOutPins;
	private ObservableList<MacDisc> discVars;
	private ObservableList<MacCont> contVars;
	private ObservableList<MacTerm> contTerms;
	/**
	 * Not set by init or initialize, and not serialized; only setContainer assigns it.
	 */
	private NMComponent<?> container; 
	/**
	 * When inclBirthDeath is on, a non-empty birthCondition produces a born_ command, a non-empty
	 * deathCondition produces a die_ command, and the initOffspring expressions describe where new
	 * agents start.
	 */
	private BooleanProperty inclBirthDeath;
	private StringProperty birthCondition;
	private StringProperty initOffspringX;
	private StringProperty initOffspringY;
	private StringProperty initOffspringHeading;
	private StringProperty deathCondition;
	
	/**
	 * Defaults: 10 rows, 10 cols, 10 agents, start at the grid centre ("cols/2", "rows/2"),
	 * heading 0, empty speed and heading expressions, bounce on, continuous polar XY motion with
	 * display and motion included, and offspring placed at the parent's location. The viewer's
	 * source is not set until initialize runs.
	 */
	public NMAgentMaker() {

		// establish the denotation for the kind of component this is:
		componentType = ComponentType.AGENTMAKER;
		
		init(10, 10, 10, "cols/2", "rows/2", "0", "", "", true, 
				MotionMode.CONTINUOUS, MovementMode.Polar, XYMode.XY, 
				true, true, false, "", "", "LOCATION().x", "LOCATION().y", "LOCATION().theta",
				Arrays.asList(), Arrays.asList(), Arrays.asList(),
				new NMAgentViewer(this));

	}
	
	/**
	 * Creates new property objects and new observable lists instead of setting values. Anything
	 * bound to, or listening on, the previous instances therefore stops seeing this component's
	 * values after a call, and the pin listeners must be attached after init runs.
	 */
	public void init(Integer xRows, 
			Integer xCols, 
			Integer xCount, 
			String xInitX, 
			String xInitY, 
			String xInitHeading, 
			String xHeading,
			String xSpeed,
			Boolean xBounce,
			MotionMode xMode, 
			MovementMode xMmode,
			XYMode xXYMode,
			Boolean xInclDisplay, 
			Boolean xInclMotion, 
			Boolean xInclBirthDeath,
			String xBirthCondition,
			String xDeathCondition,
			String xInitOffspringX,
			String xInitOffspringY,
			String xInitOffspringHeading,
			Collection<MacDisc> xDiscVars, 
			Collection<MacCont> xContVars,
			Collection<MacTerm> xContTerms,
			NMAgentViewer xAgentViewer) {
		super.init(null, new ArrayList<>());
		rows = new SimpleIntegerProperty(xRows);
		cols = new SimpleIntegerProperty(xCols);
		count = new SimpleIntegerProperty(xCount);
		initX = new SimpleStringProperty(xInitX);
		initY = new SimpleStringProperty(xInitY);
		initHeading = new SimpleStringProperty(xInitHeading);
		heading = new SimpleStringProperty(xHeading);
		speed = new SimpleStringProperty(xSpeed);
		bounce = new SimpleBooleanProperty(xBounce);
		mode = new SimpleObjectProperty<AgentContainer.MotionMode>(xMode);
		mmode = new SimpleObjectProperty<MovementMode>(xMmode);
		xymode = new SimpleObjectProperty<XYMode>(xXYMode);
		inclDisplay = new SimpleBooleanProperty(xInclDisplay);
		inclMotion = new SimpleBooleanProperty(xInclMotion);
		inclBirthDeath = new SimpleBooleanProperty(xInclBirthDeath);
		birthCondition = new SimpleStringProperty(xBirthCondition);
		deathCondition = new SimpleStringProperty(xDeathCondition);
		initOffspringX = new SimpleStringProperty(xInitOffspringX);
		initOffspringY = new SimpleStringProperty(xInitOffspringY);
		initOffspringHeading = new SimpleStringProperty(xInitOffspringHeading);
		this.mInPins = FXCollections.observableArrayList();
		this.mOutPins = FXCollections.observableArrayList();
		this.discVars = FXCollections.observableArrayList();
		// Elements are added by reference. After duplicate, the copy therefore holds the same
		// MacDisc, MacCont and MacTerm objects as the original.
		this.discVars.addAll(xDiscVars);
		this.contVars = FXCollections.observableArrayList();
		this.contVars.addAll(xContVars);
		this.contTerms = FXCollections.observableArrayList();
		this.contTerms.addAll(xContTerms);
		// Stored as given. duplicate passes the original's viewer here and then replaces it with a
		// duplicated viewer.
		this.agentViewer = xAgentViewer;
 		// initialize the lists of input and output pins
		// this includes the init_count pin and the AData outpin
		mInPins.add(new MacroPin("Init_Count", null));
		// Seeding happens on every init call, including the one duplicate makes. duplicate then
		// overwrites both lists with setAll, so no second Init_Count pin appears.
		mOutPins.add(new MacroPin("AData", null));
		// the rebuildPins listeners are done in initialize(), not init().
	}
	
	@Override
	@XmlAttribute
	public Integer getRows() {
		return rows.get();
	}

	public void setRows(Integer xRows) {
		this.rows.set(xRows);
	}
	
	public IntegerProperty rowsProperty() {
		return rows;
	}
	
	@Override
	@XmlAttribute
	public Integer getCols() {
		return cols.get();
	}

	public void setCols(Integer xCols) {
		this.cols.set(xCols);
	}
	
	public IntegerProperty colsProperty() {
		return cols;
	}
	
	@XmlAttribute
	public Integer getCount() {
		return count.get();
	}

	public void setCount(Integer xCount) {
		this.count.set(xCount);
	}
	
	public IntegerProperty countProperty() {
		return count;
	}
	
	/**
	 * initX, initY, bounce, the modes and the include flags are written as XML attributes.
	 * initHeading, heading, speed and the birth/death expressions are written as child elements.
	 */
	@XmlAttribute(name="initX")
	public String getInitX() {
		return initX.get();
	}

	public void setInitX(String xInitX) {
		this.initX.set(xInitX);
	}
	
	public StringProperty initXProperty() {
		return initX;
	}
	
	@XmlAttribute(name="initY")
	public String getInitY() {
		return initY.get();
	}

	public void setInitY(String xInitY) {
		this.initY.set(xInitY);
	}
	
	public StringProperty initYProperty() {
		return initY;
	}
	
	@XmlElement(name="initHeading")
	public String getInitHeading() {
		return initHeading.get();
	}

	public void setInitHeading(String xInitHeading) {
		this.initHeading.set(xInitHeading);
	}
	
	public StringProperty initHeadingProperty() {
		return initHeading;
	}
	
	@XmlElement(name="heading")
	public String getHeading() {
		return heading.get();
	}

	public void setHeading(String xHeading) {
		this.heading.set(xHeading);
	}
	
	public StringProperty headingProperty() {
		return heading;
	}
	
	@XmlElement(name="speed")
	public String getSpeed() {
		return speed.get();
	}

	public void setSpeed(String xSpeed) {
		this.speed.set(xSpeed);
	}
	
	public StringProperty speedProperty() {
		return speed;
	}
	
	@XmlAttribute(name="bounce")
	public Boolean isBounce() {
		return bounce.get();
	}

	public void setBounce(Boolean xBounce) {
		this.bounce.set(xBounce);
	}
	
	public BooleanProperty bounceProperty() {
		return bounce;
	}
	
	@XmlAttribute(name="mode")
	public MotionMode getMode() {
		return mode.get();
	}

	public void setMode(MotionMode xMode) {
		this.mode.set(xMode);
	}
	
	public ObjectProperty<MotionMode> modeProperty() {
		return mode;
	}
	
	@XmlAttribute(name="mmode")
	public MovementMode getMmode() {
		return mmode.get();
	}

	public void setMmode(MovementMode xMmode) {
		this.mmode.set(xMmode);
	}
	
	public ObjectProperty<MovementMode> mmodeProperty() {
		return mmode;
	}
	
	@XmlAttribute(name="xymode")
	public XYMode getXYMode() {
		return xymode.get();
	}

	public void setXYMode(XYMode xXYMode) {
		this.xymode.set(xXYMode);
	}
	
	public ObjectProperty<XYMode> xymodeProperty() {
		return xymode;
	}
	
	@XmlAttribute(name="inclDisplay")
	public Boolean isInclDisplay() {
		return inclDisplay.get();
	}

	public void setInclDisplay(Boolean xInclDisplay) {
		this.inclDisplay.set(xInclDisplay);
	}
	
	public BooleanProperty inclDisplayProperty() {
		return inclDisplay;
	}
	
	@XmlAttribute(name="inclMotion")
	public Boolean isInclMotion() {
		return inclMotion.get();
	}

	public void setInclMotion(Boolean xInclMotion) {
		this.inclMotion.set(xInclMotion);
	}
	
	public BooleanProperty inclMotionProperty() {
		return inclMotion;
	}
	
	@XmlAttribute(name="inclBirthDeath")
	public Boolean isInclBirthDeath() {
		return inclBirthDeath.get();
	}

	public void setInclBirthDeath(Boolean xInclBirthDeath) {
		this.inclBirthDeath.set(xInclBirthDeath);
	}
	
	public BooleanProperty inclBirthDeathProperty() {
		return inclBirthDeath;
	}
	
	@XmlElement(name="birthCondition")
	public String getBirthCondition() {
		return birthCondition.get();
	}

	public void setBirthCondition(String xBirthCondition) {
		this.birthCondition.set(xBirthCondition);
	}
	
	public StringProperty birthConditionProperty() {
		return birthCondition;
	}
	
	@XmlElement(name="deathCondition")
	public String getDeathCondition() {
		return deathCondition.get();
	}

	public void setDeathCondition(String xDeathCondition) {
		this.deathCondition.set(xDeathCondition);
	}
	
	public StringProperty deathConditionProperty() {
		return deathCondition;
	}
	
	@XmlElement(name="initOffspringX")
	public String getInitOffspringX() {
		return initOffspringX.get();
	}

	public void setInitOffspringX(String xInitOffspringX) {
		this.initOffspringX.set(xInitOffspringX);
	}
	
	public StringProperty initOffspringXProperty() {
		return initOffspringX;
	}
	
	@XmlElement(name="initOffspringY")
	public String getInitOffspringY() {
		return initOffspringY.get();
	}

	public void setInitOffspringY(String xInitOffspringY) {
		this.initOffspringY.set(xInitOffspringY);
	}
	
	public StringProperty initOffspringYProperty() {
		return initOffspringY;
	}
	
	@XmlElement(name="initOffspringHeading")
	public String getInitOffspringHeading() {
		return initOffspringHeading.get();
	}

	public void setInitOffspringHeading(String xInitOffspringHeading) {
		this.initOffspringHeading.set(xInitOffspringHeading);
	}
	
	public StringProperty initOffspringHeadingProperty() {
		return initOffspringHeading;
	}
	
	/**
	 * Returns the raw MacroPin list for XML. It is distinct from getInPins, which returns filtered
	 * pin names.
	 */
	@XmlElement(name="mInpin")
	public ObservableList<MacroPin> getInpins() {
		return mInPins;
	}

	/**
	 * Replaces the list object itself. Listeners that initialize registered on the earlier list do
	 * not observe the new one.
	 */
	public void setInPins(ObservableList<MacroPin> mInPins) {
		this.mInPins = mInPins;
	}
	
	@XmlElement(name="mOutpin")
	public ObservableList<MacroPin> getOutpins() {
		return mOutPins;
	}

	public void setOutPins(ObservableList<MacroPin> macroOutPins) {
		this.mOutPins = macroOutPins;
	}
		
	/**
	 * Each variable or term name in these three lists is also exposed through getViewables and
	 * added to the name list of buildThisifier.
	 */
	@Override
	@XmlElement(name="discVars")
	public ObservableList<MacDisc> getDiscVars() {
		return discVars;
	}

	public void setDiscVars(ObservableList<MacDisc> discVars) {
		this.discVars = discVars;
	}
	
	@Override
	@XmlElement(name="contVars")
	public ObservableList<MacCont> getContVars() {
		return contVars;
	}

	public void setContVars(ObservableList<MacCont> contVars) {
		this.contVars = contVars;
	}
	
	@Override
	@XmlElement(name="contTerms")
	public ObservableList<MacTerm> getContTerms() {
		return contTerms;
	}

	public void setContTerms(ObservableList<MacTerm> contTerms) {
		this.contTerms = contTerms;
	}
	
	@XmlElement(name="agentViewer")
	public NMAgentViewer getAgentViewer() {
		return agentViewer;
	}

	public void setAgentViewer(NMAgentViewer agentViewer) {
		this.agentViewer = agentViewer;
	}
	
	/**
	 * Uses the three-argument initialize with no view class and sets the viewer's source. It does
	 * not register the pin-list listeners, so on this path pin edits do not trigger rebuildPins.
	 */
	public void initializeHeadless(MainApp xMainApp, NMCapsule xCapsule) {
		initialize(xMainApp,xCapsule, null);
		agentViewer.setSource(this);
	}

	/**
	 * second stage of instance construction
	 * @param xMainApp
	 * @param xCapsule
	 */
	@Override
	public void initialize(MainApp xMainApp, NMCapsule xCapsule) {
		
		// The view class is passed first, so the view exists before the viewer's source and the
		// pin listeners are set up.
		initialize(xMainApp, xCapsule, NVAgentMaker.class);
		
		// for the agentViewer, make the agentMaker the source
		this.agentViewer.setSource(this);
		
		// make a listener for the input pins list.  Every time it changes, rebuild the pins.
		this.mInPins.addListener(new ListChangeListener<MacroPin>() {
			@Override
			public void onChanged(Change<? extends MacroPin> c) {
				// Every change batch, whether it adds, removes, replaces or reorders pins, causes
				// a full rebuild.
				rebuildPins();						
			}
		});
		
		// make a listener for the output pins list.  Every time it changes, rebuild the pins.
		this.mOutPins.addListener(new ListChangeListener<MacroPin>() {
			@Override
			public void onChanged(Change<? extends MacroPin> c) {
				rebuildPins();						
			}
		});
		
	}
	
	/**
	 * creates a new instance
	 * @return the copy
	 */
	@Override
	public NMComponent<NVAgentMaker> duplicate(Collection<NMComponent<?>> tabComponents, Map<NMComponent<?>,NMComponent<?>> copyMap) {
		// super.duplicate supplies the copy. init then resets every copy property from this
		// object's current values and reseeds the default pins.
		NMAgentMaker copy = (NMAgentMaker) super.duplicate(tabComponents, copyMap);
		copy.init(getRows(),
				getCols(),
				getCount(),
				getInitX(),
				getInitY(),
				getInitHeading(),
				getHeading(),
				getSpeed(),
				isBounce(),
				getMode(),
				getMmode(),
				getXYMode(),
				isInclDisplay(),
				isInclMotion(),
				isInclBirthDeath(),
				getBirthCondition(),
				getDeathCondition(),
				getInitOffspringX(),
				getInitOffspringY(),
				getInitOffspringHeading(),
				getDiscVars(),
				getContVars(),
				getContTerms(),
				getAgentViewer());
		// Builds a fresh MacroPin from each pin's name and value, so the copy's pins can be edited
		// without affecting the original. For example, pins [Init_Count="5", speed=""] replace the
		// seeded Init_Count with two new pins of the same names and values.
		copy.mInPins.setAll(mInPins.stream()
				.map(p -> new MacroPin(p.getMpName(), p.getMpValue()))
				.collect(Collectors.toList()));
		copy.mOutPins.setAll(mOutPins.stream()
				.map(p -> new MacroPin(p.getMpName(), p.getMpValue()))
				.collect(Collectors.toList()));
		// Replaces the original viewer that init stored, so the copy gets its own viewer tied to
		// itself through copyMap.
		copy.agentViewer = agentViewer.duplicate(copy, tabComponents, copyMap);
		return copy;
	}
	
	/**
	 * 
	 * @return a points-enabled list, built from the discrete and continuous variable and term names
	 */
	@Override
	public ObservableList<String> getViewables() {
		// Builds a new list on each call: discrete names first, then continuous, then terms.
		// Duplicate names are kept.
		ObservableList<String> result = FXCollections.observableArrayList();
		result.addAll(discVars.stream()
				.map(dv -> dv.getName())
				.collect(Collectors.toList()));
		result.addAll(contVars.stream()
				.map(cv -> cv.getName())
				.collect(Collectors.toList()));
		result.addAll(contTerms.stream()
				.map(ct -> ct.getName())
				.collect(Collectors.toList()));
		return result;
	}
	
	@Override
	public void toNS(StringBuffer body, int initialIndent, int innerIndent, 
			Capturing capturing) {
		// For a component named "Fish", this writes "Fish: {", specifies "AgentVector" and base
		// "Fish_Agent".
		line(body, initialIndent, "%s: {", this.getName());
		line(body, innerIndent, "specifies: \"AgentVector\",");
		line(body, innerIndent, "base: \"%s\",", agentName());
		line(body, innerIndent, "count: %d,", count.get());
		line(body, innerIndent, "rows: %d,", getRows());
		line(body, innerIndent, "cols: %d,", getCols());
		// Any mode other than CONTINUOUS, including null, is written as "discrete".
		line(body, innerIndent, "motion: \"%s\",", mode.get() == MotionMode.CONTINUOUS ? "continuous" : "discrete");
        // The pins block is omitted only when the in-pin list is empty, which can happen only if
        // setInPins installed an empty list.
        if (mInPins.size() > 0) {
            line(body, innerIndent, "pins: {");  
            // If interactive, make Count an InPin
            if (this.isInclDisplay() && this.getAgentViewer().isInteractive()) {
            	// With an interactive display, Init_Count is wired to the viewer's agentInit
            	// point. The loop below still emits Init_Count's own entry if that pin has a
            	// value.
            	line(body, innerIndent + INDENT, "%s: \"this.Super.%s.agentInit\",", "Init_Count", this.getAgentViewer().getName());
            }
            int i = 0;
            while (i < mInPins.size()) {
    			String pinName = mInPins.get(i).getMpName();
    			// A pin whose name matches the viewer's out-pin is wired to the viewer's colorIn
    			// instead of to its own value.
    			if (this.isInclDisplay() && this.agentViewer.isInteractive() && pinName.equals(this.agentViewer.getOutPin())) {
                	line(body, innerIndent + INDENT, "%s: \"this.Super.%s.colorIn\",", pinName, this.agentViewer.getName());
    			} else {            		
                    // Pins with a null value are left out of the block entirely.
                    String mpValue = mInPins.get(i).getMpValue();
                    // check mpValue to see if it is a point name; if so turn it into a string
                    // otherwise emit it untouched, as in a number
                    if (mpValue != null) {
                        // Decides the form of each value. A name that resolves to a point becomes
                        // "this.Super.<name>". Otherwise a parsable number is written unquoted in
                        // Double form, so "5" becomes 5.0. Anything else is written as a quoted
                        // string.
                        if (pointFromName(mpValue, mainApp, capsule, true) != null) {
                            line(body, innerIndent + INDENT, "%s: \"this.Super.%s\",", pinName, mpValue);
                        } else {
                        	try {
                        		// try parsing mpValue
                        		Double num = Double.parseDouble(mpValue);
                                line(body, innerIndent + INDENT, "%s: %s,", pinName, num);
                        	} catch (NumberFormatException e) {
                        		// the mpValue is not a number, so emit it as a string
                                line(body, innerIndent + INDENT, "%s: \"%s\",", pinName, mpValue);
                        	} 
                        }
                    }
    			}
                i++;
            }
            line(body, innerIndent, "},");
        }
        line(body, initialIndent, "},");
	}

	/**
	 * Collects the names that belong to the agent itself: the fixed motion names, every pin,
	 * variable and term name, and the captured identifiers. The result is a CodeText that toAuxNS
	 * passes to cleanExp and thisify. Duplicate names are not removed.
	 */
	private CodeText buildThisifier(Capturing capturing) {
		
		List<String> alreadyThis = new ArrayList<String>();
		// canned
		alreadyThis.addAll(Arrays.asList("init_x", "init_y", "init_heading", "speed", "Heading"));
		// pins
		for (MacroPin pin : mInPins) {
			alreadyThis.add(pin.getMpName());
		}
		for (MacroPin pin : mOutPins) {
			alreadyThis.add(pin.getMpName());
		}
		for (MacCont stock : this.getContVars()) {
			alreadyThis.add(stock.getName());
		}
		for (MacDisc disc : this.getDiscVars()) {
			alreadyThis.add(disc.getName());
		}
		for (MacTerm term : this.getContTerms()) {
			alreadyThis.add(term.getName());
		}
		// from capturing
		alreadyThis.addAll(capturing.getIdentifiers());

		return new CodeText(alreadyThis);
	}
	
    @Override
    public void toAuxNS(StringBuffer body, int outerIndent, int innerIndent, int paramIndent, 
    		Capturing capturing) {
    	CodeText thisify = buildThisifier(capturing);
        Map<String, MacroPin> macroInPinDict = new HashMap<String, MacroPin>();
        mInPins.stream().forEachOrdered(pin -> macroInPinDict.put(pin.getMpName().toLowerCase(), pin));

        // Nesting levels: component names at paramIndent, their fields one INDENT deeper, and
        // nested entries such as transitions and offspring lines one more INDENT deeper.
        int fieldIndent = paramIndent + INDENT;
        int paramSubIndent = fieldIndent + INDENT;

        line(body, outerIndent, "defineSchema(\"%s\", {", agentName());
        line(body, innerIndent, "specifies: \"Capsule\",");
        line(body, innerIndent, "components: {");
        // emitHeading records whether the Heading sequence was written, and both the move command
        // and the topsort depend on it. speedName stays null unless Polar mode sets it or an
        // in-pin named "speed" exists.
        boolean emitHeading = false;
        String speedName = null;
        
        // do motion things
        if (this.isInclMotion()) {
            // set up an emitter for motion-related items
            Function<MacroPin, BiConsumer<String, String>> motionItemEmitter = pin -> {
                if (pin != null) {
                    // it's a pin, so there's nothing to do
                    return (itemName, itemValue) -> {};
                } else {
                    // not a pin, so define an non-pinnable parameter
                    return (itemName, itemValue) -> {
                        if (pin == null && itemValue != null && (!itemValue.isEmpty())) {
                            line(body, paramIndent, "%s: {", itemName);
                            line(body, fieldIndent, "specifies: \"Term\",");
                            line(body, fieldIndent, "constant: true,");
                            line(body, fieldIndent, "exp: %s", cleanExp(itemValue, fieldIndent, capturing, thisify));
                            line(body, paramIndent, "},");
                        }
                    };
                }
            };
            motionItemEmitter.apply(findMPin("init_x", mInPins)).accept("init_x", this.getInitX());
            motionItemEmitter.apply(findMPin("init_y", mInPins)).accept("init_y", this.getInitY());
            // init_heading is only relevant to polar movement, so Rect mode never emits it.
            if (this.getMmode().equals(MovementMode.Polar)) {
                motionItemEmitter.apply(findMPin("init_heading", mInPins)).accept("init_heading", this.getInitHeading());
                // An empty or null speed falls back to a unit speed of "1.0". An in-pin named
                // "speed" later overrides this choice.
                if (this.getSpeed() != null && !this.getSpeed().isEmpty()) {
                    speedName = this.getSpeed();
                } else {
                	speedName = "1.0";					
                }
                if (this.getHeading() != null && !this.getHeading().isEmpty()){
                	// emit the 'Heading' item
                	emitHeading = true;
                    // The Heading sequence starts from init_heading and advances each step by the
                    // captured translation of the heading expression.
                    line(body, paramIndent, "Heading: {");
                    line(body, fieldIndent, "specifies: \"Sequence\",");
                    line(body, fieldIndent, "initial: 'init_heading',");
                    line(body, fieldIndent, "next: '%s'", capturing.translate(capsule, this.getHeading(), "Heading"));
                    line(body, paramIndent, "},");
                }
            }
        }
        
        // if Birth/Death is included
    	if (this.isInclBirthDeath()) {
    		String bc = this.getBirthCondition();
    		// A birth command is written only for a non-empty birth condition. Null offspring
    		// expressions are treated as empty.
    		if (bc != null && (!bc.isEmpty())) {
    			// there's a nonempty birth condition
    			String ix = this.getInitOffspringX();
    			if (ix == null) {ix = "";}
    			String iy = this.getInitOffspringY();
    			if (iy == null) {iy = "";}
    			String ih = this.getInitOffspringHeading();
    			if (ih == null) {ih = "";}
    			boolean noInits = ix.isEmpty() && iy.isEmpty() && ih.isEmpty();
                line(body, paramIndent, "born_%s: {", this.agentName());
                line(body, fieldIndent, "specifies: \"Command\",");
                // With no offspring expressions, CREATE is called with no argument. Otherwise it
                // receives the nwAgent_ term so the child's start values can be set.
                if (noInits) {
                	line(body, fieldIndent, "exp: function() {if (%s) CREATE();},", bc);
                } else {
                	line(body, fieldIndent, "exp: function() {if (%s) CREATE(this.nwAgent_%s);},", bc, this.agentName());
                }
                line(body, paramIndent, "},");
    			if (!noInits) {
    				// need a term to capture the offspring's initializations
	                line(body, paramIndent, "nwAgent_%s: {", this.agentName());
	                line(body, fieldIndent, "specifies: \"Term\",");
                	// Writes a string expression that builds an object literal, with the newlines
                	// escaped in the output. An empty field falls back to the parent's own
                	// location. For example, an empty ix gives "init_x: this.LOCATION().x".
                	line(body, fieldIndent, "exp: 'new Object({\\n'+");
                	line(body, paramSubIndent, "'init_heading: %s,\\n'+",ih.isEmpty() ? "this.LOCATION().theta" : capturing.translate(capsule, ih, "nwAgent_"+this.agentName()));
                	line(body, paramSubIndent, "'init_x: %s,\\n'+",ix.isEmpty() ? "this.LOCATION().x" : capturing.translate(capsule, ix, "nwAgent_"+this.agentName()));
                	line(body, paramSubIndent, "'init_y: %s\\n'+",iy.isEmpty() ? "this.LOCATION().y" : capturing.translate(capsule, iy, "nwAgent_"+this.agentName()));
                	line(body, fieldIndent, "'})\\n'");
	                line(body, paramIndent, "},");
    			}
    		}
    		String dc = this.getDeathCondition();
    		if (dc != null && (!dc.isEmpty())) {
    			// there's a nonempty death condition
                line(body, paramIndent, "die_%s: {", this.agentName());
                line(body, fieldIndent, "specifies: \"Command\",");
                // The agent removes itself by its own id when the death condition holds.
                line(body, fieldIndent, "exp: function() {if (%s) KILL(this.myId);},", dc);
                line(body, paramIndent, "},");
    		}
    	}


        // establish the input pins as InPins:
        for (MacroPin inPin : mInPins) {
            String mpName;
            String mpValue;

            if ((mpName = inPin.getMpName()) != null && (!mpName.isEmpty())) {
                if ((mpValue = inPin.getMpValue()) == null || mpValue.isEmpty()) {
                    mpValue = "0.0";
                }
                // either mpValue refers to another point, or it is used as is:
                ValuePoint point = pointFromName(mpValue, mainApp, capsule, true);
                line(body, paramIndent, "%s: {", mpName);
                line(body, fieldIndent, "specifies: \"InPin\",");
                line(body, fieldIndent, "exp: '%s',", point == null ? mpValue : "this.Super."+mpValue);
                line(body, paramIndent, "},");
                // figure out which pin has the speed:
                if (mpName.equals("speed")) {
                	speedName = "this.speed";
                }
            }
        }

        // establish the output pins as OutPins:
        for (MacroPin outPin : mOutPins) {
            String mpName, mpValue;

            if ((mpName = outPin.getMpName()) != null && (!mpName.isEmpty())) {
                if ((mpValue = outPin.getMpValue()) == null || mpValue.isEmpty()) {
                    mpValue = "0.0";
                }
                line(body, paramIndent, "%s: {", mpName);
                line(body, fieldIndent, "specifies: \"OutPin\",");
                line(body, fieldIndent, "exp: '%s',", mpValue);
                line(body, paramIndent, "},");
            }
        }

        // Each named discrete variable becomes a DiscreteState with its group, size, state names
        // and a next map.
        for (MacDisc macdisc : this.getDiscVars()) {
            String name;

            if ((name = macdisc.getName()) != null && (!name.isEmpty())) {
                line(body, paramIndent, "%s: {", macdisc.getName());
                line(body, fieldIndent, "specifies: \"DiscreteState\",");
                line(body, fieldIndent, "dsGroup: \"%s\",", macdisc.getDsGroup());
                line(body, fieldIndent, "stateSize: %d,", macdisc.getStateSize());
                line(body, fieldIndent, "stateNames: %s,", arrayify(macdisc.getStateSize(), macdisc.getStateNames(), true));
                String initial = macdisc.getInitial();
                // Without an initial expression, the state starts at the group's first element,
                // written as a quoted string. This call uses the cleanExp form without the name
                // list.
                line(body, fieldIndent, "initial: %s,", initial != null && !initial.isEmpty() ? cleanExp(macdisc.getInitial(), paramSubIndent, capturing) 
                        	: String.format("\"%s\"",macdisc.getDsGroup().getElements().get(0)));

                line(body, fieldIndent, "next: {");
                buildNext(body, macdisc, paramSubIndent, capturing, thisify);
                line(body, fieldIndent, "},");
                line(body, paramIndent, "},");
            }
        }

        // A stock becomes a Variable whose second field is prime. A non-stock becomes a Sequence
        // whose second field is next.
        for (MacCont stock : this.getContVars()) {
            String name;

            if ((name = stock.getName()) != null && (!name.isEmpty())) {
                line(body, paramIndent, "%s: {", stock.getName());
                line(body, fieldIndent, "specifies: \"%s\",", stock.isStock() ? "Variable" : "Sequence");
                line(body, fieldIndent, "initial: '%s',", thisify(thisify, stock.getInit(), stock.getName()));
                line(body, fieldIndent, "%s: %s", stock.isStock() ? "prime" : "next", cleanExp(stock.getNext(), fieldIndent, capturing, thisify));
                line(body, paramIndent, "},");
            }
        }
        for (MacTerm term : this.getContTerms()) {
            String name;

            if ((name = term.getName()) != null && (!name.isEmpty())) {
                line(body, paramIndent, "%s: {", term.getName());
                line(body, fieldIndent, "specifies: \"Term\",");
                if (term.isConstant()) {
                	line(body, fieldIndent, "constant: true,");
                }
                // Terms are constant only when flagged, and their exp is rewritten with the same
                // name list as the other members.
                line(body, fieldIndent, "exp: %s", cleanExp(term.getValue(), fieldIndent, capturing, thisify));
                line(body, paramIndent, "},");
            }
        }

        if (this.isInclMotion()) {
            boolean bounce = this.isBounce();

            // The move runs as a "post" command, so it acts once the step's other members are
            // computed.
            line(body, paramIndent, "_move_: {");
            line(body, fieldIndent, "specifies: \"Command\",");
            line(body, fieldIndent, "when: \"post\",");
            // move calls GO, GO_BOUNCE, MOVETO, MOVEPLUS or MOVEPLUS_REFLECT
            if (this.getMmode().equals(MovementMode.Polar)) {
                // movement expressed in polars (exact call depends on whether bounce is checked)
                if (emitHeading) {
                	// use named heading
                	if (bounce) {
                		line(body, fieldIndent, "exp: 'GO_BOUNCE(%s, this.Heading)',", thisify(thisify,speedName,"move"));
                	} else {
                		line(body, fieldIndent, "exp: 'GO(%s, this.Heading)',", thisify(thisify,speedName,"move"));
                	}
                } else {
                	// no named heading: pass only the speed
                	if (bounce) {
                		line(body, fieldIndent, "exp: 'GO_BOUNCE(%s)'", thisify(thisify,speedName,"move"));
                	} else {
                		line(body, fieldIndent, "exp: 'GO(%s)'", thisify(thisify,speedName,"move"));
                	}
                }
            } else {
                // movement expressed in rects (exact call depends on whether bounce is checked)
            	if (!this.getHeading().isEmpty() && !this.getSpeed().isEmpty()) {
                	if (bounce) {
                    	line(body, fieldIndent, "exp: '%s(%s, %s)'", getXYMode().equals(XYMode.XY) ? "MOVETO" : "MOVEPLUS_REFLECT", 
                    			thisify(thisify,this.getHeading(),"move"), thisify(thisify,this.getSpeed(),"move"));                		
                	} else {
                    	line(body, fieldIndent, "exp: '%s(%s, %s)'", getXYMode().equals(XYMode.XY) ? "MOVETO" : "MOVEPLUS", 
                    			thisify(thisify,this.getHeading(),"move"), thisify(thisify,this.getSpeed(),"move"));                		
                	}
            	} else {
            		// one of heading or speed has no value, so no motion
                    line(body, fieldIndent, "exp: '0'");
            	}
            }
            line(body, paramIndent, "},");
        }


        // Parameter definitions gathered by capturing are written last inside the components
        // block.
        capturing.emitParamDefs(body, paramIndent, capsule);

        line(body, innerIndent, "},");
        // A temporary Heading variable with initial "init_heading" is used only for the topsort,
        // and only when the Heading sequence was written. This lets the ordering see that Heading
        // depends on init_heading.
        MacCont heading = new MacCont("Heading");
        heading.setInit("init_heading");
        emitTopsort(body, innerIndent, emitHeading ? new Initializable[] {heading} : new Initializable[0]);
        line(body, outerIndent, "}),");
    }

	/**
	 * @param body
	 * @param disc
	 * @param indent
	 * @param capturing
	 */
	private void buildNext(StringBuffer body, MacDisc disc, Integer indent, Capturing capturing, CodeText thisify) {
        // output is of the form state: next
        for (Transition trx : disc.getTransitions()) {
            String next;
            // A transition with no next expression keeps its current state. For example, state
            // "idle" with an empty next writes "idle: idle", after cleanExpRaw.
            if ((next = trx.getNext()) == null || next.isEmpty()) {
                next = trx.getState();
            }
            line(body, indent, "%s: %s,", trx.getState(),cleanExpRaw(next, indent, capturing));
        }
	}

	/**
	 * Appends "_Agent" to the component name, so "Fish" gives "Fish_Agent". That name is used for
	 * the schema, the AgentVector base and the born_, nwAgent_ and die_ members.
	 */
	String agentName() {
		return this.getName() + "_Agent";
	}

	/**
	 * Lists the in-pin names that can take a connection: pins with a null or empty value, and pins
	 * whose value resolves to a point. A pin holding a literal such as "5" is left out when no
	 * point of that name exists.
	 */
	@Override
	public ObservableList<String> getInPins() {
		ObservableList<String> result = FXCollections.observableArrayList();
		// this consumer will check to see if its second argument names a point, and 
		// will either add the first argument to result, or skip it.
		BiConsumer<String,String> pinChecker = (name,value) -> {
			if (value != null && (!value.isEmpty())) {
				// value is a target name
				if (pointFromName(value, mainApp, capsule, true) == null) {
					// value is not a good pointer
					return;
				}
				result.add(name);
			} else {
				result.add(name);
			}
		};
		
		for (MacroPin pin : mInPins) {
			pinChecker.accept(pin.getMpName(),pin.getMpValue());
		}
		return result;
	}

	@Override
	public ObservableList<String> getOutPins() {
		ObservableList<String > result = FXCollections.observableArrayList();
		// Lists every out-pin name in order, whatever its value.
		result.addAll(mOutPins.stream()
				.map(focalPin -> focalPin.getMpName())
				.collect(Collectors.toList()));
		return result;
	}

	@Override
	public NMHeadless getDisplay() {
		// The viewer acts as the display only when both motion and display are included; otherwise
		// this returns null.
		return this.isInclMotion() && this.isInclDisplay() ? this.agentViewer : null;
	}
	
	@Override
	public Collection<NMHeadless> getDisplays() {
		ArrayList<NMHeadless> result = new ArrayList<NMHeadless> ();
		// Holds at most the one viewer, under the same two conditions as getDisplay.
		if (this.isInclMotion() && this.isInclDisplay()) {
			result.add(this.agentViewer);
		}
		return result;
	}

	@Override
	public Object getIndex(NMAgentViewer xAgentViewer) {
		// there is only one (and it doesn't have an index)
		return 0;
	}
	
	@Override
	@XmlTransient
	public NVComponent<?> getFullView() {
		return fullView;
	}

	public void setFullView(NVComponent<?> fullView) {
		this.fullView = fullView;
	}
	
	@Override
	public void touch() {
        // Handles one pin. If the value names no point, the value is left as it is. If the point
        // is a ValueSource whose component the app owns, the source is connected to the local pin
        // of the same name. In every other case the pin's value is cleared through the callback.
        TriConsumer<String, String, Consumer<String>> resetPin = (pinName, currentPinValue, resetPinValue) -> {
            // if the pin's value is not a source, wipe out the value
        	ValuePoint xVPoint;
            if ((xVPoint = pointFromName(currentPinValue, mainApp, capsule, true)) == null) {
                return;
            }
            // at this point, currentPinValue names a point

            if ((xVPoint instanceof ValueSource)) {
            	// For a PinPoint the owning component is checked; any other source is itself
            	// treated as the component.
            	NMComponent<?> pinTarget = xVPoint instanceof PinPoint ? 
                		(NMComponent<?>) ((PinPoint) xVPoint).getComp(): 
                			(NMComponent<?>) xVPoint;
                PinPoint tPin = getPin(pinName);  // this is the local pin
                
                // check to see if the pin target is owned by the app; if so, just make the connection
                if (mainApp.ownsComponent(pinTarget)) {
                	connect((ValueSource) xVPoint, tPin);
                } else {
                    resetPinValue.accept(null);
                }
            } else {
                // reset the pin's value
                resetPinValue.accept(null);
            }
        };
        
		for (MacroPin pin : mInPins) {
			// Pins with a null value are skipped. The callback writes any reset back into that
			// same MacroPin.
			if (pin.getMpValue() != null) {
				resetPin.accept(
						pin.getMpName(), 
						pin.getMpValue(), 
						(String s) -> {pin.setMpValue(s);});
			}
		}
	}

	/**
	 * There is only one agent viewer, so the index is ignored.
	 * @see nova.model.components.AgentContainer#getAgentViewer(int)
	 */
	@Override
	public NMAgentViewer getAgentViewer(int index) {
		// The index is ignored because this maker has exactly one viewer.
		return getAgentViewer();
	}

	@Override
	public void setAgentViewer(int index, NMAgentViewer xAgentViewer) {
		setAgentViewer(xAgentViewer);		
	}

	@Override
	@XmlTransient
	public NMComponent<?> getContainer() {
		return container;
	}

	public void setContainer(NMComponent<?> container) {
		this.container = container;
	}
	
	@FunctionalInterface
	public interface TriConsumer<T, U, V> {
	    /**
	     * Three-argument consumer, used by touch to pass a pin name, its value and a setter that
	     * resets the value.
	     */
	    void accept(T t, U u, V v);
	}
	
}
