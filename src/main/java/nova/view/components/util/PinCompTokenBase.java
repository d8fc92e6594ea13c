package nova.view.components.util;

import java.util.HashMap;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import nova.view.components.NVComponent;

/***
 * base class for component tokens with pins
 */
public abstract class PinCompTokenBase extends CompToken {

    protected static final double IMAGEHT = 47.0;
    protected static final double IMAGEWD = 47.0;

    protected static final double INBASEX = -9D;
    protected static final double OUTBASEX = 48D;
    protected static final double TOPOFFST = 3;
    protected static final double YSEP = 8;

    protected static final double XSWEETOFFSET = 11.0;
    protected static final double YSWEETOFFSET = 4.0;

    protected static final double PINWD = 8;
    protected static final double PINHT = 8;
    protected static final double RECTHT = 1.5;
    protected static final double RECTST = TOPOFFST;

    protected HashMap<String, Node> nameToNode;
    protected HashMap<Node, PinPoint> nodeToPinPoint;
    /**
     * Pin name to a two-element {x, y} pair of bindings, as produced by computeSweets.
     */
    protected HashMap<String, NumberBinding[]> sweets;
    /**
     * setPinColors writes only row 0, so this array must be allocated before that call.
     */
    protected Color[][] pinColors;

    public PinCompTokenBase(NVComponent<?> comp, Image image, String name, Double cx, Double cy) {
        super(comp, image, name, cx, cy);
    }

    public PinCompTokenBase(NVComponent<?> comp, Image image0, Image image1, String name, Double cx, Double cy) {
        super(comp, image0, image1, name, cx, cy);
    }

    protected abstract void buildPins();

    /***
     *
     * @param pinPoint a pin point for this pin
     * @param pinNameProperty the name of this pin, used to look up the pin node and as its tooltip text
     */

    public void setPinPoint(PinPoint pinPoint, StringProperty pinNameProperty ) {
        // The key is read once, so renaming the pin later does not move the mapping; only the
        // tooltip text follows the property.
        String key = pinNameProperty.get();
        Node pin = nameToNode.get( key );
        // If the name is not in nameToNode, pin is null and the null key is stored here.
        nodeToPinPoint.put( pin, pinPoint );
        Tooltip tip = new Tooltip( pinNameProperty.get() );
        // Binding keeps the tooltip text in step with pin renames.
        tip.textProperty().bind( pinNameProperty );
        Tooltip.install( pin,tip );
    }

    public void setPinColors(Color[] pinColors) {
        this.pinColors[0] = pinColors;
    }

    public void cleanup() {
    }

    /**
     * Returns null for an unknown pin name.
     */
    public NumberBinding[] getSweets( String key ) {
        return sweets.get( key );
    }

    /**
     * Generate all of the bindings involved in getting the sweet spots for a pin
     */
    protected NumberBinding[] computeSweets( Node pin, Double sweetXShift ) {
        // things which can move relative to the canvas from the canvas layout
        //      the node itself -- layoutX/Y
        //      the node container -- translateX/Y
        //      the image pane    --- layoutX/Y
        //      the sweet spot offset - offset X/Y

        DoubleBinding xc = layoutXProperty().add( pin.translateXProperty() ).add( sweetXShift.doubleValue() );
        // Y uses the fixed YSWEETOFFSET, while X takes a shift from the caller so inputs and
        // outputs can differ.
        DoubleBinding yc = layoutYProperty().add( pin.translateYProperty() ).add( YSWEETOFFSET );
        return new NumberBinding[] {xc, yc};
    }

    protected Node createPin(double x, NumberBinding yc ) {
        return createPin( x, yc, 0 );
    }

    /**
     * Builds a fixed 8 by 8 pane holding a thin bar at RECTST; its position comes only from
     * translate bindings, so layout stays at zero.
     */
    protected Node createPin(double x, NumberBinding yc, int colorIndex ) {
        Pane pin = new Pane();
        pin.setPrefWidth( PINWD );
        pin.setMaxWidth( PINWD );
        pin.setMinWidth( PINWD );
        pin.setPrefHeight( PINHT );
        pin.setMaxHeight( PINHT );
        pin.setMinHeight( PINHT );

        Rectangle rect = new Rectangle( 0,RECTST,PINWD,RECTHT );
        rect.getStyleClass().add( "pinrect" );
        pin.getChildren().add( rect );

        pin.setLayoutX( 0 );
        pin.setLayoutY( 0 );

        // Follows the image pane, so a pin at x = INBASEX (-9) sits 9 units left of the image's
        // left edge wherever the pane moves.
        pin.translateXProperty().bind(imagePane.layoutXProperty().add(imagePane.translateXProperty()).add( x )
        );
        pin.translateYProperty().bind(imagePane.layoutYProperty().add(imagePane.translateYProperty()).add(yc)
        );


        // Raised so the pin draws over the image.
        pin.toFront();

        return pin;
    }

    /**
     * Make the pins disappear and the newname text field appear
     */
    public void newname() {
        // make the pins go away
        for (Node pin : nameToNode.values()) {
            pin.setVisible( false );
        }
        super.newname();
    }

    /**
     * Make the newname text field go away and the pins reappear
     */
    public void quitNewName() {
        super.quitNewName();

        // make the pins reappear
        for (Node pin : nameToNode.values()) {
            pin.setVisible( true );
        }
    }

    /**
     * Make the newname text field go away and the pins reappear
     */
    @Override
    public void exitNewName() {
        super.exitNewName();

        // make the pins reappear
        for (Node pin : nameToNode.values()) {
            pin.setVisible( true );
        }
    }

    /**
     * Rebuilding replaces pins, so any PinPoints set before must be registered again.
     */
    public void reBuild() {
        buildPins();
    }
}
