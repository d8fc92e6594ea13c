/*
 * Contract for a named component holding a wrapper string and numeric entries.
 */
package MIRITO.comp;

import javax.script.ScriptException;

public interface MultiInput
{
	void setWrapper(String wrapper);
	String getWrapper();

	/**
	 * Declared to throw ScriptException, so callers must handle script failures.
	 */
	void setEntry(String entry, Double val) throws ScriptException;
	String getName();
}
