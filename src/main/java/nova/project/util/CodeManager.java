/*
 * Parses a component's script text, finds the other components and pins it names, and mirrors
 * those references as canvas connections into the owning component. It also keeps the text in step
 * when a referenced component is renamed. A change listener on localCode, a copy bound to the
 * given code property, runs scour, which removes every connection made before and then reparses.
 * Name listeners on referenced items rewrite the code through codeChanger. Managers linked through
 * setOther or setOthers re-add their own connections after this one scours.
 */
package nova.project.util;

import MIRITO.util.NSScriptException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import nova.MainApp;
import nova.js.EsprimaParser;
import nova.js.EsprimaParser.LiteralEntry;
import nova.js.EsprimaParser.MemberExpressionEntry;
import nova.js.EsprimaParser.NameEntry;
import nova.js.EsprimaParser.TreeEntry;
import nova.model.components.NMBinding;
import nova.model.components.NMComponent;
import nova.model.components.NMConnectorTarget;
import nova.model.components.NMPinComponent;
import nova.model.components.NMScatterChart;
import nova.model.components.NMState;
import nova.model.components.Nameable;
import nova.model.components.Pinnable;
import nova.util.CanvasConnectorManager;
import nova.util.DocRegistry;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

import org.mozilla.javascript.JavaScriptException;

// processes code and makes connections to and from other components described
// in the code block
// keeping the connections consistent with the code requires that the calling
// component not be deleted before calling cleanup()
public class CodeManager {
	/**
	 * Marker object name in member expressions: for _cap_.X, the property X, not the object, names
	 * the component that is looked up.
	 */
	public static final String cap = "_cap_";
	// functions whose quoted string-literal arguments name components
	public static final String[] FExprs = new String[]{"DELAY", "DIMENSION", "LOOKUP_AREA", "DELAYN"};
	private NMComponent<?> comp = null;
	private MainApp mainApp;
	private CanvasConnectorManager connectorManager;
	private StringProperty code;
	private StringProperty localCode;
	private ArrayList<Nameable> codeComps = new ArrayList<>();
	private ArrayList<Dependency> dependencies = new ArrayList<>();
	private ArrayList<PinPoint> codePins = new ArrayList<>();
	private CodeManager other = null;
	private CodeManager[] others = null;
	private ChangeListener<String> nameListener;
	private ChangeListener<String> codeListener;
	private boolean disabled = false;

	// renames the names in the code through oldToNewMap before installing it
	public CodeManager(StringProperty code, NMComponent<?> comp, Map<String, 
			String> oldToNewMap) {
		this.mainApp = comp.getMainApp();
		nameListener = new NameChangeListener();
		codeListener = (o, oc, nc) -> {
			scour();
		};
		String newCode = reToolCode(code.get(), oldToNewMap);
		code.set(newCode);
		init(code, comp);
	}
	
	public CodeManager(StringProperty code, NMBinding binding) {
		this.mainApp = binding.getMainApp();
		nameListener = new NameChangeListener();
		codeListener = (o, oc, nc) -> {
			scour();
		};
		init(code, null);
	}
	
	public CodeManager(StringProperty code, NMComponent<?> comp) {
		this.mainApp = comp.getMainApp();
		nameListener = new NameChangeListener();
		codeListener = (o, oc, nc) -> {
			scour();
		};
		init(code, comp);
	}
	
	/**
	 * No scour runs here; the first connections appear when the code changes or touch() is called.
	 * The listener is added after bind so that binding itself does not fire it.
	 */
	private void init(StringProperty code, NMComponent<?> comp) {
		this.code = code;
		this.comp = comp;
		connectorManager = mainApp.getCanvas().getConnectorManager();
		localCode = new SimpleStringProperty(code.get());
		localCode.bind(code);
        localCode.addListener(codeListener);
	}

	public void unInstall() {
		cleanup(false);
		localCode.unbind();
		localCode.removeListener(codeListener);
	}

