package nova.js;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

/**
 * This guy implements a parser for JavaScript, giving a tree of 
 * things in the program we care about and ignoring everything else. 
 */
public class JSParser {

	static String code = "var tot = 0, foob = function hurdygirdy(baz,boz,bizze,booze){var biz = 8; return biz+baz*bizze-booze}; var agents = antworld.AGENTS(biz); var key; for (var key in agents) tot += agents[key].food;tot/agents.length;"; 	
	static String code1 = "var x = 3; x ^ 17;";
	static NativeFunction parse;
	static Scriptable scope;

	static{
		// The parser script is evaluated once per class load into a shared scope, and every later
		// parse call reuses that scope.
		Context cxt = Context.enter();
		scope = cxt.initStandardObjects();
		BufferedReader b = new BufferedReader(new InputStreamReader(JSParser.class.getResourceAsStream("resources/parse-js.js")));
		StringBuffer sb = new StringBuffer();
		String s;
		do{
			try {
				if ((s = b.readLine()) != null)
					sb.append(s).append("\n");
				else s = null;
			} catch (IOException e) {
				s = null;
				e.printStackTrace();
			}
		}while (s != null);
		cxt.evaluateString(scope, sb.toString(), "<cmd>", 1, null);
		// The global "parse" defined by parse-js.js is fetched as a function so parse() can call
		// it directly.
		parse = (NativeFunction) cxt.evaluateString(scope, "parse", "<cmd>", 1, null);
		Context.exit();
	}

	public ParseTree parse(String code){
		Context cxt = Context.enter();
		NativeArray parsed = (NativeArray)parse.call(cxt, scope, scope, new Object[]{code});
		/*
		 *   There's an obvious problem: JavaScript is weakly typed, Java is strongly 
		 *   typed. Matching up the two is hard. We *don't* know what types are 
		 *   in the tree. All we have is a tree of Objects. However, in practice,
		 *   after the first Object in the first list, literals are Strings (the 
		 *   variable names), because we only have these types of literals:
		 *   names, numbers, strings, and booleans. True and False are represented
		 *   by Strings, too, oddly enough, but they seem to be recognized as an 
		 *   atom class (atomic). So really we have just one class that we need 
		 *   to know about: a String.
		 */
		Context.exit();
		return ParseTree.toTree(arrayify(parsed));
	}

	/**
	 * Turns a NativeArray to an Object array
	 * because we don't know what's inside.
	 * What's inside can be a bunch of different classes:
	 * NativeArray, Undefined, String
	 */
	private Object[] arrayify(NativeArray array){
		// Nested NativeArrays are turned into Object[] recursively, because toTree only walks
		// Object[].
		Object[] items = array.toArray();
		for (int i=0; i<items.length; i++){
			Object obj = items[i];
			if (obj instanceof NativeArray)
				items[i] = arrayify((NativeArray)obj);
		}
		return items;
	}

	public static Vector<String> findNames(ParseTree tree){
		final Vector<String> names = new Vector<String>();
		Visitor v = new Visitor(){
			@Override
			public final void visitLeaf(ParseTree.Leaf tree) {
			}
			@Override
			public final void visitInterior(ParseTree.Interior tree) {
				if (tree.label.equals("name")){
					// A name node's first child can be an Interior (its label is then taken as the
					// name) or a Leaf holding the name string.
					if (tree.children[0] instanceof ParseTree.Interior)
						names.add(((ParseTree.Interior)tree.children[0]).label);
					else names.add((String)((ParseTree.Leaf)tree.children[0]).val);
				}else if (tree.label.equals("dot"))
					names.add(doDot(tree));
			}
		};
		tree.treeVisit(v);
		return names;
	}

	/**
	 * Where are all the variables being defined?
	 */
	public static Vector<String> findVars(ParseTree tree){
		final Vector<String> vars = new Vector<String>();
		Visitor v = new Visitor(){
			@Override
			public final void visitLeaf(ParseTree.Leaf tree) {
			}
			@Override
			public final void visitInterior(ParseTree.Interior tree) {
				if (tree.label.equals("var")){
					// we have to find a bunch of definitions inside...
					Vector<String> vstrs = findSeq(tree.children[0]);
					// Marking the child seen makes treeVisit skip its subtree once, after which
					// the flag is cleared again.
					tree.children[0].seen = true;
					vars.addAll(vstrs);
				}
			}
		};
		tree.treeVisit(v);
		return vars;
	}

	public static Vector<String> findSeq(ParseTree tree){
		Vector<String> vars = new Vector<String>();
		Visitor v = new Visitor(){
			@Override
			public final void visitLeaf(ParseTree.Leaf tree) {
			}
			@Override
			public final void visitInterior(ParseTree.Interior tree) {
				if (tree.label.equals("seq")){

				}
			}
		};
		tree.treeVisit(v);
		return vars;
	}

