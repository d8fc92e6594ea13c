/*
 * Edits one NMState, or several at once, through a JavaFX property pane. initialize wires the FXML
 * controls, two CodeEditor instances, the spinners and the visibility rules once, and init stores
 * the pane controller and app. install or multiInstall then fills the controls from the model and
 * binds the model properties to them, while unInstall undoes those bindings and resets the
 * controls through clear. The type radio buttons write typeOfProperty in butHandle, which also
 * relabels or hides the derivative editor and swaps the images of each edited view. Text from the
 * connector combo boxes reaches the editor last focused through replaceText.
 */
package nova.view.properties;

import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import nova.MainApp;
import nova.model.components.ConnectorSource;
import nova.model.components.NMComponent;
import nova.model.components.NMState;
import nova.project.util.Dependency;
import nova.util.CanvasConnectorManager;
import nova.view.PropertyPaneController;
import nova.view.util.codemirror.CodeEditor;

public class StatePropertyController extends PropertyController<NMState> {
	
	/**
	 * Derivative label texts indexed by the ordinal of the model's TypeOf in butHandle, so the
	 * entries must follow the order of that enum's constants; a constant at ordinal five or beyond
	 * would overflow the array.
	 */
	private static final String[] derivText = {"Flow", "Flow", "Next", "Next", ""}; 

	/**
	 * Set in init; install, multiInstall and unInstall use it to show and remove this controller's
	 * pane, so init must run before them.
	 */
	private PropertyPaneController propertyPaneController;

	/**
	 * Created in initialize and placed in derivativePane and initialPane; their text is bound both
	 * ways to the model's code and initial properties.
	 */
	private CodeEditor derivativeArea;
	private CodeEditor initialArea;
	
	/**
	 * dimProperty, rowsProperty and colsProperty follow the spinner values; in multi mode they are
	 * the control side passed to multiSetup.
	 */
	private IntegerProperty dimProperty = new SimpleIntegerProperty();
	private IntegerProperty rowsProperty = new SimpleIntegerProperty();
	private IntegerProperty colsProperty = new SimpleIntegerProperty();
	/**
	 * Follows the model's mungableProperty; each change enables or disables the variable, sequence
	 * and store buttons through enableNonStock.
	 */
	private BooleanProperty mungable = new SimpleBooleanProperty();
	/**
	 * dimensionProperty and matrixProperty follow the vector and matrix check boxes; their
	 * listeners redraw the dimension images of the edited views.
	 */
	private BooleanProperty dimensionProperty = new SimpleBooleanProperty();
	private BooleanProperty matrixProperty = new SimpleBooleanProperty();
	/**
	 * Type chosen by the radio buttons; install binds the model's typeOfProperty to it, so writing
	 * here changes the model.
	 */
	private ObjectProperty<NMState.TypeOf> typeOfProperty = new SimpleObjectProperty<>();
	
	/**
	 * Editor that most recently gained focus and the target of replaceText for non-store types;
	 * stays null until either editor is focused.
	 */
	private CodeEditor lastFocused = null;

	@FXML
	private BorderPane stockPropertyPane;
    @FXML private Label derivLabel;
    @FXML private Label initLabel;
    @FXML private TextField nameField;
	@FXML private RadioButton stockBut;
	@FXML private RadioButton varBut;
	@FXML private RadioButton seqBut;
	@FXML private RadioButton chainBut;
	@FXML private RadioButton storeBut;
	@FXML private StackPane derivativePane;
	@FXML private StackPane initialPane;
	@FXML private CheckBox nonNegBox;
	@FXML private CheckBox historyBox;
	@FXML private Label dimensionLabel;
	@FXML private Spinner<Integer> dimensionSpin;
	@FXML private Label stateLabel;
	@FXML private TextField unitField;
	@FXML private TextArea commentArea;

	@FXML private HBox derivUndoRedoBox;
	@FXML private HBox initUndoRedoBox;

