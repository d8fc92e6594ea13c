/*
 * Controller for a panel whose spinner picks a run index from 1 to 1,000,000; pressing launch
 * passes that value to mainApp.runFromIndex, so setMainApp must be called first.
 */
package nova.view.properties;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.Pane;

import nova.MainApp;
import nova.model.components.NMParamSet;

public class MultiRunController {

	@FXML private Pane main;
	@FXML private Spinner<Integer> runSpin;
	@FXML private Button launchBut;
	private MainApp mainApp;
	
	
	@FXML private void initialize() {
		runSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000000));
	}

	public void setContents(ObservableList<NMParamSet> obs) {
		
	}

	public void setMainApp(MainApp ma) {
		mainApp = ma;
	}

	public Pane getMain() {
		return main;
	}

	@FXML private void launchButAction() {
		mainApp.runFromIndex(runSpin.getValue());
	}

}
