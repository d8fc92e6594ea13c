/*
 * Assembles a complete HTML page that loads an AlviVik simulation. Fixed head and script
 * fragments, in development or minified form, are stitched around stylesheet and plugin script
 * tags chosen by which kinds of chart or table are present. Script tags for the model's .json and
 * .js files follow, then a page banner, a model container div and a DOMContentLoaded handler that
 * starts the model. The constructor does all of the work and stores the finished text for getHtml.
 * The two static maps translate chart kind tags into stylesheet and plugin file base names.
 */
package alvivik.novaolauto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import nova.model.components.NMBarChart;
import nova.model.components.NMGraph;
import nova.model.components.NMScatterChart;
import nova.model.components.NMTable;

public final class HtmlPageBuilder {

	//	Data

	private String html;

	//	Utility Data

	private static HashMap<String, String> cssNames = new HashMap<String, String>();
	/**
	 * Maps a chart or plugin tag to the stylesheet base name it needs. Three viewer plugins share
	 * the agent stylesheet, and a tag absent here adds no stylesheet.
	 */
	static
	{
		cssNames.put("TIMESERIES", "linechart");
		cssNames.put("SCATTER", "scatterchart");
		cssNames.put("BAR", "barchart");
		cssNames.put("plugins.Raster", "agent");
		cssNames.put("plugins.AgentViewer", "agent");
		cssNames.put("plugins.AgentViewerX", "agent");
		cssNames.put("plugins.Tableau", "tableau");
		cssNames.put("table", "table");
	}

	/**
	 * Maps the same tags to plugin script base names. This map has more keys than cssNames, so
	 * plugins.Cascade, for example, brings a script but no stylesheet.
	 */
	private static HashMap<String, String> pluginNames = new HashMap<String, String>();
	static
	{
		pluginNames.put("TIMESERIES", "linechart");
		pluginNames.put("SCATTER", "scatterchart");
		pluginNames.put("BAR", "barchart");
		pluginNames.put("plugins.Raster", "raster");
		pluginNames.put("plugins.AgentViewer", "agentviewer");
		pluginNames.put("plugins.AgentViewerX", "agentviewerx");
		pluginNames.put("plugins.Cascade", "cascade");
		pluginNames.put("plugins.NetViewer", "netviewer");
		pluginNames.put("plugins.NetAgentViewer", "netagentviewer");
		pluginNames.put("plugins.Tableau", "tableau");
		pluginNames.put("table", "table");
	}

	//	Utility Strings

	private static String headerDev;
	/**
	 * Head opening for the development build: full nova.css plus theme.css. The head is left open
	 * so that stylesheet links can be appended after it.
	 */
	static
	{
		headerDev =
		"<!-- Nova OnLine using Bootstrap, c. 2017 Morgan Ellis -->\n" +
		"<!DOCTYPE html>\n" +
		"<html lang='en'>\n" +
		"<head>\n" +
		"	<meta charset=\"UTF-8\">\n" +
		"   <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
		"   <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
		"   <!-- Nova Styles -->\n" +
		"	<link rel=\"icon\" type=\"image/png\" href=\"../common/images/favicon.ico\" />\n" +
		"	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/css/nova.css\" />\n" +
		"   <link href=\"../common/bootstrap/css/bootstrap.min.css\" rel=\"stylesheet\">\n" +
		"   <link href=\"../common/bootstrap/css/bootstrap-theme.min.css\" rel=\"stylesheet\">\n" +
		"   <link href=\"../common/bootstrap/css/theme.css\" rel=\"stylesheet\">\n" +
		"   <!--[if lt IE 9]>\n" +
		"     <script src=\"https://oss.maxcdn.com/html5shiv/3.7.3/html5shiv.min.js\"></script>\n" +
		"     <script src=\"https://oss.maxcdn.com/respond/1.4.2/respond.min.js\"></script>\n" +
		"   <![endif]-->\n";
	}

	private static String headerMin;
	static
	{
		// Minified head. It differs by using nova.min.css, omitting theme.css and dropping the
		// lang attribute on the html tag.
		headerMin =
		"<!-- Nova OnLine, using Bootstrap c. 2017 Morgan Ellis -->\n" +
		"<!DOCTYPE html>\n" +
		"<html>\n" +
		"<head>\n" +
		"	<meta charset=\"UTF-8\">\n" +
		"   <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
		"   <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
		"   <!-- Nova Styles -->\n" +
		"	<link rel=\"icon\" type=\"image/png\" href=\"../common/images/favicon.ico\" />\n" +
		"	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/css/nova.min.css\" />\n" +
		"   <link href=\"../common/bootstrap/css/bootstrap.min.css\" rel=\"stylesheet\">\n" +
		"   <link href=\"../common/bootstrap/css/bootstrap-theme.min.css\" rel=\"stylesheet\">\n" +
		"   <!--[if lt IE 9]>\n" +
		"     <script src=\"https://oss.maxcdn.com/html5shiv/3.7.3/html5shiv.min.js\"></script>\n" +
		"     <script src=\"https://oss.maxcdn.com/respond/1.4.2/respond.min.js\"></script>\n" +
		"   <![endif]-->\n";
	}

