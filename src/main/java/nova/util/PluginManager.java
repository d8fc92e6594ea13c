package nova.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nova.MainApp;
import nova.auth.FeatureControl;
import nova.view.PropertyPaneController;
import nova.view.components.NVPinnedPlugIn;
import nova.view.components.NVPlugIn;
import nova.view.properties.PropertyController;

/**
 * Locates plugin classes from a jaxb.index listing and keeps one bundle per plugin, keyed by the
 * class name without any leading NM.
 */
public  class PluginManager {
	public static final String WINROOT = "C:/Program Files/Nova/";
	public static final String WINROOT1 = "C:/Program Files (x86)/Nova/";
	// use Nova3LDesktop.jar for basic users
	public static final String pluginJar = "Nova3" + ((MainApp.level == FeatureControl.Level.Basic)? "L": "") + "Desktop.jar";
	public static final String[] pluginPackages = {"plugins"};
	public static final String APPROOT = MainApp.class.getProtectionDomain().getCodeSource().getLocation().getPath();

	public static class PluginClasses { // aka Panel Bundle
		public Class<?>  nvclass;   // NVpanel
		public Class<?>  nmclass;	// NMclass
		public Class<PropertyController<?>>  pcclass;
		public PropertyController<?> pc;	// allocated upon init
		/**
		 * Expects NM<cname> directly under root, while the NV class and property controller live
		 * in the lower-cased sub-package; any missing class aborts the whole bundle.
		 */
		public PluginClasses(String root, String cname) 
				throws ClassNotFoundException, InstantiationException, IllegalAccessException {
			String pkg = cname.toLowerCase();  // plugin package
			nmclass = Class.forName(String.format("%s.NM%s", root, cname));
			nvclass = Class.forName(String.format("%s.%s.NV%s", root, pkg, cname));
			pcclass = (Class<PropertyController<?>>) Class.forName(
					String.format("%s.%s.%sPropertyController", root, pkg, cname));
			// The controller is created here but stays uninitialised until initPropertyControllers
			// is given the pane.
			pc = pcclass.newInstance();
		}
	}
	private MainApp mainApp;
	private HashMap<String, PluginClasses> plugins = new HashMap<>();
	
	public PluginManager(MainApp mainApp) {
		this.mainApp = mainApp;
		initPlugins();
	}

	/**
	 * Finds the plugin classes automatically instead of from a
	 * maintained list.  We search by three means:
	 *  (1) a jaxb.index resource on the class path;
	 *  (2) a jaxb.index file, with the class files listed from the build path;
	 *  (3) the plugin jars in the plugin directory (the plugins.home
	 *      property, or else the install location).
	 *  
	 *  If (1) fails, we try (2) then (3).  Failures in (3) are ignored,
	 *  so nothing may be loaded.
	 */
	private void initPlugins() {
		
		for (String pp: pluginPackages) {
			/* load internal plug-ins (uninitialized, need the glyph pane) */
			String ppath = pp.replace('.', '/');
			ArrayList<String> names = new ArrayList<>();
			ArrayList<String> classnames = new ArrayList<>();
			BufferedReader in;
			String line;
			try {
				in = new BufferedReader(new InputStreamReader(MainApp.class.getClassLoader().getResourceAsStream(ppath+"/jaxb.index")));
				while (null != (line = in.readLine())) {
					classnames.add(line);
				}
				in.close();
				names.addAll(classnames);
				getPlugins(names,  ppath, classnames);
			} catch (NullPointerException | IOException e0) { 
				// maybe there is a file
				try {
					String file = getClass().getClassLoader().getResource(ppath + "/jaxb.index").getPath();
					// Resource URLs encode spaces as %20, which must be turned back into spaces
					// before the path can be opened as a file.
					file = file.replaceAll("%20", " ");
					File findex = new File(file);
					in = new BufferedReader(new FileReader(findex));
					while (null != (line = in.readLine())) {
						classnames.add(line);
					}
					in.close();
					// Here the index only filters; the candidates are the class files found under
					// the build path.
					names = FilenameFinder.getFilenameList(getClass().getClassLoader(), ppath, "class", false);
					getPlugins(names, ppath, classnames);
				} catch (NullPointerException | IOException e1) {
					// Both index reads failed, so classnames may be empty; with no index read,
					// getPlugins accepts any loadable plugin from the jars.
					if (classnames.isEmpty()) {
						classnames = null;
					}
					String root = System.getProperty("plugins.home");
					if (root == null) {
						root = MainApp.isWindows? WINROOT: 
							APPROOT != null? APPROOT + "/Contents/Java/" : "./";
					}
					try {
						names = FilenameFinder.getListFromJar(root + pluginJar, ppath, "class");
						getPlugins(names, ppath, classnames);
					} catch (Exception e) {
					}
					// Probes Plugins0.jar through Plugins8.jar; jars that are absent or unreadable
					// are skipped silently.
					for (int j=0; j<9; j++) {
						try {
							names = FilenameFinder.getListFromJar(root + "Plugins" + j + ".jar", ppath, "class");
							getPlugins(names, ppath, classnames);
						} catch (Exception eb) {
						}
					}
				}
			}
		} // next pp		
	}
		
	/**
	 * Names that are not in the index (when one was read), or that cannot be loaded, are dropped; a later bundle with
	 * the same key replaces the earlier one.
	 */
	private void getPlugins(ArrayList<String> names, String ppath, ArrayList<String> classnames) {
		for (String cname: names) {
			try {
				if (cname.endsWith(".class")) {
					cname = cname.substring(0, cname.length()-6);
				}
				if (classnames != null && !classnames.contains(cname)) {
					continue;  // not listed in the index
				}
				// in the NM/NV/PC files, we allow for plugins to have a prefix NM
				// but the rest of the names are good.  Hence, here we look for
				// class XXX and not class NMXXX
				if (cname.startsWith("NM")) {
					// "NMTank" becomes "Tank", so PluginClasses looks for NMTank, tank.NVTank and
					// tank.TankPropertyController.
					cname = cname.substring(2);
				}
				PluginClasses bundle = new PluginClasses(ppath, cname);
				plugins.put(cname, bundle);
			} catch (ClassNotFoundException 
					| InstantiationException 
					| IllegalAccessException 
					e2) {
				// skip classes that cannot be loaded
			} // end catch
		}
	}
	
	/**
	 * Returns the live map, so callers' changes affect this manager.
	 */
	public Map<String, PluginClasses> getPlugins() {
		return this.plugins;
	}
	
	public PropertyController getController(NVPlugIn nvp) {
		PluginClasses bundle = plugins.get(nvp.getMyType());
		if (bundle == null) {
			return null;
		}
		return bundle.pc;
	}

	public PropertyController getController(NVPinnedPlugIn nvpi) {
		PluginClasses bundle = plugins.get(nvpi.getMyType());
		if (bundle == null) {
			return null;
		}
		return bundle.pc;
	}

	public Class<?> getNVClass(String string) {
		PluginClasses bundle = plugins.get(string);
		if (bundle == null) {
			return null;
		}
		return bundle.nvclass;
	}
	
	/**
	 * Must run before the controllers returned by getController are used.
	 */
	public void initPropertyControllers(PropertyPaneController app) {
		for (PluginClasses bundle: plugins.values()) {
			bundle.pc.init(app, mainApp);
		}
	}
	

}
