/*
 * Turns a Nova project into AlviVik JavaScript by overriding the emit hooks of Capturing. Each
 * capsule becomes an object literal passed to Alvivik.recordJS or defineSchema, holding its
 * methods, inherited parameters, locals and components. Multi-slider, multi-spinner and
 * multi-toggle wrappers are written as stub entries naming the model they wrap. generateScript
 * returns the inherited generateModel text. generateJson appends PreludeBuilder output, built from
 * the project and this writer, to the inherited generateCode text.
 */
package alvivik.novaolauto;

import common.Capturing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

import javafx.util.Pair;

import nova.MainApp;
import nova.model.components.IOComponent;
import nova.model.components.NMBinding;
import nova.model.components.NMComponent;
import nova.model.components.NMMacro;
import nova.model.components.NMSimulator;
import nova.model.components.NMSlider;
import nova.model.components.NMSpinner;
import nova.model.components.NMToggle;
import nova.model.components.NovaScriptable;
import nova.project.NMCapsule;
import nova.project.NMCodeModel;
import nova.project.NMProject;
import nova.runtime.schema.PreludeBuilder;

public final class CapsuleScriptWriter extends Capturing {

    //  Construction
    public CapsuleScriptWriter(MainApp app, NMProject project) {
        // initialize is inherited from Capturing and receives the project that the later
        // generation calls work on.
        initialize(project);
    }

    //  Properties

    @Override
    public final boolean isEnabled() {
        // Returns true unconditionally, so this writer reports itself enabled for every project.
        return true;
    }

    // Script Generation

    public final String generateScript() {
        return generateModel();
    }

    /**
     * The project's prelude and globals (with their Capsule.prototype links, see emitBindings),
     * then the clock parameters and the {@code __props__} table that the components of the script
     * read their properties from; written ahead of the page's layout in the site's JSON file.
     */
    public final String generateJson() {
        return generateCode() + new PreludeBuilder(project, this).build();
    }

    /**
     * Writes one capsule as an object literal closed by "});" and a blank line. Methods appear
     * only when getCodeModels is non-null, and locals only when getBindingData is non-empty. The
     * size of getBindingData is read without a null check, so it is expected to return a
     * collection.
     */
    @Override
    protected final void emitCapsule(String cid, NMCapsule capsule, StringBuffer sb, int depth) {
        Collection<NMCodeModel> methods = capsule.getCodeModels();
        Collection<NMBinding> props = capsule.getBindingData();

        // The "main" capsule is recorded directly through Alvivik.recordJS. Every other capsule is
        // registered as a named schema under its id.
        if (cid.equals("main")) {
            NMComponent.line(sb, 0, "Alvivik.recordJS({");
        } else {
            NMComponent.line(sb, 0, "defineSchema(\"%s\", {", cid);
        }

        NMComponent.line(sb, 4, "specifies: \"Capsule\",");

        if (methods != null) {
            NMComponent.line(sb, 4, "methods: {");
            for (NMCodeModel method : methods) method.toNS(sb, 8, this, capsule);
            NMComponent.line(sb, 4, "},");
        }

        // The inherited parameter pairs; the section appears only when the project has
        // parameters (paramValues is non-null).
        if (paramValues != null) {
            NMComponent.line(sb, 4, "properties: {");
            for (Pair<String, String> pair : paramValues) {
                // translate may leave one or more trailing semicolons, and the loop strips all of
                // them so the value can sit before the comma. For example, key k with value "5;;"
                // becomes the line "k: 5,".
                String val = translate(capsule, pair.getValue(), pair.getKey());
                while (val.endsWith(";"))
                    val = val.substring(0, val.length() - 1);
                NMComponent.line(sb, 8, "%s: %s,", pair.getKey(), val);
            }
            NMComponent.line(sb, 4, "},");
        }

        if (props.size() > 0) {
            Vector<String> bindings = new Vector<String>();
            NMComponent.line(sb, 4, "locals: {");
            for (NMBinding prop : props) {
                // Bindings whose ident is the placeholder "<None>" are skipped. Each other value
                // is translated for this capsule and then laid out by stringifyValue at indent 8.
                if (!prop.getIdent().equals("<None>")) {
                    bindings.add(prop.getIdent());
                    NMComponent.line(sb, 8, "%s: %s,", prop.getIdent(),
                            stringifyValue(translate(capsule, prop.getValue(), prop.getIdent()), 8));
                }
            }
            NMComponent.line(sb, 4, "},");
        }

        capsule.getHeadless();

        // Components are written after the capsule's own sections, and the last flag is true only
        // for the main capsule.
        emitComponents(sb, capsule, 0, cid.equals("main"));

        NMComponent.line(sb, 0, "});\n");
    }

    @Override
    protected final void emitMacro(NMMacro m, StringBuffer sb, int depth) {
        // Macros are written through toAuxNS with the fixed indents 0, 4 and 8, whatever depth is
        // passed in.
        m.toAuxNS(sb, 0, 4, 8, this);
    }


