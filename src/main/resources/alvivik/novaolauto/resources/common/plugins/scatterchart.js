/*
 * Scatter chart: a point per time at (first value, second value) of the plug-in's pins, in the
 * ranges xLo..xHi and yLo..yHi when the page data gives them.
 */
NovaDisplays.scatterchart = function (el, plugin) {
    var p = plugin.props || {};
    var W = p.width || 500, H = p.height || 350;
    var m = p.margin || {top: 40, right: 20, bottom: 40, left: 60};
    var pts = [], i, x0 = Infinity, x1 = -Infinity, y0 = Infinity, y1 = -Infinity;
    for (i = 0; i < plugin.data.length; i++) {
        var v = NovaDisplays.series(plugin.data[i]);
        var x = Number(v[0]), y = Number(v[1]);
        if (!isFinite(x) || !isFinite(y)) continue;
        pts.push([x, y]);
        x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
    }
    if (p.xHi > p.xLo) { x0 = p.xLo; x1 = p.xHi; }
    if (p.yHi > p.yLo) { y0 = p.yLo; y1 = p.yHi; }
    if (!isFinite(x0)) { x0 = 0; x1 = 1; }
    if (!isFinite(y0)) { y0 = 0; y1 = 1; }
    if (x1 === x0) x1 = x0 + 1;
    if (y1 === y0) y1 = y0 + 1;
    var iw = W - m.left - m.right, ih = H - m.top - m.bottom;
    el.innerHTML = "";
    var svg = NovaDisplays.svg("svg", {width: W, height: H, "class": "nova-chart"}, el);
    if (p.caption) NovaDisplays.svg("text", {x: W / 2, y: m.top / 2, "text-anchor": "middle", "class": "nova-chart-title"}, svg).textContent = p.caption;
    NovaDisplays.svg("rect", {x: m.left, y: m.top, width: iw, height: ih, fill: "none", "class": "nova-axis"}, svg);
    for (i = 0; i < pts.length; i++) {
        NovaDisplays.svg("circle", {cx: m.left + (pts[i][0] - x0) / (x1 - x0) * iw, cy: m.top + ih - (pts[i][1] - y0) / (y1 - y0) * ih,
            r: p.radius > 0 ? p.radius : 2.5, fill: (p.strokes && p.strokes[0]) || "#0000ff"}, svg);
    }
};
