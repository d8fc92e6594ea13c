package nova.js;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.ErrorCollector;
import org.mozilla.javascript.ast.ParseProblem;

/**
 * NovaScript that's compiled to a JavaScript intermediate. The
 * {@link org.mozilla.javascript} tools are used to find syntax errors.
 */
public class ScriptFunc {
	private String script;
	/**
	 * badsyntax starts true and is never changed, so errorReport always takes the syntax branch.
	 */
	private Boolean invalid = false, badsyntax = true;
	Collection<String> badnames;
	public ErrorCollector err = new ErrorCollector();

	/**
	 * Parses and checks a user script for validity.
	 * 
	 * @param script
	 *            the script source
	 */
	public ScriptFunc(String script) {
		init(script, null);
	}
	
	/**
	 * @param script
	 * @param goodVars
	 *            the allowed global vars
	 */
	public ScriptFunc(String script, String[] goodVars) {
		init(script, goodVars);
	}

	private void init(String script, String[] goodVars) {
		this.script = script;
		checkScript(script, goodVars);
	}

	public boolean isInvalid() {
		return invalid;
	}

	public String getScript() {
		return script;
	}

	private void checkScript(String script, String[] goodVars) {
		checkSyntax(script); // this checks syntax errors; it's invalid only if
								// there's a syntax error
	}

	private void checkSyntax(String script) {
		Context cxt = Context.enter();

		try {
			// Problems found by the IDE-mode parser are collected in err, and Rhino's
			// compileString then throws on a syntax error, which marks the script invalid.
			Parser p = new Parser(CompilerEnvirons.ideEnvirons(), err);
			p.parse(script, null, 0);
			cxt.compileString(script, "<>", 1, null);
		} catch (Exception e) {
			invalid = true;
		} finally {
			Context.exit();
		}
	}

	public String toString() {
		return script;
	}

	public String errorReport() {
		StringBuffer sb = new StringBuffer();
		if (badsyntax) {
			try {
				BufferedReader br = new BufferedReader(new StringReader(script));
				String line;
				// put all lines in a vector
				Vector<String> jslines = new Vector<String>();
				while (br.ready() && (line = br.readLine()) != null)
					jslines.add(line);
				String[] jslines1 = jslines.toArray(new String[0]);
				// get error message
				List<ParseProblem> errors = err.getErrors();
				for (ParseProblem error : errors) {
					int lineNum = 0;
					int begprevline = 0;//offset of the beginning of previous line
					// Each line's length plus its newline character gives the offset of the
					// beginning of the next line.
					int offset = jslines1[0].length() + 1;
					int offseterr = error.getFileOffset();

					// find the line of the error and text offset into it
					while (offset <= offseterr && offset < script.length()) {
						begprevline = offset;
						offset += jslines1[++lineNum].length() + 1;
					}
					// print out line of error and match character
					sb.append(String.format("line %d: ", lineNum + 1));
					sb.append(error.getMessage()).append("\n");
					sb.append(jslines1[lineNum]).append("\n");
					StringBuffer dots = new StringBuffer();
					// The column is found as the error offset minus the start of the previous
					// line, and one dot is added for each error character after the first.
					for (int i = 0; i < offseterr-begprevline; i++){
						dots.append(' ');
					}
					for (int i = 0; i < error.getLength() - 1; i++)
						dots.append(".");

					dots.append("^");
					sb.append(dots.toString()).append("\n");
				}
			} catch (Exception e) {
			}
		} else {
			sb.append("Unknown variables/functions:\n");
			for (String s : badnames)
				sb.append("   " + s + "\n");
		}
		return sb.toString();
	}
	
	public void replace(String toReplace, String repl){
		EsprimaParser ep = new EsprimaParser(script, true);
		// The script is rebuilt and checked again; the invalid flag and the collected errors
		// are reset first.
		invalid = false;
		err = new ErrorCollector();
		init(ep.replace(toReplace, repl), null); // script is changed
	}
}
