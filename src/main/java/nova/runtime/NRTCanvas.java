/*
 * A JavaFX BorderPane that shows an input control panel on top and, in the centre, a content pane
 * of DisplayHost panels, with rubber-band selection, shift-scroll zoom and PNG export. Panels are
 * queued with enqueuePanel into a priority queue ordered by level and then sequence number.
 * buildContent drains that queue through layoutHosts and placeHost into contentGroup, and reload
 * re-queues the last laid-out panels to rebuild everything. setInputPanel gives each input pane a
 * grid cell from the project's layout properties. exportPng reads both inputPanel and
 * contentGroup, so setInputPanel and buildContent must both have run before it.
 */
package nova.runtime;

import MIRITO.display.JNCanvasPanel;
import MIRITO.display.jfx.InputControlPanel;
import MIRITO.display.jfx.InputPane;
import MIRITO.display.jfx.SliderPane;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import nova.MainApp;
import nova.project.NMLayout;
import nova.runtime.view.ControlMap;
import nova.runtime.view.DisplayHost;

/**
 * Canvas for auto-generated user forms and panels.
 *
 * Containers:
 *    InputControlPanel          inputPanel (top)
 *    Canvas                     selectionCanvas
 *    Pane                       contentPane (center)
 *    Group                      contentGroup
 */
public final class NRTCanvas extends BorderPane {

    public enum Orient {
        landscape, portrait
    };

    /**
     * Each shift-scroll step multiplies the scale by this value or divides by it; two steps up
     * from 1.0 give 1.21. The field is static, so every instance shares it.
     */
    static private double zoomFactor = 1.1;

    // Content pane
    private Pane contentPane;

    // Input pane
    private InputControlPanel inputPanel;

    // Selection canvas
    private Canvas selectionCanvas;
    /**
     * Drawing context of selectionCanvas, used only to stroke and clear the rubber-band rectangle.
     */
    private GraphicsContext graphics;
    /**
     * Drag origin in content-pane coordinates; beginSelection subtracts the input panel's height
     * from Y.
     */
    private double dragStartX;
    private double dragStartY;

    /**
     * Holds panels until the next layoutHosts call; for example, (level 1, seq 5) is taken before
     * (level 2, seq 0).
     */
    private PriorityQueue<JNCanvasPanel> pendingPanels;
    /**
     * Every panel taken from the queue by the last layout, kept so that reload can queue them
     * again.
     */
    private ArrayList<JNCanvasPanel> panels = new ArrayList<>();
    /**
     * Filled only through registerHost and unregisterHost; as a set it ignores a host registered
     * twice.
     */
    private HashSet<DisplayHost> registeredHosts = new HashSet<>();

    private Group contentGroup;
    private Group rootGroup;

    private MainApp app;
    private ScrollPane scrollPane;
    private boolean scrollZoomEnabled = true;

    /**
     * placeHost starts a new row once this many hosts have been placed in the current one.
     */
    private int maxPerRow = 2;

    /**
     * Layout cursor shared by layoutHosts and placeHost; layoutHosts resets all four fields before
     * each pass.
     */
    private int itemsInRow = 0;
    private double nextX = 0;
    private double nextY = 1;
    private double rowHeight = 0;

    public NRTCanvas(MainApp app) {
        this.app = app;
        // Ascending order by getLevNo, with getSeqNo breaking ties, both compared by subtraction.
        pendingPanels = new PriorityQueue<>(new Comparator<JNCanvasPanel>() {

            private int compareLevels(JNCanvasPanel o1, JNCanvasPanel o2) {
                return (o1.getLevNo() != o2.getLevNo())
                        ? o1.getLevNo() - o2.getLevNo()
                        : o1.getSeqNo() - o2.getSeqNo();
            }

            @Override
            public int compare(JNCanvasPanel o1, JNCanvasPanel o2) {
                return compareLevels(o1, o2);
            }

        });
        selectionCanvas = new Canvas();
        graphics = selectionCanvas.getGraphicsContext2D();
        // A press anywhere on the canvas, including the input area, starts a selection.
        setOnMousePressed(this::beginSelection);
        // Registered as a filter, so it sees scroll events before the panes beneath it; the event
        // is consumed only when a zoom actually happened, so plain scrolling still reaches its
        // usual handlers.
        addEventFilter(ScrollEvent.ANY, evt -> {
            synchronized(this){
                // handleScroll clears this flag while it scales, so a scroll that arrives in that
                // window is ignored.
                if(!scrollZoomEnabled)
                    return;
                if(!handleScroll(evt))
                    return;
                evt.consume();
            }
        });

        // A Group's layout bounds include its children's transforms, so the zoomed canvas reports
        // its scaled size to whatever holds rootGroup.
        rootGroup = new Group();
        rootGroup.getChildren().addAll(this);
    }

