/*
 * Readable and assignable value provider; both operations may throw ScriptException.
 */
package MIRITO.comp.util;

import javax.script.ScriptException;

public interface Settable extends ValueProvider
{
	public Object set(Object value) throws ScriptException;
	public Object get() throws ScriptException;
}
