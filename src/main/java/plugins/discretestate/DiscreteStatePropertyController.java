/*
 * Edits a discrete state model: a spinner sets how many states exist, an editable list names them,
 * an editor holds the initial formula, and a tab pane shows one code editor per state for its next
 * formula. install binds the model's name, state count and initial formula to these controls and
 * builds the tabs. fixList keeps the shared state list and the tabs in step with the spinner, and
 * unInstall drops the bindings.
 */
package plugins.discretestate;

import java.io.IOException;
import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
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
import nova.view.PropertyPaneController;
import nova.view.properties.PropertyController;
import nova.view.util.codemirror.CodeEditor;

import plugins.NMDiscreteState;

public class DiscreteStatePropertyController extends PropertyController<NMDiscreteState> {
    private PropertyPaneController propertyPaneController;

    @FXML private VBox main;
    
    @FXML private Label nameLabel;
    @FXML private Label initLabel;
    @FXML private Label nextLabel;
    @FXML private TextField nameField;
    @FXML private Spinner<Integer> stateSizeSpin;
    @FXML private ListView<NMDiscreteState.StateNext> stateNameView;
    @FXML private StackPane initPane;
    @FXML private TabPane nextPane;
    @FXML private HBox initUndoRedoBox;
    @FXML private HBox nextUndoRedoBox;
    @FXML private ComboBox<ConnectorSource> initSelectBox;
    @FXML private ComboBox<ConnectorSource> nextSelectBox;

    private CodeEditor initArea;
    /**
     * The editor that last gained focus; it is set on focus and not cleared on blur.
     */
    private CodeEditor lastFocused;
    /**
     * Null until the first install creates it, which fixList checks before rebuilding tabs.
     */
    private NextWins nextWins;
    /**
     * The model's own state list, shared with the list view, so additions and removals here change
     * the model.
     */
    private ObservableList<NMDiscreteState.StateNext> nexts;

    public DiscreteStatePropertyController() {
        // Load the fxml file and create the pane for the property view.
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource("DiscreteStateProperty.fxml"));
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();