	private static String utilityScripts;
	static
	{
		// Closes the head and opens the body, loading d3 and underscore before the AlviVik scripts
		// that follow.
		utilityScripts = 
		"</head>\n" +
		"<body>\n\n" +
		"   <!-- Utilities -->\n" +
		"	<script src=\"../common/util/d3.min.js\"></script>\n" +
		"	<script src=\"../common/util/underscore.js\"></script>\n\n";
	}

	private static String novaScripts;
	static
	{
		// Core AlviVik scripts in unminified form. This fragment and its .min.js twin both end
		// with a comment heading the plugin tags appended next.
		novaScripts = 
		"   <!-- AlviVik -->\n" +
		"	<script src=\"../common/AlviVik/jnovascriptx.js\"></script>\n" +
		"	<script src=\"../common/AlviVik/jpluginsx.js\"></script>\n" +
		"	<script src=\"../common/AlviVik/alvivik.js\"></script>\n\n" +
		"   <!-- AlviVik Plugins -->\n";
	}

	private static String novaScriptsMin;
	static
	{
		novaScriptsMin = 
		"   <!-- AlviVik -->\n" +
		"	<script src=\"../common/AlviVik/jnovascriptx.min.js\"></script>\n" +
		"	<script src=\"../common/AlviVik/jpluginsx.min.js\"></script>\n" +
		"	<script src=\"../common/AlviVik/alvivik.min.js\"></script>\n\n" +
		"   <!-- AlviVik Plugins -->\n"; 
	}

	private static String pageHeader;
	static
	{
		// Logo banner placed ahead of the model content. Its h2 carries the id simtitle and has no
		// text of its own.
		pageHeader = 
		"   <!-- Header -->\n" +
		"   <div class=\"header\">" +
		"   <table><tr><td>" +
		"	<h3>\n" +
		"		<img src=\"../common/images/nnovalogo.png\"\n" +
		"			style=\"vertical-align: middle; padding-right: 0px;\" />\n" +
		"		<i>On&nbsp;Line</i>\n" +
		"	</h3>\n" +
		"	</td>" +
		"<td style=\"padding-left:100px\"></td>" +
		"<td>" +
		"   <h2 style=\"position: right\" id=\"simtitle\"></h2>" +
		"   <td>" +
		"   </table>" +
		"   </div>" +
		"	<hr>\n\n";
	}

	private static String onLoadOpen;
	static
	{
		// Opens the DOMContentLoaded handler. The startup line is inserted between this fragment
		// and onLoadClose.
		onLoadOpen =
		"	<script>\n" +
		"	document.addEventListener(\"DOMContentLoaded\", function(event) {\n";
	}

	private static String onLoadClose;
	static
	{
		// Ends the handler by calling novaol.signoff after startup, then closes the script and
		// adds the address and modified spans before the body end.
		onLoadClose = 
		"		novaol.signoff();\n" +
		"	});\n" +
		"	</script>\n\n" +
		"	<!-- Credits -->\n" +
		"   <hr>\n" +
		"	<span id=\"address\"></span>\n" +
		"	<span id=\"modified\"></span>\n" +
		"</body>\n";
	}

	private static String cssLinkTemplate;
	static
	{
		// %s takes a base name from cssNames. For example, linechart gives
		// ../common/css/linechart.css, or linechart.min.css with the minified template below.
		cssLinkTemplate = "	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/css/%s.css\" />\n";
	}

	private static String cssLinkMinTemplate;
	static
	{
		cssLinkMinTemplate = "	<link rel=\"stylesheet\" type=\"text/css\" href=\"../common/css/%s.min.css\" />\n";
	}

	private static String pluginScriptTemplate;
	static
	{
		// %s takes a base name from pluginNames, such as raster, giving
		// ../common/plugins/raster.js or raster.min.js.
		pluginScriptTemplate = "	<script src=\"../common/plugins/%s.js\"></script>\n";
	}

	private static String pluginScriptMinTemplate;
	static
	{
		pluginScriptMinTemplate = "	<script src=\"../common/plugins/%s.min.js\"></script>\n";
	}

	private static String simDefinitionTemplate;
	static
	{
		// Takes the model name four times: the src base and the data-project value of both the
		// .json and .js tags.
		simDefinitionTemplate =
		"\n" +
		"   <!-- Simulation Definition -->\n" +
		"	<script src=\"%s.json\" data-project=\"%s\"></script>\n" +
		"	<script src=\"%s.js\" data-project=\"%s\"></script>\n\n";
	}

