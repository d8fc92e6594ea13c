/*
 * Describes a titled, identified JavaFX node that takes listeners mapping a String to type U.
 */
package MIRITO.display.jfx;

import java.util.function.Function;

import javafx.scene.Node;

public interface InputPane<U>{

	public Node getPane();

	public void addListener(Function<String,U> call);

	public String getTitle();

	public String getMyId();
	
}
