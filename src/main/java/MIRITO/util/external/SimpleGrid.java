/*
 * Parses a comma-separated file into rows of Double, with the column count fixed by the first line
 * and cell sizes derived from a given total extent. The one-argument constructor leaves width,
 * height and nodata at 0.0, so blanks read as 0.0 and both cell sizes are 0.
 */
package MIRITO.util.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class SimpleGrid {
	protected int ncols;
	protected int nrows;
	protected double cellwidth;
	protected double cellheight;
	protected double nodata_value;
	protected double width;
	protected double height;
	protected Double[][] data;

	public SimpleGrid(String filepath) throws IOException {
		init(filepath);
	}

	public SimpleGrid(String filepath, Double width, Double height, Double nodata) throws IOException {
		this.width = width;
		this.height = height;
		this.nodata_value = nodata;
		init(filepath);
	}

	protected void init(String filepath) throws IOException {
		File file = new File(filepath);
		BufferedReader reader = new BufferedReader(new FileReader(file));

		ArrayList<Double[]> values = new ArrayList<Double[]>();
		String line;

		Integer columns = null;
		while ((line = reader.readLine()) != null) {
			String[] cols = line.split(",");
			// Later lines are padded with nodata when shorter and cut when longer; with 3 columns,
			// 1,,3 gives 1.0, nodata, 3.0 and 1,2 gives 1.0, 2.0, nodata.
			if (columns == null) {
				columns = cols.length;
			}
			Double[] d = new Double[columns];
			for (int i = 0; i < columns; i++) {
				d[i] = nodata_value;
			}
			for (int i = 0; i < Math.min(columns, cols.length); i++) {
				try {
					d[i] = Double.parseDouble(cols[i]);
				} catch (NumberFormatException e) {
					d[i] = nodata_value;
				}
			}
			values.add(d);
		}
		reader.close();

		nrows = values.size();
		// An empty file leaves columns null, so this unboxing throws NullPointerException.
		ncols = columns;

		// For example a height of 200 over 4 rows gives a cell height of 50.
		cellheight = height / (double) nrows;
		cellwidth = width / (double) ncols;

		data = new Double[nrows][ncols];

		for (int i = 0; i < nrows; i++) {
			data[i] = values.get(i);
		}
	}

	public int getNcols() {
		return ncols;
	}

	public int getNrows() {
		return nrows;
	}

	public Double getCellwidth() {
		return cellwidth;
	}

	public Double getCellheight() {
		return cellheight;
	}

	public Double[][] getData() {
		return data;
	}

	public double getNodata_value() {
		return nodata_value;
	}
}
