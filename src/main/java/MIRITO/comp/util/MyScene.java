/*
 * A JavaFX Scene with one extra public field, focus, that can hold a Node. Construction passes
 * straight to Scene.
 */
package MIRITO.comp.util;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.paint.Paint;

public class MyScene extends Scene {
    public Node focus = null;

    public MyScene(Parent root, double w, double h, Paint paint) {
        super(root, w, h, paint);
    }
};
