/*
 * Turns an NMProject into schema text. The constructor runs initialize, which copies the project's
 * prelude, enums, parameters and global data into inherited fields and builds a per-capsule name
 * index. buildOutput then produces the schema, prelude and model strings. While it runs, the
 * inherited generators call back into the overridden emit methods. These write each capsule as a
 * defineSchema block and add multi-graph, slider, spinner and toggle entries that read their
 * settings from __props__ under their wrapper's name.
 */
package nova.runtime.schema;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.util.Pair;

import nova.MainApp;
import nova.info.PrimopList;
import nova.model.components.Initializable;
import nova.model.components.NMBinding;
import nova.model.components.NMComponent;
import nova.model.components.NMGraph;
import nova.model.components.NMMacro;
import nova.model.components.NMNetWorld;
import nova.model.components.NMSimWorld;
import nova.model.components.NMSimulator;
import nova.model.components.NMSlider;
import nova.model.components.NMSpinner;
import nova.model.components.NMToggle;
import nova.project.NMCapsule;
import nova.project.NMCodeModel;
import nova.project.NMProject;

public class SchemaWriter extends Capturing {

    /**
     * Calls initialize here so that the name indexes and parameter values exist before buildOutput
     * uses them.
     */
    public SchemaWriter(MainApp app, NMProject project) {
        initialize(project);
    }

    @Override
    protected final void initialize(NMProject nmProject) {

        // Everything stored here goes into fields inherited from Capturing, which the later emit
        // calls read.
        project = nmProject;

        prelude = nmProject.getPrelude();
        enums = nmProject.getEnumList().getEnums();
        params = nmProject.getCurrentParams().getParams();
        globalData = nmProject.getGlobalData();
        globalFuncData = nmProject.getGlobalFuncData();

        List<String> globalNames = globalData.stream()
                .map(b -> b.getIdent())
                .collect(Collectors.toList());
        List<String> globalFuncNames = globalFuncData.stream()
                .map(b -> b.getIdent())
                .collect(Collectors.toList());

        Collection<String> primpropNames = PrimopList.getPrimpropNames();

        // The parameter values are built only when there are parameters. Otherwise paramValues and
        // paramJsonValues keep whatever they already held. Slot 0 of the returned array holds the
        // plain values and slot 1 the JSON values.
        if (!params.isEmpty()) {
            Collection[] paramPairs = buildParamPairs(params, sliderParams);
            paramValues = paramPairs[0];
            paramJsonValues = paramPairs[1];
        }
        Collection<String> paramNames = params.stream()
                .map(p -> p.getIdent())
                .collect(Collectors.toList());

        // Each capsule gets its own index of the names its code may refer to. For example, a sim
        // world named w adds w, w_vector and w_matrix, while a net world named n adds n, n_vector
        // and n_net.
        for (NMCapsule cap: nmProject.getCapsules()) {
            List<String> compNames = cap.getComponents().stream()
                    .map(c -> c.getName())
                    .collect(Collectors.toList());
            // a world's parts are reached by name too (w_vector, w_matrix, w_net), as in Capturing
            for (NMComponent<?> comp : cap.getComponents()) {
                if (comp instanceof NMSimWorld) {
                    compNames.add(comp.getName() + "_vector");
                    compNames.add(comp.getName() + "_matrix");
                } else if (comp instanceof NMNetWorld) {
                    compNames.add(comp.getName() + "_vector");
                    compNames.add(comp.getName() + "_net");
                }
            }
            List<String> bindingNames = cap.getBindingData().stream()
                    .map(b -> b.getIdent())
                    .collect(Collectors.toList());
            // The index starts from the component names, then takes the primitive-property,
            // parameter, binding, global and global-function names. It is stored in capsuleCaches
            // under the capsule as key.
            CodeText nameIndex  = new CodeText(compNames);
            nameIndex.addIdentifiers(primpropNames);
            nameIndex.addIdentifiers(paramNames);
            nameIndex.addIdentifiers(bindingNames);
            nameIndex.addIdentifiers(globalNames);
            nameIndex.addIdentifiers(globalFuncNames);

            // identifiers is shared by all capsules, so parameter and global names are added again
            // for every capsule in the loop.
            identifiers.addAll(paramNames);
            identifiers.addAll(bindingNames);
            identifiers.addAll(globalNames);
            identifiers.addAll(globalFuncNames);

            capsuleCaches.put(cap, nameIndex);
        }
    }

