/*
 * Chart view component for a discrete state. Class loading registers its icon and two avatar
 * images, and init creates and links a new model only when the component is added to a chart, then
 * sets up its controller.
 */
package plugins.discretestate;

import javafx.scene.image.Image;

import nova.view.components.NVPlugIn;

import plugins.NMDiscreteState;

/**
 * Creates discrete state.  This adds multiple "Next" formulas depending on which "State"
 * is selected.
 */
public class NVDiscreteState extends NVPlugIn {
    public static final String TYPE = "DiscreteState";
    public static final String ICON_NAME = TYPE + "_icon.png";
    public static final String[] AV_NAME = new String[]{TYPE + ".png", TYPE + "_sel.png"};

    public static Image Icon;
    public static Image[] Images;

    static {
        loadInitImages(NVDiscreteState.class, ICON_NAME, AV_NAME);
    }

    @Override
    protected void init(boolean addToChart) {
        // Without addToChart the current model is kept; setController is not overridden here, so
        // the inherited lookup runs.
        if (addToChart) {
            setModel(new NMDiscreteState());
            myType = getModel().getClassName();
            getModel().setView(this);
            getModel().setMainApp(mainApp);
        }
        setController();
    }
    @Override
    protected Image[] getImages() {
        return Images;
    }
}
