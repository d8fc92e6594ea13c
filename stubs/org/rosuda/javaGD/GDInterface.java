/*
 * Stand-in for org.rosuda.javaGD.GDInterface, the Java side of the JavaGD graphics device of R
 * (R package JavaGD), which no package registry here serves. It holds only the members this
 * project calls: the device's container c, gdOpen, gdClose, gdNewPage and executeDevOff.
 * R opens such a device by creating an object of the class named in JAVAGD_CLASS_NAME and
 * calling gdOpen on it (done here by the stand-in R package stubs/R/JavaGD).
 */
package org.rosuda.javaGD;

public class GDInterface {
	/** true while the device is open */
	public boolean open = false;
	/** the panel the device draws into */
	public JGDBufferedPanel c = null;
	/** width and height given when the device was opened */
	protected double width, height;

	/** R opens the device with its size in pixels */
	public void gdOpen(double w, double h) {
		open = true;
		width = w;
		height = h;
	}

	/** R closes the device */
	public void gdClose() {
		open = false;
	}

	/** R starts a new page: the panel is emptied */
	public void gdNewPage(int devNr) {
		if (c != null) c.repaint();
	}

	/** Closes the device from the Java side */
	public void executeDevOff() {
		if (open) gdClose();
	}
}
