/*
 * Loads a delimited text file, resolved against the working directory, into Java values.
 * doExternals reads the first line and returns null for an empty file. doNormal then parses every
 * line, including the first, into an Object array of Doubles, keeping the text wherever it isn't
 * numeric. A one-line file yields that single row, and any longer file yields an array of rows.
 */
package MIRITO.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ExternProcessor {
	public final static String pattern = "^[a-zA-Z][0-9a-zA-Z]*$";
	public final static String[] delimiter = { ",", "\t" };

	public static Object doExternals(String source) throws IOException {
		String curDir = System.getProperty("user.dir");
		String line;
		String[] cols;
		// csv files are comma separated, all others tab separated
		int dt = source.endsWith("csv") ? 0 : 1;

		File file = new File(curDir, source);
		BufferedReader br = new BufferedReader(new FileReader(file));

		if (!((line = br.readLine()) == null)) {
			cols = line.split(delimiter[dt]);
			// A line made only of delimiters splits to zero columns, for example ",," with commas.
			if (cols.length == 0) {
				br.close();
				return null;
			}
		}
		else {
			br.close();
			return null;
		}
		
		return doNormal(br, cols, line, dt);
		
	}
	
	private static Object doNormal(BufferedReader br, String[] cols, 
			String line, int dt) throws IOException {
		String[] line2;

		// each non-empty row becomes an array of doubles, or strings where not numeric
		ArrayList<Object[]> temp = new ArrayList<Object[]>();
		do {
			line2 = line.split(delimiter[dt]);
			// Inside do-while, continue jumps to the condition, so the next line is still read.
			if (line2.length == 0) {
				continue;
			}
			// For example "1,abc" becomes [1.0, "abc"].
			temp.add(Arrays.asList(line2).stream().map(item -> {
				try {return Double.parseDouble(item);} 
				catch (NumberFormatException ex) {return item;}}
					).toArray());
		} while (!((line = br.readLine()) == null));
		br.close();
		// A single row comes back as Object[] rather than Object[][].
		if (temp.size() == 1) return temp.get(0);
		return temp.toArray(new Object[0][]);
	}

}
