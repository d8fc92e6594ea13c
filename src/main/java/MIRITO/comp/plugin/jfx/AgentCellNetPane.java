package MIRITO.comp.plugin.jfx;

import MIRITO.comp.plugin.PL_Raster3D;
import MIRITO.comp.plugin.jfx.util.ArrowMaker;
import MIRITO.display.JNSFXPanelFX;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.StringExpression;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.Sphere;
import javafx.scene.text.Text;
import javafx.util.Duration;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Common base of the grid, agent and network panels: the grid geometry (square, hexagonal or
 * cubic), the records that tie model cells, agents and nodes to their shapes, and the machinery
 * that draws, moves, removes and finds them. Positions in records are grid units; toXLoc/toYLoc
 * turn them into pixels.
 */
public abstract class AgentCellNetPane extends JNSFXPanelFX {

	/**
	 * For a hexagon whose vertices lie at distance s from its centre, the inner radius is s *
	 * Root32: with s = 10 it is about 8.66.
	 */
	public static double Root3 = Math.sqrt(3), Root32 = Root3 / 2;

	protected int rows, cols, planes;
	protected double unit;
	protected double width, height;
	protected int idCtr = 0;

	// hexagonal grids: orientation, side h/2, inner radius r, width a=2r, b=2*unit, bb=1.5*unit,
	// bh=unit, and the column (uwd) and row (uht) steps
	protected Orientation orient;
	protected boolean hex = false;
	protected double h, r, a, b, bb, bh, uwd, uht;
	protected int hrows, hcols;

	protected boolean randomColor = false;
	private HashMap<Integer, Color> randomColors = new HashMap<>();
	private Tooltip tip;
	private boolean tipOn = false;

	public AgentCellNetPane(StringExpression qname, String caption, int rows, int cols, double unit,
			double width, double height, int seqNo, int levNo) {
		this(qname, caption, rows, cols, 1, unit, width, height, seqNo, levNo);
	}

	public AgentCellNetPane(StringExpression qname, String caption, int rows, int cols, double unit,
			int seqNo, int levNo) {
		this(qname, caption, rows, cols, 1, unit, 0, 0, seqNo, levNo);
	}

	public AgentCellNetPane(StringExpression qname, String caption, int rows, int cols, int planes,
			double unit, int width, int height, int seqNo, int levNo) {
		this(qname, caption, rows, cols, planes, unit, (double) width, (double) height, seqNo, levNo);
	}

	private AgentCellNetPane(StringExpression qname, String caption, int rows, int cols, int planes,
			double unit, double width, double height, int seqNo, int levNo) {
		super(qname, caption, seqNo, levNo);
		this.rows = rows;
		this.cols = cols;
		this.planes = planes;
		this.unit = unit;
		this.width = width;
		this.height = height;
		// The hex row and column counts start as the grid's counts.
		hrows = rows;
		hcols = cols;
		// A filter runs before the shapes' own handlers, so the tooltip follows the mouse even
		// over shapes that consume moves.
		addEventFilter(MouseEvent.MOUSE_MOVED, this::showTip);
	}

	// ---- ids and the hex lattice ------------------------------------------------------------

	public static String idMaker(int row, int col) {
		return MIRITO.comp.Cell.coordsToId(row, col);
	}

	public static String idMaker(int row, int col, int plane) {
		return PL_Raster3D.idMaker(row, col, plane);
	}

	public static Integer[] idToCoords(String id) {
		return MIRITO.comp.Cell.idToCoords(id);
	}

	/** In a hexagonal lattice only the cells whose row plus column is even exist. */
	public static boolean hexCheck(int row, int col) {
		// Example: (1, 3) exists and (1, 2) does not. In a row, neighbours are two columns apart,
		// and the next row is offset by one column.
		return (row + col) % 2 == 0;
	}

	public Hexagon createHexagon(int row, int col, double unit, Color fill) {
		Hexagon hx = new Hexagon(row, col, unit, orient);
		hx.setFill(fill);
		return hx;
	}

	// ---- hooks ------------------------------------------------------------------------------

	protected abstract boolean isUseCell();

	protected abstract boolean isUseAgent();

