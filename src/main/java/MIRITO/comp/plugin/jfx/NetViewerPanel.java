/*
 * Draws a network of nodes and weighted links over a grid of fixed-size cells in JavaFX. The
 * constructor records settings and parses an optional comma-separated list of per-node
 * coordinates. initFX then builds the scene on the FX thread: a grid, an arrow canvas and, with
 * mapping, a background image. reset fills the grid with NetNode objects. Links are registered
 * with addConnexion, which needs both end nodes to exist, so reset must have run first.
 * updateNodes and updateLinks later redraw nodes and arrows on the FX thread through the shared
 * canvas graphics context held in graphics.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.plugin.jfx.util.ArrowMaker;
import MIRITO.display.JNSFXPanelFX;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class NetViewerPanel extends AgentCellNetPane implements AgentCellNetPane.NetPanel {

    public static final double MAXLW = 4;
    private GridPane grid;

    private Canvas arrowCanvas;

    private ImageView imageView;

    private GraphicsContext graphics;

    private double scale = 1;
    private double locol = 0;
    private double maxWt;
    private double maxLw;
    private boolean sizing;
    private double radius;
    private boolean mapping;
    private boolean tooltip;
    private boolean fullConnect;
    private String fixedMarker;
    private String initString;
    private String imageURL;
    /**
     * Coordinate tokens from initString, one per node id in order; null when initString is null or
     * empty, which also turns mapping off.
     */
    private String[] ids;
    private int count;

    private Color[] colors;
    private Color background;
    private Color linkColor;
    private boolean useNode;

    /**
     * Node id to node, rebuilt by each init; addConnexion looks up both ends of a link here.
     */
    public HashMap<Integer, NetNode> idToNNode = new HashMap<>();

    /**
     * Every link added since the last init, redrawn in insertion order by updateLinks and
     * updateNodes.
     */
    private Vector<ArrowMaker> arrows = new Vector<>();

    /**
     * Creates a panel showing nodes laid out on a grid and the links between them.
     *
     * @param name name used to create the property
     * @param rows number of lines
     * @param cols and columns
     * @param unit visual size of the cell
     * @param count number of expected cells
     * @param linkColorName  default link color name
     * @param colorNames available colors for cells
     * @param backgroundColorName name
     * @param radius visual size of the marker
     * @param tooltip  mouse over show a tool tip
     * @param initString predefined coordinates for each cell
     * @param caption text displayed on a top
     * @param imageURL background image file
     * @param useNode create nodes with an initial color
     */
    public NetViewerPanel(StringExpression name, int rows, int cols, int unit, double maxWt, String linkColorName, String[] colorNames, String fixedMarker,
                          String backgroundColorName, boolean sizing, double radius, boolean tooltip, boolean mappingRequested,
                          int count, String initString, String caption, String imageURL, boolean fullConnect, boolean useNode,
                          Integer seqNo, Integer levNo){
        // The width is cols*unit and the height rows*unit, e.g. 3 rows, 4 columns and unit 20 give
        // a width of 80 and a height of 60.
        super(name,caption,rows,cols,unit, cols*unit,rows*unit,seqNo,levNo);
        this.maxWt = maxWt;
        this.linkColor = Color.web(linkColorName);
        this.colors = stringToColor(colorNames);
        this.fixedMarker = fixedMarker;
        this.background = Color.web(backgroundColorName);
        this.radius = radius;
        this.sizing = sizing;
        this.count = count;
        this.initString = initString;
        this.imageURL = imageURL;
        this.fullConnect = fullConnect;
        this.useNode = useNode;
        if ( initString != null && ! initString.isEmpty()) {
            this.ids = initString.split(",");
        }
        // Mapping places nodes at coordinates taken from initString, so it is only enabled when
        // those coordinates were supplied.
        mapping = mappingRequested && ids != null;
        this.tooltip = tooltip;
        // Integer division, so 5 rows give 2; the field is static and therefore shared with every
        // other panel.
        ArrowMaker.unitXY = rows/2;
        // Keeps the JavaFX runtime alive after its last window closes.
        Platform.setImplicitExit(false);
    }

    /**
     * Builds the scene asynchronously on the FX thread; grid and graphics stay null until this has
     * run, and init depends on both.
     */
    public void initFX() {
        new JNSFXPanelFX.Synch (new Runnable() {
            public void run () {
                grid = new GridPane();
                // A background image is loaded only in mapping mode, and it is scaled to 600 by
                // 600 whatever the panel size.
                if ( mapping && imageURL != null ) {
                    imageView = new ImageView();
                    File imageFile = new File(imageURL);
                    URL imageUrl;
                    try {
                        imageUrl = imageFile.toURI().toURL();
                        imageView.setImage(new Image(imageUrl.toString()));
                        imageView.setFitWidth(600);
                        imageView.setFitHeight(600);
                    } catch (MalformedURLException ignored) {
                        // A path that cannot become a URL leaves the panel without an image.
                        imageView = null;
                    }
                }
                arrowCanvas = new Canvas(width, height);
                graphics = arrowCanvas.getGraphicsContext2D();
                if ( mapping ) {
                    graphics.clearRect(0, 0, width, height);
                }
                graphics.setGlobalBlendMode(BlendMode.SRC_OVER);
                // With a caption, the layers are stacked bottom to top as image, arrow canvas,
                // grid, under a label; the 30 extra pixels of height make room for the label.
                if ( caption != null ) {
                    setMaxSize(width,height+30);
                    BorderPane pane = new BorderPane();
                    pane.setMaxSize(width,height+30);
                    StackPane stackPane = new StackPane();
                    stackPane.setMaxSize(width,height);
                    if ( imageView != null ) {
                        stackPane.getChildren().add(imageView);
                    }
                    stackPane.getChildren().addAll(arrowCanvas,grid);
                    Label lbl = new Label(caption);
                    lbl.setPadding(new Insets(0,0,3,0));
                    pane.setTop(lbl);
                    pane.setCenter(stackPane);
                    getChildren().add(pane);
                } else {
                    // Without a caption, canvas and grid are added directly, and no image is shown
                    // even if one was loaded.
                    setMaxSize(width,height);
                    getChildren().addAll(arrowCanvas,grid);
                }
            }
        }).schedule();

    }
    /**
     * Rebuilds the grid and node map from scratch and drops all links; it runs on the FX thread
     * through reset.
     */
    private void init() {
        grid.getChildren().clear();
        idToNNode.clear();
        arrows.clear();
        graphics.clearRect(0,0,width,height);
        maxLw = 0;
        // Mapping mode first creates a pane for every cell, then puts nodes at their listed cells,
        // so several nodes may share one pane and some cells stay empty.
        if ( mapping ) {
            Pane[][] panes = new Pane[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    Pane pane = new Pane();
                    pane.setMaxSize(unit,unit);
                    pane.setMinSize(unit,unit);
                    panes[row][col] = pane;
                    grid.add(pane,col,row);
                }
            }
            // ids must hold at least count entries, and each must convert to a row and column
            // inside the grid.
            for ( int id = 0; id < count; id ++) {
                Integer[] xy = idToCoords(ids[id]);
                int row = xy[0];
                int col =  xy[1];
                NetNode node = new NetNode(id, panes[row][col], row, col, radius, mapping,0);
                idToNNode.put(id,node);
            }
        } else {
            // Otherwise nodes fill the grid row by row, each id matching its cell index, until
            // count nodes exist.
            int index = 0;
            int visited = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // This check ends the whole method after count cells: with 4 columns and count
                    // 5, cells (0,0) through (1,0) get nodes and the sixth check returns.
                    if ( visited++ >= count ) {
                        return;
                    }
                    Pane pane = new Pane();
                    pane.setMaxSize(unit,unit);
                    pane.setMinSize(unit,unit);
                    NetNode node;
                    // With useNode the node starts from a colour string instead of the numeric
                    // start value.
                    if ( useNode) {
                        node = new NetNode(index, pane, row, col, radius, mapping,"rgb(0,0,0)");
                    } else {
                        node = new NetNode(index, pane, row, col, radius, mapping,0);
                    }
                    idToNNode.put(index++,node);
                    grid.add(pane,col,row);
                }
            }
        }
    }
    public Color[] getNColors() {
        return colors;
    }

    public Color getLinkColor() {
        return linkColor;
    }

    public Color getBackgroundColor() {
        return background;
    }
    public Collection<ArrowMaker> getArrows() {
        return arrows;
    }

    public Canvas getCanvas() {
        return arrowCanvas;
    }
    /**
     * Clears and rebuilds the grid on the FX thread; call it before adding links.
     */
    public void reset() {
        new JNSFXPanelFX.Synch (new Runnable() {
            public void run() {
                init();
            }
        }).schedule();
    }
    @Override
    public boolean doToolTip() {
        return tooltip;
    }
    /**
     * Redraws every arrow over the current canvas content without clearing it first.
     */
    public void updateLinks() {
        new JNSFXPanelFX.Synch(new Runnable() {
            public void run() {
                for (ArrowMaker arrow:arrows) {
                    arrow.render();
                }
            }
        }).schedule();
    }
    public NetNode getNetNode(int id) {
        return idToNNode.get(id);
    }
    public void updateNodes(Collection<NetNode> nodes) {
        // Copies the collection now, so changes the caller makes before the scheduled task runs do
        // not affect it.
        ArrayList<NetNode> list = new ArrayList<>(nodes);
        Clock.scheduleFX( () -> {
            for (NetNode node: list) {
                node.update();
            }
            // The canvas is wiped before the arrows are redrawn; in mapping mode it is filled
            // transparent so the background image shows through.
            graphics.setFill((mapping) ? Color.TRANSPARENT : background);
            graphics.fillRect(0, 0, arrowCanvas.getWidth(), arrowCanvas.getHeight());
            for (ArrowMaker arrow:arrows) {
                arrow.render();
            }
        });
    }
    /**
     * Registers a link of strength mark and attaches it to both end nodes, which must already
     * exist in idToNNode.
     */
    public void addConnexion(int idSource, int idTarget, double mark,double min) {
        // Row and column come from the row-major id: with 4 columns, id 6 gives row 1, column 2.
        // They are only used without mapping.
        int row = idSource/cols;
        int col = idSource%cols;
        int row1 = idTarget/cols;
        int col1 = idTarget%cols;
        // maxLw keeps the largest strength seen since the last init.
        maxLw = Math.max(maxLw,mark);
        ArrowMaker arrow;
        // In mapping mode the arrow is placed from the coordinate strings of both ids, and
        // fullConnect is passed negated.
        if ( mapping ) {
            arrow = ArrowMaker.createArrow(this,
                    idSource,
                    idTarget,
                    ids[idSource],
                    ids[idTarget],
                    !fullConnect);
        } else {
            arrow = ArrowMaker.createArrow(this,idSource,idTarget,row,col,row1,col1);
        }
        arrow.setColor(linkColor);
        arrow.setGraphicsContext(graphics);
        arrow.setStrength(mark);
        arrows.addElement(arrow);
        idToNNode.get(idSource).addArrowOut(arrow);
        idToNNode.get(idTarget).addArrowIn(arrow);
    }

    /**
     * Scale and lo value
     * @param scale scale
     * @param lo lo
     */
    public void setScale(double scale, Double lo) {
        this.scale = scale;
        // lo is unboxed here, so a null value throws a NullPointerException.
        locol = lo;
    }

    @Override
    public double getScale() {
        return scale;
    }

    @Override
    public double getLo() {
        return locol;
    }

    @Override
    public double getUnit() {
        return unit;
    }

    @Override
    public HashMap<Integer, NetNode> getIdToNNode() {
        return idToNNode;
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
