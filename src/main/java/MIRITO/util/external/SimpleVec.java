/*
 * Reads every number in a file into one flat array, ignoring line layout; spaces, commas, tabs,
 * form feeds and line breaks all separate values.
 */
package MIRITO.util.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SimpleVec {
	private Double[] data;
	private Integer len;
	private Double nodata_value;

	public SimpleVec(String filepath, Double nodata) throws IOException {
		this.nodata_value = nodata;
		File file = new File(filepath);
		BufferedReader reader = new BufferedReader(new FileReader(file));

		ArrayList<Double> values = new ArrayList<Double>();
		String line;
		StringBuffer buff = new StringBuffer();
		while ((line = reader.readLine()) != null) {
			// The added space keeps the last value of one line from joining the first value of the
			// next.
			buff.append(line).append(" ");
		}
		reader.close();
		StringTokenizer st = new StringTokenizer(buff.toString(), " ,\n\t\f");
		while (st.hasMoreElements()) {
			try {
				values.add(Double.parseDouble(st.nextToken()));
			} catch (NumberFormatException e) {
				// A token that is not a number is stored as the given nodata, which may itself be
				// null.
				values.add(this.nodata_value);
			}
		}
		data = values.toArray(new Double[0]);
		len = data.length;
	}

	public Double[] getData() {
		return data;
	}

	public Integer getLength() {
		return len;
	}

	public double getNodata_value() {
		return nodata_value;
	}
}
