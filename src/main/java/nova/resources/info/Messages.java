package nova.resources.info;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Builds every hint panel once, in the static initializer, from strings marked up with <b>, <i>
 * and the color tags in effects.
 */
public class Messages {

	// The important sections of capsules are:
	//		- Left panel
	// 			o components panel
	// 			o capsules panel
	// 			o codechip panel
	// 			o param panel
	//		- Right panel
	//			o connectors
	//			o component properties
	//		- Buttons
	//			o help
	//			o about
	//			o launch
	//		- Optional parameters
	//			o method box
	//			o start, end, delta
	
	// ============================= Left Panel Elements =============================
	public static TextFlow compPanelFlow;
	/**
	 * Order matters: buildPanels returns the panels in this order, and the static block reads
	 * indices 0 to 3 as the component, display, plug-in and wizard panels.
	 */
	public static final String[] elts = {"component", "display or control", "plug-in", "wizard"};
	/**
	 * TextFlow for capsuleBox. <br/>
	 * Contains Texts for:
	 * <ol>
	 * <li> Instruction</li>
	 * <ul>
	 * <li> <i>italicized words</i> } </li>
	 * <li> <b>bold words</b> } formatted by markup found in Messages.parse()</li>
	 * </ul>
	 * </ol>
	 */
	public static TextFlow capsulesPanel;
	public static TextFlow compPanel;
	public static TextFlow dispPanel;
	public static TextFlow plugPanel;
	public static TextFlow wizPanel;
	public static TextFlow connectPanel;
	public static TextFlow codechipPanel;
	public static TextFlow paramPanel;
	
	// ============================= Right Panel Elements =============================
	public static TextFlow connect0;
	public static TextFlow connect1;
	public static TextFlow disconnect0;
	public static TextFlow disconnect1;
	
	public static TextFlow compProp;

	// ============================= Button Elements =============================
	public static TextFlow helpBut;
	public static TextFlow aboutBut;
	public static TextFlow launchBut;
	
	// ============================= Options Bar Elements =============================
	public static TextFlow methodBox;
	public static TextFlow startField;
	public static TextFlow endField;
	public static TextFlow deltaField;
	
	/**
	 * The effects for Patterns. <br>
	 * The possible effects are:
	 * <ul>
	 * <li> {r}{/r} : Red</li>
	 * </ul>
	 */
	private static ETriple[] effects = {
			new ETriple("r", Color.RED)
	};
	
	/**
	 * tokens, endtokens and paint are parallel: index k in each belongs to effects[k]. They must
	 * stay declared after effects and before the static block, because static fields initialize in
	 * text order and parse reads them.
	 */
	private static List<String> tokens = Arrays.asList(effects).stream().map(x -> x.open).collect(Collectors.toList());
	private static List<String> endtokens = Arrays.asList(effects).stream().map(x -> x.close).collect(Collectors.toList());
	private static Paint[] paint = Arrays.asList(effects).stream().map(x -> x.effect).toArray(Paint[]::new);
	
	static {
		// initialize left side text areas
		TextFlow[] textFlows = buildPanels(elts); 
		compPanel = textFlows[0];
		dispPanel = textFlows[1];
		plugPanel = textFlows[2];
		wizPanel = textFlows[3];
		
		capsulesPanel = toTextFlow(parse("Add or delete a <b>capsule;</b> or click on an existing <b>capsule</b> to edit"));
		codechipPanel = toTextFlow(parse("Create a new <b>Codechip</b> or drag a <b>Codechip</b> onto the <b>design canvas</b>"));
		paramPanel = toTextFlow(parse("Add, delete or modify a <b>parameter;</b> or create a new <b>parameter set</b>"));
	
		// initialize right side text areas
		connectPanel = toTextFlow(parse("Click on <b>Connector</b> to connect <i>components;</i> shift-click on <b>Connector</b> to delete a connection"));
			connect0 = toTextFlow(parse("Left-click the <b>component</b> that is the <i>source</i> of the new connection; <i><r>ESC to cancel</r></i>"));
			connect1 = toTextFlow(parse("Left-click the <b>component</b> that is the <i>target</i> of the new connection; <i><r>ESC to cancel</r></i>"));
			disconnect0 = toTextFlow(parse("Left-click the <b>component</b> that is the <i>source</i> of the connection being deleted; <i><r>ESC to cancel</r></i>"));
			disconnect1 = toTextFlow(parse("Left-click the <b>component</b> that is the <i>target</i> of the connection being deleted; <i><r>ESC to cancel</r></i>"));
	
		compProp = toTextFlow(parse("Left-click to view <b>Properties Pane</b>"));
	
		// initialize button text areas
		helpBut = toTextFlow(parse("Click this button, then click on any <b>component</b> for its description"));
		aboutBut = toTextFlow(parse("Click this button to see a <b>description</b> of this model"));
		launchBut = toTextFlow(parse("Click this button to launch the <b>simulation runtime</b>"));
		
		// initialize Bottom Options Bar elements
		methodBox = toTextFlow(parse("Select the <b>integration method</b> to be used by the simulation"));
		startField = toTextFlow(parse("Enter the <b>start time</b> for the simulation"));
		endField = toTextFlow(parse("Enter the <b>ending time</b> for the simulation"));
		deltaField = toTextFlow(parse("Enter the <b>time step value</b> used by the simulation"));
	}
	
