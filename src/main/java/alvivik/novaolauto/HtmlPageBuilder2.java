/*
 * Builds, once in the constructor, the full text of an HTML page that loads a simulation's JSON
 * and script files along with the chart and plugin assets its components need. The constructor
 * checks which component lists are non-empty and resolves each kind to asset names. Chart kinds go
 * through two static lookup maps, while plugins use a folder-per-class path. The names are
 * collected in sets, then emitted with fixed HTML blocks in page order, choosing minified or
 * development files and auto or manual layout. getHtml returns the stored result, and every list
 * argument must be non-null because each one is queried or iterated.
 */
package alvivik.novaolauto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import nova.model.components.NMBarChart;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMPlugIn;
import nova.model.components.NMScatterChart;
import nova.model.components.NMTable;
import nova.model.components.NMToggle;
import nova.project.WebParams;

public final class HtmlPageBuilder2 {

	// Key: ModelCharts plugin name. Value: short name for plugin files.
	private static HashMap<String,String> pluginShortNames = new HashMap<String,String>();

	// Key: ModelCharts plugin name. Value: folder file name for plugin files.
	private static HashMap<String,String> pluginFolderNames = new HashMap<String,String>();

	static { 
		// Values in pluginShortNames end up as stylesheet links under common/css, and values in
		// pluginFolderNames end up as script tags under common/plugins. A key found in only one
		// map therefore contributes only one kind of file.
		pluginShortNames.put("TIMESERIES","linechart");
		pluginFolderNames.put("TIMESERIES","linechart");						 
		pluginShortNames.put("SCATTER","scatterchart");
		pluginFolderNames.put("SCATTER","scatterchart");
		pluginShortNames.put("BAR","barchart");
		pluginFolderNames.put("BAR","barchart");
		
		// The two maps differ here, so a raster component links agent.css but loads raster.js.
		pluginShortNames.put("nova.model.components.NMRaster","agent");
		pluginFolderNames.put("nova.model.components.NMRaster","raster");
		// These viewer classes have no short name, so they add a script but no stylesheet.
		pluginFolderNames.put("nova.model.components.NMAgentViewer","agentviewerx");
		pluginFolderNames.put("nova.model.components.NMAgentViewerX","agentviewerx");
		
		pluginShortNames.put("plugins.AgentViewer","agent");
		pluginFolderNames.put("plugins.AgentViewer","agentviewer");

		pluginShortNames.put("plugins.AgentViewerX","agent");
		pluginFolderNames.put("plugins.AgentViewerX","agentviewerx");
		
		pluginFolderNames.put("plugins.Cascade","cascade");
		pluginFolderNames.put("plugins.NetViewer","netviewer");
		pluginFolderNames.put("plugins.NetAgentViewer","netagentviewer");
		
		pluginFolderNames.put("plugins.Tableau","tableau");
		pluginShortNames.put("plugins.Tableau","tableau");

		pluginShortNames.put("table","table");
		pluginFolderNames.put("table","table");
		
		// Toggle has only a short name, so it yields a switch stylesheet and no script.
		pluginShortNames.put("toggle","switch");
	} // end of static block

	//======================================================================================================//
	//------- HTML blocks ----------------------------------------------------------------------------------//
	//======================================================================================================//

	private static String htmlHeaderDev =
			"<!-- Nova OnLine, c. 2017 Pat Q. Example -->\n"
			+ "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n"
			+ "<meta charset=\"UTF-8\">\n\n"
			+ "<html>\n"
			+ "<head>\n"
			+ "   <!-- Nova Styles -->\n"
			+ "	<link rel=\"icon\" type=\"image/png\" href=\"../common/images/favicon.png\" />\n"
			+ "	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/css/nova.css\" />\n";

	/**
	 * Appended right after either header, so a local.css next to the generated page is linked in
	 * both minified and development output.
	 */
	private static String localCssLink =
			"	<link rel=\"stylesheet\" type=\"text/css\" href=\"local.css\" />\n";

