/*
 * Draws a grid of flat- or pointy-topped hexagon cells, each filled from a palette position, and
 * lets the user recolor cells by clicking or dragging when the panel is interactive. initFX builds
 * the layout and init then fills it with hexagons, so init needs initFX to have run first.
 * setScale must run before any recoloring, since it builds the values array that maps each palette
 * position to a number. Each edit stores the cell's value in bucket and re-serializes the painted
 * cells as JSON under the "initMat" property; setPProperties reverses this by rebuilding bucket
 * from that JSON. updateData pushes external cell colors through Clock.scheduleFX.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.Clock;
import MIRITO.comp.Plugin;
import MIRITO.comp.plugin.PL_Raster;
import MIRITO.comp.plugin.jfx.util.RasterPane;
import MIRITO.comp.util.Controller;
import MIRITO.display.JNSFXPanelFX;
import MIRITO.util.JNSTools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.StringExpression;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;

/**
 * HexRaster -- flat or pointy hex raster display
 */
public class HexRasterPanel extends AgentCellNetPane implements RasterPane
{
    // ---------------------------------------------- Fields ----------------------------------------------//
    private final Integer  PAD = 5;

    /**
     * Holds the hexagons; created in initFX, so init, clear and dragging all need initFX to have
     * run.
     */
    private Pane           main;
    /**
     * Palette position read from the pressed cell and painted onto each cell the drag passes over;
     * stays null until a press lands on a known cell.
     */
    private Double         dragCol = null;
    /**
     * dragging is true from a press on a known cell until release; dragged marks that a drag
     * moved, so the click that ends it is ignored. useCell picks colorSpec over a palette position
     * in updateData.
     */
    private boolean        dragging = false, dragged = false,  useCell;
    private Color[]        colors;
    /**
     * Parallel to colors: values[i] is the number standing for palette position i, rebuilt by
     * setScale and null until then.
     */
    private Double[]       values;
    /**
     * Base value and divisor that setScale uses to build values.
     */
    private double         locol = 0, scale = 1;
    /**
     * Cells at this palette position are left out of the saved matrix, and Clear Cells resets
     * every cell to it.
     */
    private int            defColIdx;
    private boolean        interactive, tooltip;
    private Rectangle      bg;
    private Controller     controller;
    /**
     * Keyed by the id from idMaker(row, col) and refilled by init.
     */
    private HashMap<String, HexCell>
                           eidToCell = new HashMap<>();
    /**
     * Cell id to value for cells set by user edits or restored from "initMat"; getInitBucket hands
     * out this same map.
     */
    private HashMap<String,Double>
                           bucket = new HashMap<>();
    /**
     * Holds "initMat", the JSON of non-default cells; setPProperties swaps in a whole new map.
     */
    private HashMap<String, String> properties = new HashMap<>( );

    private PL_Raster      caller;
    
    // -----------------------------------------------------------------------------------------------------//
    private EventHandler<MouseEvent> hexClick = event -> {
        // A drag also ends in a click event; this swallows that one and clears the flag, so only a
        // plain click rotates a color.
        if (dragged) { dragged = false; return; }
        Hexagon c = ((Hexagon) event.getSource());
        String eid = idMaker(c.row, c.col);
        HexCell hc = eidToCell.get( eid );
        // rotate changes colorIdx, which is read on the next line, so the stored value is that of
        // the new color.
        hc.rotate();
        // colorIdx is a color position, so its value from setScale is stored, as the restored
        // matrix entries are.
        bucket.put(eid, values[hc.colorIdx.intValue()]);
    };
    private EventHandler<MouseEvent> hexDown = event -> {
        Hexagon c = ((Hexagon) event.getSource());
        int row = c.row, col = c.col;
        HexCell hc = eidToCell.get( idMaker(row, col) );
        // A press on a hexagon with no cell leaves dragging false, so the drag events that follow
        // do nothing.
        if (hc != null)  {
            dragging = true;
            dragCol = hc.colorIdx;
        }
    };
    private EventHandler<MouseEvent> hexUp = event -> { dragging = false; };
    private EventHandler<MouseEvent> hexDragged = event -> {
        if (!dragging) return;
        dragged = true;
        Hexagon c = ((Hexagon) event.getSource());
        // The event's x and y are local to the hexagon where the press started, so its layout and
        // translate offsets are added to get a point in main's space, where every hexagon can be
        // tested.
        double x = c.getLayoutX() + c.getTranslateX() + event.getX();
        double y = c.getLayoutY() + c.getTranslateY() + event.getY();
        Hexagon c1 = null;
        // Linear scan of main's children; the first hexagon whose contains1 accepts the point
        // wins, and a point outside all of them ends the handler.
        for (Node n : main.getChildren())
            if (n instanceof Hexagon && ((Hexagon) n).contains1(x, y)) { c1 = ((Hexagon) n); break; }
        if (c1==null) return;
        String id = idMaker(c1.row, c1.col);
        HexCell hc = eidToCell.get( id );
        if (hc!=null) {
            hc.setColorIdx(dragCol);
            // Same value lookup as a click, so bucket agrees with the painted color.
            bucket.put(id, values[dragCol.intValue()]);
        }
    };
    private EventHandler<MouseEvent> hexEvent = event -> {
        // Registered for MouseEvent.ANY, so moves and enters also arrive here; they match no
        // branch but still run the steps below.
        EventType eT = event.getEventType ( );
        if ( eT.equals ( MouseEvent.MOUSE_CLICKED ) )  hexClick.handle ( event );
        else if ( eT.equals ( MouseEvent.MOUSE_PRESSED ) )  hexDown.handle ( event );
        else if ( eT.equals ( MouseEvent.MOUSE_RELEASED ) )  hexUp.handle ( event );
        else if ( eT.equals ( MouseEvent.MOUSE_DRAGGED ) )  hexDragged.handle ( event );

        // After each event the controller is marked resettable and the matrix JSON is rebuilt from
        // the current cells; consuming keeps the event from reaching parent nodes.
        controller.setResettable( );
        recordMatInit( );
        event.consume();
    };

