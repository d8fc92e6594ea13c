package nova.view.properties;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import nova.MainApp;
import nova.model.components.ConnectorSource;
import nova.model.components.NMDiscreteState;
import nova.view.PropertyPaneController;
import nova.view.util.codemirror.CodeEditor;

/**
 * Controller class for the state monitor component Property tab.
 *
 */
public class DiscreteStatePropertyController extends PropertyController<NMDiscreteState> {

    // Reference to PropertyPaneController, which controls the accordions of the Property tab
    private PropertyPaneController propertyPaneController;

    @FXML
    private VBox main;
    @FXML
    private Label nameLabel;
    @FXML
    private Label initLabel, nextLabel;
    @FXML
    private TextField nameField;
    @FXML
    private Spinner<Integer> stateSizeSpin;
    @FXML
    private ListView<NMDiscreteState.StateNext> stateNameView;
    @FXML
    private StackPane initPane;
    @FXML
    private TabPane nextPane;
    @FXML
    private HBox initUndoRedoBox, nextUndoRedoBox;
    @FXML
    private ComboBox<ConnectorSource> initSelectBox, nextSelectBox;

    private CodeEditor initArea;
    private CodeEditor lastFocused;

    private NextWins nextWins;
    private ObservableList<NMDiscreteState.StateNext> nexts;

    /**
     * Shows a state by its name. Parsing reuses the entry with the same name if there is one, else
     * creates a detached StateNext.
     */
    private StringConverter<NMDiscreteState.StateNext> snConvert = new StringConverter<NMDiscreteState.StateNext>() {

        @Override
        public String toString(NMDiscreteState.StateNext snext) {
            return snext.getState();
        }

        @Override
        public NMDiscreteState.StateNext fromString(String string) {
            NMDiscreteState.StateNext p;
            // Reads nexts, so it may only run after install has set it.
            for (NMDiscreteState.StateNext snext : nexts) {
                if ((p = snext).getState().equals(string)) {
                    return p;
                }
            }
            return new NMDiscreteState.StateNext(string);
        }
    };

    /**
     * Initializes the controller class
     *
     * @param propertyPaneController the propertyPaneController of this controller
     * @param mainApp the reference to the main application.
     */
    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;

