/*
 * Builds a plain-text listing of the project: first each parameter set as "ident = value" lines,
 * then, for each capsule, its states, flows, terms, commands and events, each under a ";;;;"
 * banner that is skipped when that group is empty. Multi-line code bodies go through indentify so
 * continuation lines sit indented under the first, and line writes each formatted statement with
 * its newline. The project is fetched once in the constructor, and generate prints from that
 * object.
 */
package nova.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;

import nova.MainApp;
import nova.model.components.NMCommand;
import nova.model.components.NMEvent;
import nova.model.components.NMFlow;
import nova.model.components.NMParamSet;
import nova.model.components.NMState;
import nova.model.components.NMTerm;
import nova.project.NMCapsule;
import nova.project.NMProject;

/**
 * Generates boring old text statements for the project.
 */
public class ProgramText {

	private MainApp mainApp;
	@SuppressWarnings("unused")
	private NMProject project;
	
	public ProgramText(MainApp mainApp) {
		super();
		this.mainApp = mainApp;
		this.project = this.mainApp.getProject();
	}

	
	/**
	 * Generate the text program for the program; does not handle windowing and other environmental constraints
	 * @return the program text
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String generate() {
		StringBuffer buff  = new StringBuffer(); 
		buff.append(";;;;;; Project ")
			.append(project.getModelName())
			.append(" Parameters, Equations and Code Chips;;;;;;\n");

		// parameters
		Collection<NMParamSet> psets = project.getParamSets();
		if (psets.size() > 0) {
			buff.append("\n;;;;Parameters;;;;\n");
			for (NMParamSet ps: psets) {
				line(buff, ";; Parameter Set: %s ;;", ps.getName());
				for (NMParamSet.NMParam p: ps.getParams()) {
					line(buff, "%s = %s", p.getIdent(), p.getValue());
				}
				buff.append("\n");
			}
		}
		
		// print each capsule in turn
		for (NMCapsule cap: project.getCapsules()) {
			buff.append(";;;;;; Capsule ")
				.append(cap.getModelName())
				.append("\n");
			// getComp gives a raw collection, so each item is cast to the requested type inside
			// the loops.
			Collection set = cap.getComp(NMState.class);
			if (set.size() > 0) {
				buff.append(";;;;States;;;;\n");
				for (Object comp: set) {
					NMState state = (NMState)comp;
					// All INIT lines come first; the same set is then walked again to print each
					// state's update rule.
					line(buff, "INIT %s = %s", state.getName(), indentify(state.getInitial()));
					
				}
				// next line, we do different kinds
				for (Object comp: set) {
					NMState state = (NMState)comp;
					if (state.getTypeOf() == NMState.TypeOf.VARIABLE) {
						line(buff, "d/dt %s = %s", state.getName(), indentify(state.getCode()));
					} else if (state.getTypeOf() == NMState.TypeOf.SEQUENCE) {
						line(buff, "NEXT %s = %s", state.getName(), indentify(state.getCode()));
					} else if (state.getTypeOf() == NMState.TypeOf.STOCK || state.getTypeOf() == NMState.TypeOf.CHAIN) {
						// Stock and chain rules are built from flow names: in-flows each get "+",
						// the last "+" becomes "-", out-flows each get "-", and the final
						// character is cut off. Example: in-flows a, b and out-flow c give
						// "a+b-c-", printed as "a+b-c".
						StringBuffer code  = new StringBuffer();
						for (String f: state.getInFlowNames()) {
							code.append(f).append("+");
						}
						// A state with no in-flows prints no rule at all, whatever its out-flows.
						if (code.length() == 0)  // no in flows
							continue;
						// With in-flow a and no out-flows, "a+" becomes "a-" and the cut leaves
						// "a".
						code.replace(code.length()-1, code.length(), "-");
						for (String f: state.getOutFlowNames()) {
							code.append(f).append("-");
						}
						// Stocks print with d/dt and chains with NEXT, the same prefixes as
						// VARIABLE and SEQUENCE.
						String pre = state.getTypeOf() == NMState.TypeOf.STOCK? "d/dt" : "NEXT";
						line(buff, "%s %s = %s", pre,  state.getName(), code.toString().substring(0, code.length() - 1));
					} else if (state.getTypeOf() == NMState.TypeOf.STORE)  {
						// STORE states get a bare assignment; any other type prints nothing in
						// this loop.
						line(buff, "%s = %s", state.getName(), indentify(state.getCode()));
					}
				}
			}
			
			set = cap.getComp(NMFlow.class);
			if (set.size() > 0) {
				buff.append("\n;;;;Flows;;;;\n");
				for (Object comp: set) {
					NMFlow flow = (NMFlow)comp;
					line(buff, "%s = %s", flow.getName(), indentify(flow.getCode()));
				}
			}
			
			
			set = cap.getComp(NMTerm.class);
			if (set.size() > 0) {
				buff.append("\n;;;;Terms;;;;\n");
				for (Object comp: set) {
					NMTerm term = (NMTerm)comp;
					line(buff, "%s = %s", term.getName(), indentify(term.getCode()));
				}
			}
			
			set = cap.getComp(NMCommand.class);
			if (set.size() > 0) {
				buff.append("\n;;;;Commands;;;;\n");
				for (Object comp: set) {
					NMCommand command = (NMCommand)comp;
					// Commands and events use "name: code" instead of "=".
					line(buff, "%s: %s", command.getName(), indentify(command.getCode()));
				}
			}
			set = cap.getComp(NMEvent.class);
			if (set.size() > 0) {
				buff.append("\n;;;;Events;;;;\n");
				for (Object comp: set) {
					NMEvent ev = (NMEvent)comp;
					line(buff, "%s: %s", ev.getName(), indentify(ev.getCode()));
				}
			}
			
			// next capsule
			buff.append("\n");
			
		}
		
		
		return buff.toString();
	}


	/**
	 * The first line is trimmed and kept flush; each later non-blank line keeps its own spacing
	 * plus five spaces, and blank lines are dropped. Example: "x+1\n\n  y" yields "x+1\n       y".
	 */
	private static String indentify(String code) {
		StringBuffer buff  = new StringBuffer(); 
		BufferedReader in = new BufferedReader(new StringReader(code));
		try {
			String line = in.readLine();
			if (null == line)
				return "";
			line = line.trim();
			if (line.length() > 0)
				buff.append(line).append("\n"); // NOT the same as readLine()			
			while (null != (line = in.readLine())) {
				String tline = line.trim();
				if (tline.length() != 0) {
					buff.append("     ").append(line).append("\n"); // indent rest
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The trim removes the newline left after the last kept line.
		return buff.toString().trim();
	}
	
	private static void line(StringBuffer buff, String s, Object... args) {
		// Names and code go in as arguments, so any % signs in them are printed as text.
		buff.append(String.format(s+"\n",args));
		
	}
}
