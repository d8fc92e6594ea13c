/*
 * External plug-in: its base, named by the model (base: PL_External). The browser shows the last
 * values of its pins as text.
 */
var PL_External = new PluginBase("External", "values");
