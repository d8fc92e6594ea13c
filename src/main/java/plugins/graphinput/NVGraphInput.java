/*
 * Declares the graph input view plug-in. When the class loads, its icon and image file names are
 * passed once to loadInitImages. init(true) creates a new NMGraphInput, records its class name and
 * links it to this view and the app; either way the controller is then set.
 */
package plugins.graphinput;

import javafx.scene.image.Image;

import nova.view.components.NVPlugIn;

import plugins.NMGraphInput;

public class NVGraphInput extends NVPlugIn {

	public static final String TYPE = "GraphInput";
	public static final String ICON_NAME = "GraphInput_icon.png";
	public final static String[] AV_NAME = {"GraphInput.png","GraphInput_sel.png"};

    public static Image Icon;
    public static Image[] Images;

    static {
        loadInitImages(NVGraphInput.class, ICON_NAME, AV_NAME);
    }

	@Override
	protected void init(boolean create) {
		if (create) {
			setModel(new NMGraphInput());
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
