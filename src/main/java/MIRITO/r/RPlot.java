/*
 * Draws R plots from JavaGD into buffered panels, without opening any window of its own. create()
 * sets JAVAGD_CLASS_NAME to this class and then calls JavaGD(). gdOpen always parks the new
 * instance in hold, and create() collects it together with its device number. initR loads the
 * prelude and the R libraries, much like RDriver.initR.
 */
package MIRITO.r;

import java.awt.Graphics;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.rosuda.JRI.Rengine;
import org.rosuda.javaGD.GDInterface;
import org.rosuda.javaGD.JGDBufferedPanel;

public class RPlot extends GDInterface {
	public static RPlot hold = null;
	public static String APPROOT = null;
	public static RunEnv runEnv = null;
	
	public static enum RunEnv {
		MACOS_APP, MACOS, WIN, LINUX
	}

	private static Rengine re;
	private static String prelude;
	private static DoubleProperty
		width = new SimpleDoubleProperty(300), 
		height = new SimpleDoubleProperty(250),
		xloc = new SimpleDoubleProperty(-1), 
		yloc = new SimpleDoubleProperty(-1);
	
	private int id;

	public static RPlot create() {
		// Set again on every call, so the next JavaGD() builds an RPlot even if the variable was
		// last pointed at RDriver.
		re.eval("Sys.setenv('JAVAGD_CLASS_NAME'='MIRITO/r/RPlot')");
		R.eval("JavaGD()");
		RPlot ret = hold;
		hold.id = (Integer) R.evaluate("dev.cur()");
		hold = null;
		return ret;
	}
	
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
	public StackPane root;
	
	public void gdOpen(double width, double height) {
		super.gdOpen(width, height);
		c = new RPane(width, height);
		// Always handed off, since create() reads hold right after JavaGD() returns.
		hold = this;
	}
	
	public void kill() {
		this.close();
	}
	
	/**
	 * The current device number is saved in the R variable tmp before switching to this device and
	 * turning it off. Afterwards tmp is made current again, unless it was this device. It also
	 * clears RDriver.currentPlot and unbinds the shared window size and position.
	 */
	private void close() {
		R.eval("tmp <- dev.cur();");
		R.eval(String.format("dev.set(%d);", id));
		R.eval("dev.off();");
		c = null;
		R.eval(String.format("if (tmp != %d) dev.set(tmp);", id));
		RDriver.currentPlot = null;
		RPlot.width.unbind();
		RPlot.height.unbind();
		RPlot.xloc.unbind();
		RPlot.yloc.unbind();
		if (c != null) this.executeDevOff();
	}
	
	public void clear() {
		this.gdNewPage(id);
	}
	
	/**
	 * Same as RDriver.initR except that it does not set the JavaGD class variable, since create()
	 * does that.
	 */
	public static void initR(Rengine re, String prelude, Stage runtime) {
		// If its mac-osx, then we use the default installed
		if (RPlot.runEnv == RunEnv.MACOS_APP) 
			prelude =  APPROOT + "/Java/prelude.R";
		RPlot.re = re;
		R.prelude = RPlot.prelude = String.format("source(\"%s\")", prelude);
		re.eval(RPlot.prelude);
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

}
