/*
 * Catch-all type for view items that have no class of their own: it keeps the shared view
 * attributes and collects every child element in extraElements.
 */
package nova.migrate.xmile.schema;

import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "bogus", namespace = "http://iseesystems.com/XMILE")
public final class BogusElement extends ViewElement.ViewAttributes {

	@XmlAnyElement(lax = true)
	private List<Object> extraElements;

}