	/**
	 * These hooks return null here, and callers treat null as "no such objects". populate and kill
	 * need getCircles and getIdToAgent overridden.
	 */
	public ColorPair[] getAColors() { return null; }

	public Color[] getCColors() { return null; }

	public Map<Integer, AgentRec> getIdToAgent() { return null; }

	public Group getCircles() { return null; }

	public Map<String, Cell> getIdToCell() { return null; }

	public Map<String, HexCell> getIdToHexCell() { return null; }

	public HexCell getEIdToHexCell(double x, double y) { return null; }

	/** Pixel centre of the hexagon holding grid point (x,y); null for square grids. */
	public Double[] getEIdToHexCenter(double x, double y) { return null; }

	public Map<String, Cell3D> getIdToCell3D() { return null; }

	/** Drops an agent from the initial (user-placed) agents. */
	public void aBucketRemove(int id) {}

	public double getScale() { return 1; }

	public boolean doToolTip() { return false; }

	// ---- agents -----------------------------------------------------------------------------

	public AgentRec createAgentRec(int id, double x, double y, boolean wrapped, double colorIdx, double r,
			Double theta, boolean hex) {
		return new AgentRec(id, x, y, wrapped, colorIdx, r, theta, hex);
	}

	public AgentRec3D createAgentRec3D(int id, double x, double y, double z, boolean wrapped, double colorIdx,
			double r, double theta, double phi) {
		return new AgentRec3D(id, x, y, z, wrapped, colorIdx, r, theta, phi);
	}

	public AgentRec getAgentRec(int id) {
		Map<Integer, AgentRec> m = getIdToAgent();
		return m == null ? null : m.get(id);
	}

	/** An initial agent as saved by the panel (keys id, cx, cy, colorIdx, r). */
	public AgentRec objToAgentRec(ScriptObjectMirror o) {
		// Each key must hold a number. The pane's own hex flag is used and theta is 0.
		return new AgentRec(((Number) o.getMember("id")).intValue(), ((Number) o.getMember("cx")).doubleValue(),
				((Number) o.getMember("cy")).doubleValue(), false, ((Number) o.getMember("colorIdx")).doubleValue(),
				((Number) o.getMember("r")).doubleValue(), 0.);
	}

	/** Draws the agents as circles and registers them; FX thread. */
	public void populate(Collection<? extends AgentRec> recs) {
		for (AgentRec ar : recs)
			populateOne(ar, new Circle(ar.toXLoc(), ar.toYLoc(), ar.r, ar.color()));
	}

	public void populateOne(AgentRec ar, Circle c) {
		ar.circle = c;
		getCircles().getChildren().add(c);
		getIdToAgent().put(ar.id, ar);
	}

	/** Draws the agents as spheres and registers them; FX thread. */
	public void populate3D(Collection<? extends AgentRec3D> recs) {
		for (AgentRec3D ar : recs) {
			ar.sphere = new Sphere(ar.r);
			ar.update0();
			getCircles().getChildren().add(ar.sphere);
			getIdToAgent().put(ar.id, ar);
		}
	}

	/** Removes the agents' shapes and records; FX thread. */
	public void kill(Collection<Integer> ids) {
		for (Integer id : ids) {
			// The record is removed even when it has no shape. A missing id is skipped.
			AgentRec ar = getIdToAgent().remove(id);
			if (ar != null && ar.node() != null)
				getCircles().getChildren().remove(ar.node());
		}
	}

	// ---- finding what is under the mouse ----------------------------------------------------

	public <T> void objectFinder(MouseEvent e, Collection<T> objs, Consumer<T> onHit) {
		objectFinder(e, objs, onHit, null);
	}

	/** Calls onHit with the first object whose shape holds the mouse point, else onMiss. */
	public <T> void objectFinder(MouseEvent e, Collection<T> objs, Consumer<T> onHit, Consumer<MouseEvent> onMiss) {
		T hit = find(e, objs);
		if (hit != null)
			onHit.accept(hit);
		else if (onMiss != null)
			onMiss.accept(e);
	}

