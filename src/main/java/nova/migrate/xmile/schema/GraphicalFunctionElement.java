/*
 * Binds a graphical function: x and y scale elements plus the x and y point data, which are kept
 * as raw element text and not parsed.
 */
package nova.migrate.xmile.schema;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "gf", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
public final class GraphicalFunctionElement {

	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	ScaleElement xScale;

	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	ScaleElement yScale;

	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	String xValues;

	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	String yValues;
}
