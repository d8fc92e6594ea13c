/*
 * MIRITO runtime primitives.
 *
 * Loaded by MIRITO.Engine.init() after prelude.js. Defines:
 *  - the universal primitives (globals), most of them wrappers of the MIRITO.Primops statics;
 *  - the primitive maps _primops_av_ (agents), _primops_cm_ (cells), _primops_cu_ (cubes) and
 *    _primops_nn_ (nodes). Each entry is a factory function(self){ return function(...){...} }:
 *    Simulator.primFix calls it with the simulator that installs the primitive (an Agent, Cell,
 *    Cube or Node, or the AgentVector, CellMatrix, CellMatrix3D, NodeNetwork, SimWorld or
 *    NetWorld holding them) and installs the returned function under the primitive's name;
 *  - ponames (universal primitive names) and prnames (primitive property names), read by
 *    MIRITO.Primops.initPrimops().
 *
 * Agents, cells and nodes are handed to scripts as their scopes, whose members are the
 * component values (e.g. AGENTS()[0].myId).
 */

var _Primops_ = Java.type("MIRITO.Primops");

/* ------------------------------ universal primitives ------------------------------ */

function RANDOM() {
    return _Primops_.RANDOM();
}

function UNIFORM(lo, hi) {
    return _Primops_.UNIFORM(Number(lo), Number(hi));
}

function NORMAL(mu, sigma) {
    return _Primops_.NORMAL(nsutil.isNone(mu) ? 0.0 : Number(mu), nsutil.isNone(sigma) ? 1.0 : Number(sigma));
}

function SEED(n) {
    _Primops_.SEED(Number(n));
}

function NEWRANDOM() {
    _Primops_.NEWRANDOM();
}

// True with probability p (default 0.5).
function FLIP(p) {
    return _Primops_.RANDOM() < (nsutil.isNone(p) ? 0.5 : Number(p));
}

function ALERT(message, title, header) {
    _Primops_.ALERT(String(message), nsutil.isNone(title) ? "" : String(title),
                    nsutil.isNone(header) ? "Alert" : String(header));
}

// Counts of n trials over the bins with the given probabilities.
function MULTINOMIAL(n, probs) {
    var p = Java.from(Java.to(nsutil.toArray(probs), "double[]"));
    return Java.from(_Primops_.MULTINOMIAL(nsutil.int(n), p));
}

function TIME() {
    return _Primops_.TIME();
}

function TICK() {
    return _Primops_.TICK();
}

function SIMSTART() {
    return _Primops_.SIMSTART();
}

function SIMEND() {
    return _Primops_.SIMEND();
}

function SIMMETHOD() {
    return _Primops_.SIMMETHOD();
}

function TERMINATE() {
    return _Primops_.TERMINATE();
}

/*
 * DELAY("x", delay, def): the value of component x (a stock or other history keeper of the running
 * capsule) delay time units ago, or def (default 0) before that much time has passed.
 */
function DELAY(name, delay, def, capsule) {
    var cap = nsutil.isNone(capsule) ? nsutil.capsule() : nsutil.simOf(capsule);
    return _Primops_.DELAY(String(name), Number(delay), nsutil.isNone(def) ? 0.0 : Number(def), cap);
}

/*
 * DELAYN("x", delay, order, start): order-th order delay of component x (default order 1), the
 * history convolved with a gamma kernel of mean delay, plus start (default 0).
 */
function DELAYN(name, delay, order, start) {
    var input = nsutil.component(name);
    return _Primops_.DELAYN(input, Number(delay), nsutil.isNone(order) ? 1.0 : Number(order),
                            nsutil.isNone(start) ? NaN : Number(start));
}

// LOOKUP_AREA("g", lo, hi): area under graph term g between lo and hi.
function LOOKUP_AREA(name, lo, hi) {
    return _Primops_.lookupArea(nsutil.component(name), Number(lo), Number(hi));
}

// DIMENSION("v"): length of a vector component, [rows, cols] of a matrix component.
function DIMENSION(name) {
    var comp = nsutil.component(name);
    if (nsutil.isNone(comp)) return undefined;
    var v = comp.value();
    if (nsutil.isNone(v)) return 0;
    if (Java.isJavaObject(v) && v.getClass().isArray()) {
        if (v.length > 0 && !nsutil.isNone(v[0]) && Java.isJavaObject(v[0]) && v[0].getClass().isArray())
            return [v.length, v[0].length];
        return v.length;
    }
    if (Array.isArray(v)) return v.length;
    return 1;
}

/*
 * External data. READ_DATA(file) reads a .csv (comma) or other (tab) file relative to the working
 * directory through Primops.ReadDataManager and returns its lines as arrays (numbers where they
 * parse). __external__[file] holds the same lines; external terms read it, and a file not read
 * yet is read on first access.
 */
var _externalData_ = {};

function READ_DATA(file) {
    file = String(file);
    if (_externalData_.hasOwnProperty(file)) return _externalData_[file];
    var data = Java.type("MIRITO.Primops$ReadDataManager").read(file);
    var rows = [];
    if (data !== null) {
        var lines = Java.from(data);
        // a one-line file comes back as a single row
        if (lines.length > 0 && !(Java.isJavaObject(lines[0]) && lines[0].getClass().isArray())) {
            lines = [data];
        }
        for (var i = 0; i < lines.length; i++) rows.push(Java.from(lines[i]));
    }
    _externalData_[file] = rows;
    return rows;
}

// Only names that look like file names (with an extension) are read on access.
var _isDataFile_ = function (name) {
    return _externalData_.hasOwnProperty(String(name)) || /\.[A-Za-z0-9]+$/.test(String(name));
};

var __external__ = new JSAdapter({
    __get__: function (name) {
        return _isDataFile_(name) ? READ_DATA(name) : undefined;
    },
    __has__: function (name) {
        return _isDataFile_(name);
    },
    __put__: function (name, value) {
        _externalData_[String(name)] = value;
        return value;
    },
    __delete__: function (name) {
        return delete _externalData_[String(name)];
    },
    __getIds__: function () {
        return Object.keys(_externalData_);
    }
});

/* ------------------------------ shared primitive bodies ------------------------------ */

