/*
 * Binds a view element: a few canvas attributes plus one ordered items list. The XmlElements
 * mapping fills that list by sending each child to a class chosen by its tag name. aux, flow and
 * stock become their ViewObject subclasses and style becomes StyleElement. Every other listed tag
 * shares BogusElement, so its content is kept but not interpreted. Each nested class here extends
 * ViewAttributes, which supplies the common title, colour, font and line attributes.
 */
package nova.migrate.xmile.schema;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "view", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
public final class ViewElement {

	///////////////////////////////////////////////////////////////////////////////////
	// @ATTRIBUTES

	@XmlAttribute
	private Double width;

	@XmlAttribute
	private Double height;

	@XmlAttribute
	private String type;

	@XmlAttribute
	private String background;

	@XmlAttribute
	private Boolean showGrid;

	///////////////////////////////////////////////////////////////////////////////////
	// @ELEMENTS

	@XmlElements({
			// Children keep their document order in items, whatever their type; a child whose tag
			// is not listed here is not added to items.
			@XmlElement(name = "aux", type = AuxElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"), @XmlElement(name = "flow", type = FlowElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"),
			@XmlElement(name = "stock", type = StockElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"),
			@XmlElement(name = "connector", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"), @XmlElement(name = "style", type = StyleElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"),
			@XmlElement(name = "graphics_frame", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"),
			@XmlElement(name = "graphical_input", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"), @XmlElement(name = "button", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"),
			@XmlElement(name = "annotation", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"), @XmlElement(name = "text_box", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"),
			@XmlElement(name = "knob", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"), @XmlElement(name = "lamp", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"),
			@XmlElement(name = "stacked_container", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"), @XmlElement(name = "model_view", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"),
			@XmlElement(name = "switch", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"), @XmlElement(name = "slider", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"),
			@XmlElement(name = "alias", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0"), @XmlElement(name = "numeric_display", type = BogusElement.class, namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	})
	public ArrayList<ViewAttributes> items;

	/**
	 * Base class for items. Each attribute binds by its field name as written, such as fontFamily
	 * or zIndex, and any attribute that is absent stays null.
	 */
	public static class ViewAttributes {

		@XmlAttribute
		private String title;

		@XmlAttribute
		private String caption;

		@XmlAttribute
		private String color;

		@XmlAttribute
		private String border;

		@XmlAttribute
		private String fill;

		@XmlAttribute
		private String fontFamily;

		@XmlAttribute
		private String fontStyle;

		@XmlAttribute
		private String fontWeight;

		@XmlAttribute
		private String fontSize;

		@XmlAttribute
		private String textAlign;

		@XmlAttribute
		private String textColor;

		@XmlAttribute
		private String lineWidth;

		@XmlAttribute
		private String lineStyle;

		@XmlAttribute
		private String shape;

		@XmlAttribute
		private String icon;

		@XmlAttribute
		private Integer zIndex;

	}

	/**
	 * Adds the name and position attributes shared by aux, stock and flow symbols.
	 */
	public static class ViewObject extends ViewAttributes {

		/**
		 * When read, the name passes through NameAdapter, which returns NVUtil.cleanName of the
		 * raw text; when written, it goes out unchanged. A read followed by a write can therefore
		 * change a name.
		 */
		@XmlJavaTypeAdapter(XmileDocument.NameAdapter.class)
		@XmlAttribute
		public String name;

		/**
		 * No names are given, so these bind to attributes literally called posX, posY, viewWidth
		 * and viewHeight.
		 */
		@XmlAttribute
		public Double posX;

		@XmlAttribute
		public Double posY;

		@XmlAttribute
		public Double viewWidth;

		@XmlAttribute
		public Double viewHeight;

		@XmlAttribute
		private String fillColor;

		@XmlAttribute
		private String borderColor;

		@Override
		public String toString() {
			return null;
		}

	}

	/**
	 * Aux and stock add no fields; giving each tag its own class lets code tell the two symbol
	 * kinds apart by type.
	 */
	public static final class AuxElement extends ViewObject {

	}

	public static final class StockElement extends ViewObject {
	}

	public static final class FlowElement extends ViewObject {

		/**
		 * The pt elements must sit inside a pts wrapper; a flow with no pts element leaves points
		 * null.
		 */
		@XmlElementWrapper(name = "pts", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
		@XmlElement(name = "pt", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
		public ArrayList<FlowElement.PointElement> points;

		/**
		 * Each point reads attributes named xPos and yPos, following its field names.
		 */
		static final class PointElement {

			@XmlAttribute
			public Double xPos;
			@XmlAttribute
			public Double yPos;
		}

	}

	/**
	 * Besides its attributes, this class takes text and note from child elements named after those
	 * fields, with no namespace given.
	 */
	public static final class ViewEntry extends ViewAttributes {

		@XmlAttribute
		private Integer number;

		@XmlAttribute
		private String label;

		@XmlAttribute
		private Double x;

		@XmlAttribute
		private Double y;

		@XmlElement
		private String text;

		@XmlElement
		private String note;

	}

}
