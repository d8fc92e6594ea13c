/*
 * Binds a connection element, keeping its from and to attribute values as plain strings.
 */
package nova.migrate.xmile.schema;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "connection", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
public final class ConnectionElement {

	@XmlAttribute
	private String from;

	@XmlAttribute
	private String to;

}