    // -----------------------------------------------------------------------------------------------------//
    public HexRasterPanel ( StringExpression name, int rows, int cols, double unit, String[] colors,
    //--------------------------------------------------------------------------------------------------------
                            double locol, int defColIdx, boolean interactive, boolean tooltip,
                            String caption, boolean useCell, Controller controller,
                            PL_Raster caller, int hrows, int hcols )
    {
        // Same as the full constructor with flat orientation.
        this ( name, rows, cols, unit, colors, locol, defColIdx, interactive, tooltip,
               caption, useCell, controller, caller, Orientation.FLAT, hrows, hcols );
    }
    // ---------------------------------------------- Methods ---------------------------------------------//
    //-----------------------------------------------------------------------------------------------------//
    public HexRasterPanel ( StringExpression name, int rows, int cols, double unit, String[] colors,
    //--------------------------------------------------------------------------------------------------------
                             double locol, int defColIdx, boolean interactive, boolean tooltip,
                             String caption, boolean useCell, Controller controller,
                             PL_Raster caller, Orientation orient, int hrows, int hcols  )
    {
        super( name, caption, rows, cols, unit, hrows, hcols );
        this.colors = stringToColor ( colors );
        this.locol = locol;
        this.interactive = interactive;
        this.defColIdx = defColIdx;
        this.tooltip = tooltip;
        this.caption = caption;
        this.useCell = useCell;
        this.caller = caller;
        this.controller = controller;
        // Keeps the JavaFX runtime running after its last window closes.
        Platform.setImplicitExit ( false );
        this.orient = orient;
        this.hex = true;
        // Hexagon measures derived from unit; uwd and uht take the 1.5 and Root3 factors, swapped
        // between flat and pointy orientation.
        h = unit*0.5; r = unit*Root32; b = unit+h+h; bb = unit+h; a = 2*r;
        uwd = orient==Orientation.FLAT?unit*1.5:unit*Root3; uht = orient==Orientation.FLAT?unit*Root3:unit*1.5;
    }
    
    // -----------------------------------------------------------------------------------------------------//
    @Override
    public void initFX ( )
    //-----------------------------------------------------------------------------------------------------//
    {
        // The layout is built inside a Runnable handed to JNSFXPanelFX.Synch and scheduled.
        new JNSFXPanelFX.Synch ( new Runnable ( )
        { public void run ( )
        {
            StackPane sp = new StackPane ( );
            setPadding ( new Insets( PAD, PAD, PAD, PAD ) );
            main = new Pane ( );
            main.setStyle ( "-fx-background-color: transparent;" );
            BorderPane bp = new BorderPane();
            // The height allows 30 more than the raster for the top row holding the caption and
            // button.
            bp.setMaxSize( width, height + 30 );
            AnchorPane ap = new AnchorPane();
            bg = new Rectangle( width , height); bg.setFill( Color.BLACK );
            // bg is added first so it draws beneath the transparent pane holding the hexagons.
            sp.getChildren().addAll(bg, main);
            
            if (interactive) {
                Button b = new Button ( "Clear Cells" );
                // Resets every cell to the default color and clears the saved values. The null put
                // under "initMat" is replaced at once by recordMatInit, which writes JSON whose
                // arrays are empty because every cell is now default.
                b.setOnAction ( ae -> {
                    bucket.clear();
                    caller.setEmpty();
                    properties.put("initMat", null);
                    for ( HexCell hc : eidToCell.values() ) hc.setColorIdx((double) defColIdx);
                    recordMatInit();
                    controller.doReset ( );
                } );
                b.setStyle("-fx-font-size: 9;");
                AnchorPane.setRightAnchor(b, 0.0);
                ap.getChildren().add(b);
            }
            
            if (caption!=null) {
                Label c = new Label ( caption );
                c.setPadding(new Insets(0, 0, 3, 0));
                AnchorPane.setLeftAnchor(c, 0.0);
                ap.getChildren().add(c);
            }

            bp.setTop(ap);
            bp.setCenter( sp );

            getChildren().add( bp );
        }} ).schedule();
    }
    
