/*
 * Draws a canvas connection as a JavaFX group holding a curve and a polygon head at the curve's
 * target end. There are two kinds of connection: one joins a value source to a target, optionally
 * through named phantom tokens at either end, and the other joins a flow to a state or cloud. Each
 * full constructor runs init to store the ends and pick or style the curve, then binds the curve's
 * end points, then runs init1 to build the head and register listeners. The head is repositioned
 * from the curve's last segment whenever the curve reports a change. Visibility follows the
 * application's arrow state and the arrow-on flags of both ends.
 */
package nova.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.transform.Rotate;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlTransient;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.model.components.NMState;
import nova.util.CanvasConnectorManager.Locus;
import nova.util.CanvasCurve.Bead;
import nova.view.UserPrefs;
import nova.view.components.NVComponent;
import nova.view.components.util.CloudToken;
import nova.view.components.util.FlowCompToken;
import nova.view.components.util.Targetable;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;
import nova.view.components.util.ViewToken;

/**
 * Arrow: A curve from a source to a target, with an arrow head
 * at the target end of the curve.
 */


public class Arrow extends Group {
	private CanvasConnectorManager canvasConnectorManager;  // Canvas Connections
	CanvasCurve line;
	private ArrowHead arrowHead;
	private CanvasConnectorManager.Locus slocus, tlocus;
	private ValueSource source;
	private Targetable target;
	private NVComponent<?> sourceView;
	/**
	 * Stays true for the value source constructors; the flow constructors set it false before init
	 * runs, because init reads it to choose the curve type, stroke width and color.
	 */
	private boolean conArrow = true;
	/**
	 * Set when the source state is the in or out state of the target flow; such arrows have their
	 * curve adjusted after the end points are bound.
	 */
	private boolean inbred = false;
	/**
	 * Non-null only for flow arrows; it selects the head's fill color, and In also ties the head's
	 * visibility to the flow's biflow flag.
	 */
	private CanvasConnectorManager.FlowDirection direction = null;  // for building flows
	private double[] arrowPoly; // [] of x,y coordinate values that make up the arrow polygon

	private StringProperty psource = null;  // phantom id of the source end
	private StringProperty ptarget = null;  // phantom id of the target end
	
	public Arrow(CanvasConnectorManager canvasConnectorManager, NMFlow flowCloud,
			NMState state, CanvasConnectorManager.FlowDirection direction, double[] arrowPoly) {
		this(canvasConnectorManager, flowCloud, state, direction, null, arrowPoly);
	}
	
	public Arrow(CanvasConnectorManager canvasConnectorManager, FlowCompToken flowCloudToken,
			CloudToken state, CanvasConnectorManager.FlowDirection direction, double[] arrowPoly) {
		this(canvasConnectorManager, flowCloudToken, state, direction, null, arrowPoly);
	}
	
	/**
	 * In ON state the arrow is always shown; in any other state it is shown only while the source
	 * view or the target has its arrow-on flag set. Flow arrows (conArrow false) ignore the state.
	 */
	private ChangeListener<MainApp.ArrowState> arrowStateListener = (observable, oldState, newState) -> {
		if (conArrow)
			setVisible(newState == MainApp.ArrowState.ON ? true :
				sourceView.isArrowOn() || target.isArrowOn());
	};
	
	/**
	 * Reacts to either end's arrow-on flag, but only for connector arrows and only while the
	 * application is in HILITE mode.
	 */
	private ChangeListener<Boolean> componentListener = (observable, oldValue, newValue) -> {
		if (conArrow && canvasConnectorManager.canvas.getMainApp().getArrowState() == MainApp.ArrowState.HILITE)
			setVisible(sourceView.isArrowOn() || target.isArrowOn());
	};
	
