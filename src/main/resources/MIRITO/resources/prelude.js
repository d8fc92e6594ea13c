/*
 * MIRITO runtime prelude.
 *
 * Loaded by MIRITO.Engine.init() after nashorn:mozilla_compat.js and underscore-min.js, and
 * before primops.js and simgen.js. It holds the helpers every model script may use: the nsutil
 * library, R_POKE, and the out-pin factories that MIRITO.comp.OutPin reads with Engine.get.
 *
 * Each simulator runs its scripts in its own script context (an NSScope as engine scope), so a
 * function defined here may be called from another global. The helpers therefore take the Java
 * simulator they work on as an argument and never rely on free variables of the caller's scope.
 */

var nsutil = (function () {
    var u = {};

    // Java types, resolved on first use.
    var types = {};
    u.type = function (name) {
        var t = types[name];
        if (t === undefined) {
            t = types[name] = Java.type(name);
        }
        return t;
    };

    u.isNone = function (x) {
        return x === undefined || x === null;
    };

    // An integer usable as a Java array index or Integer map key.
    u.int = function (x) {
        return Math.floor(Number(x)) | 0;
    };

    // Wraps x into [0, n).
    u.wrap = function (x, n) {
        if (!(n > 0)) return x;
        var r = x % n;
        return r < 0 ? r + n : r;
    };

    u.iwrap = function (x, n) {
        return u.int(u.wrap(u.int(x), n));
    };

    // Java array, Java collection, JS array (or its mirror) or single value -> new JS array.
    u.toArray = function (x) {
        if (u.isNone(x)) return [];
        if (Array.isArray(x)) {
            // copied element by element: x may be an array of another global
            var res = [];
            for (var i = 0; i < x.length; i++) res.push(x[i]);
            return res;
        }
        if (Java.isJavaObject(x)) {
            if (x instanceof java.util.Collection) return Java.from(x.toArray());
            if (x.getClass().isArray()) return Java.from(x);
        }
        return [x];
    };

    // Java array of arrays -> flat JS array, nulls left out.
    u.flatten = function (x) {
        var res = [];
        var walk = function (y) {
            if (u.isNone(y)) return;
            if (Array.isArray(y) || (Java.isJavaObject(y) && y.getClass().isArray())) {
                for (var i = 0; i < y.length; i++) walk(y[i]);
            } else {
                res.push(y);
            }
        };
        walk(x);
        return res;
    };

    // Simulator type name: "AGENT", "CELL", "CELLMATRIX", "SIMWORLD", ...
    u.simType = function (sim) {
        if (u.isNone(sim) || typeof sim.getSimType !== "function") return null;
        return String(sim.getSimType());
    };

    // The scope of a simulator; a scope is returned as it is.
    u.scopeOf = function (x) {
        if (u.isNone(x)) return x;
        if (x instanceof u.type("MIRITO.NSScope")) return x;
        if (x instanceof u.type("MIRITO.comp.Simulator")) return x.scope;
        return x;
    };

    // The simulator behind a scope; a simulator is returned as it is.
    u.simOf = function (x) {
        if (u.isNone(x)) return x;
        if (x instanceof u.type("MIRITO.NSScope")) return x.getCap();
        return x;
    };

    // Value of name in a simulator or scope (component values are evaluated).
    u.valueIn = function (x, name) {
        var sc = u.scopeOf(x);
        if (u.isNone(sc)) return undefined;
        return sc.get(String(name));
    };

    u.agentVectorOf = function (self) {
        switch (u.simType(self)) {
            case "AGENT": return self.getAgentVector();
            case "AGENTVECTOR": return self;
            case "SIMWORLD":
            case "NETWORLD": return self.agentvector;
            case "CELL": {
                var cm = self.getCellmatrix();
                return (cm && cm.simworld) ? cm.simworld.agentvector : null;
            }
            case "NODE": return self.networld ? self.networld.agentvector : null;
            default: return null;
        }
    };

    // The world (SimWorld or NetWorld) a simulator lives in, or null.
    u.worldOf = function (self) {
        switch (u.simType(self)) {
            case "SIMWORLD":
            case "NETWORLD": return self;
            case "AGENT": {
                var av = self.getAgentVector();
                return av ? av.agentworld : null;
            }
            case "AGENTVECTOR": return self.agentworld;
            case "CELL": {
                var cm = self.getCellmatrix();
                return cm ? cm.simworld : null;
            }
            case "CELLMATRIX": return self.simworld;
            case "NODE": return self.networld;
            case "NODENETWORK": return self.networld;
            default: return null;
        }
    };

    u.cellMatrixOf = function (self) {
        switch (u.simType(self)) {
            case "CELL":
            case "CUBE": return self.getCellmatrix();
            case "CELLMATRIX":
            case "CELLMATRIX3D": return self;
            default: {
                var w = u.worldOf(self);
                return (w && u.simType(w) === "SIMWORLD") ? w.cellmatrix : null;
            }
        }
    };

    u.nodeNetworkOf = function (self) {
        switch (u.simType(self)) {
            case "NODE": return self.nodenetwork;
            case "NODENETWORK": return self;
            default: {
                var w = u.worldOf(self);
                return (w && u.simType(w) === "NETWORLD") ? w.nodenetwork : null;
            }
        }
    };

    // Live (not dying) agents of an agent vector, in id order.
    u.agents = function (av) {
        var res = [];
        if (u.isNone(av)) return res;
        var it = av.vector.values().iterator();
        while (it.hasNext()) {
            var a = it.next();
            if (!a.isZombie()) res.push(a);
        }
        return res;
    };

    u.agentScopes = function (av, base) {
        var list = u.agents(av), res = [];
        for (var i = 0; i < list.length; i++) {
            if (u.isNone(base) || String(list[i].getBase()) === String(base)) res.push(list[i].scope);
        }
        return res;
    };

    u.agentIds = function (av) {
        var list = u.agents(av), res = [];
        for (var i = 0; i < list.length; i++) res.push(list[i].getId());
        return res;
    };

    u.agentScope = function (av, id) {
        if (u.isNone(av) || u.isNone(id)) return undefined;
        var sc = av.vscopes.get(u.int(id));
        return sc === null ? undefined : sc;
    };

    // Calls fn with thiz as this and the rest as arguments; fn may come from another global.
    u.call = function (fn, thiz) {
        var args = Array.prototype.slice.call(arguments, 2);
        return Function.prototype.apply.call(fn, thiz, args);
    };

    // Quantifiers over a list; pred gets each element as this and as its argument.
    u.some = function (list, pred) {
        for (var i = 0; i < list.length; i++) if (u.call(pred, list[i], list[i])) return true;
        return false;
    };
    u.all = function (list, pred) {
        for (var i = 0; i < list.length; i++) if (!u.call(pred, list[i], list[i])) return false;
        return true;
    };
    u.count = function (list, pred) {
        var n = 0;
        for (var i = 0; i < list.length; i++) if (u.isNone(pred) || u.call(pred, list[i], list[i])) n++;
        return n;
    };
    u.pick = function (list) {
        if (list.length === 0) return undefined;
        var r = u.type("MIRITO.Primops").RANDOM();
        return list[Math.min(list.length - 1, Math.floor(r * list.length))];
    };

    // The running clock, or null outside a run.
    u.clock = function () {
        var st = u.type("MIRITO.Primops").clockStack;
        return st.isEmpty() ? null : st.peek();
    };

    // The capsule whose script is being evaluated (the one whose scope is swapped in), else the
    // capsule whose phase is running (Capsule.curCap), else the main clock's capsule.
    u.capsule = function () {
        var Capsule = u.type("MIRITO.comp.Capsule");
        var ctx = u.type("MIRITO.Engine").getContext();
        var sc = ctx === null ? null : ctx.getBindings(u.type("javax.script.ScriptContext").ENGINE_SCOPE);
        if (sc instanceof u.type("MIRITO.NSScope")) {
            var sim = sc.getCap();
            while (!u.isNone(sim) && !(sim instanceof Capsule)) sim = sim.getParent();
            if (!u.isNone(sim)) return sim;
        }
        var cap = Capsule.curCap;
        if (u.isNone(cap)) {
            var clk = u.type("MIRITO.Clock").mainClock;
            cap = clk ? clk.getCap() : null;
        }
        return cap;
    };

    // A component found by name in the running capsule or its parents; a component (or a
    // scope whose capsule holds it) may also be passed directly.
    u.component = function (name, where) {
        if (u.isNone(name)) return null;
        if (typeof name !== "string" && !(name instanceof java.lang.String)) return name;
        var sim = u.isNone(where) ? u.capsule() : u.simOf(where);
        while (!u.isNone(sim)) {
            var c = sim.get(String(name));
            if (!u.isNone(c)) return c;
            sim = sim.getParent();
        }
        return null;
    };

    return u;
})();

