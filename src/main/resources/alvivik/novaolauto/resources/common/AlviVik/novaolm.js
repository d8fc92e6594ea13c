/*
 * AlviVik manual page layout (Boot and Plain renderings): the page's own content, written in
 * the element "manual_<project>_<index>", says where the parts of the model go by the ids of
 * its elements:
 *   simcontrols_<project>_<index>   run, step, reset and the simulation sliders
 *   modcontrols_<project>_<index>   all the model's controls
 *   <control>_<project>_<index>     one control (slider, switch or spinner) of that name
 *   <display>_<project>_<index>     one display (the names in the page data's "plugins")
 * A part that has no place in the content is added at the end of the manual element.
 */

Alvivik.render = function (run) {
    var spec = run.spec, project = run.project, index = run.index;
    var suffix = "_" + project + "_" + index;
    var host = document.getElementById("manual" + suffix);
    if (!host) {
        host = document.createElement("div");
        host.id = "manual" + suffix;
        document.body.appendChild(host);
    }
    var place = function (id, part) {
        var at = document.getElementById(id);
        (at || host).appendChild(part);
    };
    place("simcontrols" + suffix, NovaLayout.simControls(run));

    // controls with a place of their own go there, the others to modcontrols
    var rows = spec.modcontrols || [];
    var rest = document.createElement("div");
    rest.className = "nova-modcontrols";
    for (var r = 0; r < rows.length; r++) {
        for (var c = 0; c < rows[r].length; c++) {
            var ctl = rows[r][c];
            if (!ctl || !ctl.id) continue;
            var at = document.getElementById(ctl.id + suffix);
            (at || rest).appendChild(NovaLayout.control(run, ctl));
        }
    }
    if (rest.childNodes.length) place("modcontrols" + suffix, rest);

    // displays the content does not hold get an element at the end
    var plugins = run.model.plugins;
    for (var i = 0; i < plugins.length; i++) {
        var props = plugins[i].props || {};
        var id = props.vizid || (plugins[i].name + suffix);
        if (document.getElementById(id)) continue;
        var el = document.createElement("div");
        el.id = id;
        el.className = (spec.plugins && spec.plugins[plugins[i].name]) || (plugins[i].base && plugins[i].base.display) || "values";
        host.appendChild(el);
    }
    var doc = document.getElementById("doc" + suffix);
    if (doc && spec.info) doc.innerHTML = spec.info;
};
