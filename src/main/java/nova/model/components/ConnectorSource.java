/*
 * A ValueSource that adds no members of its own.
 */
package nova.model.components;

import nova.view.components.util.ValueSource;

public interface ConnectorSource extends ValueSource {
}
