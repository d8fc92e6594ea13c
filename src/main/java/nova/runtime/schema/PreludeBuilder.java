package nova.runtime.schema;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;

import nova.model.components.NMComment;
import nova.model.components.NMComponent;
import nova.model.components.NMMacro;
import nova.model.components.NMParamSet.NMParam;
import nova.model.components.NMPinnedPlugIn;
import nova.model.components.NMPlugIn;
import nova.model.components.NovaScriptable;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.project.NMProject;

/**
 * Builds the local prelude of a model run: the clock settings of the project and the
 * {@code __props__} table that the schema's components read their display and input properties
 * from, as {@code __props__[capsule][component]} (and {@code __props__[param]} for slider
 * parameters).
 */
public class PreludeBuilder {

	/** Line and bar colours, in the order new series take them. */
	public static String[] strokes = {
		"#0000ff", "#ff0000", "#008000", "#ff00ff", "#ffa500", "#00ced1", "#8b4513", "#000000"
	};

	/** Histogram bar colours. */
	public static String[] _s_strokes = {
		"#4682b4", "#cd5c5c", "#2e8b57", "#daa520", "#9370db", "#20b2aa", "#696969"
	};

	private final NMProject project;
	private final Capturing capturing;

	public PreludeBuilder(NMProject project, Capturing capturing) {
		this.project = project;
		this.capturing = capturing;
	}

	public String build() {
		StringBuffer b = new StringBuffer();

		NMClockParams cp = project.getClockParams();
		if (cp != null) {
			// The object is left open here so the unit can be added before it is closed.
			NMComponent.line0(b, 0, "var __clockParams__ = {lo: %s, hi: %s, dt: %s, speed: %d, method: \"%s\"",
					cp.getBot(), cp.getTop(), cp.getDelta(), cp.getDelay(), cp.getMethod().name());
			// Without a unit the object has no unit key at all.
			if (cp.getUnit() != null) b.append(String.format(", unit: \"%s\"", cp.getUnit()));
			b.append("};\n");
		}

		NMComponent.line(b, 0, "var __props__ = {");
		// slider parameters, read as __props__[ident]
		for (NMParam p : project.getCurrentParams().getParams())
			if (p.isSlider()) p.toJSON(b, 4, 8);

		for (NMCapsule cap : project.getCapsules()) {
			// Each capsule's table is keyed by its project name and followed by a comma.
			NMComponent.line(b, 4, "\"%s\": {", cap.getProjectName());
			ArrayList<NovaScriptable> items = new ArrayList<NovaScriptable>();
			// Components come first, then headless items, and the output follows that order.
			items.addAll(cap.getComponents());
			items.addAll(cap.getHeadless());
			emit(items, b, 8, 12);
			NMComponent.line(b, 4, "},");
		}
		NMComponent.line(b, 0, "};");
		return b.toString();
	}

	private void emit(Collection<NovaScriptable> items, StringBuffer b, int indent, int inner) {
		for (NovaScriptable s : items) {
			// as in the schema, only comments shown at run time take part
			if (s instanceof NMComment && !((NMComment) s).isRuntime()) continue;
			// Macros write both their main and their auxiliary entries through the capturing
			// variants and skip the general path below.
			if (s instanceof NMMacro) {
				((NMMacro) s).toJSON(b, capturing, indent, inner);
				((NMMacro) s).toAuxJSON(b, capturing, indent, inner);
				continue;
			}
			// Plug-ins and pinned plug-ins need the capture settings. All other items use the
			// plain form.
			if (s instanceof NMPlugIn) ((NMPlugIn) s).toJSON(b, capturing, indent, inner);
			else if (s instanceof NMPinnedPlugIn) ((NMPinnedPlugIn) s).toJSON(b, capturing, indent, inner);
			else s.toJSON(b, indent, inner);
			// Every item that is not a macro also writes its auxiliary entries.
			s.toAuxJSON(b, indent, inner);
		}
	}
}
