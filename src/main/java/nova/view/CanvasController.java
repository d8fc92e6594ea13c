/*
 * Runs the model-building canvas. It keeps component tokens in a Group inside a StackPane, which
 * sits in a ScrollPane, and turns drag-and-drop, mouse, key and scroll events into component
 * creation, rubber-band selection, connector banding and shift-wheel zoom. Selection lives in
 * three collections (selecteds, selectedClouds, selectedBeads). The select, empty, paste and
 * delete methods keep these in step, then rerun doLines and doPropertyPane so arrow highlighting
 * and the property pane follow. The overlay Canvas draws both the dashed selection rectangle and
 * the connector line while connectSource is set. setMainApp and setPropertyPaneController must be
 * called before the first selection change, because the selection code uses both.
 */
package nova.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import nova.MainApp;
import nova.dependency.CanvasEdit;
import nova.model.components.NMComponent;
import nova.model.components.NMFlow;
import nova.model.components.NMSlider;
import nova.model.components.Wrappable;
import nova.project.NMCapsule;
import nova.project.util.NMClipboard;
import nova.util.Arrow;
import nova.util.CanvasConnectorManager;
import nova.util.CanvasConnectorManager.FlowDirection;
import nova.util.CanvasCurve;
import nova.util.NVUtil;
import nova.view.components.NVChip;
import nova.view.components.NVCodeChip;
import nova.view.components.NVComponent;
import nova.view.components.NVFlow;
import nova.view.components.NVSlider;
import nova.view.components.NVState;
import nova.view.components.NVTerm;
import nova.view.components.util.CloudToken;
import nova.view.components.util.CompToken;
import nova.view.components.util.NVPhantomable;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.components.util.ValueTarget;
import nova.view.components.util.ViewToken;
import nova.view.properties.PropertyManager;

public class CanvasController {
	
	/**
	 * Screen-to-pane offsets used only when a drop is converted to canvas coordinates: TOPMARGIN
	 * pixels above the pane, and DIVWID for the split divider.
	 */
	public static final int TOPMARGIN = 53;
	public static final int DIVWID = 5;
	/**
	 * Grid pitch for snapping: a coordinate of 13 rounds to 2 × 8 = 16, and 11 rounds to 1 × 8 =
	 * 8.
	 */
	public static final double XGRID = 8.0;
	public static final double YGRID = 8.0;
	/**
	 * Snapping clamps positions to at most MAXWID - 100 and MAXHT - 100, that is 2900, before
	 * rounding to the grid.
	 */
	public static final double MAXWID = 3000.0;
	public static final double MAXHT = 3000.0;
	/**
	 * Drag strings carrying one of these prefixes name a chip or code chip; both prefixes are six
	 * characters long, which is why createComponent strips them with substring(6).
	 */
	public static final String ChipPrefix = "%CHIP%";
	public static final String CodePrefix = "%CODE%";

	// for zooming
	public static final double SCALE_DELTA = 1.1;
	
	/**
	 * Source and Target are the two clicks of adding a connector, and DelSource and DelTarget the
	 * two clicks of removing one; setMessage and setConnectState map each state to a
	 * status-message key.
	 */
	public enum ConnectState {None, Source, Target, DelSource, DelTarget};

	private ConnectState connectState = ConnectState.None;
	/**
	 * Non-null only between startBanding and stopBanding; moved draws the rubber line only while
	 * it is set.
	 */
	private NVComponent<?> connectSource = null;

	private StackPane compStack;
	private Pane compPane;
	private Canvas canvas;
	/**
	 * Set by a pane drag so that the click ending the drag clears the flag instead of emptying the
	 * rubber-band selection.
	 */
	private boolean dragged = false;
	private GraphicsContext graphics;
	/**
	 * Press point in pane coordinates; it is the fixed corner of the rubber-band rectangle.
	 */
	private double startX, startY;
	private MainApp mainApp;
	private NMClipboard clipboard; 

	private SplitPane spane;
	private ScrollPane scroll;
	private CapsuleBuilderController controller;	
	/**
	 * Holds view tokens, not components, so one component can appear through several tokens;
	 * getSelectedComps removes those duplicates.
	 */
	private ObservableList<ViewToken> selecteds = FXCollections.observableArrayList();
	
	// keeps track of selected Clouds
	private ArrayList<CloudToken> selectedClouds = new ArrayList<CloudToken>();
	
	// keeps track of selected Beads
	private HashSet<CanvasCurve.Bead> selectedBeads = new HashSet<CanvasCurve.Bead>();
	private Group group;
	private Group contentGroup = new Group();
	/**
	 * While true, pane drags draw no rubber band and do not set the dragged flag.
	 */
	private boolean noDrag = false;
	private PropertyPaneController propertyPaneController;
	private CanvasConnectorManager connectorManager;
	/**
	 * Set to true when a chip or code chip is created from a drop; nothing in this class resets
	 * it.
	 */
	private BooleanProperty dropFlag = new SimpleBooleanProperty(false);
	/**
	 * Captured on press and read on release to decide whether the drag selects anything.
	 */
	private boolean primeButton;
	/**
	 * The zoom filter ignores scroll events while this is false; zoom clears it during scaling,
	 * and clear() sets it back.
	 */
	private boolean scrollFlag = true;
	/**
	 * The group's own dispatcher, saved so groupDispatcher can hand every non-Bead event back to
	 * it.
	 */
	private EventDispatcher dfltDispatcher;
	
	// routes mouse events that hit a Bead straight to that Bead's circle
	EventDispatcher groupDispatcher = new EventDispatcher() {
		
		// For a mouse event, tests the event's x and y against each Bead circle's bounds in
		// parent. The first hit gets a copy retargeted to that circle, sent through the circle's
		// dispatcher, then consumed and returned, so the group's normal dispatch is skipped.
		// Events that hit no Bead, and all non-mouse events, go to the saved default dispatcher.
		@Override
		public Event dispatchEvent(Event event, EventDispatchChain tail) {
			
			if (event instanceof MouseEvent) {
				Point2D pointTry = new Point2D(((MouseEvent) event).getX(),
						((MouseEvent) event).getY());
				for (CanvasCurve.Bead bead : connectorManager.getBeadList()) {
					if (bead.circle.getBoundsInParent().contains(pointTry)) {
						Event copy = event.copyFor(event.getSource(),
								bead.circle);
						bead.circle.getEventDispatcher().dispatchEvent(copy,
								tail);
						copy.consume();
						return copy;
					}
				}	
			}
			return dfltDispatcher.dispatchEvent(event, tail);
		}
	};


