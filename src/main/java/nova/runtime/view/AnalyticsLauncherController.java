package nova.runtime.view;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.analytics.NMAnalytic;
import nova.model.analytics.NMBatch;
import nova.model.analytics.NMCurveFit;
import nova.model.analytics.NMOptimize;
import nova.model.analytics.NMParamSweep;
import nova.model.analytics.NMVariableGraph;
import nova.runtime.NRTMain;
import nova.runtime.batchanalytics.BatchAnalyticsView;
import nova.runtime.batchanalytics.ParamSweepTool;
import nova.util.NVUtil;

/**
 * The generic dialog to launch a type of analytic window.
 */
public class AnalyticsLauncherController {
	
	/**
	 * center analytic launcher.
	 */
	@FXML private BorderPane main;
	
	/**
	 * List of the current analytic tools used.
	 */
	@FXML private ListView<NMAnalytic> analyticView;
	
	/**
	 * To launch a new graph from here.
	 */
	@FXML private Button newBut;
	
	/**
	 * To enter delete mode.
	 */
	@FXML private ToggleButton delBut;
	
	/**
	 * The type of analytics
	 */
	private AType aType = AType.OTHER;
	
	/**
	 * True while delete mode is on.
	 */
	private boolean doDelete = false;
	/** 
	 * The app using this launcher.
	 */
	private MainApp mainApp;

	/**
	 * data for the current graph(s).
	 */
	private ObservableList<NMAnalytic> myAnalyticData;
	
	/**
	 * The array synched with the runtime that has all open graphs.
	 */
	private ArrayList<AnalyticStage> open;
	
	/**
	 * The list of the runtime's current analytic tools.
	 */
	private ArrayList<AnalyticTool> tools;
	
	/**
	 * The control of this runtime.
	 */
	private NRTMain nrtControl;

	/** 
	 * Set up the list view.
	 */
	@FXML
	private void initialize() {
		// Name cell view
		analyticView.setCellFactory( view -> new AnalyticNameCell());
		// The refreshable skin lets refresh() resync the view after the list is changed in place.
		analyticView.setSkin(new NVUtil.RefreshableSkin<>(analyticView));
		
		analyticView.setOnMouseClicked( e -> {
			// Launch the element here
			NMAnalytic analytic = analyticView.getSelectionModel().getSelectedItem();
			// The selection is cleared so that clicking the same row again is seen as a new pick.
			analyticView.getSelectionModel().clearSelection();
			if (analytic == null) return;
			
			if (doDelete) {
				Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.setTitle("Warning");
				alert.setHeaderText("Delete Graph");
				alert.setContentText(String.format(Locale.US, "OK to delete %s?", analytic.nameProperty().getValue()));

				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				// The dialog is kept on top so it is not hidden behind the analytic windows.
				stage.setAlwaysOnTop(true);

				// Get result & delete if so.
				Optional<ButtonType> result = alert.showAndWait();
				if (result.isPresent() && result.get() == ButtonType.OK) {
					// Removing from this list also removes from the base list, through the
					// listener set in initialize(list, type).
					myAnalyticData.remove(analytic);
					analyticView.getSelectionModel().clearSelection();
					refresh();
				}

				// Firing the toggle turns it off, so delete mode covers one click only, whether or
				// not the deletion went ahead.
				delBut.fire();
				return;
			}
			
			// Get if exists & link
			Stage stage = getGraph(analytic);
			// Only these two stage types supply a window menu; other stages are shown without
			// being linked.
			if (stage instanceof NRTAnalytics) {
				MainApp.getRuntimeHelper().linkWindow(mainApp, stage, ((NRTAnalytics) stage).getWindowMenu(),
						analytic.nameProperty().concat( " - ").concat(mainApp.getModelNameExpression()));
			} else if (stage instanceof NRTPopup) {
				MainApp.getRuntimeHelper().linkWindow(mainApp, stage, ((NRTPopup) stage).getWindowMenu(),
						analytic.nameProperty().concat( " - ").concat(mainApp.getModelNameExpression()));
			}
			stage.show();
			stage.toFront();
			
		});
	}
	
