/*
 * Maps the view section of an XMILE model onto Java objects for reading diagram layout. A View
 * holds page attributes and one mixed list, viewObjects, whose element names decide the class JAXB
 * creates for each child, and all entries share ViewObject's styling attributes. Stocks, flows and
 * auxiliaries become VComponent subclasses with position, size and a name cleaned on read by
 * Xmile.Clean. Styles and the remaining widget kinds are kept as placeholder objects from Specs.
 */
package nova.mac.migrate.xmile.jaxb;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This is a simplistic treatment of views for the purpose of handling nova's
 * migration to xmile.
 */

@XmlType(name = "view", namespace = Xmile.NS)
public class View {
	public static class VConnector extends ViewObject {
		@XmlAttribute
		public Integer uid;
		@XmlAttribute
		public String color;
		@XmlAttribute
		public Double x;
		@XmlAttribute
		public Double y;
		@XmlElement
		public String from;
		@XmlElement
		public String to;
	}

	public static class VStock extends VComponent {
	}

	/**
	 * Adds the flow's path: the pt children of a pts wrapper, in document order, each with its x
	 * and y attributes.
	 */
	public static class VFlow extends VComponent {
		static class Pt {
			@XmlAttribute
			public Double x;
			@XmlAttribute
			public Double y;
		}

		@XmlElementWrapper(name = "pts", namespace = Xmile.NS)
		@XmlElement(name = "pt", namespace = Xmile.NS)
		public ArrayList<Pt> pts;
	}

	public static class VAux extends VComponent {
	}

	public static class VComponent extends ViewObject {
		/**
		 * Xmile.Clean rewrites the name through NVUtil.cleanName when reading and leaves it
		 * unchanged when writing.
		 */
		@XmlJavaTypeAdapter(Xmile.Clean.class)
		@XmlAttribute
		public String name;
		@XmlAttribute
		public Double x;
		@XmlAttribute
		public Double y;
		@XmlAttribute
		public Double width;
		@XmlAttribute
		public Double height;
		@XmlAttribute
		public String label_side;
		@XmlAttribute
		public String label_angle;

		/**
		 * Returns the cleaned name, or null when the name attribute was absent.
		 */
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Base of every entry in viewObjects; its attributes stay strings except z_index, so sizes and
	 * colors are not parsed here.
	 */
	public static class ViewObject {
		@XmlAttribute
		public String border_width;
		@XmlAttribute
		public String border_color;
		@XmlAttribute
		public String border_style;
		@XmlAttribute
		public String font_family;
		@XmlAttribute
		public String font_style;
		@XmlAttribute
		public String font_weight;
		@XmlAttribute
		public String text_decoration;
		@XmlAttribute
		public String text_align;
		@XmlAttribute
		public String vertical_text_align;
		@XmlAttribute
		public String font_color;
		@XmlAttribute
		public String text_background;
		@XmlAttribute
		public String font_size;
		@XmlAttribute
		public String padding;
		@XmlAttribute
		public String color;
		@XmlAttribute
		public String background;
		@XmlAttribute
		public Integer z_index;
	}

	@XmlAttribute
	public Double page_width;
	@XmlAttribute
	public Double page_height;
	@XmlAttribute
	public String page_sequence;
	@XmlAttribute
	public String page_orientation;
	@XmlAttribute
	public Boolean show_pages;

	/**
	 * The element name selects the class: aux, flow and stock give typed components, and style
	 * gives Specs.Style. Every other listed name, connector included, becomes Specs.Bogus, which
	 * keeps only the shared attributes and raw child content. List order follows the document.
	 */
	@XmlElements({
			@XmlElement(name = "aux", type = VAux.class, namespace = Xmile.NS),
			@XmlElement(name = "flow", type = VFlow.class, namespace = Xmile.NS),
			@XmlElement(name = "stock", type = VStock.class, namespace = Xmile.NS),
			@XmlElement(name = "connector", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "style", type = Specs.Style.class, namespace = Xmile.NS),
			@XmlElement(name = "graphics_frame", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "graphical_input", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "button", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "annotation", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "text_box", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "knob", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "lamp", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "stacked_container", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "model_view", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "switch", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "slider", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "alias", type = Specs.Bogus.class, namespace = Xmile.NS),
			@XmlElement(name = "numeric_display", type = Specs.Bogus.class, namespace = Xmile.NS) })
	public ArrayList<ViewObject> viewObjects;
}