var _ns_ = (function () {
    var u = nsutil;
    var p = {};
    var PI2 = 2 * Math.PI;

    p.HexDir = function () { return u.type("MIRITO.comp.Agent$HexDir"); };

    p.hexDir = function (dir) {
        if (u.isNone(dir)) return null;
        if (typeof dir === "string" || dir instanceof java.lang.String) return p.HexDir().valueOf(String(dir).toUpperCase());
        if (typeof dir === "number") return p.HexDir().values()[u.iwrap(dir, 6)];
        return dir;
    };

    // Cell scopes of a 2D cell matrix, row by row, empty (hex) slots left out.
    p.cellScopes = function (cm) {
        return u.isNone(cm) ? [] : u.flatten(cm.mscopes);
    };

    p.cellScope = function (cm, row, col) {
        if (u.isNone(cm)) return undefined;
        var rows = cm.getRows(), cols = cm.getCols();
        if (u.isNone(col) && (typeof row === "string" || row instanceof java.lang.String)) {
            var rc = u.type("MIRITO.comp.Cell").idToCoords(String(row));
            if (rc === null) return undefined;
            row = rc[0];
            col = rc[1];
        }
        var sc = cm.mscopes[u.iwrap(row, rows)][u.iwrap(col, cols)];
        return sc === null ? undefined : sc;
    };

    p.cellValue = function (cm, row, col, name) {
        var sc = p.cellScope(cm, row, col);
        return sc === undefined ? undefined : sc.get(String(name));
    };

    p.cube = function (cm3, row, col, plane) {
        var sc = cm3.mscopes[u.iwrap(row, cm3.getRows())][u.iwrap(col, cm3.getCols())][u.iwrap(plane, cm3.getPlanes())];
        return sc === null ? undefined : sc;
    };

    // Offsets of the square block (ring = only the outer border) of radius n around a cell.
    p.squareOffsets = function (n, ring) {
        var res = [];
        for (var dr = -n; dr <= n; dr++) {
            for (var dc = -n; dc <= n; dc++) {
                if (dr === 0 && dc === 0) continue;
                if (ring && Math.max(Math.abs(dr), Math.abs(dc)) !== n) continue;
                res.push([dr, dc]);
            }
        }
        return res;
    };

    // Hex distance between two cells of a hex layout (only cells with even row+col exist). A
    // "flat" grid doubles the rows (neighbours N and S two rows apart), otherwise the columns.
    p.hexDistance = function (dr, dc, flat) {
        dr = Math.abs(dr);
        dc = Math.abs(dc);
        return flat ? dc + Math.max(0, (dr - dc) / 2) : dr + Math.max(0, (dc - dr) / 2);
    };

    p.hexOffsets = function (n, ring, flat) {
        var res = [];
        for (var dr = -2 * n; dr <= 2 * n; dr++) {
            for (var dc = -2 * n; dc <= 2 * n; dc++) {
                if ((dr === 0 && dc === 0) || ((dr + dc) % 2) !== 0) continue;
                var d = p.hexDistance(dr, dc, flat);
                if (d > n || (ring && d !== n)) continue;
                res.push([dr, dc]);
            }
        }
        return res;
    };

    // Distinct cell scopes at the given offsets around (row, col), wrapped at the edges.
    p.cellsAround = function (cm, row, col, offsets) {
        var rows = cm.getRows(), cols = cm.getCols(), seen = {}, res = [];
        for (var i = 0; i < offsets.length; i++) {
            var r = u.iwrap(row + offsets[i][0], rows), c = u.iwrap(col + offsets[i][1], cols);
            var key = r + ":" + c;
            if (seen[key] || (r === row && c === col)) continue;
            seen[key] = true;
            var sc = cm.mscopes[r][c];
            if (sc !== null) res.push(sc);
        }
        return res;
    };

    p.cubesAround = function (cm3, row, col, plane, n, ring) {
        var rows = cm3.getRows(), cols = cm3.getCols(), planes = cm3.getPlanes(), seen = {}, res = [];
        for (var dr = -n; dr <= n; dr++) for (var dc = -n; dc <= n; dc++) for (var dp = -n; dp <= n; dp++) {
            if (dr === 0 && dc === 0 && dp === 0) continue;
            if (ring && Math.max(Math.abs(dr), Math.abs(dc), Math.abs(dp)) !== n) continue;
            var r = u.iwrap(row + dr, rows), c = u.iwrap(col + dc, cols), q = u.iwrap(plane + dp, planes);
            var key = r + ":" + c + ":" + q;
            if (seen[key] || (r === row && c === col && q === plane)) continue;
            seen[key] = true;
            var sc = cm3.mscopes[r][c][q];
            if (sc !== null) res.push(sc);
        }
        return res;
    };

    /* agents */

    // The carrier (grid cell, world cell or node) at a grid position of an agent vector.
    p.carrierAt = function (av, row, col) {
        var w = av.agentworld;
        if (u.isNone(w)) {
            if (u.isNone(av.bucket)) return null;
            return av.bucket[u.iwrap(row, av.bucket.length)][u.iwrap(col, av.bucket[0].length)];
        }
        if (u.simType(w) === "SIMWORLD") {
            var cm = w.cellmatrix;
            return cm.matrix[u.iwrap(row, cm.getRows())][u.iwrap(col, cm.getCols())];
        }
        return null;
    };

    p.carrierAgents = function (carrier) {
        return u.isNone(carrier) ? [] : u.toArray(carrier.getMyAgentScopes());
    };

    p.agentCell = function (a) {
        var c = a.getMyCarrier();
        if (!u.isNone(c)) return [c.getRow(), c.getCol()];
        return [Math.floor(a.getY()), Math.floor(a.getX())];
    };

    // Agent scopes in the cells at the offsets around agent a (and in its own cell), a left out.
    p.agentsAround = function (a, offsets) {
        var av = a.getAgentVector(), rc = p.agentCell(a), seen = {}, res = [];
        var all = [[0, 0]].concat(offsets);
        for (var i = 0; i < all.length; i++) {
            var carrier = p.carrierAt(av, rc[0] + all[i][0], rc[1] + all[i][1]);
            if (u.isNone(carrier)) continue;
            var key = carrier.getRow() + ":" + carrier.getCol();
            if (seen[key]) continue;
            seen[key] = true;
            var list = p.carrierAgents(carrier);
            for (var j = 0; j < list.length; j++) {
                if (list[j] !== a.scope) res.push(list[j]);
            }
        }
        return res;
    };

    // Distance between two agents on the wrapping grid of their vector.
    p.agentDistance = function (av, a, b) {
        var dx = Math.abs(a.getX() - b.getX()), dy = Math.abs(a.getY() - b.getY());
        var cols = av.cols, rows = av.rows;
        if (cols > 0) dx = Math.min(dx, cols - dx);
        if (rows > 0) dy = Math.min(dy, rows - dy);
        var dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    };

    p.neighbors = function (a, radius, base) {
        var av = a.getAgentVector(), list = u.agents(av), res = [];
        var r = u.isNone(radius) ? 1.0 : Number(radius);
        for (var i = 0; i < list.length; i++) {
            var b = list[i];
            if (b === a || (!u.isNone(base) && String(b.getBase()) !== String(base))) continue;
            if (p.agentDistance(av, a, b) <= r) res.push(b.scope);
        }
        return res;
    };

    // Reflects the move (x, y) + (dx, dy) at the grid edges; returns [x, y, dx, dy].
    p.reflect = function (av, x, y, dx, dy) {
        var cols = av.cols, rows = av.rows, eps = 1e-9;
        var nx = x + dx, ny = y + dy;
        if (cols > 0) {
            if (nx < 0) { nx = -nx; dx = -dx; }
            else if (nx >= cols) { nx = 2 * cols - nx; dx = -dx; }
            nx = Math.min(Math.max(nx, 0), cols - eps);
        }
        if (rows > 0) {
            if (ny < 0) { ny = -ny; dy = -dy; }
            else if (ny >= rows) { ny = 2 * rows - ny; dy = -dy; }
            ny = Math.min(Math.max(ny, 0), rows - eps);
        }
        return [nx, ny, dx, dy];
    };

    p.speedOf = function (a, speed) {
        return (u.isNone(speed) || isNaN(speed)) ? a.getNEXT_SPEED() : Number(speed);
    };

    p.headingOf = function (a, heading) {
        return u.isNone(heading) ? a.getNEXT_THETA() : Number(heading);
    };

    p.isHex = function (a) {
        return a.getAgentVector().isHex();
    };

    p.display = function (holder, world, n) {
        var i = u.isNone(n) ? 0 : u.int(n);
        var d = null;
        if (!u.isNone(world)) d = world.getDisplay(i);
        if (u.isNone(d) && !u.isNone(holder)) d = holder.getDisplay(i);
        return u.isNone(d) ? undefined : d;
    };

    p.displayValue = function (d, name) {
        if (u.isNone(d)) return undefined;
        var v = d.get(String(name));
        return v === null ? undefined : v;
    };

    p.kill = function (av, id) {
        if (u.isNone(av)) return false;
        var agent = av.getAgent(u.int(id));
        if (u.isNone(agent) || agent.isZombie()) return false;
        av.killAgent(agent);
        return true;
    };

    p.idOf = function (x) {
        if (u.isNone(x)) return x;
        if (typeof x === "number") return x;
        var v = u.valueIn(x, "myId");
        return u.isNone(v) ? x : v;
    };

    return p;
})();