	@FXML private ComboBox<ConnectorSource> derivSelectBox;
	@FXML private ComboBox<ConnectorSource> initSelectBox;
	@FXML private HBox vecmatBox;
	@FXML private VBox dimensionVBox;
	@FXML private VBox matrixVBox;
	@FXML private HBox rowColBox;
	@FXML private VBox vecDimBox;
	@FXML private CheckBox vectorBox;
	@FXML private CheckBox matrixBox;
	@FXML private Spinner<Integer> rowSpin;
	@FXML private Spinner<Integer> colSpin;

	/**
	 * Per-component properties filled by multiInstall, one slot per selected component, kept so
	 * unInstall can unbind each of them.
	 */
	private BooleanProperty[] nonNegProps;
	private BooleanProperty[] historyProps;
	private BooleanProperty[] vectorProps;
	private BooleanProperty[] matrixProps;
	private StringProperty[] initialProps;
	private StringProperty[] derivativeProps;
	private IntegerProperty[] dimensionProps;
	private IntegerProperty[] rowsProps;
	private IntegerProperty[] colsProps;
	private Property<NMState.TypeOf>[] typeOfProps;
	private StringProperty[] unitProps;
	private StringProperty[] commentProps;

	@Override
	@FXML
	protected void initialize() {
		super.initialize();
		
		// Every focus change of the name field or of either editor reaches setAlive, true on gain
		// and false on loss.
		nameField.focusedProperty().addListener((observable, oldValue, newValue) -> setAlive(newValue));
		
		derivativeArea = new CodeEditor();
		derivativeArea.webFocusedProperty().addListener((observable, oldValue, newValue) -> setAlive(newValue));
		derivativePane.getChildren().add(derivativeArea);

		initialArea = new CodeEditor();
		initialArea.webFocusedProperty().addListener((observable, oldValue, newValue) -> setAlive(newValue));
		initialPane.getChildren().add(initialArea);
		
		// All three spinners take values from 1 to 10000 and start at 1.
		SpinnerValueFactory.IntegerSpinnerValueFactory factory = 
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10000, 1);
		dimensionSpin.setValueFactory(factory);
		
