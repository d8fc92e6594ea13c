/*
 * Draws a network of nodes and weighted links over a grid of fixed-size cells in JavaFX. A popmode
 * flag makes mapped cells StackPanes and is passed on to every node. The constructor records
 * settings and parses an optional comma-separated coordinate list. initFX builds the scene on the
 * FX thread, and reset then creates one NetNode per node id. addConnexion registers links between
 * existing nodes, so it depends on reset having run. updateNodes and updateLinks redraw nodes and
 * arrows on the FX thread through the shared canvas graphics context.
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

public class NetViewerXPanel extends AgentCellNetPane implements AgentCellNetPane.NetPanel {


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
    private boolean popmode;
    private boolean tooltip;
    private boolean fullConnect;
    private String fixedMarker;
    private String initString;
    private String imageURL;
    /**
     * Coordinate tokens from initString, one per node id in order; null when initString is null or
     * empty, which disables mapping.
     */
    private String[] ids;
    private int count;

    private Color[] colors;
    private Color background;
    private Color linkColor;

    /**
     * Node id to node, rebuilt by each init; both ends of every link are looked up here.
     */
    public HashMap<Integer,NetNode> idToNNode = new HashMap<>();

    /**
     * Every link added since the last init, drawn in insertion order.
     */
    private Vector<ArrowMaker> arrows = new Vector<>();

    public NetViewerXPanel(StringExpression name,
                           int rows,
                           int cols,
                           int unit,
                           double maxWt,
                           String linkColorName,
                           String[] colorNames,
                           String fixedMarker,
                           String backgroundColorName,
                           boolean sizing,
                           double radius,
                           boolean tooltip,
                           boolean popmode,
                           boolean mappingRequested,
                           int count, String initString,
                           String caption,
                           String imageURL,
                           boolean fullConnect,
                           Integer seqNo, Integer levNo){
        super(name,caption,rows,cols,unit, cols*unit,rows*unit,seqNo, levNo);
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
        if ( initString != null && ! initString.isEmpty()) {
            this.ids = initString.split(",");
        }
        this.popmode = popmode;
        // Mapping needs the coordinate list, so it stays off without one even when requested.
        mapping = mappingRequested && ids != null;
        this.tooltip = tooltip;
        // This is a static field shared by all arrows, so the most recently built panel's row
        // count wins.
        ArrowMaker.unitXY = rows/2;
        // Keeps the JavaFX runtime alive after its last window closes.
        Platform.setImplicitExit(false);
    }

    /**
     * Runs asynchronously on the FX thread; grid and graphics are null until it has run, and init
     * uses both.
     */
    public void initFX() {
        new JNSFXPanelFX.Synch (new Runnable() {
            public void run () {
                grid = new GridPane();
                // The background image is only loaded in mapping mode and is always fitted to 600
                // by 600.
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
                        // An unconvertible path simply leaves the panel without an image.
                        imageView = null;
                    }
                }
                arrowCanvas = new Canvas(width, height);
                graphics = arrowCanvas.getGraphicsContext2D();
                if ( mapping ) {
                    graphics.clearRect(0, 0, width, height);
                }
                graphics.setGlobalBlendMode(BlendMode.SRC_OVER);
                // With a caption, image, canvas and grid are stacked in that order below a label,
                // with 30 pixels of extra height for the label.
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
                    // Without a caption, no image is added even if one was loaded.
                    setMaxSize(width,height);
                    getChildren().addAll(arrowCanvas,grid);
                }
            }
        }).schedule();
    }

    /**
     * Clears nodes, links and canvas, then recreates the nodes; called on the FX thread via reset.
     */
    private void init() {
        grid.getChildren().clear();
        idToNNode.clear();
        arrows.clear();
        graphics.clearRect(0,0,width,height);
        maxLw = 0;
        if ( mapping ) {
            Pane[][] panes = new Pane[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    Pane pane;
                    // In pop mode each cell pane is a StackPane, which centres its children,
                    // instead of a plain Pane.
                    if ( popmode) {
                        pane = new StackPane();
                    } else {
                        pane = new Pane();
                    }
                    pane.setMaxSize(unit,unit);
                    pane.setMinSize(unit,unit);
                    panes[row][col] = pane;
                    grid.add(pane,col,row);
                }
            }
            // ids must contain at least count entries whose coordinates fall inside the grid;
            // nodes listed at the same cell share its pane.
            for ( int id = 0; id < count; id ++) {
                Integer[] xy = idToCoords(ids[id]);
                int row = xy[0];
                int col = xy[1];
                NetNode node = new NetNode(id, panes[row][col], row, col, radius, mapping, 0, popmode);
                idToNNode.put(id,node);
            }
        } else {
            // Every one of the rows times cols cells gets a node, ids running row by row from 0,
            // so 3 rows and 4 columns give ids 0 to 11.
            int index = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    Pane pane = new Pane();
                    pane.setMaxSize(unit,unit);
                    pane.setMinSize(unit,unit);
                    NetNode node = new NetNode(index, pane, row, col, radius, mapping, 0, popmode);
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
     * Rebuilds the nodes on the FX thread; links must be added after this has run.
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
     * Renders every arrow over the canvas as it stands, without clearing it.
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
        // Copied before scheduling so later changes by the caller do not reach the FX task.
        ArrayList<NetNode> list = new ArrayList<>(nodes);
        Clock.scheduleFX( () -> {
            for (NetNode node: list) {
                node.update();
            }
            // Wipes old arrows before redrawing; mapping mode fills transparent so the background
            // image stays visible.
            graphics.setFill((mapping) ? Color.TRANSPARENT : background);
            graphics.fillRect(0, 0, arrowCanvas.getWidth(), arrowCanvas.getHeight());
            for (ArrowMaker arrow:arrows) {
                arrow.render();
            }
        });
    }
    /**
     * Adds a link of strength mark from source to target and attaches it to both nodes, which must
     * exist in idToNNode.
     */
    public void addConnexion(int idSource, int idTarget, double mark,double min) {
        // nodes are numbered row by row, so the column count gives row and column
        int row = idSource/cols;
        // For example, with 5 columns, id 7 gives row 1 and column 2; these values are only used
        // when mapping is off.
        int col = idSource%cols;
        int row1 = idTarget/cols;
        int col1 = idTarget%cols;
        // Tracks the largest strength since the last init.
        maxLw = Math.max(maxLw,mark);
        ArrowMaker arrow;
        // Mapped arrows are positioned from the two coordinate strings, with fullConnect passed
        // negated.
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
        // Registers the arrow on both end nodes, as outgoing on the source and incoming on the
        // target.
        idToNNode.get(idSource).addArrowOut(arrow);
        idToNNode.get(idTarget).addArrowIn(arrow);
    }

    public void setScale(double scale,Double lo) {
        this.scale = scale;
        // lo is unboxed, so passing null throws a NullPointerException.
        locol = lo;
    }

    @Override
    public double getScale() {
        return scale;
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
