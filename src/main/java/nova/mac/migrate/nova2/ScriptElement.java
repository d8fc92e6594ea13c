/*
 * Converts a parsed model description into components of another model format. Element classes
 * hold the names, sequence numbers, layout strings and two-way connection lists for stocks, flows,
 * terms, chips, worlds, displays and plugins. A Model collects them in typed lists. merge and
 * sortCX put them in order, and each element's buildComp or buildComps creates its NM component,
 * appending a progress line to a shared StringBuffer. doConnections and pinToName turn connections
 * into named pin inputs. Headless plugin elements attach to a component that is already in the
 * capsule, and they read element data through the static currentModel, so that field must be set
 * and the source component built before they run.
 */
package nova.mac.migrate.nova2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import nova.model.components.AgentContainer;
import nova.model.components.CellContainer;
import nova.model.components.IOOutput;
import nova.model.components.NMAgentVector;
import nova.model.components.NMAgentViewer;
import nova.model.components.NMAgentViewerX;
import nova.model.components.NMBarChart;
import nova.model.components.NMCellMatrix;
import nova.model.components.NMChip;
import nova.model.components.NMCodeChip;
import nova.model.components.NMCommand;
import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMNetViewer;
import nova.model.components.NMNetViewerX;
import nova.model.components.NMNetWorld;
import nova.model.components.NMNodeNetwork;
import nova.model.components.NMPinInput;
import nova.model.components.NMRaster;
import nova.model.components.NMScatterChart;
import nova.model.components.NMSimWorld;
import nova.model.components.NMSlider;
import nova.model.components.NMSpinner;
import nova.model.components.NMState;
import nova.model.components.NMTable;
import nova.model.components.NMTerm;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.project.NMCodeModel;
import nova.util.NVUtil;

/**
 * Root of every element. It keeps the display name with both a text and an integer sequence
 * number, the layout strings and the connection lists. Subclasses supply getBase, and getName
 * compares the name against it to decide the suffix.
 */
public abstract class ScriptElement {
  /**
   * Shared by all elements. AgentViewerX and Raster search its agentVectors, simWorlds and
   * cellMatrices during buildComp, so it must point at the model being converted before those
   * plugins are built; while it is null those searches throw.
   */
  public static Model currentModel = null;
  public static final int CELL = 1;
  public static final int AGENT = 0;
  public static final int INDENT = 5;
  /**
   * Two tables indexed by the AGENT (0) and CELL (1) constants: the AGENT table maps
   * plugins.AgentViewerX to AGENT, and the CELL table maps plugins.AgentViewerX to CELL and
   * plugins.Raster to AGENT.
   */
  public static final ArrayList<Hashtable<String, Integer>> pinGuide = new ArrayList<>();
  /**
   * Static, so one list is shared by every model handled in the same process.
   */
  public static final ArrayList<CodeModel> allCodeModels = new ArrayList<>();
  static{
    Hashtable<String, Integer> map0 = new Hashtable<>();
    Hashtable<String, Integer> map1 = new Hashtable<>();
    map1.put("plugins.AgentViewerX", CELL);
    map0.put("plugins.AgentViewerX", AGENT);
    map1.put("plugins.Raster", AGENT);
    pinGuide.add(map0);
    pinGuide.add(map1);
  }

  public String name = null;
  public boolean zombie = false;
  public int id = 0;
  /**
   * seqNo and seqno are kept as a pair: the text is used in names and the integer decides whether
   * a suffix is added; the constructors parse the text, so a non-numeric seqNo throws
   * NumberFormatException.
   */
  protected String seqNo;
  public String x, y;
  protected String width, height;
  public int seqno;
  public ArrayList<Connection> connectionsAsTarget = new ArrayList<>();
  public ArrayList<Connection> connectionsAsSource = new ArrayList<>();

  public ScriptElement (){}
  /**
   * Fills id with 0 and every layout string with "0", so initialize can later parse x and y
   * without failing.
   */
  public ScriptElement(String name, String seqNo){
    this(name, seqNo, 0, "0", "0", "0", "0");
  }
  /**
   * Uses sequence "0", so getName adds no suffix unless the name equals the base.
   */
  public ScriptElement(String name){this(name, "0");}
  /**
   * Leaves name and seqNo null, so getName returns null for such an element.
   */
  public ScriptElement(int id) {this.id = id;}
  /**
   * Leaves x, y, width and height null; initialize parses x and y without a guard, so an element
   * built this way cannot be initialized until they are set.
   */
  public ScriptElement(String name, String seqNo, int id){
    this.seqNo = seqNo;
    seqno = Integer.parseInt(seqNo);
    this.name = name;
    this.id = id;
  }
  public ScriptElement(String name, String seqNo, int id,
                       String x, String y, String width, String height){
    this.seqNo = seqNo;
    this.seqno = Integer.parseInt(seqNo);
    this.name = name;
    this.id = id;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * Picks the plugin element class from the plugin's class string. The five known strings get
   * their own class, and any other string becomes an XPlugin that also receives that string. base
   * and seqNo are passed through as given.
   */
  public static HeadlessElement<?> addToHeadless(int id, String base, String seqNo, String plugin,
                                              int inputs, int outputs, int x, int y){
    switch(plugin){
      case "plugins.AgentViewer":
        return new AgentViewer(id, base, seqNo, inputs, outputs, x, y);
      case "plugins.AgentViewerX":
        return new AgentViewerX(id, base, seqNo, inputs, outputs, x, y);
      case "plugins.NetViewer":
        return new NetViewer(id, base, seqNo, inputs, outputs, x, y);
      case "plugins.NetViewerX":
        return new NetViewerX(id, base, seqNo, inputs, outputs, x, y);
      case "plugins.Raster":
        return new Raster(id, base, seqNo, inputs, outputs, x, y);
      default:
        return new XPlugin(id, base, seqNo, plugin, inputs, outputs, x, y);
    }
  }

  /**
   * Splits on StringTokenizer's default whitespace delimiters, so runs of spaces, tabs or newlines
   * count as one separator: "a  b\tc" gives [a, b, c], and an empty or blank string gives an empty
   * array.
   */
  public static String[] extractPart(String input){
    ArrayList<String> a = new ArrayList<>();
    StringTokenizer st= new StringTokenizer(input);
    while (st.hasMoreElements()){
      a.add(st.nextToken());
    }
    return a.toArray(new String[0]);
  }

  /**
   * The target must be set. A Chip answers with "chipName.pinName" for the display's index, while
   * other elements ignore the index and return their name.
   */
  public static String findTarget(TableDisplay gd) {
    return gd.target.asTarget(gd.index);
  }

  /**
   * Builds a string of count spaces; zero or a negative count gives the empty string.
   */
  public static String indenter(int count){
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i<count; i++) sb.append(' ');
    return new String(sb);
  }

  /**
   * Accepts an optional minus sign, digits and an optional fraction: "3" and "-2.5" match, but
   * "+1", ".5", "1." and "1e3" do not, so stringify quotes them as text.
   */
  public static boolean isNumeric(String s){
    return s.matches("-?\\d+(\\.\\d+)?");
  }

  public static String stringify(String str, int ind){
    return stringify(str, ind, false);
  }

