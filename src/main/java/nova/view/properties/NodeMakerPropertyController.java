/*
 * Backs the property pane for an NMNodeMaker model. initialize prepares the controls when the FXML
 * loads. init then supplies the pane controller and MainApp, and it must run before install,
 * because install ends by calling propertyPaneController.installProperty. install copies each
 * model value into its control and then binds the model property to that control, so later edits
 * flow one way, from the controls into the model. The pin tables show the model's own pin lists,
 * and the three count spinners size the variable tab windows. unInstall unbinds everything. The
 * initialize and display buttons build a connector script and open a network display dialog.
 */
package nova.view.properties;

import java.io.IOException;
import java.util.List;
import java.util.function.BiFunction;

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
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.NMMacro;
import nova.model.components.NMNetViewer;
import nova.model.components.NMNodeMaker;
import nova.view.PropertyPaneController;
import nova.view.components.util.NameFilter;
import nova.view.components.util.ValueSource;
import nova.view.properties.util.NetworkInit;
import nova.view.properties.util.TableDDRowFactory;
import nova.view.util.codemirror.CodeEditor;

/**
 * Controller for the CellMatrixProperty table.
 *
 */
public class NodeMakerPropertyController extends MacroPropertyController<NMNodeMaker> {
    /**
     * Root of the loaded layout, which getPane returns.
     */
    @FXML
    private VBox cellMakerPropertyPane;
    @FXML
    private TextField nameField;
    @FXML
    private Label nameLabel;

    @FXML
    private BorderPane inputMain;
    @FXML
    private BorderPane outputMain;
    @FXML
    private StackPane connectorPane;
    @FXML
    private TableView<NMMacro.MacroPin> inputTable;
    @FXML
    private TableView<NMMacro.MacroPin> outputTable;

    @FXML
    private Button addInput;
    @FXML
    private Button delInput;
    @FXML
    private Button addOutput;
    @FXML
    private Button delOutput;

    @FXML
    private TextField inputIdent;
    @FXML
    private TextField inputValue;
    @FXML
    private TextField outputIdent;
    @FXML
    private TextField outputValue;

    @FXML
    private CheckBox inclDisplayBox;
    @FXML
    private Button configDisplayBut;
    @FXML
    private Button initBut;

    @FXML
    private Spinner<Integer> countSpin;

    @FXML
    private Spinner<Integer> discCountSpin;
    @FXML
    private Spinner<Integer> contsCountSpin;
    @FXML
    private Spinner<Integer> termCountSpin;

    @FXML
    private TabPane discPane;
    @FXML
    private TabPane contsPane;
    @FXML
    private TabPane termPane;

    @FXML
    private SplitPane mainSplit;

    /**
     * Set by init; install fails until init has stored it.
     */
    private PropertyPaneController propertyPaneController;
    /**
     * Created with the controller and added to connectorPane in initialize; install binds the
     * model's connector property to its text.
     */
    private CodeEditor connectorArea = new CodeEditor();
    /**
     * These hold the lists of the model installed last; the spinner listeners pass them to the
     * inherited fix helpers.
     */
    private ObservableList<NMMacro.MacDisc> discs;
    private ObservableList<NMMacro.MacCont> conts;
    private ObservableList<NMMacro.MacTerm> terms;

    /**
     * Replaced on each install, each built around the value factory of its count spinner.
     */
    private DiscVarWins discWins;
    private ContVarWins contWins;
    private ContTermWins termWins;

    /**
     * Builds the action listener for an identifier field: once a name has
     * been entered, focus moves on to the matching value field.
     */
    BiFunction<TextField, TextField, EventHandler<ActionEvent>> identListener = (identField, valueField) -> (event) -> {
            // With an empty or null name the event is consumed and focus stays here, so the name
            // must be typed before moving on.
            if (identField.getText() == null || identField.getText().isEmpty()) {
                event.consume();
                return;
            }
            // Go to 'value' field, don't finish yet!
            valueField.requestFocus();
            event.consume();
    };

