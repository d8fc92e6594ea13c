package alvivik.novaolauto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nova.MainApp;
import nova.model.components.NMBarChart;
import nova.model.components.NMComponent;
import nova.model.components.NMGraph;
import nova.model.components.NMHeadless;
import nova.model.components.NMParamSet.NMParam;
import nova.model.components.NMPlugIn;
import nova.model.components.NMScatterChart;
import nova.model.components.NMSlider;
import nova.model.components.NMTable;
import nova.model.components.NMToggle;
import nova.project.NMCapsule;
import nova.project.NMProject;
import nova.project.WebParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates the web interface files (HTML, JSON and script) of a project
 * from templates and the project's components.
 */
public final class AlvivikAuto
{
    private File outputRoot;
    private NMProject project;
    private String projectName;
    private MainApp mainApp;
    private File projectDir;
    private boolean minified;
    private boolean includeDoc;

    // Use this to determine if Nova was launched with a jar or from the classfiles
    private boolean runningFromJar = false;  

    private ClassLoader classLoader;

	private Path targetPath;

    private static String templatesDir = "alvivik/novaolauto/resources/templates";
    private static String [] commonDirs = {"alvivik/novaolauto/resources/common", "alvivik/novaolauto/resources/commonMin"};
    private static String [] pluginDirs = {"alvivik/novaolauto/nolplugins", "alvivik/novaolauto/nolpluginsMin"};
    
    private static String[][] copyPairs = {
        { "autolocal.css", "local.css"}
    };

    private static EnumMap<WebParams.WebRendering, String[] > renderingFiles;
    private static String [] bootTemplates = {
        "boot_template.html", "hot_template.html", "local.css"
    };
    
    private static String [] plainTemplates = {    	
        "local.css"
    };
    
    static {
        renderingFiles = new EnumMap<WebParams.WebRendering, String[]>(WebParams.WebRendering.class);
        renderingFiles.put(WebParams.WebRendering.Boot, bootTemplates);
        renderingFiles.put(WebParams.WebRendering.Plain, plainTemplates);
    }
    
    private String configMessage = "";

    private static String codeLocation = MainApp.class.getProtectionDomain().getCodeSource().getLocation().getPath();

    public AlvivikAuto(String name, MainApp mainApp, NMProject project, File outputRoot, boolean minified, Boolean includeDoc) 
    {
        this.projectName = name;
        this.mainApp = mainApp;
        this.project = project;
        this.outputRoot = outputRoot;
        this.minified = minified;
        this.includeDoc = includeDoc;


        classLoader = getClass().getClassLoader();

    	// Check to see if running from jar
        runningFromJar = codeLocation.endsWith(".jar");
        copyCommonResources();
    }
    
	/**
	 * Copies the commons resources and nolplugin base files to the common folder if it doesn't exist 
	 */
	private void copyCommonResources() {
		
		// Determine if we are using minified versions of the common and jquery resources
        String commonDir = commonDirs[minified ? 1 : 0];
        String pluginDir = pluginDirs[minified ? 1 : 0];

        // If common doesn't exist then copy over those resources including the plugin files
        File commonDirFile = new File(outputRoot, Paths.get("common").toString());
        // The whole common tree, plugins included, is copied only when the common folder is
        // missing, so a partly filled common folder is never completed or refreshed.
        if (!commonDirFile.exists()){
			try {
				// Create the common directory if it does not exist
				if (!commonDirFile.exists()){
					// mkdir creates only the last level, so outputRoot must already exist; the
					// result is not checked.
					commonDirFile.mkdir();
				}
		        
	 	        // Copy the common resources
	 	    	targetPath = new File(outputRoot.getAbsolutePath()+"/common/").toPath();
	 	        // The plugins are copied under common, so the common resources must be copied
	 	        // first for the later target to sit inside them.
	 	        copyResources(commonDir, targetPath);
	 	    	
	 	        // Copy the nolplugins
	 	        targetPath = new File(outputRoot.getAbsolutePath()+"/common/nolplugins/").toPath();
	 	        copyResources(pluginDir, targetPath);
			} catch (IOException|URISyntaxException e) {
				// Failures are only printed; the constructor still completes and generation goes
				// on without the common files.
				e.printStackTrace();
			}        
        }
	}

