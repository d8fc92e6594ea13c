/*
 * View for the External plug-in. Its images load once, when the class is initialised. init can
 * create a new NMExternal, take myType from it and link it to this view and the main app; it
 * always sets the controller.
 */
package plugins.external;

import javafx.scene.image.Image;

import nova.view.components.NVPlugIn;

import plugins.NMExternal;

public class NVExternal extends NVPlugIn {

    public static final String TYPE = "External";

    public static final String ICON_NAME = "External_icon.png";

    public static final String[] AV_NAME = {
            "External.png",
            "External_sel.png"};

    public static Image Icon;
    public static Image[] Images;

    static {
        loadInitImages(NVExternal.class, ICON_NAME, AV_NAME);
    }

    @Override
    protected void init(boolean createModel) {
        if (createModel) {
            setModel(new NMExternal());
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