  /**
   * Renders a value as script source. Null or empty becomes "0.0", and a number is returned bare.
   * Text starting with "function" has each line quoted unless numEx is set. Other single-line text
   * is quoted unless numEx is set, but multi-line text is always quoted. Blank input such as "   "
   * trims to "" and comes out as two quotes, not "0.0".
   */
  public static String stringify(String str, int ind, boolean numEx){
    if(str == null || str.length() == 0){
      return "0.0";
    }else{
      String s = str.trim(), res;
      if(isNumeric(s)){
        return s;
      }
      else if(s.startsWith("function")){
        String[] parts = s.split("\n");
        if(parts.length == 0) return "";
        StringBuffer sb = new StringBuffer();
        for(int j = 0; j<parts.length; j++){
          if(j>0) sb.append(indenter(ind + INDENT));
          if(!numEx) sb.append("'");
          sb.append(parts[j]);
          if(!numEx  && j<parts.length - 1) sb.append(" \\n'+") ;
          sb.append('\n');
        }
        if(numEx) return sb.toString().trim();
        else return sb.toString().trim() + "'";
      }else {
        String[] lines = s.split ("\n");
        if (lines.length == 0) res = "0.0";
        else if (lines.length == 1)
          if(numEx) res = s;
          else res = "'" + s + "'";
        else {
          StringBuffer sb = new StringBuffer ();
          for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append (indenter(ind + INDENT));
            sb.append ("'").append (lines[i]).append (" \\n'");
            if (i < lines.length - 1) sb.append ("+");
            sb.append ("\n");
          }
          res = sb.toString ().trim ();
          if (res.length () == 0) res = "0.0";
        }
        return res;
      }
    }
  }
  public abstract String getBase();
  /**
   * getBase is called before the null check. A name equal to the base, ignoring case, always gets
   * the suffix, so "Stock" with sequence "0" gives "Stock_0". Other names get it only when seqno
   * is non-zero: "Tank" gives "Tank" at sequence 0 and "Tank_3" at sequence 3.
   */
  public String getName () {
    String b = getBase();
    if (name == null) return null;
    if (name.equalsIgnoreCase(b)) return name + "_" + seqNo;
    else{
      if (seqno == 0) return name;
      else return  name + "_" + seqNo;
    }
  }
  public  String toString () { return getName(); }
  /**
   * The default ignores the index; Chip overrides it to append the pin name.
   */
  public String asTarget(Integer index){return getName();}
  /**
   * The default just turns the index into text, so 2 gives "2".
   */
  public  String findElementAtPin(int index){
    return Integer.toString(index);
  }
  /**
   * Null means "no pin names"; doConnections then uses the source's bare name as the value name.
   */
  public  String pinToName(int pinIndex){return null;}
  /**
   * Writes only for targets that are PinnedElement, as "thisName: targetName.pinName'," followed
   * by a newline, where the pin name comes from the target's mapping of inPin; other targets add
   * nothing.
   */
  public void getConnection(ComponentElement<?> target, int inPin,
                            int outPin, StringBuffer src, int indent){
    if(target instanceof PinnedElement){
      src.append(indenter(indent));
      String targetPin = ((PinnedElement)target).pinToName(inPin);
      src.append(indenter(indent))
        .append(String.format("%s: %s.%s',\n", getName(),target.getName(),targetPin));
    }
  }
  /**
   * The format gets a newline appended before formatting; placeholders must match the arguments,
   * or String.format throws.
   */
  public void line (StringBuffer sb, String format, Object... objects){
    sb.append (String.format(format + "\n", objects));
  }
  /**
   * One wire between two elements. tPin indexes the target's pins and sPin the source's, and both
   * ends' pinToName turn them into names. It uses the no-argument super constructor, so its own
   * name is null, and toString needs both ends to be set.
   */
  public static class Connection extends ScriptElement{

    public ScriptElement target;
    public int tPin;
    public int sPin;
    public ScriptElement source;

    public Connection(ScriptElement target, int tPin, ScriptElement source, int sPin){
      this.target = target;
      this.tPin = tPin;
      this.source = source;
      this.sPin = sPin;
    }

    @Override
    public String toString(){
      return "[" + source.toString() + "=>" + target.toString() + "]";
    }
    public String getBase(){return "Connection";}
  }
  /**
   * Contract for elements that carry an initializer model name.
   */
  public interface Aggregate{
    void setInitializer(String name);
    String getInitializer();
  }
  /**
   * Elements whose pins have names. Graph and Table test for this interface to build "name.pin"
   * value names; elements that only override pinToName without implementing it are shown by bare
   * name.
   */
  public interface PinnedElement{
    String pinToName(int i);
  }
  /**
   * One model or sub-model with a list per element kind. inPinRef and outPinRef map pin numbers to
   * Term elements, and batchTerms holds terms that sortBatchers orders.
   */
  public static class Model extends ScriptElement{
    public String project;
    /**
     * This field hides the inherited seqNo. The constructor fills only the inherited one through
     * super, which is the one getName reads.
     */
    public String seqNo;
    public String method;
    public String prelude;
    /**
     * Stored in the constructor's scale, after division by 1000.
     */
    public double bot, top, delta;
    public int speed;
    public int dri;
    public boolean mainmodel;
    public String script = null;

    public ArrayList<Stock> stocks = new ArrayList<> ();
    public ArrayList<Sequence> sequences = new ArrayList<> ();
    public ArrayList<Term> terms = new ArrayList<> ();
    public ArrayList<Flow> flows = new ArrayList<> ();
    public ArrayList<Command> precommands = new ArrayList<> ();
    public ArrayList<Command> postcommands = new ArrayList<> ();
    public ArrayList<Table> tables = new ArrayList<> ();
    public ArrayList<Graph> graphs = new ArrayList<> ();
    public ArrayList<Slider> sliders = new ArrayList<> ();
    public ArrayList<Spinner> spinners = new ArrayList<> ();
    public ArrayList<Chip> chips = new ArrayList<> ();
    public ArrayList<HeadlessElement<?>> plugins = new ArrayList<> ();
    public ArrayList<CellMatrix> cellMatrices = new ArrayList<> ();
    public ArrayList<NodeNetwork> nodeNetworks = new ArrayList<> ();
    public  ArrayList<AgentVector> agentVectors = new ArrayList<> ();
    public  ArrayList<SimWorld> simWorlds = new ArrayList<> ();
    public ArrayList<NetWorld> netWorlds = new ArrayList<> ();
    public  ArrayList<CodeChip> codeChips = new ArrayList<> ();
    public ArrayList<LocalVar> localvars = new ArrayList<> ();
    public ArrayList<SpyElement> spys = new ArrayList<> ();

    public Hashtable<Integer, Term> inPinRef = new Hashtable<> ();
    public Hashtable<Integer, Term> outPinRef = new Hashtable<> ();
    /**
     * Not initialized here, so it is null until assigned.
     */
    public Hashtable<Integer, ScriptElement> compReg;

    public ArrayList<Term> batchTerms = new ArrayList<> ();

    public ArrayList<CodeModel> codeModels = new ArrayList<>();


    /**
     * The numeric strings must parse or the constructor throws. bot, top and delta are divided by
     * 1000, so "5000" becomes 5.0. The method is normalized case-insensitively: "discrete" becomes
     * "Discrete", "EULER" becomes "Euler", and any other text such as "RK4" is kept unchanged.
     */
    public Model(String proj, String nm, String seq, String bot, String top,
                 String delta, String speed, String meth, String driPower,
                 boolean mainmodel, String script){
      super(nm, seq);
      this.project = proj;
      this.bot = Double.parseDouble(bot) / 1000.;
      this.top = Double.parseDouble(top) / 1000.;
      this.delta = Double.parseDouble(delta) / 1000.;
      this.speed = Integer.parseInt (speed);
      this.method = meth.equalsIgnoreCase("DISCRETE") ? "Discrete" : meth.equalsIgnoreCase("EULER") ? "Euler" : meth;
      this.dri = Integer.parseInt (driPower);
      this.mainmodel = mainmodel;
      this.script = script;
    }

    /**
     * Returns a new list, leaving the element lists untouched. After the reversal the last spy
     * comes first and the first stock last, and flows come before sequences, which Flow.buildComp
     * relies on to fill in Sequence.next. The plugins, netWorlds, codeModels and batchTerms lists
     * are not included.
     */
    public ArrayList<ComponentElement<?>> merge(){
      ArrayList<ComponentElement<?>> result = new ArrayList<>();
      result.addAll(stocks);
      result.addAll(sequences);
      result.addAll(terms);
      result.addAll(flows);
      result.addAll(precommands);
      result.addAll(postcommands);
      result.addAll(tables);
      result.addAll(graphs);
      result.addAll(sliders);
      result.addAll(spinners);
      result.addAll(chips);
      result.addAll(cellMatrices);
      result.addAll(agentVectors);
      result.addAll(nodeNetworks);
      result.addAll(simWorlds);
      result.addAll(codeChips);
      result.addAll(localvars);
      result.addAll(spys);
      Collections.reverse(result);
      return result;
    }
    /**
     * Length of the longest chain of connections from an element through the given elements, so
     * an element that feeds another has the greater depth. At most limit steps are followed, so a
     * loop ends.
     */
    private static int depth(ScriptElement e, Collection<?> p, int limit){
      int d = 0;
      // Only targets inside p count. For a chain A→B→C within p, C has depth 0, B has 1 and A has
      // 2; a connection to an element outside p adds nothing.
      for(Connection c: e.connectionsAsSource)
        if(limit > 0 && p.contains(c.target)) d = Math.max(d, 1 + depth(c.target, p, limit - 1));
      return d;
    }
    /**
     * Puts an element before any element it feeds, directly or through other elements of p.
     */
    public void sortCX(Collection<? extends ScriptElement> p){
      // Sorts by descending depth, so the chain A→B→C ends up as A, B, C. Arrays.sort on objects
      // is stable, so elements of equal depth keep their order. Depth is recomputed for every
      // comparison, and p must accept clear and addAll.
      ScriptElement[] row = p.toArray(new ScriptElement[0]);
      Arrays.sort(row, new Comparator<ScriptElement>() {
        @Override
        public int compare(ScriptElement scriptElement, ScriptElement scriptElement2) {
          // The arguments are swapped, so the element with the greater depth sorts first.
          return Integer.compare(depth(scriptElement2, p, p.size()), depth(scriptElement, p, p.size()));
        }
      });
      // The collection is refilled in place so the caller's own reference sees the new order; for
      // a List the insertion order is the sorted order.
      p.clear();
      ((Collection<ScriptElement>) p).addAll(Arrays.asList(row));
    }
    /**
     * Orders batch terms by descending batchOrder, so orders 1, 3, 2 become 3, 2, 1. Terms left at
     * the default of -1 go last, and the stable sort keeps ties in their previous order.
     */
    public void sortBatchers(){
      Term[] row = batchTerms.toArray(new Term[0]);
      Arrays.sort(row, new Comparator<Term>() {
        @Override
        public int compare(Term a,  Term b) {
          return b.batchOrder - a.batchOrder;
        }
      });
      batchTerms.clear();
      batchTerms.addAll(Arrays.asList(row));
    }
    /**
     * In-pins come first: an index below inPinRef.size() names that in-pin term. With two in-pins
     * and one out-pin, any index from 3 up returns null.
     */
    public String pinToName(int pinIndex){
      if(pinIndex < inPinRef.size()) return inPinRef.get(pinIndex).getName();
      else if(pinIndex - inPinRef.size() < outPinRef.size())
        return outPinRef.get(pinIndex).getName();
      else return null;
    }
    public String getBase(){return "Model";}
  }
  /**
   * Element that becomes a single NM component. buildComp creates the component, initialize copies
   * naming and layout onto it, and doConnections turns the connection lists into pin inputs.
   */
  public static abstract class ComponentElement<T extends NMComponent<?>> extends ScriptElement{
    public ComponentElement(){}
    public ComponentElement(String name, String seqNo, int id){super(name, seqNo,id);}
    public ComponentElement(String name, String seqNo, int id,
                            String x, String y, String w, String h) {super(name, seqNo, id, x, y, w, h);}

    /**
     * sb receives progress lines and c is the capsule being built. Several overrides return null
     * instead of a component (Graph, Table, NetWorld, NodeNetwork, and a Flow feeding a Sequence),
     * so callers must allow null.
     */
    public abstract T buildComp(StringBuffer sb, NMCapsule c);
    protected void initialize(T comp){
      String b = getBase();
      // The component name carries the sequence suffix from getName, while the name base is
      // getBase; both pass through NVUtil.cleanName.
      comp.setName(NVUtil.cleanName(getName()));
      comp.setNameBase(NVUtil.cleanName(b));
      // These setters are looked up reflectively and skipped when the component lacks them.
      // Width and height are parsed from their strings; a null or non-numeric value skips the
      // setter.
      try {
        comp.getClass().getMethod("setWidth", Double.class)
          .invoke(comp, Double.valueOf(width));
      } catch (Exception e){}
      try {
        comp.getClass().getMethod("setHeight", Double.class)
          .invoke(comp, Double.valueOf(height));
      } catch (Exception e){}
      try {
        comp.getClass().getMethod("setCaption", String.class)
          .invoke(comp, name);
      } catch (Exception e){}
      // Unlike width and height, x and y are parsed without a guard, so a null or non-numeric
      // position throws here.
      comp.setX(Double.parseDouble(x));
      comp.setY(Double.parseDouble(y));
    }

    /**
     * Both lists are sorted in place, which changes the element's own state, so names come out in
     * pin order. Each incoming connection becomes a pin input whose pin is this element's name for
     * tPin. Its value is "source.pin", or just the source name when the source has no pin names: a
     * Term X feeding pin "rate" gives value "X", and out-pin "out" of Chip_2 gives "Chip_2.out".
     */
    protected void doConnections(ObservableList<NMPinInput> inputs,
                                 ObservableList<String> snames, ObservableList<String>tnames){
      connectionsAsSource.sort((o1,o2)-> o1.sPin - o2.sPin);
      for(Connection source: connectionsAsSource)
        snames.add(pinToName(source.sPin));
      connectionsAsTarget.sort((o1,o2)-> o1.tPin - o2.tPin);
      for(Connection sema: connectionsAsTarget){
        NMPinInput pin = new NMPinInput();
        String snam = sema.source.pinToName(sema.sPin);
        String tnam = pinToName(sema.tPin);
        pin.setPin(tnam);
        pin.setValueName(snam == null ? sema.source.getName()
          : String.format("%s.%s", sema.source.getName(), snam));
        inputs.add(pin);
        tnames.add(tnam);
      }
    }
  }
  /**
   * Element that expands into several components, one per info entry, through buildComps; in the
   * shown subclasses buildComp returns null.
   */
  public static abstract class MultiComponentElement<T extends NMComponent<?>> extends ComponentElement<T> {

    public MultiComponentElement(String name, String seqNo, int id) {
      super(name, seqNo, id);
    }

    public MultiComponentElement(String name, String seqNo, int id, String x, String y, String w, String h) {
      super(name, seqNo, id, x, y, w, h);
    }

    public abstract Collection<T> buildComps(StringBuffer sb, NMCapsule c);
  }
  /**
   * Plugin element that adds no component of its own: buildComp finds an existing component in the
   * capsule and attaches a viewer to it. Its id, x and y hide the inherited fields with ints. The
   * implicit super call leaves name null, so getName returns null. properties holds the plugin's
   * settings, which getProp reads.
   */
  public static abstract class HeadlessElement<T extends NMHeadless> extends ScriptElement{
    String base;
    int id;
    int inputs;
    int outputs;
    int x;
    int y;
    HashMap<String, String> properties = new HashMap<>();

    public HeadlessElement(int id, String base, String seqno, int inputs, int outputs, int x, int y){
      this.id = id;
      this.base = base;
      this.seqNo = seqno;
      this.inputs = inputs;
      this.outputs = outputs;
      this.x = x;
      this.y = y;
    }

    @Override
    public String getBase() {
      return base;
    }

    public abstract void buildComp (StringBuffer sb, NMCapsule c);

    /**
     * The default applies only when the key is absent or maps to null; an empty value is returned
     * as is, and the numeric parses that follow would then throw.
     */
    public String getProp(String key, String def){
      String s;
      if((s = properties.get(key)) == null) return def;
      return s;
    }
  }
  /**
   * args, results and statics are whitespace-separated name lists split by extractPart. Pins
   * number the args first and then the results: with args "a b" and results "r", pin 0 is a, 1 is
   * b and 2 is r, while pin 3 throws ArrayIndexOutOfBoundsException.
   */
  public static class CodeModel extends ScriptElement{
    public String[] args;
    public String[] results;
    public String[] statics;
    public String body;
    public Boolean cacheable;
    public Boolean postProc;

    public CodeModel(String name, String args, String results, String statics,
                      String body, Boolean cacheable, boolean postProc){
      super(name);
      this.args = extractPart(args);
      this.results = extractPart(results);
      this.statics = extractPart(statics);
      this.body = body;
      this.cacheable = cacheable;
      this.postProc = postProc;
    }

    @Override
    public String pinToName(int pinIndex){
      if(pinIndex < args.length) return args[pinIndex];
      else return results[pinIndex - args.length];
    }

    public String getBase(){return "CodeModel";}

    /**
     * Uses the raw name rather than getName. Each static becomes a field that carries only its
     * name, and postProc is passed inverted.
     */
    NMCodeModel buildCM(){
      return new NMCodeModel(name, Arrays.asList(args), Arrays.asList(results),
        Arrays.stream(statics).map(s -> { NMCodeModel.Field f = new NMCodeModel.Field(); f.setName(s); return f; }).toList(),
        body, cacheable, !postProc);
    }
  }
  /**
   * Chip that runs a CodeModel, whose arg and result names become its pin names. With special set,
   * the suffix is always added, so "f" at sequence "0" gives "f_0"; otherwise it is added only for
   * a non-zero sequence.
   */
  public static class CodeChip extends ComponentElement< NMCodeChip> implements PinnedElement{
    public CodeModel codeModel;
    public boolean special;

    public CodeChip(Integer id, String nam, String seq, String tx, String ty,
                    CodeModel codeModel, boolean special){
      super(nam, seq, id, tx, ty, null, null);
      this.codeModel = codeModel;
      this.special = special;
    }

    @Override
    public String pinToName(int i) {
      return codeModel.pinToName(i);
    }

    public String getName(){
      if (name == null) return null;
      if (special){
        return name + "_" + seqNo;
      }
      if (seqno == 0) return name;
      else return  name + "_" + seqNo;
    }

    /**
     * Returning the name itself makes the base getName rule always add a suffix; CodeChip
     * overrides getName, so its own rule applies instead.
     */
    public String getBase() {
      return name;
    }

    @Override
    public NMCodeChip buildComp(StringBuffer sb, NMCapsule c) {
      NMCodeChip chip = new NMCodeChip();

      ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
      ObservableList<String> snames = FXCollections.observableArrayList();
      ObservableList<String> tnames = FXCollections.observableArrayList();
      doConnections(inputs, snames, tnames);

      chip.setInputs(inputs);
      initialize(chip);
      return chip;
    }
  }
  /**
   * Two value groups, the m-prefixed and e-prefixed fields, map to min/max/value and
   * emin/emax/evalue on the component.
   */
  public static class Spinner extends ComponentElement<NMSpinner> {
    public Double mlo, mhi, mvalue, ebase, elo, ehi, evalue;
    public Integer mdec, edec;

    public Spinner(int id, String name, String seqNo, String x, String y,
            String width, String height, Double mlo, Double mhi,
            Double mvalue, Integer mdec, Double elo, Double ehi, Double evalue,
            Integer edec, Double ebase){
      super(name, seqNo, id, x, y, width, height);
      this.mlo = mlo;
      this.mhi = mhi;
      this.mvalue = mvalue;
      this.mdec = mdec;
      this.elo = elo;
      this.ehi = ehi;
      this.evalue = evalue;
      this.edec = edec;
      this.ebase = ebase;
    }
    @Override
    public String getBase() {
      return "Spinner";
    }

    @Override
    public NMSpinner buildComp(StringBuffer sb, NMCapsule c) {
      NMSpinner sp = new NMSpinner ();
      sp.setMin(mlo);
      sp.setMax(mhi);
      sp.setValue(mvalue);
      sp.setEmin(elo);
      sp.setEmax(ehi);
      sp.setEvalue(evalue);
      // The exponent is "e" only when ebase equals Math.E exactly; otherwise it is the truncated
      // integer as text, so 10.0 gives "10" and 2.7 gives "2". A null ebase or mdec throws on
      // unboxing.
      sp.setExpo(ebase == Math.E ? "e" : Integer.toString(ebase.intValue()));
      // The step is 10 to the power of minus the decimal count: mdec 2 gives 0.01, and 0 gives
      // 1.0.
      sp.setStep(Math.pow(10, -mdec));
      initialize(sp);
      line(sb, "Spinner %s added", name);
      return sp;
    }
  }
  public static class Slider extends ComponentElement<NMSlider> {
    public Double lo = 0d, hi = 0d, value = 0d;
    public Integer dec;

    public Slider(int id, String name, String seqNo, String x, String y,
           String width, String height, Double lo, Double hi, Double value, Integer dec){
      super(name, seqNo, id, x, y, width, height);
      this.lo = lo;
      this.hi = hi;
      this.value = value;
      this.dec = dec;
    }
    @Override
    public String getBase() {
      return "Slider";
    }

    @Override
    public NMSlider buildComp(StringBuffer sb, NMCapsule c) {
      NMSlider sd = new NMSlider ();
      sd.setMin(lo);
      sd.setMax(hi);
      sd.setValue(value);
      // Same step rule as Spinner: dec 3 gives a step of 0.001.
      sd.setStep(Math.pow(10, -dec));
      initialize(sd);
      line(sb, "Slider %s added", name);
      return sd;
    }
  }

  /**
   * One graph element can hold several GraphInfo entries. Each becomes its own chart (scatter,
   * time series or bar), sharing the element's size and spread out horizontally.
   */
  public static class Graph extends MultiComponentElement<IOOutput<?>>{

    public String pagesize = null;
    public ArrayList<GraphInfo> graphInfo = new ArrayList<> ();

    public Graph(int id, String name, String x, String y){
      this(id, name, "0", x, y, "0", "0", "0");
    }

    public Graph(int id, String name, String seqNo, String x, String y,
                 String width, String height, String pagesize){
      super(name, seqNo, id, x, y, width, height);
      this.pagesize = pagesize;
    }

    @Override
    public String getBase() {
      return "Graph";
    }

    /**
     * Not used for graphs; buildComps produces the charts.
     */
    @Override
    public NMGraph buildComp(StringBuffer sb, NMCapsule c) {
      return null;
    }

    /**
     * Chooses the chart by the info's type. SCATTER uses the first two displays as its x and y
     * items and takes their lo/hi as axis ranges, so it needs at least two displays. TIMESERIES
     * relies on getItems having just set multiaxis before init reads it. BAR spans the smallest lo
     * and largest hi over all displays.
     */
    @Override
    public Collection<IOOutput<?>> buildComps(StringBuffer sb, NMCapsule c) {
      int i = 0;
      ArrayList<IOOutput<?>> result = new ArrayList<>();
      IOOutput<?> graph = null;
      for (GraphInfo gin: graphInfo) {
        graph = null;
        if ("SCATTER".equals(gin.type)) {
          graph = new NMScatterChart();
          List<NMScatterChart.NMScatterItem> items = getScatterItems(gin);
          ((NMScatterChart) graph).init(
            gin.getName(),
            items.get(0),
            items.get(1),
            gin.graphDisplays.get(0).lo,
            gin.graphDisplays.get(0).hi,
            gin.graphDisplays.get(1).lo,
            gin.graphDisplays.get(1).hi,
            0.001,
            gin.dotsize,
            gin.connect,
            true,
            gin.compDisplay,
            1, 100.0, 100.0,
            false,
            0,
            null);
        } else if ("TIMESERIES".equals(gin.type)) {
          graph = new NMGraph();
          List<NMGraph.NMGraphItem> items = getItems(gin);
          ((NMGraph)graph).init(
            gin.getName(),
            items,
            multiaxis, // true if the displays' lo's or hi's differ
            false,
            1,
            Double.parseDouble(width),
            Double.parseDouble(height),
            0,
            1);
          ((NMGraph)graph).setComparable(gin.compDisplay);

          line(sb, "Timeseries %s added", name);
        } else if ("BAR".equals(gin.type)) {
          graph = new NMBarChart();
          List<NMBarChart.NMBarChartItem> items = getBarChartItems(gin);
          // lo starts at Double.MAX_VALUE so the first display's lo replaces it.
          Double lo = Double.MAX_VALUE, hi = Double.MIN_VALUE;
          for (GraphDisplay gd: gin.graphDisplays) {
            lo = Math.min(lo, gd.lo);
            hi = Math.max(hi, gd.hi);
          }
          ((NMBarChart) graph).init(
            gin.getName(),
            items,
            lo,
            hi,
            1,
            true,
            100.0,
            100.0);
          line(sb, "Barchart %s added", name);
        }
        graph.setName(NVUtil.cleanName(gin.getName()));
        graph.setNameBase(gin.name);
        graph.setX(Double.parseDouble(x) + i); // offset each chart so they don't overlap
        graph.setY(Double.parseDouble(y));
        // Each chart moves 60 further right: the first sits at x, the second at x+60 and the third
        // at x+120.
        i += 60;
        graph.setWidth(Double.parseDouble(width));
        graph.setHeight(Double.parseDouble(height));
        result.add(graph);
      }
      return result;
    }

    /**
     * The legend is the alias when non-empty, otherwise the target's name. The value name is
     * "target.pin" for PinnedElement targets and the bare target name otherwise. The bar and
     * time-series helpers below use the same rule.
     */
    private List<NMScatterChart.NMScatterItem> getScatterItems(GraphInfo gin) {
      List<NMScatterChart.NMScatterItem> result = new ArrayList<>();
      for (GraphDisplay gd: gin.graphDisplays) {
        NMScatterChart.NMScatterItem item = new NMScatterChart.NMScatterItem();
        String title = gd.alias != null && !gd.alias.isEmpty() ? gd.alias : gd.target.getName();
        item.setLegend(title);
        item.setValueName(gd.target instanceof PinnedElement
          ? String.format("%s.%s", gd.target.getName(), ((PinnedElement)gd.target).pinToName(gd.index))
          : gd.target.getName());
        result.add(item);
      }
      return result;
    }


    private List<NMBarChart.NMBarChartItem> getBarChartItems(GraphInfo gin) {
      List<NMBarChart.NMBarChartItem> result = new ArrayList<>();
      for (GraphDisplay gd: gin.graphDisplays) {
        NMBarChart.NMBarChartItem item = new NMBarChart.NMBarChartItem();
        String title = gd.alias != null && !gd.alias.isEmpty() ? gd.alias : gd.target.getName();
        item.setLegend(title);
        item.setValueName(gd.target instanceof PinnedElement
          ? String.format("%s.%s", gd.target.getName(), ((PinnedElement)gd.target).pinToName(gd.index))
          : gd.target.getName());
        result.add(item);
      }
      return result;
    }

    /**
     * Besides building the items, recomputes the multiaxis field: it becomes true once any
     * display's lo or hi differs from the first display's. Lows 0, 0 with highs 10, 20 give true,
     * and equal ranges leave it false.
     */
    private List<NMGraph.NMGraphItem> getItems(GraphInfo gin) {
      multiaxis = false;
      List<NMGraph.NMGraphItem> result = new ArrayList<>();
      Double axis1 = null;
      Double axis2 = null;
      for (GraphDisplay gd: gin.graphDisplays) {
        NMGraph.NMGraphItem item = new NMGraph.NMGraphItem();
        String title = gd.alias != null && !gd.alias.isEmpty() ? gd.alias : gd.target.getName();
        item.setLegend(title);
        item.setValueName(gd.target instanceof PinnedElement
          ? String.format("%s.%s", gd.target.getName(), ((PinnedElement)gd.target).pinToName(gd.index))
          : gd.target.getName());
        item.setLow(gd.lo);
        item.setHigh(gd.hi);
        // A colour index outside STROKES leaves the item's default colour.
        if (gd.color >= 0 && gd.color < NMGraph.STROKES.length) {
          item.setColor(Color.web(NMGraph.STROKES[gd.color]));
        }
        result.add(item);

        if (multiaxis) continue;
        if (axis1 == null) {
          axis1 = gd.lo;
        } else if (!axis1.equals(gd.lo)) {
          multiaxis = true;
        }
        if (axis2 == null) {
          axis2 = gd.hi;
        } else if (!axis2.equals(gd.hi)) {
          multiaxis = true;
        }
      }
      return result;
    }

    /**
     * Written by getItems and read by buildComps straight afterwards, for the current chart only.
     */
    boolean multiaxis = false;
  }

  /**
   * World of agents on a node network, holding a node model, an agent model and counts. Its
   * buildComp returns null, so no component is made for it here.
   */
  public static class NetWorld extends ComponentElement<NMNetWorld> {
    public Model nodeModel, agentModel;
    public int nodes;
    public String nodeInitializer = "NONE";
    public String agentInitializer = "NONE";
    public int length;
    public String connector = "null";

    public NetWorld(int id, String nam, String seq, String tx, String ty,
                    String tw, String th, int nodes, int length, String connector){
      super(nam, seq, id, tx, ty, tw, th);
      this.nodes = nodes;
      this.length = length;
      this.connector = connector;
    }

    /**
     * Pin 0 is "Init_Count". After it come the agent in-pins, then the node in-pins, then "AData",
     * then out-pins. With an agent model of two in-pins and no node model, pins 1 and 2 name the
     * agent in-pins and pin 3 is "AData".
     */
    @Override
    public String pinToName(int i) {
      int na = agentModel == null ? 0 : agentModel.inPinRef.size() + 1;
      int ns = nodeModel == null ? 0: nodeModel.inPinRef.size();
      int ma = (agentModel == null ? 0 : agentModel.outPinRef.size()) + 1;
      int ms = nodeModel == null ? 0: nodeModel.outPinRef.size();

      if(i == 0) return "Init_Count";
      else if(i < na) return agentModel.inPinRef.get(i-1).getName();
      else if((i-=na) < ns) return nodeModel.inPinRef.get(i).getName();
      else if((i-=ns) == 0) return "AData";
      else if(i < ma)  return agentModel.outPinRef.get(i+na-2).getName();
      else if((i-=ma) < ms)  return nodeModel.outPinRef.get(i+ns).getName();
      else return null;
    }

    public Model getNodeModel(){return nodeModel;}
    public Model getAgentModel(){return agentModel;}
    /**
     * Sets the node initializer; the agent one has its own setter.
     */
    public void setInitializer(String name){nodeInitializer = name;}
    public String getInitializer(){return nodeInitializer;}
    public void setAgentInitializer(String name){agentInitializer = name;}
    public String getAgentInitializer(){return agentInitializer;}
    public String getConnector(){return connector;}

    @Override
    public String getBase() {
      return "NetWorld";
    }

    @Override
    public NMNetWorld buildComp(StringBuffer sb, NMCapsule c) {
      return null;
    }
  }

  /**
   * World combining a cell model and an agent model. buildComp produces one NMSimWorld and splits
   * its pin inputs between the cell matrix and the agent vector inside it.
   */
  public static class SimWorld extends ComponentElement<NMSimWorld> {
    public Model cellModel, agentModel;
    public int rows, cols, length;
    public boolean hex, discrete;
    public String cellInitializer = "NONE";
    public String agentInitializer = "NONE";


    public SimWorld(int id, String nam, String seq, String tx, String ty,
                    String tw, String th, int rows, int cols, int length,
                    boolean hex, boolean discrete){
      super(nam, seq, id, tx, ty, tw, th);
      this.rows = rows;
      this.cols = cols;
      this.length = length;
      this.hex = hex;
      this.discrete = discrete;
    }

    /**
     * Same pin layout as NetWorld, with the cell model in place of the node model: "Init_Count",
     * agent in-pins, cell in-pins, "AData", then out-pins.
     */
    @Override
    public String pinToName(int i) {
      int na = agentModel == null ? 0 : agentModel.inPinRef.size() + 1;
      int ns = cellModel == null ? 0: cellModel.inPinRef.size();
      int ma = (agentModel == null ? 0 : agentModel.outPinRef.size()) + 1;
      int ms = cellModel == null ? 0: cellModel.outPinRef.size();

      if(i == 0) return "Init_Count";
      else if(i < na) return agentModel.inPinRef.get(i-1).getName();
      else if((i-=na) < ns) return cellModel.inPinRef.get(i).getName();
      else if((i-=ns) == 0) return "AData";
      else if(i < ma)  return agentModel.outPinRef.get(i+na-2).getName();
      else if((i-=ma) < ms)  return cellModel.outPinRef.get(i+ns).getName();
      else return null;
    }

    public Model getCellModel(){return cellModel;}
    public Model getAgentModel(){return agentModel;}
    public void setInitializer(String name){cellInitializer = name;}
    public String getInitializer(){return cellInitializer;}
    public void setAgentInitializer(String name){agentInitializer = name;}
    public String getAgentInitializer(){return agentInitializer;}

    @Override
    public String getBase() {
      return "SimWorld";
    }

    /**
     * Both agentModel and cellModel must be set. Their getName values become the initializers and
     * their raw names appear in the progress line, so a missing model throws.
     */
    @Override
    public NMSimWorld buildComp(StringBuffer sb, NMCapsule c) {
      NMSimWorld sim = new NMSimWorld ();

      ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
      ObservableList<String> snames = FXCollections.observableArrayList();
      ObservableList<String> tnames = FXCollections.observableArrayList();
      doConnections(inputs, snames, tnames);

      // Cell model in-pins go to the cell matrix, the rest (Init_Count, agent in-pins) to the agent vector.
      for (NMPinInput in : inputs)
        (cellModel != null && cellModel.inPinRef.values().stream().anyMatch(t -> t.getName().equals(in.getPin()))
          ? sim.getCellMatrix() : sim.getAgentVector()).getInputs().add(in);
      // discrete chooses DISCRETE motion; otherwise agents move in CONTINUOUS mode.
      sim.setAgentMode(discrete ? AgentContainer.MotionMode.DISCRETE : AgentContainer.MotionMode.CONTINUOUS);
      sim.setAgentInitializer(agentModel.getName());
      sim.setCellInitializer(cellModel.getName());
      initialize(sim);

      line(sb, "SimWorld %s (%s, %s) added", name, agentModel.name, cellModel.name);
      return sim;
    }
  }
  /**
   * Vector of agents driven by one model; buildComp creates the NMAgentVector, its pin inputs and
   * its initializer.
   */
  public static class AgentVector extends ComponentElement<NMAgentVector> {
    public Model model;
    public int rows, cols, length;
    public boolean discrete;
    public String initializer = "";
    public String className;


    public AgentVector(int id, String nam, String seq, String tx, String ty,
                       String tw, String th, int rows, int cols, int length, boolean discrete){
      super(nam, seq, id, tx, ty, tw, th);
      this.rows = rows;
      this.cols = cols;
      this.length = length;
      this.discrete = discrete;
    }

    /**
     * Pin 0 is "Init_Count", pins 1 to n are the model's in-pins (n is inPinRef.size(), looked up
     * with key i-1), and pin n+1 is "AData". Higher pins look up outPinRef with key i-2. The model
     * must be set.
     */
    @Override
    public String pinToName(int i) {
      if(i == 0) return "Init_Count";
      else if(i == model.inPinRef.size() + 1) return "AData";
      else if(i < model.inPinRef.size() + 1)
        return model.inPinRef.get(i-1).getName();
      else return model.outPinRef.get(i-2).getName();
    }

    public Model getModel(){return model;}
    public void setInitializer(String name){initializer = name;}
    public String getInitializer(){return initializer;}

    @Override
    public String getBase() {
      return "AgentVector";
    }

    @Override
    public NMAgentVector buildComp(StringBuffer sb, NMCapsule c) {
      NMAgentVector sim = new NMAgentVector ();

      // Rows, cols, the fixed 10 and the motion mode are set before the inputs, which are attached
      // next.
      sim.init(rows, cols, 10,
        (discrete ? AgentContainer.MotionMode.DISCRETE : AgentContainer.MotionMode.CONTINUOUS),
        false, false, false, null);

      ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
      ObservableList<String> snames = FXCollections.observableArrayList();
      ObservableList<String> tnames = FXCollections.observableArrayList();
      doConnections(inputs, snames, tnames);
      sim.setInputs(inputs);
      // The raw model name is used here, without the sequence suffix that getName would add.
      sim.setInitializer(model.name);

      initialize(sim);
      line(sb, "CellMatrix %s (%s) added", name, model.name);
      return sim;
    }
  }
  /**
   * Node network driven by a model whose pin names it borrows. Its buildComp returns null, so no
   * component is made for it here.
   */
  public static class NodeNetwork extends ComponentElement<NMNodeNetwork> {
    public Model model;
    public int count;
    public String className;
    public String initializer = "";
    public String connector = "null";

    public NodeNetwork(int id, String nam, String seq, String tx, String ty,
                       String tw, String th, int count, String connector){
      super(nam, seq, id, tx, ty, tw, th);
      this.count = count;
      this.connector = connector;
    }

    @Override
    public String pinToName(int i) {
      return model.pinToName(i);
    }

    public Model getModel(){return model;}
    public void setInitializer(String name){initializer = name;}
    public String getInitializer(){return initializer;}

    @Override
    public String getBase() {
      return "NodeNetwork";
    }

    @Override
    public NMNodeNetwork buildComp(StringBuffer sb, NMCapsule c) {
      return null;
    }
  }
  /**
   * Grid of cells driven by a model whose pin names it borrows. hex chooses HEX cells, otherwise
   * CARTESIAN, and the orientation is always FLAT.
   */
  public static class CellMatrix extends ComponentElement<NMCellMatrix> {
    public Model model;
    public int rows, cols;
    public boolean hex;
    public String initializer = "";
    public String className;


    public CellMatrix(int id, String nam, String seq, String tx, String ty,
                      String tw, String th, int rows, int cols, boolean hex){
      super(nam, seq, id, tx, ty, tw, th);
      this.rows = rows;
      this.cols = cols;
      this.hex = hex;
    }

    @Override
    public String pinToName(int i) {
      return model.pinToName(i);
    }

    public Model getModel(){return model;}
    public void setInitializer(String name){initializer = name;}
    public String getInitializer(){return initializer;}

    @Override
    public String getBase() {
      return "CellMatrix";
    }

    @Override
    public NMCellMatrix buildComp(StringBuffer sb, NMCapsule c) {
      NMCellMatrix sim = new NMCellMatrix();

      sim.init(rows, cols,
        (hex ? CellContainer.CellMode.HEX : CellContainer.CellMode.CARTESIAN),
        CellContainer.Orient.FLAT,
        false, null);

      ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
      ObservableList<String> snames = FXCollections.observableArrayList();
      ObservableList<String> tnames = FXCollections.observableArrayList();
      doConnections(inputs, snames, tnames);
      sim.setInputs(inputs);
      sim.setInitializer(model.name);

      initialize(sim);
      line(sb, "CellMatrix %s (%s) added", name, model.name);
      return sim;
    }
  }

  public static class XPlugin extends HeadlessElement<NMHeadless>{
    XPlugin(int id, String base, String seqno, String plugin, int inputs, int outputs, int x, int y){
      super(id, base, seqno, inputs, outputs, x, y);
    }

    @Override
    public void buildComp(StringBuffer sb, NMCapsule c) {

    }
  }
  public static class AgentViewer extends HeadlessElement<NMAgentViewer>{
    AgentViewer(int id, String base, String seqno, int inputs, int outputs, int x, int y){
      super(id, base, seqno, inputs, outputs, x, y);
    }

    @Override
    public void buildComp(StringBuffer sb, NMCapsule c) {

    }
  }
  /**
   * Attaches a viewer to whichever agent source the "agentsource" property names. For an
   * NMAgentVector it builds an NMAgentViewer. For an NMSimWorld it builds an NMAgentViewerX, which
   * also shows cells. Pin mapping goes through the matching element found in currentModel.
   */
  public static class AgentViewerX extends HeadlessElement<NMAgentViewerX>{
    AgentViewerX(int id, String base, String seqno, int inputs, int outputs, int x, int y){
      super(id, base, seqno, inputs, outputs, x, y);
    }

    /**
     * src is space-separated groups of five tokens: an integer id, x and y, an integer colour
     * index, and a fifth token that is not read. x is divided by colSize and y by rowSize. r is
     * half the smaller size, truncated. Example: "7 30 45 2 0" with row 10 and col 15 gives cx
     * 2.0, cy 4.5, colorIdx 2 and r 5. ix and iy repeat cx and cy. A token count that is not a
     * multiple of five throws.
     */
    private String agentInitStringConverter(String src, double rowSize, double colSize){
      if(src == null) return null;
      String[] params = src.split(" ");
      ArrayList<AgentData> adl = new ArrayList<>();
      int r = (int)(Math.min(rowSize, colSize)/2);
      for(int i = 0; i<params.length; i+=5)
        adl.add(new AgentData(Integer.parseInt(params[i]),
          Double.parseDouble(params[i+1])/colSize,
          Double.parseDouble(params[i+2])/rowSize,
          Integer.parseInt(params[i+3]), r));

      JsonArrayBuilder ab = Json.createArrayBuilder();
      for (AgentData agentData : adl) {
        JsonObjectBuilder ob = Json.createObjectBuilder();
        ob.add("id", agentData.id)
          .add("cx", agentData.cx)
          .add("cy", agentData.cy)
          .add("colorIdx", agentData.colorIdx)
          .add("r", agentData.r)
          .add("ix", agentData.cx)
          .add("iy", agentData.cy);
        ab.add(ob.build());
      }
      return ab.build().toString();
    }

    /**
     * The agent colour bindings are always set. The cell colour is then taken from the startIdx-th
     * space-separated "r,g,b" entry: "255,0,0 0,0,255" with startIdx 1 gives blue. A null list or
     * a missing entry leaves the cell colour unset.
     */
    private void setAVColors(NMAgentViewer agentViewer,
                             String agentColors, String agentVals, String cellColors, int startIdx){
      agentViewer.setColorBinding(agentColors(agentColors, agentVals));
      if(cellColors == null) return;
      String[] sa = cellColors.split(" ");
      if(sa.length <= startIdx) return;
      String[] params = sa[startIdx].split(",");
      agentViewer.setCellColor(Color.rgb(Integer.parseInt(params[0]),
        Integer.parseInt(params[1]),
        Integer.parseInt(params[2])));
    }

    /**
     * One parsed agent from the init string, with position already scaled to grid units.
     */
    class AgentData{
      int id, colorIdx, r;
      double cx, cy;
      public AgentData(int id, double cx, double cy, int colorIdx, int r){
        this.id = id;
        this.cx = cx;
        this.cy = cy;
        this.colorIdx = colorIdx;
        this.r = r;
      }
    }

    /**
     * Cell colours are spread evenly between lo and hi by Raster.setColors; a null cell_colors
     * property passes null to setCellColors.
     */
    private void setAVXColors(NMAgentViewerX agentViewer,
                              String agentColors, String agentVals, String cellColors, double lo, double hi, int cols){
      agentViewer.setAgentColors(agentColors(agentColors, agentVals));
      agentViewer.setCellColors(Raster.setColors(cellColors, lo, hi, cols));
    }

    /**
     * Each colour is "r,g,b", and the parts may be decimals that are truncated: "12.7,0,255" gives
     * rgb(12,0,255). If either list is null the result is empty.
     */
    private ObservableList<NMHeadless.ColorBinding> agentColors(
      String agentColors, String agentVals){
      ObservableList<NMHeadless.ColorBinding> bindings = FXCollections.observableArrayList();
      if (agentColors == null || agentVals == null) return bindings;
      // Colour i pairs with value i. If there are fewer colour entries than values, this throws.
      String[] cols = agentColors.split(" ");
      String[] vals = agentVals.split(" ");
      for (int i = 0; i < vals.length; i++) {
        String[] params = cols[i].split(",");
        Color color = Color.rgb(new Double(params[0]).intValue(),
          new Double(params[1]).intValue(),
          new Double(params[2]).intValue());
        bindings.add(new NMHeadless.ColorBinding(color, Double.parseDouble(vals[i])));
      }
      return bindings;
    }

    @Override
    public void buildComp(StringBuffer sb, NMCapsule c) {
      // Without an "agentsource" property the plugin adds nothing.
      String sourceName = properties.get("agentsource");
      if(sourceName == null) return;
      NMSimWorld sim = null;
      NMAgentVector nav = null;

      // Takes the first component whose name matches and that is an NMAgentVector or an
      // NMSimWorld; a match of any other type is skipped and the search goes on.
      for (NMComponent<?> component : c.getComponents()) {
        if (component.getName().equals(sourceName) && component instanceof NMAgentVector){
          nav = (NMAgentVector)component;
          break;
        }else if (component.getName().equals(sourceName) && component instanceof NMSimWorld){
          sim = (NMSimWorld)component;
          break;
        }
      }
      if(nav == null && sim == null) return;
      AgentVector av = null;
      SimWorld s = null;
      // The element is looked up by getName in the list matching the component's kind. It may stay
      // null, but the builders call pinToName on it for each matching connection, so it must be
      // found whenever such connections exist.
      if(sim == null) for (AgentVector a: currentModel.agentVectors) {
        if (a.getName().equals(sourceName)) {
          av = a;
          break;
        }
      } else for (SimWorld s1: currentModel.simWorlds) {
        if (s1.getName().equals(sourceName)) {
          s = s1;
          break;
        }
      }
      if(nav != null) buildAgentViewer(nav, av, sb);
      else if(sim != null) buildAgentViewerX(sim, s, sb);
    }

    /**
     * Each property falls back to a default when absent. "constant" sets interactivity, and random
     * colouring is the negation of agent_color_assigned. "start" is parsed as a double and
     * truncated, so "1.0" selects entry 1 of cell_colors.
     */
    private void buildAgentViewer(NMAgentVector nav, AgentVector av, StringBuffer sb) {
      NMAgentViewer agentViewer = new NMAgentViewer(nav);

      agentViewer.setInteractive(Boolean.parseBoolean(getProp("constant", "false")));
      agentViewer.setRowSize(Double.parseDouble(getProp("rowheight", "10.0")));
      agentViewer.setColSize(Double.parseDouble(getProp("colwidth", "10.0")));
      agentViewer.setLoColorVal(Double.parseDouble(getProp("cell_color_low", "0.0")));
      agentViewer.setHiColorVal(Double.parseDouble(getProp("cell_color_high", "100.0")));
      agentViewer.setNumCols(Integer.parseInt(getProp("number_agent_colors", "8")));
      agentViewer.setLoSizeVal(Double.parseDouble(getProp("agentsizelo", "0.0")));
      agentViewer.setHiSizeVal(Double.parseDouble(getProp("agentsizehi", "100.0")));
      agentViewer.setRandomColor(!Boolean.parseBoolean(getProp("agent_color_assigned", "false")));
      agentViewer.setVarySize(Boolean.parseBoolean(getProp("agentsizing", "false")));
      agentViewer.setCaption(nav.getName());

      String s = getProp("avalue", null);
      if(s != null){
        s = agentInitStringConverter(s, agentViewer.getRowSize(), agentViewer.getColSize());
        agentViewer.setInitString(s);
      }else agentViewer.setInitString("");

      setAVColors(agentViewer, getProp("agent_colors", null),
        getProp("agent_vals", null), getProp("cell_colors", null),
        new Double(getProp("start", "0.0")).intValue());
      nav.addAgentViewer(agentViewer);
      nav.setInclDisplay(true);

      // Outgoing pin 4 becomes the viewer's out-pin, named by the agent vector's pin mapping of
      // the target pin. If several connections match, the last one wins.
      for(Connection cnn: connectionsAsSource) {
        if (cnn.sPin == 4) {
          String target = av.pinToName(cnn.tPin);
          if (target != null) {
            agentViewer.setOutPin(target);
          }
        }
      }
      for (Connection c : connectionsAsTarget) {
        // Incoming pin 0 sets the colour pin and pin 2 the size pin; other target pins are
        // ignored. The source pin is named by the agent vector's mapping, not the source
        // element's.
        if (c.tPin == 0 || c.tPin == 2) {
          String source = av.pinToName(c.sPin);
          if (source == null) continue;
          if (c.tPin == 0) {
            agentViewer.setColorPin(source);
          } else {
            agentViewer.setSizePin(source);
          }
        }
      }

      line(sb, "AgentViewer for %s added", nav.getName());
    }

    /**
     * Fresh viewers are put in slot 0 of the sim world's agent vector and its cell container, then
     * the combined viewer is linked to the sim world in both directions before its properties are
     * applied.
     */
    private void buildAgentViewerX(NMSimWorld sim, SimWorld s, StringBuffer sb) {
      NMAgentViewerX agentViewer = new NMAgentViewerX();
      sim.getAgentVector().setAgentViewer(0, new NMAgentViewer(sim.getAgentVector()));
      sim.getCellContainer().setRaster(0, new NMRaster(sim.getCellContainer()));
      agentViewer.setSource(sim);
      sim.setAgentViewerX(agentViewer);
      agentViewer.setInteractive(Boolean.parseBoolean(getProp("constant", "false")));
      agentViewer.setRowSize(Double.parseDouble(getProp("rowheight", "10.0")));
      agentViewer.setColSize(Double.parseDouble(getProp("colwidth", "10.0")));
      agentViewer.setCellLoVal(Double.parseDouble(getProp("cell_color_low", "0.0")));
      agentViewer.setCellHiVal(Double.parseDouble(getProp("cell_color_high", "100.0")));
      // The default "8" is used when this property is absent.
      agentViewer.setAgentNumCols(Integer.parseInt(getProp("number_agent_colors", "8")));
      agentViewer.setCellNumCols(Integer.parseInt(getProp("number_cell_colors", "8")));
      agentViewer.setLoSizeVal(Double.parseDouble(getProp("agentsizelo", "0.0")));
      agentViewer.setHiSizeVal(Double.parseDouble(getProp("agentsizehi", "100.0")));
      agentViewer.setRandomColor(!Boolean.parseBoolean(getProp("agent_color_assigned", "false")));
      agentViewer.setVarySize(Boolean.parseBoolean(getProp("agentsizing", "false")));
      agentViewer.setCaption(sim.getName());

      String s1 = getProp("avalue", null);
      if(s1 != null) {
        s1 = agentInitStringConverter(s1, agentViewer.getRowSize(), agentViewer.getColSize());
        agentViewer.setAgentInitString(s1);
      }else agentViewer.setAgentInitString("");
      s1 = getProp("cvalue", null);
      if(s1 != null) {
        s1 = Raster.rasterInitStringConverter(s1);
        agentViewer.setCellInitString(s1);
      }else agentViewer.setCellInitString("");

      // Runs after the cell range and colour count are set, because it reads them back through the
      // getters.
      setAVXColors(agentViewer, getProp("agent_colors", null),
        getProp("agent_vals", null),  getProp("cell_colors", null),
        agentViewer.getCellLoVal(), agentViewer.getCellHiVal(),
        agentViewer.getCellNumCols());

      // Outgoing pin 4 sets the agent out-pin and pin 5 the cell out-pin, named through the
      // SimWorld pin layout. Incoming pin 0 is agent colour, 1 is cell input and 2 is size.
      for(Connection cnn: connectionsAsSource) {
        if (cnn.sPin == 4 || cnn.sPin == 5) {
          String target = s.pinToName(cnn.tPin);
          if (target != null) {
            if(cnn.sPin == 4) agentViewer.setAgentOutPin(target);
            else agentViewer.setCellOutPin(target);
          }
        }
      }
      for (Connection c : connectionsAsTarget) {
        if (c.tPin >= 0 && c.tPin <= 2) {
          String source = s.pinToName(c.sPin);
          if (source != null){
            if(c.tPin == 0) agentViewer.setAgentColorPin(source);
            else if(c.tPin == 2) agentViewer.setSizePin(source);
            else agentViewer.setCellInPin(source);
          }
        }
      }

      line(sb, "AgentViewerX for %s added", sim.getName());
    }
  }

  /**
   * Attaches an NMRaster display to the cell matrix named by the "cellsource" property, with
   * colours, an initial-value string and up to one in-pin and one out-pin.
   */
  public static class Raster extends HeadlessElement<NMRaster>{
    Raster(int id, String base, String seqno, int inputs, int outputs, int x, int y){
      super(id, base, seqno, inputs, outputs, x, y);
    }

    /**
     * Binds colour i to lo + i·step, where step is (hi−lo)/(cols−1), capped at hi. With lo 0, hi 8
     * and cols 5 the step is 2, so colours bind to 0, 2, 4, 6, 8, and a sixth colour also gets 8.
     * Entries must be integer "r,g,b" triples, and null input returns null.
     */
    private static ObservableList<NMHeadless.ColorBinding> setColors(
      String colors, Double lo, Double hi, int cols) {
      if(colors == null) return null;
      String [] sa= colors.split(" ");
      Double step = (hi-lo)/(cols-1);
      Double val = lo;
      ObservableList<NMHeadless.ColorBinding> cbl = FXCollections.observableArrayList();
      for(String s: sa){
        String [] params = s.split(",");
        Color color = Color.rgb(Integer.parseInt(params[0]),
          Integer.parseInt(params[1]),
          Integer.parseInt(params[2]));
        cbl.add(new NMHeadless.ColorBinding(color, Math.min(val, hi)));
        val+=step;
      }
      return cbl;
    }

    /**
     * Reads space-separated triples of two integer coordinates and a value, grouping coordinates
     * by value. "1 2 0.5 3 4 0.5" becomes {"0.500":["C1:2","C3:4"]}. Values follow Hashtable
     * iteration order, not input order. A token count that is not a multiple of three throws.
     */
    private static String rasterInitStringConverter(String src) {
      Hashtable<Double,Tripl> gp = new Hashtable<>();
      String[] sa = src.split(" ");
      for(int i = 0; i< sa.length; i+=3) {
        final Double d = Double.parseDouble(sa[i + 2]);
        Tripl t = gp.get(d);
        if(t == null){
          t = new Tripl(d);
          gp.put(d, t);
        }
        t.addToCoords(Integer.parseInt(sa[i]),
          Integer.parseInt(sa[i + 1]));
      }
      StringBuffer sb = new StringBuffer("{");
      for(Tripl t: gp.values()){
        sb.append(String.format("\"%1.3f\":[", t.val));
        for(Pair<Integer, Integer> p: t.coords){
          sb.append(String.format("\"C%d:%d\"", p.getKey(), p.getValue()));
          // The last pair of a group closes its list with "],", and the others add ","; deleting
          // the final character below removes the comma after the last group.
          sb.append(t.coords.indexOf(p) == t.coords.size() - 1  ? "]," : ",");
        }
      }
      sb.deleteCharAt(sb.length() - 1);
      sb.append("}");
      return sb.toString();
    }

    /**
     * One distinct value with the coordinates that carry it.
     */
    static class Tripl{
      Double val;
      ArrayList<Pair<Integer, Integer>> coords = new ArrayList<> ();
      Tripl(double d){
        this.val = d;
      }
      void addToCoords(Integer x, Integer y){
        coords.add(new Pair(x, y));
      }
    }

    /**
     * The matrix is found by name among the capsule's NMCellMatrix components, and its element by
     * getName in currentModel. The raster is always interactive. Its colour count comes from the
     * number_agent_colors property, and the high end defaults to 8.0. Only the first outgoing and
     * first incoming connection are mapped, through the cell matrix's pin names.
     */
    @Override
    public void buildComp(StringBuffer sb, NMCapsule c) {
      String sourceName = properties.get("cellsource");
      if(sourceName == null) return;
      NMCellMatrix ncm = null;
      for (NMComponent<?>  component : c.getComponents()) {
        if (component.getName().equals(sourceName) && component instanceof NMCellMatrix){
          ncm = (NMCellMatrix)component;
          break;
        }
      }
      if(ncm == null) return;
      CellMatrix meta = null;
      for (CellMatrix cm: currentModel.cellMatrices) {
        if (cm.getName().equals(sourceName)) {
          meta = cm;
          break;
        }
      }
      NMRaster raster = new NMRaster(ncm);

      raster.setInteractive(true);
      raster.setRowSize(Double.parseDouble(getProp("rowheight", "10.0")));
      raster.setColSize(Double.parseDouble(getProp("colwidth", "10.0")));
      raster.setLoVal(Double.parseDouble(getProp("cell_color_low", "0.0")));
      raster.setHiVal(Double.parseDouble(getProp("cell_color_high", "8.0")));
      raster.setNumCols(Integer.parseInt(getProp("number_agent_colors", "8")));
      raster.setCaption(ncm.getName());
      String s = getProp("value", null);
      if(s != null){
        s = rasterInitStringConverter(s);
        raster.setInitString(s);
      }else raster.setInitString("");

      ObservableList<NMHeadless.ColorBinding> cl = setColors(getProp("cell_colors", null),
        raster.getLoVal(), raster.getHiVal(), raster.getNumCols());
      if(cl != null) raster.setColorBinding(cl);

      ncm.addRaster(raster);
      ncm.setInclDisplay(true);

      if(meta != null) {
        if (connectionsAsSource.size() > 0) {
          Connection cnn = connectionsAsSource.get(0);
          String target = meta.pinToName(cnn.tPin);
          if (target != null) {
            raster.setOutPin(target);
          }
        }
      }

      if(meta != null && connectionsAsTarget.size() > 0) {
        Connection cnn = connectionsAsTarget.get(0);
        String source = meta.pinToName(cnn.sPin);
        if (source != null) {
          raster.setInPin(source);
        }
      }

      line(sb, "Raster for %s added", ncm.getName());
    }

  }
  public static class NetViewer extends HeadlessElement<NMNetViewer>{
    NetViewer(int id, String base, String seqno, int inputs, int outputs, int x, int y){
      super(id, base, seqno, inputs, outputs, x, y);
    }

    @Override
    public void buildComp(StringBuffer sb, NMCapsule c) {

    }
  }
  public static class NetViewerX extends HeadlessElement<NMNetViewerX>{
    NetViewerX(int id, String base, String seqno, int inputs, int outputs, int x, int y){
      super(id, base, seqno, inputs, outputs, x, y);
    }

    @Override
    public void buildComp(StringBuffer sb, NMCapsule c) {

    }
  }
  /**
   * Spy shown as a term. Its expression is the value name of the first incoming connection, or the
   * "source" property when nothing is connected. The name comes from the base argument, and
   * getBase answers "Term", so a spy named "Term" gets a sequence suffix.
   */
  public static class SpyElement extends ComponentElement<NMTerm> {
    HashMap<String, String> properties = new HashMap<>();
    SpyElement(int id, String base, String seqno, String x, String y){
      super(base, seqno, id, x, y, null, null);
    }

    @Override
    public NMTerm buildComp(StringBuffer sb, NMCapsule c) {
      NMTerm term = new NMTerm();
      ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
      ObservableList<String> snames = FXCollections.observableArrayList();
      ObservableList<String> tnames = FXCollections.observableArrayList();
      doConnections(inputs, snames, tnames);
      term.init(inputs.size() == 0 ? properties.get("source") : inputs.get(0).getValueName(),
        false, false, false, false, true, false, null);
      line(sb, "Spy %s added", name);
      initialize(term);
      return term;
    }

    @Override
    public String getBase() {
      return "Term";
    }
  }
  /**
   * Local variable built as a STORE state whose initial expression is init.
   */
  public static class LocalVar extends ComponentElement<NMState> {
    public String init;

    public LocalVar(int id, String nam, String seq, String tx, String ty,
             String tw, String th, String init){
      super(nam, seq, id, tx, ty, tw, th);
      this.init =init;
    }

    public String getBase(){
      return "LocalVar";
    }

    public NMState buildComp(StringBuffer sb, NMCapsule c){
      NMState state = new NMState (NMState.TypeOf.STORE, false, init, null,
        1, 100, null);
      line(sb, "Store (local variable) %s added", name);
      initialize(state);
      return state;
    }

  }
  /**
   * The y position is moved down by 6 before storing, so "100" becomes "106.0". A null history
   * becomes 0. The width and height fields hide the inherited ones; initialize reads the inherited
   * pair, which the constructor fills. buildComp passes vecCount (default 1) and deriv (default
   * null).
   */
  public static class Stock extends ComponentElement<NMState>{
    public String width, height, repeaterNormal, init = null, deriv = null;
    public int history, vecCount = 1;
    public Boolean noNeg = false, vector = false;
    public ArrayList<Flow> input = new ArrayList<> ();
    public ArrayList<Flow> output = new ArrayList<> ();
    public boolean variable = false;
    public Stock(int id, String nam, String seq, String tx, String ty, String tw, String th,
                 Boolean noNeg, String his, String rer, String init){
      super(nam, seq, id, tx, new Double( Double.parseDouble(ty) + 6).toString(), tw, th);
      this.noNeg = noNeg;
      this.history = his == null ? 0 : Integer.parseInt(his);
      this.repeaterNormal = rer;
      this.init = init;
    }

    public String getBase(){
      return "Stock";
    }

    public NMState buildComp(StringBuffer sb, NMCapsule c){
      NMState state = new NMState (NMState.TypeOf.STOCK, noNeg, init, deriv,
        vecCount, 100, null);
      line(sb, "Stock %s added", name)   ;
      initialize(state);
      return state;
    }
  }
  /**
   * Reports the base "Stock", so a sequence named "Stock" gets a suffix. next is filled by
   * Flow.buildComp when a flow outputs into this sequence, so flows must be built before their
   * sequence; merge's order does this.
   */
  public static class Sequence extends ComponentElement<NMState> {
    public String repeaterNormal, init, next;
    public Boolean noNeg;
    public int history;
    public ArrayList<Flow> input = new ArrayList<> ();
    public ArrayList<Flow> output = new ArrayList<> ();

    public Sequence(int id, String nam, String seq, String tx, String ty, String tw, String th,
                    Boolean noNeg, String his, String rer, String init){
      super (nam, seq, id, tx, ty, tw, th);
      this.noNeg = noNeg;
      this.history = his == null ? 0 : Integer.parseInt (his);
      this.repeaterNormal = rer;
      this.init = init;
    }

    public String getBase () {
      return "Stock";
    }

    public NMState buildComp (StringBuffer sb, NMCapsule c) {
      NMState s = new NMState (NMState.TypeOf.SEQUENCE, false, init, next,
        1, 100, null);
      line(sb, "Sequence %s added", name)   ;
      initialize(s);
      return s;
    }
  }
  /**
   * The y position is moved up by 3, so "50" becomes "47.0". uniflow is inverted when stored and
   * inverted again when passed to NMFlow, so NMFlow receives the constructor's original argument.
   */
  public static class Flow extends ComponentElement<NMFlow>{
    public String exp;
    public Boolean uniflow;
    public ScriptElement output = null, input = null;
    public Double cInX = null, cInY = null, cOutX = null, cOutY = null;

    public Flow(int id, String nam,  String seq, String tx, String ty, String tw, String th,
                Boolean uniflow, String exp){
      super(nam, seq, id, tx, new Double( Double.parseDouble(ty) - 3).toString(), tw, th);
      this.uniflow = !uniflow;
      this.exp = exp;
    }
    public String getBase(){
      return "Flow";
    }

    /**
     * Control points are copied only when both coordinates of a pair are present. A flow whose
     * output is a Sequence hands its expression over as the sequence's next value and returns
     * null, after still logging and initializing the built flow.
     */
    public NMFlow buildComp(StringBuffer sb, NMCapsule c){
      NMFlow flow = new NMFlow(!uniflow, this.exp, null);
      if(input != null) flow.setInFlowName(input.getName());
      if(output != null) {
        flow.setOutFlowName(output.getName());
        if(output instanceof Sequence) ((Sequence)output).next = this.exp;
      }
      flow.setMigrating(true);
      if(cInX != null && cInY != null){
        flow.setCInX(cInX);
        flow.setCInY(cInY);
      }
      if(cOutX != null && cOutY != null){
        flow.setCOutX(cOutX);
        flow.setCOutY(cOutY);
      }
      line(sb, "Flow %s added", name)  ;
      initialize(flow);
      return (output instanceof Sequence) ? null : flow;
    }
  }
  /**
   * Plain, input-pin or output-pin term. InData and OutData terms are flagged in init and, after
   * initialize has named them, registered with the capsule as pin objects. graphterm must be
   * non-null.
   */
  public static class Term extends ComponentElement<NMTerm> {
    public double bot = 0d, top = 0d, delta = 0d;
    public Boolean graphterm;
    public String macro = null;

    public Boolean property = false, batched = false;
    public String exp;
    public TermType type = TermType.Plain;

    /**
     * -1 means unassigned; a batchOrder of -1 sorts last in sortBatchers.
     */
    public int pinNo = -1, batchOrder = -1;

    public enum TermType {
      Plain ("Term"), InData ("InPin"), OutData ("OutPin") ;
      String name;
      TermType (String name) {
        this.name = name;
      }
    }

    public Term(int id, String nam, String seq, String tx, String ty, String tw, String th,
                String exp, Boolean graphterm, String mac){
      super(nam, seq, id,  tx, ty, tw, th);
      this.exp = exp;
      this.macro = mac;
      this.graphterm = graphterm;
    }
    public String getBase(){
      return "Term";
    }

    public NMTerm buildComp(StringBuffer sb, NMCapsule c) {
      NMTerm term = new NMTerm();
      term.init(exp, property, false, type == TermType.InData, type == TermType.OutData,
        false, false, null);
      if(graphterm) line(sb, "Term %s added with empty exp; please create graph function", name)  ;
      else line(sb, "Term %s added", name)  ;
      initialize(term);
      if(type == TermType.InData) c.addInPinObject(term);
      else if(type == TermType.OutData) c.addOutPinObject(term);
      return term;
    }
  }
  public static class Command extends ComponentElement<NMCommand>{
    public String exp;
    public boolean postProc;

    public Command(int id, String nam, String seq, String tx, String ty, String tw, String th,
                   String exp, boolean postProc){
      super(nam, seq, id, tx, ty, tw, th);
      this.exp = exp;
      this.postProc = postProc;
    }
    public String getBase(){
      return "Command";
    }

    public NMCommand buildComp(StringBuffer sb, NMCapsule c){
      // postProc is passed inverted as the command's first argument.
      NMCommand cmd = new NMCommand(!postProc, exp);
      line(sb, "Command %s added", name)  ;
      initialize(cmd);
      return cmd;
    }
  }
  /**
   * Chip that embeds a sub-model and takes its pin names from it. Unlike the base rule, getName
   * adds the suffix only for a positive sequence, so "Chip" at sequence 0 stays "Chip".
   */
  public static class Chip extends ComponentElement<NMChip> implements PinnedElement{
    public Model model;
    public Double bot, top, delta;

    public String method;

    public Boolean clocked, soft;

    public Model getModel() {return model;}

    public Chip(int id, String name, String seq, String tx, String ty,
                String w, String h, Model model, Boolean clocked, boolean soft,
                String bot, String top, String delta, String method) {
      super(name, seq, id, tx, ty, w, h);
      this.model = model;
      this.clocked = clocked;
      this.soft = soft;
      // Each bound is divided by 1000 like the Model's, and null stays null.
      this.bot = bot == null ? null : Double.parseDouble(bot) / 1000.;
      this.top = top == null ? null : Double.parseDouble(top) / 1000.;
      this.delta = delta == null ? null : Double.parseDouble(delta) / 1000.;
      this.method = method;
    }

    public String getName() {
      return  name + (seqno > 0 ?  ("_"+seqNo) : "");
    }
    public String pinToName(int i) {
       return model.pinToName(i);
    }
    public String getBase (){
      return "Chip";
    }
    public String findElementAtPin (int ind) {
      return model.pinToName(ind);
    }
    /**
     * Gives "name.pin" for a display index, for example "Pump_2.rate".
     */
    public String asTarget(Integer index) {
      String sm = findElementAtPin(index);
      return getName() + "." + sm;
    }
    public NMChip buildComp(StringBuffer sb, NMCapsule c){
      NMChip chip = new NMChip();
      chip.setClocked(clocked);
      // Clock parameters are created only when clocked, which must be non-null to unbox.
      if(clocked) chip.setClockParams(new NMClockParams(bot, top, delta, method));

      ObservableList<NMPinInput> inputs = FXCollections.observableArrayList();
      ObservableList<String> snames = FXCollections.observableArrayList();
      ObservableList<String> tnames = FXCollections.observableArrayList();
      doConnections(inputs, snames, tnames);

      chip.setInputs(inputs);
      chip.setInitializer(model.name);
      initialize(chip);
      line(sb, "Chip %s (%s) added", name, model.name)  ;
      return chip;
    }
  }
  /**
   * One table element can hold several TableInfo entries; buildComps makes one NMTable each, and
   * all of them share the element's position and size.
   */
  public static class Table extends MultiComponentElement<NMTable>{

    public String pagesize;
    public ArrayList<TableInfo> tableInfo = new ArrayList<> ();

    public Table(int id, String nam, String x, String y){
      this(id, nam, "0", x, y, "0", "0", "0");
    }

    public Table(int id, String nam, String seq, String tx, String ty,
                 String w, String h, String pagesize) {
      super(nam, seq, id, tx, ty, w, h);
      this.pagesize = pagesize;
    }

    @Override
    public String getBase(){
      return "Table";
    }

    @Override
    public NMTable buildComp(StringBuffer sb, NMCapsule c) {
      return null;
    }

    @Override
    public Collection<NMTable> buildComps(StringBuffer sb, NMCapsule c) {
      Collection<NMTable> result = new ArrayList<>();
      for (TableInfo tinf: tableInfo) {
        NMTable table = new NMTable();
        List<NMTable.NMTableRow> rows = new ArrayList<>();
        for (TableDisplay td: tinf.tableDisplays) {
          NMTable.NMTableRow row = new NMTable.NMTableRow();
          String title = td.alias != null && !td.alias.isEmpty() ? td.alias : td.target.getName();
          row.setHeader(title);
          row.setValueName(td.target instanceof PinnedElement
            ? String.format("%s.%s", td.target.getName(), ((PinnedElement)td.target).pinToName(td.index))
            : td.target.getName());
          // The column width is the laid-out width of a JavaFX Text holding the value name,
          // measured in its default font.
          row.setColumnWidth(new Text(row.getValueName()).getBoundsInParent().getWidth());
          rows.add(row);
        }

        table.setName(NVUtil.cleanName(tinf.getName()));
        table.setNameBase(tinf.name);
        table.setX(Double.parseDouble(x));
        table.setY(Double.parseDouble(y));
        table.setWidth(Double.parseDouble(width));
        table.setHeight(Double.parseDouble(height));

        table.init(tinf.getName(), rows, 1, 1, true,
          Double.parseDouble(width), Double.parseDouble(height));
        result.add(table);

        line(sb, "Table %s added", name);
      }
      return result;
    }
  }
  /**
   * Refers to the displayed element either directly through target or by number through starget.
   * Graph, table and findTarget code read only target, so it must be resolved first.
   */
  public static class TableDisplay extends ScriptElement{
    public ScriptElement target;
    public int starget;
    public int index;
    public String alias;

    public TableDisplay(ScriptElement target, int index, String alias){
      this.target = target;
      this.index = index;
      this.alias = alias;
    }

    public TableDisplay(int target, int index, String alias){
      this.starget = target;
      this.index = index;
      this.alias = alias;
    }

    public String getBase(){
      return "TableDisplay";
    }
  }
  public static class TableInfo extends ScriptElement {
    public Boolean compDisplay, collectDisplay, repeaterNormal;
    public int rate;
    public ArrayList<TableDisplay> tableDisplays = new ArrayList<> ();

    public TableInfo(String base, Boolean compDisplay, Boolean collectDisplay,
                     Boolean repeaterNormal, int rate){
      super(base);
      this.compDisplay = compDisplay;
      this.collectDisplay = collectDisplay;
      this.repeaterNormal = repeaterNormal;
      this.rate = rate;
    }
    public String getBase(){
      return "TableInfo";
    }

    public Object toNV(){
      return null;
    }
  }

  public static class GraphDisplay extends TableDisplay {
    public Integer color;
    public String scale;
    public Double lo, hi;

    public GraphDisplay(ScriptElement target, int index, String scale, Double lo, Double hi, String alias, Integer color){
      super(target, index, alias);
      this.color = color;
      this.scale = scale;
      this.lo = lo;
      this.hi = hi;
    }

    /**
     * Keeps only the numeric reference: target is null until resolved.
     */
    public GraphDisplay(int target, int index, String scale, Double lo, Double hi, String alias, int color){
      super(null, index, alias);
      this.starget = target;
      this.color = color;
      this.scale = scale;
      this.lo = lo;
      this.hi = hi;
    }

    public String getBase(){
      return "GraphDisplay";
    }
  }
  /**
   * Settings for one chart. type selects SCATTER, TIMESERIES or BAR in Graph.buildComps, and
   * graphDisplays lists its series in order.
   */
  public static class GraphInfo extends ScriptElement {
    public Boolean compDisplay, collectDisplay, repeaterNormal, xRange, connect;
    public Double xlo, xhi;
    public Integer rate,dotsize;
    public String type;

    public ArrayList<GraphDisplay> graphDisplays = new ArrayList<> ();
    public GraphInfo(String base, Boolean compDisplay, Boolean collectDisplay,
                     Boolean repeaterNormal, String type, Double xlo,
                     Double xhi, Boolean xRange, Boolean connect, Integer ldotsize, Integer rate){
      super(base);
      this.compDisplay = compDisplay;
      this.collectDisplay = collectDisplay;
      this.repeaterNormal = repeaterNormal;
      this.type = type;
      this.xlo = xlo;
      this.xhi = xhi;
      this.xRange =xRange;
      this.connect = connect;
      this.dotsize = ldotsize;
      this.rate = rate;
    }

    public String getBase(){
      return "GraphInfo";
    }

    /**
     * Writes one entry such as {type: 'SCATTER', connectDots: true, display: ['a', 'Chip_1.x']},
     * then a comma and newline. Displays with a null target are skipped. connectDots appears only
     * when connect is true, and connect must be non-null.
     */
    public void toNV(StringBuffer sb, int indent){
      ArrayList<String> displays = new ArrayList<>();
      for(GraphDisplay gd: graphDisplays)
        if(gd.target != null)
          displays.add(findTarget(gd));
      sb.append(indenter(indent)).append("{type: " + stringify(type, indent));
      if(connect) sb.append(", connectDots: " + connect);
      sb.append(", display: ");
      sb.append("[");
      boolean firstTime = true;
      for(String s: displays){
        if(firstTime) {
          firstTime = false;
        }else sb.append(", ");
        sb.append("'").append(s).append("'");
      }
      sb.append("]},\n");
    }
  }
}
