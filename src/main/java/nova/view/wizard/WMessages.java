/*
 * Turns the small tag markup used in wizard help strings into a list of styled JavaFX Text runs,
 * and keeps those strings as constants. parse splits a string at angle brackets and passes each
 * piece to extend, which handles the colour tags listed in the effects table. parse itself handles
 * b, i and their closing tags, and appends everything else to a shared StringBuffer. Before any
 * change of paint or OpTyp, publish is called with the state then in force, so each run keeps the
 * style of the text gathered under it. Colour tags nest through a stack of saved paints, and two
 * detail strings are parsed into TextFlows when the class loads.
 */
package nova.view.wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import nova.resources.info.Messages;

public class WMessages extends Messages {

	/**
	 * Colour-tag table: each entry pairs a tag name with the Paint it applies. The "s" entry is a
	 * horizontal gradient scaled to the run's bounds, going from the same colour as "p" on the
	 * left to the same colour as "g" on the right. This array must stay declared above the lists
	 * derived from it, because static fields initialize in source order.
	 */
	private static ETriple[] effects = new ETriple[] {
			new ETriple("r", Color.RED),
			new ETriple("p", Color.web("#FF4AFF")),
			new ETriple("g", Color.web("#4AAA4A")),
			new ETriple("x", Color.web("#6666FF")),
			new ETriple("y", Color.web("#BBBB44")),
			new ETriple("z", Color.web("#FF4444")),
			new ETriple("s", new LinearGradient(0,0,1,0, true, CycleMethod.NO_CYCLE, 
				new Stop(0,Color.web("#FF4AFF")),
				new Stop(1,Color.web("#4AAA4A"))))
			
				  };
			
	/**
	 * Opening tag names, in the same order as effects, so tokens.indexOf(tag) is also the index of
	 * that tag's Paint in paint. If two entries shared a name, indexOf would always pick the
	 * first.
	 */
	private static List<String> tokens = Arrays.asList(effects).stream().map(t -> t.open).collect(Collectors.toList());
	/**
	 * Closing tag names taken from each entry's close field; extend only tests membership in this
	 * list, so its order does not affect closing.
	 */
	private static List<String> endtokens = Arrays.asList(effects).stream().map(t -> t.close).collect(Collectors.toList());
	/**
	 * Paints in table order, indexed in step with tokens.
	 */
	private static Paint[] paint = Arrays.asList(effects).stream().map(t -> t.effect).toArray(Paint[]::new);
	
	/**
	 * Holds no instance state; every field and method is static.
	 */
	public WMessages() {}
	
	/**
	 * Handles one split section if it is a colour tag, and reports whether it did. An opening tag
	 * saves the current paint on savedPaints and switches to the table paint; a closing tag
	 * restores the most recently saved one, so colour tags nest like brackets. For any other
	 * section nothing changes and false is returned, leaving parse to deal with it. opType is only
	 * read here, never changed.
	 */
	public static boolean extend(String text, ObjectProperty<Paint> current, ArrayList<Text> texts, Stack<Paint> savedPaints, ObjectProperty<StringBuffer> content, OpTyp opType, int fontSize) {
		if(tokens.contains(text)) {
			// Flushes the text gathered so far before the paint changes, so that text keeps the
			// paint it was written under.
			publish(current, texts, content, opType, fontSize);
			savedPaints.push(current.get());
			// For the section "x", indexOf gives 3, so the paint becomes #6666FF; the paint in
			// force before it stays on top of the stack until a closing tag pops it.
			current.set(paint[tokens.indexOf(text)]);
			return true;
		} else if(endtokens.contains(text)) {
			publish(current, texts, content, opType, fontSize);
			// A closing tag with nothing saved makes Stack.pop throw EmptyStackException, so every
			// closing colour tag needs an earlier opening one.
			current.set(savedPaints.pop());
			return true;
		} else return false;	
	} 
	
