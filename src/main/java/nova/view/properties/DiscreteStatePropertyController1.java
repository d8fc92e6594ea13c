/*
 * Edits one discrete state. Its name and initial-value code are bound to a text field and a code
 * editor, and one "next" code editor per element of its chosen group is shown as a tab. A group
 * can be picked by typing its name or changed on the model. In both cases the group listener fills
 * the group field and element view, and fixList resizes the per-element entries and rebuilds the
 * tabs through NextWins. The FXML initialize and init must run before install, and unInstall
 * removes the bindings and group listener that install set up. Inserted text goes to whichever
 * field last had focus.
 */
package nova.view.properties;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import nova.MainApp;
import nova.model.components.NMDiscreteState;
import nova.model.components.NMEnum;
import nova.view.PropertyPaneController;
import nova.view.util.codemirror.CodeEditor;

/**
 * Property sheet controller for discrete states
 */
public class DiscreteStatePropertyController1 extends PropertyController<NMDiscreteState> {

    /**
     * Set by init; install reports this controller to it once the bindings are in place.
     */
    private PropertyPaneController propertyPaneController; // The property pane controller
    @FXML
    private VBox main;
    @FXML
    private Button OpenDVBut;
    @FXML
    private Label nameLabel;
    @FXML
    private Label initLabel;
    @FXML
    private Label nextLabel;
    @FXML
    private TextField nameField;
    @FXML
    private TextField discreteStateField;
    @FXML
    private TextArea stateNameView; // Box containing the list of states in the chosen DS
    @FXML
    private StackPane initPane;
    @FXML
    private TabPane nextPane;

    /**
     * Created in initialize rather than injected by FXML and placed inside initPane; install binds
     * the model's initial code to its text.
     */
    private CodeEditor initArea;
    /**
     * Holds whichever of the group field, initArea or a next editor last gained focus; replace
     * uses it to decide where text goes, and it stays null until one of them is focused.
     */
    private Node lastFocused;
    private NextWins nextWins;

    private ObservableList<NMDiscreteState.StateNext> nexts;

    // Listener that tracks the current discrete state group selected in the model
    // When the DS group for which this discrete state is defined changes, update the controller
    // accordingly
    private ChangeListener<NMEnum> dsGroupListener = (observable, oldEnum, newEnum) -> {
        // A cleared group empties the field, the element view and every next entry.
        if (newEnum == null) {
            discreteStateField.clear();
            stateNameView.clear();
            fixList(null);
        } else {
            discreteStateField.setText(newEnum.getName());
            stateNameView.setText(newEnum.getElementList());
            // Rebuilds the per-element entries so they match the new group's elements one for one.
            fixList(newEnum);
        }
    };

    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;
        // Registers the name label with mainApp under the key "DiscreteState", with fieldSelectAll
        // as its action.
        mainApp.bindPopup(nameLabel, "DiscreteState", event->fieldSelectAll(event));
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();
        this.nameLabel.setLabelFor(nameField);

