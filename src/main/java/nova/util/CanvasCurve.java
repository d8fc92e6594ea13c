/*
 * Defines the curve behind a canvas arrow: a drawn line with movable beads, shared styling
 * constants, and the operations arrows and the connector manager call on it, such as binding end
 * points and setting dashes, colour, selection and translation. Bead wraps a JavaFX Circle whose
 * style class follows its selected and visible flags. Its position is written and read as JAXB
 * attributes, and its moves become edits by calling initEdit before a drag and createMoveEdit
 * after it.
 */
package nova.util;

import java.util.ArrayList;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.ObjectProperty;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import nova.dependency.CanvasEdit;
import nova.dependency.Point;
import nova.view.components.NVComponent;

public interface CanvasCurve
{

	/**
	 * Selection wins over visibility when choosing a style class: bead_sel if selected, otherwise
	 * bead or bead_invisible by the visible flag. The circle and flags are XmlTransient, so only
	 * centerX and centerY are serialized.
	 */
	static class Bead
	{
		public @XmlTransient Circle circle;
		public @XmlTransient Boolean selected = false;
		public @XmlTransient Boolean visible = true;
		public @XmlTransient Point oldLoc = null;

		/**
		 * Only the positional constructor gives the circle the beadCol fill; this one leaves it at
		 * the origin for a later setter to place.
		 */
		public Bead()
		{
			circle = new Circle(beadRad);
			circle.getStyleClass().add("bead");
		}

		public Bead(double x, double y)
		{
			circle = new Circle(x, y, beadRad, beadCol);
			circle.getStyleClass().add("bead");
		}

		public void setSelected(Boolean selected)
		{
			this.selected = selected;
			// Raising the circle keeps a selected bead drawn above its siblings.
			circle.toFront();
			circle.getStyleClass().clear();
			circle.getStyleClass().add(selected ? "bead_sel" : (visible ? "bead" : "bead_invisible"));
		}

		public Boolean isSelected()
		{
			return selected;
		}

		public NumberBinding centerXProperty()
		{
			// Adding zero yields a read-only binding that follows the centre, so callers can bind
			// to it but cannot move the bead through it.
			return circle.centerXProperty().add(0);
		}

		public NumberBinding centerYProperty()
		{
			return circle.centerYProperty().add(0);
		}

		public void addEventFilter(EventType<MouseEvent> t, EventHandler<MouseEvent> h)
		{
			circle.addEventFilter(t, h);
		}

		public void addEventHandler(EventType<MouseEvent> t, EventHandler<MouseEvent> h)
		{
			circle.addEventHandler(t, h);
		}

		public void setCenterXY(double x, double y)
		{
			// The position is clamped here, unlike setCenterX and setCenterY, which take the value
			// as given.
			circle.setCenterX(NVComponent.clampX(x));
			circle.setCenterY(NVComponent.clampY(y));
		}

		@XmlAttribute(name = "centerX")
		public Double getCenterX()
		{
			return circle.getCenterX();
		}

		public void setCenterX(Double x)
		{
			circle.setCenterX(x);
		}

		@XmlAttribute(name = "centerY")
		public Double getCenterY()
		{
			return circle.getCenterY();
		}

		public void setCenterY(Double y)
		{
			circle.setCenterY(y);
		}

		@Override
		public String toString()
		{
			return String.format("[Bead %f,%f]", getCenterX(), getCenterY());
		}

		public void translate(double dx, double dy)
		{
			setCenterXY(getCenterX() + dx, getCenterY() + dy);
		}

		@XmlTransient
		public void setRadius(double r)
		{
			circle.setRadius(r);
		}

		public void setVisible(boolean a)
		{
			visible = a;
			circle.getStyleClass().clear();;
			if (a)
			{
				circle.getStyleClass().add(selected ? "bead_sel" : "bead");
			} else
			{
				circle.getStyleClass().add(selected ? "bead_sel" : "bead_invisible");
			}
		}

		public void initEdit()
		{
			// Must be called before createMoveEdit; otherwise the edit is built with a null start
			// point.
			this.oldLoc = new Point(circle.getCenterX(), circle.getCenterY());
		}

		public CanvasEdit.MoveEdit createMoveEdit()
		{
			return new CanvasEdit.BeadMoveEdit(this, oldLoc, new Point(circle.getCenterX(), circle.getCenterY()));
		}

		public Bead duplicate()
		{
			// Copies only the clamped position. The copy starts unselected and visible, with the
			// no-argument constructor's circle rather than the beadCol fill.
			Bead bead = new Bead();
			bead.setCenterXY(getCenterX(), getCenterY());
			return bead;
		}
	}

	final static double beadRad = 4;
	final static Color beadCol = Color.LIGHTYELLOW;
	final static Color beadCol_sel = Color.DARKGRAY;
	final static double TermStrokeWidth = 2.5;
	final static double FlowStrokeWidth = 4.5;
	final static Color dragCol = Color.LIGHTBLUE;
	/**
	 * RGB parts of StrokeColor, StrokeColor1 and StrokeColorx, respectively.
	 */
	static final int R = 75, G = 135, B = 203, R1 = 205, G1 = 100, B1 = 100, Rx = 255, Gx = 220, Bx = 220;
	static final Color StrokeColor = Color.rgb(R, G, B);
	static final Color StrokeColorx = Color.rgb(Rx, Gx, Bx);
	static final Color StrokeColor1 = Color.rgb(R1, G1, B1);
	final static Color beadStroke = StrokeColor.darker();

	public abstract ArrayList<Bead> getBeadList();

	public abstract Double getLastStartX();

	public abstract Double getLastStartY();

	public abstract Double getLastEndX();

	public abstract Double getLastEndY();

	public abstract Group getGroup();

	public abstract void init();

	public abstract Boolean isSelected();

	public abstract void setSelected(boolean selected);

	public abstract void selectColor();

	public abstract void setEndPoints(NumberBinding p_sx, NumberBinding p_sy, NumberBinding p_ex, NumberBinding p_ey, double off);

	public abstract void setEndPoints(NumberBinding p_sx, NumberBinding p_sy, NumberBinding p_ex, NumberBinding p_ey, double off, boolean autoAdjust);

	public abstract void setArrowHead(Arrow arrow1);

	public abstract void setStrokeWidth(Double value);

	public abstract void setLineDashes(Double... value);

	public abstract void setColor(Color color);

	public abstract void setConnectManager(CanvasConnectorManager cxManager);

	public abstract void setConArrow(Boolean bool);

	public abstract ObjectProperty<Color> colorProperty();

	public abstract void setLastChangeListener(InvalidationListener listener);

	public abstract Number lastLength();

	public abstract void toBack();

	public abstract void translate(double dx, double dy);

	public abstract CanvasCurve duplicate();

	public abstract javafx.geometry.Point2D[] littleLine();

	public abstract void adjustLine();

}
