/*
 * Works like the Swing-embedded panel but is itself a StackPane, so getNode returns the panel, and
 * its name is a StringExpression read at each getCompName call. It repeats the JSON, colour and
 * scene graph helpers, and its array colour pick returns the first colour for negative levels. It
 * adds ways to run code on the JavaFX application thread. Synch.schedule blocks the caller until
 * its Runnable has run there and rethrows what it threw, while Synch.go and runASAP run the code
 * at once on that thread and otherwise queue it and return.
 */
package MIRITO.display;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import javax.json.JsonNumber;
import javax.json.JsonString;
import javax.json.JsonValue;

// ---- what does every panel want to know?
//      where it belongs in the grid,
//      who it is,
//      something we can show a human
public abstract class JNSFXPanelFX extends StackPane implements JNCanvasPanel {

      public StringExpression qname;
      public String caption;
      public int seqNo;
      public int levNo;

      /**
       * The name is kept as an expression rather than copied, so later changes to it show up in
       * getCompName.
       */
      public JNSFXPanelFX(StringExpression n,String c,int s,int l) {
        qname = n;
        caption = c;
        seqNo = s;
        levNo = l;
      }
      
      public abstract void initFX();
  
  synchronized 
  public void notifyY() { notify();
  }

    // ---- implement JNCanvasPanel ---
  
  public int getSeqNo() { return seqNo; }
  public int getLevNo() { return levNo; }
  public String getCompName() { return qname.get(); }
  public String getMoniker() { return caption; }

  // ---------------------------------------------------------------------------------------------
  // ---------------------------------------------------------------------------------------------

  static public double wrap(double angle,double pi) {
    return (angle + pi) % pi;
  }
  
  static protected boolean boolify(JsonValue v) { 
    return v.getValueType().equals(JsonValue.ValueType.TRUE); 
  }
  
  /**
   * The panel is a StackPane, so it serves directly as its own display node.
   */
  public Pane getNode() { return (Pane)this; }
  
  static protected < T > T jsonToJava(JsonValue j, Class<T> expected) {
    try {
     if (expected.equals(Double.class)) return (T)((Double)(   ((JsonNumber)j).doubleValue()   ));
     if (expected.equals(Integer.class)) return (T)((Integer)(   ((JsonNumber)j).intValue()   ));
     if (expected.equals(String.class)) return (T)(   ((JsonString)j).getString()   );
     if (expected.equals(Boolean.class)) return (T)((Boolean)(   j.getValueType().equals(JsonValue.ValueType.TRUE)   ));
     return null;
    } catch (Exception e) { return null; }
  }

  // ---------------------------------------------------------------------------------------------

  static public Color colorPick(Color[] colors,Double level) {
    // Negative levels return the first colour. Otherwise the floor picks the lower stop: with five
    // colours, level 2.5 blends halfway from colors[2] to colors[3], and any level of 4 or more
    // returns colors[4].
    if (level < 0.0) return colors[0];
    Double dlo = (Double)Math.floor(level);
    int loLevel = dlo.intValue();
    if (loLevel >= (colors.length-1)) return colors[colors.length-1];
    else if (dlo == level) return colors[loLevel];
    else return colors[loLevel].interpolate(colors[loLevel+1], level-dlo);
  }
  
  /**
   * Same stop lookup as the array version but with explicit rising keys. For keys 0 and 100, level
   * 25 gives a blend of 0.25 toward the second colour.
   */
  static public Color colorPick(ColorPair[] colors,Double level) {
    int currentLevel = 0;
    if (level < colors[currentLevel].key) return colors[currentLevel].color;
    for(int i=0;i<colors.length-1;i++) { 
      if ((colors[i].key <= level) && (colors[i+1].key > level)) {
        double z = (level - colors[i].key) / (colors[i+1].key - colors[i].key);
        return colors[i].color.interpolate(colors[i + 1].color,z);
      }
    }
    return colors[colors.length-1].color;
  }