        initArea = new CodeEditor();
        initArea.webFocusedProperty().addListener((observable, oldValue, newValue) -> {
            setAlive(newValue);
        });
        initPane.getChildren().add(initArea);
        initArea.webFocusedProperty().addListener((observable, oldValue, newValue) -> {
            // Only gaining focus updates lastFocused; losing focus keeps the editor remembered, so
            // a later insert still lands there.
            setAlive(newValue);
            if(newValue)
                lastFocused = initArea;
        });
        initLabel.setLabelFor(initArea);
        initLabel.setOnMouseClicked(event -> fieldSelectAll(event));
        discreteStateField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            setAlive(newValue);
            if(newValue){
                lastFocused = discreteStateField;
            }
        });

        // Pressing Enter checks the typed name against mainApp's enums. An unknown name shows an
        // error and puts back the current group's name. A known name goes through replace, which
        // takes the group-name branch while this field is lastFocused.
        discreteStateField.setOnAction(event -> {
            String enumName = discreteStateField.getText();
            List<String> elements = mainApp.getEnumElements(enumName);
            if (elements == null) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Error");
                alert.setHeaderText("Error in Discrete State / Group");
                alert.setContentText("There is no Discrete State or Group called \""
                                             + enumName + "\". Please check the name and try again.");
                alert.showAndWait();
                // Restore the previous group name (empty if none was set)
                discreteStateField.setText(model.getDsGroup() == null ? "" : model.getDsGroup().getName());
            } else {
                replace(discreteStateField.getText());
            }
        });
    }

    @Override
    public void install(NMDiscreteState model) {
        this.model = model;
        // The name is copied into the field before the bind, so the model, which then follows the
        // field, keeps its current name instead of taking an empty one.
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();
        this.model.nameProperty().bind(nameField.textProperty());

        // Keeps the editor in step with later group changes on the model; unInstall removes it
        // again.
        this.model.dsGroupProperty().addListener(dsGroupListener);

        nexts = this.model.getStateNexts();
        // Fits the saved next entries to the group's elements before the tabs are built; for
        // example, five saved entries on a three-element group lose their last two.
        fixList(this.model.getDsGroup());

        initArea.setText(this.model.getInitial());
        this.model.initialProperty().bind(initArea.textProperty());

        // Created after fixList has run, so on the first install the guard in fixList skips the
        // tab rebuild and the tabs are built here.
        nextWins = new NextWins();
        nextWins.initData(nextPane);

        if(model.getDsGroup()!=null) {
            discreteStateField.setText(model.getDsGroup().getName());
            stateNameView.setText(model.getDsGroup().getElementList());
        }
        propertyPaneController.installProperty(this);
    }

    private void clean() {
        discreteStateField.clear();
        stateNameView.clear();
    }

    @Override
    public void unInstall() {
        // When no model was ever installed nothing is bound, so there is nothing to undo.
        if(model==null)return;
        super.unInstall();
        this.model.nameProperty().unbind();
        this.model.initialProperty().unbind();
        this.model.dsGroupProperty().removeListener(dsGroupListener);
        // Unbinds each next entry from its tab editor, so later typing in those editors no longer
        // reaches the model.
        nextWins.unInstall();
        clean();
    }

    @FXML
    private void nameSelectAll(){
        nameField.selectAll();
        nameField.requestFocus();
    }

    @FXML
    private void handleUndoRedo(Event event){}

    @Override
    public Pane getPane() {
        return main;
    }

    @Override
    public TextField getNameField(){
        return nameField;
    }

    /**
     * Matches nexts to the group's elements by position. Extra entries are removed from the end,
     * the rest are renamed to the element at the same index, and missing ones are appended. For
     * example, two entries on a four-element group are renamed to elements 0 and 1, and new
     * entries are made for elements 2 and 3. The next code of every surviving index is kept.
     */
    private void fixList(NMEnum dsGroup) {
        if (dsGroup == null) {
            nexts.clear();
        } else {
            int size = dsGroup.size();
            List<String> elements = dsGroup.getElements();
            if (size < nexts.size())
                for (int i = nexts.size() - 1; i >= size; --i) nexts.remove(i);
            for (int i = 0; i < nexts.size(); ++i) nexts.get(i).setState(elements.get(i));
            if (size > nexts.size())
                for (int i = nexts.size(); i < size; ++i)
                    nexts.add(new NMDiscreteState.StateNext(elements.get(i)));
        }
        // Skipped until install has created NextWins; after that, the tabs are rebuilt to match
        // the adjusted list.
        if(nextWins!=null)
            nextWins.initData(nextPane);
    }

    @FXML
    private void handleOpenDV(){
        mainApp.getProjectOps().handleOp("projEnums");
    }

    @Override
    public void replaceText(String replacement) {
        replace(replacement);
    }

    @Override
    public void replace(String replacement) {
        // Text goes either into the init or next editor that last had focus, or, when the group
        // field had focus, is taken as a group name.
        if(lastFocused != discreteStateField){
            // When lastFocused is none of the editors (still null, for instance), the text is
            // dropped and only touch runs.
            if(lastFocused == initArea)
                initArea.replaceSelection(replacement);
            for(CodeEditor editor : nextWins.cedits){
                if(lastFocused == editor){
                    editor.replaceSelection(replacement);
                    break;
                }
            }
        }else {
            // The first project enum whose name equals the text becomes the group and the method
            // returns at once; setting the group fires dsGroupListener, which refreshes the field
            // and the tabs.
            List<NMEnum> enums = mainApp.getProject().getEnumList().getEnums();
            for (NMEnum enm : enums) {
                if (enm.getName().equals(replacement)) {
                    model.setDsGroup(enm);
                    return;
                }
            }
            // No name matched, so the group is cleared, which also empties the next entries
            // through the listener.
            model.setDsGroup(null);
        }
        model.touch();
    }

    /**
     * Holds the tab editors for the next entries; each initData call clears nextPane and makes a
     * new editor and tab for every entry in the model's list.
     */
    class NextWins{

        public SplitPane main = new SplitPane();
        private ArrayList<CodeEditor> cedits = new ArrayList<>();

        public NextWins(){
            main.setOrientation(Orientation.VERTICAL);
        }

        public void initData(TabPane nextPane) {
            nextPane.getTabs().clear();

            for(NMDiscreteState.StateNext next :
                    model.getStateNexts()){
                // Each editor starts with the entry's saved next code. The entry's next property
                // is then bound to the editor, so typing updates the model, and the tab title
                // follows the entry's state name.
                CodeEditor editor = new CodeEditor(next.getNext(), mainApp);
                editor.webFocusedProperty().addListener((observable, oldValue, newValue) -> {
                    setAlive(newValue);
                    if(newValue)
                        lastFocused = editor;
                });
                next.nextProperty().bind(editor.textProperty());
                cedits.add(editor);
                Tab tab = new Tab();
                tab.setStyle("-fx-font-size: 11px;");
                tab.setClosable(false);
                tab.setContent(editor);
                tab.textProperty().bind(next.stateProperty());
                nextPane.getTabs().add(tab);
            }
        }

        public void unInstall(){
            for (NMDiscreteState.StateNext next : model.getStateNexts()){
                next.unbind();
            }
        }
    }

}
