/*
 * Edits a 3D cell matrix component in the property pane by binding the model's properties one way
 * to JavaFX controls. Loading the FXML runs initialize, which sets spinner ranges and couples the
 * display controls. The parent pane then calls init, and install copies the model's current values
 * into the controls before binding each model property to its control, so the controls drive the
 * model until unInstall unbinds them. The mode property sits between the radio buttons and the
 * model, while replace and the table's edit handler write into the selected pin input.
 */
package nova.view.properties;

import java.io.IOException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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
import nova.model.components.NMCellMatrix3D;
import nova.model.components.NMPinInput;
import nova.view.PropertyPaneController;
import nova.view.components.util.ValueSource;
import nova.view.util.codemirror.CodeEditor;

/**
 * Controller for the property pane.
 *
 */
public class CellMatrix3DPropertyController extends PropertyController<NMCellMatrix3D> {

      // General elements of a property pane
    @FXML
    private VBox cellMatrixPropertyPane;
    @FXML
    private TextField nameField;
    @FXML
    private Label nameLabel;
    /**
     * Rows are the model's pin inputs, set from model.getInputs() in install; the columns are also
     * built there, not in initialize.
     */
    @FXML
    private TableView<NMPinInput> content;

    @FXML
    private StackPane initPane;

    @FXML private Spinner<Integer> rowSpin;
    @FXML private Spinner<Integer> colSpin;
    @FXML private Spinner<Integer> planeSpin;
    @FXML private RadioButton cartBut;
    @FXML private RadioButton hexBut;
    @FXML private ToggleGroup toggleGroup;
    @FXML private CheckBox inclDisplayBox;
    @FXML private Button configDisplayBut;
    @FXML private Spinner<Integer> disCountSpin;
    @FXML private Spinner<Integer> disConfigSpin;

    /**
     * Created in code rather than by FXML, so initialize has to place it into initPane; while a
     * model is installed, its text drives the model's initializer.
     */
    private CodeEditor initArea = new CodeEditor();

    private ObservableList<NMPinInput> modelContent;

     // Reference to the parent property pane.
    private PropertyPaneController propertyPaneController;