	public 	Arrow(CanvasConnectorManager canvasConnectorManager, FlowCompToken flowCloudToken,
			CloudToken state, 
			CanvasConnectorManager.FlowDirection direction, 
			CanvasCurve line, double[] arrowPoly) {

		this.canvasConnectorManager = canvasConnectorManager;
		// Must be cleared before init so that the curve becomes a MultiLine with flow styling.
		this.conArrow = false;
		this.arrowPoly = arrowPoly;
		init(flowCloudToken.getModel(), state, Locus.NEUTRAL, Locus.NEUTRAL, direction, line);
		
		// fake a Slocus by taking the x value from the Flow's Cloud
		double margin = getTargetMargin(tlocus);
		// Index 2 of the token's sweet X values supplies the start x, while y stays bound to the
		// token's sweet-spot Y.
		this.line.setEndPoints(flowCloudToken.getSweetX()[2],
				flowCloudToken.sweetSpotYProperty(), 
					state.getSweetX(), state.getSweetY(), margin);
		// An In arrow shows its arrowhead on the MultiLine only while the flow is a biflow; this
		// sets the starting state, and the listener added in init keeps it current.
		if (direction == CanvasConnectorManager.FlowDirection.In) {
			((MultiLine) this.line).arrowToggle(flowCloudToken.getModel().isBiflow());
		}
	
		init1(arrowPoly);
	}

	// Model case
	public 	Arrow(CanvasConnectorManager canvasConnectorManager, NMFlow flowCloud,
			NMState state, 
			CanvasConnectorManager.FlowDirection direction, 
			CanvasCurve line, double[] arrowPoly) {

		this.canvasConnectorManager = canvasConnectorManager;
		this.conArrow = false;
		this.arrowPoly = arrowPoly;
		init(flowCloud, state, Locus.NEUTRAL, Locus.NEUTRAL, direction, line);
		
		double margin = getTargetMargin(tlocus);
		// fake a Slocus by taking the x value from the Flow's CloudToken
		this.line.setEndPoints(
				flowCloud.getView().getNode().getSweetX()[2],
				flowCloud.getView().sweetSpotYProperty(), 
					state.getView().getSweetXCenter(Locus.NEUTRAL), 
					state.getView().sweetSpotYProperty(), margin);
	
		init1(arrowPoly);
		if (direction == CanvasConnectorManager.FlowDirection.In) {
			((MultiLine) this.line).arrowToggle(flowCloud.isBiflow());
		}
	}
	
	public Arrow(CanvasConnectorManager canvasConnectorManager,
			ValueSource source, ValueTarget target, 
			CanvasConnectorManager.Locus slocus, CanvasConnectorManager.Locus tlocus, double[] arrowPoly) {
		this(canvasConnectorManager, source, target, slocus, tlocus, null, null, arrowPoly, null, null);
	}
		
	public Arrow(CanvasConnectorManager canvasConnectorManager,
			ValueSource source, ValueTarget target, 
			CanvasConnectorManager.Locus slocus, CanvasConnectorManager.Locus tlocus,
			CanvasConnectorManager.FlowDirection direction, 
			CanvasCurve line, double[] arrowPoly, String sphantomId, String tphantomId) {

		this.canvasConnectorManager = canvasConnectorManager;
		this.arrowPoly = arrowPoly;
		// Computed before init so that the inbred adjustment at the end of construction can use
		// it.
		this.inbred = inbredCheck(source, target);
		// Null is passed as the direction, so the head created later takes its fill from the line
		// color instead of the flow colors.
		init(source, target, slocus, tlocus, null, line);

		double margin = getTargetMargin(tlocus);

		// If either phantom id is missing, both end points come from the source's own getEndPoints
		// lookup.
		if (sphantomId == null || tphantomId == null)
			this.resetPhantoms();
		else {
			// The array holds source x, source y, target x, target y, in the order setEndPoints
			// takes them.
			NumberBinding[] edge = new NumberBinding[4];
			// An empty id means the end attaches to the component's own node, and its phantom id
			// property is taken from that node.
			if (sphantomId == "") {
				edge[0] = source.getSweetXCenter(slocus);
				edge[1] = source.getSweetYCenter();
				psource = source.getView().getNode().phantomId;
			} else {
				@SuppressWarnings("rawtypes") 
				ViewToken xtoken = source.getView().getPhantom(sphantomId);
				psource = xtoken.phantomId;
				edge[0] = source.getView().getSweetXCenter(slocus, xtoken);
				edge[1] = source.getView().getSweetYCenter(xtoken);
			}
			// A headless target takes the phantom-token branch even when the id is empty.
			if (tphantomId == "" && !target.isHeadless()) {
				edge[2] = target.getSweetXCenter(tlocus);
				edge[3] = target.getSweetYCenter();
				ptarget = target.getView().getNode().phantomId;
			} else {
				@SuppressWarnings("rawtypes")
				ViewToken xtoken = target.getView().getPhantom(tphantomId);
				ptarget = xtoken.phantomId;
				edge[2] = target.getView().getSweetXCenter(tlocus, xtoken);
				edge[3] = target.getView().getSweetYCenter(xtoken);
			}
			// The last argument tells the curve that both ends are the same component.
			this.line.setEndPoints(edge[0], edge[1], edge[2], edge[3], margin, source == target);
		}
		if (inbred)
			this.line.adjustLine();
		init1(arrowPoly);
	}
	