        nameLabel.setLabelFor(nameField);
        SpinnerValueFactory<Integer> svfMax;
        // States range from 2 to 100 in steps of 1, and every change resizes the list through
        // fixList.
        svfMax = new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 100, 1, 1);
        stateSizeSpin.setValueFactory(svfMax);
        stateSizeSpin.valueProperty().addListener((observable, oldValue, newValue) -> {
            fixList();
        });
        stateNameView.setEditable(true);
        stateNameView.setCellFactory(TextFieldListCell.forListView(snConvert));
        // The converter returns an existing entry with the typed name or a new one; only its name
        // is copied onto the edited slot, so the slot keeps its next formula. fixList then renames
        // a blanked entry to its index.
        stateNameView.setOnEditCommit((ListView.EditEvent<NMDiscreteState.StateNext> event) -> {
            nexts.get(event.getIndex()).setState(event.getNewValue().getState());
            fixList();
        });

        initArea = new CodeEditor();
        // The controller is alive while the initial editor has focus.
        initArea.webFocusedProperty().addListener((observable, oldValue, newValue) -> {
            setAlive(newValue);
        });
        initPane.getChildren().add(initArea);
        initArea.webFocusedProperty().addListener(
                (observableValue, oldValue, newValue) -> {
                    if (newValue) lastFocused = initArea;
                });
        initLabel.setLabelFor(initArea);
        // lines that lead to the popup selectors
        initLabel.setOnMouseClicked(mouseEvent -> fieldSelectAll(mouseEvent));
    }

    @Override
    public void install(NMDiscreteState model) {
        this.model = model;
        
        // Bind properties to fields
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();
        this.model.nameProperty().bind(nameField.textProperty());

        nexts = this.model.getStateNexts();
        stateNameView.setItems(nexts);
        
        propertyPaneController.installProperty(this);

        // The spinner is set before binding so the model's count is not replaced by the old
        // spinner value; setting it fires fixList only on a change, hence the explicit call after.
        stateSizeSpin.getValueFactory().setValue(this.model.getStateSize());
        this.model.stateSizeProperty().bind(stateSizeSpin.valueProperty());
        fixList();

        // Same order for the initial formula: fill the editor first, then bind.
        initArea.setText(this.model.getInitial());
        this.model.initialProperty().bind(initArea.textProperty());

        // A new tab builder on each install; initData clears the tab pane and rebuilds it from the
        // model.
        nextWins = new NextWins();
        nextWins.initData(nextPane);
    }

    @Override
    public void unInstall() {
        if (model == null)
            return;

        super.unInstall();

        // Reverses the bindings made by install, then each state's own bindings through nextWins.
        model.nameProperty().unbind();
        model.stateSizeProperty().unbind();
        model.initialProperty().unbind();

        nextWins.unInstall();
    }

    /** Button to select the name in the text field */
    @FXML
    private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    @FXML private void handleUndoRedo(Event event) {

    }

    public Pane getPane() {
        return main;
    }
    public TextField getNameField() {
        return nameField;
    }

    /** Workhorse army #1: fix up the list of states as the number changes.
     * This maintains the same states and just adds or subtracts states as
     * needed, so we keep the behaviors we had already established. */
    private void fixList() {
        // Example: with the spinner at 5 and 3 entries, entries "3" and "4" are appended and any
        // blank names among 0..2 become their index. With the spinner at 2 and 5 entries, entries
        // 4, 3 and 2 are removed from the end, so earlier states keep their formulas.
        int h = stateSizeSpin.getValue();
        for (int i = 0; i < h; ++i) {
            if (i >= nexts.size()) { // adding
                nexts.add(new NMDiscreteState.StateNext(Integer.toString(i)));
            } else {
                if (nexts.get(i).getState().isEmpty())
                    nexts.get(i).setState(Integer.toString(i));
            }
        }
        if (stateSizeSpin.getValue() < nexts.size())
            for (int i = nexts.size() - 1; i >= stateSizeSpin.getValue(); --i)
                nexts.remove(i);
        // Redraws the cells so in-place renames show, since the list itself reports no change for
        // them.
        stateNameView.refresh();
        // Rebuilds the tabs so they match the resized list.
        if (nextWins != null)
            nextWins.initData(nextPane);
    }

    /** Workhorse army #2: maintain the control while changing the name */
    private StringConverter<NMDiscreteState.StateNext> snConvert =
            new StringConverter<NMDiscreteState.StateNext>() {
        @Override
        public String toString(NMDiscreteState.StateNext sn) {
            return sn.getState();
        }

        @Override
        public NMDiscreteState.StateNext fromString(String s) {
            // Lookup by name, so typing another state's name returns that entry; unmatched text
            // yields a new entry carrying only the name.
            for (NMDiscreteState.StateNext sn: nexts)
                if (sn.getState().equals(s))
                    return sn;
            return new NMDiscreteState.StateNext(s);
        }
    };

    /** Workhorse army #3: a little class to control the multiple Next code
     * editors by maintaining a list of them and showing each in its own tab. */

    class NextWins {
        public SplitPane main;
        private ArrayList<CodeEditor> cedits;

        public NextWins() {
            main = new SplitPane();
            cedits = new ArrayList<>();
            main.setOrientation(Orientation.VERTICAL);
        }
        /**
         * Each entry's next formula follows its editor's text, and each tab title follows the
         * entry's name, so renames in the list show on the tabs.
         */
        public void initData(TabPane tp) {
            tp.getTabs().clear();
            for (NMDiscreteState.StateNext sn : model.getStateNexts()) {
                CodeEditor codeEditor = new CodeEditor(sn.getNext(), mainApp);
                sn.nextProperty().bind(codeEditor.textProperty());
                cedits.add(codeEditor);
                Tab next = new Tab();
                next.setStyle("-fx-font-size: 11px;");
                next.setClosable(false);
                next.setContent(codeEditor);
                next.textProperty().bind(sn.stateProperty());
                tp.getTabs().add(next);
            }
        }
        /**
         * Releases the bindings on every state entry in the model.
         */
        public void unInstall() {
            for (NMDiscreteState.StateNext sn : model.getStateNexts())
                sn.unbind();
        }
    }
}
