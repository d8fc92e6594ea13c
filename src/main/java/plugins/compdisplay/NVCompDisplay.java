/*
 * Chart view component for a compartment display. Class loading registers its icon and two avatar
 * images. init creates and links a fresh model only when the component is being added to a chart,
 * and the property controller is then looked up through the plugin manager.
 */
package plugins.compdisplay;

import javafx.scene.image.Image;

import nova.view.components.NVPlugIn;

import plugins.NMCompDisplay;

/**
 * Creates a compartment display.  It has a caption set in the properties,
 * and a compartment scaled to a model variable.
 */
public class NVCompDisplay extends NVPlugIn {
    public static final String TYPE = "CompDisplay";
    public static final String ICON_NAME = TYPE + "_icon.png";
    public static final String[] AV_NAME = new String[]{TYPE + ".png", TYPE + "_sel.png"};

    public static Image Icon;
    public static Image[] Images;

    static {
        loadInitImages(NVCompDisplay.class, ICON_NAME, AV_NAME);
    }

    @Override
    protected void init(boolean addToChart) {
        // Without addToChart the current model is kept; the controller is still looked up.
        if (addToChart) {
            setModel(new NMCompDisplay());
            myType = getModel().getClassName();
            getModel().setView(this);
            getModel().setMainApp(mainApp);
        }
        setController();
    }
    @Override
    protected void setController() {
        controller = mainApp.getPluginManager().getController(this);
    }
    @Override
    protected Image[] getImages() {
        return Images;
    }
}
