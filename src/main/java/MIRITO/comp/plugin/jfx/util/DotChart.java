/*
 * Base for small scatter-style charts: a BorderPane built from dotchart.fxml, with itself as root
 * and controller. It shows a title, axis range labels and axis descriptions around a canvas.
 * Subclasses supply the data sink, the drawing in repaint and data clearing. This class keeps the
 * axis bounds, the dot radius and a cycling series colour, and repaints whenever the chart area is
 * resized.
 */
package MIRITO.comp.plugin.jfx.util;

import MIRITO.comp.plugin.jfx.ScatterchartPanel2;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.IOException;
import java.util.Collection;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public abstract class DotChart extends BorderPane {
	public static interface Addable<X> {
		void add(X x);
		void addAll(Collection<? extends X> xs);
	}
	public static final Color[] SeriesColor=ScatterchartPanel2.SeriesColor;
	/**
	 * Static and mutable, so changing a margin affects every chart's next resize.
	 */
	public static Integer
			TMargin=0,LMargin=0,BMargin=10,RMargin=10;
	@FXML private Label xlo;
	@FXML private Label xhi;
	@FXML private Label ylo;
	@FXML private Label yhi;
	@FXML private Label xdesc;
	@FXML private Label ydesc;
	@FXML private Label title;
	@FXML protected Canvas canvas;
	@FXML private StackPane chart;
	
	protected Double xspan,yspan,xLo,yLo,xHi,yHi,radius;
	/**
	 * color tracks colIdx in SeriesColor; both start at the first palette entry.
	 */
	protected int colIdx=0; protected Color color=SeriesColor[colIdx];
	protected boolean  arrayInput,compareMode;
	protected String name,sxdesc,sydesc; 
	protected GraphicsContext g;
	
	public DotChart(String name, String xdesc, String ydesc,  
			Double xLo, Double xHi, Double yLo, Double yHi,  
			Double radius,
			boolean compareMode, boolean arrayInput)   
	{
		this.xLo=xLo; this.yLo=yLo; this.xHi=xHi; this.yHi=yHi;
		// The bounds must be non-null because the spans unbox them; for example, 0 to 50 gives an
		// xspan of 50.
		this.sxdesc=xdesc; this.sydesc=ydesc; this.xspan=xHi-xLo; this.yspan=yHi-yLo;
		this.name=name;
		this.radius=radius;
		this.compareMode=compareMode;
		this.arrayInput=arrayInput;
		FXMLLoader loader;
		try {
			(loader = new FXMLLoader()).setLocation(DotChartPoint.class.getResource("dotchart.fxml"));
	        loader.setController(this); loader.setRoot(this);
            loader.load();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * FXMLLoader calls this once the labels, canvas and stack pane are injected.
	 */
	@FXML private void initialize() {
		title.setText(name);
		g=canvas.getGraphicsContext2D();
		canvas.setWidth(200); canvas.setHeight(200);
		xlo.setText(xLo.toString()); xhi.setText(xHi.toString());
		ylo.setText(yLo.toString()); yhi.setText(yHi.toString());
		xdesc.setText(sxdesc); ydesc.setText(sydesc);
		chart.setStyle("-fx-border-width: 2px; -fx-border-color: transparent transparent darkgray darkgray;");
		// The fill is set only once, here; nxtColor and clear change only the color field.
		g.setFill(color);	
		chart.widthProperty().addListener(
				(ChangeListener<Number>)(observable,oldval,newval)-> {
					// The canvas tracks the chart size minus the margins: a width of 300 with the
					// default margins gives 290.
					canvas.setWidth(newval.doubleValue()-LMargin-RMargin); repaint();
				}				
		);
		chart.heightProperty().addListener(
				(ChangeListener<Number>)(observable,oldval,newval)-> {
					canvas.setHeight(newval.doubleValue()-BMargin-TMargin); repaint();
				}
		);
	}	

	/**
	 * Wraps around: with three palette colours, index 2 goes back to 0.
	 */
	public void nxtColor()  {colIdx=(colIdx+1)%SeriesColor.length; color=SeriesColor[colIdx];}
	protected abstract void repaint();
	public abstract Addable<Coordinate> getData();	
	
	public void clear() {colIdx=0; color=SeriesColor[colIdx];}	
	public abstract void clearData();

	/**
	 * The index argument is ignored here. These overloads fall back to the single-series methods,
	 * and getDataStreams returns one stream whatever nseries is.
	 */
	public void clear(int x) {clear();};	
	public Addable<Coordinate> getData(int x) {return getData();}
	public Addable<Coordinate>[] getDataStreams(int nseries) {return new Addable[] {getData()};}
}
