/*
 * Parses JavaScript source with an Esprima script loaded into the shared Nashorn engine and
 * converts the script objects it returns into plain Java maps and arrays. Those are then wrapped
 * in a tree of TreeNode objects, each holding its type, parent and line/column span. The
 * constructor walks that tree three times, collecting identifiers (marked bound or free by
 * tracking parameters and var declarations per scope), literals and function nodes. Each list is
 * sorted from the end of the source toward the start, and the three are merged into one list
 * sorted the same way. The source is kept as per-line buffers so that replace, head and tail can
 * edit text at recorded positions, and current reassembles the edited text.
 */
package MIRITO.js;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

public class EsprimaParser1
{
    static String code0 = "var bingbong = function(a,b,c){return c.tickle + b.funfer + hoohah[a];}, tot = new Object({xxx: 3, yyy:4}), foob = function hurdygirdy(baz,boz,bizze,booze){var biz = 8; return biz+baz*bizze-booze}; var agents = antworld.AGENTS(biz); var key; for (var key in agents.n) tot += agents[key].food;tot/agents.length;";
    static String code1 = "var x = N, y = M; const z = Q;";
    static String code2 = "x = a[b]; y = c.d";
    static String code3 = "var foo = function(a,b){var c = (function(c, d){return c + e + d*d;})(a, a + c); return c}";
    static String code4 = "new Object({bazfaz: 'howdy doody', shmuggie: 'boogie'})";
    static String code5 = "'cols * RANDOM()'";
    static String code6 = "var signum = function(x) {return (x < 0) ? -y : (x > 0) ? z : 0; var y = 1;};";
    static String code7 = "var foo = 27; foo + 3;";

    /**
     * Sample inputs that main runs through the parser in order.
     */
    static String[] codes =
    { EsprimaParser1.code0, EsprimaParser1.code1, EsprimaParser1.code2, EsprimaParser1.code3, EsprimaParser1.code4,
            EsprimaParser1.code5, EsprimaParser1.code6, EsprimaParser1.code7 };
    /**
     * parse holds the script function that is called, and scope is the object passed to it as
     * this; both stay null if the lookups in the static block fail.
     */
    static ScriptObjectMirror parse;
    static ScriptObjectMirror scope;

    /**
     * A single engine shared by every instance, created when the class loads.
     */
    static public ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
    static
    {
        try
        {
            // Evaluated before the Esprima script so that whatever this compatibility script
            // defines already exists when that script runs.
            engine.eval("load(\"nashorn:mozilla_compat.js\")");
            // A relative resource name, so it is resolved against this class's package directory.
            InputStream stream = EsprimaParser1.class.getResourceAsStream("resources/esprima1.js");
            InputStreamReader reader = new InputStreamReader(stream);
            engine.eval(reader);
        } catch (ScriptException error)
        {
            error.printStackTrace();
        }
        // Runs even if loading failed; a failed lookup leaves the static fields null, and parse
        // then throws on its first call.
        try
        {
            parse = (ScriptObjectMirror) engine.eval("root.esprima.parse1");
            scope = (ScriptObjectMirror) engine.eval("root.esprima");
        } catch (ScriptException error)
        {
            error.printStackTrace();
        }
    }

    private String code = null;
    private TreeNode ast = null;
    private Vector<NameEntry> names = new Vector<NameEntry>();
    private Vector<LiteralEntry> literals = new Vector<LiteralEntry>();
    private Vector<FunctionEntry> functions = new Vector<FunctionEntry>();
    private Vector<TreeEntry> entries = new Vector<TreeEntry>();
    /**
     * One buffer per source line; every line but the last keeps its newline, so concatenating the
     * buffers reproduces the text. Edits index them by the 1-based line from the AST and by its
     * 0-based column.
     */
    private StringBuffer[] lines;

    /**
     * A collected AST node with its span and key, where the key is the property name under which
     * the node was found in its parent, or "Top", "body" or "init".
     */
    public abstract static class TreeEntry implements Comparable<TreeEntry>
    {
        String key;
        int lstart;
        int lend;
        int cstart;
        int cend;
        TreeNode node;