		SpinnerValueFactory.IntegerSpinnerValueFactory rowFactory = 
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10000, 1);
		rowSpin.setValueFactory(rowFactory);
		SpinnerValueFactory.IntegerSpinnerValueFactory colFactory = 
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10000, 1);
		colSpin.setValueFactory(colFactory);
		
		dimProperty.bind(dimensionSpin.valueProperty());
		dimensionProperty.bind(vectorBox.selectedProperty());
		// On a vector toggle, each edited view swaps its dimension images from its own type
		// ordinal, the new vector flag and the current matrix flag; in single mode only the
		// installed model's view is touched.
		dimensionProperty.addListener((v, o, n) -> {
			if (multiMode) {
				for (NMComponent<?> component : models) {
					((NMState) component).getView().swapDimImages(((NMState) component).typeOfProperty().getValue().ordinal(), n, matrixProperty.get());
				}
			} else {
				model.getView().swapDimImages(model.typeOfProperty().getValue().ordinal(), n, matrixProperty.get());
			}
		});
		// This starting state is replaced by the disable binding set at the end of initialize.
		dimensionVBox.setDisable(true);
		
		rowsProperty.bind(rowSpin.valueProperty());
		colsProperty.bind(colSpin.valueProperty());
		matrixProperty.bind(matrixBox.selectedProperty());
		// Mirrors the vector listener above, passing the current vector flag and the new matrix
		// flag.
		matrixProperty.addListener((v, o, n) -> {
			if (multiMode) {
				for (NMComponent<?> component : models) {
					((NMState) component).getView().swapDimImages(((NMState) component).typeOfProperty().getValue().ordinal(), dimensionProperty.get(), n);
				}
			} else {
				model.getView().swapDimImages(model.typeOfProperty().getValue().ordinal(), dimensionProperty.get(), n);
			}
		});
		matrixVBox.setDisable(true);

		
		// All five type buttons go through butHandle, which reads the whole group rather than the
		// clicked button.
		stockBut.addEventHandler(ActionEvent.ACTION, event -> butHandle(event));
		varBut.addEventHandler(ActionEvent.ACTION, event -> butHandle(event));
		seqBut.addEventHandler(ActionEvent.ACTION, event -> butHandle(event));
		chainBut.addEventHandler(ActionEvent.ACTION, event -> butHandle(event));
		storeBut.addEventHandler(ActionEvent.ACTION, event -> butHandle(event));
		mungable.addListener((v, o, n) -> enableNonStock(n));
		
		// Only gaining focus updates lastFocused, so it keeps pointing at an editor after focus
		// moves to any other control.
		initialArea.webFocusedProperty().addListener((ob, o, n) -> {
			if (n) {
				lastFocused = initialArea;
			}
		});
		
		derivativeArea.webFocusedProperty().addListener((ob, o, n) -> {
			if (n) {
				lastFocused = derivativeArea;
			}
		});

		derivLabel.setLabelFor(derivativeArea);
		initLabel.setLabelFor(initialArea);

	    derivLabel.setOnMouseClicked(event -> fieldSelectAll(event));
	    initLabel.setOnMouseClicked(event -> fieldSelectAll(event));
		
		// Each combo box gets its own handler bound to that box, so a pick inserts that box's
		// source.
		initSelectBox.setOnAction(selectHandler(initSelectBox));
		derivSelectBox.setOnAction(selectHandler(derivSelectBox));
		
		// Vector and matrix exclude each other on screen: checking matrix hides and disables the
		// dimension box, and checking vector hides and disables the matrix box. Rows and columns
		// are editable only with matrix checked, and the dimension spinner only with vector
		// checked.
		dimensionVBox.visibleProperty().bind(matrixBox.selectedProperty().not());
		matrixVBox.visibleProperty().bind(vectorBox.selectedProperty().not());
		dimensionVBox.disableProperty().bind(matrixBox.selectedProperty());
		matrixVBox.disableProperty().bind(vectorBox.selectedProperty());
		rowColBox.setDisable(true);
		rowColBox.disableProperty().bind(matrixBox.selectedProperty().not());
		vecDimBox.disableProperty().bind(vectorBox.selectedProperty().not());
	}

	@Override
	public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
		this.propertyPaneController = propertyPaneController;
		this.mainApp = mainApp;
		
		initialArea.setMainApp(mainApp);
		derivativeArea.setMainApp(mainApp);

		// The state label shows a popup, and clicking it selects and focuses the name field.
		mainApp.bindPopup(stateLabel, "State", event -> nameSelectAll(event));
	}

	/**
	 * Maps the selected radio button to a TypeOf and writes it into typeOfProperty; the label and
	 * editor checks then read the type back from the model, which install binds to typeOfProperty.
	 * Example: seqBut selected gives SEQUENCE, the label becomes the entry at that ordinal, and
	 * the derivative editor stays visible, since of the five types handled here only VARIABLE and
	 * SEQUENCE show it.
	 */
	private void butHandle(ActionEvent event) {
		// Runs before the null check, so it also applies when clear fires varBut after dropping
		// the model.
		vecmatBox.setVisible(!storeBut.isSelected());
		if (model == null) {
			return;
		}
		typeOfProperty.set(stockBut.isSelected() ? NMState.TypeOf.STOCK : 
				(varBut.isSelected() ? NMState.TypeOf.VARIABLE : 
					(seqBut.isSelected() ? NMState.TypeOf.SEQUENCE : 
						(chainBut.isSelected() ? NMState.TypeOf.CHAIN : 
							NMState.TypeOf.STORE))));
		derivLabel.setText(derivText[model.typeOfProperty().getValue().ordinal()]);
		derivativeArea.setVisible(model.typeOfProperty().getValue() != NMState.TypeOf.STOCK && 
								  model.typeOfProperty().getValue() != NMState.TypeOf.CHAIN &&
								  model.typeOfProperty().getValue() != NMState.TypeOf.STORE);
		derivLabel.setVisible(derivativeArea.isVisible());
		derivUndoRedoBox.setVisible(derivativeArea.isVisible());
		nonNegBox.setVisible(!storeBut.isSelected());
		historyBox.setVisible(!storeBut.isSelected());
		// Each view redraws its images from its own type, so in multi mode every selected state is
		// updated.
		if (multiMode) {
			for (NMComponent<?> component : models) {
				((NMState) component).getView().swapImages(((NMState) component).typeOfProperty().getValue().ordinal());
			}
		} else {
			model.getView().swapImages(model.typeOfProperty().getValue().ordinal());
		}
	}
	
	/**
	 * Controls are filled from the model before any binding, because a binding immediately copies
	 * the control value into the model; binding first would overwrite the model with empty or
	 * stale control values. The same holds for the bidirectional editor bindings, which take the
	 * editor text at bind time.
	 */
	@Override
	public void install(NMState model) {
		this.model = model;
		
		Collection<Dependency> stockDeps = model.getDependencies(CanvasConnectorManager.Locus.STOCK);
		Collection<Dependency> flowDeps = model.getDependencies(CanvasConnectorManager.Locus.FLOW);
		
		// A combo box shows only when the model has dependencies at that locus; items are
		// appended, so clear must empty them between installs.
		initSelectBox.setVisible(!stockDeps.isEmpty());
		derivSelectBox.setVisible(!flowDeps.isEmpty());
		stockDeps.stream().forEach(d -> initSelectBox.getItems().add(d.getSource()));
		flowDeps.stream().forEach(d -> derivSelectBox.getItems().add(d.getSource()));
		
		// set field values and bind
		nameField.setText(this.model.nameProperty().get());
		recordInitialName();
		nonNegBox.setSelected(this.model.isNonNeg());
		historyBox.setSelected(this.model.historyProp().getValue());
		initialArea.setText(this.model.initialProperty().get());
		vectorBox.setSelected(this.model.isVector());
		dimensionSpin.getValueFactory().setValue(this.model.getDimension());
		matrixBox.setSelected(this.model.isMatrix());
		rowSpin.getValueFactory().setValue(this.model.getRows());
		colSpin.getValueFactory().setValue(this.model.getCols());
		derivativeArea.setText(this.model.codeProperty().get());
		// Set before the model's type is bound to it, so the bind keeps the model's current type.
		typeOfProperty.setValue(this.model.getTypeOf());
		unitField.setText(this.model.getUnit());
		commentArea.setText(this.model.getComment());

		this.model.nameProperty().bind(nameField.textProperty());
		this.model.nonNegProperty().bind(nonNegBox.selectedProperty());
		this.model.historyProp().bind(historyBox.selectedProperty());
		this.model.codeProperty().bindBidirectional(derivativeArea.textProperty());
		this.model.initialProperty().bindBidirectional(initialArea.textProperty());
		this.model.unitProperty().bind(unitField.textProperty());
		this.model.commentProperty().bind(commentArea.textProperty());
		mungable.bind(this.model.mungableProperty());
		this.model.typeOfProperty().bind(typeOfProperty);
		this.model.vectorProperty().bind(vectorBox.selectedProperty());
		this.model.dimensionProperty().bind(dimensionSpin.getValueFactory().valueProperty());
		this.model.matrixProperty().bind(matrixBox.selectedProperty());
		this.model.rowsProperty().bind(rowSpin.getValueFactory().valueProperty());
		this.model.colsProperty().bind(colSpin.getValueFactory().valueProperty());
		
		// Store types hide the derivative editor; initButs below runs butHandle, which refines
		// this for stock and chain.
		derivativeArea.setVisible(!NMState.isStoreType(this.model.typeOfProperty().getValue()));
		derivLabel.setVisible(derivativeArea.isVisible());
		derivUndoRedoBox.setVisible(derivativeArea.isVisible());
		
		// initButs fires the matching button so butHandle sets the label, visibility and images;
		// enableNonStock is called directly because the mungable listener fires only on a change.
		initButs();
		enableNonStock(this.model.mungableProperty().get());
		propertyPaneController.installProperty(this);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void multiInstall(NMComponent<?>[] components) {
		// The superclass call comes first; modelCount sizes every array below, and the first
		// component serves as model for the type and mungable checks.
		super.multiInstall(components);
		model = (NMState)components[0];
		nonNegProps = new BooleanProperty[modelCount];
		historyProps = new BooleanProperty[modelCount];
		vectorProps = new BooleanProperty[modelCount];
		dimensionProps = new IntegerProperty[modelCount];
		matrixProps = new BooleanProperty[modelCount];
		rowsProps = new IntegerProperty[modelCount];
		colsProps = new IntegerProperty[modelCount];
		initialProps = new StringProperty[modelCount];
		derivativeProps = new StringProperty[modelCount];
		typeOfProps = new Property[modelCount];
		unitProps = new StringProperty[modelCount];
		commentProps = new StringProperty[modelCount];
		for (int i = 0; i < modelCount; i++) {
			NMState component = (NMState)components[i];
			nonNegProps[i] = component.nonNegProperty();
			historyProps[i] = component.historyProp();
			vectorProps[i] = component.vectorProperty();
			matrixProps[i] = component.matrixProperty();			
			initialProps[i] = component.initialProperty();
			derivativeProps[i] = component.codeProperty();
			dimensionProps[i] = component.dimensionProperty();
			rowsProps[i] = component.rowsProperty();
			colsProps[i] = component.colsProperty();
			typeOfProps[i] = component.typeOfProperty();
			unitProps[i] = component.unitProperty();
			commentProps[i] = component.commentProperty();
		}
		// Only the first component's mungable flag governs the type buttons.
		mungable.bind(((NMState)components[0]).mungableProperty());
		multiSetup(nonNegProps, nonNegBox.selectedProperty(), false, b -> nonNegBox.setSelected((boolean)b));
		multiSetup(historyProps, historyBox.selectedProperty(), false, b -> historyBox.setSelected((boolean)b));
		multiSetup(vectorProps, vectorBox.selectedProperty(), false, b -> vectorBox.setSelected((boolean)b));
		multiSetup(matrixProps, matrixBox.selectedProperty(), false, b -> matrixBox.setSelected((boolean)b));
		// Each multiSetup call links the per-component properties to one control property, with a
		// default and a setter that writes to the control.
		multiSetup(initialProps, initialArea.textProperty(), "", s -> initialArea.setText(s), true);
		multiSetup(derivativeProps, derivativeArea.textProperty(), "", s -> derivativeArea.setText(s), true);
		multiSetup(dimensionProps, dimProperty, 1, n -> dimensionSpin.getValueFactory().valueProperty().set((int)n));
		multiSetup(rowsProps, rowsProperty, 1, n -> rowSpin.getValueFactory().valueProperty().set((int)n));
		multiSetup(colsProps, colsProperty, 1, n -> colSpin.getValueFactory().valueProperty().set((int)n));
		// The default type is the first component's type.
		multiSetup(typeOfProps, typeOfProperty, model.getTypeOf(), of -> typeOfProperty.setValue(of));
		multiSetup(unitProps, unitField.textProperty(), "", s -> unitField.setText(s));
		multiSetup(commentProps, commentArea.textProperty(), "", s -> commentArea.setText(s), false);
		
		derivativeArea.setVisible(!NMState.isStoreType(model.typeOfProperty().getValue()));
		derivLabel.setVisible(derivativeArea.isVisible());

		initButs();
		enableNonStock(model.mungableProperty().get());
		propertyPaneController.installProperty(this);
	}
	
	/**
	 * fire selects the button and raises its ACTION event, so butHandle runs as if clicked; a type
	 * outside these five cases fires nothing.
	 */
	private void initButs() {
		switch (model.typeOfProperty().getValue()) {
		case STOCK:
			stockBut.fire();
			break;
		case VARIABLE:
			varBut.fire();
			break;
		case SEQUENCE:
			seqBut.fire();
			break;
		case CHAIN:
			chainBut.fire();
			break;
		case STORE:
			storeBut.fire();
			break;
		}
	}
	
	/**
	 * Stock and chain buttons stay enabled whatever the flag.
	 */
	private void enableNonStock(boolean enable) {
		varBut.setDisable(!enable);
		seqBut.setDisable(!enable);
		storeBut.setDisable(!enable);
	}
	
	/**
	 * When nothing is installed it returns at once; because clear nulls model and models, a second
	 * call also returns early.
	 */
	@Override
	public void unInstall() {
		if (multiMode) {
			if (models == null) {
				return;
			}
			super.unInstall();
			for (int i = 0; i < modelCount; i++) {
				nonNegProps[i].unbind();
				historyProps[i].unbind();
				// A bidirectional binding is removed only by naming the same partner property used
				// to create it.
				initialProps[i].unbindBidirectional(initialArea.textProperty());
				derivativeProps[i].unbindBidirectional(derivativeArea.textProperty());
				vectorProps[i].unbind();
				matrixProps[i].unbind();
				rowsProps[i].unbind();
				colsProps[i].unbind();
				dimensionProps[i].unbind();
				typeOfProps[i].unbind();
				unitProps[i].unbind();
				commentProps[i].unbind();
			}
		} else {
			if (model == null) {
				return;
			}
			super.unInstall();
			model.nameProperty().unbind();
			model.nonNegProperty().unbind();
			model.historyProp().unbind();
			model.codeProperty().unbindBidirectional(derivativeArea.textProperty());
			model.initialProperty().unbindBidirectional(initialArea.textProperty());
			model.vectorProperty().unbind();
			model.dimensionProperty().unbind();
			model.matrixProperty().unbind();
			model.rowsProperty().unbind();
			model.colsProperty().unbind();
			model.typeOfProperty().unbind();
			model.unitProperty().unbind();
			model.commentProperty().unbind();
		}
		mungable.unbind();
		// Runs after every unbind, otherwise resetting the controls here would flow back into the
		// models.
		clear();
		propertyPaneController.unInstallProperty();
	}

	@FXML
	private void nameSelectAll(MouseEvent event) {
		nameField.selectAll();
		nameField.requestFocus();
		event.consume();
	}
	
	@FXML
	@Override
	protected void unFocus(MouseEvent event) {
		super.unFocus(event);
	}

	/**
	 * Picks the editor and action from the clicked button's id; an id not listed is ignored.
	 */
	@FXML
	private void handleUndoRedo(Event e) {
		switch (((Button)e.getSource()).getId()) {
		case "flowUndoBut":
			derivativeArea.undo();
			break;
		case "flowRedoBut":
			derivativeArea.redo();
			break;
		case "initUndoBut":
			initialArea.undo();
			break;
		case "initRedoBut":
			initialArea.redo();
			break;
		}
	}
	
	/**
	 * Inserts the chosen source, then clears the selection on a later pulse so the reset happens
	 * outside the current event; the cleared selection then gives a null item, which the null
	 * check ends without inserting.
	 */
	private EventHandler<ActionEvent>  selectHandler(ComboBox<ConnectorSource> box) {
		
		return event -> {
			ConnectorSource source;
			if ((source = box.getSelectionModel().getSelectedItem()) == null) {
					return;
				}
			setAlive(true);
			replace(source, false);
			Platform.runLater(() -> box.getSelectionModel().clearSelection());
		};
	}
	
	/**
	 * Store types always receive text in the initial editor; other types use the last focused
	 * editor, and before either has been focused nothing is inserted.
	 */
	@Override
	public void replaceText(String additive) {
		if (NMState.isStoreType(model.getTypeOf())) {
			initialArea.replaceSelection(additive);
		} else {
			if (lastFocused != null) {
				lastFocused.replaceSelection(additive);
			}
		}
	}
	
	/**
	 * model and models are nulled first so the varBut fire reaches butHandle with no model and
	 * only resets the vector and matrix box visibility.
	 */
	public void clear() {
		model = null;
		models = null;
		varBut.fire();
		nonNegBox.setSelected(false);
		nameField.setText("");
		derivativeArea.setText("");
		initialArea.setText("");
		unitField.setText("");
		commentArea.setText("");
		initSelectBox.getItems().clear();
		derivSelectBox.getItems().clear();
	}
	
	@Override
	public boolean safeToQuit() {
		boolean ok;
		if (!(ok = checkSyntax(derivativeArea))) {
			return ok;
		}
		return checkSyntax(initialArea);
	}
	
	@Override
	public Pane getPane() {
		return stockPropertyPane;
	}
	
	@Override
	public TextField getNameField() {
		return nameField;
	}
	
}