	/**
	 * Rebuilds connections from scratch: cleanup(true) runs first, so null code or a parse error
	 * leaves the component with no code connections.
	 */
	private void scour() {
		cleanup();
		String code;
		if ((code = localCode.getValue()) == null)
			return;
		code = EsprimaParser.clean(code);

		try {
			EsprimaParser parser;
			parser = new EsprimaParser(code, false);
			
			// Bound names and property names are skipped. A name counts only if it resolves to a
			// component that is not a pin component and is not already in codeComps, which keeps
			// each component listed once.
			for (NameEntry n: parser.getNames()) {
				if (n.isBound() || n.isProperty())
					continue;
				Nameable comp;
				if ((comp = mainApp.findInCurrent(n.getName())) instanceof NMPinComponent 
						|| !(comp != null & !codeComps.contains(comp)))
					continue;
				comp.nameProperty().addListener(nameListener);
				codeComps.add(comp);
				// A connection is drawn only when this manager has an owning component and the
				// referenced item is both an NMComponent and a ValueSource; other matches are
				// still tracked for renaming.
				if (this.comp != null && comp instanceof NMComponent 
						&& comp instanceof ValueSource)
					connectorManager.addConnection((ValueSource)comp, 
							(ValueTarget)this.comp, locusSelect(this.comp, this.code));
			}

			// Here comp is the owning component; a dependency is marked fulfilled when its source
			// is already referenced by the code.
			if (comp instanceof NMConnectorTarget) {
				// check Dependencies to see if any are fulfilled
				for (Dependency d: getMyDependencies()) {
					d.setFulfilled(codeComps.contains(d.getSource()));
				}
			}

			// Finds component names passed as string literals, which plain name scanning misses:
			// it looks for a name entry equal to one of FExprs whose preceding entry is a
			// double-quoted literal. For a literal "\"Tank\"" before DELAY, the quotes are
			// stripped and Tank is looked up.
			for (String func: FExprs) {
				TreeEntry prev = null;
				TreeEntry curr;
				for (TreeEntry t: parser.getEntries()) {
					if (!((curr = t) instanceof NameEntry)) {
						prev = curr;
						continue;
					}
					String name;
					if (!func.equals(((NameEntry)curr).getName()) 
							|| !(prev instanceof LiteralEntry) 
							|| !(name = ((LiteralEntry)prev).literal).startsWith("\"") 
							|| !name.endsWith("\""))
						continue;
					name = name.substring(1, name.length() - 1);
					Nameable comp;
					if (!((comp = mainApp.findInCurrent(name)) != null & !codeComps.contains(comp)))
						continue;
					comp.nameProperty().addListener(nameListener);
					codeComps.add(comp);
					if (this.comp != null && comp instanceof NMComponent 
							&& comp instanceof ValueSource)
						connectorManager.addConnection((ValueSource)comp, 
								(ValueTarget)this.comp, locusSelect(this.comp, this.code));
				}
			}
			
			for (MemberExpressionEntry m: parser.getMemberExpressions()) {
				if (m.isBound())
					continue;
				Object targ;
				// With m = Tank.level the lookup target is Tank; with _cap_.Tank it is Tank, taken
				// from the property. A non-string target yields no component.
				Nameable comp = (targ = (cap.equals(m.getObject())? 
							m.getProperty(): m.getObject())) instanceof String? 
						mainApp.findInCurrent((String)targ): null;
				if (comp == null)
					continue;
				// For a pinnable component the property selects a pin, and the pin is connected
				// and tracked instead; the component itself is not added to codeComps.
				if (comp instanceof Pinnable) {
					PinPoint pin;
					if ((pin = ((Pinnable)comp).getPin((String)m.getProperty(), 
							targ.toString())) != null) {
						pin.addListener(nameListener);
						codePins.add(pin);
						connectorManager.addConnection(pin, 
								(ValueTarget)this.comp, locusSelect(this.comp, this.code));
						pin.nameProperty().addListener(nameListener);
					}
					continue;
				}
				Nameable ncomp;
				if (comp instanceof Nameable && (ncomp = comp) != null & !codeComps.contains(ncomp)) {
					ncomp.nameProperty().addListener(nameListener);
					codeComps.add(ncomp);
					if (this.comp != null && ncomp instanceof NMComponent 
							&& ncomp instanceof ValueSource)
						connectorManager.addConnection((ValueSource)ncomp, 
								(ValueTarget)this.comp, locusSelect(this.comp, this.code));
				}
			}
		} catch (JavaScriptException | NSScriptException ex) {
			// A script that fails to parse stops here, after cleanup, so dependency connections
			// and linked managers are not refreshed.
			return;
		}

		// Dependencies whose source the code does not mention are still connected, with the extra
		// true flag, and recorded in dependencies.
		if (this.comp instanceof NMConnectorTarget) {
			for (Dependency d: getMyDependencies()) {
				if (codeComps.contains(d.getSource()))
					continue;
				dependencies.add(d);
				connectorManager.addConnection(d.getSource(),
						d.getTarget(), d.getLocus(), true);
			}
		}

		// Linked managers re-add their own recorded connections without reparsing.
		if (other != null)
			other.rescour();
		if (others != null) {
			for (CodeManager o: others)
				o.rescour();
		}
	}
	