    public final void setTransparentBackground(){
        setStyle("-fx-background-color: transparent;");
    }

    public final void setInputPanel(InputControlPanel p){
        inputPanel = p;

        // Style the input panel
        inputPanel.getStyleClass().add("mainpanel");
        // Clearing the inline style lets the "mainpanel" stylesheet class take effect.
        inputPanel.setStyle(null);  // to clear program-generated background
        inputPanel.setPadding(new Insets(20, 20, 20, 20));

        // Each of the three pane lists is set up against this canvas before the grid layout is
        // applied.
        DisplayHost.initMSP(inputPanel.getMPanes(), this);
        DisplayHost.initMSP(inputPanel.getMSPanes(), this);
        DisplayHost.initMSP(inputPanel.getMTPanes(), this);

        // Wrap the input panel in an AnchorPane
        AnchorPane anchor = new AnchorPane();
        anchor.setStyle("-fx-background-color: white;");
        // The white backing follows the input panel's size as that size changes.
        anchor.prefHeightProperty().bind(inputPanel.heightProperty());
        anchor.prefWidthProperty().bind(inputPanel.widthProperty());
        AnchorPane.setLeftAnchor(inputPanel, 0.0);
        AnchorPane.setTopAnchor(inputPanel, 0.0);

        anchor.getChildren().add(inputPanel);

        setTop(anchor);

        // Needs app.getProject(), because cell positions come from the project's layout entries.
        applyGridLayout();
    }

    private Pane getContentPane(){
        return contentPane;
    }

    /**
     * A queued panel appears only after the next buildContent or reload.
     */
    public final void enqueuePanel(JNCanvasPanel canvasPanel){
        pendingPanels.offer(canvasPanel);
    }

    public static void noop(){
        // no-op
    }

    /**
     * Builds the content pane with its content group and lays out
     * the pending panels.
     */
    public final void buildContent(){

        // Build selectionCanvas before contentGroup & contentPane
        selectionCanvas.setStyle("-fx-background-color: transparent;");

        // Build the contentPane
        contentPane = new Pane();
        // The clip follows the pane's size, so hosts in contentGroup never paint outside the pane.
        Rectangle clipRect = new Rectangle();
        clipRect.widthProperty().bind(contentPane.widthProperty());
        clipRect.heightProperty().bind(contentPane.heightProperty());
        contentPane.setClip(clipRect);
        contentPane.setMinSize(3000, 3000);
        contentPane.getStyleClass().add("mainpanel");

        // Build contentGroup and add it to contentPane
        contentGroup = new Group();
        // The selection canvas is added first, so it lies beneath contentGroup and hosts draw over
        // the rubber band.
        contentPane.getChildren().add(selectionCanvas);
        contentPane.getChildren().add(contentGroup);

        // Press, drag and release together form the rubber-band selection: begin, draw, then
        // select.
        contentPane.setOnMousePressed(e -> beginSelection(e));
        contentPane.setOnMouseDragged(e -> drawSelectionRect(e));
        contentPane.setOnMouseReleased(e -> finishSelection(e));

        // Bind sizes of contained canvases
        selectionCanvas.widthProperty().bind(contentPane.widthProperty());
        selectionCanvas.heightProperty().bind(contentPane.heightProperty());

        setCenter(contentPane);

        // Zoom and scroll are reset before the hosts are laid out again.
        resetView();
        layoutHosts();

    }