    @FXML
    @Override
    protected void initialize() {
        // Runs the superclass setup before this class adds its own controls and listeners.
        super.initialize();

        connectorPane.getChildren().add(connectorArea);

        // Typed keys in the input identifier go through a NameFilter before they reach the field.
        inputIdent.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(inputIdent, inputIdent.getParent()));
        inputIdent.setOnAction(identListener.apply(inputIdent, inputValue));
        outputIdent.setOnAction(identListener.apply(outputIdent, outputValue));
        // Enter in a value field fires the matching add button, so adding by keyboard takes the
        // same route as a click.
        inputValue.setOnAction((event) -> {
             addInput.fire();
             event.consume();
        });
        outputValue.setOnAction((event) -> {
             addOutput.fire();
             event.consume();
        });
        nameLabel.setLabelFor(nameField);

        // Setup spinners
        SpinnerValueFactory.IntegerSpinnerValueFactory countFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1);
        SpinnerValueFactory.IntegerSpinnerValueFactory discFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 2000, 0);
        SpinnerValueFactory.IntegerSpinnerValueFactory contsFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 2000, 0);
        SpinnerValueFactory.IntegerSpinnerValueFactory termFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 2000, 0);
        // Set value factories for each
        countSpin.setValueFactory(countFactory);
        discCountSpin.setValueFactory(discFactory);
        contsCountSpin.setValueFactory(contsFactory);
        termCountSpin.setValueFactory(termFactory);

        // if display not selected, can't set config params
        configDisplayBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());
        initBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());

        buildTable(inputTable, "Input");
        buildTable(outputTable, "Output");

        // These fire on every value change, including the setValue calls in install; install also
        // calls each fix method itself once the windows exist.
        discCountSpin.valueProperty().addListener((observable, oldValue, newValue) -> fixDiscs());
        contsCountSpin.valueProperty().addListener((observable, oldValue, newValue) -> fixConts());
        termCountSpin.valueProperty().addListener((observable, oldValue, newValue) -> fixTerms());

    }

    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;
        connectorArea.setMainApp(mainApp);
        // Clicking the popup for the name label selects all the name text and focuses the field.
        mainApp.bindPopup(nameLabel, "CellMatrix", (event) -> {
            nameSelectAll();
        });
    }

    private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    @Override
    public Pane getPane() {
        return cellMakerPropertyPane;
    }

    /**
     * Installs the given model in this property pane and binds its
     * properties to the controls.
     */
    @Override
    public void install(NMNodeMaker model) {
        // The text is set before binding because the binding makes the model follow the field; in
        // the reverse order the field's old text would overwrite the model's name.
        this.model = model;
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();
        this.model.nameProperty().bind(nameField.textProperty());

        // Set initial value on the spinner
        countSpin.getValueFactory().setValue(this.model.getCount());
        this.model.countProperty().bind(countSpin.getValueFactory().valueProperty());

        inclDisplayBox.setSelected(this.model.isInclDisplay());
        this.model.inclDisplayProperty().bind(inclDisplayBox.selectedProperty());

        connectorArea.setText(this.model.getConnector()); // CodeEditor specific
        this.model.connectorProperty().bind(connectorArea.textProperty());

        // The tables show the model's lists themselves, so adding to or removing from those lists
        // shows up in the tables at once.
        inputTable.setItems(this.model.getInpins());
        outputTable.setItems(this.model.getOutpins());

        // Configure Spinners to correct values.
        // Add observable lists from our new macro to controllers field.
        discs = this.model.getDiscVars();
        conts = this.model.getContVars();
        terms = this.model.getContTerms();
        discCountSpin.getValueFactory().setValue(discs.size());
        contsCountSpin.getValueFactory().setValue(conts.size());
        termCountSpin.getValueFactory().setValue(terms.size());

        // Each window set is built, given its tab pane and model, and then synced so the tabs
        // match the spinner count.
        discWins = new DiscVarWins(discCountSpin.getValueFactory());
        discWins.initData(discPane, this.model);
        fixDiscs();

        contWins = new ContVarWins(contsCountSpin.getValueFactory());
        contWins.initData(contsPane, this.model);
        fixConts();

        termWins = new ContTermWins(termCountSpin.getValueFactory());
        termWins.initData(termPane, this.model);
        fixTerms();

        // Registers the pane only after all bindings are in place.
        propertyPaneController.installProperty(this);
    }

    /**
     * Unbinds the installed model from this property pane.
     */
    @Override
    public void unInstall() {
        // Nothing is installed, so there is nothing to unbind.
        if (model == null) {
            return;
        }
        super.unInstall();
        // Unbind properties!
        model.nameProperty().unbind();
        model.inclDisplayProperty().unbind();
        model.initializerProperty().unbind();
        model.connectorProperty().unbind();
        model.countProperty().unbind();
        // Uninstall the variable windows
        discWins.unInstall();
        contWins.unInstall();
        termWins.unInstall();
        // Clearing comes after unbinding; done earlier, it would blank the name of the model being
        // removed.
        clear();
    }

    /**
     * Clear all data from property panel.
     */
    public void clear() {
        // Only the name is cleared; the other controls keep their values until the next install
        // overwrites them.
        nameField.setText("");
    }

    @FXML
    private void handleUndoRedo(Event event) {
    }

    /**
     * Add and remove buttons for both sets ports.
     * Add button, uses some user-entered text as the variable name,
     * delete button, deletes chosen table rows.
     */
    @FXML
    private void handleAddDelBut(Event event) {
        // Dispatches on the button's id, which must be one of the four cases; any other id does
        // nothing.
        Button b = (Button) event.getSource();
        switch (b.getId()) {
            case "addInput":
                addMe(inputIdent, inputValue, model.getInpins(), inputTable);
                break;
            case "addOutput":
                addMe(outputIdent, outputValue, model.getOutpins(), outputTable);
                break;
            case "delInput":
                // Passes every selected row, because the tables allow multiple selection.
                deleteMe(inputTable.getSelectionModel().getSelectedItems(), model.getInpins(), inputTable);
                break;
            case "delOutput":
                deleteMe(outputTable.getSelectionModel().getSelectedItems(), model.getOutpins(), outputTable);
                break;
        }
    }

    /**
     * Replaces the value of the selected input pin with the source's name.
     */
    @Override
    public void replace(ValueSource dest, boolean append) {
        // In multiple selection mode this is the last selected row; with no selection the call
        // returns without change.
        NMMacro.MacroPin s = inputTable.getSelectionModel().getSelectedItem();
        if (s == null) {
            return;
        }
        // After the value changes the pins are rebuilt and the model is marked as touched; the
        // refresh redraws the table with the new value.
        s.setMpValue(dest.getName());
        model.rebuildPins();
        model.touch();
        inputTable.refresh();
    }

    private void buildTable(TableView<NMMacro.MacroPin> table, String prompt) {
        // Multiple selection lets one delete remove several pins.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // DragNDrop of table rows
        table.setRowFactory(new TableDDRowFactory<>(table));

        // Table column names
        TableColumn<NMMacro.MacroPin, String> name = new TableColumn<>(prompt);
        // Reads the pin's mpName property by reflection, so MacroPin must expose it under that
        // name.
        name.setCellValueFactory(new PropertyValueFactory<>("mpName"));
        name.setEditable(true);
        name.setSortable(false);
        name.setCellFactory(TextFieldTableCell.<NMMacro.MacroPin>forTableColumn());
        // Table column values
        TableColumn<NMMacro.MacroPin, String> value = new TableColumn<>("Value");
        value.setCellValueFactory(new PropertyValueFactory<>("mpValue"));
        value.setEditable(true);
        value.setSortable(false);
        value.setCellFactory(TextFieldTableCell.<NMMacro.MacroPin>forTableColumn());

        // On commit, store the new name and select the next row.
        name.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMMacro.MacroPin, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<NMMacro.MacroPin, String> event) {
                event.getTableView().getItems()
                        .get(event.getTablePosition().getRow())
                        .setMpName(event.getNewValue());
                model.rebuildPins();
                model.touch();

                int row = event.getTablePosition().getRow() + 1;
                table.getSelectionModel().clearAndSelect(row);
                table.requestFocus();
            }
        });

        // as above
        value.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMMacro.MacroPin, String>>() {
            // Works like the name commit, but writes mpValue.
            @Override
            public void handle(TableColumn.CellEditEvent<NMMacro.MacroPin, String> event) {
                event.getTableView().getItems()
                        .get(event.getTablePosition().getRow())
                        .setMpValue(event.getNewValue());
                model.rebuildPins();
                model.touch();

                int row = event.getTablePosition().getRow() + 1;
                table.getSelectionModel().clearAndSelect(row);
                table.requestFocus();
            }
        });

        // Enter key press in input or output tables, brings up edit state
        table.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                List<Integer> rows = table.getSelectionModel().getSelectedIndices();
                if (!rows.isEmpty()) {
                    table.edit(rows.get(0), value);
                }
                event.consume();
            }
        });
        // Replaces any columns from the layout with these two, in this order.
        table.getColumns().setAll(name, value);
    }

    /**
     * Takes an ad hoc graph of connectivity links.
     * We build an incidence matrix and set this as the Connector JavaScript.
     */
    @FXML
    private void handleInitialize() {
        // The map is created only when needed, before NetworkInit reads it.
        if (model.getMap() == null) {
            model.createMap();
        }
        // The values used below are read from the model's map after show returns.
        NetworkInit netInit = new NetworkInit(model);
        netInit.show();

        // Note the check function designed to trap NaN in the incidence matrix.
        int count = model.getMap().getInitString().split(",").length;
        NMNetViewer viewer = model.getNetViewer();
        // The viewer grid has as many columns as the map's grid density, with square cells of
        // NetworkInit.SIZE divided by that density.
        viewer.setNumColumns(model.getMap().getGridDensity());

        viewer.setColSize(new Double(NetworkInit.SIZE / model.getMap().getGridDensity()));
        viewer.setRowSize(viewer.getColSize());
        // The script is a function of (i, j) that returns 0 on the diagonal and for indices at or
        // above nodeSize; otherwise it returns link[i][j], with NaN mapped to 0. nodeSize is the
        // count and link is the matrix text from connectMatrix.
        connectorArea.setText(String.format("(function() {\n  var nodeSize = %d;\n"
                + "  var link = %s;\n"
                + "  var check = function(x){return (isNaN(x)) ? 0 : x;};\n"
                + "  return function(i, j) {\n"
                + "    if (i == j || i >= nodeSize || j >= nodeSize) return 0;\n"
                + "    return check(link[i][j]);\n  }\n})()", count, netInit.connectMatrix(model.getMap().getInitString())));

        // Math.max keeps the node count at the spinner's minimum of 1.
        countSpin.getValueFactory().setValue(Math.max(1, count));

    }

    /**
     * Opens the dialog that configures the network display.
     */
    @FXML
    private void handleFormatDisplay() {
        AnchorPane pane;
        NetViewerPropertyController controller;
        try {
            final FXMLLoader loader = new FXMLLoader();
            // The layout is loaded from a file beside this class; if it cannot be read, the stack
            // trace is printed and no dialog opens.
            loader.setLocation(getClass().getResource("NetViewerProperty.fxml"));
            pane = (AnchorPane) loader.load();
            controller = (NetViewerPropertyController) loader.getController();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Key presses that reach the dialog pane are consumed there.
        pane.setOnKeyPressed(e -> e.consume()); // swallow key press events.
        final Stage dialogStage = new Stage();
        dialogStage.setTitle("Configure NodeNetwork Display");
        // The dialog is window-modal to the primary stage, and showAndWait blocks until the dialog
        // closes.
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(mainApp.getPrimaryStage());
        dialogStage.setResizable(false);
        dialogStage.setScene(new Scene(pane));
        controller.initData(model, dialogStage);
        dialogStage.showAndWait();
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }

    /**
     * These pass this controller's spinner, list, windows, tab pane and model to the inherited fix
     * helpers.
     */
    private void fixDiscs() {
        fixDiscsX(discCountSpin, discs, discWins, discPane, model);
    }

    private void fixConts() {
        fixContsX(contsCountSpin, conts, contWins, contsPane, model);
    }

    private void fixTerms() {
        fixTermsX(termCountSpin, terms, termWins, termPane, model);
    }

}
