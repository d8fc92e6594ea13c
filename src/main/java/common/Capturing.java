package common;

import MIRITO.Engine;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.script.SimpleBindings;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import nova.model.components.NMBarChart;
import nova.model.components.NMBinding;
import nova.model.components.NMChip;
import nova.model.components.NMCodeChip;
import nova.model.components.NMCommand;
import nova.model.components.NMComment;
import nova.model.components.NMComponent;
import nova.model.components.NMDiscreteState;
import nova.model.components.NMEnum;
import nova.model.components.NMEvent;
import nova.model.components.NMFlow;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMHistogram;
import nova.model.components.NMMacro;
import nova.model.components.NMNetWorld;
import nova.model.components.NMParamSet.NMParam;
import nova.model.components.NMPinnedPlugIn;
import nova.model.components.NMPlugIn;
import nova.model.components.NMScatterChart;
import nova.model.components.NMSimWorld;
import nova.model.components.NMSlider;
import nova.model.components.NMSpinner;
import nova.model.components.NMState;
import nova.model.components.NMTable;
import nova.model.components.NMTerm;
import nova.model.components.NMToggle;
import nova.model.components.NovaScriptable;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.project.NMProject;
import nova.runtime.schema.CodeText;
import nova.util.NDErrorReporter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract Capturing class
 * Provides methods for converting capsules into NS code and parameter definitions
 */
public abstract class Capturing {

  private static int indentUnit = 4;     // default indentation unit
  /**
   * Twice the base unit, so 8 spaces while indentUnit stays at 4.
   */
  private static int indentUnitWide = indentUnit * 2;

  protected NMProject project;
  private NMClockParams clockParams;

  /**
   * One CodeText per capsule, filled by initialize; translate looks up its capsule here, so a
   * capsule not in the project at initialize time has no entry.
   */
  protected HashMap<NMCapsule, CodeText> capsuleCaches = new HashMap<>();
  /**
   * Filled by buildParamPairs with every slider parameter; these are emitted as component entries
   * instead of as top-level var definitions.
   */
  protected ArrayList<NMParam> sliderParams = new ArrayList<>();
  protected Collection<NMHeadless> headlessList;             // headless components
  // parameter data
  protected Collection<NMParam> params = null;              // parameters of the project
  /**
   * Stays null when the project has no parameters, so emitBindings checks for null before writing
   * the parameter vars.
   */
  protected Collection<Pair<String, String>> paramValues = null;       // parameter value pairs (values + keys)
  protected Collection<Pair<String, String>> paramJsonValues = null;   // parameter value pairs (JSON values + keys)

  protected ArrayList<String> identifiers = new ArrayList<>();
  protected String prelude = "";
  protected Collection<NMEnum> enums = null;

  /**
   * Parameter value quoting mode
   */
  public enum StringifyMode {QUOTE, NOQUOTE, PARTQUOTE}

