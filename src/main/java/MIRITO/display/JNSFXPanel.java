/*
 * Gives a Swing-embedded JavaFX panel a grid position, a name and a caption, and reports them
 * through the JNCanvasPanel getters; subclasses must supply initFX and getNode. The rest is static
 * helpers for subclasses that share no state. They convert JSON values into Java types and turn a
 * numeric level into a colour by blending between neighbouring stops. They also build those colour
 * stops from web colour strings, and walk a scene graph to print it or to find one node in it.
 */
package MIRITO.display;

import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.paint.Color;

import javax.json.JsonNumber;
import javax.json.JsonString;
import javax.json.JsonValue;

// ---- what does every panel want to know?
//      where it belongs in the grid,
//      who it is,
//      something we can show a human
public abstract class JNSFXPanel extends JFXPanel implements JNCanvasPanel {

      public int seqNo;
      public int levNo;
      public String name;
      public String caption;

      /**
       * Only stores the name, caption and grid position; no scene is built here, that is left to
       * initFX.
       */
      public JNSFXPanel(String n,String c,int s,int l) {
        name = n;
        caption = c;
        seqNo = s;
        levNo = l;
      }
      public abstract void initFX();

  /**
   * Wakes one thread, if any, waiting on this panel's monitor; it must be synchronized because
   * notify requires holding that monitor.
   */
  synchronized 
  public void notifyY() { notify();
  }

    // ---- implement JNCanvasPanel ---
  
  public int getSeqNo() { return seqNo; }
  public int getLevNo() { return levNo; }
  public String getCompName() { return name; }
  public String getMoniker() { return caption; }

  // ---------------------------------------------------------------------------------------------
  // ---------------------------------------------------------------------------------------------

  static public double wrap(double angle,double pi) {
    return (angle + pi) % pi;
  }
  
  /**
   * Only a JSON true gives true; false, null, numbers and strings all give false.
   */
  static protected boolean boolify(JsonValue v) { 
    return v.getValueType().equals(JsonValue.ValueType.TRUE); 
  }
  
  /**
   * Picks the conversion from the requested class. A value of the wrong JSON kind makes a cast
   * throw, which is caught and returned as null, and so does any class other than the four
   * handled. Boolean never fails, because anything but true becomes false.
   */
  static protected < T > T jsonToJava(JsonValue j, Class<T> expected) {
    try {
     if (expected.equals(Double.class)) return (T)((Double)(   ((JsonNumber)j).doubleValue()   ));
     // intValue can lose precision, so a JSON 2.7 becomes 2.
     if (expected.equals(Integer.class)) return (T)((Integer)(   ((JsonNumber)j).intValue()   ));
     if (expected.equals(String.class)) return (T)(   ((JsonString)j).getString()   );
     if (expected.equals(Boolean.class)) return (T)((Boolean)(   j.getValueType().equals(JsonValue.ValueType.TRUE)   ));
     return null;
    } catch (Exception e) { return null; }
  }

  // ---------------------------------------------------------------------------------------------

  static public Color colorPick(Color[] colors,Double level) {
    int loLevel = (int)Math.floor(level);
    if (loLevel >= colors.length-1) return colors[colors.length-1];
    else {
      double z = level - (double)loLevel;
      return colors[loLevel].interpolate(colors[loLevel+1], z);
    }
  }
  
  /**
   * Keys must rise through the array. A level below the first key gets the first colour, and a
   * level at or past the last key gets the last. For keys 0, 10 and 20, level 15 falls in the pair
   * at index 1.
   */
  static public Color colorPick(ColorPair[] colors,Double level) {
    int currentLevel = 0;
    if (level < colors[currentLevel].key) return colors[currentLevel].color;
    for(int i=0;i<colors.length-1;i++) { 
      if ((colors[i].key <= level) && (colors[i+1].key > level)) {
        // The blend fraction is the distance from the lower key, scaled by the gap to the
        // next key, so it stays in [0, 1).
        double z = (level - colors[i].key) / (colors[i+1].key - colors[i].key);
        return colors[i].color.interpolate(colors[i + 1].color,z);
      }
    }
    return colors[colors.length-1].color;
  }
   
  /**
   * A colour stop: key is the level at which color applies unblended.
   */
  static public class ColorPair {
    double key;
    Color color;
    public ColorPair(double key,Color color) {
      this.key = key; this.color = color;
    }
  }
   
  /**
   * Color.web throws IllegalArgumentException for a string it cannot parse, so one bad name fails
   * the whole conversion.
   */
  static protected Color[] stringToColor(String[] colorNames) {
    Color[] colors = new Color[colorNames.length];
    for(int i=0;i<colorNames.length;i++) colors[i] = Color.web(colorNames[i]);
    return colors;
  }
  
  /**
   * Pairs keys and names by index; the result's length follows colorNames, so colorKeys must be at
   * least as long.
   */
  static protected ColorPair[] stringToColor(Double[] colorKeys, String[] colorNames) {
    ColorPair[] colors = new ColorPair[colorNames.length];
    for(int i=0;i<colorNames.length;i++) colors[i] = new ColorPair(colorKeys[i], Color.web(colorNames[i]));
    return colors;
  }

  // ---------------------------------------------------------------------------------------------
  // ---- scene graph helpers --------------------------------------------------------------------
  // ---------------------------------------------------------------------------------------------

  static protected void showNodes(Parent p) { showNodes(p, 0); }

  /**
   * Prints the tree to standard output: each parent at its depth, its children below it prefixed
   * with "--", and each child's own subtree indented five more spaces.
   */
  static protected void showNodes(Parent p, int depth) {
    final ObservableList<Node> iter = p.getChildrenUnmodifiable();
    for (int i=0;i<depth;i++) System.out.print(" ");
    System.out.println(p);
    if (iter != null) {
      for (Node n: iter) {
        String s = n.getClass().getName();
        String sclasses = n.getStyleClass().toString();
        for (int i=0;i<depth;i++) System.out.print(" ");
        System.out.println("-- " + s + " :: " + sclasses);
        if (n instanceof Parent) showNodes((Parent) n, depth+5);
    } } }
  
  // be sloppy, assuming that style names are unique
  static protected Node findNode(Parent p, String nodeClass, String styleName) {
    Node rnode = null;
    if (p != null) {
      final ObservableList<Node> iter = p.getChildrenUnmodifiable();
      if (iter != null) {
        for (Node n: iter) {
          String s = n.getClass().getName();
          // Cuts a nested or anonymous class name back to its outer class, so such nodes match
          // under the outer name.
          if (s.contains("$")) s = s.substring(0,s.indexOf("$"));
          if (nodeClass.compareToIgnoreCase(s) == 0)
            if ((styleName == null)||(styleName.length() == 0)) rnode = n;
            else if (styleName.compareToIgnoreCase(n.getStyleClass().toString()) == 0) rnode = n;
          if (rnode != null) break;
          if (n instanceof Parent) {
            Node probe = findNode((Parent) n, nodeClass, styleName);
            if (probe != null) {
              rnode = probe;
              break;
          } }
    } } }
    return rnode;
  }
}