	/**
	 * Reads the resources from the jar file or the classpath and copies them to the new location.
	 *
	 * @param srcPathName the name of the folder whose content is copied
	 * @param targetPath the path to which the files are to be copied
	 * @throws IOException
	 */
	private void copyResources(String srcPathName, Path targetPath) throws IOException, URISyntaxException {
		
		Path sourcePath = null;
		
		FileSystem fileSystem = null;
    	
        // This lookup is used only on the classpath branch; there a missing resource gives null
        // and the later toURI call throws.
        URL sourceResource = classLoader.getResource(srcPathName);
        
		// Read from jar
        if (runningFromJar) {
        	CodeSource src = getClass().getProtectionDomain().getCodeSource();
            URL jar = src.getLocation();
            System.out.println("" + jar + " " + jar.getFile());
         	// The jar is opened as a zip file system from its own location; this needs the jar
         	// path to be a plain file path.
         	URL fileURL = new URL("jar:file:" + jar.getFile() + "!/" + srcPathName );
        	System.out.println("" + fileURL);
        		
			// Generate the source path from within the jar
			Map<String, String> env = new HashMap<>();
			env.put("create", "false");
			// With "create" set to false, opening fails rather than making a new archive, and a
			// second open of the same jar while one is open fails too.
			fileSystem = FileSystems.newFileSystem(fileURL.toURI(), env);
			sourcePath = fileSystem.getPath(srcPathName);			
        } else {
        	// Read from classpath
            sourcePath = Paths.get(sourceResource.toURI());
        }
 
        // Walk the directory tree looking for files to copy 
        final String sourceString = sourcePath.toString();
        // The root length lets the jar visitor strip the source prefix; adding one also skips the
        // separator, e.g. a root of 34 characters makes child names start at 35.
        final int fullPathLength = sourceString.length(); 
        final int prefixPathLength = fullPathLength + 1;
        
        if (runningFromJar) {
			Files.walkFileTree(sourcePath, new JarResourceVisitor(this, fullPathLength, prefixPathLength, targetPath));
			// The jar file system is closed only after a successful walk; an exception during the
			// walk leaves it open.
			fileSystem.close();
        } else {
			Files.walkFileTree(sourcePath, new ClasspathResourceVisitor(this, targetPath, sourcePath));
        }
		
	}

