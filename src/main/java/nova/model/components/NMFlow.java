/*
 * Models a flow that links an input state to an output state, and keeps its expression code, unit,
 * biflow flag and the control-point coordinates of both ends as JavaFX properties. Listeners on
 * the two end properties update each state's connection list and the saved end names, and redraw
 * the view unless a copy is being built. A status binding is derived from which ends are empty.
 * Ends are saved by state name and rebuilt from the main app's current states in initialize, which
 * must run before setCurrent because it creates the view that setCurrent initialises.
 */
package nova.model.components;

import common.Capturing;

import java.util.Collection;
import java.util.Map;

import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.dependency.CanvasEdit;
import nova.project.NMCapsule;
import nova.project.util.CodeManager;
import nova.util.CanvasConnectorManager.FlowDirection;
import nova.util.CanvasConnectorManager.Locus;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.components.NVFlow;
import nova.view.components.util.CloudToken;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

/**
 * The connection setters come in three forms: Silent only sets the property, NoEdit also redraws
 * and returns the cloud for that end, and the plain form also records a FlowConnectionEdit with
 * the main app.
 */
public class NMFlow extends NMPhantomable<NVFlow> implements ValueSource, ValueTarget{
	private BooleanProperty biflow;
	private StringProperty inFlowName;
	private StringProperty outFlowName;
	private CodeManager codeManager;
	private StringProperty unit;
	private ObjectProperty<NMState> inFlow;
	private ObjectProperty<NMState> outFlow;
	/**
	 * While true, the end listeners skip view.doConnections, so duplicate can attach ends before
	 * the copy is shown.
	 */
	private boolean duplicating = false;
	/**
	 * Derived only from whether each end is null and never set directly.
	 */
	private ObjectBinding<Status> status;
	private boolean migrating = false;
	/**
	 * Control-point coordinates for the input and output ends, saved as attributes and shifted
	 * together by nudge.
	 */
	private DoubleProperty cInX, cInY, cOutX, cOutY;

	public enum Status {Raw, LeftEmpty, RightEmpty, Full;};

	public NMFlow(){
		this(true, "0.0", "");
	}

	public NMFlow(Boolean biflow, String code, String unit){
		init(biflow, code, unit, 0.0, 0.0, 0.0, 0.0);
	}
	
	/**
	 * Builds new properties each time it is called, so a copy made through duplicate shares no
	 * property objects with the original.
	 */
	public void init(Boolean biflow, String code, String unit, 
			double inx, double iny, double outx, double outy){
		this.inFlowName = new SimpleStringProperty();
		this.outFlowName = new SimpleStringProperty();
		this.inFlow = new SimpleObjectProperty<NMState>();
		this.outFlow = new SimpleObjectProperty<NMState>();
		this.biflow = new SimpleBooleanProperty(biflow);
		this.code = new SimpleStringProperty(code);
		this.unit = new SimpleStringProperty(unit);
		// The old state drops this flow and the new state adds it, so each state's connections
		// follow the property whichever setter changed it.
		inFlow.addListener( (b, oldVal, newVal) -> {
			NMState inFlow = oldVal;
			NMState newFlow = newVal;
			if (inFlow != null){
				inFlow.removeConnect(this);
			}
			// Unbinding must come first, because a bound property cannot be set and set(null)
			// would fail.
			this.inFlowName.unbind();
			this.inFlowName.set(null);
			if (newFlow != null){
				newFlow.addConnect(this);
				this.inFlowName.set(newFlow.getName());
				// Binding the name means a renamed state is saved under its new name.
				this.inFlowName.bind(newFlow.nameProperty());
			}
			// The view must already exist when an end changes, unless duplicating is set.
			if (!duplicating){
				this.view.doConnections();
			}
		});
		outFlow.addListener( (b, oldVal, newVal) -> {
			NMState outFlow = oldVal;
			NMState newFlow = newVal;
			if (outFlow != null){
				outFlow.removeConnect(this);
			}
			this.outFlowName.unbind();
			this.outFlowName.set(null);
			if (newFlow != null){
				newFlow.addConnect(this);
				this.outFlowName.set(newFlow.getName());
				this.outFlowName.bind(newFlow.nameProperty());
			}
			if (!duplicating){
				this.view.doConnections();
			}
		});
		this.componentType = NMComponent.ComponentType.FLOW;
		this.cInX = new SimpleDoubleProperty(inx);
		this.cInY = new SimpleDoubleProperty(iny);
		this.cOutX = new SimpleDoubleProperty(outx);
		this.cOutY = new SimpleDoubleProperty(outy);
		// The nested When bindings work as a chain: both ends null gives Raw, only the input null
		// gives LeftEmpty, only the output null gives RightEmpty, and both set gives Full. For
		// example, a flow whose input is null and whose output is a state reads LeftEmpty.
		this.status = new When(inFlow.isNull().and(outFlow.isNull())).
				then(NMFlow.Status.Raw).
				otherwise(
						new When(inFlow.isNull().and(outFlow.isNotNull())).
						then(NMFlow.Status.LeftEmpty).
						otherwise(
								new When(inFlow.isNotNull().and(outFlow.isNull())).
								then(NMFlow.Status.RightEmpty).
								otherwise(NMFlow.Status.Full)
								)
						);
	}
	
