/*
 * Shows a project's current parameter set in an editable table in the runtime window. Each
 * parameter's value is watched, and every change is passed to the runtime frame. Values can be put
 * back from a backup copy. The table pane is taken out of or put back into the split pane
 * depending on whether the set has parameters and the Analytics feature is on. setContents must
 * run before getParam, setParam, restoreParam or handleParamRestore, because they read the
 * parameter set and its backup. Listeners are kept in a map so they can be removed on reload, on a
 * close request or in close().
 */
package nova.runtime.view;

import MIRITO.Engine;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.script.ScriptException;

import nova.MainApp;
import nova.auth.FeatureControl;
import nova.model.components.NMParamSet;
import nova.model.components.NMParamSet.NMParam;
import nova.project.NMProject;
import nova.runtime.NRTMain;
import nova.util.NVUtil;
import nova.view.properties.PropertyManager;
import nova.view.properties.util.TableDDRowFactory;

public class NRTParamManager {
    private SplitPane splitPane;
    private BorderPane paramPane;
    private TableView<NMParam> paramTable;
    private Label paramLabel;
    private Button paramRestoreBtn;

    private NRTMain frame;
    private MainApp mainApp;

    private NMProject project;

    private TableColumn<NMParam, String> identCol;

    private NMParamSet backupSet;
    private NMParamSet paramSet;

    /**
     * Maps each parameter to the exact listener object added to its value property. removeListener
     * only works with that same instance, so setContents, unbind and valueChange look it up here.
     */
    private Map<NMParam, ChangeListener<String>> listeners = new HashMap<>();
    private ObservableList<NMParam> params = FXCollections.observableArrayList();

    /**
     * Tracks whether paramPane is currently in the split pane, so it is never removed or added
     * twice. It starts true, so the first setContents with an empty or unlicensed set removes the
     * pane.
     */
    private boolean paramPaneShown= true;

