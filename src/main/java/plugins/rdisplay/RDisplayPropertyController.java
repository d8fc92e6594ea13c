/*
 * Edits an R-display model's name, code, language, pin state, plot mode and comment through an
 * FXML sheet. Loading the layout calls initialize(), which embeds a code editor, sends focus
 * changes to setAlive and ties the language buttons to a langType property. init() then stores the
 * pane controller. install() fills the controls from the model, binds the model to them and shows
 * the sheet. unInstall() releases the bindings, empties the editor and hides the sheet.
 */
package plugins.rdisplay;

import java.io.IOException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.properties.PropertyController;
import nova.view.util.codemirror.CodeEditor;

import plugins.NMRDisplay;

public class RDisplayPropertyController extends PropertyController<NMRDisplay> {

    private PropertyPaneController paneContr;
    @FXML
    private VBox rdisplayPropertyPane;
    @FXML
    private Label nameLabel, valueLabel;
    @FXML
    private HBox langBox;
    @FXML
    private Label plotLabel;
    @FXML
    private TextField nameField;
    @FXML
    private RadioButton JSBut, RBut;
    @FXML
    private StackPane codePane;
    @FXML
    private GridPane main;

    @FXML
    private NumberField plotField;
    @FXML
    private CheckBox pinBox;
    @FXML
    private RadioButton completeBut, continuousBut;
    @FXML
    private ToggleGroup langToggle, plotGroup;
    @FXML
    private TextArea commentArea;

    private CodeEditor codeArea;

    /**
     * Carries the chosen language between the buttons and the model. handleLang writes it, a
     * listener mirrors it onto the toggle group, and install() binds the model to it.
     */
    private ObjectProperty<NMComponent.LangType> langType = new SimpleObjectProperty<>();

    public RDisplayPropertyController() {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource(NVRDisplay.TYPE + "Property.fxml"));
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param propertyPaneController the property pane controller
     */

    @Override
    public void init(PropertyPaneController propertyPaneController, MainApp mainapp) {
        this.paneContr = propertyPaneController;
        this.mainApp = mainapp;

        mainapp.bindPopup(nameLabel, NVRDisplay.TYPE, e -> {
             fieldSelectAll(e);
         });

    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();

        // The editor is created in code rather than injected, so it exists only after initialize()
        // has run.
        codeArea = new CodeEditor();
        codePane.getChildren().add(codeArea);

        nameLabel.setLabelFor(nameField);
        valueLabel.setLabelFor(codeArea);
        valueLabel.setOnMouseClicked(e -> fieldSelectAll(e));

        // Focus gained by the name field or the editor calls setAlive(true), and losing it calls
        // setAlive(false).
        nameField.focusedProperty().addListener((obs, oldVal, newVal) -> setAlive(newVal));
        codeArea.webFocusedProperty().addListener((obs, oldVal, newVal) -> setAlive(newVal));

        // The interval label and field are disabled whenever completeBut is selected.
        plotLabel.disableProperty().bind(completeBut.selectedProperty());
        plotField.disableProperty().bind(completeBut.selectedProperty());
        // This fires only when the value changes. Any language other than JS selects RBut.
        langType.addListener((observableValue, lang, lang2) -> {
            langToggle.selectToggle(lang2 == NMComponent.LangType.JS ? JSBut : RBut);
        });
    }

    @Override
    public void install(NMRDisplay newModel) {
        model = newModel;
        nameField.setText(model.nameProperty().get());
        recordInitialName();

        codeArea.setText(model.getCode());
        commentArea.setText(model.getComment());
        langType.setValue(model.getLangType());
        pinBox.setSelected(model.isPinned());
        plotField.setValue(model.getPlotInterval());
        // The model's contPlot later follows continuousBut alone, so false stands for complete
        // plotting.
        if (model.isContPlot()) continuousBut.setSelected(true);
        else completeBut.setSelected(true);

        model.nameProperty().bind(nameField.textProperty());
        model.codeProperty().bind(codeArea.textProperty());
        model.langTypeProperty().bind(langType);
        // The pin flag is bound both ways, so changes made to the model elsewhere also show in the
        // check box.
        model.pinnedProperty().bindBidirectional(pinBox.selectedProperty());
        model.contPlotProperty().bind(continuousBut.selectedProperty());
        model.plotIntervalProperty().bind(plotField.valueProperty());
        model.commentProperty().bind(commentArea.textProperty());

        paneContr.installProperty(this);

    }

    @Override
    public void unInstall() {
        if (model == null) return;
        super.unInstall();
        model.nameProperty().unbind();
        model.codeProperty().unbind();
        model.langTypeProperty().unbind();
        // A two-way binding is removed by naming the same partner property it was made with.
        model.pinnedProperty().unbindBidirectional(pinBox.selectedProperty());
        model.contPlotProperty().unbind();
        model.plotIntervalProperty().unbind();
        model.commentProperty().unbind();
        // Clearing after unbinding keeps the empty text out of the model's code.
        clear();
        paneContr.unInstallProperty();
    }

    // the radio button ids are the LangType constant names
    @FXML
    private void handleLang(Event e) {
        // For example, a button with id JS sets LangType.JS, and an id that matches no constant
        // makes valueOf throw IllegalArgumentException.
        langType.set(Enum.valueOf(NMComponent.LangType.class, ((RadioButton) e.getSource()).getId()));
    }

    @FXML
    private void handleUndoRedo(Event e) {
        // Only the button with id undoBut undoes; any other button wired to this handler redoes.
        if (((Button) e.getSource()).getId().equals("undoBut")) codeArea.undo();
        else codeArea.redo();
    }

    @FXML
    private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    private void clear() {
        codeArea.setText("");
    }

    @Override
    public Pane getPane() {
        return rdisplayPropertyPane;
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }

    @Override
    public void replaceText(String text) {
        // Incoming text replaces the editor's current selection, not the name field's.
        codeArea.replaceSelection(text);
    }
}
