package alvivik.novaolauto;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Internal minifier for JavaScript files.
 */

public class JsMinifier {
	private static Logger LOGGER = Logger.getLogger(JsMinifier.class.getName());
	private static void minifyAlvivikJs() {
	    try{
	        // These paths are relative to the process working directory.
	        String inputFile = "./root/common/AlviVik/alvivik.js";
	        String outputFile = "./root/common/AlviVik/alvivik.min.js";
	        CompressorOptions options = new CompressorOptions();
	        compressFile(inputFile, outputFile, options);
	    } catch (Exception e) {
	    	LOGGER.log(Level.SEVERE, e.getMessage(), e);
	    }
	}

	/**
	 * Converts one file using the specified options.
	 *
	 * @param inputFile File to be compressed.
	 * @param outputFile Output file.
	 * @param options Compression options.
	 * @throws IOException
	 */
	private static void compressFile( String inputFile, String outputFile, CompressorOptions options)
					throws IOException
	{
	    Reader in = null;
	    Writer out = null;
	
	    try
	    {
	        in =
	            new InputStreamReader(new FileInputStream(inputFile), options.charset);
	        // The compressor reads and parses the whole input here, which is why the reader can be
	        // closed before the output file is opened. That lets the output path be the same file.
	        JavaScriptCompressor compressor = new JavaScriptCompressor(in, new ScriptErrorReporter());
	
	        // Close the input stream before opening the output stream.
	        in.close();
	        in = null;
	
	        out = new OutputStreamWriter(new FileOutputStream(outputFile), options.charset);
	
	        // The trailing flags are passed as false regardless of the verbose, preserveSemicolons
	        // and disableOptimizations fields.
	        compressor.compress(out, options.lineBreak, options.munge, false, false,
	                            false);
	    }
	    finally
	    {
	        // The reader is nulled after its normal close, so this only closes it when
	        // construction of the compressor threw.
	        if ( in != null ) // only happens if something throws an exception
	        {
	            in.close();
	        }
	
	        if ( out != null )
	        {
	            out.close();
	        }
	    }
	}
	
	/**
	 * Options that control the compression.
	 */
	public static final class CompressorOptions
	{
	    /** Character set. */
	    public String charset;
	    
	    /** Insert a line break after the specified column number. */
	    public int lineBreak;
	
	    /** Perform obfuscation. */
	    public boolean munge;
	
	    /** Report possible errors. */
	    public boolean verbose;
	
	    /** Preserve all semicolons. */
	    public boolean preserveSemicolons;
	
	    /** Disable all micro optimizations. */
	    public boolean disableOptimizations;
	    
	    public CompressorOptions(){
	    	charset = "UTF-8";
	    	// A value of -1 means no line breaks are inserted.
	    	this.lineBreak = -1;
	    	this.munge = true;
	    	this.verbose = false;
	    	this.preserveSemicolons = false;
	    	this.disableOptimizations = false;
	    }
	}
	
	/**
	 * Error reporter that simply logs the values.
	 */
	static final class ScriptErrorReporter implements ErrorReporter
	{
	  public final void warning( String message, String sourceName, int line, String lineSource,
	                             int lineOffset )
	  {
	    if (line < 0)
	    {
	    	LOGGER.log(Level.WARNING, message);
	    }
	    else
	    {
	    	LOGGER.log(Level.WARNING, (line + ":" + lineOffset + ":" + message) );
	    }
	  }
	
	  public final void error( String message, String sourceName, int line, String lineSource,
	                           int lineOffset )
	  {
	    if (line < 0)
	    {
		    LOGGER.log(Level.SEVERE, message);
	    }
	    else
	    {
		    LOGGER.log(Level.SEVERE, (line + ":" + lineOffset + ":" + message) );
	    }
	  }
	
	  /**
	   * The error is logged first, and the returned exception is then thrown by the caller, which
	   * aborts compression.
	   */
	  public final EvaluatorException runtimeError( String message, String sourceName, int line,
	                                                String lineSource, int lineOffset )
	  {
	    error(message, sourceName, line, lineSource, lineOffset);
	    return new EvaluatorException(message);
	  }
	}
}
