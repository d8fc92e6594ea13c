/*
 * Edits a shared list of NMBinding globals (identifier, value, unit and a constant flag) in a
 * modal table window. New rows come from three text fields, where Enter moves from identifier to
 * value and Enter in value or unit adds the row; existing cells are edited in place and each
 * commit marks the project dirty. Selected rows are deleted after an OK on a confirmation dialog,
 * and a right click passes the first selected identifier to the current property editor. The call
 * order is constructor, initialize(ObservableList), then show(). Loading the FXML in show() runs
 * the no-argument initialize(), which attaches the table to that list.
 */
package nova.view.bindings;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.NMBinding;
import nova.view.components.util.NameFilter;
import nova.view.properties.PropertyManager;
import nova.view.properties.util.TableDDRowFactory;

public class GlobalVariableController
{
    @FXML
    private BorderPane main;
    @FXML
    private TableView<NMBinding> globalTable;

    @FXML
    private TextField globalIdent;
    @FXML
    private TextField globalValue;
    @FXML
    private TextField globalUnit;

    @FXML
    private Button addGlobal;
    @FXML
    private Button delGlobal;

    private MainApp mainApp;

    private TableColumn<NMBinding, String> identCol;

    private TableColumn<NMBinding, Boolean> constCol;

    /**
     * The caller's list; rows added or removed here change it directly, and the table shows it as
     * its items.
     */
    private ObservableList<NMBinding> globals;

    public GlobalVariableController(MainApp mainApp)
    {
        this.mainApp = mainApp;
    }

