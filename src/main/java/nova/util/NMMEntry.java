/*
 * Contract for entries holding a boolean flag and an identifier, bindable to a MultiEntry.
 */
package nova.util;

import MIRITO.display.jfx.MultiEntry;

public interface NMMEntry {
	public abstract void setFlag(boolean flag);
	public abstract boolean getFlag();
	public abstract Object getIdent();
	public abstract void bindWith(MultiEntry partner);
}
