package MIRITO.comp.util;

/**
 * <tt>MIRITOFrame</tt> interface for window objects that expose a canvas
 *
 */
public  interface MIRITOFrame {
  /**
   * The return type is Object, so callers must cast to the concrete canvas type they expect.
   */
  public Object getCanvas();
}
