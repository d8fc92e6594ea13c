/*
 * Loads one vector of numbers at construction and serves its elements by index, wrapping around
 * its length.
 */
package MIRITO.util.external;

import java.io.File;
import java.io.IOException;

public class InitializeVecManager implements ExtDataManager<SimpleVec> {
	private SimpleVec vec = null;
	private Double[] data = null;
	private Double nodata;
	private boolean broken = false;

	public InitializeVecManager(String path, Integer rate, Double nodata) throws IOException {
		this.nodata = nodata;
		File f = new File(path);
		// For a directory, the first entry listFiles returns is read, and File does not define
		// that order.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files.length == 0) {
				broken = true;
				return;
			} else {
				f = files[0];
			}
		}
		vec = new SimpleVec(f.getAbsolutePath(), nodata);
		data = vec.getData();
	}

	public Double value(Integer i) {
		if (broken || vec == null) {
			return this.nodata;
		}
		// The index wraps by remainder: with 5 values, i = 7 reads element 2.
		return this.data[i % data.length];
	}

	public SimpleVec getData() {
		return vec;
	}
}
