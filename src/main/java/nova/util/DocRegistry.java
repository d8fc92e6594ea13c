/*
 * Tracks used names in one capsule by splitting each name into a base and an optional trailing
 * integer id, and keeping the used ids for each base. initialize seeds it from the capsule's
 * components, and registerNext issues a new base_id name after scrub drops ids no longer backed by
 * a capsule or clipboard object. isLegal is a separate check of names against keywords, primitive
 * names and an identifier pattern.
 */
package nova.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import nova.MainApp;
import nova.info.PrimopList;
import nova.model.components.NMComponent;
import nova.project.NMCapsule;

/**
 * Registry to manage Nameable names at the document level.
 */
public class DocRegistry {

  private static String[] keywordList = {"in", "abstract", "arguments", "boolean",
    "break", "byte", "case", "catch", "char", "class", "const", "continue",
    "debugger", "default", "delete", "do", "double", "else", "enum", "eval",
    "export", "extends", "false", "final", "finally", "float", "for",
    "function", "goto", "if", "implements", "import", "in", "instanceof",
    "int", "interface", "let", "long", "native", "new", "null", "print",
    "package", "private", "protected", "public", "return", "short", "static",
    "super", "switch", "synchronized", "this", "throw", "throws", "transient",
    "true", "try", "typeof", "var", "void", "volatile", "while", "with",
    "yield"};

  /**
   * Keywords are matched against the lowercased name, so any capitalisation of a keyword is
   * rejected.
   */
  private static HashSet<String> keywords = new HashSet<>();
  private static HashSet<String> prims = new HashSet<>();

  static {
    keywords.addAll(Arrays.asList(keywordList));
    Collection<String> primops = PrimopList.getPrimopNames();
    Collection<String> primfuns = PrimopList.getPrimopNames();
    prims.addAll(primops);
    prims.addAll(primfuns);
  }

  private MainApp mainApp;
  private NMCapsule cap;

  private Hashtable<String,HashSet<Integer>> baseRegistry = new Hashtable<>();

  public DocRegistry(MainApp mainApp, NMCapsule cap) {
    this.mainApp = mainApp;
    this.cap = cap;
  }

  public void initialize() {
    for (NMComponent c : cap.getComponents()) {
      register(c.getName());
    }
  }

  /**
   * For example "Class" fails as a keyword, "2x" fails the pattern and "node_1" passes.
   */
  public static boolean isLegal(String string) {
    if (string == null || string.isEmpty()) {
      return false;
    }
    if (prims.contains(string) || keywords.contains(string.toLowerCase())) {
      return false;
    }
    if (!string.matches("[a-zA-Z][a-zA-Z0-9_]*")) {
      return false;
    }
    return true;
  }


  public boolean containsBase(String base) {
    return baseRegistry.containsKey(base);
  }


  /**
   * For base "node" with ids {0, 1} still in use, this registers and returns "node_2".
   */
  public String registerNext(String base, boolean namesOnly) {
    Integer id = getNextAvailable(base, true);
    return register(base, id);
  }

  public void register(String s) {
    Object[] oa = toBaseId(s);
    register((String)oa[0], (Integer)oa[1]);
  }

  private String register(String base, Integer id) {
    HashSet<Integer> ids = baseRegistry.get(base);
    if (ids == null) {
      ids = new HashSet<>();
      baseRegistry.put(base, ids);
    }
    if (id != null) {
      ids.add(id);
      return base+"_"+id;
    } else {
      return base;
    }
  }

  /**
   * The base key is removed only when its id set is already empty; otherwise just the id is
   * dropped.
   */
  public void unRegister(String s) {
    if (s == null) {
      return;
    }
    Object[] oa = toBaseId(s);
    String base = (String)oa[0];
    Integer id = (Integer)oa[1];
    HashSet<Integer> ids = baseRegistry.get(base);
    if (ids != null) {
      if (ids.isEmpty()) {
        baseRegistry.remove(base);
        return;
      }
      ids.remove(id);
    }
  }


  /**
   * An unknown base is still added with an empty set; with createOnAbsent false the result is then
   * null.
   */
  private Integer getNextAvailable(String s, boolean createOnAbsent) {
    Object[] oa = toBaseId(s);
    String base = (String)oa[0];
    HashSet<Integer> ids = baseRegistry.get(base);
    if (ids == null) {
      ids = new HashSet<>();
      baseRegistry.put(base, ids);
      if (!createOnAbsent) {
        return null;
      }
    }
    // With ids {0, 2}, next climbs from 0 to 3, so the result is one above the largest id, not the
    // lowest gap.
    Integer next = 0;
    scrub(base, ids);
    // Rescans until next is above every registered id
    loop: while (true) {
      for (Integer i : ids) {
        if (i >= next) {
          next++;
          continue loop;
        }
      }
      return next;
    }
  }

  /**
   * Removes ids whose full name is found neither in the capsule nor on the clipboard, so deleted
   * objects stop pushing the next id upward.
   */
  private void scrub(String base, HashSet<Integer> ids) {
    for (Iterator<Integer> i = ids.iterator(); i.hasNext();) {
      Integer j = i.next();
      String s = String.format("%s_%s", base, j);
      if (mainApp.findNameable(cap, s) == null) {
        if (MainApp.getClipboard().nameToComp(s) == null) {
          i.remove();
        }
      }
    }
  }

  // Returns a base string [0] and id [1], if it exists
  public static Object[] toBaseId(String s) {
    // "node_12" gives ["node", 12], while "node" and "node_x" come back whole with a null id.
    Object[] oa = new Object[] {null, null};
    int idx;
    if ((idx = s.lastIndexOf("_")) < 0) {
      oa[0] = s;
      return oa;
    }
    String numStr = s.substring(idx+1);
    Integer num = null;
    try {
      num = Integer.parseInt(numStr);
    } catch (NumberFormatException nfe) {}
    if (num == null) {
      oa[0] = s;
    } else {
      oa[0] = s.substring(0, idx);
      oa[1] = num;
    }
    return oa;
  }

  /**
   * Checks bases only, so "node_2" is false even after registering it, because that name is stored
   * under base "node".
   */
  public boolean containsKey(String n) {
    return baseRegistry.containsKey(n);
  }
}
