/*
 * Builds a JavaFX panel that holds a Swing R plot component inside a SwingNode, below a caption
 * label. initFX sets up the JavaFX layout through a scheduled Synch task, and that task then
 * creates the RDriver plot on the Swing thread. Until both have run, plot is null. reset and
 * repaint allow for the null plot; getPlotId does not.
 */
package sollalio.rdisplay;

import MIRITO.display.JNSFXPanelFX;
import MIRITO.r.RDriver;

import java.awt.Color;
import java.awt.Dimension;

import javafx.beans.binding.StringExpression;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import javax.swing.SwingUtilities;

public class RDisplayPanel extends JNSFXPanelFX {

	/**
	 * Default plot size. PL_RDisplay also uses it when the panel reports a zero size, and the
	 * SwingNode uses it while it has no content.
	 */
	public static int WD = 375, HT = 250;
	public static final Color bgColor = Color.lightGray;
	public static final int PAD = 5;	
	private RDriver plot;
	private SwingNode main;	
	
	public RDisplayPanel(String id, StringExpression title){
		super(title, id, 0, 0);
	}

	public void initFX(){
		Synch theTask;
        theTask = new Synch(new Runnable() {
			
			@Override
			public void run() {
				setStyle("-fx-background-color: white;");
				// The bottom padding is twice the other sides: 10 against 5.
				setPadding(new Insets(PAD, PAD, PAD*2, PAD));
				
				main = new SwingNode(){
					
					public boolean isResizable(){
						return true;
					}
					
					// Each size override returns the default width or height while no Swing
					// content is set. If the inherited computation throws NullPointerException, it
					// reads the Swing component's own minimum or maximum size instead.
					@Override
					public double minWidth(double h){					
						if (getContent() == null) return RDisplayPanel.WD;
						try{
							return super.minWidth(h);	
						}catch(NullPointerException e){
							return getContent().getMinimumSize().getWidth();
						}
					}
					
					@Override
					public double minHeight(double h){
						if (getContent() == null) return RDisplayPanel.HT;
						try{
							return super.minHeight(h);
						}catch(NullPointerException e){
							return getContent().getMinimumSize().getHeight();
						}						
					} 
					
					@Override
					public double maxWidth(double h){					
						if (getContent() == null) return RDisplayPanel.WD;						
						try{
							return super.maxWidth(h);
						}catch(NullPointerException e){
							return getContent().getMaximumSize().getWidth();
						}						
					}
					
					@Override
					public double maxHeight(double h){
						if (getContent() == null) return RDisplayPanel.HT;						
						try{
							return super.maxHeight(h);
						}catch(NullPointerException e){
							return getContent().getMaximumSize().getHeight();
						}												
					}
				};
				
				setPrefWidth(WD);
				setPrefHeight(HT);								
				
				BorderPane bp = new BorderPane();
				bp.setCenter(main);
				
				bp.setTop(new Label(caption));
				
				getChildren().add(bp);		
				
				// the R plot panel is a Swing component, so it is built on the Swing thread
				SwingUtilities.invokeLater(()->{
					plot = RDriver.create();
					plot.getPanel().setBackground(bgColor);					
					plot.getPanel().setPreferredSize(new Dimension(WD, HT));
					main.setContent(plot.getPanel());
				});
				
			}
		});
        theTask.schedule();
	}
	
	public void reset(){
		if(plot != null) plot.getPanel().setBackground(bgColor);
	}
		
	public void repaint(){
		if(plot != null) plot.getPanel().repaint();
	}
	
	/**
	 * Needs the Swing task from initFX to have run, since plot is assigned there.
	 */
	public Object getPlotId(){
		return plot.getId();
	}
}
