/*
 * Turns one table-based element into a generated code model and a code chip that uses it. The
 * element is described by the constructor fields plus the StateSize, StateBot and source entries
 * of properties. build reads those properties, so they must be filled in first. buildCodeModel
 * then fills the body template with the counted range and one output assignment per bucket.
 */
package nova.mac.migrate.nova2;

import java.util.HashMap;

public class TabToCodeChip {

	/**
	 * Format arguments fill the plain %d and %s in order, while each %2$d reuses the second
	 * argument, the lowest counted value, to shift a value into its bucket index.
	 */
	static private final String body = "var bucket = [];\n" + 
		"for (var i = 0; i < %d; i++) bucket[i] = 0;\n" +
		"var comp= fn._comp_;\n" + 
		"if (comp != null) {\n" + 
		"  \tif (comp.isa(\"CellMatrix\")) {\n" + 
		"     var rows = comp.rows;\n" + 
		"     var cols = comp.cols;\n" + 
		"     for (var i = 0; i < rows; i++) {\n" + 
		"        for (var j = 0; j < cols; j++) {\n" + 
		"            var val = fn(i, j);\n" + 
		"            if (val >= %d && val < %d)\n" +  
		"                 bucket[val - %2$d]++;\n" + 
		"        }\n" + 
		"      }\n" + 
		"   } else if (comp.isa(\"AgentVector\")) {\n" + 
		"     var count = comp.count;\n" + 
		"     for (var i = 0; i < count; i++) {\n" + 
		"        var val = fn(i, j);\n" + 
		"        if (val >= %d && val < %d)\n" + 
		"             bucket[val - %2$d]++;\n" + 
		"     }\n" + 
		"   }\n" +
		"%s" +
		"}";
	
	/**
	 * For i equal to 3 this yields the line Out_03 = bucket[3];.
	 */
	static private final String outTemplate = "   Out_%02d = bucket[%d];\n";
	
	public HashMap<String, String> properties;
	
	public String base;
	public String source;
	public Integer size;
	public Integer sbase;
	public Integer id;
	public Integer x;
	public Integer y;
	public String seqNo;
	
	public Integer inputs;
	public Integer outputs;


	public TabToCodeChip(int id, String base, String seqNo,
			String source, int inputs, int outputs, int x, int y) {
		properties = new HashMap<String, String>();
		this.id = id;
		this.base = base;
		this.seqNo = seqNo;
		this.inputs = inputs;
		this.outputs = outputs;
		this.x = x;
		this.y = y;
	}



	public ScriptElement[] build () {
		// parseInt throws NumberFormatException when either property is missing or not an integer.
		size = Integer.parseInt(properties.get("StateSize"));
		sbase = Integer.parseInt(properties.get("StateBot"));
		source = properties.get("source");
		ScriptElement.CodeModel cm = buildCodeModel();
		ScriptElement.CodeChip cc = new ScriptElement.CodeChip(id, base, seqNo, x.toString(), y.toString(), cm, true);
		// The code model comes first, followed by the chip that refers to it.
		return new ScriptElement[] {cm, cc};
	}
	
	private ScriptElement.CodeModel buildCodeModel() {
		String parmName = "fn";
		String outparms = "";
		String desc = "";
		StringBuffer outSnippet = new StringBuffer();
		for (int i = 0; i < size; i++) {
			outSnippet.append(String.format(outTemplate, i, i));
			// For size 3, outparms becomes Out_00 Out_01 Out_02, the same names that outSnippet
			// assigns.
			outparms += (i == 0 ? "" : " ") + String.format("Out_%02d", i);
		}
		// For sbase 2 and size 3 the range test is val >= 2 && val < 5, while bucket indexes are
		// val - 2.
		String excPart = String.format(body,
			size, sbase, sbase + size, sbase, sbase + size, outSnippet.toString());
		return new ScriptElement.CodeModel(base, parmName, outparms, desc, excPart, true, true);
	}
}