	/**
	 * Converts marked-up text into Text runs at the given font size. State lives in local holders
	 * that extend and publish share: the paint in force, the stack of outer paints, the text
	 * buffer and the OpTyp. Sections are classified only by their content, not by which bracket
	 * surrounded them, so a bare piece of text equal to a tag name is treated as that tag.
	 */
	public static Text[] parse(String text, int fontSize) {
		OpTyp opType = OpTyp.Norm;
		ArrayList<Text> texts = new ArrayList<Text>();
		// Text outside any tag starts black.
		ObjectProperty<Paint> current = new SimpleObjectProperty<>(Color.BLACK);
		Stack<Paint> savedPaints = new Stack<>();
		// The buffer is wrapped in a property so one holder is passed to every helper call;
		// appends in parse always go to whatever buffer the holder contains at that moment.
		ObjectProperty<StringBuffer> content = new SimpleObjectProperty<StringBuffer>(new StringBuffer());
		// Splitting on either bracket makes text and tag names alternate, e.g. "Enter <b>input</b>
		// now" gives "Enter ", "b", "input", "/b", " now".
		String[] split = text.split("[<>]");
		for(int i=0; i < split.length; ++i) {
			String section = split[i];
			// Empty pieces come from a leading bracket or from adjacent tags; "</b></x>" splits to
			// "", "/b", "", "/x".
			if(section.isEmpty()) continue;
			if(!extend(section,current,texts,savedPaints,content,opType,fontSize)) {
				// Flushes with the old OpTyp before b or i changes it.
				if(section.matches("[bi]")) publish(current, texts, content, opType, fontSize);
				if(section.equals("b")) {
					opType = OpTyp.Emph; 
					// Emphasis turns blue, and i turns black, only outside colour tags; inside
					// one, such as "<x><b>", the colour tag's paint is kept.
					if(savedPaints.isEmpty()) current.set(Color.BLUE);
				} else if(section.equals("i")) {
					opType = OpTyp.It;
					if(savedPaints.isEmpty()) current.set(Color.BLACK);
				}
				else if(section.equals("/b") | section.equals("/i")) {
					// Closing b or i flushes the styled text, then returns to normal black even
					// inside a colour tag, whose own closing tag later pops the paint it saved.
					// Trace "<b><p>Agents</p></b>": b sets blue, p saves blue and sets pink, /p
					// flushes pink emphasised text and restores blue, /b flushes an empty buffer
					// and resets to black.
					publish(current, texts, content,opType,fontSize); 
					opType = OpTyp.Norm;
					current.set(Color.BLACK);
					}
				else 
					content.get().append(section);
			}
		} 
		// Flushes any text after the last tag; without this call the tail of the string would
		// produce no run.
		publish(current, texts, content,opType,fontSize);
		return texts.toArray(new Text[0]);
		
	}
	
	/**=============================================================
	 * Wizard Messages
	 * -------------------------------------------------------------
	 * The following constants are the default message strings used 
	 * by the Wizards in this package.
	 *===============================================================*/
	
		
	public static final String IOHeaderSim=
			"Enter any <b>input</b> and/or <b>output pins</b> you require. "
			+ "Each <b>input pin</b> should specify the <i>external component</i> providing the input. "
			+ "Each <b>output pin</b> should specify the <i>internal component</i> "
			+ "(i.e. variable or term) that supplies the output.\n\n"
			+ "<r>You may omit the connection values when first adding input and output pins, "
			+ "and return later to specify the connections by double-clicking the second column.</r>\n\n"
			+ "Click on <i>Show Details</i> for further information, including a discussion of "
			+ "<b>special pins</b>.";
		
	/**
	 * Same opening as IOHeaderSim, followed by the general explanation of pins that IOSimDetails0
	 * also carries.
	 */
	public static final String IOHeader=
			"Enter any <b>input</b> and/or <b>output pins</b> you require.\n\n"
			+ "<b>Input<b> and <b>output</b> pins serve as the interface between the <i>internal</i> values "
			+ "of the SimWorld and components in the <i>external</i> environment, such as sliders and graphs.\n\n"
			+ "An <b>input pin</i> is used in the formulas defining <i>variables</i> and <i>terms</i> representing the value "
			+ "of the external component with which it is associated in the above table.\n\n"
			+ "An <b>output pin</b> is used by the <i>external component</i> which connects to it to retrieve "
			+ "the value(s) of the <i>internal component</i> with which it is associated in the above table.\n\n"
			+ "Each <b>input pin</b> should specify the <i>external component</i> providing the input. "
			+ "Each <b>output pin</b> should specify the <i>internal component</i> "
			+ "(i.e. variable or term) that supplies the output.\n\n"
			+ "You may omit the connection values when first adding input and output pins, "
			+ "and return later to specify the connections by double-clicking the second  column.";
		