        public TreeEntry(int lstart, int lend, int cstart, int cend, String key, TreeNode node)
        {
            this.lstart = lstart;
            this.lend = lend;
            this.cstart = cstart;
            this.cend = cend;
            this.key = key;
            this.node = node;
        }

        /**
         * This is for Arrays.sort(...). we reverse the sort order because
         * we have to do the replacements from end to start.
         */
        @Override
        public int compareTo(TreeEntry other)
        {
            if (this.lend > other.lend) return -1;
            if (this.lend < other.lend) return 1;
            if (this.cend > other.cend) return -1;
            if (this.cend < other.cend) return 1;
            return 0;
        }

        public String getKey()
        {
            return key;
        }

        public TreeNode getNode()
        {
            return node;
        }

        @Override
        public String toString()
        {
            return String.format("[ls:%d le:%d cs:%d ce:%d, k: %s]", lstart, lend, cstart, cend, key);
        }
    }

    public static class NameEntry extends TreeEntry
    {
        public String name;
        /**
         * True when the name was a parameter or a declared variable in the locals set at the
         * moment the identifier was visited.
         */
        public boolean bound;

        public NameEntry(String name, int lstart, int lend, int cstart, int cend, String key, TreeNode node,
                boolean bound)
        {
            super(lstart, lend, cstart, cend, key, node);
            this.name = name;
            this.bound = bound;
        }

        public String getName()
        {
            return name;
        }

        public boolean isBound()
        {
            return bound;
        }

        @Override
        public String toString()
        {
            return String.format("[%s: ls:%d le:%d cs:%d ce:%d, k: %s, %s]", name, lstart, lend, cstart, cend, key,
                    bound ? "bound" : "free");
        }
    }

    public static class LiteralEntry extends TreeEntry
    {
        public String literal;

        public LiteralEntry(String literal, int lstart, int lend, int cstart, int cend, String key, TreeNode node)
        {
            super(lstart, lend, cstart, cend, key, node);
            this.literal = literal;
        }

        public String getLiteral()
        {
            return literal;
        }

        @Override
        public String toString()
        {
            return String.format("[%s: ls:%d le: %d cs:%d ce:%d, k: %s]", literal, lstart, lend, cstart, cend, key);
        }
    }

    public static class FunctionEntry extends TreeEntry
    {
        public FunctionEntry(int lstart, int lend, int cstart, int cend, String key, TreeNode node)
        {
            super(lstart, lend, cstart, cend, key, node);
        }
    }

    /**
     * Stores the node's properties, except type and loc, as map entries. Child maps that have a
     * type key become TreeNodes pointing back to this node as parent. Other maps are kept as they
     * are.
     */
    public static class TreeNode extends HashMap<String, Object>
    {
        String type;
        TreeNode parent = null;
        int lineStart;
        int lineEnd;
        int colStart;
        int colEnd;

        public TreeNode(Map<String, Object> tree)
        {
            this(tree, null);
        }

        /**
         * The map must carry loc with start and end line and column; without loc, the lookup of
         * start throws a NullPointerException.
         */
        public TreeNode(Map<String, Object> tree, TreeNode parent)
        {
            this.parent = parent;
            type = (String) tree.get("type");
            Map<String, Object> loc = (Map) tree.get("loc");
            Map<String, Object> start = (Map) loc.get("start");
            Map<String, Object> end = (Map) loc.get("end");
            lineStart = ((Number) start.get("line")).intValue();
            lineEnd = ((Number) end.get("line")).intValue();
            colStart = ((Number) start.get("column")).intValue();
            colEnd = ((Number) end.get("column")).intValue();
            buildNode(tree);
        }

        public void buildNode(Map<String, Object> tree)
        {
            for (String key : tree.keySet())
            {
                if (key.equals("type") || key.equals("loc")) continue;
                Object value = tree.get(key);
                if (value instanceof Map)
                {
                    Map<String, Object> subTree = (Map<String, Object>) value;
                    if (subTree.keySet().contains("type"))
                    {
                        put(key, new TreeNode(subTree, this));
                    } else
                    {
                        put(key, subTree);
                    }
                } else if (value instanceof Object[])
                {
                    put(key, buildArray((Object[]) value));
                } else
                {
                    put(key, value);
                }
            }
        }