	/**
	 * Stores the ends and loci, then either creates a curve (connector arrows get a MultiLine in
	 * Line connect mode, otherwise a QCurve) or restyles a supplied one with the width for its
	 * kind. A default color is set only when the curve has none.
	 */
	private void init(ValueSource source, Targetable target, 
			CanvasConnectorManager.Locus slocus, CanvasConnectorManager.Locus tlocus, 
			CanvasConnectorManager.FlowDirection direction, CanvasCurve line) {
		
		this.source = source;
		this.target = target;
		this.slocus = slocus;
		this.tlocus = tlocus;
		this.direction = direction;
		sourceView = source.getView();
		if (line == null) {
			this.line = !conArrow ? new MultiLine(conArrow)
					: (canvasConnectorManager.canvas.getMainApp().getUserPrefs().getConnectMode() == UserPrefs.ConnectMode.Line)
						 ? new MultiLine(conArrow) : new QCurve(QCurve.StrokeColorx);
		} else {
			this.line = line;
			this.line.setStrokeWidth(conArrow ? CanvasCurve.TermStrokeWidth : CanvasCurve.FlowStrokeWidth);
		}
		if (this.line.colorProperty().get() == null)
			this.line.setColor(conArrow ? CanvasCurve.StrokeColorx : CanvasCurve.StrokeColor);
		this.line.setConnectManager(canvasConnectorManager);
		
		// Keeps the MultiLine arrow toggle in step with later biflow changes of an inflow's source
		// flow.
		if (!conArrow && direction == CanvasConnectorManager.FlowDirection.In) {
			((NMFlow) source).biflowProperty().addListener(
				(ChangeListener<Boolean>)
					(obvb, oldb, newb) -> { ((MultiLine) this.line).arrowToggle(newb); });
		}
	}

	/**
	 * Links the curve back to this arrow before the head is built. The first update is deferred
	 * with runLater so that it runs after layout, and later updates follow every curve change. The
	 * listeners need sourceView and target, so init must have run first.
	 */
	private void init1(double[] arrowPoly) {
		line.setArrowHead(this);
		arrowHead = new ArrowHead(line.colorProperty(), arrowPoly);
		
		// Update the head once laid out and whenever the line changes.
		Platform.runLater(() -> update());
		line.setLastChangeListener((obv) -> { update(); });
		
		canvasConnectorManager.canvas.getMainApp().arrowStateProperty().addListener(arrowStateListener);
		sourceView.arrowOnProperty().addListener(componentListener);
		target.arrowOnProperty().addListener(componentListener);

		// The curve's group goes first, so the head is drawn above it.
		this.getChildren().addAll(this.line.getGroup(), this.arrowHead);
	}

	public ArrayList<Bead> getBeadList() {
		return line.getBeadList();
	}
	
