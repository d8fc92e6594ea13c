/*
 * Runs the property form for an NMExternal model, loaded from ExternalProperty.fxml with this
 * object as its controller. init must run before install, because install and unInstall hand the
 * form to the stored PropertyPaneController. install fills the controls from the model and then
 * binds the model's properties to them, so later edits flow from the controls into the model. A
 * CELL model also binds the six numeric grid fields. unInstall releases the bindings before it
 * resets the controls, and the handlers write either into bound fields or straight into the model.
 */
package plugins.external;

import java.io.File;
import java.io.IOException;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import MIRITO.util.external.ExtDataManager;

import nova.MainApp;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.properties.PropertyController;

import plugins.NMExternal;

import sollalio.external.PL_External;

public class ExternalPropertyController extends PropertyController<NMExternal> {


    @FXML private VBox externalPropertyPane;
    @FXML private GridPane grid;
    @FXML private Label nameLabel;
    @FXML private Button fileBut;
    @FXML private Label locationLabel;
    @FXML private TextField nameField;
    @FXML private TextField locationField;
    @FXML private Spinner<Integer> rateSpin;
    @FXML private RadioButton initializeBut;
    @FXML private RadioButton refreshBut;
    @FXML private RadioButton cellBut;
    @FXML private RadioButton agentBut;
    @FXML private ToggleGroup toggleGroup;
    @FXML private ToggleGroup typeGroup;
    @FXML private RadioButton stepBut;
    @FXML private RadioButton interpBut;
    @FXML private HBox rateBox;
    @FXML private TextArea commentArea;


    /**
     * These numeric fields are built in code, not in FXML; initialize places them in column 1 of
     * grid, in rows 0 to 5, in the order declared here.
     */
    private NumberField leftField = new NumberField();
    private NumberField topField = new NumberField();
    private NumberField widthField = new NumberField();
    private NumberField heightField = new NumberField();
    private NumberField zoomField = new NumberField();
    private NumberField nodataField = new NumberField();

    /**
     * Stored by init and used by install and unInstall, so init must be called before either of
     * them.
     */
    private PropertyPaneController propertyPaneController;

    public ExternalPropertyController() {
        // Loading with this object as controller injects the @FXML fields and then calls
        // initialize, so the controls are ready once the constructor returns. An IOException is
        // only printed, which leaves the controls null.
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(this.getClass().getResource("ExternalProperty.fxml"));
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
        mainApp.bindPopup(nameLabel, "External", event -> {fieldSelectAll(event);});
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();

        leftField.setMaximumFractionDigits(5);
        topField.setMaximumFractionDigits(5);
        widthField.setMaximumFractionDigits(5);
        heightField.setMaximumFractionDigits(5);
        zoomField.setMaximumFractionDigits(5);

        GridPane.setRowIndex(leftField, 0);
        GridPane.setColumnIndex(leftField, 1);
        grid.getChildren().add(leftField);
        GridPane.setRowIndex(topField, 1);
        GridPane.setColumnIndex(topField, 1);
        grid.getChildren().add(topField);
        GridPane.setRowIndex(widthField, 2);
        GridPane.setColumnIndex(widthField, 1);
        grid.getChildren().add(widthField);
        GridPane.setRowIndex(heightField, 3);
        GridPane.setColumnIndex(heightField, 1);
        grid.getChildren().add(heightField);
        GridPane.setRowIndex(zoomField, 4);
        GridPane.setColumnIndex(zoomField, 1);
        grid.getChildren().add(zoomField);
        GridPane.setRowIndex(nodataField, 5);
        GridPane.setColumnIndex(nodataField, 1);
        grid.getChildren().add(nodataField);

        // Rate runs from 1 to 100, starts at 1 and steps by 1, so the model's bound rate stays
        // inside that range.
        SpinnerValueFactory.IntegerSpinnerValueFactory rateValueFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 1, 1);
        rateSpin.setValueFactory(rateValueFactory);

        // The rate row is shown only while refreshBut is selected; when it is hidden, its value is
        // still bound to the model.
        rateBox.visibleProperty().bind(refreshBut.selectedProperty());

        nameLabel.setLabelFor(nameField);


        // In refresh mode the location is a folder chosen with a DirectoryChooser in
        // handleOpenFile; otherwise it is a single file, and the label and button text follow the
        // same split.
        toggleGroup.selectedToggleProperty().addListener((ov, o, n) -> {
            if (n == refreshBut) {
                locationLabel.setText("Location");
                fileBut.setText("Select Location");
            } else {
                locationLabel.setText("File");
                fileBut.setText("Select File");
            }
        });

