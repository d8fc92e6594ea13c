/*
 * Base of every canvas view of a model component. Subclasses declare public static TYPE, Icon and
 * Images fields, which are read by reflection, and each instance holds a model, a cached token and
 * a property controller. The mouse handlers on the token drive four things: selection, dragging
 * clamped to the canvas, two-step connector editing through the canvas connect state, and undoable
 * moves. A move follows a set order: pressed records the start point with initEdit, drag shifts
 * the node or the whole selection, and released snaps to the grid and records a move edit with
 * doUE.
 */
package nova.view.components;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import nova.MainApp;
import nova.MainApp.HelpMode;
import nova.dependency.CanvasEdit.MoveEdit;
import nova.dependency.Point;
import nova.model.components.ConnectorSource;
import nova.model.components.NMComponent;
import nova.model.components.NMConnectorTarget;
import nova.util.CanvasConnectorManager;
import nova.util.CanvasConnectorManager.Locus;
import nova.util.CanvasCurve.Bead;
import nova.util.NVUtil;
import nova.view.CanvasController;
import nova.view.CanvasController.ConnectState;
import nova.view.components.util.CloudToken;
import nova.view.components.util.CommentToken;
import nova.view.components.util.CompToken;
import nova.view.components.util.FlowCompToken;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ViewToken;
import nova.view.properties.PropertyController;
import nova.view.properties.PropertyManager;

public abstract class NVComponent<T extends NMComponent<?>> implements Cloneable {

    /**
     * Shared by every instance. doShow calls it only inside Platform.runLater, so formatting
     * happens on the FX application thread.
     */
    protected static final NumberFormat nf = DecimalFormat.getInstance();

    protected static void loadInitImages(final Class<? extends NVComponent<?>> cla,
            final String IC_N, final String[] av_names) {
        // Loads the first two names, which setSelected uses as the unselected and selected images.
        loadInitImages(cla, IC_N, av_names, 2);
    }

    /**
     * Certain classes have multiple images associated with them, e.g. for when
     * they are selected. This method loads the icon into the static field
     * <code>Icon</code> and the images into the static field <code>Images</code>
     * of the given subclass.
     *
     * @param cla
     *            Subclass of NVComponent to load images for
     * @param IC_N
     *            Name of the icon resource file
     * @param av_names
     *            Array of names of image resource files to load
     * @param size
     *            Number of images to load from <code>av_names</code>
     */
    protected static void loadInitImages(final Class<? extends NVComponent<?>> cla,
            final String IC_N, final String[] av_names, final int size) {
        try {
            // The subclass must declare public static fields named Icon and Images. A missing
            // field is only printed, and any field not yet set stays null.
            cla.getField("Icon").set(null, NVUtil.loadImage(IC_N));
            final ArrayList<Image> im = new ArrayList<>();
            // size must not exceed av_names.length; ArrayIndexOutOfBoundsException is not among
            // the caught types and would escape the static initializer.
            for (int i = 0; i < size; i++) {
                im.add(NVUtil.loadImage(av_names[i]));
            }
            cla.getField("Images").set(null, im.toArray(new Image[] {}));
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
            e.printStackTrace();
        }
    }

    protected MainApp mainApp;

    protected PropertyController<T> controller;

    protected CanvasController canvas;

    /**
     * Cached token. generateNode reuses it unless forced, and most accessors below read it
     * directly.
     */
    protected ViewToken node;

    protected BooleanProperty selected = new SimpleBooleanProperty(false);

    protected BooleanProperty arrowOn = new SimpleBooleanProperty(false);

    protected abstract void init(boolean create);

    protected abstract void setController();

    protected T model = null;

    protected abstract Image[] getImages();

