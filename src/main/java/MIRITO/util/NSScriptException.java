/*
 * Unchecked exception carrying either a header and message, or a cause plus optional component and
 * capsule names.
 */
package MIRITO.util;

public class NSScriptException extends RuntimeException {
	public String header;
	
	public String component;
	public String capsule;
	
	public NSScriptException(String header, String msg) {
		super(msg);
		this.header = header;
	}
	

	
	public NSScriptException(Throwable cause, String... names) {
		super(cause);
		if (names.length > 0) component = names[0];
		if (names.length > 1) capsule = names[1];
	}
	
}
