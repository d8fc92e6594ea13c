/*
 * Generates a histogram script and wraps it in a code-chip element, and also reports hardware and
 * OS details. Callers use the seven-argument constructor, put "StateSize" and "StateBot" into
 * properties as integer strings, then call buildElements. buildElements parses those two values,
 * formats SCRIPT_TEMPLATE with the bounds and one output assignment per bucket, and returns the
 * script element and the chip built around it. The generated script counts how many values of fn
 * over a component land in each integer bucket from StateBot up to, but not including, StateBot +
 * StateSize. The static helpers share no state with the builder.
 */
package nova.auth;

import com.license4j.HardwareID;

import java.util.HashMap;

import nova.migrate.nova2.ScriptElement;
import nova.util.OSUtils;

public class HistogramScriptFactory {

    /**
     * Arguments are taken in this order: bucket count, lower bound, exclusive upper bound, then
     * lower and upper again for the second branch, then the output lines for %s. The explicit %2$d
     * does not advance the ordinary argument counter, so it always reuses the lower bound as the
     * index offset. For example, with StateSize 4 and StateBot 10, the value 12 passes 12 >= 10 &&
     * 12 < 14 and increments bucket[2].
     */
    private static final String SCRIPT_TEMPLATE = "var bucket = [];\n" +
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
     * The name uses at least two zero-padded digits and the index is plain, so position 3 gives "
     * Out_03 = bucket[3];".
     */
    private static final String OUTPUT_LINE_FORMAT = "   Out_%02d = bucket[%d];\n";

    public HashMap<String, String> properties;
    public String elementName;
    public String elementDescription;
    public String scriptBody;
    public Integer elementId;
    public Integer rangeMin;
    public Integer rangeMax;
    public Integer rangeStart;
    public Integer rangeEnd;
    public Integer stateSize;
    public Integer stateBot;

    public HistogramScriptFactory() {}

    /**
     * Tries four license4j sources in a fixed order and keeps the first non-null result. It
     * returns null only if every source yields null.
     */
    public static String getHardwareId() {
        String hardwareId;
        hardwareId = HardwareID.getHardwareIDFromVolumeSerialNumber();
        if (hardwareId == null) {
            hardwareId = HardwareID.getHardwareIDFromEthernetAddress();
        }
        if (hardwareId == null) {
            hardwareId = HardwareID.getHardwareIDFromHDDSerial();
        }
        if (hardwareId == null) {
            hardwareId = HardwareID.getHardwareIDFromHostName();
        }
        return hardwareId;
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getOsVersion() {
        return System.getProperty("os.version");
    }

    /**
     * Returns null for any OS that OSUtils does not report as Mac, Windows or Linux.
     */
    public static String getOsFamily() {
        if (OSUtils.isMac()) {
            return "MacOS";
        } else if (OSUtils.isWindows()) {
            return "Windows";
        } else if (OSUtils.isLinux()) {
            return "Linux";
        } else {
            return null;
        }
    }

    /**
     * Joins language and country, for example "en_US". A missing property shows up as the text
     * "null", because string concatenation turns null into "null".
     */
    public static String getLocale()
    { return System.getProperty("user.language") + "_" + System.getProperty("user.country"); }

    private static void printSystemInfo() {
        System.out.println(getHardwareId());
        System.out.println(System.getProperty("os.name"));
        System.out.println(System.getProperty("os.version"));
        System.out.println(getLocale());
    }

    // min and max are accepted but not stored
    public HistogramScriptFactory(int id, String name, String description, int min, int max, int start, int end) {
        properties = new HashMap<>();
        elementId = id;
        elementName = name;
        elementDescription = description;
        rangeStart = start;
        rangeEnd = end;
    }

    /**
     * properties must hold "StateSize" and "StateBot". A missing key makes parseInt fail with
     * NumberFormatException. The no-argument constructor leaves properties null, so this call
     * needs the seven-argument constructor.
     */
    public ScriptElement[] buildElements() {

        stateSize = Integer.parseInt(properties.get("StateSize"));
        stateBot = Integer.parseInt(properties.get("StateBot"));
        properties.get("source");

        String fnName = "fn";
        // The declared outputs list one name per bucket.
        String outputs = "";
        String additionalArgs = "";

        StringBuffer scriptBuffer = new StringBuffer();
        // Builds the assignment lines and the space-separated output list together, so bucket i
        // always maps to Out_i. With StateSize 3 the list is "Out_00 Out_01 Out_02". A StateSize
        // of zero or less leaves both strings empty.
        for (int pos = 0; pos < stateSize; pos++) {
            scriptBuffer.append(String.format(OUTPUT_LINE_FORMAT, pos, pos));
            outputs += (pos == 0 ? "" : " ") + String.format("Out_%02d", pos);
        }
        String outputLines = scriptBuffer.toString();

        String script = String.format(SCRIPT_TEMPLATE, stateSize, stateBot, stateBot + stateSize,
                stateBot, stateBot + stateSize, outputLines);
        ScriptElement.CodeModelElement scriptElement1 = new ScriptElement.CodeModelElement(elementName, fnName, outputs, additionalArgs, script,
                true, true);
        // The chip takes the range bounds as strings and references scriptElement1, so both
        // returned elements describe the same script.
        ScriptElement.CodeChipElement codeChip = new ScriptElement.CodeChipElement(elementId, elementName, elementDescription, rangeStart.toString(), rangeEnd.toString(),
                scriptElement1, true);

        return new ScriptElement[] { scriptElement1, codeChip };
    }


    /**
     * Produces the same script element as buildElements but without the chip. It does not parse
     * properties, so stateSize and stateBot must already be set by an earlier buildElements call.
     */
    private ScriptElement.CodeModelElement buildHistogramElement() {
        String fnName = "fn";
        String outputs = "";
        String additionalArgs = "";

        StringBuffer buffer = new StringBuffer();
        for (int pos = 0; pos < stateSize; pos++) {
            buffer.append(String.format(OUTPUT_LINE_FORMAT, pos, pos));
            outputs += (pos == 0 ? "" : " ") + String.format("Out_%02d", pos);
        }
        String outputLines = buffer.toString();

        String script = String.format(SCRIPT_TEMPLATE, stateSize, stateBot, stateBot + stateSize,
                stateBot, stateBot + stateSize, outputLines);
        return new ScriptElement.CodeModelElement(elementName, fnName, outputs, additionalArgs, script,
                true, true);
    }
}