        public TreeNode getParent()
        {
            return parent;
        }

        public String getType()
        {
            return type;
        }

        /**
         * Nested arrays are converted recursively, and each element node gets this node, the owner
         * of the array, as its parent. Null elements stay null.
         */
        public Object[] buildArray(Object[] array)
        {
            Object[] result = new Object[array.length];
            for (int i = 0; i < array.length; i++)
            {
                Object item = array[i];
                if (item instanceof Map)
                {
                    Map<String, Object> map = (Map) item;
                    result[i] = (map.keySet().contains("type") ? new TreeNode(map, this) : map);
                } else if (item instanceof Object[])
                {
                    result[i] = buildArray((Object[]) item);
                } else
                {
                    result[i] = item;
                }
            }
            return result;
        }

        /**
         * Prints the whole subtree recursively, listing array elements as key[i]/value. Key order
         * follows the HashMap and is not fixed.
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("[%s: ", type));
            for (String k : keySet())
            {
                Object o = get(k);
                if (o instanceof Object[])
                {
                    int i = 0;
                    for (Object i0 : (Object[]) o)
                    {
                        sb.append(String.format("%s[%d]/%s ", k, i++, i0));
                    }
                } else
                {
                    sb.append(String.format("%s/%s ", k, o));
                }
            }
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * The script function is called with scope as this. The cast assumes the parser returns an
     * object, not an array.
     */
    public Map<String, Object> parse(String code)
    {
        Object tree = parse.call(scope, code);
        return (Map<String, Object>) toJava(tree);
    }

    /**
     * Makes a deep copy: script arrays become Object[] with converted elements, other script
     * objects become HashMaps, and non-mirror values such as strings, numbers, booleans and null
     * pass through unchanged.
     */
    private Object toJava(Object o)
    {
        if (!(o instanceof ScriptObjectMirror)) return o;
        ScriptObjectMirror som = (ScriptObjectMirror) o;
        if (som.isArray())
        {
            Object[] array = som.values().toArray();
            for (int i = 0; i < array.length; i++)
            {
                array[i] = toJava(array[i]);
            }
            return array;
        }
        Map<String, Object> result = new HashMap<String, Object>();
        for (Object key : som.keySet())
        {
            Object o1 = som.get(key);
            result.put((String) key, toJava(o1));
        }
        return result;
    }

    public EsprimaParser1(String code)
    {
        this.code = code;
        String[] lineArray = code.split("\n");
        lines = new StringBuffer[lineArray.length];
        for (int i = 0; i < lines.length; i++)
        {
            lines[i] = new StringBuffer(lineArray[i] + (i < lines.length - 1 ? "\n" : ""));
        }
        // The order here matters: the text buffers must exist before any edit, and each list is
        // sorted before being merged.
        ast = new TreeNode(parse(code));
        findNames(ast);
        // The list is sorted through a TreeEntry array, and the cast back to NameEntry[] succeeds
        // because the array was created with that runtime type.
        TreeEntry[] treeArray = names.toArray(new NameEntry[0]);
        Arrays.sort(treeArray);
        names.clear();
        names.addAll(Arrays.asList((NameEntry[]) treeArray));
        findLiterals(ast);
        treeArray = literals.toArray(new LiteralEntry[0]);
        Arrays.sort(treeArray);
        literals.clear();
        literals.addAll(Arrays.asList((LiteralEntry[]) treeArray));
        findFunctions(ast);
        treeArray = functions.toArray(new FunctionEntry[0]);
        Arrays.sort(treeArray);
        functions.clear();
        functions.addAll(Arrays.asList((FunctionEntry[]) treeArray));
        Vector<TreeEntry> allNodes = new Vector<TreeEntry>();
        allNodes.addAll(names);
        allNodes.addAll(literals);
        allNodes.addAll(functions);
        // The merged list is sorted again so that all kinds interleave from end to start. Because
        // the sort is stable, on tied end positions names come before literals, and literals
        // before functions.
        treeArray = allNodes.toArray(new TreeEntry[0]);
        Arrays.sort(treeArray);
        entries.clear();
        entries.addAll(Arrays.asList(treeArray));
    }

