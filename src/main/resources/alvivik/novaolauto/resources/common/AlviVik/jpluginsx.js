/*
 * AlviVik plug-ins: the bases that a model's displays name (base: PL_Linechart, ...), the
 * registry of the drawings that show them (filled by the scripts in common/plugins and
 * common/nolplugins) and the input widgets of a page (sliders, switches, spinners).
 *
 * A display plug-in of a model keeps, at each time, the values of its pins (see
 * NovaScript.Model.record); its drawing is found by the name its base gives and is redrawn from
 * those values into the element whose id is the plug-in's vizid.
 */

function PluginBase(name, display) {
    this.name = name;
    this.display = display;
}

PluginBase.prototype.toString = function () {
    return this.name;
};

var PL_Linechart = new PluginBase("Linechart", "linechart");
var PL_Barchart = new PluginBase("Barchart", "barchart");
var PL_Scatterchart = new PluginBase("Scatterchart", "scatterchart");
var PL_Table = new PluginBase("Table", "table");
var PL_Histogram = new PluginBase("Histogram", "barchart");
var PL_Spy = new PluginBase("Spy", "values");
var PL_Stats = new PluginBase("Stats", "values");
var PL_Tabulator = new PluginBase("Tabulator", "table");
var PL_Comment = new PluginBase("Comment", "none");
var PL_Raster = new PluginBase("Raster", "raster");
var PL_Raster3D = new PluginBase("Raster3D", "raster");
var PL_AgentViewerX = new PluginBase("AgentViewerX", "agentviewerx");
var PL_AgentviewerX = PL_AgentViewerX;
var PL_NetViewer = new PluginBase("NetViewer", "netviewer");
var PL_NetViewerX = new PluginBase("NetViewerX", "netviewer");
var PL_NetviewerX = PL_NetViewerX;

/* ----------------------------------- drawings ------------------------------------ */

var NovaDisplays = {
    // The last values of the pins, as text.
    values: function (el, plugin) {
        var last = plugin.data.length ? plugin.data[plugin.data.length - 1] : null;
        var caption = plugin.props && plugin.props.caption;
        var text = caption ? caption + ": " : "";
        if (last) {
            for (var pin in last) {
                if (last.hasOwnProperty(pin) && pin !== "time" && pin !== "val") text += NovaDisplays.format(last[pin]) + " ";
            }
        }
        el.textContent = text;
    },
    none: function () {
    },
    format: function (v) {
        if (typeof v === "number") return String(Math.round(v * 10000) / 10000);
        if (v instanceof Array) {
            var parts = [];
            for (var i = 0; i < v.length; i++) parts.push(NovaDisplays.format(v[i]));
            return "[" + parts.join(", ") + "]";
        }
        return String(v);
    },
    // The pin values of a row as a list (a single value or an array of them).
    series: function (row) {
        var v = row.val;
        if (v === undefined) {
            v = [];
            for (var pin in row) if (row.hasOwnProperty(pin) && pin !== "time" && pin !== "val") v.push(row[pin]);
        }
        return (v instanceof Array) ? v : [v];
    },
    svg: function (tag, attrs, parent) {
        var e = document.createElementNS("http://www.w3.org/2000/svg", tag);
        for (var k in attrs) if (attrs.hasOwnProperty(k)) e.setAttribute(k, attrs[k]);
        if (parent) parent.appendChild(e);
        return e;
    },
    // Draws the plug-in into the element with its vizid, with the drawing its base names.
    draw: function (plugin, project, index) {
        var props = plugin.props || {};
        var id = props.vizid || (plugin.name + "_" + project + "_" + index);
        var el = document.getElementById(id);
        if (!el) return;
        var display = (plugin.base && plugin.base.display) || "values";
        var fn = NovaDisplays[display] || NovaDisplays.values;
        fn(el, plugin);
    }
};

/* ------------------------------------ widgets ------------------------------------ */

var NovaWidgets = {
    // A labelled range input; onChange gets the new number.
    slider: function (spec, onChange) {
        var box = document.createElement("div");
        box.className = "nova-slider";
        var label = document.createElement("label");
        var input = document.createElement("input");
        var out = document.createElement("span");
        input.type = "range";
        input.min = spec.min;
        input.max = spec.max;
        input.step = spec.step > 0 ? spec.step : "any";
        input.value = spec.value;
        input.id = spec.id + "_input";
        label.textContent = spec.text;
        label.htmlFor = input.id;
        out.className = "nova-value";
        out.textContent = spec.value + (spec.unit ? " " + spec.unit : "");
        input.oninput = function () {
            out.textContent = input.value + (spec.unit ? " " + spec.unit : "");
            onChange(Number(input.value));
        };
        box.appendChild(label);
        box.appendChild(input);
        box.appendChild(out);
        box.input = input;
        return box;
    },
    // A number field with arrows.
    spinner: function (spec, onChange) {
        var box = document.createElement("div");
        box.className = "nova-spinner";
        var label = document.createElement("label");
        var input = document.createElement("input");
        input.type = "number";
        input.min = spec.min;
        input.max = spec.max;
        input.step = spec.step > 0 ? spec.step : "any";
        input.value = spec.value;
        input.id = spec.id + "_input";
        label.textContent = spec.text;
        label.htmlFor = input.id;
        input.onchange = function () {
            onChange(Number(input.value));
        };
        box.appendChild(label);
        box.appendChild(input);
        box.input = input;
        return box;
    },
    // A switch between two labels (left when off, right when on).
    toggle: function (spec, onChange) {
        var box = document.createElement("div");
        box.className = "nova-switch";
        var label = document.createElement("span");
        label.textContent = spec.text + " ";
        var input = document.createElement("input");
        input.type = "checkbox";
        input.checked = !!spec.checked;
        input.id = spec.id + "_input";
        var state = document.createElement("label");
        state.htmlFor = input.id;
        state.textContent = input.checked ? spec.right : spec.left;
        input.onchange = function () {
            state.textContent = input.checked ? spec.right : spec.left;
            onChange(input.checked);
        };
        box.appendChild(label);
        box.appendChild(input);
        box.appendChild(state);
        box.input = input;
        return box;
    },
    button: function (text, onClick) {
        var b = document.createElement("button");
        b.type = "button";
        b.textContent = text;
        b.onclick = onClick;
        return b;
    }
};

