/*
 * Edits an NMToggle's name, caption, initial value, off and on labels, four colours and pinned
 * flag, for one toggle or for several together. The name and caption fields are passed to the
 * IOPropertyController base in initialize, and install and multiInstall also call the base
 * versions. install fills the controls, then binds the model properties one way to them.
 * multiInstall collects each model's properties into arrays for multiSetup. unInstall unbinds,
 * clears and removes the controller from the pane. The initial value button is not bound; its
 * listener writes to the model or models directly.
 */
package nova.view.properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMToggle;
import nova.view.PropertyPaneController;

/**
 * Toggle Property FXML Controller
 */
public class TogglePropertyController extends IOPropertyController<NMToggle> {
	private PropertyPaneController propertyPaneController;
	@FXML private BorderPane togglePropertyPane;
	@FXML private ToggleButton initValBut;
	@FXML private Label nameLabel, captionLabel, offLabelLabel, onLabelLabel, offBkLabel, offTextLabel, onBkLabel, onTextLabel;
	@FXML private TextField offLabelField, onLabelField;
	@FXML private ColorPicker offBkPicker, offTextPicker, onBkPicker, onTextPicker;
	@FXML private CheckBox pinnedBox;
	@FXML private TextField nameField;
	@FXML private TextField captionField;
	
	/**
	 * Parallel arrays: the label at index i labels the node at index i, so both must stay the same
	 * length and order.
	 */
	private Node[] allNodes;
	private Label[] allLabels;
	private StringProperty[] offLabelProps, onLabelProps;
	private ObjectProperty<Color>[] offBkProps, offTextProps, onBkProps, onTextProps;
	private BooleanProperty[] pinnedProps;


	@Override
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
		this.propertyPaneController = propertyPaneController;
		this.mainApp = mainApp;