	//	Model Strings

	private static String bootstrapScripts;
	static
	{
		bootstrapScripts = 
		"   <!-- jQuery (necessary for Bootstrap's JavaScript plugins) -->\n" +
		"   <script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.4/jquery.min.js\"></script>\n" +
		"   <!-- Include all compiled plugins (below), or include individual files as needed -->\n" +
		"   <script>window.jQuery || document.write('<script src=\"../common/bootstrap/assets/js/vendor/jquery.min.js\"><\\/script>')</script>\n" +
		"   <script src=\"../common/bootstrap/js/bootstrap.min.js\"></script>\n" +
		"	<script src=\"../common/bootstrap/assets/js/docs.min.js\"></script>\n\n";
	}

	private static String modelContentTemplate;
	static
	{
		// The model name and instance number fill both ids. For example, model m with instance 1
		// gives the divs m_1 and doc_m_1.
		modelContentTemplate =
		"   <!-- Model Content -->\n" +
		"	<div id=\"%s_%d\"></div>\n\n" +
 		"   <!-- Model Documentation -->\n" +
 		"   <div id=\"doc_%s_%d\" class=\"info\"></div>\n\n";
	}

	private static String startupTemplate;
	static
	{
		// Receives the model name and the instance number. The int is formatted as its decimal
		// text, so 1 is written as "1".
		startupTemplate =
		"		Alvivik.startup(\"%s\", \"%s\");\n";
	}

	//	Formatter

	public HtmlPageBuilder(String model,
							ArrayList<NMGraph> graphs, ArrayList<NMTable> tables,
							ArrayList<NMScatterChart> scatters, ArrayList<NMBarChart> bars,
							boolean minified)
	{
		// Builds the whole page once, in a fixed order: head links, the closing head tag and
		// utility scripts, AlviVik core scripts, plugin scripts, the simulation definition, body
		// content and startup. The core scripts come before the plugin and definition scripts that
		// follow them.
		StringBuffer buf = new StringBuffer(minified ? headerMin : headerDev);

		// These local sets shadow the static maps of the same names. They gather distinct names,
		// so each stylesheet or plugin is linked once. Their iteration order sets the order of the
		// emitted tags.
		HashSet<String> cssNames = new HashSet<String>();
		HashSet<String> pluginNames = new HashSet<String>();

		// Only non-empty lists contribute, and every list must be non-null because size is called
		// on it. For example, non-empty graphs and bars yield linechart and barchart as both
		// stylesheet and plugin names, while four empty lists yield no stylesheet or plugin tags.
		if (graphs.size() > 0)
			collectChartNames("TIMESERIES", cssNames, pluginNames);

		if (scatters.size() > 0)
			collectChartNames("SCATTER", cssNames, pluginNames);

		if (bars.size() > 0)
			collectChartNames("BAR", cssNames, pluginNames);

		if (tables.size() > 0)
			collectChartNames("table", cssNames, pluginNames);

		// Stylesheet links are appended while the head is still open, before utilityScripts closes
		// it.
		for (String cssName : cssNames)
			buf.append(String.format(
				minified
					? cssLinkMinTemplate
					: cssLinkTemplate,
				cssName));

		buf.append(utilityScripts);
		buf.append(minified ? novaScriptsMin : novaScripts);

		// Plugin scripts are appended after the core AlviVik scripts and before the simulation
		// definition.
		if (minified)
		{
			for (String pluginName : pluginNames)
				buf.append(String.format(pluginScriptMinTemplate, pluginName));
		}
		else
		{
			for (String pluginName : pluginNames)
				buf.append(String.format(pluginScriptTemplate, pluginName));
		}

		buf.append(String.format(simDefinitionTemplate, model, model, model, model));
		buf.append(pageHeader);
		buf.append(bootstrapScripts);
		// The instance number 1 used for these div ids is the same number passed to startup below.
		buf.append(String.format(modelContentTemplate, model, 1, model, 1));
		buf.append(onLoadOpen);
		buf.append(String.format(startupTemplate, model, 1));
		buf.append(onLoadClose);

		html = buf.toString();
	}

	/**
	 * Looks the tag up in both static maps and adds whatever names it finds. An unknown tag adds
	 * nothing. The static fields are read here, so the constructor's local sets arrive as css and
	 * plugins.
	 */
	private static void collectChartNames(String tag, HashSet<String> css, HashSet<String> plugins)
	{
		if (cssNames.keySet().contains(tag))
			css.add(cssNames.get(tag));

		if (pluginNames.keySet().contains(tag))
			plugins.add(pluginNames.get(tag));
	}

	public String getHtml()
	{
		// Returns the text built once in the constructor. Nothing is rebuilt on later calls.
		return html;
	}
}