    /**
     * Holds the cell mode between the controls and the model: the radio button handlers write it,
     * and install binds the model's mode property to it.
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


        // Without this the editor would exist but never appear in the pane.
        initPane.getChildren().add(initArea);

        // Spinner value factories
        IntegerSpinnerValueFactory rowSpinFactory = new IntegerSpinnerValueFactory(1, 1000, 1);
        IntegerSpinnerValueFactory colSpinFactory = new IntegerSpinnerValueFactory(1, 1000, 1);
        IntegerSpinnerValueFactory planeSpinFactory = new IntegerSpinnerValueFactory(1, 1000, 1);
        IntegerSpinnerValueFactory disCountSpinFactory = new IntegerSpinnerValueFactory(1, 10, 1);
        IntegerSpinnerValueFactory disConfigSpinFactory = new IntegerSpinnerValueFactory(1, 10, 1);

        // Row, column and plane spinners accept 1 to 1000, and both display spinners accept 1 to
        // 10; each starts at 1.
        rowSpin.setValueFactory(rowSpinFactory);
        colSpin.setValueFactory(colSpinFactory);
        planeSpin.setValueFactory(planeSpinFactory);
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
            // Lowering the count pulls the chosen display down before capping the maximum: with
            // display 7 chosen and the count lowered to 4, the value becomes min(4, 7) = 4 and the
            // max becomes 4. Raising the count only lifts the max.
            disConfigSpin.getValueFactory().setValue(Math.min(newVal, (int) disConfigSpin.getValue()));
            ((IntegerSpinnerValueFactory) disConfigSpin.getValueFactory()).setMax(newVal);
        });
    }

         // Is called by the parent PropertyPane to give a reference back to itself.
        @Override
        public void init ( PropertyPaneController parent, MainApp app){
            // install uses propertyPaneController and handleFormatDisplay uses mainApp, so init
            // must run before either.
            propertyPaneController = parent;
            this.mainApp = app;
            initArea.setMainApp(app);
            // The callback registered with the label selects all of the name field's text and
            // gives it focus.
            mainApp.bindPopup(nameLabel, "CellMatrix3D", event -> nameSelectAll());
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
    public void install(NMCellMatrix3D m) {
        model = m;
        // Bind component name
        nameField.setText(model.nameProperty().get());
        recordInitialName();
        // Each control is filled from the model before the model property is bound to it; binding
        // first would overwrite the model's value with whatever the control still held, such as
        // the empty name left by clear.
        model.nameProperty().bind(nameField.textProperty());

        // Set initial rows, cols and planes
        rowSpin.getValueFactory().setValue(model.getRows());
        colSpin.getValueFactory().setValue(model.getCols());
        // The display count listener fires only when the value actually changes, so if the raster
        // count already equals the spinner's value the maximum of disConfigSpin would stay stale;
        // that is why the maximum is also set explicitly below.
        planeSpin.getValueFactory().setValue(model.getPlanes());

        // Set up raster config spinners for initial state of model
        disCountSpin.getValueFactory().setValue(model.getRasters().size());

        // Bind the model quantity values to the present spinner values
        model.rowsProperty().bind(rowSpin.getValueFactory().valueProperty());
        model.colsProperty().bind(colSpin.getValueFactory().valueProperty());
        model.planesProperty().bind(planeSpin.getValueFactory().valueProperty());

        ((IntegerSpinnerValueFactory) disConfigSpin.getValueFactory()).setMax(model.getRasters().size());

        // Bind radio buttons and mode property to cell mode
        mode.set(model.getMode());
        // Firing the matching radio button selects it, and its handler writes the same mode back
        // into mode. The model is bound only after that, so the button state and the bound value
        // agree from the start.
        if (model.getMode().equals(CellMode.CARTESIAN)) {
            cartBut.fire();
        } else {
            hexBut.fire();
        }
        model.modeProperty().bind(mode);

        // Bind initializer area
        initArea.setText(model.getInitializer());
        model.initializerProperty().bind(initArea.textProperty());

        // Bind inclDisplay checkbox
        inclDisplayBox.setSelected(model.isInclDisplay());
        model.inclDisplayProperty().bind(inclDisplayBox.selectedProperty());

        // Create columns
        TableColumn<NMPinInput, String> pinCol = new TableColumn("Pin");
        // A fresh pair of columns is made on every install; setAll below replaces the previous
        // pair rather than appending to it.
        pinCol.setSortable(false);
        pinCol.setCellValueFactory(new PropertyValueFactory<>("pin"));

        TableColumn<NMPinInput, String> valueCol = new TableColumn("Value");
        // The Value column shows and edits the pin's valueName. A committed edit changes only that
        // name, not the value object that replace assigns.
        valueCol.setEditable(true);
        valueCol.setSortable(false);
        valueCol.setCellValueFactory(new PropertyValueFactory<>("valueName"));
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        valueCol.setOnEditCommit(new EventHandler<CellEditEvent<NMPinInput, String>>() {
            @Override
            public void handle(CellEditEvent<NMPinInput, String> event) {
                TablePosition<NMPinInput, String> pos = event.getTablePosition();

                String newValueName = event.getNewValue();

                // The edited row is found by its index in the table's items.
                NMPinInput pin = event.getTableView().getItems().get(pos.getRow());
                pin.setValueName(newValueName);
            }
        });

        // Add columns to view
        content.getColumns().setAll(pinCol, valueCol);
        // Add items to view from inputs content
        modelContent = model.getInputs();
        content.setItems(modelContent);

        // The controller is handed to the parent only after every control is wired.
        propertyPaneController.installProperty(this);

    }

    @Override
    public void unInstall() {
        // Nothing is bound when no model has been installed, so there is nothing to release.
        if(model == null){
            return;
        }

        super.unInstall();

        // WARNING: Dont forget to unbind all properties
        model.nameProperty().unbind();
        model.rowsProperty().unbind();
        model.colsProperty().unbind();
        model.planesProperty().unbind();
        model.modeProperty().unbind();
        model.inclDisplayProperty().unbind();
        model.initializerProperty().unbind();

        // Keep most recent raster spinner config
        model.setRasterSize(disCountSpin.getValue());

        // The display count spinner was never bound, so its value is copied to the model's raster
        // size by hand above. clear must run after the name is unbound; blanking the field while
        // still bound would rename the model to the empty string.
        clear();
    }

    public void clear(){
        nameField.setText("");
    }

    @FXML
    private void handleUndoRedo(Event e) {
        Button src = (Button)e.getSource();
        // Only a button with id undoBut undoes; any other button routed to this handler redoes.
        if (src.getId().equals("undoBut")) {
            initArea.undo();
        } else {
            initArea.redo();
        }
    }

    @Override
    public void replace(ValueSource v, boolean createDependencies) {
        NMPinInput selectedPin = content.getSelectionModel().getSelectedItem();
        // With no row selected, nothing changes.
        if (null == selectedPin) return;
        selectedPin.setValue(v);
        selectedPin.setValueName(v.getName());
        model.touch();
        // Refreshing makes the table redraw the row so the new value name shows.
        content.refresh();
    }

     // Handler for configuring display raster
     @FXML
     private void handleFormatDisplay() {
         FXMLLoader loader = new FXMLLoader();
         // The layout is looked up relative to this class's package.
         loader.setLocation(getClass().getResource("Raster3DProperty.fxml"));

         AnchorPane pane;
         Raster3DPropertyController controller;

         try {
             pane = loader.load();
             controller = loader.getController();
         } catch (IOException e) {
             // If the layout fails to load, the error is printed and no dialog opens.
             e.printStackTrace();
             return;
         }

         Stage rasterDialogStage = new Stage();
         rasterDialogStage.setTitle("Configure CellMatrix3D Display");
         // As a window-modal dialog owned by the primary stage, it blocks input to that stage
         // while open.
         rasterDialogStage.initModality(Modality.WINDOW_MODAL);
         rasterDialogStage.initOwner(mainApp.getPrimaryStage());
         rasterDialogStage.setResizable(false);
         rasterDialogStage.setScene(new Scene(pane));

         // The spinner counts displays from 1 but the raster index passed on is 0-based, so
         // spinner value 3 picks raster 2. showAndWait returns only once the dialog closes.
         controller.initData(model, (int) disConfigSpin.getValue() - 1, rasterDialogStage);
         rasterDialogStage.showAndWait();

     }

    @Override
    public TextField getNameField() {
        return nameField;
    }

    }