  /**
   * Initializes from the given project
   *
   * @param project NMProject object
   */
  protected void initialize(NMProject project) {
    // project-level setting
    this.project = project;
    // Copied once here; generateCode writes it verbatim ahead of all bindings.
    this.prelude = project.getPrelude();
    this.enums = project.getEnumList().getEnums();
    this.params = project.getCurrentParams().getParams();
    // These two must be set before the name lists below are built from them.
    this.globalData = project.getGlobalData();
    this.globalFuncData = project.getGlobalFuncData();

    List<String> globalBindingNames = this.globalData.stream()
                                                     .map(b -> b.getIdent())
                                                     .collect(Collectors.toList());
    List<String> globalFuncBindingNames = this.globalFuncData.stream()
                                                             .map(b -> b.getIdent())
                                                             .collect(Collectors.toList());

    // parameter value pairs
    if (!this.params.isEmpty()) {
      // Index 0 holds the values for the model and index 1 the JSON-form values; the order must
      // match the array built at the end of buildParamPairs.
      Collection<Pair<String, String>>[] vp = buildParamPairs(this.params, this.sliderParams);
      this.paramValues = vp[0];
      this.paramJsonValues = vp[1];
    }

    // All parameter idents, slider ones included, so every capsule can resolve them.
    Collection<String> paramNames = this.params.stream().map(p -> p.getIdent()).collect(Collectors.toList());

    // Capsule level setting
    for (NMCapsule capsule : project.getCapsules()) {
      // Derived names are added per world so expressions can refer to them, e.g. a sim world named
      // w also gives w_vector and w_matrix.
      List<String> componentNames = capsule.getComponents().stream().map(c -> c.getName()).collect(Collectors.toList());
      for (NMComponent comp : capsule.getComponents()) {
        if (comp instanceof NMSimWorld) {
          componentNames.add(comp.getName() + "_vector");
          componentNames.add(comp.getName() + "_matrix");
        } else if (comp instanceof NMNetWorld) {
          componentNames.add(comp.getName() + "_vector");
          componentNames.add(comp.getName() + "_net");
        }
      }

      List<String> bindingNames = capsule.getBindingData().stream().map(b -> b.getIdent()).collect(Collectors.toList());
      // Each capsule's translator knows its own component and binding names plus the project-wide
      // parameter, global and function names.
      CodeText cache = new CodeText(componentNames);
      cache.addIdentifiers(paramNames);
      cache.addIdentifiers(bindingNames);
      cache.addIdentifiers(globalBindingNames);
      cache.addIdentifiers(globalFuncBindingNames);

      // This list gets the shared names again for each capsule, so it may hold duplicates when
      // there are several capsules.
      this.identifiers.addAll(paramNames);
      this.identifiers.addAll(bindingNames);
      this.identifiers.addAll(globalBindingNames);
      this.identifiers.addAll(globalFuncBindingNames);
      // Slider names are added by getName, not getIdent like the other parameters.
      this.identifiers.addAll(this.sliderParams.stream().map(p -> p.getName()).collect(Collectors.toList()));

      this.capsuleCaches.put(capsule, cache);
    }
  }

  /**
   * Returns identifier list
   *
   * @return identifier list
   */
  public final Collection<String> getIdentifiers() {
    return this.identifiers;
  }

  /**
   * Returns the NS code (minus class declaration)
   *
   * @return NMS code model string
   */
  public final String generateCode() {
    // The prelude comes first so that the bindings written after it can use whatever it defines.
    StringBuffer buf = new StringBuffer();

    buf.append(this.prelude);
    if (this.prelude.length() > 0) {
      buf.append("\n");
    }

    // global definitions
    emitBindings(buf);

    // Only the prelude and bindings; the capsule bodies come from generateModel.
    return buf.toString();
  }

  /**
   * Returns the model in string format
   */
  protected final String generateModel() {
    // capsule list is reversed
    ArrayList<NMCapsule> capsules = new ArrayList<>();
    capsules.addAll(this.project.getCapsules());
    // The project order is reversed before emitting, and the same reversed order is used for
    // macros and capsules.
    Collections.reverse(capsules);

    // emit capsules
    StringBuffer buf = new StringBuffer();

    // emit macros for capsules
    Iterator<NMCapsule> cIte = capsules.iterator();
    // Every macro of every capsule is written before any capsule, at nest level 0.
    while (cIte.hasNext()) {
      NMCapsule capsule = cIte.next();
      for (NMMacro m : capsule.getMacros()) {
        emitMacro(m, buf, 0);
      }
    }

    // capsules (the main capsule is labeled "main")
    for (NMCapsule capsule : capsules) {
      // The main capsule is compared by identity and always gets the label "main", whatever its
      // model name is.
      String prefix = this.project.getMainCapsule() == capsule ? "main" : capsule.getModelName();
      emitCapsule(prefix, capsule, buf, 0);
    }

    // enums
    for (NMEnum e : this.enums) {
      // Enums are written last, after all capsules.
      e.toNS(buf);
    }

    return buf.toString();
  }

