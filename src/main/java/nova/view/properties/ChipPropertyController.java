/*
 * Shows and edits the properties of a chip: its name, whether it is clocked, the clock range, step
 * and integration method, and the value source feeding each input pin. install copies the chip's
 * current values into the controls and then binds the chip's properties to them, so later edits
 * flow straight into the model, and unInstall undoes those bindings. Picking a source in the
 * select box assigns it to the pin selected in the table through replace. Clock controls are bound
 * only once the chip is clocked, either at install or when the checkbox is ticked.
 */
package nova.view.properties;

import MIRITO.Clock;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import nova.MainApp;
import nova.model.components.NMChip;
import nova.model.components.NMComponent;
import nova.model.components.NMPinComponent;
import nova.model.components.NMPinInput;
import nova.project.NMClockParams;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;

public class ChipPropertyController extends PropertyController<NMChip> {

    @FXML
    private BorderPane chipPropertyPane;
    @FXML
    private TextField nameField;
    @FXML
    private Label nameLabel;
    @FXML
    private TableView<NMPinInput> content;
    @FXML
    private NumberField startField;
    @FXML
    private NumberField endField;
    @FXML
    private NumberField deltaField;
    @FXML
    private ComboBox<Clock.Method> methodBox;
    @FXML
    private CheckBox clockedChipBox;
    @FXML
    private GridPane clockPane;
    @FXML
    private ComboBox<ValueSource> selectBox;
    @FXML
    private Label wrappeeLabel;

    /**
     * Holds sources to leave out of the select box; fillSelectBox skips any entry found here.
     */
    private ArrayList<ValueSource> valueSources = new ArrayList<>();


    /**
     * Rows shown in the pin table, taken from the chip's sorted inputs at install.
     */
    private ObservableList<NMPinInput> modelContent;

    private PropertyPaneController propertyPaneController;