	private <T> T find(MouseEvent e, Collection<T> objs) {
		if (objs == null)
			return null;
		for (T o : objs) {
			Node n = o instanceof AgentRec ? ((AgentRec) o).node() : o instanceof Cell ? ((Cell) o).shape
					: o instanceof NetNode ? ((NetNode) o).circle : null;
			// Shapes not in a scene are skipped, and the mouse point is turned into each shape's
			// own coordinates. The first hit in the collection's order wins.
			if (n != null && n.getScene() != null && n.contains(n.sceneToLocal(e.getSceneX(), e.getSceneY())))
				return o;
		}
		return null;
	}

	private void showTip(MouseEvent e) {
		if (!doToolTip())
			return;
		String s = null;
		// Priority: agent, then network node, then square or hex cell, then 3D box.
		AgentRec ar = find(e, getIdToAgent() == null ? null : getIdToAgent().values());
		if (ar != null)
			s = String.format("Agent %d (%.2f, %.2f)", ar.id, ar.cx, ar.cy);
		NetNode nn = this instanceof NetPanel ? find(e, ((NetPanel) this).getIdToNNode().values()) : null;
		if (s == null && nn != null)
			s = "Node " + nn.id + (nn.label != null ? ": " + nn.label : nn.colorSpec != null ? ": " + nn.colorSpec
					: String.format(": %.3f", nn.colorIdx / getScale() + ((NetPanel) this).getLo()));
		Cell c = find(e, getIdToCell() == null ? null : getIdToCell().values());
		if (c == null)
			c = find(e, getIdToHexCell() == null ? null : getIdToHexCell().values());
		if (s == null && c != null)
			s = c.id + ": " + (isUseCell() && c.colorSpec != null ? c.colorSpec : String.format("%.3f", c.colorIdx / getScale()));
		Node pick = e.getPickResult() == null ? null : e.getPickResult().getIntersectedNode();
		if (s == null && pick instanceof Box && getIdToCell3D() != null)
			for (Cell3D c3 : getIdToCell3D().values())
				if (c3.box == pick)
					s = c3.id + String.format(": %.3f", c3.colorIdx / getScale());
		// tipOn tracks whether the tooltip is installed, so it is installed once and uninstalled
		// only when nothing is under the mouse.
		if (s == null) {
			if (tipOn)
				Tooltip.uninstall(this, tip);
			tipOn = false;
			return;
		}
		if (tip == null)
			tip = new Tooltip();
		tip.setText(s);
		if (!tipOn)
			Tooltip.install(this, tip);
		tipOn = true;
	}

	private Color colorOf(Color[] colors, double idx) {
		if (!randomColor)
			return colorPick(colors, idx);
		// random colors stand in for the palette, one per color index
		return randomColors.computeIfAbsent((int) Math.floor(idx),
				k -> Color.hsb(new Random().nextDouble() * 360, 0.7, 0.9));
	}

	// ---- nested types -----------------------------------------------------------------------

	public enum Orientation { FLAT, POINTY }

	/** An agent: position in grid units, color (index or spec), radius in pixels. */
	public class AgentRec {
		public int id;
		/**
		 * ix, iy, ir and icolorIdx keep the initial state; toMap writes both the initial and the
		 * current values.
		 */
		public double cx, cy, colorIdx, icolorIdx, r, ir, ix, iy;
		public String colorSpec;
		public Double theta;
		public boolean wrapped, hex;
		public Circle circle;

		public AgentRec(int id, double cx, double cy, boolean wrapped, double colorIdx, double r, Double theta,
				boolean hex) {
			this(id, cx, cy, wrapped, r, theta, hex);
			this.colorIdx = icolorIdx = colorIdx;
			// The spec is taken from the palette, or is black when there is no palette.
			colorSpec = getAColors() == null ? "#000000" : toWeb(colorPick(getAColors(), colorIdx));
		}

		public AgentRec(int id, double cx, double cy, boolean wrapped, String colorSpec, double r, Double theta,
				boolean hex) {
			this(id, cx, cy, wrapped, r, theta, hex);
			this.colorSpec = colorSpec;
		}

		public AgentRec(int id, double cx, double cy, boolean wrapped, double colorIdx, double r, double theta) {
			this(id, cx, cy, wrapped, colorIdx, r, theta, AgentCellNetPane.this.hex);
		}

		private AgentRec(int id, double cx, double cy, boolean wrapped, double r, Double theta, boolean hex) {
			this.id = id;
			this.cx = ix = cx;
			this.cy = iy = cy;
			this.wrapped = wrapped;
			this.r = ir = r;
			this.theta = theta;
			this.hex = hex;
		}

