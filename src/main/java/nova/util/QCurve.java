/*
 * Draws a connector as a quadratic Bezier curve whose control point is a draggable bead, with
 * colour and bead position saved as XML through JAXB. setEndPoints builds a fresh QuadCurve
 * through prepCurve and places it in the group with the bead circle on top. The curve's start,
 * stroke and control point stay bound to the given bindings, lcol and the bead, while the full end
 * point is kept in endX/endY. Mouse filters on the bead drag it, snap it and record undo actions
 * through the connector manager's canvas. littleLine measures arc length numerically to trim the
 * drawn end and returns two points for placing an arrow head.
 */
package nova.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.QuadCurve;
import javafx.util.Pair;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import nova.model.components.ConnectorSource;
import nova.model.components.NMComponent;
import nova.model.components.NMConnectorTarget;
import nova.model.components.NMHeadless;
import nova.view.CanvasController;
import nova.view.components.util.Targetable;

@XmlRootElement(name="qcurve")
public class QCurve implements CanvasCurve {

    /**
     * One picker shared by every QCurve; selectColor sets its value and uses it as the dialog
     * content.
     */
    private static ColorPicker cp = new ColorPicker();

    /**
     * Bound to the curve's stroke in prepCurve, so setting it recolours the drawn line at once.
     */
    @XmlAttribute(name="color")
    @XmlJavaTypeAdapter(NMHeadless.ColorPropertyAdapter.class)
    private ObjectProperty<Color> lcol = new SimpleObjectProperty<>() ;

    /**
     * When a bead already exists before setEndPoints, prepCurve keeps its position instead of
     * placing a new one at the chord midpoint.
     */
    @XmlElement(name="bead")
    private Bead controlBead ;

    private Group group = new Group();

    /**
     * Null until setEndPoints runs; setStrokeWidth and setLineDashes check for that, but most
     * other methods dereference it directly.
     */
    private QuadCurve curve = null;

    private InvalidationListener lastChangeListener = null;
    private CanvasConnectorManager connectManager ;
    private Arrow arrowHead ;
    /**
     * Full logical end point, bound to the caller's end bindings. littleLine moves the curve's
     * drawn end, but xfunc and the other Bezier methods read these values, so trimming never
     * changes the measured shape.
     */
    private DoubleProperty endX = new SimpleDoubleProperty(), endY = new SimpleDoubleProperty();

    /**
     * Arc length cut from the end by littleLine; setEndPoints sets it to the caller's margin plus
     * 10.
     */
    private double targetMargin;
    private double strokeWidth = TermStrokeWidth ;
    /**
     * Kept so a curve rebuilt by prepCurve gets the same dash pattern; an empty array gives a
     * solid line.
     */
    private Double[] dashes = new Double[0];
    private boolean inited = false;
    private boolean selected = false;

    public QCurve() {
    }

    public QCurve(Color col) {
        this.lcol.set(col);
    }

    public void init() {
        if ( inited ) return ;
        curve.controlXProperty().bind(controlBead.centerXProperty());
        curve.controlYProperty().bind(controlBead.centerYProperty());
        initBead();
        group.getChildren().addAll(controlBead.circle,curve);
    }

