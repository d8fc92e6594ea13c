/*
 * Unchecked exception that needs no throws clause and can optionally wrap a cause.
 */
package MIRITO.util;

@SuppressWarnings("serial")
public class NSQuitException extends RuntimeException
{
	public NSQuitException() {}
	public NSQuitException(Throwable e) {super(e);}
}