	private static String htmlHeaderMin =
			"<!-- Nova OnLine, c. 2017 Pat Q. Example -->\n"
			+ "<!DOCTYPE html>\n"
			+ "<html>\n"
			+ "<head>\n"
			+ "	<meta charset=\"UTF-8\">\n\n"
			+ "   <!-- Nova Styles -->\n"
			+ "	<link rel=\"icon\" type=\"image/png\" href=\"../common/images/favicon.png\" />\n"
			+ "	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/css/nova.min.css\" />\n";

	/**
	 * Closes the head, so every stylesheet link has to be appended before this block.
	 */
	private static String bodyScriptsHead =
			"</head>\n"
			+ "<body>\n\n"
			+ "   <!-- Utilities -->\n"
			+ "   <script src=\"https://d3js.org/d3.v4.min.js\"></script>\n"
			+ "   <script src=\"https://d3js.org/d3-selection-multi.v1.min.js\"></script>\n"
			+ "	<script src=\"../common/util/underscore-min.js\"></script>\n\n";

	private static String alvivikScriptsDev =
			"   <!-- AlviVik -->\n"
			+ "	<script src=\"../common/AlviVik/jnovascriptx.js\"></script>\n"
			+ "	<script src=\"../common/AlviVik/jpluginsx.js\"></script>\n";

	/**
	 * Auto rendering loads alvivik.js, while any other rendering value picks the novaolm script
	 * from the manual blocks below.
	 */
	private static String alvivikAutoPluginsDev =
			"	<script src=\"../common/AlviVik/alvivik.js\"></script>\n\n"
			+ "   <!-- AlviVik Plugins -->\n";

	private static String alvivikManualPluginsDev =
			"	<script src=\"../common/AlviVik/novaolm.js\"></script>\n\n"
			+ "   <!-- AlviVik Plugins -->\n";

	private static String alvivikScriptsMin =
			"   <!-- AlviVik -->\n"
			+ "	<script src=\"../common/AlviVik/jnovascriptx.min.js\"></script>\n"
			+ "	<script src=\"../common/AlviVik/jpluginsx.min.js\"></script>\n";

	private static String alvivikAutoPluginsMin =
			"	<script src=\"../common/AlviVik/alvivik.min.js\"></script>\n\n"
			+ "   <!-- AlviVik Plugins -->\n";

	private static String alvivikManualPluginsMin =
			"	<script src=\"../common/AlviVik/novaolm.min.js\"></script>\n\n"
			+ "   <!-- AlviVik Plugins -->\n";

	/**
	 * Only appended in auto rendering; the simtitle heading is left empty for page scripts to
	 * fill.
	 */
	private static String headerSection =
			"   <!-- Header -->\n"
			+ "   <div class=\"header\">   <table><tr><td>"
			+ "	<h3>\n"
			+ "		<img src=\"../common/images/NumerusLogo.png\"\n"
			+ "			style=\"width: 200; vertical-align: middle; padding-right: 0px;\" />\n"
			+ "		<i>On&nbsp;Line</i>\n"
			+ "	</h3>\n"
			+ "	</td><td style=\"padding-left:100px\"></td><td>   <h2 style=\"position: right\" id=\"simtitle\"></h2>   <td>   </table>   </div>"
			+ "	<hr>\n\n";

	private static String startupScriptOpen =
			"	<script>\n"
			+ "	document.addEventListener(\"DOMContentLoaded\", function(event) {\n";

	/**
	 * alvivik.signoff() runs as the last statement of the DOMContentLoaded handler, after every
	 * startup call.
	 */
	private static String startupScriptClose =
			"		novaol.signoff();\n"
			+ "	});\n"
			+ "	</script>\n\n"
			+ "	<!-- Credits -->\n"
			+ "   <hr>\n"
			+ "	<span id=\"address\"></span>\n"
			+ "	<span id=\"modified\"></span>\n"
			+ "</body>\n";

	/**
	 * Each of these templates takes one %s, filled with a name from one of the CSS or JS sets.
	 */
	private static String cssTemplate =
			"	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/css/%s.css\" />\n";

	private static String cssMinTemplate =
			"	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/css/%s.min.css\" />\n";

