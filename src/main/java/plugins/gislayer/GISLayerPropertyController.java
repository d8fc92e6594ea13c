/*
 * Runs the property form for an NMGISLayer model, loaded from GisLayerProperty.fxml with this
 * object as its controller. init stores the PropertyPaneController that install and unInstall use,
 * so it must run first. install fills the controls from the model and then binds the model's name,
 * location, left, top, zoom, rate and comment to them. unInstall releases those bindings before it
 * resets the controls.
 */
package plugins.gislayer;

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

import nova.MainApp;
import nova.util.NumberField;
import nova.view.PropertyPaneController;
import nova.view.properties.PropertyController;

import plugins.NMGISLayer;

public class GISLayerPropertyController extends PropertyController<NMGISLayer> {

    @FXML private VBox gisLayerPropertyPane;
    @FXML private GridPane grid;
    @FXML private Label nameLabel;
    @FXML private Label locationLabel;
    @FXML private Button fileBut;
    @FXML private TextField nameField;
    @FXML private TextField locationField;
    @FXML private Spinner<Integer> rateSpin;
    @FXML private RadioButton initializeBut;
    @FXML private RadioButton refreshBut;
    @FXML private ToggleGroup toggleGroup;
    @FXML private RadioButton stepBut;
    @FXML private RadioButton interpBut;
    @FXML private HBox rateBox;
    @FXML private TextArea commentArea;
    /**
     * Built in code and placed by initialize in column 1 of grid, in rows 0 to 2; each shows up to
     * three decimal places.
     */
    private NumberField leftField = new NumberField();
    private NumberField topField = new NumberField();
    private NumberField zoomField = new NumberField();

    private PropertyPaneController propertyPaneController;

    public GISLayerPropertyController() {
        // Loading injects the @FXML fields and then calls initialize. An IOException is only
        // printed, which leaves the controls null.
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(this.getClass().getResource("GisLayerProperty.fxml"));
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
        mainApp.bindPopup(nameLabel, "GisLayer", event -> {fieldSelectAll(event);});
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();

        leftField.setMaximumFractionDigits(3);
        topField.setMaximumFractionDigits(3);
        zoomField.setMaximumFractionDigits(3);

        GridPane.setRowIndex(leftField, 0);
        GridPane.setColumnIndex(leftField, 1);
        grid.getChildren().add(leftField);
        GridPane.setRowIndex(topField, 1);
        GridPane.setColumnIndex(topField, 1);
        grid.getChildren().add(topField);
        GridPane.setRowIndex(zoomField, 2);
        GridPane.setColumnIndex(zoomField, 1);
        grid.getChildren().add(zoomField);

        // Limits the rate to whole numbers from 1 to 100, starting at 1.
        SpinnerValueFactory.IntegerSpinnerValueFactory rateValueFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 1, 1);
        rateSpin.setValueFactory(rateValueFactory);

        // The rate row appears only while refreshBut is selected.
        rateBox.visibleProperty().bind(refreshBut.selectedProperty());

        nameLabel.setLabelFor(nameField);


        // Refresh mode asks for a folder location and initialize mode asks for a file, matching
        // the chooser that handleOpenDirectory opens.
        toggleGroup.selectedToggleProperty().addListener((ov, o, n) -> {
            if (n == refreshBut) {
                locationLabel.setText("Location");
                fileBut.setText("Select Location");
            } else {
                locationLabel.setText("File");
                fileBut.setText("Select File");
            }
        });
    }

    @Override
    public void install(NMGISLayer model) {
        this.model = model;
        nameField.setText(this.model.nameProperty().get());
        recordInitialName();
        // Setting text on a bound property throws, so any leftover binding is removed first.
        locationField.textProperty().unbind();
        locationField.setText(this.model.getLocation());

        leftField.setValue(this.model.getLeft());
        topField.setValue(this.model.getTop());
        zoomField.setValue(this.model.getZoom());

        rateSpin.getValueFactory().setValue(this.model.getRate());

        if (this.model.isInterpolate()) {
            interpBut.setSelected(true);
        } else {
            stepBut.setSelected(true);
        }

        commentArea.setText(this.model.getComment());

        this.model.nameProperty().bind(nameField.textProperty());
        this.model.locationProperty().bind(locationField.textProperty());

        this.model.leftProperty().bind(leftField.valueProperty());
        this.model.topProperty().bind(topField.valueProperty());
        this.model.zoomProperty().bind(zoomField.valueProperty());
        this.model.rateProperty().bind(rateSpin.valueProperty());

        this.model.commentProperty().bind(commentArea.textProperty());

        // Selecting the button fires the toggleGroup listener if the selection changes, which
        // updates the location label and the button text.
        if (this.model.isRefresh()) {
            refreshBut.setSelected(true);
        } else {
            initializeBut.setSelected(true);
        }

        propertyPaneController.installProperty(this);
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
        model.leftProperty().unbind();
        model.topProperty().unbind();
        model.zoomProperty().unbind();
        model.rateProperty().unbind();

        clear();
        propertyPaneController.unInstallProperty();
    }

    /**
     * Resets left and top to 0, zoom to 1 and rate to 1, and empties the location; the name and
     * the comment are left unchanged.
     */
    private void clear() {
        locationField.clear();

        leftField.setValue(0);
        topField.setValue(0);
        zoomField.setValue(1);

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
    private void handleOpenDirectory() {
        if (initializeBut.isSelected()) {
            FileChooser fileChooser = new FileChooser();
            String location;
            // The start directory is the working directory when the location is null, empty or
            // missing, the location itself when it is a directory, and its parent when it is a
            // file.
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
    private void handleInterpolate(Event ev) {
        RadioButton but = (RadioButton)ev.getSource();
        model.setInterpolate(but.getId().equals("interpolate"));
    }


    @Override
    public Pane getPane() {
        return gisLayerPropertyPane;
    }

    @Override
    public TextField getNameField() {
        return nameField;
    }

}