		public void next(double x, double y, boolean wrapped, double colorIdx, double r) {
			cx = x; cy = y; this.wrapped = wrapped; this.colorIdx = colorIdx; this.r = r;
		}

		public void next(double x, double y, boolean wrapped, String colorSpec, double r) {
			cx = x; cy = y; this.wrapped = wrapped; this.colorSpec = colorSpec; this.r = r;
		}

		public double toXLoc() {
			Double[] c = hex ? getEIdToHexCenter(cx, cy) : null;
			// On a hex grid the hexagon's centre is used when one is found. Otherwise the value is
			// grid units times unit: cx 2.5 with unit 20 gives 50 px.
			return c != null ? c[0] : cx * unit;
		}

		public double toYLoc() {
			Double[] c = hex ? getEIdToHexCenter(cx, cy) : null;
			return c != null ? c[1] : cy * unit;
		}

		Color color() {
			return isUseAgent() ? Color.web(colorSpec) : colorPick(getAColors(), colorIdx);
		}

		Node node() { return circle; }

		/** Moves to the current state at once; FX thread. */
		public void update0() {
			if (circle == null) return;
			circle.setCenterX(toXLoc());
			circle.setCenterY(toYLoc());
			circle.setRadius(r);
			circle.setFill(color());
		}

		/** Adds the move to the timeline; a wrapped agent jumps. FX thread. */
		public void update(Timeline t, int ms) {
			// A wrapped agent jumps to its new place instead of being animated across the pane.
			if (circle == null || wrapped) {
				update0();
				return;
			}
			// The fill changes at once; only the position and radius are animated over ms.
			circle.setFill(color());
			t.getKeyFrames().add(new KeyFrame(Duration.millis(ms), new KeyValue(circle.centerXProperty(), toXLoc()),
					new KeyValue(circle.centerYProperty(), toYLoc()), new KeyValue(circle.radiusProperty(), r)));
		}

		/** Next agent color on click; past the last color the agent is removed. */
		public void rotate() {
			ColorPair[] cs = getAColors();
			int i = 0;
			while (cs != null && i < cs.length - 1 && cs[i + 1].key <= colorIdx) i++;
			if (cs == null || i + 1 >= cs.length) {
				getCircles().getChildren().remove(node());
				getIdToAgent().remove(id);
				// The agent also leaves the initial agents, so it does not come back on the next
				// reset.
				aBucketRemove(id);
				return;
			}
			colorIdx = icolorIdx = cs[i + 1].key;
			colorSpec = toWeb(cs[i + 1].color);
			update0();
		}

		public Map<String, Object> toMap() {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", id);
			m.put("ix", ix);
			m.put("iy", iy);
			m.put("itheta", theta == null ? 0. : theta);
			m.put("cx", cx);
			m.put("cy", cy);
			m.put("colorIdx", colorIdx);
			m.put("icolorIdx", icolorIdx);
			m.put("colorSpec", colorSpec);
			m.put("r", r);
			m.put("ir", ir);
			return m;
		}
	}

	/** An agent in a cube of cells, drawn as a sphere centred on the cube. */
	public class AgentRec3D extends AgentRec {
		public double cz, iz, phi;
		public Sphere sphere;

		public AgentRec3D(int id, double cx, double cy, double cz, boolean wrapped, double colorIdx, double r,
				double theta, double phi) {
			// A 3D agent is never placed on a hex grid.
			super(id, cx, cy, wrapped, colorIdx, r, theta, false);
			this.cz = iz = cz;
			this.phi = phi;
		}

		public void next(double x, double y, double z, boolean wrapped, double colorIdx, double r) {
			next(x, y, wrapped, colorIdx, r);
			cz = z;
		}

		@Override
		Node node() { return sphere; }

		private double[] loc() {
			// Centres the raster on the origin: with cols 10 and unit 20, cx 5 gives x 0 and cx 0
			// gives -100.
			return new double[] { (cx - cols / 2.0) * unit, (cy - rows / 2.0) * unit, (cz - planes / 2.0) * unit };
		}