	/**
	 * Redraws connections and rebuilds the clouds after the parent class has re-initialised.
	 */
	@Override
	public void reInit(){
		super.reInit();
		view.doConnections();
		view.resetCloudy();
		view.cloudify();
	}

	@XmlAttribute
	public void setBiflow(Boolean val){
		biflow.set(val);
	}

	public Boolean isBiflow(){
		return biflow.get();
	}

	public BooleanProperty biflowProperty(){
		return biflow;
	}

	/**
	 * Saved under "InFlow". After loading, this name is the only link to the state until
	 * initialize looks it up.
	 */
	@XmlAttribute(name="InFlow")
	public String getInFlowName(){
		return inFlowName.get();
	}

	public void setInFlowName(String name){
		inFlowName.set(name);
	}

	@XmlAttribute(name="OutFlow")
	public String getOutFlowName(){
		return outFlowName.get();
	}

	public void setOutFlowName(String name){
		outFlowName.set(name);
	}

	@XmlAttribute(name="unit")
	public String getUnit(){
		return unit.get();
	}

	public void setUnit(String unit){
		this.unit.set(unit);
	}

	public StringProperty unitProperty(){
		return unit;
	}

	/**
	 * Saved as a plain double so the control point survives a reload.
	 */
	@XmlAttribute
	public Double getCInX(){
		return this.cInX.get();
	}

	public void setCInX(Double x){
		this.cInX.set(x);
	}

	@XmlAttribute
	public Double getCInY(){
		return this.cInY.get();
	}

	public void setCInY(Double y){
		this.cInY.set(y);
	}

	@XmlAttribute
	public Double getCOutX(){
		return this.cOutX.get();
	}

	public void setCOutX(Double x){
		this.cOutX.set(x);
	}

	@XmlAttribute
	public Double getCOutY(){
		return this.cOutY.get();
	}

	public void setCOutY(Double y){
		this.cOutY.set(y);
	}

	@XmlTransient
	public NMState getInFlow(){
		return inFlow.getValue();
	}

	/**
	 * Unlike the other two setters, this one does not call doConnections itself; the listener
	 * still calls it unless duplicating is set.
	 */
	public void setInFlowSilent(NMState flow){
		this.inFlow.setValue(flow);
	}

	// Returns cloud to be connected
	public CloudToken setInFlowNoEdit(NMState flow){
		this.inFlow.setValue(flow);
		this.view.doConnections();
		return view.getCloudFor(FlowDirection.In);
	}

	/**
	 * The edit is recorded after the property has changed and the view has been redrawn.
	 */
	public void setInFlow(NMState flow){
		this.inFlow.setValue(flow);
		this.view.doConnections();
		mainApp.addAction(new CanvasEdit.FlowConnectionEdit(this, flow, FlowDirection.In));
	}

	public ObjectProperty<NMState> inFlowProperty(){
		return inFlow;
	}

	@XmlTransient
	public NMState getOutFlow(){
		return outFlow.getValue();
	}

	public void setOutFlowSilent(NMState flow){
		this.outFlow.setValue(flow);
	}

	// Returns cloud to be connected
	public CloudToken setOutFlowNoEdit(NMState flow){
		this.outFlow.setValue(flow);
		this.view.doConnections();
		return view.getCloudFor(FlowDirection.Out);
	}

	public void setOutFlow(NMState flow){
		this.outFlow.setValue(flow);
		this.view.doConnections();
		mainApp.addAction(new CanvasEdit.FlowConnectionEdit(this, flow, FlowDirection.Out));
	}

	public ObjectProperty<NMState> outFlowProperty(){
		return outFlow;
	}

	/**
	 * Order matters here: the view is set before the ends are resolved, because the end listeners
	 * call view.doConnections. A name that is not among the current states resolves to a null end.
	 */
	@Override
	public void initialize(MainApp mainApp, NMCapsule capsule) {
		this.initialize(capsule); 
		setView(new NVFlow());
		setMainApp(mainApp);
		this.inFlow.set(mainApp.getCurrentStates().get(inFlowName.get()));
		this.outFlow.set(mainApp.getCurrentStates().get(outFlowName.get()));
		// Passes the capsule together with the properties whose changes concern it, including the
		// derived status.
		dirtify(capsule, biflow, inFlow, outFlow, unit, status, cInX, cInY, cOutX, cOutY);
	}

	/**
	 * Builds a fresh code manager each time the flow becomes current.
	 */
	@Override
	public void setCurrent(CanvasController canvasController) {
		view.init(this, mainApp, canvasController, getX(), getY());
		initCodeManager();
	}

	@Override
	public void disableChange(boolean disable){
		codeManager.disableChange(disable);
	}