	/**
	 * Set the pane's main app. 
	 * @param mainApp is the pane main app
	 */
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
		// open and tools are the runtime's lists, not copies, so this launcher and the runtime see
		// the same entries.
		nrtControl = mainApp.getRuntime();
		open = nrtControl.getStages();
		tools = nrtControl.getTools();
	}
	
	/**
	 * Return the main pane element.
	 * @return the main app element.
	 */
	public Pane getMain() {
		return main;
	}
	
	/**
	 * Launch a new graph wizard window.
	 */
	@FXML
	private void newGraph() {
		getGraph(null).show();
	}
	
	/**
	 * Retrieve the popup associated with the
	 * analytic. If it does not exist, return a new
	 * popup.
	 * @param analytic to use for the graph.
	 * @return popup for the analytic.
	 */
	public Stage getGraph(NMAnalytic analytic) {
		if (analytic != null) {
			// Return open instance if exists
			for (AnalyticStage analyticStage : open) {
				// Open stages are matched with equals, as are tools below.
				if (analyticStage.getModel().equals(analytic)) {
					// Data is re-initialised before the stage is registered again.
					if (analyticStage instanceof AnalyticTool) 
						((AnalyticTool) analyticStage).initData();
					analyticStage.register();
					return (Stage) analyticStage;
				} 
			}
			
			// Check for an analytic tool
			for (AnalyticTool tool : tools) {
				if (tool.getModel().equals(analytic)) {
					// reinit data and register.
					tool.initData();
					tool.register();
					return (Stage) tool;
				}
			}
		}

		// This is reached when no open stage or tool matched. A null analytic means a new one is
		// created and added to the list.
		switch (aType) {
		case VGRAPH:
			if (analytic == null) {
				// For now, add graph without asking
				analytic = new NMVariableGraph();
				// The number is the list size before adding; with two analytics present the name
				// is "-Variable Graph 2-". After a deletion the same name can come up again.
				analytic.nameProperty().set(String.format(Locale.US, "-Variable Graph %d-", myAnalyticData.size()));
				myAnalyticData.add(analytic);
				refresh();
			}
			
			// Run a simulation.
			if (!nrtControl.isShowing()) 
				mainApp.runFromIndex(1);
			
			// If the runtime is not showing, a simulation is started first, so the popup has
			// results to show.
			return new NRTPopup(nrtControl, mainApp, this, analytic);

		case SWEEP:
			if (analytic == null) {
				// For now, add graph without asking
				analytic = new NMParamSweep();
				analytic.nameProperty().set(String.format("-Parameter Sweep %d-", myAnalyticData.size()));
				myAnalyticData.add(analytic);
				refresh();
			}

			return new ParamSweepTool(mainApp, (NMParamSweep) analytic, this);

		case BATCH:
			if (analytic == null) {
				// Start a new batch
				analytic = new NMBatch();
				analytic.nameProperty().set(String.format("-Batch Run %d-", myAnalyticData.size()));
				myAnalyticData.add(analytic);
				refresh();
			}
			return new BatchAnalyticsView(mainApp, (NMBatch) analytic, this);
			
		case OPTIMIZE:
			if (analytic == null) {
				// Run analytic as new
				analytic = new NMOptimize();
				analytic.nameProperty().set(String.format("-Optimizer %d-", myAnalyticData.size()));
				myAnalyticData.add(analytic);
				refresh();
			}
			
			// Run a simulation.
			if (!nrtControl.isShowing()) 
				mainApp.runFromIndex(1);
			
			return new NRTOptimize((NMOptimize) analytic, mainApp);
			
		case CURVEFIT:
			if (analytic == null) {
				// Run analytic as new
				analytic = new NMCurveFit();
				analytic.nameProperty().set(String.format("-CurveFitter %d-", myAnalyticData.size()));
				myAnalyticData.add(analytic);
				refresh();
			}
			
			// Run a simulation.
			if (!nrtControl.isShowing()) 
				mainApp.runFromIndex(1);
			
			return new NRTCurveFit((NMCurveFit) analytic, mainApp);
			
		// This covers AType.OTHER; the click handler calls show() on the result.
		default:
			// Null.. should not happen
			return null;
		}
	}
	
	/**
	 * Get my current set of data.
	 * @return gets the observable list of data.
	 */
	public ObservableList<NMAnalytic> getMyAnalyticData() {
		return myAnalyticData;
	}

	/**
	 * Set persistent list pane for the analytic tools.
	 * @param analytics initial arraylist
	 * @param analyticType type to filter by.
	 */
	public void initialize(ObservableList<NMAnalytic> analytics, AType analyticType) {
		// Init data
		myAnalyticData = FXCollections.observableArrayList();
		// This must run after the FXML initialize, since it uses newBut and analyticView.
		aType = analyticType;

		// Set to calc'd...
		if (analyticType == AType.OPTIMIZE) 
			newBut.setText("New Optimizer");
		if (analyticType == AType.CURVEFIT)
			newBut.setText("New Curve Fitter");

		// Ugly filters to list
		switch (analyticType) {
		case VGRAPH:
			// Only analytics of the launcher's type are copied into myAnalyticData, which is a
			// separate list from the base list.
			analytics.stream().filter(a -> a instanceof NMVariableGraph).forEach( (a) -> myAnalyticData.add(a));
			break;

		case SWEEP:
			analytics.stream().filter(a -> a instanceof NMParamSweep).forEach( (a) -> myAnalyticData.add(a));
			break;
			
		case BATCH:
			analytics.stream().filter(a -> a instanceof NMBatch).forEach( (a) -> myAnalyticData.add(a));
			break;
			
		case OPTIMIZE:
			analytics.stream().filter(a -> a instanceof NMOptimize).forEach( (a) -> myAnalyticData.add(a));
			break;
			
		case CURVEFIT:
			analytics.stream().filter(a -> a instanceof NMCurveFit).forEach( (a) -> myAnalyticData.add(a));
			break;

		default:
			break;
		}
		
		// Change listener on observable list edits the base list 
		myAnalyticData.addListener((ListChangeListener.Change<? extends NMAnalytic> c) -> {
			// The listener is added after the initial fill, so copying the existing analytics does
			// not add them to the base list again.
			while(c.next()) {
			  for (NMAnalytic removeA : c.getRemoved()) analytics.remove(removeA);
			  for (NMAnalytic addA : c.getAddedSubList()) analytics.add(addA);
			}
		});
		
		// Commence analytics
		analyticView.setItems(myAnalyticData);
	}
	
	/**
	 * Handler for a delete flip to allow deleting graphs
	 * from the main list.
	 */
	public void delete() {
		// The flag mirrors the toggle, including when it is turned off by fire().
		doDelete = delBut.isSelected();
		analyticView.getSelectionModel().clearSelection();
	}

	/**
	 * Refresh myself.
	 */
	public void refresh() {
		// Synch skin to new list (altered) cleanly
		((NVUtil.RefreshableSkin<?>) analyticView.getSkin()).refresh();
		// Ui refresh
		analyticView.refresh();
	}
	
	/**
	 * Reload all of the open analytics.
	 */
	public void reLoadAll() {
		reLoadAll(null);
	}

	/**
	 * Reload all of the open analytics.
	 * @param exclude an exclude to skip
	 */
	public void reLoadAll(AnalyticStage exclude) {
		// Only NRTAnalytics stages are reloaded, and the exclusion is by identity.
		for (AnalyticStage open : open) 
			if (open instanceof NRTAnalytics && open != exclude) 
				((NRTAnalytics) open).load();
	}
	
	/**
	 * Close all analytics and clear the open list.
	 */
	public void closeAll() {
		// Each stage is closed before the shared list is cleared.
		for (AnalyticStage open : open) open.close();
		open.clear();
	}
	
	/**
	 * Quick cell to display name
	 */
	static class AnalyticNameCell extends ListCell<NMAnalytic> {

		/** 
		 * Only built by the launcher.
		 */
		private AnalyticNameCell() {
		}

		@Override
		protected void updateItem(NMAnalytic analytic, boolean empty) {
			// The call to super keeps the cell's empty and item state correct.
			super.updateItem(analytic, empty);
			// Update my data only
			if (analytic != null && !empty)
				setText(analytic.nameProperty().getValue());
			else
				setText(null);
		}
	}
	
	/**
	 * The type of analytic to sort by
	 */
	public enum AType { SWEEP, BATCH, VGRAPH, OPTIMIZE, CURVEFIT, OTHER }
}