		@Override
		public void update0() {
			if (sphere == null) return;
			double[] p = loc();
			sphere.setTranslateX(p[0]);
			sphere.setTranslateY(p[1]);
			sphere.setTranslateZ(p[2]);
			sphere.setRadius(r);
			sphere.setMaterial(new PhongMaterial(color()));
		}

		@Override
		public void update(Timeline t, int ms) {
			if (sphere == null || wrapped) {
				update0();
				return;
			}
			double[] p = loc();
			sphere.setMaterial(new PhongMaterial(color()));
			t.getKeyFrames().add(new KeyFrame(Duration.millis(ms), new KeyValue(sphere.translateXProperty(), p[0]),
					new KeyValue(sphere.translateYProperty(), p[1]), new KeyValue(sphere.translateZProperty(), p[2]),
					new KeyValue(sphere.radiusProperty(), r)));
		}
	}

	/** A square cell: its shape and its color index (or color spec). */
	public class Cell {
		public String id;
		public Double colorIdx;
		public String colorSpec;
		protected Shape shape;

		public Cell(Rectangle rect, int row, int col, double colorIdx) {
			this(rect, idMaker(row, col), colorIdx);
		}

		public Cell(Rectangle rect, String id, double colorIdx) {
			this((Shape) rect, id, colorIdx);
		}

		protected Cell(Shape shape, String id, Double colorIdx) {
			this.shape = shape;
			this.id = id;
			this.colorIdx = colorIdx;
		}

		public void setColorIdx(Double colorIdx) {
			this.colorIdx = colorIdx;
			// The spec is cleared so the index, not an old spec, shows in the tooltip.
			colorSpec = null;
			shape.setFill(colorOf(getCColors(), colorIdx));
		}

		public void setColorSpec(String colorSpec) {
			this.colorSpec = colorSpec;
			shape.setFill(Color.web(colorSpec));
		}

		/** Next cell color on click, wrapping after the last. */
		public void rotate() {
			// Whole steps, wrapping after the last: with 4 colors, index 3.6 becomes 0.
			setColorIdx((Math.floor(colorIdx) + 1) % getCColors().length);
		}
	}

	public class HexCell extends Cell {
		public HexCell(Hexagon hx, String id, double colorIdx) {
			super(hx, id, colorIdx);
		}

		public HexCell(Hexagon hx, String id, String colorSpec) {
			// Only records the spec; the hexagon's fill is not set here.
			super(hx, id, 0.);
			this.colorSpec = colorSpec;
		}

		public boolean contains(double x, double y) {
			return ((Hexagon) shape).contains1(x, y);
		}

		public String getId() { return id; }
	}

	/** A cube cell of a 3D raster. */
	public class Cell3D {
		public String id;
		public double colorIdx, alpha = 1;
		protected Box box;

		public Cell3D(Box box, String id, int colorIdx) {
			this.box = box;
			this.id = id;
			// Needs getCColors ready during construction. A change to alpha takes effect only on
			// the next setColorIdx.
			setColorIdx(colorIdx);
		}

		public void setColorIdx(double colorIdx) {
			this.colorIdx = colorIdx;
			Color c = colorOf(getCColors(), colorIdx);
			box.setMaterial(new PhongMaterial(Color.color(c.getRed(), c.getGreen(), c.getBlue(), alpha)));
		}
	}

	/** A hexagon centred on its lattice cell; row and col are the doubled lattice coordinates. */
	public static class Hexagon extends Polygon {
		public int row, col;

		public Hexagon(int row, int col, double size, Orientation orient) {
			this.row = row;
			this.col = col;
			setId(idMaker(row, col));
			// size is the distance from the centre to a vertex; hs and rs are half of it and the
			// inner radius.
			double hs = size / 2, rs = size * Root32;
			if (orient == Orientation.POINTY) {
				getPoints().addAll(-rs, -hs, 0., -size, rs, -hs, rs, hs, 0., size, -rs, hs);
				// With size 10, column 0 is at x 8.66 and column 2 at 25.98. The step of 17.32 is
				// one hexagon width, taken over two columns.
				setTranslateX(size * (Root32 + col * Root32));
				// Rows are 1.5 * size apart, so row 1 column 1 sits between columns 0 and 2 of row
				// 0.
				setTranslateY(size * (1 + row * 1.5));
			} else {
				getPoints().addAll(-hs, -rs, hs, -rs, size, 0., hs, rs, -hs, rs, -size, 0.);
				// Flat hexagons swap the roles: each column steps 1.5 * size in x and each row
				// steps one inner radius in y.
				setTranslateX(size * (1 + col * 1.5));
				setTranslateY(size * (Root32 + row * Root32));
			}
		}

