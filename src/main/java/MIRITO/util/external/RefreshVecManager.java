package MIRITO.util.external;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Cycles through vector files in a directory, one per stream call.
 */
public class RefreshVecManager extends StreamManager<SimpleVec> {
	private Double[] gridData;
	private int len;

	private Double nodata = null;

	/**
	 * The nodata argument is what value returns when no vector is loaded.
	 */
	public RefreshVecManager(String path, Integer rate, Double nodata) throws IOException {
		super(rate);
		this.nodata = nodata;
		ArrayList<SimpleVec> grids = new ArrayList<SimpleVec>();
		// Each file is read with the path and nodata constructor, in file-name order.
		ArrayList<File> files = new ArrayList<File>();
		listFilesForFolder(new File(path), files);
		files.sort((Comparator<File>) (a, b) -> a.getName().compareTo(b.getName()));
		for (File file : files)
			grids.add(new SimpleVec(file.getAbsolutePath(), nodata));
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
