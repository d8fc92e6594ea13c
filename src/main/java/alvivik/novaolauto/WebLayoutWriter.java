package alvivik.novaolauto;

import java.util.ArrayList;
import java.util.HashMap;

import nova.model.components.IOComponent;
import nova.model.components.NMBarChart;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMParamSet;
import nova.model.components.NMPlugIn;
import nova.model.components.NMScatterChart;
import nova.model.components.NMSlider;
import nova.model.components.NMTable;
import nova.model.components.NMToggle;
import nova.project.NMProject;
import alvivik.novaolauto.AlvivikAuto.ControlBinding;
import alvivik.novaolauto.AlvivikAuto.SExpr;
import alvivik.novaolauto.AlvivikAuto.SExpr.SExprAtom;
import alvivik.novaolauto.AlvivikAuto.SExpr.SExprList;
import alvivik.novaolauto.AlvivikAuto.SExpr.SExprType;

/**
 * Layout writer that takes its layout from s-expression sections. It overrides
 * the visuals function with one that nests the visual components as the
 * sections describe, and the modcontrols function with one that writes
 * controls in the order the sections list them. An empty section falls back
 * to the superclass.
 */
public final class WebLayoutWriter extends GridLayoutWriter {
	
	/**
	 * Index 0 nests children in a flex row and index 1 in a flex column; writeVisualTree flips the
	 * index with 1-mode at each level so row and column alternate.
	 */
	private static final String[] flexClasses = { "nova-flex-row", "nova-flex-column" };
	/**
	 * Used as variable-name prefixes in the generated script and kept parallel to flexClasses, so
	 * a mode of 0 yields "rowN" variables and a mode of 1 yields "colN" variables.
	 */
	private static final String[] gridTags = { "row", "col" };
	/**
	 * [0]:modcontrols [1]:visuals
	 */
	private SExpr<ControlBinding>.SExprList[] sections;
	
	/**
	 * @param nmp
	 * @param sliders
	 * @param toggles
	 * @param graphs
	 * @param tables
	 * @param barCharts
	 * @param scatterCharts
	 * @param headlessList
	 * @param plugIns
	 * @param params
	 * @param keys
	 * @param se
	 */
	public WebLayoutWriter(final NMProject nmp, final ArrayList<NMSlider> sliders,
			final ArrayList<NMToggle> toggles,
			final ArrayList<NMGraph> graphs, final ArrayList<NMTable> tables,
			final ArrayList<NMBarChart> barCharts, final ArrayList<NMScatterChart> scatterCharts, final ArrayList<NMHeadless> headlessList,
			final ArrayList<NMPlugIn> plugIns, final ArrayList<NMParamSet.NMParam> params,
			final String keys, final SExpr<ControlBinding>.SExprList[] se) {
		super(nmp, sliders, toggles, graphs, tables, barCharts, scatterCharts, headlessList, plugIns, params, keys);
		this.sections = se;
	}
	
	@Override
    protected final void writeModControls() {
        // The section is assumed present; a null array or a missing entry fails here before the
        // fallback check.
        SExprList l = sections[0];
        if (l.children.size() == 0) {
        	super.writeModControls(); // Auto generate modcontrols
        	return;
        }
        
        // With no controls at all nothing is written, even if the section lists rows.
        if (sliders.size()+toggles.size()+params.size() == 0) return;
        
        writeLine(4, "modcontrols: [[");
        boolean first = true;
        // Top-level atoms are skipped; only list children become rows, and the separator goes
        // before every row but the first.
        for (SExpr s : sections[0].children) {
			if (!s.type.equals(SExprType.Atom)) {
				SExpr<ControlBinding>.SExprList row = (SExpr<ControlBinding>.SExprList) s;
				if (first)
					first = false;
				else
					writeLine(4, "],[");
				for (SExpr t : row.children) {
					if (t.type.equals(SExprType.Atom)) {
						ControlBinding cb = (ControlBinding)((SExprAtom) t).value;
						Object o = cb.value;
						// A bound value of any other type is dropped silently, so a row can come
						// out empty.
						if (o instanceof NMSlider) {
							((NMSlider)o).toWebJSON(output, 8, 12);
						} else if (o instanceof NMToggle) {
							((NMToggle)o).toWebJSON(output, 8, 12);
						} else if (o instanceof NMParamSet.NMParam) {
							((NMParamSet.NMParam)o).toWebJSON(output, 8, 12);
						}
					}
				}
			} 
		}
        writeLine(4, "]],");
    }

	@Override
    protected final void writeVisuals() {
        SExprList l = sections[1];
        if (l.children.size() == 0) {
        	super.writeVisuals(); // Auto generate visuals
        	return;
        }
        
        // This mirrors the control check: a non-empty section still writes nothing when the
        // project has no visual components.
        if (graphs.size()+tables.size()+barCharts.size()+scatterCharts.size()+headlessList.size()+plugIns.size() == 0) return;
        writeLine(4, "visuals: function(hook, project, index){");
        // The root container always uses the column class, which matches passing mode 1 below, so
        // the outermost lists become columns inside "main".
        writeLine(8, "var main = hook.append(\"div\").attr(\"class\", \""+flexClasses[1]+"\");");
        writeLine(8, "var col0 = main;"); // top-level atoms resolve to col0
        writeVisualTree(sections[1], "main", 0, 1);
        writeLine(4, "},");
    }