    @FXML
    private void initialize()
    {
        globalIdent.addEventFilter(KeyEvent.KEY_TYPED,
                new NameFilter(globalIdent, globalIdent.getParent()));
        // Enter on an empty identifier keeps focus in that field (deferred with runLater until the
        // event completes); any other text moves focus on to the value field.
        globalIdent.setOnAction(event -> {
            if ((globalIdent.getText() == null || globalIdent.getText().isEmpty()))
            {
                event.consume();
                Platform.runLater(() -> globalIdent.requestFocus());
            }
            else
            {
                globalValue.requestFocus();
                event.consume();
            }
        });
        // Enter in the value field triggers the same add path as clicking the Add button.
        globalValue.setOnAction(event -> {
            addGlobal.fire();
            event.consume();
        });
        globalUnit.setOnAction(event -> {
            addGlobal.fire();
            event.consume();
        });

        // Multiple selection lets one delete remove several rows; Enter and right click act only
        // on the first selected row.
        globalTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        globalTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        globalTable.setRowFactory(new TableDDRowFactory<>(globalTable));

        identCol = new TableColumn<>("Identifier");
        // PropertyValueFactory looks up the named property on NMBinding by reflection, so the
        // strings must match NMBinding's property names.
        identCol.setCellValueFactory(new PropertyValueFactory<>("ident"));
        identCol.setEditable(true);
        identCol.setSortable(false);
        identCol.setCellFactory(TextFieldTableCell.forTableColumn());
        TableColumn<NMBinding, String> valueCol = new TableColumn<>("Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueCol.setEditable(true);
        valueCol.setSortable(false);
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        TableColumn<NMBinding, String> unitCol = new TableColumn<>("Unit");
        unitCol.setCellValueFactory(new PropertyValueFactory<>("unit"));
        unitCol.setEditable(true);
        unitCol.setSortable(false);
        unitCol.setCellFactory(TextFieldTableCell.forTableColumn());

        // After each commit the selection moves on to the next row
        identCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMBinding, String>>()
        {
            @Override
            public void handle(TableColumn.CellEditEvent<NMBinding, String> event)
            {
                NMBinding item;
                int row;

                // The edited binding is looked up from the row index carried by the commit event.
                item = event.getTableView().getItems().get(event.getTablePosition().getRow());
                item.setIdent(event.getNewValue());
                mainApp.getProject().setDirty();
                // For example, a commit in row 2 selects row 3, so values can be entered row after
                // row with the keyboard.
                row = event.getTablePosition().getRow() + 1;
                globalTable.getSelectionModel().clearAndSelect(row);
                globalTable.requestFocus();
            }
        });
        valueCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMBinding, String>>()
        {
            @Override
            public void handle(TableColumn.CellEditEvent<NMBinding, String> event)
            {
                NMBinding item;
                int row;

                item = event.getTableView().getItems().get(event.getTablePosition().getRow());
                item.setValue(event.getNewValue());
                mainApp.getProject().setDirty();
                row = event.getTablePosition().getRow() + 1;
                globalTable.getSelectionModel().clearAndSelect(row);
                globalTable.requestFocus();
            }
        });
        unitCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMBinding, String>>()
        {
            @Override
            public void handle(TableColumn.CellEditEvent<NMBinding, String> event)
            {
                NMBinding item;
                int row;

                item = event.getTableView().getItems().get(event.getTablePosition().getRow());
                item.setUnit(event.getNewValue());
                row = event.getTablePosition().getRow() + 1;
                // Unit edits mark the project dirty here, as the ident and value handlers do.
                mainApp.getProject().setDirty();
                globalTable.getSelectionModel().clearAndSelect(row);
                globalTable.requestFocus();
            }
        });

        constCol = new TableColumn<>("Constant?");
        constCol.setCellFactory(column -> new CheckBoxTableCell<>());
        // The cell's checkbox is bound to the binding's own constProperty, and the listener also
        // forwards every change to setConst.
        constCol.setCellValueFactory(features -> {
            NMBinding binding;
            BooleanProperty constProperty;

            binding = features.getValue();
            constProperty = binding.constProperty();
            constProperty.addListener((observable, oldValue, newValue) -> binding.setConst(newValue));
            return constProperty;
        });

        // Enter starts editing the value of the first selected row
        globalTable.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            List<Integer> selected;

            if (event.getCode() == KeyCode.ENTER)
            {
                // Only the first selected index is edited, always in the value column; the event
                // is consumed whether or not anything is selected.
                if (!(selected = globalTable.getSelectionModel().getSelectedIndices()).isEmpty())
                    globalTable.edit(selected.get(0), valueCol);
                event.consume();
            }
        });

        globalTable.getColumns().setAll(identCol, valueCol, unitCol, constCol);
        // Runs while the FXML loads, so globals must already be set by initialize(ObservableList)
        // at this point.
        globalTable.setItems(globals);

        addGlobal.addEventHandler(ActionEvent.ACTION, event -> addMe());
        delGlobal.addEventHandler(ActionEvent.ACTION,
                event -> deleteMe(globalTable.getSelectionModel().getSelectedItems()));
        // Right click inserts the selected identifier into the current property editor
        globalTable.setOnMouseClicked(event -> {
            List<NMBinding> selected;
            PropertyManager manager;
            String insertion;

            if (event.getButton().equals(MouseButton.SECONDARY))
            {
                selected = globalTable.getSelectionModel().getSelectedItems();
                if (selected.size() > 0)
                {
                    // The identifier of the first selected row is the text handed to the property
                    // editor's replace.
                    insertion = String.format("%s", selected.get(0).getIdent());
                    manager = mainApp.getPropertyPane().getCurrent();
                    // When no property editor is current, nothing is inserted, yet the selection
                    // is still cleared below.
                    if (manager != null) manager.replace(insertion);
                }
                globalTable.getSelectionModel().clearSelection();
            }
        });
    }

    public void initialize(ObservableList<NMBinding> globals)
    {
        this.globals = globals;
    }

    /**
     * Reads the three fields and appends a new binding; nothing is checked against the existing
     * rows, so an identifier already in the list is added as another row.
     */
    private void addMe()
    {
        String ident;
        String value;
        String unit;
        NMBinding binding;

        ident = globalIdent.getText();
        value = globalValue.getText();
        unit = globalUnit.getText();

        // A missing identifier aborts without clearing the fields, so the user can correct the
        // entry.
        if (ident == null || ident.length() == 0) return;
        // A blank value defaults to "0.0": identifier "g", empty value and unit "m" add
        // NMBinding("g", "0.0", "m"); the unit is passed through as typed.
        if (value == null || value.length() == 0) value = "0.0";

        binding = new NMBinding(ident, value, unit);
        globals.add(binding);

        globalIdent.clear();
        globalValue.clear();
        globalUnit.clear();
        Platform.runLater(() -> globalIdent.requestFocus());
    }

    private void deleteMe(ObservableList<NMBinding> items)
    {
        Vector<NMBinding> deleted;
        Alert warn;
        Stage dialog;
        Optional<ButtonType> response;

        if (items.size() == 0) return;

        // The selection is copied first because the selected-items list is live and changes as
        // rows leave the table, so removeAll works from a fixed set of the rows chosen when Delete
        // was pressed.
        deleted = new Vector<>();
        deleted.addAll(items);

        warn = new Alert(Alert.AlertType.CONFIRMATION);
        warn.setTitle("Warning");
        warn.setHeaderText("Delete Constants(s)");
        warn.setContentText("OK to delete these items?");

        // The alert's window is raised above all others so the confirmation is not hidden behind
        // this window.
        dialog = (Stage) warn.getDialogPane().getScene().getWindow();
        dialog.setAlwaysOnTop(true);

        response = warn.showAndWait();
        // Only an explicit OK removes the rows; Cancel or closing the dialog leaves the list
        // unchanged, and the selection is cleared either way.
        if (response.isPresent() && response.get() == ButtonType.OK) globals.removeAll(deleted);

        globalTable.getSelectionModel().clearSelection();
    }

    /**
     * Detaches the table from the list without altering the list itself.
     */
    public void clear()
    {
        globalTable.setItems(null);
    }

    /**
     * Clears any earlier selection, selects the given binding and scrolls it into view.
     */
    public void display(NMBinding binding)
    {
        globalTable.getSelectionModel().clearSelection();
        globalTable.getSelectionModel().select(binding);
        globalTable.scrollTo(binding);
    }

    public void show()
    {
        FXMLLoader loader;
        Stage stage;

        // Each call loads the layout anew with this object as its controller, so the @FXML fields
        // are rebound to fresh controls and a new stage.
        loader = new FXMLLoader(getClass().getResource("GlobalVariable.fxml"));
        loader.setController(this);
        try { loader.load(); } catch (IOException ex) { throw new RuntimeException(ex); }

        globalTable.setItems(globals);

        stage = new Stage();
        stage.setTitle("Global Variables/Constants");
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(mainApp.getPrimaryStage());
        stage.setResizable(false);

        stage.setScene(new Scene(main));
        stage.show();
    }
}