/* ------------------------------ agent primitives ------------------------------ */

/*
 * Agent primitives. self is the Agent; entries also used by the AgentVector, SimWorld and
 * NetWorld (the *_AV and *_SW names, ADATA, AGENT_IDS, AGENT_VALUE) accept those as self.
 * Positions are x (column direction) and y (row direction); headings are in radians, or hex
 * direction names (N, NE, SE, S, SW, NW) in hex worlds. Moves are staged and take effect at the
 * end of the step.
 */
var _primops_av_ = {

    /* motion */

    // GO(speed, heading, phi): set speed and heading and move one step along them.
    GO: function (self) {
        return function (speed, heading, phi) {
            self.go(nsutil.isNone(speed) ? NaN : Number(speed), nsutil.isNone(heading) ? undefined : heading,
                    nsutil.isNone(phi) ? undefined : phi);
        };
    },

    // GO_BOUNCE(speed, heading): like GO, but the agent bounces off the grid edges instead of wrapping.
    GO_BOUNCE: function (self) {
        return function (speed, heading) {
            if (_ns_.isHex(self)) {
                self.go(nsutil.isNone(speed) ? NaN : Number(speed), nsutil.isNone(heading) ? undefined : heading, undefined);
                return;
            }
            var s = _ns_.speedOf(self, speed), h = _ns_.headingOf(self, heading);
            var m = _ns_.reflect(self.getAgentVector(), self.getX(), self.getY(), s * Math.cos(h), s * Math.sin(h));
            self.headAt(s);
            self.headTo(Math.atan2(m[3], m[2]), 0.0);
            self.moveTo(m[0], m[1], self.getZ());
        };
    },

    // MOVE(distance): move along the current heading without changing speed.
    MOVE: function (self) {
        return function (distance) {
            var d = nsutil.isNone(distance) ? _ns_.speedOf(self) : Number(distance);
            if (_ns_.isHex(self)) {
                self.moveHex(d, _ns_.hexDir(self.location.theta));
                return;
            }
            var h = self.getNEXT_THETA(), phi = self.getNEXT_PHI();
            self.movePlus(d * Math.cos(phi) * Math.cos(h), d * Math.cos(phi) * Math.sin(h), d * Math.sin(phi));
        };
    },

    // MOVETO(x, y, z)
    MOVETO: function (self) {
        return function (x, y, z) {
            self.moveTo(Number(x), Number(y), nsutil.isNone(z) ? self.getZ() : Number(z));
        };
    },

    // MOVEPLUS(dx, dy, dz)
    MOVEPLUS: function (self) {
        return function (dx, dy, dz) {
            self.movePlus(Number(dx), Number(dy), nsutil.isNone(dz) ? 0.0 : Number(dz));
        };
    },

    // MOVEPLUS_REFLECT(dx, dy): MOVEPLUS that bounces off the grid edges.
    MOVEPLUS_REFLECT: function (self) {
        return function (dx, dy) {
            var m = _ns_.reflect(self.getAgentVector(), self.getX(), self.getY(), Number(dx), Number(dy));
            if (m[2] !== Number(dx) || m[3] !== Number(dy)) self.headTo(Math.atan2(m[3], m[2]), 0.0);
            self.moveTo(m[0], m[1], self.getZ());
        };
    },

    // HEADTO(theta, phi) or HEADTO("NE") in a hex world.
    HEADTO: function (self) {
        return function (theta, phi) {
            if (_ns_.isHex(self)) {
                self.headTo(_ns_.hexDir(theta));
            } else {
                self.headTo(Number(theta), nsutil.isNone(phi) ? self.getNEXT_PHI() : Number(phi));
            }
        };
    },

    // SET_HEADING(theta): same as HEADTO.
    SET_HEADING: function (self) {
        return _primops_av_.HEADTO(self);
    },

    // HEADPLUS(dtheta, dphi): turn relative to the current heading.
    HEADPLUS: function (self) {
        return function (dtheta, dphi) {
            self.headPlus(Number(dtheta), nsutil.isNone(dphi) ? 0.0 : Number(dphi));
        };
    },

    // HEADAT(speed): set the speed.
    HEADAT: function (self) {
        return function (speed) {
            self.headAt(Number(speed));
        };
    },

    // BOUNCE(): turn away from a grid edge the next step (at the current speed) would cross.
    BOUNCE: function (self) {
        return function () {
            if (_ns_.isHex(self)) return;
            var s = _ns_.speedOf(self), h = self.getNEXT_THETA();
            var m = _ns_.reflect(self.getAgentVector(), self.getX(), self.getY(), s * Math.cos(h), s * Math.sin(h));
            self.headTo(Math.atan2(m[3], m[2]), self.getNEXT_PHI());
        };
    },

    // RANDOM_MOVE(distance): move in a random direction.
    RANDOM_MOVE: function (self) {
        return function (distance) {
            if (_ns_.isHex(self)) {
                _primops_av_.HEX_RANDOM_MOVE(self)(distance);
                return;
            }
            var d = nsutil.isNone(distance) ? 1.0 : Number(distance);
            self.go(d, 2 * Math.PI * _Primops_.RANDOM(), 0.0);
        };
    },

    // HEX_RANDOM_MOVE(distance): move to a random neighbouring hex.
    HEX_RANDOM_MOVE: function (self) {
        return function (distance) {
            var d = nsutil.isNone(distance) ? 1.0 : Number(distance);
            var dirs = _ns_.HexDir().values();
            self.go(d, dirs[Math.floor(_Primops_.RANDOM() * dirs.length) % dirs.length].name(), undefined);
        };
    },

    // HEXMOVE(direction, distance): move towards a hex direction.
    HEXMOVE: function (self) {
        return function (direction, distance) {
            var d = nsutil.isNone(distance) ? 1.0 : Number(distance);
            var dir = _ns_.hexDir(direction);
            self.go(d, nsutil.isNone(dir) ? undefined : dir.name(), undefined);
        };
    },

    // NETMOVE(node): move to a node (id or node scope) of the network world.
    NETMOVE: function (self) {
        return function (node) {
            self.netMove(nsutil.int(_ns_.idOf(node)));
        };
    },

    /* own state */

    // LOCATION(id): location object {x, y, z, theta, phi, speed} of this agent or of agent id.
    LOCATION: function (self) {
        return function (id) {
            if (nsutil.isNone(id)) return self.location;
            var loc = self.getAgentVector().getLocation(nsutil.int(id));
            return loc === null ? undefined : loc;
        };
    },

    RADIUS: function (self) {
        return function () { return self.getRadius(); };
    },

    CUR_X: function (self) {
        return function () { return self.getX(); };
    },

    CUR_Y: function (self) {
        return function () { return self.getY(); };
    },

    CUR_Z: function (self) {
        return function () { return self.getZ(); };
    },

    CUR_SPEED: function (self) {
        return function () { return self.getSpeed(); };
    },

    CUR_HEADING: function (self) {
        return function () { return _ns_.isHex(self) ? self.location.theta : self.getTHETA(); };
    },

    // AGE(id): time since this agent (or agent id) was born.
    AGE: function (self) {
        return function (id) {
            var a = nsutil.isNone(id) ? self : self.getAgentVector().getAgent(nsutil.int(id));
            if (nsutil.isNone(a)) return undefined;
            return self.getClock().current - a.getBirth();
        };
    },

    MYAGE: function (self) {
        return function () { return self.getClock().current - self.getBirth(); };
    },

    // INBOUNDS(x, y): whether (x, y) lies inside the grid.
    INBOUNDS: function (self) {
        return function (x, y) {
            var av = self.getAgentVector();
            if (nsutil.isNone(x)) { x = self.getNEXT_X(); y = self.getNEXT_Y(); }
            return x >= 0 && x < av.cols && y >= 0 && y < av.rows;
        };
    },

    // LWRAP(x, y, z): location wrapped onto the grid, {x, y, z}.
    LWRAP: function (self) {
        return function (x, y, z) {
            var av = self.getAgentVector();
            return { x: nsutil.wrap(Number(x), av.cols), y: nsutil.wrap(Number(y), av.rows),
                     z: nsutil.isNone(z) ? 0.0 : nsutil.wrap(Number(z), av.planes) };
        };
    },

    // COLLISIONS(): ids of the agents overlapping this one.
    COLLISIONS: function (self) {
        return function () { return self.collidingWith(); };
    },

    /* birth and death */

    // CREATE(props): new agent (born at the end of the step) near this one; props may hold
    // init_x, init_y, init_heading, base. Returns its id.
    CREATE: function (self) {
        return function (props) {
            var av = nsutil.agentVectorOf(self);
            if (nsutil.isNone(av)) return undefined;
            return av.createAgent(nsutil.isNone(props) ? {} : props, self);
        };
    },

    // KILL(id): kill agent id (default this agent) at the end of the step.
    KILL: function (self) {
        return function (id) {
            var av = nsutil.agentVectorOf(self);
            return _ns_.kill(av, nsutil.isNone(id) ? self.getId() : _ns_.idOf(id));
        };
    },

    /* other agents */

    AGENT_COUNT: function (self) {
        return function (base) { return nsutil.agentScopes(nsutil.agentVectorOf(self), base).length; };
    },

    AGENTCOUNT: function (self) {
        return _primops_av_.AGENT_COUNT(self);
    },

    // AGENTS(base): scopes of all live agents (of that base); AGENTS(id) gives one agent.
    AGENTS: function (self) {
        return function (base) {
            var av = nsutil.agentVectorOf(self);
            if (typeof base === "number") return nsutil.agentScope(av, base);
            return nsutil.agentScopes(av, base);
        };
    },

    // AGENT(id): scope of agent id (default this agent).
    AGENT: function (self) {
        return function (id) {
            if (nsutil.isNone(id) && nsutil.simType(self) === "AGENT") return self.scope;
            return nsutil.agentScope(nsutil.agentVectorOf(self), id);
        };
    },

    AGENT_IDS: function (self) {
        return function () { return nsutil.agentIds(nsutil.agentVectorOf(self)); };
    },

    // AGENT_VALUE(id, name): value of name in agent id.
    AGENT_VALUE: function (self) {
        return function (id, name) {
            var sc = nsutil.agentScope(nsutil.agentVectorOf(self), id);
            return sc === undefined ? undefined : sc.get(String(name));
        };
    },

    // AGENTS_AT(x, y): scopes of the agents in the grid cell containing (x, y).
    AGENTS_AT: function (self) {
        return function (x, y) {
            var av = self.getAgentVector();
            return _ns_.carrierAgents(_ns_.carrierAt(av, Math.floor(Number(y)), Math.floor(Number(x))));
        };
    },

    // AGENTBLOCK(n): scopes of the other agents in the (2n+1)x(2n+1) cells around this one.
    AGENTBLOCK: function (self) {
        return function (n) {
            return _ns_.agentsAround(self, _ns_.squareOffsets(nsutil.isNone(n) ? 1 : nsutil.int(n), false));
        };
    },

    // HEXAGENTBLOCK(n): the same over the hex cells within distance n.
    HEXAGENTBLOCK: function (self) {
        return function (n) {
            var cm = nsutil.cellMatrixOf(self);
            var flat = nsutil.isNone(cm) || String(cm.getOrient()).toLowerCase() === "flat";
            return _ns_.agentsAround(self, _ns_.hexOffsets(nsutil.isNone(n) ? 1 : nsutil.int(n), false, flat));
        };
    },

    // HEXNEIGHBORS(): scopes of the agents in the six neighbouring hex cells.
    HEXNEIGHBORS: function (self) {
        return function () {
            var cm = nsutil.cellMatrixOf(self);
            var flat = nsutil.isNone(cm) || String(cm.getOrient()).toLowerCase() === "flat";
            var av = self.getAgentVector(), rc = _ns_.agentCell(self), offs = _ns_.hexOffsets(1, true, flat), res = [];
            for (var i = 0; i < offs.length; i++) {
                res = res.concat(_ns_.carrierAgents(_ns_.carrierAt(av, rc[0] + offs[i][0], rc[1] + offs[i][1])));
            }
            return res;
        };
    },

    // NEIGHBORS(radius, base): scopes of the other agents within radius (default 1).
    NEIGHBORS: function (self) {
        return function (radius, base) { return _ns_.neighbors(self, radius, base); };
    },

    // NEAREST_NEIGHBOR(base): scope of the closest other agent (of that base).
    NEAREST_NEIGHBOR: function (self) {
        return function (base) {
            var av = self.getAgentVector(), list = nsutil.agents(av), best = undefined, bestD = Infinity;
            for (var i = 0; i < list.length; i++) {
                var b = list[i];
                if (b === self || (!nsutil.isNone(base) && String(b.getBase()) !== String(base))) continue;
                var d = _ns_.agentDistance(av, self, b);
                if (d < bestD) { bestD = d; best = b.scope; }
            }
            return best;
        };
    },

    // SOME_AGENT(pred): whether some agent satisfies pred; without pred, a random agent.
    SOME_AGENT: function (self) {
        return function (pred) {
            var list = nsutil.agentScopes(nsutil.agentVectorOf(self));
            return nsutil.isNone(pred) ? nsutil.pick(list) : nsutil.some(list, pred);
        };
    },

    ALL_AGENTS: function (self) {
        return function (pred) { return nsutil.all(nsutil.agentScopes(nsutil.agentVectorOf(self)), pred); };
    },

    NO_AGENTS: function (self) {
        return function (pred) { return !nsutil.some(nsutil.agentScopes(nsutil.agentVectorOf(self)), pred); };
    },

    COUNT_AGENTS: function (self) {
        return function (pred) { return nsutil.count(nsutil.agentScopes(nsutil.agentVectorOf(self)), pred); };
    },

    // SOME_NEIGHBOR(radius, pred): the same over the agents within radius.
    SOME_NEIGHBOR: function (self) {
        return function (radius, pred) {
            var list = _ns_.neighbors(self, radius);
            return nsutil.isNone(pred) ? nsutil.pick(list) : nsutil.some(list, pred);
        };
    },

    ALL_NEIGHBORS: function (self) {
        return function (radius, pred) { return nsutil.all(_ns_.neighbors(self, radius), pred); };
    },

    NO_NEIGHBORS: function (self) {
        return function (radius, pred) { return !nsutil.some(_ns_.neighbors(self, radius), pred); };
    },

    /* cells of the world */

    // MYCELL(): scope of the cell this agent is on.
    MYCELL: function (self) {
        return function () {
            var c = self.getMyCarrier();
            if (nsutil.isNone(c)) return undefined;
            return (c instanceof nsutil.type("MIRITO.comp.Simulator")) ? c.scope : c;
        };
    },

    // CELL(row, col): scope of a cell of the world (default this agent's cell).
    CELL: function (self) {
        return function (row, col) {
            if (nsutil.isNone(row)) return _primops_av_.MYCELL(self)();
            var cm = nsutil.cellMatrixOf(self);
            if (!nsutil.isNone(cm)) return _ns_.cellScope(cm, row, col);
            return _ns_.carrierAt(self.getAgentVector(), row, col);
        };
    },

    // CELL_COORDS(): {row, col} of this agent's cell.
    CELL_COORDS: function (self) {
        return function () {
            var rc = _ns_.agentCell(self);
            return { row: rc[0], col: rc[1] };
        };
    },

    // CELL_VALUE(row, col, name): value of name in a cell of the world.
    CELL_VALUE: function (self) {
        return function (row, col, name) {
            if (nsutil.isNone(name) && nsutil.isNone(col)) {
                var rc = _ns_.agentCell(self);
                name = row; row = rc[0]; col = rc[1];
            }
            return _ns_.cellValue(nsutil.cellMatrixOf(self), row, col, name);
        };
    },

    /* nodes of the world */

    // NODE(i): scope of node i of the network world (default the node this agent is on).
    NODE: function (self) {
        return function (i) {
            if (nsutil.isNone(i)) return _primops_av_.MYNODE(self)();
            var nn = nsutil.nodeNetworkOf(self);
            return nsutil.isNone(nn) ? undefined : nn.node(nsutil.int(i)).scope;
        };
    },

    NODES: function (self) {
        return function () {
            var nn = nsutil.nodeNetworkOf(self);
            return nsutil.isNone(nn) ? [] : nsutil.toArray(nn.nscopes);
        };
    },

    NODECOUNT: function (self) {
        return function () {
            var nn = nsutil.nodeNetworkOf(self);
            return nsutil.isNone(nn) ? 0 : nn.getCount();
        };
    },

    MYNODE: function (self) {
        return function () {
            var c = self.getMyCarrier();
            return (c instanceof nsutil.type("MIRITO.comp.Node")) ? c.scope : undefined;
        };
    },

    // NODE_NEIGHBORS(): scopes of the nodes linked from this agent's node.
    NODE_NEIGHBORS: function (self) {
        return function () {
            var c = self.getMyCarrier();
            return (c instanceof nsutil.type("MIRITO.comp.Node")) ? nsutil.toArray(c.nodeNeighborsOut()) : [];
        };
    },

    /* displays */

    // DISPLAY(n): the n-th display (default 0) of this agent's vector or world.
    DISPLAY: function (self) {
        return function (n) {
            return _ns_.display(nsutil.agentVectorOf(self), nsutil.worldOf(self), n);
        };
    },

    // DISPLAY_COLORIN(n): the colour the display's interactive input gives this agent.
    DISPLAY_COLORIN: function (self) {
        return function (n) {
            var d = _primops_av_.DISPLAY(self)(n);
            var f = _ns_.displayValue(d, "aColorIn");
            if (f === undefined) f = _ns_.displayValue(d, "colorIn");
            return f === undefined ? undefined : f(self.getId());
        };
    },

    // DISPLAY_VALUE(name, n): a property of the display (e.g. "agentDataOut").
    DISPLAY_VALUE: function (self) {
        return function (name, n) {
            return _ns_.displayValue(_primops_av_.DISPLAY(self)(n), name);
        };
    },

    /* agent vector and world level */

    ADATA: function (self) {
        var fn = null;
        return function (key) {
            if (fn === null) fn = ADataOutPin.call(nsutil.agentVectorOf(self));
            return fn(key);
        };
    },

    ADATA_SW: function (self) {
        return _primops_av_.ADATA(self);
    },

    AGENT_AV: function (self) {
        return _primops_av_.AGENT(self);
    },

    AGENT_SW: function (self) {
        return _primops_av_.AGENT(self);
    },

    AGENTS_AV: function (self) {
        return _primops_av_.AGENTS(self);
    },

    AGENTS_SW: function (self) {
        return _primops_av_.AGENTS(self);
    },

    AGENT_COUNT_AV: function (self) {
        return _primops_av_.AGENT_COUNT(self);
    },

    AGENT_COUNT_SW: function (self) {
        return _primops_av_.AGENT_COUNT(self);
    }
};

