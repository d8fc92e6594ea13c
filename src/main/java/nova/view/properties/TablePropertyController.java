/*
 * Edits one or more table components through a JavaFX form. For a single table, install copies the
 * model's values into the controls and then binds the model's properties to them, and unInstall
 * undoes those bindings before clear resets the form. For several tables, multiInstall collects
 * each table's properties into arrays and passes them to the inherited multiSetup helper with a
 * default and a setter for the matching control. Rows are added while the add toggle is on:
 * setAdding fills selectBox with sources not yet listed, and picking one calls replace.
 * valueSources mirrors the values already in the rows so they are not offered again.
 */
package nova.view.properties;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import nova.MainApp;
import nova.model.components.NMChip;
import nova.model.components.NMComponent;
import nova.model.components.NMTable;
import nova.model.components.NMTable.NMTableRow;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.components.util.PinPoint;
import nova.view.components.util.ValueSource;
import nova.view.properties.util.TableDDRowFactory;

public class TablePropertyController extends IOPropertyController<NMTable> {

    private PropertyPaneController propertyPaneController;

    @FXML
    private BorderPane tablePropertyPane;
    @FXML
    private GridPane main;

    @FXML
    private Label nameLabel;
    @FXML
    private TextField nameField;
    @FXML
    private Label captionLabel;
    @FXML
    private TextField captionField;
    @FXML
    private TableView<NMTableRow> content;
    @FXML
    private Label plotLabel;
    @FXML
    private ToggleButton addCLBut;
    @FXML
    private Button delCLBut;

    @FXML
    private NumberField plotFreq;
    @FXML
    private NumberField plotInterval;

    @FXML
    private ComboBox<ValueSource> selectBox;

    @FXML
    private HBox arrayBox;
    @FXML
    private CheckBox arrayInputBox;
    @FXML
    private Spinner<Integer> dimSpin;

    @FXML
    private TextArea commentArea;

    @FXML
    private CheckBox pinBox;

    @FXML
    private RadioButton completeBut;
    @FXML
    private RadioButton continuousBut;

    @FXML
    private ToggleGroup plotToggle;

    /**
     * Gate for replace: sources are only turned into rows while this is true, and it changes only
     * through setAdding.
     */
    private Boolean adding = false;
    /**
     * The model's own inputs list, shown directly by the table view, so adding or removing rows
     * here changes the model.
     */
    private ObservableList<NMTableRow> modelContent;

    /**
     * One entry per installed table, indexed like the models array, kept so unInstall can unbind
     * each table's properties.
     */
    private IntegerProperty[] plotFreqProps;
    private IntegerProperty[] plotIntervalProps;
    private BooleanProperty[] pinnedProps;
    private BooleanProperty[] arrayInputProps;
    private IntegerProperty[] dimProps;
    private BooleanProperty[] contProps;
    private StringProperty[] commentProps;

    /**
     * Intermediate properties that follow a control, giving multiSetup a single property to
     * observe per field.
     */
    private BooleanProperty contProperty = new SimpleBooleanProperty();
    private IntegerProperty plotFreqProperty = new SimpleIntegerProperty();
    private IntegerProperty plotIntervalProperty = new SimpleIntegerProperty();
    private IntegerProperty dimProperty = new SimpleIntegerProperty();

    /**
     * Sources already present as rows. It is filled in install, grown by replace, shrunk by delCL,
     * emptied by clear, and used by fillSelectBox to skip duplicates.
     */
    private ArrayList<ValueSource> valueSources = new ArrayList<>();

    @Override
    public void init(PropertyPaneController propertyPaneController,
                     MainApp mainApp) {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;
        mainApp.bindPopup(nameLabel, "Table", e -> nameSelectAll());
        captionLabel.setOnMouseClicked(e -> captionSelectAll());
    }

    @FXML
    private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    @FXML
    private void captionSelectAll() {
        captionField.selectAll();
        captionField.requestFocus();
    }

    @Override
    public Pane getPane() {
        return tablePropertyPane;
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize(nameField, captionField);

        // Multiple selection lets delCL remove several rows in one call.
        content.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        content.setRowFactory(new TableDDRowFactory<>(content));

        // Integer mode matters because the multiSetup setters below cast the value to Integer.
        plotFreq.setInteger(true);
        plotInterval.setInteger(true);
        plotFreqProperty.bind(plotFreq.valueProperty());
        plotIntervalProperty.bind(plotInterval.valueProperty());
        // Dimension range is 0 to 1000, starting at 1; dimProperty follows this factory's value
        // and in turn drives the model's array dimension.
        SpinnerValueFactory.IntegerSpinnerValueFactory dimSpinVal =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(0,
                1000, 1);
        dimSpin.setValueFactory(dimSpinVal);
        dimProperty.bind(dimSpinVal.valueProperty());

        // Sources can only be picked while the add toggle is on, that is, in adding mode.
        selectBox.disableProperty().bind(addCLBut.selectedProperty().not());

        // Plot frequency is editable only while "complete" is not the selected plot mode.
        plotLabel.disableProperty().bind(completeBut.selectedProperty());
        plotFreq.disableProperty().bind(completeBut.selectedProperty());

        // Bidirectional, so a value set on contProperty by multiSetup also switches the radio
        // buttons.
        contProperty.bindBidirectional(continuousBut.selectedProperty());

        // Picking a source adds it as a row; clearing the selection and removing the item are
        // deferred with runLater so the combo box is not changed while its own action event is
        // still being handled.
        selectBox.setOnAction(e -> {
            ValueSource source;
            if ((source = selectBox.getSelectionModel().getSelectedItem())
                    == null) return; // selection is empty again once it is cleared below
            replace(source, false);
            Platform.runLater(() -> {
                selectBox.getSelectionModel().clearSelection();
                selectBox.getItems().remove(source);
            });
        });

        // Rows cannot be deleted while adding mode is on.
        delCLBut.disableProperty().bind(addCLBut.selectedProperty());
    }

