/*
 * Converts an unmarshalled Xmile document into an NMProject with one capsule per model. The clock
 * settings come from the document's sim_specs, and the first capsule becomes the main one.
 * Variables become components through their own toNova methods. A per-capsule name map lets later
 * variables find components built earlier.
 */
package nova.mac.migrate.xmile;

import java.util.ArrayList;
import java.util.HashMap;

import nova.mac.migrate.xmile.jaxb.Model;
import nova.mac.migrate.xmile.jaxb.Xmile;
import nova.model.components.NMComponent;
import nova.project.NMCapsule;
import nova.project.NMCodeModel;
import nova.project.NMProject;

public class XMILEtoProject {

	Xmile xproject;
	String name;
	ArrayList<Model> models;
	HashMap<String, Model> nameToModel = new HashMap<String, Model>();
	HashMap<String, NMCodeModel> nameToCodeModel = new HashMap<String, NMCodeModel>();

	NMProject project;
	StringBuffer log = null;

	public XMILEtoProject(Xmile xproject, String name) {
		this.xproject = xproject;
		this.name = name;
		// initialize runs on the document here, so it is done before any build.
		xproject.initialize();
	}

	

	public void setNameToModel(HashMap<String, Model> nameToModel) {
		this.nameToModel = nameToModel;
	}

	
	public NMProject build() {
		log = new StringBuffer();
		project = new NMProject();
		models = xproject.models;


		for (Model model : models) {
			String modelName = model.name;
			// Unnamed models are filed under the converter's name, so two unnamed models share one
			// key and the later one wins.
			if (model.name == null) modelName = name;
			nameToModel.put(modelName, model);
		}
		
		for (Model model : models) {
			NMCapsule capsule = buildCap(model, log);
			project.addCapsule(capsule);
		}
		
		project.setClockParams(xproject.sim_specs.toNova());

		// An empty model list makes this get fail.
		project.setMainCapsule(project.getCapsules().get(0));
		
		return project;
	}

	private NMCapsule buildCap(Model model, StringBuffer log2) {
		HashMap<String, NMComponent<?>> nameToComp = new HashMap<String, NMComponent<?>>();
		NMCapsule capsule = new NMCapsule();
		capsule.setModelName(model.name == null ? name : model.name);
		ArrayList<Model.Variable> variables = model.variables;
		// Variables are converted in list order, so a lookup in nameToComp only finds components
		// built earlier in the same model.
		for (Model.Variable var : variables) {
			NMComponent<?> comp = var.toNova(xproject, nameToComp);
			// Keys are the cleaned names set by Variable.initialize, the same form Stock.toNova
			// uses for its lookups.
			nameToComp.put(comp.getName(), comp);
			capsule.addComponent(comp);
		}
		return capsule;
	}


	public String getLog() {
		// Always null here, even after build.
		return null;
	}
}