	@Override
	public void touch() {
		codeManager.touch();
	}
	
	/**
	 * Any direction other than Out yields the input end.
	 */
	public NMState getFlow(FlowDirection dir){
		return (dir == FlowDirection.Out) ? getOutFlow() : getInFlow();
	}

	/**
	 * Connections survive the copy only when their stock was copied too; dupMap maps originals to
	 * copies, and an end whose stock is not in it stays empty.
	 */
	@Override
	public NMComponent<NVFlow> duplicate(Collection<NMComponent<?>> currList, Map<NMComponent<?>, NMComponent<?>> dupMap){
		// A new random name is drawn from the name base, so the copy does not reuse this flow's
		// name in the capsule.
		NMFlow copy = (NMFlow) super.duplicate(NVUtil.randomName(getNameBase(), this.capsule), currList, dupMap);
		copy.init(this.biflow.get(), this.code.get(), this.unit.get(), 
				this.cInX.get(), this.cInY.get(), this.cOutX.get(), this.cOutY.get());
		copy.view = this.view.duplicate(copy);
		// Set only after the copied view is attached, and cleared before returning, so later end
		// changes redraw normally.
		copy.duplicating = true;
		NMState inFlow = this.getInFlow();
		if (inFlow != null){
			NMState newInFlow = (NMState) dupMap.get(inFlow);
			if (newInFlow != null){
				copy.setInFlowSilent(newInFlow);
			}
		}
		NMState outFlow = this.getOutFlow();
		if (outFlow != null){
			NMState newOutFlow = (NMState) dupMap.get(outFlow);
			if (newOutFlow != null){
				copy.setOutFlowSilent(newOutFlow);
			}
		}
		copy.duplicating = false;
		return copy;
	}

	/**
	 * The old map goes to the new CodeManager, which replaces any existing one without calling
	 * unInstall.
	 */
	@Override
	public void reTool(Map<String, String> oldMap){
		super.reTool(oldMap);
		codeManager = new CodeManager(this.code, this, oldMap);
	}

	public CodeManager codeManager(){
		return codeManager;
	}

	/**
	 * The previous manager is uninstalled before it is replaced.
	 */
	public void initCodeManager(){
		if (codeManager != null){
			codeManager.unInstall();
		}
		codeManager = new CodeManager(this.code, this);
	}
	
	@Override
	public void setMainApp(MainApp mainApp){
		super.setMainApp(mainApp);
		// Only rebuild the code manager if one was already installed
		if (codeManager != null){
			initCodeManager();
		}
	}
	
	@Override
	public NumberBinding getSweetXCenter(Locus locus){
		return getView().getSweetXCenter(locus);
	}
	
	@Override
	public NumberBinding getSweetYCenter(){
		return getView().getSweetYCenter();
	}

	/**
	 * Input and output lines appear only for connected ends. uniflow is always the negation of
	 * biflow. For example, biflow true with unit "kg" writes "biflow: true,", then "uniflow:
	 * false,", then "unit: \"kg\",".
	 */
	@Override
	public void toNS(StringBuffer sb, int indent, Capturing captured){
		super.toNS(sb, indent, captured);
		if (this.inFlow.get() != null){
			line(sb, indent, "input: %s,", stringify(this.inFlow.get().getName(), indent));
		}
		if (this.outFlow.get() != null){
			line(sb, indent, "output: %s,", stringify(this.outFlow.get().getName(), indent));
		}
		line(sb, indent, "biflow: %s,", this.biflow.get());
		line(sb, indent, "uniflow: %s,", !this.biflow.get());
		if (this.getUnit() != null && !this.getUnit().isEmpty()){
			line(sb, indent, "unit: \"%s\",", this.getUnit());
		}
		line(sb, indent, "exp: %s,", cleanExp(this.code.get(), indent, captured));
	}

	public ObjectBinding<Status> getStatus(){
		return status;
	}

	public CloudToken getCloudFor(FlowDirection dir){
		return getView().getCloudFor(dir);
	}

	/**
	 * Any direction other than In maps to the output control point; the same holds for getCY.
	 */
	public DoubleProperty getCX(FlowDirection dir){
		return (dir == FlowDirection.In) ? cInX : cOutX;
	}
	
	public DoubleProperty getCY(FlowDirection dir){
		return (dir == FlowDirection.In) ? cInY : cOutY;
	}

	@XmlTransient
	public void setMigrating(boolean migrating){
		this.migrating = migrating;
	}

	public boolean isMigrating(){
		return migrating;
	}
	
	/**
	 * The control points move by the same amounts as the component, so the shape of the connection
	 * stays the same.
	 */
	@Override
	public void nudge(double xBump, double yBump){
		super.nudge(xBump, yBump);
		cInX.set(cInX.get() + xBump);
		cInY.set(cInY.get() + yBump);
		cOutX.set(cOutX.get() + xBump);
		cOutY.set(cOutY.get() + yBump);
	}
	
	@Override
	protected CodeManager getCodeManager(){
		return this.codeManager;
	}
}