    /**
     * Returns a three-element array in a fixed order: the result of generateModel, then the
     * prelude that PreludeBuilder builds from this writer, then the result of generateCode.
     */
    public final String[] buildOutput() {

        String schema = generateModel();
        String model = generateCode();
        String localPrelude = new PreludeBuilder(project, this).build();

        return new String[]{ schema, localPrelude, model };
    }

    @Override
    protected final void emitCapsule(String id, NMCapsule cap, StringBuffer b, int numIndents) {

        Collection<NMCodeModel> methods = cap.getCodeModels();
        Collection<NMBinding> bindings = cap.getBindingData();

        /* tell NM that we will define a capsule */
        NMComponent.line(b, 0, "defineSchema(\"%s\", {", id);
        NMComponent.line(b, 4, "specifies: \"Capsule\",");

        /* methods */
        if (methods != null) {
            NMComponent.line(b, 4, "methods: {");
            for (NMCodeModel mtd : methods) 
                mtd.toNS(b, 4 + 4, this, cap);
            NMComponent.line(b, 4, "},");
        }

        /* locals */
        if (bindings.size() > 0) {
            Vector<String> localNames = new Vector<String>();
            NMComponent.line(b, 4, "locals: {");
            for (NMBinding lcl : bindings) {
                if (lcl.getIdent().equals("<None>")) continue;
                localNames.add(lcl.getIdent());
                NMComponent.line(b, 4 + 4, "%s: %s,", lcl.getIdent(), lcl.getValue());
            }
            NMComponent.line(b, 4, "},");
        }

        /* components */
        boolean isTopLevelCapsule = id.equals("main");
        cap.getHeadless();
        emitComponents(b, cap, 0, isTopLevelCapsule);

        // The topological order is written only when sort returns a non-empty list. Each name is
        // quoted, and the element whose position indexOf reports as last closes the list. For
        // example, a and b give topsort: ['a','b'], on one line.
        TopologicalSort topSort = new TopologicalSort(cap);
        ArrayList<Initializable> genOrder;
        if ((genOrder = topSort.sort()) != null && !genOrder.isEmpty()) {
            NMComponent.line0(b, 4, "topsort: [");
            for (Initializable init: genOrder) {
                b.append(String.format("'%s'", init.getName()))
                 .append(genOrder.indexOf(init) < genOrder.size() - 1 ? "," : "],\n");
            }

        }

        // Closes the defineSchema call opened at the top of this method.
        NMComponent.line(b, 0, "});\n");
    }

    @Override
    protected final void emitMacro(NMMacro macro, StringBuffer b, int numIndents) {
        macro.toAuxNS(b, 0, 4, 8, this);
    }

