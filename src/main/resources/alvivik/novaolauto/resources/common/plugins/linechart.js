/*
 * Line chart: the values of the plug-in's pins over time, one line per value, in an SVG of the
 * plug-in's width and height. Reads valueFunc/textFunc (value and time of a row), lo/hi (time
 * axis), ylo/yhi (value axis, else the range of the data), legend and strokes.
 */
NovaDisplays.linechart = function (el, plugin) {
    var p = plugin.props || {};
    var W = p.width || 500, H = p.height || 350;
    var m = p.margin || {top: 40, right: 20, bottom: 40, left: 60};
    var valueOf = p.valueFunc || function (d) { return d.val; };
    var timeOf = p.textFunc || function (d) { return d.time; };
    var data = plugin.data;
    if (p.displayInterval > 0 && data.length > p.displayInterval + 1) data = data.slice(data.length - p.displayInterval - 1);
    var series = [], i, j, lo = Infinity, hi = -Infinity;
    for (i = 0; i < data.length; i++) {
        var v = valueOf(data[i]);
        v = (v instanceof Array) ? v : [v];
        for (j = 0; j < v.length; j++) {
            if (!series[j]) series[j] = [];
            var y = Number(v[j]);
            series[j].push([Number(timeOf(data[i])), y]);
            if (isFinite(y)) { lo = Math.min(lo, y); hi = Math.max(hi, y); }
        }
    }
    if (typeof p.ylo === "number") lo = p.ylo;
    if (typeof p.yhi === "number") hi = p.yhi;
    if (!isFinite(lo) || !isFinite(hi)) { lo = 0; hi = 1; }
    if (hi === lo) { hi = lo + 1; }
    var t0 = typeof p.lo === "number" ? p.lo : (data.length ? Number(timeOf(data[0])) : 0);
    var t1 = typeof p.hi === "number" ? p.hi : (data.length ? Number(timeOf(data[data.length - 1])) : 1);
    if (t1 === t0) t1 = t0 + 1;
    var iw = W - m.left - m.right, ih = H - m.top - m.bottom;
    var sx = function (t) { return m.left + (t - t0) / (t1 - t0) * iw; };
    var sy = function (y) { return m.top + ih - (y - lo) / (hi - lo) * ih; };

    el.innerHTML = "";
    var svg = NovaDisplays.svg("svg", {width: W, height: H, "class": "nova-chart"}, el);
    if (p.caption) NovaDisplays.svg("text", {x: W / 2, y: m.top / 2, "class": "nova-chart-title", "text-anchor": "middle"}, svg).textContent = p.caption;
    NovaDisplays.svg("line", {x1: m.left, y1: m.top + ih, x2: m.left + iw, y2: m.top + ih, "class": "nova-axis"}, svg);
    NovaDisplays.svg("line", {x1: m.left, y1: m.top, x2: m.left, y2: m.top + ih, "class": "nova-axis"}, svg);
    var ticks = [[t0, sx(t0), m.top + ih + 16, "middle"], [t1, sx(t1), m.top + ih + 16, "middle"],
        [lo, m.left - 6, sy(lo) + 4, "end"], [hi, m.left - 6, sy(hi) + 4, "end"]];
    for (i = 0; i < ticks.length; i++) {
        NovaDisplays.svg("text", {x: ticks[i][1], y: ticks[i][2], "text-anchor": ticks[i][3], "class": "nova-tick"}, svg)
            .textContent = NovaDisplays.format(ticks[i][0]);
    }
    var strokes = p.strokes || ["#0000ff", "#ff0000", "#008000", "#ff00ff", "#ffa500"];
    var legend = p.legend || [];
    for (j = 0; j < series.length; j++) {
        var pts = [];
        for (i = 0; i < series[j].length; i++) {
            if (isFinite(series[j][i][1])) pts.push(sx(series[j][i][0]).toFixed(1) + "," + sy(series[j][i][1]).toFixed(1));
        }
        NovaDisplays.svg("polyline", {points: pts.join(" "), fill: "none", stroke: strokes[j % strokes.length], "class": "nova-line"}, svg);
        if (legend[j]) {
            NovaDisplays.svg("text", {x: m.left + 10 + j * 90, y: H - 6, fill: strokes[j % strokes.length], "class": "nova-legend"}, svg)
                .textContent = legend[j];
        }
    }
};