	private static String doDot(ParseTree.Interior t){
		t.seen = true;
		StringBuffer sb = new StringBuffer();
		ParseTree.Interior t0 = (ParseTree.Interior)t.children[0];
		ParseTree.Leaf t1 = (ParseTree.Leaf)t.children[1];
		// A base that is neither a dot nor a name gives an empty prefix, so the result starts with
		// ".".
		String s = "";
		if (t0.label.equals("dot")) s = doDot(t0);
		else if (t0.label.equals("name"))
			s = (String)((ParseTree.Leaf)t0.children[0]).val;
		sb.append(s).append(".").append(t1.val);
		return sb.toString();
	}

	public String[] getNames(String code){
		ParseTree tree = parse(code);
		Vector<String> names = findNames(tree);
		return names.toArray(new String[0]);
	}

	public Collection<String> getBadNames(String code, Collection<String> known){
		ParseTree tree = parse(code);
		CheckTree ct = new CheckTree(tree, known);
		return ct.check();
	}

	public static void main(String[] args) {
		JSParser jp = new JSParser();
		ParseTree tree = jp.parse(code1);
		tree.printme(0);
		String[] names = findNames(tree).toArray(new String[0]);
		for (String nombre: names)
			System.out.println(nombre);
		System.out.println();
		CheckTree ct = new CheckTree(tree, new Vector<String>());
		Collection<String> badnames = ct.check();
		for (String badname: badnames)
			System.out.println(badname);
	}

	////////////// Abstract class ParseTree and implementing classes ////////////
	public static abstract class ParseTree{
		public boolean seen = false;
		public abstract void treeVisit(Visitor visitor);
		/**
		 * This is a static flag shared by all calls, so conversion is not reentrant or
		 * thread-safe.
		 */
		public static boolean doingFunc = false;
		public abstract void printme(int depth);
		/**
		 * Returns a ParseTree from nested object arrays, a tree, that 
		 * is parsed from some JS parser that makes a tree out of obscure
		 * arrays.
		 * @param arrayTree The array tree with weird identifiers and such.
		 */
		public static ParseTree toTree(Object arrayTree){
			if (!(arrayTree instanceof Object[])){ 
				return new Leaf(arrayTree);
			}
			Object[] objs = (Object[])arrayTree;
			// An empty array becomes an empty "seq" node with no children.
			if (objs.length == 0){ doingFunc = false; return new Interior("seq"); }
			Interior i;
			String s;
			int moffset = 1;
			int loffset = 1;  // label offset
			// A string head is used as the node label and is not made a child. Right after
			// "function" the next array's head is not read as a label, so the argument-name list
			// becomes a "seq" of leaves.
			if (objs[0] instanceof String && !doingFunc){
				s = (String)objs[0];
				if (s.equals("function")) 
					doingFunc = true;
			}else{
				if (doingFunc) doingFunc = false;
				s = "seq";
				loffset = moffset = 0;
			}
			ParseTree[] children = new ParseTree[objs.length - moffset];
			for (int i0=loffset; i0<objs.length; i0++){
				children[i0-moffset] = toTree(objs[i0]);
			}
			i = new Interior(s, children);
			return i;
		}

		public static class Interior extends ParseTree{
			public String label;
			public ParseTree[] children;

			public Interior(String label, ParseTree...children){
				this.label = label;
				this.children = children;
			}

			@Override
			public void treeVisit(Visitor visitor) {
				visitor.visitInterior(this);
				// A node flagged seen is visited itself but its children are skipped, and the flag
				// is reset so the next traversal descends normally.
				if (seen){ seen = false; return; }
				for (ParseTree tree : children)
					tree.treeVisit(visitor);
			}

			public void printme(int depth){
				for (int i=0; i<depth; i++) System.out.print(" ");
				System.out.println(label);
				for (ParseTree tree: children)
					tree.printme(depth+3);
			}
		}

		public static class Leaf extends ParseTree{
			public Object val;

			public Leaf(Object val){
				this.val = val;
			}

			@Override
			public void treeVisit(Visitor visitor) {
				visitor.visitLeaf(this);
			}

			@Override
			public void printme(int depth) {
				for (int i=0; i<depth; i++) System.out.print(" ");
				System.out.println(val);
			}
		}

	}
	///////////// end ParseTree class ///////////////

	public static abstract class Visitor{
		void visit(ParseTree tree){
			if (tree instanceof ParseTree.Leaf)
				visitLeaf((ParseTree.Leaf)tree);
			else visitInterior((ParseTree.Interior)tree);
		}
		abstract void visitLeaf(ParseTree.Leaf tree);
		abstract void visitInterior(ParseTree.Interior tree);
	}

