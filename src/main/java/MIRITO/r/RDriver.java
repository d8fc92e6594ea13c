/*
 * Connects R's JavaGD graphics devices to JavaFX windows. initR sets JAVAGD_CLASS_NAME so that a
 * JavaGD() call in R builds an instance of this class, and JavaGD then calls gdOpen. When
 * makeStandAlone is true, gdOpen opens its own Stage and becomes currentPlot. Otherwise it parks
 * itself in hold, and create() picks it up. Drivers are kept in a map keyed by their R device
 * number and leave it through kill, killAll or gdClose. Window size and position live in static
 * properties shared by all plot windows.
 */
package MIRITO.r;

import java.awt.Graphics;
import java.util.HashMap;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.rosuda.JRI.Rengine;
import org.rosuda.javaGD.GDInterface;
import org.rosuda.javaGD.JGDBufferedPanel;

public class RDriver extends GDInterface {
	/**
	 * Handoff slot filled by gdOpen when makeStandAlone is false and emptied by create() right
	 * after.
	 */
	public static RDriver hold = null;
	public static String APPROOT = null;
	public static RunEnv runEnv = null;
	/**
	 * Read by gdOpen during the JavaGD() call; create turns it off only for the length of that
	 * call.
	 */
	public static boolean makeStandAlone = true;
	/**
	 * While set, kill and gdClose leave the drivers map alone, because killAll is removing entries
	 * through its own iterator.
	 */
	public static boolean killAllFlag = false;
	
	public static enum RunEnv {
		MACOS_APP, MACOS, WIN, LINUX
	}
	
	/**
	 * clear() makes the next paint wipe the whole area instead of drawing the buffer, for that one
	 * paint only.
	 */
	public static class RPane extends JGDBufferedPanel {
		private boolean clearFlag = false;
		public RPane(double width, double height) {
			super(width, height);
		}

		public void clear() {
			clearFlag = true;
			this.repaint();
		}

		@Override
		public void paintComponent(Graphics g) {
			if (clearFlag) {
				clearFlag = false;
				g.clearRect(0, 0, this.getWidth(), this.getHeight());
			} else 
				super.paintComponent(g);
		}
	}
	
	private static Stage runtime;
	private static Rengine re;
	private static String prelude;
	/**
	 * A location of -1 means not yet placed; gdOpen swaps it for a spot relative to the runtime
	 * stage.
	 */
	private static DoubleProperty
		width = new SimpleDoubleProperty(300), 
		height = new SimpleDoubleProperty(250),
		xloc = new SimpleDoubleProperty(-1), 
		yloc = new SimpleDoubleProperty(-1);
	
	/**
	 * Keyed by the number R's dev.cur() reports for each device.
	 */
	private static HashMap<Integer, RDriver> drivers = new HashMap<Integer, RDriver>();
	Stage stage;
	private int id;
	private boolean standAlone = true;

	// If we have JavaFX window open, then we can make this link (capture this plot)
	public static RDriver currentPlot = null;
	
	/**
	 * hold is set inside R.eval("JavaGD()") because JavaGD calls gdOpen during that call, and the
	 * new device is then the current one, so dev.cur() gives its number.
	 */
	public static RDriver create() {
		makeStandAlone = false;
		R.eval("JavaGD()");
		makeStandAlone = true;
		RDriver ret = hold;
		hold.id = (Integer) R.evaluate("dev.cur()");
		drivers.put(ret.id, ret);
		hold = null;
		return ret;
	}
	
	public void gdOpen(double width, double height) {
		super.gdOpen(width, height);
		c = new RPane(width, height);
		// This is when you wanna bring up a standalone window
		if (makeStandAlone) {
			standAlone = true;
			currentPlot = this; 

			Platform.runLater(() -> {
				stage = new Stage();

				// Make the panel
				SwingNode plotNode = new SwingNode();
				plotNode.setContent(c);

				StackPane root = new StackPane();
				root.setPadding(new Insets(8, 8, 8, 8));
				root.getChildren().add(plotNode);
				Scene scene = new Scene(root);
				// With the runtime stage at x=900 and width 300, the first plot goes to x=600,
				// just left of it, and 50 above its y.
				if (RDriver.xloc.get() == -1) RDriver.xloc.set(runtime.getX() - RDriver.width.get());
				if (RDriver.yloc.get() == -1) RDriver.yloc.set(runtime.getY() - 50);
				stage.initOwner(runtime);
				stage.setX(xloc.get());
				stage.setY(yloc.get());
				stage.setWidth(RDriver.width.get());
				stage.setHeight(RDriver.height.get());
				// While bound, the shared values follow this window's moves and resizes; close
				// unbinds them, so the next window opens where this one was last.
				RDriver.width.bind(stage.widthProperty());
				RDriver.height.bind(stage.heightProperty());
				RDriver.xloc.bind(stage.xProperty());
				RDriver.yloc.bind(stage.yProperty());
				stage.setScene(scene);
				stage.setTitle("Plot");
				
				stage.setOnHidden((ev) -> {
				});

				// Runs on the FX thread after gdOpen returns, so the device id is
				// read later than the open call itself.
				id = (Integer) R.evaluate("dev.cur()");
				stage.setTitle("Plot " + id);
				stage.show();
			});
		} else {
			standAlone = false;
			hold = this;
		}
	}
	