/* ------------------------------ cell primitives ------------------------------ */

/*
 * Cell primitives. self is the Cell; CELL_CM, CELLS_CM and CELL_VALUE_CM are installed on the
 * CellMatrix, CELL_SW and CELLS_SW on the SimWorld. Cells are addressed by (row, col), wrapping
 * at the edges; in a hexagonal layout only cells with even row + col exist.
 */
var _primops_cm_ = {

    // CELL(row, col) or CELL("C3:4"): a cell's scope (default this cell).
    CELL: function (self) {
        return function (row, col) {
            if (nsutil.isNone(row) && nsutil.simType(self) === "CELL") return self.scope;
            return _ns_.cellScope(nsutil.cellMatrixOf(self), row, col);
        };
    },

    // CELLS(): scopes of all cells, row by row.
    CELLS: function (self) {
        return function () { return _ns_.cellScopes(nsutil.cellMatrixOf(self)); };
    },

    // CELL_VALUE(row, col, name): value of name in a cell.
    CELL_VALUE: function (self) {
        return function (row, col, name) {
            if (nsutil.isNone(col) && nsutil.isNone(name) && nsutil.simType(self) === "CELL") return self.scope.get(String(row));
            return _ns_.cellValue(nsutil.cellMatrixOf(self), row, col, name);
        };
    },

    CELL_CM: function (self) {
        return _primops_cm_.CELL(self);
    },

    CELLS_CM: function (self) {
        return _primops_cm_.CELLS(self);
    },

    CELL_VALUE_CM: function (self) {
        return _primops_cm_.CELL_VALUE(self);
    },

    CELL_SW: function (self) {
        return _primops_cm_.CELL(self);
    },

    CELLS_SW: function (self) {
        return _primops_cm_.CELLS(self);
    },

    // MYAGENT_COUNT(): number of agents on this cell (in a SimWorld).
    MYAGENT_COUNT: function (self) {
        return function () {
            try {
                return self.getMyAgentCount();
            } catch (e) {
                return 0;
            }
        };
    },

    // MYAGENTS(): scopes of the agents on this cell.
    MYAGENTS: function (self) {
        return function () {
            try {
                return nsutil.toArray(self.getMyAgentScopes());
            } catch (e) {
                return [];
            }
        };
    },

    // BLOCK(n): scopes of the other cells in the (2n+1)x(2n+1) square around this one.
    BLOCK: function (self) {
        return function (n) {
            return _ns_.cellsAround(self.getCellmatrix(), self.getRow(), self.getCol(),
                                    _ns_.squareOffsets(nsutil.isNone(n) ? 1 : nsutil.int(n), false));
        };
    },

    // RING(n): scopes of the cells at square distance exactly n.
    RING: function (self) {
        return function (n) {
            return _ns_.cellsAround(self.getCellmatrix(), self.getRow(), self.getCol(),
                                    _ns_.squareOffsets(nsutil.isNone(n) ? 1 : nsutil.int(n), true));
        };
    },

    // HEXBLOCK(n): scopes of the other hex cells within distance n.
    HEXBLOCK: function (self) {
        return function (n) {
            var cm = self.getCellmatrix(), flat = String(cm.getOrient()).toLowerCase() === "flat";
            return _ns_.cellsAround(cm, self.getRow(), self.getCol(),
                                    _ns_.hexOffsets(nsutil.isNone(n) ? 1 : nsutil.int(n), false, flat));
        };
    },

    // HEXRING(n): scopes of the hex cells at distance exactly n.
    HEXRING: function (self) {
        return function (n) {
            var cm = self.getCellmatrix(), flat = String(cm.getOrient()).toLowerCase() === "flat";
            return _ns_.cellsAround(cm, self.getRow(), self.getCol(),
                                    _ns_.hexOffsets(nsutil.isNone(n) ? 1 : nsutil.int(n), true, flat));
        };
    },

    // SOME_CELL(pred, cells): whether some cell (of the list, default all) satisfies pred;
    // without pred, a random cell.
    SOME_CELL: function (self) {
        return function (pred, cells) {
            var list = nsutil.isNone(cells) ? _ns_.cellScopes(nsutil.cellMatrixOf(self)) : nsutil.toArray(cells);
            return nsutil.isNone(pred) ? nsutil.pick(list) : nsutil.some(list, pred);
        };
    },

    ALL_CELLS: function (self) {
        return function (pred, cells) {
            var list = nsutil.isNone(cells) ? _ns_.cellScopes(nsutil.cellMatrixOf(self)) : nsutil.toArray(cells);
            return nsutil.all(list, pred);
        };
    },

    NO_CELL: function (self) {
        return function (pred, cells) {
            var list = nsutil.isNone(cells) ? _ns_.cellScopes(nsutil.cellMatrixOf(self)) : nsutil.toArray(cells);
            return !nsutil.some(list, pred);
        };
    },

    COUNT_CELLS: function (self) {
        return function (pred, cells) {
            var list = nsutil.isNone(cells) ? _ns_.cellScopes(nsutil.cellMatrixOf(self)) : nsutil.toArray(cells);
            return nsutil.count(list, pred);
        };
    },

    // WRAP(row, col): {row, col} wrapped onto the grid.
    WRAP: function (self) {
        return function (row, col) {
            var cm = nsutil.cellMatrixOf(self);
            return { row: nsutil.wrap(Number(row), cm.getRows()), col: nsutil.wrap(Number(col), cm.getCols()) };
        };
    },

    // DISTANCE_TO(row, col) or DISTANCE_TO(cell): distance between the cell centres.
    DISTANCE_TO: function (self) {
        return function (row, col) {
            if (nsutil.isNone(col)) {
                var sc = nsutil.scopeOf(row);
                col = sc.get("col");
                row = sc.get("row");
            }
            var dr = Number(row) - self.getRow(), dc = Number(col) - self.getCol();
            return Math.sqrt(dr * dr + dc * dc);
        };
    },

    // ROW_OF(cell): row of a cell given as scope or id "C3:4" (default this cell).
    ROW_OF: function (self) {
        return function (cell) {
            if (nsutil.isNone(cell)) return self.getRow();
            if (typeof cell === "string" || cell instanceof java.lang.String) {
                var rc = nsutil.type("MIRITO.comp.Cell").idToCoords(String(cell));
                return rc === null ? undefined : rc[0];
            }
            return nsutil.valueIn(cell, "row");
        };
    },

    COL_OF: function (self) {
        return function (cell) {
            if (nsutil.isNone(cell)) return self.getCol();
            if (typeof cell === "string" || cell instanceof java.lang.String) {
                var rc = nsutil.type("MIRITO.comp.Cell").idToCoords(String(cell));
                return rc === null ? undefined : rc[1];
            }
            return nsutil.valueIn(cell, "col");
        };
    },

    // CENTER(): {x, y} of this cell's centre.
    CENTER: function (self) {
        return function () { return { x: self.getCenterX(), y: self.getCenterY() }; };
    },

    // CREATE(props): new agent of the world, born on this cell; returns its id.
    CREATE: function (self) {
        return _primops_av_.CREATE(self);
    },

    // KILL(id): kill agent id; without id, the agents on this cell. Returns the number killed.
    KILL: function (self) {
        return function (id) {
            var av = nsutil.agentVectorOf(self);
            if (!nsutil.isNone(id)) return _ns_.kill(av, _ns_.idOf(id)) ? 1 : 0;
            var list = _primops_cm_.MYAGENTS(self)(), n = 0;
            for (var i = 0; i < list.length; i++) if (_ns_.kill(av, list[i].get("myId"))) n++;
            return n;
        };
    },

    DISPLAY: function (self) {
        return function (n) {
            var cm = nsutil.cellMatrixOf(self);
            return _ns_.display(cm, nsutil.isNone(cm) ? null : cm.simworld, n);
        };
    },

    // DISPLAY_COLORIN(n): the value the display's interactive input gives this cell.
    DISPLAY_COLORIN: function (self) {
        return function (n) {
            var d = _primops_cm_.DISPLAY(self)(n);
            var f = _ns_.displayValue(d, "colorIn");
            if (f === undefined) f = _ns_.displayValue(d, "cColorIn");
            return f === undefined ? undefined : f(self.getRow(), self.getCol());
        };
    },

    DISPLAY_VALUE: function (self) {
        return function (name, n) {
            return _ns_.displayValue(_primops_cm_.DISPLAY(self)(n), name);
        };
    }
};