		/** Whether the point, in the parent's coordinates, is inside. */
		public boolean contains1(double x, double y) {
			// The vertices surround (0, 0), so the layout and translate offsets are removed first.
			// Scale and rotation are not taken into account.
			return contains(new Point2D(x - getLayoutX() - getTranslateX(), y - getLayoutY() - getTranslateY()));
		}
	}

	/** A network node drawn as a circle (with a label in population mode) in its cell pane. */
	public class NetNode {
		public int id, row, col;
		public double radius, colorIdx;
		public String colorSpec, label;
		public boolean mapping, popmode;
		protected Pane cell;
		protected Circle circle;
		protected Text text;
		protected ArrayList<ArrowMaker> arrowsIn = new ArrayList<>(), arrowsOut = new ArrayList<>();

		public NetNode(int id, Pane cell, int row, int col, double radius, boolean mapping, int colorIdx) {
			this(id, cell, row, col, radius, mapping, colorIdx, false);
		}

		public NetNode(int id, Pane cell, int row, int col, double radius, boolean mapping, String colorSpec) {
			this(id, cell, row, col, radius, mapping, 0, false);
			this.colorSpec = colorSpec;
			update();
		}

		public NetNode(int id, Pane cell, int row, int col, double radius, boolean mapping, int colorIdx,
				boolean popmode) {
			this.id = id;
			this.cell = cell;
			this.row = row;
			this.col = col;
			this.radius = radius;
			this.mapping = mapping;
			this.colorIdx = colorIdx;
			this.popmode = popmode;
			circle = new Circle(radius);
			// A StackPane centres the circle itself; in other panes the circle is placed at the
			// centre of a unit square.
			if (!(cell instanceof StackPane)) {
				circle.setCenterX(unit / 2);
				circle.setCenterY(unit / 2);
			}
			cell.getChildren().add(circle);
			if (popmode) {
				text = new Text();
				text.setTextOrigin(VPos.CENTER);
				text.setMouseTransparent(true);
				cell.getChildren().add(text);
			}
			update();
		}

		/**
		 * These only record the new state; update() redraws it.
		 */
		public void next(double c, double r) {
			colorIdx = c;
			radius = r;
		}

		public void next(String spec, double r) {
			colorSpec = spec;
			radius = r;
		}

		public void next(double c, double r, String label) {
			next(c, r);
			this.label = label;
		}

		/** Shows the current color, size and label; FX thread. */
		public void update() {
			circle.setRadius(radius);
			// Only valid in panes that implement NetPanel. A spec overrides the index.
			circle.setFill(colorSpec != null ? Color.web(colorSpec) : colorPick(((NetPanel) AgentCellNetPane.this).getNColors(), colorIdx));
			if (text != null) {
				text.setText(label == null ? "" : label);
				if (!(cell instanceof StackPane))
					text.setX(unit / 2 - text.getLayoutBounds().getWidth() / 2);
				// With its origin at the vertical centre, text at 0 sits in the middle of a
				// StackPane.
				text.setY(cell instanceof StackPane ? 0 : unit / 2);
			}
		}

		public void addArrowIn(ArrowMaker a) { arrowsIn.add(a); }

		public void addArrowOut(ArrowMaker a) { arrowsOut.add(a); }
	}

	/** What the arrows ask of a network panel. */
	public interface NetPanel {
		double getUnit();

		Map<Integer, ? extends NetNode> getIdToNNode();

		double getScale();

		boolean doToolTip();

		Color[] getNColors();

		default double getLo() { return 0; }
	}

	static String toWeb(Color c) {
		// Opacity is dropped; red 1.0, green 0.5, blue 0 give "#ff8000".
		return String.format("#%02x%02x%02x", (int) Math.round(c.getRed() * 255), (int) Math.round(c.getGreen() * 255),
				(int) Math.round(c.getBlue() * 255));
	}
}