    @Override
    public void install(NMTable model) {
        // Controls are filled from the model before any binding is made, because the bindings
        // below make the model follow the controls and would otherwise overwrite its values with
        // stale control contents.
        this.model = model;
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();
        captionField.setText(this.model.captionProperty().get());
        plotFreq.setValue(this.model.getPlotFrequency());
        plotInterval.setValue(this.model.getPlotInterval());
        arrayInputBox.setSelected(this.model.isArrayInput());

        super.install();

        // Both the editor text and the factory value are set so the spinner's visible text agrees
        // with its value.
        dimSpin.getEditor().setText(this.model.getArrayDim().toString());
        dimSpin.getValueFactory().setValue(this.model.getArrayDim());

        // The two radio buttons share plotToggle, so selecting one deselects the other.
        if (this.model.isContPlot()) continuousBut.setSelected(true);
        else completeBut.setSelected(true);

        pinBox.setSelected(this.model.isPinned());

        commentArea.setText(this.model.getComment());

        // One-way bindings make the model follow the form. Pinned is bidirectional, so a change to
        // the model's pinned state also shows in the checkbox, and it needs unbindBidirectional
        // later.
        this.model.nameProperty().bind(nameField.textProperty());
        this.model.captionProperty().bind(captionField.textProperty());
        this.model.arrayInputProperty().bind(arrayInputBox.selectedProperty());
        this.model.plotIntervalProperty().bind(plotInterval.valueProperty());
        this.model.plotFrequencyProperty().bind(plotFreq.valueProperty());
        this.model.commentProperty().bind(commentArea.textProperty());
        this.model.pinnedProperty().bindBidirectional(pinBox.selectedProperty());
        this.model.arrayDimProperty().bind(dimProperty);
        this.model.contPlotProperty().bind(continuousBut.selectedProperty());

        // Columns are rebuilt on each install; setAll below replaces any left from a previous
        // model.
        TableColumn<NMTableRow, String> header = new TableColumn<>("Header");
        header.setCellValueFactory(new PropertyValueFactory<>("header"));
        header.setCellFactory(TextFieldTableCell.forTableColumn());

        // Commits write the edited text into the row at the edited index. The value column gets no
        // editable cell factory, so only headers can be edited.
        header.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMTableRow, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<NMTableRow, String> t) {
                t.getTableView().getItems()
                        .get(t.getTablePosition()
                                .getRow())
                        .setHeader(t.getNewValue());
            }
        });
        TableColumn<NMTableRow, String> value = new TableColumn<>("Value");
        value.setCellValueFactory(new PropertyValueFactory<>("value"));

        content.getColumns().setAll(header, value);

        modelContent = this.model.getInputs();

        // Existing row values are recorded so fillSelectBox leaves them out of the choices.
        for (NMTableRow row : this.model.getInputs())
            valueSources.add(row.getValue());

        content.setItems(modelContent);

        propertyPaneController.installProperty(this);
    }

    @Override
    public void multiInstall(NMComponent<?>[] models) {
        // modelCount used below is a base-class field, so the base call must run first.
        super.multiInstall(models);

        plotFreqProps = new IntegerProperty[modelCount];
        plotIntervalProps = new IntegerProperty[modelCount];
        dimProps = new IntegerProperty[modelCount];
        commentProps = new StringProperty[modelCount];
        pinnedProps = new BooleanProperty[modelCount];
        contProps = new BooleanProperty[modelCount];
        arrayInputProps = new BooleanProperty[modelCount];

        for (int i = 0; i < modelCount; i++) {
            // Every model passed here is cast to NMTable.
            NMTable table = (NMTable) models[i];
            plotFreqProps[i] = table.plotFrequencyProperty();
            plotIntervalProps[i] = table.plotIntervalProperty();
            dimProps[i] = table.arrayDimProperty();
            pinnedProps[i] = table.pinnedProperty();
            arrayInputProps[i] = table.arrayInputProperty();
            commentProps[i] = table.commentProperty();
            contProps[i] = table.contPlotProperty();
        }

        // Each call gets the per-table properties, the form-side property, a default, and a setter
        // that writes a value back into the control.
        multiSetup(plotFreqProps, plotFreqProperty, 1,
                (num -> plotFreq.valueProperty().set((Integer) num)));
        multiSetup(plotIntervalProps, plotIntervalProperty, 1,
                (num -> plotInterval.valueProperty().set((Integer) num)));
        multiSetup(dimProps, dimProperty, 1,
                (num -> dimSpin.getValueFactory().valueProperty().set((Integer) num)));
        multiSetup(contProps, contProperty, true, b -> contProperty.set(b));
        multiSetup(pinnedProps, pinBox.selectedProperty(), false,
                b -> pinBox.setSelected(b), true);
        multiSetup(arrayInputProps, arrayInputBox.selectedProperty(), false,
                b -> arrayInputBox.setSelected(b));
        multiSetup(commentProps, commentArea.textProperty(), "", s -> commentArea.setText(s), false);

        propertyPaneController.installProperty(this);
    }

    /**
     * Resets the form to empty, with "continuous" selected and adding mode off (which also empties
     * selectBox), and drops all model references.
     */
    public void clear() {
        nameField.setText("");
        captionField.setText("");
        commentArea.setText("");
        content.setItems(null);
        setAdding(false);
        addCLBut.setSelected(false);
        pinBox.setSelected(false);
        arrayInputBox.setSelected(false);
        modelContent = null;
        continuousBut.setSelected(true);
        valueSources.clear();
        model = null;
        models = null;
    }

    @Override
    public void unInstall() {
        // In multi mode there are no single-model bindings to undo, only the per-table property
        // arrays; a null models array means nothing is installed.
        if (multiMode) {
            if (models == null) return;
            for (int i = 0; i < modelCount; i++) {
                plotFreqProps[i].unbind();
                plotIntervalProps[i].unbind();
                dimProps[i].unbind();
                pinnedProps[i].unbindBidirectional(pinBox.selectedProperty());
                arrayInputProps[i].unbind();
                commentProps[i].unbind();
                contProps[i].unbind();
            }
        } else {
            if (model == null) return;

            super.unInstall();

            content.setItems(null);

            model.nameProperty().unbind();
            model.captionProperty().unbind();
            model.plotIntervalProperty().unbind();
            model.plotFrequencyProperty().unbind();
            model.arrayDimProperty().unbind();
            // Pinned was bound bidirectionally, so a plain unbind would leave that link in place.
            model.pinnedProperty().unbindBidirectional(pinBox.selectedProperty());
            model.arrayInputProperty().unbind();
            model.commentProperty().unbind();
            model.contPlotProperty().unbind();
        }

        // Bindings are removed first, so resetting the controls here does not write empty names,
        // captions or comments into the model.
        clear();

        propertyPaneController.unInstallProperty();
    }

    /**
     * Entering adding mode highlights the table in green and fills selectBox; leaving it restores
     * the plain style and empties selectBox.
     */
    public void setAdding(boolean b) {
        content.setStyle(b ? "-fx-background-color: lightgreen; -fx-padding: 5; -fx-font-size: 11;"
                : "-fx-padding: 0; -fx-font-size: 11;");
        if (b) fillSelectBox();
        else {
            selectBox.getItems().clear();
        }
        adding = b;
    }

    /**
     * Candidates come from mainApp.getComponents2(). A ValueSource not in valueSources is offered
     * as itself. Otherwise, if the component is a chip, each of its output pin points not in
     * valueSources is offered. For example, a ValueSource that is also a chip and is already
     * listed falls through to the chip branch, so its pins are still offered.
     */
    private void fillSelectBox() {
        for (NMComponent component : mainApp.getComponents2()) {
            if (component instanceof ValueSource
                    && !valueSources.contains((ValueSource) component)) {
                selectBox.getItems().add((ValueSource) component);
            } else if (component instanceof NMChip) {
                for (PinPoint source : ((NMChip) component).getOutPinComps()) {
                    if (!valueSources.contains(source))
                        selectBox.getItems().add(source);
                }
            }
        }
    }

    /**
     * Clears the table selection, then follows the toggle: on enters adding mode, off leaves it.
     */
    public void addCL() {
        content.getSelectionModel().clearSelection();
        setAdding(addCLBut.isSelected());
    }

    public void delCL() {
        // The selected rows' values are dropped from valueSources before the rows themselves are
        // removed from the model list, so those sources can be picked again.
        ObservableList<NMTableRow> selected = content.getSelectionModel().getSelectedItems();
        selected.stream().forEach(s -> valueSources.remove(s.getValue()));
        modelContent.removeAll(selected);
    }

    @Override
    public void replace(ValueSource c, boolean add) {
        // Builds a row named after the source. It is skipped if modelContent already holds an
        // equal row by NMTableRow's equality; otherwise both the source and the row are recorded.
        if (!adding) return;
        NMTableRow row = model.newTableRow();
        row.setHeader(c.getName());
        row.setValue(c);
        if (modelContent.contains(row)) return;
        valueSources.add(c);
        modelContent.add(row);
    }

    @Override
    @FXML
    protected void unFocus(MouseEvent event) {
        super.unFocus(event);
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }
}
