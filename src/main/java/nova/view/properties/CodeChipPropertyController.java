/*
 * Shows and edits a code chip's properties: its name, the model it wraps, and the value source
 * bound to each input pin. install fills the name field, then binds the chip's name to it and
 * builds a two-column table over the chip's inputs. replace writes a source into the pin selected
 * in that table, and unInstall unbinds the name and empties the labels. The method box is set up
 * so that choosing Discrete fixes delta at 1.0, but install binds no clock fields to the chip.
 */
package nova.view.properties;

import MIRITO.Clock;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import nova.MainApp;
import nova.model.components.NMCodeChip;
import nova.model.components.NMPinInput;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.components.util.ValueSource;

public class CodeChipPropertyController extends PropertyController<NMCodeChip> {

    @FXML
    private BorderPane chipPropertyPane;
    @FXML
    private TextField nameField;
    @FXML
    private Label nameLabel;
    @FXML
    private Label modelLabel;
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

    /**
     * Rows shown in the pin table, taken unsorted from the chip's inputs at install.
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
    }

    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;
        mainApp.bindPopup(nameLabel, "Table", event -> nameSelectAll());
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
    public void install(NMCodeChip model) {
        this.model = model;
        // The name is copied into the field before binding, or the binding would replace the
        // chip's name with the field's old text.
        nameField.setText(this.model.nameProperty().get());
        modelLabel.setText(this.model.getMyWrappee().getModelName());
        recordInitialName();

        // Bind the fields to the model
        this.model.nameProperty().bind(nameField.textProperty());


        TableColumn<NMPinInput, String> pinCol = new TableColumn<>("Pin");
        pinCol.setSortable(false);
        pinCol.setCellValueFactory(new PropertyValueFactory<>("pin"));

        TableColumn<NMPinInput, String> valueCol = new TableColumn<>("Value");
        valueCol.setEditable(true);
        valueCol.setSortable(false);

        valueCol.setCellValueFactory(new PropertyValueFactory<>("valueName"));
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // A committed edit stores only the typed value name and leaves the input's value source
        // unchanged.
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
        modelContent = this.model.getInputs();
        content.setItems(modelContent);

        // Registration happens last, once every control shows this chip.
        propertyPaneController.installProperty(this);
    }


    @Override
    public void unInstall() {
        // Returns early when no chip has been installed.
        if (model == null) {
            return;
        }
        super.unInstall();
        // Unbinding frees the name field for the next chip without renaming this one.
        model.nameProperty().unbind();
        clear();
    }

    public void clear() {
        nameField.setText("");
        modelLabel.setText("");
    }

    /**
     * replace the current selection with source.
     */
    @Override
    public void replace(ValueSource source, boolean fromSelect) {
        // Without a selected pin row there is no target, so the call does nothing.
        NMPinInput input = content.getSelectionModel().getSelectedItem();
        if (input == null) {
            return;
        }
        input.setValue(source);
        input.setValueName(source.getName());
        // The chip is marked as changed, and the rows are redrawn so the new value name shows.
        model.touch();
        content.refresh();
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }
}
