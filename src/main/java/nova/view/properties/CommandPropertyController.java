/*
 * Edits one NMCommand, or several selected commands at once, in a property pane. Single install
 * copies values into the controls and then binds the model to them. multiInstall gathers each
 * command's properties into parallel arrays and passes them to the inherited multiSetup with
 * default values. unInstall undoes whichever mode is active, and clear resets the controls and
 * drops the model references. The language choice passes through the local langType property,
 * which drives the toggle group and is bound into the model. codeArea is created in initialize, so
 * init must run after FXML loading.
 */
package nova.view.properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import nova.MainApp;
import nova.model.components.NMCommand;
import nova.model.components.NMComponent;
import nova.view.PropertyPaneController;
import nova.view.util.codemirror.CodeEditor;

public class CommandPropertyController extends PropertyController<NMCommand> {

	private PropertyPaneController propertyPaneController;
	private CodeEditor codeArea;

	// multi-mode
	private StringProperty[] codeProps;
	private BooleanProperty[] preProps;
	private StringProperty[] commentProps;

	// language storage
	private ObjectProperty[] langProps;
	/**
	 * Holds the language shown in the pane; it is the single source for both the toggle and the
	 * model's bound langType.
	 */
	private ObjectProperty<NMComponent.LangType> langType = new SimpleObjectProperty<>();

	@FXML
	private ToggleGroup prePost = new ToggleGroup();
	@FXML
	private BorderPane commandPropertyPane;
	@FXML
	private RadioButton preBut;
	@FXML
	private RadioButton postBut;
	@FXML
	private TextField nameField;
	@FXML
	private StackPane codePane;
	@FXML
	private Label nameLabel;
	@FXML
	private Label valueLabel;
	@FXML
	private TextArea commentArea;
	@FXML
	private RadioButton JSBut;
	@FXML
	private RadioButton RBut;
	@FXML
	private ToggleGroup langToggle;
	@FXML
	private HBox langBox;

	@Override
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
		this.propertyPaneController = propertyPaneController;

		this.mainApp = mainApp;
		codeArea.setMainApp(mainApp);

