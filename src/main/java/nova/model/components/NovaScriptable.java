package nova.model.components;

import common.Capturing;

/**
 * Methods for exporting a component as NovaScript, as JSON and as JSON for the web-based interface.
 */
public interface NovaScriptable {

  public String getName();

  void toNS(StringBuffer sb, int indent, Capturing cx);

  default void toAuxNS(StringBuffer sb, int indent, Capturing cx) {
  }

  void toJSON(StringBuffer sb, Integer... indent);

  default void toAuxJSON(StringBuffer sb, Integer... indent) {
  }

  void toWebJSON(StringBuffer sb, Integer... indent);

  public default void defaultToJSON(StringBuffer sb, Integer... indent) {
    // Only opens the "name: {" header at the first indent value; the caller must write the body
    // and close the brace, and indent must not be empty.
    NMComponent.line(sb, indent[0], "%s: {", getName());
  }

}