        // Choosing cell shows the grid and binds its fields to the model through installCell; any
        // other choice hides the grid and unbinds them. The listener reads model, so a model must
        // already be installed.
        typeGroup.selectedToggleProperty().addListener((ov, o, n) -> {
            if (n == cellBut) {
                grid.setVisible(true);
                unInstallAgent();
                installCell();
            } else {
                grid.setVisible(false);
                unInstallCell();
                installAgent();
            }
        });
    }

    @Override
    public void install(NMExternal model) {
        this.model = model;
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();
        // Setting the text of a bound property throws, so any earlier binding on locationField is
        // removed before setText.
        locationField.textProperty().unbind();
        locationField.setText(this.model.getLocation());

        // The typeGroup listener fires only if the selection actually changes; when it does, it
        // calls installCell again, which binds to the same fields.
        if (this.model.getExternType() == PL_External.ExternType.CELL) {
            installCell();
            cellBut.setSelected(true);
        } else {
            installAgent();
            agentBut.setSelected(true);
        }

        rateSpin.getValueFactory().setValue(this.model.getRate());

        if (this.model.isInterpolate()) {
            interpBut.setSelected(true);
        } else {
            stepBut.setSelected(true);
        }

        commentArea.setText(this.model.getComment());

        this.model.nameProperty().bind(nameField.textProperty());
        this.model.locationProperty().bind(locationField.textProperty());
        this.model.rateProperty().bind(rateSpin.valueProperty());
        this.model.commentProperty().bind(commentArea.textProperty());

        // Selecting the button here fires the toggleGroup listener if the selection changes, so
        // the label and button text match this model's mode.
        if (this.model.isRefresh()) {
            refreshBut.setSelected(true);
        } else {
            initializeBut.setSelected(true);
        }

        propertyPaneController.installProperty(this);
    }

    /**
     * Copies the model's location and grid values into the controls, then binds the model to them.
     * Name and location were already bound to these same fields by install, so binding them again
     * here changes nothing.
     */
    private void installCell() {
        locationField.setText(model.getLocation());

        leftField.setValue(model.getLeft());
        topField.setValue(model.getTop());
        widthField.setValue(model.getWidth());
        heightField.setValue(model.getHeight());
        zoomField.setValue(model.getZoom());
        nodataField.setValue(model.getNodata());

        model.nameProperty().bind(nameField.textProperty());
        model.locationProperty().bind(locationField.textProperty());
        model.leftProperty().bind(leftField.valueProperty());
        model.topProperty().bind(topField.valueProperty());
        model.widthProperty().bind(widthField.valueProperty());
        model.heightProperty().bind(heightField.valueProperty());
        model.zoomProperty().bind(zoomField.valueProperty());
        model.nodataProperty().bind(nodataField.valueProperty());
    }

    private void installAgent() {

    }

    @Override
    public void unInstall() {
        if (model == null)
            return;

        super.unInstall();

        locationField.textProperty().unbind();

        model.nameProperty().unbind();
        model.locationProperty().unbind();
        model.commentProperty().unbind();
        model.rateProperty().unbind();


        if (model.getExternType() == PL_External.ExternType.CELL) {
            unInstallCell();
        } else {
            unInstallAgent();
        }

        clear();
        propertyPaneController.unInstallProperty();
    }

    private void unInstallCell() {
        model.leftProperty().unbind();
        model.topProperty().unbind();
        model.widthProperty().unbind();
        model.heightProperty().unbind();
        model.zoomProperty().unbind();
        model.nodataProperty().unbind();
    }

    private void unInstallAgent() {

    }

    /**
     * Resets to fixed defaults: position 0,0, size 100 by 100, zoom 1, nodata
     * ExtDataManager.NOVALUE and rate 1. The name, the comment and the radio buttons keep their
     * values.
     */
    private void clear() {
        locationField.clear();

        leftField.setValue(0.0);
        topField.setValue(0.0);
        widthField.setValue(100.0);
        heightField.setValue(100.0);
        zoomField.setValue(1.0);
        nodataField.setValue(ExtDataManager.NOVALUE);

        rateSpin.getValueFactory().setValue(1);
    }

    @FXML
    private void nameSelectAll() {
        nameField.selectAll();
        nameField.requestFocus();
    }

    @Override
    @FXML
    protected void unFocus(MouseEvent event) {
        super.unFocus(event);
    }

    @FXML
    private void handleRefresh(Event ev) {
        RadioButton but = (RadioButton)ev.getSource();
        model.setRefresh(but.getId().equals("refresh"));
    }
    @FXML
    private void handleOpenFile() {
        if (initializeBut.isSelected()) {
            FileChooser fileChooser = new FileChooser();
            String location;
            // The dialog starts in the working directory when the location is null, empty or not
            // on disk, in the location itself when it is a directory, and otherwise in its parent.
            // For example, an existing file /data/a.csv opens in /data.
            if ((location = model.getLocation()) == null || model.getLocation().isEmpty()) {
                fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
            } else {
                File f;
                if ((f = new File(location)).exists()) {
                    if (f.isDirectory())
                        fileChooser.setInitialDirectory(f);
                    else
                        fileChooser.setInitialDirectory(f.getParentFile());
                } else
                    fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
            }
            File file = fileChooser.showOpenDialog(mainApp.getPrimaryStage());
            if(file != null) {
                locationField.setText(file.getAbsolutePath());
            }
        } else {
            DirectoryChooser folderChooser = new DirectoryChooser();
            String location;
            if ((location = model.getLocation()) == null || model.getLocation().isEmpty()) {
                folderChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
            } else {
                File f;
                if ((f = new File(location)).exists()) {
                    if (f.isDirectory())
                        folderChooser.setInitialDirectory(f);
                    else
                        folderChooser.setInitialDirectory(f.getParentFile());
                } else
                    folderChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
            }
            File folder = folderChooser.showDialog(mainApp.getPrimaryStage());
            if(folder != null) {
                locationField.setText(folder.getAbsolutePath());
            }
        }
    }

    @FXML
    private void handleExternType(Event ev) {
        RadioButton but = (RadioButton) ev.getSource();
        model.setExternType(Enum.valueOf(PL_External.ExternType.class, but.getId()));
    }

    @FXML
    private void handleInterpolate(Event ev) {
        RadioButton but = (RadioButton)ev.getSource();
        model.setInterpolate(but.getId().equals("interpolate"));
    }


    @Override
    public Pane getPane() {
        return externalPropertyPane;
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }

}
