/*
 * Prelude of the run window. It is evaluated each time the run window starts the engine, after
 * the engine's own scripts and before the model's scripts. The globals ENGINE, runTime, Clock0
 * and main, and the console's __pw__, __console__ and __shell__, are put in afterwards, so they
 * are used only inside functions here.
 */

// Hooks looked up by name: OnLoad after a model is loaded, Init after each reset, Final at the
// end of a run. A model defines those it needs; declared here, the ones it leaves out read as
// undefined.
var OnLoad, Init, Final;

// Called on a double click of Reset; the run window reads it as a function when it loads a
// model (and reads the model's props after it). A model defines its own to act on it.
var dblReset = function () {};

/**
 * The script form of an open analytic tool (variable graph, batch run, parameter sweep,
 * optimizer or curve fitter), by its name: tool("-Optimizer 1-").run()
 */
function tool(name) {
    return runTime.get(name);
}

/**
 * The names of the open analytic tools.
 */
function tools() {
    return Java.from(runTime.names());
}

/**
 * Calls a method of an open analytic tool by name, also one its script form keeps to itself (a
 * sweep's start, advance and reinit): callTool("-Parameter Sweep 1-", "start")
 */
function callTool(name, method) {
    return runTime.call(name, method, Java.to(Array.prototype.slice.call(arguments, 2), "java.lang.Object[]"));
}
