/*
 * Edits the properties of one term component, or of several at once, in the property pane.
 * initialize runs when the FXML loads: it creates the code editor and wires the control listeners.
 * After that, init supplies the pane controller and application. install or multiInstall then ties
 * model properties to the controls and hands this controller to the pane. unInstall undoes those
 * bindings, clears the controls and removes the controller from the pane. While a model is
 * installed, a ModeListener keeps at most one of the constant, external, inpin and outpin boxes
 * selected.
 */
package nova.view.properties;

import java.io.IOException;
import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.ConnectorSource;
import nova.model.components.NMComponent;
import nova.model.components.NMTerm;
import nova.project.util.Dependency;
import nova.view.PropertyPaneController;
import nova.view.components.util.GraphFuncController;
import nova.view.util.codemirror.CodeEditor;

/**
 * Terminal Property FXML Controller
 */
public class TermPropertyController extends PropertyController<NMTerm> {
	private PropertyPaneController propertyPaneController;
	/**
	 * Created in initialize rather than injected by FXML, so init and every other method rely on
	 * initialize having run first.
	 */
	private CodeEditor codeArea;
	/**
	 * Filled only by multiInstall, with one entry per selected model at the same index, so that
	 * unInstall can release each model's property in turn.
	 */
	private StringProperty[] codeProps;
	private BooleanProperty[] constantProps;
	private BooleanProperty[] externalProps;
	private BooleanProperty[] inpinProps;
	private BooleanProperty[] outpinProps;
	private BooleanProperty[] spyProps;
	private BooleanProperty[] graphFuncProps;
	private StringProperty[] unitProps;
	private StringProperty[] commentProps;
	@FXML private BorderPane termPropertyPane;
	@FXML private CheckBox constantBox, externalBox, inpinBox, outpinBox, spyBox, graphFuncBox;
	@FXML private ComboBox<ConnectorSource> selectBox;
	@FXML private Button graphFuncButton;
	@FXML private TextField nameField;
	@FXML private StackPane codePane;
	@FXML private Label nameLabel, valueLabel;
	@FXML private TextField unitField;
	@FXML private TextArea commentArea;
	/**
	 * Non-null only while the graph function window is open; handleGraphFunc uses this to raise
	 * the existing window instead of opening a second one.
	 */
	private Stage graphFuncStage = null;

	@Override
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
		this.propertyPaneController = propertyPaneController;
		this.mainApp = mainApp;
		codeArea.setMainApp(mainApp);

		// Registers the name label with the application's popup under "Term", with nameSelectAll
		// as its handler.
		mainApp.bindPopup(nameLabel, "Term", event -> nameSelectAll());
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

		// The alive flag follows focus changes of the name field and the code editor.
		nameField.focusedProperty().addListener((value, oldValue, newValue) -> {
			setAlive(newValue);
		});
		codeArea.webFocusedProperty().addListener((value, oldValue, newValue) -> {
			setAlive(newValue);
		});
		
		// Only these four boxes are mutually exclusive; the spy and graph function boxes can be
		// combined with any of them.
		constantBox.selectedProperty().addListener(new ModeListener(constantBox));
		externalBox.selectedProperty().addListener(new ModeListener(externalBox));
		inpinBox.selectedProperty().addListener(new ModeListener(inpinBox));
		outpinBox.selectedProperty().addListener(new ModeListener(outpinBox));
		// When the graph function box is checked, its button becomes usable and the code editor is
		// hidden; unchecking it reverses both.
		graphFuncButton.disableProperty().bind(graphFuncBox.selectedProperty().not());
		codeArea.visibleProperty().bind(graphFuncBox.selectedProperty().not());