	/**
	 * Copies over the HTML auto template and corresponding local css to the project folder if it does not already exist
	 *
	 */
	private void copyAutoTemplates() {
    	
    	try {
           
    		FileSystem fileSystem = null;;
        	// When running from a jar, open the jar as a file system.
        	if (runningFromJar) {
            	CodeSource src = getClass().getProtectionDomain().getCodeSource();
                URL jar = src.getLocation();
             	URL fileURL = new URL("jar:file:" + jar.getFile() + "!/" + templatesDir );
        		
				// Generate the source path from within the jar
				Map<String, String> env = new HashMap<>();
				env.put("create", "false");
				fileSystem = FileSystems.newFileSystem(fileURL.toURI(), env);
        	} 
        	Path srcPath;

 	        // The loop runs once, over copyPairs[0] only; more entries in copyPairs are ignored
 	        // unless this bound changes.
 	        for(int i = 0; i <= 0; i++) {
 	            String resourcePath = templatesDir + "/" + copyPairs[i][0];
    	        // The destination takes the second name of the pair, so the auto stylesheet is
    	        // stored under the name the page expects.
    	        File destinationFile = new File(projectDir.getAbsolutePath(), copyPairs[i][1]);
    	        
    	        // Copy over the resource only if the destination file does not exist yet.
    	        if (!destinationFile.exists()) {

		            if (runningFromJar) {
				        srcPath = fileSystem.getPath(resourcePath);
		            } else {
		                URL srcUrl = classLoader.getResource(resourcePath);
		                srcPath = Paths.get(srcUrl.toURI());
		            }
		                    
 		            // Files.copy without options fails if the target appears between the exists
 		            // check and the copy.
 		            Files.copy(srcPath, Paths.get(destinationFile.getPath()));
    	        }
 	        }
            // The file system is closed only on the normal path; an exception before this leaves
            // it open.
            if (fileSystem != null){
            	fileSystem.close();
            }
		} catch (IOException|URISyntaxException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Creates the project folder, copies the templates and writes the JSON, HTML and script files,
	 * then returns the message from reading the webconfig, which is empty when no such file
	 * exists.
	 */
	public final String generate() {
        // Create project directory if it does not exist
        projectDir = new File(outputRoot, projectName);
        if (!projectDir.exists()){
    		// mkdir makes only one level, so outputRoot must already exist.
    		projectDir.mkdir();
        }

        // Generate the files needed to run the project.
        copyRenderingTemplates(project.getWebParams().getWebRendering());
        writeOutputs();
        return this.configMessage;
    }

    /**
     * Copies the template files of the given rendering type to projectDir
     * 
     * @param rendering the WebRendering type
     */
    private void copyRenderingTemplates(WebParams.WebRendering rendering) {
    	
    	// Auto rendering has no entry in renderingFiles, so it must be handled here; looking it up
    	// below would give null and the loop would throw.
    	if (rendering == WebParams.WebRendering.Auto){
    		copyAutoTemplates();
    		return;
    	}
    	
    	FileSystem fileSystem;
    	
    	try {
           
    		fileSystem = null;;
        	// When running from a jar, open the jar as a file system.
        	if (runningFromJar) {
            	CodeSource src = getClass().getProtectionDomain().getCodeSource();
                URL jar = src.getLocation();
             	URL jarURL = new URL("jar:file:" + jar.getFile() + "!/" + templatesDir );
        		
				// Generate the source path from within the jar
				Map<String, String> env = new HashMap<>();
				env.put("create", "false");
				fileSystem = FileSystems.newFileSystem(jarURL.toURI(), env);
        	} 

        	// Existing template files are left as they are, so edits made in the project folder
        	// survive later runs.
        	for (String fileName : AlvivikAuto.renderingFiles.get(rendering)) {
        		String resourcePath = templatesDir + "/" + fileName;
    	        File destinationFile = new File(projectDir.getAbsolutePath(), fileName);
    	        
    	        // Copy over the resource only if the destination file does not exist yet.
    	        if (!destinationFile.exists()) {

    	        	Path sourcePath;

		            if (runningFromJar) {
				        sourcePath = fileSystem.getPath(resourcePath);
		            } else {
		                URL srcUrl = classLoader.getResource(resourcePath);
		                sourcePath = Paths.get(srcUrl.toURI());
		            }
		                    
 		            Files.copy(sourcePath, Paths.get(destinationFile.getPath()));
    	        }
    		}        	
        	
            if (fileSystem != null){
            	fileSystem.close();
            }
		} catch (IOException|URISyntaxException e) {
			e.printStackTrace();
		}

    }

    
    private void writeOutputs() {
        // Create a map of all named components (or in the case of heteroSliders, the param itself)
        // This is in order to find the component necessary for the given specs
        ArrayList <NMSlider> sliders = new ArrayList <NMSlider>();
        ArrayList <NMToggle> toggles = new ArrayList <NMToggle>();
        ArrayList <NMGraph> graphs = new ArrayList <NMGraph>();
        ArrayList <NMTable> tables = new ArrayList <NMTable>();
        ArrayList <NMBarChart> barCharts = new ArrayList <NMBarChart>();
        ArrayList <NMScatterChart> scatterCharts = new ArrayList <NMScatterChart>();
        // For headless mode we don't need to be specific about kinds of components here.
        ArrayList <NMHeadless> headless = new ArrayList <NMHeadless>();
        ArrayList <NMPlugIn> plugIns = new ArrayList<>();
        
        ArrayList <NMParam> heteroSliders = new ArrayList<NMParam>();
        // Only params marked as sliders are kept; they go into the name map as the param itself.
        for (NMParam param : project.getCurrentParams().getParams()) {
            if (param.isSlider()) {
                heteroSliders.add(param);
            }
        }
        
        // For each capsule collect all the GUI components
        for (NMCapsule capsule : project.getCapsules()) {
            sliders.addAll(capsule.getComp(NMSlider.class));
            toggles.addAll(capsule.getComp(NMToggle.class));
            graphs.addAll(capsule.getComp(NMGraph.class));
            tables.addAll(capsule.getComp(NMTable.class));
            barCharts.addAll(capsule.getComp(NMBarChart.class));
            scatterCharts.addAll(capsule.getComp(NMScatterChart.class));
            plugIns.addAll(capsule.getComp(NMPlugIn.class));
            headless.addAll(capsule.getHeadless());
        }
        
        // Seed the map with the original sliders. This way, the heteroSliders can be treated just like another component.
        final HashMap<String, Object> namedComponents = new HashMap<String, Object>();
        // Later puts replace earlier ones with the same name, so sliders lose to toggles and so on
        // down the list, and heteroSliders and headless captions override all components.
        indexByName(sliders, namedComponents);
        indexByName(toggles, namedComponents);
        indexByName(graphs, namedComponents);
        indexByName(tables, namedComponents);
        indexByName(barCharts, namedComponents);
        indexByName(scatterCharts, namedComponents);
        indexByName(plugIns, namedComponents);
        for (NMParam param : heteroSliders) {
            namedComponents.put(param.getIdent(), param);
        }
        // For the GUI, headless components are indexed by their caption.
        for (NMHeadless component : headless) {
            namedComponents.put(component.getCaption(), component);
        }
        
        // Get the doc string if we were asked to include it
        String doc = null;
        if (includeDoc) {
            doc = project.getDoc();
            // getDoc is expected to return non-null; an empty doc is treated as no doc.
            if (doc.isEmpty()) {
                doc = null;
            }
        }
        
        SExpr<ControlBinding>.SExprList [] dispSpecs = loadLayout(namedComponents);

        boolean setFromFile;
        // Either a controls or a displays section with content makes the layout come from the
        // file; otherwise the grid layout is used.
        if (dispSpecs[0].children.size() != 0 || dispSpecs[1].children.size() != 0)
        	setFromFile = true;
        else
        	setFromFile = false;
        
        // The automatic generation classes only need to know what kinds of components exist in each capsule.
        final String boilerplate = setFromFile
                ? new WebLayoutWriter(
                        this.project, sliders, toggles, graphs, tables, barCharts, scatterCharts, headless, plugIns, heteroSliders, doc, dispSpecs).generate()
                    
                : new GridLayoutWriter(
                        this.project, sliders, toggles, graphs, tables, barCharts, scatterCharts, headless, plugIns, heteroSliders, doc
                ).generate();

        // Generate JSON representation of the project.
        final CapsuleScriptWriter caps = new CapsuleScriptWriter(mainApp, project);
        final String capsules = caps.generateJson();
        
        // Names for files
        final File capFile = new File(projectDir, projectName + ".json");
        try {
            // Generate and write the JSON file needed by the web interface.
            final PrintWriter j = new PrintWriter(new BufferedWriter(new FileWriter(capFile)));
            j.write(capsules);
            j.write(boilerplate);
            j.close();

            // Generate and write the HTML file needed by the web interface.
            final String html = new HtmlPageBuilder2(this.projectName, 
            										graphs, tables, scatterCharts, barCharts, toggles, headless, plugIns, 
            										minified, project.getWebParams().getWebRendering()).getHtml();

            // If rendering type is "Auto", write html to index.html. Otherwise, write to the first free name of index.html and "index_xx.html" 
            File htmlFile = new File(projectDir, "index.html");

            // For non-Auto rendering, an existing index.html is never overwritten; the next free
            // name is taken, e.g. index_01.html, then index_02.html.
            int fileCount=1;
            if (project.getWebParams().getWebRendering() != WebParams.WebRendering.Auto){
            	while (htmlFile.exists()){
            		// The two-digit format pads only to two places; past 99 the names get longer,
            		// such as index_100.html.
            		htmlFile = new File (projectDir, String.format("index_%02d.html", fileCount++));
            	}
            }

            final PrintWriter h = new PrintWriter(new BufferedWriter(new FileWriter(htmlFile.getPath())));
            h.write(html);
            h.close();

            // Generate script JS file
            final String javascript = caps.generateScript();
            final File jsFile = new File(projectDir, projectName + ".js");
            final PrintWriter scriptJS = new PrintWriter(new BufferedWriter(new FileWriter(jsFile.getPath())));
            scriptJS.write(javascript);
            scriptJS.close();            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
       
    }

    // All of nova's named GUI components implement NMComponent. Sliders, though, are special.
    // In the case of heteroSliders, we use the NMParam itself, since the "slider" is only metadata.
    private static void indexByName(final Collection<? extends NMComponent<?>> comps, HashMap<String, Object> namedComponents) {
        for (final NMComponent<?> comp : comps) {
            // A component with the same name as an earlier one replaces it in the map.
            namedComponents.put(comp.getName(), comp);
        }
    }


     // Load display specifications from .webconfig file. 
    private SExpr<ControlBinding>.SExprList [] loadLayout(HashMap<String, Object> namedComponents) {
                
        // The config name comes from the project name with the last ".nmd" dropped, e.g. model.nmd
        // gives model.webconfig.
        String nmd = mainApp.getProjectName();
        int dotArg = nmd.lastIndexOf(".nmd");
        if (dotArg >= 0){
            nmd= nmd.substring(0, dotArg);
        }
        nmd += ".webconfig";
        // The file is looked up in the working directory, not beside the project.
        String dir = System.getProperty("user.dir");
        final File dFile = new File(dir, nmd);
        
        SExpr<ControlBinding>.SExprList root[] = null;
        SExpr.SExprList controlRoot, displayRoot;
        controlRoot = new SExpr().new SExprList();
        displayRoot = new SExpr().new SExprList();

       //get the file first. 
       BufferedReader reader;
       boolean controlsFound = true;
       boolean displaysFound = true;
       JSONObject obj, control, display;
       control = display = null;
 
       try { //validate JSON format

           // The reader is not closed if readLine throws, because close is outside a finally
           // block.
           reader = new BufferedReader(new FileReader(dFile));
            StringBuffer sb = new StringBuffer();
            
            String inputLine = "";
            while((inputLine = reader.readLine()) != null) {
                sb.append(inputLine).append("\n");
            }

            // close stream
            reader.close();
            inputLine = sb.toString();
            // Text before the first brace is dropped, so a leading comment or header line does not
            // break JSON parsing.
            int braceStart = inputLine.indexOf("{");
            if (braceStart >= 0)
            	inputLine = inputLine.substring(braceStart);
            obj = new JSONObject(inputLine);
        try {
    	   control = obj.getJSONObject("controls");
        } catch (JSONException e) {
        	// A missing section is not an error; it only leaves that list empty.
        	controlsFound = false;
        }
        if (controlsFound){
    	   parseLayoutObject(control, controlRoot, "row", namedComponents);
        }
    		  
        try {
    	   display = obj.getJSONObject("displays");
        } catch (JSONException e) {
        	displaysFound = false;
        }
        if (displaysFound){
    	   parseLayoutObject(display, displayRoot, "row", namedComponents);
        }
    	
       } catch (FileNotFoundException ex) {
// The default message, in this case, is that no config file has been found. Set it to an empty string.
    	   this.configMessage = "";
    	   controlRoot.children.clear();
    	   displayRoot.children.clear();
    	   root = new SExpr.SExprList[2];
    	   root[0] = controlRoot;
    	   root[1] = displayRoot;
           return root; // Exit without adding specs
        } catch (IOException ex) {
        	this.configMessage = "Error opening webconfig file; default settings used.";
     	   controlRoot.children.clear();
    	   displayRoot.children.clear();
    	   root = new SExpr.SExprList[2];
    	   root[0] = controlRoot;
    	   root[1] = displayRoot;
           return root; // Exit without adding specs
        }
        catch (RuntimeException e) {
     	   this.configMessage = String.format("Attempted to use settings in %s.\nError: %s;\n default settings used.\n", dFile.getName(), e.getMessage());
     	   controlRoot.children.clear();
     	   displayRoot.children.clear();
     	   root = new SExpr.SExprList[2];
     	   root[0] = controlRoot;
     	   root[1] = displayRoot;
     	   return root;
        }    	

        // When both sections are missing the file is still counted as read, but the lists stay
        // empty and the grid layout is used.
        if (controlsFound == true || displaysFound == true){
        	this.configMessage = String.format("Used settings in %s.", dFile.getName());
        }
        else{
        	this.configMessage = String.format("Something's wrong here.. No specs were found.\nPlease check your headers.");
        }
        root = new SExpr.SExprList[2];
        root[0] = controlRoot;
        root[1] = displayRoot;
    	return root;    	
    }

    
    /**
     * Reads keys prefix0 to prefix99 in order and skips gaps, so keys with index 100 or more and
     * any other keys are ignored.
     */
    private void parseLayoutObject(JSONObject obj, SExpr<ControlBinding>.SExprList root, String prefix, HashMap<String, Object> namedComponents) throws JSONException, RuntimeException{
        
        SExpr.SExprList expr;

        for (int i = 0; i < 100; i++) {

            String key = prefix + i;
            Object ch;
            try {
                ch = obj.get(key);
            } catch (JSONException e) {
                // Key not found; move on
                continue;
            }
            if (ch instanceof JSONObject) {
                expr= new SExpr().new SExprList();
                // Nested objects alternate between row and col keys at each level.
                parseLayoutObject((JSONObject) ch, expr, (prefix.equals("row")) ? "col" : "row", namedComponents);
                root.add(expr);
            } else if (ch instanceof JSONArray) {
                parseLayoutArray((JSONArray) ch, root, namedComponents);
            } else {
                // Values that are neither objects nor arrays abort the whole layout.
                throw new RuntimeException("Malformed Expression in webconfig file");
            }
        }
    }
    
    // Adds a list of the components named in the array; array elements may be objects carrying extra attributes.
    private void parseLayoutArray(JSONArray array, SExpr<ControlBinding>.SExprList srcRoot, HashMap<String, Object> namedComponents) {
        
    	SExpr.SExprList lhs;
        lhs = new SExpr().new SExprList();
        srcRoot.add(lhs);
        
        
        for (int i = 0; i < array.length(); i++) {
            Object obj = array.get(i);
            String componentName;
            Object component;
            ControlBinding childBinding;
            JSONObject nextObj;
            if (obj instanceof String) {
                componentName = (String) obj;
                // A name not in the map still gets a binding, with a null value.
                component = namedComponents.get(componentName);
                lhs.addValue(new ControlBinding(componentName, component));
            } 
            // if there are attributes included in the JSON object, iterate over them and add them to the ControlBinding.
            else if (obj instanceof JSONObject) {
                nextObj = (JSONObject) obj;
                // An object entry must have an "id" string, or getString throws and the layout is
                // dropped.
                componentName = nextObj.getString("id");
                component = namedComponents.get(componentName);
                childBinding = new ControlBinding(componentName, component);
                Iterator it = nextObj.keys();
                while (it.hasNext()) {
                    String next = (String)it.next();
                    if (!next.equals("id")) {
                        // Attribute values of any JSON type are stored as their string form.
                        String val = nextObj.get(next).toString();
                        childBinding.setAttribute(next, val);
                    }
                }
                lhs.addValue(childBinding);
            }
            else {
                throw new RuntimeException("Malformed Expression in webconfig file");
            }
            
        }
    }
    
    
    // SExpression base class
    public static class SExpr<T> 
    {
        public SExprType type;
        
        public final class SExprList extends SExpr<T> {
            public ArrayList<SExpr<T>> children;
            public SExprList() {
                this.children = new ArrayList<SExpr<T>>();
                this.type = SExprType.List;
            }
            
            public final void add(final SExpr<T> c) {
                this.children.add(c);
            }
            
            public final void addValue(final T value) {
            	SExprAtom a = new SExprAtom(value);
                this.children.add(a);
            }
            
            public final int size() {
                return this.children.size();
            }
            
            public final void clear() {
                this.children.clear();
            }
            
            @Override
            public final String toString() {
                return this.children.toString();
            }
        }
        
        public final class SExprAtom extends SExpr<T> 
        {
            public T value;
            public SExprAtom(final T value) {
                this.type = SExprType.Atom;
                this.value = value;
            }
            
            @Override
            public final String toString() {
                // The atom's value must be non-null here, or toString throws.
                return this.value.toString();
            }
        }
        
        public enum SExprType {
            Atom, List
        }
    }
    
    /**
     * Ties a name from the webconfig to the component found for it, plus any extra attributes.
     */
    public final class ControlBinding 
    {
        public HashMap<String, String> attributes;
        private String name;
        public Object value;
        
        public ControlBinding(final String name, final Object value) {
        	attributes = new HashMap<String, String>();
            this.name = name;
            this.value = value;
        }
        
        public final void setAttribute(final String key, final String val) {
            this.attributes.put(key, val);
        }
        
        @Override
        public final String toString() {
            return String.format("<%s/%s: %s>", this.name, this.value, this.attributes);
        }
    } 
    
    public final class SpecException extends Exception 
    {
        private SpecException(final String msg) {
            super(msg);
        }
    }

}
