/*
 * AlviVik automatic page layout: Alvivik.startup(project, index) builds the model and this lays
 * out its page in the element "<project>_<index>": the simulation controls, the model's
 * controls (modcontrols), its displays (visuals) and its documentation (info, into
 * "doc_<project>_<index>").
 */

Alvivik.render = function (run) {
    var spec = run.spec, project = run.project, index = run.index;
    var host = document.getElementById(project + "_" + index);
    if (!host) {
        host = document.createElement("div");
        host.id = project + "_" + index;
        document.body.appendChild(host);
    }
    host.className = "nova-model";
    host.appendChild(NovaLayout.simControls(run));
    host.appendChild(NovaLayout.modControls(run));
    host.appendChild(NovaLayout.visuals(run));
    var doc = document.getElementById("doc_" + project + "_" + index);
    if (doc && spec.info) doc.innerHTML = spec.info;
};