    /**
     * Updates content grid with new DisplayHost items
     */
    private void layoutHosts(){
        // The cursor starts at y = -1 here. When the queue is empty, nextY ends at -1 + 0 = -1 and
        // nothing is placed.
        itemsInRow = 0;
        rowHeight = 0;
        nextX = 0;
        nextY = -1;
        panels.clear();

        ArrayList<DisplayHost> pendingNubies = new ArrayList<>();

        while(!pendingPanels.isEmpty()){

            // Every queued panel gets its own host at the cursor. host.add may move the host, so
            // its position is read again afterwards.
            DisplayHost host = new DisplayHost(this);
            JNCanvasPanel canvasPanel = pendingPanels.poll();
            panels.add(canvasPanel);
            host.setLayoutX(nextX);
            host.setLayoutY(nextY);
            host.add(canvasPanel);

            // Nubie hosts are held back and placed on the grid once every other host is in.
            if(host.isNubie()){
                pendingNubies.add(host);
            }else{
                contentGroup.getChildren().add(host);
                // If host's layoutY is greater than nextY
                //      then set nextX to the right edge of the host
                if(host.getLayoutY() > nextY){
                    nextX = host.getLayoutX() + host.getDisplayWidth();
                    nextY = host.getLayoutY();
                    rowHeight = host.getDisplayHeight();
                }
                else if(host.getLayoutY() == nextY){
                    nextX = Math.max(nextX, host.getLayoutX() + host.getDisplayWidth());
                    // Here the row height is the tallest host's height in the row, as in
                    // placeHost.
                    rowHeight = Math.max(rowHeight, host.getDisplayHeight());
                }
            }
        }

        /*
         * Place the "nubie" hosts.
         */
        nextY += rowHeight;
        nextX = 0;
        for(DisplayHost host : pendingNubies){
            placeHost(host);
        }
    }

    /*
     * Places a host in grid, updating nextX, nextY, itemsInRow and rowHeight
     */
    private void placeHost(DisplayHost host){

        // Example with maxPerRow 2, starting at (0, 100): hosts of width 200 and 300 and height
        // 100 and 150 land at (0, 100) and (200, 100). The row is then full, so the cursor moves
        // to (0, 250).
        host.setLayoutX(nextX);
        host.setLayoutY(nextY);

        double height = host.getDisplayHeight();
        double width = host.getDisplayWidth();

        rowHeight = Math.max(rowHeight, height);
        nextX = nextX + width;

        contentGroup.getChildren().add(host);
        itemsInRow+=1;

        /* Move to the next row when the row is full. */
        if(itemsInRow >= maxPerRow){
            nextY = nextY + rowHeight;
            nextX = 0;
            rowHeight = 0;
            itemsInRow = 0;
        }
    }

    /**
     * Reloads the layout. It preserves the input panel.
     */
    public final void reload(){
        // layoutHosts clears panels and drains the queue, so the panels must be queued again
        // before the rebuild.
        pendingPanels.addAll(panels);
        contentPane.getChildren().clear();
        // Removes the old top and center nodes; setInputPanel and buildContent install fresh ones.
        getChildren().clear();

        // Needs inputPanel to be non-null, since setInputPanel styles it and reads its panes.
        setInputPanel(inputPanel);
        buildContent();

        // Display the contentPane
        Platform.runLater(() -> {
            layout();
        });
    }

    public final void clearContent(){
        // The null checks let this run before setInputPanel or buildContent has been called.
        if(inputPanel != null)
            inputPanel.getChildren().clear();
        if(contentPane != null)
            contentPane.getChildren().clear();
        getChildren().clear();

        resetView();
    }

    private void beginSelection(MouseEvent e){
        // No selection can start until an input panel has been set.
        if(inputPanel == null)
            return;

        // Avoid jumping by translating y coord
        dragStartX = e.getX();
        dragStartY = e.getY() - inputPanel.getHeight();
        clearSelection();

        // A dash length of 3 marks the rubber band; finishSelection sets it back to solid.
        graphics.setLineDashes(3);
    }

    // Clear all selected elements
    public final void clearSelection(){
        if(contentGroup == null)
            return;
        // The cast holds because only layoutHosts and placeHost add children to contentGroup, and
        // both add DisplayHosts.
        for(Node child : contentGroup.getChildren()){
            ((DisplayHost)child).setSelected(false);
        }
    }

    private void drawSelectionRect(MouseEvent e){
        // Clear previous highlight rectangle
        graphics.clearRect(0, 0, getWidth(), getHeight());

        // The stroke colour is chosen to contrast with the current theme.
        graphics.setStroke(app.isWhiteMode() ? Color.BLACK : Color.WHITE);
        graphics.strokeRect(dragStartX,
                        dragStartY,
                        e.getX() - dragStartX,
                        e.getY() - dragStartY);
    }

