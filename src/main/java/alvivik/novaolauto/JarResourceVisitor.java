package alvivik.novaolauto;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies a resource tree read from inside the jar, using string offsets of the source root.
 */
final class JarResourceVisitor extends SimpleFileVisitor<Path>
{    
    /**
     * Length of the source root path; a directory of exactly this length is the root itself.
     */
    private int rootLength;
    /**
     * Start of the part below the root, skipping the separator that follows it.
     */
    private int prefixStart;
    private Path targetRoot;

	JarResourceVisitor(AlvivikAuto obj, int rootLength, int prefixStart, Path targetRoot) {
		this.rootLength = rootLength;
		this.prefixStart = prefixStart;
		this.targetRoot = targetRoot;
	}

    @Override
	public final FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    	
    	String pathString = file.toString();
    	// Remove the leading slash if there is one
    	if (pathString.startsWith("/")){
    		pathString = pathString.substring(1);
    	}
        String relativePath = pathString.substring(prefixStart);
        
		// Existing target files make this copy throw, which stops the walk.
		Files.copy(file, targetRoot.resolve(relativePath));
		return FileVisitResult.CONTINUE;
	}

    @Override
    public final FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException 
    {	
    	String pathString = dir.toString();
    	// Remove the leading slash if there is one
    	if (pathString.startsWith("/")){
    		pathString = pathString.substring(1);
    	}
        // Remove the trailing slash if there is one
    	if (pathString.endsWith("/")){
    		pathString = pathString.substring(0,pathString.length()-1);
    	}			    		
        // The root maps to the target itself; every other directory maps to its name below the
        // root.
        String relativePath = pathString.length()==rootLength ? "" : pathString.substring(prefixStart);
        
    	// createDirectories does nothing for folders that already exist.
    	Files.createDirectories(targetRoot.resolve(relativePath));
    	return FileVisitResult.CONTINUE;
    }
}