		mainApp.bindPopup(nameLabel, "Command", event -> nameSelectAll());
	}

	@Override
	@FXML
	protected void initialize() {
		super.initialize();
		codeArea = new CodeEditor();
		codePane.getChildren().add(codeArea);

		nameLabel.setLabelFor(nameField);
		valueLabel.setLabelFor(codeArea);

		valueLabel.setOnMouseClicked(event -> fieldSelectAll(event));

		// Focus of the name field or code editor is passed on to setAlive.
		nameField.focusedProperty().addListener((value, oldValue, newValue) -> setAlive(newValue));

		codeArea.webFocusedProperty().addListener((value, oldValue, newValue) -> setAlive(newValue));

		langBox.setVisible(false);

		// LangType.JS selects JSBut; any other value, null included, selects RBut.
		langType.addListener((ChangeListener<NMComponent.LangType>) (value, oldValue, newValue) -> langToggle.selectToggle(newValue == NMComponent.LangType.JS ? JSBut : RBut));
	}

	@Override
	public void install(NMCommand model) {
		// The model is not null-checked here.
		this.model = model;

		nameField.setText(this.model.nameProperty().get());

		recordInitialName();

		preBut.setSelected(this.model.isPre());
		postBut.setSelected(!this.model.isPre());

		// Values go into the controls before the binds below, since a one-way bind makes the model
		// property follow the control's current text. Only the code is bound both ways, so later
		// changes to the model's code also show in the editor.
		codeArea.setText(this.model.getCode());

		commentArea.setText(this.model.getComment());

		langType.setValue(this.model.getLangType());

		this.model.nameProperty().bind(nameField.textProperty());
		this.model.preProperty().bind(preBut.selectedProperty());
		this.model.codeProperty().bindBidirectional(codeArea.textProperty());
		this.model.commentProperty().bind(commentArea.textProperty());

		// Language switching is disabled unless the project enables R.
		langBox.setDisable(!mainApp.getProject().isEnableR());
		langType.setValue(this.model.getLangType());
		this.model.langTypeProperty().bind(langType);

		propertyPaneController.installProperty(this);
	}

	@Override
	public void multiInstall(NMComponent<?>[] models) {
		super.multiInstall(models);

		codeProps = new StringProperty[modelCount];
		preProps = new BooleanProperty[modelCount];
		commentProps = new StringProperty[modelCount];
		langProps = new ObjectProperty[modelCount];

		for (int i = 0; i < modelCount; i++) {
			// Every entry is cast to NMCommand, so all selected models must be commands.
			NMCommand model = (NMCommand) models[i];
			codeProps[i] = model.codeProperty();
			preProps[i] = model.preProperty();
			langProps[i] = model.langTypeProperty();
			commentProps[i] = model.commentProperty();
		}

		// Defaults are an empty string for code and comment, false for pre, and JS for language.
		multiSetup(codeProps, codeArea.textProperty(), "", (s) -> codeArea.setText(s), true);
		multiSetup(preProps, preBut.selectedProperty(), false, b -> preBut.setSelected(b));
		multiSetup(langProps, langType, NMComponent.LangType.JS, type -> langType.set(type));
		multiSetup(commentProps, commentArea.textProperty(), "", s -> commentArea.setText(s), false);

		propertyPaneController.installProperty(this);
	}

	@Override
	public void unInstall() {
		if (multiMode) {
			if (models == null) {
				return;
			}
			super.unInstall();

			for (int i = 0; i < modelCount; i++) {
				// Code is unbound bidirectionally and the other properties one-way, as they were
				// bound in multiInstall.
				codeProps[i].unbindBidirectional(codeArea.textProperty());
				preProps[i].unbind();
				commentProps[i].unbind();
				langProps[i].unbind();
			}
		} else {
			if (model == null) {
				return;
			}
			super.unInstall();

			model.nameProperty().unbind();
			model.preProperty().unbind();
			model.codeProperty().unbindBidirectional(codeArea.textProperty());
			model.langTypeProperty().unbind();
			model.commentProperty().unbind();
		}

		// Controls are reset only after unbinding, so the blank values are not written into the
		// models.
		clear();

		propertyPaneController.unInstallProperty();
	}

	@FXML
	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	public void clear() {
		preBut.setSelected(false);
		nameField.setText("");
		codeArea.setText("");
		commentArea.setText("");

		// With both references cleared, a second unInstall returns early.
		model = null;
		models = null;
	}

	@FXML
	private void handleLang(Event event) {
		// The radio button id must match a LangType constant name exactly, e.g. id "JS" gives
		// LangType.JS; any other id throws IllegalArgumentException.
		langType.set(Enum.valueOf(NMComponent.LangType.class, ((RadioButton) event.getSource()).getId()));
	}

	@FXML
	private void handleUndoRedo(Event event) {
		if (((Button) event.getSource()).getId().equals("undoBut")) {
			codeArea.undo();
		} else {
			codeArea.redo();
		}
	}

	@Override
	public void replaceText(String text) {
		// Inserted text replaces the editor's current selection.
		codeArea.replaceSelection(text);
	}

	@Override
	@FXML
	protected void unFocus(MouseEvent event) {
		super.unFocus(event);
	}

	@Override
	public boolean safeToQuit() {
		// With R selected the syntax check is skipped; otherwise quitting depends on checkSyntax
		// of the editor text.
		if (langToggle.getSelectedToggle() == RBut) {
			return true;
		}
		return checkSyntax(codeArea) ? true : false;
	}

	@Override
	public Pane getPane() {
		return commandPropertyPane;
	}

	@Override
	public TextField getNameField() {
		return nameField;
	}

	@Override
	public NMCommand getModel() {
		return model;
	}

}
