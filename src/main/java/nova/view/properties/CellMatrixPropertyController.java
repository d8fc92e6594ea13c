/*
 * Edits a 2D cell matrix component, following the same install and unInstall pattern: controls are
 * filled from the model, then the model's properties are bound to them until unInstall unbinds
 * them. Unlike the 3D pane, the pin table's columns are built once in initialize, and a combo box
 * offers value sources gathered from the application's components. Choosing an entry in the combo
 * box calls replace, which assigns that source to the selected pin input. The combo box is enabled
 * only while the table or the box itself has focus, and its list is filled by install and emptied
 * by clear.
 */
package nova.view.properties;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.CellContainer;
import nova.model.components.CellContainer.CellMode;
import nova.model.components.NMCellMatrix;
import nova.model.components.NMComponent;
import nova.model.components.NMPinComponent;
import nova.model.components.NMPinInput;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.util.codemirror.CodeEditor;

/**
 * Controller for the property pane.
 *
 */
public class CellMatrixPropertyController extends PropertyController<NMCellMatrix> {

      // General elements of a property pane
    @FXML
    private VBox cellMatrixPropertyPane;
    @FXML
    private TextField nameField;
    @FXML
    private Label nameLabel;
    /**
     * Rows are the model's pin inputs, and the Value column shows each input's value name.
     */
    @FXML
    private TableView<NMPinInput> content;
    @FXML private StackPane initPane;

    @FXML private Spinner<Integer> rowSpin;
    @FXML private Spinner<Integer> colSpin;
    @FXML private RadioButton cartBut;
    @FXML private RadioButton hexBut;
    @FXML private ToggleGroup toggleGroup;
    @FXML private CheckBox inclDisplayBox;
    @FXML private Button configDisplayBut;
    @FXML private Spinner<Integer> disCountSpin;
    @FXML private Spinner<Integer> disConfigSpin;
    /**
     * Lists every candidate source for a pin: each ValueSource component and each output pin of
     * each pin component, as filled by fillSelectBox.
     */
    @FXML private ComboBox<ValueSource> selectBox;

    /**
     * Built in code rather than declared in FXML, so initialize adds it to initPane by hand.
     */
    private CodeEditor initArea = new CodeEditor();


     // Reference to the parent property pane.
    private PropertyPaneController propertyPaneController;


    /**
     * Connects the radio buttons to the model: their handlers set it, and install binds the
     * model's mode property to it.
     */
    private ObjectProperty<CellContainer.CellMode> mode = new SimpleObjectProperty<>();

    /**
     * Initializes the controller class. This method is automatically called
     * after the fxml file has been loaded.
     */

    @Override
    @FXML
    protected void initialize() {
        super.initialize();

        nameLabel.setLabelFor(nameField);


        // Places the code editor into its container so it shows in the pane.
        initPane.getChildren().add(initArea);

        // Spinner value factories
        IntegerSpinnerValueFactory rowSpinFactory = new IntegerSpinnerValueFactory(1, 1000, 1);
        IntegerSpinnerValueFactory colSpinFactory = new IntegerSpinnerValueFactory(1, 1000, 1);
        IntegerSpinnerValueFactory disCountSpinFactory = new IntegerSpinnerValueFactory(1, 10, 1);
        IntegerSpinnerValueFactory disConfigSpinFactory = new IntegerSpinnerValueFactory(1, 10, 1);

        // Rows and columns take 1 to 1000; the display count and the chosen display take 1 to 10,
        // starting at 1.
        rowSpin.setValueFactory(rowSpinFactory);
        colSpin.setValueFactory(colSpinFactory);
        disCountSpin.setValueFactory(disCountSpinFactory);
        disConfigSpin.setValueFactory(disConfigSpinFactory);

        // Event handlers for cell mode radio buttons
        cartBut.addEventHandler(ActionEvent.ACTION, (event) -> {
           mode.set(CellContainer.CellMode.CARTESIAN);
        });
        hexBut.addEventHandler(ActionEvent.ACTION, (event) -> {
            mode.set(CellContainer.CellMode.HEX);
        });

        // Toggle other elements of pane depending on display inclusion
        configDisplayBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());
        disCountSpin.disableProperty().bind(inclDisplayBox.selectedProperty().not());
        disConfigSpin.disableProperty().bind(inclDisplayBox.selectedProperty().not());

