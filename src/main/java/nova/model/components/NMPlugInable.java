package nova.model.components;

/**
 * Marker interface for plug-in components. It is an easy way to run checks like {@code obj instanceof NMPlugInable}.
 */
public interface NMPlugInable
{
}