/* ------------------------------------ layouts ------------------------------------ */

// The parts of a model's page, built from the widgets; the page scripts place them.
var NovaLayout = {
    // Run, step and reset, the time, and the sliders for end time, delay and DT.
    simControls: function (run) {
        var spec = run.spec, model = run.model, clock = model.clock;
        var sc = spec.simcontrols || {};
        var bar = document.createElement("div");
        bar.className = "nova-simcontrols";
        var runBut = NovaWidgets.button("Run", function () {
            if (run.running()) run.pause();
            else run.play();
        });
        runBut.className = "nova-run";
        bar.appendChild(runBut);
        bar.appendChild(NovaWidgets.button("Step", function () {
            run.pause();
            run.step();
        }));
        bar.appendChild(NovaWidgets.button("Reset", function () {
            run.reset();
        }));
        var time = document.createElement("span");
        time.className = "nova-time";
        bar.appendChild(time);
        run.onUpdate(function () {
            time.textContent = "Time: " + NovaDisplays.format(clock.current);
            runBut.textContent = run.running() ? "Pause" : "Run";
        });
        var ctls = globl[run.project].controls[run.index];
        if (sc.end) {
            var max = (spec.clock && spec.clock.max) || clock.hi;
            bar.appendChild(NovaWidgets.slider({id: "simhi_" + run.project + "_" + run.index, text: "End",
                min: clock.lo, max: max, step: clock.dt, value: clock.hi, unit: ""}, function (v) {
                clock.hi = v;
                ctls.simhi = v;
            }));
        }
        if (sc.delay) {
            bar.appendChild(NovaWidgets.slider({id: "delay_" + run.project + "_" + run.index, text: "Delay (ms)",
                min: 0, max: 1000, step: 10, value: run.delay, unit: ""}, function (v) {
                run.delay = v;
            }));
        }
        if (sc.dt) {
            bar.appendChild(NovaWidgets.slider({id: "dt_" + run.project + "_" + run.index, text: "DT",
                min: sc.dt.min, max: sc.dt.max, step: sc.dt.step, value: clock.dt, unit: ""}, function (v) {
                clock.dt = v;
            }));
        }
        return bar;
    },

    // The model's sliders, switches and spinners, a row per list.
    modControls: function (run) {
        var box = document.createElement("div");
        box.className = "nova-modcontrols";
        var rows = run.spec.modcontrols || [];
        for (var r = 0; r < rows.length; r++) {
            var row = document.createElement("div");
            row.className = "nova-flex-row";
            for (var c = 0; c < rows[r].length; c++) {
                row.appendChild(NovaLayout.control(run, rows[r][c]));
            }
            box.appendChild(row);
        }
        return box;
    },

    control: function (run, ctl) {
        var set = function (v) {
            run.set(ctl.id, v);
            run.draw();
        };
        if (ctl.type === "slider") return NovaWidgets.slider(ctl, set);
        if (ctl.type === "spinner") return NovaWidgets.spinner(ctl, set);
        if (ctl.type === "switch") return NovaWidgets.toggle(ctl, set);
        var empty = document.createElement("div");
        empty.className = "nova-empty";
        return empty;
    },

    // The displays: the page's visuals function lays them out (with d3); any display it did not
    // place gets an element of its own.
    visuals: function (run) {
        var spec = run.spec;
        var box = document.createElement("div");
        box.className = "nova-visuals";
        if (typeof spec.visuals === "function" && typeof d3 !== "undefined") {
            try {
                spec.visuals(d3.select(box), run.project, run.index);
            } catch (e) {
                NovaScript.warn("visuals: " + e.message);
            }
        }
        var plugins = run.model.plugins;
        for (var i = 0; i < plugins.length; i++) {
            var props = plugins[i].props || {};
            var id = props.vizid || (plugins[i].name + "_" + run.project + "_" + run.index);
            if (box.querySelector("[id='" + id + "']") || document.getElementById(id)) continue;
            var el = document.createElement("div");
            el.id = id;
            el.className = (plugins[i].base && plugins[i].base.display) || "values";
            var cell = document.createElement("div");
            cell.className = "nova-display";
            cell.appendChild(el);
            box.appendChild(cell);
        }
        return box;
    }
};
