/*
 * Models an event component: a trigger expression held in the inherited code property, an action
 * body, and flags for whether the trigger runs before or after the master time step and whether it
 * fires once. One code manager covers the trigger and another the action. initCodeManagers creates
 * both when the component becomes current, and reTool creates them with a variable map. setMainApp
 * rebuilds them only if either already exists. toNS writes when, multi and exp, and writes action
 * only when it is non-empty.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;

import nova.MainApp;
import nova.project.NMCapsule;
import nova.project.util.CodeManager;
import nova.util.CanvasConnectorManager;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVEvent;

/**
 * The model for events
 */
public class NMEvent extends NMConnectorTarget<NVEvent> 
implements ConnectorSource {

	/**
	 * Is the trigger evaluated before the master time step
	 */
	private BooleanProperty pre;

	/**
	 * Does the trigger fire only once
	 */
	private BooleanProperty onetime;

	/**
	 * The action code
	 */
	private StringProperty action;

	/** managers for code */
	private CodeManager codeManager;
	private CodeManager actionManager;

	/**
	 * Default constructor
	 */
	public NMEvent() {
		// Defaults are post-step, one-time, a trigger expression of "0.0" and an empty action.
		this(false, true, "0.0", "");
	}

	/**
	 * Constructor
	 * @param pre Are we evaluated before or after master time step
	 * @param onetime Is this a one-time firing event.
	 * @param code the truth function expression
	 * @param action the action body expression
	 */
	public NMEvent(Boolean pre, Boolean onetime, String code, String action) {
		init(pre, onetime, code, action);
	}

	/** initialize */
	public void init(Boolean pre, Boolean onetime, String code, String action) {
		// Fresh property objects are created on every call, including the call made by duplicate
		// on the copy.
		this.pre = new SimpleBooleanProperty(pre);
		this.onetime = new SimpleBooleanProperty(onetime);
		this.code = new SimpleStringProperty(code);
		this.action = new SimpleStringProperty(action);
		componentType = ComponentType.EVENT;
	}

	// pre indicator

	@XmlAttribute(name = "pre")
	public void setPre(Boolean value) {
		pre.set(value);
	}

	public Boolean isPre() {
		return pre.get();
	}

	public BooleanProperty preProperty() {
		return pre;
	}

	// one time

	@XmlAttribute(name = "onetime")
	public void setOneTime(Boolean value) {
		onetime.set(value);
	}

	public Boolean isOneTime() {
		return onetime.get();
	}

	public BooleanProperty oneTimeProperty() {
		return onetime;
	}

	// action

	@XmlAttribute(name = "action")
	public void setAction(String value) {
		action.set(value);
	}

	public String getAction() {
		return action.get();
	}

	public StringProperty actionProperty() {
		return action;
	}


	//================================================================
	//  overrides
	//================================================================

	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		initialize(capsule);
		setView(new NVEvent());
		setMainApp(mainApp);

		dirtify(capsule, pre, onetime, action);
	}

	@Override
	public void setCurrent(CanvasController canvasCtrl) {
		// init current drawn node
		this.view.init(this, this.mainApp, canvasCtrl, 
				this.getX(), this.getY());
		// init the code manager
		this.initCodeManagers();
	}

	@Override
	public void disableChange(boolean disable) {
		// Both managers must already exist, through setCurrent or reTool, or this throws a
		// NullPointerException.
		codeManager.disableChange(disable);
		actionManager.disableChange(disable);
	}

	@Override
	public void touch() {
		codeManager.touch();
		actionManager.touch();
	}

	@Override
	public void setMainApp(MainApp mainApp) {
		super.setMainApp(mainApp);
		// Managers are rebuilt only when at least one already exists, so setting mainApp during
		// initialize, before setCurrent, does not create them early.
		if (codeManager != null || actionManager != null) {
			initCodeManagers();
		}
	}

	/**
	 * Default Duplicator for ConnectorSource
	 */
	@Override
	public NMComponent<NVEvent> duplicate(
			Collection<NMComponent<?>> others,
			Map<NMComponent<?>, NMComponent<?>> dupMap) {
		// The copy gets a random name derived from this name base, is reinitialized with this
		// event's current values, and receives its own duplicated view.
		NMEvent duplicate = ((NMEvent) super.duplicate(NVUtil.randomName(getNameBase(),
				capsule), others, dupMap));
		duplicate.init(pre.get(), onetime.get(), code.get(), action.get());
		duplicate.view = view.duplicate(duplicate);

		return duplicate;
	}
	
	@Override
	public void reTool(Map<String, String> varMap) {
		// Both managers are replaced with ones built over the given variable map.
		codeManager = new CodeManager(code, this, varMap);
		actionManager = new CodeManager(action, this, varMap);
	}


	//================================================================
	//  CodeManager management
	//================================================================

	/**
	 * @return the codeManager
	 */
	public CodeManager codeManager() {
		return codeManager;
	}

	/**
	 * @return the actionManager
	 */
	public CodeManager actionManager() {
		return this.actionManager;
	}

	public void initCodeManagers() {
		// unbind from any existing code manager
		if (codeManager != null) {
			// Each old manager is uninstalled before its replacement is created over the same
			// property.
			codeManager.unInstall();
		}
		codeManager = new CodeManager(this.code, this);
		// unbind any existing action manager
		if (actionManager != null) {
			actionManager.unInstall();
		}
		actionManager = new CodeManager(this.action, this);
	}

	//================================================================
	//  coordinate positioning
	//================================================================

	@Override
	public NumberBinding getSweetXCenter(CanvasConnectorManager.Locus loc) {
		return getView().getSweetXCenter(loc);
	}

	@Override
	public NumberBinding getSweetYCenter() {
		return getView().getSweetYCenter();
	}

	//================================================================
	//  output
	//================================================================

	/**
	 * Writes the event's fields
	 */
	@Override
	public void toNS(StringBuffer sb, int level, Capturing captureFunc) {
		super.toNS(sb, level, captureFunc);
		// pre true writes "pre"; multi is the inverse of onetime, so a one-time event writes
		// multi: false.
		line(sb, level, "when: \"%s\",", isPre() ? "pre" : "post");
		line(sb, level, "multi: %s,", isOneTime() ? "false" : "true");
		line(sb, level, "exp: %s,", cleanExpCmd(code.get(), level, captureFunc));
		// The action line is omitted entirely when the action text is empty.
		if (!action.get().isEmpty()) {
			line(sb, level, "action: %s",
					cleanExpCmd(this.action.get(), level, captureFunc));
		}
	}

	@Override
	protected CodeManager getCodeManager() {
		// The trigger manager, not the action manager, is the one exposed through this override.
		return codeManager;
	}

}