		// Choosing an entry passes that source to replace. The selection is cleared afterwards so
		// the same entry can be chosen again.
		selectBox.setOnAction((event) -> {
			ConnectorSource selected = selectBox.getSelectionModel().getSelectedItem();
			// Clearing the selection fires this action again with no selected item, and the null
			// check turns that into a no-op.
			if (selected == null) return;
			setAlive(true);
			replace(selected, false);
			// The clear is deferred until after the current action handler finishes.
			Platform.runLater(() -> selectBox.getSelectionModel().clearSelection());
		});
	}

	@Override
	public void install(NMTerm model) {
		this.model = model;
		// Slider conversion stays enabled only while a term is installed; unInstall disables it
		// again.
		mainApp.setSliderConvertDisabled(false);

		// The box offers the source of each dependency and is hidden when there are none. Items
		// are appended here and emptied by clear, so they do not pile up across installs.
		Collection<Dependency> deps = model.getDependencies();
		selectBox.setVisible(!deps.isEmpty());
		deps.stream().forEach((dep) -> selectBox.getItems().add(dep.getSource()));

		// Controls are filled before binding. bind and bindBidirectional make the model take the
		// control's value, so binding first would overwrite the model with whatever the previous
		// term left in the controls.
		nameField.setText(this.model.nameProperty().get());
		recordInitialName();
		constantBox.setSelected(this.model.isConstant());
		externalBox.setSelected(this.model.isExternal());		
		inpinBox.setSelected(this.model.isInpin());
		outpinBox.setSelected(this.model.isOutpin());		
		spyBox.setSelected(this.model.isSpy());
		graphFuncBox.setSelected(this.model.isGraphFunc());
		codeArea.setText(this.model.getCode());
		unitField.setText(this.model.getUnit());
		commentArea.setText(this.model.getComment());

		// Name and code are bound both ways, so model changes show in the controls. The other
		// properties are bound one way and simply follow their controls.
		this.model.nameProperty().bindBidirectional(nameField.textProperty());
		this.model.constantProperty().bind(constantBox.selectedProperty());
		this.model.externalProperty().bind(externalBox.selectedProperty());
		this.model.inpinProperty().bind(inpinBox.selectedProperty());
		this.model.outpinProperty().bind(outpinBox.selectedProperty());
		this.model.spyProperty().bind(spyBox.selectedProperty());
		this.model.graphFuncProperty().bind(graphFuncBox.selectedProperty());
		this.model.codeProperty().bindBidirectional(codeArea.textProperty());
		this.model.unitProperty().bind(unitField.textProperty());
		this.model.commentProperty().bind(commentArea.textProperty());

		// The controller is handed to the pane only after all the bindings exist.
		propertyPaneController.installProperty(this);
	}

	@Override
	public void multiInstall(NMComponent<?>[] models) {
		super.multiInstall(models);
		mainApp.setSliderConvertDisabled(false);
		// The arrays are sized by the modelCount that super.multiInstall just set.
		codeProps = new StringProperty[modelCount];
		constantProps = new BooleanProperty[modelCount];
		externalProps = new BooleanProperty[modelCount];
		inpinProps = new BooleanProperty[modelCount];
		outpinProps = new BooleanProperty[modelCount];
		spyProps = new BooleanProperty[modelCount];
		graphFuncProps = new BooleanProperty[modelCount];
		unitProps = new StringProperty[modelCount];
		commentProps = new StringProperty[modelCount];

		for (int i = 0; i < modelCount; i ++) {
			NMTerm model = (NMTerm) models[i];
			codeProps[i] = model.codeProperty();
			constantProps[i] = model.constantProperty();
			externalProps[i] = model.externalProperty();
			inpinProps[i] = model.inpinProperty();
			outpinProps[i] = model.outpinProperty();
			spyProps[i] = model.spyProperty();
			graphFuncProps[i] = model.graphFuncProperty();
			unitProps[i] = model.unitProperty();
			commentProps[i] = model.commentProperty();
		}

		// The code editor is the only string control whose multiSetup call passes true. The unit
		// and comment calls pass false, and the boolean boxes use the form without that flag.
		multiSetup(codeProps, codeArea.textProperty(), "", str -> codeArea.setText(str), true);
		multiSetup(constantProps, constantBox.selectedProperty(), false, bool -> constantBox.setSelected(bool));
		multiSetup(externalProps, externalBox.selectedProperty(), false, bool -> externalBox.setSelected(bool));
		multiSetup(inpinProps, inpinBox.selectedProperty(), false, bool -> inpinBox.setSelected(bool));
		multiSetup(outpinProps, outpinBox.selectedProperty(), false, bool -> outpinBox.setSelected(bool));
		multiSetup(spyProps, spyBox.selectedProperty(), false, bool -> spyBox.setSelected(bool));
		multiSetup(graphFuncProps, graphFuncBox.selectedProperty(), false, bool -> graphFuncBox.setSelected(bool));
		multiSetup(unitProps, unitField.textProperty(), "", str -> unitField.setText(str), false);
		multiSetup(commentProps, commentArea.textProperty(), "", str -> commentArea.setText(str), false);

		propertyPaneController.installProperty(this);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void unInstall() {
		// Slider conversion is disabled before the early returns, so it happens even when nothing
		// is installed.
		mainApp.setSliderConvertDisabled(true);
		if (multiMode) {
			// clear nulls model and models, so a repeated unInstall stops here after only
			// disabling slider conversion.
			if(models == null) return;
			super.unInstall();
			for (int i = 0; i < modelCount; i ++) {
				codeProps[i].unbindBidirectional(codeArea.textProperty());
				constantProps[i].unbind();
				externalProps[i].unbind();
				inpinProps[i].unbind();
				outpinProps[i].unbind();
				spyProps[i].unbind();
				graphFuncProps[i].unbind();
				unitProps[i].unbind();
				commentProps[i].unbind();
			}
		} else {
			if(model == null) return;
			super.unInstall();
			model.nameProperty().unbindBidirectional(nameField.textProperty());
			model.constantProperty().unbind();
			model.externalProperty().unbind();
			model.inpinProperty().unbind();
			model.outpinProperty().unbind();
			model.spyProperty().unbind();
			model.graphFuncProperty().unbind();
			model.codeProperty().unbindBidirectional(codeArea.textProperty());
			model.unitProperty().unbind();
			model.commentProperty().unbind();
		}
		// Resets the controls and drops the model references, which is what makes the next
		// unInstall return early.
		clear();
		propertyPaneController.unInstallProperty();
	}

	@FXML
	private void nameSelectAll() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	@Override
	public boolean safeToQuit() {
		// Quitting is allowed only when checkSyntax accepts the code editor's content.
		return checkSyntax(codeArea);
	}

	public void clear() {
		constantBox.setSelected(false);
		externalBox.setSelected(false);
		nameField.setText("");
		codeArea.setText("");
		unitField.setText("");
		commentArea.setText("");

		selectBox.getItems().clear();
		model = null;
		models = null;
	}
	
	@Override
	@FXML
	protected void unFocus(MouseEvent mouseEvent) {
		super.unFocus(mouseEvent);
	}

	@Override
	public void replaceText(String newText) {
		// Inserts at the editor's current selection instead of replacing its whole text.
		codeArea.replaceSelection(newText);
	}

	@Override
	public Pane getPane() {
		return termPropertyPane;
	}

	@Override
	public TextField getNameField() {
		return nameField;
	}
	
	@FXML
	private void handleUndoRedo(Event event) {
		// One handler serves both buttons. The fx:id "undoBut" undoes, and any other source
		// redoes.
		if (((Button) event.getSource()).getId().equals("undoBut")) {
			codeArea.undo();
		} else {
			codeArea.redo();
		}
	}

	@FXML
	private void handleGraphFunc() {
		// Does nothing unless a single term model is installed.
		if (model == null) return;
		// showAndWait blocks until the window closes, then the controller is released and the
		// stage reset. A click while the window is still open reaches the else branch and brings
		// it to the front.
		if (graphFuncStage == null) {
			try {

				FXMLLoader loader = new FXMLLoader();
				// The FXML path is resolved relative to the MainApp class.
				loader.setLocation(mainApp.getClass().getResource("view/components/util/GraphFunc.fxml"));
				BorderPane page = (BorderPane) loader.load();
				GraphFuncController graphFuncController = loader.getController();

				graphFuncStage = new Stage();
				graphFuncController.initData(model.getMyGraphFunc(), graphFuncStage);
				graphFuncStage.setResizable(false);
				graphFuncStage.setScene(new Scene(page));
				graphFuncStage.showAndWait();
				graphFuncController.unInstall();
				graphFuncStage = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else graphFuncStage.toFront();
	}

	/**
	 * Change listener for one mode box, telling from the box it holds which of the four was
	 * toggled.
	 */
	class ModeListener implements ChangeListener<Boolean> {
		CheckBox box;

		ModeListener(CheckBox box) {
			this.box = box;
		}

	@Override
	public void changed(ObservableValue<? extends Boolean> p, Boolean o, Boolean n) {
			// Only a box becoming selected clears the other three. For example, checking inpin
			// while constant is checked sets constant to false. The false events this produces do
			// nothing here, so the listeners do not loop.
			if (!multiMode && model == null) return;
			else if (n) {
				if (box == constantBox) {
					externalBox.setSelected(false); inpinBox.setSelected(false); outpinBox.setSelected(false);
				} else if (box == externalBox) {
					constantBox.setSelected(false); inpinBox.setSelected(false); outpinBox.setSelected(false);
				} else if (box == inpinBox) {
					externalBox.setSelected(false); constantBox.setSelected(false); outpinBox.setSelected(false);
				} else {
					externalBox.setSelected(false); constantBox.setSelected(false); inpinBox.setSelected(false);
				}
			}
		}
	}
}