	/**
	 * The group's default dispatcher is read before groupDispatcher replaces it, so the fallback
	 * exists. compStack is wrapped in contentGroup so the ScrollPane's content is a Group whose
	 * bounds take in the stack's scale. The selecteds listener calls mainApp, so no selection
	 * change may happen before setMainApp.
	 */
	public CanvasController(StackPane compStack, Group group, Pane compPane,
			Canvas canvas, ScrollPane scroll, SplitPane spane,
			CapsuleBuilderController controller) {
		this.compStack = compStack;
		this.group = group;
		this.dfltDispatcher = this.group.getEventDispatcher();
		this.group.setEventDispatcher(groupDispatcher);
		this.compPane = compPane;
		this.canvas = canvas;
		this.scroll = scroll;
		this.spane = spane;
		this.controller = controller;
		this.contentGroup.getChildren().add(compStack);
		this.scroll.setContent(contentGroup);
		graphics = canvas.getGraphicsContext2D();
		connectorManager = new CanvasConnectorManager(this);
		selecteds.addListener((ListChangeListener<ViewToken>) c -> {
			mainApp.setSelectionEmpty(selecteds.isEmpty());
		});
		init();
	}

	private void init() {

		// event filter for zooming
		scroll.addEventFilter(ScrollEvent.ANY, e -> {

			synchronized (CanvasController.this) {
				if (!scrollFlag)
					return;

				if (zoom(e)) {
					e.consume();
				}
			}
		});

		compStack.getStyleClass().add("mainpanel");
		scroll.getStyleClass().add("mainpanel");
		// Binding to the pane's size keeps the overlay covering the whole pane for the band, the
		// tint and the connector line.
		canvas.widthProperty().bind(compPane.widthProperty());
		canvas.heightProperty().bind(compPane.heightProperty());
		canvas.setStyle("-fx-background-color: transparent;");
		compPane.setStyle("-fx-background-color: transparent;");

		// Only string drags from outside the pane are accepted; their string names the component
		// type to create.
		compPane.setOnDragOver(v -> {
			if (v.getGestureSource() != compPane
					&& v.getDragboard().hasString()) {
				v.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			}
			v.consume();
		});

		compPane.setOnDragEntered(v -> {
			if (v.getGestureSource() != compPane
					&& v.getDragboard().hasString()) {
				compPane.setStyle("-fx-background-color: lightgray");
			}
			v.consume();
		});

		compPane.setOnDragExited(v -> {
			compPane.setStyle("-fx-background-color: transparent");			
			v.consume();
		});

		// Converts the drop's screen position into canvas content coordinates and creates the
		// named component there. For example, screenX 900, stage x 100 and divider 0.25 of width
		// 1200 give div 300, so x = 900 - 100 - 305 = 495. With hvalue 0.5, stack width 3000 and
		// scroll width 800, x becomes 495 + 0.5 × 2200 = 1595.
		compPane.setOnDragDropped(v -> {
			Dragboard db = v.getDragboard();
			boolean success = false;
			
			// drop the event
			if (db.hasString()) {
				
				// subtract the divider position from the x drop point
				double div = spane.getDividerPositions()[0] * spane.getWidth();
				double x = v.getScreenX() - mainApp.getPrimaryStage().getX() - (div + DIVWID);
				double y = v.getScreenY() - mainApp.getPrimaryStage().getY() - TOPMARGIN ;
				x = x + scroll.getHvalue() * (compStack.getWidth() - scroll.getWidth());
				y = y + scroll.getVvalue() * (compStack.getHeight() - scroll.getHeight());
				
				// create the node
				String start = db.getString();
				success = createComponent(start, x, y);
			}
			
			// Reports to the drag source whether a component was actually created.
			v.setDropCompleted(success);
			v.consume();

		});
		
		
		compPane.setOnMouseClicked(e -> clicked(e));
		compPane.setOnMousePressed(e -> pressed(e));
		compPane.setOnMouseDragged(e -> dragged(e));
		compPane.setOnMouseReleased(e -> released(e));
		compPane.setOnMouseMoved(e -> moved(e)); 
		compPane.setOnMouseEntered(e -> setMessage());
		compPane.setOnMouseExited(e -> mainApp.clearMessageText());
		// Escape leaves connect mode, stops banding and empties the selection unless a drag just
		// ended; consuming it keeps other key handlers from seeing it.
		spane.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ESCAPE) {
				resetCanvas();
				if (mainApp.isBeginner()) {
					mainApp.getBeginnerInfo().showPopup();
				}
				e.consume();
			}
		});
			
		
	}
	
	public void setMessage() {
		
		switch (connectState) {
		case Source: mainApp.setMessageText("connect0"); break;
		case Target: mainApp.setMessageText("connect1"); break;
		case DelSource: mainApp.setMessageText("disconnect0"); break;
		case DelTarget: mainApp.setMessageText("disconnect1"); break;	
		default: mainApp.clearMessageText(); break;
		}
		
	}

	public boolean isConnecting() {
		if (connectState == ConnectState.None)
			return false;
		else
			return true;
	}

	/**
	 * Creates a component of the dropped type centred on (x, y), registers its model with mainApp
	 * and records a NewComponentEdit for undo. It returns false when the component limit would be
	 * exceeded, when a chip may not depend on its capsule, or when reflective construction fails.
	 * Non-prefixed names are looked up first in the plugin manager, then in
	 * CapsuleBuilderController.typeToComp.
	 */
	private boolean createComponent(String name, double x, double y) {

		// reality check - size of model
		if (MainApp.features.exceedsCompLimit(mainApp.getComponentCount() + 1)) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("You have exceeded the component limit for this version of NMB.");
			alert.setContentText("Please visit the Fernleaf Website to upgrade your software.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);		    	  
			alert.showAndWait();
			return false;
		}

		// dynamically create component and model
		Class compType = null;
		try {
			if (name.startsWith(ChipPrefix)) {
				compType = NVChip.class;
				name = name.substring(6); // strip the %CHIP% prefix
			}
			else if (name.startsWith(CodePrefix)) {
				compType = NVCodeChip.class;
				name = name.substring(6); // strip the %CODE% prefix
			}
			else {
				compType = mainApp.getPluginManager().getNVClass(name);
				if (compType == null) {
					compType = CapsuleBuilderController.typeToComp.get(name);
				}
			}

			NVComponent<?> comp = null;
			NMCapsule cap = mainApp.getCurrentCapsule();

			// Chips and code chips wrap an existing capsule or code model found by the stripped
			// name; a chip's capsule is first checked with okToDependOn against the current
			// capsule.
			if (compType == NVChip.class || compType == NVCodeChip.class) {
				dropFlag.set(true);
				
				// a Chip wraps the Capsule of that name
				// a CodeChip wraps the CodeModel of that name
				Wrappable chipTop = null;
				if (compType == NVChip.class) {
					chipTop = mainApp.findCapsuleByName(name);
				}
				else {
					chipTop = mainApp.findCodeModel(name);
				}
				
				if (compType == NVChip.class && !cap.okToDependOn((NMCapsule) chipTop)) {
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("Error");
					alert.setHeaderText("Chip Error");
					alert.setContentText(String.format("%s cannot be a submodel of %s", name, cap.getModelName()));
					Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
					stage.setAlwaysOnTop(true);		    	  
					alert.showAndWait();
					return false;
				}
				
				comp = (NVComponent<?>) compType.newInstance();
				// The instance name comes from NVUtil.randomName on the type name and current
				// capsule; the type name is passed separately as the base.
				comp.init(this, mainApp, NVUtil.randomName(name, cap, true), name, true);
				
				// The wrappee is attached after init, so the component's model exists when
				// setMyWrappee is called.
				if (compType == NVChip.class) ((NVChip) comp).getModel().setMyWrappee(chipTop);
				else ((NVCodeChip) comp).getModel().setMyWrappee(chipTop);
				
			}
			else {
				comp = (NVComponent<?>) compType.newInstance();
				comp.init(this, mainApp, NVUtil.randomName(name, cap, true), 
						name, true);
			}
			
			// The node is generated, kicked and initialised before it is positioned, so centerX
			// and centerY are known to relocateInit.
			ViewToken token = comp.generateNode();
			comp.nodeKicker();

			comp.initNode();
			// Subtracting the token centre makes the drop point the token's centre: a drop at
			// (200, 150) with centre (40, 20) puts the layout at (160, 130) before grid snapping.
			token.relocateInit(x - token.centerX, y - token.centerY);
			snapToGrid(comp);
			// The model is created and registered with mainApp before its token joins the group.
			comp.getModel().create();

			mainApp.addComponent(comp.getModel());

			// Guards against adding the token twice, in case the component's own setup already
			// placed it in the group.
			if (!group.getChildren().contains(token))
				token.addTo(group.getChildren());

			// re-order the capsules in their list
			if (compType == NVChip.class) mainApp.reorderCapsules(false);
			
			// a State goes to the back, beneath any Flow it was dropped over
			else if (compType == NVState.class) {
				token.toBack();
			}
			
			// Renaming and touchAll are deferred with runLater to after the current event has
			// finished on the FX thread.
			Platform.runLater(() -> {
				token.newname();
				mainApp.touchAll();			
			});
			
			mainApp.addAction(new CanvasEdit.NewComponentEdit(comp));
			
			return true;
			
		} catch (InstantiationException | IllegalAccessException 
				| SecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		return false;
		
	}

	/**
	 * Places this Component onto the Canvas at its current layout
	 * position. Does not add it to the CapsuleModel; that must be
	 * done by the caller.
	 * @param comp:  NVComponent to place onto the canvas display
	 */	
	public void createComponent(NVComponent<?> comp) {
		// Uses the node's current layout position as the target.
		createComponent(comp, comp.getNode().getLayoutX(), comp.getNode()
				.getLayoutY());
	}

	/**
	 * Places this Component onto the Canvas at the specified x,y
	 * coordinates. 
	 * 
	 * Does not add it to the CapsuleModel; that must be done by
	 * the caller.
	 * @param comp:  NVComponent to place onto the canvas display
	 * @param x:  Canvas x coordinate to place the token 
	 * @param y:  Canvas y coordinate to place the token 
	 */	
	public void createComponent(NVComponent<?> comp, double x, double y) {
		// Unlike the drop path, this adds no model, checks no limit and records no undo edit, and
		// x and y set the token's layout corner rather than its centre.
		ViewToken token = comp.generateNode();
		token.relocate(x, y);
		snapToGrid(comp);
		token.addTo(group.getChildren());
	}

	/**
	 * Any click ends connect mode and banding. A click that ends a drag only clears the dragged
	 * flag, so the rubber-band selection survives. A primary click without a drag empties the
	 * selection.
	 */
	private void clicked(MouseEvent e) {
		connectState = ConnectState.None;
		mainApp.clearMessageText();
		stopBanding();
		if (dragged) {
			dragged = false;
		} else if (e.isPrimaryButtonDown()) {
			emptySelecteds();	
		}
		mainApp.setHelpMode(false);
		mainApp.setMenuAccelerators(false);
		e.consume();
	}
	
	/**
	 * Same reset as a click, but the selection is cleared without checking a mouse button.
	 */
	private void resetCanvas() {
		connectState = ConnectState.None;
		mainApp.clearMessageText();
		stopBanding();
		if (dragged) {
			dragged = false;
		} else {
			emptySelecteds();
		}
		mainApp.setHelpMode(false);
		mainApp.setMenuAccelerators(false);
	}

	/**
	 * Ignores null and nodes already present, so repeated calls never duplicate a child.
	 */
	public void add(Node node) {
		if (node == null)
			return;
		if (!group.getChildren().contains(node))
			group.getChildren().add(node);
	}

	/**
	 * Inserts the arrow at child index pos, which sets its stacking order. The same instance is
	 * removed first, then the first other Arrow with equal source, target and TLocus. pos indexes
	 * the list after those removals; an out-of-range pos throws from List.add.
	 */
	public void add(Arrow arrow, int pos) {
		if (arrow == null)
			return;
		if (group.getChildren().contains(arrow))
			group.getChildren().remove(arrow);

		Iterator<Node> iter = group.getChildren().iterator();
		while (iter.hasNext()) {
			Node node = iter.next();
			if (node instanceof Arrow &&
					((Arrow) node).getSource().equals(arrow.getSource()) &&
					((Arrow) node).getTarget().equals(arrow.getTarget()) &&
					((Arrow) node).getTLocus().equals(arrow.getTLocus())) {
				iter.remove();
				break;
			}
		}
		group.getChildren().add(pos, arrow);
	}	

	public void remove(Node node) {
		group.getChildren().remove(node);		
	}

	/**
	 * Dash length and line width are divided by the current scale so the band keeps a steady
	 * on-screen look; at scale 1.21 the dash is about 2.48 units.
	 */
	private void pressed(MouseEvent e) {
		primeButton = e.isPrimaryButtonDown();
		startX = e.getX();
		startY = e.getY();
		graphics.setLineDashes(new double[] {3.0/ compStack.getScaleX()});
		graphics.setLineWidth(1.0/compStack.getScaleX());
	}

	/**
	 * Redraws the whole rectangle each move, using min and abs so any drag direction works. A
	 * start of (100, 100) and a current point of (60, 140) give a rectangle at (60, 100), 40 by
	 * 40.
	 */
	private void dragged(MouseEvent e) {
		if (noDrag) return;
		graphics.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		dragged = true;
		graphics.setStroke(mainApp.isWhiteMode() ? Color.BLACK : Color.WHITE);
		graphics.strokeRect(Math.min(startX, e.getX()), Math.min(startY, e.getY()),
				Math.abs(e.getX() - startX), Math.abs(e.getY() - startY));
	}

	/**
	 * Clears the band and restores solid lines, then refreshes the code status of the component in
	 * the property pane. Only a drag that began with the primary button selects; shift adds to the
	 * selection instead of replacing it.
	 */
	private void released(MouseEvent e) {
		graphics.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.setLineDashes(new double[] {0.0});

		// the code may have changed; set the status of the CodeModel - 'fresh' or 'stale'
		PropertyManager manager = mainApp.getPropertyPane().getCurrent();
		if (manager != null) {
			boolean safe = manager.safeToQuit();
			NMComponent model = manager.getModel();
			if (model != null) model.setCodeOK(safe);
			mainApp.setMenuAccelerators(false);
		}
		
		if (primeButton) 
			setSelects(Math.min(startX, e.getX()), Math.min(startY, e.getY()),
				Math.abs(e.getX() - startX), Math.abs(e.getY() - startY), e.isShiftDown());
	}

	/**
	 * Selects the components whose view reports tokens inside the rectangle, plus Clouds and Beads
	 * lying wholly inside it. doLines and doPropertyPane then bring arrow highlighting and the
	 * property pane in line with the new selection.
	 */
	private void setSelects(double startx, double starty, double w, double h, boolean multi) {

		if (!multi) {
			emptySelecteds();
		}
		
		Rectangle rect = new Rectangle(startx, starty, w, h);
		Bounds bounds = rect.getBoundsInParent();
		Collection<ViewToken> tokens;
		for (NMComponent comp : mainApp.getComponents2()) {
			// containsSomeNode returns null when none of this component's tokens fall inside the
			// bounds.
			tokens = comp.getView().containsSomeNode(bounds);
			if (tokens != null) {
				selecteds.addAll(tokens);
				comp.getView().setSelected(true, tokens);
			}
			
			// select the Clouds of this Flow that are inside the rubber-band square
			if (comp instanceof NMFlow) {
				
				// get the directional clouds they may be inactive (null)
				for (FlowDirection dir : CanvasConnectorManager.FlowDirection.values()) {
					CloudToken cloud = ((NMFlow) comp).getCloudFor(dir);
					if (cloud != null) {
						Bounds tokenBounds = cloud.getBoundsInParent();
						if (bounds.contains(tokenBounds)) {
							cloud.setSelected(true);
							selectedClouds.add(cloud);
						}
					}
				}
			}
		}
		doLines();

		// find any Beads falling in the Drag and add them to the selection list
		for (Iterator<CanvasCurve.Bead> iter = connectorManager.getBeadList().iterator();
				 iter.hasNext(); ) {
			CanvasCurve.Bead bead = iter.next();
			Bounds beadBounds = bead.circle.getBoundsInParent();
			if (bounds.contains(beadBounds)) {
				bead.setSelected(true);
				selectedBeads.add(bead);
			}
		}
		
		doPropertyPane();
	}

	/**
	 * Highlights a connection arrow only when the nodes of both ends are selected. An end that is
	 * a PinPoint is resolved to its owning component's full view. Arrows where isConArrow is
	 * false, or whose ends have no view, are left unchanged.
	 */
	private void doLines() {
		for (Arrow arrow : connectorManager.getAllConnections()) {
			if (arrow.isConArrow()) {
				ValueSource source = arrow.getSource();
				ValueTarget target = (ValueTarget) arrow.getTarget();
				NVComponent s = (source instanceof NMComponent) ? 
						((NMComponent) source).getView() : 
							((NMComponent) ((PinPoint) source).getComp()).getFullView();
				NVComponent t = (target instanceof NMComponent) ? 
						((NMComponent) target).getView() :
							((NMComponent) ((PinPoint) target).getComp()).getFullView();
				if (s != null && t != null) 
					arrow.setSelected(selecteds.contains(s.getNode())
						&& selecteds.contains(t.getNode()));
			}
		}
	}

	/**
	 * Every token of every component, every active Cloud and every Bead is selected, then lines
	 * and the property pane are refreshed once.
	 */
	public void selectAll() {
		emptySelecteds();
		for (NMComponent comp : mainApp.getComponents2()) {
			Collection<ViewToken> tokens = comp.getView().getAllNodes();
			selecteds.addAll(tokens);
			comp.getView().setSelected(true, tokens);
			
			// select some Clouds - they may be inactive (null)
			if (comp instanceof NMFlow) {
				for (FlowDirection dir : CanvasConnectorManager.FlowDirection.values()) {
					CloudToken cloud = ((NMFlow) comp).getCloudFor(dir);
					if (cloud != null) {
						cloud.setSelected(true);
						selectedClouds.add(cloud);
					}
				}
			}
		}
		doLines();
		
		// select all Beads and add them to the selected list
		for (CanvasCurve.Bead bead : connectorManager.getBeadList()) {
			bead.setSelected(true);
			selectedBeads.add(bead);
		}
		
		doPropertyPane();
	}
	
	/**
	 * Updates only the list; neither the Cloud's own selected look nor the property pane is
	 * touched here.
	 */
	public void setSelected(CloudToken token, boolean selected) {
		if (selected) selectedClouds.add(token);
		else selectedClouds.remove(token);
	}
	
	public void setSelected(NVComponent<?> comp, boolean selected, ViewToken token) {
		if (selected) {
			selecteds.add(token);
		}
		else {
			selecteds.remove(token);
		}
		doLines();
		doPropertyPane();
	}

	/**
	 * With one selected component, its own property pane is installed. With several, the first is
	 * tested against each other one with compatible; any mismatch removes the pane. Otherwise the
	 * first component's multiInstall edits all their models. An empty selection uninstalls the
	 * pane. A non-empty selecteds always yields at least one component, so the first iter.next()
	 * has an element.
	 */
	private void doPropertyPane() {
		if (selecteds.size() > 0) {			
			Collection<NVComponent<?>> comps = getSelectedComps();
			Iterator<NVComponent<?>> iter = comps.iterator();
			NVComponent<?> first = iter.next();
			if (comps.size() == 1) {
				first.install();
			}
			else {
				// check that all comps can be edited together
				for (; iter.hasNext(); ) {
					NVComponent<?> comp = iter.next();
					boolean canEdit = first.compatible(comp);
					if (!canEdit) {
						propertyPaneController.unInstallProperty();
						return;
					}
				}
				
				// install a property pane which edits all and only supports common properties
				NMComponent[] models = comps.stream().map(c -> c.getModel()).toArray(n -> new NMComponent[n]);
				first.multiInstall(models);
			}
		}
		else {
			propertyPaneController.unInstallProperty();
		}
	}
	
	
	/**
	 * Acts only when exactly one token is selected.
	 */
	public void clearPropertyPane() {
		if (selecteds.size() == 1)
			emptySelecteds();
	}

	/**
	 * Iterates over a copy because removing from selecteds while iterating it would throw; each
	 * removal fires the listener. A component with several selected tokens gets deselect called
	 * once per token.
	 */
	public void emptySelecteds() {
		Vector<ViewToken> v = new Vector<ViewToken>();
		v.addAll(selecteds);
		for (ViewToken s : v) {
			selecteds.remove(s);
			s.getComp().deselect();
		}
		connectorManager.deselectAll();
		selectedBeads.clear();
		for (CloudToken select : selectedClouds) select.setSelected(false);
		selectedClouds.clear();
		doPropertyPane();
	}

	/**
	 * Snaps every component view and every Bead circle.
	 */
	public void snapToGrid() {
		for (NMComponent comp : mainApp.getComponents2()) {
			snapToGrid(comp.getView());
		}

		// also for the Beads
		
		for (CanvasCurve.Bead bead : connectorManager.getBeadList()) {
			snapToGrid(bead.circle);
		}
	}
	
	/**
	 * Clamps the circle centre to [0, 2900], then rounds it to the grid. A centre of -5 becomes 0,
	 * while 2950 clamps to 2900 and rounds to 363 × 8 = 2904, just past the clamp.
	 */
	public void snapToGrid(Circle c) {
		// allow for CanvasController.MAXWID
		double x = c.getCenterX();
		double y = c.getCenterY();
		x = Math.min(Math.max(x, 0.0), CanvasController.MAXWID - 100);
		y = Math.min(Math.max(y, 0.0), CanvasController.MAXHT - 100);
		
		// snap to grid
		double snappedX = CanvasController.XGRID
				* Math.round(x / CanvasController.XGRID);
		double snappedY = CanvasController.YGRID
				* Math.round(y / CanvasController.YGRID);
		c.setCenterX(snappedX);
		c.setCenterY(snappedY);
	}
	
	/**
	 * Snapping is skipped while the primary stage is not showing, and for a CompToken with zero
	 * width or height. Otherwise the node is measured at its sweet-spot centre.
	 */
	public void snapToGrid(NVComponent<?> comp) {
		
		// nothing to do while the primary stage is not showing
		if (!mainApp.getPrimaryStage().isShowing()) return;

		// a CompToken without a size yet is left alone
		Node node = comp.getNode();
		if (node instanceof CompToken) {
			if (((CompToken) node).getWidth() == 0.0
					|| ((CompToken) node).getHeight() == 0.0) {
				return;
			}
		}
		
		snapToGrid(node, node.getLayoutX(), node.getLayoutY(), 
				comp.getSweetXCenter().doubleValue(), comp.getSweetYCenter().doubleValue());
	}
	
	/**
	 * Performs the actual snapToGrid move. Note that we should be
	 * measuring its x, y at its Sweetspot element, e.g. a Flow's
	 * CompToken element, so we do not mistakenly measure one of the
	 * Clouds.
	 * 
	 * @param node : Node being considered
	 * @param x:  x pos of its layout
	 * @param y:  y pos of its layout
	 * @param xSweet:  relative x center size of its sweetspot element
	 * @param ySweet:  relative y center size of its sweetspot element
	 */
	public static void snapToGrid(Node node, double x, double y, double xSweet,
			double ySweet) {

		// the node x, y should be the layout x, y
		// but we will move the sweetspot element, not a Cloud
		double deltaX = x - xSweet;
		double deltaY = y - ySweet;

		// allow for CanvasController.MAXWID
		xSweet = Math.min(Math.max(xSweet, 0.0), CanvasController.MAXWID - 100);
		ySweet = Math.min(Math.max(ySweet, 0.0), CanvasController.MAXHT - 100);
		
		// snap location to grid
		deltaX += CanvasController.XGRID
				* Math.round(xSweet / CanvasController.XGRID);
		deltaY += CanvasController.YGRID
				* Math.round(ySweet / CanvasController.YGRID);
	
		node.relocate(deltaX, deltaY);
	
	}

	/**
	 * Returns the live observable list, so callers see and can alter the selection directly.
	 */
	public Collection<ViewToken> getSelecteds() {
		return selecteds;
	}

	/**
	 * The clipboard is taken from MainApp's static accessor here, so copy, cut and paste need this
	 * call first.
	 */
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
		this.clipboard = MainApp.getClipboard();
	}

	public MainApp getMainApp() {
		return mainApp;
	}

	public CanvasConnectorManager getConnectorManager() {
		return connectorManager;
	}

	public void setPropertyPaneController(
			PropertyPaneController propertyPaneController) {
		this.propertyPaneController = propertyPaneController;
	}

	/**
	 * Removes every child and resets zoom and scrolling; the selection collections are left
	 * unchanged.
	 */
	public void clear() {
		group.getChildren().clear();
		resetZoom();
		scrollFlag = true;
	}

	/**
	 * Phantoms are made only for selected components; a null result means that component makes
	 * none.
	 */
	public void createPhantoms() {

		// only do Phantoms for selected items
		Collection<NVComponent<?>> comps = getSelectedComps();
		for (NVComponent<?> comp : comps) {
			ViewToken phantom = comp.createPhantom();
			if (phantom != null)
				addPhantom(phantom);
		}
	}

	public void addPhantom(ViewToken token) {
		token.addTo(group.getChildren());
	}

	/**
	 * Keeps each component once, in the order of its first selected token; contains makes this
	 * linear per token.
	 */
	public Collection<NVComponent<?>> getSelectedComps() {
		ArrayList<NVComponent<?>> comps = new ArrayList<NVComponent<?>>();
		for (ViewToken token : selecteds) {
			NVComponent<?> comp = token.getComp();
			if (!comps.contains(comp)) {
				comps.add(comp);
			}
		}
		return comps;
	}

	/**
	 * Maps each component to its main node only, so extra tokens such as phantoms are not
	 * included.
	 */
	public Collection<ViewToken> getTokens(Collection<NVComponent<?>> selects) {
		return selects.stream().map(s -> s.getNode())
				.collect(Collectors.toList());
	}
	
	public void copy() {
		Collection<NVComponent<?>> selects = getSelectedComps();
		clipboard.setContents(selects, mainApp);
		clipboard.copyContents(mainApp);
	}
	
	/**
	 * Removes the selected components and records a DeletionEdit holding them for undo. Clearing
	 * selecteds fires the listener, and doPropertyPane then uninstalls the pane.
	 */
	public Collection<NVComponent<?>> deleteSelecteds() {
		Collection<NVComponent<?>> selects = getSelectedComps();
		delete(selecteds, selects);
		selecteds.clear();
		doPropertyPane();
		mainApp.addAction(new CanvasEdit.DeletionEdit(selects));
		return selects;
	}

	/**
	 * Same removal as deleteSelecteds, but no undo edit is recorded.
	 */
	public void delete(Collection<NVComponent<?>> selects) {
		Collection<ViewToken> tokens = getTokens(selects);
		delete(tokens, selects);
		selecteds.clear();
		doPropertyPane();
	}
	
	/**
	 * Phantom tokens are removed from their owning NVPhantomable component and from the group, and
	 * dropped from the token collection through the iterator. Every listed component is then
	 * deselected, removed from mainApp and stripped of all its nodes.
	 */
	private void delete(Collection<ViewToken> tokens, Collection<NVComponent<?>> selects) {
		Iterator<ViewToken> iter = tokens.iterator();
		while (iter.hasNext()) {
			ViewToken token = iter.next();	
			if (token.isPhantom()) {
				NVPhantomable comp = (NVPhantomable) token.getComp();
				comp.deletePhantom(token);
				token.removeFrom(group.getChildren());
				iter.remove(); 
			}
		}
		for (NVComponent<?> comp : selects) {
			comp.deselect();
			mainApp.removeComponent(comp, selects);
			comp.removeAllNodes(group.getChildren());
		}
	}

	/**
	 * Restores deleted components by pasting the given board's contents.
	 */
	public void undelete(NMClipboard board) {
		paste(board.getContents());
	}

	/**
	 * The clipboard is filled before deletion; deleteSelecteds records the undo edit.
	 */
	public void cut() {
		Collection<NVComponent<?>> selects = getSelectedComps();
		clipboard.setContents(selects, mainApp);
		deleteSelecteds();
	}

	/**
	 * After pasting, the selection is exactly the pasted components, so PasteEdit captures them.
	 */
	public void paste() {
		paste(clipboard.copyContents(mainApp));
		mainApp.addAction(new CanvasEdit.PasteEdit(getSelectedComps()));
	}

	/**
	 * Adds the clipboard subnet to the model and selects it. The old selection is emptied even
	 * when the subnet is null; if the component limit would be exceeded, nothing is added. Models
	 * are registered and re-initialised and their Clouds selected. The subnet's arrows then go to
	 * the connector manager, and the nodes are added to the group last, after fixName.
	 */
	public void paste(NMClipboard.SubNet selects) {
		emptySelecteds();
		if (selects == null) return;

		Collection<NVComponent<?>> pastes = selects.getViews();
		
		// reality check - size of model
		if (MainApp.features.exceedsCompLimit(mainApp.getComponentCount() + pastes.size())) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("You have exceeded the component limit for this version of NMB.");
			alert.setContentText("Please visit the Fernleaf Website to upgrade your software.");
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);		    	  
			alert.showAndWait();
			return;
		}
		
		// add to the selected list
		for (NVComponent<?> paste : pastes) {
			mainApp.addComponent(paste.getModel());
			selecteds.add(paste.getNode());
			paste.setSelected(true, paste.getNode());
		}

		// collect the Beads that are already selected
		
		for (CanvasCurve.Bead bead : connectorManager.getBeadList()) {
			if (bead.isSelected()) 
				selectedBeads.add(bead);
		}

		// reInitialize the new components and their views
		Set<Arrow> arrows = selects.getArrows();
		
		for (NVComponent<?> pastey : pastes) {
			pastey.getModel().reInit();
			if (pastey instanceof NVFlow) {
				
				// get the directional clouds they may be inactive (null)
				for (FlowDirection dir : CanvasConnectorManager.FlowDirection.values()) {
					CloudToken cloud = ((NVFlow) pastey).getCloudFor(dir);
					if (cloud != null) {
						cloud.setSelected(true);
						selectedClouds.add(cloud);
					}
				}
			}
		}
		doPropertyPane();

		// import the arrows
		
		connectorManager.addAll(arrows);

		mainApp.touchAll();

		for (NVComponent<?> paste : pastes) {
			paste.getModel().fixName();
			group.getChildren().add(paste.getNode());
		}
	}
	
	public void layout() {
		compPane.layout();		
	}

	// Select this component only
	public void select(NVComponent<?> comp) {
		// Empties everything first, so the component ends up the only selection; the list update
		// and the component's own selected look are set separately.
		emptySelecteds();
		setSelected(comp, true, comp.getNode());
		comp.setSelected(true, comp.getNode());
	}

	public ObservableList<Node> getChildren() {
		return group.getChildren();
	}

	public void addSeletedBeads(ArrayList<CanvasCurve.Bead> beads) {
		selectedBeads.addAll(beads);
	}

	public Set<CanvasCurve.Bead> getSelectedBeads() {
		return selectedBeads;
	}

	public List<CloudToken> getSelectedClouds() {
		return selectedClouds;
	}

	public void requestFocus() {
		spane.requestFocus();
	}

	public void setNoDrag(boolean b) {
		noDrag = b;
	}

	public BooleanProperty dropFlagProperty() {
		return dropFlag;
	}

	/**
	 * Divides the component position by the scrollable extent to get a scroll fraction: x 1200,
	 * stack width 3000 and scroll width 800 give hvalue 1200 / 2200 ≈ 0.545.
	 */
	public void scrollTo(NMComponent<?> comp) {	
		scroll.hvalueProperty().set(comp.getX()
				/ (compStack.getWidth() - scroll.getWidth()));
		scroll.vvalueProperty().set(comp.getY()
				/ (compStack.getHeight() - scroll.getHeight()));
	}

	public void requestLayout() {
		compPane.requestLayout();		
	}


	public void setBeadVisibility(boolean visible) {
		for (CanvasCurve.Bead bead : connectorManager.getBeadList()) {
			bead.setVisible(visible);
		}		
	}

	
	// shift + scroll wheel zooms the view
	private boolean zoom(ScrollEvent e) {
			synchronized(CanvasController.this) {
			
			if (!e.isShiftDown()) return false;
			double yDelta = e.getDeltaY();
			if (yDelta == 0) return false;
	
			scrollFlag = false;
			double scale = (yDelta > 0) ? SCALE_DELTA : 1 / SCALE_DELTA;
	
			// determine hvalue, vvalue for this scale
			Point2D offset = figureScrollOffset(compStack, scroll);
			
			// do zoom
			scaleView(scale);
			
			// reposition the scrollbars
			scrollFlag = true;
			repositionScroller(compStack, scroll, scale, offset);
	
			return true;
		}
	}

	/**
	 * Turns the scroll bar values into content-pixel offsets. hvalue 0.5 in [0, 1] with content
	 * 3000 and viewport 800 gives 0.5 × 2200 = 1100. When the content is no larger than the
	 * viewport, the offset is 0.
	 */
	public static Point2D figureScrollOffset(Node scrollContent,
			ScrollPane scroller) {
	
		// Measure the current scroll offsets in content pixels.
	
		double totalDiffX = scrollContent.getLayoutBounds().getWidth()
				- scroller.getViewportBounds().getWidth();
		double ratioX = (scroller.getHvalue() - scroller.getHmin())
				/ (scroller.getHmax() - scroller.getHmin());
		double offsetX = ratioX * Math.max(0, totalDiffX);
	
		double totalDiffY = scrollContent.getLayoutBounds().getHeight()
				- scroller.getViewportBounds().getHeight();
		double ratioY = (scroller.getVvalue() - scroller.getVmin())
				/ (scroller.getVmax() - scroller.getVmin());
		double offsetY = ratioY * Math.max(0, totalDiffY);
	
		return new Point2D(offsetX, offsetY);
	}

	/**
	 * Sets each bar so the viewport centre stays on the same content point: the new offset is
	 * scale × old offset + (scale - 1) × half the viewport. With offset 1100, viewport 800 and
	 * scale 1.1, that is 1210 + 40 = 1250. The result is divided by the extra size and mapped into
	 * the bar's min..max; with no extra size, the bar goes to min.
	 */
	public static void repositionScroller(Node scrollContent, ScrollPane scroller,
			double scaleFactor, Point2D offset) {
	
		double scrollXOffset = offset.getX();	
		double scrollYOffset = offset.getY();
		
		// Get the size of the of the maximum scroll distance (the number
		// of pixels in the content which are outside the viewport)
		// This is not in Canvas coordinates !
	
		double extraWidth = scrollContent.getLayoutBounds().getWidth()
				- scroller.getViewportBounds().getWidth();
	
		if (extraWidth > 0) {
			
			// the current scroll value + the distance from center point to the
			// viewport
			
			double viewportWid = scroller.getViewportBounds().getWidth() / 2.0;
			double halfWay = (scaleFactor - 1.0) * viewportWid;
			double hPos = (scaleFactor * scrollXOffset + halfWay);
			
			// set the scroll value
			double fractional = hPos / extraWidth;
			double hMin = scroller.getHmin();
			double hMax = scroller.getHmax();
			double scrollXValue = hMin + fractional * (hMax - hMin);
			scroller.setHvalue(scrollXValue);
		}
		else {
			scroller.setHvalue(scroller.getHmin());
		}
	
		double extraHeight = scrollContent.getLayoutBounds().getHeight()
				- scroller.getViewportBounds().getHeight();
	
		if (extraHeight > 0) {
			double viewportHt = scroller.getViewportBounds().getHeight() / 2.0;
			double halfWay = (scaleFactor - 1.0) * viewportHt;
			double vPos = (scaleFactor * scrollYOffset + halfWay);
			double fractional = vPos / extraHeight;
			double vMin = scroller.getVmin();
			double vMax = scroller.getVmax();
			double scrollYValue = vMin + fractional * (vMax - vMin);
			scroller.setVvalue(scrollYValue);
		}
		else {
			scroller.setVvalue(scroller.getVmin());
		}
	
	}
	
	public void resetZoom() {
		compStack.setScaleX(1.0);
		compStack.setScaleY(1.0);
		scroll.setHvalue(0.0);
		scroll.setVvalue(0.0);
	}

	/**
	 * Scales compound: three zoom-ins give 1.1³ = 1.331.
	 */
	private void scaleView(double scale) {
		compStack.setScaleX(compStack.getScaleX() * scale);
		compStack.setScaleY(compStack.getScaleY() * scale);
	}

	/**
	 * Only sets the source and the stroke style; the line itself is drawn by moved on each mouse
	 * move.
	 */
	public void startBanding(NVComponent<?> source) {
		connectSource = source;
		graphics.setStroke(mainApp.isWhiteMode() ? Color.BLACK : Color.WHITE);
		graphics.setLineDashes(new double[] {3.0/ compStack.getScaleX()});
		graphics.setLineWidth(1.0/ compStack.getScaleX());
	}

	/**
	 * Clearing the overlay also removes the tint laid down by addConnector or deleteConnector.
	 */
	public void stopBanding() {
		connectSource = null;
		canvas.setStyle("-fx-background-color: transparent;");
		compPane.setCursor(Cursor.DEFAULT);
		graphics.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Repaints the overlay with the current fill to erase the previous line, then draws from the
	 * source's sweet-spot centre to the mouse. For a State that is not a store type, the start
	 * point is shifted 30 units right.
	 */
	private void moved(MouseEvent e) {
		
		e.consume();
		if (connectSource == null) return;		
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		
		// offset the start point for States that are not Stores
		Double xOff = (connectSource instanceof NVState && 
				!((NVState) connectSource).getModel().isStoreType()) ? 30.0 : 0.0;
		graphics.strokeLine(connectSource.getSweetXCenter().getValue().doubleValue() + xOff, 
				connectSource.getSweetYCenter().getValue().doubleValue(), e.getX(), e.getY());
	}

	/**
	 * Tints the overlay and moves focus to the split pane so the Escape handler receives key
	 * presses.
	 */
	public void addConnector() {
		connectState = ConnectState.Source;
		graphics.setFill(Color.web("#d3d3e3"));
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		compPane.setCursor(Cursor.CROSSHAIR);
		mainApp.setMessageText("connect0");
		spane.requestFocus();
	}

	public void deleteConnector() {
		connectState = ConnectState.DelSource;
		graphics.setFill(Color.web("#e3d3d3"));
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		compPane.setCursor(Cursor.CROSSHAIR);
		mainApp.setMessageText("disconnect0");
		spane.requestFocus();		
	}

	public ConnectState getConnectState() {
		return connectState;
	}

	/**
	 * Source and DelSource leave the status message as it is; only None, Target and DelTarget
	 * change it.
	 */
	public void setConnectState(ConnectState connectState) {
		this.connectState = connectState;
		if (connectState == ConnectState.None)
			mainApp.clearMessageText();
		else if (connectState == ConnectState.Target)
			mainApp.setMessageText("connect1");
		else if (connectState == ConnectState.DelTarget)
			mainApp.setMessageText("disconnect1");
	}

	public NVComponent<?> getConnectSource() {
		return connectSource;
	}

	public void setConnectSource(NVComponent<?> connectSource) {
		this.connectSource = connectSource;
	}

	/**
	 * Replaces every selected term with a slider of the same name and base at the term's layout
	 * position, then deletes the terms through deleteSelecteds. Every selected token must belong
	 * to an NVTerm, or the cast throws. If the term's code parses as a number, it becomes the
	 * slider value and getBounds sets min, max and step; otherwise the defaults stay.
	 */
	public void sliderConvert() {
		for (ViewToken token : selecteds) {
			NVTerm term = (NVTerm) token.getComp();
			double x = token.getLayoutX();
			double y = token.getLayoutY();

			NVSlider slider = new NVSlider();
			String name = term.getModel().getName();
			String base = term.getModel().nameBaseProperty().get();
			slider.init(this, mainApp, name, base, true);
			token = slider.generateNode();
			slider.initNode();
			NMSlider model = slider.getModel();
			model.setCaption(model.getName());
			double val = 0;
			try {
				val = Double.parseDouble(term.getModel().getCode());
				slider.getModel().setValue(val);
				double[] d = getBounds(val);
				model.setMin(d[0]);
				model.setMax(d[1]);
				model.setStep(d[2]);
			} catch (NumberFormatException ne) {}
	
			
			token.relocateInit(x, y);
			snapToGrid(slider);
			slider.getModel().create();
			token.addTo(group.getChildren());
			mainApp.addComponent(slider.getModel());
		}
		deleteSelecteds();
	}
	
	/**
	 * Converts each selected slider back into a term whose code is the slider value as text, such
	 * as 2.5 becoming "2.5" and 3 becoming "3.0". Every selected token must belong to an NVSlider,
	 * or the cast throws.
	 */
	public void termConvert() {
		ArrayList<NVSlider> sliders = new ArrayList<NVSlider>();
		for (ViewToken token : selecteds) {
			NVSlider slider = (NVSlider) token.getComp();
			sliders.add(slider);
			double x = token.getLayoutX();
			double y = token.getLayoutY();

			NVTerm term = new NVTerm();
			String name = slider.getModel().getName();
			String base = slider.getModel().nameBaseProperty().get();
			term.init(this, mainApp, name, base, true);
			token = term.generateNode();
			term.initNode();
			term.getModel().setCode(Double.toString(slider.getModel().getValue()));
			
			token.relocateInit(x, y);
			snapToGrid(term);
			term.getModel().create();
			token.addTo(group.getChildren());
			mainApp.addComponent(term.getModel());
		}
		deleteSelecteds();
	}

	/**
	 * Records the starting state of every selected token, Cloud and Bead; doUE later builds move
	 * edits from those starting states, so this must run first.
	 */
	public void initEdit() {
		for (ViewToken token : getSelecteds()) {
			token.getComp().initEdit();
		}
		for (CloudToken token : getSelectedClouds()) {
			token.initEdit();
		}
		for (CanvasCurve.Bead bead : getSelectedBeads()) {
			bead.initEdit();
		}
	}

	public Collection<CanvasEdit> doUE() {
		ArrayList<CanvasEdit> edits = new ArrayList<CanvasEdit>();
		for (ViewToken token : getSelecteds()) {
			edits.add(token.getComp().createMoveEdit());
		}
		for (CloudToken token : getSelectedClouds()) {
			edits.add(token.createMoveEdit());
		}
		for (CanvasCurve.Bead bead : getSelectedBeads()) {
			edits.add(bead.createMoveEdit());
		}
		return edits;
	}
	
	/**
	 * Returns {min, max, step} for a slider. Zero gives {-10, 10, 1}. The step is 10^-i for the
	 * smallest i in 0..2 that makes val × 10^i whole, otherwise 0.001. The range is 0 to 10^scale,
	 * mirrored for negatives. For example, 250 gives {0, 1000, 1}, 2.5 gives {0, 10, 0.1}, 100
	 * gives {0, 100, 1} and -0.5 gives {-1, 0, 0.1}.
	 */
	private double[] getBounds(double val) {
		// zero special case
		if (val == 0.0) return new double[] {-10, 10, 1};
		
		// get interval
		int stepExp = -3;
		for (int i = 0; i < 3; i++) {
			double expVal = Math.abs(val * Math.pow(10, i));
			if (expVal == Math.floor(expVal)) {
				stepExp = -i;
				break;
			}
		}
		
		// get range
		int scale = (int) Math.ceil(Math.log10(Math.abs(val)));
		// (int) truncates toward zero, so for negative logarithms it usually equals the ceiling
		// and lifts the scale: 0.01 gives scale -1 and max 0.1, while 0.05 gives scale 0 and max
		// 1.
		if (scale == (int) Math.log10(Math.abs(val)) && scale < 0) ++scale;
		
		if (val > 1.0) {
			return new double[] { 0.0, Math.pow(10.0, scale),
					Math.pow(10.0, stepExp) };
		}
		else if (val < -1.0) {
			return new double[] { -Math.pow(10.0, scale), 0.0,
					Math.pow(10.0, stepExp) };
		}
		else {
			if (val >= 0.0) {
				return new double[] { 0.0, Math.pow(10.0, scale),
						Math.pow(10.0, stepExp) };				
			}
			else {
				return new double[] { -Math.pow(10.0, scale), 0.0,
						Math.pow(10.0, stepExp) };
			}
		}
	}

	public void setCursor(Cursor cursor) {
		compPane.setCursor(cursor);
	}

}
