/*
 * Cycles through grids read from every file under a path, in file-name order, exposing one current
 * grid whose cells value reads; stream moves to the next grid and wraps after the last.
 */
package MIRITO.util.external;

import java.io.IOException;
import java.util.ArrayList;

public class RefreshGridManager extends StreamManager<SimpleGrid> {
	private Double[][] gridData;
	private int nrows;
	private int ncols;

	private Double nodata = null;

	public RefreshGridManager(String path, Integer rate) throws IOException {
		super(rate);
		ArrayList<EsriGrid> grids = new ArrayList<EsriGrid>();
		init(path, grids, EsriGrid.class);
		// The array must be set before reset, which takes its first grid; with no files that first
		// access fails on the empty array.
		this.grids = grids.toArray(new EsriGrid[0]);
		reset();
	}

	public RefreshGridManager(String path, Integer rate, Double width, Double height, Double nodata)
			throws IOException {
		super(rate);
		ArrayList<SimpleGrid> grids = new ArrayList<SimpleGrid>();
		init(path, width, height, nodata, grids, SimpleGrid.class);
		this.grids = grids.toArray(new SimpleGrid[0]);
		reset();
	}

	protected void initGrid() {
		this.gridData = grid.getData();
		this.nrows = grid.getNrows();
		this.ncols = grid.getNcols();
		// Nodata comes from the first grid only and is kept for all later grids.
		this.nodata = this.nodata == null ? grid.getNodata_value() : this.nodata;
	}

	public Double value(Integer row, Integer col) {
		if (grid == null) {
			return this.nodata;
		}
		if (row >= 0 && row < nrows && col >= 0 && col < ncols) {
			return this.gridData[row][col];
		}
		return this.nodata;
	}

}
