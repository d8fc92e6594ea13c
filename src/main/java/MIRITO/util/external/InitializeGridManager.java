/*
 * Holds one grid loaded at construction, either an ESRI grid or a comma-separated grid with a
 * given extent and nodata, and answers cell lookups from fields that init1 caches once. No reload
 * follows, so stream and reset keep the interface's empty defaults.
 */
package MIRITO.util.external;

import java.io.File;
import java.io.IOException;

public class InitializeGridManager implements ExtDataManager<SimpleGrid> {
	private SimpleGrid grid = null;
	private Double[][] gridData = null;
	private int nrows;
	private int ncols;
	private Double nodata = null;
	private Double cellsize;
	private Double cellwidth;
	private Double cellheight;
	private boolean broken = false;

	public InitializeGridManager(String path, Integer rate) throws IOException {
		init0(path);
		grid = new EsriGrid(path);
		init1();
	}

	public InitializeGridManager(String path, Integer rate, Double width, Double height, Double nodata)
			throws IOException {
		init0(path);
		grid = new SimpleGrid(path, width, height, nodata);
		init1();
	}

	private void init0(String path) {
		File f = new File(path);
		// An existing directory with no entries sets broken, which value checks before any lookup.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files.length == 0) {
				broken = true;
				return;
			}
		}
	}

	private void init1() {
		gridData = grid.getData();
		nrows = grid.getNrows();
		ncols = grid.getNcols();
		nodata = grid.getNodata_value();
		cellwidth = grid.getCellwidth();
		cellheight = grid.getCellheight();
		if (grid instanceof EsriGrid) cellsize = ((EsriGrid) grid).getCellsize();
	}

	public Double value(Integer row, Integer col) {
		if (broken || grid == null) {
			return this.nodata;
		}
		// Rows and columns outside the grid return nodata instead of throwing; row 0 is the first
		// data row of the file.
		if (row >= 0 && row < nrows && col >= 0 && col < ncols) {
			return this.gridData[row][col];
		}
		return this.nodata;
	}

	public SimpleGrid getData() {
		return grid;
	}

	/**
	 * Only an ESRI grid has a single cell size; with a comma-separated grid cellsize stays null, so
	 * this unboxing throws NullPointerException.
	 */
	public double getCellsize() {
		return cellsize;
	}

	/**
	 * For an ESRI grid this equals the cell size; for a comma-separated grid it is width over
	 * column count, so 100 over 4 columns gives 25.
	 */
	public double getCellwidth() {
		return cellwidth;
	}

	public double getCellheight() {
		return cellheight;
	}
}