  /**
   * Build a list of parameter pairs (Nova format)
   *
   * @param params       parameter list collected from given project
   * @param sliderParams Accumulator of slider parameters
   */
  protected static Collection<Pair<String, String>>[] buildParamPairs(Collection<NMParam> params, ArrayList<NMParam> sliderParams) {
    // Entries keep parameter order, and since a failing parameter adds nothing, both lists stay
    // the same length.
    Vector<Pair<String, String>> values = new Vector<>();
    Vector<Pair<String, String>> jsonValues = new Vector<>();    // for JSON string gen

    // Shared across the loop so an expression can refer to any parameter evaluated before it;
    // order in the list matters.
    SimpleBindings bindings = new SimpleBindings();

    for (NMParam plist : params) {
      // Slider parameters only go to the accumulator and get no value pair and no binding.
      if (plist.isSlider()) {
        sliderParams.add(plist);
      } else {
        String filedName = plist.getIdent();
        String fieldValue = plist.getValue();

        try {
          Object nlValue = null;    // Nova value
          Object jsValue = null;    // JSON compatible value (extended)

          // A value already in double quotes is kept as it is for the model form.
          if (fieldValue.startsWith("\"") && fieldValue.endsWith("\"")) {
            nlValue = fieldValue;

            String jsonLiteral = fieldValue.substring(1, fieldValue.length() - 1);
            // Example: "abc" becomes "'abc'", a double-quoted JSON string holding a single-quoted
            // literal.
            jsValue = String.format(Locale.US, "\"'%s'\"", jsonLiteral);  // double quoted, inner single quotes
          } else {
            // eval expression
            nlValue = Engine.eval(fieldValue, bindings);
            jsValue = nlValue;
          }

          // Nova
          String valueJSON;
          // Script arrays are serialized with JSONArray, e.g. an array of 1, 2 gives [1,2].
          if (nlValue instanceof ScriptObjectMirror && ((ScriptObjectMirror) nlValue).isArray()) {
            ScriptObjectMirror m = (ScriptObjectMirror) nlValue;
            JSONArray ja = new JSONArray(m.to(Object[].class));
            valueJSON = String.format("%s", ja.toString());
          } else {
            // Other values are turned to source text and run through JSON.stringify, so a number
            // comes out as its JSON text.
            String str = nlValue instanceof String && nlValue == jsValue ? JSONObject.quote((String) nlValue) : String.valueOf(nlValue);   // ScriptUtils.convert needs a running script (nashorn 15)
            valueJSON = (String) Engine.eval(String.format("JSON.stringify(%s)", str), bindings);
          }

          // JSON
          String valueJsonJSON;
          if (jsValue instanceof ScriptObjectMirror && ((ScriptObjectMirror) jsValue).isArray()) {
            ScriptObjectMirror m = (ScriptObjectMirror) jsValue;
            JSONArray ja = new JSONArray(m.to(Object[].class));
            // In the JSON form an array is additionally wrapped in double quotes, e.g. "[1,2]".
            valueJsonJSON = String.format("\"%s\"", ja.toString());
          } else {
            String str = jsValue instanceof String && jsValue == nlValue ? JSONObject.quote((String) jsValue) : String.valueOf(jsValue);
            valueJsonJSON = (String) Engine.eval(String.format("JSON.stringify(%s)", str), bindings);

          }

          // pack values
          values.add(new Pair<>(filedName, valueJSON));
          jsonValues.add(new Pair<>(filedName, valueJsonJSON));

          // add value to bindings
          bindings.put(filedName, nlValue);

        } catch (Exception ex) {
          // Any failure only prints its message; that parameter gets no pair and no binding, and
          // later expressions using it will fail too.
          System.out.println(ex.getMessage());
        }
      }
    }

    // Two-element array: values first, JSON values second.
    return new Vector[]{values, jsonValues};
  }

