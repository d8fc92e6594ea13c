/**
 * JAXB bindings for XMILE v1.0 documents. Every element of a XMILE file lives in the XMILE
 * namespace, so elements declared here without one are read in that namespace too.
 */
@XmlSchema(namespace = Xmile.NS, elementFormDefault = XmlNsForm.QUALIFIED)
package nova.mac.migrate.xmile.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