/* ------------------------------ cube primitives ------------------------------ */

/*
 * 3D cell primitives. self is the Cube; CELL_CM, CELLS_CM and CELL_VALUE_CM are installed on the
 * CellMatrix3D. Cubes are addressed by (row, col, plane).
 */
var _primops_cu_ = {

    CELL: function (self) {
        return function (row, col, plane) {
            if (nsutil.isNone(row) && nsutil.simType(self) === "CUBE") return self.scope;
            return _ns_.cube(nsutil.cellMatrixOf(self), row, col, nsutil.isNone(plane) ? 0 : plane);
        };
    },

    CELLS: function (self) {
        return function () { return nsutil.flatten(nsutil.cellMatrixOf(self).mscopes); };
    },

    // CELL_VALUE(row, col, plane, name)
    CELL_VALUE: function (self) {
        return function (row, col, plane, name) {
            var sc = _ns_.cube(nsutil.cellMatrixOf(self), row, col, plane);
            return sc === undefined ? undefined : sc.get(String(name));
        };
    },

    CELL_CM: function (self) {
        return _primops_cu_.CELL(self);
    },

    CELLS_CM: function (self) {
        return _primops_cu_.CELLS(self);
    },

    CELL_VALUE_CM: function (self) {
        return _primops_cu_.CELL_VALUE(self);
    },

    MYAGENT_COUNT: function (self) {
        return _primops_cm_.MYAGENT_COUNT(self);
    },

    MYAGENTS: function (self) {
        return _primops_cm_.MYAGENTS(self);
    },

    // BLOCK(n): the other cubes in the (2n+1)^3 block around this one.
    BLOCK: function (self) {
        return function (n) {
            return _ns_.cubesAround(self.getCellmatrix(), self.getRow(), self.getCol(), self.getPlane(),
                                    nsutil.isNone(n) ? 1 : nsutil.int(n), false);
        };
    },

    RING: function (self) {
        return function (n) {
            return _ns_.cubesAround(self.getCellmatrix(), self.getRow(), self.getCol(), self.getPlane(),
                                    nsutil.isNone(n) ? 1 : nsutil.int(n), true);
        };
    },

    SOME_CELL: function (self) {
        return function (pred, cells) {
            var list = nsutil.isNone(cells) ? _primops_cu_.CELLS(self)() : nsutil.toArray(cells);
            return nsutil.isNone(pred) ? nsutil.pick(list) : nsutil.some(list, pred);
        };
    },

    ALL_CELLS: function (self) {
        return function (pred, cells) {
            return nsutil.all(nsutil.isNone(cells) ? _primops_cu_.CELLS(self)() : nsutil.toArray(cells), pred);
        };
    },

    NO_CELL: function (self) {
        return function (pred, cells) {
            return !nsutil.some(nsutil.isNone(cells) ? _primops_cu_.CELLS(self)() : nsutil.toArray(cells), pred);
        };
    },

    COUNT_CELLS: function (self) {
        return function (pred, cells) {
            return nsutil.count(nsutil.isNone(cells) ? _primops_cu_.CELLS(self)() : nsutil.toArray(cells), pred);
        };
    },

    // WRAP(row, col, plane): {row, col, plane} wrapped onto the grid.
    WRAP: function (self) {
        return function (row, col, plane) {
            var cm3 = nsutil.cellMatrixOf(self);
            return { row: nsutil.wrap(Number(row), cm3.getRows()), col: nsutil.wrap(Number(col), cm3.getCols()),
                     plane: nsutil.wrap(nsutil.isNone(plane) ? 0 : Number(plane), cm3.getPlanes()) };
        };
    }
};

