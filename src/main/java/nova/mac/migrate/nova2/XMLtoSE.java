/*
 * Reads a saved project in XML and builds an SEtoProject from it, made of ScriptElement models and
 * their components. The constructor sets up a SAX parser and runs the whole parse before it
 * returns, so getProject and getNameToModel can be read straight after construction. The inner
 * handler builds one element per start tag. It stores components by numeric id in a per-model
 * registry, and later flows, connections, arrows and displays look their ends up there by id. For
 * that lookup to find them, referenced components must appear earlier in the document than the
 * elements that refer to them. At each closing model tag the model is registered under a
 * lowercased name key, and at the closing project tag all models are sorted and handed to the
 * project.
 */
package nova.mac.migrate.nova2;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javafx.util.Pair;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLtoSE {

    /**
     * Maps each recognised element tag to a constant. typeOf compares tags case-insensitively, so
     * "stock" and "STOCK" both select STOCK. Elements whose tag matches no constant are ignored by
     * both startElement and endElement.
     */
    public enum Xid {
        PROJECT("project"),
        MODEL("model"),
        STOCK("Stock"),
        TERM("Term"),
        COMMAND("Command"),
        CHIP("Chip"),
        DINPUT("DataInput"),
        DOUTPUT("DataOutput"),
        FLOW("Flow"),
        SLIDER("Slider"),
        SPINNER("Spinner"),
        ARROW("Arrow"),
        TABLE("Table"),
        GRAPH("Graph"),
        PLUGIN("Plugin"),
        CELLMATRIX("CellMatrix"),
        NODENETWORK("NodeNetwork"),
        AGENTVECTOR("AgentVector"),
        SIMWORLD("SimWorld"),
        NETWORLD("NetWorld"),
        CODEMODEL("CodeModel"),
        CODECHIP("CodeChip"),
        LABEL("Label"),
        GRAPHFUNCTION("GraphFunction"),
        DATAPOINT("datapoint"),
        SOURCECLOUD("sourceCloud"),
        TARGETCLOUD("targetCloud"),
        DISPLAYS("displays"),
        DISPLAYINFO("displayInfo"),
        GRAPHINFO("graphInfo"),
        GRAPHDISPLAY("graphDisplay"),
        REPEATERMAP("repeatermap"),
        ADHOCREPEATERINFO("adhocrepeaterinfo"),
        DISTRIBREPEATERINFO("distribrepeaterinfo"),
        INCREMENTALREPEATERINFO("incrementalrepeaterinfo"),
        REPEATERVALUE("repeatervalue"),
        INDEXEDOBJ("indexedobj"),
        TABLEDISPLAY("tabledisplay"),
        PROPERTIES("properties") ,
        PHANTOM("phantom"),
        ENTRY("entry"),
        FONT("font"),
        BGCOL("bgcol"),
        FGCOL("fgcol"),
        CONNECTION("connection"),
        COMMENT("comment"),
        INITIALIZER("initializer"),
        INFO("info"),
        CODEMODELPALLET("codemodelpallet");

        /**
         * Tag spellings for the constant. The varargs constructor allows several, but every
         * constant here passes exactly one.
         */
        private String desc[];
        private Xid (String... desc) {
            this.desc = desc; }
    }

    /**
     * Project name passed to SEtoProject when the project element opens; the constructor always
     * overwrites this default with its argument.
     */
    private String name = "Untitled";
    /**
     * Created at the project start tag, together with models and nameToModel, so all three stay
     * null if the document has no project element.
     */
    private SEtoProject project = null;
    private Vector<ScriptElement.Model> models = null;
    /**
     * Keys are lowercased model names with an "_seqno" suffix when seqNo is nonzero, plus
     * "**main**" for the main model; sub-model references in chips and worlds are resolved through
     * this map.
     */
    private HashMap<String, ScriptElement.Model> nameToModel;
    /**
     * Model currently being filled; every component element between a model's start and end tags
     * is added to it.
     */
    private ScriptElement.Model model = null;

    /**
     * Parsing happens inside the constructor and runs synchronously. Any parse error, or a number
     * attribute that fails to parse, escapes as an exception, and in that case no object is
     * returned.
     */
    public XMLtoSE(Reader reader, String name)
            throws IOException, SAXException, ParserConfigurationException {
        this.name = name;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader xmlReader = parser.getXMLReader();
        // One handler receives both content and error callbacks. It does not override
        // DefaultHandler's error method, so recoverable validation errors are ignored and only
        // fatal errors stop the parse.
        PXMLContentHandler handler = new PXMLContentHandler();
        xmlReader.setContentHandler(handler);
        xmlReader.setErrorHandler(handler);
        xmlReader.setFeature("http://xml.org/sax/features/validation", true);
        // External entities are not expanded and an external DTD is not loaded. The resolver below
        // answers every external reference with empty input, so a DOCTYPE naming a DTD file
        // resolves to nothing instead of being read.
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        InputSource is = new InputSource(reader);
        xmlReader.parse(is);
    }

    /**
     * Splits a dotted id such as "12.3" into the pair (12, 3). A plain "12" gives (12, null). Any
     * parts after the second must still parse as numbers, but they are dropped. A non-numeric part
     * throws NumberFormatException.
     */
    private Pair<Long,Integer> arrowParse(String cArrow) {
        StringTokenizer st = new StringTokenizer(cArrow.trim(), ".");
        Long[] arrow = {null,null};
        int i = 0;
        while (st.hasMoreTokens()) {
            Long tok = Long.parseLong(st.nextToken());
            // Only the first two parts are stored. The second is narrowed with intValue, so a
            // value outside the int range wraps.
            if (i < 2) arrow[i++] = tok;

        }
        return new Pair<>(
                arrow[0],
                arrow[1] == null ? null : arrow[1].intValue());
    }

    /**
     * Returns the project built during construction, or null if the document had no project
     * element; nothing here actually throws.
     */
    public SEtoProject getProject() throws IOException, SAXException {
        return project;
    }

    /**
     * Returns the model map filled while parsing; entries are added at each closing model tag.
     */
    public HashMap<String, ScriptElement.Model> getNameToModel() {
        return nameToModel;
    }

    /**
     * Handler that turns start tags into elements and finishes models and plugins at end tags. It
     * writes the outer fields project, models, nameToModel and model. Its own fields remember the
     * most recent element of each kind so that nested children can attach to it: flow for clouds,
     * display and dinfo for display info and displays, spy, tabulator and plugin for properties,
     * and cDoc for initializers. Those children must therefore follow their parent in the
     * document.
     */
    class PXMLContentHandler extends DefaultHandler {

        /**
         * Type of the element most recently closed, set by endElement.
         */
        Xid current = null;
        ScriptElement.Flow flow = null;
        ScriptElement display = null;
        ScriptElement dinfo = null;
        ScriptElement.HeadlessElement<?> plugin = null;
        TabToCodeChip tabulator = null;
        ScriptElement.SpyElement spy = null;
        Vector<Double> values = null;
        ScriptElement cDoc = null;
        int pwidth, pheight;
        /**
         * Map that entry elements write into. PROPERTIES sets it when it opens and clears it when
         * it closes.
         */
        HashMap<String, String> propPairs;
        int displayCounter = 0;
        /**
         * Per-model id registry. A new table is made at each model start and shared with
         * model.compReg, so ids only resolve within the same model.
         */
        Hashtable<Integer, ScriptElement> compReg;
        /**
         * Code models by base name, kept for the whole project. Code chips in any model can use a
         * code model declared anywhere earlier in the document.
         */
        Hashtable<String, ScriptElement.CodeModel> cmReg;
        /**
         * True between the codemodelpallet start and end tags.
         */
        boolean inCodeModelPallet = false;

        @Override
        public void setDocumentLocator(Locator locator) {}

        @Override
        public void startDocument() throws SAXException {
            // Starts the document with no current model, so component elements that appear before
            // any model tag have no model to attach to.
            model = null;
        }

        @Override
        public void startElement(
                String uri, String localName,
                String qName, Attributes attributes) throws SAXException {
            // Every attribute is read up front by local name with no namespace, before the tag is
            // checked; an attribute that is absent reads as null.
            String idv = attributes.getValue("", "id");
            String namev = attributes.getValue("", "name");
            String lockedv = attributes.getValue("", "locked");
            String base = attributes.getValue("", "base");
            String seqnov = attributes.getValue("", "seqNo");
            String scriptv = attributes.getValue("", "script");
            String xv = attributes.getValue("", "x");
            String yv = attributes.getValue("", "y");
            String widthv = attributes.getValue("", "width");
            String heightv = attributes.getValue("", "height");
            String sourceIdv = attributes.getValue("", "sourceId");
            String targetIdv = attributes.getValue("", "targetId");
            String spinv = attributes.getValue("", "sPin");
            String tpinv = attributes.getValue("", "tPin");
            String historyv = attributes.getValue("", "history");
            String noNegv = attributes.getValue("", "noNeg");
            String lov = attributes.getValue("", "lo");
            String hiv = attributes.getValue("", "hi");
            String valuev = attributes.getValue("", "value");
            String decv = attributes.getValue("", "dec");
            String elov = attributes.getValue("", "elo");
            String ehiv = attributes.getValue("", "ehi");
            String evaluev = attributes.getValue("", "evalue");
            String edecv = attributes.getValue("", "edec");
            String exponentv = attributes.getValue("", "exponent");
            String pinnov = attributes.getValue("", "pinNo");
            String expv = attributes.getValue("", "exp");
            String biflowv = attributes.getValue("", "biflow");
            String pagesizev = attributes.getValue("", "pagesize");
            String titlev = attributes.getValue("", "title");
            String indexv = attributes.getValue("", "index");
            String typev = attributes.getValue("", "type");
            String uniquev = attributes.getValue("", "unique");
            String compDisplayv = attributes.getValue("", "compDisplay");
            String collectDisplayv = attributes.getValue("", "collectDisplay");
            String cacheablev = attributes.getValue("", "cacheable");
            String postProcv = attributes.getValue("", "postProc");
            String xRangev = attributes.getValue("", "xRange");
            String connectv = attributes.getValue("", "connect");
            String scalev = attributes.getValue("", "scale");
            String colorv = attributes.getValue("", "color");
            String mainmodelv = attributes.getValue("", "mainmodel");
            String xlov = attributes.getValue("", "xlo");
            String xhiv = attributes.getValue("", "xhi");
            String ylov = attributes.getValue("", "ylo");
            String yhiv = attributes.getValue("", "yhi");
            String dotsizev = attributes.getValue("", "dotsize");
            String macrov = attributes.getValue("", "macro");
            String inputsv = attributes.getValue("", "inputs");
            String outputsv = attributes.getValue("", "outputs");
            String av = attributes.getValue("", "alias");
            String abscissav = attributes.getValue("", "abscissa");
            String ordinatev = attributes.getValue("", "ordinate");
            String isDpv = attributes.getValue("", "isDp");
            String sfuncv = attributes.getValue("", "stepfunc");
            String datv = attributes.getValue("", "datapts");
            String graphtermv = attributes.getValue("", "graphterm");
            String ratev = attributes.getValue("", "rate");
            String deltav = attributes.getValue("", "delta");
            String speedv = attributes.getValue("", "speed");
            String spev = attributes.getValue("", "special");
            String botv = attributes.getValue("", "bot");
            String topv = attributes.getValue("", "top");
            String hexv = attributes.getValue("", "hex");
            String metv = attributes.getValue("", "method");
            String mnav = attributes.getValue("", "model");
            String amnav = attributes.getValue("", "agentmodel");
            String cmnav = attributes.getValue("", "cellmodel");
            String nnamev = attributes.getValue("", "nodemodel");
            String initializerv = attributes.getValue("", "initializer");
            String cellInitializerv = attributes.getValue("", "cellInitializer");
            String agentInitializerv = attributes.getValue("", "agentInitializer");
            String nodeInitializerv = attributes.getValue("", "nodeInitializer");
            String codeModelv = attributes.getValue("", "codeModel");
            String argsv = attributes.getValue("", "args");
            String resultsv = attributes.getValue("", "results");
            String staticsv = attributes.getValue("", "statics");
            String bodyv = attributes.getValue("", "body");
            String driv = attributes.getValue("", "dri");
            String runsv = attributes.getValue("", "runs");
            String docv = attributes.getValue("", "doc");
            String sizev = attributes.getValue("", "size");
            String meanv = attributes.getValue("", "mean");
            String stdv = attributes.getValue("", "std");
            String seed = attributes.getValue("", "seed");
            String key = attributes.getValue("", "key");
            String className = attributes.getValue("", "className");
            String nocycles = attributes.getValue("", "FlowControl");
            String repeaterNormal = attributes.getValue("", "repeaterNormal");
            String discrete = attributes.getValue("", "discrete");
            String localvar = attributes.getValue("", "localvar");
            String rows = attributes.getValue("", "rows");
            String cols = attributes.getValue("", "cols");
            String count = attributes.getValue("", "count");
            String vector = attributes.getValue("", "vector");
            String nodes = attributes.getValue("", "nodes");
            String agents = attributes.getValue("", "agents");
            String connector = attributes.getValue("", "connector");
            String length = attributes.getValue("", "length");
            String dual = attributes.getValue("", "dual");
            String text = attributes.getValue("", "text");
            String family = attributes.getValue("", "family");
            String font = attributes.getValue("", "style");
            String property = attributes.getValue("", "property");
            String batched = attributes.getValue("", "batched");
            String batchOrder = attributes.getValue("", "batchOrder");
            String r = attributes.getValue("", "r");
            String g = attributes.getValue("", "g");
            String b = attributes.getValue("", "b");
            String clocked = attributes.getValue("", "clocked");
            String soft = attributes.getValue("", "soft");
            String arrowview = attributes.getValue("", "arrowview");

            Xid xid;
            // Unknown tags return here, before any number parsing, so malformed attributes on
            // unrecognised elements never raise an error.
            if ((xid = typeOf(qName)) == null) return;

            // Falls back to the name attribute when base is missing or empty. For example, base=""
            // with name="Pop" gives "Pop". With name also absent, base keeps its value, either
            // null or "".
            base = base == null || base.isEmpty() ?
                    namev == null ? base : namev
                    : base;
            // Absent id, seqNo, x and y become 0, while absent width and height stay null. A
            // non-numeric value throws NumberFormatException, which aborts the whole parse.
            int id = idv == null ? 0 : Integer.parseInt(idv);
            long seqno = seqnov == null ? 0L : Long.parseLong(seqnov);
            int x = xv == null ? 0 : Integer.parseInt(xv);
            int y = yv == null ? 0 : Integer.parseInt(yv);
            Integer width = widthv == null ? null : Integer.parseInt(widthv);
            Integer height = heightv == null ? null : Integer.parseInt(heightv);

            switch(xid) {

                case PROJECT:
                    // Starts a fresh project. Model and component cases dereference project,
                    // models and the registries, so the project element must enclose everything
                    // else.
                    project = new SEtoProject(name);
                    models = new Vector<>();
                    cmReg = new Hashtable<>();
                    nameToModel = new HashMap<>();
                    break;

                case MODEL:
                    // New id registry for this model; ids from earlier models are no longer
                    // visible.
                    compReg = new Hashtable<>();
                    boolean mmain = mainmodelv == null ?
                            false : Boolean.parseBoolean(mainmodelv);
                    // The model gets the raw strings for seqNo, bot, top, delta, speed and method.
                    // dri defaults to "1" and mainmodel defaults to false.
                    model = new ScriptElement.Model(
                            project.name,
                            base,
                            seqnov,
                            botv,
                            topv,
                            deltav,
                            speedv,
                            metv,
                            driv == null ? "1" : driv,
                    mmain,
                    scriptv);
                    model.compReg = compReg;
                    if (scriptv != null) model.script = scriptv;
                    break;

                case CODEMODELPALLET:
                    inCodeModelPallet = true;
                    break;

                case STOCK:

                    // One element kind yields three classes. discrete=true gives a Sequence and
                    // wins even if localvar is also set; otherwise localvar=true gives a LocalVar,
                    // and anything else gives a Stock. An absent noNeg reads as false.
                    boolean disp = Boolean.parseBoolean(noNegv);
                    boolean iSequence = discrete == null ?
                            false : Boolean.parseBoolean(discrete);
                    Boolean iLVariable = localvar == null ?
                            false : Boolean.parseBoolean(localvar);
                    Boolean iVector = vector == null ?
                            false : Boolean.parseBoolean(vector);
                    Boolean repnor = repeaterNormal == null ?
                            false : Boolean.parseBoolean(repeaterNormal);

                    if (iSequence) {
                        ScriptElement.Sequence sequence = new ScriptElement.Sequence(
                                id, base, seqnov, xv, yv,
                                widthv, heightv,
                                disp,
                                historyv, repeaterNormal, expv);
                        model.sequences.add(sequence);
                        compReg.put(id, sequence);
                    } else
                    if (iLVariable) {
                        ScriptElement.LocalVar lVar = new ScriptElement.LocalVar(
                                id, base, seqnov, xv, yv,
                                widthv, heightv, expv);
                        model.localvars.add(lVar);
                        compReg.put(id, lVar);
                    } else {
                        ScriptElement.Stock stock = new ScriptElement.Stock(
                                id, base, seqnov,
                                xv, yv,
                                widthv, heightv, disp, historyv,repeaterNormal,
                                expv
                        );

                        // A vector stock needs the count attribute; if it is absent,
                        // Integer.parseInt(null) throws NumberFormatException.
                        if (iVector) {
                            stock.vector = true;
                            stock.vecCount = Integer.valueOf(Integer.parseInt(count));
                        }
                        model.stocks.add(stock);
                        compReg.put(id, stock);
                    }
                    break;

                // rows and cols are required. The model attribute is looked up in nameToModel
                // after lowercasing, and models only enter that map when their end tag is reached.
                // The referenced model must therefore close earlier in the document, and a nonzero
                // seqNo must be written as "name_seqno", otherwise the lookup yields null.
                case CELLMATRIX:
                    int rws = Integer.parseInt(rows);
                    int cls = Integer.parseInt(cols);
                    boolean hexa = hexv == null ?
                            false : Boolean.parseBoolean(hexv);
                    ScriptElement.CellMatrix matrix = new ScriptElement.CellMatrix(
                            id, base, seqnov, xv, yv, widthv, heightv,
                            rws, cls,
                            hexa);
                    if (mnav != null)
                        matrix.model = nameToModel.get(mnav.toLowerCase());
                    if (initializerv != null && initializerv.length() > 0)
                        matrix.setInitializer(initializerv);
                    compReg.put(id, matrix);
                    model.cellMatrices.add(matrix);
                    // Remembered in cDoc so that a nested initializer element can set this
                    // element's initializer.
                    cDoc = matrix;
                    break;

                case NODENETWORK:
                    int ns = Integer.parseInt(count);
                    // An absent connector becomes the literal text "null" for the network
                    // constructor.
                    if (connector == null) connector = "null";
                    ScriptElement.NodeNetwork network = new ScriptElement.NodeNetwork(
                            id, base, seqnov, xv, yv, widthv, heightv,
                            ns, connector);
                    if (mnav != null)
                        network.model = nameToModel.get(mnav.toLowerCase());
                    if (initializerv != null && initializerv.length() > 0)
                        network.setInitializer(initializerv);
                    compReg.put(id, network);
                    model.nodeNetworks.add(network);
                    cDoc = network;
                    break;

                // rows, cols and length are required. The agent and cell sub-models are resolved
                // separately, and cellInitializer is the one passed to setInitializer.
                case SIMWORLD:
                    int rs = Integer.parseInt(rows);
                    int cs = Integer.parseInt(cols);
                    int lgth = Integer.parseInt(length);
                    boolean hx = hexv == null ?
                            false : Boolean.parseBoolean(hexv);
                    boolean disc = discrete == null ?
                            false : Boolean.parseBoolean(discrete);
                    ScriptElement.SimWorld world = new ScriptElement.SimWorld(
                            id, base, seqnov, xv, yv, widthv, heightv,
                            rs, cs, lgth, hx, disc);
                    if (amnav != null)
                        world.agentModel = nameToModel.get(amnav.toLowerCase());
                    if (cmnav != null)
                        world.cellModel = nameToModel.get(cmnav.toLowerCase());
                    if (cellInitializerv != null && cellInitializerv.length() > 0)
                        world.setInitializer(cellInitializerv);
                    if (agentInitializerv != null && agentInitializerv.length() > 0)
                        world.setAgentInitializer(agentInitializerv);
                    compReg.put(id, world);
                    model.simWorlds.add(world);
                    cDoc = world;
                    break;

                case AGENTVECTOR:
                    int rs2 = Integer.parseInt(rows);
                    int cs2 = Integer.parseInt(cols);
                    int lgth2 = Integer.parseInt(length);
                    boolean disc2 = discrete == null ?
                            false : Boolean.parseBoolean(discrete);
                    ScriptElement.AgentVector vec = new ScriptElement.AgentVector(
                            id, base, seqnov, xv, yv, widthv, heightv,
                            rs2, cs2, lgth2, disc2);
                    if (mnav != null)
                        vec.model = nameToModel.get(mnav.toLowerCase());
                    if (initializerv != null && initializerv.length() > 0)
                        vec.setInitializer(initializerv);
                    compReg.put(id, vec);
                    model.agentVectors.add(vec);
                    cDoc = vec;
                    break;

                case NETWORLD:
                    // nodes and agents are required counts. Unlike NodeNetwork, connector is
                    // passed through even when null.
                    int d = Integer.parseInt(nodes);
                    int e = Integer.parseInt(agents);
                    ScriptElement.NetWorld nw = new ScriptElement.NetWorld(
                            id, base, seqnov, xv, yv, widthv, heightv,
                            d, e,connector);
                    if (amnav != null)
                        nw.agentModel = nameToModel.get(amnav.toLowerCase());
                    if (nnamev != null)
                        nw.nodeModel = nameToModel.get(nnamev.toLowerCase());
                    if (nodeInitializerv != null && nodeInitializerv.length() > 0)
                        nw.setInitializer(nodeInitializerv);
                    if (agentInitializerv != null && agentInitializerv.length() > 0)
                        nw.setAgentInitializer(agentInitializerv);
                    compReg.put(id, nw);
                    model.netWorlds.add(nw);
                    cDoc = nw;
                    break;

                case TERM:
                    // An absent graphterm reads as false. A term always joins model.terms, and
                    // batched terms also join model.batchTerms.
                    boolean graph = Boolean.parseBoolean(graphtermv);
                    boolean isProp = property == null ?
                            false : Boolean.parseBoolean(property);
                    boolean isBatched = batched == null ?
                            false : Boolean.parseBoolean(batched);
                    int ibot = botv == null ? 0 : Integer.parseInt(botv);
                    int itop = topv == null ? 0 : Integer.parseInt(topv);
                    double idelta = deltav == null ? 0 : Double.parseDouble(deltav);
                    // bot, top and batchOrder are parsed as whole numbers here, so a decimal such
                    // as "2.5" throws. The scale by 1000 lets them carry fractions, for example
                    // bot="2500" gives 2.5 and delta="5" gives 0.005.
                    int ibatchOrder = batchOrder == null ? 0 : Integer.parseInt(batchOrder);

                    ScriptElement.Term term = new ScriptElement.Term(
                            id, base, seqnov, xv, yv,
                            widthv, heightv, expv,
                            graph, macrov);
                    term.property = isProp;
                    model.terms.add(term);
                    if (isBatched) {
                        term.batched = true;
                        // stored values are scaled by 1000
                        term.bot = ibot / 1000.0;
                        term.top = itop / 1000.0;
                        term.delta = idelta / 1000.0;
                        term.batchOrder = ibatchOrder;
                        model.batchTerms.add(term);
                    }
                    compReg.put(id, term);
                    break;

                case DINPUT:
                    // pinNo is required. Width and height are forced to "0", and the term is
                    // indexed by pin number in inPinRef as well as added to the term list.
                    int dpin = Integer.parseInt(pinnov);
                    boolean dprop = property == null ?
                            false : Boolean.parseBoolean(property);
                    boolean dbatched = batched == null ?
                            false : Boolean.parseBoolean(batched);
                    int dbot = botv == null ? 0 : Integer.parseInt(botv);
                    int dtop = topv == null ? 0 : Integer.parseInt(topv);
                    double ddelta = deltav == null ? 0 : Double.parseDouble(deltav);
                    int dbatchOrder = batchOrder == null ? 0 : Integer.parseInt(batchOrder);

                    term = new ScriptElement.Term(
                            id, base, seqnov, xv, yv,
                            "0", "0", expv,
                            false, null);
                    term.type = ScriptElement.Term.TermType.InData;
                    term.pinNo = dpin;
                    term.property = dprop;
                    model.inPinRef.put(dpin, term);
                    model.terms.add(term);
                    // Batch settings are scaled by 1000 exactly as for ordinary batched terms.
                    if (dbatched) {
                        term.batched = true;
                        term.bot = dbot/1000.0;
                        term.top = dtop/1000.0;
                        term.delta = ddelta/1000.0;
                        term.batchOrder = dbatchOrder;
                        model.batchTerms.add(term);
                    }
                    compReg.put(id, term);
                    break;

                case DOUTPUT:
                    // Output pins are indexed in outPinRef by pin number; they have no batch
                    // settings.
                    int op = Integer.parseInt(pinnov);
                    boolean oprop = property == null ?
                            false : Boolean.parseBoolean(property);
                    term = new ScriptElement.Term(
                            id, base, seqnov, xv, yv,
                            "0", "0", expv,
                            false, null);
                    term.type = ScriptElement.Term.TermType.OutData;
                    term.pinNo = op;
                    term.property = oprop;
                    model.outPinRef.put(op, term);
                    model.terms.add(term);
                    compReg.put(id, term);
                    break;

                case COMMAND:
                    // postProc decides which command list receives the command; when absent, it
                    // goes to precommands.
                    boolean isPostCommand = postProcv == null ?
                            false : Boolean.parseBoolean(postProcv);
                    ScriptElement.Command command = new ScriptElement.Command(
                            id, base, seqnov,
                            xv, yv, widthv, heightv, expv,
                            isPostCommand);
                    if (isPostCommand)
                        model.postcommands.add(command);
                    else
                        model.precommands.add(command);
                    compReg.put(id, command);
                    break;

                case TABLE:
                    // display is kept so that displayInfo children can attach to this table.
                    // Because a later graph replaces it, displayInfo must directly follow its
                    // table, or the Table cast in DISPLAYINFO fails.
                    display = new ScriptElement.Table(
                            id, base, seqnov, xv, yv, widthv, heightv, pagesizev);
                    model.tables.add((ScriptElement.Table)display);
                    compReg.put(id, display);

                    break;

                case GRAPH:
                    // Likewise for graphs: graphInfo must follow its graph, or the Graph cast in
                    // GRAPHINFO fails.
                    display = new ScriptElement.Graph(
                            id, base, seqnov, xv, yv, widthv, heightv, pagesizev);
                    model.graphs.add((ScriptElement.Graph)display);
                    compReg.put(id, display);
                    break;

                // Kept in flow so that the sourceCloud and targetCloud children can set their
                // coordinates on it.
                case FLOW:
                    boolean bi = Boolean.parseBoolean(biflowv);
                    flow = new ScriptElement.Flow(
                            id, base, seqnov, xv, yv, widthv, heightv, bi,
                            expv
                    );
                    model.flows.add(flow);
                    // A missing id becomes -1, which leaves that end unconnected. A registered id
                    // whose element has not appeared yet also returns null and leaves the end
                    // open.
                    int soid = sourceIdv == null ? -1 : Integer.parseInt(sourceIdv);
                    int tgid = targetIdv == null ? -1 : Integer.parseInt(targetIdv);
                    int stpin = spinv == null ? -1 : Integer.parseInt(spinv);
                    int ttpin = tpinv == null ? -1 : Integer.parseInt(tpinv);

                    ScriptElement sourse = soid >= 0 ? compReg.get(soid) : null;
                    ScriptElement target = tgid >= 0 ? compReg.get(tgid) : null;
                    // Every resolved end is stored on the flow. Only Stock and Sequence ends also
                    // record the flow in their own output or input lists.
                    if (sourse != null) {
                        flow.input = sourse;
                        if (sourse instanceof ScriptElement.Stock)
                            ((ScriptElement.Stock)sourse).output.add(flow);
                        else if (sourse instanceof ScriptElement.Sequence)
                            ((ScriptElement.Sequence)sourse).output.add(flow);
                    }
                    if (target != null) {
                        flow.output = target;
                        if (target instanceof ScriptElement.Stock)
                            ((ScriptElement.Stock)target).input.add(flow);
                        else if (target instanceof ScriptElement.Sequence)
                            ((ScriptElement.Sequence)target).input.add(flow);
                    }

                    compReg.put(id, flow);
                    break;

                case SOURCECLOUD:
                    // Cloud positions apply to the most recent flow; absent x or y gives 0.0.
                    flow.cInX = (double)x;
                    flow.cInY = (double)y;
                    break;

                case TARGETCLOUD:
                    flow.cOutX = (double)x;
                    flow.cOutY = (double)y;
                    break;

                case CHIP:
                    // clocked and soft default to false. The model attribute is required, because
                    // toLowerCase is called on it directly, and the sub-model must already be
                    // registered in nameToModel.
                    boolean cl = clocked == null ?
                            false : Boolean.parseBoolean(clocked);
                    boolean so = soft == null ?
                            false : Boolean.parseBoolean(soft);
                    ScriptElement.Chip chip = new ScriptElement.Chip(
                            id, base, seqnov, xv, yv, widthv, heightv,
                            nameToModel.get(mnav.toLowerCase()), cl, so,
                            botv, topv, deltav, metv);
                    model.chips.add(chip);
                    compReg.put(id, chip);
                    break;

                case CODEMODEL:
                    // Unlike the other flags, cacheable defaults to true when absent. The code
                    // model goes into the class-level allCodeModels list and into cmReg under its
                    // base name, where a later model with the same base replaces it.
                    boolean ca = cacheablev == null ?
                            true : Boolean.parseBoolean(cacheablev);
                    boolean cpp = postProcv == null ?
                            false : Boolean.parseBoolean(postProcv);
                    ScriptElement.CodeModel codeModel = new ScriptElement.CodeModel(
                            base, argsv, resultsv, staticsv,
                            bodyv, ca, cpp);
                    ScriptElement.allCodeModels.add(codeModel);
                    cmReg.put(base, codeModel);
                    break;

                case CODECHIP:
                    // The chip finds its code model by its own base name, so that name must match
                    // a code model or tabulator declared earlier; otherwise codeModel is null.
                    codeModel = cmReg.get(base);
                    boolean spec = spev == null ?
                            false : Boolean.parseBoolean(spev);
                    ScriptElement.CodeChip codeChip = new ScriptElement.CodeChip(
                            id, base, seqnov, xv, yv, codeModel, spec);
                    model.codeChips.add(codeChip);
                    compReg.put(id, codeChip);

                    break;

                case CONNECTION:
                    // All four attributes are required. The connection is made only when both ids
                    // are already registered in this model; otherwise the element is dropped.
                    int cid = Integer.parseInt(sourceIdv);
                    int cdid = Integer.parseInt(targetIdv);
                    int cpin = Integer.parseInt(spinv);
                    int ctpin = Integer.parseInt(tpinv);
                    ScriptElement source = compReg.get(cid);
                    target = compReg.get(cdid);
                    if (source != null && target != null) {

                        // The constructor takes the target and its pin first, then the source and
                        // its pin.
                        ScriptElement.Connection connection = new ScriptElement.Connection(
                                target, ctpin, source, cpin);
                        target.connectionsAsTarget.add(connection);
                        source.connectionsAsSource.add(connection);
                    }
                    break;

                // Ids may have the form "id.sub". Only the whole-number part before the dot
                // selects the element, so sourceId="7.2" looks up element 7. If the source is
                // missing, the whole arrow is skipped.
                case ARROW:
                    Pair<Long, Integer> cdArrow;
                    long cvid = (cdArrow = arrowParse(sourceIdv)).getKey();
                    Integer cviid = cdArrow.getValue();
                    if ((source = compReg.get((int)cvid)) == null) break;

                    cid = (int)cvid;

                    cvid = (cdArrow = arrowParse(targetIdv)).getKey();
                    cviid = cdArrow.getValue();

                    // Absent pins default to 0 here, unlike CONNECTION, which requires them.
                    cpin = spinv == null ? 0 : Integer.parseInt(spinv);
                    ctpin = tpinv == null ? 0: Integer.parseInt(tpinv);
                    source = compReg.get(cid);
                    ScriptElement tgtObj = compReg.get((int)cvid);

                    if (source != null && tgtObj != null) {
                        ScriptElement.Connection connection = new ScriptElement.Connection(
                                tgtObj, ctpin, source, cpin);
                        tgtObj.connectionsAsTarget.add(connection);
                        source.connectionsAsSource.add(connection);
                    }
                    break;

                case SPINNER:
                    // Every bound, value and decimal attribute for both ranges is required; an
                    // absent one makes the parse functions throw and aborts the load.
                    Double lo = Double.parseDouble(lov);
                    Double hi = Double.parseDouble(hiv);
                    Double value = Double.parseDouble(valuev);
                    Integer dec = Integer.parseInt(decv);

                    double elo = Double.parseDouble(elov);
                    double ehi = Double.parseDouble(ehiv);
                    double evalue = Double.parseDouble(evaluev);
                    int edec = Integer.parseInt(edecv);
                    double eexponent = Double.parseDouble(exponentv);

                    ScriptElement.Spinner spin = new ScriptElement.Spinner(
                            id, base, seqnov, xv, yv,
                            widthv, heightv,
                            lo, hi, value, dec,
                            elo, ehi, evalue, edec, eexponent);
                    model.spinners.add(spin);
                    compReg.put(id, spin);
                    break;

                case SLIDER:
                    // lo, hi, value and dec are required.
                    Double slo = Double.parseDouble(lov);
                    Double shi = Double.parseDouble(hiv);
                    Double svalue = Double.parseDouble(valuev);
                    Integer sdec = Integer.parseInt(decv);

                    ScriptElement.Slider slider = new ScriptElement.Slider(
                            id, base, seqnov, xv, yv,
                            widthv, heightv,
                            slo, shi, svalue, sdec);
                    model.sliders.add(slider);
                    compReg.put(id, slider);
                    break;

                case PLUGIN:
                    // className is required. A Spy becomes a SpyElement and returns early, without
                    // parsing inputs or outputs.
                    if (className.equals("plugins.Spy")) {
                        spy = new ScriptElement.SpyElement(id, base, seqnov, xv, yv);
                        compReg.put(id, spy);
                        model.spys.add(spy);
                        break;
                    }

                    int pix = xv == null ? 0 : Integer.parseInt(xv);
                    int pix2 = yv == null ? 0: Integer.parseInt(yv);
                    boolean pbu = uniquev == null ?
                            false : Boolean.parseBoolean(uniquev);
                    int inp = inputsv == null ? 0 : Integer.parseInt(inputsv);
                    int outp = outputsv == null ? 0 : Integer.parseInt(outputsv);

                    // A Tabulator is only held here; it becomes a code model and code chip when
                    // the plugin closes. All other classes become headless plugins that are
                    // registered right away.
                    if (className.equals("plugins.Tabulator")) {
                        tabulator = new TabToCodeChip(
                                id, base, seqnov,
                                className, inp, outp, pix, pix2);
                    } else {
                        plugin = ScriptElement.addToHeadless(
                                id, base, seqnov,
                                className, inp, outp, pix, pix2);
                        compReg.put(id, plugin);
                        model.plugins.add(plugin);
                    }
                    break;

                case DISPLAYINFO:
                    // rate defaults to 1, and repeaterNormal defaults to true here, unlike in
                    // stocks. dinfo is kept for the tableDisplay children that follow.
                    int irate = ratev == null ? 1 : Integer.parseInt(ratev);
                    boolean iMain = repeaterNormal == null ?
                            true : Boolean.parseBoolean(repeaterNormal);
                    dinfo = new ScriptElement.TableInfo(
                            titlev, Boolean.parseBoolean(compDisplayv),
                            Boolean.parseBoolean(collectDisplayv),
                            iMain, irate
                    );
                    ((ScriptElement.Table)display).tableInfo.add((ScriptElement.TableInfo)dinfo);
                    break;

                case GRAPHINFO:
                    // xlo and xhi are required, an absent dotsize stays null, connect defaults to
                    // false and rate defaults to 1.
                    boolean gmainTr = repeaterNormal == null ? true : Boolean.parseBoolean(repeaterNormal);
                    Double glo = Double.parseDouble(xlov);
                    Double ghi = Double.parseDouble(xhiv);
                    Integer dotSize = dotsizev == null ?
                            null : Integer.parseInt(dotsizev);
                    Boolean connectBool = connectv == null ?
                            false : Boolean.parseBoolean(connectv);
                    int irat2 = ratev == null ? 1 : Integer.parseInt(ratev);
                    dinfo = new ScriptElement.GraphInfo(
                            titlev,
                            Boolean.parseBoolean(compDisplayv),
                            Boolean.parseBoolean(collectDisplayv),
                            gmainTr,
                            typev,
                            glo, ghi,
                            Boolean.parseBoolean(xRangev),
                            connectBool, dotSize, irat2
                    );

                    ((ScriptElement.Graph)display).graphInfo.add((ScriptElement.GraphInfo)dinfo);
                    break;

                case TABLEDISPLAY:
                    // index is required. The id attribute names the component shown, looked up in
                    // compReg, so it must be declared earlier or the display holds null. The
                    // display is added to the latest dinfo, which must be a TableInfo.
                    int intValue = Integer.parseInt(indexv);
                    if (av == null) av = "";
                    ScriptElement.TableDisplay tableDisplay = new ScriptElement.TableDisplay(
                            compReg.get(id),
                            intValue, av
                    );
                    ((ScriptElement.TableInfo)dinfo).tableDisplays.add(tableDisplay);
                    break;

                case GRAPHDISPLAY:
                    // index, lo and hi are required. scale defaults to "Self", alias to "" and
                    // color to null. The display is added to the latest dinfo, which must be a
                    // GraphInfo.
                    int gdIntValue = Integer.parseInt(indexv);
                    Double gdLo = Double.parseDouble(lov);
                    Double gdHi = Double.parseDouble(hiv);
                    if (av == null) av = "";
                    if (scalev == null) scalev = "Self";
                    Integer defColor = colorv == null ?
                            null : Integer.parseInt(colorv);
                    ScriptElement.GraphDisplay graphDisplay = new ScriptElement.GraphDisplay(
                            compReg.get(id),
                            gdIntValue,
                            scalev,
                            gdLo, gdHi,
                            av, defColor
                    );
                    ((ScriptElement.GraphInfo)dinfo).graphDisplays.add(graphDisplay);
                    break;

                case PROPERTIES:
                    // Picks the map for the entries that follow. Spy comes first, then tabulator,
                    // then the generic plugin, using whichever is still set for the plugin now
                    // open.
                    propPairs = spy != null ? spy.properties :
                            tabulator != null ? tabulator.properties :
                                    plugin.properties;
                    break;

                case ENTRY:
                    // Each key is stored with its value attribute, and a repeated key replaces the
                    // earlier value.
                    propPairs.put(key, valuev);
                    break;

                case INITIALIZER:
                    ((ScriptElement.Aggregate)cDoc).setInitializer(valuev);
                    break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {

            // Finishes the work that must wait for a closing tag; unknown tags are ignored.
            if ((current = typeOf(qName)) == null) return;
            switch(current) {
                case PROJECT:
                    // Runs after all models have closed. It sorts each model's batch terms, stocks
                    // and sequences before the models and the name map are handed to the project.
                    for (ScriptElement.Model mod : models) {
                        mod.sortBatchers();
                        mod.sortCX(mod.stocks);
                        mod.sortCX(mod.sequences);
                    }
                    project.setModels(models);
                    project.setNameToModel(nameToModel);
                    break;
                case MODEL:
                    try {
                        models.add(model);
                        // The key is the lowercased name, plus "_" and seqno when seqno is
                        // nonzero. For example "Pop" with seqno 0 gives "pop", and with seqno 3
                        // gives "pop_3". A repeated key replaces the earlier model.
                        nameToModel.put(
                                model.name.toLowerCase() +
                                        (model.seqno == 0 ? "" : "_" +
                                                model.seqno),
                                model);
                    } catch (Exception ex) { throw new SAXException(ex); }
                    // The main model is also reachable under the fixed key "**main**"; a later
                    // main model replaces an earlier one.
                    if (model.mainmodel)
                        nameToModel.put("**main**", model);
                    break;
                case CODEMODELPALLET:
                    inCodeModelPallet = false;
                    break;
                case PLUGIN:
                    if (tabulator != null) {
                        // build returns the code model at index 0 and the chip at index 1. They
                        // are registered the same way as separate CODEMODEL and CODECHIP elements,
                        // keyed by the tabulator's base and id.
                        Object obj[] = tabulator.build();
                        ScriptElement.CodeModel codeModel = (ScriptElement.CodeModel)obj[0];
                        ScriptElement.CodeChip codeChip = (ScriptElement.CodeChip)obj[1];
                        ScriptElement.allCodeModels.add(codeModel);
                        cmReg.put(tabulator.base, codeModel);
                        model.codeChips.add(codeChip);
                        compReg.put(tabulator.id, codeChip);
                        tabulator = null;
                    }
                    // Clears every plugin holder so that the next properties element cannot write
                    // into this plugin's map.
                    tabulator = null;
                    plugin = null;
                    spy = null;
                    break;

                case DISPLAYINFO:
                case GRAPHINFO:
                    break;

                case PROPERTIES:
                    // Cleared so that entries are only accepted inside a properties element.
                    propPairs = null;
                    break;

                case DISPLAYS:
                // These tags are recognised but need no closing action.
                case GRAPHFUNCTION:
                case REPEATERMAP:
                case DISTRIBREPEATERINFO:
                case ADHOCREPEATERINFO:
                    break;
            }
        }
        /**
         * Text content is ignored; every value is taken from attributes.
         */
        @Override
        public void characters(char[] ch, int start,  int length)
                throws SAXException { }

        /**
         * Linear scan over all constants and their spellings, comparing case-insensitively;
         * returns null for an unknown tag. The qualified name is compared as a whole, so a
         * prefixed tag does not match.
         */
        private Xid typeOf(String str) {
            for (Xid type : Xid.values())
                for (String tag: type.desc)
                    if (str.equalsIgnoreCase(tag)) return type;
            return null;
        }
    }
}
