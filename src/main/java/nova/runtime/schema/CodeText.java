package nova.runtime.schema;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nova.js.EsprimaParser;
import nova.js.EsprimaParser.NameEntry;
import nova.js.EsprimaParser.TreeNode;

/**
 * The "thisifier": knows the names a capsule (or an agent, cell or node schema) defines and
 * rewrites every free use of one of them in expression or code text into its {@code this.}
 * qualified form, so the text runs against the component's scope in the engine. The Nova
 * exponent operator {@code a ^ b} is turned into {@code Math.pow(a, b)} on the way.
 */
public class CodeText {

	/**
	 * Insertion order is kept and a name added twice is held once.
	 */
	private final Set<String> identifiers = new LinkedHashSet<String>();

	public CodeText(List<String> identifiers) {
		addIdentifiers(identifiers);
	}

	public void addIdentifiers(Collection<String> names) {
		// A null collection, and null or empty names, are skipped, so only non-empty names can
		// ever be qualified.
		if (names == null) return;
		for (String name : names)
			if (name != null && !name.isEmpty()) identifiers.add(name);
	}

	public Collection<String> getIdentifiers() {
		return identifiers;
	}

	/**
	 * Translates Nova expression or code text: powers become Math.pow and the known names are
	 * qualified with "this.". A parse error is reported (to NDErrorReporter.source) and thrown.
	 */
	public String translate(String src) {
		// Null or blank text is returned as it is and never parsed.
		if (src == null || src.trim().isEmpty()) return src;
		String code = src;
		// a bare function is not a valid program; it is parsed as an assigned expression
		boolean cleaned = code.trim().startsWith("function");
		if (cleaned) code = EsprimaParser.clean(code.trim());
		// Powers are turned into Math.pow before the parse, so the names inside a power are found
		// and qualified like any other.
		code = powify(code);

		EsprimaParser parser = new EsprimaParser(code, true);
		String result = code;
		// Caches the declared names of each function or program node for this one translation.
		// Nodes are keyed by identity, so two equal-looking scopes stay apart.
		Map<TreeNode, Set<String>> scopes = new IdentityHashMap<TreeNode, Set<String>>();
		// names come sorted from the end of the text backwards, so each rewrite leaves the
		// positions of the ones still to do untouched
		for (NameEntry name : parser.getNames()) {
			if (!identifiers.contains(name.getName())) continue;
			String repl = qualified(name, scopes);
			if (repl != null) result = parser.replace(name, repl);
		}
		// The cleaned form is undone, so a function given in comes back as a function.
		return cleaned ? EsprimaParser.unclean(result) : result;
	}

	public String convert(String src) {
		return translate(src);
	}

	public String thisify(String src) {
		return translate(src);
	}

	/**
	 * Wraps expression or statement text as a function of the given parameters whose value is the
	 * value of its last expression statement.
	 */
	public static String wrapFunction(String body, String params) {
		String text = body == null ? "" : body.trim();
		String withReturn = returnLast(text);
		// A line comment or several lines go between braces on lines of their own. On one line, "x
		// // note" would swallow the closing brace.
		if (withReturn.indexOf('\n') >= 0 || withReturn.contains("//"))
			return String.format("function(%s){\n%s\n}", params == null ? "" : params, withReturn);
		return String.format("function(%s){%s}", params == null ? "" : params, withReturn);
	}

	/**
	 * With wrap set, the text is wrapped as a function (see {@link #wrapFunction(String, String)})
	 * unless it is empty, a number or a function already; otherwise it is returned as it is.
	 */
	public static String wrapFunction(String body, Boolean wrap) {
		if (body == null || wrap == null || !wrap) return body;
		String text = body.trim();
		// Text that Double.parseDouble accepts, such as "1e3", is a constant and stays unwrapped.
		if (text.isEmpty() || text.startsWith("function") || isNumber(text)) return body;
		return wrapFunction(text, (String) null);
	}

