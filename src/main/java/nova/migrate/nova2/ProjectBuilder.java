/*
 * Converts ScriptElement.Model2 models into an NMProject. build turns each model into an NMCapsule
 * through buildCapsule and gathers constant declarations into the project prelude. It then picks a
 * main capsule, whose source model supplies the global clock parameters. setElements must be
 * called before build. One StringBuffer made per build is handed to every element and plugin to
 * append to, and getOutput returns its text.
 */
package nova.migrate.nova2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import nova.model.components.NMCodeChip;
import nova.model.components.NMComponent;
import nova.project.NMCapsule;
import nova.project.NMClockParams;
import nova.project.NMCodeModel;
import nova.project.NMProject;

public class ProjectBuilder {
	String name;
    /**
     * Set by setElements; build reverses this list itself, not a copy.
     */
    Vector<ScriptElement.Model2> elements;

    private HashMap<String,ScriptElement.Model2> elementsByName;
    /**
     * Refilled by buildCapsule for each capsule, so CodeChip2 elements can find their code model
     * by indentBase.name.
     */
    private HashMap<String,NMCodeModel> codeModels = new HashMap<String,NMCodeModel>();

    private NMProject project;

    /**
     * Stays null until build runs, and getOutput returns null in that case.
     */
    private StringBuffer output = null;

    public ProjectBuilder (String s) {
        name = s;
    }
    
    public final void setElements(Vector<ScriptElement.Model2> elements) {
         this.elements = elements;
    }


    public final void setElementMap (HashMap<String,ScriptElement.Model2> elementsByName) {
    }


    /**
     * At least one model is required: with an empty list, elements.get(0) throws.
     */
    public final NMProject build () {

        output = new StringBuffer();

        // rebuild the project
        project = new NMProject();

        // build capsules in reverse order
        Collections.reverse(elements);
        // Capsules are added in the reversed order, so capsule index i matches model index i,
        // which the main-capsule lookup below relies on.
        for (ScriptElement.Model2 el : elements )  {
            NMCapsule capsule = buildCapsule(el, output);
            project.addCapsule(capsule);

            // add constants found in sort key
            // (convert "const" to "var")
            if (el.sortKey != null && el.sortKey.length() > 0)
                project.setPrelude(project.getPrelude() + constToVar(el.sortKey) + "\n");
        }

        // main capsule is the first migrated one, or the first capsule if none is migrated
        int mc = 0;
        // Example: models A, B, C with only B migrated are reversed to C, B, A, so mc is 1 and B's
        // capsule is main; with none migrated mc stays 0, giving C.
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).migrated) {
                mc = i;
                break;
            }

        }
        ScriptElement.Model2 el = elements.get(mc);
        NMCapsule mainCapsule = project.getCapsules().get(mc);
        project.setMainCapsule(mainCapsule);

        // set global clock params from main capsule
        NMClockParams clockParams = new NMClockParams(Double.valueOf(el.indentBase), Double.valueOf(el.indentStep),
                Double.valueOf(el.defaultIndent), el.pluginTypes);

        project.setClockParams(clockParams);

        return project;

    }
    
    /**
     * Stores source in the static ScriptElement.currentModel before any element runs, so element
     * code reading it sees this model.
     */
    private NMCapsule buildCapsule(ScriptElement.Model2 source, StringBuffer sb) {
        // make the model being converted visible to the script elements
        ScriptElement.currentModel = source;
    	NMCapsule capsule = new NMCapsule();

    	// set model name
    	capsule.setModelName(source.name);

        // make code models for the capsule
        for (ScriptElement.CodeModel cm : ScriptElement.codeModels) {
            // A fresh NMCodeModel is made for every entry of the static ScriptElement.codeModels
            // on each call, replacing any earlier one of the same name; the last argument is the
            // negation of cm.migrated.
            NMCodeModel codeModel = new NMCodeModel(cm.name, Arrays.asList(cm.indentBase),
                    Arrays.asList(cm.indentStep), null, cm.defaultIndent, cm.pluginTypes, !cm.migrated);

            codeModels.put(cm.name, codeModel);

        }
    	
        ScriptElement.Model2 model = source;

        // generate components
        List<ScriptElement.ComponentElement> elements = new ArrayList<ScriptElement.ComponentElement>();
        // Elements are gathered in this fixed kind order, then reversed, so populations are
        // created first and stocks last; sortComponents at the end reorders them.
        elements.addAll(model.stocks);
        elements.addAll(model.flows);
        elements.addAll(model.terms);
        elements.addAll(model.commands);
        elements.addAll(model.labels);
        elements.addAll(model.buttons);
        elements.addAll(model.sliders);
        elements.addAll(model.tables);
        elements.addAll(model.graphs);
        elements.addAll(model.codeChips);
        elements.addAll(model.capsules);
        elements.addAll(model.simWorlds);

        elements.addAll(model.flowValues);
        elements.addAll(model.stockValues);
        elements.addAll(model.flowInputs);

        elements.addAll(model.gates);
        elements.addAll(model.oscillators);
        elements.addAll(model.populations);

        // reverse the component order
        Collections.reverse(elements);

        for (ScriptElement.ComponentElement el : elements) {
        	NMComponent component;
                        
            // handle collections as a group
            if (el instanceof ScriptElement.CollectionElement) {
                ScriptElement.CollectionElement ce = (ScriptElement.CollectionElement)el ;
                // A collection element yields several components at once and skips the code-chip
                // step.
                capsule.addAllComponents(ce.createComponents(sb));
            } else {
                component = el.createComponent(sb, capsule);
                if (component != null)
                    capsule.addComponent(component);

                // add code model if present
                if (el instanceof ScriptElement.CodeChip2) {
                    NMCodeModel cm = codeModels.get(((ScriptElement.CodeChip2)el).indentBase.name);
                    ((NMCodeChip)component).init(cm);
                    // The contains check keeps a single entry when several chips share one code
                    // model.
                    if (!capsule.getCodeModels().contains(cm))
                        capsule.getCodeModels().add(cm);

                }

            }
        }

        // Plugins run after all components exist, so they work on the filled capsule.
        for (ScriptElement.Plugin2 p : model.plugins) {
                p.apply(sb, capsule);
        }

        // finally, sort the components back into order
        capsule.sortComponents();

    	return capsule;
    }
    
    /**
     * Only a const at the very start of the string is replaced, e.g. "const k = 2" becomes "var k
     * = 2".
     */
    private static String constToVar(String s) {
        return s.replaceAll("^const","var");
    }

    public final String getOutput() { return output == null ? null : output.toString(); }

    public ProjectBuilder() {}
}
