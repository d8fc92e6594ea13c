package common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Utility class for reading tabular data from CSV file
 */
public final class CsvReader {

  /**
   * Starts with a letter, then only letters and digits; no underscore.
   */
  private static String identPattern = "^[a-zA-Z][0-9a-zA-Z]*$";   // pattern of identifiers

  private static String[] separators = {",", "\t"};                 // CSV/TSV separators

  /**
   * Returns tabular data with given file path
   *
   * @param path CSV/TSV file path
   */
  public static String[][] readTable(String path) throws IOException {
    String cwd = System.getProperty("user.dir");
    // Any path ending in "csv" is split on commas; everything else, on tabs.
    int sepId = path.endsWith("csv") ? 0 : 1;

    // The path is resolved against the working directory.
    File file = new File(cwd, path);
    BufferedReader reader = new BufferedReader(new FileReader(file));

    // first line
    String line = "";
    if ((line = reader.readLine()) == null) {
      reader.close();
      // An empty file gives null, not an empty table.
      return null;
    }

    String[] fields = line.split(separators[sepId]);
    if (fields.length == 0) {
      reader.close();
      return null;
    } else {
      // The first line is passed on so it becomes the first row.
      return readRows(reader, line, sepId);
    }
  }

  /**
   * Reads all rows, starting with the given line, and closes the reader
   *
   * @param reader Reader of the file
   * @param line   First line already read
   * @param sepId  Index of the separator
   */
  private static String[][] readRows(BufferedReader reader, String line, int sepId) throws IOException {
    ArrayList<String[]> matrix = new ArrayList<>();
    do {
      // Rows may differ in length; no padding is done.
      String[] fields = line.split(separators[sepId]);
      if (fields.length != 0) {
        matrix.add(fields);
      }
    } while ((line = reader.readLine()) != null);

    // The reader is closed only after all lines are read; if reading throws, it stays open.
    reader.close();
    return matrix.toArray(new String[0][]);
  }

}
