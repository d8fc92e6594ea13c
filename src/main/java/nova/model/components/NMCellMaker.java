/*
 * Models a cell-matrix component: grid settings (rows, columns, layout mode, hex orientation,
 * whether the raster display is included), macro in and out pins, discrete and continuous state
 * variables, terms and a single raster, all exposed as JavaFX properties and lists with
 * JAXB-annotated accessors. initialize hooks both pin lists so any change calls rebuildPins and
 * points the raster back at this component, while initializeHeadless does only the raster binding.
 * toNS writes the CellMatrix instance whose base names the schema that toAuxNS defines, linked
 * through cellName. touch re-wires in-pins whose values resolve to value sources owned by the app.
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
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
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
import nova.view.components.NVCellMaker;
import nova.view.components.NVComponent;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValuePoint;
import nova.view.components.util.ValueSource;

/**
 * A cell matrix component built from a macro cell definition
 *
 */
@XmlRootElement
public class NMCellMaker
	extends NMPinComponent<NVCellMaker>
	implements CellContainer, NMMacro
{
	// the full view component representation
	@XmlTransient private NVComponent<?> fullView;
	
	// the cell matrix settings
	private IntegerProperty rows;
	private IntegerProperty cols;
	private BooleanProperty inclDisplay;
	private ObjectProperty<CellMode> mode;
	private ObjectProperty<Orient> orient;
	
	private ObservableList<MacroPin> mInPins;
	private ObservableList<MacroPin> mOutPins;
	private ObservableList<MacDisc> discVars;
	private ObservableList<MacCont> contVars;
	private ObservableList<MacTerm> contTerms;
	private NMRaster raster;
	
	// my containing component
	private NMComponent<?> container;

	/**
	 * Defaults to a 10 by 10 cartesian, flat grid with the display included, no variables or
	 * terms, and a fresh raster that init points back at this component.
	 */
	public NMCellMaker() {
		componentType = ComponentType.CELLMAKER;
		init(10, 10, CellMode.CARTESIAN, Orient.FLAT, true, 
				Arrays.asList(new MacDisc[0]), Arrays.asList(new MacCont[0]), Arrays.asList(new MacTerm[0]),
				new NMRaster(this));
	}

	/**
	 * Replaces every property and list with new objects, so listeners that initialize attached to
	 * earlier lists are not carried over. The variable and term lists are new containers holding
	 * the same element objects as the collections passed in, and both pin lists always start
	 * empty.
	 */
	public void init(Integer rs, Integer cs, CellMode m, Orient o, Boolean incl,
					 Collection<MacDisc> discs, Collection<MacCont> conts, Collection<MacTerm> terms,
					 NMRaster rast) {
		// Passes null and an empty input list; the pin lists are managed by this class rather than
		// by the base initializer.
		super.init(null, new ArrayList<NMPinInput>());	 
		rows = new SimpleIntegerProperty(rs);
		cols = new SimpleIntegerProperty(cs);
		mode = new SimpleObjectProperty<CellMode>(m);
		orient = new SimpleObjectProperty<Orient>(o);
		inclDisplay = new SimpleBooleanProperty(incl);
		
		mInPins = FXCollections.<MacroPin>observableArrayList();
		mOutPins = FXCollections.<MacroPin>observableArrayList();
		discVars = FXCollections.<MacDisc>observableArrayList();
		discVars.addAll(discs);
		contVars = FXCollections.<MacCont>observableArrayList();
		contVars.addAll(conts);
		contTerms = FXCollections.<MacTerm>observableArrayList();
		contTerms.addAll(terms);

		// The raster may be null here, so its source is only set when one is given.
		raster = rast;
		if (raster != null) {
			raster.setSource(this);
		}
	}

	 @Override 
	 @XmlAttribute
	 public Integer getRows() { return rows.get(); }
	 public void setRows(Integer n) { rows.set(n); }
	 public IntegerProperty rowsProperty() { return rows; }
	 
	 @Override 
	 @XmlAttribute
	 public Integer getCols() { return cols.get(); }
	 public void setCols(Integer n) { cols.set(n); }
	 public IntegerProperty colsProperty() { return cols; }
	 
	 @Override 
	 @XmlAttribute(name = "mode")
	 public CellMode getMode() { return mode.get(); }
	 public void setMode(CellMode m) { mode.set(m); }
	 public ObjectProperty<CellMode> modeProperty() { return mode; }
	 
	 @Override 
	 @XmlAttribute(name = "orient")
	 public Orient getOrient() { return orient.get(); }
	 public void setOrient(Orient o) { orient.set(o); }
	 public ObjectProperty<Orient> orientProperty() { return orient; }
	 
	 @XmlAttribute(name = "inclDisplay")
	 public Boolean isInclDisplay() { return inclDisplay.get(); }
	 public void setInclDisplay(Boolean n) { inclDisplay.set(n); }
	 public BooleanProperty inclDisplayProperty() { return inclDisplay; }

	 @XmlElement(name = "mInpin")
	 public ObservableList<MacroPin> getInpins() { return mInPins; }
	 /**
	  * Swaps the list object itself, so a change listener added by initialize stays on the old
	  * list.
	  */
	 public void setInPins(ObservableList<MacroPin> pins) { mInPins = pins; }

	 @XmlElement(name = "mOutpin")
	 public ObservableList<MacroPin> getOutpins() { return mOutPins; }
	 public void setOutPins(ObservableList<MacroPin> pins) { mOutPins = pins; }

	 @XmlElement(name = "discVars")
	 @Override
	 public ObservableList<MacDisc> getDiscVars() { return discVars; }
	 public void setDiscVars(ObservableList<MacDisc> vars) { discVars = vars; }

	 @XmlElement(name = "contVars")
	 @Override
	 public ObservableList<MacCont> getContVars() { return contVars; }
	 public void setContVars(ObservableList<MacCont> vars) { contVars = vars; }

	 @XmlElement(name = "contTerms")
	 @Override
	 public ObservableList<MacTerm> getContTerms() { return contTerms; }
	 public void setContTerms(ObservableList<MacTerm> terms) { contTerms = terms; }

	@XmlElement(name = "raster")
	public NMRaster getRaster() { return raster; }
	public void setRaster(NMRaster n) { raster = n; }

	/**
	 * Uses no view class and adds no pin listeners; the raster must already be set, since
	 * setSource is called on it unconditionally.
	 */
	public void initializeHeadless(MainApp ma, NMCapsule cap) {
		super.initialize(ma, cap, null);
		raster.setSource(this);
	}
	
	@Override
	public void initialize(MainApp ma, NMCapsule cap) {
		super.initialize(ma, cap, NVCellMaker.class);
		// Any add, remove or replace in either pin list regenerates the component's pins through
		// rebuildPins.
		mInPins.addListener(new ListChangeListener<MacroPin>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends MacroPin> c) {
				rebuildPins();
			}
		});
		mOutPins.addListener(new ListChangeListener<MacroPin>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends MacroPin> c) {
				rebuildPins();
			}
		});
		raster.setSource(this);
	}

	/**
	 * Duplicate this cell maker
	 * 
	 * @param matcher
	 *            component map for future pin hookup(s)
	 */
	@Override
	public NMComponent<NVCellMaker> duplicate(Collection<NMComponent<?>> comps, Map<NMComponent<?>, NMComponent<?>> matcher) {
		// The base class makes the copy; init then gives it this one's settings and a raster
		// duplicated with the copy as its source. Variable and term objects are shared with the
		// original through new lists, while each pin is cloned separately.
		NMCellMaker copy = (NMCellMaker) super.duplicate(comps, matcher);
		copy.init(getRows(), getCols(), getMode(), getOrient(), isInclDisplay(), 
				getDiscVars(), getContVars(), getContTerms(),
				raster.duplicate(copy, comps, matcher));
		getInpins().forEach(mp -> copy.getInpins().add(mp.clone()));
		getOutpins().forEach(mp -> copy.getOutpins().add(mp.clone()));
		return copy;
	}

	@Override
	public ObservableList<String> getViewables() {
		// Names come in a fixed order: discrete variables, then continuous variables, then terms.
		ObservableList<String> ret = FXCollections.<String>observableArrayList();
		ret.addAll(discVars.stream().map((ds) -> ds.getName()).collect(Collectors.toList()));
		ret.addAll(contVars.stream().map((cs) -> cs.getName()).collect(Collectors.toList()));
		ret.addAll(contTerms.stream().map((ts) -> ts.getName()).collect(Collectors.toList()));
		return ret;
	}
	
	/**
	 * For a component named grid this yields grid_Cell, the string toNS uses as base and toAuxNS
	 * uses as the schema name, so both must agree.
	 */
	String cellName() { return getName() + "_Cell"; }
	
	@Override
	public void toNS(StringBuffer b, int indent1, int indent2, Capturing bound) {
		line(b, indent1, "%s: {", getName());
		line(b, indent2, "specifies: \"CellMatrix\",");
		line(b, indent2, "base: \"%s\",", cellName());
		line(b, indent2, "rows: %d,", rows.get());
		line(b, indent2, "cols: %d,", cols.get());
		// Every mode other than CARTESIAN is written as hexagonal, and orientation is emitted only
		// for HEX.
		line(b, indent2, "layout: \"%s\",", mode.get() == CellMode.CARTESIAN ? "cartesian" : "hexagonal");
		
		if (mode.get() == CellMode.HEX) {
			line(b, indent2, "orientation: \"%s\",", getOrient().toString());
		}

		// pins
		if (mInPins.size() > 0) {
			line(b, indent2, "pins: {");
			for (int ix = 0; ix < mInPins.size(); ix++) {
				// Pins with a null value emit no entry at all.
				String name = mInPins.get(ix).getMpName();
				// When the raster is interactive and this pin carries the raster's out pin name,
				// it is wired to the raster's colorIn and the loop moves on to the next in pin.
				if (raster.isInteractive() && name.equals(raster.getOutPin())) {
					line(b, indent2+INDENT, "%s: \"this.Super.%s.colorIn\",", name, raster.getName());
					continue;
				} else {
					String val = mInPins.get(ix).getMpValue();
					if (val != null) {
						// A value that resolves to a point is written as a reference; otherwise a
						// parseable value such as 3 is emitted as the Double 3.0, and anything
						// else is quoted as text.
						if (pointFromName(val, mainApp, capsule, true) != null) {	// use a reference	
							line(b, indent2+INDENT, "%s: \"this.Super.%s\",", name, val);									
						} else {									
							try {
								// the value is numeric
								Double dbl = Double.parseDouble(val);
								line(b, indent2+INDENT, "%s: %s,", name, dbl);
							} catch (NumberFormatException e1) {
								// the value is a string
								line(b, indent2+INDENT, "%s: \"%s\",", name, val);
							}
						}									
					}
				}
			}
			line(b, indent2, "},");
		}

		
		line(b, indent1, "},");
	}

	@Override
	public void toAuxNS(StringBuffer b, int indent1, int indent2, int indent3, Capturing bound) {
		// Collects all local names plus the bound identifiers so cleanExp can tell which
		// identifiers in an expression belong to this scope.
		CodeText localBound = buildThisifier(bound);
		Map<String, MacroPin> pinMapper = new HashMap<String, MacroPin>();
		mInPins.stream().forEachOrdered((mp) -> pinMapper.put(mp.getMpName().toLowerCase(), mp));
		
		int indent4 = indent3 + INDENT;
		int indent5 = indent4 + INDENT;
		line(b, indent1, "defineSchema(\"%s\", {", cellName());
		line(b, indent2, "specifies: \"Capsule\",");
		line(b, indent2, "components: {");
		
		// insure pin expressions use parameter references
				
		for (MacroPin mp : mInPins) {
			String name = mp.getMpName();
			String val = mp.getMpValue();
			if (val == null || val.isEmpty()) {
				// An in-pin with no value thus gets the constant expression 0.0 instead of being
				// dropped.
				val = "0.0";	// default a missing value
			}
			ValuePoint pt = pointFromName(val, mainApp, capsule, true);
			line(b, indent3, "%s: {", name);
			line(b, indent4, "specifies: \"InPin\",");
			// Values that resolve to points become a quoted this.Super reference string; all
			// others are rewritten through cleanExp.
			line(b, indent4, "exp: %s,", pt != null ? "'this.Super." + val + "'" : cleanExp(val, indent4, bound, localBound));
			line(b, indent3, "},");
		}
		
		// generate out pin expressions
		for (MacroPin mp : mOutPins) {			
			String name = mp.getMpName();	
			String val = mp.getMpValue();		
			// Out pins without an expression are left out of the schema.
			if (val != null && !val.isEmpty()) {
				line(b, indent3, "%s: {", name);
				line(b, indent4, "specifies: \"OutPin\",");
				line(b, indent4, "exp: %s,", cleanExp(val, indent4, bound, localBound));			
				line(b, indent3, "},");
			}
		}
		
		// insure next state expressions use parameter references
		
		for (MacDisc ds : getDiscVars()) {
			String name = ds.getName();
			// Unnamed discrete variables are skipped along with their transitions.
			if (name != null && !name.isEmpty()) {
				line(b, indent3, "%s: {", ds.getName());
				line(b, indent4, "specifies: \"DiscreteState\",");
				line(b, indent4, "initial: %s,", cleanExp(ds.getInitial(), indent3, bound, localBound));
				line(b, indent4, "next: {");
				buildNext(b, ds, indent5, bound, localBound);
				line(b, indent4, "},");
				line(b, indent3, "},");
			}
		}
		
		// insure next expressions use parameter references
		
		for (MacCont cs : getContVars()) {
			String name = cs.getName();
			if (name != null && !name.isEmpty()) {
				line(b, indent3, "%s: {", cs.getName());
				// A stock becomes a Variable driven by prime, anything else a Sequence driven by
				// next.
				line(b, indent4, "specifies: \"%s\",", cs.isStock() ? "Variable" : "Sequence");
				line(b, indent4, "initial: %s,", cleanExp(cs.getInit(), indent4, bound, localBound));
				line(b, indent4, "%s: %s", cs.isStock() ? "prime" : "next", cleanExp(cs.getNext(), indent4, bound, localBound));
				line(b, indent3, "},");	
			}
		}
		
		// insure term expressions use parameter references
		
		for (MacTerm ts : getContTerms()) {
			String name = ts.getName();
			if (name != null && !name.isEmpty()) {
				line(b, indent3, "%s: {", ts.getName());
				line(b, indent4, "specifies: \"Term\",");
				
				// The constant flag is written only when true, so non-constant terms omit the key.
				if (ts.isConstant()) {
					line(b, indent4, "constant: true,");
				}
				
				line(b, indent4, "exp: %s", cleanExp(ts.getValue(), indent4, bound, localBound));
				line(b, indent3, "},");
			}
		}
		
		// the bindings in the local scope
		
		bound.emitParamDefs(b, indent3, capsule);
				
		// Closes the components block before emitTopsort writes its ordering section inside the
		// schema.
		line(b, indent2, "},");
		emitTopsort(b, indent2);
		line(b, indent1, "}),");
	}

	/**
	 * Emits one state-to-expression line per transition; an empty next makes the state its own
	 * next, so state idle with no next yields idle mapped to idle.
	 */
	private void buildNext(StringBuffer b, MacDisc ds, Integer indent, Capturing bound, CodeText local) {
		for (Transition trans : ds.getTransitions()) {
			String nx = trans.getNext();
			if (nx.length() == 0) {
				nx = trans.getState();
			}
			line(b, indent, "%s: %s,", trans.getState(), cleanExpRaw(nx, indent, bound, local));
		}
	}
	
	/**
	 * Identifiers are gathered in order: in-pins, out-pins, discrete, continuous, terms, then
	 * bound names; duplicates are kept.
	 */
	private CodeText buildThisifier(Capturing bound) {
		List<String> ids = new ArrayList<String>();
		
		for (MacroPin mp : mInPins) {
			ids.add(mp.getMpName());
		}
		for (MacroPin mp : mOutPins) {
			ids.add(mp.getMpName());
		}
		
		for (MacDisc ds : getDiscVars()) {
			ids.add(ds.getName());
		}
		
		for (MacCont cs : getContVars()) {
			ids.add(cs.getName());
		}
		
		for (MacTerm ts : getContTerms()) {
			ids.add(ts.getName());
		}
		
		ids.addAll(bound.getIdentifiers());
		
		return new CodeText(ids);
	}

	/**
	 * @return list of NS read points
	 */
	@Override
	public ObservableList<String> getInPins() {
		// A pin with no value is always listed, while a pin with a value is listed only when that
		// value resolves to a point.
		ObservableList<String> ret = FXCollections.<String>observableArrayList();
		
		BiConsumer<String,String> connector = (name, val) -> {
			if (val == null || val.isEmpty()) {
				ret.add(name);		// pin exists	
			} else {
				if (pointFromName(val, mainApp, capsule, true) == null) {	
					return;
				}
				// use CellMaker pin name
				ret.add(name);
			}
		};
		
		for (MacroPin mp : mInPins) {
			connector.accept(mp.getMpName(), mp.getMpValue());
		}
		
		return ret;
	}

	/**
	 * @return list of NS write points
	 */
	@Override
	public ObservableList<String> getOutPins() {
		ObservableList<String> ret = FXCollections.<String>observableArrayList();
		// Every out-pin name is listed, whether or not it has an expression.
		ret.addAll(mOutPins.stream().map((mp) -> mp.getMpName()).collect(Collectors.toList()));
		return ret;
	}

	/**
	 * Returns the raster regardless of inclDisplay, unlike getDisplays.
	 */
	@Override
	public NMHeadless getDisplay() { return raster; }
	
	@Override
	public Collection<NMHeadless> getDisplays() {
		// Yields an empty list when the display is excluded, otherwise just the raster.
		List<NMHeadless> ret = new ArrayList<NMHeadless>();
		if (isInclDisplay()) {
			ret.add(raster);
		}
		return ret;
	}

	@Override
	public Integer getIndex(NMRaster r) {
		// always just one raster
		return 0;
	}
	
	 @XmlTransient
	 @Override
	 public NVComponent<?> getFullView() { return fullView; }
	 public void setFullView(NVComponent<?> view) { fullView = view; }

	/**
	 * Re-establish all connections
	 */
	@Override
	public void touch() {
		// For a resolved value source, the owning component is taken from a PinPoint or else the
		// point itself; it is connected to this component's pin of the same name only when the app
		// owns it. Any other resolved point clears the pin value to null, while a value that does
		// not resolve is left unchanged.
		TriConsumer<String,String,Consumer<String>> connector = (name, val, clear) -> {
			ValuePoint vp = pointFromName(val, mainApp, capsule, true);
			if (vp == null) {	
				return;
			}
			if (vp instanceof ValueSource) {	
				NMComponent<?> src = vp instanceof PinPoint ? (NMComponent<?>) ((PinPoint) vp).getComp() : (NMComponent<?>) vp;
				PinPoint pin = getPin(name);
				if (mainApp.ownsComponent(src)) {
					connect((ValueSource) vp, pin);
				} else {
					clear.accept(null);
				}
			} else {
				clear.accept(null);
			}		
		};
		
		for (MacroPin mp : mInPins) {
			// Pins without a value are skipped, so they are neither connected nor cleared.
			if (mp.getMpValue() != null) {
				connector.accept(mp.getMpName(), mp.getMpValue(), (String v) -> mp.setMpValue(v));
			}
		}
	}

	/**
	 * The index is ignored because this component holds exactly one raster.
	 */
	@Override
	public NMRaster getRaster(int ix) { return raster; }

	@Override
	public void setRaster(int ix, NMRaster rast) { raster = rast; }

	@Override
	public @XmlTransient NMComponent<?> getContainer() { return container; }
	/**
	 * Stores the enclosing component; this class never sets it itself.
	 */
	public void setContainer(NMComponent<?> c) { container = c; }
}