    // -----------------------------------------------------------------------------------------------------//
    public void init()
    //-----------------------------------------------------------------------------------------------------//
    {
        // Rebuilds from scratch: hexagons, the id map and bucket are cleared, and width and height
        // restart at zero to grow to the farthest hexagon edges.
        main.getChildren().clear();
        eidToCell.clear();
        bucket.clear();
        width = 0;
        height = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // hexCheck decides which row, col pairs get a hexagon; skipped pairs have no entry
                // in eidToCell.
                if (!hexCheck(row, col)) continue;
                Hexagon hex = createHexagon( row, col, unit, colors[0] );
                hex.setStroke(Color.DARKGRAY.darker());
                main.getChildren().add(hex);
                width = Math.max ( width , hex.getBoundsInParent ( ).getMaxX ( ) );
                height = Math.max( height , hex.getBoundsInParent ( ).getMaxY ( ) );
                String eid = idMaker(row, col);
                HexCell hexCell = new HexCell( hex, eid, 0. );
                eidToCell.put(eid, hexCell);
                // Handlers go only on interactive panels; the single hexEvent handler sorts event
                // types itself.
                if (interactive) hex.addEventHandler ( MouseEvent.ANY, hexEvent );
            }
        }
        bg.setWidth( width ); bg.setHeight(  height );  // must be explicitly set?
        main.setPrefSize( width , height );
        // Clipping to the measured size hides anything drawn past the grid bounds.
        Rectangle clip = new Rectangle( width , height);
        main.setClip( clip );
    }

    // -----------------------------------------------------------------------------------------------------//
    @Override
    public void reset ( )
    //-----------------------------------------------------------------------------------------------------//
    {
        // Runs init through the same Synch scheduling as initFX.
        new JNSFXPanelFX.Synch ( new Runnable ( )
        { public void run ( ) { init( ); } } ).schedule();
    }

    // -----------------------------------------------------------------------------------------------------//
    @Override
    public boolean doToolTip() { return tooltip; }

    // -----------------------------------------------------------------------------------------------------//
    @Override
    public Map<String,Double> getInitBucket() { return bucket; }

    // -----------------------------------------------------------------------------------------------------//
    @Override
    public Color[] getCColors() { return colors; }

    // -----------------------------------------------------------------------------------------------------//
    @Override
    public Map<String,HexCell> getIdToHexCell(){ return eidToCell; }

    // -----------------------------------------------------------------------------------------------------//
    @Override
    public HexCell getEIdToHexCell( double x, double y )
    //-----------------------------------------------------------------------------------------------------//
    {
        // Maps a pixel position to row and column with the orientation's JNSTools helper over
        // hrows and hcols; returns null when that position has no cell.
        int[] rc = orient==Orientation.FLAT?JNSTools.hexCoordsFlat(x, y, hrows, hcols):JNSTools.hexCoordsPointy(x, y, hrows, hcols);
        return eidToCell.get(idMaker(rc[0], rc[1]));
    }

    // -----------------------------------------------------------------------------------------------------//
    @Override
    public double getScale() { return scale; }

    // -----------------------------------------------------------------------------------------------------//
    @Override
    public void setScale( double scale )
    //-----------------------------------------------------------------------------------------------------//
    {
        this.scale = scale;
        values = new Double[colors.length];
        // values[i] = locol + i/scale, in floating point since scale is a double; e.g. locol 0,
        // scale 4 and five colors give 0, 0.25, 0.5, 0.75, 1.0.
        for ( int i = 0; i < values.length; i++  ) values[i] = locol+i/scale;
    }

    // -----------------------------------------------------------------------------------------------------//
    public void clear() { main.getChildren().clear(); }

    // -----------------------------------------------------------------------------------------------------//
    @Override
    public void updateData(Collection<Plugin.CellPair> data)
    //-----------------------------------------------------------------------------------------------------//
    {
        // Copying first means the scheduled task reads a snapshot, not the caller's collection as
        // it later changes.
        ArrayList<Plugin.CellPair> p = new ArrayList<>(data);
        Clock.scheduleFX( () -> {
            for ( Plugin.CellPair cp : p ) {
                // Every id in data needs a cell in eidToCell; useCell picks a color spec over a
                // palette value.
                if (useCell) eidToCell.get(cp.id).setColorSpec(cp.colorSpec);
                else eidToCell.get(cp.id).setColorIdx(cp.val);
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------//
    private void stringToMat(String matString)
    //-----------------------------------------------------------------------------------------------------//
    {
        // An empty string leaves bucket as it is.
        if ( matString.isEmpty( ) ) return;
        JsonReader jsonReader = Json.createReader( new StringReader( matString ) );
        JsonObject mat = jsonReader.readObject();
        JsonArray jA;
        jsonReader.close();
        String[] cellIds;
        JsonString[] cIdsJS;
        // Only bucket is rebuilt from the JSON; cell colors are not changed here.
        bucket.clear();
        for ( int i= 0; i < colors.length; i++ ){
            Double val = values[i];
            // Keys are values formatted with three decimals, as matToString writes them, so value
            // 0.5 is looked up under "0.500".
            if ((jA = mat.getJsonArray(String.format("%1.3f", val)))!=null) {
                // Converts the JSON strings to plain id strings.
                cellIds = Arrays.asList( jA.toArray( cIdsJS = new JsonString[0] ) ).stream( )
                        .map( jS -> jS.getString( ) )
                        .toArray( String[]::new );
                for ( String id : cellIds )
                    bucket.put( id , val );
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------//
    private String matToString( )
    //-----------------------------------------------------------------------------------------------------//
    {
        // One builder per non-default value, keyed by the Double from values.
        HashMap<Double ,JsonArrayBuilder> mat = new HashMap<>( );
        for (int i = 0; i < colors.length; i++)
            if (i!=defColIdx)
              mat.put( values[i],  Json.createArrayBuilder() );
        double defColor = values[defColIdx];
        HexCell hc;
        // add id to appropriate JsonArrayBuilder
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Only positions with even row+col are read, and each is expected to have a cell.
                if ((row+col)%2==0) {
                    hc = eidToCell.get(idMaker(row, col));
                    Double hcDoub = values[hc.colorIdx.intValue()];
                    // == between a Double and a double unboxes, so this compares numbers, not
                    // objects.
                    if (hcDoub == defColor)
                        continue;
                    // The cell's color position is mapped to its value, which keys its builder.
                    JsonArrayBuilder jAB = mat.get( hcDoub );
                    // The id is written as C, row, colon, col; e.g. a cell at row 2, col 4 with
                    // value 0.5 is stored as "C2:4" under key "0.500".
                    jAB.add( String.format( "C%d:%d", row, col ) );
                }
            }
        }
        // assemble JSON structure keyed by color value of id matrix
        JsonObjectBuilder ai = Json.createObjectBuilder();
        // Every non-default value gets a key even when its array is empty; e.g. values 0, 0.5, 1.0
        // with defColIdx 0 give keys "0.500" and "1.000".
        for (int i = 0; i < colors.length; i++){
            if (i!=defColIdx) {
                Double val = values[i];
                JsonArrayBuilder ids = mat.get( val );
                ai.add(String.format("%1.3f", val), ids );
            }
        }
        return ai.build( ).toString( );
    }

    // ----------------------------------------------------------------------------------------------------//
    private void recordMatInit( )
    //-----------------------------------------------------------------------------------------------------//
    {
        // Called after each mouse event and by Clear Cells, so "initMat" follows the cells as last
        // edited.
        properties.put("initMat", matToString());
    }

    // ----------------------------------------------------------------------------------------------------//
    @Override
    public HashMap<String, String> getPProperties () { return properties; }
    
    // ----------------------------------------------------------------------------------------------------//
    @Override
    public HashMap<String, String> setPProperties ( HashMap<String, String> properties )
    /**
     * replaces the properties and restores the initial matrix from "initMat"
     */
    //-----------------------------------------------------------------------------------------------------//
    {
        // The given map itself is kept, so later recordMatInit calls write into it.
        this.properties = properties;
        String initMatString;
        // Without an "initMat" entry, bucket is left unchanged.
        if ((initMatString = properties.get("initMat"))!=null)
            stringToMat(initMatString);
        return this.properties;
     }

    @Override
    protected boolean isUseCell ( ){ return useCell; }

    /**
     * Agent mode is never used here; updates go by cell id only.
     */
    @Override
    protected boolean isUseAgent ( ) { return false; }

}