	// List of types (from parse-js.js)
	//    "toplevel": "[statement]*",
	//    "string": "string",
	//    "num": "num",
	//    "name": "name", 
	//    "if": "&condition, body, else",
	//    "assign": "assoc, lvalue, rvalue",
	//    "new": "ctor, args",
	//    "switch": "expr, body",
	//    "case": "expr, body",
	//    "default": "body",
	//    "seq": "[expression]*", 
	//    "binary": "operator, lvalue, rvalue",
	//    "unary-prefix": "operator, expression",
	//    "unary-postfix": "operator, expression",
	//    "conditional": "condition, consequent, alternative",
	//    "try": "try, catch, finally",
	//    "defun": "name, argnames, statements",
	//    "function": "name, argnames, statements",
	//    "object": "[[name, lvalue]]",

	/**
	 * This class traverses our ParseTree, keeping track of the 
	 * local definitions along the way (so anything NOT local 
	 * that we find is bad, unless it's part of the "global" list, 
	 * which are the known macros).
	 *
	 */
	public static class CheckTree{
		private ParseTree top;
		private Collection<String> globals;
		private Stack<String> locals = new Stack<String>();

		public CheckTree(ParseTree top, Collection<String> goods){
			this.top = top;
			this.globals = unDot(goods);
		}

		private Collection<String> unDot(Collection<String> goods){
			HashSet<String> good = new HashSet<String>();
			for (String gud: goods){
				String s = gud;
				int index;
				// Only the part before the first dot is kept, so "antworld.AGENTS" allows the
				// whole "antworld" root.
				if ((index = s.indexOf('.')) >= 0)
					s = s.substring(0, index);
				good.add(s);
			}
			return good;
		}

		public HashSet<String> check(){
			HashSet<String> bad = new HashSet<String>();
			absEval(top, bad);
			return bad;
		}

		public void absEval(ParseTree[] branches, HashSet<String> bad){
			for (ParseTree branch: branches)
				absEval(branch, bad);
		}

		public void absEval(ParseTree tree, HashSet<String> bad){
			if (tree instanceof ParseTree.Leaf){
				if (!(((ParseTree.Leaf)tree).val instanceof String))
					return;
				String leaf = (String)((ParseTree.Leaf)tree).val;
				// Any string leaf that is not in scope is reported, and this includes literal
				// string values as well as names.
				if (!locals.contains(leaf) && !globals.contains(leaf))
					bad.add(leaf);
				return;
			}
			ParseTree.Interior interior = (ParseTree.Interior)tree;
			if (interior.label.equals("string"))
				return;
			else if (interior.label.equals("binary")){
				absEval(interior.children[1], bad);
				absEval(interior.children[2], bad);
			}else if (interior.label.equals("name") && interior.children.length > 0
					&& interior.children[0] instanceof ParseTree.Leaf
					&& ("true".equals(((ParseTree.Leaf)interior.children[0]).val)
						|| "false".equals(((ParseTree.Leaf)interior.children[0]).val)))
				return;
			else if (interior.label.equals("toplevel"))
				for (ParseTree branch:interior.children)
					absEval(branch, bad);
			else if (interior.label.equals("dot")){
				absEval(interior.children[0], bad);
			}else if (interior.label.equals("seq")){ // sequence
				// Names declared inside a sequence are popped when it ends, which gives them block
				// scope here.
				int localsize = locals.size(); // the current set of local variables
				for (ParseTree branch:interior.children)
					absEval(branch, bad);
				while (locals.size() > localsize)
					locals.pop();
			}else if (interior.label.equals("var")){
				ParseTree[] defvars = ((ParseTree.Interior)interior.children[0]).children;
				for (ParseTree defvar: defvars){ // definitions
					interior = (ParseTree.Interior)defvar;
					// The name is pushed before its initializer is checked, so "var x = x" reports
					// nothing.
					locals.push(interior.label);
					absEval(interior.children, bad);
				}
			}else if (interior.label.equals("function")){ // function
				// Format: {"function", "nombre", [arg0, arg1, ..., argN], [expr1, expr2, ..., exprN]}
				int localsize = locals.size();
				// Argument names are pushed before the body is checked, so the body can use them;
				// they are popped afterwards.
				for (ParseTree child: ((ParseTree.Interior)interior.children[1]).children){
					if (child instanceof ParseTree.Leaf){
						ParseTree.Leaf leafnode = (ParseTree.Leaf)child;
						if (leafnode.val instanceof String)
							locals.push((String)leafnode.val);
					}else absEval(child, bad);
				}
				absEval(interior.children[2], bad);
				while (locals.size() > localsize)
					locals.pop();
				// TODO: this doesn't catch functions
				// that use other local variables higher than them!
			}else{
				absEval(interior.children, bad);
			}
		}
	}
}
