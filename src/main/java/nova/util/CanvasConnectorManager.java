/*
 * Keeps two registries of arrows on one canvas: flow arrows, keyed by flow and direction, and
 * value arrows, keyed by source, target and target locus. The add methods reuse a registered arrow
 * where one fits, and otherwise build a new Arrow. They then apply dashes, selection, and arrow
 * and bead visibility from the main app's current states before placing the arrow on the canvas.
 * Removal disconnects arrows, and only removeConnection with all set also drops them from the
 * registry. initConnections rebuilds both registries from saved connections by resolving names in
 * the current capsule.
 */
package nova.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMBarChart;
import nova.model.components.NMCommand;
import nova.model.components.NMComponent;
import nova.model.components.NMDiscreteState;
import nova.model.components.NMEvent;
import nova.model.components.NMFlow;
import nova.model.components.NMGraph;
import nova.model.components.NMHistogram;
import nova.model.components.NMScatterChart;
import nova.model.components.NMState;
import nova.model.components.NMTable;
import nova.project.NMCapsule;
import nova.project.NMCapsule.NMConnection;
import nova.util.CanvasCurve.Bead;
import nova.view.CanvasController;
import nova.view.components.util.CloudToken;
import nova.view.components.util.FlowCompToken;
import nova.view.components.util.PinPoint;
import nova.view.components.util.Targetable;
import nova.view.components.util.ValuePoint;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;

/**
 * Keeps track of the arrows drawn between components on a canvas.
 */
public class CanvasConnectorManager
{
	public static final Color NegCol = Color.RED;
	public static final Color PosCol = Color.BLACK;
	/**
	 * Dash pattern given to arrows of negative connections; the empty Solid pattern draws an
	 * unbroken line.
	 */
	public static final Double[] Dashes = new Double[] { 8d };
	public static final Double[] Solid = new Double[] {};

	CanvasController canvas;

	/**
	 * Flow arrows, at most one per direction of a flow. They are kept apart from the value-arrow
	 * map, so getAllConnections and getSelecteds never return them, while getBeadList and
	 * deselectAll walk both maps.
	 */
	private HashMap<NMFlow, EnumMap<FlowDirection, Arrow>> flowToConnector = new HashMap<>();
	/* maps (source, target, target locus) to its arrow */
	private HashMap<Triple<ValueSource, Targetable, Locus>, Arrow> connectors = new HashMap<>();

