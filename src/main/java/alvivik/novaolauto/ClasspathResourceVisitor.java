/*
 * Mirrors a directory tree into a target directory during a walk: each directory is recreated
 * under the target before its entries are visited, then each file is copied to the same relative
 * path, replacing any existing file.
 */
package alvivik.novaolauto;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies a resource tree from the classpath, overwriting existing files.
 */
final class ClasspathResourceVisitor extends SimpleFileVisitor<Path>
{    
	private Path targetDir;
	private Path sourceDir;

	ClasspathResourceVisitor(AlvivikAuto obj, Path targetDir, Path sourceDir) {
		this.targetDir = targetDir;
		this.sourceDir = sourceDir;
	}
	
    @Override
    public final FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		
	    // The walk's root relativizes to an empty path, so the target itself is created; passing a
	    // string lets the target resolve paths from another file system.
	    Files.createDirectories(targetDir.resolve(sourceDir.relativize(dir).toString()));
	    return FileVisitResult.CONTINUE;
    }
    
    @Override
    public final FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		
		Files.copy(file, targetDir.resolve(sourceDir.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
		return FileVisitResult.CONTINUE;
	}

}
