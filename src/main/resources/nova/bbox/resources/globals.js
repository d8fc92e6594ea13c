/*
 * Globals of the bundled model (model.js).
 */
var CAPACITY = 1000;