	/**
	 * For AlviVik plugins the %s is a "folder/Name" path from addPlugin, for example
	 * cascade/Cascade.
	 */
	private static String nolPluginCssTemplate =
			"	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/nolplugins/%s.css\" />\n";

	private static String nolPluginCssMinTemplate =
			"	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/nolplugins/%s.min.css\" />\n";

	private static String nolPluginJsTemplate =
			"	<script src=\"../common/nolplugins/%s.js\"></script>\n";

	private static String nolPluginJsMinTemplate =
			"	<script src=\"../common/nolplugins/%s.min.js\"></script>\n";

	private static String pluginJsTemplate =
			"	<script src=\"../common/plugins/%s.js\"></script>\n";

	private static String pluginJsMinTemplate =
			"	<script src=\"../common/plugins/%s.min.js\"></script>\n";

	/**
	 * Takes the project name four times; for "demo" it emits demo.json and demo.js, both tagged
	 * data-project="demo".
	 */
	private static String simulationDefinitionTemplate =
			"\n"
			+ "   <!-- Simulation Definition -->\n"
			+ "	<script src=\"%s.json\" data-project=\"%s\"></script>\n"
			+ "	<script src=\"%s.js\" data-project=\"%s\"></script>\n\n";

	// models
	private static String modelContentTemplate =
			"   <!-- Model Content -->\n"
			+ "	<div id=\"%s_%d\"></div>\n\n"
			+ "   <!-- Model Documentation -->\n"
			+ "   <div id=\"doc_%s_%d\" class=\"info\"></div>\n\n";

	/**
	 * Manual layout emits an empty manual_ div for hand-written content instead of the header and
	 * documentation divs.
	 */
	private static String manualContentTemplate =
			"   <!-- Model Content -->\n"
			+ "	<div id=\"manual_%s_%d\">\n\n"
			+ "	<!-- Put your content here -->\n\n   </div>\n\n";

	/**
	 * The second %s receives the integer model ID, which String.format writes as its decimal text.
	 */
	private static String startupCallTemplate =
			"		Alvivik.startup(\"%s\", \"%s\");\n";


	//======================================================================================================//
	//------- HTML page ------------------------------------------------------------------------------------//
	//======================================================================================================//

	private String html;

