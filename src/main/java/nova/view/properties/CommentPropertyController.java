/*
 * Drives the property panel for comment components. install fills the controls from one comment
 * and then binds that comment's properties to them. multiInstall collects the same properties from
 * several comments into arrays and hands each group to the inherited multiSetup. unInstall
 * releases whichever mode was active, copies the name into an empty text, resets the controls
 * through clear and removes the tab. init must run first, because both install paths call
 * installProperty on the pane controller it stores.
 */
package nova.view.properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import nova.MainApp;
import nova.model.components.NMComment;
import nova.model.components.NMComponent;
import nova.view.PropertyPaneController;

/**
 * Controller class for the comment component Property tab.
 *
 */
public class CommentPropertyController extends PropertyController<NMComment> {

    @FXML
    private AnchorPane commentPropertyPane;
    @FXML
    private Label nameLabel;
    @FXML
    private TextField nameField;
    @FXML
    private Label textLabel;
    @FXML
    private TextArea textArea;
    @FXML
    private Spinner<Integer> sizeSpin;
    @FXML
    private ColorPicker fillPicker;
    @FXML
    private CheckBox transparentBox;
    @FXML
    private CheckBox runtimeBox;
    @FXML
    private Label backgroundLabel;
    @FXML
    private ColorPicker backgroundPicker;

    // Reference to PropertyPaneController, which controls the accordions of the Property tab
    private PropertyPaneController propertyPaneController;

    /**
     * Holds the spinner's value so that multi-selection setup can observe the size as an
     * IntegerProperty. It is bound in initialize, so it can only be read, and writes must go
     * through the spinner's value factory.
     */
    private IntegerProperty sizeProperty = new SimpleIntegerProperty();

    /**
     * Filled by multiInstall with one slot per selected comment, in the same order as the
     * components array. unInstall walks these arrays to release each binding.
     */
    private StringProperty[] textProps;
    private IntegerProperty[] sizeProps;
    private ObjectProperty<Color>[] fillProps;
    private BooleanProperty[] runtimeProps;
    private BooleanProperty[] transparentProps;
    private ObjectProperty<Color>[] backgroundProps;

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