	/**
	 * A nested list appends a new container named from the tag and depth, for example "col1" under
	 * main, and recurses with the flipped mode and depth+1. An atom writes into the container of
	 * its enclosing list, which is why the row writers get depth-1 and the flipped-back mode.
	 * Sibling lists at one depth reuse the same variable name, and each "var" redeclaration points
	 * it at the newest container.
	 */
	private void writeVisualTree(final SExpr<ControlBinding> s, final String parentVar, final int mode, final int depth) {
		if (s.type.equals(SExprType.Atom)) {
			ControlBinding cb = (ControlBinding)((SExprAtom)s).value;
			Object o = cb.value;
			if (o instanceof NMPlugIn)
				writePlugInRow((NMPlugIn) o, mode, depth-1);
			// The checks are independent ifs, so a value matching several types would be written
			// several times.
			if (o instanceof NMGraph)
				writeComponentRow((NMGraph)o, mode, depth-1, "linechart");
			if (o instanceof NMBarChart)
				writeComponentRow((NMBarChart)o, mode, depth-1, "barchart");
			if (o instanceof NMScatterChart)
				writeComponentRow((NMScatterChart)o, mode, depth-1, "scatterchart");
			if (o instanceof NMTable)
				writeTableRow((NMTable)o, mode, depth-1);
			if (o instanceof NMHeadless) {
				// Only headless components read the binding's attributes; currently only "width"
				// is used.
				HashMap<String, String> attributes = cb.attributes;
				writeHeadlessRow((NMHeadless)o, mode, depth-1, attributes);
			}
		} else {
			SExpr<ControlBinding>.SExprList l = (SExpr<ControlBinding>.SExprList) s;
			for (SExpr e : l.children) {
				if (e.type.equals(SExprType.List)) {
					writeLine(8, "var %s%d = %s.append('div').attr('class', '%s');", gridTags[mode], depth, parentVar, flexClasses[mode]);
					writeVisualTree(e, gridTags[mode] + depth, 1-mode, depth+1);
				} else {
					writeVisualTree(e, gridTags[mode] + depth, 1-mode, depth);
				}
			}
		}
	}
	
	/** 
	 * Generates layout spec just for graphical components.
	 * @param comp The component
	 * @param axis The axis to add on (serves as depth here since it is one level in)
	 * @param depth The latest append in the sequence (serves as depth for adding the right attributes)
	 * @param attrClass The class attribute to assign to the eventual graphic container.
	 */
	private void writeComponentRow(IOComponent<?> comp, final int axis, final int depth, final String attrClass) {
		writeLine(8, "%s%d.append('div')", gridTags[axis], depth);
		writeLine(8, ".style('vertical-align', 'top')");
		writeLine(8, ".style('padding', '15px')");
		writeLine(8, ".append(\"div\")");
		writeLine(8, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", comp.getName());
		writeLine(8, ".attr('class', '%s')", attrClass);
	}
	
	/**
	 * Generates layout spec just for tables.
	 * @param comp The table
	 * @param axis The axis to add on (serves as depth here since it is one level in)
	 * @param depth The latest append in the sequence (serves as depth for adding the right attributes)
	 */
	private void writeTableRow(NMTable comp, final int axis, final int depth) {
		writeLine(8, "%s%d.append('div')", gridTags[axis], depth);
		writeLine(8, ".style('vertical-align', 'top')");
		writeLine(8, ".style('display', 'table')");
		writeLine(8, ".style('padding', '15px')");
		writeLine(8, ".append(\"div\")");
		writeLine(8, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", comp.getName());
		writeLine(8, ".attr('class', 'table')");
	}
	
	/** 
	 * Generates layout spec just for headless components.
	 * @param comp The headless component
	 * @param axis The axis to add on (serves as depth here since it is one level in)
	 * @param depth The latest append in the sequence (serves as depth for adding the right attributes)
	 * @param attributes Look for attribute details here to append to the eventual headless container.
	 */
	private void writeHeadlessRow(NMHeadless comp, final int axis, final int depth, final HashMap<String, String> attributes) {
		String caption = comp.getCaption();
		// Every call redeclares rowX, so the next append chain must follow at once, before another
		// component reuses the name.
		writeLine(8, "var rowX = %s%d.append('div')", gridTags[axis], depth);
		writeLine(8, ".style('vertical-align', 'top')");
		writeLine(8, ".style('padding', '15px')");
		writeLine(8, "rowX.append(\"text\").text(\"%s\");", caption);
		writeLine(8, "rowX.append(\"div\")");
		writeLine(8, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", comp.getName());
		writeLine(8, ".attr('class', '%s')", comp.getClassName());
		// The width is emitted only when present, so an absent key leaves the container without a
		// data-width attribute.
		String width = attributes.get("width");
		if (width != null)
			writeLine(8, ".attr('data-width', '%s')", width);
	}
	
	/** 
	 * Generates layout spec just for plugin components.
	 * @param comp The plugin
	 * @param axis The axis to add on (serves as depth here since it is one level in)
	 * @param depth The latest append in the sequence (serves as depth for adding the right attributes)
	 */
	private void writePlugInRow(NMPlugIn comp, final int axis, final int depth) {
		String caption = comp.getCaption();
		writeLine(8, "var rowX = %s%d.append('div')", gridTags[axis], depth);
		writeLine(8, ".style('vertical-align', 'top')");
		writeLine(8, ".style('text-align', 'center')");
		writeLine(8, ".style('display', 'table')");
		writeLine(8, ".style('padding', '15px')");
		writeLine(8, "rowX.append(\"text\").text(\"%s\");", caption);
		writeLine(8, "rowX.append(\"div\")");
		writeLine(8, ".attr(\"id\", \"%s_\"+project+\"_\"+index)", comp.getName());
		writeLine(8, ".attr('class', '%s')", comp.getClassName());
	}
	
}
