/*
 * Table: a row per time with the values of the plug-in's pins, under the legend's headings.
 */
NovaDisplays.table = function (el, plugin) {
    var p = plugin.props || {};
    var legend = p.legend || p.headers || [];
    var data = plugin.data;
    if (p.displayInterval > 0 && data.length > p.displayInterval) data = data.slice(data.length - p.displayInterval);
    var html = ["<table class=\"nova-table\">"];
    if (p.caption) html.push("<caption>" + p.caption + "</caption>");
    html.push("<tr><th>Time</th>");
    for (var h = 0; h < legend.length; h++) html.push("<th>" + legend[h] + "</th>");
    html.push("</tr>");
    for (var i = 0; i < data.length; i++) {
        html.push("<tr><td>" + NovaDisplays.format(data[i].time) + "</td>");
        var v = NovaDisplays.series(data[i]);
        for (var j = 0; j < v.length; j++) html.push("<td>" + NovaDisplays.format(v[j]) + "</td>");
        html.push("</tr>");
    }
    html.push("</table>");
    el.innerHTML = html.join("");
};
