/*
 * Turns an unmarshalled XMILE document into an NMProject. The constructor runs initModels on the
 * document; convert then records each model in capsuleMap, calls buildCapsule once per model and
 * adds each result to the project. It then sets the clock from the document's simulation specs and
 * makes the first capsule the main one. Each convert call starts a new log buffer and a new
 * project but keeps adding to the same capsuleMap.
 */
package nova.migrate.xmile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nova.migrate.xmile.schema.ModelElement;
import nova.migrate.xmile.schema.XmileDocument;
import nova.model.components.NMComponent;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.project.NMCodeModel;
import nova.project.NMProject;

public final class ProjectConverter {

	private XmileDocument xmile;
	private String projectName;
	private ArrayList<ModelElement> models;

	private HashMap<String, ModelElement> capsuleMap = new HashMap<String, ModelElement>();
	private HashMap<String, NMCodeModel> codeModels = new HashMap<String, NMCodeModel>();

	private NMProject project;
	private StringBuffer log = null;

	/**
	 * Running initModels here means every ModelElement has had init called before convert reads
	 * the models list.
	 */
	public ProjectConverter(XmileDocument xmile, String projectName) {
		this.xmile = xmile;
		this.projectName = projectName;
		xmile.initModels();
	}

	private void setCapsuleMap(HashMap<String, ModelElement> capsuleMap) {
		this.capsuleMap = capsuleMap;
	}

	public final NMProject convert() {
		log = new StringBuffer();

		project = new NMProject();

		models = xmile.models;
		for (ModelElement model : models) {
			String modelName = projectName;

			capsuleMap.put(modelName, model);
		}

		for (ModelElement model : models) {
			project.addCapsule(buildCapsule(model));
		}

		// These are the same values SimSpecsElement.toClockParams builds: start, stop, the unboxed
		// dt step, and null. With the schema defaults they are 0, 100 and 0.1.
		project.setClockParams(new NMClockParams(xmile.simSpecs.start, xmile.simSpecs.stop, xmile.simSpecs.dt.step.doubleValue(), null));

		project.setMainCapsule(project.getCapsules().get(0));

		return project;
	}

	private NMCapsule buildCapsule(ModelElement model) {
		// Each component is built by toComponent with the map of components already built, keyed
		// by name, and is then added to that map.
		HashMap<String, NMComponent> map = new HashMap<String, NMComponent>();

		NMCapsule capsule = new NMCapsule();
		capsule.setModelName(projectName);

		for (ModelElement.ComponentElement componentElement : (List<ModelElement.ComponentElement>) null) {
			NMComponent component = componentElement.toComponent(xmile, map);
			map.put(component.getName(), component);
			capsule.addComponent(component);
		}

		return capsule;
	}

	public static String defaultName() {
		return null;
	}

}
