package nova.view.util;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Callback;

import nova.MainApp;
import nova.model.components.NMBinding;
import nova.model.components.NMComponent;
import nova.model.components.NMParamSet;
import nova.model.components.NMParamSet.NMParam;
import nova.model.components.Nameable;
import nova.project.NMCapsule;
import nova.project.NMProject;
import nova.util.NVUtil.RefreshableSkin;
import nova.view.CanvasController;
import nova.view.bindings.BindingPropertyController;
import nova.view.bindings.GlobalVariableController;

public class EltSearch {
    /** Popup that shows the search results. */
    private Popup popup = null;

    /** List of matching entity names */
    private ListView<Nameable> content = new ListView<>();
    private ObservableList<Nameable> items = FXCollections.observableArrayList();

    /** Reference to mainApp */
    private MainApp mainApp;

    /**
     * Initializes an EltSearch for this entity
     * @param mainApp
     * @param field TextField to which this EltSearch is attached
     */
    public EltSearch(MainApp mainApp, TextField field) {
        this.mainApp = mainApp;

        /* Allow only a single selection choice */
        content.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        /* Allow selection events to update the select entity in the mainApp */
        content.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null)
                return;
            // The popup field is assigned further down in the constructor, but this listener only
            // runs after construction, so it is set by then.
            reveal(newValue);

            /* Close the window and clear the search */
            field.clear();
            popup.hide();
        });

        /* Create static CellFactory */
        content.setCellFactory(new Callback<ListView<Nameable>, ListCell<Nameable>>() {
            @Override
            public ListCell<Nameable> call(ListView<Nameable> view) {
                return new NameableCell();
            }
        });

        /* Define layout */
        content.setPrefWidth(155);
        content.setPrefHeight(100);
        content.setSkin(new RefreshableSkin<>(content));
        content.setItems(items);

        /* Setup auto-hiding popup */
        popup = new Popup();
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
        popup.setAutoFix(true);
        popup.getContent().add(content);

        field.focusedProperty().addListener((value, oldValue, newValue) -> {
            if (!newValue) {
                popup.hide();
            }
        });

        /* Update the popup on key strokes */
        field.addEventHandler(KeyEvent.KEY_PRESSED, (event) -> {
            /* Do not show on Delete or Back_Delete if no content is entered. */
            if ((event.getCode() == KeyCode.BACK_SPACE || event.getCode() == KeyCode.DELETE)
                    && field.getText().length() <= 1) {
                popup.hide();
            } else {
                if (!popup.isShowing()) {
                    Node node = (Node) event.getSource();
                    // Puts the popup directly under the text field in screen coordinates.
                    Bounds location = node.localToScreen(node.getBoundsInLocal());
                    popup.setX(location.getMinX());
                    popup.setY(location.getMaxY());
                    popup.show(mainApp.getPrimaryStage());
                }
            }
        });

        /* Search with the current text plus the character just typed */
        field.addEventHandler(KeyEvent.KEY_TYPED, (event) -> {
            // KEY_TYPED fires before the field's text is updated, so the typed character is
            // appended here to search the text as it will be.
            findComps((field.getText() + event.getCharacter()).trim(), items);

            /* Refresh the widget view to update the contents */
            ((RefreshableSkin<Nameable>) content.getSkin()).refresh();
            content.refresh();
        });

        /* Update the popup if the user actively searches */
        field.setOnAction((event) -> {
            findComps(field.getText().trim(), items);

            /* Handle enter */
            ((RefreshableSkin<Nameable>) content.getSkin()).refresh();
            content.refresh();
        });
    }

    /**
     * Fills the list with the parameters, components and data whose names start with the search string.
     * @param str The string of characters to filter names by
     * @param items The list that receives the matches, sorted by name
     */
    public void findComps(String str, ObservableList<Nameable> items) {
        // The search list is only cleared once a non-null string is given, so a null leaves the
        // previous results.
        if (str == null) return; //nothing searched, nothing's found!
        items.clear(); // Clear search results

        /* Note: Comparisons between component names and name are done at caseless. */
        str = str.toLowerCase();

        /* Search through parameters */
        NMParamSet params = mainApp.getProject().getCurrentParams();
        for (NMParam param: params.getParams()) {
            if (param.nameProperty().get().toLowerCase().startsWith(str)) {
                items.add(param);
            }
        }

        NMCapsule capsule = mainApp.getCurrentCapsule();
        NMProject proj = mainApp.getProject();

        /* Search through components */
        for (NMComponent component: capsule.getComponents()) {
            if (component.getName().toLowerCase().startsWith(str)) {
                items.add(component);
            }
        }

        /* Search through data */
        for (NMBinding data: capsule.getBindingData()) {
            if (data.nameProperty().get().toLowerCase().startsWith(str)) {
                items.add(data);
            }
        }

        /* Search through global data */
        for (NMBinding ca: proj.getGlobalData()) {
            if (ca.nameProperty().get().toLowerCase().startsWith(str)) {
                items.add(ca);
            }
        }

        /* Sort names alphabetically */
        items.sort((n1, n2) -> n1.nameProperty().get().compareTo(n2.nameProperty().get()));
    }

    /**
     * Reveals the desired entity in Nova
     */
    public void reveal(Nameable eltToReveal) {
        CanvasController canvas =  mainApp.getCanvas();
        if(eltToReveal instanceof NMComponent){
            canvas.select(((NMComponent) eltToReveal).getView());
            canvas.scrollTo( ((NMComponent) eltToReveal));
        }
        else if(eltToReveal instanceof NMParam){
            mainApp.displayParam((NMParam) eltToReveal);
        } else if(mainApp.getProject().getGlobalData().contains(eltToReveal)){
            GlobalVariableController globals = new GlobalVariableController(mainApp);
            globals.initialize(mainApp.getProject().getGlobalData());
            globals.show();
            globals.display((NMBinding) eltToReveal);
        } else if(eltToReveal instanceof NMBinding){
            BindingPropertyController editor = new BindingPropertyController(mainApp, content);
            editor.bindFrom((NMBinding) eltToReveal);
            editor.editorInit();
        } else {
            Alert alert = new Alert(AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText("Unknown Item");
            alert.setContentText("Cannot find component or parameter " + eltToReveal);

            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.setAlwaysOnTop(true);

            alert.showAndWait();
        }
    }

    static class NameableCell extends ListCell<Nameable> {

        @Override
        public void updateItem(Nameable item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells have their text cleared, so a reused cell keeps no name from an
            // earlier search.
            if (item != null) {
                this.setText(item.nameProperty().get());
            } else {
                this.setText(null);
            }
        }
    }
}
