package MIRITO.util;

/**
 * Holds a single wrapped value.
 *
 * @param <T> type of the wrapped value
 */
public class Kwote<T>
{
	private T content;
	
	public Kwote(T content)
	{
		this.content = content;
	}
	
	public T getContent()
	{
		return content;
	}
}
