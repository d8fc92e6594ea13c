/*
 * Binds a dimension: name and size attributes plus a list of elem children, each held as an
 * ElementItem with its own value attribute.
 */
package nova.migrate.xmile.schema;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "dimension", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
public final class DimensionElement {

	@XmlAttribute
	private String name; // dimension name

	@XmlAttribute
	private Integer size;

	/**
	 * Children must be named elem in the XMILE v1.0 namespace; when a dimension has none, this
	 * list is not created and stays null.
	 */
	@XmlElement(name = "elem", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	private ArrayList<DimensionElement.ElementItem> elements;

	public DimensionElement() {
	}

	private DimensionElement(String name, Integer size) {
	}

	@XmlType(name = "element", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	static final class ElementItem {

		@XmlAttribute
		private String value; // elem name

		public ElementItem() {
		}

		public ElementItem(String value) {
		}

	}

	/**
	 * Adds one ElementItem per string, in argument order, so three strings give a three-item list.
	 */
	private DimensionElement(String name, String... elements) {
		this.elements = new ArrayList<ElementItem>();
		for (String value : elements) {
			this.elements.add(new ElementItem(value));
		}
	}

}
