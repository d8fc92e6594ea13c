/*
 * Converts a saved project in XML into ScriptElement objects: the constructor runs a SAX parse,
 * and the inner handler turns each recognised start tag's attributes into an element, filed under
 * the current Model2 and in a per-model id table. All data comes from attributes; text content is
 * ignored. Element order matters: later tags (flows, connections, chips, displays, property
 * entries) resolve references through state set by earlier tags or by earlier closed models. When
 * the project tag closes, each model's batched terms and stock/collection lists are re-sorted, and
 * the finished models are stored on the ProjectBuilder that getProject returns.
 */
package nova.migrate.nova2;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javafx.util.Pair;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nova.auth.HistogramScriptFactory;
import nova.migrate.nova2.ScriptElement.AgentVectorElement;
import nova.migrate.nova2.ScriptElement.CellMatrixElement;
import nova.migrate.nova2.ScriptElement.ChipElement;
import nova.migrate.nova2.ScriptElement.CodeChipElement;
import nova.migrate.nova2.ScriptElement.CodeModelElement;
import nova.migrate.nova2.ScriptElement.CommandElement;
import nova.migrate.nova2.ScriptElement.Connection;
import nova.migrate.nova2.ScriptElement.FlowElement;
import nova.migrate.nova2.ScriptElement.GraphDisplay;
import nova.migrate.nova2.ScriptElement.GraphElement;
import nova.migrate.nova2.ScriptElement.GraphInfo;
import nova.migrate.nova2.ScriptElement.LocalVarElement;
import nova.migrate.nova2.ScriptElement.Model2;
import nova.migrate.nova2.ScriptElement.NetWorldElement;
import nova.migrate.nova2.ScriptElement.NodeNetworkElement;
import nova.migrate.nova2.ScriptElement.ParamElement;
import nova.migrate.nova2.ScriptElement.SequenceElement;
import nova.migrate.nova2.ScriptElement.SimWorldElement;
import nova.migrate.nova2.ScriptElement.SliderElement;
import nova.migrate.nova2.ScriptElement.SpinnerElement;
import nova.migrate.nova2.ScriptElement.SpyElement;
import nova.migrate.nova2.ScriptElement.StockElement;
import nova.migrate.nova2.ScriptElement.TableDisplay;
import nova.migrate.nova2.ScriptElement.TableElement;
import nova.migrate.nova2.ScriptElement.TableInfo;
import nova.migrate.nova2.ScriptElement.Term;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLtoSE
{
	/**
	 * Recognised tag kinds. parseElementType matches a tag name against each constant's aliases,
	 * ignoring case. Any tag not listed here is skipped by both startElement and endElement.
	 */
	public enum Xid { PROJECT("project"),MODEL("model"),STOCK("Stock"),TERM("Term"),COMMAND("Command"),CHIP("Chip"),DINPUT("DataInput"),DOUTPUT("DataOutput"),FLOW("Flow")
	  ,SLIDER("Slider"),SPINNER("Spinner"),ARROW("Arrow"),TABLE("Table"),GRAPH("Graph"),PLUGIN("Plugin"),CELLMATRIX("CellMatrix"),NODENETWORK("NodeNetwork")
	  ,AGENTVECTOR("AgentVector"),SIMWORLD("SimWorld"),NETWORLD("NetWorld"),CODEMODEL("CodeModel"),CODECHIP("CodeChip"),LABEL("Label"),GRAPHFUNCTION("GraphFunction")
	  ,DATAPOINT("datapoint"),SOURCECLOUD("sourceCloud"),TARGETCLOUD("targetCloud"),DISPLAYS("displays"),DISPLAYINFO("displayInfo"),GRAPHINFO("graphInfo")
	  ,GRAPHDISPLAY("graphDisplay"),REPEATERMAP("repeatermap"),ADHOCREPEATERINFO("adhocrepeaterinfo"),DISTRIBREPEATERINFO("distribrepeaterinfo")
	  ,INCREMENTALREPEATERINFO("incrementalrepeaterinfo"),REPEATERVALUE("repeatervalue"),INDEXEDOBJ("indexedobj"),TABLEDISPLAY("tabledisplay"),PROPERTIES("properties")
	  ,PHANTOM("phantom"),ENTRY("entry"),FONT("font"),BGCOL("bgcol"),FGCOL("fgcol"),CONNECTION("connection")
	  ,COMMENT("comment"),INITIALIZER("initializer"),INFO("info"),CODEMODELPALLET("codemodelpallet");
	  
		/**
		 * Tag names that map to this constant. Each constant as declared supplies exactly one.
		 */
		String[] aliases;
		
		/**
		 * Varargs constructor, so a constant can list any number of accepted tag spellings.
		 */
		Xid(String...als) {aliases = als;}
	};
	
	/**
	 * Inner (non-static) SAX handler. It reads and writes the outer fields (name, project, models,
	 * currentModel, modelsByName) and keeps its own cursor fields for the element currently being
	 * built.
	 */
	final class ModelSaxHandler extends DefaultHandler
	{
		/**
		 * Kind of the tag being closed; endElement sets it on every call.
		 */
		private Xid elementType = null;
		private FlowElement currentFlow = null;
		/**
		 * Most recently opened Table or Graph element. Later displayInfo/graphInfo tags cast it to
		 * attach their info objects, so they must follow the matching container.
		 */
		private ScriptElement currentContainer = null;
		/**
		 * Most recently created TableInfo or GraphInfo. tabledisplay/graphdisplay tags cast it and
		 * append to its display list.
		 */
		private ScriptElement currentDisplay = null;
		/**
		 * Plugin currently open, used as the properties target when neither a spy nor a tabulator
		 * is open. endElement for the plugin tag clears all three plugin cursors.
		 */
		private ParamElement<?> currentPlugin = null;
		/**
		 * Set when a plugin of class plugins.Tabulator opens. It stays outside elementsById until
		 * the plugin tag closes and its generated model and chip are registered.
		 */
		private HistogramScriptFactory tabulatorPlugin;
		private SpyElement spyPlugin = null;
		private Vector<Double> doubleValues;
		private ScriptElement lastCellElement = null;

		private int nodeCounter, lineCounter;
		/**
		 * Map that entry tags write key/value pairs into. A properties tag points it at the open
		 * plugin's map, and the closing properties tag resets it to null.
		 */
		private HashMap<String,String> properties;
		private int depthCounter;
		/**
		 * Id-to-element table for the model being parsed. A fresh table is made at each model tag,
		 * so flows, connections and displays resolve ids only within their own model.
		 */
		private Hashtable<Integer,ScriptElement> elementsById;
		/**
		 * Code models by their base name, created at the project tag. Code chips look their model
		 * up here, so a CodeModel tag must come before any CodeChip that names it.
		 */
		private Hashtable<String, CodeModelElement> codeModelsByName;
		private boolean inRepeater;

		private ModelSaxHandler() {}
		
		/**
		 * Positions are not tracked, so errors raised here carry no line information from this
		 * handler.
		 */
		@Override public final void setDocumentLocator(Locator locator) {}

		/**
		 * Reads every attribute the format defines before knowing the tag kind, then switches on
		 * the kind. Absent attributes are null, and each case applies its own defaults. Numeric
		 * and boolean parsing happens per case, so a required attribute that is missing makes
		 * Integer/Double parsing throw and aborts the parse.
		 */
		@Override public final void startElement(String uri, String localName, String qName, Attributes attributes)
																	throws SAXException
		{	
			String idStr = attributes.getValue("","id");
			String baseStr = attributes.getValue("","name");
			String lockedStr = attributes.getValue("","locked");
			String baseName2 = attributes.getValue("","base");
			// The element name comes from "base"; when that is absent or empty, the "name"
			// attribute is used instead. For example, base="" with name="Prey" gives "Prey".
			if (baseName2 == null || baseName2.isEmpty())
				baseName2 = (baseStr != null) ? baseStr : baseName2;
			String seqNoStr = attributes.getValue("","seqNo");
			String sortKey = attributes.getValue("","script");
			String xStr = attributes.getValue("","x");
			String yStr = attributes.getValue("","y");
			String widthStr = attributes.getValue("","width");
			String heightStr = attributes.getValue("","height");
			String sourceIdStr = attributes.getValue("","sourceId");
			String targetIdStr = attributes.getValue("","targetId");
			String sourcePinStr = attributes.getValue("","sPin");
			String targetPinStr = attributes.getValue("","tPin");
			String savingsStr = attributes.getValue("","history");
			String invertStr = attributes.getValue("","noNeg");
			String minStr = attributes.getValue("","lo");
			String maxStr = attributes.getValue("","hi");
			String defaultValStr = attributes.getValue("","value");
			String precisionStr = attributes.getValue("","dec");
			String exMinStr = attributes.getValue("","elo");
			String exMaxStr = attributes.getValue("","ehi");
			String exDefaultValStr = attributes.getValue("","evalue");
			String exPrecisionStr = attributes.getValue("","edec");
			String expStr = attributes.getValue("","exponent");
			String pinNoStr = attributes.getValue("","pinNo");
			String inScriptStr = attributes.getValue("","exp");
			String biflowStr = attributes.getValue("","biflow");
			String pagesizeStr = attributes.getValue("","pagesize");
			String nameStr = attributes.getValue("","title");
			String indexStr = attributes.getValue("","index");
			String typeStr = attributes.getValue("","type");
			String uniqueStr = attributes.getValue("","unique");
			String compareDisplayStr = attributes.getValue("","compDisplay");
			String collectDisplayStr = attributes.getValue("","collectDisplay");
			String cacheableStr = attributes.getValue("","cacheable");
			String postProcStr = attributes.getValue("","postProc");
			String forceXRangeStr = attributes.getValue("","xRange");
			String connectStr = attributes.getValue("","connect");
			String scaleStr = attributes.getValue("","scale");
			String colorStr = attributes.getValue("","color");
			String useFirstStr = attributes.getValue("","mainmodel");
			String xMinStr = attributes.getValue("","xlo");
			String xMaxStr = attributes.getValue("","xhi");
			String yMinStr = attributes.getValue("","ylo");
			String yMaxStr = attributes.getValue("","yhi");
			String dotSizeStr = attributes.getValue("","dotsize");
			String ctxtNameStr = attributes.getValue("","macro");
			String inputsStr = attributes.getValue("","inputs");
			String outputsStr = attributes.getValue("","outputs");
			String titleStr = attributes.getValue("","alias");
			String abscissaStr = attributes.getValue("","abscissa");
			String ordinateStr = attributes.getValue("","ordinate");
			String condTextStr = attributes.getValue("","isDp");
			String stepfuncStr = attributes.getValue("","stepfunc");
			String datapointsStr = attributes.getValue("","datapts");
			String isGraphTermStr = attributes.getValue("","graphterm");
			String publishRateStr = attributes.getValue("","rate");
			String increasingStr = attributes.getValue("","delta");
			String decreasingStr = attributes.getValue("","speed");
			String isSpecialStr = attributes.getValue("","special");
			String lowerStr = attributes.getValue("","bot");
			String upperStr = attributes.getValue("","top");
			String isHexStr = attributes.getValue("","hex");
			String updateMethodStr = attributes.getValue("","method");
			String modelStr = attributes.getValue("","model");
			String agentModelStr = attributes.getValue("","agentmodel");
			String cellModelStr = attributes.getValue("","cellmodel");
			String nodeModelStr = attributes.getValue("","nodemodel");
			String initializerStr = attributes.getValue("","initializer");
			String cellInitializerStr = attributes.getValue("","cellInitializer");
			String agentInitializerStr = attributes.getValue("","agentInitializer");
			String nodeInitializerStr = attributes.getValue("","nodeInitializer");
			String modelFormStr = attributes.getValue("","codeModel");
			String inputsSignatureStr = attributes.getValue("","args");
			String outputsSignatureStr = attributes.getValue("","results");
			String staticsDeclarationStr = attributes.getValue("","statics");
			String codeBodyStr = attributes.getValue("","body");
			String selfSwapStr = attributes.getValue("","dri");
			String numRunsStr = attributes.getValue("","runs");
			String docStr = attributes.getValue("","doc");
			String groupSizeStr = attributes.getValue("","size");
			String meanStr = attributes.getValue("","mean");
			String stdDevStr = attributes.getValue("","std");
			String distSeedStr = attributes.getValue("","seed");
			String propEntryKeyStr = attributes.getValue("","key");
			String classNameStr = attributes.getValue("","className");
			String flowControlStr = attributes.getValue("","FlowControl");
			String repeaterNormalStr = attributes.getValue("","repeaterNormal");
			String discreteRepStr = attributes.getValue("","discrete");
			String asLocalVarStr = attributes.getValue("","localvar");
			String rowsStr = attributes.getValue("","rows");
			String colStr = attributes.getValue("","cols");
			String vectorLengthStr = attributes.getValue("","count");
			String asVectorStr = attributes.getValue("","vector");
			String nodesStr = attributes.getValue("","nodes");
			String agentsStr = attributes.getValue("","agents");
			String connectorStr = attributes.getValue("","connector");
			String agentVectorLengthStr = attributes.getValue("","length");
			String isDualGridStr = attributes.getValue("","dual");
			String maxdPStr = attributes.getValue("","text");
			String listSizeStr = attributes.getValue("","family");
			String cullThresholdStr = attributes.getValue("","style");
			String propertyStr = attributes.getValue("","property");
			String batchedStr = attributes.getValue("","batched");
			String batchPrioityStr = attributes.getValue("","batchOrder");
			String redStr = attributes.getValue("","r");
			String greenStr = attributes.getValue("","g");
			String blueStr = attributes.getValue("","b");
			String clockedStr = attributes.getValue("","clocked");
			String softPinStr = attributes.getValue("","soft");
			String flippedTextStr = attributes.getValue("","arrowview");
		
			Xid type;
			// Unknown tags return here, after the attribute reads, without touching any state.
			if ((type = parseElementType(qName)) == null) return;
			
			// Common numeric attributes default to 0 when absent. Only xPos/yPos (cloud
			// coordinates) and the id are used below; element constructors receive the raw strings
			// instead.
			final int id = idStr == null ? 0 : Integer.parseInt(idStr);
			long seqNo = seqNoStr == null ? 0 : Long.parseLong(seqNoStr);
			final int xPos = xStr == null ? 0 : Integer.parseInt(xStr);
			final int yPos = yStr == null ? 0 : Integer.parseInt(yStr);
			int width = widthStr == null ? 0 : Integer.parseInt(widthStr);
			final int height = heightStr == null ? 0 : Integer.parseInt(heightStr);
		
			switch (type)
			{
				// Starts a project. The ProjectBuilder takes the outer name field set by the
				// constructor, and the model lists and name maps are reset.
				case PROJECT:
					project = new ProjectBuilder(name);
					models = new Vector<Model2>();
					codeModelsByName = new Hashtable<String, CodeModelElement>();
					modelsByName = new HashMap<String,Model2>();
					break;
					
				case MODEL:
					// New per-model id table, also handed to the model so it can resolve ids
					// later. The model name comes from project.name, so a project tag must already
					// have been seen.
					elementsById = new Hashtable<Integer,ScriptElement>();
					// The mainmodel flag defaults to false. A missing dri attribute is passed as
					// "1".
					boolean firstModel = (useFirstStr == null) ? false : Boolean.parseBoolean(useFirstStr);
					currentModel = new Model2(project.name, baseName2, seqNoStr, lowerStr, upperStr, 
																increasingStr, decreasingStr, updateMethodStr, 
																selfSwapStr == null ? "1" : selfSwapStr, firstModel, sortKey);
					currentModel.elementsById = elementsById;
					// With a script attribute, the model records it as its sort key and the case
					// breaks here. Without one, control falls through into the CODEMODELPALLET
					// case, which only breaks.
					if (sortKey != null)
					{
						currentModel.sortKey = sortKey;
						break;
					}
					
				case CODEMODELPALLET:
					break;
					
				// A Stock tag becomes one of three elements, checked in order: discrete gives a
				// SequenceElement (stored in collections), else localvar gives a LocalVarElement,
				// else a plain StockElement. Each is registered by id so later flows can attach to
				// it.
				case STOCK:
					boolean noNegCells = Boolean.parseBoolean(invertStr);
					boolean discreteCells = (discreteRepStr == null) ? false : Boolean.parseBoolean(discreteRepStr);
					Boolean asLocalVar = (asLocalVarStr == null) ? false : Boolean.parseBoolean(asLocalVarStr);
					boolean asVector = (asVectorStr == null) ? false : Boolean.parseBoolean(asVectorStr);
					Boolean repeaterNormal = (repeaterNormalStr == null) ? null : Boolean.parseBoolean(repeaterNormalStr);
					
					if (discreteCells)
					{
						SequenceElement sequenceElement = new SequenceElement(id, baseName2, seqNoStr, xStr, yStr, 
																				widthStr, heightStr, noNegCells, 
																				savingsStr, repeaterNormalStr, inScriptStr);
						currentModel.collections.add(sequenceElement);
						elementsById.put(id, sequenceElement);
					}
					
					else if (asLocalVar)
					{
						LocalVarElement cellElement = new LocalVarElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, inScriptStr);
						currentModel.localVars.add(cellElement);
						elementsById.put(id, cellElement);	
					}
					
					else
					{
						StockElement stockElement = new StockElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, 
																				noNegCells, savingsStr, repeaterNormalStr, inScriptStr);
						// Vector stocks take their length from the "count" attribute, which must
						// then be present and numeric.
						if (asVector)
						{
							stockElement.vector = true;
							stockElement.count = Integer.parseInt(vectorLengthStr);
						}
										
						currentModel.stocks.add(stockElement);
						elementsById.put(id, stockElement);	
					}
					break;
					
				// Terms always go into the model's term list. When batched they are also queued in
				// batchedTerms, which is sorted when the project tag closes.
				case TERM:
					boolean isGraphTerm = Boolean.parseBoolean(isGraphTermStr);
					boolean isProperty = (propertyStr == null) ? false : Boolean.parseBoolean(propertyStr);
					boolean isBatched = (batchedStr == null) ? false : Boolean.parseBoolean(batchedStr);
					int lowerLimit = lowerStr == null ? 0 : Integer.parseInt(lowerStr);
					int upperLimit = upperStr == null ? 0 : Integer.parseInt(upperStr);
					double batchStep = (increasingStr == null) ? 0 : Double.parseDouble(increasingStr);
					int batchPos = (batchPrioityStr == null) ? 0 : Integer.parseInt(batchPrioityStr);

					Term termElement = new Term(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, 
																					inScriptStr, isGraphTerm, ctxtNameStr);
						
					termElement.property = isProperty;
					currentModel.terms.add(termElement);
					// Batch limits are stored as thousandths. For example, bot="2500",
					// top="10000", delta="250" become 2.5, 10.0 and 0.25.
					if (isBatched)
					{
						termElement.batched = true;
						termElement.bot = lowerLimit/1000.0;
						termElement.top = upperLimit/1000.0;
						termElement.delta = batchStep/1000.0;
						termElement.batchOrder = batchPos;
						currentModel.batchedTerms.add(termElement);
					}
					elementsById.put(id, termElement);	
					break;
					
				// Data input pins are Terms typed InData and keyed by their required pinNo in
				// inputTerms. They use the same batched scaling as Term, e.g. hi="500" gives top
				// 0.5.
				case DINPUT:
					int pinNo = Integer.parseInt(pinNoStr);
					boolean isProp = (propertyStr == null) ? false : Boolean.parseBoolean(propertyStr);
					boolean isBatch = (batchedStr == null) ? false : Boolean.parseBoolean(batchedStr);
					int low = lowerStr == null ? 0 : Integer.parseInt(lowerStr);
					int up = upperStr == null ? 0 : Integer.parseInt(upperStr);
					double delta = (increasingStr == null) ? 0 : Double.parseDouble(increasingStr);
					int prio = (batchPrioityStr == null) ? 0 : Integer.parseInt(batchPrioityStr);

					// Pins are given width and height "0" whatever the tag says, and are never
					// graph terms or bound to a macro.
					Term dInputElement = new Term(id, baseName2, seqNoStr, xStr, yStr, "0", "0", inScriptStr, false, null);
					dInputElement.termType = Term.TermType.InData;
					dInputElement.pinNo = pinNo;
					dInputElement.property = isProp;
					currentModel.inputTerms.put(pinNo, dInputElement);
					currentModel.terms.add(dInputElement);
					if (isBatch)
					{
						dInputElement.batched = true;
						dInputElement.bot = low/1000.0;
						dInputElement.top = up/1000.0;
						dInputElement.delta = delta/1000.0;
						dInputElement.batchOrder = prio;
						currentModel.batchedTerms.add(dInputElement);
					}
					elementsById.put(id, dInputElement);	
					break;
					
				// Data output pins mirror inputs without batching: typed OutData, keyed by pinNo
				// in outputTerms and also listed among the terms.
				case DOUTPUT:
					int pinNumber = Integer.parseInt(pinNoStr);
					boolean isProperty2 = (propertyStr == null) ? false : Boolean.parseBoolean(propertyStr);
					Term dOutputElement = new Term(id, baseName2, seqNoStr, xStr, yStr, "0", "0", inScriptStr, false, null);
					dOutputElement.termType = Term.TermType.OutData;
					dOutputElement.pinNo = pinNumber;
					dOutputElement.property = isProperty2;
					currentModel.outputTerms.put(pinNumber, dOutputElement);
					currentModel.terms.add(dOutputElement);
					elementsById.put(id, dOutputElement);	
					break;
					
				// Commands flagged postProc go to a separate list from ordinary commands. Both
				// kinds are registered by id.
				case COMMAND:
					boolean isPostProc = (postProcStr == null) ? false : Boolean.parseBoolean(postProcStr);
					CommandElement commandElement = new CommandElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, 
																							inScriptStr, isPostProc);
					if (isPostProc)
						currentModel.postProcCommands.add(commandElement);
					else
						currentModel.commands.add(commandElement);
					elementsById.put(id, commandElement);	
					break;
					
				// The table becomes currentContainer so following displayInfo tags can attach to
				// it.
				case TABLE:
					currentContainer = new TableElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, pagesizeStr);
					currentModel.tables.add((TableElement) currentContainer);
					elementsById.put(id, currentContainer);	
					break;
					
				// Same as Table, but for graphs. Following graphInfo tags cast currentContainer to
				// GraphElement.
				case GRAPH:
					currentContainer = new GraphElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, pagesizeStr);
					currentModel.graphs.add((GraphElement) currentContainer);
					elementsById.put(id, currentContainer);	
					break;
					
				// Builds a flow and becomes currentFlow for any following sourceCloud/targetCloud
				// tags. Endpoints are looked up by id among elements already parsed in this model.
				case FLOW:
					boolean biflow = Boolean.parseBoolean(biflowStr);
					currentFlow = new FlowElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, biflow, inScriptStr);
					currentModel.flows.add(currentFlow);
					// A missing endpoint id is read as -1 and means no element at that end. The
					// pin values are parsed here but not stored on the flow.
					int sourceId = sourceIdStr == null ? -1 : Integer.parseInt(sourceIdStr);
					int targetId = targetIdStr == null ? -1 : Integer.parseInt(targetIdStr);
					int sourcePin = sourcePinStr == null ? -1 : Integer.parseInt(sourcePinStr);
					int targetPin = targetPinStr == null ? -1 : Integer.parseInt(targetPinStr);
					ScriptElement source = sourceId < 0 ? null : elementsById.get(sourceId);
					ScriptElement target = targetId < 0 ? null : elementsById.get(targetId);
					// A resolved stock or sequence endpoint also records the flow in its outFlows
					// (source) or inFlows (target). Other endpoint types only get the flow's
					// source/target reference.
					if (source != null)
					{
						currentFlow.source = source;
						if (source instanceof StockElement)
							((StockElement) source).outFlows.add(currentFlow);
						else if (source instanceof SequenceElement)
							((SequenceElement) source).outFlows.add(currentFlow);
					}		
					if (target != null)
					{
						currentFlow.target = target;
						if (target instanceof StockElement)
							((StockElement) target).inFlows.add(currentFlow);
						else if (target instanceof SequenceElement)
							((SequenceElement) target).inFlows.add(currentFlow);
					}
					elementsById.put(id, currentFlow);	
					break;
					
				// Cloud tags give the free end of the flow its position, using the x/y defaults of
				// 0. They must follow a Flow tag.
				case SOURCECLOUD:
					currentFlow.sourceCloudX = new Double(xPos);
					currentFlow.sourceCloudY = new Double(yPos);
					break;
					
				case TARGETCLOUD:
					currentFlow.targetCloudX = new Double(xPos);
					currentFlow.targetCloudY = new Double(yPos);
					break;
					
				// The referenced model is found by lowercased name in modelsByName, which is
				// filled only when a model tag closes. A child model must therefore be complete
				// before any chip that uses it. An unknown name passes null as the child.
				case CHIP:
					boolean clocked = (clockedStr == null) ? false : Boolean.parseBoolean(clockedStr);
					boolean soft = (softPinStr == null) ? false : Boolean.parseBoolean(softPinStr);
					Model2 child = modelsByName.get(modelStr.toLowerCase());
					ChipElement chipElement = new ChipElement(id, baseName2, seqNoStr, xStr, yStr, 
																			widthStr, heightStr, child, clocked, soft, 
																			lowerStr, upperStr, increasingStr, updateMethodStr);
					currentModel.chips.add(chipElement);
					elementsById.put(id, chipElement);
					break;
										
				// Unlike most flags here, cacheable defaults to true when absent. The code model
				// is added to the static ScriptElement.codeModels list and to this parse's name
				// table; it has no id entry.
				case CODEMODEL:
					boolean cacheableCodeModel = (cacheableStr == null) ? true : Boolean.parseBoolean(cacheableStr);
					boolean postProc = (postProcStr == null) ? false : Boolean.parseBoolean(postProcStr);
					CodeModelElement codeModel = new CodeModelElement(baseName2, inputsSignatureStr, 
																									outputsSignatureStr, staticsDeclarationStr, codeBodyStr, cacheableCodeModel, postProc);
					ScriptElement.codeModels.add(codeModel);
					codeModelsByName.put(baseName2, codeModel);
					break;
												
				// Resolves its code model by exact base name, giving null if none was declared
				// earlier. The "special" attribute decides whether the chip is drawn with an
				// arrow.
				case CODECHIP:
					CodeModelElement modelElement = codeModelsByName.get(baseName2);
					boolean withArrow = (isSpecialStr == null) ? false : Boolean.parseBoolean(isSpecialStr);
					CodeChipElement codeChipElement = new CodeChipElement(id, baseName2, seqNoStr, xStr, yStr, modelElement, withArrow);
					currentModel.codeChips.add(codeChipElement);
					elementsById.put(id, codeChipElement);	
					break;
					
				// All four id and pin attributes are required. The wire is recorded on both ends
				// (target.inputs and source.outputs) only when both ids resolve in this model;
				// otherwise the tag is ignored.
				case CONNECTION:
					sourceId = Integer.parseInt(sourceIdStr);
					targetId = Integer.parseInt(targetIdStr);
					sourcePin = Integer.parseInt(sourcePinStr);
					targetPin = Integer.parseInt(targetPinStr);
					source = elementsById.get(sourceId);
					target = elementsById.get(targetId);
					if (source != null && target != null)
					{
						Connection connection = new Connection(target, targetPin, source, sourcePin);
						target.inputs.add(connection);
						source.outputs.add(connection);
					}	
					break;
					
				// Arrow endpoints are locators such as "12.3"; only the id part before the dot is
				// used. Pins come from sPin/tPin instead, defaulting to 0. For example,
				// sourceId="12.3" gives source id 12.
				case ARROW:
					sourceId = parseLocator(sourceIdStr).getKey().intValue();
					source = elementsById.get(sourceId);
					if (source != null)
					{
						targetId = parseLocator(targetIdStr).getKey().intValue();
						sourcePin = sourcePinStr == null ? 0 : Integer.parseInt(sourcePinStr);
						targetPin = targetPinStr == null ? 0 : Integer.parseInt(targetPinStr);
						source = elementsById.get(sourceId);
						target = elementsById.get(targetId);
						if (source != null && target != null)
						{
							Connection connection = new Connection(target, targetPin, source, sourcePin);
							target.inputs.add(connection);
							source.outputs.add(connection);
						}	
					}
					break;
					
				// Spinners need every range, default, precision and exponent attribute, both plain
				// and "e"-prefixed; any missing one stops the parse.
				case SPINNER:
					Double min = Double.parseDouble(minStr);
					Double max = Double.parseDouble(maxStr);
					Double defaultVal = Double.parseDouble(defaultValStr);
					Integer precision = Integer.parseInt(precisionStr);
					double xMin = Double.parseDouble(exMinStr);
					double xMax = Double.parseDouble(exMaxStr);
					double xDefaultVal = Double.parseDouble(exDefaultValStr);
					int xPrecision = Integer.parseInt(exPrecisionStr);
					double exponent = Double.parseDouble(expStr);
					SpinnerElement spinerElement = new SpinnerElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr,
							 min, max, defaultVal, precision, xMin, xMax, xDefaultVal, xPrecision, exponent);
					currentModel.spinners.add(spinerElement);
					elementsById.put(id, spinerElement);
					break;
					
				// Sliders reuse the spinner locals and need lo, hi, value and dec.
				case SLIDER:
					min = Double.parseDouble(minStr);
					max = Double.parseDouble(maxStr);
					defaultVal = Double.parseDouble(defaultValStr);
					precision = Integer.parseInt(precisionStr);
					SliderElement sliderElement = new SliderElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, 
																					heightStr, min, max, defaultVal, precision);
					currentModel.sliders.add(sliderElement);
					elementsById.put(id, sliderElement);
					break;
					
				case PLUGIN:
					// Spy plugins get their own element type and list and become the properties
					// target. This check runs before the generic plugin path.
					if (classNameStr.equals("plugins.Spy"))
					{
						spyPlugin = new SpyElement(id, baseName2, seqNoStr, xStr, yStr);
						elementsById.put(id, spyPlugin);
						currentModel.spyPlugins.add(spyPlugin);
						break;
					}
					
					// Plugin position and pin counts default to 0 when absent. A missing "unique"
					// defaults to false.
					int graphX = xStr == null ? 0 : Integer.parseInt(xStr);
					int graphY = yStr == null ? 0 : Integer.parseInt(yStr);
					boolean isUnique = (uniqueStr == null) ? false : Boolean.parseBoolean(uniqueStr);
					int numInputs = inputsStr == null ? 0 : Integer.parseInt(inputsStr);
					int numOutputs = outputsStr == null ? 0 : Integer.parseInt(outputsStr);
					
					if (classNameStr.equals("plugins.Tabulator"))
					{
						tabulatorPlugin = new HistogramScriptFactory(id, baseName2, seqNoStr, numInputs, numOutputs, graphX, graphY);
						break;	// allows us to simply add the relevant plugins when initialized in the endElement method of this handler
					}
					
					// Any other plugin class is built by ScriptElement.createElement from its
					// class name and registered like other elements.
					currentPlugin = ScriptElement.createElement(id, baseName2, seqNoStr, classNameStr, numInputs, numOutputs, graphX, graphY);
					elementsById.put(id, currentPlugin);	
					currentModel.plugins.add(currentPlugin);
					break;
					
				// Table info: publish rate defaults to 1 and repeaterNormal to true. The enclosing
				// container must be a TableElement, or the cast fails.
				case DISPLAYINFO:
					int tablePublishRate = publishRateStr == null ? 1 :  Integer.parseInt(publishRateStr);
					boolean isRepeaterNormal = (repeaterNormalStr == null) ? true : Boolean.parseBoolean(repeaterNormalStr);
					currentDisplay = new TableInfo(nameStr, Boolean.parseBoolean(compareDisplayStr), 
																													Boolean.parseBoolean(collectDisplayStr), isRepeaterNormal,
																													tablePublishRate);
					((TableElement) currentContainer).tableInfos.add((TableInfo) currentDisplay);
					break;
	
				// Graph info needs xlo and xhi. dotsize stays null when absent, and connect
				// defaults to false. The enclosing container must be a GraphElement.
				case GRAPHINFO:
					isRepeaterNormal = (repeaterNormalStr == null) ? true : Boolean.parseBoolean(repeaterNormalStr);
					xMin = Double.parseDouble(xMinStr);
					xMax = Double.parseDouble(xMaxStr);
					Integer dotSize = dotSizeStr == null ? null : Integer.valueOf(Integer.parseInt(dotSizeStr));
					Boolean connect = connectStr == null ? false : Boolean.parseBoolean(connectStr);
					int graphPublishRate = publishRateStr == null ? 1 :  Integer.parseInt(publishRateStr);
					currentDisplay = new GraphInfo(nameStr, Boolean.parseBoolean(compareDisplayStr), Boolean.parseBoolean(collectDisplayStr), 
							isRepeaterNormal, typeStr, xMin, xMax, Boolean.parseBoolean(forceXRangeStr), connect, dotSize, graphPublishRate);
					((GraphElement) currentContainer).graphInfos.add((GraphInfo) currentDisplay);
					break;
					
				case TABLEDISPLAY:
					int tabCount = Integer.parseInt(indexStr);
					titleStr = titleStr == null ? "" : titleStr;
					// The id here names an element already parsed in this model that the tab
					// shows; an unknown id passes null. The index is required, and a missing alias
					// becomes an empty title.
					TableDisplay tableDisplay = new TableDisplay(elementsById.get(id), tabCount, titleStr);
					((TableInfo) currentDisplay).displays.add(tableDisplay);
					break;
					
				// Graph displays need index, lo and hi. The scale defaults to "Self". The dotSize
				// local is reused to carry the optional color attribute as an Integer.
				case GRAPHDISPLAY:
					int dispCount = Integer.parseInt(indexStr);
					xMin = Double.parseDouble(minStr);
					xMax = Double.parseDouble(maxStr);
					titleStr = titleStr == null ? "" : titleStr;
					scaleStr = scaleStr == null ? "Self" : scaleStr;
					dotSize = (colorStr == null) ? null : Integer.valueOf(Integer.parseInt(colorStr));
					GraphDisplay graphDisplay = new GraphDisplay(elementsById.get(id), dispCount, scaleStr, xMin, xMax, titleStr, dotSize);
					((GraphInfo) currentDisplay).graphDisplays.add(graphDisplay);
					break;
					
				case PROPERTIES:
					// Chooses the open plugin whose properties receive the following entry tags:
					// spy first, then tabulator, then the generic plugin.
					properties = spyPlugin != null ? spyPlugin.properties : 
						tabulatorPlugin != null ? tabulatorPlugin.properties : currentPlugin.properties;
					break;
					
				// Each entry stores value under key in the chosen map. A repeated key keeps the
				// last value.
				case ENTRY:
					properties.put(propEntryKeyStr, defaultValStr);
					break;
					
				// Cell matrices need rows and cols. An optional model is resolved by lowercased
				// name, and an empty initializer string is treated as none.
				case CELLMATRIX:
					int gridRows = Integer.parseInt(rowsStr);
					int gridCols = Integer.parseInt(colStr);
					boolean isHex = isHexStr == null ? false : Boolean.parseBoolean(isHexStr);
					CellMatrixElement cellMatrix = new CellMatrixElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, gridRows, gridCols, isHex);
					if (modelStr != null)
						cellMatrix.model = modelsByName.get(modelStr.toLowerCase());
					if (initializerStr != null && initializerStr.length() > 0)
						cellMatrix.initializer = initializerStr;
					elementsById.put(id, cellMatrix);	
					currentModel.cellMatrices.add(cellMatrix);
					lastCellElement = cellMatrix;	
					break;
					
				case NODENETWORK:
					int nodeCount = Integer.parseInt(vectorLengthStr);
					// A missing connector is passed on as the text "null" rather than a null
					// reference.
					connectorStr = (connectorStr == null) ? "null" : connectorStr;
					NodeNetworkElement nodeNetwork = new NodeNetworkElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, nodeCount, connectorStr);
					if (modelStr != null)
						nodeNetwork.model = modelsByName.get(modelStr.toLowerCase());
					if (initializerStr != null && initializerStr.length() > 0)
						nodeNetwork.initializer = initializerStr;
					elementsById.put(id, nodeNetwork);	
					currentModel.nodeNetworks.add(nodeNetwork);
					lastCellElement = nodeNetwork;
					break;
					
				// Agent vectors need rows, cols and length. The discrete flag defaults to false,
				// and model and initializer are handled as for cell matrices.
				case AGENTVECTOR:
					gridRows = Integer.parseInt(rowsStr);
					gridCols = Integer.parseInt(colStr);
					int agentCount = Integer.parseInt(agentVectorLengthStr);
					discreteCells = (discreteRepStr == null) ? false : Boolean.parseBoolean(discreteRepStr);
					AgentVectorElement agentVector = new AgentVectorElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, gridRows, gridCols, agentCount, discreteCells);
					if (modelStr != null)
						agentVector.model = modelsByName.get(modelStr.toLowerCase());
					if (initializerStr != null && initializerStr.length() > 0)
						agentVector.initializer = initializerStr;
					elementsById.put(id, agentVector);	
					currentModel.agentVectors.add(agentVector);
					lastCellElement = agentVector;	
					break;
					
				// Sim worlds take separate agent and cell models, each found by lowercased name,
				// plus separate initializers, each ignored when empty.
				case SIMWORLD:
					gridRows = Integer.parseInt(rowsStr);
					gridCols = Integer.parseInt(colStr);
					agentCount = Integer.parseInt(agentVectorLengthStr);
					isHex = isHexStr == null ? false : Boolean.parseBoolean(isHexStr);
					discreteCells = (discreteRepStr == null) ? false : Boolean.parseBoolean(discreteRepStr);
					SimWorldElement simWorld = new SimWorldElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, gridRows, gridCols, agentCount, isHex, discreteCells);
					if (agentModelStr != null)
						simWorld.agentModel = modelsByName.get(agentModelStr.toLowerCase());
					if (cellModelStr != null)
						simWorld.cellModel = modelsByName.get(cellModelStr.toLowerCase());
					if (cellInitializerStr != null && cellInitializerStr.length() > 0)
						simWorld.cellInitializer = cellInitializerStr;
					if (agentInitializerStr != null && agentInitializerStr.length() > 0)
						simWorld.agentInitializer = agentInitializerStr;
					elementsById.put(id, simWorld);	
					currentModel.simWorlds.add(simWorld);
					lastCellElement = simWorld;	
					break;
					
				// Net worlds read node and agent counts from "nodes" and "agents". Agent and node
				// models and initializers are handled as for sim worlds, and connector is passed
				// as read, which may be null.
				case NETWORLD:
					nodeCount = Integer.parseInt(nodesStr);
					agentCount = Integer.parseInt(agentsStr);
					NetWorldElement netWorld = new NetWorldElement(id, baseName2, seqNoStr, xStr, yStr, widthStr, heightStr, nodeCount, agentCount, connectorStr);
					if (agentModelStr != null)
						netWorld.agentModel = modelsByName.get(agentModelStr.toLowerCase());
					if (nodeModelStr != null)
						netWorld.nodeModel = modelsByName.get(nodeModelStr.toLowerCase());
					if (nodeInitializerStr != null && nodeInitializerStr.length() > 0)
						netWorld.nodeInitializer = nodeInitializerStr;
					if (agentInitializerStr != null && agentInitializerStr.length() > 0)
						netWorld.agentInitializer = agentInitializerStr;
					elementsById.put(id, netWorld);	
					currentModel.netWorlds.add(netWorld);
					lastCellElement = netWorld;	
					break;
		
			}
			
		}
		
		/**
		 * Clears the model cursor so no element is attached to a model from an earlier parse.
		 */
		@Override public final void startDocument() throws SAXException {currentModel = null;}


		/**
		 * Text between tags carries no data in this format and is discarded.
		 */
		@Override public final void characters(char[] content, int startIndex, int endIndex) throws SAXException {}
			
		/**
		 * Completes work that can only be done once a tag's children are known: finalising models
		 * and the project, registering tabulator output, and clearing per-plugin and property
		 * cursors.
		 */
		@Override
	    public final void endElement(String uri, String localName, String qName) throws SAXException
	    { 
			elementType = parseElementType(qName);
			if (elementType == null) return;
			
			switch (elementType)
			{
			case PROJECT:

				// Post-processing runs once all models exist, because term ordering and dependency
				// sorting can refer to any element in the model.
				for (Model2 model : models)
				{
					final Model2 modelCopy = model;
					// Batched terms are copied out, sorted with the model-aware comparator, and
					// written back in the new order.
					Term[] batchedTerms = model.batchedTerms.toArray(new Term[0]);
					Arrays.sort(batchedTerms, new Model2.TermOrderComparator(modelCopy));
					modelCopy.batchedTerms.clear();
					modelCopy.batchedTerms.addAll(Arrays.asList(batchedTerms));
					// Stocks are reordered by dependency, then collections.
					modelCopy.sortByDependency(modelCopy.stocks);
					modelCopy.sortByDependency(modelCopy.collections);
				}
				// The project's element list is the same Vector the handler filled, not a copy.
				project.elements =  models;
				break;
				
			case MODEL:
				try
				{
					// The model is only now made findable by name, which is why chips and cell
					// elements must refer to models closed earlier in the document.
					models.add(currentModel);
					// create the two map keys
					modelsByName.put(currentModel.name.toLowerCase() + (currentModel.index == 0 ? "" : "_" + currentModel.index), currentModel);
					// A migrated model is also reachable under the fixed key "**main**".
					if (currentModel.migrated)
						modelsByName.put("**main**", currentModel);
				}
				catch (Exception exc)
				{
					// Failures while registering (for example a missing name) are rethrown as
					// SAXException so the parse stops with the cause attached.
					throw new SAXException(exc);
				}
				break;
				
			case CODEMODELPALLET:
				break;
				
			case PLUGIN:
				if (tabulatorPlugin != null)
				{
					// The factory's output is cast by position: index 0 must be a CodeModelElement
					// and index 1 a CodeChipElement. They are registered like parsed elements,
					// with the chip under the plugin's id, so later arrows can reach it.
					ScriptElement[] elements = tabulatorPlugin.buildElements();
					CodeModelElement histogramModelElement = (CodeModelElement) elements[0];
					CodeChipElement histogramChipElement = (CodeChipElement) elements[1];
					ScriptElement.codeModels.add(histogramModelElement);
					codeModelsByName.put(tabulatorPlugin.elementName, histogramModelElement);
					currentModel.codeChips.add(histogramChipElement);
					elementsById.put(tabulatorPlugin.elementId, histogramChipElement);
					tabulatorPlugin = null;
				}
				
				// All plugin cursors are cleared so the next properties tag cannot write into this
				// plugin.
				tabulatorPlugin = null;
				currentPlugin = null;
				spyPlugin = null;
				
				break;
				
			case DISPLAYINFO:
				break;
				
			case GRAPHINFO:
				break;
				
			// Later entry tags outside a properties block find no target map.
			case PROPERTIES:
				properties = null;
				break;
				
			case ENTRY:
				break;
				
			// These container tags need no closing work; their contents were handled as their
			// child tags opened.
			case DISPLAYS:
				break;
				
			case GRAPHFUNCTION:
				break;
				
			case REPEATERMAP:
				break;
				
			case DISTRIBREPEATERINFO:
				break;
				
			case ADHOCREPEATERINFO:
				break;
			}
	    }
	}
	
	/**
	 * Returns the project built during construction. It is null if no project tag was parsed or
	 * the no-argument constructor was used.
	 */
	public final ProjectBuilder getProject() throws IOException, SAXException { return project; };

	/**
	 * Exposes the name-to-model map built while parsing, including the "**main**" key when a
	 * migrated model was seen.
	 */
	private HashMap<String, Model2> getModelMap()
	{
	  return modelsByName;
	}
	
	/**
	 * Project name handed to the ProjectBuilder when the project tag opens. The parsing
	 * constructor overwrites it.
	 */
	private String name = "Untitled";	
	/**
	 * Model whose tag is currently open. Element tags add themselves to it.
	 */
	private Model2 currentModel = null;
	private ProjectBuilder project = null;
	/**
	 * Filled as each model tag closes, in document order. It becomes the project's element list.
	 */
	private Vector<Model2> models = null;  // all models
	/**
	 * Lowercased model names (with "_index" suffix when the index is nonzero) to models.
	 */
	private HashMap<String,Model2> modelsByName;
	
	/**
	 * Parses the whole input immediately; the result is then available from getProject. Parser
	 * setup or parse failures propagate to the caller.
	 */
	public XMLtoSE(Reader reader, String projectName) throws IOException, SAXException, ParserConfigurationException
	{
		name = projectName;
		SAXParserFactory factory = SAXParserFactory.newInstance();
	  // Enables the JAXP secure-processing limits on the parser.
	  factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	  SAXParser saxParser = factory.newSAXParser();
	  XMLReader xmlReader = saxParser.getXMLReader();
	  // The content handler and the error handler are two distinct handler instances. Only the
	  // content handler's state produces the project.
	  xmlReader.setContentHandler(new ModelSaxHandler());
	  xmlReader.setErrorHandler(new ModelSaxHandler());
	  // DTD validation is on and external entities are off. The resolver below answers every
	  // external lookup with empty input, so no external DTD is fetched.
	  xmlReader.setFeature("http://xml.org/sax/features/validation", true);
	  xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	  xmlReader.parse(new InputSource(reader));
	}
	
	// locators appear like {id}.{pin}, where {pin} is optional
	//  does not validate
	private static Pair <Long, Integer> parseLocator(String locator)
	{
		// Holds at most the first two numeric parts; the second stays null when the locator has no
		// pin.
		Long[] ids = new Long[2];
		int i = 0;
		// Splits on dots after trimming, so " 12.3 " yields parts 12 and 3, and "7" yields just 7.
		StringTokenizer tokenizer = new StringTokenizer(locator.trim(), ".");
		while (tokenizer.hasMoreTokens())
		{
			Long id = Long.parseLong(tokenizer.nextToken());
			// Parts after the second are still parsed as numbers but discarded.
			if (i < 2) ids[i++] = id;
		}
		
		// For example, "12.3" gives (12, 3) and "7" gives (7, null).
		return new Pair<Long, Integer>(ids[0], ids[1] == null ? null : Integer.valueOf(ids[1].intValue()));			
	}
	
	/**
	 * Returns the first constant, in declaration order, with an alias equal to qName ignoring
	 * case; for example "STOCK" and "stock" both give STOCK. Returns null for unrecognised names.
	 */
	private static Xid parseElementType(String qName)
	{
		for (Xid type : Xid.values())
			for (String alias : type.aliases)
				if (qName.equalsIgnoreCase(alias))
  					return type;
		
		return null;
	}
	
	/**
	 * Creates an instance without parsing, leaving project and models null.
	 */
	public XMLtoSE() {}
}
