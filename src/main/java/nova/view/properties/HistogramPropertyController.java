/*
 * Connects the histogram property pane's controls to one NMHistogram model or to several at once.
 * initialize joins each control to a private mirror property. Y bounds, plot interval, input name
 * and Y auto follow their controls one way. X bounds and bucket size are kept in step both ways by
 * listener pairs. install loads the model's values into the controls, then binds the model's
 * properties to the mirrors and controls, so later edits reach the model. multiInstall gathers
 * each histogram's properties into arrays for the inherited multiSetup, and unInstall undoes
 * whichever mode is active and then empties the controls.
 */
package nova.view.properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import nova.MainApp;
import nova.model.components.NMComponent;
import nova.model.components.NMHistogram;
import nova.util.NumberField;
import nova.view.PropertyPaneController;

public class HistogramPropertyController extends IOPropertyController<NMHistogram> {

    private PropertyPaneController propertyPaneController;
    @FXML
    private BorderPane histogramPropertyPane;

    @FXML
    private Label nameLabel;
    @FXML
    private TextField nameField;
    @FXML
    private Label captionLabel;
    @FXML
    private Label inputLabel;
    @FXML
    private TextField captionField;
    @FXML
    private NumberField loYField;
    @FXML
    private NumberField hiYField;
    @FXML
    private NumberField loXField;
    @FXML
    private NumberField hiXField;
    @FXML
    private NumberField plotField;
    @FXML
    private TextField inputField;
    @FXML
    private Spinner<Integer> bucketSpin;
    @FXML
    private Label plotLabel;
    @FXML
    private RadioButton completeBut;
    @FXML
    private RadioButton continuousBut;
    @FXML
    private TextArea commentArea;
    @FXML
    private CheckBox yAutoBox;
    @FXML
    private Label yAxisLab;

    // multiset only
    private DoubleProperty[] loYProps;
    private DoubleProperty[] hiYProps;
    private DoubleProperty[] loXProps;
    private DoubleProperty[] hiXProps;
    private IntegerProperty[] bucketProps;
    private IntegerProperty[] plotProps;
    private StringProperty[] inputProps;
    private StringProperty[] commentProps;
    private BooleanProperty[] yAutoProps;

    /**
     * Mirror properties sit between the controls and the model: install binds model properties to
     * these, and multiInstall passes them to multiSetup.
     */
    private DoubleProperty loYProperty = new SimpleDoubleProperty();
    private DoubleProperty hiYProperty = new SimpleDoubleProperty();
    private DoubleProperty loXProperty = new SimpleDoubleProperty();
    private DoubleProperty hiXProperty = new SimpleDoubleProperty();
    private IntegerProperty plotProperty = new SimpleIntegerProperty();
    private IntegerProperty bucketProperty = new SimpleIntegerProperty();
    private StringProperty inputProperty = new SimpleStringProperty();
    private BooleanProperty yAutoProperty = new SimpleBooleanProperty();
    /**
     * Kept as a field so the bucket listeners and clear can write the spinner value directly.
     */
    private SpinnerValueFactory<Integer> bucketSpinFactory;

    @Override
    public void init(PropertyPaneController controller, MainApp app) {
        this.propertyPaneController = controller;
        this.mainApp = app;
        app.bindPopup(nameLabel, "Histogram", event -> nameSelectAll());
        captionLabel.setOnMouseClicked(event -> selectAll(captionField));
        inputLabel.setOnMouseClicked(event -> selectAll(inputField));
        // The input field reports focus through setAlive, as the base class does for the name and
        // caption fields.
        inputField.focusedProperty().addListener((value, oldValue, newValue) -> setAlive(newValue));
    }

    @FXML
    private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    private void selectAll(TextField field) {
        field.selectAll();
        field.requestFocus();
    }

    @Override
    public Pane getPane() {
        return histogramPropertyPane;
    }

    /**
     * Initializes the property controller.
     */
    @Override
    @FXML
    protected void initialize() {
        // The base initialize must run first: it stores the name and caption fields and adds their
        // focus listeners.
        super.initialize(nameField, captionField);

        // Integer spinner
        bucketSpinFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, 1);
        bucketSpin.setValueFactory(bucketSpinFactory);

        // do the number fields first
        Property<?>[] properties = {loYProperty, hiYProperty, plotProperty};
        Property<?>[] fieldProperties = {loYField.valueProperty(), hiYField.valueProperty(), plotField.valueProperty()};
        // Index i pairs properties[i] with fieldProperties[i], so both arrays must stay in the
        // same order; each mirror then follows its field one way only.
        for (int i = 0; i < 3; i++) {
            ((Property<Comparable>) properties[i]).bind((ObservableValue<Comparable>) fieldProperties[i]);
        }

