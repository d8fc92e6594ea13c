/*
 * Draws a connector as a JavaFX Group of Line segments joined by draggable bead circles, with each
 * segment's ends bound to bead centres or to outside bindings, so moving a bead reshapes both
 * segments that touch it. Six maps, lineSet and the ordered beadList record which segments meet at
 * which beads; addBead splits a segment in two and a non-primary press on a bead merges its two
 * segments back into one. The last segment (lastLine) can be rebound to stop targetMargin short of
 * the target, but only once setEndPoints and then setLastChangeListener have been called. Mouse
 * handlers dereference connectManager and arrowHead, so both must be set before the user
 * interacts. JAXB stores the colour and the bead list, and init rebuilds the segments from them.
 */
package nova.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.DoubleBinding;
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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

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
import nova.view.components.NVComponent;
import nova.view.components.util.CloudToken;
import nova.view.components.util.Targetable;
import nova.view.components.util.ViewToken;

/** Represents and manages a line with corners */
@XmlRootElement(name = "multiline")

public class MultiLine implements CanvasCurve {

    /**
     * One picker shared by every instance's colour dialog; selectColor loads the current colour
     * into it before each showing.
     */
    public static ColorPicker cp = new javafx.scene.control.ColorPicker();

    /** Binds a line to its anchoring points. */
    private HashMap<Line, PropPair> lineToStart = new HashMap<>();
    /** Binds a line to its anchoring points. */
    private HashMap<Line, PropPair> lineToEnd = new HashMap<>();
    /** Binds a bead to the line in which it is the start. */
    private HashMap<Bead, Line> beadToStart = new HashMap<>();
    /** Binds a bead to the line in which it is the end. */
    private HashMap<Bead, Line> beadToEnd = new HashMap<>();
    /** Binds a line to its start bead, if any. */
    private HashMap<Line, Bead> startToBead = new HashMap<>();
    /** Binds a line to its end bead, if any. */
    private HashMap<Line, Bead> endToBead = new HashMap<>();
    // this set never contains a line twice s.a.
    private HashSet<Line> lineSet = new HashSet<>();
    /** Line color. */
    @XmlAttribute(name = "color")
    @XmlJavaTypeAdapter(NMHeadless.ColorPropertyAdapter.class)
    private ObjectProperty<Color> lcol = new SimpleObjectProperty<Color>();
    /**
     * Applied to segments that prepLine creates later; setStrokeWidth also pushes it onto existing
     * segments.
     */
    private double strokeWidth;
    /**
     * Dash pattern copied into each new segment; an empty array gives a solid line.
     */
    private Double[] dashes = {};
    private CanvasConnectorManager.FlowDirection direction = null;

    /**
     * Holds every segment and bead circle; callers place it on the canvas through getGroup.
     */
    private Group group = new Group();
    /**
     * The segment that ends at the target; getLast*, lastLength, eval, littleLine and adjustLine
     * all read it, so they need it to be set first.
     */
    private Line lastLine = null;

    /**
     * Beads in path order, from the start point to the target.
     */
    @XmlElement(name = "bead")
    private ArrayList<Bead> beadList = new ArrayList<>();
    /**
     * Stays null until setLastChangeListener is called; while it is null, setLastLine only records
     * the segment.
     */
    private InvalidationListener lastChangeListener = null;
    private CanvasConnectorManager connectManager;
    private Arrow arrowHead;

    /**
     * Keeps init from building the segments twice.
     */
    private boolean inited;
    private boolean conArrow = true;
    private boolean selected = false;

    /**
     * Target point from setEndPoints, read by lastLineLen and by the end bindings of the last
     * segment.
     */
    private NumberBinding targetEndX, targetEndY;
    /**
     * How far short of the target the last segment stops; setEndPoints stores the given margin
     * plus 10, so a margin of 5 becomes 15.
     */
    private DoubleProperty targetMargin = new SimpleDoubleProperty();
    /**
     * Keeps that value so arrowToggle can restore it after zeroing the margin.
     */
    private double tMarginToggle = 0.0;

    /** Constructs an empty line, used only internally (by JAXB)  */
    public MultiLine() {
    }

