/*
 * Edits one event, or several at once, through a name field, pre/post and one-time/multi radio
 * buttons, two code editors (codeArea and actionArea) and a comment area. install binds a single
 * event's properties to these controls. multiInstall gathers the same properties from every
 * selected event into parallel arrays and links each array to its control through multiSetup.
 * unInstall undoes whichever mode is active, clears the controls and reports the pane as closed.
 * The FXML initialize creates the editors, so it must run before init hands them mainApp.
 */
package nova.view.properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMEvent;
import nova.view.PropertyPaneController;
import nova.view.util.codemirror.CodeEditor;

/**
 * Property Sheet Controller for events
 */
public class EventPropertyController extends PropertyController<NMEvent> {

    private PropertyPaneController propertyPaneController; // The property pane controller
    /**
     * Created in initialize rather than injected by FXML; install binds them both ways to the
     * model's code and action.
     */
    private CodeEditor codeArea, actionArea;

    /**
     * Parallel arrays filled by multiInstall with one slot per selected event, slot i taken from
     * models[i]; unInstall walks them to undo the links.
     */
    private StringProperty[] codeProps, actionProps;
    private BooleanProperty[] preProps, onetimeProps;
    private StringProperty[] commentProps;

    /**
     * Only codeArea or actionArea is stored here, and only when it gains focus; replaceText writes
     * into it.
     */
    private CodeEditor lastFocused = null;