	/**
	 * Identical to IOHeader plus a closing sentence pointing to Show Details.
	 */
	public static final String IOAgtHeader=
			"Enter any <b>input</b> and/or <b>output pins</b> you require.\n\n"
			+ "<b>Input<b> and <b>output</b> pins serve as the interface between the <i>internal</i> values "
			+ "of the SimWorld and components in the <i>external</i> environment, such as sliders and graphs.\n\n"
			+ "An <b>input pin</i> is used in the formulas defining <i>variables</i> and <i>terms</i> representing the value "
			+ "of the external component with which it is associated in the above table.\n\n"
			+ "An <b>output pin</b> is used by the <i>external component</i> which connects to it to retrieve "
			+ "the value(s) of the <i>internal component</i> with which it is associated in the above table.\n\n"
			+ "Each <b>input pin</b> should specify the <i>external component</i> providing the input. "
			+ "Each <b>output pin</b> should specify the <i>internal component</i> "
			+ "(i.e. variable or term) that supplies the output.\n\n"
			+ "You may omit the connection values when first adding input and output pins, "
			+ "and return later to specify the connections by double-clicking the second  column.\n\n"
			+ "Click on <i>Show Details</i> for a discussion of <b>special pins</b>.";
		
	
	/**
	 * Shared tail of the three main headers. Its only format specifier is %s, filled with the
	 * marked-up component name, so any literal percent sign added here must be written as %% or
	 * String.format would misread it.
	 */
	public static final String mainTail = 
			"You associate each <x><b>Discrete Variable</b></x> with a globally defined <i>Discrete Set</i> of named values. "
			+ "You must also indicate the initial state "
			+ "and the state transition rules.\n\n"
			+ "<y><b>Continuous Variables</b></y> can be either <b>Stocks</b> or <b>Sequences</b>. "
			+ "You must provide initial values and transitions.\n\n"
			+ "You must also specify the dimensions of the <b>matrix</b>, and must configure the <b>display</b> "
			+ "if you choose to have one. This will occur just before you exit the Wizard.\n\n"
			+ "Any properties defined in the Wizard may be edited later in the component's <b>Property Pane</b> "
			+ "or by relaunching the Wizard.\n\n"
			+ "____________________________________________________________\n\n"
			+ "Start adding components by clicking one of the three buttons below. "
			+ "When you have finished adding components click the <b>Finish button</b> "
			+ "to access the last page and complete the %s definition.\n\n"
			+ "You may edit, add or delete any component definition at any time before saving. "
			+ "You may also <b>Cancel</b> this Wizard at any time before saving.";
	
	/**
	 * Built with String.format at class initialization, so it is not a compile-time constant; the
	 * substituted name carries its own tags, which parse later reads like the rest of the text.
	 */
	public static final String mainAgtHeader =  
			"This Wizard builds an <b><p>AgentVector</p></b> consisting of <b><p>Agents</p></b> "
			+ "containing one or more <x><b>Discrete</b></x> and/or <y><b>Continuous</b></y> State Variable Components. "
			+ "For convenience you may also specify any number of <z><b>Terms</b></z>, "
			+ "and any Input/Output pins required by the <p><b>Agents</b></p>.\n\n"
			+ String.format(mainTail, "<p><b>AgentVector</b></p>");
	
	/**
	 * Same construction as mainAgtHeader, with the green g tag around the cell names.
	 */
	public static final String mainCellHeader = 
			"This Wizard builds a <b><g>Cell Matrix</g></b> consisting of <b><g>Cells</g></b> "
			+ "containing one"
			+ "or more Discrete and/or Continuous State Variable Components. "
			+ "For convenience you may also specify or more <x><b>Discrete</b></x> and/or <y><b>Continuous</b></y> "
			+ "State Variable Components. "
			+ "For convenience you may also specify any number of <z><b>Terms</b></z>, "
			+ "and any Input/Output pins required by the <g><b>Cells</b></g>.\n\n"
			+ String.format(mainTail, "<g><b>CellMatrix</b></g>");
	
	/**
	 * Same construction, with the gradient s tag around the SimWorld name.
	 */
	public static final String mainSimHeader = 
			"This Wizard builds a <s><b>SimWorld</b></s> consisting of <p><b>Agents</b></p> "
			+ "and <g><b>Cells</b></g>, each containing one or more <x><b>Discrete</b></x> "
			+ "and/or <y><b>Continuous</b></y> "
			+ "State Variable Components. "
			+ "For convenience you may also specify you may also specify "
			+ "any number of <z><b>Terms</b></z>, "
			+ "and any Input/Output pins required by the Agents and Cells.\n\n"
			+ String.format(mainTail, "<s><b>SimWorld</b></s>");

	
	public static final String finishSimHeader =
			"Complete the definition by specifying the information requested below. "
			+ "If you include a display click the Config Display button to configure the display.\n\n"
			+ "When you are satisified with your definition of this <s><b>SimWorld</b></s>, click the "
			+ "<b>Save</b> button to record the result. You may first use the <b>Previous</b> and <b>Next</b> "
			+ "buttons to review the component definitions.\n\n"
			+ "Once saved, "
			+ "definitions may be edited either directly in the Property Pane "
			+ "or by relaunching this Wizard.";
	