        // Keep the display config spinner within the display count
        disCountSpin.valueProperty().addListener((obs, oldVal, newVal) -> {
            // The chosen display is kept no higher than the count. For example, with display 5 of
            // 6 chosen and the count dropped to 2, the value becomes min(2, 5) = 2, then the
            // maximum is set to 2. Growing the count only raises the maximum.
            disConfigSpin.getValueFactory().setValue(Math.min(newVal, (int) disConfigSpin.getValue()));
            ((IntegerSpinnerValueFactory) disConfigSpin.getValueFactory()).setMax(newVal);
        });

        // ComboBox behavior
        selectBox.setOnAction(e -> {
            ValueSource v = selectBox.getSelectionModel().getSelectedItem();
            // An action raised while nothing is selected does nothing.
            if (null == v) return;
            replace(v, false);
            // The selection is cleared only after the current event has been handled, so the box
            // is ready for the next choice. The null check above makes any action with no
            // selection a no-op.
            Platform.runLater(() -> selectBox.getSelectionModel().clearSelection());
        });

        // Create columns
        TableColumn<NMPinInput, String> pinCol = new TableColumn("Pin");
        pinCol.setSortable(false);
        pinCol.setCellValueFactory(new PropertyValueFactory<>("pin"));

        TableColumn<NMPinInput, String> valueCol = new TableColumn("Value");
        // Only the Value column is editable. A committed edit stores the typed text as the pin's
        // value name and leaves its value untouched.
        valueCol.setEditable(true);
        valueCol.setSortable(false);
        valueCol.setCellValueFactory(new PropertyValueFactory<>("valueName"));
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        valueCol.setOnEditCommit(new EventHandler<CellEditEvent<NMPinInput, String>>() {
            @Override
            public void handle(CellEditEvent<NMPinInput, String> event) {
                TablePosition<NMPinInput, String> pos = event.getTablePosition();

                String newValueName = event.getNewValue();

                // The row is found by the edit position's index into the table's items.
                NMPinInput pin = event.getTableView().getItems().get(pos.getRow());
                pin.setValueName(newValueName);
            }
        });

