/*
 * Bar chart: a bar per value of the plug-in's pins at the last time.
 */
NovaDisplays.barchart = function (el, plugin) {
    var p = plugin.props || {};
    var W = p.width || 500, H = p.height || 350;
    var m = p.margin || {top: 40, right: 20, bottom: 40, left: 60};
    var last = plugin.data.length ? NovaDisplays.series(plugin.data[plugin.data.length - 1]) : [];
    var vals = [], i, hi = typeof p.yhi === "number" ? p.yhi : 0, lo = typeof p.ylo === "number" ? p.ylo : 0;
    for (i = 0; i < last.length; i++) {
        var v = (last[i] instanceof Array) ? last[i] : [last[i]];
        for (var j = 0; j < v.length; j++) vals.push(Number(v[j]));
    }
    for (i = 0; i < vals.length; i++) if (isFinite(vals[i])) { hi = Math.max(hi, vals[i]); lo = Math.min(lo, vals[i]); }
    if (hi === lo) hi = lo + 1;
    var iw = W - m.left - m.right, ih = H - m.top - m.bottom;
    var bw = vals.length ? iw / vals.length : iw;
    var strokes = p.strokes || ["#4682b4"];
    var legend = p.legend || [];
    el.innerHTML = "";
    var svg = NovaDisplays.svg("svg", {width: W, height: H, "class": "nova-chart"}, el);
    if (p.caption) NovaDisplays.svg("text", {x: W / 2, y: m.top / 2, "text-anchor": "middle", "class": "nova-chart-title"}, svg).textContent = p.caption;
    var zero = m.top + ih - (0 - lo) / (hi - lo) * ih;
    NovaDisplays.svg("line", {x1: m.left, y1: zero, x2: m.left + iw, y2: zero, "class": "nova-axis"}, svg);
    for (i = 0; i < vals.length; i++) {
        if (!isFinite(vals[i])) continue;
        var y = m.top + ih - (vals[i] - lo) / (hi - lo) * ih;
        NovaDisplays.svg("rect", {x: m.left + i * bw + 2, y: Math.min(y, zero), width: Math.max(1, bw - 4),
            height: Math.abs(zero - y), fill: strokes[i % strokes.length]}, svg);
        NovaDisplays.svg("text", {x: m.left + (i + 0.5) * bw, y: m.top + ih + 16, "text-anchor": "middle", "class": "nova-tick"}, svg)
            .textContent = legend[i] !== undefined ? legend[i] : NovaDisplays.format(vals[i]);
    }
};