	public static final String finishCellHeader =
			"Complete the definition by specifying the number of <b>rows</b> and <b>columns</b> "
			+ "in you matrix, and whether you want a <b>Cartesian</b> or <b>Hexagonal</b> "
			+ "topology, and then if you include a display click the <b>Config Display</b> button to "
			+ "configure the display.\n\n"
			+ "When you are satisified with your definition of this <g><b>CellMatrix</b></g>, click the "
			+ "<b>Save</b> button to record the result. You may first use the <b>Previous</b> and <b>Next</b> "
			+ "buttons to review the component definitions.\n\n"
			+ "Once saved, "
			+ "definitions may be edited either directly in the Property Pane "
			+ "or by relaunching this Wizard.";
	
	public static final String finishAgtHeader =
			"Complete the definition by specifying the information requested below. "
			+ "If you include a display click the <b>Config Display</b> button to configure the display.\n\n"
			+ "When you are satisified with your definition of this <p><b>AgentVector</b></p>, click the "
			+ "<b>Save</b> button to record the result. You may first use the <b>Previous</b> and <b>Next</b> "
			+ "buttons to review the component definitions.\n\n"
			+ "Once saved, "
			+ "definitions may be edited either directly in the Property Pane "
			+ "or by relaunching this Wizard.";
	
	/**
	 * General pin explanation followed by the special-pin text that IOAgtDetails0 holds on its
	 * own.
	 */
	public static final String IOSimDetails0 =
			"<b>Input<b> and <b>output</b> pins serve as the interface between the <i>internal</i> values "
			+ "of the SimWorld and components in the <i>external</i> environment, such as sliders and graphs.\n\n"
			+ "An <b>input pin</i> is used in the formulas defining <i>variables</i> and <i>terms</i> representing the value "
			+ "of the external component with which it is associated in the above table.\n\n"
			+ "An <b>output pin</b> is used by the <i>external component</i> which connects to it to retrieve "
			+ "the value(s) of the <i>internal component</i> with which it is associated in the above table.\n\n"
			+ "Each <b>input pin</b> should specify the <i>external component</i> providing the input. "
			+ "Each <b>output pin</b> should specify the <i>internal component</i> "
			+ "(i.e. variable or term) that supplies the output.\n\n"
			+ "<b>Special Pins: </b>Special input pins can be used to override some agent properties. "
			+ "The <b>Init_Count</b> pin is always included; if this is connected externally the initial agent count "
			+ "is obtained from the external component, overriding the <b>Default Count</b> property. "
			+ "You may also add input pins to determine an agent's initial position and heading and its speed:\n\n"
			+ "An <b>init_x</b> pin overrides the <b>Initial X</b> property\n"
			+ "An <b>init_Y</b> pin overrides the <b>Initial Y</b> property\n"
			+ "An <b>init_heading</b> pin overrides the <b>Initial Heading</b> property\n"
			+ "A <b>speed</b> pin overrides the <b>Speed</b> property\n\n"
			+ "The <b>AData</b> output pin is always included and is not attached to any internal component. "
			+ "It provides a channel for obtaining agent data, as described in the Nova Wiki documentation "
			+ "on AgentVectors.";
	public static final String IOAgtDetails0 =
			"<b>Special Pins: </b>Special input pins can be used to override some agent properties. "
			+ "The <b>Init_Count</b> pin is always included; if this is connected externally the initial agent count "
			+ "is obtained from the external component, overriding the <b>Default Count</b> property. "
			+ "You may also add input pins to determine an agent's initial position and heading and its speed:\n\n"
			+ "An <b>init_x</b> pin overrides the <b>Initial X</b> property\n"
			+ "An <b>init_Y</b> pin overrides the <b>Initial Y</b> property\n"
			+ "An <b>init_heading</b> pin overrides the <b>Initial Heading</b> property\n"
			+ "A <b>speed</b> pin overrides the <b>Speed</b> property\n\n"
			+ "The <b>AData</b> output pin is always included and is not attached to any internal component. "
			+ "It provides a channel for obtaining agent data, as described in the Nova Wiki documentation "
			+ "on AgentVectors.";
	
	/**
	 * Parsed once at font size 12 when the class loads, which works only because tokens, endtokens
	 * and paint are declared and initialized above. Each field holds a single TextFlow node, and a
	 * JavaFX node has at most one parent, so adding the same field to a second container takes it
	 * out of the first.
	 */
	public static TextFlow IOSimDetails = toTextFlow(parse(IOSimDetails0,12));
	public static TextFlow IOAgtDetails = toTextFlow(parse(IOAgtDetails0,12));
}