	/**
	 * Tidies user code that is emitted line by line: one kind of line end, tabs as spaces, no
	 * trailing blanks and no empty lines at either end.
	 */
	public static String normalize(String code) {
		if (code == null) return "";
		// The "\r\n" pair is replaced first, so it makes one line end and not two. The -1 keeps
		// trailing empty strings, so blank lines inside the text survive.
		String[] lines = code.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ").split("\n", -1);
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			int end = line.length();
			while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) end--;
			if (sb.length() > 0) sb.append('\n');
			sb.append(line, 0, end);
		}
		String s = sb.toString();
		int start = 0;
		while (start < s.length() && s.charAt(start) == '\n') start++;
		int end = s.length();
		while (end > start && s.charAt(end - 1) == '\n') end--;
		return s.substring(start, end);
	}

	/**
	 * Makes console input runnable: Nova powers become Math.pow. Text that does not parse is
	 * returned unchanged, so the engine reports the error.
	 */
	public static String prepare(String source) {
		if (source == null) return null;
		return powify(source);
	}

	/**
	 * Parses a no-quote definition: an empty one gives the default of its type ("boolean",
	 * "string"/"text", anything else numeric).
	 */
	public static String convertValue(String expr, String type) {
		String t = type == null ? "" : type.toLowerCase();
		if (t.equals("boolean")) return convertBoolean(expr, false);
		if (t.equals("string") || t.equals("text")) return convertText(expr);
		// An empty value of any type other than boolean or text defaults to "0.0".
		if (expr == null || expr.trim().isEmpty()) return "0.0";
		return expr.trim();
	}

	/**
	 * Nova boolean text as a script boolean; an empty one gives the default b.
	 */
	public static String convertBoolean(String expr, Boolean b) {
		// A null default gives "false".
		if (expr == null || expr.trim().isEmpty()) return String.valueOf(b != null && b);
		String e = expr.trim();
		if (e.equalsIgnoreCase("true") || e.equalsIgnoreCase("yes") || e.equalsIgnoreCase("on")) return "true";
		if (e.equalsIgnoreCase("false") || e.equalsIgnoreCase("no") || e.equalsIgnoreCase("off")) return "false";
		// Any other text is passed on as a script expression.
		return e;
	}

	/**
	 * Nova text as a script string literal; text already in quotes is kept.
	 */
	public static String convertText(String expr) {
		if (expr == null) return "\"\"";
		String e = expr.trim();
		// The length of at least 2 keeps a lone quote from counting as a quoted string, so it is
		// escaped instead.
		if (e.length() >= 2 && ((e.startsWith("\"") && e.endsWith("\"")) || (e.startsWith("'") && e.endsWith("'"))))
			return e;
		// The untrimmed text is what gets escaped, so leading and trailing blanks end up inside
		// the quotes.
		return "\"" + expr.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	// ------------------------------------------------------------------------------------------

	private static String powify(String code) {
		// Text without '^' is not parsed here at all.
		if (code.indexOf('^') < 0) return code;
		try {
			return EsprimaParser.powify(code);
		} catch (RuntimeException e) {
			// does not parse: left as it is, the parse that follows reports the error
			return code;
		}
	}

	private static boolean isNumber(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The last statement, if it is an expression, is prefixed with "return ".
	 */
	private static String returnLast(String text) {
		if (text.isEmpty()) return text;
		try {
			EsprimaParser parser = new EsprimaParser(text, false);
			Object body = parser.getAst().get("body");
			if (body instanceof Object[] && ((Object[]) body).length > 0) {
				Object[] stmts = (Object[]) body;
				Object last = stmts[stmts.length - 1];
				// Only a trailing expression statement gets "return ". After a declaration or an
				// if, the function yields undefined.
				if (last instanceof TreeNode && "ExpressionStatement".equals(((TreeNode) last).getType()))
					return parser.head((TreeNode) last, "return ");
			}
			return text;
		} catch (RuntimeException e) {
			// Text that does not parse still gets the prefix. The engine then reports the error
			// when it parses the wrapped function.
			return "return " + text;
		}
	}

	private static boolean isFunction(String type) {
		return "FunctionExpression".equals(type) || "FunctionDeclaration".equals(type)
				|| "ArrowFunctionExpression".equals(type);
	}

	/**
	 * The replacement for a free use of a known name, or null when the name is not a use (a
	 * property name, a declaration, a label) or is declared in an enclosing scope.
	 */
	private String qualified(NameEntry entry, Map<TreeNode, Set<String>> scopes) {
		String name = entry.getName();
		String key = entry.getKey();
		TreeNode parent = entry.getNode().getParent();
		String repl = "this." + name;
		if (parent != null) {
			String pt = parent.getType();
			boolean computed = Boolean.TRUE.equals(parent.get("computed"));
			// In "a.name" the name is a property, not a use. In "a[name]" it is a use.
			if ("MemberExpression".equals(pt) && "property".equals(key) && !computed) return null;
			if (("Property".equals(pt) || "MethodDefinition".equals(pt)) && "key".equals(key)) {
				if (!computed) return null;
			}
			// The shorthand {x} must become {x: this.x}, because {this.x} is not valid script.
			if ("Property".equals(pt) && "value".equals(key) && Boolean.TRUE.equals(parent.get("shorthand")))
				repl = name + ": this." + name;
			// Function names, parameters, declared variables, catch parameters, default targets,
			// rest targets and labels are declarations, not uses.
			if (isFunction(pt) && ("id".equals(key) || "params".equals(key))) return null;
			if ("VariableDeclarator".equals(pt) && "id".equals(key)) return null;
			if ("CatchClause".equals(pt) && "param".equals(key)) return null;
			if ("AssignmentPattern".equals(pt) && "left".equals(key)) return null;
			if ("RestElement".equals(pt)) return null;
			if ("label".equals(key)) return null;
		}
		// Walks outward from the use. A declaration of the same name in any enclosing function, or
		// at the top of the text, shadows the known name and keeps it local.
		for (TreeNode s = parent; s != null; s = s.getParent()) {
			String st = s.getType();
			if (isFunction(st) || "Program".equals(st)) {
				Set<String> declared = scopes.get(s);
				if (declared == null) scopes.put(s, declared = declarations(s));
				if (declared.contains(name)) return null;
			} else if ("CatchClause".equals(st)) {
				Object param = s.get("param");
				if (param instanceof TreeNode && name.equals(((TreeNode) param).get("name"))) return null;
			}
		}
		return repl;
	}

	/**
	 * The names a function (its own name, parameters, vars and inner function declarations) or
	 * the program declares.
	 */
	private static Set<String> declarations(TreeNode scope) {
		Set<String> names = new HashSet<String>();
		if (isFunction(scope.getType())) {
			// Only a function expression's own name is visible inside it. A declaration's name
			// belongs to the enclosing scope and is found there by collect.
			if ("FunctionExpression".equals(scope.getType())) addPattern(scope.get("id"), names);
			Object params = scope.get("params");
			if (params instanceof Object[])
				for (Object p : (Object[]) params) addPattern(p, names);
			collect(scope.get("body"), names);
		} else {
			collect(scope.get("body"), names);
		}
		return names;
	}

	private static void collect(Object o, Set<String> names) {
		if (o instanceof Object[]) {
			for (Object x : (Object[]) o) collect(x, names);
			return;
		}
		if (!(o instanceof TreeNode)) return;
		TreeNode node = (TreeNode) o;
		String type = node.getType();
		if ("FunctionDeclaration".equals(type)) {
			addPattern(node.get("id"), names);
			return;
		}
		// Inner function bodies are not searched, because their declarations belong to them.
		if (isFunction(type)) return;
		if ("VariableDeclarator".equals(type)) {
			addPattern(node.get("id"), names);
			collect(node.get("init"), names);
			return;
		}
		// Declarations in nested blocks count for the whole function, let and const included.
		for (Object child : node.values()) collect(child, names);
	}

	private static void addPattern(Object o, Set<String> names) {
		if (!(o instanceof TreeNode)) return;
		TreeNode node = (TreeNode) o;
		String type = node.getType();
		// Only plain identifiers, defaults and rest elements give names. Object and array patterns
		// add none.
		if ("Identifier".equals(type)) names.add((String) node.get("name"));
		else if ("AssignmentPattern".equals(type)) addPattern(node.get("left"), names);
		else if ("RestElement".equals(type)) addPattern(node.get("argument"), names);
	}
}
