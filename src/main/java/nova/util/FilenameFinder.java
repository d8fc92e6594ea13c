package nova.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the names of the files with a given extension in a package, either from the class path
 * (a directory or a jar on it) or from a named jar file.  The names keep their extension.
 */
public class FilenameFinder {

	/**
	 * Names of the *.ext files in the class-path folder pkgPath (e.g. "plugins"), as found by the
	 * class loader; with recurse, files in its sub-folders are given as "sub/name.ext".
	 */
	public static ArrayList<String> getFilenameList(ClassLoader cl, String pkgPath, String ext, boolean recurse) 
			throws IOException {
		ArrayList<String> names = new ArrayList<>();
		// Every class-path root that holds the folder is listed, so the same name can appear more
		// than once.
		Enumeration<URL> urls = cl.getResources(pkgPath);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("jar".equals(url.getProtocol())) {
				JarURLConnection con = (JarURLConnection) url.openConnection();
				names.addAll(listJar(con.getJarFile(), pkgPath, ext, recurse));
			} else {
				try { listDir(new File(url.toURI()), "", ext, recurse, names);
				} catch (URISyntaxException | IllegalArgumentException e) {
					// For a URL that is not a valid URI, only "%20" is decoded from the path.
					listDir(new File(url.getPath().replaceAll("%20", " ")), "", ext, recurse, names);
				}
			}
		}
		return names;
	}

	/** Names of the entries of the jar file jarPath lying directly in pkgPath and ending in .ext */
	public static ArrayList<String> getListFromJar(String jarPath, String pkgPath, String ext) throws Exception {
		try (JarFile jar = new JarFile(jarPath)) {
			return listJar(jar, pkgPath, ext, false);
		}
	}

	private static ArrayList<String> listJar(JarFile jar, String pkgPath, String ext, boolean recurse) {
		ArrayList<String> names = new ArrayList<>();
		// The trailing slash keeps "plugins" from matching entries under "pluginsX/".
		String prefix = pkgPath.endsWith("/") ? pkgPath : pkgPath + "/";
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			String name = entry.getName();
			// The extension is matched with its dot and is case-sensitive.
			if (entry.isDirectory() || !name.startsWith(prefix) || !name.endsWith("." + ext)) continue;
			name = name.substring(prefix.length());
			// Without recurse, entries in sub-folders are dropped.
			if (!recurse && name.indexOf('/') >= 0) continue;
			names.add(name);
		}
		return names;
	}

	private static void listDir(File dir, String sub, String ext, boolean recurse, ArrayList<String> names) {
		File[] files = dir.listFiles();
		// listFiles gives null for a path that is not a readable directory. Nothing is added then.
		if (files == null) return;
		for (File f: files) {
			if (f.isDirectory()) {
				// Sub-folder names are joined with "/" whatever the platform separator.
				if (recurse) listDir(f, sub + f.getName() + "/", ext, true, names);
			} else if (f.getName().endsWith("." + ext)) {
				names.add(sub + f.getName());
			}
		}
	}
}