	/**
	 * Re-adds connections for already-recorded components and pins only; codeComps and codePins
	 * are left unchanged.
	 */
	private void rescour() {
		for (Nameable comp: codeComps) {
			if (this.comp != null && comp instanceof NMComponent && comp instanceof ValueSource)
				connectorManager.addConnection((ValueSource)comp, 
						(ValueTarget)this.comp, locusSelect(this.comp, this.code));
		}
		for (PinPoint pin: codePins) {
			connectorManager.addConnection(pin, 
					(ValueTarget)this.comp, locusSelect(this.comp, this.code));
		}
	}
	
	/**
	 * Chooses where the connection attaches by which code property it came from. A state's
	 * derivative code gives FLOW and its other code gives STOCK. A scatter chart's X name gives
	 * SCATTERX and any other gives SCATTERY. Everything else is NEUTRAL.
	 */
	private CanvasConnectorManager.Locus locusSelect(NMComponent<?> comp, 
			StringProperty code) {
		if (comp instanceof NMState) {
			if (((NMState)comp).getView().isDeriv(code)) 
				return CanvasConnectorManager.Locus.FLOW;
			return CanvasConnectorManager.Locus.STOCK;
		} else if (comp instanceof NMScatterChart) {
			if (((NMScatterChart)comp).isXCompNameProp(code))
				return CanvasConnectorManager.Locus.SCATTERX;
			return CanvasConnectorManager.Locus.SCATTERY;
		} else
			return CanvasConnectorManager.Locus.NEUTRAL;
	}
	
	/**
	 * Store-type states look up their dependencies at NEUTRAL rather than at the locus their code
	 * would select.
	 */
	private CanvasConnectorManager.Locus myDependencyLocus() {
		if (comp instanceof NMState && ((NMState)comp).isStoreType()) 
			return	CanvasConnectorManager.Locus.NEUTRAL;
		return locusSelect(comp, code);
	}

	/**
	 * Disabling removes code connections but keeps dependency ones, and unbinds localCode so edits
	 * no longer scour; re-enabling rebinds and scours. Passing the current state does nothing.
	 */
	public void disable(boolean disabled) {
		if (disabled == this.disabled)
			return;
		if (disabled) {
			cleanup(false);
			localCode.unbind();
		} else {
			localCode.bind(code);
			scour();
		}
		this.disabled = disabled;
	}

	/**
	 * Sets the flag only, without touching bindings or connections. While it is true,
	 * NameChangeListener ignores renames and touch() does nothing.
	 */
	public void disableChange(boolean disabled) {
		this.disabled = disabled;
	}
	
	public void disableChange() {}

	public void touch() {
		if (!disabled)
			scour();
	}