    /** Constructs a line with parameterized line color.  */
    public MultiLine(Color color) {
        // The stroke width is not set here, so it stays 0.0 until setStrokeWidth is called.
        lcol.set(color);
    }

    /** Constructs a line with parameterized type (with/out arrowhead) */
    public MultiLine(boolean withArrow) {
        // withArrow picks one of two colour and width pairs; conArrow keeps its default of true.
        lcol.set(withArrow ? StrokeColorx : StrokeColor);
        setStrokeWidth(withArrow ? TermStrokeWidth : FlowStrokeWidth);
    }

    /** Constructs a single line between the given end points. */
    public MultiLine(NumberBinding startX, NumberBinding startY,
                     NumberBinding endX, NumberBinding endY, boolean conArrow) {

        // A plain two-point line with no beads; prepLine also records its four bindings in
        // lineToStart and lineToEnd.
        Line line = prepLine(startX, startY, endX, endY);
        this.conArrow = conArrow;
        lcol.set(conArrow ? StrokeColorx : StrokeColor);
        // Until a change listener is set, this only records the line as the last one.
        setLastLine(line);
        group.getChildren().add(line);
    }

    @Override
    public void init() {
        // An empty list returns without setting inited, so a later call made after beads were
        // added still builds the segments.
        if (inited || beadList.size() == 0) {
            // already initialized or nothing to initialize
            return;
        }
        // A single bead has no segment between beads; its segments to the end points come from
        // setEndPoints.
        if (beadList.size() == 1) { // special case
            Bead bead = beadList.get(0);
            initBead(bead);
            if (!group.getChildren().contains(bead.circle))
                group.getChildren().addAll(bead.circle);
        } else {
            Line line;
            // n beads give n-1 inner segments; with 3 beads, i=0 links bead0 to bead1 and i=1
            // links bead1 to bead2, also adding bead2's circle.
            for (int i = 0; i < beadList.size() - 1; i ++) {
                Bead bead1 = beadList.get(i);
                Bead bead2 = beadList.get(i + 1);
                initBead(bead1);
                // prepLine hands back any existing segment that starts at bead1's current position
                // instead of making a new one.
                if ((line = prepLine(bead1, bead2)) != null) {
                    lineToStart.put(line, new PropPair(bead1));
                    lineToEnd.put(line, new PropPair(bead2));
                    // beadToStart records a bead's incoming segment and beadToEnd its outgoing
                    // one, while startToBead and endToBead map a segment to the bead at its start
                    // and end.
                    beadToStart.put(bead2, line);
                    beadToEnd.put(bead1, line);
                    startToBead.put(line, bead1);
                    endToBead.put(line, bead2);
                }
                if (!group.getChildren().contains(bead1.circle))
                    group.getChildren().add(bead1.circle);
                if (!group.getChildren().contains(line))
                    group.getChildren().add(line);
                // The last bead is never bead1 in any iteration, so it gets its handlers and
                // circle here.
                if (i == beadList.size() - 2) {
                    initBead(bead2);
                    if (!group.getChildren().contains(bead2.circle))
                        group.getChildren().add(bead2.circle);
                }
                // Pushing segments behind the other children keeps the bead circles drawn on top
                // of them.
                line.toBack();
            }
        }
        inited = true;
    }

    /* Returns a line from one bead to another; see the overload below. */
    private Line prepLine(Bead from, Bead to) {
        // Both ends follow the bead centre properties, so dragging a bead moves the ends of its
        // adjacent segments.
        return prepLine(from.centerXProperty(), from.centerYProperty(),
                to.centerXProperty(), to.centerYProperty());
    }

