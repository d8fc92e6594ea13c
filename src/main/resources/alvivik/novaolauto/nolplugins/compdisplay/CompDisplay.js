/*
 * CompDisplay plug-in: its base, named by the model (base: PL_CompDisplay). The browser shows the last
 * values of its pins as text.
 */
var PL_CompDisplay = new PluginBase("CompDisplay", "values");
