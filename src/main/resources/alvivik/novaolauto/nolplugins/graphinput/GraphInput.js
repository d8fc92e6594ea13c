/*
 * GraphInput plug-in: its base, named by the model (base: PL_GraphInput). The browser shows the last
 * values of its pins as text.
 */
var PL_GraphInput = new PluginBase("GraphInput", "values");
