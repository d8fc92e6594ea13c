// Appended to esprima's dist build to make MIRITO/js/resources/esprima1.js (Nashorn):
// EsprimaParser1 reads the parser as root.esprima.parse1, with node locations.
var root = { esprima: esprima };
esprima.parse1 = function (code) { return esprima.parse(code, { loc: true }); };