	public void disconnect() {
		canvasConnectorManager.canvas.remove(this);
	}
	
	/**
	 * Gives the gap left at the target end. A FLOW locus gives 10; otherwise the target's class is
	 * looked up in turn in bigger (20), biggest (30) and none (0), falling back to 10. For
	 * example, a target whose class is listed in biggest, at a NEUTRAL locus, gets 30.
	 */
	double getTargetMargin(CanvasConnectorManager.Locus tlocus) {
		return tlocus == Locus.FLOW ? 10.0 :
			Arrays.asList(CanvasConnectorManager.bigger).contains(target.getClass()) ? 20 :
			Arrays.asList(CanvasConnectorManager.biggest).contains(target.getClass()) ? 30 :
				Arrays.asList(CanvasConnectorManager.none).contains(target.getClass()) ? 0 : 10.0;		
	}
	
	void setColor(Color c) {
		line.colorProperty().set(c);
	}
	
	/**
	 * Sends the curve behind the components so it is not hidden under them, then raises every bead
	 * circle from the connector manager so the beads stay above all lines.
	 */
	void update() {
		arrowHead.update();
		// assure lines not over the components, so visible.
		this.line.toBack(); 
		// keep the beads on top of the line
		for (Bead m : canvasConnectorManager.getBeadList()) {
			m.circle.toFront();
		}
	}
	
	void setLineDashes(Double... dashes) {
		line.setLineDashes(dashes);
	}
	
	public MultiLine getMultiLine() {
		// Returns null when the curve is a QCurve.
		return (line instanceof MultiLine) ? (MultiLine) line : null;
	}
	
	public QCurve getQCurve() {
		return (line instanceof QCurve) ? (QCurve) line : null;
	}
		
	/**
	 * Starts from the polygon points passed in. Flow arrows color the head by direction (NegCol
	 * for Out, PosCol for In); others bind its fill to the curve color. A right mouse press opens
	 * the curve's color selection.
	 */
	class ArrowHead extends Polygon {
		Rotate rz;		
		public ArrowHead(ObjectProperty<Color> stroke, double[] arrowPoly) {
			super(arrowPoly);
			if (direction != null) {
				this.setFill(direction == CanvasConnectorManager.FlowDirection.Out
						? CanvasConnectorManager.NegCol : CanvasConnectorManager.PosCol);
				if (direction == CanvasConnectorManager.FlowDirection.In) {
					if (!((NMFlow) source).isBiflow()) this.setVisible(false);
					this.visibleProperty().bind(((NMFlow) source).biflowProperty());
				}
			} else {
				this.setFill(stroke.get());
				fillProperty().bind(stroke);
			}
			this.setOnMousePressed(event -> {
				if (event.isSecondaryButtonDown())
					line.selectColor();
			});
			rz = new Rotate();
			rz.setAxis(Rotate.Z_AXIS);
			getTransforms().addAll(rz);
		}
		
		/**
		 * Moves the polygon origin to the first point of the curve's last short segment and
		 * rotates it about Z by that segment's angle plus 90 degrees. For example, with points
		 * (0,0) and (0,10), atan2(10,0) is 90 degrees, so the rotation is 180.
		 */
		public void update() {
			Point2D[] pp = line.littleLine();
			this.setTranslateX(pp[0].getX());
			this.setTranslateY(pp[0].getY());
			double theta = Math.toDegrees(Math.atan2(
					pp[1].getY() - pp[0].getY(), 
					pp[1].getX() - pp[0].getX() ));
			rz.setAngle(theta + 90);
		}
	}

	
	public Locus getSLocus() {
		return slocus;
	}

	public Locus getTLocus() {
		return tlocus;
	}

	/**
	 * @return the source
	 */
	public ValueSource getSource() {
		return source;
	}

	/**
	 * @return the target
	 */
	public Targetable getTarget() {
		return target;
	}
	
	public String getPSource() {
		// Returns null when no phantom property was set.
		return psource==null ? null : psource.get();
	}
	public String getPTarget() {
		return ptarget==null ? null : ptarget.get();
	}
	
