/*
 * View for the GisLayer plug-in. Its images load once, when the class is initialised. init can
 * create a new NMGISLayer, take myType from it and link it to this view and the main app; it
 * always sets the controller.
 */
package plugins.gislayer;

import javafx.scene.image.Image;

import nova.view.components.NVPlugIn;

import plugins.NMGISLayer;

public class NVGISLayer extends NVPlugIn {

    public static final String TYPE = "GisLayer";

    public static final String ICON_NAME = "GisLayer_icon.png";

    public static final String[] AV_NAME = {
            "GisLayer.png",
            "GisLayer_sel.png"};

    public static Image Icon;
    public static Image[] Images;

    static {
        loadInitImages(NVGISLayer.class, ICON_NAME, AV_NAME);
    }

    @Override
    protected void init(boolean createModel) {
        if (createModel) {
            setModel(new NMGISLayer());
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
