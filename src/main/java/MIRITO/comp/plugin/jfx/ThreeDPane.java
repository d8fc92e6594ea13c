/*
 * Hosts a 3D sub-scene whose `world` group is viewed through a perspective camera, and lets the
 * user turn, pan and zoom that camera. `initFX` builds the camera and hidden axes, wraps the
 * sub-scene in `root` (under a caption label when one is given) and calls the subclass's `init`
 * last, so subclasses fill the scene only after it exists. The mouse, scroll and key filters all
 * read and write the same six camera transforms and the shared mouse-position fields. Press and
 * drag handlers must run in that order, as each drag measures its movement from the position the
 * previous event stored.
 */
package MIRITO.comp.plugin.jfx;

import MIRITO.comp.util.MyScene;

import javafx.beans.binding.StringExpression;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Base pane for 3D views with a camera that can be rotated, moved and zoomed.
 */
public abstract class ThreeDPane extends AgentCellNetPane {
    /**
     * Padding on every side of this pane; `root` is sized to the 3D area plus twice this value.
     */
    public static final int PAD = 2;    
    
    // Constants
    protected static final double CAMERA_INITIAL_X_ANGLE = -20.0;
    protected static final double CAMERA_INITIAL_Y_ANGLE = 40.0;
    protected static final double CAMERA_NEAR_CLIP = 0.1;
    protected static final double CAMERA_FAR_CLIP = 10000.0;
    /**
     * Drag step is delta times MOUSE_SPEED times a modifier times ROTATION_SPEED or TRACK_SPEED: a
     * 10-pixel primary drag turns 10*0.1*1*2 = 2 degrees (0.2 with Control, 20 with Shift), and a
     * 10-pixel secondary drag pans 10*0.1*1*8 = 8 units.
     */
    protected static final double CONTROL_MULTIPLIER = 0.1;
    protected static final double SHIFT_MULTIPLIER = 10.0;
    protected static final double MOUSE_SPEED = 0.1;
    protected static final double ROTATION_SPEED = 2.0;
    protected static final double TRACK_SPEED = 8.0;
    
    /**
     * Fixed-size container for the sub-scene; it is placed directly or inside a stack pane under a
     * caption.
     */
    protected Pane root = new Pane();                                                                  // panel that is being drawn

    // 3D size
    protected int wd = 1024;
    protected int ht = 768;
    
    protected Double dragCol = null;                            // selected column to drag
    protected boolean tooltip;                                  // do we have a tooltip
    protected boolean dragging = false;                         // has a drag occurred
    protected boolean dragged = false;                          // has a drag occurred
    
    // Rotating 3D
    protected double axisLength = 450.0;
    /**
     * Negative so the camera starts pulled back along Z, looking at the origin; the Z key restores
     * this value.
     */
    protected double cameraInitialDistance = -450.0;
    /**
     * Each rotation and translation is its own transform, so handlers can adjust one axis without
     * rebuilding the camera's transform list.
     */
    protected Rotate crotateX = new Rotate(0, Rotate.X_AXIS);
    protected Rotate crotateY = new Rotate(0, Rotate.Y_AXIS);
    protected Rotate crotateZ = new Rotate(0, Rotate.Z_AXIS);
    protected Translate ctranslateX = new Translate(0,0,0);
    protected Translate ctranslateY = new Translate(0,0,0);
    protected Translate ctranslateZ = new Translate(0,0,0);
    
    protected final Group axisGroup = new Group();
    protected final Group cubeGroup = new Group();
   
    // scene Pan
    protected final Group world = new Group();
    /**
     * With a fixed eye the camera sits at its own origin, so only the transforms above place it in
     * the world.
     */
    protected final PerspectiveCamera camera = new PerspectiveCamera(true);

    // for moving/rotating axis's
    protected double mousePosX;
    /**
     * Written by the press and drag filters; the deltas hold the movement of the latest drag step.
     */
    protected double mousePosY;
    protected double mouseOldX;
    protected double mouseOldY;
    protected double mouseDeltaX;
    protected double mouseDeltaY;
    
    // Start
    abstract void init();

