package MIRITO.comp.plugin.jfx.util;

/**
 * Marks a panel whose size the display host must not change freely: the host resizes it only
 * horizontally, and only when isHorizontalResizable() says so.
 */
public interface FixedSize {
	/**
	 * False keeps the panel at its own size in both directions.
	 */
	boolean isHorizontalResizable();
}