    @FXML
    @Override
    protected void initialize() {
        super.initialize();
        nameLabel.setLabelFor(nameField);
        ObservableList<Clock.Method> methods = FXCollections.observableArrayList();
        methods.addAll(Clock.Method.RK4, Clock.Method.RK2, Clock.Method.Euler, Clock.Method.Discrete);
        // Discrete stepping always uses a fixed delta of 1
        methodBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(Clock.Method.Discrete)) {
                deltaField.setValue(1.0);
                deltaField.setDisable(true);
            } else {
                deltaField.setDisable(false);
            }
        });
        methodBox.setItems(methods);
        methodBox.setValue(Clock.Method.Discrete);
        methodBox.setStyle("-fx-font-size: 10px");

        // Choosing an entry assigns it to the selected pin. The selection is cleared afterwards so
        // the same source can be chosen again; a later action with no selected item returns early
        // at the null check.
        selectBox.setOnAction(event -> {
            ValueSource value = selectBox.getSelectionModel().getSelectedItem();
            if (value == null) {
                return;
            }
            replace(value, false);
            // Clearing is deferred until the current action event has finished being handled.
            Platform.runLater(() -> selectBox.getSelectionModel().clearSelection());
        });
    }

    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;
        mainApp.bindPopup(nameLabel, "Chip", event -> nameSelectAll());
    }

    private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    @Override
    public Pane getPane() {
        return chipPropertyPane;
    }

    @Override
    public void install(NMChip model) {
        this.model = model;
        // The controls get the model's values before binding. Otherwise the bindings would
        // overwrite the chip's name and clocked flag with whatever the controls held.
        nameField.setText(this.model.nameProperty().get());
        clockedChipBox.setSelected(this.model.isClocked());
        recordInitialName();

        // Bind the fields to the model
        this.model.nameProperty().bind(nameField.textProperty());
        this.model.clockedProperty().bind(clockedChipBox.selectedProperty());
        wrappeeLabel.setText(this.model.getMyWrappee().getModelName());

        if (this.model.isClocked()) {
            clockPane.setVisible(true);
            bindClockParams(this.model.getClockParams());
        }

        // The select box is enabled while the pin table has focus and disabled when the table
        // loses it, unless focus is on the select box itself. It is also disabled as soon as it
        // loses focus.
        content.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!selectBox.isFocused()) {
                selectBox.setDisable(!newValue);
            }
        });
        selectBox.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                selectBox.setDisable(true);
            }
        });

        TableColumn<NMPinInput, String> pinCol = new TableColumn<>("Pin");
        pinCol.setSortable(false);
        pinCol.setCellValueFactory(new PropertyValueFactory<>("pin"));

        TableColumn<NMPinInput, String> valueCol = new TableColumn<>("Value");
        valueCol.setEditable(true);
        valueCol.setSortable(false);

        valueCol.setCellValueFactory(new PropertyValueFactory<>("valueName"));
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // A committed text edit changes only the input's value name; its value source stays as it
        // was.
        valueCol.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<NMPinInput, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<NMPinInput, String> t) {
                        (t.getTableView().getItems().get(
                                t.getTablePosition().getRow())).setValueName((t.getNewValue()));
                    }
                }
        );

        content.getColumns().setAll(pinCol, valueCol);
        modelContent = this.model.getSortedInputs();
        content.setItems(modelContent);
        // The select box is refilled for each chip, so it lists the components present at install
        // time.
        fillSelectBox();

        propertyPaneController.installProperty(this);
    }

    /**
     * Values are copied into the fields before the params are bound to them. The method is set
     * last, so if it is Discrete the listener resets delta: params with delta 0.1 and method
     * Discrete end with delta 1.0 once bound.
     */
    private void bindClockParams(NMClockParams params) {
        startField.setValue(params.getBot());
        endField.setValue(params.getTop());
        deltaField.setValue(params.getDelta());
        methodBox.setValue(params.getMethod());

        params.botProperty().bind(startField.valueProperty());
        params.topProperty().bind(endField.valueProperty());
        params.deltaProperty().bind(deltaField.valueProperty());
        params.methodProperty().bind(methodBox.valueProperty());
    }


    @Override
    public void unInstall() {
        // Nothing is installed, so there is nothing to unbind.
        if (model == null) {
            return;
        }
        super.unInstall();
        // Unbinding stops the previous chip from following these controls before they are reused
        // for another chip.
        model.nameProperty().unbind();
        model.clockedProperty().unbind();
        if (model.getClockParams() != null) {
            model.getClockParams().unbind();
        }
        clear();
    }

    public void clear() {
        nameField.setText("");
        selectBox.getItems().clear();
    }

    /**
     * replace the current selection with source.
     */
    @Override
    public void replace(ValueSource source, boolean fromSelect) {
        // With no pin selected in the table, the source is ignored.
        NMPinInput input = content.getSelectionModel().getSelectedItem();
        if (input == null) {
            return;
        }
        input.setValue(source);
        input.setValueName(source.getName());
        model.touch();
        // Redraws the rows so the new value name appears in the table.
        content.refresh();
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }


    /**
     * Components that are value sources themselves are offered directly. Pin components contribute
     * each of their output pin points instead.
     */
    private void fillSelectBox() {
        selectBox.getItems().clear();
        // add independent value sources
        for (NMComponent comp : mainApp.getComponents2()) {
            if (comp instanceof ValueSource && !valueSources.contains(comp)) {
                selectBox.getItems().add((ValueSource) comp);
            } else if (comp instanceof NMPinComponent) {
                for (PinPoint p : (List<PinPoint>) ((NMPinComponent) comp).getOutPinComps()) {
                    if (!valueSources.contains(p)) {
                        selectBox.getItems().add(p);
                    }
                }
            }
        }
    }

    @FXML
    private void handleClockedChip() {
        // Unticking only hides the pane; the clock params keep their bindings.
        clockPane.setVisible(clockedChipBox.isSelected());
        if (clockedChipBox.isSelected()) {
            NMClockParams params = model.getClockParams();
            // The first time a chip becomes clocked, a fresh params object is created and stored
            // on it.
            if (params == null) {
                params = new NMClockParams();
                model.setClockParams(params);
            }
            bindClockParams(params);
        }
    }

}