    public ThreeDPane(StringExpression qname, String caption, 
            int rows, int cols, int planes, double unit, 
            int width, int height, int seqNo, int levNo) {
        super(qname, caption, rows, cols, planes, unit, width, height, seqNo, levNo);
    }
    
    public void initFX() {
        this.setPadding(new Insets(PAD,PAD,PAD,PAD));
        // Pref, max and min are all set so layout cannot stretch or shrink the 3D area.
        root.setPrefSize(wd+(PAD*2), ht+(PAD*2));
        root.setMaxSize(wd+(PAD*2), ht+(PAD*2));
        root.setMinSize(wd+(PAD*2), ht+(PAD*2));
                    
        ////////////////////////////////////////////////////////////////////////////////////
        //////////////////creation of 3D stuff//////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////
        world.setDepthTest(DepthTest.ENABLE);
        // The camera and axes exist before the sub-scene is created, so the world already holds
        // the axis group when it is first shown.
        buildCamera(); //building a camera;
        buildAxes();
        // Depth buffer is requested (`true`) to match the depth test enabled on `world`, so nearer
        // boxes hide farther ones.
        SubScene subScene = new SubScene(world, wd, ht, true, SceneAntialiasing.BALANCED);
        root.getChildren().add(subScene);
        makeZoomable(subScene);
        subScene.setFill(Color.GREY);
        subScene.setCamera(camera);
        
        ////////////////////////////////////////////////////////////////////////////////////
        //////////////////movement 3D stuff/////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////
        handleKeyboard(subScene);
        handleMouse(subScene);
        
        // The extra 30 pixels of height leave room for the caption label above the 3D area.
        if (caption != null) {
            this.setMaxSize(width, height + 30);
            BorderPane ac = new BorderPane();
            ac.setMaxSize(width, height + 30);
            StackPane st = new StackPane();
            st.setMaxSize(width, height);
            st.getChildren().add(root);
            Label l;
            ac.setTop(l = new Label(caption));
            l.setPadding(new Insets(0,0,3,0));
            ac.setCenter(st);
            getChildren().add(ac);
        } else {
            this.setMaxSize(width, height);
            getChildren().add(root); }
        
        //init
        init();
    }

    public boolean doToolTip() { return(tooltip); }
    
    //<editor-fold desc="3D">
    ////////////////////////////////////////////////////////////////////////////////////
    //////////////////3D//////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////    
    protected void buildCamera() {
        // The rotations come first in the list, so they wrap the translations: changing an angle
        // swings the camera around the world origin at its current distance rather than turning it
        // in place.
        camera.getTransforms().addAll(
                crotateZ,
                crotateY,
                crotateX,
                ctranslateZ,
                ctranslateY,
                ctranslateX);
        camera.setNearClip(CAMERA_NEAR_CLIP);
        camera.setFarClip(CAMERA_FAR_CLIP);
        ctranslateZ.setZ(cameraInitialDistance);
        crotateY.setAngle(CAMERA_INITIAL_Y_ANGLE);
        crotateX.setAngle(CAMERA_INITIAL_X_ANGLE);
    }

    protected void buildAxes() {
        PhongMaterial redMaterial = new PhongMaterial();
        redMaterial.setDiffuseColor(Color.DARKRED);
        redMaterial.setSpecularColor(Color.RED);
        PhongMaterial greenMaterial = new PhongMaterial();
        greenMaterial.setDiffuseColor(Color.DARKGREEN);
        greenMaterial.setSpecularColor(Color.GREEN);
        PhongMaterial blueMaterial = new PhongMaterial();
        blueMaterial.setDiffuseColor(Color.DARKBLUE);
        blueMaterial.setSpecularColor(Color.BLUE);
        
        Box xAxis = new Box(axisLength, 1, 1);
        Box yAxis = new Box(1, axisLength, 1);
        Box zAxis = new Box(1, 1, axisLength);

        xAxis.setMaterial(redMaterial);
        yAxis.setMaterial(greenMaterial);
        zAxis.setMaterial(blueMaterial);

        axisGroup.getChildren().addAll(xAxis, yAxis, zAxis);
        // Axes start hidden; the X key toggles them.
        axisGroup.setVisible(false);
        world.getChildren().addAll(axisGroup);
    }
    