/* ------------------------------ node primitives ------------------------------ */

/*
 * Node primitives. self is the Node; the NodeNetwork installs them all with itself as self, and
 * NODE, NODES and CONNECTION are also installed on the NodeNetwork and the NetWorld.
 */
var _primops_nn_ = {

    // NODE(i): scope of node i (default this node).
    NODE: function (self) {
        return function (i) {
            if (nsutil.isNone(i) && nsutil.simType(self) === "NODE") return self.scope;
            return nsutil.nodeNetworkOf(self).node(nsutil.int(i)).scope;
        };
    },

    NODES: function (self) {
        return function () { return nsutil.toArray(nsutil.nodeNetworkOf(self).nscopes); };
    },

    NODECOUNT: function (self) {
        return function () { return nsutil.nodeNetworkOf(self).getCount(); };
    },

    // CONNECTION(i, j): the link from node i to node j ({source, target, strength, n_strength}),
    // or null; CONNECTION(j) on a node: the link from this node to node j.
    CONNECTION: function (self) {
        return function (i, j) {
            var nn = nsutil.nodeNetworkOf(self);
            if (nsutil.isNone(j)) {
                j = i;
                i = self.getId();
            }
            return nn.connection(nsutil.int(_ns_.idOf(i)), nsutil.int(_ns_.idOf(j)));
        };
    },

    // CONNECTIONS_OUT(): links leaving this node (all links for the network).
    CONNECTIONS_OUT: function (self) {
        return function () {
            if (nsutil.simType(self) !== "NODE") return nsutil.toArray(nsutil.nodeNetworkOf(self).getConnexions());
            return nsutil.toArray(self.getConnexions_out());
        };
    },

    CONNECTIONS_IN: function (self) {
        return function () {
            if (nsutil.simType(self) !== "NODE") return nsutil.toArray(nsutil.nodeNetworkOf(self).getConnexions());
            return nsutil.toArray(self.getConnexions_in());
        };
    },

    // NEIGHBORS_OUT(): scopes of the nodes this node links to.
    NEIGHBORS_OUT: function (self) {
        return function () {
            return nsutil.simType(self) === "NODE" ? nsutil.toArray(self.nodeNeighborsOut()) : [];
        };
    },

    NEIGHBORS_IN: function (self) {
        return function () {
            return nsutil.simType(self) === "NODE" ? nsutil.toArray(self.nodeNeighborsIn()) : [];
        };
    },

    // MYAGENTS(): scopes of the agents on this node (on all nodes for the network).
    MYAGENTS: function (self) {
        return function () {
            if (nsutil.simType(self) === "NODE") return nsutil.toArray(self.getMyAgentScopes());
            var nodes = nsutil.nodeNetworkOf(self).nodes, res = [];
            for (var i = 0; i < nodes.length; i++) res = res.concat(nsutil.toArray(nodes[i].getMyAgentScopes()));
            return res;
        };
    },

    MYAGENT_COUNT: function (self) {
        return function () {
            if (nsutil.simType(self) === "NODE") return self.getMyAgentCount();
            return _primops_nn_.MYAGENTS(self)().length;
        };
    },

    // INFLOW(name): sum over incoming links of normalized strength times name at the source
    // node; without name, the total incoming strength.
    INFLOW: function (self) {
        return function (name) {
            if (nsutil.isNone(name)) return self.getInStrength();
            var nn = self.nodenetwork, sum = 0.0, links = nsutil.toArray(self.getConnexions_in());
            for (var i = 0; i < links.length; i++) {
                sum += links[i].n_strength * Number(nn.node(links[i].source).scope.get(String(name)));
            }
            return sum;
        };
    },

    // OUTFLOW(name): sum over outgoing links of normalized strength times name at this node;
    // without name, the total outgoing strength.
    OUTFLOW: function (self) {
        return function (name) {
            if (nsutil.isNone(name)) return self.getOutStrength();
            var v = Number(self.scope.get(String(name))), sum = 0.0, links = nsutil.toArray(self.getConnexions_out());
            for (var i = 0; i < links.length; i++) sum += links[i].n_strength * v;
            return sum;
        };
    }
};

/* ------------------------------ name lists ------------------------------ */

// Universal primitive names (the map keys are added by Primops.initPrimops).
var ponames = Java.to(["RANDOM", "UNIFORM", "NORMAL", "SEED", "NEWRANDOM", "FLIP", "ALERT", "MULTINOMIAL",
                       "TIME", "TICK", "SIMSTART", "SIMEND", "SIMMETHOD", "TERMINATE", "DELAY", "DELAYN",
                       "LOOKUP_AREA", "DIMENSION", "READ_DATA"], "java.lang.String[]");

// Names the engine itself binds in simulator scopes.
var prnames = Java.to(["self", "Self", "this", "Super", "_cap_", "_me_", "main", "mscope", "clock", "Clock0",
                       "resetting", "iterables", "values", "cache", "myId", "id", "type", "base", "location",
                       "row", "col", "plane", "rows", "cols", "planes", "coords", "count", "body", "agent", "cell",
                       "agentvector", "cellmatrix", "simworld", "vector", "matrix", "nodes", "scopes", "mscopes",
                       "nscopes", "vscopes", "changes", "births", "deaths", "moved", "layout", "orient",
                       "inStrength", "outStrength", "state", "AData", "Collision", "Display"],
                      "java.lang.String[]");
