/*
 * Shows a small modal window for editing a caller-supplied list of file names: names typed into a
 * text field are appended to the list on Enter, a file chooser can fill that field with a picked
 * file's name, and a delete button removes the selected entry. Callers construct the controller,
 * hand over the list with initialize(ObservableList), then call show(), which loads the FXML
 * layout with this object as its controller. The FXML loader runs the no-argument initialize()
 * during loading to wire the handlers, and the list view is bound to the shared list only after
 * loading completes.
 */
package nova.view.bindings;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import nova.MainApp;
import nova.util.NVUtil;
import nova.view.util.DragCell;

public class FileloadController
{
    @FXML
    private VBox main;
    @FXML
    private ListView<String> loadView;
    @FXML
    private Button addLF;
    @FXML
    private Button delLF;
    @FXML
    TextField loadField;

    /**
     * Shared with the caller, so additions and removals made in this window appear directly in the
     * caller's list.
     */
    private ObservableList<String> loadFiles;

    private String title;
    private String prompt;
    private String desc;
    /**
     * Patterns for the chooser's filter, kept as passed to the varargs constructor.
     */
    private String[] extensions;
    private MainApp mainApp;

    public FileloadController(MainApp mainApp, String title, String prompt, String desc,
                              String... extensions)
    {
        this.mainApp = mainApp;
        this.title = title;
        this.prompt = prompt;
        this.desc = desc;
        this.extensions = extensions;
    }

    @FXML
    private void initialize()
    {
        loadView.setSkin(new NVUtil.RefreshableSkin<String>(loadView));
        loadView.setCellFactory(view -> new DragCell<>(loadView, null));
        // Enter appends the typed text to the shared list and empties the field; the focus request
        // is deferred with runLater so it runs after the action event has finished.
        loadField.setOnAction(event -> {
            loadFiles.add(loadField.getText());
            loadField.clear();
            Platform.runLater(() -> loadField.requestFocus());
        });

        addLF.addEventHandler(ActionEvent.ACTION, event -> {
            FileChooser chooser;
            FileChooser.ExtensionFilter filter;
            File file;

            chooser = new FileChooser();
            // A new chooser and filter are built on every click from the description and patterns
            // given to the constructor.
            filter = new FileChooser.ExtensionFilter(desc, extensions);
            chooser.getExtensionFilters().add(filter);
            file = chooser.showOpenDialog(mainApp.getPrimaryStage());
            if (file != null)
            {
                // Only the file's name, not its path, goes into the field, and focus moves there
                // so a following Enter appends it.
                loadField.setText(file.getName());
                loadField.requestFocus();
            }
        });

        delLF.addEventHandler(ActionEvent.ACTION, event -> {
            String name;

            name = loadView.getSelectionModel().getSelectedItem();
            if (name != null)
            {
                // List.remove(Object) drops only the first entry equal to the selected text, so
                // with duplicate names one copy is removed per click.
                loadFiles.remove(name);
                ((NVUtil.RefreshableSkin<String>) loadView.getSkin()).refresh();
                loadView.refresh();
            }
        });
    }

    public void initialize(ObservableList<String> loadFiles)
    {
        this.loadFiles = loadFiles;
    }

    public void show()
    {
        FXMLLoader loader;
        Stage stage;

        loader = new FXMLLoader(getClass().getResource("Fileload.fxml"));
        loader.setController(this);
        // The checked IOException is rethrown unchecked, so a missing or broken layout fails at
        // show() instead of needing a declared exception.
        try { loader.load(); } catch (IOException ex) { throw new RuntimeException(ex); }

        // loadFiles must already be set through initialize(ObservableList), or the view gets a
        // null item list.
        loadView.setItems(loadFiles);
        loadField.setPromptText(prompt);

        stage = new Stage();
        stage.setTitle(title);
        // Window-modal with the primary stage as owner blocks input to the main window while this
        // one is open; show() returns at once rather than waiting for it to close.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(mainApp.getPrimaryStage());
        stage.setResizable(false);

        stage.setScene(new Scene(main));
        stage.show();
    }
}