        // Add columns to view
        content.getColumns().setAll(pinCol, valueCol);
    }

     @Override
        public void init ( PropertyPaneController parent, MainApp app){
            // Must run before install, which calls installProperty on the parent, and before
            // handleFormatDisplay, which needs mainApp for the primary stage.
            propertyPaneController = parent;
            this.mainApp = app;
            initArea.setMainApp(app);
            // The label's callback selects the whole name and focuses the field.
            mainApp.bindPopup(nameLabel, "CellMatrix", event -> nameSelectAll());
        }
        private void nameSelectAll () {
            nameField.selectAll();
            nameField.requestFocus();
        }

    @Override
    public Pane getPane() {
        return cellMatrixPropertyPane;
    }


        // Binds the model whose properties should be displayed.

    @Override
    public void install(NMCellMatrix m) {
        model = m;
        // Bind component name
        nameField.setText(model.nameProperty().get());
        recordInitialName();
        // The field gets the model's name before the bind; binding first would push the field's
        // leftover text, such as the empty string set by clear, into the model.
        model.nameProperty().bind(nameField.textProperty());

        // Set initial rows and cols
        rowSpin.getValueFactory().setValue(model.getRows());
        // The spinners are likewise filled before the model binds to them, keeping the model's
        // rows and columns.
        colSpin.getValueFactory().setValue(model.getCols());

        // Set up raster config spinners for initial state of model
        disCountSpin.getValueFactory().setValue(model.getRasters().size());

        // Bind the model quantity values to the present spinner values
        model.rowsProperty().bind(rowSpin.getValueFactory().valueProperty());
        // Setting the count only triggers its listener if the value differs, so disConfigSpin's
        // maximum is also set directly from the raster count just below.
        model.colsProperty().bind(colSpin.getValueFactory().valueProperty());

        ((IntegerSpinnerValueFactory) disConfigSpin.getValueFactory()).setMax(model.getRasters().size());

        // Bind radio buttons and mode property to cell mode
        mode.set(model.getMode());
        // Firing the radio button selects it and its handler sets mode to the same value; the
        // model is bound only after the controls agree with it.
        if (model.getMode().equals(CellMode.CARTESIAN)) {
            cartBut.fire();
        } else {
            hexBut.fire();
        }
        model.modeProperty().bind(mode);

        // Bind initializer area
        initArea.setText(model.getInitializer());
        model.initializerProperty().bind(initArea.textProperty());

        inclDisplayBox.setSelected(model.isInclDisplay());
        // The checkbox also enables or disables the display controls through the bindings made in
        // initialize.
        model.inclDisplayProperty().bind(inclDisplayBox.selectedProperty());

        // Combobox behavior
        content.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // The box is enabled while the table has focus. When the table loses focus to the box
            // itself, it stays enabled so an entry can still be picked.
            if (!selectBox.isFocused()) {
                selectBox.setDisable(!newVal);
            }
        });
        selectBox.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // The box turns off again as soon as it loses focus.
            if (!newVal) {
                selectBox.setDisable(true);
            }
        });

        // Add items to view from inputs content
        content.setItems(model.getInputs());

        // The list is rebuilt from the application's current components on each install.
        fillSelectBox();

        propertyPaneController.installProperty(this);
    }

    @Override
    public void unInstall() {
        // When no model has been installed, there are no bindings to undo.
        if(model == null){
            return;
        }

        super.unInstall();

        // WARNING: Dont forget to unbind all properties
        model.nameProperty().unbind();
        model.rowsProperty().unbind();
        model.colsProperty().unbind();
        model.modeProperty().unbind();
        model.inclDisplayProperty().unbind();
        model.initializerProperty().unbind();

        // Keep most recent raster spinner config
        model.setRasterSize(disCountSpin.getValue());

        // Runs after every unbind, so blanking the name field and emptying the combo box cannot
        // change the model. The raster size above is copied by hand because the count spinner was
        // never bound to the model.
        clear();
    }

    public void clear(){
        nameField.setText("");
        selectBox.getItems().clear();
    }

    @FXML
    private void handleUndoRedo(Event e) {
        Button src = (Button) e.getSource();
        // The button with id undoBut undoes the initializer edit; any other button that reaches
        // this handler redoes one.
        if (src.getId().equals("undoBut")) {
            initArea.undo();
        } else {
            initArea.redo();
        }
    }

    @Override
    public void replace(ValueSource v, boolean createDependencies) {
        NMPinInput selectedPin = content.getSelectionModel().getSelectedItem();
        // Without a selected row, nothing is changed.
        if (null == selectedPin) return;
        selectedPin.setValue(v);
        selectedPin.setValueName(v.getName());
        model.touch();
        // The table is refreshed so the row shows its new value name.
        content.refresh();
    }

    private void fillSelectBox() {
        selectBox.getItems().clear();
        // The ValueSource test comes first, so a component that is also a pin component is listed
        // once, as itself, and its output pins are not added.
        for (NMComponent c: mainApp.getComponents2()) {
            if (c instanceof ValueSource) {
                selectBox.getItems().add((ValueSource)c);
            } else if (c instanceof NMPinComponent) {
                NMPinComponent<?> n = (NMPinComponent<?>) c;
                for (PinPoint p: n.getOutPinComps()) {
                    selectBox.getItems().add(p);
                }
            }
        }
    }

    // Handler for configuring display raster
    @FXML
    private void handleFormatDisplay() {
        FXMLLoader loader = new FXMLLoader();
        // The layout is resolved relative to this class's package.
        loader.setLocation(getClass().getResource("RasterProperty.fxml"));

        AnchorPane pane;
        RasterPropertyController controller;

        try {
            pane = loader.load();
            controller = loader.getController();
        } catch (IOException e) {
            // On a load failure the stack trace is printed and the method returns before any
            // window is created.
            e.printStackTrace();
            return;
        }
        pane.setOnKeyPressed(event -> {
            // Key presses are consumed on the dialog's root pane, so they do not pass further up
            // to the scene.
            event.consume();
        });

        Stage rasterDialogStage = new Stage();
        rasterDialogStage.setTitle("Configure CellMatrix Display");
        // The dialog is window-modal with the primary stage as owner, so that stage ignores input
        // until the dialog closes.
        rasterDialogStage.initModality(Modality.WINDOW_MODAL);
        rasterDialogStage.initOwner(mainApp.getPrimaryStage());
        rasterDialogStage.setResizable(false);
        rasterDialogStage.setScene(new Scene(pane));

        // The spinner is 1-based and the raster index is 0-based: spinner value 1 opens raster 0.
        // showAndWait keeps this handler waiting until the dialog is closed.
        controller.initData(model, (int) disConfigSpin.getValue() - 1, rasterDialogStage, mainApp);
        rasterDialogStage.showAndWait();

    }


    @Override
    public TextField getNameField() {
        return nameField;
    }

    }