        // X bounds use a pair of listeners rather than bind, because install binds the model's X
        // properties bidirectionally to these mirrors, so a model change must also flow back into
        // the field; the loop stops because a JavaFX property fires no change when set to the
        // value it already holds.
        loXField.valueProperty().addListener((value, oldValue, newValue) ->
                loXProperty.setValue(newValue));
        loXProperty.addListener((value, oldValue, newValue) ->
                loXField.setValue(newValue));
        hiXField.valueProperty().addListener((value, oldValue, newValue) ->
                hiXProperty.setValue(newValue));
        hiXProperty.addListener((value, oldValue, newValue) -> hiXField.setValue(newValue));

        // Bucket size gets the same two-way listener pair, since install also binds it
        // bidirectionally to the model.
        bucketSpinFactory.valueProperty().addListener((value, oldValue, newValue) ->
                bucketProperty.setValue(newValue));
        bucketProperty.addListener((value, oldValue, newValue) -> bucketSpinFactory.setValue(newValue.intValue()));

        yAutoProperty.bind(yAutoBox.selectedProperty());

        inputProperty.bind(inputField.textProperty());
        inputLabel.setLabelFor(inputField);

        // complete and continuous
        plotLabel.disableProperty().bind(completeBut.selectedProperty());
        plotField.disableProperty().bind(completeBut.selectedProperty());

        plotField.setInteger(true);

