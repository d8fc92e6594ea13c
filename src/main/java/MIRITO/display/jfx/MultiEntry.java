/*
 * Marks any item exposing a String id, such as those MultiPane lists.
 */
package MIRITO.display.jfx;

public interface MultiEntry{

	public String getId();
	
}