  /////////////////////////////////////////////
  // Methods for each capsule

  /**
   * Preserved global binding information
   */
  protected Collection<NMBinding> globalData;
  protected Collection<NMBinding> globalFuncData;

  /**
   * Whether the target is enabled
   *
   * @return true if the target is enabled
   */
  public abstract boolean isEnabled();

  /**
   * Emit the capsule
   *
   * @param buf     Reference to StringBuffer object for exported model
   * @param indent  Indent level
   * @param capsule The target capsule
   * @param prefix  Constant labels for capsule methods
   */
  protected abstract void emitCapsule(String prefix, NMCapsule capsule, StringBuffer buf, int indent);

  /**
   * Emit the macro set
   *
   * @param buf   Reference to StringBuffer object for exported model
   * @param level Nest level
   */
  protected abstract void emitMacro(NMMacro macro, StringBuffer buf, int level);

  /**
   * Emits leading receptors
   *
   * @param buf      Reference to StringBuffer object for exported model
   * @param indent   Indent level
   * @param capsule  The target capsule
   */
  protected abstract void emitLeading(StringBuffer buf, final int indent, NMCapsule capsule);

  /**
   * Emits trailing receptors
   *
   * @param buf      Reference to StringBuffer object for exported model
   * @param indent   Indent level
   * @param capsule  The target capsule
   */
  protected abstract void emitTrailing(StringBuffer buf, final int indent, NMCapsule capsule);

  /**
   * Emits debug params
   *
   * @param buf      Reference to StringBuffer object for exported model
   * @param indent   Indent level
   * @param capsule  The target capsule
   */
  protected abstract void emitDebug(StringBuffer buf, final int indent, NMCapsule capsule);


  /**
   * Emits hook params
   *
   * @param buf      Reference to StringBuffer object for exported model
   * @param indent   Indent level
   * @param capsule  The target capsule
   */
  protected void emitHooks(StringBuffer buf, final int indent, NMCapsule capsule) {
    // No hooks by default; subclasses may override.
    return;
  }

  ////////////////////////////////////////////////

  public static void noOp() {
    return;
  }

  /**
   * Parse no-quoted definitions
   *
   * @param expr Target
   * @param type default type
   * @return Evaluated expression
   */
  public static String convertValue(String expr, String type) {
    return CodeText.convertValue(expr, type);
  }

  /**
   * Convert given expr in Nova format to boolean value
   *
   * @param expr String expr
   * @return boolean value
   */
  public static String convertBoolean(String expr, String type, Boolean b) {
    // The type argument is accepted but not passed on.
    return CodeText.convertBoolean(expr, b);
  }

  /**
   * Convert given expr (Nova format) to Nova format
   *
   * @param expr Nova expression for text
   */
  public static String convertText(String expr) {
    return CodeText.convertText(expr);
  }

  /**
   * Convert string to a quoted NS string expression
   *
   * @param expr         string expr to be quoted
   * @param indentNested nested outer level
   * @return stringified string expr
   */
  public static String stringifyValue(String expr, int indentNested) {
    return stringifyValue(expr, indentNested, StringifyMode.QUOTE);
  }