    @FXML private ToggleGroup prePost = new ToggleGroup(); // Radio button group for choosing pre-event or post-event
    @FXML private ToggleGroup oneMulti = new ToggleGroup(); // Radio button group for choosing whether an event is one-time or not
    @FXML private BorderPane eventPropertyPane;
    @FXML private RadioButton preBut;
    @FXML private RadioButton postBut;
    @FXML private RadioButton oneBut;
    @FXML private RadioButton multiBut;
    @FXML private TextField nameField; // Text field containing the name of the event.
    @FXML private StackPane codePane;
    @FXML private StackPane actionPane;
    @FXML private Label nameLabel;
    @FXML private Label valueLabel;
    @FXML private Label actionLabel;
    @FXML private TextArea commentArea;


    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainApp) {
        this.propertyPaneController = propertyPaneController;
        this.mainApp = mainApp;
        // Needs the editors built by initialize, so the FXML load must come before init.
        codeArea.setMainApp(mainApp);
        actionArea.setMainApp(mainApp);
        mainApp.bindPopup(nameLabel, "Event", event->nameSelectAll());
    }

    /**
     * Called by the FXML loader to initialize the property sheet
     */
    @Override
    @FXML
    protected void initialize() {
        super.initialize();
        // Set up custom text areas
        codeArea = new CodeEditor();
        actionArea = new CodeEditor();
        codePane.getChildren().add(codeArea);
        actionPane.getChildren().add(actionArea);

        nameLabel.setLabelFor(nameField);
        valueLabel.setLabelFor(codeArea);
        valueLabel.setOnMouseClicked(event -> fieldSelectAll(event));
        actionLabel.setLabelFor(actionArea);
        actionLabel.setOnMouseClicked(event -> fieldSelectAll(event));

        // The name field only marks the pane alive and is not tracked in lastFocused, so inserted
        // text never goes to it.
        nameField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            setAlive(newValue);
        });
        codeArea.webFocusedProperty().addListener((observable, oldValue, newValue) -> {
            setAlive(newValue);
            if(newValue){
                lastFocused = codeArea;
            }
        });
        actionArea.webFocusedProperty().addListener((observable, oldValue, newValue) -> {
            setAlive(newValue);
            if(newValue){
                lastFocused = actionArea;
            }
        });
    }

    /**
     * Installs the data from the event model into the property sheet
     * @param model The bound model object that we wish to edit
     */
    @Override
    public void install(NMEvent model) {
        this.model = model;
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();

        // Both buttons of each pair are set from the model before the bindings below, so the
        // model's values are shown instead of being replaced by the buttons' defaults.
        preBut.setSelected(this.model.isPre());
        postBut.setSelected(!this.model.isPre());

        oneBut.setSelected(this.model.isOneTime());
        multiBut.setSelected(!this.model.isOneTime());

        codeArea.setText(this.model.getCode());
        actionArea.setText(this.model.getAction());
        commentArea.setText(this.model.getComment());

        // Bind the Strings to the corresponding properties in the NMEvent class
        this.model.nameProperty().bind(nameField.textProperty());
        // pre and oneTime follow only preBut and oneBut, while postBut and multiBut are set but
        // not bound. Code and action are bound both ways, so changes made on the model also reach
        // the editors.
        this.model.preProperty().bind(preBut.selectedProperty());
        this.model.oneTimeProperty().bind(oneBut.selectedProperty());
        this.model.codeProperty().bindBidirectional(codeArea.textProperty());
        this.model.actionProperty().bindBidirectional(actionArea.textProperty());
        this.model.commentProperty().bind(commentArea.textProperty());

        // Mark the property pane as ready for use
        propertyPaneController.installProperty(this);
    }

    @Override
    public void multiInstall(NMComponent<?>[] models){
        // The loop below relies on modelCount and models as set up by super.multiInstall.
        super.multiInstall(models);
        codeProps = new StringProperty[modelCount];
        actionProps = new StringProperty[modelCount];
        preProps = new BooleanProperty[modelCount];
        onetimeProps = new BooleanProperty[modelCount];
        commentProps = new StringProperty[modelCount];

        for(int i=0; i<modelCount; ++i){
            // Every selected component is cast to NMEvent, so a non-event in models throws
            // ClassCastException.
            NMEvent event = (NMEvent) models[i];
            codeProps[i] = event.codeProperty();
            actionProps[i] = event.actionProperty();
            preProps[i] = event.preProperty();
            onetimeProps[i] = event.oneTimeProperty();
            commentProps[i] = event.commentProperty();
        }

        // Each control is linked to its whole array through multiSetup, with a default value (""
        // or false) and a setter that writes a value into the control.
        multiSetup(codeProps, codeArea.textProperty(), "", v->codeArea.setText(v), true);
        multiSetup(actionProps, actionArea.textProperty(), "", v->actionArea.setText(v), true);
        multiSetup(preProps, preBut.selectedProperty(), false, v->preBut.setSelected(v));
        multiSetup(onetimeProps, oneBut.selectedProperty(), false, v->oneBut.setSelected(v));
        multiSetup(commentProps, commentArea.textProperty(), "", v->commentArea.setText(v), false);

        // Mark the property pane as ready for use
        propertyPaneController.installProperty(this);
    }


    /**
     * Deinstalls the event from the property sheet editing pane
     */
    @Override
    public void unInstall() {
        // Undoes only the bindings of the mode that installed, and returns early when nothing is
        // installed; each bidirectional link is removed using the same editor property it was made
        // with.
        if(multiMode){
            if(models==null)return;
            super.unInstall();
            for(int i=0; i<modelCount; ++i){
                codeProps[i].unbindBidirectional(codeArea.textProperty());
                actionProps[i].unbindBidirectional(actionArea.textProperty());
                preProps[i].unbind();
                onetimeProps[i].unbind();
                commentProps[i].unbind();
            }
        }else {
            if(model==null)return;
            super.unInstall();
            model.nameProperty().unbind();
            model.preProperty().unbind();
            model.oneTimeProperty().unbind();
            model.codeProperty().unbindBidirectional(codeArea.textProperty());
            model.actionProperty().unbindBidirectional(actionArea.textProperty());
            model.commentProperty().unbind();
        }
        // Runs after every binding is removed, so the emptied controls do not write blanks into
        // the events.
        clear();
        // Mark the property pane as closed
        propertyPaneController.unInstallProperty();
    }

    @FXML
    private void nameSelectAll(){
        nameField.selectAll();
        nameField.requestFocus();
    }

    /**
     * Clear all selections and data from property sheet
     */
    public void clear() {
        // Resetting model and models to null makes a second unInstall return early.
        preBut.setSelected(false);
        oneBut.setSelected(false);
        nameField.setText("");
        codeArea.setText("");
        actionArea.setText("");
        commentArea.setText("");
        model = null;
        models = null;
    }

    @FXML
    private void handleUndoRedo(Event event){
        // The id of the source button decides which editor acts; the cast assumes a Button raised
        // the event, and an unknown id does nothing.
        switch (((Button)event.getSource()).getId()){
            case "conditionUndoBut":
                codeArea.undo();
                break;
            case "conditionRedoBut":
                codeArea.redo();
                break;
            case "actionUndoBut":
                actionArea.undo();
                break;
            case "actionRedoBut":
                actionArea.redo();
                break;
        }
    }

    @Override
    public void replaceText(String replacement) {
        // Before either editor has been focused, the text is dropped.
        if(lastFocused != null){
            lastFocused.replaceSelection(replacement);
        }
    }

    @Override
    @FXML
    protected void unFocus(MouseEvent event) {
        // Carries @FXML so the FXML can name it as a handler; it only delegates to the superclass.
        super.unFocus(event);
    }

    @Override
    public boolean safeToQuit(){
        boolean success;
        // codeArea is checked first; if it fails, false is returned without checking actionArea,
        // and otherwise the result is actionArea's check.
        if(!(success = checkSyntax(codeArea)))return success;
        return checkSyntax(actionArea);
    }

    @Override
    public Pane getPane() {
        return eventPropertyPane;
    }

    @Override
    public TextField getNameField(){
        return nameField;
    }
}
