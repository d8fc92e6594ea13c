/*
 * Loads macro definitions from a JSON array and rewrites script text with them. Each definition
 * becomes a MacDefSymbol or a MacDefFunc, depending on its argument count. JSMac.expand and
 * sexpand run every definition over the program in list order. Each definition in turn runs over
 * each of its keys, so the output of one key feeds the next. expand works on the raw text: symbol
 * keys match whitespace-separated tokens and function keys match a regular expression. sexpand
 * finds names and calls through EsprimaParser and replaces those nodes.
 */
package nova.js;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Macro definitions read from JSON (resources/mac.json by default) and
 * expanded in scripts, either textually (expand) or through the
 * EsprimaParser (sexpand).
 */
public class JSMac {
	public ArrayList<MacDef> defs = new ArrayList<MacDef>();
	public static JSMac mymac;
	static{
		try{
			// Built once when the class loads; if reading the resource throws IOException, the
			// trace is printed and mymac stays null.
			mymac = new JSMac(JSMac.class.getResourceAsStream("resources/mac.json"));
		}catch (IOException e){
			e.printStackTrace();
		}
	}
	public JSMac(Collection<MacDef> macros){
		defs.addAll(macros);
	}

	public JSMac(InputStream inp) throws IOException{
		BufferedReader br = new BufferedReader(new InputStreamReader(inp));
		StringBuffer sb = new StringBuffer();
		String s;
		while ((s = br.readLine()) != null)
			sb.append(s).append("\n");
		br.close();
		init(sb.toString());
	}

	public JSMac(String macros) {
		init(macros);
	}

	public void init(String macros){
		int index;
		// Any text before the first '[' is dropped so that JSONArray gets only the array; when '['
		// is already at index 0, or absent, the string is left as is.
		if ((index = macros.indexOf("[")) > 0) macros = macros.substring(index);
		JSONArray jar = new JSONArray(macros);
		for (int i = 0; i < jar.length(); i++)
			defs.add(jsonToJavaDef(jar.getJSONObject(i)));
	}

	private MacDef jsonToJavaDef(JSONObject jo){
		// A missing "args" becomes 0, which makes create build a symbol macro; a missing "keys"
		// passes null, and the MacDef constructor then uses the id as the only key.
		return MacDef.create(jo.getString("id"),
				jo.getString("expansion"),
				jo.keySet().contains("args") ? jo.getInt("args") : 0,
						jo.keySet().contains("keys") ? jsonToJavaStringArray(jo.getJSONArray("keys")) : null);
	}

	private String[] jsonToJavaStringArray(JSONArray strar){
		String[] strings = new String[strar.length()];
		for (int i = 0; i<strar.length(); i++)
			strings[i] = (String)strar.get(i);
		return strings;
	}

	public String expand(String prog) {
		for (MacDef def: defs)
			prog = def.expand(prog);
		return prog;
	}

	public String sexpand(String prog) {
		for (MacDef def: defs)
			prog = def.sexpand(prog);
		return prog;
	}

	////////////// Test Main ////////////////
	public static void main(String[] args) throws IOException {
		ArrayList<MacDef> defs = new ArrayList<MacDef>();
		defs.add(MacDef.create("howdy", "($0doody+100)", new String[]{"howdy", "stinky"}));
		defs.add(MacDef.create("barfoo", "($1+$2+$3)", 3, new String[0]));
		System.out.println(mymac.sexpand("DELAYM(foo, bar, baz)"));
	}

	////////////// Abstract class for macro definitions ////////////////

	static abstract public class MacDef{

		final static protected String delim = " \t\n\r\f";
		protected String id, expansion;
		protected String[] keys = null;
		protected abstract String expand(String key, String prog);
		protected abstract String sexpand(String key, String prog);

		public MacDef(String id, String expansion, String[] keys){
			this.id = id;
			this.expansion = expansion;
			// With no keys, the macro is looked up by its own id, so a definition always has at
			// least one key.
			if (keys == null || keys.length == 0)
				keys = new String[]{id};
			this.keys = keys;
		}

		public static MacDef create(String id, String expansion, int args, String... keys){
			if (args > 0)
				return new MacDefFunc(id, expansion, args, keys);
			else return new MacDefSymbol(id, expansion, keys);
		}

		public static MacDef create(String id, String expansion, String... keys){
			return new MacDefSymbol(id, expansion, keys);
		}