	public CanvasConnectorManager(CanvasController canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Keeps the stored arrow for this flow and direction if the state is at either end of it, and
	 * otherwise replaces it with a new arrow in the larger arrowShape1. Either way the arrow is
	 * passed to canvas.add.
	 */
	public void addFlowConnection(NMFlow flow, NMState state, FlowDirection direction)
	{
		EnumMap<FlowDirection, Arrow> connectionPair;
		Arrow arrow;
		if ((connectionPair = flowToConnector.get(flow)) != null)
		{
			arrow = connectionPair.get(direction);
			if (arrow != null && (state.equals(arrow.getSource()) || state.equals(arrow.getTarget())))
			{
				// keep the existing arrow
			} else
			{
				arrow = new Arrow(this, flow, state, direction, arrowShape1);
				connectionPair.put(direction, arrow);
			}
		} else
		{
			EnumMap<FlowDirection, Arrow> newpair = new EnumMap<>(FlowDirection.class);
			flowToConnector.put(flow, newpair);
			arrow = new Arrow(this, flow, state, direction, arrowShape1);
			newpair.put(direction, arrow);
		}
		canvas.add(arrow);
		flow.getView().getNode().toFront(); // Elevates Flow over Arrow
		state.getView().getNode().toFront(); // Elevates State over Arrow
	}

	/**
	 * Uses the same reuse rule, keyed by the token's model flow. Only a newly built arrow has its
	 * beads set to match the main app's bead state.
	 */
	public void addFlowConnection(FlowCompToken flow, CloudToken cloud, FlowDirection direction)
	{
		EnumMap<FlowDirection, Arrow> connectionPair;
		Arrow arrow;
		if ((connectionPair = flowToConnector.get(flow.getModel())) != null)
		{
			arrow = connectionPair.get(direction);
			if (arrow != null && (cloud.equals(arrow.getSource()) || cloud.equals(arrow.getTarget())))
			{
				// keep the existing arrow
			} else
			{
				arrow = new Arrow(this, flow, cloud, direction, arrowShape1);
				for (CanvasCurve.Bead bead : arrow.getBeadList())
				{
					bead.setVisible(canvas.getMainApp().getBeadState() == MainApp.BeadState.ON);
				}
				connectionPair.put(direction, arrow);
			}
		} else
		{
			EnumMap<FlowDirection, Arrow> newpair = new EnumMap<>(FlowDirection.class);
			flowToConnector.put(flow.getModel(), newpair);
			arrow = new Arrow(this, flow, cloud, direction, arrowShape1);
			for (CanvasCurve.Bead bead : arrow.getBeadList())
			{
				bead.setVisible(canvas.getMainApp().getBeadState() == MainApp.BeadState.ON);
			}
			newpair.put(direction, arrow);
		}
		canvas.add(arrow);
		flow.toFront();
		cloud.toFront();
	}

	/**
	 * Removes a flow connector and returns its target if that is a state
	 * 
	 * @param flow
	 * @param direction
	 * @return the target state, or null
	 */
	public NMState removeFlowConnection(NMFlow flow, FlowDirection direction)
	{
		EnumMap<FlowDirection, Arrow> connectionPair;
		if ((connectionPair = flowToConnector.get(flow)) == null)
			return null;
		Arrow arrow = connectionPair.get(direction);
		// The arrow leaves the canvas but stays in flowToConnector. Only an NMState target is
		// returned, so a cloud target or a missing arrow gives null.
		canvas.remove(arrow);
		Object kept;
		kept = arrow == null ? null : arrow.getTarget();
		if (kept instanceof NMState)
		{
			return (NMState) kept;
		}
		return null;
	}

	/**
	 * An arrow already registered under the same (source, target, target locus) key is taken off
	 * the canvas first, so the new one replaces it both in the map and on screen.
	 */
	public void addAll(Collection<Arrow> arrows)
	{
		for (Arrow arrow : arrows)
		{
			ValueSource source = arrow.getSource();
			Targetable target = arrow.getTarget();
			Triple<ValueSource, Targetable, Locus> key = new Triple<>(source, target, arrow.getTLocus());
			Arrow a;
			if ((a = connectors.get(key)) != null)
			{
				canvas.getChildren().remove(a);
			}
			if (source.getView().isSelected() && target.isSelected())
			{
				arrow.line.setSelected(true);
				canvas.addSeletedBeads(arrow.line.getBeadList());
			}
			// Because && binds before ||, the arrow shows when the arrow state is ON, or when it
			// is HILITE and either end has its arrow flag on; otherwise it is hidden.
			arrow.setVisible(canvas.getMainApp().getArrowState() == MainApp.ArrowState.ON || canvas.getMainApp().getArrowState() == MainApp.ArrowState.HILITE
					&& (source.getView().isArrowOn() || target.isArrowOn()));
			for (Bead bead : arrow.getBeadList())
			{
				bead.setVisible(canvas.getMainApp().getBeadState() == MainApp.BeadState.ON);
			}
			connectors.put(key, arrow);
			if (!canvas.getChildren().contains(arrow))
			{
				// Index 0 is the bottom of the canvas's children, so arrows draw beneath the
				// components they join.
				canvas.add(arrow, 0);
			}
		}
	}

	public void addConnection(ValueSource s, ValueTarget t)
	{
		addConnection(s, t, Locus.NEUTRAL, Locus.NEUTRAL, false, null);
	}

	public void addConnection(ValueSource s, ValueTarget t, Locus tlocus)
	{
		addConnection(s, t, Locus.NEUTRAL, tlocus == null ? Locus.NEUTRAL : tlocus, false, null);
	}

	public void addConnection(ValueSource s, ValueTarget t, Locus tlocus, boolean isNegative)
	{
		addConnection(s, t, Locus.NEUTRAL, tlocus == null ? Locus.NEUTRAL : tlocus, isNegative, null);
	}

	/**
	 * Returns without effect on any null argument or on a source outside the current capsule. Uses
	 * the passed arrow, else the one registered under (s, t, tlocus). It builds a new one only
	 * when both are absent and the pair is not a flow and its own state. slocus is not part of the
	 * key, so calls differing only in slocus share one arrow.
	 */
	public void addConnection(ValueSource s, ValueTarget t, Locus slocus, Locus tlocus, boolean isNegative, Arrow arrow)
	{
		if (s == null || t == null || slocus == null || tlocus == null)
			return;
		NMCapsule capsule = s.getCapsule();
		if (!capsule.equals(canvas.getMainApp().getCurrentCapsule()))
			return;
		Triple<ValueSource, Targetable, Locus> key = new Triple<>(s, t, tlocus);
		Arrow arrow1 = arrow;
		if (arrow1 == null && (arrow1 = connectors.get(key)) == null)
		{
			if (isInbred(s, t))
				return;
			arrow1 = new Arrow(this, s, t, slocus, tlocus, arrowShape);
		} else
		{
			arrow1.resetPhantoms();
		}
		// The line style is reapplied on every call, so a repeat call with a different isNegative
		// switches an existing arrow between dashed and solid.
		arrow1.setLineDashes(isNegative ? Dashes : Solid);
		if (s.getView().isSelected() && t.getView().isSelected())
		{
			arrow1.line.setSelected(true);
			canvas.addSeletedBeads(arrow1.line.getBeadList());
		}
		arrow1.setVisible(canvas.getMainApp().getArrowState() == MainApp.ArrowState.ON || canvas.getMainApp().getArrowState() == MainApp.ArrowState.HILITE
				&& (s.getView().isArrowOn() || t.getView().isArrowOn()));
		for (Bead bead : arrow1.getBeadList())
		{
			bead.setVisible(canvas.getMainApp().getBeadState() == MainApp.BeadState.ON);
		}
		connectors.put(key, arrow1);
		if (!canvas.getChildren().contains(arrow1))
		{
			canvas.add(arrow1, 0);
			canvas.requestLayout();
		}
	}

	/**
	 * Only value arrows are disconnected, and their map entries remain, so a later addConnection
	 * with the same key finds and reuses them.
	 */
	public void clear()
	{
		for (Arrow arrow : connectors.values())
		{
			arrow.disconnect();
		}
	}

	/**
	 * Disconnects every arrow that starts or ends at the given point.
	 * 
	 * @param component
	 */
	public void disconnect(ValuePoint component)
	{

		// Matches the component as source or as target, in any locus; the entries stay in the map.
		for (Triple<ValueSource, Targetable, Locus> key : connectors.keySet())
		{
			if (key.left.equals(component) || (key.center.equals(component)))
			{
				Arrow arrow = connectors.get(key);
				arrow.disconnect();
			}
		}
	}

	public void removeConnection(ValueSource s, ValueTarget t)
	{
		removeConnection(s, t, false);
	}

	public void removeConnection(ValueSource s, ValueTarget t, Locus tlocus)
	{
		if (s == null || t == null)
			return;
		Triple<ValueSource, Targetable, Locus> key = new Triple<>(s, t, tlocus);
		Arrow arrow;
		if ((arrow = connectors.get(key)) != null)
		{
			arrow.disconnect();
		}
	}

	/**
	 * Disconnects every arrow from s to t, whatever its locus. If all is set,
	 * the arrows are also dropped from the record.
	 * 
	 * @param s
	 * @param t
	 * @param all
	 */
	public void removeConnection(ValueSource s, ValueTarget t, boolean all)
	{
		if (s == null || t == null)
			return;
		// The explicit iterator allows entries to be removed during the loop. The arrow is fetched
		// before iter.remove so it can still be disconnected.
		Iterator<Triple<ValueSource, Targetable, Locus>> iter = connectors.keySet().iterator();
		while (iter.hasNext())
		{
			Triple<ValueSource, Targetable, Locus> key = iter.next();
			if (key.left.equals(s) && key.center.equals(t))
			{
				Arrow arrow = connectors.get(key);
				if (all)
					iter.remove();
				arrow.disconnect();
			}
		}
	}

	public ArrayList<Bead> getBeadList()
	{
		ArrayList<Bead> list = new ArrayList<>();
		for (Arrow arrow : connectors.values())
		{
			list.addAll(arrow.getBeadList());
		}
		for (EnumMap<FlowDirection, Arrow> pair : flowToConnector.values())
		{
			for (Arrow arrow1 : pair.values())
			{
				if (arrow1 != null)
					list.addAll(arrow1.getBeadList());
			}
		}
		return list;
	}

	/**
	 * True when the source is a flow and the target is the state held in that flow's inFlow or
	 * outFlow property; addConnection then builds no arrow.
	 */
	private boolean isInbred(ValueSource s, ValueTarget t)
	{
		if (s instanceof NMFlow && t instanceof NMState)
		{
			NMFlow flow = (NMFlow) s;
			return t.equals(flow.outFlowProperty().get()) || t.equals(flow.inFlowProperty().get());
		}
		return false;
	}

	/**
	 * Reads the canvas children rather than the maps, so flow arrows and unregistered arrows are
	 * included.
	 */
	public ArrayList<Arrow> getLiveConnections()
	{
		ArrayList<Arrow> list = new ArrayList();
		for (Node node : canvas.getChildren())
		{
			if (node instanceof Arrow)
			{
				list.add((Arrow) node);
			}
		}
		return list;
	}

	/**
	 * Returns a live view of the value-arrow map rather than a copy; flow arrows are not included.
	 */
	public Collection<Arrow> getAllConnections()
	{
		return connectors.values();
	}

	/**
	 * Both registries are emptied first; arrows already on the canvas are not removed here.
	 */
	public void initConnections(ObservableList<NMConnection> connections)
	{
		connectors.clear();
		flowToConnector.clear();
		Object target;
		for (NMConnection conn : connections)
		{
			ValueSource s = (ValueSource) NMComponent.pointFromName(conn.source, canvas.getMainApp(),
					canvas.getMainApp().getCurrentCapsule());
			target = null;
			/** IF CONNECTION IS FLOW BASED, LOOK FOR THE MATCHING CLOUD **/
			if (conn.conArrow != null && !conn.conArrow) // FLOW BASED
			{
				// A flow-based target is named after the source plus a direction. For example,
				// source F1 with direction Out matches F1_#Out# or F1_Out and yields the flow's
				// Out cloud.
				for (FlowDirection direction : FlowDirection.values())
				{
					if (s instanceof NMFlow
							&& (conn.target.equals(conn.source + "_#" + direction + "#") || conn.target.equals(conn.source + "_" + direction)))
					{
						target = ((NMFlow) s).getCloudFor(direction);
						break;
					}
				}
			} else
			/** OTHERWISE THE TARGET IS STRAIGHTFORWARD **/
			{
				target = (ValueTarget) NMComponent.pointFromName(conn.target, canvas.getMainApp(), canvas.getMainApp().getCurrentCapsule());
			}
			if (target == null && conn.conArrow != null && !conn.conArrow)
			/**
			 * FALLBACK: NO CLOUD MATCHES, SO THE TARGET IS THE STATE OF THAT NAME
			 **/
			{
				target = NMComponent.pointFromName(conn.target, canvas.getMainApp(), canvas.getMainApp().getCurrentCapsule());
			}
			if (s == null || target == null)
				continue;
			if (conn.mline != null)
			/**
			 * set the mid line's arrow flag to match the connection (true when
			 * conArrow is unset) and reinitialize the line
			 **/
			{
				conn.mline.setConArrow(conn.conArrow == null ? true : conn.conArrow);
				conn.mline.init();
			}
			/**
			 * now create the arrow which owns that middle line
			 **/
			if (conn.conArrow != null && !conn.conArrow) // FLOW TARGET...
			{
				Arrow arrow;
				// A non-state target must be a cloud, and the source's view node is then cast to
				// the flow token.
				if (target instanceof NMState) // ... INDIRECT -> STATE
				{
					arrow = new Arrow(this, (NMFlow) s, (NMState) target, conn.direction, conn.mline, arrowShape1);
				} else // ... DIRECT -> CLOUD
				{
					arrow = new Arrow(this, (FlowCompToken) s.getView().getNode(), (CloudToken) target, conn.direction, conn.mline,
							arrowShape1);
				}
				// Placed on the canvas and sent to the back so it sits under the tokens.
				canvas.add(arrow);
				arrow.toBack();

				EnumMap<FlowDirection, Arrow> associated;
				// An existing direction map is extended, so both directions of one flow share one
				// EnumMap.
				if ((associated = flowToConnector.get((NMFlow) s)) == null)
				{
					associated = new EnumMap<>(FlowDirection.class);
				}
				associated.put(conn.direction, arrow);
				flowToConnector.put((NMFlow) s, associated);
			} else
			/**
			 * ... OTHERWISE IT'S A STANDARD VALUE TARGET
			 **/
			{
				// Built from the saved middle line, or from the saved qcurve when there is none.
				// addConnection then registers and shows it, or drops it if either saved locus is
				// null.
				Arrow arrow = new Arrow(this, s, (ValueTarget) target, conn.slocus, conn.tlocus, conn.direction,
						conn.mline == null ? conn.qcurve : conn.mline, arrowShape, conn.psource, conn.ptarget);
				addConnection(s, (ValueTarget) target, conn.slocus, conn.tlocus, false, arrow);
			}
		}
	}

	public CanvasController getCanvas()
	{
		return canvas;
	}

	public List<Arrow> getSelecteds()
	{
		return connectors.values().stream().filter(a -> a.line.isSelected()).collect(Collectors.toList());
	}

	public void deselectAll()
	{
		connectors.values().stream().forEach(a -> a.line.setSelected(false));
		for (EnumMap<FlowDirection, Arrow> pair : flowToConnector.values())
		{
			for (Arrow arrow1 : pair.values())
			{
				if (arrow1 != null)
					arrow1.line.setSelected(false);
			}
		}
	}

	/**
	 * hashCode and equals call methods on all three parts, so none may be null. The hash shifts
	 * left by 16 and center by 8, and overflow simply wraps.
	 */
	static class Triple<T, U, V>
	{
		T left;
		U center;
		V right;

		public Triple(T left, U center, V right)
		{
			this.left = left;
			this.center = center;
			this.right = right;
		}

		@Override
		public int hashCode()
		{
			return (left.hashCode() << 16) + (center.hashCode() << 8) + right.hashCode();
		}

		@Override
		public String toString()
		{
			return String.format("[%s,%s,%s]", left, center, right);
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Triple<?, ?, ?>))
				return false;
			return left.equals(((Triple<?, ?, ?>) o).left) && center.equals(((Triple<?, ?, ?>) o).center)
					&& right.equals(((Triple<?, ?, ?>) o).right);
		}
	}

	static class Pair<T, U>
	{
		T left;
		U right;

		public Pair(T left, U right)
		{
			this.left = left;
			this.right = right;
		}

		public boolean equals(Object o)
		{
			if (!(o instanceof Pair<?, ?>))
				return false;
			return left.equals(((Pair<?, ?>) o).left) && right.equals(((Pair<?, ?>) o).right);
		}

		@Override
		public int hashCode()
		{
			return (left.hashCode() << 16) + right.hashCode();
		}

		@Override
		public String toString()
		{
			return String.format("[%s,%s]", left, right);
		}
	}

	/**
	 * Serves as the direction key of the flow-arrow map; its names also form the saved target
	 * names that initConnections matches.
	 */
	public static enum FlowDirection
	{
		Out, In
	}

	/**
	 * Forms part of the value-arrow key, so one source can reach one target through several
	 * arrows, one per target locus.
	 */
	public static enum Locus
	{
		NEUTRAL, FLOW, STOCK, SCATTERX, SCATTERY
	}

	static final Class<?>[] biggest = new Class<?>[] { NMTable.class, NMGraph.class, NMScatterChart.class, NMBarChart.class, NMHistogram.class };
	static final Class<?>[] bigger = new Class<?>[] { NMCommand.class, NMEvent.class, NMState.class, NMDiscreteState.class };
	static final Class<?>[] none = new Class<?>[] { PinPoint.class };
	/**
	 * Arrowhead for value arrows; arrowShape1, larger in every value, is used for flow arrows.
	 */
	public static double[] arrowShape = new double[]
	{ 0, -10, 5, 0, -5, 0 };
	public static double[] arrowShape1 = new double[]
	{ 0, -12, 7, 0, -7, 0 };

}