    @Override
    public String toString()
    {
        return ast.toString();
    }

    public void findNames(TreeNode node)
    {
        // Scanning starts with an empty set of locals and the key "Top".
        findNames(node, "Top", new HashSet<String>());
    }

    private void findNames(TreeNode node, String prev, Collection<String> locals)
    {
        if (node == null) return;
        if (node.type == null)
        {
        } else if (node.type.equals("Identifier"))
        {
            // An identifier is recorded under the key it was reached by, and nothing below it is
            // visited. For code2, the d in c.d is recorded with the key "property" and as free.
            String name = (String) node.get("name");
            boolean bound = locals.contains(name);
            names.add(new NameEntry(name, node.lineStart, node.lineEnd, node.colStart, node.colEnd, prev, node, bound));
            return;
        } else if (node.type.equals("FunctionExpression") || node.type.equals("FunctionDeclaration"))
        {
            // The function's scope is a copy of the outer locals plus the parameter names, so
            // parameters stay bound only inside the body. The parameters and the function's own id
            // are never visited, so they never appear in names. Parameters are assumed to be plain
            // identifiers with a name.
            Set<String> newLocals = new HashSet<String>();
            newLocals.addAll(locals);
            for (Object o : (Object[]) node.get("params"))
            {
                TreeNode variable = (TreeNode) o;
                newLocals.add((String) variable.get("name"));
            }
            TreeNode b = (TreeNode) node.get("body");
            prev = "body";
            node = b;
            locals = newLocals;
            // the body is examined like any other node, with the parameters bound
            findNames(node, prev, locals);
            return;
        } else if (node.type.equals("VariableDeclarator"))
        {
            // The initializer is scanned before the name is declared, so in var x = x the
            // right-hand x is free unless x was declared earlier. The declared name goes into the
            // shared locals set that was passed in, so later siblings and nested scopes see it as
            // bound. The id itself is not recorded.
            TreeNode n = (TreeNode) node.get("init");
            findNames(n, "init", locals);
            TreeNode v = (TreeNode) node.get("id");
            String n1 = (String) v.get("name");
            locals.add(n1);
            return;
        } else if (node.type.equals("BlockStatement") || node.type.equals("Program"))
        {
            Set<String> newLocals = new HashSet<String>();
            newLocals.addAll(locals);
            // Two passes: every variable declaration in the statement list is scanned first, then
            // the remaining statements. For code6, var y = 1 comes after the return, yet y in the
            // return expression is still bound, while z stays free. A declaration's initializer
            // sees only names declared by earlier declarations in the list and names from outer
            // scopes.
            Object[] statements = (Object[]) node.get("body");
            Vector<TreeNode> nodes = new Vector<TreeNode>();
            nodes.addAll((Collection) Arrays.asList(statements));
            Iterator<TreeNode> it = nodes.iterator();
            while (it.hasNext())
            {
                TreeNode no = it.next();
                if (no.type == null) continue;
                if (!no.type.equals("VariableDeclaration")) continue;
                findNames(no, "body", locals);
                it.remove();
            }
            for (Object st : nodes)
            {
                TreeNode n = (TreeNode) st;
                findNames(n, "body", locals);
            }
            return;
        }
        // For any other node type, every child node and array element is visited with its property
        // name as the key. Null array elements are absorbed by the null check at the top.
        for (String key : node.keySet())
        {
            Object child = node.get(key);
            if (child instanceof TreeNode)
            {
                findNames((TreeNode) child, key, locals);
            } else if (child instanceof Object[])
            {
                for (Object o : (Object[]) child)
                {
                    findNames((TreeNode) o, key, locals);
                }
            }
        }
    }

    public void findLiterals(TreeNode node)
    {
        findLiterals(node, "Top");
    }

