/*
 * Declares a source of values that can be read now through value() or at a parameter t through
 * valueAt(t), with at(t) as a plain alias.
 */
package MIRITO.comp.util;

import javax.script.ScriptException;

public interface ValueProvider extends Debugable {
  public abstract Object value() throws ScriptException;
  public abstract Object valueAt(double t);
  public default Object getExp() { return null; }
  public default Object at(double t) { return valueAt(t); }
}
