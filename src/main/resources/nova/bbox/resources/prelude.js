/*
 * Prelude of the black box. It is evaluated each time the black box starts the engine, after
 * the engine's own scripts and before the model's scripts; ENGINE, Clock0 and main are put in
 * afterwards.
 */

// Hooks looked up by name: OnLoad after a model is loaded, Init after each reset, Final at the
// end of a run. A model defines those it needs; declared here, the ones it leaves out read as
// undefined.
var OnLoad, Init, Final;