        // When the popup bound to the name label fires, it selects and focuses the name text.
        mainApp.bindPopup(nameLabel, "command", event -> {
            nameSelectAll();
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

        textLabel.setLabelFor(textArea);

        textLabel.setOnMouseClicked(event -> {
            fieldSelectAll(event);
        });

        // Set up the spinner.
        SpinnerValueFactory.IntegerSpinnerValueFactory factory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(6, 24, 1);
        // The spinner allows sizes from 6 to 24, and the model's size and the value 10 used by
        // clear are both written into this factory.
        sizeSpin.setValueFactory(factory);
        // After this bind, sizeProperty follows the spinner and can't be set directly, which is
        // why the size callback in multiInstall writes to the value factory.
        sizeProperty.bind(sizeSpin.valueProperty());

        // bind transparent to background
        backgroundPicker.disableProperty().bind(transparentBox.selectedProperty());
        // Ticking transparent disables the background picker and label, but the background colour
        // stays bound to the model and keeps its value.
        backgroundLabel.disableProperty().bind(transparentBox.selectedProperty());

    }

    /**
     * Installs this property tab on the given comment component
     *
     * @param model the comment component this tab is installed on
     */
    @Override
    public void install(NMComment model) {

        // Each control is first set from the model, and only then is the model bound to it.
        // Binding first would copy the control's leftover value into the model. Only the text is
        // bound both ways, so later changes to the model's code also show in the text area.
        this.model = model;

        // update name field
        nameField.setText(this.model.nameProperty().get());
        // Runs after the field holds the model's name and before the model's name is bound to the
        // field.
        recordInitialName();

        // update text area
        textArea.setText(this.model.getCode());

        // bind name field with model
        this.model.nameProperty().bind(nameField.textProperty());

        // bind text area with model
        this.model.codeProperty().bindBidirectional(textArea.textProperty());

        // update spinner
        sizeSpin.getValueFactory().setValue(this.model.getSize());

        // bind spinner with model
        this.model.sizeProperty().bind(sizeSpin.getValueFactory().valueProperty());

        // update fillPicker
        fillPicker.setValue(this.model.getFill());
        // bind fillPicker with model
        this.model.fillProperty().bind(fillPicker.valueProperty());

        // runtime box
        runtimeBox.setSelected(this.model.isRuntime());
        this.model.runtimeProperty().bind(runtimeBox.selectedProperty());
        transparentBox.setSelected(this.model.isTransparent());
        this.model.transparentProperty().bind(transparentBox.selectedProperty());
        backgroundPicker.setValue(this.model.getBackground());
        this.model.backgroundProperty().bind(backgroundPicker.valueProperty());

        // install the tab on the property pane
        propertyPaneController.installProperty(this);
    }

    @Override
    public void multiInstall(NMComponent<?>[] components) {

        // Must run before the arrays are created, since their length comes from modelCount, which
        // is read after this call.
        super.multiInstall(components);

        textProps = new StringProperty[modelCount];
        sizeProps = new IntegerProperty[modelCount];
        // These are raw arrays because Java can't create an array of a generic type such as
        // ObjectProperty<Color>.
        fillProps = new ObjectProperty[modelCount];
        transparentProps = new BooleanProperty[modelCount];
        runtimeProps = new BooleanProperty[modelCount];
        backgroundProps = new ObjectProperty[modelCount];

        for (int i = 0; i < modelCount; i++) {
            // Every component is cast to NMComment, so a mixed selection would throw
            // ClassCastException here.
            NMComment comment = (NMComment) components[i];
            sizeProps[i] = comment.sizeProperty();
            textProps[i] = comment.codeProperty();
            fillProps[i] = comment.fillProperty();
            transparentProps[i] = comment.transparentProperty();
            runtimeProps[i] = comment.runtimeProperty();
            backgroundProps[i] = comment.backgroundProperty();
        }

        // The 10 passed here matches the size clear restores. The callback sets the spinner
        // through its factory, because sizeProperty itself is bound.
        multiSetup(sizeProps, sizeProperty, 10, number -> {
            sizeSpin.getValueFactory().setValue((Integer) number);
        });

        // Only the text setup passes the trailing true, and only the text properties are later
        // released with unbindBidirectional.
        multiSetup(textProps, textArea.textProperty(), "", s -> {
            textArea.setText(s);
        }, true);

        multiSetup(fillProps, fillPicker.valueProperty(), Color.BLACK, color -> {
            fillPicker.setValue(color);
        });

        multiSetup(transparentProps, transparentBox.selectedProperty(), true, b -> {
            transparentBox.setSelected(b);
        });

        multiSetup(runtimeProps, runtimeBox.selectedProperty(), true, b -> {
            runtimeBox.setSelected(b);
        });

        multiSetup(backgroundProps, backgroundPicker.valueProperty(), Color.BLACK, color -> {
            backgroundPicker.setValue(color);
        });

        propertyPaneController.installProperty(this);
    }

    /**
     * Uninstalls this property tab from the comment component
     */
    @Override
    public void unInstall() {
        // clear sets both model and models to null, so a repeated unInstall in either mode returns
        // early without touching bindings or the pane.
        if (multiMode) {
            if (models == null) {
                return;
            }
            super.unInstall();
            for (int i = 0; i < modelCount; i++) {
                // Releasing a two-way binding needs the same partner property, which is the text
                // area's text.
                textProps[i].unbindBidirectional(textArea.textProperty());
                sizeProps[i].unbind();
                fillProps[i].unbind();
                transparentProps[i].unbind();
                runtimeProps[i].unbind();
                backgroundProps[i].unbind();
            }
            NMComponent component;
            for (int i = 0; i < modelCount; i++) {
                // This runs after unbinding, so setCode no longer reaches the text area, and
                // clear's blank text can't wipe it. For example, a comment named note with empty
                // text ends up with the text note.
                if ((component = models[i]).getCode() == null || component.getCode().isEmpty()) {
                    component.setCode(component.getName());
                }
            }

        } else {
            if (model == null) {
                return;
            }
            super.unInstall();

            // unbind all model properties
            model.nameProperty().unbind();
            // Each property is released before clear runs below. Otherwise, resetting the controls
            // would push a blank name, black fill and default flags into the model.
            model.codeProperty().unbindBidirectional(textArea.textProperty());
            model.sizeProperty().unbind();
            model.fillProperty().unbind();
            model.transparentProperty().unbind();
            model.runtimeProperty().unbind();
            model.backgroundProperty().unbind();

            if (model.getCode() == null || model.getCode().isEmpty()) {
                model.setCode(model.getName());
            }
        }
        // clear resets every control and drops the model references, which is what makes the null
        // checks above stop a second unInstall.
        clear();

        propertyPaneController.unInstallProperty();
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
     * Clear all the fields in this controller.
     */
    public void clear() {
        nameField.setText("");
        textArea.setText("");
        // These are the values shown when nothing is installed: size 10, black fill, white
        // background, transparent ticked and runtime unticked.
        sizeSpin.getValueFactory().setValue(10);
        fillPicker.setValue(Color.BLACK);

        backgroundPicker.setValue(Color.WHITE);
        transparentBox.setSelected(true);
        runtimeBox.setSelected(false);

        model = null;
        models = null;
    }

    /**
     * Response to user's click on undo and redo button in the Property tab.
     *
     * @param event the button event to respond to
     */
    @FXML
    private void handleUndoRedo(Event event) {
        // The button is chosen by its id: only the id undoBut undoes, and any other button redoes.
        // The event source must be a Button, or the cast throws.
        if (((Button) event.getSource()).getId().equals("undoBut")) {
            textArea.undo();
        } else {
            textArea.redo();
        }
    }

    @FXML
    @Override
    protected void unFocus(MouseEvent event) {
        super.unFocus(event);
    }

    @Override
    public Pane getPane() {
        return commentPropertyPane;
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }

}