	public void cleanup() {
		cleanup(true);
	}

	/**
	 * Passing false leaves dependency connections in place, which disable and unInstall rely on.
	 * All three tracking lists are emptied at the end.
	 */
	public void cleanup(boolean withDependencies) {
		for (Nameable comp: codeComps) {
			if (this.comp != null && comp instanceof NMComponent && comp instanceof ValueSource) {
				connectorManager.removeConnection((ValueSource)comp, (ValueTarget)this.comp);
				comp.nameProperty().removeListener(nameListener);
			}
		}

		if (withDependencies) {
			for (Dependency d: getMyDependencies()) {
				connectorManager.removeConnection(d.getSource(), 
						(ValueTarget)this.comp, d.getLocus());
			}
		}

		for (PinPoint pin: codePins) {
			connectorManager.removeConnection(pin, (ValueTarget)this.comp);
			pin.removeListener(nameListener);
		}
		codeComps.clear();
		dependencies.clear();
		codePins.clear();
	}

	private String reToolCode(String code, Map<String, String> oldToNewMap) {
		return codeChanger(code, n -> {
			return NMComponent.oldToNew(n, oldToNewMap);
		});
	}
	
	/**
	 * Renames free names first, then member expressions keyed as object.property; when rename
	 * returns null, that entry is left unchanged. For example, renaming Tank.level keys on the
	 * string "Tank.level". Text is cleaned for parsing and uncleaned on return only if the input
	 * was not already clean; null code returns null.
	 */
	public String codeChanger(String code, Function<String, String> rename) {
		if (code == null)
			return null;
		String cleaned = EsprimaParser.clean(code);
		boolean alreadyClean = cleaned.equals(code);
		code = cleaned;
		EsprimaParser parser = new EsprimaParser(code, true);
		for (NameEntry n: parser.getNames()) {
			if (n.isBound())
				continue;
			String newName;
			if ((newName = rename.apply(n.getName())) == null)
				continue;
			code = parser.replace(n, newName);
		}
		for (MemberExpressionEntry m: parser.getMemberExpressions()) {
			if (m.isBound())
				continue;
			String newName;
			if ((newName = rename.apply(String.format("%s.%s", m.getObject(), 
					m.getProperty()))) == null)
				continue;
			code = parser.replace(m, newName);
		}
		if (alreadyClean)
			return code;
		return EsprimaParser.unclean(code);
	}

	// dependencies of this component at its dependency locus
	private Collection<Dependency> getMyDependencies() {
		// Without an owning component there are no dependencies; otherwise the component must be
		// an NMConnectorTarget for the cast to succeed.
		if (comp == null)
			return new ArrayList<>();
		return (((NMConnectorTarget)comp).getDependencies(myDependencyLocus()));
	}

	public void setOther(CodeManager other) {
		this.other = other;
	}

	public void setOthers(CodeManager[] others) {
		this.others = others;
	}

	/**
	 * Returns the live list, which the next scour or cleanup clears and refills.
	 */
	public ArrayList<Nameable> getCodeComps() {
		return codeComps;
	}

	/**
	 * Rewrites the code when a referenced component or pin is renamed, replacing only names equal
	 * to the old value. Illegal or duplicated new names are ignored and leave the code unchanged.
	 */
	class NameChangeListener implements ChangeListener<String> {
		@Override
		public void changed(ObservableValue<? extends String> o, String oc, String nc) {
			if (disabled)
				return;
			if (!DocRegistry.isLegal(nc) 
					|| mainApp.isNameDuplicatedInCurrent(nc, true))
				return;
			String code = localCode.getValue();
			String newCode = codeChanger(code, n -> {
				if (n.equals(oc))
					return nc;
				return null;
			});
			// localCode is unbound while the owning code property is written and rebound
			// afterwards, so it takes the new text from the binding.
			localCode.unbind();
			CodeManager.this.code.set(newCode);
            localCode.bind(CodeManager.this.code);
		}
	}
}
