/*
 * Describes a panel placed on the canvas grid: it reports sequence and level numbers, its JavaFX
 * Pane, a name and a moniker. Its optional hooks default to not fragile, an ignored host, null
 * properties, and a setPProperties that hands back its argument.
 */
package MIRITO.display;

import java.util.HashMap;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public interface JNCanvasPanel {

      public int getSeqNo();
      public int getLevNo();
      public Pane getNode();
      public String getCompName();
      public String getMoniker();

      public default boolean isFragile() { return false; }
      public default void setHost(AnchorPane host) {};
      public default HashMap<String, String> getPProperties() { return null; };
      public default HashMap<String, String> setPProperties(HashMap<String, String> properties) { return properties; };
}