  /**
   * Convert string to a quoted NS string expression
   *
   * @param expr         string expr to be quoted
   * @param indentNested nested outer level
   * @param mode         quoting mode
   * @return stringified string expr
   */
  public static String stringifyValue(String expr, int indentNested, StringifyMode mode) {
    if (expr == null || expr.length() == 0) {
      // Null or empty input becomes the number literal 0.0 rather than an empty string.
      return "0.0";   // default value for empty expression

    } else if (isNumber(expr.trim())) {
      // Numbers are returned trimmed and unquoted, e.g. " 3.5 " gives 3.5.
      return expr.trim();

    } else if (expr.trim().startsWith("function")) {
      // Function text is emitted line by line, keeping each line's leading indent on top of the
      // nesting.
      String[] annotated = expr.trim().split("\n");
      if (annotated.length == 0) {
        return "";
      }

      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < annotated.length; i++) {
        int indentLocal = 0;
        for (int j = 0; j < annotated[i].length(); j++) {
          if (Character.isWhitespace(annotated[i].charAt(j))) {
            // A tab counts as 4 columns and any other whitespace as 1.
            indentLocal += annotated[i].charAt(j) == '\t' ? 4 : 1;
          } else {
            break;
          }
        }

        if (i > 0) {
          // The first line follows the text already in the buffer; later lines are indented by the
          // nesting depth plus the line's own indent plus 4.
          buf.append(indent(indentNested + indentLocal + 4));
        }

        if (mode == StringifyMode.QUOTE) {
          buf.append("'");
        }
        buf.append(mode == StringifyMode.QUOTE ? quoteEscape(annotated[i].trim()) : annotated[i].trim());
        if (mode == StringifyMode.QUOTE) {
          if (i < annotated.length - 1) {
            // In QUOTE mode each line except the last ends in an escaped newline and a + to join
            // the literals.
            buf.append("\\n'+");
          }
        }
        buf.append('\n');
      }

      if (mode == StringifyMode.QUOTE) {
        // The closing quote is added after trim, so it follows the last line directly.
        return buf.toString().trim() + "\'";
      } else {
        return buf.toString().trim();
      }
    }

    // count the number of lines in the text
    String[] lines = expr.trim().split("\n");
    if (lines.length == 0) {
      return "0.0";

    } else if (lines.length == 1) {
      // A single line is quoted unless the mode is NOQUOTE, its inner quotes escaped as in the
      // multi-line case.
      return mode != StringifyMode.NOQUOTE ? "'" + quoteEscape(expr.trim()) + "'" : expr.trim();
    }

    // stringify each line
    StringBuffer stringified = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      // This indent is counted but not used; later lines get only indentNested plus 4.
      int indentLocal = 0;
      for (int j = 0; j < lines[i].length(); j++) {
        if (Character.isWhitespace(lines[i].charAt(j))) {
          indentLocal += lines[i].charAt(j) == '\t' ? 4 : 1;
        } else {
          break;
        }
      }

      // Single quotes are escaped because every line is wrapped in single quotes.
      String noAnotated = quoteEscape(lines[i].trim());

