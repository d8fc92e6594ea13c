/*
 * Parses JavaScript source with the Esprima script run under Rhino, turns the result into a tree
 * of TreeNode maps that keep each node's line and column span, and edits the source text in place
 * by those spans. The static initializer loads the script once and caches its parse1 function and
 * scope for every instance; parse calls that function and toJava converts the Rhino objects into
 * HashMaps and Object arrays. The two-argument constructor parses, then walks the tree to collect
 * identifiers, member expressions, literals and functions as TreeEntry records, sorting names,
 * literals and functions so that entries ending later in the source come first. The replace, head
 * and tail methods rewrite per-line buffers at positions taken from the original parse, so edits
 * made from the end backwards, or a fresh parse after each length-changing edit as powify does,
 * keep those positions valid.
 */
package nova.js;

import MIRITO.util.NSScriptException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import nova.util.NDErrorReporter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class EsprimaParser {
	/**
	 * Sample JavaScript inputs; code10 to code12 hold ^ expressions of the kind powify rewrites,
	 * and main parses code14.
	 */
	static String code0 = "var bingbong = function(a,b,c){return c.tickle + b.funfer + hoohah[a];}, tot = new Object({xxx: 3, yyy:4}), foob = function hurdygirdy(baz,boz,bizze,booze){var biz = 8; return biz+baz*bizze-booze}; var agents = antworld.AGENTS(biz); var key; for (var key in agents.n) tot += agents[key].food;tot/agents.length;";
	static String code1 = "var x = N, y = M; const z = Q;";
	static String code2 = "x = a[b]; y = c.d";
	static String code3 = "var foo = function(a,b){var c = (function(c, d){return c + e + d*d;})(a, a + c); return c}";
	static String code4 = "new Object({bazfaz: 'howdy doody', shmuggie: 'boogie'})";
	static String code5 = "'cols * RANDOM()'";
	static String code6 = "var signum = function(x) {return (x < 0) ? -y : (x > 0) ? z : 0; var y = 1;};";
	static String code7 = "var foo = 27; foo + 3;";
	static String code8 = "var z = 27; const foo = 100;\nconst bar = 200, baz = 100;\nvar howdy = 23;\nx=y+z;";
	static String code9 = "this.foo.bar";
	
	static String code10 = "(17^8.3) * 2";
	static String code11 = "38 + (47 * (2 ^ 3) + 17)/70";
	static String code12 = "3 * 2 ^ (4 + (16 * baz) ^ 7)";
	static String code13 = "foo + bar / 2";
	static String code14 = "LOCATION().x";
	
	/**
	 * The Esprima parse1 function and the scope it was defined in, set once by the static
	 * initializer and shared by every instance.
	 */
	static NativeFunction parse;
	static Scriptable scope;
	static {
		Context cx = Context.enter();
		scope = cx.initStandardObjects();
		// Evaluate the script to cache the function
		BufferedReader reader = new BufferedReader(new InputStreamReader(EsprimaParser.class.getResourceAsStream("resources/esprima.js")));
		StringBuffer esprimaString = new StringBuffer();
		// readLine strips line endings, so each line gets its newline back; on an IOException the
		// text read so far is still evaluated.
		String line; try {do {line = reader.readLine(); if (line != null) esprimaString.append(line).append("\n"); } while (line != null);} catch (IOException ioe) { ioe.printStackTrace(); }
		cx.evaluateString(scope, esprimaString.toString(), "<cmd>", 1, null);
		// create the parse function
		parse = (NativeFunction) cx.evaluateString(scope, "esprima.parse1", "<cmd>", 1, null);
		// Only the scope and function outlive this Context; parse enters a fresh Context for each
		// call.
		Context.exit();
	}

	
	/**
	 * The source exactly as given to the constructor; edits change lines, never this field.
	 */
	private String code = null;
	/**
	 * Root of the parsed tree; stays null until init runs.
	 */
	private TreeNode ast = null;
	private ArrayList<NameEntry> names = new ArrayList<NameEntry>(); 
	private ArrayList<MemberExpressionEntry> memberExpressions = new ArrayList<MemberExpressionEntry>(); 
	private ArrayList<LiteralEntry> literals = new ArrayList<LiteralEntry>(); 
	private ArrayList<FunctionEntry> functions = new ArrayList<FunctionEntry>();
	private ArrayList<CallExpEntry> callees = new ArrayList<CallExpEntry>();
	private ArrayList<TreeEntry> entries = new ArrayList<TreeEntry>();
	/**
	 * One buffer per source line, with the newline kept on every line except the last; all edits
	 * change these buffers.
	 */
	private StringBuffer[] lines;
	/**
	 * Strips the 12-character "var __foo__=" prefix that clean adds, so it expects text that clean
	 * has wrapped.
	 */
	public static String unclean(String code) { return code.substring(12); }
	/**
	 * A source starting with an anonymous function is not a valid JavaScript statement, so it
	 * becomes a variable initializer that Esprima accepts.
	 */
	public static String clean(String code) { if (code.startsWith("function")) return String.format("var __foo__=%s", code); else return code; }
	/**
	 * Does not parse. For "a\nb" the buffers are "a\n" and "b", and current() joins them back into
	 * "a\nb".
	 */
	public EsprimaParser(String source) { this.code = source; String[] codelines = source.split("\n"); lines = new StringBuffer[codelines.length]; for (int i = 0; i < lines.length; i++) lines[i] = new StringBuffer(codelines[i]+(i<lines.length-1?"\n":"")); }
	public EsprimaParser(String source, Boolean report) { 
		// findNames must run before the sort because it fills names; findMemberExpressions can
		// also add names through its nested findNames calls.
		this(source); init(report); findNames(ast); findMemberExpressions(ast);
		// TreeEntry.compareTo orders by end line, then end column, both descending, so the entry
		// ending last in the source comes first.
		NameEntry[] tmpa = names.toArray(new NameEntry[]{}); Arrays.sort(tmpa); names.clear(); names.addAll(Arrays.asList(tmpa));
		findLiterals(ast); LiteralEntry[] tmpb = literals.toArray(new LiteralEntry[]{}); Arrays.sort(tmpb); literals.clear(); literals.addAll(Arrays.asList(tmpb));
		findFunctions(ast); FunctionEntry[] tmpc = functions.toArray(new FunctionEntry[]{}); Arrays.sort(tmpc); functions.clear(); functions.addAll(Arrays.asList(tmpc));
		// entries merges names, literals and functions only, in one last-first order; member
		// expressions and calls are not included.
		ArrayList<TreeEntry> tmpd = new ArrayList<TreeEntry>(); tmpd.addAll(names); tmpd.addAll(literals); tmpd.addAll(functions); TreeEntry[] tmpe = tmpd.toArray(new TreeEntry[]{}); Arrays.sort(tmpe); entries.clear(); entries.addAll(Arrays.asList(tmpe));
	}
	/**
	 * Wraps the parsed map in TreeNode, which copies every loc into integer line and column
	 * fields.
	 */
	private void init(boolean report) { ast = new TreeNode(parse(code, report)); }
	
	/**
	 * Rewrites each ^ expression into Math.pow, one per pass; each edit shifts text, so every pass
	 * parses the current text again. Because the outer node is found first, "a ^ b ^ c" becomes
	 * "Math.pow(a ^ b, c)" and then "Math.pow(Math.pow(a, b), c)".
	 */
	public static String powify(String current) {
		CaretExpEntry ce;
		do {
			EsprimaParser esp = new EsprimaParser(current);
			esp.init(false);
			ce = esp.findCaretExp();
			// toPow edits this parser's line buffers, and current() reads the result back for the
			// next pass.
			if (ce!=null) { ce.toPow(esp); current = esp.current(); }
		} while (ce!=null);
		return current;
	}
	
	public Map<String, Object> parse(String source) { return parse(source, true); }
	/**
	 * Any failure, Rhino or cast, is reported to the user only when report is true, and is always
	 * rethrown wrapped in NSScriptException.
	 */
	public Map<String, Object> parse(String source, Boolean report) { 
		try {
			Context realcx = Context.enter();
			NativeObject result = (NativeObject)parse.call(realcx, scope, scope, new Object[] { source });
			Context.exit();
			// toJava turns the top-level NativeObject into a HashMap, which makes this cast hold.
			return (Map<String,Object>)toJava(result);
		} catch (Exception e) {
			if (report) NDErrorReporter.report(e.getMessage(), "Parse error");
			throw new NSScriptException(e);
		} 
	}

	/**
	 * Recursively turns Rhino objects into HashMaps and Rhino arrays into Object arrays; other
	 * values, numbers included, come back unchanged.
	 */
	private Object toJava(Object o) {
		if (o instanceof NativeObject) {
			NativeObject x = (NativeObject) o;
			HashMap<String,Object> y = new HashMap<String,Object>();
			for (Object key : x.keySet()) { Object tmp = x.get(key); y.put((String)key, toJava(tmp)); }
			return y;
		} else if (o instanceof NativeArray) {
			Object[] x = ((NativeArray)o).toArray();
			for (int i = 0; i < x.length; i++) x[i] = toJava(x[i]);
			return x;
		} else return o;
	}

	public String toString() { if (ast==null) return "null"; return ast.toString(); }

	/**
	 * Starts the name walk at the root with the key "Top", an empty binding set, and computed and
	 * property both false.
	 */
	@SuppressWarnings("unchecked")
	public void findNames(TreeNode node) { findNames(node, "Top", new HashSet<String>(), false, false); }
	/**
	 * Starts the member-expression walk with an empty binding set, which only grows through the
	 * findNames calls made inside the walk.
	 */
	@SuppressWarnings("unchecked")
	public void findMemberExpressions(TreeNode node) { findMemberExpressions(node, "Top", new HashSet<String>(), false); }
	
	/**
	 * Replaces each "const" keyword with "var  " padded to five characters, so no column recorded
	 * on that line moves; "const foo = 100;" becomes "var   foo = 100;".
	 */
	public String fixConst() { fixConst(ast); return current(); }
	/**
	 * Descends only through the body arrays of Program and BlockStatement nodes, so declarations
	 * nested in other statement kinds are left as they are.
	 */
	public void fixConst(TreeNode node) {
		if (node == null) return;
		if (node.type != null && node.type.equals("VariableDeclaration")) {
			if (node.get("kind").equals("const")) {
				// A declaration's colStart is the start of its keyword, and lineStart is 1-based
				// while columns are 0-based offsets into the line buffer.
				lines[node.lineStart-1].replace(node.colStart, node.colStart+"const".length(), "var  ");
			}
		} else if (node.type.equals("BlockStatement") || node.type.equals("Program") || node.type.equals("FunctionExpression")) {
			for (Object subobject : (Object[])node.get("body")) fixConst(((TreeNode)subobject));
		}
	}
	
	/**
	 * Records member expressions of the form a.b and this.a.b, with the key under which the parent
	 * holds them, and does not descend into a recorded node.
	 */
	@SuppressWarnings("unchecked")
	private void findMemberExpressions(TreeNode node, String key, Collection<String> bindings, Boolean computed) {
		if (node== null) return;
		if (node.type != null && node.type.equals("MemberExpression")) {
			Object property = node.get("property");
			Object object = node.get("object");
			boolean localComputed = (Boolean)node.get("computed");
			if ((object instanceof TreeNode) && (property instanceof TreeNode)) {
				// Plain a.b or a[b]: bound is true only when a is already in bindings.
				if ((((TreeNode)object).type.equals("Identifier")) && (((TreeNode)property).type.equals("Identifier"))) {
					String objname = (String)((TreeNode)object).get("name");
					String propname= (String)((TreeNode)property).get("name");
					boolean bf = bindings.contains(objname);
					MemberExpressionEntry ne = new MemberExpressionEntry(objname, propname, node.lineStart, node.lineEnd, node.colStart, node.colEnd, key, node, bf, localComputed);
					if (!memberExpressions.contains(ne)) memberExpressions.add(0, ne);	
					return;
				} else if ((((TreeNode)object).type.equals("MemberExpression")) && (((TreeNode)((TreeNode)object).get("object")).type.equals("ThisExpression"))) {
					String objname = (String)((TreeNode)((TreeNode)object).get("property")).get("name");
					TreeNode prop = (TreeNode) property;
					Object propname;
					String proptype = prop.getType();
					if (proptype.equals("Literal")) {
						propname = prop.get("value");
					} else if (proptype.equals("Identifier")) {
						propname = prop.get("name");
					} else {
						propname = prop;
					}
					boolean bf = bindings.contains(objname);
					MemberExpressionEntry ne = new MemberExpressionEntry(objname, propname, node.lineStart, node.lineEnd, node.colStart, node.colEnd, key, node, bf, localComputed);
					if (!memberExpressions.contains(ne)) memberExpressions.add(0, ne);	
					return;
				} else {
					// Other shapes record their non-identifier parts with findNames, then fall
					// through to the child loop, so nested member expressions are still found.
					if (!((TreeNode)object).type.equals("Identifier")) findNames(((TreeNode)object), "object", bindings, localComputed, false);
					if (!((TreeNode)property).type.equals("Identifier")) findNames(((TreeNode)property), "property", bindings, localComputed, true);
				}
			} else return;
		}
		// Children receive this node's own computed value, which is null for nodes without that
		// field.
		for (String k : node.keySet()) {
			Object child = node.get(k);
			Boolean nodeComputed = (Boolean)node.get("computed");
			if (child instanceof TreeNode) findMemberExpressions((TreeNode) child, k, bindings, nodeComputed);
			else if (child instanceof Object[]) for (Object ch : ((Object[])child)) findMemberExpressions((TreeNode) ch, k, bindings, nodeComputed);
		}
	}
	
	/**
	 * Collects Identifier nodes as NameEntry records, tracking which names are bound by enclosing
	 * parameters and var declarations; key is the parent's field holding the node.
	 */
	@SuppressWarnings("unchecked")
	private void findNames(TreeNode node, String key, Collection<String> bindings, Boolean computed, Boolean property) {
		if (node==null) return;
		if (node.type != null) {
			// Recorded only when no equal entry exists, and equality covers position, key, node,
			// name and the bound flag.
			if ((node.type.equals("Identifier"))) {
				String id = (String)node.get("name");
				boolean bf = bindings.contains(id);
				NameEntry ne = new NameEntry(id, node.lineStart, node.lineEnd, node.colStart, node.colEnd, key, node, bf, property);
				if (!names.contains(ne)) names.add(ne);
				return;
			} else if (node.type.equals("FunctionExpression") || node.type.equals("FunctionDeclaration")) {
				HashSet<String> funcContextBindings = new HashSet<String>(); funcContextBindings.addAll(bindings);
				for (Object subobject : (Object[])node.get("params")) {String local = (String)((TreeNode)subobject).get("name");funcContextBindings.add(local);}
				TreeNode body = (TreeNode) node.get("body");
				findNames(body, "body", funcContextBindings, computed, property);
				return;
			} else if (node.type.equals("VariableDeclarator")) {
				findNames((TreeNode)node.get("init"), "init", bindings, computed, property);
				String id = (String)((TreeNode)(node.get("id"))).get("name");
				// This adds to the caller's set, so the name stays bound for the later statements
				// that share that set.
				bindings.add(id);
				return;
			} else if (node.type.equals("BlockStatement") || node.type.equals("Program")) {
				HashSet<String> localBindings = new HashSet<String>();
				localBindings.addAll(bindings);
				Object[] body = (Object[])(node.get("body"));
				ArrayList<Object> bodarr = new ArrayList<Object>();
				bodarr.addAll(Arrays.asList(body));
				for (Iterator<Object> iter = bodarr.iterator(); iter.hasNext(); ) {
					Object subobject = iter.next();
					TreeNode subnode = (TreeNode) subobject;
					// Only var statements directly in this body are moved forward; declarations
					// inside nested statements are handled in place.
					if ((subnode.type != null) && (subnode.type.equals("VariableDeclaration"))) {
						findNames(subnode, "body", bindings, computed, property);
						iter.remove();
					}
				}
				// The remaining statements see bindings that already contain the moved-forward
				// declarations.
				for (Object subobject : bodarr) findNames((TreeNode) subobject, "body", bindings, computed, property);
				return;
			}
		}
		// property is true only for a child held under the "property" key, which covers both a.b
		// and a[b].
		for (String k : node.keySet()) {
			Object child = node.get(k);
			Boolean nodeComputed = (Boolean)node.get("computed");
			if (child instanceof TreeNode) findNames((TreeNode) child, k, bindings, nodeComputed, k.equals("property"));
			else if (child instanceof Object[]) for (Object ch : ((Object[])child)) findNames((TreeNode) ch, k, bindings, nodeComputed, k.equals("property"));
		}
	}

	public void findLiterals(TreeNode node) { findLiterals(node, "Top"); }
	/**
	 * Records every Literal with its raw source text, keyed by the parent field; literals are not
	 * deduplicated, and null children are skipped by the instanceof checks.
	 */
	@SuppressWarnings("unchecked")
	private void findLiterals(TreeNode node, String key) {
		if (node.type != null && node.type.equals("Literal")) {
			String lit = node.get("raw").toString();
			literals.add(new LiteralEntry(lit, node.lineStart, node.lineEnd, node.colStart, node.colEnd, key, node));
			return;
		} 
		for (String k : node.keySet()) {
			Object child = node.get(k);
			if (child instanceof TreeNode) findLiterals((TreeNode) child, k);
			else if (child instanceof Object[]) for (Object ch : ((Object[])child)) if (ch instanceof TreeNode) findLiterals((TreeNode) ch, k);
		}
	}
	
	public void findFunctions(TreeNode node) { findFunctions(node, "Top"); }
	/**
	 * Records each function node, then walks only its body under the key "FunctionDeclaration",
	 * even for expressions, so nested functions are recorded as well.
	 */
	@SuppressWarnings("unchecked")
	private void findFunctions(TreeNode node, String key) {
		if (node.type != null && (node.type.equals("FunctionDeclaration") || node.type.equals("FunctionExpression"))) {
			functions.add(new FunctionEntry(node.lineStart, node.lineEnd, node.colStart, node.colEnd, key, node));
			TreeNode body = (TreeNode) node.get("body");
			findFunctions(body, "FunctionDeclaration");
			return;
		} 
		for (String k : node.keySet()) {
			Object child = node.get(k);
			if (child instanceof TreeNode) findFunctions((TreeNode) child, k);
			else if (child instanceof Object[]) for (Object ch : ((Object[])child)) if (ch instanceof TreeNode) findFunctions((TreeNode) ch, k);
		}
	}
	
	/**
	 * Usually reached through getCalls, which runs the walk only while callees is empty.
	 */
	public void findCallees() { findCallees(ast); }
	public void findCallees(TreeNode node) { findCallees(node, "Top"); }
	/**
	 * Records each CallExpression, then walks its callee and arguments under the key
	 * "CallExpression"; f(g(x)) yields the outer call, then g(x).
	 */
	@SuppressWarnings("unchecked")
	private void findCallees(TreeNode node, String key) {
		if (node.type != null && (node.type.equals("CallExpression"))) {
			callees.add(new CallExpEntry(node.lineStart, node.lineEnd, node.colStart, node.colEnd, key, node));
			TreeNode callee = (TreeNode) node.get("callee");
			Object[] arguments = (Object[]) node.get("arguments");
			findCallees(callee, "CallExpression");
			for (Object argobj : arguments) findCallees((TreeNode) argobj, "CallExpression");	
			return;
		} 
		for (String k : node.keySet()) {
			Object child = node.get(k);
			if (child instanceof TreeNode) findCallees((TreeNode) child, k);
			else if (child instanceof Object[]) for (Object ch : ((Object[])child)) if (ch instanceof TreeNode) findCallees((TreeNode) ch, k);
		}
	}

	private CaretExpEntry findCaretExp() { return findCaretExp(ast, "Top"); }
	/**
	 * Pre-order search that returns the first BinaryExpression with operator ^, checking a node
	 * before its children; siblings come in HashMap key order, not source order.
	 */
	@SuppressWarnings("unchecked")
	private CaretExpEntry findCaretExp(TreeNode node, String key) {
		if (node.type != null && (node.type.equals("BinaryExpression"))) {
			String operator = (String) node.get("operator");
			if ((operator.equals("^"))) {
				return new CaretExpEntry(node.lineStart, node.lineEnd, node.colStart, node.colEnd, key, node);
			}
		} 
		for (String k : node.keySet()) {
			Object child = node.get(k);
			if (child instanceof TreeNode) { CaretExpEntry ce = findCaretExp((TreeNode) child, k); if (ce!=null) return ce; }
			else if (child instanceof Object[]) for (Object ch : ((Object[])child)) if (ch instanceof TreeNode) { CaretExpEntry ce = findCaretExp((TreeNode) ch, k); if (ce!=null) return ce; }
		}
		return null;
	}
	
	/**
	 * lines always has at least one buffer, since split returns one element even for an empty
	 * string.
	 */
	public String current() { StringBuffer tmp = new StringBuffer(lines[0].toString()); for (int i = 1; i < lines.length; i++) tmp.append(lines[i]); return tmp.toString(); }
	public String replace(TreeEntry entry, String newStuff) { replace(entry.lstart-1, entry.lend-1, entry.cstart, entry.cend, newStuff); return current(); }
	/**
	 * Takes 0-based line indices. A multi-line span keeps the head of the first line and the tail
	 * of the last, puts newStuff between them, and empties the lines in between.
	 */
	private void replace(int lstart, int lend, int cstart, int cend, String newStuff) {
		if (lstart==lend) { lines[lstart].replace(cstart, cend, newStuff); return; }
		lines[lstart].replace(cstart, lines[lstart].length(), newStuff);
		// Middle lines are emptied rather than removed, so the indices of later lines stay valid.
		for (int i = lstart+1; i < lend; i++) lines[i].setLength(0);
		// Removing the first cend characters leaves the rest of the last line, which follows
		// newStuff.
		lines[lend].replace(0, cend, "");
	}
	/**
	 * Uses only the start line and treats the node as lying on one line.
	 */
	public String replace(TreeNode node, String newStuff) { lines[node.lineStart-1].replace(node.colStart, node.colEnd, newStuff); return current(); }
	/**
	 * Inserts text before the node's first character; text after it on that line moves right.
	 */
	public String head(TreeNode node, String newStuff) { lines[node.lineStart-1].insert(node.colStart, newStuff); return current(); }
	/**
	 * Inserts text after the entry's last character, so columns before it stay where they were.
	 */
	public String tail(TreeEntry entry, String newStuff) { lines[entry.lend-1].insert(entry.cend, newStuff); return current(); }
	/**
	 * Edits every recorded occurrence of the name. Because the two-argument constructor sorts
	 * names last-first, the edits on each line go right to left and leave earlier columns
	 * unchanged.
	 */
	public String replace(String before, String after) { ArrayList<NameEntry> tmp = filter(before); for (NameEntry e : tmp) lines[e.lstart-1].replace(e.cstart, e.cend, after); return current(); }
	/**
	 * Plain textual substitution over whole lines spanned by the node, not limited to its columns,
	 * and it does not return the new text.
	 */
	public void replace(TreeNode node, String before, String after) { for (int i=node.lineStart-1; i<node.lineEnd; i++) {StringBuffer s=lines[i];String newStuff=s.toString();newStuff=newStuff.replace(before,after);lines[i]=new StringBuffer(newStuff);}}
	
	/**
	 * Returns the node's text from the current buffers. Lines are 1-based, so the loop index i is
	 * the 0-based index of the node's second and later lines.
	 */
	public String content(TreeNode node) { if (node.lineStart==node.lineEnd) { return lines[node.lineStart-1].substring(node.colStart, node.colEnd); }
		StringBuffer tmp = new StringBuffer(lines[node.lineStart-1].substring(node.colStart));
		for (int i = node.lineStart; i < node.lineEnd; i++) tmp.append(i==node.lineEnd-1?lines[i].substring(0, node.colEnd):lines[i]);
		return tmp.toString(); }
	/**
	 * Prints the same span that content returns, one buffer per println.
	 */
	public void print(TreeNode node) { String tmp = (node.lineStart==node.lineEnd)?(lines[node.lineStart-1].substring(node.colStart, node.colEnd)):(lines[node.lineStart-1].substring(node.colStart)); System.out.println(tmp); if (node.lineStart==node.lineEnd) return;
		for (int i = node.lineStart; i < node.lineEnd-1; i++) System.out.println(lines[i]); System.out.println(lines[node.lineEnd-1].substring(0, node.colEnd)); }
	/**
	 * Builds the same string as content.
	 */
	public String toString(TreeNode node) { String tmp = (node.lineStart==node.lineEnd)?(lines[node.lineStart-1].substring(node.colStart, node.colEnd)):(lines[node.lineStart-1].substring(node.colStart));
		StringBuffer sb = new StringBuffer(tmp); if (node.lineStart==node.lineEnd) return sb.toString();
		for (int i = node.lineStart; i < node.lineEnd-1; i++) sb.append(lines[i]);
		sb.append(lines[node.lineEnd-1].substring(0, node.colEnd));
		return sb.toString(); }
	
	/**
	 * Returns every recorded NameEntry whose text equals name, in the order of names.
	 */
	public ArrayList<NameEntry> filter(String name) {
		ArrayList<NameEntry> tmp = new ArrayList<NameEntry>();
		for (NameEntry ne : names) if (ne.name.equals(name)) tmp.add(ne);
		return tmp; }
	public ArrayList<NameEntry> getNames() { return names; }
	public ArrayList<MemberExpressionEntry> getMemberExpressions() { return memberExpressions; }
	public ArrayList<LiteralEntry> getLiterals() { return literals; }
	public ArrayList<FunctionEntry> getFunctions() { return functions; }
	public ArrayList<TreeEntry> getEntries() { return entries; }
	/**
	 * When the code has no calls, the list stays empty and each call walks the tree again.
	 */
	public ArrayList<CallExpEntry> getCalls() { if (callees.isEmpty()) findCallees(); return callees; }
	public String getCode() { return code; }
	public TreeNode getAst() { return ast; }
	
	/**
	 * Checks whether the 11 characters right after the entry on its last line are exactly
	 * ".bind(this)".
	 */
	public boolean endsWithBind(TreeEntry entry) {
		String line = lines[entry.lend-1].toString();
		// The test needs the line to run past those 11 characters, which the kept newline provides
		// on any line but the last.
		if (line.length() > entry.cend+".bind(this)".length()) {
			String rest = line.substring(entry.cend, entry.cend+11);
			if (rest.endsWith(".bind(this)")) return true;
		}
		return false;
	}
	
	/**
	 * One Esprima node: type and loc become fields, and every other field becomes a map entry,
	 * with typed child maps turned into TreeNodes linked to their parent.
	 */
	@SuppressWarnings({ "serial", "unchecked" })
	public static class TreeNode extends HashMap<String, Object> {
		TreeNode parent = null;
		String type; int lineStart, lineEnd, colStart, colEnd;
		public TreeNode(Map<String, Object> esprimaMap) { this(esprimaMap, null); }
		public TreeNode(Map<String, Object> esprimaMap, TreeNode parent) {
			this.parent = parent;
			type = (String) esprimaMap.get("type");
			Map<String, Object> loc = (Map<String, Object>) esprimaMap.get("loc"); 
			Map<String, Object> start = (Map<String, Object>) loc.get("start");
			Map<String, Object> end = (Map<String, Object>) loc.get("end");
			// Rhino numbers need jsToJava to become Integers; every map that has a type must also
			// have loc.start and loc.end.
			lineStart = (Integer) Context.jsToJava(start.get("line"),Integer.class);
			lineEnd = (Integer) Context.jsToJava(end.get("line"), Integer.class);
			colStart = (Integer) Context.jsToJava(start.get("column"), Integer.class);
			colEnd = (Integer) Context.jsToJava(end.get("column"), Integer.class);
			buildNode(esprimaMap);		
		}
		public void buildNode(Map<String, Object> esprimaMap) {
			for (String name : esprimaMap.keySet()) {
				if (name.equals("type") || name.equals("loc")) continue;
				Object subobject = esprimaMap.get(name);
				// Only maps with a type become TreeNodes; other maps are stored as they are.
				if (subobject instanceof Map) {
					Map<String, Object> submap = (Map<String, Object>) subobject;
					if (submap.keySet().contains("type")) this.put(name, new TreeNode(submap, this));
					else this.put(name, submap);
				} else if (subobject instanceof Object[]) {
					this.put(name, buildArray((Object[]) subobject));
				} else {
					this.put(name, subobject);
				}
			}
		}
		public TreeNode getParent() { return this.parent; }
		public String getType() { return type; }
		// Nested arrays are rebuilt recursively, and their TreeNodes get this node as parent.
		public Object[] buildArray(Object[] array) {
			Object[] newarray = new Object[array.length];
			for (int i = 0; i < array.length; i++) {
				Object subobject = array[i];
				if (subobject instanceof Map) {
					Map<String, Object> submap = (Map<String, Object>) subobject;
					if (submap.keySet().contains("type")) newarray[i] = new TreeNode(submap, this);
					else newarray[i] = submap;
				} else if (subobject instanceof Object[]) {
					newarray[i] = buildArray((Object[]) subobject);
				} else {
					newarray[i] = subobject;
				}
			}
			return newarray;
		}
		// Lists each field, with array elements shown as key[index].
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append(String.format("[%s: ", type));
			for (String k : this.keySet()) {
				Object obj = this.get(k);
				if (obj instanceof Object[]) {
					int count = 0;
					for (Object o : ((Object[]) obj)) result.append(String.format("%s[%d]/%s ", k, count++, o));
				} else result.append(String.format("%s/%s ", k, obj));
			}
			result.append("]");
			return result.toString();
		}
	}
	
	/**
	 * Base record for a found node: its 1-based lines, 0-based columns, parent key and node.
	 */
	public static abstract class TreeEntry implements Comparable<TreeEntry> {
		String key; int lstart, lend, cstart, cend; TreeNode node;
		public TreeEntry(int lstart, int lend, int cstart, int cend, String key, TreeNode node) {this.lstart = lstart; this.lend = lend; this.cstart = cstart; this.cend = cend; this.key = key; this.node = node;}
		/**
		 * Uses only the end position; entries ending at the same place compare as equal, whatever
		 * their start.
		 */
		public int compareTo(TreeEntry entry) {if (lend > entry.lend) return -1; else if (lend < entry.lend) return 1; else {if (cend > entry.cend) return -1; else if (cend < entry.cend) return 1; else return 0;}}
		public String getKey() { return key; }
		public TreeNode getNode() { return node; }
		/**
		 * Node equality is HashMap equality, so it compares content, not identity.
		 */
		public boolean equals(Object o) { if (!(o instanceof TreeEntry)) return false; TreeEntry t = (TreeEntry) o; if ((lstart!=t.lstart) || (lend!=t.lend) || (cstart!=t.cstart) || (cend!=t.cend) || (!key.equals(t.key)) || (!node.equals(t.node))) return false; return true; }
		public String toString() { return String.format("[ls:%d le:%d cs:%d ce:%d, k: %s]", lstart, lend, cstart, cend, key); }
	}

	/**
	 * bound is fixed when the entry is created; property reflects the flag passed in.
	 */
	public static class NameEntry extends TreeEntry {
		public String name; public boolean bound; public boolean property;
		public NameEntry(String name, int lstart, int lend, int cstart, int cend, String key, TreeNode node, boolean bound, boolean property) { super(lstart, lend, cstart, cend, key, node); this.name = name; this.bound = bound; this.property = property; }
		public String getName() { return name; }
		public boolean isBound() { return bound; }
		/**
		 * Derived from the key, not from the property field, which only toString shows.
		 */
		public boolean isProperty() { return this.key.equalsIgnoreCase("property"); }
		/**
		 * The property flag is not part of equality.
		 */
		public boolean equals(Object o) { if (!(o instanceof NameEntry)) return false; NameEntry t = (NameEntry) o; if (!super.equals(t) || (!name.equals(t.name)) || (bound != t.bound)) return false; return true; }
		public String toString() { return String.format("[%s: ls:%d le:%d cs:%d ce:%d, k: %s, %s, %s]", name, lstart, lend, cstart, cend, key, (bound?"bound":"free"), (property?"property":"not property")); }
	}
	
	/**
	 * The literal's raw source text, quotes included.
	 */
	public static class LiteralEntry extends TreeEntry {
		public String literal;
		public LiteralEntry(String literal, int lstart, int lend, int cstart, int cend, String key, TreeNode node) { super(lstart, lend, cstart, cend, key, node); this.literal = literal; }
		public String getLiteral() { return literal; }
		/**
		 * Equality compares only the literal text, so equal literals at different positions count
		 * as equal.
		 */
		public boolean equals(Object o) { if ((!(o instanceof LiteralEntry)) || (!literal.equals(((LiteralEntry) o).literal))) return false; return true; }
		public String toString() { return String.format("[%s: ls:%d le: %d cs:%d ce:%d, k: %s]", literal, lstart, lend, cstart, cend, key); }
	}

	public static class FunctionEntry extends TreeEntry {
		public FunctionEntry(int lstart, int lend, int cstart, int cend, String key, TreeNode node) { super(lstart, lend, cstart, cend, key, node); }
	}

	/**
	 * Keeps the callee and argument nodes from the call node; each argument must be a TreeNode.
	 */
	public static class CallExpEntry extends TreeEntry {
		public TreeNode callee;
		public TreeNode[] args;
		public CallExpEntry(int lstart, int lend, int cstart, int cend, String key, TreeNode node) { 
			super(lstart, lend, cstart, cend, key, node);
			this.callee = (TreeNode) node.get("callee");
			Object[] arguments = (Object[]) node.get("arguments");
			this.args = new TreeNode[arguments.length];
			for (int j = 0; j < arguments.length; j++) args[j] = (TreeNode)arguments[j];
		}
	}
	
	/**
	 * A ^ binary expression with its two operand nodes.
	 */
	public static class CaretExpEntry extends TreeEntry {
		public TreeNode left, right;
		public CaretExpEntry(int lstart, int lend, int cstart, int cend, String key, TreeNode node) {
			super(lstart, lend, cstart, cend, key, node);
			left = (TreeNode) node.get("left");
			right= (TreeNode) node.get("right");
		}
		/**
		 * Replaces the whole expression span with the operands' current text, so "x = 2 ^ 3;"
		 * becomes "x = Math.pow(2, 3);".
		 */
		public void toPow(EsprimaParser esp) {
			esp.replace(this, String.format("Math.pow(%s, %s)", esp.content(left), esp.content(right)));
		}
		public String toString() { return String.format("[CaretExp, %s, %s]", left.toString(), right.toString()); }
	}

	public static class MemberExpressionEntry extends TreeEntry {
		public String object;
		/**
		 * A String for a.b, or a literal value or a node from the this.a.b branch.
		 */
		public Object property;
		public boolean bound;
		public boolean computed;
		public MemberExpressionEntry(String object, Object property, int lstart, int lend, int cstart, int cend, String key, TreeNode node, boolean bound, boolean computed) { 
			super(lstart, lend, cstart, cend, key, node);
			this.object = object;
			this.property = property;
			this.bound = bound;
			this.computed = computed;
		}
		public String getObject() { return object; }
		public Object getProperty() { return property; }
		public boolean isBound() { return bound; }
		public boolean isComputed() { return computed; }
		public boolean equals(Object o) {
			if (!(o instanceof MemberExpressionEntry))
				return false;
			MemberExpressionEntry t = (MemberExpressionEntry) o;
			if (!super.equals(t) || (!object.equals(t.object)) || (!property.equals(t.property)) || (bound != t.bound)
					|| (computed != t.computed))
				return false;
			return true;
		}
		public String toString() {
			if (computed)
				return String.format("[%s[%s]: ls:%d le:%d cs:%d ce:%d, k: %s, computed: %s, %s]", object, property,
						lstart, lend, cstart, cend, key, computed, (bound ? "bound" : "free"));
			else
				return String.format("[%s.%s: ls:%d le:%d cs:%d ce:%d, k: %s, computed: %s, %s]", object, property,
						lstart, lend, cstart, cend, key, computed, (bound ? "bound" : "free"));
		}
	}

	/**
	 * Prints the tree, names and literals for code14.
	 */
	public static void main(String args[]) {
		EsprimaParser esp;
		// For "LOCATION().x" this records x under key "property" and LOCATION under key "callee",
		// both free, listed with x first because it ends at column 12, after LOCATION at 8; there
		// are no literals.
		esp = new EsprimaParser(code14, true);
		System.out.println(esp);
		for (EsprimaParser.NameEntry ne : esp.getNames()) System.out.println(ne);
		for (EsprimaParser.LiteralEntry le : esp.literals) System.out.println(le);
	}
}
