/*
 * Stand-in for org.rosuda.javaGD.JGDBufferedPanel, the Swing panel of the JavaGD graphics device
 * of R (R package JavaGD), which no package registry here serves: a plain JPanel of the size the
 * device was opened with.
 */
package org.rosuda.javaGD;

import java.awt.Dimension;

import javax.swing.JPanel;

public class JGDBufferedPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public JGDBufferedPanel(double w, double h) {
		super(true);
		setSize((int) w, (int) h);
		setPreferredSize(new Dimension((int) w, (int) h));
	}
}