	public void setSelected(boolean what) {
		this.line.setSelected(what);
	}
	
	@Override @XmlTransient
	public void toBack() {
		// Also sends the curve to the back within this group, so the head stays in front of it.
		super.toBack();
		this.line.toBack();
	}
	
	@Override
	public String toString() {
		// The target locus is appended only when it is not NEUTRAL, for example "<a -> b, FLOW>".
		return tlocus == Locus.NEUTRAL ? 	String.format("<%s -> %s>", source, target)
		: String.format("<%s -> %s, %s>", source, target, tlocus);
	}

	/**
	 * Builds a copy attached to replicated components. Each end is mapped through the replica map
	 * and falls back to the original when it has no mapping; a non-ValueTarget target is replaced
	 * by the flow's cloud for this direction. The curve is duplicated, and the constructor
	 * matching the arrow's kind is used.
	 */
	public Arrow duplicate(
		Map<NMComponent<?>, NMComponent<?>> replica) {
		@SuppressWarnings("unchecked")
		ValueSource source = (ValueSource) NMComponent.mapValue(this.source, replica);
		if (source == null) source = this.source;
		Targetable target = this.target instanceof ValueTarget
			? (ValueTarget) NMComponent.mapValue((ValueTarget) this.target, replica)
			: ((NMFlow) source).getCloudFor(direction);
		if (target == null) target = this.target;
		Arrow arrow;
		CanvasCurve line = this.line.duplicate();

		if (this.target instanceof ValueTarget) {
			arrow = new Arrow(this.canvasConnectorManager, 
					source, (ValueTarget) target, this.slocus, this.tlocus, this.direction, 
					line, this.arrowPoly, this.psource.get(), this.ptarget.get());
		} else {
			arrow = new Arrow(this.canvasConnectorManager, 
					(FlowCompToken) ((NMFlow) source).getView().getNode(), 
					(CloudToken) target, this.direction, line, this.arrowPoly);
		}
		// Copied after construction, because each constructor sets the flag its own way.
		arrow.conArrow = this.conArrow;
		return arrow;
	}
	
	/**
	 * Replaces both phantom id properties and rebinds the curve ends from the source's
	 * getEndPoints result, whose key holds the source and target phantom ids and whose value holds
	 * the four end-point bindings.
	 */
	public void resetPhantoms() {
		NumberBinding[] edge=null;
		StringProperty[] phantoms1;
		Pair<StringProperty[], NumberBinding[]> pp = 
				source.getEndPoints(slocus, tlocus, (ValueTarget) target);
		edge = pp.getValue();
		phantoms1 = pp.getKey();
		psource = phantoms1[0];
		ptarget = phantoms1[1];
		line.setEndPoints(edge[0], edge[1], edge[2], edge[3], getTargetMargin(tlocus), source == target);
	}

	public void nudge(double dx, double dy) {
		line.translate(dx, dy);
	}

	/**
	 * @param conArrow
	 *            the conArrow to set
	 */
	public void setConArrow(Boolean conArrow) {
		this.conArrow = conArrow;
	}

	/**
	 * @return whether this is a connector arrow
	 */
	public Boolean isConArrow() {
		return conArrow;
	}

	public CanvasConnectorManager.FlowDirection getDirection() {
		return direction;
	}

	public void setCanvasConnectorManager(
			CanvasConnectorManager canvasConnectorManager2) {
		this.canvasConnectorManager = canvasConnectorManager2;
	}
	
	private boolean inbredCheck(ValueSource source, ValueTarget target) {
		// Only a state feeding a flow can be inbred; it counts when that state is the flow's
		// current in or out state.
		if (source instanceof NMState && target instanceof NMFlow) {
			NMFlow flow = (NMFlow) target;
			if (source.equals(flow.outFlowProperty().get()) ||
					source.equals(flow.inFlowProperty().get())) {
				return true;
			}
		}
		return false;
	}
}