        // Ticking Y auto disables both Y bound fields and the Y axis label.
        yAutoBox.selectedProperty().addListener((value, oldValue, newValue) ->
                disableYAxis(newValue));
    }

    /**
     * Sync models and the property pane for single object selection
     *
     * @param model
     */
    @Override
    public void install(NMHistogram model) {
        // synch GUI elements
        this.model = model;

        // Controls are filled before any binding: binding a model property copies the control's
        // current value into it at once, so doing this later would overwrite the model with
        // whatever the pane last showed.
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();
        captionField.setText(this.model.captionProperty().get());
        // The inherited install adds the name and caption focus listeners and leaves multi mode.
        super.install();
        loYField.setValue(this.model.getYAxisLo());
        hiYField.setValue(this.model.getYAxisHi());
        loXField.setValue(this.model.getXLo());
        hiXField.setValue(this.model.getXHi());
        // The editor text is set as well as the value: if the factory already holds this bucket
        // size, setting the value fires no change, so without this the editor could keep showing
        // stale text.
        bucketSpin.getEditor().setText(this.model.getBucketSize().toString());
        bucketSpin.getValueFactory().setValue(this.model.getBucketSize());
        plotField.setValue(this.model.getPlotInterval());
        inputField.setText(this.model.getInputName());
        commentArea.setText(this.model.getComment());
        yAutoBox.setSelected(this.model.isYAuto());

        // Only continuousBut's state is bound into the model; completeBut only drives whether the
        // plot interval controls are enabled.
        if (this.model.isContPlot()) {
            continuousBut.setSelected(true);
        } else {
            completeBut.setSelected(true);
        }

        // bind ownable properties
        this.model.bucketSizeProperty().bindBidirectional((Property) bucketProperty);
        this.model.nameProperty().bind(nameField.textProperty());
        this.model.captionProperty().bind(captionField.textProperty());
        this.model.contPlotProperty().bind(continuousBut.selectedProperty());
        this.model.yAxisLoProperty().bind(loYProperty);
        this.model.yAxisHiProperty().bind(hiYProperty);
        this.model.xLoProperty().bindBidirectional(loXProperty);
        this.model.xHiProperty().bindBidirectional(hiXProperty);
        this.model.inputNameProperty().bind(inputProperty);
        this.model.plotIntervalProperty().bind(plotProperty);
        this.model.yAutoProperty().bind(yAutoBox.selectedProperty());
        this.model.commentProperty().bind(commentArea.textProperty());

        // The pane controller is told about this controller only after all bindings are in place.
        propertyPaneController.installProperty(this);
    }

    @Override
    public void multiInstall(NMComponent<?>[] models) {
        // first do the standard stuff
        super.multiInstall(models);
        // Arrays are sized by modelCount as it stands after the inherited multiInstall, and index
        // i of each array belongs to models[i].
        loYProps = new DoubleProperty[modelCount];
        hiYProps = new DoubleProperty[modelCount];
        loXProps = new DoubleProperty[modelCount];
        hiXProps = new DoubleProperty[modelCount];
        bucketProps = new IntegerProperty[modelCount];
        plotProps = new IntegerProperty[modelCount];
        inputProps = new StringProperty[modelCount];
        yAutoProps = new BooleanProperty[modelCount];
        commentProps = new StringProperty[modelCount];

        // collect the properties of each histogram
        for (int i = 0; i < modelCount; i++) {
            NMHistogram model = (NMHistogram) models[i];
            loYProps[i] = model.yAxisLoProperty();
            hiYProps[i] = model.yAxisHiProperty();
            loXProps[i] = model.xLoProperty();
            hiXProps[i] = model.xHiProperty();
            bucketProps[i] = model.bucketSizeProperty();
            plotProps[i] = model.plotIntervalProperty();
            inputProps[i] = model.inputNameProperty();
            yAutoProps[i] = model.yAutoProperty();
            commentProps[i] = model.commentProperty();
        }

        // Each call passes the models' properties, the matching mirror, a default value (0 for
        // bounds, 1 for bucket size and plot interval, "" and false otherwise) and a setter that
        // writes a value into the control.
        multiSetup(loYProps, loYProperty, 0, f -> loYField.valueProperty().set(f.doubleValue()));
        multiSetup(hiYProps, hiYProperty, 0, f -> hiYField.valueProperty().set(f.doubleValue()));
        multiSetup(loXProps, loXProperty, 0, f -> loXField.valueProperty().set(f.doubleValue()));
        multiSetup(hiXProps, hiXProperty, 0, f -> hiXField.valueProperty().set(f.doubleValue()));
        multiSetup(bucketProps, bucketProperty, 1, i -> bucketSpin.getValueFactory().valueProperty().set((Integer) i));
        multiSetup(plotProps, plotProperty, 1, i -> plotField.valueProperty().set(i.intValue()));
        multiSetup(inputProps, inputProperty, "", f -> inputField.setText(f));
        multiSetup(yAutoProps, yAutoProperty, false, f -> yAutoBox.setSelected(f));
        // The comment is set up against the text area's own text property with an extra false
        // argument, unlike the other properties.
        multiSetup(commentProps, commentArea.textProperty(), "", f -> commentArea.setText(f), false);
        propertyPaneController.installProperty(this);
    }

    /**
     * Clears properties
     */
    public void clear() {
        // clean up plot tab
        nameField.setText("");
        captionField.setText("");
        commentArea.setText("");
        // axis panel

        loYField.setText("");
        hiYField.setText("");

        loXField.setText("");
        hiXField.setText("");
        plotField.setText("");
        yAutoBox.setSelected(false);
        commentArea.setText("");

        bucketSpinFactory.setValue(1);
        inputField.setText("");
    }

    /**
     * Disconnects the property pane from the model
     *
     */
    @Override
    public void unInstall() {
        // Multi mode unbinds each collected model property; the arrays must still hold modelCount
        // entries from the last multiInstall.
        if (multiMode) {
            if (models == null) return;
            for (int i = 0; i < modelCount; i++) {
                loYProps[i].unbind();
                hiYProps[i].unbind();
                loXProps[i].unbind();
                hiXProps[i].unbind();
                bucketProps[i].unbind();
                plotProps[i].unbind();
                inputProps[i].unbind();
                yAutoProps[i].unbind();
                commentProps[i].unbind();
            }
        } else {
            // Single mode does nothing further when no model is installed.
            if (model == null) return;
            super.unInstall();

            // axes
            model.nameProperty().unbind();
            model.captionProperty().unbind();
            model.yAxisHiProperty().unbind();
            model.yAxisLoProperty().unbind();
            // Bidirectional bindings are removed only by unbindBidirectional with the same partner
            // property; a plain unbind leaves them in place.
            model.xLoProperty().unbindBidirectional(loXProperty);
            model.xHiProperty().unbindBidirectional(hiXProperty);
            model.plotIntervalProperty().unbind();
            model.commentProperty().unbind();
            model.contPlotProperty().unbind();
            // plot
            model.bucketSizeProperty().unbindBidirectional(bucketProperty);
            model.inputNameProperty().unbind();
            model.yAutoProperty().unbind();
        }
        // Clearing comes after every unbind, otherwise the emptied controls would push blank
        // values into the model.
        clear();
        propertyPaneController.unInstallProperty();
    }

    private void disableYAxis(boolean box) {
        loYField.setDisable(box);
        hiYField.setDisable(box);
        yAxisLab.setDisable(box);
    }

    /**
     * Writes the given name into the input field, which reaches the model's input name through
     * inputProperty while a model is installed.
     */
    @Override
    public void replaceText(String newName) {
        inputField.setText(newName);
    }

    @Override
    @FXML
    protected void unFocus(MouseEvent e) {
        super.unFocus(e);
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }
}
