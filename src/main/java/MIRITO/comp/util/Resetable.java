/*
 * Declares a reset operation taking a Clock that may fail with ScriptException.
 */
package MIRITO.comp.util;

import MIRITO.Clock;

import javax.script.ScriptException;

/**
 * <tt>Resetable</tt> interface
 *
 */
public interface Resetable {
  public void reset(Clock clock) throws ScriptException;
}