		public static MacDef create(String id, String expansion){
			return new MacDefSymbol(id, expansion, new String[0]);
		}

		public String expand(String prog){
			for (String key : keys)
				prog = expand(key, prog);
			return prog;
		}

		public String sexpand(String prog){
			for (String key : keys)
				prog = sexpand(key, prog);
			return prog;
		}

		////////////// Implements symbol macros (e.g. "howdy") ////////////////
		public static class MacDefSymbol extends MacDef{
			private MacDefSymbol(String id, String expansion, String... keys) {
				super(id, expansion, keys);
			}

			public String toString(){
				return String.format("{%s, \"%s\"}", id, expansion);
			}

			public String expand(String key, String prog){
				// $0 in the expansion becomes the matched key, e.g. "($0doody+100)" with key
				// "howdy" gives "(howdydoody+100)".
				String exp = expansion.replaceAll("\\$0", key);
				// Delimiters come back as tokens so whitespace is copied unchanged; only a token
				// exactly equal to the key is replaced, so "howdy;" stays as is.
				StringTokenizer st = new StringTokenizer(prog, delim, true);
				StringBuffer sb = new StringBuffer();
				while (st.hasMoreTokens()){
					String s = st.nextToken();
					if (delim.contains(s))
						sb.append(s);
					else if (key.equals(s)) sb.append(exp);
					else sb.append(s);
				}
				return sb.toString();
			}

			@Override
			protected String sexpand(String key, String prog) {
				String exp = expansion.replaceAll("\\$0", key);
				EsprimaParser ep = new EsprimaParser(prog, true);
				for (EsprimaParser.NameEntry name: ep.getNames())
					if (name.getName().equals(key))	prog = ep.replace(name.getNode(), exp);
				return prog;
			}
		}
		////////////// Implements function macros (e.g. "howdy(1,2,3)")////////////////

		public static class MacDefFunc extends MacDef{

			/**
			 * Group 1 is the text between "key(" and the first ')' after it.
			 */
			final public static String fmt = "%s\\((.*?)\\)";
			private int args = 0;

			private MacDefFunc(String id, String expansion, int args, String... keys) {
				super(id, expansion, keys);
				this.args = args;
			}

			public String toString(){
				return String.format("{%s, %d, \"%s\"}", id, args, expansion);
			}

			public String expand(String key, String prog){
				Pattern pattern = Pattern.compile(String.format(fmt, key));
				StringBuffer sb = new StringBuffer();
				Matcher m = pattern.matcher(prog);
				while (m.find()){
					// The key is put in front of the argument text before splitting on commas, so
					// index 0 holds the key and $1 onward hold the arguments.
					m.appendReplacement(sb, Matcher.quoteReplacement(specialize((key+","+m.group(1)).split(","))));
					// Matching starts again on the text after the match, so an expansion that
					// contains the key is not scanned again.
					prog = prog.substring(m.end());
					m = pattern.matcher(prog);
				}
				sb.append(prog);
				return sb.toString();
			}

			public String specialize(String[] parms){
				String result = expansion;
				// Placeholders $0 to $args are filled in order, and missing arguments become empty
				// strings. E.g. "($1+$2+$3)" with args 3 and parms {"barfoo","a"," b","c"} gives
				// "(a+b+c)".
				for (int i=0; i<=args; i++)
					result = result.replaceAll("\\$" + i, Matcher.quoteReplacement((i<parms.length ? parms[i] : "").trim()));
				return result;
			}

			@Override
			protected String sexpand(String fdef, String prog) {
				EsprimaParser ep = new EsprimaParser(prog, true);
				for (EsprimaParser.CallExpEntry call: ep.getCalls()){
					if (call.callee.type.equals("Identifier") && 
							call.callee.get("name").equals(fdef)){
						EsprimaParser.TreeNode[] args = call.args;
						String[] parms = new String[args.length+1];
						parms[0] = fdef;
						for (int i=0; i<args.length; i++)
							parms[i+1] = ep.toString(args[i]);
						// Only the first matching call is replaced; the call below parses the
						// rewritten program again to find the next call, and it stops when no
						// Identifier callee has this name.
						prog = ep.replace(call, specialize(parms));
						return sexpand(fdef, prog);
					}
				}
				return prog;
			}
		}
	}
}