    /* Return a line starting at startX/Y if one exists in lineSet.
    Otherwise, create a new one from startX/Y to endX/Y, set its properties, store it in lineSet and return it. */
    private Line prepLine(NumberBinding startX, NumberBinding startY,
                          NumberBinding endX, NumberBinding endY) {
        // do not create line twice
        Line l = null;
        // Reuse is decided only by exact equality of the current start coordinates; addBead
        // detects two coinciding points when both halves come back as the same segment.
        for (Line line: lineSet)
            if (line.getStartX() == startX.doubleValue() &&
                line.getStartY() == startY.doubleValue()) {
                l = line;
                break;
            }
        if (l != null)
            return l;

        Line line = new Line();
        lineSet.add(line);
        line.setStartX(startX.doubleValue());
        line.setStartY(startY.doubleValue());
        line.setEndX(endX.doubleValue());
        line.setEndY(endY.doubleValue());
        // Once bound, these properties follow the bindings, and setLastLine has to unbind the end
        // before rebinding it.
        line.startXProperty().bind(startX);
        line.startYProperty().bind(startY);
        line.endXProperty().bind(endX);
        line.endYProperty().bind(endY);
        // Kept so that a later split or merge can rebuild segments from the same bindings.
        lineToStart.put(line, new PropPair(startX, startY));
        lineToEnd.put(line, new PropPair(endX, endY));
        line.setStroke(lcol.get());
        // Binding the stroke to lcol lets one colour change recolour every segment at once.
        line.strokeProperty().bind(lcol);
        line.setStrokeWidth(strokeWidth);
        line.getStrokeDashArray().addAll(Arrays.asList(dashes));
        // An event filter, so lineClicked sees the press before any handler on the segment itself.
        line.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> lineClicked(line, e));
        return line;
    }

    @XmlTransient
    public Arrow getArrowHead() {
        return arrowHead;
    }

    @Override
    public void setArrowHead(Arrow arrowHead) {
        this.arrowHead = arrowHead;
    }

    /** Connects the end of line to given coordinates. <br> */
    @Override
    public void setEndPoints(NumberBinding startX, NumberBinding startY,
                             NumberBinding endX, NumberBinding endY,
                             double targetMargin) {
        // Same as the overload below, without adding a bead.
        setEndPoints(startX, startY, endX, endY, targetMargin, false);
    }

    /** Connects the end of line to given coordinates. <br>
     *  If <i>useBead</i> is set and no beads exist, a single bead is added in between the end points. */
    @Override
    public void setEndPoints(NumberBinding startX, NumberBinding startY,
                             NumberBinding targetEndX, NumberBinding targetEndY,
                             double targetMargin, boolean useBead) {

        this.targetEndX = targetEndX;
        this.targetEndY = targetEndY;
        // Example: a targetMargin of 5 stores 15 in the property and in tMarginToggle.
        this.targetMargin.set(targetMargin + 10.0);
        tMarginToggle = this.targetMargin.get();
        // Without beads, the group is cleared and now holds only the new start-to-target segment.
        if (beadList.isEmpty()) { // no beads present: a single line
            Line line = prepLine(startX, startY, targetEndX, targetEndY);
            setLastLine(line);
            group.getChildren().clear();
            group.getChildren().add(line);
            if (useBead) {
                // The bead goes at the midpoint raised by 30 pixels: a start of (0,0) and a target
                // of (100,100) give (50,20). Because the line is lastLine, addBead moves lastLine
                // to the second half.
                addBead(line, (startX.doubleValue() + targetEndX.doubleValue()) / 2,
                    -30 + (startY.doubleValue() + targetEndY.doubleValue()) / 2);
            }
            return;
        }
        // With beads, only the two outer segments are built here, start to first bead and last
        // bead to target; init builds the inner ones. With one bead, bead1 and bead2 are the same
        // bead.
        Bead bead1 = beadList.get(0);
        Bead bead2 = beadList.get(beadList.size() - 1);
        Line line1 = prepLine(startX, startY, bead1.centerXProperty(), bead1.centerYProperty());
        Line line2 = prepLine(bead2.centerXProperty(), bead2.centerYProperty(), targetEndX, targetEndY);

        // Links the outer segments into the maps so that later splits and merges at the first or
        // last bead find them.
        beadToStart.put(bead1, line1);
        beadToEnd.put(bead2, line2);
        startToBead.put(line2, bead2);
        endToBead.put(line1, bead1);

        if (!group.getChildren().contains(line1))
            group.getChildren().add(line1);
        if (!group.getChildren().contains(line2))
            group.getChildren().add(line2);
        line1.toBack();
        line2.toBack();
        // The segment into the target becomes the last one and, once a listener is set, gets the
        // margin bindings.
        setLastLine(line2);
    }

    /**
     * Checked in this order: delete mode deletes the whole connector, a secondary button opens the
     * colour dialog, and only a double primary press adds a bead.
     */
    private void lineClicked(Line line, MouseEvent e) {
        // In delete mode the press removes the connector through the target's view, and only if
        // the target is an NMConnectorTarget.
        if (connectManager.getCanvas().getConnectState() == CanvasController.ConnectState.DelSource) {
            Targetable target;
            if ((target = arrowHead.getTarget()) instanceof NMConnectorTarget)
                ((NMConnectorTarget)target).getView().deleteConnector(
                        (ConnectorSource)arrowHead.getSource(), arrowHead.getTLocus());
            return;
        }
        if (e.isSecondaryButtonDown()) {
            selectColor();
            return;
        }
        // A single press does nothing; the second press of a double click adds the bead where it
        // happened.
        if (e.getClickCount() == 1)
            return; // ignore single clicks
        if (e.getButton() != MouseButton.PRIMARY)
            return;
        addBead(line, e.getX(), e.getY());
        // Consumed so the canvas does not also handle the double click.
        e.consume();
    }

    /** Adds a bead to this line at given coordinates, splitting the line in two. */
    private void addBead(Line line, double x, double y) {
        // Splits line into line1 (old start to new bead) and line2 (new bead to old end), reusing
        // the old segment's bindings.
        Bead newBead = new Bead(x, y);
        initBead(newBead);
        Bead startBead = startToBead.get(line);
        Bead endBead = endToBead.get(line);
        // The old segment leaves the maps and lineSet first; otherwise prepLine would find it by
        // its start point and return it as line1.
        PropPair pair1 = lineToStart.remove(line);
        PropPair pair2 = lineToEnd.remove(line);
        lineSet.remove(line);
        Line line1 = prepLine(pair1.x, pair1.y,
                newBead.centerXProperty(), newBead.centerYProperty());
        Line line2 = prepLine(newBead.centerXProperty(), newBead.centerYProperty(),
                pair2.x, pair2.y);
        // If the new bead sits at the old start point, prepLine returns line1 for both halves and
        // the method stops here.
        if (line1 == line2) // the beads are at the same location; this should not occur.
            return;
        // Keeps lastLine on the segment that reaches the target.
        if (this.lastLine == line)
            setLastLine(line2);

        beadToStart.put(newBead, line1);
        beadToEnd.put(newBead, line2);
        startToBead.put(line2, newBead);
        endToBead.put(line1, newBead);

        // Inserting right after the start bead keeps beadList in path order.
        if (startBead != null) { // connect newBead to startBead
            beadToEnd.put(startBead, line1);
            startToBead.put(line1, startBead);
            int startIndex = beadList.indexOf(startBead);
            beadList.add(startIndex + 1, newBead);
        }
        if (endBead != null) { // connect newBead to endBead
            beadToStart.put(endBead, line2);
            endToBead.put(line2, endBead);
            // With no start bead the split segment began at the source, so the new bead goes just
            // before endBead.
            if (startBead == null) {
                int endIndex = beadList.indexOf(endBead);
                beadList.add(endIndex, newBead);
            }
        }
        // With no bead at either end, the split segment was the whole line and the new bead is
        // simply appended.
        if (startBead == null && endBead == null)
            beadList.add(newBead);
        group.getChildren().remove(line);
        group.getChildren().addAll(newBead.circle, line1, line2);
        line1.toBack();
        line2.toBack();
        // Keeps the new circle above the segments so it can be grabbed.
        newBead.circle.toFront();
    }

    /** Returns an ordered list containing all beads in this line. */
    @Override
    public ArrayList<Bead> getBeadList() {
        // The live list, not a copy; callers that change it change this line's beads.
        return beadList;
    }

    /**
     * Clicks on a bead are consumed so they never reach the canvas; press, drag and release go to
     * the handlers below.
     */
    private void initBead(Bead bead) {
        bead.addEventFilter(MouseEvent.MOUSE_CLICKED, e ->  e.consume());
        bead.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> drag(bead, e));
        bead.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> beadPressed(bead, e));
        bead.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> release(bead, e));
    }

    /**
     * A primary press starts moving the bead; any other button deletes the bead and joins its two
     * segments into one.
     */
    private void beadPressed(Bead bead, MouseEvent e) {
        if (e.getButton().equals(MouseButton.PRIMARY)) {
            // Sets the canvas's no-drag flag, which release clears again.
            connectManager.getCanvas().setNoDrag(true);
            bead.circle.setFill(dragCol);
            bead.initEdit();
            connectManager.getCanvas().initEdit();
            e.consume();
            return;
        }
        // line1 is the bead's incoming segment and line2 its outgoing one.
        Line line1 = beadToStart.get(bead);
        Line line2 = beadToEnd.get(bead);
        Bead startBead = startToBead.get(line1);
        Bead endBead = endToBead.get(line2);
        // The merged segment runs from line1's start binding to line2's end binding; both old
        // segments leave lineSet so prepLine cannot reuse them.
        PropPair pair1 = lineToStart.remove(line1);
        PropPair pair2 = lineToEnd.remove(line2);
        lineSet.remove(line1);
        lineSet.remove(line2);

        Line newLine = prepLine(pair1.x, pair1.y, pair2.x, pair2.y);
        // If the outgoing segment reached the target, the merged one becomes the last segment.
        if (this.lastLine == line2)
            setLastLine(newLine);
        if (startBead != null) {
            beadToEnd.put(startBead, newLine);
            startToBead.put(newLine, startBead);
        }
        if (endBead != null) {
            beadToStart.put(endBead, newLine);
            endToBead.put(newLine, endBead);
        }

        beadList.remove(bead);
        group.getChildren().removeAll(bead.circle, line1, line2);
        group.getChildren().add(newLine);
        newLine.toBack();
        // Lets the arrow head redraw for the changed path, so arrowHead must be set.
        arrowHead.update();
        e.consume();
    }

    private void drag(Bead bead, MouseEvent e) {
        // Secondary-button drags are swallowed without moving anything.
        if (e.getButton().equals(MouseButton.SECONDARY)) {
            e.consume();
            return;
        }
        // The delta is taken before the bead moves, so it covers only this drag step: a centre of
        // (100,50) with the mouse at (104,47) gives dx=4, dy=-3.
        final double dx = e.getX() - bead.circle.getCenterX();
        final double dy = e.getY() - bead.circle.getCenterY();
        bead.setCenterXY(e.getX(), e.getY());
        // An unselected bead moves alone, and the method returns before consuming the event.
        if (!bead.isSelected())
            return;
        final CanvasController canvas = connectManager.getCanvas();

        // Moves the rest of the selection by the same step, clamping each position.
        for (ViewToken tok: canvas.getSelecteds())
            tok.relocate(NVComponent.clampX(tok.getLayoutX() + dx), NVComponent.clampY(tok.getLayoutY() + dy));

        for (Bead b: canvas.getSelectedBeads()) {
            // The dragged bead was already placed at the mouse position above.
            if (bead == b)
                continue;
            b.setCenterXY(NVComponent.clampX(b.circle.getCenterX() + dx),
                    NVComponent.clampY(b.circle.getCenterY() + dy));
        }
        for (CloudToken c: canvas.getSelectedClouds())
            c.relocate(NVComponent.clampX(c.getLayoutX() + dx), NVComponent.clampY(c.getLayoutY() + dy));
        e.consume();
    }

    private void release(Bead bead, MouseEvent e) {
        // On release the bead snaps to the grid, canvas dragging is re-enabled and the fill
        // returns to its selected or normal colour.
        connectManager.getCanvas().snapToGrid(bead.circle);
        connectManager.getCanvas().setNoDrag(false);
        bead.circle.setFill(bead.selected.booleanValue() ? beadCol_sel : beadCol);
        doUE(bead);
        e.consume();
    }

    private void doUE(Bead bead) {
        // A null oldLoc means no move is pending, so no undo entry is recorded.
        if (bead.oldLoc == null)
            return;
        // a selected bead records the edit for the whole selection
        if (!bead.isSelected()) {
            connectManager.getCanvas().getMainApp().addAction(bead.createMoveEdit());
        } else
            connectManager.getCanvas().getMainApp().addActions(
                connectManager.getCanvas().doUE());
        // Clearing oldLoc stops the same move from being recorded twice.
        bead.oldLoc = null;
    }

    @Override
    @XmlTransient
    public void setSelected(boolean selected) {
        this.selected = selected;
        // Passes the flag on to every bead.
        beadList.stream().forEach(bead -> bead.setSelected(selected));
    }

    @Override
    public Boolean isSelected() {
        return selected;
    }

    /** Translates all beads by the given offset. */
    @Override
    public void translate(double x, double y) {
        // Only the beads move; segments follow through their bindings, while ends bound to outside
        // points stay put.
        beadList.forEach((Bead bead) -> bead.translate(x, y));
    }

    @Override
    public void setConnectManager(CanvasConnectorManager connectManager) {
        this.connectManager = connectManager;
    }

    @Override
    public void toBack() {
        for (Line line: lineSet)
            line.toBack();
    }

    private void setLastLine(Line line) {
        // With a listener present, the end is rebound so the segment stops targetMargin short of
        // the target along its own direction.
        if (lastChangeListener != null) {
            line.endXProperty().unbind();
            line.endYProperty().unbind();

            DoubleBinding llen = lastLineLen(line);

            line.endXProperty().bind(lastXY(llen, targetMargin,
                line.startXProperty(), targetEndX));
            line.endYProperty().bind(lastXY(llen, targetMargin,
                    line.startYProperty(), targetEndY));

            // The listener is told about any change to either end of the last segment.
            line.startXProperty().addListener(lastChangeListener);
            line.startYProperty().addListener(lastChangeListener);
            line.endXProperty().addListener(lastChangeListener);
            line.endYProperty().addListener(lastChangeListener);
        }
        this.lastLine = line;
    }

    /** Duplicates the multiline and its beads fields, not connectors or group. */
    @Override
    public MultiLine duplicate() {
        // Copies only the colour and the beads; stroke width, dashes, connect manager, arrow and
        // end points are left unset on the copy.
        MultiLine ret = new MultiLine(getLcol());
        Bead [] newBeads = beadList.stream()
                .map(b -> b.duplicate())
                .toArray(Bead[]::new);
        ret.beadList = new ArrayList<>();
        ret.beadList.addAll(Arrays.asList(newBeads));
        // Builds the segments between the copied beads.
        ret.init();
        return ret;
    }

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public Double getLastEndX() {
        return lastLine.getEndX();
    }

    @Override
    public Double getLastEndY() {
        return lastLine.getEndY();
    }

    @Override
    public Double getLastStartX() {
        return lastLine.getStartX();
    }

    @Override
    public Double getLastStartY() {
        return lastLine.getStartY();
    }

    @Override
    public String toString() {
        return beadList.toString();
    }

    @Override
    public Number lastLength() {
        // Length of the segment as drawn, including the margin cut: (0,0) to (3,4) gives 5.
        double dx = lastLine.getEndX() - lastLine.getStartX(),
               dy = lastLine.getEndY() - lastLine.getStartY();
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Computes the last line-length ("llen") value. */
    public DoubleBinding lastLineLen(Line line) {
        // Distance from the last segment's start to the target itself, recomputed whenever either
        // point changes; unlike lastLength it ignores the margin.
        return new DoubleBinding() {
            {
                super.bind(targetEndX, targetEndY,
                    line.startXProperty(), line.startYProperty());
            }
            @Override protected double computeValue() {
                return Math.sqrt(
                    Math.pow(targetEndX.doubleValue() - line.getStartX(), 2)
                  + Math.pow(targetEndY.doubleValue() - line.getStartY(), 2));
            }
        };
    }

    /** Computes the last line-end coordinates ("lastLine" X or Y, respectively). */
    public DoubleBinding lastXY(DoubleBinding llen, DoubleProperty diff,
                                DoubleProperty source, NumberBinding target) {
        return new DoubleBinding() {
            {
                super.bind(llen, diff, source, target);
            }
            @Override protected double computeValue() {
                // foot is the fraction of the way toward the target where the end lands: llen 100
                // and diff 15 give 0.85, so a source x of 0 and a target x of 100 give 85.
                double foot = (llen.doubleValue() - diff.doubleValue()) / llen.doubleValue();
                return (1 - foot) * source.doubleValue() + foot * target.doubleValue();
            }
        };

    }

    @Override
    public void setLastChangeListener(InvalidationListener lastChangeListener) {
        this.lastChangeListener = lastChangeListener;
        // The bindings are applied to the current last segment at once, so setEndPoints must
        // already have set the target.
        setLastLine(lastLine);
    }

    @XmlTransient
    public Boolean isConArrow() {
        return conArrow;
    }

    @Override
    public void setConArrow(Boolean value) {
        this.conArrow = value;
    }

    @Override
    public void setColor(Color color) {
        lcol.set(color);
    }

    @Override
    public ObjectProperty<Color> colorProperty() { return lcol; }

    @Override
    public void setStrokeWidth(Double thickness) {
        // Also stored so that segments created later get the same width.
        strokeWidth = thickness;
        for (Line line: lineSet)
            line.setStrokeWidth(thickness);
    }

    /** Sets the dash pattern of all lines. */
    @Override
    public void setLineDashes(Double... dashes) {
        this.dashes = dashes;
        for (Line line: lineSet) {
            ObservableList<Double> list = line.getStrokeDashArray();
            list.clear();
            list.addAll(Arrays.asList(dashes));
        }
    }

    public void setDirection(CanvasConnectorManager.FlowDirection direction) { this.direction = direction; }

    /**
     * Select color for the line.
     */
    @Override
    public void selectColor() {
        // Opens a modal dialog showing the shared picker; only OK produces a result, since the
        // converter returns null otherwise and that gives an empty Optional.
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Choose Line Color");
        Color oldColor = lcol.get();
        cp.setValue(oldColor);
        dialog.getDialogPane().setContent(cp);
        final ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        final ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(cancelButton, okButton);

        dialog.setResultConverter((ButtonType dialogButton) -> {
            if (dialogButton == okButton) {
                return NMComponent.webColor(cp.getValue());
            }
            return null;
        });

        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            // On OK the picked colour goes to this line and to every selected arrow.
            setAllColors(cp.getValue());
            return;
        }
        // On cancel the colour read before the dialog opened is put back.
        lcol.set(oldColor);
    }

    @Override
    public Point2D[] littleLine() {
        return new Point2D[] {
            new Point2D(lastLine.getEndX(), lastLine.getEndY()),
            eval(1.01)
        };
    }

    /** Returns the point at parameter t along the last line. */
    public Point2D eval(double t) {
        return new Point2D(
                (1 - t) * getLastStartX() + t * getLastEndX(),
                (1 - t) * getLastStartY() + t * getLastEndY());
    }

    private void setAllColors(Color color) {
        lcol.set(color);
        // Needs connectManager to be set.
        for (Arrow a: connectManager.getSelecteds())
            a.setColor(color);
    }

    public Color getLcol() {
        return lcol.get();
    }

    public void arrowToggle(Boolean intoOn) {
        // true restores the margin saved in setEndPoints, and false lets the last segment reach
        // the target; the end bindings recompute.
        targetMargin.set(intoOn ? tMarginToggle : 0.0);
    }

    @Override
    public void adjustLine() {
        // Only a line without beads gets a bend.
        if (!beadList.isEmpty())
            return;
        final double gap = 40;
        // atan2 takes dx before dy here, so cos(alpha) is dy/len and sin(alpha) is dx/len, and the
        // offset below is perpendicular to the line. A segment from (0,0) to (100,0) gives alpha =
        // pi/2 and a bead at (50,-40).
        Double alpha = Math.atan2(lastLine.getEndX() - lastLine.getStartX(),
                                  lastLine.getEndY() - lastLine.getStartY());
        double midX = (lastLine.getEndX() + lastLine.getStartX()) / 2 + gap * Math.cos(alpha);
        double midY = (lastLine.getEndY() + lastLine.getStartY()) / 2 - gap * Math.sin(alpha);
        addBead(lastLine, midX, midY);
    }

    /**
     * The x and y bindings at one end of a segment, either a bead centre or an outside point.
     */
    public static class PropPair {
        public NumberBinding x, y;
        PropPair(Bead b) {
            this(b.centerXProperty(), b.centerYProperty());
        }
        PropPair(NumberBinding x, NumberBinding y) {
            this.x = x;
            this.y = y;
        }
    }
}