/*
 * Pushes the run data to R before an R command runs (Command, PL_RDisplay). Does nothing when
 * R is not enabled.
 */
function R_POKE() {
    var R = nsutil.type("MIRITO.r.R");
    if (R.isEnabled()) {
        R.poke();
    }
}

/*
 * Out-pin factories, called by MIRITO.comp.OutPin as factory.call(owner, ...). Each returns a
 * function giving the pin's value at an index, tagged with the "type" that
 * MIRITO.util.ArrayInput dispatches on and with the size/dim/ids members it calls.
 */

// Cell matrix (or SimWorld) pin: fn(row, col) is the pin value of that cell.
function CellOutPin(cells, size, pin) {
    var rows = cells.length;
    var cols = rows > 0 ? cells[0].length : 0;
    var fn = function (row, col) {
        var cell = cells[nsutil.iwrap(row, rows)][nsutil.iwrap(col, cols)];
        return cell === null ? undefined : cell.scope.get(pin);
    };
    fn.type = "CellOutPin";
    fn.pin = pin;
    fn.isHex = false;
    fn.size = function () { return size; };
    fn.dim = function () { return [rows, cols]; };
    return fn;
}

// 3D cell matrix pin: fn(row, col, plane).
function Cell3OutPin(cubes, pin) {
    var rows = cubes.length;
    var cols = rows > 0 ? cubes[0].length : 0;
    var planes = cols > 0 ? cubes[0][0].length : 0;
    var fn = function (row, col, plane) {
        var cube = cubes[nsutil.iwrap(row, rows)][nsutil.iwrap(col, cols)][nsutil.iwrap(plane, planes)];
        return cube === null ? undefined : cube.scope.get(pin);
    };
    fn.type = "Cell3OutPin";
    fn.pin = pin;
    fn.size = function () { return rows * cols * planes; };
    fn.dim = function () { return [rows, cols, planes]; };
    return fn;
}