	public static Text[] parse(String s) {
		return parse(s, 11);
	}
	
	/**
	 * Returns a Text[] parsed according to the following markup:
	 * <ul>
	 * <li><b><b> Bold </b></b></li>
	 * <li><b><i> Italics </i></b></li>
	 * </ul>
	 */
	public static Text[] parse(String s, int fontSize) {
		OpTyp curOp = OpTyp.Norm;
		
		ArrayList<Text> textList = new ArrayList<>();
		ObjectProperty<Paint> curPaint = new SimpleObjectProperty<Paint>(Color.BLACK);
		Stack<Paint> pStack = new Stack<>();
		ObjectProperty<StringBuffer> buffer = new SimpleObjectProperty<>(new StringBuffer());
		// Splitting on both angle brackets leaves tag names as standalone parts, e.g. "a <b>x</b>"
		// gives "a ", "b", "x", "/b". Plain text equal to a tag name is read as that tag.
		String[] parts = s.split("[<>]");
		for (int i = 0; i < parts.length; i++) {
			String curPart;
			if ((curPart = parts[i]).isEmpty()) {
				continue;
			}
			// see if there is an Effect open or close
			if (extend(curPart, curPaint, textList, pStack, buffer, curOp, fontSize)) {
				continue;
			}
			// If <b>, <i>, </b>, </i> are the only working effects, then no effects exist if the part matches /[bi]/.
			if (curPart.matches("[bi]")) {
				publish(curPaint, textList, buffer, curOp, fontSize);
			}
			if (curPart.equals("b")) {
				curOp = OpTyp.Emph;
				// Bold turns blue only when no color effect is open; inside a color tag the color
				// stays.
				if (pStack.isEmpty()) {	
					curPaint.set(Color.BLUE);
				} 
			} else if (curPart.equals("i")) {
				curOp = OpTyp.It;
				if (pStack.isEmpty()) {
					curPaint.set(Color.BLACK);
				}
			} else if (curPart.equals("/i") || curPart.equals("/b")){
				publish(curPaint, textList, buffer, curOp, fontSize);
				curOp = OpTyp.Norm;
				curPaint.set(Color.BLACK);
			} else {
				buffer.get().append(curPart);
			}
		}
		
		// Publishes any text after the last tag.
		publish(curPaint, textList, buffer, curOp, fontSize);
		
		return textList.toArray(new Text[0]);
	}
	
	protected static void publish(ObjectProperty<Paint> curPaint, 
								  ArrayList<Text> textList, 
								  ObjectProperty<StringBuffer> buffer, 
								  OpTyp curOp,
								  int fontSize) 
	{	
		// An empty buffer yields no Text, so back-to-back tags add no empty nodes.
		if (buffer.get().length() > 0) {
			textList.add(curOp.fun.apply(buffer.get().toString(), curPaint.get()).apply(fontSize));
			buffer.set(new StringBuffer());			
		}
	}
	
	private static TextFlow[] buildPanels(String[] elts) {
		int acc = 0;
		TextFlow[] textFlows = new TextFlow[elts.length];
		for (String s : elts) {
			String drag = "Drag a <b>" + s + "</b> onto the <b>design canvas</b>";
			textFlows[acc++] = toTextFlow(parse(drag));
		}			
		return textFlows;
	}
	
	protected static Text normal(String text) {
		return normal(text, Color.BLACK, 11);
	}
	
	protected static Text normal(String text, Paint p) {
		return normal(text, p, 11);
	}
	
