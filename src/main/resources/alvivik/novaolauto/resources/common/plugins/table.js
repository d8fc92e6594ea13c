/*
 * Table: a row per time with the values of the plug-in's pins. The columns (Time first) and,
 * when given, the keys and valueFuncs of the page data name and read the values; otherwise the
 * legend heads the values in pin order.
 */
NovaDisplays.table = function (el, plugin) {
    var p = plugin.props || {};
    var heads = p.columns || ["Time"].concat(p.legend || p.headers || []);
    var data = plugin.data;
    if (p.displayInterval > 0 && data.length > p.displayInterval + 1) data = data.slice(data.length - p.displayInterval - 1);
    var html = ["<table class=\"nova-table\">"];
    if (p.caption) html.push("<caption>" + p.caption + "</caption>");
    html.push("<tr>");
    for (var h = 0; h < heads.length; h++) html.push("<th>" + heads[h] + "</th>");
    html.push("</tr>");
    for (var i = 0; i < data.length; i++) {
        html.push("<tr><td>" + NovaDisplays.format(data[i].time) + "</td>");
        var v = NovaDisplays.series(data[i]);
        if (p.keys && p.valueFuncs) {
            var named = {time: data[i].time};
            for (var k = 0; k < p.keys.length; k++) named[p.keys[k]] = v[k];
            v = [];
            for (k = 0; k < p.valueFuncs.length; k++) v.push(p.valueFuncs[k](named));
        }
        for (var j = 0; j < v.length; j++) html.push("<td>" + NovaDisplays.format(v[j]) + "</td>");
        html.push("</tr>");
    }
    html.push("</table>");
    el.innerHTML = html.join("");
};