  static public class ColorPair {
    public double key;
    public Color color;
    public ColorPair(double key,Color color) {
      this.key = key; this.color = color;
    }
  }

  static protected Color[] stringToColor(String[] colorNames) {
    Color[] colors = new Color[colorNames.length];
    for(int i=0;i<colorNames.length;i++) colors[i] = Color.web(colorNames[i]);
    return colors;
  }
  
  static protected ColorPair[] stringToColor(Double[] colorKeys, String[] colorNames) {
    ColorPair[] colors = new ColorPair[colorNames.length];
    for(int i=0;i<colorNames.length;i++) colors[i] = new ColorPair(colorKeys[i], Color.web(colorNames[i]));
    return colors;
  }
  
  // ---------------------------------------------------------------------------------------------  

  public static class Synch {
    
    /**
     * The work to run on the FX thread; set once at construction.
     */
    private Runnable code;
    /**
     * Holds what the work threw on the FX thread, so schedule can rethrow it on the calling
     * thread.
     */
    private Throwable failure;
    
    public Synch(Runnable r) { code = r; }
    
    /**
     * Runs inline on the FX thread; otherwise it queues the work and returns at once without
     * waiting for it.
     */
    synchronized 
    public void go() {
      if (Platform.isFxApplicationThread()) {
        code.run();
      } else {
        Platform.runLater(() -> { code.run(); notifyX(); });
      }
    }
    
    // runs the code on the FX thread and waits until it has finished
    synchronized
    public void schedule() {
      // On the FX thread the code must run inline, since waiting there would block the very thread
      // that has to run the queued work.
      if (Platform.isFxApplicationThread()) {
        code.run();
      } else {
        // The caller still holds this monitor until wait releases it, and notifyX needs that
        // monitor too, so the wake-up cannot fire before the caller is waiting. The finally makes
        // sure the waiter is woken even when the work throws.
        Platform.runLater(() -> { try { code.run(); } catch (RuntimeException | Error t) { failure = t; } finally { notifyX(); } });
        try {
          wait();
        } catch (InterruptedException e) {}
        // What the code threw on the FX thread is rethrown here, so the caller fails instead of waiting for ever.
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
        if (failure instanceof Error) throw (Error) failure;
      }
    }

    synchronized
    public void notifyX() {
      notify();
    }
  } 
  
  /**
   * Runs r immediately on the FX thread; from any other thread it is queued and the caller
   * continues without waiting.
   */
  public static void runASAP(Runnable r) {
    if (Platform.isFxApplicationThread()) {
      r.run();
    } else {
      Platform.runLater(r);
    }    
  }
      
  // ---------------------------------------------------------------------------------------------
  // ---- scene graph helpers --------------------------------------------------------------------
  // ---------------------------------------------------------------------------------------------

  static protected void showNodes(Parent p) { showNodes(p, 0); }

  /**
   * Dumps the tree to standard output, indenting each nested parent five more spaces below the
   * line that names it.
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

  /**
   * Returns the first match in a depth first walk, testing each node before its children. The
   * class is compared by fully qualified name ignoring case, and the style name against the string
   * form of the whole style class list. A null parent or no match gives null.
   */
  public static Node findNode(Parent p, String nodeClass, String styleName) {
    final ObservableList<Node> iter;
    Node rnode = null;
    if (p != null) {
      iter = p.getChildrenUnmodifiable();
      if (iter != null) {
        for (Node n: iter) {
          String s = n.getClass().getName();
          // Anonymous and nested node classes are matched by the name of their outer class.
          if (s.contains("$")) s = s.substring(0,s.indexOf("$"));
          if (nodeClass.equalsIgnoreCase(s)) {
            if ((styleName == null)||(styleName.length() == 0)) rnode = n;
            else if (styleName.equalsIgnoreCase(n.getStyleClass().toString())) rnode = n;
          }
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
