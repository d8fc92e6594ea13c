/*
 * GISLayer plug-in: its base, named by the model (base: PL_GISLayer). The browser shows the last
 * values of its pins as text.
 */
var PL_GISLayer = new PluginBase("GISLayer", "values");
