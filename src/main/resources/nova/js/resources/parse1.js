// Appended to esprima's dist build to make nova/js/resources/esprima.js (Rhino):
// EsprimaParser reads the parser as esprima.parse1, with node locations.
esprima.parse1 = function (code) { return esprima.parse(code, { loc: true }); };
