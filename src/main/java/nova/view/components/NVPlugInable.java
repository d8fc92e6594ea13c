package nova.view.components;

/**
 * Marker interface for plug-in views.
 *
 */
public interface NVPlugInable {}
