/*
 * Canvas view for a bar-chart model, with no pins. init names the view after the model, sets the
 * model and places the view on the canvas at the given coordinates. getImages exposes the
 * class-wide images, and cleanup removes the model's connections.
 */
package nova.view.components;

import java.util.Collection;

import javafx.beans.binding.StringExpression;
import javafx.scene.image.Image;

import nova.MainApp;
import nova.model.components.NMBarChart;
import nova.view.CanvasController;

public class NVBarChart extends NVComponent<NMBarChart>{

	public final static String TYPE = "BarChart";
	public final static String ICON_NAME = "bargraph.jpg";
	public final static String[] AV_NAME = new String[]{"bargraph.png", "bargraph_sel.png"};
	public static Image Icon = null;

	public static Image[] Images;

	static {
		loadInitImages(NVBarChart.class, ICON_NAME, AV_NAME);
	}

	
	
	public void init(NMBarChart model,MainApp mainApp, CanvasController canvasController, Double x, Double y) {
		// The base init receives the model's name and name base before the model is set, and the
		// canvas controller then places this view at x, y.
		init(canvasController, mainApp, model.getName(),model.getNameBase());
		
		setModel(model);
		canvasController.createComponent(this, x, y);

		this.controller = mainApp.getPropertyPane().getBarChartPropertyController();

	}

	protected void init(boolean isNew) {
		// A fresh model is only created and linked back when isNew is true; mainApp must already
		// be set.
		if (isNew) {
			setModel(new NMBarChart());
			getModel().setView(this);
			getModel().setMainApp(mainApp);
		}
		controller = mainApp.getPropertyPane().getBarChartPropertyController();
	}

	@Override
	public NVBarChart duplicate(NMBarChart src) {
		NVBarChart vis = (NVBarChart) super.duplicate(src);
		// Rebuilds the copy's token from scratch instead of reusing a node.
		vis.generateNode(true);
		return vis;
	}

	@Override
	public void cleanup(Collection<NVComponent<?>> cells) {
		// Removes the connections of this model through the canvas connector manager.
		mainApp.getCanvas().getConnectorManager().disconnect(getModel());
	}


	@Override
	protected Image[] getImages() {
		return Images;
	}

	@Override
	public StringExpression getToolTipProperty() {
		// No tooltip binding is supplied for bar charts.
		return null;
	}

	@Override
	protected void setController() {
		this.controller = mainApp.getPropertyPane().getBarChartPropertyController();
	}


}
