/*
 * Base for managers that step through objects built from files: a subclass fills grids, then reset
 * makes the first one current and stream moves to the next, each time calling initGrid so the
 * subclass refreshes its cached fields. Files are gathered recursively and sorted by name before
 * construction.
 */
package MIRITO.util.external;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public abstract class StreamManager<U> implements ExtDataManager<U> {

	protected U[] grids;
	protected Iterator<U> it;
	protected U grid;
	protected int rate;

	protected abstract void initGrid();

	public StreamManager(Integer rate) {
		this.rate = rate;
	}

	protected <W> void init(String path, ArrayList<W> grids, Class<W> clazz) throws IOException {
		ArrayList<File> files = new ArrayList<File>();

		listFilesForFolder(new File(path), files);

		// Names compare as strings, so grid10 sorts before grid2, and files in subfolders mix with
		// the rest by name alone.
		files.sort((Comparator<File>) (a, b) -> a.getName().compareTo(b.getName()));

		for (File file : files) {
			try {
				// Constructor failures, including an IOException wrapped in
				// InvocationTargetException, are printed and that file is skipped, so grids can be
				// shorter than the file list.
				grids.add(clazz.getConstructor(String.class).newInstance(file.getAbsolutePath()));
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	protected void init(String path, Double width, Double height, Double nodata, ArrayList<U> grids,
			Class<? extends U> clazz) throws IOException {
		ArrayList<File> files = new ArrayList<File>();

		listFilesForFolder(new File(path), files);

		files.sort((Comparator<File>) (a, b) -> a.getName().compareTo(b.getName()));

		for (File file : files) {
			try {
				grids.add(clazz
						.getConstructor(String.class, Double.class, Double.class, Double.class)
						.newInstance(file.getAbsolutePath(), width, height, nodata));
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * hasNext turns false after the last element but next wraps around, so with 3 grids successive
	 * calls return elements 0, 1, 2, 0, 1.
	 */
	public Iterator<U> iterator() {
		return new Iterator<U>() {
			private int ctr = 0;

			@Override
			public boolean hasNext() {
				if (ctr < grids.length) {
					return true;
				}
				return false;
			}

			@Override
			public U next() {
				if (ctr < grids.length) {
					return grids[ctr++];
				}
				// wrap around to the first element
				ctr = 0;
				return grids[ctr++];
			}
		};
	}

	public void reset() {
		it = iterator();
		grid = it.next();
		initGrid();
	}

	public void stream() {
		grid = it.next();
		initGrid();
	}

	public U getData() {
		return grid;
	}

	public void listFilesForFolder(File folder, ArrayList<File> files) {
		// A path to a file loads every file in its folder, not only that one.
		if (!folder.isDirectory()) {
			folder = folder.getParentFile();
		}
		if (folder.listFiles() == null) {
			return;
		}
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry, files);
			} else if (!fileEntry.getName().equals(".DS_Store")) {
				files.add(fileEntry);
			}
		}
	}
}
