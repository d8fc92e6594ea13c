/*
 * Parses a fixed JavaScript file with Rhino's Parser and prints the resulting AST root. On an
 * IOException, the stack trace is printed instead.
 */
package nova.js;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

public class ParseTest1 {

	private static AstRoot parseJavascript(File srcFile) 
			throws IOException 
	{
		FileReader fileReader = new FileReader(srcFile);
		CompilerEnvirons compilerEnv = new CompilerEnvirons();
		ErrorReporter errorReporter = compilerEnv.getErrorReporter();
		Parser parser = new Parser(compilerEnv, errorReporter);
		String path;
		try {
			// The canonical path is the source name given to the parser; if resolving it fails,
			// the file's plain path string is used.
			path = srcFile.getCanonicalPath();
		}catch (IOException ex) {
			path = srcFile.toString();
		}
		// Source line numbering starts at 1.
		return parser.parse(fileReader, path, 1);
	}

	public static void main(String[] args) {
		File file = new File("bin/nova/js/test.js");
		AstRoot root;
		try {
			root = parseJavascript(file);
			System.out.println(root);
		} catch (IOException e) {
			e.printStackTrace();
		}


	}
}