    public NRTParamManager(NRTMain frame, MainApp mainApp, SplitPane splitPane,
                           BorderPane paramPane, TableView<NMParam> paramTable, Label paramLabel,
                           Button paramRestoreBtn) {
        this.frame = frame;
        this.mainApp = mainApp;
        this.splitPane = splitPane;
        this.paramPane = paramPane;
        this.paramTable = paramTable;
        this.paramLabel = paramLabel;
        this.paramRestoreBtn = paramRestoreBtn;

        // The project field is read when the event fires, so this unbinds the project last given
        // to setContents. Before any call it is null, and unbind then does nothing.
        frame.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                unbind(project);
            }
        });

        init();
    }

    private void init() {
        paramTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        paramTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        paramTable.setRowFactory(new TableDDRowFactory<>(paramTable));

        identCol = new TableColumn("Parameter");
        identCol.setCellValueFactory(new PropertyValueFactory<NMParam, String>("ident"));
        identCol.setEditable(false);
        identCol.setSortable(false);
        identCol.setCellFactory(TextFieldTableCell.forTableColumn());

        TableColumn valueCol = new TableColumn("Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<NMParam, String>("value"));
        valueCol.setEditable(true);
        valueCol.setSortable(false);
        valueCol.setCellFactory(valueCellFactory);

        TableColumn unitCol = new TableColumn("Unit");
        unitCol.setCellValueFactory(new PropertyValueFactory<NMParam, String>("unit"));
        unitCol.setEditable(true);
        unitCol.setSortable(false);
        unitCol.setCellFactory(TextFieldTableCell.forTableColumn());

        TableColumn<NMParam, Boolean> sliderCol = new TableColumn("Slider?");
        sliderCol.setEditable(true);
        sliderCol.setSortable(false);
        sliderCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<NMParam, Boolean>, ObservableValue<Boolean>>() {
                    @Override
                    public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<NMParam, Boolean> param) {
                        return param.getValue().sliderProperty();
                    }
        });
        sliderCol.setCellFactory(CheckBoxTableCell.forTableColumn(sliderCol));

        // Writing the value to the row's parameter fires its value listener, which forwards it to
        // the frame. The selection then moves to the next row, so Enter can be used to edit rows
        // one after another.
        valueCol.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<NMParam, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<NMParam, String> t) {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setValue(t.getNewValue());
                        int row = t.getTablePosition().getRow() + 1;
                        paramTable.getSelectionModel().clearAndSelect(row);
                        paramTable.requestFocus();
                    }
                }
        );
        unitCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<NMParam, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<NMParam, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setUnit(t.getNewValue());
                int row = t.getTablePosition().getRow() + 1;
                paramTable.getSelectionModel().clearAndSelect(row);
                paramTable.requestFocus();
            }
        });

        // Enter opens the Value cell of the first selected row for editing. The key is consumed
        // even when no row is selected.
        paramTable.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode() == KeyCode.ENTER) {
                    List<Integer> idx = paramTable.getSelectionModel().getSelectedIndices();
                    if (!idx.isEmpty())
                        paramTable.edit(idx.get(0), valueCol);
                    ke.consume(); // <-- stops passing the event to next node
                }
            }
        });

        paramTable.getColumns().setAll(identCol, valueCol, unitCol, sliderCol);
        paramTable.setItems(params);
        // A right click inserts "this." plus the first selected parameter's ident into the current
        // property editor. For example, an ident of speed gives "this.speed". The selection is
        // cleared afterwards, but only on a right click.
        paramTable.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY))      {
                List list = paramTable.getSelectionModel().getSelectedItems();
                if (list.size() > 0) {
                    String code = "this." + ((NMParam) list.get(0)).getIdent();
                    PropertyManager man = mainApp.getPropertyPane().getCurrent();
                    if (man != null)
                        man.replace(code);
                }
                paramTable.getSelectionModel().clearSelection();
            }
        });
    }

    /**
     * Builds one listener per parameter that pushes each new value to the frame. A bad value is
     * reported and the old one put back (the model still holds it), so one bad value does not stop
     * the table.
     */
    Function<NMParam, ChangeListener<String>> valueChange = (param) ->
            (obs, oldValue, newValue) -> {
                try {
                    // setParameter runs the frame's check of the new value. On failure, the
                    // listener is taken off before the old value is written back, so the revert is
                    // not sent to the frame again and does not call this listener recursively. It
                    // is then added back.
                    frame.setParameter(param, newValue);
                } catch (ScriptException | RuntimeException e) {
                    frame.getErrorReporter().reportError(e, "Parameter Error in " + param.getIdent(), false);
                    param.valueProperty().removeListener(listeners.get(param));
                    param.setValue(oldValue);
                    param.valueProperty().addListener(listeners.get(param));
                }
            };

    public void setContents(NMProject project, boolean backup) {
        // Listeners from the previously shown set are removed first, so parameters of an old set
        // no longer reach the frame.
        for (Map.Entry<NMParam, ChangeListener<String>> entry : listeners.entrySet())
            entry.getKey().valueProperty().removeListener(entry.getValue());
        listeners.clear();

        this.project = project;
        // With backup set, the old backup is dropped and a new one is cloned at the end. If the
        // method returns early below, backupSet stays null.
        if (backup)
            backupSet = null;

        this.params.clear();
        paramLabel.textProperty().setValue("");

        paramSet = project.getCurrentParams();
        paramLabel.setText(paramSet.getName());

        // The pane is hidden when the set has no parameters or Analytics is not licensed. If the
        // pane is already hidden, the method returns before disableAnalytics is called again.
        if (paramSet.getParams().isEmpty()
                || !MainApp.features.hasFeature(FeatureControl.Feature.Analytics)) {
            if (!paramPaneShown)
                return;

            paramPaneShown = false;

            splitPane.getItems().remove(paramPane);
            // With the pane removed, the split pane has only one divider, so only position 0 is
            // set. Once the pane is added back there are two dividers, at 0.2 and 0.8.
            splitPane.setDividerPosition(0, 0.2);

            mainApp.getRuntime().getController().disableAnalytics(true);

            return;
        }

        mainApp.getRuntime().getController().disableAnalytics(false);

        if (!paramPaneShown) {
            paramPaneShown = true;

            splitPane.getItems().add(paramPane);
            splitPane.setDividerPosition(0, 0.2);
            splitPane.setDividerPosition(1, 0.8);
        }

        // Execution reaches this line only with a non-empty set, so in practice the button is
        // enabled here.
        paramRestoreBtn.setDisable(paramSet.getParams().isEmpty());

        // Listeners are added only after initialize, so any value change it makes is not sent to
        // the frame.
        paramSet.initialize(mainApp);
        // Listen to parameter changes
        for (NMParam param : paramSet.getParams()) {
            ChangeListener<String> chg = valueChange.apply(param);
            listeners.put(param, chg);
            param.valueProperty().addListener(chg);
        }

        for (NMParam param : paramSet.getParams())
            this.params.add(param);

        // The clone is taken after initialize, so a restore returns to the initialized values.
        if (backup)
            backupSet = paramSet.clone();
    }

    /**
     * Only removes listeners for parameters of the project's current set that have one in the map.
     * The map itself is left as it is.
     */
    private void unbind(NMProject project) {
        if (project == null)
            return;

        NMParamSet paramSet = project.getCurrentParams();

        for (NMParam param : paramSet.getParams()) {
            ChangeListener<String> chg = listeners.get(param);
            if (chg == null)
                continue;
            param.valueProperty().removeListener(chg);
        }
    }

    /**
     * Linear search by ident that returns the first match, or null when nothing matches.
     */
    public NMParam getParam(String ident) {
        for (NMParam param : paramSet.getParams()) {
            if (param.getIdent().equals(ident))
                return param;
        }

        return null;
    }

    public void setParam(String ident, Object o) throws ScriptException {
        // The object is turned into text using the engine scope, and this step may throw
        // ScriptException. Setting the value fires the parameter's listener, which forwards it to
        // the frame. An unknown ident changes nothing.
        String s = NVUtil.objToString(o, Engine.escope);

        for (NMParam param : paramSet.getParams()) {
            if (param.getIdent().equals(ident)) {
                param.setValue(s);
                return;
            }
        }
    }

    public void restoreParam(NMParam param) {
        // Walks the live set and the backup in step. This relies on the backup being a clone with
        // the same order and size. The parameter is found with equals, and the value at the same
        // position in the backup is copied into it.
        Iterator<NMParam> itSource = paramSet.getParams().iterator();
        Iterator<NMParam> itBackup = backupSet.getParams().iterator();

        while (itSource.hasNext()) {
            NMParam nextSource = itSource.next();
            NMParam nextBackup = itBackup.next();

            if (nextSource.equals(param)) {
                nextSource.setValue(nextBackup.getValue());
                break;
            }
        }
    }

    /** Reset modified parameter values back to their initial value */
    public void handleParamRestore() {
        // Copies every backup value onto the parameter at the same position, and each copy fires
        // that parameter's listener. setContents is then called with backup false, so the table
        // reloads and the existing backup is kept.
        Iterator<NMParam> itSource = paramSet.getParams().iterator();
        Iterator<NMParam> itBackup = backupSet.getParams().iterator();

        while (itSource.hasNext())
            itSource.next().setValue(itBackup.next().getValue());
        setContents(project, false);
    }

    /**
     * Parameters marked as sliders get a disabled, grey, non-editable value cell. Cells are reused
     * across rows, so the style and editability are set again on every updateItem.
     */
    Callback<TableColumn<NMParam, String>, TableCell<NMParam, String>>
            valueCellFactory = new Callback<TableColumn<NMParam, String>,
            TableCell<NMParam, String>>() {
        @Override
        public TableCell<NMParam, String> call(TableColumn<NMParam, String> param) {
            TextFieldTableCell<NMParam, String> cell = new TextFieldTableCell<NMParam, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    TableRow row;
                    if ((row = getTableRow()) != null) {
                        NMParam param = (NMParam) row.getItem();
                        if (param != null && param.isSlider()) {
                            setDisable(true);
                            setEditable(false);
                            setStyle("-fx-text-fill: lightgrey");
                        } else {
                            setDisable(false);
                            setEditable(true);
                            setStyle("-fx-text-fill: black");
                        }
                    }
                }
            };

            cell.setConverter(stringToParam);

            return cell;
        }
    };

    /**
     * Identity converter that stores the edited text exactly as typed. Any evaluation of the text
     * happens later in frame.setParameter.
     */
    StringConverter<String> stringToParam = new StringConverter<String>() {
        @Override
        public String toString(String object) {
            return object;
        }

        @Override
        public String fromString(String string) {
            return string;
        }
    };

    /**
     * Returns the live observable list behind the table, not a copy.
     */
    public Collection<NMParam> getParams() {
        return params;
    }

    /**
     * Removes the value listeners in the same way as the window's close request.
     */
    public void close() {
        unbind(project);
    }

}
