/*
 * MIRITO model loader support.
 *
 * Loaded by MIRITO.Engine.init() after primops.js. A model script (written by the editor's
 * schema writer) calls defineSchema(id, {...}) once per capsule, agent, cell or node base and
 * MAKE_ENUM("Group", "a", "b", ...) once per enumeration; MIRITO.ModelLoader then evaluates
 * schemaGet('main') and schemaGet('<base>') to build the simulators.
 */

var _schemas_ = {};

// The global object of this engine, where MAKE_ENUM defines its names.
var _nsGlobal_ = this;

// Registers a schema under id ("main" for the top capsule) and returns it.
function defineSchema(id, schema) {
    _schemas_[String(id)] = schema;
    return schema;
}

// The schema registered under name, or null.
function schemaGet(name) {
    var key = String(name);
    return _schemas_.hasOwnProperty(key) ? _schemas_[key] : null;
}

/*
 * An enumeration: new Enumeration("Group", ["a", "b"]) has members a and b, each an element with
 * name, ord (its position) and group. Elements compare by identity, convert to their ord as
 * numbers and to their name as strings.
 */
function Enumeration(name, symbols) {
    if (!(this instanceof Enumeration)) {
        return new Enumeration(name, symbols);
    }
    var list = [];
    for (var i = 0; i < symbols.length; i++) {
        var element = new EnumElement(String(symbols[i]), i, String(name));
        list.push(element);
        this[element.name] = element;
    }
    Object.defineProperty(this, "name", { value: String(name), enumerable: false });
    Object.defineProperty(this, "elements", { value: list, enumerable: false });
    Object.defineProperty(this, "size", { value: list.length, enumerable: false });
}

Enumeration.prototype.toString = function () {
    return this.name;
};

function EnumElement(name, ord, group) {
    this.name = name;
    this.ord = ord;
    this.group = group;
}

EnumElement.prototype.toString = function () {
    return this.name;
};

EnumElement.prototype.valueOf = function () {
    return this.ord;
};

/*
 * MAKE_ENUM("Group", "a", "b", ...): defines the global Group (an Enumeration) and a global per
 * element, so that state names and the group can be used by name in model code.
 */
function MAKE_ENUM(name) {
    var symbols = Array.prototype.slice.call(arguments, 1);
    var e = new Enumeration(name, symbols);
    _nsGlobal_[String(name)] = e;
    for (var i = 0; i < e.elements.length; i++) {
        _nsGlobal_[e.elements[i].name] = e.elements[i];
    }
    return e;
}
