/*
 * Writes the modcontrols section of the generated page as a grid of toggles, params and sliders.
 * assignGridPositions reads each control's row and col from the project layout stored under the
 * control's name, stores them on the control and tracks the largest row and column in maxRow and
 * maxCol. writeModControls then sizes an array from those maxima, places each control in its cell
 * and emits the rows. maxRow and maxCol must be set by assignGridPositions before the array is
 * allocated.
 */
package alvivik.novaolauto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javafx.util.Pair;

import nova.model.components.JSONable;
import nova.model.components.NMBarChart;
import nova.model.components.NMComponent;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMParamSet;
import nova.model.components.NMPlugIn;
import nova.model.components.NMScatterChart;
import nova.model.components.NMSlider;
import nova.model.components.NMTable;
import nova.model.components.NMToggle;
import nova.project.NMLayout;
import nova.project.NMProject;

/**
 * A version of the layout agent that places controls on a grid, using the
 * "row" and "col" properties of the project's layouts where they are given.
 */
public class GridLayoutWriter extends WebPageWriter {

	private int maxRow;
	private int maxCol;
	
	public GridLayoutWriter(NMProject project, ArrayList<NMSlider> sliders,
			ArrayList<NMToggle> toggles, ArrayList<NMGraph> graphs,
			ArrayList<NMTable> tables, ArrayList<NMBarChart> barCharts,
			ArrayList<NMScatterChart> scatterCharts,
			ArrayList<NMHeadless> headlessList, ArrayList<NMPlugIn> plugIns,
			ArrayList<NMParamSet.NMParam> params, String boolKeys) {
		super(project, sliders, toggles, graphs, tables, barCharts, scatterCharts, headlessList,
				plugIns, params, boolKeys);
	}

	@Override
    protected void writeModControls() {
		// The order toggles, params, sliders matters: if two controls share a cell, the later one
		// here overwrites the earlier one at the array fill below.
		ArrayList<JSONable> togglesAndSliders = new ArrayList<JSONable>();
		togglesAndSliders.addAll(toggles);
		togglesAndSliders.addAll(params);
		togglesAndSliders.addAll(sliders);

		if (!assignGridPositions(togglesAndSliders))
			return;

		// The maxima are the largest indexes used, so one is added to each; positions (0,2) and
		// (1,0) give a 2 by 3 array.
		JSONable[][] comps = new JSONable[maxRow + 1][maxCol + 1];

		for (JSONable control : togglesAndSliders) {
			comps[control.getWebRow()][control.getWebCol()] = control;
		}

		writeLine(4, "modcontrols: [[");
		for (int row = 0; row < comps.length; row++) {
			for (int col = 0; col < comps[row].length; col++) {
				// Empty cells get a placeholder entry so every row keeps the same column count and
				// controls stay in their columns.
				if (comps[row][col] == null) {
					output.append(NMComponent.indenter(8)).append("{type: \"bogus\"},\n");			
				} else {
					comps[row][col].toWebJSON(output, 8, 12);
				}
			}
			// The separator goes only between rows, so the output reads "[[ row0 ],[ row1 ]]".
			if (row < comps.length - 1) {
				writeLine(4, "],[");
			}
		}
		writeLine(4, "]],");
	}

	private boolean assignGridPositions(
			Collection<JSONable> togglesAndSliders) {

		HashSet<JSONable> placementNeeded = new HashSet<JSONable>();
		HashMap<JSONable, Pair<Integer, Integer>> positionsAssigned = new HashMap<JSONable, Pair<Integer, Integer>>();

		// Read positions from layout if possible, otherwise designate for auto-placement
		for (JSONable anable : togglesAndSliders) {
			// A missing layout, a missing row or col property, or a non-integer value all send the
			// control to auto-placement.
			NMLayout mainPosition = project.getLayout(String.format("%s", anable.getName()), false);
			if (mainPosition == null) {
				placementNeeded.add(anable);
				continue;
			}
			
			HashMap<String, String> props = mainPosition.getProperties();
			String rowStr = props.get("row");
			String colStr = props.get("col");
			
			if (rowStr == null || colStr == null) {
				placementNeeded.add(anable);
				continue;
			}
			
			try {
				int row = Integer.parseInt(rowStr);
				int col = Integer.parseInt(colStr);
				positionsAssigned.put(anable, new Pair<Integer, Integer>(row, col));
			} catch (NumberFormatException e) {
				placementNeeded.add(anable);
			}
		}
		
		// Apply the positions read from the layout
		if (positionsAssigned.size() > 0) {
			maxRow = 0;
			maxCol = 0;
			for (JSONable anable : positionsAssigned.keySet()) {
				Pair<Integer, Integer> pr = positionsAssigned.get(anable);
				final int r = pr.getKey();
				final int c = pr.getValue();
				anable.setWebCol(c);
				anable.setWebRow(r);
				maxRow = Math.max(maxRow,  r);
				maxCol = Math.max(maxCol,  c);
			}
		}
		
		// Auto-place the rest side by side in one row
		if (placementNeeded.size() > 0) {
			int baseRow;
			if (positionsAssigned.size() > 0) {
				// Auto-placed controls go one row below the lowest laid-out row; with maxRow 2
				// they land in row 3, and maxRow becomes 3 so the array includes that row.
				maxRow = baseRow = maxRow + 1;
			} else {
				baseRow = maxRow;
			}
			
			int row = baseRow;
			int col = 0;
			// Columns 0, 1, 2 and so on are handed out in HashSet iteration order, which need not
			// match the input list order.
			for (JSONable control : placementNeeded) {
				control.setWebCol(col);
				control.setWebRow(row);
				maxCol = Math.max(maxCol, col++);
			}
		}

		return true;
	}

}