	// Model
	public HtmlPageBuilder2(String projectName, ArrayList<NMGraph> graphList,
			ArrayList<NMTable> tableList, ArrayList<NMScatterChart> scatterList, 
			ArrayList<NMBarChart> barList, ArrayList<NMToggle> toggleList,
			ArrayList<NMHeadless> headless,	ArrayList<NMPlugIn> plugInList, 
			boolean minify, WebParams.WebRendering rendering) {

		// The order of appends follows the page structure. Head CSS links must come before
		// bodyScriptsHead closes the head, and the core AlviVik scripts load before the plugin
		// scripts that run on them.
		StringBuffer buf = new StringBuffer(minify? htmlHeaderMin : htmlHeaderDev); // HEADER
		buf.append(localCssLink); // CSS links

		// Sets drop duplicates, so two graphs or two plugins of one class link a file only once.
		// HashSet iteration order is unspecified, so tags from one set may come out in any order.
		HashSet<String> 
			cssSet = new HashSet<String>(),
			jsSet = new HashSet<String>(),
			pluginCssSet = new HashSet<String>(),
			pluginJsSet = new HashSet<String>();

		// ModelCharts plugins
		if (graphList.size() > 0)
			addPluginNames("TIMESERIES",cssSet,jsSet);
		if (scatterList.size() > 0)
			addPluginNames("SCATTER",cssSet,jsSet);
		if (barList.size() > 0)
			addPluginNames("BAR",cssSet,jsSet);
		if (tableList.size() > 0)
			addPluginNames("table",cssSet,jsSet);
		if (toggleList.size() > 0)
			addPluginNames("toggle",cssSet,jsSet);
		
		// Headless components are looked up by their runtime class name, and a class with no map
		// entry adds nothing.
		if (headless.size() > 0) {
			for (NMHeadless h : headless) {
				// strip the leading "class " from Class.toString()
				String className = h.getClass().toString().substring(6);
				// For example "class nova.model.components.NMRaster" minus its first six
				// characters gives the map key nova.model.components.NMRaster.
				addPluginNames(className,cssSet,jsSet);
			}
		}

		// AlviVik plugins
		for (NMPlugIn p : plugInList) {
			String className = p.getClassName();
			// Plugins bypass the lookup maps, so any class name yields both a CSS and a JS path.
			addPlugin(className,pluginCssSet,pluginJsSet);
		}

		// ModelCharts CSS is linked from common/css, whereas plugin CSS in the next loop comes
		// from common/nolplugins.
		for (String file : cssSet)
			buf.append(String.format(minify? cssMinTemplate : cssTemplate, file));

		for (String file : pluginCssSet)
			buf.append(String.format(minify? nolPluginCssMinTemplate: nolPluginCssTemplate, file));

		buf.append(bodyScriptsHead); // utility libraries

		// AlviVik
		buf.append(minify? alvivikScriptsMin: alvivikScriptsDev);
		// Any rendering value other than Auto is treated as manual here and below.
		buf.append(rendering == WebParams.WebRendering.Auto?
				(minify? alvivikAutoPluginsMin : alvivikAutoPluginsDev) :
				(minify? alvivikManualPluginsMin : alvivikManualPluginsDev));

		// ModelCharts scripts are loaded from common/plugins, while AlviVik plugins use
		// common/nolplugins for both CSS and JS.
		for (String file : jsSet)
			buf.append(String.format(minify? pluginJsMinTemplate : pluginJsTemplate, file));

		// Plugin scripts follow both the AlviVik core and the ModelCharts scripts, so both are
		// loaded when they run.
		for (String file : pluginJsSet)
			buf.append(String.format(minify? nolPluginJsMinTemplate: nolPluginJsTemplate, file));
		
		// model json and scripts support
		buf.append(String.format(simulationDefinitionTemplate,
				projectName,projectName, projectName,projectName)); 

		// In auto rendering, project "demo" gets the header plus divs with ids demo_1 and
		// doc_demo_1.
		if (rendering == WebParams.WebRendering.Auto) {
			buf.append(headerSection);
			buf.append(String.format(modelContentTemplate,projectName,1,projectName,1));
		}
		else 
			buf.append(String.format(manualContentTemplate,projectName,1,projectName,1));

		buf.append(startupScriptOpen);
		// For "demo" this yields Alvivik.startup("demo", "1"), matching the _1 suffix of the
		// content div ids above.
		buf.append(String.format(startupCallTemplate,projectName,1)); // Model ID is hard coded at 1
		// Appends the signoff call, the end of the handler, the credits spans and the body close.
		buf.append(startupScriptClose);
		
		// The page is fixed from here on, and getHtml only returns this string.
		html = buf.toString();
	} // end HtmlPageBuilder2

	// Adds files included for this specific ModelCharts plugin.
	private static void addPluginNames(String c, HashSet<String> cssSet, HashSet<String> jsSet) {

		// The two maps are checked independently, so one key can add a stylesheet, a script, both
		// or neither.
		if (pluginShortNames.keySet().contains(c))
			cssSet.add(pluginShortNames.get(c));

		if (pluginFolderNames.keySet().contains(c))
			jsSet.add(pluginFolderNames.get(c));	
	} // end addPluginNames

	// Adds files included for this specific plugin using this plugin's folder scheme.
	private static void addPlugin(String c, HashSet<String> cssSet, HashSet<String> jsSet) {

		// For example "NetViewer" becomes "netviewer/NetViewer", which links
		// common/nolplugins/netviewer/NetViewer.css and NetViewer.js. Only the folder part is
		// lowercased; the file name keeps its original case.
		String classPath = String.format("%s/%s",c.toLowerCase(),c);
		cssSet.add(classPath);
		jsSet.add(classPath);	
	} // end addPlugin

	// The generated HTML page.
	public final String getHtml() { return html; }

} // end HtmlPageBuilder2.java
