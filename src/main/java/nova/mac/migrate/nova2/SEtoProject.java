/*
 * Converts parsed script models into one NMProject. build turns each ScriptElement.Model into a
 * capsule through buildCap, appends each model's script to the project prelude, and takes the main
 * capsule and clock settings from the model flagged mainmodel. setModels must be called before
 * build. While building capsules, buildCap fills nameToCodeModel, which links each code chip to
 * the code model of the same name. The log started by build is read back through getLog.
 */
package nova.mac.migrate.nova2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import nova.model.components.NMCodeChip;
import nova.model.components.NMComponent;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.project.NMCodeModel;
import nova.project.NMProject;

public class SEtoProject {

	String name;
	Vector<ScriptElement.Model> models;
	HashMap<String, ScriptElement.Model> nameToModel;
	HashMap<String, NMCodeModel> nameToCodeModel = new HashMap<String, NMCodeModel>();

	NMProject project;
	StringBuffer log = null;

	public SEtoProject(String name) {
		this.name = name;
	}
	
	public void setModels(Vector<ScriptElement.Model> models) {
		this.models = models;
	}

	public void setNameToModel(HashMap<String, ScriptElement.Model> nameToModel) {
		this.nameToModel = nameToModel;
	}

	
	public NMProject build() {
		log = new StringBuffer();
		project = new NMProject();
		// Reverses the caller's vector in place, so capsule order, prelude order and the main
		// index all follow the reversed order; a second build flips it back.
		Collections.reverse(models);
		for (ScriptElement.Model model : models) {
			NMCapsule capsule = buildCap(model, log);
			project.addCapsule(capsule);

			// Null or empty scripts add nothing; each other script is appended to the prelude so
			// far with a trailing newline.
			if (model.script != null && model.script.length() > 0) 
				project.setPrelude(project.getPrelude() + 
					dryclean(model.script) + "\n");
		}
		// Falls back to the first model, after the reversal, when none is flagged; an empty model
		// list makes models.get fail.
		Integer mainIndex = 0;
		for (int i = 0; i < models.size(); i++) {
			if (models.get(i).mainmodel) {
				mainIndex = i;
				break;
			}
		}
		ScriptElement.Model mainModel = models.get(mainIndex);
		// Capsule and model indexes line up because the loop above added exactly one capsule per
		// model, in the same order.
		project.setMainCapsule(project.getCapsules().get(mainIndex));
		project.setClockParams(new NMClockParams(Double.valueOf(mainModel.bot)
			, Double.valueOf(mainModel.top)
			, Double.valueOf(mainModel.delta)
			, mainModel.method));
		return project;
	}

	private NMCapsule buildCap(ScriptElement.Model model, StringBuffer log) {
		// Publishes this model in the static ScriptElement.currentModel before any element is
		// built; it stays set after return.
		ScriptElement.currentModel = model;
		NMCapsule capsule = new NMCapsule();
		capsule.setModelName(model.name);
		// Every global code model is rebuilt for each capsule, and each map entry is replaced by
		// what the latest buildCM call returned.
		for (ScriptElement.CodeModel cm : ScriptElement.allCodeModels) {
			NMCodeModel ncm = cm.buildCM();
			nameToCodeModel.put(cm.name, ncm);
		}
		ArrayList<ScriptElement.ComponentElement<?>> my_ces = model.merge();
		for (ScriptElement.ComponentElement<?> ce : my_ces) {
			if (ce instanceof ScriptElement.MultiComponentElement) {
				Collection<NMComponent<?>> comps = new ArrayList<NMComponent<?>>(
					((ScriptElement.MultiComponentElement<?>)ce).buildComps(log, capsule));
				capsule.addAllComponents(comps);
			} else {
				NMComponent<?> comp = ce.buildComp(log, capsule);
				if (comp != null) capsule.addComponent(comp);
				// A code chip is initialised with the code model of its name, which is added to
				// the capsule at most once even when several chips share it.
				if (ce instanceof ScriptElement.CodeChip) {
					NMCodeModel ncm = 
						nameToCodeModel.get(((ScriptElement.CodeChip)ce).codeModel.name);
					((NMCodeChip)comp).init(ncm);
					if (!capsule.getCodeModels().contains(ncm))
						capsule.getCodeModels().add(ncm);
				}
			}
		}
		for (ScriptElement.HeadlessElement he : model.plugins) {
			he.buildComp(log, capsule);
		}
		capsule.sortComponents();
		return capsule;
	}
	private String dryclean(String script) {
		// Without a multiline flag ^ anchors only at the start of the whole script, so only a
		// const that opens the script becomes var.
		return script.replaceAll("^const", "var");
	}
	public String getLog() {
		// Stays null until build has run at least once.
		if (log == null) return null;
		return log.toString();
	}
}