    private void findLiterals(TreeNode node, String prev)
    {
        // The raw source text is stored, so a string literal keeps its quotes; for example, 'howdy
        // doody' is recorded with them. Nothing below a literal is visited.
        if (node.type != null && node.type.equals("Literal"))
        {
            String literal = node.get("raw").toString();
            literals.add(new LiteralEntry(literal, node.lineStart, node.lineEnd, node.colStart, node.colEnd, prev, node));
            return;
        }
        for (String key : node.keySet())
        {
            Object child = node.get(key);
            if (child instanceof TreeNode)
            {
                findLiterals((TreeNode) child, key);
            } else if (child instanceof Object[])
            {
                for (Object o : (Object[]) child)
                {
                    if (o instanceof TreeNode) findLiterals((TreeNode) o, key);
                }
            }
        }
    }

    public void findFunctions(TreeNode node)
    {
        findFunctions(node, "Top");
    }

    private void findFunctions(TreeNode node, String prev)
    {
        // The function node is recorded, and only its body is searched, so nested functions are
        // found but nothing in the parameters is. For code3, the outer function is recorded under
        // "init", and the inner function that is called at once is recorded under "callee".
        if (node.type != null && (node.type.equals("FunctionDeclaration") || node.type.equals("FunctionExpression")))
        {
            functions.add(new FunctionEntry(node.lineStart, node.lineEnd, node.colStart, node.colEnd, prev, node));
            findFunctions((TreeNode) node.get("body"), "FunctionDeclaration");
            return;
        }
        for (String key : node.keySet())
        {
            Object child = node.get(key);
            if (child instanceof TreeNode)
            {
                findFunctions((TreeNode) child, key);
            } else if (child instanceof Object[])
            {
                for (Object o : (Object[]) child)
                {
                    if (o instanceof TreeNode) findFunctions((TreeNode) o, key);
                }
            }
        }
    }

    public String current()
    {
        // There is always at least one buffer, because splitting any string yields at least one
        // element.
        StringBuffer sb = new StringBuffer(lines[0].toString());
        for (int i = 1; i < lines.length; i++)
        {
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    public String replace(TreeEntry entry, String replace)
    {
        // Assumes the entry starts and ends on the same line, because cend is applied to the start
        // line. Positions refer to the unedited text, so several edits must run from the end
        // backward, as the sorted lists do. On "x = y", replacing x (columns 0 to 1) with foo
        // moves y from column 4 to 6.
        lines[entry.lstart - 1].replace(entry.cstart, entry.cend, replace);
        return current();
    }

    public String head(TreeNode node, String head)
    {
        // Inserts at the node's start, so text already at that column moves right.
        lines[node.lineStart - 1].insert(node.colStart, head);
        return current();
    }

    public String tail(TreeEntry entry, String tail)
    {
        // Inserts at the entry's end column on its end line.
        lines[entry.lend - 1].insert(entry.cend, tail);
        return current();
    }

    public String replace(String name, String replacement)
    {
        // The filtered entries keep the end-to-start order of names, so several replacements on
        // one line don't shift each other. Bound and free occurrences are replaced alike, and so
        // are property names.
        Vector<NameEntry> relevant = filter(name);
        for (NameEntry entry : relevant)
        {
            lines[entry.lstart - 1].replace(entry.cstart, entry.cend, replacement);
        }
        return current();
    }

    public Vector<NameEntry> filter(String name)
    {
        Vector<NameEntry> result = new Vector<NameEntry>();
        for (NameEntry entry : names)
        {
            if (entry.name.equals(name)) result.add(entry);
        }
        return result;
    }

    /**
     * Returns the live list, so changes made through it affect filter and replace(String, String).
     */
    public Vector<NameEntry> getNames()
    {
        return names;
    }

    public Vector<LiteralEntry> getLiterals()
    {
        return literals;
    }

    public Vector<FunctionEntry> getFunctions()
    {
        return functions;
    }

    public Vector<TreeEntry> getEntries()
    {
        return entries;
    }

    public String getCode()
    {
        return code;
    }

    public TreeNode getAst()
    {
        return ast;
    }

    public static void main(String[] args)
    {
        // For each sample, prints the AST and then every collected name entry.
        for (String code : codes)
        {
            EsprimaParser1 parser = new EsprimaParser1(code);
            System.out.println(parser);
            for (NameEntry entry : parser.getNames())
            {
                System.out.println(entry);
            }
            System.out.println();
        }
    }
}
