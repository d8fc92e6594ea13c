/*
 * Canvas view for comment models. It differs from the generic component in three ways: it builds a
 * CommentToken instead of the reflective CompToken, it lets that token handle its own selected
 * look, and it gives a new model a color that depends on the app's mode. Images are loaded once
 * per class and shared by all instances, and editing goes to the comment property controller.
 */
package nova.view.components;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMComment;
import nova.model.components.NMComponent;
import nova.view.CanvasController;
import nova.view.components.util.CommentToken;
import nova.view.components.util.ViewToken;

public class NVComment extends NVComponent<NMComment> {

    public static final String TYPE = "Comment";
    public static final String ICON_NAME = "comment.gif";
    public static final String[] AV_NAME = {"comment.png", "comment_sel.png"};
    public static Image Icon;

    static {
        // Images has no initializer below, so the reflective assignment made here persists.
        loadInitImages(NVComment.class, ICON_NAME, AV_NAME);
    }

    public static Image[] Images;
    public Image[] images;

    public void init(final NMComment cc, MainApp mainApp, final CanvasController canvas,
            final Double x, final Double y) {
        init(canvas, mainApp, cc.getName(), cc.getNameBase());
        setModel(cc);

        images = Images;
        canvas.createComponent(this, x, y);

        fixImage();

        controller = mainApp.getPropertyPane().getCommentPropertyController();
    }

    @Override protected void init(boolean create) {
        if (create) {
            // In white mode the new model gets Color.BLACK; in any other mode it gets Color.WHITE.
            setModel(new NMComment(mainApp.isWhiteMode() ? Color.BLACK : Color.WHITE));
            getModel().setView(this);
            getModel().setMainApp(mainApp);
        }
        images = Images;
        controller = mainApp.getPropertyPane().getCommentPropertyController();
    }

    @Override public NVComment duplicate(NMComment ccO) {
        NVComment cc = (NVComment) super.duplicate(ccO);
        // The clone shares the original's node, so a fresh CommentToken is forced.
        cc.generateNode(true);
        return cc;
    }

    @Override public void setSelected(boolean value, ViewToken starter) {
        // Skips the arrow and image swap of the base version. The starter must be a CommentToken,
        // or the cast throws ClassCastException.
        selected.set(value);
        ((CommentToken) starter).setSelected(value);
    }

    @Override public ViewToken generateNode(boolean force) {
        if (force) {
            node = null;
        }
        // A cached token is reinitialised and reused, so initializeNode does not attach its
        // handlers and bindings a second time.
        if (node != null) {
            node.reInit();
            return node;
        }

        // Created at the model's stored position. initializeNode then adds mouse handlers and,
        // unless the token is a phantom, binds name and position to the model.
        node = new CommentToken(this, getModel().getX(), getModel().getY());
        return initializeNode(node);
    }

    @Override public void multiInstall(NMComponent<?>[] components) {
        if (controller != null) {
            controller.multiInstall(components);
        }
    }

    @Override public Image[] getImages() {
        return images;
    }

    @Override protected void setController() {
        controller = mainApp.getPropertyPane().getCommentPropertyController();
    }
}