	public void kill() {
		this.close();
		if (!killAllFlag) drivers.remove(this.id);
	}
	
	/**
	 * dev.off runs on a new thread, so this method returns before R has closed the device.
	 */
	private void close() {
		new Thread(() -> {
			R.call("dev.off", id);
		}).start();
		if (currentPlot == this) currentPlot = null;
		RDriver.width.unbind();
		RDriver.height.unbind();
		RDriver.xloc.unbind();
		RDriver.yloc.unbind();
		if (this.standAlone) Platform.runLater(() -> stage.hide());
	}
	
	// Kill an Rplot with an ID
	public static void kill(Integer id) {
		RDriver d = drivers.get(id);
		if (d != null) d.kill();
	}
	
	/**
	 * Closes and drops every driver except currentPlot; that one stays open and in the map, and
	 * its page is wiped on a new thread instead.
	 */
	public static void killAll() {
		killAllFlag = true;
		Iterator<RDriver> iter = drivers.values().iterator();
		while (iter.hasNext()) {
			RDriver d = iter.next();
			if (currentPlot != d) {
				d.close();
				iter.remove();
			}
		}

		// Now do the special current plot
		if (currentPlot != null)
			new Thread(() -> {
				R.call("dev.set", currentPlot.id);
				R.eval("grid.newpage()");
			}).start();

		// Reset kill flag
		killAllFlag = false;
	}
	
	/**
	 * Called from the JavaGD side when R closes the device; the panel is dropped and the map entry
	 * removed unless killAll is running.
	 */
	public void gdClose() {
		super.gdClose();
		c = null; // release the panel
		if (!killAllFlag) RDriver.drivers.remove(this.id);
	}
	
	public static void show(Integer id) {
		RDriver d = drivers.get(id);
		if (d != null && d.standAlone) Platform.runLater(() -> d.stage.show());
	}
	
	public static void clear(Integer id) {
		RDriver d = drivers.get(id);
		if (d != null) d.gdNewPage(id);
	}
	
	/**
	 * For MACOS_APP the given path is replaced by APPROOT + "/Java/prelude.R". The path is kept as
	 * an R command, e.g. "/p/prelude.R" becomes source("/p/prelude.R"), which R.reset also reuses.
	 */
	public static void initR(Rengine re, String prelude, Stage runtime) {
		// If its mac-osx, then we use the default installed
		if (RDriver.runEnv == RunEnv.MACOS_APP) 
			prelude =  APPROOT + "/Java/prelude.R";
		RDriver.runtime = runtime;
		RDriver.re = re;
		R.prelude = RDriver.prelude = String.format("source(\"%s\")", prelude);
		re.eval(RDriver.prelude);
		re.eval("Sys.setenv('JAVAGD_CLASS_NAME'='MIRITO/r/RDriver')");
		re.eval("require(RJSONIO)");
		re.eval("library(\"JavaGD\")");
		re.eval("library(\"tidyverse\")");
		re.eval("library(\"ggplot2\")");
	}

	public static void loadPrelude() {
		re.eval(prelude);
	}

	public void gdNewPage(int devNum) {
		super.gdNewPage(devNum);
		((RPane) c).clear();
		((RPane) c).repaint();
	}

	public JGDBufferedPanel getPanel() {
		return c;
	}
	
	public Object getId() {
		return id;
	}
	
	/**
	 * When no plot is current, JavaGD() runs with makeStandAlone true, so gdOpen sets currentPlot
	 * during the call. The plot is then made R's active device, its page is wiped, and its window
	 * is raised.
	 */
	public static Integer openPlot() {
	    if (currentPlot == null) {
            R.eval("JavaGD()");
            currentPlot.id = (Integer) R.evaluate("dev.cur()");
	    }
		if (currentPlot != null) {
			R.call("dev.set", currentPlot.id);
			R.eval("grid.newpage()");
			Platform.runLater(() -> {
				currentPlot.stage.show(); 
				currentPlot.stage.toFront();
			});
		}
		return currentPlot.id;
	}
}