    private void finishSelection(MouseEvent e){
        graphics.clearRect(0, 0, getWidth(), getHeight());
        // Restores solid strokes for the next time the context draws.
        graphics.setLineDashes(0);
        // A drag up or to the left is normalised, so the rectangle always has a non-negative width
        // and height.
        Rectangle rect = new Rectangle(Math.min(dragStartX, e.getX()),
                        Math.min(dragStartY, e.getY()),
                        Math.abs(e.getX() - dragStartX),
                        Math.abs(e.getY() - dragStartY));
        // The rectangle is not in any scene, so its bounds in parent are just its own geometry.
        Bounds b = rect.getBoundsInParent();
        // Select DisplayHosts in region
        if(contentGroup == null)
            return;

        // A host is selected only if it lies fully inside the region; one that is only partly
        // covered stays unselected.
        for(Node child : contentGroup.getChildren()){
            // If fully within the selection
            if(b.contains(child.getBoundsInParent()))
                ((DisplayHost)child).setSelected(true);
        }
    }

    // Returns SliderPanes in the input panel
    public final Collection<SliderPane> getSliderPanes(){
        // Only direct children of the input panel are checked, so slider panes nested deeper are
        // not returned.
        ArrayList<SliderPane> panes = new ArrayList<>();

        for(Node pane : inputPanel.getChildren()){
            if(pane instanceof SliderPane){
                panes.add((SliderPane)pane);
            }
        }

        return panes;
    }

    // Keep track of host
    public final void registerHost(DisplayHost host){
        registeredHosts.add(host);
    }

    public final void unregisterHost(DisplayHost host){
        registeredHosts.remove(host);
    }

    public final Set<DisplayHost> getRegisteredHosts(){
        // The live set is returned, so callers see later register and unregister calls.
        return registeredHosts;
    }

    public final double getContentWidth(){
        // contentPane exists only after buildContent, so this and getContentHeight need that call
        // first.
        return contentPane.getWidth();
    }

    public final double getContentHeight(){
        return contentPane.getHeight();
    }

    // Provides access to app
    public final MainApp getApp(){
        return app;
    }

    // Zoom in/out
    private boolean handleScroll(ScrollEvent evt){
        synchronized(this){
            // Only shift plus the wheel zooms; returning false leaves the event unconsumed.
            if(!evt.isShiftDown())
                return false;

            double delta = evt.getDeltaY();
            if(delta == 0)
                return false;

            scrollZoomEnabled = false;
            // A positive delta zooms in by 1.1 and a negative one zooms out by 1/1.1, about 0.909.
            double scaleFactor = delta > 0 ? zoomFactor : 1 / zoomFactor;
            // Scale
            scaleBy(scaleFactor);
            scrollZoomEnabled = true;
            return true;
        }
    }

