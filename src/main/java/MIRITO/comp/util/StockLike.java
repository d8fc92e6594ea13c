/*
 * Contract for objects accepting incoming and outgoing Flow attachments, which may throw
 * ScriptException.
 */
package MIRITO.comp.util;

import MIRITO.comp.Flow;

import javax.script.ScriptException;

public interface StockLike {

	void addInFlow(Flow flow) throws ScriptException;

	void addOutFlow(Flow flow) throws ScriptException;

	boolean isNonNeg();

}
