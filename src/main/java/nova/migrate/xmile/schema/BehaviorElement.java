/*
 * Binds the XMILE behavior element: one XMLtoSE settings block plus an inputs and an outputs
 * PortList, all in the XMILE v1.0 namespace.
 */
package nova.migrate.xmile.schema;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import nova.migrate.nova2.XMLtoSE;

@XmlType(name = "behavior", namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
public final class BehaviorElement {

	// elements

	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	private XMLtoSE settings;

	/**
	 * inputs and outputs share the PortList type; only the element name, taken from the field
	 * name, tells them apart.
	 */
	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	private PortList inputs;

	@XmlElement(namespace = "http://docs.oasis-open.org/xmile/ns/XMILE/v1.0")
	private PortList outputs;

	/**
	 *
	 * @return always false
	 */
	public final boolean isActive() {
		return settings == null ? false : false;
	}

}
