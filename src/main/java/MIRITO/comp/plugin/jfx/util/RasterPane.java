package MIRITO.comp.plugin.jfx.util;

import MIRITO.comp.Plugin;
import MIRITO.display.JNCanvasPanel;

import java.util.Collection;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * What PL_Raster and PL_Raster3D ask of a raster panel (square, hexagonal or cubic).
 */
public interface RasterPane extends JNCanvasPanel {

	void initFX();

	void reset();

	void setScale(double scale);

	double getScale();

	/** Cell id to value, as set by the user on an interactive raster. */
	Map<String, Double> getInitBucket();

	void updateData(Collection<Plugin.CellPair> data);

	Color[] getCColors();

	boolean doToolTip();
}
