/*
 * Edits a node network model in a property pane. The pane wires its controls in initialize, and
 * init must run before install because install uses the stored pane controller and main app.
 * install copies each model value into its control and then binds the model property to that
 * control, so edits flow one way from the UI into the model until unInstall unbinds them. The pin
 * table edits the model's input list, and picking an entry in selectBox assigns it to the selected
 * row through replace. handleInitialize runs a network setup dialog and derives the viewer grid, a
 * JavaScript connector function and the node count from the map it fills.
 */
package nova.view.properties;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMNetViewer;
import nova.model.components.NMNodeNetwork;
import nova.model.components.NMPinComponent;
import nova.model.components.NMPinInput;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.properties.util.NetworkInit;
import nova.view.util.codemirror.CodeEditor;

public class NodeNetworkPropertyController extends PropertyController<NMNodeNetwork> {

    @FXML
    private VBox cellMatrixPropertyPane;

    @FXML
    private TextField nameField;
    @FXML
    private Label nameLabel;

    @FXML
    private TableView<NMPinInput> content;
    
    @FXML
    private StackPane initPane;
    
    @FXML
    private StackPane connectorPane;
    
    
    @FXML
    private Spinner<Integer> countSpin;
    
    @FXML
    private CheckBox inclDisplayBox;
    
    @FXML
    private Button configDisplayBut, initBut;
    
    @FXML
    private ComboBox<ValueSource> selectBox;
    
    /**
     * Each editor is created with the controller and placed in its stack pane by initialize;
     * install loads the model's initializer and connector text into them.
     */
    private CodeEditor initArea = new CodeEditor();
    private CodeEditor connectorArea = new CodeEditor();

    
    private PropertyPaneController propertyPaneController;

    @FXML
    @Override
    protected void initialize() {

        super.initialize();

        nameLabel.setLabelFor(nameField);
        
        initPane.getChildren().add(initArea);
        connectorPane.getChildren().add(connectorArea);

        
        // Spinner range is 1 to 1000 and starts at 1; install binds the model count to this
        // factory's value.
        SpinnerValueFactory.IntegerSpinnerValueFactory factory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1);
        countSpin.setValueFactory(factory);
        