    protected void handleMouse(Node node) {
        // Clicking gives the sub-scene focus, which it needs before the key filter receives key
        // presses.
        node.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {
            node.requestFocus(); });
        
        node.addEventFilter(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // When the scene is a `MyScene`, the node under the mouse is recorded as its
                // `focus`, and cleared again on exit.
                if (node.getScene() instanceof MyScene)
                    ((MyScene)node.getScene()).focus = node;
                me.consume(); }
        });
        
        node.addEventFilter(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                if (node.getScene() instanceof MyScene)
                    ((MyScene)node.getScene()).focus = null;
                me.consume(); }
        });
        
        node.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                // Current and old positions are both set to the press point, so the first drag
                // delta is measured from where the button went down.
                mousePosX = me.getSceneX();
                mousePosY = me.getSceneY();
                mouseOldX = me.getSceneX();
                mouseOldY = me.getSceneY();
                me.consume(); }
        });
        
        node.addEventFilter(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                double modifier=1.0;

                mouseOldX = mousePosX;
                mouseOldY = mousePosY;
                mousePosX = me.getSceneX();
                mousePosY = me.getSceneY();
                mouseDeltaX = (mousePosX - mouseOldX);
                mouseDeltaY = (mousePosY - mouseOldY);
                
                // Shift is tested after Control, so Shift's multiplier wins when both keys are
                // held.
                if (me.isControlDown()) { modifier=CONTROL_MULTIPLIER; }//CONTROL MODIFIER
                if (me.isShiftDown())   { modifier=SHIFT_MULTIPLIER; }//SHIFT MODIFIER

                if (me.isPrimaryButtonDown()) { // PRIMARY BUTTON Left click - rotating the camera
                    // The X angle subtracts the vertical delta, so dragging the mouse down lowers
                    // the X angle while dragging right raises the Y angle.
                    crotateY.setAngle(crotateY.getAngle() + mouseDeltaX * MOUSE_SPEED * modifier * ROTATION_SPEED);
                    crotateX.setAngle(crotateX.getAngle() - mouseDeltaY * MOUSE_SPEED * modifier * ROTATION_SPEED);
                } else if (me.isSecondaryButtonDown()) { //SECONDARY BUTTON Right click - moving entire pane around
                    // Panning subtracts the delta, moving the camera opposite to the drag so the
                    // scene appears to follow the mouse.
                    ctranslateX.setX(ctranslateX.getX() - mouseDeltaX * MOUSE_SPEED * modifier * TRACK_SPEED);
                    ctranslateY.setY(ctranslateY.getY() - mouseDeltaY * MOUSE_SPEED * modifier * TRACK_SPEED);
                }
                me.consume();
            }
        });
    }
    
    protected void handleKeyboard(Node n) {
        n.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                // Only X, V and Z are consumed; every other key event continues to other handlers.
                switch (ke.getCode()) {
                    case X: {// toggle axes
                        axisGroup.setVisible(!axisGroup.isVisible());
                        ke.consume(); } break;
                    case V: {// toggle cubes
                        cubeGroup.setVisible(!cubeGroup.isVisible());
                        ke.consume(); } break;
                    // Restores the distance and angles set in `buildCamera` and clears any pan;
                    // `crotateZ` is not touched, as nothing here changes it.
                    case Z: {// reset camera
                        ctranslateZ.setZ(cameraInitialDistance);
                        crotateY.setAngle(CAMERA_INITIAL_Y_ANGLE);
                        crotateX.setAngle(CAMERA_INITIAL_X_ANGLE);
                        ctranslateX.setX(0.0);
                        ctranslateY.setY(0.0);
                        ke.consume(); } break;
                }}
        });
    }
    
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Sets the specified node to respond to zooming events, specifically via the mouse wheel.
     * 
     * @param node
     */
    public void makeZoomable(Node node) {
        node.addEventFilter(ScrollEvent.ANY, new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent se) {
                // The scroll delta is added straight to the camera's Z with no limit: from -450, a
                // scroll with delta +40 gives -410, bringing the camera nearer the origin, and
                // repeated scrolling can pass through it.
                double current = ctranslateZ.getTz();
                ctranslateZ.setZ(current+se.getDeltaY());
                se.consume(); }
        });
    }
    //</editor-fold>
}
