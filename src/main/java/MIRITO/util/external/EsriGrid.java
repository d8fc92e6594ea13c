/*
 * Loads an ESRI ASCII grid: six header lines give column and row counts, lower-left corner, cell
 * size and nodata value, and all remaining text is read as numbers into rows. The superclass
 * constructor first parses the same file as comma-separated text; this constructor then overwrites
 * the counts, cell sizes, nodata value and data.
 */
package MIRITO.util.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class EsriGrid extends SimpleGrid {
	// extra info
	protected double xllcorner;
	protected double yllcorner;
	protected double cellsize;

	public EsriGrid(String filepath) throws IOException {
		super(filepath);
		// the file is read again here with the ESRI ASCII header layout
		File file = new File(filepath);
		BufferedReader reader = new BufferedReader(new FileReader(file));

		String[] headers = new String[6];
		String line;

		// Headers are taken by position, not by key, so the file must list them in the order used
		// below; each value is the second token of its line.
		for (int i = 0; i < 6; i++) {
			if ((line = reader.readLine()) != null) {
				// Splits on any run of spaces or tabs, so the value may follow the key after any
				// amount of whitespace.
				String[] s = line.trim().split("\\s+");
				headers[i] = s[1];
			}
		}

		ncols = Integer.parseInt(headers[0]);
		nrows = Integer.parseInt(headers[1]);
		xllcorner = Double.parseDouble(headers[2]);
		yllcorner = Double.parseDouble(headers[3]);
		double cellsize = Double.parseDouble(headers[4]);
		cellwidth = cellsize;
		cellheight = cellsize;
		this.cellsize = cellsize;

		nodata_value = Double.parseDouble(headers[5]);

		data = new Double[nrows][ncols];
		StringBuffer buff = new StringBuffer();
		while ((line = reader.readLine()) != null) {
			buff.append(line).append(" ");
		}
		reader.close();

		StringTokenizer tokens = new StringTokenizer(buff.toString(), " ,\f\n\t");

		// Values fill rows from the top of the file down; missing tokens and non-numbers become
		// nodata and extra tokens are ignored, so 3 columns, 2 rows and five values leave
		// data[1][2] as nodata.
		for (int j = 0; j < nrows; j++) {
			for (int k = 0; k < ncols; k++) {
				try {
					data[j][k] = tokens.hasMoreElements() ? Double.parseDouble(tokens.nextToken())
							: nodata_value;
				} catch (NumberFormatException e) {
					data[j][k] = nodata_value;
				}
			}
		}
	}

	public double getXllcorner() {
		return xllcorner;
	}

	public double getYllcorner() {
		return yllcorner;
	}

	public double getCellsize() {
		return cellsize;
	}
}