    /**
     * Applies layout constraints. This method should be called
     * before layout pass.  It may also be called any times
     * as necessary.
     */
    private void applyGridLayout(){
        // Cells already taken, used to turn away a second pane that asks for the same cell.
        ArrayList<Pair<Integer, Integer>> coords = new ArrayList<>();   // (x => row, y => col)
        // Insertion order keeps unplaced panes in the order the input panel lists them.
        HashSet<Node> noCoords = new LinkedHashSet<>();
        HashMap<Node, Pair<Integer, Integer>> nodeToCoord = new HashMap<>();
        for(InputPane inputPane : inputPanel.getIPanes()){
            Node node = inputPane.getPane();
            // Each pane's layout entry is looked up by the pane's id; panes without an entry are
            // placed later.
            NMLayout layout = app.getProject().getLayout(inputPane.getMyId(), false);
            if(layout == null){
                noCoords.add(node);
                continue;
            }

            HashMap<?, ?> properties = layout.getProperties();
            // Row and column are stored as strings; a missing or non-numeric value sends the pane
            // to the unplaced set.
            String row = (String) properties.get("row");
            String col = (String) properties.get("col");
            if(row == null || col == null){
                noCoords.add(node);
                continue;
            }

            int r, c;
            try{
                r = Integer.parseInt(row);
                c = Integer.parseInt(col);
            }catch(NumberFormatException nfe){
                noCoords.add(node);
                continue;
            }

            Pair<Integer, Integer> coord = new Pair<>(r, c);
            // The first pane to claim a cell keeps it, and later claimants are placed after the
            // grid.
            if(coords.contains(coord)){
                noCoords.add(node);
                continue;
            }

            nodeToCoord.put(node, coord);
            coords.add(coord);
        }

        // If no pane has a valid cell, the method returns without placing the others or fixing
        // constraints.
        if(nodeToCoord.size() == 0)
            return;

        int maxRow = 0;
        int maxCol = 0;
        for(Node node : nodeToCoord.keySet()){
            Pair<Integer, Integer> coord = nodeToCoord.get(node);
            int rowIndex = coord.getKey();
            int columnIndex = coord.getValue();
            GridPane.setColumnIndex(node, columnIndex);
            GridPane.setRowIndex(node, rowIndex);
            maxRow = Math.max(maxRow, rowIndex);
            maxCol = Math.max(maxCol, columnIndex);
        }
        // noCoords: append after the max row and col

        // Finds max-col on the same row
        if(noCoords.size() > 0){
            // Finds the last column used in the bottom row, so unplaced panes continue from there.
            int maxNormalColSameRow = -1;
            for(Pair<Integer, Integer> coord : nodeToCoord.values()){
                if(coord.getKey() == maxRow)
                    maxNormalColSameRow = Math.max(maxNormalColSameRow, coord.getValue());
            }
            // Begin laying
            int displayWidth = inputPanel.getInputWidth();
            int rowIndex = maxRow;
            int colIndex = maxNormalColSameRow + 1;
            for(Node node : noCoords){
                // Wrap to the next row?
                if(colIndex >= displayWidth){
                    rowIndex += 1;
                    colIndex = 0;
                }

                GridPane.setRowIndex(node, rowIndex);
                GridPane.setColumnIndex(node, colIndex);
                maxRow = Math.max(maxRow, rowIndex);
                maxCol = Math.max(maxCol, colIndex);
                colIndex += 1;
            }
        }

        // Constraint counts are the highest index plus one, covering both placed and appended
        // panes.
        ControlMap.fixColumnConstraints(inputPanel, maxCol + 1);
        ControlMap.fixRowConstraints(inputPanel, maxRow + 1);

        inputPanel.requestLayout();
    }

    /**
     * Returns null on success, or the I/O error's message if writing fails.
     */
    public final String exportPng(File out){
        Rectangle2D bounds = computeBounds(inputPanel.getChildren());
        Rectangle2D contentBounds = computeBounds(contentGroup.getChildren());

        // The input area and the content are stacked, so width is the wider of the two and height
        // is their sum plus a 10-pixel gap.
        double totalWidth = Math.max(bounds.getWidth(), contentBounds.getWidth());
        double totalHeight = bounds.getHeight() + contentBounds.getHeight() + 10;

        Rectangle2D totalBounds = new Rectangle2D(0, 0, totalWidth, totalHeight);

        SnapshotParameters options = new SnapshotParameters();
        options.setViewport(totalBounds);

        // Passing null makes snapshot allocate a new image of the viewport's size.
        WritableImage image = snapshot(options, null);
        try {
            BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);
            ImageIO.write(bImage, "png", out);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Bounds run from the origin to the furthest right and bottom edges; an empty list gives 0 by
     * 0.
     */
    private static Rectangle2D computeBounds(List<Node> nodes){
        double maxWidth = 0;
        double maxHeight = 0;

        for(Node node : nodes){
            Bounds bounds = node.getBoundsInParent();
            maxWidth = Math.max(bounds.getMaxX(), maxWidth);
            maxHeight = Math.max(bounds.getMaxY(), maxHeight);
        }

        return new Rectangle2D(0, 0, maxWidth, maxHeight);
    }

    public final void resetView(){
        // Zoom goes back to 1:1, and the scroll pane, if one is set, returns to the top-left
        // corner.
        setScaleX(1.0);
        setScaleY(1.0);

        if(scrollPane != null){
            scrollPane.setHvalue(0);
            scrollPane.setVvalue(0);
        }
    }

    private void scaleBy(double factor){
        // Scaling is multiplicative and about the node's centre, so repeated steps compound.
        setScaleX(getScaleX() * factor);
        setScaleY(getScaleY() * factor);
    }

    public final Group getRootGroup(){
        return rootGroup;
    }

    public final void setScrollPane(ScrollPane scroll){
        // Used only by resetView, which skips scrolling when no scroll pane has been set.
        scrollPane = scroll;
    }

    public final InputControlPanel getInputPanel(){
        return inputPanel;
    }
}