    /**
     * Writes each scriptable as a named entry whose body comes from its own toNS at depth + 4.
     * Unless includeUnpinned is set, an IOComponent is written only if it is pinned. A scriptable
     * of any other kind is always written.
     */
    @Override
    protected final void emitScriptables(Collection<? extends NovaScriptable> components, StringBuffer buf, int depth, boolean includeUnpinned) {
        for (NovaScriptable theComponent : components)
            if (includeUnpinned
                    || !(theComponent instanceof IOComponent)
                    || ((IOComponent) theComponent).isPinned()) {
                NMComponent.line(buf, depth, "%s : {", theComponent.getName());
                theComponent.toNS(buf, depth + 4, this);
                NMComponent.line(buf, depth, "},");
            }
    }

    /**
     * Each multi-slider collected from the capsule becomes a stub entry whose wrapper is the model
     * it belongs to. That model is a nested capsule's model name, or otherwise the NMSimulator's
     * name. A source of any other type raises ClassCastException at the cast.
     */
    @Override
    protected final void emitLeading(StringBuffer sb, int depth, NMCapsule capsule) {
        ArrayList<Pair<NMSlider, Object>> multiSliders = new ArrayList<Pair<NMSlider, Object>>();
        capsule.collectMultiSliders(multiSliders);

        for (Pair<NMSlider, Object> node : multiSliders) {
            String model;
            Object source = node.getValue();
            if (source instanceof NMCapsule)
                model = ((NMCapsule) source).getModelName();
            else model = ((NMSimulator) source).getName();
            NMComponent.line(sb, depth, "%s : {", node.getKey().getName());
            NMComponent.line(sb, depth + 4, "specifies: \"MultiSlider\",");
            NMComponent.line(sb, depth + 4, "wrapper: \"%s\",", model);
            NMComponent.line(sb, depth, "},");
        }
    }

    /**
     * Same stub shape as emitLeading, applied to multi-spinners, with specifies set to
     * MultiSpinner.
     */
    @Override
    protected final void emitTrailing(StringBuffer sb, int depth, NMCapsule capsule) {
        ArrayList<Pair<NMSpinner, Object>> multiSpinners = new ArrayList<Pair<NMSpinner, Object>>();
        capsule.collectMultiSpinners(multiSpinners);

        for (Pair<NMSpinner, Object> node : multiSpinners) {
            String model = "";
            Object source = node.getValue();
            if (source instanceof NMCapsule) model = ((NMCapsule) source).getModelName();
            else model = ((NMSimulator) source).getName();
            NMComponent.line(sb, depth, "%s : {", node.getKey().getName());
            NMComponent.line(sb, depth + 4, "specifies: \"MultiSpinner\",");
            NMComponent.line(sb, depth + 4, "wrapper: \"%s\",", model);
            NMComponent.line(sb, depth, "},");
        }
    }

    /**
     * Same stub shape again, applied to multi-toggles, with specifies set to MultiToggle.
     */
    @Override
    protected final void emitDebug(StringBuffer sb, int depth, NMCapsule capsule) {
        ArrayList<Pair<NMToggle, Object>> multiToggles = new ArrayList<Pair<NMToggle, Object>>();
        capsule.collectMultiToggles(multiToggles);

        for (Pair<NMToggle, Object> node : multiToggles) {

            String model = "";
            Object source = node.getValue();

            if (source instanceof NMCapsule) model = ((NMCapsule) source).getModelName();
            else model = ((NMSimulator) source).getName();

            NMComponent.line(sb, depth, "%s : {", node.getKey().getName());
            NMComponent.line(sb, depth + 4, "specifies: \"MultiToggle\",");
            NMComponent.line(sb, depth + 4, "wrapper: \"%s\",", model);
            NMComponent.line(sb, depth, "},");

        }
    }

    /**
     * After the inherited bindings, each global value or function binding with a non-null,
     * non-empty value is also attached to Capsule.prototype under its own name. For example, ident
     * rate gives "Capsule.prototype.rate = rate;". Locale.US keeps the formatting independent of
     * the default locale.
     */
    @Override
    protected final void emitBindings(StringBuffer sb) {
        super.emitBindings(sb);

        for (NMBinding bd : globalData)
            if (bd.getValue() != null && !bd.getValue().isEmpty())
                sb.append(String.format(Locale.US, "Capsule.prototype.%s = %s;\n",
                        bd.getIdent(), bd.getIdent()));

        for (NMBinding bd : globalFuncData)
            if (bd.getValue() != null && !bd.getValue().isEmpty())
                sb.append(String.format(Locale.US, "Capsule.prototype.%s = %s;\n",
                        bd.getIdent(), bd.getIdent()));

        // The blank line separates this block from whatever is written after the bindings.
        sb.append("\n");
    }
}
