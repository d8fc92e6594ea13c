/*
 * Nova script runtime for the browser (AlviVik).
 *
 * Runs the models that the editor's web export writes: the site's <project>.js calls
 * Alvivik.recordJS({...}) for the main capsule and defineSchema("<capsule>", {...}) for the
 * others, and its <project>.json defines the globals, __clockParams__, __props__ and calls
 * Alvivik.recordJSON({...}) with the page's controls and displays. This file builds a model from
 * those schemas and runs it on a clock; the page scripts (alvivik.js or novaolm.js) lay it out.
 *
 * Within a model, expressions are functions called with the capsule as "this", so "this.x" reads
 * the value of component x; globals are reached through Capsule.prototype.
 */

/* ------------------------------------ schemas ------------------------------------ */

var _schemas_ = {};

function defineSchema(id, schema) {
    _schemas_[String(id)] = schema;
    return schema;
}

function schemaGet(name) {
    var key = String(name);
    return _schemas_.hasOwnProperty(key) ? _schemas_[key] : null;
}

/* ---------------------------------- enumerations --------------------------------- */

function Enumeration(name, symbols) {
    var list = [];
    for (var i = 0; i < symbols.length; i++) {
        var element = new EnumElement(String(symbols[i]), i, String(name));
        list.push(element);
        this[element.name] = element;
    }
    this.name = String(name);
    this.elements = list;
    this.size = list.length;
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

// MAKE_ENUM("Group", "a", "b", ...) defines the global Group and a global per element.
function MAKE_ENUM(name) {
    var symbols = Array.prototype.slice.call(arguments, 1);
    var e = new Enumeration(name, symbols);
    window[String(name)] = e;
    for (var i = 0; i < e.elements.length; i++) {
        window[e.elements[i].name] = e.elements[i];
    }
    return e;
}

/* ------------------------------------- clock ------------------------------------- */

// The clock of the model being evaluated; the primitives read it.
var _clock_ = null;

function Clock(params) {
    this.lo = Number(params.lo);
    this.hi = Number(params.hi);
    this.dt = Number(params.dt);
    this.method = String(params.method || "Euler");
    this.current = this.lo;
    this.tick = 0;
    this.terminated = false;
}

/* ---------------------------------- primitives ----------------------------------- */

// A seedable generator (mulberry32); Math.random until SEED is called.
var _rng_ = Math.random;

function SEED(n) {
    var a = Number(n) >>> 0;
    _rng_ = function () {
        a = (a + 0x6D2B79F5) >>> 0;
        var t = a;
        t = Math.imul(t ^ (t >>> 15), t | 1);
        t ^= t + Math.imul(t ^ (t >>> 7), t | 61);
        return ((t ^ (t >>> 14)) >>> 0) / 4294967296;
    };
}

function NEWRANDOM() {
    _rng_ = Math.random;
}

function RANDOM() {
    return _rng_();
}

function UNIFORM(lo, hi) {
    return Number(lo) + (Number(hi) - Number(lo)) * _rng_();
}

function NORMAL(mu, sigma) {
    var m = mu === undefined ? 0 : Number(mu);
    var s = sigma === undefined ? 1 : Number(sigma);
    var u = 0, v = 0;
    while (u === 0) u = _rng_();
    while (v === 0) v = _rng_();
    return m + s * Math.sqrt(-2.0 * Math.log(u)) * Math.cos(2.0 * Math.PI * v);
}

function FLIP(p) {
    return _rng_() < (p === undefined ? 0.5 : Number(p));
}

// MULTINOMIAL([p0, p1, ...]): an index drawn with the given (relative) weights.
function MULTINOMIAL(probs) {
    var total = 0, i;
    for (i = 0; i < probs.length; i++) total += Number(probs[i]);
    var r = _rng_() * total;
    for (i = 0; i < probs.length; i++) {
        r -= Number(probs[i]);
        if (r < 0) return i;
    }
    return probs.length - 1;
}

function ALERT(message) {
    window.alert(String(message));
}

function TIME() {
    return _clock_ ? _clock_.current : 0;
}

function TICK() {
    return _clock_ ? _clock_.tick : 0;
}

function SIMSTART() {
    return _clock_ ? _clock_.lo : 0;
}

function SIMEND() {
    return _clock_ ? _clock_.hi : 0;
}

function SIMMETHOD() {
    return _clock_ ? _clock_.method : "Euler";
}

function TERMINATE() {
    if (_clock_) _clock_.terminated = true;
}

function DIMENSION(x) {
    return (x instanceof Array) ? x.length : 1;
}

/* ----------------------------------- arithmetic ---------------------------------- */

// Stocks of vectors and matrices hold (nested) arrays; these work on numbers and arrays alike.
var NovaMath = {
    add: function (a, b) {
        if (a instanceof Array) {
            var r = [];
            for (var i = 0; i < a.length; i++) r.push(NovaMath.add(a[i], (b instanceof Array) ? b[i] : b));
            return r;
        }
        return Number(a) + Number(b);
    },
    scale: function (a, k) {
        if (a instanceof Array) {
            var r = [];
            for (var i = 0; i < a.length; i++) r.push(NovaMath.scale(a[i], k));
            return r;
        }
        return Number(a) * k;
    },
    neg0: function (a) {
        if (a instanceof Array) {
            var r = [];
            for (var i = 0; i < a.length; i++) r.push(NovaMath.neg0(a[i]));
            return r;
        }
        return a < 0 ? 0 : a;
    },
    zero: function (a) {
        return NovaMath.scale(a, 0);
    },
    copy: function (a) {
        return (a instanceof Array) ? NovaMath.scale(a, 1) : a;
    }
};

/* ------------------------------------- model ------------------------------------- */

// Globals of the model (the site's .json file adds them as Capsule.prototype.<name>).
function Capsule() {
}

var NovaScript = (function () {

    var warned = {};

    function warn(msg) {
        if (warned[msg]) return;
        warned[msg] = true;
        if (window.console) console.warn("AlviVik: " + msg);
    }

    // An expression of the schema: a function, a string of script, or a constant.
    function toFunction(exp) {
        if (typeof exp === "function") return exp;
        if (typeof exp === "string") {
            return new Function("return (" + exp + ");");
        }
        return function () { return exp; };
    }

    function constant(v) {
        return function () { return v; };
    }

    function hidden(obj, name, value) {
        Object.defineProperty(obj, name, {value: value, writable: true, enumerable: false, configurable: true});
    }

    /*
     * A model: the main capsule built from a schema, its clock and everything that steps with
     * it. Values are cached per "generation", which changes whenever the state does.
     */
    function Model(schema, clockParams, controlValue) {
        this.gen = 0;
        this.clock = new Clock(clockParams);
        this.stocks = [];      // integrated: {comp, value, deriv}
        this.sequences = [];   // stepped by next()
        this.actions = [];     // commands and events
        this.plugins = [];     // recorders of display data
        this.controls = {};    // sliders, switches, spinners by name
        this.controlValue = controlValue || function () { return undefined; };
        this.main = this.build(schema, null, "main");
    }

    Model.prototype.build = function (schema, owner, name) {
        var cap = new Capsule();
        var model = this;
        hidden(cap, "_name_", name);
        hidden(cap, "_comps_", {});
        hidden(cap, "Super", owner);
        hidden(cap, "mscope", owner ? owner.mscope : cap);
        hidden(cap, "self", cap);
        hidden(cap, "main", owner ? owner.main : cap);
        hidden(cap, "clock", this.clock);
        var key;
        var props = schema.properties || {};
        for (key in props) if (props.hasOwnProperty(key)) cap[key] = props[key];
        var locals = schema.locals || {};
        for (key in locals) if (locals.hasOwnProperty(key)) cap[key] = locals[key];
        var methods = schema.methods || {};
        var meths = {};
        for (key in methods) if (methods.hasOwnProperty(key)) meths[key] = this.method(methods[key]);
        hidden(cap, "_methods_", meths);
        var comps = schema.components || {};
        for (key in comps) {
            if (comps.hasOwnProperty(key)) this.component(cap, key, comps[key]);
        }
        // flows are joined to their stocks once all components exist
        for (key in cap._comps_) {
            var c = cap._comps_[key];
            if (c.kind === "Flow") {
                if (c.input && cap._comps_[c.input]) cap._comps_[c.input].outflows.push(c);
                if (c.output && cap._comps_[c.output]) cap._comps_[c.output].inflows.push(c);
            }
        }
        return cap;
    };

    Model.prototype.method = function (m) {
        if (typeof m === "function") return {fn: m};
        var fn = m.code;
        if (m.type === "static" && typeof fn === "function") {
            var fields = [];
            try { fields = JSON.parse(String(m.initial).replace(/'/g, "\"")); } catch (e) { fields = []; }
            fn = fn.apply(null, fields);
        }
        return {fn: fn, results: m.results, cacheable: m.cacheable !== false};
    };

    // Defines component <name> of capsule cap; its value is read as cap.<name>.
    Model.prototype.component = function (cap, name, spec) {
        var model = this;
        var kind = spec.specifies;
        var c = {name: name, kind: kind, spec: spec, cap: cap, gen: -1, busy: false};
        cap._comps_[name] = c;
        var getter;
        switch (kind) {
            case "Term":
            case "InPin":
            case "OutPin":
                // a pin's string is script (e.g. "this.Super.x"); a term's string is its value
                c.exp = (kind === "Term" && typeof spec.exp === "string") ? constant(spec.exp) : toFunction(spec.exp);
                if (spec.isGraph && spec.graph) c.graph = spec.graph;
                getter = function () { return model.cached(c, model.termValue); };
                break;
            case "Stock":
            case "Chain":
            case "Store":
            case "Vector":
            case "Matrix":
            case "Variable":
                c.initial = toFunction(spec.initial === undefined ? 0 : spec.initial);
                c.nonNeg = spec.nonNegative === true;
                c.inflows = [];
                c.outflows = [];
                if (spec.prime !== undefined) c.prime = toFunction(spec.prime);
                this.stocks.push(c);
                getter = function () { return model.stateValue(c); };
                break;
            case "Sequence":
            case "QVector":
            case "QMatrix":
                c.initial = toFunction(spec.initial === undefined ? 0 : spec.initial);
                c.next = spec.next === undefined ? null : toFunction(spec.next);
                this.sequences.push(c);
                getter = function () { return model.stateValue(c); };
                break;
            case "Flow":
                c.exp = toFunction(spec.exp);
                c.input = spec.input;
                c.output = spec.output;
                c.uniflow = spec.uniflow === true;
                getter = function () { return model.cached(c, model.flowValue); };
                break;
            case "DiscreteState":
                c.initial = spec.initial;
                c.next = spec.next || {};
                c.group = spec.dsGroup;
                this.sequences.push(c);
                getter = function () { return model.stateValue(c); };
                break;
            case "Slider":
            case "Toggle":
            case "Spinner":
                var p = spec.properties;
                if (typeof p === "function") p = p.call(cap);
                c.value = this.controlValue(name, cap);
                if (c.value === undefined && p && p.value !== undefined) c.value = p.value;
                if (kind === "Toggle") c.value = c.value === true || c.value === 1 || c.value === "true";
                else c.value = Number(c.value === undefined ? 0 : c.value);
                c.initialValue = c.value;
                this.controls[name] = c;
                getter = function () { return c.value; };
                break;
            case "Command":
            case "Event":
                c.exp = toFunction(spec.exp);
                c.action = spec.action === undefined ? null : toFunction(spec.action);
                c.when = spec.when === "pre" ? "pre" : "post";
                c.multi = spec.multi !== false;
                this.actions.push(c);
                getter = function () { return c.fired || false; };
                break;
            case "CodeChip":
                c.method = spec.method;
                c.inputs = [];
                for (var i = 0; spec.inputs && i < spec.inputs.length; i++) c.inputs.push(toFunction(spec.inputs[i]));
                getter = function () { return model.cached(c, model.chipValue); };
                break;
            case "Chip":
                var sub = schemaGet(spec.base);
                if (!sub) {
                    warn("capsule " + spec.base + " of " + name + " is not defined");
                    getter = function () { return undefined; };
                    break;
                }
                var inner = {};
                for (var k in sub) if (sub.hasOwnProperty(k)) inner[k] = sub[k];
                inner.components = {};
                for (k in (sub.components || {})) if (sub.components.hasOwnProperty(k)) inner.components[k] = sub.components[k];
                for (k in (spec.inputs || {})) {
                    if (spec.inputs.hasOwnProperty(k)) inner.components[k] = {specifies: "InPin", exp: spec.inputs[k]};
                }
                c.sub = this.build(inner, cap, name);
                getter = function () { return c.sub; };
                break;
            case "Plugin":
                c.base = spec.base;
                c.pins = {};
                for (var pin in (spec.pins || {})) if (spec.pins.hasOwnProperty(pin)) c.pins[pin] = toFunction(spec.pins[pin]);
                var pp = spec.properties;
                try {
                    c.props = (typeof pp === "function") ? pp.call(cap) : (pp || {});
                } catch (e) {
                    c.props = {};
                }
                c.data = [];
                this.plugins.push(c);
                getter = function () { return c; };
                break;
            default:
                warn(kind + " components are not run in the browser (" + name + ")");
                getter = function () { return undefined; };
        }
        Object.defineProperty(cap, name, {get: getter, set: function (v) { model.assign(c, v); },
            enumerable: true, configurable: true});
    };

    // Cached per generation, so a value is computed once per state.
    Model.prototype.cached = function (c, fn) {
        if (c.gen === this.gen) return c.val;
        if (c.busy) throw new Error("circular definition of " + c.name);
        c.busy = true;
        try {
            c.val = fn.call(this, c);
            c.gen = this.gen;
        } finally {
            c.busy = false;
        }
        return c.val;
    };

    Model.prototype.termValue = function (c) {
        var v = c.exp.call(c.cap);
        if (c.graph) v = graphLookup(c.graph, v, c.cap);
        return v;
    };

    Model.prototype.flowValue = function (c) {
        var v = c.exp.call(c.cap);
        var src = c.input && c.cap._comps_[c.input];
        // a flow cannot draw more from a non-negative source than it holds
        if (src && src.nonNeg && typeof v === "number") v = Math.min(v, this.stateValue(src));
        return v;
    };

    Model.prototype.chipValue = function (c) {
        var m = c.cap._methods_[c.method];
        if (!m) throw new Error("no method " + c.method + " for " + c.name);
        var args = [];
        for (var i = 0; i < c.inputs.length; i++) args.push(c.inputs[i].call(c.cap));
        return m.fn.apply(c.cap, args);
    };

    // Stocks and sequences start from their initial values the first time they are read.
    Model.prototype.stateValue = function (c) {
        if (!c.ready) {
            if (c.busy) throw new Error("circular initial value of " + c.name);
            c.busy = true;
            try {
                if (c.kind === "DiscreteState") {
                    var init = (typeof c.initial === "function") ? c.initial.call(c.cap) : c.initial;
                    c.state = (typeof init === "string" && window[c.group]) ? window[c.group][init] : init;
                } else {
                    c.state = NovaMath.copy(c.initial.call(c.cap));
                    if (c.nonNeg) c.state = NovaMath.neg0(c.state);
                }
                c.ready = true;
            } finally {
                c.busy = false;
            }
        }
        return c.state;
    };

    Model.prototype.assign = function (c, v) {
        if (c.kind === "Slider" || c.kind === "Spinner") c.value = Number(v);
        else if (c.kind === "Toggle") c.value = !!v;
        else { c.state = v; c.ready = true; }
        this.gen++;
    };

    // Rate of change of a stock in the current state.
    Model.prototype.deriv = function (s) {
        if (s.prime) return s.prime.call(s.cap);
        var acc = NovaMath.zero(this.stateValue(s)), i, v;
        for (i = 0; i < s.inflows.length; i++) {
            v = s.inflows[i].cap[s.inflows[i].name];
            if (!s.inflows[i].uniflow || v >= 0) acc = NovaMath.add(acc, v);
        }
        for (i = 0; i < s.outflows.length; i++) {
            v = s.outflows[i].cap[s.outflows[i].name];
            if (!s.outflows[i].uniflow || v >= 0) acc = NovaMath.add(acc, NovaMath.scale(v, -1));
        }
        return acc;
    };

    Model.prototype.derivs = function () {
        var d = [];
        for (var i = 0; i < this.stocks.length; i++) d.push(this.deriv(this.stocks[i]));
        return d;
    };

    Model.prototype.setStates = function (base, d, h) {
        for (var i = 0; i < this.stocks.length; i++) {
            var v = NovaMath.add(base[i], NovaMath.scale(d[i], h));
            this.stocks[i].state = this.stocks[i].nonNeg ? NovaMath.neg0(v) : v;
        }
        this.gen++;
    };

    Model.prototype.reset = function () {
        var i;
        _clock_ = this.clock;
        this.clock.current = this.clock.lo;
        this.clock.tick = 0;
        this.clock.terminated = false;
        for (i = 0; i < this.stocks.length; i++) this.stocks[i].ready = false;
        for (i = 0; i < this.sequences.length; i++) this.sequences[i].ready = false;
        for (i = 0; i < this.actions.length; i++) this.actions[i].fired = false;
        this.gen++;
        for (i = 0; i < this.stocks.length; i++) this.stateValue(this.stocks[i]);
        for (i = 0; i < this.sequences.length; i++) this.stateValue(this.sequences[i]);
        for (i = 0; i < this.plugins.length; i++) this.plugins[i].data = [];
        this.record();
    };

    Model.prototype.act = function (when) {
        for (var i = 0; i < this.actions.length; i++) {
            var a = this.actions[i];
            if (a.when !== when) continue;
            if (a.kind === "Command") {
                a.exp.call(a.cap);
            } else if ((a.multi || !a.fired) && a.exp.call(a.cap)) {
                a.fired = true;
                if (a.action) a.action.call(a.cap);
            }
        }
        this.gen++;
    };

    // One step of the clock: returns false once the end is reached.
    Model.prototype.step = function () {
        var clock = this.clock, dt = clock.dt, i;
        _clock_ = clock;
        if (clock.terminated || clock.current + dt / 2 > clock.hi) return false;
        this.act("pre");
        var base = [];
        for (i = 0; i < this.stocks.length; i++) base.push(this.stocks[i].state);
        var nexts = [];
        for (i = 0; i < this.sequences.length; i++) nexts.push(this.nextState(this.sequences[i]));
        var d1 = this.derivs();
        if (clock.method === "RK4") {
            this.setStates(base, d1, dt / 2);
            var d2 = this.derivs();
            this.setStates(base, d2, dt / 2);
            var d3 = this.derivs();
            this.setStates(base, d3, dt);
            var d4 = this.derivs();
            for (i = 0; i < d1.length; i++) {
                d1[i] = NovaMath.scale(NovaMath.add(NovaMath.add(d1[i], NovaMath.scale(d2[i], 2)),
                    NovaMath.add(NovaMath.scale(d3[i], 2), d4[i])), 1 / 6);
            }
        } else if (clock.method === "RK2") {
            this.setStates(base, d1, dt);
            var e2 = this.derivs();
            for (i = 0; i < d1.length; i++) d1[i] = NovaMath.scale(NovaMath.add(d1[i], e2[i]), 0.5);
        }
        this.setStates(base, d1, dt);
        for (i = 0; i < this.sequences.length; i++) {
            if (nexts[i] !== undefined) this.sequences[i].state = nexts[i];
        }
        clock.current = clock.lo + (++clock.tick) * dt;
        this.gen++;
        this.act("post");
        this.record();
        return true;
    };

    Model.prototype.nextState = function (c) {
        if (c.kind === "DiscreteState") {
            var f = c.state && c.next[c.state.name !== undefined ? c.state.name : c.state];
            return f ? f.call(c.cap) : undefined;
        }
        return c.next ? c.next.call(c.cap) : undefined;
    };

    // Plugins keep the values of their pins at each time, for the displays.
    Model.prototype.record = function () {
        for (var i = 0; i < this.plugins.length; i++) {
            var p = this.plugins[i], row = {time: this.clock.current};
            for (var pin in p.pins) {
                if (!p.pins.hasOwnProperty(pin)) continue;
                try {
                    row[pin] = p.pins[pin].call(p.cap);
                } catch (e) {
                    row[pin] = undefined;
                }
            }
            row.val = row.inpt;
            p.data.push(row);
        }
    };

    // Resets the controls to the values they started with.
    Model.prototype.resetControls = function () {
        for (var k in this.controls) {
            if (this.controls.hasOwnProperty(k)) this.controls[k].value = this.controls[k].initialValue;
        }
        this.gen++;
    };

    // Graph functions: y for x by the points of the graph.
    function graphLookup(g, dflt, cap) {
        var x = dflt;
        if (g.exp !== undefined && g.exp !== "") x = toFunction(g.exp).call(cap);
        var xs = g.x || [], ys = g.y || [], n = Math.min(xs.length, ys.length);
        if (n === 0) return dflt;
        if (g.type === "Discrete") {
            var y = ys[0];
            for (var i = 0; i < n; i++) if (x >= xs[i]) y = ys[i];
            return y;
        }
        var j = 1;
        if (x <= xs[0] && g.type !== "Extrapolated") return ys[0];
        if (x >= xs[n - 1] && g.type !== "Extrapolated") return ys[n - 1];
        if (n === 1) return ys[0];
        while (j < n - 1 && x > xs[j]) j++;
        var x0 = xs[j - 1], x1 = xs[j];
        return x1 === x0 ? ys[j] : ys[j - 1] + (ys[j] - ys[j - 1]) * (x - x0) / (x1 - x0);
    }

    return {Model: Model, warn: warn, toFunction: toFunction};
})();

/* ---------------------------------- the site API --------------------------------- */

// Per project of the page: its schema, its recorded page data and, per model index, the
// values the page's simulation controls set (simhi: the end time).
var globl = {};

// The project whose scripts are being read or started.
function _projectOfScript_() {
    var s = document.currentScript;
    var p = s && s.getAttribute("data-project");
    if (p) return p;
    for (var k in globl) if (globl.hasOwnProperty(k)) return k;
    return "main";
}

function _record_(project) {
    if (!globl[project]) globl[project] = {schema: null, spec: {}, controls: {}, params: {}, runs: {}};
    return globl[project];
}

// Values of the page data by path, for the project and model being started.
var alvivik = {
    current: null,
    root: function () {
        var cur = alvivik.current;
        if (!cur) return {};
        var rec = globl[cur.project];
        var root = {};
        for (var k in rec.spec) if (rec.spec.hasOwnProperty(k)) root[k] = rec.spec[k];
        root.params = rec.params[cur.index] || {};
        return root;
    },
    getAll: function (path) {
        var v = alvivik.root(), parts = String(path).split(".");
        for (var i = 0; i < parts.length; i++) {
            if (v === undefined || v === null) return undefined;
            v = v[parts[i]];
        }
        return v;
    },
    get: function (path) {
        return alvivik.getAll(path);
    }
};

/*
 * A model of the page and its run: play, pause, step, reset, and the drawing of its displays
 * after each step.
 */
function NovaRun(project, index) {
    var rec = globl[project];
    var spec = rec.spec;
    this.project = project;
    this.index = index;
    this.spec = spec;
    this.delay = 0;
    this.timer = null;
    this.listeners = [];
    var values = {};
    var rows = spec.modcontrols || [];
    for (var r = 0; r < rows.length; r++) {
        for (var c = 0; c < rows[r].length; c++) {
            var ctl = rows[r][c];
            if (!ctl || !ctl.id) continue;
            values[ctl.id] = ctl.type === "switch" ? !!ctl.checked : ctl.value;
        }
    }
    var clock = spec.clock || (typeof __clockParams__ !== "undefined" ? __clockParams__ : {lo: 0, hi: 10, dt: 1});
    this.model = new NovaScript.Model(rec.schema, clock, function (name) { return values[name]; });
    var ctlr = rec.controls[index];
    if (ctlr && ("simhi" in ctlr)) this.model.clock.hi = Number(ctlr.simhi);
}

NovaRun.prototype.onUpdate = function (fn) {
    this.listeners.push(fn);
};

NovaRun.prototype.draw = function () {
    var m = this.model;
    for (var i = 0; i < m.plugins.length; i++) {
        try {
            NovaDisplays.draw(m.plugins[i], this.project, this.index);
        } catch (e) {
            NovaScript.warn("display " + m.plugins[i].name + ": " + e.message);
        }
    }
    for (i = 0; i < this.listeners.length; i++) this.listeners[i](this);
};

NovaRun.prototype.reset = function () {
    this.pause();
    this.model.reset();
    this.draw();
};

NovaRun.prototype.step = function () {
    var more = this.model.step();
    this.draw();
    return more;
};

NovaRun.prototype.running = function () {
    return this.timer !== null;
};

// Runs to the end: one step per tick, or in accelerated mode as many as fit in the interval.
NovaRun.prototype.play = function () {
    var self = this;
    if (this.timer !== null) return;
    var accel = this.spec.accel === true;
    var interval = accel ? Number(this.spec.interval || 50) : this.delay;
    var tick = function () {
        var more = true;
        if (accel) {
            var until = Date.now() + Math.max(1, interval / 2);
            while (more && Date.now() < until) more = self.model.step();
        } else {
            more = self.model.step();
        }
        if (!more) self.pause();
        else self.timer = setTimeout(tick, accel ? interval : self.delay);
        self.draw();
    };
    this.timer = setTimeout(tick, 0);
    this.draw();
};

NovaRun.prototype.pause = function () {
    if (this.timer !== null) clearTimeout(this.timer);
    this.timer = null;
};

// Sets a control of the model (slider, switch, spinner) by name.
NovaRun.prototype.set = function (name, value) {
    var c = this.model.controls[name];
    if (c) this.model.assign(c, value);
};

var Alvivik = {
    // Records the main capsule of the project whose script is being read.
    recordJS: function (schema) {
        _record_(_projectOfScript_()).schema = schema;
        return schema;
    },
    // Records the page data (title, clock, controls, displays) of the project.
    recordJSON: function (spec) {
        _record_(_projectOfScript_()).spec = spec;
        return spec;
    },
    // Builds model <index> of the project and lays out its page (Alvivik.render).
    startup: function (project, index) {
        var rec = _record_(project);
        if (!rec.schema) {
            NovaScript.warn("no model recorded for " + project);
            return null;
        }
        index = String(index);
        if (!rec.controls[index]) rec.controls[index] = {};
        alvivik.current = {project: project, index: index};
        rec.params[index] = (typeof rec.spec.params === "function") ? rec.spec.params(project, index) : (rec.spec.params || {});
        var run = new NovaRun(project, index);
        rec.runs[index] = run;
        var title = document.getElementById("simtitle");
        if (title && rec.spec.title) title.textContent = rec.spec.title;
        if (Alvivik.render) Alvivik.render(run);
        run.reset();
        return run;
    },
    // The run of model <index> of the project.
    run: function (project, index) {
        var rec = globl[project];
        return rec ? rec.runs[String(index)] : null;
    }
};

// The page's credits: author and date of the last export.
var novaol = {
    signoff: function () {
        var spec = {};
        for (var k in globl) if (globl.hasOwnProperty(k)) { spec = globl[k].spec; break; }
        var a = document.getElementById("address");
        if (a && spec.address) a.textContent = spec.address;
        var m = document.getElementById("modified");
        if (m && spec.date) m.textContent = "Modified " + spec.date;
    }
};