        // The display-configure and initialize buttons are usable only while the include-display
        // box is checked.
        configDisplayBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());
        initBut.disableProperty().bind(inclDisplayBox.selectedProperty().not());
    
        // Clearing the selection fires this handler again with no selected item, which the null
        // check below ignores.
        selectBox.setOnAction(e -> {
            ValueSource selected;
            if ((selected = selectBox.getSelectionModel().getSelectedItem()) == null)
            {
                return;
            }
            replace(selected, false);
            // Clearing is deferred until the current event has been handled, and it lets the same
            // source be picked again.
            Platform.runLater(() -> selectBox.getSelectionModel().clearSelection());
        });
        
        
        // Set the columns in the TableView
        TableColumn pinColumn, valueColumn;
        (pinColumn = new TableColumn("Pin")).setSortable(false);
        pinColumn.setCellValueFactory(new PropertyValueFactory<NMPinInput, String>("pin"));

        (valueColumn = new TableColumn("Value")).setEditable(true);
        valueColumn.setSortable(false);
        // data provider
        valueColumn.setCellValueFactory(new PropertyValueFactory<NMPinInput, String>("valueName"));
        // cell type
        valueColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // edit event handler
        valueColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMPinInput, String>>() {

            @Override
            public void handle(TableColumn.CellEditEvent<NMPinInput, String> t) 
            {
                // Only the typed display name is stored; the row's value source stays the same
                // until replace assigns a new one.
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setValueName(t.getNewValue());          
            }
        });

        content.getColumns().setAll(pinColumn, valueColumn);

    }

    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {

        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;
        
        initArea.setMainApp(mainApp);
        connectorArea.setMainApp(mainApp);

        
        // Activating the popup on the name label selects all of the name text and focuses the
        // field, ready for typing.
        mainApp.bindPopup(nameLabel, "NodeNetwork", event ->  nameSelectAll());
    }
    
    
    private void nameSelectAll()
    {
        nameField.selectAll();
        nameField.requestFocus();
    }
    
    

    @Override
    public Pane getPane() {
        return cellMatrixPropertyPane;
    }

    @Override
    public void install(NMNodeNetwork model) {

        // activate the model and set the fields
        this.model = model;

        // The text is set before binding; binding first would overwrite the model name with
        // whatever the field held.
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();
        // bind the properties
        this.model.nameProperty().bind(nameField.textProperty());


        // The spinner value is set before binding for the same reason, so the model's count
        // survives the install.
        countSpin.getValueFactory().setValue(this.model.getCount());
        this.model.countProperty().bind(countSpin.getValueFactory().valueProperty());
        
        
        initArea.setText(this.model.getInitializer());
        this.model.initializerProperty().bind(initArea.textProperty());
        
        connectorArea.setText(this.model.getConnector());
        this.model.connectorProperty().bind(connectorArea.textProperty());
        
        inclDisplayBox.setSelected(this.model.isInclDisplay());
        this.model.inclDisplayProperty().bind(inclDisplayBox.selectedProperty());
        
        
        

        // synchronize select box enabled with focus
        content.focusedProperty().addListener((ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) -> {
            if (!selectBox.isFocused())                 // ignore focus on selectBox itself
                selectBox.setDisable(!newValue);        // table has focus ==> box is enabled
        });

        // Once focus leaves selectBox it is disabled again until the table regains focus.
        selectBox.focusedProperty().addListener((ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) -> {
            if (!newValue)                              // select box lost focus
                selectBox.setDisable(true);             // ==> no longer enabled
        });

        // The table shows the model's own input list, so edits and replacements change the model's
        // inputs directly.
        content.setItems(this.model.getInputs());

        // Sources are gathered when the model is installed, not each time the box opens.
        fillSelectBox();
        

        // Registering comes last so the pane is shown only after every control holds the model's
        // values.
        propertyPaneController.installProperty(this);
    }

    @Override
    public void unInstall() {

        // Without an installed model there are no bindings to remove, so the call does nothing.
        if (model == null) 
        {
            return;
        }

        super.unInstall();
        model.nameProperty().unbind();
        model.countProperty().unbind();
        model.inclDisplayProperty().unbind();
        model.initializerProperty().unbind();
        // All bindings are removed before clear; clearing first would push an empty name into the
        // model.
        model.connectorProperty().unbind();


        clear();
    }

    public void clear() 
    {
        nameField.setText("");
        selectBox.getItems().clear();
    }

    @FXML
    private void handleUndoRedo(Event e) 
    {
        // Each undo and redo button shares this handler and is matched by its fx:id; an unknown id
        // does nothing.
        String doID = ((Button)e.getSource()).getId();
        
        switch (doID) 
        {
            case "initUndoBut": 
                initArea.undo();
                break;
            case "initRedoBut": 
                initArea.redo();
                break;
            case "connectorUndoBut": 
                connectorArea.undo();
                break;
            case "connectorRedoBut": 
                connectorArea.redo();
                break;
        }
    }

    @Override
    public void replace(ValueSource valueSource, boolean forceUpdate) {

        NMPinInput input;

        // Without a selected pin row there is nowhere to put the source, so the choice is dropped.
        if ((input = content.getSelectionModel().getSelectedItem()) == null) {
            return;
        }

        input.setValue(valueSource);
        // The display name is copied from the source, replacing any name typed into the Value
        // column.
        input.setValueName(valueSource.getName());
        
        model.touch();


        // refresh so the table shows the new value
        content.refresh();


    }

    


    /**
     * Fills selectBox with all ValueSource components and with the output
     * pins of all pin components.
     */
    private void fillSelectBox() 
    {
        // Clearing first keeps repeated installs from adding duplicate entries.
        selectBox.getItems().clear();
        
        // populate its items from other ValueSource model components
        for (NMComponent comp : mainApp.getComponents2()) 
        {
            NMComponent component;
            
            // A component that is itself a ValueSource is listed as one entry, and its output pins
            // are not added.
            if ((component = comp) instanceof ValueSource) 
            {
                selectBox.getItems().add((ValueSource) component);
            } 
            else if (component instanceof NMPinComponent) 
            {
                // iterate over its outputs
                for (PinPoint pinComp : (List<PinPoint>) ((NMPinComponent) component).getOutPinComps()) 
                {
                    selectBox.getItems().add(pinComp);
                }
            }
        }
    }

    
    @FXML
    private void handleFormatDisplay()
    {
        // Load the fxml file and create a new stage for the popup dialog.
        FXMLLoader loader;
        AnchorPane page;
        NetViewerPropertyController formController;

        try 
        {
            // load the fxml file and create a new stage for the popup dialog
            (loader = new FXMLLoader()).setLocation(getClass().getResource("NetViewerProperty.fxml"));
            page = (AnchorPane) loader.load();
            formController = ((NetViewerPropertyController) loader.getController());
        } catch (IOException e) 
        {
            e.printStackTrace();
            return;
        }

        // Every key press on the dialog page is consumed there, so it does not propagate past the
        // page.
        page.setOnKeyPressed(e ->
        {
            e.consume();
        });

        // create the dialog stage
        Stage dialogStage;
        (dialogStage = new Stage()).setTitle("Configure NodeNetwork Display");
        // The dialog is modal to the primary stage, and showAndWait blocks until the user closes
        // it.
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(mainApp.getPrimaryStage());
        dialogStage.setResizable(false);
        Scene scene = new Scene(page);
        dialogStage.setScene(scene);

        // assign the dialog stage to the controller
        formController.initData(model, dialogStage);

        // show the dialog and wait until the user closes it
        dialogStage.showAndWait();
    }
    @FXML
    private void handleInitialize()
    {
        // The map is created on first use, so the dialog always gets a map to fill.
        if (model.getMap() == null)
        {
            model.createMap();
        }
        NetworkInit networkInit = new NetworkInit(model);
        networkInit.show();
        
        // The node count is the number of comma-separated entries in the map's init string, so
        // "a,b,c" gives 3.
        int size = model.getMap().getInitString().split(",").length;
        
        NMNetViewer netViewer = this.model.getNetViewer();
        
        // The viewer grid gets one column per unit of grid density, with each column
        // NetworkInit.SIZE divided by that density.
        netViewer.setNumColumns(model.getMap().getGridDensity());
        
        netViewer.setColSize(new Double(NetworkInit.SIZE / model.getMap().getGridDensity()));
        // Rows take the column size, so the grid cells are square.
        netViewer.setRowSize(netViewer.getColSize());
        
        
        
        
        // The generated script returns a function of (i, j) that gives 0 for i == j, for an index
        // at or beyond nodeSize, or for a NaN entry, and link[i][j] otherwise. The link matrix is
        // spliced in as source text from connectMatrix, and because the model's connector is bound
        // to this editor, the script reaches the model.
        connectorArea.setText(String.format(
                "(function() {\n" +
                "  var nodeSize = %d;\n" +
                "  var link = %s;\n" +
                "  var check = function(x){return (isNaN(x)) ? 0 : x;};\n" +
                "  return function(i, j) {\n" +
                "    if (i == j || i >= nodeSize || j >= nodeSize) return 0;\n" +
                "    return check(link[i][j]);\n" +
                "  }\n" +
                "})()",
                model.getMap().getInitString().split(",").length,
                networkInit.connectMatrix(model.getMap().getInitString())));
        
        // The count never goes below 1, matching the spinner minimum, and reaches the model
        // through the count binding.
        countSpin.getValueFactory().setValue(Math.max(1, size));
    }

    
    @Override
    public TextField getNameField() 
    {
        return nameField;
    }

}