	/**
	 * Creates a <i>normal</i> Text with the corresponding formatting.
	 * @param text Display text
	 * @param p Color/Pattern
	 * @param fontSize
	 * @return
	 */
	protected static Text normal(String text, Paint p, int fontSize) {
		Text t = new Text(text);
		t.setFill(p);
		t.setFont(Font.font("Helvetica", FontPosture.REGULAR, fontSize));
		return t;
	}
	
	protected static Text italic(String text) {
		return italic(text, Color.BLACK, 11);
	}
	protected static Text italic(String text, Paint p) {
		return italic(text, p, 11);
	}
	
	/**
	 * Creates an <i>italic</i> Text with the corresponding formatting.
	 * @param text Text to display.
	 * @param p Paint style to fill in.
	 * @param fontSize - font size (px).
	 * @return
	 */
	protected static Text italic(String text, Paint p, int fontSize) {
		Text t = new Text(text);
		t.setFill(p);
		t.setFont(Font.font("Helvetica", FontPosture.ITALIC, fontSize));
		return t;
	}
	
	protected static Text emphasize(String text) {
		return emphasize(text, Color.BLUE, 11);
	}
	
	protected static Text emphasize(String text, Paint p) {
		return emphasize(text, p, 11);
	}
	
	/**
	 * Creates an <b>emphasized</b> Text with the corresponding formatting.
	 * @param text Text to display.
	 * @param p Paint style to fill in.
	 * @param fontSize - font size (px).
	 * @return
	 */
	protected static Text emphasize(String text, Paint p, int fontSize) {
		Text t = new Text(text);
		t.setFill(p);
		t.setFont(Font.font("Helvetica", FontWeight.BOLD, fontSize));
		return t;
	}
	
	protected static TextFlow toTextFlow(Text... s) {
		TextFlow textFlow = new TextFlow(s);
		// CSS padding order is top, right, bottom, left: 5, 5, 3, 5.
		textFlow.styleProperty().set("-fx-padding: 5 5 3 5;");
		return textFlow;
	}
	
	/**
	 * ETriple for specifying effect opening and closing text, as well as the Paint effect that should be used between the two.
	 * <p>
	 * <ul>
	 * <li>open: Opening text, eg, {@code <r>}</li>
	 * <li>close: Closing text, eg, {@code</r>}</li>
	 * <li>effect: {@code javafx.scene.paint.Paint} effect that should be used between the two.</li>
	 * </ul>
	 */
	public static class ETriple {
		public String open;
		public String close;
		public Paint effect;
		
		public ETriple(String open, Paint effect) {
			this.open = open;
			// Matches the split parts, which carry no angle brackets: "r" closes with "/r".
			this.close = "/" + open;
			this.effect = effect;
		}
	}	
	
	/**
	 * The main functions serving as the yieldfunction of the enum are:
	 * <table style="width:100%" summary="Operation Type Choices">
	 * <tr><th>Norm</th></tr>
	 * <tr><td>Normal Text, no effects</td></tr>
	 * <tr><th>Emph</th></tr>
	 * <tr><td>Emphasized Text, generally meaning bolded</td></tr>
	 * <tr><th>It</th></tr>
	 * <tr><td>Italicized Text</td></tr>
	 * </table>
	 *
	 */
	public enum OpTyp {
		Norm((text, p) -> fontSize -> Messages.normal(text, p, fontSize)),
		Emph((text, p) -> fontSize -> Messages.emphasize(text, p, fontSize)),
		It((text, p) -> fontSize -> Messages.italic(text, p, fontSize));
		/**
		 * Curried: text and paint first, then the font size.
		 */
		BiFunction<String, Paint, Function<Integer, Text>> fun;
		
		OpTyp(BiFunction<String, Paint, Function<Integer, Text>> fun) {
			this.fun = fun;
		}
	}
	
	/**
	 * An opening color tag pushes the current paint and switches to its own. A closing one
	 * restores the pushed paint. A closing tag with no open one makes Stack.pop throw
	 * EmptyStackException.
	 */
	public static boolean extend(String s, ObjectProperty<Paint> sp, ArrayList<Text> textList, Stack<Paint> pStack, ObjectProperty<StringBuffer> buffer, OpTyp curType, int fontSize) {
		if (tokens.contains(s)) {
			publish(sp, textList, buffer, curType, fontSize);
			pStack.push(sp.get());
			// Token names must be unique, since indexOf takes the first match.
			sp.set(paint[tokens.indexOf(s)]);
			return true;
		} else if (endtokens.contains(s)) {
			publish(sp, textList, buffer, curType, fontSize);
			sp.set(pStack.pop());
			return true;
		}
		return false;
	}
 }
