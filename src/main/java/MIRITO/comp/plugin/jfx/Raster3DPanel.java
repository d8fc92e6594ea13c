/*
 * Shows a raster as a rows x cols x planes block of equal-sized cubes in a 3D scene, each cube
 * colored by an index. The constructor sizes the parent pane and camera from the grid dimensions.
 * init rebuilds the cube grid and the id-to-cell map. updateData later recolors cubes by id on the
 * FX thread. The bucket map is cleared on init and handed out through getInitBucket.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.Plugin;
import MIRITO.comp.plugin.jfx.util.RasterPane;
import MIRITO.display.JNSFXPanelFX;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.scene.paint.Color;
import javafx.scene.shape.Box;

public class Raster3DPanel extends ThreeDPane implements RasterPane {

  private Color[] colors; // colors of cube cells
  private double scale = 1; // scaling for allowing fractional color indexes
  private HashMap<String, AgentCellNetPane.Cell3D> idToCell = new HashMap<>();
  private HashMap<String, Double> bucket = new HashMap<>();

  // single plane raster
  public Raster3DPanel(StringExpression title, int rows, int cols,
    double unit, String[] colorSpec, boolean tooltip, boolean randomColor, 
    String caption, int seqNo, int levNo)
  {
    // A single-plane raster is the general case with planes fixed at 1.
    this(title, rows, cols, 1, unit, colorSpec, tooltip, randomColor, caption, seqNo, levNo);
  }    
  
  public Raster3DPanel(StringExpression title,
    int rows, int cols, int planes, double unit, 
    String[] colorSpec, boolean tooltip, boolean randomColor, 
    String caption, int seqNo, int levNo)
  {
    // The pane is twice the grid's footprint; for example, 10 columns of unit 5 give a width of
    // 100.
    super(title, caption,
      rows, cols, planes, unit, 
      (int) (2 * cols * unit),
      (int) (2 * rows * unit), seqNo, levNo);
    
    colors = stringToColor(colorSpec);
    this.tooltip = tooltip;
    this.randomColor = randomColor;
    this.caption = caption;
    // The camera starts back along negative z in proportion to the rows; for example, 10 rows of
    // unit 5 give -125.
    cameraInitialDistance = -2.5 * rows * unit;
    axisLength = 2 * rows * unit;
    // Keeps the JavaFX runtime alive after its last window closes, so the panel can be shown
    // again.
    Platform.setImplicitExit(false);
  }
  @Override
  public void initFX()
  {
    // The parent's FX setup is wrapped in a Synch and scheduled rather than called directly.
    new JNSFXPanelFX.Synch(() -> super.initFX()).schedule();
  }
   
  @Override
  public void init() 
  {
    // Both maps are emptied first, so they hold only this build's cells.
    idToCell.clear();    
    bucket.clear();
    buildCubes();
  }

  @Override
  public void reset() {
  }

  @Override
  public Map<String, Double> getInitBucket() {
    return bucket;
  }

  @Override
  public Color[] getCColors() {
    return colors;
  }

  @Override
  public Map<String, AgentCellNetPane.Cell3D> getIdToCell3D() {
    return idToCell;
  }

  @Override
  public double getScale() {
    return scale;
  }

  @Override
  public void setScale(double scale) {
    this.scale = scale;
  }

 // hand the color update over to the FX thread
  @Override
  public void updateData(Collection<Plugin.CellPair> cellPairs) 
  {
    // The runnable later reads this copy on the FX thread, not the caller's collection.
    ArrayList<Plugin.CellPair> cellPairList = new ArrayList<>(cellPairs);
    Runnable update = () -> {
      AgentCellNetPane.Cell3D cube;
      for (Plugin.CellPair pair : cellPairList) {
        cube = idToCell.get(pair.id);
        // Every pair id must be one that buildCubes created, since the lookup result is used
        // without a check.
        cube.setColorIdx(pair.val);
      }
    };
    
    Clock.scheduleFX(update);
  }

// build a rows x cols x planes grid of cubes centered on the origin
  private void buildCubes() 
  {
    double unit = this.unit; // length of edge
    // The offsets center the grid on the origin; for example, 3 columns give an offset of 1, so x
    // runs from -unit to +unit.
    double scale = (double) (cols - 1) / 2.0;
    double scaleY = (double) (rows - 1) / 2.0;
    double scaleZ = (double) (planes - 1) / 2.0;

    // Creating a grid of boxes
    Box[][][] box = new Box[rows][cols][planes];
    ArrayList<Box> boxes = new ArrayList<>();
    AgentCellNetPane.Cell3D cell;
    String id;
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        for (int k = 0; k < planes; k++) {
          box[i][j][k] = new Box(unit, unit, unit);
          box[i][j][k].setTranslateX((j - scale) * unit);
          box[i][j][k].setTranslateY((i - scaleY) * unit);
          box[i][j][k].setTranslateZ((k - scaleZ) * unit);
          id = idMaker(i, j, k);
          cell = new AgentCellNetPane.Cell3D(box[i][j][k], id, 0);
          cell.alpha = 1;
          idToCell.put(id, cell);
          boxes.add(box[i][j][k]);
        }
      }
    }
    // All boxes are added in a single call after the loop.
    cubeGroup.getChildren().addAll(boxes);
    world.getChildren().addAll(cubeGroup);
  }
  
  @Override
  protected boolean isUseCell() {
    return false;
  }

  @Override
  protected boolean isUseAgent() {
    return false;
  }

}