		mainApp.bindPopup(nameLabel, "Toggle", event -> fieldSelectAll(event));
	}

	@Override
	@FXML
	protected void initialize() {
		super.initialize(nameField, captionField);
		
		allLabels = new Label[] {captionLabel, offLabelLabel, onLabelLabel, offBkLabel, offTextLabel,
				onBkLabel, onTextLabel};
		allNodes = new Node[] {captionField, offLabelField, onLabelField, offBkPicker, offTextPicker,
				onBkPicker, onTextPicker};

		nameLabel.setLabelFor(nameField);
		// The raw ChangeListener cast leaves newValue as an Object, hence the boolean casts. The
		// button shows "1" or "0" and writes the state to every selected model in multi mode, or
		// to the single model otherwise.
		initValBut.selectedProperty().addListener((ChangeListener) (value, oldValue, newValue) -> {
			initValBut.setText((boolean) newValue ? "1" : "0");
			if (multiMode) {
				for (Object m : models) ((NMToggle) m).valueProperty().set((boolean) newValue);
			} else {
				model.valueProperty().set((boolean) newValue);
			}
		});

		// Clicking a label selects its field. Focus changes on the field set alive directly.
		for (int i = 0; i < allLabels.length; i ++) {
			final Label label = allLabels[i];
			label.setLabelFor(allNodes[i]);
			label.setOnMouseClicked(event -> fieldSelectAll(event));
			allNodes[i].focusedProperty().addListener((value, oldValue, newValue) -> {
				alive = newValue;
			});
		}
	}

	@Override
	public void install(NMToggle model) {
		this.model = model;

		// The name is set and recorded as the initial name before super.install runs.
		nameField.setText(this.model.getName());
		recordInitialName();
		captionField.setText(this.model.getCaption());
		super.install();
		// Runs after this.model is assigned because the button's listener writes into model. If
		// the button's state changes, the listener sets the same value back on the model.
		initValBut.setSelected(this.model.getValue());
		offLabelField.setText(this.model.getOff());
		onLabelField.setText(this.model.getOn());
		offBkPicker.setValue(this.model.getOffBgColor());
		offTextPicker.setValue(this.model.getOffTextColor());
		onBkPicker.setValue(this.model.getOnBgColor());
		onTextPicker.setValue(this.model.getOnTextColor());
		pinnedBox.setSelected(this.model.isPinned());

		// Every binding here is one-way, including the name, so the model follows its control.
		// Filling the controls beforehand keeps the model's own values.
		this.model.nameProperty().bind(nameField.textProperty());
		this.model.captionProperty().bind(captionField.textProperty());
		this.model.offProperty().bind(offLabelField.textProperty());
		this.model.onProperty().bind(onLabelField.textProperty());
		this.model.offBgColorProperty().bind(offBkPicker.valueProperty());
		this.model.offTextColorProperty().bind(offTextPicker.valueProperty());
		this.model.onBgColorProperty().bind(onBkPicker.valueProperty());
		this.model.onTextColorProperty().bind(onTextPicker.valueProperty());
		this.model.pinnedProperty().bind(pinnedBox.selectedProperty());

		propertyPaneController.installProperty(this);
	}

	@Override
	public void multiInstall(NMComponent<?>[] models) {
		super.multiInstall(models);
		offLabelProps = new StringProperty[modelCount];
		onLabelProps = new StringProperty[modelCount];
		offBkProps = new ObjectProperty[modelCount];
		offTextProps = new ObjectProperty[modelCount];
		onBkProps = new ObjectProperty[modelCount];
		onTextProps = new ObjectProperty[modelCount];
		pinnedProps = new BooleanProperty[modelCount];

		for (int i = 0; i < modelCount; i ++) {
			NMToggle model = (NMToggle) models[i];
			offLabelProps[i] = model.offProperty();
			onLabelProps[i] = model.onProperty();
			offBkProps[i] = model.offBgColorProperty();
			offTextProps[i] = model.offTextColorProperty();
			onBkProps[i] = model.onBgColorProperty(); 
			onTextProps[i] = model.onTextColorProperty();
			pinnedProps[i] = model.pinnedProperty();
		}

		// Text fields pass a clearing lambda and the pinned box one that unchecks it, while the
		// colour pickers pass a no-op. The defaults are "0", "1", RED, WHITE, LIGHTGREEN, BLUE and
		// false.
		multiSetup(offLabelProps, offLabelField.textProperty(), "0", str -> offLabelField.clear(), str -> offLabelField.setText(str));
		multiSetup(onLabelProps, onLabelField.textProperty(), "1", str -> onLabelField.clear(), str -> onLabelField.setText(str));
		multiSetup(offBkProps, offBkPicker.valueProperty(), Color.RED, col -> {return;}, col -> offBkPicker.setValue(col));
		multiSetup(offTextProps, offTextPicker.valueProperty(), Color.WHITE, col -> {return;}, col -> offTextPicker.setValue(col));
		multiSetup(onBkProps, onBkPicker.valueProperty(), Color.LIGHTGREEN, col -> {return;}, col -> onBkPicker.setValue(col));
		multiSetup(onTextProps, onTextPicker.valueProperty(), Color.BLUE, col -> {return;}, col -> onTextPicker.setValue(col));
		multiSetup(pinnedProps, pinnedBox.selectedProperty(), false,	bool -> pinnedBox.setSelected(false), bool -> pinnedBox.setSelected(bool));

		propertyPaneController.installProperty(this);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void unInstall() {
		if (multiMode) {
			if(models == null) return;
			super.unInstall();
			for (int i = 0; i < modelCount; i ++) {
				offLabelProps[i].unbind();
				onLabelProps[i].unbind();
				offBkProps[i].unbind();
				offTextProps[i].unbind();
				onBkProps[i].unbind();
				onTextProps[i].unbind();
				pinnedProps[i].unbind();
			}
		} else {
			// clear nulls model, so a repeated unInstall ends here.
			if(model == null) return;
			model.nameProperty().unbind();
			model.captionProperty().unbind();
			model.offProperty().unbind();
			model.onProperty().unbind();
			model.offBgColorProperty().unbind();
			model.offTextColorProperty().unbind();
			model.onBgColorProperty().unbind();
			model.onTextColorProperty().unbind();
			model.pinnedProperty().unbind();
		}
		clear();
		propertyPaneController.unInstallProperty();
	}

	public void clear() {
		// Only the text fields are emptied. The colour pickers, the pinned box and the value
		// button keep their state until the next install overwrites it.
		for (Node node : allNodes) if (node instanceof TextField) ((TextField) node).clear();
		model = null;
		models = null;
	}

	@Override
	public Pane getPane() {
		return togglePropertyPane;
	}

	@Override
	public TextField getNameField() {
		return nameField;
	}
	
	@Override
	@FXML
	protected void unFocus(MouseEvent mouseEvent) {
		super.unFocus(mouseEvent);
	}
}