      if (i > 0) {
        stringified.append(indent(indentNested + 4));
      }
      // Every line, the last included, ends with an escaped newline, e.g. lines a and b give
      // 'a\n'+ then 'b\n'.
      stringified.append("'").append(noAnotated).append("\\n'");
      if (i < lines.length - 1) {
        stringified.append("+");
      }
      stringified.append("\n");
    }

    // resolve
    String str = stringified.toString().trim();
    // This is a fallback so an empty result still gives a valid number literal.
    if (str.length() == 0) {
      str = "0.0";
    }
    return str;
  }

  // backslashes and single quotes inside a '...' script literal
  private static String quoteEscape(String text) {
    return text.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * String-fy indent
   *
   * @param indentLen: length of indent
   * @return space characters with given length
   */
  public static String indent(int indentLen) {
    StringBuffer buf = new StringBuffer();
    // Zero or a negative length gives an empty string.
    for (int i = 0; i < indentLen; i++) {
      buf.append(' ');
    }
    return new String(buf);
  }

  /**
   * Replace spaces with '_'
   *
   * @param text Target
   * @return Replaced
   */
  private static String replaceSpaces(String text) {
    return text.replace(" ", "_");
  }

  /**
   * Escapes XML reserved entities
   *
   * @param text Target
   * @return Escaped
   */
  private static String escapeXml(final String text) {
    if (text == null) {
      // Null gives an empty string, not an error.
      return "";
    } else {
      CharacterIterator it = new StringCharacterIterator(text);
      StringBuffer esc = new StringBuffer();
      for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
        // Check for a 'special' characters
        switch (c) {
          case '<': {
            esc.append("&lt;");
            break;
          }
          case '>': {
            esc.append("&gt;");
            break;
          }
          case '\"': {
            // Double quotes, newlines and tabs are written as numeric character references so they
            // survive inside attribute values.
            esc.append("&#34;");
            break;
          }
          case '&': {
            esc.append("&amp;");
            break;
          }
          case '\n': {
            esc.append("&#10;");
            break;
          }
          case '\t': {
            esc.append("&#9;");
            break;
          }
          default:
            esc.append(c);
            break;
        }
      }
      return esc.toString();
    }
  }

  ///////////////////////////////////////////////

  /**
   * Print formatted lines
   *
   * @param buf      StringBuffer object
   * @param indent   Indent level
   * @param fmt      String format
   * @param elements Elements to be appended
   */
  public static void appendLine(StringBuffer buf, final int indent, final String fmt, final Object... elements) {
    NMComponent.line(buf, indent, fmt, elements);
  }

  /**
   * Print formatted lines as raw format
   *
   * @param buf      StringBuffer object
   * @param indent   Indent level
   * @param fmt      Format string
   * @param elements Elements to be appended
   */
  public static void appendRawLine(StringBuffer buf, final int indent, final String fmt, final Object... elements) {
    NMComponent.line0(buf, indent, fmt, elements);
  }

  /**
   * Performs translation of the given expression
   *
   * @param capsule Capsule that contains the expression
   * @param expr    Expression to be translated
   * @param source  Source label used by the error reporter
   */
  public final String translate(final NMCapsule capsule, final String expr, final String source) {
    if (expr == null) {
      return null;
    } else {
      NDErrorReporter.source = source;
      // The error source is set only for this call and cleared afterwards; if translate throws, it
      // stays set. The capsule must have been in the project when initialize ran.
      String ret = this.capsuleCaches.get(capsule).translate(expr);
      NDErrorReporter.source = null;
      return ret;
    }
  }

  ////////////////////////////////////////////////

  /**
   * The target string is number or not
   *
   * @param str Target string
   * @return TRUE if the given str is a number
   */
  private static boolean isNumber(String str) {
    try {
      // Anything Double.parseDouble accepts counts, such as 1e3 or NaN.
      Double.parseDouble(str);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  ////////////////////////////////////////////////

  /**
   * Emits scriptables
   *
   * @param scripts  Collection of scritables
   * @param buf      Reference to StringBuffer object for exported model
   * @param indent   Indent level
   * @param logFlag  Flag for logging (set as debug param)
   */
  protected void emitScriptables(Collection<? extends NovaScriptable> scripts, StringBuffer buf, final int indent, boolean logFlag) {
    for (NovaScriptable script : scripts) {
      // Comments are written only when they are marked runtime; every other scriptable is always
      // written.
      if (!(script instanceof NMComment) || ((NMComment) script).isRuntime()) {
        appendLine(buf, indent, "%s : {", script.getName());
        // The body is nested 4 deeper than its name line, and auxiliary output follows at the
        // outer level.
        script.toNS(buf, indent + 4, this);
        appendLine(buf, indent, "},");

        script.toAuxNS(buf, indent, this);
      }
    }
  }

  /**
   * Emit macro sets
   *
   * @param macros Collection of macros
   * @param buf    Reference to StringBuffer object for exported model
   * @param level  Indent level
   */
  private void emitMacros(Collection<NMMacro> macros, StringBuffer buf, final int level) {
    for (NMMacro macro : macros) {
      // The body is indented 4 more than the macro header.
      macro.toNS(buf, level, level + 4, this);
    }
  }

  /**
   * Emit parameters of capsules
   *
   * @param params  Collection of params
   * @param buf     Reference to StringBuffer object for exported model
   * @param indent  Indent level
   * @param capsule Capsule that contains the expression
   * @param logFlag Flag for logging (set as debug param)
   */
  private void emitParams(ArrayList<NMParam> params, StringBuffer buf, final int indent, NMCapsule capsule, boolean logFlag) {
    for (NMParam param : params) {
      appendLine(buf, indent, "%s : {", param.getIdent());
      param.toNS(buf, indent + 4, this, capsule, logFlag);
      appendLine(buf, indent, "},");
    }
  }

  /**
   * Emit components of capsule
   *
   * @param buf      Reference to StringBuffer object for exported model
   * @param capsule  Capsule that contains the expression
   * @param indent   Indent level
   * @param logFlag  Flag for logging (set as debug param)
   */
  protected final void emitComponents(StringBuffer buf, NMCapsule capsule, final int indent, boolean logFlag) {
    // get collections for tally
    Collection<NMComponent<?>> comps = capsule.getComponents();
    Collection<NMMacro> macros = capsule.getMacros();

    // A capsule with no components writes no components block at all, not even sliders, headless
    // items or macros.
    if (comps.size() > 0) {
      // list of instances
      appendLine(buf, indent + 4, "components: {");
      // The order of the entries below is the order they appear in the model output.
      emitScriptables(capsule.getSimulators(), buf, indent + 8, logFlag);      // simulator instances come first
      emitMacros(macros, buf, indent + 8);                                     // macros are placed after simulators
      emitScriptables(capsule.getComp(NMChip.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMState.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMFlow.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMTerm.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMCommand.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMEvent.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMDiscreteState.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMCodeChip.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMTable.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMGraph.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMBarChart.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMHistogram.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMScatterChart.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMSlider.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMSpinner.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMPlugIn.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMPinnedPlugIn.class), buf, indent + 8, logFlag);
      // The leading, trailing, debug and hook sections are written only when logging is on.
      if (logFlag) {
        emitLeading(buf, indent + 8, capsule);
      }
      if (logFlag) {
        emitTrailing(buf, indent + 8, capsule);
      }
      if (logFlag) {
        emitDebug(buf, indent + 8, capsule);
      }
      if (logFlag) {
        emitHooks(buf, indent + 8, capsule);
      }

      emitScriptables(capsule.getComp(NMToggle.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getComp(NMComment.class), buf, indent + 8, logFlag);
      emitScriptables(capsule.getHeadless(), buf, indent + 8, logFlag);
      // slider parameters
      emitParams(this.sliderParams, buf, indent + 8, capsule, logFlag);

      appendLine(buf, indent + 4, "},");
    }
  }

  /**
   * Emit captured parameters of the target capsule
   *
   * @param buf     Reference to StringBuffer object for exported model
   * @param indent  Indent level
   * @param capsule Capsule that contains the expression
   */
  public final void emitParamDefs(StringBuffer buf, final int indent, NMCapsule capsule) {
    // The same slider set as in emitComponents, but always without logging.
    emitParams(this.sliderParams, buf, indent, capsule, false);
  }

  /**
   * Emits global bindings
   *
   * @param buf Reference to StringBuffer object for exported model
   */
  protected void emitBindings(StringBuffer buf) {
    for (NMBinding binding : this.globalData) {
      String val = binding.getValue();
      if (val == null || val.isEmpty()) {
        // Bindings with no value are skipped so no empty right-hand side is written.
        continue;
      }
      // Const and non-const bindings both come out as var.
      buf.append(String.format(Locale.US, "%s %s = %s;\n", binding.isConst() ? "var" : "var", binding.getIdent(), val));
    }

    // function definitions
    for (NMBinding binding : this.globalFuncData) {
      String val = binding.getValue();
      if (val == null || val.isEmpty()) {
        continue;
      }
      buf.append(String.format(Locale.US, "var %s = %s;\n", binding.getIdent(), val));
    }
    buf.append("\n");

    // parameters
    if (this.paramValues != null) {
      for (Pair<String, String> p : this.paramValues) {
        buf.append(String.format(Locale.US, "var %s = %s;\n", p.getKey(), p.getValue()));
      }
      buf.append("\n");
    }
  }

}