    /**
     * Without a bead, the control point goes to the chord midpoint, so the curve starts straight:
     * start (0,0) and end (100,50) give a bead at (50,25).
     */
    private Pair<QuadCurve,Bead> prepCurve(NumberBinding startXBinding, NumberBinding startYBinding, NumberBinding endXBinding, NumberBinding endYBinding) {
        QuadCurve curve = new QuadCurve();
        Bead bead ;
        if (controlBead==null) {
            curve.setControlX((startXBinding.doubleValue()+endXBinding.doubleValue())/2);
            curve.setControlY((startYBinding.doubleValue()+endYBinding.doubleValue())/2);
            bead = new Bead(curve.getControlX(),curve.getControlY());
        } else {
            curve.setControlX(controlBead.circle.getCenterX());
            curve.setControlY(controlBead.circle.getCenterY());
            bead = controlBead ;
        }
        curve.controlXProperty().bind(bead.centerXProperty());
        curve.controlYProperty().bind(bead.centerYProperty());
        curve.setStartX(startXBinding.doubleValue());
        curve.setStartY(startYBinding.doubleValue());
        curve.setEndX(endXBinding.doubleValue());
        curve.setEndY(endYBinding.doubleValue());
        curve.startXProperty().bind(startXBinding);
        curve.startYProperty().bind(startYBinding);
        // A bound JavaFX property throws when set, so the old bindings are released before the
        // current values are copied and the new bindings attached.
        endX.unbind();
        endY.unbind();
        endX.set(endXBinding.doubleValue());
        endY.set(endYBinding.doubleValue());
        endX.bind(endXBinding);
        endY.bind(endYBinding);
        curve.setStroke(lcol.get());
        curve.strokeProperty().bind(lcol);
        curve.setStrokeWidth(strokeWidth);
        curve.getStrokeDashArray().addAll(Arrays.asList(dashes)) ;

        // The handler captures this particular curve instance.
        curve.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> lineClicked(curve, event));
        return new Pair<>(curve, bead);
    }

    @XmlTransient
    public Arrow getArrowHead() {
        return arrowHead;
    }

    public void setArrowHead(Arrow arrowHead) {
        this.arrowHead = arrowHead;
    }

    public void setEndPoints(NumberBinding startXBinding, NumberBinding startYBinding, NumberBinding endXBinding, NumberBinding endYBinding
                             , double margin, boolean override) {
        setEndPoints(startXBinding, startYBinding, endXBinding, endYBinding, margin);
        // Only when start, end and control share one y value, so the curve is a flat line: the
        // bead is lifted 40 units, e.g. from y=100 to y=60, making the curve bow upward.
        if (override && startYBinding.getValue().doubleValue() == endYBinding.getValue().doubleValue() &&
                controlBead.getCenterY().doubleValue() == endYBinding.getValue().doubleValue())
            controlBead.setCenterY(controlBead.getCenterY() - 40);
    }

    public void setEndPoints(NumberBinding startXBinding, NumberBinding startYBinding, NumberBinding endXBinding, NumberBinding endYBinding
            , double margin) {
        targetMargin = margin + 10 ;
        // Removes the previous curve and bead circle before the rebuilt ones are added.
        group.getChildren().clear();
        Pair<QuadCurve,Bead> pair = prepCurve(startXBinding,startYBinding,endXBinding,endYBinding);
        curve = pair.getKey();
        curve.setFill(Color.TRANSPARENT); // make hit area bigger
        controlBead = pair.getValue();
        initBead();
        group.getChildren().addAll(curve,controlBead.circle); // paint curve first so beads go on top
    }

    private void initBead() {
        // Clicks on the bead are consumed so they don't reach the nodes beneath it.
        controlBead.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> event.consume());

        controlBead.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> drag(controlBead,event));
        controlBead.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> beadPressed(controlBead, event));

        controlBead.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> release(controlBead,event));
    }

    public void setStrokeWidth(Double width) {
        strokeWidth = width ;
        if ( curve != null ) curve.setStrokeWidth(width);
    }

    public void setLineDashes(Double... dashes) {
        this.dashes = dashes ;
        if ( curve != null ) {
            ObservableList<Double> d = curve.getStrokeDashArray() ;
            d.clear();
            d.addAll(Arrays.asList(dashes));
        }
    }

    private void beadPressed(Bead bead, MouseEvent event) {
        // Stops the canvas from dragging while the bead moves, then marks the bead and the canvas
        // as editing so the move can be undone.
        connectManager.getCanvas().setNoDrag(true);
        bead.circle.setFill(dragCol);
        bead.initEdit();
        connectManager.getCanvas().initEdit();
        event.consume();
    }


    private void drag(Bead bead, MouseEvent event) {
        // Mouse coordinates become the bead centre directly, with no offset from the press point.
        bead.setCenterXY(event.getX(),event.getY());
        event.consume();
    }

    private void release(Bead bead, MouseEvent event) {
        // Snaps the bead, re-enables canvas dragging, restores the fill that matches its selection
        // and records the undo action.
        connectManager.getCanvas().snapToGrid(bead.circle);
        connectManager.getCanvas().setNoDrag(false);
        bead.circle.setFill(bead.selected.booleanValue()?beadCol_sel:beadCol);
        doUE(bead);
        event.consume();
    }

    private void doUE(Bead bead) {
        // A null oldLoc means no edit was started, so nothing is recorded. An unselected bead
        // records its own move, while a selected one uses the canvas's edits for the whole
        // selection. Clearing oldLoc afterwards keeps the same move from being recorded twice.
        if ( bead.oldLoc == null ) return ;
        if ( ! bead.isSelected() )
            connectManager.getCanvas().getMainApp().addAction(bead.createMoveEdit());
        else
            connectManager.getCanvas().getMainApp().addActions(connectManager.getCanvas().doUE());
        bead.oldLoc = null ;
    }

    private void lineClicked(QuadCurve line, MouseEvent event) {
        // In DelSource state a click deletes the connector when the arrow's target is an
        // NMConnectorTarget and does nothing else. Otherwise a secondary press opens the colour
        // dialog, and any other press toggles the bead's selection.
        if ( connectManager.getCanvas().getConnectState() == CanvasController.ConnectState.DelSource ) {
            Targetable t  ;
            if ((t= arrowHead.getTarget()) instanceof NMConnectorTarget)
                ((NMConnectorTarget) t).getView().deleteConnector((ConnectorSource) arrowHead.getSource(), arrowHead.getTLocus());
            return ;
        }
        if (event.isSecondaryButtonDown()) {
            selectColor();
            return;
        }
        controlBead.setSelected(!controlBead.isSelected());
    }

    @Override
    public void translate(double deltaX, double deltaY) {
        controlBead.translate(deltaX, deltaY);
    }

    public void setConnectManager(CanvasConnectorManager connectManager) {
        this.connectManager = connectManager;
    }

    public void toBack() {
        curve.toBack();
    }

    public void setColor(Color color) {
        lcol.set(color);
    }

    public ObjectProperty<Color> colorProperty() {
        return lcol;
    }

    @Override
    public void selectColor() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Choose Line Color");
        Color saveCol = lcol.get();
        cp.setValue(saveCol);
        dialog.getDialogPane().setContent(cp);
        ButtonType bt = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE) ;
        ButtonType cbt = new ButtonType("Cancel",ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(cbt,bt) ;
        // OK yields a web colour string and Cancel yields null. A null result makes the Optional
        // empty, so the original colour is restored.
        dialog.setResultConverter( result -> {
            if ( result == bt ) {
                return NMComponent.webColor(cp.getValue()) ;
            }
            return null ;
        });
        Optional<String> result = dialog.showAndWait();
        if ( result.isPresent()) {
            setAllColors(cp.getValue());
        } else
            lcol.set(saveCol);
    }

    private void setAllColors(Color color) {
        // Applies the colour to this curve and to every arrow the manager reports as selected.
        lcol.set(color);
        // also recolor all the selected connectors
        for (Arrow a : connectManager.getSelecteds()) {
            a.setColor(color);
        }
    }

    public QCurve duplicate() {
        // Copies only the colour and the bead; the copy has no curve until setEndPoints is called
        // on it.
        QCurve r = new QCurve(getLcol());
        r.controlBead = controlBead.duplicate();
        return r;
    }

    public Group getGroup() {
        return group;
    }

    public void setLastChangeListener(InvalidationListener listener) {
        // Attached to the start, logical end and control point, so any change to the curve's shape
        // fires it. A null listener attaches nothing.
        lastChangeListener = listener ;
        if ( lastChangeListener != null ) {
            curve.startXProperty().addListener(lastChangeListener);
            curve.startYProperty().addListener(lastChangeListener);
            endX.addListener(lastChangeListener);
            endY.addListener(lastChangeListener);
            controlBead.circle.centerXProperty().addListener(lastChangeListener);
            controlBead.circle.centerYProperty().addListener(lastChangeListener);
        }
    }

    public Number lastLength() {
        // Approximates arc length by summing speed |B'(t)| at 1000 left-end samples with step
        // 1/1000. For a straight curve from (0,0) through (50,0) to (100,0), xprime is 100
        // everywhere, giving 100000/1000 = 100.
        double len = 0 ;
        for (int i=0;i<1000;i++) {
            len += Math.sqrt(Math.pow(xprime(i/1000.0),2) + Math.pow(yprime(i/1000.0),2));
        }
        return len/1000.0 ;
    }


    @XmlTransient
    public void setSelected(boolean selected) {
        this.selected = selected ;
        controlBead.setSelected(selected);
    }

    public Boolean isSelected() {
        return selected ;
    }


    @Override
    public ArrayList<Bead> getBeadList () {
        ArrayList<Bead> r = new ArrayList<>();
        r.add(controlBead);
        return r;
    }

    // quadratic Bezier position and derivative at parameter t
    public double xfunc(double t) {
        // Expands (1-t)²P0 + 2t(1-t)P1 + t²P2 into powers of t; t=0 gives the start, and t=1 gives
        // the logical end, not the trimmed one.
        double x2 = endX.get(), x1 = curve.getControlX(), x0 = curve.getStartX() ;
        return (x2-2*x1+x0)*Math.pow(t,2) + (2*x1 - 2*x0)*t + x0 ;
    }
    public double yfunc(double t)  {
        double y2 = endY.get(), y1 = curve.getControlY(), y0 = curve.getStartY() ;
        return (y2-2*y1+y0)*Math.pow(t,2) + (2*y1 - 2*y0)*t + y0 ;
    }
    public double xprime(double t) {
        // Derivative of xfunc; its speed magnitude drives the arc-length sums.
        double x2 = endX.get(), x1 = curve.getControlX(), x0 = curve.getStartX() ;
        return 2*(x2-2*x1+x0)*t + 2*(x1 - x0) ;
    }
    public double yprime(double t)  {
        double y2 = endY.get(), y1 = curve.getControlY(), y0 = curve.getStartY() ;
        return 2*(y2-2*y1+y0)*t + 2*(y1 - y0) ;
    }

    public Point2D[] littleLine() {
        // The first loop finds the sample k where the accumulated length reaches total minus
        // targetMargin. t1 is one step before that point and t2 fifty steps after it, and together
        // they give the arrow's direction. The second loop stops one unit earlier and moves the
        // drawn end there. Example: a straight length of 100 with margin 5 gives a target of 85 in
        // steps of 0.1, so k is about 850, t1 is 0.849, t2 is 0.9, and the line ends near x=84.
        int k = 0 ;
        double len = 0, targetLen = lastLength().doubleValue();
        targetLen -= targetMargin;
        while (len < targetLen) {
            len += Math.sqrt(Math.pow(xprime(k/1000.0),2) + Math.pow(yprime(k/1000.0),2))/1000;
            k++ ;
        }
        double t1 = (k-1)/1000.0 ;
        double t2 = (k+50)/1000.0 ;
        len = 0 ;
        targetLen -= 1 ;
        int j = 0 ;
        while (len < targetLen) {
            len += Math.sqrt(Math.pow(xprime(j/1000.0),2) + Math.pow(yprime(j/1000.0),2))/1000;
            j++ ;
        }
        double t3 = j/1000.0 ;
        curve.setEndX(xfunc(t3));
        curve.setEndY(yfunc(t3));
        return new Point2D[]{new Point2D((float)xfunc(t1),(float)yfunc(t1))
                            ,new Point2D((float)xfunc(t2),(float)yfunc(t2))};
    }

    /**
     * Drawn end, which is the trimmed end once littleLine has run.
     */
    public Double getLastEndX() {
        return curve.getEndX();
    }
    public Double getLastEndY() {
        return curve.getEndY();
    }
    /**
     * Returns the control bead's centre, not the curve's start.
     */
    public Double getLastStartX() {
        return controlBead.circle.getCenterX();
    }
    public Double getLastStartY() {
        return controlBead.circle.getCenterY();
    }

    public Color getLcol() {
        return lcol.get();
    }

    /**
     * Does nothing for this curve type.
     */
    @Override
    public void setConArrow(Boolean con_arrow) {
    }


    @Override
    public void adjustLine() {
        // atan2 takes dx first, so the angle is measured from the y axis, and (cos, -sin) is
        // perpendicular to the chord. A horizontal chord (dx=100, dy=0) gives π/2 and lifts the
        // bead 40 units. A chord going straight down gives 0 and moves the bead 40 units to the
        // right.
        Double angle = Math.atan2(curve.getEndX() - curve.getStartX(), curve.getEndY() - curve.getStartY());
        controlBead.setCenterY(controlBead.getCenterY() - 40 * Math.sin(angle));
        controlBead.setCenterX(controlBead.getCenterX() + 40 * Math.cos(angle));
    }
}
