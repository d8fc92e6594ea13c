/*
 * DiscreteState plug-in: its base, named by the model (base: PL_DiscreteState). The browser shows the last
 * values of its pins as text.
 */
var PL_DiscreteState = new PluginBase("DiscreteState", "values");
