/*
 * Binds a parameter's slider low, high and step values to three number fields while the dialog is
 * open. initialize puts the fields in grid column 1, rows 2 to 4. initData copies the parameter's
 * current values into the fields and then binds the parameter's properties to them. onClose, which
 * also runs for the window's close button, removes the bindings and closes the stage.
 */
package nova.view;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import nova.model.components.NMParamSet.NMParam;
import nova.util.NumberField;

/**
 * Dialog to edit a parameter's slider range.
 */
public class SliderParamsController {
    
    @FXML private GridPane main;
    @FXML private Label ident, initial;
    
    private Stage dialogStage;
    private NMParam param;
    
    private NumberField loField, hiField, stepField;
 
    @FXML
    private void initialize() {
    	loField = new NumberField();
    	hiField = new NumberField();
    	stepField = new NumberField();
    	
    	main.getChildren().addAll(loField, hiField, stepField);
    	GridPane.setConstraints(loField, 1, 2);
    	GridPane.setConstraints(hiField, 1, 3);
    	GridPane.setConstraints(stepField, 1, 4);
    }
    
    /**
     * Sets the stage of this dialog.
     * 
     * @param dialogStage
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }
    
    /**
     * Sets the parameter to be edited in the dialog.
     * 
     * @param param
     * @param dialogStage
     */
    public void initData(NMParam param, Stage dialogStage) {
    	this.dialogStage = dialogStage;
        this.param = param;
        // The close request is consumed so the window closes only through onClose, after the
        // bindings are removed.
        dialogStage.setOnCloseRequest((e)-> {
        	onClose();
        	e.consume();
        });
        
        ident.setText(param.getIdent());
        initial.setText(param.getValue());
        
        // The fields are filled before binding, so the binding starts from the parameter's own
        // values rather than the fields' defaults.
        loField.setValue(param.getSliderLo());
        hiField.setValue(param.getSliderHi());
        stepField.setValue(param.getSliderStep());
        
        param.sliderLoProperty().bind(loField.valueProperty());
        param.sliderHiProperty().bind(hiField.valueProperty());
        param.sliderStepProperty().bind(stepField.valueProperty());
    }
    
    /**
     * Unbinds the slider properties and closes the dialog.
     */
    @FXML
    private void onClose() {
    	// unbind
    	param.sliderLoProperty().unbind();
    	param.sliderHiProperty().unbind();
    	param.sliderStepProperty().unbind();
        dialogStage.close();
    }
}