/*
 * Agent data of an agent vector (this). fn(key): "AGENTCOUNT" (or "COUNT") gives the number of
 * live agents, "IDS" their ids, "AGENTS" their scopes, "BIRTHS"/"DEATHS" the ids born or dead in
 * the last step; any other key gives the values of that name, one per live agent. Without a key
 * an object with count, ids, births and deaths is returned.
 */
function ADataOutPin() {
    var av = this;
    var fn = function (key) {
        var changes = av.getChanges();
        var births = function () { return nsutil.toArray(changes.get("_births_")); };
        var deaths = function () { return nsutil.toArray(changes.get("_deaths_")); };
        if (nsutil.isNone(key)) {
            return { count: nsutil.agents(av).length, ids: nsutil.agentIds(av),
                     births: births(), deaths: deaths() };
        }
        switch (String(key).toUpperCase()) {
            case "AGENTCOUNT":
            case "AGENT_COUNT":
            case "COUNT": return nsutil.agents(av).length;
            case "IDS": return nsutil.agentIds(av);
            case "AGENTS": return nsutil.agentScopes(av);
            case "BIRTHS": return births();
            case "DEATHS": return deaths();
        }
        var scopes = nsutil.agentScopes(av), res = [];
        for (var i = 0; i < scopes.length; i++) res.push(scopes[i].get(String(key)));
        return res;
    };
    fn.type = "ADataOutPin";
    fn.size = function () { return nsutil.agents(av).length; };
    fn.ids = function () { return nsutil.agentIds(av); };
    return fn;
}

// Agent vector pin: fn(id) is the pin value of agent id; ids() lists the live ids.
function AgentOutPin(pin) {
    var av = this;
    var fn = function (id) {
        var sc = nsutil.agentScope(av, id);
        return sc === undefined ? undefined : sc.get(pin);
    };
    fn.type = "AgentOutPin";
    fn.pin = pin;
    fn.size = function () { return nsutil.agents(av).length; };
    fn.ids = function () { return nsutil.agentIds(av); };
    return fn;
}

// Node network pin: fn(i) is the pin value of node i.
function NodeOutPin(nscopes, pin) {
    var fn = function (i) {
        var sc = nscopes[nsutil.iwrap(i, nscopes.length)];
        return sc === null ? undefined : sc.get(pin);
    };
    fn.type = "NodeOutPin";
    fn.pin = pin;
    fn.size = function () { return nscopes.length; };
    fn.dim = function () { return nscopes.length; };
    return fn;
}
