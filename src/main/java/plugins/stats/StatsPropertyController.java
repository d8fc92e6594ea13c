/*
 * Edits a Stats plug-in's properties in a pane loaded from StatsProperty.fxml. The constructor
 * loads the layout with this object as controller, so the @FXML fields are injected and initialize
 * ties control visibility and enablement together. install copies an NMStats model's values into
 * the controls and then binds the model's properties to them; unInstall undoes those bindings
 * before clearing the input field and removing the pane.
 */
package plugins.stats;

import java.io.IOException;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import nova.MainApp;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.properties.PropertyController;

import plugins.NMStats;

public class StatsPropertyController extends PropertyController<NMStats> {

	@FXML private TextField nameField;
	@FXML private TextField inputField;
	@FXML private CheckBox includeGraphBox;
	@FXML private VBox graphBox;
	@FXML private Label captionLabel;
	@FXML private TextField captionField;
	@FXML private GridPane main;
	@FXML private Label nameLabel;
	@FXML private HBox loBox;
	@FXML private HBox hiBox;
	@FXML private Label plotLabel;
	@FXML private CheckBox xAxisBox;
	@FXML private RadioButton completeBut;
	@FXML private RadioButton continuousBut;
	@FXML private NumberField xLoField;
	@FXML private NumberField xHiField;
	@FXML private Label xClockLabel;
	@FXML private CheckBox pinBox;
	@FXML private TextArea commentArea;
	@FXML private ToggleGroup plotGroup;
	@FXML private NumberField plotField;
	@FXML private NumberField toleranceField;
	@FXML private VBox statsDisplayPropertyPane;
	private PropertyPaneController propertyPaneController;

	public StatsPropertyController(){
		// load FXML
		FXMLLoader fxmlLoader = new FXMLLoader();
		fxmlLoader.setLocation(getClass().getResource("StatsProperty.fxml"));
		fxmlLoader.setController(this);
		try {
			// If loading fails the trace is printed and the @FXML fields stay null.
			fxmlLoader.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void init(PropertyPaneController propController, MainApp app){
		propertyPaneController = propController;
		mainApp = app;
		// The handler casts each event it receives to MouseEvent before calling fieldSelectAll.
		app.bindPopup(nameLabel,"Stats",((EventHandler<Event>) event -> fieldSelectAll((MouseEvent) event)));
	}

	@Override
	@FXML protected void initialize(){
		super.initialize();
		nameLabel.setLabelFor(nameField);
		// Passes the input field's new focus state to setAlive: true on gaining focus, false on
		// losing it.
		inputField.focusedProperty().addListener((observable, oldValue, newValue) ->
			setAlive(newValue));
		inputField.setOnAction(event -> model.touch());
		// The lo and hi range boxes show only with the x-axis box checked, while the clock label
		// shows only without it, so exactly one of the two is visible.
		graphBox.visibleProperty().bind(includeGraphBox.selectedProperty());
		hiBox.visibleProperty().bind(xAxisBox.selectedProperty());
		loBox.visibleProperty().bind(xAxisBox.selectedProperty());
		plotLabel.disableProperty().bind(completeBut.selectedProperty());
		plotField.disableProperty().bind(completeBut.selectedProperty());
		xClockLabel.visibleProperty().bind(xAxisBox.selectedProperty().not());
	} 

	@Override
	public void install(NMStats s){
		model = s;
		// Values are copied into the controls before any binding, because bind immediately gives
		// the model property the control's current value and would otherwise overwrite the model
		// with the control defaults.
		nameField.setText(model.nameProperty().get());
		recordInitialName();
		includeGraphBox.setSelected(model.isDoGraph());
		inputField.setText(model.getInputName());
		captionField.setText(model.getCaption());
		commentArea.setText(model.commentProperty().get());
		xAxisBox.setSelected(model.isXAxis());
		pinBox.setSelected(model.isPinned());
		plotField.setValue(model.getPlotInterval());
		toleranceField.setValue(model.getTolerance());
		xLoField.setValue(model.getXlo());
		xHiField.setValue(model.getXhi());
		// Exactly one plot button is selected here; contPlot later follows only the continuous
		// button's selected state.
		if(model.isContPlot()){
			continuousBut.setSelected(true);
		} else{
			completeBut.setSelected(true);
		}
		// These one-way bindings make the controls the source of each model value, so the model
		// properties cannot be set directly while installed; only pinned is bidirectional, letting
		// model changes reach the checkbox.
		model.nameProperty().bind(nameField.textProperty());
		model.inputNameProperty().bind(inputField.textProperty());
		model.doGraphProperty().bind(includeGraphBox.selectedProperty());
		model.captionProperty().bind(captionField.textProperty());
		model.plotIntervalProperty().bind(plotField.valueProperty());
		model.toleranceProperty().bind(toleranceField.valueProperty());
		model.xloProperty().bind(xLoField.valueProperty());
		model.xhiProperty().bind(xHiField.valueProperty());
		model.commentProperty().bind(commentArea.textProperty());
		model.pinnedProperty().bindBidirectional(pinBox.selectedProperty());
		model.xAxisProperty().bind(xAxisBox.selectedProperty());
		model.contPlotProperty().bind(continuousBut.selectedProperty());
		propertyPaneController.installProperty(this);
	}

	@Override
	public void unInstall() { 
		if(model == null) return;
		super.unInstall();
		model.nameProperty().unbind();
		model.inputNameProperty().unbind();
		model.doGraphProperty().unbind();
		model.captionProperty().unbind();
		// A bidirectional binding must be removed with the same checkbox property it was made
		// with.
		model.pinnedProperty().unbindBidirectional(pinBox.selectedProperty());
		model.plotIntervalProperty().unbind();
		model.toleranceProperty().unbind();
		model.commentProperty().unbind();
		model.xloProperty().unbind();
		model.xhiProperty().unbind();
		model.xAxisProperty().unbind();
		model.contPlotProperty().unbind();
		// Clearing comes after unbinding so that emptying the input field does not blank the
		// model's input name.
		clear();
		propertyPaneController.unInstallProperty();
	}

	@FXML private void nameSelectAll(){
		nameField.selectAll();
		nameField.requestFocus();
	}

	private void clear() {
		inputField.setText("");
	}

	@Override
	public void replaceText(String replace) {
		// Because inputField drives the bound input name, setting it updates the model before
		// touch is called.
		inputField.setText(replace);
		model.touch();
	}

	@Override
	@FXML protected void unFocus(MouseEvent event){
		super.unFocus(event);
	}

	@Override
	public Pane getPane() {
		return statsDisplayPropertyPane;
	}

	@Override
	public TextField getNameField(){
		return nameField;
	}

}