    @Override
    protected final void emitHooks(StringBuffer b, int indents, NMCapsule cap) {

        String name;
        Object provider;
        ArrayList<Pair<NMGraph,Object>> multis = new ArrayList();

        cap.collectMultiGraphs(multis);

        for (Pair<NMGraph, Object> p: multis) {

            provider = p.getValue();
            NMGraph g = p.getKey();

            if (!g.isMultiPin()) continue;

            name = (provider instanceof NMCapsule)
                 ? ((NMCapsule)provider).getModelName()
                 : ((NMSimulator)provider).getName();

            NMComponent.line(b, indents, "%s : {", g.getName());
            NMComponent.line(b, indents + 4, "specifies: \"MultiPlugin\",");
            NMComponent.line(b, indents + 4, "base: \"PL_Linechart\",");
            NMComponent.line(b, indents + 4, "wrapper: \"%s\",", name);
            List<NMGraph.NMGraphItem> inputs = g.getInputs();
            // Pins are numbered by input position. For example, two inputs give inpt0 and inpt1,
            // each mapped to the name of that input's value.
            if (inputs.size() > 0) {

                NMComponent.line(b, indents + 4, "pins: {");

                for (int i = 0; i < inputs.size(); ++i)
                    NMComponent.line(b, indents + 4 + 4, "inpt%d: \"%s\",", i,
                        inputs.get(i).getValue().getName());

                NMComponent.line(b, indents + 4, "},");
            }
            // The properties value is a reference into __props__, keyed first by the wrapper name
            // and then by the graph name, so those keys must exist where the output is run.
            NMComponent.line(b, indents + 4, "properties: __props__[\"%s\"][\"%s\"],",
                 name, p.getKey().getName());
            NMComponent.line(b, indents, "},");
        }                    

    }

    @Override
    protected final void emitLeading(StringBuffer b, int indents, NMCapsule cap) {

        String name;
        Object provider;
        ArrayList<Pair<NMSlider,Object>> pairs = new ArrayList();

        cap.collectMultiSliders(pairs);

        for (Pair<NMSlider, Object> p: pairs) {

            provider = p.getValue();
            name = (provider instanceof NMCapsule)
                 ? ((NMCapsule)provider).getModelName()
                 : ((NMSimulator)provider).getName();

            NMComponent.line(b, indents, "%s : {", p.getKey().getName());
            NMComponent.line(b, indents + 4, "specifies: \"MultiSlider\",");
            NMComponent.line(b, indents + 4, "wrapper: \"%s\",", name);
            NMComponent.line(b, indents + 4, "properties: __props__[\"%s\"][\"%s\"],",
                 name, p.getKey().getName());
            NMComponent.line(b, indents, "},");
        }                    

    }

    @Override
    protected final void emitTrailing(StringBuffer b, int indents, NMCapsule cap) {

        String name;
        Object provider;
        ArrayList<Pair<NMSpinner, Object>> spinners = new ArrayList();

        cap.collectMultiSpinners(spinners);

        for (Pair<NMSpinner, Object> p: spinners) {

            provider = p.getValue();
            name = (provider instanceof NMCapsule)
                 ? ((NMCapsule)provider).getModelName()
                 : ((NMSimulator)provider).getName();

            NMComponent.line(b, indents, "%s : {", p.getKey().getName());
            NMComponent.line(b, indents + 4, "specifies: \"MultiSpinner\",");
            NMComponent.line(b, indents + 4, "wrapper: \"%s\",", name);
            NMComponent.line(b, indents + 4, "properties: __props__[\"%s\"][\"%s\"],",
                 name, p.getKey().getName());
            NMComponent.line(b, indents, "},");
        }                    

    }

    @Override
    protected final void emitDebug(StringBuffer b, int indents, NMCapsule cap) {

        String name;
        Object provider;
        ArrayList<Pair<NMToggle, Object>> toggles = new ArrayList();

        cap.collectMultiToggles(toggles);

        for (Pair<NMToggle, Object> p: toggles) {

            provider = p.getValue();
            name = (provider instanceof NMCapsule)
                 ? ((NMCapsule)provider).getModelName()
                 : ((NMSimulator)provider).getName();

            NMComponent.line(b, indents, "%s : {", p.getKey().getName());
            NMComponent.line(b, indents + 4, "specifies: \"MultiToggle\",");
            NMComponent.line(b, indents + 4, "wrapper: \"%s\",", name);
            NMComponent.line(b, indents + 4, "properties: __props__[\"%s\"][\"%s\"],",
                 name, p.getKey().getName());
            NMComponent.line(b, indents, "},");
        }                    

    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

}