    /**
     * Shallow copy: model, node, controller and both property objects are shared with the source.
     * Returns null if cloning fails.
     */
    @Override public NVComponent<T> clone() {
        try {
            return (NVComponent<T>) super.clone();
        } catch (final CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public NVComponent<T> duplicate(final T drO) {
        final NVComponent<T> dr = clone();
        dr.setModel(drO);
        // Fresh properties, so selecting or hovering the copy does not affect the original. The
        // node stays shared until the subclass regenerates it.
        dr.selected = new SimpleBooleanProperty(false);
        dr.arrowOn = new SimpleBooleanProperty(false);
        return dr;
    }

    public void init(final CanvasController canvas, final MainApp mainApp, final String name,
            final String nameBase) {
        init(canvas, mainApp, name, nameBase, false);
    }

    public void init(final CanvasController canvas, final MainApp mainApp, final String name,
            final String nameBase, boolean create) {
        this.canvas = canvas;
        this.mainApp = mainApp;
        // Runs after canvas and mainApp are set because subclasses read the property pane from
        // mainApp. When create is true it builds the model that the setters below then name.
        init(create);
        if (create) {
            getModel().setName(name);
            getModel().setNameBase(nameBase);
            getModel().setMainApp(mainApp);
        }
    }

    public String getType() {
        try {
            // Falls back to "Component" when the runtime class lacks a public static TYPE.
            return (String) this.getClass().getField("TYPE").get(null);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
            return "Component";
        }
    }

    public ViewToken generateNode() {
        return generateNode(false);
    }

    public ViewToken generateNode(boolean force) {
        if (force) {
            node = null;
        }
        if (node != null) {
            node.reInit();
            return node;
        }

        try {
            // Builds the token with the unselected image at the model's position. If the Images
            // field is missing, the error is printed, null is returned and node stays null.
            Image[] images = (Image[]) this.getClass().getField("Images").get(null);
            node = new CompToken(this, images[0], getModel().getName(), getModel().getX(), getModel().getY());
            return initializeNode(node);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected ViewToken initializeNode(final ViewToken node) {
        node.setOnMousePressed(event -> pressed(node, event));

        node.setOnMouseDragged(event -> drag(node, event));

        node.setOnMouseClicked(event -> click(node, event));

        node.setOnMouseReleased(event -> released(node, event));

        node.setOnMouseEntered(event -> {
            // Hovering shows the arrow and the property hint only while not connecting and not
            // selected; otherwise it restores the canvas message.
            if (!canvas.isConnecting() && !selected.get()) {
                setArrowOn(true);
                mainApp.setMessageText("compProp");
            } else {
                canvas.setMessage();
            }
        });

        node.setOnMouseExited(event -> {
            canvas.setMessage();
            // A selected component keeps its arrow after the pointer leaves.
            if (!selected.get()) {
                setArrowOn(false);
            }
        });

        // Recolors the token's name whenever the model's code-valid flag changes.
        model.codeOKProperty().addListener((obs, o, n) -> {
            node.colorName(n);
        });

        // The tooltip follows the model's code through a binding when both sides support it;
        // otherwise the token drops its tooltip.
        if (getToolTipProperty() != null && node.toolTipTextProperty() != null) {
            node.toolTipTextProperty().bind(getToolTipProperty());
        } else {
            node.removeToolTip();
        }

        // Phantom tokens get the handlers above but no name or position bindings, so moving a
        // phantom never moves the model.
        if (node.isPhantom()) {
            return node;
        }

        // Bind variables to position and name
        final NMComponent<?> vm = getModel();
        if (vm != null) {
            // Bidirectional, so dragging the token updates the model's X and Y, and changing the
            // model moves the token.
            vm.nameProperty().bindBidirectional(node.nameProperty());
            vm.XProperty().bindBidirectional(node.layoutXProperty());
            vm.YProperty().bindBidirectional(node.layoutYProperty());

            // Every name edit on the token also overwrites the model's name base with the same
            // text.
            node.nameProperty().addListener(new ChangeListener<String>() {

                @Override public void changed(final ObservableValue<? extends String> observable,
                        final String oldValue, final String newValue) {
                    vm.nameBaseProperty().set(newValue);
                }
            });
        }
        return node;
    }

    /**
     * Sets the selected state of the NVComponent and of a <tt>collection</tt> of
     * nodes
     *
     * @param value
     *            The new state
     * @param nodes
     *            The nodes
     */
    public void setSelected(final boolean value, final Collection<ViewToken> nodes) {
        // Unlike the single-node version, this tolerates tokens without an image property: only
        // their flag changes. Comment tokens render their own selected state.
        selected.set(value);
        setArrowOn(value);
        for (final ViewToken node : nodes) {
            try {
                final Image[] images = getImages();
                node.selected = value;
                if (node instanceof CommentToken) {
                    ((CommentToken) node).setSelected(value);
                } else if (node.imageProperty() != null) {
                    node.imageProperty().setValue(value ? images[1] : images[0]);
                }
            } catch (IllegalArgumentException | SecurityException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sets the selected state of the NVComponent and of one node
     *
     * @param value
     *            The new state
     * @param node
     *            The node
     */
    public void setSelected(final boolean value, final ViewToken node) {
        this.selected.set(value);
        setArrowOn(value);
        try {
            // Assumes the token has an image property and that getImages returns at least two
            // images.
            final Image[] images = getImages();
            node.selected = value;
            node.imageProperty().setValue(value ? images[1] : images[0]);
        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }
    }

    public void nodeKicker() {
    }

    /**
     * Set by drag and cleared by the next click0, so the release that ends a drag does not also
     * toggle selection.
     */
    private boolean dragged = false;

    /**
     * Pointer position inside the token at press time. Example: pressed at local x 10, the pointer
     * then moves 5 right to local x 15, so the layout grows by 15 - 10 = 5. After relocation the
     * pointer is back at local x 10, so the offsets never need updating.
     */
    private double xOffset = 0;

    private double yOffset = 0;

    /**
     * Returns true when it has handled the event, either as the end of a drag or as a
     * primary-button selection change. Other buttons return false so that callers can act on them.
     */
    protected boolean click0(final MouseEvent mouse) {
        if (dragged) {
            dragged = false;
            mouse.consume();
            return true;
        }
        final PropertyManager propm = mainApp.getPropertyPane().getCurrent();
        if (mouse.getButton().equals(MouseButton.PRIMARY)) {

            if (propm != null) {
                // Before the selection moves, the open property manager's safeToQuit result is
                // stored as the edited model's code-valid flag.
                boolean codeOK = propm.safeToQuit();
                if (propm.getModel() != null) propm.getModel().setCodeOK(codeOK);
            }

            // Without Shift the click replaces the selection; with Shift it toggles this component
            // within the current selection.
            if (!mouse.isShiftDown()) {
                canvas.emptySelecteds();
            }

            if (mouse.getSource() instanceof ViewToken) {
                canvas.setSelected(this, !selected.get(), (ViewToken) mouse.getSource());
                setSelected(!selected.get(), (ViewToken) mouse.getSource());
            }

            return true;
        }
        return false;
    }

    protected void click(final ViewToken node, final MouseEvent mouse) {

        mainApp.clearMessageText();

        // In help mode a click only opens the popup for this component's TYPE. If TYPE cannot be
        // read, it falls through to normal handling.
        if (MainApp.helpMode == HelpMode.HELP) {
            try {
                final String type = (String) this.getClass().getField("TYPE").get(null);
                mainApp.showPopup(type, node);
                mouse.consume();
                return;
            } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
                // nop
            }
        }

        // Connector editing takes two clicks. Source then Target adds a dependency, and DelSource
        // then DelTarget removes one. Clicking a component of the wrong kind consumes the click
        // and leaves the state unchanged.
        switch (canvas.getConnectState()) {
        case Source:
            if (getModel() instanceof ConnectorSource) {
                canvas.startBanding(this);
                canvas.setConnectState(ConnectState.Target);
            }
            mouse.consume();
            break;
        case Target:
            if (getModel() instanceof NMConnectorTarget) {
                ((NMConnectorTarget) getModel()).addDependency((ConnectorSource) canvas.getConnectSource().getModel());
                canvas.stopBanding();
                canvas.setConnectState(ConnectState.None);
                getModel().touch();
            }
            mouse.consume();
            break;
        case DelSource:
            if (getModel() instanceof ConnectorSource) {
                canvas.startBanding(this);
                canvas.setConnectState(ConnectState.DelTarget);
            }
            mouse.consume();
            break;
        case DelTarget:
            if (getModel() instanceof NMConnectorTarget) {
                ((NMConnectorTarget) getModel())
                        .removeDependency((ConnectorSource) canvas.getConnectSource().getModel());
                canvas.stopBanding();
                canvas.setConnectState(ConnectState.None);
                getModel().touch();
            }
            mouse.consume();
            break;
        default:
            // While the token is being renamed, clicks go to the name editor and nothing else
            // happens.
            if (node.isNameChanging()) {
                mouse.consume();
                break;
            }

            // A right click inserts this value source into the open property manager, with Shift
            // passed as the negation flag.
            if (getModel() instanceof ValueSource && mouse.getButton().equals(MouseButton.SECONDARY)) {
                final boolean negation = mouse.isShiftDown();
                final PropertyManager propm = mainApp.getPropertyPane().getCurrent();
                if (propm != null) {
                    propm.replace((ValueSource) getModel(), negation);
                }
            }
            mouse.consume();
        }
    }

    /**
     * Removes the dependency of this component on a connector source
     *
     * @param conS
     *            Source of the connector to remove
     * @param loc
     *            Locus of the connector
     */
    public void deleteConnector(final ConnectorSource conS, final CanvasConnectorManager.Locus loc) {
        ((NMConnectorTarget) getModel()).removeDependency(conS, loc);
        canvas.stopBanding();
        canvas.setConnectState(ConnectState.None);
        getModel().touch();
    }

    /**
     * Click on an instance of {@link ValueSource}.
     *
     * @param mouse
     *            The mouse event that triggered the call
     * @param sele
     *            The clicked value source
     */
    public void clickValueSource(final MouseEvent mouse, final ValueSource sele) {
        // Any click that click0 handles (a drag end or a primary click) never reaches the property
        // manager; only other buttons insert sele.
        if (click0(mouse)) {
            mouse.consume();
            return;
        }

        final PropertyManager propm = mainApp.getPropertyPane().getCurrent();
        if (propm == null) {
            mouse.consume();
            return;
        }
        propm.replace(sele, false);
        mouse.consume();
    }

    protected void pressed(final ViewToken node, final MouseEvent mouse) {
        if (node.isNameChanging()) {
            mouse.consume();
            return;
        }

        // Shortcut-press on an unselected component starts renaming instead of a move.
        if (mouse.isShortcutDown() && !isSelected()) {
            node.newname();
            mouse.consume();
            return;
        }

        // Start a move edit for this node alone or for the whole selection
        if (!canvas.getSelecteds().contains(node)) {
            initEdit();
        } else {
            canvas.initEdit();
        }

        xOffset = mouse.getX();
        yOffset = mouse.getY();

        // Pressing a selected component that is not a flow forwards the press to each selected
        // flow so they record their own offsets. That forwarding does not recurse, because the
        // flow branch does nothing.
        if (this instanceof NVFlow) {
            // nop
        } else if (canvas.getSelecteds().contains(this.node)) {
            for (final ViewToken starter : canvas.getSelecteds()) {
                if (starter.getComp() instanceof NVFlow) {
                    final ViewToken selected = starter;
                    selected.getComp().pressed(selected, mouse);
                }
            }
        }
        mouse.consume();
    }

    protected void drag(final ViewToken node, final MouseEvent mouse) {
        if (node.isNameChanging()) {
            mouse.consume();
            return;
        }

        dragged = true;

        // An unselected node moves on its own
        if (!canvas.getSelecteds().contains(node)) {
            // Clamping keeps the node on the canvas. Example: layout 5 dragged 20 left gives -15,
            // which is clamped to 0.
            node.relocate(clampX(node.getLayoutX() + mouse.getX() - xOffset),
                    clampY(node.getLayoutY() + mouse.getY() - yOffset));
        } else {
            // The following allows for simultaneous movement of multiple objects.
            for (final ViewToken starter : canvas.getSelecteds()) {
                // Each selected token, bead and cloud shifts by the same delta, measured on the
                // pressed token.
                final ViewToken selected = starter;
                selected.relocate(clampX(selected.getLayoutX() + mouse.getX() - xOffset),
                        clampY(selected.getLayoutY() + mouse.getY() - yOffset));

                if (selected.getComp() instanceof NVFlow) {
                    final NVFlow fl = (NVFlow) selected.getComp();

                    for (final CloudToken cloud : ((FlowCompToken) fl.node).getClouds()) {
                        if (!canvas.getSelectedClouds().contains(cloud)) {
                        }
                    }
                }
            }

            for (final Bead bead : canvas.getSelectedBeads()) {
                bead.setCenterXY(clampX(bead.getCenterX() + mouse.getX() - xOffset),
                        clampY(bead.getCenterY() + mouse.getY() - yOffset));
            }

            for (final CloudToken cloud : canvas.getSelectedClouds()) {
                cloud.relocate(clampX(cloud.getLayoutX() + mouse.getX() - xOffset),
                        clampY(cloud.getLayoutY() + mouse.getY() - yOffset));
            }
        }
        mouse.consume();
    }

    protected void released(final ViewToken node, final MouseEvent mouse) {
        if (node.isNameChanging()) {
            mouse.consume();
            return;
        }

        // Selection is applied on release, not in click, which handles only help and connector
        // modes.
        click0(mouse);
        canvas.snapToGrid(this);
        // Runs after snapping, so the recorded end point is the snapped location.
        doUE();
        mouse.consume();
    }

    public void install() {
        if (controller != null) {
            controller.install(getModel());
        }
    }

    /**
     * Start point set by initEdit. null means no move is pending, and doUE then records nothing.
     */
    private Point oldLoc = null;

    private void doUE() {
        if (oldLoc == null) {
            return;
        }

        // A node outside the selection records its own edit; otherwise the canvas builds edits for
        // the whole selection.
        if (!canvas.getSelecteds().contains(this.node)) {
            mainApp.addAction(createMoveEdit());
        } else {
            mainApp.addActions(canvas.doUE());
        }
        // Cleared so that a release without a new press adds no duplicate edit.
        oldLoc = null;
    }

    public void initEdit() {
        oldLoc = new Point(this.node);
    }

    public MoveEdit createMoveEdit() {
        return new MoveEdit(getNode(), oldLoc, new Point(this.node));
    }

    /**
     * Adds a listener to the value of the model's runtime dual that shows the
     * current value on the node.
     */
    public void doShow() {
        // Runs only in the second debug mode, and only when the model has a runtime dual.
        if (!mainApp.isDebugMode2()) {
            return;
        }
        if (getModel().getRtDual() != null && getModel().getRtDual() != null) {
            getModel().getRtDual().valueProperty().addListener((ChangeListener<Object>) (value, oldValue, newValue) -> {
                // Posted to the FX application thread. Numbers are formatted with nf, strings are
                // shown as they are, and null or any other type clears the text.
                Platform.runLater(() -> {
                    String text;
                    if (newValue == null) {
                        text = "";
                    } else if (newValue instanceof Number) {
                        text = nf.format(((Number) newValue).doubleValue());
                    } else if (newValue instanceof String) {
                        text = newValue.toString();
                    } else {
                        text = "";
                    }
                    ((CompToken) node).showProperty().set(text);
                });
            });
        }
    }

    /**
     * Creates a phantom node for this component; the default has none.
     *
     * @return null
     */
    public ViewToken createPhantom() {
        return null;
    }

    public Collection<ViewToken> containsSomeNode(final Bounds selectionBounds) {
        final ArrayList<ViewToken> ems = new ArrayList<>();
        // Only a token wholly inside the bounds counts. The result is null, not an empty list,
        // when nothing matches.
        if (selectionBounds.contains(node.getBoundsInParent())) {
            ems.add(node);
        }
        return ems.isEmpty() ? null : ems;
    }

    public Collection<ViewToken> getAllNodes() {
        final ArrayList<ViewToken> ems = new ArrayList<>();
        ems.add(node);
        return ems;
    }

    public void setMainApp(final MainApp mainApp) {
        this.mainApp = mainApp;
        // Takes the canvas from mainApp, then lets the subclass choose its property controller.
        canvas = mainApp.getCanvas();
        setController();
    }

    /**
     * Gets the show-mode property of the {@link #node}.
     *
     * @return BooleanProperty containing whether we're showing
     */
    public BooleanProperty showModeProperty() {
        // Valid only when the token is a CompToken.
        return ((CompToken) node).showModeProperty();
    }

    /**
     * Updates the location of this Component.
     */
    public void relocate() {
        node.relocate(getModel().getX(), getModel().getY());
    }

    public void fixImage() {
        // nop
    }

    public void initNode() {
        // nop
    }

    /**
     * Gets this NVComponent's code, used for ToolTips.
     *
     * @return Code of this NVComponent.
     */
    public StringExpression getToolTipProperty() {
        return getModel().codeProperty();
    }

    public boolean compatible(final NVComponent<?> dr) {
        return this.getClass().equals(dr.getClass());
    }

    public void multiInstall(final NMComponent<?>[] components) {
        // nop
    }

    public void cleanup(Collection<NVComponent<?>> all) {
        // nop
    }

    public NumberBinding getSweetXLeft() {
        // Reads slot 1 of the token's getSweetX array; the Center variants read slot 2 and the
        // Flow variant reads slot 3.
        return (getNode().getSweetX())[1];
    }

    public NumberBinding getSweetXFlow() {
        return (getNode().getSweetX())[3];
    }

    public NumberBinding getSweetXCenter() {
        return (getNode().getSweetX())[2];
    }

    /**
     * The locus is ignored; the result matches getSweetXCenter().
     */
    public NumberBinding getSweetXCenter(final Locus loc) {
        return (getNode().getSweetX())[2];
    }

    public NumberBinding getSweetYCenter() {
        return getNode().getSweetY();
    }

    public NumberBinding getSweetYOut() {
        return getNode().getSweetY();
    }

    public NumberBinding getSweetYIn() {
        return getNode().getSweetY();
    }

    public NumberBinding getSweetXCenter(final Locus loc, final ViewToken starter) {
        return (starter.getSweetX())[2];
    }

    public NumberBinding getSweetYCenter(final ViewToken starter) {
        return starter.getSweetY();
    }

    public ViewToken getPhantom(final String code) {
        return getNode();
    }

    public T getModel() {
        return model;
    }

    protected PropertyController<T> getController() {
        return controller;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public void deselect() {
        for (final ViewToken s : getAllNodes()) {
            setSelected(false, s);
        }
    }

    public boolean isArrowOn() {
        return arrowOn.get();
    }

    public void setArrowOn(boolean arrowOn) {
        this.arrowOn.set(arrowOn);
    }

    public BooleanProperty arrowOnProperty() {
        return arrowOn;
    }

    public CanvasController getCanvas() {
        return canvas;
    }

    public ViewToken getNode() {
        return node;
    }

    public MainApp getMainApp() {
        return mainApp;
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public double getImageWidth() {
        // Requires the token's image property to hold an image.
        return node.imageProperty().get().getWidth();
    }

    public double getWidth() {
        return node.getWidth();
    }

    public double getHeight() {
        return node.getHeight();
    }

    public double getCenterX() {
        return node.centerX;
    }

    public double getCenterY() {
        return node.centerY;
    }

    @Override public String toString() {
        return getModel().getName();
    }

    public void removeAllNodes(ObservableList<Node> children) {
        node.removeFrom(children);
    }

    public static double clampX(final double in) {
        // Limits x to 0 through CanvasController.MAXWID; clampY does the same with MAXHT.
        return Math.max(Math.min(in, CanvasController.MAXWID), 0);
    }

    public static double clampY(final double in) {
        return Math.max(Math.min(in, CanvasController.MAXHT), 0);
    }

    public void setModel(final T model) {
        this.model = model;
    }

}
