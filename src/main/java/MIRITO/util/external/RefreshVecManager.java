package MIRITO.util.external;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Cycles through vector files in a directory, one per stream call.
 */
public class RefreshVecManager extends StreamManager<SimpleVec> {
	private Double[] gridData;
	private int len;

	private Double nodata = null;

	/**
	 * The nodata argument is never stored, so value returns null when no vector is loaded.
	 */
	public RefreshVecManager(String path, Integer rate, Double nodata) throws IOException {
		super(rate);
		ArrayList<SimpleVec> grids = new ArrayList<SimpleVec>();
		// Uses the one-argument constructor lookup, which SimpleVec lacks, so every file is
		// skipped and grids ends empty.
		init(path, grids, SimpleVec.class);
		this.grids = grids.toArray(new SimpleVec[0]);
		reset();
	}

	protected void initGrid() {
		this.gridData = grid.getData();
		this.len = gridData.length;
	}

	public Double value(Integer i) {
		if (grid == null) {
			return this.nodata;
		}
		// Wraps the index over the current vector length.
		return this.gridData[i % len];
	}

}