        mainApp.bindPopup(nameLabel, "DiscreteState", event -> {
            fieldSelectAll(event);
        });
    }

    /**
     * Initializes the controller class. This method is automatically called
     * after the fxml file has been loaded.
     */
    @Override
    @FXML
    protected void initialize() {
        super.initialize();
        // generic initialization
        nameLabel.setLabelFor(nameField);

        // specific initialization
        SpinnerValueFactory.IntegerSpinnerValueFactory factory
                = new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 100, 1, 1);
        stateSizeSpin.setValueFactory(factory);

        // Any change in the state count resizes the list at once.
        stateSizeSpin.valueProperty().addListener((value, oldValue, newValue) -> {
            fixList();
        });

        stateNameView.setEditable(true);
        stateNameView.setCellFactory(TextFieldListCell.forListView(snConvert));
        stateNameView.setOnEditCommit(event -> {
            // Only the new name is copied into the existing entry, so its next code is kept.
            // fixList then gives an emptied name its default letter again.
            nexts.get(event.getIndex()).setState(event.getNewValue().getState());
            fixList();
        });

        initArea = new CodeEditor();
        initArea.webFocusedProperty().addListener((value, oldValue, newValue) -> {
            setAlive(newValue);
        });
        initPane.getChildren().add(initArea);
        // Remembers the last editor that gained focus. Only initArea is ever stored here.
        initArea.webFocusedProperty().addListener((value, oldValue, newValue) -> {
            if (newValue) {
                lastFocused = initArea;
            }
        });
        initLabel.setLabelFor(initArea);
        initLabel.setOnMouseClicked(event -> {
            fieldSelectAll(event);
        });

    }

    /**
     * Installs this property tab on the given monitor component
     *
     * @param model the state monitor component this tab is installed on
     */
    @Override
    public void install(NMDiscreteState model) {
        this.model = model;

        // update name field
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();

        // bind name field with model
        this.model.nameProperty().bind(nameField.textProperty());

        // This is the model's own list, so adding, removing or renaming entries in the view
        // changes the model directly.
        nexts = this.model.getStateNexts();
        stateNameView.setItems(nexts);

        // install the tab on the property pane
        propertyPaneController.installProperty(this);

        // update spinner and stateNameList
        stateSizeSpin.getValueFactory().setValue(this.model.getStateSize());
        // Called explicitly because the listener does not fire when the spinner already holds the
        // same count.
        fixList();

        // update text area
        initArea.setText(this.model.getInitial());

        // bind text area with model
        this.model.initialProperty().bind(initArea.textProperty());

        // A fresh NextWins per install, so its editors belong to the current model.
        nextWins = new NextWins();
        nextWins.initData(nextPane);
    }

    /**
     * Uninstalls this property tab from the monitor component
     */
    @Override
    public void unInstall() {
        if (model == null) {
            return;
        }

        super.unInstall();

        // unbind name
        model.nameProperty().unbind();

        // unbind initial
        model.initialProperty().unbind();
        nextWins.unInstall();
    }

    /**
     * Selects all the text in the name field.
     */
    @FXML
    private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    /**
     * Handler for the undo and redo buttons in the Property tab; does nothing.
     *
     * @param event the button event
     */
    @FXML
    private void handleUndoRedo(Event event) {
    }

    @Override
    public Pane getPane() {
        return main;
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }

    /**
     * Make size of nexts equals to stateSizeSpin's content;
     */
    private void fixList() {
        for (int i = 0; i < stateSizeSpin.getValue(); i++) {
            if (i >= nexts.size()) {
                // Default names are letters from index, e.g. 0 gives "A" and 2 gives "C". From
                // index 26 on they run past "Z", e.g. 26 gives "[".
                nexts.add(new NMDiscreteState.StateNext(new String(new char[]{(char) (i + 65)})));
            } else if (nexts.get(i).getState().isEmpty()) {
                nexts.get(i).setState(new String(new char[]{(char) (i + 65)}));
            }
        }

        // Removes from the end so the remaining indexes stay valid while shrinking.
        if (stateSizeSpin.getValue() < nexts.size()) {
            for (int i = nexts.size() - 1; i >= stateSizeSpin.getValue(); i--) {
                nexts.remove(i);
            }
        }
        // Renaming an existing entry does not change the list itself, so the cells are redrawn by
        // hand.
        stateNameView.refresh();

        // Null until the first install has created it, so tabs are rebuilt only once editors
        // exist.
        if (nextWins != null) {
            nextWins.initData(nextPane);
        }

    }

    class NextWins {

        public SplitPane main;
        private ArrayList<CodeEditor> cedits = new ArrayList<>();

        public NextWins() {
            main = new SplitPane();
            main.setOrientation(Orientation.VERTICAL);
        }

        public void initData(TabPane pane) {
            // Drops all tabs and builds one per state, so the tabs always follow the current list.
            pane.getTabs().clear();
            for (NMDiscreteState.StateNext snext : model.getStateNexts()) {
                CodeEditor cedit = new CodeEditor(snext.getNext(), mainApp);
                // Each state's next code follows its editor one way, until unInstall unbinds it.
                snext.nextProperty().bind(cedit.textProperty());
                cedits.add(cedit);

                Tab tab = new Tab();
                tab.setStyle("-fx-font-size: 11px;");
                tab.setClosable(false);
                tab.setContent(cedit);
                tab.textProperty().bind(snext.stateProperty());
                pane.getTabs().add(tab);
            }

        }

        /**
         * Unbinds every state of the current model. The model must still be set when this runs.
         */
        public void unInstall() {
            for (final NMDiscreteState.StateNext snext : model.getStateNexts()) {
                snext.unbind();
            }
        }
    }

}
