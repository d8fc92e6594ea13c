/*
 * Connects a command model to its canvas view. The static block loads the icon and the two avatar
 * images (unselected, then selected) into the static fields, and every instance points its images
 * field at that shared array. A view is set up in one of two ways: the public init takes an
 * existing model and places it on the canvas, while init(true) builds a new model, links it back
 * to this view and the app, and starts its code manager. Property editing goes to the command
 * property controller.
 */
package nova.view.components;

import java.util.Collection;

import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMCommand;
import nova.model.components.NMComponent;
import nova.view.CanvasController;

public class NVCommand extends NVComponent<NMCommand> {
    public static final String TYPE = "Command";
    public static final String ICON_NAME = "command.jpg";
    public static final String[] AV_NAME = {"command.png", "command_sel.png"};
    public static Image Icon;

    static {
        // Runs at class load through reflection. Images is declared below this block, but it has
        // no initializer, so it keeps the array set here.
        loadInitImages(NVCommand.class, ICON_NAME, AV_NAME);
    }

    public static Image[] Images;
    public Image[] images;

    public void init(NMCommand dr, MainApp mainApp, CanvasController canvas,
                     Double x, Double y) {
        init(canvas, mainApp, dr.getName(), dr.getNameBase());
        setModel(dr);

        // The shared static array. setSelected picks index 1 from it when selected and index 0
        // otherwise.
        images = Images;
        canvas.createComponent(this, x, y);

        fixImage();

        controller = mainApp.getPropertyPane().getCommandPropertyController();
    }

    @Override protected void init(boolean create) {
        if (create) {
            setModel(new NMCommand());
            getModel().setView(this);
            getModel().setMainApp(mainApp);
            // Only a freshly built model needs its code manager started; cleanup later disposes of
            // it.
            getModel().initCodeManager();
        }

        images = Images;
        controller = mainApp.getPropertyPane().getCommandPropertyController();
    }

    @Override public void cleanup(Collection<NVComponent<?>> all) {
        // Disposes of the code manager first, then asks the canvas connector manager to disconnect
        // this model.
        getModel().codeManager().cleanup();
        mainApp.getCanvas().getConnectorManager().disconnect(getModel());
    }

    @Override public NVCommand duplicate(NMCommand drO) {
        NVCommand dr = (NVCommand) super.duplicate(drO);
        // The clone still holds the original's node reference, so a new token is forced here.
        dr.generateNode(true);
        return dr;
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
        controller = mainApp.getPropertyPane().getCommandPropertyController();
    }
}
