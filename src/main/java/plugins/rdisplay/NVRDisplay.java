/*
 * Declares the R-display view plug-in. Image file names go to loadInitImages once, when the class
 * loads. A true flag to init creates an NMRDisplay, takes its class name as myType and links it to
 * this view and the app before the controller is set.
 */
package plugins.rdisplay;

import javafx.scene.image.Image;

import nova.view.components.NVPlugIn;

import plugins.NMRDisplay;

public class NVRDisplay extends NVPlugIn {

	public static final String TYPE = "RDisplay";
	public static final String ICON_NAME = "RDisplay_icon.png";
	public final static String[] AV_NAME = {"RDisplay.png","RDisplay_sel.png"};

    public static Image Icon;
    public static Image[] Images;

    static {
        loadInitImages(NVRDisplay.class, ICON_NAME, AV_NAME);
    }

	@Override
	protected void init(boolean create) {
		if (create) {
			setModel(new NMRDisplay());
			myType = getModel().getClassName();
			getModel().setView(this);
            getModel().setMainApp(mainApp);
		}
		super.setController();
	}

    @Override
    protected Image[] getImages() {
        return Images;
    }


}
