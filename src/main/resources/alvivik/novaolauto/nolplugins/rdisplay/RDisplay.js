/*
 * RDisplay plug-in: its base, named by the model (base: PL_RDisplay). The browser shows the last
 * values of its pins as text.
 */
var PL_RDisplay = new PluginBase("RDisplay", "values");
