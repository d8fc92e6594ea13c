/*
 * MatrixState plug-in: its base, named by the model (base: PL_MatrixState). The browser shows the last
 * values of its pins as text.
 */
var PL_MatrixState = new PluginBase("MatrixState", "values");
